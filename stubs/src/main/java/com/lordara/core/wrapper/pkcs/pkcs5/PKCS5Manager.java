/* Stand-in for the maker's com.lordara.core.wrapper.pkcs.pkcs5.PKCS5Manager: written from the callers in this project;
 * hands on to the JDK's PBKDF2. */
package com.lordara.core.wrapper.pkcs.pkcs5;

import com.lordara.core.exception.INICoreException;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PKCS5Manager {
  public PKCS5Manager() {
  }

  /** PBKDF2 (PKCS#5 v2) with HMAC over alg ("HMACwithSHA1", "SHA256", "HmacSHA256", ...); the key is as long as one HMAC output. */
  public byte[] createDerivedKey2(byte[] salt, String pwd, String alg, int iter) throws INICoreException {
    String d = alg.toUpperCase().replace("-", "").replace("_", "");
    if (d.startsWith("HMACWITH")) d = d.substring(8);
    else if (d.startsWith("HMAC")) d = d.substring(4);
    try {
      int len = Mac.getInstance("Hmac" + d).getMacLength();
      PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), salt, iter, len * 8);
      return SecretKeyFactory.getInstance("PBKDF2WithHmac" + d).generateSecret(spec).getEncoded();
    } catch (Exception e) {
      throw new INICoreException(e.toString());
    }
  }
}
