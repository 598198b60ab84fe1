/*
 * Transition into the shared error state that fires only when the actor's desired state is error
 * and its current state is not.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

public class ErrorTransition extends Transition {
	
	static final long serialVersionUID = 6767352029766197282L;
	
	public static ErrorTransition instance = new ErrorTransition();
	
	private ErrorTransition() {
		super(null,ErrorState.instance);
	}

	public ErrorTransition(Action action) {
		super(action, ErrorState.instance);
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.Transition#accept(com.ibm.maestro.agent.role.Actor, java.lang.Object)
	 */
	public boolean accept(Actor actor, Object o) {
		// Identity checks against the singleton; once the error state is current this rejects, so
		// the state is not re-entered.
		if (actor.getCurrentState() != ErrorState.instance &&
			actor.getDesiredState() == ErrorState.instance) {
			return true;
		}
		return false;
	}
	
}
