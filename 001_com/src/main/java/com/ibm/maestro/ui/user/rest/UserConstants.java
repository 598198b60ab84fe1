/*
 * Holds shared string constants for the user layer, including the message bundle name that
 * GroupManager and RoleManager pass to their loggers and MessageFormatter.
 */
package com.ibm.maestro.ui.user.rest;

import zero.core.context.GlobalContext;

public class UserConstants {
	public static final String REGISTRY_USERID = "userid";
	public static final String REGISTRY_PASSWORD = "password";
	public static final String PROFILE_SUB = "profile";
	public static final String PROFILE_USER_SECTION = "user";
	public static final String IAAS_NAME = "name";
	public static final String TOKEN_COOKIE_NAME = "LtpaToken2";

	public static final String UserMessages = "com.ibm.maestro.ui.user.i18n.messages.usermessages";

	public static final String DEVCLOUD_USER_REGISTRY = "DevCloudUserRegistry";
	public static final String LDAP_USER_REGISTRY = "LDAPUserRegistry";
	/**
	 * Read once at class initialization from the GlobalContext key /config/user/adminGroup, with
	 * "SuperAdmin" used when that key has no value.
	 */
	public static final String ADMIN_GROUP = (String) GlobalContext.zget(
			"/config/user/adminGroup", "SuperAdmin");
	public static final String ACTIVATED_GROUP = "ALL_ACTIVATED_USERS";

	public static final String GC_USER_REGISTRY_URI = "/app/UserRegistry";
	public static final String GC_CLOUD_PROVIDER_URI = "/app/CloudProvider";
}
