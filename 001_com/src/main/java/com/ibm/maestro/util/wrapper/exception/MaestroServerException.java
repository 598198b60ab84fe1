package com.ibm.maestro.util.wrapper.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Maps to Http Status 500 (Internal Error)
 *
 */
public class MaestroServerException extends MaestroException {
    private static final long serialVersionUID = 5297854806734899882L;

    /**
     * @param clz
     * @param method
     * @param errMsg
     */
    public MaestroServerException(String clz, String method, String errMsg) {
        super(errMsg);
        setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

}
