/*
 * Wraps certificate loading, key loading and cipher calls in static and instance helpers. Static
 * encrypt and decrypt overloads use asymmetric "RSA" when no algorithm is given, and a symmetric
 * cipher with a class-wide IV when one is. Instance loaders build a PublicKey from a certificate
 * file, DER bytes or PEM text, and a PrivateKey from a key file, bytes or PEM text plus a
 * password. On any exception they print the stack trace and return null. RSA_PublicEncrypt and
 * RSA_PrivateDecryt feed a PEM loader's key into the matching cipher call.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.crypto.IvParameterSpec;
import com.lordara.core.x509.x509CertificateInfo;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class RSACipher {
	private static String INITIAL_VECTOR = "INISAFE NETWORK.";
	/**
	 * Built once from the string's bytes in the platform default charset and shared by every
	 * symmetric call, so encrypt and decrypt must run with this same IV.
	 */
	private static IvParameterSpec ivParameterSpec = new IvParameterSpec(INITIAL_VECTOR.getBytes());
	
	
	
	/** PEM Encoded Form "Begin" String **/
	public static final String PEM_BEGIN_STR = "-----BEGIN CERTIFICATE-----";
	
	/** PEM Encoded Form "End" String **/
	public static final String PEM_END_STR = "-----END CERTIFICATE-----";
	
	/**
	 * 개인키 세션키 기본 key algorithm
	 */
	public static final String DEFAULT_PRIVATE_KEY_SESSION_KEY_ALG = "DESede";
	
	/**
	 * Two-argument overloads always use the asymmetric "RSA" path; the three-argument overloads
	 * pass the algorithm name through unchanged to the symmetric path.
	 */
	public static final byte[] encrypt(byte[] message, Key key) throws Exception {
		return new INICipher().Asymmetric_encrypt(key, "RSA", message);
	}
	
	public static final byte[] encrypt(byte[] message, Key key, String algorithm) throws Exception {
		return new INICipher().Symmetric_encrypt(key, ivParameterSpec, algorithm, message);
	}
	
	public static final byte[] decrypt(byte[] message, Key key) throws Exception {
		return new INICipher().Asymmetric_decrypt(key, "RSA", message);
	}
	
	public static final byte[] decrypt(byte[] message, Key key, String algorithm) throws Exception {	
		return new INICipher().Symmetric_decrypt(key, ivParameterSpec, algorithm, message);
	}
	
	
	/**
	 * Reads an X.509 certificate from the file path and returns only its public key, not the
	 * certificate.
	 */
	public PublicKey genpubkey(String pubkeyfile) {
		try {
	
			return x509CertificateInfo.loadCertificateFromFile(pubkeyfile).getPublicKey();

			
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
		
	}
	public PublicKey genPulicKeyfromPem(String pempubkey) {
		
		X509Certificate xcert = null;
		try {
			
			// Accepts either full PEM text or bare Base64, as parsed by loadCertificate(String).
			xcert = loadCertificate(pempubkey);
			
			
			return xcert.getPublicKey();
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}		
	}
	
	public PublicKey genpubkey(byte[] binpubkey) {
		PublicKey pubkey = null;
		try {
			
			pubkey = x509CertificateInfo.loadCertificate(binpubkey).getPublicKey();
			
			return pubkey;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}		
	}
	
	
	
	public PrivateKey genprivakey(String privfile,String pwd) {
		try {
			
			return INIHandlerKeyPair.loadPrivateKey(privfile, pwd);
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}
	
	public PrivateKey getprivakey(byte[] privkeybyte,String pwd) {
		try {

			return INIHandlerKeyPair.loadPrivateKey(privkeybyte, pwd);

			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
		
	}
	
	public PrivateKey getPrivateKeyfromPem(String pemprivkey,String pwd) {
		
		try {
			
			// A null pwd throws here and is caught, so the method returns null.
			return INIHandlerKeyPair.loadUserPrivateKey(pemprivkey,pwd.toCharArray());
			
					
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}
	
	
	public byte[] RSA_PublicEncrypt(byte[] sk,String pubkeypem) {
		PublicKey publicKey = null;
		INICipher iniCipher = new INICipher();
		
		try {
			// A parse failure is caught inside genPulicKeyfromPem, which then returns null, so
			// this catch sees exceptions from the cipher call.
			publicKey = genPulicKeyfromPem(pubkeypem);
			
		return iniCipher.Asymmetric_encrypt(publicKey, "RSA", sk);
		
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}				
	}
	
	
	public byte[] RSA_PrivateDecryt(byte[] encsk, String privpem,String pwd) {
		PrivateKey privateKey = null;
		INICipher iniCipher = new INICipher();
		
		try {
			privateKey = getPrivateKeyfromPem(privpem, pwd);	
			
		return iniCipher.Asymmetric_decrypt(privateKey, "RSA", encsk);
		}
		catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}
	public X509Certificate loadCertificate(byte[] derCert) throws Exception {
		return x509CertificateInfo.loadCertificate(derCert);
	}
	/**
	 * <HR>
	 * PEM Encoded Form 또는 Base64 형태의 인증서를 파싱하여 X509Certificate로 로드한다.
	 * 
	 * @param pemCert
	 *            PEM 형태로 Base64 Encoding된 인증서
	 * 
	 * @return 인증서
	 * 
	 * @throws java.lang.Exception
	 *             인증서 로드 실패
	 */
	public X509Certificate loadCertificate(String pemCert) throws Exception {
		byte[] rawCert;
		String temp;
		// Requires pemCert to be at least as long as the header, or substring throws and the
		// exception propagates to the caller.
		if (PEM_BEGIN_STR.equals(pemCert.substring(0, PEM_BEGIN_STR.length()))) {
			// Skips one character after the header and stops one before the footer. For
			// "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----", temp is "MIIB".
			temp = pemCert.substring(PEM_BEGIN_STR.length() + 1, pemCert.indexOf(PEM_END_STR) - 1);
			rawCert = Base64Util.decode(temp.getBytes());
		} else {
			// Text without the header is decoded whole as Base64.
			rawCert = Base64Util.decode(pemCert.getBytes());
		}

		// Both branches end in the DER overload, so PEM and bare Base64 parse the same way.
		return loadCertificate(rawCert);
	}
	
	
	/**
	 * Static and independent of the certificate loaders; it decodes PEM public-key text directly.
	 */
	public static PublicKey loadPemRSAPublicKey(String keyString) {
		try {
			
			return INIHandlerKeyPair.decodePemPubKey(keyString);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
		}
	}
	
}
