/*
 * Single-method callback, carried by a transition, that acts on an actor.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

public interface Action {

	public void run(Actor actor) throws Exception;

}
