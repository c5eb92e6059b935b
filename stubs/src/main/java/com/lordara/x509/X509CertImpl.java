/* Stand-in for the maker's com.lordara.x509.X509CertImpl: written from the callers in this project; hands on to
 * BouncyCastle. The setters and addExtension (BouncyCastle org.bouncycastle.asn1.x509.Extension objects) collect the
 * fields; sign builds and signs the X.509 v3 certificate with BouncyCastle's X509v3CertificateBuilder and
 * JcaContentSignerBuilder, and from then on every getter hands on to the resulting java X509Certificate. */
package com.lordara.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.lordara.asn1.useful.AlgorithmID;

public class X509CertImpl extends X509Certificate {

	private String subjectDN, issuerDN;
	private BigInteger serial;
	private PublicKey publicKey;
	private Date notBefore, notAfter;
	private AlgorithmID sigAlg;
	private final List<Extension> extensions = new ArrayList<Extension>();
	private X509Certificate cert;

	public X509CertImpl() {
	}

	public void setSubjectDN(String dn) { subjectDN = dn; }

	public void setIssuerDN(String dn) { issuerDN = dn; }

	public void setSerialNumber(BigInteger s) { serial = s; }

	public void setPublicKey(PublicKey k) { publicKey = k; }

	public void setNotBefore(Date d) { notBefore = d; }

	public void setNotAfter(Date d) { notAfter = d; }

	public void setSigAlg(AlgorithmID a) { sigAlg = a; }

	public void addExtension(Object ext) { extensions.add((Extension) ext); }

	public void sign(PrivateKey k, AlgorithmID a) throws GeneralSecurityException {
		if (a == null) a = sigAlg;
		if (a == null) throw new NoSuchAlgorithmException("no signature algorithm");
		try {
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuerDN), serial,
					notBefore, notAfter, new X500Principal(subjectDN), publicKey);
			for (Extension e : extensions)
				b.addExtension(e);
			byte[] der = b.build(new JcaContentSignerBuilder(a.toString()).build(k)).getEncoded();
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			sigAlg = a;
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException("cannot build the certificate: " + e.getMessage(), e);
		}
	}

	private X509Certificate c() {
		if (cert == null) throw new IllegalStateException("certificate not signed yet");
		return cert;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { c().checkValidity(); }

	public void checkValidity(Date d) throws CertificateExpiredException, CertificateNotYetValidException { c().checkValidity(d); }

	public int getVersion() { return c().getVersion(); }

	public BigInteger getSerialNumber() { return c().getSerialNumber(); }

	public Principal getIssuerDN() { return c().getIssuerDN(); }

	public Principal getSubjectDN() { return c().getSubjectDN(); }

	public Date getNotBefore() { return c().getNotBefore(); }

	public Date getNotAfter() { return c().getNotAfter(); }

	public byte[] getTBSCertificate() throws CertificateEncodingException { return c().getTBSCertificate(); }

	public byte[] getSignature() { return c().getSignature(); }

	public String getSigAlgName() { return c().getSigAlgName(); }

	public String getSigAlgOID() { return c().getSigAlgOID(); }

	public byte[] getSigAlgParams() { return c().getSigAlgParams(); }

	public boolean[] getIssuerUniqueID() { return c().getIssuerUniqueID(); }

	public boolean[] getSubjectUniqueID() { return c().getSubjectUniqueID(); }

	public boolean[] getKeyUsage() { return c().getKeyUsage(); }

	public int getBasicConstraints() { return c().getBasicConstraints(); }

	public byte[] getEncoded() throws CertificateEncodingException { return c().getEncoded(); }

	public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		c().verify(k);
	}

	public void verify(PublicKey k, String p) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		c().verify(k, p);
	}

	public String toString() { return cert == null ? "X509CertImpl (not signed yet)" : cert.toString(); }

	public PublicKey getPublicKey() { return c().getPublicKey(); }

	public boolean hasUnsupportedCriticalExtension() { return c().hasUnsupportedCriticalExtension(); }

	public Set<String> getCriticalExtensionOIDs() { return c().getCriticalExtensionOIDs(); }

	public Set<String> getNonCriticalExtensionOIDs() { return c().getNonCriticalExtensionOIDs(); }

	public byte[] getExtensionValue(String oid) { return c().getExtensionValue(oid); }
}
