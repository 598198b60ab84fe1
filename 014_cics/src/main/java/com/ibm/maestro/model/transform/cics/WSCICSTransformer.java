/*
 * Adds a CICSAPP dependency to the WebService role that matches the link's source component. The
 * WSCICS package goes into that role's template. A binding is appended to the role's depends
 * array, creating the array if needed. Unlike the WAS variant, the binding's parms come only from
 * the link's attributes.
 */
package com.ibm.maestro.model.transform.cics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.TopologyProvider;
import com.ibm.maestro.model.transform.Transformer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WSCICSTransformer extends TopologyProvider
{

    private static final String CLASS_NAME = WSCICSTransformer.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    @SuppressWarnings("unchecked")
    @Override
    public void transformLink(JSONObject sourceComponent, JSONObject linkSource, String applicationUrl, JSONObject targetComponent,
            Transformer transformer) throws Exception
    {
    	if (_logger.isLoggable(Level.FINE)) {
    		_logger.logp(Level.FINE, CLASS_NAME,"transformLink", "Enter. prefix = CICSAPP Plugin >>>>, applicationUrl == " + applicationUrl);
    	}
        // With no role matched for WebService, the link fails with HTTP status 500 before the
        // template or role is changed.
        MatchedRole m_role = getMatchedRole(sourceComponent, "WebService");
        if (m_role == null)
        {
            throw new HttpException(500, "Missing Source Role");
        }
        ((JSONArray) m_role.template.get("packages")).add("WSCICS");

        JSONArray bindings = (JSONArray) m_role.role.get("depends");
        // A missing depends array is created and attached, so bindings from later links are added
        // to it.
        if (bindings == null)
        {
            bindings = new JSONArray();
            m_role.role.put("depends", bindings);
        }

        JSONObject binding = new JSONObject();
        bindings.add(binding);
        // The binding type is CICSAPP, although the package added to the template is WSCICS.
        binding.put("type", "CICSAPP");
        binding.put("service", linkSource.get("service"));
        JSONObject params = new JSONObject();
        binding.put("parms", params);
        // Nothing is read from the target component, so the link's attributes are the binding's
        // only parameters.
        params.putAll((JSONObject) linkSource.get("attributes"));
        
        if (_logger.isLoggable(Level.FINE)) {
    		_logger.logp(Level.FINE, CLASS_NAME,"transformLink", "Exit. prefix = CICSAPP Plugin >>>>, applicationUrl == " + applicationUrl);
    	}        
    }
}
