/* Stand-in for the maker's com.lordara.provider.crypto.interfaces.KCDSAPrivateKey: written from the callers in this project. */
package com.lordara.provider.crypto.interfaces;

public interface KCDSAPrivateKey extends java.security.PrivateKey {
}
