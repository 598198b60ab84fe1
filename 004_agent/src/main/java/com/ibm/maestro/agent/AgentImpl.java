/*
 * Runs a node agent as an OSGi component. Activation reads the agent token, deployment URL,
 * timeout and directory settings from component properties and fills a shared node-info JSON
 * object, then hands the slow work to an executor task. That task fetches the deployment document,
 * polls the IaaS describenodes service until this node leaves its transitional states, writes its
 * addresses and bulletin-board epoch back into the deployment document, loads the topology and
 * mounts extra disks. Only when all of that succeeds does the task start the bulletin board,
 * roster and actors and register the agent service; otherwise it reschedules itself after 30
 * seconds.
 */
package com.ibm.maestro.agent;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.agent.cmd.PythonScript;
import com.ibm.maestro.agent.i18n.AgentExMessages;
import com.ibm.maestro.agent.operation.Operation;
import com.ibm.maestro.agent.role.ActorManager;
import com.ibm.maestro.agent.role.MasterActor;
import com.ibm.maestro.agent.role.NodeActor;
import com.ibm.maestro.agent.role.state.InitialState;
import com.ibm.maestro.agent.roster.Roster;
import com.ibm.maestro.agent.roster.RosterEntry;
import com.ibm.maestro.agent.roster.RosterWatcher;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.common.utils.CommandInvoker;
import com.ibm.maestro.common.utils.DateUtils;
import com.ibm.maestro.deployment.BBSON;
import com.ibm.maestro.deployment.BBSON.BBSONConstants;
import com.ibm.maestro.deployment.BBSON.BBSONInfo;
import com.ibm.maestro.deployment.BBSON.BBSONInfo.BBSONInfoConstants;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Deployment.DeploymentConstants;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Instance.InstanceConstants;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.TokenException;
import com.ibm.ws.threading.WorkStageManager;
import com.ibm.wsspi.hamanager.HAException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardFactory;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardScope;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;

/**
 * The service fields are filled by the set/unset bind methods further down, and the rest by
 * activate and its background task, so most getters return null until startup has reached the
 * matching step.
 */
public class AgentImpl {

  private final static String CLASS_NAME = AgentImpl.class.getCanonicalName();
  /**
   * Message arguments such as HTTP_ERROR or FOUND_DEPLOYMENTURL are keys looked up in this
   * resource bundle when the record is formatted, while literal sentences are logged as given.
   */
  private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

  private GlobalContext globalContext;
  private ServiceReference bbFactoryRef;
  private BulletinBoardFactory bbFactory;
  private ExecutorService execSvc;
  private WorkStageManager workStageManager;
  private AlpineLocation locationSvc;
  private ScheduledExecutorService schedExecSvc;
  private CommonService commonService;
  private String deploymentURL;
  private File scriptDir;
  private File stateDir;
  private File installDir;
  protected File tmpDir;
  /**
   * Milliseconds: updateNode adds it to System.currentTimeMillis() for its deadline and divides it
   * by 1000 when reporting the wait in seconds, so a property of 600000 means ten minutes.
   */
  private long activenodeTimeout;
  /**
   * Shared, mutable description of this node; getNodeInfo hands out this same object. Keys written
   * include java, ks-url, deployment.id, deployment.url, tmpdir, scriptdir, update, parts, name,
   * id, instance and epoch, the last four only once the background task has run.
   */
  private JSONObject nodeInfo;
  private File logsDir;
  private Roster roster;
  private ComponentContext context;
  private ServiceRegistration agentRegistration;
  private Deployment deploymentDocument;
  private Topology topology;
  /**
   * Set to true only when a parts.json file is found in the state directory during activation.
   */
  private boolean reboot = false;
  /**
   * Set at the start of activate and cleared at the end of deactivate; instance() returns null
   * outside that window.
   */
  private static AgentImpl thisAgent;
  /**
   * Passed unchanged to the adddisk script as MAX_DISK_SIZE next to each storage entry's own
   * DISK_SIZE.
   */
  private final static int MAX_DISK_SIZE = 256;

  /**
   * Keys for nodeInfo and, for PARTS_JSON, the file name read from the state directory.
   */
  public static String TMP_DIR = "tmpdir";
  public static String SCRIPT_DIR = "scriptdir";
  public static String INSTANCE = "instance";
  public static String STATE_DIR = "statedir";
  public static String PARTS_JSON = "parts.json";
  public static String JSON_EXT = ".json";

  /**
   * Key for the IaaS instance id, used both in nodeInfo and as data on this node's roster entry.
   */
  public final static String ID = "id";

  /**
   * These three are created by startBBSON; shutdown clears nodeActor and bulletinBoard but leaves
   * masterActor set.
   */
  private BulletinBoard bulletinBoard;
  private NodeActor nodeActor;
  private MasterActor masterActor;

  /**
   * Marker file written before shutting down, so it knows if it's supposed to be up or if it's being
   * rebooted/updated.
   */
  private String updateMarkerFile;

  /**
   * Flag recorded at its creation to see if it's supposed to be running as part of an update
   */
  boolean update;

  /**
   * Null means not yet computed; retainAgentFiles() fills it once from the topology and then
   * returns the cached value.
   */
  Boolean retainAgentFiles;

  static final long serialVersionUID = 1423247758904258274L;

  @InjectedTrace
  public static AgentImpl instance() {
    return thisAgent;
  }

  @InjectedTrace
  protected void activate(ComponentContext context) throws Exception {

    logger.logp(Level.FINE, CLASS_NAME, "activate", "Starting agent.");

    thisAgent = this;
    this.context = context;
    nodeInfo = new JSONObject();

    // Path of the java executable
    StringBuilder sb = new StringBuilder(String.valueOf(System.getProperty("java.home")));
    // For a java.home of /opt/jre this yields /opt/jre/bin/java; no platform-specific suffix is
    // added.
    sb.append(File.separatorChar).append("bin").append(File.separatorChar).append("java");
    String javaCmd = sb.toString();
    nodeInfo.put("java", javaCmd);
    nodeInfo.put("ks-url", context.getProperties().get("kernelServicesUrl"));
    setupServerSubject();
    loadServerConfig();
    setupPython();
    setPartsInstallDir();
    setLogsDir();

    // Load in parts json file if available (in case of reboot)
    File partsJsonFile = new File(getStateDir(), PARTS_JSON);
    // A parts.json left in the state directory means the agent ran here before, so this start is
    // flagged as a reboot and the saved parts are restored under the parts key.
    if (partsJsonFile.exists() && partsJsonFile.isFile()) {
      setReboot(true);
      FileInputStream fis = new FileInputStream(partsJsonFile);
      try {
        JSONObject jout = JSONObject.parse(fis);
        nodeInfo.put("parts", jout);
      } finally {
        // Closing in finally releases the file even when parsing fails; that parse failure then
        // propagates out of activate.
        fis.close();
      }
    }
    // Guarantees later readers find a parts object even on a first start.
    if (nodeInfo.get("parts") == null) { // No parts file, start with an empty set
      nodeInfo.put("parts", new JSONObject());
    }

    // Network calls and disk mounting run on the executor so activate returns without waiting for
    // the deployment server or the IaaS service.
    execSvc.submit(new Runnable() {
      static final long serialVersionUID = 2516357468994642728L;
      @Override
      @InjectedTrace
      public void run() {
        RestClientx restClient = commonService.getRestClient();
        Deployment deployment = null;
        // Stays true unless all four preparation steps complete; any HttpException or other
        // Throwable leaves it set and triggers the retry below.
        boolean failed = true;
        try {
          // Order matters: createDeploymentDocument stores deploymentDocument, which updateNode
          // needs for the deployment service URL, and mountExtraDisk reads the topology field
          // assigned just before it.
          deployment = createDeploymentDocument(restClient);
          updateInstanceDescription(restClient, deployment);
          topology = getTopology(restClient);
          mountExtraDisk();
          failed = false;
        } catch (HttpException e) {
          FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl$1", "198", this);
          HttpException httpError = e;
          logger.logp(Level.SEVERE, CLASS_NAME, "activate.run", "HTTP_ERROR", new Object[] {
              httpError.getStatusCode(),
              httpError.getMessage()
          });
        } catch (Throwable e) {
          FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl$1", "200", this);
          Throwable failure = e;
          logger.logp(Level.SEVERE, CLASS_NAME, "activate.run", "GENERAL_ERROR", failure.getMessage());
        } finally {
          if (restClient != null) {
            // The client is closed on success and failure alike; startBBSON and registerAgent
            // below make no REST calls through it.
            restClient.close();
          }
        }

        if(failed)
        {
          // Reschedules this same Runnable, so each retry repeats all four steps from the start,
          // including another deployment-document update that raises this server's epoch again
          // whenever it succeeds; there is no retry limit.
          schedExecSvc.schedule(this, 30L , TimeUnit.SECONDS);
          return;
        }

        try {
          // startBBSON catches HAException itself, so registerAgent still runs after a
          // bulletin-board failure; any other failure here is only logged and not retried.
          startBBSON(deployment, topology);
          registerAgent();
        } catch (Throwable e) {
          FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl$1", "218", this);
          Throwable failure = e;
          logger.logp(Level.SEVERE, CLASS_NAME, "activate.call", "CALLABLE_FAILED", failure.getMessage());
        }
      }
    });
  }

  @InjectedTrace
  private void registerAgent() {
    // The registration is kept so deactivate can withdraw the service before the agent itself
    // shuts down.
    agentRegistration = context.getBundleContext().registerService(AgentService.class.getName(),
                                                                   new AgentServiceImpl(this), null);
  }

  @InjectedTrace
  protected void deactivate(ComponentContext context) {
    logger.logp(Level.INFO, CLASS_NAME, "deactivate", "deactivating agent.");
    // The agent service goes first, so the components bound to it (monitoring, autoscaling)
    // stop while the agent is still there.
    if (agentRegistration != null) {
      agentRegistration.unregister();
      agentRegistration = null;
    }
    shutdown();
    this.context = null;
    thisAgent = null;
  }

  @InjectedTrace
  public void shutdown() {
    logger.logp(Level.INFO, CLASS_NAME, "shutdown", "Shutting down agent.");

    if (nodeActor != null) {
      nodeActor.shutdown();
      nodeActor = null;
    }
    if (bulletinBoard != null) {
      bulletinBoard.close();
      bulletinBoard = null;
    }
    if (bbFactory != null) {
      bbFactory.stop();
      bbFactory = null;
    }
  }

  @InjectedTrace
  public void shutdown(boolean update) {
    logger.logp(Level.INFO, CLASS_NAME, "shutdown(boolean update)", "Shutting down agent. update = ", update);
    if (update) {
      if (logger.isLoggable(Level.FINE))
        logger.logp(Level.FINE, CLASS_NAME, "shutdown(boolean update)", "writing marker file for update",
                    updateMarkerFile);

      // The local File shadows the field of the same name; the updateMarkerFile property must have
      // been configured, since new File(null) throws NullPointerException.
      File updateMarkerFile = new File(this.updateMarkerFile);
      try {
        // createNewFile returns false when the marker already exists, which is only logged; an
        // IOException is logged too, and shutdown carries on either way.
        boolean rc = updateMarkerFile.createNewFile();
        if (!rc)
          logger.logp(Level.WARNING, CLASS_NAME, "shutdown(boolean update)",
                      "update marker file not created; it was already there.");
      } catch (IOException e) {
        FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "286", this, new Object[] { update });
        IOException writeError = e;
        logger.logp(Level.WARNING, CLASS_NAME, "shutdown(boolean update)",
                    "exception writing marker file for update", writeError);
      }
      RestClientx restClient = null;
      try {
        restClient = commonService.getRestClient();
        // An exception from uninstallParts is not caught here, so it would leave this method
        // before the framework is stopped and before System.exit.
        getNodeActor().uninstallParts(AgentImpl.instance(), restClient, topology);
      } finally {
        if (restClient != null) {
          restClient.close();
        }
      }
    }

    // Bundle 0 is the OSGi system bundle; when it is the Framework, waitForStop(0) blocks until
    // the stop completes, with no timeout.
    Bundle systemBundle = context.getBundleContext().getBundle(0);
    if (systemBundle instanceof Framework) {
      logger.logp(Level.FINE, CLASS_NAME, "shutdown(boolean update)", "bundle 0 is a Framework");
      Framework framework = (Framework) systemBundle;
      try {
        framework.stop();
        logger.logp(Level.FINE, CLASS_NAME, "shutdown(boolean update)", "waiting for framework to stop");
        framework.waitForStop(0);
        logger.logp(Level.FINE, CLASS_NAME, "shutdown(boolean update)", "framework stopped");
      } catch (Exception e) {
        FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "309", this, new Object[] { update });
        Exception stopError = e;
        logger.logp(Level.WARNING, CLASS_NAME, "shutdown(boolean update)", "framework stop exception ", stopError);
      }
    } else {
      logger.logp(Level.FINE, CLASS_NAME, "shutdown(boolean update)",
                  "bundle 0 is NOT a Framework.  Let's try stopping it.");
      try {
        systemBundle.stop();
        logger.logp(Level.FINE, CLASS_NAME, "shutdown(boolean update)", "bundle 0 stopped");
      } catch (BundleException e) {
        FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "318", this, new Object[] { update });
        BundleException stopError = e;
        logger.logp(Level.WARNING, CLASS_NAME, "shutdown(boolean update)", "bundle 0 stop exception ", stopError);
      }

    }

    logger.logp(Level.INFO, CLASS_NAME, "shutdown(boolean update)", "Shutting down agent with System.exit(0)");
    // Reached on both paths whether or not stopping the framework threw, so the process ends with
    // status 0 even after a stop error.
    System.exit(0);
  }

  @InjectedTrace
  private void setupServerSubject() {
    String agentToken = (String) context.getProperties().get("agentToken");
    if (agentToken == null) {
      throw new IllegalStateException("Missing \'agentToken\'");
    }

    logger.logp(Level.INFO, CLASS_NAME, "setupServerSubject", "FOUND_AGENT_TOKEN");

    Subject subject = new Subject();
    try {
      subject = new Subject();
      RSAToken ownToken = new RSAToken(agentToken);
      // Add a server principal if a token
      String uuid = ownToken.getAttribute("deploymentID");
      subject.getPrincipals().add(new MaestroUserPrincipal(uuid));

      // Add a server credential if we were able to create a token
      MaestroCredential mCred = ownToken.toCredential();
      subject.getPrivateCredentials().add(mCred);
    } catch (TokenException e) {
      FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "343", this);
      TokenException tokenError = e;
      if (logger.isLoggable(Level.FINE)) {
        logger.logp(Level.FINE, CLASS_NAME, "setupServerSubject", "Error creating Token", tokenError);
      }
      throw new RuntimeException(tokenError);
    } catch (MaestroSecurityException e) {
      FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "347", this);
      MaestroSecurityException securityError = e;
      if (logger.isLoggable(Level.FINE)) {
        logger.logp(Level.FINE, CLASS_NAME, "setupServerSubject", "Error creating Token", securityError);
      }
      throw new RuntimeException(securityError);
    }

    // The subject is made read-only before being installed, so holders of it cannot add or remove
    // principals or credentials.
    subject.setReadOnly();
    RestClientx.setDefaultSubject(subject);
  }

  @FFDCIgnore(NumberFormatException.class)
  @InjectedTrace
  private void loadServerConfig() throws IOException {
    Dictionary<String, String> properties = context.getProperties();

    deploymentURL = properties.get("deploymentURL");
    if (deploymentURL == null) {
      throw new IllegalStateException("Missing deployment URL");
    }

    logger.logp(Level.INFO, CLASS_NAME, "loadServerConfig", "FOUND_DEPLOYMENTURL", deploymentURL);
    // Must follow the deploymentURL assignment because getDeploymentId takes its last path
    // segment.
    nodeInfo.put("deployment.id", getDeploymentId());
    nodeInfo.put("deployment.url", deploymentURL);

    String timeout = properties.get("activenode.timeout");
    if (timeout == null) {
      throw new IllegalStateException("Missing activenode.timeout");
    }

    try {
      // For example 600000 parses to 600000 ms; a value such as 10m is not a long and is reported
      // together with the raw text.
      activenodeTimeout = Long.parseLong(timeout);
    } catch (NumberFormatException x) {
      throw new IllegalStateException("activenode.timeout not a long: " + timeout, x);
    }

    logger.logp(Level.INFO, CLASS_NAME, "loadServerConfig", "FOUND_ACTIVENODE_TIMEOUT", activenodeTimeout);

    tmpDir = createDirectoryOrFail(properties.get("tmpdir"), "tmpdir");
    // The false owner-only flag opens read, write and execute to all users, not just the agent's
    // own account, as far as the file system allows.
    tmpDir.setReadable(true, false);
    tmpDir.setWritable(true, false);
    tmpDir.setExecutable(true, false);
    nodeInfo.put(TMP_DIR, tmpDir.getAbsolutePath());
    logger.logp(Level.INFO, CLASS_NAME, "loadServerConfig", "FOUND_TEMPDIR", tmpDir.getAbsolutePath());
    scriptDir = createDirectoryOrFail(properties.get("scriptdir"), "scriptdir");
    stateDir = createDirectoryOrFail(properties.get("statedir"), "statedir");
    nodeInfo.put(SCRIPT_DIR, scriptDir.getAbsolutePath());
    logger.logp(Level.INFO, CLASS_NAME, "loadServerConfig", "FOUND_SCRIPTDIR", scriptDir.getAbsolutePath());

    // detect whether the agent was started for an update
    String update = properties.get("update");
    // Only the exact lowercase string true switches update on; anything else, including TRUE or a
    // missing property, keeps the default false.
    if (update != null && update.equals("true"))
      setUpdate(true);
    // setUpdate already mirrors the flag into nodeInfo; this put also records false when the
    // property is not true.
    nodeInfo.put("update", isUpdate());
    // May be null; it is only read by shutdown(true).
    updateMarkerFile = properties.get("updateMarkerFile");

    logger.logp(Level.INFO, CLASS_NAME, "loadServerConfig", "update = {0}, updateMarkerFile = {1}", new Object[] {
        update,
        updateMarkerFile
    });
  }

  @InjectedTrace
  private void setupPython() throws IOException, URISyntaxException {
    Dictionary<String, String> properties = context.getProperties();
    String pythonCmd = properties.get("python.cmd");
    if (pythonCmd == null) {
      throw new IllegalStateException("Missing python.cmd");
    }

    // The label pyworkarea only appears in error messages; the property read is pythonworkarea.
    File pythonWorkarea = createDirectoryOrFail(properties.get("pythonworkarea"), "pyworkarea");
    logger.logp(Level.INFO, CLASS_NAME, "setupPython", "PYTHONWORKAREA", pythonWorkarea.getAbsolutePath());
    // Put python scripts in app root
    AlpineResource nodePythonScripts = getAlpineLocation().getServerResource("python/");
    File nodeScripts = new File(nodePythonScripts.toExternalURI());

    logger.logp(Level.INFO, CLASS_NAME, "setupPython", "NODE_SCRIPTS", nodeScripts.getAbsolutePath());

    File invoker = new File(nodeScripts, "invoker.py");

    PythonScript.setupPython(pythonCmd, invoker, pythonWorkarea, nodeScripts, getScriptDir());
  }

  @InjectedTrace
  private File createDirectoryOrFail(String path, String label) throws IOException {
    if (path == null) {
      throw new IllegalStateException("Missing " + label);
    }

    // Only paths without a trailing slash get a separator appended; for example tmp becomes tmp/
    // on a system whose separator is a slash.
    if (!path.endsWith("/")) {
      path += File.separatorChar;
    }
    File d = new File(getAlpineLocation().resolveResource(path).toExternalURI());

    if (!d.isDirectory()) {
      boolean isCreated = d.mkdirs();
      if (!isCreated) {
        throw new IOException("Failed to create " + label + ": " + d.getAbsolutePath());
      }
    }

    return d;
  }

  @InjectedTrace
  private void setPartsInstallDir() {
    // The parts install directory is derived from the server's partsInstall/ resource, not from a
    // property, and is not created here.
    AlpineResource logs = getAlpineLocation().getServerResource("partsInstall/");
    installDir = new File(logs.toExternalURI());
  }

  @InjectedTrace
  public File getPartsInstallDir() {
    return installDir;
  }

  @InjectedTrace
  private void setLogsDir() {
    AlpineResource logs = getAlpineLocation().getServerResource("logs/");
    logsDir = new File(logs.toExternalURI());
  }

  @InjectedTrace
  public File getStateDir() {
    return stateDir;
  }

  @InjectedTrace
  public File getLogsDirectory() {
    return logsDir;
  }

  @InjectedTrace
  private Topology getTopology(RestClient restClient) throws HttpException {
    URI topologyUrl = UriBuilder.fromUri(deploymentURL).segment("topology.json").build();
    ClientResponse response = restClient.resource(topologyUrl).get();
    JSONObject topology = response.getEntity(JSONObject.class);

    URI parmUrl = UriBuilder.fromUri(deploymentURL).segment("parameter.json").build();
    response = restClient.resource(parmUrl).get();
    if (response.getStatusCode() == 200) {
      logger.logp(Level.INFO, CLASS_NAME, "getTopology", "MERGE_TOPOLOGY_FROM_AND", new Object[] {
          topologyUrl,
          parmUrl
      });

      JSONObject parms = response.getEntity(JSONObject.class);
      return new Topology(topologyUrl, topology, parms);
    }

    logger.logp(Level.INFO, CLASS_NAME, "getTopology", "GETTING_TOPOLOGY_FROM", topologyUrl);

    return new Topology(topologyUrl, topology);
  }

  @InjectedTrace
  private void mountExtraDisk() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      File adddiskScript = new File("/0config/adddisk");
      if (adddiskScript.exists()) {
        Map<String, JSONObject> storageTemplates = topology.getStorageTemplatesMap();
        if (storageTemplates.size() > 0) {
          File workingDir = new File("/0config");
          List<String> command = Arrays.asList("chmod", "755", "/0config/adddisk");
          CommandInvoker invoker = new CommandInvoker(command, workingDir);
          invoker.execute(null);
          command = Arrays.asList("/0config/adddisk");
          invoker = new CommandInvoker(command, workingDir);
          // Null means this server has no storage entries, so nothing is mounted even though
          // templates exist.
          JSONArray storageArray = topology.getStorage(locationSvc.getServerName());
          if (storageArray != null) {
            for (Object storageObject : storageArray) {
              JSONObject storage = (JSONObject) storageObject;
              // Example: an entry with storage-ref t1 and mount-point /data, whose template t1 has
              // format ext3 and size 10, runs the script with DISK_SIZE=10, FILESYSTEM_TYPE=ext3
              // and MOUNT_POINT=/data.
              JSONObject template = storageTemplates.get(storage.get("storage-ref"));
              String mountPoint = (String) storage.get("mount-point");
              String format = (String) template.get("format");
              Number size = (Number) template.get("size");
              // Names come from the current time in milliseconds, read separately for the volume
              // group and the logical volume, so the two suffixes can differ by a millisecond.
              String volumeGroup = "vg_" + new Date().getTime();
              String logicalVolume = "lv_" + new Date().getTime();
              // The same invoker is reused for every entry; each pass sets all six variables again
              // before running it.
              Map<String, String> env = invoker.environment();
              env.put("DISK_SIZE", "" + size.intValue());
              env.put("MAX_DISK_SIZE", "" + MAX_DISK_SIZE);
              env.put("FILESYSTEM_TYPE", format);
              env.put("MOUNT_POINT", mountPoint);
              env.put("VOLUME_GROUP", volumeGroup);
              env.put("LOGICAL_VOLUME", logicalVolume);
              // The output buffer is never reset, so each FINE log shows the output of every run
              // so far.
              int rc = invoker.execute(baos);
              if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "mountExtraDisk", baos.toString());
                logger.logp(Level.FINE, CLASS_NAME, "mountExtraDisk",
                            "The adddisk script returned a status code of " + rc);
              }
              if (rc != 0) {
                throw new IOException("The adddisk script returned a status code of " + rc + " for mount point "
                                      + mountPoint);
              }
            }
          }
        }
      }
    } finally {
      baos.flush();
      baos.close();
    }
  }

  @InjectedTrace
  public Deployment getDeploymentDocument() {
    return deploymentDocument;
  }

  @InjectedTrace
  private Deployment createDeploymentDocument(RestClient restClient) throws HttpException {
    URI deploymentDocURI = UriBuilder.fromUri(deploymentURL).segment("deployment.json").build();
    JsonResource deploymentDoc = new JsonResource(deploymentDocURI);
    deploymentDocument = new Deployment(deploymentDoc, restClient);
    return deploymentDocument;
  }

  @InjectedTrace
  private void updateInstanceDescription(final RestClient restClient, Deployment deployment) throws HttpException {
    logger
        .logp(Level.INFO, CLASS_NAME, "updateInstanceDescription", "UPDATE_INSTANCE_CONFIG_IN",
              getDeploymentDocument().getDeploymentURI());

    ContentUpdater contentUpdater = new ContentUpdater() {
      static final long serialVersionUID = -6952640525497501485L;
      @InjectedTrace
      public JSONArtifact update(JSONArtifact entity) throws HttpException {
        Deployment workingDeployment = new Deployment((JSONObject) entity);

        // Get the instance information from the server
        String serverName = locationSvc.getServerName();
        // Recording the name here is what setupBbsonPeers later relies on to find this server's
        // instance and BBSON info.
        nodeInfo.put("name", serverName);
        Instance thisInstance = workingDeployment.getInstance(serverName);
        if (thisInstance == null) {
          throw new HttpException(404,
                                  AgentExMessages.bind(AgentExMessages.EX_SERVER_NOT_FOUND, serverName,
                                                       workingDeployment.getDeploymentURI()));
        }

        // Get the iaas-service instance-id
        String nodeId = (String) thisInstance.get(InstanceConstants.ID);
        nodeInfo.put(ID, nodeId);

        // get the updated node information from IaaS service
        Instance node = getUpdatedNodeInfo(nodeId, restClient);

        // get private and public IP from node
        String privateIP = node.get(InstanceConstants.PRIVATE_IP).toString();
        Object publicIPValue = node.get(InstanceConstants.PUBLIC_IP);
        String publicIP = publicIPValue == null ? null : publicIPValue.toString();
        // START_TIME is read as epoch milliseconds and written back below as an ISO-8601 date
        // string.
        long startTime = ((Number) node.get(InstanceConstants.START_TIME)).longValue();
        long vmId = ((Number) node.get(InstanceConstants.VM_ID)).longValue();

        JSONObject instanceInfo = new JSONObject();

        instanceInfo.put(InstanceConstants.PRIVATE_IP.toString(), privateIP);
        if (publicIP != null)
          instanceInfo.put(InstanceConstants.PUBLIC_IP.toString(), publicIP);

        nodeInfo.put(INSTANCE, instanceInfo);

        // Find the instance-id from the instance (should match as we retrieved via serverName)
        thisInstance = workingDeployment.getInstance(serverName);
        // The instance is looked up again and its id compared with the one read before the
        // blocking IaaS call; a mismatch is reported as HTTP 409.
        String id = (String) thisInstance.get(InstanceConstants.ID);
        if (!nodeId.equals(id)) {
          throw new HttpException(409,
                                  AgentExMessages.bind(AgentExMessages.EX_CONFLICT_NODE, nodeId, id, serverName));
        }

        // Update the current instance description with the node information:
        thisInstance.put(InstanceConstants.PRIVATE_IP, privateIP);
        if (publicIP != null)
          thisInstance.put(InstanceConstants.PUBLIC_IP, publicIP);
        thisInstance.put(InstanceConstants.START_TIME, DateUtils.formatIso8601Date(new Date(startTime)));
        thisInstance.put(InstanceConstants.VM_ID, vmId);

        BBSON bbsonInfos = workingDeployment.getBBSON();
        if (bbsonInfos == null) {
          bbsonInfos = new BBSON();
          workingDeployment.put(DeploymentConstants.BBSON, bbsonInfos.getBBSON());
        }

        BBSONInfo bbsonInfo = bbsonInfos.getBBSONInfo(serverName);
        // A new entry starts at epoch 1; an existing one is raised by one, so a stored epoch of 3
        // becomes 4. The cast expects the stored epoch to be a Long.
        Long epoch = 1L;
        if (bbsonInfo == null) {
          bbsonInfo = new BBSONInfo(serverName);
          bbsonInfos.addBBSONInfo(bbsonInfo);
        } else {
          epoch = (Long) bbsonInfo.get(BBSONInfoConstants.EPOCH);
          epoch = epoch + 1;
        }
        // The UDP port comes from the running BBSON configuration in the global context, not from
        // the deployment document.
        String localPortUDP = (String) globalContext.get("/config/com.ibm.ws.bbson#local.port.udp");
        bbsonInfo.put(BBSONInfoConstants.UDP_PORT, localPortUDP);
        bbsonInfo.put(BBSONInfoConstants.EPOCH, epoch);

        @SuppressWarnings("unchecked")
        JSONArray boothelpers = (JSONArray) bbsonInfos.get(BBSONConstants.BOOT_HELPERS);
        if (boothelpers == null) {
          boothelpers = new JSONArray();
          bbsonInfos.put(BBSONConstants.BOOT_HELPERS, boothelpers);
        }

        // Removing before adding moves this server to the end without duplicates: [a, me, b]
        // becomes [a, b, me].
        boothelpers.remove(serverName);
        boothelpers.add(serverName);

        return workingDeployment.getDeployment();
      }
    };

    deployment.updateDeploymentDoc(restClient, contentUpdater);
  }

  @InjectedTrace
  private Instance getUpdatedNodeInfo(String nodeId, RestClient restClient) throws HttpException {

    Instance n = new Instance();
    n.setInstanceId(nodeId);

    try {
      updateNode(n, activenodeTimeout, restClient);
    } catch (IaaSException e) {
      FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "648", this, new Object[] { nodeId, restClient });
      IaaSException statusError = e;
      throw new HttpException(500, AgentExMessages.bind(AgentExMessages.EX_FAILED_OBTAIN_NODE_STATUS),
                              statusError);
    }

    String privateIPAddress = (String) n.get(InstanceConstants.PRIVATE_IP);
    if (privateIPAddress == null || privateIPAddress.length() == 0) {
      throw new HttpException(500,
                              AgentExMessages.bind(AgentExMessages.EX_MISSING_IP_ADDRESS_FROM_IAAS));
    }

    InetAddress nodeIPAddress;
    NetworkInterface ni;
    try {
      nodeIPAddress = InetAddress.getByName(privateIPAddress);
      ni = null;
    } catch (UnknownHostException e) {
      FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "660", this, new Object[] { nodeId, restClient });
      UnknownHostException hostError = e;
      throw new HttpException(500, AgentExMessages.bind(AgentExMessages.EX_FAILED_CONVERT_IP_ADDRESS,
                                                        privateIPAddress),
                              hostError);
    }

    try {
      ni = NetworkInterface.getByInetAddress(nodeIPAddress);
    } catch (SocketException e) {
      // A SocketException is recorded but leaves ni null, so it ends in the same 404 as an
      // unmatched address.
      FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "667", this, new Object[] { nodeId, restClient });
    }

    if (ni == null) {
      throw new HttpException(404, AgentExMessages.bind(AgentExMessages.EX_NO_NETWORK_INTERFACE, nodeIPAddress));
    }

    return n;
  }

  @InjectedTrace
  private void updateNode(Instance n, long timeout, RestClient restClient) throws IaaSException {
    ArrayList<Instance> nodes = new ArrayList<Instance>(1);
    nodes.add(n);

    long tf = System.currentTimeMillis() + timeout;
    long sleepInterval = timeout / 10;
    do {

      String deploymentService = deploymentDocument.getDeploymentService();
      URI describeNodes = UriBuilder.fromPath(deploymentService).segment("describenodes").build();
      @SuppressWarnings("rawtypes")
      final Resource resource = restClient.resource(describeNodes);

      JSONArray node = new JSONArray();
      node.add(n.getInstanceId());
      // The body is a one-element array holding the instance id, and only the first element of the
      // returned array is used.
      @SuppressWarnings("unchecked")
      JSONObject updated = (JSONObject) resource.contentType("application/json").invoke("GET", JSONArray.class, node).get(0);

      // Enum.valueOf throws IllegalArgumentException for a status name the State enum lacks; that
      // is not an IaaSException and so reaches the activation task's general catch.
      n.setState(Instance.State.valueOf((String) updated.get("status")));
      n.put(InstanceConstants.PRIVATE_IP, (String) updated.get(InstanceConstants.PRIVATE_IP.toString()));
      n.put(InstanceConstants.PUBLIC_IP, (String) updated.get(InstanceConstants.PUBLIC_IP.toString()));
      n.put(InstanceConstants.PUBLIC_HOSTNAME, (String) updated.get(InstanceConstants.PUBLIC_HOSTNAME.toString()));
      n.put(InstanceConstants.START_TIME,
            ((Number) updated.get(InstanceConstants.START_TIME.toString())).longValue());
      n.put(InstanceConstants.VM_ID, ((Number) updated.get(InstanceConstants.VM_ID.toString())).longValue());
      n.put(InstanceConstants.HYPERVISORHOSTNAME, (String) updated.get(InstanceConstants.HYPERVISORHOSTNAME.toString()));
      n.put(InstanceConstants.HYPERVISORUUID, (String) updated.get(InstanceConstants.HYPERVISORUUID.toString()));
      n.put(InstanceConstants.UUID, (String) updated.get(InstanceConstants.UUID.toString()));

      logger.logp(Level.INFO, CLASS_NAME, "updateNode", "UPDATE_NODE_STATUS", new Object[] {
          n.getState()
                       .toString(), n.get(InstanceConstants.PRIVATE_IP) });
      if (Instance.State.LAUNCHING.equals(n.getState()) || Instance.State.TRANSFERRING.equals(n.getState()) ||
          Instance.State.REGISTERING.equals(n.getState()) || Instance.State.STARTING.equals(n.getState())) {
        long remainingTime = tf - System.currentTimeMillis();
        if (remainingTime <= 0) {
          throw new IaaSException("Exceeded wait time: " + (timeout / 1000) + " sec");
        }
        try {
          Thread.sleep(Math.min(sleepInterval, remainingTime));
        } catch (InterruptedException e) {
          FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "723", this, new Object[] { n, timeout, restClient });
          InterruptedException interruptError = e;
          // An interrupted sleep is converted to IaaSException, which getUpdatedNodeInfo turns
          // into an HTTP 500.
          throw new IaaSException("Error while sleeping", interruptError);
        }
      } else
        break;
    } while (true);
  }

  @InjectedTrace
  private void startBBSON(Deployment deployment, Topology topology) {
    logger.logp(Level.INFO, CLASS_NAME, "startBBSON", "START_BBSON");

    setupBbsonPeers(deployment);

    String serverName = locationSvc.getServerName();
    RosterEntry nodeEntry = new RosterEntry(serverName);
    nodeEntry.setData(ID, nodeInfo.get(ID));
    nodeActor = new NodeActor(nodeEntry, topology);
    try {
      bulletinBoard = bbFactory.findBulletinBoard(getDeploymentId());

      SubjectInfo rosterSubject = bulletinBoard.createSubject(BulletinBoardScope.getDefault(), "roster");
      roster = new Roster(bulletinBoard, rosterSubject, nodeEntry);
      RosterWatcher rosterWatcher = new RosterWatcher(bulletinBoard, rosterSubject);
      ActorManager actorManager = new ActorManager(InitialState.instance,
                                                   InitialState.instance);
      masterActor = new MasterActor(bulletinBoard, nodeActor, deployment, topology.getTopology());
      rosterWatcher.addListener(masterActor);
      actorManager.add(masterActor);
      nodeActor.init(masterActor, roster, actorManager, rosterWatcher);
      actorManager.add(nodeActor);
      rosterWatcher.addListener(actorManager);
      // The roster post comes last, after both actors and both listeners are attached to the
      // watcher.
      roster.updatePost();
    } catch (HAException e) {
      FFDCFilter.processException(e, "com.ibm.maestro.agent.AgentImpl", "762", this, new Object[] { deployment, topology });
      nodeActor.terminate();
    }
  }

  @InjectedTrace
  private void setupBbsonPeers(Deployment deployment) {
    // Update BBSON peers from the BBSON initial peers...
    String serverName = (String) nodeInfo.get("name");
    List<String> bootHelpers = deployment.getBootHelperInfo();

    Hashtable<Object, Object> props = new Hashtable<Object, Object>();

    logger.logp(Level.INFO, CLASS_NAME, "setupBbsonPeers", "SETTING_BOOTHELPERS_TO", bootHelpers);
    props.put("boot.helpers", bootHelpers.toArray(new String[bootHelpers.size()]));

    JSONObject serverConfig = deployment.getInstance(serverName).getInstance();

    Object udpPort = serverConfig.get("bbson.udp.port");
    if (udpPort != null) {
      props.put("local.port.udp", udpPort.toString());
    }

    Object tcpPort = serverConfig.get("bbson.tcp.port");
    if (tcpPort != null) {
      props.put("local.port.tcp", tcpPort.toString());
    }

    BBSON bbsonInfos = deployment.getBBSON();
    Long epoch = (Long) bbsonInfos.getBBSONInfo(serverName).get(BBSONInfoConstants.EPOCH);
    String epochValue = epoch.toString();
    props.put("epoch.override", epochValue);
    nodeInfo.put("epoch", epochValue);

    // The factory is bound as a ServiceReference and resolved here; newInstance creates a fresh
    // component configuration from props, whose instance becomes the factory this agent uses.
    ComponentFactory factory = (ComponentFactory) context.getBundleContext().getService(bbFactoryRef);
    bbFactory = (BulletinBoardFactory) factory.newInstance(props).getInstance();
  }

  @InjectedTrace
  public String getDeploymentId() {
    int lastSlash = deploymentURL.lastIndexOf('/');
    String deploymentId = deploymentURL.substring(lastSlash + 1);
    return deploymentId;
  }

  @InjectedTrace
  public String getDeploymentURL() {
    return deploymentURL;
  }

  /**
   * Bind and unbind methods for the injected services; each unset method nulls its field without
   * comparing the argument to the bound value.
   */
  @InjectedTrace
  protected void setGlobalContext(GlobalContext gc) {
    globalContext = gc;
  }

  @InjectedTrace
  protected void unsetGlobalContext(GlobalContext gc) {
    globalContext = null;
  }

  @InjectedTrace
  protected void setExecutorService(ExecutorService es) {
    execSvc = es;
  }

  @InjectedTrace
  protected void unsetExecutorService(ExecutorService es) {
    execSvc = null;
  }

  @InjectedTrace
  protected void setLocationSvc(AlpineLocation lSvc) {
    locationSvc = lSvc;
  }

  @InjectedTrace
  protected void unsetLocationSvc(AlpineLocation lSvc) {
    locationSvc = null;
  }

  @InjectedTrace
  protected void setScheduledExecSvc(ScheduledExecutorService ses) {
    schedExecSvc = ses;
  }

  @InjectedTrace
  protected void unsetScheduledExecSvc(ScheduledExecutorService ses) {
    schedExecSvc = null;
  }

  @InjectedTrace
  protected void setBBFactory(ServiceReference ref) {
    bbFactoryRef = ref;
  }

  @InjectedTrace
  protected void unsetBBFactory(ServiceReference ref) {
    bbFactoryRef = null;
  }

  @InjectedTrace
  protected void setCommonService(CommonService commonService) {
    this.commonService = commonService;
  }

  @InjectedTrace
  protected void unsetCommonService(CommonService commonService) {
    this.commonService = null;
  }

  @InjectedTrace
  protected void setWorkStageManager(WorkStageManager wsm) {
    workStageManager = wsm;
  }

  @InjectedTrace
  protected void unsetWorkStageManager(WorkStageManager wsm) {
    workStageManager = null;
  }

  @InjectedTrace
  public CommonService getCommonService() {
    return commonService;
  }

  @InjectedTrace
  public ExecutorService getExecutorService() {
    return execSvc;
  }

  @InjectedTrace
  public ExecutorService getExecutorService(String name) {
    return workStageManager.getStage(name);
  }

  @InjectedTrace
  public ScheduledExecutorService getSchduledExecutorService() {
    return schedExecSvc;
  }

  @InjectedTrace
  public AlpineLocation getAlpineLocation() {
    return locationSvc;
  }

  @InjectedTrace
  public Dictionary<String, Object> getConfigProperties() {
    return context.getProperties();
  }

  @InjectedTrace
  public File getScriptDir() {
    return scriptDir;
  }

  @InjectedTrace
  public File getTmpDir() {
    return tmpDir;
  }

  @InjectedTrace
  public JSONObject getNodeInfo() {
    return nodeInfo;
  }

  @InjectedTrace
  public Roster getLocalRoster() {
    return roster;
  }

  @InjectedTrace
  public NodeActor getNodeActor() {
    return nodeActor;
  }

  @InjectedTrace
  public Topology getTopology() {
    return topology;
  }

  @InjectedTrace
  public MasterActor getMasterActor() {
    return masterActor;
  }

  @InjectedTrace
  public void setBootHelpers(List<String> bootHelpers) {
    if (bootHelpers != null && !bootHelpers.isEmpty()) {
      logger.logp(Level.INFO, CLASS_NAME, "setBootHelpers", "SETTING_BOOTHELPERS_TO", bootHelpers);
      String[] helpers = new String[bootHelpers.size()];
      bootHelpers.toArray(helpers);
      bbFactory.setBootHelperList(helpers);
    } else {
      logger.logp(Level.WARNING, CLASS_NAME, "setBootHelpers", "NOT_SETTING_BOOTHELPERS_TO", bootHelpers);
    }
  }

  @InjectedTrace
  public BulletinBoard getBulletinBoard() {
    return bulletinBoard;
  }

  @InjectedTrace
  private void setReboot(boolean reboot) {
    this.reboot = reboot;
  }

  @InjectedTrace
  public boolean isReboot() {
    return reboot;
  }

  @InjectedTrace
  public boolean isUpdate() {
    return update;
  }

  /**
   * @param update the update to set
   */
  @InjectedTrace
  public void setUpdate(boolean update) {
    this.update = update;
    getNodeInfo().put("update", update);
  }

  @InjectedTrace
  public JsonResource getActionDocument() {
    URI actionDoc = UriBuilder.fromUri(deploymentURL).segment("actions.json").build();
    return new JsonResource(actionDoc);
  }

  @InjectedTrace
  public JsonResource getParmDocument() {
    // Same parameter.json location that getTopology reads when merging parameters into the
    // topology.
    URI actionDoc = UriBuilder.fromUri(deploymentURL).segment("parameter.json").build();
    return new JsonResource(actionDoc);
  }

  /**
   * Switches the trace specification.
   * 
   * @param traceString
   */
  @InjectedTrace
  public void setAgentTrace(String traceString) {
    logger.logp(Level.FINE, CLASS_NAME, "setAgentTrace", "Setting trace level to {0}", traceString);

    // Requires globalContext to be bound, which happens only through setGlobalContext.
    globalContext.put("/config/com.ibm.ws.ras#trace.specification", traceString);
  }

  /**
   * Deletes the contents of a directory.
   * 
   * @param dir
   * @param deleteDir
   */
  @InjectedTrace
  public boolean wipeDir(File dir, boolean deleteDir) {
    boolean success = true;
    File[] files = dir.listFiles();
    if (files == null)
      return success;

    for (File file : files) {
      if (file.isDirectory()) {
        success &= wipeDir(file, true);
        if (deleteDir) {
          success &= file.delete();
        }
      } else {
        success &= file.delete();
      }
    }

    logger.logp(Level.FINE, CLASS_NAME, "wipeDir", "successfully clearing the dir {0}", dir);
    return success;
  }

  /**
   * Clears the contents of a directory.
   * 
   * @param dir
   * @throws IOException
   */
  @InjectedTrace
  public void clearingDir(File dir) throws Exception {
    // A null directory is ignored; a partial wipe becomes an IOException naming the directory.
    // First-level subdirectories are kept, only emptied.
    if (dir != null && !wipeDir(dir, false)) {
      String msg = "Could not clean directory, " + dir.toString();
      logger.logp(Level.INFO, CLASS_NAME, "clearingDir",
                  "COULD_NOT_CLEAN_DIR", dir.toString());
      throw new IOException(msg);
    }
  }

  @InjectedTrace
  public boolean retainAgentFiles() {
    if (retainAgentFiles == null) {
      retainAgentFiles = false;
      if (topology != null) {
        JSONObject metadata = (JSONObject) topology.getTopology().get("meta-data");
        if (metadata != null) {
          JSONObject debugJson = (JSONObject) metadata.get("debug");
          if (debugJson != null) {
            Object debugTopologyOnly = debugJson.get("retain-agent-files");
            if (debugTopologyOnly != null) {
              retainAgentFiles = (Boolean) debugTopologyOnly;
            }
          }
        }
      }
    }
    return retainAgentFiles.booleanValue();
  }

  @InjectedTrace
  public void invokeOperation(JSONObject opInfo) throws HttpException {
    invokeOperation(opInfo, null);
  }

  @InjectedTrace
  private void invokeOperation(JSONObject opInfo, String location) throws HttpException {

    if (masterActor.isMaster()) {
      Operation operation = new Operation();
      operation.setRole((String) opInfo.get("role"));
      operation.setType((String) opInfo.get("type"));
      operation.setParameters((JSONObject) opInfo.get("parameters"));
      operation.setScript((String) opInfo.get("script"));
      // method, depends, artifacts and global are optional and only copied when the key is
      // present; otherwise this code leaves them unset.
      if (opInfo.containsKey("method"))
        operation.setMethod((String) opInfo.get("method"));
      if (opInfo.containsKey("depends"))
        operation.setDepends((JSONArray) opInfo.get("depends"));
      if (opInfo.containsKey("artifacts"))
        operation.setArtifacts((JSONArray) opInfo.get("artifacts"));
      if (opInfo.containsKey("global"))
        operation.setGlobal((Boolean) opInfo.get("global"));
      masterActor.operationService.createOperation(operation);
    } else {
      // invoking on master
      String masterIp = "";
      for (RosterEntry entry : nodeActor.getRosterWatcher().getRoster()) {
        if (entry.getName().equals("master")) {
          masterIp = (String) entry.getData("private-ip");
          break;
        }
      }
      // IPv6 addresses contain colons and need brackets in a URL: fe80::1 becomes [fe80::1], while
      // an IPv4 address is used as is.
      if(masterIp != null && masterIp.indexOf(":")!= -1 )
      {
        masterIp = "["+masterIp+"]";
      }      
      String port = "9999";
      RestClientx client = commonService.getRestClient();
      try {
        // The public overload always passes null, so requests from it go over https to port 9999
        // under /operations/ at the master's address.
        if (location == null)
          location = "https://" + masterIp + ":" + port + "/operations/";
        logger.logp(Level.INFO, CLASS_NAME, "invokeOperation", "invoke Operation:" + location);
        ClientResponse response = client.resource(location).contentType("application/json").post(opInfo);
        logger.logp(Level.INFO, CLASS_NAME, "invokeOperation", "return code:" + response.getStatusCode());
        switch (response.getStatusCode()) {
          case 201:
            break;
          default:
            throw new HttpException(response.getStatusCode(), "invoke operation fail");
        }

      } finally {
        // The client is closed whether the post succeeds, returns a non-201 status or throws.
        client.close();
      }
    }

  }

}
