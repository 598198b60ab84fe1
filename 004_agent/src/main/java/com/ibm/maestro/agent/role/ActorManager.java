package com.ibm.maestro.agent.role;

import com.ibm.maestro.agent.role.state.State;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ActorManager implements RosterListener {

    private static final String CLASS_NAME = ActorManager.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private State initialState;                 // Initial state entered for actors under this manager.
    private State desiredState;                 // Default state for actors.
    /**
     * Both lists grow together in add, one StateMachine per actor, in the same order.
     */
    private ArrayList<StateMachine> stateMachines = new ArrayList<StateMachine>(5);
    private ArrayList<Actor> actors = new ArrayList<Actor>(2);

    /**
     * A static version field for serialization.
     */
    static final long serialVersionUID = 4457033312688866261L;

    /*
     * Constructor
     */
    public ActorManager(State initialState, State desiredState) {
        this.initialState = initialState;
        this.desiredState = desiredState;
    }

    public void add(Actor actor) {
        // There is no duplicate check. Adding the same actor twice gives it two state machines,
        // and schedule then uses the first.
        actors.add(actor);
        stateMachines.add( new StateMachine(actor) );
        // Values the actor already holds are kept; only missing ones get the manager defaults. The
        // initial enter runs after its state machine exists.
        if (actor.getDesiredState() == null)
            actor.setDesiredState(desiredState);
        if (actor.getCurrentState() == null)
            actor.enter(initialState);   // Make transition from uninitialized to the initial state for the actor
    }

    /*
     * Sets the desired state for all instances controlled by this manager - e.g. nodes.
     * Default version of this method does not wait for completion - see other version if wait is required.
     */
    public void setDesiredState(State state) {
        setDesiredState(state, false);      // Don't wait for state change to complete
    }

    /*
     * Sets desired state with wait option. When true, method call only returns when the desired state
     * has been reached.
     *
     * @param state
     * @param wait
     */
    void setDesiredState(State state, boolean wait) {
        // The manager default changes too, so actors added later start with this desired state.
        desiredState = state;
        for (StateMachine sm : stateMachines)
            sm.setDesiredState(state, wait);
    }

    /**
     * Set desired state for contained instances to state, but only for roles.
     *
     * @param state desired state of managed role instances to set
     * @param wait if true, wait until state completes; if false, return at once
     */
    void setRoleDesiredState(State state, boolean wait) {
        // The default is replaced for every later actor, even though only Role actors are updated
        // now.
        desiredState = state;
        for (StateMachine sm : stateMachines) {
            if (sm.getActor() instanceof Role) {
                sm.setDesiredState(state, wait);
            }
        }
    }

    public State getDesiredState() {
        return desiredState;
    }

    /*
     * Tells each instance controlled by this manager that nodes have changed.
     *
     * @see com.ibm.maestro.agent.roster.RosterListener#nodesChanged(java.util.Map, java.util.Map, java.util.List, java.util.List, java.util.List)
     */
    @Override
    public void nodesChanged(Map<String, RosterEntry> newNodes, Map<String, RosterEntry> previousNodes, List<RosterEntry> added,
        List<RosterEntry> updated, List<RosterEntry> removed) {

        // Only the new node set is passed on. The previous, added, updated and removed arguments
        // are not used.
        Collection<RosterEntry> nodes = newNodes.values();

        for (StateMachine sm : stateMachines)
            sm.nodesChanged(nodes);
    }

    /*
     * Passes the new roles to each instance controlled by this manager.
     */
    @Override
    public void rolesChanged(List<RosterEntry> newRoles, List<RosterEntry> previousRoles, List<RosterEntry> added,
            List<RosterEntry> removed, List<RosterEntry> updated) {

        // Notify all instances (e.g. nodes) that roles have changed
        for (StateMachine sm : stateMachines)
            sm.rolesChanged(newRoles);
    }

    /**
     * Adds the given task to the underlying state machine for processing by the given actor.
     *
     * @param actor  the actor that will process the given task
     * @param task   the unit of work to be processed by the actor
     */
    public void schedule(Actor actor, Runnable task) {

        StateMachine sm = getStateMachine(actor);

        // A task for an actor that was never added to this manager is dropped without notice.
        if (sm != null)
            sm.schedule(task);
    }

    /**
     * Returns the state machine corresponding to the given actor.
     *
     * @param actor
     * @return StateMachine, or null if none belongs to the actor
     */
    private StateMachine getStateMachine(Actor actor) {

        // Matches by identity, not equals.
        for (StateMachine sm : stateMachines)
            if (sm.getActor() == actor)
                return sm;

        return null;
    }

    /**
     * @return a collection of the actors for each state machine in the manager
     */
    public List<Actor> getActors() {
        // Returns the internal list itself; changes made through it are not reflected in
        // stateMachines.
        return actors;
    }

}
