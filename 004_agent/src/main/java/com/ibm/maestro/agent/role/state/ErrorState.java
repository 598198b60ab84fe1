/*
 * Singleton final state that marks an actor as failed: on entry it reports the ERROR role state
 * and then calls the actor's error handler.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;
import com.ibm.maestro.deployment.Role;

public class ErrorState extends State {

  	static final long serialVersionUID = 7107212299334215955L;
	
	public final static String NAME = "ERROR";
	
	public static State instance = new ErrorState();
	
	private ErrorState() {
		super(NAME);
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.State#enter(com.ibm.maestro.agent.role.Actor)
	 */
	public void enter(Actor actor) {
		// The status is published before the error handler runs.
		actor.setState(Role.State.ERROR);
		actor.error();
	}
	
	public boolean isFinal() {
		return true;
	}

}
