package com.ibm.maestro.security.authz.i18n;

/**
 * <p>
 * Contains the resource bundle name used for i18n logging.
 */
public class AuthzMessageConstants {

	/**
	 * Resolves to com.ibm.maestro.security.authz.i18n.authzmessages, the bundle base name passed
	 * to loggers.
	 */
	public static final String RESOURCE_BUNDLE = AuthzMessageConstants.class.getPackage().getName() + ".authzmessages";
}
