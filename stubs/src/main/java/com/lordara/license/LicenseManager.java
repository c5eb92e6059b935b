/*
 * Stand-in for the maker's library class com.lordara.license.LicenseManager (not available).
 * It ALWAYS refuses: the maker's licence format and keys are not here, so no licence can be verified,
 * and none is made. doVerify() throws LicenseException every time, whatever licence it was given;
 * the managers turn that into INISAFENetException 503.
 */
package com.lordara.license;

import java.io.InputStream;

public class LicenseManager {
  private final String source;
  private final String product;

  private LicenseManager(String source, String product) {
    this.source = source;
    this.product = product;
  }

  public static LicenseManager getVerifier(InputStream in, String product) {
    return new LicenseManager(in == null ? "no licence stream" : "licence stream", product);
  }

  public static LicenseManager getVerifier(String path, String product) {
    return new LicenseManager(path == null ? "no licence path" : "licence file " + path, product);
  }

  public void doVerify() throws LicenseException {
    throw new LicenseException("licence for " + product + " (" + source
        + ") cannot be verified: this build has no licence verifier, so every licence is refused");
  }
}
