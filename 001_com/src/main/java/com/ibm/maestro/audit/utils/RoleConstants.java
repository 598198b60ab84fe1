/*
 * Maps user roles between small integer ids and their names, and lists the roles assignable to
 * ordinary users. Each id in SEC_ROLES is its own array index, with a placeholder at index 0, so
 * an id reads its name directly as SEC_ROLES[id]. The reverse lookup scans that same array, so
 * both directions depend on the ids and the array order staying aligned.
 */
package com.ibm.maestro.audit.utils;

/**
 * 
 * The level of permission for a user is defined by its list of roles.
 *
 *
 */
public class RoleConstants {
    /** Super user - privilege to everything */
    public static final int SUPER_USER                           = 1;
    /**
     * Ids run from 1 to 18 without gaps, and each equals its name's index in SEC_ROLES; a new role
     * needs its name added to SEC_ROLES at the matching index.
     */
    public static final int CLOUD_USER                           = 2;
    public static final int CLOUD_ADMIN_WRITER                   = 3;
    public static final int APPLIANCE_ADMIN_WRITER               = 4;
    public static final int CATALOG_CREATOR                      = 5;
    public static final int PATTERN_CREATOR                      = 6;
    public static final int ILMT_USER                            = 7;
    public static final int CLOUD_ADMIN_READER                   = 8;
    public static final int APPLIANCE_ADMIN_READER               = 9;
    public static final int PROFILE_CREATOR                      = 10;
    public static final int REPORT_READER                        = 11;
    public static final int AGENT                                = 12;
    public static final int AUDIT_READER                         = 13;
    public static final int AUDIT_WRITER                         = 14;
    public static final int HARDWARE_ADMIN                       = 15;
    public static final int SECURITY_ADMIN                       = 16;
    public static final int SECURITY_MONITOR                     = 17;
    /**
     * This is the highest id, so SEC_ROLES holds 19 entries, covering indexes 0 through 18.
     */
    public static final int IBM_CE                               = 18;
    
    /** Static arry with the roles name, indexed by role id */
    public static final String[] SEC_ROLES = {"NotUsed",    "SUPER_USER",
                                              "CLOUD_USER", "CLOUD_ADMIN_WRITER", 
                                              "APPLIANCE_ADMIN_WRITER", "CATALOG_CREATOR",
                                              "PATTERN_CREATOR", "ILMT_USER",
                                              "CLOUD_ADMIN_READER", "APPLIANCE_ADMIN_READER",
                                              "PROFILE_CREATOR", "REPORT_READER",
                                              "AGENT", "AUDIT_READER", 
                                              "AUDIT_WRITER", "HARDWARE_ADMIN",
                                              "SECURITY_ADMIN", "SECURITY_MONITOR", "IBM_CE"};
    
    /** All current defined roles except SUPER_USER and AGENT */
    public static final int[] ALL             = {CLOUD_USER, 
                                                 CLOUD_ADMIN_READER, CLOUD_ADMIN_WRITER,
                                                 APPLIANCE_ADMIN_READER, APPLIANCE_ADMIN_WRITER,
                                                 CATALOG_CREATOR, PATTERN_CREATOR, ILMT_USER, PROFILE_CREATOR,
                                                 REPORT_READER, AUDIT_READER, AUDIT_WRITER, HARDWARE_ADMIN,
                                                 SECURITY_ADMIN, SECURITY_MONITOR, IBM_CE};
    
                                            	
       /**
    	* Get corresponding role Id, given a role name
    	* @param roleName the role name
    	* @return int the role id, or 0 if the name is unknown
    	*/                                         
    	public static int convertRoleNameToRoleId(String roleName)
    	{
    		// The scan is linear and case-sensitive: "AUDIT_READER" matches at index 13 and
    		// returns 13, but "audit_reader" matches nothing.
    		for (int i=0; i<SEC_ROLES.length; i++)
			{
    			// roleName must not be null, because equals is called on it and would throw
    			// NullPointerException.
    			if (roleName.equals(SEC_ROLES[i]))
    				return i;
			}
    		
    		// Zero means no role in every case, since "NotUsed" also matches at index 0 and
    		// returns 0.
    		return 0;
    	}
}
