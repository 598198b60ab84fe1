/*
 * Turns a failure into an error response held in the request's global context: an error code, a
 * message, the throwable and the "error" view. handle maps the throwable to a MaestroErrorInfo,
 * reads the incoming Content-Type, stores the error through setReturnErrorInfo and then logs the
 * full stack trace at SEVERE. renderRestError stores a localized message in the same way and
 * renders the view at once. Callers of handle must render the response themselves.
 */
package com.ibm.maestro.util.wrapper.exception;

import com.ibm.maestro.util.i18n.RestMessages;
import com.ibm.maestro.util.i18n.UtilMessages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

public class MaestroExceptionHandler {

    private static final String CLASS_NAME =
            MaestroExceptionHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
    		"com.ibm.maestro.util.i18n.messages.restmessages");

    
	/**
	 * The PrintWriter autoflushes and is flushed again, so the StringWriter holds the whole trace
	 * before it is read.
	 */
	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}
	
    /**
     * Only MaestroException subclasses keep their own code and message. Any other throwable
     * becomes 500 with a generic localized message, so its own text reaches only the log.
     */
    public static MaestroErrorInfo mapExceptionToErrorInfo(Throwable e) {
    	MaestroErrorInfo errorInfo = new MaestroErrorInfo();
        errorInfo.setErrorMessage(e.getMessage());
        if (e instanceof MaestroException) {
        	errorInfo.setErrorCode(((MaestroException)e).getErrorCode());
        } else {
            errorInfo.setErrorCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            errorInfo.setErrorMessage(
            	RestMessages.msgFormatter.getMessage("InternalServerErr"));

        }
		return errorInfo;        
    }


    public static void handle(Throwable e, String context) {
    	MaestroErrorInfo errorInfo = mapExceptionToErrorInfo(e);
    	
		String contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");
		
		setReturnErrorInfo(errorInfo.getErrorCode(),errorInfo.getErrorMessage(),contentType,e);

		LogHelper.log(logger, 
    			Level.SEVERE, 
    			CLASS_NAME,
    			context,
    			getStackTraceString(e));    

    }

    public static void setReturnErrorInfo(int errorCode, String errorMsg, String contentType){
        setReturnErrorInfo(errorCode, errorMsg, contentType, null);
    }

    /**
     * Writes the view name, status, message and throwable under /request. A 403 with a null or
     * empty message gets the localized NOT_AUTHORIZED text instead.
     */
    public static void setReturnErrorInfo(int errorCode, String errorMsg, String contentType, Throwable e) {
    	
    	if( errorCode == HttpServletResponse.SC_FORBIDDEN ){
    		if( errorMsg == null || "".equals(errorMsg) )
    			errorMsg = UtilMessages.utilMessageFormatter.getMessage("NOT_AUTHORIZED");
    	}
    	
    	GlobalContext.zput("/request/view", "error");

        GlobalContext.zput("/request/status", errorCode);
        GlobalContext.zput("/request/error/message", errorMsg);
        GlobalContext.zput("/request/error/exception", e);
        
        // The response type is JSON unless the incoming Content-Type contains multipart/form-data.
        // A null type counts as not multipart.
        if (contentType==null || !contentType.contains("multipart/form-data"))          
			GlobalContext.zput("/request/headers/out/Content-Type", "application/json");        

    } 

    /**
     * Called from rest endpoints. Sets the error info and renders the error view.
     * @param errorCode
     * @param errorMsg (an i18n messageKey key)
     */
    public static void renderRestError(int errorCode, String errorMsg) {
        // errorMsg is a message key, not text. With a null content type the response is always set
        // to JSON.
        setReturnErrorInfo(errorCode, RestMessages.msgFormatter.getMessage(errorMsg), null);
        
        ViewEngine.render();
    }
}
