package com.lordara.inisafenet.setting;

import com.lordara.inisafenet.TestKeys;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SettingTest {
	@TempDir
	static File dir;
	static TestKeys a, b;

	@BeforeAll
	static void keys() throws Exception {
		a = new TestKeys(dir, "a");
		b = new TestKeys(dir, "b");
	}

	static void waitFor(PropertyManager pm, String keyGenAlg) throws Exception {
		for (int i = 0; i < 100 && !keyGenAlg.equals(pm.getKeyGenAlg()); i++)
			Thread.sleep(50);
		assertEquals(keyGenAlg, pm.getKeyGenAlg());
	}

	static long modified = System.currentTimeMillis();

	/** Rewrites a property file with a later modification time, as an editor would. */
	static String rewrite(String name, String... keyValues) throws Exception {
		String path = TestKeys.properties(dir, name, keyValues);
		new File(path).setLastModified(modified += 10000);
		return path;
	}

	@Test
	void twoServicesKeepTheirOwnSettingsAndKeys() throws Exception {
		PropertyManager pa = new PropertyManager("set-a", TestKeys.properties(dir, "a", "KeyGenAlg", "SEED",
				"ServerCertFile", a.certFile.getPath(), "PrivateKeyFile", a.keyFile.getPath(), "PrivateKeyPassword", "9999"));
		PropertyManager pb = new PropertyManager("set-b", TestKeys.properties(dir, "b", "KeyGenAlg", "ARIA",
				"ServerCertFile", b.certFile.getPath(), "PrivateKeyFile", b.keyFile.getPath(), "PrivateKeyPassword", "9999"));
		assertEquals("SEED", pa.getKeyGenAlg());
		assertEquals("ARIA", pb.getKeyGenAlg());
		assertEquals(a.cert, pa.getLocalCertificate(1));
		assertArrayEquals(b.privateKey.getEncoded(), pb.getLocalPrivateKey(1).getEncoded());
		assertEquals(b.cert, new PropertyManager("set-b", null).getLocalCertificate(1));
	}

	@Test
	void fileWithoutVersionsOrEncodingFlagGetsDefaults() throws Exception {
		PropertyManager pm = new PropertyManager("set-defaults", TestKeys.properties(dir, "set-defaults", "KeyGenAlg", "SEED"));
		assertEquals("0011", pm.getEncodingFlag());
		assertEquals("3001", pm.getHSProtocolVersion());
		assertEquals("3201", pm.getKXProtocolVersion());
	}

	@Test
	void changedFileIsReloadedWithHotDeployOrIsReload() throws Exception {
		String[][] cases = { { "set-hot", "true", "false" }, { "set-isreload", "false", "true" }, { "set-off", "false", "false" } };
		for (String[] c : cases) {
			PropertyManager pm = new PropertyManager(c[0], rewrite(c[0], "KeyGenAlg", "SEED",
					"property_hot_deploy", c[1], "property_reload_time", "50"), Boolean.parseBoolean(c[2]));
			assertEquals("SEED", pm.getKeyGenAlg());
			rewrite(c[0], "KeyGenAlg", "ARIA", "property_hot_deploy", c[1], "property_reload_time", "50");
			if (c[0].equals("set-off")) {
				Thread.sleep(500);
				assertEquals("SEED", pm.getKeyGenAlg());
			} else {
				waitFor(pm, "ARIA");
			}
			PropertyStorage.getInstance().getProperty(c[0]).stopPropertyWatchdog();
		}
	}

	@Test
	void newPathWithIsReloadReplacesTheSettingsAndStopsTheOldWatchdog() throws Exception {
		PropertyManager pm = new PropertyManager("set-path", TestKeys.properties(dir, "a", "KeyGenAlg", "SEED",
				"ServerCertFile", a.certFile.getPath(), "property_hot_deploy", "true"));
		PropertyAttributes old = PropertyStorage.getInstance().getProperty("set-path");
		String pathB = TestKeys.properties(dir, "b", "KeyGenAlg", "ARIA", "ServerCertFile", b.certFile.getPath());
		new PropertyManager("set-path", pathB);
		assertEquals("SEED", pm.getKeyGenAlg());
		new PropertyManager("set-path", pathB, true);
		assertEquals("ARIA", pm.getKeyGenAlg());
		assertEquals(b.cert, pm.getLocalCertificate(1));
		Field loader = PropertyAttributes.class.getDeclaredField("loader");
		loader.setAccessible(true);
		Thread watchdog = (Thread) loader.get(old);
		watchdog.join(2000);
		assertFalse(watchdog.isAlive());
		PropertyStorage.getInstance().getProperty("set-path").stopPropertyWatchdog();
	}

	@Test
	void topLevelPropertyManagerLoadsAndReloadsItsFile() throws Exception {
		com.lordara.inisafenet.PropertyManager pm = com.lordara.inisafenet.PropertyManager.getInstance(
				rewrite("net", "Mode", "first", "PropertyReloadTime", "50"));
		assertEquals("first", pm.getProperties().getProperty("Mode"));
		rewrite("net", "Mode", "second", "PropertyReloadTime", "50");
		for (int i = 0; i < 100 && !"second".equals(pm.getProperties().getProperty("Mode")); i++)
			Thread.sleep(50);
		assertEquals("second", pm.getProperties().getProperty("Mode"));
	}

	static byte[] bytes(int value) {
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/** The keys a device holds under its labels: srv (server key and certificate), cli (client certificate), sym. */
	static void hsmLabels(File hsm, TestKeys server, TestKeys client, int sym) throws Exception {
		TestKeys.write(new File(hsm, "srv.key"), server.privateKey.getEncoded());
		TestKeys.write(new File(hsm, "srv.cer"), server.cert.getEncoded());
		TestKeys.write(new File(hsm, "cli.cer"), client.cert.getEncoded());
		TestKeys.write(new File(hsm, "sym.sym"), bytes(sym));
		TestKeys.write(new File(hsm, "sym.iv"), bytes(sym + 1));
	}

	@Test
	void monitorDownloadsTheKeysByLabelAndRenewsThem() throws Exception {
		File hsm = new File(dir, "hsm");
		hsm.mkdir();
		hsmLabels(hsm, a, b, 1);
		String hsmDir = System.getProperty("inisafenet.hsm.dir");
		System.setProperty("inisafenet.hsm.dir", hsm.getPath());
		try {
			PropertyManager pm = new PropertyManager("hsm-renew", TestKeys.properties(dir, "hsm-renew", "HSMUse", "1",
					"HSMServerCertLabel", "srv", "HSMServerPrvKeyLabel", "srv",
					"HSMClientCertLabel", "cli", "HSMSymmetricLable", "sym"));
			assertEquals(a.cert, pm.getLocalCertificate(1));
			assertArrayEquals(a.privateKey.getEncoded(), pm.getLocalPrivateKey(1).getEncoded());
			assertEquals(b.cert, pm.getRemoteCertificate(1));
			assertEquals(b.publicKey, pm.getClientPublicKey(1));
			assertArrayEquals(bytes(1), (byte[]) pm.getSessionKeyIv(1).get("SYMMETRIC_KEY"));
			assertArrayEquals(bytes(2), (byte[]) pm.getSessionKeyIv(1).get("SYMMETRIC_IV"));

			hsmLabels(hsm, b, a, 5);
			// what the monitor's watchdog does every HSMKeyUpdateCycleTime minutes
			KeyLifeCycleMonitor.getInstance(pm.getHSMKeyUpdateCycleTime()).syncExecute("hsm-renew");
			assertEquals(b.cert, pm.getLocalCertificate(1));
			assertEquals(a.cert, pm.getLocalCertificate(2));
			assertArrayEquals(a.privateKey.getEncoded(), pm.getLocalPrivateKey(2).getEncoded());
			assertEquals(a.cert, pm.getRemoteCertificate(1));
			assertEquals(b.cert, pm.getRemoteCertificate(2));
			assertArrayEquals(bytes(5), (byte[]) pm.getSessionKeyIv(1).get("SYMMETRIC_KEY"));
			assertArrayEquals(bytes(2), (byte[]) pm.getSessionKeyIv(2).get("SYMMETRIC_IV"));

			// the settings read again from a new path (isReload): the new key storage follows the device
			new PropertyManager("hsm-renew", TestKeys.properties(dir, "hsm-renew2", "HSMUse", "1",
					"HSMServerCertLabel", "cli"), true);
			assertEquals(a.cert, pm.getLocalCertificate(1));
		} finally {
			if (hsmDir == null) System.clearProperty("inisafenet.hsm.dir");
			else System.setProperty("inisafenet.hsm.dir", hsmDir);
		}
	}

	@Test
	void updateLocalKeyReloadsTheKeyFiles() throws Exception {
		File cert = TestKeys.write(new File(dir, "upd.cer"), a.cert.getEncoded());
		File key = TestKeys.write(new File(dir, "upd.pri"), KeyTools.readFile(a.keyFile.getPath()));
		PropertyManager pm = new PropertyManager("set-update", TestKeys.properties(dir, "set-update",
				"ServerCertFile", cert.getPath(), "PrivateKeyFile", key.getPath(), "PrivateKeyPassword", "9999"));
		TestKeys.write(cert, b.cert.getEncoded());
		TestKeys.write(key, KeyTools.readFile(b.keyFile.getPath()));
		pm.updateLocalKey();
		assertEquals(b.cert, pm.getLocalCertificate(1));
		assertEquals(a.cert, pm.getLocalCertificate(2));
		assertArrayEquals(b.privateKey.getEncoded(), pm.getLocalPrivateKey(1).getEncoded());
		assertArrayEquals(a.privateKey.getEncoded(), pm.getLocalPrivateKey(2).getEncoded());
	}

	@Test
	void updatesPushTheEarlierKeysToPositionsTwoToFour() throws Exception {
		PropertyManager pm = new PropertyManager("set-positions", null);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		PrivateKey[] keys = new PrivateKey[5];
		for (int i = 0; i < 5; i++) {
			keys[i] = g.generateKeyPair().getPrivate();
			pm.updateLocalPrivateKeyAndBackup(keys[i]);
			pm.updateSymmetricKeyAndBackup(bytes(i), bytes(10 + i));
		}
		pm.updateLocalPrivateKeyAndBackup(keys[4]);
		pm.updateSymmetricKeyAndBackup(bytes(4), bytes(14));
		for (int position = 1; position <= 4; position++) {
			assertSame(keys[5 - position], pm.getLocalPrivateKey(position));
			Map<String, Object> keyIv = pm.getSessionKeyIv(position);
			assertArrayEquals(bytes(5 - position), (byte[]) keyIv.get("SYMMETRIC_KEY"));
			assertArrayEquals(bytes(15 - position), (byte[]) keyIv.get("SYMMETRIC_IV"));
		}
	}

	@Test
	void keyTools() throws Exception {
		String path = new File(dir, "kt.bin").getPath();
		KeyTools.writeFile(path, "one".getBytes());
		KeyTools.backup(path);
		KeyTools.writeFile(path, "two".getBytes());
		assertEquals("two", new String(KeyTools.readFile(path)));
		assertEquals("one", new String(KeyTools.readFile(path + ".old")));
		assertThrows(IOException.class, () -> KeyTools.writeFile(new File(dir, "missing/kt.bin").getPath(), "one".getBytes()));
		assertFalse(KeyTools.diff(a.privateKey, KeyTools.loadPrivateKey(a.keyFile.getPath(), "9999")));
		assertTrue(KeyTools.diff(a.privateKey, b.privateKey));
		assertNull(KeyTools.loadPrivateKey(path + ".missing", "9999"));
		KeyTools.writeFile(path, SubjectPublicKeyInfo.getInstance(a.publicKey.getEncoded()).parsePublicKey().getEncoded());
		assertFalse(KeyTools.diff(a.publicKey, KeyTools.loadPublicKey(path)));
		assertFalse(KeyTools.diff(a.cert, KeyTools.loadCertificate(a.certFile.getPath())));
		Map<String, Object> keyMap = Collections.<String, Object>singletonMap("SYMMETRIC_KEY", bytes(7));
		assertArrayEquals(bytes(7), KeyTools.getKey(keyMap, "SYMMETRIC_KEY"));
		assertEquals(0, KeyTools.getKey(keyMap, "SYMMETRIC_IV").length);
	}
}
