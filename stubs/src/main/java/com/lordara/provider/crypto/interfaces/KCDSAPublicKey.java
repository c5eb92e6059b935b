/* Stand-in for the maker's com.lordara.provider.crypto.interfaces.KCDSAPublicKey: written from the callers in this project. */
package com.lordara.provider.crypto.interfaces;

public interface KCDSAPublicKey extends java.security.PublicKey {
}
