/*
 * Static helpers that encrypt and decrypt byte arrays by delegating to a new INICipher on each
 * call. The shorter overloads fill in a default transformation and then a fixed IV before reaching
 * the four-argument forms. Raw byte keys also pass a key-generation algorithm name taken from the
 * transformation, while Key objects are passed as they are.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;

import java.security.Key;

public class AESCipher {

    /**
     * Sixteen ASCII characters, so getBytes yields a 16-byte IV, used by every overload that takes
     * no IV.
     */
    private static String INITIAL_VECTOR = "INISAFE NETWORK.";
          
    public static final byte[] encrypt(byte[] message, byte[] key) throws Exception {
        return encrypt(message, key, "Rijndael/OFBISO/NoPadding");
    }

    public static final byte[] encrypt(byte[] message, byte[] key, String algorithm) throws Exception {
        return encrypt(message, key, algorithm, INITIAL_VECTOR.getBytes());
    }

    public static final byte[] encrypt(byte[] message, Key key, String algorithm, byte[] iv)
        throws Exception {
        return (new INICipher()).Symmetric_encrypt(key, iv, algorithm, message);
    }

    public static final byte[] encrypt(byte[] message, byte[] key, String algorithm, byte[] iv)
        throws Exception {
            String keyGenAlg = null;
            // The key-generation name is the text before the first slash, so
            // "Rijndael/OFBISO/NoPadding" gives "Rijndael" and "AES" without a slash stays "AES".
            int pos = algorithm.indexOf("/");
            if (pos > -1 ) keyGenAlg = algorithm.substring(0,pos);
            else keyGenAlg = algorithm;
        return (new INICipher()).Symmetric_encrypt(key, iv, algorithm, keyGenAlg, message);
    }

    public static final byte[] decrypt(byte[] message, byte[] key) throws Exception {
        return decrypt(message, key, "Rijndael/OFBISO/NoPadding");
    }

    public static final byte[] decrypt(byte[] message, byte[] key, String algorithm) throws Exception {
        return decrypt(message, key, algorithm, INITIAL_VECTOR.getBytes());
    }

    public static final byte[] decrypt(byte[] message, Key key, String algorithm, byte[] iv)
        throws Exception {
        return (new INICipher()).Symmetric_decrypt(key, iv, algorithm, message);
    }

    public static final byte[] decrypt(byte[] message, byte[] key, String algorithm, byte[] iv)
        throws Exception {
            // Derives the key-generation name the same way as encrypt, so both directions build
            // the key identically.
            String keyGenAlg = null;
            int pos = algorithm.indexOf("/");
            if (pos > -1 ) keyGenAlg = algorithm.substring(0,pos);
            else keyGenAlg = algorithm;
        return (new INICipher()).Symmetric_decrypt(key, iv, algorithm, keyGenAlg, message);
    }
}
