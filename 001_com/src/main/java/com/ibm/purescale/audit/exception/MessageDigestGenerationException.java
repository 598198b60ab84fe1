package com.ibm.purescale.audit.exception;

/**
 * Has no cause constructor, so an underlying error can only be carried in the message text.
 */
public class MessageDigestGenerationException extends AuditEventException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructs a new instance.
     */
    public MessageDigestGenerationException() {
    }
    
    /**
     * Constructs a new instance with the specified detail message.
     * 
     * @param message 
     */
    public MessageDigestGenerationException(String message) {
        super(message);
    }
}
