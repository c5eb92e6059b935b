/* Stand-in for the maker's com.lordara.cryptox.spec.IvParameterSpec: written from the callers in this project;
 * it is the JDK's javax.crypto.spec.IvParameterSpec, so the ciphers behind com.lordara.cryptox.Cipher take it. */
package com.lordara.cryptox.spec;

public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {

	public IvParameterSpec(byte[] iv) { super(iv); }
}
