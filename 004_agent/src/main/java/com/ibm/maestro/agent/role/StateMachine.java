/*
 * Funnels changes to an actor's desired state, roles, nodes and queued tasks onto a single
 * background worker taken from the agent's "StateMachine" executor. Callers store the newest value
 * under this object's monitor and call queue, which submits run only when no worker is registered.
 * run swaps every pending field out to null, runs tasks first, then applies the state, roles and
 * nodes, and loops until one pass finds all four empty. A newer state, role list or node set
 * replaces an unprocessed older one, while tasks accumulate.
 */
package com.ibm.maestro.agent.role;

import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.role.state.ErrorState;
import com.ibm.maestro.agent.role.state.State;
import com.ibm.maestro.agent.role.state.TerminatedState;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A local state machine that provides a separate thread to execute state transitions.
 * The desired state, the roles, the nodes and scheduled tasks can be changed at any time
 * and are processed asynchronously by the state machine's thread.
 */
class StateMachine implements Runnable, RoleAware, NodeAware {
	private static final String CLASS_NAME = StateMachine.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.agent.i18n.agentmessages");

	/**
	 * Non-null while a worker is submitted or running; run clears it under the monitor once
	 * nothing is pending, so the next queue call submits a fresh worker.
	 */
	private Future<?> eventProcessor = null;

	private final Actor actor;
	private final NodeAware nodeAware;

	private State desiredState;
	private List<RosterEntry> roles;
	private Collection<RosterEntry> nodes;
	private ArrayList<Runnable> tasks;

	static final long serialVersionUID = 3345388333822285400L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public StateMachine(final Actor actor) {
		this.actor = actor;
		actor.sm = this;
		// nodeAware stays null for actors that are not NodeAware; nodesChanged then drops updates,
		// so run never reaches nodeAware.nodesChanged with a null target.
		if (actor instanceof NodeAware) {
			nodeAware = (NodeAware) actor;
		}
		else {
			nodeAware = null;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	void setDesiredState(final State state, boolean wait) {
		final Future<?> future;
		synchronized (this) {
			// Once a final desired state is recorded, a later non-final request is logged and
			// ignored; only TerminatedState.instance gets past that check.
			if (state != TerminatedState.instance && desiredState != null
					&& desiredState.isFinal() && !state.isFinal()) {
				logger.logp(Level.INFO, CLASS_NAME, "setDesiredState",
						"NOT_CHANGING_DESIRED_STATE_FROM_TO_FOR", new Object[] { actor.toString(),
								desiredState, state });
				return;
			}

			desiredState = state;
			logger.logp(Level.INFO, CLASS_NAME, "setDesiredState", "DESIRED_STATE_SET_FOR",
					new Object[] { actor.toString(), state });
			// The returned future belongs to the worker, so waiting on it lasts until the worker
			// has drained every pending change, not only this state.
			future = queue();
		}

		// An interrupt keeps the loop waiting; cancellation or a failure inside the worker ends
		// the wait.
		while (wait) {
			try {
				future.get();
				wait = false;
			}
			catch (final InterruptedException e) {
				// ignore
				FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine", "74",
						this, new Object[] { state, wait });
			}
			catch (final CancellationException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine", "75",
						this, new Object[] { state, wait });
				wait = false;
			}
			catch (final ExecutionException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine", "77",
						this, new Object[] { state, wait });
				wait = false;
			}
		}
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public synchronized void rolesChanged(final List<RosterEntry> newRoles) {
		roles = newRoles;
		queue();
	}

	/**
	 * Lets the actor transition repeatedly until no further transition happens, and posts
	 * the local roster if anything changed.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void transition(Object data) {
		boolean changed = false;
		final long before = actor.getRosterEntry().getVersion();

		boolean transitioned;
		do {
			transitioned = false;

			transitioned |= actor.transition(data);
			if (transitioned) {
				changed = true;
			}

			// Only the first actor.transition call receives the data; later rounds pass null.
			data = null;
		}
		while (transitioned);
		
		final long after = actor.getRosterEntry().getVersion();
		// A roster version change counts as a change even when no call reported a transition.
		changed |= before != after;

		if (changed) {
			AgentImpl.instance().getLocalRoster().updatePost();
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	synchronized Future<?> queue() {
		if (eventProcessor == null) {
			eventProcessor = AgentImpl.instance()
					.getExecutorService("StateMachine").submit(this);
		}
		return eventProcessor;
	}

	/**
	 * Once the state machine is executing, we don't hold any locks. If a lock were held, we
	 * might cause the system to hang. As a general rule we must be very very careful to make
	 * sure that a lock is not held when any of the synchronized methods in this class are
	 * called, particularly when a transition is called.
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void run() {
		try {
			while (true) {
				// capture the transition goals
				final State nextState;
				final List<RosterEntry> nextRoles;
				final Collection<RosterEntry> nextNodes;
				final List<Runnable> nextTasks;

				// Taking and clearing all fields inside one block lets updates that arrive during
				// processing be picked up by the next loop pass.
				synchronized (this) {
					nextState = desiredState;
					desiredState = null;
					nextRoles = roles;
					roles = null;
					nextNodes = nodes;
					nodes = null;
					nextTasks = tasks;
					tasks = null;

					if (nextState == null && nextRoles == null && nextNodes == null
							&& nextTasks == null) {
						// done
						eventProcessor = null;
						return;
					}
				}

				if (nextTasks != null) {
					try {
						for (final Runnable r : nextTasks) {
							r.run();
						}
					}
					catch (final Exception e) {
						FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine",
								"153", this, new Object[] {});
						// wait is false because this runs on the worker itself, and waiting on its
						// own future would never return; any remaining tasks in the batch are
						// skipped.
						setDesiredState(ErrorState.instance, false);
					}
				}

				if (nextState != null) {
					State curDesiredState = actor.getDesiredState();
					// An actor already heading for TerminatedState.instance keeps that goal, and
					// the queued state is dropped.
					if (curDesiredState != TerminatedState.instance) {
						curDesiredState = nextState;
					}
					actor.setDesiredState(curDesiredState);
					transition(curDesiredState);
				}

				if (nextRoles != null) {
					// The actor transitions with the new roles before it is told of them.
					transition(nextRoles);

					try {
						actor.rolesChanged(nextRoles);
					}
					catch (final Exception e) {
						FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine",
								"173", this, new Object[] {});
						setDesiredState(ErrorState.instance, false);
					}
				}

				if (nextNodes != null) {
					transition(nextNodes);

					try {
						nodeAware.nodesChanged(nextNodes);
					}
					catch (final Exception e) {
						FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine",
								"182", this, new Object[] {});
						setDesiredState(ErrorState.instance, false);
					}
				}
			}
		}
		catch (final Throwable e) {
			FFDCFilter.processException(e, "com.ibm.maestro.agent.role.StateMachine", "187", this,
					new Object[] {});
			final Throwable t = e;
			logger.logp(Level.SEVERE, CLASS_NAME, "call", "UNHANDLED_EXCEPTION", t);
			synchronized (this) {
				// After an unexpected failure, a new worker is submitted only if more changes are
				// pending; values already taken in the failed pass are not restored.
				eventProcessor = null;
				if (desiredState != null || roles != null || nodes != null || tasks != null) {
					queue();
				}
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Actor getActor() {
		return actor;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public synchronized void nodesChanged(final Collection<RosterEntry> newNodes) {
		if (nodeAware != null) {
			nodes = newNodes;
			queue();
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public synchronized void schedule(final Runnable r) {
		if (tasks == null) {
			// The list is created lazily, because run treats null as no pending tasks.
			tasks = new ArrayList<Runnable>(3);
		}
		tasks.add(r);
		queue();
	}
}
