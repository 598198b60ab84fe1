package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.model.ModelHelper;
import com.ibm.maestro.appmodel.model.ModelUtils;
import com.ibm.maestro.http.client.AgentTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.util.DeploymentInletHelper;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;
import com.ibm.maestro.util.FileUtil;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.JsonUtil;
import com.ibm.maestro.util.LeaderIPEntry;
import com.ibm.maestro.util.ListUtil;
import com.ibm.maestro.util.MapUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.TopologyUtils;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;
import com.ibm.maestro.util.wrapper.exception.MaestroException;
import com.ibm.maestro.util.wrapper.exception.MaestroIOException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;
import com.ibm.maestro.util.wrapper.exception.MaestroIllStateException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;
import com.ibm.maestro.util.wrapper.exception.ValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Note: in method names, an Instance refers to a VM, and an Instance Group
 * refers to deployed components. The structure of an application deployment:
 *
 * app model (application +) deployment +- Instance(s) \- Instance Group(s)
 */
public class DeploymentManager {

    private final static String CLASS_NAME = DeploymentManager.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.util.i18n.messages.appmessages");
    private final static MessageFormatter msgFormatter = new MessageFormatter(
            "com.ibm.maestro.util.i18n.messages.appmessages");

    private final static String AS_DEPLOYMENT_PATH = "/deployments";

    private final static String KS_DEPLOYMENT_CMD = "/command";

    private static String storehouseURL = null;

    private static char DOT_SPLITTER = '.';

    private static final String GROUPS = "groups";

    private static final String USER_DEPLOYMENT_LEADER_IP_URI = "/user/deploymentLeaderIP/";
    public static final String META_DATA = "meta-data";
    public static final String DEBUG = "debug";

    /**
     * Get all deployed applications from a user with all details in a tree
     * structure. For the details of the returned structure, please refer to
     * DeploymentManager.get(String deploymentId).
     *
     * The return value of registerApp() or deploy() can be passed as an input
     * param of this method.
     *
     * @return A list of deployed applications.
     */
    public static List<Map<String, Object>> getListWithDetails() {
        return getListWithDetails(null);
    }

    /**
     * Copy a field from source map to target map under newKey, if the field
     * exists in source map. If multiple processes are using the same target,
     * you should lock the map.
     *
     * @param target
     * @param source
     * @param key
     * @param newKey
     */
    private static void copyField(Map<String, Object> target, Map<String, Object> source, String key, String newKey) {
        Object value = source.get(key);
        if (value != null) {
            target.put(newKey, value);
        }
    }

    private static void copyField(Map<String, Object> target, Map<String, Object> source, String key) {
        copyField(target, source, key, key);

    }

    public static void extractDeploymentDetails(Map<String, Object> output, Map<String, Object> details) {
        Map<String, Object> roles = ((Map<String, Object>) details.get("roles"));

        // roleError is reset to false on every call and set true if any role's status equals
        // "ERROR", ignoring case. A missing roles map leaves it false.
        output.put("roleError", false);
        //change deployment status to ERROR as long as one role has status ERROR
        if (roles != null) {
            for (Map.Entry<String, Object> role : roles.entrySet()) {
                Map<String, Object> roleDetails = (Map<String, Object>) role.getValue();
                String roleStatus = (String) roleDetails.get("status");
                if (roleStatus != null && roleStatus.equalsIgnoreCase("ERROR")) {
                    output.put("roleError", true);
                    break;
                }
            }
        }

        copyField(output, details, "app_id");
        copyField(output, details, "actual");
        copyField(output, details, "health");
        copyField(output, details, "maintenance_mode");
        // Dotted source keys are renamed to underscore keys in the output. Fields missing from the
        // details are not written, so any older output value stays.
        copyField(output, details, "start.time", "start_time");
        copyField(output, details, "deployment_name");
        copyField(output, details, "app_type");
        copyField(output, details, "patterntype");
        copyField(output, details, "version");

        copyField(output, details, "error.message", "error_message");

        Map<String, Object> iaas_config = (Map<String, Object>) details
                .get("iaas-config");

        if (iaas_config != null) {
            Map<String, Object> provider_config = (Map<String, Object>) iaas_config
                    .get("provider-config");
            if (provider_config != null) {
                Map<String, Object> virtualSystem = (Map<String, Object>) provider_config
                        .get("virtualSystem");
                if (virtualSystem != null) {
                    // The password is removed from the nested map itself, which is the same object
                    // placed in the output, so the output never carries that key.
                    virtualSystem.remove("password");
                    output.put("virtualSystem", virtualSystem);
                }
            }

        }

    }

    public static Map<String, Object> getDepWithDetails(String depId) {
        final String METHOD = "getDepWithDetails";
        Map<String, Object> deployment = get(depId);

        return getDepWithDetails(deployment);
    }

    /**
     * Pass in a deployment, return the details of it.
     *
     * @param deployment the deployment, which can be got from the result of
     * get() or getList().
     * @return A Map structure.
     *
     * <ul>
     * <li>creator_name - The user who deployed the application.</li>
     * <li>app_id - Current application id.</li>
     * <li>patterntype - Getamap from getPatterntype() by passing in one
     * instance of a returned deployment object, such as the result of
     * getList(), get(String).</li>
     * <li>error_message - Message for error state such as TIMEOUT and ERROR in
     * {@link com.ibm.maestro.util.wrapper.DeploymentManager#get(String)
     * get(String)}.</li>
     * <li>actual - The current status of the deployment.</li>
     * <li>deployment - All details for this deployment.</li>
     * <li>deployment_name - Name of the deployment for the current
     * application.</li>
     * <li>health - Current deployment health status.</li>
     * <li>app_type - Application type (single|group|template|service)</li>
     * <li>version - Version of a appmodel service </li>
     * </ul>
     */
    private static Map<String, Object> getDepWithDetails(Map<String, Object> deployment) {
        final String METHOD = "getDepWithDetails";

        String deploymentURL = (String) deployment.get("deployment");
        String deploymentId = (String) deployment.get("id");
        if (deploymentURL == null) {
            // Entries without a deployment document link return null with nothing fetched.
            return null;
        }

        try {

            Map<String, Object> details = (Map<String, Object>) StorehouseManager
                    .getDecodeResult(deploymentURL);

            // The list entry passed in is filled in place and is also the value returned.
            extractDeploymentDetails(deployment, details);

            // Source and target are the same map here, so "Creator" is copied to "creator_name"
            // and both keys remain.
            copyField(deployment, deployment, "Creator", "creator_name");
        } catch (Exception e) {
            // Keep getting other deployments if one is not valid
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
                    "Deployment.notFound", new Object[]{deploymentId,
                        e.getMessage()});
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD,
                    MaestroExceptionHandler.getStackTraceString(e));
        }

        return deployment;
    }

    public static List<Map<String, Object>> getListWithCategory(Map<String, String> query) {
        List<Map<String, Object>> deployments = getListWithDetails(query);
        for (Map<String, Object> dep : deployments) {
            String appId = (String) dep.get("app_id");
            Map<String, Object> meta = null;
            if (appId != null) {
                try {
                    // If the app model lookup fails, app_info stays null and the deployment is
                    // still listed.
                    meta = AppModelManager.get(appId);
                } catch (Exception e) {
                    // if appmodel is not found, put app_info as null
                }
            }

            dep.put("app_info", meta);
        }

        /*
         * Group all deployments by application id; each group starts with a
         * category entry
         */

        Map<String, List> depMap = new HashMap();

        for (Map<String, Object> dep : deployments) {
            String depId = (String) dep.get("app_id");
            // The deployments are bucketed by app_id in a HashMap, so deployments without an
            // app_id share the null bucket. Each bucket starts with a category entry copied from
            // the first deployment seen for that id.
            if (depMap.containsKey(depId)) {
                depMap.get(depId).add(dep);
            } else {
                Map<String, Object> depcategory = new HashMap();
                depcategory.put("deployment_name", dep.get("deployment_name"));
                depcategory.put("app_id", dep.get("app_id"));
                depcategory.put("app_info", dep.get("app_info"));

                List<Map> depWithSameName = new ArrayList();
                depWithSameName.add(depcategory);
                depWithSameName.add(dep);
                depMap.put(depId, depWithSameName);
            }
        }

        List<Map<String, Object>> returnList = new ArrayList();
        // The buckets come out in HashMap order. Within a bucket, the category entry comes first
        // and the deployments follow in list order.
        for (Map.Entry<String, List> entry : depMap.entrySet()) {
            returnList.addAll(entry.getValue());
        }

        return returnList;
    }

    /**
     * Get all deployed applications from a user with details in a tree
     * structure. List if any. For the details of the returned structure, please
     * refer to DeploymentManager.get(String deploymentId). The return value of
     * registerApp() or deploy() can be passed as an input param of this method.
     *
     * @param query a query String map, which can be used for filtering or
     * count, example: count=1
     *
     * @return A list of deployed applications as a List. Please reference to
     * DeploymentManager.get(String deploymentId).
     */
    public static List<Map<String, Object>> getListWithDetails(Map<String, String> query) {
        final String METHOD = "getListWithDetails";

        List<Map<String, Object>> deployments = null;
        deployments = getList();

        List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();

        /*
         * Filter applications based on query, such as deployment_name, app_id,
         * if "count" is set, get partial list
         */
        String countStr = MapUtil.clearKey(query, "count");
        for (Map<String, Object> deployment : deployments) {

            String deploymentURL = (String) deployment.get("deployment");
            String deploymentId = (String) deployment.get("id");
            if (deploymentURL == null) {
                // Entries without a deployment document link are skipped and do not count toward
                // the limit.
                continue;
            }

            try {
                // For each deployment, get its details
                Map<String, Object> details = getDepWithDetails(deployment);
                if (query != null) {
                    // Only deployments whose detail map contains every remaining query pair are
                    // kept.
                    if (query == null || !MapUtil.isContainAll(details, query)) {
                        continue;
                    }
                }

                returnList.add(details);
            } catch (Exception e) {
                // Keep getting other deployments if one is not valid
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD,
                        "Deployment.listInvalidDeploy", new Object[]{
                            deploymentId,
                            e.getMessage()});
                LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD,
                        MaestroExceptionHandler.getStackTraceString(e));
            }
        }

        returnList = ListUtil.getSubList(returnList, countStr);

        return returnList;
    }

    /**
     *
     * @return A Map structure.
     *
     * <ul>
     * <li>storehouse-roles - A storehouse role descriptor (a list of roles with
     * a name and a URI).</li>
     * <li>deployment_name - Name of the deployment for the current
     * application.</li>
     * <li>deployment_id - Deployment ID unique in the agent.</li>
     * <li>health - RUNNING|OK|BAD|UNAVAILABLE</li>
     * <li>status - UNDEPLOYED: not deployed LAUNCHING: orchestration running
     * TIMEOUT: orchestration timeout ERROR: orchestration error RUNNING:
     * orchestration finished successfully UNAVAILABLE: cannot determine the
     * orchestration state DELETED: deployments already deleted</li>
     * <li>status_code - A short message when error occurs, tips for better
     * understanding of the error.</li>
     * <li>storehouse-deployment - Deployment ID for storehouse.</li>
     * <li>instances - The VMs of the deployment.</li>
     * <li>roles - The deployed component instances of the deployment.
     * <ul>
     * <li>id - instanceName[instanceUsername]@vmESA</li>
     * <li>processes - The deployed component instances of the VM.</li>
     * <li>vmESA - VM image ID (empty for a running VM)- prod|stage|dev or other
     * action generic objects like label=“xyz”</li>
     * <li>login - Where and how to login into this VM using ssh.
     * <ul>
     * <li>cloudConnectID - ‘local’ for the agent hosted data center.</li>
     * <li>sshHost - IP address</li>
     * <li>port - any number smaller than 65536</li>
     * <li>username - Name of the user.</li>
     * <li>publicKey - An RSA key for password less ssh.</li>
     * <li>connectionString - Optional, a single string containing the above
     * information ready to send to a ssh client</li>
     * <li>networkAssociation - internalIP, externalIP, gateway</li>
     * <li>instanceName - Name used by this instance (offline and running the
     * case differently)</li>
     * <li>requestIP - The ip address that the request comes from</li>
     * <li>1 - single cloudGroup, n - cloudGroup is defined, launchAll is
     * defined</li>
     * <li></li>
     * </ul>
     * </li>
     * </ul>
     * </li>
     * </ul>
     * If a deployment succeeded, the return value looks like this:
     *
     *
     * {
     * "deployment_name": "samplerubybin.1",
     * "status": "RUNNING",
     * "app_id": "samplerubybin",
     * "health": "RUNNING",
     * "creator": "admin",
     * "actual": "RUNNING",
     * "version": "1.0",
     * "storehouse-deployment": "ee09d06f56",
     * "error.code": "MAESTROCONSOLE-E0001",
     * "error.message": "java.lang.RuntimeException: ICASSTROR069E: ....",
     * "storehouse-roles":
     * [
     * {
     * "id": "workerNode",
     * "nodeID": "workerNode",
     * "URI": "/collection/2.json?field=actions.workerNode"
     * }
     * ],
     * "app_type":"single",
     * "instances": {
     * "workerNode":
     * {
     * "status": "RUNNING",
     * "node": "workerNode",
     * "name": "app1@app1.workerNode@8FCD748AFE",
     * "vmId": "8FCD748AFE",
     * "cloud-group": "1",
     * "vmESA": null,
     * "private-ip": "192.168.1.3",
     * "port": "9999",
     * "public-ip": "203.0.113.10",
     * "login":
     * {
     * "publicKey": "control",
     * "sshPort": "22",
     * "sshHost": "203.0.113.10",
     * "connectionString": "ssh -p 22 ubuntu@203.0.113.10",
     * "username": "ubuntu",
     * "cloudConnectId": "local"
     * }
     * }
     * },
     * "roles":
     * {
     * "workerNode":
     * {
     * "status": "RUNNING",
     * "NodeID": "workerNode",
     * "node": "workerNode"
     * },
     * "workerNode.Agent":
     * {
     * "status": "RUNNING",
     * "NodeID": "workerNode",
     * "node": "workerNode"
     * },
     * "workerNode.Master":
     * {
     * "status": "RUNNING",
     * "NodeID": "workerNode",
     * "node": "workerNode"
     * }
     * }
     * }
     *
     * If a deployment failed, the return value looks like this:
     * {
     * "deployment_name": "samplebackup1.1",
     * "status": "ERROR",
     * "app_id": "samplebackup1",
     * "health": "UNAVAILABLE",
     * "creator": "admin",
     * "actual": "UNAVAILABLE",
     * "version": "1.0",
     * "storehouse-deployment": "d602abdb60",
     * "error.code": "MAESTROCONSOLE-E0001",
     * "error.message": "java.lang.RuntimeException: ICASSTROR069E: The
     * PatternType ruby is invalid\n",
     * "storehouse-roles":
     * [
     * {
     * "id": "mds",
     * "nodeID": "mds",
     * "URI": "/collection/2.json?field=actions.mds"
     * },
     * {
     * "id": "rgmanager",
     * "nodeID": "rgmanager",
     * "URI": "/collection/2.json?field=actions.rgmanager"
     * },
     * {
     * "id": "oss",
     * "nodeID": "oss",
     * "URI": "/collection/2.json?field=actions.oss"
     * }
     * ],
     * "instances":
     * {
     * "mds":
     * {
     * "status": "CREATING",
     * "node": "mds",
     * "name": "testsolution3@testsolution3.mds@D170CA47A7",
     * "vmId": "D170CA47A7",
     * "cloud-group": "1",
     * "vmESA": null,
     * "private-ip": "192.168.1.9",
     * "port": "9999",
     * "public-ip": "203.0.113.11",
     * "login":
     * {
     * "publicKey": "control",
     * "sshPort": "22",
     * "sshHost": "203.0.113.11",
     * "connectionString": "ssh -p 22 ubuntu@203.0.113.11",
     * "username": "ubuntu",
     * "cloudConnectId": "local"
     * }
     * },
     * "oss":
     * {
     * "status": "CREATING",
     * "node": "oss",
     * "name": "testsolution3@testsolution3.oss@CBC3384709",
     * "vmId": "CBC3384709",
     * "cloud-group": "2",
     * "vmESA": null,
     * "private-ip": "192.168.1.4",
     * "port": "9999",
     * "public-ip": "203.0.113.12",
     * "login":
     * {
     * "publicKey": "control",
     * "sshPort": "22",
     * "sshHost": "203.0.113.12",
     * "connectionString": "ssh -p 22 ubuntu@203.0.113.12",
     * "username": "ubuntu",
     * "cloudConnectId": "local"
     * }
     * }
     * },
     * "status_code": "",
     * "roles":
     * {
     * "mds":
     * {
     * "status": "DEPLOYING",
     * "NodeID": "mds",
     * "node": "mds"
     * },
     * "mds.MessagingAgent":
     * {
     * "status": "DEPLOYING",
     * "NodeID": "mds",
     * "node": "mds"
     * },
     * "rgmanager":
     * {
     * "status": "DEPLOYING",
     * "NodeID": "rgmanager",
     * "node": "rgmanager"
     * },
     * "rgmanager.MessagingAgent":
     * {
     * "status": "DEPLOYING",
     * "NodeID": "rgmanager",
     * "node": "rgmanager"
     * },
     * "oss":
     * {
     * "status": "DEPLOYING",
     * "NodeID": "oss",
     * "node": "oss"
     * },
     * "oss.MessagingAgent":
     * {
     * "status": "DEPLOYING",
     * "NodeID": "oss",
     * "node": "oss"
     * }
     * }
     * }
     */
    private static List<Map<String, Object>> getList() {
        final String METHOD = "getList";

        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(
                    com.ibm.maestro.util.wrapper.ConfigUtils.DEPLOYMENTS_URL,
                    Connection.Operation.GET);
            switch (responseStatus) {
                case 200:
                    // Only a 200 reply yields the list. Any other status becomes a
                    // MaestroDefaultException carrying the status and the response body.
                    return (List<Map<String, Object>>) service.getDecodeResult();
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    /**
     * Get a deployment case for a given deployment id.
     *
     * If a deployment succeeded, the return value looks like this:
     *
     * <br> {
     * <br> "id": "123456",
     * <br> "app_id", "app1"
     * <br> "deployment": "http://127.0.0.1:7777/docroot/test/test4.json"
     * <br> }
     *
     * { "appmodel":
     * "http://127.0.0.1:7777/docroot/Paulrv18eKfPYote7k6Uw/appmodel.json" }
     *
     * {@link com.ibm.maestro.util.wrapper.StorehouseManager#getDecodeResult(java.lang.String)
     * } to find how to take the value of appmodel and trans to data came
     * from.
     *
     * Above example value assumes the URI of the appmodel url, and We could get
     * appmodel data from this URI with getDecodeResult method.
     *
     * ------- Deployment Details (same as the one in getDepWithDetails) -------
     * <li>creator - The user who deployed the application.</li>
     * <li>app_id - Current application id.</li>
     * <li>patterntype - Getamap from getPatterntype() by passing in one
     * instance of a returned deployment object, such as the result of
     * getList(), get(String).</li>
     * <li>error_message - Message for error state such as TIMEOUT and ERROR in
     * {@link com.ibm.maestro.util.wrapper.DeploymentManager#get(String)
     * get(String)}.</li>
     * <li>actual - The current status of the deployment.</li>
     * <li>deployment - All details for this deployment.</li>
     * <li>deployment_name - Name of the deployment for the current
     * application.</li>
     * <li>health - Current deployment health status.</li>
     * <li>instances - The VMs of the deployment.</li>
     * <li>roles - The deployed component instances of the deployment.</li>
     * <li>app_type - Application type (single|group|template)</li>
     * <li>version - Version of a appmodel service </li>
     * <li>status - UNDEPLOYED: not deployed, LAUNCHING: orchestration running,
     * TIMEOUT: orchestration timeout, ERROR: orchestration error, RUNNING:
     * orchestration finished successfully, UNAVAILABLE: cannot determine the
     * orchestration state, DELETED: deployments already deleted.</li>
     *
     * @param deploymentId a String indicating the id of the returned
     * deployment.
     * @return A Map structure.
     *
     */
    public static Map<String, Object> get(String deploymentId) {
        Map<String, Object> result = getDeploymentByURL(deploymentId, getDeploymentURL(deploymentId));
        // Inside a deployment inlet, the three document links are replaced with fixed file names
        // under the current deployment base URL; for example, base R gives "R/deployment.json".
        // getTranslatedDeploymentDoc does not apply this replacement.
        if (DeploymentInletHelper.instance.isInDeploymentInlet()) {
            String root = DeploymentInletHelper.instance.getCurrentDeploymentBaseURL();
            result.put("deployment", root + "/deployment.json");
            result.put("appmodel", root + "/appmodel.json");
            result.put("topology", root + "/topology.json");
        }
        return result;
    }

    /**
     * This API is same with <code>get(String deploymentId)</code>, but
     * deployment or role status information is returned directly instead of
     * links. The translated messages are also returned.
     *
     * {@link #get(java.lang.String)  get(String deploymentId)}
     *
     * @param deploymentId
     * @return
     */
    public static Map<String, Object> getTranslatedDeploymentDoc(String deploymentId) {
        return getDeploymentByURL(deploymentId, getDeploymentURLForTanslatedMessages(deploymentId));
    }

    private static Map<String, Object> getDeploymentByURL(String deploymentId, String url) {
        final String METHOD = "getURL";

        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(url,
                    Connection.Operation.GET);
            switch (responseStatus) {
                case 200:
                    return (Map<String, Object>) service.getDecodeResult();
                // 404 is mapped to a not-found exception naming the deployment id. Other non-200
                // codes carry the raw response body.
                case 404:
                    throw new MaestroResourceNotFoundException(
                            msgFormatter.getMessage("Deployment.notFound",
                                    new Object[]{deploymentId}));
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    /**
     * Get application type
     *
     * @param deploymentId
     * @return
     */
    public static String getAppType(String deploymentId) {
        // This builds the full detail document, which takes several requests, only to read
        // app_type.
        Map<String, Object> deployment = getDeploymentDetails(deploymentId);
        String appType = (String) deployment.get("app_type");
        return appType;
    }

    /**
     * Get application ID
     *
     * @param deploymentId
     * @return
     */
    public static String getAppId(String deploymentId) {
        String result = null;
        Map<String, Object> deployment = get(deploymentId);
        String deploymentURL = (String) deployment.get("deployment");

        Map<String, Object> details = (Map<String, Object>) StorehouseManager
                .getDecodeResult(deploymentURL);
        result = (String) JsonUtil.getByPath(details, "app_id");

        return result;
    }

    /**
     * Get the Access Rights of a deployment.
     *
     * @param deploymentId a String indicating the ID of the deployment.
     * @return the access rights
     */
    public static Map<String, Object> getAccessRights(String deploymentId) {
        final String METHOD = "getAccessRights";

        ServiceConnection service = new ServiceConnection();

        try {
            // The "?meta" query on the deployment's collection document returns its metadata,
            // which holds the access rights.
            int responseStatus = service.requestService(getStorehouseURL(deploymentId)
                    + "/collection.json" + "?meta",
                    Connection.Operation.GET);
            switch (responseStatus) {
                case 200:
                    return (Map<String, Object>) service.getDecodeResult();
                case 404:
                    throw new MaestroResourceNotFoundException(
                            msgFormatter.getMessage("Deployment.notFound",
                                    new Object[]{deploymentId}));
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    public static Map<String, Object> create(String appId) {
        return create(appId, null);
    }

    private static void updateAppModelWithParams(Map<String, Object> appModel, Map<String, Object> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        Map<String, Object> model = ModelUtils.getModel(appModel);

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // The "groups" key holds a map of "node.group" to Boolean and is handled separately,
            // not as an attribute.
            if (GROUPS.equals(key)) {
                updateGroupAttributes(model, (Map<String, Boolean>) params.get(GROUPS));
                continue;
            }
            // The backslash escapes '.', so the key splits on a literal dot. Only "node.param"
            // keys are used; for example, "web.port" sets attribute "port" on element "web". Keys
            // like "a.b.c" or "web." do not split into two parts and are ignored.
            String[] elements = key.split("\\" + DOT_SPLITTER);
            // Only the form of Node_id + . + Parameter_id is valid
            if (elements.length != 2) {
                continue;
            }

            Map<String, Object> modelElement = getModelElementById(model, elements[0]);
            if (modelElement == null) {
                continue;
            }

            List<String> locked = (List<String>) modelElement.get("locked");
            // Parameters listed in the element's "locked" list are never overridden.
            if (locked != null && locked.contains(elements[1])) {
                continue;
            }
            //map of attributes has not been initialized ?
            Map<String, Object> attributes = (Map<String, Object>) modelElement.get("attributes");
            // The attributes map is created on demand so that an element without attributes can
            // still take overrides.
            if (attributes == null) {
                attributes = new HashMap();
                modelElement.put("attributes", attributes);
            }
            attributes.put(elements[1], entry.getValue());
        }
    }

    private static void updateGroupAttributes(Map<String, Object> model, Map<String, Boolean> groupParams) {
        if (groupParams == null) {
            return;
        }
        for (Map.Entry<String, Boolean> entry : groupParams.entrySet()) {
            String key = entry.getKey();
            // Only "node.group" keys are used. The Boolean value is stored under the group id in
            // that element's groups map, which is created if it is absent.
            String[] elements = key.split("\\" + DOT_SPLITTER);
            // Only the form of Node_id + . + Group_id is valid
            if (elements.length != 2) {
                continue;
            }

            Map<String, Object> modelElement = getModelElementById(model, elements[0]);
            if (modelElement == null) {
                continue;
            }

            //map of groups has not been initialized ?
            Map<String, Object> groups = (Map<String, Object>) modelElement.get("groups");
            if (groups == null) {
                groups = new HashMap<>();
                modelElement.put("groups", groups);
            }
            groups.put(elements[1], entry.getValue());
        }
    }

    private static Map<String, Object> getModelElementById(Map<String, Object> model, String id) {
        final String[] modelTypes = {"nodes", "links"};
        // Nodes are searched before links, so a node wins over a link with the same id. The first
        // element with a matching id is returned, and null is returned when nothing matches.
        for (String modelType : modelTypes) {
            List<Map<String, Object>> modelElements = ModelUtils.getModelElements(model, modelType);
            for (Map<String, Object> modelElement : modelElements) {
                String elementId = (String) modelElement.get("id");
                if (elementId == null || !elementId.equals(id)) {
                    continue;
                }

                return modelElement;
            }
        }

        return null;
    }

    /**
     * Create a new deployment for a certain application.
     *
     * <br> <code><br> options = {
     * <br>          "deployment_name":"abc",
     * <br>          "failure_policy":"rollback",
     * <br>          "configuration":"",
     * <br>          "initial_parameters":{"param1":"what-ever"}
     * <br>        }
     * <br> </code>
     *
     * @param appId a String indicating the id of an application.
     * @param deploymentOptions some of deployment options, optional
     * @return the newly created deployment (detailed deployment doc)
     */
    public static Map<String, Object> create(String appId, Map<String, Object> deploymentOptions) {
        final String METHOD = "create";

        // Options are optional, but when they are given they must carry cloud_group, or the call
        // is rejected with 400 before anything else runs.
        if (deploymentOptions != null && deploymentOptions.get("cloud_group") == null) {
            throw new InletClientException(400, "Invalid deployment parameters");
        }

        // Template applications are rejected with 409 before any model is built.
        if (AppModelManager.isTemplate(appId)) {
            throw new InletClientException(409,
                    msgFormatter.getMessage("Application.templateCannotDeploy",
                            new Object[]{appId}));
        }

        Map<String, Object> model = null;
        // If model exists in deployOptions, use the provided model
        if (deploymentOptions != null
                && deploymentOptions.get("model") != null) {
            model = (Map<String, Object>) deploymentOptions.get("model");
        } else {
            model = AppModelManager.getNormalizedAppModel(appId, false, null);
        }

        if (deploymentOptions != null
                && deploymentOptions.get("parameters") != null) {
            // Parameter overrides are applied before validation, so validation sees the overridden
            // values. prepareDeployment runs only on a model that has passed validation.
            updateAppModelWithParams(model, (Map<String, Object>) deploymentOptions.get("parameters"));
        }
        validateAppmodel(appId, model);

        ModelHelper.instance.prepareDeployment(model);

        ServiceConnection service = new ServiceConnection();
        try {
            service.enableThrowingException(false);
            service.setContentType("application/json");
            if (deploymentOptions == null) {
                deploymentOptions = new HashMap<String, Object>();
            }
            // The model is written into the caller's options map, which is sent whole as the
            // request body.
            deploymentOptions.put("model", model);
            service.setRequestBody(deploymentOptions);
            String url = AppModelManager.getApplicationURL(appId)
                    + AS_DEPLOYMENT_PATH;

            int responseStatus = service.requestService(url,
                    Connection.Operation.POST);
            switch (responseStatus) {
                case 202:
                    Map<String, Object> result = (Map<String, Object>) service.getDecodeResult();
                    String deploymentURL = (String) result.get("deployment_url");
                    // The deployment id is the last path segment of deployment_url; for example,
                    // ".../deployments/d42" gives "d42". A URL with no slash is taken whole.
                    String deploymentID = deploymentURL.substring(deploymentURL.lastIndexOf("/") + 1);
                    result.put("deployment_id", deploymentID);
                    // The 202 reply is completed into a starting detail document: LAUNCHING
                    // status, no instances, and the creator from the current request's remote user
                    // under both creator keys.
                    result.put("status", "LAUNCHING");
                    result.put("instances", Collections.EMPTY_LIST);
                    String creator = (String) GlobalContext.zget("/request/subject/remoteUser");
                    result.put("creator", creator);
                    result.put("creator_name", creator);
                    //initialize role error false
                    result.put("role_error", false);
                    return result;
                case 404:
                    throw new MaestroResourceNotFoundException(
                            msgFormatter.getMessage("Application.notFound",
                                    new Object[]{appId}));
                // The 409 message names the cloud group only for an app whose servicename is
                // non-empty and when a cloud_group was sent. Otherwise the server's body is passed
                // on. deploymentOptions cannot be null here because it was filled in above.
                case 409:
                    Map<String, Object> app = AppModelManager.get(appId);
                    if (app != null) {
                        String servicename = (String) app.get("servicename");
                        if (servicename != null && !"".equals(servicename)) {
                            String cloudGroup = (String) deploymentOptions.get("cloud_group");
                            if (cloudGroup != null) {
                                throw new MaestroIllStateException(
                                        msgFormatter.getMessage("Deployment.instanceExist",
                                                new Object[]{cloudGroup}));
                            }
                        }
                    }
                    throw new MaestroIllStateException(service.getResultString());
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    public static boolean checkACLOnSharedService(String deploymentId) {
        Map<String, Object> accessObj = getAccessRights(deploymentId);
        Map<String, String> accessRights = (Map<String, String>) accessObj.get("AccessRights");

        String accessStr = "";
        // All access strings are joined and checked for an "F" anywhere. An empty rights map joins
        // to "" and is refused with a 403.
        for (Map.Entry<String, String> access : accessRights.entrySet()) {
            accessStr += access.getValue();

        }
        if (accessStr.indexOf("F") == -1) {
            MaestroException notAllowdException = new MaestroException("not allowed");
            notAllowdException.setErrorCode(403);
            throw notAllowdException;
        }

        return true;
    }

    /**
     * Start/stop/undeploy a deployment.
     *
     * @param deploymentId a String indicating the id of the deployment.
     * @param operation a String, which can be start, stop and undeploy. start:
     * if vms do not exist, create them, then deploy deployment case for this
     * deployment with maestro agent. stop: stop vms, then vms startup halt
     * undeploy: undeploy deployment case for this deployment from these vms,
     * then delete the vms.
     * @return a boolean indicating if operation succeed or not.
     */
    public static boolean operateOnDeployment(String deploymentId,
            String operation) {
        // The standard wait is 5 * 60 = 300, passed as the timeout.
        return operate(deploymentId, operation, 5 * 60);
    }

    /**
     * Stop/kill a deployment immediately.
     *
     * @param deploymentId
     * @param operation a String, which can be only stop at present.
     * @return
     */
    public static boolean operateOnDeploymentImmediate(String deploymentId,
            String operation) {
        // -1 tells the server to return at once instead of waiting.
        return operate(deploymentId, operation, -1); // operate directly
    }

    /**
     * Start/stop a deployment.
     *
     * @param deploymentId a String indicating the id of the deployment.
     * @param operation a String, which can be start, stop or upgrade.
     * @param timeout the timeout of waiting the master, 0: wait until done, >0:
     * time out after that time, -1: quit directly. start: if vms do not exist,
     * create them, then deploy deployment case for this deployment with
     * maestro agent.
     * @return a boolean indicating if operation succeed or not.
     */
    private static boolean operate(String deploymentId, String operation,
            long timeout) {
        final String METHOD = "operate";

        Map<String, String> operationMap = new HashMap<>();
        operationMap.put("operation", operation);
        operationMap.put("timeout", Long.toString(timeout));

        String deploymentUrl = getDeploymentURL(deploymentId);
        // Upgrade operation url is /update, others stop/start point to /command
        String serviceUrl = ("upgrade".equals(operation)) ? deploymentUrl
                + "/update" : deploymentUrl + "/command";

        ServiceConnection service = new ServiceConnection();
        try {
            service.setContentType("application/json");
            service.setRequestBody(operationMap);

            int responseStatus = service.requestService(serviceUrl,
                    Connection.Operation.POST);
            switch (responseStatus) {
                case 200:
                    return true;
                case 400:
                    throw new MaestroIllArgumentException(
                            service.getResultString());
                case 404:
                    throw new MaestroResourceNotFoundException(
                            msgFormatter.getMessage("Deployment.notFound",
                                    new Object[]{deploymentId}));
                // A 409 is always reported with the alreadyStopped message, whatever the operation
                // was.
                case 409:
                    throw new MaestroIllStateException(
                            msgFormatter.getMessage("Deployment.alreadyStopped",
                                    new Object[]{deploymentId}));
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    /**
     * Get the IP address of the VM (master) for this deployment.
     *
     * @param deploymentId a String, the id of the deployment.
     * @return A String indicating the IP address.
     */
    public static String getLeaderIP(String deploymentId) {
        String result = null;

        // First, try to get the leader IP from the cache
        LeaderIPEntry entry = (LeaderIPEntry) GlobalContext.zget(USER_DEPLOYMENT_LEADER_IP_URI + deploymentId, null);
        // A cached leader IP is reused until its entry expires. After that, the deployment
        // document is read again.
        if (entry != null && !entry.isExpired()) {
            return entry.getLeaderIP();
        }

        Map<String, Object> deployment = get(deploymentId);
        String deploymentURL = (String) deployment.get("deployment");

        Map<String, Object> details = (Map<String, Object>) StorehouseManager
                .getDecodeResult(deploymentURL);

        result = getLeaderIPForDeployment(details);

        // If we got a leader IP, cache that information
        if (result != null) {
            GlobalContext.zput(USER_DEPLOYMENT_LEADER_IP_URI + deploymentId, new LeaderIPEntry(result));
        }

        return result;
    }

    public static String getLeaderIPForDeployment(Map<String, Object> details) {
        String result = null;
        /*
         * "roles":{ "master":{ "status":"DEPLOYING", "id":"master",
         * "node":"master" }, "master.Agent":{ "status":"ERROR", "id" : "master"
         * "node":"master" } }
         */

        String masterNode = (String) JsonUtil.getByPath(details, "roles",
                "master", "node");
        if (masterNode != null) {
            result = (String) JsonUtil.getByPath(details, "instances",
                    masterNode, "private-ip");
        }
        return result;
    }

    /**
     * Get the IP address of the VM (not master) for this deployment.
     *
     * @param deploymentId a String, the id of the deployment.
     * @param roleName the instance key in the deployment document.
     * @return A String indicating the IP address.
     */
    public static String getServerIP(String deploymentId, String roleName) {
        String result = null;
        Map<String, Object> deployment = get(deploymentId);
        String deploymentURL = (String) deployment.get("deployment");

        Map<String, Object> details = (Map<String, Object>) StorehouseManager
                .getDecodeResult(deploymentURL);
        if (roleName != null) {
            result = (String) JsonUtil.getByPath(details, "instances", roleName,
                    "private-ip");
        }

        return result;
    }

    /**
     * Get a list of VM templates from a deployment document.
     *
     * @param deploymentId a String, the id of the deployment.
     * @return a list of vm templates, parsed from deployment document.
     */
    public static List<Map<String, String>> getVMRoles(String deploymentId) {
        // get the topology
        Map<String, Object> topology = getTopology(deploymentId);
        // The VM template roles are read from the topology document, not from the deployment
        // document.
        return TopologyUtils.getVMTemplateRoles(topology);
    }

    /**
     * Get a list of plugins from a topology document.
     *
     * @param deploymentId a String, the id of the deployment.
     * @return a list of plugins.
     */
    public static Set<String> getPlugins(String deploymentId) {
        // get the topology
        Map<String, Object> topology = getTopology(deploymentId);
        return TopologyUtils.getPlugins(topology);
    }

    /**
     * Find IP address from VM id.
     *
     * @param deploymentId a String indicating the id of the deployment.
     * @param vmID a String indicating the id of the VM.
     * @return a String of IP address of the VM.
     */
    public static String getIPfromVMID(String deploymentId, String vmID) {
        String result = null;
        Map<String, Object> deployment = get(deploymentId);
        String deploymentURL = (String) deployment.get("deployment");

        Map<String, Object> details = (Map<String, Object>) StorehouseManager
                .getDecodeResult(deploymentURL);
        result = (String) JsonUtil.getByPath(details, "instances", vmID,
                "private-ip");

        return result;
    }

    public static Map<String, Object> getTopology(String deploymentId) {
        // The topology link comes from get(), so inside a deployment inlet it points at the
        // current deployment's topology.json.
        Map<String, Object> deployment = get(deploymentId);
        String topologyURL = (String) deployment.get("topology");

        // get the topology
        Map<String, Object> topology = (Map<String, Object>) StorehouseManager.getDecodeResult(topologyURL);

        return topology;
    }

    private static boolean isDebugOnly(Map<String, Object> topologyDocument) {
        boolean debugOnly = false;

        Map<String, Object> metadata = (Map<String, Object>) topologyDocument.get(META_DATA);
        if (metadata != null) {
            Map<String, Object> debugJson = (Map<String, Object>) metadata.get(DEBUG);
            if (debugJson != null) {
                Object debugTopologyOnly = debugJson.get("topology-only");
                if (debugTopologyOnly != null) {
                    // Only metadata.debug["topology-only"] is read; a missing map or key means
                    // false.
                    debugOnly = (Boolean) debugTopologyOnly;
                }
            }
        }

        return debugOnly;
    }

    /**
     * Get the detailed information of a deployment for a given deployment id.
     *
     * @param deploymentId a String indicating the id of the deployment.
     * @return A Map structure.
     *
     * <ul>
     * <li>creator - The user who deployed the application.</li>
     * <li>app_id - Current application id.</li>
     * <li>patterntype - Getamap from getPatterntype() by passing in one
     * instance of a returned deployment object, such as the result of
     * getList(), get(String).</li>
     * <li>error_message - Message for error state such as TIMEOUT and ERROR in
     * {@link com.ibm.maestro.util.wrapper.DeploymentManager#get(String)
     * get(String)}.</li>
     * <li>actual - The current status of the deployment.</li>
     * <li>deployment - All details for this deployment.</li>
     * <li>deployment_name - Name of the deployment for the current
     * application.</li>
     * <li>health - Current deployment health status.</li>
     * <li>instances - The VMs of the deployment, map, and all instances owned
     * by a key, and details are list.
     * <ul>
     * <li>cloud-group - VM group</li>
     * <li>private-ip - IP address.</li>
     * <li>port - any number smaller than 65536</li>
     * <li>vmId - VM ID</li>
     * <li>node - Node ID</li>
     * <li>name - Instance ID</li>
     * <li>status - RUNNING|OK|BAD|UNAVAILABLE</li>
     * <li>login:</li>
     * <ul>
     * <li>publicKey - An RSA key for password less ssh.</li>
     * <li>sshPort - e.g. :"22"</li>
     * <li>sshHost - public ip address</li>
     * <li>username - Name of the user.</li>
     * </ul>
     * </ul>
     * </li>
     * <li>roles - The deployed component instances of the deployment.</li>
     * <li>roleError - either TRUE or False</li>
     * <li>app_type - Application type (single|group|template|service)</li>
     * </ul>
     */
    public static Map<String, Object> getDeploymentDetails(String deploymentId) {
        final String METHOD = "getDeploymentDetails";

        Map<String, Object> returnMap = new HashMap<>();
        Map<String, Object> deployment = get(deploymentId);

        String deploymentURL = (String) deployment.get("deployment");

        // The link fields from get() go in first. Detail fields copied next, and the pattern-type
        // fields added last, replace any link fields with the same name.
        returnMap.putAll(deployment);

        // Get creator_name
        copyField(returnMap, deployment, "Creator", "creator_name");

        // Get other deployment details | multi-language support deployment document
        Map<String, Object> details = getTranslatedDeploymentDoc(deploymentId);
        // Copy deployment details to result deployment map
        extractDeploymentDetails(returnMap, details);

        String topologyURL = (String) deployment.get("topology");
        // get the topology
        Map<String, Object> topology = null;
        // A missing topology is treated as empty. The result then has no debug flag, no service
        // registry and no pattern-type entries from it, but is still returned.
        try {
            topology = (Map<String, Object>) StorehouseManager.getDecodeResult(topologyURL);
        } catch (MaestroResourceNotFoundException ex) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD, MaestroExceptionHandler.getStackTraceString(ex));
            topology = new HashMap();
        }

        if (isDebugOnly(topology)) {
            returnMap.put(DEBUG, true);
        }
        // get the parameter
        // IMPORTANT: this will include secured value of parameters
        Map<String, Object> parameters = TopologyUtils.getParameterDoc(deploymentURL);

        // Add roles key to details to get all roles, and instances to get VMs.
        returnMap.put("roles", getRoleTypes(deploymentId, deploymentURL, details, topology, parameters));
        // getInstances changes the instance maps inside details in place: it sets status, flattens
        // volumes, attaches roles and sets name. getRoleTypes has already put those same map
        // objects into its role entries, so the "roles" output shows the changed instances as
        // well.
        returnMap.put("instances", getInstances(deploymentId, deploymentURL, details, topology, parameters));
        // This makes one more request per call; only a 200 reply counts as updatable.
        returnMap.put("updatable", isUpdatable(deploymentId));
        if (topology.get("service-registry") != null) {
            returnMap.put("service_registry", topology.get("service-registry"));

        }

        // Service deployments skip the referenced-services lookup. For other deployments, a failed
        // lookup leaves referenced_services out instead of failing the whole call.
        String type = (String) deployment.get("app_type");
        if (type != null && type.equalsIgnoreCase("service")) {
        } else {
            try {
                Object serevices = SharedServiceManager.getRefrencedServices(deploymentId);
                returnMap.put("referenced_services", serevices);
            } catch (Exception ex) {

            }
        }
        // The pattern-type entries are merged last and replace any fields of the same name.
        Map<String, String> patterntype = TopologyUtils.getPatternType(topology);
        returnMap.putAll(patterntype);

        return returnMap;
    }

    /**
     * Indicates whether the deployment can be updated.
     *
     * @param deploymentId
     * @return
     */
    private static boolean isUpdatable(String deploymentId) {
        Boolean isUpdatable = false;
        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(
                    getDeploymentURL(deploymentId) + "/updatable",
                    Connection.Operation.GET);
            switch (responseStatus) {
                case 200:
                    isUpdatable = true;
                    break;
                default:
                    isUpdatable = false;
                    break;
            }
        } finally {
            service.close();
        }
        return isUpdatable;
    }

    /**
     * Get all roles in a detailed deployment structure.
     *
     * @param deploymentDocURL deployment details document
     * @return list of all roles specified in topology document.
     */
    protected static List<Map<String, Object>> getRoleTypes(String deploymentId, String deploymentDocURL, Map<String, Object> details, Map<String, Object> topology, Map<String, Object> parameters) {
        final String METHOD = "getRoleTypes";
        Map<String, Map<String, List<Map<String, String>>>> externalURIs = TopologyUtils.getMapOfExternalURI(topology);

        Map<String, Object> roles = (Map<String, Object>) details.get("roles");
        List<Map<String, Object>> returnList = new ArrayList<>();
        if (roles == null || roles.size() == 0) {
            return returnList;
        }

        Map<String, Map<String, Object>> temp_roleType_instances = new HashMap<>();
        for (Map.Entry<String, Object> role : roles.entrySet()) {
            Map<String, Object> roleDetails = (Map<String, Object>) role.getValue();
            String nodeName = (String) roleDetails.get("node");
            String roleName = role.getKey();

            // The master role and any role hidden in the topology are left out of the role-type
            // view. getInstances still marks the node that carries the master role.
            if (!isDashboardVisible(roleName, nodeName, topology) || "master".equals(roleName)) {
                continue;
            }

            // roleType is the role name without the node name prefix, componentName
            // is the node name without its last segment
            String roleType = roleName.substring(nodeName.length() + 1);
            String componentName = nodeName.substring(0, nodeName.lastIndexOf("."));

            // The lookup key joins the component and the role type with no separator. Roles of the
            // same type on different nodes of one component therefore merge into one entry, and
            // their instances collect in one list.
            Map<String, Object> roleType_Instances = temp_roleType_instances.get(componentName + roleType);
            List<Map<String, Object>> instancesForOneRoleType = null;
            List<Map<String, Object>> statusForOneRoleType = null;
            if (roleType_Instances != null) {
                instancesForOneRoleType = (List<Map<String, Object>>) roleType_Instances.get("instances");
                statusForOneRoleType = (List<Map<String, Object>>) roleType_Instances.get("statuses");
            } else {
                roleType_Instances = new HashMap<>();
                // The entry goes into returnList as soon as it is created and is filled in
                // afterwards through the same reference. The list keeps the order in which each
                // component and type pair is first seen.
                returnList.add(roleType_Instances);
                instancesForOneRoleType = new ArrayList<>();
                statusForOneRoleType = new ArrayList<>();
            }

            Map<String, Object> statusForOneRole = new HashMap<>();

            if (roleDetails.get("status") != null) {
                statusForOneRole.put("status", roleDetails.get("status"));
            }

            if (roleDetails.get("health") != null) {
                statusForOneRole.put("health", roleDetails.get("health"));

            }
            statusForOneRoleType.add(statusForOneRole);
            roleType_Instances.put("name",
                    componentName + "." + roleType);
            roleType_Instances.put("instances", instancesForOneRoleType);
            roleType_Instances.put("statuses", statusForOneRoleType);
            temp_roleType_instances.put(componentName + roleType, roleType_Instances);

            Map<String, Object> instances = (Map<String, Object>) details.get("instances");
            Map<String, Object> instance = (Map<String, Object>) instances.get(nodeName);
            if (instance == null) {
                logger.warning("Missing node \"" + nodeName
                        + "\" for role \"" + roleName
                        + "\" in deployment \"" + deploymentId
                        + "\"");
                continue;
            }

            // get external URI for this node
            List<Map<String, String>> externalURI = TopologyUtils.getExternalURI(externalURIs, nodeName, roleType);
            // This checks the whole external-URI map, while the per-node list is checked below. A
            // public IP is preferred and the private IP is used only when no public IP exists.
            // Each URI template is filled in with that server and the parameter document.
            if (externalURIs != null) {
                // if there is external URI
                String server = (String) instance.get("public-ip");
                if (server == null) {
                    server = (String) instance.get("private-ip");
                }
                if (server != null && externalURI != null) {
                    List<Map<String, String>> uriMapList = new ArrayList<>();
                    for (Map<String, String> uri : externalURI) {
                        Map<String, String> uriMap = new HashMap<>();
                        for (Map.Entry<String, String> uriEntry : uri.entrySet()) {
                            String instantiatedExternalURI = TopologyUtils
                                    .instantiateExternalURI(uriEntry.getValue(),
                                            server, parameters);
                            uriMap.put(uriEntry.getKey(), instantiatedExternalURI);
                        }
                        uriMapList.add(uriMap);
                    }
                    roleType_Instances.put("external-uri", uriMapList);
                }
            }

            // Collect all instances for this roletype, grouped by roletype
            instancesForOneRoleType.add(instance);
        }
        return returnList;
    }

    /**
     * Get all instances in a detailed deployment structure.
     *
     * @param deploymentDocURL deployment details document
     * @return list of all roles specified for VMs created from this topology
     * document.
     */
    protected static List<Map<String, Object>> getInstances(String deploymentId, String deploymentDocURL, Map<String, Object> details, Map<String, Object> topology, Map<String, Object> parameters) {
        final String METHOD = "getInstances";
        // get the map of external URI
        Map<String, Map<String, List<Map<String, String>>>> externalURIs = TopologyUtils.getMapOfExternalURI(topology);

        // Get the rugged deployment doc and build all VM space and instance
        // group space from there.

        Map<String, Object> instances = (Map<String, Object>) details.get("instances");
        List<Map<String, Object>> returnList = new ArrayList<>();
        if (instances == null || instances.size() == 0) {
            return returnList;
        }
        // Process every instance. Extract instance status and process
        // statuses.
        for (Map.Entry<String, Object> instance : instances.entrySet()) {
            Map<String, Object> instanceDetails = (Map<String, Object>) instance.getValue();
            // For a running VM whose document carries an activation status, that status replaces
            // "RUNNING". The change is written into details itself.
            if ("RUNNING".equals((String) instanceDetails.get("status")) && instanceDetails.get("activation-status") != null) {
                instanceDetails.put("status", instanceDetails.get("activation-status"));
            }

            List<Map<String, String>> volumes = (List<Map<String, String>>) instanceDetails.get("volumes");
            List<String> replaceVolumes = new ArrayList<>();
            if (volumes != null) {
                for (Map<String, String> volume : volumes) {
                    // Each volume map is flattened to its values joined by ':' in the map's
                    // iteration order. For example, a volume with values "v1" and "10" becomes
                    // "v1:10". An instance with no volumes gets an empty list.
                    StringBuilder volumenAttributes = new StringBuilder();
                    boolean flag = false;
                    for (Map.Entry<String, String> entry : volume.entrySet()) {
                        if (flag) {
                            volumenAttributes.append(':');
                        } else {
                            flag = true;
                        }
                        volumenAttributes.append(entry.getValue());
                    }
                    replaceVolumes.add(volumenAttributes.toString());
                }
            }
            instanceDetails.put("volumes", replaceVolumes);
        }

        // Graft all roles under each running instance. The roles is
        // actually a map, which makes searching easy.
        Map<String, Object> roles = (Map<String, Object>) details.get("roles");
        if (roles != null) {
            // Process each role
            for (Map.Entry<String, Object> entry : roles.entrySet()) {
                String roleName = entry.getKey();
                Map<String, Object> roleDetails = (Map<String, Object>) entry.getValue();
                String nodeName = (String) roleDetails.get("node");
                if (!isDashboardVisible(roleName, nodeName, topology)) {
                    continue;
                }
                roleDetails.put("id", roleName);

                // Graft the roles to an instance
                Map<String, Object> instanceDetails = (Map<String, Object>) instances.get(nodeName);
                // A role whose node has no instance entry is logged and dropped, not attached
                // anywhere.
                if (instanceDetails == null) {
                    logger.warning("Missing node \"" + nodeName
                            + "\" for role \"" + roleName
                            + "\" in deployment \"" + deploymentId
                            + "\"");
                    continue;
                }
                // The master role never appears in an instance's role list; it only sets
                // master=true on its node. This check comes after the visibility check and the
                // node lookup, so a hidden master role does not mark its node.
                if ("master".equals(roleName)) {
                    instanceDetails.put("master", true);
                    continue;
                }

                // get external URI for this role
                String roleType = roleName.substring(nodeName.length() + 1);
                List<Map<String, String>> externalURI = TopologyUtils.getExternalURI(externalURIs, nodeName, roleType);
                if (externalURIs != null) {
                    // if there is external URI
                    String server = (String) instanceDetails.get("public-ip");
                    if (server == null) {
                        server = (String) instanceDetails.get("private-ip");
                    }
                    if (server != null && externalURI != null) {
                        List<Map<String, String>> uriMapList = new ArrayList<>();
                        for (Map<String, String> uri : externalURI) {
                            Map<String, String> uriMap = new HashMap<>();
                            for (Map.Entry<String, String> uriEntry : uri.entrySet()) {
                                String instantiatedExternalURI = TopologyUtils
                                        .instantiateExternalURI(uriEntry.getValue(),
                                                server, parameters);
                                uriMap.put(uriEntry.getKey(), instantiatedExternalURI);
                            }
                            uriMapList.add(uriMap);
                        }
                        roleDetails.put("external-uri", uriMapList);
                    }
                }

                List<Map<String, Object>> rolesInNode = (List<Map<String, Object>>) instanceDetails.get("roles");
                if (rolesInNode == null) {
                    rolesInNode = new ArrayList<>();
                    instanceDetails.put("roles", rolesInNode);
                }
                rolesInNode.add(roleDetails);
            }
        }

        for (Map.Entry<String, Object> instance : instances.entrySet()) {
            Map<String, Object> value = ((Map<String, Object>) instance.getValue());
            // This replaces any "name" field from the document with the instance's map key.
            value.put("name", instance.getKey());
            returnList.add(value);
        }
        return returnList;
    }

    /*
     * @param roleName the full name of the role, i.e. nodeName + "." + role name
     * @param nodeName the name of the node the role belongs to
     * @param topology the topology document
     *
     * @return false if a matching role in the topology has dashboard.visible
     * set to false, else true
     */
    private static boolean isDashboardVisible(String roleName, String nodeName, Map<String, Object> topology) {
        try {
            List<Map<String, Object>> vmtemplates = (List<Map<String, Object>>) topology.get("vm-templates");
            if (vmtemplates != null) {
                for (Map<String, Object> oneTemplate : vmtemplates) {
                    List<Map<String, Object>> rolesInTopology = (List<Map<String, Object>>) oneTemplate.get("roles");
                    if (rolesInTopology != null) {
                        for (Map<String, Object> oneRoleInTopology : rolesInTopology) {
                            Object dashboardVisible = oneRoleInTopology.get("dashboard.visible");
                            Object oneRoleName = oneRoleInTopology.get("name");
                            // A role is hidden only when some template role named nodeName + "." +
                            // name has dashboard.visible equal to Boolean.FALSE. A string "false"
                            // or a missing key leaves the role visible. Every template is
                            // searched.
                            if (roleName.equals(nodeName + "." + oneRoleName)
                                    && Boolean.FALSE.equals(dashboardVisible)) {
                                return false;
                            }
                        }
                    }
                }
            }

            // Roles with no match are shown. Any exception while reading the topology also shows
            // the role.
            return true;
        } catch (Exception ignore) {
            // Ignore exception for backward compatibility, if something
            // went wrong(for example internal error), all the roles will
            // be displayed.
            return true;
        }
    }

    /**
     * Get URL of the deployment
     *
     * @param deploymentId
     * @return
     */
    public static String getDeploymentURL(String deploymentId) {
        // The id is appended with no separator, so DEPLOYMENTS_URL is expected to end with one.
        // generateSSHKeys relies on the same thing.
        return com.ibm.maestro.util.wrapper.ConfigUtils.DEPLOYMENTS_URL + deploymentId;
    }

    /**
     * Get URL of the deployment document with translated messages
     *
     * @param deploymentId
     * @return
     */
    public static String getDeploymentURLForTanslatedMessages(String deploymentId) {
        // "?type=data" asks for the document with status values and translated messages in place
        // of links.
        return com.ibm.maestro.util.wrapper.ConfigUtils.DEPLOYMENTS_URL + deploymentId + "?type=data";
    }

    /**
     * Undeploy a deployment. Only undeploy a stopped deployment.
     *
     * @param deploymentId a String indicating the id of the deployment.
     * @return a boolean indicating if the deletion succeeds or not. True: if
     * successfully deleted. False: the deployment does not exist.
     */
    public static boolean delete(String deploymentId) {
        final String METHOD = "delete";

        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(getDeploymentURL(deploymentId),
                    Connection.Operation.DELETE);
            switch (responseStatus) {
                case 200:
                    return true;
                // A missing deployment returns false instead of throwing; a 409 means the
                // deployment cannot be deleted in its current state.
                case 404:
                    return false;
                case 409:
                    throw new MaestroIllStateException(
                            msgFormatter.getMessage("Deployment.cannotDelete",
                                    new Object[]{deploymentId}));
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    private static void validateAppmodel(String appId, Map<String, Object> model) {
        List<String> errors = new ArrayList<String>();

        if (!AppModelManager.validate(appId, model, errors)) {
            // All validation messages are collected into one ValidationException instead of
            // stopping at the first.
            throw new ValidationException(errors);
        }
    }

    /**
     * get the parameter doc of the deployment
     */
    public static Map<String, Object> getParamDoc(String deploymentId) {
        final String METHOD = "getParamDoc";
        Map<String, Object> deployment = get(deploymentId);

        String topologyURL = (String) deployment.get("topology");
        // The parameter document sits next to the topology document, with only the file name
        // changed.
        String paramURL = topologyURL.replaceAll("topology.json",
                "parameter.json");
        try {
            Map<String, Object> initialParmDoc = (Map<String, Object>) StorehouseManager
                    .getDecodeResult(paramURL);
            // The comparator looks only at the number. Two keys with the same number count as one
            // entry, and the later put replaces the earlier one.
            Map<String, Object> sortedParmDoc = new TreeMap<>(
                    new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    // Keys are sorted by the number after their first two characters. A key like
                    // "p_10" parses as 10 and "p_2" as 2, so "p_2" sorts before "p_10", not after
                    // it as text order would put it. A key without a number at that position makes
                    // parseInt throw, and that exception is not caught here.
                    int value1 = Integer.parseInt(key1.substring(2));
                    int value2 = Integer.parseInt(key2.substring(2));
                    return (value1 - value2);
                }
            });
            for (Map.Entry<String, Object> entry : initialParmDoc.entrySet()) {
                sortedParmDoc.put(entry.getKey(), entry.getValue());
            }
            return sortedParmDoc;
        } catch (MaestroResourceNotFoundException e) {
            return new HashMap<>();
        }
    }

    /**
     * Update metaData of a newly registered deployment with the value in
     * parameter accessRights.
     *
     * @param deployId a String indicating the id of the deployment.
     * @param user: value should be one of the following user, group, other,
     * temp(new trial)
     * @param accessRights: the access rights string, null means to read from
     * metaData
     */
    public static void updateAccessRights(String deployId, String user,
            String accessRights) {
        // The rights are written to the deployment's collection document under the storehouse base
        // URL.
        StorehouseManager.updateAccessRights(
                getStorehouseURL(deployId) + "/collection.json", user,
                accessRights);
    }

    /**
     * Get storehouse URL of the deployment
     *
     * @param deployId
     * @return
     */
    public static String getStorehouseURL(String deployId) {
        // set storehouseURL the first time
        if (storehouseURL == null) {
            getStorehouseBaseURL(deployId);
        }
        return (storehouseURL + deployId);
    }

    private static synchronized void getStorehouseBaseURL(String deploymentId)
            throws MaestroResourceNotFoundException {
        Map<String, Object> deployment = get(deploymentId);
        String storehouseBaseURL = (String) deployment.get("deployment");

        // strip the trailing [deployId]/deployment.json
        int slashIndex = storehouseBaseURL.lastIndexOf("/", storehouseBaseURL.length() - 2);
        String tempStr = storehouseBaseURL.substring(0, slashIndex);
        // This keeps everything up to and including the last slash, so "x/docroot/d1" gives
        // "x/docroot/". getStorehouseURL then appends any deployment id to that base.
        storehouseURL = tempStr.substring(0, tempStr.lastIndexOf("/") + 1);

    }

    /**
     * Query the IP of the LCAS collector.
     *
     * The IP is first looked up in the LCAS post-provisioner registration file,
     * which resides in
     * /root/maestro/usr/servers/storehouse/docroot/_ibmvirtuoso_/admin/registry,
     * otherwise it is read from /opt/IBM/chukwa/conf/viewer.
     *
     * @return IP address as a string
     */
    public static String getLCASCollectorIP() {

        String lcasCollectorIP = "";

        BufferedReader in = null;
        try {
            String path = "/root/maestro/usr/servers/storehouse/docroot/_ibmvirtuoso_/admin/registry";
            File registrationDir = new File(path);
            if (registrationDir.exists()) {
                String[] registrationList = registrationDir.list();
                String mainInletLCASConfigFile = null;
                // If several registry files match, the last one listed wins; File.list gives no
                // fixed order.
                for (String fileName : registrationList) {
                    if (fileName.indexOf("com.ibm.lcas.LCASPostProvisioner") != -1) {
                        mainInletLCASConfigFile = path + File.separator + fileName;

                    }
                }
                if (mainInletLCASConfigFile != null) {
                    Map<String, Object> mainInletLCASConfig;
                    try (FileInputStream lcasIn = new FileInputStream(new File(mainInletLCASConfigFile))) {
                        mainInletLCASConfig = (Map<String, Object>) Json.decode(lcasIn);
                    }
                    Map<String, Object> parms = (Map<String, Object>) mainInletLCASConfig
                            .get("parms");
                    if (parms != null) {
                        String slaveips = (String) parms.get("slave-ips");
                        if (slaveips != null) {
                            // slave-ips is split on spaces and only the first entry is used; for
                            // example, "a b c" gives "a".
                            if (slaveips.indexOf(" ") != -1) {
                                lcasCollectorIP = slaveips.substring(0,
                                        slaveips.indexOf(" ")).trim();
                            } else {
                                lcasCollectorIP = slaveips;
                            }
                            // A registry file without parms or slave-ips falls through to the
                            // viewer file.
                            return lcasCollectorIP;
                        }
                    }

                }
            }

            // if couldn't find LCASCollectorIP in the files, will read from
            // chukwa/conf/viewer
            in = new BufferedReader(new FileReader("/opt/IBM/chukwa/conf/viewer"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.indexOf("http") > -1) {
                    String IPAddress = line.substring(line.indexOf("//") + 2, line.lastIndexOf(":"));
                    lcasCollectorIP = IPAddress;
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {

            }
        }
        return lcasCollectorIP;
    }

    /**
     * Generate SSH public and private keys to be used with virtual machines.
     *
     * @return Generated public and private keys.
     */
    public static Map<String, Object> generateSSHKeys() {
        final String METHOD = "generateSSHKeys";

        ServiceConnection service = new ServiceConnection();
        try {
            int responseStatus = service.requestService(
                    com.ibm.maestro.util.wrapper.ConfigUtils.DEPLOYMENTS_URL
                    + "generateSSHKeys", Connection.Operation.GET);
            switch (responseStatus) {
                case 200:
                    return (Map<String, Object>) service.getDecodeResult();
                default:
                    throw new MaestroDefaultException(responseStatus,
                            service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    /**
     * returns the private key as a file. the caller should delete the file by
     * themselves once done
     *
     * @param sshPrivateKey
     * @return private key as a file.
     */
    public static File getSSHPrivateKeyFile(String sshPrivateKey) throws IOException {
        if (sshPrivateKey == null) {
            return null;
        }
        // Each call writes the key as "id_rsa" in a new temporary directory, and the caller must
        // delete it. A null key returns null and creates no file.
        File downloadDir = FileUtil.createTempDirectory();
        File keyFile = new File(downloadDir, "id_rsa");
        FileUtil.stringToFile(sshPrivateKey, keyFile);
        return keyFile;
    }

    /**
     * start a deployed VM
     *
     * @param deploymentId
     * @param nodeId
     * @return
     */
    public static int startSingleVM(String deploymentId, String nodeId) {
        return operateSingleVM(deploymentId, nodeId, true);
    }

    /**
     * Stop a deployed VM
     *
     * @param deploymentId
     * @param nodeId
     * @return
     */
    public static int stopSingleVM(String deploymentId, String nodeId) {
        return operateSingleVM(deploymentId, nodeId, false);
    }

    private static int operateSingleVM(String deploymentId, String nodeId, boolean isStarting) {
        final String METHOD = "operateSingleVM";

        ServiceConnection service = new ServiceConnection();

        try {
            service.setContentType("application/json");

            int responseStatus = service.requestService(getDeploymentURL(deploymentId)
                    + (isStarting ? "/startVM/" : "/stopVM/") + nodeId, Connection.Operation.POST);
            switch (responseStatus) {
                case 200:
                    // 200 and 204 are both success and are returned as codes so the caller can
                    // tell them apart; every other status is thrown.
                    return 200;
                case 204:
                    return 204;
                case 400:
                    throw new MaestroIllArgumentException(service.getResultString());
                case 404:
                    throw new MaestroResourceNotFoundException(msgFormatter.getMessage("Deployment.notFound", new Object[]{deploymentId}));
                case 409:
                    throw new MaestroIllStateException(msgFormatter.getMessage("Deployment.alreadyStopped", new Object[]{deploymentId}));
                default:
                    throw new MaestroDefaultException(responseStatus, service.getResultString());
            }
        } finally {
            service.close();
        }
    }

    /*
     * share a deployment(service) to all users(based on appmodel's purview).
     * This is used for service only.
     *
     * @param appId
     *
     * @param deployId
     */
    public static void shareToAllUsers(String appId, String deployId) {

        Map<String, Object> metadata = StorehouseManager.getMetadata(AppModelManager.getStorehouseURL(appId)
                + "/appmodel.json");
        Map<String, String> accessRights = (Map<String, String>) metadata
                .get("AccessRights");
        for (String user : accessRights.keySet()) {
            String accessString = accessRights.get(user);
            // Only access entries that contain "F" are copied onto the deployment; other users'
            // rights on it are left as they are.
            if (accessString.indexOf("F") != -1) {
                updateAccessRights(deployId, user, accessString);
            }
        }

    }

    public static List<Map<String, Object>> getDepList(String appId) {
        final String METHOD = "getDepList";

        // This fetches the detail of every deployment and then keeps those whose app_id equals
        // appId; a null appId matches nothing.
        List<Map<String, Object>> deployments = getListWithDetails();
        List<Map<String, Object>> returnList = new ArrayList<>();
        for (Map<String, Object> deployment : deployments) {

            String sourceAppId = (String) deployment.get("app_id");
            if (sourceAppId != null && sourceAppId.equals(appId)) {
                returnList.add(deployment);
            }

        }

        return returnList;
    }

    public static Map<String, Object> createSharedServiceDep(String appId, Map<String, Object> deploymentOptions) {

        Map<String, Object> app = AppModelManager.get(appId);
        Map<String, String> accessRights = (Map<String, String>) app.get("AccessRights");
        String accessStr = "";
        // The app model's access strings are joined and must contain an "F" somewhere, or the
        // deployment is refused with a 403 before create runs.
        for (Map.Entry<String, String> access : accessRights.entrySet()) {
            accessStr += access.getValue();

        }
        if (accessStr.indexOf("F") == -1) {
            MaestroException notAllowdException = new MaestroException("Not allowed");
            notAllowdException.setErrorCode(403);
            throw notAllowdException;
        }
        return create(appId, deploymentOptions);

    }

    public static boolean maintainDeployment(String deploymentId, String operation) {

        final String METHOD = "maintainDeployment";

        final String VA_NOT_READY = "This operation is not available at this time, please wait a while and try again.";

        AgentTokenAuthenticationScheme authentication = new AgentTokenAuthenticationScheme(deploymentId);
        ServiceConnection service = new ServiceConnection(authentication);

        String leaderIP = getLeaderIP(deploymentId);
        // With no leader IP known yet, the call fails with 409 "not ready" before any request is
        // sent.
        if (leaderIP == null) {
            throw new MaestroDefaultException(409, VA_NOT_READY);
        }
        // The request goes straight to the leader VM on port 9999 and is authenticated with the
        // deployment's agent token; the IP passes through IPUtil.encodeIPInURL first.
        String url = "https://" + IPUtil.encodeIPInURL(leaderIP) + ":9999/deployment" + KS_DEPLOYMENT_CMD;

        try {
            try {
                service.setContentType("application/json");
                Map<String, Object> requests = new HashMap<String, Object>();
                requests.put("operation", "maintenance_mode");
                // Any operation other than "maintain" or "resume" is sent without a mode value.
                if ("maintain".equals(operation)) {
                    requests.put("mode", true);
                } else if ("resume".equals(operation)) {
                    requests.put("mode", false);
                }

                service.setRequestBody(requests);
                int responseStatus = service.requestService(url, Connection.Operation.POST);
                switch (responseStatus) {
                    case 200:
                        return true;
                    default:
                        throw new MaestroDefaultException(responseStatus, service.getResultString());
                }
            } catch (MaestroIOException ex) {
                throw new MaestroDefaultException(409, VA_NOT_READY);
            }

        } finally {
            service.close();
        }

    }

    public static boolean updateDeployment(String deploymentId, Map<String, Object> input) {

        // Null input returns false without contacting the server.
        if (input == null) {
            return false;
        }

        Map<String, Object> detailedStatus = DeploymentManager.getDeploymentDetails(deploymentId);

        if (detailedStatus == null) {
            return false;
        }

        String appType = (String) detailedStatus.get("app_type");

        // Service deployments must carry an "F" access right before any operation runs, or a 403
        // is thrown.
        if ("service".equals(appType)) {
            checkACLOnSharedService(deploymentId);
        }

        Boolean result = false;

        String operation = (String) input.get("operation");
        // "kill" is an immediate stop, "maintain" and "resume" go to the leader VM, and any other
        // name is passed to the server as the operation with the standard wait.
        if ("kill".equals(operation)) {
            result = operateOnDeploymentImmediate(deploymentId, "stop");
        } else if ("maintain".equals(operation)) {
            result = maintainDeployment(deploymentId, operation);
        } else if ("resume".equals(operation)) {
            result = maintainDeployment(deploymentId, operation);
        } else {
            result = operateOnDeployment(deploymentId, operation);
        }
        return result;
    }
}
