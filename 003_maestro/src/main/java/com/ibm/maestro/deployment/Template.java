/*
 * Tracks sizing for one template: a JSON object with current, min and max counts plus optional
 * create and delete arrays of pending changes. getEffectiveCount adds pending creates to current
 * and subtracts pending deletes. maxExceeded and minSatisfied compare that figure with the limits.
 * The id is held beside the JSON, not inside it.
 */
package com.ibm.maestro.deployment;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class Template
{
    private JSONObject templateJSON;
    private String id;
    
    
    public enum TemplateConstants
    {
        CURRENT ("current"), 
        CREATE ("create"), 
        DELETE ("delete"), 
        MAX ("max"), 
        MIN ("min"), 
        PERSISTENT ("persistent");
        
        private String name;

        TemplateConstants (String name)
        {
            this.name =  name;
        }

        public String toString ()
        {
            return name;
        }
    }

    public Template (String id) {
        if (id == null)
            throw new IllegalArgumentException ("Id must not be null.");
        this.templateJSON = new JSONObject ();
        this.id = id;
    }
    
    /**
     * Wraps the given JSON as is; unlike the public constructor, this one does not check the id
     * for null.
     */
    protected Template (JSONObject templateJSON, String id) 
    {
        this.templateJSON = templateJSON;
        this.id = id;
    }
    
    /**
     * The max key must hold a number; if it is missing, the intValue call fails with
     * NullPointerException. getMin and getCurrent follow the same rule.
     */
    public int getMax ()
    {
        Number max = (Number) get (TemplateConstants.MAX);
        return max.intValue ();
    }


    public int getMin ()
    {
        Number min = (Number) get (TemplateConstants.MIN);
        return min.intValue ();
    }
    
    public int getCurrent ()
    {
        Number current = (Number) get (TemplateConstants.CURRENT);
        return current.intValue ();
    }
    
    /**
     * Reads the count, adds one and writes back an Integer, so with current 3 it stores 4. The
     * pending create and delete arrays are left untouched.
     */
    public void incrementCurrent()
    {
        int current = this.getCurrent ();
        put (TemplateConstants.CURRENT, ++current);
    }
    
    public void decrementCurrent()
    {
        int current = this.getCurrent ();
        put (TemplateConstants.CURRENT, --current);
    }
    
    /**
     * True only when the effective count is strictly above max, so reaching max exactly is
     * allowed.
     */
    public boolean maxExceeded() 
    {
        int effectiveCount = getEffectiveCount();
        return (effectiveCount > getMax());        
    }
    
    public boolean minSatisfied() 
    {
        int effectiveCount = getEffectiveCount();
        return (effectiveCount >= getMin());        
    }
    
    /**
     * Example: current 3, two create entries and one delete entry give 3 + 2 - 1 = 4. With max 4,
     * maxExceeded is false, and with min 5, minSatisfied is false. Absent arrays count as zero.
     */
    public int getEffectiveCount() 
    {
        int current = getCurrent ();
        
        JSONArray create = (JSONArray) get (TemplateConstants.CREATE);
        if (create != null) {
            current += create.size();
        }
        
        JSONArray delete = (JSONArray) get (TemplateConstants.DELETE);
        if (delete != null) {
            current -= delete.size();
        }
        
        return current;
    }
    
    
    public Object get (TemplateConstants key)
    {
        return this.templateJSON.get (key.toString ());
    }

    public Object put (TemplateConstants key, Object value)
    {
        return this.templateJSON.put (key.toString (), value);
    }

    public Object remove (TemplateConstants key)
    {
        return this.templateJSON.remove (key.toString ());
    }
    
    public String getTemplateId ()
    {
        return id;
    }

    public JSONObject getTemplate ()
    {
        return templateJSON;
    }
    
    public String toString ()
    {
        return this.templateJSON.toString ();
    }

}
