/*
 * Stand-in for the platform's deployer, whose part of a deployment is missing here: one short
 * example that drives 011's commands through IaaSFactory.getIaaS() and no more. start runs a new
 * deployment through StartInstances (templates, images, resources, launch, post-provisioners)
 * and writes what the IaaS tells of the instances into deployment.json until every one is
 * RUNNING; monitor does the same once and lets MonitorInstances replace terminated instances;
 * stop runs StopInstances until every instance is TERMINATED. The
 * deployment's deployment.json and topology.json are the storehouse documents under
 * user/deployments/<id>/.
 * As the component "DeployerExample" of the kernelservices server, a stanza
 *   DeployerExample {  deployment=<id>  action=start|monitor|stop  }
 * runs the action in the background once the IaaS services are up; action=monitor starts the
 * deployment if it has no instances yet, then runs monitor every poll.millis until the server stops.
 * A stanza without a deployment runs nothing; the component is then the service through which the
 * kernel services' REST front starts and stops deployments (start, stop) and single instances
 * (stopNode, then monitor, which launches its replacement).
 */
package com.ibm.maestro.standin.deployer;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.common.http.JsonResource;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.services.CommonService;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IaaSConfig;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.iaas.IaaS;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.IaaSFactory;
import com.ibm.maestro.iaas.command.MonitorInstances;
import com.ibm.maestro.iaas.command.StartInstances;
import com.ibm.maestro.iaas.command.StopInstances;
import com.ibm.purescale.security.UserService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import org.osgi.service.component.ComponentContext;

public class DeployerExample {

    private static final Logger logger = Logger.getLogger(DeployerExample.class.getName());

    private IaaSFactory factory;
    private CommonService commonService;
    private UserService userService;
    private long pollMillis = 500;
    private long timeoutMillis = 120000;
    private volatile Thread runner;

    protected void setIaaSFactory(IaaSFactory f) {
        factory = f;
    }

    protected void unsetIaaSFactory(IaaSFactory f) {
        factory = null;
    }

    protected void setCommonService(CommonService c) {
        commonService = c;
    }

    protected void unsetCommonService(CommonService c) {
        commonService = null;
    }

    protected void setUserService(UserService u) {
        userService = u;
    }

    protected void unsetUserService(UserService u) {
        userService = null;
    }

    protected void activate(ComponentContext cc) {
        Dictionary<?, ?> p = cc.getProperties();
        final String deployment = (String) p.get("deployment");
        final String action = p.get("action") == null ? "start" : (String) p.get("action");
        if (deployment == null) return;
        if (p.get("poll.millis") != null) pollMillis = Long.parseLong((String) p.get("poll.millis"));
        if (p.get("timeout.millis") != null) timeoutMillis = Long.parseLong((String) p.get("timeout.millis"));
        Thread t = new Thread("DeployerExample " + action + " " + deployment) {
            public void run() {
                try {
                    Deployment d = "stop".equals(action) ? DeployerExample.this.stop(deployment)
                        : "monitor".equals(action) ? watch(deployment) : DeployerExample.this.start(deployment);
                    logger.info(action + " of " + deployment + " done: " + d.getInstances());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, action + " of " + deployment + " failed", e);
                }
            }
        };
        // the REST client finds its JSON providers through the context class loader
        t.setContextClassLoader(DeployerExample.class.getClassLoader());
        runner = t;
        t.start();
    }

    protected void deactivate(ComponentContext cc) {
        Thread t = runner;
        runner = null;
        if (t != null) t.interrupt();
    }

    /** action=monitor: a deployment without instances is started first, then monitored every poll interval. */
    private Deployment watch(String deploymentId) throws Exception {
        RestClientx client = client();
        try {
            if (new Deployment(new JsonResource(document(deploymentId, "deployment.json")), client).getInstances().isEmpty()) start(deploymentId);
        } finally {
            client.close();
        }
        Deployment d;
        do {
            d = monitor(deploymentId);
            try {
                Thread.sleep(pollMillis);
            } catch (InterruptedException e) {
                break;
            }
        } while (runner == Thread.currentThread());
        return d;
    }

    private URI document(String deploymentId, String name) {
        return UriBuilder.fromUri(factory.getStorehouseUrl()).segment("user", "deployments", deploymentId, name).build();
    }

    /** The deployment's collection in the storehouse; its last segment is the deployment id. */
    private URI deploymentUrl(String deploymentId) {
        return UriBuilder.fromUri(factory.getStorehouseUrl()).segment("user", "deployments", deploymentId).build();
    }

    private RestClientx client() throws Exception {
        return commonService.getRestClient(userService.getServerSubject());
    }

    /** The user data each new machine gets: who launched it and where its deployment is. */
    private Map<String, Object> userData(String deploymentId) throws Exception {
        return StartInstances.createDefaultUserData(userService.getServerSubject().getPrincipals().iterator().next().getName(),
            deploymentUrl(deploymentId).toString(), null, null, null, null, factory.getStorehouseUrl().toString(), false);
    }

    private Topology topology(RestClientx client, String deploymentId) throws Exception {
        URI uri = document(deploymentId, "topology.json");
        return new Topology(uri, (JSONObject) new JsonResource(uri).getEntityOrFail(client));
    }

    /** A new deployment: StartInstances, then MonitorInstances until every instance is RUNNING. */
    public Deployment start(String deploymentId) throws Exception {
        RestClientx client = client();
        try {
            IaaS iaas = factory.getIaaS();
            Deployment deployment = new Deployment(new JsonResource(document(deploymentId, "deployment.json")), client);
            Topology topology = topology(client, deploymentId);
            Map<String, Object> userData = userData(deploymentId);
            StartInstances start = new StartInstances(deployment, topology, iaas, userData);
            IaaSConfig iaasConfig = new IaaSConfig();
            IaaSConfig.ProviderConfig providerConfig = new IaaSConfig.ProviderConfig();
            providerConfig.getProviderConfig().putAll((JSONObject) factory.getCloudProviderConfig().get("config"));
            iaasConfig.setProviderConfig(providerConfig);
            start.newDeployment(client, deploymentUrl(deploymentId), iaasConfig, "u-0", new JSONObject());
            start.generateImages(client);
            start.createResources(client);
            while (!start.resourcesAvailable(client)) {
                Thread.sleep(pollMillis);
            }
            start.launchVMs(client);
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!allIn(describe(iaas, deployment, client), Instance.State.RUNNING)) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("not all RUNNING: " + deployment.getInstances());
                Thread.sleep(pollMillis);
            }
            start.invokePostProvisioners(client);
            return deployment;
        } finally {
            client.close();
        }
    }

    /** The instances' state from the IaaS, then one pass of MonitorInstances: terminated instances are replaced. */
    public Deployment monitor(String deploymentId) throws Exception {
        RestClientx client = client();
        try {
            IaaS iaas = factory.getIaaS();
            Deployment deployment = new Deployment(new JsonResource(document(deploymentId, "deployment.json")), client);
            describe(iaas, deployment, client);
            new MonitorInstances(deployment, topology(client, deploymentId), iaas, userData(deploymentId)).monitorVMs(client);
            return deployment;
        } finally {
            client.close();
        }
    }

    /** StopInstances: the instances and the deployment are destroyed, then marked TERMINATED. */
    public Deployment stop(String deploymentId) throws Exception {
        RestClientx client = client();
        try {
            IaaS iaas = factory.getIaaS();
            Deployment deployment = new Deployment(new JsonResource(document(deploymentId, "deployment.json")), client);
            StopInstances stop = new StopInstances(deployment, deploymentId);
            stop.markDesired(client);
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!stop.destroyDeployment(iaas, client) && System.currentTimeMillis() < end) {
                Thread.sleep(pollMillis);
            }
            while (!stop.destroyResources(null, iaas, client) && System.currentTimeMillis() < end) {
                Thread.sleep(pollMillis);
            }
            stop.markTerminated(client);
            return deployment;
        } finally {
            client.close();
        }
    }

    /** StopInstances.destroyNodes for one instance (the others excluded): it is destroyed and marked TERMINATED; monitor replaces it. */
    public Deployment stopNode(String deploymentId, String node) throws Exception {
        RestClientx client = client();
        try {
            IaaS iaas = factory.getIaaS();
            Deployment deployment = new Deployment(new JsonResource(document(deploymentId, "deployment.json")), client);
            List<String> others = new ArrayList<String>();
            for (Instance i : deployment.getInstances()) {
                if (!node.equals(i.getInstanceId())) others.add(i.getInstanceId());
            }
            StopInstances stop = new StopInstances(deployment, deploymentId);
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!stop.destroyNodes(others, iaas, client) && System.currentTimeMillis() < end) {
                Thread.sleep(pollMillis);
            }
            return deployment;
        } finally {
            client.close();
        }
    }

    /** Writes what the IaaS tells of each instance (state, addresses, machine) into deployment.json. */
    private Deployment describe(final IaaS iaas, final Deployment deployment, final RestClientx client) throws Exception {
        deployment.updateDeploymentDoc(client, new ContentUpdater() {
            public JSONArtifact update(JSONArtifact entity) throws HttpException {
                deployment.refresh(client);
                try {
                    for (Instance node : iaas.describeDeployment(deployment)) {
                        Instance held = deployment.getInstance((String) node.get(Instance.InstanceConstants.ID));
                        if (held != null) held.getInstance().putAll(node.getInstance());
                    }
                } catch (IaaSException e) {
                    throw new HttpException(500, e.getMessage(), e);
                }
                return deployment.getDeployment();
            }
        });
        return deployment;
    }

    private static boolean allIn(Deployment deployment, Instance.State state) {
        boolean all = !deployment.getInstances().isEmpty();
        for (Instance i : deployment.getInstances()) {
            all &= state.equals(i.getState());
        }
        return all;
    }

    public void setPollMillis(long pollMillis) {
        this.pollMillis = pollMillis;
    }
}
