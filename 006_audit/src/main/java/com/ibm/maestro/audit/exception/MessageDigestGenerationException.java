package com.ibm.maestro.audit.exception;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * The exception shall be thrown when it fails to generate a message digest.
 * 
 */
public class MessageDigestGenerationException extends AuditEventException {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the empty and message forms exist, so no cause can be attached through these
	 * constructors.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MessageDigestGenerationException() {
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MessageDigestGenerationException(String message) {
		super(message);
	}
}
