/*
 * Manages one node's lifecycle as an actor. The constructor builds the node's state transitions
 * and starts it wanting InstallingState, and init must run next: it wires in the master actor,
 * roster, actor manager and roster watcher, and creates one Role actor per topology role.
 * install() runs on the agent executor. It attaches IP addresses through a deployment-document
 * update, prepares storage mount directories and installs parts, then moves the actor manager to
 * Installing and then to Running or Error. terminate() and destroy() release what install recorded
 * in ipAddrInfos and storageInfos. On a non-master node they then poll the other actors every 15
 * seconds before asking the deployment service to stop or delete the VM and shutting the agent
 * down.
 */
package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.cmd.Install;
import com.ibm.maestro.agent.i18n.AgentExMessages;
import com.ibm.maestro.agent.role.state.AlwaysTransition;
import com.ibm.maestro.agent.role.state.ErrorState;
import com.ibm.maestro.agent.role.state.ErrorTransition;
import com.ibm.maestro.agent.role.state.InitialState;
import com.ibm.maestro.agent.role.state.InstallingState;
import com.ibm.maestro.agent.role.state.RunningState;
import com.ibm.maestro.agent.role.state.State;
import com.ibm.maestro.agent.role.state.TerminatedState;
import com.ibm.maestro.agent.role.state.Transition;
import com.ibm.maestro.agent.role.state.TransitionTable;
import com.ibm.maestro.agent.role.state.WhileRunningTransition;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterWatcher;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.iaas.UnsupportedIaaSException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.wsspi.hamanager.HAException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

/**
 * This is actor object associated with a node roster entry. It installs the
 * node, creates its roles and stops or destroys the node VM on termination.
 *
 */
public class NodeActor extends Actor {
	/**
	 * Used as the source class in every logp call. Because the logger is bound to the agent
	 * message bundle, keys such as "SETTING_DESIRED_STATE" are looked up in that bundle.
	 */
	private static final String CLASS_NAME = NodeActor.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.agent.i18n.agentmessages");

	// Seconds between checks of the roles' state while terminating
	private final long ROLE_MONITOR_INTERVAL = 15;
	
	/** State transition table */
	private TransitionTable transitionTable;

	/** Actor manager */
	private ActorManager actorManager;

	/** Topology document */
	private Topology topology;

	/** Terminate transition to shutdown the node */
	private class TerminateTransition extends Transition {
		static final long serialVersionUID = -7573902860213619436L;

		/**
		 * Constructor
		 */
		public TerminateTransition() {
			// toState is TerminatedState, which accept compares with the actor's desired state.
			super(null, TerminatedState.instance);
		}

		
		@Override
		public boolean accept(Actor a, Object event) {
			// Fires only for a non-null event while the actor wants TERMINATED. It then holds off,
			// returning false, until a master has been elected and every Role managed by the actor
			// manager reports a final current state. hasMaster dereferences masterActor, so init
			// must have run first.
			if (event != null && a.getDesiredState() == this.toState)  {
				//If master is not decided, retry
				if(!hasMaster()) {
					return false;
				} else {
					//all managed roles should be in a final state
					Iterator<Actor> iter = actorManager.getActors().iterator();
					while (iter.hasNext()) {
						Actor actor = iter.next();
						// Actors that are not Role instances, such as this NodeActor itself, do
						// not block termination.
						if(Role.class.isInstance(actor) && !actor.getCurrentState().isFinal()) {
							return false;
						}
					}
				}
				return true;
			}			
			return false;
		}
	}
	
	//List of storage informations
	private List<Map<String, Object>> storageInfos = null;
	//List of IP address informations
	private List<String> ipAddrInfos = null;

	// The roster watcher
	private RosterWatcher rosterWatcher;

	/** Roster */
	private Roster roster;

	/**
	 * Set by init. isMaster treats a null value as being the master.
	 */
	private MasterActor masterActor;

	/** Directory of the node scripts */
	private File scriptDir;

	static final long serialVersionUID = 4826552376005474194L;

	/**
	 * Constructor
	 * 
	 * @param entry
	 *            roster entry
	 * @param topo
	 *            topology document
	 */
	public NodeActor(RosterEntry entry, Topology topo) {
		// The entry's name doubles as the VM template key in the topology and as the prefix of
		// every role name. Its "id" data names the VM in stop and delete requests.
		super(entry);

		topology = topo;

		AgentImpl agent = AgentImpl.instance();
		// Only error() uses this directory, to look for error.py.
		scriptDir = new File(agent.getScriptDir(), "node");

		transitionTable = new TransitionTable();
		// The node leaves InitialState for InstallingState unconditionally. The other three
		// transitions are registered under a null source state and target Running, Terminated and
		// the shared error transition.
		transitionTable.addTransition(InitialState.instance,
				new AlwaysTransition(null, InstallingState.instance));
		transitionTable.addTransition(null, new WhileRunningTransition(null,
				RunningState.instance));
		transitionTable.addTransition(null, new TerminateTransition());
		transitionTable.addTransition(null, ErrorTransition.instance);

        // init may replace this with TerminatedState when the master is already shutting down.
        setDesiredState(InstallingState.instance);
	}

	/**
	 * Init
	 * 
	 * @param masterActor
	 * @param roster
	 * @param roleManager
	 * @param rosterWatcher
	 * @throws HAException
	 */
	public void init(MasterActor masterActor, Roster roster,
			ActorManager roleManager, RosterWatcher rosterWatcher) throws HAException {
		// All four references must be set before createRoles, which writes to roster and
		// actorManager. They must also be set before install, terminate or
		// TerminateTransition.accept, which use all of them.
		this.masterActor = masterActor;

		this.roster = roster;

		this.actorManager = roleManager;

		this.rosterWatcher = rosterWatcher;

		// Create the role
		createRoles();
		
		//If the master is to be terminated, set state to TERMINATED
		State TERMINATED = TerminatedState.instance;
		// Roles are still created first. Only the desired state switches from Installing to
		// TERMINATED.
		if(masterActor.getDesiredState() == TERMINATED)
			setDesiredState(TERMINATED);
	}

	/**
	 * Creating the roles
	 */
	private void createRoles() throws HAException {
		// For example, server "Web_1" with a role named "app" gives the role roster entry
		// "Web_1.app".
		String serverName = rosterEntry.getName();
		JSONObject vmTemplate = topology.getVMTemplate(serverName);

		// set the template
		AgentImpl agent = AgentImpl.instance();
		// Publishes the VM template in the agent's shared node info, so code reading getNodeInfo
		// sees it.
		agent.getNodeInfo().put("template", vmTemplate);

		// Check if scaling-group is deployed
		boolean clustered = false;
		// A node counts as clustered only when scaling.max exceeds 1. A max of 3 gives true, while
		// a max of 1, a missing max or a missing scaling block gives false. Every role on the node
		// receives the same flag.
		JSONObject scaling = (JSONObject) vmTemplate.get("scaling");
		if (scaling != null) {
			Number n = (Number) scaling.get("max");
			if (n != null && n.longValue() > 1) {
				clustered = true;
			}
		}

		JSONArray roles = topology.getRoles(serverName);
		for (Object p : roles) {
			JSONObject role = (JSONObject) p;
			// The role name is concatenated as-is, so a missing "name" yields the suffix "null".
			String roleName = serverName + "." + role.get("name");

			RosterEntry entry = new RosterEntry(roleName);
			entry.setData("roleType", role.get("type"));

			// The role's roster entry is added before its Role actor exists, carrying the topology
			// "type" as roleType.
			roster.addEntry(entry);
			
			JSONArray deps = (JSONArray) role.get("depends");
			// Stays null when the role has no "depends" array, so Role receives null rather than
			// an empty list. Each dependency is built against the whole topology document.
			List<Relationship> relationships = null;
			if (deps != null) {
				relationships = new ArrayList<Relationship>(deps.size());
				for (Object p2 : deps) {
					JSONObject relationshipObj = (JSONObject) p2;
					relationships.add(new Relationship(relationshipObj, role,
							topology.getTopology()));
				}
			}

			// create the role
			Role r = new Role(entry, relationships, role, clustered);
			// The actor manager now owns the role, and TerminateTransition and
			// NodeRolesStatusWatcher iterate over it.
			actorManager.add(r);
		}
	}

	@Override
	public TransitionTable getTransitions() {
		return transitionTable;
	}

	@Override
	public void install() {
		AgentImpl agent = AgentImpl.instance();

		// skip install on reboot unless this is an update
		if (agent.isReboot() && !agent.isUpdate()) {
			logger.logp(Level.INFO, CLASS_NAME, "install", "SKIPPING_NODE_INSTALLL");
			// The work runs on the agent executor, so install() returns before any role changes
			// state.
			agent.getExecutorService().submit(new Runnable() {

				static final long serialVersionUID = 7997299981028676186L;

				@Override
				public void run() {
					try {
						logger.logp(Level.INFO, CLASS_NAME, "install",
								"SETTING_DESIRED_STATE", InstallingState
										.instance);
						// The finally block moves roles on to Running even if this call throws.
						actorManager.setDesiredState(InstallingState
								.instance, true);
					} finally {
						// Drops the topology once install work ends. createRoles, installParts and
						// attachStorage read this field and must not run after this point.
						topology = null;
						State nextState = RunningState.instance;
						// The actor manager starts receiving roster changes only after install
						// work has finished, on both paths.
						rosterWatcher.addListener(actorManager);
						logger.logp(Level.INFO, CLASS_NAME, "install",
								"SETTING_DESIRED_STATE", nextState);
						actorManager.setDesiredState(nextState);
					}
				}
			});
		} else {
			agent.getExecutorService().submit(new Runnable() {

				static final long serialVersionUID = -2028161739670161726L;

				@Override
				public void run() {
					// A single client serves attachAddress and installParts and is closed in
					// finally. attachStorage makes no REST calls.
					RestClientx restClient = agent.getCommonService().getRestClient();
					boolean success = true;

					try {
						//attach/install required parts
						success = attachAddress();
						if (success)
						    success = attachStorage();
						if (success) {
						    success = installParts(agent, restClient);
						    logger.logp(Level.INFO, CLASS_NAME, "install",
							"INSTALLED_ALL_PARTS");
						}
						// Roles are moved to Installing only after the parts installed
						// successfully.
						if (success) {
							logger.logp(Level.INFO, CLASS_NAME, "install",
									"SETTING_DESIRED_STATE", InstallingState
											.instance);
							actorManager.setDesiredState(InstallingState
									.instance, true);
						}
					} catch (Throwable e) {
						// Any Throwable, including runtime errors, is recorded through FFDC and
						// turns the final state into Error rather than escaping the executor task.
						FFDCFilter.processException(e, "com.ibm.maestro.agent.role.NodeActor$2",
								"229", this, new Object[0]);
						success = false;
					} finally {
						restClient.close();
						topology = null;
						State nextState;
						// The same success flag that gated the steps picks the final state:
						// Running, or Error after any failed step or throwable.
						if (success) {
							nextState = RunningState.instance;
						} else {
							nextState = ErrorState.instance;
						}

						rosterWatcher.addListener(actorManager);
						logger.logp(Level.INFO, CLASS_NAME, "install",
								"SETTING_DESIRED_STATE", nextState);
						actorManager.setDesiredState(nextState);
					}
				}
			});
		}

	}

	@Override
	public void terminate() {
		terminateOrDestroy(false);
	}

	@Override
	public void destroy() {
		terminateOrDestroy(true);
	}
	
	/**
	 * Actual stop/destroy node routine
	 * @param isDestroy <code>false</code> to stop node, <code>true</code> to destroy node
	 */
	private void terminateOrDestroy(final boolean isDestroy) {
		// Addresses are detached before storage, on master and non-master nodes alike. Each call
		// is a no-op when nothing was recorded during install.
		detachAddress();
		detachStorage();

		// isMaster is true when masterActor is null or reports this node as master.
		if(!isMaster()) {
			AgentImpl.instance().getSchduledExecutorService().schedule(
					new NodeRolesStatusWatcher(this, isDestroy), ROLE_MONITOR_INTERVAL, TimeUnit.SECONDS);
		} else {
			//set role status to TERMINATED
			setState(com.ibm.maestro.deployment.Role.State.TERMINATED);
		}
	}
	
	/*
	 * This focus of this runnable class is to monitor role state change and
	 * to stop/destroy node VM if all the running roles on this is ready to
	 * be terminated
	 */
	private class NodeRolesStatusWatcher implements Runnable {
		/**
		 * Remaining wait budget in seconds, 1800 by default. Each reschedule subtracts 15, so the
		 * first run sees 1800 at about 15 s and the run that sees 0 comes about 1815 s after
		 * terminate, 121 runs in all.
		 */
		private long timeout = 1800;
		private boolean isDestroy = false;
		/**
		 * Used to skip this node's own actor when checking states.
		 */
		private NodeActor nodeActor;
		static final long serialVersionUID = -532305057006832481L;
		
		/**
		 * Constructor
		 * @param nodeActor node actor
		 * @param isDestroy <code>true</code> destroy node,  <code>false</code> stop node VM
		 */
		public NodeRolesStatusWatcher(NodeActor nodeActor, boolean isDestroy) {
			// Leaves timeout at its 1800-second default.
			this.isDestroy = isDestroy;
			this.nodeActor = nodeActor;	
		}
		
		/**
		 * Constructor
		 * @param nodeActor node actor
		 * @param isDestroy <code>true</code> destroy node,  <code>false</code> stop node VM
		 * @param timeout seconds to wait for monitor roles status 
		 */
		public NodeRolesStatusWatcher(NodeActor nodeActor, boolean isDestroy, long timeout) {
			// Used for reschedules, with the budget already reduced by one interval.
			this.timeout = timeout;
			this.isDestroy = isDestroy;
			this.nodeActor = nodeActor;	
		}
		
		@Override
		public void run() {
			if(logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "run",
						"Enter into run timeout value is " + timeout);
			
			//If timeout arrived, forcing terminate node VM to avoid hanging
			if(timeout <= 0) {
				if(logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, "run",
							"Reach timeout, force stop/destroy the VM: " + isDestroy);
					terminateNode(isDestroy);
				return;
			}
			
			// Starts true and is cleared by any role actor that has not reached TERMINATED.
			boolean redayToTerminate = true;
			ActorManager actorManager = getActorManager();
			List<Actor> actors = actorManager.getActors();
			
			for (Actor actor : actors) {
				String name = actor.getName();
				// Skips the actor named "master" and this node's own actor. Every other actor,
				// roles included, must report TERMINATED, compared through the state's string
				// form.
				if("master".equals(name) || nodeActor.getName().equals(name))
					continue;
				
				com.ibm.maestro.deployment.Role.State state = actor.getState();
				if(!"TERMINATED".equals(state.toString())) {
					if(logger.isLoggable(Level.FINE))
						logger.logp(Level.FINE, CLASS_NAME, "run",
								"Role " + actor.getName() + " has not reached terminated state yet, current state is " + state);
					redayToTerminate = false;
				}
			}
			
			//If all roles are ready to be terminated, call service to stop/destrop node
			//Otherwise, reschedule the runnable 
			if(redayToTerminate) {
				//log down roles' state for debug purpose
				if(logger.isLoggable(Level.FINE)) {
					// This per-actor log runs only when FINE logging is enabled.
					for (Actor actor : actors) {
						logger.logp(Level.FINE, CLASS_NAME, "run",
								actor.getName() + " state is " + actor.getState());
					}
					logger.logp(Level.FINE, CLASS_NAME, "run",
							"Ready to terminate the node " + isDestroy);
				}

				// Sends the stop or delete request and then shuts down the agent.
				terminateNode(isDestroy);
			} else {
				//reschedule the watcher
				AgentImpl.instance().getSchduledExecutorService().schedule(
						new NodeRolesStatusWatcher(nodeActor, isDestroy, timeout - ROLE_MONITOR_INTERVAL), ROLE_MONITOR_INTERVAL, TimeUnit.SECONDS);
			}				
		}
	}
	
	/**
	 * Posts with an empty body to "<deploymentService>/delete/<id>" or
	 * "<deploymentService>/stop/<id>", where id is the roster entry's "id" data. For a VM id "n1"
	 * the stop path ends in "stop/n1".
	 */
	private void terminateNode (boolean isDestroy) {	
		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "terminateNode",
					"enter terminateNode " + isDestroy);

		AgentImpl agent = AgentImpl.instance();
		Deployment deployment = agent.getDeploymentDocument();
		String deploymentService = deployment.getDeploymentService();
		RestClientx restClient = agent.getCommonService()
				.getRestClient();

		URI uri = null;
		try {
			if(isDestroy) {
				//Delete VM
				uri = UriBuilder.fromUri(deploymentService).segment("delete").segment(
						(String) rosterEntry.getData("id")).build();
			} else {
				//Stop VM
				uri = UriBuilder.fromUri(deploymentService).segment("stop").segment(
						(String) rosterEntry.getData("id")).build();
			}
			
			if(logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "terminateNode",
						"uri is " + uri);

			// The response status is not inspected. If the post throws, the client is still closed
			// but the exception propagates past agent.shutdown().
			restClient.resource(uri).post(null);
		} finally {
			restClient.close();
		}

		// leave the cluster
		agent.shutdown();
	}
	
	/**
	 * 
	 * @return <code>true</code> if I am master node
	 */
	private boolean isMaster() {
		// Only a set masterActor that denies being master makes this false.
		if (masterActor != null && !masterActor.isMaster()) {
			return false;
		}

		return true;
	}
	
	/**
	 * Has master elected?
	 * 
	 * @return <code>true</code> if yes
	 */
	private boolean hasMaster() {
		// Requires init to have set masterActor.
		return masterActor.hasMaster();
	}

	/**
	 * Stop the node.
	 * 
	 * @param seconds
	 *            - delay period
	 * @return <code>true</code> if stopped
	 */
	public boolean stop(long seconds) {
		// The stop and destroy variants differ only in which teardown the delayed task runs.
		return stop(seconds, false);
	}
	
	/**
	 * Destroy the node.
	 * 
	 * @param seconds
	 *            - delay period
	 * @return <code>true</code> if stopped
	 */
	public boolean destroy(long seconds) {
		return stop(seconds, true);
	}


	/**
	 * Stop the node
	 * @param seconds delay period
	 * @param destroy <code>true</code> to destroy node, <code>false</code> to stop node
	 * @return <code>true</code> if stopped
	 */
	private boolean stop(long seconds, final boolean destroy) {
		// if the desired state is TERMINATED, this has been called before
		if (actorManager.getDesiredState().equals(TerminatedState.instance)) {
			return false;
		}

		// The manager is switched to TERMINATED before any teardown, so roles can start
		// terminating during the delay.
		actorManager.setDesiredState(TerminatedState.instance);
		// With 0 seconds, only the desired state changes and no teardown is scheduled here.
		// stop(30) runs terminate() after 30 seconds.
		if (seconds != 0) {
			AgentImpl.instance().getSchduledExecutorService().schedule(new Runnable() {

				/**
				 * Serial version UID
				 */
				static final long serialVersionUID = -8488178333437237209L;

				@Override
				public void run() {
					if (destroy) {
						NodeActor.this.destroy();
					} else {
						NodeActor.this.terminate();
					}
				}

			}, seconds, TimeUnit.SECONDS);
		}

		return true;
	}

	/**
	 * Execute scripts to install required parts for given node.
	 * 
	 * @param agent
	 *            Agent
	 * @param restClient
	 *            Rest client instance
	 * @return <code>true</code> if successful.
	 */
	private boolean installParts(AgentImpl agent, RestClientx restClient) {
		// The parts list comes from the VM template's "parts" array in the topology field, so this
		// works only before install clears that field.
		String ourVMTemplateName = rosterEntry.getName();

		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "installParts",
				"ourVMTemplateName is " + ourVMTemplateName);

		JSONObject vmTemplate = topology.getVMTemplate(ourVMTemplateName);
		JSONArray parts = (JSONArray) vmTemplate.get("parts");
		
		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "installParts",
				"installing " + parts.size() + " parts.");
		try {
			File logDir = new File(agent.getLogsDirectory(), "install");
			// Install writes its logs under the agent's "install" logs subdirectory and installs
			// into the agent's parts directory.
			Install installer = new Install(agent.getPartsInstallDir(), logDir);
			installer.install(restClient, parts);
			return true;
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.NodeActor",
					"431", this, new Object[] { agent, restClient });
			logger.logp(Level.SEVERE, CLASS_NAME, "installParts",
					"ERROR_DURING_INSTALLING_PARTS", e);
		}
		return false;
	}
	
	/**
	 * Execute scripts to uninstall/remove required parts when node is terminated.
	 * 
	 * @param agent
	 *            Agent
	 * @param restClient
	 *            Rest client instance
	 * @param topology
	 *            Topology used
	 * @return <code>true</code> if successful.
	 */
	public boolean uninstallParts(AgentImpl agent, RestClientx restClient, Topology topology) {
		// Reads the topology argument rather than the field, which install sets to null.
		String ourVMTemplateName = rosterEntry.getName();

		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "uninstallParts",
				"ourVMTemplateName is " + ourVMTemplateName);

		JSONObject vmTemplate = topology.getVMTemplate(ourVMTemplateName);
		JSONArray parts = (JSONArray) vmTemplate.get("parts");
		
		if(logger.isLoggable(Level.FINE))
			logger.logp(Level.FINE, CLASS_NAME, "uninstallParts",
				"uninstalling " + parts.size() + " parts.");
		try {
			File logDir = new File(agent.getLogsDirectory(), "install");
			// Uses the same install directory and log directory as installParts.
			Install installer = new Install(agent.getPartsInstallDir(), logDir);
			installer.uninstall(restClient, parts);
			return true;
		} catch (Exception e) {
			// Exceptions are recorded and logged, and the method then returns false.
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.NodeActor",
				"454", this, new Object[] { agent, restClient, topology });
			logger.logp(Level.SEVERE, CLASS_NAME, "uninstallParts",
				"ERROR_DURING_INSTALLING_PARTS", e);
		}
		return false;
	}

	/**
	 * Attach storage to this node based on storage info in topology document.
	 * @return <code>true</code> if volumn has been successfully attached.
	 */
	private boolean attachStorage() {
		String serverName = rosterEntry.getName();
		// storageInfos is filled here and is what detachStorage later walks over.
		JSONArray storages = topology.getStorage(serverName);
		if (storages != null) {
			storageInfos = new ArrayList<Map<String, Object>>(storages.size());
			for (int i=0; i < storages.size(); i++) {
				JSONObject storage = (JSONObject)storages.get(i);
				storageInfos.add(storage);
				String mountPoint = (String)storage.get("mount-point");
				File mount = new File(mountPoint);
				// A mount point that does not exist yet is created along with any missing parents.
				if (!mount.exists()) {
					mount.mkdirs();
					logger.logp(Level.INFO, CLASS_NAME, "attachStorage",
							"CREATED_DIRECTORY", mountPoint);
				}
			}
			// Both branches return true. With no storage section, storageInfos stays null and
			// detachStorage does nothing.
			return true;
		} else {
			return true;
		}
	}
	
    /**
     * Detach storage from this node based on information retrieved earlier.
     * @return <code>true</code> if all volumes has been successfully detached.
     */
	@FFDCIgnore(UnsupportedIaaSException.class)
	private boolean detachStorage() {
		final String METHOD = "detachStorage";
		boolean allDetached = true;
		// For each recorded volume whose mount directory still exists, posts an unmount and, only
		// if that returns 204, a detach.
		if (storageInfos != null) {
			AgentImpl agent = AgentImpl.instance();
			String nodeId = (String) agent.getNodeInfo().get("id");			
			// Get the deployment service
			Deployment deployment = agent.getDeploymentDocument();
			String deploymentService = deployment.getDeploymentService();
			
			for (Map<String, Object> storageInfo : storageInfos) {
				String mountPoint = (String)storageInfo.get("mount-point");
				File mount = new File(mountPoint);
				// A mount directory that is already gone means the volume is skipped and counts as
				// detached.
				if (!mount.exists()) {
					continue;
				}
				String volumeId = (String)storageInfo.get("volumeId");
				Object[] logInfo = new Object[] {volumeId, mountPoint };
				boolean success = true;
				RestClientx restClient = agent.getCommonService()
						.getRestClient();
				// Each volume gets its own REST client, closed even if a post throws.
				try {					
					// Unmount the volume
					logger.logp(Level.INFO, CLASS_NAME, METHOD,
							"UNMOUNTING_VOLUME_AT", logInfo);
					URI uri = UriBuilder.fromUri(deploymentService).segment("unmountvolume").build();
					Resource resource = restClient.resource(uri);
					ClientResponse response;
					JSONObject volume = new JSONObject();
					volume.put("volumeId", volumeId);
					volume.put("mount-point", mountPoint);
					response = resource.contentType(MediaType.APPLICATION_JSON).post(volume);
					// Any status other than 204 marks this volume failed, and the detach step is
					// skipped.
					if (response.getStatusCode() != Status.NO_CONTENT.getStatusCode()) {
						logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
								"FAILED_UNMOUNT", logInfo);
						success = false;
					}

					if (success) {
						// Detach the volume
						logger.logp(Level.INFO, CLASS_NAME, METHOD,
								"DETACHING_VOLUME_AT",logInfo);
						uri = UriBuilder.fromUri(deploymentService).segment("detachvolume").build();
						resource = restClient.resource(uri);
						volume = new JSONObject();
						volume.put("volumeId", volumeId);
						// Unlike the unmount request, the detach body also carries this node's id.
						volume.put("nodeId", nodeId);
						volume.put("mount-point", mountPoint);
						response = resource.contentType(MediaType.APPLICATION_JSON).post(volume);
						if (response.getStatusCode() != Status.NO_CONTENT.getStatusCode()) {
							logger.logp(Level.INFO, CLASS_NAME, METHOD,
									"FAILED_DETACH_VOLUME_FOR",	logInfo);
							success = false;	
						}
					}
				} finally {
					restClient.close();
				}
				// The result is the AND over all volumes, and the loop continues after a failure.
				// With two volumes where only the second fails to unmount, the result is false,
				// yet the first is still detached.
				allDetached &= success;
			}
		}
		return allDetached;
	}

	/**
	 * Attach address to this node.
	 * @return always <code>true</code>
	 */
	@FFDCIgnore(UnsupportedIaaSException.class)
	private boolean attachAddress() {
		// The real work happens inside a ContentUpdater passed to updateDeploymentDoc. The updater
		// receives the current deployment JSON, modifies this server's instance and returns the
		// document.
		final String serverName = rosterEntry.getName();
		final AgentImpl agent = AgentImpl.instance();
		RestClientx restClient = agent.getCommonService()
				.getRestClient();
		try {
			Deployment deployment = agent.getDeploymentDocument();
			ContentUpdater contentUpdater = new ContentUpdater() {

				static final long serialVersionUID = 3539750611852922105L;

				@Override
				public JSONArtifact update(JSONArtifact entity)
						throws HttpException {
					// Wraps the entity passed in, so changes to instance land in the JSON that
					// update returns.
					Deployment workingDeployment = new Deployment((JSONObject) entity);
					Instance instance = workingDeployment.getInstance(serverName);
					// Get all IP addresses
					List<IPAddress> ipAddrs = instance.getIPAddresses();
					// With no IP addresses, the document comes back unchanged and ipAddrInfos
					// keeps its previous value.
					if(ipAddrs.size() > 0) {
						// Reset on each update call, and an id is added only after its attach
						// returns 204.
						ipAddrInfos = new ArrayList<String>(ipAddrs.size());
						
						JSONObject nodeInfo = agent.getNodeInfo();
						String nodeId = (String) nodeInfo.get("id");
	
						// Get the deployment service
						String deploymentService = workingDeployment.getDeploymentService();
	
						for (IPAddress ip: ipAddrs) {
							String id = ip.getIPAddressId();
							logger.logp(Level.INFO, CLASS_NAME, "attachAddress",
									"ATTACHING_ADDRESS", id);
							URI uri = UriBuilder
									.fromUri(deploymentService)
									.segment("attachaddress")
									.build();
							Resource resource = restClient.resource(uri);
							JSONObject addressInfo = new JSONObject();
							addressInfo.put("id", id);
							addressInfo.put("nodeId", nodeId);
							ClientResponse response = resource
									.contentType(MediaType.APPLICATION_JSON).post(addressInfo);
							// A failed attach stops the loop and returns null instead of the
							// document. Ids attached before it stay in ipAddrInfos for
							// detachAddress.
							if(response.getStatusCode() != Status.NO_CONTENT.getStatusCode()){
								logger.logp(Level.SEVERE, CLASS_NAME, "attachAddress",
										"FAILED_ATTACH_ADDRESS_TO", new Object[] {id, nodeId});
								return null;
							}
							ipAddrInfos.add(id);
						}
						
						// Get IP address
						URI uri = UriBuilder
								.fromUri(deploymentService)
								.segment(ipAddrInfos.get(0))
								.segment("ipaddress")
								.build();
						Resource resource = restClient.resource(uri);
						ClientResponse response = resource.accept(MediaType.TEXT_PLAIN).get();
						if (response.getStatusCode() != Status.OK.getStatusCode()) {
							return null; 
						}
						String publicIP = response.getEntity(String.class);
						((JSONObject)nodeInfo.get(AgentImpl.INSTANCE)).put("public-ip", publicIP);	
						String id = (String) instance.get(Instance.InstanceConstants.ID);
						// The instance's id in the deployment must equal this node's id, otherwise
						// a 409 HttpException carries the conflict message.
						if(!nodeId.equals(id)) {
							throw new HttpException(409, AgentExMessages.bind(AgentExMessages.EX_CONFLICT_NODE, nodeId, id, serverName));
						}
						if(publicIP != null)
							instance.put(Instance.InstanceConstants.PUBLIC_IP, publicIP);
					}
					return workingDeployment.getDeployment();
				}
			};

			// Update the deployment document
			deployment.updateDeploymentDoc(restClient, contentUpdater);
			
		} catch (HttpException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.NodeActor",
					"701", this, new Object[0]);
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}
		
		return true;
	}

	/**
	 * Detach address from this node.
	 */
	@FFDCIgnore(UnsupportedIaaSException.class)
	private void detachAddress() {
		// Works only from ids recorded by attachAddress, so addresses never attached are not
		// touched.
		if (ipAddrInfos != null) {
			AgentImpl agent = AgentImpl.instance();
			// Get the deployment service
			Deployment deployment = agent.getDeploymentDocument();
			String deploymentService = deployment.getDeploymentService();
			RestClientx restClient = agent.getCommonService()
					.getRestClient();

			String nodeId = (String) agent.getNodeInfo().get("id");
			try {
				for(String ipaddrId: ipAddrInfos) {
					logger.logp(Level.INFO, CLASS_NAME, "detachAddress",
							"DETACHING_ADDRESS", ipaddrId);
					// For each id, posts to "<deploymentService>/<id>/detachaddress" with the
					// plain node id as the body.
					URI  uri = UriBuilder
							.fromUri(deploymentService)
							.segment(ipaddrId)
							.segment("detachaddress")
							.build();
					Resource resource = restClient.resource(uri);
					ClientResponse response = resource.post(nodeId);
					// A non-204 status is only logged, and the remaining addresses are still
					// detached.
					if (response.getStatusCode() != Status.NO_CONTENT.getStatusCode()){
						logger.logp(Level.INFO, CLASS_NAME, "detachAddress",
								"FAILED_DETACH_ADDRSS_FOR", new Object[] {ipaddrId, nodeId });
					}
				}
			} finally {
				// One client serves every address and is closed even if a post throws.
				restClient.close();
			}
		}
	}

	/**
	 * Either reference is null before init, hence the checks.
	 */
	public void shutdown() {
		if(roster != null)
			roster.shutdown();
		if(rosterWatcher != null)
			rosterWatcher.shutdown();
	}
	
	/**
	 * @return the rosterWatcher
	 */
	public RosterWatcher getRosterWatcher() {
		return rosterWatcher;
	}

	/**
	 * Returns one string per managed actor, in actor manager order.
	 */
	public JSONArtifact debug() {
		JSONArray status = new JSONArray();
		for (Actor a : actorManager.getActors()) {
			status.add(a.toString());
		}
		return status;
	}
	
	public ActorManager getActorManager() {
		return actorManager;
	}
	
	@Override
	public void error() {
		// Only a regular file named error.py in the node script directory is run. Without one,
		// error handling here does nothing.
		File scriptFile = new File(scriptDir, "error.py");
		if (!scriptFile.isFile()) {
			return;
		}

		AgentImpl agent = AgentImpl.instance();
		JSONObject scriptParms = new JSONObject();
		// The script receives the node info under "node" and the agent token under "parms".
		scriptParms.put("node", agent.getNodeInfo());
		JSONObject parms = new JSONObject();
		scriptParms.put("parms", parms);
		parms.put("agentToken", agent.getConfigProperties().get("agentToken").toString());

		try {
			// Script failures are recorded through FFDC and not rethrown.
			runScript(scriptFile, scriptParms);
		} catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.NodeActor",
					"781", this, new Object[0]);
		}
	}

}
