package com.ibm.maestro.agent.role;

import com.ibm.maestro.agent.roster.RosterEntry;

import java.util.List;

/**
 * The RoleAware interface allows a role to detect that other peer roles have changed in any of the roster entries. 
 */
public interface RoleAware {
    /**
     * Implement logic for actual roles changed.
     * 
     * @param roles A list of roster entries which potentially contains some changes.
     */
    public void rolesChanged(List<RosterEntry> roles) throws Exception;
}
