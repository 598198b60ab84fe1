/*
 * Adapts the agent to the AgentService interface by forwarding each call to the wrapped AgentImpl,
 * its node actor or its master actor. The one shared state is the agent reference passed in at
 * construction. Roster listeners get one replay of the current state as they are registered.
 */
package com.ibm.maestro.agent;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.agent.roster.RosterWatcher;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Topology;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class AgentServiceImpl implements AgentService
{
	/**
	 * Every method reads through this delegate; it is set once in the constructor and never
	 * reassigned.
	 */
	private AgentImpl agent;
	/** Return the serialVersionUID for this class */
	static final long serialVersionUID = 4478397560143364029L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	AgentServiceImpl(AgentImpl agent) {
		this.agent = agent;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return agent.getNodeActor().getName();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isMaster() {
		// A missing master actor counts as master, so this returns false only when a master actor
		// exists and reports false; null actor gives true, actor with isMaster() true gives true.
		if ((agent.getMasterActor() != null) && !agent.getMasterActor().isMaster()) {
			return false;
		}
		return true;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public BulletinBoard getBulletinBoard() {
		return agent.getBulletinBoard();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public URI getDeploymentDocument() {
		// Same Deployment object that getDeploymentObj returns, reduced to its URI.
		return agent.getDeploymentDocument().getDeploymentURI();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Deployment getDeploymentObj() {
		return agent.getDeploymentDocument();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Topology getTopology() {
		return agent.getTopology();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String launchVM(String templateName) throws HttpException {
		// VM launch and destroy both go through the master actor rather than the node actor.
		return agent.getMasterActor().launchVM(templateName);
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void destroyVM(String nodeName) throws HttpException {
		agent.getMasterActor().destroyVM(nodeName);
	}

	@SuppressWarnings("unchecked")
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void addRosterListener(RosterListener listener) {

		// The node actor's watcher holds both the node list and the role roster replayed below.
		RosterWatcher rw = agent.getNodeActor().getRosterWatcher();
		rw.addListener(listener);
		//Simulate some startup events with the current nodes and roles
		List<RosterEntry> EMPTY_ROSTER = Collections.emptyList();
		// Hands the new listener the current nodes as if they were a change, with an empty map and
		// empty lists for the other arguments, so it starts from existing state without waiting
		// for a real change.
		listener.nodesChanged(rw.getNodes(), Collections.emptyMap(), EMPTY_ROSTER, EMPTY_ROSTER, EMPTY_ROSTER);
		// Replays the current roster the same way, with empty lists for every other argument.
		listener.rolesChanged(rw.getRoster(), EMPTY_ROSTER, EMPTY_ROSTER, EMPTY_ROSTER, EMPTY_ROSTER);

	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getNodeInfo() {
		return agent.getNodeInfo();
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void invokeOperation(JSONObject opParams) throws HttpException {
		agent.invokeOperation(opParams);
	}



}
