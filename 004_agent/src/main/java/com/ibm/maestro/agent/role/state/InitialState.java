/*
 * Singleton starting state; entering it only publishes the INITIAL role state to the actor and
 * runs no other work.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;
import com.ibm.maestro.deployment.Role;

public class InitialState extends State {

  	static final long serialVersionUID = -7120477981471809656L;
	
	public final static String NAME = "Initial";

	/**
	 * Shared instance; the private constructor keeps it the only one.
	 */
	public static State instance = new InitialState();
	
	private InitialState() {
		super(NAME);
	}
	
	/**
	 * @see com.ibm.maestro.agent.role.state.State#enter(com.ibm.maestro.agent.role.Actor)
	 */
	public void enter(Actor actor) {
		actor.setState(Role.State.INITIAL);
	}

}
