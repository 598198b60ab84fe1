/*
 * Carries out auto-scaling operation requests that arrive as JSON objects holding an "operation"
 * name and an optional "parameters" object. execute picks one of six private handlers by name.
 * Each handler builds a reply with "successful" set to the string "True" or "False" and a
 * human-readable "return_value". Every handler first checks the deployment's maintenance mode,
 * then calls the auto-scaling agent, the ASController tasks or the IaaS layer. execute then
 * attaches the reply to the request under "return" and, when "id" names an existing file, writes
 * the whole request back over that file.
 */
package com.ibm.maestro.autoscaling.interaction;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.ASController;
import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.autoscaling.IAutoscalingTask;
import com.ibm.maestro.autoscaling.action.ScalingIaaSFactory;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.autoscaling.util.TopologyUtil;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-request state: each call to execute builds a fresh reply, so one instance can serve
 * any number of requests.
 */
public class OperationHandler {
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public OperationHandler() { }
    
    /**
     * Passed as the source class name to every logp call so log records name this handler.
     */
    private static final String CLASS_NAME = OperationHandler.class.getCanonicalName();
    /**
     * Messages go through the CWZMOMessages resource bundle named here.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
    
    /**
     * "successful" is stored as the string "True" or "False", not a JSON boolean, so readers of
     * the reply must compare strings.
     */
    protected static final String TRUE = "True";
    protected static final String FALSE = "False";
    static final long serialVersionUID = 4356645124853862553L;

    /**
     * Dispatch uses exact, case-sensitive matches, so "ScaleOut" or a missing operation (null)
     * falls through to the unknown-operation reply. A value that is not a String or JSONObject
     * makes the casts below throw ClassCastException, which is not caught here. enable, disable,
     * pause and resume do not read parameters beyond passing them to FFDCFilter as data.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public JSONObject execute(JSONObject oper) {
        logger.logp(Level.FINE, CLASS_NAME, "execute", "execute operaton request", oper);
        
        String operation = (String)oper.get("operation");
        JSONObject parameters = (JSONObject)oper.get("parameters");
        JSONObject ret = null;
        
        if("enable".equals(operation)) {
            // The Enable capabilities verify and then start an ASController
            ret = enable(parameters);
        } else if("disable".equals(operation)) {
            // The Disable capabilities verify and then stop an ASController
            ret = disable(parameters);
        } else if("pause".equals(operation)) {
            // The Pause capabilities verify and then pause all the tasks
            ret = pause(parameters);
        } else if("resume".equals(operation)) {
            // The Resume capabilities verify and then resume all the tasks
            ret = resume(parameters);
        } else if("scaleOut".equals(operation)) {
            // Unlike the four controller operations, the scale operations read vmTemplate and
            // roleType from parameters, and scaleIn also reads node.
            ret = scaleOut(parameters);
        } else if("scaleIn".equals(operation)) {
            ret = scaleIn(parameters);
        } else {
            // unknown operation, simply return an error response
            ret = new JSONObject();
            ret.put("successful", FALSE);
            // For example, operation "restart" gives "Unknown auto-scaling operation requested :
            // restart", and a missing operation gives "... : null".
            ret.put("return_value", new StringBuilder("Unknown auto-scaling operation requested : ").append(operation).toString());
        }
        
        // The request object itself is changed, so the caller's JSONObject now holds the reply
        // under "return". The file write below depends on this, because it writes oper rather than
        // ret.
        oper.put("return", ret);
        logger.logp(Level.FINE, CLASS_NAME, "execute", "send back operaton return", oper);
        // "id" is used as a file path. The file is only rewritten if it already exists; no file is
        // created, and with no file the reply is only returned.
        String returnFileName = (String)oper.get("id");
        if(returnFileName != null) {
            File file = new File(returnFileName);
            if(file.exists()) {
                FileWriter fw = null;
                try {
                    // FileWriter(File) truncates the file and uses the platform default encoding.
                    // The file ends up holding the full request text, including "return".
                    fw = new FileWriter(file);
                    fw.write(oper.toString());
                    fw.flush();
                    logger.logp(Level.FINE, CLASS_NAME, "execute", "update operatoin file with return value", oper);
                } catch(IOException e) {
                    // A write failure is reported and printed but not rethrown, so the caller
                    // still gets ret and the file may be left truncated or partly written.
                    FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "81", this, new Object[]{oper});
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the file handle on both the success and failure
                    // paths; a failure on close is only reported.
                    if(fw != null) {
                        try {
                            fw.close();
                        } catch(IOException e) {
                            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "87", this, new Object[]{oper});
                        }
                    }
                }
            }
        }
        
        // The returned object is the same instance stored under "return" in oper.
        return ret;
    }

    /**
     * Starts the controller through the AutoscalingAgent singleton unless the deployment is in
     * maintenance mode. Any exception from startController becomes a "False" reply whose text ends
     * with the exception's toString.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject enable(JSONObject parameters) {
        JSONObject ret = new JSONObject();

        // This check runs outside the try, so an exception from getDeployment or isMaintenanceMode
        // leaves execute without a reply and without writing the file.
        if(DeploymentUtil.getDeployment().isMaintenanceMode()) {
            // Replaces the object made above so the rejection reply holds only these two keys.
            ret = new JSONObject();
            ret.put("successful", FALSE);
            ret.put("return_value", "The auto-scaling Enable operation is not allowed while the deployment is in maintenance mode.");
            return ret;
        }

        try {
            AutoscalingAgent.instance().startController();
            ret.put("successful", TRUE);
            ret.put("return_value", "Auto-scaling has been enabled");
        } catch(Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "109", this, new Object[]{parameters});
            ret.put("successful", FALSE);
            ret.put("return_value", new StringBuilder("The auto-scaling Enable operation failed due to ").append(e.toString()).toString());
        }

        return ret;
    }

    /**
     * Mirrors enable but calls stopController. The same maintenance-mode rejection and
     * exception-to-reply handling apply.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject disable(JSONObject parameters) {
        JSONObject ret = new JSONObject();

        if(DeploymentUtil.getDeployment().isMaintenanceMode()) {
            ret = new JSONObject();
            ret.put("successful", FALSE);
            ret.put("return_value", "The auto-scaling Disable operation is not allowed while the deployment is in maintenance mode.");
            return ret;
        }

        try {
            AutoscalingAgent.instance().stopController();
            ret.put("successful", TRUE);
            ret.put("return_value", "Auto-scaling has been disabled and all tasks will be stopped");
        } catch(Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "128", this, new Object[]{parameters});
            ret.put("successful", FALSE);
            ret.put("return_value", new StringBuilder("The auto-scaling Disable operation failed due to ").append(e.toString()).toString());
        }

        return ret;
    }

    /**
     * Pauses the tasks of the controller returned by ASController.init(), whatever ENV.getMode()
     * is. scaleOut, by contrast, picks between init() and init4Local() by mode.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject pause(JSONObject parameters) {
        JSONObject ret = new JSONObject();

        // reject the request while the deployment is in maintenance mode
        if(DeploymentUtil.getDeployment().isMaintenanceMode()) {
            ret = new JSONObject();
            ret.put("successful", FALSE);
            ret.put("return_value", "The auto-scaling Pause operation is not allowed while the deployment is in maintenance mode.");
            return ret;
        }

        // reject the request if there are no auto-scaling tasks
        try {
            // With a task count of zero the reply is "False" rather than a silent success, so
            // callers can tell that nothing was paused.
            if(ASController.init().getTaskCount() > 0) {
                ASController.init().pauseTasks();
                ret.put("successful", TRUE);
                ret.put("return_value", "All auto-scaling tasks will be paused");
            } else {
                ret.put("successful", FALSE);
                ret.put("return_value", "There were no auto-scaling tasks to pause");
            }
        } catch(Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "157", this, new Object[]{parameters});
            ret.put("successful", FALSE);
            ret.put("return_value", new StringBuilder("The auto-scaling Pause operation failed due to ").append(e.toString()).toString());
        }

        return ret;
    }

    /**
     * Same steps as pause, ending in resumeTasks. An empty task set is likewise reported as
     * "False".
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject resume(JSONObject parameters) {
        JSONObject ret = new JSONObject();

        // reject the request while the deployment is in maintenance mode
        if(DeploymentUtil.getDeployment().isMaintenanceMode()) {
            ret = new JSONObject();
            ret.put("successful", FALSE);
            ret.put("return_value", "The auto-scaling Resume operation is not allowed while the deployment is in maintenance mode.");
            return ret;
        }

        // reject the request if there are no auto-scaling tasks
        try {
            if(ASController.init().getTaskCount() > 0) {
                ASController.init().resumeTasks();
                ret.put("successful", TRUE);
                ret.put("return_value", "All auto-scaling tasks have been resumed");
            } else {
                ret.put("successful", FALSE);
                ret.put("return_value", "There were no auto-scaling tasks to resume");
            }
        } catch(Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "186", this, new Object[]{parameters});
            ret.put("successful", FALSE);
            ret.put("return_value", new StringBuilder("The auto-scaling Resume operation failed due to ").append(e.toString()).toString());
        }

        return ret;
    }

    /**
     * Checks, in order: update in progress, parameters present, both vmTemplate and roleType
     * present, a known instance count, and the count below the topology's "max". It then scales
     * out through the template's active task if there is one, or else directly through the IaaS.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject scaleOut(JSONObject parameters) {
        JSONObject ret = new JSONObject();

        // check if this is pattern update
        if(DeploymentUtil.getDeployment().isMaintenanceMode() && ENV.isUpdate()) {
            ret = new JSONObject();
            ret.put("successful", FALSE);
            ret.put("return_value", "Manual Scale-Out operation is not allowed while the deployment is being updated.");
            return ret;
        }
        
        // check the required parameters - vmTemplate or roleType
        if(parameters == null) {
            // TODO: NLS
            ret.put("successful", FALSE);
            ret.put("return_value", "Manual Scale-Out operation request was missing required parameters object");
            return ret;
        }
        
        // check for possible violations of scaling limits - max number of VMs
        try {
            // Both values are required, but roleType is only used to look up an existing task.
            String vmTemplate = (String)parameters.get("vmTemplate");
            String roleType = (String)parameters.get("roleType");
            if(vmTemplate == null || roleType == null) {
                // TODO: NLS
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-Out operation request was missing a required parameter of vmTemplate or roleType");
                return ret;
            }
            
            Deployment deployment = DeploymentUtil.getDeployment();
            // The scaling object must hold a numeric "max". A missing object or key raises
            // NullPointerException, which the catch below turns into a generic failure reply.
            JSONObject scaling = TopologyUtil.getScaling(vmTemplate);
            long max = ((Number)scaling.get("max")).longValue();
            
            // A null list means the active count is unknown and the request is rejected. An empty
            // list has size 0 and passes the limit check whenever max is above 0.
            List<Instance> instances = deployment.getInstancesByVMTemplate(vmTemplate);
            if(instances == null) {
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-Out operation rejected due to unknown active instance count");
                return ret;
            }
            
            // For example, with max 3, three instances are rejected and two proceed. With max 0
            // every request is rejected.
            if(instances.size() >= max) {
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-Out operation rejected as the instance count has reached the configured maximum");
                return ret;
            }
            
            // a verified scale out operation
            ASController as = null;
            // Mode 0 uses init(); any other mode uses init4Local().
            if(ENV.getMode() == 0) {
                as = ASController.init();
            } else {
                as = ASController.init4Local();
            }
            IAutoscalingTask task = as.getTask(vmTemplate, roleType);
            if(task != null) {
                // an active task exists, let it scale out the instance
                String scaleoutNode = task.scaleOutOp(true);
                ret.put("successful", TRUE);
                ret.put("return_value", new StringBuilder("Manual Scale-Out operation started and using auto-scaling task for node ").append(scaleoutNode).append(" in template ").append(vmTemplate).toString());                
            } else {
                // no task for this template, ask the IaaS directly
                String scaleoutNode = ScalingIaaSFactory.getIaaS().scaleOutVM(vmTemplate);
                if(scaleoutNode != null) {
                    ret.put("successful", TRUE);
                    ret.put("return_value", new StringBuilder("Manual Scale-Out operation started for node ").append(scaleoutNode).append(" in template ").append(vmTemplate).toString());                
                } else {
                    // the IaaS did not start a node
                    ret.put("successful", FALSE);
                    ret.put("return_value", new StringBuilder("Manual Scale-Out operation was rejected for template ").append(vmTemplate).toString());                    
                }
            }
        } catch(Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "254", this, new Object[]{parameters});
            ret.put("successful", FALSE);
            ret.put("return_value", new StringBuilder("The manual Scale-Out operation failed due to ").append(e.toString()).toString());
        }

        return ret;
    }

    /**
     * Applies the same guards as scaleOut, but against the topology's "min". It then picks a
     * victim instance, either the named node or one chosen automatically, and asks the IaaS to
     * destroy it.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private JSONObject scaleIn(JSONObject parameters) {
        JSONObject ret = new JSONObject();

        // check if this is pattern update
        if(DeploymentUtil.getDeployment().isMaintenanceMode() && ENV.isUpdate()) {
            ret = new JSONObject();
            ret.put("successful", FALSE);
            ret.put("return_value", "Manual Scale-In operation is not allowed while the deployment is being updated.");
            return ret;
        }
        
        // check the required parameters - vmTemplate or roleType
        if(parameters == null) {
            // TODO: NLS
            ret.put("successful", FALSE);
            ret.put("return_value", "Manual Scale-In operation request was missing required parameters object");
            return ret;
        }
        
        // check for possible violations of scaling limits - min number of VMs
        try {
            String vmTemplate = (String)parameters.get("vmTemplate");
            String roleType = (String)parameters.get("roleType");
            // node is optional; when it is absent, a victim is chosen by the three passes below.
            String node = (String)parameters.get("node");
            if(vmTemplate == null || roleType == null) {
                // TODO: NLS
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-In operation request was missing a required parameter of vmTemplate or roleType");
                return ret;
            }
            
            Deployment deployment = DeploymentUtil.getDeployment();
            String vmName = null;
            
            JSONObject scaling = TopologyUtil.getScaling(vmTemplate);
            // The scaling object must hold a numeric "min", or the catch below reports the
            // resulting exception.
            long min = ((Number)scaling.get("min")).longValue();
            
            List<Instance> instances = deployment.getInstancesByVMTemplate(vmTemplate);
            if(instances == null) {
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-In operation rejected due to unknown active instance count");
                return ret;
            }
            
            // For example, with min 1, two instances allow one to be removed, while a single
            // instance is rejected.
            if(instances.size() <= min) {
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-In operation rejected as the instance count has reached the configured minimum");
                return ret;
            }
            
            // find the node to destroy: 1) the specified node 2) the node that can be destroyed
            if(node == null) {
                String vm = null;
                // The master's instance ID is excluded in all three automatic passes. A deployment
                // with no master raises NullPointerException, which is reported as a failure.
                String master = deployment.getMaster().getInstanceId();
                // Each pass keeps list order and stops at its first match. For instances [master
                // RUNNING, a RUNNING, b STOPPED], this pass picks b.
                for(Instance instance : instances) {
                    // Prefer an instance in an error, failed, stopped or terminated state.
                    // The master node is never destroyed.
                    vm = instance.getInstanceId();
                    if((instance.getState() == Instance.State.ERROR || instance.getState() == Instance.State.FAILED
                        || instance.getState() == Instance.State.STOPPED || instance.getState() == Instance.State.TERMINATED)
                        && !vm.equals(master)) {
                        vmName = vm;
                        break;
                    }
                }
                
                // This pass runs only if the first found nothing, and catches non-running states
                // other than the four listed above.
                if(vmName == null) {
                    for(Instance instance : instances) {
                        // Not found an instance in bad state, consider any instance that is not running
                        vm = instance.getInstanceId();
                        if(instance.getState() != Instance.State.RUNNING && !vm.equals(master)) {
                            vmName = vm;
                            break;
                        }
                    }
                }
                
                // This last pass picks any non-master instance. If the list holds only the master,
                // vmName stays null and the reply says no node could be selected.
                if(vmName == null) {
                    for(Instance instance : instances) {
                        // Still not found, pick up any one but the master
                        vm = instance.getInstanceId();
                        if(!vm.equals(master)) {
                            vmName = vm;
                            break;
                        }
                    }
                }
            } else {
                // The name is matched without regard to case, and only against this template's
                // instances, so an unknown node leaves vmName null. vmName takes the instance's
                // own spelling of the ID.
                for(Instance instance : instances) {
                    if(node.equalsIgnoreCase(instance.getInstanceId())) {
                        vmName = instance.getInstanceId();
                        break;
                    }
                }
            }
            
            if(vmName != null) {
                // scaleInVM reports through its boolean result whether the IaaS accepted the
                // removal.
                if(ScalingIaaSFactory.getIaaS().scaleInVM(vmName)) {
                    ret.put("successful", TRUE);
                    ret.put("return_value", new StringBuilder("Manual Scale-In operation started for node ").append(vmName).append(" in template ").append(vmTemplate).toString());                
                } else {
                    ret.put("successful", FALSE);
                    ret.put("return_value", new StringBuilder("Manual Scale-In operation failed for node ").append(vmName).append(" in template ").append(vmTemplate).toString());   
                }
            } else {
                ret.put("successful", FALSE);
                ret.put("return_value", "Manual Scale-In operation failed to select a node to destroy");
            }
        } catch(Exception e) {
            // Any exception inside the try, including failed casts and missing scaling keys, ends
            // in this "False" reply.
            FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.interaction.OperationHandler", "378", this, new Object[]{parameters});
            ret.put("successful", FALSE);
            ret.put("return_value", new StringBuilder("The manual Scale-In operation failed due to ").append(e.toString()).toString());
        }

        return ret;
    }
}
