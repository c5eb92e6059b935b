/* Stand-in for the maker's com.lordara.core.x509.x509CertificateInfo: written from the callers in this project;
 * hands on to the JDK's java.security.cert (CertificateFactory, PKIX CertPathValidator with revocation off).
 *
 * Certificates load from DER, from PEM text, or from bare Base64 text (what SHBNetManager.loadServerCert gives
 * for a DER file). X509CertificateToStr gives PEM text; binraryCert gives the certificate as one line of Base64
 * DER, the form loadCertificate(String) takes back. Only loadCertificateFromFile declares an exception (IOException);
 * the others report a bad certificate or an unreadable source with an unchecked exception.
 *
 * validate(cert, propPath, category) reads the java.util.Properties file at propPath (CertValidatorPropertiesPath)
 * and takes its CA certificates from the key "<category>.CACertPath", or else "CACertPath": a CA certificate
 * file or a folder of CA certificate files, several separated by ';'. Every certificate found there is a trust
 * anchor; the answer is whether PKIX accepts cert against them now. verifyServerCert(cert, dir) does the same check
 * against the certificates in folder dir. No network. */
package com.lordara.core.x509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;

public class x509CertificateInfo {

	public static String X509CertificateToStr(X509Certificate c) {
		String b64;
		try {
			b64 = Base64.toBase64String(c.getEncoded());
		} catch (CertificateException e) {
			throw new IllegalArgumentException("cannot encode the certificate", e);
		}
		StringBuilder sb = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
		for (int i = 0; i < b64.length(); i += 64)
			sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
		return sb.append("-----END CERTIFICATE-----\n").toString();
	}

	public static String binraryCert(String pem) {
		try {
			return Base64.toBase64String(loadCertificate(pem).getEncoded());
		} catch (CertificateException e) {
			throw new IllegalArgumentException("cannot encode the certificate", e);
		}
	}

	public static X509Certificate loadCertFromURL(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return loadCertificate(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + url, e);
		}
	}

	public static X509Certificate loadCertificate(byte[] b) {
		try {
			String text = new String(b, StandardCharsets.ISO_8859_1);
			if (b.length > 0 && b[0] != 0x30 && !text.contains("-----BEGIN"))
				b = Base64.decode(text);
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
		} catch (Exception e) {
			throw new IllegalArgumentException("not a DER, PEM or Base64 certificate", e);
		}
	}

	public static X509Certificate loadCertificate(String s) {
		return loadCertificate(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static X509Certificate loadCertificate(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			return loadCertificate(out.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static X509Certificate loadCertificateFromFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return loadCertificate(in);
		} catch (IllegalArgumentException e) {
			throw new IOException("not a certificate: " + path, e);
		} catch (UncheckedIOException e) {
			throw e.getCause();
		} finally {
			in.close();
		}
	}

	public static boolean validate(X509Certificate c, String propPath, String category) {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(propPath);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + propPath, e);
		}
		String paths = category != null ? p.getProperty(category + ".CACertPath") : null;
		if (paths == null) paths = p.getProperty("CACertPath");
		if (paths == null) throw new IllegalArgumentException("no CACertPath in " + propPath);
		List<X509Certificate> cas = new ArrayList<X509Certificate>();
		for (String path : paths.split(";"))
			if (path.trim().length() > 0) cas.addAll(certsAt(new File(path.trim())));
		return pkix(c, cas);
	}

	public static boolean verifyCert(X509Certificate ca, X509Certificate c) {
		try {
			c.verify(ca.getPublicKey());
			c.checkValidity();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean verifyServerCert(X509Certificate c, String dir) {
		return pkix(c, certsAt(new File(dir)));
	}

	/** The certificates in a file, or in the files of a folder (there, files that are no certificate are skipped). */
	private static List<X509Certificate> certsAt(File f) {
		if (!f.exists()) throw new IllegalArgumentException("no such CA certificate file or folder: " + f);
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		File[] files = f.isDirectory() ? f.listFiles() : new File[] { f };
		for (File file : files) {
			try {
				if (file.isFile()) certs.add(loadCertificateFromFile(file.getPath()));
			} catch (IOException e) {
				if (!f.isDirectory()) throw new UncheckedIOException(e);
			}
		}
		return certs;
	}

	/** PKIX path check of c against the CA certificates as trust anchors, revocation off, at the current time. */
	private static boolean pkix(X509Certificate c, List<X509Certificate> cas) {
		if (cas.isEmpty()) return false;
		try {
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (X509Certificate ca : cas)
				anchors.add(new TrustAnchor(ca, null));
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Collections.singletonList(c)), params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
