/*
 * Encrypts and decrypts password strings with SEED/CBC/PKCS5Padding, using a key built from a
 * class constant and a fixed IV. Encrypt prepends the current millisecond time as decimal text,
 * encrypts the bytes and returns Base64 text. Decrypt reverses the Base64 and cipher steps and
 * strips a 13-character prefix. Both methods log and return null on any failure.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;

import javax.crypto.SecretKey;

public class PasswordEncrypt {

	SecretKey sessionKey = null;
	byte[] ips = null;
	private Logger logger = Logger.getLogger(getClass());
	private final static String secKey = "CHANGE_ME_SEC_KEY!";
	public final static String IV_SPEC = "INISAFE NETWORK.";

	public PasswordEncrypt() {
		super();

		try {
			// Failures here are only logged, leaving sessionKey or ips null, so later Encrypt or
			// Decrypt calls fail inside their try blocks and return null.
			this.sessionKey = makeSessionKey();
			this.ips = PasswordEncrypt.IV_SPEC.getBytes();
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
		}
	}

	public String Encrypt(String data) {
		StringBuffer sb = new StringBuffer();
		
		try {
			//get Currenttime
			String curtime = Long.toString(System.currentTimeMillis());
			
			//make data to enc
			sb.append(curtime);
			// Because the IV is fixed, the changing timestamp prefix is what makes two encryptions
			// of the same password produce different output.
			sb.append(data);
			
			logger.debug("iv: " + Hex.dumpHex(ips));
			logger.debug("alg: SEED/CBC/PKCS5Padding");
			//encrypting
			byte[] enc = new INICipher().Symmetric_encrypt(sessionKey, ips,
					"SEED/CBC/PKCS5Padding", sb.toString().getBytes());

			// base64 encoding
			byte[] output = Base64Util.encode(enc);
			return new String(output);
			
		} catch (Exception e) {
			logger.error("iv: " + Hex.dumpHex(ips));
			logger.error("alg: SEED/CBC/PKCS5Padding");
			LogUtil.writeStackTrace(logger, e);
		}

		return null;
	}

	public String Decrypt(String data) {
		try {
			// decrypting
			logger.debug("iv: " + Hex.dumpHex(ips));
			logger.debug("alg: SEED/CBC/PKCS5Padding");
			logger.debug("data: " + data);
			
			byte[] dec = new INICipher().Symmetric_decrypt(sessionKey, ips,
					"SEED/CBC/PKCS5Padding", Base64Util.decode(data.getBytes()));

			// remove timestamp
			String pwdata = new String(dec);
			// Removes exactly 13 characters to match a 13-digit timestamp from Encrypt, so 13
			// digits followed by "qwer1234" leaves "qwer1234". Shorter plaintext throws, and the
			// method returns null.
			pwdata = pwdata.substring(13, pwdata.length());

			return pwdata;
		} catch (Exception e) {
			logger.error("iv: " + Hex.dumpHex(ips));
			logger.error("alg: SEED/CBC/PKCS5Padding");
			logger.error("data: " + data);
			LogUtil.writeStackTrace(logger, e);
			
			e.printStackTrace();
			
		}
		return null;
	}

	private SecretKey makeSessionKey() {
		SecretKey sKey = null;

		try {
			// The key is made for "SEED" alone, while the cipher calls pass the full
			// transformation string; if this fails, null is returned and stored.
			sKey = new INICipher().Symmetric_makeSessionKey(secKey.getBytes(), "SEED");
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
		}

		return sKey;
	}

	/**
	 * Round-trips a sample password through Encrypt and Decrypt and prints both results.
	 */
	public static void main(String[] args){
	    	String password = "qwer1234";
		try {
			PasswordEncrypt pe = new PasswordEncrypt();
			String enc = pe.Encrypt(password);
			System.out.println("Password Encrypted ::::  "+enc);
			System.out.println("Password Decrypted ::::  "+pe.Decrypt(enc));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
