package com.ibm.maestro.common.services;

import com.ibm.maestro.common.utils.SelfSignedCertificate;

import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Constants here are implicitly public static final, so every implementation and caller shares
 * them. DAYS_VALID is 30 × 365 = 10950 days. Leap days aren't counted, so a certificate starting
 * today expires seven or eight days before the same calendar date thirty years on. KEY_SIZE is a
 * bit count for key pair generation. SUBJECT_DN serves as both subject and issuer because the
 * certificates are self-signed, and the no-argument createSelfSignedCertificate is documented to
 * use these defaults.
 */
public interface X509CertificateService {

    /** Default Subject DN for created certificates. */
    final String SUBJECT_DN = "cn=IBM_Workload_Deployer, ou=PureScale, o=IBM, c=US";
    
    /** Default key size for the KeyPairGenerator#initialize */
    final int KEY_SIZE = 2048;
    
    /**
     * Default length of time that the certificate is valid. 
     * 30 Years
     */
    final int DAYS_VALID = 10950;
    
    /** 
     * Returns the name of the outbound SSL repertoire.
     * 
     * @return
     */
    String getSSLOutboundRepertoireName();
    
    /**
     * Use this method to add a new entry to the IWD_Trust_Alias' truststore 
     * entry. 
     * 
     * @param entry
     *  This is the entry to store the outbound keyStore
     * @param alias
     *  This is the alias (e.g. key) access the entry
     * 
     * @throws KeyStoreException
     * @throw KeyException if there is a problem storing in the outbound SSL repertoire
     */
    void storeCertificateInOutboundTrustStore(Certificate entry, String alias) throws KeyStoreException, KeyException;
    
    /**
     * Get the Certificate from the outbound trustStore from the IWD_Trust_Alias
     * trustStore entry.
     *    
     * @param alias
     *  This is the key to the entry in the keystore
     * @return
     * @throws KeyStoreException
     * @throws KeyException
     *  if the requested outbound repertoire is not configured in the server.xml
     */
	Certificate getCertificateFromOutboundTrustStore(String alias) throws KeyStoreException, KeyException;

	/**
	 * Creates a SelfSignedCertificate based on the subjectDN, keySize,
	 * daysValid and earliestDate. <br/>
	 * <br/>
	 * The distinguished name coded directly in the certificate is captured in 
	 * the subjectDN. For example,
	 * 
	 * <pre>"cn=IBM Workload Deployer, ou=PureScale, o=IBM, c=US"</pre>
	 *  
	 *  

	 * @param subjectDN
	 * 	the distinguished name to be captured as the subject and issuer 
	 *  of this certificate
	 *  
	 * @param keySize
	 * 	the size of the key, in bits, to be used with the public key and private key
	 *  to be generated for this certificate
	 *  
	 * @param daysValid
	 *  how many days from the earliest date to the latest date this 
	 *  certificate should be valid. 
	 * 
	 * @param earliestDate
	 * 	the earliest date this certificate should be valid. For example "new Date()"
	 *  can be used to set this value to the current date.
	 * 
	 * @return
	 * a self-signed SelfSignedCertificate object 
	 * 
	 * @throws X509CertificateServiceException
	 * if the certificate could not be created
	 */
	SelfSignedCertificate createSelfSignedCertificate(String subjectDN, int keySize, int daysValid, Date earliestDate) throws X509CertificateServiceException;

	/**
	 * Creates a SelfSignedCertificate using the default subject DN, key size,
	 * days valid, and a current date value of <i>new Date()</i>
	 */
	SelfSignedCertificate createSelfSignedCertificate() throws X509CertificateServiceException;

}
