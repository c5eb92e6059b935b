/* Stand-in for the maker's com.lordara.core.crypto.INISignature: written from the callers in this project; hands on to
 * BouncyCastle's Signature ("SHA1withRSA", "SHA256withRSA", ...). */
package com.lordara.core.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

public class INISignature {
  static {
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
  }

  public INISignature() {
  }

  public byte[] doSign(PrivateKey k, byte[] data, String alg) throws Exception {
    Signature s = Signature.getInstance(alg, "BC");
    s.initSign(k);
    s.update(data);
    return s.sign();
  }

  public boolean doVerify(PublicKey k, byte[] data, String alg, byte[] sig) throws Exception {
    Signature s = Signature.getInstance(alg, "BC");
    s.initVerify(k);
    s.update(data);
    try {
      return s.verify(sig);
    } catch (java.security.SignatureException e) {
      return false;
    }
  }
}
