/*
 * Supplies keys for audit-component messages and resolves them against a resource bundle, the same
 * way as the event message class but with a different bundle name and extra convenience overloads.
 * The bundle is loaded once through a java.util.logging Logger at class initialisation and held in
 * a static field. All three getNLSMessage overloads funnel into the array form, which either
 * returns the stored text or formats it with MessageFormat. Each key constant's value is the same
 * text as its name.
 */
package com.ibm.purescale.audit.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class AuditMessageConstants {

  public static final String TR_GROUP           = "Security";            
  public static final String TR_RESOURCE_BUNDLE = "com.ibm.purescale.audit.i18n.auditmessages";
  
  /**
   * If the bundle named by TR_RESOURCE_BUNDLE is missing at class load, getLogger throws and the
   * class fails to initialise. After that, every call below fails.
   */
  private static final Logger logger            = Logger.getLogger(AuditMessageConstants.class.getName(), TR_RESOURCE_BUNDLE);
  private static ResourceBundle resBundle       = logger.getResourceBundle();
  
  static public String getNLSMessage(String key, Object[] objs) {

      // Only a null array skips MessageFormat. Callers reach this branch through the key-only
      // overload or by passing null directly, and they get the stored text with any quotes and
      // placeholders exactly as written.
      if ((objs == null)) {
          return resBundle.getString(key);
      }

      return MessageFormat.format(resBundle.getString(key), objs);
  }
  
  /**
   * Wraps obj in a one-element array, so the result is always formatted. A null obj still yields a
   * non-null array, and MessageFormat prints "null" in place of {0}. A call getNLSMessage(key,
   * null) with a bare null does not come here: the Object[] overload is the more specific match
   * and returns the raw text.
   */
  static public String getNLSMessage(String key, Object obj) {

      return getNLSMessage(key, new Object[]{obj});
  }
  
  static public String getNLSMessage(String key) {

      // The cast to Object[] makes the null array explicit, so the call lands in the array
      // overload and returns the unformatted stored text.
      return getNLSMessage(key, (Object[])null);
  }
  
  /**
   * Base Messages - Bundle: com.ibm.purescale.audit.i18n.auditmessages
   * See resource bundle for details
   */
  public static final String FAILED_TO_RECOVER_EVENT_FROM_FILE         = "FAILED_TO_RECOVER_EVENT_FROM_FILE";
  public static final String CANNOT_REMOVE_TEMPORARY_FILE              = "CANNOT_REMOVE_TEMPORARY_FILE";
  public static final String TEMPORARY_FILE_ALREADY_EXISTS             = "TEMPORARY_FILE_ALREADY_EXISTS";
  public static final String FAILED_TO_CREATE_TEMPORARY_FILE           = "FAILED_TO_CREATE_TEMPORARY_FILE";
  public static final String FAILED_TO_READ_TEMPORARY_FILE             = "FAILED_TO_READ_TEMPORARY_FILE";
  public static final String TEMPORARY_FILE_NOT_FOUND                  = "TEMPORARY_FILE_NOT_FOUND";
  
  //handler type
  public static final String NOT_SPECIFIED_HANDLER_TYPE                = "NOT_SPECIFIED_HANDLER_TYPE";
  public static final String NOT_SPECIFIED_ARCHIVER_TYPE               = "NOT_SPECIFIED_ARCHIVER_TYPE";
  public static final String NOT_SET_COMMONSERVICE                     = "NOT_SET_COMMONSERVICE";
  public static final String SENSITIVE_DATA                            = "SENSITIVE_DATA";
  public static final String MISSING_ARGUMENT                          = "MISSING_ARGUMENT";
  public static final String EVENT_NOT_FOUND                           = "EVENT_NOT_FOUND";
  
  //Collector initialization message
  public static final String COLLECTOR_INITIALIZATION                   = "COLLECTOR_INITIALIZATION";
  public static final String COLLECTOR_INITIALIZATION_PARAMETERS       = "COLLECTOR_INITIALIZATION_PARAMETERS";
  public static final String COLLECTOR_INITIALIZATION_INVALID          = "COLLECTOR_INITIALIZATION_INVALID";
  
  public static final String COLLECTOR_PARAMETER_NOT_DEFINED           = "COLLECTOR_PARAMETER_NOT_DEFINED";
  public static final String COLLECTOR_EVENT_DATA_DUMP                 = "COLLECTOR_EVENT_DATA_DUMP";
  
  public static final String COLLECTOR_EVENT_ID                        = "COLLECTOR_EVENT_ID";
  
  /**
   * Because each value equals its constant name, adding a key here only needs a matching entry in
   * the bundle. A typo in the value surfaces only as MissingResourceException when the key is
   * looked up.
   */
  public static final String EVENT_ID_CONFLICT                         = "EVENT_ID_CONFLICT";
  
  public static final String CANNOT_GET_STOREHOUSEURL                  = "CANNOT_GET_STOREHOUSEURL";
  public static final String FAILED_TO_LOCATE_STORAGE_SVR              = "FAILED_TO_LOCATE_STORAGE_SVR";
  
  //Storage server parameters
  public static final String RESTCLIENT_ACTIVATE_CONFIG                = "RESTCLIENT_ACTIVATE_CONFIG";
  public static final String RESTCLIENT_STOREHOUSE_URL_CONFIG          = "RESTCLIENT_STOREHOUSE_URL_CONFIG";
  public static final String RESTCLIENT_STOREHOUSE_URL_CONTEXT         = "RESTCLIENT_STOREHOUSE_URL_CONTEXT";
  public static final String RESTCLIENT_STOREHOUSE_URL_PROFILE         = "RESTCLIENT_STOREHOUSE_URL_PROFILE";
  public static final String RESTCLIENT_STOREHOUSE_URL_NOTGET          = "RESTCLIENT_STOREHOUSE_URL_NOTGET";
  public static final String RESTCLIENT_STOREHOUSE_URL_KERNEL_SERVICE  = "RESTCLIENT_STOREHOUSE_URL_KERNEL_SERVICE";
  public static final String RESTCLIENT_STOREHOUSE_URL_KERNEL_DEFAULT  = "RESTCLIENT_STOREHOUSE_URL_KERNEL_DEFAULT";
  public static final String RESTCLIENT_STOREHOUSE_URL                 = "RESTCLIENT_STOREHOUSE_URL";
  public static final String RESTCLIENT_IS_STOREHOUSE_PROFILE_RESULT   = "RESTCLIENT_IS_STOREHOUSE_PROFILE_RESULT";
  
  //Collector context
  public static final String COLLECTOR_OWNER_TYPE_ID                   = "COLLECTOR_OWNER_TYPE_ID";
  public static final String COLLECTOR_SETTING_CONTEXT                 = "COLLECTOR_SETTING_CONTEXT";
  public static final String COLLECTOR_CONTEXT_PROPERTIES              = "COLLECTOR_CONTEXT_PROPERTIES";
  public static final String COLLECTOR_CONTEXT_NOT_DEFINED             = "COLLECTOR_CONTEXT_NOT_DEFINED";
  
  public static final String COLLECTOR_PARAMETERS                      = "COLLECTOR_PARAMETERS";
  
  //Archiver related
  public static final String ARCHIVER_CLIENT_POSTED_EVENT              = "ARCHIVER_CLIENT_POSTED_EVENT";
  /**
   * The number and order of arguments a caller passes must match the placeholders in the stored
   * text. MessageFormat ignores extra arguments, and missing ones leave {n} unreplaced.
   */
  public static final String ARCHIVER_CLIENT_POST_FAILURE              = "ARCHIVER_CLIENT_POST_FAILURE";
  public static final String ARCHIVER_CLIENT_STOREHOUSE_URL            = "ARCHIVER_CLIENT_STOREHOUSE_URL";
  public static final String ARCHIVER_CLIENT_POST_RESPONSE             = "ARCHIVER_CLIENT_POST_RESPONSE";
  
  
  
}
