/* Stand-in for the maker's com.lordara.pki.util.Hex: written from the callers in this project; hands on to BouncyCastle. */
package com.lordara.pki.util;

public class Hex {

	public static String dumpHex(byte[] b) {
		return b == null ? "null" : org.bouncycastle.util.encoders.Hex.toHexString(b).toUpperCase();
	}
}
