/*
 * Stand-in for the maker's library class com.lordara.inibase.logger.Logger (not available).
 * A log4j-style logger with the extra NOTICE level; each instance hands on to the reload4j
 * org.apache.log4j.Logger of the same name (its level, appenders and configuration decide what is written).
 * Instances are cached by name: the first getLogger for a name decides its class (the factory's product).
 * forcedLog's difftime is an offset in milliseconds added to the event's time stamp.
 */
package com.lordara.inibase.logger;

import com.lordara.inibase.logger.spi.LoggerFactory;
import org.apache.log4j.spi.LoggingEvent;

import java.util.HashMap;
import java.util.Map;

public class Logger {
  private static final String FQCN = Logger.class.getName();
  private static final Map<String, Logger> loggers = new HashMap<String, Logger>();
  private static final LoggerFactory defaultFactory = new LoggerFactory() {
    public Logger makeNewLoggerInstance(String name) {
      return new Logger(name);
    }
  };

  private final org.apache.log4j.Logger log4j;

  protected Logger(String name) {
    log4j = org.apache.log4j.Logger.getLogger(name);
  }

  public static Logger getLogger(String name) {
    return getLogger(name, defaultFactory);
  }

  public static Logger getLogger(Class c) {
    return getLogger(c.getName(), defaultFactory);
  }

  public static Logger getLogger(String name, LoggerFactory f) {
    synchronized (loggers) {
      Logger l = loggers.get(name);
      if (l == null) {
        l = f.makeNewLoggerInstance(name);
        loggers.put(name, l);
      }
      return l;
    }
  }

  public void debug(Object m) { log(Priority.DEBUG, m, null); }
  public void debug(Object m, Throwable t) { log(Priority.DEBUG, m, t); }
  public void info(Object m) { log(Priority.INFO, m, null); }
  public void info(Object m, Throwable t) { log(Priority.INFO, m, t); }
  public void notice(Object m) { log(Priority.NOTICE, m, null); }
  public void notice(Object m, Throwable t) { log(Priority.NOTICE, m, t); }
  public void warn(Object m) { log(Priority.WARN, m, null); }
  public void warn(Object m, Throwable t) { log(Priority.WARN, m, t); }
  public void error(Object m) { log(Priority.ERROR, m, null); }
  public void error(Object m, Throwable t) { log(Priority.ERROR, m, t); }
  public void fatal(Object m) { log(Priority.FATAL, m, null); }
  public void fatal(Object m, Throwable t) { log(Priority.FATAL, m, t); }

  public boolean isDebugEnabled() {
    return log4j.isDebugEnabled();
  }

  private void log(Priority level, Object m, Throwable t) {
    if (log4j.isEnabledFor(level)) forcedLog(FQCN, level, m, t);
  }

  protected void forcedLog(String fqcn, Priority level, Object message, Throwable t) {
    forcedLog(fqcn, level, message, t, 0L);
  }

  protected void forcedLog(String fqcn, Priority level, Object message, Throwable t, long difftime) {
    log4j.callAppenders(new LoggingEvent(fqcn, log4j, System.currentTimeMillis() + difftime, level, message, t));
  }
}
