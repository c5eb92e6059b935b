/*
 * Converts cipher names between a dash form such as SEED-CBC and a slash form such as
 * SEED/CBC/PKCS5Padding, and transforms byte data by a named format. cnv, enc_cnv and dec_cnv turn
 * four-character codes into format names and hand the data to cnvData. cnvData dispatches to
 * Base64, hex-plus-URL encoding, Base128Util, ZipUtil or a combined URL and Base64 step. enc_cnv
 * and dec_cnv treat 0-prefixed and 1-prefixed codes alike, while toDecodeRule rewrites a
 * 0-prefixed code into its 1-prefixed form. The static BASE64_LF_FLAG is shared by every Base64
 * encode here.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inisafenet.exception.INISAFENetException;
import com.lordara.inisafenet.logger.NetLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

public class ConvUtil {
	static final NetLogger logger = NetLogger.getLogger(ConvUtil.class);

	/**
	 * Public and mutable: it is passed as the second argument to both Base64Util.encode calls in
	 * cnvData, so changing it affects all later encodes in the process.
	 */
	public static boolean BASE64_LF_FLAG = true;

	/**
	 * Maps 0001, 0010 and 0011 to 1001, 1010 and 1011; any other code is returned unchanged, and a
	 * null code throws from equals.
	 */
	public static String toDecodeRule(String code) {
		logger.debug("encoding code: " + code);

		if(code.equals("0001"))
			code = "1001";
		//URLEncode & Decode
		else if(code.equals("0010"))
			code = "1010";
		//Base64 인코딩시 -> URL인코딩, 디코딩시 -> URL 디코딩, Base64 디코딩
		else if(code.equals("0011"))
			code = "1011";

		logger.debug("decoding code: " + code);
		return code;
	}

	/**
	 * cipher name을 JSSE instance용으로 변환
	 *
	 * @param name cipher name
	 */
	public static String toJCipherName(String name)
	{
		try
		{
			String alg, mode, pad = null;

			logger.debug("input cipher name: " + name);

			// A name with no dash has a single token, so token[1] throws and the catch turns it
			// into a null result.
			String[] token = name.split("-");

			alg = token[0];
			mode = token[1];

			// With three tokens, a numeric middle token is joined to the algorithm (AES-128-CBC
			// gives AES128 and CBC) and a non-numeric one is dropped; with more than three tokens
			// the second token stays the mode.
			if (token.length == 3) {
				if (Pattern.compile("\\d+").matcher(token[1]).matches()) {
					alg += token[1];
				}
				mode = token[2];
			}

			logger.debug("alg: " + alg);
			logger.debug("mode: " + mode);

			// Only OFB and CBC are accepted: OFB becomes OFB128 with no padding and CBC gets
			// PKCS5Padding, so SEED-CBC gives SEED/CBC/PKCS5Padding.
			if (mode.equals("OFB"))
				mode = "OFB128";
			else if (mode.equals("CBC"))
			{
				pad = "PKCS5Padding";
			}
			else
			{
				return null;
			}

			if (pad != null)
				return alg + "/" + mode + "/" + pad;
			else
				return alg + "/" + mode;

		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * JSSE용 알고리즘 이름을 JCrypto용으로 변환한다.
	 *
	 * @param name JSSE용 알고리즘 이름
	 * @return JCrypto용 알고리즘 이름
	 *
	 * <pre>
	 * ex) SEED/CBC/PKCS5Padding -> SEED-CBC
	 * </pre>
	 */
	public static String toCompatibleCipherName(String name)
	{
		try
		{
			String alg, mode;

			logger.debug("input name: " + name);

			// With no slash, index is -1 and substring(0, -1) throws, so the catch returns null;
			// without a second slash the mode runs to the end of the name, as in SEED/OFB128.
			int index = name.indexOf('/');
			int index2 = name.indexOf('/', index + 1);

			if (index2 == -1)
				index2 = name.length();

			alg = name.substring(0, index);

			logger.debug("alg: " + alg);

			mode = name.substring(index + 1, index2);

			logger.debug("mode: " + mode);

			// Anything after the second slash, such as the padding, is discarded; OFB128 maps back
			// to OFB, so SEED/OFB128 gives SEED-OFB.
			if (mode.equals("OFB128"))
				mode = "OFB";
			else if (!mode.equals("CBC"))
			{
				return null;
			}

			return alg + "-" + mode;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 *
	 * @param format 데이터 포맷
	 * @param data 데이터
	 */
	public static byte[] cnv(String format, byte[] data) throws INISAFENetException{

		logger.debug("format: " + format);
		logger.debug("data: " + Hex.dumpHex(data));

		// Here the first character chooses the direction: 0001 encodes and 1001 decodes Base64.
		// Unlisted values, including format names like ZIP, reach cnvData as they are.
		if(format.equals("0000")) format = "NONE";
		else if(format.equals("0001")) format = "ENCBASE64";
		else if(format.equals("1001")) format = "DECBASE64";
		//URLEncode & Decode
		else if(format.equals("0010")) format = "ENCURL";
		else if(format.equals("1010")) format = "DECURL";

		return cnvData(format, data);
	}

	/**
	 *
	 * @param format 데이터 포맷
	 * @param data 데이터
	 * @return 컨버젼 된 데이터
	 * @throws INISAFENetException
	 */
	public static byte[] enc_cnv(String format, byte[] data) throws INISAFENetException{

		logger.debug("format: " + format);
		logger.debug("data: " + Hex.dumpHex(data));

		// An unlisted value goes to cnvData unchanged and fails there unless it is already a
		// format name.
		if(format.equals("0000") || format.equals("1000")) format = "NONE";
		else if(format.equals("1001") || format.equals("0001")) format = "ENCBASE64";
		//URLEncode & Decode
		else if(format.equals("1010") || format.equals("0010")) format = "ENCURL";
		//base64인코딩시 URL인코딩 및 base64 인코딩 처리
		else if(format.equals("1011") || format.equals("0011")) format = "ENCURLBASE64";

		return cnvData(format, data);
	}

	/**
	 *
	 * @param format 데이터 포맷
	 * @param data 데이터
	 * @return 컨버젼 된 데이터
	 * @throws INISAFENetException
	 */
	public static byte[] dec_cnv(String format, byte[] data) throws INISAFENetException{

		logger.debug("format: " + format);
		logger.debug("data: " + Hex.dumpHex(data));

		// Mirrors enc_cnv, with each code mapped to the decoding counterpart.
		if(format.equals("0000") || format.equals("1000")) format = "NONE";
		else if(format.equals("1001") || format.equals("0001")) format = "DECBASE64";
		//URLEncode & Decode
		else if(format.equals("1010") || format.equals("0010")) format = "DECURL";
		//base64디코딩시 URL디코딩 및 base64 디코딩 처리
		else if(format.equals("1011") || format.equals("0011")) format = "DECURLBASE64";

		return cnvData(format, data);
	}

	/**
	 *
	 * @param format 데이터 포맷
	 * @param data 데이터
	 * @return 컨버젼 된 데이터
	 * @throws INISAFENetException
	 */
	public static byte[] cnvData(String format, byte[] data) throws INISAFENetException{
		// NONE returns the same array it was given.
		byte[] ret = null;

		if(format.equals("NONE")) {
			ret = data;
		} else if (format.equals("ENCBASE64")) {

			try {
				// An IOException here is only logged, so the method returns null, while decoding
				// failures are rethrown as INISAFENetException.
				ret = Base64Util.encode(data, BASE64_LF_FLAG);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}

		} else if (format.equals("DECBASE64")) {
			try {
				ret = Base64Util.decode(data);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new INISAFENetException(e);
			}

		} else if (format.equals("ENCURL")) {
			//데이타를 URLEncode
			try {
				// The bytes are first rendered as text by Hex.dumpHex, and that text is
				// URL-encoded as UTF-8; getBytes then uses the platform default charset. DECURL
				// undoes this with URLDecoder and Hex.parseHexaString.
				ret = URLEncoder.encode(Hex.dumpHex(data), "utf-8").getBytes();
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}

		} else if (format.equals("DECURL")) {
			//데이타를 URLDecode
			try {
				ret = Hex.parseHexaString(URLDecoder.decode(new String( data ), "utf-8"));
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new INISAFENetException(e);
			}
		} else if (format.equals("ENCBASE128")) {
			// Base128Util.encode throws IllegalArgumentException for inputs over 16383 bytes, and
			// it propagates unwrapped.
			ret = Base128Util.encode(data);
		} else if (format.equals("DECBASE128")) {
			ret = Base128Util.decode(data);
		} else if (format.equals("ZIP")) {
			ZipUtil cp = new ZipUtil();
			ret = cp.zipData(data);
		} else if (format.equals("UNZIP")) {
			ZipUtil cp = new ZipUtil();
			ret = cp.unZipData(data);
		} else if(format.equals("ENCURLBASE64")){
			//데이타를 Base64 인코딩 후 URL인코딩
			byte[] base64encoded = null;
			try {
				// Base64 comes first and URL encoding second, so characters such as + and / in the
				// Base64 text are escaped.
				base64encoded = Base64Util.encode(data, BASE64_LF_FLAG);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}

			try {
				ret = URLEncoder.encode(new String(base64encoded), "utf-8").getBytes();
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}

		}  else if(format.equals("DECURLBASE64")){
			//데이타를 URL디코딩 후 Base64 디코딩
			byte[] base64encoded = null;

			try {
				// Reverses ENCURLBASE64: URL-decode to the Base64 text, then Base64-decode it.
				base64encoded = URLDecoder.decode(new String(data), "utf-8").getBytes();
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}

			try {
				ret = Base64Util.decode(base64encoded);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new INISAFENetException(e);
			}
		} else {
			// Any other format name ends here with error code NE_9999.
			throw new INISAFENetException("[" + format +
					"]는 지원되지 않는 포맷입니다.", "NE_9999");
		}

		return ret;
	}

	/**
	 * The result has the key's length; security must be at least as long or an
	 * ArrayIndexOutOfBoundsException is thrown, and any extra security bytes are ignored.
	 */
	static public byte[] XOR(byte[] key, byte[] security)
    {
        byte[] result = new byte[key.length];
        for(int i=0; i<key.length; i++)
        {
            result[i] = (byte)(key[i] ^ security[i]);
        }
        return result;
    }
	public ConvUtil() {
		super();
	}

	/**
	 * This and the following TypeConvert methods each return their argument unchanged.
	 */
	public String StringTypeConvert(String convert) {
		return convert;
	}

	public byte[] byteTypeConvert(byte[] convert) {
		return convert;
	}

	public boolean booleanTypeConvert(boolean convert) {
		return convert;
	}

	public int intTypeConvert(int convert) {
		return convert;
	}

	public InputStream InputStreamTypeConvert(InputStream convert) {
		return convert;
	}

	public PrivateKey PrivateKeyTypeConvert(PrivateKey convert) {
		return convert;
	}

	public X509Certificate X509CertificateTypeConvert(X509Certificate convert) {
		return convert;
	}

	/**
	 * Prints ARIA/CBC/PKCS5Padding, SEED/OFB128 and SEED/CBC/PKCS5Padding, then SEED-CBC, SEED-OFB
	 * and AES-OFB.
	 */
	public static void main(String args[]) throws Exception {
		System.out.println(ConvUtil.toJCipherName("ARIA-CBC"));
		System.out.println(ConvUtil.toJCipherName("SEED-OFB"));
		System.out.println(ConvUtil.toJCipherName("SEED-CBC"));
		System.out.println(ConvUtil.toCompatibleCipherName("SEED/CBC/PKCS5Padding"));
		System.out.println(ConvUtil.toCompatibleCipherName("SEED/OFB128"));
		System.out.println(ConvUtil.toCompatibleCipherName("AES/OFB128"));
	}
}
