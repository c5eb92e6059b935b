/*
 * Stand-in for the maker's library class com.lordara.inibase.logger.PropertyConfigurator (not available).
 * Hands on to org.apache.log4j.PropertyConfigurator.configure (reload4j). The project's own code names its
 * settings "inilog4j.*" with classes under com.lordara.inibase.logger (e.g. DailyRollingFileAppender,
 * PatternLayout), so before handing on: keys "inilog4j.X" become "log4j.X" ("log4j.X" keys pass as they are),
 * a value beginning "com.lordara.inibase.logger." begins "org.apache.log4j." instead, and a level NOTICE in a
 * logger, root or threshold value becomes "NOTICE#com.lordara.inibase.logger.Priority" so reload4j knows it.
 * Other keys of a service's property file are left out.
 */
package com.lordara.inibase.logger;

import java.util.Properties;

public class PropertyConfigurator {
  private static final String OWN_PREFIX = "inilog4j.";
  private static final String OWN_CLASSES = "com.lordara.inibase.logger.";

  public static void configure(Properties p) {
    Properties out = new Properties();
    for (String key : p.stringPropertyNames()) {
      String k = key.startsWith(OWN_PREFIX) ? "log4j." + key.substring(OWN_PREFIX.length()) : key;
      if (!k.startsWith("log4j.")) continue;
      String v = p.getProperty(key);
      if (v.trim().startsWith(OWN_CLASSES)) v = "org.apache.log4j." + v.trim().substring(OWN_CLASSES.length());
      if (k.equals("log4j.rootLogger") || k.equals("log4j.rootCategory") || k.startsWith("log4j.logger.")
          || k.startsWith("log4j.category.") || k.equals("log4j.threshold") || k.endsWith(".Threshold")) {
        v = v.replaceFirst("^\\s*(?i:notice)\\s*(?=,|$)", "NOTICE#" + Priority.class.getName());
      }
      out.setProperty(k, v);
    }
    org.apache.log4j.PropertyConfigurator.configure(out);
  }
}
