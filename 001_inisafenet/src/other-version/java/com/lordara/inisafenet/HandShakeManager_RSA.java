/*
 * Runs both sides of a handshake that sets up a symmetric session key using the RSA public key in
 * the server certificate. The server calls initHandShake on the client's first packet. It
 * validates its configured certificate, reads the client's version and random, and replies with
 * its PEM public key, a new 20-byte server random, the data cipher name and the encoding flag. The
 * client calls updateHandShakeClient on that reply. It adopts the server's cipher and encoding
 * flag, makes a session key, encrypts that key with the server public key, and encrypts the
 * received server random with the session key. Each packet starts with a 4-byte message type,
 * followed by fields made of a 4-byte tag, a big-endian int length and that many bytes, then
 * Base64- and URL-encoded; the randoms, nonce and session key are kept in inherited fields.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.INISAFENetCertUtil;
import com.lordara.inisafenet.util.INISAFENetCryptoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

public class HandShakeManager_RSA extends HandShakeManager {

	private static final long serialVersionUID = -2746606784621321805L;
	/**
	 * When set to true, initHandShake skips validating the server certificate against the
	 * properties; every other step runs the same.
	 */
	public boolean TEST_MODE = false;

	static {
		try {
			// Takes the first three characters of each library version string as a float, so a
			// string beginning "4.0" gives 4.0. A failed check only prints a notice and class
			// loading goes on. A string that is too short or not numeric throws, which lands in
			// the catch below.
			float cryptoVersion = Float.parseFloat(INISAFECore.getCryptoVersion().substring(0, 3));
			float pkiVersion = Float.parseFloat(INISAFECore.getPKIVersion().substring(0, 3));
			float coreVersion = Float.parseFloat(INISAFECore.getVersion().substring(0, 3));
			if(cryptoVersion < 4.0f || pkiVersion < 1.1f || coreVersion < 2.1f) {
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out.println("INISAFE Crypto v4.0.0 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.0 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.0 이상을 적용하셔야 합니다.");	

				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: " + cryptoVersion);
				System.out.println("현재 INISAFE PKI 버전: " + pkiVersion);
				System.out.println("현재 INISAFE Core 버전: " + coreVersion);
				System.out.println("");
			}
		} catch(Exception e) {
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}
		
		// Runs on every load of this class, whether or not the version check passed.
		INISAFENetVersion.printVersion("HandShakeManager_RSA");
	}
	
	/**
	 * Unlike the other constructors, this one uses the default property path and does not call
	 * verifyLicense.
	 */
	public HandShakeManager_RSA() throws INISAFENetException {

		propertyMgr = new PropertyManager("HandShake_RSA_Service", null);
		super.printPropertyInfo();
	}

	public HandShakeManager_RSA(String propPath) throws INISAFENetException {

		propertyMgr = new PropertyManager("HandShake_RSA_Service", propPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}
	
	public HandShakeManager_RSA(String serviceId, String propPath) throws INISAFENetException {

		propertyMgr = new PropertyManager(serviceId, propPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}
	
	public HandShakeManager_RSA(String serviceId, String propPath, boolean isReload) throws INISAFENetException {

		propertyMgr = new PropertyManager(serviceId, propPath, isReload);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}

	public HandShakeManager_RSA(byte[] iv, String propPath) throws INISAFENetException {

		// The caller's array is cloned, so later changes to it do not affect IV_SPEC. IV_SPEC is
		// the IV used to encrypt the nonce in updateHandShakeClient.
		IV_SPEC = iv.clone();
		propertyMgr = new PropertyManager("HandShake_RSA_Service", propPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}

	/**
	 * Base64 PEM형태의 X509 공개키를 java.security.interfaces.RSAPublicKey로 변환한다.
	 * @param keyString - Base64 PEM형태의 X509 공개키 String
	 * @return RSAPublicKey
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws Exception
	 */
	protected RSAPublicKey decodePemPubKey(String keyString) throws IOException, InvalidKeyException, Exception {
		return INIHandlerKeyPair.decodePemPubKey(keyString);
	}
	
	/**
	 * java.security.interfaces.RSAPublicKey를 Base64 PEM형태의 X509 공개키로 인코딩한다.
	 * @param pubKey - RSA 공개키
	 * @return Base64 PEM형태의 X509 공개키
	 * @throws Exception
	 * @throws IOException
	 */
	protected byte[] encodePemPubKey(RSAPublicKey pubKey) throws Exception, IOException {
		return INIHandlerKeyPair.encodePemPubKey(pubKey);
	}	

	/**
	 * Server side. The input is the URL-encoded Base64 of: message type (4 bytes), version tag (4
	 * bytes) with int length and bytes, and random tag (4 bytes) with int length and bytes. The
	 * reply has the same encoding and carries "2101" plus the "scrt", "ran2", "alg\0" and "enc\0"
	 * fields. Exceptions of the handshake's own type are rethrown as they are; any other failure
	 * becomes code 2505.
	 */
	@Override
	public byte[] initHandShake(byte[] clientPhase1) throws INISAFENetException {
		// --- packet ---------------------------------------------------------

		byte[] ret = null;
		byte[] rawCert = null;
		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;
		byte[] msgType = null;
		byte[] verName = null;
		int verLen = 0;
		byte[] verByte = null;
		byte[] algName = null;
		int algLen = 0;
		byte[] algByte = null;
		byte[] flagName = null;
		int flagLen = 0;
		byte[] flagByte = null;
		FileInputStream fis = null;
		/* Random */
		randomLen = 20;
		randomByte = new byte[randomLen];
		INISAFENetCryptoUtil iniCU = new INISAFENetCryptoUtil();
		try {
			// This first random only checks that random generation works before parsing starts.
			// The variable is overwritten by the client's random and again by the server random.
			randomByte = iniCU.makeSecureRandom(randomLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
		} catch (Exception e) {
			hsLogger.error("generate random error");
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException(e.toString());
		}
		
		log("d", "Random Byte : " + randomByte.toString());
		log("d", "NET_InitHandShake randomByte = [" + Hex.dumpHex(randomByte) + "]");

		log("d", "NET_InitHandShake start");
		try {
			// The certificate is loaded from the configured file only when none is cached yet, so
			// later handshakes reuse the one held by propertyMgr.
			if (propertyMgr.getLocalCertificate(1) == null) {
				log("d", "serverCertPath: " + propertyMgr.getServerCertFile());

				fis = new FileInputStream(propertyMgr.getServerCertFile());
				propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(fis));
				fis.close();
			}
		} catch (Exception e) {
			log("e", "serverCertPath: " + propertyMgr.getServerCertFile());
			log("e", "HandShakeManager :: initHandShake :: ");
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("It cannot load Cert From File " + propertyMgr.getServerCertFile(), "2503");
		}

		try {
			if (propertyMgr.getLocalCertificate(1) != null && !TEST_MODE) {

				try {
					INISAFENetCertUtil.validate(propertyMgr.getLocalCertificate(1), propertyMgr.getProperty());
				} catch (Exception e) {
					log("e", "ServerCert verify Exception");
					LogUtil.writeStackTrace(hsLogger, e);
					throw new INISAFENetException("ServerCert verify Exception");
				}
			}

			byte[] base64decoded = null;
			// Undoes the sender's encoding in reverse order: URL-decode, then Base64-decode.
			base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase1))
					.getBytes());
			log("d", "base64decoded = [" + Hex.dumpHex(base64decoded) + "]");
			// --- read packet ----------------------------------------------------

			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);

			log("d", "msgType = [" + new String(msgType) + "]");

			verName = new byte[4];
			dis.readFully(verName);

			log("d", "verName = [" + new String(verName) + "]");

			verLen = dis.readInt();
			// Rejects zero, negative, or longer-than-remaining lengths before allocating. For
			// example, if 10 bytes remain and verLen reads 12, the packet is refused.
			if (verLen <= 0 || verLen > dis.available())
				throw new INISAFENetException("Verson Length is " + verLen);

			log("d", "verLen = [" + verLen + "]");

			verByte = new byte[verLen];
			dis.readFully(verByte);

			VersionCheck = new String(verByte);

			log("d", "verByte = [" + new String(verByte) + "]");

			log("d", "loadCertificate start");
			if (propertyMgr.getLocalCertificate(1) == null)
				throw new INISAFENetException("ServerCert is null.");
			// The cached certificate is replaced by one reparsed from its own encoded bytes.
			rawCert = propertyMgr.getLocalCertificate(1).getEncoded();

			log("d", "rawCert = [" + rawCert + "]");

			propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(rawCert));
			log("d", "loadCertificate end");

			randomName = new byte[4];
			dis.readFully(randomName);

			log("d", "randomName = [" + new String(randomName) + "]");

			// randomLen now holds the client's length, replacing the 20 used above; it is reset
			// before the server random is made.
			randomLen = dis.readInt();

			if (randomLen <= 0 || randomLen > dis.available())
				throw new INISAFENetException("Random Length is " + randomLen);
			
			log("d", "randomLen = [" + randomLen + "]");

			randomByte = new byte[randomLen];
			dis.readFully(randomByte);

			log("d", "NET_InitHandShake randomByte = [" + Hex.dumpHex(randomByte) + "]");
			
			// The client random is kept in the inherited client_rand field; this method does not
			// read it again.
			client_rand = randomByte;

			// Tags are fixed 4-byte fields, so three-letter names are padded with a NUL byte to
			// match the reader's 4-byte readFully.
			algName = "alg\0".getBytes();
			String algStr = ConvUtil.toCompatibleCipherName(propertyMgr.getDataEncryptAlg());

			log("d", "algStr: " + algStr);
			
			// If the configured data cipher has no compatible name, the bare key-generation
			// algorithm name is sent instead.
			if(algStr == null) {
				algByte = propertyMgr.getKeyGenAlg().getBytes();
				log("d", "NET_InitHandShake failed convert compatible cipher name (default:" + propertyMgr.getKeyGenAlg() + ")");
			} else {
				algByte = algStr.getBytes();
			}
			algLen = algByte.length;

			flagName = "enc\0".getBytes();
			flagByte = getEncodingFlag().getBytes();
			flagLen = flagByte.length;

			// The client packet must end right after its random. Any trailing byte rejects it with
			// code 2504.
			if (dis.available() > 0) {
				log("e", "HandShakeManager :: initHandShake :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2504");
			}

			bai.close();
			dis.close();

			randomLen = 20;
			randomByte = new byte[randomLen];
			// A new 20-byte server random, separate from the client's. The client echoes it back
			// encrypted under the session key.
			randomByte = iniCU.makeSecureRandom(randomLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			
			log("d", randomByte.toString());
			log("d", "NET_InitHandShake randomByte = [" + Hex.dumpHex(randomByte) + "]");
			
			server_rand = randomByte;

			// --- write packet ---------------------------------------------------
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);

			dos.write("2101".getBytes());

			dos.write("scrt".getBytes());

			// Only the PEM-encoded public key is sent under the "scrt" tag, not the whole
			// certificate. The cast requires an RSA key; any other key type fails and is reported
			// as 2505.
			byte[] pemPubKey = INIHandlerKeyPair.encodePemPubKey((RSAPublicKey)propertyMgr.getLocalCertificate(1).getPublicKey());
			dos.writeInt(pemPubKey.length);
			dos.write(pemPubKey);
			
			dos.write("ran2".getBytes());
			// randomLen is 20 again here because it was reset before the server random was made.
			// Without that reset, the client's random length would be written beside a 20-byte
			// server random.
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

			log("d", "ret = [" + ret + "]");
			byte[] base64encoded = null;

			base64encoded = Base64Util.encode(ret);
			// Base64 first, then URL encoding, so the receiver decodes in the reverse order.
			ret = URLEncoder.encode(new String(base64encoded)).getBytes();

		} catch (INISAFENetException ie) {
			LogUtil.writeStackTrace(hsLogger, ie);
			throw ie;
		} catch (Exception e) {
			log("e", "HandShakeManager :: initHandShake :: ");
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("It cannot initHandShake", "2505");
		}
		log("d", "NET_InitHandShake end");

		return ret;
	}

	/**
	 * Client side. It parses the server reply in the order "scrt" public key, random, algorithm,
	 * then encoding flag. Here a zero length passes each length check. Step 1 (parsing) fails with
	 * 2507, step 2 (session key) with 2508, nonce encryption with 2509 and packet writing with
	 * 2510.
	 */
	@Override
	public byte[] updateHandShakeClient(byte[] serverPhase2) throws INISAFENetException {

		// --- packet ---------------------------------------------------------
		byte[] msgType = null;
		byte[] certName = null;
		int certLen = 0;
		byte[] rawCert = null;
		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;
		byte[] algName = null;
		int algLen = 0;
		byte[] alg = null;
		byte[] flagName = null;
		int flagLen = 0;
		byte[] flag = null;

		RSAPublicKey serverPubKey = null;
		byte[] ret;
		byte[] encSessionKey;
		int encSessionKeyLen;
		SecretKey sessionKey;
		try {
			log("d", "NET_UpdateHandShake start");
			byte[] base64decoded = null;
			base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase2))
					.getBytes());

			log("d", "NET_UpdateHandShake Origin Data (encoding x) = [" + Hex.dumpHex(base64decoded)
					+ "]");
			// --- read packet ----------------------------------------------------

			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);

			log("d", "NET_UpdateHandShake msgType = [" + new String(msgType) + "]");

			certName = new byte[4];
			dis.readFully(certName);

			log("d", "NET_UpdateHandShake certName = [" + new String(certName) + "]");

			certLen = dis.readInt();

			if (certLen < 0 || certLen > dis.available())
				throw new INISAFENetException("Cert Length is " + certLen);

			log("d", "NET_UpdateHandShake certLen = [" + certLen + "]");

			rawCert = new byte[certLen];
			dis.readFully(rawCert);

			log("d", "NET_UpdateHandShake rawCert = [" + Hex.dumpHex(rawCert) + "]");

			log("d", "NET_UpdateHandShake loadCertificate start");
			// The PEM text received under "scrt" is turned straight into the server RSA public key
			// that will encrypt the session key.
			serverPubKey = INIHandlerKeyPair.decodePemPubKey(new String(rawCert));
			log("d", "NET_UpdateHandShake received server cert : " + serverPubKey);
			log("d", "NET_UpdateHandShake loadCertificate end");

			randomName = new byte[4];
			dis.readFully(randomName);

			log("d", "NET_UpdateHandShake randomName = [" + new String(randomName) + "]");

			randomLen = dis.readInt();

			if (randomLen < 0 || randomLen > dis.available())
				throw new INISAFENetException("Random Length is " + randomLen);

			log("d", "NET_UpdateHandShake randomLen = [" + randomLen + "]");

			randomByte = new byte[randomLen];
			dis.readFully(randomByte);

			log("d", "NET_UpdateHandShake randomByte2 = [" + Hex.dumpHex(randomByte) + "]");
			log("d", "NET_UpdateHandShake randomByte2 = ["
					+ new String(Base64Util.encode(randomByte)) + "]");
			
			// The server random becomes the nonce that is sent back encrypted under the new
			// session key.
			nonce = randomByte;

			algName = new byte[4];
			dis.readFully(algName);

			log("d", "NET_UpdateHandShake algName = [" + new String(algName) + "]");

			algLen = dis.readInt();

			if (algLen < 0 || algLen > dis.available())
				throw new INISAFENetException("Algorithm Length is " + algLen);

			log("d", "NET_UpdateHandShake algLen = [" + algLen + "]");

			alg = new byte[algLen];
			dis.readFully(alg);

			log("d", "NET_UpdateHandShake alg = [" + new String(alg) + "]");
			// The server's algorithm name is mapped to a Java cipher name. If the mapping fails,
			// the locally configured data cipher is kept.
			String algStr = ConvUtil.toJCipherName(new String(alg));
			if(algStr != null) {
				propertyMgr.setDataEncryptAlg(algStr);
			} else {
				log("d", "NET_UpdateHandShake failed check alg name");
			}
			// The key-generation algorithm is the part of the transformation before the first '/',
			// so "AES/CBC/PKCS5Padding" gives "AES". A name with no '/' makes indexOf return -1,
			// substring throws, and the handshake fails as step 1 with 2507.
			propertyMgr.setKeyGenAlg(propertyMgr.getDataEncryptAlg().substring(0,
					propertyMgr.getDataEncryptAlg().indexOf('/')));

			flagName = new byte[4];
			dis.readFully(flagName);

			log("d", "NET_UpdateHandShake flagName = [" + new String(flagName) + "]");

			flagLen = dis.readInt();

			if (flagLen < 0 || flagLen > dis.available())
				throw new INISAFENetException("Flag Length is " + flagLen);

			log("d", "NET_UpdateHandShake flagLen = [" + flagLen + "]");

			flag = new byte[flagLen];
			dis.readFully(flag);

			log("d", "NET_UpdateHandShake flag = [" + new String(flag) + "]");
			// The client adopts whatever encoding flag the server announced.
			this.setEncodingFlag(new String(flag));

			// Bytes left after the flag field reject the reply with code 2506.
			if (dis.available() > 0) {
				log("e", "HandShakeManager :: updateHandShakeClient :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2506");
			}

			bai.close();
			dis.close();

			ret = null;
			encSessionKey = null;
			encSessionKeyLen = 0;
			sessionKey = null;
		} catch (INISAFENetException ie) {
			LogUtil.writeStackTrace(hsLogger, ie);
			throw ie;
		} catch (Exception e) {
			log("e", "HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake");
			log("e", "serverPhase2: " + Hex.dumpHex(serverPhase2));
			log("e", "serverCert: " + Hex.dumpHex(rawCert));
			log("e", "nonce: " + Hex.dumpHex(nonce));

			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("updateHandShakeClient step - 1", "2507");
		}

		int encDataLen;
		byte[] encData;
		try {
			/* sessionKey 생성 */

			log("d", "NET_UpdateHandShake makeSessionKey start");
			// This must follow parsing, because makeSessionKey uses the key-generation algorithm
			// just derived from the server's cipher.
			sessionKey = makeSessionKey();
			log("d", "NET_UpdateHandShake makeSessionKey end");

			/* sessionKey 암호화 */
			log("d", "NET_UpdateHandShake sessionKey encrypt start");
			log("d", "NET_UpdateHandShake sessionKeyEncryptAlg ["+propertyMgr.getSessionKeyEncryptAlg()+"]");
			// The encoded session key bytes are encrypted with the server public key under the
			// configured session-key algorithm. Only the server's matching private key can recover
			// them.
			encSessionKey = new INICipher().Asymmetric_encrypt(
					serverPubKey, propertyMgr.getSessionKeyEncryptAlg(), sessionKey.getEncoded());
			encSessionKeyLen = encSessionKey.length;
			
			log("d", "NET_UpdateHandShake encrypted sessionKey [" + Hex.dumpHex(encSessionKey)
					+ "]");
			log("d", "NET_UpdateHandShake encrypted sessionKey ["
					+ new String(Base64Util.encode(encSessionKey)) + "]");
			
			log("d", "NET_UpdateHandShake sessionKey encrypt end");
			encDataLen = 0;
			encData = null;
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("updateHandShakeClient step - 2", "2508");
		}

		ByteArrayOutputStream bos;
		DataOutputStream dos;
		try {
			log("d", "NET_UpdateHandShake randomByte2(nonce) encrypt start");

			/* nonce 암호화 */
			encData = new INICipher().Symmetric_encrypt(sessionKey, IV_SPEC, propertyMgr
					.getDataEncryptAlg(), nonce);
			encDataLen = encData.length;
			
			log("d", "NET_UpdateHandShake encrypted randomByte2 [" + Hex.dumpHex(encData) + "]");
			log("d", "NET_UpdateHandShake encrypted randomByte2 ["
					+ new String(Base64Util.encode(encData)) + "]");
			
			log("d", "NET_UpdateHandShake nonce encrypt end");
			bos = null;
			dos = null;

		} catch (Exception e) {
			log("e", "HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake nonce:"
					+ Hex.dumpHex(nonce));
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("It cannot ecrypt", "2509");
		}
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// The reply is "1102", then "er2\0" with the encrypted nonce, then "esk\0" with the
			// encrypted session key, in that order.
			dos.write("1102".getBytes());
			dos.write("er2\0".getBytes());
			dos.writeInt(encDataLen);
			dos.write(encData);
			dos.write("esk\0".getBytes());
			dos.writeInt(encSessionKeyLen);
			dos.write(encSessionKey);
			dos.flush();

			ret = bos.toByteArray();
			log("d", "NET_UpdateHandShake Origin Data [" + Hex.dumpHex(ret) + "]");
			log("d", "NET_UpdateHandShake Origin Data ["
					+ new String(Base64Util.encode(ret)) + "]");
			log("d", "NET_UpdateHandShake end");
			bos.close();
			dos.close();
			byte[] base64encoded = null;
			base64encoded = Base64Util.encode(ret);
			ret = URLEncoder.encode(new String(base64encoded)).getBytes();

		} catch (Exception e) {
			log("e", "HandShakeManager :: updateHandShakeClient :: ");
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("It cannot read data stream", "2510");
		}

		return ret;
	}

	/**
	 * Generates a key for the current key-generation algorithm and stores it in the inherited
	 * sessionKey field as well as returning it. Any failure becomes code 2511.
	 */
	private SecretKey makeSessionKey() throws INISAFENetException {
		try {
			log("d", "keyGenAlg: " + propertyMgr.getKeyGenAlg());
			sessionKey = new INICipher().Symmetric_makeSessionKey(propertyMgr.getKeyGenAlg());
		} catch (Exception e) {
			log("e", "keyGenAlg: " + propertyMgr.getKeyGenAlg());
			log("e", "HandShakeManager :: makeSessionKey :: ");
			LogUtil.writeStackTrace(hsLogger, e);
			throw new INISAFENetException("It cannot make a session key", "2511");
		}
		return sessionKey;
	}

}
