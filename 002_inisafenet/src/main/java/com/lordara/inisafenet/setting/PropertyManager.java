/*
 * PropertyManager is a per-service view over shared settings. Each instance keeps only a service
 * id and the PropertyStorage singleton. Every property getter and setter looks up that id's
 * PropertyAttributes when it is called, then reads or writes one public field on it. Key, IV and
 * certificate methods fetch that id's KeyStorageManager the same way and forward the call
 * unchanged. Each constructor registers the settings file path for its id before returning, so the
 * accessors always run after that registration. State lives in the storage, not in the manager, so
 * managers sharing an id see each other's changes.
 */
package com.lordara.inisafenet.setting;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

/**
 * 전역 환경 설정을 담고 있는 클래스
 */
public class PropertyManager implements Serializable {

	/**
	 * Taken from PropertyStorage.getInstance() in every constructor. Every accessor goes through
	 * this object, so it holds the actual settings state for all managers.
	 */
	private PropertyStorage storage;
	/**
	 * Key for every lookup in storage. Only the constructors assign it, and no setter exists, so a
	 * manager stays bound to one service for its lifetime.
	 */
	private String serviceId;

	/**
	 * <pre>
	 * 지정된 경로를 사용한 PropertyManager
	 * service ID는 "default_service"로 결정함.
	 * @param propertyPath
	 * 	설정값의 파일 경로
	 * </pre>
	 */
	public PropertyManager(String propertyPath){
		// All managers built with this constructor pass the same id to storage. They therefore
		// look up the same attributes and key storage, whatever path each was given.
		serviceId = "default_service";
		storage = PropertyStorage.getInstance();
		// The path is handed to storage under the id. Loading, and what happens if the id is
		// already registered, are decided by PropertyStorage.setProperty.
		storage.setProperty(serviceId, propertyPath);
	}

	/**
	 * Same as the single-argument form, but the caller picks the id. Distinct ids keep settings
	 * and keys separate within the one shared storage.
	 */
	public PropertyManager(String propertyId, String propertyPath){
		serviceId = propertyId;
		storage = PropertyStorage.getInstance();
		storage.setProperty(serviceId, propertyPath);
	}
	
	/**
	 * The isReload flag is passed straight to the three-argument setProperty. Its effect on an
	 * already registered id is decided there, not here.
	 */
	public PropertyManager(String propertyId, String propertyPath, boolean isReload){
		serviceId = propertyId;
		storage = PropertyStorage.getInstance();
		storage.setProperty(serviceId, propertyPath, isReload);
	}
	
	/**
	 * Returns the id given at construction, or the default id for the single-argument constructor.
	 */
	public String getPropertyId() {
		return serviceId;
	}

	/**
	 * Returns the Properties object held by this id's attributes. It is whatever object the
	 * attributes hold at the time of the call.
	 */
	public Properties getProperty() {
		PropertyAttributes attr = storage.getProperty(serviceId);
		return attr.getProperty();
	}
	
	/**
	 * Like every getter below, this reads the field fresh on each call without caching. A value
	 * set through any manager with the same id is seen at once.
	 */
	public String getLicenseKeyPath()  {
		return storage.getProperty(serviceId).LicenseKeyPath;
	}

	/**
	 * Setters write straight into the shared attributes with no validation. A null or empty path
	 * is stored as given.
	 */
	public void setLicenseKeyPath(String licenseKeyPath) {
		storage.getProperty(serviceId).LicenseKeyPath = licenseKeyPath;
	}
	
	/**
	 * Read-only here: this class offers no setter for CryptoChangeMode, so its value comes from
	 * however storage fills the attributes.
	 */
	public boolean isCryptoChangeMode() {
		return storage.getProperty(serviceId).CryptoChangeMode;
	}

	public boolean isDisguiseMode() {
		return storage.getProperty(serviceId).DisguiseMode;
	}

	public void setDisguiseMode(boolean disguiseMode) {
		storage.getProperty(serviceId).DisguiseMode = disguiseMode;
	}

	public boolean isCoreLog() {
		return storage.getProperty(serviceId).isCoreLog;
	}

	public void setCoreLog(boolean isCoreLog) {
		storage.getProperty(serviceId).isCoreLog = isCoreLog;
	}

	public boolean isIsSecureRandom() {
		return storage.getProperty(serviceId).IsSecureRandom;
	}

	public void setIsSecureRandom(boolean isSecureRandom) {
		storage.getProperty(serviceId).IsSecureRandom = isSecureRandom;
	}

	/**
	 * Algorithm names are kept as plain strings. Nothing in this class checks them against a
	 * provider, so a bad name only shows up where it is later used.
	 */
	public String getKeyGenAlg() {
		return storage.getProperty(serviceId).KeyGenAlg;
	}

	public void setKeyGenAlg(String keyGenAlg) {
		storage.getProperty(serviceId).KeyGenAlg = keyGenAlg;
	}

	public String getVerifyDataEncryptAlg() {
		return storage.getProperty(serviceId).VerifyDataEncryptAlg;
	}

	public void setVerifyDataEncryptAlg(String verifyDataEncryptAlg) {
		storage.getProperty(serviceId).VerifyDataEncryptAlg = verifyDataEncryptAlg;

	}

	public String getDataEncryptAlg() {
		return storage.getProperty(serviceId).DataEncryptAlg;
	}

	public void setDataEncryptAlg(String dataEncryptAlg) {
		storage.getProperty(serviceId).DataEncryptAlg = dataEncryptAlg;
	}

	public String getSessionKeyEncryptAlg() {
		return storage.getProperty(serviceId).SessionKeyEncryptAlg;
	}

	public void setSessionKeyEncryptAlg(String sessionKeyEncryptAlg) {
		storage.getProperty(serviceId).SessionKeyEncryptAlg = sessionKeyEncryptAlg;

	}

	public boolean isHashOption() {
		return storage.getProperty(serviceId).HashOption;
	}

	public void setHashOption(boolean hashOption) {
		storage.getProperty(serviceId).HashOption = hashOption;

	}

	public String getHashAlg() {
		return storage.getProperty(serviceId).HashAlg;
	}

	public void setHashAlg(String hashAlg) {
		storage.getProperty(serviceId).HashAlg = hashAlg;

	}

	public String getClientCertFile() {
		return storage.getProperty(serviceId).ClientCertFile;
	}

	public void setClientCertFile(String clientCertFile) {
		storage.getProperty(serviceId).ClientCertFile = clientCertFile;

	}

	public String getServerCertFile() {
		return storage.getProperty(serviceId).ServerCertFile;
	}

	public void setServerCertFile(String serverCertFile) {
		storage.getProperty(serviceId).ServerCertFile = serverCertFile;

	}

	public String getPrivateKeyFile() {
		return storage.getProperty(serviceId).PrivateKeyFile;
	}

	public void setPrivateKeyFile(String privateKeyFile) {
		storage.getProperty(serviceId).PrivateKeyFile = privateKeyFile;

	}

	public String getPrivateKeyType() {
		return storage.getProperty(serviceId).PrivateKeyType;
	}

	public void setPrivateKeyType(String privateKeyType) {
		storage.getProperty(serviceId).PrivateKeyType = privateKeyType;

	}
	/**
	 * Getter and setter for the encrypted password read and write a field separate from
	 * PrivateKeyPassword below. Changing one does not change the other.
	 */
	public String getPrivateKeyPasswordEnc() {
		return storage.getProperty(serviceId).privateKeyPasswordEnc;
	}

	public void setPrivateKeyPasswordEnc(String privateKeyPasswordEnc) {
		storage.getProperty(serviceId).privateKeyPasswordEnc = privateKeyPasswordEnc;
	}

	public String getPrivateKeyPassword() {
		return storage.getProperty(serviceId).PrivateKeyPassword;
	}

	public void setPrivateKeyPassword(String privateKeyPassword) {
		storage.getProperty(serviceId).PrivateKeyPassword = privateKeyPassword;

	}

	public boolean isEncSkeyIvUse() {
		return storage.getProperty(serviceId).EncSkeyIvUse;
	}

	public void setEncSkeyIvUse(boolean encSkeyIvUse) {
		storage.getProperty(serviceId).EncSkeyIvUse = encSkeyIvUse;

	}

	public boolean isIsDrivedSecureKey() {
		return storage.getProperty(serviceId).IsDrivedSecureKey;
	}

	public void setIsDrivedSecureKey(boolean isDrivedSecureKey) {
		storage.getProperty(serviceId).IsDrivedSecureKey = isDrivedSecureKey;

	}

	public String getEncSkeyPassword() {
		return storage.getProperty(serviceId).EncSkeyPassword;
	}

	public void setEncSkeyPassword(String encSkeyPassword) {
		storage.getProperty(serviceId).EncSkeyPassword = encSkeyPassword;

	}

	public String getEncryptedSkeyPath() {
		return storage.getProperty(serviceId).EncryptedSkeyPath;
	}

	public void setEncryptedSkeyPath(String encryptedSkeyPath) {
		storage.getProperty(serviceId).EncryptedSkeyPath = encryptedSkeyPath;

	}

	public String getEncodingFlag() {
		return storage.getProperty(serviceId).EncodingFlag;
	}

	public void setEncodingFlag(String encodingFlag) {
		storage.getProperty(serviceId).EncodingFlag = encodingFlag;

	}

	public String getHandShakeMsgEncodingFlag() {
		return storage.getProperty(serviceId).HandShakeMsgEncodingFlag;
	}

	public void setHandShakeMsgEncodingFlag(String handShakeMsgEncodingFlag) {
		storage.getProperty(serviceId).HandShakeMsgEncodingFlag = handShakeMsgEncodingFlag;

	}

	public String getHSProtocolVersion() {
		return storage.getProperty(serviceId).HSProtocolVersion;
	}

	public void setHSProtocolVersion(String hSProtocolVersion) {
		storage.getProperty(serviceId).HSProtocolVersion = hSProtocolVersion;

	}

	public String getKXProtocolVersion() {
		return storage.getProperty(serviceId).KXProtocolVersion;
	}

	public void setKXProtocolVersion(String kXProtocolVersion) {
		storage.getProperty(serviceId).KXProtocolVersion = kXProtocolVersion;

	}

	public String getReq_ClientCert() {
		return storage.getProperty(serviceId).Req_ClientCert;
	}

	public void setReq_ClientCert(String req_ClientCert) {
		storage.getProperty(serviceId).Req_ClientCert = req_ClientCert;

	}

	public String getCertVerifyDN() {
		return storage.getProperty(serviceId).CertVerifyDN;
	}

	public void setCertVerifyDN(String certVerifyDN) {
		storage.getProperty(serviceId).CertVerifyDN = certVerifyDN;

	}

	public String getCheckIntegrity() {
		return storage.getProperty(serviceId).CheckIntegrity;
	}

	/**
	 * Normalises the flag to "Y" or "N" before storing. "1" or any case of "y" gives "Y". Anything
	 * else gives "N", including null, since both equals calls return false for null. Example: "y"
	 * → "Y", "0" → "N", "yes" → "N".
	 */
	public void setCheckIntegrity(String checkIntegrity) {
		if ("1".equals(checkIntegrity)
				|| "Y".equalsIgnoreCase(checkIntegrity)){
			checkIntegrity = "Y";
		}
		else {
			checkIntegrity = "N";
		}
		storage.getProperty(serviceId).CheckIntegrity = checkIntegrity;
	}

	/**
	 * Stored as given, with no range check, so zero or negative lengths pass through unchanged.
	 */
	public int getRandomPadLen() {
		return storage.getProperty(serviceId).RandomPadLen;
	}

	public void setRandomPadLen(int randomPadLen) {
		storage.getProperty(serviceId).RandomPadLen = randomPadLen;

	}

	public String getServerCertType() {
		return storage.getProperty(serviceId).ServerCertType;
	}

	public void setServerCertType(String serverCertType) {
		storage.getProperty(serviceId).ServerCertType = serverCertType;
	}

	public boolean isRfc3280Mode() {
		return storage.getProperty(serviceId).Rfc3280Mode;
	}

	public void setRfc3280Mode(boolean rfc3280Mode) {
		storage.getProperty(serviceId).Rfc3280Mode = rfc3280Mode;
	}

	public String getCertValidatorPropertiesPath() {
		return storage.getProperty(serviceId).CertValidatorPropertiesPath;
	}

	public void setCertValidatorPropertiesPath(
			String certValidatorPropertiesPath) {
		storage.getProperty(serviceId).CertValidatorPropertiesPath = certValidatorPropertiesPath;

	}

	public String getCategory() {
		return storage.getProperty(serviceId).Category;
	}

	public void setCategory(String category) {
		storage.getProperty(serviceId).Category = category;
	}

	public String getTranCertEncSalt() {
		return storage.getProperty(serviceId).TranCertEncSalt;
	}

	public void setTranCertEncSalt(String tranCertEncSalt) {
		storage.getProperty(serviceId).TranCertEncSalt = tranCertEncSalt;

	}

	/**
	 * Uses a get prefix although the value is boolean. Callers must use this name rather than an
	 * is-form.
	 */
	public boolean getBASE64_LF_FLAG() {
		return storage.getProperty(serviceId).BASE64_LF_FLAG;
	}

	public void setBASE64_LF_FLAG(boolean BASE64_LF_FLAG) {
		storage.getProperty(serviceId).BASE64_LF_FLAG = BASE64_LF_FLAG;
	}

	public String getCertFileDir() {
		return storage.getProperty(serviceId).CertFileDir;
	}

	public void setCertFileDir(String CertFileDir) {
		storage.getProperty(serviceId).CertFileDir = CertFileDir;
	}

	public boolean isHSMUse() {
		return storage.getProperty(serviceId).HSMUse;
	}

	public void setHSMUse(boolean hSMUse) {
		storage.getProperty(serviceId).HSMUse = hSMUse;
	}

	public String getHSMHandleType() {
		return storage.getProperty(serviceId).HSMHandleType;
	}

	public void setHSMHandleType(String hSMHandleType) {
		storage.getProperty(serviceId).HSMHandleType = hSMHandleType;
	}

	public String getHSMServerAddress() {
		return storage.getProperty(serviceId).HSMServerAddress;
	}

	public void setHSMServerAddress(String hSMServerAddress) {
		storage.getProperty(serviceId).HSMServerAddress = hSMServerAddress;
	}

	public String getHSMUserID() {
		return storage.getProperty(serviceId).HSMUserID;
	}

	public void setHSMUserID(String hSMUserID) {
		storage.getProperty(serviceId).HSMUserID = hSMUserID;
	}

	public String getHSMPassword() {
		return storage.getProperty(serviceId).HSMPassword;
	}

	public void setHSMPassword(String hSMPassword) {
		storage.getProperty(serviceId).HSMPassword = hSMPassword;
	}

	public boolean isHSMPasswordEnc() {
		return storage.getProperty(serviceId).HSMPasswordEnc;
	}

	public void setHSMPasswordEnc(boolean hSMPasswordEnc) {
		storage.getProperty(serviceId).HSMPasswordEnc = hSMPasswordEnc;
	}

	/**
	 * Int mode code stored and returned unchanged. This class gives no meaning or range to the
	 * value.
	 */
	public int getHSMEncriptMode() {
		return storage.getProperty(serviceId).HSMEncriptMode;
	}

	public void setHSMEncriptMode(int hSMEncriptMode) {
		storage.getProperty(serviceId).HSMEncriptMode = hSMEncriptMode;
	}

	public boolean isHSMBackupMode() {
		return storage.getProperty(serviceId).HSMBackupMode;
	}

	public void setHSMBackupMode(boolean hSMBackupMode) {
		storage.getProperty(serviceId).HSMBackupMode = hSMBackupMode;
	}

	/**
	 * Stored as given. Any counting against this limit happens outside this class.
	 */
	public int getHSMAllowErrorCount() {
		return storage.getProperty(serviceId).HSMAllowErrorCount;
	}

	public void setHSMAllowErrorCount(int hSMAllowErrorCount) {
		storage.getProperty(serviceId).HSMAllowErrorCount = hSMAllowErrorCount;
	}

	public boolean isHSMPrintError() {
		return storage.getProperty(serviceId).HSMPrintError;
	}

	public void setHSMPrintError(boolean hSMPrintError) {
		storage.getProperty(serviceId).HSMPrintError = hSMPrintError;
	}

	public String getHSMServerCertLabel() {
		return storage.getProperty(serviceId).HSMServerCertLabel;
	}

	public void setHSMServerCertLabel(String hSMServerCertLabel) {
		storage.getProperty(serviceId).HSMServerCertLabel = hSMServerCertLabel;
	}

	public String getHSMServerPrvKeyLabel() {
		return storage.getProperty(serviceId).HSMServerPrvKeyLabel;
	}

	public void setHSMServerPrvKeyLabel(String hSMServerPrvKeyLabel) {
		storage.getProperty(serviceId).HSMServerPrvKeyLabel = hSMServerPrvKeyLabel;
	}

	public String getHSMClientCertLabel() {
		return storage.getProperty(serviceId).HSMClientCertLabel;
	}

	public void setHSMClientCertLabel(String hSMClientCertLabel) {
		storage.getProperty(serviceId).HSMClientCertLabel = hSMClientCertLabel;
	}

	public String getHSMSymmetricLable() {
		return storage.getProperty(serviceId).HSMSymmetricLable;
	}

	public void setHSMSymmetricLable(String hSMSymmetricLable) {
		storage.getProperty(serviceId).HSMSymmetricLable = hSMSymmetricLable;
	}

	public boolean isHSMServerSocketPoolUseYn() {
		return storage.getProperty(serviceId).HSMServerSocketPoolUseYn;
	}

	public void setHSMServerSocketPoolUseYn(boolean hSMServerSocketPoolUseYn) {
		storage.getProperty(serviceId).HSMServerSocketPoolUseYn = hSMServerSocketPoolUseYn;
	}

	/**
	 * The minimum and maximum pool sizes have separate setters, and each stores its value as
	 * given.
	 */
	public int getHSMServerSocketMinSize() {
		return storage.getProperty(serviceId).HSMServerSocketMinSize;
	}

	public void setHSMServerSocketMinSize(int serverSocketMinSize) {
		storage.getProperty(serviceId).HSMServerSocketMinSize = serverSocketMinSize;
	}

	public int getHSMServerSocketMaxSize() {
		return storage.getProperty(serviceId).HSMServerSocketMaxSize;
	}

	public void setHSMServerSocketMaxSize(int serverSocketMaxSize) {
		storage.getProperty(serviceId).HSMServerSocketMaxSize = serverSocketMaxSize;
	}

	public int getHSMKeyUpdateCycleTime() {
		return storage.getProperty(serviceId).HSMKeyUpdateCycleTime;
	}

	/**
	 * The value is stored unchanged in HSMKeyUpdateCycleTime. Its unit is not fixed by this class.
	 */
	public void setHSMKeyUpdateCycleTime(int kEY_UPDATE_CYCLE_TIME) {
		storage.getProperty(serviceId).HSMKeyUpdateCycleTime = kEY_UPDATE_CYCLE_TIME;
	}

	public boolean isNTPUseable() {
		return storage.getProperty(serviceId).NTPUseable;
	}

	public void setNTPUseable(boolean nTPUseable) {
		storage.getProperty(serviceId).NTPUseable = nTPUseable;
	}

	public String getNTPServerIP() {
		return storage.getProperty(serviceId).NTPServerIP;
	}

	public void setNTPServerIP(String nTPServerIP) {
		storage.getProperty(serviceId).NTPServerIP = nTPServerIP;
	}

	/**
	 * The port is kept as a plain int with no range check.
	 */
	public int getNTPPort() {
		return storage.getProperty(serviceId).NTPPort;
	}

	public void setNTPPort(int nTPPort) {
		storage.getProperty(serviceId).NTPPort = nTPPort;
	}
	
	public boolean isBase128Padding() {
		return storage.getProperty(serviceId).BASE128_PADDING;
	}
	
	public void setBase128Padding(boolean BASE128_PADDING) {
		storage.getProperty(serviceId).BASE128_PADDING = BASE128_PADDING;
	}
	
	public boolean isSessionKeyBase64() {
		return storage.getProperty(serviceId).SESSIONKEY_BASE64;
	}
	
	/**
	 * Unlike the other setters, this returns a value: the argument itself. That lets a caller
	 * store and test the flag in one expression.
	 */
	public boolean setSessionKeyBase64(boolean SESSIONKEY_BASE64) {
		storage.getProperty(serviceId).SESSIONKEY_BASE64 = SESSIONKEY_BASE64;
		return SESSIONKEY_BASE64;
	}
	
	/**
	 * Passes one combined array to key storage. How it is split into key and IV, and the exception
	 * on bad input, are decided by KeyStorageManager.setSymmetricKeyIv.
	 */
	public void setSymmetricKeyIv(byte [] keyIv) throws Exception{
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setSymmetricKeyIv(keyIv);
	}
	
	/**
	 * Two-array form of the same operation. It declares no checked exception, unlike the
	 * single-array overload.
	 */
	public void setSymmetricKeyIv(byte [] key, byte[] iv){
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setSymmetricKeyIv(key, iv);		
	}

	/**
	 * Each set method fetches this id's key storage on every call rather than holding a reference.
	 * Changes made through other managers with the same id are therefore seen.
	 */
	public void setLocalCertificate(X509Certificate certs) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setLocalCertificate(certs);		
	}

	public void setLocalPrivateKey(PrivateKey priKey) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setLocalPrivateKey(priKey);		
	}

	public void setLocalPublicKey(PublicKey pubKey) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setLocalPublicKey(pubKey);
	}

	public void setRemoteCertificate(X509Certificate certs) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setRemoteCertificate(certs);
	}

	public void setRemotePublicKey(PublicKey pubKey) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setRemotePublicKey(pubKey);
	}

	/**
	 * Forwards the string as given. Any derivation from it happens inside key storage.
	 */
	public void setInputDrivedKey(String inputDrivedKey) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.setInputDrivedKey(inputDrivedKey);
	}
	
	/**
	 * keyPosition is passed through unchanged. Which positions are valid, and the
	 * INISAFENetException on failure, come from KeyStorageManager.
	 */
	public PrivateKey getLocalPrivateKey(int keyPosition) throws com.lordara.inisafenet.exception.INISAFENetException {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getLocalPrivateKey(keyPosition);
	}

	public X509Certificate getLocalCertificate(int keyPosition) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getLocalCertificate(keyPosition);
	}
	
	public PublicKey getLocalPublicKey(int keyPosition) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getLocalPublicKey(keyPosition);
	}
	/**
	 * Overloaded further down with a byte-array form. Here the int selects a stored certificate by
	 * position.
	 */
	public X509Certificate getRemoteCertificate(int keyPosition) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getRemoteCertificate(keyPosition);
	}

	public PublicKey getRemotePublicKey(int keyPosition) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getRemotePublicKey(keyPosition);
	}
	
	/**
	 * Returns the map built by key storage for that position. This method adds nothing to it and
	 * may throw whatever the delegate throws.
	 */
	public Map<String, Object> getSessionKeyIv(int keyPosition) throws Exception {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getSessionKeyIv(keyPosition);
	}

	/**
	 * Forwards to a combined update-and-backup call in key storage, so both steps run as one
	 * delegate call.
	 */
	public void updateSymmetricKeyAndBackup(byte[] key, byte[] iv) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.updateSymmetricKeyAndBackup(key, iv);
	}
	
	public void updateLocalPrivateKeyAndBackup(PrivateKey priKey) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.updateLocalPrivateKeyAndBackup(priKey);
	}
	
	/**
	 * Calls the key storage update with a null argument. What that null selects is decided by
	 * KeyStorageManager.update.
	 */
	public void updateLocalKey(){		
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		keyStorage.update(null);
	}

	/**
	 * Client lookups are separate delegate calls from the remote ones above, even though both take
	 * a position.
	 */
	public X509Certificate getClientCertificate(int keyPosition) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getClientCertificate(keyPosition);
	}

	public PublicKey getClientPublicKey(int keyPosition) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getClientPublicKey(keyPosition);
	}

	/**
	 * Overload chosen by argument type. A byte array goes here, an int goes to the position lookup
	 * above. The bytes are handed to key storage to produce the key.
	 */
	public PublicKey getRemotePublicKey(byte [] key) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getRemotePublicKey(key);
	}
	/**
	 * Byte-array counterpart of getRemoteCertificate(int). Key storage turns the bytes into a
	 * certificate.
	 */
	public X509Certificate getRemoteCertificate(byte [] cert) {
		KeyStorageManager keyStorage = storage.getKeyStorage(serviceId);
		return keyStorage.getRemoteCertificate(cert);
	}
	
	
	/**
	 * Read-only here, with no setter in this class. The value comes from the attributes as filled
	 * by storage.
	 */
	public String getHSAcceptClientVersion()  {
		return storage.getProperty(serviceId).HSAcceptClientVersion;
	}
	
	/**
	 * Returned as a string, like HSAcceptClientVersion, with no normalisation.
	 */
	public String getHSAcceptOldClient()  {
		return storage.getProperty(serviceId).HSAcceptOldClient;
	}

	/**
	 * Fixed serial version, so serialized managers stay compatible as long as this value does not
	 * change.
	 */
	private static final long serialVersionUID = 7106521316396448694L;
	
}
