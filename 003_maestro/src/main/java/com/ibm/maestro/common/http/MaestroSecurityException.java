/*
 * Checked exception thrown by the principal constructors, carrying an optional HTTP-style status,
 * a root cause and a message that can be replaced later. The status stays 0 unless a constructor
 * or setStatus supplies one.
 */
package com.ibm.maestro.common.http;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class MaestroSecurityException extends Exception {

    private static final long serialVersionUID = 6169205913920697930L;

	/**
	 * Kept alongside the superclass cause; only the two Throwable constructors set both, so a
	 * later setRootCause changes this field but not getCause.
	 */
	private Throwable rootCause;
	private int       status;
	/**
	 * Replacement text set through setMessage; while it is null, getMessage falls back to the
	 * message given at construction.
	 */
	private String    message;

    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroSecurityException() {
		super();
	}
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroSecurityException(int status) {
		super();
		
		this.status = status;
	}
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroSecurityException(String message) {
		super(message);
	}
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroSecurityException(String message, int status) {
		super(message);
		
		this.status = status;
	}
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroSecurityException(String message, Throwable rootCause) {
		super(message, rootCause);
		
		this.rootCause = rootCause;
	}
	
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MaestroSecurityException(Throwable rootCause) {
		super(rootCause);
		
		this.rootCause = rootCause;
	}
	
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getMessage() {
		// A non-null value from setMessage takes precedence over the constructor message, and
		// setting it back to null restores the original.
		return message != null ? message : super.getMessage();
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setMessage(String message) {
		this.message = message;
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Throwable getRootCause() {
		return rootCause;
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setRootCause(Throwable rootCause) {
		this.rootCause = rootCause;
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int getStatus() {
		return status;
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setStatus(int status) {
		this.status = status;
	}

}
