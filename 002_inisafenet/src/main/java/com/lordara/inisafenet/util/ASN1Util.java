/*
 * Reads and writes DER-style tag-length-value bytes by hand so keys can travel as byte arrays. The
 * readers take an offset pointing at an element's tag byte. getASN1ElementDataPointer steps into
 * an element's content, which for a SEQUENCE is its first inner element, and
 * nextASN1ElementPointer hops to the next sibling. The decoders walk fields in a fixed order with
 * those two calls and copy each field with getASN1ElementData. The encoders write that same order
 * as a SEQUENCE of OCTET STRINGs or INTEGERs using getDERLength, and KCDSA keys are handed to
 * their key classes.
 */
package com.lordara.inisafenet.util;

import com.lordara.asn1.ASN1Exception;
import com.lordara.core.util.Base64Util;
import com.lordara.provider.crypto.interfaces.KCDSAPrivateKey;
import com.lordara.provider.crypto.interfaces.KCDSAPublicKey;
import com.lordara.provider.crypto.kcdsa.KCDSAPrivateKeyImpl;
import com.lordara.provider.crypto.kcdsa.KCDSAPublicKeyImpl;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.provider.crypto.rsa.RSAPublicKeyImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class ASN1Util {

    /**
     * Tag bytes are kept as one-byte arrays so they can be passed straight to
     * ByteArrayOutputStream.write(byte[]).
     */
    public static final byte[] SEQUENCE_TYPE            = {(byte)0x30};
    public static final byte[] INTEGER_TYPE             = {(byte)0x02};
    public static final byte[] BITSTRING_TYPE           = {(byte)0x03};
    public static final byte[] OCTET_STRING_TYPE        = {(byte)0x04};
    public static final byte[] OBJECT_IDENTIFIER_TYPE   = {(byte)0x06};
    

    /**
     * Returns the offset just past the content of the element whose tag is at p, so repeated calls
     * step across siblings: for 02 03 01 00 01 at p=0 the size is 3, content starts at 2, and 5 is
     * returned.
     */
    static public int nextASN1ElementPointer(byte[] der, int p) {
        byte sizeForm = 0;
        int size = 0;
        // A null array or an offset outside it yields -1, and the other readers return -1 or null
        // for that value, so a failed step passes through a chain of calls.
        if ( der == null || p < 0 || p >= der.length ) {
            return -1;
        }
        // The tag is taken as exactly one byte, and the next byte begins the length.
        p++;
        sizeForm = der[p++];
        // In long form the low seven bits count the length bytes that follow, read big-endian, so
        // 81 C8 means one length byte and a size of 200; otherwise the byte itself is the size.
        if ((sizeForm & 0x80) > 0) {
            sizeForm = (byte)(sizeForm & 0x7F);
            for (int i = 0; i < sizeForm; i++) {
                size = (size * 0x100) + (0xFF & der[p++]);
            }
        } else {
            size = (0xFF & sizeForm);
        }
        p += size;
        return p;
    }

    /**
     * Parses the length the same way as nextASN1ElementPointer but returns the content size
     * instead of an offset.
     */
    static public int getASN1ElementLength(byte[] der, int p) {
        byte sizeForm = 0;
        int size = 0;
        if ( der == null || p < 0 || p >= der.length ) {
            return -1;
        }
        p++;
        sizeForm = der[p++];
        if ((sizeForm & 0x80) > 0) {
            sizeForm = (byte)(sizeForm & 0x7F);
            for (int i = 0; i < sizeForm; i++) {
                size = (size * 0x100) + (0xFF & der[p++]);
            }
        } else {
            size = (0xFF & sizeForm);
        }
        return size;
    }

    /**
     * Skips the tag and the whole length field without reading its value: for 30 81 C8 at p=0 it
     * returns 3, where the first inner element of the SEQUENCE begins.
     */
    static public int getASN1ElementDataPointer(byte[] der, int p) {
        byte sizeForm = 0;
        if ( der == null || p < 0 || p >= der.length ) {
            return -1;
        }
        p++;
        sizeForm = der[p++];
        if ((sizeForm & 0x80) > 0) {
            sizeForm = (byte)(sizeForm & 0x7F);
            p += sizeForm;
        }
        return p; 
    }

    /**
     * A zero length, as in 04 00, gives an empty array.
     */
    static public byte[] getASN1ElementData(byte[] der, int p) {
        byte sizeForm = 0;
        int size = 0;
        if ( der == null || p < 0 || p >= der.length ) {
            return null;
        }
        p++;
        sizeForm = der[p++];
        if ((sizeForm & 0x80) > 0) {
            sizeForm = (byte)(sizeForm & 0x7F);
            for (int i = 0; i < sizeForm; i++) {
                size = (size * 0x100) + (0xFF & der[p++]);
            }
        } else {
            size = (0xFF & sizeForm);
        }
        byte[] data = new byte[size];
        System.arraycopy(der, p, data, 0, size);
        return data;
    }

    /**
     * Builds SEQUENCE { OCTET STRING key, OCTET STRING iv }; a null iv becomes an empty OCTET
     * STRING so a decoder still finds two elements.
     */
    static public byte[] encodeSymmetricKey (byte[] key, byte[] iv) {
        if ( key == null ) {
            return null;
        }
        if ( iv == null ) {
            iv = new byte[0];
        }

        byte[] klen = getDERLength(key.length);
        byte[] ilen = getDERLength(iv.length);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try {
            // The outer length adds both values, both length fields and one tag byte each: a
            // 16-byte key and a 16-byte iv give 16+1+16+1+2 = 36, so the output starts 30 24 04
            // 10.
            bo.write(SEQUENCE_TYPE); bo.write(getDERLength(key.length + klen.length + iv.length + ilen.length + 2));
            bo.write(OCTET_STRING_TYPE); bo.write(klen); bo.write(key);
            bo.write(OCTET_STRING_TYPE); bo.write(ilen); bo.write(iv);
            
            bo.flush();
            return bo.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * toByteArray gives the minimal two's-complement form, with a leading 00 when the top bit is
     * set, so both INTEGERs stay positive; e = 65537 is written as 02 03 01 00 01.
     */
    static public byte[] encodeRSAPublicKey (RSAPublicKey rsaPubKey) {
        if ( rsaPubKey == null ) {
            return null;
        }

        byte[] n = rsaPubKey.getModulus().toByteArray();
        byte[] nlen = getDERLength(n.length);
        byte[] e = rsaPubKey.getPublicExponent().toByteArray();
        byte[] elen = getDERLength(e.length);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try {
            bo.write(SEQUENCE_TYPE); bo.write(getDERLength(n.length + nlen.length + e.length + elen.length + 2));
            bo.write(INTEGER_TYPE); bo.write(nlen); bo.write(n);
            bo.write(INTEGER_TYPE); bo.write(elen); bo.write(e);
            
            bo.flush();
            return bo.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes nine INTEGERs in the order version 0, n, e, d, p, q, dp, dq, qinv. The casts come
     * before the try, so a key that is not an RSAPrivateCrtKey throws ClassCastException to the
     * caller instead of returning null.
     */
    static public byte[] encodeRSAPrivateKey (RSAPrivateKey rsaPrivKey) {
        if ( rsaPrivKey == null ) { return null; }

        byte[] version = { 0 };
        byte[] versionlen = getDERLength(version.length);

        byte[] n = rsaPrivKey.getModulus().toByteArray();
        byte[] nlen = getDERLength(n.length);

        byte[] e = ((RSAPrivateCrtKey)rsaPrivKey).getPublicExponent().toByteArray();
        byte[] elen = getDERLength(e.length);

        byte[] d = rsaPrivKey.getPrivateExponent().toByteArray();
        byte[] dlen = getDERLength(d.length);

        byte[] p = ((RSAPrivateCrtKey)rsaPrivKey).getPrimeP().toByteArray();
        byte[] plen = getDERLength(p.length);
        byte[] q = ((RSAPrivateCrtKey)rsaPrivKey).getPrimeQ().toByteArray();
        byte[] qlen = getDERLength(q.length);
        byte[] dp = ((RSAPrivateCrtKey)rsaPrivKey).getPrimeExponentP().toByteArray();
        byte[] dplen = getDERLength(dp.length);
        byte[] dq = ((RSAPrivateCrtKey)rsaPrivKey).getPrimeExponentQ().toByteArray();
        byte[] dqlen = getDERLength(dq.length);
        byte[] qinv = ((RSAPrivateCrtKey)rsaPrivKey).getCrtCoefficient().toByteArray();
        byte[] qinvlen = getDERLength(qinv.length);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        try {
            // The added 9 is one INTEGER tag byte for each of the nine fields.
            int allsize = version.length + versionlen.length +
                n.length + nlen.length + d.length + dlen.length +
                e.length + elen.length + p.length + plen.length +
                q.length + qlen.length + dp.length + dplen.length +
                dq.length + dqlen.length + qinv.length + qinvlen.length + 9;
            bo.write(SEQUENCE_TYPE);        bo.write(getDERLength(allsize));

            bo.write(INTEGER_TYPE);     bo.write(versionlen);   bo.write(version);

            bo.write(INTEGER_TYPE);     bo.write(nlen);         bo.write(n);
            bo.write(INTEGER_TYPE);     bo.write(elen);         bo.write(e);
            bo.write(INTEGER_TYPE);     bo.write(dlen);         bo.write(d);
            bo.write(INTEGER_TYPE);     bo.write(plen);         bo.write(p);
            bo.write(INTEGER_TYPE);     bo.write(qlen);         bo.write(q);
            bo.write(INTEGER_TYPE);     bo.write(dplen);        bo.write(dp);
            bo.write(INTEGER_TYPE);     bo.write(dqlen);        bo.write(dq);
            bo.write(INTEGER_TYPE);     bo.write(qinvlen);      bo.write(qinv);

            bo.flush();

            return bo.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    static public byte[] encodeKCDSAPublicKey (KCDSAPublicKey kcdsaPubKey) {
        return kcdsaPubKey.getEncoded();
    }

    
    /**
     * Exceptions from getEncoded are printed and turned into a null result.
     */
    static public byte[] encodeKCDSAPrivateKey (KCDSAPrivateKey kcdsaPrivKey) {
        try {
            return kcdsaPrivKey.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Steps into the outer SEQUENCE and reads the first INTEGER as n and the next as e.
     * BigInteger(1, raw) treats the content as unsigned, so a leading 00 pad does not change the
     * value.
     */
    static public RSAPublicKey decodeRSAPublicKey(byte[] derPubKey) {
        BigInteger n = null, e = null;
        try {
            int pp = getASN1ElementDataPointer(derPubKey, 0);
            byte[] raw = getASN1ElementData(derPubKey, pp);
            if (raw != null) {n = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPubKey, pp);
            raw = getASN1ElementData(derPubKey, pp);
            if (raw != null) {e = new BigInteger(1, raw);}
            return new RSAPublicKeyImpl(n, e);
        } catch (Exception ex) {
            return null;
        }
    }

    static public RSAPrivateKey decodeRSAPrivateKey(byte[] derPrivKey) {
        BigInteger n = null, e = null, d = null, p = null, q = null, dp = null, dq = null, qinv = null;
        try {
            int pp = getASN1ElementDataPointer(derPrivKey, 0);
            // Skips the version INTEGER without reading it; the eight values then follow in the
            // order encodeRSAPrivateKey writes them.
            pp = nextASN1ElementPointer(derPrivKey, pp);

            byte[] raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {n = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {e = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {d = new BigInteger(1, raw);}

            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {p = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {q = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {dp = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {dq = new BigInteger(1, raw);}
            pp = nextASN1ElementPointer(derPrivKey, pp);
            raw = getASN1ElementData(derPrivKey, pp);
            if (raw != null) {qinv = new BigInteger(1, raw);}

            return new RSAPrivateCrtKeyImpl(n, e, d, p, q, dp, dq, qinv);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns {key, iv} from the layout encodeSymmetricKey writes. There is no try, so malformed
     * input throws. A null argument gives {null, null}, because each reader passes -1 along.
     */
    static public byte[][] decodeSymmetricKey(byte[] key) {
        int pp = 0;
        byte[][] res = new byte[2][];
        pp = getASN1ElementDataPointer(key, 0);
        byte[] raw = getASN1ElementData(key, pp);
        res[0] = raw;
        pp = nextASN1ElementPointer(key, pp);
        raw = getASN1ElementData(key, pp);
        res[1] = raw;
        return res;

    }

    /**
     * Parsing is left to the KCDSA key class; its exceptions are printed and null is returned.
     */
    static public KCDSAPublicKey decodeKCDSAPublicKey(byte[] derPubKey) {
        try {
            return new KCDSAPublicKeyImpl(derPubKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    static public KCDSAPrivateKey decodeKCDSAPrivateKey(byte[] derPrivKey) {
        try {
            return new KCDSAPrivateKeyImpl(derPrivKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    // Short form for lengths below 128, otherwise long form with 0x80 | number of length bytes.
    static public byte[] getDERLength(int length) {
        if (length < 0) { return null; }
        if (length < 128) { byte[] bb = { (byte)length }; return bb; }
        BigInteger b = BigInteger.valueOf(length);
        // formLen is the number of bytes the length needs, for example 1 for 200 and 2 for 300.
        int formLen = (b.bitLength() + 7)/8;
        // Shifting the count above those bytes and adding it puts the count byte in front: 200
        // gives 256 + 200 = 0x01C8, and 300 gives 0x02012C.
        long h = formLen << (formLen * 8);
        byte[] result = b.add(BigInteger.valueOf(h)).toByteArray();
        // Setting the high bit on the count byte marks the long form, giving 81 C8 and 82 01 2C.
        result[0] |= 0x80;
        return result;
    }
    
    
    /**
     * Decodes the Base64 text between the first "KEY-----", which ends a header such as -----BEGIN
     * PUBLIC KEY-----, and the first "-----END"; the header label itself is not checked.
     */
    static public byte[] decodePemKey(String keyString) throws IOException, InvalidKeyException, ASN1Exception  {
        String START_TAG =  "KEY-----";
        String END_TAG = "-----END";
        int startInd = keyString.indexOf(START_TAG);
        int endInd = keyString.indexOf(END_TAG);
        String B64 = keyString.substring(startInd + START_TAG.length(), endInd);
        return Base64Util.decode(B64.getBytes());
    }
}
