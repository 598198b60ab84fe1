/*
 * Adds monitoring to a deployment topology by editing its VM templates in place and returning the
 * same object it was given. processTopology builds one monitoring role object, then for each entry
 * of "vm-templates" calls addRole and addPackages. addRole appends the role to the template's
 * "roles" list, and addPackages adds "MONITORING" to its "packages" list. Each helper creates its
 * list when the template lacks one.
 */
package com.ibm.maestro.monitoring;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.TopologyProcessor;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitoringTopologyProcessor extends TopologyProcessor
{
   private static final String CLASS_NAME = MonitoringTopologyProcessor.class.getCanonicalName();
   private static Logger logger = Logger.getLogger(CLASS_NAME);

   @Override
   public JSONObject processTopology(JSONObject topology) throws Exception
   {
      final String METHOD_NAME = "processTopology";
      logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "Enter topology = " + topology);
   
      JSONArray templates = (JSONArray)topology.get("vm-templates");
      // With no "vm-templates" entry the topology comes back untouched and no role is built.
      if( templates == null )
      {
         return topology;
      }

      // One shared monitoring role, marked global, is added to every VM template.
      JSONObject monitoringRole = new JSONObject();
      monitoringRole.put("name", "MONITORING");
      monitoringRole.put("type", "MONITORING");
      monitoringRole.put("plugin", getPluginScope());
      monitoringRole.put("global", true);
      monitoringRole.put("dashboard.visible", false);

      logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "Monitor role JSON = " + monitoringRole);

      Iterator<?> iter = templates.iterator();
      while( iter.hasNext() )
      {
         // Each template entry must be a JSONObject, or the cast throws ClassCastException and
         // ends the whole pass.
         JSONObject t = (JSONObject)iter.next();
         addRole(t, monitoringRole);
         addPackages(t, "MONITORING");
      }

      return topology;
   }

   private void addRole(JSONObject template, JSONObject role)
   {
      final String METHOD_NAME = "addRole";

      // Roles are appended with no duplicate check, so each call adds one more entry.
      JSONArray roles = (JSONArray)template.get("roles");
      if( roles == null )
      {
         roles = new JSONArray();
         template.put("roles", roles);
      }
      logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "Adding role: " + role);
      roles.add(role);
   }

   private void addPackages(JSONObject template, String... packages)
   {
      final String METHOD_NAME = "addPackages";

      // Here roles holds the template's package list.
      JSONArray roles = (JSONArray)template.get("packages");
      if( roles == null )
      {
         roles = new JSONArray();
         template.put("packages", roles);
      }
      for( String r : packages )
      {
         // The contains check keeps packages unique: ["X"] becomes ["X","MONITORING"], while
         // ["MONITORING"] stays as it is.
         if( !roles.contains(r) )
         {
            logger.logp(Level.INFO, CLASS_NAME, METHOD_NAME, "Adding package: " + r);
            roles.add(r);
         }
      }
   }
}
