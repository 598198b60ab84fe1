package com.ibm.maestro.security.ca;

import com.ibm.maestro.common.services.X509CertificateService;
import com.ibm.maestro.common.services.X509CertificateServiceException;
import com.ibm.maestro.security.ca.utils.SignedCertificate;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * An X509 certificateAuthority service add some convenience methods to the
 * X509CertificateService interface. The behaviour of an
 * X509CertificateAuthorityServices may be different than a plain/ordinary
 * X509CertificatService. We think of an X509CertificateAuthorityService like a
 * CA or intermediary CA. It create and sign new certificates. We think of an
 * plain X509CertificateService more as a holder/vault of selfSigned root
 * certificate.
 */
public interface X509CertificateAuthorityService extends X509CertificateService {
    
    /**
     * The chain that serves as issuer for certificates from createCertificateSignedByRootCA;
     * callers may receive it alongside a new certificate to build trust.
     */
    X509Certificate[] getRootCACertificateChain() throws X509CertificateServiceException;

	/**
	 * create a signed certificate based on the passed in dn and other
	 * information.
	 * 
	 * @param dn
	 * @param keySize
	 * @param numOfDays
	 * @param notBefore
	 * @return certificate signed by CA service.
	 */
	SignedCertificate createCertificateSignedByRootCA(String dn, int keySize,
			int numOfDays, Date notBefore) throws X509CertificateServiceException;

	/**
	 * Create a default signed certificate set up by the service. This method
	 * invoke the getRootCA() and createCertififcateSignedByRootCA(...) to
	 * create the root certificate, dn and etc.
	 */
	SignedCertificate createCertificateSignedByRootCA()
			throws X509CertificateServiceException;

}
