package com.lordara.inisafenet;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Extensions;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.inisafenet.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

/** Certificates, keys and property files made as util.Debug makes them, in a test's folder. */
public class TestKeys {
	public final PublicKey publicKey;
	public final PrivateKey privateKey;
	public final X509Certificate cert;
	public final File certFile;
	public final File keyFile;

	/** A key pair and certificate of subjectDN signed by issuer (self-signed when issuer is null). */
	public TestKeys(File dir, String name, String subjectDN, TestKeys issuer) throws Exception {
		Object[] pair = INIHandlerKeyPair.generate();
		publicKey = (PublicKey) pair[0];
		privateKey = (PrivateKey) pair[1];
		Method generate = Debug.class.getDeclaredMethod("generateCertificate", String.class, String.class, BigInteger.class,
				PublicKey.class, PrivateKey.class, int.class, AlgorithmID.class, Extensions.class);
		generate.setAccessible(true);
		cert = (X509Certificate) generate.invoke(null, subjectDN,
				issuer == null ? subjectDN : issuer.cert.getSubjectX500Principal().getName(), BigInteger.valueOf(9999),
				publicKey, issuer == null ? privateKey : issuer.privateKey, 365, AlgorithmID.SHA256WithRSA, null);
		certFile = write(new File(dir, name + ".cer"), cert.getEncoded());
		keyFile = write(new File(dir, name + ".pri"), INIHandlerKeyPair.getEncryptedPrivateKey(privateKey, "9999"));
	}

	public TestKeys(File dir, String name) throws Exception {
		this(dir, name, "CN=" + name + ", O=Lordara", null);
	}

	public static File write(File file, byte[] data) throws Exception {
		Files.write(file.toPath(), data);
		return file;
	}

	/** base followed by more (key, value pairs). */
	public static String[] concat(String[] base, String... more) {
		String[] all = Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/** A property file from key, value pairs. */
	public static String properties(File dir, String name, String... keyValues) throws Exception {
		Properties prop = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			prop.setProperty(keyValues[i], keyValues[i + 1]);
		File file = new File(dir, name + ".properties");
		FileOutputStream out = new FileOutputStream(file);
		prop.store(out, null);
		out.close();
		return file.getPath();
	}
}
