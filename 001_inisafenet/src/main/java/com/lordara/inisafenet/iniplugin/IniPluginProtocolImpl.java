package com.lordara.inisafenet.iniplugin;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.crypto.IvParameterSpec;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * IniPluginProtocol 의 구현 클래스 입니다.
 */
public class IniPluginProtocolImpl extends IniPluginProtocol {
	protected IvParameterSpec iv;

	protected String dataEncryptAlgStr; // key 생성용

	protected String dataEncryptAlgStrForSend; // 서버로 전송용

	protected String verifyDataEncryptAlg;

	protected String sessionKeyEncryptAlg;

	protected String hashAlgorithmStr;

	private String seedPatchStr;

	private String timeServerURL; // 사용되지 않음...

	protected String serverTime;

	private byte[] rawDataByte;

	private String iniPluginDataStr;

	private String userCert;

	protected X509Certificate serverCertificate;

	protected X509Certificate userCertificate;

	protected PrivateKey userPrivateKey;

	protected PrivateKey serverPrivateKey;

	protected SecretKey sessionKey;

	protected Properties property;

	private File propertyFile;

	private String PrivateKeyFile;

	private String PrivateKeyPassword;

	private String caCertCount;

	private String crlName;

	private long timeDifference;

	private boolean bTimeCheck; // timeCheck

	private int cipherMode;

	private String ISCORELOG = "isCoreLog";

	/* Logger */
	private Logger logger = Logger.getLogger(this.getClass());

	private Properties encData;

	private String version = "$Revision$";

	/*
	 * IvParameterSpec 의 파라미터로 들어가는 값은 "LORDARA PLUGIN.." 으로 만들어진 값입니다. iv 값은
	 * 클라이언트와 동일한 값으로 설정하여 주시기 바랍니다.
	 */

	/**
	 * iv 값은 동일한 값으로 설정하여 주시기 바랍니다.
	 */
	protected IniPluginProtocolImpl() {

		// The IV is the 16 bytes of this ASCII text and is fixed for every message, so the client
		// must use exactly the same bytes. Otherwise dt decrypts to garbage or fails on padding.
		iv = new IvParameterSpec("LORDARA PLUGIN..".getBytes());

		logger.debug("IniPluginProtocolImpl()");
	}

	/**
	 * IniPlugin을 초기화 합니다.
	 * 
	 * @param mode
	 *            Cipher.ENCRYPT_MODE 와 Cipher.DECRYPT_MODE 가 사용됩니다.
	 * @throws LordaraException
	 */
	public void init(Properties initProperties, int mode)
			throws LordaraException {

		logger.debug("init(Properties initProperties,int mode)");

		// The mode and properties are stored before isInit so that the check sees the new values.
		cipherMode = mode;

		this.property = initProperties;

		this.isInit();

		this.setProperty(property);

	}

	protected void isInit() throws LordaraException {

		logger.debug("isInit()");

		// cipherMode starts at 0, so every getEnc and getDec call fails here until init has set a
		// valid mode. -1 gets its own message.
		if (cipherMode == -1) {
			logger.error("cipherMode " + cipherMode + "?잘못되었습니다." );
			throw new ProtocolException(
					"mode를 셋팅하셔야 합니다");
		}

		if (cipherMode != Cipher.ENCRYPT_MODE
				&& cipherMode != Cipher.DECRYPT_MODE) {
			logger.error("cipherMode " + cipherMode + "?잘못되었습니다." );
			throw new ProtocolException(
					"mode는 ENCRYPT_MODE , DECRYPT_MODE중에 하나를 사용하세요. ");
		}
		if (property == null) {
			logger.error("property가 null입니다.");
			throw new ProtocolException(
					"propeties 를 셋팅하셔야 합니다");
		}

	}

	/**
	 * File형 propertyFile을 읽어서 Protocol에 설정합니다.
	 * 
	 * @param propertyFile
	 * @throws LordaraException
	 */
	public void setProperty(File propertyFile) throws LordaraException {
		FileInputStream fileInputStream = null;
		logger.debug("setProperty()");
		try {
			// This replaces the stored Properties only. The algorithm and key fields keep their
			// old values until setProperty(Properties) is called.
			property = new Properties();
			if (propertyFile.exists() == false) {
				logger.error("Properties 파일을 찾을 수 없습니다."
						+ propertyFile);
				// A missing file is reported as FileNotFoundException, wrapped by
				// exceptionHandler.
				throw new FileNotFoundException("Properties 파일을 찾을 수 없습니다."
						+ propertyFile);

			}

			fileInputStream = new FileInputStream(propertyFile);

			property.load(fileInputStream);

			fileInputStream.close();
		} catch (Exception e) {
			
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("setProperty", e);
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception e) {
			}

		}
	}


	/**
	 * Properties를 읽어서 Protocol 설정합니다.
	 * 
	 * @param property
	 * @throws LordaraException
	 */
	public void setProperty(Properties property) throws LordaraException {

		try {

			PrivateKeyFile = property.getProperty("PrivateKeyFile");

			PrivateKeyPassword = property.getProperty("PrivateKeyPassword");

			dataEncryptAlgStr = property.getProperty("DataEncryptAlg");

			if (dataEncryptAlgStr != null) {
				if (dataEncryptAlgStr.startsWith("SEED")) {
					// SeedPatch defaults to "yes", which leaves a SEED name unchanged.
					seedPatchStr = property.getProperty("SeedPatch", "yes");

					if (seedPatchStr.equals("no")) {
						// Only the exact, case-sensitive value "no" triggers this. It keeps
						// everything after the first four characters, so "SEED/CBC" becomes
						// "SSSS/CBC".
						dataEncryptAlgStr = "SSSS"
								+ dataEncryptAlgStr.substring(4,
										dataEncryptAlgStr.length());
					}
				}
			}

			// The name sent as alg is configured separately from the name used for the cipher, so
			// the two can differ.
			dataEncryptAlgStrForSend = property.getProperty(
					"DataEncryptAlgStrForSend", "SEED-CBC");

			sessionKeyEncryptAlg = property.getProperty("SessionKeyEncryptAlg",
					"RSA");

			verifyDataEncryptAlg = property.getProperty("VerifyDataEncryptAlg",
					"SHA1withRSA");

			hashAlgorithmStr = property.getProperty("HashAlg", "SHA-1");

			timeServerURL = property.getProperty("TimeServerURL");

			String timeDifferenceL = property.getProperty("TimeDifference",
					"10000");

			// The value is trimmed before parsing. A non-numeric TimeDifference throws and is
			// rethrown as ProtocolException.
			timeDifference = Long.parseLong(timeDifferenceL.trim());

			caCertCount = property.getProperty("CACertNum", "1");

			crlName = property.getProperty("CRLname", "");
			
		} catch (Exception e) {
			throw this.exceptionHandler("setProperty", e);
		}
	}

	/**
	 * IniPlugin 버젼을 가져옵니다.
	 */
	public String getImplementationVersion() {
		return version;
	}

	/**
	 * 저장된 Properties를 가져옵니다.
	 * 
	 * @return 현재 설정된 Properties를 가져옵니다.
	 */
	public Properties getProperty() {
		return property;
	}

	/**
	 * 평문을 입력하면 모든값이 URLEncoding된 암호문,즉 dt,sk,sg의 값들이 모두 URLEncoding
	 * 되어있는 절대로 디코딩하면 안되는 값입니다.
	 * 
	 * @param d
	 *            전송할 데이터 평문
	 * @return 전체가 URLEncoding된 암호문
	 * @throws LordaraException
	 */
	public String getEnc(String d) throws LordaraException {
		return getEnc(d, true);
	}

	public String getEnc(byte[] d) throws LordaraException {
		return getEnc(d, true);
	}

	/**
	 * 평문을 입력하면 암호문을 돌려줍니다.
	 * 
	 * @param d
	 *            평문
	 * @param totalURLEncoded
	 *            true,IniPlugin 전체에 대하여 urlencoding ( dt,sk,sg )값을 urlencoding을
	 *            하고 싶으면 true, false, urlencoding을 안할 경우
	 * @return 암호문
	 * @throws LordaraException
	 */
	public String getEnc(String d, boolean totalURLEncoded)
			throws LordaraException {
		this.isInit();

		logger.debug("getEnc call");
		long time = System.currentTimeMillis();
		rawDataByte = d.getBytes(); // 데이터 평문을 받아온다.

		makeIniPluginData(false);

		if (totalURLEncoded) {
			// The outer encoding also escapes the '&' and '=' separators. The receiver must
			// URL-decode the whole string once before parse can split it.
			iniPluginDataStr = URLEncoder.encode(iniPluginDataStr);
		}

		time = System.currentTimeMillis() - time;

		// Integer division means any call shorter than one second logs 0.
		logger.debug("getEncMethod time is " + time / 1000 + "second.");

		return iniPluginDataStr;
	}

	/**
	 * 평문을 입력하면 암호문을 돌려줍니다.
	 * 
	 * @param d
	 *            평문
	 * @param totalURLEncoded
	 *            true,IniPlugin 전체에 대하여 urlencoding ( dt,sk,sg )값을 urlencoding을
	 *            하고 싶으면 true, false, urlencoding을 안할 경우
	 * @return 암호문
	 * @throws LordaraException
	 */

	public String getEnc(byte[] d, boolean totalURLEncoded)
			throws LordaraException {
		this.isInit();

		logger.debug("getEnc call");
		long time = System.currentTimeMillis();
		rawDataByte = d; // 데이터 평문을 받아온다.

		makeIniPluginData(false);

		if (totalURLEncoded) {
			iniPluginDataStr = URLEncoder.encode(iniPluginDataStr);
		}

		time = System.currentTimeMillis() - time;

		logger.debug("getEncMethod time is " + time / 1000 + "second.");

		return iniPluginDataStr;
	}

	/**
	 * getEncVerify는 평문을 입력하면 서명 값(vd, cc, sg)을 포함한 암호문을 돌려줍니다. 결과 전체가
	 * URLEncoding 됩니다.
	 * 
	 * @param d
	 *            평문
	 * @return 암호문
	 * @throws LordaraException
	 */
	public String getEncVerify(String d) throws LordaraException {
		return getEncVerify(d, true);

	}

	public String getEncVerify(byte[] d) throws LordaraException {
		return getEncVerify(d, true);

	}

	/**
	 * getEncVerify는 평문을 입력하면 서명 값(vd, cc, sg)을 포함한 암호문을 돌려줍니다.
	 * 
	 * 
	 * @param d
	 *            평문
	 * @param totalURLEncoded
	 *            true,IniPlugin 전체에 대하여 urlencoding ( dt,sk,sg )값을 urlencoding을
	 *            하고 싶으면 true, false, urlencoding을 안할 경우
	 * @return 암호문
	 * @throws LordaraException
	 */
	public String getEncVerify(String d, boolean totalURLEncoded)
			throws LordaraException {

		logger.debug("getEncVerify call");

		long time = System.currentTimeMillis();

		this.isInit();

		rawDataByte = d.getBytes(); // 데이터 평문을 받아온다.

		makeIniPluginData(true);

		if (totalURLEncoded) {
			iniPluginDataStr = URLEncoder.encode(iniPluginDataStr);
		}

		time = System.currentTimeMillis() - time;
		logger.debug("getEncMethod time is " + time / 1000 + "second");
		return iniPluginDataStr;
	}

	/**
	 * getEncVerify는 평문을 입력하면 서명 값(vd, cc, sg)을 포함한 암호문을 돌려줍니다.
	 * 
	 * 
	 * @param d
	 *            평문
	 * @param totalURLEncoded
	 *            true,IniPlugin 전체에 대하여 urlencoding ( dt,sk,sg )값을 urlencoding을
	 *            하고 싶으면 true, false, urlencoding을 안할 경우
	 * @return 암호문
	 * @throws LordaraException
	 */
	public String getEncVerify(byte[] d, boolean totalURLEncoded)
			throws LordaraException {

		logger.debug("getEncVerify call");

		long time = System.currentTimeMillis();

		logger.debug("getEncVerify");

		this.isInit();

		rawDataByte = d; // 데이터 평문을 받아온다.

		makeIniPluginData(true);

		if (totalURLEncoded) {
			iniPluginDataStr = URLEncoder.encode(iniPluginDataStr);
		}

		time = System.currentTimeMillis() - time;
		logger.debug("getEncMethod time is " + time / 1000 + "second");
		return iniPluginDataStr;
	}

	/**
	 * 전송 데이터(vf, vd, sk, cc, sg, alg, dt)를 만듭니다.
	 * 
	 * @param useCert
	 *            true이면 서명 값(vd, cc, sg)을 포함합니다.
	 * @throws LordaraException
	 */
	protected void makeIniPluginData(boolean useCert) throws LordaraException {
		logger.debug("makeIniPluginData");

		// A new session key is made for each message before sk and dt are built. sk and dt must
		// come after this call so that sk carries the key dt was encrypted with.
		reSession();

		if (useCert) {
			iniPluginDataStr = "vf=1&";

			try {
				// Each value is URL-encoded on its own, so '=' padding and '+' from Base64 become
				// escapes. parse can then split on '&' and '=' before decoding.
				iniPluginDataStr += "vd="
						+ URLEncoder.encode(this.getVD(serverTime)) + "&";
			} catch (LordaraException e) {
				LogUtil.writeStackTrace(logger, e);
			}

			iniPluginDataStr += "sk=" + URLEncoder.encode(getSK()) + "&";

			iniPluginDataStr += "cc=" + URLEncoder.encode(getCC()) + "&";

			iniPluginDataStr += "sg=" + URLEncoder.encode(getSG()) + "&";

			iniPluginDataStr += "alg=" + URLEncoder.encode(getALG()) + "&";

			iniPluginDataStr += "dt=" + URLEncoder.encode(this.getDT());

		} else {
			// The unsigned form keeps vd, cc and sg as empty keys, so both forms carry the same
			// seven keys.
			iniPluginDataStr = "vf=0&";
			iniPluginDataStr += "vd=&";

			iniPluginDataStr += "sk=" + URLEncoder.encode(getSK()) + "&";

			iniPluginDataStr += "cc=&";

			iniPluginDataStr += "sg=&";

			iniPluginDataStr += "alg=" + URLEncoder.encode(getALG()) + "&";

			iniPluginDataStr += "dt=" + URLEncoder.encode(getDT());

		}
	}

	protected String getVD(String serverTime) throws LordaraException {
		try {
			logger.debug("getVD call");

			long time = System.currentTimeMillis();

			logger.debug("server Time (before base64)" + serverTime);
			// serverTime is expected in Base64. The decoded text is encrypted with the user
			// private key to form vd.
			String s = new String(Base64Util.decode(serverTime.getBytes()));

			logger.debug("server Time (after base64)" + serverTime);

			// vd needs the user private key. It must be set through setUserPrivateKey before
			// getEncVerify.
			if (userPrivateKey == null) {
				logger.error("User Private Key is null");
				throw new NullPointerException("User Private Key is null");
			}

			byte[] sign = new INICipher().Asymmetric_encrypt(userPrivateKey,
					sessionKeyEncryptAlg, s.getBytes());

			time = System.currentTimeMillis() - time;

			logger.debug("getVD Method time is " + time / 1000 + "second");

			return new String(Base64Util.encode(sign));
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("getVD", e);
		}
	}

	protected String getSK() throws LordaraException {

		logger.debug("getSK call");

		return getEncSessionKey();
	}

	protected String getCC() {

		logger.debug("getCC call");

		return userCert;

	}

	protected String getSG() throws LordaraException {
		try {

			logger.debug("getSG call");

			long time = System.currentTimeMillis();

			logger.debug("verifyDataEncryptAlg[" + verifyDataEncryptAlg + "]");

			// sg signs the raw plaintext, not the ciphertext, with verifyDataEncryptAlg.
			byte[] signB = new INISignature().doSign(userPrivateKey,
					rawDataByte, verifyDataEncryptAlg);

			time = System.currentTimeMillis() - time;

			logger.debug("getSG Method time is " + time / 1000 + "second");

			return new String(Base64Util.encode(signB));

		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("getSG", e);
		}

	}

	protected String getALG() {

		logger.debug("getALG call");

		return dataEncryptAlgStrForSend;

	}

	protected String getDT() throws LordaraException {
		logger.debug("getDT call");

		return getEncryption(rawDataByte);

	}

    private String getAlgorithm(String alg) {
        int pix = alg.indexOf('/');
        if (pix < 0) {
            return alg;
        }
        return alg.substring(0, pix);
    }

	protected void reSession() throws LordaraException {

		logger.debug("reSession call");

		long time = System.currentTimeMillis();

		try {

            String keyGenAlgStr = getAlgorithm(dataEncryptAlgStr);
            logger.debug("keyGenAlgStr: "+ keyGenAlgStr);
			// The SSSS prefix from SeedPatch=no is mapped back to SEED only for key generation;
			// the cipher still gets the SSSS name. Example: "SEED/CBC/PKCS5Padding" becomes
			// "SSSS/CBC/PKCS5Padding", getAlgorithm gives "SSSS", and the key is made as "SEED". A
			// name without '/', such as "SSSS-CBC", is passed on whole.
			if (keyGenAlgStr.equals("SSSS")) {
				keyGenAlgStr = "SEED";
			}

			sessionKey = new INICipher()
					.Symmetric_makeSessionKey(keyGenAlgStr);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("reSession", e);
		}

		time = System.currentTimeMillis() - time;

		logger.debug("reSession Method time is " + time / 1000 + "second");

	}

	public String getEncryption(byte[] in) throws LordaraException {
		try {

			logger.debug("getEncryption call");

			byte[] out = new INICipher().Symmetric_encrypt(sessionKey, iv,
					dataEncryptAlgStr, in);

			return new String(Base64Util.encode(out));
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("getEncryption", e);
		}
	}

	/**
	 * getEncVerify() 메소드 등으로 암호화한 정보를 현재 sessionKey로 해독할 때 사용됩니다.
	 */
	public byte[] getDecryption(String in) throws LordaraException {

		// sessionKey is set only by reSession or by one of the getDec methods. Calling this first
		// fails here.
		if (iv == null) {
			logger.error("Initial Vector is null");
			throw new LordaraException("Initial Vector is null");
		}

		if (sessionKey == null) {
			logger.error("Session Key is null");
			throw new LordaraException("Session key is null");
		}

		return this.getDecryption(in, sessionKey, iv);

	}

	protected byte[] getDecryption(String in, SecretKey seesionKey,
			IvParameterSpec iv) throws LordaraException {
		logger.debug("getDecryption call");
		long time = System.currentTimeMillis();

		byte[] out;

		try {
			logger
					.debug("복호화 input data : [" + Hex.prettyDump(in.getBytes(), 50, ':')
							+ "]");
			logger.debug("복호화 sessionKey : ["
					+ (sessionKey != null ? sessionKey.getAlgorithm() : null) + "]");
			logger.debug("복호화 iv : [" + iv + "]");
			logger.debug("복호화 dataEncryptAlgStr : [" + dataEncryptAlgStr
					+ "]");

			// The input is Base64 of the ciphertext, as produced by getEncryption.
			byte[] input = Base64Util.decode(in.getBytes());

			out = new INICipher().Symmetric_decrypt(sessionKey, iv,
					dataEncryptAlgStr, input);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
			throw this.exceptionHandler("getDecryption", e);
		}
		time = System.currentTimeMillis() - time;
		logger.debug("getDecryption Method time is " + time / 1000 + "second");

		return out;

	}

	/**
	 * 서버와 클라이언트의 시간을 체크하기 위하여 서버의 시간을 가져옵니다. Time Server URL에서 첫 줄을 읽어
	 * 돌려주며, 읽지 못하면 null을 돌려줍니다. 읽어온 시간은 setServerTime 함수로 설정해 줍니다.
	 */
	public String getServerTime(String timeServerURL)
			throws MalformedURLException, java.io.IOException {
		logger.debug("timeServerURL: " + timeServerURL);
		String ret = null;

		URL url = null;
		URLConnection uc = null;

		InputStream in = null;
		Reader reader = null;
		BufferedReader bufferedReader = null;

		try {

			url = new URL(timeServerURL);
			uc = url.openConnection();
			in = uc.getInputStream();

			// latin1 maps each byte to one char, so the first line comes back unchanged whatever
			// bytes it holds.
			reader = new InputStreamReader(in, "latin1");
			bufferedReader = new BufferedReader(reader);
			ret = bufferedReader.readLine();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
				if (reader != null)
					reader.close();
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}

		return ret;
	}

	/**
	 * 서버와 클라이언트의 시간을 체크하기 위하여 서버의 시간을 설정합니다.
	 * <p>
	 * 
	 * @param serverTime
	 *            String 설정하려는 서버 시간
	 */
	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	/**
	 * SessionKey를 서버의 Public Key로 암호화 하여 Base64로 돌려줍니다.
	 * 
	 * @return sk
	 */
	protected String getEncSessionKey() throws LordaraException {

		try {
			logger.debug("getEncSessionKey call");

			long time = System.currentTimeMillis();

			// sk encrypts the session key to the server certificate public key. setServerCert must
			// be called before any getEnc call.
			if (serverCertificate == null) {
				logger.error("Server Certificate is null");
				throw new NullPointerException("Server Certificate is null");
			}

			byte[] out = new INICipher().Asymmetric_encrypt(serverCertificate
					.getPublicKey(), sessionKeyEncryptAlg, getSessionKey()
					.getEncoded());
			String tmp = new String(Base64Util.encode(out));

			time = System.currentTimeMillis() - time;

			logger.debug("getEncSessionKey Method time is " + time / 1000
					+ "second");

			return tmp;
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("getEncSessionKey", e);
		}

	}

	protected SecretKey getSessionKey() throws LordaraException {
		if (sessionKey != null) {
			return sessionKey;
		} else {
			logger.error("SessionKey가 null입니다");
			throw new LordaraException("SessionKey가 null입니다");
		}
	}

	/**
	 * 서버 인증서를 셋팅합니다.
	 */
	public void setServerCert(String serverCert) throws LordaraException {

		if (serverCert == null) {
			logger.error("ServerCert가 null입니다");
			throw new LordaraException("ServerCert가 null입니다");
		}
		try {
			serverCertificate = x509CertificateInfo.loadCertificate(serverCert);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw new LordaraException(e.toString());
		}

	}

	public void setServerCert(X509Certificate x509) throws LordaraException {
		if (x509 == null)
			throw new LordaraException("ServerCert가 null입니다");

		serverCertificate = x509;
	}

	/**
	 * 사용자 인증서를 셋팅합니다.
	 */
	public void setUserCert(String userCert) throws LordaraException {

		if (userCert == null) {
			logger.error("UserCert가 null입니다");
			throw new LordaraException("UserCert가 null입니다");
		}
		this.userCert = userCert;

	}

	/**
	 * 사용자 개인키를 셋팅합니다.
	 */
	public void setUserPrivateKey(PrivateKey privateKey)
			throws LordaraException {

		if (privateKey == null) {
			logger.error("PrivateKey가 null 입니다");
			throw new LordaraException("PrivateKey가 null 입니다");
		}

		this.userPrivateKey = privateKey;

	}

	/**
	 * 서버개인키를 셋팅합니다.
	 */
	public void setServerPrivateKey(PrivateKey privateKey)
			throws LordaraException {

		if (privateKey == null) {
			logger.error("ServerPrivatekey가 null입니다");
			throw new LordaraException("ServerPrivatekey가 null입니다");
		}

		this.serverPrivateKey = privateKey;
	}

	/**
	 * "key=value&key=value" 형태의 데이터를 Properties로 나눕니다. 값이 '='를 포함하는 항목을 만나면
	 * 그때까지 읽은 값만 돌려줍니다.
	 * 
	 * @param parseData
	 *            나눌 데이터
	 * @param URLdecode
	 *            true이면 값을 URLDecoding 합니다.
	 * @return 나뉜 값들
	 * @throws LordaraException
	 */
	public Properties parse(String parseData, boolean URLdecode)
			throws LordaraException {
		logger.debug("parseData[" + parseData + "]");

		Properties ret = new Properties();

		try {
			// Empty input gives an empty Properties. A null input fails here and is rethrown as
			// ProtocolException.
			if (parseData.equals("")) {
				return ret;
			}

			StringTokenizer st = new StringTokenizer(parseData, "&");

			while (st.hasMoreTokens()) {
				// StringTokenizer skips empty tokens. So "vd=" gives key "vd" with an empty value,
				// "&&" is ignored, and "=x" gives key "x" with an empty value.
				StringTokenizer sta = new StringTokenizer(st.nextToken(), "=");

				String key = "";
				String value = "";

				if (sta.hasMoreTokens()) {
					key = sta.nextToken();
				}

				if (sta.hasMoreTokens()) {
					value = sta.nextToken();
					if (URLdecode) {
						// Decoding happens after splitting, so escaped '=' and '&' inside a value
						// do not break the split.
						value = URLDecoder.decode(value);
					}
				} else {
					value = "";
				}

				// A third token means the value itself held '='. Parsing stops here and returns
				// only the pairs read so far; the rest of the input is dropped.
				if (sta.hasMoreTokens()) {
					return ret;
				}

				value = value.trim();

				logger.debug("key [" + key + "]");
				logger.debug("value[" + value + "]");

				ret.put(key, value);
			}

			return ret;
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("parse", e);
		}
	}

	/**
	 * getDec를 수행하기 전에 반드시 Property에 설정되어 있어야 하는 값입니다.<br>
	 * property에 DataEncryptAlg=’SEED-CBC’, PrivateKeyFile, PrivateKeyPassword=’**********’ 값이 설정
	 * 되어 있어야 합니다.<br>
	 * iv는 클라이언트와 협의된 값을 사용해야 합니다. (기본적으로 설정되어 있는 값은 ‘LORDARA
	 * PLUGIN..’ 입니다)<br>
	 * PrivateKeyPassword는 서버개인키를 포멧할때 입력한 Password입니다.<br>
	 * <p>
	 * getDec 메소드는 패스워드를 이용하여 서버의 개인키를 가져온 다음 개인키를 사용하여 sk 값의 sessionKey를
	 * 복호화 하고 dt 값을 복호화하여 String type으로 돌려줍니다.
	 * 
	 * @param d
	 *            getEnc 메소드로 암호화된 데이터
	 * @return 복호화 된 데이터
	 * @throws LordaraException
	 * 
	 */

	public String getDec(String d) throws LordaraException {
		this.isInit();

		encData = parse(d, true);
		
		PrivateKey serverPrviateKey = null;

		try {

			// The server private key is read from PrivateKeyFile with PrivateKeyPassword on every
			// call.
			serverPrviateKey = INIHandlerKeyPair.loadPrivateKey(
					PrivateKeyFile, PrivateKeyPassword);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
			throw new LordaraException(e.toString());
		}

		String sk = encData.getProperty("sk");

		if (sk == null) {
			throw new LordaraException("sk is null in encData");
		}

		if (encData != null) {
			// This stores the decrypted key in the sessionKey field. A later getDecryption(String)
			// call therefore uses the key of the last message decoded.
			sessionKey = this.generateSessionKey(sk,
					serverPrviateKey, dataEncryptAlgStr);

			byte[] data = this.getDecryption(encData.getProperty("dt"),
					sessionKey, iv);

			// Bytes become text with the platform default charset, which matches d.getBytes() in
			// getEnc only when both sides use the same charset.
			return new String(data);

		} else {
			throw new LordaraException("encData is null");
		}
	}

    /**
     * <b>mode가 client가 아니고 서버에서만 유효합니다.</b>
     * 
     * 서버가 가진 개인 키를 읽어오지 않고, 메소드 인자로 전달된 개인키를 사용합니다.
     * 
     * property에 DataEncryptAlg=’SEED-CBC’ 값이 설정 되어 있어야 합니다.
     * 
     * iv는 클라이언트와 협의된 값을 사용해야 합니다. (기본적으로 설정되어 있는 값은 ‘LORDARA
     * PLUGIN..’ 입니다)
     * 
     * 전달된 개인키를 사용하여 sk 값의 sessionKey를 복호화 하고 dt 값을 복호화하여 String type으로
     * 돌려줍니다.
     * 
     * @param d
     *            getEnc 메소드로 암호화된 데이터
     * @param privKey
     *            개인 키
     * @return 복호화 된 데이터
     * @throws LordaraException
     */
    public String getDec(String d, PrivateKey privKey) throws LordaraException {
        
        this.isInit();
        encData = parse(d, true);
        String sk = encData.getProperty("sk");
        if (sk == null)
            throw new LordaraException("sk is null in encData. ");

        if (encData != null) {
            sessionKey = this.generateSessionKey(sk, privKey, dataEncryptAlgStr);

            byte[] data = this.getDecryption(encData.getProperty("dt"),
                    sessionKey, iv);

            return new String(data);

        } else {
            throw new LordaraException("encData is null. ");
        }
    }

    /**
	 * 클라이언트가 getEncVerify로 암호화한 데이터를 서버에서 복호화 할때 사용됩니다.
	 * 
	 * 패스워드를 이용하여 서버의 개인키를 가져온 다음 개인키를 사용하여 sk 값의 sessionKey를 복호화 하고 dt
	 * 값을 복호화합니다. 무결성을 확인하기 위해 cc 인증서의 공개키로 sg 서명값을 검증합니다.
	 * 
	 * @param d
	 *            getEncVerify 메소드로 암호화된 데이터
	 * @return 복호화 된 데이터
	 * @throws LordaraException
	 */
	public String getDecVerify(String d) throws LordaraException {

		this.isInit();

		encData = parse(d, true);

		X509Certificate clientCert = null;

		try {

			clientCert = x509CertificateInfo.loadCertificate(encData
					.getProperty("cc"));

		} catch (Exception e) {
			throw new LordaraException(e.toString());
		}

		// The client certificate is checked for validity period and issuer before the server key
		// is loaded or any data is decrypted.
		this.clientCertCheck(clientCert);

		PrivateKey serverPrviateKey = null;

		try {
			serverPrviateKey = INIHandlerKeyPair.loadPrivateKey(
					PrivateKeyFile, PrivateKeyPassword);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw new LordaraException(e.toString());
		}

		String sk = encData.getProperty("sk");

		if (sk == null) {
			throw new LordaraException("sk is null in encData. ");
		}

		if (encData != null) {
			sessionKey = this.generateSessionKey(sk,
					serverPrviateKey, dataEncryptAlgStr);

			byte[] data = getDecryption(encData.getProperty("dt"), sessionKey,
					iv);

			// The signature is checked over the decrypted plaintext bytes, which is what getSG
			// signs on the sending side.
			this.signDataCheck(clientCert.getPublicKey(), data);

			return new String(data);
		} else {
			throw new LordaraException("encData is null. ");
		}
	}

	private void signDataCheck(PublicKey pubkey, byte[] data)
			throws LordaraException {
		logger.debug("publicKey: " + pubkey);
		logger.debug("data: " + Hex.dumpHex(data));

		try {
			String sg = encData.getProperty("sg");
			byte[] sgByte = null;
			if (sg == null)
				throw new LordaraException("sg is null. ");
			sgByte = Base64Util.decode(sg.getBytes());

			boolean signDataCheck = new INISignature().doVerify(pubkey, data,
					verifyDataEncryptAlg, sgByte);

			if (signDataCheck == false) {
				logger.error("signDataCheck");
				logger.error("alg: " + verifyDataEncryptAlg);
				logger.error("sign: " + Hex.dumpHex(sgByte));
				throw new LordaraException("signDataCheck");
			}

		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("signDataCheck", e);
		}
	}

	private void clientCertCheck(X509Certificate cc) throws LordaraException {

		try {
			cc.checkValidity();
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("clientCertCheck", e);
		}

		X509Certificate cacert = null;

		String clientCertDN = cc.getIssuerDN().toString();

		// CACertNum=2 reads CACert.1 and then CACert.2. The loop stops at the first CA whose
		// subject DN string equals the client issuer DN, and it throws if the last one does not
		// match.
		int num = Integer.parseInt(caCertCount);

		try {
			for (int i = 0; i < num; i++) {
				String certStr = property.getProperty("CACert."
						+ Integer.toString(i + 1));

				cacert = x509CertificateInfo.loadCertificateFromFile(certStr);

				String caCertDN = cacert.getSubjectDN().toString();

				if (clientCertDN.equals(caCertDN)) {
					break;
				}

				if (i == num - 1) {
					logger.error("Client Cert Verify faild");
					throw new Exception("Client Cert Verify faild");
				}
			}

			// cacert is whichever CA the loop stopped on. The client certificate signature is
			// checked against that CA only.
			boolean verifyCert = x509CertificateInfo.verifyCert(cacert, cc);

			if (!verifyCert) {
				logger.error("clientCertCheck fail");
				throw new LordaraException("clientCertCheck fail");
			}

		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("clientCertCheck", e);
		}
	}

	private boolean verifyDataCheck(String vd, PublicKey pubKey)
			throws LordaraException {
		try {
			byte[] decryptedVd = null;
			byte[] redecodedVd;
			long time;
			try {
				decryptedVd = new INICipher().Asymmetric_decrypt(pubKey,
						verifyDataEncryptAlg, vd.getBytes());
			} catch (Exception e) {
				logger.error("pubkey: " + pubKey);
				logger.error("EncryptAlg: " + verifyDataEncryptAlg);
				logger.error("data: " + vd);

				LogUtil.writeStackTrace(logger, e);
				throw new Exception("vd=" + vd + ":" + e.toString());

			}

			try {
				// vd is read as a decimal number, either directly or after one more Base64 decode.
				// Anything else fails with "Long parse fail".
				time = Long.parseLong((new String(decryptedVd)).trim());
			} catch (Exception e) {
				try {
					redecodedVd = Base64Util.decode(decryptedVd);
					time = Long.parseLong((new String(redecodedVd)).trim());
				} catch (Exception e2) {
					LogUtil.writeStackTrace(logger, e);
					throw new Exception("Long parse fail"
							+ (new String(decryptedVd)));
				}
			}

			// With bTimeCheck false, any vd that parses as a number is accepted.
			if (bTimeCheck == false) {
				return true;
			}

			long ctime = System.currentTimeMillis() / 1000;
			// ctime is in seconds, so TimeDifference is a limit in seconds. Example: ctime 1000
			// and time 995 differ by 5, which is within the default of 10000.
			if ((Math.abs(ctime - time)) <= timeDifference) {

				return true;
			} else {

				return false;
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("verifyDataCheck", e);
		}
	}

	protected SecretKey generateSessionKey(
			String b64encodedKey, PrivateKey serverPrivateKey,
			String DataEncryptAlg) throws LordaraException {
		try {
			byte[] decryptedKey = null;

			byte[] encryptedKey = Base64Util.decode(b64encodedKey.getBytes());
			decryptedKey = new INICipher().Asymmetric_decrypt(serverPrivateKey,
					sessionKeyEncryptAlg, encryptedKey);
			String Temp;
			int b = DataEncryptAlg.indexOf('/');

			// The algorithm name is cut at the first '/'. Example: "SEED/CBC/PKCS5Padding" gives
			// "SEED". A leading '/' (b == 0) keeps the whole string.
			if (b > 0 && b < DataEncryptAlg.length()) {
				Temp = DataEncryptAlg.substring(0, DataEncryptAlg
						.indexOf('/'));
			} else {
				Temp = DataEncryptAlg;
			}
			logger.debug("Temp: [" + Temp + "]");

			return new INICipher().Symmetric_makeSessionKey(decryptedKey, Temp);

		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);

			throw this.exceptionHandler("generateSessionKey", e);
		}
	}

	// ---------------------------------------------
	// 예외처리를 위한 메소드...
	// ---------------------------------------------
	/**
	 * 예외를 ProtocolException으로 감싸서 돌려줍니다.
	 */
	protected LordaraException exceptionHandler(String msg, Exception e) {
		// All wrapped failures reach callers as ProtocolException, with the method name as the
		// message.
		return new ProtocolException(msg, e);
	}

}
