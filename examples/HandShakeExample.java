import com.lordara.inisafenet.HandShakeManager;
import com.lordara.inisafenet.util.Debug;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A client and a server agree a session key with the 3001 handshake, then each encrypts a message for the other.
 * The server's certificate and private key (password 9999) are made by util.Debug: NetDev9999.cer and .pri.
 */
public class HandShakeExample {

	public static void main(String[] args) throws Exception {
		Debug.main(new String[0]);

		HandShakeManager client = new HandShakeManager();
		HandShakeManager server = new HandShakeManager();
		client.setVerionInfo("3001");
		server.setServerCertPath(new FileInputStream("NetDev9999.cer"));
		server.setPrivateKeyBin(Files.readAllBytes(Paths.get("NetDev9999.pri")), "9999");

		byte[] clientPhase1 = client.initHandShakeClient();
		byte[] serverPhase1 = server.initHandShake(clientPhase1);
		byte[] clientPhase2 = client.updateHandShakeClient(serverPhase1);
		byte[] serverPhase2 = server.updateHandShake(clientPhase2);
		byte[] clientPhase3 = client.finalHandShakeClient(serverPhase2);
		server.finalHandShake(clientPhase3);

		byte[] toServer = client.encrypt("Hello from the client".getBytes("UTF-8"));
		byte[] toClient = server.encrypt("Hello from the server".getBytes("UTF-8"));
		System.out.println("server decrypted: " + new String(server.decrypt(toServer), "UTF-8"));
		System.out.println("client decrypted: " + new String(client.decrypt(toClient), "UTF-8"));
	}
}
