/*
 * Carries the outcome of a service call: a result artifact, an int status, and an optional
 * message, warning, error, error code and severity. It turns these into JSON of the form
 * {"feedback":{...}}. Callers fill it through the setters in any order, then call
 * convertToJSONObject or toString.
 */
package com.ibm.purescale.security;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class Feedback {
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Feedback() {
		super();
	}


	/**
	 * convertToJSONObject reads only RESULT and STATUS from these key names; it writes the other
	 * keys as string literals with the same spelling.
	 */
	public static String RESULT   = "result";
	public static String STATUS   = "status";
	public static String MESSAGE  = "message";
	public static String WARNING  = "warning";
	public static String ERROR  = "error";
    public static String ERRORCODE = "errorCode";
    public static String SEVERITY  = "severity";
	/**
	 * Starts as an empty JSONObject, so an unset result appears as {} in the output rather than
	 * being absent; setResult can replace it with any JSONArtifact, such as an array.
	 */
	JSONArtifact          result = new JSONObject();
	/**
	 * Stays 0 when setStatus is never called.
	 */
	int                   status;
	String                message;
	String                warning;
	String                error;
    String                errorCode;	
    String                severity;


	static final long serialVersionUID = 221479705061990698L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONArtifact getResult() {
		return result;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setResult(JSONArtifact result) {
		this.result = result;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int getStatus() {
		return status;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setStatus(int status) {
		this.status = status;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getMessage() {
		return message;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setMessage(String message) {
		this.message = message;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getWarning() {
		return warning;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setWarning(String warning) {
		this.warning = warning;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getError() {
		return error;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setError(String error) {
		this.error = error;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getErrorCode() {
		return errorCode;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getSeverity() {
		return severity;
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setSeverity(String severity) {
		this.severity = severity;
	}
	
 	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject convertToJSONObject() {
		//the sole Json object should be with key "feedback"
		JSONObject resultJSON = new JSONObject();
		// The inner object holds the fields; the outer object only wraps it under one key.
		JSONObject feedback   = new JSONObject();
		feedback.put(RESULT, result);
		// status is boxed to an Integer, so 200 appears as the number 200 in the JSON, not as a
		// string.
		feedback.put(STATUS, status);
		feedback.put("message", message);
		feedback.put("warning", warning);
		feedback.put("error", error);
		feedback.put("errorCode", errorCode);
		feedback.put("severity", severity);
		// For a fresh instance this yields {"feedback":{"result":{},"status":0,...}}.
		resultJSON.put("feedback", feedback);
		return resultJSON;

	}
	
	@Override
	public String toString() {
		// Builds a new JSON object on each call, so the text reflects the field values at that
		// moment.
		return convertToJSONObject().toString();
	}
}
