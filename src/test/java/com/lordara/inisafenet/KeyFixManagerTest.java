package com.lordara.inisafenet;

import com.lordara.core.wrapper.util.Hex;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.GenEncryptedSkey;
import com.lordara.inisafenet.util.GenEncryptedSkey2;

import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class KeyFixManagerTest {
	static final String MSG = "a fixed key message";
	static final byte[] KEY = "0123456789abcdef".getBytes();
	static final byte[] IV = "fedcba9876543210".getBytes();

	@TempDir
	File dir;

	/** A manager of its own service with the key and IV, behind the licence check (passed by the test). */
	static KeyFixManager kf(String serviceId, byte[] key, byte[] iv) throws INISAFENetException {
		return new KeyFixManager(serviceId, key, iv, (InputStream) null) {
			@Override
			protected void verifyLicense(InputStream licenseStream) {
			}
		};
	}

	/** A manager of its own service whose settings come from a property file. */
	@SuppressWarnings("deprecation")
	KeyFixManager kf(String serviceId, String... keyValues) throws Exception {
		return new KeyFixManager(false, serviceId, TestKeys.properties(dir, serviceId, keyValues)) {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
	}

	static void assertCode(String code, Executable call) {
		assertEquals(code, assertThrows(INISAFENetException.class, call).getErrorCode());
	}

	static SecretKey seed(byte[] key) {
		return new SecretKeySpec(Arrays.copyOf(key, 16), "SEED");
	}

	/** Runs a tool's main in its own JVM in dir, answers piped at its prompts; returns the EncryptKey.der it writes. */
	File runTool(Class<?> tool, String answers) throws Exception {
		File out = new File(dir, tool.getSimpleName() + ".out");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:TieredStopAtLevel=1", "-cp",
				System.getProperty("java.class.path"), tool.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(out).start();
		OutputStream in = p.getOutputStream();
		in.write(answers.getBytes());
		in.close();
		// a tool that keeps asking (answers it cannot read) is stopped after 60 s or 1 MB of prompts
		for (int i = 0; i < 600 && !p.waitFor(100, TimeUnit.MILLISECONDS) && out.length() < 1 << 20; i++)
			;
		p.destroyForcibly();
		assertTrue(new String(Files.readAllBytes(out.toPath())).contains("success ok"), tool.getName());
		return new File(dir, "EncryptKey.der");
	}

	@Test
	void keyAndIvGivenToTheConstructorWithHashOptionAndHashAlg() throws Exception {
		KeyFixManager byString = new KeyFixManager(new String(KEY), new String(IV), "no-licence") {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
		assertEquals(MSG, new String(kf("kf-ctor", KEY, IV).decrypt(byString.encrypt(MSG.getBytes()))));

		// HashAlg SHA256 (SHA1 is the default) for the key; HashOption 1 hashes the key, 0 takes it as it is
		for (int hash = 0; hash <= 1; hash++) {
			KeyFixManager m = kf("kf-hash-SHA256" + hash, KEY, IV);
			m.setSessionKeyHash("SHA256");
			m.setiHashOption(hash);
			byte[] key = hash == 1 ? MessageDigest.getInstance("SHA-256").digest(KEY) : KEY;
			assertEquals(MSG, new String(m.decrypt(m.encrypt(MSG.getBytes()), seed(key))), "SHA256" + hash);
		}
	}

	@Test
	void formatsEncodingFlagsOtherKeysAndMask() throws Exception {
		KeyFixManager a = kf("kf-fmt-a", KEY, IV);
		KeyFixManager b = kf("kf-fmt-b", KEY, IV);
		// EncodingFlag on both sides (the flags' encodings: UtilClassesTest.convUtilCipherNamesAndEncodings)
		a.setEncodingFlag("0001");
		b.setEncodingFlag("0001");
		assertEquals(MSG, new String(b.decrypt(a.encrypt(MSG.getBytes()))));
		assertEquals(MSG, new String(b.decrypt("DECBASE128_UNZIP", a.encrypt("ZIP_ENCBASE128", MSG.getBytes()))));
		assertEquals(MSG, new String(b.decrypt2(a.encrypt("0000", MSG.getBytes()))));
		assertEquals(MSG, new String(b.maskDecrypt(a.maskEncrypt(MSG.getBytes()))));

		byte[] other = a.genSessionKey();
		assertEquals(MSG, new String(b.decryptCipher(a.encryptCipher(MSG.getBytes(), "0001", other), "0001", other)));
		SecretKey sk = a.makeSessionKey(b.genSessionKey(other));
		assertEquals(MSG, new String(b.decrypt(a.encrypt(MSG.getBytes(), sk), sk)));
	}

	@Test
	void initSetSessionKeyAndSetIvParameter() throws Exception {
		KeyFixManager m = kf("kf-init", KEY, IV);
		byte[] iv2 = "0000111122223333".getBytes();
		m.init(iv2); // SEED/CBC, no hash of the key, no random pad, no integrity hash
		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
		c.init(Cipher.ENCRYPT_MODE, seed(KEY), new IvParameterSpec(iv2));
		assertArrayEquals(c.doFinal(MSG.getBytes()), m.encrypt("0000", MSG.getBytes()));
		assertCode("102", () -> m.setSessionKey("short")); // no SEED key can be made of it

		m.setSessionKey("another 16 bytes");
		m.setIvParameter("4444555566667777");
		c.init(Cipher.ENCRYPT_MODE, seed("another 16 bytes".getBytes()), new IvParameterSpec("4444555566667777".getBytes()));
		assertArrayEquals(c.doFinal(MSG.getBytes()), m.encrypt("0000", MSG.getBytes()));
	}

	@Test
	void genEncryptedSkeyFileThroughPropertiesAndSetKeypasswordNPath() throws Exception {
		File ivFile = TestKeys.write(new File(dir, "iv.bin"), IV);
		File keyFile = TestKeys.write(new File(dir, "key.bin"), KEY);
		String[][] runs = { // key/iv type, hash, iv, key, password
				// pw413's SHA256 file also unpads (47 bytes) under the SHA1 key: the reader must then try SHA256
				{ "1", "2", new String(IV), new String(KEY), "pw413" },
				{ "2", "1", "66656463626139383736353433323130", "30313233343536373839616263646566", "hexpw" },
				{ "3", "1", ivFile.getPath(), keyFile.getPath(), "filepw" } };
		KeyFixManager ref = kf("kf-skey-ref", KEY, IV);
		byte[] enc = null;
		for (String[] r : runs) {
			File der = runTool(GenEncryptedSkey.class, String.join("\n", r[0], r[1], r[2], r[3], r[4], r[4]) + "\n");
			File saved = TestKeys.write(new File(dir, "type" + r[0] + ".der"), Files.readAllBytes(der.toPath()));
			KeyFixManager file = kf("kf-skey-" + r[0], "EncryptedSkeyPath", saved.getPath(), "EncSkeyPassword", r[4],
					"EncSkeyIvUse", "1", "EncodingFlag", "0011", "RandomPadLen", "10");
			enc = file.encrypt(MSG.getBytes());
			assertEquals(MSG, new String(ref.decrypt(enc)), "type " + r[0]);
		}

		KeyFixManager byPath = new KeyFixManager();
		byPath.setEncryptSkeyIvUse("1");
		byPath.setKeypasswordNPath("filepw", new File(dir, "type3.der").getPath());
		assertEquals(MSG, new String(byPath.decrypt(enc)));
		KeyFixManager byStream = new KeyFixManager();
		byStream.setKeypasswordNPath("filepw", new FileInputStream(new File(dir, "type3.der")));
		assertEquals(MSG, new String(byStream.decrypt(ref.encrypt(MSG.getBytes()))));
	}

	@Test
	void genEncryptedSkey2FileThroughPropertiesAndInputDrivedKey() throws Exception {
		File der = runTool(GenEncryptedSkey2.class, new String(IV) + "\n" + new String(KEY) + "\nsecret\n");
		KeyFixManager ref = kf("kf-skey2-ref", KEY, IV);
		KeyFixManager file = kf("kf-skey2", "EncryptedSkeyPath", der.getPath(), "EncSkeyPassword", "secret",
				"IsDrivedSecureKey", "1", "EncSkeyIvUse", "1", "EncodingFlag", "0011", "RandomPadLen", "10");
		assertEquals(MSG, new String(ref.decrypt(file.encrypt(MSG.getBytes()))));

		KeyFixManager input = kf("kf-skey2-input", "IsDrivedSecureKey", "1", "DisguiseMode", "false",
				"EncodingFlag", "0011", "RandomPadLen", "10");
		input.setInputDrivedKey("secret");
		input.setEncryptSkeyIvUse("1");
		input.setKeypasswordNPath("not the password", der.getPath());
		assertEquals(MSG, new String(input.decrypt(ref.encrypt(MSG.getBytes()))));
	}

	@Test
	void disguiseModeTakesTheKeyFileAndHashAlgSetAtRunTime() throws Exception {
		byte[] key2 = "another 16 bytes".getBytes();
		String der = new File(dir, "EncryptKey.der").getPath(), der2 = new File(dir, "EncryptKey2.der").getPath();
		new GenEncryptedSkey().EncryptKey(IV, KEY, "pw".getBytes(), der, "1");
		new GenEncryptedSkey().EncryptKey(IV, key2, "pw2".getBytes(), der2, "1");
		KeyFixManager m = kf("kf-disguise", "EncryptedSkeyPath", der, "EncSkeyPassword", "pw", "EncSkeyIvUse", "1",
				"EncodingFlag", "0011", "RandomPadLen", "10"); // DisguiseMode on: a property file's default
		KeyFixManager ref = kf("kf-disguise-ref", key2, IV);
		m.setKeypasswordNPath("pw2", der2);
		assertEquals(MSG, new String(ref.decrypt(m.encrypt(MSG.getBytes()))));
		m.setSessionKeyHash("SHA256");
		ref.setSessionKeyHash("SHA256");
		assertEquals(MSG, new String(ref.decrypt(m.encrypt(MSG.getBytes()))));
	}

	@Test
	void keyFileThatCannotBeWrittenIsAnError() throws Exception {
		String der = new File(dir, "no such folder/EncryptKey.der").getPath();
		assertThrows(IOException.class, () -> new GenEncryptedSkey().EncryptKey(IV, KEY, "pw".getBytes(), der, "1"));
		assertThrows(IOException.class, () -> new GenEncryptedSkey2().EncryptKey(IV, KEY, new byte[20], new byte[8], der));
	}

	@Test
	void hsmRetryWithAnEarlierKeyKeepsTheKeyInUse() throws Exception {
		PropertyManager keys = new PropertyManager("kf-hsm", null);
		keys.setHSMUse(true);
		keys.updateSymmetricKeyAndBackup("an earlier key..".getBytes(), IV);
		keys.updateSymmetricKeyAndBackup(KEY, IV);
		KeyFixManager m = kf("kf-hsm", KEY, IV);
		KeyFixManager earlier = kf("kf-hsm-earlier", "an earlier key..".getBytes(), IV);
		KeyFixManager ref = kf("kf-hsm-ref", KEY, IV);
		for (KeyFixManager k : new KeyFixManager[] { m, earlier, ref })
			k.setCheckIntegrity("Y"); // another key's decryption always fails
		// a message under the key at position 2 is read; the next encryption is still under the key at position 1
		assertEquals(MSG, new String(m.decrypt(earlier.encrypt(MSG.getBytes()))));
		assertEquals(MSG, new String(ref.decrypt(m.encrypt(MSG.getBytes()))));
	}

	@Test
	void wrongPasswordWrongKeyAndBrokenMessageAreRefused() throws Exception {
		String der = new File(dir, "EncryptKey.der").getPath();
		new GenEncryptedSkey().EncryptKey(IV, KEY, "right".getBytes(), der, "1");
		KeyFixManager wrongPassword = kf("kf-bad-pw", null, null);
		assertCode("102", () -> wrongPassword.setKeypasswordNPath("wrong", der));
		assertCode("102", () -> wrongPassword.setKeypasswordNPath("wrong", new FileInputStream(der)));
		// no key: the encryption fails, and its error lines leave the text out
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		appender.setThreshold(Level.ERROR);
		org.apache.log4j.Logger.getLogger(KeyFixManager.class).addAppender(appender);
		try {
			assertCode("202", () -> wrongPassword.encrypt(MSG.getBytes()));
		} finally {
			org.apache.log4j.Logger.getLogger(KeyFixManager.class).removeAppender(appender);
		}
		assertTrue(log.toString().contains("Encrypt Infomation"), log.toString());
		assertFalse(log.toString().contains(Hex.dumpHex(MSG.getBytes())), log.toString());

		KeyFixManager a = kf("kf-bad-a", KEY, IV);
		KeyFixManager b = kf("kf-bad-b", KEY, IV);
		KeyFixManager other = kf("kf-bad-other", "fedcba9876543210".getBytes(), IV);
		for (String pad : new String[] { "0", "10" }) { // integrity hash with and without the random pad
			for (KeyFixManager m : new KeyFixManager[] { a, b, other }) {
				m.setCheckIntegrity("Y");
				m.setRandomPadLenth(pad);
			}
			byte[] enc = a.encrypt("0000", MSG.getBytes());
			assertEquals(MSG, new String(b.decrypt("0000", enc)));
			enc[0] ^= 1;
			assertCode("302", () -> b.decrypt("0000", enc));
		}
		// another key (the pad does not matter: its decryption fails, or the hash CheckIntegrity keeps on does)
		byte[] enc = a.encrypt("0000", MSG.getBytes());
		assertCode("302", () -> other.decrypt("0000", enc));
		assertCode("302", () -> b.decrypt("0000", enc, other.makeSessionKey("fedcba9876543210".getBytes())));
	}
}
