/*
 * Keeps the workload deployment settings as a JSON list of maps at one storehouse URL, with
 * entries matched by their hypervisor_type value. Reading issues an authenticated GET and treats a
 * missing document as an empty list. Writing reads the whole list, merges or appends the given
 * entry, and PUTs the full list back. When the PUT reports a newly created document, a second POST
 * grants read access to it. Each request uses its own connection, closed in a finally block.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.http.client.ServerTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.connection.Connection;

/**
 * Reads and updates the workload deployment settings in the storehouse
 */
public class WorkloadSettingManager {

    private static final String WORKLOAD_DEPLOYMENT_SETTING_URL = ConfigUtils.STOREHOUSE_URL + "/storehouse/admin/settings/workload_deployment.json";
    private static final String HYPERVISOR_TYPE = "hypervisor_type";
    
    public static List<Map<String, Object>> getDeploymentSettings() {
        ServiceConnection conn = new ServiceConnection(ServerTokenAuthenticationScheme.instance);
        try {
            int responseStatus = conn.requestService(WORKLOAD_DEPLOYMENT_SETTING_URL, Connection.Operation.GET);
            switch(responseStatus)
            {
            case HttpURLConnection.HTTP_OK:
                List<Map<String, Object>> deploySettings = (List<Map<String, Object>>)conn.getDecodeResult();
                return deploySettings;
            // No stored document yet means no settings, so a mutable empty list is returned that
            // setDeploymentSetting can append to.
            case HttpURLConnection.HTTP_NOT_FOUND:
                return new ArrayList<Map<String, Object>>();
            default:
                // Any other status, such as 401 or 500, becomes an exception carrying the status
                // and the response text.
                throw new MaestroDefaultException(responseStatus, conn.getResultString());
            }
        } finally {
            conn.close();
        }
    }
    
    public static void setDeploymentSetting(Map<String, Object> data) {
        // The full list is fetched first because the PUT replaces the whole document; a failed
        // read throws before anything is written.
        List<Map<String, Object>> settings = getDeploymentSettings();

        String hypervisor_type = (String)data.get(HYPERVISOR_TYPE);
        boolean modified = false;
        // Data without a hypervisor_type cannot be matched to an entry, so it is dropped and no
        // request is sent.
        if(hypervisor_type == null) {
            return;
        }
        
        for(Map<String, Object> setting : settings) {
            String type = (String)setting.get(HYPERVISOR_TYPE);
            if(hypervisor_type.equals(type)) {
                // Keys in data overwrite the stored ones and other stored keys are kept, e.g.
                // stored {hypervisor_type: x, a: 1, b: 2} plus data {hypervisor_type: x, a: 3}
                // gives {hypervisor_type: x, a: 3, b: 2}; the break stops at the first match.
                setting.putAll(data);
                modified = true;
                break;
            }
        }
        
        if(!modified) {
            // No entry matched, so the given map itself is added as a new entry.
            settings.add(data);
            modified = true;
        }
        
        if(modified) {
            ServiceConnection conn = new ServiceConnection(ServerTokenAuthenticationScheme.instance);
            conn.setContentType("application/json");
            conn.setRequestBody(settings);

            boolean isAdded = false;

            try{
                int responseStatus = conn.requestService(WORKLOAD_DEPLOYMENT_SETTING_URL, Connection.Operation.PUT);
                switch(responseStatus)
                {
                case HttpURLConnection.HTTP_OK:
                    break;
                case HttpURLConnection.HTTP_CREATED:
                    // A 201 means this PUT created the document, and only then are its access
                    // rights set.
                    isAdded = true;
                    break;
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    // A 412 from the storehouse is reported as an illegal-argument error with the
                    // server's message.
                    throw new MaestroIllArgumentException(conn.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus, conn.getResultString());
                }
            }finally {
                conn.close();
            }
            if(isAdded) {
                // grant read access to group g-0
                Map<String,Object> metadata = new HashMap<String,Object>();
                Map<String,Object> accessRightsDetail = new HashMap<String,Object>();
                accessRightsDetail.put("g-0", "R");
                metadata.put("AccessRights", accessRightsDetail);
                
                ServiceConnection conn2 = new ServiceConnection(ServerTokenAuthenticationScheme.instance);
                try{
                    conn2.setContentType("application/json");
                    conn2.setRequestBody(metadata);
                    // The "?meta" query addresses the document's metadata rather than its content,
                    // and only a 200 is accepted.
                    int responseStatus = conn2.requestService(WORKLOAD_DEPLOYMENT_SETTING_URL + "?meta", Connection.Operation.POST);
                    switch(responseStatus)
                    {
                    case HttpURLConnection.HTTP_OK:
                    	break;
                    default:
                    	throw new MaestroDefaultException(responseStatus, conn2.getResultString());
                    }
                }finally{
                    conn2.close();
                }
            }
        }
    }
}
