/* Stand-in for the maker's com.lordara.core.crypto.INIHandlerKeyPair: written from the callers in this project; hands on to
 * the JDK (RSA keys) and BouncyCastle (PKCS#1, PKCS#8, PEM).
 * generate() gives {PublicKey, PrivateKey} of a new RSA 2048 pair (util.Debug reads them so); generateWithPKCS8(pw) adds the
 * private key as encrypted PKCS#8 DER at [2]. getEncryptedPrivateKey makes encrypted PKCS#8 DER (PBES2: PBKDF2 with
 * HMAC-SHA256, AES-256-CBC). The loaders read that, PEM ("ENCRYPTED PRIVATE KEY", "PRIVATE KEY", "RSA PRIVATE KEY", with or
 * without OpenSSL encryption), and unencrypted PKCS#8 or PKCS#1 DER.
 * encodePemPubKey writes the PEM text "RSA PUBLIC KEY" (PKCS#1, as NetManagerIF expects); decodePemPubKey reads that,
 * "PUBLIC KEY" (X.509 SubjectPublicKeyInfo), or the Base64 of either without the armour. */
package com.lordara.core.crypto;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

public class INIHandlerKeyPair {
  static {
    if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
  }

  public static RSAPublicKey decodePemPubKey(String pem) throws Exception {
    Object o;
    if (pem.contains("-----BEGIN")) {
      PEMParser p = new PEMParser(new StringReader(pem));
      o = p.readObject();
      p.close();
    } else {
      ASN1Sequence seq = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(pem.trim()));
      o = seq.getObjectAt(0) instanceof ASN1Sequence ? SubjectPublicKeyInfo.getInstance(seq)
          : new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
              org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(seq));
    }
    if (!(o instanceof SubjectPublicKeyInfo)) throw new IOException("no RSA public key in the PEM text");
    return (RSAPublicKey) new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) o);
  }

  public static byte[] encodePemPubKey(RSAPublicKey k) throws Exception {
    byte[] der = new org.bouncycastle.asn1.pkcs.RSAPublicKey(k.getModulus(), k.getPublicExponent()).getEncoded();
    StringWriter sw = new StringWriter();
    PemWriter w = new PemWriter(sw);
    w.writeObject(new PemObject("RSA PUBLIC KEY", der));
    w.close();
    return sw.toString().getBytes("US-ASCII");
  }

  /** An unencrypted RSA private key in PKCS#1 or PKCS#8 DER. */
  public static PrivateKey decodeRSAPrivateKey(byte[] der) throws Exception {
    return loadPrivateKey(der, null);
  }

  public static Object[] generate() throws NoSuchAlgorithmException, NoSuchProviderException {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    return new Object[] {kp.getPublic(), kp.getPrivate()};
  }

  public static Object[] generateWithPKCS8(String password) throws Exception {
    Object[] kp = generate();
    return new Object[] {kp[0], kp[1], getEncryptedPrivateKey((PrivateKey) kp[1], password)};
  }

  public static byte[] getEncryptedPrivateKey(PrivateKey k, String password) throws Exception {
    PKCS8EncryptedPrivateKeyInfoBuilder b = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(k.getEncoded()));
    return b.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider("BC")
        .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
        .setIterationCount(2048).build(password.toCharArray())).getEncoded();
  }

  public static PrivateKey loadPrivateKey(String file, String password) throws Exception {
    return loadPrivateKey(Files.readAllBytes(Paths.get(file)), password);
  }

  /** Encrypted PKCS#8 DER (the password opens it), unencrypted PKCS#8 or PKCS#1 DER, or any PEM loadUserPrivateKey reads. */
  public static PrivateKey loadPrivateKey(byte[] key, String password) throws Exception {
    if (new String(key, "ISO-8859-1").contains("-----BEGIN"))
      return loadUserPrivateKey(new String(key, "ISO-8859-1"), password == null ? null : password.toCharArray());
    ASN1Sequence seq = ASN1Sequence.getInstance(key);
    PrivateKeyInfo pki;
    if (seq.size() == 2 && seq.getObjectAt(0) instanceof ASN1Sequence)
      pki = new PKCS8EncryptedPrivateKeyInfo(key).decryptPrivateKeyInfo(
          new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password.toCharArray()));
    else if (seq.getObjectAt(1) instanceof ASN1Sequence)
      pki = PrivateKeyInfo.getInstance(seq);
    else
      pki = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
          org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(seq));
    return new JcaPEMKeyConverter().getPrivateKey(pki);
  }

  public static PrivateKey loadPrivateKeyOfPEM(String file, String password) throws Exception {
    return loadUserPrivateKey(new String(Files.readAllBytes(Paths.get(file)), "ISO-8859-1"),
        password == null ? null : password.toCharArray());
  }

  /** A PEM private key; text without the armour is taken as the Base64 of a DER key. */
  public static PrivateKey loadUserPrivateKey(String pem, char[] password) throws Exception {
    if (!pem.contains("-----BEGIN"))
      return loadPrivateKey(Base64.getMimeDecoder().decode(pem.trim()), password == null ? null : new String(password));
    PEMParser p = new PEMParser(new StringReader(pem));
    Object o = p.readObject();
    p.close();
    if (o instanceof PKCS8EncryptedPrivateKeyInfo)
      o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
          new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(password));
    else if (o instanceof PEMEncryptedKeyPair)
      o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider("BC").build(password));
    if (o instanceof PEMKeyPair) o = ((PEMKeyPair) o).getPrivateKeyInfo();
    if (!(o instanceof PrivateKeyInfo)) throw new IOException("no private key in the PEM text");
    return new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
  }
}
