/*
 * Extends the base Logger so that each call is written through the base class and then forwarded
 * to a static list of CustomLogger plug-ins shared by all NetLogger instances. The getLogger
 * factories give the base class a LoggerFactory that builds NetLogger, so the loggers it creates
 * through them can be cast back. Plug-ins are registered one per id through addCustomLogger.
 */
package com.lordara.inisafenet.logger;

import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.Priority;
import com.lordara.inibase.logger.spi.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class NetLogger extends Logger {
  private final static String FQCN = NetLogger.class.getName();

  protected NetLogger(String name) {
    super(name);
  }

  public static NetLogger getLogger(String name) {
    return (NetLogger) getLogger(name, new LoggerFactory() {
      public Logger makeNewLoggerInstance(String name) {
        return new NetLogger(name);
      }
    });
  }

  public static NetLogger getLogger(Class clazz) {
    return (NetLogger) getLogger(clazz.getName(), new LoggerFactory() {
      public Logger makeNewLoggerInstance(String name) {
        return new NetLogger(name);
      }
    });
  }

  /**
   * The list is static, so a plug-in added once receives messages from every NetLogger, in the
   * order the plug-ins were added.
   */
  private static List<CustomLogger> customLoggerList = new ArrayList<CustomLogger>();

  public static void addCustomLogger(CustomLogger customLogger) {
    // Plug-ins are keyed by getId. Adding a second plug-in with an id already present is silently
    // ignored, and the first one stays registered.
    for (CustomLogger cl : customLoggerList) {
      if (cl.getId().equals(customLogger.getId())) return;
    }
    customLoggerList.add(customLogger);
  }

  public void info(Object message) {
    // The base logger writes first. The plug-ins then get the same message whatever the base
    // logger's level, and each applies its own filtering, as AndroidLogger does with checkLevel.
    super.info(message);
    for (CustomLogger customLogger : customLoggerList) customLogger.info(message);
  }

  public void info(Object message, Throwable t) {
    super.info(message, t);
    for (CustomLogger customLogger : customLoggerList) customLogger.info(message, t);
  }

  public void warn(Object message) {
    super.warn(message);
    for (CustomLogger customLogger : customLoggerList) customLogger.warn(message);
  }

  public void warn(Object message, Throwable t) {
    super.warn(message, t);
    for (CustomLogger customLogger : customLoggerList) customLogger.warn(message, t);
  }

  public void debug(Object message) {
    super.debug(message);
    for (CustomLogger customLogger : customLoggerList) customLogger.debug(message);
  }

  public void debug(Object message, Throwable t) {
    super.debug(message, t);
    for (CustomLogger customLogger : customLoggerList) customLogger.debug(message, t);
  }

  public void error(Object message) {
    super.error(message);
    for (CustomLogger customLogger : customLoggerList) customLogger.error(message);
  }

  public void error(Object message, Throwable t) {
    super.error(message, t);
    for (CustomLogger customLogger : customLoggerList) customLogger.error(message, t);
  }

  protected void forcedLog(String fqcn, Priority level, Object message, Throwable t) {
    // Passes this class's name in place of the fqcn the caller supplied, so every record reaches
    // the base class tagged with NetLogger.
    super.forcedLog(FQCN, level, message, t);
  }

  protected void forcedLog(String fqcn, Priority level, Object message, Throwable t, long difftime) {
    super.forcedLog(FQCN, level, message, t, difftime);
  }
}
