/*
 * Carries a user-service failure with an int status, an optional root cause and a separate message
 * field; callers pick a constructor to set any of these, and the setters can change them
 * afterwards. The status is 500 unless a constructor taking a status, or setStatus, supplies
 * another.
 */
package com.ibm.purescale.security;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class UserServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    private Throwable rootCause = null;
    /**
     * Defaults to 500, so every constructor without a status argument, such as
     * UserServiceException("x"), reports 500 from getStatus.
     */
    private int status = 500;
    private String message = "";

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException() { }
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException(int status) { this.status = status; }
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException(String message) { super(message); }
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException(String message, int status) { super(message); this.status = status; }
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException(String message, Throwable t) {
        super(message, t);
        // Both super and rootCause get the cause, so getCause and getRootCause return the same
        // object until setRootCause replaces only the latter.
        this.rootCause = t;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException(Throwable t) {
        super(t);
        this.rootCause = t;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserServiceException(Throwable t, int status) {
        // No message is passed, so super(t) takes t.toString() as the message when t is non-null.
        super(t);
        this.rootCause = t;
        this.status = status;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setMessage(String s) { this.message = s; }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Throwable getRootCause() {
        return this.rootCause;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setRootCause(Throwable t) {
        this.rootCause = t;
    }

    /**
     * @return the status
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setStatus(int status) {
        this.status = status;
    }

}
