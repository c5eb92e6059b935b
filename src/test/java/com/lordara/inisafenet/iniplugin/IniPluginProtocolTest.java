package com.lordara.inisafenet.iniplugin;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.util.Base64Util;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.TestKeys;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import javax.crypto.Cipher;

import static org.junit.jupiter.api.Assertions.*;

class IniPluginProtocolTest {
	@TempDir
	File dir;

	static Properties props(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	static IniPluginProtocolImpl protocol(Properties p, int mode) throws LordaraException {
		IniPluginProtocolImpl protocol = (IniPluginProtocolImpl) IniPluginProtocol.getInstance();
		protocol.init(p, mode);
		return protocol;
	}

	@Test
	void getEncToGetDecThenTheSessionKeyBothWays() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		String[][] algs = { { "SEED/CBC/PKCS5Padding", "yes" }, { "SEED/CBC/PKCS5Padding", "no" } };
		IniPluginProtocolImpl sender = null, receiver = null;
		for (String[] alg : algs) {
			Properties p = props("DataEncryptAlg", alg[0], "SeedPatch", alg[1], "PrivateKeyFile", server.keyFile.getPath(),
					"PrivateKeyPassword", "9999");
			sender = protocol(p, Cipher.ENCRYPT_MODE);
			receiver = protocol(p, Cipher.DECRYPT_MODE);
			sender.setServerCert(x509CertificateInfo.X509CertificateToStr(server.cert));
			assertEquals("from the browser", receiver.getDec(sender.getEnc("from the browser", false)), alg[0] + alg[1]);
		}
		assertEquals("more", new String(receiver.getDecryption(sender.getEncryption("more".getBytes()))));
		assertEquals("reply", new String(sender.getDecryption(receiver.getEncryption("reply".getBytes()))));
		// the whole message URL-encoded once more, as a form carries it; the receiver given the private key
		String encoded = sender.getEnc("bytes & more".getBytes(), true);
		assertEquals("bytes & more", receiver.getDec(URLDecoder.decode(encoded, "UTF-8"), server.privateKey));
	}

	@Test
	void getEncVerifyToGetDecVerifyWithTheTimeServersTime() throws Exception {
		TestKeys server = new TestKeys(dir, "server");
		TestKeys ca = new TestKeys(dir, "ca");
		TestKeys user = new TestKeys(dir, "user", "CN=user, O=Lordara", ca);
		TestKeys other = new TestKeys(dir, "other", "CN=other, O=Lordara", ca);
		TestKeys selfMade = new TestKeys(dir, "self-made", "CN=user, O=Lordara", null);
		String seconds = String.valueOf(System.currentTimeMillis() / 1000);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/time", exchange -> {
			byte[] body = Base64Util.encode(seconds.getBytes());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort();
			Properties p = props("DataEncryptAlg", "SEED/CBC/PKCS5Padding", "PrivateKeyFile", server.keyFile.getPath(),
					"PrivateKeyPassword", "9999", "CACert.1", ca.certFile.getPath());
			IniPluginProtocolImpl sender = protocol(p, Cipher.ENCRYPT_MODE);
			IniPluginProtocolImpl receiver = protocol(p, Cipher.DECRYPT_MODE);
			sender.setServerCert(x509CertificateInfo.X509CertificateToStr(server.cert));
			String userCert = x509CertificateInfo.X509CertificateToStr(user.cert);
			sender.setUserCert(userCert);
			sender.setUserPrivateKey(user.privateKey);
			assertNull(sender.getServerTime(url + "/none"));
			sender.setServerTime(sender.getServerTime(url + "/time"));

			String enc = sender.getEncVerify("signed".getBytes(), false);
			assertEquals("signed", receiver.getDecVerify(enc));
			// vd: the server's time, encrypted with the user's private key
			Properties fields = receiver.parse(enc, true);
			assertEquals("1", fields.getProperty("vf"));
			byte[] vd = Base64Util.decode(fields.getProperty("vd").getBytes());
			assertEquals(seconds, new String(new INICipher().Asymmetric_decrypt(user.publicKey, "RSA", vd)));
			// another certificate in cc: the signature does not verify
			String forged = enc.replace(URLEncoder.encode(userCert),
					URLEncoder.encode(x509CertificateInfo.X509CertificateToStr(other.cert)));
			assertThrows(ProtocolException.class, () -> receiver.getDecVerify(forged));
			// a self-made certificate in cc, signed with its own key: not issued by the CA of CACert.1
			sender.setUserCert(x509CertificateInfo.X509CertificateToStr(selfMade.cert));
			sender.setUserPrivateKey(selfMade.privateKey);
			String selfSigned = sender.getEncVerify("signed".getBytes(), false);
			assertThrows(ProtocolException.class, () -> receiver.getDecVerify(selfSigned));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void parseStopsAtAValueHoldingEquals() throws Exception {
		IniPluginProtocolImpl protocol = protocol(new Properties(), Cipher.DECRYPT_MODE);
		assertEquals(props("a", "1", "b", "x y="), protocol.parse("a=1&b=x+y%3D&c=2=3&d=4", true));
		assertEquals(props("b", "x+y%3D"), protocol.parse("b=x+y%3D", false));
	}

	@Test
	void initRefusesAWrongModeOrNoProperties() {
		Object[][] cases = { { new Properties(), -1 }, { new Properties(), Cipher.WRAP_MODE }, { null, Cipher.ENCRYPT_MODE } };
		for (Object[] c : cases)
			assertThrows(ProtocolException.class, () -> IniPluginProtocol.getInstance().init((Properties) c[0], (Integer) c[1]));
	}
}
