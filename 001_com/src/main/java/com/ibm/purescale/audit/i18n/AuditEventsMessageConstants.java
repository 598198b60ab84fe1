/*
 * Holds string identifiers for audit security event messages and turns them into readable text
 * through one resource bundle. The bundle is named by TR_RESOURCE_BUNDLE, loaded through a
 * java.util.logging Logger when the class initialises, and kept in a static field that
 * getNLSMessage reads on every call. A caller passes one of the constants below, or any other key,
 * with optional arguments. It gets back either the stored text or that text with the arguments
 * filled into its placeholders.
 */
package com.ibm.purescale.audit.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class AuditEventsMessageConstants {

  public  static final String TR_GROUP           = "Security";            
  public  static final String TR_RESOURCE_BUNDLE = "com.ibm.purescale.audit.i18n.auditeventsmessages";
  
  /**
   * Logger.getLogger with a bundle name loads the bundle during class initialisation. If the
   * bundle cannot be found, or a logger of this name was already created with another bundle, the
   * exception surfaces as an ExceptionInInitializerError and the class cannot be used.
   */
  private static final Logger logger             = Logger
                                                     .getLogger(
                                                         AuditEventsMessageConstants.class
                                                             .getName(),
                                                         TR_RESOURCE_BUNDLE);
  
  /**
   * Fetched once, so messages come from the bundle as it was resolved at class load. A later
   * change of the default locale does not switch the text returned here.
   */
  private static ResourceBundle resBundle        = logger
                                                     .getResourceBundle();
  
  /**
   * Looks up key with ResourceBundle.getString, which throws MissingResourceException for an
   * unknown key and NullPointerException for a null one.
   */
  static public String getNLSMessage(String key, Object[] objs) {
      // A null array returns the stored text untouched, so doubled quotes and brace placeholders
      // stay literal. Any non-null array, even an empty one, sends the text through MessageFormat,
      // where an unmatched {0} is left as written.
      if (objs == null) {
          return resBundle.getString(key);
      }

      // For example, a stored pattern "Event {0} by {1}" with objs {"login", "admin"} yields
      // "Event login by admin". Numbers and dates in objs are formatted for the default locale.
      return MessageFormat.format(resBundle.getString(key), objs);
  }

  /**
   * Base Messages - Audit Security Events Messages
   */
  public static final String ACTION_ACL_UPDATED              =  "CWZSE6001I";
  public static final String ACTION_APPLIANCE_SHUTDOWN       =  "CWZSE6002I";
  public static final String ACTION_APPLIANCE_UPGRADED       =  "CWZSE6003I";
  public static final String ACTION_BACKUPCERTIFICATE_UPDATED=  "CWZSE6004I";
  public static final String ACTION_BACKUPSETTINGS_DELETED   =  "CWZSE6005I";
  public static final String ACTION_BACKUPSETTINGS_UPDATED   =  "CWZSE6006I";
  public static final String ACTION_CLOUD_CREATED            =  "CWZSE6007I";
  public static final String ACTION_CLOUD_DELETED            =  "CWZSE6008I";
  public static final String ACTION_CLOUD_UPDATED            =  "CWZSE6009I";
  public static final String ACTION_GROUP_CREATED            =  "CWZSE6010I";
  public static final String ACTION_GROUP_DELETED            =  "CWZSE6011I";
  public static final String ACTION_HYPERVISOR_CREATED       =  "CWZSE6012I";
  public static final String ACTION_HYPERVISOR_DELETED       =  "CWZSE6013I";
  public static final String ACTION_HYPERVISOR_UPDATED       =  "CWZSE6014I";
  public static final String ACTION_INSTANCE_CREATED         =  "CWZSE6015I";
  public static final String ACTION_INSTANCE_DELETED         =  "CWZSE6016I";
  public static final String ACTION_INSTANCE_DETACHED        =  "CWZSE6017I";
  public static final String ACTION_INSTANCE_FAILED          =  "CWZSE6018I";
  public static final String ACTION_INSTANCE_STARTED         =  "CWZSE6019I";
  public static final String ACTION_INSTANCE_STOPPED         =  "CWZSE6020I";
  public static final String ACTION_INSTANCE_STORED          =  "CWZSE6021I";
  public static final String ACTION_IP_CREATED               =  "CWZSE6022I";
  public static final String ACTION_IP_DELETED               =  "CWZSE6023I";
  public static final String ACTION_IP_UPDATED               =  "CWZSE6024I";
  public static final String ACTION_KEYPAIRSETTINGS_DELETED  =  "CWZSE6025I";
  public static final String ACTION_KEYPAIRSETTINGS_UPDATED  =  "CWZSE6026I";
  public static final String ACTION_MEMBERSHIP_ADDED         =  "CWZSE6027I";
  public static final String ACTION_MEMBERSHIP_REMOVED       =  "CWZSE6028I";
  public static final String ACTION_PASSWORD_CHANGED         =  "CWZSE6029I";
  public static final String ACTION_PATTERN_CREATED          =  "CWZSE6030I";
  public static final String ACTION_PATTERN_DELETED          =  "CWZSE6031I";
  public static final String ACTION_ROLE_ADDED               =  "CWZSE6032I";
  public static final String ACTION_ROLE_REMOVED             =  "CWZSE6033I";
  public static final String ACTION_SCRIPT_CREATED           =  "CWZSE6034I";
  public static final String ACTION_SCRIPT_DELETED           =  "CWZSE6035I";
  public static final String ACTION_STOREDLICENSE_UPDATED    =  "CWZSE6036I";
  public static final String ACTION_SUBNET_CREATED           =  "CWZSE6037I";
  public static final String ACTION_SUBNET_DELETED           =  "CWZSE6038I";
  public static final String ACTION_SUBNET_UPDATED           =  "CWZSE6039I";
  public static final String ACTION_TEMPLATE_CREATED         =  "CWZSE6040I";
  public static final String ACTION_TEMPLATE_DELETED         =  "CWZSE6041I";
  public static final String ACTION_TRACE_UPDATED            =  "CWZSE6042I";
  public static final String ACTION_USER_CREATED             =  "CWZSE6043I";
  public static final String ACTION_USER_DELETED             =  "CWZSE6044I";
  public static final String ACTION_USER_DENIED              =  "CWZSE6045I";
  public static final String ACTION_USER_LOGIN               =  "CWZSE6046I";
  public static final String ACTION_USER_LOGOUT              =  "CWZSE6047I";
  public static final String ACTION_VIRTUALMACHINE_CREATED   =  "CWZSE6048I";
  public static final String ACTION_VIRTUALMACHINE_DELETED   =  "CWZSE6049I";
  public static final String ACTION_VIRTUALMACHINE_FAILED    =  "CWZSE6050I";
  public static final String ACTION_VIRTUALMACHINE_STARTED   =  "CWZSE6051I";
  public static final String ACTION_VIRTUALMACHINE_STOPPED   =  "CWZSE6052I";
  public static final String ACTION_VIRTUALMACHINE_STORED    =  "CWZSE6053I";

  /**
   * Continues the numbering of the ACTION series, which runs from CWZSE6001I to CWZSE6053I with
   * one value per constant.
   */
  public static final String OUTCOME_VALIDATION_SUCCCESSFUL  =  "CWZSE6054I";
  
  /**
   * The REASON identifiers form their own run starting at CWZSE6300E, apart from the event and
   * outcome values, so new entries in either run do not collide.
   */
  public static final String REASON_AUTHZ_HEADER_MISSING          =   "CWZSE6300E";
  public static final String REASON_AUTHZ_TIMESTAMP_INVALID       =   "CWZSE6301E";
  public static final String REASON_AUTHZ_SIGNATURE_INVALID       =   "CWZSE6302E";
  public static final String REASON_TOKEN_TIMESTAMP_INVALID       =   "CWZSE6303E";
  public static final String REASON_TOKEN_SIGNATURE_INVALID       =   "CWZSE6304E";
  public static final String REASON_AGENT_TOKEN_ROLE_INVALID      =   "CWZSE6305E";
  public static final String REASON_ROLE_ELAVATION_INVALID        =   "CWZSE6306E";
  public static final String REASON_AUTHN_EXCEPTION               =   "CWZSE6307E";
  

}
