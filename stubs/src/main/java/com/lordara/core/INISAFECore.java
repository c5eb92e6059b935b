/* Stand-in for the maker's com.lordara.core.INISAFECore: written from the callers in this project.
 * The versions are plain "major.minor.patch" strings (callers parse substring(0,3) as a float and the digits
 * without dots as an int); the provider the stand-ins use for certificates is BouncyCastle ("BC"). */
package com.lordara.core;

import com.lordara.inibase.logger.Logger;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class INISAFECore {

	private static boolean changeMode;
	private static Logger coreLogger;

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public static String getVersion() { return "2.1.3"; }

	public static String getPKIVersion() { return "1.1.4"; }

	public static String getCryptoVersion() { return "4.0.4"; }

	public static String getProviderName() { return BouncyCastleProvider.PROVIDER_NAME; }

	public static void setChangeMode(boolean b) { changeMode = b; }

	public static void setCoreLogger(Logger l) { coreLogger = l; }
}
