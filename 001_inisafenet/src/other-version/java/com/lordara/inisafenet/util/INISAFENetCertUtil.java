/*
 * Wraps certificate handling around a core X.509 helper: loading certificates from bytes, a URL or
 * a file, turning them into Base64 text, and checking them. The two validate methods are the
 * decision points: when RFC 3280 mode is on they delegate certificate-path validation to the
 * helper; otherwise the second one checks the issuer's O value against a '|'-separated allow list.
 * That check uses getOValue and parse. The remaining methods read and write raw files and log
 * inputs at debug level. All state is static: the logger and two PEM marker constants.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.INISAFECore;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.LogUtil;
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
import java.net.MalformedURLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 인증서 관련 유틸리티
 */
public class INISAFENetCertUtil {
	/**
	 * BEGIN STRING
	 */
	static public final String certBeginString = "-----BEGIN CERTIFICATE-----";
	/**
	 * END STRING
	 */
	static public final String certEndString   = "-----END CERTIFICATE-----";
	/**
	 * logger
	 */
	private static Logger logger = Logger.getLogger("com.lordara.inisafenet.util.INISAFECertUtil");
	
	/**
	 * 인증서 로드
	 * @param cert 인증서(byte형)
	 * @return java로 정의된 인증서
	 * @throws Exception
	 */
	public static X509Certificate loadCertificate(byte[] cert) throws Exception 
    {
        
        try{
    		// The whole certificate is hex-dumped at debug level before the helper parses it.
    		logger.debug("cert: "+Hex.dumpHex( cert ));
    		return x509CertificateInfo.loadCertificate(cert);
        }catch(Exception e){
    		logger.error("fail to load cert: "+Hex.dumpHex( cert ));
			LogUtil.writeStackTrace(logger, e);
			// The caller gets a new Exception holding only the original's toString text, not the
			// original exception as its cause.
			throw new  Exception(e.toString());
        } 
    }
	
   /**
    * URL로부터 인증서 로딩
    * @param urlStr URL문자열
    * @return java로 정의된 인증서
    * @throws MalformedURLException
    * @throws IOException
    */
   public static X509Certificate loadCertFromURL(String urlStr ) 
   throws MalformedURLException, IOException
   {
       try { 
    	   logger.debug("urlStr: "+urlStr);
    	   return x509CertificateInfo.loadCertFromURL(urlStr);
       } catch (Exception e) {
    	   logger.error("fail to load cert urlStr: "+urlStr, e);
    	   LogUtil.writeStackTrace(logger, e);
    	   // Any failure, including a bad URL, is logged and becomes null rather than an
    	   // exception, so callers must check for null.
    	   return null;
       } 
       
 
    }
   
   /**
    * 인증서 파일로부터 Java 인증서 로드
    * @param cacerts 인증서 파일
    * @return java로 정의된 인증서
    * @throws IOException
    * @throws FileNotFoundException
    */
   public static X509Certificate loadCertFromFile(String cacerts) throws IOException,
	FileNotFoundException
   {
       try {
    	   logger.debug("cacerts: "+cacerts);
    	   return x509CertificateInfo.loadCertificateFromFile(cacerts);
       }catch (Exception e) {
    	   logger.error("fail to load cacerts: "+cacerts, e);
    	   LogUtil.writeStackTrace(logger, e);
    	   // As with the URL loader, every failure comes back as null after logging.
    	   return null;
       }
       
   }
   
   /**
    * 인증서를 base64인코딩
    * @param cert 자바에서 사용하는 인증서
    * @return base64 인코딩된 후의 것
    * @throws IOException
    * @throws MalformedURLException
    * @throws Exception
    */
   public static String X509CertificateToStr(X509Certificate cert) 
   throws IOException, MalformedURLException, Exception {
   		logger.debug("cert: "+cert);
		byte[] asn1encoded = null;
		byte[] base64encoded = null;
		String certStr = null;
	
		try {
			asn1encoded = cert.getEncoded();
			// The DER encoding is Base64-encoded and turned into a String with the platform
			// default charset. The result has no BEGIN/END marker lines from the constants above.
			base64encoded = Base64Util.encode(asn1encoded);
			certStr = new String(base64encoded);
		} catch (Exception e2) {
			LogUtil.writeStackTrace( logger, e2 );
			throw new Exception(e2.toString());
		}		
	return certStr;
		
    }
   
   /**
    * 인증서 로드
    * @param certName 인증서 파일명
    * @return X509로 로딩된 인증서 반환
    */
   public static X509Certificate loadX509(String certName ) 
   {   
		try {
			logger.debug("certName: "+certName);
			// Same load as loadCertFromFile, but this method declares no exceptions; both catch
			// branches log the name and return null.
			return x509CertificateInfo.loadCertificateFromFile(certName);
		} catch (IOException e1) {
			logger.error("certName: "+certName);
			LogUtil.writeStackTrace(logger, e1);
			return null;
		} catch (Exception e) {
			logger.error("certName: "+certName);
			LogUtil.writeStackTrace(logger, e);
			return null;
		}
   }
   
   /**
    * 인증서 검증
    * @param x509 X509로 설정된 cert
    * @param prop 
    * @throws INISAFENetException
    */
   public static void validate( X509Certificate x509, Properties prop ) throws INISAFENetException
   {	
		// When prop is null these defaults stay, so mode 0 means validation is skipped and the
		// method simply returns.
		int Rfc3280Mode = 0;
		String CertValidatorPropertiesPath = null;
		String CertValidatorCategory = null;
		
	   if( prop != null )
	   {
		  // A missing key reads as "0"; a non-numeric value makes parseInt throw
		  // NumberFormatException out of this method.
		  String mode = prop.getProperty("Rfc3280Mode", "0");
		  if( mode == null )
		  {
			  throw new INISAFENetException("Rfc3280Mode is null!");
		  }
		  else
			  Rfc3280Mode = Integer.parseInt(mode );
		  logger.debug("Rfc3280Mode: "+Rfc3280Mode);
		  
		  // Path and category are both required whenever prop is given, even when the mode turns
		  // out to be 0.
		  CertValidatorPropertiesPath = prop.getProperty("CertValidatorPropertiesPath");
		  if( CertValidatorPropertiesPath == null )
		  {
			  throw new INISAFENetException("CertValidatorPropertiesPath is null!");
		  }
		  
		  logger.debug("CertValidatorPropertiesPath: "+CertValidatorPropertiesPath);
		  
		  CertValidatorCategory = (String) prop.get("Category");
		  if( CertValidatorCategory == null )
		  {
			  throw new INISAFENetException("CertValidatorCategory is null!");
		  }
		  
		  logger.debug("CertValidatorCategory: "+CertValidatorCategory);
	   }
	   
	   boolean result = false;
	   
	   // Only the value 1 turns on path validation; any other number, such as 2, returns without
	   // checking.
	   if( Rfc3280Mode == 1)
	   {
		   try { 	
			   result = x509CertificateInfo.validate(x509, CertValidatorPropertiesPath, CertValidatorCategory);
		 	
			   if( !result )
			   {
				   logger.error("인증서 경로 검증에 실패했습니다.");
				   // This exception is caught by the catch below and thrown again with the same
				   // message, so a false result and an error reach the caller the same way.
				   throw new INISAFENetException(" CertPathValidator Exception : server cert path validation is fail.");
			   }
		   }
		   catch( Exception e )
		   {
			   logger.error(" CertPathValidator Exception : server cert path validation is fail.", e);
			   LogUtil.writeStackTrace(logger, e);
			   
			   throw new INISAFENetException(" CertPathValidator Exception : server cert path validation is fail.");
		   }
	   }
   }
   
   /**
    * 인증서 검증
    * @param x509 X509 타입
    * @param propertyMgr 설정
    * @param CertVerifyDN
    * @return 결과 반환
    * @throws INISAFENetException
    */
   public static boolean validate( X509Certificate x509, PropertyManager propertyMgr, String CertVerifyDN ) throws INISAFENetException
   {	
	   boolean result = false;
	   
	   // Unlike the Properties version, a failed check here gives false; only an error during
	   // checking throws.
	   if( propertyMgr.isRfc3280Mode() )
	   {
		   try {
			   result = x509CertificateInfo.validate(x509, propertyMgr.getCertValidatorPropertiesPath(), propertyMgr.getCategory());
			   if( !result )
			   {
				   logger.error("인증서 경로 검증에 실패했습니다.");
			   }
		   } catch (Exception e) {
			   logger.error(" CertPathValidator Exception : server cert path validation is fail.", e);
			   LogUtil.writeStackTrace(logger, e);
			   
			   throw new INISAFENetException(" CertPathValidator Exception : server cert path validation is fail.");
		   }
	   }
	   
	   else
	   {
		   try{
			   // When RFC 3280 mode is off, the check falls back to matching the issuer's O value
			   // against CertVerifyDN.
			   result = INISAFENetCertUtil.VerifyCertIssuerDN(x509, CertVerifyDN);
			   
			   if( !result )
			   {
				   logger.error("인증서 IssureDN 검증에 실패했습니다.");
			   }
		   }catch(Exception e) {
			   logger.error("CertificateIssuerDN verify Fail!! ",e );
			   LogUtil.writeStackTrace(logger, e);

			   throw new INISAFENetException("CertificateIssuerDN verify Fail!! ");
		   }
	  }
	   
	   return result;
   }
   
   
   /**
    * CertificateFactory를 가져옴
    * @return factory 반환
    * @throws Exception
    */
   private static CertificateFactory getCertificateFactory() throws Exception
   {
	   
	   CertificateFactory certFactory = null; 
	   
	   // The X.509 factory comes from the provider the core library names, not from the JVM
	   // default.
	   certFactory = CertificateFactory.getInstance("X.509", INISAFECore.getProviderName());
	   
	   return certFactory;
   }
   
   /**
    * 파일을 쓰기
    * @param data byte data
    * @param fileName 파일명
    * @throws Exception
    */
   public static void writeFile(byte[] data, String fileName) throws Exception
   {
	   logger.debug("data: "+Hex.dumpHex(data));
	   logger.debug("fileName: "+fileName);
	   
	   FileOutputStream fos = null;
	   
	   try {
			// An existing file is truncated and overwritten. The stream is closed in finally, and
			// errors on close are ignored.
			fos = new FileOutputStream(fileName);
			fos.write(data);
	   } catch (Exception e) {
			// The stack trace goes to standard error and the original exception is thrown again
			// unchanged.
			e.printStackTrace();
			throw e;
	   } 
	   finally {
		   try {if (fos != null) fos.close();} catch (Exception ignored) {}
	   }
   }
   
   
   /**
    * 파일 읽기
    * @param fileName 파일명
    * @return byte Data
    * @throws Exception
    */
   public static byte[] readFile( String fileName) throws Exception
   {
       logger.debug("fileName: "+fileName);
	   
	   byte[] data = null;
	   int size = 0;
	   
	   File file = null;
	   FileInputStream fis = null;
	   
	   try {

		   file = new File(fileName);
		   fis = new FileInputStream(file);

		   /*
		    * 파일 크기가 Integer.MAX_VALUE 초과시 예외 처리
		    */
		   size = fis.available();
		   if (size > Integer.MAX_VALUE) 
			   throw new Exception("파일의 크기가 최대 사이즈를 초과했습니다."
			   + "input length=" + fis.available() + ", IntegerMax length="	+ Integer.MAX_VALUE);

		   // The buffer is sized from available(). For an empty file size is 0, read returns 0
		   // rather than -1, and an empty array is returned.
		   data = new byte[size];
		   int content = fis.read(data);

		   //파일 존재 유무 확인
		   if (content < 0){  
			   throw new INISAFENetException("file content not exist. ");
		   }
		   
	   } catch (java.io.FileNotFoundException fnfe) {
		   // Errors are logged, never thrown. A missing file leaves data null, so null is
		   // returned; an exception raised after the array was allocated still returns that array.
		   logger.error("파일을 찾을 수 없습니다: " + fileName);
	   } catch (Exception e) {
		   logger.error("파일 읽기 에러" + fileName);
		   LogUtil.writeStackTrace(logger, e);
	   } finally {
		   try {if (fis != null) fis.close();} catch (Exception ignored) {}
	   }
	   return data;
   }
   
   
   /**
    * 인증서 base64 인코딩
    * @param cert X509포맷내 인증서
    * @return base64 인코딩 처리 후의 인증서 return
    * @throws IOException
    * @throws CertificateEncodingException
    */  
   
   public static String x509CertificateToPem(X509Certificate cert) 
	throws IOException, CertificateEncodingException 
   {
	   byte[] asn1encoded = null;
	   byte[] base64encoded = null;
	   
	   // Same encoding as X509CertificateToStr, but encoding errors propagate directly without
	   // logging.
	   asn1encoded = cert.getEncoded();
	   base64encoded = Base64Util.encode(asn1encoded);
	   String certStr = new String(base64encoded); 
	   
	   return certStr;
   }
   
   /**
    * 'o'값 체크
    * @param cert 인증서
    * @param CertDN '|'로 구분된 허용 발급자 o값 목록
    * @return 생성한 judge값 반환, 상위 메소드에서 참고 할 수 있도록 함.
    * @throws INISAFENetException
    */
   public static boolean VerifyCertIssuerDN (X509Certificate cert, String CertDN) throws INISAFENetException{
		String oValue = null;
		String[] oValues = null;
		boolean verify = false;
		String DN = null;
		String CertVerifyDN = null;
		
		CertVerifyDN = CertDN;
		
		try {
			DN = cert.getIssuerDN().toString();
			
			if( CertVerifyDN != null)
	        {
	             
	             // An empty setting accepts any issuer, just like an unset one.
	             if(CertVerifyDN.equals("") ==false)
	             {	   // 인증서 ○값 검증. 	     	
					oValue = getOValue(DN);
					oValues = parse(CertVerifyDN);
					 
					 // The match ignores case. Example: issuer "CN=CA1, O=ExampleCA, C=KR" with
					 // setting "foo|exampleca" gives oValue "ExampleCA", which matches the second
					 // token, so verify is true.
					 for(int i=0; i < oValues.length; i++){
						 if(oValue.equalsIgnoreCase(oValues[i])){
							 logger.debug("인증서 IssuerDN 검증에 성공했습니다. IssuerDN=[" + DN + "]");
							 verify = true;
							 break;
						 }
					 }
					 
	             }
	             else
	             {	
	            	verify = true;	 
	             }
	        
			
				 if(!verify){		     
				     logger.error("설정 파일에서 CertVerifyDN 설정을 확인해주세요. CertVerifyDN=[" + CertVerifyDN + "]");		  
				     logger.error("예)CertVerifyDN=yessign|signkorea 형식으로 발급자 DN값의 o값을 기입해주세요.");			
				 }				
			}
			else
	        {
	        	// 인증서 ○ 값 검증을 수행하지 않을 경우.		
				verify = true;
				
				logger.info("인증서 CertVerifyDN 검증을 수행하지 않습니다. CertVerifyDN 검증을 수행하기 위해서 설정 파일에 CertVerifyDN 설정을 추가해주세요. ");
		        logger.info("예)CertVerifyDN=yessign|signkorea 형식으로 발급자 DN값의 o값을 기입해주세요.");
	        }
		} catch (Exception e) {
			// An exception here, for example from getOValue on a DN without a comma after O, is
			// logged. verify is still false, so false is returned.
			logger.error("인증서 IssuerDN 검증 시 오류가 발생했습니다. IssuerDN=[" + DN +"], CertVerifyDN=[" + CertVerifyDN + "]");
			LogUtil.writeStackTrace(logger, e);
		}
		
		return verify;
	}
   
   
	/**
	 * 'O' 값 검색
	 * @param dn 입력된 문자열
	 * @return 찾아진 O값
	 */
	public static String getOValue(String dn) {		
		 String o = "O=";
		 String comma = ",";
		 
		 int startPos = 0;
		 int endPos = 0;
		 
		 // Takes the first "O=" and reads up to the next comma. For "CN=CA1, O=ExampleCA, C=KR"
		 // the text after the two-character key up to ", C" gives "ExampleCA". If O is the last
		 // attribute, endPos is -1 and substring throws StringIndexOutOfBoundsException.
		 startPos = dn.indexOf(o);
		 endPos	= dn.indexOf(comma, startPos);
		 
		return dn.substring(startPos+2, endPos);
	}
    
	/**
	 * '|'로 구분된 문자열 분리
	 * @param dn
	 * @return 배열값 반환
	 */
	
	public static String[] parse(String dn){
		String s1 = "|";
		StringTokenizer sToken = null;
		String key = "";	
		String[] ret = null;
		int i = 0;	
		int cnt = 0;	
	    try{    
	    	// StringTokenizer drops empty tokens: "a||b" gives ["a","b"] and "" gives a
	    	// zero-length array. A null dn throws inside the try, and the method returns null.
	    	sToken = new StringTokenizer( dn, s1);	   	  	    	
	    	cnt = sToken.countTokens();	    	
	        ret=new String[cnt];
	    	
	    	while(i<cnt){
		    	key=sToken.nextToken();
		    	ret[i] = key ;		    	
		    	++i;
	    	}	    	
	    }catch(Exception e){	
	    	e.printStackTrace();
	    }	    
	    
	    return ret;
	}
   
}
