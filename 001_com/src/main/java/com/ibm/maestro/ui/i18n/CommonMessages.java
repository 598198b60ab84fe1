/*
 * Holds message keys used across the UI together with one formatter bound to the UI messages
 * bundle, so callers format any of these keys through commonMessageFormatter.
 */
package com.ibm.maestro.ui.i18n;

import com.ibm.maestro.util.MessageFormatter;

public class CommonMessages {
	
	/**
	 * Created once when the class loads and shared by every caller that formats these keys.
	 */
	public final static MessageFormatter commonMessageFormatter = new MessageFormatter("com.ibm.maestro.ui.resource.messages");
	
	public final static String AGENT_TOKEN_ERROR = "AGENT_TOKEN_ERROR";
	
	public final static String LOG_RETRIEVE = "Log.retrieve";
	public final static String LOG_BAD_REQUEST = "Log.badRequest";
	
	/**
	 * The validation keys cover metadata loading and the outcome of each check.
	 */
	public final static String METADATA_LOADED = "Validate.metadata.load";
	public final static String METADATA_LOAD_ERROR = "Validate.metadata.load.error";
	public final static String VALIDATE_SUCC = "Validate.succ";
	public final static String VALIDATE_FAILED = "Validate.failed";
	public final static String VALIDATE_ID = "Validate.id";
	public final static String VALIDATE_REQUIRED_NOT_FOUND = "Validate.required.notFound";
	public final static String VALIDATE_REQUIRED_EMPTY = "Validate.required.empty";
	public final static String VALIDATE_INVALID = "Validate.invalid";
	
}
