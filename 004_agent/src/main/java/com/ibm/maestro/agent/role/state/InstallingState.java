/*
 * Singleton state for installation; on entry it publishes INSTALLING and then runs the actor's
 * install step, whose exceptions propagate to the caller of enter.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;
import com.ibm.maestro.deployment.Role;

public class InstallingState extends State {

  	static final long serialVersionUID = 4394424171923988930L;
	
	public final static String NAME = "INSTALLED";

	public static State instance = new InstallingState();
	
	private InstallingState() {
		super(NAME);
	}
	
	/**
	 * @see com.ibm.maestro.agent.role.state.State#enter(com.ibm.maestro.agent.role.Actor)
	 */
	public void enter(Actor actor) throws Exception {
		actor.setState(Role.State.INSTALLING);
		actor.install();
	}
}
