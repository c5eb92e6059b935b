/*
 * Runs a multi-step key exchange between a client and a server, then encrypts and decrypts
 * application data with the session key that the exchange agrees on. The client calls
 * initHandShakeClient, updateHandShakeClient and finalHandShakeClient in that order, and the
 * server answers with initHandShake, updateHandShake and finalHandShake, each step taking the
 * peer's previous message. Every message is a 4-byte ASCII type followed by records, each a 4-byte
 * tag, a 4-byte big-endian length and the value; the whole message is Base64 then URL encoded
 * unless a handshake encoding flag is set. The protocol version strings 3001, 4001, 5001 and 5101
 * decide which records are sent and how the key is agreed. Randoms, nonce and key are kept in
 * fields between steps, and negotiated settings are written into propertyMgr, so one instance
 * carries one handshake at a time.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.logger.NetLogger;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.Encrypt_pw;
import com.lordara.inisafenet.util.INISAFENetCertUtil;
import com.lordara.inisafenet.util.INISAFENetSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 *  HandShakeManager 클래스는 INISAFE Net을 통한 <br>
 *  클라이언트 간의 암·복호화 키를 생성하며,<br>
 *  생성된 키를 이용한 메시지 암호화 및 복호화를 수행하는 모듈이다.<br>
 *
 */
public class HandShakeManager extends NetManagerIF implements Serializable {
	/**
	 * Assigned only by endHandShake and handed out by createSession; being transient, a
	 * deserialized instance has no session until endHandShake runs again.
	 */
	private transient INISAFENetSession session;
	/**
	 * Symmetric key used by encrypt and decrypt. The client sets it in makeSessionKey, the server
	 * recovers it in updateHandShake or endHandShake, 5101 derives it from the XOR of two randoms,
	 * and disguise mode swaps it for a masked copy between steps.
	 */
	protected SecretKey sessionKey;
	/**
	 * On the client, the server random received in phase 2 (3001 to 5001) or the client's own
	 * random (5101); startHandSahke sets it to a 16-byte random that endHandShake later checks.
	 */
	protected byte[] nonce;
	/**
	 * Server side only: client_rand is the ran1 value parsed in initHandShake, and server_rand is
	 * the 20-byte random sent back as ran2. updateHandShake later checks the decrypted er2 value
	 * against server_rand.
	 */
	protected byte[] client_rand, server_rand;
	/**
	 * Private key bytes kept by setPrivateKeyBin(byte[]) so a later password change can load the
	 * same key again.
	 */
	private byte[] bytePriKey = null;
	/**
	 * Version the client announced, set by initHandShake; updateHandShake, finalHandShake and
	 * endHandShake branch on it. It is public and starts as 3001 until a client message is parsed.
	 */
	public String VersionCheck = "3001";
	
	private static final long serialVersionUID = 1930757788144635988L;
	
	static final NetLogger logger = NetLogger.getLogger(HandShakeManager.class);
	/**
	 * The client's 20-byte ran1 from initHandShakeClient; finalHandShakeClient requires the first
	 * 20 bytes the server echoes back to equal it.
	 */
	private byte[] randomByte = null;
	/**
	 * Disguise-mode mask with the same length as the session key, made in an update step and
	 * reused in the matching final step to undo the masking.
	 */
	private byte[] nonce_sessionkey = null;
	/**
	 * XOR of the mask and the current key bytes; a new key is built from it each time the mask is
	 * applied or removed.
	 */
	private byte[] disguise_sessionkey = null;
	
	/**
	 * 5101 client random: made by the client in updateHandShakeClient, and on the server filled
	 * from the decrypted er1 (updateHandShake sets it for every version).
	 */
	private byte[] c_random = null; 
	/**
	 * 5101 server random made in updateHandShake; finalHandShake XORs it with c_random to get the
	 * session key.
	 */
	private byte[] s_random = null; 
	
	/**
	 * Fixed RSA transformation and hash used to wrap the session key for 3001 and 4001.
	 */
	private final String ENC_ALG_3001 = "RSA/ECB/PKCS1Padding";
	private final String HASH_ALG_3001 = "SHA1";
	/**
	 * Fixed RSA transformation and hash used to wrap the session key for 5001, and for the 5101
	 * encryption of the 40 combined random bytes.
	 */
	private final String ENC_ALG_5001 = "RSA/ECB/OAEPPadding";
	private final String HASH_ALG_5001 = "SHA256";	
	
	/**
	 * Hash paired with the configurable session-key algorithm in the 5101 paths and in the
	 * algorithm id that the server looks up for 5001.
	 */
	private String secure_hashAlg = "SHA256";
 
	static{
		// Version strings are turned into numbers by removing the dots, so "4.0.4" becomes 404 and
		// is compared with the minimum 404. A version below a minimum only prints a notice, and a
		// version that isn't numeric raises NumberFormatException, which prints the install check;
		// class loading goes on either way.
		try{
			String cryptoV = INISAFECore.getCryptoVersion().replaceAll("\\.", "");
			String pkiV = INISAFECore.getPKIVersion().replaceAll("\\.", "");
			String coreV = INISAFECore.getVersion().replaceAll("\\.", "");
			
			int cryptoVersion = Integer.parseInt(cryptoV);
			int pkiVersion = Integer.parseInt(pkiV);
			int coreVersion = Integer.parseInt(coreV);
			
			if( cryptoVersion < 404 || pkiVersion < 114 || coreVersion < 213 ){
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out.println("INISAFE Crypto v4.0.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: " + cryptoVersion);
				System.out.println("현재 INISAFE PKI 버전: " + pkiVersion);
				System.out.println("현재 INISAFE Core 버전: " + coreVersion);

				System.out.println("");
			}
		}catch(Exception e){
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}
		// Runs on every class load, whether or not the checks above passed.
		INISAFENetVersion.printVersion("HandShakeManager");
	}
	
	/**
	 * This constructor builds properties with the default service key and no file, and skips both
	 * license verification and initialize, so an encrypted private-key password is not decrypted.
	 */
	public HandShakeManager() throws INISAFENetException {
		propertyMgr = new PropertyManager("HandShake_Service", null);
		super.printPropertyInfo();
	}

	/**
	 * HandShakeManager 객체를 생성한다. 본 생성자의 경우 <br>
	 * 전달된 property 파일을 이용하여 객체를 생성한다.  <br> 
	 * @param propertyPath property 파일의 경로
	 * @throws INISAFENetException
	 */
	public HandShakeManager(String propertyPath) throws INISAFENetException {
		// Property manager must exist first because verifyLicense reads the license path from it;
		// initialize then decrypts the key password if the properties mark it as encrypted.
		propertyMgr = new PropertyManager("HandShake_Service", propertyPath);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}
	

	/**
	 * 
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 <br>
	 * 전달된 property 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * @param isAndroid Android 여부 (사용하지 않음)
	 * @param serviceKey 서비스 ID
	 * @param propertyPath property 파일의 경로
	 * @throws INISAFENetException
	 * 
	 * @deprecated Use {@link HandShakeManager#HandShakeManager(String, String)} instead.
	 */
	@Deprecated
	public HandShakeManager(boolean isAndroid, String serviceKey, String propertyPath) throws INISAFENetException {
		// Keeps the old signature; the isAndroid flag is ignored and construction goes to the
		// two-string constructor.
		this(serviceKey, propertyPath);
	}


	/**
	 * 
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 <br>
	 * 전달된 property 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * @param isAndroid Android 여부 (사용하지 않음)
	 * @param serviceKey 서비스 ID
	 * @param propertyPath property 파일의 경로
	 * @param reloadFlag property 재로딩 여부
	 * @throws INISAFENetException
	 * @deprecated Use {@link HandShakeManager#HandShakeManager(String, String, boolean)} instead.
	 */
	@Deprecated
	public HandShakeManager(boolean isAndroid, String serviceKey, String propertyPath, boolean reloadFlag) throws INISAFENetException{
		// Keeps the old signature; isAndroid is ignored and reloadFlag is passed on unchanged.
		this(serviceKey, propertyPath, reloadFlag);
	}
	
	/**
	 * 
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 <br>
	 * 전달된 property 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * @param serviceKey 서비스 ID
	 * @param propertyPath property 파일의 경로
	 * @param reloadFlag property 재로딩 여부
	 * @throws INISAFENetException
	 */
	public HandShakeManager(String serviceKey, String propertyPath, boolean reloadFlag) throws INISAFENetException{
		// reloadFlag is handed to PropertyManager; license check and password handling then follow
		// the same order as the other file-based constructors.
		propertyMgr = new PropertyManager(serviceKey, propertyPath, reloadFlag);
		
		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}
	
	/**
	 * HandShakeManager 객체를 생성한다. 본 생성자의 경우 전달된 iv와 property 파일을 이용하여 객체를 생성한다. 
	 * @param iv 암호화 및 복호화를 위해 사용될 초기 값.
	 * @param propertyPath property 파일의 경로
	 * @throws INISAFENetException
	 */
	public HandShakeManager(byte[] iv, String propertyPath) throws INISAFENetException {
		// Clones the IV so later changes to the caller's array do not affect this instance; a null
		// iv throws NullPointerException before anything else is set up. setIV, by contrast, keeps
		// the caller's array.
		this.IV_SPEC = iv.clone();
		propertyMgr = new PropertyManager("HandShake_Service", propertyPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}

	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 전달된 iv와 property 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * @param iv 암호화 및 복호화를 위해 사용될 초기 값.
	 * @param propertyPath property 파일의 경로
	 * @param isAndroid Android 여부 (사용하지 않음)
	 * @throws INISAFENetException
	 * 
	 * @deprecated Use {@link HandShakeManager#HandShakeManager(byte[], String)} instead.
	 */
	@Deprecated
	public HandShakeManager(byte[] iv, String propertyPath, boolean isAndroid) throws INISAFENetException {
		// Old signature; isAndroid is ignored.
		this(iv, propertyPath);
	}

	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 property 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * 
	 * @param serviceKey 서비스 ID
	 * @param propertyPath property 파일의 경로
	 * @throws INISAFENetException
	 */
	public HandShakeManager(String serviceKey, String propertyPath) throws INISAFENetException {
		// Same sequence as the property-path constructor but with a caller-chosen service key.
		propertyMgr = new PropertyManager(serviceKey, propertyPath);

		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}

	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 license 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * @param licenseStream
	 * @throws INISAFENetException
	 */
	public HandShakeManager(InputStream licenseStream) throws INISAFENetException {
		// Uses the default service key with a license stream.
		this("HandShake_Service", licenseStream);
	}

	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 license 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * 
	 * @param serviceKey 서비스 ID
	 * @param licenseStream
	 * @throws INISAFENetException
	 */
	public HandShakeManager(String serviceKey, InputStream licenseStream) throws INISAFENetException {
		// With a license stream there is no initialize step, so the password-encryption flag is
		// forced to "0" and any configured password is used as plain text.
		propertyMgr = new PropertyManager(serviceKey, null);
		propertyMgr.setPrivateKeyPasswordEnc("0");
		verifyLicense(licenseStream);

		super.printPropertyInfo();
	}

	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 license 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * 
	 * @param licenseStream
	 * @param isAndroid Android 여부 (사용하지 않음)
	 * @throws INISAFENetException
	 * 
	 * @deprecated Use {@link HandShakeManager#HandShakeManager(InputStream)} instead.
	 */
	@Deprecated
	public HandShakeManager(InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		// Old signature; isAndroid is ignored.
		this("HandShake_Service", licenseStream);
	}

	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 license 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * 
	 * @param serviceKey 서비스 ID
	 * @param licenseStream
	 * @param isAndroid Android 여부 (사용하지 않음)
	 * @throws INISAFENetException
	 * 
	 * @deprecated Use {@link HandShakeManager#HandShakeManager(String, InputStream)} instead.
	 */
	@Deprecated
	public HandShakeManager(String serviceKey, InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		// Old signature; isAndroid is ignored.
		this(serviceKey, licenseStream);
	}
	
	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 license 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * 
	 * @param iv 암호화 및 복호화를 위해 사용될 초기 값.
	 * @param licenseStream
	 * @throws INISAFENetException
	 */
	public HandShakeManager(byte[] iv, InputStream licenseStream) throws INISAFENetException {
		// Stream-based like the constructor above, but the IV is cloned first and the
		// password-encryption flag is left as the properties give it, since initialize is not
		// called.
		this.IV_SPEC = iv.clone();
		propertyMgr = new PropertyManager("HandShake_Service", null);

		verifyLicense(licenseStream);
		super.printPropertyInfo();
	}
	
	
	/**
	 * HandShakeManager 객체를 생성한다. <br>본 생성자의 경우 license 파일을 이용하여 객체를 생성한다.  <br> 
	 * 
	 * 
	 * @param iv 암호화 및 복호화를 위해 사용될 초기 값.
	 * @param licenseStream
	 * @param isAndroid Android 여부 (사용하지 않음)
	 * @throws INISAFENetException
	 * 
	 * @deprecated Use {@link HandShakeManager#HandShakeManager(byte[], InputStream)} instead.
	 */
	@Deprecated
	public HandShakeManager(byte[] iv, InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		// Old signature; isAndroid is ignored.
		this(iv, licenseStream);
	}

	/**
	 * Runs once per file-based constructor. When the password flag is "true" or "1" in any case,
	 * it decrypts the stored password, keeps it as plain text and reloads the local keys. Any
	 * failure, including a missing password, ends as exception code 2545.
	 */
	protected void initialize() throws INISAFENetException {
		// 개인키 비밀번호가 암호화되었는지 여부를 확인한다.
		if (propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("true") || propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("1")) {
			try {
				if (propertyMgr.getPrivateKeyPassword() == null)
					throw new INISAFENetException("PrivateKeyPassword is null");
								
				Encrypt_pw sd = new Encrypt_pw();
				
				// 개인키 비밀번호가 암호화되었다면, 복호화한다.
				byte[] dec_password = null;
				// Decrypts the password bytes with the inherited sk and iv fields as they stand.
				dec_password = sd.decrypt(sk, iv, propertyMgr.getPrivateKeyPassword().getBytes());

				System.out.println("#########################################111");
				System.out.println(dec_password);
				System.out.println("#########################################111");
				
				// The first 20 bytes of the decrypted value are skipped and the rest is the
				// password; a 28-byte result gives an 8-character password, and a result shorter
				// than 20 bytes throws, which becomes 2545.
				propertyMgr.setPrivateKeyPassword(new String(dec_password, 20, dec_password.length - 20));
				// Clearing the flag to "0" means a later initialize or setPrivateKeyBin won't try
				// to decrypt the now plain password again; updateLocalKey then reloads keys with
				// it.
				propertyMgr.setPrivateKeyPasswordEnc("0");
				propertyMgr.updateLocalKey();
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new INISAFENetException("properties is private key password decrypt error", "2545");
			}
		}
		super.printPropertyInfo();
	}

	/**
	 * @param serverPhase1 사용하지 않음.
	 * @return BASE64 인코딩된 Client Phase1 정보
	 * @throws INISAFENetException
	 * @deprecated
	 * Use {@link HandShakeManager#initHandShakeClient()} instead.
	 */
	@Deprecated
	public byte[] initHandShakeClient(byte[] serverPhase1) throws INISAFENetException {
		// Old signature; the argument is ignored and a fresh phase-1 message is built.
		return initHandShakeClient();
	}


	/**
	 * BASE64 인코딩된 Client Phase1 정보를 생성한다.
	 * 
	 * @return BASE64 인코딩된 Client Phase1 정보
	 * @throws INISAFENetException
	 */
	public byte[] initHandShakeClient() throws INISAFENetException {
		// Builds client phase 1 (type 1101) with the configured protocol version: 3001 sends ver
		// and ran1, 4001 also sends the client certificate and library version, 5001 also sends
		// the server certificate type, and 5101 sends only the version. Any error is logged with
		// the trace and rethrown as 2502.
		byte[] ret = null;

		StringBuffer traceInfo = new StringBuffer();
		traceInfo.append("[initHandShakeClient] Client Information -> Server").append("\r\n");

		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		try {
			/* Random 생성 */
			int randomLen = 20;
			randomByte = new byte[randomLen];
			// The result replaces the array from the previous line and is kept in the field,
			// because finalHandShakeClient checks the server's echo against it.
			randomByte = icu.makeSecureRandom(randomLen,propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());
			
			/* Client Phase1 Encoding */
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);

			// 프로토콜 버전 설정 
			if(propertyMgr.getHSProtocolVersion() == null || propertyMgr.getHSProtocolVersion().equals("3001"))
			{
				/* 메시지 타입 */
				dos.write("1101".getBytes());
				/* 프로토콜 버전 */
				dos.write("ver\0".getBytes());
				// writeInt writes a 4-byte big-endian length, so "3001" goes out as 00 00 00 04
				// followed by the four ASCII bytes.
				dos.writeInt(4);
				dos.write("3001".getBytes());
				/* ran1 */
				dos.write("ran1".getBytes());
				dos.writeInt(randomLen);
				dos.write(randomByte);
			}
			else if(propertyMgr.getHSProtocolVersion().equals("4001")) 
			{
				/* 메시지 타입 */
				dos.write("1101".getBytes());
				/* 프로토콜 버전 */
				dos.write("ver\0".getBytes());
				dos.writeInt(4);
				dos.write("4001".getBytes());
				/* ran1 */
				dos.write("ran1".getBytes());
				dos.writeInt(randomLen);
				dos.write(randomByte);
				/* client cert */
				appendClientCert(dos);
				/* Library Version */
				dos.write("lver".getBytes());
				
				// A null library version is sent as "0"; the server compares this string with its
				// accepted minimum.
				String version = (INISAFENetVersion.getVersion() == null) ? "0" : INISAFENetVersion.getVersion();
				dos.writeInt(version.length());
				dos.write(version.getBytes());
			}
			else if(propertyMgr.getHSProtocolVersion().equals("5001")) 
			{
				/* 메시지 타입 */
				dos.write("1101".getBytes());
				/* 프로토콜 버전 */
				dos.write("ver\0".getBytes());
				dos.writeInt(4);
				dos.write("5001".getBytes());
				/* ran1 */
				dos.write("ran1".getBytes());
				dos.writeInt(randomLen);
				dos.write(randomByte);
				/* server cert Type */
				dos.write("ctyp".getBytes());
				// The server reads this ctyp record in initHandShake and only logs it; the
				// certificate form it sends back comes from its own setting.
				dos.writeInt(propertyMgr.getServerCertType().length());
				dos.write(propertyMgr.getServerCertType().getBytes());
			} 
			else if(propertyMgr.getHSProtocolVersion().equals("5101")) 
			{
				/* 메시지 타입 */
				dos.write("1101".getBytes());
				/* 프로토콜 버전 */
				dos.write("ver\0".getBytes());
				dos.writeInt(4);
				// 5101 exchanges no randoms here; the client random is sent encrypted in phase 2
				// instead.
				dos.write("5101".getBytes());
			}
			else
			{
				// Unsupported versions fail here; the catch below turns the exception into code
				// 2502.
				logger.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
			}
			dos.flush();

			ret = bao.toByteArray();

			traceInfo.append(" - random(HEX) : "+ Hex.dumpHex(randomByte)).append("\r\n");
			traceInfo.append(" - random(Base64) : "+ new String(Base64Util.encode(randomByte, propertyMgr.getBASE64_LF_FLAG()))).append("\r\n");

			/* HandShake 메시지 인코딩 */
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			} else {
				ret = ConvUtil.enc_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}

			traceInfo.append(" - Client Info : "+ Hex.dumpHex(ret)).append("\r\n");
			logger.debug(traceInfo.toString());
			
		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error(e.getMessage(), e);			
			throw new INISAFENetException("It cannot initHandShakeClient", "2502");
		} finally {
			// Closing in-memory streams cannot lose data after toByteArray, so close errors are
			// ignored.
			if (dos != null) try { dos.close(); } catch (IOException e) { }
			if (bao != null) try { bao.close(); } catch (IOException e) { }			
		}
		return ret;
	}

	/**
	 * @param clientPhase1 Base64Encoding 된 Client Phase1 정보
	 * @return Base64Encoding 된 Server Phase2 정보
	 * @throws INISAFENetException
	 */
	public byte[] initHandShake(byte[] clientPhase1) throws INISAFENetException {

		// Server side of phase 1: decodes the client message, reads type and version, then the
		// version-specific records, and answers with a 2101 message holding the server certificate
		// or public key, a new server random where the version uses one, the data algorithm, the
		// encoding flag and, for 5001/5101, padding, integrity and hash settings. Any failure
		// becomes 2505 with the cause attached.
		byte[] ret = null;

		int certLen = 0;
		byte[] rawCert = null;

		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;

		byte[] msgType = null;

		/* Protocol Version */
		byte[] verName = null;
		int verLen = 0;
		byte[] verByte = null;

		/* Data Encryption Algorithm */
		byte[] algName = null;
		int algLen = 0;
		byte[] algByte = null;

		/* Encoding flag */
		byte[] flagName = null;
		int flagLen = 0;
		byte[] flagByte = null;

		/* Client Certificate Request */
		byte[] cert_req = null;
		int cert_req_Len = 0;
		
		/* Random Padding Length */
		byte[] pad_len = null;
		int pad_len_Len = 0;
		
		/* Integrity Check Option */
		byte[] integrity_chk = null;
		int integrity_chk_Len = 0;

		/* Hash Algorithm */
		byte[] hash_alg = null;
		int hash_alg_Len = 0;

		/* CERT Type */
		byte[] cert_type_Name = null;
		int cert_type_Len = 0;
		byte[] cert_type = null;
		String cert_type_chk = null;


		StringBuffer traceInfo = new StringBuffer();
		traceInfo.append("[initHandShake] Receive Client Information And Return Server Information").append("\r\n");
		traceInfo.append(" ## Client Information ##").append("\r\n");
		traceInfo.append("  -- Recevie Client Info : "+ Hex.dumpHex(clientPhase1)).append("\r\n");

		/* Random 생성 */
		randomLen = 20;
		randomByte = new byte[randomLen];
		try {
			// A random is made before parsing so that a generator failure is reported on its own;
			// the local is reassigned later, before the response is written.
			randomByte = icu.makeSecureRandom(randomLen,propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());

		} catch (Exception e) {
			logger.error("generate random error");
			throw new INISAFENetException(e.toString());
		}

		ByteArrayInputStream bai = null;
		DataInputStream dis = null;

		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;

		try {
			/* 클라이언트의 Phase1을 받아서 Base64 디코딩 수행*/
			byte[] base64decoded = null;
			
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				// Reverses the client's encoding: URL decode, then Base64 decode, or the ConvUtil
				// rule when a flag is set.
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase1)).getBytes());
			} else {
				base64decoded = ConvUtil.dec_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase1);
			}

			traceInfo.append("  -- Base64 Decode : "+ Hex.dumpHex(base64decoded)).append("\r\n");

			bai = new ByteArrayInputStream(base64decoded);
			dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType); /* Message Type*/
			traceInfo.append("  -- msgType : "+ new String(msgType)).append("\r\n"); 

			/* Protocol Version name*/
			verName = new byte[4];
			dis.readFully(verName);

			verLen = dis.readInt();
			// Each length is checked before allocation: zero, negative or longer than the bytes
			// left is rejected, so a forged length such as 0x7FFFFFFF throws instead of allocating
			// about 2 GB.
			if(verLen <= 0 || verLen > dis.available())
				throw new INISAFENetException("Version Length = " + verLen);
			verByte = new byte[verLen];
			dis.readFully(verByte); /* version Data */
			// Stored for the later server steps; recognized versions are also copied into
			// propertyMgr so encrypt and decrypt use the client's version.
			VersionCheck = new String(verByte);
			traceInfo.append("  -- Version : "+ VersionCheck).append("\r\n");
			
			/* 프로토콜 버전 지정 */
			if(VersionCheck.equals("3001") || VersionCheck.equals("4001") || VersionCheck.equals("5001") || VersionCheck.equals("5101")) {
				propertyMgr.setHSProtocolVersion(VersionCheck);
			}
			
			/* 인증서 or 공개키 읽어오기 */
			if ("KEY".equalsIgnoreCase(propertyMgr.getServerCertType())) {
				PublicKey publicKey = propertyMgr.getLocalPublicKey(1);
				if (publicKey == null) throw new NullPointerException("LocalPublicKey(ServerCertFile) NOW_KEY is null.");
				rawCert = publicKey.getEncoded();
			} else {
				X509Certificate certificate = propertyMgr.getLocalCertificate(1);
				if (certificate == null) throw new NullPointerException("LocalCertificate(ServerCertFile) NOW_KEY is null.");
				rawCert = certificate.getEncoded();
			}
			certLen = rawCert.length;

			traceInfo.append("  -- Certificate or PublicKey : "+ Hex.dumpHex(rawCert)).append("\r\n");

			// Only these versions carry ran1; its value is kept in client_rand for the 40-byte
			// echo built in updateHandShake.
			if (VersionCheck.equals("3001") || VersionCheck.equals("4001") || VersionCheck.equals("5001")) {
				/* Client Random 정보 Parsing */
				randomName = new byte[4];
				dis.readFully(randomName); /* ran1 */
				logger.debug("randomName = ["+ new String(randomName) +"]"); 

				randomLen = dis.readInt();
				logger.debug("randomLen = ["+ randomLen +"]");
				if(randomLen <= 0 || randomLen > dis.available())
					throw new INISAFENetException("Random Length : " + randomLen);
				randomByte = new byte[randomLen];
				dis.readFully(randomByte); 			
				this.client_rand = randomByte;
				traceInfo.append("  -- Random : "+ Hex.dumpHex(randomByte)).append("\r\n");
			}

			/* 클라이언트의 인증서 정보를 파싱(선택) */
			if (VersionCheck.equals("4001")) {
				
				// 4001 clients add their certificate and library version after ran1; both records
				// must be present or readFully fails.
				byte[] ccertName = new byte[4];
				dis.readFully(ccertName);
				logger.debug("ccertName = ["+ new String(ccertName) +"]"); 

				int ccert_Len = dis.readInt();
				logger.debug("ccert_Len = ["+ ccert_Len +"]");
				
				if(ccert_Len <= 0 || ccert_Len > dis.available())
					throw new INISAFENetException("Client Cert Length = " + ccert_Len);
				
				byte[] ccert = new byte[ccert_Len];
				dis.readFully(ccert);
				logger.debug("ccert = ["+ Hex.dumpHex(ccert) +"]"); 
				
				// The client certificate is validated only when the server works in CERT mode;
				// ccert was just allocated, so the null test never decides the outcome.
				if("CERT".equalsIgnoreCase(propertyMgr.getServerCertType()) && ccert != null) { 
					
					X509Certificate clientCert = x509CertificateInfo.loadCertificate(ccert);
					boolean cert_verify = INISAFENetCertUtil.validate(clientCert, propertyMgr, propertyMgr.getCertVerifyDN());
					if (!cert_verify) {
						logger.error("Certificate Verify Fail ! ");
						throw new INISAFENetException("Certificate Verify Fail !");
					}
				}
				
				/* 클라이언트의 Library Version을 파싱(선택) */			
				byte[] lvrName = new byte[4];
				dis.readFully(lvrName);
				logger.debug("lvrName = ["+ new String(lvrName) +"]"); 

				int lvr_Len = dis.readInt();
				logger.debug("lvr_Len = ["+ lvr_Len +"]");
				
				if(lvr_Len <= 0 || lvr_Len > dis.available())
					throw new INISAFENetException("Library Version Length = " + lvr_Len);
				
				byte[] lvr = new byte[lvr_Len];
				dis.readFully(lvr);
				logger.debug("lvr = ["+ lvr +"]"); 
				
				// String compareTo is lexicographic: accepted "1.3.0" against client "1.2.9" is
				// positive, so the client counts as older. "R" rejects it, "W" only warns, and any
				// other setting accepts it without a message.
				if(propertyMgr.getHSAcceptClientVersion().compareTo(new String(lvr)) > 0) {
					if(propertyMgr.getHSAcceptOldClient().equalsIgnoreCase("R"))
						throw new INISAFENetException("The client library version is lower than the version specified on the server. client version: "+ new String(lvr));
					else if(propertyMgr.getHSAcceptOldClient().equalsIgnoreCase("W"))
						logger.warn("The client library version is lower than the version specified on the server. client version: "+ new String(lvr));
				}
				
				// A 4001 message must end right after lver; leftover bytes are refused.
				if(dis.available() > 0)
				{
					logger.error("out of data length: "+dis.available());
					throw new INISAFENetException("out of data length", "2512");    
				}
			}

			/* Data Algorithm Set : alg\0 + 'len' + Data Algorithm name ex : 'SEED\0' */
			algName = "alg\0".getBytes();

			/* 데이터 암호화 알고리즘의 호환 이름 설정 */
			String algStr = ConvUtil.toCompatibleCipherName(propertyMgr.getDataEncryptAlg());

			// If the configured data algorithm has no compatible wire name, the key-generation
			// algorithm name is sent instead and only an error is logged; the handshake continues.
			if(algStr == null) {
				algByte = propertyMgr.getKeyGenAlg().getBytes(); 
				logger.error("NET_InitHandShake failed convert compatible cipher name (default:" + propertyMgr.getKeyGenAlg() + ")");
			} else {
				algByte =  algStr.getBytes();
			}

			algLen = algByte.length;

			/* Encoding Flag Set : enc\0 + 'len' + EncodingFlag ex : 'len' + 1000*/
			flagName = "enc\0".getBytes();
			// Sends the data encoding flag currently in propertyMgr; the client checks it against
			// its allowed set.
			flagByte = getEncodingFlag().getBytes();
			flagLen = flagByte.length;
			
			/* Cert Type : ctyp + 'len' + type ex : 'len' + CERT */
			if (VersionCheck.equals("5001")) {
				// 5001 clients append ctyp after ran1; the value is kept only for the trace.
				cert_type_Name = new byte[4];
				dis.readFully(cert_type_Name);
				logger.debug("cert_type_Name = ["+ new String(cert_type_Name) +"]"); 

				cert_type_Len = dis.readInt();
				logger.debug("cert_type_Len = ["+ cert_type_Len  +"]");
				if(cert_type_Len <= 0 || cert_type_Len > dis.available())
					throw new INISAFENetException("CertType Length = "+ cert_type_Len );

				cert_type = new byte[cert_type_Len];
				dis.readFully(cert_type); 	
				cert_type_chk = new String(cert_type);
				traceInfo.append("  -- CertType : "+ cert_type_chk).append("\r\n");
			}

			// Every version must have consumed the whole message; leftover bytes throw 2504, which
			// the catch turns into 2505.
			if(dis.available() > 0)
			{
				logger.debug("HandShakeManager :: initHandShake :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2504");
			}			

			randomLen = 20;
			randomByte = new byte[randomLen];
			/* Random Data를 생성 */
			randomByte = icu.makeSecureRandom(randomLen,propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());

			server_rand = randomByte;

			// The client-certificate request, padding length, integrity option and hash algorithm
			// are read from the properties; only the 5001 and 5101 layouts send them.
			cert_req = (propertyMgr.getReq_ClientCert()).getBytes();
			cert_req_Len = cert_req.length;
			
			pad_len = (String.valueOf(propertyMgr.getRandomPadLen())).getBytes();
			pad_len_Len = pad_len.length;
			
			integrity_chk = (propertyMgr.getCheckIntegrity()).getBytes();
			integrity_chk_Len = integrity_chk.length;
			
			hash_alg = (propertyMgr.getHashAlg()).getBytes();
			hash_alg_Len = hash_alg.length;

			/* Server Phase2 Encoding */
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);

			traceInfo.append(" ## Server Information ##").append("\r\n");
			traceInfo.append("  -- Server Certificate or PublicKey : "+ Hex.dumpHex(rawCert)).append("\r\n");
			traceInfo.append("  -- Random : "+ Hex.dumpHex(server_rand)).append("\r\n");
			traceInfo.append("  -- alg : "+ new String(algByte)).append("\r\n");
			traceInfo.append("  -- Encoding flag : "+ new String(flagByte)).append("\r\n");
			traceInfo.append("  -- Req Cert : "+ new String(cert_req)).append("\r\n");
			traceInfo.append("  -- Hash Alg : "+ new String(hash_alg)).append("\r\n");
			traceInfo.append("  -- Random Len : "+ new String(pad_len)).append("\r\n");
			traceInfo.append("  -- Integrity : "+ new String(integrity_chk)).append("\r\n");
			
			// 3001 and 4001 send four records: scrt, ran2, alg and enc.
			if (VersionCheck.equals("3001") || VersionCheck.equals("4001")) {
				/* 메시지 타입 */
				dos.write("2101".getBytes());
				/* Server Certificate 정보를 넣는다 */ 
				dos.write("scrt".getBytes());
				dos.writeInt(certLen );
				dos.write(rawCert);
				/* Server Random 정보 */
				dos.write("ran2".getBytes());
				dos.writeInt(randomLen);
				dos.write(server_rand);
				/* Data Encryption Algorithm  정보 */
				dos.write(algName);
				dos.writeInt(algLen);
				dos.write(algByte);
				/* Encoding flag */
				dos.write(flagName);
				dos.writeInt(flagLen);
				dos.write(flagByte);
				dos.flush();
				
				ret = bao.toByteArray();
			} else if (VersionCheck.equals("5001")) {
				/* 메시지 타입 */
				dos.write("2101".getBytes());
				/* Server Certificate 정보를 넣는다 */ 
				dos.write("scrt".getBytes());
				// 5001 adds creq, padl, intc and halg after the 3001 records, in the order
				// updateHandShakeClient reads them.
				logger.debug("cert_type_chk = ["+ cert_type_chk +"]");
				dos.writeInt(certLen );
				dos.write(rawCert);
				/* Server Random 정보 */
				dos.write("ran2".getBytes());
				dos.writeInt(randomLen);
				dos.write(server_rand);
				/* Data Encryption Algorithm  정보 */
				dos.write(algName);
				dos.writeInt(algLen);
				dos.write(algByte);
				/* Encoding flag */
				dos.write(flagName);
				dos.writeInt(flagLen);
				dos.write(flagByte);
				/* Client로 부터 인증서 수신 여부 */
				dos.write("creq".getBytes());
				dos.writeInt(cert_req_Len);
				dos.write(cert_req);
				/* Random Padding Length */
				dos.write("padl".getBytes());
				dos.writeInt(pad_len_Len);
				dos.write(pad_len);
				/* Integrity Check Option */
				dos.write("intc".getBytes());
				dos.writeInt(integrity_chk_Len);
				dos.write(integrity_chk);
				/* Hash Algorithm */
				dos.write("halg".getBytes());
				dos.writeInt(hash_alg_Len);
				dos.write(hash_alg);
				dos.flush();
				
				ret = bao.toByteArray();
			} else if (VersionCheck.equals("5101")) {
				/* 메시지 타입 */
				dos.write("2101".getBytes());
				/* Server Certificate 정보를 넣는다 */ 
				dos.write("scrt".getBytes());
				// 5101 sends no ran2, creq or intc: the client always sends its certificate, and
				// encrypt for 5101 always adds a digest.
				dos.writeInt(certLen );
				dos.write(rawCert);
				/* Data Encryption Algorithm  정보 */
				dos.write(algName);
				dos.writeInt(algLen);
				dos.write(algByte);
				/* Encoding flag */
				dos.write(flagName);
				dos.writeInt(flagLen);
				dos.write(flagByte);
				/* Random Padding Length */
				dos.write("padl".getBytes());
				dos.writeInt(pad_len_Len);
				dos.write(pad_len);
				/* Hash Algorithm */
				dos.write("halg".getBytes());
				dos.writeInt(hash_alg_Len);
				dos.write(hash_alg);
				dos.flush();
				
				ret = bao.toByteArray();
			} else {
				// The message shows the version held in propertyMgr, which for a version the
				// server does not recognize is still the earlier value.
				logger.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
			}			

			/* HandShake 메시지 인코딩 */
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			} else {
				// Encodes with the flag as given, not through toDecodeRule as the client-side
				// steps do.
				ret = ConvUtil.enc_cnv(propertyMgr.getHandShakeMsgEncodingFlag(), ret);
			}

			// A null encoding result is treated as a failure instead of being returned.
			if(ret == null)
				throw new INISAFENetException("result data is null..");
			logger.debug(traceInfo.toString());
		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot initHandShake", "2505", e);
		} finally {
			if (dos != null) try { dos.close(); } catch (IOException e) { }
			if (bao != null) try { bao.close(); } catch (IOException e) { }			
		}
		logger.debug(" -- Return Server Info : "+ Hex.dumpHex(ret));

		return ret;
	}
	
	/**
	 * @param serverPhase2 서버의 인증서 정보와 nonce 정보 등을 가지고 있는 Base64Encoding 된 Server Phase2 정보
	 * @return Base64Encoding 된 Client Phase2 정보
	 * @throws INISAFENetException
	 */
	public byte[] updateHandShakeClient(byte[] serverPhase2) throws INISAFENetException {
		// Client side of phase 2. It parses the server's 2101 reply in the layout of the version
		// this client configured (the reply carries no version), stores the negotiated algorithm,
		// encoding, padding, integrity and hash in propertyMgr, makes and wraps a session key, and
		// returns a 1102 message. Parse errors give 2507, key errors 2508, nonce encryption 2509
		// and encoding 2510.
		byte[] msgType = null;  

		byte[] certName = null;
		int certLen = 0;
		byte[] rawCert = null;

		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;

		/* Data Encryption Algorithm */
		byte[] algName = null;
		int algLen = 0;
		byte[] alg = null;

		/* Encoding flag */
		byte[] flagName = null;
		int flagLen = 0;
		byte[] flag = null;

		/* Client Certificate Request */
		byte[] ccert_req_Name = null;
		int ccert_req_Len = 0;
		byte[] ccert_req = null;
		
		/* Random Padding Length */
		byte[] ranpad_Name = null;
		int ranpad_Len = 0;
		byte[] ranpad = null;
		
		/* Integrity Check Option */
		byte[] integrity_chk_Name = null;
		int integrity_chk_Len = 0;
		byte[] integrity_chk = null;
		
		/* Hash Algorithm */
		byte[] hash_alg_Name = null;
		int hash_alg_Len = 0;
		byte[] hash_alg = null;
		boolean cert_verify = false;

		String ClientCert_Req = "N";

		StringBuffer traceInfo = new StringBuffer();
		ByteArrayInputStream bai = null;
		DataInputStream dis = null;

		try {
			traceInfo.append("[updateHandShakeClient] Receive Server Info").append("\r\n");
			traceInfo.append(" - Server Info(Hex) : "+ Hex.dumpHex(serverPhase2)).append("\r\n");

			/* Base64 Decoding 수행 */
			byte[] base64decoded = null;
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase2)).getBytes());
			} else {
				base64decoded = ConvUtil.dec_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), serverPhase2);
			}


			traceInfo.append(" - Server Info(Base64) : "+ Hex.dumpHex(base64decoded)).append("\r\n");

			bai = new ByteArrayInputStream(base64decoded);
			dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			traceInfo.append(" -- msgType : "+ new String(msgType)).append("\r\n");

			/* certificate */
			certName = new byte[4];
			dis.readFully(certName);
			logger.debug("NET_UpdateHandShake certName = ["+ new String(certName) +"]");
			certLen = dis.readInt();
			// certLen must be between 1 and the number of bytes left; the same check guards every
			// record read below.
			if(certLen <= 0 || certLen > dis.available())
				throw new INISAFENetException("Cert Length = " + certLen);
			rawCert = new byte[certLen];
			dis.readFully(rawCert);
			traceInfo.append(" -- Certificate or PublicKey : "+ Hex.dumpHex(rawCert)).append("\r\n");

			// Stores the server's certificate or key; encryptReceivedPublicKey later encrypts the
			// session key or client random with it.
			super.setCertPublicKey(rawCert);

			if (propertyMgr.getHSProtocolVersion().equals("3001") || 
				propertyMgr.getHSProtocolVersion().equals("4001") || 
				propertyMgr.getHSProtocolVersion().equals("5001"))
			{
				/* 암호화 키 생성용 랜덤 */
				randomName = new byte[4];
				dis.readFully(randomName);
				logger.debug("NET_UpdateHandShake randomName = ["+ new String(randomName) +"]");

				randomLen = dis.readInt();
				logger.debug("NET_UpdateHandShake randomLen = ["+ randomLen +"]");
				if(randomLen <= 0 || randomLen > dis.available())
					throw new INISAFENetException("Random Length = " + randomLen);
				randomByte = new byte[randomLen];
				dis.readFully(randomByte); 			
				traceInfo.append(" -- Random(Hex) : "+ Hex.dumpHex(randomByte)).append("\r\n");
				traceInfo.append(" -- Random(Hex) : "+ new String(Base64Util.encode(randomByte, propertyMgr.getBASE64_LF_FLAG()))).append("\r\n");

				// The server random becomes the nonce; it is encrypted under the new session key
				// and must come back as the second 20 bytes in phase 3.
				nonce = randomByte;
			}

			/*alg*/
			algName = new byte[4];
			dis.readFully(algName);
			logger.debug("NET_UpdateHandShake algName = ["+ algName +"]");
			algLen = dis.readInt();
			if(algLen <= 0 || algLen > dis.available())
				throw new INISAFENetException("Algorithm Length = " + algLen);
			alg = new byte[algLen];
			dis.readFully(alg);			
			traceInfo.append(" -- alg : "+ new String(alg)).append("\r\n");

			/* 서버가 보낸 알고리즘 이름을 Java Cipher 이름으로 변환한다 */
			String algStr = ConvUtil.toJCipherName(new String(alg));
			if(algStr == null) { 
				throw new INISAFENetException("No such Algorithm: " + new String(alg));
			} 

			// 데이터 암호화 알고리즘 지정
			propertyMgr.setDataEncryptAlg(algStr);
			logger.debug("keyGenAlg: "+ propertyMgr.getKeyGenAlg());

			/* Base64를 사용하여 인코딩이 진행되었는지의 대한 결과를 세팅 */
			flagName = new byte[4];
			dis.readFully(flagName);
			traceInfo.append(" -- Encoding flagName : "+ new String(flagName)).append("\r\n");

			flagLen = dis.readInt();
			if(flagLen <= 0 || flagLen > dis.available())
				throw new INISAFENetException("Flag Length = " + flagLen);
			flag = new byte[flagLen];
			dis.readFully(flag);
			traceInfo.append(" -- Encoding flag : "+ new String(flag)).append("\r\n");

			// 유효성을 검사후 암호화 Encoding 설정 
			propertyMgr.setEncodingFlag(new String(flag));
			setEncodingFlag(new String(flag));
			
			// Client 측에서 인증서를 전송할 필요가 있는지 유무 설정 
			if(propertyMgr.getHSProtocolVersion().equals("5001")) {
				/* Client 인증서 요청값 */
				ccert_req_Name = new byte[4];
				dis.readFully(ccert_req_Name);
				logger.debug("NET_UpdateHandShake ccert_req_Name = ["+ new String(ccert_req_Name) +"]");

				ccert_req_Len = dis.readInt();
				logger.debug("NET_UpdateHandShake ccert_req_Len = ["+ ccert_req_Len +"]");
				if(ccert_req_Len <= 0 || ccert_req_Len > dis.available())
					throw new INISAFENetException("Client Cert Request Length = " + ccert_req_Len);
				ccert_req = new byte[ccert_req_Len];
				dis.readFully(ccert_req); 			
				
				// Only 5001 carries creq; for other versions ClientCert_Req stays "N".
				ClientCert_Req = new String(ccert_req);
				propertyMgr.setReq_ClientCert(ClientCert_Req);
				traceInfo.append(" -- Cert Req : "+ ClientCert_Req).append("\r\n");
			}
			
			if(propertyMgr.getHSProtocolVersion().equals("5001") || 
			   propertyMgr.getHSProtocolVersion().equals("5101"))
			{
				/* Random Padding Length */
				ranpad_Name = new byte[4];
				dis.readFully(ranpad_Name);
				logger.debug("NET_UpdateHandShake ranpad_Name = ["+ new String(ranpad_Name) +"]");

				ranpad_Len = dis.readInt();
				logger.debug("NET_UpdateHandShake ranpad_Len = ["+ ranpad_Len +"]");
				if(ranpad_Len <= 0 || ranpad_Len > dis.available())
					throw new INISAFENetException("Random Padding Length = " + ranpad_Len);
				ranpad = new byte[ranpad_Len];
				dis.readFully(ranpad); 			
				traceInfo.append(" -- Random Len : "+ new String(ranpad)).append("\r\n");
				
				// 랜덤 패딩 길이 설정 
				propertyMgr.setRandomPadLen(Integer.parseInt(new String(ranpad)));
			}
			
			if(propertyMgr.getHSProtocolVersion().equals("5001")) {
				/* Integrity Check Option */
				integrity_chk_Name = new byte[4];
				dis.readFully(integrity_chk_Name);
				logger.debug("NET_UpdateHandShake integrity_chk_Name = ["+ new String(integrity_chk_Name) +"]");

				integrity_chk_Len = dis.readInt();
				logger.debug("NET_UpdateHandShake integrity_chk_Len = ["+ integrity_chk_Len +"]");
				if(integrity_chk_Len <= 0 || integrity_chk_Len > dis.available())
					throw new INISAFENetException("Integrity Check Option Length = " + integrity_chk_Len);
				integrity_chk = new byte[integrity_chk_Len];
				dis.readFully(integrity_chk); 			
				logger.debug("NET_UpdateHandShake integrity_chk = ["+ new String(integrity_chk) +"]");
				traceInfo.append(" -- Integrity : "+ new String(integrity_chk)).append("\r\n");
				
				// 무결성 검증 사용 여부 설정 
				propertyMgr.setCheckIntegrity(new String(integrity_chk));
			}
			
			if(propertyMgr.getHSProtocolVersion().equals("5001") ||
			   propertyMgr.getHSProtocolVersion().equals("5101"))
			{
				/* Hash Algorithm */
				hash_alg_Name = new byte[4];
				dis.readFully(hash_alg_Name);
				logger.debug("NET_UpdateHandShake hash_alg_Name = ["+ new String(hash_alg_Name) +"]");
	
				hash_alg_Len = dis.readInt();
				logger.debug("NET_UpdateHandShake hash_alg_Len = ["+ hash_alg_Len +"]");
				if(hash_alg_Len <= 0 || hash_alg_Len > dis.available())
					throw new INISAFENetException("Hash Algorithm = " + hash_alg_Len);
				hash_alg = new byte[hash_alg_Len];
				dis.readFully(hash_alg); 			
				traceInfo.append(" -- Hash Alg : "+ new String(hash_alg)).append("\r\n");
				
				// 해쉬 알고리즘 설정 
				propertyMgr.setHashAlg(new String(hash_alg));
				
				// The server certificate is validated when the server asked for a client
				// certificate or the version is 5101, and only in CERT mode with a remote
				// certificate present; failure aborts with 2507.
				if( ( ClientCert_Req.equalsIgnoreCase("Y") || propertyMgr.getHSProtocolVersion().equals("5101") ) && 
					"CERT".equalsIgnoreCase(propertyMgr.getServerCertType()) && propertyMgr.getRemoteCertificate(1) != null) 
				{ 
					cert_verify = INISAFENetCertUtil.validate(propertyMgr.getRemoteCertificate(1), propertyMgr, propertyMgr.getCertVerifyDN());
					if (!cert_verify) {
						logger.error("Certificate Verify Fail ! ");
						throw new INISAFENetException("Certificate Verify Fail !");
					}
				}			
			}

			// Extra bytes after the last expected record are refused as 2506, which becomes 2507.
			if(dis.available() > 0) {
				logger.error("HandShakeManager :: updateHandShakeClient :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2506");
			}
			logger.debug(traceInfo.toString());
		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error("HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake");
			logger.error("serverPhase2: "+ Hex.dumpHex(serverPhase2));
			logger.error("serverCert: "+ Hex.dumpHex(rawCert));
			logger.error("nonce: "+ Hex.dumpHex(nonce));
			logger.error(e.getMessage(), e);			
			throw new INISAFENetException("updateHandShakeClient step - 1", "2507");
		} finally {
			if (dis != null) try { dis.close(); } catch (IOException e) { }
			if (bai != null) try { bai.close(); } catch (IOException e) { }			
		}

		byte[] ret = null;
		byte[] encSessionKey = null; 
		int encSessionKeyLen = 0;
		// This local shadows the field; makeSessionKey stores the new key in the field and returns
		// it, so both refer to one key until disguise mode replaces the field.
		SecretKey sessionKey = null;

		/* ClientVersion에 따라 인증서로 암호화된 SessionKey 셋팅 */
		if (propertyMgr.getHSProtocolVersion().equals("3001") || 
			propertyMgr.getHSProtocolVersion().equals("4001") || 
			propertyMgr.getHSProtocolVersion().equals("5001")) {
			try {
				logger.debug("NET_UpdateHandShake makeSessionKey start");					
				sessionKey = makeSessionKey();					
				logger.debug("Key_StepC01 NET_UpdateHandShake sessionKey:" + sessionKey.getAlgorithm());
				logger.debug("NET_UpdateHandShake sessionKey encrypt start");		

				logger.debug("NET_UpdateHandShake sessionKeyEncryptAlg ["+ propertyMgr.getSessionKeyEncryptAlg() +"]");

				// 5001 wraps the key with OAEP and SHA256, 3001 and 4001 with PKCS#1 v1.5 and
				// SHA1; the server must unwrap with the same pair.
				if (propertyMgr.getHSProtocolVersion().equals("5001")) {
					int algId = super.getPaccelAlgId(ENC_ALG_5001, HASH_ALG_5001);
					encSessionKey = super.encryptReceivedPublicKey(algId, ENC_ALG_5001, HASH_ALG_5001, sessionKey.getEncoded());
				} else if (propertyMgr.getHSProtocolVersion().equals("3001") || 
						   propertyMgr.getHSProtocolVersion().equals("4001")) {
					int algId = super.getPaccelAlgId(ENC_ALG_3001, HASH_ALG_3001);
					encSessionKey = super.encryptReceivedPublicKey(algId, ENC_ALG_3001, HASH_ALG_3001, sessionKey.getEncoded());
				} else {
					int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
					encSessionKey = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, sessionKey.getEncoded());
				}
					
				encSessionKeyLen = encSessionKey.length;

				logger.debug("Key_StepC02 NET_UpdateHandShake ClientVersion ["+ propertyMgr.getHSProtocolVersion() +"]");
				logger.debug("Key_StepC02 NET_UpdateHandShake sessionKeyEncryptAlg ["+ propertyMgr.getSessionKeyEncryptAlg() +"]");
				logger.debug("Key_StepC02 NET_UpdateHandShake secure_hashAlg ["+ secure_hashAlg + "]");
				
				logger.debug("Key_StepC02 NET_UpdateHandShake encSessionKey ["+ Hex.dumpHex(encSessionKey) +"]");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				try {
					logger.error("HandShakeManager :: updateHandShakeClient :: serverCert:" + Hex.dumpHex(propertyMgr.getLocalCertificate(1).getEncoded()));
					logger.error("HandShakeManager :: updateHandShakeClient :: encSessionKey:" + Hex.dumpHex(encSessionKey));
					logger.error("HandShakeManager :: updateHandShakeClient :: sessionKey:" + sessionKey.getAlgorithm());
				} catch (Exception e1) {
					logger.error(e1.getMessage(), e1);
				}	
				throw new INISAFENetException("updateHandShakeClient step - 2", "2508");
			}
		}

		/* nonce Encrypt */
		int encDataLen = 0;
		byte[] encData = null;
		try {
			if (propertyMgr.getHSProtocolVersion().equals("3001")    || 
				propertyMgr.getHSProtocolVersion().equals("4001")    ||
				propertyMgr.getHSProtocolVersion().equals("5001")) {
				
				logger.debug("NET_UpdateHandShake randomByte2(nonce) encrypt start");		
				// er2 is the server random encrypted with the new session key and IV_SPEC; the
				// server decrypts it to confirm both sides hold the same key.
				encData = inicipher.Symmetric_encrypt(sessionKey,this.IV_SPEC,propertyMgr.getDataEncryptAlg(),nonce);
				
				encDataLen = encData.length;
				logger.debug("NET_UpdateHandShake encrypted randomByte2 ["+ Hex.dumpHex(encData) +"]");
				logger.debug("NET_UpdateHandShake nonce encrypt end");	
			} else if (propertyMgr.getHSProtocolVersion().equals("5101")) {
				// 5101 makes a 20-byte client random, encrypts it with the server's public key,
				// and keeps it as the nonce; the server later returns it as the first half of the
				// 40-byte echo.
				int rndLen = 20; 
				c_random = new byte[rndLen];
				
				logger.debug(propertyMgr.getHSProtocolVersion() + " makes client random.");
				c_random = icu.makeSecureRandom(rndLen, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				
				logger.debug("client_random: "+ Hex.dumpHex(c_random));
				
				logger.debug("client_random encrypt by serverkey");
				logger.debug("=====> secure_hashAlg : " + secure_hashAlg);
				
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				encData = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, c_random);
				encDataLen = encData.length;
				
				logger.debug("encrypted client_random : " + Hex.dumpHex(encData));
				
				nonce = c_random;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: updateHandShakeClient :: NET_UpdateHandShake nonce:" + Hex.dumpHex(nonce));
			throw new INISAFENetException("It cannot ecrypt", "2509");
		}

		/* Encoding Client Info */
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			/* 3001 or 4001 프로토콜일 때 */
			if (propertyMgr.getHSProtocolVersion().equals("3001") || 
				propertyMgr.getHSProtocolVersion().equals("4001")) {

				/* 메시지 타입 */
				dos.write("1102".getBytes());
				/* 암호화된 nonce */
				dos.write("er2\0".getBytes());
				// 3001/4001 phase 2: type 1102, then er2 (encrypted nonce), then esk (wrapped
				// session key).
				dos.writeInt(encDataLen);
				dos.write(encData);
				/* 암호화된 세션키 */
				dos.write("esk\0".getBytes());
				dos.writeInt(encSessionKeyLen);
				dos.write(encSessionKey);
			}
			/* 5001 프로토콜일 때 */
			else if (propertyMgr.getHSProtocolVersion().equals("5001")) {
				/* 메시지 타입 */
				dos.write("1102".getBytes());
				/* 암호화된 nonce */
				dos.write("er2\0".getBytes());
				// 5001 uses the same layout and adds ccrt only when the server's creq was "Y",
				// matching the server's check in updateHandShake.
				dos.writeInt(encDataLen);
				dos.write(encData);
				/* 암호화된 세션키 */
				dos.write("esk\0".getBytes());
				dos.writeInt(encSessionKeyLen);
				dos.write(encSessionKey);
				/* Client 인증서 전송 필요시..인증서 전송 */
				if (ClientCert_Req.equalsIgnoreCase("Y"))
					appendClientCert(dos);	
			}
			/* 5101 프로토콜일 때 */
			else if (propertyMgr.getHSProtocolVersion().equals("5101")) {
				/* 메시지 타입 */ 
				dos.write("1102".getBytes());
				/* 암호화된 client random */
				dos.write("er1\0".getBytes());
				// 5101 sends er1, the encrypted client random, and then always its certificate,
				// which the server uses to encrypt the reply.
				dos.writeInt(encDataLen);
				dos.write(encData);
				
				/* Client 인증서 전송 */				
				appendClientCert(dos);	
			}
			else
			{
				// 전자 인증 프로토콜 버전 지원 여부 확인
				logger.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
			}
			dos.flush();

			ret = bos.toByteArray();

			logger.debug("NET_UpdateHandShake Origin Data ["+ Hex.dumpHex(ret) +"]");
			logger.debug("NET_UpdateHandShake Origin Data ["+ new String(Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG())) +"]");
			logger.debug("NET_UpdateHandShake end");

			// Encoded the same way as phase 1 so the server's decoder matches.
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;
				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			} else {
				ret = ConvUtil.enc_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}
			
		} catch (Exception e) {
			if(ret != null)
				logger.error("NET_UpdateHandShake Origin Data ["+ Hex.dumpHex(ret) +"]");
			logger.error("HandShakeManager :: updateHandShakeClient :: "+ e.getMessage());
			logger.error(e.getMessage(), e);
			
			throw new INISAFENetException("It cannot read data stream", "2510", e);
		} finally {
			if (dos != null) try { dos.close(); } catch (IOException e) { }
			if (bos != null) try { bos.close(); } catch (IOException e) { }			
		}

		/* disguise 사용시.. disguise_sessionkey 교환 */
		if (propertyMgr.isDisguiseMode() && sessionKey != null) {
			// Disguise mode masks the stored key: mask = random of key length, key = key XOR mask.
			// finalHandShakeClient XORs again with the same mask to get the original back, for
			// example key byte 0x5A with mask 0x0F becomes 0x55 and then 0x5A. 5101 has no key yet
			// and skips this; errors are only logged.
			try {
				nonce_sessionkey = icu.makeSecureRandom(sessionKey.getEncoded().length, propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());
				disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
				this.sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey, propertyMgr.getKeyGenAlg());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return ret;
	}
	
	/**
	 * 클라이언트 인증서(또는 공개키)를 스트림에 기록한다.
	 * 
	 * 4001, 5001, 5101 프로토콜
	 * 
	 */
	private void appendClientCert(DataOutputStream dos) throws INISAFENetException
	{
		// Writes a ccrt record with the client certificate in CERT mode, otherwise the client
		// public key. The type is compared case-sensitively here, so any value other than exactly
		// "CERT" sends the public key. A missing certificate or key ends in an exception.
		try 
		{
			byte[] ccrtRaw = null;
			
			if (propertyMgr.getServerCertType().equals("CERT")) 
			{
				ccrtRaw = propertyMgr.getClientCertificate(1).getEncoded();
			}
			else
			{
				ccrtRaw = propertyMgr.getClientPublicKey(1).getEncoded();
			}
			
			dos.write("ccrt".getBytes());
			dos.writeInt(ccrtRaw.length);
			dos.write(ccrtRaw); 
		}
		catch (Exception e) 
		{
			logger.error(e.getMessage(), e);			
			throw new INISAFENetException( "An error occurred while loading the client-certificate.", e );			
		} 
	}

	/**
	 * Without the secure-random option the key is built from random bytes made by icu; with it the
	 * cipher layer generates the key for the configured algorithm. The key is stored in the field
	 * and also returned; failures become 2511.
	 */
	private SecretKey makeSessionKey() throws INISAFENetException {
		try{
			if(!propertyMgr.isIsSecureRandom()){
				byte[] rnd_key = icu.makeSecureRandom(false, propertyMgr.getHashAlg());
				sessionKey= inicipher.Symmetric_makeSessionKey(rnd_key,propertyMgr.getKeyGenAlg());
			}
			else {
				sessionKey= inicipher.Symmetric_makeSessionKey(propertyMgr.getKeyGenAlg());
			}
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: makeSessionKey :: ");
			throw new INISAFENetException("It cannot make a session key", "2511");
		}
		return sessionKey;
	}

	/**
	 * 클라이언트의 Client Phase2 정보를 처리하여 세션키와 랜덤값을 확인하고, 서버의 응답 정보를 생성한다.
	 * @param clientPhase2 서버의 Server Phase2 정보에 대한 클라이언트의 응답 정보
	 * @return 클라이언트의 Client Phase2 정보에 대한 서버의 응답 정보
	 * @throws INISAFENetException
	 */
	public byte[] updateHandShake(byte[] clientPhase2) throws INISAFENetException {
		// Server side of phase 2. It reads er2 or er1, the wrapped session key (not for 5101) and
		// the client certificate where required, checks there are no extra bytes, and validates
		// the certificate in CERT mode. It then recovers the session key and client random and
		// returns a 2102 message with the 40-byte client+server random echo in encrypted form.
		byte[] ret = null;

		byte[] msgType = null;

		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte = null;

		byte[] skName = null;
		int skLen = 0;
		byte[] skByte = null;

		// Holds the echo: bytes 0 to 19 are the client random and bytes 20 to 39 the server
		// random.
		byte[] random12 = new byte[40]; /* client random + server random */

		byte[] enc_rand = null; 

		byte[] ccertName = null;
		int ccert_Len = 0;
		byte[] ccert = null;
		X509Certificate clientCert = null;
		
		ByteArrayInputStream bai = null;
		DataInputStream dis = null;

		try {
			/* Base64Deocoding */
			byte[] base64decoded = null;
			
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase2)).getBytes());
			} else {
				base64decoded = ConvUtil.dec_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase2);
			}


			logger.debug("base64decoded = ["+ Hex.dumpHex(base64decoded) +"]");

			bai = new ByteArrayInputStream(base64decoded);
			dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("msgType = ["+ new String(msgType) +"]");

			/* 암호화된 random */
			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("randomName = ["+ new String(randomName) +"]");

			randomLen = dis.readInt();
			logger.debug("randomLen = ["+ randomLen +"]");
			// The encrypted random length must fit in the remaining bytes, as for every record.
			if(randomLen <= 0 || randomLen > dis.available()){
				throw new INISAFENetException("Random Length : " + randomLen); 
			}
			enc_rand = new byte[randomLen];
			dis.readFully(enc_rand); 			
			logger.debug("NET_InitHandShake enc_rand = ["+ Hex.dumpHex(enc_rand) +"]");

			/* sessionKey */
			if (VersionCheck.equals("3001") || 
				VersionCheck.equals("4001") || 
				VersionCheck.equals("5001")) {
				
				// esk is expected only when the client wrapped a session key, that is, for every
				// version except 5101.
				skName = new byte[4];
				dis.readFully(skName);
				logger.debug("skName = ["+ new String(skName) +"]");

				skLen = dis.readInt();
				logger.debug("skLen = ["+ skLen +"]");
				if(skLen <= 0 || skLen > dis.available())
					throw new INISAFENetException("encrypted SessionKey Length = " + skLen);
				skByte = new byte[skLen];
				dis.readFully(skByte); 			
				logger.debug("skByte = ["+ Hex.dumpHex(skByte) +"]");
			}
			
			/* ccert */
			if ((VersionCheck.equals("5001") || VersionCheck.equals("5101")) && 
				(propertyMgr.getReq_ClientCert().equalsIgnoreCase("Y") || VersionCheck.equals("5101")))  
			{
				// ccrt is read for 5001 when this server asked for it, and always for 5101,
				// matching what updateHandShakeClient writes.
				ccertName = new byte[4];
				dis.readFully(ccertName);
				logger.debug("ccertName = ["+ new String(ccertName) +"]");

				ccert_Len = dis.readInt();
				logger.debug("ccert_Len = ["+ ccert_Len +"]");
				if(ccert_Len <= 0 || ccert_Len > dis.available())
					throw new INISAFENetException("Client Cert Length = " + ccert_Len);
				ccert = new byte[ccert_Len];
				dis.readFully(ccert); 			
				logger.debug("ccert = ["+ Hex.dumpHex(ccert) +"]");
			}

			// Leftover bytes mean the layout disagrees with the version and are refused as 2512,
			// reported as 2513.
			if(dis.available() > 0)
			{
				logger.error("out of data length: "+ dis.available());
				throw new INISAFENetException("out of data length", "2512");    
			}
			
			/* 클라이언트 인증서 검증 */
			if("CERT".equalsIgnoreCase(propertyMgr.getServerCertType()) && ccert != null) {
				
				// Validation failure aborts the handshake before any key work is done.
				clientCert = x509CertificateInfo.loadCertificate(ccert);
				boolean cert_verify = INISAFENetCertUtil.validate(clientCert, propertyMgr, propertyMgr.getCertVerifyDN());
				if (!cert_verify) {
					logger.error("Certificate Verify Fail ! ");
					throw new INISAFENetException("Certificate Verify Fail !");
				}
			}

		} catch (Exception e) {
			logger.error("HandShakeManager :: updateHandShake :: NET_UpdateHandShake clientPhase2:" + Hex.dumpHex(clientPhase2));
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("updateHandShake step - 1", "2513");    
		} finally {
			if (dis != null) try { dis.close(); } catch (IOException e) { }
			if (bai != null) try { bai.close(); } catch (IOException e) { }			
		}


		/***************************
		 * SessionKey Decode
		 ***************************/
		logger.debug( "NET_InitHandShake start" );
		ByteArrayInputStream ba = null;
		DataInputStream di = null;
		try {
			ba = new ByteArrayInputStream(clientPhase2);
			di = new DataInputStream(ba);
			// Only versions that sent esk need the session key unwrapped with the server's private
			// key.
			if (!VersionCheck.equals("5101")) 
			{
				logger.debug("decrypt is encrypt sessionKey start");
				logger.debug("Key_StepS01 decrypted session key : " + Hex.dumpHex(skByte));
				
				byte[] rawSessionKey = null;
				if(VersionCheck.equals("5001")) {
					int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
					// The key is unwrapped with the fixed 5001 transformation and hash, the same
					// ones the client used to wrap it.
					rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_5001, HASH_ALG_5001, skByte, false);
				} else if(VersionCheck.equals("3001") || VersionCheck.equals("4001")) {
					int algId = super.getPaccelAlgId(ENC_ALG_3001, HASH_ALG_3001);
					rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_3001, HASH_ALG_3001, skByte, false);
				}

				logger.debug("Key_stepS02 : NET_UpdateHandShake rawSessionKey decrypted");
				// The raw key bytes become a SecretKey for the configured key-generation
				// algorithm; failure gives 2515.
				sessionKey = inicipher.Symmetric_makeSessionKey(rawSessionKey, propertyMgr.getKeyGenAlg());
				logger.debug("Key_stepS03 : NET_UpdateHandShake sessionKey : " + sessionKey.getAlgorithm());			
			}
		} catch (Exception e) {				
			logger.error("HandShakeManager :: updateHandShake :: ");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot ecrypt", "2515");  
		} finally {
			if (di != null) try { di.close(); } catch (IOException e) { }
			if (ba != null) try { ba.close(); } catch (IOException e) { }  
		}

		try {
			logger.debug("random decrypt start");

			if (VersionCheck.equals("3001") || 
				VersionCheck.equals("4001") || 
				VersionCheck.equals("5001")) {
				
				// Decrypting er2 with the recovered key must give exactly server_rand from
				// initHandShake, which proves the client derived the same key.
				randomByte = inicipher.Symmetric_decrypt(sessionKey,this.IV_SPEC,propertyMgr.getDataEncryptAlg(),enc_rand);				
				if (!Arrays.equals(randomByte, server_rand))
					throw new INISAFENetException("Random is not the server random..");
			}
			else if (VersionCheck.equals("5101")) 
			{
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				// For 5101 the server's private key decrypts er1 to the client random.
				randomByte = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, enc_rand, false);
			}
			
			if(randomByte == null){
				throw new INISAFENetException("Random is null..");
			}
			
			// c_random is set for every version; only 5101 uses it later to derive the key.
			c_random = randomByte;
			randomLen =  randomByte.length;
			logger.debug("random decrypt end");
		} catch (Exception e) {
			logger.error("HandShakeManager :: updateHandShake :: ");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot dcrypt with random", "2516");  
		}

		
		if (VersionCheck.equals("3001") || VersionCheck.equals("4001") || VersionCheck.equals("5001")) 
		{
			logger.debug("NET_UpdateHandShake client_rand = ["+ Hex.dumpHex(client_rand) +"]");
			logger.debug("NET_UpdateHandShake server_rand = ["+ Hex.dumpHex(server_rand) +"]");

			// The echo assumes both randoms hold at least 20 bytes; a shorter client ran1 makes
			// arraycopy throw IndexOutOfBoundsException here.
			System.arraycopy(client_rand, 0, random12, 0, 20);
			logger.debug("NET_UpdateHandShake random12 = ["+ Hex.dumpHex(random12) +"]");
			System.arraycopy(server_rand, 0, random12, 20, 20);
			logger.debug("NET_UpdateHandShake random12 = ["+ Hex.dumpHex(random12) +"]");

			try {
				logger.debug("random12 encrypt start");
				// The 40-byte echo is encrypted with the session key; the client decrypts it and
				// checks both halves.
				randomByte = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), random12);
				randomLen =  randomByte.length;
				logger.debug("random12 encrypt end");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error("HandShakeManager :: updateHandShake :: ");
				throw new INISAFENetException("It cannot encrypt with random", "2517");    
			} 
		}
		else if (VersionCheck.equals("5101"))
		{
			int rnd_Len = 20; 
			// 5101 makes the server random here, since phase 1 carried none for this version.
			s_random = new byte[rnd_Len];
						
			try {
				s_random = icu.makeSecureRandom(rnd_Len, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
				logger.error("HandShakeManager :: updateHandShake :: Fail server_random generation ");
				throw new INISAFENetException("Fail server_random generation", "2517");   
			}
			
			logger.debug("NET_UpdateHandShake client_rand = ["+ Hex.dumpHex(randomByte) +"]");
			logger.debug("NET_UpdateHandShake server_rand = ["+ Hex.dumpHex(s_random) +"]");

			System.arraycopy(randomByte, 0, random12, 0, 20);
			logger.debug("NET_UpdateHandShake random12 = ["+ Hex.dumpHex(random12) +"]");
			System.arraycopy(s_random, 0, random12, 20, 20);
			logger.debug("NET_UpdateHandShake random12 = ["+ Hex.dumpHex(random12) +"]");

			try {
				logger.debug("random12 encrypt start");
				
				// The client certificate from ccrt becomes the encryption key, so only the client
				// can recover the echo that carries s_random.
				super.setCertPublicKey(ccert);
				
				int algId = super.getPaccelAlgId(ENC_ALG_5001, HASH_ALG_5001);
				randomByte = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(), HASH_ALG_5001, random12);
				
				randomLen =  randomByte.length;
				
				logger.debug("random12 encrypt end");
			} catch (Exception e) {
				logger.error("HandShakeManager :: updateHandShake :: ");
				logger.error(e.getMessage(), e);
				throw new INISAFENetException("It cannot encrypt with random", "2517");    
			} 
		}
		
		// BASE64 Encoding
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			// Reply layout is type 2102 then er12 for every version.
			dos.write("2102".getBytes());
			/* 암호화된 client random + server random */
			dos.write("er12".getBytes());
			dos.writeInt(randomLen);
			dos.write(randomByte);
			dos.flush();

			ret = bao.toByteArray();

			bao.close();
			dos.close();

			logger.debug("ret = ["+ Hex.dumpHex(ret) +"]");

			/* HandShake 메시지 인코딩 */
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				byte[] base64encoded = null;

				base64encoded = Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG());
				ret = URLEncoder.encode(new String(base64encoded)).getBytes();
			} else {
				ret = ConvUtil.enc_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
			}

		} catch (Exception e) {
			logger.error("HandShakeManager :: updateHandShake :: " + e.getMessage());
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot encoding", "2518");    
		}

		// Same masking as on the client: the stored key becomes key XOR a fresh mask, and
		// finalHandShake removes it before decrypting.
		if (propertyMgr.isDisguiseMode()) {
			try {
				if(sessionKey != null)
				{
					nonce_sessionkey = icu.makeSecureRandom(sessionKey.getEncoded().length, propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey,propertyMgr.getKeyGenAlg());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error("HandShakeManager :: updateHandShake :: " + e.getMessage());
			}
		}
		return ret;	
	}

	/**
	 * 클라이언트의 마지막 정보를 생성한다.
	 * 
	 * 세션키로 암호화한 핸드쉐이크 성공 메시지를 인코딩한 정보값.
	 * 
	 * @param serverPhase3 서버의 마지막 정보를 받는 byte 배열.
	 * @return 클라이언트의 마지막 정보. 클라이언트는 해당 값을 서버에게 전달해야 한다.
	 * @throws INISAFENetException
	 */
	public byte[] finalHandShakeClient(byte[] serverPhase3) throws INISAFENetException {
		// Client side of phase 3: decodes 2102, removes any disguise mask, decrypts the echo, and
		// checks that the first 20 bytes equal its own random and the last 20 the server's. 5101
		// then derives the key from both randoms. It returns a 1103 message with a fixed success
		// text encrypted under the session key.
		byte[] ret = null;

		byte[] encData = null;
		int encDataLen = 0;

		byte[] randomName = null;
		int randomLen = 0;
		byte[] randomByte2 = null;

		byte[] data = null;

		byte[] msgType = null;

		/***************************
		 * Server Phase3 Decode
		 ***************************/
		try {
			logger.debug("NET_FinalHandShake start");
			logger.debug("HandShakeMsgEncodingFlag : "+ propertyMgr.getHandShakeMsgEncodingFlag());

			byte[] base64decoded = null;
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(serverPhase3)).getBytes());
			} else {
				base64decoded = ConvUtil.dec_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), serverPhase3);
			}

			logger.debug("NET_FinalHandShake Origin received data = ["+ Hex.dumpHex(base64decoded) +"]");

			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("NET_FinalHandShake msgType = ["+ new String(msgType) +"]");

			randomName = new byte[4];
			dis.readFully(randomName);
			logger.debug("NET_FinalHandShake randomName = ["+ new String(randomName) +"]");

			randomLen = dis.readInt();
			logger.debug("NET_FinalHandShake randomLen = ["+ randomLen +"]");
			// er12 length must fit the message; leftover bytes after it are refused as 2519,
			// reported as 2520.
			if(randomLen <= 0 || randomLen > dis.available())
				throw new INISAFENetException("Random Length = " + randomLen);
			randomByte2 = new byte[randomLen];
			dis.readFully(randomByte2); 
			logger.debug("NET_FinalHandShake enc rand1+rand2 = ["+ Hex.dumpHex(randomByte2) +"]");
			logger.debug("NET_FinalHandShake enc rand1+rand2 = ["+ new String(Base64Util.encode(randomByte2, propertyMgr.getBASE64_LF_FLAG())) +"]");

			if(dis.available() > 0)
			{
				logger.error("HandShakeManager :: finalHandShakeClient :: dis.available() <= 0");
				throw new INISAFENetException("out of data length", "2519");    
			}

			bai.close();
			dis.close();

		} catch (Exception e) {
			logger.error("HandShakeManager :: finalHandShakeClient :: NET_FinalHandShake serverPhase3:" + Hex.dumpHex(serverPhase3));
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("finalHandShakeClient step - 1", "2520");    
		}

		// XOR with the mask saved in updateHandShakeClient restores the original key, because (k
		// XOR m) XOR m = k.
		if (propertyMgr.isDisguiseMode()) {
			try {
				if(sessionKey != null)
				{
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey,propertyMgr.getKeyGenAlg());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		try {
			logger.debug("FinalHandShake this.random1 = ["+ Hex.dumpHex(randomByte) +"]");

			if (propertyMgr.getHSProtocolVersion().equals("3001") || 
				propertyMgr.getHSProtocolVersion().equals("4001") || 
				propertyMgr.getHSProtocolVersion().equals("5001")) {
				
				// 3001 to 5001 decrypt the echo with the session key; 5101 decrypts it with the
				// local private key, as the server encrypted it with the client's certificate.
				data = inicipher.Symmetric_decrypt(sessionKey,this.IV_SPEC,propertyMgr.getDataEncryptAlg(),randomByte2);

			} else if (propertyMgr.getHSProtocolVersion().equals("5101")) {
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				data = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, randomByte2, false);
			}

		} catch (Exception e) {
			if(propertyMgr.getHSProtocolVersion().equals("3001") || 
			   propertyMgr.getHSProtocolVersion().equals("4001") || 
			   propertyMgr.getHSProtocolVersion().equals("5001")) {
				logger.error("sessionKey: "+ sessionKey.getAlgorithm());
			}
			logger.error("iv: "+ Hex.dumpHex(this.IV_SPEC));
			logger.error("dataEncryptAlg: "+ propertyMgr.getDataEncryptAlg());
			logger.error("randomByte2: "+ Hex.dumpHex(randomByte2));
			logger.error("HandShakeManager :: finalHandShakeClient :: NET_FinalHandShake Error: enc(rand1+rand2) decrypt fail");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot decrypt with random", "2521");   
		}

		/* 서버가 전송한 랜덤값 체크 */
		if (propertyMgr.getHSProtocolVersion().equals("3001") || 
			propertyMgr.getHSProtocolVersion().equals("4001") || 
			propertyMgr.getHSProtocolVersion().equals("5001")) {
			
			logger.debug("data = ["+ Hex.dumpHex(data) +"]");
			logger.debug("this.randomByte = ["+ Hex.dumpHex(this.randomByte) +"]");

			byte[] server_random = new byte[20];
			byte[] client_random = new byte[20];
			// The decrypted echo must be at least 40 bytes, or arraycopy throws.
			System.arraycopy(data, 0, client_random, 0, 20);
			System.arraycopy(data, 20, server_random, 0, 20);

			logger.debug("client_random = ["+ Hex.dumpHex(client_random) +"]");
			logger.debug("server_random = ["+ Hex.dumpHex(server_random) +"]");

			// The first half must equal ran1 from phase 1 (code 2523) and the second half the
			// server random saved as nonce (code 2522).
			if (memcmp(randomByte, client_random) != 0) {
				logger.error("randomByte: "+ randomByte);
				logger.error("client_random: "+ client_random);
				logger.error("HandShakeManager :: finalHandShakeClient :: randomByte is not equals");
				throw new INISAFENetException("randomByte is not equals", "2523");
			}

			if (memcmp(nonce, server_random) != 0) {
				logger.error("nonce: "+ nonce);
				logger.error("server_random: "+ server_random);
				logger.error("HandShakeManager :: finalHandShakeClient :: memcmp(this.nonce, server_random) != 0");
				throw new INISAFENetException("memcmp(this.nonce, server_random) != 0", "2522");
			}
		}
		else if (propertyMgr.getHSProtocolVersion().equals("5101")) 
		{
			logger.debug("data = ["+ Hex.dumpHex(data) +"]");
			logger.debug("this.randomByte = ["+ Hex.dumpHex(this.randomByte) +"]");

			byte[] server_random = new byte[20];
			byte[] client_random = new byte[20];
			System.arraycopy(data, 0, client_random, 0, 20);
			System.arraycopy(data, 20, server_random, 0, 20);

			logger.debug("client_random = ["+ Hex.dumpHex(client_random) +"]");
			logger.debug("server_random = ["+ Hex.dumpHex(server_random) +"]");

			// 5101 compares with the client random sent in er1, then builds the key from the XOR
			// of both randoms. The server XORs them in the other order and gets the same bytes,
			// for example 0x3C XOR 0xA5 = 0x99 either way.
			if (memcmp(c_random, client_random) != 0) {
				logger.error("randomByte: "+ randomByte);
				logger.error("client_random: "+ client_random);
				logger.error("HandShakeManager :: finalHandShakeClient :: randomByte is not equals");
				throw new INISAFENetException("randomByte is not equals", "2523");
			}

			byte[] r1_xor_r2 = null;
			r1_xor_r2 = ConvUtil.XOR(server_random, client_random); 
			
			try {
				// A failure here is only logged; the field then keeps its previous value, and if
				// that is null the null check below throws.
				sessionKey = inicipher.Symmetric_makeSessionKey(r1_xor_r2, propertyMgr.getKeyGenAlg());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		/* 세션키로 핸드쉐이크 성공 메시지를 암호화한다. */
		if (sessionKey != null) {
			logger.debug("this.sessionKey = ["+ sessionKey.getAlgorithm() +"]");
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;
			try {
				logger.debug("nonce encrypt start");
				// The server's finalHandShake compares the decrypted text with exactly this
				// string, so both sides must keep the same text.
				encData = inicipher.Symmetric_encrypt(sessionKey,IV_SPEC,propertyMgr.getDataEncryptAlg(),"Handshake succeeded".getBytes());
				encDataLen = encData.length;
				logger.debug("nonce encrypt end");

			} catch (Exception e) {
				logger.error("sessionKey: "+ sessionKey.getAlgorithm());
				logger.error("iv: "+ Hex.dumpHex(this.IV_SPEC));
				logger.error("dataEncryptAlg: "+ propertyMgr.getDataEncryptAlg());
				logger.error("HandShakeManager :: finalHandShakeClient :: nonce:" + Hex.dumpHex(nonce));
				logger.error(e.getMessage(), e);
				throw new INISAFENetException("It cannot encyrpt with session key", "2524");
			}

			try {

				/* Data Encoding */
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				// Phase 3 layout: type 1103, then a res record holding the encrypted text.
				dos.write("1103".getBytes()); 
				dos.write("res\0".getBytes());
				dos.writeInt(encDataLen);
				dos.write(encData);

				ret = bos.toByteArray();
				logger.debug("NET_FinalHandShake end");
				
				bos.close();
				dos.close();
				
				/* Encoding Data (BASE64 ... etc) */
				if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
					//Base64
					ret = URLEncoder.encode(new String(Base64Util.encode(ret, propertyMgr.getBASE64_LF_FLAG()))).getBytes();
				} else {
					//etc
					ret = ConvUtil.enc_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), ret);
				}

				logger.debug("NET_FinalHandShake final data = ["+ Hex.dumpHex(ret) +"]");

			} catch (Exception e) {
				logger.error("HandShakeManager :: finalHandShakeClient :: nonce:" + Hex.dumpHex(nonce));
				logger.error(e.getMessage(), e);
				throw new INISAFENetException("It cannot encoding", "2525");    
			}
		} else {
			throw new INISAFENetException("SeesionKey is null..");
		}
		return ret;    
	}
	
	/**
	 * 클라이언트의 마지막 정보를 확인한다. <br>
	 * 1) 인코딩된 마지막 클라이언트 정보를 디코딩한다. <br>
	 * 2) 응답 메시지를 세션키로 복호화한다. <br>
	 * 3) 복호화된 메시지가 성공 메시지인지 확인한다. <br>
	 * @param clientPhase3 클라이언트의 마지막 인증 정보를 갖고있는 byte 배열.
	 * @return 0 or 1 -> 0(실패) 1(성공)
	 * @throws INISAFENetException
	 */
	
	public int finalHandShake(byte[] clientPhase3) throws INISAFENetException {
		// Server side of phase 3. It returns 1 when the decrypted res text matches exactly and 0
		// otherwise; decode or decrypt failures throw 2527 or 2528, so -1 is never returned.
		int ret = -1;

		byte[] msgType = null;

		byte[] resName = null;
		int resLen = 0;
		byte[] resByte = null;

		byte[] enc_resByte = null;

		// Undoes the mask applied at the end of updateHandShake before the key is used; errors are
		// only printed.
		if (propertyMgr.isDisguiseMode()) {
			try {
				if(sessionKey != null)
				{
					disguise_sessionkey = ConvUtil.XOR(nonce_sessionkey, sessionKey.getEncoded());
					sessionKey = inicipher.Symmetric_makeSessionKey(disguise_sessionkey,propertyMgr.getKeyGenAlg());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			byte[] base64decoded = null;
			if(propertyMgr.getHandShakeMsgEncodingFlag() == null) {
				base64decoded = Base64Util.decode(URLDecoder.decode(new String(clientPhase3)).getBytes());
			} else {
				base64decoded = ConvUtil.dec_cnv(ConvUtil.toDecodeRule(propertyMgr.getHandShakeMsgEncodingFlag()), clientPhase3);
			}

			logger.debug("base64decoded = ["+ Hex.dumpHex(base64decoded) +"]");

			ByteArrayInputStream bai = new ByteArrayInputStream(base64decoded);
			DataInputStream dis = new DataInputStream(bai);

			msgType = new byte[4];
			dis.readFully(msgType);
			logger.debug("msgType = ["+ new String(msgType) +"]");

			/* Response Message */
			resName = new byte[4];
			dis.readFully(resName);
			logger.debug("resName = ["+ new String(resName) +"]");

			resLen = dis.readInt();
			logger.debug("resLen = ["+ resLen +"]");
			// The res length must fit the message, and leftover bytes after it are refused as
			// 2526, reported as 2527.
			if(resLen <= 0 || resLen > dis.available())
				throw new INISAFENetException("Response Msg Length = " + resLen);
			enc_resByte = new byte[resLen];
			dis.readFully(enc_resByte); 
			logger.debug("NET_FinalHandShake enc_resByte = ["+ Hex.dumpHex(enc_resByte) +"]");

			if(dis.available() > 0)
			{
				logger.error("out of data length: "+ dis.available());
				throw new INISAFENetException("out of data length", "2526");    
			}
			
			bai.close();
			dis.close();

		} catch (Exception e) {
			logger.error("HandShakeManager :: finalHandShake :: clientPhase3:" + Hex.dumpHex(clientPhase3));
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("finalHandShake step - 1", "2527");    
		}

		logger.debug("NET_FinalHandShake start");

		try {
			logger.debug("res decrypt start");
			
			// 5101 builds its key only now, from the decrypted client random and the server random
			// made in updateHandShake.
			if(VersionCheck.equals("5101")) 
			{
				byte[] r1_xor_r2 = null;
				r1_xor_r2 = ConvUtil.XOR(c_random, s_random);
				sessionKey = inicipher.Symmetric_makeSessionKey(r1_xor_r2, propertyMgr.getKeyGenAlg());
			}
			
			resByte = inicipher.Symmetric_decrypt(sessionKey,this.IV_SPEC,propertyMgr.getDataEncryptAlg(),enc_resByte);

			resLen = resByte.length;
			String res = new String(resByte);
			logger.debug("res = ["+ res +"]");
			// Exact match with the client's fixed success text, decoded with the default charset.
			if (res.equals("Handshake succeeded")) {
				ret = 1;
			} else {
				ret = 0;
			}
			logger.debug("res decrypt end"); 

		} catch (Exception e) {
			logger.error("HandShakeManager :: finalHandShake :: ");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot res decscrypt", "2528");   
		}

		logger.debug("ret = ["+ ret +"]");
		return ret;
	}

	public byte[] i_encrypt(byte[] data, byte[] iv) throws INISAFENetException {
		// Uses the encoding flag negotiated in the handshake as the output format.
		return encrypt(getEncodingFlag(), data, iv);
	}
	
	public byte[] i_encrypt(byte[] data) throws INISAFENetException {
		return encrypt(getEncodingFlag(), data);
	}

	public byte[] encrypt(String encoding, byte[] data , byte[] iv) throws INISAFENetException {
		// setIV replaces IV_SPEC for this and every later call, not just this one.
		setIV(iv);
		return encrypt(encoding, data);
	}

	@Override
	public byte[] encrypt(String encoding, byte[] data) throws INISAFENetException {

		logger.debug("format: "+ encoding);
		logger.debug("data: "+ Hex.dumpHex(data));

		byte[] encData = null;
		// ZIP_ENCBASE128 compresses before encrypting and applies ENCBASE128 afterwards; any other
		// format encrypts the raw data and then encodes it. The version in propertyMgr set during
		// the handshake chooses the layout.
		if(encoding.equals("ZIP_ENCBASE128")) {
			encData = ConvUtil.enc_cnv("ZIP", data);
			encData = encrypt(encData, propertyMgr.getHSProtocolVersion());
			encData = ConvUtil.enc_cnv("ENCBASE128", encData);
		} else {
			encData = encrypt(data, propertyMgr.getHSProtocolVersion());
			encData = ConvUtil.enc_cnv(encoding, encData);
		}
		logger.debug("encData: "+ Hex.dumpHex(encData));

		return encData;
	}

	/**
	 * 전달된 원문 데이터를 대칭키를 이용하여 암호화한다.
	 * 
	 * @param msg 암호화 대상 원문 데이터
	 * @param version Client Version
	 * @return 원문 데이터가 대칭키 방식으로 암호화된 암호화 데이터
	 * @throws INISAFENetException
	 */
	public byte[] encrypt(byte[] msg, String version) throws INISAFENetException {
		// Framing per version: 3001/4001 encrypt the message alone. 5001 adds a random pad when
		// padl > 0 and puts the digest in front unless integrity is "N", giving digest, pad,
		// message. 5101 always adds a digest, with the pad before it, giving pad, digest, message.
		// With SHA256 (32 bytes), padl 16 and a 10-byte message, 58 bytes are encrypted. Errors
		// become 2530.
		byte[] encData = null;
		byte[] ranData = null;
		byte[] targetData = null;
		StringBuffer traceInfo = new StringBuffer();
		try {
			traceInfo.append("\n[Encrypt Infomation]").append("\r\n");
			// A null session key, before the handshake finishes, fails here and is reported as
			// 2530.
			traceInfo.append(" - Session KEY : ").append(sessionKey.getAlgorithm()).append("\r\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex(IV_SPEC)).append("\r\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\r\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\r\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\r\n");
			traceInfo.append(" - HashAlg : ").append(propertyMgr.getHashAlg()).append("\r\n");
			traceInfo.append(" - Protocol Version : " + version).append("\r\n");
			logger.debug(traceInfo.toString());

			if (version.equals("3001") || version.equals("4001")) {
				encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), msg);
			} else if(version.equals("5001")) {
				if(propertyMgr.getRandomPadLen() > 0) { 
					ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());
					
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
						targetData = new byte[ranData.length + msg.length];
						System.arraycopy(ranData, 0, targetData, 0, ranData.length);
						System.arraycopy(msg, 0, targetData, ranData.length, msg.length);
						encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
					} else {
						byte[] digest_msg = icu.getDigest(msg,propertyMgr.getHashAlg());
						
						targetData = new byte[ranData.length + msg.length + digest_msg.length];
						System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
						System.arraycopy(ranData, 0, targetData, digest_msg.length, ranData.length);
						System.arraycopy(msg, 0, targetData, digest_msg.length+ranData.length, msg.length);
						encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
					}
				} else {
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
						encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), msg);
					} else {
						byte[] digest_msg = icu.getDigest(msg,propertyMgr.getHashAlg());
						targetData = new byte[msg.length + digest_msg.length];
						System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
						System.arraycopy(msg, 0, targetData, digest_msg.length, msg.length);
						encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
					}
				}
			} else if(version.equals("5101")) {
				if(propertyMgr.getRandomPadLen() > 0) {
					logger.debug("random_len: " + propertyMgr.getRandomPadLen());
					
					ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());
					byte[] digest_msg = icu.getDigest(msg,propertyMgr.getHashAlg());
					targetData = new byte[ranData.length + msg.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length+ranData.length, msg.length);
					encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				} else {
					byte[] digest_msg = icu.getDigest(msg,propertyMgr.getHashAlg());
					targetData = new byte[msg.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length, msg.length);
					encData = inicipher.Symmetric_encrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			} else {
				logger.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
				throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
			}
		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot encrypt", "2530");
		}

		logger.debug("-- Encrypt Data"+ Hex.dumpHex(encData));
		return encData;	
	}
	
	@Override
	public byte[] encrypt(byte[] data) throws INISAFENetException {
		// The format is the encoding flag held in propertyMgr.
		return encrypt(propertyMgr.getEncodingFlag(), data);
	}

	public byte[] i_decrypt(byte[] data, byte[] iv) throws INISAFENetException {
		// The decode format is derived from the negotiated encoding flag by toDecodeRule.
		return decrypt(ConvUtil.toDecodeRule(getEncodingFlag()), data, iv);
	}
	
	public byte[] i_decrypt(byte[] data) throws INISAFENetException {
		return decrypt(ConvUtil.toDecodeRule(getEncodingFlag()), data);
	}
	
	public byte[] decrypt(String encoding, byte[] data, byte[] iv) throws INISAFENetException {
		// As with encrypt, the new IV stays in effect for later calls.
		setIV(iv);
		return decrypt(encoding, data);
	}

	@Override
	public byte[] decrypt(String encoding, byte[] data) throws INISAFENetException {

		logger.debug("format: "+ encoding);
		logger.debug("data: "+ Hex.dumpHex(data));

		byte[] decData = null;
		byte[] decryptedData = null;
		try {
			// DECBASE128_UNZIP reverses ZIP_ENCBASE128: decode, decrypt, then decompress; any
			// other format decodes and then decrypts. Failures become 2531.
			if(encoding.equals("DECBASE128_UNZIP")) {
				decData = ConvUtil.dec_cnv("DECBASE128", data);

				decData = decrypt(decData, propertyMgr.getHSProtocolVersion());

				decryptedData = ConvUtil.dec_cnv("UNZIP", decData);
			} else {
				decData = ConvUtil.dec_cnv(encoding, data);

				decryptedData = decrypt(decData, propertyMgr.getHSProtocolVersion());
			}
		} catch (Exception e) {
			logger.error("format: "+ encoding);
			logger.error("HandShakeManager :: decrypt(String format, byte[] data) ::");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot decrypt", "2531");
		} 

		logger.debug("decData: "+ Hex.dumpHex(decryptedData));
		return decryptedData;	
	}

	/**
	 * 전달된 암호화 데이터를 대칭키를 이용하여 복호화한다.
	 * 
	 * @param data 복호화 대상 암호화 데이터
	 * @param version Client Version
	 * @return 원문 데이터
	 * @throws INISAFENetException
	 */
	public byte[] decrypt(byte[] data, String version) throws INISAFENetException {

		// Decrypts first, then removes the framing that encrypt added for the version, and checks
		// the digest where one was added. Both sides must agree on padl, hash and integrity, which
		// the client takes from phase 2. Data shorter than pad plus digest leads to a negative
		// array size, and every failure is reported as 2532.
		byte[] retData = null;
		byte[] decData = null;
		StringBuffer traceInfo = new StringBuffer();
		try {
			traceInfo.append("\n[Decrypt Infomation]").append("\r\n");
			traceInfo.append(" - Session KEY : ").append(sessionKey.getAlgorithm()).append("\r\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex(IV_SPEC)).append("\r\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\r\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\r\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\r\n");
			traceInfo.append(" - HashAlg : ").append(propertyMgr.getHashAlg()).append("\r\n");
			traceInfo.append(" - Protocol Version : " + version).append("\r\n");
			logger.debug(traceInfo.toString());

			decData = inicipher.Symmetric_decrypt(sessionKey, this.IV_SPEC, propertyMgr.getDataEncryptAlg(), data);
			
			if(version.equals("5001")) {
				if(propertyMgr.getRandomPadLen() > 0) {
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
						// 5001 without integrity: the first padl bytes are random and dropped.
						retData = new byte[decData.length - propertyMgr.getRandomPadLen()];
						System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length - propertyMgr.getRandomPadLen());
						return retData;
					} else {
						int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
						byte[] pre_digest_data = new byte[hashdatalen];
						byte[] digest_data = null;
						
						// 5001 layout digest, pad, message: the digest comes from the start and
						// the message from offset padl + digest size. For example, 58 bytes with
						// padl 16 and SHA256 give a 10-byte message from offset 48.
						retData = new byte[decData.length - propertyMgr.getRandomPadLen() - hashdatalen];
						System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
						System.arraycopy(decData, propertyMgr.getRandomPadLen() + hashdatalen, retData, 0, retData.length);
						
						digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());

						if(Arrays.equals(pre_digest_data,digest_data)) {
							logger.debug("Success Integrity Check..");
							logger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
							return retData;	
						} else {
							logger.debug("Fail Integrity Check..");
							
							throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
						}
					}
				} else {
					// Without padding the digest is stripped only when integrity is "Y" in any
					// case.
					if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")) {
						int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
						byte[] pre_digest_data = new byte[hashdatalen];
						byte[] digest_data = null;
						retData = new byte[decData.length - hashdatalen];
						
						System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
						System.arraycopy(decData, hashdatalen, retData, 0, decData.length - hashdatalen);
						digest_data = icu.getDigest(retData,propertyMgr.getHashAlg());
						
						if(Arrays.equals(pre_digest_data,digest_data)) {
							logger.debug("Success Integrity Check..");
							logger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
							return retData;	
						} else {
							logger.debug("Fail Integrity Check..");
							throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
						}
					} else {
						return decData;						
					}	
				}
			} else if(version.equals("5101")) {
				if(propertyMgr.getRandomPadLen() > 0) {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					// 5101 layout pad, digest, message: the digest is read after the pad, the
					// reverse of 5001.
					retData = new byte[decData.length - propertyMgr.getRandomPadLen() - hashdatalen];
					
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, propertyMgr.getRandomPadLen() + hashdatalen, retData, 0, decData.length - propertyMgr.getRandomPadLen() - hashdatalen);
					digest_data = icu.getDigest(retData,propertyMgr.getHashAlg());
					
					if(Arrays.equals(pre_digest_data,digest_data)) {
						logger.debug("Success Integrity Check..");
						logger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
						return retData;	
					} else {
						logger.debug("Fail Integrity Check..");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
				} else {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					retData = new byte[decData.length - hashdatalen];
					
					System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, hashdatalen, retData, 0, decData.length - hashdatalen);
					digest_data = icu.getDigest(retData,propertyMgr.getHashAlg());
					
					if(Arrays.equals(pre_digest_data,digest_data)) {
						logger.debug("Success Integrity Check..");
						logger.debug("-- Decrypt Data : "+ Hex.dumpHex(retData));
						return retData;	
					} else {
						logger.debug("Fail Integrity Check..");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
				}
			} else {
				// 3001 and 4001 carry no framing, so the decrypted bytes are returned as they are.
				if(version.equals("3001") || version.equals("4001")) {
					logger.debug("-- Decrypt Data : "+ Hex.dumpHex(decData));
					return decData;	
				} else {
					logger.error("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
					throw new INISAFENetException("지원하지 않는 프로토콜 버전 입니다. ClientVersion=[" + propertyMgr.getHSProtocolVersion() + "]");
				}
			}
		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot decrypt", "2532");
		} 
	}
	
	@Override
	public byte[] decrypt(byte[] data) throws INISAFENetException {
		// Uses the encoding flag in propertyMgr directly, not the toDecodeRule mapping that
		// i_decrypt applies.
		return decrypt(propertyMgr.getEncodingFlag(), data);
	}

	/**
	 * 서버 공개키 정보와 nonce 정보를 인코딩하여 반환한다.<br>
	 * 
	 * 1) 16byte nonce값을 생성한다. <br>
	 * 2) 공개키 정보와 nonce 정보를 길이와 함께 기록한다. <br>
	 * 
	 * @return 공개키 정보와 nonce 정보.
	 * @throws INISAFENetException
	 */
	public byte[] startHandSahke() throws INISAFENetException {
		// Simpler exchange with no type, tags or Base64: a length and the encoded local public
		// key, then a length and a 16-byte random. The random is kept in nonce for endHandShake.
		// Failures become 2533.
		byte[] ret = null;

		logger.debug("startHandShake start");
		try {
			/***************************
			 * 공개키 읽기
			 ***************************/
			byte[] rawCert = null;
			int certLen = 0;

			// The public key is always sent here, whatever the certificate type setting.
			rawCert = propertyMgr.getLocalPublicKey(1).getEncoded();
			certLen = rawCert.length;

			/***************************
			 * 랜덤 생성(16byte)
			 ***************************/
			int randomLen = 16;
			byte[] randomByte = null;
			randomByte = new byte[randomLen];   
			randomByte = icu.makeSecureRandom(randomLen,propertyMgr.isIsSecureRandom(),propertyMgr.getHashAlg());
			nonce = randomByte;    

			/***************************
			 * Cert / Random  Encoding
			 ***************************/
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			dos.writeInt(certLen);
			dos.write(rawCert);

			dos.writeInt(randomLen);
			dos.write(randomByte);

			dos.flush();

			ret = bao.toByteArray();

			logger.debug("startHandShake start");
			bao.close();
			dos.close();
		} catch (Exception e) {
			logger.error("HandShakeManager :: startHandSahke ::");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot handshke", "2533");    
		}
		return ret;
	}

	public void setEncodingFlag(String encodingFlag) throws INISAFENetException {
		// Only these seven flags are accepted; "0010" is stored but logged as an error, and
		// anything else throws 2547 and leaves the stored flag unchanged.
		if (encodingFlag.equals("1000") ||
				encodingFlag.equals("0000") ||
				encodingFlag.equals("0001") ||
				encodingFlag.equals("0010") ||
				encodingFlag.equals("0011") ||
				encodingFlag.equals("1001") ||
				encodingFlag.equals("1011")) {
			if (encodingFlag.equals("0010")) {
				logger.error("HandShakeManager :: setEncodingFlag :: Unsafe encoding flag = 0010");
			}
			propertyMgr.setEncodingFlag(encodingFlag);
		} else {
			logger.error("Unsupport encoding flag ("+ encodingFlag+")");
			throw new INISAFENetException("Unsupport encoding flag ("+ encodingFlag+")", "2547");
		}
	}

	public String getEncodingFlag() {
		// Returns the flag from propertyMgr, which updateHandShakeClient overwrites with the
		// server's choice.
		return propertyMgr.getEncodingFlag();
	}

	/**
	 * 암호화된 세션키와 nonce를 읽어 세션키를 복원하고
	 * 성공 메시지를 반환한다. <br><br>
	 * 
	 * @param clientPhase1 암호화된 세션키와 nonce 정보
	 * @return 네트워크 이용 가능여부에 대한 byte[] 값<br> ( clientPhase1 확인후 에러가 없을시 byte[]"ok"를 리턴 한다.)
	 * @throws INISAFENetException
	 */
	public byte[] endHandShake(byte[] clientPhase1) throws INISAFENetException {

		// Reverse of startHandSahke: reads a length-prefixed wrapped session key, unwraps it with
		// the server's private key by VersionCheck, then reads a length-prefixed encrypted nonce.
		// The session stored by this method is what createSession hands out afterwards.
		byte[] returnValue = null;
		byte[] encSessionKey = null;
		int encSessionKeyLen = 0;
		byte[] encNonce = null;
		int encNonceLen = 0;

		ByteArrayInputStream ba = null;
		DataInputStream dis = null;

		ba = new ByteArrayInputStream(clientPhase1);
		dis = new DataInputStream(ba);

		/***************************
		 * SessionKey 읽기
		 ***************************/
		try {

			encSessionKeyLen = dis.readInt();
			if(encSessionKeyLen <= 0 || encSessionKeyLen > dis.available())
				throw new INISAFENetException("encrypted Session Key Length = " + encSessionKeyLen);
			encSessionKey = new byte[encSessionKeyLen];
			dis.readFully(encSessionKey); 

			/***************************
			 * SessionKey Decode
			 ***************************/
			logger.debug("decrypt is encrypt sessionKey start");
			byte[] rawSessionKey = null;
			
			if(VersionCheck.equals("5001")) {
				int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
				rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, encSessionKey, false);
			} else if(VersionCheck.equals("3001") || VersionCheck.equals("4001")) {
				int algId = super.getPaccelAlgId(ENC_ALG_3001, HASH_ALG_3001);
				rawSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_3001, HASH_ALG_3001, encSessionKey, false);
			}

			logger.debug("rawSessionKey decrypted");
			logger.debug("decrypt is encrypt sessionKey start");
			sessionKey = inicipher.Symmetric_makeSessionKey(rawSessionKey,propertyMgr.getKeyGenAlg());
			logger.debug("sessionKey: "+ sessionKey.getAlgorithm());

		} catch (Exception e) {
			logger.error("HandShakeManager :: endHandShake :: ");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot encrypt with session key", "2535");   
		}

		/***************************
		 * nonce 읽기
		 ***************************/

		try {
			encNonceLen = dis.readInt();
			if(encNonceLen <= 0 || encNonceLen > dis.available())
				throw new INISAFENetException("encrtyped Nonce Length = " + encNonceLen);
			encNonce = new byte[encNonceLen];
			dis.readFully(encNonce);
			// The decrypted nonce must match the one from startHandSahke byte for byte; a length
			// difference also fails.
			if (memcmp(new INISAFENetSession(sessionKey).decrypt(encNonce), nonce) != 0)
				throw new INISAFENetException("nonce is not equals");
		} catch (Exception e) {
			logger.error("HandShakeManager :: endHandShake :: ");
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot data read", "2536");    

		} finally {
			try { dis.close(); } catch (Exception e) { }
			try { ba.close(); } catch (Exception e) { }    
		}



		/***************************
		 * 성공 메시지 전송
		 ***************************/
		try {
			// The session kept here is what createSession returns; the reply is "ok" encrypted by
			// that session.
			session = new INISAFENetSession(sessionKey);
			returnValue = session.encrypt("ok".getBytes()); 
		} catch (INISAFENetException e) {
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: endHandShake :: ");
			throw e;
		}

		return returnValue;
	}

	public INISAFENetSession createSession() throws INISAFENetException {
		logger.debug("createSession start");
		// Throws 2537 until endHandShake has stored a session.
		if (session == null) {
			logger.error("HandShakeManager :: createSession :: It cannot create session");
			throw new INISAFENetException("It cannot create session", "2537");
		} else {
			logger.debug("createSession end");  	  		
			return session;
		}
	}

	/**
	 * 인자로 받은 개인키파일을 읽어서 개인키 객체를 생성한다.  
	 * 
	 * @param fileName 개인키 파일경로
	 * @param passWd 개인키 비밀번호
	 * @return 읽어온 개인키 정보
	 */
	public PrivateKey loadPrivateKey(String fileName, String passWd) throws INISAFENetException {
		PrivateKey privateKey = null;
		try {
			logger.debug("fileName: "+ fileName);
			// The key library's errors are logged with the file name and rethrown as their text
			// only.
			privateKey = INIHandlerKeyPair.loadPrivateKey(fileName, passWd);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("fileName: "+ fileName);
			throw new INISAFENetException(e.toString());
		} 
		return privateKey;
	}

	public PrivateKey loadPrivateKeyOfPEM(String fileName, String pwd) throws INISAFENetException {
		PrivateKey privateKey = null;

		try {
			logger.debug("fileName: "+ fileName);

			privateKey = INIHandlerKeyPair.loadPrivateKeyOfPEM(fileName, pwd);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("fileName: "+ fileName);
			throw new INISAFENetException(e.toString());
		}
		return privateKey;
	}
	
	/**
	 * Returns the length difference when lengths differ, otherwise the difference of the first
	 * unequal signed bytes, for example {0x01} against {0x05} gives -4; equal arrays give 0. A
	 * null argument ends as exception 2540.
	 */
	public int memcmp(byte[] first, byte[] second) throws INISAFENetException {
		try {
			if (first.length != second.length) {
				return (first.length - second.length);
			}

			for (int i = 0; i < first.length; i++) {
				if (first[i] != second[i]) {
					return (first[i] - second[i]);
				}
			}
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: memcmp :: ");
			throw new INISAFENetException("It cannot memcmp", "2540");    
		}
	}

	/**
	 * @param data 원문 데이터
	 * @param isContainLF cariage return, line feed 삽입 여부
	 * @return base64 인코딩된 데이터
	 * @throws INISAFENetException base64 인코딩 중 예외가 발생한 경우
	 */
	public byte[] base64encode(byte[] data, boolean isContainLF) throws INISAFENetException {
		try { 
			logger.debug("data: "+ Hex.dumpHex(data));
			logger.debug("wrap: "+ isContainLF);

			// isContainLF chooses whether CR/LF breaks are inserted into the output.
			return Base64Util.encode(data, isContainLF);    		 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: base64encode error ");
			throw new INISAFENetException("it cannot base64encode.", "2543");    
		}
	}

	public byte[] base64decode(byte[] data) throws INISAFENetException {
		try {
			logger.debug("data: "+ Hex.dumpHex(data));

			return Base64Util.decode(data);    		 
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: base64decode error ");
			throw new INISAFENetException("it cannot base64decode.", "2544");    
		}
	}


	/**
	 * 서버 개인키의 경로를 설정한다.
	 * 
	 * @param path 서버의 개인키 파일 위치
	 */
	public void setPrivateKeyPath(String path) {
		// Stores the path only; the key is read when the properties load keys.
		propertyMgr.setPrivateKeyFile(path);
	}

	/**
	 * 서버의 비밀번호를 설정한다.
	 * @param pwd 암호화되지 않은 개인키 비밀번호
	 */
	public void setPrivateKeyPassword(String pwd) {
		propertyMgr.setPrivateKeyPassword(pwd);
	}

	/**
	 * 서버의 개인키 비밀번호가 암호화 되었는지 지정한다.
	 * @param encPassword 개인키 패스워드 암호화 여부
	 */
	public void setPrivateKeyPasswordEnc(String encPassword)
	{
		propertyMgr.setPrivateKeyPasswordEnc(encPassword);
	}
	
	/**
	 * 개인키와 및 값들을 업데이트 한다.<br><br>
	 */
	public void updateLocalKey()
	{
		propertyMgr.updateLocalKey();
	}
	/**
	 * 클라이언트 인증서 경로를 설정한다.
	 * @param path 클라이언트의 인증서 파일 위치
	 */
	public void setClientCertPath(String path) {
		// Stores the path only; appendClientCert reads the loaded certificate later.
		propertyMgr.setClientCertFile(path);
	}

	/**
	 * 클라이언트 버전 정보
	 * @param ver 클라이언트 버전 정보
	 */
	public void setVerionInfo(String ver) {
		// Selects the layout initHandShakeClient writes and the later client steps expect; same
		// effect as setClientVersion.
		propertyMgr.setHSProtocolVersion(ver);
	}

	/**
	 * 서버의 인증서 경로를 설정한다.
	 * @param path 서버의 인증서 파일 위치.
	 */
	public void setServerCertPath(String path) {
		propertyMgr.setServerCertFile(path);
	}

	/**
	 * 서버 인증서를 stream으로 읽어서 X509Certificate 값으로 설정한다. 
	 * @param serverCertStream 서버의 인증서 정보가 담긴 stream
	 */
	public void setServerCertPath(InputStream serverCertStream){
		// A stream that cannot be parsed is only logged, and the previous local certificate
		// remains.
		try {
			X509Certificate serverCert =  x509CertificateInfo.loadCertificate(serverCertStream);
			propertyMgr.setLocalCertificate(serverCert);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}    
	}

	/**
	 * 서버 인증서의 타입을 설정할 수 있다.
	 *   <li>'CERT' - 인증서 형태</li>
	 *   <li>'KEY' - 공개키 형태</li>
	 */
	public void setServerCertType(String type) throws INISAFENetException {
		// Accepted in any case but stored as given; appendClientCert compares it case-sensitively
		// with "CERT".
		if("CERT".equalsIgnoreCase(type) || "KEY".equalsIgnoreCase(type)) {
			propertyMgr.setServerCertType(type);
		} else {
			throw new INISAFENetException("\'CERT\' 또는 \'KEY\'값이 설정되어야 합니다. 입력 값을 확인해주세요.");
		}
	}

	/**
	 * 클라이언트 인증서 검증할 DN을 반환한다.
	 * @return 클라이언트 인증서 검증할 DN
	 */
	public String getCertVerifyDN()
	{
		return propertyMgr.getCertVerifyDN();
	}

	/**
	 * 클라이언트 인증서 검증할 DN 설정한다.
	 * @param dn 클라이언트 인증서 검증할 DN
	 */
	public void setCertVerifyDN(String dn)
	{
		propertyMgr.setCertVerifyDN(dn);
	}
	
	/**
	 * Crypto에 사용되는 모드를 설정한다.
	 * <li>
	 * 사용시 주의 사항 : 특정 Provider에서 라이센스가 지원되지 않는 경우 예외가 발생할 수 있으므로 유의한다.

	 * @param isChange 변경 모드 사용 여부
	 */
	public void setChangeCryptoMode(boolean isChange) {
		// Changes a static setting in the core library, so it affects every instance in the
		// process.
		if(isChange) {
			INISAFECore.setChangeMode(true);
		} else {
			INISAFECore.setChangeMode(false);
		}
	}
	
	/**
	 * 세션키 암호화 알고리즘을 설정한다.
	 * @param alg 비밀키 교환시 사용할 알고리즘.
	 */
	public void setSessionKeyAlgorithm(String alg) {
		// Same property as setSecureSessionKeyEncAlgorithm; the 5101 paths use it with
		// secure_hashAlg.
		propertyMgr.setSessionKeyEncryptAlg(alg);
	}
	
	/**
	 * 세션키 암호화 알고리즘을 설정한다.
	 * @param alg 비밀키 교환시 사용할 알고리즘.
	 */
	public void setSecureSessionKeyEncAlgorithm(String alg) {
		propertyMgr.setSessionKeyEncryptAlg(alg);
	}

	/**
	 * 데이터 암호화 알고리즘을 설정한다.
	 * @param alg 데이터 암호화시 사용할 알고리즘.
	 */
	public void setEncryptAlgorithm(String alg) {
		propertyMgr.setDataEncryptAlg(alg);
	}

	/**
	 * 대칭키 생성 알고리즘을 설정한다.
	 * @param alg 대칭키 생성 알고리즘.
	 */
	public void setKeyGenerationAlgoritm(String alg) {
		propertyMgr.setKeyGenAlg(alg);
	}
	
	/**
	 * Disguise 모드를 설정한다.
	 * @param mode Disguise 모드 사용 여부
	 */
	public void setDisguiseMode(boolean mode) {
		propertyMgr.setDisguiseMode(mode);
	}
	
	/**
	 * 서버의 개인키 정보가 담긴 byte 배열을 전달한다.
	 * @param privKey 서버의 개인키 정보가 담긴 byte 배열
	 */
	public void setPrivateKeyBin(byte[] privKey) {
		// Keeps the caller's array and reloads the key through the two-argument form with a null
		// password, so the password already in propertyMgr is used.
		this.bytePriKey = privKey;
		
		setPrivateKeyBin(null,null);
	}

	/**
	 * 서버의 개인키 정보가 담긴 byte 배열 @ 서버의 개인키에 접근할 Password을  전달한다.
	 * @param privKey 서버의 개인키 정보가 담긴 byte 배열
	 * @param pwd 서버의 Password
	 */
	public void setPrivateKeyBin(byte[] privKey, String pwd) {
		// 개인키 비밀번호가 암호화되었는지 여부를 확인한다.
		if (propertyMgr.getPrivateKeyPasswordEnc().equals("1") || propertyMgr.getPrivateKeyPasswordEnc().equals("true")) {
			// Only exact "1" or "true" mark the password as encrypted here; it is decrypted as in
			// initialize by dropping the first 20 bytes, and failures are only logged. Other flags
			// store the password as given, and a null password keeps the current one.
			try {
				if (pwd != null) {
					Encrypt_pw sd = new Encrypt_pw();

					// 개인키 비밀번호가 암호화되었다면, 복호화한다.
					byte[] dec_password = sd.decrypt(sk, this.iv, pwd.getBytes());
					propertyMgr.setPrivateKeyPassword(new String(dec_password, 20, dec_password.length - 20));
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else if (pwd != null && propertyMgr.getPrivateKeyPasswordEnc().equals("2")) {
			propertyMgr.setPrivateKeyPassword(pwd);
		} else if (pwd != null) {
			propertyMgr.setPrivateKeyPassword(pwd);
		}
		
		// 개인키 설정
		try {
			// Falls back to a copy of the stored key bytes, so changing only the password reloads
			// the same key; load errors are logged and the previous key remains.
			if(privKey == null && this.bytePriKey != null)
				privKey = bytePriKey.clone();
			
			if(privKey != null) {
				PrivateKey priKey = INIHandlerKeyPair.loadPrivateKey(privKey, propertyMgr.getPrivateKeyPassword());
				propertyMgr.setLocalPrivateKey(priKey);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("HandShakeManager :: PrivateKey error : "+ e.getMessage());
		}
		
	}
	
	/**
	 * 서버의 개인키에 접근할 Password을  전달한다.
	 * 
	 * bytePriKey가 설정되어 있다면 해당 개인키를 다시 읽는다.
	 * 
	 * @param pwd 서버의 Password
	 */
	public void setServerPrivateKeyPassword(String pwd) {
		// Loads the stored key bytes again with the new password.
		setPrivateKeyBin(null,pwd);
	}

	/**
	 * 클라이언트 버전을 설정한다.
	 * 
	 * @param version 클라이언트 버전
	 */
	public void setClientVersion(String version) {
		propertyMgr.setHSProtocolVersion(version);
	}

	/**
	 * 암호화할때 사용되는 Initial Vector 설정
	 * @param iv
	 */
	public void setIV(byte[] iv) {
		// Keeps the caller's array without copying, unlike the constructors that take an IV.
		this.IV_SPEC = iv;
	}

	/**
	 * Random의 Secure여부 설정
	 * @param flag
	 */
	public void setIsSecureRandom(boolean flag) {
		propertyMgr.setIsSecureRandom(flag);
	}

	/**
	 * 랜덤 데이터 길이 설정 (단위:byte) 
	 * @param len 랜덤 패딩 길이
	 */
	public void setRandomPadLenth(String len) {
		// A non-numeric length throws NumberFormatException; the server sends this value to the
		// client as padl.
		propertyMgr.setRandomPadLen(Integer.parseInt(len));
	}	

	/**
	 * Handshake 인코딩 설정 (null이면 BASE64)
	 * @param encoding 
	 */
	public void setHandShakeEncoding(String encoding) {
		// Null selects Base64 plus URL encoding for every handshake message; both peers need the
		// same setting.
		propertyMgr.setHandShakeMsgEncodingFlag(encoding);
	}	

	/**
	 * Integrity Check (무결성검증) 사용유무 설정 
	 * @param flag Y|N
	 */
	public void setCheckIntegrity(String flag)
	{
		propertyMgr.setCheckIntegrity(flag);
	}
	
	/**
	 * HandShake시 클라이언트 인증 요청 옵션 
	 * @param flag true|false
	 */
	public void setReqClientCert(boolean flag) {
		// Stored as "Y" or "N"; the server sends it as creq in 5001 and reads ccrt only when it is
		// "Y".
		if( flag )
			propertyMgr.setReq_ClientCert("Y");
		else
			propertyMgr.setReq_ClientCert("N");
	}
	
	/**
	 * BASE64 Encoding 간 CR(13), LF(10) 삽입 여부를 설정한다.
	 * @param flag 삽입 여부
 	 */
	public void setBase64LineFeedFlag(boolean flag){
		propertyMgr.setBASE64_LF_FLAG(flag);
		// Also sets a static field in ConvUtil, so the choice applies to every instance that
		// encodes through ConvUtil.
		ConvUtil.BASE64_LF_FLAG=flag;
	}
}
