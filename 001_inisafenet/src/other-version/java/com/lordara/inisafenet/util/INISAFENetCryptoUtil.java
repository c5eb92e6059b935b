package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMAC;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Random;

/**
 * 크립토를 다루는 클래스.
 */
public class INISAFENetCryptoUtil {

	private Logger logger = Logger.getLogger("com.lordara.inisafenet.util.INISAFECryptoUtil");
	INISecureRandom iniSR = new INISecureRandom();
	Random random = new Random();
	
	public INISAFENetCryptoUtil() {
	}
	
	public String loadLocalCert(String localCertFile) throws Exception {
		FileInputStream fis = null;
		byte[] ccByte = null;
		int size = -1;
		try {
			fis = new FileInputStream(localCertFile);
			if(fis == null)
				throw new Exception();
			
			size = fis.available();
			if(size > Integer.MAX_VALUE) {
				throw new Exception("파일이 너무 큽니다.");
			}
			ccByte = new byte[size];
			fis.read(ccByte);
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(Exception ignore) {
					
				}
			}
		}
		
		return new String(ccByte);
	}
	
	/**
	 * 개인키 불러오기
	 * @param filename
	 * @param password
	 * @param alg
	 * @return PrivateKey
	 * @throws Exception
	 */
	public PrivateKey loadPrivateKey(String filename, char[] password, String alg) throws Exception {
		try {		
			logger.debug("fileName: " + filename);
			logger.debug("password: " + password.toString());
			logger.debug("alg: " + alg);
			
			return INIHandlerKeyPair.loadPrivateKey(filename, new String(password));
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger,e);
			throw new Exception(e.toString());
		}
	}

	/**
	 * 해쉬 다이제스트 만들기 (String구)
	 * @param in
	 * @param hashAlgorithmStr
	 * @return 다이제스트
	 */
	public byte[] getDigest(String in, String hashAlgorithmStr) {
		logger.debug("data: " + in);
		logger.debug("hashAlg: " + hashAlgorithmStr);
		
		return getDigest(in.getBytes(), hashAlgorithmStr);
	}

	
	/**
	 * 해쉬 다이제스트 만들기 (ByteArray구)
	 * @param message
	 * @param hashAlgorithmStr
	 * @return 다이제스트
	 */
	public byte[] getDigest(byte[] message, String hashAlgorithmStr) {
		logger.debug("message: " + Hex.dumpHex(message));
		logger.debug("hashAlg: " + hashAlgorithmStr);
		
		try {
			INIMessageDigest iniMD = new INIMessageDigest();
			return iniMD.doDigest(message, hashAlgorithmStr);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
	}
	
	/**
	 * MAC 다이제스트 만들기 (String구)
	 * @param data
	 * @param alg
	 * @param key
	 * @param kLen
	 * @param tLen
	 * @return byte[] 계산된 해쉬열, 오류 발생 시 null
	 */	
	public byte[] getHMAC(String data, String alg, byte[] key, int kLen, int tLen) {

		logger.debug("data: " + data);
		try {
			INIMAC inimac = new INIMAC();
			return inimac.doMac(data, alg, key, kLen, tLen);
		} catch (Exception e) {
			logger.error("alg: " + alg);
			logger.error("kLen: " + kLen + ", tLen" + tLen);
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
	}
	
	/**
	 * MAC 다이제스트 만들기 (ByteArray구)
	 * @param data
	 * @param alg
	 * @param key
	 * @param kLen
	 * @param tLen
	 * @return byte[] 계산된 해쉬열, 오류 발생 시 null
	 */	
	public byte[] getHMAC(byte[] data, String alg, byte[] key, int kLen, int tLen) {

		logger.debug("data: " + Hex.dumpHex(data));
		try {
			INIMAC inimac = new INIMAC();
			return inimac.doMac(data, alg, key, kLen, tLen);
		} catch (Exception e) {
			logger.error("alg: " + alg);
			logger.error("kLen: " + kLen + ", tLen" + tLen);
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
	}
	
	/** Secure Random 생성 */
	public byte[] makeSecureRandom() throws Exception {
		byte[] rawData = null;

		try {
			rawData = new byte[20];
			rawData = iniSR.doSecureRandom(20);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
		return rawData;
	}
	
	/** Secure Random 생성 2 */
	public byte[] makeSecureRandom(boolean isSecure) throws Exception {
		byte[] result = new byte[20];
		if(isSecure) result = iniSR.doSecureRandom();
		else new Random().nextBytes(result);
		return result;
	}

	/** Secure Random 생성 */
	public byte[] makeSecureRandom(int len) throws Exception {
		byte[] rawData = null;

		try {
			rawData = new byte[len];
			rawData = iniSR.doSecureRandom(len);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
		return rawData;
	}

	/** Secure Random 생성 2 */
	public byte[] makeSecureRandom(int len, boolean isSecure) throws Exception {
		byte[] result = new byte[len];
		if(isSecure) result = iniSR.doSecureRandom(len);
		else random.nextBytes(result);
		return result;
	}	
	
	/** Secure Random 생성 */
	public byte[] makeSecureRandom(String hashAlg) throws Exception {
		byte[] rawData = null;

		try {
			rawData = new byte[20];
			rawData = iniSR.doSecureRandom(20, hashAlg);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
		return rawData;
	}

	/** Secure Random 생성 2 */
	public byte[] makeSecureRandom(boolean isSecure, String hashAlg) throws Exception {
		byte[] result = new byte[20];
		if(isSecure) result = iniSR.doSecureRandom(hashAlg);
		else new Random().nextBytes(result);
		return result;
	}
	
	/** Secure Random 생성 */
	public byte[] makeSecureRandom(int len, String hashAlg) throws Exception {
		byte[] rawData = null;

		try {
			rawData = new byte[len];
			rawData = iniSR.doSecureRandom(len, hashAlg);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger,e);
			return null;
		}
		return rawData;
	}

	/** Secure Random 생성 2 */
	public byte[] makeSecureRandom(int len, boolean isSecure, String hashAlg) throws Exception {
		byte[] result = new byte[len];
		if(isSecure) result = iniSR.doSecureRandom(len, hashAlg);
		else random.nextBytes(result);
		return result;
	}

	/**
	 * 서명 검증하기
	 * @param sigdata
	 * @param pubkey
	 * @param data
	 * @param sigAlg
	 * @return boolean True : 서명성공 False : 서명실패
	 * @throws Exception
	 */
	public boolean verifySignature(byte[] sigdata, PublicKey pubkey, byte[] data, String sigAlg) throws Exception {
		INISignature iniSign = new INISignature();
		return iniSign.doVerify(pubkey, data, sigAlg, sigdata);
	}

	/**
	 * CA 인증서로 인증서 검증
	 * @param cacert
	 * @param cert
	 * @throws Exception
	 */
	public void verifyCert(X509Certificate cacert, X509Certificate cert) throws Exception {
		if(!x509CertificateInfo.verifyCert(cacert, cert))
			throw new Exception();
	}

	/**
	 * 서버 인증서 유효성 확인
	 * @param cert
	 * @param dir
	 * @throws Exception
	 */
	public boolean verifyServerCert(X509Certificate cert, String dir) throws Exception {
		return x509CertificateInfo.verifyServerCert(cert, dir);
	}

	/**
	 * 해쉬 알고리즘이 생산할 해쉬값 길이 구하기
	 * @param hashalg
	 * @return 해쉬값 길이
	 */
	public int getHashAlgorithmSize(String hashalg) {
		int hashlen = 0;
		
		if(hashalg.equalsIgnoreCase("md5")) {
			hashlen = 16;
		} else if(hashalg.equalsIgnoreCase("sha1") || hashalg.equalsIgnoreCase("sha-1")) {
			hashlen = 20;
		} else if(hashalg.equalsIgnoreCase("has-160") || hashalg.equalsIgnoreCase("has160")) {
			hashlen = 20;
		} else if(hashalg.equalsIgnoreCase("sha-224") || hashalg.equalsIgnoreCase("sha224")) {
			hashlen = 28;
		} else if(hashalg.equalsIgnoreCase("sha-256") || hashalg.equalsIgnoreCase("sha256")) {
			hashlen = 32;
		} else if(hashalg.equalsIgnoreCase("sha-384") || hashalg.equalsIgnoreCase("sha384")) {
			hashlen = 48;
		} else if(hashalg.equalsIgnoreCase("sha-512") || hashalg.equalsIgnoreCase("sha512")) {
			hashlen = 64;
		}
		return hashlen;
	}

}
