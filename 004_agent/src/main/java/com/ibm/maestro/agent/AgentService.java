package com.ibm.maestro.agent;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Topology;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;

import java.net.URI;

/**
 * Facade over the node's agent. In AgentServiceImpl each call forwards to AgentImpl, and launchVM
 * and destroyVM go through the master actor.
 */
public interface AgentService
{
	/**
	 * Gets the node name
	 *
	 * @return Returns the node name
	 */
	String getName();

	/**
	 * Returns if the Agent is the master
	 *
	 * @return Returns <b>true</b> if the Agent is the master; otherwise, <b>false</b>
	 */
	boolean isMaster();

	BulletinBoard getBulletinBoard();

	URI getDeploymentDocument();

	Deployment getDeploymentObj();

	Topology getTopology();

	String launchVM(String templateName) throws HttpException;

	void destroyVM(String nodeName) throws HttpException;

	/**
	 * In AgentServiceImpl a new listener first gets the current nodes and roles as one synthetic
	 * event, then later changes.
	 */
	void addRosterListener(RosterListener listener);

	JSONObject getNodeInfo();

	void invokeOperation(JSONObject opParams) throws HttpException;
}
