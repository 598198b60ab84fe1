package com.ibm.maestro.agent.role;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.cmd.PythonScript;
import com.ibm.maestro.agent.role.state.Action;
import com.ibm.maestro.agent.role.state.ErrorState;
import com.ibm.maestro.agent.role.state.State;
import com.ibm.maestro.agent.role.state.Transition;
import com.ibm.maestro.agent.role.state.TransitionTable;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for anything driven by a state machine. The deployment status (state) is kept apart from
 * the state-machine position (currentState and desiredState). The status goes to the roster entry
 * under "status" and the position under "state".
 */
public abstract class Actor implements Instance, RoleAware {

    private static final String CLASS_NAME = Actor.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

    protected RosterEntry rosterEntry;
    protected com.ibm.maestro.deployment.Role.State state = com.ibm.maestro.deployment.Role.State.UNKNOWN;
    protected State currentState;
    protected State desiredState;
    protected File logDir;
    protected StateMachine sm;

    /** Serialization version identifier. */
    static final long serialVersionUID = -4457990934049552089L;

    public Actor(RosterEntry entry) {
        rosterEntry = entry;
        // rosterEntry must be assigned first, because getName reads it. AgentImpl.instance() must
        // already exist when an actor is built.
        logDir = new File( AgentImpl.instance().getLogsDirectory(), getName() );
    }

    public RosterEntry getRosterEntry() {
        return rosterEntry;
    }

    public void setDesiredState(State state) {
        desiredState = state;
        logger.logp(Level.FINE, CLASS_NAME, "setDesiredState", toString());
    }

    public void setCurrentState(State nextState) {
        currentState = nextState;
        // nextState must not be null. The roster copy is kept in step with the field.
        rosterEntry.setData("state", nextState.getName());
    }

    public State getCurrentState() {
        return currentState;
    }

    public State getDesiredState() {
        return desiredState;
    }

    public void setState(com.ibm.maestro.deployment.Role.State status) {
        state = status;
        rosterEntry.setData("status", status.name());
        logger.logp(Level.INFO, CLASS_NAME, "setStatus", "STATUS_SET_TO", new Object[] { rosterEntry.getName(), status });
    }

    public com.ibm.maestro.deployment.Role.State getState() {
        return state;
    }

    /*
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( rosterEntry.getName() )
                .append("[status=").append( state.name() )
                .append(" | desired=").append( getDesiredState() )
                .append(" | actual=").append( getCurrentState() )
                .append(']');
        return sb.toString();
    }

///////////////////////////////////////////////
// Subclasses supply the transition table and may override the defaults below...
///////////////////////////////////////////////
    public abstract TransitionTable getTransitions();

    /*
     *
     * @see com.ibm.maestro.agent.role.RoleAware#rolesChanged(java.util.List)
     */
    @Override
    public void rolesChanged(List<RosterEntry> roster) throws Exception {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for install
     */
    @Override
    public void install() throws Exception {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for configure
     */
    @Override
    public void configure() throws Exception {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for start
     */
    @Override
    public void start() throws Exception {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for stop
     */
    @Override
    public void stop() throws Exception {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for terminate
     */
    public void terminate() {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for destroy
     */
    public void destroy() {
        // no-op; overridden in subclasses where needed
    }

    /*
     * Default implementation for error
     */
    public void error() {
        // no-op; overridden in subclasses where needed
    }

    /*
     * @return the unique name for this instance
     */
    public String getName() {
        return rosterEntry.getName();
    }

    /*
     * Transitions the "state" of this instance as defined by the transitionTable
     *
     * 1.   Calls nextTransition() to calculate the correct state transition.
     * 2.   If the next transition is null, no further action is necessary and method returns false.
     * 3.   If not null then get the "toState" for this transition and exit the current state.
     * 4.   If the transition action is not null, run it.
     * 5.   Make the transition to the next state and call enter() of new state.
     *
     * If exiting the current state or running the action throws an exception, the error state
     * is entered instead and the method still returns true.
     *
     * @return boolean true if transition was made, false if no valid transition exists
     */
    public boolean transition(Object data) {

        boolean transitioned = false;
        State currentState = getCurrentState();
        TransitionTable tt = getTransitions();
        Transition transition = tt.nextTransition(currentState, this, data);

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "transition", "Transitioning {0} via {1}", new Object[] {this, transition});
        }

        if (transition != null) {

            State toState = transition.toState();

            try {

                // A null current state means the actor was never entered, so there is nothing to
                // exit.
                if (currentState != null)
                    currentState.exit(this);

                Action action = transition.getAction();
                if (action != null)
                    action.run(this);

            } catch (Exception e) {
                // A failure in exit or in the action still counts as a transition. toState becomes
                // the error state, it is entered, and true is returned.
                FFDCFilter.processException(e, "com.ibm.maestro.agent.role.Actor", "144", this, new Object[] { data });
                toState = ErrorState.instance;
            }

            enter(toState);
            transitioned = true;
        }

        return transitioned;
    }

    /*
     * Enters the toState and performs any necessary entry actions.
     *
     */
    public void enter(State toState) {

        State currentState = getCurrentState();

        // currentState is null on the first entry made by ActorManager.add.
        logger.logp(Level.INFO, CLASS_NAME, "enter", "LEAVING_STATE1_STATE2", new Object[] { getName() , currentState, toState });

        // Setting the state first means the roster shows the new state even if its enter then
        // throws.
        try {
            setCurrentState(toState);   // Must set the current state before calling enter.
            toState.enter(this);

        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.agent.role.Actor", "164", this, new Object[] { toState });
            // ErrorState.instance.enter must not throw, since a failure there comes back into this
            // method again.
            enter(ErrorState.instance);
        }

        // Reports the state actually reached, which is the error state if entry failed.
        logger.logp(Level.INFO, CLASS_NAME, "enter", "ENTERED_STATE", new Object[] { getName(), getCurrentState() });
    }

    /*
     * This is the method that runs the given script.
     *
     * @param scriptFile
     * @param scriptParms
     */
    protected void runScript(File scriptFile, JSONObject scriptParms) throws Exception {
        PythonScript.invoke(scriptFile, scriptParms, logDir, rosterEntry.getName() );
    }
}
