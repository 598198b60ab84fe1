/*
 * Supplies an X509TrustManager whose checks never throw, so every client and server certificate
 * chain passes whatever it contains. Both check methods only emit paired Enter and Exit trace
 * lines when FINEST logging is on, and the accepted-issuer list is empty.
 */
package com.ibm.purescale.security.ssl;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

/**
 * Extension of X509TrustManager that trusts all certificates.
 */
public class AcceptAllTrustManager
	implements X509TrustManager
{
	private static final String CLASS_NAME =
		AcceptAllTrustManager.class.getName(); 
	/**
	 * Created with no resource bundle, so the Enter and Exit strings are logged exactly as
	 * written.
	 */
	private static final Logger fsLog =
		Logger.getLogger(CLASS_NAME, null);
	static final long serialVersionUID = -5855137032330338543L;
		
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AcceptAllTrustManager(
		) 
	{
	}

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void checkClientTrusted(
		final X509Certificate[] chain,
		final String authType)
		throws CertificateException
	{ 
		// The chain and authType are never inspected; returning without an exception is what tells
		// the TLS layer the chain is accepted.
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Enter");
			fsLog.log(Level.FINEST, "Exit");
		}
	} 

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void checkServerTrusted(
		final X509Certificate[] chain,
		final String authType)
		throws CertificateException
	{ 
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Enter");
			fsLog.log(Level.FINEST, "Exit");
		}
	} 

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public X509Certificate[] getAcceptedIssuers()
	{ 
		if (fsLog.isLoggable(Level.FINEST)) {
			fsLog.log(Level.FINEST, "Enter");
			fsLog.log(Level.FINEST, "Exit");
		}           
		// A new zero-length array on each call, never null, so callers can iterate it without a
		// check.
		return new X509Certificate[0]; 
	} 
}
