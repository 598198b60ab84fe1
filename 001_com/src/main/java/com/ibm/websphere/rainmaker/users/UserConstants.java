/*
 * Integer codes selecting deployment options: all, cloud only, or environment profile only.
 */
package com.ibm.websphere.rainmaker.users;

public class UserConstants {


    public static int ALL_DEPLOYMENT_OPTIONS = 0;
    public static int CLOUD_ONLY_DEPLOYMENT_OPTION = 1;
    public static int ENVIRONMENT_PROFILE_ONLY_DEPLOYMENT_OPTION = 2;

}
