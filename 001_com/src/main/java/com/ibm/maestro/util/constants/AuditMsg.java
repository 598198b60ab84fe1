/*
 * Message texts for audited operations. Most values end in a colon, and UPLOAD_ARTIFACT ends in a
 * space, so a name or id appended directly after one stays separated from the label.
 */
package com.ibm.maestro.util.constants;

public class AuditMsg {
    public static final String CREATE_APP = "create application:";
    public static final String RETRIEVE_APP = "retrieve application:";
    public static final String UPDATE_APP = "update application:";
    public static final String DELETE_APP = "delete application:";

    public static final String UPLOAD_ARTIFACT = "upload artifact ";
    public static final String UPLOAD_ARTIFACT_TEMP = "upload artifact to temp:";
    public static final String RETRIEVE_ARTIFACT = "retrieve artifact:";
    public static final String UPDATE_ARTIFACT = "update artifact:";
    public static final String DELETE_ARTIFACT = "delete artifact:";

    public static final String DEPLOY_APP = "deploy application:";
    public static final String UPDATE_DEPLOY = "operation:";

	/**
	 * Unlike the others, these three have no trailing colon and match the AuditAction values of
	 * the same names exactly.
	 */
	public static final String LOGIN = "Login";
	public static final String LOGOUT = "Logout";
	public static final String TIMEOUT = "Timeout";

    public static final String DELETE_DEPLOY = "delete deployed application:";
    public static final String IMPORT_PLUGIN = "import plugin:";

    public static final String TWEAK_DEPLOY = "tweak deployment:";
	/**
	 * From here down, the field names differ from AuditAction's, for example USER_REGISTRATION
	 * against REGISTER_USER, so a message can't be found by reusing the action's field name.
	 */
	public static final String USER_AUTHENTICATION = "user authentication:";
	public static final String USER_AUTHORIZATION = "user authorization:";
	public static final String USER_REGISTRATION = "user registration:";
	public static final String UPDATE_USER_PROFILE = "update user profile:";
	public static final String UPDATE_USER_PASSWORD = "update user password:";
	public static final String RESET_USER_PASSWORD = "reset user password:";
	public static final String DELETE_PLUGIN = "delete plugin:";
	public static final String ACCESSRIGHTS_APPLICATION_CHANGE = "Update access rights for application:";

}
