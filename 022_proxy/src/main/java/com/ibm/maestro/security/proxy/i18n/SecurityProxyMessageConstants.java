/*
 * Message keys for the security proxy and a lookup that turns a key plus optional arguments into
 * localized text from the bundle the class logger is bound to.
 */
package com.ibm.maestro.security.proxy.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class SecurityProxyMessageConstants {
    public static final String TR_GROUP = "Security";
    public static final String TR_RESOURCE_BUNDLE = "com.ibm.maestro.security.proxy.i18n.securityproxymessages";

    private static final Logger logger = Logger.getLogger(SecurityProxyMessageConstants.class.getName(), TR_RESOURCE_BUNDLE);
    /**
     * Obtained once at class initialization; every lookup reads this shared bundle.
     */
    private static ResourceBundle resBundle = logger.getResourceBundle();

    public static final String FORWARDING_REQUEST_TO = "FORWARDING_REQUEST_TO";
    public static final String REST_SERVICE_RESPONSE = "REST_SERVICE_RESPONSE";
    public static final String TS_METHOD_INVOKED_IN_CLIENT = "TS_METHOD_INVOKED_IN_CLIENT";
    public static final String TS_METHOD_INVOKED_NOT_IN_SS = "TS_METHOD_INVOKED_NOT_IN_SS";
    public static final String UNEXPECTED_EXCEPTION = "UNEXPECTED_EXCEPTION";
    public static final String REST_SERVICE_ERROR = "REST_SERVICE_ERROR";

    /**
     * Get NLS message
     *
     * @param key
     * @param objs
     * @return the NLS message
     */
    public static String getNLSMessage(String key, Object[] objs) {

        // With null arguments the pattern is returned as stored, with no MessageFormat pass, so
        // quotes and braces stay literal. Otherwise {0}, {1} and so on are filled in order from
        // objs. An unknown key makes getString throw MissingResourceException.
        if (objs == null) {
            return resBundle.getString(key);
        } else {
            return MessageFormat.format(resBundle.getString(key), objs);
        }
    }
}
