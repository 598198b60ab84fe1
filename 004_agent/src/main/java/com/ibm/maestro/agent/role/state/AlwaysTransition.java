/*
 * Transition whose guard accepts every actor and every event, null included, so the table picks it
 * as soon as its turn in the list comes.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

public class AlwaysTransition extends Transition {

	  static final long serialVersionUID = -1591399798800149842L;
		
	public AlwaysTransition(Action action, State nextState) {
		super(action, nextState);
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.Transition#accept(com.ibm.maestro.agent.role.Actor, java.lang.Object)
	 */
	public boolean accept(Actor actor, Object o) {
		return true;
	}

}
