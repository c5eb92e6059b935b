/* Stand-in for the maker's com.lordara.core.wrapper.util.Hex: written from the callers in this project.
 * Upper-case hex out; parseHexaString reads either case (KeyFixManager's tables are upper-case literals). */
package com.lordara.core.wrapper.util;

public class Hex {
  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  public static String dumpHex(byte[] b) {
    if (b == null) return "null";
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b) sb.append(DIGITS[(x >> 4) & 0xF]).append(DIGITS[x & 0xF]);
    return sb.toString();
  }

  public static String dumpHex(byte b) {
    return dumpHex(new byte[] {b});
  }

  public static byte[] parseHexaString(String s) {
    byte[] out = new byte[s.length() / 2];
    for (int i = 0; i < out.length; i++)
      out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return out;
  }

  /** Hex pairs joined by sep, a new line after every width bytes. */
  public static String prettyDump(byte[] b, int width, char sep) {
    if (b == null) return "null";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++) {
      if (i > 0) sb.append(width > 0 && i % width == 0 ? '\n' : sep);
      sb.append(DIGITS[(b[i] >> 4) & 0xF]).append(DIGITS[b[i] & 0xF]);
    }
    return sb.toString();
  }
}
