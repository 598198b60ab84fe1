/*
 * Validation failure with code 412 that keeps the list of errors. Its message is a localized
 * header followed by each error, each prefixed with "<br>". The message is built by a static
 * method because it must exist before the superclass constructor runs.
 */
package com.ibm.maestro.util.wrapper.exception;

import com.ibm.maestro.util.MessageFormatter;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when an application fails validation; the message lists each error.
 *
 */
public class ValidationException extends InletClientException {
	 private static final MessageFormatter msgFormatter
     = new MessageFormatter("com.ibm.maestro.appmodel.model.message.validation");
	
	private static final long serialVersionUID = -7888390089817911651L;

	private List<String> errors = null;
	
	public ValidationException (List<String> errors) {
		super(getValidationMessage(errors));
		this.errors = errors;
		setErrorCode(HttpServletResponse.SC_PRECONDITION_FAILED);
	}
	
	/**
	 * For header H and errors ["a","b"] the result is "H<br>a<br>b". An empty list gives just H,
	 * and a null list throws NullPointerException.
	 */
	public static String getValidationMessage(List<String> errors) {
		 String msg = msgFormatter.getMessage("InvalidApplication");
		 StringBuilder buffer = new StringBuilder(msg);
		 for (String error:errors) {
			 buffer.append("<br>").append(error);
		 }
		 return buffer.toString();
    }	
}
