package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inisafenet.TestKeys;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.KeyTools;
import com.lordara.inisafenet.setting.PropertyManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import javax.crypto.SecretKey;

import static org.junit.jupiter.api.Assertions.*;

/** The utility classes of util, one test a job with its error paths. */
class UtilClassesTest {
	@TempDir
	static File dir;
	static TestKeys ca, server, other;
	static File caDir;

	@BeforeAll
	static void keys() throws Exception {
		caDir = new File(dir, "ca");
		caDir.mkdir();
		ca = new TestKeys(caDir, "ca", "CN=Test CA, O=Lordara", null);
		server = new TestKeys(dir, "server", "CN=server, OU=Net, O=Lordara, C=KR", ca);
		other = new TestKeys(dir, "other", "CN=other, O=Other, C=KR", null);
	}

	static final byte[] MSG = "17 bytes message!".getBytes();

	@Test
	void aesCipherWithAesKeyGeneratorRijndaelOfbIso() throws Exception {
		byte[] iv = "INISAFE NETWORK.".getBytes();
		for (SecretKey key : new SecretKey[] { AESKeyGenerator.generate(), AESKeyGenerator.generate("AES") }) {
			byte[] k = key.getEncoded();
			assertEquals(24, k.length);
			byte[] enc = AESCipher.encrypt(MSG, k);
			assertEquals(MSG.length, enc.length);
			assertFalse(Arrays.equals(MSG, enc));
			assertArrayEquals(MSG, AESCipher.decrypt(enc, k));
			assertArrayEquals(enc, AESCipher.encrypt(MSG, key, "Rijndael/OFBISO/NoPadding", iv));
			assertArrayEquals(MSG, AESCipher.decrypt(enc, key, "Rijndael/OFBISO/NoPadding", iv));
			assertFalse(Arrays.equals(MSG, AESCipher.decrypt(enc, k, "Rijndael/OFBISO/NoPadding", "another IV 16 by".getBytes())));
		}
	}

	@Test
	void rsaKeyGeneratorAndRsaCipher() throws Exception {
		Object[] pair = RSAKeyGenerator.generateWithPKCS8("pw1234");
		PublicKey pub = (PublicKey) pair[0];
		PrivateKey pri = (PrivateKey) pair[1];
		RSACipher rc = new RSACipher();
		assertArrayEquals(pri.getEncoded(), rc.getprivakey((byte[]) pair[2], "pw1234").getEncoded());
		assertNull(rc.getprivakey((byte[]) pair[2], "wrong"));

		byte[] enc = RSACipher.encrypt(MSG, pub);
		assertArrayEquals(MSG, RSACipher.decrypt(enc, pri));

		// the PEM texts the handshake carries: a certificate and an encrypted private key
		String certPem = com.lordara.core.x509.x509CertificateInfo.X509CertificateToStr(server.cert);
		String keyPem = "-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(KeyTools.readFile(server.keyFile.getPath()))
				+ "\n-----END ENCRYPTED PRIVATE KEY-----\n";
		assertArrayEquals(MSG, rc.RSA_PrivateDecryt(rc.RSA_PublicEncrypt(MSG, certPem), keyPem, "9999"));
		assertNull(rc.RSA_PrivateDecryt(rc.RSA_PublicEncrypt(MSG, certPem), keyPem, "0000"));
		assertNull(rc.RSA_PublicEncrypt(MSG, "not a certificate"));

		assertEquals(server.publicKey, rc.genpubkey(server.certFile.getPath()));
		assertEquals(server.publicKey, rc.genpubkey(server.cert.getEncoded()));
		assertNull(rc.genpubkey(new File(dir, "none.cer").getPath()));
		assertArrayEquals(server.privateKey.getEncoded(), rc.genprivakey(server.keyFile.getPath(), "9999").getEncoded());
		assertEquals(((RSAPublicKey) pub).getModulus(), ((RSAPublicKey) RSACipher.loadPemRSAPublicKey(
				new String(INIHandlerKeyPair.encodePemPubKey((RSAPublicKey) pub)))).getModulus());
	}

	@Test
	void fingerPrintIsTheCrc32AsDebugLogsIt() throws Exception {
		assertEquals("CBF43926", FingerPrint.calc("123456789".getBytes()));
		assertEquals(FingerPrint.calc(server.cert.getEncoded()), FingerPrint.calc(server.cert));
		assertEquals(FingerPrint.calc(server.publicKey.getEncoded()), FingerPrint.calc(server.publicKey));
		assertEquals(FingerPrint.calc(server.privateKey.getEncoded()), FingerPrint.calc(server.privateKey));
		assertEquals(FingerPrint.NULL, FingerPrint.calc(new byte[0]));
		assertEquals(FingerPrint.NULL, FingerPrint.calc((X509Certificate) null));
		assertEquals("svc, update : NOW=CBF43926, OLD=00000000",
				Debug.string("svc", "update", "123456789".getBytes(), null, null));
	}

	@Test
	void asn1UtilPkcs1RsaKcdsaAndKeyIvSequence() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) server.publicKey;
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) server.privateKey;
		byte[] pkcs1Pub = ASN1Util.encodeRSAPublicKey(pub);
		assertArrayEquals(SubjectPublicKeyInfo.getInstance(pub.getEncoded()).getPublicKeyData().getBytes(), pkcs1Pub);
		byte[] pkcs1Pri = ASN1Util.encodeRSAPrivateKey(pri);
		assertArrayEquals(PrivateKeyInfo.getInstance(pri.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded(), pkcs1Pri);

		RSAPrivateCrtKey priBack = (RSAPrivateCrtKey) ASN1Util.decodeRSAPrivateKey(pkcs1Pri);
		assertEquals(pri.getModulus(), priBack.getModulus());
		assertEquals(pri.getPrivateExponent(), priBack.getPrivateExponent());
		assertEquals(pri.getCrtCoefficient(), priBack.getCrtCoefficient());
		// KeyTools reads a DER public key file as PKCS#1
		File pubFile = TestKeys.write(new File(dir, "server.pkcs1"), pkcs1Pub);
		RSAPublicKey pubBack = (RSAPublicKey) KeyTools.loadPublicKey(pubFile.getPath());
		assertEquals(pub.getModulus(), pubBack.getModulus());
		assertEquals(pub.getPublicExponent(), pubBack.getPublicExponent());
		assertArrayEquals(pkcs1Pub, ASN1Util.decodePemKey(new String(INIHandlerKeyPair.encodePemPubKey(pub))));

		byte[] kcdsa = { 0x30, 0x03, 0x02, 0x01, 0x05 };
		assertArrayEquals(kcdsa, ASN1Util.encodeKCDSAPublicKey(ASN1Util.decodeKCDSAPublicKey(kcdsa)));
		assertArrayEquals(kcdsa, ASN1Util.encodeKCDSAPrivateKey(ASN1Util.decodeKCDSAPrivateKey(kcdsa)));

		byte[] key = new byte[200];
		new Random(1).nextBytes(key);
		byte[] iv = "INISAFE NETWORK.".getBytes();
		for (byte[] k : new byte[][] { Arrays.copyOf(key, 16), key }) {
			byte[][] back = ASN1Util.decodeSymmetricKey(ASN1Util.encodeSymmetricKey(k, iv));
			assertArrayEquals(k, back[0]);
			assertArrayEquals(iv, back[1]);
		}
		assertEquals(0, ASN1Util.decodeSymmetricKey(ASN1Util.encodeSymmetricKey(key, null))[1].length);
		assertNull(ASN1Util.encodeSymmetricKey(null, iv));

		assertEquals("7F", Hex.dumpHex(ASN1Util.getDERLength(127)));
		assertEquals("8180", Hex.dumpHex(ASN1Util.getDERLength(128)));
		assertNull(ASN1Util.getDERLength(-1));
		assertNull(ASN1Util.getASN1ElementData(pkcs1Pub, pkcs1Pub.length));
		assertEquals(-1, ASN1Util.nextASN1ElementPointer(null, 0));
	}

	@Test
	void convUtilCipherNamesAndEncodings() throws Exception {
		String[][] names = { { "SEED-CBC", "SEED/CBC/PKCS5Padding" }, { "SEED-OFB", "SEED/OFB128" } };
		for (String[] n : names) {
			assertEquals(n[1], ConvUtil.toJCipherName(n[0]));
			assertEquals(n[0], ConvUtil.toCompatibleCipherName(n[1]));
		}
		assertEquals("ARIA128/CBC/PKCS5Padding", ConvUtil.toJCipherName("ARIA-128-CBC"));
		assertEquals("ARIA256/OFB128", ConvUtil.toJCipherName("ARIA-256-OFB"));
		for (String bad : new String[] { "SEED-ECB", "SEED" })
			assertNull(ConvUtil.toJCipherName(bad), bad);
		for (String bad : new String[] { "SEED/ECB/PKCS5Padding", "SEED" })
			assertNull(ConvUtil.toCompatibleCipherName(bad), bad);

		byte[] data = "hello 1234 \u00ff/+".getBytes("ISO-8859-1");
		String[][] flags = { { "0000", "hello 1234 \u00ff/+" }, { "0001", "aGVsbG8gMTIzNCD/Lys=\n" },
				{ "0010", "68656C6C6F203132333420FF2F2B" }, { "0011", "aGVsbG8gMTIzNCD%2FLys%3D%0A" } };
		for (String[] f : flags) {
			for (String flag : new String[] { f[0], "1" + f[0].substring(1) }) {
				byte[] enc = ConvUtil.enc_cnv(flag, data);
				assertEquals(f[1], new String(enc, "ISO-8859-1"), flag);
				assertArrayEquals(data, ConvUtil.dec_cnv(flag, enc), flag);
				assertArrayEquals(data, ConvUtil.dec_cnv(ConvUtil.toDecodeRule(flag), enc), flag);
			}
		}
		assertArrayEquals(data, ConvUtil.cnv("1001", ConvUtil.cnv("0001", data)));
		assertArrayEquals(data, ConvUtil.dec_cnv("UNZIP", ConvUtil.dec_cnv("DECBASE128",
				ConvUtil.enc_cnv("ENCBASE128", ConvUtil.enc_cnv("ZIP", data)))));
		INISAFENetException e = assertThrows(INISAFENetException.class, () -> ConvUtil.enc_cnv("0100", data));
		assertEquals("NE_9999", e.getErrorCode());
		assertThrows(INISAFENetException.class, () -> ConvUtil.dec_cnv("0010", "not hex".getBytes()));
		assertArrayEquals(new byte[] { 3, 0 }, ConvUtil.XOR(new byte[] { 1, 2 }, new byte[] { 2, 2, 9 }));
	}

	@Test
	void base128AndZipRoundTrips() throws Exception {
		Random r = new Random(7);
		String[] alphabets = { " ", "0123456789", "abcxyz", "ABCXYZ", "aB3 ", "\u0000\u0001\u001f", "\u00ff\u0080", "\r\n" };
		for (int n = 1; n <= 300; n++) {
			byte[] d = new byte[n];
			if (n % 2 == 0) {
				r.nextBytes(d);
			} else {
				for (int i = 0; i < n; i += 1 + r.nextInt(40)) {
					String a = alphabets[r.nextInt(alphabets.length)];
					for (int j = i; j < n; j++)
						d[j] = (byte) a.charAt(r.nextInt(a.length()));
				}
			}
			byte[] b128 = Base128Util.encode(d);
			for (int i = 0; i < b128.length - 1; i++)
				assertTrue((b128[i] & 0xff) >= 46 && (b128[i] & 0xff) < 46 + 128, "n=" + n);
			assertArrayEquals(d, Base128Util.decode(b128), "base128 n=" + n);
			assertArrayEquals(d, new ZipUtil().unZipData(new ZipUtil().zipData(d)), "zip n=" + n);
		}
		byte[] sized = Base128Util.encode(MSG, 40);
		assertEquals(40, sized.length);
		assertArrayEquals(MSG, Base128Util.decode(sized));

		byte[] text = "20040522201207          INISAFENet 000036 Lordara                       ".getBytes();
		byte[] zipped = new ZipUtil().zipData(text);
		assertTrue(zipped.length < text.length);
		assertArrayEquals(text, new ZipUtil().unZipData(zipped));
	}

	@Test
	void base128TakesABufferOfTheEncodedSizeAndRefusesWhatItsLengthBytesCannotHold() {
		byte[] seven = "7 bytes".getBytes();
		assertArrayEquals(seven, Base128Util.decode(Base128Util.encode(seven, 8)));
		assertThrows(IllegalArgumentException.class, () -> Base128Util.encode(new byte[16384]));
	}

	@Test
	void zipTakesInputLongerThanEightKilobytes() {
		byte[] d = new byte[20000];
		new Random(3).nextBytes(d);
		assertArrayEquals(d, new ZipUtil().unZipData(new ZipUtil().zipData(d)));
	}

	@Test
	void propertyReaderPassesOnTheReadError() {
		String none = new File(dir, "none.properties").getPath();
		assertThrows(java.io.FileNotFoundException.class, () -> new PropertyReader().getProperty(none, "ServiceId"));
	}

	@Test
	void certUtilLoadsVerifiesIssuerAndValidatesPath() throws Exception {
		assertEquals(server.cert, INISAFENetCertUtil.loadCertificate(server.cert.getEncoded()));
		assertEquals(server.cert, INISAFENetCertUtil.loadCertificate(INISAFENetCertUtil.X509CertificateToStr(server.cert).getBytes()));
		assertEquals(server.cert, INISAFENetCertUtil.loadCertificate(INISAFENetCertUtil.x509CertificateToPem(server.cert).getBytes()));
		assertEquals(server.cert, INISAFENetCertUtil.loadCertFromFile(server.certFile.getPath()));
		assertEquals(server.cert, INISAFENetCertUtil.loadX509(server.certFile.getPath()));
		assertThrows(INISAFENetException.class, () -> INISAFENetCertUtil.loadCertificate("junk".getBytes()));
		assertThrows(INISAFENetException.class, () -> INISAFENetCertUtil.loadCertFromFile(new File(dir, "none").getPath()));

		String copy = new File(dir, "copy.cer").getPath();
		INISAFENetCertUtil.writeFile(server.cert.getEncoded(), copy);
		assertArrayEquals(server.cert.getEncoded(), INISAFENetCertUtil.readFile(copy));
		assertThrows(java.io.FileNotFoundException.class, () -> INISAFENetCertUtil.writeFile(server.cert.getEncoded(), new File(dir, "none/copy.cer").getPath()));
		assertNull(INISAFENetCertUtil.readFile(new File(dir, "none").getPath()));

		// the issuer's O value against CertVerifyDN (o1|o2|...); "Test CA" has O last in its DN, as util.Debug's certificates
		assertEquals("Lordara", INISAFENetCertUtil.getOValue(server.cert.getIssuerDN().toString()));
		assertEquals("Lordara", INISAFENetCertUtil.getOValue(server.cert.getSubjectDN().toString()));
		assertTrue(INISAFENetCertUtil.VerifyCertIssuerDN(server.cert, "yessign|lordara"));
		assertFalse(INISAFENetCertUtil.VerifyCertIssuerDN(server.cert, "yessign|signkorea"));
		assertTrue(INISAFENetCertUtil.VerifyCertIssuerDN(server.cert, ""));
		assertTrue(INISAFENetCertUtil.VerifyCertIssuerDN(server.cert, null));

		// RFC 3280 path check against the CA certificates the validator properties name
		String validator = TestKeys.properties(dir, "validator", "net.CACertPath", caDir.getPath());
		Properties prop = new Properties();
		prop.setProperty("Rfc3280Mode", "1");
		prop.setProperty("CertValidatorPropertiesPath", validator);
		prop.setProperty("Category", "net");
		INISAFENetCertUtil.validate(server.cert, prop);
		assertThrows(INISAFENetException.class, () -> INISAFENetCertUtil.validate(other.cert, prop));
		for (String key : new String[] { "Category", "CertValidatorPropertiesPath" }) {
			prop.remove(key);
			assertThrows(INISAFENetException.class, () -> INISAFENetCertUtil.validate(server.cert, prop), key);
		}
		INISAFENetCertUtil.validate(other.cert, null);

		// as the handshake calls it: by the service's Rfc3280Mode, the path or the issuer's O
		String[] base = { "HSProtocolVersion", "3001", "KXProtocolVersion", "3201", "EncodingFlag", "0000",
				"HandShakeMsgEncodingFlag", "0000" };
		PropertyManager byPath = new PropertyManager("ut-cert-path", TestKeys.properties(dir, "path",
				TestKeys.concat(base, "Rfc3280Mode", "1", "CertValidatorPropertiesPath", validator, "Category", "net")));
		PropertyManager byDN = new PropertyManager("ut-cert-dn", TestKeys.properties(dir, "dn", base));
		assertTrue(INISAFENetCertUtil.validate(server.cert, byPath, "Other"));
		assertFalse(INISAFENetCertUtil.validate(other.cert, byPath, "Other"));
		assertTrue(INISAFENetCertUtil.validate(other.cert, byDN, "Other"));
		assertFalse(INISAFENetCertUtil.validate(server.cert, byDN, "Other"));
	}

	@Test
	void cryptoUtilDigestHmacRandomAndVerify() throws Exception {
		INISAFENetCryptoUtil icu = new INISAFENetCryptoUtil();
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Hex.dumpHex(icu.getDigest("abc", "SHA256")));
		assertThrows(INISAFENetException.class, () -> icu.getDigest("abc", "NOHASH"));

		// RFC 4231 test case 2
		String tag = "5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843";
		assertEquals(tag, Hex.dumpHex(icu.getHMAC("what do ya want for nothing?", "SHA256", "Jefe".getBytes(), 4, 32)));
		assertEquals(tag.substring(0, 32), Hex.dumpHex(icu.getHMAC("what do ya want for nothing?".getBytes(), "SHA256", "Jefe".getBytes(), 4, 16)));
		assertThrows(INISAFENetException.class, () -> icu.getHMAC("x", "NOHASH", "Jefe".getBytes(), 4, 0));

		assertEquals(20, icu.makeSecureRandom().length);
		assertEquals(20, icu.makeSecureRandom(false).length);
		assertEquals(20, icu.makeSecureRandom("SHA256").length);
		assertEquals(20, icu.makeSecureRandom(false, "SHA256").length);
		assertEquals(20, icu.makeSecureRandom(true, "SHA1").length);
		for (boolean secure : new boolean[] { true, false }) {
			assertEquals(7, icu.makeSecureRandom(7, secure).length);
			byte[] a = icu.makeSecureRandom(32, secure, "SHA256");
			assertEquals(32, a.length);
			assertFalse(Arrays.equals(a, icu.makeSecureRandom(32, secure, "SHA256")));
		}

		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(server.privateKey);
		s.update(MSG);
		byte[] sig = s.sign();
		assertTrue(icu.verifySignature(sig, server.publicKey, MSG, "SHA256withRSA"));
		assertTrue(icu.verifyCert(ca.cert, server.cert));
		assertTrue(icu.verifyServerCert(server.cert, caDir.getPath()));

		String[][] sizes = { { "md5", "16" }, { "SHA1", "20" }, { "HAS-160", "20" }, { "sha-224", "28" },
				{ "SHA256", "32" }, { "sha-384", "48" }, { "SHA512", "64" }, { "SEED", "0" } };
		for (String[] size : sizes)
			assertEquals(Integer.parseInt(size[1]), icu.getHashAlgorithmSize(size[0]), size[0]);

		assertArrayEquals(server.privateKey.getEncoded(),
				icu.loadPrivateKey(server.keyFile.getPath(), "9999".toCharArray(), "RSA").getEncoded());
		assertThrows(INISAFENetException.class, () -> icu.loadPrivateKey(server.keyFile.getPath(), "0000".toCharArray(), "RSA"));
		assertEquals(new String(server.cert.getEncoded()), icu.loadLocalCert(server.certFile.getPath()));
		assertThrows(Exception.class, () -> icu.loadLocalCert(new File(dir, "none").getPath()));
	}

	@Test
	void sessionWithTheFixedKeyOrAGivenKey() throws Exception {
		INISAFENetSession fixed = new INISAFENetSession();
		byte[] enc = fixed.encrypt(MSG);
		assertEquals(fixed.getOutputSize(MSG.length), enc.length);
		assertArrayEquals(MSG, new INISAFENetSession().decrypt(enc));

		INISAFENetSession given = new INISAFENetSession(new INICipher().Symmetric_makeSessionKey("SEED"));
		byte[] enc2 = given.encrypt(MSG);
		assertFalse(Arrays.equals(enc, enc2));
		assertArrayEquals(MSG, given.decrypt(enc2));

		assertEquals("701", assertThrows(INISAFENetException.class, () -> fixed.decrypt(new byte[5])).getErrorCode());
		assertEquals("601", assertThrows(INISAFENetException.class, () -> new INISAFENetSession(null).encrypt(MSG)).getErrorCode());
	}
}
