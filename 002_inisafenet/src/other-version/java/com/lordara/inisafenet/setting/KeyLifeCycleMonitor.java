/*
 * Keeps one shared registry of key attributes and a FollowExecuteKey callback for each service id,
 * and refreshes a service's keys by calling that callback's update. The single instance comes from
 * getInstance. If a positive wait time is known when the instance is first built, a daemon
 * watchdog thread refreshes every registered service at that interval in minutes. syncExecute also
 * refreshes one service, or all of them when given null. setFollowExecute and syncExecute both
 * hold the instance's lock, so watchdog refreshes and direct calls never overlap.
 */
package com.lordara.inisafenet.setting;

import com.lordara.inisafenet.logger.NetLogger;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class KeyLifeCycleMonitor {
    final static NetLogger logger = NetLogger.getLogger(KeyLifeCycleMonitor.class);

    /**
     * Wait between watchdog passes, in minutes. It stays -1, meaning no watchdog, until
     * getInstance gets a positive value, and later positive values still change the sleep of a
     * running watchdog.
     */
    private static long monitorTime = -1;

    private Map<String, Map<String, Object>> followMap;
    private KeyWatchdog watchDog;

    private final String FOLLOW = "FOLLOW";
    private final String ATTRIBUTES = "ATTRIBUTES";

    private static KeyLifeCycleMonitor monitor = null;

    private KeyLifeCycleMonitor() {
        followMap = new HashMap<String, Map<String, Object>>();
        watchDog = new KeyWatchdog();
        // Only the first getInstance call builds the instance, so the watchdog starts only if a
        // positive wait was supplied by then. As a daemon thread it does not keep the JVM alive on
        // exit.
        if (monitorTime > 0) {
            //daemon thread
            watchDog.setDaemon(true);
            watchDog.start();
        }
    }

    public static synchronized KeyLifeCycleMonitor getInstance(long waitTime) {
        if (waitTime > 0) monitorTime = waitTime;
        if (monitor == null) {
            monitor = new KeyLifeCycleMonitor();
        }
        return monitor;
    }

    public synchronized void setFollowExecute(String serviceId, PropertyAttributes attr, FollowExecuteKey follow) {
        // Only the first registration for a service id counts; later calls with the same id keep
        // the original attributes and callback.
        if (!followMap.containsKey(serviceId)) {
            Map<String, Object> keyLife = new HashMap<String, Object>();
            keyLife.put(ATTRIBUTES, attr);
            keyLife.put(FOLLOW, follow);
            followMap.put(serviceId, keyLife);
        }
    }

    public synchronized void syncExecute(String serviceId) {
        Map<String, Object> keyLife = null;
        if (serviceId == null) {
            Iterator<String> iter = followMap.keySet().iterator();
            while (iter.hasNext()) {
                String svcId = iter.next();
                keyLife = followMap.get(svcId);
                watchDog.asyncExecute(keyLife);
            }
        } else {
            keyLife = followMap.get(serviceId);
            watchDog.asyncExecute(keyLife);
        }
    }

    public PrivateKey downloadLocalPrivateKey(PropertyAttributes attrs) {
        return null;
    }

    public X509Certificate downloadLocalCertificate(PropertyAttributes attrs) {
        return null;
    }

    public PublicKey downloadLocalPublicKey(PropertyAttributes attrs) {
        return null;
    }

    public X509Certificate downloadRemoteCertificate(PropertyAttributes attrs) {
        return null;
    }

    public PublicKey downloadRemotePublicKey(PropertyAttributes attrs) {
        return null;
    }

    public Map<String, Object> downloadSessionKeyIv(PropertyAttributes attrs) {
        return null;
    }

    public X509Certificate downloadClientCertificate(PropertyAttributes attrs) {
        if (attrs.HSMUse) {
            if (attrs.HSMClientCertLabel != null && attrs.HSMClientCertLabel.trim().length() > 0) {
            }
        }
        return null;
    }

    public PublicKey downloadClientPublicKey(PropertyAttributes attrs) {
        if (attrs.HSMUse) {
            if (attrs.HSMClientCertLabel != null && attrs.HSMClientCertLabel.trim().length() > 0) {
            }
        }
        return null;
    }

    private class KeyWatchdog extends Thread {
        boolean isKeyDownload = false;

        /**
         * Runs on the caller's thread, inside syncExecute's lock. An update that throws is logged
         * and tried once more, and a second failure is only logged.
         */
        private void asyncExecute(Map<String, Object> keyLife) {
            PropertyAttributes attr = (PropertyAttributes) keyLife.get(ATTRIBUTES);
            FollowExecuteKey follow = (FollowExecuteKey) keyLife.get(FOLLOW);

            // update keys
            try {
                follow.update(null);
            }catch (Exception e) {
                logger.error(e.getMessage(), e);
                try {
                    follow.update(null);
                } catch (Exception e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }

        public void run() {
            while (true) {
                logger.debug("[KeyWatchdog]Key check start....");
                // The first pass only sets the flag, so the first refresh happens one full
                // interval after the thread starts.
                if (!isKeyDownload) {
                    // first step
                    isKeyDownload = true;
                } else {
                    syncExecute(null);
                }
                logger.debug("[KeyWatchdog]Key check end....");
                // monitorTime is in minutes, so a wait of 5 sleeps 5 * 60000 = 300000 ms. An
                // interrupt or other sleep exception is ignored and the loop goes on.
                try {
                    // 60초 -> 1분
                    Thread.sleep(monitorTime * 60000L);
                } catch (Exception e) {
                }
            }
        }
    }
}
