package com.lordara.inisafenet.logger;

import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.HandShakeManager;
import com.lordara.inisafenet.NetManagerIF;
import com.lordara.inisafenet.TestKeys;
import com.lordara.inisafenet.iniplugin.log.FileLogger;
import com.lordara.inisafenet.iniplugin.log.Logger;
import com.lordara.inisafenet.setting.PropertyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class LoggingTest {
	@TempDir
	File dir;

	/** Keeps the messages of this test (custom loggers stay registered for the whole JVM). */
	static class Recorder implements CustomLogger {
		final List<String> messages = new ArrayList<String>();
		public String getId() { return "set-recorder"; }
		void record(String level, Object message) {
			if (String.valueOf(message).startsWith("logtest")) messages.add(level + " " + message);
		}
		public void info(Object message) { record("info", message); }
		public void info(Object message, Throwable t) { record("info", message); }
		public void warn(Object message) { record("warn", message); }
		public void warn(Object message, Throwable t) { record("warn", message); }
		public void debug(Object message) { record("debug", message); }
		public void debug(Object message, Throwable t) { record("debug", message); }
		public void error(Object message) { record("error", message); }
		public void error(Object message, Throwable t) { record("error", message); }
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static void resetLog4j(String logger) {
		Properties reset = new Properties();
		reset.setProperty("inilog4j.logger." + logger, "INHERITED");
		PropertyConfigurator.configure(reset);
	}

	@Test
	void netLoggerWritesByTheServiceLogSettingsAndHandsOnToCustomLoggers() throws Exception {
		File log = new File(dir, "net.log");
		new PropertyManager("set-log", TestKeys.properties(dir, "set-log", "inilog4j.logger.logtest", "INFO, file",
				"inilog4j.appender.file", "com.lordara.inibase.logger.FileAppender", "inilog4j.appender.file.File", log.getPath(),
				"inilog4j.appender.file.layout", "com.lordara.inibase.logger.PatternLayout",
				"inilog4j.appender.file.layout.ConversionPattern", "%p %m%n"));
		Recorder recorder = new Recorder(), sameId = new Recorder();
		NetLogger.addCustomLogger(recorder);
		NetLogger.addCustomLogger(sameId);
		NetLogger.addCustomLogger(new AndroidLogger());
		try {
			NetLogger logger = NetLogger.getLogger("logtest");
			logger.debug("logtest below the level");
			logger.info("logtest info");
			logger.error("logtest error", new Exception());
			assertEquals("INFO logtest info\nERROR logtest error\n", read(log).replaceAll("(?m)^(\\s+at |java\\.).*\\n", ""));
			assertEquals("[debug logtest below the level, info logtest info, error logtest error]", recorder.messages.toString());
			assertTrue(sameId.messages.isEmpty());
		} finally {
			resetLog4j("logtest");
		}
	}

	@Test
	void androidLogLevelIsTheOneNetManagerIFSets() {
		try {
			for (int level : new int[] { NetManagerIF.OFF, NetManagerIF.ERROR }) {
				NetManagerIF.setAndroidLogLevel(level);
				AndroidLogger android = new AndroidLogger();
				assertFalse(android.checkLevel(NetManagerIF.INFO), "level " + level);
				assertEquals(level != NetManagerIF.OFF, android.checkLevel(NetManagerIF.ERROR), "level " + level);
			}
		} finally {
			NetManagerIF.setAndroidLogLevel(NetManagerIF.INFO);
		}
	}

	@Test
	void managersTakeTheLogSettingsOfTheCaller() throws Exception {
		// setOtherLogger, setSystemOut and setLogger stand once in NetManagerIF, for every manager
		NetManagerIF m = new HandShakeManager();
		PrintStream stdout = System.out;
		try {
			ByteArrayOutputStream other = new ByteArrayOutputStream(), captured = new ByteArrayOutputStream();
			m.setOtherLogger(true, "warn", other);
			m.log("i", "logtest below warn");
			m.log("e", "logtest error", new Exception("why"));
			assertTrue(other.toString().endsWith("\t[ERROR]\tlogtest error:why" + System.lineSeparator()), other.toString());
			m.log("e", "logtest error without message", new NullPointerException());
			assertTrue(other.toString().endsWith("\t[ERROR]\tlogtest error without message:null" + System.lineSeparator()), other.toString());
			assertFalse(other.toString().contains("below"));

			m.setOtherLogger(false, "warn", other);
			m.setSystemOut(true);
			System.setOut(new PrintStream(captured, true));
			m.log("w", "logtest to standard out");
			System.setOut(stdout);
			assertTrue(captured.toString().contains("[WARN] logtest to standard out"));

			File log = new File(dir, "manager.log");
			m.setSystemOut(false);
			m.setLogger("info", log.getPath());
			m.log("i", "logtest to the log file");
			resetLog4j("com.lordara.inisafenet");
			assertTrue(read(log).contains("INFO] com.lordara.inisafenet.NetManagerIF"));
			assertTrue(read(log).contains("logtest to the log file"));
		} finally {
			System.setOut(stdout);
			resetLog4j("com.lordara.inisafenet");
		}
	}

	@Test
	void pluginLoggerFollowsItsPolicyFromPropertiesOrFile() throws Exception {
		Properties policy = new Properties();
		policy.setProperty("LOG_CLASS", FileLogger.class.getName());
		policy.setProperty("LOG_FILE", new File(dir, "plugin-").getPath());
		policy.setProperty("LOG_TERM", "DAY");
		policy.setProperty("LOG_DEFAULT", "INFO");
		policy.setProperty("java.lang.String", "ERROR");
		try {
			assertEquals(FileLogger.class.getName(), Logger.startLogging(policy));
			assertFalse(Logger.debug(this, "below the default level"));
			assertTrue(Logger.info(this, "plugin info"));
			assertFalse(Logger.warn("a String", "below the level of String"));
			assertTrue(Logger.error("a String", "plugin error", new Exception("why")));
			Calendar c = Calendar.getInstance();
			File file = new File(dir, "plugin-" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
			String text = read(file);
			assertTrue(text.contains("[INFO] " + getClass().getName() + " plugin info"), text);
			assertTrue(text.contains("[ERROR] plugin error\njava.lang.Exception: why"), text);
			assertFalse(text.contains("below"), text);

			assertEquals("com.lordara.inisafenet.iniplugin.log.SimpleLogger", Logger.loggingStart("/iniplugin-log.properties"));
			assertFalse(Logger.info(this, "below WARNNING"));
			assertTrue(Logger.warn(this, "plugin warning"));
			assertTrue(Logger.debug("a String", "plugin debug of a String"));
		} finally {
			Logger.endLogging();
		}
		assertFalse(Logger.error(this, "after the end"));
	}
}
