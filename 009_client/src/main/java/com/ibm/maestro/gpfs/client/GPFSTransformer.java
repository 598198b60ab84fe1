/*
 * Turns a client component into a topology fragment and links that client into other fragments' VM
 * templates. transformComponent copies the component's attributes, adds its id and type, sets the
 * install-and-config flag, and returns them under "attributes" with the prefix as "service".
 * transformLink walks the source fragment's templates. For each template lacking a "GPFSClient"
 * role, it adds one whose parms are the target fragment's attributes, plus the client packages and
 * a license entry. checkRoot, validateEntries and changeUnit check the directory-list and
 * storage-limit attributes.
 */
package com.ibm.maestro.gpfs.client;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.model.transform.TopologyProvider;
import com.ibm.maestro.model.transform.Transformer;

import java.util.regex.Pattern;

public class GPFSTransformer extends TopologyProvider {

	/**
	 * True when "/" is a whole entry of the comma-separated list: alone ("/"), first ("/,a"), last
	 * ("a,/") or in the middle ("a,/,b"). A path such as "/data" does not match.
	 */
	private boolean checkRoot(String input){
		if ((false == Pattern.matches("^(.*,/)$", input)) && (false == Pattern.matches("^(.*,/,.*)$", input)) && 
			(false == Pattern.matches("^(/,.*)$", input)) && (false == Pattern.matches("^(/)$", input))){
			return false;
		} else {
			return true;
		}
	}
	private void validateEntries(JSONObject attributes) throws Exception{

		String max = (String)attributes.get("APP_FILE_SET_MAX");
		String min = (String)attributes.get("APP_FILE_SET_MIN");
		String dir = (String)attributes.get("APP_FILE_SET");
		String links = (String)attributes.get("APP_FILE_SET_LINK");
		
		if (checkRoot(dir)){
			throw new HttpException(500,"Attribute \"Directories on GPFS\" cannot have value root (/) as an entry");
		}
		if (checkRoot(links)){
			throw new HttpException(500,"Attribute \"Directories to link on local system\" cannot have root (/) as an entry");
		}
		
		// Entries are counted by the ",/" separator, so each entry after the first is expected to
		// begin with "/". For example, "/a,/b" splits into 2 parts, but "/a,b" counts as 1.
		int dirlen = dir.split(",/").length;
		int linkslen = links.split(",/").length;
		
		int vallen[]= {dirlen, linkslen};
		// vallen has two elements, so this loop makes a single comparison, between the directory
		// count and the link count.
		for (int i = 1; i < vallen.length; i++) {
			if (vallen[0] != vallen[i]) {
				throw new HttpException(500, "Number of comma separated entries for the attributes "+ 
											"\"Directories on GPFS\" and \"Directories to link on local system\" must match. "+ 
											"Current values are Directories on GPFS (" + dirlen + "), "+
											"Directories to link on local system ("+ linkslen + ")");
			}
		}	
		
		// The last character is taken as the unit and the rest must parse as a whole number. A
		// non-numeric rest makes the Long constructor throw NumberFormatException.
		String minunit = min.substring(min.length() - 1);
		String maxunit = max.substring(max.length() - 1);
	
		min = min.substring(0, min.length() - 1);
		max = max.substring(0, max.length() - 1);

		Long minInt = new Long(min.toString());
		Long maxInt = new Long(max.toString());
		
		minInt = changeUnit (minunit, minInt);
		maxInt = changeUnit (maxunit, maxInt);
		
		// Worked example: min "2G" becomes 2097152 and max "1000M" becomes 1024000, so this
		// throws.
		if (maxInt < minInt){
			throw new HttpException(500, "Attribute \"Storage Maximum limit \" cannot be less than attribute \"Storage Minimum limit\" ");
		}
		
	}

	/**
	 * Scales "G" by 1048576 and "M" by 1024. Any other suffix leaves the number as it is, so both
	 * limits share a common unit only for G, M and that unscaled suffix.
	 */
	private Long changeUnit (String minunit, Long minInt){
		if (minunit.equals("G")) {
			minInt = minInt * 1024 * 1024;
		}
		if (minunit.equals("M")) {
			minInt = minInt * 1024;
		}
		return minInt;
		
	}	
	public JSONObject transformComponent(String prefix, String applicationUrl, JSONObject component, Transformer transformer) throws Exception {
		
		System.out.println("enter -> GPFSTransformer.java transformComponent");
			
			JSONObject templates = new JSONObject();
			JSONObject attributes = (JSONObject) component.get("attributes");
			JSONObject groups = (JSONObject) component.get("groups");

			JSONObject newattributes = new JSONObject();
			// The new object gets its own key set, so the ids and flags added below are not put
			// into the component's own attributes map.
			newattributes.putAll(attributes);
			
			String id = (String)component.get("id");
			newattributes.put("id", id);

			String type = (String)component.get("type");
			newattributes.put("type", type);

			// Defaults to "true". It flips to "false" only when the "GPFS_Client_Install_Only"
			// group holds Boolean true.
			newattributes.put("GPFS_Client_Install_And_Config", "true");
			if (groups != null && groups.containsKey("GPFS_Client_Install_Only")) {
				Boolean installOnly = (Boolean)groups.get("GPFS_Client_Install_Only");
				if (installOnly){
					newattributes.put("GPFS_Client_Install_And_Config", "false");
				}
			}
			
			templates.put("attributes", newattributes);
			templates.put("service", prefix);
			
			System.out.println("exit <- GPFSTransformer.java transformComponent");
			return templates;
		}
	
	
	
	public void transformLink(JSONObject sourceFragment, JSONObject targetFragment,
			String applicationUrl, JSONObject link, Transformer transformer) throws Exception {
					
			JSONArray templates = (JSONArray) sourceFragment.get("vm-templates");
			JSONObject newParms = (JSONObject) targetFragment.get("attributes");
		
			if(templates == null || templates.isEmpty()) return;
			for (JSONObject template : (Iterable<JSONObject>) templates) {
				if (template == null) continue;
				boolean roleExists = false;

				JSONArray rolesArray = (JSONArray) template.get("roles");
				if(rolesArray == null) {
					rolesArray = new JSONArray();
					template.put("roles", rolesArray);
				}

				// A template gets at most one role of this type, so linking several times does not
				// add duplicates.
				for(JSONObject role : (Iterable<JSONObject>) rolesArray) {
					String roleType = (String) role.get("type");
					if(roleType != null && "GPFSClient".equals(roleType)) {
						roleExists = true;
						break;
					}
				}

				if (!roleExists) {
					JSONObject gpfsRole = new JSONObject();
					gpfsRole.put("name", "GPFSClient");
					gpfsRole.put("type", "GPFSClient");
					gpfsRole.put("plugin", getPluginScope());
					gpfsRole.put("dashboard.visible", false);
					gpfsRole.put("parms", newParms);

					JSONArray pkgs = (JSONArray) template.get("packages");
					if (pkgs == null) {
						pkgs = new JSONArray();
						template.put("packages", pkgs);
					}
					// Each package name is appended only when absent, which keeps the package list
					// free of duplicates.
					if (!pkgs.contains("GPFSClientCommon")) {
						pkgs.add("GPFSClientCommon");
					}
					if (!pkgs.contains("GPFS_Client")) {
						pkgs.add("GPFS_Client");
					}
					
					JSONArray licenses = (JSONArray) template.get("licenses");
					if (licenses == null){
						licenses = new JSONArray();
						template.put("licenses", licenses);
					}
					JSONObject license = new JSONObject();
					license.put("GPFSClient", "1.0");
				
					// The license object is newly built each time, so it is added only if licenses
					// does not already contain an equal entry.
					if (!licenses.contains(license)) {
						licenses.add(license);
					}
					
					rolesArray.add(gpfsRole);
				}
			}
			

	}
}
