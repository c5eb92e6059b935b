/* Stand-in for the maker's com.lordara.cryptox.spec.SecretKeySpec: written from the callers in this project;
 * it is the JDK's javax.crypto.spec.SecretKeySpec (raw key bytes, format "RAW", getAlgorithm/getFormat/getEncoded). */
package com.lordara.cryptox.spec;

public class SecretKeySpec extends javax.crypto.spec.SecretKeySpec {

	public SecretKeySpec(byte[] key, String alg) { super(key, alg); }
}
