/*
 * Holds string keys for translated security messages and turns a key plus optional arguments into
 * localized text. Each key constant's value equals its own name and must match an entry in the
 * securitymessages resource bundle. That bundle is loaded once, when the class initializes,
 * through a Logger bound to it. Callers pass one of these constants to getNLSMessage, which reads
 * the pattern from the bundle and, when arguments are given, fills the numbered placeholders with
 * MessageFormat.
 */
package com.ibm.purescale.security.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Message keys for security messages and lookup of their translated texts.
 */
public class SecurityMessageConstants
{
    public static final String TR_GROUP = "Security";
    /**
     * Base name of the resource bundle; it is resolved for the default locale when the logger
     * below is created, and every key constant in this class must exist in it.
     */
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.purescale.security.i18n.securitymessages";

    /**
     * Logger.getLogger throws MissingResourceException if the named bundle cannot be found, so a
     * missing bundle shows up as a failure to initialize this class rather than as a failure of a
     * single lookup.
     */
    private static final Logger logger = Logger.getLogger(SecurityMessageConstants.class.getName(), TR_RESOURCE_BUNDLE);
    /**
     * Must stay declared after logger: static fields initialize in textual order, so reading the
     * bundle earlier would dereference a null logger. The bundle is captured once and reused by
     * every lookup.
     */
    private static ResourceBundle resBundle = logger.getResourceBundle();

    /**
     * Each value below is the bundle key itself, so changing a value without changing the matching
     * bundle entry makes getNLSMessage throw MissingResourceException for that key.
     */
    public static final String NO_CERT_ACCEPT_BEFORE_RECEIVE = "NO_CERT_ACCEPT_BEFORE_RECEIVE";
	public static final String CERT_CHAIN_NOT_FOUND_IN_KS= "CERT_CHAIN_NOT_FOUND_IN_KS";
	
	/**
	 * The constants are grouped by name prefix only; the grouping has no effect on lookup, which
	 * depends solely on the string value.
	 */
	public static final String GENERATELTPATOKEN_USAGE= "GENERATELTPATOKEN_USAGE";
	public static final String CREATEPASSWORDFILE_USAGE= "CREATEPASSWORDFILE_USAGE";
	public static final String GENERATEKEYSANDTOKENS_USAGE= "GENERATEKEYSANDTOKENS_USAGE";
	public static final String GENERATEKEYSANDTOKENS_STATUS_MESSAGE="GENERATEKEYSANDTOKENS_STATUS_MESSAGE";
	public static final String GENERATEREGISTRATIONARTIFACTS_USAGE= "GENERATEREGISTRATIONARTIFACTS_USAGE";
	
	public static final String GENERATERSAKEY_USAGE=  "GENERATERSAKEY_USAGE";
	
	/**
	 * Whether a key needs arguments depends on placeholders such as {0} in its bundle pattern, not
	 * on anything here; passing null for a pattern with no placeholders keeps its quotes literal.
	 */
	public static final String HTTP_AUTHEN_FAILURE = "HTTP_AUTHEN_FAILURE";
	public static final String APPLIANCE_AUTHEN_FAILURE = "APPLIANCE_AUTHEN_FAILURE";
	public static final String APPLIANCE_FAILED_TO_EXECUTE = "APPLIANCE_FAILED_TO_EXECUTE";
	public static final String RESTX_CLIENT_AUTHEN_FAILURE = "RESTX_CLIENT_AUTHEN_FAILURE";
	public static final String RESTX_CLIENT_UNAVAILABLE = "RESTX_CLIENT_UNAVAILABLE";
	public static final String FAILED_TO_AUTHENTICATE = "FAILED_TO_AUTHENTICATE";
	public static final String USERID_OR_PASSWORD_NOT_CORRECT = "USERID_OR_PASSWORD_NOT_CORRECT";
	public static final String LDAP_AUTHEN_FAILED = "LDAP_AUTHEN_FAILED";
	public static final String AUTHENTICATE_SUCCEEDED = "AUTHENTICATE_SUCCEEDED";
	
	public static final String GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED = "GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED";
	public static final String GENERATEKEYSANDTOKENS_CFG_EXISTS_UNCHANGED = "GENERATEKEYSANDTOKENS_CFG_EXISTS_UNCHANGED";	
	
	public static final String CERT_NOT_FOUND_NO_ADD = "CERT_NOT_FOUND_NO_ADD";
    /**
     * Adding a key needs both a constant here and an entry with the same name in the bundle; a
     * constant without an entry compiles but fails only when it is first looked up.
     */
    public static final String CANNOT_CREATE_URL = "CANNOT_CREATE_URL";
    public static final String CANNOT_GET_INETADDR = "CANNOT_GET_INETADDR";
    /**
     * These are compile-time String constants, so references in other classes are inlined there;
     * changing a value also means recompiling those callers.
     */
    public static final String OP_NOT_ALLOWED = "OP_NOT_ALLOWED";
    public static final String USER_NOT_SPECIFIED = "USER_NOT_SPECIFIED";
    public static final String UPDATE_DATA_NOT_SPECIFIED = "UPDATE_DATA_NOT_SPECIFIED";
    public static final String CANNOT_CHANGE_UUID = "CANNOT_CHANGE_UUID";
    public static final String ROLE_NOT_SPECIFIED = "ROLE_NOT_SPECIFIED";
    public static final String USER_NOT_EXIST = "USER_NOT_EXIST";
    public static final String GET_USER_DATA_FAILED = "GET_USER_DATA_FAILED";
    public static final String UPDATE_USER_DATA_FAILED = "UPDATE_USER_DATA_FAILED";
    public static final String INVALID_GROUP_NAME_NOT_FOUND = "INVALID_GROUP_NAME_NOT_FOUND";
    public static final String INVALID_LDAP_GROUP = "INVALID_LDAP_GROUP";
    public static final String GROUP_ALREADY_EXISTS = "GROUP_ALREADY_EXISTS";
    public static final String USER_NOT_FOUND = "USER_NOT_FOUND";
    public static final String GROUP_NOT_SPECIFIED = "GROUP_NOT_SPECIFIED";
    public static final String GROUP_NOT_EXIST = "GROUP_NOT_EXIST";
    public static final String CANNOT_MAP_USERID = "CANNOT_MAP_USERID";
    public static final String CANNOT_GET_STOREHOUSEURL = "CANNOT_GET_STOREHOUSEURL";
    public static final String MISSING_USERID_UUID = "MISSING_USERID_UUID";
    public static final String CREATE_USER_DATA_FAILED = "CREATE_USER_DATA_FAILED";
    public static final String INVALID_ROLE = "INVALID_ROLE";
    public static final String ADD_APPLICATION_FAIL = "ADD_APPLICATION_FAIL";
    public static final String CANNOT_REMOVE_MEMBER_FROM_NOEXIST_GROUP = "CANNOT_REMOVE_MEMBER_FROM_NOEXIST_GROUP";
    public static final String USER_ALREADY_EXISTS = "USER_ALREADY_EXISTS";
    public static final String GROUPNAME_ID_CANNOT_BE_SAME = "GROUPNAME_ID_CANNOT_BE_SAME";
    public static final String USERNAME_ID_CANNOT_BE_SAME = "USERNAME_ID_CANNOT_BE_SAME";    
    public static final String ID_IN_TOKEN_NOT_REGISTERED = "ID_IN_TOKEN_NOT_REGISTERED";
    public static final String CANNOT_CHANGE_CBADMIN_ID = "CANNOT_CHANGE_CBADMIN_ID";
    public static final String CANNOT_UPDATE_EVERYONE_GROUP = "CANNOT_UPDATE_EVERYONE_GROUP";
    public static final String OP_NOT_ALLOWED_IN_AGENT = "OP_NOT_ALLOWED_IN_AGENT";

	/**
	 * Values equal the constant names, and Java names in one class are unique, so no two constants
	 * resolve to the same bundle entry.
	 */
	public static final String INVALID_KEYNAME= "INVALID_KEYNAME";
	public static final String INVALID_KEYTYPE= "INVALID_KEYTYPE";
	public static final String UNKNOWN_PROCESS_TYPE= "UNKNOWN_PROCESS_TYPE";
    public static final String CANNOT_SAVE_KEYSTORE = "CANNOT_SAVE_KEYSTORE";
    public static final String CANNOT_INIT_SOCKET_FACTORY = "CANNOT_INIT_SOCKET_FACTORY";

	 public static final String ERROR_IN_VAULT_SERVICE = "ERROR_IN_VAULT_SERVICE";
	 public static final String GENERATELTPATOKEN_FAILED = "GENERATELTPATOKEN_FAILED";
    public static final String NULL_ARGUMENTS_ERROR = "NULL_ARGUMENTS_ERROR";
	 public static final String NOT_EXISTS_ERROR = "NOT_EXISTS_ERROR";
	 public static final String GENERATEKEYSANDTOKENS_FILEEXISTS= "GENERATEKEYSANDTOKENS_FILEEXISTS";
	 public static final String GENERATEKEYSANDTOKENS_INVALIDPATH = "GENERATEKEYSANDTOKENS_INVALIDPATH";
	 public static final String GENERATEKEYSANDTOKENS_FILESHOULDEXIST = "GENERATEKEYSANDTOKENS_FILESHOULDEXIST";
	 public static final String GENERATEKEYSANDTOKENS_UNABLE_TO_GEN = "GENERATEKEYSANDTOKENS_UNABLE_TO_GEN" ;
	 public static final String GENERATEREGISTRATIONARTIFACTS_UNABLE_TO_GEN =  "GENERATEREGISTRATIONARTIFACTS_UNABLE_TO_GEN" ;
 	 public static final String EXCEPTION_CAUGHT =  "EXCEPTION_CAUGHT";

	/**
	 * Values are plain Strings with no link to a specific exception or status; which text a
	 * failure shows is decided by whoever passes the key.
	 */
	public static final String CANNOT_GET_SERVERID = "CANNOT_GET_SERVERID";
	public static final String CANNOT_GET_SERVERPASSWORD = "CANNOT_GET_SERVERPASSWORD";
	public static final String FAILED_TO_LOCATE_STORAGE_SVR = "FAILED_TO_LOCATE_STORAGE_SVR";
	public static final String FAILED_TO_GET_FILE = "FAILED_TO_GET_FILE";
	public static final String FAILED_TO_UPDATE_FILE = "FAILED_TO_UPDATE_FILE";
	public static final String CANNOT_ENCRYPT_TOKEN = "CANNOT_ENCRYPT_TOKEN";
	public static final String CANNOT_GET_PUBLIC_KEY = "CANNOT_GET_PUBLIC_KEY";
	public static final String INVALID_PUBLIC_KEY_ID = "INVALID_PUBLIC_KEY_ID";
	public static final String AUTHENTICATION_HEADER_NOT_FOUND = "AUTHENTICATION_HEADER_NOT_FOUND";
	public static final String NULL_OR_EMPTY_SUBJECT = "NULL_OR_EMPTY_SUBJECT";
	public static final String AUTHENTICATION_FAILURE = "AUTHENTICATION_FAILURE";
	public static final String CANNOT_LOAD_LOGIN_SERVICES =  "CANNOT_LOAD_LOGIN_SERVICES";
	public static final String FAILED_TO_AUTHORIZE =  "FAILED_TO_AUTHORIZE";
	public static final String CANNOT_CREATE_TOKEN =  "CANNOT_CREATE_TOKEN";
	public static final String CANNOT_CREATE_LOGIN_SERVICE =  "CANNOT_CREATE_LOGIN_SERVICE";
	public static final String INVALID_LOGIN_SERVICE =  "INVALID_LOGIN_SERVICE";
	public static final String TOKEN_EXPIRED =  "TOKEN_EXPIRED";
	public static final String ERROR_PARSING_TOKEN =  "ERROR_PARSING_TOKEN";
	public static final String UNEXPECTED_EXCEPTION =  "UNEXPECTED_EXCEPTION";
	public static final String ERROR_UPDATING_USER_SUBJECT =  "ERROR_UPDATING_USER_SUBJECT";
	/**
	 * The value is matched exactly against the bundle, so its spelling must stay identical to the
	 * entry it names; any change here must be made in the bundle too.
	 */
	public static final String ERROR_RETRIEVING_ATTRIBUITE =  "ERROR_RETRIEVING_ATTRIBUITE";
	public static final String ERROR_PARSE_TIMESTAMP =  "ERROR_PARSE_TIMESTAMP";
	public static final String ERROR_VALIDATE_TIMESTAMP =  "ERROR_VALIDATE_TIMESTAMP";
	public static final String FORBIDDEN = "FORBIDDEN";
	public static final String SH_URL_NOT_FOUND = "SH_URL_NOT_FOUND";
	public static final String FAILED_UPLOAD_KEY_DATA = "FAILED_UPLOAD_KEY_DATA";
	public static final String FAILED_ACL_SET_KEY_DATA = "FAILED_ACL_SET_KEY_DATA";
	public static final String USER_NOT_FOUND_OR_BAD_PW = "USER_NOT_FOUND_OR_BAD_PW";
	public static final String INCONSISTENT_ID_DATA = "INCONSISTENT_ID_DATA";
	public static final String GLOBAL_CONTEXT_UNDEFINED = "GLOBAL_CONTEXT_UNDEFINED";
	/**
	 * Lookups read the bundle captured at class initialization, so edits to the bundle file take
	 * effect only after the class is loaded again.
	 */
	public static final String PROCESS_TYPE_UNKNOWN = "PROCESS_TYPE_UNKNOWN";
	public static final String PUBLIC_KEY_UNKNOWN = "PUBLIC_KEY_UNKNOWN";
	public static final String CANNOT_GET_PRIVATE_KEY = "CANNOT_GET_PRIVATE_KEY";

	/**
	 * The ten numbered SECURITYCONFIGURATOR_ARGS keys are separate entries; nothing here combines
	 * them, so each is looked up on its own.
	 */
	public static final String SECURITYCONFIGURATOR_ARGS0  = "SECURITYCONFIGURATOR_ARGS0";
	public static final String SECURITYCONFIGURATOR_ARGS1  = "SECURITYCONFIGURATOR_ARGS1";
	public static final String SECURITYCONFIGURATOR_ARGS2  = "SECURITYCONFIGURATOR_ARGS2";
	public static final String SECURITYCONFIGURATOR_ARGS3  = "SECURITYCONFIGURATOR_ARGS3";
	public static final String SECURITYCONFIGURATOR_ARGS4  = "SECURITYCONFIGURATOR_ARGS4";
	public static final String SECURITYCONFIGURATOR_ARGS5  = "SECURITYCONFIGURATOR_ARGS5";
	public static final String SECURITYCONFIGURATOR_ARGS6  = "SECURITYCONFIGURATOR_ARGS6";
	public static final String SECURITYCONFIGURATOR_ARGS7  = "SECURITYCONFIGURATOR_ARGS7";
	public static final String SECURITYCONFIGURATOR_ARGS8  = "SECURITYCONFIGURATOR_ARGS8";
	public static final String SECURITYCONFIGURATOR_ARGS9  = "SECURITYCONFIGURATOR_ARGS9";
	public static final String SECURITYCONFIGURATOR_PWD_IN_VAULT  = "SECURITYCONFIGURATOR_PWD_IN_VAULT";
	public static final String SECURITYCONFIGURATOR_PWD_IN_CFG  = "SECURITYCONFIGURATOR_PWD_IN_CFG";
	public static final String SECURITYCONFIGURATOR_VIRT_APPLIANCE_NO_KEYS  = "SECURITYCONFIGURATOR_VIRT_APPLIANCE_NO_KEYS";
	public static final String SECURITYCONFIGURATOR_CERTS_ALREADY_SETUP  = "SECURITYCONFIGURATOR_CERTS_ALREADY_SETUP";
	public static final String SECURITYCONFIGURATOR_WCA_CERT_IMPORTED  = "SECURITYCONFIGURATOR_WCA_CERT_IMPORTED";
	public static final String SECURITYCONFIGURATOR_VIRT_APPLIANCE_NO_COPY  = "SECURITYCONFIGURATOR_VIRT_APPLIANCE_NO_COPY";
	public static final String SECURITYCONFIGURATOR_EXPORT_IWD_CERT  = "SECURITYCONFIGURATOR_EXPORT_IWD_CERT";
	public static final String SECURITYCONFIGURATOR_TRUST_VAULT_ID  = "SECURITYCONFIGURATOR_TRUST_VAULT_ID";
	public static final String SECURITYCONFIGURATOR_FILE_COPIED  = "SECURITYCONFIGURATOR_FILE_COPIED";
	public static final String SECURITYCONFIGURATOR_WCA_CERT_RESOURCE  = "SECURITYCONFIGURATOR_WCA_CERT_RESOURCE";
	public static final String SECURITYCONFIGURATOR_TRUST_NULL_PWD  = "SECURITYCONFIGURATOR_TRUST_NULL_PWD";
	public static final String SECURITYCONFIGURATOR_FILE_NOT_COPIED  = "SECURITYCONFIGURATOR_FILE_NOT_COPIED";
	public static final String SECURITYCONFIGURATOR_CREATE_TRUST_FAIL  = "SECURITYCONFIGURATOR_CREATE_TRUST_FAIL";
	public static final String SECURITYCONFIGURATOR_WCA_CERT_NOTFOUND  = "SECURITYCONFIGURATOR_WCA_CERT_NOTFOUND";
	public static final String SECURITYCONFIGURATOR_FILE_COPY_FAILED  = "SECURITYCONFIGURATOR_FILE_COPY_FAILED";
	public static final String SECURITYCONFIGURATOR_BACKUP_FAILED  = "SECURITYCONFIGURATOR_BACKUP_FAILED";
	public static final String SECURITYCONFIGURATOR_KEYSTORE_NOT_FOUND  = "SECURITYCONFIGURATOR_KEYSTORE_NOT_FOUND";

	public static final String ERROR_OCCURRED =  "ERROR_OCCURRED";
	
    static final long serialVersionUID = 5526064826267839574L;

    /**
     * Convenience method to get a translated messages.
     * @param messageLookupKey The key for the message to use.
     * @param args The arguments of the message to use.
     * @return The translated message.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String getNLSMessage(String messageLookupKey, Object[] args) {
    	// A null args array returns the raw pattern without MessageFormat, so its single quotes
    	// and braces stay as written; an empty array still goes through MessageFormat, where a
    	// pair such as '' becomes one quote. An unknown key makes getString throw
    	// MissingResourceException, and a null key throws NullPointerException.
    	if (args == null)
    		return resBundle.getString(messageLookupKey);
    	
        // MessageFormat replaces {n} with args[n]: the pattern "User {0} not found" with args
        // {"u1"} yields "User u1 not found". Placeholders beyond args.length stay as literal text
        // such as {1}, and extra args are ignored. Formatting uses the default locale, so numbers
        // and dates in args follow it.
        return MessageFormat.format(resBundle.getString(messageLookupKey), args);
    }

}
