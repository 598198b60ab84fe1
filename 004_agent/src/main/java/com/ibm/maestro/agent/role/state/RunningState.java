/*
 * Singleton state for a running actor; entering it does nothing, while leaving it through exit
 * stops the actor.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

public class RunningState extends State {

  	static final long serialVersionUID = -631828263728375395L;
	
	public final static String NAME = "RUNNING";

	public static State instance = new RunningState();
	
	private RunningState() {
		super(NAME);
	}
	
	/**
	 * @see com.ibm.maestro.agent.role.state.State#enter(com.ibm.maestro.agent.role.Actor)
	 */
	public void enter(Actor actor) {
	}
	
	/**
	 * @see com.ibm.maestro.agent.role.state.State#exit(com.ibm.maestro.agent.role.Actor)
	 */
	public void exit(Actor actor) throws Exception {
		// Any exception from stop propagates out of exit to its caller.
		actor.stop();
	}

}
