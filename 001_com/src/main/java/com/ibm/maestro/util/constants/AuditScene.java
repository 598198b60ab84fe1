/*
 * String constants naming audit scenes, lowercase and hyphenated except accessRights, which is
 * camel case; the class has no behavior.
 */
package com.ibm.maestro.util.constants;

public class AuditScene {
    public static final String APPLICATIONS = "applications";
    public static final String ARTIFACTS = "artifacts";
    public static final String DEPLOYMENTS = "deployments";
    public static final String PLUGINS = "plugins";
    public static final String USER_LOGIN = "user-login";
    public static final String USER_MANAGEMENT = "user-management";
    public static final String ACCESSRIHGTS = "accessRights";

}
