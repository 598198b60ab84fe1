package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

/**
 * Transition entre states. Soit un trigger qui est attach pour faire la transition.
 * Il est possible de lui attacher une mÃ©thode qui sera invoquÃ©e durant la transition.
 */
public abstract class Transition {

  	static final long serialVersionUID = -3819215483790560293L;
	
	protected State toState;
	
	/**
	 * May be null, as in the shared Error and Terminate instances.
	 */
	protected Action action;

  /**
   * nextState is stored as given; accept decides separately whether the transition is taken.
   */
  public Transition(Action action, State nextState) {
    toState = nextState;
    this.action = action;
  }

  /**
   * D'aprÃ¨s les contraintes de la transitions est ce que l'acteur accepte ou pas la transition?
   */
  public abstract boolean accept(Actor actor, Object o);

  /**
   * Retourn le prochain state ou la transition emÃ¨ne i.e. le state vers lequel la transition pointe (sans vÃ©rification des contraintes)
   */
  public State toState() {
    return toState;
  }

  /**
   * Retourne l'action qui est reliÃ©e Ã  la transition
   */
  public Action getAction() {
    return action;
  }

  public String toString() {
    Class clazz = null;
    if (action != null) clazz = action.getClass();
    // With no action this gives e.g. "Transition: to state RUNNING with action null".
    return "Transition: to state " + toState + " with action " + clazz;
  }
}
