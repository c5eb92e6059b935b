/* Stand-in for the maker's com.lordara.provider.crypto.LordaraProvider: written from the callers in this project.
 * A JCA provider named "Lordara" with the services com.lordara.cryptox asks for: Cipher SEED (BouncyCastle's SPI)
 * and SecretKeyFactory SEED (raw key bytes). OpenJDK accepts an unsigned provider for javax.crypto; a JDK that
 * insists on signed JCE providers will refuse it. */
package com.lordara.provider.crypto;

import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LordaraProvider extends Provider {

	public LordaraProvider() {
		super("Lordara", 1.0, "Lordara stand-in provider (BouncyCastle SEED)");
		put("Cipher.SEED", "org.bouncycastle.jcajce.provider.symmetric.SEED$ECB");
		put("SecretKeyFactory.SEED", KeyFactory.class.getName());
	}

	public static void addAsProvider() {
		if (Security.getProvider("Lordara") == null)
			Security.addProvider(new LordaraProvider());
	}

	/** Secret keys from raw key bytes (a SecretKeySpec or any SecretKey). */
	public static final class KeyFactory extends javax.crypto.SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
			if (!(spec instanceof SecretKey) || ((SecretKey) spec).getEncoded() == null)
				throw new InvalidKeySpecException("raw secret key spec expected");
			return new SecretKeySpec(((SecretKey) spec).getEncoded(), ((SecretKey) spec).getAlgorithm());
		}

		protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
			if (keySpec == null || !keySpec.isAssignableFrom(SecretKeySpec.class))
				throw new InvalidKeySpecException("only SecretKeySpec");
			return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
		}

		protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
			try {
				return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
			} catch (Exception e) {
				throw new InvalidKeyException(e.getMessage());
			}
		}
	}
}
