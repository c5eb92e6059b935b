/*
 * Runs a three-round, tagged key exchange between a client and a server, then encrypts and
 * decrypts application data with the agreed symmetric session key. The client calls
 * initHandShakeClient, updateHandShakeClient and finalHandShakeClient in turn. The server answers
 * with initHandShake, updateHandShake and finalHandShake. Each round's message is a stream of
 * tagged, int-length-prefixed fields that is Base64-encoded and then URL-encoded. Fields carry
 * state between rounds (the two 20-byte randoms, the nonce and the session key), so each side must
 * use one instance per peer and call the rounds in order. A second, untagged exchange,
 * startHandSahke followed by endHandShake, leaves an INISAFENetSession for createSession, with
 * certificates, keys and algorithm names all taken from the PropertyManager built in the
 * constructor.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.util.URLDecoder;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.misc.SystemEnvProperties;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.INISAFENetCertUtil;
import com.lordara.inisafenet.util.INISAFENetSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.URLEncoder;

import javax.crypto.SecretKey;

/**
 * HandShake를 수행한다. HandShake, 전자문서 암복호화를 수행한다.
 * 
 * @ClassName: HandShakeManager_HSM
 */
public class HandShakeManager_HSM extends HandShakeManager{
	/**
	 * Set only by endHandShake, after its nonce check passes; createSession returns it and throws
	 * while it is still null.
	 */
	private INISAFENetSession session;

	private Logger logger = Logger.getLogger(HandShakeManager_HSM.class);
	/**
	 * Symmetric key shared by both sides. It is set by makeSessionKey on the client and by
	 * updateHandShake or endHandShake on the server. Every encrypt and decrypt call reads it, so
	 * those calls need a finished handshake first.
	 */
	protected SecretKey	          sessionKey;
	/**
	 * On the client, this is the server's ran2 value from updateHandShakeClient, sent back
	 * encrypted and checked again in finalHandShakeClient. After startHandSahke, it is the random
	 * sent to the peer, which endHandShake checks.
	 */
	protected byte[]			nonce;
	/**
	 * Server side: the client's ran1 value kept by initHandShake and later placed in the first 20
	 * bytes of the er12 payload.
	 */
	protected byte[]			client_rand;
	/**
	 * Server side: the 20-byte ran2 value sent by initHandShake; updateHandShake requires the
	 * client's decrypted er2 value to equal it.
	 */
	protected byte[]			server_rand;
	/**
	 * Client side: the 20-byte ran1 sent by initHandShakeClient, compared in finalHandShakeClient
	 * with the first half of the decrypted er12 payload. initHandShake declares a local of the
	 * same name, so the server path leaves this field alone.
	 */
	byte[]                      randomByte = null;
	private SystemEnvProperties prop       = null;


	ConvUtil cv = new ConvUtil();


	static {

		//CheckUp
		try{
			// Each check reads the first three characters of a version string as a float, so a
			// version such as 4.0.2 reads as 4.0F. A string shorter than three characters, or one
			// that is not numeric there, throws and lands in the catch below.
			float crypto_ver = Float.parseFloat(INISAFECore.getCryptoVersion().substring(0,3));
			float pki_ver = Float.parseFloat(INISAFECore.getPKIVersion().substring(0,3));
			float core_ver = Float.parseFloat(INISAFECore.getVersion().substring(0,3));

			// A module below its minimum only prints a notice; class loading continues either way.
			if(crypto_ver < 4.0F || pki_ver < 1.1F || core_ver < 2.1F){
		    	System.out.println("");
		    	System.out.println("[확인 사항]");
		    	System.out.println("INISAFE Crypto v4.0.0 이상을 적용하셔야 합니다.");
		    	System.out.println("INISAFE PKI v1.1.0 이상을 적용하셔야 합니다.");
		    	System.out.println("INISAFE Core v2.1.0 이상을 적용하셔야 합니다.");
		    	System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
		    	System.out.println("현재 INISAFE Crypto 버전: " + crypto_ver);
		    	System.out.println("현재 INISAFE PKI 버전: " + pki_ver);
		    	System.out.println("현재 INISAFE Core 버전: " + core_ver);
		    	System.out.println("");
			}

		} catch(Exception e) {
	    	// Reached when reading or parsing any of the three version strings throws an
	    	// Exception.
	    	System.out.println("[확인 사항]");
	    	System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}

		// Runs after the checks, whether or not they passed.
		INISAFENetVersion.printVersion("HandShakeManager_HSM");
	}

	public HandShakeManager_HSM() throws INISAFENetException{
		// Builds settings for the default service id HandShake_HSM_Service with no property path
		// and prints them; this constructor does not call verifyLicense.
		this.propertyMgr = new PropertyManager("HandShake_HSM_Service", null);
		super.printPropertyInfo();
	}

	public HandShakeManager_HSM(String propPath) throws INISAFENetException{
		// Same default service id, but read from the given property path. The license key path
		// from those settings goes to verifyLicense before printing, so if verifyLicense throws,
		// construction fails.
		this.propertyMgr = new PropertyManager("HandShake_HSM_Service", propPath);
		verifyLicense(this.propertyMgr.getLicenseKeyPath());
		super.printPropertyInfo();
	}

	public HandShakeManager_HSM(String serviceId, String propPath) throws INISAFENetException{
		this.propertyMgr = new PropertyManager(serviceId, propPath);
		verifyLicense(this.propertyMgr.getLicenseKeyPath());
		super.printPropertyInfo();
	}

	public HandShakeManager_HSM(String serviceId, String propPath, boolean isReload) throws INISAFENetException{
		// isReload is handed straight to PropertyManager; its effect lies there.
		this.propertyMgr = new PropertyManager(serviceId, propPath, isReload);
		verifyLicense(this.propertyMgr.getLicenseKeyPath());
		super.printPropertyInfo();
	}

	public HandShakeManager_HSM(byte[] iv, String propPath) throws INISAFENetException{
		// Cloning keeps later changes to the caller's array out of IV_SPEC, which every symmetric
		// operation in this class uses. A null iv throws NullPointerException before any settings
		// load.
		this.IV_SPEC = iv.clone();

		this.propertyMgr = new PropertyManager("HandShake_HSM_Service", propPath);
		verifyLicense(this.propertyMgr.getLicenseKeyPath());
		super.printPropertyInfo();
	}

	/**
	 * Client round 1: builds the 1101 message carrying a fresh 20-byte random for the server's
	 * initHandShake. The random is kept in the randomByte field because finalHandShakeClient later
	 * checks it against what the server sends back.
	 */
	@Override
	public byte[] initHandShakeClient(byte[] serverPhase1) throws INISAFENetException{
		byte[] ret = null;

		logger.debug("NET_InitHandShake start");

		try {

			int randomLen = 20;

			randomByte = new byte[randomLen];

			// Replaces the array allocated above; doSecureRandom returns the 20 bytes that become
			// ran1.
			randomByte = new INISecureRandom().doSecureRandom(randomLen);

			logger.debug("randomByte: "+Hex.dumpHex(randomByte));
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream      dos = new DataOutputStream(bao);


			// Layout: tag 1101, name ver\0 with length 4, then the four bytes 3001, which
			// initHandShake reads as the version value, then name ran1, length 20 and the random.
			// Ints are big-endian, so the message is 4+4+4+4+4+4+20 = 44 bytes.
			dos.write("1101".getBytes());

			dos.write("ver\0".getBytes());
			dos.writeInt(4);


			dos.write("3001".getBytes());
			dos.write("ran1".getBytes());
			dos.writeInt(randomLen);
			dos.write(randomByte);

			dos.flush();

			ret = bao.toByteArray();

			bao.close();
			dos.close();

			logger.debug("NET_InitHandShake HEX randomByte = [" + Hex.dumpHex(randomByte) + "]");
			logger.debug("NET_InitHandShake Base64 randomByte = ["+new String(Base64Util.encode(randomByte))+"]");

			logger.debug("NET_InitHandShake Origin Data(encoding x) = [" + new String(Base64Util.encode(ret)) + "]");

			byte[] base64encoded= null;

			base64encoded = Base64Util.encode(ret);

			// Base64 then URL encoding makes the bytes fit a form or query value, turning +, / and
			// = into %2B, %2F and %3D. The peer reverses this with URL decoding and then Base64
			// decoding.
			ret = URLEncoder.encode(new String(base64encoded)).getBytes();

		} catch (Exception e) {
			// Any failure, including one from the random generator, is logged and rethrown without
			// a code.
			logger.error("NET_InitHandShake ");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_InitHandShake Exception");
		}
		logger.debug("NET_InitHandShake end");

		return ret;
	}

	/**
	 * Server round 1: loads and validates the server certificate, parses the client's 1101 message
	 * and stores the client random. It answers with a 2101 message carrying the certificate, a new
	 * server random, the key generation algorithm name and a flag.
	 */
	@Override
	public byte[] initHandShake(byte[] clientPhase1) throws INISAFENetException{
		byte[] ret = null;
		byte[] certName = null;
		int certLen = 0;
		byte[] rawCert = null;
		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;
		byte[] msgType = null;
		byte[] verName = null;
		int verLen = 0;
		byte[] verByte = null;
		byte[] algName  = null;
		int    algLen   = 0;
		byte[] algByte  = null;
		byte[] flagName = null;
		int    flagLen  = 0;
		byte[] flagByte = null;
		FileInputStream fis = null;

		randomLen = 20;

		randomByte = new byte[randomLen];

		try {
			randomByte = new INISecureRandom().doSecureRandom(randomLen);
		} catch(Exception e) {
			logger.error("generate random error");
			LogUtil.writeStackTrace(logger, e);
		}

		logger.debug("Random Byte : " + randomByte.toString());

		logger.debug("NET_InitHandShake randomByte = [" + Hex.dumpHex(randomByte) + "]");

		logger.debug("NET_InitHandShake start");
		try {

			logger.debug("serverCertPath: "+propertyMgr.getServerCertFile());
			// The file is opened on every call, but the certificate is loaded into slot 1 only
			// when none is stored yet. A missing or unreadable file fails here, with the path in
			// the message.
			fis = new FileInputStream(propertyMgr.getServerCertFile());
			if (this.propertyMgr.getLocalCertificate(1) == null) {
				this.propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(fis));
			}

			fis.close();

		} catch (Exception e) {
			logger.error("fail to load serverCert");
			logger.error("serverCertPath:"+propertyMgr.getServerCertFile());
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("loadCertFromFile Exception " + propertyMgr.getServerCertFile());
		}

		if (propertyMgr.getLocalCertificate(1) != null) {
			try{
				// Validation uses the full property set; any failure becomes an
				// INISAFENetException without a code.
				INISAFENetCertUtil.validate(propertyMgr.getLocalCertificate(1), propertyMgr.getProperty());
			} catch (Exception e) {
				logger.error("ServerCert verify Exception");
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException("ServerCert verify Exception");
			}
		}

		try {
			byte[] base64decoded = null;

			base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase1)).getBytes());
			logger.debug("base64decoded = [" + Hex.dumpHex(base64decoded) + "]");


			ByteArrayInputStream   bai = new ByteArrayInputStream(base64decoded);
			DataInputStream        dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("msgType = [" + new String(msgType) + "]");

			verName = new byte[4];
			dis.readFully(verName);
			logger.debug("verName = [" + new String(verName) + "]");

			verLen = dis.readInt();
			// Each length field is checked against the bytes still unread before allocating. A
			// declared length of 100 with 24 bytes left therefore throws instead of reading past
			// the end; zero is rejected as well.
			if (verLen <= 0 || verLen > dis.available()) {
				throw new INISAFENetException("Version Length is " + verLen);
			}
			logger.debug("verLen = [" + verLen + "]");

			verByte = new byte[verLen];
			dis.readFully(verByte);
			logger.debug("verByte = [" + new String(verByte) + "]");

			logger.debug("loadCertificate start");
			if (propertyMgr.getLocalCertificate(1) == null) {
				throw new INISAFENetException("ServerCert is null.");
			} // end of if ()
			// The stored certificate is serialized for the reply and then parsed back into slot 1
			// from those same bytes.
			rawCert = propertyMgr.getLocalCertificate(1).getEncoded();

			logger.debug("rawCert = [" + rawCert + "]");

			certLen = rawCert.length;
			propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(rawCert));
			logger.debug("loadCertificate end");

			//Random
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("randomName = [" + new String(randomName) + "]");

			randomLen = dis.readInt();
			if (randomLen <= 0 || randomLen > dis.available()) {
				throw new INISAFENetException("Random Length is " + randomLen);
			}
			logger.debug("randomLen = [" + randomLen + "]");

			randomByte = new byte[randomLen];
			dis.readFully(randomByte);

			logger.debug("NET_InitHandShake randomByte = [" + Hex.dumpHex(randomByte) + "]");

			// Kept for updateHandShake, which copies its first 20 bytes into the combined random.
			client_rand = randomByte;

			algName  = "alg\0".getBytes();
			algByte = propertyMgr.getKeyGenAlg().getBytes();
			algLen = algByte.length;

			flagName = "enc\0".getBytes();
			// Fixed flag value sent under the name enc\0; it is four bytes long, so flagLen is 4.
			flagByte = "0011".getBytes();
			flagLen = flagByte.length;

			// Bytes left after the last field mean a malformed message. This throws code 100, but
			// the catch below rewraps it as code 101.
			if (dis.available() > 0) {
				logger.error("out of data length: "+dis.available());
				throw new INISAFENetException("out of data length", "100");
			}

			bai.close();
			dis.close();

		} catch (Exception e) {
			logger.error("NET_UpdateHandShake clientPhase1: "+Hex.dumpHex(clientPhase1));
			logger.error("serverCert: "+Hex.dumpHex(rawCert));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_UpdateHandShake Exception", "101");
		}

		try {

			randomLen = 20;

			randomByte = new byte[randomLen];

			// A new 20-byte server random, ran2, kept in server_rand so updateHandShake can check
			// that the client encrypted exactly this value.
			randomByte = new INISecureRandom().doSecureRandom(randomLen);

			logger.debug("NET_InitHandShake randomString = [" + randomByte.toString() + "]");

			logger.debug("NET_InitHandShake randomByte = [" + Hex.dumpHex(randomByte) + "]");

			server_rand = randomByte;

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream      dos = new DataOutputStream(bao);

			// Reply layout, with every length as a big-endian int: tag 2101; scrt with the
			// certificate; ran2 with 20 random bytes; alg\0 with the key generation algorithm
			// name; enc\0 with the four-byte flag.
			dos.write("2101".getBytes());

			//Server Cert
			dos.write("scrt".getBytes());
			dos.writeInt(certLen);
			dos.write(rawCert);

			//Random
			dos.write("ran2".getBytes());
			dos.writeInt(randomLen);
			dos.write(server_rand);

			dos.write(algName);
			dos.writeInt(algLen);
			dos.write(algByte);

			dos.write(flagName);
			dos.writeInt(flagLen);
			dos.write(flagByte);

			dos.flush();

			ret = bao.toByteArray();

			bao.close();
			dos.close();

			logger.debug("ret = [" + ret + "]");

			byte[] base64encoded= null;

			base64encoded = Base64Util.encode(ret);

			ret = URLEncoder.encode(new String(base64encoded)).getBytes();

		} catch (Exception e) {
			logger.error("NET_InitHandShake Exception");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_InitHandShake Exception", "101");
		}
		logger.debug("NET_InitHandShake end");
		return ret;

	}

	/**
	 * Client round 2: parses the server's 2101 reply, validates the server certificate against the
	 * configured DN and creates the session key. It encrypts the key with the server's public key
	 * and the server random with the session key. The 1102 reply lets the server recover the key
	 * and check that both sides share it.
	 */
	@Override
	public byte[] updateHandShakeClient(byte[] serverPhase2) throws INISAFENetException{
		byte[] ret = null;

		byte[] msgType  = null;
		byte[] certName = null;
		int    certLen  = 0;
		byte[] rawCert  = null;
		byte[] randomName = null;
		int    randomLen  = 0;
		byte[] randomByte = null;
		byte[] algName  = null;
		int    algLen   = 0;
		byte[] alg      = null;
		byte[] flagName = null;
		int    flagLen  = 0;
		byte[] flag     = null;
		int    encSessionKeyLen = 0;
		byte[] encSessionKey = null;
		int    encDataLen = 0;
		byte[] encData = null;

		try {

			logger.debug("NET_UpdateHandShake start");

			byte[] base64decoded = null;

			base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase2)).getBytes());

			logger.debug("NET_UpdateHandShake Origin Data (encoding x) = [" + Hex.dumpHex(base64decoded) + "]");

			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream      dis = new DataInputStream(bai);

			//Phase2 ID
			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("NET_UpdateHandShake msgType = [" + new String(msgType) + "]");

			//Server Cert
			certName = new byte[4];
			dis.readFully(certName);
			logger.debug("NET_UpdateHandShake certName = [" + new String(certName) + "]");

			certLen = dis.readInt();
			// Unlike initHandShake, these checks let a length of zero through; negative lengths
			// and lengths beyond the unread bytes throw.
			if (certLen < 0 || certLen > dis.available()) {
				throw new INISAFENetException("Cert Length is " + certLen);
			}
			logger.debug("NET_UpdateHandShake certLen = [" + certLen + "]");

			rawCert = new byte[certLen];
			dis.readFully(rawCert);

			logger.debug("NET_UpdateHandShake rawCert = [" + Hex.dumpHex(rawCert) + "]");

			//convert to asn1 cert
			logger.debug("NET_UpdateHandShake loadCertificate start");
			// The received certificate replaces slot 1, so its public key is the one used below to
			// encrypt the session key. A false result from validate stops the handshake.
			propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(rawCert));
			if (!INISAFENetCertUtil.validate(propertyMgr.getLocalCertificate(1), propertyMgr, propertyMgr.getCertVerifyDN())) {
				throw new INISAFENetException("ServerCert verify Exception");
			}
			logger.debug("NET_UpdateHandShake received server cert : " + propertyMgr.getLocalCertificate(1));
			logger.debug("NET_UpdateHandShake loadCertificate end");

			// Random
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("NET_UpdateHandShake randomName = [" + new String(randomName) + "]");

			randomLen = dis.readInt();
			if (randomLen < 0 || randomLen > dis.available()) {
				throw new INISAFENetException("Random Length is " + randomLen);
			}
			logger.debug("NET_UpdateHandShake randomLen = [" + randomLen + "]");

			randomByte = new byte[randomLen];
			dis.readFully(randomByte);
			logger.debug("NET_UpdateHandShake randomByte2 = [" + Hex.dumpHex(randomByte) + "]");
			logger.debug("NET_UpdateHandShake randomByte2 = [" + new String(Base64Util.encode(randomByte)) + "]");

			// The server random becomes nonce. It is sent back encrypted in this round and
			// compared again in finalHandShakeClient.
			nonce = randomByte;

			// PN_ALG
			algName = new byte[4];
			dis.readFully(algName);
			logger.debug("NET_UpdateHandShake algName = [" + new String(algName) + "]");

			algLen = dis.readInt();
			if (algLen < 0 || algLen > dis.available()) {
				throw new INISAFENetException("Algorithm Length is null. ");
			}
			logger.debug("NET_UpdateHandShake algLen = [" + algLen + "]");

			alg = new byte[algLen];
			dis.readFully(alg);
			logger.debug("NET_UpdateHandShake alg = [" + new String(alg) + "]");

			// PN_FLAG
			flagName = new byte[4];
			dis.readFully(flagName);
			logger.debug("NET_UpdateHandShake flagName = [" + new String(flagName) + "]");

			flagLen = dis.readInt();
			if (flagLen < 0 || flagLen > dis.available()) {
				throw new INISAFENetException("Flag Length is " + flagLen);
			}
			logger.debug("NET_UpdateHandShake flagLen = [" + flagLen + "]");

			flag = new byte[flagLen];
			dis.readFully(flag);
			logger.debug("NET_UpdateHandShake flag = [" + new String(flag) + "]");

			// Extra bytes after the flag field reject the message.
			if (dis.available() > 0) {
				throw new INISAFENetException("out of data length");
			}

			bai.close();
			dis.close();

		} catch (Exception e) {
			// Failures are logged with the raw input, certificate and nonce, then rethrown without
			// a code.
			logger.error("NET_UpdateHandShake serverPhase2: "+Hex.dumpHex(serverPhase2));
			logger.error("serverCert: "+Hex.dumpHex(rawCert));
			logger.error("nonce: "+Hex.dumpHex(nonce));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_UpdateHandShake Exception");
		}

		SecretKey sessionKey = null;
		try
		{
			logger.debug("NET_UpdateHandShake makeSessionKey start");
			// makeSessionKey also stores the key in the sessionKey field, which later rounds and
			// encrypt/decrypt read; this method works with the returned copy.
			sessionKey = makeSessionKey();
			logger.debug("NET_UpdateHandShake makeSessionKey end");

			logger.debug("NET_UpdateHandShake sessionKey encrypt start");

			logger.debug("NET_UpdateHandShake sessionKeyEncryptAlg ["+propertyMgr.getSessionKeyEncryptAlg()+"]");
			// Asymmetric encryption with the server certificate's public key, so only the holder
			// of the matching private key can recover the session key.
			encSessionKey = new INICipher().Asymmetric_encrypt(
											propertyMgr.getLocalCertificate(1).getPublicKey(),
											propertyMgr.getSessionKeyEncryptAlg(),
											sessionKey.getEncoded());
			encSessionKeyLen = encSessionKey.length;
			logger.debug("NET_UpdateHandShake encrypted sessionKey ["+Hex.dumpHex(encSessionKey)+"]");
			logger.debug("NET_UpdateHandShake encrypted sessionKey ["+new String(Base64Util.encode(encSessionKey))+"]");
			logger.debug("NET_UpdateHandShake sessionKey encrypt end");
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_UpdateHandShake encrypt error");
		}

		try {
			logger.debug("NET_UpdateHandShake randomByte2(nonce) encrypt start");
			logger.debug("nonce: "+new String(nonce));
			logger.debug("nonce(base64)"+new String(Base64Util.encode(nonce)));
			// Encrypting the server's random with the new key lets the server confirm the client
			// holds the key it just sent; updateHandShake decrypts it and compares.
			encData = new INICipher().Symmetric_encrypt(sessionKey,
							IV_SPEC,
							propertyMgr.getDataEncryptAlg(),
							nonce);

			encDataLen = encData.length;
			logger.debug("NET_UpdateHandShake encrypted randomString ["+Hex.dumpHex(encData)+"]");
			logger.debug("NET_UpdateHandShake encrypted randomByte2 ["+new String(Base64Util.encode(encData))+"]");
			logger.debug("NET_UpdateHandShake nonce encrypt end");
		} catch (Exception e) {
			logger.error("NET_UpdateHandShake nonce:"+Hex.dumpHex(nonce), e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("nonce encyrpt error");
		}

		try {
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

				// Reply layout: tag 1102, then er2\0 with the encrypted nonce, then esk\0 with the
				// encrypted session key, each after a big-endian int length. The server reads them
				// in this order.
				dos.write("1102".getBytes());

				// Nonce
				dos.write("er2\0".getBytes());
				dos.writeInt(encDataLen);
				dos.write(encData);

				// sessionKey
				dos.write("esk\0".getBytes());
				dos.writeInt(encSessionKeyLen);
				dos.write(encSessionKey);

				dos.flush();

			ret = bos.toByteArray();
			logger.debug("NET_UpdateHandShake Origin Data ["+ Hex.dumpHex(ret) + "]");
			logger.debug("NET_UpdateHandShake Base64 Origin Data [" + new String(Base64Util.encode(ret)) + "]");
			logger.debug("NET_UpdateHandShake end");

			bos.close();
			dos.close();

			byte[] base64encoded= null;

			base64encoded = Base64Util.encode(ret);

			ret = URLEncoder.encode(new String(base64encoded)).getBytes();

		} catch (Exception e) {
			logger.error("data stream error", e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("data stream error");
		}

		return ret;

	}

		/**
		 * Generates a new symmetric key for the configured key generation algorithm, stores it in
		 * the sessionKey field and returns it. Any failure becomes an INISAFENetException.
		 */
		private SecretKey makeSessionKey() throws INISAFENetException {
		try {

			logger.debug("keyGenAlg: "+propertyMgr.getKeyGenAlg());
			sessionKey = new INICipher().Symmetric_makeSessionKey(propertyMgr.getKeyGenAlg());


		} catch (Exception e) {
			logger.error("keyGenAlg: "+propertyMgr.getKeyGenAlg());
			logger.error("make SessionKey error", e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot make a session key");
		}
		return sessionKey;
	}

	/**
	 * Server round 2: parses the client's 1102 message, recovers the session key with the local
	 * private key and checks that the decrypted er2 value equals server_rand. It answers with a
	 * 2102 message holding the encryption of client_rand followed by server_rand. initHandShake
	 * must have run on this instance so that both randoms are set.
	 */
	@Override
	public byte[] updateHandShake(byte[] clientPhase2) throws INISAFENetException{
		byte[] ret = null;
		byte[] msgType  = null;
		byte[] randomName = null;
		int    randomLen  = 0;
		byte[] randomByte = null;
		byte[] skName  = null;
		int    skLen  = 0;
		byte[] skByte  = null;
		// 40 bytes: 20 from client_rand followed by 20 from server_rand.
		byte[] random12 = new byte[40];
		byte[] enc_rand = null;



		try {
			byte[] base64decoded = null;

			base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase2)).getBytes());

			logger.debug("base64decoded = [" + Hex.dumpHex(base64decoded) + "]");

			ByteArrayInputStream   bai = new ByteArrayInputStream(base64decoded);
			DataInputStream        dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("msgType = [" + new String(msgType) + "]");

			//Random
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("randomName = [" + new String(randomName) + "]");

			randomLen = dis.readInt();
			// Zero-length fields pass these checks; a negative or oversized length throws and is
			// reported as code 101.
			if (randomLen < 0 || randomLen > dis.available()) {
				throw new INISAFENetException("Random Length is " + randomLen);
			}
			logger.debug("randomLen = [" + randomLen + "]");

			enc_rand = new byte[randomLen];
			dis.readFully(enc_rand);
			logger.debug("NET_InitHandShake enc_rand = [" + Hex.dumpHex(enc_rand) + "]");

			skName = new byte[4];
			dis.readFully(skName);
			logger.debug("skName = [" + new String(skName) + "]");

			skLen = dis.readInt();
			if (skLen < 0 || skLen > dis.available()) {
				throw new INISAFENetException("encrypted SessionKey Length is " + skLen);
			}
			logger.debug("skLen = [" + skLen + "]");

			skByte = new byte[skLen];
			dis.readFully(skByte);
			logger.debug("skByte = [" + new String(skByte) + "]");

			if (dis.available() > 0) {
				logger.error("out of data length: "+dis.available());
				throw new INISAFENetException("out of data length", "100");
			}
			bai.close();
			dis.close();
		} catch (Exception e) {
			logger.error("NET_UpdateHandShake clientPhase2:"+Hex.dumpHex(clientPhase2), e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_UpdateHandShake Exception", "101");
		}

		logger.debug("NET_InitHandShake start");
		ByteArrayInputStream   bai = null;
		DataInputStream        dis = null;

		bai = new ByteArrayInputStream(clientPhase2);
		dis = new DataInputStream(bai);

		byte[] rawSessionKey = null;

		try {
			logger.debug("decrypt is encrypt sessionKey start");

			// Passes the esk bytes, the session-key encryption algorithm and index 1 to the
			// superclass helper; its result is used as the raw session key.
			rawSessionKey = super.recurrenceDecryptLocalPrivateKey(propertyMgr.getSessionKeyEncryptAlg(), null,
					skByte, 1,false);


			logger.debug("decrypt is encrypt sessionKey end");

			//makeSessionkey
			sessionKey = new INICipher().Symmetric_makeSessionKey(rawSessionKey, propertyMgr.getKeyGenAlg());

		} catch (Exception e) {

			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("endHandShake error", "203");

		} finally {
			try {
				dis.close();
			} catch (Exception e) {

			}
			try {
				bai.close();
			} catch (Exception e) {

			}
		}


		try{

			logger.debug("random decrypt start");

			/** Random byte */
			randomByte = new INICipher().Symmetric_decrypt(sessionKey,
								IV_SPEC,
								propertyMgr.getDataEncryptAlg(),
								enc_rand);
			// memcmp returns 0 only when both arrays have equal length and contents, so a wrong
			// session key or altered er2 value stops the handshake here with code 203.
			if (this.memcmp(randomByte, server_rand) != 0) {
				throw new INISAFENetException("random is not equals");
			}
			randomLen = randomByte.length;
			logger.debug("randomByte: "+Hex.dumpHex(randomByte));

			logger.debug("random decrypt end");
		}catch(Exception e){
			logger.error("random decrypt error", e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("random decrypt error", "203");
		}


		logger.debug("NET_UpdateHandShake client_rand = ["+ Hex.dumpHex(client_rand) + "]");
		logger.debug("NET_UpdateHandShake server_rand = ["+ Hex.dumpHex(server_rand) + "]");

		// arraycopy needs at least 20 bytes in each random; a shorter client_rand throws an
		// unchecked IndexOutOfBoundsException that is not wrapped. With client random A and server
		// random B, random12 becomes A[0..19] followed by B[0..19].
		System.arraycopy(client_rand, 0, random12, 0, 20);
		logger.debug("NET_UpdateHandShake random12 = ["+ Hex.dumpHex(random12) + "]");
		System.arraycopy(server_rand, 0, random12, 20, 20);
		logger.debug("NET_UpdateHandShake random12 = ["+ Hex.dumpHex(random12) + "]");


		try{
			logger.debug("random12 encrypt start");

			/** enc(random1+ random2) byte */

			//Enc(Rand1+ Rand2)
			randomByte = new INICipher().Symmetric_encrypt(sessionKey,
					IV_SPEC,
					propertyMgr.getDataEncryptAlg(),
					random12);			randomLen = randomByte.length;
			logger.debug("randomByte: "+Hex.dumpHex(randomByte));
			logger.debug("random12 encrypt end");
        } catch(Exception e){
			logger.error("random decrypt error");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("random decrypt error", "203");
        }

		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream      dos = new DataOutputStream(bao);

			// Reply layout: tag 2102, then name er12 with a big-endian length and the ciphertext
			// of the 40-byte combined random.
			dos.write("2102".getBytes());

			//enc(random1+random2)
			dos.write("er12".getBytes());
			dos.writeInt(randomLen);
			dos.write(randomByte);

			dos.flush();
			ret = bao.toByteArray();

			bao.close();
			dos.close();

			logger.debug("ret = [" + ret + "]");

			byte[] base64encoded= null;

			base64encoded = Base64Util.encode(ret);

			ret = URLEncoder.encode(new String(base64encoded)).getBytes();

		}catch (Exception e){
			logger.error("random decrypt error");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("random decrypt error", "203");
		}

		return ret;

	}

	/**
	 * Client round 3: decrypts the server's er12 payload, splits it into two 20-byte halves and
	 * checks them against the client's own ran1 and the server random held in nonce. Only if both
	 * match does it return a 1103 message carrying the encrypted text Handshake succeeded;
	 * otherwise it throws code 101.
	 */
	@Override
	public byte[] finalHandShakeClient(byte[] serverPhase3) throws INISAFENetException{

		byte[] randomName = null;
		int    randomLen  = 0;
		byte[] randomByte2 = null;
		byte[] msgType = null;
		byte[] data = null;
		try {
			logger.debug("NET_FinalHandShake start");

			byte[] base64decoded = null;

			base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase3)).getBytes());

			logger.debug("NET_FinalHandShake Origin received data = [" + Hex.dumpHex(base64decoded) + "]");

			ByteArrayInputStream   bai = new ByteArrayInputStream(base64decoded);
			DataInputStream        dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("NET_FinalHandShake msgType = [" + new String(msgType) + "]");

			//Random Data
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("NET_FinalHandShake randomName = [" + new String(randomName) + "]");

			randomLen = dis.readInt();
			// Here a zero length is rejected, as is any length larger than the bytes still unread.
			if (randomLen <= 0 || randomLen > dis.available()) {
				throw new INISAFENetException("Rnadom Length is " + randomLen);
			}
			logger.debug("NET_FinalHandShake randomLen = [" + randomLen + "]");

			randomByte2 = new byte[randomLen];
			dis.readFully(randomByte2);

			logger.debug("NET_FinalHandShake enc rand1+rand2 = [" + Hex.dumpHex(randomByte2) + "]");
			logger.debug("NET_FinalHandShake enc rand1+rand2 = [" + new String(Base64Util.encode(randomByte2)) + "]");

			if (dis.available() > 0) {
				throw new INISAFENetException("out of data length", "100");
			}
			bai.close();
			dis.close();
		} catch (Exception e) {
			logger.error("NET_FinalHandShake serverPhase3: "+Hex.dumpHex(serverPhase3));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_FinalHandShake Exception", "101");
		}

		// Decryption uses the session key made in updateHandShakeClient; a wrong key or corrupt
		// data fails here as code 101.
		try{
			/** sessionKey 이용하여 Key의 소유검증 */
			data = new INICipher().Symmetric_decrypt(sessionKey, IV_SPEC,
					  propertyMgr.getDataEncryptAlg(), randomByte2);

				logger.debug("FinalHandShake this.random1 = ["+ Hex.dumpHex(randomByte) + "]");
			logger.debug("FinalHandShake decrypt session key : "+sessionKey.getAlgorithm());

		}catch(Exception e){
			logger.error("NET_FinalHandShake Error: enc(rand1+rand2) decrypt fail");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_FinalHandShake Exception : enc random decrypt fail", "101");
		}

		logger.debug("data = [" + Hex.dumpHex(data) + "]");
		logger.debug("this.randomByte = [" + Hex.dumpHex(randomByte) + "]");

		byte[] server_random = new byte[20];
		byte[] client_random = new byte[20];

		// The decrypted data must hold at least 40 bytes. Bytes 0 to 19 are compared with the
		// client random and bytes 20 to 39 with the server random; anything past 40 is ignored,
		// and fewer than 40 throws an unchecked IndexOutOfBoundsException.
		System.arraycopy(data, 0, client_random, 0, 20);
		System.arraycopy(data, 20, server_random, 0, 20);
		logger.debug("client_random = ["+ Hex.dumpHex(client_random) + "]");
		logger.debug("server_random = ["+ Hex.dumpHex(server_random) + "]");

		// The client random is checked first, so a mismatch there is reported before the nonce is
		// looked at. initHandShakeClient must have run on this instance, or randomByte is null.
		if (this.memcmp(randomByte, client_random) == 0) {
			if (this.memcmp(nonce, server_random) == 0) {
				int encDataLen = 0;
				byte[] encData = null;
				byte[] ret = null;
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				try {
					logger.debug("nonce encrypt start");
					logger.debug("IV: "+Hex.dumpHex(IV_SPEC));
					logger.debug("dataEncryptAlg: "+propertyMgr.getDataEncryptAlg());

					// The fixed text Handshake succeeded is what finalHandShake on the server
					// decrypts and compares, so both sides must keep it identical.
					encData = new INICipher().Symmetric_encrypt(
									this.sessionKey,
									IV_SPEC,
									propertyMgr.getDataEncryptAlg(),
									"Handshake succeeded".getBytes());
					encDataLen = encData.length;
					logger.debug("nonce encrypt end");

				} catch (Exception e) {
					logger.error("NET_FinalHandShake nonce:" + Hex.dumpHex(this.nonce), e);
					LogUtil.writeStackTrace(logger, e);
					throw new INISAFENetException("nonce encyrpt error", "103");
				}

				try {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);

						// Reply layout: tag 1103, then res\0 with a big-endian length and the
						// ciphertext.
						dos.write("1103".getBytes());

						// Result
						dos.write("res\0".getBytes());
						dos.writeInt(encDataLen);
						dos.write(encData);


					ret = bos.toByteArray();
					logger.debug("NET_FinalHandShake end");

					bos.close();
					dos.close();

					byte[] base64encoded= null;

					base64encoded = Base64Util.encode(ret);

					ret = URLEncoder.encode(new String(base64encoded)).getBytes();

					// This return is the only normal exit from the method; every other path
					// throws.
					return ret;

				} catch (Exception e) {
					logger.error("data stream error", e);
					LogUtil.writeStackTrace(logger, e);
					throw new INISAFENetException("data stream error", "104");
				}

			} else {
				logger.error("nonce: "+Hex.dumpHex(nonce));
				logger.error("server_random: "+Hex.dumpHex(server_random));
				logger.error("NET_FinalHandShake Error: nonce is not equals");
				throw new INISAFENetException("NET_FinalHandShake Exception", "101");
			} // end of if ()
		} else {
			logger.error("randomByte: "+Hex.dumpHex(randomByte));
			logger.error("client_random: "+Hex.dumpHex(client_random));
			logger.error("NET_FinalHandShake Error: randomByte is not equals");
			throw new INISAFENetException("NET_FinalHandShake Exception", "101");
		} // end of if ()

	}

	/**
	 * Server round 3: parses the client's 1103 message and decrypts the res value with the session
	 * key. It returns 1 when that value reads exactly Handshake succeeded and 0 for any other
	 * text. Parse failures throw code 101 and decryption failures code 203.
	 */
	@Override
	public int finalHandShake(byte[] clientPhase3) throws INISAFENetException{
		int ret = -1;
		byte[] msgType = null;
		byte[] resName = null;
		int    resLen  = 0;
		byte[] resByte = null;
		byte[] enc_resByte = null;
		byte[] base64decoded = null;

		try {
			logger.debug("clientPhase3: "+new String(clientPhase3));
			base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase3)).getBytes());
			logger.debug("base64decoded = [" + Hex.dumpHex(base64decoded) + "]");

			ByteArrayInputStream   bai = new ByteArrayInputStream(base64decoded);
			DataInputStream        dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("msgType = [" + new String(msgType) + "]");

			//Result
			resName = new byte[4];
			dis.readFully(resName);
			logger.debug("resName = [" + new String(resName) + "]");

			resLen = dis.readInt();
			// A zero-length result passes this check; the decryption below then decides.
			if (resLen < 0 || resLen > dis.available()) {
				throw new INISAFENetException("Response Message Length is " + resLen);
			}
			logger.debug("resLen = [" + resLen + "]");

			enc_resByte = new byte[resLen];
			dis.readFully(enc_resByte);
			logger.debug("NET_FinalHandShake enc_resByte = [" + Hex.dumpHex(enc_resByte) + "]");

			if (dis.available() > 0) {
				throw new INISAFENetException("out of data length", "100");
			}
			bai.close();
			dis.close();
		} catch (Exception e) {
			logger.error("NET_FinalHandShake clientPhase3:"+Hex.dumpHex(clientPhase3), e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_FinalHandShake Exception", "101");
		}

		logger.debug("NET_FinalHandShake start");
		try{
			logger.debug("res decrypt start");

			/** Result Byte */
			resByte = new INICipher().Symmetric_decrypt(sessionKey,
								IV_SPEC,
								propertyMgr.getDataEncryptAlg(),
								enc_resByte);
			resLen = resByte.length;
			// The decrypted bytes become a String in the platform default charset before the
			// exact, case-sensitive comparison.
			String res = new String(resByte);
			logger.debug("res = ["+ res  +"]");

			 /** Result message */
			if(res.equals("Handshake succeeded")){
				ret = 1;
			} else{
				ret = 0;
			}

			logger.debug("res decrypt end");
		}catch(Exception e){
			logger.error("res decrypt error", e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("res decrypt error", "203");
		}

		logger.debug("ret = ["+ ret +"]");
		return ret;

	}

	 /**
	  * Wraps encrypt(byte[]) with format conversion. For ZIP_ENCBASE128 the data is compressed by
	  * ConvUtil, encrypted, then converted with ENCBASE128. Any other format is encrypted first
	  * and the ciphertext converted by that format name. A null format throws NullPointerException
	  * at the comparison.
	  */
	 @Override
	 public byte[] encrypt(String format, byte[] data) throws INISAFENetException{

	        logger.debug("format: "+format);
	        logger.debug("data: "+Hex.dumpHex(data));
	        byte[] encData = null;

	        if ( format.equals("ZIP_ENCBASE128")) {        //Data 압축 하고 암호화
	            encData = ConvUtil.enc_cnv("ZIP",data);
	            encData = this.encrypt(encData);
	            encData = ConvUtil.enc_cnv("ENCBASE128",encData);
	        }else {
	            encData = this.encrypt(data);
	            encData = ConvUtil.enc_cnv(format,encData);
	        }
	        logger.debug("encData: "+Hex.dumpHex(encData));
	        return encData;
	}

	/**
	 * Encrypts with the session key, the IV_SPEC array shared with every other symmetric call, and
	 * the configured data algorithm. A finished handshake is needed so sessionKey is set; any
	 * failure is code 103.
	 */
	@Override
	public byte[] encrypt(byte[] data) throws INISAFENetException{
		byte[] encData = null;

		try{
			logger.debug("NET_Encrypt start");

			encData = new INICipher().Symmetric_encrypt(this.sessionKey,
							IV_SPEC,
							this.propertyMgr.getDataEncryptAlg(),
							data);

			logger.debug("encData: "+Hex.dumpHex(encData));

			logger.debug("NET_Encrypt end");
		} catch (Exception e) {
			logger.error("NET_Encrypt encData:"+Hex.dumpHex(encData));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("NET_Encrypt error", "103");
		}

		return encData;
	}

	/**
	 * Mirror of encrypt(String, byte[]): DECBASE128_UNZIP decodes, decrypts and then decompresses,
	 * undoing ZIP_ENCBASE128. Any other format is converted back by ConvUtil first and then
	 * decrypted, so both sides must use the same format name.
	 */
	@Override
	public byte[] decrypt(String format, byte[] data) throws INISAFENetException{

	        logger.debug("format: "+format);
	        logger.debug("data: "+Hex.dumpHex(data));
	        byte[] decData = null;

	        if( format.equals("DECBASE128_UNZIP")) {        //Data 디코드 하고 복호화 후 압축 해제
	            decData = ConvUtil.dec_cnv("DECBASE128",data);
	            decData = this.decrypt(decData);
	            decData = ConvUtil.dec_cnv("UNZIP",decData);
	        }else{
	            decData = ConvUtil.dec_cnv(format, data);
	            decData = this.decrypt(decData);
	        }
	        logger.debug("decData: "+Hex.dumpHex(decData));
	        return decData;
	}

	/**
	 * Decrypts with the same session key, IV_SPEC and data algorithm as encrypt(byte[]); any
	 * failure is rethrown with code 103.
	 */
	@Override
	public byte[] decrypt(byte[] data) throws INISAFENetException{

		int    decDataLen = 0;
		byte[] decData = null;
		try{
			logger.debug("NET_Decrypt start");

			decData = new INICipher().Symmetric_decrypt(this.sessionKey,
									IV_SPEC,
									this.propertyMgr.getDataEncryptAlg(),
									data);
			decDataLen = decData.length;
			logger.debug("decData: "+Hex.dumpHex(decData));
			logger.debug("NET_Decrypt end");
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("nonce encyrpt error", "103");
		}

		return decData;
	}

	/**
	 * Starts the untagged exchange: loads the server certificate from its file if slot 1 is empty
	 * and picks a random nonce. It returns the encoded certificate and the nonce, each after a
	 * big-endian int length, as raw bytes with no Base64 or URL encoding. The nonce field must
	 * keep its value until endHandShake checks it.
	 */
	@Override
	public byte[] startHandSahke() throws INISAFENetException{
		byte[] ret= null;

		logger.debug("startHandShake start");
		try {
			logger.debug("serverCertPath: "+propertyMgr.getServerCertFile());

			if (this.propertyMgr.getLocalCertificate(1) == null) {
				this.propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificateFromFile(this.propertyMgr.getServerCertFile()));
			}
		} catch (Exception e) {
			logger.error("serverCertPath: "+propertyMgr.getServerCertFile());
			logger.error("serverCert:"+propertyMgr.getLocalCertificate(1));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("loadCertFromFile Exception " + propertyMgr.getServerCertFile());
		}

		try{
			byte[] rawCert = propertyMgr.getLocalCertificate(1).getEncoded();

			int certLen = rawCert.length;

			int randomLen = 16;
			byte[] randomByte = new byte[randomLen];


			randomByte = new INISecureRandom().doSecureRandom();

			// Stored in nonce so endHandShake can compare it with what the peer returns encrypted
			// under the session key.
			nonce = randomByte;

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream      dos = new DataOutputStream(bao);

			dos.writeInt(certLen);
			dos.write(rawCert);


			dos.writeInt(randomLen);
			dos.write(randomByte);


			dos.flush();

			ret = bao.toByteArray();
			logger.debug("startHandShake start");

			bao.close();
			dos.close();

		} catch(Exception e){
			logger.error("startHandSahke Error");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("startHandSahke Error","201");
		}

		return ret;
	}

	/**
	 * Finishes the untagged exchange. It loads the private key from the configured file and
	 * password, then reads an int-prefixed encrypted session key and an int-prefixed encrypted
	 * nonce from the raw input. It recovers the session key with the private key and checks the
	 * decrypted nonce against the one from startHandSahke. On success it creates the session used
	 * by createSession and returns that session's encryption of ok.
	 */
	@Override
	public byte[] endHandShake(byte[] clientPhase1) throws INISAFENetException {

		try{
			if (propertyMgr.getPrivateKeyFile() == null) {
				logger.debug("load private key start");
			} // end of if ()

			logger.debug("privateKeyPath: "+propertyMgr.getPrivateKeyFile());
			// The private key is reloaded from the file on every call, replacing any stored one; a
			// load failure is code 301.
			propertyMgr.setLocalPrivateKey(INIHandlerKeyPair.loadPrivateKey(propertyMgr.getPrivateKeyFile(),propertyMgr.getPrivateKeyPassword()));

			logger.debug("load private key end");
		} catch(Exception e){
			logger.error("privateKeyPath: "+propertyMgr.getPrivateKeyFile());
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot load a private key","301");
		}

		ByteArrayInputStream   bai = null;
		DataInputStream        dis = null;

		bai = new ByteArrayInputStream(clientPhase1);
		dis = new DataInputStream(bai);

		byte[] rawSessionKey = null;

		try {
			int encSessionKeyLen = dis.readInt();
			byte[] encSessionKey = null;
			// A length of zero, or more than the unread bytes, is rejected before allocating. Any
			// failure in this block, private key decryption included, is code 203.
			if (encSessionKeyLen <= 0 || encSessionKeyLen > dis.available()) {
				throw new INISAFENetException("encrypted SessionKey Length is " + encSessionKeyLen);
			}
			encSessionKey = new byte[encSessionKeyLen];
			dis.readFully(encSessionKey);

				logger.debug("decrypt is encrypt sessionKey start");
			rawSessionKey = new INICipher().Asymmetric_decrypt(this.propertyMgr.getLocalPrivateKey(1),
						propertyMgr.getSessionKeyEncryptAlg(),
						encSessionKey);

			logger.debug("decrypt is encrypt sessionKey start");

			logger.debug("keyGenAlg: "+propertyMgr.getKeyGenAlg());
			// The recovered raw bytes become the session key for the configured key generation
			// algorithm. It is stored in the field for the nonce check below and for session
			// creation.
			sessionKey = new INICipher().Symmetric_makeSessionKey(rawSessionKey, propertyMgr.getKeyGenAlg());


		} catch(Exception e){
			logger.error("keyGenAlg: "+propertyMgr.getKeyGenAlg());
			logger.error("endHandShake error");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("endHandShake error","203");
		}

		try {
			int encNonceLen = dis.readInt();
			byte[] encNonce = null;
			if (encNonceLen <= 0 || encNonceLen > dis.available()) {
				throw new INISAFENetException("encrypted Nonce Length is " + encNonceLen);
			}
			encNonce = new byte[encNonceLen];
			dis.readFully(encNonce);
			// The nonce is decrypted through a temporary INISAFENetSession built on the new key. A
			// mismatch in length or content throws and is reported as code 204 with the cause
			// attached.
			if (this.memcmp(new INISAFENetSession(this.sessionKey).decrypt(encNonce), nonce) != 0) {
				throw new INISAFENetException("nonce is not equals");
			}
		} catch(Exception e){
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("endHandSahke Exception", "204",e);
		} finally{
			try {
				dis.close();
			} catch(Exception e){

			}
			try{
				bai.close();
			} catch(Exception e){

			}
		}


		// Reached only once the nonce check has passed, so createSession keeps failing until an
		// exchange of this kind succeeds.
		this.session = new INISAFENetSession(this.sessionKey);

		return this.session.encrypt("ok".getBytes());
	}

	/**
	 * Returns the session built by endHandShake. The tagged rounds never set it, so after them
	 * alone this throws code 301.
	 */
	@Override
	public INISAFENetSession createSession() throws INISAFENetException {
		logger.debug("createSession start");
		if (this.session == null) {
			logger.error("create session error");
			throw new INISAFENetException("create session error","301");
		} // end of if ()
		logger.debug("createSession end");
		return this.session;
	}

	/**
	 * Returns the length difference if the lengths differ, else the difference of the first
	 * unequal signed bytes, else 0. For example, {1,2,3} against {1,2} gives 1, and {1,2} against
	 * {1,5} gives -3. A byte 0x80 against 0x01 gives -128 - 1 = -129, since Java bytes are signed.
	 * Callers in this class only test for 0; a null argument throws NullPointerException.
	 */
	@Override
	public int memcmp(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return a.length - b.length;
		} // end of if ()

		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return a[i] - b[i];
			} // end of if ()
		} // end of for ()

		return 0;
	}

}
