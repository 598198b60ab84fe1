package com.ibm.maestro.util.wrapper.exception;

/**
 * Default exception carrying a caller-supplied error code.
 *
 */
public class MaestroDefaultException extends MaestroException {	
	private static final long serialVersionUID = -2617581924551674372L;

	/**
	 * Constructor 
	 * @param statusCode - error code
	 * @param errMsg - error message
	 */
	public MaestroDefaultException(int statusCode, String errMsg) {
		super(errMsg);
		setErrorCode(statusCode);
	}
	
	/**
	 * The message becomes the cause's toString, and no JSON message extraction is applied.
	 */
	public MaestroDefaultException(int statusCode, Exception e) {
		super(e);
		setErrorCode(statusCode);
	}
	
}
