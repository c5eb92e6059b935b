/* Stand-in for the maker's com.lordara.core.util.LogUtil: written from the callers in this project; hands on to the inibase Logger. */
package com.lordara.core.util;

import com.lordara.inibase.logger.Logger;

public class LogUtil {
  /** Writes the throwable and its stack trace at ERROR level. */
  public static void writeStackTrace(Logger l, Throwable t) {
    if (l != null) l.error(String.valueOf(t), t);
  }
}
