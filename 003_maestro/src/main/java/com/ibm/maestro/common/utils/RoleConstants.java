/*
 * Defines numeric security role ids and a name table in which each id is the index of its role
 * name. Slot 0 holds a placeholder, so real ids start at 1. convertRoleNameToRoleId maps a name
 * back to its id by scanning that table. ALL lists 16 ids: every role except SUPER_USER and AGENT.
 */
package com.ibm.maestro.common.utils;

public class RoleConstants {

  /**
   * Security role ids; each id is the index of its name in SEC_ROLES.
   * 
   */
  public static final int SUPER_USER = 1;

  public static final int CLOUD_USER = 2;

  public static final int CLOUD_ADMIN_WRITER = 3;

  public static final int APPLIANCE_ADMIN_WRITER = 4;

  public static final int CATALOG_CREATOR = 5;

  public static final int PATTERN_CREATOR = 6;

  public static final int ILMT_USER = 7;

  public static final int CLOUD_ADMIN_READER = 8;

  public static final int APPLIANCE_ADMIN_READER = 9;

  public static final int PROFILE_CREATOR = 10;

  public static final int REPORT_READER = 11;

  public static final int AGENT = 12;

  public static final int AUDIT_READER = 13;

  public static final int AUDIT_WRITER = 14;

  public static final int HARDWARE_ADMIN = 15;

  public static final int SECURITY_ADMIN = 16;

  public static final int SECURITY_MONITOR = 17;

  public static final int IBM_CE = 18;

  /**
   * Ids are looked up by position, so a new role must be appended here at the index that matches
   * its new constant.
   */
  public static final String[] SEC_ROLES = { "NotUsed", // Zero
      "SUPER_USER", "CLOUD_USER", "CLOUD_ADMIN_WRITER", "APPLIANCE_ADMIN_WRITER", "CATALOG_CREATOR", "PATTERN_CREATOR", "ILMT_USER", "CLOUD_ADMIN_READER", "APPLIANCE_ADMIN_READER",
      "PROFILE_CREATOR", "REPORT_READER", "AGENT", "AUDIT_READER", "AUDIT_WRITER", "HARDWARE_ADMIN", "SECURITY_ADMIN", "SECURITY_MONITOR", "IBM_CE"

  };

  public static final int[] ALL = {
  CLOUD_USER, CLOUD_ADMIN_READER, CLOUD_ADMIN_WRITER, APPLIANCE_ADMIN_READER, APPLIANCE_ADMIN_WRITER, CATALOG_CREATOR, PATTERN_CREATOR, ILMT_USER, PROFILE_CREATOR, REPORT_READER, AUDIT_READER,
      AUDIT_WRITER, HARDWARE_ADMIN, SECURITY_ADMIN, SECURITY_MONITOR, IBM_CE };

  static final long serialVersionUID = -2383846289558472482L;

  /**
   * A linear search that returns the matching index, so "CLOUD_USER" gives 2. Unknown names and
   * "NotUsed" both give 0. A null name throws NullPointerException at the equals call.
   */
  public static int convertRoleNameToRoleId(String roleName) {
    for (int i = 0; i < SEC_ROLES.length; i++) {
      if (roleName.equals(SEC_ROLES[i])) {
        return i;
      }
    }
    return 0;
  }
}
