/* Stand-in for the maker's com.lordara.asn1.useful.Extensions: written from the callers in this project.
 * A list of certificate extensions (BouncyCastle org.bouncycastle.asn1.x509.Extension objects) that
 * X509CertImpl.addExtension takes; nothing in the project adds to it, so it only reads. */
package com.lordara.asn1.useful;

import java.util.ArrayList;
import java.util.List;

public class Extensions {

	private final List<Object> list = new ArrayList<Object>();

	public int size() { return list.size(); }

	public Object elementAt(int i) { return list.get(i); }
}
