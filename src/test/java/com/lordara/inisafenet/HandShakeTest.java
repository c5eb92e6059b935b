package com.lordara.inisafenet;

import com.lordara.core.wrapper.util.Hex;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.util.Encrypt_pw;
import com.lordara.inisafenet.util.INISAFENetSession;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import static com.lordara.inisafenet.HandShakeManagerTest.assertMessagesBothWays;
import static com.lordara.inisafenet.HandShakeManagerTest.handShake;
import static com.lordara.inisafenet.HandShakeManagerTest.handShakeManager;
import static com.lordara.inisafenet.TestKeys.concat;
import static org.junit.jupiter.api.Assertions.*;

/** Handshakes between a client and a server, each of its own service "hs-N", with keys issued by one CA. */
class HandShakeTest {
	@TempDir
	static File dir;
	static TestKeys ca, server, client;
	static int services;

	@BeforeAll
	static void keys() throws Exception {
		ca = new TestKeys(dir, "ca", "CN=hs-ca, O=Lordara, C=KR", null);
		server = new TestKeys(dir, "server", "CN=hs-server, O=Lordara, C=KR", ca);
		client = new TestKeys(dir, "client", "CN=hs-client, O=Lordara, C=KR", ca);
	}

	/** A manager of a new service with these properties (later pairs win), behind the test's own licence check. */
	static HandShakeManager manager(String[] base, String... more) throws Exception {
		String id = "hs-" + ++services;
		return handShakeManager(id, TestKeys.properties(dir, id, concat(base, more)));
	}

	static String[] serverProps() {
		return new String[] { "HSProtocolVersion", "3001", "EncodingFlag", "0011", "KXProtocolVersion", "3201",
				"ServerCertFile", server.certFile.getPath(), "PrivateKeyFile", server.keyFile.getPath(), "PrivateKeyPassword", "9999" };
	}

	static String[] clientProps(String version) {
		return new String[] { "HSProtocolVersion", version, "KXProtocolVersion", "3201",
				"ClientCertFile", client.certFile.getPath(), "PrivateKeyFile", client.keyFile.getPath(),
				"PrivateKeyPassword", "9999" };
	}

	static void assertCode(String code, org.junit.jupiter.api.function.Executable step) {
		assertEquals(code, assertThrows(INISAFENetException.class, step).getErrorCode());
	}

	/** A client's first message (Base64) whose version length, 2^31 - 1, runs past its end. */
	static final byte[] lengthPastTheEnd = Base64.getEncoder().encode(
			ByteBuffer.allocate(12).put("1101ver\0".getBytes()).putInt(Integer.MAX_VALUE).array());

	@Test
	void everyProtocolVersion() throws Exception {
		for (String version : new String[] { "3001", "4001", "5001", "5101" }) {
			HandShakeManager c = manager(clientProps(version)), s = manager(serverProps());
			handShake(c, s);
			assertMessagesBothWays(c, s);
		}
	}

	/** What the HandShakeManager logger writes, as "LEVEL message", while the step runs with DEBUG on. */
	static List<String> logged(org.junit.jupiter.api.function.Executable step) throws Throwable {
		List<String> events = new ArrayList<String>();
		Appender appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				events.add(e.getLevel() + " " + e.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(HandShakeManager.class);
		Level level = logger.getLevel();
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		try {
			step.execute();
		} finally {
			logger.removeAppender(appender);
			logger.setLevel(level);
		}
		return events;
	}

	@Test
	void oldClientLibraryIsRefusedOrWarned() throws Throwable {
		HandShakeManager refusing = manager(serverProps(), "HSAcceptClientVersion", "7.3", "HSAcceptOldClient", "R");
		assertCode("2505", () -> refusing.initHandShake(manager(clientProps("4001")).initHandShakeClient()));
		List<String> events = logged(() -> handShake(manager(clientProps("4001")),
				manager(serverProps(), "HSAcceptClientVersion", "7.3", "HSAcceptOldClient", "W")));
		assertTrue(events.contains("WARN The client library version is lower than the version specified on the server. client version: 7.2.65"));
	}

	@Test
	void debugLogHoldsNoSessionKey() throws Throwable {
		HandShakeManager c = manager(clientProps("3001")), s = manager(serverProps());
		List<String> events = logged(() -> {
			handShake(c, s);
			assertMessagesBothWays(c, s);
		});
		String key = Hex.dumpHex(c.sessionKey.getEncoded());
		assertFalse(events.stream().anyMatch(e -> e.contains(key)));
	}

	static String pem(String name, String type, byte[] der) throws Exception {
		String text = "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
		return TestKeys.write(new File(dir, name), text.getBytes()).getPath();
	}

	/** The public key as PEM text of this type: "PUBLIC KEY" (X.509) or "RSA PUBLIC KEY" (PKCS#1). */
	static String pem(TestKeys keys, String type) throws Exception {
		byte[] der = keys.publicKey.getEncoded();
		if (type.startsWith("RSA"))
			der = SubjectPublicKeyInfo.getInstance(der).parsePublicKey().getEncoded();
		return pem(keys.certFile.getName() + type.length() + ".pem", type, der);
	}

	@Test
	void serverPublicKeyInsteadOfCertificate() throws Exception {
		for (String type : new String[] { "RSA PUBLIC KEY", "PUBLIC KEY" }) {
			HandShakeManager c = manager(clientProps("5001"), "ServerCertType", "KEY", "ClientCertFile", pem(client, type));
			HandShakeManager s = manager(serverProps(), "ServerCertType", "KEY", "ServerCertFile", pem(server, type));
			handShake(c, s);
			assertMessagesBothWays(c, s);
		}
	}

	@Test
	void encodingsPaddingIntegrityAndHash() throws Exception {
		String[] flags = { "0000", "0001", "0010", "0011", "1000", "1001", "1011" };
		for (int i = 0; i < flags.length; i++) {
			String[] hs = { "HandShakeMsgEncodingFlag", flags[(i + 3) % flags.length], "DisguiseMode", "" + (i % 2 == 0) };
			HandShakeManager c = manager(clientProps(i < 4 ? "5001" : "5101"), hs);
			HandShakeManager s = manager(serverProps(), "EncodingFlag", flags[i], "RandomPadLen", "" + i % 4 / 2 * 5,
					"CheckIntegrity", "" + i % 2, "HashAlg", i / 2 % 2 == 0 ? "SHA1" : "SHA256", hs[0], hs[1], hs[2], hs[3]);
			handShake(c, s);
			assertEquals(flags[i], c.getEncodingFlag());
			assertMessagesBothWays(c, s);
		}
	}

	@Test
	void messageFormsZipAndIV() throws Exception {
		HandShakeManager c = manager(clientProps("3001")), s = manager(serverProps());
		handShake(c, s);
		byte[] text = "a message, a message, a message, a message".getBytes(), iv = "another IV 16byt".getBytes();
		assertArrayEquals(text, s.decrypt("DECBASE128_UNZIP", c.encrypt("ZIP_ENCBASE128", text)));
		assertArrayEquals(text, c.decrypt("DECBASE128_UNZIP", s.encrypt("ZIP_ENCBASE128", text)));
		assertArrayEquals(text, s.decrypt("1001", c.encrypt("0001", text)));
		assertArrayEquals(text, s.i_decrypt(c.i_encrypt(text)));
		byte[] withIV = c.encrypt("0001", text, iv);
		assertFalse(Arrays.equals(text, s.decrypt("0001", withIV)));
		assertArrayEquals(text, s.decrypt("0001", withIV, iv));
		assertArrayEquals(text, c.i_decrypt(s.i_encrypt(text, iv), iv));
	}

	@Test
	void certificateChecks() throws Exception {
		// CertVerifyDN: the O= of the issuer, on the client for the server's certificate, on the server for the client's
		handShake(manager(clientProps("3001"), "CertVerifyDN", "Other|Lordara"), manager(serverProps()));
		assertCode("2508", () -> handShake(manager(clientProps("3001"), "CertVerifyDN", "Other"), manager(serverProps())));
		assertCode("2507", () -> handShake(manager(clientProps("5001"), "CertVerifyDN", "Other"), manager(serverProps())));
		assertCode("2513", () -> handShake(manager(clientProps("5001")), manager(serverProps(), "CertVerifyDN", "Other")));
		assertCode("2505", () -> handShake(manager(clientProps("4001")), manager(serverProps(), "CertVerifyDN", "Other")));
		handShake(manager(clientProps("5001")), manager(serverProps(), "CertVerifyDN", "Other", "Req_ClientCert", "N"));
		// Rfc3280Mode: a path to a CA certificate that CertValidatorPropertiesPath names
		String[] rfc3280 = { "Rfc3280Mode", "1", "CertValidatorPropertiesPath",
				TestKeys.properties(dir, "validator", "CACertPath", ca.certFile.getPath()) };
		TestKeys other = new TestKeys(dir, "other", "CN=hs-other, O=Lordara, C=KR", null);
		handShake(manager(clientProps("3001"), rfc3280), manager(serverProps()));
		assertCode("2508", () -> handShake(manager(clientProps("3001"), rfc3280), manager(serverProps(),
				"ServerCertFile", other.certFile.getPath(), "PrivateKeyFile", other.keyFile.getPath())));
	}

	@Test
	void serverPrivateKey() throws Exception {
		String[] noKey = { "PrivateKeyFile", new File(dir, "none").getPath() };
		byte[] keyBytes = Files.readAllBytes(server.keyFile.toPath());
		HandShakeManager bin = manager(serverProps(), noKey);
		bin.setPrivateKeyBin(keyBytes, "9999");
		handShake(manager(clientProps("3001")), bin);
		HandShakeManager binThenPassword = manager(serverProps(), noKey);
		binThenPassword.setPrivateKeyBin(keyBytes);
		binThenPassword.setServerPrivateKeyPassword("9999");
		handShake(manager(clientProps("3001")), binThenPassword);
		// the key bytes alone: the PrivateKeyPassword of the properties opens them
		HandShakeManager binOnly = manager(serverProps(), noKey);
		binOnly.setPrivateKeyBin(keyBytes);
		handShake(manager(clientProps("3001")), binOnly);
		assertEquals(server.privateKey, bin.loadPrivateKey(server.keyFile.getPath(), "9999"));
		String pemFile = pem("server.pem", "ENCRYPTED PRIVATE KEY", keyBytes);
		assertEquals(server.privateKey, bin.loadPrivateKeyOfPEM(pemFile, "9999"));
		assertThrows(INISAFENetException.class, () -> bin.loadPrivateKey(server.keyFile.getPath(), "1111"));
		// PrivateKeyPassword as util.Encrypt_pw prints it, for every manager of the service
		byte[] iv = { 0, -120, -32, 9, 95, 2, -16, 48, -4, 32, 0, -1, -49, -82, 127, 31, 0 };
		String encrypted = new String(new Encrypt_pw().encrypt(new byte[17], iv, "9999"));
		String propPath = TestKeys.properties(dir, "hs-encpw", concat(serverProps(), "privateKeyPasswordEnc", "1", "PrivateKeyPassword", encrypted));
		handShake(manager(clientProps("3001")), handShakeManager("hs-encpw", propPath));
		handShake(manager(clientProps("3001")), handShakeManager("hs-encpw", propPath));
		// and as the password given with the key bytes, in place of the one the properties hold
		HandShakeManager binEncrypted = manager(serverProps(), "PrivateKeyFile", noKey[1], "PrivateKeyPassword", "1111");
		binEncrypted.setPrivateKeyPasswordEnc("1");
		binEncrypted.setPrivateKeyBin(keyBytes, encrypted);
		handShake(manager(clientProps("3001")), binEncrypted);
	}

	@Test
	void rsaServerSendsItsPublicKeyAsPem() throws Exception {
		String[] props = concat(serverProps(), "CertValidatorPropertiesPath", "unread with Rfc3280Mode 0", "Category", "hs");
		HandShakeManager_RSA s = new HandShakeManager_RSA("hs-rsa", TestKeys.properties(dir, "hs-rsa", props)) {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
		assertCode("2505", () -> s.initHandShake(lengthPastTheEnd));
		HandShakeManager c = manager(clientProps("3001"), "ServerCertType", "KEY");
		byte[] serverPhase1 = s.initHandShake(c.initHandShakeClient());
		String decoded = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(new String(serverPhase1), "UTF-8")));
		assertTrue(decoded.contains("-----BEGIN RSA PUBLIC KEY-----"));
		byte[] serverPhase2 = s.updateHandShake(c.updateHandShakeClient(serverPhase1));
		assertEquals(1, s.finalHandShake(c.finalHandShakeClient(serverPhase2)));
		assertMessagesBothWays(c, s);
	}

	static HandShakeManager_HSM hsm(String serviceId, String... kv) throws Exception {
		return new HandShakeManager_HSM(serviceId, TestKeys.properties(dir, serviceId, kv)) {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
	}

	@Test
	void hsmHandShake() throws Exception {
		String[] props = concat(serverProps(), "Rfc3280Mode", "1", "Category", "hs",
				"CertValidatorPropertiesPath", TestKeys.properties(dir, "hs-validator", "hs.CACertPath", ca.certFile.getPath()));
		HandShakeManager_HSM c = hsm("hs-hsm-client", "HSProtocolVersion", "3001"), s = hsm("hs-hsm-server", props);
		byte[] serverPhase1 = s.initHandShake(c.initHandShakeClient(null));
		byte[] serverPhase2 = s.updateHandShake(c.updateHandShakeClient(serverPhase1));
		assertEquals(1, s.finalHandShake(c.finalHandShakeClient(serverPhase2)));
		assertMessagesBothWays(c, s);
		byte[] text = "a message, a message, a message".getBytes();
		assertArrayEquals(text, s.decrypt("DECBASE128_UNZIP", c.encrypt("ZIP_ENCBASE128", text)));
		// the server's certificate is checked against the CA of the service's CertValidatorPropertiesPath
		HandShakeManager_HSM untrusted = hsm("hs-hsm-untrusted", concat(props, "CertValidatorPropertiesPath",
				TestKeys.properties(dir, "hs-validator2", "CACertPath", client.certFile.getPath())));
		assertEquals("ServerCert verify Exception",
				assertThrows(INISAFENetException.class, () -> untrusted.initHandShake(c.initHandShakeClient(null))).getMessage());
		// the client checks the server's certificate (CertVerifyDN: the O= of the issuer)
		HandShakeManager_HSM wary = hsm("hs-hsm-wary", "HSProtocolVersion", "3001", "CertVerifyDN", "Other");
		assertThrows(INISAFENetException.class, () -> wary.updateHandShakeClient(s.initHandShake(wary.initHandShakeClient(null))));
	}

	@Test
	void hsmServerRefusesTheNonceOfAnotherSession() throws Exception {
		HandShakeManager_HSM c = hsm("hs-hsm-client2", "HSProtocolVersion", "3001"), s = hsm("hs-hsm-server2",
				concat(serverProps(), "CertValidatorPropertiesPath", "unread with Rfc3280Mode 0", "Category", "hs"));
		// the client answers an earlier initHandShake of the server
		byte[] clientPhase1 = c.initHandShakeClient(null), serverPhase1 = s.initHandShake(clientPhase1);
		s.initHandShake(clientPhase1);
		assertCode("203", () -> s.updateHandShake(c.updateHandShakeClient(serverPhase1)));
	}

	/** The client's message to endHandShake: a new SEED key under the server's public key, and the nonce under that key. */
	static byte[] oneShotClientMessage(byte[] start, SecretKey key) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(start));
		byte[] certOrKey = new byte[in.readInt()];
		in.readFully(certOrKey);
		byte[] nonce = new byte[in.readInt()];
		in.readFully(nonce);
		PublicKey publicKey = certOrKey.length == server.publicKey.getEncoded().length
				? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(certOrKey))
				: CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certOrKey)).getPublicKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] encKey = rsa.doFinal(key.getEncoded()), encNonce = new INISAFENetSession(key).encrypt(nonce);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(encKey.length);
		dos.write(encKey);
		dos.writeInt(encNonce.length);
		dos.write(encNonce);
		return out.toByteArray();
	}

	@Test
	void oneShotSession() throws Exception {
		HandShakeManager[] servers = { manager(serverProps()), hsm("hs-hsm-session", serverProps()) };
		String[][] codes = { { "2537", "2535", "2536" }, { "301", "203", "204" } };
		for (int i = 0; i < servers.length; i++) {
			HandShakeManager s = servers[i];
			assertCode(codes[i][0], s::createSession);
			assertCode(codes[i][1], () -> s.endHandShake(new byte[] { 0, 0, 0, 5, 1, 2, 3, 4, 5, 0, 0, 0, 0 }));
			SecretKey key = new SecretKeySpec(new SecureRandom().generateSeed(16), "SEED");
			// the nonce of an earlier startHandSahke
			byte[] earlier = s.startHandSahke();
			s.startHandSahke();
			assertCode(codes[i][2], () -> s.endHandShake(oneShotClientMessage(earlier, key)));
			INISAFENetSession client = new INISAFENetSession(key);
			assertEquals("ok", new String(client.decrypt(s.endHandShake(oneShotClientMessage(s.startHandSahke(), key)))));
			INISAFENetSession session = s.createSession();
			assertEquals("to the server", new String(session.decrypt(client.encrypt("to the server".getBytes()))));
			assertEquals("to the client", new String(client.decrypt(session.encrypt("to the client".getBytes()))));
		}
	}

	@Test
	void wrongMessagesAreRefused() throws Exception {
		byte[] wrong = "d3Jvbmc%3D".getBytes();
		String[] integrity = { "CheckIntegrity", "1", "RandomPadLen", "5", "DisguiseMode", "false" };
		HandShakeManager c = manager(clientProps("5001")), s = manager(serverProps(), integrity);
		assertCode("2502", () -> manager(clientProps("6001")).initHandShakeClient());
		assertCode("2547", () -> c.setEncodingFlag("0100"));
		assertCode("2505", () -> s.initHandShake(wrong));
		assertCode("2505", () -> s.initHandShake(lengthPastTheEnd));
		byte[] serverPhase1 = s.initHandShake(c.initHandShakeClient());
		assertCode("2507", () -> c.updateHandShakeClient(wrong));
		byte[] clientPhase2 = c.updateHandShakeClient(serverPhase1);
		assertCode("2513", () -> s.updateHandShake(wrong));
		byte[] serverPhase2 = s.updateHandShake(clientPhase2);
		assertCode("2520", () -> c.finalHandShakeClient(wrong));
		byte[] clientPhase3 = c.finalHandShakeClient(serverPhase2);
		assertCode("2527", () -> s.finalHandShake(wrong));
		assertEquals(1, s.finalHandShake(clientPhase3));
		// the client's answer to the random of another server
		HandShakeManager c3001 = manager(clientProps("3001")), s3001 = manager(serverProps());
		byte[] clientPhase1 = c3001.initHandShakeClient();
		s3001.initHandShake(clientPhase1);
		byte[] answerToOther = c3001.updateHandShakeClient(manager(serverProps()).initHandShake(clientPhase1));
		assertCode("2516", () -> s3001.updateHandShake(answerToOther));
		// a message of another session, and one without the digest CheckIntegrity puts in
		HandShakeManager c2 = manager(clientProps("5001"));
		handShake(c2, manager(serverProps(), integrity));
		assertCode("2531", () -> s.decrypt(c2.encrypt("to the server".getBytes())));
		c.setCheckIntegrity("N");
		assertCode("2531", () -> s.decrypt(c.encrypt("to the server".getBytes())));
		// 5101: the randoms of another handshake
		HandShakeManager c5101 = manager(clientProps("5101")), other = manager(clientProps("5101")), s5101 = manager(serverProps());
		c5101.updateHandShakeClient(s5101.initHandShake(c5101.initHandShakeClient()));
		HandShakeManager s2 = manager(serverProps());
		byte[] otherServerPhase2 = s2.updateHandShake(other.updateHandShakeClient(s2.initHandShake(other.initHandShakeClient())));
		assertCode("2523", () -> c5101.finalHandShakeClient(otherServerPhase2));
	}
}
