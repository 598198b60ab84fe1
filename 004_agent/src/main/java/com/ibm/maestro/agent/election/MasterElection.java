/*
 * Runs a single-seat election named "master", keyed by the roster entry's NODE data. Winning adds
 * the roster entry to the local roster, and losing removes it and republishes the roster.
 * notCandidate lets an elected member step aside. On a later update in which it is still elected
 * and the merged posts name at least one other member, it unelects and holds off self-election for
 * 30 seconds.
 */
package com.ibm.maestro.agent.election;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.deployment.Role;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;

import java.util.logging.Logger;

public class MasterElection extends Election {
	private final static String CLASSNAME = MasterElection.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASSNAME);
	
	/**
	 * Set only by notCandidate() while elected; nothing here resets it.
	 */
	private boolean notCandidate;
	/**
	 * Time in milliseconds when this member stepped down; it is the start of the 30-second
	 * hold-off.
	 */
	private long delayElectionStart = 0;

	static final long serialVersionUID = -1246150145981807043L;
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public MasterElection(RosterEntry role, BulletinBoard bulletinBoard) throws HAException{
		super("master", role, Role.RoleConstants.NODE.toString(), 1, bulletinBoard);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void roleElected() {
		AgentImpl agent = AgentImpl.instance();
		Roster roster = agent.getLocalRoster();
		roster.addEntry(rosterEntry);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void roleUnelected() {
		AgentImpl agent = AgentImpl.instance();
		Roster roster = agent.getLocalRoster();
		roster.removeEntry(rosterEntry.getName());
		roster.updatePost();
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void notCandidate() {
		if (isElected()) {
			this.notCandidate = true;
			// Republishes the current post unchanged.
			postElectionInfo(null);
		}
		
	}
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	protected void postElection(boolean isElected, JSONObject roleInfos) {
		// More than one merged entry means another member has posted; for example, {nodeA:
		// ELECTED, nodeB: ""} lets nodeA step down while a candidate remains.
		if (isElected && notCandidate && roleInfos.size() > 1) {
			unelect();
			this.delayElectionStart = System.currentTimeMillis();
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void electMyself() {
		// Within 30000 ms of stepping down the attempt is skipped; for example, 12000 ms after
		// unelect it returns without claiming.
		if (notCandidate && System.currentTimeMillis() - delayElectionStart < 30000) {
			return;
		}
		super.electMyself();
	}
}
