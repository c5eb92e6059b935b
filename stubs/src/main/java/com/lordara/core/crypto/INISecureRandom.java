/* Stand-in for the maker's com.lordara.core.crypto.INISecureRandom: written from the callers in this project; hands on to the
 * JDK SecureRandom and, when a hash is named, to BouncyCastle's SP 800-90A Hash_DRBG over that hash.
 * doSecureRandom() gives 16 bytes (HandShakeManager_HSM announces 16 before writing them); doSecureRandom(hashAlg) gives one
 * hash length (SHA1: 20, as INISAFENetCryptoUtil documents). */
package com.lordara.core.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class INISecureRandom {
  private static final SecureRandom RANDOM = new SecureRandom();

  public INISecureRandom() {
  }

  public byte[] doSecureRandom() throws Exception {
    return doSecureRandom(16);
  }

  public byte[] doSecureRandom(int len) throws Exception {
    byte[] b = new byte[len];
    RANDOM.nextBytes(b);
    return b;
  }

  public byte[] doSecureRandom(String hashAlg) throws Exception {
    return doSecureRandom(digest(hashAlg).getDigestSize(), hashAlg);
  }

  public byte[] doSecureRandom(int len, String hashAlg) throws Exception {
    byte[] b = new byte[len];
    Digest d = digest(hashAlg);
    new SP800SecureRandomBuilder(RANDOM, true).setSecurityStrength(Math.min(256, d.getDigestSize() * 8 / 64 * 64))
        .buildHash(d, null, false).nextBytes(b); // SHA-1 128, SHA-224 192, SHA-256 and up 256
    return b;
  }

  private static Digest digest(String hashAlg) throws NoSuchAlgorithmException {
    Digest d = DigestFactory.getDigest(INIMessageDigest.digestName(hashAlg));
    if (d == null) throw new NoSuchAlgorithmException(hashAlg);
    return d;
  }
}
