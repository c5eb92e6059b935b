/*
 * Encrypts a password with SEED in CBC mode with PKCS5 padding and Base64-encodes the result,
 * decrypts it back, and hashes bytes with SHA1 or a named algorithm. encrypt puts a 20-character
 * time prefix in front of the message, so decrypt returns that prefix as well, and main removes
 * the first 20 bytes to get the password back. Each method logs any error and returns null or an
 * empty array instead of throwing.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.crypto.SecretKey;

public class Encrypt_pw {

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * encrypt and decrypt both use this transformation, so data encrypted under one value can only
	 * be decrypted with the same value.
	 */
	public String algName = "SEED/CBC/PKCS5Padding";
	INICipher cipher = new INICipher();

	/**
	 * 해쉬 적용
	 * @param msg : Bytes
	 * @return
	 */
	public byte[] hash(byte[] msg){
		try{
			logger.debug("msg: " + Hex.dumpHex(msg));

			// Returns null rather than throwing when the digest fails, so callers must check for
			// null.
			return new INIMessageDigest().doDigest(msg, "SHA1");

		}catch(Exception e){
			logger.error("hashAlg: SHA1");
			LogUtil.writeStackTrace(logger, e);
		}

		return null;
	}

	/**
	 * 해쉬 적용
	 * @param msg : Bytes
	 * @param hashAlg : 해쉬알고리즘
	 * @return
	 */
	public byte[] hash(byte[] msg, String hashAlg){
		try{
			logger.debug("msg: " + Hex.dumpHex(msg));
			logger.debug("hashAlg: " + hashAlg);

			return new INIMessageDigest().doDigest(msg, hashAlg);

		}catch(Exception e){
			logger.error("hashAlg: " + hashAlg);
			LogUtil.writeStackTrace(logger, e);
		}

		return null;
	}


	/**
	 * 암호화
	 * @param key : Bytes
	 * @param iv : IV
	 * @param msg : 암호화 메시지
	 * @return
	 */
	public byte[] encrypt(byte key[], byte iv[], String msg) {
		try {
			logger.debug("iv: " + Hex.dumpHex(iv));
			
		    	String enddata1 = "";
			String systime = "";
				// Millisecond time plus a fixed 7-character suffix. A 13-digit time value gives
				// the 20 characters that main strips after decryption, so any other length would
				// break that offset.
				systime = System.currentTimeMillis() + "1234561"; 
			
			logger.debug("systime: " + systime);
			SecretKey skey = cipher.Symmetric_makeSessionKey(key, "SEED");
				// Because of the time prefix, the same password encrypted at different moments
				// with the same key and IV gives different ciphertext.
				enddata1 = systime + msg; 
			// Returns the Base64 text of the ciphertext as bytes, not the raw ciphertext. getBytes
			// uses the platform default charset, so decoding must use the same charset.
			return Base64Util.encode((new INICipher()).Symmetric_encrypt(skey, iv, algName, enddata1.getBytes())) ;
			
		} catch (Exception e) {
			logger.error("iv: " + Hex.dumpHex(iv));
			LogUtil.writeStackTrace(logger, e);
		}
		return null;
	}

	/**
	 * 복호화
	 * @param key : Bytes
	 * @param iv : IV
	 * @param enc : 복호화 메시지 byte[]
	 * @return
	 */
	public byte[] decrypt(byte key[], byte iv[], byte enc[]) throws com.lordara.inisafenet.exception.INISAFENetException {
		try {
			SecretKey skey = cipher.Symmetric_makeSessionKey(key, "SEED");
		    	// Base64-decodes first, so it takes encrypt's output directly. The plaintext it
		    	// returns still starts with the time prefix.
		    	return cipher.Symmetric_decrypt(skey, iv, algName, Base64Util.decode(enc));
		    
		} catch (Exception e) {

			logger.error("iv: " + Hex.dumpHex(iv));
			logger.error("enc: " + Hex.dumpHex(enc));
			logger.error(">>>>>>>>>> 복호화에 실패했습니다.(키가 잘못되었습니다.)");
			LogUtil.writeStackTrace(logger, e);
		}
		// An empty array means decryption failed, for example because the key or IV was wrong.
		return new byte[0];
	}

	public static void main(String[] argv) throws Exception {

		Encrypt_pw encryptor = new Encrypt_pw();
		byte[] iv = new byte[]{0, -120, -32, 9, 95, 2, -16, 48, -4, 32, 0, -1, -49, -82, 127, 31, 0};
		// 키 자리표시자(실제 키로 교체)
		byte[] sk = new byte[17];

		String input_pw = "";
		String input_check_pw = "";
		String encdata_pw = "";

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		int stat = 1;

		//패스워드 입력 받음
		while(stat == 1){
			System.out.print("Enter New password :");
			input_pw = br.readLine();
			if(input_pw == null || input_pw.equals("")){
				System.out.print("please input password !!\n");
			}else{
				stat = 2;
			}
		}

		BufferedReader nbr = new BufferedReader(new InputStreamReader(System.in));
		stat = 1;
		//패스워드 확인 재 입력받음
		while(stat == 1){
			System.out.print("Enter  password :");
			input_check_pw = br.readLine();
			if(input_check_pw == null || input_check_pw.equals("")){
				System.out.print("please input password !!\n");
			}else{
				stat = 2;
			}
		}
		br.close();
		nbr.close();

		byte[] enc = null;
		byte[] dec = null;

		// 두 패스워드 확인 및 두 패스워드 같으면 암호화 수행
		if(input_pw.equals(input_check_pw)){

			encdata_pw = input_pw;
			enc = encryptor.encrypt(sk, iv, encdata_pw);
			dec = encryptor.decrypt(sk, iv, enc);

			System.out.println("enc password : " + new String(enc));
			System.out.println("복호화 결과 : " + new String(dec));

			byte[] decpassword = new byte[dec.length-20];

		  	//암호화 시 앞에 붙인 시간값 20byte 삭제
			System.arraycopy(dec, 20, decpassword, 0, dec.length-20);
			System.out.println("dec ok  : " + new String(decpassword));
		}else{
			System.out.println("different password, once more ");
		}
	}
}
