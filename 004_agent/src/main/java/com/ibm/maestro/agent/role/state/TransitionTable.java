/*
 * Keeps the transitions leaving each state as an ordered list per state, and picks the first one
 * whose accept test passes for a given actor and object. Lookup tries the state's own list, then
 * the list stored under a null key, which holds transitions added with a null state and so apply
 * from any state.
 */
package com.ibm.maestro.agent.role.state;

import com.ibm.maestro.agent.role.Actor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class utilisÃ©e pour garder les transitions qui partent d'un state.
 * Soit un hashmap de state et d'une liste de transition.
 */
public class TransitionTable {
  
  static final long serialVersionUID = -387601763907913886L;
	
  HashMap<State,ArrayList<Transition>> transitionMap;

  
  public TransitionTable() {
    transitionMap = new HashMap<State,ArrayList<Transition>>();
  }
  public void addTransition(State state, Transition transition) {
    ArrayList<Transition> transitions = getTransitions(state);
    transitions.add(transition);
  }

  public Transition nextTransition(State state, Actor actor, Object o) {
    // A null state is rejected here, although addTransition accepts one, because null is the key
    // of the global list.
    if (state == null) {
      throw new IllegalArgumentException("State cannot be null");
    }
    
    Transition transition;
    transition = nextTransition(actor, transitionMap.get(state), o);
    if (transition == null) {
      // Check for global transitions
      transition = nextTransition(actor, transitionMap.get(null), o);
    }
    
    return transition;
  }

  /**
   * Returns the first accepting transition in insertion order, or null when the list is absent or
   * none accepts.
   */
  private Transition nextTransition(Actor actor, ArrayList<Transition> transitions, Object o) {
    if(transitions != null) {
      for (Iterator<Transition> iter = transitions.iterator(); iter.hasNext();) {
        Transition transition = iter.next();
        if (transition.accept(actor, o)) {
          return transition;
        }
      }
    }
    return null;
  }
  
  private ArrayList<Transition> getTransitions(State state) {
    ArrayList<Transition> transitions = transitionMap.get(state);
    // Lists are created on first add, so states with no transitions have no entry.
    if (transitions == null) {
      transitions = new ArrayList<Transition>(2);
      transitionMap.put(state, transitions);
    }
    return transitions;
  }
}
