/*
 * String values that name audited operations on applications, artifacts, deployments, plugins,
 * users and logins; the class holds only public static final fields and has no behavior.
 */
package com.ibm.maestro.util.constants;

public class AuditAction {


        /**
         * Each value is a compile-time constant that Java copies into every class that reads it,
         * so a changed value only takes effect once those classes are recompiled.
         */
        public static final String CREATE_APP = "Create_Application";
        public static final String RETRIEVE_APP = "Retrieve_Application";
        /**
         * CREATE_APP and UPDATE_APP hold the same text as Constants.CREATE_APP and
         * Constants.UPDATE_APP, but they are separate fields, so editing one pair leaves the other
         * unchanged.
         */
        public static final String UPDATE_APP = "Update_Application";
        public static final String DELETE_APP = "Delete_Application";
        public static final String DELETE_DEPLOY = "Delete_Deployment";
        public static final String CREATE_ARTIFACT = "Create_Artifact";
        public static final String RETRIEVE_ARTIFACT = "Retrieve_ArtifactArtifact";
        public static final String UPLOAD_ARTIFACT_TEMP = "Upload_Artifact_temp";
        public static final String UPLOAD_ARTIFACT = "Upload_Artifact";
        public static final String DELETE_ARTIFACT = "Delete_Artifact";
        public static final String DEPLOY_APP = "Deploy_Application";
        public static final String UPDATE_DEPLOY = "Update_Deploy ";
        public static final String LOGIN = "Login";
        public static final String LOGOUT = "Logout";
        public static final String TIMEOUT = "Timeout";
        public static final String IMPORT_PLUGIN = "Import_Plugin";
        public static final String TWEAK_DEPLOY = "Tweak_Deployment";
        public static final String AUTHENTICATION = "Authentication";
        public static final String AUTHORIZATION = "Authorization";
        public static final String REGISTER_USER = "Register_user";
        public static final String UPDATE_USER = "Update_user";
    public static final String APP_ACCESSRIGHT_UPDATE = "Update_Application_AccessRights";
}
