/*
 * Encrypts and decrypts byte messages with a symmetric session key built from key and IV material
 * held by a PropertyManager. It can add random prefix bytes and a digest for integrity, and wraps
 * the ciphertext in a configurable encoding. Every constructor first configures the
 * PropertyManager and then reaches initialize(1), which builds the instance key (optionally
 * through an XOR-disguised copy); most then verify a license. The encrypt methods run format
 * conversion around doEncrypt, and the decrypt methods run the reverse conversion around doDecrypt
 * or decryptData, which strip the prefix and check the digest. doDecrypt can fall back to key
 * positions 2 to 4 when an HSM is in use, and setters change options that either rebuild the key
 * at once or apply on the next call.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;
import com.lordara.inisafenet.util.OtherLogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.SecretKey;

public class KeyFixManager extends NetManagerIF {
	
	
	/**
	 * Session key bytes XORed with nonce_sk, set only in disguise mode by initialize;
	 * initSymmetricKey XORs them with nonce_sk again to recover the key, since (n ^ k) ^ n = k.
	 */
	private byte[] disguiseKey 				= null;
	/**
	 * Random bytes as long as the encoded session key, drawn in initialize. Both disguise fields
	 * must come from the same initialize call, or the recovered key is wrong.
	 */
	private byte[] nonce_sk 				= null;
	ConvUtil cu = new ConvUtil();
	/**
	 * Key used by doEncrypt and doDecrypt. It is replaced by initialize, initSymmetricKey,
	 * setSessionKey and setiHashOption, so a retry in doDecrypt that reinitializes at another key
	 * position changes it for the whole instance until it is reset.
	 */
	private SecretKey symmetricSessionKey 	= null;
	
	private Logger fixLogger 	= Logger.getLogger(KeyFixManager.class); 
	static{
		try {			
			
			// Strips the dots so each version compares as an integer. For example, a core version
			// of 2.1.3 becomes 213 and passes the check against 213, while 2.1.2 becomes 212 and
			// prints the notice.
			String cryptoV		= (INISAFECore.getCryptoVersion()).replaceAll("\\.","");
			String pkiV			= (INISAFECore.getPKIVersion()).replaceAll("\\.","");
			String coreV		= (INISAFECore.getVersion()).replaceAll("\\.","");
			
			int cryptoVersion = Integer.parseInt(cryptoV);
			int pkiVersion 	  = Integer.parseInt(pkiV);
			int coreVersion   = Integer.parseInt(coreV);
			
			// Falling below any one of the three minimums only prints a notice to standard output;
			// class loading continues either way.
			if (cryptoVersion < 404 || pkiVersion < 114 || coreVersion < 213) {
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out.println("INISAFE Crypto v4.0.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: " + cryptoVersion);
				System.out.println("현재 INISAFE PKI 버전: "		+ pkiVersion);
				System.out.println("현재 INISAFE Core 버전: "	+ coreVersion);
				System.out.println("");
			}			
			
		} catch (Exception e) {
			// Reached when a version call fails or a version is not all digits once the dots are
			// removed, since parseInt then throws.
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}
		
		// Runs once per class load, after the version check, whatever its result.
		INISAFENetVersion.printVersion("KeyFixManager");	
	}

	// byte substitution tables used to mask and unmask encrypted data
	private static final byte[] TRANSP_TABLE = Hex
	.parseHexaString("140BE8F118DC037322E24359810ABF93207C1CF31B9F584687334C2CE927EA7D8DAB7196832B216E85AC6C8E1A745FDF77FB39C0301F8C9057B19AEBC56BE5E16FD6A654C8C1CCEC19B844E4BD4AF4C41D8F08A7704DB60E912AC3F59C86D3534784B3E749A48B26CBB03D9707AF2D7E009D64FFC9AE69097604A2FAEF36F962A02935AD2472A55EB5CDD0D598016317565131D713A345BEB46534672FC741DB06C6CF028A5A753AAAF792BA66943B3FC2D1426825D20C5255FDEDCE6A4061BCE0FE32E3950F7A2EF63CB99ED411807FCA8812234E10BB1E16D848DADD15F04B38E689D95B37B74FFC820D785CF250A9995D3E79DE7B60A10528F86D9BA8B2EE");

	/**
	 * Indexed in recorv by the unsigned value of each masked byte. For maskDecrypt to give back
	 * what maskEncrypt took, the entry at index TRANSP_TABLE[b] must be b for every b.
	 */
	private static final byte[] UN_TRANSP_TABLE = Hex
	.parseHexaString("708DA30679F8A06C52770D01B6EA57C5D5CDD29400DDD88F04482C141250D735102608D384B4671DF98159251B6EC79C3492C2199A827DE5E032A7AEC96AF2AFBD9EB20A4A961760DA644DDF1A55D4E7EE91B75F43B89038160BA5E4ECF1872EF6BE7F8E7299AC9BB376BC3D2AFB2740542285072DA67830EBF3C6F5111F6FCFCE0CE92461285D18D1E2A46636202B513758AA0FADC4236B8CF03AFC5C71CB1580F77A9565864253FDEFA8212983756D6939FE62988856E649CAABD6BF4C970E3345B05A4F3CA19D4474D0684689BBA28AB1B55ECC8B4193D9E3DB9F05DCF42FC03F09C34B3EE163021C1E3B47BAFF7CDE03ED134E5BC8A9FA7E7B31E8B9C173");
	
	/**
	 * Passes no property path, forces SEED/CBC/PKCS5Padding and passes null for both key and IV to
	 * setSymmetricKeyIv before the key is built.
	 */
	public KeyFixManager() 	throws INISAFENetException, Exception {
		propertyMgr 			= new PropertyManager("KeyFix_Service", null);
		propertyMgr.setDataEncryptAlg("SEED/CBC/PKCS5Padding");
		propertyMgr.setSymmetricKeyIv(null, null);
		initialize(1);
	}
	
	/**
	 * Reads settings from propPath and keeps the data algorithm found there; the license named in
	 * those settings is checked after the key is built.
	 */
	public KeyFixManager(String propPath) throws INISAFENetException, Exception {
		propertyMgr 			= new PropertyManager("KeyFix_Service", propPath);
		propertyMgr.setSymmetricKeyIv(null, null);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	/**
	 * Takes the service id from the caller and leaves key and IV to the property settings.
	 * isAndroid is set first so that every later call picks the matching logging branch.
	 */
	public KeyFixManager(boolean isAndroid, String serviceId, String propertyPath) throws Exception{
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager(serviceId, propertyPath);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	/**
	 * Same as the previous form, with isReload handed to the PropertyManager.
	 */
	public KeyFixManager(boolean isAndroid, String serviceId, String propertyPath, boolean isReload) throws Exception{
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager(serviceId, propertyPath, isReload);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * Delegates with isAndroid false.
	 */
	public KeyFixManager(String propPath, byte[] iv)  throws Exception {
		this(propPath, iv, false);
	}
	public KeyFixManager(String propPath, byte[] iv, boolean isAndroid)  throws Exception {
		this.isAndroid =  isAndroid;
		propertyMgr 			= new PropertyManager("KeyFix_Service", propPath);
		propertyMgr.setSymmetricKeyIv(null, iv);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}

	/**
	 * String.getBytes uses the platform default charset, so the same sKeyData string can give
	 * different key bytes on hosts with different defaults.
	 */
	public KeyFixManager(String sKeyData, byte[] iv, String propPath) 	throws INISAFENetException, Exception {
		propertyMgr 			= new PropertyManager("KeyFix_Service", propPath);
		propertyMgr.setSymmetricKeyIv(sKeyData.getBytes(), iv);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	public KeyFixManager(byte[] sKeyData, byte[] iv, String propPath) 	throws INISAFENetException, Exception {
		propertyMgr 			= new PropertyManager("KeyFix_Service", propPath);
		propertyMgr.setSymmetricKeyIv(sKeyData, iv);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * Delegates with isAndroid false.
	 */
	public KeyFixManager(String sKeyData, String propPath) 	throws INISAFENetException, Exception {
		this(sKeyData, propPath, false);
	}
	public KeyFixManager(String sKeyData, String propPath, boolean isAndroid) throws INISAFENetException, Exception {
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager("KeyFix_Service", propPath);
		propertyMgr.setSymmetricKeyIv(sKeyData.getBytes(), null);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * Delegates with isAndroid false.
	 */
	public KeyFixManager(String sKeyData, String iv, String licenseKey) 	throws Exception {
		this(sKeyData, iv, licenseKey, false);
	}
	
	/**
	 * Takes the license key path directly instead of from a property file. Both the key and the IV
	 * strings go through the default charset.
	 */
	public KeyFixManager(String sKeyData, String iv, String licenseKey, boolean isAndroid) 	throws Exception {
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager("KeyFix_Service", null);
		propertyMgr.setLicenseKeyPath(licenseKey);
		propertyMgr.setSymmetricKeyIv(sKeyData.getBytes(), iv.getBytes());
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}
	
	/**
	 * Defaults isAndroid to true, unlike the String-path constructors.
	 */
	public KeyFixManager(InputStream licenseStream) 	throws INISAFENetException, Exception {
			this(licenseStream, true);
	}
	
	/**
	 * With no property path, the options are set in code: SEED keys, SHA1 hashing, SEED/CBC data
	 * encryption, no encrypted key file and no integrity digest. The license is then read from the
	 * stream after the key is built.
	 */
	public KeyFixManager(InputStream licenseStream, boolean isAndroid) 	throws INISAFENetException, Exception {
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager("KeyFix_Service", null);
		propertyMgr.setKeyGenAlg("SEED");				
		propertyMgr.setHashAlg("SHA1");					
		propertyMgr.setDataEncryptAlg("SEED/CBC/PKCS5Padding");
		propertyMgr.setEncSkeyIvUse(false);	
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setInputDrivedKey("0");
		propertyMgr.setSymmetricKeyIv(null, null);
		initialize(1);
		verifyLicense(licenseStream);
	}
	
	/**
	 * Defaults isAndroid to true.
	 */
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream) throws INISAFENetException, Exception {
		this(sKeyData, iv, licenseStream, true);
	}
	
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream, boolean isAndroid) throws INISAFENetException, Exception {
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager("KeyFix_Service", null);
		propertyMgr.setSymmetricKeyIv(sKeyData, iv);
		initialize(1);
		verifyLicense(licenseStream);
	}
	/**
	 * Same as the previous form, with a caller-chosen service id.
	 */
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream, String serviceId, boolean isAndroid) throws INISAFENetException, Exception {
		this.isAndroid = isAndroid;
		propertyMgr 			= new PropertyManager(serviceId, null);
		propertyMgr.setSymmetricKeyIv(sKeyData, iv);
		initialize(1);
		verifyLicense(licenseStream);
	}
	
	/**
	 * Builds the instance session key for one key position and returns that position's key/IV map,
	 * or null if initSymmetricKey fails. In disguise mode it first builds the key, draws a random
	 * nonce of the same length and keeps only nonce XOR key. This block must therefore run before
	 * initSymmetricKey, which reads both fields. doDecrypt calls this with positions 2 to 4 and
	 * uses the returned map as the key/IV for its retry.
	 */
	@SuppressWarnings("unchecked")
	private HashMap initialize(int keyPosition) throws INISAFENetException, Exception {
		if(propertyMgr.isDisguiseMode()) {
			
			
			try {
				HashMap temp = propertyMgr.getSessionKeyIv(keyPosition);
				// With the hash option on, the key is made from the digest of the configured key
				// bytes rather than from the bytes themselves.
				if(propertyMgr.isHashOption()) 	symmetricSessionKey = makeSessionKey(getSessionKey((byte[])temp.get("SYMMETRIC_KEY")));
				else 							symmetricSessionKey = makeSessionKey((byte[])temp.get("SYMMETRIC_KEY"));
				
				// Sized from the encoded key so that the XOR below covers every key byte.
				nonce_sk = icu.makeSecureRandom(symmetricSessionKey.getEncoded().length, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in key or nonce creation surfaces as code 102.
				throw new INISAFENetException("It cannot make a session key", "102");
			}
			disguiseKey = ConvUtil.XOR(nonce_sk, symmetricSessionKey.getEncoded());
		}
		
		// Runs in both modes; in disguise mode it replaces the key built above with one rebuilt
		// from the XOR pair.
		HashMap temp = initSymmetricKey(keyPosition);
		super.printPropertyInfo();
		return temp;
	}
	
	/**
	 * Sets symmetricSessionKey from the key at keyPosition and returns that position's key/IV map.
	 * Errors are printed and turned into a null return, so callers see a null map instead of an
	 * exception.
	 */
	@SuppressWarnings("unchecked")
	private HashMap initSymmetricKey(int keyPosition) {
		try {

			HashMap temp = propertyMgr.getSessionKeyIv(keyPosition);

			if(propertyMgr.isDisguiseMode()) {
				// Undoes the XOR done in initialize. The result is always made into a SEED key,
				// whatever the key generation algorithm is set to.
				byte[] dec_disguise = ConvUtil.XOR(nonce_sk, disguiseKey);
				symmetricSessionKey = inicipher.Symmetric_makeSessionKey(dec_disguise, "SEED");
			} else {	
				if(propertyMgr.isHashOption()) 	symmetricSessionKey = makeSessionKey(getSessionKey((byte[])temp.get("SYMMETRIC_KEY")));
				else 							symmetricSessionKey = makeSessionKey((byte[])temp.get("SYMMETRIC_KEY"));
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append("\n[Initialize KeyFix Protocol Key Infomation]").append("\n");
			// Only the IV is written to the log here, not the key.
			buf.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
			fixLogger.debug(buf.toString());

			return temp;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Digests msg with the configured hash algorithm for the integrity field. It returns null on
	 * failure; the callers' use of its length then fails inside their own try blocks and surfaces
	 * as their error code.
	 */
	private byte[] hash(byte[] msg){
		try {
			if(isDebugMode) log("d", "hashMsg: " + Hex.dumpHex(msg));
			INIMessageDigest	iniMD		= new INIMessageDigest();
			return iniMD.doDigest(msg, propertyMgr.getHashAlg());
		} catch (Exception e) {
			LogUtil.writeStackTrace(fixLogger,e);
			log("e", "hashAlg: " + propertyMgr.getHashAlg());
			return null;
		}
	}
	
	/**
	 * Turns raw key bytes into the digest used as key material when the hash option is on. Unlike
	 * hash, it throws code 101 on failure and does no debug logging.
	 */
	public byte[] getSessionKey(byte[] msg) throws INISAFENetException {
		byte [] getKey = null;
		try {
			INIMessageDigest	iniMD		= new INIMessageDigest();
			
			getKey = iniMD.doDigest(msg, propertyMgr.getHashAlg());
			
			return getKey;
		} catch(Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot get session key", "101");
		}
	}
	/**
	 * Resets the options to plain SEED/CBC/PKCS5Padding with no hashed key, no encrypted key file,
	 * no disguise, no random prefix and no digest, sets the IV, then rebuilds the key at position
	 * 1. It calls initSymmetricKey directly, so property info is not printed, and a failure leaves
	 * the old key in place without an exception.
	 */
	public void init(byte[] iv) throws INISAFENetException, Exception {
		propertyMgr.setKeyGenAlg("SEED");
		propertyMgr.setDataEncryptAlg("SEED/CBC/PKCS5Padding");
		propertyMgr.setHashOption(false);
		propertyMgr.setEncSkeyIvUse(false);
		propertyMgr.setDisguiseMode(false);
		propertyMgr.setRandomPadLen(0);
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setSymmetricKeyIv(null, iv);
		initSymmetricKey(1);
	}
	
	public void init() throws INISAFENetException, Exception {
	}
	
	/**
	 * Encrypts with the instance key, then applies the format named by format to the ciphertext. A
	 * null format throws before anything is encrypted.
	 */
	@Override
	public byte[] encrypt(String format, byte[] msg) throws INISAFENetException {
		if(isDebugMode) {
			log("d", "format: " + format);
			log("d", "msg: " + Hex.dumpHex(msg));
		}
			
		byte[] encData 	= null;
		// ZIP_ENCBASE128 compresses the plaintext before encryption and encodes the ciphertext
		// after it. decrypt undoes this with DECBASE128_UNZIP, decoding before decryption and
		// unzipping after.
		if(format.equals("ZIP_ENCBASE128")) {
			encData = ConvUtil.enc_cnv("ZIP", msg);
			encData = doEncrypt(encData);
			encData = ConvUtil.enc_cnv("ENCBASE128", encData);
		}	
		else { 
			encData = doEncrypt(msg);
			encData = ConvUtil.enc_cnv(format,encData);
		}	
		
		if(isDebugMode) log("d", "encData: " + Hex.dumpHex(encData));

		return encData;
	}

	/**
	 * Same flow as encrypt(format, msg) but with the caller's key. The IV, algorithm, prefix and
	 * integrity options still come from the property settings at position 1.
	 */
	public byte[] encrypt(String format, byte[] msg, SecretKey sk) throws INISAFENetException {
		if(isDebugMode) {
			log("d", "format: " + format);
			log("d", "msg: " + Hex.dumpHex(msg));
		}
		
		byte[] encData 	= null;
		
		if(format.equals("ZIP_ENCBASE128")) {
			encData = ConvUtil.enc_cnv("ZIP", msg);
			encData = doEncrypt(encData, sk);
			encData = ConvUtil.enc_cnv("ENCBASE128", encData);
		}	
		else { 
			encData = doEncrypt(msg, sk);
			encData = ConvUtil.enc_cnv(format, encData);
		}	
		
		if(isDebugMode) log("d", "encData: " + Hex.dumpHex(encData));
		return encData;
	}
	/**
	 * Uses the configured encoding flag as the format.
	 */
	public byte[] encrypt(byte[] msg, SecretKey sk) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), msg, sk);
	}
	
	/**
	 * Builds the plaintext block and encrypts it with sk. With a random prefix of length p and
	 * integrity on, the block is p random bytes, then the digest, then msg. For p = 8, SHA1 (20
	 * bytes) and a 5-byte msg, that is 33 bytes before cipher padding. Without integrity the
	 * digest is left out, and with p = 0 the prefix is left out. The decrypt side must use the
	 * same p, hash and integrity settings to slice the block apart.
	 */
	private byte[] doEncrypt(byte[] msg, SecretKey sk) throws INISAFENetException {
		byte[] encData = null;
		byte[] ranData = null;
		long sTime = 0;
		long tTime = 0;
		
		StringBuffer traceInfo = new StringBuffer();
		sTime = System.currentTimeMillis();
	
		try {
			// Only the IV is taken from this map; the key comes from the sk argument.
			HashMap temp = propertyMgr.getSessionKeyIv(1);
			
			// The trace is built only off Android, where the catch block also prints it on
			// failure.
			if(!isAndroid){
				traceInfo.append("\n[Encrypt Infomation]").append("\n"); 
				traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
				traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
				traceInfo.append(" - Plan Text : ****").append("\n");
				traceInfo.append(" - RandomPadLen : "+propertyMgr.getRandomPadLen()).append("\n");
				traceInfo.append(" - CheckIntegrity : "+propertyMgr.getCheckIntegrity()).append("\n");
				fixLogger.debug(traceInfo.toString());
			}
			byte[] targetData = null;
			
			if(propertyMgr.getRandomPadLen()>0) {
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				// Any integrity value other than N adds the digest.
				if(propertyMgr.getCheckIntegrity().equals("N")) {	
		
					targetData = new byte[ranData.length+msg.length];				
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(msg, 0, targetData, ranData.length, msg.length);
					encData = inicipher.Symmetric_encrypt(sk, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), targetData);
				} 
				else {
					byte[] digest_msg = hash(msg);

					targetData = new byte[ranData.length + msg.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length+ranData.length, msg.length);
					encData = inicipher.Symmetric_encrypt(sk, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), targetData);
				}				
			}
			else { 
				if(propertyMgr.getCheckIntegrity().equals("N"))
					encData = inicipher.Symmetric_encrypt(sk, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), msg);
				else {
					byte[] digest_msg = hash(msg);
					targetData = new byte[msg.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length, msg.length);
					encData = inicipher.Symmetric_encrypt(sk, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			// Clears the assembled plaintext copy after use; msg and the random bytes are left as
			// they were.
			if (targetData != null) {
				Arrays.fill(targetData, (byte)0x00);
			}
			tTime = System.currentTimeMillis();
		

			if(!isAndroid){ 
				fixLogger.debug("-- Encrypt Data : " + Hex.dumpHex(encData));
				fixLogger.debug("-- Encrypt Time : " + (tTime - sTime) + "ms");
			}
			else {
				if(isDebugMode) {
					log("d", "-- Encrypt Data : " + Hex.dumpHex(encData));
					log("d", "-- Encrypt Time : " + (tTime - sTime) + "ms");
				}
			}
		} catch (Exception e) {
			if(!isAndroid) {
				LogUtil.writeStackTrace(fixLogger,e);
				fixLogger.error(traceInfo.toString());
			} else {
				log("e", e.toString());
			}
			// Every failure, including a null digest or a null key/IV map, becomes code 202.
			throw new INISAFENetException("It cannot encrypt a data with session key", "202");
		}

		return encData;
	}
	
	
	/**
	 * Uses the configured encoding flag as the format.
	 */
	@Override
	public byte[] encrypt(byte[] msg) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), msg);
	}
	
	/**
	 * Same block layout as doEncrypt(msg, sk), but encrypts with symmetricSessionKey, so it
	 * follows whatever key the last initialize or setter built.
	 */
	private byte[] doEncrypt(byte[] msg) throws INISAFENetException {
		byte[] encData = null;
		byte[] ranData = null;
		long sTime = 0;
		long tTime = 0;
		
		sTime = System.currentTimeMillis();
		StringBuffer traceInfo = new StringBuffer();

		try {
			HashMap temp = propertyMgr.getSessionKeyIv(1);
			
			if(!isAndroid){
				traceInfo.append("\n[Encrypt Infomation]").append("\n"); 
				traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
				traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
				traceInfo.append(" - Plan Text : ****").append("\n");
				traceInfo.append(" - RandomPadLen : "+propertyMgr.getRandomPadLen()).append("\n");
				traceInfo.append(" - CheckIntegrity : "+propertyMgr.getCheckIntegrity()).append("\n");
				fixLogger.debug(traceInfo.toString());
				
			}
			byte[] targetData = null;
			
			if(propertyMgr.getRandomPadLen()>0) {
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if(propertyMgr.getCheckIntegrity().equals("N")) {	
		
					targetData = new byte[ranData.length+msg.length];				
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(msg, 0, targetData, ranData.length, msg.length);
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), targetData);
				} 
				else {
					byte[] digest_msg = hash(msg);

					targetData = new byte[ranData.length + msg.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length+ranData.length, msg.length);
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), targetData);
				}				
			}
			else { 
				if(propertyMgr.getCheckIntegrity().equals("N"))
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), msg);
				else {
					byte[] digest_msg = hash(msg);
					targetData = new byte[msg.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length, msg.length);
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			if (targetData != null) {
				Arrays.fill(targetData, (byte)0x00);
			}
			tTime = System.currentTimeMillis();

			if(!isAndroid){ 
				fixLogger.debug("-- Encrypt Data : " + Hex.dumpHex(encData));
				fixLogger.debug("-- Encrypt Time : " + (tTime - sTime) + "ms");
			}
			else {
				if(isDebugMode) {
					log("d", "-- Encrypt Data : " + Hex.dumpHex(encData));
					log("d", "-- Encrypt Time : " + (tTime - sTime) + "ms");
				}
			}
		} catch (Exception e) {
			if(!isAndroid) {
				LogUtil.writeStackTrace(fixLogger,e);
				fixLogger.error(traceInfo.toString());
			} else {
				log("e", e.toString());
			}
			throw new INISAFENetException("It cannot encrypt a data with session key", "202");
		}
	
		return encData;
	}
  
  
	/**
	 * Encrypts with no format conversion, then passes every ciphertext byte through TRANSP_TABLE,
	 * so the output is as long as the ciphertext.
	 */
	public byte[] maskEncrypt(byte[] msg ) throws INISAFENetException{
		
		byte[] rawEnc = doEncrypt(msg);
		
		return transpose(rawEnc);
	}

	
	/**
	 * Reverses maskEncrypt: the bytes go back through UN_TRANSP_TABLE, then through doDecrypt at
	 * position 1. If the key/IV map cannot be read it stays null, doDecrypt fails when it reads
	 * the IV, and the HSM retry or code 302 follows.
	 */
	public byte[] maskDecrypt(byte[] maskEnc) throws INISAFENetException{

		byte[] rawEnc = recorv(maskEnc);
		
		HashMap keyIv = null;
		
		try {
			keyIv = propertyMgr.getSessionKeyIv(1);
		} catch (Exception e) {
		}

		return doDecrypt(rawEnc, 1, keyIv);
	}	

	/**
	 * Replaces each byte b with TRANSP_TABLE at b read as 0 to 255, leaving the input array
	 * unchanged.
	 */
	private byte[] transpose(byte[] data){
		byte rdata[] = new byte[data.length];
		for(int i = 0; i < rdata.length; i++){
			rdata[i] = TRANSP_TABLE[usByte(data[i])];
		}
		return rdata;
	}

	/**
	 * Mirror of transpose using the inverse table.
	 */
	private byte[] recorv(byte[] data){
		byte rdata[] = new byte[data.length];
		for(int i = 0; i < rdata.length; i++){
			rdata[i] = UN_TRANSP_TABLE[usByte(data[i])];
		}
		return rdata;
	}

	/**
	 * Maps a signed byte to its unsigned value for use as a table index. For example, (byte)0xF0
	 * is -16 and becomes 240, while 0x7F stays 127.
	 */
	private final static synchronized int usByte(int value) {
		if(value < 0)
			return 256 + value;
		return value;
	}
	
  
	/**
	 * Reads the key/IV map at position 1 first. The conversion steps mirror encrypt, and doDecrypt
	 * may retry other key positions when an HSM is in use.
	 */
	@Override
	public byte[] decrypt(String format, byte[] msg) throws INISAFENetException {
		if(isDebugMode) {
			log("d", "format: " + format);
			log("d", "msg: " + Hex.dumpHex(msg));
		}
		
		byte[] decData 	= null;
		HashMap keyIv = null;
		try {
			keyIv = propertyMgr.getSessionKeyIv(1);
		} catch (Exception e) {

		}

		// Decodes first, decrypts, then unzips; any other format is only decoded before
		// decryption.
		if(format.equals("DECBASE128_UNZIP")) {
			decData = ConvUtil.dec_cnv("DECBASE128", msg);
			decData = doDecrypt(decData, 1, keyIv);
			decData = ConvUtil.dec_cnv("UNZIP", decData);
		}	
		else {
			decData = ConvUtil.dec_cnv(format, msg);
			decData = doDecrypt(decData, 1, keyIv);
		}
		
		if(isDebugMode) log("d", "decData: " + Hex.dumpHex(decData));

		return decData;
	}
	
	/**
	 * Uses the configured encoding flag as the format.
	 */
	public byte[] decrypt(byte[] encData, SecretKey sk) throws INISAFENetException {
		return decrypt(propertyMgr.getEncodingFlag(), encData, sk);
	}
	
	/**
	 * Decrypts with the caller's key through decryptData, which has no key-position retry and
	 * never updates stored keys.
	 */
	public byte[] decrypt(String format, byte[] msg, SecretKey sk) throws INISAFENetException {
		if(isDebugMode) {
			log("d", "format: " + format);
			log("d", "msg: " + Hex.dumpHex(msg));
		}
		
		byte[] decData 	= null;
		
		if(format.equals("DECBASE128_UNZIP")) {
			decData = ConvUtil.dec_cnv("DECBASE128", msg);
			decData = decryptData(decData, sk);
			decData = ConvUtil.dec_cnv("UNZIP", decData);
		}	
		else {
			decData = ConvUtil.dec_cnv(format, msg);
			decData = decryptData(decData, sk);
			
		}
		
		if(isDebugMode) log("d", "decData: " + Hex.dumpHex(decData));

		return decData;
	}
	
	/**
	 * Decrypts raw ciphertext with no format conversion, using the instance key and the position 1
	 * key/IV map.
	 */
	public byte[] decrypt2(byte[] msg) throws INISAFENetException {

		byte[] decData = null;
		HashMap keyIv = null;
		try {
			keyIv = propertyMgr.getSessionKeyIv(1);
		} catch (Exception e) {

		}


		decData = doDecrypt(msg, 1, keyIv);

		return decData;
	}
	
	/**
	 * Decrypts with sk and the position 1 IV, then strips the random prefix and checks the digest
	 * according to the current options.
	 */
	private byte[] decryptData(byte[] encData, SecretKey sk) throws INISAFENetException {
		byte[] decData = null;
		byte[] retData = null;
		long sTime = 0;
		long tTime = 0;
		
		StringBuffer traceInfo = new StringBuffer();
		sTime = System.currentTimeMillis();
		
		
		try { 
			log("d", "encdata decrypt start");
			HashMap temp = propertyMgr.getSessionKeyIv(1);
			
			traceInfo.append("\n[Decrypt Infomation]").append("\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Encrypt Data : ").append(Hex.dumpHex(encData)).append("\n");
			traceInfo.append(" - RandomPadLen : "+propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : "+propertyMgr.getCheckIntegrity()).append("\n");
			fixLogger.debug(traceInfo.toString());
		
			
			decData = inicipher.Symmetric_decrypt(sk, (byte[])temp.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), encData);
			tTime = System.currentTimeMillis();
			
			if(propertyMgr.getRandomPadLen()>0) {
				if(propertyMgr.getCheckIntegrity().equals("N")) {
					// With prefix length p and no digest, the first p bytes are dropped; a 40-byte
					// result with p = 8 gives 32 bytes.
					retData = new byte[decData.length-propertyMgr.getRandomPadLen()];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length-propertyMgr.getRandomPadLen());
				}
				else {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg()); 
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					
					// The block is p prefix bytes, a hashdatalen-byte digest, then the data; with
					// p = 8, SHA1 and 33 decrypted bytes, retData gets 5 bytes.
					retData = new byte[decData.length-propertyMgr.getRandomPadLen()-hashdatalen];
					
					// The copy length works out to hashdatalen, since decData.length minus
					// retData.length minus p leaves just the digest.
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, decData.length-retData.length-propertyMgr.getRandomPadLen());
					System.arraycopy(decData, propertyMgr.getRandomPadLen()+hashdatalen, retData, 0, decData.length-propertyMgr.getRandomPadLen()-hashdatalen);

					digest_data = hash(retData);
					// A mismatch throws inside the try, so the caller sees code 302 rather than
					// this message.
					if(!Arrays.equals(pre_digest_data,digest_data)) {
						fixLogger.debug("-- Integrity Check : FAIL");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
					
					fixLogger.debug("-- Integrity Check : SUCCESS");
					
					if(!isAndroid){
						fixLogger.debug("-- Decrypt String Data : " + new String(retData));
						fixLogger.debug("-- Decrypt Hex Data : " + Hex.dumpHex(retData));
					}
					else {
						if(isDebugMode) {
							log("d", "-- Decrypt String Data : " + new String(retData));
							log("d", "-- Decrypt Hex Data : " + Hex.dumpHex(retData));
						}
					}
				}
				// Only the decrypted buffer is cleared; retData is the copy handed back.
				if (decData != null) {
					Arrays.fill(decData, (byte) 0x00);
				}
				return retData;
			} 
			else {
				// With no prefix, only Y means the block starts with a digest; any other value
				// returns the decrypted bytes as they are.
				if(propertyMgr.getCheckIntegrity().equals("Y")) {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg()); 
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;

					retData = new byte[decData.length - hashdatalen];

					System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, hashdatalen, retData, 0, decData.length-hashdatalen);

					digest_data = hash(retData);

					if(Arrays.equals(pre_digest_data,digest_data)) {
						fixLogger.debug("-- Integrity Check : SUCCESS");
						if(!isAndroid){
							fixLogger.debug("-- Decrypt String Data : " + new String(retData));
							fixLogger.debug("-- Decrypt Hex Data : " + Hex.dumpHex(retData));
						}
						else {
							if(isDebugMode) {
								log("d", "-- Decrypt String Data : " + new String(retData));
								log("d", "-- Decrypt Hex Data : " + Hex.dumpHex(retData));
							}
						}
						if (decData != null) {
							Arrays.fill(decData, (byte) 0x00);
						}
						return retData;
					} 
					else {
						fixLogger.debug("-- Integrity Check : FAIL");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
				} 
				else {
					log("d", "decrypt time: " + (tTime - sTime) + "ms");
					return decData;
				}
			}
		} catch(Exception e) {
			LogUtil.writeStackTrace(fixLogger, e);
			
			fixLogger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot decrypt a data with session key", "302");
		}
	}
	@Override
	public byte[] decrypt(byte[] encData) throws INISAFENetException {
		return decrypt(propertyMgr.getEncodingFlag(), encData);
	}
	
	/**
	 * Decrypts with symmetricSessionKey and the IV from keyIv, then strips the prefix and checks
	 * the digest as decryptData does. keyIv must belong to keyPosition, because a successful
	 * decrypt at position 3 writes that map's key and IV back through updateSymmetricKeyAndBackup.
	 * On any failure with an HSM in use, it moves to the next position up to 4, reinitializes the
	 * instance key there and calls itself again.
	 */
	private byte[] doDecrypt(byte[] encData, int keyPosition, HashMap keyIv) throws INISAFENetException {
					
		// A null ciphertext fails at once, with no retry at other key positions.
		if(encData == null) 
			throw new INISAFENetException("EncData is NULL");
		
		byte[] decData = null;
		byte[] retData = null;
		long sTime = 0;
		long tTime = 0;
		
		StringBuffer traceInfo = new StringBuffer();
		
		sTime = System.currentTimeMillis();

		try { 
			traceInfo.append("\n[Decrypt Infomation]").append("\n"); 
			traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])keyIv.get("SYMMETRIC_IV"))).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Encrypt Data : ").append(Hex.dumpHex(encData)).append("\n");
			traceInfo.append(" - RandomPadLen : "+propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : "+propertyMgr.getCheckIntegrity()).append("\n");
			traceInfo.append(" - keyPosition : "+keyPosition).append("\n");
			fixLogger.debug(traceInfo.toString());
		
			decData = inicipher.Symmetric_decrypt(symmetricSessionKey, (byte[])keyIv.get("SYMMETRIC_IV"), propertyMgr.getDataEncryptAlg(), encData);
			// Runs before the prefix and digest checks, so the stored keys are updated even if the
			// integrity check below then fails.
			if(keyPosition == 3){
				fixLogger.info("##[update] Decrypt Key IV");
				byte[] sesKey = (byte[])keyIv.get("SYMMETRIC_KEY");
				byte[] sesIv = (byte[])keyIv.get("SYMMETRIC_IV");
				propertyMgr.updateSymmetricKeyAndBackup(sesKey, sesIv);
			}	
			tTime = System.currentTimeMillis();
	
			
			if(propertyMgr.getRandomPadLen()>0) {
				if(propertyMgr.getCheckIntegrity().equals("N")) {
					retData = new byte[decData.length-propertyMgr.getRandomPadLen()];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length-propertyMgr.getRandomPadLen());
				}
				else {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg()); 
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					
					retData = new byte[decData.length-propertyMgr.getRandomPadLen()-hashdatalen];
					
					// Here the digest copy uses hashdatalen directly; decryptData reaches the same
					// length by subtraction.
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, propertyMgr.getRandomPadLen()+hashdatalen, retData, 0, decData.length-propertyMgr.getRandomPadLen()-hashdatalen);

					digest_data = hash(retData);
					if(!Arrays.equals(pre_digest_data,digest_data)) {
						fixLogger.debug("-- Integrity Check : FAIL");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
					
					fixLogger.debug("-- Integrity Check : SUCCESS");
					
					if(!isAndroid){
						fixLogger.debug("-- Decrypt String Data : " + new String(retData));
						fixLogger.debug("-- Decrypt Hex Data : " + Hex.dumpHex(retData));
					}
					else {
						if(isDebugMode) {
							log("d", "-- Decrypt String Data : " + new String(retData));
							log("d", "-- Decrypt Hex Data : " + Hex.dumpHex(retData));
						}
					}
				}	
				if (decData != null) {
					Arrays.fill(decData, (byte) 0x00);
				}
				
				return retData;
			} 
			else {
				if(propertyMgr.getCheckIntegrity().equals("Y")) {
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg()); 
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;

					retData = new byte[decData.length - hashdatalen];

					System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, hashdatalen, retData, 0, decData.length-hashdatalen);
					digest_data = hash(retData);

					if(Arrays.equals(pre_digest_data,digest_data)) {
						fixLogger.debug("-- Integrity Check : SUCCESS");
						if(!isAndroid){
							fixLogger.debug("-- Decrypt String Data : " + new String(retData));
							fixLogger.debug("-- Decrypt Hex Data : " + Hex.dumpHex(retData));
						}
						else {
							if(isDebugMode) {
								log("d", "-- Decrypt String Data : " + new String(retData));
								log("d", "-- Decrypt Hex Data : " + Hex.dumpHex(retData));
							}
						}
						if (decData != null) {
							Arrays.fill(decData, (byte) 0x00);
						}
						return retData;
					} 
					else {
						fixLogger.debug("-- Integrity Check : FAIL");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
				}
				else {
					log("d", "decrypt time: " + (tTime - sTime) + "ms");
					return decData;
				}
			}
		} catch(Exception e) {
			// Logged with the position that failed, before it is advanced.
			fixLogger.warn("SymmetricKey decrypt fail : Key Position["+keyPosition+"]");
			
			// with HSM, retry with the next stored key positions
			if((++keyPosition<=4) && propertyMgr.isHSMUse()){
				HashMap reKeyIv = null;
				try{
					// A failed reinitialization leaves reKeyIv null, so the recursive call fails
					// on the IV and moves on to the next position.
					reKeyIv = initialize(keyPosition);
				} catch (Exception e1){}				
				try {
					return doDecrypt(encData, keyPosition, reKeyIv);
				} finally {
					// 재시도가 끝나면 인스턴스 세션키를 다시 위치 1의 키로 둔다.
					if(keyPosition == 2) {
						try{
							// Only the frame that started the first retry holds position 2, so
							// this runs once, after every nested retry has returned or thrown. A
							// failure here replaces that result with code 102.
							initialize(1);
						} catch (Exception e1){
							throw new INISAFENetException("It cannot make a session key", "102");
						}
					}
				}
			}else{
				LogUtil.writeStackTrace(fixLogger, e);
				fixLogger.error(traceInfo.toString());
				throw new INISAFENetException("It cannot decrypt a data with session key", "302");
			}
		}
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks. If the file cannot be opened, the
	 * IOException propagates before any buffer exists.
	 */
	public byte[] fileread(String filepath) throws IOException {
		File file 							= null;
		BufferedInputStream bis 			= null;
		FileInputStream fis 				= null;
		ByteArrayOutputStream baos 			= null;
		int read_i 							= 0;
		byte[] buf 							= new byte[1024];
		
		file = new File(filepath);
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();

			while((read_i = bis.read(buf, 0, 1024)) != -1) {
				baos.write(buf, 0, read_i);
				baos.flush();
			}

		} finally {
			try { if(bis != null) bis.close(); } catch (Exception e) { }
			try { if(fis != null) fis.close(); } catch (Exception e) { }
			try { if(baos != null) baos.close(); } catch (Exception e) { }
		}

		return baos.toByteArray();
	}
	
	/**
	 * Reads the stream to its end and closes it, so the caller's stream cannot be reused
	 * afterwards.
	 */
	private byte[] fileread(InputStream is) throws IOException {
		ByteArrayOutputStream baos 			= null;
		int read_i 							= 0;
		byte[] buf 							= new byte[1024];

		try {
			baos = new ByteArrayOutputStream();

			while((read_i = is.read(buf, 0, 1024)) != -1) {
				baos.write(buf, 0, read_i);
				baos.flush();
			}

		} finally {
			try { if(is != null) is.close(); } catch (Exception e) { }
			try { if(baos != null) baos.close(); } catch (Exception e) { }
		}

		return baos.toByteArray();
	}
	
	/**
	 * Passes wrap through to the encoder; failures are logged and rethrown as code 506.
	 */
	public byte[] base64encode(byte[] data, boolean wrap) throws INISAFENetException {
		try {
			if(isDebugMode) {
				log("d", "data: " + Hex.dumpHex(data));
				log("d", "wrap: " + wrap);
			}
			
			return Base64Util.encode(data, wrap);
		} catch(Exception e) {
			LogUtil.writeStackTrace(fixLogger,e);
			log("e", "wrap: " + wrap);
			log("e", "KeyFixManager :: base64encode error ");
			throw new INISAFENetException("it cannot base64encode.","506");
		}
	}
	
	/**
	 * Failures are logged and rethrown as code 507.
	 */
	public byte[] base64decode(byte[] data) throws INISAFENetException {
		try {
			if(isDebugMode) {
				log("d", "data: " + Hex.dumpHex(data));
			}

			return Base64Util.decode(data);
		} catch(Exception e) {
			LogUtil.writeStackTrace(fixLogger, e);
			log("e", "KeyFixManager :: base64decode error ");
			throw new INISAFENetException("it cannot base64decode.","507");
		}
	}
	
	/**
	 * Draws 16 random bytes, turns them into a key of the configured generation algorithm and
	 * returns its encoded bytes; the result is not installed as the instance key.
	 */
	public byte[] genSessionKey() throws INISAFENetException {
		byte[] bin_sKey = null;
		byte[] data = null;

		try { 
			data = new byte[16];
			data = icu.makeSecureRandom(16, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
			if(isDebugMode) {
				log("d", "keyGenAlg: " + propertyMgr.getKeyGenAlg());
			}
			
			bin_sKey = inicipher.Symmetric_makeSessionKey(data,propertyMgr.getKeyGenAlg()).getEncoded();
		} catch(Exception e) {
			LogUtil.writeStackTrace(fixLogger,e);
			log("e", "keyGenAlg: " + propertyMgr.getKeyGenAlg());
			throw new INISAFENetException("It cannot make a session key", "102");
		}	

		return bin_sKey;
	}
	
  /**
   * Builds a key from the caller's bytes with the configured algorithm and returns its encoded
   * form; the instance key is not changed.
   */
  public byte[] genSessionKey(byte[] skey) throws INISAFENetException {
		byte[] bin_sKey = null;

		try { 
			if(isDebugMode) {
				log("d", "keyGenAlg: " + propertyMgr.getKeyGenAlg());
			}
			
			bin_sKey = inicipher.Symmetric_makeSessionKey(skey, propertyMgr.getKeyGenAlg()).getEncoded();
		} catch(Exception e) {
			LogUtil.writeStackTrace(fixLogger, e);
			
			throw new INISAFENetException("It cannot make a session key", "102");
		}	

		return bin_sKey;
  }
  
  /**
   * Encrypts with a key built from secKey. Any failure is logged and turned into null rather than
   * an exception, so callers must check for null.
   */
  public byte[] encryptCipher(byte[] msg, String format, byte[] secKey) {
  	try {
  		SecretKey sk = makeSessionKey(secKey);
  		return encrypt(format, msg, sk);
  	} catch(Exception e) {
  		LogUtil.writeStackTrace(fixLogger, e);
  		log("e", e.toString(), e);
  		return null;
  	}
  }
  /**
   * Decrypt counterpart of encryptCipher; it also returns null on failure, including an integrity
   * mismatch.
   */
  public byte[] decryptCipher(byte[] msg, String format, byte[] secKey) {
  	try {
  		SecretKey sk = makeSessionKey(secKey);
  		return decrypt(format, msg, sk);
  	} catch(Exception e) {
  		LogUtil.writeStackTrace(fixLogger, e);
  		log("e", e.toString(), e);
  		return null;
  	}
  }
  
  
  /**
   * Changes the hash algorithm and rebuilds the instance key, since the hashed key, the disguise
   * nonce and the integrity digests all use it.
   */
  public void setSessionKeyHash(String alg) throws INISAFENetException, Exception {
  	propertyMgr.setHashAlg(alg);
  	initialize(1);
  }
  
  /**
   * Applies to later genSessionKey calls; the current instance key is not rebuilt.
   */
  public void setSessionKeyAlgorithm(String alg) {
  	propertyMgr.setKeyGenAlg(alg);
  }
  
  public void setEncryptAlgorithm(String alg) {
  	propertyMgr.setDataEncryptAlg(alg);
  }
  
	/**
	 * Only the string 1 turns the option on; anything else, including null, turns it off.
	 */
	public void setEncryptSkeyIvUse(String option) {
  	propertyMgr.setEncSkeyIvUse("1".equals(option));
  }
	
	/**
	 * Reads the encrypted key and IV bytes from the stream, closing it, stores them with the
	 * password and rebuilds the key at position 1. Any failure becomes code 102.
	 */
	public void setKeypasswordNPath(String password, InputStream is) throws INISAFENetException {
  	propertyMgr.setEncSkeyIvUse(true);
  	propertyMgr.setEncSkeyPassword(password);
  	
  	byte[] keyIv;
		try {
			keyIv = fileread(is);
	  	propertyMgr.setSymmetricKeyIv(keyIv);
	  	initialize(1);
		} catch (Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot make a session key", "102");
		}
  }
	
	/**
	 * Like the stream form, but reads the file at path and records that path.
	 */
	public void setKeypasswordNPath(String password, String path) throws INISAFENetException {
  	propertyMgr.setEncSkeyPassword(password);
  	propertyMgr.setEncryptedSkeyPath(path);
  	
  	byte[] keyIv;
		try {
			keyIv = fileread(path);
	  	propertyMgr.setSymmetricKeyIv(keyIv);
	  	initialize(1);
		} catch (Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot make a session key", "102");
		}
  }
	
	/**
	 * The flag goes to a static call on the core class, so it is not tied to this instance.
	 */
	public void setChangeCryptoMode(boolean flag){	if(flag) INISAFECore.setChangeMode(true);
																								 else INISAFECore.setChangeMode(false);
																								 

																								};
																								
	/**
	 * Uses the default charset for the IV bytes; errors are printed, not thrown.
	 */
	public void setIvParameter(String iv) {
		try {
			propertyMgr.setSymmetricKeyIv(null, iv.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setIvParameter(byte[] iv) {
		try {
			propertyMgr.setSymmetricKeyIv(null, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
  }
	
	/**
	 * Installs a key made from the string, hashed first if the hash option is on. Its encoded
	 * bytes are then written into the position 1 key/IV map when they differ from the stored key.
	 */
	public void setSessionKey(String sessionKey) throws INISAFENetException {
		try {
			if(propertyMgr.isHashOption())
				symmetricSessionKey = makeSessionKey(getSessionKey(sessionKey.getBytes()));
			else 
				symmetricSessionKey = makeSessionKey(sessionKey.getBytes());
			
			HashMap keyMap = propertyMgr.getSessionKeyIv(1);
			setChangeSymmetricKeyIv(keyMap);
			
		} catch(INISAFENetException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot make a session key", "102");
		}
		
	}
	
	/**
	 * Byte form of setSessionKey. Exceptions of the library's own type are rethrown as they are,
	 * and others become code 102.
	 */
	public void setSessionKey(byte[] sessionKey) throws INISAFENetException {
		try {
			if(propertyMgr.isHashOption())
				symmetricSessionKey = makeSessionKey(getSessionKey(sessionKey));
			else 
				symmetricSessionKey = makeSessionKey(sessionKey);
			
			HashMap keyMap = propertyMgr.getSessionKeyIv(1);
			setChangeSymmetricKeyIv(keyMap);
			
		} catch(INISAFENetException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot make a session key", "102");
		}
	}
	
	/**
	 * Compares the stored and current keys as hex strings and replaces the map entry only when
	 * they differ. The map is changed in place, and errors are printed, not thrown.
	 */
	@SuppressWarnings("unchecked")
	protected void setChangeSymmetricKeyIv(HashMap keyIvMap){
		try {
			String nowSessionKey = Hex.dumpHex((byte[])keyIvMap.get("SYMMETRIC_KEY"));
			String makeSessionKey = Hex.dumpHex(symmetricSessionKey.getEncoded());
			
			if(!nowSessionKey.equals(makeSessionKey)){
				keyIvMap.remove("SYMMETRIC_KEY");
				keyIvMap.put("SYMMETRIC_KEY", symmetricSessionKey.getEncoded());
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setInputDrivedKey(String key) {
		propertyMgr.setInputDrivedKey(key);
	}
	
	/**
	 * Applies at the next initialize, for example through setSessionKeyHash or
	 * setKeypasswordNPath; the current key is left as it is.
	 */
	public void setDisguiseMode(boolean mode) {
		propertyMgr.setDisguiseMode(mode);
	}
	/**
	 * Any option other than 1 turns hashing off. The key is rebuilt from the position 1 key at
	 * once; a failure is only logged and leaves the previous key in use.
	 */
	public void setiHashOption(int option) {
		propertyMgr.setHashOption(option==1);
		
		try { 
			HashMap temp = propertyMgr.getSessionKeyIv(1);
			if(propertyMgr.isHashOption()) 	
				symmetricSessionKey = makeSessionKey(getSessionKey((byte[])temp.get("SYMMETRIC_KEY")));
			else 							
				symmetricSessionKey = makeSessionKey((byte[])temp.get("SYMMETRIC_KEY"));
		} catch(Exception e) {
			LogUtil.writeStackTrace(fixLogger, e);
			log("e", "makeSessionKey Fail !! ");
		}
	}
	public void setIsSecureRandom(boolean isSecureRandom) {
		propertyMgr.setIsSecureRandom(isSecureRandom);
	}
	
	
	/**
	 * The string must be a decimal integer, or parseInt throws NumberFormatException to the
	 * caller. Encryption and decryption must use the same length.
	 */
	public void setRandomPadLenth(String len) {
		propertyMgr.setRandomPadLen(Integer.parseInt(len));
	}
	
	/**
	 * Encryption adds a digest for any value other than N.
	 */
	public void setCheckIntegrity(String flag) {
		propertyMgr.setCheckIntegrity(flag);
	}
	
	/**
	 * Also clears isAndroid, so later encrypt and decrypt calls take the non-Android logging
	 * branches.
	 */
	@SuppressWarnings("static-access")
	public void setOtherLogger(boolean flag, String level, OutputStream out) {
		isAndroid = false;
		isOtherLogUse = flag;
		logs = new OtherLogUtil(level, out);
	}   
	
	/**
	 * Also clears isAndroid, as setOtherLogger does.
	 */
	public void setSystemOut(boolean flag) {
		isAndroid = false;
		isSystemOut = flag;
	}
  /**
   * Configures a daily rolling file appender at logPath for the given level, with a yyyy-MM-dd
   * suffix per day, appending to existing files. It also clears isAndroid so that the fixLogger
   * branches are used.
   */
  public void setLogger(String level, String logPath) {
  	isAndroid = false;
		Properties prop2	= new Properties();
		prop2.setProperty("inilog4j.logger.com.lordara.inisafenet", level + ",rolling");
		prop2.setProperty("inilog4j.appender.rolling", "com.lordara.inibase.logger.DailyRollingFileAppender");
  	prop2.setProperty("inilog4j.appender.rolling.layout", "com.lordara.inibase.logger.PatternLayout");
  	prop2.setProperty("inilog4j.appender.rolling.layout.ConversionPattern", "[%d{ABSOLUTE} %p] %c(%t:%L) -%m%n");
  	prop2.setProperty("inilog4j.appender.rolling.DatePattern", "'.'yyyy-MM-dd");
  	prop2.setProperty("inilog4j.appender.rolling.Append", "true");
  	prop2.setProperty("inilog4j.appender.rolling.File", logPath);
  	PropertyConfigurator.configure(prop2);
  }
  
  /**
   * Sets the format used by the encrypt and decrypt overloads that take no format.
   */
  public void setEncodingFlag(String encodingFlag) {
  	propertyMgr.setEncodingFlag(encodingFlag);
 	}
  
	/**
	 * Also sets the static ConvUtil flag, which every instance shares, not only this one.
	 */
	public void setBase64LineFeedFlag(boolean flag) {		
		propertyMgr.setBASE64_LF_FLAG(flag);
		ConvUtil.BASE64_LF_FLAG = flag;
	}

}
