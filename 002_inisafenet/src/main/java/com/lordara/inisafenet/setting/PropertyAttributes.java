/*
 * Loads a properties file into the package-visible fields declared here, covering crypto,
 * certificate, handshake, HSM, NTP and encoding options, and can keep reloading it while the
 * program runs. The constructor stores the path, loads the file once, then starts a daemon
 * watchdog thread that calls loadProperty every reloadTime milliseconds while hotDeploy is true.
 * loadProperty rereads the file only when its modification time has advanced, parses it into a
 * fresh Properties object, copies each key into the fields through settingAttributes, and passes
 * the same object to PropertyConfigurator.configure unless skipLogCfg is set. The constructor and
 * the watchdog share the fields and lastModifiedTime, and loads are serialized on the instance
 * lock.
 */
package com.lordara.inisafenet.setting;

import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.logger.NetLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyAttributes {
	/**
	 * Used only for the watchdog's debug lines; load start and end go to standard output instead.
	 */
	static final NetLogger logger = NetLogger.getLogger(PropertyAttributes.class);

	String serviceId = null;
	private String confPath = null;
	
	private PropertyWatchdog loader;
	private Properties property;
	/**
	 * Sentinel below any real file timestamp, so the first loadProperty call always reads the
	 * file.
	 */
	private long lastModifiedTime = -1;
	/**
	 * Wait between watchdog checks, in milliseconds; it is reread every cycle, so a reloaded
	 * property_reload_time applies from the next sleep.
	 */
	long reloadTime = 60000;
	boolean hotDeploy = true;
	/**
	 * When true, loads still fill the fields but skip PropertyConfigurator.
	 */
	private boolean skipLogCfg = false;
	
	// Common Property
	String LicenseKeyPath = null;
	boolean CryptoChangeMode = true;
	boolean DisguiseMode = false;
	boolean isCoreLog = true;
	boolean IsSecureRandom = true;
	String KeyGenAlg = "SEED";

	String VerifyDataEncryptAlg = "SHA1withRSA";
	String DataEncryptAlg = "SEED/CBC/PKCS5Padding";
	String SessionKeyEncryptAlg = "RSA/ECB/PKCS1Padding";	
	boolean HashOption = true;
	String HashAlg = "SHA1";

	// Crypto Attributes
	String ClientCertFile			= null;			
	String ServerCertFile			= null;			
	String PrivateKeyFile			= null;			
	String PrivateKeyType			= "DER";		
	String privateKeyPasswordEnc	= "0";
	String PrivateKeyPassword		= null;	       			
	boolean EncSkeyIvUse			= false;
	boolean IsDrivedSecureKey		= false;      
	String EncSkeyPassword			= null;       
	String EncryptedSkeyPath		= null;       
	
	// Handlder setting value	
	String EncodingFlag				= "0011"; 
	String HandShakeMsgEncodingFlag	= "0011";     
	String HSProtocolVersion		= "5001";     
	String KXProtocolVersion		= "3201";     
	String Req_ClientCert			= "Y";        
	String CertVerifyDN				= null;  
	String CheckIntegrity			= "N";
	int RandomPadLen				= 10;	
	String ServerCertType			= "CERT";	

	// Certificate setting value
	boolean Rfc3280Mode				= false;      
	String CertValidatorPropertiesPath = null;    

	// Option attributes
	String Category					= null;       
	String TranCertEncSalt			= null;       
	boolean BASE64_LF_FLAG			= true;       
	String CertFileDir				= null;       
	// HSM attributes
	boolean HSMUse					= false;      
	String HSMHandleType			= "DOWNLOAD"; 
	String HSMServerAddress			= null;       
	String HSMUserID				= null;       
	String HSMPassword				= null;       
	boolean HSMPasswordEnc			= false;      
	int HSMEncriptMode				= 3;          
	boolean HSMBackupMode			= false;      
	int HSMAllowErrorCount			= 5;          
	int HSMServerSocketTimeout		= 3000;       
	boolean HSMPrintError			= false;      
	String HSMServerCertLabel		= null;		  
	String HSMServerPrvKeyLabel		= null;       
	String HSMClientCertLabel		= null;       
	String HSMSymmetricLable		= null;       
	boolean HSMServerSocketPoolUseYn= true;      
	int HSMServerSocketMinSize		= 1;    
	int HSMServerSocketMaxSize		= 3; 
	int HSMKeyUpdateCycleTime		= -1;

	// NTP attributes
	boolean NTPUseable				= false;      
	String NTPServerIP 				= null;       
	int NTPPort						= -1;         

	// Client version attributes
	String HSAcceptClientVersion 	= null;       
	String HSAcceptOldClient 		= null;       

	// Encoding option attributes
	boolean BASE128_PADDING 		= false;      
	boolean SESSIONKEY_BASE64 		= false;   

	/**
	 * With a null confPath nothing is read, property stays null, every field keeps its initializer
	 * and no watchdog starts. hotDeploy is set before the first load so that settingAttributes can
	 * see whether the caller already enabled reloading. The thread is a daemon so it does not keep
	 * the JVM alive.
	 */
	public PropertyAttributes(String attributeId, String confPath,
			boolean isReload) {
		serviceId = attributeId;
		this.confPath = confPath;

		if (this.confPath != null) {
			hotDeploy = isReload;
			loadProperty();
			loader = new PropertyWatchdog();
			loader.setDaemon(true);
			loader.start();
		}
	}

	/**
	 * Returns the live object from the last load whose parsing started, or null if no load has
	 * happened.
	 */
	public Properties getProperty() {
		return property;
	}
	
	/**
	 * Once a file is loaded, an absent key takes the default written here, and some of these
	 * differ from the field initializers, for example HSProtocolVersion becomes 3001 and
	 * RandomPadLen becomes 0. A non-numeric value for any key read with Integer.parseInt throws
	 * NumberFormatException out of this method, leaving later fields unchanged.
	 */
	private void settingAttributes(Properties prop) {
		// Common attributes		
		LicenseKeyPath			= prop.getProperty("LicenseKeyPath"); 		
		CryptoChangeMode		= (prop.getProperty("CryptoChangeMode"	, "true").equalsIgnoreCase("true")); 
		DisguiseMode			= (prop.getProperty("DisguiseMode"		, "true").equalsIgnoreCase("true")); 
		isCoreLog				= (prop.getProperty("isCoreLog"			, "true").equalsIgnoreCase("true")); 
		IsSecureRandom			= (prop.getProperty("IsSecureRandom"	, "true").equalsIgnoreCase("true")); 
		KeyGenAlg				= prop.getProperty("KeyGenAlg"	, "SEED");				
		
		VerifyDataEncryptAlg	= prop.getProperty("VerifyDataEncryptAlg"	, "SHA1withRSA");				
		DataEncryptAlg 			= prop.getProperty("DataEncryptAlg"			, "SEED/CBC/PKCS5Padding");				
		SessionKeyEncryptAlg	= prop.getProperty("SessionKeyEncryptAlg"	, "RSA");			
		HashOption				= (prop.getProperty("HashOption"			, "1"		).equalsIgnoreCase("1")); 
		HashAlg					= prop.getProperty("HashAlg"				, "SHA1");				

		// Crypto Attributes
		ClientCertFile			= prop.getProperty("ClientCertFile"); 			
		ServerCertFile			= prop.getProperty("ServerCertFile"); 			
		PrivateKeyFile			= prop.getProperty("PrivateKeyFile");			
		PrivateKeyType 			= prop.getProperty("PrivateKeyType", "DER"); 		
		privateKeyPasswordEnc	= prop.getProperty("privateKeyPasswordEnc", "0");
		PrivateKeyPassword		= prop.getProperty("PrivateKeyPassword");	       			
		// Any value other than 0 enables the flag, so 1, yes and Y all give true.
		EncSkeyIvUse  			= (!prop.getProperty("EncSkeyIvUse", "0").equalsIgnoreCase("0")); 
		IsDrivedSecureKey  		= (!prop.getProperty("IsDrivedSecureKey", "0").equalsIgnoreCase("0"));      
		EncSkeyPassword			= prop.getProperty("EncSkeyPassword");       
		EncryptedSkeyPath		= prop.getProperty("EncryptedSkeyPath");     
		
		// Handlder setting value
		EncodingFlag  			= prop.getProperty("EncodingFlag", "0011");
		// No default: an absent key leaves this null, not 0011.
		HandShakeMsgEncodingFlag= prop.getProperty("HandShakeMsgEncodingFlag");     
		HSProtocolVersion   	= prop.getProperty("HSProtocolVersion", "3001");      
		KXProtocolVersion   	= prop.getProperty("KXProtocolVersion", "3201");      
		Req_ClientCert      	= prop.getProperty("Req_ClientCert", "Y");   	
		CertVerifyDN        	= prop.getProperty("CertVerifyDN");					  	
		// Only 1 or true in any case yields Y; every other value, including Y itself, yields N.
		String temp			= prop.getProperty("CheckIntegrity", "N");		
		CheckIntegrity      	= "1".equals(temp) ? "Y" : "true".equalsIgnoreCase(temp) ? "Y":"N";								
		RandomPadLen			= Integer.parseInt(prop.getProperty("RandomPadLen", "0"));	
		ServerCertType			= prop.getProperty("ServerCertType", "CERT");

		// Certificate setting value
		Rfc3280Mode				= (!prop.getProperty("Rfc3280Mode", "0").equalsIgnoreCase("0"));      
		CertValidatorPropertiesPath = prop.getProperty("CertValidatorPropertiesPath");

		// Option attributes
		Category				= prop.getProperty("Category");    
		TranCertEncSalt			= prop.getProperty("TranCertEncSalt", "EXCHANGESALT!@#"); 
		BASE64_LF_FLAG			= (prop.getProperty("BASE64_LF_FLAG", "true").equalsIgnoreCase("true"));
		CertFileDir 			= prop.getProperty("CertFileDir");	
		
		// HSM attributes
		HSMUse					= (!prop.getProperty("HSMUse", "0").equalsIgnoreCase("0")); 
		HSMHandleType			= prop.getProperty("HSMHandleType", "DOWNLOAD");
		HSMServerAddress		= prop.getProperty("HSMServerAddress");      
		HSMUserID				= prop.getProperty("HSMUserID");				
		HSMPassword				= prop.getProperty("HSMPassword");			 
		// Compared case-sensitively, so FALSE or an empty value turns this on and only the exact
		// text false turns it off.
		HSMPasswordEnc			= (!prop.getProperty("HSMPasswordEnc"			, "false").equals("false"));   
		HSMEncriptMode			= Integer.parseInt(prop.getProperty("HSMEncriptMode", "3"));	
		HSMBackupMode			= (!prop.getProperty("HSMBackupMode", "0").equalsIgnoreCase("0"));
		HSMAllowErrorCount		= Integer.parseInt(prop.getProperty("HSMAllowErrorCount", "5")); 
		HSMServerSocketTimeout	= Integer.parseInt(prop.getProperty("HSMServerSocketTimeout", "3000"));	
		HSMPrintError			= (!prop.getProperty("HSMPrintError", "0").equalsIgnoreCase("0"));
		HSMServerCertLabel		= prop.getProperty("HSMServerCertLabel");		
		HSMServerPrvKeyLabel	= prop.getProperty("HSMServerPrvKeyLabel"); 	
		HSMClientCertLabel		= prop.getProperty("HSMClientCertLabel");		
		HSMSymmetricLable		= prop.getProperty("HSMSymmetricLable");	
		HSMServerSocketPoolUseYn= prop.getProperty("HSMServerSocketPoolUseYn", "Y").equalsIgnoreCase("Y");
		HSMServerSocketMinSize	= Integer.parseInt(prop.getProperty("HSMServerSocketMinSize", "1"));
		HSMServerSocketMaxSize	= Integer.parseInt(prop.getProperty("HSMServerSocketMaxSize", "3"));
		HSMKeyUpdateCycleTime	= Integer.parseInt(prop.getProperty("HSMKeyUpdateCycleTime", "-1"));

		// NTP attributes
		NTPUseable				= (!prop.getProperty("NTPUseable", "false").equalsIgnoreCase("false")); 
		NTPServerIP 			= prop.getProperty("NTPServerIP", "time.bora.net");   
		NTPPort					= Integer.parseInt(prop.getProperty("NTPPort", "123")); 

		// Encoding and client version option attributes
		BASE128_PADDING 		= (prop.getProperty("BASE128_PADDING", "false").equalsIgnoreCase("true"));
		SESSIONKEY_BASE64 		= (prop.getProperty("SESSIONKEY_BASE64", "false").equalsIgnoreCase("true"));
		HSAcceptClientVersion 	= prop.getProperty("HSAcceptClientVersion", "7.2");
		HSAcceptOldClient 		= prop.getProperty("HSAcceptOldClient", "W");

		// This code can enable hot deploy from the file but never disables it once it is on. When
		// it is off, the watchdog does no reloads, so later edits to property_hot_deploy go
		// unread. A bad reload time falls back to 60000 ms without failing the load.
		try {
			if(!hotDeploy) {
				hotDeploy = "true".equalsIgnoreCase(prop.getProperty("property_hot_deploy"));
			}
			reloadTime = Long.parseLong(prop.getProperty("property_reload_time", "60000"));
		} catch (NumberFormatException e) {
			reloadTime = 60000;
		}
	}

	/**
	 * Synchronized so the constructor and the watchdog never parse at the same time.
	 */
	private synchronized void loadProperty() {
		File file = new File(confPath);
		if ((file.isFile() && file.exists())) {
			long modifiedTime = file.lastModified();
			// A file whose timestamp has not moved past the last successful load is skipped, so an
			// unchanged file costs one stat per cycle.
			if(lastModifiedTime < modifiedTime) {
				FileInputStream fInStream = null;
				try {
					System.out.println("[" + serviceId + "] Loading start : " + confPath);
					fInStream = new FileInputStream(file);
					Properties prop = new Properties();
					prop.load(fInStream);
					// property is replaced before the fields are parsed. If settingAttributes
					// throws, the new object stays visible with only the earlier fields updated.
					property = prop;
					settingAttributes(property);
					if(!skipLogCfg) {
						PropertyConfigurator.configure(property);
					}
					// Advanced only after parsing and logging configuration succeed, so a failed
					// load is retried on the next watchdog cycle.
					lastModifiedTime = modifiedTime;
					System.out.println("[" + serviceId + "] Loading end : " + confPath);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fInStream != null) {
						try { fInStream.close(); } catch (IOException e) {}
					}
				}
			}
		} else {
			// A missing path or a directory only prints a message to standard error; earlier
			// values stay in place and the watchdog keeps checking.
			System.err.println(confPath + " 파일이 존재하지 않습니다.");
		}
	}

	protected String getConfigPath() {
		return confPath;
	}

	/**
	 * Does nothing when no watchdog was started because confPath was null.
	 */
	@SuppressWarnings("deprecation")
	protected void stopPropertyWatchdog() {
		if(loader != null) {
			loader.stop();
		}
	}

	// Periodically reloads the configuration file while hot deploy is enabled
	private class PropertyWatchdog extends Thread {
		@Override
		public void run() {
			// confPath is set only in the constructor, so the loop runs until the thread is
			// stopped or the JVM exits.
			while (confPath != null) {
				// hotDeploy is checked on every pass, so a reload that turns it on takes effect on
				// the next cycle.
				if (hotDeploy) {
					logger.debug("[PropertyWatchdog]Properties check start....");
					loadProperty();
					logger.debug("[PropertyWatchdog]Properties check end....");
				}
				// Interrupts and other sleep failures are swallowed, so an interrupt does not end
				// the loop.
				try {
					Thread.sleep(reloadTime);
				} catch (Exception e) { }
			}
		}		
	}
}
