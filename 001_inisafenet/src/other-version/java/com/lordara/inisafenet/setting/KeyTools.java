/*
 * Static helpers for reading and writing raw key files, loading RSA public keys, private keys and
 * X.509 certificates from paths, and comparing or hex-dumping them by their encoded bytes. The
 * loaders check that the file exists, then try several decoders in turn and return null instead of
 * throwing when all of them fail. readFile feeds the public and raw private key paths, while
 * getEncoded turns null into an empty array so that diff and hexdump can work on missing objects.
 * getKey reads byte arrays out of an untyped key map in the same null-tolerant way.
 */
package com.lordara.inisafenet.setting;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.util.FileUtil;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafenet.util.ASN1Util;
import com.lordara.paccel.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.paccel.rsa.RSAPublicKeyImpl;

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
import java.util.HashMap;

public class KeyTools
{
	/**
	 * Shared by the file helpers and the key loaders to log failures at error level.
	 */
	private static Logger logger = Logger.getLogger(KeyTools.class);

	public static void backup(String path)
	{
		// A missing path is a silent no-op, so callers need no existence check first.
		if (!new File(path).exists())
			return;

		FileUtil.backupFile(path);
	}

	/** 파일을 생성한다. */
	public static void writeFile(String path, byte[] res) throws IOException
	{
		FileOutputStream fOut = null;
		try
		{
			File file = new File(path);
			if (file.exists())
				file.delete();
			file.createNewFile();

			fOut = new FileOutputStream(file);
			fOut.write(res);
			fOut.flush();
		}
		catch (Exception e)
		{
			logger.error("File write Fail : " + path);
			LogUtil.writeStackTrace(logger, e);
			// The caller still sees the failure after it is logged, and the finally block closes
			// the stream either way.
			throw e;
		}
		finally
		{	
			if (fOut != null)
			{
				try
				{
					// Errors on close are ignored so they cannot hide the result or the first
					// exception.
					fOut.close();
				}
				catch (Exception ec)
				{
				}
			}
		}
	}

	/** 파일을 읽는다. */
	public static byte[] readFile(String path)
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		FileInputStream fIn = null;
		// Reads in 1024-byte chunks until read returns a negative count at end of file.
		byte[] buf = new byte[1024];
		int len = 0;
		try
		{
			fIn = new FileInputStream(new File(path));
			while (true)
			{
				len = fIn.read(buf);
				if (len < 0) break;

				bout.write(buf, 0, len);
			}
		}
		catch (Exception e)
		{
			// The failure is logged but not thrown: the method returns the bytes collected so far,
			// which may be an empty array, and never null.
			logger.error("File read Fail : " + path);
			LogUtil.writeStackTrace(logger, e);
		}
		finally
		{
			if (fIn != null)
			{
				try
				{
					fIn.close();
				}
				catch (Exception ec)
				{
				}
			}
		}
		return bout.toByteArray();
	}

	/** 공개키를 읽는다. */
	public static PublicKey loadPublicKey(String path)
	{
		try
		{
			File file = new File(path);
			if (!file.exists())
				return null;

			byte[] keyBytes = readFile(path);
			// Both an empty file and a failed read arrive here as a zero-length array and give
			// null.
			if (keyBytes.length == 0)
				return null;

			try
			{
				return new RSAPublicKeyImpl(keyBytes);
			}
			catch (Exception e)
			{
				// Runs only when the RSAPublicKeyImpl constructor rejects the bytes; an exception
				// here reaches the outer catch and gives null.
				return ASN1Util.decodeRSAPublicKey(keyBytes);
			}
		}
		catch(Exception e)
		{
			logger.error("Fail to load PublicKey - " + e.getMessage(), e);
			return null;
		}
	}

	/** 개인키를 읽는다. */
	public static PrivateKey loadPrivateKey(String path, String passwd)
	{
		if (!new File(path).exists())
			return null;

		try
		{
			// Four decoders are tried in order: this call, the PEM variant, RSAPrivateCrtKeyImpl,
			// then ASN1Util. Only the first two use passwd. Each failed step except the third is
			// logged.
			return INIHandlerKeyPair.loadPrivateKey(path, passwd);
		}
		catch (Exception e)
		{
			logger.error("Fail to load PrivateKey - " + e.getMessage(), e);

			try
			{
				return INIHandlerKeyPair.loadPrivateKeyOfPEM(path, passwd);
			}
			catch (Exception e1)
			{
				logger.error("Fail to load PrivateKey[PEM] - " + e1.getMessage(), e1);

				try
				{
					byte[] keyBytes = readFile(path);
					// An unreadable or empty file stops the chain with null.
					if (keyBytes.length == 0)
						return null;

					try
					{
						return new RSAPrivateCrtKeyImpl(keyBytes);
					}
					catch (Exception ex)
					{
						return ASN1Util.decodeRSAPrivateKey(keyBytes);
					}
				}
				catch (Exception e2)
				{
					logger.error("Fail to load PrivateKey - " + e2.getMessage(), e2);
					return null;
				}
			}
		}
	}

	/** 인증서를 읽는다. */
	public static X509Certificate loadCertificate(String path)
	{
		try
		{
			File file = new File(path);
			if (!file.exists())
				return null;

			return x509CertificateInfo.loadCertificateFromFile(path);
		}
		catch(Exception e)
		{
			// Unlike the key loaders, a failure here is not logged.
			return null;
		}
	}

	/** 개인키를 추출한다. */
	public static byte[] getEncoded(PrivateKey key)
	{
		// Null maps to an empty array, so two null keys encode the same.
		if (key == null)
			return new byte[0];

		return key.getEncoded();
	}

	/** 공개키를 추출한다. */
	public static byte[] getEncoded(PublicKey key)
	{
		if (key == null)
			return new byte[0];

		return key.getEncoded();
	}

	/** 인증서를 추출한다. */
	public static byte[] getEncoded(X509Certificate cert) throws CertificateEncodingException
	{
		if (cert == null)
			return new byte[0];

		return cert.getEncoded();
	}

	/** 개인키를 비교한다. */
	public static boolean diff(PrivateKey srcKey, PrivateKey trgKey)
	{
		byte[] src = getEncoded(srcKey);
		byte[] trg = getEncoded(trgKey);
		// Returns true when the encodings differ; for example, two null keys both give empty
		// arrays and the result is false.
		return !Arrays.equals(src, trg);
	}

	/** 공개키를 비교한다. */
	public static boolean diff(PublicKey srcKey, PublicKey trgKey)
	{
		byte[] src = getEncoded(srcKey);
		byte[] trg = getEncoded(trgKey);
		return !Arrays.equals(src, trg);
	}

	/** 인증서를 비교한다. */
	public static boolean diff(X509Certificate srcKey, X509Certificate trgKey) throws CertificateEncodingException
	{
		byte[] src = getEncoded(srcKey);
		byte[] trg = getEncoded(trgKey);
		return !Arrays.equals(src, trg);
	}

	/** Key Map 으로 부터 Byte를 추출한다. */
	public static byte[] getKey(HashMap keyMap, String alias)
	{
		// Returns an empty array, never null, for a null map or an absent alias; otherwise it
		// returns the stored array reference itself.
		if (keyMap == null)
			return new byte[0];

		byte[] buf = (byte[])keyMap.get(alias);
		if (buf == null)
			return new byte[0];

		return buf;
	}

	/** Hexa 문자열로 변환 */
	public static String hexdump(PrivateKey key)
	{
		if (key == null)
			return "NULL";

		return Hex.dumpHex(getEncoded(key));
	}

	/** Hexa 문자열로 변환 */
	public static String hexdump(PublicKey key)
	{
		if (key == null)
			return "NULL";

		return Hex.dumpHex(getEncoded(key));
	}

	/** Hexa 문자열로 변환 */
	public static String hexdump(X509Certificate cert)
	{
		if (cert == null)
			return "NULL";

		try
		{
			return Hex.dumpHex(getEncoded(cert));
		}
		catch(Exception e)
		{
			// An encoding failure is given back as text with an "ERR:" prefix and is not thrown.
			return "ERR:" + e.getMessage();
		}
	}
}
