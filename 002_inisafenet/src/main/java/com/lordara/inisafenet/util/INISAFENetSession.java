package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafenet.exception.INISAFENetException;

import javax.crypto.SecretKey;

/**
 * 모듈 내부 전용  
 * 암호화 통신을 위한 암호화/복호화를 담당한다.
 * 
 */
public class INISAFENetSession {
	

	/**
	 * 암호화에 사용된 SecretKey
	 */
	protected SecretKey sessionKey ;
	
	/**
	 * 암호화 알고리즘
	 */
	public static final String alg = "SEED/CBC/PKCS5Padding";
	
	/**
	 * 암호화 시 사용후는 IV(InitialVector)
	 */
	protected byte[] iv  = "EXAMPLE NETWORK.".getBytes();
	
	private static byte[] iv2 = null;
	private static SecretKey seedkey = null;
	private static byte[] key  = "PLACEHOLDER_KEY!".getBytes();
	private static INISAFENetException error = null;
	
	/* 전역적으로 사용한다. */
	/**
	 * Client와 toolKit이 설정파일에 정의된 임의의 키값을 이용하여 암호화 통신을 하기 위한 설정값
	 */
	public static final int  SESSION_KEY_FIXED = 0;
	
	/**
	 * Client와 toolKit이 키 교환 프로토콜을 이용해서 암호화 통신을 위한 설정값
	 */
	public static final int  SESSION_KEY_NEGOTIATE = 1;
	
    private static Logger logger = Logger.getLogger( "com.lordara.inisafenet.util.INISAFENetSession" );

	
	/**
	 * 모듈내부에서 사용하는 것으로, 고정 키로 만든 SessonKey를 사용한다.
	 * @throws INISAFENetException
	 */
	public INISAFENetSession() throws INISAFENetException{
		this( seedkey);
		this.iv = iv2;
		if(error!=null){
			throw new INISAFENetException("INISFAENetSession Initial", "502");
		}
	}
	
	static {
		try{
			INIMessageDigest iniMD = new INIMessageDigest();
			iv2 = iniMD.doDigest(key,"MD5");
			INICipher ini = new INICipher();
			seedkey = ini.Symmetric_makeSessionKey(key,alg);

		} catch(Exception e){
            logger.error(e.getMessage(), e);
		}
	}
	/**
	 * 모듈에서 사용하기 위한 것으로 주어진 SessionKey를 사용한다.
	 * @param sessionKey
	 * @throws INISAFENetException
	 */
	public INISAFENetSession(SecretKey sessionKey) throws INISAFENetException {
		super();
		this.sessionKey = sessionKey;
	}
	
	
	/**
	 * 암호화를 위한 결과값의 길이를 반환한다.
	 * @param inputLen
	 * @return
	 * @throws Exception
	 */
	public int getOutputSize(int inputLen) throws Exception {
		logger.debug("alg: " + alg);
		logger.debug("iv: " + Hex.dumpHex(iv));
		logger.debug("inputLen: " + inputLen);
		return   new INICipher().getOutputSize(alg,sessionKey, iv,inputLen);
	}
	
	/**
	 * 모듈 사용 전용 메소드
	 * 송신할 데이터를 암호화한다.
	 * @param data 암호화할 데이터
	 * @return 데이터의 SEED 암호화 결과인 byte[]
	 * @throws INISAFENetException 
	 */
	public byte[] encrypt(byte[] data) throws INISAFENetException {
		try{
			logger.debug("iv: " + Hex.dumpHex(iv));
			logger.debug("alg: " + alg);
			logger.debug("data: " + Hex.dumpHex(data));

			return new INICipher().Symmetric_encrypt(sessionKey, iv,alg, data);
		} catch(Exception e) {
			logger.error("iv: " + Hex.dumpHex(iv));
			logger.error("alg: " + alg);
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("[Session] encrypt Error","601");
		}
	}
		
	
	/**
	 * 모듈 사용 전용 메소드
	 * 수신할 데이터를 복호화.
	 * @param receiveData
	 * @return
	 */
	public   byte[]	decrypt(byte[] receiveData) throws INISAFENetException {
		try{
			logger.debug("iv: " + Hex.dumpHex(iv));
			logger.debug("alg: " + alg);
			logger.debug("data: " + Hex.dumpHex(receiveData));
			return new INICipher().Symmetric_decrypt(sessionKey,iv,alg,receiveData);
		} catch(Exception e){
			logger.error("iv: " + Hex.dumpHex(iv));
			logger.error("alg: " + alg);
			logger.error("data: " + Hex.dumpHex(receiveData));
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("[Session] decrypt Error","701");
		}
	}
}
