/*
 * Keeps the HSM-held key material of each registered service current by loading it through the
 * Paccel client and handing it to that service's FollowExecuteKey callback. A single shared
 * instance holds a map from service id to that service's PropertyAttributes and callback. The
 * refresh can run for all services or for one service through syncExecute. It can also run
 * periodically on a daemon KeyWatchdog thread, which is started only if a positive interval was
 * set before the instance was first built. Each download method opens its own Paccel client with
 * the configured HSM user id and password.
 */
package com.lordara.inisafenet.setting;

import com.lordara.inibase.logger.Logger;
import com.lordara.paccel.INISAFEPaccelClient;
import com.lordara.pki.util.Hex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;

class KeyLifeCycleMonitor
{
	private static Logger logger = Logger.getLogger(KeyLifeCycleMonitor.class);

	/**
	 * Refresh interval in minutes, shared by all callers; -1 means no interval has been set, so
	 * the watchdog thread is not started.
	 */
	private static long monitorTime = -1L;
	/**
	 * Service id mapped to a two-entry HashMap, with the PropertyAttributes under ATTRIBUTES and
	 * the callback under FOLLOW.
	 */
	private HashMap followMap;
	private KeyWatchdog watchDog;

	private final String FOLLOW = "FOLLOW";
	private final String ATTRIBUTES = "ATTRIBUTES";
	private static KeyLifeCycleMonitor monitor = null;

	private KeyLifeCycleMonitor()
	{
		followMap = new HashMap();
		watchDog = new KeyWatchdog();
		// The thread is created even without an interval, because syncExecute always calls
		// asyncExecute on it; only starting the thread depends on the interval.
		if (monitorTime > 0)	{
			watchDog.setDaemon(true);
			watchDog.start();
		}
	}

	/**
	 * A positive waitTime always replaces the shared interval, even after the instance exists, and
	 * a running watchdog reads it again before each sleep. It can start the thread only on the
	 * first call, so a first call with 0 leaves the periodic refresh off for good.
	 */
	public static synchronized KeyLifeCycleMonitor getInstance(long waitTime)
	{
	    if (waitTime > 0) monitorTime = waitTime;
	    if (monitor == null){
	        monitor = new KeyLifeCycleMonitor();
	    }
		return monitor;
	}

	private class KeyWatchdog extends Thread
	{
		public void run()
		{
			// Refreshes every registered service, then sleeps; an interrupt is swallowed, so the
			// loop keeps going.
			while (true)
			{
				logger.debug("[KeyWatchdog]Key check start....");
				syncExecute(null);
				logger.debug("[KeyWatchdog]Key check end....");
				try
				{
					// monitorTime is given in minutes
					sleep(monitorTime * 60 * 1000);
				}
				catch (Exception e)
				{
				}
			}
		}

		/**
		 * Runs on the calling thread, not on the watchdog thread. The callback gets a map holding
		 * only the entries that actually loaded, null when HSM use is off, or null after any
		 * exception during loading.
		 */
		private void asyncExecute(HashMap keyLife)
		{
			// These lookups sit outside the try, so a null keyLife, as for an unregistered service
			// id, throws a NullPointerException to the caller.
			PropertyAttributes attr = (PropertyAttributes)keyLife.get(ATTRIBUTES);
			FollowExecuteKey follow = (FollowExecuteKey)keyLife.get(FOLLOW);

			try{
				if (attr.HSMUse)
				{
					StringBuffer traceInfo = new StringBuffer();

					traceInfo.append("[Load Paccel Key Info]").append("\n");
					HashMap renewKey = new HashMap();

					PrivateKey localPriKey = downloadLocalPrivateKey(attr);
					if (localPriKey != null){
						renewKey.put("LOCAL_PRIVATE_KEY", localPriKey);
						traceInfo.append(" - Local Private Key : loaded").append("\n");
					}

					// The comparison ignores case. With "CERT", the certificate and its public key
					// are both stored; with any other value, only a public key is looked up by
					// label.
					if("CERT".equalsIgnoreCase(attr.ServerCertType)){
						X509Certificate localCert = downloadLocalCertificate(attr);
						if (localCert != null){
							PublicKey localPubKey = localCert.getPublicKey();
							renewKey.put("LOCAL_CERTIFICATE", localCert);
							renewKey.put("LOCAL_PUBLIC_KEY", localPubKey);
							traceInfo.append(" - Local Certificate : " + Hex.dumpHex(localCert.getEncoded())).append("\n");
							traceInfo.append(" - Local PublicKey : " + Hex.dumpHex(localPubKey.getEncoded())).append("\n");
						}
					}else{
						PublicKey localPubKey = downloadLocalPublicKey(attr);						
						if (localPubKey != null){
							renewKey.put("LOCAL_PUBLIC_KEY", localPubKey);
							traceInfo.append(" - Local PublicKey : " + Hex.dumpHex(localPubKey.getEncoded())).append("\n");
						}
					}

					if("CERT".equalsIgnoreCase(attr.ServerCertType)){
						X509Certificate remoteCert = downloadRemoteCertificate(attr);
						if (remoteCert != null){
							PublicKey remotePubKey = remoteCert.getPublicKey();
							renewKey.put("REMOTE_CERTIFICATE", remoteCert);
							renewKey.put("REMOTE_PUBLIC_KEY", remotePubKey);
							traceInfo.append(" - Remote Certificate : " + Hex.dumpHex(remoteCert.getEncoded())).append("\n");
							traceInfo.append(" - Remote PublicKey : " + Hex.dumpHex(remotePubKey.getEncoded())).append("\n");
						}
					}else{
						PublicKey remotePubKey = downloadRemotePublicKey(attr);
						if (remotePubKey != null){					
							renewKey.put("REMOTE_PUBLIC_KEY", remotePubKey);
							traceInfo.append(" - Remote PublicKey : " + Hex.dumpHex(remotePubKey.getEncoded())).append("\n");
						}
					}

					HashMap sessionKey = downloadSessionKeyIv(attr);
					if (sessionKey != null){
						renewKey.put("SYMMETRIC_KEY", sessionKey.get("SYMMETRIC_KEY"));
						renewKey.put("SYMMETRIC_IV", sessionKey.get("SYMMETRIC_IV"));
						traceInfo.append(" - Symmetric KEY : loaded").append("\n");
						traceInfo.append(" - Symmetric IV : " + Hex.dumpHex((byte[])sessionKey.get("SYMMETRIC_IV"))).append("\n");						
					}
					
					if("CERT".equalsIgnoreCase(attr.ServerCertType)){
						X509Certificate clientCert = downloadClientCertificate(attr);
				
						if(clientCert != null){
							PublicKey clientPubKey = clientCert.getPublicKey();
							renewKey.put("CLIENT_CERTIFICATE", clientCert);
							renewKey.put("CLIENT_PUBLIC_KEY", clientCert.getPublicKey());
							traceInfo.append(" - clientPubkey Certificate : " + Hex.dumpHex(clientCert.getEncoded())).append("\n");
							traceInfo.append(" - clientPubkey PublicKey : " + Hex.dumpHex(clientPubKey.getEncoded())).append("\n");
						}
					}else{
						PublicKey clientPubkey = downloadClientPublicKey(attr);
						
						if(clientPubkey != null){
							renewKey.put("CLIENT_PUBLIC_KEY", clientPubkey);
							traceInfo.append(" - clientPubkey PublicKey : " + Hex.dumpHex(clientPubkey.getEncoded())).append("\n");
						}
					}		

					logger.debug(traceInfo.toString());
					// The key names put into renewKey are what the callback reads, so renaming any
					// of them changes what it receives.
					follow.update(renewKey);

				}else{
					follow.update(null);
				}
			}catch (Exception e){
				// A failure in the callback itself is only logged, so one failing service does not
				// stop the loop in syncExecute.
				try{
					follow.update(null);
				}catch (Exception e1){
					logger.error(e1.getMessage(), e1);
				}
			}
		}
	}

	/**
	 * Registering the same serviceId again replaces its earlier attributes and callback.
	 */
	public synchronized void setFollowExecute(String serviceId, PropertyAttributes attr, FollowExecuteKey follow)
	{
		HashMap keyLife = new HashMap();
		keyLife.put(ATTRIBUTES, attr);
		keyLife.put(FOLLOW, follow);
		followMap.put(serviceId, keyLife);
	}

	/**
	 * A null id refreshes every registered service in turn. The method holds the monitor lock
	 * through every HSM download, so setFollowExecute waits until the refresh ends.
	 */
	public synchronized void syncExecute(String serviceId)
	{
		if(serviceId == null){
			Iterator iter = followMap.keySet().iterator();
			while (iter.hasNext())
			{
				String svcId = (String)iter.next();
				HashMap keyLife = (HashMap)followMap.get(svcId);
				watchDog.asyncExecute(keyLife);
			}
		}else{
			HashMap keyLife = (HashMap)followMap.get(serviceId);
			watchDog.asyncExecute(keyLife);
		}
	}

	// Loads the server private key from the HSM.
	public PrivateKey downloadLocalPrivateKey(PropertyAttributes attrs)
	{
		// Nothing is loaded unless the HSM is in use and the label is non-blank; every other
		// download method checks its own label the same way.
		if ((attrs.HSMUse) && (attrs.HSMServerPrvKeyLabel != null)
				&& (attrs.HSMServerPrvKeyLabel.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);

			int algID = 1364197376;
			PrivateKey localPriKey = paccelClient.getStoredpaccelPrivateKey(algID, attrs.HSMServerPrvKeyLabel).keyValue;

			logger.info("#Paccel# Local PrivateKey loaded : " + localPriKey.getAlgorithm());
			return localPriKey;
		}
		return null;
	}

	public X509Certificate downloadLocalCertificate(PropertyAttributes attrs)
	{
		if ((attrs.HSMUse) && (attrs.HSMServerCertLabel != null) && (attrs.HSMServerCertLabel.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);
			X509Certificate localCert = paccelClient.getStoredpaccelCertificate(attrs.HSMServerCertLabel).cert;
			// A failure to encode the certificate for the debug log is ignored, and the
			// certificate is still returned.
			try{
				logger.debug("#Paccel# Local Certificate : " + Hex.dumpHex(localCert.getEncoded()));
			}catch (Exception e)
			{
			}
			return localCert;
		}
		return null;
	}

	public PublicKey downloadLocalPublicKey(PropertyAttributes attrs)
	{
		if ((attrs.HSMUse) && (attrs.HSMServerCertLabel != null) && (attrs.HSMServerCertLabel.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);
			
			int algID = 1364197376;
			// The public key is looked up under the server certificate label, not a separate key
			// label.
			PublicKey localPubKey = paccelClient.getStoredpaccelPublicKey(algID, attrs.HSMServerCertLabel).keyValue;
			logger.debug("#Paccel# Local PublicKey : " + Hex.dumpHex(localPubKey.getEncoded()));
			return localPubKey;
		}
		return null;
	}
	
	
	//Client Certificate
	public X509Certificate downloadClientCertificate(PropertyAttributes attrs)
	{
		if ((attrs.HSMUse) && (attrs.HSMClientCertLabel != null) && (attrs.HSMClientCertLabel.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);
			X509Certificate ClientCert = paccelClient.getStoredpaccelCertificate(attrs.HSMClientCertLabel).cert;
			try	{
				logger.debug("#Paccel# Client Certificate : " + Hex.dumpHex(ClientCert.getEncoded()));
			}catch (Exception e){
			}
			return ClientCert;
		}
		return null;
	}	

	public X509Certificate downloadRemoteCertificate(PropertyAttributes attrs)
	{
		// This uses the same client certificate label as downloadClientCertificate, so both return
		// the certificate stored under that label.
		if ((attrs.HSMUse) && (attrs.HSMClientCertLabel != null) && (attrs.HSMClientCertLabel.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);
			X509Certificate remoteCert = paccelClient.getStoredpaccelCertificate(attrs.HSMClientCertLabel).cert;
			try{
				logger.debug("#Paccel# Remote Certificate : " + Hex.dumpHex(remoteCert.getEncoded()));
			}catch (Exception e){
			}
			return remoteCert;
		}
		return null;
	}
	
	//Client Public key load
	public PublicKey downloadClientPublicKey(PropertyAttributes attrs){
		// Stays null when the HSM is off or the label is blank.
		PublicKey clientPubKey = null;
		
		if ((attrs.HSMUse) && (attrs.HSMClientCertLabel != null) && (attrs.HSMClientCertLabel.trim().length() > 0))
		{
			int algID = 1364197376;	
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);
			clientPubKey = paccelClient.getStoredpaccelPublicKey(algID, attrs.HSMClientCertLabel).keyValue;
			try{
				logger.debug("#Paccel# Client PublicKey : " + Hex.dumpHex(clientPubKey.getEncoded()));
			}catch (Exception e){
				
			}
		}
		return clientPubKey;
	}
	
	
	public PublicKey downloadRemotePublicKey(PropertyAttributes attrs)
	{
		if ((attrs.HSMUse) && (attrs.HSMClientCertLabel != null) && (attrs.HSMClientCertLabel.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);
			
			int algID = 1364197376;		
			PublicKey remotePubKey = paccelClient.getStoredpaccelPublicKey(algID, attrs.HSMClientCertLabel).keyValue;
			logger.debug("#Paccel# Remote PublicKey : " + Hex.dumpHex(remotePubKey.getEncoded()));
			return remotePubKey;
		}
		return null;
	}

	public HashMap downloadSessionKeyIv(PropertyAttributes attrs)
	{
		if ((attrs.HSMUse) && (attrs.HSMSymmetricLable != null) && (attrs.HSMSymmetricLable.trim().length() > 0))
		{
			INISAFEPaccelClient paccelClient = new INISAFEPaccelClient(attrs.HSMUserID, attrs.HSMPassword);

			// The key and the IV come from two separate lookups under the same label, and both are
			// returned together in one map.
			byte[] byteSessionKey = paccelClient.getStoredpaccelSymmkey(attrs.HSMSymmetricLable).keyValue;
			byte[] byteSessionIv = paccelClient.getStoredpaccelSymmkey(attrs.HSMSymmetricLable).iv;
			logger.debug("#Paccel# Sysmmetric KEY loaded");
			logger.debug("#Paccel# Sysmmetric IV : " + Hex.dumpHex(byteSessionIv));

			HashMap symmKey = new HashMap();
			symmKey.put("SYMMETRIC_KEY", byteSessionKey);
			symmKey.put("SYMMETRIC_IV", byteSessionIv);
			return symmKey;
		}
		return null;
	}
	
}
