package com.ibm.purescale.audit.exception;

/**
 * Subtype of AuditEventException, so a handler for the base type also catches it. Place a catch
 * for this type before the base type's catch to handle it separately.
 */
public class AuditInvalidEventException extends AuditEventException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a new instance.
     */
    public AuditInvalidEventException() {
    }

    /**
     * Constructs a new instance with the specified cause.
     * 
     * @param cause
     */
    public AuditInvalidEventException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructs a new instance with the specified detail message.
     * 
     * @param message
     */
    public AuditInvalidEventException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance with the specified detail message and cause.
     * 
     * @param message
     * @param cause
     */
    public AuditInvalidEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
