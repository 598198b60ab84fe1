/*
 * Tracks role status from roster updates and notifies subscribed handlers when every role in their
 * watched group reaches RUNNING or TERMINATED. Callers subscribe a handler for one event with a
 * list of role names. Each rolesChanged call first refreshes the shared InnerDepolymentStatus from
 * the new roster, then scans all subscriptions and calls rolesRunning or rolesTerminated on each
 * handler whose group fully matches. Subscribing also checks the current status right away, so a
 * group that already matches is reported without waiting for a roster change. In mode 1 a
 * RoleStatusChangeSimulator is started for each subscription.
 */
package com.ibm.maestro.autoscaling.event;

import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.autoscaling.i18n.I18NMessages;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.autoscaling.local.RoleStatusChangeSimulator;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleStatusListener implements RosterListener {
	private static final String COPYRIGHT = "(C) COPYRIGHT Example Vendor Ltd., 2010, 2011. "
			+ "All Rights Reserved. Licensed Materials - Property of Example Vendor. "
			+ "US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";
	
	private static final String CLASS_NAME = RoleStatusListener.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, I18NMessages.TR_RESOURCE_BUNDLE);

	/**
	 * Each key is a one-entry map from handler to event name, so two subscriptions share a key
	 * only when both the handler and the event string are equal under map equality; the value is
	 * the watched role group.
	 */
	private Map<Map<IRoleStatusEvents, String>, List<String>> eventHandlerSet = new HashMap<Map<IRoleStatusEvents, String>, List<String>>();
	/**
	 * Holds the shared instance from getInstance, but the constructor is public, so other
	 * instances with their own subscriptions can still exist.
	 */
	private static RoleStatusListener listener = null;
	private InnerDepolymentStatus deploymentStatus = new InnerDepolymentStatus();

	static final long serialVersionUID = -1458793370430281639L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RoleStatusListener() {
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static RoleStatusListener getInstance() {
		// The instance is created on the first call, and later calls return that same object.
		if (listener == null) {
			listener = new RoleStatusListener();
		}
		return listener;
	}

	/**
	 * the eventHandler will receive certain event notification when the status of all these roles reach to the designated one
	 * 
	 * @param roleSet
	 * @param eventHandler
	 * @param event can be RUNNING or TERMINATED
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void subscribeRoleEventHandler(List<String> roleSet,
			IRoleStatusEvents eventHandler, String event) {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "subscribeRoleEventHandler", "Auto-scaling subscribe " + event + " event for " + roleSet.toString());
        }
		// An empty role list stores nothing and sends no notification.
		if (roleSet.size() == 0)
			return;
		Map<IRoleStatusEvents, String> key = new HashMap<IRoleStatusEvents, String>();
		key.put(eventHandler, event);
		// A repeat of the same handler and event logs a warning but still goes on to replace the
		// earlier role group.
		if (eventHandlerSet.containsKey(key)){
			 logger.logp(Level.WARNING, CLASS_NAME, "subscribeRoleEventHandler", "CWZMO1200W", event); 
		}
		eventHandlerSet.put(key, roleSet);

		//If simulator mode (1) is enabled, simulate the status changes of the roles in roleSet
		if (ENV.getMode() == 1) {
			new RoleStatusChangeSimulator(this, roleSet).start();
		}
		
		//We need to inform right away if the status of existing roles meet the interest
		if (getDepolymentStatus().isGroupRolesAllinStatus(roleSet, event)) {
			if (event.equalsIgnoreCase(InnerDepolymentStatus.RUNNING))
				eventHandler.rolesRunning();
			else
				if (event.equalsIgnoreCase(InnerDepolymentStatus.TERMINATED))
					eventHandler.rolesTerminated();
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unsubscribeRoleEventHandler(IRoleStatusEvents eventHandler,
			String event) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "unsubscribeRoleEventHandler()",
					"Auto-scaling unsubscribe " + event + " event");
		}
		Map<IRoleStatusEvents, String> key = new HashMap<IRoleStatusEvents, String>();
		key.put(eventHandler, event);
		// Removing a pair that was never subscribed only logs a warning.
		if (!eventHandlerSet.containsKey(key)){
			logger.logp(Level.WARNING, CLASS_NAME, "unsubscribeRoleEventHandler()",
				"CWZMO1201W", event);
		}else
			eventHandlerSet.remove(key);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void nodesChanged(Map<String, RosterEntry> newNodes,
			Map<String, RosterEntry> previousNodes, List<RosterEntry> added,
			List<RosterEntry> updated, List<RosterEntry> nodesRemoved) {
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public void rolesChanged(List<RosterEntry> newRoster,
			List<RosterEntry> previousRoster,
			List<RosterEntry> added,
			List<RosterEntry> removed,
			List<RosterEntry> updated) {
		//get newest roles status first.
		getDepolymentStatus().setAllRolesStatus(newRoster);
		// Status must be updated before the scan so matches are judged against the new roster. Any
		// subscription that still matches is notified again on every roster change, because
		// nothing is removed after notifying.
		examEventHandlers();
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private InnerDepolymentStatus getDepolymentStatus() {
		return deploymentStatus;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void examEventHandlers() {

		if (eventHandlerSet.size() == 0)
			return;
		List<IRoleStatusEvents> handlers = null;
		// Handlers waiting for RUNNING are called before those waiting for TERMINATED.
		handlers = getEventHandlersHavingStatus(InnerDepolymentStatus.RUNNING);
		for (IRoleStatusEvents handler : handlers) {
			handler.rolesRunning();
		}
		
		handlers = getEventHandlersHavingStatus(InnerDepolymentStatus.TERMINATED);
		for (IRoleStatusEvents handler : handlers) {
			handler.rolesTerminated();
		}

	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private List<IRoleStatusEvents> getEventHandlersHavingStatus(String status) {
		List<IRoleStatusEvents> handlers = new ArrayList<IRoleStatusEvents>();
		
		Iterator<Entry<Map<IRoleStatusEvents, String>, List<String>>> iter = eventHandlerSet
		.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Map<IRoleStatusEvents, String>, List<String>> handlerEntry = iter.next();
			
			//parse eventhandler from key
			Map<IRoleStatusEvents, String> key = handlerEntry.getKey();
			Iterator<Entry<IRoleStatusEvents, String>> keypair = key
					.entrySet().iterator();
			// Reads the key's first entry, which is its only one, because
			// subscribeRoleEventHandler builds each key with a single put.
			Entry<IRoleStatusEvents, String> keypairentry = keypair.next();
			IRoleStatusEvents eventhandle = keypairentry
					.getKey();
			String eventstatus = keypairentry.getValue();
			
			//parse roles names from value
			List<String> rolesname = handlerEntry.getValue();
			
			// For example, a subscription stored as ("running", [a, b]) matches the status RUNNING
			// here because of the case-insensitive compare. It is then added only if
			// isGroupRolesAllinStatus reports both a and b in "running".
			if (eventstatus.equalsIgnoreCase(status) && getDepolymentStatus().isGroupRolesAllinStatus(rolesname, eventstatus)) {
				handlers.add(eventhandle);
			}
			
		}
		
		return handlers;
	}


	
}
