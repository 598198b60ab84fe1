/*
 * Holds one role's id alongside a JSON object of its fields, read and written through
 * RoleConstants keys whose toString gives the JSON key text. The id lives outside the JSON, and
 * status is converted to and from the State enum.
 */
package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONObject;

public class Role
{
    private JSONObject role;
    /**
     * Kept apart from the JSON map; the public constructor and setRoleId both refuse null.
     */
    private String id;

    public enum State
    {
        INITIAL, INITIALIZING, INSTALLING, CONFIGURING, ERROR, RUNNING, STARTING, STOPPING, STOPPED, TERMINATING, TERMINATED, UNKNOWN
    }

    public enum RoleConstants
    {
        LAST_UPDATE       ("last.update"),
        NODE ("node"),
        TYPE ("type"),
        STATUS ("status"), 
        HEALTH ("health"),
        HEALTH_URL ("health-url"), 
        AUTOSCALING_STATE ("autoscaling_state");

        private String name;

        RoleConstants (String name)
        {
            this.name =  name;
        }

        public String toString ()
        {
            return name;
        }
    }

    public static final String MASTER = "master";

    protected Role (String id, JSONObject role)
    {
        this.role = role;
        this.id = id;
    }

    public Role (String id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException ("id must not be null");
        }
        this.role = new JSONObject ();
        this.id = id;
    }

    public String getRoleId ()
    {
        return id;
    }
    
    public String setRoleId (String id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException ("id must not be null");
        }
        String previous = this.id;
        this.id = id;
        return previous;
    }

    /**
     * Unlike Instance, a missing status gives null rather than UNKNOWN; an empty or unmatched
     * string makes valueOf throw IllegalArgumentException.
     */
    public State getState ()
    {
        String status = (String) this.get (RoleConstants.STATUS);
        if (status == null)
        {
            return null;
        }
        else
        {
            return State.valueOf (status);
        }
    }

    /**
     * Returns the previous status decoded the same way as getState, so the first call on a fresh
     * role returns null.
     */
    public State setState (State state)
    {
        String status = (String) this.put (RoleConstants.STATUS, state.name ());
        if (status == null)
        {
            return null;
        }
        else
        {
            return State.valueOf (status);
        }
    }

    /**
     * Calling equals on the constant keeps this false, rather than failing, when the id is null.
     */
    public boolean isMaster ()
    {
        return Role.MASTER.equals (this.getRoleId ());
    }

    public String getRoleType ()
    {
        return (String) get(RoleConstants.TYPE);
    }


    public Object get (RoleConstants key)
    {
        return this.role.get (key.toString ());
    }

    public Object put (RoleConstants key, Object value)
    {
        return this.role.put (key.toString (), value);
    }

    public Object remove (RoleConstants key)
    {
        return this.role.remove (key.toString ());
    }

    public JSONObject getRole ()
    {
        return role;
    }
    
    /**
     * Prints both the id and the JSON, since the id is not stored inside the JSON.
     */
    public String toString ()
    {
        return "id: " + id + ", role: " + role.toString ();
    }
}
