/* Stand-in for the maker's com.lordara.core.crypto.INISignature: written from the callers in this project; hands on to
 * BouncyCastle's Signature ("SHA1withRSA", "SHA256withRSA", ...).
 * doVerify also takes the signature as the Base64 text getSG-style senders make: IniPluginProtocolImpl.signDataCheck
 * passes the "sg" field's bytes as they arrive. */
package com.lordara.core.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;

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
    if (verify(k, data, alg, sig)) return true;
    byte[] decoded;
    try {
      decoded = Base64.getMimeDecoder().decode(sig);
    } catch (IllegalArgumentException e) {
      return false;
    }
    return verify(k, data, alg, decoded);
  }

  private static boolean verify(PublicKey k, byte[] data, String alg, byte[] sig) throws Exception {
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
