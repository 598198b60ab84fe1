package com.ibm.purescale.audit.exception;

/**
 * Checked base type for audit event failures. Catching it also catches AuditInvalidEventException
 * and MessageDigestGenerationException.
 */
public class AuditEventException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a new instance.
     */
    public AuditEventException() {
    }

    /**
     * Constructs a new instance with the specified cause.
     * 
     * @param cause
     */
    public AuditEventException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructs a new instance with the specified detail message.
     * 
     * @param message
     */
    public AuditEventException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance with the specified detail message and cause.
     * 
     * @param message
     * @param cause
     */
    public AuditEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
