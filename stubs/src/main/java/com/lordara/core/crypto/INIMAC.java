/* Stand-in for the maker's com.lordara.core.crypto.INIMAC: written from the callers in this project; hands on to the JCA HMAC.
 * alg names the hash ("HMACwithSHA256", "SHA256", "HmacSHA1", ...); kLen takes the first kLen key bytes and tLen cuts the
 * tag to tLen bytes (0 or out of range: all of it). */
package com.lordara.core.crypto;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class INIMAC {
  public INIMAC() {
  }

  public byte[] doMac(byte[] data, String alg, byte[] key) throws Exception {
    return doMac(data, alg, key, 0, 0);
  }

  public byte[] doMac(byte[] data, String alg, byte[] key, int kLen, int tLen) throws Exception {
    String name = "Hmac" + INIMessageDigest.digestName(alg).replace("SHA-", "SHA");
    Mac mac = Mac.getInstance(name, "BC");
    byte[] k = kLen > 0 && kLen < key.length ? Arrays.copyOf(key, kLen) : key;
    mac.init(new SecretKeySpec(k, name));
    byte[] tag = mac.doFinal(data);
    return tLen > 0 && tLen < tag.length ? Arrays.copyOf(tag, tLen) : tag;
  }

  public byte[] doMac(String data, String alg, byte[] key, int kLen, int tLen) throws Exception {
    return doMac(data.getBytes(), alg, key, kLen, tLen);
  }
}
