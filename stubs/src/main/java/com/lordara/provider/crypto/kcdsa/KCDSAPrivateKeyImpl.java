/* Stand-in for the maker's com.lordara.provider.crypto.kcdsa.KCDSAPrivateKeyImpl: written from the callers in this project.
 * No served package has KCDSA: this is a plain holder of the key's encoded (PKCS#8) form. */
package com.lordara.provider.crypto.kcdsa;

import com.lordara.provider.crypto.interfaces.KCDSAPrivateKey;

public class KCDSAPrivateKeyImpl implements KCDSAPrivateKey {

	private final byte[] der;

	public KCDSAPrivateKeyImpl(byte[] der) { this.der = der.clone(); }

	public String getAlgorithm() { return "KCDSA"; }

	public String getFormat() { return "PKCS#8"; }

	public byte[] getEncoded() { return der.clone(); }
}
