/*
 * Reduces byte arrays, keys and certificates to a CRC32 written as uppercase hex, for comparing
 * them in logs. Each overload turns its input into bytes and calls calc(byte[]); null or empty
 * input gives the NULL constant.
 */
package com.lordara.inisafenet.util;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class FingerPrint {
	
	public static String NULL = "00000000";

	public static String calc(byte [] data)
	{
		if( data == null || data.length == 0 )
			return FingerPrint.NULL;
		
		// CRC32 calc
		Checksum checksum = new CRC32();
		checksum.update(data, 0, data.length);
		long crc32 = checksum.getValue();
		// No zero padding is applied: a CRC of 0x0000ABCD gives "ABCD", so results run from one to
		// eight digits.
		return Long.toString(crc32, 16).toUpperCase();
	}
	
	public static String calc (PrivateKey privateKey)
	{
		if( privateKey == null )
			return FingerPrint.NULL;

		return calc( privateKey.getEncoded() );
	}
	
	public static String calc (PublicKey publicKey)
	{
		if( publicKey == null )
			return FingerPrint.NULL;
		
		return calc( publicKey.getEncoded() );
	}
	
	public static String calc (X509Certificate certificate)
	{
		if( certificate == null )
			return FingerPrint.NULL;
		
		try {
			return calc( certificate.getEncoded() );
		} catch (Exception ig) {
			// fall back to the textual form
		}
		
		// Reached only when getEncoded throws; the text form is hashed in the platform default
		// charset instead.
		return calc( certificate.toString().getBytes() );
	}	
}
