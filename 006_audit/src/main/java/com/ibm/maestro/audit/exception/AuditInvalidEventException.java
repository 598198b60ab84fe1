/*
 * Narrower audit exception declared by AuditEventRecord's data-map and HTTP-request constructors;
 * since it extends AuditEventException, a catch of the parent also catches it, so catch this type
 * first when the two need different handling.
 */
package com.ibm.maestro.audit.exception;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

/**
 * The exception shall be thrown when something goes wrong while generating an
 * audit event.
 * 
 */
public class AuditInvalidEventException extends AuditEventException {
	private static final long serialVersionUID = 1L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditInvalidEventException() {
		super();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditInvalidEventException(Throwable e) {
		super(e);

	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditInvalidEventException(String arg0) {
		super(arg0);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AuditInvalidEventException(String message, Throwable e) {
		super(message, e);
	}
}
