package com.ibm.maestro.util.wrapper.exception;

/**
 * Maps to Http Status 412 (Precondition Failed).
 *
 * @see com.ibm.maestro.util.wrapper.exception.MaestroErrorInfo;
 */
public class FileValidationException extends MaestroIllArgumentException {
	private static final long serialVersionUID = -2264873399511278708L;

    /**
     * Inherits the 412 status set by MaestroIllArgumentException; no code is set here.
     */
    public FileValidationException(String errMsg) {
        super(errMsg);
    }
}
