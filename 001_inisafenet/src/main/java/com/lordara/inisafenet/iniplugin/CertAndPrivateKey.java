package com.lordara.inisafenet.iniplugin;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * 사용자 인증서와 개인키의 쌍.
 */
public class CertAndPrivateKey {

	private X509Certificate userCert;

	private PrivateKey userPrivateKey;

	public X509Certificate getUserCert() {
		return userCert;
	}

	public void setUserCert(X509Certificate userCert) {
		this.userCert = userCert;
	}

	public PrivateKey getUserPrivateKey() {
		return userPrivateKey;
	}

	public void setUserPrivateKey(PrivateKey userPrivateKey) {
		this.userPrivateKey = userPrivateKey;
	}
}
