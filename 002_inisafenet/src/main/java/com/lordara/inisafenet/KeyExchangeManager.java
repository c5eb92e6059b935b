package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMAC;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.FileHandler;
import com.lordara.core.util.StringUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.logger.NetLogger;
import com.lordara.inisafenet.setting.KeyTools;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.Base128Util;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.Encrypt_pw;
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
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * <p> 키교환 프로토콜과 암호화를 수행하는 클래스
 */

public class KeyExchangeManager extends NetManagerIF{

	/**
	 * <p> secure 키교환 전송시, 서버에게 보낼 전송데이터를 공개키로 암호화하기 위한 해쉬 알고리즘
	 * <p> Secure 키교환 모드를 사용하기 위해서는 이 값을 설정해야 한다.
	 * 아래의 값을 설정 가능하다.
	 * <li> "SHA1"
	 * <li> "SHA224"
	 * <li> "SHA256"
	 * <li> "SHA384"
	 * <li> "SHA512"
	 */
	private String secure_hashAlg = "SHA256";

	/**
	 * These are the session key RSA settings per protocol version: 3201 pairs PKCS#1 padding with
	 * SHA1, and 3202 pairs OAEP padding with SHA256. Both ends choose the pair by the 4-byte
	 * version in the frame.
	 */
	private final String ENC_ALG_3201       = "RSA/ECB/PKCS1Padding";
	private final String HASH_ALG_3201      = "SHA1";
	private final String ENC_ALG_3202 = "RSA/ECB/OAEPPadding";
	private final String HASH_ALG_3202 = "SHA256";

	/**
	 * <p> 선위임 secure 키교환에서 사용할 대칭키 값
	 */
	private byte[] advKey = new byte[16];

	/**
	 * <p> 선위임 secure 키교환에서 사용할 초기화 벡터값
	 */
	private byte[] advIv = new byte[16];

	/**
	 * <p> 로거 객체(INISAFE Net logger)
	 */
	static final NetLogger logger = NetLogger.getLogger(KeyExchangeManager.class);

	/**
	 * <p> 마지막에 암호화/복호화 한 세션키를 저장하는 변수
	 */
	private byte[] sessionKey = null;

	/**
	 * <p> Conv Util Class
	 */	
	ConvUtil cu = new ConvUtil();

	/**
	 * <p> 생성자
	 * @param propPath service.ini 가 존재하는 디렉토리 경로
	 */
	public KeyExchangeManager(String propPath) throws INISAFENetException {
		propertyMgr = new PropertyManager("KeyExchange_Service", propPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}


	/**
	 * This method constructs a KeyExchangeManager Object. 
	 * @param serviceId Service name to be used in the INI file.
	 * @param propertyPath  INI file path for key exchange
	 * @throws INISAFENetException when the ini file is not right or the license file is not valid.
	 */
	public KeyExchangeManager(String serviceId, String propertyPath) throws INISAFENetException {
		propertyMgr = new PropertyManager(serviceId, propertyPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}


	/**
	 * This method constructs a KeyExchangeManager Object. 
	 * @param isAndroid not used
	 * @param serviceId Service name to be used in the INI file.
	 * @param propertyPath  INI file path for key exchange
	 * @throws INISAFENetException when the ini file is not right or the license file is not valid.
	 */
	@Deprecated
       public KeyExchangeManager(boolean isAndroid, String serviceId, String propertyPath) throws INISAFENetException {
		this(serviceId, propertyPath);
	}


	/**
	 * This method constructs a KeyExchangeManager Object. 
	 * @param isAndroid not used
	 * @param serviceId Service name to be used in the INI file.
	 * @param propertyPath  INI file path for key exchange
	 * @param isReload not used, false is always passed on
	 * @throws INISAFENetException when the ini file is not right or the license file is not valid.
	 */
	@Deprecated
	public KeyExchangeManager(boolean isAndroid, String serviceId, String propertyPath, boolean isReload) throws INISAFENetException {
		this(serviceId, propertyPath, false);
	}


	/**
	 * This method constructs a KeyExchangeManager Object. 
	 * @param serviceId Service name to be used in the INI file.
	 * @param propertyPath  INI file path for key exchange
	 * @param isReload reload flag passed to the PropertyManager
	 * @throws INISAFENetException when the ini file is not right or the license file is not valid.
	 */
	public KeyExchangeManager(String serviceId, String propertyPath, boolean isReload) throws INISAFENetException {
		propertyMgr = new PropertyManager(serviceId, propertyPath, isReload);
		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}

	/**
	 * <p> 생성자(IV 지정)
	 * 
	 * @param iv Initial vector
	 * @param propPath service.ini파일이 존재하는 디렉토리 경로.
	 * @throws			INISAFENetException 설정 파일이나 라이센스 파일이 제대로 되지 못한경우 Exception 발생된다.
	 */        
	public KeyExchangeManager(byte[] iv, String propPath) throws INISAFENetException {
		// The IV is cloned, so later changes to the caller's array do not alter it.
		IV_SPEC = (byte[])iv.clone();

		propertyMgr = new PropertyManager("KeyExchange_Service", propPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
		initialize();
	}

	/**
	 * <p> 생성자(IV 지정)
	 * 
	 * @param iv Initial vector
	 * @param propPath service.ini파일이 존재하는 디렉토리 경로.
	 * @param isAndroid 사용하지 않음
	 * @throws			INISAFENetException 설정 파일이나 라이센스 파일이 제대로 되지 못한경우 Exception 발생된다.
	 */ 
	@Deprecated
       public KeyExchangeManager(byte[] iv, String propPath, boolean isAndroid) throws INISAFENetException {
		this(iv, propPath);
	}

	/**
	 * <p> 생성자(License 이용)
	 * <p> INISAFE Net 설치 디렉토리와 관계없이 실행하고자 할때, 아래 생성자를 사용하면 \n
	 * 	License 파일을 InputStream 으로 전달하여 INISAFE Net License 를 인증받을 수 있다.
	 * 
	 * @param licenseStream license information to inputstream type
	 * @throws			INISAFENetException 라이센스 파일이 제대로 되지 못한경우 Exception 발생된다.
	 */
	public KeyExchangeManager(InputStream licenseStream) throws INISAFENetException {
		this("KeyExchange_Service", licenseStream);
	}


	/**
	 * <p> Constructor(Using license)
	 * <p> When running it with no consideration for INISAFE Net installation directory, you can be certified with INISAFE Net License by using the constructor below to deliver the license file to InputStream.
	 * 
	 * @param serviceId service id to configure the INI file, "KeyExchange_Service" when null or empty
	 * @param licenseStream license information to inputstream type
	 * @throws INISAFENetException when the license is not valid.
	 */

	public KeyExchangeManager(String serviceId, InputStream licenseStream) throws INISAFENetException {

		// A null or empty service id falls back to "KeyExchange_Service".
		if (StringUtil.isNullEmpty(serviceId)) {
			serviceId = "KeyExchange_Service";
		}

		// No ini file is read. The password flag, integrity check and hash algorithm get fixed
		// values, and initialize() is not called.
		propertyMgr = new PropertyManager(serviceId, null);
		propertyMgr.setPrivateKeyPasswordEnc("0");
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setHashAlg("SHA1");

		verifyLicense(licenseStream);
	}


	/**
	 * <p> Constructor(Using license)
	 * <p> When running it with no consideration for INISAFE Net installation directory, you can be certified with INISAFE Net License by using the constructor below to deliver the license file to InputStream.
	 * 
	 * @param iv Initial vector
	 * @param licenseStream license information to inputstream type
	 * @throws INISAFENetException when the license is not valid.
	 */        
	public KeyExchangeManager(byte[] iv, InputStream licenseStream) throws INISAFENetException {
		IV_SPEC = (byte[])iv.clone();

		propertyMgr = new PropertyManager("KeyExchange_Service", null);
		propertyMgr.setPrivateKeyPasswordEnc("0");
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setHashAlg("SHA1");

		verifyLicense(licenseStream);
	}


	@Deprecated
       public KeyExchangeManager(byte[] iv, InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		this(iv, licenseStream);
	}


	/**
	 * <p> 개인키 비밀번호 설정값을 점검하고, 암호화되어 있으면 복호화하여 property 값을 갱신한다.
	 */
	protected void initialize() throws INISAFENetException{

		// In HSM backup mode a missing PrivateKeyPasswordEnc is rejected here, before the string
		// comparisons below.
		if( propertyMgr.getPrivateKeyPasswordEnc() == null &&  propertyMgr.isHSMUse()&&propertyMgr.isHSMBackupMode() ) {
			throw new INISAFENetException("properties is privateKeyPasswordEnc value null");
		}

		// In HSM backup mode a password is required whether or not it is marked as encrypted.
		if( (propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("false") 
				|| propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("0")
				|| propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("true") 
				|| propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("1") ) && 
				propertyMgr.getPrivateKeyPassword() == null &&  propertyMgr.isHSMUse()&&propertyMgr.isHSMBackupMode() ) {
			logger.error(">> privateKeyPassword:"+propertyMgr.getPrivateKeyPassword());
			throw new INISAFENetException("properties is private key password value null", "2545");

		}

		if(propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("true") || propertyMgr.getPrivateKeyPasswordEnc().equalsIgnoreCase("1") ) {
			try {
				if(propertyMgr.getPrivateKeyPassword() == null) {
					throw new INISAFENetException("privateKey Password is null.. ");
				}

				Encrypt_pw sd = new Encrypt_pw();
				// The decrypted text has 20 leading characters before the password, and
				// substring(20) drops them. A shorter result throws and is reported as 2545.
				propertyMgr.setPrivateKeyPassword(new String(sd.decrypt(sk,iv,propertyMgr.getPrivateKeyPassword().getBytes())).substring(20));
				// The flag is reset to "0" so the now-plain password is not decrypted a second
				// time. updateLocalKey runs afterwards so the keys are refreshed with the plain
				// password.
				propertyMgr.setPrivateKeyPasswordEnc("0");
				propertyMgr.updateLocalKey();
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
				throw new INISAFENetException("properties is private key password decrypt error", "2545");
			}
		}

		super.printPropertyInfo();
	}


	/**
	 * This uses the configured encoding flag. The frame does not record it, so decrypt must use
	 * the same flag.
	 */
	@Override
	public byte[] encrypt(byte[] plainText) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), plainText);
	}


	/**
	 * <p> 새로 생성한 세션키로 데이터를 암호화하고 전송 전문을 만든다.
	 * <li>/프로토콜버전(4byte)/"esk\0"(4byte)/세션키길이(4byte)/암호화된세션키/"endt"(4byte)/암호화된데이터길이(4byte)/암호화된데이터/
	 * @param plainText 암호화할 데이터
	 * @return 전송 전문
	 * @exception INISAFENetException 암호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	private byte[] doEncrypt(byte[] plainText) throws INISAFENetException {
		byte[] encData = null;
		byte[] ret = null;
		int encDataLen = 0;
		SecretKey sessionKey_enc = null;
		byte[] encSessionKey = null;
		int encSessionKeyLen = 0;
		long sTime = 0L;
		long tTime = 0L;
		byte[] ranData = null;

		sTime = System.currentTimeMillis();

		if(sessionKey_enc == null) {
			sessionKey_enc = makeSessionKey();
		}
		// The key is recorded before encryption, so getSessionKey returns it even when a later
		// step fails.
		sessionKey = sessionKey_enc.getEncoded();

		StringBuffer traceInfo = new StringBuffer();

		try {
			traceInfo.append("\n[Encrypt Infomation]").append("\n");
			traceInfo.append(" - Session KEY : ").append(Hex.dumpHex(sessionKey_enc.getEncoded())).append("\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex(IV_SPEC)).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Plan Text : ").append(Hex.dumpHex(plainText)).append("\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\n");
			logger.debug(traceInfo.toString());

			byte[] targetData = null;
			// This layout must match doDecrypt: the random pad, then the plaintext digest when
			// CheckIntegrity is not "N", then the plaintext. Example: pad 8, SHA256 and 10 plain
			// bytes give 50 bytes before symmetric encryption.
			if(propertyMgr.getRandomPadLen() > 0) {
				// 난수 패딩 [+ 해쉬] + 평문
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
					targetData = new byte[ranData.length + plainText.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(plainText, 0, targetData, ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				} else {
					// The digest covers the plaintext only, so the receiver can check it after
					// stripping the pad.
					byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
					targetData = new byte[ranData.length + plainText.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(plainText, 0, targetData, digest_msg.length + ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			} else if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
				encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), plainText);
			} else {
				// 해쉬 + 평문
				byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
				// Without a pad the digest comes first. SHA1 and 10 plain bytes make a 20+10 = 30
				// byte block.
				targetData = new byte[plainText.length + digest_msg.length];
				System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
				System.arraycopy(plainText, 0, targetData, digest_msg.length, plainText.length);
				encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
			}

			logger.debug("-- Encrypt Data : " + Hex.dumpHex(encData));
			encDataLen = encData.length;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt a data with session key", "2604");
		}

		// The RSA padding follows the configured protocol version, the same version that is
		// written as the first 4 bytes of the frame below.
		if(encSessionKey == null) {
			encSessionKey = encryptSessionKey(sessionKey_enc);
			encSessionKeyLen = encSessionKey.length;
		}

		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;

		try {
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);

			// The frame is a 4-byte version, "esk\0", a big-endian int length, the encrypted key,
			// "endt", a big-endian int length and the encrypted data. A 256-byte key block and 48
			// data bytes make 4+4+4+256+4+4+48 = 324 bytes.
			dos.write(propertyMgr.getKXProtocolVersion().getBytes());
			dos.write("esk\0".getBytes());
			dos.writeInt(encSessionKeyLen);
			dos.write(encSessionKey);
			dos.write("endt".getBytes());
			dos.writeInt(encDataLen);
			dos.write(encData);
			dos.flush();

			ret = bao.toByteArray();

			tTime = System.currentTimeMillis();
			logger.debug("encrypt time: " + (tTime - sTime) + "ms");

			sessionKey_enc = null;
			encSessionKey = null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt stream", "2606");
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {}
			try {
				if (bao != null) {
					bao.close();
				}
			} catch (Exception e) {}
		}

		return ret;
	}


	/**
	 * <p>암호화
	 * <li> 전송 전문의 모든 데이터를 파라미터 인자값으로 전달한다.
	 * <li> 매번 새롭게 생성한 세션키로 데이터를 암호화하고
	 * <li> 세션키를 클라이언트 인증서의 공개키로 암호화한다.
	 * <li> 전송 데이터를 아래의 형태로 만들어서 리턴한다.
	 * <li>/프로토콜버전(4byte)/세션키의이름(4byte)/세션키길이(4byte)/암호화된세션키/데이터이름(4byte)/암호화된데이터길이(4byte)/암호화된데이터/
	 * @param format 인코딩 형식
	 * @param data 암호화할 데이터
	 * @return 암호화한 데이터
	 * @exception INISAFENetException 암호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	@Override
	public byte[] encrypt(String format, byte[] data) throws INISAFENetException {

		logger.debug("format: "+format);
		logger.debug("data: "+Hex.dumpHex(data));

		byte[] encData = null;

		try{
			// Compression runs on the plaintext before encryption, and Base128 encoding on the
			// frame after it. decrypt with "DECBASE128_UNZIP" undoes these steps in reverse order.
			if (format.equals("ZIP_ENCBASE128")) {
				//경우 1. 압축한 데이터에 비트패딩 처리
				encData = ConvUtil.enc_cnv("ZIP", data);
				encData = doEncrypt(encData);
				encData = ConvUtil.enc_cnv("ENCBASE128", encData);
			} else {
					// Any other format is applied only to the finished frame, through
					// ConvUtil.enc_cnv.
					encData = doEncrypt(data);
					encData =  ConvUtil.enc_cnv(format, encData);
			}
		} catch( Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("format: "+format);
			// Inner codes such as 2604 or 2618 are replaced by 2627; the original error appears
			// only in the log.
			throw new INISAFENetException("It cannot encrypt", "2627");
		}

		logger.debug("encData: "+Hex.dumpHex(encData));

		return encData;
	}



	/**
	 * <p>암호화
	 * <li> 인증서 이름으로 지정한 서버인증서를 사용한다.
	 * <li> 매번 새롭게 생성한 세션키로 데이터를 암호화하고
	 * <li> 세션키를 공개키로 암호화한다.
	 * <li> 전송 데이터를 아래의 형태로 만들어서 리턴한다.
	 * <li>/프로토콜버전(4byte)/세션키의이름(4byte)/세션키길이(4byte)/암호화된세션키/데이터이름(4byte)/암호화된데이터길이(4byte)/암호화된데이터/
	 * @param plainText 암호화할 데이터
	 * @param certKey 인증서 이름
	 * @return 암호화한 데이터
	 * @exception INISAFENetException 암호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public byte[] encrypt(byte[] plainText,String certKey) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), certKey, plainText);
	}


	/**
	 * <p> 인증서 디렉토리의 [certKey].der 인증서를 서버인증서로 설정하고, 새로 생성한 세션키로 데이터를 암호화하여 전송 전문을 만든다.
	 * @param plainText 암호화할 데이터
	 * @param certKey 인증서 이름
	 * @return 전송 전문
	 * @exception INISAFENetException 암호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	private byte[] doEncrypt(byte[] plainText, String certKey) throws INISAFENetException {
		byte[] encData = null;
		byte[] ret = null;
		int encDataLen = 0;
		long sTime = 0L;
		long tTime = 0L;
		SecretKey sessionKey_enc = null;
		byte[] encSessionKey = null;
		int encSessionKeyLen = 0;

		sTime = System.currentTimeMillis();

		byte[] ranData = null;
		byte[] targetData = null;

		String CertFileDir = null;
		CertFileDir = propertyMgr.getCertFileDir();
		// The directory is trimmed before the check. Only a missing setting fails here with 2607;
		// an empty directory passes and gives a path starting with "/".
		if(CertFileDir != null) {
			CertFileDir = CertFileDir.trim();
		}
		if(CertFileDir == null) {
			logger.debug("KeyExchangeManager :: encrypt(byte[] plainText,String certKey) :: CertFileDir:" + CertFileDir);
			throw new INISAFENetException("It cannot open properties", "2607");
		}

		// This overwrites the server certificate path and local certificate on the shared
		// propertyMgr, so later calls without certKey use this certificate too. Example: dir
		// "/certs" and certKey "srv" give "/certs/srv.der".
		propertyMgr.setServerCertFile(CertFileDir + "/" + certKey + ".der");
		propertyMgr.setLocalCertificate(KeyTools.loadCertificate(propertyMgr.getServerCertFile()));

		if(sessionKey_enc == null) {
			sessionKey_enc = makeSessionKey();
		}

		try {
			logger.debug("encrypt plain text start");
			if(propertyMgr.getRandomPadLen() > 0) {
				logger.debug("random_len: " + propertyMgr.getRandomPadLen());
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
					targetData = new byte[ranData.length + plainText.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(plainText, 0, targetData, ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				} else {
					byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
					targetData = new byte[ranData.length + plainText.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(plainText, 0, targetData, digest_msg.length + ranData.length, plainText.length);
					encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
				}
			} else if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
				encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), plainText);
			} else {
				byte[] digest_msg = icu.getDigest(plainText, propertyMgr.getHashAlg());
				targetData = new byte[plainText.length + digest_msg.length];
				System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
				System.arraycopy(plainText, 0, targetData, digest_msg.length, plainText.length);
				encData = inicipher.Symmetric_encrypt(sessionKey_enc, IV_SPEC, propertyMgr.getDataEncryptAlg(), targetData);
			}

			encDataLen = encData.length;
			logger.debug("encrypt plain text=" + Hex.dumpHex(encData));
			logger.debug("encrypt plain text end");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("sessionKey: " + Hex.dumpHex(sessionKey_enc.getEncoded()));
			logger.error("encrypt data: " + Hex.dumpHex(encData));
			throw new INISAFENetException("It cannot encrypt a data with session key", "2608");
		}

		if(encSessionKey == null) {
			encSessionKey = encryptSessionKey(sessionKey_enc);
			encSessionKeyLen = encSessionKey.length;
		}

		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;

		try {
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);

			dos.write(propertyMgr.getKXProtocolVersion().getBytes());
			dos.write("esk\0".getBytes());
			dos.writeInt(encSessionKeyLen);
			dos.write(encSessionKey);
			dos.write("endt".getBytes());
			dos.writeInt(encDataLen);
			dos.write(encData);
			dos.flush();

			ret = bao.toByteArray();

			tTime = System.currentTimeMillis();
			logger.debug("encrypt time: " + (tTime - sTime) + "ms");

			sessionKey_enc = null;
			encSessionKey = null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				logger.error("sessionKey: " + Hex.dumpHex(sessionKey_enc.getEncoded()));
				logger.error("serverCert: " + Hex.dumpHex(propertyMgr.getLocalCertificate(1).getEncoded()));
			} catch (Exception e2) {
				logger.error(e.getMessage(), e);
			}
			throw new INISAFENetException("It cannot encrypt stream", "2610");
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception e) {}
			try {
				if (bao != null) {
					bao.close();
				}
			} catch (Exception e) {}
		}

		return ret;
	}


	/**
	 * <p>암호화
	 * <li> 인증서 이름으로 지정한 서버인증서를 사용한다.
	 * <li> 매번 새롭게 생성한 세션키로 데이터를 암호화하고
	 * <li> 세션키를 공개키로 암호화한다.
	 * <li> 전송 데이터를 아래의 형태로 만들어서 리턴한다.
	 * <li>/프로토콜버전(4byte)/세션키의이름(4byte)/세션키길이(4byte)/암호화된세션키/데이터이름(4byte)/암호화된데이터길이(4byte)/암호화된데이터/
	 * @param format 인코딩 형식
	 * @param certKey 인증서 이름
	 * @param data 암호화할 데이터
	 * @return 암호화한 데이터
	 * @exception INISAFENetException 암호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */

	public byte[] encrypt(String format,String certKey, byte[] data) throws INISAFENetException {

		logger.debug("format: "+format);
		logger.debug("certKey: "+certKey);
		logger.debug("data: "+Hex.dumpHex(data));

		byte[] encData = null;

		try{
			if (format.equals("ZIP_ENCBASE128")) {
				//경우 1. 압축한 데이터에 비트패딩 처리
				encData = ConvUtil.enc_cnv("ZIP", data);
				encData = doEncrypt(encData,certKey);
				encData = ConvUtil.enc_cnv("ENCBASE128", encData);
			} else {
					encData = doEncrypt(data,certKey);
					encData =  ConvUtil.enc_cnv(format, encData);
			}


			return encData;

		} catch( Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("format: "+format);
			logger.error("certKey: "+certKey);
			logger.error("KeyExchangeManager :: encrypt(String format,String certKey, byte[] data) :: ");
			// Inner codes such as 2608 or 2610 are replaced by 2628; the original error appears
			// only in the log.
			throw new INISAFENetException("It cannot encrypt", "2628");
		}
	}


	/**
	 * This uses the configured encoding flag, which must match the one the sender used.
	 */
	@Override
	public byte[] decrypt(byte[] encryptData) throws INISAFENetException {
		return decrypt(propertyMgr.getEncodingFlag(), encryptData);
	}


	/**
	 * <p> 전송 전문을 해석하여 암호화된 세션키를 개인키로 복호화하고, 그 세션키로 데이터를 복호화한다.
	 * <li> 난수 패딩과 무결성 해쉬값이 설정되어 있으면 제거하고 해쉬값을 검증한다.
	 * @param encryptData 전송 전문
	 * @return 복호화한 데이터
	 * @exception INISAFENetException 복호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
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
			bai = new ByteArrayInputStream(encryptData);
			dis = new DataInputStream(bai);

			// 프로토콜 버전(4byte)
			byte[] version = new byte[4];
			dis.readFully(version);
			String newVersion = new String(version);
			// Only 3201 and 3202 have a session key cipher in this class. Any other version stops
			// here with 3612, which the catch below reports as 2612.
			if(!"3201".equals(newVersion) && !"3202".equals(newVersion)) {
				throw new INISAFENetException("Not support protocol version", "3612");
			}
			// This must be set before decryptSessionKey, which reads the version from propertyMgr
			// to choose PKCS#1/SHA1 or OAEP/SHA256. The value stays, so later encrypt calls on
			// this instance use the version of the last frame decrypted.
			propertyMgr.setKXProtocolVersion(newVersion);

			// 세션키 이름(4byte)
			byte[] SessionName = new byte[4];
			// The 4-byte name field is read but not compared, so any tag in place of "esk\0" is
			// accepted.
			dis.readFully(SessionName);

			encSessionKeyLen = dis.readInt();
			// A zero or negative length is rejected. A length longer than the remaining bytes
			// makes readFully throw EOFException, which is reported as 2612.
			if(encSessionKeyLen <= 0) {
				throw new INISAFENetException("encrypted SessionKey Length is " + encSessionKeyLen);
			}
			encSessionKey = new byte[encSessionKeyLen];
			dis.readFully(encSessionKey);
			logger.debug("decrypt encSessionKey=" + Hex.dumpHex(encSessionKey));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("KeyExchangeManager :: decrypt(byte[] encryptData) :: encrypt sessionKey:" + Hex.dumpHex(encSessionKey));
			throw new INISAFENetException("It cannot read a encrypted session key data", "2612");
		}

		// This call sits outside the try, so its own code 2619 leaves this method unchanged
		// instead of becoming 2612.
		decSessionKey = decryptSessionKey(encSessionKey);
		sessionKey_dec = makeSessionKey(decSessionKey);
		// The key is kept in the sessionKey field so that getSessionKey returns the key of the
		// most recent encrypt or decrypt.
		sessionKey = sessionKey_dec.getEncoded();

		try {
			// 데이터 이름(4byte)
			dis.readInt();
			// The data name field just before this was read as an int and discarded, the same as
			// the session key name.
			encDataLen = dis.readInt();
			if(encDataLen <= 0) {
				throw new INISAFENetException("encrypted Data Length is " + encDataLen);
			}
			encData = new byte[encDataLen];
			dis.readFully(encData);
			logger.debug("decrypt encData=" + Hex.dumpHex(encData));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot read a encrypted data", "2613");
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception e) {}
			try {
				if (bai != null) {
					bai.close();
				}
			} catch (Exception e) {}
		}

		byte[] retData = null;

		try {
			logger.debug("Decrypt is encrypt data start");
			decData = inicipher.Symmetric_decrypt(sessionKey_dec, IV_SPEC, propertyMgr.getDataEncryptAlg(), encData);
			logger.debug("- Decrypt data(String)=" + new String(decData));
			logger.debug("- Decrypt data(Hex)=" + Hex.dumpHex(decData));
			logger.debug("- Decrypt is encrypt data end");

			// The receiver must use the same RandomPadLen, CheckIntegrity and HashAlg as the
			// sender; none of them travel in the frame. Example: with pad 8 and SHA256, the digest
			// is at bytes 8..39 and the plaintext starts at 40.
			if(propertyMgr.getRandomPadLen() > 0) {
				if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("N")) {
					retData = new byte[decData.length - propertyMgr.getRandomPadLen()];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length - propertyMgr.getRandomPadLen());
					return retData;
				}

				int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
				byte[] pre_digest_data = new byte[hashdatalen];
				byte[] digest_data = null;
				// The plaintext length is the decrypted length minus the pad minus the digest. 50
				// decrypted bytes with pad 8 and a 32-byte SHA256 digest leave 10.
				retData = new byte[decData.length - propertyMgr.getRandomPadLen() - hashdatalen];
				System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, hashdatalen);
				System.arraycopy(decData, propertyMgr.getRandomPadLen() + hashdatalen, retData, 0, decData.length - propertyMgr.getRandomPadLen() - hashdatalen);
				digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());
				// The digest is recomputed over the recovered plaintext only, never over the
				// random pad.
				if(Arrays.equals(pre_digest_data, digest_data)) {
					logger.debug("Success Integrity Check..");
					return retData;
				}
				logger.debug("Fail Integrity Check..");
				throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
			}

			// Without a pad the digest sits at the start, in bytes 0..hashdatalen-1. When there is
			// no pad and CheckIntegrity is not "Y", the whole decrypted block is returned below.
			if(propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")) {
				int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
				byte[] pre_digest_data = new byte[hashdatalen];
				byte[] digest_data = null;
				retData = new byte[decData.length - hashdatalen];
				System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
				System.arraycopy(decData, hashdatalen, retData, 0, decData.length - hashdatalen);
				digest_data = icu.getDigest(retData, propertyMgr.getHashAlg());
				if(!Arrays.equals(pre_digest_data, digest_data)) {
					logger.debug("Fail Integrity Check..");
					throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
				}
				logger.debug("Success Integrity Check..");
				return retData;
			}
		} catch (Exception e) {
			// Integrity failures thrown above also land here and leave as 2614. The session key
			// and IV are written to the log in hex.
			logger.error(e.getMessage(), e);
			String info = null;
			if(sessionKey_dec != null) {
				info = Hex.dumpHex(sessionKey_dec.getEncoded());
			}
			logger.error("sessionKey_dec" + info);
			if(IV_SPEC != null) {
				info = Hex.dumpHex(IV_SPEC);
			} else {
				info = null;
			}
			logger.error("iv: " + info);
			logger.error("encData: " + Hex.dumpHex(encData));
			throw new INISAFENetException("It cannot decrypt", "2614");
		}

		sessionKey_dec = null;
		return decData;
	}


	/**
	 * <p> 복호화
	 * <li> 지정한 형식으로 데이터를 변환하고 전송 전문을 복호화한다.
	 * <li> 전송 전문은 encrypt 함수로 암호화한 전문 데이터이다.
	 * <li> 전송 전문에 포함된 암호화된 세션키를 개인키로 복호화하고, 복호화된 세션키를 이용해서 전문 데이터를 복호화 한다.
	 * <li> 난수 패딩과 무결성 해쉬값이 설정되어 있으면 제거하고 해쉬값을 검증한다.
	 * @param format 인코딩 형식
	 * @param data 복호화할 데이터, 클라이언트에서 전달하는 전문데이터를 그대로 넣어준다.
	 * @return 복호화한 데이터
	 * @exception INISAFENetException 복호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	@Override
	public byte[] decrypt(String format, byte[] data) throws INISAFENetException {

		logger.debug("format: "+format);
		logger.debug("data: "+Hex.dumpHex(data));

		byte[] decData = null;

		try {
			// This mirrors "ZIP_ENCBASE128": Base128 decoding, then frame decryption, then
			// decompression.
			if(format.equals("DECBASE128_UNZIP")){
				decData = ConvUtil.dec_cnv("DECBASE128", data);
				decData = doDecrypt(decData);
				decData = ConvUtil.dec_cnv("UNZIP", decData);
			}

			else
			{
				decData = ConvUtil.dec_cnv(format, data);
				decData = doDecrypt(decData);
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			logger.error("format: "+format);
			logger.error("data: "+Hex.dumpHex(data));

			// Inner codes such as 2612, 2614 or 2619 are replaced by 2629, and integrity failures
			// also end up here.
			throw new INISAFENetException("It cannot decrypt", "2629");
		}

		logger.debug("decData: "+Hex.dumpHex(decData));

		return decData;
	}


	private byte[] makeSecureRandom() throws Exception
	{
		byte[] data = null;

		try{
			data = new byte[16];
			data = new INISecureRandom().doSecureRandom();

			return data;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			logger.error("make SecureRandom() error:" + Hex.dumpHex(data));
			throw new INISAFENetException("It cannot make a random data", "2615");
		}
	}



	/**
	 * <p> 세션키 생성
	 * <p> 주어진 키 데이터로 세션키를 생성한다.
	 * @param data 키 데이터
	 * @return SessionKey 세션키
	 * @exception INISAFENetException 세션키 생성 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	@Override
	public SecretKey makeSessionKey(byte[] data) throws INISAFENetException {


		SecretKey sKey = null;
		try {
			logger.debug("data: " + Hex.dumpHex(data));
			logger.debug("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			sKey = inicipher.Symmetric_makeSessionKey(data, propertyMgr.getKeyGenAlg());
			logger.debug("sessionKey: " + Hex.dumpHex(sKey.getEncoded()));
			return sKey;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			logger.error("make SessionKey:" + Hex.dumpHex(sKey.getEncoded()));
			throw new INISAFENetException("It cannot make a session key", "2616");
		}
	}


	/**
	 * <p> 난수로 세션키를 생성한다.
	 * @return SessionKey 세션키
	 * @exception INISAFENetException 세션키 생성 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public SecretKey makeSessionKey() throws INISAFENetException {
		SecretKey sKey = null;
		try {
			logger.debug("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			// With secure random off, a random value from icu is turned into a key. Otherwise the
			// cipher generates a key for KeyGenAlg itself.
			if( !propertyMgr.isIsSecureRandom() ) {
				byte[] rnd_key = icu.makeSecureRandom(false, propertyMgr.getHashAlg());
				sKey = inicipher.Symmetric_makeSessionKey(rnd_key, propertyMgr.getKeyGenAlg());
			} else {
				sKey = inicipher.Symmetric_makeSessionKey(propertyMgr.getKeyGenAlg());
			}
			logger.debug("sessionKey: " + Hex.dumpHex(sKey.getEncoded()));
			return sKey;
		} catch (Exception e) {
			logger.error("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			if(sKey!=null)
				logger.error("make SessionKey:" + Hex.dumpHex(sKey.getEncoded()));
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot make a session key", "2617");
		}
	}


	/**
	 * <p> 세션키를 키교환 프로토콜 버전에 맞는 RSA 방식으로 공개키로 암호화한다.
	 * @param sessionKey 세션키
	 * @return RSA 로 암호화한 세션키
	 * @exception INISAFENetException 세션키 암호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	private byte[] encryptSessionKey(SecretKey sessionKey) throws INISAFENetException {
		byte[] encSessionKey = null;

		StringBuffer traceInfo = new StringBuffer();

		try {

			traceInfo.append("\n[Encrypt SessionKey Infomation]").append("\n");

			logger.debug(traceInfo.toString());

			// The cipher pair is picked by the configured version string. The receiver picks the
			// same pair from the version it reads in the frame.
			if(propertyMgr.getKXProtocolVersion().equals("3201")) {

				int algId=super.getPaccelAlgId(ENC_ALG_3201, HASH_ALG_3201);
				encSessionKey = super.encryptPublicKey(algId, propertyMgr.getHSMClientCertLabel(), ENC_ALG_3201, HASH_ALG_3201, sessionKey.getEncoded(),true);

			}
			else if(propertyMgr.getKXProtocolVersion().equals("3202")) {

				int algId=super.getPaccelAlgId(ENC_ALG_3202, HASH_ALG_3202);
				encSessionKey = super.encryptPublicKey(algId, propertyMgr.getHSMClientCertLabel(), ENC_ALG_3202, HASH_ALG_3202, sessionKey.getEncoded(),true);

			}


			// Base64 is applied after RSA, so the length written into the frame counts the encoded
			// bytes.
			if(propertyMgr.isSessionKeyBase64()) {
				encSessionKey = Base64Util.encode(encSessionKey, propertyMgr.getBASE64_LF_FLAG()) ;
			}

			logger.debug("Encrypt SessionKey : " + Hex.dumpHex(encSessionKey));

			return encSessionKey;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot encrypt a session key with public key", "2618", e);
		}
	}



	/**
	 * <p> 전문에 암호화된 세션키를 받아서 키교환 프로토콜 버전에 맞는 RSA 방식으로 개인키로 복호화한다.
	 * @param encSessionKey RSA 공개키로 암호화한 세션키
	 * @return RSA 개인키로 복호화한 세션키
	 * @exception INISAFENetException 세션키 복호화 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	private byte[] decryptSessionKey(byte[] encSessionKey) throws INISAFENetException {


		StringBuffer traceInfo = new StringBuffer();

		byte[] decSessionKey = null;

		try {
			traceInfo.append("\n[Decrypt SessionKey Infomation]").append("\n");
			traceInfo.append(" - PrivateKey : ").append(propertyMgr.getLocalPrivateKey(1).getAlgorithm()).append("\n");
			traceInfo.append(" - KXProtocolVersion : ").append(propertyMgr.getKXProtocolVersion());


			logger.debug(traceInfo.toString());
			// This must mirror the sender's SessionKeyBase64 setting, which the frame does not
			// carry. Decoding comes before RSA decryption.
			if(propertyMgr.isSessionKeyBase64()) {
				encSessionKey = Base64Util.decode(encSessionKey);
			}

			if(propertyMgr.getKXProtocolVersion().equals("3201")) {

				int algId=super.getPaccelAlgId(ENC_ALG_3201, HASH_ALG_3201);
				decSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_3201, HASH_ALG_3201, encSessionKey, true);

			}
			else if(propertyMgr.getKXProtocolVersion().equals("3202")) {

				int algId=super.getPaccelAlgId(ENC_ALG_3202, HASH_ALG_3202);
				decSessionKey = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), ENC_ALG_3202, HASH_ALG_3202, encSessionKey, true);

			}

			logger.debug("Decrypt SessionKey : " + Hex.dumpHex(decSessionKey));

			return decSessionKey;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error(traceInfo.toString());

			throw new INISAFENetException("It canonot decrypt a session key with private key", "2619");
		}
	}


	/**
	 * Private Key 를 생성한다.
	 * @param fileName 개인키 파일
	 * @param pwd 패스워드
	 * @return PrivateKey
	 * @exception INISAFENetException 개인키 생성 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public PrivateKey loadPrivateKeyOfPEM(String fileName, String pwd) throws INISAFENetException {
		PrivateKey privateKey = null;
		try {
			logger.debug("fileName: " +  fileName);
			logger.debug("pwd: " + (pwd == null ? "null" : "****"));

			privateKey = INIHandlerKeyPair.loadPrivateKeyOfPEM( fileName, pwd);

			return privateKey;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("loadPrivateKey fileName: " + fileName);
			logger.error("passwd: " + (pwd == null ? "null" : "****"));

			throw new INISAFENetException("It cannot load a private key", "2623");
		}
	}


	/**
	 * Provider 벡터 값을 가져온다.
	 * @return 벡터값
	 * @exception INISAFENetException Provider 벡터값을 가져오지 못한 경우 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public Vector<String> getProviders() throws INISAFENetException {
		Vector<String> vec = new Vector<String>();
		try {
			Provider[] providers = Security.getProviders();

			// There is one "name=info" entry per installed provider, in the preference order that
			// Security.getProviders returns.
			for (int i = 0; i < providers.length; i++) {
				vec.addElement(providers[i].getName() + "=" + providers[i].getInfo());
			}

			return vec;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("KeyExchangeManager :: getProviders :: ");

			throw new INISAFENetException("It cannot get Providers", "2624");
		}
	}


	/**
	 * 파일의 모든 정보를 바이트 형태로 읽어온다.
	 * @param fileName 읽어오고자 하는 파일명
	 * @return 파일의 모든 정보값
	 * @exception INISAFENetException 읽기 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public byte[] readAll(String fileName) throws INISAFENetException {
		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;

		int read_i = 0;

		try {
			byte[] buf = new byte[1024];

			logger.debug("fileName: " + fileName);

			file = new File(fileName);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();

			// The file is read in 1024-byte blocks until end of file, with no size limit.
			while ((read_i = bis.read(buf, 0, 1024)) != -1) {
				baos.write(buf, 0, read_i);
			}
			baos.flush();
			return baos.toByteArray();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("fileName: " + fileName);
			logger.error("KeyExchangeManager :: readAll :: ");

			throw new INISAFENetException("It cannot read to file", "2626");
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {}
		}
	}


	/**
	 * 암호화된 데이터를 Base64 형식으로 Encode를 수행하기 위해 제공하는 메소드
	 * @param data  Base64 Encode 할 데이터
	 * @param wrap  Line Feed 을 사용할것인지에 대한 여부
	 * @return Base64 Encode 한 데이터
	 * @exception INISAFENetException 수행 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public byte[] base64encode(byte[] data, boolean wrap) throws INISAFENetException {
		try{
			logger.debug("data: "+Hex.dumpHex(data));
			logger.debug("wrap: "+wrap);
			return Base64Util.encode(data, wrap);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			logger.error("wrap: "+wrap);
			logger.error("KeyFixManager :: base64encode error ");

			throw new INISAFENetException("it cannot base64encode.", "2631");
		}
	}


	/**
	 * 암호화된 데이터를 Base64 Decode를 수행하기 위해 제공하는 메소드
	 * @param data  Base64 Decode 할 데이터
	 * @return Base64 Decode 한 데이터
	 * @exception INISAFENetException 수행 에러시 에러정보를 포함한 INISAFENetException 을 발생한다.
	 */
	public byte[] base64decode(byte[] data) throws INISAFENetException {
		try{
			logger.debug("data: "+Hex.dumpHex(data));
			return Base64Util.decode(data);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			logger.error("KeyFixManager :: base64decode error ");

			throw new INISAFENetException("it cannot base64decode.", "2632");
		}
	}


	//	------------- setting get method

	/**
	 * 개인키 패스워드를 설정
	 * @param pwd 패스워드
	 */
	public void setPrivateKeyPassword(String pwd) {
		propertyMgr.setPrivateKeyPassword(pwd);
	}


	/**
	 * getCertVerifyDN
	 * @return 인증서검증 DN값
	 */
	public String getCertVerifyDN(){
		return propertyMgr.getCertVerifyDN();
	}



	/**
	 * 키교환의 세션키 알고리즘을 설정한다.
	 * @param alg 알고리즘
	 */
	public void setSessionKeyAlgorithm(String alg){
		propertyMgr.setKeyGenAlg(alg);
	}

	/**
	 * 키교환의 암호화 알고리즘을 설정한다.
	 * @param alg 알고리즘
	 */
	public void setEncryptAlgorithm(String alg){
		propertyMgr.setDataEncryptAlg(alg);
	}

	/**
	 * 키교환시, 서버 공개키로 세션키를 암호화하기 위한 암호화 알고리즘
	 * @param alg
	 */
	public void setSessionEncryptAlgorithm(String alg) {
		propertyMgr.setSessionKeyEncryptAlg(alg);
	}

	/**
	 * Secure 키교환시, 서버에게 보낼 전송데이터를 공개키로 암호화하기 위한 암호화 알고리즘
	 * @param alg
	 */
	public void setSecureSessionKeyEncAlgorithm(String alg) {
		propertyMgr.setSessionKeyEncryptAlg(alg);
	}

	/**
	 * secure 키교환 전송시, 서버에게 보낼 전송데이터를 공개키로 암호화하기 위한 해쉬 알고리즘
	 * @param alg
	 */
	public void setSecureSessionKeyHashAlgorithm(String alg) {
		// Only the public session key overloads read this value. doEncrypt and doDecrypt use the
		// fixed hash of their protocol version.
		this.secure_hashAlg = alg;
	}


	/**
	 * 키교환 서버 인증 형식을 설정한다.
	 * @param type 서버 인증 형식
	 */
	public void setServerCertType(String type){
		propertyMgr.setServerCertType(type);
	}


	/**
	 * 클라이언트 암호화시 사용하는 서버인증서를 스트림으로 설정한다.
	 * @param serverCertStream 서버인증서 스트림
	 */
	public void setServerCert(InputStream serverCertStream) {
		try {
			// The certificate is stored as remote certificate, remote public key and local
			// certificate. If parsing fails, nothing changes and the error is only logged.
			X509Certificate certs = x509CertificateInfo.loadCertificate(serverCertStream);
			propertyMgr.setRemoteCertificate(certs);
			propertyMgr.setRemotePublicKey(certs.getPublicKey());
			propertyMgr.setLocalCertificate(certs);
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * 클라이언트 암호화시 사용하는 서버인증서 binary 값을 설정한다.
	 * @param serverCertbin 서버인증서 binary
	 */
	public void setServerCert(byte[] serverCertbin) {
		try {
			X509Certificate certs = x509CertificateInfo.loadCertificate(serverCertbin);
			propertyMgr.setRemoteCertificate(certs);
			propertyMgr.setRemotePublicKey(certs.getPublicKey());
			propertyMgr.setLocalCertificate(certs);
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * 클라이언트 암호화시 사용하는 서버 공개키를 설정한다.
	 * @param serverPublicKey 서버 공개키
	 */
	public void setServerPublicKey(PublicKey serverPublicKey) {
		try {
			// The key is stored in both the remote and the local public key slots.
			propertyMgr.setRemotePublicKey(serverPublicKey);
			propertyMgr.setLocalPublicKey(serverPublicKey);
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

	}



	/**
	 * 서버 복호화시 사용하는 개인키 형식 설정
	 * @param type 개인키 형식
	 */
	public void setPrivateKeyType(String type){
		propertyMgr.setPrivateKeyType(type);
	}


	/**
	 * 개인키 정보를 바로 설정
	 * @param privateKeyStream 개인키 스트림
	 * @param pwd 해당 개인키의 비밀번호
	 */
	public void setPrivateKey(InputStream privateKeyStream, String pwd) {

		try {
			int size = privateKeyStream.available();
			if(size>Integer.MAX_VALUE) {
				throw new Exception("파일의 크기가 최대 사이즈를 초과했습니다.input length="+privateKeyStream.available()+", IntegerMax length="+Integer.MAX_VALUE);	

			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int read_i;
			while((read_i = privateKeyStream.read(buf)) != -1)
				bao.write(buf, 0, read_i);
			byte[] binPrivateKey = bao.toByteArray();

			if(binPrivateKey.length == 0)
				throw new Exception("PrivateKey is empty..");


			// The password goes through the same decryption as in initialize() when the flag is
			// exactly "1" or "true", and only then are 20 leading characters dropped.
			if(propertyMgr.getPrivateKeyPasswordEnc().equals("1")||propertyMgr.getPrivateKeyPasswordEnc().equals("true")) {
				try {
					if(pwd == null) {
						throw new INISAFENetException("privateKey Password is null.. ");
					}

					Encrypt_pw sd = new Encrypt_pw();
					pwd = new String(sd.decrypt(sk,iv,pwd.getBytes())).substring(20);

				}	catch(Exception e) {
					logger.error(e.getMessage(),e);
					throw new INISAFENetException("private key password decrypt error", "2545");
				}
			}

			PrivateKey key = INIHandlerKeyPair.loadPrivateKey(binPrivateKey, pwd);

			propertyMgr.setLocalPrivateKey(key);
		} catch (Exception e) {
			// Any failure is only logged, and the current private key is left unchanged.
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * 개인키 정보를 바로 설정
	 * @param binPrivateKey 개인키 binary
	 * @param pwd 해당 개인키의 비밀번호
	 */
	public void setPrivateKey(byte[] binPrivateKey, String pwd) {
		try {
			// There is no password decryption here; pwd is passed as given.
			PrivateKey priKey = INIHandlerKeyPair.loadPrivateKey(binPrivateKey, pwd);
			propertyMgr.setLocalPrivateKey(priKey);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * Security API 전환 모드를 설정한다.
	 * @param flag 전환 모드 사용 여부
	 */
	public void setChangeCryptoMode(boolean flag) {
		if(flag) {
			INISAFECore.setChangeMode(true);
		} else {
			INISAFECore.setChangeMode(false);
		}
	}


	/**
	 * IV 파라미터를 설정한다.
	 * @param iv IV 파라미터
	 */
	public void setIvParameter(String iv){
		// getBytes uses the platform default charset, so for non-ASCII text the IV bytes depend on
		// it.
		this.IV_SPEC = iv.getBytes();
	}


	/**
	 * IV 파라미터를 설정한다.
	 * @param iv IV 파라미터
	 */
	public void setIvParameter(byte[] iv){
		// This keeps the caller's array itself, unlike the constructors. Changing the array
		// afterwards changes the IV used by later calls.
		this.IV_SPEC = iv;
	}

	/**
	 * 클라이언트 암호화시 사용하는 서버인증서 파일명을 설정한다.
	 * @param path 서버인증서 파일명
	 */
	public void setServerCert(String path){
		propertyMgr.setServerCertFile(path);
	}




	/**
	 * 서버 로컬 공개키/개인키를 갱신한다.
	 *
	 */
	public void updateLocalKey() {
		propertyMgr.updateLocalKey();
	}



	/**
	 * 클라이언트 인증서 파일명을 설정한다.
	 * @param path 클라이언트 인증서 파일명
	 */
	public void setClientCertPath(String path){
		propertyMgr.setClientCertFile(path);
	}


	/**
	 * 로컬개인키 파일명을 설정한다.
	 * @param path 개인키 파일명
	 */
	public void setPrivateKey(String path){
		propertyMgr.setPrivateKeyFile(path);
	}


	/**
	 * 로컬개인키 비밀번호 암호화여부를 설정한다.
	 * "0" : 평문으로 얻는다.
	 * "1" : 암호화로 저장되어 있으므로, 복호화하여 평문을 얻는다.
	 * @param encPassword 암호화 여부
	 */
	public void setPrivateKeyPasswordEnc(String encPassword){
		propertyMgr.setPrivateKeyPasswordEnc(encPassword);
	}


	/**
	 * Disguise 모드를 설정한다.
	 * @param mode
	 * -true : Disguise 모드
	 * -false: 일반모드
	 */
	public void setDisguiseMode(boolean mode){
		propertyMgr.setDisguiseMode(mode);
	}


	/**
	 * 암복호화 전문의 키교환 프로토콜 버전을 설정한다.
	 * <p/>
	 * <li> 3201 : RSA/ECB/PKCS1Padding, SHA1 으로 세션키를 암호화
	 * <li> 3202 : RSA/ECB/OAEPPadding, SHA256 으로 세션키를 암호화
	 * <p/>
	 * @param version 키교환 프로토콜 버전
	 */
	public void setKeyExVersion(String version){
		propertyMgr.setKXProtocolVersion(version);
	}



	/**
	 * secKey is set by encryptSessionKey(byte[], boolean) or encryptSessionKeyFormat and read by
	 * encrypt_data. dec_secKey is set by the decryptSessionKey overloads and decrypt_data and read
	 * by decrypt_data. All calls on one instance share them.
	 */
	public SecretKey secKey = null;
	public SecretKey dec_secKey = null;


	static {

		try {
			// Versions are compared with their dots removed: "4.0.4" becomes 404. Below the
			// minimum only a notice is printed, and the class still loads.
			String cryptoV = INISAFECore.getCryptoVersion().replaceAll("\\.", "");
			String pkiV = INISAFECore.getPKIVersion().replaceAll("\\.", "");
			String coreV = INISAFECore.getVersion().replaceAll("\\.", "");

			int cryptoVersion = Integer.parseInt(cryptoV);
			int pkiVersion = Integer.parseInt(pkiV);
			int coreVersion = Integer.parseInt(coreV);

			if((cryptoVersion < 404) || (pkiVersion < 114) || (coreVersion < 213)){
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
		}catch (Exception e){
			// A missing or unparsable version prints a notice instead of failing class loading.
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}


		INISAFENetVersion.printVersion("KeyExchangeManager");

	}


	/**
	 * This encrypts a given session key with the public key of the certificate at certpath, using
	 * SessionKeyEncryptAlg and secure_hashAlg. Errors are only logged, and null is returned.
	 */
	public byte[] encryptSessionKey(SecretKey sk, String certpath) throws INISAFENetException {
		byte[] encSK = null;
		try {
			int algId=super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			encSK = super.encryptPublicKey(algId, propertyMgr.getHSMClientCertLabel(), propertyMgr.getSessionKeyEncryptAlg(),secure_hashAlg, sk.getEncoded(),true ,certpath);
			if(propertyMgr.isSessionKeyBase64()) {
				encSK = Base64Util.encode(encSK, propertyMgr.getBASE64_LF_FLAG()) ;
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}

		return encSK;

	}


	/**
	 * 인증서 파일을 읽어 새 세션키를 그 공개키로 암호화한다.
	 * @param certpath 인증서 파일 경로
	 * @throws INISAFENetException
	 */
	public byte[] encryptSessionKey(String certpath) throws INISAFENetException {
		byte[] encSK = null;
		try{
			// The whole certificate file is read. Any error, including a missing file, gives a
			// null result.
			byte[] bcert = new FileHandler(certpath).readAll();
			encSK = encryptSessionKey(bcert);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}

		return encSK;
	}



	/**
	 * The encoding follows the instance's SessionKeyBase64 setting. Errors are logged, and null is
	 * returned.
	 */
	public byte[] encryptSessionKey(byte[] cert) throws INISAFENetException {
		byte[]encSK = null;

		try {
			boolean isB64 = propertyMgr.isSessionKeyBase64();

			encSK = encryptSessionKey(cert, isB64);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return encSK;
	}


	/**
	 * 새 세션키를 만들어 인증서의 공개키로 암호화한다.
	 * @param cert 인증서
	 * @param b64 Base64 인코딩 여부
	 */
	public byte[] encryptSessionKey(byte[] cert, boolean b64) throws INISAFENetException {
		byte[] encSK = null;

		try {

			// Every call makes a new secKey, replacing the field that encrypt_data(byte[]) and
			// encrypt_data(String) use. Data must therefore be encrypted after the key it belongs
			// to.
			secKey =  makeSessionKey();

			super.setRemoteCertPublicKey(cert);
			// This uses SessionKeyEncryptAlg and secure_hashAlg, not the protocol-version
			// constants that doEncrypt uses.
			int algId=super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			encSK = super.encryptReceivedPublicKey(algId, propertyMgr.getSessionKeyEncryptAlg(),secure_hashAlg,secKey.getEncoded());
			if(b64){
				// Passing true also turns SessionKeyBase64 on for this instance. Later session key
				// decryption and doEncrypt read that setting.
				propertyMgr.setSessionKeyBase64(true);
				encSK = Base64Util.encode(encSK, propertyMgr.getBASE64_LF_FLAG());
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return encSK;
	}


	/**
	 *
	 * @param encsk 암호화된 세션 키
	 * @param prikeypath 개인키 경로
	 * @throws INISAFENetException
	 */
	public void decryptSessionKey(byte[] encsk, String prikeypath) throws INISAFENetException {

		byte[] decSK = null;

		try {
			// Base64 decoding follows SessionKeyBase64, which encryptSessionKey(byte[], true) may
			// have turned on.
			if(propertyMgr.isSessionKeyBase64())
				encsk = Base64Util.decode(encsk);
			int algId=super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			decSK = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(), propertyMgr.getSessionKeyEncryptAlg(),secure_hashAlg,encsk, true, prikeypath);
			// The result goes to dec_secKey, which decrypt_data(byte[]) uses without taking a key.
			dec_secKey = inicipher.Symmetric_makeSessionKey(decSK, propertyMgr.getKeyGenAlg());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot decrypt a session key with private key", "2619", e);
		}
	}

	/**
	 * @param encsk  암호화된 세션 키
	 * @param prikeybin  개인키 binary
	 * @throws INISAFENetException
	 */
	public void decryptSessionKey(byte[] encsk, byte[] prikeybin) throws INISAFENetException {

		byte[] decSK = null;

		try {
			if(propertyMgr.isSessionKeyBase64())
				encsk = Base64Util.decode(encsk);
			int algId=super.getPaccelAlgId(propertyMgr.getSessionKeyEncryptAlg(), secure_hashAlg);
			decSK = super.decryptPrivateKey(algId, propertyMgr.getHSMServerPrvKeyLabel(),propertyMgr.getSessionKeyEncryptAlg(),secure_hashAlg,encsk, true, prikeybin);
			dec_secKey = inicipher.Symmetric_makeSessionKey(decSK, propertyMgr.getKeyGenAlg());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot decrypt a session key with private key", "2619", e);
		}
	}

	/**
	 *
	 * @param certpath 인증서 파일 경로
	 * @param datalen 한 줄의 길이
	 */
	public byte[] encryptSessionKeyFormat(String certpath,int datalen) {
		byte[] sk_ftp_format = null;
		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		int t_len = -1;
		int sk_len = -1;
		int leng = -1;
		byte[] tmp_data = null;
		byte[] sk = null;
		try{
			if(secKey == null){
				secKey = makeSessionKey();
				logger.debug("makeSessionKey run.");
			}

			// encryptSessionKey(byte[], boolean) replaces secKey with a new key. The key encrypted
			// here, and later used by encrypt_data, is that new one and not the key made just
			// above.
			sk = encryptSessionKey(certpath);
			logger.debug("암호화된 세션키 : "+Hex.dumpHex(sk));
			sk_len = sk.length;
			// 쓰는 줄 수: 첫 줄, 여러 줄이면 그 뒤의 꽉 찬 줄과 '.' 으로 채운 마지막 줄
			leng = 1;
			// The first line holds the 4-byte length and then datalen-4 key bytes. The key spills
			// onto more lines only when sk_len+4 exceeds datalen.
			if(sk_len+4 > datalen)
				leng += (sk_len+4) / datalen;
			// t_len counts the bytes written after the 4-byte length field, and every output line,
			// newline included, is datalen+1 bytes. Example: datalen 64 and sk_len 256 give leng
			// 1+260/64 = 5 and t_len 65*5-4 = 321, for 325 bytes in all.
			t_len = (datalen+1)*leng-4;

			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);

			int j = 0;
			//-----------암호화된 세션키 길이가  프로토콜라인길이보다 긴 경우 -----------------------//
			if(sk_len+4 > datalen){
				tmp_data = new byte[datalen-4];

				dos.writeInt(t_len);
				logger.debug("암호화된 세션키 길이 : "+t_len);


				// The first line is the int written above, datalen-4 key bytes and a newline, so
				// it is datalen+1 bytes like every later line. With sk_len 256 and datalen 64 it
				// takes key bytes 0..59.
				System.arraycopy(sk, 0, tmp_data, 0, datalen-4);
				dos.write(tmp_data);
				dos.write("\n".getBytes());

				// 남은 데이터가 한 줄보다 짧으면(0 포함) '.' 으로 채운 마지막 줄을 쓴다.
				for(j = datalen-4; ;){

					tmp_data = new byte[datalen];
					// Continuing the example, 196 bytes remain after the first line. Three full
					// 64-byte lines are written, and j reaches 252 with 4 bytes left.
					if(j < sk_len && sk_len-j >= datalen){
						System.arraycopy(sk, j, tmp_data, 0, datalen);
						dos.write(tmp_data);
						dos.write("\n".getBytes());
						j += datalen;
					}
					else {
						// The leftover key bytes are padded with '.' up to datalen. With 4 bytes
						// left and datalen 64, that is 60 dots.
						tmp_data = new byte[sk_len-j];
						int tmp = datalen-(sk_len-j);
						System.arraycopy(sk, j, tmp_data, 0, sk_len-j);
						dos.write(tmp_data);

						byte[] patch = new byte[tmp];
						for(int k = 0; k < tmp; k++)
							patch[k] = (byte)'.';

						dos.write(patch);
						dos.write("\n".getBytes());
						break;
					}
				}
				dos.flush();
				sk_ftp_format = bao.toByteArray();
				logger.debug("암호화된 세션키 데이터(BC 포맷) : "+Hex.dumpHex(sk_ftp_format));
			}
			else{
				tmp_data = new byte[sk_len];
				// In the single-line case, datalen 300 and sk_len 256 leave 300-260 = 40 dots.
				// t_len is then 301-4 = 297: 256 key bytes, 40 dots and the newline.
				int tmp = datalen-(sk_len+4);

				dos.writeInt(t_len);
				logger.debug("암호화된 세션키 길이 : "+t_len);

				System.arraycopy(sk, 0, tmp_data, 0, sk_len);
				dos.write(tmp_data);

				byte[] patch = new byte[tmp];
				for(int k = 0; k < tmp; k++)
					patch[k] = (byte)'.';

				dos.write(patch);
				dos.write("\n".getBytes());

				dos.flush();

				sk_ftp_format = bao.toByteArray();
				logger.debug("암호화된 세션키 데이터(BC 포맷) : "+Hex.dumpHex(sk_ftp_format));
			}


		}catch(Exception e){
			// Any failure, including a datalen below 4 or a null key, is only logged, and the
			// method returns null.
			logger.error(e.getMessage(), e);

		}
		finally {
			if (bao != null){
				try {
					bao.close();
				}catch (IOException ioe){

				}
			}
			if (dos != null){
				try {
					dos.close();
				}catch (IOException ioe){

				}
			}
		}
		return sk_ftp_format;
	}

	/**
	 *
	 * @param sk 암호화된 세션키
	 * @param datalen 한 줄의 길이
	 */
	public byte[] encryptSessionKeyFormat(byte[] sk, int datalen) {
		byte[] sk_ftp_format = null;

		ByteArrayOutputStream bao = null;
		DataOutputStream dos = null;
		int t_len = -1;
		int sk_len = -1;
		int leng = -1;
		byte[] tmp_data = null;

		try{
			// This uses the same line layout as the certificate-path overload, but sk is written
			// as given; no session key is made or encrypted here.
			sk_len = sk.length;
			// 쓰는 줄 수: 첫 줄, 여러 줄이면 그 뒤의 꽉 찬 줄과 '.' 으로 채운 마지막 줄
			leng = 1;
			if(sk_len+4 > datalen)
				leng += (sk_len+4) / datalen;
			t_len = (datalen+1)*leng-4;

			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);

			int j = 0;
			//-----------암호화된 세션키 길이가  프로토콜라인길이보다 긴 경우 -----------------------//
			if(sk_len+4 > datalen){
				tmp_data = new byte[datalen-4];

				dos.writeInt(t_len);
				logger.debug("암호화된 세션키 길이 : "+t_len);


				System.arraycopy(sk, 0, tmp_data, 0, datalen-4);
				dos.write(tmp_data);
				dos.write("\n".getBytes());

				// 남은 데이터가 한 줄보다 짧으면(0 포함) '.' 으로 채운 마지막 줄을 쓴다.
				for(j = datalen-4; ;){

					tmp_data = new byte[datalen];
					if(j < sk_len && sk_len-j >= datalen){
						System.arraycopy(sk, j, tmp_data, 0, datalen);
						dos.write(tmp_data);
						dos.write("\n".getBytes());
						j += datalen;
					}
					else {
						tmp_data = new byte[sk_len-j];
						int tmp = datalen-(sk_len-j);
						System.arraycopy(sk, j, tmp_data, 0, sk_len-j);
						dos.write(tmp_data);

						byte[] patch = new byte[tmp];
						for(int k = 0; k < tmp; k++)
							patch[k] = (byte)'.';

						dos.write(patch);
						dos.write("\n".getBytes());
						break;
					}
				}
				dos.flush();
				sk_ftp_format = bao.toByteArray();
				logger.debug("암호화된 세션키 데이터(BC 포맷) : "+Hex.dumpHex(sk_ftp_format));
			}
			else{
				tmp_data = new byte[sk_len];
				int tmp = datalen-(sk_len+4);

				dos.writeInt(t_len);
				logger.debug("암호화된 세션키 길이 : "+t_len);

				System.arraycopy(sk, 0, tmp_data, 0, sk_len);
				dos.write(tmp_data);

				byte[] patch = new byte[tmp];
				for(int k = 0; k < tmp; k++)
					patch[k] = (byte)'.';

				dos.write(patch);
				dos.write("\n".getBytes());

				dos.flush();

				sk_ftp_format = bao.toByteArray();
				logger.debug("암호화된 세션키 데이터(BC 포맷) : "+Hex.dumpHex(sk_ftp_format));
			}


		}catch(Exception e){
			logger.error(e.getMessage(), e);

		}
		finally {
			if (bao != null){
				try {
					bao.close();
				}catch (IOException ioe){

				}
			}
			if (dos != null){
				try {
					dos.close();
				}catch (IOException ioe){

				}
			}
		}
		return sk_ftp_format;
	}



	/**
	 *
	 * @param data 암호화할 문자열
	 * @param sk 세션키
	 * @throws INISAFENetException
	 */
	public byte[] encrypt_data(String data, SecretKey sk) throws INISAFENetException {
		return encrypt_data(data.getBytes(),sk);
	}

	/**
	 * 데이터를 압축하여 세션키로 암호화하고 Base128 인코딩한다.
	 * @param data
	 * @param sk
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] encrypt_data(byte[] data, SecretKey sk) throws INISAFENetException {
		byte[] ret = null;
		byte[] zip = null;
		byte[] encdata = null;

		try{
			ZipUtil zu = new ZipUtil();
			zip = zu.zipData(data);
			logger.debug("데이터 압축 : "+Hex.dumpHex(zip));
			encdata = inicipher.Symmetric_encrypt(sk,IV_SPEC,propertyMgr.getDataEncryptAlg(),zip);
			logger.debug("암호화된 압축 데이터 : "+Hex.dumpHex(encdata));
			int msgLen = encdata.length;
			// With Base128 padding on, the encoder gets the length of the uncompressed input;
			// otherwise it gets the ciphertext length.
			if (propertyMgr.isBase128Padding()) msgLen = data.length;
			ret = Base128Util.encode(encdata, msgLen);
			logger.debug("Base128인코딩된 암호화된 압축 데이터 : "+Hex.dumpHex(ret));
		}catch(Exception e){
			// Errors are only logged, and the method returns null.
			logger.error(e.getMessage(), e);
		}

		return ret;
	}

	/**
	 *
	 * @param data (String)
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] encrypt_data(String data) throws INISAFENetException {
		return encrypt_data(data, secKey);
	}


	/**
	 *
	 * @param data
	 * @throws INISAFENetException
	 */
	public byte[] encrypt_data(byte[] data) throws INISAFENetException {
		return encrypt_data(data, secKey);
	}

	/**
	 *
	 * @param encdata
	 * @throws INISAFENetException
	 */
	public byte[] decrypt_data(byte[] encdata) throws INISAFENetException {

		byte[] b128dec = null;
		byte[] unzip = null;
		byte[] decdata = null;

		try{

			// This reverses encrypt_data: Base128 decoding, decryption with dec_secKey, then
			// unzip. decryptSessionKey must have set dec_secKey first, and errors give null.
			b128dec = Base128Util.decode(encdata);
			logger.debug("Base128디코딩된 데이터 : "+Hex.dumpHex(b128dec));
			decdata = inicipher.Symmetric_decrypt(dec_secKey,IV_SPEC,propertyMgr.getDataEncryptAlg(),b128dec);
			logger.debug("복호화된  데이터 : "+Hex.dumpHex(decdata));
			ZipUtil zu = new ZipUtil();

			unzip = zu.unZipData(decdata);
			logger.debug("압축 푼  데이터 : "+Hex.dumpHex(unzip));
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}

		return unzip;
	}

	/**
	 *
	 * @param encdata
	 * @param encsk
	 * @param keypath
	 * @throws INISAFENetException
	 */
	public byte[] decrypt_data(byte[] encdata, byte[] encsk, String keypath) throws INISAFENetException {

		byte[] b128dec = null;
		byte[] unzip = null;
		byte[] decdata = null;

		try{
			// With no key path, encsk is taken as the raw session key, not an RSA-encrypted one.
			if(keypath == null)
				dec_secKey = makeSessionKey(encsk);

			if(keypath != null){
				decryptSessionKey(encsk,keypath);
				logger.debug("decryptSessionKey run.");
			}

			b128dec = Base128Util.decode(encdata);
			logger.debug("Base128디코딩된 데이터 : "+Hex.dumpHex(b128dec));
			decdata = inicipher.Symmetric_decrypt(dec_secKey,IV_SPEC,propertyMgr.getDataEncryptAlg(),b128dec);
			logger.debug("복호화된  데이터 : "+Hex.dumpHex(decdata));
			ZipUtil zu = new ZipUtil();

			unzip = zu.unZipData(decdata);
			logger.debug("압축 푼  데이터 : "+Hex.dumpHex(unzip));
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}

		return unzip;
	}


	/**
	 * <p>압축 없이 암호화
	 * @param data (String)
	 * @param sessionKey
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] encrypt_data_without_compress(String data, byte[] sessionKey) throws INISAFENetException {
		byte[] ret = null;
		byte[] encdata = null;

		try{
			// The raw key bytes become a key through makeSessionKey with KeyGenAlg. The string is
			// encoded with the platform default charset.
			encdata = inicipher.Symmetric_encrypt(makeSessionKey(sessionKey),IV_SPEC,propertyMgr.getDataEncryptAlg(), data.getBytes());
			logger.debug("암호화 데이터 : "+Hex.dumpHex(encdata));
			ret = Base64Util.encode(encdata);
			logger.debug("Base64인코딩된 암호화된 데이터 : "+Hex.dumpHex(ret));
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}

		return ret;
	}



	/**
	 * <p>압축 없이 복호화
	 * @param encdata
	 * @param encsk
	 * @param keypath
	 * @throws INISAFENetException
	 */
	public byte[] decrypt_data_without_compress(byte[] encdata, byte[] encsk, String keypath) throws INISAFENetException {

		byte[] b64dec = null;
		byte[] decdata = null;

		try{
			// As in decrypt_data, without a key path encsk is used directly as the session key.
			if(keypath == null)
				dec_secKey = makeSessionKey(encsk);

			if(keypath != null){
				decryptSessionKey(encsk,keypath);
				logger.debug("decryptSessionKey run.");
			}

			b64dec = Base64Util.decode(encdata);
			logger.debug("Base64디코딩된 데이터 : "+Hex.dumpHex(b64dec));
			decdata = inicipher.Symmetric_decrypt(dec_secKey,IV_SPEC,propertyMgr.getDataEncryptAlg(),b64dec);
			logger.debug("복호화된  데이터 : "+Hex.dumpHex(decdata));
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}

		return decdata;
	}



	public PublicKey loadPublicKey(String pubkeypath) throws INISAFENetException {
		FileInputStream fis = null;
		RSAPublicKey pk = null;
		int size = 0;
		byte[] bytes = null;
		try {
			fis = new FileInputStream(pubkeypath);
			size = fis.available();
			bytes = new byte[size];
			fis.read(bytes);
			// The content is decoded as PEM text using the platform default charset.
			pk = INIHandlerKeyPair.decodePemPubKey(new String(bytes));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("loadPublicKey:Exception:["+e.getMessage()+"]");
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return pk;
	}

	public PublicKey loadPublicKey(byte[] pubkey) throws INISAFENetException {
		RSAPublicKey pk = null;
		try {
			pk = INIHandlerKeyPair.decodePemPubKey(new String(pubkey));
			return pk;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("loadPublicKey:Exception:["+e.getMessage()+"]");
		}
	}
	public PrivateKey loadPrivateKey(String privkeypath) throws INISAFENetException {
		FileInputStream fis = null;
		PrivateKey priv = null;
		int size = 0;
		byte[] bytes = null;
		try {
			fis = new FileInputStream(privkeypath);
			size = fis.available();
			bytes = new byte[size];
			fis.read(bytes);
			// The content is treated as PEM with the "RSA PRIVATE KEY" label and converted to DER
			// before decoding.
			bytes = convertPEMToDER(bytes, "RSA PRIVATE KEY"); 
			priv = INIHandlerKeyPair.decodeRSAPrivateKey(bytes);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("loadPrivateKey:Exception:["+e.getMessage()+"]");
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return priv;
	}

	public PrivateKey loadPrivateKey(byte[] privkey) throws INISAFENetException {
		PrivateKey priv = null;
		try {
			byte[] b = convertPEMToDER(privkey, "RSA PRIVATE KEY"); 
			priv = INIHandlerKeyPair.decodeRSAPrivateKey(b);
			return priv;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("loadPrivateKey:Exception:["+e.getMessage()+"]");
		}
	}


	/**
	 * 보안 난수 사용 여부를 설정
	 * @param isSecureRandom 보안 난수 사용 여부
	 */
	public void setIsSecureRandom(boolean isSecureRandom) {
		propertyMgr.setIsSecureRandom(isSecureRandom);
	}



	/**
	 * 암복호화를 수행 후 마지막에 만들어진 세션키를 리턴한다.
	 * @return 마지막 세션키
	 */
	public byte[] getSessionKey() {
		// This is null until an encrypt or decrypt on this instance has made or recovered a
		// session key.
		return sessionKey;
	}


	/**
	 * <p> 키교환 전문 데이터에 대한 무결성 검증을 설정하기 위해 사용한다.
	 * <p> 0. Y : 사용
	 * <p> 1. N : 미사용
	 * @param flag 무결성검증유무
	 */
	public void setCheckIntegrity(String flag){
		propertyMgr.setCheckIntegrity(flag);
	}

	/**
	 * 패딩용 난수(Random Pad)의 길이를 설정한다.
	 * @param len 난수의 길이
	 */
	public void setRandomPadLenth(String len){
		// A non-numeric value throws NumberFormatException unwrapped.
		propertyMgr.setRandomPadLen(Integer.parseInt(len));
	}


	/**
	 * <p>암복호화시 사용할 인코딩 형식을 설정한다.
	 * @param encodingFlag encoding 관련한 값을 넣어준다.
	 */
public void setEncodingFlag(String encodingFlag){
	propertyMgr.setEncodingFlag(encodingFlag);
}


/**
 * Base64 인코딩시 라인피드사용 설정
 * @param flag
 * true : 라인피드 사용
 * false : 라인피드 미사용
 */
public void setBase64LineFeedFlag(boolean flag){
	propertyMgr.setBASE64_LF_FLAG(flag);
	// ConvUtil.BASE64_LF_FLAG is static, so this changes the setting for every instance that uses
	// that class.
	ConvUtil.BASE64_LF_FLAG = flag;
}


/**
 * 사용중인 iv값을 가져옴
 * @return iv
 */
public byte[] getIv(){
	return IV_SPEC;
}



/**
 * <p> Advance 암호화를 초기화 한다.
 * <li> HMAC-SHA256(advRnd, SHA256(TranCertEncSalt)) 의 앞 16byte 를 키로, 뒤 16byte 를 IV 로 사용한다.
 * @param advRnd
 * @throws INISAFENetException
 */
	private void initAdvenceKey(byte[] advRnd) throws INISAFENetException {
		try {
			String tranSalt = propertyMgr.getTranCertEncSalt();
			// Only a salt different from the built-in literal is treated as encrypted. It is
			// decrypted and its first 20 characters are dropped, as with the private key password.
			if(!"EXCHANGESALT!@#".equals(propertyMgr.getTranCertEncSalt())) {

				Encrypt_pw sd = new Encrypt_pw();

				try{
					tranSalt = new String(sd.decrypt(sk,iv,tranSalt.getBytes())).substring(20);
				}catch(INISAFENetException e) {
					throw new INISAFENetException("TranCertEncSalt decrypt error", e);
				}
			}

			logger.debug("01. Create Random(" + advRnd.length + ") : " + Hex.dumpHex(advRnd));
			logger.debug("02. Salt(TranCertEncSalt) : " + tranSalt);

			INIMessageDigest iniMD = new INIMessageDigest();
			// The salt is hashed with SHA256 into a 32-byte HMAC key.
			byte[] macKey = iniMD.doDigest(tranSalt, "SHA256");
			logger.debug("03. HMac Key(" + macKey.length + ") : " + Hex.dumpHex(macKey));

			INIMAC inimac = new INIMAC();
			// HMAC-SHA256 gives 32 bytes: bytes 0..15 become advKey and 16..31 become advIv. Both
			// sides get the same values only from the same random and the same TranCertEncSalt.
			byte[] secKey = inimac.doMac(advRnd, "HMACwithSHA256", macKey);
			logger.debug("04. Hash (" + secKey.length + ") : " + Hex.dumpHex(secKey));

			// Key 설정
			System.arraycopy(secKey, 0, advKey, 0, 16);
			// IV 설정
			System.arraycopy(secKey, 16, advIv, 0, 16);

			logger.debug("05. KEY (" + advKey.length + ") : " + Hex.dumpHex(advKey));
			logger.debug("06. IV (" + advIv.length + ") : " + Hex.dumpHex(advIv));
		} catch(Exception e) {
			throw new INISAFENetException("Advance Key initialize  fail", "9000", e);
		}
	}


	/**
	 * <p> 난수를 생성하여 Advance 키를 초기화하고, 생성한 난수를 리턴한다.
	 * @return Client 난수
	 */
public   byte[] reqExchangePublicKey() throws INISAFENetException {
	// On the client side, 20 random bytes set advKey and advIv on this instance and are sent to
	// the server for resExchangePubKey. This must run before setExchangePublicKey, because only
	// initAdvenceKey fills advKey and advIv.
	try {
		// 1. 난수를 생성한다.
		byte[] rnd = icu.makeSecureRandom(20, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());

		// 2. 암호화 키를 설정한다.
		initAdvenceKey(rnd);
		return rnd;
	} catch(Exception e) {
		throw new INISAFENetException("Random create fail", "9000", e);
	}
}


/**
 * <p> 클라이언트 난수로 Advance 키를 초기화하고, 서버 공개키(PEM)[+ 무결성 해쉬값]을 그 키로 암호화한다.
 * @param clientRnd 클라이언트 난수
 * @return 암호화한 서버 공개키
 */
public byte[]  resExchangePubKey(byte[] clientRnd) throws INISAFENetException{
	// On the server side, clientRnd must be the bytes returned by reqExchangePublicKey so that
	// both sides derive the same key and IV.
	try {
		// 1. 암호화 키를 설정한다.
		initAdvenceKey(clientRnd);

		// 2. 전달할 서버의 공개키를 읽어들인다.
		byte[] certPub = getServerPemPublicKey();

		byte[] integrity = new byte[0];
		// The digest is appended after the key, unlike doEncrypt, where it precedes the plaintext.
		// Example: a 451-byte PEM key with SHA256 gives 483 bytes before encryption.
		if (propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")) {
			integrity = icu.getDigest(certPub, propertyMgr.getHashAlg());
		}
		// 해시인테그리티 결과를 같이 암호화한다.
		int sEncCert = certPub.length;
		int sInte = integrity.length;
		byte[] merged = new byte[sEncCert + sInte];
		System.arraycopy(certPub, 0, merged, 0, sEncCert);
		System.arraycopy(integrity, 0, merged, sEncCert, sInte);

		// This is encrypted with advKey and advIv, not a session key, so the other side needs only
		// the shared random and the salt.
		byte[] encrypted = inicipher.Symmetric_encrypt(advKey, advIv, propertyMgr.getDataEncryptAlg(), merged);

		logger.debug("- Advance ALG : "+propertyMgr.getDataEncryptAlg());
		logger.debug("- Advance KEY : "+Hex.dumpHex(advKey));
		logger.debug("- Advance IV : "+Hex.dumpHex(advIv));
		logger.debug("- public key(Hex Cert) : "+Hex.dumpHex(certPub));
		logger.debug("- public key(String Cert) : "+new String(certPub));
		logger.debug("- integrity value : "+Hex.dumpHex(integrity));
		logger.debug("- merged : "+Hex.dumpHex(merged));
		logger.debug("- Encrypted Cert PublicKey : "+Hex.dumpHex(encrypted));

		return encrypted;
	} catch(Exception e) {
		logger.error(e.getMessage(), e);
		throw new INISAFENetException("Certificate read fail", "9000", e);
	}
}


/**
 * <p> 암호화된 상대방 공개키를 Advance 키로 복호화하고 무결성을 검증한 뒤 공개키로 설정한다.
 * @param encPack 암호화된 공개키
 * @throws INISAFENetException
 */
public void setExchangePublicKey(byte[] encPack) throws INISAFENetException {
	try {
		// 공개키와 무결성 값을 복호화한다.
		byte[] decCertPack = inicipher.Symmetric_decrypt(advKey, advIv, propertyMgr.getDataEncryptAlg(), encPack);

		byte[] decCertPub = null;
		if (propertyMgr.getCheckIntegrity().equalsIgnoreCase("Y")) {
			// 무결성 검증
			// 무결성 해시값의 길이를 확인한다.
			int hashLen = 16;
			// The digest length must match icu.getDigest for the configured hash; unlisted
			// algorithms are taken as 16 bytes. Both sides need the same HashAlg and
			// CheckIntegrity.
			if     ("HAS160".equalsIgnoreCase(propertyMgr.getHashAlg())) hashLen = 20;
			else if("SHA1".equalsIgnoreCase(propertyMgr.getHashAlg())) hashLen = 20;
			else if("SHA224".equalsIgnoreCase(propertyMgr.getHashAlg())) hashLen = 28;
			else if("SHA256".equalsIgnoreCase(propertyMgr.getHashAlg())) hashLen = 32;
			else if("SHA384".equalsIgnoreCase(propertyMgr.getHashAlg())) hashLen = 48;
			else if("SHA512".equalsIgnoreCase(propertyMgr.getHashAlg())) hashLen = 64;
			else                                                             hashLen = 16;

			int packLen = decCertPack.length;
			byte[]   integrity = new byte[hashLen];
			decCertPub = new byte[packLen - hashLen];
			// The digest is the last hashLen bytes. With 483 bytes and SHA256, bytes 451..482 are
			// the digest and 0..450 are the key.
			System.arraycopy(decCertPack, decCertPack.length - hashLen, integrity, 0, hashLen);
			System.arraycopy(decCertPack, 0, decCertPub, 0, packLen - hashLen);

			// 무결성 검증을 진행한다.
			byte[] pre_digest_data = new byte[hashLen];
			pre_digest_data = icu.getDigest(decCertPub, propertyMgr.getHashAlg());
			if(!Arrays.equals(pre_digest_data, integrity)){
				logger.error("Fail Integrity Check..");
				throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(integrity));
			}
			else {
				logger.debug("Success Integrity Check..");
			}
		} else {
			decCertPub = decCertPack;
		}

		logger.debug("- Decrypted Cert PublicKey(b64) : "+new String(Base64Util.encode(decCertPub)));
		logger.debug("- Decrypted KEY(hex) : "+Hex.dumpHex(advKey));
		logger.debug("- Decrypted IV(hex) : "+Hex.dumpHex(advIv));
		logger.debug("- Decrypted ALG : "+propertyMgr.getDataEncryptAlg());

		super.setCertPublicKey(decCertPub);
		// The received key is copied from the remote slots into the local ones after
		// setCertPublicKey has stored it.
		propertyMgr.setLocalCertificate(propertyMgr.getRemoteCertificate(1));
		propertyMgr.setLocalPublicKey(propertyMgr.getRemotePublicKey(1));
	} catch(Exception e) {
		logger.error(e.getMessage(), e);
		throw new INISAFENetException("Certificate set fail", "9000", e);
	}
}

}
