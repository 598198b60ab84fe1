/*
 * Checked exception for audit event failures; each constructor passes its arguments unchanged to
 * the matching Exception constructor.
 */
package com.ibm.maestro.audit.exception;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class AuditEventException extends Exception {
	
private static final long serialVersionUID = 1L;
	
	/**
	 * Leaves message and cause null; AuditEventRecord throws it this way when the requested format
	 * is neither csv nor json.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventException() {
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventException(Throwable e) {
		super(e);

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventException(String arg0) {
		super(arg0);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditEventException(String message, Throwable e) {
		super(message, e);
	}
}
