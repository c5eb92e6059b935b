/* Stand-in for the maker's com.lordara.asn1.ASN1Exception: written from the callers in this project. */
package com.lordara.asn1;

public class ASN1Exception extends Exception {

	public ASN1Exception() { super(); }

	public ASN1Exception(String m) { super(m); }
}
