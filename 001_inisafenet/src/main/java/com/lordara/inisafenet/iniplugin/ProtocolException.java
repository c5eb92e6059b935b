package com.lordara.inisafenet.iniplugin;

/**
 * IniPlugin 프로토콜의 설정이나 전문이 잘못된 경우의 예외.
 */
public class ProtocolException extends LordaraException {

	public ProtocolException(String msg) {
		super(msg);
	}

	public ProtocolException(String msg, Throwable cause) {
		super(msg, cause);
	}

	private static final long serialVersionUID = 1L;
}
