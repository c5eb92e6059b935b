/* Stand-in for the maker's com.lordara.core.util.Base64Util: written from the callers in this project; hands on to java.util.Base64.
 * encode(d) wraps like encode(d, true): 64 columns, every line ending in "\n" (NetManagerIF.convertDERToPEM puts the
 * footer straight after it). decode ignores line feeds and anything else outside the alphabet, and missing padding. */
package com.lordara.core.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Util {
  public static byte[] encode(byte[] d) throws IOException {
    return encode(d, true);
  }

  public static byte[] encode(byte[] d, boolean lf) throws IOException {
    if (!lf) return Base64.getEncoder().encode(d);
    String s = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(d);
    return (s.length() == 0 ? s : s + "\n").getBytes("US-ASCII");
  }

  public static byte[] decode(byte[] d) throws IOException {
    try {
      return Base64.getMimeDecoder().decode(d);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
