/*
 * Encrypts and decrypts password strings with SEED in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. The constructor builds one session key from a fixed key string and
 * takes the IV from a constant, and every Encrypt and Decrypt call on the instance reuses both.
 * Encrypt prepends a millisecond timestamp before encrypting, so equal inputs give differing
 * output, and Decrypt drops that prefix, so Decrypt expects text made by Encrypt. Failures are
 * logged and returned as null.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;

import javax.crypto.SecretKey;

public class PasswordEncrypt {
	
	private static final String secKey = "SECRET_KEY_PLACEHOLDER";
	
	/**
	 * Its 16 bytes serve directly as the CBC IV, one SEED block long.
	 */
	public static final String IV_SPEC = "INISAFE NETWORK.";
	
	SecretKey sessionKey = null;
	byte[] ips = null;	
	
	private Logger logger = Logger.getLogger(this.getClass());
	
	public PasswordEncrypt() {
		try {
			// makeSessionKey logs its failure and returns null, so later Encrypt and Decrypt calls
			// then fail and return null.
			sessionKey = makeSessionKey();
			ips = PasswordEncrypt.IV_SPEC.getBytes();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public String Encrypt(String data) {
		
		StringBuffer sb = new StringBuffer();
		
		try {
		
			// 암호화할 데이터 앞에 timestamp 추가
			String curtime = Long.toString(System.currentTimeMillis());
			sb.append(curtime);
			// Both this text and the decrypted text use the platform default charset.
			sb.append(data);
			
			logger.debug("iv: " + Hex.dumpHex(ips));					
			logger.debug("alg: " + "SEED/CBC/PKCS5Padding");

			// 세션키로 SEED 암호화
			byte[] enc = new INICipher().Symmetric_encrypt(sessionKey, ips, "SEED/CBC/PKCS5Padding", sb.toString().getBytes());
			
			byte output[] = Base64Util.encode(enc);
			return new String(output);
		} catch(Exception e) {
			logger.error("iv: " + Hex.dumpHex(ips));					
			logger.error("alg: " + "SEED/CBC/PKCS5Padding");
			logger.error(e.getMessage(), e);			
			return null;
		}
	}
	
	public String Decrypt(String data) {
		try {		
			
			logger.debug("iv: " + Hex.dumpHex(ips));					
			logger.debug("alg: " + "SEED/CBC/PKCS5Padding");
			logger.debug("data: " + data);

			// 복호화
			byte[] dec = new INICipher().Symmetric_decrypt(sessionKey, ips, "SEED/CBC/PKCS5Padding", Base64Util.decode(data.getBytes()));		
			
			String pwdata = new String(dec);

			// 앞의 13자리 timestamp 제거
			pwdata = pwdata.substring(13, pwdata.length());
			
			return pwdata;
		} catch(Exception e) {
			logger.error("iv: " + Hex.dumpHex(ips));					
			logger.error("alg: " + "SEED/CBC/PKCS5Padding");
			logger.error("data: " + data);
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	

	private SecretKey makeSessionKey() {
		
		SecretKey sKey = null;
		try {
			
			sKey = new INICipher().Symmetric_makeSessionKey(secKey.getBytes(), "SEED");					
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return sKey;
	}
	
	
	public static void main(String args[]) {
		
		String password = "qqqqqqqq";
		
		// 암호화
		try {
			PasswordEncrypt pe = new PasswordEncrypt();	
			String enc = pe.Encrypt(password);
			System.out.println("Password Encrypted ::::  "+enc);
			
			// 복호화
			System.out.println("Password Decrypted ::::  "+pe.Decrypt(enc));			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
}
