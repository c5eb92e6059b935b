package com.lordara.inisafenet;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.util.Encrypt_pw;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import static com.lordara.inisafenet.TestKeys.concat;
import static org.junit.jupiter.api.Assertions.*;

class KeyExchangeManagerTest {
	@TempDir
	File dir;

	/** A manager of its own service ID and property file, whose licence check is passed by the test itself. */
	KeyExchangeManager kx(String serviceId, String... keyValues) throws Exception {
		String[] kv = concat(new String[] {"KXProtocolVersion", "3201", "EncodingFlag", "0011"}, keyValues);
		return keyExchangeManager(serviceId, TestKeys.properties(dir, serviceId, kv));
	}

	static KeyExchangeManager keyExchangeManager(String serviceId, String propPath) throws INISAFENetException {
		return new KeyExchangeManager(serviceId, propPath) {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
	}

	KeyExchangeManager receiver(String serviceId, TestKeys keys, String... keyValues) throws Exception {
		return kx(serviceId, concat(new String[] {"PrivateKeyFile", keys.keyFile.getPath(), "PrivateKeyPassword", "9999"}, keyValues));
	}

	static String encryptPw(KeyExchangeManager kx, String text) throws Exception {
		Thread.sleep(2); // Encrypt_pw puts the time before the text: each value is encrypted apart
		return new String(new Encrypt_pw().encrypt(kx.sk, kx.iv, text));
	}

	static byte[] pem(String type, byte[] der) {
		return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type
				+ "-----\n").getBytes();
	}

	static void assertRefused(String code, Executable call) {
		assertEquals(code, assertThrows(INISAFENetException.class, call).getErrorCode());
	}


	/** The encrypted session key from the lines of encryptSessionKeyFormat, after checking the lines. */
	static String unformat(byte[] lines, int datalen) {
		assertEquals(lines.length - 4, ByteBuffer.wrap(lines).getInt());
		String body = new String(lines, 4, lines.length - 4);
		assertTrue(body.endsWith("\n"));
		String[] rows = body.split("\n");
		for (int i = 0; i < rows.length; i++)
			assertEquals(i == 0 ? datalen - 4 : datalen, rows[i].length());
		return body.replace("\n", "").replaceAll("\\.+$", "");
	}

	@Test
	void encryptDecryptPerVersionAndEncoding() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		KeyExchangeManager receiver = receiver("kx-recv", server);
		for (String version : new String[] {"3201", "3202"}) {
			KeyExchangeManager sender = kx("kx-send-" + version, "KXProtocolVersion", version,
					"ServerCertFile", server.certFile.getPath());
			assertEquals("text " + version, new String(receiver.decrypt(sender.encrypt(("text " + version).getBytes()))));
			assertArrayEquals(sender.getSessionKey(), receiver.getSessionKey());
			byte[] plain = sender.encrypt("0000", "raw".getBytes());
			assertEquals(version, new String(plain, 0, 4));
			Cipher rsa = Cipher.getInstance(version.equals("3201") ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "BC");
			rsa.init(Cipher.DECRYPT_MODE, server.privateKey);
			assertArrayEquals(sender.getSessionKey(), rsa.doFinal(plain, 12, ByteBuffer.wrap(plain).getInt(8)));
			assertEquals("raw", new String(receiver.decrypt("0000", plain)));
		}
		// encrypt(data) above took the file's EncodingFlag 0011 (each flag's encoding: UtilClassesTest); ZIP_ENCBASE128
		KeyExchangeManager sender = kx("kx-send-zip", "ServerCertFile", server.certFile.getPath());
		byte[] zipped = sender.encrypt("ZIP_ENCBASE128", "zipped zipped zipped".getBytes());
		assertEquals("zipped zipped zipped", new String(receiver.decrypt("DECBASE128_UNZIP", zipped)));
	}

	@Test
	void encryptWithNamedCertificateBase64SessionKeyPaddingAndIntegrity() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		TestKeys.write(new File(dir, "peer.der"), server.cert.getEncoded());
		KeyExchangeManager receiver = receiver("kx-b64-recv", server, "SESSIONKEY_BASE64", "true", "BASE64_LF_FLAG", "false");
		KeyExchangeManager sender = kx("kx-b64-send", "SESSIONKEY_BASE64", "true", "BASE64_LF_FLAG", "false",
				"CertFileDir", dir.getPath());
		for (String[] padIntegrity : new String[][] {{"0", "N"}, {"0", "Y"}, {"8", "N"}, {"8", "Y"}}) {
			for (KeyExchangeManager kx : new KeyExchangeManager[] {sender, receiver}) {
				kx.setRandomPadLenth(padIntegrity[0]);
				kx.setCheckIntegrity(padIntegrity[1]);
			}
			byte[] msg = sender.encrypt("0000", "peer", "to the peer".getBytes());
			assertEquals(256, Base64.getDecoder().decode(new String(msg, 12, ByteBuffer.wrap(msg).getInt(8))).length);
			assertEquals("to the peer", new String(receiver.decrypt("0000", msg)));
		}
		assertEquals("peer", new String(receiver.decrypt(sender.encrypt("peer".getBytes(), "peer"))));
		// no <certKey>.der: nothing to encrypt to, not the certificate of the call before
		assertThrows(INISAFENetException.class, () -> sender.encrypt("lost".getBytes(), "no such name"));
	}

	@Test
	void sessionKeyCalls() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		byte[] der = server.cert.getEncoded();
		byte[] priv = Files.readAllBytes(server.keyFile.toPath());
		KeyExchangeManager sender = kx("kx-sk-send");
		KeyExchangeManager receiver = kx("kx-sk-recv", "PrivateKeyPassword", "9999");
		// a DER certificate and a key file; a certificate file and the key's bytes
		receiver.decryptSessionKey(sender.encryptSessionKey(der), server.keyFile.getPath());
		assertArrayEquals(sender.secKey.getEncoded(), receiver.dec_secKey.getEncoded());
		receiver.dec_secKey = null;
		receiver.decryptSessionKey(sender.encryptSessionKey(server.certFile.getPath()), priv);
		assertArrayEquals(sender.secKey.getEncoded(), receiver.dec_secKey.getEncoded());
		assertEquals("data", new String(receiver.decrypt_data(sender.encrypt_data("data"))));

		SecretKey own = sender.makeSessionKey();
		receiver.decryptSessionKey(sender.encryptSessionKey(own, server.certFile.getPath()), server.keyFile.getPath());
		assertArrayEquals(own.getEncoded(), receiver.dec_secKey.getEncoded());
		assertArrayEquals(own.getEncoded(), sender.makeSessionKey(own.getEncoded()).getEncoded());

		// a public key (PEM) in place of the certificate (ServerCertType KEY), with OAEP
		KeyExchangeManager keySender = kx("kx-sk-send3", "ServerCertType", "KEY", "SessionKeyEncryptAlg", "RSA/ECB/OAEPPadding");
		KeyExchangeManager oaepReceiver = kx("kx-sk-recv7", "PrivateKeyPassword", "9999", "SessionKeyEncryptAlg", "RSA/ECB/OAEPPadding");
		byte[] oaepEncsk = keySender.encryptSessionKey(INIHandlerKeyPair.encodePemPubKey((RSAPublicKey) server.publicKey));
		oaepReceiver.decryptSessionKey(oaepEncsk, priv);
		assertArrayEquals(keySender.secKey.getEncoded(), oaepReceiver.dec_secKey.getEncoded());
		// a private key that the session key was not encrypted for is refused
		String otherKey = new TestKeys(dir, "other").keyFile.getPath();
		assertRefused("2619", () -> oaepReceiver.decryptSessionKey(oaepEncsk, otherKey));

		// a receiver takes the session key from the encrypted key and the key file, on each call the key then given
		KeyExchangeManager zipReceiver = kx("kx-sk-recv2", "PrivateKeyPassword", "9999");
		KeyExchangeManager plainReceiver = kx("kx-sk-recv3", "PrivateKeyPassword", "9999");
		byte[] plain = null;
		for (String data : new String[] {"first data", "second data"}) {
			byte[] encsk = sender.encryptSessionKey(server.certFile.getPath());
			byte[] zipped = sender.encrypt_data(data.getBytes(), sender.secKey);
			assertEquals(data, new String(zipReceiver.decrypt_data(zipped, encsk, server.keyFile.getPath())));
			plain = sender.encrypt_data_without_compress(data, sender.secKey.getEncoded());
			assertEquals(data, new String(plainReceiver.decrypt_data_without_compress(plain, encsk, server.keyFile.getPath())));
		}
		// without a key path the key is given as it is
		assertEquals("second data", new String(kx("kx-sk-recv4")
				.decrypt_data_without_compress(plain, sender.secKey.getEncoded(), null)));

		// with Base64 the encrypted session key is Base64 and the receiver decodes it; BASE128_PADDING pads to the data length
		KeyExchangeManager b64Receiver = kx("kx-sk-recv5", "PrivateKeyPassword", "9999", "SESSIONKEY_BASE64", "true");
		KeyExchangeManager b64Sender = kx("kx-sk-send2", "BASE128_PADDING", "true");
		byte[] encsk = b64Sender.encryptSessionKey(der, true);
		b64Receiver.decryptSessionKey(encsk, priv);
		assertEquals(256, Base64.getMimeDecoder().decode(encsk).length);
		String data = "padded padded padded padded padded padded padded padded padded";
		byte[] padded = b64Sender.encrypt_data(data);
		assertEquals(data.length(), padded.length);
		assertEquals(data, new String(b64Receiver.decrypt_data(padded)));
		assertEquals(data, new String(kx("kx-sk-recv6").decrypt_data(padded, b64Sender.secKey.getEncoded(), null)));
	}

	@Test
	void sessionKeyFormatLines() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		KeyExchangeManager sender = kx("kx-fmt-send", "SESSIONKEY_BASE64", "true", "BASE64_LF_FLAG", "false");
		KeyExchangeManager receiver = kx("kx-fmt-recv", "SESSIONKEY_BASE64", "true", "PrivateKeyPassword", "9999");
		String given = "an encrypted session key of some length";
		for (int datalen : new int[] {16, 400, 86}) { // several lines, one line, and a key (344 characters) of whole lines
			String encsk = unformat(sender.encryptSessionKeyFormat(server.certFile.getPath(), datalen), datalen);
			receiver.decryptSessionKey(encsk.getBytes(), server.keyFile.getPath());
			assertArrayEquals(sender.secKey.getEncoded(), receiver.dec_secKey.getEncoded());
			assertEquals(given, unformat(sender.encryptSessionKeyFormat(given.getBytes(), datalen), datalen));
		}
	}

	@Test
	void publicKeyDelivery() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		File pub = TestKeys.write(new File(dir, "server.pub"), INIHandlerKeyPair.encodePemPubKey((RSAPublicKey) server.publicKey));
		KeyExchangeManager pw = kx("kx-pk-pw");
		int n = 0;
		// each branch once: the certificate, CheckIntegrity and the default salt; the public key, neither, an encrypted salt
		for (String[] c : new String[][] {{"CERT", "1", "default"}, {"KEY", "0", "encrypted"}}) {
			String type = c[0];
			boolean encryptedSalt = c[2].equals("encrypted");
			String[] settings = {"ServerCertType", type, "CheckIntegrity", c[1]};
			String salt = "kx delivery salt " + ++n;
			KeyExchangeManager client = kx("kx-pk-client" + n, concat(settings,
					encryptedSalt ? new String[] {"TranCertEncSalt", encryptPw(pw, salt)} : new String[0]));
			KeyExchangeManager srv = receiver("kx-pk-server" + n, server, concat(concat(settings,
					"ServerCertFile", (type.equals("CERT") ? server.certFile : pub).getPath()),
					encryptedSalt ? new String[] {"TranCertEncSalt", encryptPw(pw, salt)} : new String[0]));
			client.setExchangePublicKey(srv.resExchangePubKey(client.reqExchangePublicKey()));
			assertEquals(salt, new String(srv.decrypt(client.encrypt(salt.getBytes()))));
		}
	}

	@Test
	void keysLoadedAndSet() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		byte[] pubPem = INIHandlerKeyPair.encodePemPubKey((RSAPublicKey) server.publicKey);
		File pubFile = TestKeys.write(new File(dir, "server.pub"), pubPem);
		byte[] rsaPem = pem("RSA PRIVATE KEY",
				PrivateKeyInfo.getInstance(server.privateKey.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded());
		File rsaFile = TestKeys.write(new File(dir, "server.rsa"), rsaPem);
		File encPem = TestKeys.write(new File(dir, "server.pem"),
				pem("ENCRYPTED PRIVATE KEY", Files.readAllBytes(server.keyFile.toPath())));
		byte[] priv = Files.readAllBytes(server.keyFile.toPath());

		KeyExchangeManager kx = kx("kx-keys");
		assertArrayEquals(server.publicKey.getEncoded(), kx.loadPublicKey(pubFile.getPath()).getEncoded());
		assertArrayEquals(server.publicKey.getEncoded(), kx.loadPublicKey(pubPem).getEncoded());
		assertArrayEquals(server.privateKey.getEncoded(), kx.loadPrivateKey(rsaFile.getPath()).getEncoded());
		assertArrayEquals(server.privateKey.getEncoded(), kx.loadPrivateKey(rsaPem).getEncoded());
		assertArrayEquals(server.privateKey.getEncoded(), kx.loadPrivateKeyOfPEM(encPem.getPath(), "9999").getEncoded());
		assertRefused("2623", () -> kx.loadPrivateKeyOfPEM(encPem.getPath(), "wrong"));

		KeyExchangeManager certSender = kx("kx-keys-cert");
		KeyExchangeManager streamSender = kx("kx-keys-stream");
		KeyExchangeManager keySender = kx("kx-keys-key", "ServerCertType", "KEY");
		certSender.setServerCert(server.cert.getEncoded());
		streamSender.setServerCert(new FileInputStream(server.certFile));
		keySender.setServerPublicKey(kx.loadPublicKey(pubPem));
		KeyExchangeManager binReceiver = kx("kx-keys-bin");
		binReceiver.setPrivateKey(priv, "9999");
		KeyExchangeManager streamReceiver = kx("kx-keys-in");
		// a stream that gives the key in two parts, whose available() counts only the first
		streamReceiver.setPrivateKey(new SequenceInputStream(new ByteArrayInputStream(priv, 0, 100),
				new ByteArrayInputStream(priv, 100, priv.length - 100)), "9999");
		// the key file's password as util.Encrypt_pw prints it: the constructor decrypts it and loads the key
		KeyExchangeManager encPwReceiver = kx("kx-keys-encpw", "PrivateKeyFile", server.keyFile.getPath(),
				"privateKeyPasswordEnc", "1", "PrivateKeyPassword", encryptPw(kx, "9999"));
		// each way of setting the public key with one way of setting the private key
		KeyExchangeManager[] senders = {certSender, streamSender, keySender};
		KeyExchangeManager[] receivers = {binReceiver, streamReceiver, encPwReceiver};
		for (int i = 0; i < senders.length; i++)
			assertEquals("keys", new String(receivers[i].decrypt(senders[i].encrypt("keys".getBytes()))));
	}

	@Test
	void unknownVersionAndTamperedMessagesAreRefused() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		KeyExchangeManager receiver = receiver("kx-bad-recv", server, "CheckIntegrity", "1");
		KeyExchangeManager sender = kx("kx-bad-send", "CheckIntegrity", "1", "ServerCertFile", server.certFile.getPath());
		byte[] msg = sender.encrypt("0000", "a message of several blocks, so a change before the last block keeps the padding".getBytes());
		byte[] version = msg.clone();
		version[3] = '3';
		byte[] key = msg.clone();
		key[20] ^= 1;
		byte[] data = msg.clone();
		data[msg.length - 40] ^= 1;
		for (byte[] bad : new byte[][] {version, key, data})
			assertRefused("2629", () -> receiver.decrypt("0000", bad));

		KeyExchangeManager client = kx("kx-bad-client", "CheckIntegrity", "1");
		KeyExchangeManager srv = receiver("kx-bad-server", server, "CheckIntegrity", "1", "ServerCertFile", server.certFile.getPath());
		byte[] pack = srv.resExchangePubKey(client.reqExchangePublicKey());
		pack[0] ^= 1;
		assertRefused("9000", () -> client.setExchangePublicKey(pack));
	}
}
