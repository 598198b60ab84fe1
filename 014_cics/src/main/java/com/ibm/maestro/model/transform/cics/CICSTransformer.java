/*
 * Replaces the component's "appbundle" attribute with an artifact path built from the component
 * path and that value. It then returns a new object that holds those attributes along with the
 * service name.
 */
package com.ibm.maestro.model.transform.cics;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.TopologyProvider;
import com.ibm.maestro.model.transform.Transformer;

import java.util.logging.Logger;

public class CICSTransformer extends TopologyProvider
{
	private static final String CLASS_NAME = CICSTransformer.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    @SuppressWarnings("unchecked")
	@Override
    public JSONObject transformComponent(String service, String componentPath, JSONObject component, Transformer transformer) throws Exception
    {
        _logger.entering(CLASS_NAME, "transformComponent", new Object[] { service, componentPath, component, transformer });

        // This is the component's own attributes object, not a copy, so the put below changes the
        // input component as well as the result.
        JSONObject attributes = (JSONObject) component.get("attributes");
        // The check runs before the value is read and overwritten, so it sees "appbundle" as
        // supplied.
        confirmValue(attributes, "appbundle");
        attributes.put("appbundle", generateArtifactPath(componentPath, (String) getValue(attributes, "appbundle", false)));
        
        JSONObject result = new JSONObject();
        result.put("attributes", attributes);
        result.put("service", service);
        
        _logger.exiting(CLASS_NAME, "transformComponent", result);
        
        return result;
    }
}
