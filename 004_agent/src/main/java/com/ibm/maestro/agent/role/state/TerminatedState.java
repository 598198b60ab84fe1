/*
 * Final state for shutdown: entering it publishes TERMINATING and calls the actor's terminate
 * step, whose exceptions propagate. The nested enum names three kinds of termination.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;
import com.ibm.maestro.deployment.Role;

public class TerminatedState extends State {

	public enum Type {
		TERMINATE,
		GRACEFULSTOP,
		UPDATE
		
		;
		
	  	static final long serialVersionUID = -2365585520786089495L;
	};
	
	static final long serialVersionUID = 5399155589274209473L;
	
	public final static String NAME = "TERMINATED";

	public static State instance = new TerminatedState();
	
	protected TerminatedState() {
		super(NAME);
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.State#enter(com.ibm.maestro.agent.role.Actor)
	 */
	public void enter(Actor actor) throws Exception {
		actor.setState(Role.State.TERMINATING);
		actor.terminate();
	}
	
	/**
	 * Declared final so subclasses, which the protected constructor permits, cannot make this
	 * state non-final.
	 */
	public final boolean isFinal() {
		return true;
	}
	
}
