/* Stand-in for the maker's com.lordara.asn1.useful.AlgorithmID: written from the callers in this project;
 * names the JCA signature algorithm that X509CertImpl.sign hands to BouncyCastle (toString gives the name). */
package com.lordara.asn1.useful;

public class AlgorithmID {

	public static final AlgorithmID SHA256WithRSA = new AlgorithmID("SHA256withRSA");

	private final String name;

	private AlgorithmID(String name) { this.name = name; }

	public String toString() { return name; }
}
