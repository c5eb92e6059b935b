/* Stand-in for the maker's com.lordara.cryptox.BadPaddingException: written from the callers in this project. */
package com.lordara.cryptox;

public class BadPaddingException extends java.security.GeneralSecurityException {
}
