/*
 * Transition that fires whenever an event object is supplied; a null event is rejected, so it
 * never matches when the table is consulted without one.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

public class OnEventTransition extends Transition {

	  static final long serialVersionUID = -4457561381300854611L;
		
	public OnEventTransition(Action action, State nextState) {
		super(action, nextState);
	}

	/**
	 * @see com.ibm.maestro.agent.role.state.Transition#accept(com.ibm.maestro.agent.role.Actor, java.lang.Object)
	 */
	public boolean accept(Actor actor, Object o) {
	    if (o != null) {
	    	
	    	return true;
		}
	    return false;
	}

}
