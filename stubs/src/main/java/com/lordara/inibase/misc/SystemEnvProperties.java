/*
 * Stand-in for the maker's library class com.lordara.inibase.misc.SystemEnvProperties (not available).
 * java.util.Properties loaded from a file, where a value's ${name} is replaced by the JVM system property
 * "name" or else the environment variable "name" (left as written when neither exists). Plain JDK work.
 */
package com.lordara.inibase.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemEnvProperties extends Properties {
  private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

  public SystemEnvProperties() {
  }

  public SystemEnvProperties(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      load(in);
    } finally {
      in.close();
    }
    for (String key : stringPropertyNames()) {
      Matcher m = VAR.matcher(getProperty(key));
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        String v = System.getProperty(m.group(1), System.getenv(m.group(1)));
        m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
      }
      m.appendTail(sb);
      setProperty(key, sb.toString());
    }
  }
}
