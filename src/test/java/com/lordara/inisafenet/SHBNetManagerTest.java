package com.lordara.inisafenet;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.util.Debug;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;

import static org.junit.jupiter.api.Assertions.*;

class SHBNetManagerTest {
	@TempDir
	File dir;

	static SHBNetManager shb(String serviceId, String propPath) throws INISAFENetException {
		return new SHBNetManager(serviceId, propPath) {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
	}

	/** ServerCertType DER: the private key file is DER; otherwise it is PEM. */
	String properties(String name, TestKeys server, File certDir, String serverCertType, String... more) throws Exception {
		File keyFile = server.keyFile;
		if (!serverCertType.equals("DER"))
			keyFile = TestKeys.write(new File(dir, name + ".key"), ("-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
					+ new String(Base64Util.encode(Files.readAllBytes(keyFile.toPath())))
					+ "-----END ENCRYPTED PRIVATE KEY-----\n").getBytes());
		return TestKeys.properties(dir, name, TestKeys.concat(new String[] { "DataEncryptAlg", "SEED/CBC/PKCS5Padding",
				"CertFileDir", certDir.getPath(), "ServerCertType", serverCertType, "ServerCertFile", server.certFile.getPath(),
				"PrivateKeyFile", keyFile.getPath(), "PrivateKeyPassword", "9999" }, more));
	}

	@Test
	void encryptAndEncryptVerifyToDecryptAndDecryptVerify() throws Exception {
		TestKeys ca = new TestKeys(dir, "ca");
		TestKeys server = new TestKeys(dir, "server", "CN=server, O=Lordara", ca);
		TestKeys user = new TestKeys(dir, "user", "CN=user, O=Lordara", ca);
		File certDir = new File(dir, "certs");
		certDir.mkdir();
		TestKeys.write(new File(certDir, "MP00000001.der"), server.cert.getEncoded());
		SHBNetManager sender = null, receiver = null;
		for (String type : new String[] { "DER", "CERT" }) {
			String props = properties("shb-" + type, server, certDir, type, "CACert.1", ca.certFile.getPath());
			sender = shb("shb-send-" + type, props);
			receiver = shb("shb-recv-" + type, props);
			sender.init(Cipher.ENCRYPT_MODE);
			sender.setPubCert("MP00000001");
			receiver.init(Cipher.DECRYPT_MODE);

			assertEquals("to the bank", receiver.decrypt(sender.encrypt("to the bank")), type);
			// signed with the server's own certificate and key from the properties
			assertEquals("own", receiver.decryptVerify(sender.encryptVerify("own")), type);
		}
		assertEquals("signed", receiver.decryptVerify(sender.encryptVerify("signed", user.cert, user.privateKey, "MTIz")));
	}

	@Test
	void serverCertificateFilesUnderCertFileDir() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		File certDir = new File(dir, "certs");
		new File(certDir, "backup").mkdirs();
		SHBNetManager shb = shb("shb-files", properties("shb-files", server, certDir, "CERT"));
		String pem = x509CertificateInfo.X509CertificateToStr(server.cert);
		File pemFile = TestKeys.write(new File(dir, "server.pem"), pem.getBytes());
		assertEquals(pem, shb.loadServerCert(pemFile.getPath()));
		String raw = shb.binraryCert(pem);
		assertEquals(server.cert, x509CertificateInfo.loadCertificate(raw));

		shb.writeServerCertByName("MP00000001", raw);
		shb.fileSave(new File(certDir, "MP00000002.der").getPath(), server.cert.getEncoded());
		assertEquals(raw, shb.loadServerCertByName("MP00000001"));
		assertEquals(raw, shb.loadServerCertByName("MP00000002"));
		assertEquals(0, new File(certDir, "backup").list().length);
		shb.writeServerCertByName("MP00000001", raw);
		String[] backups = new File(certDir, "backup").list();
		assertEquals(1, backups.length);
		assertTrue(backups[0].startsWith("MP00000001.der_"));

		String[] mps = shb.getMPList();
		Arrays.sort(mps);
		assertArrayEquals(new String[] { "MP00000001", "MP00000002" }, mps);
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		Hashtable<?, ?> validity = shb.getCertValidityList();
		assertEquals(2, validity.size());
		assertEquals(day.format(server.cert.getNotBefore()) + "~" + day.format(server.cert.getNotAfter()),
				validity.get("MP00000002"));

		TestKeys.write(new File(certDir, "MP00000003.der"), expiredCertificate().getEncoded());
		INISAFENetException e = assertThrows(INISAFENetException.class, () -> shb.loadServerCertByName("MP00000003"));
		assertEquals("2706", e.getErrorCode());
	}

	@Test
	void writesIntoAMissingFolderFail() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		File certDir = new File(dir, "certs");
		certDir.mkdir();
		SHBNetManager shb = shb("shb-missing", properties("shb-missing", server, certDir, "CERT"));
		String raw = new String(Base64Util.encode(server.cert.getEncoded()));
		String missing = new File(dir, "missing").getPath();
		assertEquals("2710", assertThrows(INISAFENetException.class,
				() -> shb.writeServerCert(missing + "/MP00000001.der", raw)).getErrorCode());
		assertThrows(Exception.class, () -> shb.fileSave(missing + "/MP00000001.der", server.cert.getEncoded()));
		// an existing certificate is kept when it cannot be backed up (there is no folder CertFileDir/backup)
		File old = TestKeys.write(new File(certDir, "MP00000001.der"), "old".getBytes());
		assertEquals("2711", assertThrows(INISAFENetException.class, () -> shb.writeServerCertByName("MP00000001", raw))
				.getErrorCode());
		assertEquals("old", new String(Files.readAllBytes(old.toPath())));
	}

	/** A certificate whose validity ended yesterday, made as util.Debug makes certificates. */
	static X509Certificate expiredCertificate() throws Exception {
		Object[] pair = com.lordara.core.crypto.INIHandlerKeyPair.generate();
		Method generate = Debug.class.getDeclaredMethod("generateCertificate", String.class, String.class, BigInteger.class,
				PublicKey.class, PrivateKey.class, int.class, AlgorithmID.class, Extensions.class);
		generate.setAccessible(true);
		return (X509Certificate) generate.invoke(null, "CN=expired", "CN=expired", BigInteger.ONE, pair[0], pair[1], -1,
				AlgorithmID.SHA256WithRSA, null);
	}
}
