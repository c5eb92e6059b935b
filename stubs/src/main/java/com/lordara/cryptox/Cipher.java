/* Stand-in for the maker's com.lordara.cryptox.Cipher: written from the callers in this project; a thin wrapper over
 * javax.crypto.Cipher from the "Lordara" provider (the registered one, else a new LordaraProvider), which hands
 * the work on to BouncyCastle. */
package com.lordara.cryptox;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import com.lordara.provider.crypto.LordaraProvider;

public class Cipher {

	private final javax.crypto.Cipher cipher;

	private Cipher(javax.crypto.Cipher cipher) { this.cipher = cipher; }

	public static Cipher getInstance(String t) throws NoSuchAlgorithmException, NoSuchPaddingException {
		Provider p = Security.getProvider("Lordara");
		try {
			return new Cipher(javax.crypto.Cipher.getInstance(t, p != null ? p : new LordaraProvider()));
		} catch (javax.crypto.NoSuchPaddingException e) {
			throw (NoSuchPaddingException) new NoSuchPaddingException().initCause(e);
		}
	}

	public void init(int mode, Key k, AlgorithmParameterSpec p) throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.init(mode, k, p);
	}

	public byte[] doFinal(byte[] in) throws IllegalBlockSizeException, BadPaddingException {
		try {
			return cipher.doFinal(in);
		} catch (javax.crypto.IllegalBlockSizeException e) {
			throw (IllegalBlockSizeException) new IllegalBlockSizeException().initCause(e);
		} catch (javax.crypto.BadPaddingException e) {
			throw (BadPaddingException) new BadPaddingException().initCause(e);
		}
	}
}
