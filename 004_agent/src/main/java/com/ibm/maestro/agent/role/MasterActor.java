/*
 * Runs the master role on a node. It joins a master election over a bulletin board. Its transition
 * table sends it to running when elected and back to initial when not. It reaches terminated only
 * when this node is master, the node role has terminated and this is the last node left. Being
 * elected creates a status checker and an operation service; the roster callbacks feed both and
 * read the master entry's "desired" and "stopType" data to drive a stop across nodes. The roster
 * entry's "desired", "status" and "stopType" values are the state other nodes see, and outward
 * work goes to the deployment service over REST.
 */
package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.election.Election;
import com.ibm.maestro.agent.election.ElectionListener;
import com.ibm.maestro.agent.election.MasterElection;
import com.ibm.maestro.agent.i18n.AgentExMessages;
import com.ibm.maestro.agent.operation.OperationService;
import com.ibm.maestro.agent.role.master.StatusChecker;
import com.ibm.maestro.agent.role.state.Action;
import com.ibm.maestro.agent.role.state.InitialState;
import com.ibm.maestro.agent.role.state.RunningState;
import com.ibm.maestro.agent.role.state.State;
import com.ibm.maestro.agent.role.state.TerminatedState;
import com.ibm.maestro.agent.role.state.Transition;
import com.ibm.maestro.agent.role.state.TransitionTable;
import com.ibm.maestro.agent.role.state.WhileRunningTransition;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.agent.roster.RosterWatcher;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.deployment.BBSON;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.deployment.Role.RoleConstants;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.Resource;

/**
 * The master node is the one in charge of determining which actions each role
 * should perform.
 */
public class MasterActor extends Actor implements ElectionListener,
		RosterListener, NodeAware {

	private static final String CLASS_NAME = MasterActor.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");
	/**
	 * Key used both in this roster entry's data and in the node info's instance object, so the
	 * same name reads the IP and republishes it.
	 */
	public static final String PRIVATE_IP = "private-ip";

	// Check roles every 15 seconds.
	private final long ROLE_MONITOR_INTERVAL = 15L; // in seconds

	static final long serialVersionUID = 5103947897506160469L;

	/**
	 * Filled once in the constructor with three transitions and handed to the Actor base through
	 * getTransitions.
	 */
	private TransitionTable transitionTable;
	/**
	 * Supplies the node roster and the actor manager; its own state also gates the terminate
	 * transition.
	 */
	private NodeActor nodeActor;
	/**
	 * Non-null only from elected until unelected; the roster callbacks test for null before using
	 * it.
	 */
	private StatusChecker statusChecker;

	/**
	 * Created in elected and never cleared; rolesChanged skips it while it is still null.
	 */
	public OperationService operationService;

	/**
	 * Answers both isMaster and hasMaster; started by the constructor.
	 */
	private MasterElection election;

	// FSM Actions

	private class ElectedAndRunning extends WhileRunningTransition implements Action {

		static final long serialVersionUID = -7287617866366223323L;

		/**
		 * Registered from InitialState with RunningState as target; setting action to this makes
		 * run the work done when the transition fires.
		 */
		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public ElectedAndRunning() {
			super(null, RunningState.instance);
			this.action = this;
		}

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
		public boolean accept(Actor actor, Object event) {
			// The base running check is consulted only after the election is won, so a non-master
			// never configures or starts.
			if (MasterActor.this.election.isElected())
				return super.accept(actor, event);
			return false;
		}

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
		public void run(Actor actor) throws Exception {
			// States are published in order around configure and start; if configure throws, the
			// state stays CONFIGURING and RUNNING is never set.
			actor.setState(Role.State.CONFIGURING);
			actor.configure();

			actor.setState(Role.State.STARTING);
			actor.start();

			actor.setState(Role.State.RUNNING);
		}
	}

	/**
	 * Registered from RunningState and carrying no action: losing the election only moves back to
	 * InitialState, from which ElectedAndRunning can fire again.
	 */
	private class NotElectedAndRunning extends WhileRunningTransition {
		static final long serialVersionUID = 4356026854514782866L;

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public NotElectedAndRunning() {
			super(null, InitialState.instance);
		}

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
		public boolean accept(Actor actor, Object event) {
			if (!MasterActor.this.election.isElected())
				return super.accept(actor, event);
			return false;
		}
	}

	/**
	 * Registered with a null source state, so it is offered whatever the current state; accept
	 * does all the gating.
	 */
	private class TerminateTransition extends Transition {
		private final String INTERNAL_CLASS_NAME = TerminateTransition.class.getCanonicalName();
		static final long serialVersionUID = 2421173978148357446L;

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public TerminateTransition() {
			super(null, TerminatedState.instance);
		}
		
		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
		public boolean accept(Actor actor, Object event) {
			logger.logp(Level.FINE, INTERNAL_CLASS_NAME, "accept", actor.toString());

			// Considered only when termination is desired but not yet reached. The four checks run
			// in order and the first failure logs and returns false, deferring termination to a
			// later evaluation. Example: node roster {a, b} has size 2 and defers; once b leaves,
			// {a} is accepted only if a equals this entry's NODE value.
			if ((actor.getCurrentState() != toState)
					&& (actor.getDesiredState() == toState)) {
				// /////////////////////////////////////////////////////
				// 1. must have a master
				if (!MasterActor.this.hasMaster()) {
					logger.logp(Level.INFO, INTERNAL_CLASS_NAME, "accept", "CAN_NOT_TERMINATE_NO_MASTER");
					return false;
				}
				// /////////////////////////////////////////////////////
				// 2. must be the master
				if (!MasterActor.this.isMaster()) {
					logger.logp(Level.INFO, INTERNAL_CLASS_NAME, "accept", "CAN_NOT_TERMINATE_NOT_MASTER");
					return false;
				}
				// /////////////////////////////////////////////////////
				// 3. must have terminated the node role
				if (!nodeActor.getState().equals(Role.State.TERMINATED)) {
					logger.logp(Level.INFO, INTERNAL_CLASS_NAME, "accept", "NOT_TERMINATING_IS_NOT_TERMINATED", nodeActor.getName());
					return false;
				}
				// /////////////////////////////////////////////////////
				// 4. there should be no more than one node left
				Map<String, ?> nodeRoster = nodeActor.getRosterWatcher()
						.getNodes();
				if (nodeRoster.size() > 1) {
					logger.logp(Level.INFO, INTERNAL_CLASS_NAME, "accept", "DEFER_TERMINATION_GT_ONE_NODE", nodeRoster.keySet());
					return false;
				}
				// Is LAST node. Make sure it is us
				if (!nodeRoster.containsKey(MasterActor.this.rosterEntry
						.getData(RoleConstants.NODE.toString()))) {
					logger.logp(Level.INFO, INTERNAL_CLASS_NAME, "accept", "DEFER_TERMINATION_WRONG_NODE", nodeRoster.keySet());
					return false;
				}
				return true;
			}
			return false;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MasterActor(BulletinBoard remoteBb, NodeActor nodeActor,
			Deployment deployment, JSONObject topology) throws HAException {
		// The entry name "master" is how getMaster, checkMasterStatus and RolesMonitor pick this
		// role out of a roster.
		super(new RosterEntry("master"));
		
		// Set node info
		JSONObject nodeInfo = AgentImpl.instance().getNodeInfo();
		// NODE holds the node name; TerminateTransition matches it against the node roster, and
		// terminate and stop send it to the deployment service.
		this.rosterEntry.setData(RoleConstants.NODE.toString(),
				nodeInfo.get("name"));
		JSONObject instanceInfo = (JSONObject) nodeInfo
				.get(AgentImpl.INSTANCE);
		this.rosterEntry.setData(PRIVATE_IP, instanceInfo.get(PRIVATE_IP));
		this.nodeActor = nodeActor;
		// Transitions and the listener are in place before the election is started.
		this.transitionTable = new TransitionTable();
		this.transitionTable.addTransition(InitialState.instance,
				new ElectedAndRunning());
		this.transitionTable.addTransition(RunningState.instance,
				new NotElectedAndRunning());
		this.transitionTable.addTransition(null,
				new TerminateTransition());

		this.election = new MasterElection(this.rosterEntry, remoteBb);
		this.election.setElectionListener(this);
		this.election.start();

		// Seeds the actor state and the "desired" roster value from the deployment document before
		// entering InitialState.
		updateStatus(deployment);
		this.enter(InitialState.instance);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Role.State updateStatus(Deployment deployment) {
		Role.State actual = toRoleState(deployment.getActualState());
		Role.State desired = toRoleState(deployment.getDesiredState());
		if (actual.equals(Role.State.TERMINATED))
			desired = Role.State.TERMINATED;

		this.setState(actual); //Could be initialization or terminated
		this.rosterEntry.setData("desired", desired.name());
		
		return desired;
	}

	/**
	 * @see com.ibm.maestro.agent.role.Actor#getTransitions()
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public TransitionTable getTransitions() {
		return this.transitionTable;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void configure() throws Exception {
		
		AgentImpl agent = AgentImpl.instance();
		RestClientx restClient = agent.getCommonService().getRestClient();
		final Deployment deployment = agent.getDeploymentDocument();
		final String nodeName = (String) rosterEntry.getData(RoleConstants.NODE
				.toString());
		try {
			ContentUpdater contentUpdater = new ContentUpdater() {
				static final long serialVersionUID = -3875406402409216656L;

				/**
				 * @see com.ibm.maestro.common.http.ContentUpdater#update(com.ibm.json.java.JSONArtifact)
				 */
				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				@Override
				public JSONArtifact update(JSONArtifact entity)
						throws HttpException {
					// Works on the document passed to update, not on the local one. Removing then
					// inserting at 0 moves the name to the front without duplicating it: [n2, n1,
					// n3] with n1 becomes [n1, n2, n3], and an absent name is simply prepended.
					Deployment workingDeployment = new Deployment(
							(JSONObject) entity);
					BBSON bbson = workingDeployment.getBBSON();
					JSONArray boothelpers = (JSONArray) bbson
							.get(BBSON.BBSONConstants.BOOT_HELPERS);
					boothelpers.remove(nodeName);
					boothelpers.add(0, nodeName);
					return workingDeployment.getDeployment();
				}
			};

			deployment.updateDeploymentDoc(restClient, contentUpdater);

			// Status is re-derived from the deployment after the document update.
			Role.State desiredStatus = updateStatus(deployment);
			
			// If the desiredstate is terminated. Not keep state = running in
			// deploymentdoc
			State desiredState = desiredStatus.equals(
					Role.State.TERMINATED) ? TerminatedState.instance
					: RunningState.instance;

			// Calls the base method on purpose; this class's override only reacts to
			// TerminatedState and would otherwise return early or withdraw candidacy.
			super.setDesiredState(desiredState);

			logger.logp(Level.INFO, CLASS_NAME, "configure",
					"MASTER_STARTED_WITH_STATUS_STATE", new Object[] { getState(), desiredStatus });

		} catch (HttpException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.MasterActor", "247", this, new Object[0]);
			HttpException failure = e;
			logger.logp(Level.SEVERE, CLASS_NAME, "configure",
					"CONFIG_MASTER_FAILED");
			// Gives up mastership so that a node whose configure failed does not keep holding it.
			election.unelect();
			throw failure;
		} finally {
			restClient.close();
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void start() throws Exception {
		// Seeds the status checker with the full role roster and node map; later callbacks pass
		// only one of the two and null for the other.
		RosterWatcher rw = nodeActor.getRosterWatcher();
		statusChecker.rosterChanges(rw.getRoster(), rw.getNodes());
	}

	/**
	 * @see com.ibm.maestro.agent.role.Actor#terminate()
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void terminate() {
		if (!this.isMaster()) {
			// Should be the last node to terminate
			return;
		}
		
		// Send RESTful Stop command to the Deployment Service
		AgentImpl agent = AgentImpl.instance();
		RestClientx restClient = agent.getCommonService().getRestClient();
		try {
			Deployment deployment = agent.getDeploymentDocument();
			String deploymentURL = deployment.getDeploymentService();
			// segment appends one path element, so a base of /d/1 becomes /d/1/terminate.
			URI terminateURI = UriBuilder
					.fromUri(deploymentURL).segment("terminate").build();
			Resource terminateResource = restClient.resource(terminateURI);
			JSONObject entity = new JSONObject();
			entity.put(RoleConstants.NODE.toString(), rosterEntry.getData(RoleConstants.NODE.toString()));

			ClientResponse response = terminateResource.contentType(
					MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(entity);
			if (response.getStatusCode() != 202) {
				try{
					this.stopDeployment(restClient,deploymentURL);
				}catch(HttpException e){
					FFDCFilter.processException(e, "com.ibm.maestro.agent.role.MasterActor", "285", this, new Object[0]);
					HttpException failure = e;
					logger.logp(Level.SEVERE, CLASS_NAME, "terminate",
							"STOP_DEPLOYMENT_FAILED", new Object[]{failure.getStatusCode(), failure.getMessage()});
				}
			}
		} finally {
			restClient.close();
		}
	}

	/**
	 * Sends the stop command to the deployment service, trying up to four
	 * times until it answers with 200.
	 * 
	 * @param restClient 
	 * @param deploymentURL 
	 * @throws HttpException
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void stopDeployment(RestClientx restClient, String deploymentURL) throws HttpException {
		int statusCode = -1;
		String deploymentURL2 = deploymentURL;
		int times = 0;
		ClientResponse response;
		do {
			URI command = UriBuilder.fromPath(deploymentURL2).segment("command").build();
			Resource resource = restClient.resource(command);
			JSONObject obj = new JSONObject();
			obj.put("operation", "stop");
			obj.put("timeout", Integer.valueOf(-1));
			logger.logp(Level.INFO, CLASS_NAME, "stopDeployment","SEND_STOP_COMMAND",deploymentURL2);
			try {
				response = resource.contentType(MediaType.APPLICATION_JSON).post(obj);
			} catch (ClientRuntimeException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.agent.role.MasterActor", "313", this,
						new Object[]{restClient, deploymentURL});
				ClientRuntimeException runtimeFailure = e;
				throw new HttpException(
						HttpURLConnection.HTTP_INTERNAL_ERROR,
						AgentExMessages.bind(AgentExMessages.EX_FAILED_CONTACT_SERVICE), runtimeFailure);
			}

			statusCode = response.getStatusCode();
			times++;
			logger.logp(Level.INFO, CLASS_NAME, "stopDeployment","SEND_STOP_COMMAND_STATUS_RESPONSE", new Object[]{Integer.valueOf(statusCode), response.getMessage()});
		} while (statusCode != 200 && times < 4);
		if (statusCode != 200) {
			throw new HttpException(statusCode, response.getMessage());
		}
	}


	/**
	 * check whether we should stop the node
	 * 
	 * @param roster
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void checkMasterStatus(List<RosterEntry> roster) {
		if (roster == null)
			return;

		Iterator<RosterEntry> iterator = roster.iterator();
		while (iterator.hasNext()) {
			RosterEntry role = iterator.next();
			if (role.getName().equals("master")) {
				Deployment.State desiredDeploymentState = Deployment.State
						.valueOf((String) role
								.getData("desired"));
				Role.State desiredState = toRoleState(desiredDeploymentState);

				// Non-master nodes look at the roster entry to determine the
				// status of the deployment
				if (!this.isMaster()) {
					this.rosterEntry.setData("desired",
							desiredState.name());
					this.rosterEntry.setData("status",
							role.getData("status"));
				}

				if (Role.State.TERMINATED.equals(desiredState)) {
					logger.logp(Level.INFO, CLASS_NAME,
							"checkMasterStatus",
							"TERMINATING_DEPLOYMENT");
					
					String stopType = (String) role.getData("stopType");
					boolean isUpdate = TerminatedState.Type.UPDATE.name().equals(stopType);
					AgentImpl agent = AgentImpl.instance();
					agent.setUpdate(isUpdate);
					
					// Base call, again skipping the override that would withdraw candidacy or
					// repost the roster.
					super.setDesiredState(TerminatedState.instance);
							
					logger.logp(Level.FINE,CLASS_NAME,
							"checkMasterStatus","Begin to stop, type is " + stopType);
					
					if (isUpdate || 
							TerminatedState.Type.GRACEFULSTOP.name().equals(stopType)) {
						this.nodeActor.getActorManager().setRoleDesiredState(
								TerminatedState.instance, false);
						AgentImpl.instance().getSchduledExecutorService().schedule(new RolesMonitor(isUpdate),
								ROLE_MONITOR_INTERVAL, TimeUnit.SECONDS); //Check roles every 15 seconds
 
					}else {
						this.nodeActor.getActorManager().setDesiredState(
								TerminatedState.instance);
					}
				}
			}
		}
	}

	/**
	 * Stop the master node
	 * 
	 * @param timeout
	 *            the maximum time to terminate the master, 0 is always
	 * @return true if we should stop now
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean stop(long timeout, String type) {
		boolean doStop = false;

		AgentImpl agent = AgentImpl.instance();
		final Deployment deployment = agent.getDeploymentDocument();
		String deploymentURL = deployment.getDeploymentService();
		// An UPDATE stop skips notifying the service; for other types the response to the stop
		// post is not inspected.
		if (!TerminatedState.Type.UPDATE.name().equals(type)){
			RestClientx restClient = agent.getCommonService().getRestClient();
			URI terminateURI = UriBuilder
					.fromUri(deploymentURL).segment("stop").build();
			Resource terminateResource = restClient.resource(terminateURI);
			JSONObject entity = new JSONObject();
			entity.put(RoleConstants.NODE.toString(), rosterEntry.getData(RoleConstants.NODE.toString()));
			try {
				terminateResource.contentType(
						MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(entity);
			} finally {
				restClient.close();
			}
		}
		// Check if we have already set the terminate flags
		if (TerminatedState.instance.equals(this.getDesiredState()))
			doStop = true;

		super.setDesiredState(TerminatedState.instance);
		this.rosterEntry.setData("status", Role.State.TERMINATING.name());
		
		// Mark the desired State in the roster, and check if we have already
		// set it
		String roleDesired = (String) this.rosterEntry.setData(
				"desired", Role.State.TERMINATED.name());
		this.rosterEntry.setData("stopType", type);
		if (!Role.State.TERMINATED.name().equals(roleDesired)) {
			agent.getLocalRoster().updatePost();
		} else
			doStop = true;

		// If we do not stop now, schedule the termination after the timeout
		if (timeout < 0)
			doStop = false;
		if (!doStop && timeout != 0) {
			agent.getSchduledExecutorService().schedule(new Runnable() {
				static final long serialVersionUID = -3131987098534713789L;

				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				@Override
				public void run() {
					terminate();
				}

			}, timeout, TimeUnit.SECONDS);
		}

		return !doStop;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void setDesiredState(State state) {
		if (state == TerminatedState.instance) {
			String TERMINATED = Role.State.TERMINATED.name();
			// "desired" is set in the constructor through updateStatus, so this read has a value
			// to compare.
			if (this.rosterEntry.getData("desired").equals(TERMINATED)) {
				// Already set, nothing to do.
				return;
			}

			// If this is the single instance, it's About to be the last one
			// going down. So jump to the last part of the 'stop', which is to
			// terminate. We set the desired state so the 'terminate' transition
			// can accept.
			AgentImpl agent = AgentImpl.instance();
			final Deployment deployment = agent.getDeploymentDocument();
			if (deployment.countCurrentInstances() == 1) {
				String currentValue = (String) this.rosterEntry.setData(
						"desired", TERMINATED);
				if (!TERMINATED.equals(currentValue))
					agent.getLocalRoster().updatePost();
			} else {
				// not the last one down.
				this.election.notCandidate();
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isMaster() {
		// True only when this node holds the election.
		return this.election.isElected();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean hasMaster() {
		// True when some node holds the election, not necessarily this one.
		return this.election.hasElected();
	}

	/**
	 * @see com.ibm.maestro.agent.election.ElectionListener#elected(com.ibm.maestro.agent.election.Election)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void elected(Election e) {

		this.statusChecker = new StatusChecker(AgentImpl.instance()
				.getDeploymentDocument());
		super.setDesiredState(RunningState.instance);
		operationService = new OperationService();
		// Mark the node as being the master.
		AgentImpl.instance().getNodeInfo().put("isMaster", true);
		AgentImpl.instance().getLocalRoster().updatePost();
	}

	/**
	 * @see com.ibm.maestro.agent.election.ElectionListener#unelected(com.ibm.maestro.agent.election.Election)
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void unelected(Election e) {
		this.statusChecker.cancel();
		this.statusChecker = null;
		AgentImpl.instance().getNodeInfo().put("isMaster", false);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void nodesChanged(Map<String, RosterEntry> newNodes,
			 Map<String, RosterEntry> previousNodes, List<RosterEntry> added, List<RosterEntry> updated,
			 List<RosterEntry> removed) {
		// Forwards only the new node map; the null tells the checker no role roster came with this
		// change.
		if (this.statusChecker != null)
			this.statusChecker.rosterChanges(null, newNodes);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void nodesChanged(Collection<RosterEntry> nodes) throws Exception{
		// nothing to do here
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void rolesChanged(List<RosterEntry> newRoster,
			 List<RosterEntry> previousRoster, List<RosterEntry> added,
			 List<RosterEntry> removed, List<RosterEntry> updated) {
		if (this.statusChecker != null){
			this.statusChecker.rosterChanges(newRoster, null);
		}
		
		if (this.operationService != null)
			this.operationService.checkOperationResult(newRoster);

		checkMasterStatus(added);
		checkMasterStatus(updated);

		updateBootHelpers(updated);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void updateBootHelpers(List<RosterEntry> updated) {
		RosterEntry master = getMaster(updated);
		if (master != null) {
			JSONArray bootHelpers = (JSONArray) master.getData("bootHelpers");
			if (bootHelpers != null) {
				AgentImpl.instance().setBootHelpers(bootHelpers);
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Role.State toRoleState(Deployment.State state) {
		if (Deployment.State.TERMINATED.equals(state))
			return Role.State.TERMINATED;
		return Role.State.RUNNING;
	}

	/**
	 * @see com.ibm.maestro.agent.role.Actor#toString()
	 */
	@Override
	public String toString() {
		// Adds both election flags so log lines from the transitions show whether this node is
		// master.
		return super.toString() + "[" + "elected=" + isMaster() + " has="
				+ hasMaster() + "]";
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private RosterEntry getMaster(List<RosterEntry> roster) {
		if (roster == null)
			return null;
		Iterator<RosterEntry> iterator = roster.iterator();
		while (iterator.hasNext()) {
			RosterEntry currentRole = iterator.next();
			if (currentRole.getName().equals("master")) {
				return currentRole;
			}
		}
		return null;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String launchVM(String vmName) throws HttpException {
		String nodeName = null;
		
		// Push launch command to the Deployment Service
		AgentImpl agent = AgentImpl.instance();
		RestClientx restClient = agent.getCommonService().getRestClient();
		try {
			Deployment deployment = agent.getDeploymentDocument();
			String deploymentURL = deployment.getDeploymentService();
			URI uri = UriBuilder.fromUri(deploymentURL).build();
			
			if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASS_NAME, "launchVM", "uri: " + uri);
			Resource resource = restClient.resource(uri);
			
			JSONObject entity = new JSONObject();
			entity.put("vmName", vmName);
			JSONObject localNodeInfo = AgentImpl.instance().getNodeInfo();
			String launchedBy = localNodeInfo.get("name").toString() +
							':' + localNodeInfo.get("id") +
							':' + ((JSONObject)localNodeInfo.get(AgentImpl.INSTANCE)).get(PRIVATE_IP);
			entity.put("launchedBy", launchedBy);
			
			ClientResponse response = resource.contentType(
					MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(entity);
			int status = response.getStatusCode();
			if (status != Response.Status.CREATED.getStatusCode()) {
				throw new HttpException(status, (String) response.getEntity(JSONObject.class).get("message"));
			}
			
			JSONObject entityJson = response.getEntity(JSONObject.class);
			nodeName = (String) entityJson.get("nodeName");
			logger.logp(Level.FINER, CLASS_NAME, "launchVM", "nodeName: " + nodeName);
			
			//Query status after a while
			statusChecker.watchVMs(5L);
		} finally {
			restClient.close();
		}
		return nodeName;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void destroyVM(String nodeName) throws HttpException {
		// check if nodeName exist
		Map<String, ?> nodeRoster = this.nodeActor.getRosterWatcher().getNodes();
		Object found = nodeRoster.get(nodeName);
		if(found == null){
			logger.logp(Level.WARNING, CLASS_NAME, "destroyVM", "CAN_NOT_DELETE_NODE", nodeName);
			throw new HttpException(HttpURLConnection.HTTP_NOT_FOUND, AgentExMessages.bind(AgentExMessages.EX_NOT_FOUND_NODE, nodeName));
		}
		
		// Post delete VM command to the Deployment Service
		AgentImpl agent = AgentImpl.instance();
		RestClientx restClient = agent.getCommonService().getRestClient();
		try {
			Deployment deployment = agent.getDeploymentDocument();
			String deploymentURL = deployment.getDeploymentService();
			URI uri = UriBuilder.fromUri(deploymentURL).segment("delete").segment(nodeName).build();
			if(logger.isLoggable(Level.FINE))logger.logp(Level.FINE, CLASS_NAME, "destroyVM", uri.toString());
			Resource resource = restClient.resource(uri);
			ClientResponse response = resource.post(null);
			
			int status = response.getStatusCode();
			if ( status != Response.Status.NO_CONTENT.getStatusCode()) {
				throw new HttpException(status, (String) response.getEntity(JSONObject.class).get("message"));
			}
			
			//Query status again after a while
			statusChecker.watchVMs(5L);
		} finally {
			restClient.close();
		}
	}
	
	/**
	 * Polls the local roster and reschedules a fresh instance every ROLE_MONITOR_INTERVAL seconds
	 * while any role is not TERMINATED. Once all are, it shuts the agent down, passing on whether
	 * this is an update stop.
	 */
	private class RolesMonitor implements Runnable {
		private boolean isUpdate;

		@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		public RolesMonitor(boolean isUpdate){
			this.isUpdate = isUpdate;
		}
		
		static final long serialVersionUID = -9127639145865816037L;

		/**
         * {@inheritDoc}
         */
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
		@Override
        public void run() {
            final Roster roster = AgentImpl.instance().getLocalRoster();
            boolean allTerminated = true;
            for (RosterEntry role : roster.entries()) {
            	// Status is checked before the name, so a terminated master or node entry is
            	// skipped the same way as any other.
            	if ((((String) role.getData("status")))
                        .equals(Role.State.TERMINATED.name())) {
                    continue;
                } else {
                	String name = role.getName();
                	// The master and node roles are left out of the wait.
                	if (name.equals("master") || name.equals(nodeActor.getName())) { //ignore node/master 
                		continue;
                	}
                    logger.logp(Level.FINE, CLASS_NAME,
                            "RolesMonitor.run",
                            role.getName() + " not terminated yet");
                    allTerminated = false;
                    // One unfinished role is enough to reschedule, so the scan stops here.
                    break;
                }
            }
            if (!allTerminated) {
            	//check again later
            	AgentImpl.instance().getSchduledExecutorService().schedule(new RolesMonitor(this.isUpdate),
            			ROLE_MONITOR_INTERVAL,TimeUnit.SECONDS);
            } else {
            	//stop the node
            	logger.logp(Level.FINE, CLASS_NAME,
                        "RolesMonitor.run","Roles terminated, begin stopping node parts");
            	AgentImpl.instance().shutdown(this.isUpdate);
            }
        }
    }
	
	/**
     * Sets the maintenance mode on/off.
     * @param mode Provide true/false which mode ON/OFF respectively
     * @throws Exception If deployment service is not there
     */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static void setMaintenanceMode(final boolean mode) throws Exception{
	   	AgentImpl agent = AgentImpl.instance();
		RestClientx restClient = agent.getCommonService().getRestClient();
		final Deployment deployment = agent.getDeploymentDocument();
		
		try {
			ContentUpdater contentUpdater = new ContentUpdater() {

				static final long serialVersionUID = -8339229503482056085L;

				/**
				 * @see com.ibm.maestro.common.http.ContentUpdater#update(com.ibm.json.java.JSONArtifact)
				 */
				@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
				@Override
				public JSONArtifact update(JSONArtifact entity)
						throws HttpException {
					Deployment workingDeployment = new Deployment((JSONObject) entity);
					workingDeployment.setMaintenanceMode(mode);
					return workingDeployment.getDeployment();
				}
			};

			deployment.updateDeploymentDoc(restClient, contentUpdater);

			logger.logp(Level.INFO, CLASS_NAME, "setMaintenanceMode",
					"setMaintenanceMode({0})",Boolean.toString(mode));
		} catch (HttpException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.MasterActor", "680", null, new Object[]{mode});
			HttpException failure = e;
			logger.logp(Level.SEVERE, CLASS_NAME, "setMaintenanceMode",
					"setMaintenanceMode({0}) FAILED",Boolean.toString(mode));

			throw failure;
		} finally {
			restClient.close();
		}		
	}
}
