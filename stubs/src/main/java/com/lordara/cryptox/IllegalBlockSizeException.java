/* Stand-in for the maker's com.lordara.cryptox.IllegalBlockSizeException: written from the callers in this project. */
package com.lordara.cryptox;

public class IllegalBlockSizeException extends java.security.GeneralSecurityException {
}
