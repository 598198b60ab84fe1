/*
 * Reads the deployment topology and derives lists from it: template names, role names, initial
 * role instance names, connector entries, dashboard visibility and metadata ids. The topology is a
 * JSON object whose "vm-templates" array holds templates with "name", "roles" and an optional
 * "scaling". ENV.getMode() picks the source: 1 reads test/Topology.json from the classpath or a
 * relative file, and 0 asks the MonitorAgent's agent service. Any other mode value makes
 * getTopologyJSON and getAllVMTemplates return null. Three static caches persist for the life of
 * the class without locking: the cloud Topology object, per-role dashboard visibility, and the
 * metadata ids.
 */
package com.ibm.maestro.monitor.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.monitor.IMetricConstants;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TopologyUtil {

        private static final String CLASS_NAME  = TopologyUtil.class.getCanonicalName();
        private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

        static final long serialVersionUID = -324901135244914699L;    
        
        /**
         * Filled on the first cloud template lookup and never refreshed afterwards.
         * getTopologyJSONFromCloud does not use it and asks the agent service on every call.
         */
        private static Topology topology = null;
        
        /**
         * Maps a role name to its Boolean visibility. It only ever grows; nothing removes entries.
         */
        private static JSONObject dashboardVisibility = new JSONObject(); 

        /**
         * Stays null until initMetaData finishes; the getters use it as their "already
         * initialised" flag.
         */
        private static JSONObject metaData ;
        private static String envProfileId = null;
        private static String cloudGroupId = null;

        public TopologyUtil(){}
        /**
         * Uses the cached Topology, so cloud template lists never reflect later topology changes.
         */
        private static JSONArray getAllVMTemplatesFromCloud(){
                Topology top = getTopologyFromCloud();
                return top.getVMTemplates();
        }
        private static Topology getTopologyFromCloud(){
                if(topology == null) {
                        topology = MonitorAgent.instance().getAgentService().getTopology();
                        if(logger.isLoggable(Level.FINEST)) {
                                logger.logp(Level.FINEST, CLASS_NAME, "getTopologyFromCloud", "topology = " + topology);
                        }
                }
                return topology;
        }
        /**
         * Fetches the topology again on every call, unlike the template path.
         */
        private static JSONObject getTopologyJSONFromCloud(){
                Topology top = MonitorAgent.instance().getAgentService().getTopology();
                return top.getTopology();
        }
        private static JSONArray getAllVMTemplatesFromLocal(){
                JSONObject json = getTopologyJSONFromLocal();
                return (JSONArray)json.get("vm-templates");
        }
        /**
         * Tries the classpath first, through DeploymentUtil's class loader, and falls back to a
         * path relative to the working directory. Any failure, whether a missing file or bad JSON,
         * is reported to FFDC, printed, and yields null.
         */
        private static JSONObject getTopologyJSONFromLocal(){
                JSONObject json = null;
                InputStream resource = null;
                try {
                        resource = DeploymentUtil.class.getClassLoader().getResourceAsStream("test/Topology.json");
                        if(resource == null) {
                                resource = new FileInputStream("resources/test/Topology.json");
                        }
                        json = JSONObject.parse(resource); 
                } catch (Exception e) {
                        FFDCFilter.processException(e, "com.ibm.maestro.monitor.util.TopologyUtil", "91", (Object)null, new Object[0]);
                        e.printStackTrace();
                } finally {
                        if(resource != null) {
                                try {
                                        resource.close();
                                } catch (Exception e) {
                                        // ignore close failure
                                }
                        }
                }

                return json;
        }
        
        
        
        // mode 1: local unit test run, mode 0: running on the cloud
        public static JSONObject getTopologyJSON() {
                JSONObject topology = null;
                if(ENV.getMode() == 1) {
                        topology = getTopologyJSONFromLocal();
                }
                if(ENV.getMode() == 0) {
                        topology = getTopologyJSONFromCloud();
                }
                return topology;
        }
        public static JSONArray getAllVMTemplates(){
                JSONArray templates = null;
                if(ENV.getMode() == 1) {
                        templates = getAllVMTemplatesFromLocal();
                }
                if(ENV.getMode() == 0) {
                        templates = getAllVMTemplatesFromCloud();
                }
                return templates;
        }
        
        /**
         * The loop does not stop at a match, so when two templates share a name, the last one
         * wins. Null means no template has that name.
         */
        public static JSONObject getVMTemplate(String vmTemplateName){                
                JSONObject vmTemplate = null;

                JSONArray vmTemplates = getAllVMTemplates();
                for( int i= 0; i<vmTemplates.size();i++) {
                        JSONObject vmTemplateDef = (JSONObject)vmTemplates.get(i);                      
                        final String name = (String)vmTemplateDef.get("name");
                        if(vmTemplateName.equals(name)) {
                                vmTemplate = vmTemplateDef;
                        }                                
                }                
                return vmTemplate;
        }


        public static String getVMTemplateName(JSONObject vmTemplate){
                return vmTemplate.get("name").toString();
        }

        /**
         * Role names come back in the template's "roles" order. The template must exist, because
         * the result of getVMTemplate is used without a null check.
         */
        public static List<String> getRolesOfVMTemplate(final String vmTemplateName){
                List<String> roles = new ArrayList<String>();           
                JSONObject vmTemplate = getVMTemplate(vmTemplateName);

                JSONArray roleDefSet = (JSONArray)vmTemplate.get("roles");
                for( int i= 0; i<roleDefSet.size();i++) {
                        JSONObject roleDef = (JSONObject)roleDefSet.get(i);
                        final String role = (String)roleDef.get("name");                        
                        roles.add(role);                                
                }

                return roles;
        }

        /**
         * A template counts only when its "scaling" object has a "triggerTime" entry; a scaling
         * object without one is left out.
         */
        public static List<String> getVMTemplateWithAutoscaling() {
                List<String> templates = new ArrayList<String>();
                JSONArray allVMTemplates = getAllVMTemplates();
                for(int i =0; i<allVMTemplates.size(); i++) {
                        JSONObject  vmTemplateDef = (JSONObject) allVMTemplates.get(i);
                        JSONObject scalingDef = (JSONObject) vmTemplateDef.get("scaling");
                        if(scalingDef != null) {
                                if(scalingDef.get("triggerTime") != null) {
                                        final String templateName = TopologyUtil.getVMTemplateName(vmTemplateDef);
                                        templates.add(templateName);
                                }
                        }
                }
                return templates;
        }
        /**
         * Returns null when either the template or its "scaling" entry is missing.
         */
        public static JSONObject getAutoscalingPolicyDef(JSONObject vmTemplate) {
                JSONObject policyDef = null;
                if(vmTemplate != null) {
                        policyDef = (JSONObject) vmTemplate.get("scaling");
                }
                return policyDef;
        }
        /**
         * Both "min" and "max" must be present as numbers. intValue truncates, so a min of 1.9
         * becomes 1.
         */
        public static int[] getAutoScalingInstancesRange(JSONObject policyDef) {

                int min  = ((Number)policyDef.get("min")).intValue();
                int max  = ((Number)policyDef.get("max")).intValue();                   
                return new int[]{min, max};

        }
        /**
         * Builds names of the form template.instance.role, numbering instances from 1. Template
         * "Web" with roles "WAS" and "SSH" and no scaling gives Web.1.WAS and Web.1.SSH. With
         * scaling min 2 it gives Web.1.WAS, Web.2.WAS, Web.1.SSH and Web.2.SSH, because the
         * instance loop runs inside the role loop. A min of 0 yields no names for that template.
         */
        public static List<String> getInitialDeploymentRoles()
        {
                List<String> roles = new ArrayList();
                JSONArray vmTemplates = getAllVMTemplates();

                for(int i =0; i<vmTemplates.size(); i++) {
                        JSONObject  vmTemplate = (JSONObject) vmTemplates.get(i);
                        final String vmTemplateName = (String)vmTemplate.get("name");
                        JSONObject scalingDef = (JSONObject) vmTemplate.get("scaling");

                        JSONArray topRoles = (JSONArray) vmTemplate.get("roles");

                        for(int j =0; j<topRoles.size(); j++) {
                                JSONObject topRole = (JSONObject)topRoles.get(j);
                                final String topRoleName = (String)topRole.get("name");

                                if(scalingDef == null) {

                                        final String roleName = vmTemplateName +".1."+ topRoleName;
                                        roles.add(roleName);
                                } else {
                                        int min = ((Number)scalingDef.get("min")).intValue();
                                        for(int k =0; k<min; k++) {
                                                final String roleName = vmTemplateName +"." +(k+1)+ "." + topRoleName;
                                                roles.add(roleName);
                                        }
                                }

                        }
                }
                return roles;
        }
        
        /**
         * Every role parameter whose key ends in "hostname" becomes one connector entry. The entry
         * carries the template name, the parameter value as address, and as type the value of the
         * key with "hostname" replaced by "type". For example, "db.hostname" pairs with "db.type".
         * Roles without parms or with an empty parms object are skipped.
         */
        public static JSONArray getConnectorsForRolesOfVMTemplate()
        {
                JSONArray connectorArray = new JSONArray();
                JSONArray vmTemplates = getAllVMTemplates();
                String serverName = null;
                
                for(int i =0; i<vmTemplates.size(); i++) {
                        JSONObject  vmTemplate = (JSONObject) vmTemplates.get(i);
                        JSONArray roleArray = (JSONArray) vmTemplate.get("roles");
                        serverName = (String)vmTemplate.get("name");
                        
                        for(int j =0; j<roleArray.size(); j++) {
                                JSONObject topRole = (JSONObject)roleArray.get(j);
                                JSONObject parms =(JSONObject) topRole.get("parms");
                                if(parms == null) {
                                        continue;
                                }
                                if(parms.size() == 0) {
                                        continue;
                                }
                                Set<String> keys = parms.keySet();
                                for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                                        String key = (String) iterator.next();
                                        if (key.endsWith("hostname")) {
                                                JSONObject connector = new JSONObject();
                                                connector.put(IMetricConstants.METRIC_KEY_CONNECTORNAME, serverName);
                                                connector.put(IMetricConstants.METRIC_KEY_CONNECTORADDRESS, parms.get(key));
                                                // String.replace substitutes every occurrence, not
                                                // only the suffix.
                                                String connectorKey = key.replace("hostname", "type");
                                                connector.put(IMetricConstants.METRIC_KEY_CONNECTORTYPE, parms.get(connectorKey));
                                                connectorArray.add(connector);
                                        }
                                }

                        }
                }
                if(logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.WARNING, CLASS_NAME, "getConnectorsForRolesOfVMTemplate",connectorArray.toString());
                }
                return connectorArray;
        }
        /**
         * A cached answer is returned directly. On a miss, templates whose name is a prefix of
         * roleName are scanned, and a role whose "type" equals roleType supplies
         * "dashboard.visible", defaulting to true. That value is cached under roleName. When
         * several roles or templates match, the last one scanned decides. With no match at all,
         * the result is true and nothing is cached, so the next call scans again.
         */
        public static boolean isDashboardVisible(String roleName, String roleType){
                boolean isVisible = true;
                Boolean isDashboardVisible = (Boolean)dashboardVisibility.get(roleName);
                if(isDashboardVisible == null) {                
                        JSONArray vmTemplateArray = TopologyUtil.getAllVMTemplates();
                        for(int i=0; i<vmTemplateArray.size(); i++ ) {
                                JSONObject vmTemplate = (JSONObject) vmTemplateArray.get(i);
                                final String vmTemplateName = (String)vmTemplate.get("name");
                                // This is a plain prefix test: a role named "Web.1.WAS" matches
                                // template "Web", and so does any name starting with "Web", such
                                // as "Web2.1.WAS".
                                if(roleName.startsWith(vmTemplateName)) {
                                        //need to find role
                                        JSONArray roleArray = (JSONArray)vmTemplate.get("roles");
                                        for(int j=0; j<roleArray.size(); j++) {
                                                JSONObject role= (JSONObject)roleArray.get(j);
                                                if(roleType.equals(role.get("type"))) {
                                                        // The value must be a JSON boolean, because it is
                                                        // cast to Boolean.
                                                        isDashboardVisible = (Boolean)role.get("dashboard.visible");
                                                        isDashboardVisible = (isDashboardVisible == null) ? true:isDashboardVisible;
                                                        dashboardVisibility.put(roleName, isDashboardVisible);
                                                        isVisible = isDashboardVisible;
                                                }
                                        }
                                        if (isDashboardVisible == null) {
                                                if (logger.isLoggable(Level.FINE)) {
                                                        logger.logp(Level.FINE, CLASS_NAME, "isDashboardVisible", 
                                                                        "No match for "+ roleName + " of roleType " + roleType + " in " + roleArray);
                                                }
                                        }                                       
                                }
                        }
                } else {
                        isVisible = isDashboardVisible;
                }

                return isVisible;
        }
        /**
         * Initialises lazily on first use. If initMetaData throws, metaData stays null and the
         * next call tries again.
         */
        public static String getEnvProfileId() {
                if (metaData == null) {
                        initMetaData();
                }
                return envProfileId;
        }
        public static String getCloudGroupId() {
                if (metaData == null) {
                        initMetaData();
                }
                // May return null when the metadata has no "cloud_group", unlike envProfileId,
                // which falls back to an empty string.
                return cloudGroupId;
        }
        
        /**
         * The topology must contain a "meta-data" object. metaData is assigned last, so the ids
         * are set before the getters treat initialisation as done.
         */
        private static void initMetaData() {
                JSONObject mData = (JSONObject) getTopologyJSON().get("meta-data");
                String id = (String)mData.get("environment_profile_id");
                envProfileId = id == null ? "" : id;
                cloudGroupId = (String)mData.get("cloud_group");
                metaData = mData;
        }
        
}
