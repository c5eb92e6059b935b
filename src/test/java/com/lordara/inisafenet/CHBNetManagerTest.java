package com.lordara.inisafenet;

import com.lordara.inisafenet.exception.INISAFENetException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class CHBNetManagerTest {
	@TempDir
	File dir;

	/** A bank telegram, padded with blanks. */
	static final byte[] TELEGRAM = String.format("%-200s", "0200 ACCOUNT 110-234-567890 AMOUNT 0000150000 NAME HONG GILDONG")
			.getBytes();

	/** A manager of its own service ID whose licence check is passed by the test itself. */
	static CHBNetManager chb(String serviceId, String propPath) throws INISAFENetException {
		return new CHBNetManager(propPath) {
			@Override
			protected void init(String path) throws INISAFENetException {
				init(serviceId, path);
			}

			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
	}

	/** A client that checks the server's certificate against the CA certificate caCert. */
	CHBNetManager client(String serviceId, TestKeys server, File caCert) throws Exception {
		String validator = TestKeys.properties(dir, serviceId + "-validator", "chb.CACertPath", caCert.getPath());
		return chb(serviceId, TestKeys.properties(dir, serviceId, "HashAlg", "SHA256", "ServerCertFile",
				server.certFile.getPath(), "Rfc3280Mode", "1", "CertValidatorPropertiesPath", validator, "Category", "chb"));
	}

	@Test
	void sessionBetweenClientAndServerThenTelegramsBothWays() throws Exception {
		TestKeys ca = new TestKeys(dir, "ca");
		TestKeys serverKeys = new TestKeys(dir, "server", "CN=server, O=Lordara", ca);
		String serverProps = TestKeys.properties(dir, "chb-server", "HashAlg", "SHA256", "PrivateKeyFile",
				serverKeys.keyFile.getPath(), "PrivateKeyPassword", "9999");
		CHBNetManager client = client("chb-client", serverKeys, ca.certFile);
		CHBNetManager server = chb("chb-server", serverProps);

		client.finish_client_session(server.make_server_session(client.start_client_session()));
		assertArrayEquals(server.getRandom(), client.getRandom());
		// a telegram that compresses and binary data that does not: each needs room for its hash and length
		byte[] binary = new byte[256];
		for (int i = 0; i < binary.length; i++)
			binary[i] = (byte) (i * 151);
		for (byte[] message : new byte[][] { TELEGRAM, binary }) {
			assertArrayEquals(message, server.decrypt(client.encrypt(message)));
			assertArrayEquals(message, client.decrypt(server.encrypt(message)));
		}
		String[][] formats = { { "ENCBASE64", "DECBASE64" }, { "ZIP_ENCBASE128", "DECBASE128_UNZIP" } };
		for (String[] format : formats)
			assertArrayEquals(TELEGRAM, server.decrypt(format[1], client.encrypt(format[0], TELEGRAM)), format[0]);

		// another manager takes the session from the random the server kept
		CHBNetManager later = chb("chb-later", serverProps);
		later.setSessionKey_random(server.getSessionKey_random());
		assertArrayEquals(TELEGRAM, later.decrypt(client.encrypt(TELEGRAM)));

		// the hash behind the encrypted data no longer matches
		byte[] enc = client.encrypt(TELEGRAM);
		int hashEnd = ((enc[enc.length - 2] & 0xff) << 8) + (enc[enc.length - 1] & 0xff);
		enc[hashEnd - 1] ^= 1;
		assertEquals("402", assertThrows(INISAFENetException.class, () -> server.decrypt(enc)).getErrorCode());
	}

	@Test
	void telegramsThatCannotBeReadFailWithTheDeclaredErrors() throws Exception {
		CHBNetManager sha1 = chb("chb-sha1", TestKeys.properties(dir, "chb-sha1", "HashAlg", "SHA1"));
		sha1.setSessionKey_random(sha1.getSessionKey_random()); // the random is still zeros
		byte[] enc = sha1.encrypt(TELEGRAM);
		// a telegram before the session, and one whose length names more bytes than it holds
		CHBNetManager fresh = chb("chb-fresh", TestKeys.properties(dir, "chb-fresh", "HashAlg", "SHA1"));
		assertEquals("301", assertThrows(INISAFENetException.class, () -> fresh.decrypt(enc)).getErrorCode());
		byte[] cut = Arrays.copyOfRange(enc, enc.length - 12, enc.length);
		assertEquals("301", assertThrows(INISAFENetException.class, () -> sha1.decrypt(cut)).getErrorCode());
		// the same session (the session key's hash defaults to SHA1) without the message hash's HashAlg
		CHBNetManager noHash = chb("chb-no-hash", TestKeys.properties(dir, "chb-no-hash"));
		noHash.setSessionKey_random(sha1.getSessionKey_random());
		assertEquals("301", assertThrows(INISAFENetException.class, () -> noHash.decrypt(enc)).getErrorCode());
		assertEquals("201", assertThrows(INISAFENetException.class, () -> noHash.encrypt(TELEGRAM)).getErrorCode());
	}

	@Test
	void startClientSessionRefusesAServerCertificateFromAnotherCA() throws Exception {
		TestKeys ca = new TestKeys(dir, "ca");
		TestKeys other = new TestKeys(dir, "other");
		TestKeys serverKeys = new TestKeys(dir, "server", "CN=server, O=Lordara", ca);
		CHBNetManager client = client("chb-client-other-ca", serverKeys, other.certFile);
		assertThrows(INISAFENetException.class, client::start_client_session);
	}
}
