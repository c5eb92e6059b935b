/*
 * Static helpers that read and write key and certificate files, then compare or hex-dump the
 * loaded objects. The load methods return null instead of throwing when the path is null, the file
 * is absent, the file reads as empty, or decoding fails, and they log the cause through the shared
 * logger. readFile likewise swallows read errors and returns whatever bytes it collected.
 * getEncoded maps a null key or certificate to an empty array, so diff treats two nulls as equal
 * and a null as unequal to any object with a non-empty encoding; getKey does the same for missing
 * map entries.
 */
package com.lordara.inisafenet.setting;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.FileUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inisafenet.logger.NetLogger;
import com.lordara.inisafenet.util.ASN1Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

public class KeyTools {
    final static NetLogger logger = NetLogger.getLogger(KeyTools.class);

    /**
     * Skips null or missing paths, so FileUtil.backupFile is called only for a file that exists.
     */
    public static void backup(String path) {
        if (path == null) return;
        if (!new File(path).exists()) return;
        FileUtil.backupFile(path);
    }

    public static void writeFile(String path, byte[] res) throws IOException {
        FileOutputStream fOut = null;
        try {
            File file = new File(path);
            // Any existing file is deleted and recreated first, so the written bytes replace the
            // old content instead of being appended to it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fOut = new FileOutputStream(file);
            fOut.write(res);
            fOut.flush();
        } catch (Exception e) {
            logger.error("File write Fail : " + path, e);
            // The error is logged with its path and then rethrown, so the caller still receives
            // the original exception.
            throw e;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ec) {
                }
            }
        }
    }

    public static byte[] readFile(String path) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        FileInputStream fIn = null;
        // Reads in 1024-byte chunks until read returns -1; a short read writes only the len bytes
        // actually filled.
        byte[] buf = new byte[1024];
        int len = 0;
        try {
            fIn = new FileInputStream(new File(path));
            while (true) {
                len = fIn.read(buf);
                if (len < 0) break;
                bout.write(buf, 0, len);
            }
        } catch (Exception e) {
            logger.error("File read Fail : " + path, e);
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (Exception ec) {
                }
            }
        }
        // On a read failure the bytes gathered so far are returned, possibly none, so callers test
        // the length instead of catching an exception.
        return bout.toByteArray();
    }

    public static PublicKey loadPublicKey(String path) {
        return loadPublicKey(path, false);
    }

    /**
     * The file bytes are decoded by ASN1Util.decodeRSAPublicKey; an empty file returns null
     * without any decoding attempt.
     */
    public static PublicKey loadPublicKey(String path, boolean isUseHSM) {
        if (path == null)
            return null;

        try {
            File file = new File(path);
            if (!file.exists())
                return null;
            byte[] keyBytes = readFile(path);
            if (keyBytes.length == 0)
                return null;
            return ASN1Util.decodeRSAPublicKey(keyBytes);
        } catch (Exception e) {
            logger.error("Fail to load PublicKey - " + e.getMessage(), e);
            return null;
        }
    }

    public static PrivateKey loadPrivateKey(String path, String passwd) {
        return loadPrivateKey(path, passwd, false);
    }

    /**
     * Tries three decoders in order, each only after the previous one threw:
     * INIHandlerKeyPair.loadPrivateKey with the password, then its PEM variant, then
     * ASN1Util.decodeRSAPrivateKey on the raw bytes without the password. Every failure is logged,
     * so a key that loads only by the last route still leaves two error entries.
     */
    public static PrivateKey loadPrivateKey(String path, String passwd, boolean isUseHSM) {
        if (path == null)
            return null;

        if (!new File(path).exists())
            return null;

        try {
            return INIHandlerKeyPair.loadPrivateKey(path, passwd);
        } catch (Exception e) {
            logger.error("Fail to load PrivateKey - " + e.getMessage(), e);
            try {
                return INIHandlerKeyPair.loadPrivateKeyOfPEM(path, passwd);
            } catch (Exception e1) {
                logger.error("Fail to load PrivateKey[PEM] - " + e1.getMessage(), e1);
                try {
                    byte[] keyBytes = readFile(path);
                    if (keyBytes.length == 0)
                        return null;
                    return ASN1Util.decodeRSAPrivateKey(keyBytes);
                } catch (Exception e2) {
                    logger.error("Fail to load PrivateKey - " + e2.getMessage(), e2);
                    return null;
                }
            }
        }
    }

    public static X509Certificate loadCertificate(String path) {
        if (path == null)
            return null;

        try {
            File file = new File(path);
            if (!file.exists())
                return null;
            return x509CertificateInfo.loadCertificateFromFile(path);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static byte[] getEncoded(PrivateKey key) {
        if (key == null)
            return new byte[0];
        return key.getEncoded();
    }

    public static byte[] getEncoded(PublicKey key) {
        if (key == null)
            return new byte[0];
        return key.getEncoded();
    }

    public static byte[] getEncoded(X509Certificate cert) throws CertificateEncodingException {
        if (cert == null)
            return new byte[0];
        return cert.getEncoded();
    }

    /**
     * Compares the encoded byte forms, so two distinct objects with identical encodings count as
     * equal and give false.
     */
    public static boolean diff(PrivateKey srcKey, PrivateKey trgKey) {
        byte[] src = getEncoded(srcKey);
        byte[] trg = getEncoded(trgKey);

        return !Arrays.equals(src, trg);
    }

    public static boolean diff(PublicKey srcKey, PublicKey trgKey) {
        byte[] src = getEncoded(srcKey);
        byte[] trg = getEncoded(trgKey);

        return !Arrays.equals(src, trg);
    }

    public static boolean diff(X509Certificate srcKey, X509Certificate trgKey) throws CertificateEncodingException {
        byte[] src = getEncoded(srcKey);
        byte[] trg = getEncoded(trgKey);

        return !Arrays.equals(src, trg);
    }

    /**
     * The value stored under alias must be a byte array; any other type makes the cast throw
     * ClassCastException.
     */
    public static byte[] getKey(Map<String, Object> keyMap, String alias) {
        if (keyMap == null)
            return new byte[0];
        byte[] buf = (byte[]) keyMap.get(alias);
        if (buf == null)
            return new byte[0];
        return buf;
    }

    /**
     * A null key prints as the literal "NULL" instead of an empty dump.
     */
    public static String hexdump(PrivateKey key) {
        if (key == null)
            return "NULL";
        return Hex.dumpHex(getEncoded(key));
    }

    public static String hexdump(PublicKey key) {
        if (key == null)
            return "NULL";
        return Hex.dumpHex(getEncoded(key));
    }

    /**
     * Certificate encoding can throw, so a failure returns "ERR:" followed by the message instead
     * of propagating.
     */
    public static String hexdump(X509Certificate cert) {
        if (cert == null)
            return "NULL";
        try {
            return Hex.dumpHex(getEncoded(cert));
        } catch (Exception e) {
            return "ERR:" + e.getMessage();
        }
    }
}
