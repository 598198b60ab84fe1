package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

/**
 * No equals or hashCode, so states compare by identity and each subclass uses one shared instance.
 */
public abstract class State {

  	static final long serialVersionUID = -4223026514701527248L;
	
	protected String name;
	
	public State(String _name) {
		name = _name;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * May throw; subclasses record the actor's status and start their work here.
	 */
	abstract public void enter(Actor actor) throws Exception;
	
	/**
	 * Called when the state is exited
	 */
	public void exit(Actor actor) throws Exception {}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Retourne si cet état est final (i.e. possible de ne plus faire aucune transition après cet état)
	 */
	public boolean isFinal() {
		return false;
	}

}
