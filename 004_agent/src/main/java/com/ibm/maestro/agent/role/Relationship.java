package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.util.logging.Logger;

/**
 * A Relationship extends Relation and implements the Instance interface.
 *
 * A relationship allows one role to have a directed relationship with another.
 * Since this directed relationship initiative is from this role, the step scripts for any
 * installation and lifecycle actions are within the relationship unique directory on the
 * file system.
 * 
 * The role directory is a directory under the agent script directory, named after the
 * "type" of the source role.  The relationship directory is a directory under the role
 * directory, named after the type of the dependency role, or, for an extension, after the
 * "type" of the extension.
 * 
 * Example:
 * We have an application role A and its config is shown as below:
 * {
 *    ...
 *    "type" : "SampleRole",
 *    ...
 * }
 * 
 * The following json is an example of a role dependency.
 * {
 *    ...
 *    "role" : "oracle.1.dbserver",
 *    ...
 * }
 * 
 * If the type of the role dbserver in template oracle is db, then
 * roleDir is {scriptDir}/SampleRole
 * dependencyDir is {scriptDir}/SampleRole/db
 * installScript is {scriptDir}/SampleRole/db/install.py
 * configureScript is {scriptDir}/SampleRole/db/configure.py
 * startScript is {scriptDir}/SampleRole/db/start.py
 * stopScript is {scriptDir}/SampleRole/db/stop.py
 * 
 * changeScript is {scriptDir}/SampleRole/db/changed.py
 * preChangeScript is {scriptDir}/SampleRole/db/prechanged.py
 * 
 */
public class Relationship extends Relation implements Instance {
    private static final String CLASS_NAME = Relationship.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    static final long serialVersionUID = 3320930111918672164L;

    /**
     * Create a relationship object for this role.
     * 
     * @param relationship contains the necessary json object that represents the dependency.
     * @param sourceRole is the role that corresponds to the source of the dependency.
     * @param topology is a topology configuration for the dependent role.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Relationship(JSONObject relationship, JSONObject sourceRole, JSONObject topology) {
        // Get the script directory
        String parentRoleType = sourceRole.get("type").toString();
        // sourceRole must have a "type". Its value names the role directory under the agent script
        // directory.
        File roleScriptDir = new File(AgentImpl.instance().getScriptDir(), parentRoleType);

        JSONObject parms = (JSONObject) relationship.get("parms");
        if (parms == null) {
            parms = new JSONObject();
        }

        // get some parms
        String encodedDependencyRoleName = (String) relationship.get("role");
        // A missing "role" key marks an extension. Its "type" names the script subdirectory and
        // must be present, because new File(parent, null) throws NullPointerException.
        if (encodedDependencyRoleName == null) {
            // This is an extension block
            String serviceName = (String) relationship.get("service");
            String type = (String) relationship.get("type");

            File scriptDir = new File(roleScriptDir, type);
            initAsExtension(parms, scriptDir, serviceName);
            return;
        }
        // else role dependency block ahead
        int index = encodedDependencyRoleName.indexOf('.');
        // The value is split at the first dot. "oracle.dbserver" gives templateName "oracle." and
        // roleName ".dbserver", plus "oracle" and "dbserver" for the topology lookup. Entries such
        // as "oracle.2.dbserver" then pass the filter. A value with no dot makes substring(-1)
        // throw.
        String templateName = encodedDependencyRoleName.substring(0, index + 1);
        String roleName = encodedDependencyRoleName.substring(index);

        String dependencyTemplateName = encodedDependencyRoleName.substring(0, index);
        String dependencyRoleName = encodedDependencyRoleName.substring(index + 1);

        String type = getRoleType(dependencyTemplateName, dependencyRoleName, topology);
        // getRoleType returns null when the template or role is not found, and a null type makes
        // this File constructor throw NullPointerException.
        File scriptDir = new File(roleScriptDir, type);

        Boolean local = (Boolean) relationship.get("localOnly");
        // An absent localOnly means false, and a non-Boolean value fails the cast.
        boolean localOnly = (local == null) ? false : local.booleanValue();

        initAsDependency(templateName, roleName, parms, scriptDir, localOnly);
    }

    /**
     * Find out the type of the role based on passed in templateName and roleName.
     *  
     * @param templateName is the name of the template that this role belongs to.
     * @param roleName is the name of the role within that template.
     * @param topology contains all configuration information. 
     * @return Return the role type information.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private String getRoleType(String templateName, String roleName, JSONObject topology) {
        // Find the template
        JSONArray vmTemplates = (JSONArray) topology.get("vm-templates");
        // topology must contain "vm-templates", and every template checked must have a "name". The
        // first template with a matching name decides, and later ones with the same name are never
        // searched.
        for (int i = 0; i < vmTemplates.size(); i++) {
            JSONObject vmTemplate = (JSONObject) vmTemplates.get(i);
            if (vmTemplate.get("name").equals(templateName)) {
               // Get the type of the role
               JSONArray roles = (JSONArray) vmTemplate.get("roles");
               for (int j = 0; j < roles.size(); j++) {
                   JSONObject role = (JSONObject) roles.get(j);
                   if (role.get("name").equals(roleName)){
                       String roleType = (String)role.get("type");
                       return roleType;
                   }
               }
               return null;
            }
        }
        return null;
    }

    /**
     * Run the "install.py" script of this relationship.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void install() throws Exception {
        // Lifecycle scripts receive only xparms, with no roster information.
        runScript("install.py");
    }

    /**
     * Run the "configure.py" script of this relationship.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void configure() throws Exception {
        runScript("configure.py");
    }

    /**
     * Run the "start.py" script of this relationship.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void start() throws Exception {
        runScript("start.py");
    }

    /**
     * Run the "stop.py" script of this relationship.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void stop() throws Exception {
        runScript("stop.py");
    }
}
