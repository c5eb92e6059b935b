/* Stand-in for the maker's com.lordara.provider.crypto.kcdsa.KCDSAPublicKeyImpl: written from the callers in this project.
 * No served package has KCDSA: this is a plain holder of the key's encoded (X.509) form. */
package com.lordara.provider.crypto.kcdsa;

import com.lordara.provider.crypto.interfaces.KCDSAPublicKey;

public class KCDSAPublicKeyImpl implements KCDSAPublicKey {

	private final byte[] der;

	public KCDSAPublicKeyImpl(byte[] der) { this.der = der.clone(); }

	public String getAlgorithm() { return "KCDSA"; }

	public String getFormat() { return "X.509"; }

	public byte[] getEncoded() { return der.clone(); }
}
