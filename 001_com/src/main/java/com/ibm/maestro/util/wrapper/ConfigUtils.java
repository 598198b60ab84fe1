/*
 * Reads service endpoints from the GlobalContext /config tree once, at class load, and builds the
 * admin-server, storehouse, security-token and user-administration URLs from the kernel service
 * URL by string concatenation. Static fields initialize in textual order, so the static block that
 * sets APPLIANCE_IP runs before STOREHOUSE_URL and every URL declared after it. STOREHOUSE_URL and
 * ADMINSERVER_URL call methods on the kernel service URL, so /config/kernelservice/url must be set
 * before the class is first used.
 */
package com.ibm.maestro.util.wrapper;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class ConfigUtils {
    private static final String CLASS_NAME = ConfigUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    public static final String KERNELSERVICE_URL = (String) GlobalContext.zget("/config/kernelservice/url");
    /**
     * Host of the kernel service URL, used by fixup. It stays null when the host is the loopback
     * address or the URL cannot be parsed; a URL with no host makes the equals call throw, which
     * the catch logs.
     */
    public static String APPLIANCE_IP;
    public static final String HSLT_ENDPOINIT = (String) GlobalContext.zget("/config/hslt/url");
    /**
     * Defaults to false when /config/hslt/enable is absent.
     */
    public static final boolean HSLT_ISENABLE = (Boolean) GlobalContext.zget("/config/hslt/enable",false);
    static {
        try {
            URI uri = new URI(KERNELSERVICE_URL);
            APPLIANCE_IP = uri.getHost();
            // Don't fixup the URL if the host is localhost
            if (APPLIANCE_IP.equals("127.0.0.1"))
                 APPLIANCE_IP = null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Incorrect Kernel Service URL in the configuration!", e);
        }
    }

    public static final String STOREHOUSE_URL = KERNELSERVICE_URL.substring(0, KERNELSERVICE_URL.lastIndexOf(':') + 1)
            + "9444";
    public static final String ADMINSERVER_URL = KERNELSERVICE_URL + "/services";
    public static final String IAAS_URL = ADMINSERVER_URL + "/iaas/";
    public static final String APPLICATIONS_URL = ADMINSERVER_URL + "/applications/";
    public static final String PLUGINS_URL = ADMINSERVER_URL + "/plugins/";
    public static final String SOLUTIONS_URL = ADMINSERVER_URL + "/patterntypes/";
    public static final String DEPLOYMENTS_URL = ADMINSERVER_URL + "/deployments/";
    public static final String DATABASES_URL = ADMINSERVER_URL + "/databases/";
    public static final String COMPONENTS_URL = ADMINSERVER_URL + "/components/";
    public static final String APPBINDINGS_URL = ADMINSERVER_URL + "/appbindings/";
    /**
     * The shadmin, c2f and f2c URLs hang off the storehouse URL, not off the admin server's
     * services URL.
     */
    public static final String SHADMIN_URL = STOREHOUSE_URL + "/shadmin";
    public static final String IFIX_URL = ADMINSERVER_URL + "/ifixes/";
    public static final String C2F_URL = SHADMIN_URL + "/c2f";

    public static final String F2C_URL =  SHADMIN_URL + "/f2c";
    
    public static final String QUERY_PREFIX= "?";
    public static final String QUERY_APPTYPE = "appType=";
    
    public static final String APPLICATIONS = "/applications";
    public static final String DEPLOYMENTS = "/deployments";
    
    // User, group and registry administration
    public static final String PROFILE_SERVICE_URL = KERNELSERVICE_URL + "/admin/profiles/";
    public static final String USER_SERVICE_URL = KERNELSERVICE_URL + "/admin/users/";
    public static final String GROUP_SERVICE_URL = KERNELSERVICE_URL + "/admin/groups/";
    public static final String REGISTRYTYPE_URL = USER_SERVICE_URL + "registrytype";
    public static final String USER_TOKEN_URL = USER_SERVICE_URL + "token";
    public static final String REGISTRY_CONFIG_URL = KERNELSERVICE_URL
            + "/admin/registries";
    public static final String AUDIT_CONFIG_URL = KERNELSERVICE_URL + "/admin/audit";
    // STS service configuration
    public static final String STS_SERVICE_URL = STOREHOUSE_URL + "/sts/";
    /**
     * Token service URL built by appending "ts/" to the STS URL, so it ends with a slash.
     */
    public static final String TOKEN_SERVICE_URL = STS_SERVICE_URL + "ts/";
    public static final String DEVCLOUD_URL = (String) GlobalContext.zget(
            "/config/devcloud/url");
    public static final String KICKS_URL = (String) GlobalContext.zget(
            "/config/kicks/registration/url");

    public static final String KS_TRACE_URL = ADMINSERVER_URL + "/trace";
    public static final String SH_TRACE_URL = STOREHOUSE_URL + "/storehouse/trace";
    public static final String SERVICE_MENU_URL =  ADMINSERVER_URL + "/sharedservices";

    // Replaces the loopback address in the URL with the appliance address, if one is known
    public static String fixup(final String url) {
        // The dots are escaped because replaceFirst takes a regular expression, and only the first
        // occurrence is replaced.
        return APPLIANCE_IP == null ? url : url.replaceFirst("127\\.0\\.0\\.1",
                APPLIANCE_IP);
    }
    public static final int APPBIDING_QUERY_COUNT = 60;
    public static final String SH_PLUGIN_URL = STOREHOUSE_URL + "/storehouse/admin/plugins/";
}
