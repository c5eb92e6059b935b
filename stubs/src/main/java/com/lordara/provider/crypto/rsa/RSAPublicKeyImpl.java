/* Stand-in for the maker's com.lordara.provider.crypto.rsa.RSAPublicKeyImpl: written from the callers in this project;
 * hands the ASN.1 on to BouncyCastle. The encoded form taken is X.509 SubjectPublicKeyInfo or PKCS#1 RSAPublicKey
 * (NetManagerIF passes either under "RSA PUBLIC KEY"); getEncoded gives X.509 SubjectPublicKeyInfo. */
package com.lordara.provider.crypto.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class RSAPublicKeyImpl implements java.security.interfaces.RSAPublicKey {

	private final BigInteger n;
	private final BigInteger e;

	public RSAPublicKeyImpl(byte[] der) throws InvalidKeyException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			RSAPublicKey k = seq.getObjectAt(0) instanceof ASN1Sequence
					? RSAPublicKey.getInstance(SubjectPublicKeyInfo.getInstance(seq).parsePublicKey())
					: RSAPublicKey.getInstance(seq);
			n = k.getModulus();
			e = k.getPublicExponent();
		} catch (Exception ex) {
			throw new InvalidKeyException("not an RSA public key: " + ex.getMessage());
		}
	}

	public RSAPublicKeyImpl(BigInteger n, BigInteger e) {
		this.n = n;
		this.e = e;
	}

	public BigInteger getPublicExponent() { return e; }

	public BigInteger getModulus() { return n; }

	public String getAlgorithm() { return "RSA"; }

	public String getFormat() { return "X.509"; }

	public byte[] getEncoded() {
		try {
			return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new RSAPublicKey(n, e)).getEncoded(ASN1Encoding.DER);
		} catch (Exception ex) {
			return null;
		}
	}
}
