/* Stand-in for the maker's com.lordara.core.util.StringUtil: written from the callers in this project. */
package com.lordara.core.util;

public class StringUtil {
  public static boolean isNullEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }
}
