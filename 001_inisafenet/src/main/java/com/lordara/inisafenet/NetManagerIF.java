package com.lordara.inisafenet;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.logger.AndroidLogger;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ASN1Util;
import com.lordara.inisafenet.util.INISAFENetCertUtil;
import com.lordara.inisafenet.util.INISAFENetCryptoUtil;
import com.lordara.inisafenet.util.OtherLogUtil;
import com.lordara.inisafenet.util.RSACipher;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.paccel.INISAFEPaccelClient;
import com.lordara.provider.crypto.rsa.RSAPublicKeyImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.crypto.SecretKey;

/**
 * <b>INISAFENet를 생성하기 위한 추상클래스 </b> <br><br>
 * INISAFENet의 Interface를 제공하는 클래스로
 * 모든 INISAFENet Daemon, API, WEB Object는 이 클래스에서
 * 상속받아 사용한다.
 *
 */
public abstract class NetManagerIF {


	/**
	* Debug Log
	*/
	private static transient Logger logger = Logger.getLogger(NetManagerIF.class);

	/**
	* 제품명
	*/
	public final String PRODUCT_NAME_SHORT = "INISAFENet";

    private static final String PEM_CERTIFICATE_HEADER = "CERTIFICATE";
	private static final String PEM_RSA_PUBLIC_HEADER = "RSA PUBLIC KEY";
	private static final String PEM_PUBLIC_HEADER = "PUBLIC KEY";

	protected transient INICipher inicipher = new INICipher();
	protected transient INISAFENetCryptoUtil icu = new INISAFENetCryptoUtil();

    protected boolean isAndroid = false;
    protected boolean isDebugMode = false;

    private static int mAndroidLogLevel = 3;

    public static void setAndroidLogLevel(int level){
		// Static, so one call changes the threshold for every instance and for AndroidLogger
		// together.
		mAndroidLogLevel = level;
		AndroidLogger.logLevel = level;
	}

	protected static boolean checkLevel(int level){
		// A negative threshold, as with OFF, disables every level. Otherwise a level passes when
		// it is at or above the threshold. With the default 3 (INFO), WARN 4 passes and DEBUG 2
		// does not.
		if(mAndroidLogLevel < 0){
			return false;
		}

		if((level - mAndroidLogLevel) >= 0){
			return true;
		}

		return false;
	}

    public static final int OFF = -1;
	public static final int TRACE = 1;
	public static final int DEBUG = 2;
	public static final int INFO = 3;
	public static final int WARN = 4;
	public static final int ERROR = 5;
	public static final int FATAL = 6;


    public transient OtherLogUtil	logs				= null;
	public boolean isOtherLogUse = false;
	public boolean isSystemOut = false;

	/** Property 관리 객체	 */
	protected PropertyManager propertyMgr = null;

	/**
	 * Sixteen ASCII characters, so 16 bytes in any ASCII-compatible default charset.
	 */
	protected byte[] IV_SPEC = "INISAFE NETWORK.".getBytes();

	protected String ServiceId = "default_service";

	protected byte[] iv = {
			(byte)0x00, (byte)0x88, (byte)0xe0, (byte)0x09,
			(byte)0x5f, (byte)0x02, (byte)0xf0, (byte)0x30,
			(byte)0xfc, (byte)0x20, (byte)0x00, (byte)0xff,
			(byte)0xcf, (byte)0xae, (byte)0x7f, (byte)0x1f, (byte)0x00
			};

	protected byte[] sk = {
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
			};


    /**
    *
    * 파일 내용을 Byte 배열로 읽는다.
    *
    * @param path File Path
    * @return Byte Array
    */
   protected byte[] getBinaryFile( String path ) {

	   // Returns null for a missing path, a directory, or any read error. Errors are logged, not
	   // thrown.
	   File file = new File(path);

	   if (file.isFile() == false) {
		   return null;
	   }

	   InputStream is = null;
	   try {

		   is = new FileInputStream(file);

		   long length = file.length();
		   byte[] bytes = new byte[(int) length];

		   int offset = 0;
		   int numRead = 0;
		   // read may return fewer bytes than asked, so the loop continues until the buffer is
		   // full or the stream ends with -1. A file that shrinks while being read stops short and
		   // is reported as an incomplete read.
		   while (offset < bytes.length
		          && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
		       offset += numRead;
		   }

		    if (offset < bytes.length) {
		        throw new IOException("Could not completely read file "+file.getName());
		    }

		    return bytes;
		} catch(Exception e) {
			logger.error("File Read Fail : " + path);
			LogUtil.writeStackTrace( logger, e );

		} finally {
			// Close errors are ignored so they cannot replace the result or the original error.
			if (is != null) { try { is.close(); } catch (Exception ex){} }
		}
		return null;
   }

   /**
    * 평문의 대칭키를 알고리즘의 키 길이에 맞춘 암호화키로
    * 변경한  실제 암호화를 위한 대칭키 생성하는 메소드
    *
    * @param secKey 평문의 키
    * @return 생성된 대칭키(SkeySize에 맞춘)
    * @throws INISAFENetException
    */
	public SecretKey makeSessionKey(byte[] secKey) throws INISAFENetException
	{
		SecretKey sKey=null;

		StringBuffer traceInfo = new StringBuffer();
		try {
		    //BlockCipher에 따른 Key size
		    int keySize = inicipher.getSymKeySize(propertyMgr.getKeyGenAlg());
		    byte[] temp = null;
		    byte[] session_key = null;
		    // Derivation rule: a secKey of at least keySize bytes is cut to its first keySize
		    // bytes. A shorter secKey gets a prefix made of its own first (keySize - length)
		    // bytes. With keySize 16 and a 10-byte secKey, the result is secKey[0..5] followed by
		    // secKey[0..9]. secKey must hold at least half of keySize, or the prefix copy throws
		    // and the method reports code 102. A null secKey ends the same way.
		    if (secKey.length >= keySize) {
		        session_key = new byte[keySize];
		        System.arraycopy(secKey, 0, session_key, 0, keySize);
		    }
		    else {
		        temp = new byte[secKey.length];
		        System.arraycopy(secKey, 0, temp, 0, secKey.length);
		        byte[] addHashKey = new byte[keySize - secKey.length];
		        System.arraycopy(secKey, 0, addHashKey, 0, addHashKey.length);
		        session_key = new byte[keySize];
		        System.arraycopy(addHashKey, 0, session_key, 0, addHashKey.length);
		        System.arraycopy(secKey, 0, session_key, addHashKey.length, secKey.length);
		    }

		    traceInfo
		    .append("\n"+"[Make SessionKey Infomation]")
		    .append("\n" + " - keyGenAlg : " + propertyMgr.getKeyGenAlg())
		    .append("\n");

		    // The same configured algorithm chose keySize above, so session_key always has the
		    // length this call expects.
		    sKey = inicipher.Symmetric_makeSessionKey(session_key, propertyMgr.getKeyGenAlg());

            logger.debug(traceInfo.toString());
			return sKey;
		} catch(Exception e) {
			LogUtil.writeStackTrace( logger, e );
			logger.debug(traceInfo.toString());

			throw new INISAFENetException("It cannot make a session key", "102");
		}
	}

	/**
	 * <p> 저장된 자신의 Public Key로 Session Key를 암호화하는 메소드</p>
     * @param algId : PACCEL Alg parameter
     * @param hsmKeyLabel : PACCEL Key Label
     * @param sessionKey : 암호화할 Session Key
     * @param recurrence : recurrence
     * @throws INISAFENetException
	 */
   protected byte[] encryptPublicKey(int algId, String hsmKeyLabel, String encAlg, String hashAlg, byte[] sessionKey, boolean recurrence )
		  			throws INISAFENetException {

	   boolean success = false;
	   byte[] encSessionKey = null;

	   try {

		 // The local certificate is validated only in software mode, off Android, with type CERT.
		 // A failed check throws before anything is encrypted.
		 if(!propertyMgr.isHSMUse() && !isAndroid){
			if("CERT".equalsIgnoreCase(propertyMgr.getServerCertType())){
				boolean verify = INISAFENetCertUtil.validate(propertyMgr.getLocalCertificate(1),
						                                     propertyMgr ,
						                                     propertyMgr.getCertVerifyDN());
				if(verify == false){

					logger.error("Server Certificate Verify Fail! ");
					throw new INISAFENetException("Server Certificate verify Exception");
				}
			}
		 }
		logger.debug("Encrypt PublicKey Info ENC : " + encAlg);
		logger.debug("Encrypt PublicKey Info HASH : " + hashAlg);

		if(success) {
			return encSessionKey;
		}
		if(hashAlg != null) {
			   // Always uses the local public key at position 1. A null hashAlg selects the
			   // overload without a hash algorithm.
			   return inicipher.Asymmetric_encrypt(propertyMgr.getLocalPublicKey(1), encAlg, hashAlg, sessionKey);
		   }else {
			   return inicipher.Asymmetric_encrypt(propertyMgr.getLocalPublicKey(1), encAlg, sessionKey);
		    }
	   } catch(INISAFENetException e) {
		   throw e;
	   } catch (Exception e) {
			LogUtil.writeStackTrace( logger, e );
			throw new INISAFENetException( e.getMessage() , "903");
	   }


    }

   /**
    * <p> 지정된 경로의 인증서(없으면 저장된 Public Key)로 Session Key를 암호화하는 메소드</p>
    * @param algId : PACCEL Alg parameter
    * @param hsmKeyLabel : PACCEL Key Label
    * @param sessionKey : 암호화할 Session Key
    * @param recurrence : recurrence
    * @param certPath : 인증서 파일 경로
    * @throws INISAFENetException
    */
  protected byte[] encryptPublicKey(int algId, String hsmKeyLabel, String encAlg, String hashAlg, byte[] sessionKey, boolean recurrence,String certPath)
		  			throws INISAFENetException {

	  byte[] encSK = null;

	   try {

		   // A null or empty path uses the overload that encrypts under the local public key. A
		   // path that can't be read makes getBinaryFile return null. The byte[] overload treats
		   // that as no certificate and encrypts under the stored remote public key.
		   if(certPath != null && !certPath.equals("")) {
			   byte[] bCert = getBinaryFile( certPath );
			   encSK = encryptPublicKey( algId, hsmKeyLabel, encAlg, hashAlg, sessionKey, recurrence, bCert );
		   }else {
			   encSK = encryptPublicKey( algId, hsmKeyLabel, encAlg, hashAlg, sessionKey, recurrence );
		   }
	   } catch(INISAFENetException e) {
       		logger.error("Server Certificate Verify Fail! ");
       		throw e;
	   }

	   return encSK;
 }

   /**
    * <p> 상대방의 인증서(또는 Public Key)로 Session Key를 암호화하는 메소드</p>
    * @param algId : PACCEL Alg parameter
    * @param hsmKeyLabel : PACCEL Key Label
    * @param sessionKey : 암호화할 Session Key
    * @param recurrence : recurrence
    * @param bCert : X509 Server Certificate Binary Data
    */
  protected byte[] encryptPublicKey(int algId, String hsmKeyLabel, String encAlg, String hashAlg, byte[] sessionKey, boolean recurrence, byte[] bCert)
		  			throws INISAFENetException {

	  boolean success = false;
	  byte[] encSK = null;

	   try {

		   // With HSM use, the certificate validation below is skipped. A null result or any
		   // exception from the HSM leaves success false, with or without backup mode, so the
		   // software encryption below runs.
		   if(propertyMgr.isHSMUse()) {
			   try {
		   		encSK = encryptSessionKeyByPaccelClient( algId, hsmKeyLabel, sessionKey );
				if( encSK != null ) {
					success = true;
				}
			} catch(Exception e) {
				if(propertyMgr.isHSMBackupMode()) {
					success = false;
				}
			}
		   } else if(!isAndroid){
			   if( "CERT".equalsIgnoreCase(propertyMgr.getServerCertType()) ) {
			   		// A null or empty bCert validates the stored remote certificate. Otherwise
			   		// bCert itself is parsed and validated.
			   		boolean verify = INISAFENetCertUtil.validate(bCert == null || bCert.length <= 0 ? propertyMgr.getRemoteCertificate(1) : x509CertificateInfo.loadCertificate(bCert),
								                                     propertyMgr ,
								                                     propertyMgr.getCertVerifyDN());
					if(verify == false){
						logger.error("Server Certificate Verify Fail! ");
						throw new INISAFENetException("Server Certificate verify Exception");
					}
			   }

		   }
		   if(success) {
		   		return encSK;
		   }

		   // A null or empty bCert uses the stored remote public key. On this branch a non-null
		   // empty hashAlg still takes the hashed overload, while the bCert branches treat "" like
		   // null.
		   if(bCert == null || bCert.length <= 0) {
			   if(hashAlg != null) {
				   return inicipher.Asymmetric_encrypt(propertyMgr.getRemotePublicKey(1), encAlg, hashAlg, sessionKey);
			   } else {
				   return inicipher.Asymmetric_encrypt(propertyMgr.getRemotePublicKey(1), encAlg, sessionKey);
			   }
		   } else {
			   // 상대방 인증서
			   if( "CERT".equalsIgnoreCase(propertyMgr.getServerCertType()) ) {
				    X509Certificate cert = x509CertificateInfo.loadCertificate(bCert);
				    if(hashAlg != null && !hashAlg.equals("") ) {
						return inicipher.Asymmetric_encrypt(cert.getPublicKey(), encAlg, hashAlg, sessionKey);
					}else {
						return inicipher.Asymmetric_encrypt(cert.getPublicKey(), encAlg, sessionKey);
					}
			   }else {
				   PublicKey pubKey = ASN1Util.decodeRSAPublicKey(bCert );
				   if(hashAlg != null && !hashAlg.equals("") ) {
					   return inicipher.Asymmetric_encrypt(pubKey, encAlg, hashAlg, sessionKey);
				   }else {
					   return inicipher.Asymmetric_encrypt(pubKey, encAlg, sessionKey);
				   }

			   }
		   }

	   } catch(INISAFENetException e) {
		   throw e;
	   } catch(Exception e) {
		   e.printStackTrace();
       		logger.error("Server Certificate Verify Fail! ");
       		throw new INISAFENetException( e.getMessage() , "903");
	   }
   }

   /**
    * <p> PACCEL device cert encrypt / public key decrypt</p>
    * @param algId : PACCEL Alg parameter
    * @param hsmLabel : PACCEL Key Label
    * @param sessionKey : 암호화할 Session Key
    */
   private byte[] encryptSessionKeyByPaccelClient( int algId, String hsmLabel, byte[] sessionKey) {
 		byte[] encSK = null;
 		// Only the OPERATION handle type talks to the device. Every other type, and every failure
 		// below, returns null so the caller falls back to software.
 		if( "OPERATION".equalsIgnoreCase( propertyMgr.getHSMHandleType() ) ) {
			try {
				// 주소 형식 : host:port
				String hsmServerAddress = propertyMgr.getHSMServerAddress();
				if( hsmServerAddress == null || hsmServerAddress.equals("") ) {
					return encSK;
				}

				propertyMgr.getHSMServerAddress();
				// The address form is host:port. A value without a colon has no second element and
				// throws, and a non-numeric port fails parseInt. Both are caught and give null.
				String[] address = hsmServerAddress.split(":");
				String ip = address[0];
				String port = address[1];

				INISAFEPaccelClient paccelClient = new INISAFEPaccelClient( ip, Integer.parseInt( port )
						, propertyMgr.getHSMEncriptMode(), propertyMgr.getHSMUserID(), propertyMgr.getHSMPassword(), 1 );

				// A null server cert type throws here and is caught the same way. CERT calls
				// certificateEncrypt with the label. Any other type calls publicDecrypt.
				String serverCertType = propertyMgr.getServerCertType().toUpperCase();

				if( serverCertType.equals("CERT") ) {
					encSK = paccelClient.certificateEncrypt(algId, hsmLabel, sessionKey);
				}else {
					encSK = paccelClient.publicDecrypt(algId, hsmLabel, sessionKey);
				}
			} catch(Exception e) {
				logger.error("session Key encrypt error");
			}
 		}
 	    return encSK;
 	}

   /**
    * <p> 받은 공개키로 Session Key를 암호화하는 메소드 </p>
    * @param algId : PACCEL Alg parameter
    * @param sessionKey : 암호화할 Session Key
    * @param encAlg
    * @param hashAlg
    * @throws INISAFENetException
    */
   protected byte[] encryptReceivedPublicKey(int algId, String encAlg, String hashAlg, byte[] sessionKey )
		   throws INISAFENetException {

	   boolean success = false;
	   byte[] encSessionKey = null;
	   try {

		   if(propertyMgr.isHSMUse()) {
			   if( "OPERATION".equalsIgnoreCase( propertyMgr.getHSMHandleType() ) ) {
				   try {
					   // success is set before the call so that a completed HSM operation skips
					   // the software path below. On failure, backup mode resets it and lets
					   // software encryption run. Without backup mode the error becomes code 903.
					   success = true;

					   INISAFEPaccelClient paccelClient = new INISAFEPaccelClient( propertyMgr.getHSMUserID(), propertyMgr.getHSMPassword() );

					   // A server cert type other than CERT or KEY leaves the result null, which
					   // is treated as an HSM error.
					   if("CERT".equalsIgnoreCase(propertyMgr.getServerCertType() ) ) {
						   encSessionKey = paccelClient.certificateEncrypt(algId, propertyMgr.getRemoteCertificate(1), sessionKey);
					   } else if("KEY".equalsIgnoreCase(propertyMgr.getServerCertType() ) ) {
						   encSessionKey = paccelClient.publicEncrypt(algId, propertyMgr.getRemotePublicKey(1), sessionKey);
					   }

					   if(encSessionKey == null || paccelClient.getCurrentErrorCode() != 0) {
						   throw new Exception(paccelClient.getCurrentErrorMessage());
					   }
				   } catch(Exception e) {
					   logger.error(e.getMessage(), e);
					   if(propertyMgr.isHSMBackupMode()) {
						   success = false;
					   } else {
						   throw new INISAFENetException(e.getMessage(), "903");
					   }
				   }
			   }

		   }
		   // This check runs whether or not the HSM succeeded, so a failed remote certificate
		   // check discards an HSM result.
		   if(!isAndroid){
			   if("CERT".equalsIgnoreCase(propertyMgr.getServerCertType())){
				   // Certificate 검증
				   boolean verify = INISAFENetCertUtil.validate(propertyMgr.getRemoteCertificate(1),
						  							propertyMgr ,
						  							propertyMgr.getCertVerifyDN());
				   if(verify == false){
					   logger.error("Received Certificate Verify Fail! ");
					   throw new INISAFENetException("Received Certificate verify Exception");
				   }
			   }
		   }

		   if(!success) {
			   if(hashAlg != null) {
				   encSessionKey = inicipher.Asymmetric_encrypt(propertyMgr.getRemotePublicKey(1), encAlg, hashAlg, sessionKey);
			   }else {
				   encSessionKey = inicipher.Asymmetric_encrypt(propertyMgr.getRemotePublicKey(1), encAlg, sessionKey);
			   }
		   }
		   return encSessionKey;
	   } catch(INISAFENetException e) {
		   throw e;
	   }
	   catch (Exception e) {
			LogUtil.writeStackTrace( logger, e );
			throw new INISAFENetException( e.getMessage() , "903");
	   }

   }


	  /**
	     * <p>Private Key 복호화를 정상처리 될때 까지 Retry 한다.</p>
	     * <p>(첫번째 Primary PrivateKey복호화에 실패한 경우 Secondary PrivateKey를 이용하여 복호화를 시도하며 Retry 구조이다.</p>
	     *
	     * @param encAlg
	     * @param hashAlg
	     * @param encSessionKey
	     * @return decSessionKey
	     * @throws Exception
	     */
	    protected byte[] recurrenceDecryptLocalPrivateKey(String encAlg, String hashAlg, byte[] encSessionKey, int keyPosition, boolean recurrence)
				throws Exception {

		    PrivateKey priKey = null;
		    try {
		    	priKey = propertyMgr.getLocalPrivateKey(keyPosition);
		    	byte[] data = null;

		    	if(hashAlg != null) {
					data = inicipher.Asymmetric_decrypt(priKey, encAlg, hashAlg, encSessionKey);
				} else {
					data = inicipher.Asymmetric_decrypt(priKey, encAlg, encSessionKey);
				}

		        // Only a success at position 3 passes the key to updateLocalPrivateKeyAndBackup.
		        // Other positions return without that call.
		        if(keyPosition == 3) {
		        	logger.info("##[update] Decrypt Local PrivateKey");
		        	propertyMgr.updateLocalPrivateKeyAndBackup(priKey);
		        }

		        return data;
		    } catch(Exception e) {
		    	logger.warn("LocalPrivateKey decrypt fail : Key Position["+keyPosition+"]");
		    	// Each failure moves to the next stored key up to position 4, but only when
		    	// recurrence is true and HSM use is on. Without both, the first failure is
		    	// rethrown. When position 4 fails, its exception is rethrown.
		    	keyPosition = keyPosition + 1;
		    	if(keyPosition <= 4 &&  recurrence ==  true && propertyMgr.isHSMUse() ) {
		    		return recurrenceDecryptLocalPrivateKey(encAlg, hashAlg, encSessionKey, keyPosition, recurrence);
		    	}
		    	throw e;
		    }
	    }

	  /**
	     * <p>Private Key 복호화를 정상처리 될때 까지 Retry 한다.</p>
	     * <p>(첫번째 Primary PrivateKey복호화에 실패한 경우 Secondary PrivateKey를 이용하여 복호화를 시도하며 Retry 구조이다.</p>
	     *
	     * @param encAlg
	     * @param hashAlg
	     * @param encSessionKey
	     * @return decSessionKey
	     * @throws Exception
	     */
	    protected byte[] recurrenceDecryptLocalPrivateKey(String encAlg, String hashAlg, byte[] encSessionKey, int keyPosition, boolean recurrence, byte[] prikeybin)
				throws Exception {

		    PrivateKey priKey = null;
		    try {
		    	if(propertyMgr.getPrivateKeyType().equals("CERT") ) {
		    		priKey = INIHandlerKeyPair.loadPrivateKey(prikeybin,propertyMgr.getPrivateKeyPassword());
		    	}else {
		    		priKey = INIHandlerKeyPair.loadPrivateKey(prikeybin,propertyMgr.getPrivateKeyPassword());
		    	}

		    	byte[] data = null;

		    	if(hashAlg != null) {
					data = inicipher.Asymmetric_decrypt(priKey, encAlg, hashAlg, encSessionKey);
				} else {
					data = inicipher.Asymmetric_decrypt(priKey, encAlg, encSessionKey);
				}

		        if(keyPosition == 3) {
		        	logger.info("##[update] Decrypt Local PrivateKey");
		        	propertyMgr.updateLocalPrivateKeyAndBackup(priKey);
		        }

		        return data;
		    } catch(Exception e) {
		    	logger.warn("LocalPrivateKey decrypt fail : Key Position["+keyPosition+"]");
		    	keyPosition = keyPosition + 1;
		    	if(keyPosition <= 4 &&  recurrence ==  true && propertyMgr.isHSMUse() ) {
		    		// The retry calls the overload without prikeybin, so positions 2 to 4 use keys
		    		// from propertyMgr, not the given key bytes.
		    		return recurrenceDecryptLocalPrivateKey(encAlg, hashAlg, encSessionKey, keyPosition, recurrence);
		    	}
		    	throw e;
		    }
	    }

	    /**
	     * <p>암호화된 대칭키를 저장된 자신의 PrivateKey로 복호화 하는 메소드</p>
	     *
	     * @param algId	PACCEL Alg parameter
	     * @param hsmKeyLabel	PACCEL Key Label
	     * @param encSessionKey	복호화할 Session Key
	     * @param recurrence	PrivateKey 복호화 에러 시 다음 PrivateKey로 재시도하는지 여부
	     * @return decSessionKey 복호화된 Session Key
	     * @throws INISAFENetException
	     */
	    protected byte[] decryptPrivateKey(int algId, String hsmKeyLabel, String encAlg, String hashAlg, byte[] encSessionKey, boolean recurrence)
		    			throws INISAFENetException {

	    	boolean success = false;
	    	byte[] sessionKey = null;

	    	try {

			    if(propertyMgr.isHSMUse()) {
			    	try {
			    		sessionKey = decryptPrivateKeyByPaccelClient( algId, hsmKeyLabel, encSessionKey, recurrence );
			    		if( sessionKey != null ) {
			    			success = true;
			    		}
			    	} catch(Exception e) {
			    		logger.error(e.getMessage(), e);
			    		if(propertyMgr.isHSMBackupMode()) {
			    			success = false;
			    		}
			    	}
			    }
				logger.debug("Decrypt PrivateKey Info ENC : " + encAlg);
				logger.debug("Decrypt PrivateKey Info HASH : " + hashAlg);
			    // decryptPrivateKeyByPaccelClient returns null in every case, so success stays
			    // false and the local private keys decide the result, starting at position 1.
			    if(!success) {
			    	sessionKey = recurrenceDecryptLocalPrivateKey(encAlg, hashAlg, encSessionKey, 1, recurrence );
			    }
			    return sessionKey;
	    	} catch(INISAFENetException e) {
	    		throw e;
	    	}
		    catch (Exception e) {
				LogUtil.writeStackTrace( logger, e );
				throw new INISAFENetException( e.getMessage() , "904");
		    }
	    }

	    /**
	     * <p>암호화된 대칭키를 지정된 경로의 PrivateKey(없으면 저장된 자신의 PrivateKey)로 복호화 하는 메소드</p>
	     *
	     * @param algId	PACCEL Alg parameter
	     * @param hsmKeyLabel	PACCEL Key Label
	     * @param encSessionKey	복호화할 Session Key
	     * @param recurrence	PrivateKey 복호화 에러 시 다음 PrivateKey로 재시도하는지 여부
	     * @param prikeypath	PrivateKey 파일 경로
	     * @return decSessionKey 복호화된 Session Key
	     * @throws INISAFENetException
	     */
	    protected byte[] decryptPrivateKey(int algId, String hsmKeyLabel, String encAlg, String hashAlg, byte[] encSessionKey, boolean recurrence, String prikeypath)
		    			throws INISAFENetException {

	    	boolean success = false;
	    	byte[] sessionKey = null;

	    	try {

	    		// A null or empty path uses the stored private keys. An unreadable file gives a
	    		// null prikeybin, which is passed on as it is.
	    		if(prikeypath != null && !prikeypath.equals("")) {
	    			byte[] prikeybin = getBinaryFile(prikeypath);
	    			sessionKey = decryptPrivateKey(algId, hsmKeyLabel, encAlg, hashAlg, encSessionKey, recurrence , prikeybin);
	    		}else {
	    			sessionKey = decryptPrivateKey(algId, hsmKeyLabel, encAlg, hashAlg, encSessionKey, recurrence );
	    		}
	    		return sessionKey;
	    	} catch(INISAFENetException e) {
	    		throw e;
	    	}
		    catch (Exception e) {
				LogUtil.writeStackTrace( logger, e );
				throw new INISAFENetException( e.getMessage() , "904");
		    }
	    }
	    /**
	     * <p>암호화된 대칭키를 전달받은 PrivateKey(prikeybin)로 복호화 하는 메소드</p>
	     *
	     * @param algId	PACCEL Alg parameter
	     * @param hsmKeyLabel	PACCEL Key Label
	     * @param encSessionKey	복호화할 Session Key
	     * @param recurrence	PACCEL 복호화에 전달되는 재시도 여부
	     * @return decSessionKey 복호화된 Session Key
	     * @throws INISAFENetException
	     */
	    protected byte[] decryptPrivateKey(int algId, String hsmKeyLabel, String encAlg, String hashAlg, byte[] encSessionKey, boolean recurrence, byte[] prikeybin)
		    					throws INISAFENetException {

	    	boolean success = false;
	    	byte[] sessionKey = null;

	    	try {

			    if(propertyMgr.isHSMUse()) {
			    	try {
			    		sessionKey = decryptPrivateKeyByPaccelClient( algId, hsmKeyLabel, encSessionKey, recurrence );
			    		if( sessionKey != null ) {
			    			success = true;
			    		}
			    	} catch(Exception e) {
			    		logger.error(e.getMessage(), e);
			    		if(propertyMgr.isHSMBackupMode()) {
			    			success = false;
			    		}
			    	}
			    }
				logger.debug("Decrypt PrivateKey Info ENC : " + encAlg);
				logger.debug("Decrypt PrivateKey Info HASH : " + hashAlg);
			    // Starts at position 1 with prikeybin. See the retry in the overload above for
			    // what later positions use.
			    if(!success) {
			    	sessionKey = recurrenceDecryptLocalPrivateKey(encAlg, hashAlg, encSessionKey, 1, recurrence, prikeybin);
			    }
			    return sessionKey;
	    	} catch(INISAFENetException e) {
	    		throw e;
	    	}
		    catch (Exception e) {
				LogUtil.writeStackTrace( logger, e );
				throw new INISAFENetException( e.getMessage() , "904");
		    }
	    }

	    /**
	     * <p>(PrivateKey 연산) PACCEL을 이용한 Session Key 복호화 자리. 현재는 항상 null을 반환한다.</p>
	     * @param algId PACCEL Alg parameter
	     * @param hsmKeyLabel PACCEL Key Label
	     * @param encSessionKey 복호화할 Session Key
	     * @param recurrence 재시도 여부
	     */
	    private byte[] decryptPrivateKeyByPaccelClient( int algId, String hsmKeyLabel, byte[] encSessionKey, boolean recurrence ) {

		    byte[] decSK = null;

	        if( "OPERATION".equalsIgnoreCase( propertyMgr.getHSMHandleType() ) ) {
	        }

	        return decSK;
	    }
	    /**
		 * Paccel 비대칭 알고리즘 조회 메소드
		 *
		 * @param encAlg 암호화 알고리즘
		 * @param hashAlg 해시 알고리즘
		 * @return Paccel 비대칭 알고리즘
		 */
	    protected int getPaccelAlgId(String encAlg,String hashAlg) {
	    	int algID = -1;
	    	// Matching is by case-sensitive substring, so names such as "SHA-256" or "sha256"
	    	// match no branch. OAEP without a recognised hash returns -1. So does a transformation
	    	// with neither OAEP nor PKCS1Padding. A null encAlg throws.
	    	if( hashAlg == null ) {
	    		hashAlg = "";
	    	}

	    	if( (encAlg.indexOf("OAEP")) != -1 ) { // "RSA/ECB/OAEPWithSHA"-1024 NO PAD
	    		if(hashAlg.indexOf("SHA1") != -1) {
	    			algID = 1364328448;
	    		}
	    		else if(hashAlg.indexOf("SHA256") != -1) {
	    			algID = 1381105664;
	    		}
	    		else if(hashAlg.indexOf("SHA384") != -1) {
	    			algID = 1397882880;
	    		}
	    		else if(hashAlg.indexOf("SHA512") != -1) {
	    			algID = 1414660096;
	    		}
	    	} else if( (encAlg.indexOf("PKCS1Padding")) != -1 ) { // RSA/ECB/PKCS1Padding
	    		// PKCS1Padding with no recognised hash keeps this base value.
	    		algID = 22020096;
	    		if(hashAlg.indexOf("SHA1") != -1) {
	    			algID = 1364197376;
	    		}
	    		else if(hashAlg.indexOf("SHA256") != -1) {
	    			algID = 1397751808;
	    		}
	    		else if(hashAlg.indexOf("SHA384") != -1) {
	    			algID = 1414529024;
	    		}
	    		else if(hashAlg.indexOf("SHA512") != -1) {
	    			algID = 1431306240;
	    		}
	    	}

	    	return algID;
	    }

	    /**
	     *  <p> Receive Handshake Public Key(Certificate or Public Key)를 처리한다.</p>
	     *
	     * @param certPub
	     * @throws Exception
	     */
	    protected void setCertPublicKey(byte[] certPub)
	      throws Exception {
	    	 // With type KEY, the bytes are tried first as a PEM "RSA PUBLIC KEY" block, and any
	    	 // failure retries them as a "PUBLIC KEY" block. convertPEMToDER passes input without
	    	 // the markers through unchanged, so raw DER reaches either decoder as it is.
	    	 if( "KEY".equalsIgnoreCase(propertyMgr.getServerCertType() ) ) {
	    		// PEM Format RSAPublicKey (-----BEGIN RSA PUBLIC KEY-----)
	    		try {
	    			PublicKey pubKey = new RSAPublicKeyImpl( convertPEMToDER(certPub, PEM_RSA_PUBLIC_HEADER) );
	    			propertyMgr.setRemotePublicKey(pubKey);
	    		} catch(Exception e) {
	    			PublicKey pubKey = ASN1Util.decodeRSAPublicKey(convertPEMToDER(certPub, PEM_PUBLIC_HEADER) );
	    			propertyMgr.setRemotePublicKey(pubKey);
	    		}

	        }
	        else {
				// Any other type reads the bytes as a certificate and stores both the certificate
				// and its public key, so the stored remote public key always belongs to the stored
				// certificate.
				X509Certificate certs = x509CertificateInfo.loadCertificate(certPub);
				propertyMgr.setRemoteCertificate(certs);
				propertyMgr.setRemotePublicKey(certs.getPublicKey());
	    	}
	    }

	    /**
	     *  <p> Receive Handshake Public Key(Certificate or Public Key)를 처리한다.</p>
	     *
	     * @param cert
	     * @throws Exception
	     */
	    protected void setRemoteCertPublicKey(byte[] cert)
    			throws Exception {
    		 if( "KEY".equalsIgnoreCase(propertyMgr.getServerCertType() ) ) {
		    		// PEM Format RSAPublicKey (-----BEGIN RSA PUBLIC KEY-----)
		    		try {
		    			// Same rule as setCertPublicKey, except the first attempt hands the text
		    			// to RSACipher.loadPemRSAPublicKey. The bytes become text in the platform
		    			// default charset.
		    			PublicKey pubKey = RSACipher.loadPemRSAPublicKey(new String(cert));
		    			propertyMgr.setRemotePublicKey(pubKey);
		    		} catch(Exception e) {
		    			PublicKey pubKey = ASN1Util.decodeRSAPublicKey(convertPEMToDER(cert, PEM_PUBLIC_HEADER) );
		    			propertyMgr.setRemotePublicKey(pubKey);
		    		}

	    	}else {
				X509Certificate certs = x509CertificateInfo.loadCertificate(cert);
				propertyMgr.setRemoteCertificate(certs);
				propertyMgr.setRemotePublicKey(certs.getPublicKey());
	    	}
    	}

	    /**
	     * logger, system.out, other log write
	     *
	     * @param mode 로그 메시지 레벨
	     * @param msg 로그 메세지
	     */
	    public void log(String mode, String msg){
	    	// On Android this writes nothing. A custom stream takes precedence over standard
	    	// output, and standard output over the class logger.
	    	if(!isAndroid){
	    		if(isOtherLogUse) {
		    		logs.log(mode, msg);
		    	}
	            else if(isSystemOut) {
					String date;

	    			// SimpleDateFormat is not thread-safe, so a new one per call keeps concurrent
	    			// log calls from sharing it.
	    			DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm ss");
	    			date = dateformat.format(new Date());

	    			// Here the mode is matched ignoring case, and an unknown mode prints as DEBUG.
	    			if(mode.equalsIgnoreCase("d")) {
	    				mode = "[DEBUG] ";
	    			} else if(mode.equalsIgnoreCase("e")) {
	    				mode = "[ERROR] ";
	    			} else if(mode.equalsIgnoreCase("i")) {
	    				mode = "[INFO] ";
	    			} else if(mode.equalsIgnoreCase("w")) {
	    				mode = "[WARN] ";
	    			} else if(mode.equalsIgnoreCase("v")) {
	    				mode = "[NOTICE] ";
	    			} else {
	    				mode = "[DEBUG] ";
	    			}

	    			System.out.println("[" + date + "]" + mode + msg);
	            } else {
	            	// Here matching is exact, so "D" or an unknown mode writes nothing.
	            	if(mode.equals("d")) {
	            		logger.debug(msg);
	            	}
	            	else if(mode.equals("i")) {
	        			logger.info(msg);
	            	}
	            	else if(mode.equals("e")) {
	            		logger.error(msg);
	            	}
	            	else if(mode.equals("v")) {
	            		logger.notice(msg);
	            	}
	            	else if(mode.equals("w")) {
	            		logger.warn(msg);
	            	}
	            }
	    	}
	    }

	    /**
	     *
	     * logger, system.out, other log write
	     * .
	     * @param mode 로그 메시지 레벨
	     * @param msg 로그 메세지
	     * @param tw
	     *
	     */
	    public void log(String mode, String msg, Throwable tw) {
	    	if(!isAndroid){

	            if(isOtherLogUse) {
	            	logs.log(mode, msg, tw);
	            }
	            else if(isSystemOut) {
					String date;

	    			DateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm ss");
	    			date = dateformat.format(new Date());

	    			if(mode.equalsIgnoreCase("d")) {
	    				mode = "[DEBUG] ";
	    			} else if(mode.equalsIgnoreCase("e")) {
	    				mode = "[ERROR] ";
	    			} else if(mode.equalsIgnoreCase("i")) {
	    				mode = "[INFO] ";
	    			} else if(mode.equalsIgnoreCase("w")) {
	    				mode = "[WARN] ";
	    			} else if(mode.equalsIgnoreCase("v")) {
	    				mode = "[NOTICE] ";
	    			} else {
	    				mode = "[DEBUG] ";
	    			}

	    			// tw must not be null on this path, since its message is read directly. Only
	    			// the message is printed, not the stack trace.
	    			System.out.println("[" + date + "]" + mode + msg + " : "+ tw.getMessage());
	            }
	            else {
	            	 if(mode.equals("d")) {
	            		 logger.debug(msg, tw);
	            	 }
	            	 else if(mode.equals("i")) {
	         			logger.info(msg, tw);
	            	 }
	            	 else if(mode.equals("e")) {
	            		 logger.error(msg, tw);
	            	 }
	            	 else if(mode.equals("v")) {
	            		 logger.notice(msg, tw);
	            	 }
	            	 else if(mode.equals("w")) {
	            		 logger.warn(msg, tw);
	            	 }
	            }
	    	}
	    }

	    public void setAndroidLog(boolean isAndroidLog){
	    	// This sets isDebugMode, not isAndroid.
	    	this.isDebugMode = isAndroidLog;
	    }

	    public void setAndroid(boolean isAndroid){
	    	this.isAndroid = isAndroid;
	    }


	    /**
	     * <p>PEM 형태의 인증서를 DER 형태로 변환한다.</p>
	     * @param pem
	     * @param head
	     * @return byte[]
	     * @throws INISAFENetException
	     */
	    protected byte[] convertPEMToDER(byte[] pem, String head) throws INISAFENetException{

	    	String oldpem = new String(pem);
	    	byte[] der = null;
	    	String header = new String("-----BEGIN " + head +"-----");
	    	String footer = new String("-----END "+head+"-----");
	    	// If either marker is missing, the input is returned unchanged rather than raising an
	    	// error. A footer placed before the header makes substring throw, which is reported as
	    	// an INISAFENetException. Bytes become text in the platform default charset.
	    	int hindex =  oldpem.indexOf(header);
			int findex = oldpem.indexOf(footer);
	    	try {
	    		if(hindex > -1 && findex > -1) {
		    		String temppem = oldpem.substring(hindex + header.length(), findex );
		    		der = Base64Util.decode(temppem.getBytes());
	    		}else {
	    			return pem;
	    		}
	    	} catch(Exception e) {
				LogUtil.writeStackTrace( logger, e );
				log("e", e.toString());
	    		throw new INISAFENetException("convertPEMToDER:Base64Util:decode wrong:[" + e.getMessage() +"]");
	    	}

	    	return der;
	    }

	    /**
	     * <p>DER 형태의 인증서를 PEM 형태로 변환한다.</p>
	     * @param der
	     * @param head
	     * @return byte[]
	     * @throws INISAFENetException
	     */
	   protected byte[] convertDERToPEM(byte[] der, String head) throws INISAFENetException {
	    	String pem="";
	    	String header = new String("-----BEGIN " + head+"-----");
	    	String footer = new String("-----END "+head+"-----");

	    	try {
	    		// Only the header is followed by a newline. The footer comes right after the
	    		// encoded text.
	    		pem = header + "\n"
	    	       +new String(Base64Util.encode(der))
	    	       +footer;
	    	} catch(Exception e) {
				LogUtil.writeStackTrace( logger, e );
				log("e", e.toString());
	    		throw new INISAFENetException("convertDERToPEM:Base64Util:encode wrong:[" + e.getMessage() +"]");
	    	}

	    	return pem.getBytes();
	    }

	   /**
	   * <p>서버의 인증서 or 공개키를 Buffer를 PEM Format(Byte)으로 변환하는 메소드</p>
	   *
	   * @return CerPub 서버사인용 Public Cert or Public Key PEM형태로 반환
	   * @throws Exception
	   */
	   protected byte[] getServerPemPublicKey()
	    throws Exception {
		   byte[] pub = null;
		   // Type KEY exports the local public key under the "RSA PUBLIC KEY" label. Any other
		   // type exports the local certificate. Both use position 1.
		   if( "KEY".equalsIgnoreCase( propertyMgr.getServerCertType() ) ) {
			   pub = propertyMgr.getLocalPublicKey(1).getEncoded();
			   return convertDERToPEM(pub, PEM_RSA_PUBLIC_HEADER);
		   }
		   else {
			   pub = propertyMgr.getLocalCertificate(1).getEncoded();
		      return convertDERToPEM(pub, PEM_CERTIFICATE_HEADER);
		   }

	    }


    protected void verifyLicense( InputStream licenseStream ) throws INISAFENetException {
    	try {
	    	// The product name is suffixed with "(J)" for the verifier. Only LicenseException is
	    	// mapped to code 503, and other runtime errors pass through.
	    	LicenseManager.getVerifier( licenseStream , this.PRODUCT_NAME_SHORT + "(J)").doVerify();
    	} catch(LicenseException e) {
			LogUtil.writeStackTrace( logger, e );
			log("e", e.toString(), e);
			throw new INISAFENetException(e.getMessage(), "503");
    	}
    }
	 /**
	   * <p> 라이센스 검증 메소드</p>
	   *
	   * @throws INISAFENetException
	   */
    protected void verifyLicense( String licensePath ) throws INISAFENetException {
    	// Same rule as the stream overload, with the license read from licensePath.
    	try {
	    	LicenseManager.getVerifier( licensePath , this.PRODUCT_NAME_SHORT + "(J)" ).doVerify();
    	} catch(LicenseException e) {
			LogUtil.writeStackTrace( logger, e );
			log("e", e.toString(), e);
			throw new INISAFENetException(e.getMessage(), "503");
    	}
    }

    /**
	 * <p> Property Manager에 의해 Load된 Property를 로그로 기록하는 메소드</p>
	 *
	 */
    protected void printPropertyInfo() {
    	// Nothing is logged on Android, matching log().
    	if (!isAndroid) {
			String serviceId = propertyMgr.getPropertyId();
		  	log( "d", "[" + serviceId + "]" + "LicenseKeyPath : " + propertyMgr.getLicenseKeyPath() );
			log( "d", "[" + serviceId + "]" + "CryptoChangeMode : " + propertyMgr.isCryptoChangeMode() );
			log( "d", "[" + serviceId + "]" + "DisguiseMode : " + propertyMgr.isDisguiseMode() );
			log( "d", "[" + serviceId + "]" + "CoreLog : " + propertyMgr.isCoreLog() );
			log( "d", "[" + serviceId + "]" + "IsSecureRandom : " + propertyMgr.isIsSecureRandom() );
			log( "d", "[" + serviceId + "]" + "KeyGenAlg : " + propertyMgr.getKeyGenAlg() );
			log( "d", "[" + serviceId + "]" + "VerifyDataEncryptAlg : " + propertyMgr.getVerifyDataEncryptAlg() );
			log( "d", "[" + serviceId + "]" + "DataEncryptAlg : " + propertyMgr.getDataEncryptAlg() );
			log( "d", "[" + serviceId + "]" + "SessionKeyEncryptAlg : " + propertyMgr.getSessionKeyEncryptAlg() );
			log( "d", "[" + serviceId + "]" + "HashOption : " + propertyMgr.isHashOption() );
			log( "d", "[" + serviceId + "]" + "HashAlg : " + propertyMgr.getHashAlg() );

			log( "d", "[" + serviceId + "]" + "ClientCertFile : " + propertyMgr.getClientCertFile() );
			log( "d", "[" + serviceId + "]" + "ServerCertFile : " + propertyMgr.getServerCertFile() );
			log( "d", "[" + serviceId + "]" + "PrivateKeyFile : " + propertyMgr.getPrivateKeyFile() );
			log( "d", "[" + serviceId + "]" + "PrivateKeyType : " + propertyMgr.getPrivateKeyType() );
			log( "d", "[" + serviceId + "]" + "PrivateKeyPasswordEnc : " + propertyMgr.getPrivateKeyPasswordEnc() );
			// Passwords are masked, and every other value is logged as loaded.
			log( "d", "[" + serviceId + "]" + "PrivateKeyPassword : " + "********" );
			log( "d", "[" + serviceId + "]" + "EncSkeyIvUse : " + propertyMgr.isEncSkeyIvUse() );
			log( "d", "[" + serviceId + "]" + "EncSkeyPassword : " + "********" );
			log( "d", "[" + serviceId + "]" + "EncryptedSkeyPath : " + propertyMgr.getEncryptedSkeyPath() );

			log( "d", "[" + serviceId + "]" + "EncodingFlag : " + propertyMgr.getEncodingFlag() );
			log( "d", "[" + serviceId + "]" + "HandShakeMsgEncodingFlag : " + propertyMgr.getHandShakeMsgEncodingFlag() );

			log( "d", "[" + serviceId + "]" + "HSProtocolVersion : " + propertyMgr.getHSProtocolVersion() );
			log( "d", "[" + serviceId + "]" + "KXProtocolVersion : " + propertyMgr.getKXProtocolVersion() );
			log( "d", "[" + serviceId + "]" + "Req_ClientCert : " + propertyMgr.getReq_ClientCert() );
			log( "d", "[" + serviceId + "]" + "CertVerifyDN : " + propertyMgr.getCertVerifyDN() );
			log( "d", "[" + serviceId + "]" + "CheckIntegrity : " + propertyMgr.getCheckIntegrity() );
			log( "d", "[" + serviceId + "]" + "RandomPadLen : " + propertyMgr.getRandomPadLen() );
			log( "d", "[" + serviceId + "]" + "ServerCertType : " + propertyMgr.getServerCertType() );
			log( "d", "[" + serviceId + "]" + "Rfc3280Mode : " + propertyMgr.isRfc3280Mode() );
			log( "d", "[" + serviceId + "]" + "CertValidatorPropertiesPath : " + propertyMgr.getCertValidatorPropertiesPath() );

			log( "d", "[" + serviceId + "]" + "Category : " + propertyMgr.getCategory() );
			log( "d", "[" + serviceId + "]" + "TranCertEncSalt : " + propertyMgr.getTranCertEncSalt() );

			log( "d", "[" + serviceId + "]" + "HSMUse : " + propertyMgr.isHSMUse() );
			log( "d", "[" + serviceId + "]" + "HSMHandleType : " + propertyMgr.getHSMHandleType() );
			log( "d", "[" + serviceId + "]" + "HSMServerAddress : " + propertyMgr.getHSMServerAddress() );
			log( "d", "[" + serviceId + "]" + "HSMUserID : " + propertyMgr.getHSMUserID() );
			log( "d", "[" + serviceId + "]" + "HSMPassword : " + "********" );
			log( "d", "[" + serviceId + "]" + "HSMPasswordEnc : " + propertyMgr.isHSMPasswordEnc() );
			log( "d", "[" + serviceId + "]" + "HSMEncriptMode : " + propertyMgr.getHSMEncriptMode() );
			log( "d", "[" + serviceId + "]" + "HSMBackupMode : " + propertyMgr.isHSMBackupMode() );
			log( "d", "[" + serviceId + "]" + "HSMAllowErrorCount : " + propertyMgr.getHSMAllowErrorCount() );
			log( "d", "[" + serviceId + "]" + "HSMPrintError : " + propertyMgr.isHSMPrintError() );
			log( "d", "[" + serviceId + "]" + "HSMServerCertLabel : " + propertyMgr.getHSMServerCertLabel() );
			log( "d", "[" + serviceId + "]" + "HSMServerPrvKeyLabel : " + propertyMgr.getHSMServerPrvKeyLabel() );
			log( "d", "[" + serviceId + "]" + "HSMClientCertLabel : " + propertyMgr.getHSMClientCertLabel() );
			log( "d", "[" + serviceId + "]" + "HSMSymmetricLable : " + propertyMgr.getHSMSymmetricLable() );
			log( "d", "[" + serviceId + "]" + "HSMServerSocketPoolUseYn : " + propertyMgr.isHSMServerSocketPoolUseYn() );

			log( "d", "[" + serviceId + "]" + "NTPUseable : " + propertyMgr.isNTPUseable() );
			log( "d", "[" + serviceId + "]" + "NTPServerIP : " + propertyMgr.getNTPServerIP() );
			log( "d", "[" + serviceId + "]" + "NTPPort : " + propertyMgr.getNTPPort() );

    	}
	}


    /**
     * 데이터 암호화 메소드(서비스 ID별 알고리즘 사용)
     *
     * @param ServiceID 서비스 고유 ID
     * @param arrBytes 암호화 할 데이터(원본)
     * @return encrypted 암호화된 데이터
     * @throws INISAFENetException
     */
    abstract public byte[] encrypt( String ServiceID, byte[] arrBytes ) throws INISAFENetException;
    /**
	 * 데이터 복호화 메소드(서비스 ID별 알고리즘 사용)
	 *
	 * @param ServiceId 서비스 고유 ID
	 * @param arrBytes 원본을 암호화한 데이터
	 * @return decrypted 복호화된 데이터(원본)
	 * @throws INISAFENetException
	 */
    abstract public byte[] decrypt( String ServiceId, byte[] arrBytes ) throws INISAFENetException;
    /**
	   * <p> 구분자를 사용하지 않는 업무를 위한 암호화 메소드 </p>
	   *
	   * @param arrBytes 원본 데이터
	   * @return byte[] 암호화된 바이트배열 반환
	   * @throws INISAFENetException
	   */
    abstract public byte[] encrypt( byte[] arrBytes ) throws INISAFENetException;
    /**
	   * <p> 구분자를 사용하지 않는 업무를 위한 복호화 메소드 </p>
	   *
	   * @param arrBytes 암호화된 바이트배열
	   * @return byte[] 복호화된 바이트배열 반환
	   * @throws INISAFENetException
	   */
    abstract public byte[] decrypt( byte[] arrBytes ) throws INISAFENetException;
	
	/**
	 * INISAFE Net의 로그를 지정한 스트림으로 출력하도록 설정 한다.
	 * @param flag 사용 여부
	 * @param level 로그 레벨( All | debug | info | warn | error | fatal | off)
	 * @param out 로그 출력 스트림
	 */
	public void setOtherLogger(boolean flag, String level, OutputStream out) {
		// log() writes nothing while isAndroid is set, so enabling another output clears it first.
		// logs is replaced even when flag is false.
		this.isAndroid = false;
		isOtherLogUse = flag;
		logs = new OtherLogUtil(level, out);
	}
	 
	/**
	 * INISAFE Net의 로그를 표준 출력으로 출력할지 설정 한다.
	 * @param flag 사용 여부
	 */
	public void setSystemOut(boolean flag) {
		// Cleared for the same reason as in setOtherLogger.
		this.isAndroid = false;
		isSystemOut = flag;
	}


	/**
	 * INISAFE Net의 상세 log 기능에 대해서 log 세팅 및 파일 경로를 설정 한다.
	 * @param level 로그 레벨( All | debug | info | warn | error | fatal | off)
	 * @param logPath 로그 파일 풀 명
	 */

	public void setLogger(String level, String logPath) {
		this.isAndroid = false;
		Properties prop = new Properties();
		
		// The level is joined with the appender name "rolling" defined below.
		// PropertyConfigurator.configure is static, so this setup applies to every instance, not
		// only this one.
		prop.setProperty("inilog4j.logger.com.lordara.inisafenet", level + ",rolling");
		
		prop.setProperty("inilog4j.appender.rolling","com.lordara.inibase.logger.DailyRollingFileAppender");
		prop.setProperty("inilog4j.appender.rolling.layout","com.lordara.inibase.logger.PatternLayout");
		prop.setProperty("inilog4j.appender.rolling.layout.ConversionPattern","[%d{ABSOLUTE} %p] %c(%t:%L) -%m%n");
		// Files roll daily, with the date appended after a dot.
		prop.setProperty("inilog4j.appender.rolling.DatePattern","'.'yyyy-MM-dd");
		prop.setProperty("inilog4j.appender.rolling.Append","true");
		prop.setProperty("inilog4j.appender.rolling.File",logPath);
		
		PropertyConfigurator.configure(prop);
	}	// public void setLogger(String level, String logPath)
}
