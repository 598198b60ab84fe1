/*
 * Stand-in for the JDK vendor's com.ibm.security.certclient.util.PkNewCertFactory (not in this
 * JDK), with only the member 002's ca.utils.SignedCertificate calls: newCert makes a new RSA key
 * pair and an X.509 v3 certificate for it, signed by the first certificate of the signer chain and
 * its private key (self-signed without a chain). The certificate is built by BouncyCastle's PKIX
 * library; keys and signatures come from the named JCE provider when this JDK has it, else from
 * the default providers.
 */
package com.ibm.security.certclient.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PkNewCertFactory {

	private PkNewCertFactory() {
	}

	/**
	 * @param keySize size of the new RSA key
	 * @param subjectDN subject of the new certificate
	 * @param validDays days of validity from notBefore
	 * @param notBefore start of validity
	 * @param useShortSubjectKeyId a truncated (64-bit) subject key identifier instead of the SHA-1 one
	 * @param subjectAltNames, keyUsage, extKeyUsage extensions; the project's callers pass none
	 * @param jceProvider provider of the new key and the signature, when installed
	 * @param signerChain the signer's chain (its first certificate issues the new one), or null
	 * @param privateKey the signer's private key
	 */
	public static PkNewCertificate newCert(int keySize, String subjectDN, int validDays, Date notBefore,
			boolean useShortSubjectKeyId, List subjectAltNames, List keyUsage, List extKeyUsage, String jceProvider,
			X509Certificate[] signerChain, PrivateKey privateKey) throws Exception {
		if (!isEmpty(subjectAltNames) || !isEmpty(keyUsage) || !isEmpty(extKeyUsage))
			throw new UnsupportedOperationException("subject alternative names and key usages are not supported by this stand-in");
		boolean provided = jceProvider != null && Security.getProvider(jceProvider) != null;
		KeyPairGenerator generator = provided ? KeyPairGenerator.getInstance("RSA", jceProvider) : KeyPairGenerator.getInstance("RSA");
		generator.initialize(keySize);
		KeyPair keyPair = generator.generateKeyPair();

		X500Principal subject = new X500Principal(subjectDN);
		boolean selfSigned = signerChain == null || signerChain.length == 0;
		PrivateKey signerKey = selfSigned ? keyPair.getPrivate() : privateKey;
		BigInteger serial = new BigInteger(64, new SecureRandom());
		Date notAfter = new Date(notBefore.getTime() + validDays * 86400000L);
		X509v3CertificateBuilder builder = selfSigned
				? new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, keyPair.getPublic())
				: new JcaX509v3CertificateBuilder(signerChain[0], serial, notBefore, notAfter, subject, keyPair.getPublic());
		JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, useShortSubjectKeyId
				? extensions.createTruncatedSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()))
				: extensions.createSubjectKeyIdentifier(keyPair.getPublic()));
		if (!selfSigned)
			builder.addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(signerChain[0]));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

		String algorithm = signerKey.getAlgorithm();
		JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
		if (provided)
			signer.setProvider(jceProvider);
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer.build(signerKey)));

		X509Certificate[] chain = new X509Certificate[selfSigned ? 1 : signerChain.length + 1];
		chain[0] = certificate;
		if (!selfSigned)
			System.arraycopy(signerChain, 0, chain, 1, signerChain.length);
		return new PkNewCertificate(keyPair, chain);
	}

	private static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}
}
