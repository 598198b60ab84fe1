package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Relation object contains the information of a "depends" entry in a particular role.</p>
 * <p>A relation is either a role dependency or an extension.  A role dependency refers to another
 * role of the same topology, and an extension names a service and a script type.</p>
 * <pre>
 * // for a role dependency
 * {
 *     "localOnly": false, // If this is true, only the dependency roles with the same template
 *                         // index as this role are considered.
 *     "role": "template1.1.rolename"
 * }
 * 
 * // for an extension
 * {
 *     "parms" : {
 *         parm1 : value,
 *         ...
 *     },
 *     "service": "service1",
 *     "type"   : "myextension"
 * }
 * </pre>
 * 
 * The scripts of a relation are looked up in its script directory.  When the dependency roles change,
 * prechanged.py and changed.py are run.  The parms provided to a script contain this relation's parms
 * in the "xparms" field, plus any extra information about the change.
 */
public class Relation implements RoleAware {
    private static final String CLASS_NAME = Relation.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * The template name of the dependency, including its trailing dot.
     */
    private String templateName;

    /**
     * The role name of this dependency, including its leading dot.
     */
    private String roleName;

    /**
     * The service name of this extension.
     */
    private String serviceName;

    /**
     * The parms which needs to be passed to the script of this dependency.
     */
    private JSONObject parms;

    /**
     * The script directory of this dependency.
     */
    private File scriptDir;

    /**
     * The flag that states if this object represents a dependency.
     */
    private boolean isDependency;

    /**
     * Indicates if we only care about local dependencies or not
     */
    private boolean isLocalOnly;

    /**
     * The export data of each running dependent peer, keyed by roster entry name.
     */
    private JSONObject exports = new JSONObject();

    /**
     * The statuses of the running dependent peers.
     */
    private JSONObject statuses = new JSONObject();

    /**
     * The role this relation belongs to.
     */
    protected Role associatedRole = null;

    static final long serialVersionUID = 1048385809744252406L;

    /**
     * Initialize this relation object as extension.
     * 
     * @param parms is the parameter object of this dependency.
     * @param scriptDir is the script directory of this dependency.
     * @param serviceName is the service name of this extension.  
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void initAsExtension(JSONObject parms, File scriptDir, String serviceName) {
        this.serviceName = serviceName;
        this.parms = parms;
        this.scriptDir = scriptDir;
        this.isDependency = false;
        this.isLocalOnly = false;
    }

    /**
     * Initialize this relation object as dependency.
     * The passed in parameters help to identify role that this object depends on.
     * The parms needs to be passed to the script of this dependency.
     * 
     * @param templateName is the template name of the dependency.
     * @param roleName is the role name of this dependency.
     * @param parms is the parms which needs to be passed to the script of this dependency. 
     * @param scriptDir is the script directory of this dependency.
     * @param localOnly is the flag that indicates if we should only care about the local dependent roles or not.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void initAsDependency(String templateName, String roleName, JSONObject parms, File scriptDir, boolean localOnly) {
        this.templateName = templateName;
        this.roleName = roleName;
        this.parms = parms;
        this.scriptDir = scriptDir;
        this.isLocalOnly = localOnly;
        this.isDependency = true;

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "initAsDependency", "localOnly: " + localOnly + " " + this.toString());
    }

    /**
     * Associate a role to this dependency object.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setAssociatedRole(Role role) {
        associatedRole = role;
    }

    /**
     * Update the status of this object based on the roster entry changes. 
     * 
     * @param roles A list of roster entries which potentially contains some changes.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    @SuppressWarnings("unchecked")
    public void rolesChanged(List<RosterEntry> roles) throws Exception {
        // Extensions track no peers, so no change scripts run from here for them.
        if (!isDependency) {
            // no need if it is not a dependency relationship
            return;
        }

        JSONArray added = new JSONArray();
        JSONArray removed = new JSONArray();
        JSONArray updated = new JSONArray();

        // Go through the new set of exports and update local ones
        JSONObject oldExports = exports;
        // Only running dependencies are stored in exports and statuses. Presence in oldExports
        // therefore means the entry was running on the previous call.
        JSONObject newExports = new JSONObject();

        JSONObject oldStatuses = statuses;
        JSONObject newStatuses = new JSONObject();

        for (RosterEntry e : roles) {
            String name = e.getName();
            if (filterRosterEntry(e)) {
                String state = (String) e.getData("state");
                boolean running = "RUNNING".equals(state);
                String status = (String) e.getData("status");

                // Removing from oldExports drains it. Entries left there afterwards were running
                // before but are now absent or filtered out, and they are reported as removed.
                JSONObject oldExport = (JSONObject) oldExports.remove(name);
                boolean previouslyRunning = (oldExport != null);

                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "Node " + name + ": running == " + running + "; previouslyRunning == " + previouslyRunning
                            + "; state == " + state + "; status == " + status);

                // Only a state of exactly "RUNNING" counts. A null or any other state is treated
                // as not running.
                if (running) {
                    // A running entry must have an export object, or export.put below throws
                    // NullPointerException.
                    JSONObject export = (JSONObject) e.getData("export");
                    newExports.put(name, export);
                    newStatuses.put(name, status);

                    // A newly running entry is reported only as added, never also as updated, and
                    // its export gets no is_export_changed flag.
                    if (!previouslyRunning) {
                        added.add(name); // Added
                        if (logger.isLoggable(Level.FINE))
                            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "Node is added");

                        continue;
                    }

                    String oldStatus = (String) oldStatuses.get(name);
                    // A running entry must carry a non-null status, or equals throws
                    // NullPointerException.
                    if (!status.equals(oldStatus)) {
                        // This status is changed.
                        updated.add(name);
                        if (logger.isLoggable(Level.FINE))
                            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "Node is updated (oldStatus == " + oldStatus + ")");

                    }

                    // If the export data changed, we tell the role too
                    export.put("is_export_changed", false);
                    // The flag is written into the same export object stored in newExports, so
                    // scripts see it under "deps". Only keys of the new export are compared, by
                    // toString(). A key dropped from the export is not detected, and the loop
                    // stops at the first difference.
                    Set<Map.Entry<String, Object>> entries = export.entrySet();
                    for (Map.Entry<String, Object> entry : entries) {
                        String key = entry.getKey();
                        // The flag from the previous call is still in oldExport and is skipped so
                        // it is not compared.
                        if (key.equals("is_export_changed"))
                            continue;
                        String newValue = entry.getValue().toString();
                        if (oldExport == null || !oldExport.containsKey(key) || !(oldExport.get(key).toString()).equals(newValue)) {
                            // The status check above may already have listed this name, and this
                            // keeps it in updated only once.
                            if (updated.contains(name)) {
                                // Already added
                            }
                            else {
                                updated.add(name);
                            }
                            export.put("is_export_changed", true);
                            if (logger.isLoggable(Level.FINE))
                                logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "updated export data: " + key + ":" + newValue);

                            break;
                        }
                    }

                    continue;
                }
                else if (previouslyRunning) {
                    // Removed
                    removed.add(name);
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "Node is removed");
                }
            }
        }

        // Whoever is left in oldExports has been removed
        removed.addAll(oldExports.keySet());

        // These are replaced before the scripts run, so if a script throws, the next call compares
        // against this new state.
        exports = newExports;
        statuses = newStatuses;
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "added = {0}", added.toString() + " , removed = " + removed.toString() + " , exports = " + exports.toString()
                    + " , updated = " + updated.toString());

        // If something has changed, run prechanged.py followed by changed.py
        if (added.size() > 0 || removed.size() > 0 || updated.size() > 0) {
            JSONObject roleInfo = new JSONObject();
            roleInfo.put("added", added);
            roleInfo.put("removed", removed);
            roleInfo.put("updated", updated);
            roleInfo.put("deps", exports);
            roleInfo.put("statuses", statuses);
            // changed.py runs only if prechanged.py returns without throwing. Both get the same
            // roleInfo.
            runScript("prechanged.py", roleInfo);
            runScript("changed.py", roleInfo);
        }
    }

    /**
     * A helper method which takes a roleName (x.y.z format) and returns an ordinal string (y).
     * 
     * @param roleName In x.y.z format.
     * @return The ordinal string (y) from the passed in roleName string.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    static String getOrdinal(String roleName) {
        // For "template1.1.rolename", dot1plus1 is 10 and dot2 is 11, giving "1". A name with
        // fewer than two dots makes substring throw.
        int dot1plus1 = roleName.indexOf('.') + 1;
        int dot2 = roleName.indexOf('.', dot1plus1);
        String ordinal = roleName.substring(dot1plus1, dot2);
        return ordinal;
    }

    /**
     * Find out if this roster entry is a dependent one of the associated Role based on its name.
     * 
     * @param e A roster entry.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected boolean filterRosterEntry(RosterEntry e) {
        String name = e.getName();
        boolean match = name.endsWith(roleName) && name.startsWith(templateName);
        if (match && isLocalOnly) {
            // With templateName "template1." (length 10), roleName ".rolename" (length 9) and name
            // "template1.3.rolename" (length 20), start is 10 and end is 11, giving "3".
            int start = templateName.length();
            int end = name.length() - roleName.length();
            String targetOrdinal = name.substring(start, end);
            // This needs setAssociatedRole to have been called and the role's roster entry to
            // exist.
            String sourceOrdinal = getOrdinal(associatedRole.getRosterEntry().getName());
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "filterRosterEntry", String.format("targetOrdinal: %s sourceOrdinal: %s", targetOrdinal, sourceOrdinal));

            match = targetOrdinal.equals(sourceOrdinal);
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "filterRosterEntry", String.format(
                        "localOnly match: %b name: %s templateName: %s roleName: %s associatedRole name: %s", match, name, templateName, roleName,
                        associatedRole.getRosterEntry().getName()));
        }
        return match;
    }

    public String toString() {
        // For an extension, templateName and roleName are null and print as "null".
        return new StringBuilder(String.valueOf(templateName)).append('*').append(roleName).append("||").append(serviceName).append('[').append(exports.keySet()).append(']').toString();
    }

    /**
     * Run the lifecycle script of the Role of this dependency. 
     * 
     * @param script is the script name.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void runScript(String script) throws Exception {
        runScript(script, null);
    }

    /**
     * Run the lifecycle script of the Role of this dependency with additional parameters. 
     * 
     * @param script is the script name.
     * @param roleInfo contains extra information that is passed to the script.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void runScript(String script, JSONObject roleInfo) throws Exception {
        JSONObject sp = new JSONObject();
        // roleInfo is merged after xparms, so a key named "xparms" in it would replace this
        // relation's parms.
        sp.put("xparms", parms);
        if (roleInfo != null) {
            sp.putAll(roleInfo);
        }

        File scriptFile = new File(scriptDir, script);

        associatedRole.runScript(scriptFile, sp);
    }

    /**
     * Get the script directory which contains the scripts of this relation.
     * 
     * @return The script directory of this relation.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public File getScriptDir() {
        return scriptDir;
    }

    /**
     * Get the template name of this dependency.
     * 
     * @return The template name of this dependency.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getTemplateName() {
        return this.templateName;
    }

    /**
     * Get the role name of this dependency.
     * 
     * @return The role name of this dependency.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getRoleName() {
        return this.roleName;
    }

    /**
     * Get the service name of this extension.
     * 
     * @return The service name of this extension.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Get the parameter object of this dependency.
     * 
     * @return The parameter object of this dependency.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject getParms() {
        return this.parms;
    }

    /**
     * Set the parameter object of this dependency.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setParms(JSONObject parms) {
        this.parms = parms;
    }
}
