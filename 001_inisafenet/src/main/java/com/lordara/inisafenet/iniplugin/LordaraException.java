package com.lordara.inisafenet.iniplugin;

/**
 * IniPlugin 프로토콜 처리 중 발생하는 예외.
 */
public class LordaraException extends Exception {

	public LordaraException(String msg) {
		super(msg);
	}

	public LordaraException(String msg, Throwable cause) {
		super(msg, cause);
	}

	private static final long serialVersionUID = 1L;
}
