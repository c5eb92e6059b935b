package com.lordara.inisafenet;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.INISAFENetCertUtil;
import com.lordara.inisafenet.util.INISAFENetCryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

/**
 * Each constructor runs the superclass constructor first and then assigns propertyMgr, so the
 * handshake methods use the PropertyManager built here and not any earlier value of that field.
 */
@Deprecated
public class HandShakeManager_RSA extends HandShakeManager {

	private static final long serialVersionUID = -2746606784621321805L;
	
	/**
	 * Builds the configuration for the fixed service name HandShake_RSA_Service with a null
	 * property path and prints it; this is the one constructor that does not call verifyLicense.
	 */
	public HandShakeManager_RSA() throws INISAFENetException {
		
		super();
		
		// 핸드쉐이크(RSA) 설정 파일을 지정
		propertyMgr = new PropertyManager("HandShake_RSA_Service", null);
		
		super.printPropertyInfo();
	}
	
	/**
	 * The license key path is read from the PropertyManager just created, so propertyMgr has to be
	 * assigned before verifyLicense runs.
	 */
	public HandShakeManager_RSA(String PropertyPath) throws INISAFENetException {
		
		super();
		
		// 핸드쉐이크(RSA) 설정 파일을 지정
		propertyMgr = new PropertyManager("HandShake_RSA_Service", PropertyPath);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}
	
	/**
	 * The caller chooses both the service name and the property path, with the same steps in the
	 * same order as the single-path constructor.
	 */
	public HandShakeManager_RSA(String serviceName, String PropertyPath) throws INISAFENetException {
		super();

		// 핸드쉐이크(RSA) 설정 파일을 지정
		propertyMgr = new PropertyManager(serviceName, PropertyPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());

		super.printPropertyInfo();
	}
		
	/**
	 * isReload is passed unchanged to PropertyManager, and what it changes is decided there.
	 */
	public HandShakeManager_RSA(String serviceName, String PropertyPath,
			boolean isReload) throws INISAFENetException {
		super();

		// 핸드쉐이크(RSA) 설정 파일을 지정
		propertyMgr = new PropertyManager(serviceName, PropertyPath, isReload);

		verifyLicense(propertyMgr.getLicenseKeyPath());

		super.printPropertyInfo();
	}
	
	
	/**
	 * Replaces the inherited IV_SPEC before the configuration loads; the IV is cloned, so later
	 * changes to the caller's array cannot alter the IV that updateHandShakeClient passes to
	 * Symmetric_encrypt, and a null IV throws NullPointerException at the clone.
	 */
	public HandShakeManager_RSA(byte[] IV, String PropertyPath) throws INISAFENetException {
		
		super();
		
		this.IV_SPEC = IV.clone();
		
		// 핸드쉐이크(RSA) 설정 파일을 지정
		propertyMgr = new PropertyManager("HandShake_RSA_Service", PropertyPath);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}
	
	static {

		// Runs once, when the class is loaded and before any constructor; nothing is thrown out of
		// this block, so class loading continues whatever the check finds.
		try {
			
			// Only the first three characters are parsed, so a version string of 4.0.2 becomes
			// 4.0F and 1.0.9 becomes 1.0F; a string shorter than three characters or not starting
			// with a number throws, and the catch below handles it.
			float version_crypto = Float.parseFloat(com.lordara.core.INISAFECore.getCryptoVersion().substring(0, 3));
			float version_pki = Float.parseFloat(com.lordara.core.INISAFECore.getPKIVersion().substring(0, 3));
			float version_core = Float.parseFloat(com.lordara.core.INISAFECore.getVersion().substring(0, 3));
	
			// A single library below its minimum is enough to print the whole requirements block
			// together with all three parsed versions; for example PKI 1.0F fails 1.0F < 1.1F even
			// when Crypto and Core pass.
			if (version_crypto < 4.0F || version_pki < 1.1F || version_core < 2.1F) {
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out.println("INISAFE Crypto v4.0.0 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.0 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.0 이상을 적용하셔야 합니다.");
				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: " + version_crypto);
				System.out.println("현재 INISAFE PKI 버전: " + version_pki);
				System.out.println("현재 INISAFE Core 버전: " + version_core);
				System.out.println("");
			}
		}
		catch(Exception e) {
		
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}

		// Reached whether the version check passed, printed a warning or threw an Exception.
		INISAFENetVersion.printVersion(HandShakeManager_RSA.class.getSimpleName());
	}

	/**
	 * Thin delegation to INIHandlerKeyPair; the handshake methods below call INIHandlerKeyPair
	 * directly, so overriding this method does not change how they decode the server key.
	 */
	protected RSAPublicKey decodePemPubKey(String base_key) throws IOException, InvalidKeyException, Exception {
		
		return INIHandlerKeyPair.decodePemPubKey(base_key);
	}
	
	/**
	 * Thin delegation to INIHandlerKeyPair; initHandShake calls INIHandlerKeyPair.encodePemPubKey
	 * itself, so an override here does not affect the key it sends.
	 */
	protected byte[] encodePemPubKey(RSAPublicKey input) throws Exception, IOException {
		
		return INIHandlerKeyPair.encodePemPubKey(input);
	}
	
	/**
	 * 1. 로컬(서버) 인증서를 로딩하고 검증한다. <br>
	 * 2. Peer가 보낸 메시지를 디코딩해 파싱한다. <br>
	 * 3. 서버 nonce 값을 생성한다. <br>
	 * 4. 서버 공개키, nonce, 알고리즘, 인코딩 플래그로 응답 메시지를 구성한다.
	 */
	@Override
	public byte[] initHandShake(byte[] clientPhase1) throws INISAFENetException {

		// ret ends up as the URL-encoded Base64 reply, and every failure after the certificate
		// load leaves this method as code 2505.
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
		byte[] cert_type_Name = null;
		int cert_type_Len = 0;
		byte[] cert_type = null;
		String cert_type_chk = null;
		FileInputStream fis = null;

		/***********************************************************************************
		-- 서버의 랜덤값 생성 --
		**********************************************************************************/
		randomLen = 20;
		randomByte = new byte[randomLen];
		INISAFENetCryptoUtil iniCU = new INISAFENetCryptoUtil();

		// makeSecureRandom receives the length and two configuration values; a failure here is
		// logged and wrapped in INISAFENetException before any certificate or message work starts.
		try {
			randomByte = iniCU.makeSecureRandom(randomLen,
					propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg()
			);
		} catch (Exception e) {
			logger.error("generate random error", e);
			throw new INISAFENetException(e);		
		}

		logger.debug("Random Byte : " + randomByte.toString());
		logger.debug("NET_InitHandShake randomByte = [" + com.lordara.core.wrapper.util.Hex.dumpHex(randomByte) + "]");

		/***********************************************************************************
		-- 서버 인증서 파일 로컬로딩 --
		**********************************************************************************/
		logger.debug("NET_InitHandShake start");
		
		try {
			// The certificate is read from the configured server certificate file and stored with
			// setLocalCertificate only when getLocalCertificate(1) returns null; otherwise no file
			// is opened.
			if (propertyMgr.getLocalCertificate(1) == null) {

				logger.debug("serverCertPath: " + propertyMgr.getServerCertFile());
				fis = new FileInputStream(propertyMgr.getServerCertFile());
				propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(fis));
				fis.close();
			}
		} catch (Exception e) {
			logger.error("serverCertPath: " + propertyMgr.getServerCertFile());
			
			logger.error("HandShakeManager :: initHandShake :: ");
			logger.error(e.getMessage(), e);

			// Any load failure, such as a missing file or a certificate that cannot be parsed, is
			// reported with code 2503 and the file path.
			throw new INISAFENetException("It cannot load Cert From File " + propertyMgr.getServerCertFile(), "2503");
		}

		/***********************************************************************************
		-- Server Cert 검증 --
		**********************************************************************************/
		try {
			// Validation is skipped while TEST_MODE is true; a failed validation becomes an
			// INISAFENetException, which the outer catch turns into code 2505.
			if (propertyMgr.getLocalCertificate(1) != null && !TEST_MODE) {
				try {
					INISAFENetCertUtil.validate(propertyMgr.getLocalCertificate(1), propertyMgr.getProperty());
				}
				catch(Exception e) {

					logger.error("ServerCert verify Exception");
					logger.error(e.getMessage(), e);

					throw new INISAFENetException("ServerCert verify Exception");
				}
			}

			/***********************************************************************************
			-- 클라이언트가 보낸데이터 파싱 --
			**********************************************************************************/
			byte[] base64decoded = null;
			
			// With no handshake encoding flag set, the hello bytes become a String in the platform
			// charset, are URL-decoded and are then Base64-decoded into the binary frame; with a
			// flag set, ConvUtil decodes them by the rule derived from that flag.
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
			
				base64decoded = com.lordara.core.util.Base64Util.decode(java.net.URLDecoder.decode(new String(clientPhase1)).getBytes());
			}
			else {

				base64decoded = com.lordara.inisafenet.util.ConvUtil.dec_cnv(com.lordara.inisafenet.util.ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase1);
			}
			
			logger.debug("base64decoded = [" + com.lordara.core.wrapper.util.Hex.dumpHex(base64decoded) + "]");
			
			// Expected client frame is a 4-byte type, a 4-byte version tag, an int length and the
			// version, a 4-byte nonce tag, an int length and the nonce, and for version 5001 a
			// certificate type block in the same form; with version 5001 and a 20-byte nonce, the
			// part before that block is 4+4+4+4+4+4+20 = 44 bytes.
			java.io.ByteArrayInputStream bai = new java.io.ByteArrayInputStream(base64decoded);
			java.io.DataInputStream dis = new java.io.DataInputStream(bai);

			// -- [4byte]: msgType 획득 --
			msgType = new byte[4];
			// Tags are logged but not compared with expected values, so only field order drives
			// the parse; readFully throws EOFException when fewer bytes remain, which ends as code
			// 2505.
			dis.readFully(msgType);
			logger.debug("msgType = [" + new String(msgType) + "]");

			// -- [4byte]: verName 획득 --
			verName = new byte[4];
			dis.readFully(verName);
			logger.debug("verName = [" + new String(verName) + "]");

			// -- [4byte]: verLen length 획득 --
			verLen = dis.readInt();
			// Zero, negative lengths and lengths larger than the remaining bytes are rejected
			// before any allocation; with 8 bytes left, a length of 9 fails here.
			if (verLen <= 0 || verLen > dis.available())
				throw new INISAFENetException("Verson Length is " + verLen);
			logger.debug("verLen = [" + verLen + "]");

			// -- verLen 에 명시한 길이만큼 데이터 획득 --
			verByte = new byte[verLen];
			dis.readFully(verByte);
			// VersionCheck keeps the client's version string, decoded in the platform charset, and
			// it later decides whether a certificate type block is read.
			this.VersionCheck = new String(verByte);
			logger.debug("verByte = [" + new String(verByte) + "]");

			/***********************************************************************************
			-- 로컬 인증서를 Cert Class로 다시 로딩 --
			**********************************************************************************/
			logger.debug("loadCertificate start");
			// This block sits between the version and nonce fields but reads nothing from the
			// stream; it parses the stored certificate again from its own encoding and stores the
			// result back.
			if (propertyMgr.getLocalCertificate(1) == null)
				throw new INISAFENetException("ServerCert is null.");

			// getEncoded returns the certificate's encoded form, which loadCertificate(byte[])
			// parses into a new object that replaces the stored one.
			rawCert = propertyMgr.getLocalCertificate(1).getEncoded();
			
			logger.debug("rawCert = [" + rawCert + "]");
			propertyMgr.setLocalCertificate(x509CertificateInfo.loadCertificate(rawCert));
			logger.debug("loadCertificate end");

			// -- [4byte]: randomName(nonce) 획득 --
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("randomName = [" + new String(randomName) + "]");

			/***********************************************************************************
			-- 클라이언트 nonce 값 파싱 --
			**********************************************************************************/
			// -- [4byte]: randomLen length 획득 --
			randomLen = dis.readInt();
			// Same bounds rule as the version length; the client nonce may have any positive
			// length that fits the remaining data, not only 20 bytes.
			if (randomLen <= 0 || randomLen > dis.available())
				throw new INISAFENetException("Random Length is " + randomLen);
			logger.debug("randomLen = [" + randomLen + "]");

			// -- randomLen 에 명시한 길이만큼 데이터 획득 --
			randomByte = new byte[randomLen];
			dis.readFully(randomByte);
			logger.debug("NET_InitHandShake randomByte = [" + com.lordara.core.wrapper.util.Hex.dumpHex(randomByte) + "]");
			// client_rand keeps the client nonce in the inherited field, and the local randomByte
			// is reused below for the server nonce.
			client_rand = randomByte;

			/***********************************************************************************
			-- 클라이언트가 사용할 대칭키 알고리듬 체크 --
			**********************************************************************************/
			algName = "alg\0".getBytes();

			// toCompatibleCipherName converts the configured data encryption algorithm into the
			// name sent on the wire; a null result makes the key generation algorithm name the
			// fallback.
			String algStr = com.lordara.inisafenet.util.ConvUtil.toCompatibleCipherName(propertyMgr.getDataEncryptAlg());
			logger.debug("algStr: " + algStr);
			if (algStr == null) {
				algByte = propertyMgr.getKeyGenAlg().getBytes();
				logger.debug("NET_InitHandShake failed convert compatible cipher name (default:" + propertyMgr.getKeyGenAlg() + ")");
			} else {
				algByte = algStr.getBytes();
			}
			// Lengths come from the byte arrays and not from the Strings, so the int written
			// before each value counts bytes.
			algLen = algByte.length;
			
			/***********************************************************************************
			-- 클라이언트가 사용할 대칭키 인코딩 플래그 명시 --
			**********************************************************************************/
			flagName = "enc\0".getBytes();

			// getEncodingFlag is inherited; on the client side updateHandShakeClient adopts this
			// value with setEncodingFlag.
			flagByte = this.getEncodingFlag().getBytes();
			flagLen = flagByte.length;

			/***********************************************************************************
			-- 클라이언트 버전에 따른 처리 부분 --
			**********************************************************************************/
			if (this.VersionCheck.equals("5001")) {

				// Only a client reporting version 5001 sends this block; for any other version
				// such bytes would be left over and rejected by the length check below.
				cert_type_Name = new byte[4];
				dis.readFully(cert_type_Name);
				logger.debug("cert_type_Name = [" + new String(cert_type_Name) + "]");

				// CertType Length Check
				cert_type_Len = dis.readInt();
				logger.debug("cert_type_Len = [" + cert_type_Len + "]");

				// Length 가 이상한 값이 들어온 경우
				if (cert_type_Len <= 0 || cert_type_Len > dis.available()) {
					throw new INISAFENetException("CertType Length = " + cert_type_Len);
				}

				cert_type = new byte[cert_type_Len];
				dis.readFully(cert_type);
				cert_type_chk = new String(cert_type);
				logger.debug("  -- CertType : " + cert_type_chk);
			}

			/************************************************************************************
			-- 들어온 데이터길이와 실제 파싱한 데이터 길이 비교 --
			**********************************************************************************/
			if (dis.available() > 0) {
				// Leftover bytes mean the client sent more than this parser reads; the 2504
				// exception thrown here is caught by the enclosing catch and reported as 2505.
				logger.error("HandShakeManager :: initHandShake :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2504");
			}

			bai.close();
			dis.close();

			/***********************************************************************************
			-- 서버 nonce 값 생성 (SRV nonce(20byte) --
			**********************************************************************************/
			randomLen = 20;
			randomByte = new byte[randomLen];

			// This call is inside the outer try, so unlike the first call its failure is reported
			// as 2505.
			randomByte = iniCU.makeSecureRandom(randomLen,
					propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg()
			);

			logger.debug(randomByte.toString());
			logger.debug("NET_InitHandShake randomByte = [" + com.lordara.core.wrapper.util.Hex.dumpHex(randomByte) + "]");
			// server_rand keeps the 20-byte server nonce; updateHandShakeClient reads this value
			// as nonce and encrypts it with the session key.
			server_rand = randomByte;

			/***********************************************************************************
			-- 서버 데이터 조합 --
			**********************************************************************************/
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// Reply frame: 2101, then scrt with an int length and the PEM key, ran2 with int 20
			// and the nonce, alg\0 with a length and the name, and enc\0 with a length and the
			// flag; with a PEM of N bytes, a name of a bytes and a flag of f bytes it is 56+N+a+f
			// bytes, so N=450, a=3, f=1 gives 510.
			DataOutputStream dos = new DataOutputStream(bao);

			// MSG TYPE : 2101
			dos.write("2101".getBytes());

			// The cast needs an RSA key in the certificate, and any other key type throws
			// ClassCastException, reported as 2505; only the PEM public key is sent, not the
			// certificate.
			byte[] pemPubKey = INIHandlerKeyPair.encodePemPubKey((RSAPublicKey) propertyMgr.getLocalCertificate(1).getPublicKey());

			dos.write("scrt".getBytes());
			dos.writeInt(pemPubKey.length);
			dos.write(pemPubKey);

			dos.write("ran2".getBytes());
			// randomLen was reset to 20 above, so it matches the length of server_rand.
			dos.writeInt(randomLen);
			dos.write(server_rand);

			/***********************************************************************************
			-- 암복호화 알고리즘 및 인코딩 플래그 --
			**********************************************************************************/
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
			
			byte[] base64encoded = null;
			
			base64encoded = com.lordara.core.util.Base64Util.encode(ret);
			// Base64 and then URL encoding, the reverse of what updateHandShakeClient applies when
			// it reads this reply; the handshake encoding flag is not consulted on this path.
			ret = java.net.URLEncoder.encode(new String(base64encoded)).getBytes();

		} catch (Exception e) {

			logger.error("HandShakeManager :: initHandShake :: ");
			logger.error(e.getMessage(), e);

			// Every exception in this try, including the INISAFENetExceptions thrown above with
			// their own messages and codes, leaves as code 2505, and the original appears only in
			// the log.
			throw new INISAFENetException("It cannot initHandShake", "2505");
		}
		
		logger.debug("NET_InitHandShake end");
		
		return ret;
	}
	/**
	 * 1. 서버가 보낸 메시지를 파싱해 서버 공개키, nonce, 알고리즘, 인코딩 플래그를 얻는다. <br>
	 * 2. 세션키를 생성해 서버 공개키로 암호화한다. <br>
	 * 3. 서버 nonce 를 세션키로 암호화한다. <br>
	 * 4. 암호화된 nonce와 세션키로 응답 메시지를 구성한다.
	 */
	@Override
	public byte[] updateHandShakeClient(byte[] serverPhase2) throws INISAFENetException {

		// Four try blocks give distinct codes: parsing 2507, session key creation and RSA
		// encryption 2508, nonce encryption 2509, and frame building and encoding 2510.
		byte[] ret = null;
		byte[] encData = null;
		byte[] msgType = null;

		byte[] certName = null;
		int certLen = 0;
		byte[] rawCert = null;

		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;
		byte[] encSessionKey = null;
		int encDataLen = 0;
		int encSessionKeyLen = 0;
		byte[] algName = null;
		int algLen = 0;
		byte[] alg = null;

		byte[] flagName = null;
		int flagLen = 0;
		byte[] flag = null;

		java.io.ByteArrayOutputStream bos = null;
		java.io.DataOutputStream dos = null;
		RSAPublicKey serverPubKey = null;
		SecretKey sessionKey = null;

		/***********************************************************************************
		-- Server 가 보낸데이터를 파싱 --
		**********************************************************************************/
		try {

			logger.debug("NET_UpdateHandShake start");

			byte[] base64decoded = null;
			
			// The server reply is always read as URL-encoded Base64, whatever the handshake
			// encoding flag is set to.
			base64decoded = com.lordara.core.util.Base64Util.decode(java.net.URLDecoder.decode(new String(serverPhase2)).getBytes());
			
			logger.debug("NET_UpdateHandShake Origin Data (encoding x) = [" + com.lordara.core.wrapper.util.Hex.dumpHex(base64decoded) + "]");
			
			// Expected server frame mirrors what initHandShake writes: the type, then the scrt,
			// ran2, alg and enc blocks, each a 4-byte tag, a big-endian int length and the data.
			java.io.ByteArrayInputStream bai = new java.io.ByteArrayInputStream(base64decoded);
			java.io.DataInputStream dis = new java.io.DataInputStream(bai);

			/**********************************************************************
			  [4byte]: msgType 획득
			**********************************************************************/
			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("NET_UpdateHandShake msgType = [" + new String(msgType) + "]");

			/**********************************************************************
			  [4byte]: certName(scrt) 획득
			**********************************************************************/
			certName = new byte[4];
			dis.readFully(certName);
			logger.debug("NET_UpdateHandShake certName = [" + new String(certName) + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: certLen 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			certLen = dis.readInt();
			// Zero passes this check, unlike the length checks in initHandShake; negative lengths
			// and lengths beyond the remaining bytes are rejected.
			if (certLen < 0 || certLen > dis.available())
				throw new INISAFENetException("Cert Length is " + certLen);
			logger.debug("NET_UpdateHandShake certLen = [" + certLen + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- certLen 에 명시한 길이만큼 데이터 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			rawCert = new byte[certLen];
			dis.readFully(rawCert);
			logger.debug("NET_UpdateHandShake rawCert = [" + com.lordara.core.wrapper.util.Hex.dumpHex(rawCert) + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- Server 공개키(PEM) 로딩 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			logger.debug("NET_UpdateHandShake loadCertificate start");
			// Although the variable is named rawCert, its bytes are the PEM public key text that
			// initHandShake writes, decoded here in the platform charset.
			serverPubKey = INIHandlerKeyPair.decodePemPubKey(new String(rawCert));
			logger.debug("NET_UpdateHandShake received server cert : " + serverPubKey);
			logger.debug("NET_UpdateHandShake loadCertificate end");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: randomName(nonce) 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("NET_UpdateHandShake randomName = [" + new String(randomName) + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: randomLen 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			randomLen = dis.readInt();
			if (randomLen < 0 || randomLen > dis.available())
				throw new INISAFENetException("Random Length is " + randomLen);
			logger.debug("NET_UpdateHandShake randomLen = [" + randomLen + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- randomLen 에 명시한 길이만큼 데이터 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			randomByte = new byte[randomLen];
			dis.readFully(randomByte);
			logger.debug("NET_UpdateHandShake randomByte2 = [" + com.lordara.core.wrapper.util.Hex.dumpHex(randomByte) + "]");
			logger.debug("NET_UpdateHandShake randomByte2 = [" + new String(com.lordara.core.util.Base64Util.encode(randomByte)) + "]");
			// nonce holds the server's random value; it is encrypted later in this method and
			// dumped in the step-1 error log.
			nonce = randomByte;

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: algName 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			algName = new byte[4];
			dis.readFully(algName);
			logger.debug("NET_UpdateHandShake algName = [" + new String(algName) + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: algLen 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			algLen = dis.readInt();
			// Zero passes, so an empty algorithm name reaches toJCipherName.
			if (algLen < 0 || algLen > dis.available())
				throw new INISAFENetException("Algorithm Length is " + algLen);
			logger.debug("NET_UpdateHandShake algLen = [" + algLen + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- algLen 에 명시한 길이만큼 데이터 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			alg = new byte[algLen];
			dis.readFully(alg);
			logger.debug("NET_UpdateHandShake alg = [" + new String(alg) + "]");

			// -- 체크 필요 alg
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			String algStr = com.lordara.inisafenet.util.ConvUtil.toJCipherName(new String(alg));
			// Whichever algorithm stands after this choice also sets the key generation name:
			// AES/CBC/PKCS5Padding gives AES, and a value with no '/' makes substring throw,
			// reported as 2507.
			if (algStr != null) {
				propertyMgr.setDataEncryptAlg(algStr);
			}
			else {

				logger.debug("NET_UpdateHandShake failed check alg name");
			}

            // 키 생성 알고리즘은 데이터 암호화 알고리즘의 '/' 앞부분
            propertyMgr.setKeyGenAlg(propertyMgr.getDataEncryptAlg().substring(0, propertyMgr.getDataEncryptAlg().indexOf('/')));

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: FlagName 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			flagName = new byte[4];
			dis.readFully(flagName);
			logger.debug("NET_UpdateHandShake flagName = [" + new String(flagName) + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- [4byte]: flagLen 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			flagLen = dis.readInt();
			if (flagLen < 0 || flagLen > dis.available())
				throw new INISAFENetException("Flag Length is " + flagLen);
			logger.debug("NET_UpdateHandShake flagLen = [" + flagLen + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- flagLen 에 명시한 길이만큼 데이터 획득 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			flag = new byte[flagLen];
			dis.readFully(flag);
			// The flag takes effect only through the setEncodingFlag call below, and from then on
			// getEncodingFlag returns the server's choice.
			logger.debug("NET_UpdateHandShake flag = [" + new String(flag) + "]");

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- 추가부분 setting --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

			// 수신 데이터로 셋팅한다.
			this.setEncodingFlag(new String(flag));

			// 들어온 데이터길이와 실제 파싱한 데이터 길이 비교
			if (dis.available() > 0) {
				// As in initHandShake, the 2506 thrown here is caught below and reported as 2507.
				logger.error("HandShakeManager :: updateHandShakeClient :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2506");
			}

			bai.close();
			dis.close();

			// sessionKey here is this method's local variable, which hides the inherited field of
			// the same name.
			ret = null;
			encData = null;
			encSessionKey = null;
			encDataLen = encSessionKeyLen = 0;
			sessionKey = null;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			
			logger.error("HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake");
			logger.error("serverPhase2: " + com.lordara.core.wrapper.util.Hex.dumpHex(serverPhase2));
			logger.error("serverCert: " + com.lordara.core.wrapper.util.Hex.dumpHex(rawCert));
			logger.error("nonce: " + com.lordara.core.wrapper.util.Hex.dumpHex(nonce));

			throw new INISAFENetException("updateHandShakeClient step - 1", "2507");
		}

		/**********************************************************************
		 -- 2. 세션키 생성 --
		**********************************************************************/
		try {

			logger.debug("NET_UpdateHandShake makeSessionKey start");
			// makeSessionKey stores the new key in the inherited sessionKey field and returns it,
			// so the field and this local hold the same key afterwards.
			sessionKey = makeSessionKey();
			logger.debug("NET_UpdateHandShake makeSessionKey end");

			/**********************************************************************
			-- 2. 클라이언트 세션키 서버 공개키 기반 암호화 --
			**********************************************************************/
			logger.debug("NET_UpdateHandShake sessionKey encrypt start");
			logger.debug("NET_UpdateHandShake sessionKeyEncryptAlg [" + propertyMgr.getSessionKeyEncryptAlg() + "]");

			// The encoded bytes of the session key are encrypted with the server's RSA public key,
			// using the configured session key encryption algorithm.
			encSessionKey = new INICipher().Asymmetric_encrypt(serverPubKey,
					propertyMgr.getSessionKeyEncryptAlg(), sessionKey.getEncoded()
			);
			encSessionKeyLen = encSessionKey.length;
			logger.debug("NET_UpdateHandShake encrypted sessionKey [" + com.lordara.core.wrapper.util.Hex.dumpHex(encSessionKey) + "]");
			logger.debug("NET_UpdateHandShake encrypted sessionKey [" + new String(com.lordara.core.util.Base64Util.encode(encSessionKey)) + "]");
			logger.debug("NET_UpdateHandShake sessionKey encrypt end");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			throw new INISAFENetException("updateHandShakeClient step - 2", "2508");

		}

		/**********************************************************************
		 -- 2. 클라이언트 Nonce 값 암호화 --
		**********************************************************************/
		try {
			logger.debug("NET_UpdateHandShake randomByte2(nonce) encrypt start");
			// The server nonce is encrypted with the new session key, IV_SPEC and the data
			// encryption algorithm adopted from the server reply.
			encData = new INICipher().Symmetric_encrypt(sessionKey,
					IV_SPEC, propertyMgr.getDataEncryptAlg(), nonce
			);
			encDataLen = encData.length;
			logger.debug("NET_UpdateHandShake encrypted randomByte2 [" + com.lordara.core.wrapper.util.Hex.dumpHex(encData) + "]");
			logger.debug("NET_UpdateHandShake encrypted randomByte2 [" + new String(com.lordara.core.util.Base64Util.encode(encData)) + "]");
			logger.debug("NET_UpdateHandShake nonce encrypt end");
		} catch (Exception e) {

			logger.error("HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake nonce:" + com.lordara.core.wrapper.util.Hex.dumpHex(nonce));
			logger.error(e.getMessage(), e);

			throw new INISAFENetException("It cannot ecrypt", "2509");
		}

		/**********************************************************************
		 -- 클라이언트 조합 정리 -- 전송데이터 : msgType + 암호화된 nonce + 암호화된 세션키
		**********************************************************************/
		bos = null;
		dos = null;
		try {
			bos = new java.io.ByteArrayOutputStream();
			// Reply frame: 1102, er2\0 with an int length and the encrypted nonce, esk\0 with an
			// int length and the encrypted session key; a 32-byte encrypted nonce and a 256-byte
			// RSA result give 4+8+32+8+256 = 308 bytes.
			dos = new java.io.DataOutputStream(bos);

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- msgType(4 Bytes) 입력 : 1102 => 클라이언트 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			dos.write("1102".getBytes());

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- isEncData(4 Bytes) 입력 : "er2" => encrypted randomByte2 --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			dos.write("er2\0".getBytes());
			dos.writeInt(encDataLen);
			dos.write(encData);

			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// -- isEncData(4 Bytes) 입력 : "esk" => encrypted session key --
			// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			dos.write("esk\0".getBytes());
			dos.writeInt(encSessionKeyLen);
			dos.write(encSessionKey);

			dos.flush();
			ret = bos.toByteArray();
			logger.debug("NET_UpdateHandShake Origin Data [" + com.lordara.core.wrapper.util.Hex.dumpHex(ret) + "]");
			logger.debug("NET_UpdateHandShake Origin Data [" + new String(com.lordara.core.util.Base64Util.encode(ret)) + "]");
			logger.debug("NET_UpdateHandShake end");
			bos.close();
			dos.close();

			// Without a handshake encoding flag the frame is Base64-encoded using the configured
			// line-feed flag and then URL-encoded; with a flag set, ConvUtil encodes it by the
			// derived rule, matching how initHandShake decodes a client hello.
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				
				byte[] base64encoded = null;
				
				base64encoded = com.lordara.core.util.Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				ret = java.net.URLEncoder.encode(new String(base64encoded)).getBytes();
			}
			else {
			
				ret = com.lordara.inisafenet.util.ConvUtil.enc_cnv(com.lordara.inisafenet.util.ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}
		} catch (Exception e) {
			logger.error("HandShakeManager :: updateHandShakeClient :: ");
			logger.error(e.getMessage(), e);

			throw new INISAFENetException("It cannot read data stream", "2510");
		}
		
		return ret;
	}

	/**************************************************************************
	makeSessionKey() :
	대칭 세션키 생성
	***************************************************************************/
	private SecretKey makeSessionKey() throws INISAFENetException {

		// Uses the key generation algorithm that updateHandShakeClient derives from the data
		// encryption algorithm, so it must run after that step; a failure here is code 2511, which
		// updateHandShakeClient rewraps as 2508.
		try {
			logger.debug("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			sessionKey = new INICipher().Symmetric_makeSessionKey(
					propertyMgr.getKeyGenAlg()
			);
		} catch (Exception e) {

			logger.error("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			logger.error("HandShakeManager :: makeSessionKey :: ");
			logger.error(e.getMessage(), e);

			throw new INISAFENetException("It cannot make a session key", "2511");
		}
		// Returns the inherited field and not a local, so the field holds the key most recently
		// generated.
		return sessionKey;
	}

	/**
	 * An instance field, false by default; in this class only initHandShake reads it, and true
	 * skips server certificate validation there.
	 */
	public boolean TEST_MODE = false;

}
