/*
 * Loads a Java properties file into a set of package-visible settings fields and keeps those
 * fields current while the program runs. The constructor loads the file once and, when a path is
 * given, starts a daemon thread that calls loadProperty again and again, sleeping reloadTime
 * milliseconds between calls. loadProperty rereads the file only when its modification time is
 * newer than the last one it loaded. It then copies each key into a field through
 * settingAttributes and, unless skipLogCfg is set, configures logging from the same Properties
 * object, which getProperty exposes.
 */
package com.lordara.inisafenet.setting;

import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyAttributes {
	private static Logger logger = Logger.getLogger(PropertyAttributes.class);

	/**
	 * In this class it only prefixes the console loading messages.
	 */
	String serviceId = null;
	
	/**
	 * A null path means nothing is loaded and no watchdog thread is started.
	 */
	private String confPath = null;
	private Properties property;
	/**
	 * Starts below any timestamp File.lastModified can return, including its 0 on error, so the
	 * first check always loads.
	 */
	private long lastModifiedTime = -1;
	private PropertyWatchdog loader;
	/**
	 * Milliseconds between watchdog checks, replaced from property_reload_time on each successful
	 * load.
	 */
	private long reloadTime = 60000;
	private boolean hotDeploy = true;
	private boolean skipLogCfg = false; 
	
	
	/**
	 * The values below apply only until the first successful load; after that each field holds the
	 * file's value or the default given in settingAttributes.
	 */
	String LicenseKeyPath = null;
	boolean CryptoChangeMode = true;
	boolean DisguiseMode = false;
	boolean isCoreLog=true;
	boolean IsSecureRandom=true;
	
	String KeyGenAlg = "SEED";
	String VerifyDataEncryptAlg = "SHA1withRSA";
	String DataEncryptAlg = "SEED/CBC/PKCS5Padding";
	String SessionKeyEncryptAlg = "RSA/ECB/PKCS1Padding";
	boolean HashOption = true; //false : dafult(SHA-1), ture : U-SIGN-CT 규격
	String HashAlg = "SHA1";
	
	String ClientCertFile = null;
	String ServerCertFile = null;
	String PrivateKeyFile = null;
	String PrivateKeyType = "DER";
	String privateKeyPasswordEnc = "0";
	String PrivateKeyPassword = null;	
	
	boolean EncSkeyIvUse = false;
	boolean IsDrivedSecureKey = false;
	String EncSkeyPassword = null;
	String EncryptedSkeyPath = null;
	
	String EncodingFlag = "0011";
	String HandShakeMsgEncodingFlag = "0011";
	
	String HSProtocolVersion = "5001";
	String KXProtocolVersion = "3201";
	String Req_ClientCert = "Y";
	String CertVerifyDN = null;
	String CheckIntegrity = "N";
	
	int RandomPadLen = 10;
	
	String ServerCertType = "CERT";
	
	boolean Rfc3280Mode = false;
	String CertValidatorPropertiesPath = null;
	String Category = null;
	String TranCertEncSalt = null;
	boolean BASE64_LF_FLAG = true;
	String CertFileDir = null;
	
	boolean HSMUse = false;
	String HSMHandleType = "DOWNLOAD"; //DOWNLOAD : 서버별 개별 관리, USE : 단일 관리
	String HSMServerAddress = null; //로컬 HSM 등록시 default 값
	String HSMUserID = null; 
	String HSMPassword = null; 
	boolean HSMPasswordEnc = false; 
	int HSMEncriptMode = 3;
	boolean HSMBackupMode = false; //false : 전용Key저장소 모드 사용, true : 백업Key저장소 모드 사용(다른 장비에서 백업한 key 파일 이용) , USE 경우만
	int HSMAllowErrorCount = 5;
	int HSMServerSocketTimeout = 3000; //default값
	boolean HSMPrintError = false;
	
	String HSMServerCertLabel = null;
	String HSMServerPrvKeyLabel = null;
	String HSMClientCertLabel = null;
	String HSMSymmetricLable = null;
	
	boolean HSMServerSocketPoolUseYn = true;
	int HSMServerSocketMinSize = 1;
	int HSMServerSocketMaxSize = 3;
	int HSMKeyUpdateCycleTime = -1; 
	
	boolean NTPUseable = false;
	String NTPServerIP = null;
	int NTPPort = -1;

	boolean BASE128_PADDING = false; 
	
	boolean SESSIONKEY_BASE64 = false;
	
	/**
	 * The first load runs on the caller's thread before the watchdog starts, so the watchdog's
	 * first check finds lastModifiedTime already set and skips an unchanged file.
	 */
	public PropertyAttributes (String attributeId, String path) {
		this.serviceId = attributeId;
		this.confPath = path;
		if (confPath != null) {
			loadProperty();
			loader = new PropertyWatchdog();
			// Daemon, so this thread never keeps the JVM alive on its own.
			loader.setDaemon(true);
			loader.start();
		}
	}

	/**
	 * Returns null if no load has succeeded, and a new object after each reload, so a caller
	 * holding an older reference keeps seeing older values.
	 */
	public Properties getProperty() {
		return property;
	}

	/**
	 * Booleans follow two rules: some are true only for "true" in any case, others are true for
	 * anything except "0" or "false". For example, HSMUse=yes gives true, while
	 * CryptoChangeMode=yes gives false.
	 */
	private void settingAttributes (Properties prop) {
		
		LicenseKeyPath = prop.getProperty("LicenseKeyPath");
		
		CryptoChangeMode = prop.getProperty("CryptoChangeMode","true").equalsIgnoreCase("true");
		DisguiseMode = prop.getProperty("DisguiseMode","true").equalsIgnoreCase("true");
		isCoreLog = prop.getProperty("isCoreLog","true").equalsIgnoreCase("true");
		IsSecureRandom = prop.getProperty("IsSecureRandom","true").equalsIgnoreCase("true");
		
		KeyGenAlg = prop.getProperty("KeyGenAlg", "SEED");
		VerifyDataEncryptAlg = prop.getProperty("VerifyDataEncryptAlg", "SHA1withRSA");
		DataEncryptAlg = prop.getProperty("DataEncryptAlg", "SEED/CBC/PKCS5Padding");
		SessionKeyEncryptAlg = prop.getProperty("SessionKeyEncryptAlg", "RSA");
		HashOption = prop.getProperty("HashOption", "1").equalsIgnoreCase("1");
		HashAlg = prop.getProperty("HashAlg", "SHA1");
		
		ClientCertFile = prop.getProperty("ClientCertFile");
		ServerCertFile = prop.getProperty("ServerCertFile");
		PrivateKeyFile = prop.getProperty("PrivateKeyFile");
		PrivateKeyType = prop.getProperty("PrivateKeyType", "DER");
		privateKeyPasswordEnc = prop.getProperty("privateKeyPasswordEnc", "0");
		PrivateKeyPassword = prop.getProperty("PrivateKeyPassword");
		
		EncSkeyIvUse = !prop.getProperty("EncSkeyIvUse", "0").equalsIgnoreCase("0");
		IsDrivedSecureKey = !prop.getProperty("IsDrivedSecureKey", "0").equalsIgnoreCase("0");
		EncSkeyPassword = prop.getProperty("EncSkeyPassword");
		EncryptedSkeyPath = prop.getProperty("EncryptedSkeyPath");
		
		EncodingFlag = prop.getProperty("EncodingFlag", "0011");
		HandShakeMsgEncodingFlag = prop.getProperty("HandShakeMsgEncodingFlag");
		HSProtocolVersion = prop.getProperty("HSProtocolVersion", "3001");
		KXProtocolVersion = prop.getProperty("KXProtocolVersion", "3201");
		
		Req_ClientCert = prop.getProperty("Req_ClientCert","Y");
		CertVerifyDN = prop.getProperty("CertVerifyDN");
		
		// "1" or "true" in any case give "Y"; every other value gives "N".
		String temp = prop.getProperty("CheckIntegrity","N");
		CheckIntegrity = ("1".equals(temp))? "Y":
				((("true".equalsIgnoreCase(temp))? "Y":"N") );
		
		// A non-numeric value throws NumberFormatException out to loadProperty, leaving the fields
		// above already updated and the fields below unchanged.
		RandomPadLen = Integer.parseInt(prop.getProperty("RandomPadLen","0"));
		
		ServerCertType = prop.getProperty("ServerCertType", "CERT");
		
		Rfc3280Mode = !prop.getProperty("Rfc3280Mode", "0").equalsIgnoreCase("0");
		CertValidatorPropertiesPath = prop.getProperty("CertValidatorPropertiesPath");
		Category = prop.getProperty("Category");
		TranCertEncSalt = prop.getProperty("TranCertEncSalt", "EXCHANGESALT!@#");
		BASE64_LF_FLAG =  prop.getProperty("BASE64_LF_FLAG", "true").equalsIgnoreCase("true");
		CertFileDir =  prop.getProperty("CertFileDir");
		
		HSMUse = !prop.getProperty("HSMUse", "0").equalsIgnoreCase("0"); 
		HSMHandleType = prop.getProperty("HSMHandleType", "DOWNLOAD"); //DOWNLOAD : 서버별 개별 관리, USE : 단일 관리
		HSMServerAddress = prop.getProperty("HSMServerAddress"); //로컬 HSM 등록시 default 값
		HSMUserID = prop.getProperty("HSMUserID"); 
		HSMPassword = prop.getProperty("HSMPassword");
		// This comparison is case-sensitive, so "False" gives true; only an absent key or exact
		// "false" gives false.
		HSMPasswordEnc = !prop.getProperty("HSMPasswordEnc", "false").equals("false");
		HSMEncriptMode = Integer.parseInt(prop.getProperty("HSMEncriptMode", "3"));
		HSMBackupMode = !prop.getProperty("HSMBackupMode", "0").equalsIgnoreCase("0");
		HSMAllowErrorCount = Integer.parseInt(prop.getProperty("HSMAllowErrorCount", "5"));
		HSMServerSocketTimeout = Integer.parseInt(prop.getProperty("HSMServerSocketTimeout", "3000"));
		HSMPrintError = !prop.getProperty("HSMPrintError", "0").equalsIgnoreCase("0");
		
		HSMServerCertLabel = prop.getProperty("HSMServerCertLabel");
		HSMServerPrvKeyLabel = prop.getProperty("HSMServerPrvKeyLabel");
		HSMClientCertLabel = prop.getProperty("HSMClientCertLabel");
		HSMSymmetricLable = prop.getProperty("HSMSymmetricLable");
		
		HSMServerSocketPoolUseYn  = prop.getProperty("HSMServerSocketPoolUseYn", "Y").equalsIgnoreCase("Y");
		HSMServerSocketMinSize = Integer.parseInt(prop.getProperty("HSMServerSocketMinSize", "1"));
		HSMServerSocketMaxSize = Integer.parseInt(prop.getProperty("HSMServerSocketMaxSize", "3"));
		HSMKeyUpdateCycleTime = Integer.parseInt(prop.getProperty("HSMKeyUpdateCycleTime", "-1"));
		
		NTPUseable = !prop.getProperty("NTPUseable", "false").equalsIgnoreCase("false");
		NTPServerIP  = prop.getProperty("NTPServerIP", "time.bora.net");
		NTPPort  = Integer.parseInt(prop.getProperty("NTPPort", "123"));
		
		BASE128_PADDING = prop.getProperty("BASE128_PADDING", "false").equalsIgnoreCase("true");
		SESSIONKEY_BASE64 = prop.getProperty("SESSIONKEY_BASE64", "false").equalsIgnoreCase("true");
		
	}

	/**
	 * Synchronized so that the constructor and the watchdog never run overlapping loads. confPath
	 * must be non-null, which both callers ensure.
	 */
	private synchronized void loadProperty() {
		FileInputStream fInStream = null;
		
		File file = new File(confPath);
		if (file.isFile() && file.exists()) {
			long tempLastModifiedTime = file.lastModified();
			// Reloads only on a strictly newer timestamp, so a file replaced by an older copy is
			// ignored.
			if (this.lastModifiedTime < tempLastModifiedTime) 
			{
				try {
					System.out.println("["+ this.serviceId + "] Loading start : " + this.confPath);
					fInStream = new FileInputStream(file);
					Properties prop = new Properties();
					prop.load(fInStream);
					// Set before parsing, so if settingAttributes throws, getProperty already
					// returns the new contents while the fields are only partly updated.
					this.property = prop;
					this.settingAttributes(this.property);
					if(!this.skipLogCfg)
						PropertyConfigurator.configure(this.property);
					
					try{
						// Set on every load, so a file without property_hot_deploy=true stops
						// later checks. Because only loadProperty sets this flag, once it is false
						// it stays false.
						this.hotDeploy = "true".equalsIgnoreCase(this.property.getProperty("property_hot_deploy"));						
						String time = this.property.getProperty("property_reload_time","60000");
						this.reloadTime = Long.parseLong(time);
					}
					catch(Exception e){
						// Only the reload time falls back here; hotDeploy has already been set.
						this.reloadTime = 60000;
					}
					
					// remember the loaded version so an unchanged file is not reloaded
					this.lastModifiedTime = tempLastModifiedTime;
					System.out.println("["+ this.serviceId + "] Loading end : " + this.confPath);
					
				} catch (Exception e) {
					// lastModifiedTime is not advanced on failure, so the next watchdog round
					// tries the same file again.
					e.printStackTrace();
				} finally {
					if (fInStream != null) {
						try {
							fInStream.close();
						} catch (IOException e) {
							// DO NOTHING.
						}
					}
				}
			}
		} else {
			// Printed on every watchdog round for as long as the file is missing.
			System.out.println(this.confPath + " 파일이 존재하지 않습니다.");
		}
	}

	/**
	 * confPath is never reassigned in this class, so the loop runs until the JVM exits, sleeping
	 * even when hot deploy is off.
	 */
	private class PropertyWatchdog extends Thread {
		public void run() {
			while (PropertyAttributes.this.confPath != null) {
				if(PropertyAttributes.this.hotDeploy){
					logger.debug("[PropertyWatchdog]Properties check start....");
					PropertyAttributes.this.loadProperty();
					logger.debug("[PropertyWatchdog]Properties check end....");
				}
				try {
					// An interrupt is swallowed, so the thread simply starts its next round.
					sleep(PropertyAttributes.this.reloadTime);
				} catch (Exception e) {
				}
			}
		}
	}
	
}
