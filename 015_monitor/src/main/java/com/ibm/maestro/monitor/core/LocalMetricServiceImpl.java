/*
 * Answers metric queries on the master agent node, reading from the metric and metadata handlers
 * of the MonitorAgent's metric collector and from the deployment document through PaaSUtil. init
 * must first find this node to be the master agent with a collector and both handlers present;
 * until then, and after shutdown, the volatile isInit flag stays false and most queries return
 * null. A category of "all" fans out by calling the same method once per listed category and
 * merging the results. "aggregate" wraps a PaaSUtil health summary. Any other category returns a
 * clone of the handler's object rather than the object itself. postMetrics hands incoming metrics
 * to the collector's update.
 */
package com.ibm.maestro.monitor.core;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.monitor.IMetricConstants;
import com.ibm.maestro.monitor.IMetricService;
import com.ibm.maestro.monitor.leader.IDataHandler;
import com.ibm.maestro.monitor.leader.PaaSUtil;
import com.ibm.maestro.monitor.leader.storage.MetricStorageUtility;
import com.ibm.maestro.monitor.util.DeploymentUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local implementation of IMetricService
 */
public class LocalMetricServiceImpl implements IMetricService
{

	private static final String COPYRIGHT = 
		"(C) COPYRIGHT Northwind Systems Inc., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Northwind. " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems Inc.";

	private static final String CLASS_NAME =
			LocalMetricServiceImpl.class.getCanonicalName();
	/** Logger for the messages in the special translation property file */
	private static final Logger logger =
			Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

	/** reference to the singleton Metric Collector */
	private MetricCollector metricCollector = null;
	/** reference to the metric handler for a master agent */
	private IDataHandler metricHandler = null;
	/** reference to the metadata handler for a master agent */
	private IDataHandler metadataHandler = null;
	/** status of the metric service */
	private volatile boolean isInit = false;
	/** ID of a deployment */
	private String deploymentId;
	/** a defined deployment */
	private Deployment deploymentDoc;

	static final long serialVersionUID = 8196951051004844960L;

	public LocalMetricServiceImpl()
	{
		// left empty
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.maestro.monitor.IMetricService#init()
	 */
	public synchronized void init()
	{
		// Non-master nodes return here with isInit still false, so every guarded query on them
		// yields null.
		if (!MonitorAgent.instance().isMasterAgent())
		{
			return;
		}
		// Each early return below leaves isInit false, but fields already assigned keep their
		// values; for example, the collector stays set when a handler is null. Calling init again
		// reruns all steps, since there is no already-initialized guard.
		metricCollector = MonitorAgent.instance().getMetricCollector();
		if (metricCollector == null)
		{
			return;
		}
		metricHandler = metricCollector.getMetricHandler();
		metadataHandler = metricCollector.getMetadataHandler();
		
		if(metricHandler == null || metadataHandler == null)
		{
			return;
		}
		// The deployment id is captured once here and reused by getDeployment, getServers and
		// getRoles, while warning messages read the MonitorAgent's current id instead.
		this.deploymentId = MonitorAgent.instance().getDeploymentId();
		this.isInit = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.maestro.monitor.IMetricService#shutdown()
	 */
	public synchronized void shutdown()
	{
		// The flag is cleared before the references so that queries which check isInit stop using
		// the handlers; deploymentId and deploymentDoc are not reset.
		this.isInit = false;
		metricHandler = null;
		metadataHandler = null;
		metricCollector = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getStatus()
	 */
	public JSONObject getStatus()
	{
		// Unlike the other queries, getStatus does not check isInit, so it reports on any node,
		// master or not.
		JSONObject data = new JSONObject();
		
		//is this node master agent? "true" or "false"
		data.put("master_node", MonitorAgent.instance()
				.isMasterAgent().toString());
		
		
		//master IP address
		String master = MonitorAgent.instance().getMasterIP();
		// Each missing value is reported as the string "UNKNOWN" rather than left out or set to
		// null, so callers always find these keys.
		if (master == null) {
			master = "UNKNOWN";
		}
		data.put("master_ip", master);
		
		//master hostname
		String masterName = MonitorAgent.instance().getMasterName();
		if (masterName == null) {
			masterName = "UNKNOWN";
		}
		data.put("master_name", masterName);
		
		//deployment id
		String deploymentId = MonitorAgent.instance().getDeploymentId();
		if (deploymentId == null) {
			deploymentId = "UNKNOWN";
		}
		data.put("deployment_id", deploymentId);
		
		//monitoringMode
		data.put("monitor_mode", MonitorAgent.instance()
				.getMonitoringMode());
		
		//iaas provider
		data.put("iaas_provider", MonitorAgent.instance()
				.getIaaSProviderType());

		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getDeployment()
	 */
	public JSONObject getDeployment()
	{
		if (!isInit)
		{
			return null;
		}
		// The deployment document is fetched on every call and stored in the shared field,
		// overwriting the value any earlier getDeployment or getRoles call left there.
		deploymentDoc = DeploymentUtil.getDeployment();
		JSONObject retJSON = new JSONObject();
		// The version key is fixed at 2, as a long.
		retJSON.put("version", 2L);
		retJSON.put("appliance", PaaSUtil.getAppliance(deploymentDoc));
		retJSON.put("application", PaaSUtil.getApplication());
		
		// METRIC_KEY_DEPLOYMENT
		JSONObject deployment = PaaSUtil.getDeployment(deploymentId, deploymentDoc);
		retJSON.put(IMetricConstants.METRIC_KEY_DEPLOYMENT, deployment);
		
		// SERVERS
		JSONArray servers = PaaSUtil.getAllServers(deploymentId, deploymentDoc);
		// With no servers, SERVERS and ROLES become empty arrays and roles are never looked up, so
		// ROLETYPES is absent from the result entirely.
		if(servers == null || servers.size() == 0)
		{
			logger.logp(Level.WARNING, CLASS_NAME, "getDeployment", "CWZMO0033W", deploymentId);
			retJSON.put("SERVERS", new JSONArray());
			retJSON.put("ROLES", new JSONArray());
		}
		else
		{
			retJSON.put("SERVERS", servers);
			
			// ROLES
			JSONArray roles = PaaSUtil.getAllRoles(deploymentId, deploymentDoc, metricHandler);
			// With no roles, ROLES and ROLETYPES are set to empty arrays.
			if(roles == null || roles.size() <= 0)
			{
				// When servers exist but there are no roles, ROLES and ROLETYPES are both set to
				// empty arrays. For example, two servers and no roles give SERVERS with two
				// entries, ROLES [] and ROLETYPES [].
				logger.logp(Level.WARNING, CLASS_NAME, "getDeployment", "CWZMO0038W", deploymentId);
				retJSON.put("ROLES", new JSONArray());
				retJSON.put("ROLETYPES", new JSONArray());
			}
			else
			{
				retJSON.put("ROLES", roles);
				
				//ROLE TYPES
				JSONArray rolestypes = PaaSUtil.getAllRoleType(deploymentDoc);
				// ROLETYPES is added only when PaaSUtil returns a non-null array; otherwise the
				// key is left out even though ROLES is present.
				if(rolestypes != null && roles.size() > 0)
				{
					retJSON.put("ROLETYPES",rolestypes);
				}
				
			}
		}

		// The isLoggable check avoids building the whole JSON string when FINEST logging is off.
		if (logger.isLoggable(Level.FINEST))
		{
			logger.logp(Level.FINEST, CLASS_NAME, "getDeployment", new StringBuilder(
					"retJSON = ").append(retJSON).toString());
		}

		return retJSON;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getServers()
	 */
	public JSONArray getServers()
	{
		if (!isInit)
		{
			return null;
		}
		JSONArray retJSON = null;
		
		Deployment deploymentDoc = DeploymentUtil.getDeployment();
		JSONArray servers = PaaSUtil.getAllServers(deploymentId, deploymentDoc);
		// A null server list logs a warning and returns null. An empty list, unlike in
		// getDeployment, is still cloned and returned as an empty array.
		if (servers == null)
		{
			logger.logp(Level.WARNING, CLASS_NAME, "getServers", "CWZMO0033W", MonitorAgent
					.instance().getDeploymentId());
		}
		else
		{
			// Callers get a clone of the array that PaaSUtil returned, not that array itself.
			JSONArray serverArraycopy = (JSONArray) servers.clone();
			retJSON = serverArraycopy;
		}

		return retJSON;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getServerMetadata(
	 * java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getServerMetadata(String serverId, String metricCategory)
	{
		if (!isInit)
		{
			return null;
		}
		JSONObject data_group = null;
		// "all" is matched ignoring case. The category list comes from the metadata handler, and
		// each category is fetched by a recursive call with that single category. Only the value
		// under the category's own key is kept. For example, categories CPU and Memory give
		// {"CPU": ..., "Memory": ...}.
		if ("all".equalsIgnoreCase(metricCategory))
		{
			List<String> metricTypes = metadataHandler
					.listServerCategories(serverId);
			if(metricTypes == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getServerMetadata", "CWZMO0033W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				data_group = new JSONObject();
				for (String category : metricTypes)
				{
					JSONObject temp_data = getServerMetadata(serverId, category);
					// A category with no data is skipped, so the merged object can be empty while
					// the result is still non-null.
					if (temp_data == null)
					{
						continue;
					}
					data_group.put(category, temp_data.get(category));
				}
			}
		}
		else
		{
			// For a single category, the handler's object is cloned so the caller never holds the
			// handler's own instance.
			JSONObject metrics = metadataHandler.getServer(serverId, metricCategory);
			if(metrics == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getServerMetadata", "CWZMO0033W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				JSONObject metricsCopy = (JSONObject) metrics.clone();
				data_group = metricsCopy;
			}
		}

		return data_group;
	}
	
	/**
	 * create a health metric (JSONObject) for the given server
	 * 
	 * @param server
	 * @return the health metric
	 */
	private JSONObject createServerHealthMetric(String server)
	{
		// The health string comes from PaaSUtil, and the timestamp is the local time in
		// milliseconds when this object is built.
		String health = PaaSUtil.getServerHealth(server);
		JSONObject content = new JSONObject();
		
		content.put("health", health);
		content.put("time_stamp", System.currentTimeMillis());
		
		return content;
	}
	
	/**
	 * Health metric for a role; currently always returns null.
	 * 
	 * @param role
	 * @return null
	 */
	private JSONObject createRoleHealthMetric(String role)
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getServerRealtime(
	 * java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getServerRealtime(String serverId, String metricCategory)
	{
		if (!isInit)
		{
			return null;
		}
		JSONObject data_group = null;
		// "aggregate" is matched exactly, case-sensitively, and is tested before "all". Its result
		// wraps the PaaSUtil aggregate under a "health" key, or is null when PaaSUtil returns
		// null.
		if ("aggregate".equals(metricCategory))
		{
			Deployment deployment = DeploymentUtil.getDeployment();
			JSONObject retJSON = PaaSUtil.getServerAggregate(deployment, serverId);
			if(retJSON != null)
			{
				data_group = new JSONObject();
				data_group.put("health", retJSON);
			}
		}
		else if ("all".equalsIgnoreCase(metricCategory))
		{
			// Realtime categories and values both come from the metric handler. Each listed
			// category is resolved through the recursive single-category branch.
			List<String> metricTypes = metricHandler.listServerCategories(serverId);
			if(metricTypes == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getServerRealtime", "CWZMO0033W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				data_group = new JSONObject();
				for (String category : metricTypes)
				{
					JSONObject temp_data = getServerRealtime(serverId, category);
					if (temp_data == null)
					{
						continue;
					}
					data_group.put(category, temp_data.get(category));
				}
			}
		}
		else
		{
			JSONObject metrics = metricHandler.getServer(serverId, metricCategory); 
			if(metrics == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getServerRealtime", "CWZMO0033W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				JSONObject metricsCopy = (JSONObject) metrics.clone();
				data_group = metricsCopy;
			}
		}

		return data_group;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getServerCache(
	 * java.lang.String, java.lang.String)
	 */
	public JSONObject getServerCache(String serverId, String metricCategory)
	{
		JSONObject data = null;
		if (isInit)
		{
			// The cache read uses the metric handler's storage utility for the server and
			// category, and asks for the record at 0L. A missing storage utility logs a warning
			// and gives null.
			MetricStorageUtility storage = metricHandler.getStorageUtility(serverId, metricCategory); 
			if(storage == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getServerCache", "CWZMO0033W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				data = storage.readRecord(0L);
			}
		}
		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getServerHistorical
	 * (java.lang.String, java.lang.String, java.lang.String,
	 * long, long)
	 */
	public JSONObject getServerHistorical(String serverId,
			String metricCategory, String timeScale, long startTime, long endTime)
	{
		/*
		 * Historical data is currently not implemented. Always returning null.
		 */
		JSONObject data = null;
		// Returns null whether or not the service is initialized; the FINE message is logged only
		// when it is.
		if (isInit)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.logp(Level.FINE, CLASS_NAME, "getServerHistorical",
						"Not currently implemented, returning null");
			}
		}
		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getRoles()
	 */
	public JSONArray getRoles()
	{
		if (!isInit)
		{
			return null;
		}
		JSONArray retJSON = null;
		// Refreshes the shared deploymentDoc field just as getDeployment does, so the last of the
		// two to run decides its value.
		deploymentDoc = DeploymentUtil.getDeployment();
		JSONArray roles = PaaSUtil.getAllRoles(deploymentId, deploymentDoc, metricHandler);
		// Both a null and an empty role list give null here, not an empty array.
		if(roles != null && roles.size() > 0)
		{
			JSONArray roleArrayCopy = (JSONArray) roles.clone();
			retJSON = roleArrayCopy;
		}

		return retJSON;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getRoleMetadata(
	 * java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getRoleMetadata(String roleId, String metricCategory)
	{
		if (!isInit)
		{
			return null;
		}
		JSONObject data_group = null;
		if ("all".equalsIgnoreCase(metricCategory))
		{
			// Categories for "all" are listed by the metric handler, while single-category lookups
			// in the else branch read the metadata handler. Each category's value is merged the
			// same way as for servers.
			List<String> metricTypes = metricHandler.listRoleCategories(roleId);
			if(metricTypes == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getRoleMetadata", "CWZMO0038W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				data_group = new JSONObject();
				for (String category : metricTypes)
				{
					JSONObject temp_data = getRoleMetadata(roleId, category);
					if (temp_data == null)
					{
						continue;
					}
					data_group.put(category, temp_data.get(category));
				}
			}
		}
		else
		{
			JSONObject metrics = metadataHandler.getRole(roleId, metricCategory);
			if(metrics == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getRoleMetadata", "CWZMO0038W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				JSONObject metricsCopy = (JSONObject) metrics.clone();
				data_group = metricsCopy;
			}
		}

		return data_group;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getRoleRealtime(
	 * java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getRoleRealtime(String roleId, String metricCategory)
	{
		if (!isInit)
		{
			return null;
		}
		JSONObject data_group = null;
		// Same dispatch as getServerRealtime, with a role id and PaaSUtil's role aggregate in
		// place of the server versions.
		if ("aggregate".equals(metricCategory))
		{
			Deployment deployment = DeploymentUtil.getDeployment();
			JSONObject retJSON = PaaSUtil.getRoleAggregate(deployment, roleId);
			if(retJSON != null)
			{
				data_group = new JSONObject();
				data_group.put("health", retJSON);
			}
		}
		else if ("all".equalsIgnoreCase(metricCategory))
		{
			List<String> metricTypes = metricHandler.listRoleCategories(roleId);
			if(metricTypes == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getRoleRealtime", "CWZMO0038W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				data_group = new JSONObject();
				for (String category : metricTypes)
				{
					JSONObject temp_data = getRoleRealtime(roleId, category);
					if (temp_data == null)
					{
						continue;
					}
					data_group.put(category, temp_data.get(category));
				}
			}
		}
		else
		{
			JSONObject metrics = metricHandler.getRole(roleId, metricCategory);
			if(metrics == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getRoleRealtime", "CWZMO0038W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				JSONObject metricsCopy = (JSONObject) metrics.clone();
				data_group = metricsCopy;
			}
		}

		return data_group;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getRoleCache(
	 * java.lang.String, java.lang.String)
	 */
	public JSONObject getRoleCache(String roleId, String metricCategory)
	{
		JSONObject data = null;
		if (isInit)
		{
			// The storage utility is looked up with a role id in the same call used for servers,
			// then record 0L is read from it.
			MetricStorageUtility storage = metricHandler.getStorageUtility(roleId, metricCategory);
			if(storage == null)
			{
				logger.logp(Level.WARNING, CLASS_NAME, "getRoleCache", "CWZMO0038W", 
						MonitorAgent.instance().getDeploymentId());
			}
			else
			{
				data = storage.readRecord(0L);
			}
		}

		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#getRoleHistorical
	 * (java.lang.String, java.lang.String, java.lang.String,
	 * long, long)
	 */
	public JSONObject getRoleHistorical(String roleId, String metricCategory,
			String timeScale, long start_time, long end_time)
	{
		JSONObject data = null;
		// Unlike getServerHistorical, this returns early when uninitialized, so the FINE message
		// appears only on an initialized service.
		if (!isInit)
		{
			return null;
		}

		/*
		 * Historical data is currently not implemented. For a master agent always returning null
		 */
		if (logger.isLoggable(Level.FINE))
		{
			logger.logp(Level.FINE, CLASS_NAME, "getRoleHistorical",
					"Not currently implemented, returning null");
		}
		return data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.maestro.monitor.IMetricService#postMetrics(
	 * com.ibm.json.java.JSONObject)
	 */
	public void postMetrics(JSONObject postedMetrics)
	{
		// Metrics are rejected with a SEVERE log before initialization, or when this node is not,
		// or is no longer, the master agent; nothing is queued for later.
		if (!isInit)
		{
			logger.logp(Level.SEVERE, CLASS_NAME, "postMetrics", "CWZMO0030E");
			return;
		}
		if (!MonitorAgent.instance().isMasterAgent())
		{
			// The collector is fetched from MonitorAgent again rather than from the cached field,
			// so it is whatever the agent holds at the time of posting.
			logger.logp(Level.SEVERE, CLASS_NAME, "postMetrics", "CWZMO0047E");	
			return;
		}
		//post metrics
		MonitorAgent.instance().getMetricCollector().update(postedMetrics);
	}
}
