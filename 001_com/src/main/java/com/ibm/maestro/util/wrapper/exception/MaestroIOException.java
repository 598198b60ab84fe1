/*
 * Wraps another exception as a Maestro exception with code 500, keeping it as the cause.
 */
package com.ibm.maestro.util.wrapper.exception;

import javax.servlet.http.HttpServletResponse;

public class MaestroIOException extends MaestroException {
    private static final long serialVersionUID = 5665252245677947181L;

    public MaestroIOException(Exception e){
        super(e);
        setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

}
