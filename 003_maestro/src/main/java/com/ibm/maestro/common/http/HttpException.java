package com.ibm.maestro.common.http;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;

/**
 * An HttpException indicates the status code of an HTTP operation.
 */
public class HttpException extends IOException {
	
	private static final long serialVersionUID =  2111564389111989839L;

	
/** Construct an HttpException from status code and message */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public HttpException(int statusCode, String msg) {
		super(msg);
		this.statusCode = statusCode;
	}

	/** Construct an HttpException from status code, message and cause */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public HttpException(int statusCode, String msg, Throwable cause) {
		super(msg, cause);
		this.statusCode = statusCode;
	}
	
	/** Return the status code of the HTTP operation */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Kept apart from the message, since IOException itself carries no status code.
	 */
	private int statusCode;

	/**
	 * Formats the class name, the status and, when present, the localized message. For example:
	 * com.ibm.maestro.common.http.HttpException: statusCode: 404 : Not found.
	 */
	public String toString() {
		String s = getClass().getName();
		s = new StringBuilder(String.valueOf(s)).append(": statusCode: ").append(statusCode).toString();
		String message = getLocalizedMessage();
		return (message != null) ? new StringBuilder(String.valueOf(s)).append(" : ").append(message).toString() : s;
	}

}
