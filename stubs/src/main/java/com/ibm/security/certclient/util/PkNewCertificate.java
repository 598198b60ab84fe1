/*
 * Stand-in for the JDK vendor's com.ibm.security.certclient.util.PkNewCertificate (not in this
 * JDK): the certificate PkNewCertFactory.newCert makes, with its new key pair and its chain. Only
 * the members 002's ca.utils.SignedCertificate calls.
 */
package com.ibm.security.certclient.util;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class PkNewCertificate {

	private final KeyPair keyPair;
	private final X509Certificate[] chain;

	PkNewCertificate(KeyPair keyPair, X509Certificate[] chain) {
		this.keyPair = keyPair;
		this.chain = chain;
	}

	/** The private key of the new certificate. */
	public PrivateKey getKey() {
		return keyPair.getPrivate();
	}

	public PublicKey getPublicKey() {
		return keyPair.getPublic();
	}

	/** The new certificate followed by its signer's chain. */
	public X509Certificate[] getCertificateChain() {
		return chain;
	}
}
