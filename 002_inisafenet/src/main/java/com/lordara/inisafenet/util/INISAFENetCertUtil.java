package com.lordara.inisafenet.util;

import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.setting.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 인증서 작업을 위한 Util class
 * 
 */
public class INISAFENetCertUtil 
{
	/**
	 * 인증서가 Base64 인코딩된 경우 인증서의 시작 구분자
	 */
	public static final String certBeginString = "-----BEGIN CERTIFICATE-----";
	/**
	 * 인증서가 Base64 인코딩된 경우 인증서의 끝 구분자
	 */
	public static final String certEndString   = "-----END CERTIFICATE-----";
	
	private static Logger logger = Logger.getLogger("com.lordara.inisafenet.util.INISAFECertUtil");

	/**
	 * 인증서 byte데이터를 X509Certificate 객체로 로드
	 * @param cert 인증서 byte array
	 * @return X509Certificate 객체
	 * @throws INISAFENetException
	 */
	public static X509Certificate loadCertificate(byte[] cert) throws INISAFENetException {
		try {
			logger.debug("cert: " + Hex.dumpHex(cert));
			return x509CertificateInfo.loadCertificate(cert);
		} catch (Exception e) {
			logger.error("fail to load cert: " + Hex.dumpHex(cert));
			logger.error(e.getMessage(), e);
			throw new INISAFENetException(e);
		}
	}
	
	/**
	 * 인증서를 URL에서 로드
	 * @param urlStr 인증서 URL
	 * @return X509Certificate 객체
	 * @throws INISAFENetException
	 */
	public static X509Certificate loadCertFromURL(String urlStr)  throws INISAFENetException {
		try {
			logger.debug("urlStr: " + urlStr);
			return x509CertificateInfo.loadCertFromURL(urlStr);
		} catch (Exception e) {
			logger.error("fail to load cert urlStr: " + urlStr , e);
			throw new INISAFENetException(e);
		}
	}
	
	/**
	 * 인증서 파일을 로드
	 * @param cacerts 인증서 파일 
	 * @return X509Certificate 객체
	 * @throws INISAFENetException
	 */
	public static X509Certificate loadCertFromFile(String cacerts) throws INISAFENetException {
		try {
			logger.debug("cacerts: " + cacerts);
			return x509CertificateInfo.loadCertificateFromFile(cacerts);
		} catch (Exception e) {
			logger.error("fail to load cacerts: " + cacerts, e);
			throw new INISAFENetException(e);
		}
	}
	
	/**
	 * X509Certificate를 Base64 인코딩된 String으로 바꾸는 함수
	 * @param cert
	 * @return
	 * @throws INISAFENetException
	 */
	public static String X509CertificateToStr(X509Certificate cert) throws INISAFENetException {
		logger.debug("cert: " + cert);
		byte[] asn1encoded = null;
		byte[] base64encoded = null;
		String certStr = null;
		try {
			// The result is bare Base64 with no BEGIN/END lines. Any failure, including a null
			// cert, is wrapped in INISAFENetException.
			asn1encoded = cert.getEncoded();
			base64encoded = Base64Util.encode(asn1encoded);
			certStr = new String(base64encoded);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new INISAFENetException(e);
		}
		return certStr;
	}

	/**
	 * 서버 인증서를 로딩하는 함수
	 * @param certName
	 * @return
	 * @throws INISAFENetException
	 */
	public static X509Certificate loadX509(String certName) throws INISAFENetException{
		try {
			logger.debug("certName: " + certName);
			return x509CertificateInfo.loadCertificateFromFile(certName);
		} catch(Exception e) {
			logger.error("certName: " + certName);
			logger.error(e.getMessage(), e);
			throw new INISAFENetException(e);
		}
	}
	
	/**
	 * 모듈 내부 사용
	 * Rfc3280Mode가 1이면 설정된 경로 검증 정보를 이용해 인증서 경로를 검증한다.
	 * @param x509
	 * @param prop Rfc3280Mode, CertValidatorPropertiesPath, Category 설정
	 * @throws INISAFENetException
	 */
	public static void validate(X509Certificate x509, Properties prop) throws INISAFENetException {
		// With a null prop nothing is read and the mode stays 0, so the method returns without any
		// check.
		int Rfc3280Mode = 0;
		String CertValidatorPropertiesPath = null;
		String CertValidatorCategory = null;
		boolean result = false;

		if(prop != null) {
			String mode = prop.getProperty("Rfc3280Mode", "0");
			if(mode != null) {
				// A non-numeric value throws NumberFormatException, which is unchecked and is not
				// wrapped in INISAFENetException.
				Rfc3280Mode = Integer.parseInt(mode);
				logger.debug("Rfc3280Mode: " + Rfc3280Mode);
			} else {
				throw new INISAFENetException("Rfc3280Mode is null!");
			}
			
			// Path and category are required whenever prop is non-null, even when the mode is not
			// 1 and they go unused.
			CertValidatorPropertiesPath = prop.getProperty("CertValidatorPropertiesPath");
			if(CertValidatorPropertiesPath != null) {
				logger.debug("CertValidatorPropertiesPath: " + CertValidatorPropertiesPath);
			} else {
				throw new INISAFENetException("CertValidatorPropertiesPath is null!");
			}
			
			// get() reads only this table and ignores default properties. The cast fails if the
			// stored value is not a String.
			CertValidatorCategory = (String)prop.get("Category");
			if(CertValidatorCategory != null) {
				logger.debug("CertValidatorCategory: " + CertValidatorCategory);
			} else {
				throw new INISAFENetException("CertValidatorCategory is null!");
			}
		}
		
		/* 인증기관 경로 버전에 따른 검증 */
		if( Rfc3280Mode == 1 ) { //3280 Mode. CertPath 버전을 이용한 검증
			try {
				
				result = x509CertificateInfo.validate(
						x509
						, CertValidatorPropertiesPath
						, CertValidatorCategory); 
				
				if(!result) {
					logger.error("인증서 경로 검증에 실패했습니다.");
					// The exception thrown here is caught by the block below and replaced by one
					// with the same message. Callers therefore only ever see a throw on failure,
					// never a false result.
					throw new INISAFENetException(" CertPathValidator Exception : server cert path validation is fail.");
				}
			} catch (Exception e) {
				logger.error(" CertPathValidator Exception : server cert path validation is fail.", e);
				throw new INISAFENetException(" CertPathValidator Exception : server cert path validation is fail.");
			}
		}
	}

	/**
	 * 두개의 버전을 이용해 인증서를 검증한다.
	 * 
	 * @param x509
	 * @param propertyMgr
	 * @param CertVerifyDN
	 * @return
	 * @throws INISAFENetException
	 */
	public static boolean validate(
			X509Certificate x509
			, PropertyManager propertyMgr
			, String CertVerifyDN) throws INISAFENetException {
		
		boolean result = false;
		
		/* 인증기관 경로 버전에 다른 검증 */
		if( propertyMgr.isRfc3280Mode() ) { //3280 Mode. CertPath 버전을 이용한 검증
			try {
				
				result = x509CertificateInfo.validate(
						x509
						, propertyMgr.getCertValidatorPropertiesPath()
						, propertyMgr.getCategory()); 
				
				// Unlike the Properties overload, a failed check is reported as false, not thrown.
				// Only exceptions from the validator become INISAFENetException.
				if(!result) {
					logger.error("인증서 경로 검증에 실패했습니다.");
				}
			} catch (Exception e) {
				logger.error(" CertPathValidator Exception : server cert path validation is fail.", e);
				throw new INISAFENetException(" CertPathValidator Exception : server cert path validation is fail.");
			}
		} else { // IssuerDN을 이용한 검증.
			try {
				
				// VerifyCertIssuerDN catches its own exceptions and returns false, so this catch
				// rarely fires.
				result = VerifyCertIssuerDN(x509, CertVerifyDN);
				if(!result)  {
					logger.error("인증서 IssureDN 검증에 실패했습니다.");
				}
			} catch (Exception e) {
				logger.error("CertificateIssuerDN verify Fail!! ", e);
				throw new INISAFENetException("CertificateIssuerDN verify Fail!! ");
			}
		}
		
		return result;
	}

	/**
	 * 설정된 경로에 파일을 쓴다.
	 * 
	 * @param data
	 * @param fileName
	 * @throws Exception
	 */
	public static void writeFile(byte[] data, String fileName) throws Exception {
		logger.debug("data: " + Hex.dumpHex(data));
		logger.debug("fileName: " + fileName);

		FileOutputStream fos = null;

		try {
			// An existing file is truncated and overwritten. Errors from close() are ignored.
			fos = new FileOutputStream(fileName);
			fos.write(data);						
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (fos != null)
					fos.close();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * 설정된 경로에서 파일을 읽는다.
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static byte[] readFile(String fileName) throws Exception {
		logger.debug("fileName: " + fileName);		
		byte[] data = null;
		int size = 0;
		int content = 0;
		File file = null;
		FileInputStream fis = null;

		try {
			file = new File(fileName);
			fis = new FileInputStream(file);				       
			size = fis.available();
			
			if(size > Integer.MAX_VALUE) {
				throw new Exception("파일의 크기가 최대 사이즈를 초과했습니다.input length=" +
			fis.available() + ", IntegerMax length=" + Integer.MAX_VALUE);
			} 
			
			// An empty file gives a zero-length array, not an error. Reading into an empty buffer
			// returns 0, not -1.
			data = new byte[size];
			content = fis.read(data);
			if(content < 0) {
				throw new INISAFENetException("file content not exist. ");
			}
		} catch (FileNotFoundException fnfe) {
			logger.error("파일을 찾을 수 없습니다: " + fileName);
		} catch (Exception e) {
			logger.error("파일 읽기 에러" + fileName);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}

		return data;
	}

	/**
	 * 인증서를 X509Certificate 객체에서 String으로 변환하는 함수
	 * @param cert
	 * @return
	 * @throws IOException
	 * @throws CertificateEncodingException
	 */
	public static String x509CertificateToPem(X509Certificate cert) throws IOException, CertificateEncodingException {
		byte[] asn1encoded = null;
		byte[] base64encoded = null;
		String certStr = null;

		// The output is the same as X509CertificateToStr, but encoding errors propagate unwrapped.
		asn1encoded = cert.getEncoded();
		base64encoded = Base64Util.encode(asn1encoded);
			
		certStr = new String(base64encoded);
		return certStr;
	}

	/**
	 * 모듈 내부 사용
	 * 발급자 DN을 검증한다.
	 * @param cert
	 * @param CertDN
	 * @return
	 * @throws INISAFENetException
	 */
	public static boolean VerifyCertIssuerDN(X509Certificate cert, String CertDN) throws INISAFENetException {
		String oValue = null;
		String[] oValues = null;
		boolean verify = false;
		String DN = null;
		String CertVerifyDN = null;
		CertVerifyDN = CertDN;

		try {
			// Any exception in this block is logged and yields false. A null list or an empty
			// string means no check and returns true.
			DN = cert.getIssuerDN().toString();
			if(CertVerifyDN != null ) {
				if(!CertVerifyDN.equals("")) {
					oValue = getOValue(DN);
					oValues = parse(CertVerifyDN);
					for(int i=0; i<oValues.length;i++) {
						// Matching ignores case but not spaces. "yessign | signkorea" splits into
						// "yessign " and " signkorea", so neither matches "yessign".
						if(oValue.equalsIgnoreCase(oValues[i])) {
							logger.debug("인증서 IssuerDN 검증에 성공했습니다. IssuerDN=[" + DN + "]");
							verify = true;
							break;
						}
					}
				} else {
					/* 검증 통과 */
					verify = true;
				}
				if(!verify) {
					logger.error("설정 파일에서 CertVerifyDN 설정을 확인해주세요. CertVerifyDN=[" + CertVerifyDN + "], cert o=[" + oValue + "]");
					logger.error("예)CertVerifyDN=yessign|signkorea 형식으로 발급자 DN값의 o값을 기입해주세요.");
				}
			} else {
				verify = true;
				logger.info("인증서 CertVerifyDN 검증을 수행하지 않습니다. CertVerifyDN 검증을 수행하기 위해서 설정 파일에 CertVerifyDN 설정을 추가해주세요. ");
				logger.info("예)CertVerifyDN=yessign|signkorea 형식으로 발급자 DN값의 o값을 기입해주세요.");
			}
			
		} catch (Exception e) {
			logger.error("인증서 IssuerDN 검증 시 오류가 발생했습니다. IssuerDN=[" + DN + "], CertVerifyDN=[" + CertVerifyDN + "]", e);
		}
		return verify;
	}
	
	/**
	 * O Value 추출
	 * @param dn
	 * @return
	 */
	public static String getOValue(String dn) {
		String o = "O=";
		String comma = ",";
		int startPos = 0;
		int endPos = 0;
		
		// Takes the first "O=" and stops at the next comma or the end. For example, "CN=CA1,
		// O=yessign, C=KR" gives "yessign"; the +2 skips "O=".
		startPos = dn.indexOf(o);
		endPos = dn.indexOf(comma, startPos);
		if (endPos < 0) endPos = dn.length();

		return dn.substring((startPos+2), endPos);
	}
	
	/**
	 * 발급자 o 값 추출 
	 * @param dn
	 * @return
	 */
	public static String[] parse(String dn) {
		String s1 = "|";
		StringTokenizer sToken = null;
		String key = "";
		String[] ret = null;
		int i = 0;
		int cnt = 0;

		try {
			// StringTokenizer drops empty tokens: "a||b" gives {"a","b"} and "|" gives an empty
			// array. On null input the exception is printed and null is returned.
			sToken = new StringTokenizer(dn, s1);
			cnt = sToken.countTokens();
			ret = new String[cnt];
			while (i < cnt) {
				key = sToken.nextToken();
				ret[i] = key;
				i++;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
