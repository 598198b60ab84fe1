package com.ibm.maestro.util.wrapper.exception;

/**
 * Excpetion thrown by various Inlet's rest clients.
 *
 */
public class InletClientException extends MaestroException {
    private static final long serialVersionUID = 4580747277959469107L;

    /**
     * Constructor
     * @param message - exception message
     */
    public InletClientException(String message) {
        super(message);
    } 

    /**
     * Unlike the one-argument form, which keeps the inherited 500 default, this stores the given
     * errorCode.
     */
    public InletClientException (int errorCode, String message) {
        super(message);
        this.setErrorCode(errorCode);
    }
}
