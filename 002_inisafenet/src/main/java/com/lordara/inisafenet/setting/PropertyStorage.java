/*
 * Keeps one process-wide registry that maps each service ID to its loaded settings and a
 * KeyStorageManager built from them. setProperty loads a settings file, pushes its logging, crypto
 * change mode, core logger and Base64 line-feed options into global static state, then creates the
 * key storage. Later lookups and the certificate and private-key setters read these maps, so
 * setProperty must run first for that ID.
 */
package com.lordara.inisafenet.setting;

import com.lordara.core.INISAFECore;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inisafenet.logger.NetLogger;
import com.lordara.inisafenet.util.ConvUtil;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * 
 * 전역 설정값의 기본 컨테이너.
 */
class PropertyStorage implements Serializable {
	
	private static PropertyStorage instance = null;
	
	/**
	 * 서비스 ID별 설정값을 Map으로 저장하고 있음.
	 */
	private HashMap<String, PropertyAttributes> propertyMap = new HashMap<String, PropertyAttributes>();
	private HashMap<String, KeyStorageManager> keyStorageMap = new HashMap<String, KeyStorageManager>();
	
	static final NetLogger logger = NetLogger.getLogger(PropertyStorage.class);

	private PropertyStorage() {
	}

	// for singleton pattern
	public static synchronized PropertyStorage getInstance() {
		if (instance == null) {
			instance = new PropertyStorage();
		}
		return instance;
	}
	
	public void setProperty(String serviceId, String propertyPath){
		setProperty(serviceId, propertyPath, false);
	}
	
	/**
	 * <pre>
	 * 지정된 경로를 기준으로 설정값 파일을 로드하고, KeyStorageManager를 생성함.
	 * 
	 * @param  serviceId
	 * 	설정값을 특정짓는 ID
	 * @param  propertyPath
	 * 	설정값의 파일 경로
	 * @param  isReload
	 * 	경로가 변경된 경우 다시 로드할지 여부
	 * </pre>
	 */
	public void setProperty(String serviceId, String propertyPath, boolean isReload){
		// Starts true, so a first registration or a null path counts as a change.
		boolean isFileChanged = true;

		// 기존에 등록된 설정값인지 검사함
		// propertyPath 경로가 변경되고 isReload인 경우 다시 등록(설정값 변경)하게 됨.
		synchronized (propertyMap) {
			PropertyAttributes attr = propertyMap.get(serviceId);
			if(attr != null && propertyPath != null){
				// Case is ignored, so "conf/a.ini" and "CONF/A.ini" count as the same file.
				if(propertyPath.equalsIgnoreCase(attr.getConfigPath())){
					isFileChanged = false;
				}
			}


			// Rebuilds only for an unknown ID, or for a new path when isReload is true; the old
			// watchdog is stopped before it is replaced.
			if(attr == null || (isFileChanged && isReload)){				
				if(attr != null) attr.stopPropertyWatchdog();
				attr = new PropertyAttributes(serviceId, propertyPath, isReload);
				
				propertyMap.put(serviceId, attr);
				if(attr.getProperty() != null)
					PropertyConfigurator.configure(attr.getProperty());
				
				if(attr.CryptoChangeMode){
					INISAFECore.setChangeMode(true);
				}
				else{
					INISAFECore.setChangeMode(false);
				}
				
				if(attr.isCoreLog){
					INISAFECore.setCoreLogger(Logger.getLogger(PropertyStorage.class));
				}
				
				// This is a static flag, so the most recently registered service sets it for every
				// service.
				ConvUtil.BASE64_LF_FLAG = attr.BASE64_LF_FLAG;
				
				KeyStorageManager keyStorage = new KeyStorageManager(attr);
				keyStorageMap.put(serviceId, keyStorage);
			}else{
				// For an unchanged or non-reloading registration, only the hot-deploy flag is
				// updated.
				propertyMap.get(serviceId).hotDeploy = isReload;
			}
		}
	}
	public PropertyAttributes getProperty(String serviceId) {
		synchronized (propertyMap) {
			return propertyMap.get(serviceId);
		}
	}
	
	public KeyStorageManager getKeyStorage(String serviceId){
		// keyStorageMap is read under the propertyMap lock because setProperty writes both maps
		// under that lock.
		synchronized (propertyMap) {
			return keyStorageMap.get(serviceId);
		}
	}

	public void setLocalCertificate(String serviceId, X509Certificate certs) {
		// getKeyStorage returns null for an ID never passed to setProperty.
		KeyStorageManager keyStorage = getKeyStorage(serviceId);
		keyStorage.setLocalCertificate(certs);		
	}

	public void setLocalPrivateKey(String serviceId, PrivateKey priKey) {
		KeyStorageManager keyStorage = getKeyStorage(serviceId);
		keyStorage.setLocalPrivateKey(priKey);		
	}

	private static final long serialVersionUID = 2993995959803767686L;
}
