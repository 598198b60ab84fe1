/*
 * Reads VM template definitions from the topology and answers questions about them: lookup by
 * name, each template's role names, its scaling policy, and which templates have a usable
 * autoscaling policy. getAllVMTemplates picks the source by ENV.getMode(). Mode 0 takes the
 * topology from the autoscaling agent's service, and mode 1 parses Topology.json from the
 * classpath or the resources directory. Nothing is cached, so every lookup reads the source again.
 * The other public methods build on that array, matching templates by their name field and roles
 * by their name or type fields.
 */
package com.ibm.maestro.autoscaling.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.deployment.Topology;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TopologyUtil {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Software Ltd., 2010, 2011. All Rights Reserved. " +
    "Licensed Materials - Property of EXAMPLESOFT. US Government Users Restricted Rights - " +
    "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Software Ltd.";  

	
	private static JSONArray getAllVMTemplatesFromCloud() {
		Topology top = AutoscalingAgent.instance().getAgentService().getTopology();
		return top.getVMTemplates();
	}
	
	private static JSONArray getAllVMTemplatesFromLocal() {		
		JSONObject json = null;		
		InputStream is = null;
		try {
            is = DeploymentUtil.class.getClassLoader().getResourceAsStream("autoscaling/Topology.json");
            if (is == null) {
                is = new FileInputStream("resources/autoscaling/Topology.json");
            }
            json = JSONObject.parse(is);
           } catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.util.TopologyUtil", "47", null, new Object[] {  });
        	e.printStackTrace();
        } finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException ignored) {
        		}
        	}
        }
		
		return (JSONArray) json.get("vm-templates");
	}
	
	/**
	 * Returns null when the mode is neither 0 nor 1.
	 */
	public static JSONArray getAllVMTemplates() {
		JSONArray templates = null;
		// mode 1: local, mode 0: cloud
		if(ENV.getMode() == 1)
			templates = getAllVMTemplatesFromLocal();
		if(ENV.getMode() == 0)
			templates = getAllVMTemplatesFromCloud();
		return templates;
	}
	
	public static JSONObject getVMTemplate(String vmTemplateName) {
		JSONObject vmTemplate = null;
		JSONArray vmTemplates = getAllVMTemplates();
		// The loop scans the whole array without stopping, so with duplicate names the last match
		// wins. An unknown name gives null.
		for(int i=0; i<vmTemplates.size(); i++) {
			JSONObject vmTemplateDef = (JSONObject) vmTemplates.get(i);
			String name = (String) vmTemplateDef.get("name");
			if(vmTemplateName.equals(name))
				vmTemplate = vmTemplateDef;
		}
		return vmTemplate;
	}
	
	public static String getVMTemplateName(JSONObject vmTemplate) {		
		return vmTemplate.get("name").toString();
	}
	
	/**
	 * A null template yields null instead of throwing.
	 */
	public static JSONObject getAutoscalingPolicyDef(JSONObject vmTemplate) {		
		JSONObject policyDef = null;
		if(vmTemplate!=null) {
			//TDOO: move to a constant place
			policyDef = (JSONObject) vmTemplate.get("scaling");
		}
		return policyDef;
	}
	
	//TODO: remove - this should not be in topology util
	public static JSONObject getScaling(String vmTemplateName) {
		JSONObject policyDef = null;
		JSONObject vmTemplate = getVMTemplate(vmTemplateName);
		if(vmTemplate!=null) {
			//TDOO: move to a constant place
			policyDef = (JSONObject) vmTemplate.get("scaling");
		}
		return policyDef;
	}
	
	/**
	 * Returns an empty list when the template is unknown. Role names are kept in definition order.
	 */
	public static List<String> getRolesOfVMTemplate(String vmTemplateName) {
		List<String> roles = new ArrayList<String>();
		JSONObject vmTemplate = getVMTemplate(vmTemplateName);
		if(vmTemplate==null)
			return roles;
		JSONArray roleDefSet = (JSONArray) vmTemplate.get("roles");
		for(int i=0; i<roleDefSet.size(); i++){
			JSONObject roleDef = (JSONObject) roleDefSet.get(i);
			String role = (String) roleDef.get("name");
			roles.add(role);
		}
		return roles;
		
	}
	
	/**
	 * A template is listed only when its scaling object has a non-null triggerTime and
	 * validateScalingPolicy accepts it. Names are returned in topology order.
	 */
	public static List<String> getVMTemplateWithAutoscaling() {
		List<String> templates = new ArrayList<String>();
		 JSONArray allVMTemplates = getAllVMTemplates();
		 for(int i=0; i<allVMTemplates.size(); i++) {
			 JSONObject vmTemplateDef = (JSONObject) allVMTemplates.get(i);
			 JSONObject scalingDef = (JSONObject) vmTemplateDef.get("scaling");
			 //TODO: need more sophisticated logic to check the whole autoscaling logic
			 if(scalingDef != null && scalingDef.get("triggerTime")!=null )  {
				 if(validateScalingPolicy(vmTemplateDef, scalingDef)){
						String templateName = getVMTemplateName(vmTemplateDef);
						templates.add(templateName);
					}
			 }
		 }
		return templates;
	}
	
	/**
	 * Accepts when there is no require object or no linkages. Otherwise it accepts as soon as any
	 * one linkage is met, which happens when some role whose type equals the link's source has a
	 * depends entry whose type contains the target as a substring. For example, a link from Web to
	 * DB is met by a Web role that depends on type DB_Primary. If no linkage is met, it returns
	 * false.
	 */
	private static boolean validateScalingPolicy(JSONObject vmTemplate,	JSONObject scalingDef) {
		JSONObject require = (JSONObject) scalingDef.get("require");
		if(require!=null){
			JSONArray linkages = (JSONArray) require.get("linkages");
			if(linkages!=null && linkages.size()>0){
				for(int i=0; i < linkages.size(); i++){
					JSONObject link = (JSONObject)linkages.get(i);
					String source = (String)link.get("source");
					String target = (String)link.get("target");
					JSONArray roles = (JSONArray) vmTemplate.get("roles");
					for(int j=0; j < roles.size(); j++){
						JSONObject role = (JSONObject) roles.get(j);
						String roleType = (String) role.get("type");
						if(roleType.equals(source)){
							JSONArray depends = (JSONArray) role.get("depends");
							for(int k=0; depends != null && k < depends.size(); k++){
								JSONObject depend = (JSONObject) depends.get(k);
								String dependRole = (String)depend.get("type");
								if(dependRole != null && dependRole.indexOf(target)!=-1){
									return true;
								}								
							}
						}
					}
				}
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
		
	}
	
	public static List<String> getAllRolesInNode(String nodename){
		// Node names are dot-separated with the template name first. For example, node Web.2 whose
		// template has roles App and Proxy yields Web.2.App and Web.2.Proxy. An unknown template
		// gives an empty list.
		String[] temp = nodename.split("\\.");
		String nodevmTemplate = temp[0];
		List<String> templateroles = getRolesOfVMTemplate(nodevmTemplate);
		List<String> roles = new ArrayList<String>();
		for(String templaterole : templateroles){
			roles.add(nodename+"."+templaterole);
		}
		return roles;
	}
}
