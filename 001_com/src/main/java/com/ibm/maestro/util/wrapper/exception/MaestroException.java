/*
 * Base unchecked exception that carries an HTTP-style error code, 500 unless a subclass or caller
 * sets another. A string message that starts with "{" is decoded as JSON and replaced by its
 * "cause" value, else its "message" value, else the "message" inside a "messages" object. The
 * constructor that takes an Exception keeps it as the cause and skips this step.
 */
package com.ibm.maestro.util.wrapper.exception;

import java.io.IOException;
import java.util.Map;

import zero.json.Json;

/**
 * A Maestro Application's exception/error super class. Its subclasses will
 * represent more specifics error information.
 *
*/
public class MaestroException extends RuntimeException {
	private static final long serialVersionUID = -7317051338258758570L;

	private int errorCode = 500;
	
	public MaestroException(Exception e) {
        super(e);
    }

    public MaestroException(String errorMessage) {
        super(preprocessErrMsg(errorMessage));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    /**
     * If none of the three keys yields text, or decoding throws IOException, the raw string is
     * kept and only the stack trace is printed.
     */
    private static String preprocessErrMsg(String errMsg) {
    	if(errMsg != null && errMsg.startsWith("{")) {
        	try {
				@SuppressWarnings("unchecked")
				Map<String, Object> json = (Map<String, Object>)Json.decode(errMsg);
				
				String message = (String)json.get("cause");
				
				if(message == null)
					message = (String)json.get("message");
				
				if(message == null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> messages = (Map<String, Object>)json.get("messages");
					if(messages != null)
						message = (String) messages.get("message");
				}
				
				
				if(message != null)
					errMsg = message;	
	        	
			} catch (IOException e) {
				e.printStackTrace();
			}	    			
    	}
		return errMsg;
    }
}
