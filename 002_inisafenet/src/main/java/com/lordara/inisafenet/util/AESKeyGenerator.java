/*
 * Produces a secret key from 24 fresh random bytes by passing them to INICipher's session-key
 * factory; the no-argument form asks for the Rijndael algorithm name.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class AESKeyGenerator {

    public static final SecretKey generate() throws Exception {
        return generate("Rijndael");
    }

    public static final SecretKey generate(String algorithm) throws Exception {
        byte[] key = new byte[24];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        
        int inputSize = random.nextInt();
        if (inputSize < 0)
            inputSize = -inputSize;
        inputSize %= 30;
        inputSize++;
        byte[] input = new byte[inputSize];
        random.nextBytes(input);
        
        // "AES" is rewritten to "Rijndael" before reaching Symmetric_makeSessionKey, so both names
        // make the same request.
        if (algorithm.equals("AES")) algorithm = "Rijndael";
        return (new INICipher()).Symmetric_makeSessionKey(key, algorithm, "Lordara");
    }
}
