package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.crypto.IvParameterSpec;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.misc.SystemEnvProperties;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.INISAFENetCertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.Vector;

import javax.crypto.SecretKey;

/*****************************************************************************
 * INISAFE Net CHB Version.
 ******************************************************************************/
public class CHBNetManager extends NetManagerIF {

	private String keyGenAlg			= "SEED";
	private String dataEncryptAlg			= "SEED/CFB/NoPadding";
	private String sessionKeyEncryptAlg		= "RSA";
	private final byte[] IV_SPEC			= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	int iHashOption						= 0;
	IvParameterSpec ips 					= null;
	byte[] random1 						= null;
	byte[] random2 						= null;
	
	SecretKey sessionKey 				= null;
	byte[] random						= new byte[32];	// server, client random
	
	private static Logger logger = Logger.getLogger(CHBNetManager.class);
	
	private SystemEnvProperties prop = null;


	static {
		try{
			float cryptoVersion = Float.parseFloat(INISAFECore.getCryptoVersion().substring(0, 3));
			float pkiVersion = Float.parseFloat(INISAFECore.getPKIVersion().substring(0, 3));
			float coreVersion = Float.parseFloat(INISAFECore.getVersion().substring(0, 3));
	
			if (cryptoVersion < 4.0f ||
				pkiVersion    < 1.1f ||
				coreVersion   < 2.1f) {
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
		}catch(Exception e){
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");				
		}
		
		INISAFENetVersion.printVersion("CHBNetManager");
	}

	public CHBNetManager(String propPath) throws INISAFENetException {
		if (propPath == null) {
			throw new INISAFENetException("설정 정보가 null입니다.");
		}
		logger.debug("propPath: "+propPath);
		ips = new IvParameterSpec(IV_SPEC);
		init(propPath);
		try {
			prop = new SystemEnvProperties(new File(propPath));
		} catch (IOException e) {
			throw new INISAFENetException(e);
		}
	}
	
	protected void init(String propPath) throws INISAFENetException {
		this.propertyMgr = new PropertyManager("CHBNet_Service",propPath);
		this.verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * serviceId에 해당하는 NetService를 초기화하도록 한다.
	 * 
	 * @param serviceId
	 *            Property 설정을 위하여 NetService등록시 부여하여준 ID값.
	 * @param propPath
	 *            Property 설정정보 파일 경로. (파일의 경로는 파일이름을 포함하여야 한다.)
	 */
	protected void init(String serviceId, String propPath) throws INISAFENetException {
		this.propertyMgr = new PropertyManager(serviceId,propPath);
		this.verifyLicense(propertyMgr.getLicenseKeyPath());
	}

	protected void init(String serviceId, String propPath, boolean isReload) throws INISAFENetException {
		this.propertyMgr = new PropertyManager(serviceId,propPath, isReload);
		this.verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	
	/**
	 * client session 생성시 사용하는 클라이언트 난수 생성, 암호화
	 * 
	 * @return byte[]  
	 * @throws INISAFENetException
	 */
	public byte[] start_client_session() throws INISAFENetException{
		byte[] encRandom = null;
		if( random1 == null ){
			try{
				random1 = new INISecureRandom().doSecureRandom();
				logger.debug("random: "+Hex.dumpHex(random1));
			}catch(Exception e){
				logger.error("Generate random fail.");
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException("make random1 fail.");
			}
		}
		// 난수 암호화
		encRandom = encryptRandom(random1);
		return encRandom;
	}
	
	/**
	 * server session 생성시 사용하는 클라이언트 난수 복호, 서버 난수 생성, 암호화
	 * 
	 * @return byte[]  
	 * @throws INISAFENetException
	 */
	public byte[] make_server_session(byte[] encRandom) throws INISAFENetException{
		byte[] decRandom = null;
		
		logger.debug("encrypt server random: ["+Hex.prettyDump(encRandom,100,':')+"]");
	
		decRandom = decryptRandom(encRandom);
		logger.debug("Data Hex temp2: [" + Hex.prettyDump(decRandom, 100, ':')+ "]");
		
		//client 난수 저장
		random1 = decRandom;
		
		if( random2 == null ){
			try{
				random2 = new INISecureRandom().doSecureRandom();
				logger.debug("random2: "+Hex.dumpHex(random2));
			}catch(Exception e){
				logger.error("Generate random fail.");
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException("make random1 fail.");
			}
		}
		
		
		// 서버에서 세션키 생성 
		System.arraycopy(random2, 0, random, 0, 16);
		System.arraycopy(random1, 0, random, 16, 16);
		
		if( sessionKey == null ){
			sessionKey = this.makeSessionKey(getSessionKey(random));
		}
		
		// 난수 암호화
		encRandom = encryptRandom2(random2);
		return encRandom;
	}

	/**
	 * client session 생성시 사용하는 서버 난수 복호
	 * 
	 * @return byte[]  
	 * @throws INISAFENetException
	 */
	public byte[] finish_client_session(byte[] encRandom) throws INISAFENetException{
		byte[] decRandom = null;
		
		logger.debug("encrypt server random: ["+Hex.prettyDump(encRandom,50,':')+"]");
		
		// 난수 복호화
		decRandom = decryptRandom2(encRandom);
		
		//server 난수 저장
		random2 = decRandom;
		logger.debug("decrypt server random: [" + Hex.prettyDump(decRandom, 50, ':')+ "]");
		
		// 클라이언트에서 세션키 생성  
		System.arraycopy(random2, 0, random, 0, 16);
		System.arraycopy(random1, 0, random, 16, 16);
		
		if( sessionKey == null ){
			sessionKey = this.makeSessionKey(getSessionKey(random));
		}
		return encRandom;
	}
	
	
	/**
	 * 서버와 클라이언트 난수를 설정된 HASH 알고리즘으로 해시하여 세션키 값을 만든다.
	 * @param sessionKey
	 * @return
	 * @throws INISAFENetException
	 */ 
	public byte[] getSessionKey(byte[] sessionKey) throws INISAFENetException{
		byte[] getKey = null;
		try{
			logger.debug("sessionKey: "+Hex.dumpHex(sessionKey));
			logger.debug("hashAlg: "+this.propertyMgr.getHashAlg());
			getKey =  new INIMessageDigest().doDigest(sessionKey, this.propertyMgr.getHashAlg());
			logger.debug("sessionkey: [" + Hex.prettyDump(getKey, 50, ':')+ "]");
		}catch(Exception e){
			logger.error("SessionKey:"+(sessionKey == null ? "null" : "****"));
			logger.error("hashAlg: "+this.propertyMgr.getHashAlg());
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot get session key","101");
		}
		return getKey;
	}
	
	/**
	 * 입력데이터에 HASH값을 생성하여 추가하고 전체데이터를 Session Key를 이용하여 암호화하는 메소드.
	 * 
	 * @param plainText
	 *            입력데이터
	 * @return CHB용 입력데이터의 암호화된 byte[] 형태.
	 * @throws INISAFENetException
	 */
	@Override
	public byte[] encrypt(byte[] plainText) throws INISAFENetException {
		
		logger.debug("Hex Data plainText: [" + Hex.prettyDump(plainText, 50, ':')+ "]");
		
		byte temp[] = null;	
		byte[] zipData = ConvUtil.enc_cnv("ZIP",plainText); 
		
		logger.debug("Hex Data zipData: [" + Hex.prettyDump(zipData, 50, ':')+ "]");
		
		byte[] encData 	= null;
		byte[] hashData = null;
		int 	encDataLen	= 0;
		byte[]	length 		= new byte[2];	
		
		try{
			encData = new INICipher().Symmetric_encrypt(sessionKey, IV_SPEC, dataEncryptAlg, zipData);
			encDataLen = encData.length;
			logger.debug("ecnDataLen : "+encDataLen);
			logger.debug("encrypt plain text="+Hex.dumpHex(encData));
		}catch(Exception e){
			if(sessionKey != null) 
				logger.error("sessionKey:****");
			else
				logger.error("sessionKey is null");
			if(encData != null) 
				logger.error("encrypt data:"+Hex.dumpHex(encData));
			else 
				logger.error("encrypt data is null");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot encrypt a data with session key","201");
		}
		logger.debug("Hex Data encData: [" + Hex.prettyDump(encData, 100, ':')+ "]");
		
		temp = new byte[encDataLen + 8 + 2]; // 암호화 Data + HASH 8byte + 길이 2byte
		System.arraycopy(encData,0,temp,0,encDataLen);
		
		try{
			logger.debug("plainText: "+plainText);
			logger.debug("hashAlg: "+this.prop.getProperty("HashAlg"));
			hashData =  new INIMessageDigest().doDigest(plainText, this.prop.getProperty("HashAlg"));
		}catch(Exception e){
			logger.error("hashAlg: "+this.prop.getProperty("HashAlg"));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot encrypt a data with session key","201");
		}
		logger.debug("Hex Data hashData: [" + Hex.prettyDump(hashData, 100, ':')+ "]");
		System.arraycopy(hashData, 0, temp, encDataLen, 8);
		
		length = intToByte(encDataLen + 8);
		System.arraycopy(length, 0, temp, temp.length - 2, 2); 
		logger.debug("암호화 Data + 8 ["+ (encDataLen + 8) +"]");
		logger.debug("plainText.length ["+ plainText.length +"]");
		logger.debug("temp.length ["+ temp.length +"]");
		
		return temp;
	}

	/**
	 * 입력데이터를 복호화하고 HASH값을 비교하는 메소드.
	 * 
	 * @param encryptData
	 *            복호화할 데이터.
	 * @return CHB 클라이언트로 부터 전송된 입력데이터를 복호화하여 전달한다.
	 * @throws INISAFENetException
	 */
	@Override
	public byte[] decrypt(byte[] encryptData) throws INISAFENetException {
		logger.debug("encryptData: "+Hex.dumpHex(encryptData));
		byte[] temp1 	= new byte[8];
		byte[] temp2 	= new byte[8];
		byte[] length 	= new byte[2];	
		
		length[0]=encryptData[encryptData.length -2];
		length[1]=encryptData[encryptData.length -1];

		logger.debug("length[0] : "+Hex.dumpHex(length[0]));
		logger.debug("length[1] : "+Hex.dumpHex(length[1]));
		
		System.arraycopy(encryptData, encryptData.length -2 , length, 0, 2);
		
		logger.debug("length[]: "+Hex.dumpHex(length));
		int iLength =  byteToInt(length);	
		logger.debug("iLength: "+iLength);
		if (iLength < 8 || iLength > encryptData.length - 2) {
			throw new INISAFENetException("decrypt Exception","301");
		}
		byte[] encData 	= new byte[iLength - 8];
		System.arraycopy(encryptData, 0, encData, 0, iLength - 8);
		
		logger.debug("Data Hex encData: [" + Hex.prettyDump(encData, 100, ':')+ "]");
	
		byte[] decData = null;
		byte[] hashData = null;
		try{
			logger.debug("sessionKey: "+Hex.dumpHex(sessionKey.getEncoded()));
			logger.debug("IV: "+Hex.dumpHex(IV_SPEC));
			logger.debug("dataEncryptAlg: "+dataEncryptAlg);
			logger.debug("encData: "+Hex.dumpHex(encData));
			
			decData = new INICipher().Symmetric_decrypt(sessionKey, IV_SPEC, dataEncryptAlg, encData);
			logger.debug("decrypt data: "+Hex.dumpHex(decData));
		}catch(Exception e){
			logger.error("sessionKey: "+(sessionKey == null ? "null" : "****"));
			logger.error("IV: "+Hex.dumpHex(IV_SPEC));
			logger.error("dataEncryptAlg: "+dataEncryptAlg);
			logger.error("encData: "+Hex.dumpHex(encData));
			
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("decrypt Exception","301",e);
		}
		
		byte[] unZipData = ConvUtil.dec_cnv("UNZIP",decData);
		logger.debug("Data Hex unZipData: [" + Hex.prettyDump(unZipData, 100, ':')+ "]");
		
		try{
			logger.debug("plainText: "+ Hex.dumpHex(unZipData));
			logger.debug("hashAlg: "+this.prop.getProperty("HashAlg"));
			
			hashData = new INIMessageDigest().doDigest(unZipData, this.prop.getProperty("HashAlg"));
			logger.debug("hashData: "+hashData);
		}catch(Exception e){
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("decrypt Exception","301",e);
		}
		
		System.arraycopy(hashData, 0, temp1, 0, 8);
		System.arraycopy(encryptData, iLength - 8, temp2, 0, 8);
		
		boolean isVerify = true;
		for(int i=0; i<temp1.length; i++){
			if(temp1[i] != temp2[i]) 
				isVerify = false;
		}
		if(!isVerify){
			logger.error("decrypt data verify fail");
			throw new INISAFENetException("decrypt data verify fail..","402");
		}
		return unZipData;
	}

	/**
	 * keyGenAlg 알고리즘으로 세션키를 생성한다.
	 * 
	 * @return 암호화 통신에 사용하는 세션키.
	 * @throws INISAFENetException
	 */
	private SecretKey makeSessionKey() throws INISAFENetException {
		
		SecretKey sKey = null;
		try {
			logger.debug("keyGenAlg: "+keyGenAlg);
			sKey = new INICipher().Symmetric_makeSessionKey(this.keyGenAlg);
			logger.debug("make sessionKey: "+sKey);
		} catch (Exception e) {
			logger.error("keyGenAlg: "+keyGenAlg);
			if(sKey != null) 
				logger.error("make SessionKey:"+Hex.dumpHex(sKey.getEncoded()));
			else
				logger.error("make SessionKey is null");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot make a session key","403");
		}
		return sKey;
	}

	/**
	 * 암/복호화 작업에 사용하는 세션키를 서버 인증서의 공개키로 암호화한다.
	 * 
	 * @param sessionKey
	 *            Session Key
	 * @return sesssionKey를 공개키로 암호화한 결과물
	 * @throws INISAFENetException
	 */
	private byte[] encryptSessionKey(SecretKey sessionKey)
			throws INISAFENetException {
		if (sessionKey != null) {
			logger.debug("sessionKey: "+Hex.dumpHex(sessionKey.getEncoded()));
			byte[] encSessionKey = null;
			try {
				if (this.propertyMgr.getRemoteCertificate(1) == null) {
					throw new INISAFENetException("serverCert is null");
				}				
				logger.debug("publicKey: "+this.propertyMgr.getRemoteCertificate(1).getPublicKey());
				logger.debug("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
				
				encSessionKey = new INICipher().Asymmetric_encrypt(this.propertyMgr.getRemoteCertificate(1).getPublicKey(), sessionKeyEncryptAlg, sessionKey.getEncoded());
				logger.debug("encSessionKey: "+Hex.dumpHex(encSessionKey));
			} catch (Exception e) {
				logger.error("sessionKey: ****");
				if(this.propertyMgr.getRemoteCertificate(1) != null){
					logger.error("publicKey: "+this.propertyMgr.getRemoteCertificate(1).getPublicKey());
				}
				logger.error("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException("It cannot encrypt a session key with public key","202");
			}
			return encSessionKey;
		} else
			throw new INISAFENetException("sessionKey is null");
	}

	/**
	 * 클라이언트 난수값을 서버 인증서의 공개키를 이용하여 암호화한다.
	 * 
	 * @return encrypt
	 * @throws INISAFENetException
	 */
	private byte[] encryptRandom(byte[] random)
			throws INISAFENetException {
		logger.debug("random: "+Hex.dumpHex(random));
		byte[] encRandom = null;
		FileInputStream fis = null;

		try {
			logger.debug("serverCertPath["+this.propertyMgr.getServerCertFile()+"]");
			if (this.propertyMgr.getRemoteCertificate(1) == null) {
				fis = new FileInputStream(this.propertyMgr.getServerCertFile());
				this.propertyMgr.setRemoteCertificate(x509CertificateInfo.loadCertificate(fis));
			}
			if( fis != null ) fis.close();
			
		} catch (Exception e) {
			logger.error("fail to load serverCert");	
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("loadCertFromFile Exception "+this.propertyMgr.getServerCertFile());
		}

		if (this.propertyMgr.getRemoteCertificate(1) != null) {
		
			try {
				INISAFENetCertUtil
						.validate(this.propertyMgr.getRemoteCertificate(1), this.prop);
			} catch (Exception e) {
				logger.error("ServerCert verify Exception");
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException("ServerCert verify Exception");
			}
			
			try {
				logger.debug("publicKey: "+this.propertyMgr.getRemoteCertificate(1).getPublicKey());
				logger.debug("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
				logger.debug("random: "+random);
				encRandom = new INICipher()
						.Asymmetric_encrypt(this.propertyMgr.getRemoteCertificate(1).getPublicKey(), sessionKeyEncryptAlg, random);
			} catch (Exception e) {
				logger.error("publicKey: "+this.propertyMgr.getRemoteCertificate(1).getPublicKey());
				logger.error("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
				logger.error("random: "+random);
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException("It cannot encrypt a session key with public key","202");
			}
		} else
			throw new INISAFENetException("ServerCert is null.");
		return encRandom;
	}
	
	private byte[] encryptRandom2(byte[] random) throws INISAFENetException {
		
		byte[] encRandom = null;
		int encDataLen 	= 0;
		
		SecretKey skey = null;
		
		try{
			logger.debug("random1: "+Hex.dumpHex(random1));
			logger.debug("keyGenAlg: "+keyGenAlg);
			skey = new INICipher().Symmetric_makeSessionKey(random1, keyGenAlg);
			logger.debug("make sessionKey: "+skey);
			logger.debug("IV: "+Hex.dumpHex(IV_SPEC));
			logger.debug("dataEncryptAlg: "+dataEncryptAlg);
			logger.debug("random: "+Hex.dumpHex(random));
			
			encRandom = new INICipher().Symmetric_encrypt(skey, IV_SPEC, dataEncryptAlg, random);
			encDataLen = encRandom.length;

			return encRandom;
		}catch(Exception e){
			logger.error("random1: "+(random1 == null ? "null" : "****"));
			logger.error("keyGenAlg: "+keyGenAlg);
			logger.error("make sessionKey: "+skey);
			logger.error("IV: "+Hex.dumpHex(IV_SPEC));
			logger.error("dataEncryptAlg: "+dataEncryptAlg);
			logger.error("random: "+(random == null ? "null" : "****"));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot encrypt a data with session key","201");
		}
	}	
	
	/**
	 * 클라이언트 난수값을 비밀키로 복호화한다.
	 * 
	 * @return decrypt
	 * @throws INISAFENetException
	 */
	private byte[] decryptRandom(byte[] encRandom)
			throws INISAFENetException {
		logger.debug("encRandom: "+Hex.dumpHex(encRandom));
		byte[] decRandom = null;

		if (this.propertyMgr.getLocalPrivateKey(1) == null) {
			// 개인키 가져오기
			try {
				logger.debug("privateKeyPath: "+this.propertyMgr.getPrivateKeyFile());
				logger.debug("privateKeyPassword: "+(this.propertyMgr.getPrivateKeyPassword() == null ? "null" : "****"));
				this.propertyMgr.setLocalPrivateKey(INIHandlerKeyPair.loadPrivateKey(
								this.propertyMgr.getPrivateKeyFile(),this.propertyMgr.getPrivateKeyPassword()));
				logger.debug("privateKey: "+this.propertyMgr.getLocalPrivateKey(1));
			} catch (Exception e) {
				logger.error("privateKeyPath: "+this.propertyMgr.getPrivateKeyFile());
				LogUtil.writeStackTrace(logger, e);
				throw new INISAFENetException(
						"It cannot load a private key","301");
			}
		}
		try{
			logger.debug("privateKey" + this.propertyMgr.getLocalPrivateKey(1));
			logger.debug("IV: "+Hex.dumpHex(IV_SPEC));
			logger.debug("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
			logger.debug("encRandom: "+encRandom);
			decRandom = new INICipher().Asymmetric_decrypt(this.propertyMgr.getLocalPrivateKey(1), sessionKeyEncryptAlg, encRandom);
			logger.debug("decRandom: "+Hex.dumpHex(decRandom));
			return decRandom;
		}catch(Exception e){
			logger.error("IV: "+Hex.dumpHex(IV_SPEC));
			logger.error("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
			logger.error("encRandom: "+encRandom);
			LogUtil.writeStackTrace(logger, e);
		}
		
		throw new INISAFENetException(	"It canonot decrypt a session key with private key","303");
	}
	
	/**
	 * 클라이언트 난수로 만든 세션키를 이용하여 암호화된 서버 난수를 복호화한다.
	 * 
	 * @return decryption data
	 * @throws INISAFENetException
	 */
	private byte[] decryptRandom2(byte[] encRandom)
			throws INISAFENetException {
		
		byte[] decRandom = null;
		SecretKey sessionKey_random = null;
		
		try{
			logger.debug("random1: "+Hex.dumpHex(random1));
			sessionKey_random = makeSessionKey(random1);
			logger.debug("sessionKey_random: "+Hex.dumpHex(sessionKey_random.getEncoded()));
			logger.debug("IV: "+Hex.dumpHex(IV_SPEC));
			logger.debug("dataEncryptAlg: "+dataEncryptAlg);
			logger.debug("encRandom: "+Hex.dumpHex(encRandom));
			decRandom = new INICipher().Symmetric_decrypt(sessionKey_random, IV_SPEC,dataEncryptAlg, encRandom);
			logger.debug("decRandom: "+Hex.dumpHex(decRandom));
			return decRandom;
		}catch(Exception e){
			logger.error("random1: "+(random1 == null ? "null" : "****"));
			logger.error("IV: "+Hex.dumpHex(IV_SPEC));
			logger.error("dataEncryptAlg: "+dataEncryptAlg);
			logger.error("encRandom: "+Hex.dumpHex(encRandom));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("decrypt Exception","301",e);
		}
	}
	
	/**
	 * 암/복호화 작업에 사용하는 세션키를 개인키로 복호화한다.
	 * 
	 * @return 복호화된 세션키
	 * @throws INISAFENetException
	 */
	private byte[] decryptSessionKey(byte[] encSessionKey)
			throws INISAFENetException {

		byte[] decSessionKey = null;

		try {
			// 세션키 복호화하기
			logger.debug("privateKey: "+this.propertyMgr.getLocalPrivateKey(1));
			logger.debug("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
			logger.debug("encSessionKey: "+Hex.dumpHex(encSessionKey));
			
			decSessionKey = new INICipher().Asymmetric_decrypt(this.propertyMgr.getLocalPrivateKey(1), sessionKeyEncryptAlg, encSessionKey);
			logger.debug("decSessionKey: "+decSessionKey);
			return decSessionKey;
		} catch (Exception e) {
			logger.error("sessionKeyEncryptAlg: "+sessionKeyEncryptAlg);
			logger.error("encSessionKey: "+Hex.dumpHex(encSessionKey));
			logger.error("decrypt sessionKey:"+Hex.dumpHex(encSessionKey));
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It canonot decrypt a session key with private key","303");
		}
	}
	
	/* 등록된 provider정보를 vector로 반환한다.
	 */
	public Vector getProviders(){
		
		Vector vec = new Vector();
		
		Provider[] providers = Security.getProviders();
		logger.debug("=== privider list start ===");
		for(int i = 0; i < providers.length; i++){
			vec.addElement(providers[i].getName()+"="+providers[i].getInfo());			
			logger.debug(providers[i].getName()+"="+providers[i].getInfo());			
			
		}	
		logger.debug("=== privider list end ===");
		
		return vec;	
	}		
	

	/* provider정보를 로그로 출력하는 메소드
	 */
	public void printProviders(){
		Vector vec=null;	
		vec = getProviders();

		int k = vec.size();
		for (int i=0; i < k; i++){
			logger.debug((String) vec.elementAt(i));
		}
												
	}
		
	@Override
	public byte[] encrypt(String format, byte[] data) throws INISAFENetException {
		
		logger.debug("format: "+format);
		logger.debug("data: "+Hex.dumpHex(data));
		
		byte[] encData = null;
		
		if( format.equals("ZIP_ENCBASE128") ){
			encData = ConvUtil.enc_cnv("ZIP", data);
			if( encData == null ){
				throw new INISAFENetException("after data encoding convert, data is null. ");
			}else{
				encData = this.encrypt(encData);
				if( encData == null ){
					throw new INISAFENetException("encrypted data is null. ");
				}else{
					encData = ConvUtil.enc_cnv("ENCBASE128", encData);
				}
			}
		}else{
			encData = this.encrypt(data);
			encData = ConvUtil.enc_cnv(format, encData);
		}
		logger.debug("encData: "+encData);
		return encData;
	}

	@Override
	public byte[] decrypt(String format, byte[] data) throws INISAFENetException {
		
		logger.debug("format: "+format);
		logger.debug("data: "+Hex.dumpHex(data));
		
		byte[] decData = null;
		
		if( format.equals("DECBASE128_UNZIP") ){
			decData = ConvUtil.dec_cnv("DECBASE128", data);
			if( decData == null ){
				throw new INISAFENetException("after data encoding convert, data is null. ");
			}else{
				decData = this.decrypt(decData);
				if( decData == null ){
					throw new INISAFENetException("decrypt is null.");
				}else{
					decData = ConvUtil.dec_cnv("UNZIP", decData);
				}
			}
		}else{
			decData = ConvUtil.dec_cnv(format, data);
			if( decData == null ){
				throw new INISAFENetException("after data encode convert, data is null. ");
			}else{
				decData = this.decrypt(decData);
			}
		}
		logger.debug("decData: "+decData);
		return decData;
	}

	public static int byteToInt(byte[] retBuf)
	{
		int toInt = 0;
		toInt = ((( (int)retBuf[0]) & 0xFF) << 8)
		+ ((( (int)retBuf[1]) & 0xFF));
		logger.debug(Hex.dumpHex(retBuf)+" : int로 변환 -> " + toInt);
		return toInt;
	}


	public static byte [] intToByte (int value)
	{

		byte [] arr = new byte[2];
		arr[0] = (byte) (value>>8) ;
		arr[1] = (byte) (value) ;
		logger.debug(value + " : byte로 변환 -> " + Hex.dumpHex(arr));
		return arr;
	}

	public String getSessionKey_random() throws INISAFENetException {
		return new String(ConvUtil.enc_cnv("ENCBASE64",random));
	}


	public void setSessionKey_random(String sRandom) throws INISAFENetException {
		random = ConvUtil.dec_cnv("DECBASE64",sRandom.getBytes());
		if (sessionKey == null) {
			sessionKey = this.makeSessionKey(getSessionKey(random));
		}
	}


	public byte[] getRandom() {
		return random;
	}


	public void setRandom(byte[] random) {
		this.random = random;
	}

}
