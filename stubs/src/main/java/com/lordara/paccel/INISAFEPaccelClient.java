/*
 * Stand-in for the maker's library class com.lordara.paccel.INISAFEPaccelClient, the HSM (PACCEL) client
 * (not available). It opens no connection; the constructors only keep their arguments.
 * Work it can do from its arguments (encrypt with a given certificate or public key) it does in software
 * with javax.crypto (RSA). What needs a key held in the device it reads by label from one key folder:
 * the system property "inisafenet.hsm.dir", by default the folder "hsm" in the working directory.
 *   <label>.cer  certificate, DER or PEM
 *   <label>.key  private key, unencrypted PKCS#8 DER, or PEM (PKCS#8 or PKCS#1 "RSA PRIVATE KEY")
 *   <label>.pub  public key, X.509 SubjectPublicKeyInfo DER or PEM (if missing: the key of <label>.cer)
 *   <label>.sym  symmetric key, the raw key bytes; <label>.iv the raw IV bytes (optional, else iv is null)
 * algId, as NetManagerIF.getPaccelAlgId builds it: byte 2 (bits 16-23) is the padding, 0x50 RSA/ECB/PKCS1Padding,
 * 0x52 RSA/ECB/OAEPPadding; for OAEP the top byte is the hash, used for OAEP and MGF1 alike:
 * 0x51 SHA-1, 0x52 SHA-256, 0x53 SHA-384, 0x54 SHA-512. Key reads ignore algId (the file says the key type).
 * A missing file answers null with error code 1, an algId not listed null with code 2, a failed read or
 * computation null with code 3; getCurrentErrorMessage says why. Success sets the code back to 0.
 */
package com.lordara.paccel;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;

public class INISAFEPaccelClient {
  public static class StoredCert { public X509Certificate cert; }
  public static class StoredPrivateKey { public PrivateKey keyValue; }
  public static class StoredPublicKey { public PublicKey keyValue; }
  public static class StoredSymmKey { public byte[] keyValue; public byte[] iv; }

  private final String ip;
  private final int port;
  private final int encMode;
  private final String user;
  private final String password;
  private final int x;
  private int errorCode;
  private String errorMessage;

  public INISAFEPaccelClient(String user, String password) {
    this(null, 0, 0, user, password, 0);
  }

  public INISAFEPaccelClient(String ip, int port, int encMode, String user, String password, int x) {
    this.ip = ip;
    this.port = port;
    this.encMode = encMode;
    this.user = user;
    this.password = password;
    this.x = x;
  }

  public byte[] certificateEncrypt(int algId, String label, byte[] d) {
    StoredCert c = getStoredpaccelCertificate(label);
    return c == null ? null : certificateEncrypt(algId, c.cert, d);
  }

  public byte[] certificateEncrypt(int algId, X509Certificate c, byte[] d) {
    if (c == null) return fail(3, "no certificate given");
    return rsa(Cipher.ENCRYPT_MODE, algId, c.getPublicKey(), d);
  }

  public byte[] publicEncrypt(int algId, PublicKey k, byte[] d) {
    return rsa(Cipher.ENCRYPT_MODE, algId, k, d);
  }

  public byte[] publicDecrypt(int algId, String label, byte[] d) {
    StoredPrivateKey k = getStoredpaccelPrivateKey(algId, label);
    return k == null ? null : rsa(Cipher.DECRYPT_MODE, algId, k.keyValue, d);
  }

  public int getCurrentErrorCode() {
    return errorCode;
  }

  public String getCurrentErrorMessage() {
    return errorMessage;
  }

  public StoredCert getStoredpaccelCertificate(String label) {
    byte[] b = read(label, ".cer");
    if (b == null) return null;
    try {
      StoredCert s = new StoredCert();
      s.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
      return ok(s);
    } catch (Exception e) {
      return fail(3, "certificate " + label + ": " + e);
    }
  }

  public StoredPrivateKey getStoredpaccelPrivateKey(int algId, String label) {
    byte[] b = read(label, ".key");
    if (b == null) return null;
    try {
      Object o = isPem(b) ? pem(b) : PrivateKeyInfo.getInstance(b);
      if (o instanceof PEMKeyPair) o = ((PEMKeyPair) o).getPrivateKeyInfo();
      StoredPrivateKey s = new StoredPrivateKey();
      s.keyValue = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
      return ok(s);
    } catch (Exception e) {
      return fail(3, "private key " + label + ": " + e);
    }
  }

  public StoredPublicKey getStoredpaccelPublicKey(int algId, String label) {
    StoredPublicKey s = new StoredPublicKey();
    if (!file(label, ".pub").isFile()) {
      StoredCert c = getStoredpaccelCertificate(label);
      if (c == null) return fail(1, "HSM key folder " + dir() + " holds neither " + label + ".pub nor " + label + ".cer");
      s.keyValue = c.cert.getPublicKey();
      return ok(s);
    }
    byte[] b = read(label, ".pub");
    if (b == null) return null;
    try {
      Object o = isPem(b) ? pem(b) : SubjectPublicKeyInfo.getInstance(b);
      if (o instanceof X509CertificateHolder) o = ((X509CertificateHolder) o).getSubjectPublicKeyInfo();
      s.keyValue = new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) o);
      return ok(s);
    } catch (Exception e) {
      return fail(3, "public key " + label + ": " + e);
    }
  }

  public StoredSymmKey getStoredpaccelSymmkey(String label) {
    byte[] key = read(label, ".sym");
    if (key == null) return null;
    StoredSymmKey s = new StoredSymmKey();
    s.keyValue = key;
    if (file(label, ".iv").isFile()) {
      s.iv = read(label, ".iv");
      if (s.iv == null) return null;
    }
    return ok(s);
  }

  private byte[] rsa(int mode, int algId, Key k, byte[] d) {
    if (k == null) return fail(3, "no key given");
    String hash;
    switch (algId >>> 24) {
      case 0x51: hash = "SHA-1"; break;
      case 0x52: hash = "SHA-256"; break;
      case 0x53: hash = "SHA-384"; break;
      case 0x54: hash = "SHA-512"; break;
      default: hash = null;
    }
    int padding = (algId >>> 16) & 0xFF;
    try {
      Cipher c;
      if (padding == 0x50) {
        c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, k);
      } else if (padding == 0x52 && hash != null) {
        c = Cipher.getInstance("RSA/ECB/OAEPPadding");
        c.init(mode, k, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
      } else {
        return fail(2, "unsupported algId 0x" + Integer.toHexString(algId));
      }
      return ok(c.doFinal(d));
    } catch (Exception e) {
      return fail(3, "RSA with algId 0x" + Integer.toHexString(algId) + " failed: " + e);
    }
  }

  private static File dir() {
    return new File(System.getProperty("inisafenet.hsm.dir", "hsm"));
  }

  private static File file(String label, String ext) {
    return new File(dir(), label + ext);
  }

  private byte[] read(String label, String ext) {
    File f = file(label, ext);
    if (label == null || !f.isFile()) return fail(1, "HSM key folder " + dir() + " holds no " + label + ext);
    try {
      return Files.readAllBytes(f.toPath());
    } catch (Exception e) {
      return fail(3, "cannot read " + f + ": " + e);
    }
  }

  private static boolean isPem(byte[] b) {
    return new String(b, StandardCharsets.US_ASCII).trim().startsWith("-----BEGIN");
  }

  private static Object pem(byte[] b) throws Exception {
    PEMParser p = new PEMParser(new StringReader(new String(b, StandardCharsets.US_ASCII)));
    try {
      return p.readObject();
    } finally {
      p.close();
    }
  }

  private <T> T ok(T v) {
    errorCode = 0;
    errorMessage = null;
    return v;
  }

  private <T> T fail(int code, String message) {
    errorCode = code;
    errorMessage = message;
    return null;
  }
}
