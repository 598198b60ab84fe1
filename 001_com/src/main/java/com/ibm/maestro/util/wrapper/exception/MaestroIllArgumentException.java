/*
 * Argument-failure exception with error code 412. Its message passes through MaestroException, so
 * a JSON error body is reduced to its cause or message text.
 */
package com.ibm.maestro.util.wrapper.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Maps to Http Status 412 (Precondition Failed).
 *
 * @see com.ibm.maestro.util.wrapper.exception.MaestroErrorInfo;
 */
public class MaestroIllArgumentException extends MaestroException {
	private static final long serialVersionUID = -8791787507352823727L;

    public MaestroIllArgumentException(String errMsg) {
        super(errMsg);
        setErrorCode(HttpServletResponse.SC_PRECONDITION_FAILED);
    }
}
