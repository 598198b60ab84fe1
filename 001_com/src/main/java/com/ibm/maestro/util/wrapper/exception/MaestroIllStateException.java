/*
 * State-conflict exception with error code 409. Its message passes through MaestroException, so a
 * JSON error body is cut down to its message text.
 */
package com.ibm.maestro.util.wrapper.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Maps to Http Status 409 (Conflict).
 *
 * @see com.ibm.maestro.util.wrapper.exception.MaestroErrorInfo;
 */
public class MaestroIllStateException extends MaestroException {
	private static final long serialVersionUID = 8151346787798320746L;

    public MaestroIllStateException(String errMsg) {
        super(errMsg);
        this.setErrorCode(HttpServletResponse.SC_CONFLICT);
    }
}
