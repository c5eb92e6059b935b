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

/**
 * RSA 관련 유틸리티 클래스
 */
public class RSACipher {
 private static String INITIAL_VECTOR = "INISAFE NETWORK.";
 private static IvParameterSpec ivParameterSpec = new IvParameterSpec(INITIAL_VECTOR.getBytes());

     /** Begin PEM */
  public static final String PEM_BEGIN_STR = "-----BEGIN CERTIFICATE-----";
  
  /** End PEM */
  public static final String PEM_END_STR   = "-----END CERTIFICATE-----";

  /** private key session key */
  public static final String DEFAULT_PRIVATE_KEY_SESSION_KEY_ALG = "DESede";

    /**
     * RSA로 암호화
     */
    public static final byte[] encrypt(byte[] message, Key key) throws Exception {
        return new INICipher().Asymmetric_encrypt(key, "RSA", message);
    }

    /**
     * 지정한 알고리즘으로 암호화
     */
    public static final byte[] encrypt(byte[] message, Key key, String algorithm) throws Exception {
        return new INICipher().Symmetric_encrypt(key, ivParameterSpec , algorithm, message);
    }

    /**
     * RSA로 복호화
     */
    public static final byte[] decrypt(byte[] message, Key key) throws Exception {
        return new INICipher().Asymmetric_decrypt(key, "RSA", message);
    }

    /**
     * 지정한 알고리즘으로 복호화
     */
    public static final byte[] decrypt(byte[] message, Key key, String algorithm) throws Exception {
        return new INICipher().Symmetric_decrypt(key, ivParameterSpec , algorithm, message);
    }

    /**
	 * 암호화용 PublicKey 생성
	 */
	public PublicKey genpubkey(String pubkeyfile){
		try{
			return x509CertificateInfo.loadCertificateFromFile(pubkeyfile).getPublicKey();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * PEM 포맷의 암호화용 PublicKey 생성
	 */
	public PublicKey genPulicKeyfromPem(String pempubkey){
		X509Certificate xcert = null;
		PublicKey pubkey =  null;
		try{
			xcert = loadCertificate(pempubkey);
			pubkey = xcert.getPublicKey();
			return xcert.getPublicKey();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 암호화용 PublicKey 생성
	 */
	public PublicKey genpubkey(byte[] binpubkey){
		PublicKey pubkey =  null;
		try{
			pubkey = x509CertificateInfo.loadCertificate(binpubkey).getPublicKey();
			return pubkey;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 복호화를 위한 privatekey 생성
	 */
	public PrivateKey genprivakey(String privfile, String pwd){
		try{
			return INIHandlerKeyPair.loadPrivateKey(privfile, pwd);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 복호화를 위한 privatekey 생성
	 */
	public PrivateKey getprivakey(byte[] privkeybyte, String pwd){
		try{
			return INIHandlerKeyPair.loadPrivateKey(privkeybyte, pwd);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 복호화를 위한 PrivateKey 생성
	 */
	public PrivateKey getPrivateKeyfromPem(String pemprivkey, String pwd){
		try{
			return INIHandlerKeyPair.loadUserPrivateKey(pemprivkey, pwd.toCharArray());
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * 공개키로 암호화
	 */
	 public byte[] RSA_PublicEncrypt(byte[] sk, String pubkeypem){
	 	PublicKey publicKey = null;
	 	INICipher iniCipher = new INICipher();
	 	try{

	 		publicKey = genPulicKeyfromPem(pubkeypem);
			return iniCipher.Asymmetric_encrypt(publicKey, "RSA", sk);

	 	}catch(Exception e){
	 		e.printStackTrace();
	 	}
	 	return null;
	 }

	 /**
	  * 개인키로 복호화
	  */
	 public byte[] RSA_PrivateDecryt(byte[] encsk, String privpem, String pwd){
	 	PrivateKey privateKey = null;
	 	INICipher iniCipher = new INICipher();
	 	try{
	 		privateKey =  getPrivateKeyfromPem(privpem, pwd);
	 		return iniCipher.Asymmetric_decrypt(privateKey, "RSA", encsk);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 	}
	 	return null;
	 }

	/**
	 * Byte형 인증서를 X509Certificate형으로 변경
	 *
	 * @param derCert DER 인코딩된 인증서를 byte[]형으로 받는다.
	 * @return 인증서 객체를 반환
	 */
	public X509Certificate loadCertificate(byte[] derCert) throws Exception {
		return x509CertificateInfo.loadCertificate(derCert);
	}


	/**
	 * PEM 형 인증서를 X509Certificate형으로 변경
	 *
	 * @param pemCert PEM 인코딩된 인증서를 String형으로 받는다.
	 * @return 인증서 객체를 반환
	 */
	public X509Certificate loadCertificate(String  pemCert) throws Exception {

        byte[] rawCert = null;

        if (PEM_BEGIN_STR.equals(pemCert.substring(0, PEM_BEGIN_STR.length()))) {
            String temp = pemCert.substring(PEM_BEGIN_STR.length() + 1,
                                            pemCert.indexOf(PEM_END_STR) - 1);
            rawCert = Base64Util.decode(temp.getBytes());
        } else {
            rawCert = Base64Util.decode(pemCert.getBytes());
        }
        return loadCertificate(rawCert);
    }

    /**
     * PEM 형태의 Key를 Java Security의 Public Key형으로 변경 한다
     * @param 	keyString PEM 형태의 공개키 문자열
     * @return  만들어진 공개키, 실패 시 null
     */
    public static PublicKey loadPemRSAPublicKey(String keyString){
        try {
            PublicKey publicKey = null;
            publicKey = com.lordara.core.crypto.INIHandlerKeyPair.decodePemPubKey(keyString);
            return publicKey;
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
        }
    }
}
