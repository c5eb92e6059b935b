/*
 * Stand-in for the maker's library class com.lordara.inibase.logger.Priority (not available).
 * A reload4j org.apache.log4j.Level, so events hand on to reload4j unchanged; adds NOTICE, between INFO and WARN.
 * toLevel(String, Level) lets reload4j configuration name it as "NOTICE#com.lordara.inibase.logger.Priority"
 * (PropertyConfigurator writes that for a plain "NOTICE").
 */
package com.lordara.inibase.logger;

import org.apache.log4j.Level;

public class Priority extends Level {
  public static final Priority DEBUG = new Priority(Level.DEBUG_INT, "DEBUG", 7);
  public static final Priority INFO = new Priority(Level.INFO_INT, "INFO", 6);
  public static final Priority NOTICE = new Priority((Level.INFO_INT + Level.WARN_INT) / 2, "NOTICE", 5);
  public static final Priority WARN = new Priority(Level.WARN_INT, "WARN", 4);
  public static final Priority ERROR = new Priority(Level.ERROR_INT, "ERROR", 3);
  public static final Priority FATAL = new Priority(Level.FATAL_INT, "FATAL", 0);

  protected Priority(int level, String name, int syslogEquivalent) {
    super(level, name, syslogEquivalent);
  }

  public static Level toLevel(String name, Level defaultLevel) {
    return "NOTICE".equalsIgnoreCase(name == null ? null : name.trim()) ? NOTICE : Level.toLevel(name, defaultLevel);
  }
}
