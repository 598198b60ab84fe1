/*
 * Exception marking a DBaaS resource request as not allowed; both constructors tag it with HTTP
 * 403 Forbidden.
 */
package com.ibm.maestro.util.wrapper.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Maestro exception thrown if DBaaS resource is not allowed
 *
 */
public class DBaaSResourceNotAllowedException extends MaestroException
{
    private static final long serialVersionUID = 1L;
    
    public DBaaSResourceNotAllowedException(Exception e)
    {
        super(e);
        // The code is set after the super call, so a wrapped exception and a plain message both
        // report 403.
        setErrorCode(HttpServletResponse.SC_FORBIDDEN);
    }
    
    public DBaaSResourceNotAllowedException(String errMsg)
    {
    	super(errMsg);
        setErrorCode(HttpServletResponse.SC_FORBIDDEN);
    }
}
