/* Stand-in for the maker's com.lordara.core.util.URLDecoder: written from the callers in this project; hands on to java.net.URLDecoder (UTF-8). */
package com.lordara.core.util;

import java.io.UnsupportedEncodingException;

public class URLDecoder {
  public static String decode(String s) {
    try {
      return java.net.URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
