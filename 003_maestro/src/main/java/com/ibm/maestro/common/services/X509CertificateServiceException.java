/*
 * Checked exception thrown by the certificate service's createSelfSignedCertificate methods when a
 * certificate cannot be built; each constructor passes its message and cause straight to
 * Exception.
 */
package com.ibm.maestro.common.services;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class X509CertificateServiceException extends Exception {
	private static final long serialVersionUID = 2870880903536962638L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public X509CertificateServiceException() {
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public X509CertificateServiceException(String message) {
		super(message);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public X509CertificateServiceException(Throwable cause) {
		super(cause);
	}

	/**
	 * Keeps both a readable message and the underlying failure, so getCause still returns the
	 * original error.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public X509CertificateServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
