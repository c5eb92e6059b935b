/*
 * Stand-in for the maker's library class com.lordara.license.LicenseException (not available).
 * Thrown by LicenseManager.doVerify, which refuses every licence.
 */
package com.lordara.license;

public class LicenseException extends Exception {
  public LicenseException() {
  }

  public LicenseException(String m) {
    super(m);
  }
}
