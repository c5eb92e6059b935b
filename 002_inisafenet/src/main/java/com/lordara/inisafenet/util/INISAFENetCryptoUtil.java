package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INIMAC;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafenet.exception.INISAFENetException;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Random;

/**
 * 인증서, 전자 서명, 암호화 등의 기능을 제공하는 CryptoUtil Class
 *
 */
public class INISAFENetCryptoUtil {
	
    private Logger logger = Logger.getLogger( INISAFENetCryptoUtil.class );

	INISecureRandom iniSR =  new INISecureRandom();
	Random random = new Random();
	
	/**
	 * 로컬 인증서 파일을 byte[]으로 읽어 String값으로 return한다.
	 * @param localCertFile 로컬 인증서 파일
	 * @return String 값으로 변환한 로컬 인증서 파일
	 * @throws Exception
	 */
	public String loadLocalCert(String localCertFile) throws Exception {
		FileInputStream fis = null;
		byte[] ccByte = null;
		int size = -1;
		try {
			// An empty file yields an empty string. Any failure is rethrown wrapped in a plain
			// Exception.
			fis = new FileInputStream(localCertFile);
			size = fis.available();
			
			//Integer.MAX_VALUE보다 크다면 예외를 던진다.
			if((size)>Integer.MAX_VALUE){
				throw new Exception("파일이 너무 큽니다.");
			}
			ccByte = new byte[size];
			fis.read(ccByte);
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignore) {
				}
			}
		}
		// The bytes are decoded with the platform default charset.
		return new String(ccByte);
	}

	
	/**
	 * 사용자 비밀키를 읽고 비밀키 생성하는 함수
	 * @param filename
	 * @param password 비밀번호
	 * @param alg
	 * @return
	 * @throws INISAFENetException
	 */
	public PrivateKey loadPrivateKey(String filename, char[] password, String alg) throws INISAFENetException {
		
		try {
			logger.debug("fileName: " + filename);
			// toString() on a char[] prints its type and identity hash, not the characters. A null
			// password throws here and is wrapped below.
			logger.debug("password: " + password.toString());
			logger.debug("alg: " + alg);
			
			// alg is only logged; it is not passed to the key loader.
			return INIHandlerKeyPair.loadPrivateKey(filename, new String(password));
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new INISAFENetException(e);
		}
	}

	
	/**
	 * 해쉬 알고리즘을 이용해 데이터를 해싱하는 함수
	 * @param in
	 * @param hashAlgorithmStr "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "HAS-160"
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] getDigest(String in , String hashAlgorithmStr) throws INISAFENetException {
		logger.debug("data: " + in);
		logger.debug("hashAlg: " + hashAlgorithmStr);

		// getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
		// the JVM's default encoding.
		return getDigest(in.getBytes(), hashAlgorithmStr);
	}

	
	/**
	 * 해쉬 알고리즘을 이용해 메시지를 해싱하는 함수
	 * @param message
	 * @param hashAlgorithmStr "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "HAS-160"
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] getDigest(byte[] message, String hashAlgorithmStr) throws INISAFENetException {
		logger.debug("message: " + Hex.dumpHex(message));
		logger.debug("hashAlg: " + hashAlgorithmStr);

		try	{
			INIMessageDigest iniMD = new INIMessageDigest();
			return iniMD.doDigest(message,hashAlgorithmStr);
		} catch (Exception e) {
			logger.error(e);
			throw new INISAFENetException(e);
		}
	}
	

	/**
	 * HMAC 계산을 위한 함수
	 * @param data
	 * @param alg
	 * @param key
	 * @param kLen
	 * @param tLen
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] getHMAC(String data, String alg, byte[] key, int kLen, int tLen) throws INISAFENetException {
		logger.debug("data: " + data);
		try {
			INIMAC inimac = new INIMAC();
			return inimac.doMac(data, alg, key, kLen, tLen);
		} catch (Exception e) {
			logger.error("alg: " + alg);
			logger.error("kLen: " + kLen + ", tLen" + tLen);
			logger.error(e.getMessage(),e);
			throw new INISAFENetException(e);
		}
	}

	/**
	 * HMAC 계산을 위한 함수
	 * @param data
	 * @param alg
	 * @param key
	 * @param kLen
	 * @param tLen
	 * @return
	 * @throws INISAFENetException
	 */
	public byte[] getHMAC(byte[] data, String alg, byte[] key, int kLen, int tLen) throws INISAFENetException {
		logger.debug("data: " + Hex.dumpHex(data));
		try {
			INIMAC inimac = new INIMAC();
			return inimac.doMac(data, alg, key, kLen, tLen);
		} catch (Exception e) {
			logger.error("alg: " + alg);
			logger.error("kLen: " + kLen + ", tLen" + tLen);
			logger.error(e.getMessage(), e);
			throw new INISAFENetException(e);
		}
	}

	/**
	 * 난수 길이 20bytes를 만드는 함수
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom() 		throws Exception{
		return  iniSR.doSecureRandom(20);
	}

	/**
	 * 난수 길이 20bytes를 만드는 함수
	 * @param isSecure 고품질 난수(true), 일반 난수(false)
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(boolean isSecure) 		throws Exception{
		byte[] result = new byte[20];
		if(isSecure){
			// doSecureRandom() is called with no length, so the array allocated above is
			// discarded. The result length is whatever that call returns, not necessarily 20.
			result =  iniSR.doSecureRandom();
		}else{
			// The false branch creates a new java.util.Random on each call. This is not a
			// cryptographic generator.
			new Random().nextBytes(result);
		}
		return result;
	}
	
	/**
	 * 난수 길이 len 만큼을 만드는 함수
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(int len) 		throws Exception{
		return  iniSR.doSecureRandom(len);
	}
	
	/**
	 * 난수 길이 len 만큼을 만드는 함수
	 * @param len
	 * @param isSecure 고품질 난수(true), 일반 난수(false)
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(int len , boolean isSecure) 		throws Exception{
		// A negative len throws NegativeArraySizeException here, before either branch runs.
		byte[] result = new byte[len];
		
		if(isSecure){
			result =  iniSR.doSecureRandom(len);
		}else{
			// The non-secure branch shares the one Random field across calls on this instance.
			random.nextBytes(result);
		}
		
		return result;
	}
	
	/**
	 * 난수 길이 20bytes를 만드는 함수
	 * @param hashAlg 난수 생성 시 사용 하는 해쉬 알고리즘
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(String hashAlg) 		throws Exception{
		return  iniSR.doSecureRandom(20, hashAlg);
	}

	/**
	 * 난수 길이 20bytes를 만드는 함수
	 * @param isSecure 고품질 난수(true), 일반 난수(false)
	 * @param hashAlg 난수 생성 시 사용 하는 해쉬 알고리즘
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(boolean isSecure, String hashAlg) 		throws Exception{
		byte[] result = new byte[20];
		if(isSecure) {
			// As with the boolean-only overload, the preallocated 20-byte array is replaced, and
			// the length comes from doSecureRandom.
			result =  iniSR.doSecureRandom(hashAlg);
		} else {
			new Random().nextBytes(result);
		}
		return result;
	}
	
	/**
	 * 난수 길이 len 만큼을 만드는 함수
	 * @param len
	 * @param hashAlg 난수 생성시 사용되어 지는 해쉬 알고리즘
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(int len, String hashAlg) 		throws Exception{
		return  iniSR.doSecureRandom(len,hashAlg);
	}
	
	/**
	 * 난수 길이 len 만큼을 만드는 함수
	 * @param len 난수의 길이
	 * @param isSecure 고품질 난수(true), 일반 난수(false)
	 * @param hashAlg 난수 생성 시 사용 하는 해쉬 알고리즘
	 * @return
	 * @throws Exception
	 */
	public byte[] makeSecureRandom(int len , boolean isSecure, String hashAlg) 		throws Exception{
		byte[] result = new byte[len];
		if(isSecure) {
			result =  iniSR.doSecureRandom(len,hashAlg);
		} else {
			random.nextBytes(result);
		}
		return result;
	}
	
	/**
	 * 전자 서명을 검증하는 함수
	 * @param sigdata
	 * @param pubkey
	 * @param data
	 * @param sigAlg
	 * @return
	 * @throws Exception
	 */
	public boolean verifySignature(byte[] sigdata, PublicKey pubkey, byte[] data, String sigAlg) throws Exception{
		INISignature iniSign = new INISignature();
		// The argument order differs from this method's: the signature goes last in doVerify.
		return iniSign.doVerify(pubkey, data, sigAlg,sigdata);
	}
	
	/**
	 * 발급자 인증서로 인증서를 검증한다.
	 * @param cacert
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	public boolean verifyCert(X509Certificate cacert, X509Certificate cert) throws Exception 
	{
		return  x509CertificateInfo.verifyCert(cacert, cert);
	}

	
	/**
	 * 서버 인증서가 사용자 서버 신뢰할 만한 사용자인지의 타당성 검토이다.
	 * @param cert
	 * @param dir
	 * @return
	 * @throws Exception
	 */
	public boolean verifyServerCert(X509Certificate cert, String dir) throws Exception{
		return x509CertificateInfo.verifyServerCert(cert, dir);
	}
	
	
	
	/**
	 * 해쉬 알고리즘 이름에 해당하는 해쉬 길이(byte)를 반환한다. 알 수 없는 알고리즘이면 0을 반환한다.
	 * @param hashalg
	 * @return
	 */
	public int getHashAlgorithmSize(String hashalg) {
		int hashlen = 0;
		// A null name throws NullPointerException. Names are case-insensitive and accepted with or
		// without a hyphen, except md5. For example, "SHA-256" gives 32, and "sha" alone gives 0.
		if (hashalg.equalsIgnoreCase("md5")) {
			hashlen = 16;
		} else if ((hashalg.equalsIgnoreCase("sha1")) || (hashalg.equalsIgnoreCase("sha-1"))) {
			hashlen = 20;
		} else if ((hashalg.equalsIgnoreCase("has-160")) || (hashalg.equalsIgnoreCase("has160"))) {
			hashlen = 20;
		} else if ((hashalg.equalsIgnoreCase("sha-224")) || (hashalg.equalsIgnoreCase("sha224"))) {
			hashlen = 28;
		} else if ((hashalg.equalsIgnoreCase("sha-256")) || (hashalg.equalsIgnoreCase("sha256"))) {
			hashlen = 32;
		} else if ((hashalg.equalsIgnoreCase("sha-384")) || (hashalg.equalsIgnoreCase("sha384"))) {
			hashlen = 48;
		} else if ((hashalg.equalsIgnoreCase("sha-512")) || (hashalg.equalsIgnoreCase("sha512"))) {
			hashlen = 64;
		}
		return hashlen;
	}
	
	
}
