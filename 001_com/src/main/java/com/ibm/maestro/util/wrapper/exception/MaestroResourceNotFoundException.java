/*
 * Not-found exception with error code 404. It is built either from a wrapped exception, kept as
 * the cause, or from a message that MaestroException may reduce from a JSON error body to its
 * text.
 */
package com.ibm.maestro.util.wrapper.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Maps to Http Status 404 (Resource Not Found).
 *
 * @see com.ibm.maestro.util.wrapper.exception.MaestroErrorInfo
 */
public class MaestroResourceNotFoundException extends MaestroException {
   private static final long serialVersionUID = 3682803964032893291L;

   public MaestroResourceNotFoundException(Exception e) {
      super(e);
        this.setErrorCode(HttpServletResponse.SC_NOT_FOUND);
    }

   public MaestroResourceNotFoundException(String errMsg) {
      super(errMsg);
      this.setErrorCode(HttpServletResponse.SC_NOT_FOUND);
   }

}
