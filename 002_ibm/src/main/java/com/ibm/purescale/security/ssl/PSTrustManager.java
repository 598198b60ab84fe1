/*
 * Validates certificate chains against the JRE's default trust store first, and when that rejects
 * them, falls back to a local keystore obtained from Certifier. Both check methods delegate to the
 * default trust manager and call checkKeystore on a CertificateException. checkKeystore accepts
 * the chain as soon as any certificate in it has an alias in the keystore, verifying each
 * certificate's signature with the next one's public key as it walks. A chain with no match ends
 * in a CertificateException with a localised message.
 */
package com.ibm.purescale.security.ssl;

import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PSTrustManager
	implements X509TrustManager 
{
	private static final String CLASS_NAME =
		PSTrustManager.class.getName(); 
	private static final Logger fsLog =
		Logger.getLogger(CLASS_NAME,
						 "com.ibm.purescale.security.i18n.securitymessages");

	private final X509TrustManager defaultTM;
    static final long serialVersionUID = 1169367517459262794L;
     
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public PSTrustManager() 
		throws GeneralSecurityException
	{ 
	    TrustManagerFactory tmf;

	    // Get instance of the default trust manager
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Using null here initialises the TMF with the default trust store
        tmf.init((KeyStore) null);
        // The default TM is the first in the list
        defaultTM = (X509TrustManager) tmf.getTrustManagers()[0];
	}
						
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void checkClientTrusted(
		final X509Certificate[] chain,
		final String authType)
		throws CertificateException
	{
		try {
			defaultTM.checkClientTrusted(chain, authType);
		} catch (CertificateException ce) {
			// The original CertificateException is dropped, so the caller sees only the outcome of
			// the keystore lookup.
			checkKeystore(chain);
		}
	} 
		
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void checkServerTrusted(
		final X509Certificate[] chain,
		final String authType) 
		throws CertificateException
	{ 
		checkTrusted(chain, authType);	
	} 

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public X509Certificate[] getAcceptedIssuers()
	{ 
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Enter");
			fsLog.log(Level.FINEST, "Exit");
		}               
		return defaultTM.getAcceptedIssuers(); 
	} 
		
	@FFDCIgnore({ CertificateException.class })
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void checkTrusted(
		final X509Certificate[] chain,
		final String authType)
		throws CertificateException
	{
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Enter: alias=" + authType);
		}
		//
		// Check the certificates against the default trust manager's
		//
		boolean trusted = false;
		// A rejection from the default trust manager is swallowed here, so the keystore fallback
		// below decides the result.
		if (defaultTM!= null) {
		    try
		    {
		        defaultTM.checkServerTrusted(chain, authType);
		        trusted = true;
		    }
		    catch (CertificateException ce)
		    {
		        //Just make sure we check the local trust store
		    }
		}
		if (!trusted)
		{
		    //Throws an exception if no certificate is in the local keystore
		    checkKeystore(chain);
		}
		            
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Exit");
		}
	} 

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void checkKeystore(
	    final X509Certificate certChain[])
	    throws CertificateException	
	{		
		// If certificates are not trusted by the JRE then look 
		// in the local keystore for one that matches.
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Enter");
		}
	
		try {
		    Certifier.loadKeystore();
		    
			// Example: for the chain [leaf, intermediate, root], leaf is looked up first. If it is
			// absent, leaf's signature is verified with intermediate's key, then intermediate is
			// looked up, and so on. Root is looked up but never verified.
			for (int i = 0; i < certChain.length; i++) {
				X509Certificate cert = certChain[i];
				String testAlias =
					Certifier.getKeystore().getCertificateAlias(cert);
				if (testAlias != null) {
					if (fsLog.isLoggable(Level.FINEST)) {
						fsLog.log(Level.FINEST, "Exit: certificate found in keystore");
					}
					return;
				}
				if (i + 1 < certChain.length) {
					// A failed verify throws, and the catch turns it into a CertificateException,
					// ending the search before later certificates are looked up.
					cert.verify(certChain[i + 1].getPublicKey());
				}
			}
		} catch (Exception e) {
			FFDCFilter.processException(e, 
										"com.ibm.purescale.security.ssl.PSTrustManager",
										"154",
										this, 
										new Object[] { certChain });
			if (fsLog.isLoggable(Level.FINEST)) {
				fsLog.log(Level.FINEST, e.getMessage(), e);
			}
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new CertificateException(e.getMessage());
		}
		
       	// Reached only after every certificate was looked up without a match, which includes an
       	// empty chain.
       	ResourceBundle rb = fsLog.getResourceBundle();
       	String msg = rb.getString("CERT_CHAIN_NOT_FOUND_IN_KS");
        throw new CertificateException(msg); 
	}
}
