/*
 * Encrypts and decrypts messages with a new symmetric session key that is itself wrapped with RSA,
 * and adds lower-level helpers for session keys, key files and a public-key exchange. The main
 * path runs encrypt(format, data) into doEncrypt, which lays out pad, digest and plaintext,
 * encrypts them and wraps the key through encryptSessionKey into a version/"esk\0"/"endt" frame;
 * decrypt(format, data) and doDecrypt undo this and take on the frame's protocol version. Every
 * setting lives in the inherited propertyMgr, so both peers must agree on them. The fields secKey,
 * dec_secKey, advKey and advIv carry keys between separate public calls.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMAC;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.Base128Util;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.Encrypt_pw;
import com.lordara.inisafenet.util.OtherLogUtil;
import com.lordara.inisafenet.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * propertyMgr, inicipher, icu, IV_SPEC, isAndroid, the log helpers and the RSA helpers
 * (getPaccelAlgId, encryptPublicKey, decryptPrivateKey) are inherited from NetManagerIF. Every
 * constructor assigns propertyMgr before anything else, because nearly every method reads its
 * settings from there.
 */
public class KeyExchangeManager extends NetManagerIF{
	/**
	 * Hash paired with the configurable session-key cipher in the public encryptSessionKey and
	 * decryptSessionKey overloads only. The private pair used by doEncrypt and doDecrypt ignores
	 * it and uses the per-version constants below. setSecureSessionKeyHashAlgorithm replaces it.
	 */
	private String secure_hashAlg = "SHA256";
	
	/**
	 * Cipher and hash used to wrap the session key when the protocol version is "3201". doDecrypt
	 * stores the version it reads from the frame, so unwrapping picks the same pair the sender
	 * used.
	 */
	private final String ENC_ALG_3201 = "RSA/ECB/PKCS1Padding";
	private final String HASH_ALG_3201 = "SHA1";
	
	/**
	 * Pair used for protocol version "3202". A version matching neither constant set falls through
	 * both branches in encryptSessionKey and decryptSessionKey.
	 */
	private final String ENC_ALG_3202 = "RSA/ECB/OAEPPadding";
	private final String HASH_ALG_3202 = "SHA256";
	
	/**
	 * Symmetric key and IV for the public-key exchange, filled by initAdvenceKey.
	 * setExchangePublicKey reads them, so reqExchangePublicKey or resExchangePubKey must run first
	 * on the same instance.
	 */
	private byte[] advKey = new byte[16];
	private byte[] advIv  = new byte[16];
	
	private Logger exLogger = Logger.getLogger(KeyExchangeManager.class);
	
/** 세션암호화의 암호키 */
	private byte[] sessionKey = null;
	/**
	 * KeyExchangeManager 생성자<br>
	 *
	 * @param propPath INISAFE Net 설정 파일의 풀 경로 명<br>
	 * @throws INISAFENetException
	 */
	public KeyExchangeManager(String propPath) throws INISAFENetException{
		// Settings are read under the fixed service id "KeyExchange_Service". verifyLicense runs
		// last because it takes the license path from those settings.
		propertyMgr = new PropertyManager("KeyExchange_Service", propPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * KeyExchangeManager 생성자<br>
	 * 
	 * @param isAndroid 안드로이드 사용 유무 - true 할 경우 안드로이드 사용 됨
	 * @param serviceId prperty에서 사용할 ServiceId값
	 * @param propertyPath property file 경로
	 * @throws INISAFENetException
	 */
	public KeyExchangeManager(boolean isAndroid, String serviceId, String propertyPath) throws INISAFENetException{
		this.isAndroid = isAndroid;
		// Same as the path constructor, but reads the properties section named by the caller's
		// serviceId.
		propertyMgr = new PropertyManager(serviceId,propertyPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * KeyExchangeManager 생성자<br>
	 * 
	 * @param isAndroid 안드로이드 사용 유무 - true 할 경우 안드로이드 사용 됨
	 * @param serviceId prperty에서 사용할 ServiceId값
	 * @param propertyPath property file 경로
	 * @param isReload protperty 값들 다시 load 설정
	 * @throws INISAFENetException
	 */
	public KeyExchangeManager(boolean isAndroid, String serviceId, String propertyPath, boolean isReload) throws INISAFENetException{
		this.isAndroid = isAndroid;
		// isReload is passed through unchanged to PropertyManager, which decides what reloading
		// means.
		propertyMgr = new PropertyManager(serviceId,propertyPath, isReload);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * KeyExchangeManager 생성자<br>
	 * INISAFE Net에 있는 암호화 알고리즘의 IV 값을 설정 함
	 *
	 * @param iv seedCBC, AESCBC, DESCBC등의 IV 값<br>
	 * @param propPath INISAFE Net 설정 파일의 풀 경로 명<br>
	 * @throws INISAFENetException
	 */
	public KeyExchangeManager(byte[] iv, String propPath) throws INISAFENetException{
		// Delegates with isAndroid set to false.
		this(iv, propPath ,false);

	}
		
	/**
	 * KeyExchangeManager 생성자<br>
	 * INISAFE Net에 있는 암호화 알고리즘의 IV 값을 설정 함
	 *
	 * @param iv seedCBC, AESCBC, DESCBC등의 IV 값<br>
	 * @param propPath INISAFE Net 설정 파일의 풀 경로 명<br>
	 * @param isAndroid 안드로이드 사용 유무 - true 할 경우 안드로이드 사용 됨
	 * @throws INISAFENetException
	 */
	public KeyExchangeManager(byte[] iv, String propPath,boolean isAndroid ) throws INISAFENetException{
		this.isAndroid = isAndroid;
		// The IV is cloned, so later changes to the caller's array do not reach IV_SPEC; a null iv
		// fails here with NullPointerException.
		this.IV_SPEC = (byte[])iv.clone();
		propertyMgr = new PropertyManager("KeyExchange_Service", propPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}

	/**
	 * KeyExchange 생성자 (특수환경 지원용)<br>
	 * 환경설정파일을 모바일에서 사용할 수 없으므로 PropertyManager를 제외한 부분만 생성함.<br>
	 *
	 * @param licenseStream license 스트림
	 * */
	public KeyExchangeManager(InputStream licenseStream) throws INISAFENetException, Exception{
		// With no properties file, PropertyManager gets a null path and three settings are set by
		// hand: password not encrypted ("0"), integrity digest off ("N") and hash SHA1. The
		// license then comes from the stream.
		this.isAndroid = true;
		propertyMgr = new PropertyManager("KeyExchange_Service", null);		
		propertyMgr.setPrivateKeyPasswordEnc("0");
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setHashAlg("SHA1");
		verifyLicense(licenseStream);
	}
	
	/**
	 * KeyExchangeManager 생성자 (특수환경 지원용) <br>
	 * 환경설정파일을 모바일에서 사용할 수 없으므로 PropertyManager를 제외한 부분만 생성함.<br>
	 * INISAFE Net에 있는 암호화 알고리즘의 IV 값을 설정 함.
	 *
	 * @param iv seedCBC, AESCBC, DESCBC등의 IV 값<br>
	 * @param licenseStream license 스트림
	 * */
	public KeyExchangeManager(byte[] iv, InputStream licenseStream) throws INISAFENetException, Exception{
		// Delegates with isAndroid set to true.
		this(iv, licenseStream,true);
	}
	
	
	/**
	 * KeyExchangeManager 생성자 (특수환경 지원용) <br>
	 * 환경설정파일을 모바일에서 사용할 수 없으므로 PropertyManager를 제외한 부분만 생성함.<br>
	 * INISAFE Net에 있는 암호화 알고리즘의 IV 값을 설정 함.
	 *
	 * @param iv seedCBC, AESCBC, DESCBC등의 IV 값<br>
	 * @param licenseStream license 스트림
     * @param isAndroid 안드로이드 사용 유무 - true 할 경우 안드로이드 사용 됨
	 * */
	public KeyExchangeManager(byte[] iv, InputStream licenseStream, boolean isAndroid) throws INISAFENetException, Exception{
		// Same as the one-argument stream constructor, plus a cloned IV and the caller's isAndroid
		// flag.
		this.IV_SPEC = (byte[])iv.clone();
		this.isAndroid = isAndroid;
		propertyMgr = new PropertyManager("KeyExchange_Service", null);		
		propertyMgr.setPrivateKeyPasswordEnc("0");
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setHashAlg("SHA1");
		verifyLicense(licenseStream);
	}
		

	/**
	 * 설정파일의 다양한 옵션값들을 확인 함
     * @throws INISAFENetException - 관련 오류 발생시
	 */
	protected void initialize() throws INISAFENetException{
		// A missing privateKeyPasswordEnc is rejected here only when HSM use and HSM backup mode
		// are both on.
		if(propertyMgr.getPrivateKeyPasswordEnc() == null&&propertyMgr.isHSMUse()&&propertyMgr.isHSMBackupMode() )
			throw new INISAFENetException("properties is privateKeyPasswordEnc value null");
		
		// In HSM backup mode, any recognised flag value ("false", "0", "true", "1", in any case)
		// combined with no stored password is an error with code 2545.
		if((propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("false")||
				propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("0")||
				propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("true")||
				propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("1")
		)&&propertyMgr.getPrivateKeyPassword() == null &&propertyMgr.isHSMUse()&&propertyMgr.isHSMBackupMode()){
			log("e", ">> privateKeyPassword:" + propertyMgr.getPrivateKeyPassword());
			throw new INISAFENetException("properties is private key password value null" ,"2545");
		}
		
		// When the flag says the password is stored encrypted, Encrypt_pw decrypts it with the
		// inherited sk and iv. The clear password then replaces the stored value, so later key
		// loading sees plain text.
		if(propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("true")||propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("1")){
			try {
				if(propertyMgr.getPrivateKeyPassword()== null)
					throw new INISAFENetException("privateKey Password is null.. ");
				Encrypt_pw sd = new Encrypt_pw();

				byte[] dec_password = null;

				dec_password = sd.decrypt(sk, iv, propertyMgr.getPrivateKeyPassword().getBytes());
				
				if(dec_password == null)
					throw new INISAFENetException("PrivateKeyPassword decrypt error");
				
				// 복호화된 값의 앞 20바이트를 제외한 나머지가 비밀번호
				byte[] decpassword = new byte[dec_password.length - 20];
				// Example: a 28-byte decryption result yields the 8-byte password at bytes 20 to
				// 27. A result shorter than 20 bytes gives a negative array size, which the catch
				// below also reports as 2545.
				System.arraycopy(dec_password, 20, decpassword, 0, dec_password.length - 20); 

				propertyMgr.setPrivateKeyPassword(new String(decpassword));
			} catch (Exception e){
				LogUtil.writeStackTrace(exLogger, e);
				log("e", e.toString(), e);
				throw new INISAFENetException("properties is private key password decrypt error" ,"2545");
			}
		}
		// Reached only after every check and the optional password decryption have passed.
		super.printPropertyInfo();
	}
	
	/**
	 * 데이터를 암호화 함
	 * @param plainText 암호화할 데이터
	 * @return	byte[] 암호화된 데이터
	 * @throws INISAFENetException - 관련 오류 발생시
	 */
	@Override
	public byte[] encrypt(byte[] plainText) throws INISAFENetException {
		// Uses the configured encoding flag as the output format; the work is done in
		// encrypt(String, byte[]).
		return encrypt(propertyMgr.getEncodingFlag(), plainText);
		
	} // public byte[] encrypt(byte[] plainText)
	
	/**
	 * 데이터를 암호화 함
	 * @param plainText 암호화할 데이터
	 * @return byte[] 암호화된 데이터
	 * @throws INISAFENetException - 관련 오류 발생시
	 */
	private byte[] doEncrypt(byte[] plainText) throws INISAFENetException {
		byte[] encData = null;
		byte[] ret = null;
		int encDataLen = 0;

		SecretKey sessionKey_enc = null;
		byte[] encSessionKey = null;
		int encSessionKeyLen = 0;
		
		long sTime = 0, tTime = 0;
		
		FileInputStream fi = null;
		
		byte[] ranData = null;
		
		sTime = System.currentTimeMillis();
		
		// A new session key is made on every call, so each message carries its own wrapped key.
		if(sessionKey_enc == null)
			sessionKey_enc = makeSessionKey();

		// Keeps the raw key bytes for getSessionKey. Of the two doEncrypt overloads, only this one
		// updates the field.
		sessionKey = sessionKey_enc.getEncoded();
				
		StringBuffer traceInfo = new StringBuffer(); 
		
		
		try {
			// The trace is built before encryption so that the catch block can log the IV,
			// algorithm and plaintext that failed.
			traceInfo.append("\n[Encrypt Infomation]").append("\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex(IV_SPEC)).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Plan Text : ").append(Hex.dumpHex(plainText)).append("\n");
	
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\n");
			
			exLogger.debug(traceInfo.toString());
			byte[] targetData = null;

			// Bytes given to the cipher are [random pad][digest of plaintext][plaintext]. The pad
			// is present only when randomPadLen > 0, and the digest unless checkIntegrity is "N".
			// Example: a 16-byte pad, a 32-byte SHA256 digest and a 10-byte plaintext give 58
			// bytes. doDecrypt strips the parts in this order, so both peers need the same
			// settings.
			if(propertyMgr.getRandomPadLen()>0){
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")){ 
					targetData = new byte[ranData.length + plainText.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(plainText, 0, targetData, ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
				else {
					// The digest covers the plaintext only, not the random pad in front of it.
					byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
					targetData = new byte[ranData.length + plainText.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(plainText, 0, targetData, digest_msg.length + ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			else{
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N"))
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), plainText);
				else{
					byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
					targetData = new byte[plainText.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
					System.arraycopy(plainText, 0, targetData, digest_msg.length , plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			exLogger.debug("-- Encrypt Data : " + Hex.dumpHex(encData));
			encDataLen = encData.length;
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			exLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt a data with session key","2604");
		}
				
		// The session key is wrapped after the data is encrypted. encryptSessionKey chooses PKCS#1
		// or OAEP padding from the protocol version currently in propertyMgr.
		if(encSessionKey == null){
			encSessionKey = encryptSessionKey(sessionKey_enc);
			encSessionKeyLen = encSessionKey.length;
		}
		
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		
		try {
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			
			// Frame: version string (4 bytes for "3201" or "3202"), tag "esk\0", 4-byte big-endian
			// key length, wrapped key, tag "endt", 4-byte data length, ciphertext. Example: a
			// 256-byte wrapped key and 48-byte ciphertext give 4+4+4+256+4+4+48 = 324 bytes.
			dos.write(propertyMgr.getKXProtocolVersion().getBytes());
			
			// Write the encrypted key
			dos.write("esk\0".getBytes());
			dos.writeInt(encSessionKeyLen);
			dos.write(encSessionKey);
			
			// Write the encrypted document
			dos.write("endt".getBytes());
			dos.writeInt(encDataLen);
			dos.write(encData);
			
			dos.flush();
			ret = bao.toByteArray();
			
			tTime = System.currentTimeMillis();
			log("d","encrypt time: " + (tTime-sTime) + "ms");
			
			// Only the local references are dropped; the raw key bytes stay in the sessionKey
			// field.
			sessionKey_enc = null;
			encSessionKey = null;
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			exLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt stream","2606");
		}
		finally {
			// Close failures on the in-memory streams are ignored, so the frame already copied
			// into ret is still returned.
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			}
			catch (Exception e) {}
			
			try {
				if (bao != null) {
					bao.close();
					bao = null;
				}
			}
			catch (Exception e) {}
		}
		
		return ret;
	} // private byte[] doEncrypt(byte[] plainText)
	
	/**
	 * 데이터를 암호화 함
	 * @param plainText 암호화할 데이터
	 * @param certKey 서버 인증서 이름
	 * @return	byte[] 암호화된 데이터
	 * @throws INISAFENetException - 관련 오류 발생시
	 */
	public byte[] encrypt(byte[] plainText, String certKey) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), certKey, plainText);
	} // public byte[] encrypt(byte[] plainText, String certKey)
	
	/**
	 * 데이터를 암호화 함
	 * @param plainText 암호화할 데이터
	 * @param certKey 서버인증서 파일 명<br>
	 * 				ex)sunfixed.der, msieencrypt.der 일경우 certKey에는 sunfixed , msieencrypt를 추가<br>
	 * @return	byte[] 암호화된 데이터
	 * @throws INISAFENetException - 관련 오류 발생시
	 */
	private byte[] doEncrypt(byte[] plainText, String certKey) throws INISAFENetException {
		byte[] encData = null;
		byte[] ret = null;
		int encDataLen = 0;
		
		long sTime = 0, tTime = 0;
		
		sTime = System.currentTimeMillis();

		SecretKey sessionKey_enc = null;
		byte[] encSessionKey = null;
		int encSessionKeyLen = 0;
				
		byte[] ranData = null;
		byte[] targetData = null;

		String CertFileDir = null;

		// The server certificate path is built as certFileDir + "/" + certKey + ".der", e.g.
		// "/cert" and "sunfixed" give "/cert/sunfixed.der". The path stays in propertyMgr after
		// the call.
		CertFileDir = propertyMgr.getCertFileDir();
		// Cert File 이 있는 경로 알아내기.
		if(CertFileDir != null){
			CertFileDir = CertFileDir.trim();
		}

		// A missing certFileDir fails with code 2607 before any session key is made.
		if(CertFileDir == null){
			log("d", "KeyExchangeManager :: encrypt(byte[] plainText,String certKey) :: CertFileDir:"+CertFileDir);
			throw new INISAFENetException("It cannot open properties","2607");
		}
					
		propertyMgr.setServerCertFile(CertFileDir+"/"+ certKey +".der");
			
		// Unlike doEncrypt(byte[]), this overload never copies the key into the sessionKey field,
		// so getSessionKey keeps returning the previous key.
		if(sessionKey_enc == null){
				sessionKey_enc = makeSessionKey();
		}

		try {
			log("d","encrypt plain text start");
			
			// Builds the same pad/digest/plaintext layout as doEncrypt(byte[]), so doDecrypt reads
			// both the same way.
			if(propertyMgr.getRandomPadLen()>0){
				log("d","random_len: " + propertyMgr.getRandomPadLen());
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")){ 
					targetData = new byte[ranData.length + plainText.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(plainText, 0, targetData, ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
				else {
					byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
					targetData = new byte[ranData.length + plainText.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(plainText, 0, targetData, digest_msg.length + ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			else{
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N"))
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), plainText);
				else{
					byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
					targetData = new byte[plainText.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
					System.arraycopy(plainText, 0, targetData, digest_msg.length , plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			encDataLen = encData.length;
			
			log("d","encrypt plain text="+Hex.dumpHex(encData));
			
			log("d","encrypt plain text end");
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","encrypt data: "+Hex.dumpHex(encData));
			throw new INISAFENetException("It cannot encrypt a data with session key","2608");
		}
		
		if(encSessionKey == null){
			encSessionKey = encryptSessionKey(sessionKey_enc);
			encSessionKeyLen = encSessionKey.length;
		}
		
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		
		try {
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			
			// Writes the same version/"esk\0"/"endt" frame as doEncrypt(byte[]).
			dos.write(propertyMgr.getKXProtocolVersion().getBytes());
			
			// Write the encrypted key
			dos.write("esk\0".getBytes());
			dos.writeInt(encSessionKeyLen);
			dos.write(encSessionKey);
			
			// Write the encrypted document
			dos.write("endt".getBytes());
			dos.writeInt(encDataLen);
			dos.write(encData);
			
			dos.flush();
			ret = bao.toByteArray();
			
			tTime = System.currentTimeMillis();
			log("d","encrypt time: " + (tTime-sTime) + "ms");
			
			sessionKey_enc = null;
			encSessionKey = null;
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			try{
				// On failure, the local certificate at index 1 is dumped for diagnosis. Any error
				// while doing so is ignored, so code 2610 is still thrown.
				log("e","serverCert: "+Hex.dumpHex(propertyMgr.getLocalCertificate(1).getEncoded()));
			}catch(Exception e2){
				
			}
			throw new INISAFENetException("It cannot encrypt stream","2610");
		}
		finally {
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			}
			catch (Exception e) {}
			
			try {
				if (bao != null) {
					bao.close();
					bao = null;
				}
			}
			catch (Exception e) {}
		}
		
		return ret;
	} // private byte[] doEncrypt(byte[] plainText, String certKey)


	/**
	 * 데이터를 복호화 함
	 * @param encryptData 복호화할 데이터
	 * @return byte[] 복호화된 데이터
	 * @throws INISAFENetException - 관련 오류 발생시
	 */
	@Override
	public byte[] decrypt(byte[] encryptData) throws INISAFENetException {
		// Uses the configured encoding flag as the input format; the work is done in
		// decrypt(String, byte[]).
		return decrypt(propertyMgr.getEncodingFlag(), encryptData);
		
	} // public byte[] decrypt(byte[] encryptData)

	/**
	 * 데이터를 복호화 함
	 * @param encryptData 복호화할 데이터
	 * @return byte[] 복호화된 데이터
	 * @throws INISAFENetException - 관련 오류 발생시
	 */
	private byte[] doDecrypt(byte[] encryptData) throws INISAFENetException {
		
		int encDataLen = 0;
		int encSessionKeyLen = 0;
		byte[] encData = null;
		byte[] encSessionKey = null;
		
		byte[] decData = null;
		SecretKey sessionKey_dec = null;
		byte[] decSessionKey = null;
		
		ByteArrayInputStream bai = null;
		DataInputStream dis = null;
		
		try {
			// Reads in the order doEncrypt writes: version, key tag, key length, wrapped key, data
			// tag, data length, ciphertext.
			bai = new ByteArrayInputStream(encryptData);
			dis = new DataInputStream(bai);

			byte[] version = new byte[4];
			dis.readFully(version);
			String newVersion = new String(version);
			// Only "3201" and "3202" are accepted. The version is stored in propertyMgr, which
			// selects the RSA padding in decryptSessionKey and also becomes the version written by
			// this instance's next encrypt.
			if(!"3201".equals(newVersion) && 
					!"3202".equals(newVersion)){
				throw new INISAFENetException("Not support protocol version","3612");
			}
			
			propertyMgr.setKXProtocolVersion(newVersion);
			
			// Consumes the 4-byte key tag that sits between the version and the length.
			byte[] SessionName = new byte[4];
			dis.readFully(SessionName);
			encSessionKeyLen = dis.readInt();
			
			// A zero or negative length is rejected, and a length beyond the remaining input ends
			// in readFully's EOFException. Both are rethrown from the catch below as code 2612.
			if(encSessionKeyLen>0)
				encSessionKey = new byte[encSessionKeyLen];
			else
				throw new INISAFENetException("encrypted SessionKey Length is "+encSessionKeyLen);
			
			dis.readFully(encSessionKey);
			
			log("d","decrypt encSessionKey="+Hex.dumpHex(encSessionKey));
		}
		catch (Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e","KeyExchangeManager :: decrypt(byte[] encryptData) :: encrypt sessionKey:"+Hex.dumpHex(encSessionKey));
			throw new INISAFENetException("It cannot read a encrypted session key data","2612");
		}
				
		// The key is unwrapped between the two read blocks. dis stays open until the finally of
		// the next block.
		decSessionKey = decryptSessionKey(encSessionKey);
		sessionKey_dec = makeSessionKey(decSessionKey);
		
		// Stores the raw bytes of the received key for getSessionKey.
		sessionKey = sessionKey_dec.getEncoded();
		
		try {
			// 데이터 태그("endt") 건너뜀
			dis.readInt();
			encDataLen = dis.readInt();
			
			// Same length rules as the key block; any read failure becomes code 2613.
			if(encDataLen>0)
				encData = new byte[encDataLen];
			else
				throw new INISAFENetException("encrypted Data Length is "+encDataLen);
			
			dis.readFully(encData);
			
			log("d","decrypt encData="+Hex.dumpHex(encData));
		}
		catch (Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			throw new INISAFENetException("It cannot read a encrypted data","2613");
		}
		finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			}
			catch (Exception e) {}
			
			try {
				if (bai != null) {
					bai.close();
					bai = null;
				}
			}
			catch (Exception e) {}
		}
		
		byte[] retData = null;
		try{
			log("d","Decrypt is encrypt data start");
			// IV_SPEC is not carried in the frame, so both peers must already use the same IV.
			decData = inicipher.Symmetric_decrypt(sessionKey_dec, IV_SPEC, propertyMgr.getDataEncryptAlg(), encData);
			log("d","- Decrypt data(String)="+new String(decData));
			log("d","- Decrypt data(Hex)="+Hex.dumpHex(decData));
			log("d","- Decrypt is encrypt data end");
			// With random padding and no digest, the first randomPadLen bytes are dropped; e.g. 26
			// decrypted bytes with a 16-byte pad leave 10.
			if(propertyMgr.getRandomPadLen()>0){
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")){
					retData = new byte[decData.length - propertyMgr.getRandomPadLen()];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length - propertyMgr.getRandomPadLen());	
					return retData;
				}
				else{
					// With padding and a digest, the stored digest starts at offset randomPadLen
					// and its length comes from getHashAlgorithmSize. It is compared with a fresh
					// digest of the rest; a mismatch throws, and the catch below rewraps that as
					// 2614.
					int hashdatalen = this.icu.getHashAlgorithmSize (propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					retData = new byte[decData.length -propertyMgr.getRandomPadLen() - hashdatalen ];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData,propertyMgr.getRandomPadLen()+ hashdatalen, retData, 0,decData.length-propertyMgr.getRandomPadLen()-hashdatalen );
					
					digest_data = this.icu.getDigest(retData, propertyMgr.getHashAlg());
					
					if(Arrays.equals(pre_digest_data, digest_data)){
						log("d","Success Integrity Check..");
						return retData;
					}
					else{
						log("d","Fail Integrity Check..");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
				}
			}
			else{
				// Without padding, the digest is stripped and checked only when checkIntegrity is
				// "Y" (in any case). For every other value, the decrypted bytes are returned whole
				// at the end of the method.
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")){
					int hashdatalen = this.icu.getHashAlgorithmSize (propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					retData = new byte[decData.length - hashdatalen];
					System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData,hashdatalen, retData, 0,decData.length- hashdatalen );
					
					digest_data = this.icu.getDigest(retData, propertyMgr.getHashAlg());
					if(Arrays.equals(pre_digest_data, digest_data))
						log("d","Success Integrity Check..");
					else{
						log("d","Fail Integrity Check..");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
					return retData;
				}
			}
		}
		catch (Exception e) {
			// Every failure in decryption, padding removal or the integrity check ends as code
			// 2614, with the IV and ciphertext logged.
			LogUtil.writeStackTrace(exLogger, e);
			log("e","iv: "+Hex.dumpHex(IV_SPEC));
			log("e","encData: "+Hex.dumpHex(encData));

			throw new INISAFENetException("It cannot decrypt","2614");
		}
		sessionKey_dec = null;
		
		return decData;
	} // private byte[] doDecrypt(byte[] encryptData)


	/**
	 * Random하게 데이터를 만들어 냄
	 * @return 랜덤 데이터
	 * @throws Exception
	 */
	private byte[] makeSecureRandom() throws Exception {
				
		byte[] data = null; 

		try {
			data = new byte[16];
			// The result's length is whatever INISecureRandom.doSecureRandom returns; the 16-byte
			// array made above is replaced.
			data = new INISecureRandom().doSecureRandom();
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","make SecureRandom() error:"+Hex.dumpHex(data));

			throw new INISAFENetException("It cannot make a random data","2615");
		}
		
		return data;
		
	} // private byte[] makeSecureRandom()	

	
	/**
	 * 데이터를 이용해서 session key를 생성함
	 * @param data
	 * @return
	 * @throws INISAFENetException
	 */
	@Override
	public SecretKey makeSessionKey(byte[] data) throws INISAFENetException {
		
		// Make session key
		SecretKey sKey = null;
		try {
			// propertyMgr 에서 키 생성 알고리즘을 가지고 온다.
			log("d","keyGenAlg: " + propertyMgr.getKeyGenAlg());
			
			// Builds a key object from the caller's bytes with the configured key generation
			// algorithm. doDecrypt passes the unwrapped key here, and decrypt_data passes raw key
			// bytes when no key path is given.
			sKey = inicipher.Symmetric_makeSessionKey(data, propertyMgr.getKeyGenAlg());
			
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","keyGenAlg: " + propertyMgr.getKeyGenAlg());
			throw new INISAFENetException("It cannot make a session key","2616");
		}
		
		return sKey;
		
	} // public SecretKey makeSessionKey(byte[] data)
	
	/**
	 * session key를 생성함
	 * @return Session key 구조체
	 * @throws INISAFENetException
	 */
	public SecretKey makeSessionKey() throws INISAFENetException {
		
		// Make session key
		SecretKey sKey = null;
		
		try {
			// propertyMgr 에서 키 생성 알고리즘을 가지고 온다.
			log("d","keyGenAlg: " + propertyMgr.getKeyGenAlg());
			
			// With isSecureRandom off, random bytes from icu are turned into the key. With it on,
			// the cipher generates the key by itself.
			if(!propertyMgr.isIsSecureRandom()){
				byte[] rnd_key = icu.makeSecureRandom(false, propertyMgr.getHashAlg());
				sKey = inicipher.Symmetric_makeSessionKey(rnd_key, propertyMgr.getKeyGenAlg());
			}
			else
				sKey = inicipher.Symmetric_makeSessionKey(propertyMgr.getKeyGenAlg());
		}
		catch (Exception e) {
			log("e","keyGenAlg: " + propertyMgr.getKeyGenAlg());
			LogUtil.writeStackTrace(exLogger, e);
			throw new INISAFENetException("It cannot make a session key","2617");
		}
		return sKey;
		
	} // public SecretKey makeSessionKey()	
	
	/**
	 * session key를 public key 암호화 알고리즘으로 암호화 하는 함수
	 * @param sessionKey session key 구조체
	 * @return 암호화된 session key 데이터
	 * @throws INISAFENetException
	 */
	private byte[] encryptSessionKey(SecretKey sessionKey) throws INISAFENetException {
		byte[] encSessionKey = null;
		
		StringBuffer traceInfo = new StringBuffer(); 
		
		
		try {
			traceInfo.append("\n[Encrypt SessionKey Infomation]").append("\n");
			exLogger.debug(traceInfo.toString());
			
			// Version "3201" wraps with RSA PKCS#1 v1.5 and SHA1, and "3202" with RSA OAEP and
			// SHA256. For any other version no branch runs and encSessionKey stays null.
			if(propertyMgr.getKXProtocolVersion().equals("3201")){
				int algId = super.getPaccelAlgId(ENC_ALG_3201, HASH_ALG_3201);
				encSessionKey =  super.encryptPublicKey(algId, 
						propertyMgr.getHSMClientCertLabel(), 
						ENC_ALG_3201, 
						HASH_ALG_3201, 
						sessionKey.getEncoded(), 
						true);
			}
			else if(propertyMgr.getKXProtocolVersion().equals("3202")){
				int algId = super.getPaccelAlgId(ENC_ALG_3202, HASH_ALG_3202);
				encSessionKey =  super.encryptPublicKey(algId, 
						propertyMgr.getHSMClientCertLabel(), 
						ENC_ALG_3202, 
						HASH_ALG_3202, 
						sessionKey.getEncoded(), 
						true);
				
			}
			
			// Base64 is applied after RSA, and decryptSessionKey undoes it before RSA, so both
			// peers need the same sessionKeyBase64 setting.
			if(propertyMgr.isSessionKeyBase64()){
				encSessionKey = Base64Util.encode(encSessionKey, propertyMgr.getBASE64_LF_FLAG());
			}
			
			exLogger.debug("Encrypt SessionKey : " + Hex.dumpHex(encSessionKey));
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			exLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt a session key with public key","2618");
		}
		
		return encSessionKey;
		
	} // private byte[] encryptSessionKey(SecretKey sessionKey) 
	
	/**
	 * 암호화된 session key를 private key를 이용해 복호 하는 함수
	 * @param encSessionKey 암호화된 session key 데이터
	 * @return 복호화된 session key 데이터
	 * @throws INISAFENetException
	 */
	private byte[] decryptSessionKey(byte[] encSessionKey) throws INISAFENetException {
		byte[] decSessionKey = null;
		StringBuffer traceInfo = new StringBuffer(); 
		
		try {
			traceInfo.append("\n[Decrypt SessionKey Infomation]").append("\n");
			traceInfo.append(" - KXProtocolVersion : ").append(propertyMgr.getKXProtocolVersion());
			exLogger.debug(traceInfo.toString());
			
			// Decoding comes first, the reverse of the order in encryptSessionKey.
			if(propertyMgr.isSessionKeyBase64()){
				encSessionKey = Base64Util.decode(encSessionKey);
			}
			
			// Unwraps with the key under the HSM server private key label, using the version that
			// doDecrypt stored from the frame.
			if(propertyMgr.getKXProtocolVersion().equals("3201")){
				int algId = super.getPaccelAlgId(ENC_ALG_3201, HASH_ALG_3201);
				decSessionKey =  super.decryptPrivateKey(algId, 
						propertyMgr.getHSMServerPrvKeyLabel(), 
						ENC_ALG_3201, 
						HASH_ALG_3201, 
						encSessionKey, 
						true);
			}
			else if(propertyMgr.getKXProtocolVersion().equals("3202")){
				int algId = super.getPaccelAlgId(ENC_ALG_3202, HASH_ALG_3202);
				decSessionKey =  super.decryptPrivateKey(algId, 
						propertyMgr.getHSMServerPrvKeyLabel(), 
						ENC_ALG_3202, 
						HASH_ALG_3202, 
						encSessionKey, 
						true);
				
			}
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			exLogger.error(traceInfo.toString());
			
			throw new INISAFENetException("It canonot decrypt a session key with private key","2619");
		}
		
		return decSessionKey;
	} // private byte[] decryptSessionKey(byte[] encSessionKey) 
	

	public PrivateKey loadPrivateKeyOfPEM(String fileName, String pwd) throws INISAFENetException {
		PrivateKey privateKey = null;
		
		try {
			log("d","fileName: " + fileName);
			
			// Password handling for the PEM file is left to INIHandlerKeyPair; any failure becomes
			// code 2623.
			privateKey = INIHandlerKeyPair.loadPrivateKeyOfPEM(fileName, pwd);
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","loadPrivateKey fileName: " + fileName);
			throw new INISAFENetException("It cannot load a private key","2623");
		}
		
		return privateKey;
	} // public PrivateKey loadPrivateKeyOfPEM(String fileName, String pwd)		

	
	public Vector getProviders() throws INISAFENetException {
		Vector vec = new Vector();
		
		try {
			// Each entry has the form "name=info", one per installed JCA provider, in the order
			// Security.getProviders returns them.
			Provider[] providers = Security.getProviders();

			for(int i=0; i < providers.length; i++) {
				vec.addElement(providers[i].getName() + "=" + providers[i].getInfo());
			}
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","KeyExchangeManager :: getProviders :: ");
			throw new INISAFENetException("It cannot get Providers","2624");
		}
		
		return vec;
	} // public Vector getProviders()	

	
	public byte[] readAll(String fileName) throws INISAFENetException {
		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		int read_i = 0;
		
		try {
			byte[] buf = new byte[1024];
			
			log("d","fileName: " + fileName);
			
			file = new File(fileName);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();

			// Copies the file in 1024-byte chunks until read returns -1, so an empty file gives an
			// empty array.
			while ((read_i = bis.read(buf, 0, 1024)) != -1) {
				baos.write(buf, 0, read_i);
			}
					
			baos.flush();

			return baos.toByteArray();
		}
		catch (Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e","fileName: " + fileName);
			log("e","KeyExchangeManager :: readAll :: ");
			throw new INISAFENetException("It cannot read to file","2626");
		}
		finally {
			try {
				if (bis != null) {
					bis.close();
					bis = null;
				}
			}
			catch (Exception e) {}
			
			try {
				if (fis != null) {
					fis.close();
					fis = null;
				}
			}
			catch (Exception e) {}
			
			try {
				if (baos != null) {
					baos.close();
					baos = null;
				}
			}
			catch (Exception e) {}			
		}			
	} // public byte[] readAll(String fileName)
	
	
	/**
	 * 세션키로 데이터를 암호화한 후 지정한 포맷으로 변환 함
	 * @param format 출력데이터의 포멧 ( "ZIP_ENCBASE128" 또는 ConvUtil.enc_cnv에서 지원하는 포맷 )
	 * @param data 암호화할 데이터
	 * @return byte[] 암호화된 데이터
	 * @throws INISAFENetException
	 * 
	 */
	@Override
	public byte[] encrypt(String format, byte[] data) throws INISAFENetException{
		log("d","format: " + format);
		log("d","data: " + Hex.dumpHex(data));

		byte[] encData = null;

		try {
			// ZIP_ENCBASE128 compresses before encryption and Base128-encodes after it. Every
			// other format encrypts first and hands the frame to ConvUtil.enc_cnv. decrypt(String,
			// byte[]) applies the matching steps in reverse.
			if (format.equals("ZIP_ENCBASE128")) {
				encData = ConvUtil.enc_cnv("ZIP", data);
				encData = doEncrypt(encData);
				encData = ConvUtil.enc_cnv("ENCBASE128", encData);
			}
			else {
				encData = doEncrypt(data);
				encData = ConvUtil.enc_cnv(format, encData);
			}
			
		}
		catch(INISAFENetException ie) {
			LogUtil.writeStackTrace(exLogger, ie);
			log("e",ie.toString(),ie);
			throw ie;
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","format: " + format);
			
			throw new INISAFENetException("It cannot encrypt","2627");
		}
		
		log("d","encData: " + Hex.dumpHex(encData));

		
		return encData;
	} // public byte[] encrypt(String format, byte[] data)
	
	/**
	 * 세션키로 데이터를 암호화한 후 지정한 포맷으로 변환 함
	 * @param format 출력데이터의 포멧 ( "ZIP_ENCBASE128" 또는 ConvUtil.enc_cnv에서 지원하는 포맷 )
	 * @param certKey 서버 인증서 이름
	 * @param data 암호화할 데이터
	 * @return byte[] 암호화된 데이터
	 * @throws INISAFENetException
	 */
	public byte[] encrypt(String format, String certKey, byte[] data) throws INISAFENetException{
		log("d","format: " + format);
		log("d","certKey: " + certKey);
		log("d","data: " + Hex.dumpHex(data));

		byte[] encData = null;
	
		try {
			// Same format handling, but uses the doEncrypt overload that takes a certificate file
			// name.
			if (format.equals("ZIP_ENCBASE128")) {
				encData = ConvUtil.enc_cnv("ZIP", data);
				encData = doEncrypt(encData,certKey);
				encData = ConvUtil.enc_cnv("ENCBASE128", encData);
			}
			else {
				encData = doEncrypt(data,certKey);
				encData = ConvUtil.enc_cnv(format, encData);
			}
		}
		catch (INISAFENetException ie) {
			LogUtil.writeStackTrace(exLogger, ie);
			log("e","format: " + format);
			log("e","certKey: " + certKey);
			
			throw ie;
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","format: " + format);
			log("e","certKey: " + certKey);
			log("e","KeyExchangeManager :: encrypt(String format,String certKey, byte[] data) :: ");
			throw new INISAFENetException("It cannot encrypt","2628");
		}
		
		return encData;
	} // public byte[] encrypt(String format, String certKey, byte[] data)
	
	/**
	 * 지정한 포맷의 데이터를 변환한 후 복호화 함
	 * @param format 입력데이터의 포멧 ( "DECBASE128_UNZIP" 또는 ConvUtil.dec_cnv에서 지원하는 포맷 )
	 * @param data 복호화할 데이터
	 * @return byte[] 복호화된 데이터
	 * @throws INISAFENetException
	 * 
	 */
	@Override
	public byte[] decrypt(String format, byte[] data) throws INISAFENetException{
		log("d","format: " + format);
		log("d","data: " + Hex.dumpHex(data));

		byte[] decData = null;

		try {
			// DECBASE128_UNZIP decodes, decrypts and then unzips. Every other format is converted
			// by ConvUtil.dec_cnv before decryption.
			if (format.equals("DECBASE128_UNZIP")) {
				decData = ConvUtil.dec_cnv("DECBASE128", data);
				decData = doDecrypt(decData);
				decData = ConvUtil.dec_cnv("UNZIP", decData);
			}
			else {
				decData = ConvUtil.dec_cnv(format, data);
				decData = doDecrypt(decData);
			}
		}
		catch (INISAFENetException ie) {
			LogUtil.writeStackTrace(exLogger, ie);
			log("e","format: " + format);
			log("e","data: " + Hex.dumpHex(data));
			
			throw ie;
		}
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","format: " + format);
			log("e","data: " + Hex.dumpHex(data));
			
			throw new INISAFENetException("It cannot decrypt","2629");
		}

		log("d","decData: " + Hex.dumpHex(decData));
		
		
		return decData;
	} // public byte[] decrypt(String format, byte[] data)

	
	/**
	 * 바이너리 데이터를 Base64 인코딩 하는 함수
	 * @param data Base64 인코딩할 바이너리 데이터
	 * @param wrap line feed 기호 포함 여부 (true : line feed 기호 포함, false : line feed 기호 비포함)
	 * @return Base64 인코딩된 바이너리 데이터
	 * @throws INISAFENetException
	 * 
	 */
	public byte[] base64encode(byte[] data, boolean wrap) throws INISAFENetException {
		try {
			log("d","data: " + Hex.dumpHex(data));
			log("d","wrap: " + wrap);
			
			return Base64Util.encode(data, wrap);
		} 
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","wrap: " + wrap);
			log("e","KeyFixManager :: base64encode error ");
			throw new INISAFENetException("it cannot base64encode.", "2631");
		}
	} // public byte[] base64encode(byte[] data, boolean wrap)
	

	
	/**
	 * Base64 인코딩된 바이너리 데이터를 디코딩 하는 함수
	 * @param data Base64 디코딩할 바이너리 데이터
	 * @return Base64 디코딩된 바이너리 데이터
	 * @throws INISAFENetException
	 * 
	 */
	public byte[] base64decode(byte[] data) throws INISAFENetException {
		try {
			log("d","data: " + Hex.dumpHex(data));
			
			return Base64Util.decode(data);
		} 
		catch (Exception e) {
			LogUtil.writeStackTrace(exLogger, e);
			log("e","KeyFixManager :: base64decode error ");
			throw new INISAFENetException("it cannot base64decode.", "2632");
		}
	} // public byte[] base64decode(byte[] data)		
	
	
	public String setPrivateKeyPassword(String pwd) { 

		// Only the exact values "1" and "true" mean pwd is encrypted; case matters here, unlike in
		// initialize. The clear password is the Encrypt_pw result from byte 20 onward.
		if ((propertyMgr.getPrivateKeyPasswordEnc().equals("1")) || (propertyMgr.getPrivateKeyPasswordEnc().equals("true"))) {
			try{
				if(pwd == null)
					throw new INISAFENetException("privateKey Password is null.. ");
				Encrypt_pw sd = new Encrypt_pw();

				byte[] dec_password = null;

				dec_password = sd.decrypt(sk, iv, pwd.getBytes());
				
				if(dec_password == null)
					throw new INISAFENetException("PrivateKeyPassword decrypt error");
				
				byte[] decpassword = new byte[dec_password.length - 20];
				System.arraycopy(dec_password, 20, decpassword, 0, dec_password.length - 20); 

				propertyMgr.setPrivateKeyPassword(new String(decpassword));
			}catch (Exception e){
				LogUtil.writeStackTrace(exLogger, e);
				log("e",e.toString());
				// On any failure null is returned and the stored password is left unchanged.
				return null;
			}
		} else {
			propertyMgr.setPrivateKeyPassword(pwd);  
		}
		
		// Otherwise returns the value now stored, which is the clear password in the encrypted
		// case.
		return propertyMgr.getPrivateKeyPassword();		
	} // public String setPrivateKeyPassword(String pwd)	
	
	
	public String getCertVerifyDN() {
		return propertyMgr.getCertVerifyDN();
	} // public String getCertVerifyDN()	
	
	
	public void setSessionKeyAlgorithm(String alg) {
		// Changes the algorithm used by both makeSessionKey overloads and by the key rebuilding in
		// the public decryptSessionKey overloads.
		propertyMgr.setKeyGenAlg(alg);
	} // public void setSessionKeyAlgorithm(String alg)	
	
	
	public void setEncryptAlgorithm(String alg) {
		// Changes the symmetric cipher for message data, encrypt_data and the public-key exchange
		// package alike.
		propertyMgr.setDataEncryptAlg(alg);
	} // public void setEncryptAlgorithm(String alg)
	
	public void setSessionEncryptAlgorithm(String alg) {
		// Writes the same sessionKeyEncryptAlg setting as setSecureSessionKeyEncAlgorithm. Only
		// the public encryptSessionKey and decryptSessionKey overloads read it.
		propertyMgr.setSessionKeyEncryptAlg(alg);
	} // public void setSessionEncryptAlgorithm(String alg)
	
	public void setSecureSessionKeyEncAlgorithm(String alg) {
		propertyMgr.setSessionKeyEncryptAlg(alg);
	} // public void setSecureSessionKeyEncAlgorithm(String alg)
	
	
	public void setSecureSessionKeyHashAlgorithm(String alg) {
		// Takes effect only in the public session-key overloads; doEncrypt and doDecrypt keep
		// their per-version hashes.
		secure_hashAlg = alg;
	} // public void setSecureSessionKeyHashAlgorithm(String alg)
	
	
	public void setServerCertType(String type) {
		propertyMgr.setServerCertType(type);
	} // public void setServerCertType(String type)	
	
	
	/** 서버에 사용될 인증서 */
	/**
	 * 서버의 인증서를 설정 함
	 * @param serverCertStream 인증서 binary stream
	 */	
	
	public void setServerCert(InputStream serverCertStream) {
		try {
			// Stores both the certificate and its public key as the remote peer's. On failure the
			// stack trace is printed and the previous values stay.
			X509Certificate certs = x509CertificateInfo.loadCertificate(serverCertStream);
			
			propertyMgr.setRemoteCertificate(certs);
			propertyMgr.setRemotePublicKey(certs.getPublicKey());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	} // public void setServerCert(InputStream serverCertStream)
	
	/**
	 * 서버의 인증서를 설정 함
	 * @param serverCertbin 공개키가 포함된 인증서 binary 값
	 */
	
	public void setServerCert(byte[] serverCertbin) {
		try {
			// Same as the stream overload, for certificate bytes already in memory.
			X509Certificate certs = x509CertificateInfo.loadCertificate(serverCertbin);
			
			propertyMgr.setRemoteCertificate(certs);
			propertyMgr.setRemotePublicKey(certs.getPublicKey());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	} // public void setServerCert(byte[] serverCertbin)
	
	
	/**
	 * 서버의 공개키를 설정 함
	 * @param serverPublicKey 서버 공개키 구조체
	 */
	
	public void setServerPublicKey(PublicKey serverPublicKey) {
		try {
			propertyMgr.setRemotePublicKey(serverPublicKey);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	} // public void setServerPublicKey(PublicKey serverPublicKey)	
	
	
	
	public void setPrivateKeyType(String type) {
		propertyMgr.setPrivateKeyType(type);
	} // public void setPrivateKeyType(String type)
	
	/**
	 * Private Key를 설정함
	 * @param privateKeyStream private key binary stream
	 * @param pwd Private Key의 비밀번호 (privateKeyPasswordEnc 설정 시 암호화된 비밀번호)
	 */
	
	public void setPrivateKey(InputStream privateKeyStream, String pwd) {
		try {
			int size = privateKeyStream.available();
			
			if(size> Integer.MAX_VALUE ){
				throw new Exception("파일의 크기가 최대 사이즈를 초과했습니다.input length="+privateKeyStream.available()+", IntegerMax length="+Integer.MAX_VALUE);
			}
			
			// Reads the whole stream in 1024-byte chunks; an empty stream is rejected before any
			// key is parsed.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int read_i;
			while((read_i = privateKeyStream.read(buf)) != -1)
				bao.write(buf, 0, read_i);
			byte[] binPrivateKey = bao.toByteArray();
			if(binPrivateKey.length == 0)
				throw new Exception("PrivateKey is empty..");
			
			
			// With the setting "1" or "true", pwd is decrypted with Encrypt_pw and its first 20
			// bytes are dropped before the key is loaded.
			if (propertyMgr.getPrivateKeyPasswordEnc().equals("1")||propertyMgr.getPrivateKeyPasswordEnc().equals("true")){//privateKeyPasswordEnc 설정에서 암호화된 password인지 확인해서 암호 값 초기화
				try {
					if(pwd == null)
						throw new INISAFENetException("privateKey Password is null.. ");
					Encrypt_pw sd = new Encrypt_pw();

					byte[] dec_password = null;

					dec_password = sd.decrypt(sk, iv, pwd.getBytes());
					
					if(dec_password == null)
						throw new INISAFENetException("PrivateKeyPassword decrypt error");
					
					byte[] decpassword = new byte[dec_password.length - 20];
					System.arraycopy(dec_password, 20, decpassword, 0, dec_password.length - 20); 
					
					pwd = new String(decpassword); 
					
				} catch (Exception e){
					LogUtil.writeStackTrace(exLogger, e);
					log("e",e.toString(),e);
					throw new INISAFENetException("private key password decrypt error" ,"2545");
				}
			}
			// The key bytes and clear password go to INIHandlerKeyPair, and the parsed key becomes
			// the local private key in propertyMgr.
			PrivateKey key = INIHandlerKeyPair.loadPrivateKey(binPrivateKey, pwd);
			
			propertyMgr.setLocalPrivateKey(key);
		}
		catch (Exception e) {
			// Every failure, including the 2545 password error, is only printed. No exception
			// reaches the caller, and the previous private key stays set.
			e.printStackTrace();
		}
	} // public void setPrivateKey(InputStream privateKeyStream, String pwd)
	
	/**
	 * Private Key를 설정함
	 * @param binPrivateKey private key binary 형식
	 * @param pwd Private Key의 비밀번호
	 */
	
	public void setPrivateKey(byte[] binPrivateKey, String pwd) {
		try {
			// pwd is used as given; this overload never decrypts it, whatever
			// privateKeyPasswordEnc says.
			PrivateKey priKey = INIHandlerKeyPair.loadPrivateKey(binPrivateKey, pwd);
			propertyMgr.setLocalPrivateKey(priKey);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	} // public void setPrivateKey(byte[] binPrivateKey, String pwd)
	
	
	/**
	 * 암호 알고리즘 변경 모드를 설정함
	 * @param flag 변경여부
	 */
	
	public void setChangeCryptoMode(boolean flag) {
		if (flag) {
			// INISAFECore.setChangeMode is a static call, so the mode is not tied to this
			// instance.
			INISAFECore.setChangeMode(true);
		}
		else {
			INISAFECore.setChangeMode(false);
		}
	} // public void setChangeCryptoMode(boolean flag)
	
	/**
	 * IV 값을 설정 함
	 * @param iv IV 값
	 */
	
	public void setIvParameter(String iv) {
		// The string becomes IV bytes through the platform default charset; e.g. a 16-character
		// ASCII string gives 16 bytes.
		IV_SPEC = iv.getBytes();
	} // public void setIvParameter(String iv)

	
	public void setIvParameter(byte[] iv) {
		// Stores the caller's array itself, so later changes to it change the IV. The byte[]
		// constructors clone it instead.
		IV_SPEC = iv;
	} // public void setIvParameter(byte[] iv)	


	/** 서버에 사용될 인증서 */
	/**
	 * 서버의 인증서를 설정 함
	 * @param path 인증서 파일 경로
	 */
	
	public void setServerCert(String path) {
		// Stores the path in propertyMgr's clientCertFile setting.
		propertyMgr.setClientCertFile(path);
	} // public void setServerCert(String path)	
	

	/** 클라이언트에 사용될 개인키 */
	/**
	 * Private Key를 설정함
	 * @param path Private Key Path
	 */
	
	public void setPrivateKey(String path) {
		// Only records the path in propertyMgr; no key is loaded here.
		propertyMgr.setPrivateKeyFile(path);
	} // public void setPrivateKey(String path)

	
	/**
	 * PrivateKey Password Enc 설정값
	 * @param encPassword PrivateKey Password 설정값(Enc Y Or N 일 경우 값이 각각 1 또는 0 임.)
	 */
	
	public void setPrivateKeyPasswordEnc(String encPassword) {
		// The values "1" and "true" make initialize, setPrivateKey(InputStream, String) and
		// setPrivateKeyPassword treat passwords as encrypted.
		propertyMgr.setPrivateKeyPasswordEnc(encPassword);
	} // public void setPrivateKeyPasswordEnc(String encPassword)
	
	/**
	 * Disguise Mode 설정
	 * @param mode
	 */
	
	public void setDisguiseMode(boolean mode) {
		propertyMgr.setDisguiseMode(mode);
	}
	/**
	 * 키암호화 프로토콜 버전
	 * @param version
	 */
	
	public void setKeyExVersion(String version) {
		// doDecrypt overwrites this setting with the version found in each incoming frame.
		propertyMgr.setKXProtocolVersion(version);
	} // public void setKeyExVersion(String version)
	
	/**
	 * INISAFE Net의 로그를 지정한 스트림으로 출력하도록 설정 한다.
	 * @param flag 사용 여부
	 * @param level 로그 레벨( All | debug | info | warn | error | fatal | off)
	 * @param out 로그 출력 스트림
	 */
	public void setOtherLogger(boolean flag, String level, OutputStream out) {
		// Each of the three logging setters clears the inherited isAndroid flag before changing
		// its own output.
		this.isAndroid = false;
		isOtherLogUse = flag;
		logs = new OtherLogUtil(level, out);
	}
	 
	/**
	 * INISAFE Net의 로그를 표준 출력으로 출력할지 설정 한다.
	 * @param flag 사용 여부
	 */
	public void setSystemOut(boolean flag) {
		this.isAndroid = false;
		// isSystemOut is inherited state, read by the inherited log helpers.
		isSystemOut = flag;
	}


	/**
	 * INISAFE Net의 상세 log 기능에 대해서 log 세팅 및 파일 경로를 설정 한다.
	 * @param level 로그 레벨( All | debug | info | warn | error | fatal | off)
	 * @param logPath 로그 파일 풀 명
	 */

	public void setLogger(String level, String logPath) {
		this.isAndroid = false;
		// Configures the package logger with a daily rolling file appender at logPath; e.g. level
		// "debug" becomes "debug,rolling". PropertyConfigurator.configure applies this to the
		// logging system, not only to this instance.
		Properties prop = new Properties();
		
		prop.setProperty("inilog4j.logger.com.lordara.inisafenet", level + ",rolling");
		
		prop.setProperty("inilog4j.appender.rolling","com.lordara.inibase.logger.DailyRollingFileAppender");
		prop.setProperty("inilog4j.appender.rolling.layout","com.lordara.inibase.logger.PatternLayout");
		prop.setProperty("inilog4j.appender.rolling.layout.ConversionPattern","[%d{ABSOLUTE} %p] %c(%t:%L) -%m%n");
		prop.setProperty("inilog4j.appender.rolling.DatePattern","'.'yyyy-MM-dd");
		prop.setProperty("inilog4j.appender.rolling.Append","true");
		prop.setProperty("inilog4j.appender.rolling.File",logPath);
		
		PropertyConfigurator.configure(prop);
	}	// public void setLogger(String level, String logPath) 
	
	
	static{
		try{
			// Versions are compared as digit strings with the dots removed, so "4.0.4" becomes
			// 404. A part that cannot be parsed lands in the catch, which prints an installation
			// notice instead.
			String cryptoV = INISAFECore.getCryptoVersion().replaceAll("\\.","");
			String pkiV = INISAFECore.getPKIVersion().replaceAll("\\.","");
			String coreV = INISAFECore.getVersion().replaceAll("\\.","");
			
			int cryptoVersion = Integer.parseInt(cryptoV);
			int pkiVersion = Integer.parseInt(pkiV);
			int coreVersion = Integer.parseInt(coreV);
			
			// Falling below any minimum only prints a notice; class loading still succeeds.
			if((cryptoVersion < 404)||(pkiVersion < 114)||(coreVersion < 213)){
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
		}catch(Exception e){
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}
		// Runs on every class load, whatever the result of the check above.
		INISAFENetVersion.printVersion("KeyExchangeManager");
	}	
	
	
	/**
	 * Set by encryptSessionKey(byte[], boolean) and encryptSessionKeyFormat(String, int). The
	 * one-argument encrypt_data overloads encrypt with it.
	 */
	public SecretKey secKey = null;
	/**
	 * Set by the public decryptSessionKey overloads, decrypt_data(byte[], byte[], String) and
	 * decrypt_data_without_compress. decrypt_data(byte[]) needs it set beforehand.
	 */
	public SecretKey dec_secKey = null;
	
	/**
	 * Its BASE64_LF_FLAG is kept in step with propertyMgr by setBase64LineFeedFlag.
	 */
	ConvUtil cu = new ConvUtil();
	
	
	public byte[] encryptSessionKey(SecretKey sk, String certpath) throws INISAFENetException{
		byte[] encSK = null;
		
		try{
			// Wraps the caller's key with the configurable session-key cipher and secure_hashAlg,
			// and passes certpath to the inherited encryptPublicKey. Failures are logged and null
			// is returned instead of an exception.
			int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);

			encSK = super.encryptPublicKey(algId, propertyMgr.getHSMClientCertLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, sk.getEncoded(), true,certpath);
			
			if(propertyMgr.isSessionKeyBase64())
				encSK = Base64Util.encode(encSK, propertyMgr.getBASE64_LF_FLAG());
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return encSK;
	}
	
	public byte[] encryptSessionKey(String certpath) throws INISAFENetException{
		byte[] encSK = null;
		
		try{
			
			// Reads the certificate file and defers to encryptSessionKey(byte[]); a read failure
			// returns null.
			byte[] bcert = getBinaryFile(certpath);
			encSK = encryptSessionKey(bcert);
	
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return encSK;
	}
		
	public byte[] encryptSessionKey(byte[] cert) throws INISAFENetException{
		byte[] encSK = null;

		try{
			// Takes the Base64 choice from the sessionKeyBase64 setting.
			boolean isB64 = propertyMgr.isSessionKeyBase64();
			encSK = encryptSessionKey(cert, isB64);
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
			
		return encSK;
	}
	
	public byte[] encryptSessionKey(byte[] cert,boolean b64) throws INISAFENetException{
		byte[] encSK = null;

		try{
			// Makes a new session key and keeps it in secKey, so encrypt_data can use it after the
			// wrapped key has been sent.
			secKey = makeSessionKey();
			
			// The peer certificate bytes set the remote public key that encryptReceivedPublicKey
			// wraps with.
			super.setRemoteCertPublicKey(cert);
			
			int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			
			encSK = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, secKey.getEncoded());
			
			// Requesting Base64 also turns the sessionKeyBase64 setting on, so later
			// decryptSessionKey calls on this instance decode Base64 first.
			if(b64){
				propertyMgr.setSessionKeyBase64(true);
				encSK = Base64Util.encode(encSK, propertyMgr.getBASE64_LF_FLAG());
			}
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return encSK;
	}


	public void decryptSessionKey(byte[] encsk, String prikeypath) throws INISAFENetException{
		byte[] decSK = null;
		
		try{
			// Base64 is undone first when sessionKeyBase64 is set. The unwrapped bytes become
			// dec_secKey under the configured key algorithm.
			if(propertyMgr.isSessionKeyBase64())
				encsk = Base64Util.decode(encsk);
			
			int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			decSK = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, encsk, true, prikeypath);
			
			dec_secKey = inicipher.Symmetric_makeSessionKey(decSK, propertyMgr.getKeyGenAlg());
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			throw new INISAFENetException("It cannot decrypt a session key with private key","2619",e);
		}
	}

	public void decryptSessionKey(byte[] encsk, byte[] prikeybin) throws INISAFENetException{
		byte[] decSK = null;
		
		try{
			// Same steps as the path overload, with the private key given as bytes; failures are
			// thrown as code 2619 with the cause attached.
			if(propertyMgr.isSessionKeyBase64())
				encsk = Base64Util.decode(encsk);
				
			int algId = super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			decSK = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg, encsk, true, prikeybin);
			
			dec_secKey = inicipher.Symmetric_makeSessionKey(decSK, propertyMgr.getKeyGenAlg());
		}catch(Exception e){
			e.printStackTrace();
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			throw new INISAFENetException("It cannot decrypt a session key with private key","2619",e);
		}
	}



	/**
	 * Writes the wrapped key as a 4-byte big-endian count of the bytes that follow, then lines of
	 * datalen bytes each ending in "\n". The first line holds only datalen - 4 key bytes so that
	 * it and the count fill datalen, and the last line is filled with '.' bytes (0x2E).
	 */
	public byte[] encryptSessionKeyFormat(String certpath, int datalen){
		byte[] sk_ftp_format = null;
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		int t_len = -1;
		int sk_len = -1;
		int leng = -1;
		byte[] dt = null;
		byte[] pad = null;
		byte[] sk = null;
		
		try{
			// The call chain through encryptSessionKey(byte[], boolean) assigns secKey again, so
			// secKey afterwards holds the key that was just wrapped.
			if(secKey == null){
				secKey = makeSessionKey();
				log("d","makeSessionKey run.");
			}
			
			sk = encryptSessionKey(certpath);
			log("d","암호화된 세션키 : "+Hex.dumpHex(sk));

			// If wrapping failed, sk is null and this line throws, so the method logs the error
			// and returns null.
			sk_len = sk.length;
			// 쓰는 줄 수: 첫 줄, 여러 줄이면 그 뒤의 꽉 찬 줄과 '.'으로 채운 마지막 줄
			leng = 1;
			
			// Example: datalen 64 and a 172-byte key give (172+4)/64 = 2 extra lines, so leng is
			// 3.
			if(sk_len+4 > datalen)
				leng += (sk_len+4) / datalen;

			// t_len counts every byte after the count itself. Continuing the example, 65*3 - 4 =
			// 191: 60 key bytes plus "\n", 64 bytes plus "\n", then 48 bytes, 16 dots and "\n",
			// which is 61+65+65.
			t_len = (datalen+1) * leng - 4;
		
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			
			int tmp = 0;
			int i = 0;

			if (sk_len+4 > datalen ){
				dt = new byte[datalen-4];
				dos.writeInt(t_len);
				log("d","암호화된 세션키 길이 : "+t_len);				
				System.arraycopy(sk, i, dt, 0, datalen-4);
				dos.write(dt);	
				dos.write("\n".getBytes());
				
				// 남은 데이터가 한 줄보다 짧아지면 '.'으로 채운 마지막 줄을 쓰고 끝냄
				for (i=datalen-4; ; ){
					dt = new byte[datalen];
					
					if (sk_len-i >= datalen){
						System.arraycopy(sk, i, dt, 0, datalen);
						dos.write(dt);
						dos.write("\n".getBytes());
						i += datalen;
					}else{
						dt = new byte[sk_len-i];
						tmp = datalen - (sk_len-i);
						
						System.arraycopy(sk, i, dt, 0, sk_len-i );
						dos.write(dt);	
						
						pad = new byte[tmp];
						
						for(int k=0;k<tmp;k++)
							pad[k] = (byte)0x2E;
						
						dos.write(pad);
						dos.write("\n".getBytes());
						break;
					}
				}
			}else{
				dt = new byte[sk_len];
				dos.writeInt(t_len);
				log("d","암호화된 세션키 길이 : "+t_len);
				
				System.arraycopy(sk, i, dt, 0, sk_len);
				dos.write(dt);		
				
				// One-line case, e.g. datalen 64 and a 44-byte key: count 61, then 44 key bytes,
				// 16 dots and "\n".
				tmp = datalen - (sk_len+4);
				
				pad = new byte[tmp];
				
				for(int k=0; k < tmp;k++)
					pad[k] = (byte)0x2E;
				
				dos.write(pad);
				dos.write("\n".getBytes());
			}
			
			dos.flush();
			sk_ftp_format = bao.toByteArray();

			log("d","암호화된 세션키 데이터(BC 포맷) : "+Hex.dumpHex(sk_ftp_format));
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}finally{
			if(bao != null){
				try{
					bao.close();
				}catch(IOException ie){}
			}
			
			if(dos != null){
				try{
					dos.close();
				}catch(IOException ie){}
			}
		}
		
		return sk_ftp_format;
	}

	
	
	/**
	 * Same line layout as encryptSessionKeyFormat(String, int), for a key the caller has already
	 * wrapped.
	 */
	public byte[] encryptSessionKeyFormat(byte[] sk, int datalen){
		byte[] sk_ftp_format = null;
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		int t_len = -1;
		int sk_len = -1;
		int leng = -1;
		byte[] dt = null;
		byte[] pad = null;
		
		try{
			sk_len = sk.length;
			// 쓰는 줄 수: 첫 줄, 여러 줄이면 그 뒤의 꽉 찬 줄과 '.'으로 채운 마지막 줄
			leng = 1;
			
			if(sk_len+4 > datalen)
				leng += (sk_len+4) / datalen;

			t_len = (datalen+1) * leng - 4;
		
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			
			int tmp = 0;
			int i = 0;

			if (sk_len+4 > datalen ){
				dt = new byte[datalen-4];
				dos.writeInt(t_len);
				log("d","암호화된 세션키 길이 : "+t_len);				
				System.arraycopy(sk, i, dt, 0, datalen-4);
				dos.write(dt);
				dos.write("\n".getBytes());
				
				// 남은 데이터가 한 줄보다 짧아지면 '.'으로 채운 마지막 줄을 쓰고 끝냄
				for (i=datalen-4; ; ){
					dt = new byte[datalen];
					
					if (sk_len-i >= datalen){
						System.arraycopy(sk, i, dt, 0, datalen);
						dos.write(dt);
						dos.write("\n".getBytes());
						i += datalen;
					}else{
						dt = new byte[sk_len-i];
						tmp = datalen - (sk_len-i);
						
						System.arraycopy(sk, i, dt, 0, sk_len-i );
						dos.write(dt);	
						
						pad = new byte[tmp];
						
						for(int k=0;k<tmp;k++)
							pad[k] = (byte)0x2E;
						
						dos.write(pad);
						dos.write("\n".getBytes());
						break;
					}
				}
			}else{
				dt = new byte[sk_len];
				dos.writeInt(t_len);
				log("d","암호화된 세션키 길이 : "+t_len);				
				System.arraycopy(sk, i, dt, 0, sk_len);
				dos.write(dt);	
				
				tmp = datalen - (sk_len+4);
				
				pad = new byte[tmp];
				
				for(int k=0; k < tmp;k++)
					pad[k] = (byte)0x2E;
				
				dos.write(pad);
				dos.write("\n".getBytes());
			}
			
			dos.flush();
			sk_ftp_format = bao.toByteArray();
			log("d","암호화된 세션키 데이터(BC 포맷) : "+Hex.dumpHex(sk_ftp_format));
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}finally{
			if(bao != null){
				try{
					bao.close();
				}catch(IOException ie){}
			}
			
			if(dos != null){
				try{
					dos.close();
				}catch(IOException ie){}
			}
		}
		
		return sk_ftp_format;
	}

	
	public byte[] encrypt_data(String data, SecretKey sk) throws INISAFENetException{
		// The string becomes bytes through the platform default charset.
		return encrypt_data(data.getBytes(), sk);
	}
	

	
	/**
	 * Zips the data, encrypts it with the given key and IV_SPEC, then Base128-encodes it;
	 * decrypt_data undoes the three steps in reverse. Any failure is logged and null is returned.
	 */
	public byte[] encrypt_data(byte[] data, SecretKey sk) throws INISAFENetException{
		byte[] ret = null;
		byte[] zip = null;
		byte[] encdata = null;
		
		try{
			//zip Data
			ZipUtil zu = new ZipUtil();
			zip = zu.zipData(data);
			log("d","데이터 압축 : "+Hex.dumpHex(zip));
			//encrypt Data
			encdata = inicipher.Symmetric_encrypt(sk, IV_SPEC,propertyMgr.getDataEncryptAlg(),zip);
			log("d","암호화된 압축 데이터 : "+Hex.dumpHex(encdata));
			//b128 encoding
			int msgLen = encdata.length;
			
			// With Base128 padding on, Base128Util.encode is given the original data length
			// instead of the ciphertext length.
			if(propertyMgr.isBase128Padding())
				msgLen = data.length;
			
			ret = Base128Util.encode(encdata, msgLen);
			log("d","Base128인코딩된 암호화된 압축 데이터 : "+Hex.dumpHex(ret));
		}catch (INISAFENetException e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return ret;
	}

	public byte[] encrypt_data(String data) throws INISAFENetException{
		// Uses secKey, so encryptSessionKey(byte[], boolean) or encryptSessionKeyFormat must have
		// made a key first.
		return encrypt_data(data, secKey);
	}
	
	public byte[] encrypt_data(byte[] data) throws INISAFENetException{
		return encrypt_data(data, secKey);
	}
	

	public byte[] decrypt_data(byte[] encdata) throws INISAFENetException{
		byte[] b128dec = null;
		byte[] unzip = null;
		byte[] decdata = null;
		
		try{
			//b128 decoding
			b128dec = Base128Util.decode(encdata);
			log("d","Base128디코딩된 데이터 : "+Hex.dumpHex(b128dec));

			//dec data
			decdata = inicipher.Symmetric_decrypt(dec_secKey, IV_SPEC,propertyMgr.getDataEncryptAlg(),b128dec);
			log("d","복호화된  데이터 : "+Hex.dumpHex(decdata));
			
			//unzip code
			ZipUtil zu = new ZipUtil();
			unzip = zu.unZipData(decdata);
			log("d","압축 푼  데이터 : "+Hex.dumpHex(unzip));
		}catch(INISAFENetException e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return unzip;
	}

	public byte[] decrypt_data(byte[] encdata, byte[] encsk, String keypath) throws INISAFENetException{
		byte[] b128dec = null;
		byte[] unzip = null;
		byte[] decdata = null;
		try{
			// With no key path, encsk is taken as raw key bytes. With a path, it is unwrapped with
			// that private key file. Either way dec_secKey is replaced and kept for later
			// decrypt_data(byte[]) calls.
			if(keypath == null)
				dec_secKey = makeSessionKey(encsk);
			
			if(keypath != null){
				decryptSessionKey(encsk, keypath);
				log("d","decryptSessionKey run.");
			}
			
			//b128 decoding
			b128dec = Base128Util.decode(encdata);
			log("d","Base128디코딩된 데이터 : "+Hex.dumpHex(b128dec));
			//dec data
			decdata = inicipher.Symmetric_decrypt(dec_secKey, IV_SPEC,propertyMgr.getDataEncryptAlg(),b128dec);
			log("d","복호화된  데이터 : "+Hex.dumpHex(decdata));
			
			//unzip code
			ZipUtil zu = new ZipUtil();
			unzip = zu.unZipData(decdata);
			log("d","압축 푼  데이터 : "+Hex.dumpHex(unzip));
		}catch(INISAFENetException e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return unzip;
	}

	public byte[] encrypt_data_without_compress(String data, byte[] sessionKey) throws INISAFENetException{
		byte[] ret = null;
		byte[] encdata = null;
		
		try{
			// sessionKey here holds raw key bytes, not a wrapped key. The output is Base64 text
			// with no compression step.
			SecretKey enc_secKey = makeSessionKey(sessionKey);
			
			//encrypt Data
			encdata = inicipher.Symmetric_encrypt(enc_secKey, IV_SPEC,propertyMgr.getDataEncryptAlg(),data.getBytes());
			log("d","암호화 데이터 : "+Hex.dumpHex(encdata));
			//b64 encoding
			ret = Base64Util.encode(encdata);
			log("d","Base64인코딩된 암호화된 데이터 : "+Hex.dumpHex(ret));
		}catch (INISAFENetException e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return ret;
	}
	
	public byte[] decrypt_data_without_compress(byte[] encdata, byte[] encsk, String keypath) throws INISAFENetException{
		byte[] b64dec = null;
		byte[] decdata = null;
		
		try{
			// Key handling is the same as in decrypt_data(byte[], byte[], String); only the Base64
			// decoding and the missing unzip step differ.
			if(keypath == null)
				dec_secKey = makeSessionKey(encsk);
						
			if(keypath != null){
				decryptSessionKey(encsk, keypath);
				log("d","decryptSessionKey run.");
			}
						
			//b64 decoding
			b64dec = Base64Util.decode(encdata);
			log("d","Base64디코딩된 데이터 : "+Hex.dumpHex(b64dec));
			//dec data
			decdata = inicipher.Symmetric_decrypt(dec_secKey, IV_SPEC,propertyMgr.getDataEncryptAlg(),b64dec);
			log("d","복호화된  데이터 : "+Hex.dumpHex(decdata));
		}catch(INISAFENetException e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
		}
		
		return decdata;
	}

	
	public PublicKey loadPublicKey(String pubkeypath) throws INISAFENetException{
		FileInputStream fis = null;
		RSAPublicKey pk = null;
		
		try{
			// Reads available() bytes in one read and parses them as PEM text in the platform
			// default charset.
			fis = new FileInputStream(pubkeypath);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			
            pk = INIHandlerKeyPair.decodePemPubKey(new String(bytes));
	        
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
			throw new INISAFENetException("loadPublicKey:Exception:["+e.getMessage()+"]");
		}finally{
			 if (fis != null) {
				 try{
					 fis.close();
				 }catch(IOException ie){}
			 }
		}
		
		return pk;
	}
	
	public PublicKey loadPublicKey(byte[] pubkey) throws INISAFENetException{
		RSAPublicKey pk = null;
		
		try{	
			// The bytes are parsed as PEM text in the platform default charset.
			pk = INIHandlerKeyPair.decodePemPubKey(new String(pubkey));
	        
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			
			throw new INISAFENetException("loadPublicKey:Exception:["+e.getMessage()+"]");
		}
		
		return pk;
	}
		
	public PrivateKey loadPrivateKey(String privkeypath) throws INISAFENetException{
		FileInputStream fis = null;
		PrivateKey priv = null;
		
		try{
			// The PEM block must carry the label "RSA PRIVATE KEY"; it is converted to DER before
			// decoding.
			fis = new FileInputStream(privkeypath);
			
			byte[] bytes = new byte[fis.available()];
	        fis.read(bytes);
	        byte[] der = convertPEMToDER(bytes, "RSA PRIVATE KEY");
	        priv = INIHandlerKeyPair.decodeRSAPrivateKey(der);
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			throw new INISAFENetException("loadPrivateKey:Exception:["+e.getMessage()+"]");
		}finally{
			if (fis != null) {
				try{
					fis.close();
				}catch(IOException ie){}
			}
		}
		
		return priv;
	}
	
	public PrivateKey loadPrivateKey(byte[] privkey) throws INISAFENetException{
		PrivateKey priv = null;
		
		try{
			// Same label and DER conversion as the file overload, for bytes already in memory.
			byte[] der = convertPEMToDER(privkey, "RSA PRIVATE KEY");
	        priv = INIHandlerKeyPair.decodeRSAPrivateKey(der);
		}catch(Exception e){
			LogUtil.writeStackTrace(exLogger, e);
			log("e",e.toString());
			throw new INISAFENetException("loadPrivateKey:Exception:["+e.getMessage()+"]");
		}
		
		return priv;
	}
	
	
	
	public void setIsSecureRandom(boolean isSecureRandom){
		propertyMgr.setIsSecureRandom(isSecureRandom);
	}
	
	public byte[] getSessionKey(){
		// Returns the internal array itself: the raw bytes of the key used by the last
		// doEncrypt(byte[]) or doDecrypt.
		return sessionKey;
	}
	
	public void setCheckIntegrity(String flag){
		// Encryption adds a digest unless the value is "N". Decryption without random padding, and
		// the public-key exchange, check one only for "Y". Both comparisons ignore case.
		propertyMgr.setCheckIntegrity(flag);
	}
	
	public void setRandomPadLenth(String len){
		// Parsed with Integer.parseInt, so a non-numeric string throws NumberFormatException.
		propertyMgr.setRandomPadLen(Integer.parseInt(len));
	}
	
	public void setEncodingFlag(String encodingFlag){
		// Becomes the format used by encrypt(byte[]), decrypt(byte[]) and encrypt(byte[], String).
		propertyMgr.setEncodingFlag(encodingFlag);
	}
	
	public void setBase64LineFeedFlag(boolean flag){
  		propertyMgr.setBASE64_LF_FLAG(flag);
  		// Both copies of the flag are set, so propertyMgr and cu wrap Base64 output alike.
  		cu.BASE64_LF_FLAG = flag;
  	}
  	
	public byte[] getIv(){
		// Returns IV_SPEC itself, not a copy.
		return IV_SPEC;
	}

	private void initAdvenceKey(byte[] advRnd) throws INISAFENetException{
		try{
			String tranSalt = propertyMgr.getTranCertEncSalt();
			// When the salt setting differs from the built-in literal, it is stored encrypted.
			// Encrypt_pw decrypts it and the first 20 bytes are dropped, as with the private key
			// password.
			if(!"EXCHANGESALT!@#".equals(propertyMgr.getTranCertEncSalt())){
				Encrypt_pw sd = new Encrypt_pw();
	
				byte[] decSalt = null;
				decSalt = sd.decrypt(sk, iv, tranSalt.getBytes());
				
				if(decSalt == null)
					throw new INISAFENetException("TranCertEncSalt decrypt error");
				
				byte[] tmpSalt = new byte[decSalt.length - 20];
				System.arraycopy(decSalt, 20, tmpSalt, 0, decSalt.length - 20); 
	
				tranSalt = new String(tmpSalt);
			}
			
			exLogger.debug("01. Create Random("+advRnd.length+") : " + Hex.dumpHex(advRnd));
			INIMessageDigest iniMD = new INIMessageDigest();//Message Digest
			// The MAC key is the SHA256 digest of the salt and the MAC input is the random. Both
			// peers therefore derive the same key only with the same salt and the same random.
			byte[] macKey = iniMD.doDigest( tranSalt , "SHA256");
			INIMAC inimac = new INIMAC();
			// This local secKey is the 32-byte HMAC output, not the SecretKey field of the same
			// name.
			byte[] secKey = inimac.doMac(advRnd, "HMACwithSHA256", macKey);

			// HMAC 결과의 앞 16바이트는 키, 다음 16바이트는 IV
			System.arraycopy(secKey, 0, advKey, 0, 16);
			// HMAC-SHA256 yields exactly 32 bytes, filling the 16-byte key and the 16-byte IV.
			System.arraycopy(secKey, 16, advIv, 0, 16);
			
		}catch(Exception e){
			throw new INISAFENetException("Advance Key initialize  fail","9000",e);
		}
	}  
	     
	public byte[] reqExchangePublicKey() throws INISAFENetException{
		try{
			// Client step one: makes 20 random bytes, derives advKey and advIv from them and
			// returns the bytes to send to the server. setExchangePublicKey must later run on this
			// same instance.
			byte[] rnd = icu.makeSecureRandom(20, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());  
			this.initAdvenceKey( rnd); 
			return rnd;
		}catch (Exception e){
			throw new INISAFENetException("Random create fail","9000",e);
		}
	}    
	
	public byte[] resExchangePubKey(byte[] clientRnd) throws INISAFENetException{ 
		try{
			// Server side: derives the same key from the client's random, then encrypts its PEM
			// public key, followed by its digest when checkIntegrity is "Y".
			this.initAdvenceKey(clientRnd);
			
			byte[] certPub = getServerPemPublicKey();
			byte[] integrity = new byte[0];
			if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")){
				integrity = icu.getDigest(certPub, propertyMgr.getHashAlg());
			}
			int sEncCert = certPub.length;
			int sInte = integrity.length;
			// Example: a 451-byte PEM key with a SHA256 digest gives a 483-byte package before
			// encryption.
			byte[] merged = new byte[sEncCert+sInte];
			
			System.arraycopy(certPub, 0, merged, 0, sEncCert);
			System.arraycopy(integrity, 0, merged, sEncCert, sInte);

			// Encrypts with the configured data cipher under advKey and advIv instead of a session
			// key.
			byte[] encrypted = inicipher.Symmetric_encrypt(advKey, advIv, propertyMgr.getDataEncryptAlg(), merged);
			
			exLogger.debug("- Advance ALG : " + propertyMgr.getDataEncryptAlg());

			exLogger.debug("- public key(Hex Cert) : " + Hex.dumpHex(certPub));
			exLogger.debug("- public key(String Cert) : " + new String(certPub));
			exLogger.debug("- integrity value : " + Hex.dumpHex(integrity));
			exLogger.debug("- merged : " + Hex.dumpHex(merged));
			exLogger.debug("- Encrypted Cert PublicKey : " + Hex.dumpHex(encrypted));
			
			return encrypted;
			
		}catch(Exception e){
			e.printStackTrace();
			throw new INISAFENetException("Certificate read fail","9000",e);
		}
	}

	public void setExchangePublicKey(byte[] encPack) throws INISAFENetException{
		try{
			// Client step two: decrypts the server package with the advKey and advIv set by
			// reqExchangePublicKey.
			byte[] decCertPack = inicipher.Symmetric_decrypt(advKey, advIv, propertyMgr.getDataEncryptAlg(), encPack);
			byte[] decCertPub;
			if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")){
				
				
				// The digest length comes from this fixed table, and an unlisted algorithm is
				// taken as 16 bytes. The comparison passes only if that length equals what
				// icu.getDigest produces.
				int hashLen;
				if("HAS160".equalsIgnoreCase(propertyMgr.getHashAlg())){
					hashLen = 20;
				}else if("SHA1".equalsIgnoreCase(propertyMgr.getHashAlg())){
					hashLen = 20;
				}else if("SHA224".equalsIgnoreCase(propertyMgr.getHashAlg())){
					hashLen = 28;
				}else if("SHA256".equalsIgnoreCase(propertyMgr.getHashAlg())){
					hashLen = 32;
				}else if("SHA384".equalsIgnoreCase(propertyMgr.getHashAlg())){
					hashLen = 48;
				}else if("SHA512".equalsIgnoreCase(propertyMgr.getHashAlg())){
					hashLen = 64;
				}else{
					hashLen = 16;
				}
				
				int packLen = decCertPack.length;
				byte[] integrity = new byte[hashLen]; 
				decCertPub = new byte[packLen - hashLen];
				
				// The digest is the last hashLen bytes, matching resExchangePubKey, which appends
				// it after the key.
				System.arraycopy(decCertPack, decCertPack.length-hashLen, integrity, 0, hashLen);
				System.arraycopy(decCertPack, 0, decCertPub, 0, packLen - hashLen);
				
				//check integrity
				byte[] pre_digest_data = new byte[hashLen];
				pre_digest_data = icu.getDigest(decCertPub, propertyMgr.getHashAlg());
				if(Arrays.equals(pre_digest_data, integrity)){
					exLogger.debug("Success Integrity Check..");
				}else{
					exLogger.error("Fail Integrity Check..");
					throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(integrity));
				}
			}else{
				decCertPub = decCertPack;
			}
			exLogger.debug("- Decrypted Cert PublicKey(b64) : " + new String(Base64Util.encode(decCertPub)));
			exLogger.debug("- Decrypted ALG : " + propertyMgr.getDataEncryptAlg());
			
			// The checked PEM key bytes become the inherited certificate public key for later
			// encryption.
			super.setCertPublicKey(decCertPub);
			
		}catch(Exception e){
			e.printStackTrace();
			// Every failure, including the integrity mismatch above, is rethrown as code 9000 with
			// the cause attached.
			throw new INISAFENetException("Certificate set fail","9000",e);
		}
	}
}
