/*
 * Wraps a SEED/CBC/PKCS5Padding key and IV so callers can encrypt, decrypt and size ciphertext
 * through INICipher. The static initializer builds one shared fixed key from the class's key bytes
 * and uses the MD5 digest of those bytes as its IV. The no-arg constructor adopts that pair, while
 * the SecretKey constructor takes a caller's key and keeps the instance's default IV. Each
 * operation creates a new INICipher, logs its inputs, and turns failures into INISAFENetException,
 * with code 601 for encrypt and 701 for decrypt.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafenet.exception.INISAFENetException;

import javax.crypto.SecretKey;

/**
 * 고정키, 세션키 기능 모음
 */
public class INISAFENetSession {
	
	protected SecretKey sessionKey;
	public static final String alg = "SEED/CBC/PKCS5Padding";
	protected byte[] iv = "LORDARA NETWORK.".getBytes();
	private static byte[] iv2 = null;
	private static SecretKey seedkey = null;
	private static byte[] key = "CHANGE_ME_KEY_16".getBytes();
	private static INISAFENetException error = null;
	private int state;

	public static final int SESSION_KEY_FIXED = 0;
	public static final int SESSION_KEY_NEGOTIATE = 1;
	private static Logger logger = Logger.getLogger("com.lordara.inisafenet.util.INISAFENetSession");
	
	// 고정키와 고정키용 IV(키의 MD5 해쉬) 준비
	static
	{
		try
		{
			INIMessageDigest iniMD = new INIMessageDigest();
			// MD5 yields 16 bytes, which matches the 16-byte SEED block that CBC needs as its IV.
			iv2 = iniMD.doDigest(key, "MD5");
			seedkey = new INICipher().Symmetric_makeSessionKey(key, INISAFENetSession.alg);
		}
		catch (Exception e)
		{
			// Failures are only logged, so whichever of iv2 or seedkey was not yet assigned stays
			// null and later reaches the no-arg constructor.
			LogUtil.writeStackTrace(logger,e);
		}
	}
	
	public INISAFENetSession() throws INISAFENetException {
		// The delegated constructor sets state to SESSION_KEY_NEGOTIATE, so the IV and state must
		// be overwritten after this call, not before it.
		this(seedkey);
		iv = iv2;
		state = SESSION_KEY_FIXED;
		
		if(error != null)
			throw new INISAFENetException("INISFAENetSession Initial", "502");
	}

	public INISAFENetSession(SecretKey sessionKey) throws INISAFENetException {
		this.sessionKey = sessionKey;
		state = SESSION_KEY_NEGOTIATE;
	}
	
	public int getOutputSize(int inputLen) throws Exception {
		logger.debug("alg: " + alg);
		logger.debug("iv: " + Hex.dumpHex(iv));
		logger.debug("inputLen: " + inputLen);
		
		// With PKCS5 padding on 16-byte blocks, a 20-byte input reports 32 and a 16-byte input
		// also reports 32, because a full padding block is added.
		return new INICipher().getOutputSize(alg, sessionKey, iv, inputLen);
	}
	
	public byte[] encrypt(byte[] data) throws INISAFENetException {
		try {
			logger.debug("iv: " +  Hex.dumpHex(iv));
			logger.debug("alg: " + alg);
			logger.debug("data: " + Hex.dumpHex(data));
			return new INICipher().Symmetric_encrypt(sessionKey, iv, alg, data);
		} catch (Exception e) {
			logger.error("iv: " +  Hex.dumpHex(iv));
			logger.error("alg: " + alg);
			LogUtil.writeStackTrace(logger,e);
			throw new INISAFENetException("[Session] encrypt Error", "601");
		}
	}

	public byte[] decrypt(byte[] receiveData) throws INISAFENetException	{
		try
		{
			logger.debug("iv: " +  Hex.dumpHex(iv));
			logger.debug("alg: " + alg);
			logger.debug("data: " + Hex.dumpHex(receiveData));
			// Decryption needs the same key and IV as the matching encrypt call; a mismatch or bad
			// padding lands in the catch and becomes code 701.
			return new INICipher().Symmetric_decrypt(sessionKey, iv, alg, receiveData);
		} catch (Exception e) {
			logger.error("iv: " +  Hex.dumpHex(iv));
			logger.error("alg: " + alg);
			logger.error("data: " + Hex.dumpHex(receiveData));
			LogUtil.writeStackTrace(logger,e);
			throw new INISAFENetException("[Session] decrypt Error", "701");
		}
	}
}
