/*
 * Transition that moves an actor toward its target while running is desired; it installs itself as
 * its own action, so taking it publishes the RUNNING role state.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;
import com.ibm.maestro.deployment.Role;

public class WhileRunningTransition extends Transition implements Action {

	static final long serialVersionUID = -7622862705949521773L;

	public WhileRunningTransition(Action action, State nextState) {
		super(action, nextState);
		this.action = this;
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.Transition#accept(com.ibm.maestro.agent.role.Actor, java.lang.Object)
	 */
	public boolean accept(Actor actor, Object o) {
		// Accepts until the actor reaches toState, as long as the desired state stays the running
		// singleton.
		if (actor.getCurrentState() != toState &&
			actor.getDesiredState() == RunningState.instance) {
			return true;
		}
		return false;
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.Action#run(com.ibm.maestro.agent.role.Actor)
	 */
	public void run(Actor actor) throws Exception {
		actor.setState(Role.State.RUNNING);
	}
	
}
