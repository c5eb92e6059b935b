package com.lordara.inisafenet;

import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import static com.lordara.inisafenet.HandShakeManagerTest.handShakeManager;
import static com.lordara.inisafenet.KeyExchangeManagerTest.keyExchangeManager;
import static org.junit.jupiter.api.Assertions.*;

class HsmTest {
	@TempDir
	static File dir;
	static TestKeys server, device;
	static String hsmDir;

	@BeforeAll
	static void keys() throws Exception {
		server = new TestKeys(dir, "server");
		device = new TestKeys(dir, "device");
		File hsm = new File(dir, "hsm");
		hsm.mkdir();
		TestKeys.write(new File(hsm, "dev.cer"), device.cert.getEncoded());
		hsmDir = System.getProperty("inisafenet.hsm.dir");
		System.setProperty("inisafenet.hsm.dir", hsm.getPath());
	}

	@AfterAll
	static void restore() {
		if (hsmDir == null) System.clearProperty("inisafenet.hsm.dir");
		else System.setProperty("inisafenet.hsm.dir", hsmDir);
	}

	static String properties(String name, String... keyValues) throws Exception {
		return TestKeys.properties(dir, name, TestKeys.concat(new String[] { "HSProtocolVersion", "3001", "EncodingFlag", "0011",
				"HandShakeMsgEncodingFlag", "0011", "KXProtocolVersion", "3201" }, keyValues));
	}

	static String serverProperties(String name, TestKeys keys, String... keyValues) throws Exception {
		return properties(name, TestKeys.concat(new String[] { "ServerCertFile", keys.certFile.getPath(), "PrivateKeyFile",
				keys.keyFile.getPath(), "PrivateKeyPassword", "9999" }, keyValues));
	}

	@Test
	void handShakeClientHasTheDeviceEncryptTheSessionKey() throws Exception {
		for (String version : new String[] { "3001", "5001" }) {
			HandShakeManager server = handShakeManager("hsm-hs-server" + version,
					serverProperties("hsm-hs-server" + version, HsmTest.server, "HSProtocolVersion", version, "Req_ClientCert", "N"));
			HandShakeManager client = handShakeManager("hsm-hs-client" + version, properties("hsm-hs-client" + version,
					"HSProtocolVersion", version, "HSMUse", "1", "HSMHandleType", "OPERATION", "HSMBackupMode", "0"));
			HandShakeManagerTest.handShake(client, server);
			HandShakeManagerTest.assertMessagesBothWays(client, server);
		}
	}

	@Test
	void handShakeClientWithHSMChecksTheServerCertificate() throws Exception {
		for (String handleType : new String[] { "DOWNLOAD", "OPERATION" }) {
			String id = "hsm-hs-check-" + handleType;
			HandShakeManager server = handShakeManager(id + "-server", serverProperties(id + "-server", HsmTest.server));
			HandShakeManager client = handShakeManager(id + "-client", properties(id + "-client", "HSMUse", "1",
					"HSMHandleType", handleType, "CertVerifyDN", "Other"));
			assertEquals("2508", assertThrows(INISAFENetException.class, () -> HandShakeManagerTest.handShake(client, server)).getErrorCode());
		}
	}

	@Test
	void sessionKeyEncryptionErrorsReachTheCaller() throws Exception {
		// HSMBackupMode 0: the device's error (it has no operation for "RSA")
		KeyExchangeManager device = keyExchangeManager("hsm-error-device", properties("hsm-error-device", "HSMUse", "1",
				"HSMHandleType", "OPERATION", "SessionKeyEncryptAlg", "RSA"));
		device.setRemoteCertPublicKey(server.cert.getEncoded());
		assertThrows(INISAFENetException.class, () -> device.encryptReceivedPublicKey(-1, "RSA", null, new byte[16]));
		// a certificate file that the issuer check refuses
		KeyExchangeManager refusing = keyExchangeManager("hsm-error-cert", properties("hsm-error-cert", "CertVerifyDN", "Other"));
		assertThrows(INISAFENetException.class,
				() -> refusing.encryptPublicKey(-1, null, "RSA", null, new byte[16], true, server.certFile.getPath()));
	}

	@Test
	void deviceErrorFallsBackToTheSoftwareKeysOnlyInHSMBackupMode() throws Exception {
		String[][] cases = { { "RSA/ECB/OAEPPadding", "0", "device" }, { "RSA", "1", "software" }, { "RSA", "0", null } };
		for (String[] c : cases) {
			String id = "hsm-backup-" + c[0].length() + c[1];
			// with HSMBackupMode the constructor asks for a private key password (KeyExchangeManager.initialize)
			KeyExchangeManager client = keyExchangeManager(id + "-client", properties(id + "-client", "HSMUse", "1",
					"HSMHandleType", "OPERATION", "HSMBackupMode", c[1], "SessionKeyEncryptAlg", c[0], "PrivateKeyPassword", "9999"));
			KeyExchangeManager kxServer = keyExchangeManager(id, serverProperties(id, server, "SessionKeyEncryptAlg", c[0]));
			byte[] encSessionKey = client.encryptSessionKey(server.cert.getEncoded());
			if (c[2] == null) {
				assertNull(encSessionKey);
			} else {
				kxServer.decryptSessionKey(encSessionKey, Files.readAllBytes(server.keyFile.toPath()));
				assertArrayEquals(client.secKey.getEncoded(), kxServer.dec_secKey.getEncoded(), c[2]);
			}
		}
	}

	@Test
	void deviceEncryptsTheSessionKeyWithTheCertificateItHoldsUnderTheLabel() throws Exception {
		KeyExchangeManager client = keyExchangeManager("hsm-label-client", properties("hsm-label-client", "HSMUse", "1",
				"HSMHandleType", "OPERATION", "HSMServerAddress", "127.0.0.1:9999", "HSMClientCertLabel", "dev",
				"SessionKeyEncryptAlg", "RSA/ECB/PKCS1Padding"));
		KeyExchangeManager deviceServer = keyExchangeManager("hsm-label-server", serverProperties("hsm-label-server", device,
				"SessionKeyEncryptAlg", "RSA/ECB/PKCS1Padding"));
		javax.crypto.SecretKey sessionKey = client.makeSessionKey();
		deviceServer.decryptSessionKey(client.encryptSessionKey(sessionKey, server.certFile.getPath()),
				Files.readAllBytes(device.keyFile.toPath()));
		assertArrayEquals(sessionKey.getEncoded(), deviceServer.dec_secKey.getEncoded());
	}

	@Test
	void keyExchangeServerWithHSMTriesItsKeysAtTheBackupPositions() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyExchangeManager client = keyExchangeManager("hsm-kx-client", properties("hsm-kx-client",
				"ServerCertFile", server.certFile.getPath()));
		for (String hsmUse : new String[] { "1", "0" }) {
			String id = "hsm-kx-server" + hsmUse;
			KeyExchangeManager kxServer = keyExchangeManager(id, serverProperties(id, server, "HSMUse", hsmUse));
			PropertyManager keys = new PropertyManager(id, null);
			for (int position = 2; position <= 3; position++) {
				keys.updateLocalPrivateKeyAndBackup(g.generateKeyPair().getPrivate());
				byte[] message = client.encrypt("to the server".getBytes());
				if (hsmUse.equals("0")) {
					assertThrows(INISAFENetException.class, () -> kxServer.decrypt(message));
					break;
				}
				assertEquals("to the server", new String(kxServer.decrypt(message)));
				// a key found at position 3 is put back in use at position 1
				assertEquals(position == 3, Arrays.equals(keys.getLocalPrivateKey(1).getEncoded(), server.privateKey.getEncoded()));
			}
		}
	}
}
