package com.lordara.inisafenet.iniplugin;

import java.security.PrivateKey;
import java.util.Properties;

/**
 * IniPlugin 프로토콜. 구현 객체는 getInstance()로 얻는다.
 */
public abstract class IniPluginProtocol {

	protected IniPluginProtocol() {
	}

	/**
	 * IniPlugin 프로토콜의 구현 객체를 생성한다.
	 */
	public static IniPluginProtocol getInstance() {
		return new IniPluginProtocolImpl();
	}

	public abstract void init(Properties initProperties, int mode) throws LordaraException;

	public abstract void setServerCert(String serverCert) throws LordaraException;

	public abstract void setUserCert(String userCert) throws LordaraException;

	public abstract void setUserPrivateKey(PrivateKey privateKey) throws LordaraException;

	public abstract void setServerTime(String serverTime);

	public abstract String getEnc(String d, boolean totalURLEncoded) throws LordaraException;

	public abstract String getEnc(byte[] d, boolean totalURLEncoded) throws LordaraException;

	public abstract String getEncVerify(byte[] d, boolean totalURLEncoded) throws LordaraException;

	public abstract String getDec(String d) throws LordaraException;

	public abstract String getDec(String d, PrivateKey privKey) throws LordaraException;

	public abstract String getDecVerify(String d) throws LordaraException;
}
