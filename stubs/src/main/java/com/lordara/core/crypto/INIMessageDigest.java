/* Stand-in for the maker's com.lordara.core.crypto.INIMessageDigest: written from the callers in this project; hands on to
 * BouncyCastle's MessageDigest. Names as the callers pass them: "SHA1", "SHA256", "SHA-1", "MD5", ... */
package com.lordara.core.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.MessageDigest;
import java.security.Security;

public class INIMessageDigest {
  static {
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
  }

  public INIMessageDigest() {
  }

  public byte[] doDigest(byte[] msg, String alg) throws Exception {
    return MessageDigest.getInstance(digestName(alg), "BC").digest(msg);
  }

  public byte[] doDigest(String msg, String alg) throws Exception {
    return doDigest(msg.getBytes(), alg);
  }

  /** The JCA digest name for a caller's name: "SHA1"/"HMACwithSHA1" -> "SHA-1", "SHA256" -> "SHA-256", "MD5" -> "MD5". */
  static String digestName(String alg) {
    String s = alg.toUpperCase().replace("-", "").replace("_", "");
    if (s.startsWith("HMACWITH")) s = s.substring(8);
    else if (s.startsWith("HMAC")) s = s.substring(4);
    if (s.startsWith("SHA3")) return "SHA3-" + s.substring(4);
    if (s.equals("SHA")) return "SHA-1";
    if (s.startsWith("SHA")) return "SHA-" + s.substring(3);
    return s;
  }
}
