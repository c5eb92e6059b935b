/*
 * Wraps an IniPluginProtocol instance to encrypt, sign-and-encrypt, decrypt and verify data, and
 * manages certificate files kept in a folder named by the property configuration. Each constructor
 * builds the PropertyManager, checks the license and caches the certificate folder. init must run
 * before setServerCert, encrypt, encryptVerify, decrypt or decryptVerify, which throw while the
 * plugin field is still null. Certificates are read as PEM text or Base64 of raw bytes, checked
 * for expiry and converted before reaching the plugin. Writing one decodes Base64 to bytes, first
 * copying any existing file into a timestamped backup.
 */
package com.lordara.inisafenet;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
import com.lordara.core.util.URLDecoder;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.iniplugin.CertAndPrivateKey;
import com.lordara.inisafenet.iniplugin.IniPluginProtocol;
import com.lordara.inisafenet.setting.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends NetManagerIF, which supplies the propertyMgr field, verifyLicense and printPropertyInfo
 * that every constructor uses.
 */
public class SHBNetManager extends NetManagerIF {

	private static Logger logger = Logger.getLogger(SHBNetManager.class);

	/**
	 * Stays null until init assigns it; each plugin-backed method checks it and throws an
	 * INISAFENetException instead of dereferencing null.
	 */
	private IniPluginProtocol iniPlugin = null;

	/**
	 * Base folder for certificate files, set by each constructor from the properties; when null,
	 * the name-based load and write methods and getMPList throw before touching the file system.
	 */
	private String CertFileDir = null;
	
    static {
        // Runs once when the class loads and only prints a notice; class loading goes on even if a
        // version is too old or the check itself throws.
        try {
            String cryptoVer = INISAFECore.getCryptoVersion();
            String pkiVer = INISAFECore.getPKIVersion();
            String coreVer = INISAFECore.getVersion();
            
            // Only the first three characters are parsed, so "4.0.2" becomes 4.0F and "1.10"
            // becomes 1.1F; a shorter string or a non-numeric prefix throws and falls into the
            // catch below.
            float cryptoVersion = Float.parseFloat(cryptoVer.substring(0, 3));
            float pkiVersion = Float.parseFloat(pkiVer.substring(0, 3));
            float coreVersion = Float.parseFloat(coreVer.substring(0, 3));

            // Any single version below its minimum prints the notice; for example crypto 4.0, PKI
            // 1.0 and core 2.1 print it because PKI is under 1.1.
            if( (cryptoVersion < 4.0F) || (pkiVersion < 1.1F) || (coreVersion < 2.1F) ) {
                System.out.println("");
                System.out.println("[확인 사항]");
                System.out.println("INISAFE Crypto v4.0.0 이상을 적용하셔야 합니다.");
                System.out.println("INISAFE PKI v1.1.0 이상을 적용하셔야 합니다.");
                System.out.println("INISAFE Core v2.1.0 이상을 적용하셔야 합니다.");
                System.out.println("JDK/JRE버전은 1.4이상을 사용하셔야 합니다.");
                System.out.println("현재 INISAFE Crypto 버전: " + cryptoVersion);
                System.out.println("현재 INISAFE PKI 버전: " + pkiVersion);
                System.out.println("현재 INISAFE Core 버전: " + coreVersion);
                System.out.println("");
            }
        } catch (Exception e) {
            System.out.println("[확인 사항]");
            System.out.println("INISAFE Crypto, INISAFE PKI, INISAFE Core 모듈이 설치되었는지 확인하십시오.");
        }
         
		// Reached whether or not the version check printed anything.
		INISAFENetVersion.printVersion("SHBNetManager");
	}



	/**
	 * 생성자 역할
	 * @param sPath 보안서버에서 받은 조합키가 있는 경로
	 * @exception INISAFENetException
	 * PropertyManager를 생성하고 라이선스를 확인한다.
	 */
	public SHBNetManager(String sPath) throws INISAFENetException {
		// Properties must exist before the license check because the license key path and
		// certificate folder both come from them; if verifyLicense throws, construction fails and
		// no instance is returned.
		this.propertyMgr = new PropertyManager("SHBNet_service", sPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
		CertFileDir = propertyMgr.getCertFileDir();
		super.printPropertyInfo();
	}


	/**
	 * 생성자
	 * @param serviceId 서비스 방식 serviceId로 Property를 생성
	 * @param sPath 보안서버에서 받은 조합키가 있는 경로
	 * @exception INISAFENetException
	 * PropertyManager를 생성하고 라이선스를 확인한다.
	 */
	public SHBNetManager(String serviceId, String sPath) throws INISAFENetException {
		// Same sequence as the one-argument constructor, with the service id chosen by the caller
		// instead of "SHBNet_service".
		this.propertyMgr = new PropertyManager(serviceId, sPath);
		verifyLicense(propertyMgr.getLicenseKeyPath());
		CertFileDir = propertyMgr.getCertFileDir();
		super.printPropertyInfo();
	}

    /**
     * 생성자
     * @param serviceId 서비스 방식
     * @param sPath 조합키가 있는 경로
     * @param isReload 프로퍼티파일을 다시 읽어올지 여부
     * @exception INISAFENetException
     * PropertyManager를 생성하고 라이선스를 확인한다.
     */
    public SHBNetManager(String serviceId, String sPath, boolean isReload) throws INISAFENetException {
        // Same sequence again, passing isReload through to the PropertyManager.
        this.propertyMgr = new PropertyManager(serviceId, sPath, isReload);
        verifyLicense(propertyMgr.getLicenseKeyPath());
        CertFileDir = propertyMgr.getCertFileDir();
        super.printPropertyInfo();
    }

	/**
	 * IniPluginProtocol을 초기화한다.
	 * @param iMode 초기화 모드
	 * @exception INISAFENetException
	 */
	public void init(int iMode) throws INISAFENetException {
		try{	
			// The plugin comes from IniPluginProtocol.getInstance and is initialised with this
			// manager's properties and the caller's mode; any failure in either step is logged and
			// rethrown as one INISAFENetException.
			iniPlugin = IniPluginProtocol.getInstance();
			iniPlugin.init(propertyMgr.getProperty() ,iMode);
			logger.debug("SHBNetManager constructor success");		
		} catch (Exception e) {
			logger.error("SHBNetManager :: init :: SHBNetManager constructor fail");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("Net Manager 초기화에 실패 하였습니다.", "2700");
		}
	}


	/**
	 * IniPluginProtocol 에 인증서를 셋팅한다.
     *
	 * @param servercert
	 * @exception INISAFENetException
	 */
	public void setServerCert(String servercert) throws INISAFENetException {
		// Plugin state is checked before the argument, so a null certificate on an uninitialised
		// manager reports the initialisation error.
		if(iniPlugin == null) {
			logger.error("SHBNetManager :: setServerCert :: IniPluginProtocol이 초기화 되지 않았습니다.");
			throw new INISAFENetException("IniPluginProtocol이 초기화되지 않았습니다.", "2701");
		}
		if(servercert == null) {
			logger.error("SHBNetManager :: setServerCert :: ServerCert가 null 입니다.");
			throw new INISAFENetException("ServerCert가 null 입니다.", "2702");
		}
		try{
			// Any exception from the plugin is logged with its stack trace and replaced by an
			// INISAFENetException.
			iniPlugin.setServerCert(servercert);
		}
		catch (Exception e) {
			logger.error("SHBNetManager :: setServerCert :: setServerCert(String servercert)");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("iniplugin.setSercert 실패", "2073");
		}
	}

	/**
	 * 인증서 파일의 이름을 파라미터로 넘기면, CertFileDir 아래의 .der 인증서 파일을 읽어
	 * 만료 여부를 확인한 후 변환된 인증서를 반환한다.
     * 
	 * @param sFileName 인증서 파일의 이름 (확장자 제외)
	 * @throws INISAFENetException
	 */
	public String loadServerCertByName(String sFileName) throws INISAFENetException{
		String sPem = null;
		if(CertFileDir == null) {
			logger.error("SHBNetManager :: loadServerCertByName :: CertFileDir 경로를 찾을수 없습니다: " + sFileName);
			throw new INISAFENetException("CertFileDir 경로를 찾을수 없습니다.", "2704");
		}
		
		// Builds the path from the folder and name, so "dir" and "A" give "dir/A.der"; the file
		// may still hold PEM text, since loadServerCert looks at the content, not the extension.
		String sPath = CertFileDir + "/" + sFileName + ".der";
		sPem = loadServerCert(sPath);
		
		// 인증서 만료체크
		
		X509Certificate x509 = null;
		logger.debug("sPem: " + sPem);
		try{
			// Parses the loaded text, PEM or Base64, into an X509Certificate; a parse failure is
			// reported as a verification failure.
			x509 = x509CertificateInfo.loadCertificate(sPem.getBytes());	
			logger.debug("IssuerDN: " + x509.getIssuerDN());
		}catch(Exception e){
			logger.error("SHBNetManager :: loadServerCertByName :: 인증서 검증에 실패 하였습니다.");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("인증서 검증에 실패 하였습니다.", "2705");
			
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm ss");
		Date NotBefore = x509.getNotBefore();
		Date NotAfter = x509.getNotAfter();
		
		Date currentTime = new Date();
		// Compares whole days by integer-dividing epoch milliseconds by 86,400,000, giving UTC day
		// numbers; NotAfter on day 19000 with now on day 19000 gives 0 and passes, while now on
		// day 19001 gives -1.
		long date = ((NotAfter.getTime()/86400000) - (currentTime.getTime()/86400000));
		logger.debug(" NotBefore.getTime() [" + (NotBefore.getTime()/86400000) + "]");
		logger.debug(" NotAfter.getTime() [" + (NotAfter.getTime()/86400000) + "]");
		logger.debug(" currentTime.getTime() [" + (currentTime.getTime()/86400000) + "]");
		logger.debug(" date [" + date + "]");
			
		// Only a negative day difference throws, so a certificate whose NotAfter falls later on
		// the current UTC day is accepted; NotBefore is only logged.
		if(date < 0){
			logger.error("SHBNetManager :: loadServerCertByName :: date < 0");
			throw new INISAFENetException("만료된 인증서(Subject DN :"+x509.getSubjectDN()+") 입니다."+"유효한 서버 인증서를 설정 하시기 바랍니다", "2706");
		}
		
		// Returns the binraryCert conversion of the text, not the text that was loaded.
		return binraryCert(sPem);
	}

	/**
	 * 인증서 파일을 읽어 정상적인 인증서파일인지 확인한 후 IniPlugin에 셋팅 한다.
     *
	 * @param sFileName 인증서 파일의 이름 (확장자 제외)
	 * @throws INISAFENetException
	 */
	public void setPubCert(String sFileName) throws INISAFENetException {
		// Loading, expiry check and conversion all finish before setServerCert is called, so an
		// unreadable or expired file never reaches the plugin.
		setServerCert(loadServerCertByName(sFileName));
	}

	/**
	 * 인증서 파일을 읽어 PEM 형식이면 그대로, 그렇지 않으면 BASE64로 인코딩하여 반환한다.
     *
	 * @param sFile 파일명
	 * @return PEM 또는 BASE64 형식의 인증서
	 * @throws INISAFENetException
	 */
	public String loadServerCert(String sFile) throws INISAFENetException {
		String sPem = null;
		FileInputStream fis = null;

		try {
			logger.debug("sFile: " + sFile);
			fis = new FileInputStream(sFile);
			int size = fis.available();
			if (size > Integer.MAX_VALUE) {
				throw new INISAFENetException("파일의 크기가 최대 사이즈를 초과했습니다.input length="
						+ fis.available() + ", IntegerMax length="
						+ Integer.MAX_VALUE);
			}
			// The buffer is sized from available() and filled by one read; for an empty file the
			// buffer has length 0, read returns 0 rather than -1, and the content goes to the
			// Base64 branch.
			byte[] ccByte = new byte[size];
			int content = fis.read(ccByte);
			if (content < 0) {
				throw new INISAFENetException("file content not exist. ");
			}
			fis.close();

			// Bytes become a String with the platform default charset so the PEM header can be
			// tested.
			String certPem = new String(ccByte);
			// Text starting with the PEM header is returned unchanged, header lines included;
			// anything else is taken as binary DER and Base64-encoded, so callers receive text
			// either way.
			if (certPem.startsWith("-----BEGIN CERTIFICATE-----")) {
				sPem = certPem;
			} else { // DER 형식인 경우
				// PEM 의 BASE64 형식으로 인코딩한다.
				byte[] bCert = Base64Util.encode(ccByte);
				sPem = new String(bCert);
			}
		} catch (IOException e) {
			logger.error("sFile: " + sFile);
			logger.error("SHBNetManager :: loadServerCert :: 인증서를 로딩에 실패 하였습니다.");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("SHBNetManager :: loadServerCert :: 인증서를 로딩에 실패 하였습니다.", "2707");
		} finally {
			// Closes the stream on the error paths too; close failures are ignored so they cannot
			// hide the original exception.
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}

		return sPem;
	}

    /**
     * 인증서를 CertFileDir 아래 .der 파일로 저장한다. 기존 파일이 있으면 backup 폴더에 먼저 백업한다.
     *
     * @param sFileName
     * @param sPemCert
     * @throws INISAFENetException
     */
	public void writeServerCertByName(String sFileName, String sPemCert) throws INISAFENetException {
		if(CertFileDir == null) {
			logger.error("CertFileDir 경로를 찾을수 없습니다: " + sFileName);
			throw new INISAFENetException("CertFileDir 경로를 찾을수 없습니다.", "2708");
		}

		try {		
			// The backup path gets "_" and a yyyyMMddHHmm stamp appended in
			// writeServerCert_backup, e.g. "dir/backup/A.der_" followed by twelve digits.
			String sPath_backup = CertFileDir + "/backup/" + sFileName + ".der";
			String sPath = CertFileDir + "/" + sFileName + ".der";

			File file = new File(sPath);			
		    // A backup is made only when a regular file already exists at the target, so a first
		    // write skips it; FileOutputStream does not create the backup folder, and a failed
		    // backup is rethrown before the new certificate is written.
		    if(file.isFile()){ 				
		    	writeServerCert_backup(sPath, sPath_backup, sPemCert);				
		    } 
		    
		    writeServerCert(sPath, sPemCert);
		}  catch(INISAFENetException ie) {
			LogUtil.writeStackTrace(logger, ie);
			throw ie;
		} catch (Exception e) {
			logger.error("SHBNetManager :: writeServerCertByName :: 인증서를 서버에 저장하다가 에러가 발생하였습니다.");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("인증서를 서버에 저장하다가 에러가 발생하였습니다.", "2709");
		}
	}


    /**
     * 서버 인증서를 저장한다.
     * @param sFile
     * @param sPemCert
     * @throws INISAFENetException
     */
	public void writeServerCert(String sFile, String sPemCert) throws INISAFENetException {
		byte[] file = null;

		try {		
			// The input is Base64-decoded and the raw bytes written, the inverse of
			// loadServerCert's Base64 branch; a null sPemCert throws inside the try and is wrapped
			// like any other failure.
			file = Base64Util.decode(sPemCert.getBytes());
			writeFile(file, sFile);
		} catch(INISAFENetException ie) {
			logger.error("SHBNetManager :: writeServerCert :: 인증서를 서버에 저장하다가 에러가 발생하였습니다.");
			LogUtil.writeStackTrace(logger, ie);
			throw ie;
			
		} catch (Exception e) {
			logger.error("SHBNetManager :: writeServerCert :: 인증서를 서버에 저장하다가 에러가 발생하였습니다.");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("인증서를 저장에 실패 하였습니다.", "2710");
		}
	}
	
	
	/**
	 * 키보드보안인증서 백업
	 */
	public void writeServerCert_backup(String sFile1, String sFile2, String sPemCert) throws INISAFENetException {
		byte[]  backup_file = null;
		FileInputStream fis = null;
		
		try {
			// Minute precision means two backups of the same file within one minute share a name,
			// and the later one overwrites the earlier.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
			
			long time = System.currentTimeMillis(); 
			String strTime = fmt.format(new Date(time));
			
			// Reads the current file at sFile1 into a buffer sized from available(), then writes
			// those bytes to the stamped sFile2 path; the stream is closed in finally.
			fis = new FileInputStream(sFile1);
			int size = fis.available();
			
			if(size > Integer.MAX_VALUE){
				throw new Exception("파일의 크기가 최대 사이즈를 초과했습니다." + "input length=" + fis.available() + ", IntegerMax length=" +Integer.MAX_VALUE);
			}
			backup_file = new byte[size];          
			
			int content = fis.read(backup_file);
			if(content < 0){
				throw new INISAFENetException("file content not exist. ");
			}
			
			//Old파일 백업
			writeFile(backup_file, sFile2 +"_"+strTime);
		} catch(INISAFENetException ie) {
			logger.error("SHBNetManager :: writeServerCert_backup :: 인증서를 서버에 저장하다가 에러가 발생하였습니다. :: Msg :: "+ie.getMessage(), ie);
			LogUtil.writeStackTrace(logger, ie);
			throw ie;
		} catch (Exception e) {
			logger.error("SHBNetManager :: writeServerCert_backup :: 인증서를 서버에 저장하다가 에러가 발생하였습니다");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("인증서를 저장에 실패 하였습니다.", "2711");
		} finally {
			try { if(fis != null) fis.close(); } catch(Exception ignore) {}
		}
	}


	/**
	 * Delegates to getEnc with the second argument fixed to true; the byte[] overload lets the
	 * caller choose that flag.
	 */
	public String encrypt(String plainText) throws IllegalStateException, INISAFENetException
	{
		String INIPluginData = null;

		if(iniPlugin == null) {
			logger.error("SHBNetManager :: encrypt(String plainText) :: IniPluginProtocol"+
			"이 초기화 되지 않았습니다");
			throw new INISAFENetException("IniPluginProtocol"+
			"이 초기화되지 않았습니다.", "2712");
		}

		try{
			INIPluginData = iniPlugin.getEnc(plainText, true);
			return INIPluginData;
		}
		catch(Exception e) {
			logger.error("SHBNetManager :: encrypt(String plainText)");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot ecrypt", "2713");
		}
	}

	/**
	 * Same null check and exception wrapping as the String overload, with its own error codes.
	 */
	public String encrypt(byte[] plainText, boolean totalURLEncoded) throws IllegalStateException, INISAFENetException
	{
		String INIPluginData = null;

		if(iniPlugin == null) {
			logger.error("SHBNetManager :: encrypt(byte[] plainText, boolean totalURLEncoded) :: IniPluginProtocol"+
			"이 초기화 되지 않았습니다");
			throw new INISAFENetException("IniPluginProtocol"+
			"이 초기화되지 않았습니다.", "2714");
		}
		try{
			INIPluginData = iniPlugin.getEnc(plainText, totalURLEncoded);
			return INIPluginData;
		}
		catch(Exception e) {
			logger.error("SHBNetManager :: encrypt(byte[] plainText, boolean totalURLEncoded)");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("It cannot ecrypt", "2715");
		}
	}

	/**
	 * Returns the bytes of the String from encrypt(plainText, true), encoded with the platform
	 * default charset.
	 */
	public byte[] encrypt(byte[] plainText) throws IllegalStateException, INISAFENetException {
		return encrypt(plainText,true).getBytes();
	}

	/**
	 * The string is turned into bytes with the platform default charset before the byte[] overload
	 * runs.
	 */
	public String encryptVerify(String data, X509Certificate usercert, PrivateKey priv, String serverTime) throws CertificateEncodingException, IOException, INISAFENetException {
		return  encryptVerify(data.getBytes(), usercert, priv, serverTime);
	}


	/**
	 * Private key, certificate converted to a string, and server time are set on the plugin first,
	 * then getEncVerify produces the result, whose bytes become a String in the default charset;
	 * every exception, including the declared ones, is wrapped.
	 */
	public String encryptVerify(byte[] data, X509Certificate usercert, PrivateKey priv, String serverTime) throws CertificateEncodingException, IOException, INISAFENetException {
		String INIPluginData = null;
		String certstr = null;
		if(iniPlugin == null) {
			logger.error("SHBNetManager :: encryptVerify(byte[] data, X509Certificate usercert, PrivateKey priv, String serverTime) :: IniPluginProtocol"+
			"이 초기화 되지 않았습니다");
			throw new INISAFENetException("IniPluginProtocol"+
			"이 초기화되지 않았습니다.", "2716");
		}
		try{
					certstr = x509CertificateInfo.X509CertificateToStr(usercert);
					iniPlugin.setUserPrivateKey(priv);
					iniPlugin.setUserCert(certstr);
					iniPlugin.setServerTime(serverTime);
					INIPluginData = new String(iniPlugin.getEncVerify(data, true));
					return INIPluginData;
		}
		catch(Exception e) {
					logger.error("SHBNetManager :: encryptVerify(byte[] data, X509Certificate usercert, PrivateKey priv, String serverTime)");
					LogUtil.writeStackTrace(logger, e);
					throw new INISAFENetException("It cannot ecrypt and sign verify", "2717");
		}

	}

	/**
	 * Converts the data with the platform default charset and hands the pair to the byte[]
	 * overload.
	 */
	public String encryptVerify(String data,  CertAndPrivateKey certandprivatekey, String serverTime) throws CertificateEncodingException, IOException, INISAFENetException {
		return  encryptVerify(data.getBytes(), certandprivatekey, serverTime);
	}

	/**
	 * Uses the configured server certificate and private key as the signing identity, loading both
	 * on every call, and passes a null server time.
	 */
	public String encryptVerify(String data) throws CertificateEncodingException, IOException, INISAFENetException {

		CertAndPrivateKey certandprivatekey = new CertAndPrivateKey();
		try {
			certandprivatekey.setUserCert(x509CertificateInfo.loadCertificate(loadServerCert(propertyMgr.getServerCertFile()).getBytes()));

			PrivateKey privateKey = null;
			// Only the exact string "DER" selects loadPrivateKey; any other value, including
			// "der", takes the PEM loader, and a null type throws inside the try and becomes the
			// same load failure.
			if(propertyMgr.getServerCertType().equals("DER")){
				logger.debug("private key type is DER");
				privateKey = INIHandlerKeyPair.loadPrivateKey(propertyMgr.getPrivateKeyFile(),
						propertyMgr.getPrivateKeyPassword());
			} else {
				logger.debug("private key type is PEM");
				privateKey = INIHandlerKeyPair.loadPrivateKeyOfPEM(propertyMgr.getPrivateKeyFile(),
						propertyMgr.getPrivateKeyPassword());
			}

			certandprivatekey.setUserPrivateKey(privateKey);
		} catch (Exception e) {
			logger.error("SHBNetManager :: encryptVerify(String data) :: ServerCertFile"+
					", PrivateKeyFile 을 찾을 수 없습니다.");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("ServerCertFile"+
					", PrivateKeyFile 을 찾을 수 없습니다.", "2718");
		}

		String returnValue = encryptVerify(data.getBytes(), certandprivatekey, null);
		logger.debug("encryptVerify returnValue >> " + returnValue);
		return returnValue;

	}

	/**
	 * Unpacks the pair and calls the four-argument version; its INISAFENetException keeps its
	 * code, while anything else, such as a null pair, is wrapped with a new one.
	 */
	public String encryptVerify(byte[] data,  CertAndPrivateKey certandprivatekey, String serverTime) throws INISAFENetException {
		String returnValue = "";
		try {
			X509Certificate cert = certandprivatekey.getUserCert();
			PrivateKey privatekey = certandprivatekey.getUserPrivateKey();
			returnValue = encryptVerify(data, cert, privatekey,serverTime);
		}catch(INISAFENetException ie) {
			LogUtil.writeStackTrace(logger, ie);
			throw ie;
		}catch(Exception e) {
			logger.error("SHBNetManager :: encryptVerify(byte[] data, CertAndPrivateKey certandprivatekey, String serverTime)");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("데이터를 암호화하고 개인키로 서명을 실패하였습니다.", "2719");
		}

		return returnValue;

	}

	/**
	 * URL decoding runs before the plugin check, so malformed input is reported even on an
	 * uninitialised manager, and that exception carries only the cause's text and no code.
	 */
	public String decrypt(String encDatafromServer) throws INISAFENetException{
		try{
			encDatafromServer = URLDecoder.decode(encDatafromServer);
		}catch(Exception e) {
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException(e.toString());
		}

		if(iniPlugin == null) {
			logger.error("IniPluginProtocol"+
			"이 초기화 되지 않았습니다");
			throw new INISAFENetException("SHBNetManager :: decrypt(String encDatafromServer) :: IniPluginProtocol"+
			"이 초기화되지 않았습니다.", "2720");
		}

		try{
			String returnValue = null; 
			PrivateKey privateKey = null;
			// For "DER" the one-argument getDec is used with no key passed; otherwise the PEM
			// private key is loaded from its file on every call and handed to getDec.
			if(propertyMgr.getServerCertType().equals("DER")){
				logger.debug("private key type is DER");
				returnValue = iniPlugin.getDec(encDatafromServer);
				
			} else {
				logger.debug("private key type is PEM");
				privateKey = INIHandlerKeyPair.loadPrivateKeyOfPEM(propertyMgr.getPrivateKeyFile(),
						propertyMgr.getPrivateKeyPassword());
				
				returnValue = iniPlugin.getDec(encDatafromServer, privateKey);
			}
			
			// 복호화된 평문은 로그에 남기지 않고 길이만 기록한다.
			logger.debug("decrypt returnValue length >> " + (returnValue == null ? 0 : returnValue.length()));
			return returnValue;

		}
		catch(Exception e) {
			logger.error("SHBNetManager :: decrypt(String encDatafromServer)");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("복호화중 문제가 발생하였습니다.", "2721");
		}
	}

	/**
	 * Unlike decrypt, URL decoding runs inside the try after the plugin check, so a decoding
	 * failure gets the same code as a decryption failure.
	 */
	public String decryptVerify(String encDatafromServer) throws IllegalStateException, INISAFENetException {

		if(iniPlugin == null) {
			logger.error("SHBNetManager :: decryptVerify(String encDatafromServer) :: IniPluginProtocol"+
			"이 초기화 되지 않았습니다");
			throw new INISAFENetException("IniPluginProtocol"+
			"이 초기화되지 않았습니다.", "2722");
		}

		try{
			return iniPlugin.getDecVerify(URLDecoder.decode(encDatafromServer));
		}
		catch(Exception e){
			logger.error("SHBNetManager :: decryptVerify(String encDatafromServer)");
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException("데이터를 복호화 하는데 실패하였습니다.", "2723");
		}

	}

	/**
	 * Reads the first two bytes as an unsigned big-endian value from 0 to 65535; masking with 0xff
	 * stops sign extension, so {0x01, 0xFF} gives 256 + 255 = 511. Needs at least two bytes and
	 * ignores any more.
	 */
	public static int byteToInt(byte[] retBuf) {

		int toInt = 0;

		toInt =
		   ( ((retBuf[0] & 0xff) << 8)
		   + (retBuf[1] & 0xff) );

		return toInt;
	}

	/**
	 * Keeps only the low 16 bits, big-endian, so it round-trips with byteToInt for 0 to 65535; 511
	 * gives {0x01, 0xFF}, while 65536 gives {0x00, 0x00}.
	 */
	public static byte[] intToByte(int value) {
		 byte[] arr = new byte[2];

		 arr[0] = (byte)(value >> 8);
		 arr[1] = (byte)(value);

		 return arr;
	}

	public byte[] encrypt(String format, byte[] msg) throws INISAFENetException {
        return null;
    }



    public byte[] decrypt(String format, byte[] encData) throws INISAFENetException {
        return null;
    }

    public byte[] decrypt(byte[] encData) throws INISAFENetException {
        return null;
    }
	
	
	/**
	 * Creates or truncates the file and writes all bytes; the parent folder must exist. A failure
	 * is printed to standard error and rethrown, and the stream is closed either way.
	 */
	public static void writeFile(byte[] data, String fileName) throws Exception {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(fileName);
			fos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e1) {
			}
		}
	}
	
	
	/**
	 * CertFileDir 폴더의 인증서 파일별 유효기간 목록을 가져온다.
	 * 
	 */
	public Hashtable getCertValidityList() throws INISAFENetException {
		// Maps each selected file name, minus ".der", to "yyyy/MM/dd~yyyy/MM/dd" built from
		// NotBefore and NotAfter; expired certificates are listed like any other. A null
		// CertFileDir throws NullPointerException in new File, which the outer catch wraps.
		Hashtable hs = new Hashtable();
		
		try{

			File file = new File(CertFileDir);
			File files[] = file.listFiles();
			if (files == null)
	        	throw new INISAFENetException("file not exist in [" + CertFileDir + "]");

			
			String name = "";
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd");
			
			for(int i=0; i< files.length; i++){
			
				try{
					name = files[i].getName();
					
					// Only names exactly 14 characters long are read, such as a ten-character name
					// plus ".der"; shorter names such as the "backup" folder are skipped.
					if(name.length() == 14){
						String sPem = loadServerCert(CertFileDir + "/" + name);
						
						// Cuts the name at the first ".der", so "ABCDEFGHIJ.der" becomes the key
						// "ABCDEFGHIJ".
						if(name.indexOf(".der") > -1){
							name = name.substring(0, name.indexOf(".der"));
						}	
						
						X509Certificate x509 = x509CertificateInfo.loadCertificate(sPem.getBytes());
						hs.put(name, simpledateformat.format(x509.getNotBefore()) + "~" + simpledateformat.format(x509.getNotAfter()));
						
	                    logger.debug("name : " + name );
	                    logger.debug("value : " + hs.get(name));
						
					}
				}catch(Exception e){
					logger.error("SHBNetManager :: getCertValidityList :: 인증서 검증(유효기간 가져오기) 실패 ::");
					LogUtil.writeStackTrace(logger, e);
					throw new INISAFENetException("인증서 검증(유효기간 가져오기) 실패.", "2725");
				}
			}	
			
			return hs;
			
        }catch(INISAFENetException ie){
        	logger.error("SHBNetManager :: getCertValidityList :: 인증서 검증 실패 하였습니다 ::");
        	LogUtil.writeStackTrace(logger, ie);
        	throw ie;
        }catch(Exception e){
        	logger.error("SHBNetManager :: getCertValidityList :: 인증서 검증 실패 하였습니다 ::");
        	LogUtil.writeStackTrace(logger, e);
            throw new INISAFENetException("인증서 검증 실패 하였습니다.", "2726");
        }
	}
	
	
	/**
	 * Returns the first ten characters of each 14-character file name, matching
	 * getCertValidityList's keys for names ending in ".der"; the order is whatever listFiles
	 * returns.
	 */
	public String[] getMPList() throws INISAFENetException{
		if(CertFileDir == null) {
			logger.error("SHBNetManager :: getMPList :: CertFileDir 경로를 찾을수 없습니다.");
			throw new INISAFENetException("CertFileDir 경로를 찾을수 없습니다.", "2726");
		}
		
		
		String name[] = null;
		try {
			
		    File file = new File(CertFileDir);			
			File files[] = file.listFiles();			
			Vector vc =  new Vector();			
			if (files == null)
				throw new INISAFENetException("files not exist in " + CertFileDir);
			logger.debug(">>> " + files.length);
			for(int i=0; i<files.length; i++){
				logger.debug("files[i].getName().length() " + files[i].getName().length());
				if(files[i].getName().length() == 14){						
					vc.addElement(files[i].getName().substring(0, 10));
				}
				
			}

			// Copies the Vector into a String array of the same size; an empty folder gives a
			// zero-length array.
			name = new String[vc.size()];			
			for(int j=0; j<vc.size(); j++){				
				name[j] = (String)vc.elementAt(j);				
			}
			
			return name;
			
			
		}catch(Exception e){
			logger.error("SHBNetManager :: getMPList :: MP List를 가져오기 실패 ::");
			LogUtil.writeStackTrace(logger, e);
            throw new INISAFENetException("MP List를 가져오기 실패.", "2727");
		}
	}
	
	
	/**
	 * binraryCert
	 * pemCert -> rawCert
	 */
	public String binraryCert(String pemCert) throws INISAFENetException {
		// Delegates to x509CertificateInfo.binraryCert; a failure is wrapped with only the cause's
		// text and no error code.
		String rawCert = null;
		try {
			logger.debug("pemCert: "+pemCert);
			rawCert = x509CertificateInfo.binraryCert(pemCert);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFENetException(e.toString());
		}
		return rawCert;
	}
	
	
	/**
	 * FileSave
	 */
	public void fileSave(String fileName, byte[] data) throws Exception {
		// Writes the same way as writeFile: the file is created or truncated, the parent folder
		// must exist, errors are printed and rethrown, and the stream is always closed.
		File file = new File(fileName);
		FileOutputStream out = null;
	      
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e1) {;}
		}
	}
}
