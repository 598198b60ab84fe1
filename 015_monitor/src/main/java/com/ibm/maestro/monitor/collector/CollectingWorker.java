/*
 * Runs one metrics collector as a polling thread and forwards each sample it gets through a
 * MetricSender. init() must succeed before start(): it creates a collector instance from the
 * "config" object, reads the server name and private IP from the monitor agent's node info, then
 * fetches the metadata and update interval and picks a sender keyed by role or else by node. run()
 * then loops while both isRunning and isInit are true. Each pass pulls metrics, adds the node
 * fields and metadata, posts them, and sleeps for the interval minus the time the pull took.
 * terminate() clears both flags and shuts the sender down.
 */
package com.ibm.maestro.monitor.collector;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.maestro.monitor.collector.sender.MetricSender;
import com.ibm.maestro.monitor.collector.sender.SenderCreationException;
import com.ibm.maestro.monitor.collector.sender.SenderFactory;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectingWorker extends Thread {

	private final static String COPYRIGHT = "(C) COPYRIGHT Example " +
		"Software Corp., 2010, 2011. All Rights Reserved. Licensed " +
		"Materials - Property of Example Software Corp. Use, duplication " +
		"or disclosure restricted by contract with Example Software Corp.";

	private static final String CLASS_NAME = 
		CollectingWorker.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(
		CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

	/**
	 * Both the fallback and the minimum poll interval, in seconds; init raises any smaller
	 * update_interval to this value.
	 */
	private static final long DEFAULT_INTERVAL = 15L;

	private ICollectorService collectorSrv;
	private long interval = DEFAULT_INTERVAL;
	/**
	 * Both flags are volatile so that a write from another thread, such as through terminate, is
	 * seen by the loop in run.
	 */
	private volatile boolean isInit = false;
	private volatile boolean isRunning = false;

	private String collectorName; // collector type
	private String uniqueId; // been assigned by collector service

	private String serverName;
	private String privateIP;


	/**
	 * Chosen in init by role or else by node, and set to null again by terminate.
	 */
	private MetricSender sender;

	/* collector configuration information e.g.
		{
			"collector": "collector_type_name",
			"config": {
				"flag1": false,
				"switch2": "this flag is on or off"
			}
		}
		Note: 1. can not be null
			  2. "config" item maybe null too
	*/
	private JSONObject collectorInfo; 

	/* extra metadata from collector setup e.g.
		{
			"collector": "generic-jmx",
			"update_interval": 30, // in seconds;
			"metadata": [
					{"metric_name": "heap_used", "units": "bytes"},
					{"metric_name": "threadcount", "units": "count"}
			]
		}
		Note: i. can not be null
			 ii. "metadata" array must present
	*/
	private JSONArray metadata;

	static final long serialVersionUID = -8295976665871964243L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public CollectingWorker(ICollectorService collector, JSONObject collectorInfo) {
		this.collectorSrv = collector;
		this.collectorInfo = collectorInfo;
	}

	/* get update_interval and set metadata successfully during init */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean init() {
		// Once init has succeeded, later calls return true at once. Every failure path returns
		// false and leaves isInit false, so a later call starts over and calls create on the
		// collector service again.
		if(isInit) {
			return isInit;
		}
		if(collectorSrv == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0200E", 
				"ICollectorService");
			return isInit;
		}
		if(collectorInfo == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0200E", 
				"JSONObject");
			return isInit;
		}
		collectorName = (String)collectorInfo.get("collector");

		JSONObject config = null;
		try {
			// A "config" value that is not a JSONObject fails the cast and aborts init. A missing
			// or empty one only logs a warning and is still passed to create.
			config = (JSONObject)collectorInfo.get("config");
		} catch(Exception e) {
			FFDCFilter.processException(e, 
				"com.ibm.maestro.monitor.collector.CollectingWorker", "77", this, 
				new Object[0]);
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0201E",
				collectorName);
			return isInit;
		}
		if(config == null || config.size() == 0) {
			logger.logp(Level.WARNING, CLASS_NAME, "init", "CWZMO0202W",
				collectorName);
		}

		uniqueId = collectorSrv.create(config);
		if(uniqueId == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0203E",
				config);
			return isInit;
		}
		logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0204I",
			uniqueId);

		// A node object without "name" or "instance", or an instance without "private-ip", throws
		// NullPointerException here, and the catch turns that into an init failure.
		try {
			MonitorAgent self = MonitorAgent.instance();
			JSONObject nodeObj = self.getAgentService().getNodeInfo();
			serverName = nodeObj.get("name").toString();
			privateIP = ((JSONObject)nodeObj.get("instance")).get("private-ip").toString();
		} catch(Exception e) {
			FFDCFilter.processException(e, 
				"com.ibm.maestro.monitor.collector.CollectingWorker", "101", this, 
				new Object[0]);
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0205E", e);
			return isInit;
		}
		if(serverName == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0206E");
			return isInit;
		}
		logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0207I",
			serverName);

		if(privateIP == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0208E");
			return isInit;
		}
		logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0209I",
			privateIP);

		JSONObject metaObj = null;
		try {
			metaObj = collectorSrv.getMetadata(uniqueId);
		} catch(Exception e) {
			FFDCFilter.processException(e, 
				"com.ibm.maestro.monitor.collector.CollectingWorker", "127", this, 
				new Object[0]);
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0210E", 
				uniqueId);
			return isInit;
		}
		if(metaObj == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0211E",
				uniqueId);
			return isInit;
		}
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "init", "Metadata={0}",
				metaObj);
		}

		if(metaObj.get("update_interval") != null) {
			try {
				// A non-numeric value fails the cast and the catch falls back to DEFAULT_INTERVAL;
				// a value such as 30.5 is truncated to 30.
				interval = ((Number)metaObj.get("update_interval")).longValue(); // in seconds
			} catch(Exception e) {
				FFDCFilter.processException(e, 
					"com.ibm.maestro.monitor.collector.CollectingWorker", "146", this, 
					new Object[0]);
				logger.logp(Level.WARNING, CLASS_NAME, "init", "CWZMO0212E",
					e);
				interval = DEFAULT_INTERVAL;
			}
		} else {
			logger.logp(Level.WARNING, CLASS_NAME, "init", "CWZMO0213W");
		}
		// For example, an update_interval of 5 is raised to 15, while 30 is kept as it is.
		if(interval < DEFAULT_INTERVAL) {
			logger.logp(Level.WARNING, CLASS_NAME, "init", "CWZMO0214W",
				DEFAULT_INTERVAL);
			interval = DEFAULT_INTERVAL;
		}
		logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0215I",
			interval);

		// The lowercase key is tried first and "Metadata" is accepted as a fallback; having
		// neither aborts init.
		this.metadata = (JSONArray)metaObj.get("metadata");
		if(metadata == null) {
			metadata = (JSONArray)metaObj.get("Metadata");
		}
		if(metadata == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0216E",
				uniqueId);
			return isInit;
		}

		try {
			// Role wins over node. getNode falls back to serverName, which is why serverName has
			// to be read before this point. A blank "node" makes getNode return null, and that
			// null goes to the factory.
			if(getRole() == null) {
				String node = getNode();
				logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0217I",
					node);
				sender = SenderFactory.getMetricSender(node);
			} else {
				String role = getRole();
				logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0217I",
					role);
				sender = SenderFactory.getMetricSender(role);
			}
		} catch(SenderCreationException e) {
			FFDCFilter.processException(e, 
				"com.ibm.maestro.monitor.collector.CollectingWorker", "189", this, 
				new Object[0]);
			logger.logp(Level.SEVERE, CLASS_NAME, "init", "CWZMO0218E",
				e);
			return isInit;
		}

		// Set only after every step above has succeeded, so run refuses to start on a partly
		// initialised worker.
		isInit = true;
		return isInit;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void terminate() {
		logger.logp(Level.INFO, CLASS_NAME, "terminate", "CWZMO0219I",
			uniqueId);
		// Clearing the flags ends the run loop at its next condition check, which can be up to one
		// interval later because nothing here wakes the sleeping thread.
		isRunning=false; // reset flag;
		isInit=false; // reset flag
		sender.shutdown();
		sender = null;
		metadata = null;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void inflateMetrics(JSONObject metrics) {
		// Adds fields to the collector's own metrics object in place, and the same metadata array
		// is added to every sample.
		metrics.put("server_name", serverName);
		metrics.put("private_ip", privateIP);

		String role = getRole();
		if(role != null) {
			metrics.put("role_name", role);
		}

		metrics.put("metadata", metadata);
	}

	@Override
	@FFDCIgnore({ InterruptedException.class })
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void run() {
		// Calling start() without a successful init makes the thread log an error and end at once.
		if(!isInit) {
			logger.logp(Level.SEVERE, CLASS_NAME, "run", "CWZMO0220E");
			return;
		}
		logger.logp(Level.INFO, CLASS_NAME, "run", "CWZMO0221I",
			uniqueId);
		long beforeTimeMs = 0;
		long afterTimeMs = 0;
		isRunning = true;
		while(isRunning && isInit) {
			try {
				beforeTimeMs = System.currentTimeMillis();
				JSONObject metrics = collectorSrv.getMetrics(uniqueId);
				afterTimeMs = System.currentTimeMillis();
				
				if (logger.isLoggable(Level.FINEST)) {
				   logger.logp(Level.FINEST, CLASS_NAME, "run", 
				   		"raw metrics = " + metrics);
				}
				
				// A null result is logged as a warning, while an empty one is logged only at FINE.
				// Neither is posted, but the finally block still sleeps.
				if(metrics != null) {
					if(!metrics.isEmpty()) {
						inflateMetrics(metrics);
						
						if (logger.isLoggable(Level.FINEST)) {
						   logger.logp(Level.FINEST, CLASS_NAME, "run", 
						   		"Post to BBSON inflated metrics = " + metrics);
						}
						
						if(sender != null) {
							sender.post(metrics);
						}
					} else {
						if(logger.isLoggable(Level.FINE)) {
							logger.logp(Level.FINE, CLASS_NAME, "run", "CWZMO0222W", uniqueId);
						}
					}
				} else {
					logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO0222W", uniqueId);
				}
			} catch(Exception e) {				
				FFDCFilter.processException(e, 
					"com.ibm.maestro.monitor.collector.CollectingWorker", "269", this, 
					new Object[0]);
				logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO0223W",e);
			} finally {
				try { 
					// With interval 15 this is 15000 ms. If getMetrics took 2300 ms, the sleep
					// becomes 12700 ms; if it took 20000 ms, it is clamped to 0. If getMetrics
					// throws, afterTimeMs still holds the previous pass's time while beforeTimeMs
					// is new, so the difference can be negative, and the upper clamp keeps the
					// sleep at 15000.
					long sleepTimeMs = interval * 1000; 
					
					// Attempt to get the delay adjusted to take into account
					// the amount of time it took to process the metrics...
					if( beforeTimeMs > 0 && afterTimeMs > 0 ) {
						sleepTimeMs -= (afterTimeMs - beforeTimeMs);		
						
						// Can't have a negative number...
						if (sleepTimeMs < 0) sleepTimeMs = 0;
						
						// Can't have it longer than we want it to be...
						if (sleepTimeMs > interval*1000) sleepTimeMs = interval*1000;
					}
					
					if (logger.isLoggable(Level.FINEST)) {
					   logger.logp(Level.FINEST, CLASS_NAME, "run", 
					   		"Sleeping before next script call msecs = " + sleepTimeMs);
					}
										
					// The interrupt is swallowed, so interrupting the thread only cuts the current
					// sleep short; the loop keeps going until terminate clears a flag.
					Thread.sleep(sleepTimeMs); 
				} catch(InterruptedException e2) {
				}
			}
		}
		logger.logp(Level.INFO, CLASS_NAME, "run", "CWZMO0224I", uniqueId);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isStarted() {
		// True only while run is looping: run sets it when it starts, and terminate clears it.
		return isRunning;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getCollectorSrvType() {
		return (String)collectorInfo.get("collector");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getNode() {
		// An explicit "node" value wins, and a blank one gives null. When "node" is absent the
		// result is serverName, which stays null until init has read the node info.
		String node = null;
		if(collectorInfo.get("node") != null) {
			node = (String)collectorInfo.get("node");
			if(node.trim().equals("")) node = null;
		} else {
			node = serverName;
		}
		return node;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getRole() {
		// An absent or blank "role" gives null; a non-string value would fail the cast with
		// ClassCastException.
		String role = null;
		if(collectorInfo.get("role") != null) {
			role = (String)collectorInfo.get("role");
			if(role.trim().equals("")) role = null;
		}
		return role;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getCollectingConfig() {
		// Returns null when the collector info has no "config" entry.
		return (JSONObject)collectorInfo.get("config");
	}
}
