/*
 * Holds the trace group, the resource bundle name and the message keys used for logging in the
 * common package. Loggers created with TR_RESOURCE_BUNDLE, as in RestClientx, can resolve these
 * keys to localized text; for example, RestClientx logs RESTCLIENT_NOT_CLOSED from finalize.
 */
package com.ibm.maestro.common.i18n;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class CommonMessageConstants {
  public static final String TR_GROUP = "Common";
  /**
   * Base name of the bundle that holds the text for the keys below; any logger created with this
   * name depends on it, so renaming the bundle means changing this value.
   */
  public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.common.i18n.commonmessages";

    /**
     * Apart from one exception below, each value repeats its constant name, and the bundle must
     * contain an entry keyed by exactly that string.
     */
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String MISSING_LAST_MODIFIED_HEADER = "MISSING_LAST_MODIFIED_HEADER";
    public static final String NO_BBSON_INFO = "NO_BBSON_INFO";
    public static final String REMOVING_FROM_BOOT_HELPERS = "REMOVING_FROM_BOOT_HELPERS";
    public static final String UPDATER_THREW_HTTPEXCEPTION = "UPDATER_THREW_HTTPEXCEPTION";
    /**
     * Logged at INFO by RestClientx.finalize when a client is collected without close having been
     * called.
     */
    public static final String RESTCLIENT_NOT_CLOSED = "RESTCLIENT_NOT_CLOSED";
    public static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    public static final String ERROR_CREATE_SELF_SIGNED_CERTIFICATE = "ERROR_CREATE_SELF_SIGNED_CERTIFICATE";
    public static final String CERT_FACTORY_CLASS_NOT_LOADED = "CERT_FACTORY_CLASS_NOT_LOADED";
    public static final String ERROR_EXECUTING_COMMAND = "ERROR_EXECUTING_COMMAND";
    public static final String ERROR_UDPATING_ERROR_MESSAGE = "ERROR_UDPATING_ERROR_MESSAGE";
    public static final String EXPAND_FAILED = "EXPAND_FAILED";
    public static final String FAILED_TO_PARSE_GET_RESPONSE = "FAILED_TO_PARSE_GET_RESPONSE";
    public static final String FAILED_TO_UPDATE_WITHIN_REPEATS = "FAILED_TO_UPDATE_WITHIN_REPEATS";
    public static final String INVALID_SCALING_MAX_VALUE = "INVALID_SCALING_MAX_VALUE";
    public static final String INVALID_SCALING_MIN_VALUE = "INVALID_SCALING_MIN_VALUE";
    public static final String PUT_FAILED = "PUT_FAILED";
    public static final String SCALING_MIN_GREATER_THAN_MAX = "SCALING_MIN_GREATER_THAN_MAX";
    public static final String UNEXPECTED_STATUS_CODE_FROM_GET = "UNEXPECTED_STATUS_CODE_FROM_GET";
    public static final String UNEXPECTED_STATUS_CODE_FROM_GET_EXC = "UNEXPECTED_STATUS_CODE_FROM_GET_EXC";
    public static final String ERROR_SET_VAULT_PATH = "ERROR_SET_VAULT_PATH";
    /**
     * The name and the value of this constant differ, so the bundle entry must be keyed by the
     * value, ERROR_RETRIEVING_VAULT_PASSWORD, not by the constant's name.
     */
    public static final String ERROR_GET_VAULT_PASSWORD = "ERROR_RETRIEVING_VAULT_PASSWORD";
    public static final String ERROR_CREATE_KEYSTORES = "ERROR_CREATE_KEYSTORES";
    public static final String ERROR_KEYTOOL = "ERROR_KEYTOOL";
    public static final String ERROR_SDK_API = "ERROR_SDK_API";
    public static final String ERROR_GENERATE_SIGNATURE = "ERROR_GENERATE_SIGNATURE";
    public static final String ERROR_VERIFY_SIGNATURE = "ERROR_VERIFY_SIGNATURE";
    public static final String ERROR_ENCRYPT_DECRYPT = "ERROR_ENCRYPT_DECRYPT";
    public static final String ERROR_ROOTCA_CERT  = "ERROR_ROOTCA_CERT";
    public static final String PRIVATE_KEY_UNKNOWN="PRIVATE_KEY_UNKNOWN";
    public static final String RESOURCE_NOT_FOUND = "RESOURCE_NOT_FOUND";
    public static final String ZIPENTRYNAME_EXCEEDS_MAX = "ZIPENTRYNAME_EXCEEDS_MAX";
    public static final String INVALID_JSON_FILE = "INVALID_JSON_FILE";
    public static final String GENERATION_UNIQUE_NAMESPACE = "GENERATION_UNIQUE_NAMESPACE";
    public static final String ERROR_PROCESSING_ZIP = "ERROR_PROCESSING_ZIP";
    public static final String PRINCIPAL_IS_NULL = "PRINCIPAL_IS_NULL";
    public static final String GROUP_IS_NULL = "GROUP_IS_NULL";
    public static final String POST_FAILED = "POST_FAILED";

    /**
     * A group of keys sharing the GENERATEKEYSANDTOKENS_ prefix; like the others, each value
     * matches its constant name exactly.
     */
    public static final String GENERATEKEYSANDTOKENS_USAGE = "GENERATEKEYSANDTOKENS_USAGE";
    public static final String GENERATEKEYSANDTOKENS_STATUS_MESSAGE = "GENERATEKEYSANDTOKENS_STATUS_MESSAGE";
    public static final String GENERATEKEYSANDTOKENS_FILEEXISTS =  "GENERATEKEYSANDTOKENS_FILEEXISTS";
    public static final String GENERATEKEYSANDTOKENS_INVALIDPATH =  "GENERATEKEYSANDTOKENS_INVALIDPATH";
    public static final String GENERATEKEYSANDTOKENS_FILESHOULDEXIST =  "GENERATEKEYSANDTOKENS_FILESHOULDEXIST";
    public static final String GENERATEKEYSANDTOKENS_UNABLE_TO_GEN =  "GENERATEKEYSANDTOKENS_UNABLE_TO_GEN";
    public static final String GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED =  "GENERATEKEYSANDTOKENS_FILE_EXISTS_UNCHANGED";
    public static final String GENERATEKEYSANDTOKENS_CFG_EXISTS_UNCHANGED =  "GENERATEKEYSANDTOKENS_CFG_EXISTS_UNCHANGED";
    public static final String GENERATEKEYSANDTOKENS_NO_ACTION =  "GENERATEKEYSANDTOKENS_NO_ACTION";

    public static final String CANNOT_ENCRYPT_TOKEN = "CANNOT_ENCRYPT_TOKEN";
    static final long serialVersionUID = -3604739640568331006L;

    /**
     * Public no-argument constructor with an empty body; all the members are static constants, so
     * an instance carries no state of its own.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public CommonMessageConstants() {
  }
}
