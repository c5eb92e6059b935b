package com.lordara.inisafenet;

import com.lordara.inisafenet.exception.INISAFENetException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class HandShakeManagerTest {
	@TempDir
	File dir;

	/** A manager whose licence check is passed by the test itself. */
	static HandShakeManager handShakeManager(String serviceId, String propPath) throws INISAFENetException {
		return new HandShakeManager(serviceId, propPath) {
			@Override
			protected void verifyLicense(String licensePath) {
			}
		};
	}

	static void handShake(HandShakeManager client, HandShakeManager server) throws INISAFENetException {
		byte[] serverPhase1 = server.initHandShake(client.initHandShakeClient());
		byte[] serverPhase2 = server.updateHandShake(client.updateHandShakeClient(serverPhase1));
		assertEquals(1, server.finalHandShake(client.finalHandShakeClient(serverPhase2)));
	}

	static void assertMessagesBothWays(HandShakeManager client, HandShakeManager server) throws INISAFENetException {
		assertEquals("to the server", new String(server.decrypt(client.encrypt("to the server".getBytes()))));
		assertEquals("to the client", new String(client.decrypt(server.encrypt("to the client".getBytes()))));
	}

	@Test
	void handShake3001WithServerKeysFromPropertyFile() throws Exception {
		TestKeys keys = new TestKeys(dir, "server");
		HandShakeManager server = handShakeManager("hs3001", TestKeys.properties(dir, "server", "HSProtocolVersion", "3001",
				"EncodingFlag", "0011", "HandShakeMsgEncodingFlag", "0011", "KXProtocolVersion", "3201",
				"ServerCertFile", keys.certFile.getPath(), "PrivateKeyFile", keys.keyFile.getPath(),
				"PrivateKeyPassword", "9999"));
		HandShakeManager client = new HandShakeManager();
		client.setVerionInfo("3001");
		handShake(client, server);
		assertMessagesBothWays(client, server);
	}

	@Test
	void propertyPathConstructorChecksTheLicence() throws Exception {
		String propPath = TestKeys.properties(dir, "licence", "HSProtocolVersion", "3001");
		INISAFENetException e = assertThrows(INISAFENetException.class, () -> new HandShakeManager("licence", propPath));
		assertEquals("503", e.getErrorCode());
	}
}
