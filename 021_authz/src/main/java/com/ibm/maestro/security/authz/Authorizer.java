package com.ibm.maestro.security.authz;

import com.ibm.json.java.JSONObject;

import java.util.List;

/**
 * Contract for element-level checks. In AuthorizerImpl, holding any one of the requested
 * permission characters is enough to grant access.
 */
public interface Authorizer
{
    /**
     * Checks the user's ability to access the requested element by looking up the access rights of the user's
     * roles and groups.
     * 
     * @param element the requested element.
     * @param ownerWithAcl access rights keyed by role or group id.
     * @param ugids roles and groups to which a user belongs.
     * @param perm permission in the form of a char array.
     * 
     * @return true if a user has access to the request otherwise false.
     */
    boolean hasAccess(String element, JSONObject ownerWithAcl, List<String> ugids, char[] perm);
}
