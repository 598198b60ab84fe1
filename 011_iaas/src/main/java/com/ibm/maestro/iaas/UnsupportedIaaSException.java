/*
 * Signals that a provider does not support a requested IaaS operation; as an IaaSException
 * subclass it is also caught by handlers for IaaSException, and each constructor passes through to
 * the matching superclass one.
 */
package com.ibm.maestro.iaas;

/**
 * 
 * IaaS exception for unsupported operations.
 * 
 */
public class UnsupportedIaaSException extends IaaSException {
    private static final long serialVersionUID = -5677430333850070160L;

    public UnsupportedIaaSException() {
        super();
    }

    public UnsupportedIaaSException(final String message) {
        super(message);
    }

    public UnsupportedIaaSException(final String message, final Throwable rootCause) {
        super(message, rootCause);
    }

    public UnsupportedIaaSException(final Throwable rootCause) {
        super(rootCause);
    }
}
