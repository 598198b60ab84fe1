package com.ibm.maestro.security.ca.utils;

import com.ibm.maestro.common.services.X509CertificateServiceException;
import com.ibm.ws.ffdc.FFDCFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * A class for creating X509 certificates, given certificate information and a signing CA certificate and key.
 */
public class SignedCertificate {
	/**
	 * Static lookup state is rewritten by the private constructor, which runs at the start of
	 * every public construction. It is shared by all instances.
	 */
	private static final String CLASSNAME = SignedCertificate.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASSNAME);
	
	private static Class<?> pkNewCertFactory;
	private static Method methodNewCert;
	private static Method methodPrivateKeyNewCert;
	private static Method methodPublicKeyNewCert;
	private static Method methodCertChain;
	/**
	 * Once set to true, no shown code resets it, so a later failed lookup leaves it true and
	 * overwrites only the exception field.
	 */
	private static boolean isInitialized = false;
	private static Exception exception;
	
	private PrivateKey privateKey;
	
	private PublicKey publicKey;
	
	private X509Certificate[] certificateChain;

	@SuppressWarnings("restriction")
	private SignedCertificate() {
		try {
			// Load the required IBM PK classes reflectively
			pkNewCertFactory = loadClass("com.ibm.security.certclient.util.PkNewCertFactory");
			methodNewCert = getNewCertMethod(pkNewCertFactory);
			Class<?> clazz = loadClass("com.ibm.security.certclient.util.PkNewCertificate");
	        methodPrivateKeyNewCert = clazz.getMethod("getKey");
	        methodPublicKeyNewCert = clazz.getMethod("getPublicKey");
	        methodCertChain = clazz.getMethod("getCertificateChain");
	        isInitialized = true;
		} catch (Exception e) {
			FFDCFilter.processException(
					e,
					"com.ibm.maestro.security.ca.utils.SignedCertificate",
					"53",
					this,
					new Object[0]);
			logger.logp(Level.FINE, CLASSNAME, "<init>", "An unexpected error occurred when creating a signed X509 certificate using SDK APIs, exception: " + e.getLocalizedMessage());
			// Kept so the public constructor can wrap this lookup failure in the exception it
			// throws.
			exception = e;
		}				
	}
	
	/**
	 * Creates a signed X509 certificate with the parameters specified, using the IBM PK certificate factory.
	 * @param keySize - size of the generated key
	 * @param subjectDN - subject distinguished name of the new certificate
	 * @param validDays - number of days the certificate is valid
	 * @param notBefore - The date that this certificate is not valid before
	 * @param useShortSubjectKeyId - true for creating a shortened subject Key Identifier
	 * @param subjectAltNames - A list of optional Subject Alternative Names in the format of "prefix:name". This list can be null.
	 * @param keyUsage - A list of optional key usage extensions.
	 * @param extKeyUsage - A list of optional extended key usage extensions.
	 * @param jceProvider - Name of the keyStore provider
	 * @param signerChain - certificate array, if non-null, the signer of the new certificate is the first certificate in the array
	 * @param privateKey - PrivateKey object corresponding to the signerChain[0] certificate's public key
	 * @throws X509CertificateServiceException
	 */
	@SuppressWarnings("restriction")
	public SignedCertificate(int keySize, String subjectDN,
			int validDays, Date notBefore, boolean useShortSubjectKeyId, List<String> subjectAltNames, List<String> keyUsage,
			List<String> extKeyUsage, String jceProvider, X509Certificate[] signerChain,
			PrivateKey privateKey) throws X509CertificateServiceException {
	
		// Repeats the reflective lookup on every certificate created. The statics are not cached
		// across calls.
		this();
		// Fails before the factory call when a class or method lookup failed. The wrapped cause is
		// the last recorded lookup error.
		if (!isInitialized) {
			throw new X509CertificateServiceException(exception);
		}
		try {
			Object newCert = newCertInvoke(keySize, subjectDN, validDays, notBefore,
					useShortSubjectKeyId, subjectAltNames, keyUsage, extKeyUsage, jceProvider,
					signerChain, privateKey);
			// The three getters are looked up on PkNewCertificate, so newCert must return an
			// instance of that class for these invokes to work.
			this.privateKey = (PrivateKey) methodPrivateKeyNewCert.invoke(newCert);
			this.publicKey = (PublicKey) methodPublicKeyNewCert.invoke(newCert);
			this.certificateChain = (X509Certificate[]) methodCertChain.invoke(newCert);
		} catch (Exception e) {
			FFDCFilter.processException(
					e,
					"com.ibm.maestro.security.ca.utils.SignedCertificate",
					"82",
					this,
					new Object[] { keySize, subjectDN, validDays, notBefore, 
							useShortSubjectKeyId, subjectAltNames, keyUsage, extKeyUsage, jceProvider, signerChain, privateKey});
			logger.logp(Level.FINE, CLASSNAME, "<init>", "An unexpected error occurred when creating a signed X509 certificate using SDK APIs, exception: " + e.getLocalizedMessage());
			// Every failure is wrapped, including InvocationTargetException, whose cause is the
			// factory's own error.
			throw new X509CertificateServiceException(e);
		}
	}

	/**
	 * Looks up the static newCert() factory method.
	 * @return method
	 * @throws NoSuchMethodException 
	 */
	@SuppressWarnings("restriction")
	private Method getNewCertMethod(Class<?> clazz) throws NoSuchMethodException {
		Method method;
		// The parameter types must match newCert's declared signature exactly, in this order, with
		// int and boolean as primitives. Otherwise getMethod throws NoSuchMethodException.
		method = clazz.getMethod("newCert", new Class[]{ int.class, String.class, 
				int.class, Date.class, boolean.class, List.class, List.class, List.class, String.class, 
				X509Certificate[].class, PrivateKey.class });
		return method;
	}


	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@SuppressWarnings("restriction")
	private Object newCertInvoke(int keySize, String subjectDN,
			int validDays, Date notBefore, boolean useShortSubjectKeyId, List<String> subjectAltNames, List<String> keyUsage,
			List<String> extKeyUsage, String jceProvider, X509Certificate[] signerChain,
			PrivateKey privateKey) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// The receiver is null because newCert is looked up as a static method. The arguments are
		// passed in the same order as the types in getNewCertMethod.
		Object cert = methodNewCert.invoke(null, keySize, subjectDN, validDays, notBefore, useShortSubjectKeyId,
				subjectAltNames, keyUsage, extKeyUsage, jceProvider, signerChain, privateKey);
		return cert;
	}

	// Loads through the parent of the system class loader, falling back to Class.forName
	private Class<?> loadClass(String string) throws ClassNotFoundException {
	    Class<?> clazz = null;
	    // A class the JDK does not have is loaded with Class.forName, from this class's own loader.
	    ClassLoader loader = ClassLoader.getSystemClassLoader();
	    if (loader != null && loader.getParent() != null) {
	    	// Uses the parent loader when there is one, so the class is resolved above the
	    	// application class path.
	    	loader = loader.getParent();
	    }
	    if (loader != null) {
	    	try {
	    		clazz = loader.loadClass(string);
	    	} catch (ClassNotFoundException e) {
	    		// not the JDK's: loaded below
	    	}
	    }
	    if (clazz == null) {
	    	clazz = Class.forName(string);
	    }
	    return clazz;
	}
}
