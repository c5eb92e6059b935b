package com.lordara.inisafenet.util;

import com.lordara.inisafenet.HandShakeManager;
import com.lordara.inisafenet.TestKeys;
import com.lordara.inisafenet.setting.KeyTools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The command-line tools of util, run as a user runs them: answers on stdin, the printout read back. */
class ToolMainsTest {
	@TempDir
	File dir;

	interface Main {
		void run() throws Exception;
	}

	static String run(String stdin, Main main) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), regex + " not in:\n" + text);
		return m.group(1);
	}

	/** Debug writes into the folder it runs in: a JVM of its own there. */
	void debugMain() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Debug.class.getName()).directory(dir).inheritIO().start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	@Test
	void debugWritesCertificateAndKeysThatLoadBackKeepingTheOldOnes() throws Exception {
		debugMain();
		byte[][] first = { read("NetDev9999.cer"), read("NetDev9999.pri"), read("NetDev9999.pub") };
		assertFalse(new File(dir, "NetDev9999.cer.old").exists());
		debugMain();
		String[] ext = { "cer", "pri", "pub" };
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(first[i], read("NetDev9999." + ext[i] + ".old"), ext[i]);
			assertFalse(java.util.Arrays.equals(first[i], read("NetDev9999." + ext[i])), ext[i]);
		}

		String base = new File(dir, "NetDev9999.").getPath();
		X509Certificate cert = KeyTools.loadCertificate(base + "cer");
		PrivateKey priKey = KeyTools.loadPrivateKey(base + "pri", "9999");
		// .pub is the X.509 SubjectPublicKeyInfo (KeyTools.loadPublicKey reads PKCS#1 only: see ASN1UtilTest)
		PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read("NetDev9999.pub")));
		assertEquals("CN=Net.Devleopment,O=Lordara", cert.getSubjectX500Principal().getName());
		assertEquals(cert.getPublicKey(), pubKey);
		cert.verify(pubKey);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(priKey);
		s.update("data".getBytes());
		byte[] sig = s.sign();
		s.initVerify(pubKey);
		s.update("data".getBytes());
		assertTrue(s.verify(sig));
	}

	@Test
	void encryptPwValueDecryptsWithTheManagersKey() throws Exception {
		String out = run("\nsecret99\nsecret99\n", () -> Encrypt_pw.main(new String[0]));
		assertTrue(out.contains("please input password !!"), out);
		assertEquals("secret99", find(out, "dec ok  : (.*)"));
		String enc = find(out, "enc password : (\\S+)");

		// the managers (NetManagerIF) decrypt privateKeyPasswordEnc values with their sk and iv
		final byte[][] skIv = new byte[2][];
		new HandShakeManager() {
			{
				skIv[0] = sk;
				skIv[1] = iv;
			}
		};
		String dec = new String(new Encrypt_pw().decrypt(skIv[0], skIv[1], enc.getBytes()));
		assertTrue(dec.matches("\\d{13}1234561secret99"), dec);
		assertEquals(0, new Encrypt_pw().decrypt(skIv[0], skIv[1], "bm90IGEgcGFzc3dvcmQ=".getBytes()).length);

		assertTrue(run("one\ntwo\n", () -> Encrypt_pw.main(new String[0])).contains("different password, once more"));
	}

	@Test
	void passwordEncryptMainsPrintAnEncryptionAndItsDecryption() throws Exception {
		String out = run("", () -> PasswordEncrypt.main(new String[0]));
		String enc = find(out, "Password Encrypted ::::  (\\S+)");
		assertEquals("qqqqqqqq", find(out, "Password Decrypted ::::  (.*)"));
		assertEquals("qqqqqqqq", new PasswordEncrypt().Decrypt(enc));
		assertNull(new PasswordEncrypt().Decrypt("bm90IGEgcGFzc3dvcmQ="));

		out = run("", () -> PasswordEncrypt_bak.main(new String[0]));
		assertEquals("bank1234", find(out, "Decrypt ==> (.*)"));
		assertEquals(find(out, "Encrypt ==> (\\S+)"), PasswordEncrypt_bak.encrypt("bank1234").trim());
	}

	@Test
	void propertyReaderPrintsAFileAndReadsWithASeparator() throws Exception {
		File file = TestKeys.write(new File(dir, "p.txt"),
				"# note: not read\n\nServiceId : s1\nPath: C:/keys:x \nno separator\n".getBytes());
		PropertyReader reader = new PropertyReader();
		java.util.Properties prop = reader.loadProperty(file.getPath(), ":");
		assertEquals(2, prop.size());
		assertEquals("s1", prop.getProperty("ServiceId"));
		assertEquals("C:/keys:x", prop.getProperty("Path"));
		assertThrows(java.io.IOException.class, () -> reader.loadProperty(new File(dir, "none").getPath(), "="));

		String props = TestKeys.properties(dir, "r", "HSProtocolVersion", "3001", "EncodingFlag", "0011");
		String out = run("", () -> PropertyReader.main(new String[] { props }));
		assertEquals("{EncodingFlag=0011, HSProtocolVersion=3001}", sortedLine(out));
	}

	static String sortedLine(String out) {
		String[] kv = out.trim().replaceAll("^\\{|\\}$", "").split(", ");
		java.util.Arrays.sort(kv);
		return "{" + String.join(", ", kv) + "}";
	}

	@Test
	void zipBase128ConvAndTokenizerMainsPrintTheirRoundTrips() throws Exception {
		String out = run("", () -> ZipUtil.main(new String[0]));
		assertEquals(find(out, "data      \\[(.*)\\]"), find(out, "unZipData \\[(.*)\\]"));
		assertEquals(124, Integer.parseInt(find(out, "unZipData.length : \\[(\\d+)\\]")));

		out = run("", () -> Base128Util.main(new String[0]));
		assertEquals("LORDARA test 1234567890 ABCDEFGHI test test sample vv           INISAFENET", find(out, " decode \\[(.*)\\]"));

		out = run("", () -> ConvUtil.main(new String[0]));
		assertTrue(out.replace("\r", "").contains(
				"ARIA/CBC/PKCS5Padding\nSEED/OFB128\nSEED/CBC/PKCS5Padding\nSEED-CBC\nSEED-OFB\nAES-OFB\n"), out);

		out = run("", () -> SimpleStringTokenizer.main(new String[0]));
		assertEquals("10", find(out, "countTokens:\\[(\\d+)\\]"));
		assertEquals("", find(out, "\\[6\\]\\[(.*)\\]"));
		assertEquals("에러", find(out, "\\[8\\]\\[(.*)\\]"));
		assertEquals("5070928709212614031", find(out, "\\[10\\]\\[(.*)\\]"));
	}
}
