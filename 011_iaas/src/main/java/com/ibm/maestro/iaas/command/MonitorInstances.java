package com.ibm.maestro.iaas.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.ContentUpdater;
import com.ibm.maestro.common.http.HttpException;
import com.ibm.maestro.deployment.BBSON;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.IPAddress;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.maestro.deployment.Template;
import com.ibm.maestro.deployment.Topology;
import com.ibm.maestro.deployment.Volume;
import com.ibm.maestro.iaas.IaaS;
import com.ibm.maestro.iaas.IaaSException;
import com.ibm.maestro.iaas.IaaSFactory;
import com.ibm.maestro.iaas.command.util.InstanceRecord;
import com.ibm.ws.ffdc.FFDCFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.RestClient;

/**
 * Keeps a deployment's VM instances in line with its templates. Each public operation makes its
 * change inside a ContentUpdater passed to Deployment.updateDeploymentDoc, and every updater
 * re-reads the document first, so its decisions are made on the latest copy.
 */
public class MonitorInstances
{
    private static final String CLASS_NAME = MonitorInstances.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.iaas.i18n.iaasmessages");

    /** See {@link Deployment} for details. */
    private Deployment deployment;
    /** See {@link Topology} for details. */
    private Topology topology;
    /** An abstract interface to the RestAPI interface to VM resources. */
    private IaaS iaas;
    /** A map of boot-time parameters which the VM install and boot helpers should know all of about. */
    private Map<String, Object> defaultUserData;

    /**
     * Constructor.
     */
    public MonitorInstances(Deployment _deployment,
                            Topology _topology,
                            IaaS _iaas,
                            Map<String, Object> _defaultUserData) {
        this.deployment = _deployment;
        this.topology = _topology;
        this.iaas = _iaas;
        this.defaultUserData = _defaultUserData;
    }

    /**
     * Free up any addresses that we allocated.
     * 
     * @param ipAddrs List of IP addresses that we'd like to free up.
     */
    private void destroyAddress(List<IPAddress> ipAddrs) {
        JSONObject fixedAddrs = (JSONObject) deployment.get(Deployment.DeploymentConstants.IPADDRS);
        for (IPAddress ipAddr : ipAddrs) {
            String id = ipAddr.getIPAddressId();
            String ref = (String) ipAddr.get(IPAddress.IPAddressConstants.REF);
            // A pooled address goes back onto its pool's array under the ref key, which must
            // already hold a JSONArray. Only unpooled addresses are deleted through the provider.
            if (ref != null) { //return this to the pool
                ((JSONArray) fixedAddrs.get(ref)).add(id);
                continue;
            }
            // addresses without a pool reference are deleted
            try {
                iaas.deleteAddress(id, deployment);
            }
            catch (IaaSException e) {
                // Failures are logged, not rethrown, so the remaining addresses are still
                // processed and removeNode carries on.
                FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.MonitorInstances", "80", this, new Object[] { ipAddrs });
                logger.logp(Level.SEVERE,
                                 CLASS_NAME,
                                 "destroyAddress",
                                 "FAILED_TO_DESTROY_IP_ADDRESS",
                                 new Object[]{id, deployment.getDeploymentURI()});
            }
        }
    }

    /**
     * Free up any storage that we allocated.
     * 
     * @param volumes List of storage volumes that we'd like to free up.
     */
    private void destroyStorage(List<Volume> volumes) {
        JSONObject fixedStorage = (JSONObject) deployment.get(Deployment.DeploymentConstants.VOLUMES);
        for (Volume volume : volumes) {
            String id = volume.getVolumeId();
            String ref = (String) volume.get(Volume.VolumeConstants.REF);
            // A pooled volume goes back onto its pool's array under the ref key, which must
            // already hold a JSONArray. Only unpooled volumes are deleted through the provider.
            if (ref != null) {
                // return this to the pool
                ((JSONArray) fixedStorage.get(ref)).add(id);
                continue;
            }
            // volumes without a pool reference are deleted
            try {
                iaas.deleteVolume(volume);
            }
            catch (IaaSException e) {
                // Failures are logged, not rethrown, so the remaining volumes are still processed
                // and removeNode carries on.
                FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.MonitorInstances", "100", this, new Object[] { volumes });
                logger.logp(Level.SEVERE,
                                 CLASS_NAME,
                                 "destroyStorage",
                                 "FAILED_TO_DESTROY_VOLUME",
                                 new Object[]{id, deployment.getDeploymentURI()});
            }
        }
    }

    /**
     * Add an instance based on the specified template.
     * 
     * @param restClient A rest client for interacting with the deployment JSON.
     * @param templateName The name of the template in the deployment JSON.
     * @returns Name of the node that was added.
     */
    public String addInstance(final RestClient restClient,
                              final String templateName) throws HttpException, IaaSException {
        // the updater is supposed to set newNodeName
        final AtomicReference<String> newNodeName = new AtomicReference<String>();
        // update() declares only HttpException, so validation errors are parked here and rethrown
        // after updateDeploymentDoc returns. newNodeName stays null on those paths.
        final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();

        // Create inline ContentUpdater to handle the logic of adding new nodes.
        ContentUpdater contentUpdater = new ContentUpdater() {

            /**
             * This method will be invoked for us to add new instance of the template into
             * the deployment document
             */
            public JSONArtifact update(JSONArtifact entity) throws HttpException {
                // refresh the deployment document
                deployment.refresh(restClient);

                Template template = deployment.getTemplate(templateName);

                if (template == null) {
                    // if cannot find the template
                    Object[] args = {templateName};
                    logger.logp(Level.SEVERE,
                                     CLASS_NAME,
                                     "addInstance",
                                     "NO_TEMPLATE_FOUND",
                                     args);
                    String message = 
                        IaaSFactory.getMessageForRequestLocale("NO_TEMPLATE_FOUND", args);
                    iaasException.set(
                        new IaaSException(message, "NO_TEMPLATE_FOUND", "com.ibm.maestro.iaas.i18n.iaasmessages", args));
                    return null;
                }

                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER,
                                CLASS_NAME,
                                "addInstance",
                                "actual deployment status is " + deployment.getActualState());
                }

                //Only add instance if deployment is running.
                if (!deployment.isCurrentlyRunning()) {
                    logger.logp(Level.SEVERE,
                                     CLASS_NAME,
                                     "addInstance",
                                     "DEPLOYMENT_NOT_RUNNING",
                                     templateName);
                    String message =
                        IaaSFactory.getMessageForRequestLocale("DEPLOYMENT_NOT_RUNNING", templateName);
                    iaasException.set(
                        new IaaSException(message, 
                                          "DEPLOYMENT_NOT_RUNNING", 
                                          "com.ibm.maestro.iaas.i18n.iaasmessages",
                                          templateName));
                    return null;
                }

                JSONArray creating = (JSONArray) template.get(Template.TemplateConstants.CREATE);
                if (creating == null) {
                    creating = new JSONArray();
                    template.put(Template.TemplateConstants.CREATE, creating);
                }

                int max = template.getMax();
                // Rejected before any name is generated, so the create list is unchanged once the
                // maximum is reached.
                if (template.maxExceeded()) {
                    // too many instances
                    logger.logp(Level.SEVERE,
                                     CLASS_NAME,
                                     "addInstance",
                                     "EXCEEDED_NUMBER_OF_INSTANCES",
                                     new Object[]{templateName});
                    Object[] args = {max, templateName};
                    String message = 
                        IaaSFactory.getMessageForRequestLocale("EXCEEDING_MAX_EXCEPTIONS_EXC", args);
                    iaasException.set(
                        new IaaSException(message,
                                          "EXCEEDING_MAX_EXCEPTIONS_EXC",
                                          "com.ibm.maestro.iaas.i18n.iaasmessages",
                                          args));
                    return null;
                }

                // generate new node name
                String newName = generateName(templateName, creating);
                if (newName != null) {
                    newName = StartInstances.getNodeName(newName);
                    logger.logp(Level.INFO, CLASS_NAME, "addInstance", "ADDED_NEW_NODE", newName);
                    newNodeName.set(newName);
                    creating.add(newName);
                    if ( logger.isLoggable( Level.FINE ) )
                    {
                        logger.logp(Level.FINE, CLASS_NAME, "addInstance", InstanceRecord.getInstanceRecord(deployment.getDeployment(), topology.getTopology()).toString());
                    }
                    // Only the name goes on the template's create list here. The VM itself is
                    // started when monitorVMs next finds a non-empty create list.
                    return deployment.getDeployment(); //Update the template with the new instance
                }
                return null;
            }
        };
        deployment.updateDeploymentDoc(restClient, contentUpdater);

        IaaSException ie = iaasException.get();
        if (ie != null) throw ie;

        return newNodeName.get();
    }

    /**
    * Determine a unique name for the new node.
    * @param templateName name of the template that we want to add an instance of.
    * @param creating list array of node names that are flagged for creation.
    */
    private String generateName(String templateName,
                                JSONArray creating) {
        // create a name that is unique
        List<Instance> instances = deployment.getInstances();
        int i = 1;
        String newName;
        boolean found;
        do {
            found = false;
            // Numbering starts at 1 and rises until a name matches neither an existing instance
            // nor a pending create. Each candidate is distinct and both lists are finite, so the
            // loop ends.
            newName = templateName + '.' + (i++);
            for (Instance instance : instances) {
                String id = (String) instance.get(Instance.InstanceConstants.ID);
                // Matching is by substring, not equality, so a candidate counts as taken when any
                // existing ID contains it. Example: for template "web" with an instance "web.12",
                // "web.1" is skipped and "web.2" is tried next.
                if (!id.contains(newName)) continue;
                found = true;
                break;
            }
            // an existing instance already uses the name, try the next one
            if (found) continue;
            for (Object o : creating) {
                String newInstanceName = (String) o;
                if (!newInstanceName.contains(newName)) continue;
                found = true;
                break;
            }
        } while (found);

        return newName;
    }

    /**
     * Find the instance and delete it.
     * 
     * @param restClient A rest client for interacting with the deployment JSON.
     * @param nodeName The name of the instance that we want to delete.
     */
    public void deleteInstance(final RestClient restClient, final String nodeName) throws HttpException, IaaSException {
        // holder for exception to deal with
        final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();
        // custom ContentUpdater class to mark the node for deletion
        ContentUpdater contentUpdater = new ContentUpdater() {
            /**
             * Will be invoked and marks the instance for deletion in its template
             */
            public JSONArtifact update(JSONArtifact entity) throws HttpException {
                // refresh the deployment document
                deployment.refresh(restClient);

                // check if the instance exists
                if (deployment.getInstance(nodeName) == null) {
                    logger.logp(Level.WARNING,
                             CLASS_NAME,
                             "deleteInstance",
                             "NODE_NOT_FOUND",
                             nodeName);
                     String message =
                         IaaSFactory.getMessageForRequestLocale("NODE_NOT_FOUND", nodeName);
                     iaasException.set(
                         new IaaSException(message, 
                                           "NODE_NOT_FOUND", 
                                           "com.ibm.maestro.iaas.i18n.iaasmessages",
                                           nodeName));
                     return null;
                } 

                String templateName = Topology.getVMTemplateName(nodeName);

                Template template = deployment.getTemplate(templateName);

                // add the node to the delete array of the template in the deployment.
                JSONArray delete = (JSONArray) template.get(Template.TemplateConstants.DELETE);
                // The new array is attached to the template before use so that additions end up in
                // the document.
                if (delete == null) {
                    delete = new JSONArray();
                    template.put(Template.TemplateConstants.DELETE, delete);
                }

                // A repeat request for the same node is not an error. Nothing is thrown, and
                // deleteInstance returns normally.
                if (delete.contains(nodeName)) {
                  logger.logp(Level.INFO,
                           CLASS_NAME,
                           "deleteInstance",
                           "ALREADY_MARKED_FOR_DELETION",
                           nodeName);
                  return null;
                }

                logger.logp(Level.INFO,
                         CLASS_NAME,
                         "deleteInstance",
                         "MARKED_FOR_REMOVAL",
                         nodeName);
                delete.add(nodeName);
                // minSatisfied is consulted only after the node is on the delete list. When it
                // fails, this document is not returned, and TOO_FEW_INSTANCES_EXC is rethrown by
                // deleteInstance.
                if (template.minSatisfied()) {
                    if ( logger.isLoggable( Level.FINE ) )
                    {
                        logger.logp(Level.FINE, CLASS_NAME, "deleteInstance", InstanceRecord.getInstanceRecord(deployment.getDeployment(), topology.getTopology()).toString());
                    }
                    return deployment.getDeployment(); // update deployment to remove instance
                } else {
                    logger.logp(Level.SEVERE,
                             CLASS_NAME,
                             "deleteInstance",
                             "TOO_FEW_INSTANCES",
                             new Object[]{templateName});
                     Object[] args = {template.getMin(), templateName};
                     String message = 
                         IaaSFactory.getMessageForRequestLocale("TOO_FEW_INSTANCES_EXC", args);
                     iaasException.set(
                         new IaaSException(message, 
                                           "TOO_FEW_INSTANCES_EXC", 
                                           "com.ibm.maestro.iaas.i18n.iaasmessages",
                                           args));
                     return null;
                }
            }
        };

        deployment.updateDeploymentDoc(restClient, contentUpdater);

        IaaSException ie = iaasException.get();
        if (ie != null) throw ie;
    }

    /**
     * Monitor the state of virtual machines.
     * <p>
     * Returns true if the VMs need to be watched further.
     * 
     * @param restClient a rest client for interacting with the deployment JSON.
     */
    public boolean monitorVMs(final RestClient restClient) throws HttpException, IaaSException {
      // The anonymous updater can only capture final locals, so these atomic holders carry its
      // results back out.
      final AtomicBoolean watchVMs = new AtomicBoolean(false);
      final AtomicBoolean launchVMs = new AtomicBoolean(false);
      final AtomicBoolean destroyVMs = new AtomicBoolean(false);
      // custom update class
      ContentUpdater contentUpdater = new ContentUpdater() {
        public JSONArtifact update(JSONArtifact entity) throws HttpException {
            // refresh the deployment doc in case changes should be made to the VMs
            deployment.refresh(restClient);

            boolean watch = false;

            // Assume things are swimming along just nicely.
            boolean launchStatus = false;
            boolean errorStatus = false;

            // count of instances per template
            Map<String, Integer> currentTally = new HashMap<String, Integer>();

            // list of all the instances in the doc
            List<Instance> instances = deployment.getInstances();

            // loop over the current map of instances
            for (Instance instance : instances) {
                // get the status of the single instance
                String instanceStatus = instance.getState().name();
                String serverName = (String) instance.get(Instance.InstanceConstants.ID);
                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, CLASS_NAME, "monitorVMs", "current isntance: " + serverName + " Status is " + instanceStatus);
                }

                String templateName = Topology.getVMTemplateName(serverName);
                // Seeding with 0 is what lets incrementCount unbox an existing value. Only
                // templates with at least one instance get a key, so the min and max checks below
                // never run for a template with no instances.
                if (currentTally.get(templateName) == null) {
                    currentTally.put(templateName, 0);
                }

                Template template = deployment.getTemplate(templateName);
                JSONArray create = (JSONArray) template.get(Template.TemplateConstants.CREATE);
                if (create == null) {
                    create = new JSONArray();
                }
                JSONArray delete = (JSONArray) template.get(Template.TemplateConstants.DELETE);
                boolean beingDeleted = ((delete != null) && delete.contains(serverName));
                Boolean persistent = (Boolean) template.get(Template.TemplateConstants.PERSISTENT);
                // a TERMINATED node that is not being deleted is replaced unless it is persistent
                if ( instanceStatus.equals(Instance.State.TERMINATED.name()) && (!beingDeleted) )
                {
                    if ( (!persistent) && (!create.contains( serverName ) ) )   
                    {
                        create.add(serverName);
                        template.put(Template.TemplateConstants.CREATE, create);
                        // mark the app as launching
                        logger.logp(Level.INFO, CLASS_NAME, "monitorVMs", "LAUNCHING_REPLACEMENT_NODE", new Object[]{serverName, instanceStatus});
                        launchStatus = true;
                        watch = true;
                        continue;
                    }
                    else if (persistent)
                    {
                        errorStatus = true;
                        if ( logger.isLoggable( Level.FINE ) )
                        {
                            logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Node " + serverName + " is TERMINATED but persistent. No new VM will be launched.");
                        }
                        incrementCount( currentTally, templateName );
                        continue;
                    } 
                    continue;
                }
                if ( instanceStatus.equals(Instance.State.LAUNCHING.name()) ||
                    instanceStatus.equals(Instance.State.TRANSFERRING.name()) ||
                    instanceStatus.equals(Instance.State.REGISTERING.name()) ||
                    instanceStatus.equals(Instance.State.STARTING.name())) {
                        logger.logp(Level.INFO, CLASS_NAME, "monitorVMs", "NODE_LAUNCHING", serverName);
                        incrementCount( currentTally, templateName );
                        watch = true;
                        continue;
                }
                else if ( ( instanceStatus.equals(Instance.State.STOPPED.name()) || instanceStatus.equals(Instance.State.FAILED.name()) )  && (!beingDeleted) )
                {
                    // Only STOPPED or FAILED nodes that are not being deleted reach here. For a
                    // non-persistent template nothing happens and the node is not counted. For a
                    // persistent one it is counted whether or not a reboot is tried. STOPPED or
                    // FAILED nodes that are being deleted fall through to the final else and are
                    // counted.
                    String stoppedBy = (String) instance.get( Instance.InstanceConstants.STOPPED_BY );
                    if ( logger.isLoggable( Level.FINE ) )
                    {
                        logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Instance marked as stopped by: " + stoppedBy + ", persistent: " + persistent);
                    }
                    // If the VM is in a state of STOPPED or FAILED, try to reboot
                    if (persistent)
                    {
                        // was it stopped by the user?
                        if ( "user".equals( stoppedBy ) )
                        {
                            if ( logger.isLoggable(Level.FINER) )
                            {
                                logger.logp(Level.FINER, CLASS_NAME, "monitorVMs", "Node " + serverName + " was stopped by the user or us. No reboot attempt will be made.");
                            }
                        }
                        else // Not stopped by user, try and recover
                        {
                            if ( logger.isLoggable( Level.FINE ) )
                            {
                                logger.logp( Level.FINE, CLASS_NAME, "monitorVMs", "reboot the instance" );
                            }
                            try
                            {
                                // watch only turns true when a reboot was requested. A refused
                                // reboot marks the deployment ERROR instead.
                                boolean rebooted = rebootInstance(instance);
                                watch = rebooted || watch;
                                if ( rebooted )
                                {
                                    launchStatus = true;
                                }
                                else
                                {
                                    errorStatus = true;
                                }
                            } 
                            catch (IaaSException e)
                            {
                                FFDCFilter.processException( e, "com.ibm.maestro.iaas.command.MonitorInstances$3", "350", this, new Object[] { entity } );
                                IaaSException e2 = e;
                                /*
                                 *  Only record the error while the deployment is not running.
                                 */
                                if (!deployment.isCurrentlyRunning())
                                {
                                    deployment.putDeploymentError(e2.getMessage());
                                }

                                errorStatus = true;
                            }
                        }
                        // we don't have an equivalent REBOOTING state so this will have to do
                        incrementCount( currentTally, templateName );
                        continue;
                    }
                }
                else if ( instanceStatus.equals( Instance.State.RUNNING.name() ) )
                {
                    // update the doc with the current state in case there is a need to restart the VM later on
                    instance.put(Instance.InstanceConstants.STOPPED_BY, "");
                    // Clearing STOPPED_BY and resetting REBOOT_COUNT re-arms the single automatic
                    // reboot in rebootInstance once the node is back up.
                    instance.put(Instance.InstanceConstants.REBOOT_COUNT, 0);
                    incrementCount( currentTally, templateName );
                }
                else //some state other than running, stopped, or failed
                {
                    incrementCount( currentTally, templateName );
                }
            }

            // now that we know the current state of the servers, adjust as necessary
            for (String template : currentTally.keySet()) {
                Template templateInfo = deployment.getTemplate(template);
                int currentlyRunning = currentTally.get(template);
                // CURRENT is overwritten on every pass from the tally. It therefore leaves out
                // replaced TERMINATED nodes and STOPPED or FAILED nodes of non-persistent
                // templates.
                templateInfo.put(Template.TemplateConstants.CURRENT, currentlyRunning);

                JSONArray create = (JSONArray) templateInfo.get(Template.TemplateConstants.CREATE);
                // A fresh array here is not attached to the template until the branch below adds
                // to it and puts it back.
                if (create == null) {
                    create = new JSONArray();
                }
                JSONArray delete = (JSONArray) templateInfo.get(Template.TemplateConstants.DELETE);
                if (delete == null) {
                    delete = new JSONArray();
                }

                // make sure that number of running instances are > min and < max
                if (templateInfo.maxExceeded()) {
                    if ( logger.isLoggable(Level.FINE) )
                    {
                        logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "There are " + templateInfo.getEffectiveCount() + " instances. We have exceeded the max number of allowable instances of " + templateInfo.getMax() + ". One will be deleted."); 
                    }
                    // if there are more RUNNING instances than we expected, then remove one
                    String serverToDelete = null;
                    if (create.size() > 0) {
                        // Scans the pending create list. Each entry that already exists as an
                        // instance becomes the candidate, so the last existing one wins. The first
                        // entry with no instance yet is dropped instead, and nothing is deleted
                        // this pass. Example: create [a.1, a.2] with both present marks a.2 for
                        // deletion; create [a.1, a.3] with a.3 absent only removes a.3.
                        for (Object server : create) {
                            // a server marked to be created already exists; it becomes the one to delete
                            if (deployment.getInstance((String) server) != null) {
                                serverToDelete = (String) server;
                            } else {
                                // this one is scheduled to be created but doesn't exist yet, so drop it from the create array
                                create.remove( server );
                                serverToDelete = null;
                                if ( logger.isLoggable(Level.FINE) )
                                {
                                    logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Server " + server + " was scheduled to be created but does not yet exist. Removing this from the create array.");
                                }
                                // Leaving right after the removal keeps the for-each from stepping
                                // on after the list was modified, which would raise
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                        if ( serverToDelete != null )
                        {
                            if ( logger.isLoggable(Level.FINE) )
                            {
                                logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Server " + serverToDelete + " is scheduled to be created and is already defined in the deployment doc. We'll skip creating this one and remove the instance from the deployment doc");
                            }
                            create.remove( serverToDelete ); 
                        }
                    }
                    else
                    {
                        // With nothing pending creation, an existing node is chosen. Passing the
                        // delete list as the exclusion keeps an already marked node from being
                        // picked twice; delete is never null at this point.
                        serverToDelete = getServerFromTemplate( template, instances, delete );
                    }

                    if ( serverToDelete != null )
                    {
                        delete.add( serverToDelete ); // add the server to delete
                        // Put back because delete may be the fresh array made above. Only one node
                        // is marked per template per pass, so a larger excess is trimmed over
                        // several passes.
                        templateInfo.put(Template.TemplateConstants.DELETE, delete);
                    }
                } else if (!templateInfo.minSatisfied()) {
                    if ( logger.isLoggable(Level.FINE) )
                    {
                        logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "There are " + templateInfo.getEffectiveCount() + " instances. We are below the min number of allowable instances of " + templateInfo.getMin() + ". One will be created.");
                    }
                    // there are fewer running than we expected - need to deploy one
                    String newName = generateName(template, create);
                    newName = StartInstances.getNodeName(newName);
                    create.add(newName);
                    // Put back because create may be the fresh array made above. Only one node is
                    // queued per template per pass, so a larger shortfall is made up over several
                    // passes.
                    templateInfo.put(Template.TemplateConstants.CREATE, create);
                }
            }

            // if we queued up any instances, we need to launch VMs
            boolean launch = false;
            boolean destroy = false;

            // for each VM template, build the VMs if needed
            List<Template> templates = deployment.getTemplates();
            for (Template template : templates) {
                String templateName = template.getTemplateId();

                JSONArray create = (JSONArray) template.get(Template.TemplateConstants.CREATE);
                // Every template is checked. Entries left by earlier passes, addInstance or
                // deleteInstance also trigger launch and destroy.
                if ((create != null) && (create.size() > 0)) {
                    launch = true;
                    logger.logp(Level.INFO, CLASS_NAME, "monitorVMs", "NEW_NODES_WILL_BE_STARTED", new Object[]{templateName, create});
                }

                JSONArray delete = (JSONArray) template.get(Template.TemplateConstants.DELETE);
                if ((delete != null) && (!delete.isEmpty())) {
                    destroy = true;
                    logger.logp(Level.INFO, CLASS_NAME, "monitorVMs", "NODES_WILL_BE_REMOVED", new Object[]{templateName, delete});
                }
            }

            // Set the appropriate deployment state. Only set this if the status is determined to be in error or launching state.
            if ( errorStatus )
            {
                if ( logger.isLoggable(Level.FINE) ) logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Setting actual state to ERROR in deployment: " + deployment.getDeploymentURI() );
                deployment.setActualState(Deployment.State.ERROR);
            }
            else if (launchStatus )
            {
                if ( logger.isLoggable(Level.FINE) ) logger.logp(Level.FINE, CLASS_NAME, "monitorVMs", "Setting actual state to LAUNCHING in deployment: " + deployment.getDeploymentURI() );
                deployment.setActualState(Deployment.State.LAUNCHING);
            }

            launchVMs.set(launch);
            destroyVMs.set(destroy);
            // Watching goes on whenever a node was replaced, is launching or was rebooted, or
            // anything is still pending creation or deletion.
            watchVMs.set( (watch || launch || destroy) );

            return deployment.getDeployment(); // update deployment doc to get instances info 
          }
      };

      deployment.updateDeploymentDoc(restClient, contentUpdater);

      // Deletion and launch each run their own document update after this one has been applied,
      // and deletion runs first.
      if (destroyVMs.get()) {
        delete(restClient);  // actually remove the instances from the map and delete the servers
      }

      if ( launchVMs.get() ) {
          StartInstances startCmd = new StartInstances( deployment, topology, iaas, defaultUserData, true );
          startCmd.generateImages( restClient );
          startCmd.createResources( restClient );
          try
          {
              // A timeout waiting for resources is recorded, and the launch goes ahead anyway.
              startCmd.resourcesAvailable( restClient );
          }
          catch (TimeoutException e1)
          {
              FFDCFilter.processException( e1, "com.ibm.maestro.iaas.command.MonitorInstances", "499", this, new Object[] { restClient } );
          }
          startCmd.launchVMs( restClient );
      }

      return watchVMs.get();
    }

    /**
     * Retrieve a server that matches a template name. The selection logic works as follows:
     *   <ul>
     *     <li>Return the first non-RUNNING, non-excluded server for the template.</li>
     *     <li>Otherwise return the last non-excluded RUNNING server found for the template.</li>
     *     <li>Return null if no matching servers are found for template.</li>
     *   </ul> 
     * 
     * @param templateName
     * @param currentInstances
     * @param exclude A list of instances to be excluded from the search
     * @return Name of the server to be deleted.
     */
    private String getServerFromTemplate( String templateName, List<Instance> currentInstances, JSONArray exclude )
    {
        String server = null;
        for ( Instance instance : currentInstances )
        {
            String serverName = (String) instance.get(Instance.InstanceConstants.ID);
            String currentTName = Topology.getVMTemplateName(serverName);
            if ( templateName.equals( currentTName ) && (!exclude.contains( serverName ) ) )
            {
                // server keeps being overwritten, so after the loop it holds the last RUNNING
                // match, or null if the template had none left.
                server = serverName;
                if ( !Instance.State.RUNNING.equals( instance.getState() )  )
                {
                    if ( logger.isLoggable(Level.FINE) )
                    {
                        logger.logp(Level.FINE, CLASS_NAME, "getServerFromTemplate", "Server " + serverName + " has a status of " + instance.getState() + " and is not RUNNING. It will be chosen");
                    }
                    return serverName;
                }
            }
        }
        if ( logger.isLoggable(Level.FINE) )
        {
            if ( server == null )
            {
                logger.logp(Level.FINE, CLASS_NAME, "getServerFromTemplate", "Did not find a server matching template " + templateName );
            }
            else
            {
                logger.logp(Level.FINE, CLASS_NAME, "getServerFromTemplate", "RUNNING server " + server + " is being selected." );
            }
        }
        return server;
    }

    /**
     * Increments the count for a given template
     * 
     * @param currentCount The current map of template instance counts.
     * @param templateName The name of the template name value to increment by one.
     */
    private void incrementCount(Map<String, Integer> currentCount, String templateName)
    {
        // Precondition: the key must already be present. A missing key leaves count null, and the
        // pre-increment fails with NullPointerException. Integer is immutable, so the new value
        // has to be put back.
        Integer count = currentCount.get( templateName );
        currentCount.put( templateName, ++count );
    }

    /**
     * Reboots a VM instance.
     * 
     * @param instance The VM to reboot.
     * @returns true if a reboot was requested, otherwise false.
     */
    private boolean rebootInstance(Instance instance) throws IaaSException
    {
        String serverName = (String) instance.get(Instance.InstanceConstants.ID);
        Number count = (Number) instance.get( Instance.InstanceConstants.REBOOT_COUNT );
        boolean watch = false;
        // At most one reboot per stop. The count goes back to 0 only when monitorVMs sees the node
        // RUNNING.
        if ( (count != null) && (count.intValue() >= 1) )
        {
           if ( logger.isLoggable( Level.FINER ) )
           {
               logger.logp(Level.FINER, CLASS_NAME, "rebootInstance", "The maximum number of reboot attempts has been reached for stopped node " + serverName + ". No reboot attempt will be made.");
           }
        }
        else
        {
            // collect the instance that we need to reboot
            List<Instance> instances = new ArrayList<Instance>( 1 );
            instances.add( instance );

            // ask the provider to reboot the VM
            logger.logp( Level.INFO, CLASS_NAME, "rebootInstance", "REBOOT_ATTEMPT", serverName );
            // The count is recorded before the provider is asked, so a reboot call that throws
            // still uses up the one attempt.
            instance.put(Instance.InstanceConstants.REBOOT_COUNT, 1); 
            iaas.reboot( instances );
            watch = true;
        }
        return watch;
    }

    /**
     * Destroy the nodes marked for deletion and remove the terminated ones from the deployment.
     *
     * @param restClient
     * @throws HttpException
     * @throws IaaSException
     */
    private void delete(final RestClient restClient) throws HttpException, IaaSException {
        // list of exceptions that are thrown during updates
        final AtomicReference<IaaSException> iaasException = new AtomicReference<IaaSException>();
        ContentUpdater contentUpdater = new ContentUpdater() {

            public JSONArtifact update(JSONArtifact entity) throws HttpException {

                // refresh doc in case we need to remove an instance
                deployment.refresh(restClient);

                // list of all of the instances in the deployment
                List<Instance> instances = deployment.getInstances();

                // for each VM template
                List<Template> templates = deployment.getTemplates();
                for (Template template : templates) {

                    List<String> delete = (List<String>) template.get(Template.TemplateConstants.DELETE);

                    if ((delete != null) && (!delete.isEmpty())) {

                        for (Iterator<String> nodeNameItr = delete.iterator(); nodeNameItr.hasNext();) {
                            String nodeName = nodeNameItr.next();
                            if ( logger.isLoggable( Level.FINER ) )
                            {
                                logger.logp(Level.FINER, CLASS_NAME, "delete", "node name is " + nodeName);
                            }

                            Instance instance = deployment.getInstance( nodeName );
                            if ( logger.isLoggable( Level.FINER ) )
                            {
                                logger.logp(Level.FINER, CLASS_NAME, "delete", "instances " + instances);
                            }

                            // Every name on a delete list is expected to have a matching instance;
                            // getInstance returning null would fail here.
                            String status = instance.getState().name();
                            // A TERMINATED node is taken out of the document, its addresses and
                            // volumes are freed, and the template's current count is reduced. The
                            // iterator's remove is what allows dropping the name while looping.
                            if (status.equals(Instance.State.TERMINATED.name())) {

                                if ( logger.isLoggable(Level.FINE) )
                                {
                                    logger.logp(Level.FINE, CLASS_NAME, "delete", "VM instance: " + instance.getInstanceId() + " has been terminated, delete it from doc");
                                }
                                logger.logp(Level.INFO, CLASS_NAME, "delete", "DELETED_NODE", nodeName);
                                removeNode(instance);
                                nodeNameItr.remove();
                                template.decrementCurrent();
                            }
                            else
                            {
                                Object requestedStatus = instance.get( Instance.InstanceConstants.REQUESTED_STATUS );
                                // A destroy that was already requested is not sent again. The node
                                // stays on the list until a later pass sees it TERMINATED.
                                if ( (requestedStatus != null) && ((String) requestedStatus).equals( Instance.State.TERMINATED.name() ) )
                                {
                                    if ( logger.isLoggable(Level.FINE) )
                                    {
                                        logger.logp(Level.FINE, CLASS_NAME, "delete", "Waiting for instance " + instance.getInstanceId() + " to be destroyed");
                                    }
                                }
                                else {
                                    try {
                                        if ( logger.isLoggable(Level.FINE) )
                                        {
                                            logger.logp(Level.FINE, CLASS_NAME, "delete", "Requesting destroy on VM instance: " + instance.getInstanceId() );
                                        }
                                        // Marked before the provider call, so a later pass waits
                                        // instead of issuing a second destroy.
                                        instance.put(Instance.InstanceConstants.REQUESTED_STATUS, Instance.State.TERMINATED.name()); //note request so we don't send twice
                                        stopNode(restClient, instance, 60L);
                                    } catch (Exception e) {
                                        FFDCFilter.processException(e, "com.ibm.maestro.iaas.command.MonitorInstances$4", "607", this, new Object[] { entity });
                                        Exception e1 = e;

                                        deployment.setDeploymentError(restClient, "FAILED_CONTACTING_INSTANCE", "com.ibm.maestro.iaas.i18n.iaasmessages", null);

                                        if (e1 instanceof IaaSException)
                                            iaasException.set((IaaSException) e1);
                                        else
                                            iaasException.set(new IaaSException(e1));
                                        // Any failure ends the whole pass. The remaining nodes and
                                        // the role check are skipped, and delete rethrows the
                                        // exception once updateDeploymentDoc returns.
                                        return null;
                                    }
                                }
                            }
                        }
                     }
                 }
                 
                 if ( logger.isLoggable( Level.FINE ) )
                 {
                     logger.logp(Level.FINE, CLASS_NAME, "delete", InstanceRecord.getInstanceRecord(deployment.getDeployment(), topology.getTopology()).toString());
                 }

                 // If capacities are met, the state should transition to RUNNING
                 List<Role> roles = deployment.getRoles();
                 List<String> runningRoles = new ArrayList<String>();
                 boolean appRunning = true;
                 for (Iterator<Role> roleItr = roles.iterator(); roleItr.hasNext();) {
                     Role role = roleItr.next();
                     if (role.getState() == null)
                         continue;
                     String roleId = role.getRoleId();
                     // Roles are grouped by the roleId prefix before the first '.', joined
                     // directly to the role type. For example, roleId "web.2" with type "X" gives
                     // "webX". A roleId without '.' makes substring throw.
                     String roleName = roleId.substring(0, roleId.indexOf(".")) + role.getRoleType();
                     // Order matters. A non-RUNNING role fails the check only if no earlier role
                     // in the same group was RUNNING; a later RUNNING one does not make up for it.
                     // Roles with no state are ignored.
                     if (role.getState().equals(Role.State.RUNNING)) {
                         runningRoles.add(roleName);
                     } else if (!runningRoles.contains(roleName)) {
                         appRunning = false;
                         break;
                     }
                 }
                 // This only ever sets RUNNING. It can replace an ERROR or LAUNCHING state written
                 // by monitorVMs earlier in the same cycle.
                 if (appRunning) {
                   deployment.setActualState(Deployment.State.RUNNING);
                 }
                 
                 return deployment.getDeployment(); //updated the deployment
              }
           };

           deployment.updateDeploymentDoc(restClient, contentUpdater);

           IaaSException ie = iaasException.get();
           if (ie != null) throw ie;

        }

    /**
     * Remove the specified node from the deployment. Detach/cleanup attached IP
     * addresses and storage volumes.
     * 
     * @param instance the node to remove.
     */
    private void removeNode(Instance instance) throws HttpException
    {
        // if any addresses were allocated
        List<IPAddress> ipAddrs = instance.getIPAddresses();
        if (ipAddrs.size() > 0) {
            destroyAddress(ipAddrs);
        }

        // free the storage volumes
        List<Volume> volumes = instance.getVolumes();
        // Unlike addresses, this is called even for an empty list, which simply loops zero times.
        destroyStorage(volumes);

        // remove instance from boot helpers
        String nodeName = (String) instance.get(Instance.InstanceConstants.ID);
        BBSON bbson = deployment.getBBSON();
        JSONArray bbsonHelpers = (JSONArray) bbson.get(BBSON.BBSONConstants.BOOT_HELPERS);
        // remove(Object) drops the entry equal to the node name. A name that is not there leaves
        // the array unchanged.
        bbsonHelpers.remove(nodeName);

        // remove node from deployment
        deployment.removeInstance(instance);
    }

    /**
     * Instruct the IaaS provider to terminate the specified node.
     * 
     * @param restClient
     * @param instance
     * @param timeout
     */
    private void stopNode(RestClient restClient, Instance instance, long timeout) throws IaaSException
    {
        String nodeId = (String) instance.get(Instance.InstanceConstants.ID);
        if ( logger.isLoggable(Level.FINE) )
        {
            logger.logp(Level.FINE, CLASS_NAME, "stopNode", "Will attempt to destroy node " + nodeId );
        }
        
        List<Instance> instances = new LinkedList<Instance>();
        instances.add(instance);
        iaas.destroy( instances );
    }

}
