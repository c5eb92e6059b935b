/* Stand-in for the maker's com.lordara.provider.crypto.LordaraProvider: written from the callers in this project.
 * A JCA provider named "Lordara" whose services hand on to BouncyCastle's SPI classes: Cipher, KeyGenerator and
 * SecretKeyFactory for SEED and Rijndael (alias AES). The ISO 10116 mode name "OFBISO" (OFB, full-block feedback)
 * is read as BouncyCastle's "OFB". OpenJDK accepts an unsigned provider for javax.crypto; a JDK that insists on
 * signed JCE providers will refuse it. */
package com.lordara.provider.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LordaraProvider extends Provider {

	public LordaraProvider() {
		super("Lordara", 1.0, "Lordara stand-in provider (BouncyCastle SEED, Rijndael/AES)");
		String bc = "org.bouncycastle.jcajce.provider.symmetric.";
		put("Cipher.SEED", bc + "SEED$ECB");
		put("KeyGenerator.SEED", bc + "SEED$KeyGen");
		put("SecretKeyFactory.SEED", KeyFactory.class.getName());
		put("Cipher.Rijndael", Rijndael.class.getName());
		put("KeyGenerator.Rijndael", bc + "AES$KeyGen");
		put("SecretKeyFactory.Rijndael", KeyFactory.class.getName());
		put("Alg.Alias.Cipher.AES", "Rijndael");
		put("Alg.Alias.KeyGenerator.AES", "Rijndael");
		put("Alg.Alias.SecretKeyFactory.AES", "Rijndael");
	}

	public static void addAsProvider() {
		if (Security.getProvider("Lordara") == null)
			Security.addProvider(new LordaraProvider());
	}

	/** BouncyCastle's AES cipher, with the mode "OFBISO" read as "OFB". */
	public static final class Rijndael extends org.bouncycastle.jcajce.provider.symmetric.AES.ECB {
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			super.engineSetMode("OFBISO".equalsIgnoreCase(mode) ? "OFB" : mode);
		}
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
