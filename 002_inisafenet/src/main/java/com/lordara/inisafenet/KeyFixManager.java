package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.logger.NetLogger;
import com.lordara.inisafenet.setting.PropertyManager;
import com.lordara.inisafenet.util.ConvUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * 고정키 방식 프로토콜 암호화 및 복호화 관리 클래스
 */
public class KeyFixManager extends NetManagerIF {

	private byte[] disguiseKey = null;
	private byte[] nonce_sk = null;
	ConvUtil cu = new ConvUtil();

	/**
	 * 세션키객체 셋팅 위한 멤버변수
	 */
	private SecretKey symmetricSessionKey = null;

	static final NetLogger logger;

	static {
		try{

			// Dots are removed and the rest is read as one number, e.g. "4.0.4" gives 404, checked
			// against 404, 114 and 213. A version that is not a number after that lands in the
			// catch. The check only prints warnings; class loading goes on either way.
			String cryptoV = INISAFECore.getCryptoVersion().replaceAll("\\.", "");
			String pkiV = INISAFECore.getPKIVersion().replaceAll("\\.", "");
			String coreV = INISAFECore.getVersion().replaceAll("\\.", "");

			int cryptoVersion = Integer.parseInt(cryptoV);
			int pkiVersion = Integer.parseInt(pkiV);
			int coreVersion = Integer.parseInt(coreV);

			if (cryptoVersion < 404 || pkiVersion < 114 || coreVersion < 213) {
				System.out.println("");
				System.out.println("[확인 사항]");
				System.out.println("INISAFE Crypto v4.0.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE PKI v1.1.4 이상을 적용하셔야 합니다.");
				System.out.println("INISAFE Core v2.1.3 이상을 적용하셔야 합니다.");
				System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
				System.out.println("현재 INISAFE Crypto 버전: " + cryptoVersion);
				System.out.println("현재 INISAFE PKI 버전: " + pkiVersion);
				System.out.println("현재 INISAFE Core 버전: " + coreVersion);
				System.out.println("");
			}
		}catch(Exception e){
			System.out.println("[확인 사항]");
			System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
		}
		// These sit outside the try, so the final logger is assigned even when the version check
		// throws.
		INISAFENetVersion.printVersion("KeyFixManager");
		logger = NetLogger.getLogger(KeyFixManager.class);
	}

	private static final byte[] TRANSP_TABLE = Hex.parseHexaString(""
			+ "140BE8F118DC037322E24359810ABF93207C1CF31B9F584687334C2CE"
			+ "927EA7D8DAB7196832B216E85AC6C8E1A745FDF77FB39C0301F8C9057B19A"
			+ "EBC56BE5E16FD6A654C8C1CCEC19B844E4BD4AF4C41D8F08A7704DB60E912"
			+ "AC3F59C86D3534784B3E749A48B26CBB03D9707AF2D7E009D64FFC9AE6909"
			+ "7604A2FAEF36F962A02935AD2472A55EB5CDD0D598016317565131D713A34"
			+ "5BEB46534672FC741DB06C6CF028A5A753AAAF792BA66943B3FC2D1426825"
			+ "D20C5255FDEDCE6A4061BCE0FE32E3950F7A2EF63CB99ED411807FCA88122"
			+ "34E10BB1E16D848DADD15F04B38E689D95B37B74FFC820D785CF250A9995D"
			+ "3E79DE7B60A10528F86D9BA8B2EE");

	private static final byte[] UN_TRANSP_TABLE = Hex.parseHexaString(""
			+ "708DA30679F8A06C52770D01B6EA57C5D5CDD29400DDD88F04482C"
			+ "141250D735102608D384B4671DF98159251B6EC79C3492C2199A827DE5E03"
			+ "2A7AEC96AF2AFBD9EB20A4A961760DA644DDF1A55D4E7EE91B75F43B89038"
			+ "160BA5E4ECF1872EF6BE7F8E7299AC9BB376BC3D2AFB2740542285072DA678"
			+ "30EBF3C6F5111F6FCFCE0CE92461285D18D1E2A46636202B513758AA0FADC4"
			+ "236B8CF03AFC5C71CB1580F77A9565864253FDEFA8212983756D6939FE6298"
			+ "8856E649CAABD6BF4C970E3345B05A4F3CA19D4474D0684689BBA28AB1B55"
			+ "ECC8B4193D9E3DB9F05DCF42FC03F09C34B3EE163021C1E3B47BAFF7CDE03"
			+ "ED134E5BC8A9FA7E7B31E8B9C173");



	/**
	 * Fixes SEED/CBC before initialize reads it. This constructor makes no verifyLicense call,
	 * unlike the others.
	 */
	public KeyFixManager() throws INISAFENetException{
		propertyMgr = new PropertyManager("KeyFix_Service", null);
		propertyMgr.setDataEncryptAlg("SEED/CBC/PKCS5Padding");
		propertyMgr.setSymmetricKeyIv(null, null);
		initialize(1);
	}

	/**
	 * 프로퍼티 경로을 입력받아 초기화하는 생성자(라이센스 파일은 프로퍼티 설정을 따름)
	 *
	 * @param propPath
	 *            본 모듈 동작을 위해 필요한 property 파일의 전체 경로
	 * @throws INISAFENetException
	 */
	public KeyFixManager(String propPath) throws INISAFENetException {
		this(propPath, false);
	}

	public KeyFixManager(String propPath, boolean isReload)
			throws INISAFENetException {

		// Key and IV must be set before initialize, which reads key position 1 through
		// getSessionKeyIv.
		propertyMgr = new PropertyManager("KeyFix_Service", propPath, isReload);
		propertyMgr.setSymmetricKeyIv(null, null);

		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}

	/**
	 * 삭제 예정
	 *
	 * @see PropertyManager
	 * @param isAndroid
	 * @param serviceId
	 * @param propertyPath
	 */
	@Deprecated
	public KeyFixManager(boolean isAndroid, String serviceId,
			String propertyPath) throws Exception {
		propertyMgr = new PropertyManager(serviceId, propertyPath);
		propertyMgr.setSymmetricKeyIv(null, null);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());

	}

	/**
	 * 삭제 예정
	 *
	 * @see PropertyManager
	 * @param isAndroid
	 * @param serviceId
	 * @param propertyPath
	 * @param isReload
	 */
	@Deprecated
	public KeyFixManager(boolean isAndroid, String serviceId, String propertyPath, boolean isReload) throws Exception {
		propertyMgr = new PropertyManager(serviceId, propertyPath, isReload);
		propertyMgr.setSymmetricKeyIv(null, null);
		initialize(1);

		verifyLicense(propertyMgr.getLicenseKeyPath());

	}

	/**
	 * 프로퍼티 경로와 IV(byte[])를 지정한다.
	 *
	 * @param propPath
	 * @param iv
	 * @throws Exception
	 */
	public KeyFixManager(String propPath, byte[] iv) throws Exception {
		propertyMgr = new PropertyManager("KeyFix_Service", propPath);
		propertyMgr.setSymmetricKeyIv(null, iv);
		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}

	/**
	 * 삭제 예정
	 *
	 * @see KeyFixManager#KeyFixManager(String, byte[])
	 * @param propPath
	 * @param iv
	 * @param isAndroid
	 * @throws Exception
	 */
	@Deprecated
	public KeyFixManager(String propPath, byte[] iv, boolean isAndroid) throws Exception {
		this(propPath, iv);
	}

	/**
	 * 키문자열로 지정합니다.
	 *
	 * @param sKeyData
	 *            키문자열
	 * @throws INISAFENetException
	 * @throws Exception
	 */
	public KeyFixManager(String sKeyData, byte[] iv, String propPath) throws INISAFENetException, Exception {
        propertyMgr = new PropertyManager("KeyFix_Service", propPath);
        // getBytes uses the platform default charset, so a key string with non-ASCII characters
        // gives different key bytes under different defaults.
        propertyMgr.setSymmetricKeyIv(sKeyData.getBytes(), iv);
        initialize(1);
        verifyLicense(propertyMgr.getLicenseKeyPath());
    }

    /**
     * 키문자열로 지정합니다.
     *
     * @param sKeyData
     *            키문자열
     * @throws INISAFENetException
     */
    public KeyFixManager(byte[] sKeyData, byte[] iv, String propPath) throws INISAFENetException {
        propertyMgr = new PropertyManager("KeyFix_Service", propPath);
        propertyMgr.setSymmetricKeyIv(sKeyData, iv);
        initialize(1);
        verifyLicense(propertyMgr.getLicenseKeyPath());
    }

    /**
     * 키문자열로 지정합니다.
     *
     * @param sKeyData
     *            키문자열
     * @throws INISAFENetException
     */
    public KeyFixManager(String sKeyData, String propPath) throws INISAFENetException {
    	this(sKeyData.getBytes(), null, propPath);
    }

	/**
	 * 삭제 예정
	 *
	 * @see KeyFixManager#KeyFixManager(String ,String)
	 * @param sKeyData
	 * @param propPath
	 * @param isAndroid
	 * @throws INISAFENetException
	 * @throws Exception
	 */
	@Deprecated
	public KeyFixManager(String sKeyData, String propPath, boolean isAndroid) throws INISAFENetException, Exception {
		this(sKeyData, propPath, isAndroid, false);
	}

	/**
	 * 삭제 예정
	 *
	 * @see KeyFixManager#KeyFixManager(byte[], byte[], String)
	 * @param sKeyData
	 * @param propPath
	 * @param isAndroid
	 * @param isReload
	 * @throws INISAFENetException
	 * @throws Exception
	 */
	@Deprecated
	public KeyFixManager(String sKeyData, String propPath, boolean isAndroid, boolean isReload) throws INISAFENetException, Exception {
		this(sKeyData.getBytes(), null, propPath);
	}

	/**
	 * 프로퍼티 지정 없이 세션 암호화 키와 IV를 설정
	 *
	 * @param sKeyData
	 * @param iv
	 * @param licenseKey
	 * @throws INISAFENetException
	 */
	public KeyFixManager(String sKeyData, String iv, String licenseKey) throws INISAFENetException {
		propertyMgr = new PropertyManager("KeyFix_Service", null);
		propertyMgr.setLicenseKeyPath(licenseKey);

		// Key and IV both go through getBytes with the platform charset. licenseKey is used as the
		// license key path.
		propertyMgr.setSymmetricKeyIv(sKeyData.getBytes(), iv.getBytes());

		initialize(1);
		verifyLicense(propertyMgr.getLicenseKeyPath());
	}

	/**
	 * 삭제 예정
	 *
	 * @see KeyFixManager#KeyFixManager(String,String,String)
	 * @param sKeyData
	 * @param iv
	 * @param licenseKey
	 * @param isAndroid
	 * @throws INISAFENetException
	 */
	@Deprecated
	public KeyFixManager(String sKeyData, String iv, String licenseKey, boolean isAndroid) throws INISAFENetException {
		this(sKeyData, iv, licenseKey);
	}

	/**
	 * 프로퍼티 지정 없이 라이센스 스트림으로 초기화
	 *
	 * @param licenseStream
	 * @throws INISAFENetException
	 */
	public KeyFixManager(InputStream licenseStream) throws INISAFENetException {

		// With no property file, algorithms and flags are set here before initialize reads them.
		propertyMgr = new PropertyManager("KeyFix_Service", null);
		propertyMgr.setKeyGenAlg("SEED");
		propertyMgr.setHashAlg("SHA1");
		propertyMgr.setDataEncryptAlg("SEED/CBC/PKCS5Padding");
		propertyMgr.setEncSkeyIvUse(false);
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setInputDrivedKey("0");
		propertyMgr.setSymmetricKeyIv(null, null);

		initialize(1);
		verifyLicense(licenseStream);
	}

	/**
	 * @see KeyFixManager#KeyFixManager(InputStream licenseStream)
	 * @param licenseStream
	 * @param isAndroid
	 * @throws INISAFENetException
	 */
	@Deprecated
	public KeyFixManager(InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		this(licenseStream);
	}

	/**
	 * 프로퍼티 지정 없이 세션키, IV와 라이센스 스트림 설정
	 *
	 * @param sKeyData
	 * @param iv
	 * @param licenseStream
	 * @throws INISAFENetException
	 */
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream) throws INISAFENetException {

		propertyMgr = new PropertyManager("KeyFix_Service", null);
		propertyMgr.setSymmetricKeyIv(sKeyData, iv);

		initialize(1);
		verifyLicense(licenseStream);
	}

	/**
	 * @param sKeyData
	 * @param iv
	 * @param licenseStream
	 * @param isAndroid
	 * @throws INISAFENetException
	 */
	@Deprecated
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream, boolean isAndroid) throws INISAFENetException {
		this(sKeyData, iv, licenseStream);
	}

	@Deprecated
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream, boolean isAndroid, boolean isReload) throws INISAFENetException {
		this(sKeyData, iv, licenseStream);
	}

	@Deprecated
	public KeyFixManager(byte[] sKeyData, byte[] iv, InputStream licenseStream, String serviceId, boolean isAndroid) throws INISAFENetException {
		this(serviceId, sKeyData, iv, licenseStream);
	}

	/**
	 * 서비스 ID를 지정하여 생성하는 생성자.
	 * @param serviceId
	 * @param sKeyData
	 * @param iv
	 * @param licenseStream
	 * @throws INISAFENetException
	 */
	public KeyFixManager(String serviceId, byte[] sKeyData, byte[] iv, InputStream licenseStream) throws INISAFENetException{
		propertyMgr = new PropertyManager(serviceId, null);
		propertyMgr.setSymmetricKeyIv(sKeyData, iv);
		initialize(1);
		verifyLicense(licenseStream);
	}


	/**
	 * Builds the instance session key from position keyPosition. In disguise mode the key is kept
	 * only XOR-masked with a random nonce, and initSymmetricKey unmasks it. So this block must run
	 * before initSymmetricKey. Returns the key/IV map, or null when initSymmetricKey fails.
	 */
	private Map<String, Object> initialize(final int keyPosition) throws INISAFENetException {

		if (propertyMgr.isDisguiseMode()) {
			try {
				Map<String, Object> temp = propertyMgr.getSessionKeyIv(keyPosition);

				if(propertyMgr.isHashOption())
					symmetricSessionKey = makeSessionKey(getSessionKey((byte[])temp.get("SYMMETRIC_KEY")));
				else
					symmetricSessionKey = makeSessionKey((byte[])temp.get("SYMMETRIC_KEY"));

				// The nonce is as long as the encoded key so the XOR covers every key byte; a
				// 16-byte SEED key gets a 16-byte nonce.
				nonce_sk = icu.makeSecureRandom(symmetricSessionKey.getEncoded().length, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());

			} catch (Exception e) {
				e.printStackTrace();
				throw new INISAFENetException("It cannot make a session key", "102", e);
			}
			// 세션키를 난수로 마스킹하여 보관
			disguiseKey = ConvUtil.XOR(nonce_sk, symmetricSessionKey.getEncoded());
			logger.debug("고정키방식_난수에의해인코딩된세션키: [****]");
			logger.debug("고정키방식_메모리상주세션키를인코딩시키는난수: [****]");
		}

		Map<String, Object> keyIv = initSymmetricKey(keyPosition);
		super.printPropertyInfo();
		return keyIv;
	}

	/**
	 * 세션키 초기화하는 함수.
	 *
	 */
	private Map<String, Object> initSymmetricKey(final int keyPosition) {


		// Any failure is only logged and null is returned. symmetricSessionKey then keeps what it
		// held before.
		try {

			Map<String, Object> keyIv = propertyMgr.getSessionKeyIv(keyPosition);
			if (propertyMgr.isDisguiseMode()) {
				// XOR with the same nonce undoes the mask, since (n ^ k) ^ n = k. The key is
				// rebuilt as SEED here whatever keyGenAlg says.
				byte[] dec_disguise = ConvUtil.XOR(nonce_sk, disguiseKey);
	            symmetricSessionKey = inicipher.Symmetric_makeSessionKey(dec_disguise, "SEED");
			} else {
				if(propertyMgr.isHashOption())
					symmetricSessionKey = makeSessionKey(getSessionKey((byte[])keyIv.get("SYMMETRIC_KEY")));
				else
					symmetricSessionKey = makeSessionKey((byte[])keyIv.get("SYMMETRIC_KEY"));
			}

			StringBuffer buf = new StringBuffer();
			buf.append("\n[Initialize KeyFix Protocol Key Infomation]").append("\n");
			buf.append(" - Session KEY : ****").append("\n");
			buf.append(" - KEY : ****").append("\n");
			buf.append(" - IV : ").append(Hex.dumpHex((byte[])keyIv.get("SYMMETRIC_IV"))).append("\n");
			logger.debug(buf.toString());

			return keyIv;

		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}


	/**
	 * Returns null when hashing fails, unlike getSessionKey, which throws code 101. On decrypt, a
	 * null digest never equals the stored one, so the integrity check fails.
	 */
	private byte[] hash(byte[] msg){
		try {
			logger.debug("hashMsg: " + Hex.dumpHex(msg));
			INIMessageDigest iniMD = new INIMessageDigest();

			return iniMD.doDigest(msg, propertyMgr.getHashAlg());

		} catch (Exception e) {
			logger.error("hashAlg: " + propertyMgr.getHashAlg(), e);
			return null;
		}
	}

	/**
	 * 메시지를 해시하여 세션키 값을 구한다.
	 */
	public byte[] getSessionKey(byte[] msg) throws INISAFENetException{
		byte[] getKey = null;
		try{
			INIMessageDigest iniMD = new INIMessageDigest();
			getKey = iniMD.doDigest(msg, propertyMgr.getHashAlg());
		}catch(Exception e){
			e.printStackTrace();
			throw new INISAFENetException("It cannot get session key", "101");
		}
		return getKey;
	}

	/**
	 * Resets to plain SEED/CBC with a new IV and no hash, disguise, pad or digest. Disguise mode
	 * goes off before initSymmetricKey so the key is built directly, not unmasked.
	 */
	public void init(byte[] iv) throws INISAFENetException, Exception {
		propertyMgr.setKeyGenAlg("SEED");
		propertyMgr.setDataEncryptAlg("SEED/CBC/PKCS5Padding");
		propertyMgr.setHashOption(false);
		propertyMgr.setEncSkeyIvUse(false);
		propertyMgr.setDisguiseMode(false);
		propertyMgr.setRandomPadLen(0);
		propertyMgr.setCheckIntegrity("N");
		propertyMgr.setSymmetricKeyIv(null, iv);
		initSymmetricKey(1);
	}

	/**
	 * <p>
	 *     원문을 전달받아서, 지정한 형식으로 EncData를 생성하는 메소드이다. <br>
	 * </p>
	 *
	 * @param format 암호화 데이터 표현 형식
	 * @param msg 원문을 입력받는다.
	 * @return 암호화 Data를 반환
	 * @throws INISAFENetException
	 *
	 */
	public byte[] encrypt(String format, byte[] msg) throws INISAFENetException {
		logger.debug("format: " + format);
		logger.debug("msg: " + Hex.dumpHex(msg));

		byte[] encData = null;

		// Compression comes before encryption because ciphertext hardly compresses.
		// "DECBASE128_UNZIP" undoes the steps in reverse order. format must not be null.
		if (format.equals("ZIP_ENCBASE128")) { /* 압축 후 암호화, 인코딩 */
			encData = ConvUtil.enc_cnv("ZIP", msg);
			encData = doEncrypt(encData);
			encData = ConvUtil.enc_cnv("ENCBASE128", encData);
		} else {
			encData = doEncrypt(msg);
			encData = ConvUtil.enc_cnv(format, encData);
		}

		logger.debug("encData: " + Hex.dumpHex(encData));


		return encData;
	}

	/**
	 * <p>
	 *     원문을 전달받아서, EncData를 생성하는 메소드이다. <br>
	 *     EncData를 어떤방식으로 표현할것인지 텍스트모드 또는 바이너리모드를 결정한다. <br>
	 *     대칭키는 프로퍼티 기본 대칭키가 아닌 별도의 대칭키를 사용하여 암호화를 수행한다.<br>
	 * </p>
	 *
	 * @param format 암호화 데이터 표현 값을 결정한다. <br>
	 * @param msg 원문을 입력받는다. <br>
	 * @param sk 별도의 대칭키를 설정한다. <br>
	 * @return 암호화Data 반환
	 * @throws INISAFENetException
	 */
	public byte[] encrypt(String format, byte[] msg, SecretKey sk) throws INISAFENetException {
		logger.debug("format: " + format);
		logger.debug("msg: " + Hex.dumpHex(msg));
		logger.debug("secretKey: ****");

		byte[] encData = null;

		if (format.equals("ZIP_ENCBASE128")) { /* 압축 후 암호화, 인코딩 */
			encData = ConvUtil.enc_cnv("ZIP", msg);
			encData = doEncrypt(encData, sk);
			encData = ConvUtil.enc_cnv("ENCBASE128", encData);
		} else {
			encData = doEncrypt(msg, sk);
			encData = ConvUtil.enc_cnv(format, encData);
		}

		logger.debug("encData: " + Hex.dumpHex(encData));

		return encData;
	}


	/**
	 * <p>
	 *     msg를  전달받아서, EncData를 생성하는 메소드이다. <br>
	 *     EncData 형식은 프로퍼티 encodingFlag 설정을 따른다. <br>
	 *     대칭키는 프로퍼티 기본 대칭키가 아닌 별도의 대칭키를 사용하여 암호화를 수행한다.<br>
	 * </p>
	 *
	 * @param msg 원문을 입력받는다.
	 * @param sk 별도의 대칭키를 설정한다.
	 * @return 암호화Data 반환
	 * @throws INISAFENetException
	 */
	public byte[] encrypt(byte[] msg, SecretKey sk) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), msg, sk);
	}

	/**
	 * Same layout as doEncrypt(byte[]) but with the caller's key sk. The IV still comes from key
	 * position 1.
	 */
	private byte[] doEncrypt(byte[] msg, SecretKey sk) throws INISAFENetException {
		byte[] encData = null;

		byte[] ranData = null;
		long sTime = 0;
		long tTime = 0;
		StringBuffer traceInfo = new StringBuffer();
		sTime = System.currentTimeMillis();

		byte[] targetData = null;

		try {
			Map<String, Object> temp = propertyMgr.getSessionKeyIv(1);

			traceInfo.append("\n[Encrypt Infomation]").append("\n");
			traceInfo.append(" - Session KEY : ****").append("\n");
			traceInfo.append(" - KEY : ****").append("\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Plan Text : ****").append("\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\n");
			logger.debug(traceInfo.toString());

			if ( propertyMgr.getRandomPadLen() > 0)/* 랜덤패딩 길이는 프로퍼티 설정 */
			{
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if( propertyMgr.getCheckIntegrity().equals("N") )
				{
					targetData = new byte[ranData.length+msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(msg, 0, targetData, ranData.length, msg.length );
					encData = inicipher.Symmetric_encrypt(sk,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), targetData);
				}
				else
				{
					byte digest_msg[] = hash(msg);
					targetData = new byte[ranData.length + msg.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length+ranData.length, msg.length );
					encData = inicipher.Symmetric_encrypt(sk,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			else
			{
				if( propertyMgr.getCheckIntegrity().equals("N") )
				{
					encData = inicipher.Symmetric_encrypt(sk,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), msg);
				}
				else
				{
					byte digest_msg[] = hash(msg);
					targetData = new byte[msg.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length );
					System.arraycopy(msg, 0, targetData, digest_msg.length, msg.length );
					encData = inicipher.Symmetric_encrypt(sk,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			if(targetData != null) {
				Arrays.fill(targetData, (byte)0);
			}

			tTime = System.currentTimeMillis();

			logger.debug("-- Encrypt Data : " + Hex.dumpHex(encData));
			logger.debug("-- Encrypt Time : " + (tTime - sTime) + "ms");

		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot encrypt a data with session key", "202");
		}
		return encData;
	}

	/**
	 * 바이트 암호화 함수
	 *
	 * @param msg
	 *            암호화 전 바이트 배열값
	 * @return msg 암호화 후 바이트 배열값
	 * @throws INISAFENetException
	 */
	public byte[] encrypt(byte[] msg) throws INISAFENetException {
		return encrypt(propertyMgr.getEncodingFlag(), msg);
	}

	/**
	 * 실제 데이터를 암호화 함수
	 *
	 * @param msg
	 *            암호화할 데이터
	 * @return 암호화 후 바이트 배열값
	 * @throws INISAFENetException
	 */
	private byte[] doEncrypt(byte[] msg) throws INISAFENetException {
		// Builds the plaintext as [random pad][digest][message] and encrypts it with the instance
		// key and the position-1 IV. The pad is left out when RandomPadLen is 0, and the digest
		// when CheckIntegrity is "N". Any CheckIntegrity value other than "N" adds the digest.
		byte[] encData = null;

		byte[] ranData = null;
		long sTime = 0;
		long tTime = 0;
		sTime = System.currentTimeMillis();

		StringBuffer traceInfo = new StringBuffer();
		try {
			Map<String, Object> temp = propertyMgr.getSessionKeyIv(1);
			traceInfo.append("\n[Encrypt Infomation]").append("\n");
			traceInfo.append(" - Session KEY : ****").append("\n");
			traceInfo.append(" - KEY : ****").append("\n");
            traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
            traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Plan Text : ****").append("\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\n");
			logger.debug(traceInfo.toString());
			byte[] targetData = null;
			if ( propertyMgr.getRandomPadLen() > 0)/* 랜덤패딩 길이는 프로퍼티 설정 */
			{
				ranData = icu.makeSecureRandom(propertyMgr.getRandomPadLen(), propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());
				if( propertyMgr.getCheckIntegrity().equals("N") )
				{
					targetData = new byte[ranData.length+msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(msg, 0, targetData, ranData.length, msg.length );
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), targetData);

				}
				else {
					// If hash returns null, digest_msg.length throws and the catch turns it into
					// code 202.
					byte digest_msg[] = hash(msg);

					// Example: pad 8, SHA1 digest 20 and a 5-byte message give 33 bytes. Under
					// SEED/CBC/PKCS5Padding with 16-byte blocks the ciphertext is 48 bytes.
					targetData = new byte[ranData.length + msg.length + digest_msg.length];
					System.arraycopy(ranData, 0, targetData, 0, ranData.length);
					System.arraycopy(digest_msg, 0, targetData, ranData.length, digest_msg.length);
					System.arraycopy(msg, 0, targetData, digest_msg.length+ranData.length, msg.length );
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			else {
				if( propertyMgr.getCheckIntegrity().equals("N") )
				{
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), msg);
				}
				else {
					byte digest_msg[] = hash(msg);

					targetData = new byte[msg.length + digest_msg.length];
					System.arraycopy(digest_msg, 0, targetData, 0, digest_msg.length );
					System.arraycopy(msg, 0, targetData, digest_msg.length, msg.length );
					encData = inicipher.Symmetric_encrypt(symmetricSessionKey,
							(byte[])temp.get("SYMMETRIC_IV"),
							propertyMgr.getDataEncryptAlg(), targetData);
				}
			}
			// The plaintext copy holding pad, digest and message is wiped once encrypted. msg
			// belongs to the caller and is left as is.
			if(targetData != null) {
				Arrays.fill(targetData, (byte)0);
			}

			tTime = System.currentTimeMillis();

			logger.debug("-- Encrypt Data : " + Hex.dumpHex(encData));
			logger.debug("-- Encrypt Time : " + (tTime - sTime) + "ms");

		} catch (Exception e) {
			logger.error(traceInfo.toString());
			logger.error(e.getMessage(), e);
			throw new INISAFENetException("It cannot encrypt a data with session key", "202", e);
		}
		return encData;
	}

	/**
	 * Encrypts with the instance key, then substitutes bytes. No format encoding such as ZIP or
	 * ENCBASE128 is applied.
	 */
	public byte[] maskEncrypt(byte[] msg) throws INISAFENetException{
		byte[] rawEnc = doEncrypt(msg);
		return transpose(rawEnc);
	}

	public byte[] maskDecrypt(byte[] maskEnc) throws INISAFENetException{
		// The substitution is undone first, the reverse of maskEncrypt. Pad and digest settings
		// must match the sender's.
		byte[] rawEnc = recorv(maskEnc);
		Map<String, Object> keyIv = null;
		try{
			keyIv = propertyMgr.getSessionKeyIv(1);
		}catch(Exception e){
			// 키 조회 실패 시 null 로 진행
		}
		return doDecrypt(rawEnc, 1, keyIv);
	}

	/**
	 * Replaces every byte through TRANSP_TABLE and keeps the length. The table needs at least 256
	 * entries because indices run 0..255.
	 */
	private byte[] transpose( byte[] data ){

		byte[] rdata = new byte[data.length];

		for(int i=0;i<rdata.length;i++)
			rdata[i] = TRANSP_TABLE[ usByte( data[i] ) ];

		return rdata;
	}

	/**
	 * recorv has to undo transpose byte for byte. UN_TRANSP_TABLE must stay the inverse of
	 * TRANSP_TABLE, or maskDecrypt cannot read what maskEncrypt wrote.
	 */
	private byte[] recorv( byte[] data ){

		byte[] rdata = new byte[data.length];

		for(int i=0;i<rdata.length;i++)
			rdata[i] = UN_TRANSP_TABLE[ usByte( data[i] ) ];

		return rdata;
	}

	/**
	 * Maps a signed byte to 0..255 for table indexing, e.g. (byte)0xF0 = -16 gives 240.
	 */
	private static final synchronized int usByte(int value){

		if(value<0){
			return 256 + value  ;
		}else{
			return value;
		}
	}


	/**
	 * <p>
	 * 암호화 데이터를 복호화 하는 메소드
	 * </p>
	 *
	 * @param format  암호화 데이터 셋팅 메소드와 동일한 형식이지만 복호화 후 처리 부분이 다르다 <br>
	 * @param msg 복호화 데이터 <br>
	 * @return 복호화 된 ByteArray
	 * @throws INISAFENetException
	 */
	public byte[] decrypt(String format, byte[] msg) throws INISAFENetException {
		logger.debug("format: " + format);
		logger.debug("msg: " + Hex.dumpHex(msg));

		byte[] decData = null;
		Map<String, Object> keyIv = null;
		try{
			keyIv = propertyMgr.getSessionKeyIv(1);
		}catch(Exception e){
			// 키 조회 실패 시 null 로 진행
		}

		// Reverse of "ZIP_ENCBASE128": decode, decrypt, then unzip.
		if (format.equals("DECBASE128_UNZIP")) {
			decData = ConvUtil.dec_cnv("DECBASE128", msg);
			decData = doDecrypt(decData, 1, keyIv);
			decData = ConvUtil.dec_cnv("UNZIP", decData);
		} else {
			decData = ConvUtil.dec_cnv(format, msg);
			decData = doDecrypt(decData, 1, keyIv);
		}
		logger.debug("decData: " + Hex.dumpHex(decData));

		return decData;
	}

	/**
	 * <p>
	 * 암호화 데이터를 복호화 하는 메소드 <br>
	 * 대칭키는 프로퍼티 기본 대칭키가 아닌 별도의 대칭키를 사용하여 복호화를 수행한다. <br>
	 * SecretKey sk는 기본프로퍼티에 설정되어있는 Symmetric Key가 아닌 다른 Symmetric Key를 설정할 수 있도록 한다.<br>
	 * </p>
	 *
	 * @param encData 암호화된 데이터
	 * @param sk 별도의 대칭키를 설정한다. <br>
	 * @throws INISAFENetException
	 * @return 복호화된 ByteArray
	 */
	public byte[] decrypt(byte[] encData, SecretKey sk) throws INISAFENetException {
		return decrypt(propertyMgr.getEncodingFlag(), encData, sk);
	}

	/**
	 * <p>
	 * 암호화 데이터를 복호화 하는 메소드 <br>
	 * 대칭키는 프로퍼티 기본 대칭키가 아닌 별도의 대칭키를 사용하여 복호화를 수행한다. <br>
	 * SecretKey sk는 기본프로퍼티에 설정되어있는 Symmetric Key가 아닌 다른 Symmetric Key를 설정할 수 있도록 한다.<br>
	 * </p>
	 *
	 * @param format 암호화 데이터 셋팅 메소드와 동일한 형식이지만 복호화 후 처리 부분이 다르다.
	 * @param msg 암호화된 데이터
	 * @param sk 별도의 대칭키를 설정한다.
	 * @return 복호화된 ByteArray
	 * @throws INISAFENetException
	 */
	public byte[] decrypt(String format, byte[] msg, SecretKey sk) throws INISAFENetException {
		logger.debug("format: " + format);
		logger.debug("msg: " + Hex.dumpHex(msg));
		logger.debug("secretKey: ****");

		byte[] decData = null;

		if (format.equals("DECBASE128_UNZIP")) {
			decData = ConvUtil.dec_cnv("DECBASE128", msg);
			decData = decryptData(decData, sk);
			decData = ConvUtil.dec_cnv("UNZIP", decData);
		} else {
			decData = ConvUtil.dec_cnv(format, msg);
			decData = decryptData(decData, sk);
		}

		logger.debug("decData: " + Hex.dumpHex(decData));

		return decData;
	}

	/**
	 * Decrypts raw bytes with no format decoding, through the same key-position retry as decrypt.
	 */
	public byte[] decrypt2(byte[] msg) throws INISAFENetException {
		byte[] decData = null;
		Map<String, Object> keyIv = null;
		try{
			keyIv = propertyMgr.getSessionKeyIv(1);
		}catch(Exception e){
			// 키 조회 실패 시 null 로 진행
		}
		decData = doDecrypt(msg, 1, keyIv);

		return decData;
	}

	/**
	 * 별도의 대칭키로 실제 데이터를 복호화 하는 함수
	 *
	 * @param encData
	 *            복호화할 데이터
	 * @param sk
	 *            대칭키
	 * @return 복호화 후 바이트 배열값
	 * @throws INISAFENetException
	 */
	private byte[] decryptData(byte[] encData, SecretKey sk) throws INISAFENetException {
		byte[] decData = null;
		byte[] retData = null;
		long sTime = 0;
		long tTime = 0;
		StringBuffer traceInfo = new StringBuffer();
		sTime = System.currentTimeMillis();

		try{
			logger.debug("encdata decrypt start");

			Map<String, Object> temp = propertyMgr.getSessionKeyIv(1);
			traceInfo.append("\n[Decrypt Infomation]").append("\n");
			traceInfo.append(" - Session KEY : ****").append("\n");
			traceInfo.append(" - KEY : ****").append("\n");
			traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])temp.get("SYMMETRIC_IV"))).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Encrypt Data : ").append(Hex.dumpHex(encData)).append("\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\n");

			logger.debug(traceInfo.toString());

			decData = inicipher.Symmetric_decrypt(sk,
					(byte[])temp.get("SYMMETRIC_IV"),
					propertyMgr.getDataEncryptAlg(), encData);

			tTime = System.currentTimeMillis();

			if ( propertyMgr.getRandomPadLen() > 0 )
			{
				if( propertyMgr.getCheckIntegrity().equals("N") )
				{
					retData = new byte[decData.length-propertyMgr.getRandomPadLen()];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length-propertyMgr.getRandomPadLen());
				}
				else
				{ /* 무결성 검사. 난수 패딩 뒤에 msg의 해시값이 포함되고, 그 뒤가 msg.*/
					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;

					retData = new byte[decData.length-propertyMgr.getRandomPadLen()-hashdatalen];

					// This length equals hashdatalen: with 33 decrypted bytes, pad 8 and a 5-byte
					// message, 33 - 5 - 8 = 20.
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, decData.length - retData.length - propertyMgr.getRandomPadLen());

					System.arraycopy(decData, propertyMgr.getRandomPadLen() + hashdatalen, retData, 0, decData.length-propertyMgr.getRandomPadLen() - hashdatalen);

					digest_data = hash(retData);

					if( !Arrays.equals(pre_digest_data, digest_data) )
					{/* 무결성체크 실패*/

					   logger.debug("-- Integrity Check : FAIL");
					   throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}
					else
						logger.debug("-- Integrity Check : SUCCESS");

					logger.debug("-- Decrypt String Data : " + new String(retData));
					logger.debug("-- Decrypt Hex Data : "+ Hex.dumpHex(retData));
				}
				// The full decrypted buffer is wiped after the message has been copied out.
				if(decData != null) Arrays.fill(decData, (byte)0);
				return retData;

			}
			else
			{ // 랜덤패딩값을 사용하지 않을때
				if ( propertyMgr.getCheckIntegrity().equals("Y") ){
					 /* 무결성 검사.(CheckIntegrity가 Y일 경우). 암호문 맨앞에 msg의 해시값이 포함되고, 그 뒤가 msg.*/

						int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
						byte[] pre_digest_data = new byte[hashdatalen];
						byte[] digest_data = null;

						retData = new byte[decData.length-hashdatalen];

						System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);

						System.arraycopy(decData, hashdatalen, retData , 0, decData.length-hashdatalen);

						digest_data = hash(retData);

						if( Arrays.equals(pre_digest_data, digest_data) ){
							logger.debug("-- Integrity Check : SUCCESS");

							logger.debug("-- Decrypt String Data : " + new String(retData));
							logger.debug("-- Decrypt Hex Data : "+ Hex.dumpHex(retData));
							if(decData != null) Arrays.fill(decData, (byte)0);
							return retData;

						}else{ /* 무결성 체크 실패 */

							logger.debug("-- Integrity Check : FAIL");
							throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
						}
				}else{
					// 난수패딩, 데이터무결성 둘다 사용하지 않았을 경우
					logger.debug("decrypt time: " + (tTime - sTime) + "ms");
					return decData;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error(traceInfo.toString());
			throw new INISAFENetException("It cannot decrypt a data with session key", "302");
		}
	}


	/**
     * <p>
	 * EncData를 전달받아서, 복호화를 수행하는 메소드이다.<br>
	 * EncData 셋팅은 프로퍼티 encodingFlag 또는 PropertyManager에서 setEncodingFlag 메소드에서 설정한다.<br>
	 * 기본 프로퍼티 대칭키를 사용하여 복호화를 수행한다.<br>
	 * </p>
	 *
	 * @param encData 암호화된 Data
	 * @return 원문 Data
	 * @throws INISAFENetException
	 * @see PropertyManager#setEncodingFlag(String encodingFlag)
	 */
	public byte[] decrypt(byte[] encData) throws INISAFENetException {
		return decrypt(propertyMgr.getEncodingFlag(), encData);
	}



	/**
	 * Decrypts with the instance session key and the IV from keyIv, then strips the random pad and
	 * checks the digest as configured. On any failure with HSM use on, it retries with the keys at
	 * positions 2, 3 and 4 in turn. Otherwise it throws code 302. A digest mismatch counts as a
	 * failure too, so it also leads to a retry.
	 */
	private byte[] doDecrypt(byte[] encData, int keyPosition, Map<String, Object> keyIv) throws INISAFENetException {
		if(encData == null) throw new INISAFENetException("EncData is NULL");
		byte[] decData = null;
		byte[] retData = null;
		long sTime = 0;
		long tTime = 0;
		StringBuffer traceInfo = new StringBuffer();
		sTime = System.currentTimeMillis();

		try {

			traceInfo.append("\n[Decrypt Infomation]").append("\n");
			traceInfo.append(" - Session KEY : ****").append("\n");
			traceInfo.append(" - KEY : ****").append("\n");
			// A null keyIv, as passed when the key lookup failed, fails here. The catch below
			// treats it like any other decrypt failure.
			traceInfo.append(" - IV : ").append(Hex.dumpHex((byte[])keyIv.get("SYMMETRIC_IV"))).append("\n");
			traceInfo.append(" - DataEncryptAlg : ").append(propertyMgr.getDataEncryptAlg()).append("\n");
			traceInfo.append(" - Encrypt Data : ").append(Hex.dumpHex(encData)).append("\n");
			traceInfo.append(" - RandomPadLen : " + propertyMgr.getRandomPadLen()).append("\n");
			traceInfo.append(" - CheckIntegrity : " + propertyMgr.getCheckIntegrity()).append("\n");
			traceInfo.append(" - keyPosition : " + keyPosition).append("\n");

			logger.debug(traceInfo.toString());

			decData = inicipher.Symmetric_decrypt(symmetricSessionKey,
					(byte[])keyIv.get("SYMMETRIC_IV"),
					propertyMgr.getDataEncryptAlg(), encData);

			// A success with the position-3 key saves that key and IV through
			// updateSymmetricKeyAndBackup. This runs right after the cipher call and before the
			// pad and digest checks below.
			if(keyPosition == 3){
				logger.info("##[update] Decrypt Key IV");

				byte[] sesKey = (byte[])keyIv.get("SYMMETRIC_KEY");
				byte[] sesIv = (byte[])keyIv.get("SYMMETRIC_IV");
				propertyMgr.updateSymmetricKeyAndBackup(sesKey, sesIv);
			}

			tTime = System.currentTimeMillis();

			// The pad length is not carried in the ciphertext, so the sender must use the same
			// RandomPadLen and CheckIntegrity. Example: with pad 8, SHA1 (20 bytes) and 33
			// decrypted bytes, the pad is at 0-7, the digest at 8-27 and the 5-byte message at
			// 28-32.
			if ( propertyMgr.getRandomPadLen() > 0 ) {

				if( propertyMgr.getCheckIntegrity().equals("N") ) {
					retData = new byte[decData.length-propertyMgr.getRandomPadLen()];
					System.arraycopy(decData, propertyMgr.getRandomPadLen(), retData, 0, decData.length-propertyMgr.getRandomPadLen());
				} else { // 무결성 검사. 난수 패딩 뒤에 msg의 해시값이 포함되고, 그 뒤가 msg

					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					// If the decrypted data is shorter than pad plus digest, this size is negative
					// and the exception goes to the catch below.
					retData = new byte [decData.length-propertyMgr.getRandomPadLen()-hashdatalen];

					System.arraycopy(decData, propertyMgr.getRandomPadLen(), pre_digest_data, 0, hashdatalen);

					System.arraycopy(decData, propertyMgr.getRandomPadLen()+hashdatalen, retData, 0, decData.length-propertyMgr.getRandomPadLen()-hashdatalen);

					digest_data = hash(retData);

					if( !Arrays.equals(pre_digest_data, digest_data) ) {	// 무결성체크 실패
						logger.debug("-- Integrity Check : FAIL");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					} else {// 무결성 검사 성공

						logger.debug("-- Integrity Check : SUCCESS");
						logger.debug("-- Decrypt String Data : " + new String(retData));
						logger.debug("-- Decrypt Hex Data : "+ Hex.dumpHex(retData));
					}
				}

				if(decData != null) Arrays.fill(decData, (byte)0);

				return retData;
			} else { // 랜덤패딩값을 사용하지 않을때

				// In this branch only "Y" turns the digest check on; in the padded branch any
				// value but "N" does.
				if ( propertyMgr.getCheckIntegrity().equals("Y") ) {

					/* 무결성 검사.(CheckIntegrity가 Y일 경우). 암호문 맨앞에 msg의 해시값이 포함되고, 그 뒤가 msg.*/

					int hashdatalen = icu.getHashAlgorithmSize(propertyMgr.getHashAlg());
					byte[] pre_digest_data = new byte[hashdatalen];
					byte[] digest_data = null;
					retData = new byte[decData.length-hashdatalen];
					System.arraycopy(decData, 0, pre_digest_data, 0, hashdatalen);
					System.arraycopy(decData, hashdatalen, retData , 0, decData.length-hashdatalen);
					digest_data = hash(retData);
					if( Arrays.equals(pre_digest_data, digest_data) ) {	// 무결성 검사 성공

						logger.debug("-- Integrity Check : SUCCESS");
						logger.debug("-- Decrypt String Data : " + new String(retData));
						logger.debug("-- Decrypt Hex Data : "+ Hex.dumpHex(retData));
						if(decData != null) Arrays.fill(decData, (byte)0);
						return retData;

					} else { 	// 무결성 체크 실패

						logger.debug("-- Integrity Check : FAIL");
						throw new INISAFENetException("복호화된 데이터 무결성 검증에 실패했습니다. 복호화된 해쉬값:"+Hex.dumpHex(pre_digest_data)+", 원본 해쉬값:"+Hex.dumpHex(digest_data));
					}

				} else {// 난수패딩, 데이터무결성 둘다 사용하지 않았을 경우
					logger.debug("decrypt time: " + (tTime - sTime) + "ms");
					// decData is returned as is, so it is not wiped.
					return decData;
				}
			}
		} catch (Exception e) {
			logger.warn("SymmetricKey decrypt fail : Key Position[" + keyPosition + "]");

			// 복호화가 실패할 경우 다른 세션키로 복호화를 시도하기 위해 keyPosition을 증가
			keyPosition++;

			// keyPosition이 4 이하이고 HSM을 사용하는 경우 다음 위치의 세션키로 재시도
			if(keyPosition <= 4 && propertyMgr.isHSMUse()){
				// A failed initialize leaves reKeyIv null. The next attempt then fails at once and
				// moves on to the next position.
				Map<String, Object> reKeyIv = null;
				try {
					reKeyIv = initialize(keyPosition);
				} catch (Exception e1) {
				}
				try {
					// Each retry recurses, so position 4 is tried inside the position-3 frame.
					// Only the first retry frame (position 2) puts key 1 back once all deeper
					// tries have returned or thrown.
					return doDecrypt(encData, keyPosition, reKeyIv);
				} finally {
					// 재시도가 끝나면 인스턴스 세션키를 다시 위치 1의 키로 둔다.
					if (keyPosition == 2) initialize(1);
				}
			}else{
				logger.error(e.getMessage(), e);
				logger.error(traceInfo.toString());
				throw new INISAFENetException("It cannot decrypt a data with session key", "302");
			}
		}

	}

	public byte[] fileread(String filepath) throws IOException {

		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		int read_i = 0;
		byte[] buf = new byte[1024];

		file = new File(filepath);
		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();
			while ((read_i = bis.read(buf,0,1024)) != -1) {
				baos.write(buf,0,read_i);
				baos.flush();
			}
		} finally {
			try{
				if(bis != null)
					bis.close();
			} catch (Exception e) {

			}
			try{
				if(fis != null)
					fis.close();
			} catch (Exception e) {

			}
			try{
			if(baos != null)
				baos.close();
			} catch (Exception e) {

			}
		}

		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
		// finally block.
		return baos.toByteArray();
	}

	/**
	 * Closes the caller's stream when done, on success or failure.
	 */
	private byte[] fileread(InputStream is) throws IOException {

		ByteArrayOutputStream baos = null;
		int read_i = 0;
		byte[] buf = new byte[1024];

		try {
			baos = new ByteArrayOutputStream();
			while ((read_i = is.read(buf,0,1024)) != -1) {
				baos.write(buf,0,read_i);
				baos.flush();
			}
		} finally {
			try{
				if(is != null)
					is.close();
			} catch (Exception e) {

			}
			try{
				if(baos != null)
					baos.close();
			} catch (Exception e) {

			}
		}

		return baos.toByteArray();
	}

	/**
	 * 데이터를 Base64인코딩하고, 개행문자(WRAP)여부를 설정.
	 *
	 * @param data
	 *            인코딩 할 byte[]
	 * @param wrap
	 *            개행문자 삽입 여부
	 * @return byte[] 인코딩작업을 거친 byte[]
	 * @throws INISAFENetException
	 */
	public byte[] base64encode(byte[] data, boolean wrap) throws INISAFENetException {
		try
		{
			logger.debug("data: " + Hex.dumpHex(data));
			logger.debug("wrap: " + wrap);
			return Base64Util.encode(data, wrap);
		}
		catch (Exception e)
		{
			logger.error("KeyFixManager :: base64encode error", e);
			logger.error("wrap: " + wrap);
			throw new INISAFENetException("it cannot base64encode.", "506");
		}
	}

	/**
	 * Base64로 인코딩된 데이터를 원문으로 디코딩
	 *
	 * @param data
	 *            디코딩 할 byte[]
	 * @return byte[] 디코딩을 거친 byte[]
	 * @throws INISAFENetException
	 */
	public byte[] base64decode(byte[] data) throws INISAFENetException {
		try
		{
			logger.debug("data: " + Hex.dumpHex(data));
			return Base64Util.decode(data);
		}
		catch (Exception e)
		{
			logger.error("KeyFixManager :: base64decode error", e);
			throw new INISAFENetException("it cannot base64decode.", "507");
		}
	}

	/**
	 * 세션키 생성
	 *
	 * @return 생성된 세션키를 바이트배열로 반환
	 */
	public byte[] genSessionKey() throws INISAFENetException {
		byte[] bin_sKey = null;
		byte[] data = null;
		try {
			// 16 random bytes give a 128-bit key for keyGenAlg. The key is returned but not
			// installed in this instance.
			data = new byte[16];
			data = icu.makeSecureRandom(16, propertyMgr.isIsSecureRandom(), propertyMgr.getHashAlg());

			logger.debug("data: ****");
			logger.debug("keyGenAlg: " + propertyMgr.getKeyGenAlg());

			bin_sKey = inicipher.Symmetric_makeSessionKey(
					data, propertyMgr.getKeyGenAlg()).getEncoded();

			logger.debug("bin_sKey: ****");

			return bin_sKey;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("data: ****");
			logger.error("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			throw new INISAFENetException("It cannot make a session key", "102");
		}
	}

	/**
	 * 세션키 생성
	 *
	 * @param skey
	 *            세션키 원본 값 또는 세션키를 해시한 값
	 * @return 생성된 세션키
	 * @throws INISAFENetException
	 */
	public byte[] genSessionKey(byte[] skey) throws INISAFENetException {
		byte[] bin_sKey = null;
		try {
			logger.debug("raw sessionKey: ****");
			logger.debug("keyGenAlg: " + propertyMgr.getKeyGenAlg());
			bin_sKey = inicipher.Symmetric_makeSessionKey(skey, propertyMgr.getKeyGenAlg()).getEncoded();

			return bin_sKey;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("make SessionKey: ****");
			throw new INISAFENetException("It cannot make a session key", "102");
		}

	}

	/**
	 * Returns null on any failure; the exception is only logged.
	 */
	public byte[] encryptCipher(byte[] msg, String format, byte[] secKey) {
		byte[] encData = null;

		try{
			SecretKey sk = makeSessionKey(secKey);
			return encrypt(format, msg, sk);
		}catch (Exception e){
			logger.error(e.getMessage(), e);
		}

		return encData;
	}

	/**
	 * Returns null on any failure, including a digest mismatch; the exception is only logged.
	 */
	public byte[] decryptCipher(byte[] msg, String format, byte[] secKey){
		byte[] decData = null;

		try{
			SecretKey sk = makeSessionKey(secKey);
			decData = decrypt(format, msg, sk);

		}catch (Exception e){
			logger.error(e.getMessage(), e);
		}
		return decData;
	}

	/**
	 * Reinitializes at once. With the hash option on, the held session key is rehashed with the
	 * new algorithm.
	 */
	public void setSessionKeyHash(String alg) throws INISAFENetException {
		propertyMgr.setHashAlg(alg);
		initialize(1);
	}
	/**
	 * Only stored; the held session key is not rebuilt here. genSessionKey reads it on each call.
	 */
	public void setSessionKeyAlgorithm(String alg) {
		propertyMgr.setKeyGenAlg(alg);
	}
	/**
	 * Read on every encrypt and decrypt, so it applies from the next call.
	 */
	public void setEncryptAlgorithm(String alg) {
		propertyMgr.setDataEncryptAlg(alg);
	}
	public void setEncryptSkeyIvUse(String option) {
		propertyMgr.setEncSkeyIvUse("1".equals(option));
	}
	/**
	 * Turns encrypted key/IV use on, loads key and IV from the stream, which is then closed, and
	 * reinitializes.
	 */
	public void setKeypasswordNPath(String password, InputStream is) throws INISAFENetException {
		propertyMgr.setEncSkeyIvUse(true);
		propertyMgr.setEncSkeyPassword(password);
		byte[] keyIv;
		try {
			keyIv = fileread(is);
			propertyMgr.setSymmetricKeyIv(keyIv);
			initialize(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new INISAFENetException("It cannot make a session key", "102", e);
        }
	}
	public void setKeypasswordNPath(String password, String path) throws INISAFENetException {
		// Unlike the stream variant, this leaves EncSkeyIvUse as configured.
		propertyMgr.setEncSkeyPassword(password);
		propertyMgr.setEncryptedSkeyPath(path);
		byte[] keyIv;
		try {
			keyIv = fileread(path);
			propertyMgr.setSymmetricKeyIv(keyIv);
			initialize(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new INISAFENetException("It cannot make a session key", "102", e);
        }
	}
	public void setChangeCryptoMode(boolean flag) {
		if (flag)
			INISAFECore.setChangeMode(true);
		else
			INISAFECore.setChangeMode(false);
	}
	/**
	 * Sets the IV only; the session key is not rebuilt. getBytes uses the platform charset.
	 * Failures are printed, not thrown.
	 */
	public void setIvParameter(String iv) {
		try {
			propertyMgr.setSymmetricKeyIv(null, iv.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	public void setIvParameter(byte[] iv) {
		try {
			propertyMgr.setSymmetricKeyIv(null, iv);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void setSessionKey(String sessionKey) throws INISAFENetException {
		// With the hash option on, the string is hashed first. The new key is then written into
		// the position-1 key map when it differs.
		try {
			if(propertyMgr.isHashOption())
				symmetricSessionKey = makeSessionKey(getSessionKey(sessionKey.getBytes()));
			else
				symmetricSessionKey = makeSessionKey(sessionKey.getBytes());

			Map<String, Object> keyMap = propertyMgr.getSessionKeyIv(1);
			setChangeSymmetricKeyIv(keyMap);
		} catch (INISAFENetException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot make a session key", "102", e);
		}
	}
	public void setSessionKey(byte[] sessionKey) throws INISAFENetException {
		try {
			if(propertyMgr.isHashOption())
				symmetricSessionKey = makeSessionKey(getSessionKey(sessionKey));
			else
				symmetricSessionKey = makeSessionKey(sessionKey);

			Map<String, Object> keyMap = propertyMgr.getSessionKeyIv(1);
			setChangeSymmetricKeyIv(keyMap);
		} catch (INISAFENetException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new INISAFENetException("It cannot make a session key", "102", e);
		}
	}

	/**
	 * 현재 세션키가 키 맵의 키와 다르면 맵의 키를 현재 세션키로 교체한다.
	 *
	 * @param keyIvMap	set하고자 하는 Map
	 */
	protected void setChangeSymmetricKeyIv(Map<String, Object> keyIvMap) {
		// Compares by hex text of the bytes. A null map or null session key ends in the catch and
		// is only printed.
		try{
			String nowSessionKey = Hex.dumpHex((byte[])keyIvMap.get("SYMMETRIC_KEY"));
			String makeSessionKey = Hex.dumpHex(symmetricSessionKey.getEncoded());

			if(!nowSessionKey.equals(makeSessionKey)){
				keyIvMap.remove("SYMMETRIC_KEY");
				keyIvMap.put("SYMMETRIC_KEY", symmetricSessionKey.getEncoded());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * InputDrivedKey 값을 설정한다.
	 *
	 * @param key
	 */
	public void setInputDrivedKey(String key){
		propertyMgr.setInputDrivedKey(key);
	}

	/**
	 * 세션키를 난수로 마스킹하여 보관하는 모드를 설정한다.
	 *
	 * @param mode
	 */
	public void setDisguiseMode(boolean mode){
		// Takes effect at the next initialize; nothing is reinitialized here.
		propertyMgr.setDisguiseMode(mode);
	}

	/**
	 * 세션키 셋팅하는 부분을 설정한다. 1이면 세션키를 해시하여 사용한다.
	 *
	 * @param option
	 */
	public void setiHashOption(int option) {
		// The key is rebuilt at once. On failure it is only logged and the previous key stays.
		propertyMgr.setHashOption(option==1);
		try {
			Map<String, Object> temp = propertyMgr.getSessionKeyIv(1);
			if(propertyMgr.isHashOption())
				symmetricSessionKey = makeSessionKey(getSessionKey((byte[])temp.get("SYMMETRIC_KEY")));
			else
				symmetricSessionKey = makeSessionKey((byte[])temp.get("SYMMETRIC_KEY"));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.error("makeSessionKey Fail !! ");
		}
	}

	/**
	 * 랜덤값 셋팅하는 부분을 설정.
	 * @param isSecureRandom
	 */
	public void setIsSecureRandom(boolean isSecureRandom){
		propertyMgr.setIsSecureRandom(isSecureRandom);
	}

	public void setRandomPadLenth(String len){
		// A non-numeric value throws NumberFormatException. Both sides must use the same length,
		// since decrypt strips exactly this many leading bytes.
		propertyMgr.setRandomPadLen( Integer.parseInt(len) );
	}
	public void setCheckIntegrity(String flag){
		propertyMgr.setCheckIntegrity(flag);
	}
	public void setEncodingFlag(String encodingFlag){
		propertyMgr.setEncodingFlag(encodingFlag);
	}
	public void setBase64LineFeedFlag(boolean flag){
		propertyMgr.setBASE64_LF_FLAG(flag);
		// ConvUtil.BASE64_LF_FLAG is static, so this changes line feeds for every ConvUtil user in
		// the JVM, not just this instance.
		ConvUtil.BASE64_LF_FLAG = flag;
	}

}
