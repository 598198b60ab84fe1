/*
 * Routes monitoring data into three handlers. Roster callbacks become STATE entries for the
 * StateHandler, while bulletin board values and direct calls are split between the MetadataHandler
 * (objects carrying "metadata") and the MetricHandler (objects carrying "content" or "type").
 * setupStateHandler may run alone, but init must run before any metric or metadata data is
 * accepted. init subscribes each stored roster name and replays the last roster report. The
 * handlers and the roster list are static, so all instances share them; shutdown closes the
 * handlers and raises isShutdown, which the roster callbacks check under shutdownLock.
 */
package com.ibm.maestro.monitor.core;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterListener;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.i18n.I18NUtils;
import com.ibm.maestro.monitor.leader.IDataHandler;
import com.ibm.maestro.monitor.leader.MetadataHandler;
import com.ibm.maestro.monitor.leader.MetricHandler;
import com.ibm.maestro.monitor.leader.StateHandler;
import com.ibm.maestro.monitor.util.BBSONUtil;
import com.ibm.maestro.monitor.util.JSONUtil;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscription;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionEvents;
import com.ibm.wsspi.hamanager.bboard.SubjectValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects monitoring data from roster changes and bulletin board
 * subscriptions and passes it on to the metric, metadata and state handlers.
 */
public class MetricCollector implements SubjectSubscriptionEvents, RosterListener {

	private static final String CLASS_NAME = MetricCollector.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.maestro.monitor.i18n.CWZMOMessages");

	private static List<String> deploymentRoster = null;
	private volatile boolean isInit = false;
	private static MetricHandler metricHandler = null;
	private static MetadataHandler metadataHandler = null;
	private static StateHandler stateHandler = null;
	/**
	 * Written and read under shutdownLock, so a roster callback that is looping over entries sees
	 * a shutdown between two entries and stops.
	 */
	private volatile Boolean isShutdown = false;
	private final Object shutdownLock = new Object();
	/** The nodes of the roster's last report, taken in again by init. */
	private volatile Map<String, RosterEntry> rosterNodes = null;

	/**
	 * Each construction replaces the shared static list with a new empty synchronized list.
	 */
	public MetricCollector() {
		deploymentRoster = Collections
				.synchronizedList(new ArrayList<String>());
	}

	/**
	 * Creates the StateHandler only while the static field is null, so a second call, or the call
	 * from init, keeps the existing handler and does not register the listener again.
	 */
	public void setupStateHandler() {
		if (stateHandler == null) {
			logger.logp(Level.INFO, CLASS_NAME, "setupStateHandler",
					"CWZMO0002I", "StateHandler");
			stateHandler = new StateHandler();
			stateHandler.init();
			// If we don't have a roster service, we won't have anyone to listen
			// from
			if (MonitorAgent.instance().getAgentService() != null)
				MonitorAgent.instance().getAgentService().addRosterListener(this);
		}
	}

	/**
	 * isInit is set only after the subscriptions are made, so updated ignores values that arrive
	 * during this. takeInRosterNodes runs last, after isShutdown is cleared, because nodesChanged
	 * returns at once while isShutdown is still true from an earlier shutdown.
	 */
	public synchronized void init(IMetricService metricService) {
		if (!isInit) {
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0002I",
					"MetadataHandler");
			metadataHandler = new MetadataHandler();
			metadataHandler.init();
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0002I",
					"MetricHandler");
			metricHandler = new MetricHandler(metricService);
			metricHandler.init();
			setupStateHandler();
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0026I");
			for (String roster : deploymentRoster)
				subscribeRoster(roster);
			isInit = true;
			isShutdown = false;
			takeInRosterNodes();
		}
	}

	/**
	 * isShutdown is raised first so running roster callbacks stop before the StateHandler is
	 * closed. The StateHandler is closed even if init never ran, since setupStateHandler can
	 * create it alone; the other two handlers exist only after init.
	 */
	public synchronized void shutdown() {
		synchronized (shutdownLock) {
			isShutdown = true;
		}
		if (stateHandler != null) {
			logger.logp(Level.INFO, CLASS_NAME, "shutdown", "CWZMO0012I",
					"StateHandler");
			stateHandler.close();
			stateHandler = null;
		}
		if (isInit) {
			isInit = false;
			if (metricHandler != null) {
				logger.logp(Level.INFO, CLASS_NAME, "shutdown", "CWZMO0012I",
						"MetricHandler");
				metricHandler.close();
				metricHandler = null;

			}
			if (metadataHandler != null) {
				logger.logp(Level.INFO, CLASS_NAME, "shutdown", "CWZMO0012I",
						"MetadataHandler");
				metadataHandler.close();
				metadataHandler = null;
			}
		}
	}

	public synchronized boolean isStarted() {
		return isInit;
	}

	/**
	 * Returns null before init and after shutdown. The same holds for the two getters below, even
	 * when the StateHandler itself already exists.
	 */
	public IDataHandler getMetricHandler() {
		if (isInit)
			return metricHandler;
		else
			return null;
	}

	public IDataHandler getMetadataHandler() {
		if (isInit)
			return metadataHandler;
		else
			return null;
	}

	public IDataHandler getStateHandler() {
		if (isInit)
			return stateHandler;
		else
			return null;
	}

	/**
	 * Null and already-known names are ignored. Before init the name is only stored, and init
	 * subscribes it later; after init it is subscribed at once and the last roster report is
	 * replayed.
	 */
	public synchronized void addRoster(String rosterName) {
		if (rosterName == null)
			return;
		if (!deploymentRoster.contains(rosterName)) {
			deploymentRoster.add(rosterName);
			// After init, you still need to process events. So, setup subscriptions
			if (isInit) {
				logger.logp(Level.INFO, CLASS_NAME, "addRoster", "CWZMO0026I");
				subscribeRoster(rosterName);
				takeInRosterNodes();
			}
		}
	}

	/**
	 * Before init, only the StateHandler forgets the name. For example, removed("web1", null)
	 * after init drops web1 from the list and from all three handlers and leaves roles alone.
	 */
	public synchronized void removed(String serverName, String roleName) {
		if (stateHandler == null || isShutdown)
			return;
		if (serverName != null) {
			deploymentRoster.remove(serverName);
			stateHandler.removeServer(serverName);
			if (isInit) {
				metadataHandler.removeServer(serverName);
				metricHandler.removeServer(serverName);
			}
		}
		if (roleName != null) {
			deploymentRoster.remove(roleName);
			stateHandler.removeRole(roleName);
			if (isInit) {
				metadataHandler.removeRole(roleName);
				metricHandler.removeRole(roleName);
			}
		}
	}

	/**
	 * Not synchronized (the list is): the state cache asks this while its StateHandler is locked, and
	 * init and addRoster lock this collector and then the StateHandler when they take in the roster.
	 */
	public boolean isRosterRegistered(String roster) {
		return (deploymentRoster.contains(roster));
	}

	/**
	 * A node's state is cached only after init and once its name is in the roster (getStateHandler
	 * is null before init; CacheHandler skips a server not in the roster), its metrics only while it
	 * is RUNNING, and the roster reports a node again only when it changes. So the roster's last
	 * report is taken in again at init and when a name is added after it (a reboot: the nodes may
	 * be RUNNING before this agent is master).
	 */
	private void takeInRosterNodes() {
		if (rosterNodes != null)
			nodesChanged(rosterNodes, null, null, null, null);
	}

	private void subscribeRoster(String rosterName) {
		SubjectInfo info = BBSONUtil
				.createSubject(getSubjectNameFromRoster(rosterName));
		BBSONUtil.subscribe(info, this);
	}

	/**
	 * The report is stored before the shutdown check, so a report that arrives while shut down is
	 * still replayed by the next init. Every node in the report gets a STATE entry built from its
	 * "status" field, and all entries share one timestamp.
	 */
	@Override
	public void nodesChanged(Map<String, RosterEntry> newNodes,
			Map<String, RosterEntry> oldNodes, List<RosterEntry> added,
			List<RosterEntry> updated, List<RosterEntry> removed) {
		rosterNodes = newNodes;
		StateHandler handler;
		synchronized (shutdownLock) {
			handler = stateHandler;
			if (isShutdown || handler == null)
				return;
		}

		long roster_timestamp = System.currentTimeMillis();

		for (Iterator<Map.Entry<String, RosterEntry>> iter = newNodes
				.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, RosterEntry> e = iter.next();
			String servername = e.getKey();

			RosterEntry re = e.getValue();
			JSONObject jo = re.asJSONObject();
			String state = jo.get("status").toString();
			JSONObject stateValue = StateHandler.createMetric(servername, null, state);
			JSONObject stateMetric = StateHandler.createWrappedMetric(stateValue, servername, null, null, roster_timestamp);

			logger.logp(Level.INFO, CLASS_NAME, "nodesChanged",
					I18NUtils.format("CWZMO0425I", servername, state));

			handler.update(stateMetric, servername, null, null,
					"STATE");
			synchronized (shutdownLock) {
				if (isShutdown)
					return;
			}
		}

	}

	/**
	 * Unlike nodesChanged, this keeps no copy of the report, so role states are not replayed at
	 * init. The "master" role is skipped, and each other role's server name comes from
	 * StateHandler.getServerNameFromRoleName.
	 */
	@Override
	public void rolesChanged(List<RosterEntry> newRoles,
			List<RosterEntry> oldRoles, List<RosterEntry> added,
			List<RosterEntry> removed, List<RosterEntry> updated) {
		StateHandler handler;
		synchronized (shutdownLock) {
			handler = stateHandler;
			if (isShutdown || handler == null)
				return;
		}

		long roster_timestamp = System.currentTimeMillis();

		if (newRoles != null) {
			for (Iterator<RosterEntry> iter = newRoles.iterator(); iter.hasNext();) {
				RosterEntry re = iter.next();

				JSONObject jo = re.asJSONObject();
				String rolename = jo.get("name")
						.toString();
				if ("master".equals(rolename))
					continue;
				String servername = StateHandler.getServerNameFromRoleName(rolename);

				String state = jo.get("status")
						.toString();
				JSONObject stateValue = StateHandler.createMetric(null, rolename, state);
				JSONObject stateMetric  = StateHandler.createWrappedMetric(stateValue, servername, rolename, null, roster_timestamp);

				logger.logp(Level.INFO, CLASS_NAME, "rolesChanged",
						I18NUtils.format("CWZMO0426I", rolename, state));

				handler.update(stateMetric, servername , rolename, null,
						"STATE");
				synchronized (shutdownLock) {
					if (isShutdown)
						return;
				}
			}
		}

	}

	/**
	 * An empty or unparsable value ends the whole batch, so the values after it in svs are not
	 * processed. Any exception is logged here and not passed back to the bulletin board caller.
	 */
	@Override
	@FFDCIgnore(value = { IOException.class })
	public void updated(SubjectSubscription ss, SubjectValue[] svs) {
		ByteArrayInputStream bais = null;
		// don't do anything if we haven't been started.
		if (!isInit)
			return;
		try {
			for (SubjectValue sv : svs) {
				JSONObject fromBBSON = JSONUtil.toJSON(sv.getValues());
				if (fromBBSON == null || fromBBSON.size() == 0) {
					// no data?
					logger.logp(Level.WARNING, CLASS_NAME, "updated", "CWZMO0027W");
					return;
				}
				else {
					if (logger.isLoggable(Level.FINEST))
						logger.logp(Level.FINEST, CLASS_NAME, "updated", "subject value = " + sv + ", fromBBSON = " + fromBBSON);
				}

				// Array payloads are split into their individual entries
				if (fromBBSON.get("type") != null &&
						"array"
						.equals(fromBBSON.get("type")
								.toString())) {
					updateWithArray(fromBBSON);
				} else {
					update(fromBBSON);
				}
			}
		} catch (Exception e) {// protect listener.
			logger.logp(Level.SEVERE, CLASS_NAME, "updated", "CWZMO0028E", e);
		} finally {
			try {
				if (bais != null) {
					bais.close();
					bais = null;
				}
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Copies the shared "metadata" array into each element of "array" before passing it on. For
	 * example, three elements plus metadata give three update calls, and each of them reaches the
	 * MetadataHandler.
	 */
	public void updateWithArray(JSONObject fromBBSON) {

		if (isInit && fromBBSON != null && fromBBSON.size() != 0) {
			JSONArray metadataArray = (JSONArray) fromBBSON
					.get("metadata");
			JSONArray metricArray = (JSONArray) fromBBSON
					.get("array");

			for (int i = 0; i < metricArray.size(); i++) {
				JSONObject entryFromBBSON = (JSONObject) metricArray.get(i);
				if (metadataArray != null)
					entryFromBBSON.put(
							"metadata",
							metadataArray);

				update(entryFromBBSON);
			}
		}
	}

	/**
	 * One object can reach both handlers. An object that has none of "metadata", "content" or
	 * "type" is dropped.
	 */
	public void update(JSONObject fromBBSON) {

		if (isInit && fromBBSON != null && fromBBSON.size() != 0) {
			if (fromBBSON
					.get("metadata") != null)
				metadataHandler.update(fromBBSON);
			if (fromBBSON
					.get("content") != null
					|| fromBBSON
							.get("type") != null)
				metricHandler.update(fromBBSON);
		}
	}

	/**
	 * Host, role, private IP and category are passed separately instead of being read from a
	 * wrapper object. A null or empty part is skipped, so only the other handler is called.
	 */
	public void updateUnwrapped(JSONObject meta, JSONObject metric,
			String host, String roleName, String privateIP, String metricCategory) {
		if (isInit == false)
			return;

		if (meta != null && meta.size() > 0) {
			metadataHandler.update(meta, host, roleName, privateIP, metricCategory);
		}
		if (metric != null && metric.size() > 0) {
			metricHandler.update(metric, host, roleName, privateIP, metricCategory);
		}
	}

	/**
	 * Builds the bulletin board subject for a roster name, for example "web" gives "monitor:web".
	 */
	private String getSubjectNameFromRoster(String roster) {
		return "monitor:" + roster;
	}

	@SuppressWarnings("unused")
	private String getRosterNameFromSubject(String subject) {
		// Keeps the text after the last colon, so "monitor:web" gives back "web".
		String[] temp = subject.split(":");
		String roster = temp[temp.length - 1];
		return roster;
	}

}
