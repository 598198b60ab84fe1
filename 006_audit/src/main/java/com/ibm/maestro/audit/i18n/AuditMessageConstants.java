/*
 * Gives the audit component localized messages from the auditmessages resource bundle, loaded once
 * through a Logger at class initialization. The three getNLSMessage overloads all funnel into the
 * array form, which either returns the bundle text as is or fills its placeholders. The constants
 * are plain key strings whose values equal their names.
 */
package com.ibm.maestro.audit.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class AuditMessageConstants {
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AuditMessageConstants() {
        super();
    }

	public static final String TR_GROUP = "Security";

	/**
	 * Bundle name handed to Logger.getLogger; if no bundle of this name is found, class
	 * initialization fails and every later use of the class errors.
	 */
	public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.audit.i18n.auditmessages";

	private static final Logger logger = Logger.getLogger(AuditMessageConstants.class.getName(),TR_RESOURCE_BUNDLE);
	/**
	 * Depends on logger being assigned first, which the text order of the static fields
	 * guarantees; the bundle is fetched once and reused by all calls.
	 */
	private static ResourceBundle resBundle = logger.getResourceBundle();

	/**
	 * Null objs returns the raw text; a non-null array is run through MessageFormat, so text
	 * "Cannot read {0}" with {"a.tmp"} gives "Cannot read a.tmp".
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String getNLSMessage(String key, Object[] objs) {
		if(objs==null) {
			return resBundle.getString(key);
		} else {
			return MessageFormat.format(resBundle.getString(key), objs);
		}
	}
	
	/**
	 * Wraps obj in a one-element array, so formatting always runs: a null obj still yields an
	 * array and {0} becomes the text null, unlike the key-only form.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String getNLSMessage(String key,Object obj){
		Object[] objs = {obj};
		return getNLSMessage(key,objs);
	}
	
	/**
	 * The null literal matches both the Object[] and Object overloads, and Java picks the more
	 * specific Object[] one, so this returns unformatted text; casting null to Object would
	 * instead format with a single null argument.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String getNLSMessage(String key) {
		return getNLSMessage(key,null);
	}

	/**
	 * Each value equals its constant's name and must match a bundle key exactly, or lookup throws
	 * MissingResourceException.
	 */
	public static final String FAILED_TO_RECOVER_EVENT_FROM_FILE = "FAILED_TO_RECOVER_EVENT_FROM_FILE";
	public static final String CANNOT_REMOVE_TEMPORARY_FILE = "CANNOT_REMOVE_TEMPORARY_FILE";
	public static final String TEMPORARY_FILE_ALREADY_EXISTS = "TEMPORARY_FILE_ALREADY_EXISTS";
	public static final String FAILED_TO_CREATE_TEMPORARY_FILE = "FAILED_TO_CREATE_TEMPORARY_FILE";
	public static final String FAILED_TO_READ_TEMPORARY_FILE = "FAILED_TO_READ_TEMPORARY_FILE";	
	public static final String TEMPORARY_FILE_NOT_FOUND = "TEMPORARY_FILE_NOT_FOUND";
	public static final String NOT_SPECIFIED_HANDLER_TYPE = "NOT_SPECIFIED_HANDLER_TYPE";
	public static final String NOT_SPECIFIED_ARCHIVER_TYPE = "NOT_SPECIFIED_ARCHIVER_TYPE";
	public static final String NOT_SET_COMMONSERVICE = "NOT_SET_COMMONSERVICE";
	
	public static final String SENSITIVE_DATA = "SENSITIVE_DATA";
	public static final String MISSING_ARGUMENT = "MISSING_ARGUMENT";
	public static final String EVENT_NOT_FOUND = "EVENT_NOT_FOUND";
	
	public static final String COLLECTOR_INITIALIZATION = "COLLECTOR_INITIALIZATION";
	public static final String COLLECTOR_INITIALIZATION_PARAMETERS = "COLLECTOR_INITIALIZATION_PARAMETERS";
	public static final String COLLECTOR_INITIALIZATION_INVALID = "COLLECTOR_INITIALIZATION_INVALID";
	public static final String COLLECTOR_PARAMETER_NOT_DEFINED = "COLLECTOR_PARAMETER_NOT_DEFINED";
	public static final String COLLECTOR_EVENT_DATA_DUMP = "COLLECTOR_EVENT_DATA_DUMP";
	public static final String COLLECTOR_EVENT_ID = "COLLECTOR_EVENT_ID";
	public static final String EVENT_ID_CONFLICT = "EVENT_ID_CONFLICT";
	
	public static final String COLLECTOR_OWNER_TYPE_ID = "COLLECTOR_OWNER_TYPE_ID";
	public static final String COLLECTOR_SETTING_CONTEXT = "COLLECTOR_SETTING_CONTEXT";
	public static final String COLLECTOR_CONTEXT_PROPERTIES = "COLLECTOR_CONTEXT_PROPERTIES";
	public static final String COLLECTOR_CONTEXT_NOT_DEFINED = "COLLECTOR_CONTEXT_NOT_DEFINED";
	public static final String COLLECTOR_PARAMETERS = "COLLECTOR_PARAMETERS";
	
	public static final String ARCHIVER_CLIENT_POSTED_EVENT = "ARCHIVER_CLIENT_POSTED_EVENT";
	public static final String ARCHIVER_CLIENT_POST_FAILURE = "ARCHIVER_CLIENT_POST_FAILURE";
	public static final String ARCHIVER_CLIENT_STOREHOUSE_URL = "ARCHIVER_CLIENT_STOREHOUSE_URL";
	public static final String ARCHIVER_CLIENT_POST_RESPONSE = "ARCHIVER_CLIENT_POST_RESPONSE";

	public static final String CANNOT_GET_STOREHOUSEURL = "CANNOT_GET_STOREHOUSEURL";
	public static final String FAILED_TO_LOCATE_STORAGE_SVR = "FAILED_TO_LOCATE_STORAGE_SVR";
	public static final String RESTCLIENT_ACTIVATE_CONFIG = "RESTCLIENT_ACTIVATE_CONFIG";
	public static final String RESTCLIENT_STOREHOUSE_URL_CONFIG = "RESTCLIENT_STOREHOUSE_URL_CONFIG";
	public static final String RESTCLIENT_STOREHOUSE_URL_CONTEXT = "RESTCLIENT_STOREHOUSE_URL_CONTEXT";
	public static final String RESTCLIENT_STOREHOUSE_URL_PROFILE = "RESTCLIENT_STOREHOUSE_URL_PROFILE";
	public static final String RESTCLIENT_STOREHOUSE_URL_NOTGET = "RESTCLIENT_STOREHOUSE_URL_NOTGET";
	public static final String RESTCLIENT_STOREHOUSE_URL_KERNEL_SERVICE = "RESTCLIENT_STOREHOUSE_URL_KERNEL_SERVICE";
	public static final String RESTCLIENT_STOREHOUSE_URL_KERNEL_DEFAULT = "RESTCLIENT_STOREHOUSE_URL_KERNEL_DEFAULT";
	public static final String RESTCLIENT_STOREHOUSE_URL = "RESTCLIENT_STOREHOUSE_URL";
	public static final String RESTCLIENT_IS_STOREHOUSE_PROFILE_RESULT = "RESTCLIENT_IS_STOREHOUSE_PROFILE_RESULT";
	static final long serialVersionUID = 4634091471287453834L;
}
