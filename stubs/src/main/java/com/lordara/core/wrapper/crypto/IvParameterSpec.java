/* Stand-in for the maker's com.lordara.core.wrapper.crypto.IvParameterSpec: written from the callers in this project;
 * INICipher hands its bytes on to javax.crypto.spec.IvParameterSpec. */
package com.lordara.core.wrapper.crypto;

import java.security.spec.AlgorithmParameterSpec;

public class IvParameterSpec implements AlgorithmParameterSpec {
  private final byte[] iv;

  public IvParameterSpec(byte[] iv) {
    this.iv = iv.clone();
  }

  public byte[] getIV() {
    return iv.clone();
  }
}
