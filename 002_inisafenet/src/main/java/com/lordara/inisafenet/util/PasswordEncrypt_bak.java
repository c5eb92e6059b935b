/*
 * Encrypts and decrypts strings with the SEED block cipher in CBC mode with PKCS5 padding, turning
 * ciphertext into Base64 text and back. Each call to encrypt or decrypt builds its own cipher from
 * the shared static key and IV constants, so calls keep no state between them. The static
 * initializer registers the provider that both methods look up by name. main runs one sample value
 * through a full round trip.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.util.Base64Util;
import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.IllegalBlockSizeException;
import com.lordara.cryptox.NoSuchPaddingException;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.provider.crypto.LordaraProvider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

public class PasswordEncrypt_bak {
	/**
	 * The string is 16 ASCII characters, giving the 128-bit key SEED expects; getBytes uses the
	 * platform default charset.
	 */
	private static final byte[] SEED_KEY = "SEED_KEY_16BYTES".getBytes();
	private static final String CIPHER_SET = "SEED/CBC/PKCS5Padding";
	/**
	 * Sixteen characters, matching the 16-byte SEED block size that CBC requires of an IV.
	 */
	private static final String IV = "LORDARA PLUGIN..";

	static {
		// Runs once at class load, before either method asks for the "Lordara" provider by name;
		// without it getInstance throws NoSuchProviderException.
		LordaraProvider.addAsProvider();  
	}
	
	public static String encrypt(String src) throws NoSuchAlgorithmException, NoSuchPaddingException,
	          InvalidKeyException, InvalidKeySpecException, IllegalStateException,
	          BadPaddingException, IllegalBlockSizeException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {

		// Takes the text before the first slash, so alg is "SEED".
		String alg = CIPHER_SET.substring(0, CIPHER_SET.indexOf("/"));
		Cipher cipher  = Cipher.getInstance(CIPHER_SET);
		SecretKeyFactory cipherFactory = SecretKeyFactory.getInstance(alg, "Lordara");
		// mode 1: encrypt
		cipher.init(1, cipherFactory.generateSecret(new SecretKeySpec(SEED_KEY, alg)), new IvParameterSpec(IV.getBytes()));
		// Default-charset bytes; decrypt rebuilds the text with the same default, so both sides
		// must share it for the round trip to match.
		byte[] target = cipher.doFinal(src.getBytes());
		return new String(Base64Util.encode(target));
	}
	
	public static String decrypt(String src) throws NoSuchAlgorithmException, NoSuchPaddingException, 
	          InvalidKeyException, InvalidKeySpecException, IllegalStateException, 
	          BadPaddingException, IllegalBlockSizeException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
		// Input must be Base64 output of encrypt; tampered or wrong-key data can fail the padding
		// check in doFinal.
		byte[] source = Base64Util.decode(src.getBytes());
		
		String alg = CIPHER_SET.substring(0, CIPHER_SET.indexOf("/"));
		Cipher cipher  = Cipher.getInstance(CIPHER_SET);
		SecretKeyFactory cipherFactory = SecretKeyFactory.getInstance(alg, "Lordara");
		// mode 2: decrypt
		cipher.init(2, cipherFactory.generateSecret(new SecretKeySpec(SEED_KEY, alg)), new IvParameterSpec(IV.getBytes()));
		byte[] target = cipher.doFinal(source);
		return new String(target);
	}

	private static void usage() {
    System.out.println("java PasswordEncrypt -e " +
                                         "암호화하려는 평문1 " +
                                         "암호화하려는 평문2");
    System.out.println("                     -d " +
                                         "복호화하려는 암호문1 " +
                                         "암호화하려는 암호문2");
    System.out.println("ex) java -classpath /lordara/iniplugin/lib/INICrypto4Java.jar PasswordEncrypt -e " +
                                         "이것은비밀번호입니다");
  }

	
	public static void main(String[] args) throws Exception {
		
		String data = "bank1234";
		System.out.println("data ==> "+ data);
		
		String encData = encrypt(data);
		
		System.out.println("Encrypt ==> " + encData);	
		
		// If decrypt throws, nothing further prints after the ciphertext line.
		try {
			String decData = decrypt(encData);
			System.out.println("Decrypt ==> " + decData);
		} catch (Exception e) {
		}
	}

}
