/*
 * Runs an election with a caller-chosen number of seats, keyed by the roster entry's "name" data.
 * Gaining or losing a seat queues a task through the node's ActorManager for this role. The task
 * sets or removes the QUORUM marker in the role data and then republishes the local roster post.
 */
package com.ibm.maestro.agent.election;

import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.role.ActorManager;
import com.ibm.maestro.agent.role.Role;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;

import java.util.logging.Logger;

public class QuorumElection extends Election {
	private final static String CLASSNAME = QuorumElection.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASSNAME);
	private final static String QUORUM = "QUORUM";
	/**
	 * Role whose roster entry supplies the election name value and whose data carries the QUORUM
	 * marker.
	 */
	private final Role role;

	static final long serialVersionUID = -6386473149862564070L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public QuorumElection(String electionName, Role role, int quorumSize, BulletinBoard bulletinBoard) throws HAException{
		super(electionName, role.getRosterEntry(), "name", quorumSize, bulletinBoard);
		this.role = role;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	protected void roleElected() {
		final AgentImpl agent = AgentImpl.instance();
		ActorManager mgr = agent.getNodeActor().getActorManager();
		// The role-data change is queued with ActorManager.schedule for this role instead of being
		// made on the update thread.
		mgr.schedule(role, new Runnable(){

			static final long serialVersionUID = -3411379073623564808L;

			@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
			@Override
			public void run() {
					role.getRoleData().put(QUORUM, QUORUM);
					// Republishes the roster after the marker changes.
					agent.getLocalRoster().updatePost();
			}
		});
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	protected void roleUnelected() {
		final AgentImpl agent = AgentImpl.instance();
		ActorManager mgr = agent.getNodeActor().getActorManager();
		mgr.schedule(role, new Runnable(){

			static final long serialVersionUID = 2510733573395252377L;

			@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
			@Override
			public void run() {
					role.getRoleData().remove(QUORUM);
					agent.getLocalRoster().updatePost();
			}
		});
		
	}
}
