/*
 * Forwards key pair generation unchanged to INIHandlerKeyPair, returning its result array and
 * passing on its exceptions; one variant passes a password through.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INIHandlerKeyPair;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class RSAKeyGenerator {
	public static final Object[] generateWithPKCS8(String password) throws Exception {
		return INIHandlerKeyPair.generateWithPKCS8(password);
		
	}
	
	public static final Object[] generate() throws NoSuchAlgorithmException, NoSuchProviderException {
		return INIHandlerKeyPair.generate();
	}
	
	
}
