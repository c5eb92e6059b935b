/* Stand-in for the maker's com.lordara.cryptox.NoSuchPaddingException: written from the callers in this project. */
package com.lordara.cryptox;

public class NoSuchPaddingException extends java.security.GeneralSecurityException {
}
