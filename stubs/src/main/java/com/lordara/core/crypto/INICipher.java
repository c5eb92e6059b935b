/* Stand-in for the maker's com.lordara.core.crypto.INICipher: written from the callers in this project; hands on to
 * BouncyCastle's Cipher.
 * Symmetric transformations as the callers and settings name them: "SEED/CBC/PKCS5Padding", "SEED/OFB128",
 * "SEED/CFB/NoPadding", "ARIA/CBC/PKCS5Padding", "ARIA128/CBC/PKCS5Padding" (ConvUtil.toJCipherName of "ARIA-128-CBC"),
 * "AES256/OFB128", "Rijndael/OFBISO/NoPadding" (AESCipher); "SSSS" (IniPluginProtocolImpl with SeedPatch=no) is SEED,
 * Rijndael is AES, a key size in the name (ARIA128, AES256) only sizes the key, OFBISO is full-block OFB, and a
 * transformation without padding ("SEED/OFB128") is NoPadding.
 * Key generation names are the same first part ("SEED", "ARIA", "AES", "AES256", ...; a whole transformation is cut at '/').
 * A key given as bytes is cut to the algorithm's key size (a 20-byte r1 xor r2 or SHA-1 output makes a 16-byte SEED key);
 * without a size in the name, a length the cipher takes as it is (AES/ARIA 16, 24, 32) is kept. An IV longer than the block
 * is cut to the block (GenEncryptedSkey uses a hash output as IV).
 * Asymmetric: "RSA" is RSA/ECB/PKCS1Padding; with hashAlg and an OAEP transformation the hash names the OAEP and MGF1 digest
 * (PKCS1Padding ignores it). A private key may encrypt and a public key decrypt (IniPluginProtocolImpl getVD). */
package com.lordara.core.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class INICipher {
  static {
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
  }

  public INICipher() {
  }

  public byte[] Asymmetric_encrypt(Key k, String alg, byte[] d) throws Exception {
    return Asymmetric_encrypt(k, alg, null, d);
  }

  public byte[] Asymmetric_encrypt(Key k, String alg, String hashAlg, byte[] d) throws Exception {
    return asymmetric(Cipher.ENCRYPT_MODE, k, alg, hashAlg, d);
  }

  public byte[] Asymmetric_decrypt(Key k, String alg, byte[] d) throws Exception {
    return Asymmetric_decrypt(k, alg, null, d);
  }

  public byte[] Asymmetric_decrypt(Key k, String alg, String hashAlg, byte[] d) throws Exception {
    return asymmetric(Cipher.DECRYPT_MODE, k, alg, hashAlg, d);
  }

  public byte[] Symmetric_encrypt(Key k, byte[] iv, String alg, byte[] d) throws Exception {
    return symmetric(Cipher.ENCRYPT_MODE, k, iv == null ? null : new IvParameterSpec(iv), alg, d);
  }

  public byte[] Symmetric_encrypt(Key k, AlgorithmParameterSpec iv, String alg, byte[] d) throws Exception {
    return symmetric(Cipher.ENCRYPT_MODE, k, iv, alg, d);
  }

  public byte[] Symmetric_encrypt(byte[] k, byte[] iv, String alg, byte[] d) throws Exception {
    return Symmetric_encrypt(k, iv, alg, alg, d);
  }

  public byte[] Symmetric_encrypt(byte[] k, byte[] iv, String alg, String keyGenAlg, byte[] d) throws Exception {
    return Symmetric_encrypt(Symmetric_makeSessionKey(k, keyGenAlg), iv, alg, d);
  }

  public byte[] Symmetric_decrypt(Key k, byte[] iv, String alg, byte[] d) throws Exception {
    return symmetric(Cipher.DECRYPT_MODE, k, iv == null ? null : new IvParameterSpec(iv), alg, d);
  }

  public byte[] Symmetric_decrypt(Key k, AlgorithmParameterSpec iv, String alg, byte[] d) throws Exception {
    return symmetric(Cipher.DECRYPT_MODE, k, iv, alg, d);
  }

  public byte[] Symmetric_decrypt(byte[] k, byte[] iv, String alg, byte[] d) throws Exception {
    return Symmetric_decrypt(k, iv, alg, alg, d);
  }

  public byte[] Symmetric_decrypt(byte[] k, byte[] iv, String alg, String keyGenAlg, byte[] d) throws Exception {
    return Symmetric_decrypt(Symmetric_makeSessionKey(k, keyGenAlg), iv, alg, d);
  }

  /** A new random key of the algorithm's key size. */
  public SecretKey Symmetric_makeSessionKey(String keyGenAlg) throws Exception {
    byte[] k = new byte[getSymKeySize(keyGenAlg)];
    new SecureRandom().nextBytes(k);
    return new SecretKeySpec(k, cipherName(keyGenAlg));
  }

  public SecretKey Symmetric_makeSessionKey(byte[] key, String keyGenAlg) throws Exception {
    String name = cipherName(keyGenAlg);
    int size = getSymKeySize(keyGenAlg);
    if (sizeInName(keyGenAlg) == 0 && (name.equals("AES") || name.equals("ARIA"))
        && (key.length == 16 || key.length == 24 || key.length == 32)) size = key.length;
    if (key.length < size)
      throw new InvalidKeyException(keyGenAlg + " needs a " + size + "-byte key, got " + key.length);
    return new SecretKeySpec(Arrays.copyOf(key, size), name);
  }

  /** The provider argument (the maker's own, e.g. "Lordara") has no counterpart here: BouncyCastle does the work. */
  public SecretKey Symmetric_makeSessionKey(byte[] key, String keyGenAlg, String provider) throws Exception {
    return Symmetric_makeSessionKey(key, keyGenAlg);
  }

  public int getOutputSize(String alg, SecretKey k, byte[] iv, int inputLen) throws Exception {
    return init(Cipher.ENCRYPT_MODE, k, iv == null ? null : new IvParameterSpec(iv), alg).getOutputSize(inputLen);
  }

  /** Key size in bytes: SEED 16, DES 8, DESede 24; AES and ARIA 16 unless the name gives the bits (ARIA256, AES-192). */
  public int getSymKeySize(String keyGenAlg) {
    String name = cipherName(keyGenAlg);
    if (name.equals("DES")) return 8;
    if (name.equals("DESede")) return 24;
    int bits = name.equals("SEED") ? 0 : sizeInName(keyGenAlg);
    return bits == 0 ? 16 : bits / 8;
  }

  private static int sizeInName(String alg) {
    String bits = alg.split("/")[0].replaceAll("[^0-9]", "");
    return bits.isEmpty() ? 0 : Integer.parseInt(bits);
  }

  /** The BouncyCastle cipher name for the first part of a transformation or a key generation name. */
  private static String cipherName(String alg) {
    String s = alg.split("/")[0].toUpperCase().replaceAll("[-_0-9]", "");
    if (s.equals("SSSS")) return "SEED";
    if (s.equals("RIJNDAEL")) return "AES";
    if (s.equals("DESEDE")) return "DESede";
    return s;
  }

  private static Cipher init(int mode, Key k, AlgorithmParameterSpec spec, String alg) throws Exception {
    String[] t = alg.split("/");
    StringBuilder tr = new StringBuilder(cipherName(alg));
    for (int i = 1; i < t.length; i++)
      tr.append('/').append(i == 1 && t[i].equalsIgnoreCase("OFBISO") ? "OFB" : t[i]);
    if (t.length == 2) tr.append("/NoPadding"); // "SEED/OFB128" from ConvUtil.toJCipherName: JCA needs all three parts
    Cipher c = Cipher.getInstance(tr.toString(), "BC");
    if (spec instanceof com.lordara.core.wrapper.crypto.IvParameterSpec)
      spec = new IvParameterSpec(((com.lordara.core.wrapper.crypto.IvParameterSpec) spec).getIV());
    if (spec instanceof IvParameterSpec && ((IvParameterSpec) spec).getIV().length > c.getBlockSize())
      spec = new IvParameterSpec(Arrays.copyOf(((IvParameterSpec) spec).getIV(), c.getBlockSize()));
    boolean ecb = t.length < 2 || t[1].equalsIgnoreCase("ECB");
    if (spec == null || ecb) c.init(mode, k);
    else c.init(mode, k, spec);
    return c;
  }

  private static byte[] symmetric(int mode, Key k, AlgorithmParameterSpec spec, String alg, byte[] d) throws Exception {
    return init(mode, k, spec, alg).doFinal(d);
  }

  private static byte[] asymmetric(int mode, Key k, String alg, String hashAlg, byte[] d) throws Exception {
    String tr = alg.trim().equalsIgnoreCase("RSA") ? "RSA/ECB/PKCS1Padding" : alg;
    Cipher c = Cipher.getInstance(tr, "BC");
    if (hashAlg != null && hashAlg.length() > 0 && tr.toUpperCase().contains("OAEP")) {
      String md = INIMessageDigest.digestName(hashAlg);
      c.init(mode, k, new OAEPParameterSpec(md, "MGF1", new MGF1ParameterSpec(md), PSource.PSpecified.DEFAULT));
    } else {
      c.init(mode, k);
    }
    return c.doFinal(d);
  }
}
