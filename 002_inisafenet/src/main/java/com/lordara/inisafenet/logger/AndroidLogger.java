/*
 * Implements the CustomLogger callbacks under the id "androidLogger". It gives debug, info, warn
 * and error the levels 2, 3, 4 and 5, and tests each against one static threshold shared by every
 * instance.
 */
package com.lordara.inisafenet.logger;

public class AndroidLogger implements CustomLogger {

  public static int logLevel = 3;

  public String getId() {
    return "androidLogger";
  }

  /**
   * A negative logLevel rejects every level. Otherwise a level passes when it is at or above
   * logLevel, so the default 3 rejects debug (2) and passes info, warn and error.
   */
  boolean checkLevel(int level) {
    if (logLevel < 0) return false;
    if ((level - logLevel) >= 0) return true;
    else return false;
  }

  public void info(Object message) {
    if (checkLevel(3)) ;
  }

  public void info(Object message, Throwable t) {
    if (checkLevel(3)) ;
  }

  public void warn(Object message) {
    if (checkLevel(4)) ;
  }

  public void warn(Object message, Throwable t) {
    if (checkLevel(4)) ;
  }

  public void debug(Object message) {
    if (checkLevel(2)) ;
  }

  public void debug(Object message, Throwable t) {
    if (checkLevel(2)) ;
  }

  public void error(Object message) {
    if (checkLevel(5)) ;
  }

  public void error(Object message, Throwable t) {
    if (checkLevel(5)) ;
  }
}
