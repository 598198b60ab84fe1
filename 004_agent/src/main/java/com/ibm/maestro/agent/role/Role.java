/*
 * Drives one deployed role through install, configure, start, stop and terminate by running Python
 * scripts from a directory named after the role type. Each script gets a JSON document built from
 * the role's parms, node info, role data and export data, and it returns export, role, role_status
 * and tasks. Values that differ are written back to the roster entry and the local roster is
 * posted. Roster changes are forwarded to an optional cluster member, and operations posted by the
 * "master" entry that target this role run here. Relationships see roster changes only while the
 * role is running. A static transition table moves the role from installing to running, and a JSON
 * file in the state directory lets a reboot skip install.py.
 */
package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.cmd.PythonScript;
import com.ibm.maestro.agent.election.QuorumElection;
import com.ibm.maestro.agent.i18n.AgentExMessages;
import com.ibm.maestro.agent.operation.Operation;
import com.ibm.maestro.agent.role.state.Action;
import com.ibm.maestro.agent.role.state.ErrorTransition;
import com.ibm.maestro.agent.role.state.InitialState;
import com.ibm.maestro.agent.role.state.InstallingState;
import com.ibm.maestro.agent.role.state.RunningState;
import com.ibm.maestro.agent.role.state.State;
import com.ibm.maestro.agent.role.state.TerminateTransition;
import com.ibm.maestro.agent.role.state.TerminatedState;
import com.ibm.maestro.agent.role.state.Transition;
import com.ibm.maestro.agent.role.state.TransitionTable;
import com.ibm.maestro.agent.role.state.WhileRunningTransition;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Role
    extends Actor
{
    /** Entry name for accessing the role data */
    public static final String ROLE_DATA = "roleData";

    /** Entry name for accessing the role type */
    public static final String ROLE_TYPE = "roleType";

    private static final String CLASS_NAME = Role.class.getName();

    final static long serialVersionUID = -2887605376773726506L;

    /**
     * The logger uses the agent message bundle, so literal keys such as
     * ATTEMPTING_SKIP_ROLE_INSTALL passed to logp are looked up as message keys.
     */
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

    /**
     * start sets this to true and stop sets it to false; while it is true, runScript applies a
     * role_status returned by a script to the role state.
     */
    private boolean isRoleStatusMutable = false;

    /**
     * Never null after construction; every relation in it points back to this role.
     */
    private List<Relationship> relationships;

    /**
     * The directory that contains the scripts for our role.
     */
    private File scriptDir;

    /**
     * Sent to every script under "parms"; a "configuration" operation merges its stripped
     * parameters into this object, so later scripts see the new values.
     */
    private JSONObject parms;

    /**
     * Null unless the constructor was asked for cluster membership; install starts it and stop
     * stops it.
     */
    private ClusterMember clusterMember;

    /**
     * Null unless cluster membership was requested and the fragment has a "quorum" value.
     */
    private QuorumElection quorumElection;

    /**
     * Maps a master node name to the ids of operations already handled from that master, so a
     * repeated roster update does not run an operation twice; ids the master no longer posts are
     * dropped.
     */
    private Map<String, List<String>> operationRecord = new HashMap<String, List<String>>();

    /**
     * Constructor
     *
     * @param e the RosterEntry that corresponds to this Role
     * @param roleFragment the JSONObject that contains the fragment of the deployment policy that
     *            corresponds to this Role
     * @param clusterMember whether the role need to participate in the cluster
     * @throws HAException if the cluster membership of this role cannot be set up
     */
    public Role(final RosterEntry e, List<Relationship> relMultiMap, JSONObject roleFragment, boolean clusterMember)
        throws HAException
    {
        // Actor keeps the roster entry; the rosterEntry used below for role data, export and
        // operation results is the inherited field.
        super(e);

        // Default to no relationships

        if (relMultiMap == null)
        {
            // An immutable empty list lets install, configure, stop, rolesChanged and toString
            // loop over relationships without null checks.
            relMultiMap = Collections.emptyList();
        }

        // assign relationships
        relationships = relMultiMap;
        for (Relation r : relationships)
        {
            r.setAssociatedRole(this);
        }

        // Pick up the script directory from the fragment
        AgentImpl agent = AgentImpl.instance();
        // The fragment must contain "type"; a missing key gives null, and toString on it throws
        // NullPointerException.
        String roleType = roleFragment.get("type").toString();
        scriptDir = new File(agent.getScriptDir(), roleType);

        // Pick up the parameters from the fragment
        parms = (JSONObject) roleFragment.get("parms");
        // A missing "parms" becomes an empty object, so scripts always receive a non-null parms
        // entry.
        if (parms == null)
            parms = new JSONObject();

        // Initialize the role data

        JSONObject roleData = new JSONObject();

        String roleName = e.getName();
        // Drops the first two dot-separated segments of the entry name: "a.b.c.d" gives dot1=1 and
        // dot2=3, which leaves "c.d". With one dot or no dot, dot2 is -1 and substring(0) keeps
        // the whole name.
        int dot1 = roleName.indexOf('.');
        int dot2 = roleName.indexOf('.', dot1 + 1);
        roleName = roleName.substring(dot2 + 1);
        roleData.put("name", roleName);

        // The directory is created if missing, then these calls set permissions on the path.
        File tmpDir = new File(agent.getTmpDir(), roleName);
        tmpDir.mkdirs();
        // Passing ownerOnly=false grants read, write and execute to all users, not only the owner.
        tmpDir.setReadable(true, false);
        tmpDir.setWritable(true, false);
        tmpDir.setExecutable(true, false);

        roleData.put(AgentImpl.TMP_DIR, tmpDir.getAbsolutePath());

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "Role", "tmpDir created: " + tmpDir);
        }

        // A missing "depends" is treated as an empty array; each entry is cast to JSONObject, so
        // every entry must be an object.
        JSONArray depends = (JSONArray) roleFragment.get("depends");
        if (depends == null)
            depends = new JSONArray();

        JSONArray depend_extensions = new JSONArray();

        for (Object depend : depends)
        {
            if (((JSONObject) depend).get("role") == null)
                depend_extensions.add(depend);
        }

        // Entries without a "role" key are moved to depend_extensions after the loop rather than
        // during it, which would throw ConcurrentModificationException; [{role:x},{service:y}]
        // becomes depends [{role:x}] and depend_extensions [{service:y}].
        depends.removeAll(depend_extensions);

        roleData.put("depends", depends);
        roleData.put("depend_extensions", depend_extensions);

        // The role data lives on the roster entry under ROLE_DATA, not in a field, so getRoleData
        // always reads the copy that travels with the entry.
        setRoleData(roleData);

        // Create the ClusterMember.. if requested

        if (clusterMember)
        {
            this.clusterMember = new ClusterMember(this);
            
            Object q = roleFragment.get("quorum");
            if (q != null)
            {
                // A non-numeric quorum value throws NumberFormatException out of the constructor.
                int quorumSize = Integer.parseInt(q.toString());
                String name = e.getName();
                int beginIdx = name.indexOf('.');
                int endIdx = name.indexOf('.', beginIdx + 1);
                // Keeps the first segment and everything from the second dot on: "a.b.c.d" gives
                // "a" + ".c.d" + "_QUORUM" = "a.c.d_QUORUM"; the name needs at least two dots.
                String electionName = name.substring(0, beginIdx) + name.substring(endIdx) + "_QUORUM"; 
                quorumElection = new QuorumElection(electionName, this, quorumSize, AgentImpl.instance().getBulletinBoard());
            }
        }
    }

    /**
     * Indicates whether the role status can be changed by invoked script.
     * 
     * @return true if a script may change the role status
     */
    private boolean isRoleStatusMutable()
    {
        return this.isRoleStatusMutable;
    }

    /**
     * Indicates the script can influence the role status.
     * <p>
     * A script can return a status when it is run as result of subsequent operations after role is
     * running.
     * </p>
     * 
     * @param mutable whether a script may change the role status
     * 
     */
    private void setRoleStatusMutable(boolean mutable)
    {
        this.isRoleStatusMutable = mutable;
    }

    public List<Relationship> getRelationships()
    {
        return relationships;
    }

    /*
     * String representation for debug use
     */
    @Override
    public String toString()
    {
        // Output looks like the Actor string followed by "[r1,r2,]", with a comma after every
        // relation.
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append('[');
        for (Relation r : relationships)
        {
            sb.append(r.toString()).append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Gets the scriptDir
     *
     * @return the scriptDir
     */
    public File getScriptDir()
    {
        return scriptDir;
    }

    /**
     * Gets the roleData
     *
     * @return the roleData
     */
    public JSONObject getRoleData()
    {
        return (JSONObject) rosterEntry.getData(ROLE_DATA);
    }

    /**
     * Sets the roleData
     *
     * @param roleData the roleData to set
     */
    public void setRoleData(JSONObject roleData)
    {
        rosterEntry.setData(ROLE_DATA, roleData);
    }

    @Override
    public void install()
        throws Exception
    {
    	AgentImpl agent = AgentImpl.instance();

        // A normal start runs install.py and persists state; a reboot instead restores export and
        // role data from the persisted file.
        if (!agent.isReboot()) {
	        updateRoster();
	
	        // run the script
	
	        runScript("install.py");
	
	        // Each relationship installs after the role's own install.py has run.
	        for (Relationship r : relationships)
	            r.install();
	
	        // persist the export and role data.
	
	        JSONObject export = (JSONObject) rosterEntry.getData("export");
	        JSONObject roleData = getRoleData();
	        JSONObject persistInfo = new JSONObject();
	        persistInfo.put("export", export);
	        persistInfo.put("role", roleData);
	
	        String roleName = (String) roleData.get("name");
	        // The file is <stateDir>/<role name><JSON_EXT>; the reboot branch below reads the same
	        // file, with the same "export" and "role" keys.
	        File f = new File(AgentImpl.instance().getStateDir(), roleName + AgentImpl.JSON_EXT);
	
	        FileOutputStream fos = new FileOutputStream(f);
	        try
	        {
	            persistInfo.serialize(fos);
	        }
	        finally
	        {
	            // The stream is closed in finally, so it is released even when serialize throws.
	            fos.close();
	        }
	
	        if (logger.isLoggable(Level.FINE))
	        {
	        	logger.logp(Level.FINE, CLASS_NAME, "install",
	        			"Export and role data have been persisted to " + AgentImpl.instance().getStateDir().toString());
	        }
        } else {
        	// On reboot neither install.py nor the relationships' install run; only the roster
        	// post and the restore of persisted data happen.
        	updateRoster();
        	logger.logp(Level.INFO, CLASS_NAME, "install", "ATTEMPTING_SKIP_ROLE_INSTALL");
        	// we are attempting a re-start effectively...
        	Object roleName = getRoleData().get("name");
        	// Without a role name the state file cannot be located, so install fails at once.
        	if (roleName == null) {
        		throw new NullPointerException("No role name can be detected, invalid configuration");
        	}
        	roleName = (String)roleName;
        	File roleJsonFile = new File(agent.getStateDir(), roleName + AgentImpl.JSON_EXT);
        	// If the state file is absent, nothing is restored and SKIPPING_ROLE_INSTALL is not
        	// logged, but the cluster member and quorum election below still start.
        	if (roleJsonFile.exists() && roleJsonFile.isFile()) {
        		FileInputStream fis = new FileInputStream(roleJsonFile);
        		boolean changed = false;
        		try {
        			JSONObject jout = JSONObject.parse(fis);
        			Object exportIn = jout.get("export");
        			Object roleDataIn = jout.get("role");
        			JSONObject export = (JSONObject) rosterEntry.getData("export");
                    JSONObject roleData = getRoleData();
                    // A null export on the entry counts as an empty object when it is compared
                    // with the stored one.
                    if (export == null) {
                    	export = new JSONObject();
                    }
                    if (!export.equals(exportIn)) {
                    	 // The stored value replaces the live one; a key missing from the file
                    	 // becomes an empty object, never null.
                    	 rosterEntry.setData("export", (exportIn == null) ? new JSONObject() : (JSONObject) exportIn);
                     	changed = true;
                    }
                    if (!roleData.equals(roleDataIn)) {
                    	setRoleData((roleDataIn == null) ? new JSONObject() : (JSONObject) roleDataIn);
                    	changed = true;
                    }
        		} finally {
        			fis.close();
        		}
        		
        		logger.logp(Level.INFO, CLASS_NAME, "install", "SKIPPING_ROLE_INSTALL");
        		// The roster is posted again only when the file differed from the entry.
        		if (changed) {
        			Roster roster = agent.getLocalRoster();
            		roster.updatePost();
        		}
        	}
        }

        // The cluster member and the quorum election start on both the normal and the reboot path,
        // after the role data is in place.
        if (clusterMember != null)
        {
            clusterMember.start();
        }
        
        if (quorumElection != null)
        {
            quorumElection.start();
        }
    }

    @Override
    public void configure()
        throws Exception
    {
        // The role's configure.py runs before each relationship's configure.
        updateRoster();

        // run the script

        runScript("configure.py");

        for (Relationship r : relationships)
            r.configure();

    }

    @Override
    public void start()
        throws Exception
    {

        updateRoster();

        // Mutability is switched on before start.py, so start.py itself may return a new
        // role_status.
        setRoleStatusMutable(true);

        runScript("start.py");

    }

    @Override
    public void stop()
        throws Exception
    {
        updateRoster();

        // Mutability is switched off first, so a role_status returned by stop.py is ignored.
        // Relationships stop before the role's own stop.py, and the cluster member and quorum
        // election stop last.
        setRoleStatusMutable(false);
        
        for (Relationship r : relationships)
            r.stop();

        runScript("stop.py");
        
        if (clusterMember != null)
        {
            clusterMember.stop();
        }
        
        if (quorumElection != null)
        {
            quorumElection.stop();
        }
    }

    protected void runScript(String script)
        throws Exception
    {
        runScript(script, null);
    }

    void runScript(String script, JSONObject extraParms)
        throws Exception
    {
        // Script names are resolved against this role's type-specific script directory.
        File scriptFile = new File(scriptDir, script);

        runScript(scriptFile, extraParms);
    }

    /**
     * IllegalArgumentException is excluded from first-failure capture because the unknown-status
     * case below catches and logs it itself.
     */
    @FFDCIgnore(value = IllegalArgumentException.class)
    @Override
    protected void runScript(File scriptFile, JSONObject extraParms)
        throws Exception
    {
        /* If the script is missing, simply ignore it ... these might be optional */

        if (!scriptFile.isFile())
        {
            // A missing script returns before anything is built or posted, so lifecycle scripts a
            // role does not supply are skipped.
            if (logger.isLoggable(Level.FINE))
            {
                logger.logp(Level.FINE, CLASS_NAME, "runScript",
                            "Optional script not found: " + scriptFile.getAbsolutePath());
            }
            return;
        }

        JSONObject scriptParms = new JSONObject();

        scriptParms.put("parms", parms);

        AgentImpl agent = AgentImpl.instance();
        // Keys are set in an order that matters: extraParms can overwrite parms, node, role and
        // export, but role_status, is_role_status_mutable, tasks and returns are set after it and
        // cannot be overwritten.
        scriptParms.put("node", agent.getNodeInfo());

        JSONObject roleData = getRoleData();
        scriptParms.put("role", roleData);

        boolean changed = false;
        JSONObject export = (JSONObject) rosterEntry.getData("export");
        if (export == null)
        {
            // An absent export is created and stored at once, and changed is set, so the roster is
            // posted even if the script leaves the export alone.
            export = new JSONObject();
            rosterEntry.setData("export", export);
            changed = true;
        }
        scriptParms.put("export", export);

        boolean isOperation = false;
        if (extraParms != null)
        {
            scriptParms.putAll(extraParms);
            if (extraParms.containsKey("operation"))
            {
                // Only extraParms holding an "operation" key marks an operation call, as
                // operateOnRole builds them; Task parameters never do.
                isOperation = true;
            }
        }

        scriptParms.put("role_status", getState().name());
        scriptParms.put("is_role_status_mutable", isRoleStatusMutable());

        JSONArray tasks = new JSONArray();
        scriptParms.put("tasks", tasks);

        // Lists the keys the script hands back; after super.runScript returns, their values are
        // read back from the same scriptParms object.
        JSONArray returns = new JSONArray();
        returns.add("export");
        returns.add("role");
        returns.add("role_status");
        returns.add("tasks");

        if (isOperation)
        {
        	// An operation call always counts as a change, so the result block below always
        	// records its outcome.
        	changed = true;
            returns.add("operation");
        }

        scriptParms.put("returns", returns);

        super.runScript(scriptFile, scriptParms);

        JSONObject outExport = (JSONObject) scriptParms.get("export");
        // Objects are compared by equals, so only content that differs replaces the stored export
        // or role data.
        if (!export.equals(outExport))
        {
            rosterEntry.setData("export", outExport);
            changed = true;
        }

        JSONObject outRole = (JSONObject) scriptParms.get("role");
        if (!roleData.equals(outRole))
        {
            setRoleData(outRole);
            changed = true;
        }

        /*
         * It is possible after the role is running, the operations issued to the role will result
         * in role status being modified.
         */
        if (isRoleStatusMutable())
        {
            logger.logp(Level.FINE,
                        CLASS_NAME,
                        "runScript",
                        "isRoleStatusMutable= " + isRoleStatusMutable
                            + " , checking if script returned a new role_status.");
            // A script that deletes role_status leaves the state unchanged; only a returned name
            // is parsed.
            String outRoleStatus = (String) scriptParms.get("role_status");
            if (outRoleStatus == null)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.logp(Level.FINE, CLASS_NAME, "runScript",
                                "Script " + scriptFile.getAbsolutePath()
                                    + " removed role_status; status not updated.");
                }
            } else
            {
                try
                {
                    // valueOf accepts only exact constant names of the deployment Role.State enum;
                    // any other text throws IllegalArgumentException and is handled below.
                    com.ibm.maestro.deployment.Role.State nextStatus = com.ibm.maestro.deployment.Role.State.valueOf(outRoleStatus);
                    if (this.getState() != nextStatus)
                    {
                        this.setState(nextStatus);
                        changed = true;
                        // once this role is running, check whether the agent can leave update mode
                        if (nextStatus.equals(com.ibm.maestro.deployment.Role.State.RUNNING) && agent.isUpdate()) {
                        	// Reaching RUNNING while the agent is in update mode checks whether
                        	// every local role is now running.
                        	checkUpdate();
                        }
                    }

                } catch (IllegalArgumentException iae)
                {
                    String entry = AgentExMessages.bind(AgentExMessages.INVALID_ROLE_STATUS, outRoleStatus, scriptFile.getAbsolutePath());
                    // An unknown status is written to the role's error log and the agent log, and
                    // the state stays as it was.
                    PythonScript.addLogEntries(PythonScript.LOG_ERROR, logDir, entry);
                    
                	logger.logp(Level.INFO, CLASS_NAME, "runScript", "SCRIPT_RETURNED_INVALID_ROLE_STATUS",
                                new Object[] { scriptFile.getAbsolutePath(), outRoleStatus });
                }
            }
        }

        // Tasks are read in order. Each one with a String script and a Long interval is scheduled
        // and the loop continues. The first one missing either field, or with a wrong type,
        // reaches break, so later tasks are not scheduled:
        // [{script:a,interval:5},{script:b},{script:c,interval:1}] schedules only a.
        tasks = (JSONArray) scriptParms.get("tasks");
        for (Object obj : tasks)
        {
            JSONObject task = (JSONObject) obj;
            try
            {
                String script = (String) task.get("script");
                Long intervalLong = (Long) task.get("interval");
                if (script != null && intervalLong != null)
                {
                    long interval = intervalLong;
                    JSONObject parms = (JSONObject) task.get("parms");
                    Task scheduleTask = new Task(script, interval, parms);
                    scheduleTask.run();
                    logger.logp(Level.FINE, CLASS_NAME, "runScript", "Start a task:" + task);
                    continue;
                }

            } catch (ClassCastException e)
            {
                // A task field of the wrong type is recorded through FFDC and logged as SEVERE,
                // and no task after it is scheduled.
                FFDCFilter.processException(e, "com.ibm.maestro.agent.role.Role", "458", this,
                                            new Object[] { scriptFile, extraParms });
                logger.logp(Level.SEVERE, CLASS_NAME, "runScript", "Wrong format of task:" + task);
            }
            break;
        }

        if (changed)
        {
            if (isOperation)
            {
                // Relies on operateOnRole having already created operation_results and an entry
                // for this operation id before calling.
                JSONObject results = (JSONObject) rosterEntry.getData("operation_results");
                JSONObject result = (JSONObject) results.get(((JSONObject) extraParms
                                                                  .get("operation")).get("id"));
                JSONObject operation = (JSONObject) scriptParms.get("operation");
                result.put("return_value", operation.get("return_value"));
                // The script's "successful" flag must be a Boolean (operateOnRole seeds it with
                // true); false gives FAIL, true gives SUCCESS.
                String resultStr = (((Boolean) operation.get("successful")).booleanValue()) ? "SUCCESS"
                                : "FAIL";
                result.put("result", resultStr);
            }
            // Posted only when something changed, or always for an operation call.
            updateRoster();
        }
    }

    /**
     * Iterate through all local roster entries; if all of them are running, disable the update
     * flag for the current agent.
     */
    private void checkUpdate() {
    	// Starts true and is cleared by any local entry whose status is not RUNNING; only when
    	// every entry is running is the agent's update flag switched off.
    	boolean disableUpdate = true;
    	Roster localRoster = AgentImpl.instance().getLocalRoster();
    	Collection<RosterEntry> entries = localRoster.entries();
    	for (RosterEntry entry: entries) {
    		String status = (String) entry.getData("status");
    		if (!com.ibm.maestro.deployment.Role.State.valueOf(status).equals(com.ibm.maestro.deployment.Role.State.RUNNING)) {
    			disableUpdate = false;
    		}
    	}
    	if (disableUpdate) {
    		AgentImpl.instance().setUpdate(false);
    	}
    }

    @Override
    public void rolesChanged(final List<RosterEntry> roles)
        throws Exception
    {

        // Captured once at entry into a final local, so the operations run below cannot change
        // which path is taken at the end.
        final boolean roleRunning = RunningState.instance.equals(this.getCurrentState());

        logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", 
                    "checking if the role state is RUNNING, roleRunning = " + roleRunning);

        if (this.clusterMember != null)
        {
            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", 
                        "calling clusterMember.rolesChanged...");

            // The cluster member is told about every roster change, whether or not the role is
            // running.
            this.clusterMember.rolesChanged(roles);
        }

        /*
         * Process any operations posted by the master role.
         */
        for (RosterEntry role: roles)
        {
        	// Operations run for every entry even when the role is not running; an exception from
        	// one stops the loop and skips the relationships and the roster post.
        	operateOnRole(role);
        }

        // Relationships are notified, and the roster posted, only while the role is in the running
        // state.
        if (!roleRunning)
        {
            logger.logp(Level.FINE, CLASS_NAME, "rolesChanged", "roleRunning = " + roleRunning
                            + " , no need to call any dependency scripts");
            return;
        }

        for (Relation r : relationships)
        {
            r.rolesChanged(roles);
        }

        // Since a change has occurred, update the local roster
        // so that it is transmitted to other nodes.

        updateRoster();
    }

    @Override
    public TransitionTable getTransitions()
    {
        // All roles share the one static table built below.
        return transitionTable;
    }

    private void updateRoster()
    {
        // Every state or data change in this class ends with this post of the local roster.
        AgentImpl.instance().getLocalRoster().updatePost();
    }

    @Override
    public void setDesiredState(State state)
    {
        // Once the desired state is final, a request for a non-final state is logged and ignored;
        // a final-to-final change and the very first setting both pass through.
        if (desiredState != null && desiredState.isFinal() && !state.isFinal())
        {
            logger.logp(Level.INFO, CLASS_NAME, "setDesiredState",
                        "NOT_CHANGING_DESIRED_STATE_TO", new Object[] { state, this.toString() });
            return;
        }
        super.setDesiredState(state);
    }

    @Override
    public void terminate()
    {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "terminate", "Setting role: " + this.getName()
                + " state to terminated");
        // Only the state is set and posted here; no script and no relationship callback runs.
        setState(com.ibm.maestro.deployment.Role.State.TERMINATED);

        updateRoster();

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "terminate", "Finsihed set role: " + this.getName()
                + " state to terminated");
    }

    public JSONObject getParms()
    {
        return this.parms;
    }

    public void setParms(JSONObject parms)
    {
        this.parms = parms;
    }

    @SuppressWarnings("unchecked")
	private void operateOnRole(RosterEntry role) throws Exception {
		// Only the roster entry named exactly "master" posts operations, as an object keyed by
		// operation id.
		if (role.getName().equals("master") && role.getData("operations") != null) {
			JSONObject operations = (JSONObject) role.getData("operations");
			String masterNode = (String) role.getData("node");
			// The list of handled ids is created per master node the first time that master is
			// seen.
			List<String> operationList = operationRecord.get(masterNode);
			if (operationList == null) {
				operationList = new ArrayList<String>();
				operationRecord.put(masterNode, operationList);
			}

			// Collects every id the master currently posts, so that ids recorded earlier but no
			// longer posted can be removed after the loop.
			List<String> newList = new ArrayList<String>();
			
			logger.logp(Level.FINE, CLASS_NAME, "operateOnRole", "operations:" + operations);
			logger.logp(Level.FINE, CLASS_NAME, "operateOnRole", "operationRecord:" + operationRecord.toString());
			for (Map.Entry<String, JSONObject> operationEntry : (Set<Map.Entry<String, JSONObject>>) operations.entrySet()) {
				String operationId = operationEntry.getKey();
				// keep operation id in new list to compare with original operation list
				newList.add(operationId);

				// potentially a new operation shows up to this role
				// if the operation id does not exist in the operation map which the role already has processed
				if (!operationList.contains(operationId)) {
					JSONObject operation = operationEntry.getValue();
					String targetRole = (String) operation.get("role");
					boolean match = true;
					// "global" must be a non-null Boolean. A global operation with role "web"
					// matches any entry ending in ".web"; a non-global one with role "tmpl.web"
					// matches entries that start with "tmpl." and end with ".web".
					if ((Boolean) operation.get("global")) {
						if (!rosterEntry.getName().endsWith("." + targetRole)) {
							match = false;
						}
					} else {
						int index = targetRole.indexOf(".");
						String templateName = targetRole.substring(0, index);
						String roleName = targetRole.substring(index + 1);
						if (!rosterEntry.getName().startsWith(templateName + ".")
								|| !rosterEntry.getName().endsWith("." + roleName)) {
							match = false;
						}
					}
                    
					if (match) {
                        // The role shows CONFIGURING on the roster while the operation runs; the
                        // previous state is put back after a successful run.
                        com.ibm.maestro.deployment.Role.State previousState = this.getState();
                        this.setState(com.ibm.maestro.deployment.Role.State.CONFIGURING);
                        updateRoster();

						String script = null;
						if (operation.get("script") != null) {
							script = (String) operation.get("script");
						}
						// The result for this id is seeded with empty result and return_value, and
						// runScript fills them in after each script.
						JSONObject results = (JSONObject) rosterEntry.getData("operation_results");
						if (results == null) {
							results = new JSONObject();
							rosterEntry.setData("operation_results", results);
						}

						JSONObject result = new JSONObject();
						results.put(operationId, result);

						result.put("result", "");
						result.put("return_value", "");
						result.put("global", operation.get("global"));

						// The input has the shape {"operation": {...}}; the "operation" key is
						// what makes runScript treat the call as an operation and record its
						// outcome.
						JSONObject operation_in = new JSONObject();
						JSONObject parms = new JSONObject();
						operation_in.put("operation", parms);
						parms.put("id", operationId);
						parms.put("user_token", operation.get("user_token"));
						parms.put("client_locale", operation.get("locale"));
						// Parameter keys lose everything up to their last dot before scripts see
						// them.
						JSONObject roleParms = handleOpParam((JSONObject) operation.get("parameters"));
						parms.put("parms", roleParms);
						parms.put("method", operation.get("method"));
						parms.put("return_value", "");
						parms.put("successful", true);
						// The artifacts directory comes from the operation's own "operationId"
						// field, not the map key, and is created before any script runs.
						String artifactPath = Operation.getResourcePath((String)operation.get("operationId"),
								"").getPath();

						new File(artifactPath).mkdirs();

						parms.put("artifacts_path", artifactPath);

						try {
							// Always run master's self first
							if (script != null) {
								runScript(script, operation_in);
							}
							// run the scripts of the dependencies
							if (operation.get("depends") != null) {
								JSONArray deps = (JSONArray) operation.get("depends");
								for (int i = 0; i < deps.size(); i++) {
									JSONObject depRole = (JSONObject) deps.get(i);
									String depRoleName = (String) depRole.get("role");									
									String depServiceName = (String) depRole.get("service");
									String depKey = (String) depRole.get("deps_key");
									// A dependency with deps_key gets its parameters wrapped under
									// that key. Later dependencies for the same role or service
									// (case-insensitive) add their parameters under their own
									// deps_key and are removed, so the relation script runs once
									// with combined input: [A(r,k1,p1), B(r,k2,p2)] leaves A with
									// {k1:p1, k2:p2} and B gone.
									if (depKey != null) {
										JSONObject linkParam = new JSONObject();
										linkParam.put(depKey, handleOpParam((JSONObject) depRole.get("parameters")));
										depRole.put("parameters", linkParam);
										for (int j = i+1; j < deps.size(); j++) {
											JSONObject tempRole = (JSONObject) deps.get(j);
											String tempRoleName = (String) tempRole.get("role");
											String tempServiceName = (String) tempRole.get("service");
											String tempDepKey = (String) tempRole.get("deps_key");
											if ((depRoleName != null && depRoleName.equalsIgnoreCase(tempRoleName))
													|| (depServiceName != null && depServiceName.equalsIgnoreCase(tempServiceName))) {
												linkParam.put(tempDepKey, handleOpParam((JSONObject) tempRole.get("parameters")));
												// The j-- after remove keeps the index on the
												// element that shifted into slot j, so it is not
												// skipped.
												deps.remove(j--);
											}
										}
									}
								}

								for (Object dep : deps) {
									JSONObject depRole = (JSONObject) dep;
									String depRoleName = (String) depRole.get("role");
									String depServiceName = (String) depRole.get("service");
									String xScript = null;
									if (depRole.get("script") != null) {
										xScript = (String) depRole.get("script");
									}
									// xparms and xmethod overwrite the previous dependency's
									// values in the shared parms object before its relation
									// scripts run.
									parms.put("xparms", handleOpParam((JSONObject) depRole.get("parameters")));
									parms.put("xmethod", depRole.get("method"));

									for (Relation r : relationships) {
										logger.logp(Level.FINE, CLASS_NAME, "operateOnRole", "relation:" + r);
										// A relation matches when its template name plus its role
										// name without the first character equals the dependency's
										// role, or when its service name equals the dependency's
										// service.
										if ((depRoleName != null && r.getRoleName() != null && r.getTemplateName() != null
												&& (r.getTemplateName() + r.getRoleName()
														.substring(1)).equals(depRoleName))
												|| (depServiceName != null &&
														r.getServiceName() != null && r.getServiceName()
																.equals(depServiceName))) {

											// Each matching relation runs the dependency's script;
											// one relation can match, and so run, more than once.
											r.runScript(xScript, operation_in);
										}
									}
								}
							}
							// Anything but FAIL, including the empty seed left when no script ran,
							// is recorded as SUCCESS.
							if (!((String) result.get("result")).equals("FAIL")) {
								result.put("result", "SUCCESS");

								if ("configuration".equals((String) operation.get("type"))) {
									if (roleParms != null && roleParms.size() > 0) {
										// The local parms now refers to the role's own parms
										// field, so the operation's parameters persist into later
										// script calls.
										parms = this.parms;
										parms.putAll(roleParms);
									}
									if (operation.get("depends") != null) {
										JSONArray deps = (JSONArray) operation.get("depends");
										for (Object dep : deps) {
											JSONObject depRole = (JSONObject) dep;
											String depRoleName = (String) depRole.get("role");
											String depServiceName = (String) depRole.get("service");
											JSONObject xparms = (JSONObject) depRole.get("parameters");
											for (Relation r : relationships) {
												if (((depRoleName != null && r.getRoleName() != null
														&& r.getTemplateName() != null
														&& (r.getTemplateName() + r.getRoleName()
																.substring(1)).equals(depRoleName))
														|| (depServiceName != null &&
																r.getServiceName() != null && r.getServiceName()
																		.equals(depServiceName)))
														&& xparms != null && xparms.size() > 0) {
													JSONObject relationParms = r.getParms();
													boolean nestedValue = false;
													for (Map.Entry<String, Object> xparm : ((Map<String, Object>)xparms).entrySet()) {
														if (xparm.getValue() instanceof JSONObject) {
															nestedValue = true;
															// update nested value
															if (relationParms.get(xparm.getKey()) != null) {																
																((JSONObject) relationParms.get(xparm.getKey()))
																		.putAll((JSONObject)xparm.getValue());
															}
														}
													}
													// If any value in xparms is a JSONObject, only those
													// nested objects are merged into existing same-key
													// objects and scalar values are not applied;
													// otherwise all xparms are merged flat. With
													// {a:1,b:{c:2}}, only relation parms b gains c.
													if (!nestedValue) {														
														relationParms.putAll(xparms);														
													}
												}
											}
										}
									}
								}
							}
							// The id is recorded before the state is restored, so the same
							// operation is not run again on later roster updates.
							rosterEntry.updateVersion();
							operationList.add(operationId);
							// Once we add the newly added operation to the operation list of current node.
							// It is safe to use the updated operation list to figure out whether the 
							// operations for current agent are still valid.
							
				            this.setState(previousState);
				            updateRoster();
							logger.logp(Level.FINE, CLASS_NAME, "operateOnRole",
									"operationRecord:" + operationRecord.toString());
							
						} catch (Exception e) {
							FFDCFilter.processException(e, "com.ibm.maestro.agent.role.Role", "748", this,
									new Object[] { role });
							// A failed operation is marked ERROR and its id is still recorded, so
							// it is not retried; the roster is posted before the exception goes up
							// to rolesChanged.
							result.put("result", "ERROR");
							rosterEntry.updateVersion();
                            operationList.add(operationId);
                            updateRoster();
                            throw e;
						}
					}
				}
			}
			// Removed ids are collected first and removed with removeAll after the loop, so the
			// list is not changed while it is being iterated.
			List<String> removedOperations = new ArrayList<String>();
			// Need to handle removed operation scripts.
			for (String operationId : operationList) {				
				if (!newList.contains(operationId)) {					
					removedOperations.add(operationId);
					JSONObject results = (JSONObject) rosterEntry.getData("operation_results");
					logger.logp(Level.FINE, CLASS_NAME, "operateOnRole", 
										"remove operation:" + operationId);
					// The result of an operation the master withdrew is dropped from
					// operation_results.
					results.remove(operationId);
				}
			}
			operationList.removeAll(removedOperations);
		}
	}

    /**
     * Keeps only the text after the last dot of each key: "a.b.port" becomes "port", and keys
     * without a dot are unchanged. If two keys strip to the same name, the one iterated last wins.
     */
    private static JSONObject handleOpParam(JSONObject parms) {
		JSONObject newParms = new JSONObject();
		for (Map.Entry<String, Object> parm : ((Map<String, Object>)parms).entrySet()) {
			String key = parm.getKey();
			key = key.substring(key.lastIndexOf(".") + 1);
			newParms.put(key, parm.getValue());
		}
		return newParms;
	}

	/********************************************/
    /* Role state Transitions */

    private static TransitionTable transitionTable = new TransitionTable();
    static
    {
        // A role goes from the initial state to installing, and from installing to running;
        // terminate and error are registered with a null from-state.
        transitionTable.addTransition(InitialState.instance, new InstallingTransition());

        transitionTable.addTransition(InstallingState.instance, new RunTransition());

        transitionTable.addTransition(null, TerminateTransition.instance);

        transitionTable.addTransition(null, ErrorTransition.instance);
    }

    private static class InstallingTransition extends Transition
    {
        final static long serialVersionUID = 1131062201356815030L;

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public InstallingTransition()
        {
            super(null, InstallingState.instance);
        }

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        @Override
        public boolean accept(Actor actor, Object event)
        {
            // Fires only while the role is not yet installing and installing is the desired state.
            return actor.getCurrentState() != this.toState && actor.getDesiredState() == this.toState;
        }
    }

    private static class RunTransition
        extends WhileRunningTransition
        implements Action
    {
        final static long serialVersionUID = 5011335604493227054L;

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public RunTransition()
        {
            super(null, RunningState.instance);
            // The transition is its own action, so run below executes when the role moves to
            // running.
            this.action = this;
        }

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        @Override
        public void run(Actor actor)
            throws Exception
        {
            // configure runs first. If termination became the desired state meanwhile, STARTING
            // and start are skipped.
            actor.setState(com.ibm.maestro.deployment.Role.State.CONFIGURING);
            actor.configure();

            if (actor.getDesiredState() != TerminatedState.instance)
            {
                actor.setState(com.ibm.maestro.deployment.Role.State.STARTING);
                actor.start();
            }
        }
    }

    /**
     * A script returned by a role script, run once after the given interval in seconds.
     */
    private class Task
    {
        private String script;

        private long interval;

        private JSONObject parms = new JSONObject();

        final static long serialVersionUID = 3937786890443618192L;

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Task(String script, long interval, JSONObject parms)
        {
            // The script receives {"task": {...}}; parms and interval go into it only when the
            // task supplied parms, otherwise the task object is empty.
            super();
            this.script = script;
            this.interval = interval;
            JSONObject task = new JSONObject();
            if (parms != null)
            {
                task.put("parms", parms);
                task.put("interval", interval);
            }
            this.parms.put("task", task);
        }

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public void run()
        {
            // After interval seconds on the agent's scheduled executor, the callable passes a
            // Runnable to sm, and that Runnable runs the script.
            AgentImpl.instance().getSchduledExecutorService().schedule(new Callable<Void>()
            {
                final static long serialVersionUID = -4927413055440145288L;

                @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
                public Void call()
                    throws Exception
                {
                    sm.schedule(new Runnable()
                    {
                        final static long serialVersionUID = 6996641787524671864L;

                        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
                        public void run()
                        {
                            try
                            {
                                // Calls the enclosing role's runScript, so the name is resolved
                                // against its script directory and the call is never treated as an
                                // operation.
                                runScript(script, parms);
                            } catch (Exception e)
                            {
                                FFDCFilter.processException(e,
                                                            "com.ibm.maestro.agent.role.Role$Task$1$1",
                                                            "807", this, new Object[0]);
                                // The failure is recorded through FFDC and rethrown unchecked,
                                // because Runnable.run cannot throw a checked exception.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    return null;
                }

            }, interval, TimeUnit.SECONDS);
        }

    }
}
