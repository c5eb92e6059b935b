/*
 * Builds console debug text and holds a standalone key-generation routine. The string helpers
 * format labelled lines, file-existence checks and key or certificate fingerprints; for
 * fingerprints, each key is reduced to a FingerPrint CRC32 and the values are lined up in
 * fixed-width columns through fill. print wraps any text between rule lines and writes it to
 * standard output, and stack passes it the current call stack. main generates a key pair, signs a
 * certificate with its own private key, and writes certificate, encrypted private key and public
 * key files, first copying any existing ones to .old backups.
 */
package com.lordara.inisafenet.util;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.inisafenet.setting.KeyTools;
import com.lordara.x509.X509CertImpl;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public class Debug {
	
	/**
	 * Column width for fingerprints; a CRC32 in hex never exceeds eight digits, so shorter values
	 * get trailing spaces.
	 */
	private static int MAX_CRC32 = 8;
	
	/**
	 * Pads str with trailing spaces up to len; null counts as empty, and a string already len or
	 * longer is returned unchanged, never cut.
	 */
	private static String fill(String str, int len)
	{
		StringBuilder builder = new StringBuilder();
		
		int n = 0;
		
		if (str != null)
		{
			builder.append(str);
			n = str.length();
		}
			
		for (int i = n ; i < len ; i++)
			builder.append(" ");
		
		return builder.toString();
	}

	/**
	 * Adds one line of the form " - title   : a b", padding title to titleColSize so the colons of
	 * successive calls line up; a longer title just pushes the colon right.
	 */
	public static void append(StringBuilder buffer, int titleColSize, String title, String ... msg)
	{
		buffer.append("\n");
		buffer.append(" - ");
		buffer.append(title);
		
		for (int i = title.length() ; i < titleColSize ; i++ )
			buffer.append(" ");
		
		buffer.append(" :");

		for (int i = 0 ; i < msg.length ; i++ )
		{
			buffer.append(" ");
			buffer.append(msg[i]);
		}
	}
	
	public static void print(String msg)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n\n\n");
		sb.append("==============================================================").append("\n");
		sb.append("\n");
		sb.append(msg).append("\n");
		sb.append("\n");
		sb.append("==============================================================").append("\n");
		sb.append("\n\n\n");
		
		System.out.println(sb.toString());
	}
	
	public static void stack()
	{
		StackTraceElement [] elements = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();
		builder.append("StackTrace");
		
		// Starts at 2 to drop the getStackTrace and stack frames, so the listing begins at the
		// caller.
		for (int i = 2 ; i < elements.length ; i ++)
		{
			StackTraceElement st = elements[i];
			builder.append("\n");
			builder.append("  ").append(st.toString());
		}
		
		Debug.print(builder.toString());
	}
	
	/**
	 * Returns text such as "cfg, file : a.ini, exists=true"; a null path is printed as "null" with
	 * no exists check.
	 */
	public static String path(String title, String name, String path)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(title);
		sb.append(", ");
		sb.append(name);
		sb.append(" : ");
		sb.append(path);
		
		if (path != null)
		{
			sb.append(", exists=").append((new File(path)).exists());
		}

		return sb.toString();		
	}
	
	/**
	 * Strings are shown as they are, any other object only by its class name, and null as "null".
	 */
	public static String string(String title, String name, Object obj)
	{
		String txt = null;
		
		if (obj != null)
		{
			if (obj instanceof String)
				txt = (String) obj;
			else
				txt = obj.getClass().getName();
		}
		

		StringBuilder sb = new StringBuilder();
		
		sb.append(title);
		sb.append(", ");
		sb.append(name);
		sb.append(" : ");
		sb.append(txt);
		
		return sb.toString();
	}

	/**
	 * Joins as "{ a, b }"; an empty list yields an empty string rather than empty braces.
	 */
	public static String string(List<String> list)
	{
		StringBuilder sb = new StringBuilder();
		
		if (list.size() > 0) sb.append("{ ");
		
		for (int i = 0 ; i < list.size(); i ++ )
		{
			if (i > 0) sb.append(", ");
			
			sb.append(list.get(i));
		}
		
		if (list.size() > 0) sb.append(" }");
		
		return sb.toString();
	}	
	
	/**
	 * Builds "tag, action : NOW=..., OLD=..." with action padded to six characters and each CRC to
	 * eight, so a CRC of "ABCD" becomes "ABCD    ". NEW is added only when the new value is
	 * present and is not FingerPrint.NULL, which the calc overloads return for a missing key.
	 */
	private static String keyCrc32String(String tag, String action, String nowCrc32, String oldCrc32, String newCrc32)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(tag);

		sb.append(", ").append(fill(action, 6));

		sb.append(" : ");
		sb.append("NOW=").append(fill(nowCrc32, MAX_CRC32));
		sb.append(", OLD=").append(fill(oldCrc32, MAX_CRC32));
		
		if (newCrc32 != null && !FingerPrint.NULL.equals(newCrc32))
			sb.append(", NEW=").append(fill(newCrc32, MAX_CRC32));

		return sb.toString();
	}
	
	/**
	 * The overloads differ only in input type; each reduces its three values with the matching
	 * FingerPrint.calc, so a null key shows as NULL.
	 */
	public static String string(String tag, String action, byte [] nowKey, byte [] oldKey, byte [] newKey)
	{
		return keyCrc32String(tag, action,
				FingerPrint.calc(nowKey), FingerPrint.calc(oldKey), FingerPrint.calc(newKey));
	}
	
	public static String string(String tag, String action, PrivateKey nowKey, PrivateKey oldKey, PrivateKey newKey)
	{
		return keyCrc32String(tag, action,
				FingerPrint.calc(nowKey), FingerPrint.calc(oldKey), FingerPrint.calc(newKey));
	}
	
	public static String string(String tag, String action, PublicKey nowKey, PublicKey oldKey, PublicKey newKey)
	{
		return keyCrc32String(tag, action,
				FingerPrint.calc(nowKey), FingerPrint.calc(oldKey), FingerPrint.calc(newKey));
	}
	
	public static String string(String tag, String action, X509Certificate nowCert, X509Certificate oldCert, X509Certificate newCert)
	{
		return keyCrc32String(tag, action,
				FingerPrint.calc(nowCert), FingerPrint.calc(oldCert), FingerPrint.calc(newCert));
	}	
	
	private static X509Certificate generateCertificate(String subjectDN, String issuerDN, BigInteger seiral, PublicKey subjectPublicKey, PrivateKey issuerPrivateKey, int validity, AlgorithmID algorithm, Extensions exts) throws GeneralSecurityException	
	{
		Date notBefore = new Date();
		// validity is in days; 1000L forces long arithmetic, since 365 days is 31,536,000,000 ms,
		// far past the int range.
		Date notAfter = new Date(notBefore.getTime() + validity * 1000L * 60 * 60 * 24);
		
		X509CertImpl cert = new X509CertImpl();
		
		cert.setSubjectDN(subjectDN);
		cert.setIssuerDN(issuerDN);
		cert.setSerialNumber(seiral);
		cert.setPublicKey(subjectPublicKey);
		cert.setNotBefore(notBefore);
		cert.setNotAfter(notAfter);
		cert.setSigAlg(algorithm);

		// Extensions are copied in their list order; null means none are added.
		if (exts!=null){
			for (int i=0;i<exts.size();i++)
				cert.addExtension(exts.elementAt(i));
		}
		
		// Signing comes last so the signature covers every field set above.
		cert.sign(issuerPrivateKey,algorithm);
		
		return cert;
	}
	
	public static void main(String[] args)
	{
		try
		{
			String subjectDn = "CN=Net.Devleopment, O=Lordara";
			String issuerDn = "CN=Self, O=Lordara";
			BigInteger serial = new BigInteger("9999");
			
			// The array holds the public key first and the private key second, as the casts
			// assume.
			Object [] objs = INIHandlerKeyPair.generate();
			
			PublicKey pubKey = (PublicKey) objs[0];
			PrivateKey priKey = (PrivateKey) objs[1];
			X509Certificate certificate = generateCertificate(subjectDn, issuerDn, serial, pubKey, priKey, 365, AlgorithmID.SHA256WithRSA, null);
			
			byte [] bufCer = certificate.getEncoded();
			// The private key is written only in password-encrypted form, while the certificate
			// and public key use their plain encodings.
			byte [] bufPri = INIHandlerKeyPair.getEncryptedPrivateKey(priKey, "9999");
			byte [] bufPub = pubKey.getEncoded();
			
			String filename = "NetDev9999";
			
			File newCer = new File(filename + ".cer");
			File newPri = new File(filename + ".pri");
			File newPub = new File(filename + ".pub");

			// Backup names add .old to the file name, giving NetDev9999.cer.old, in the working
			// directory.
			File oldCer = new File( newCer.getName() + ".old");
			File oldPri = new File( newPri.getName() + ".old");
			File oldPub = new File( newPub.getName() + ".old");
			
			// Stale backups are removed first so each .old file holds only the files from the
			// previous run.
			if (oldCer.exists())
				oldCer.delete();
			
			if (oldPri.exists())
				oldPri.delete();			
			
			if (oldPub.exists())
				oldPub.delete();	
			
			// keep the previous files as backups before overwriting
			if (newCer.exists())
			{
				byte [] buf = KeyTools.readFile(newCer.getName());
				KeyTools.writeFile(oldCer.getName(), buf);
			}

			if (newPri.exists())
			{
				byte [] buf = KeyTools.readFile(newPri.getName());
				KeyTools.writeFile(oldPri.getName(), buf);
			}
			
			if (newPub.exists())
			{
				byte [] buf = KeyTools.readFile(newPub.getName());
				KeyTools.writeFile(oldPub.getName(), buf);
			}
			
			// New files are written only after the backups, so the previous content is copied
			// before it is replaced.
			KeyTools.writeFile(newCer.getName(), bufCer);
			
			KeyTools.writeFile(newPri.getName(), bufPri);
			
			KeyTools.writeFile(newPub.getName(), bufPub);
	
		}
		catch (Exception e)
		{
			// A failure is only printed; files written before it stay as they are.
			e.printStackTrace();
		}
	}

}
