/* Stand-in for the maker's com.lordara.cryptox.SecretKeyFactory: written from the callers in this project; a thin
 * wrapper over javax.crypto.SecretKeyFactory from the named (registered) provider, e.g. "Lordara". */
package com.lordara.cryptox;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

public class SecretKeyFactory {

	private final javax.crypto.SecretKeyFactory factory;

	private SecretKeyFactory(javax.crypto.SecretKeyFactory factory) { this.factory = factory; }

	public static SecretKeyFactory getInstance(String alg, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
		return new SecretKeyFactory(javax.crypto.SecretKeyFactory.getInstance(alg, provider));
	}

	public SecretKey generateSecret(KeySpec spec) throws InvalidKeySpecException {
		return factory.generateSecret(spec);
	}
}
