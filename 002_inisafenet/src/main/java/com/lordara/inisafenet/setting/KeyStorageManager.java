package com.lordara.inisafenet.setting;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.logger.NetLogger;
import com.lordara.inisafenet.util.ASN1Util;
import com.lordara.inisafenet.util.GenEncryptedSkey;
import com.lordara.inisafenet.util.GenEncryptedSkey2;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 서비스 ID별 키 저장소.
 * 키 위치(keyPosition) 1은 사용 중인 키, 2~4는 키가 갱신될 때마다 밀려나는 이전 키(백업)이다.
 * 키는 설정값의 파일(ServerCertFile, ClientCertFile, PrivateKeyFile, EncryptedSkeyPath)에서 읽고,
 * HSMUse인 경우 KeyLifeCycleMonitor가 HSM에서 받아 update로 넘겨준다.
 */
class KeyStorageManager implements FollowExecuteKey {
	static final NetLogger logger = NetLogger.getLogger(KeyStorageManager.class);

	static final String LOCAL_PRIVATE_KEY = "LOCAL_PRIVATE_KEY";
	static final String LOCAL_CERTIFICATE = "LOCAL_CERTIFICATE";
	static final String LOCAL_PUBLIC_KEY = "LOCAL_PUBLIC_KEY";
	static final String REMOTE_CERTIFICATE = "REMOTE_CERTIFICATE";
	static final String REMOTE_PUBLIC_KEY = "REMOTE_PUBLIC_KEY";
	static final String CLIENT_CERTIFICATE = "CLIENT_CERTIFICATE";
	static final String CLIENT_PUBLIC_KEY = "CLIENT_PUBLIC_KEY";
	static final String SYMMETRIC_KEY = "SYMMETRIC_KEY";
	static final String SYMMETRIC_IV = "SYMMETRIC_IV";
	static final List<String> SYMMETRIC = Arrays.asList(SYMMETRIC_KEY, SYMMETRIC_IV);

	/** 대칭키 IV가 없을 때 쓰는 기본값 */
	static final byte[] DEFAULT_IV = "INISAFE NETWORK.".getBytes();

	private final PropertyAttributes attr;
	private final Map<String, Object>[] keys;
	private String inputDrivedKey = null;

	@SuppressWarnings("unchecked")
	KeyStorageManager(PropertyAttributes attr) {
		this.attr = attr;
		keys = new Map[5];
		for (int i = 1; i < keys.length; i++) {
			keys[i] = new HashMap<String, Object>();
		}
		keys[1].put(SYMMETRIC_IV, DEFAULT_IV.clone());
		update(null);
		if (attr.HSMUse) {
			KeyLifeCycleMonitor monitor = KeyLifeCycleMonitor.getInstance(attr.HSMKeyUpdateCycleTime);
			monitor.setFollowExecute(attr.serviceId, attr, this);
			monitor.syncExecute(attr.serviceId);
		}
	}

	/**
	 * 새 키를 넘겨받는다. null이면 설정값의 키 파일을 다시 읽는다.
	 * 사용 중인 키와 다른 키는 위치 1에 두고, 기존 키는 한 자리씩 뒤로 백업한다.
	 */
	public synchronized void update(Map<String, Object> keyMap) {
		if (keyMap == null) {
			keyMap = loadKeyFiles();
		}
		boolean symmetricChanged = false;
		for (Map.Entry<String, Object> e : keyMap.entrySet()) {
			if (SYMMETRIC.contains(e.getKey())) {
				symmetricChanged |= differs(e.getKey(), e.getValue());
			} else if (differs(e.getKey(), e.getValue())) {
				backup(e.getKey());
				keys[1].put(e.getKey(), e.getValue());
			}
		}
		if (symmetricChanged) {
			backup(SYMMETRIC_KEY, SYMMETRIC_IV);
			for (String name : SYMMETRIC) {
				if (keyMap.get(name) != null) keys[1].put(name, keyMap.get(name));
			}
		}
	}

	private Map<String, Object> loadKeyFiles() {
		Map<String, Object> keyMap = new HashMap<String, Object>();
		boolean isCert = !"KEY".equalsIgnoreCase(attr.ServerCertType);
		if (attr.ServerCertFile != null) {
			if (isCert) {
				keyMap.put(LOCAL_CERTIFICATE, KeyTools.loadCertificate(attr.ServerCertFile));
			} else {
				keyMap.put(LOCAL_PUBLIC_KEY, loadPublicKey(attr.ServerCertFile));
			}
		}
		if (attr.ClientCertFile != null) {
			if (isCert) {
				X509Certificate cert = KeyTools.loadCertificate(attr.ClientCertFile);
				keyMap.put(CLIENT_CERTIFICATE, cert);
				keyMap.put(REMOTE_CERTIFICATE, cert);
			} else {
				PublicKey pubKey = loadPublicKey(attr.ClientCertFile);
				keyMap.put(CLIENT_PUBLIC_KEY, pubKey);
				keyMap.put(REMOTE_PUBLIC_KEY, pubKey);
			}
		}
		if (attr.PrivateKeyFile != null) {
			keyMap.put(LOCAL_PRIVATE_KEY, KeyTools.loadPrivateKey(attr.PrivateKeyFile, attr.PrivateKeyPassword));
		}
		if (attr.EncryptedSkeyPath != null && attr.EncSkeyPassword != null) {
			try {
				keyMap.putAll(decryptKeyFile(KeyTools.readFile(attr.EncryptedSkeyPath)));
			} catch (Exception e) {
				logger.error("EncryptedSkeyPath decrypt fail : " + attr.EncryptedSkeyPath, e);
			}
		}
		keyMap.values().removeAll(Arrays.asList((Object) null));
		return keyMap;
	}

	/** PEM("RSA PUBLIC KEY", "PUBLIC KEY") 또는 DER 공개키 파일을 읽는다. */
	private PublicKey loadPublicKey(String path) {
		String text = new String(KeyTools.readFile(path));
		if (text.contains("-----BEGIN")) {
			try {
				return INIHandlerKeyPair.decodePemPubKey(text);
			} catch (Exception e) {
				logger.error("Fail to load PublicKey[PEM] - " + path, e);
				return null;
			}
		}
		return KeyTools.loadPublicKey(path);
	}

	/**
	 * GenEncryptedSkey(해시 SHA1 또는 SHA256) 또는 GenEncryptedSkey2(salt 8byte, PBKDF2: IsDrivedSecureKey)로
	 * 만든 키 파일을 EncSkeyPassword로 복호화한다. 평문은 IV(16byte)와 키(16byte)이다.
	 */
	private Map<String, Object> decryptKeyFile(byte[] enc) throws Exception {
		byte[] plain = null;
		if (attr.IsDrivedSecureKey) {
			String pwd = (inputDrivedKey != null && !"0".equals(inputDrivedKey)) ? inputDrivedKey : attr.EncSkeyPassword;
			GenEncryptedSkey2 gs = new GenEncryptedSkey2();
			byte[] sk = gs.getDerivedKey(Arrays.copyOf(enc, 8), pwd);
			plain = gs.DecryptKey(sk, Arrays.copyOfRange(enc, 8, enc.length));
		} else {
			GenEncryptedSkey gs = new GenEncryptedSkey();
			String first = "SHA256".equalsIgnoreCase(attr.HashAlg) ? "2" : "1";
			try {
				plain = gs.DecryptKey(attr.EncSkeyPassword.getBytes(), enc, first);
				if (plain.length != 32) throw new IllegalArgumentException("wrong encrypted key file");
			} catch (Exception e) {
				plain = gs.DecryptKey(attr.EncSkeyPassword.getBytes(), enc, "1".equals(first) ? "2" : "1");
			}
		}
		if (plain == null || plain.length != 32)
			throw new IllegalArgumentException("wrong encrypted key file");
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.put(SYMMETRIC_KEY, Arrays.copyOfRange(plain, 16, 32));
		if (attr.EncSkeyIvUse) {
			keyMap.put(SYMMETRIC_IV, Arrays.copyOf(plain, 16));
		}
		return keyMap;
	}

	private static byte[] encoded(Object key) {
		try {
			if (key instanceof byte[]) return (byte[]) key;
			if (key instanceof X509Certificate) return ((X509Certificate) key).getEncoded();
			if (key instanceof java.security.Key) return ((java.security.Key) key).getEncoded();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return new byte[0];
	}

	private boolean differs(String name, Object value) {
		return value != null && !Arrays.equals(encoded(value), encoded(keys[1].get(name)));
	}

	/** 이름의 키를 위치 2~4로 한 자리씩 밀어 백업한다. */
	private void backup(String... names) {
		for (String name : names) {
			for (int i = keys.length - 1; i > 1; i--) {
				keys[i].put(name, keys[i - 1].get(name));
			}
		}
	}

	private Object get(int keyPosition, String name) {
		if (keyPosition < 1 || keyPosition >= keys.length)
			return null;
		return keys[keyPosition].get(name);
	}

	private PublicKey getPublicKey(int keyPosition, String keyName, String certName) {
		PublicKey pubKey = (PublicKey) get(keyPosition, keyName);
		X509Certificate cert = (X509Certificate) get(keyPosition, certName);
		return (pubKey == null && cert != null) ? cert.getPublicKey() : pubKey;
	}

	/** 암호화된 키 파일의 내용으로 대칭키(와 EncSkeyIvUse인 경우 IV)를 설정한다. */
	public synchronized void setSymmetricKeyIv(byte[] keyIv) throws Exception {
		keys[1].putAll(decryptKeyFile(keyIv));
	}

	/** 대칭키와 IV를 설정한다. null인 값은 기존 값을 그대로 둔다. */
	public synchronized void setSymmetricKeyIv(byte[] key, byte[] iv) {
		if (key != null) keys[1].put(SYMMETRIC_KEY, key);
		if (iv != null) keys[1].put(SYMMETRIC_IV, iv);
	}

	public void setLocalCertificate(X509Certificate cert) {
		keys[1].put(LOCAL_CERTIFICATE, cert);
		keys[1].put(LOCAL_PUBLIC_KEY, cert == null ? null : cert.getPublicKey());
	}

	public void setLocalPrivateKey(PrivateKey priKey) {
		keys[1].put(LOCAL_PRIVATE_KEY, priKey);
	}

	public void setLocalPublicKey(PublicKey pubKey) {
		keys[1].put(LOCAL_PUBLIC_KEY, pubKey);
	}

	public void setRemoteCertificate(X509Certificate cert) {
		keys[1].put(REMOTE_CERTIFICATE, cert);
	}

	public void setRemotePublicKey(PublicKey pubKey) {
		keys[1].put(REMOTE_PUBLIC_KEY, pubKey);
	}

	public void setInputDrivedKey(String inputDrivedKey) {
		this.inputDrivedKey = inputDrivedKey;
	}

	public PrivateKey getLocalPrivateKey(int keyPosition) {
		return (PrivateKey) get(keyPosition, LOCAL_PRIVATE_KEY);
	}

	public X509Certificate getLocalCertificate(int keyPosition) {
		return (X509Certificate) get(keyPosition, LOCAL_CERTIFICATE);
	}

	public PublicKey getLocalPublicKey(int keyPosition) {
		return getPublicKey(keyPosition, LOCAL_PUBLIC_KEY, LOCAL_CERTIFICATE);
	}

	public X509Certificate getRemoteCertificate(int keyPosition) {
		return (X509Certificate) get(keyPosition, REMOTE_CERTIFICATE);
	}

	public PublicKey getRemotePublicKey(int keyPosition) {
		return getPublicKey(keyPosition, REMOTE_PUBLIC_KEY, REMOTE_CERTIFICATE);
	}

	public X509Certificate getClientCertificate(int keyPosition) {
		return (X509Certificate) get(keyPosition, CLIENT_CERTIFICATE);
	}

	public PublicKey getClientPublicKey(int keyPosition) {
		return getPublicKey(keyPosition, CLIENT_PUBLIC_KEY, CLIENT_CERTIFICATE);
	}

	/** 받은 공개키(X.509 또는 PKCS#1 DER)를 디코딩한다. */
	public PublicKey getRemotePublicKey(byte[] key) {
		return ASN1Util.decodeRSAPublicKey(key);
	}

	/** 받은 인증서를 디코딩한다. */
	public X509Certificate getRemoteCertificate(byte[] cert) {
		return x509CertificateInfo.loadCertificate(cert);
	}

	/** 키 위치의 대칭키와 IV(SYMMETRIC_KEY, SYMMETRIC_IV)를 담은 맵 */
	public Map<String, Object> getSessionKeyIv(int keyPosition) throws Exception {
		if (keyPosition < 1 || keyPosition >= keys.length)
			throw new IllegalArgumentException("keyPosition : " + keyPosition);
		return keys[keyPosition];
	}

	public void updateSymmetricKeyAndBackup(byte[] key, byte[] iv) {
		Map<String, Object> keyIv = new HashMap<String, Object>();
		keyIv.put(SYMMETRIC_KEY, key);
		keyIv.put(SYMMETRIC_IV, iv);
		update(keyIv);
	}

	public void updateLocalPrivateKeyAndBackup(PrivateKey priKey) {
		update(Collections.<String, Object>singletonMap(LOCAL_PRIVATE_KEY, priKey));
	}
}
