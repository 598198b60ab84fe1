/*
 * Adds a CICSAPP dependency to the WAS role that matches the link's source component, for use when
 * that component is linked to a CICS target. The method finds the matched role and adds the
 * CICSAPP package to that role's template. It makes sure the role has a depends array, then
 * appends a binding. The binding's parms combine the target's host, port and serviceName with the
 * link's own attributes.
 */
package com.ibm.maestro.model.transform.cics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.TopologyProvider;
import com.ibm.maestro.model.transform.Transformer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WASCICSTransformer extends TopologyProvider
{
    private static final String CLASS_NAME = WASCICSTransformer.class.getCanonicalName();
    
    private static Logger _logger = Logger.getLogger(CLASS_NAME);

	@SuppressWarnings("unchecked")
    @Override
    public void transformLink(JSONObject sourceComponent, JSONObject linkSource, String applicationUrl, JSONObject targetComponent, Transformer transformer) throws Exception
    {
    	// The guard skips building the message string when FINE logging is off.
    	if (_logger.isLoggable(Level.FINE)) {
    		_logger.logp(Level.FINE, CLASS_NAME,"transformLink", "Enter. prefix = CICSAPP Plugin >>>>, applicationUrl == " + applicationUrl);
    	}
        JSONObject targetAttributes = (JSONObject) targetComponent.get("attributes");

        MatchedRole m_role = getMatchedRole(sourceComponent, "WAS");
        
        // If the source component has no role matched for WAS, the link cannot be bound, so the
        // request fails with HTTP status 500.
        if (m_role == null)
        {
            throw new HttpException(500, "Missing Source Role");
        }
        
        ((JSONArray) m_role.template.get("packages")).add("CICSAPP");
        
        // Add binding
        JSONArray bindings = (JSONArray) m_role.role.get("depends");
        // The first link to this role creates and attaches the depends array; later links append
        // to the same array and keep earlier bindings.
        if (bindings == null)
        {
            bindings = new JSONArray();
            m_role.role.put("depends", bindings);
        }
        
        JSONObject binding = new JSONObject();
        // The binding is added before it is filled in; the array holds a reference to it, so the
        // fields set below still appear in the role.
        bindings.add(binding);
        binding.put("type", "CICSAPP");
        binding.put("service", linkSource.get("service"));
        JSONObject params = new JSONObject();
        binding.put("parms", params);
        params.put("host", getValue(targetAttributes, "host", true));
        params.put("port", getValue(targetAttributes, "port", true));
        params.put("serviceName", getValue(targetAttributes, "serviceName", true));
        // This copy runs after the target values are set, so a link attribute named host, port or
        // serviceName replaces the value taken from the target.
        params.putAll((JSONObject) linkSource.get("attributes"));

        if (_logger.isLoggable(Level.FINE)) {
    		_logger.logp(Level.FINE, CLASS_NAME,"transformLink", "Exit. prefix = CICSAPP Plugin >>>>, applicationUrl == " + applicationUrl);
    	}
    }
}
