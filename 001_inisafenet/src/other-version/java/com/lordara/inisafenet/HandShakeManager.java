/*
 * Runs both sides of a three-round handshake that agrees on a symmetric session key, then encrypts
 * and decrypts application data with that key. The client calls initHandShakeClient,
 * updateHandShakeClient and finalHandShakeClient in that order, and the server answers with
 * initHandShake, updateHandShake and finalHandShake; each step parses the peer's message and
 * builds the next one. Every message is a four-character type followed by fields made of a
 * four-byte tag, a big-endian int length and the bytes, and the whole message is then Base64 plus
 * URL encoded or passed through a configured converter. The protocol versions 3001, 5001 and 5101
 * change which fields appear and how the session key is obtained. Randoms, the nonce, the session
 * key and VersionCheck live in fields between calls, so the steps must run in order on one
 * instance.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.Encrypt_pw;
import com.lordara.inisafenet.util.INISAFENetCertUtil;
import com.lordara.inisafenet.util.INISAFENetSession;
import com.lordara.inisafenet.util.OtherLogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.SecretKey;

/**
 * Handshake and session-crypto manager built on NetManagerIF, whose propertyMgr, icu, inicipher,
 * IV_SPEC, logging flags and public-key helpers it uses throughout. Most settings are read from
 * and written back to propertyMgr, so a value parsed from a peer message, such as the cipher name
 * or the pad length, changes later encrypt and decrypt calls on the same instance.
 */
public class HandShakeManager extends NetManagerIF implements Serializable {

	private static final long serialVersionUID = 1930757788144635988L;

	/**
	 * Assigned by endHandShake and handed out by createSession; transient, so a deserialized
	 * manager has no session until endHandShake runs again.
	 */
	private transient INISAFENetSession session = null;
	
	/**
	 * Symmetric key used by every encrypt and decrypt call. makeSessionKey sets it on the client,
	 * updateHandShake sets it on the server for 3001 and 5001, both final steps rebuild it for
	 * 5101, and disguise mode swaps it for a masked key and back.
	 */
	protected SecretKey sessionKey;
	
	/**
	 * Holds the server random from the 2101 message on the client for 3001 and 5001, or the
	 * client's own random for 5101; startHandSahke also fills it, and endHandShake compares a
	 * decrypted value against it.
	 */
	protected byte[] nonce;
	
	/**
	 * Server-side copy of the ran1 random read from the client's 1101 message; updateHandShake
	 * copies it into the first 20 bytes of random12.
	 */
	protected byte[] client_rand;
	
	/**
	 * The server's 20-byte ran2 random; updateHandShake requires the client's decrypted er2 field
	 * to equal it byte for byte.
	 */
	protected byte[] server_rand;
	
	/**
	 * Private key bytes kept by the one-argument setPrivateKeyBin, so a later call with a null
	 * key, such as setServerPrivateKeyPassword, can reload them with a different password.
	 */
	private byte[] bytePriKey = null;
	
	/**
	 * Server side: the version string read from the client's 1101 message. updateHandShake,
	 * finalHandShake and endHandShake choose their parsing and key handling from it, so it stays
	 * 3001 until initHandShake has run.
	 */
	public String VersionCheck = "3001";
	
	/** 세션키/난수의 공개키 암호화에 사용하는 기본 해쉬 알고리즘 */
	private String secure_hashAlg = "SHA256";
	
	/**
	 * Transient, so a deserialized instance has no logger until this field is assigned again.
	 */
	protected transient Logger hsLogger = Logger.getLogger(this.getClass());

	/**
	 * The client's 20-byte ran1 random from initHandShakeClient; finalHandShakeClient requires the
	 * first 20 bytes of the server's decrypted er12 field to match it for 3001 and 5001.
	 */
	private byte[] randomByte = null;

	/**
	 * Disguise-mode mask, as long as the encoded session key. updateHandShake and
	 * updateHandShakeClient create it, and the final steps XOR it in a second time to get the
	 * unmasked key back.
	 */
	private byte[] nonce_sessionkey = null;

	/**
	 * The masked or unmasked key bytes produced by the most recent disguise XOR; they are turned
	 * into sessionKey at once.
	 */
	private byte[] disguise_sessionkey = null;

	/**
	 * 5101 only: the client random. The client creates it in updateHandShakeClient and the server
	 * recovers it in updateHandShake, and both sides XOR it with the server random to get the
	 * session key.
	 */
	private byte[] c_random = null;

	/**
	 * 5101 only, server side: the server random created in updateHandShake and used again in
	 * finalHandShake for the XOR key.
	 */
	private byte[] s_random = null;

	/**
	 * Fixed padding and hash pair used to protect the session key for 3001, whatever the
	 * configured session-key algorithm is.
	 */
	private final String ENC_ALG_3001 = "RSA/ECB/PKCS1Padding";

	private final String HASH_ALG_3001 = "SHA1";

	/**
	 * Fixed padding and hash pair used for 5001 session-key transport, and by the server in 5101
	 * when it encrypts random12 to the client.
	 */
	private final String ENC_ALG_5001 = "RSA/ECB/OAEPPadding";

	private final String HASH_ALG_5001 = "SHA256";

	static {
		// Removes the dots from the three module version strings and parses them as integers, so
		// "4.0.4" becomes 404, then prints a notice if any value is below its minimum; a missing
		// module or a non-numeric version ends in the catch, which prints an install-check notice
		// instead of failing class loading.
		try {
			String cryptoV = com.lordara.core.INISAFECore.getCryptoVersion().replaceAll("\\.","");
			String pkiV = com.lordara.core.INISAFECore.getPKIVersion().replaceAll("\\.","");
			String coreV = com.lordara.core.INISAFECore.getVersion().replaceAll("\\.","");
			int cryptoVersion = Integer.parseInt(cryptoV);
			int pkiVersion = Integer.parseInt(pkiV);
			int coreVersion = Integer.parseInt(coreV);
			if(cryptoVersion < 404 || pkiVersion < 114 || coreVersion < 213) {
				System.out.println("");
				System.out.println("[확인 사항]");					
				System.out.println("INISAFE Crypto v4.0.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: "+cryptoVersion);
				System.out.println("현재 INISAFE PKI 버전: "+pkiVersion);
				System.out.println("현재 INISAFE Core 버전: "+coreVersion);
				System.out.println("");
			}
		} catch (Exception e) {
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}
		// Runs whatever the outcome of the check above, once per class load.
		INISAFENetVersion.printVersion("HandShakeManager");
	}

	/**
	 * Loads properties for the default service id from the default location and prints them;
	 * unlike the other constructors it runs no license verification.
	 */
	public HandShakeManager() throws INISAFENetException {
		propertyMgr = new PropertyManager(
			"HandShake_Service",
			null);
		
		super.printPropertyInfo();
	}

	/**
	 * Loads properties for the default service id from propPath, then verifies the license file
	 * that the properties name before printing the settings.
	 */
	public HandShakeManager(String propPath) throws INISAFENetException {
		propertyMgr = new PropertyManager(
			"HandShake_Service",
			propPath);
			
		verifyLicense(propertyMgr.getLicenseKeyPath());
			
		super.printPropertyInfo();
	}
	
	/**
	 * Lets each service id keep its own properties; isAndroid is set first because later logging
	 * and certificate checks read it.
	 */
	public HandShakeManager(
		boolean isAndroid,
		String serviceId,
		String propertyPath) 
		throws INISAFENetException {
		
		this.isAndroid = isAndroid;
		
		propertyMgr = new PropertyManager(serviceId, propertyPath);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}
	
	/**
	 * HandShake의 생성자.
	 * 
	 * @param isAndroid Android 용 프로그램에서 사용 유무. Android app 에서 호출시 true 로 생성자 호출.
	 * @param serviceId 서비스 키값. service 별로 properties를 다르게 할 경우 사용한다.
	 * @param propertyPath INISAFE Net Properties 의 경로
	 * @param isReload property 변경시 재로드 적용(true:재로드 적용, false:기존 적용)
	 * 
	 * @throws INISAFENetException It cannot load properties, It cannot license check
	 */
	public HandShakeManager(
		boolean isAndroid,
		String serviceId,
		String propertyPath,
		boolean isReload) 
		throws INISAFENetException {
		
		this.isAndroid = isAndroid;
		
		propertyMgr = new PropertyManager(serviceId, propertyPath, isReload);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}

	/**
	 * Delegates with isAndroid false, whereas the stream-based constructors without that argument
	 * pass true.
	 */
	public HandShakeManager(byte[] iv, String propPath) throws INISAFENetException {
		this(iv, propPath, false);
	}

	/**
	 * Clones the IV so that later changes to the caller's array do not change the IV used for
	 * session encryption.
	 */
	public HandShakeManager(byte[] iv, String propPath, boolean isAndroid) throws INISAFENetException {
		IV_SPEC = iv.clone();
		this.isAndroid = isAndroid;
		
		propertyMgr = new PropertyManager(
				"HandShake_Service",
			propPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}

	/**
	 * The IV is taken from the string's bytes in the platform default charset, and the license
	 * path is set on the properties before verification because no property file path is given.
	 */
	public HandShakeManager(String iv, String licensekey) throws INISAFENetException {
		IV_SPEC = iv.getBytes();
		
		propertyMgr = new PropertyManager(
				"HandShake_Service",
			null);
		propertyMgr.setLicenseKeyPath(licensekey);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		
		super.printPropertyInfo();
	}

	/**
	 * Delegates with isAndroid true, the opposite default from HandShakeManager(byte[], String).
	 */
	public HandShakeManager(InputStream licenseStream) throws INISAFENetException {
		this(licenseStream, true);
	}

	public HandShakeManager(InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		this.isAndroid = isAndroid;
		
		propertyMgr = new PropertyManager(
				"HandShake_Service",
			null);
		// With "0" the password-encrypted flag is neither "true" nor "1", so initialize and
		// setPrivateKeyBin treat the configured password as plain text.
		propertyMgr.setPrivateKeyPasswordEnc("0");

		verifyLicense(licenseStream);
		
		super.printPropertyInfo();
	}

	public HandShakeManager(byte[] iv, InputStream licenseStream) throws INISAFENetException {
		this(iv, licenseStream, true);
	}

	/**
	 * Reads the license from the stream rather than from a path; the password-encrypted flag keeps
	 * whatever the default properties give.
	 */
	public HandShakeManager(byte[] iv, InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		this.isAndroid = isAndroid;
		
		IV_SPEC = iv.clone();
		
		propertyMgr = new PropertyManager(
				"HandShake_Service",
			null);

		verifyLicense(licenseStream);
		
		super.printPropertyInfo();
	}

	/**
	 * When the password-encrypted flag is "true" or "1" in any case, replaces the configured
	 * private key password with its decrypted form using the sk and iv values of the superclass;
	 * any failure, including a missing password, is rethrown with code 2545.
	 */
	protected void initialize() throws INISAFENetException {
		if (propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("true") ||
		    propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("1")) {
		    	
			try {
				//<Password>이 있지도 않는데 <Password Encrypted>가 'true'인경우 예외남.
				if (propertyMgr.getPrivateKeyPassword() == null) {
					throw new INISAFENetException("PrivateKeyPassword is null");
				}

				Encrypt_pw pwEncrypter = new Encrypt_pw();
				byte[] dec_password = null;
				dec_password = pwEncrypter.decrypt(sk, iv, propertyMgr.getPrivateKeyPassword().getBytes());

				System.out.println("#########################################111");
				System.out.println(dec_password);
				System.out.println("#########################################111");

				if (dec_password == null) {
					throw new INISAFENetException("PrivateKeyPassword decrypt error");
				}

				// The decrypted value holds 20 leading bytes before the password, so they are
				// dropped: a 28-byte result gives an 8-byte password. A result shorter than 20
				// bytes makes the array size negative and ends in the catch below.
				byte[] decpassword = new byte[dec_password.length - 20];
				System.arraycopy(dec_password, 20, decpassword, 0, dec_password.length - 20);

				propertyMgr.setPrivateKeyPassword(new String(decpassword));
			} catch(Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);					
				log("e", e.toString(), e);
				throw new INISAFENetException("properties is private key password decrypt error", "2545");
			}
		}

		super.printPropertyInfo();
	}
	
	/**
	 * <pre>
	 * 클라이언트의 최초 핸드쉐이크 메시지(1101)를 생성한다.
	 * 프로토콜 버전(3001/5001/5101)에 따라 버전, 클라이언트 난수(ran1), 인증서 타입(ctyp)을 담는다.
	 * </pre>
	 */
	public byte[] initHandShakeClient(byte[] serverPhase1) throws INISAFENetException {
		byte[] ret = null;
		StringBuffer traceInfo = new StringBuffer();
		traceInfo.append("[initHandShakeClient] Client Information -> Server").append("\r\n");
		
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		try {
			//random 생성
			int randomLen = 20;
			// The field keeps the generator's 20 bytes so that finalHandShakeClient can later
			// check that the server echoed the same random.
			randomByte = new byte[randomLen];
			randomByte = icu.makeSecureRandom(randomLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			
			// A null version and 3001 both go to the else branch, so 3001 is the default.
			if (propertyMgr.getHSProtocolVersion() != null && !propertyMgr.getHSProtocolVersion().equals("3001")){
				// 5001 adds a ctyp field carrying the configured server certificate type after
				// ran1; its length is the string's character count.
				if(propertyMgr.getHSProtocolVersion().equals("5001")) {					
					dos.write("1101".getBytes());
					dos.write("ver\0".getBytes());
					dos.writeInt(4);
					dos.write("5001".getBytes());
					dos.write("ran1".getBytes());
					dos.writeInt(randomLen);
					dos.write(randomByte);
					dos.write("ctyp".getBytes());
					dos.writeInt(propertyMgr.getServerCertType().length());
					dos.write(propertyMgr.getServerCertType().getBytes());
				}
				//5101
				else if(propertyMgr.getHSProtocolVersion().equals("5101")) {
					// 5101 sends only the version; its client random travels later in 1102,
					// encrypted with the server's public key.
					dos.write("1101".getBytes());
					dos.write("ver\0".getBytes());
					dos.writeInt(4);
					dos.write("5101".getBytes());
				}
				else {
					// Any other configured version stops here; the catch below turns this into
					// code 2502 as well.
					hsLogger.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
					throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
				}				
			}else {
				// 3001 layout: "1101", "ver\0", int 4, "3001", "ran1", int 20, then the 20 random
				// bytes, which makes 44 bytes before encoding.
				dos.write("1101".getBytes());
				dos.write("ver\0".getBytes());
				dos.writeInt(4);
				dos.write("3001".getBytes());
				dos.write("ran1".getBytes());
				dos.writeInt(randomLen);
				dos.write(randomByte);
			}
			dos.flush();
			
			ret = bao.toByteArray();
			
			traceInfo.append(" - random(HEX) : " + Hex.dumpHex(randomByte)).append("\r\n");
			traceInfo.append(" - random(Base64) : " + new String(Base64Util.encode(randomByte, propertyMgr.getBASE64_LF_FLAG()))).append("\r\n");
			
			// With no handshake encoding flag the binary message is Base64 encoded, honouring the
			// line-feed setting, and then URL encoded so it can travel as text; otherwise ConvUtil
			// converts it by the rule derived from the flag. The peer must use the same setting to
			// decode it.
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				
				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			}
			else {
				ret = ConvUtil.enc_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}
			
			traceInfo.append(" - Client Info : " + Hex.dumpHex(ret)).append("\r\n");
			
			hsLogger.debug(traceInfo.toString());
			
		} catch (Exception e) {
			hsLogger.error(traceInfo.toString());
			LogUtil.writeStackTrace(hsLogger, e);					
			// Every failure, including the unsupported-version exception thrown above, reaches
			// callers as code 2502, with the trace logged first.
			throw new INISAFENetException("It cannot initHandShakeClient", "2502");
		}finally{
			if(dos!=null)try{dos.close();}catch(IOException e){}
			if(bao!=null)try{bao.close();}catch(IOException e){}
		}

		return ret;
	}
	
	/**
	 * Server's first step: parses the client's 1101 message, records its version and random, and
	 * returns an encoded 2101 message. The reply carries the server certificate or public key, a
	 * fresh server random, the data cipher name and the encoding flag, plus the cert-request,
	 * pad-length, integrity and hash fields that the version calls for.
	 */
	public byte[] initHandShake(byte[] clientPhase1) throws INISAFENetException {
		byte[] ret = null;
		
		int certLen = 0;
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
		
		byte[] cert_req = null;
		int cert_req_Len = 0;
		byte[] pad_len = null;
		int pad_len_Len = 0;
		byte[] integrity_chk = null;
		int integrity_chk_Len = 0;
		byte[] hash_alg = null;
		int hash_alg_Len = 0;
		
		byte[] cert_type_Name = null;
		int cert_type_Len = 0;
		byte[] cert_type = null;
		String cert_type_chk = null;

		StringBuffer traceInfo = new StringBuffer();
		traceInfo.append("[initHandShake] Receive Client Information And Return Server Information").append("\r\n");

		traceInfo.append(" ## Client Information ##").append("\r\n");
		traceInfo.append("  -- Recevie Client Info : " + Hex.dumpHex(clientPhase1)).append("\r\n");
		
		randomLen = 20;
		randomByte = new byte[randomLen];
		try{
			randomByte = icu.makeSecureRandom(randomLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
		} catch(Exception e) {
			log("e", "generate random error", e);
			throw new INISAFENetException(e.toString());
		}
				
		ByteArrayInputStream bai = null;
		DataInputStream dis = null;
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;

		try {
			byte[] base64decoded = null;
			// Decoding mirrors the client's encoding: URL decoding then Base64 when no flag is
			// set, otherwise the ConvUtil rule for the flag.
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase1)).getBytes());
			}
			else {
				base64decoded = ConvUtil.dec_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase1);
			}
			
			traceInfo.append("  -- Base64 Decode : " + Hex.dumpHex(base64decoded)).append("\r\n");
			
			bai = new ByteArrayInputStream(base64decoded);
			dis = new DataInputStream(bai);			

			// The four-byte message type goes into the trace and is not compared against "1101".
			msgType = new byte[4];
			dis.readFully(msgType);
			traceInfo.append("  -- msgType : " + new String(msgType)).append("\r\n");
			
			verName = new byte[4];
			dis.readFully(verName);
			
			verLen = dis.readInt();
			// Each field length is rejected when it is zero or less or larger than the bytes still
			// buffered, so a corrupt header fails before any allocation; a declared length of 4
			// with 2 bytes left throws here.
			if (verLen <= 0 || verLen > dis.available()) throw new INISAFENetException("Version Length = "+verLen);
			
			verByte = new byte[verLen];
			dis.readFully(verByte);
			// VersionCheck takes whatever the client sent, but the property below is updated only
			// for the three known versions; an unknown version is rejected later by the
			// trailing-data check or by the version switch.
			VersionCheck = new String(verByte);
			traceInfo.append("  -- Version : " + VersionCheck).append("\r\n");
			
			if(VersionCheck.equals("3001") || VersionCheck.equals("5001") || VersionCheck.equals("5101"))
				propertyMgr.setHSProtocolVersion(VersionCheck);
			
			// The type test is case-insensitive; any value other than KEY sends the local
			// certificate's encoding instead of the bare public key.
			if ("KEY".equalsIgnoreCase(propertyMgr.getServerCertType())) {
				rawCert = propertyMgr.getLocalPublicKey(1).getEncoded();
			}
			else {
				rawCert = propertyMgr.getLocalCertificate(1).getEncoded();
			}

			certLen = rawCert.length;
			traceInfo.append("  -- Certificate or PublicKey : " + Hex.dumpHex(rawCert)).append("\r\n");
			
			// Only 3001 and 5001 carry ran1; 5101 clients send their random later, encrypted in
			// 1102.
			if(VersionCheck.equals("3001") || VersionCheck.equals("5001")) {
				randomName = new byte[4];
				dis.readFully(randomName);
				log("d", "randomName = ["+new String(randomName)+"]");
				
				randomLen = dis.readInt();
				log("d", "randomLen = ["+randomLen+"]");
				if (randomLen <= 0 || randomLen > dis.available()) throw new INISAFENetException("Random Length : "+randomLen);
				
				randomByte = new byte[randomLen];
				dis.readFully(randomByte);
				// Kept in client_rand so that updateHandShake can build random12 as client random
				// followed by server random.
				client_rand = randomByte;
				traceInfo.append("  -- Random : " + Hex.dumpHex(randomByte)).append("\r\n");
			}

			algName = "alg\0".getBytes();
			// Converts the configured data cipher to the name sent on the wire; if there is no
			// compatible name, the key-generation algorithm name is sent instead and an error is
			// logged.
			String algStr = ConvUtil.toCompatibleCipherName(
					propertyMgr.getDataEncryptAlg());
			if(algStr == null) {
				algByte = propertyMgr.getKeyGenAlg().getBytes();
				log("e", "NET_InitHandShake failed convert compatible cipher name " +
						"(default:"+propertyMgr.getKeyGenAlg()+")");
			}
			else {
				algByte = algStr.getBytes();
			}
			
			algLen = algByte.length;
			
			flagName = "enc\0".getBytes();
			// The encoding flag advertised here is the one the client adopts through
			// setEncodingFlag in updateHandShakeClient.
			flagByte = getEncodingFlag().getBytes();
			flagLen = flagByte.length;
			
			//5001버전 인증서 타입 읽기
			if(VersionCheck.equals("5001")) {
				// The certificate type sent by a 5001 client is only logged and traced; the reply
				// does not depend on it.
				cert_type_Name = new byte[4];
				dis.readFully(cert_type_Name);
				log("d", "cert_type_Name = ["+new String(cert_type_Name)+"]");
				
				cert_type_Len = dis.readInt();
				log("d", "cert_type_Len = ["+cert_type_Len+"]");
				if (cert_type_Len <= 0 || cert_type_Len > dis.available()) throw new INISAFENetException("CertType Length = "+cert_type_Len);
				
				cert_type = new byte[cert_type_Len];
				dis.readFully(cert_type);
				cert_type_chk = new String(cert_type);
				traceInfo.append("  -- CertType : " + cert_type_chk).append("\r\n");
				
			}
		
			// Leftover bytes mean the message had more fields than its version allows, and it is
			// rejected with code 2504.
			if (dis.available() > 0) {
				log("d", "HandShakeManager :: initHandShake :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2504");
			}
			
			randomLen = 20; //random 길이
			randomByte = new byte[randomLen];
			// A fresh 20-byte server random is stored in server_rand; updateHandShake later
			// requires the client to return it encrypted under the session key.
			randomByte = icu.makeSecureRandom(randomLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			server_rand = randomByte;
			cert_req = propertyMgr.getReq_ClientCert().getBytes();
			cert_req_Len = cert_req.length;
			// The pad length travels as decimal text, so a length of 16 becomes the two bytes
			// "16".
			pad_len = String.valueOf(propertyMgr.getRandomPadLen()).getBytes();
			pad_len_Len = pad_len.length;
			integrity_chk = propertyMgr.getCheckIntegrity().getBytes();
			integrity_chk_Len = integrity_chk.length;
			hash_alg = propertyMgr.getHashAlg().getBytes();
			hash_alg_Len = hash_alg.length;			

			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			
			traceInfo.append(" ## Server Information ##").append("\r\n");
			traceInfo.append("  -- Server Certificate or PublicKey : " + Hex.dumpHex(rawCert)).append("\r\n");
			traceInfo.append("  -- Random : " + Hex.dumpHex(server_rand)).append("\r\n");
			traceInfo.append("  -- alg : " + new String(algByte)).append("\r\n");
			traceInfo.append("  -- Encoding flag : " + new String(flagByte)).append("\r\n");
			traceInfo.append("  -- Req Cert : " + new String(cert_req)).append("\r\n");
			traceInfo.append("  -- Hash Alg : " + new String(hash_alg)).append("\r\n");
			traceInfo.append("  -- Random Len : " + new String(pad_len)).append("\r\n");
			traceInfo.append("  -- Integrity : " + new String(integrity_chk)).append("\r\n");
			
			// 3001 reply: "2101", then the scrt, ran2, alg and enc fields, each a tag, an int
			// length and the bytes.
			if (VersionCheck.equals("3001")) {
				dos.write("2101".getBytes());
				dos.write("scrt".getBytes());
				dos.writeInt(certLen);
				dos.write(rawCert);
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
			}else if(VersionCheck.equals("5001")) {
				dos.write("2101".getBytes());
				dos.write("scrt".getBytes());
				log("d", "cert_type_chk = ["+cert_type_chk+"]");
				dos.writeInt(certLen);
				dos.write(rawCert);
				dos.write("ran2".getBytes());
				dos.writeInt(randomLen);
				dos.write(server_rand);
				dos.write(algName);
				dos.writeInt(algLen);
				dos.write(algByte);
				dos.write(flagName);
				dos.writeInt(flagLen);
				dos.write(flagByte);
				dos.write("creq".getBytes());
				dos.writeInt(cert_req_Len);
				dos.write(cert_req);
				dos.write("padl".getBytes());
				dos.writeInt(pad_len_Len);
				dos.write(pad_len);
				dos.write("intc".getBytes());
				dos.writeInt(integrity_chk_Len);
				dos.write(integrity_chk);
				dos.write("halg".getBytes());
				dos.writeInt(hash_alg_Len);
				dos.write(hash_alg);
				
				dos.flush();
				ret = bao.toByteArray();
			} else if(VersionCheck.equals("5101")) {
				dos.write("2101".getBytes());
				dos.write("scrt".getBytes());
				dos.writeInt(certLen);
				dos.write(rawCert);
				
				dos.write(algName);
				dos.writeInt(algLen);
				dos.write(algByte);
				
				dos.write(flagName);
				dos.writeInt(flagLen);
				dos.write(flagByte);
				
				dos.write("padl".getBytes());
				dos.writeInt(pad_len_Len);
				dos.write(pad_len);
				
		        dos.write("halg".getBytes());
		        dos.writeInt(hash_alg_Len);
		        dos.write(hash_alg);			
					
			 	dos.flush();
	       	 	ret = bao.toByteArray();
			}
			else {
				log("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
			}
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());

				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			}
			else {
				// This branch passes the flag itself to enc_cnv, whereas the other steps pass
				// ConvUtil.toDecodeRule of the flag.
				ret = ConvUtil.enc_cnv(propertyMgr.getHandShakeMsgEncodingFlag(), ret);
			}

			if(ret == null) {
				throw new INISAFENetException("result data is null..");
			}
			hsLogger.debug(traceInfo.toString());

		} catch (INISAFENetException ei) {
			LogUtil.writeStackTrace(hsLogger, ei);
			hsLogger.error(traceInfo.toString());
			throw ei;
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			hsLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot initHandShake", "2505");
		}finally{
			if(dos!=null)try{dos.close();}catch(IOException e){}
			if(bao!=null)try{bao.close();}catch(IOException e){}
		}
		hsLogger.debug(" -- Return Server Info : " + Hex.dumpHex(ret));
		return ret;
	}

	/**
	 * <pre>
	 * 서버 메시지(2101)를 파싱하여 서버 인증서/공개키, 알고리즘, 인코딩 등 설정을 반영하고
	 * 암호화된 난수와 세션키(또는 클라이언트 인증서)를 담은 메시지(1102)를 생성한다.
	 * </pre>
	 */
	public byte[] updateHandShakeClient(byte[] serverPhase2) throws INISAFENetException {
		//parsing을 위한 변수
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
		
		byte[] ccert_req_Name = null;
		int ccert_req_Len = 0;
		byte[] ccert_req = null;
		
		byte[] ranpad_Name = null;
		int ranpad_Len = 0;
		byte[] ranpad = null;
		
		byte[] integrity_chk_Name = null;
		int integrity_chk_Len = 0;
		byte[] integrity_chk = null;
		
		byte[] hash_alg_Name = null;
		int hash_alg_Len = 0;
		byte[] hash_alg = null;
		
		int ccrt_Len = 0;
		
		boolean cert_verify = false;		
		// Stays "N" unless a 5001 server sends creq; 5101 sends its client certificate whatever
		// this value is.
		String ClientCert_Req = "N";
		
		StringBuffer traceInfo = new StringBuffer();

		ByteArrayInputStream bai = null;
		DataInputStream dis = null;
		
		try {
			traceInfo.append("[updateHandShakeClient] Receive Server Info").append("\r\n");
			traceInfo.append(" - Server Info(Hex) : " + Hex.dumpHex(serverPhase2)).append("\r\n");
			
			byte[] base64decoded = null;
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase2)).getBytes());
			}
			else {
				base64decoded = ConvUtil.dec_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), serverPhase2);
			}

			traceInfo.append(" - Server Info(Base64) : " + Hex.dumpHex(base64decoded)).append("\r\n");
			
			bai = new ByteArrayInputStream(base64decoded);
			dis = new DataInputStream(bai);
			
			msgType = new byte[4];
			dis.readFully(msgType);
			traceInfo.append(" -- msgType : " + new String(msgType)).append("\r\n");
			
			certName = new byte[4];
			dis.readFully(certName);
			log("d", "NET_UpdateHandShake certName = ["+new String(certName)+"]");
			
			// The length is checked against the remaining bytes before the array is allocated, as
			// for every field below.
			certLen = dis.readInt();
			if (certLen <= 0 || certLen > dis.available()) throw new INISAFENetException("Cert Length = "+certLen);
			rawCert = new byte[certLen];
			dis.readFully(rawCert);
			traceInfo.append(" -- Certificate or PublicKey : " + Hex.dumpHex(rawCert)).append("\r\n");
			ccrt_Len = rawCert.length;

			// Passes the received certificate or key bytes to the superclass before any of the
			// public-key encryption calls further down.
			super.setCertPublicKey(rawCert);
			// Which fields are expected depends on the version this client configured and sent in
			// 1101, not on anything in the server's reply.
			if(propertyMgr.getHSProtocolVersion().equals("3001") || propertyMgr.getHSProtocolVersion().equals("5001")) {

				randomName = new byte[4];
				dis.readFully(randomName);
				log("d", "NET_UpdateHandShake randomName = ["+new String(randomName)+"]");
				
				randomLen = dis.readInt();
				log("d", "NET_UpdateHandShake randomLen = ["+randomLen+"]");
				if (randomLen <= 0 || randomLen > dis.available()) throw new INISAFENetException("Random Length = "+randomLen);
				randomByte = new byte[randomLen];
				dis.readFully(randomByte);
				traceInfo.append(" -- Random(Hex) : " + Hex.dumpHex(randomByte)).append("\r\n");
				traceInfo.append(" -- Random(Hex) : " + new String(Base64Util.encode(randomByte, propertyMgr.getBASE64_LF_FLAG()))).append("\r\n");
				
				// The server random is kept as nonce; it is encrypted back to the server as er2
				// and checked again in finalHandShakeClient.
				nonce = randomByte;
			}

			algName = new byte[4];
			dis.readFully(algName);
			log("d", "NET_UpdateHandShake algName = ["+algName+"]");
			
			algLen = dis.readInt();
			if (algLen <= 0 || algLen > dis.available()) throw new INISAFENetException("Algorithm Length = "+algLen);
			alg = new byte[algLen];
			dis.readFully(alg);
			traceInfo.append(" -- alg : " + new String(alg)).append("\r\n");

			// Maps the wire cipher name to a local cipher name; an unknown name aborts the
			// handshake, and a known one replaces the configured data algorithm for all later
			// encrypt and decrypt calls.
			String algStr = ConvUtil.toJCipherName(new String(alg));

			if(algStr == null) {
				throw new INISAFENetException("No such Algorithm: "+new String(alg));
			}
			else {
				propertyMgr.setDataEncryptAlg(algStr);
			}
			
			log("d", "keyGenAlg: "+propertyMgr.getKeyGenAlg());
			
			flagName = new byte[4];
			dis.readFully(flagName);
			traceInfo.append(" -- Encoding flagName : " + new String(flagName)).append("\r\n");
			
			flagLen = dis.readInt();
			if (flagLen <= 0 || flagLen > dis.available()) throw new INISAFENetException("Flag Length = "+flagLen);
			flag = new byte[flagLen];
			dis.readFully(flag);
			
			traceInfo.append(" -- Encoding flag : " + new String(flag)).append("\r\n");
			
			// setEncodingFlag accepts only the four flag values it lists and throws code 2547
			// otherwise, which the catch below passes on unchanged.
			propertyMgr.setEncodingFlag(new String(flag));
			setEncodingFlag(new String(flag));
			
			if(propertyMgr.getHSProtocolVersion().equals("5001")) {
				//Client cert request
				ccert_req_Name = new byte[4];
				dis.readFully(ccert_req_Name);
				log("d", "NET_UpdateHandShake ccert_req_Name = ["+new String(ccert_req_Name)+"]");
				
				ccert_req_Len = dis.readInt();
				log("d", "NET_UpdateHandShake ccert_req_Len = ["+ccert_req_Len+"]");
				if (ccert_req_Len <= 0 || ccert_req_Len > dis.available()) throw new INISAFENetException("Client Cert Request Length = "+ccert_req_Len);
				ccert_req = new byte[ccert_req_Len];
				dis.readFully(ccert_req);
				
				ClientCert_Req = new String(ccert_req);		
				// Stored in the properties so that the ccrt field is appended to 1102 below when
				// the server asked with "Y".
				propertyMgr.setReq_ClientCert(ClientCert_Req);
				
				traceInfo.append(" -- Cert Req : " + ClientCert_Req).append("\r\n");
			}
			
			if(propertyMgr.getHSProtocolVersion().equals("5001") || propertyMgr.getHSProtocolVersion().equals("5101")) {
				//Random Padding length				
				ranpad_Name = new byte[4];
				dis.readFully(ranpad_Name);
				log("d", "NET_UpdateHandShake ranpad_Name = ["+new String(ranpad_Name)+"]");
				
				ranpad_Len = dis.readInt();
				log("d", "NET_UpdateHandShake ranpad_Len = ["+ranpad_Len+"]");
				if (ranpad_Len <= 0 || ranpad_Len > dis.available()) throw new INISAFENetException("Random Padding Length = "+ranpad_Len);
				ranpad = new byte[ranpad_Len];
				dis.readFully(ranpad);
				traceInfo.append(" -- Random Len : " + new String(ranpad)).append("\r\n");

				// The pad length arrives as decimal text; non-numeric text throws a
				// NumberFormatException that the catch turns into code 2507.
				propertyMgr.setRandomPadLen(Integer.parseInt(new String(ranpad)));
			}
			
			if(propertyMgr.getHSProtocolVersion().equals("5001")) {
				//Check Integrity							
				integrity_chk_Name = new byte[4];
				dis.readFully(integrity_chk_Name);
				log("d", "NET_UpdateHandShake integrity_chk_Name = ["+new String(integrity_chk_Name)+"]");
				
				integrity_chk_Len = dis.readInt();
				log("d", "NET_UpdateHandShake integrity_chk_Len = ["+integrity_chk_Len+"]");
				if (integrity_chk_Len <= 0 || integrity_chk_Len > dis.available()) throw new INISAFENetException("Integrity Check Option Length = "+integrity_chk_Len);
				integrity_chk = new byte[integrity_chk_Len];
				dis.readFully(integrity_chk);
				log("d", "NET_UpdateHandShake integrity_chk = ["+new String(integrity_chk)+"]");
				traceInfo.append(" -- Integrity : " + new String(integrity_chk)).append("\r\n");
				
				// The integrity flag sent by the server replaces the local one, so both sides lay
				// out encrypted data the same way.
				propertyMgr.setCheckIntegrity(new String(integrity_chk));
			}
			
			if(propertyMgr.getHSProtocolVersion().equals("5001") || propertyMgr.getHSProtocolVersion().equals("5101")) {
				//Hash Alg			
				hash_alg_Name = new byte[4];
				dis.readFully(hash_alg_Name);
				log("d", "NET_UpdateHandShake hash_alg_Name = ["+new String(hash_alg_Name)+"]");
				
				hash_alg_Len = dis.readInt();
				log("d", "NET_UpdateHandShake hash_alg_Len = ["+hash_alg_Len+"]");
				if (hash_alg_Len <= 0 || hash_alg_Len > dis.available()) throw new INISAFENetException("Hash Algorithm = "+hash_alg_Len);
				hash_alg = new byte[hash_alg_Len];

				dis.readFully(hash_alg);			
				traceInfo.append(" -- Hash Alg : " + new String(hash_alg)).append("\r\n");

				// The hash algorithm sent by the server replaces the local one and is used for
				// random generation, padding digests and integrity checks afterwards.
				propertyMgr.setHashAlg(new String(hash_alg));
				
				//CERT 값을 클라이언트 인증서로 설정 시, 인증 인증서 검증 수행 ! 
				if(( (ClientCert_Req.equalsIgnoreCase("Y") || propertyMgr.getHSProtocolVersion().equals("5101") ) 
					&& "CERT".equalsIgnoreCase(propertyMgr.getServerCertType())) 
					&& propertyMgr.getRemoteCertificate(1) != null && !isAndroid) {
					// Reached only for CERT type when the server requested a client certificate or
					// the version is 5101, a remote certificate is configured and the instance is
					// not in Android mode; a failed validation aborts the handshake.
					cert_verify = INISAFENetCertUtil.validate( propertyMgr.getRemoteCertificate(1), propertyMgr , propertyMgr.getCertVerifyDN());
				    if(!cert_verify) {
						hsLogger.error("Certificate Verify Fail ! ");
						throw new INISAFENetException("Certificate Verify Fail !");				    	
				    }
				}
			}
			
			// Trailing bytes are rejected with code 2506.
			if (dis.available() > 0) {
				log("e", "HandShakeManager :: updateHandShakeClient :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2506");
			}
			
			hsLogger.debug(traceInfo.toString());
		} catch (INISAFENetException ei) {
			// Protocol exceptions pass through unlogged; other errors are logged with the raw
			// message, certificate and nonce before becoming code 2507.
			throw ei;
		} catch (Exception e) {
			hsLogger.error(traceInfo.toString());
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake");
			log("e", "serverPhase2: "+Hex.dumpHex(serverPhase2));
			log("e", "serverCert: "+Hex.dumpHex(rawCert));
			log("e", "nonce: "+Hex.dumpHex(nonce));
			throw new INISAFENetException("updateHandShakeClient step - 1", "2507");
		}finally{
			if(dis!=null)try{dis.close();}catch(IOException e){}
			if(bai!=null)try{bai.close();}catch(IOException e){}
		}
		
		/**
		* <pre>
		* 이 부분에서 클라이언트는 세션키를 생성하고 그 세션키를 서버의 공개키로 암호화 한다.
		* [1102][len:4byte][bytes:NByte][len:4byte][bytes:NByte]
		*   “1102”    “er2\0”    Encrypt Random     “esk”        Encrypt session key
		* </pre> 
		*/
		byte[] ret = null;
		
		byte[] encSessionKey = null;
		int encSessionKeyLen = 0;					
		
		SecretKey sessionKey = null;
		// Only 3001 and 5001 create a session key here; for 5101 the local sessionKey stays null
		// and the key is later derived from both randoms in finalHandShakeClient.
		if(propertyMgr.getHSProtocolVersion().equals("3001") || propertyMgr.getHSProtocolVersion().equals("5001")) {
			try {
				//1. generate session key
				log("d", "NET_UpdateHandShake makeSessionKey start");
				// makeSessionKey also stores the key in the sessionKey field, so the field and
				// this local refer to the same key until disguise mode replaces the field.
				sessionKey = makeSessionKey();
				
				//2. encrypt with server 's public key
				log("d", "NET_UpdateHandShake sessionKey encrypt start");
				log("d", "NET_UpdateHandShake sessionKeyEncryptAlg ["+propertyMgr.getSessionKeyEncryptAlg()+"]");
					
				if(propertyMgr.getHSProtocolVersion().equals("5001")) {
					// Each version uses its fixed padding and hash pair rather than the configured
					// session-key algorithm, and the server uses the same pair to decrypt.
					int algId = super.getPaccelAlgId(ENC_ALG_5001, HASH_ALG_5001);
					encSessionKey = super.encryptReceivedPublicKey(algId, ENC_ALG_5001, HASH_ALG_5001, sessionKey.getEncoded());
				}
				else if(propertyMgr.getHSProtocolVersion().equals("3001")) {
					int algId = super.getPaccelAlgId(ENC_ALG_3001, HASH_ALG_3001);
					encSessionKey = super.encryptReceivedPublicKey(algId, ENC_ALG_3001, HASH_ALG_3001, sessionKey.getEncoded());
				}
				else {	
					int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
					encSessionKey = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, sessionKey.getEncoded());
				}

				// A failure while encrypting means no session key is sent, so the handshake stops
				// with code 2508.
				encSessionKeyLen = encSessionKey.length;
                
                log("d", "Key_StepC02 NET_UpdateHandShake ClientVersion ["+propertyMgr.getHSProtocolVersion()+"]");
                log("d", "Key_StepC02 NET_UpdateHandShake sessionKeyEncryptAlg ["+propertyMgr.getSessionKeyEncryptAlg()+"]");
				log("d", "Key_StepC02 NET_UpdateHandShake secure_hashAlg ["+secure_hashAlg+"]");
				log("d", "Key_StepC02 NET_UpdateHandShake encSessionKey ["+Hex.dumpHex(encSessionKey)+"]");
                
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.writeStackTrace(hsLogger, e);					
				try {
					log("e", "HandShakeManager :: updateHandShakeClient :: serverCert:"+Hex.dumpHex(propertyMgr.getLocalCertificate(1).getEncoded()));
					log("e", "HandShakeManager :: updateHandShakeClient :: encSessionKey:"+Hex.dumpHex(encSessionKey));
				} catch (Exception e2) {
				}

				throw new INISAFENetException("updateHandShakeClient step - 2", "2508");
			}			
		}
		
		int encDataLen = 0;
		byte[] encData = null;
		try {
			if(propertyMgr.getHSProtocolVersion().equals("3001") || propertyMgr.getHSProtocolVersion().equals("5001")) {
				
				log("d", "NET_UpdateHandShake randomByte2(nonce) encrypt start");
			
				// 3001 and 5001 return the server random encrypted under the new session key and
				// IV_SPEC; the server decrypts it and requires it to equal server_rand.
				encData = inicipher.Symmetric_encrypt(
					sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), nonce);
				encDataLen = encData.length;
				
				log("d", "NET_UpdateHandShake encrypted randomByte2 ["+Hex.dumpHex(encData)+"]");
				log("d", "NET_UpdateHandShake encrypted randomByte2 ["+new String(Base64Util.encode(encData, propertyMgr.getBASE64_LF_FLAG()))+"]");
				
				log("d", "NET_UpdateHandShake nonce encrypt end");
			}else if(propertyMgr.getHSProtocolVersion().equals("5101")) {
				//client random 생성 후 서버 공개키로 암호화
				int rndLen = 20;
				// 5101 sends a fresh 20-byte client random encrypted with the server's public key,
				// using the configured session-key algorithm with secure_hashAlg; the server
				// recovers it with its private key.
				c_random = new byte[rndLen];
				log("d", propertyMgr.getHSProtocolVersion()+ " makes client random.");			
				c_random = icu.makeSecureRandom(rndLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				log("d", "client_random: "+Hex.dumpHex(c_random));
				
				log("d", "client_random encrypt by serverkey");
				log("d", "=====> secure_hashAlg : "+ secure_hashAlg);			
				
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				encData = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, c_random);

				encDataLen = encData.length;
				log("d", "encrypted client_random : "+Hex.dumpHex(encData));
				
				// For 5101 nonce now holds the client's own random rather than a server value.
				nonce = c_random;				

			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake nonce:"+Hex.dumpHex(nonce));
			throw new INISAFENetException("It cannot ecrypt", "2509");
		}
		
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			//3001
			if(propertyMgr.getHSProtocolVersion().equals("3001")){
				// 3001 message: "1102", "er2\0", length and encrypted random, then "esk\0", length
				// and encrypted session key.
				dos.write("1102".getBytes());
				dos.write("er2\0".getBytes());
				dos.writeInt(encDataLen);
				dos.write(encData);
				dos.write("esk\0".getBytes());
				dos.writeInt(encSessionKeyLen);
				dos.write(encSessionKey);
			}
			else if(propertyMgr.getHSProtocolVersion().equals("5001")){
				dos.write("1102".getBytes());
				dos.write("er2\0".getBytes());
				dos.writeInt(encDataLen);
				dos.write(encData);
				dos.write("esk\0".getBytes());
				dos.writeInt(encSessionKeyLen);
				dos.write(encSessionKey);
				
				// A 5001 client certificate or public key is added only when the server's creq was
				// "Y", matching the server's parsing in updateHandShake.
				if(ClientCert_Req.equalsIgnoreCase("Y")) {
					appendClientCert(dos);
				}
			}
			else if(propertyMgr.getHSProtocolVersion().equals("5101")){
				dos.write("1102".getBytes());
				// 5101 uses the er1 tag and sends no esk, because this version sends no session
				// key at all.
				dos.write("er1\0".getBytes());
				dos.writeInt(encDataLen);
				dos.write(encData);
				
				//5101은 cert_req가 Y일 경우만 전송하는 게 아니라, certificate은 무조건 전송함.
				appendClientCert(dos);
			}else {
				log("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
			}
			dos.flush();
			
			ret = bos.toByteArray();
			log("d", "NET_UpdateHandShake Origin Data ["+Hex.dumpHex(ret)+"]");
			log("d", "NET_UpdateHandShake Origin Data ["+new String(Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG()))+"]");
			log("d", "NET_UpdateHandShake end");
			
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());

				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			}
			else {
				ret = ConvUtil.enc_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "NET_UpdateHandShake Origin Data ["+Hex.dumpHex(ret)+"]");
			log("e", "HandShakeManager :: updateHandShakeClient :: "+e.getMessage());
			throw new INISAFENetException("It cannot read data stream", "2510");
		}finally{
			if(dos!=null)try{dos.close();}catch(IOException e){}
			if(bos!=null)try{bos.close();}catch(IOException e){}
		}

		//디스규이즈 모드: 생성한 난수(nonce_sessionkey)와 세션키를 XOR한 값으로 세션키를 대체한다.
		if(propertyMgr.isDisguiseMode()) {
			// The local key is null for 5101, so disguise masking applies only to 3001 and 5001
			// here.
			if(sessionKey!=null) {
				try {
					// The mask has the encoded key's length and is XORed in: a key byte 0x5A with
					// mask byte 0x0F becomes 0x55, and finalHandShakeClient XORs 0x0F again to get
					// 0x5A back. Failures are only logged and leave the field unmasked.
					nonce_sessionkey = icu.makeSecureRandom(sessionKey.getEncoded().length, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					this.sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey, propertyMgr.getKeyGenAlg());
				} catch (Exception e) {
					LogUtil.writeStackTrace(hsLogger, e);
				}
			}

		}
		
		return ret;
	}
	
	/*
	 * Client Certificate 정보를 DataOutputStream에 Appending한다.
	 * 
	 * */
	private void appendClientCert(DataOutputStream dos) throws INISAFENetException{
		try{
			//certificate or publickey
			byte[] ccrtRaw = null;
			if (propertyMgr.getServerCertType().equals("CERT")) {
				ccrtRaw = propertyMgr.getClientCertificate(1).getEncoded();
			}
			else {
				ccrtRaw = propertyMgr.getClientPublicKey(1).getEncoded();
			}
	        dos.write("ccrt".getBytes());
			dos.writeInt(ccrtRaw.length);
			dos.write(ccrtRaw);
		}catch(Exception e){
			throw new INISAFENetException("An error occurred while loading the client-certificate.");
		}
	}
	
	/**
	 * isSecureRandom 설정에 따라 생성한 난수 또는 알고리즘 기본 생성 방식으로 세션키를 만든다.
	 */
	private SecretKey makeSessionKey() throws INISAFENetException {
		try {
			if (propertyMgr.isIsSecureRandom() == false) {
				// When secure random is turned off, key material comes from the random helper with
				// the hash algorithm and is turned into a key; otherwise the cipher's own key
				// generation is used.
				byte[] rnd_key = icu.makeSecureRandom(false, propertyMgr.getHashAlg());
			
				sessionKey = inicipher.Symmetric_makeSessionKey(rnd_key, propertyMgr.getKeyGenAlg());
			} else {
				sessionKey = inicipher.Symmetric_makeSessionKey(propertyMgr.getKeyGenAlg());
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: makeSessionKey :: ");
			throw new INISAFENetException("It cannot make a session key", "2511");
		}
		
		// The key is returned and also left in the sessionKey field, so encrypt and decrypt can
		// use it without further setup.
		return sessionKey;
	}
	
	/**
	 * <pre>
	 * 클라이언트 메시지(1102)를 파싱하여 세션키와 난수를 복호화하고
	 * client random | server random 을 암호화한 메시지(2102)를 생성한다.
	 * </pre>
	 */
	public byte[] updateHandShake(byte[] clientPhase2) throws INISAFENetException {
		byte[] ret = null;

		//parsing을 위한 변수
		byte[] msgType = null;
		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;

		byte[] skName = null;
		int skLen = 0;
		byte[] skByte = null;
		
		//20+20=40byte
		byte[] random12 = new byte[40];
		byte[] enc_rand = null;
		
		byte[] ccertName = null;
		int ccert_Len = 0;
		byte[] ccert = null;
		
		boolean cert_verify = false;
		X509Certificate clientCert = null;
				
		ByteArrayInputStream bai = null;
		DataInputStream dis = null;
		
		try {

			byte[] base64decoded = null;
			// Decoding must use the same handshake encoding setting as the client used when it
			// encoded 1102.
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase2)).getBytes());
			}
			else {
				base64decoded = ConvUtil.dec_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase2);
			}
			
			log("d", "base64decoded = ["+Hex.dumpHex(base64decoded)+"]");
			
			bai = new ByteArrayInputStream(base64decoded);
			dis = new DataInputStream(bai);
			
			msgType = new byte[4];
			dis.readFully(msgType);
			log("d", "msgType = ["+new String(msgType)+"]");
			
			randomName = new byte[4];
			dis.readFully(randomName);
			log("d", "randomName = ["+new String(randomName)+"]");
			
			randomLen = dis.readInt();
			log("d", "randomLen = ["+randomLen+"]");
			if (randomLen <= 0 || randomLen > dis.available()) throw new INISAFENetException("Random Length : "+randomLen);
			
			enc_rand = new byte[randomLen];
			dis.readFully(enc_rand);
			
			log("d", "NET_InitHandShake enc_rand = ["+Hex.dumpHex(enc_rand)+"]");
			
			// Only 3001 and 5001 carry the esk field; for 5101 the first field holds the client
			// random encrypted to the server key.
			if (VersionCheck.equals("3001") || VersionCheck.equals("5001")) {
				
				skName = new byte[4];
				dis.readFully(skName);
				log("d", "skName = ["+new String(skName)+"]");
				
				skLen = dis.readInt();
				log("d", "skLen = ["+skLen+"]");
				if (skLen <= 0 || skLen > dis.available()) throw new INISAFENetException("encrypted SessionKey Length = "+skLen);
				skByte = new byte[skLen];
				dis.readFully(skByte);
				
				log("d", "skByte = ["+Hex.dumpHex(skByte)+"]");
			}
			
			// The client certificate field is expected for 5001 when this server sent creq "Y",
			// and for every 5101 message, mirroring what the client appends.
			if((VersionCheck.equals("5001") || VersionCheck.equals("5101")) && 
					( propertyMgr.getReq_ClientCert().equalsIgnoreCase("Y") || VersionCheck.equals("5101"))) {
				
				ccertName = new byte[4];
				dis.readFully(ccertName);
				log("d", "ccertName = ["+new String(ccertName)+"]");
				
				ccert_Len = dis.readInt();
				log("d", "ccert_Len = ["+ccert_Len+"]");
				if (ccert_Len <= 0 || ccert_Len > dis.available()) throw new INISAFENetException("Client Cert Length = "+ccert_Len);
				ccert = new byte[ccert_Len];
				dis.readFully(ccert);
				log("d", "ccert = ["+Hex.dumpHex(ccert)+"]");				
			}
			
			// Trailing bytes are rejected with code 2512.
			if (dis.available() > 0) {
				log("e", "out of data length: "+dis.available());
				throw new INISAFENetException("out of data length", "2512");
			}
			
			//클라이언트 인증서 검증 수행
			if("CERT".equalsIgnoreCase(propertyMgr.getServerCertType())) {
				if(ccert != null) {		
					clientCert = x509CertificateInfo.loadCertificate(ccert);
					cert_verify = INISAFENetCertUtil.validate(clientCert,propertyMgr,propertyMgr.getCertVerifyDN());
					if(!cert_verify){
						hsLogger.error("Certificate Verify Fail ! ");
						throw new INISAFENetException("Certificate Verify Fail !");
					} 
				}
			}
		} catch (INISAFENetException ei) {
			LogUtil.writeStackTrace(hsLogger, ei);					
			log("e", "updateHandShake step - 1");
			throw ei;
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: updateHandShake :: NET_UpdateHandShake clientPhase2:"+Hex.dumpHex(clientPhase2));
			throw new INISAFENetException("updateHandShake step - 1", "2513");
		}finally{
			if(dis!=null)try{dis.close();}catch(IOException e){}
			if(bai!=null)try{bai.close();}catch(IOException e){}
		}
		
		log("d", "NET_InitHandShake start");
		
		ByteArrayInputStream ba = null;
		DataInputStream di = null;
		
		try {			
			ba = new ByteArrayInputStream(clientPhase2);
			di = new DataInputStream(ba);
			
			// For 3001 and 5001 the esk field is decrypted with the server private key named by
			// the properties label and turned into the session key; 5101 has no esk and gets its
			// key in finalHandShake.
			if(!VersionCheck.equals("5101")) {
				//session key 암호해독			
				log("d", "decrypt is encrypt sessionKey start");				
				log("d", "Key_StepS01 decrypted session key : " + Hex.dumpHex(skByte));			
				byte[] rawSessionKey = null;
				if(VersionCheck.equals("5001")) {
					int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
					rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_5001, HASH_ALG_5001, skByte, false);
				}
				else if(VersionCheck.equals("3001")) {
					int algId = super.getPaccelAlgId(ENC_ALG_3001, HASH_ALG_3001);
					rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_3001, HASH_ALG_3001, skByte, false);
				}

				sessionKey = inicipher.Symmetric_makeSessionKey(rawSessionKey, propertyMgr.getKeyGenAlg());			
			}			
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: updateHandShake :: "); 
			// Any failure in session key recovery is reported as code 2515.
			throw new INISAFENetException("It cannot ecrypt", "2515");
		}finally{
			if(di!=null)try{di.close();}catch(IOException e){}
			if(ba!=null)try{ba.close();}catch(IOException e){}
		}
		
		/*
		* <pre>
		* 암호화된 client random 복호화
		* 3001/5001: 세션키로 복호화, 5101: 서버 개인키로 복호화
		* </pre>
		*/
		try {
			log("d", "random decrypt start");
			
			// For 3001 and 5001, decrypting er2 with the recovered key and matching it to
			// server_rand shows that the client holds the same key and the random this server
			// sent.
			if( VersionCheck.equals("3001") || VersionCheck.equals("5001")) {

				randomByte =
						inicipher.Symmetric_decrypt(sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), enc_rand);
				if (!Arrays.equals(randomByte, server_rand)) throw new INISAFENetException("Random is not the server random..");
			}else if(VersionCheck.equals("5101")) {
				// For 5101 the first field holds the client random under the server's public key,
				// so it is decrypted with the server private key instead.
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				randomByte = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, enc_rand, false);
			}
			if (randomByte == null) throw new INISAFENetException("Random is null..");

			//5101을 위한 client_randdom값 설정
			c_random = randomByte;
			randomLen = randomByte.length;
			log("d", "random decrypt end");
			
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: updateHandShake :: "); 
			throw new INISAFENetException("It cannot dcrypt with random", "2516");
		}	
		
		if(VersionCheck.equals("3001") || VersionCheck.equals("5001")) {
			log("d", "NET_UpdateHandShake client_rand = ["+Hex.dumpHex(client_rand)+"]");
			log("d", "NET_UpdateHandShake server_rand = ["+Hex.dumpHex(server_rand)+"]");
			
			// copy randoms: randomNubmer = client_random | server_random
			System.arraycopy(client_rand, 0, random12, 0, 20);
			log("d", "NET_UpdateHandShake random12 = ["+Hex.dumpHex(random12)+"]");
			System.arraycopy(server_rand, 0, random12, 20, 20);
			log("d", "NET_UpdateHandShake random12 = ["+Hex.dumpHex(random12)+"]");
			
			try {
				log("d", "random12 encrypt start");
				// The 40 bytes are encrypted under the session key, so only a client holding that
				// key can read and confirm them.
				randomByte = inicipher.Symmetric_encrypt(sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), random12);
				randomLen = randomByte.length;
				log("d", "random12 encrypt end");
			} catch(Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);
				log("e", "HandShakeManager :: updateHandShake :: "); 
				throw new INISAFENetException("It cannot encrypt with random", "2517");
			}	
		}else if(VersionCheck.equals("5101")) {			
			
			int rnd_Len = 20;
			s_random = new byte[rnd_Len];
			try {
				// The 5101 server random is generated only now, after the client random has been
				// recovered, and kept in s_random for finalHandShake.
				s_random = icu.makeSecureRandom(rnd_Len, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			} catch(Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);
				log("e", "HandShakeManager :: updateHandShake :: Fail server_random generation "); 
				throw new INISAFENetException("Fail server_random generation", "2517");
			}			
			log("d", "NET_UpdateHandShake client_rand = ["+Hex.dumpHex(randomByte)+"]");
			log("d", "NET_UpdateHandShake server_rand = ["+Hex.dumpHex(s_random)+"]");
			
			// copy randoms: randomNubmer = client_random | server_random
			System.arraycopy(randomByte, 0, random12, 0, 20);
			log("d", "NET_UpdateHandShake random12 = ["+Hex.dumpHex(random12)+"]");
			System.arraycopy(s_random, 0, random12, 20, 20);
			log("d", "NET_UpdateHandShake random12 = ["+Hex.dumpHex(random12)+"]");			
			
			try {
				log("d", "random12 encrypt start");
				
				// The client's certificate or key from 1102 becomes the public key that random12
				// is encrypted to, so only that client's private key can recover the two randoms.
				super.setCertPublicKey(ccert);
				int algId = super.getPaccelAlgId(ENC_ALG_5001, HASH_ALG_5001);
				randomByte = super.encryptPublicKey(algId, propertyMgr.getHSMServerCertLabel(), propertyMgr.getSessionKeyEncryptAlg(), HASH_ALG_5001, random12, false);

				randomLen = randomByte.length;
				log("d", "random12 encrypt end");
			} catch(Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);
				log("e", "HandShakeManager :: updateHandShake :: "); 
				throw new INISAFENetException("It cannot encrypt with random", "2517");
			}	
		}	
		/**
		* <pre>
		* '2102'의 메시지 형식.
		* [len:4byte][bytes:Nbyte]
		* </pre>
		*/

		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			
			// 2102 message: "2102", "er12", the length, then the encrypted random12.
			dos.write("2102".getBytes());
			dos.write("er12".getBytes());
			dos.writeInt(randomLen);
			dos.write(randomByte);
			
			dos.flush();
			
			ret = bao.toByteArray();
			bao.close();
			dos.close();
			
			log("d", "ret = ["+Hex.dumpHex(ret)+"]");
			
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				
				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			}
			else {
				ret = ConvUtil.enc_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}
			
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: updateHandShake :: "+e.getMessage()); 
			throw new INISAFENetException("It cannot encoding", "2518");
		}
		
		// 디스규이즈 모드에서 세션키 갱신
		if(propertyMgr.isDisguiseMode()) {
			try {
				// Same masking as on the client; finalHandShake XORs nonce_sessionkey in again
				// before decrypting 1103. For 5101 this method sets no session key, so masking
				// only happens if a key is left from earlier.
				if (sessionKey != null) {
					nonce_sessionkey = icu.makeSecureRandom(sessionKey.getEncoded().length, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey, propertyMgr.getKeyGenAlg());
				}
			} catch (Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);					
				log("e", "HandShakeManager :: updateHandShake :: "+e.getMessage()); 
			}
		}
		return ret;
	}
	
	/**
	 * <pre>
	 * 서버 메시지(2102)의 암호화된 난수를 복호화하여 검증하고
	 * "Handshake succeeded"를 세션키로 암호화한 메시지(1103)를 생성한다.
	 * </pre>
	 */
	public byte[] finalHandShakeClient(byte[] serverPhase3) throws INISAFENetException {
		//parsing을 위한 변수
		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte2 = null;
		byte[] msgType = null;

		try {
			log("d", "NET_FinalHandShake start");
			
			log("d", "HandShakeMsgEncodingFlag : "+propertyMgr.getHandShakeMsgEncodingFlag());
			
			byte[] base64decoded = null;
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase3)).getBytes());
			}
			else {
				base64decoded = ConvUtil.dec_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), serverPhase3);
			}
			
			log("d", "NET_FinalHandShake Origin received data = ["+Hex.dumpHex(base64decoded)+"]");

			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream dis = new DataInputStream(bai);
			
			msgType = new byte[4];
			dis.readFully(msgType);
			log("d", "NET_FinalHandShake msgType = ["+new String(msgType)+"]");
			
			randomName = new byte[4];
			dis.readFully(randomName);
			log("d", "NET_FinalHandShake randomName = ["+new String(randomName)+"]");
			
			randomLen = dis.readInt();
			log("d", "NET_FinalHandShake randomLen = ["+randomLen+"]");
			// The single er12 field must use all the remaining bytes; anything left over is
			// rejected with code 2519 below.
			if (randomLen <= 0 || randomLen > dis.available()) throw new INISAFENetException("Random Length = "+randomLen);
			
			randomByte2 = new byte[randomLen];
			dis.readFully(randomByte2);
			log("d", "NET_FinalHandShake enc rand1+rand2 = ["+Hex.dumpHex(randomByte2)+"]");
			log("d", "NET_FinalHandShake enc rand1+rand2 = ["+new String(Base64Util.encode(randomByte2, propertyMgr.getBASE64_LF_FLAG()))+"]");
			
			if (dis.available() > 0) {
				log("e", "HandShakeManager :: finalHandShakeClient :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2519");
			}
			bai.close();
			dis.close();
		} catch(INISAFENetException ie) {
			// Protocol exceptions pass through after logging; other parse failures become code
			// 2520.
			LogUtil.writeStackTrace(hsLogger, ie);
			log("e", ie.toString(), ie);
			throw ie;
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: finalHandShakeClient :: NET_FinalHandShake serverPhase3:"+Hex.dumpHex(serverPhase3));
			throw new INISAFENetException("finalHandShakeClient step - 1", "2520");
		}

		byte[] data = null;
		
		//디스규이즈 모드에서 세션키 갱신
		if(propertyMgr.isDisguiseMode()) {
			try {
				if (sessionKey != null) {
					// XORing the stored mask in again restores the unmasked key, so this must run
					// only after updateHandShakeClient has masked it; errors are only logged.
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey, propertyMgr.getKeyGenAlg());
				}
			} catch (Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);
				log("e", e.toString(), e);
			}
		}
		
		// enc(rand1+rand2)를 디코딩함
		try {
			log("d", "FinalHandShake this.random1 = ["+Hex.dumpHex(randomByte)+"]");
			
			PrivateKey prikey = null;
			if(propertyMgr.getHSProtocolVersion().equals("3001") || propertyMgr.getHSProtocolVersion().equals("5001")) {			
				// For 3001 and 5001, er12 is decrypted with the session key and the same IV and
				// data algorithm the server used.
				data =
					inicipher.Symmetric_decrypt(sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), randomByte2);
			}
			else if(propertyMgr.getHSProtocolVersion().equals("5101")) { 
				// For 5101 er12 was encrypted to this client's certificate, so it is decrypted
				// with the private key selected by the configured key label.
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				data = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, randomByte2, false);
			}
			
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			
			log("e", "iv: "+Hex.dumpHex(IV_SPEC));
			log("e", "dataEncryptAlg: "+propertyMgr.getDataEncryptAlg());
			log("e", "randomByte2: "+Hex.dumpHex(randomByte2));
			log("e", "HandShakeManager :: finalHandShakeClient :: NET_FinalHandShake Error: enc(rand1+rand2) decrypt fail");
			throw new INISAFENetException("It cannot decrypt with random", "2521");
		}
		
		if(propertyMgr.getHSProtocolVersion().equals("3001") || propertyMgr.getHSProtocolVersion().equals("5001")) {		
		
		//여기부터는 데이터 전송에 대해서 또다른 보안적 개념을 적용한
		//부분으로써 이미 handshake과정에서 서버와 동일한 랜덤값 및
		//세션키를 가지고 있게 되므로 이 데이터들에 대한 동일성을 검사
		//함으로써 데이터의 무결성을 보장받게 된다.
			log("d", "data = ["+Hex.dumpHex(data)+"]");
			log("d", "this.randomByte = ["+Hex.dumpHex(randomByte)+"]");
			
			byte[] server_random = new byte[20];
			byte[] client_random = new byte[20];
			
			// The first 20 decrypted bytes are this client's random and the next 20 the server's
			// random, matching the server's layout.
			System.arraycopy(data, 0, client_random, 0, 20);
			System.arraycopy(data, 20, server_random, 0, 20);
			
			log("d", "client_random = ["+Hex.dumpHex(client_random)+"]");
			log("d", "server_random = ["+Hex.dumpHex(server_random)+"]");
			
			// memcmp returns 0 only for equal arrays, so a mismatch with the ran1 sent in 1101
			// stops the handshake with 2523.
			if (memcmp(randomByte, client_random) != 0) {
				log("e", "randomByte: "+randomByte);
				log("e", "client_random: "+client_random);
				log("e", "HandShakeManager :: finalHandShakeClient :: randomByte is not equals");
				throw new INISAFENetException("randomByte is not equals", "2523");
			}
			
			// The server half must equal the random received in 2101; otherwise the handshake
			// stops with code 2522.
			if (memcmp(nonce, server_random) != 0) {
				log("e", "nonce: "+nonce);
				log("e", "server_random: "+server_random);
				log("e", "HandShakeManager :: finalHandShakeClient :: memcmp(this.nonce, server_random) != 0");
				throw new INISAFENetException("memcmp(this.nonce, server_random) != 0", "2522");
			}
		
		} else if(propertyMgr.getHSProtocolVersion().equals("5101")) { 

			log("d", "data = ["+Hex.dumpHex(data)+"]");
			log("d", "this.randomByte = ["+Hex.dumpHex(randomByte)+"]");
			
			byte[] server_random = new byte[20];
			byte[] client_random = new byte[20];
			
			System.arraycopy(data, 0, client_random, 0, 20);
			System.arraycopy(data, 20, server_random, 0, 20);
			
			log("d", "client_random = ["+Hex.dumpHex(client_random)+"]");
			log("d", "server_random = ["+Hex.dumpHex(server_random)+"]");
			
			//보낸 client random과 서버가 돌려준 client random 비교
			if (memcmp(c_random, client_random) != 0) {
				log("e", "randomByte: "+randomByte);
				log("e", "client_random: "+client_random);
				log("e", "HandShakeManager :: finalHandShakeClient :: randomByte is not equals");
				throw new INISAFENetException("randomByte is not equals", "2523");
			}
			
			//client_random XOR server_random
			byte[] r1_xor_r2 = ConvUtil.XOR(server_random, client_random);

			try {
				// If the key cannot be built the error is only logged and the field keeps its
				// previous value; a null key ends in the exception at the end of this method.
				sessionKey = inicipher.Symmetric_makeSessionKey(r1_xor_r2, propertyMgr.getKeyGenAlg());
			} catch (Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);					
				log("e", e.toString());
			}
			
		}
		
		int encDataLen = 0;
		byte[] encData = null;
		
		byte[] ret = null;

		//이미 비교가 되었기 때문에 클라이언트의 요청에 대한 응답임을 전송한다.
		if(sessionKey != null) {
			try {
				log("d", "nonce encrypt start");
				
				// Both sides now share the key, so the client proves it by encrypting this fixed
				// text, which finalHandShake compares character for character.
				encData = inicipher.Symmetric_encrypt(
					sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(),
					"Handshake succeeded".getBytes());
				encDataLen = encData.length;
				
				log("d", "nonce encrypt end");
			} catch (Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);					
				log("e", "iv: "+Hex.dumpHex(IV_SPEC));
				log("e", "dataEncryptAlg: "+propertyMgr.getDataEncryptAlg());
				log("e", "HandShakeManager :: finalHandShakeClient :: nonce:"+Hex.dumpHex(nonce));
				throw new INISAFENetException("It cannot encyrpt with session key", "2524");
			}

			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;
			try {
				/**
				 * <pre>
				 * '1103'의 메시지 형식.
				 * [len:4byte][bytes:Nbyte]; // "Handshake succeeded" encrypted with session key
				 * </pre>
				 */
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				
				// 1103 message: "1103", "res\0", the length, then the encrypted confirmation.
				dos.write("1103".getBytes());
				dos.write("res\0".getBytes());
				dos.writeInt(encDataLen);
				dos.write(encData);
				
				ret = bos.toByteArray();
				log("d", "NET_FinalHandShake end");
				bos.close();
				dos.close();
				
				if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
					ret = URLEncoder.encode(new String(Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG()))).getBytes();
				}
				else {
					ret = ConvUtil.enc_cnv(
						ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
				}
				
				log("d", "NET_FinalHandShake final data = ["+Hex.dumpHex(ret)+"]");
				
				return ret;
			} catch (Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);					
				log("e", "HandShakeManager :: finalHandShakeClient :: nonce:"+Hex.dumpHex(nonce));
				throw new INISAFENetException("It cannot encoding", "2525");
			}
		}
		else {
			throw new INISAFENetException("SeesionKey is null..");
		}
	}

	/**
	 * <pre>
	 * 클라이언트 메시지(1103)를 세션키로 복호화하여
	 * "Handshake succeeded" 이면 1, 아니면 0을 반환한다.
	 * </pre>
	 */
	public int finalHandShake(byte[] clientPhase3) throws INISAFENetException {
		// Stays -1 only if an exception escapes; a normal return is 1 for a match and 0 otherwise.
		int ret = -1;
		
		//parsing을 위한 변수
		byte[] msgType = null;
		byte[] resName = null;
		int resLen = 0;
		byte[] resByte = null;
		byte[] enc_resByte = null;
		
		//디스규이즈 모드에서 세션키 갱신
		if(propertyMgr.isDisguiseMode()) {
			try {
				if (sessionKey != null) {
					// Removes the server-side disguise mask before 1103 is decrypted, mirroring
					// the client's step in finalHandShakeClient.
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey, propertyMgr.getKeyGenAlg());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//Parsing
		try {
			byte[] base64decoded = null;
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase3)).getBytes());
			}
			else {
				base64decoded = ConvUtil.dec_cnv(
					ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase3);
			}
			log("d", "base64decoded = ["+Hex.dumpHex(base64decoded)+"]");		
			
			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream dis = new DataInputStream(bai);
			
			msgType = new byte[4];
			dis.readFully(msgType);
			log("d", "msgType = ["+new String(msgType)+"]");
			
			resName = new byte[4];
			dis.readFully(resName);
			log("d", "resName = ["+new String(resName)+"]");
			
			resLen = dis.readInt();
			log("d", "resLen = ["+resLen+"]");
			// The response length must be positive and within the buffer, and any bytes after it
			// are rejected with code 2526.
			if (resLen <= 0 || resLen > dis.available()) throw new INISAFENetException("Response Msg Length = "+resLen);
			
			enc_resByte = new byte[resLen];
			dis.readFully(enc_resByte);
			log("d", "NET_FinalHandShake enc_resByte = ["+Hex.dumpHex(enc_resByte)+"]");
		
			if (dis.available() > 0) {
				log("e", "out of data length: "+dis.available());
				throw new INISAFENetException("out of data length", "2526");
			}
			
			bai.close();
			dis.close();
		} catch (INISAFENetException ie) {
			LogUtil.writeStackTrace(hsLogger, ie);					
			log("e", "HandShakeManager :: finalHandShake :: "); 
			throw ie;
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: finalHandShake :: clientPhase3:"+Hex.dumpHex(clientPhase3));
			throw new INISAFENetException("finalHandShake step - 1", "2527");
		}
		
		log("d", "NET_FinalHandShake start");
		
		try {
			log("d", "res decrypt start");
			
	        // For 5101 the server builds the key now from c_random XOR s_random, the same bytes
	        // the client XORed in finalHandShakeClient.
	        if(VersionCheck.equals("5101")) {
        		//client_random XOR server_random
        		byte[] r1_xor_r2 = null;
        		r1_xor_r2 = ConvUtil.XOR(c_random, s_random);

	  			sessionKey = inicipher.Symmetric_makeSessionKey(r1_xor_r2, propertyMgr.getKeyGenAlg());

	        }
			
			resByte =
				inicipher.Symmetric_decrypt(
					sessionKey,
					IV_SPEC,
					propertyMgr.getDataEncryptAlg(),
					enc_resByte);

			resLen = resByte.length;
			String res = new String(resByte);
			
			log("d", "res = ["+res+"]");
			
			// Returns 1 only for an exact match of the confirmation text; a decryption failure
			// throws code 2528 instead of returning 0.
			if(res.equals("Handshake succeeded")) {
				ret = 1;
			}
			else {
				ret = 0;
			}
			
			log("d", "res decrypt end");
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: finalHandShake :: "); 
			throw new INISAFENetException("It cannot res decscrypt", "2528");
		}
		
		log("d", "ret = ["+ret+"]");
		
		return ret;
	}

	/**
	 * 파라메터로 받은 데이터를 암호화 한다.
	 * @param data 암호화 대상 데이터
	 * @param iv 암호화시 사용할 IV값
	 * @return <pre>암호화 된 데이터</pre>
	 * @throws INISAFENetException
	 */
	public byte[] i_encrypt(byte[] data, byte[] iv) throws INISAFENetException {
		// Uses the negotiated encoding flag as the output format.
		return encrypt(getEncodingFlag(), data, iv);
	}

	public byte[] i_encrypt(byte[] data) throws INISAFENetException {
		return encrypt(getEncodingFlag(), data);
	}

	public byte[] encrypt(String format, byte[] data, byte[] iv) throws INISAFENetException {
		// setIV replaces IV_SPEC for this and every later call, including decryption, not just
		// this one.
		setIV(iv);

		return encrypt(format, data);
	}

	@Override
	public byte[] encrypt(String format, byte[] data) throws INISAFENetException {
		if (isDebugMode) {
			log("d", "format: "+format);
			log("d", "data: "+Hex.dumpHex(data));
		}

		byte[] encData = null;
		// ZIP_ENCBASE128 compresses before encrypting and applies ENCBASE128 afterwards; any other
		// format encrypts first and then converts. decrypt reverses this with DECBASE128_UNZIP.
		if(format.equals("ZIP_ENCBASE128")) {
			encData = ConvUtil.enc_cnv("ZIP", data);
			encData = this.encrypt(encData, propertyMgr.getHSProtocolVersion());
			encData = ConvUtil.enc_cnv("ENCBASE128", encData);			
		}
		else {
			encData = this.encrypt(data, propertyMgr.getHSProtocolVersion());
			encData = ConvUtil.enc_cnv(format, encData);
		}
		log("d", "encData: "+Hex.dumpHex(encData));

		return encData;
	}

	/**
	 * <pre>
	 * Handshake과정에서 서버와 클라이언트가 지정한 데이터 암호화 알고리즘을 이용해서 
	 * 생성된 세션키로 파라메터로 넘어온 데이터를 세션키로 암호화 처리한다.
	 * </pre>
	 * 
	 * @param        msg            암호화 대상 메시지
	 * @param        version        프로토콜 버전
	 * @return        암호화 처리된 데이터.
	 */
	public byte[] encrypt(byte[] msg, String version) throws INISAFENetException {
		byte[] encData = null;
		byte[] ranData = null;
		byte[] targetData = null;
		
		StringBuffer traceInfo = new StringBuffer();
		
		try {
			traceInfo.append("\n[Encrypt Infomation]").append("\r\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex(IV_SPEC)).append("\r\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\r\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\r\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\r\n");
			traceInfo.append(" - HashAlg : ").append(propertyMgr.getHashAlg()).append("\r\n");
			traceInfo.append(" - Protocol Version : " + version).append("\r\n");
			
			hsLogger.debug(traceInfo.toString());
			
			// 3001 encrypts the message as is, with no random pad or digest.
			if(version.equals("3001")) {
				encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), msg);
			}else if(version.equals("5001")){
				
				// 5001 with a pad: with integrity "N" the plaintext is random | message, otherwise
				// digest | random | message. With an 8-byte pad, a 32-byte digest and a 10-byte
				// message that is 50 bytes before encryption.
				if(propertyMgr.getRandomPadLen() > 0) {
					ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(),
							propertyMgr.getHashAlg());
					
					 if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
			             
						targetData = new byte[ranData.length + msg.length];

			             System.arraycopy(ranData, 0, targetData, 0, ranData.length);
			             System.arraycopy(msg, 0, targetData, (ranData.length), msg.length);
			             
			             encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
			             
					} else {
			             byte[] digest_msg = icu.getDigest(msg, propertyMgr.getHashAlg());
			            
			             targetData = new byte[ranData.length + msg.length + digest_msg.length];
			             
			             System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
			             System.arraycopy(ranData, 0, targetData, (digest_msg.length), ranData.length);
			             System.arraycopy(msg, 0, targetData, (digest_msg.length + ranData.length), msg.length);
				             
			             encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
			             
					}
				} else { // ranlen =0
					// 5001 without a pad: the message alone, or digest | message when integrity is
					// on.
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
						encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), msg);
					}else {
						byte[] digest_msg = icu.getDigest(msg, propertyMgr.getHashAlg());
			            
			             targetData = new byte[msg.length + digest_msg.length];
			             
			             System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
			             System.arraycopy(msg, 0, targetData, (digest_msg.length), msg.length);
				             
			             encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
					}
					
				}
			}else if(version.equals("5101")) {
				// 5101 always adds a digest, but with a pad the order is random | digest |
				// message, unlike 5001's digest | random | message; decrypt reads each version's
				// order to match.
				if(propertyMgr.getRandomPadLen() > 0) {
					log("d", "random_len: " + propertyMgr.getRandomPadLen());
					ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
					byte[] digest_msg = icu.getDigest(msg, propertyMgr.getHashAlg());
		            
		             targetData = new byte[ranData.length + msg.length + digest_msg.length];
		             System.arraycopy(ranData, 0, targetData, 0, ranData.length);
		             System.arraycopy(digest_msg, 0, targetData, (ranData.length), digest_msg.length);
		             System.arraycopy(msg, 0, targetData, (digest_msg.length + ranData.length), msg.length);
			             
		             encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}else {
					byte[] digest_msg = icu.getDigest(msg, propertyMgr.getHashAlg());
		            
		             targetData = new byte[msg.length + digest_msg.length];
		             
		             System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
		             System.arraycopy(msg, 0, targetData, (digest_msg.length), msg.length);
			             
		             encData = inicipher.Symmetric_encrypt( sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			else {
				log("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
			}

		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			hsLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt", "2530");
		}

		hsLogger.debug("-- Encrypt Data"+Hex.dumpHex(encData));
		
		return encData;
	}

	@Override
	public byte[] encrypt(byte[] data) throws INISAFENetException {
		// Uses the encoding flag from the properties directly as the format.
		return encrypt(propertyMgr.getEncodingFlag(), data);
	}
	
	public byte[] i_decrypt(byte[] data, byte[] iv) throws INISAFENetException {
		// Converts the negotiated encoding flag to its decode rule so that decoding reverses what
		// i_encrypt applied.
		return decrypt(ConvUtil.toDecodeRule(getEncodingFlag()), data, iv);
	}

	public byte[] i_decrypt(byte[] data) throws INISAFENetException {
		return decrypt(ConvUtil.toDecodeRule(getEncodingFlag()), data);
	}
	
	public byte[] decrypt(String format, byte[] data, byte[] iv) throws INISAFENetException {
		setIV(iv);

		return decrypt(format, data);
	}

	@Override
	public byte[] decrypt(String format, byte[] data) throws INISAFENetException {
		log("d", "format: "+format);
		log("d", "data: "+Hex.dumpHex(data));
		
		byte[] decData = null;
		byte[] decryptedData = null;

		try {
			// DECBASE128_UNZIP decodes, decrypts and then decompresses; any other format decodes
			// with ConvUtil before decrypting.
			if(format.equals("DECBASE128_UNZIP")) {
				decData = ConvUtil.dec_cnv("DECBASE128", data);
				decData = this.decrypt(decData, propertyMgr.getHSProtocolVersion());
				decryptedData = ConvUtil.dec_cnv("UNZIP", decData);
			}
			else {	
				decData = ConvUtil.dec_cnv(format, data);
				decryptedData = this.decrypt(decData, propertyMgr.getHSProtocolVersion());
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "format: "+format);
			log("e", "HandShakeManager :: decrypt(String format, byte[] data) ::");
			throw new INISAFENetException("It cannot decrypt", "2531");
		}

		if (isDebugMode) {
			log("d", "decData: "+Hex.dumpHex(decryptedData));
		}
		
		return decryptedData;
	}
	
	/**
	 * <pre>
	 * Handshake과정에서 서버와 클라이언트가 지정한 데이터 암호화 알고리즘을 이용해서
	 * 생성된 세션키로 파라메터로 넘어온 데이터를 세션키로 복호화 처리한다.
	 * </pre>
	 * 
	 * @param        data           복호화 대상 메시지
	 * @param        version        프로토콜 버전
	 * @return        복호화 처리된 데이터.
	 */
	public byte[] decrypt(byte[] data, String version) throws INISAFENetException {
		byte[] retData = null;
		byte[] decData = null;
		StringBuffer traceInfo = new StringBuffer();
		
		try {
			traceInfo.append("\n[Decrypt Infomation]").append("\r\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex(IV_SPEC)).append("\r\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\r\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\r\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\r\n");
			traceInfo.append(" - HashAlg : ").append(propertyMgr.getHashAlg()).append("\r\n");
			traceInfo.append(" - Protocol Version : " + version).append("\r\n");
			hsLogger.debug(traceInfo.toString());
			
			// Decryption runs first for every version; the branches below then strip the pad and
			// digest that encrypt added for that version.
			decData = inicipher.Symmetric_decrypt(sessionKey, IV_SPEC, propertyMgr.getDataEncryptAlg(), data);
			
			if(version.equals("5001")){
				if(propertyMgr.getRandomPadLen() > 0) { // random 값이 있는 경우
					
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
						//random 값만 제거 하면 됨
						retData = new byte[decData.length - propertyMgr.getRandomPadLen()];
						System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0,
								decData.length - propertyMgr.getRandomPadLen());
						 
						return retData;
					} else {					
						// random 값과 체크섬 제거
						int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
						byte[] pre_digest_data = new byte[hashdatalen];
						byte[] digest_data = null;
					
						// Digest first, pad next, message last: from 50 bytes with a 32-byte
						// digest and an 8-byte pad, the message is the 10 bytes from offset 40.
						retData = new byte[decData.length - propertyMgr.getRandomPadLen() - hashdatalen];
						System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
						System.arraycopy(decData, propertyMgr.getRandomPadLen()+hashdatalen, retData, 0, retData.length);
						
						digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());
						
                        // The recomputed digest must equal the received one; a mismatch throws,
                        // and the catch below reports it as code 2532.
                        if(Arrays.equals(pre_digest_data, digest_data)) {
                     	   log("d", "Success Integrity Check..");
                     	   if(!isAndroid) 
                     		   hsLogger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
                     	   else {
                     		   if (isDebugMode) {
                     			   log("d", "-- Decrypt Data : "+ Hex.dumpHex(retData));
                     		   }
                     	   }
                     		   
                     	   return retData;
                        }else {
                     	   log("d", "Fail Integrity Check..");
                     	   throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));	                     	   
                        }					
					}
				}else {
					
					// With no pad the layout is digest | message when integrity is "Y", otherwise
					// the decrypted bytes are the message.
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")) {
						int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
						byte[] pre_digest_data = new byte[hashdatalen];
						byte[] digest_data = null;
					
						retData = new byte[decData.length - hashdatalen];
						System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
						System.arraycopy(decData, hashdatalen, retData, 0, decData.length - hashdatalen);
						
						digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());
						
                        if(Arrays.equals(pre_digest_data, digest_data)) {
                     	   log("d", "Success Integrity Check..");
                     	   if(!isAndroid) 
                     		   hsLogger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
                     	   else {
                     		   if (isDebugMode) {
                     			   log("d", "-- Decrypt Data : "+ Hex.dumpHex(retData));
                     		   }
                     	   }
                     		   
                     	   return retData;
                        }else {
                     	   log("d", "Fail Integrity Check..");
                     	   throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));	                     	   
                        }					
					}else {
						return decData;
					}
				}
			}
			else if(version.equals("5101")){
				if(propertyMgr.getRandomPadLen() > 0) { // random 값이 있는 경우
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					
					
					// 5101 order is pad | digest | message, so the digest starts at the pad
					// length: with an 8-byte pad and a 32-byte digest it sits at offsets 8 to 39
					// and the message starts at 40.
					retData = new byte[decData.length - propertyMgr.getRandomPadLen() - hashdatalen];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, propertyMgr.getRandomPadLen()+hashdatalen, retData, 0, 
							decData.length - propertyMgr.getRandomPadLen() - hashdatalen);
					
					digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());
					
                     if(Arrays.equals(pre_digest_data, digest_data)) {
                  	   log("d", "Success Integrity Check..");
                  	   if(!isAndroid) 
                  		   hsLogger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
                  	   else {
                  		   if (isDebugMode) {
                  			   log("d", "-- Decrypt Data : "+ Hex.dumpHex(retData));
                  		   }
                  	   }
                  		   
                  	   return retData;
                     }else {
                  	   log("d", "Fail Integrity Check..");
                  	   throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));	                     	   
                     }					
					
				}else {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					
					// 5101 without a pad is digest | message, checked the same way.
					retData = new byte[decData.length - hashdatalen];
					System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, hashdatalen, retData, 0, decData.length - hashdatalen);
					
					digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());
					
                     if(Arrays.equals(pre_digest_data, digest_data)) {
                  	   log("d", "Success Integrity Check..");
                  	   if(!isAndroid) 
                  		   hsLogger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
                  	   else {
                  		   if (isDebugMode) {
                  			   log("d", "-- Decrypt Data : "+ Hex.dumpHex(retData));
                  		   }
                  	   }
                  		   
                  	   return retData;
                     }else {
                  	   log("d", "Fail Integrity Check..");
                  	   throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));	                     	   
                     }					
				}
			}
			else if (version.equals("3001")) {				
				// 3001 has no pad or digest, so the decrypted bytes are returned as they are after
				// logging.
				if(!isAndroid) 
	       		   hsLogger.debug("-- Decrypt Data : "+ Hex.dumpHex(decData));
				else {
           		   if (isDebugMode) {
           			   log("d", "-- Decrypt Data : "+ Hex.dumpHex(decData));
           		   }
           	   }
			}
			else {
				log("e", "지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=["+propertyMgr.getHSProtocolVersion()+"]");
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			hsLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot decrypt", "2532");
		}
		
		return decData;
	}
	
	@Override
	public byte[] decrypt(byte[] data) throws INISAFENetException {
		// Uses the property encoding flag itself as the format, while i_decrypt converts it with
		// toDecodeRule first.
		return decrypt(propertyMgr.getEncodingFlag(), data);
	}
	
	/**
	 * Builds an unencoded message of public key length, public key, random length and a 16-byte
	 * random; the random is kept in nonce so that endHandShake can check the peer's echo of it.
	 */
	public byte[] startHandSahke() throws INISAFENetException {
		byte[] ret = null;
		FileInputStream fi = null;
		
		log("d", "startHandShake start");
		
		try {
			byte[] rawCert = propertyMgr.getLocalPublicKey(1).getEncoded();
			int certLen = rawCert.length;
			
			int randomLen = 16;
			byte[] randomByte = new byte[randomLen];
			randomByte = icu.makeSecureRandom(randomLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			nonce = randomByte;
				
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
				
			dos.writeInt(certLen);
			dos.write(rawCert);
			dos.writeInt(randomLen);
			dos.write(randomByte);
			
			dos.flush();
			
			ret = bao.toByteArray();
				
			log("d", "startHandShake start");
			
			bao.close();
			dos.close();
			
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: startHandSahke ::");
			throw new INISAFENetException("It cannot handshke", "2533");
		}
		
		return ret;
	}

	public void setEncodingFlag(String enc) throws INISAFENetException {
		// Accepts exactly the four listed flags and throws code 2547 for anything else; "0010" is
		// accepted but logged as an error.
		if(!enc.equals("0000") && !enc.equals("0001") && !enc.equals("0010") && !enc.equals("0011")) {
			log("e", "Unsupport encoding flag ("+enc+")");
			throw new INISAFENetException("Unsupport encoding flag ("+enc+")", "2547");
		}
		else if(enc.equals("0010")) {
			log("e", "HandShakeManager :: setEncodingFlag :: Unsafe encoding flag = 0010");
		}
		
		propertyMgr.setEncodingFlag(enc);
	}
	
	public String getEncodingFlag() {
		return propertyMgr.getEncodingFlag();
	}
	
	public byte[] endHandShake(byte[] clientPhase1) throws INISAFENetException {
		ByteArrayInputStream ba = null;
		DataInputStream dis = null;
		
		ba = new ByteArrayInputStream(clientPhase1);
		dis = new DataInputStream(ba);
		
		/*
		 * 이 부분에서 세션키를 읽어들이고 데이터를 복호화 할 수 있는 환경이
		 * 구성 되었는지 확인 하게 된다.
		 * 이때 문제가 발생하면 아래의 exception을 참고로 해서 원인을 알아내길 바란다.
		 */
		byte[] encSessionKey = null;
		byte[] encNonce;
		
		try {
			// Expects the encrypted session key's length and bytes first, checked against the
			// remaining buffer, then the encrypted nonce's length and bytes.
			int encSessionKeyLen = dis.readInt();
			
			if (encSessionKeyLen <= 0 || encSessionKeyLen > dis.available()) throw new INISAFENetException("encrypted Session Key Length = "+encSessionKeyLen);
			
			encSessionKey = new byte[encSessionKeyLen];
			dis.readFully(encSessionKey);
			
			log("d", "decrypt is encrypt sessionKey start");
			
			byte[] rawSessionKey = null;
			if(VersionCheck.equals("3001") || VersionCheck.equals("5001")){
				
				if(VersionCheck.equals("5001")) {
					int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
					rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, encSessionKey, false);
				}
				else if(VersionCheck.equals("3001")) {
					int algId = super.getPaccelAlgId(ENC_ALG_3001, HASH_ALG_3001);
					rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_3001, HASH_ALG_3001, encSessionKey, false);
				}

				
				if(VersionCheck.equals("5001")) {	
					rawSessionKey = inicipher.Asymmetric_decrypt(
							propertyMgr.getLocalPrivateKey(1),
							propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, encSessionKey);					
				}else if(VersionCheck.equals("3001")) {
					rawSessionKey =
						inicipher.Asymmetric_decrypt(
							propertyMgr.getLocalPrivateKey(1),
							propertyMgr.getSessionKeyEncryptAlg(), encSessionKey);
				}
			}
			
			log("d", "decrypt is encrypt sessionKey start");
			
			// The decrypted bytes become sessionKey with the key-generation algorithm, so failures
			// here are reported as 2535 before the nonce is read.
			sessionKey = inicipher.Symmetric_makeSessionKey(rawSessionKey, propertyMgr.getKeyGenAlg());
			
			encNonce = null;
		} catch (Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: endHandShake :: ");
			throw new INISAFENetException("It cannot encrypt with session key", "2535");
		}
		
		/**
		* <pre>
		* 세션키로 암호화된 난수의 길이와 그 데이터를 읽어들인다.
		* [len][data]의 순서대로...
		* </pre>
		*/
		try {
			int encNonceLen = dis.readInt();
			
			if (encNonceLen <= 0 || encNonceLen > dis.available()) throw new INISAFENetException("encrtyped Nonce Length = "+encNonceLen);

			encNonce = new byte[encNonceLen];
			dis.readFully(encNonce);
			// The peer must return the nonce from startHandSahke encrypted under the same session
			// key; any difference is reported as 2536.
			if (memcmp(new INISAFENetSession(sessionKey).decrypt(encNonce), nonce) != 0)
				throw new INISAFENetException("nonce is not equals");
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: endHandShake :: ");
			throw new INISAFENetException("It cannot data read", "2536");
		}
		finally {
			//////////// resource close ////////////
			try { dis.close(); }catch(Exception e) { }
			try { ba.close(); }catch(Exception e) { }
			////////////////////////////////////////
		}
		
		byte[] returnValue = null;
		try{
			// Only a successful check creates the session returned by createSession, and the reply
			// is "ok" encrypted under that session.
			session = new INISAFENetSession(sessionKey);
			returnValue = session.encrypt("ok".getBytes());
		}catch(INISAFENetException ie){
			LogUtil.writeStackTrace(hsLogger, ie);
			log("e", "HandShakeManager :: endHandShake :: ");
			throw ie;
		}
		return returnValue;
	}

	/**
	 * Returns the session built by endHandShake; before that the field is null and the call fails
	 * with code 2537.
	 */
	public INISAFENetSession createSession() throws INISAFENetException {
		log("d", "createSession start");
		
		if (session == null) {
			log("e", "HandShakeManager :: createSession :: It cannot create session");				
			throw new INISAFENetException("It cannot create session", "2537");
		}
		log("d", "createSession end");
		return session;
	}

	/**
	 * Loading errors are wrapped with the cause's text and no error code.
	 */
	public PrivateKey loadPrivateKey(String fileName, String passWd) throws INISAFENetException {
		PrivateKey privateKey = null;
		
		try {
			log("d", "fileName: "+fileName);
			privateKey = INIHandlerKeyPair.loadPrivateKey(fileName, passWd);
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "fileName: "+fileName);
			throw new INISAFENetException(e.toString());
		}
		return privateKey;
	}

	public PrivateKey loadPrivateKeyOfPEM(
		String fileName, String pwd) throws INISAFENetException {
		PrivateKey privateKey = null;
		
		try {
			log("d", "fileName: "+fileName);
			privateKey = INIHandlerKeyPair.loadPrivateKeyOfPEM(fileName, pwd);
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "fileName: "+fileName);
			throw new INISAFENetException(e.toString());
		}
		return privateKey;
	}

	/**
	 * 두 byte 배열을 비교한다. 같으면 0을 반환한다.
	 */
	public int memcmp(byte[] first, byte[] second) throws INISAFENetException {
		try {
			if (first.length != second.length) {
				return first.length - second.length;
			}
			else {
				for (int i = 0; i < first.length; i++) {
					if (first[i] != second[i]) {
						return first[i] - second[i];
					}
				}
				return 0;
			}
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: memcmp :: ");
			e.printStackTrace();
			throw new INISAFENetException("It cannot memcmp", "2540");
		}		
	}
	
	/**
	 * wrap is passed to the Base64 encoder as its line-wrapping flag; errors become code 2543.
	 */
	public byte[] base64encode(byte[] data, boolean wrap) throws INISAFENetException {
		try {
			log("d", "data: "+Hex.dumpHex(data));
			log("d", "wrap: "+wrap);
			
			return Base64Util.encode(data, wrap);
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: base64encode error ");
			throw new INISAFENetException("it cannot base64encode.", "2543");
		}
	}
	
	public byte[] base64decode(byte[] data) throws INISAFENetException {
		try {
			log("d", "data: "+Hex.dumpHex(data));
			
			return Base64Util.decode(data);
		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);					
			log("e", "HandShakeManager :: base64decode error ");
			throw new INISAFENetException("it cannot base64decode.", "2544");
		}
	}
	
	public void setPrivateKeyPath(String path) {
		propertyMgr.setPrivateKeyFile(path);
	}

	public void setPrivateKeyPassword(String pwd) {
		propertyMgr.setPrivateKeyPassword(pwd);
	}

	/**
	 * Decides whether setPrivateKeyBin and initialize treat a password as encrypted ("1" or
	 * "true") or plain.
	 */
	public void setPrivateKeyPasswordEnc(String encPassword) {
		propertyMgr.setPrivateKeyPasswordEnc(encPassword);
	}
	
	/**
	 * Same effect as setClientVersion: both set the handshake protocol version used by the client
	 * steps and by encrypt and decrypt.
	 */
	public void setVerionInfo(String ver){
		propertyMgr.setHSProtocolVersion(ver);
	}

	public void setServerCertPath(String path) {
		propertyMgr.setServerCertFile(path);
	}
	
	/**
	 * Loads an X.509 certificate from the stream and makes it the local certificate sent in 2101;
	 * a load failure is only printed and leaves the previous certificate.
	 */
	public void setServerCertPath(InputStream serverCertStream) {	
		try {
			X509Certificate serverCert = x509CertificateInfo.loadCertificate(serverCertStream);
			propertyMgr.setLocalCertificate(serverCert);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts CERT or KEY in any case and stores the value as passed.
	 */
	public void setServerCertType(String type) throws INISAFENetException {
		if(!"CERT".equalsIgnoreCase(type) && !"KEY".equalsIgnoreCase(type)) {

			throw new INISAFENetException("\'CERT\' 또는 \'KEY\'값이 설정되어야 합니다. 입력 값을 확인해주세요.");
		}
		propertyMgr.setServerCertType(type);
	}

	public String getCertVerifyDN() {
		return propertyMgr.getCertVerifyDN();
	}

	public void setCertVerifyDN(String dn) {
		propertyMgr.setCertVerifyDN(dn);
	}

	/**
	 * Changes a static setting on the core class, so every instance in the process is affected.
	 */
	public void setChangeCryptoMode(boolean flag) {
		if(flag)
			INISAFECore.setChangeMode(true);
		else 
			INISAFECore.setChangeMode(false);
	}
	
	public void setSessionKeyAlgorithm(String alg) {
		propertyMgr.setSessionKeyEncryptAlg(alg);
	}

	/**
	 * Sets the same property as setSessionKeyAlgorithm.
	 */
	public void setSecureSessionKeyEncAlgorithm(String alg) {
		propertyMgr.setSessionKeyEncryptAlg(alg);
	}
	public void setEncryptAlgorithm(String alg) {
		propertyMgr.setDataEncryptAlg(alg);
	}

	public void setKeyGenerationAlgoritm(String alg) {
		propertyMgr.setKeyGenAlg(alg);
	}

	public void setDisguiseMode(boolean mode) {
		propertyMgr.setDisguiseMode(mode);
	}

	/**
	 * Keeps the bytes, then reloads the key through the two-argument form with a null password, so
	 * the currently configured password is used.
	 */
	public void setPrivateKeyBin(byte[] privKey) {
		bytePriKey = privKey;
		setPrivateKeyBin(null, null);
	}

	public void setPrivateKeyBin(byte[] privKey, String pwd) {

		// With the encrypted flag "1" or "true", a given password is decrypted and its first 20
		// bytes dropped as in initialize; in every other case a non-null password is stored as
		// given, and a null one leaves the configured password unchanged.
		if(propertyMgr.getPrivateKeyPasswordEnc().equals("1") ||
			   propertyMgr.getPrivateKeyPasswordEnc().equals("true")) {

			try {
				if (pwd != null) {
					Encrypt_pw pwEncrypter = new Encrypt_pw();
					byte[] dec_password = null;

					dec_password = pwEncrypter.decrypt(sk, iv, pwd.getBytes());

					if (dec_password == null) {
						throw new INISAFENetException("PrivateKeyPassword decrypt error");
					}

					byte[] decpassword = new byte[dec_password.length - 20];
					System.arraycopy(dec_password, 20, decpassword, 0, dec_password.length - 20);

					propertyMgr.setPrivateKeyPassword(new String(decpassword));
				}
			} catch(Exception e) {
				LogUtil.writeStackTrace(hsLogger, e);					
				log("e", e.toString(), e);				
			}
		}
		else if(pwd != null && propertyMgr.getPrivateKeyPasswordEnc().equals("2")) {
			propertyMgr.setPrivateKeyPassword(pwd);	
		}
		else if(pwd != null) {
			propertyMgr.setPrivateKeyPassword(pwd);	
		}

		
		try {
			// A null key argument falls back to a copy of the bytes from the one-argument call, so
			// a new password can be applied without passing the key again.
			if(privKey == null && bytePriKey != null) {
				privKey = bytePriKey.clone();
			}
			if(privKey != null) {
				PrivateKey priKey = INIHandlerKeyPair.loadPrivateKey(privKey,  
						propertyMgr.getPrivateKeyPassword());	
				
				propertyMgr.setLocalPrivateKey(priKey);
			}

		} catch(Exception e) {
			LogUtil.writeStackTrace(hsLogger, e);
			log("e", "HandShakeManager :: PrivateKey error : "+e.getMessage());
		}
	}
	
	/**
	 * Reloads the stored private key bytes with this password, decrypting it first when the
	 * encrypted flag is set.
	 */
	public void setServerPrivateKeyPassword(String passWd) {
		setPrivateKeyBin(null, passWd);
	}
	
	public void setClientVersion(String version) {
		propertyMgr.setHSProtocolVersion(version);
	}

	public void setIV(byte[] iv) {
		// Stores the caller's array itself, unlike the constructors, which clone it, so later
		// changes to that array change the IV in use.
		IV_SPEC = iv;
	}
	
	public void setIsSecureRandom(boolean isSecureRandom) {
		propertyMgr.setIsSecureRandom(isSecureRandom);
	}
	
	//랜덤패딩길이 정의
	public void setRandomPadLenth(String len) {
		// Parses the text as decimal, so "16" sets a 16-byte pad; non-numeric text throws a
		// NumberFormatException to the caller.
		propertyMgr.setRandomPadLen(Integer.parseInt(len));
	}
	
	public void setHandShakeEncoding(String encoding) {
		// A null flag selects Base64 plus URL encoding for handshake messages; both peers need the
		// same setting.
		propertyMgr.setHandShakeMsgEncodingFlag(encoding);
	}
	
	//무결성검증 유무 설정
	public void setCheckIntegrity(String flag) {
		// Compared with "N" or "Y" in any case by encrypt and decrypt; a 5001 server also sends it
		// to the client as intc.
		propertyMgr.setCheckIntegrity(flag);
	}

	//ClientCert요청유무 설정
	public void setReqClientCert(boolean flag) {	
		// The Y or N value is sent by a 5001 server as creq and decides whether updateHandShake
		// expects a client certificate.
		if(flag) {
			propertyMgr.setReq_ClientCert("Y");
		}else {
			propertyMgr.setReq_ClientCert("N");			
		}		
	}

	public void setOtherLogger(boolean flag, String level, OutputStream out) {
		// Resetting isAndroid also switches on remote certificate validation in
		// updateHandShakeClient and changes the logging path in decrypt.
		isAndroid = false;
		isOtherLogUse = flag;
		logs = new OtherLogUtil(level, out);
	}

	public void setSystemOut(boolean flag) {
		// Like setOtherLogger, this clears isAndroid as well, with the same effect on certificate
		// validation and logging.
		isAndroid = false;
		isSystemOut = flag;
	}
	
	/**
	 * Configures a daily rolling file logger for this package at the given level and path,
	 * appending to an existing file; isAndroid is cleared first.
	 */
	public void setLogger(String level, String logPath){
		isAndroid = false;
		
		Properties prop = new Properties();
		prop.setProperty("inilog4j.logger.com.lordara.inisafenet", level+",rolling");
		prop.setProperty("inilog4j.appender.rolling","com.lordara.inibase.logger.DailyRollingFileAppender");
		prop.setProperty("inilog4j.appender.rolling.layout","com.lordara.inibase.logger.PatternLayout");
		prop.setProperty("inilog4j.appender.rolling.layout.ConversionPattern","[%d{ABSOLUTE} %p] %c(%t:%L) -%m%n");
		prop.setProperty("inilog4j.appender.rolling.DatePattern","'.'yyyy-MM-dd");
		prop.setProperty("inilog4j.appender.rolling.Append","true");
		prop.setProperty("inilog4j.appender.rolling.File",logPath);

		PropertyConfigurator.configure(prop);
	}
	
	public void setBase64LineFeedFlag(boolean flag){
		propertyMgr.setBASE64_LF_FLAG(flag);
		// Also sets a static flag on ConvUtil, so the line-feed choice reaches every instance in
		// the process and not just this manager's properties.
		ConvUtil.BASE64_LF_FLAG = flag;
	}
}
