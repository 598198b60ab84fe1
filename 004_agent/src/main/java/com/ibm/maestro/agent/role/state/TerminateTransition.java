/*
 * Transition into the shared terminated state, accepted only when the actor's desired state is
 * terminated and it is not already there.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

public class TerminateTransition extends Transition {

	static final long serialVersionUID = -8062452480089741660L;

	public static TerminateTransition instance = new TerminateTransition();
	
	private TerminateTransition() {
		super(null,TerminatedState.instance);
	}

	public TerminateTransition(Action action) {
		super(action, TerminatedState.instance);
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.Transition#accept(com.ibm.maestro.agent.role.Actor, java.lang.Object)
	 */
	public boolean accept(Actor actor, Object o) {
		// Compares identities with toState, which both constructors set to the terminated
		// singleton.
		if (actor.getCurrentState() != toState &&
			actor.getDesiredState() == toState) {
			return true;
		}
		return false;
	}
	
}
