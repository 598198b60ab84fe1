/*
 * Keeps a single process-wide controller that builds one ScaleObjectASTask, with a checker from
 * ConditionCheckerFactory, for each VM template TopologyUtil reports as autoscaled, and drives
 * those tasks as a group. init subscribes the controller to RUNNING events for the roles on alive
 * instances and arms a one-shot timer. Whichever comes first decides the path: rolesRunning stops
 * the timer and starts the tasks, while ASControllerTimeOutTask re-arms the timer and resubscribes
 * with the roles expected at that moment. A background MaintenanceModeMonitor thread pauses the
 * tasks when the deployment enters maintenance mode and resumes the previously started ones when
 * it leaves. shutdown undoes all of this and clears the singleton.
 */
package com.ibm.maestro.autoscaling;

import com.ibm.maestro.autoscaling.evaluation.ConditionCheckerFactory;
import com.ibm.maestro.autoscaling.evaluation.IConditionChecker;
import com.ibm.maestro.autoscaling.event.IRoleStatusEvents;
import com.ibm.maestro.autoscaling.event.RoleStatusListener;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.maestro.autoscaling.util.DeploymentUtil;
import com.ibm.maestro.autoscaling.util.TopologyUtil;
import com.ibm.maestro.deployment.Deployment;
import com.ibm.maestro.deployment.Instance;
import com.ibm.maestro.deployment.Role;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main entry class of autoscaling service initialization
 */
public class ASController implements IRoleStatusEvents{
    private static final String CLASS_NAME = ASController.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
	
	/**
	 * Seconds to wait for RUNNING roles before the timeout task resubscribes; startTimer
	 * multiplies by 1000, so 1800 gives 1,800,000 ms, thirty minutes.
	 */
	private static final long waitouttime = 1800l;
	/**
	 * Milliseconds between maintenance mode checks in mode 0 (one minute); other modes poll every
	 * 5000 ms.
	 */
	private static final long maintModeCheckInterval = 60000l;
	
	/**
	 * Singleton set by init, init4Local or failover and nulled by shutdown; each initializer does
	 * nothing while it is already set.
	 */
	private static ASController controller = null;
	/**
	 * At most one pending timeout timer for the class, because startTimer cancels any earlier one
	 * before creating another.
	 */
	private static Timer timer = null;
	
	/**
	 * Concurrent queue because the maintenance monitor thread iterates it while other threads
	 * start, pause or resume tasks; its iterators are weakly consistent and never throw
	 * ConcurrentModificationException.
	 */
	private ConcurrentLinkedQueue<IAutoscalingTask> autoscalingTasks;
	
	/**
	 * Static like controller, so only the monitor from the latest startMaintenanceModeMonitor call
	 * is reachable for termination.
	 */
	private static MaintenanceModeMonitor mmodeMonitor = null;
	
	public ASController(){		
		autoscalingTasks = new ConcurrentLinkedQueue<IAutoscalingTask>();
	}
	
    /**
     * Builds the tasks as init does but adds no roster listener and no RUNNING subscription, so
     * tasks stay idle until the caller invokes startTasks, as main does; the timer and maintenance
     * monitor still start.
     */
    public static ASController init4Local() {
        if (controller == null) {
			logger.logp(Level.INFO, CLASS_NAME, "init4Local", "CWZMO1007I");
			
            controller = new ASController();
            
			logger.logp(Level.INFO, CLASS_NAME, "init4Local", "CWZMO1008I");
			
			List<String> vmTemplates = TopologyUtil.getVMTemplateWithAutoscaling();
			
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "init4Local", "initialing auto-scaling tasks......");
			}
			
			for (String vmTemplate : vmTemplates) {
				logger.logp(Level.INFO, CLASS_NAME, "init4Local", "CWZMO1009I", vmTemplate);
				//create a scaling task with the scaling object
				ScaleObject so = new ScaleObject(vmTemplate);
				logger.logp(Level.INFO, CLASS_NAME, "init4Local", "CWZMO1010I", so.getVMTemplateName());
				IAutoscalingTask task = controller.createAutoscalingTask(so);
				controller.autoscalingTasks.add(task);
			}
			controller.startTimer();
			controller.startMaintenanceModeMonitor();
		}
		return controller;
    }
    
	/**
	 * Local mode (ENV mode 1) from the command line: the controller over autoscaling/Deployment.json
	 * and autoscaling/Topology.json with its tasks started. Each line of standard input sets the
	 * metric value (a number) or the status local mode reports for the roles a scaling waits on
	 * (RUNNING, TERMINATED); a line of digits and dots that is no number (1..2) is skipped; the
	 * end of the input stops it.
	 */
	public static void main(String[] args) throws IOException {
		ENV.setMode(ENV.LOCAL_DEBUG);
		ENV.setData(ENV.SCALE_NORMAL);
		new AutoscalingAgent().activate(null);
		init4Local().startTasks();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().matches("[0-9.]+")) {
				try {
					ENV.setData(Float.parseFloat(line.trim()));
				} catch (NumberFormatException e) {
					logger.logp(Level.WARNING, CLASS_NAME, "main", "Not a number, skipped: " + line.trim());
				}
			} else if (line.trim().length() > 0) {
				ENV.setRoleStatus(line.trim());
			}
		}
		// End of input tears everything down, including the non-daemon monitor thread.
		shutdown();
	}

	/**
	 * Singleton initializer for the deployed service: tasks are created but not started here; they
	 * start in rolesRunning once the subscribed roles report RUNNING.
	 */
	public static ASController init() {
		if (controller == null) {
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO1007I");
			
			controller = new ASController();
			
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO1008I");
			
			List<String> vmTemplates = TopologyUtil.getVMTemplateWithAutoscaling();
			
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "init", "initialing auto-scaling tasks......");
			}
			
			for (String vmTemplate : vmTemplates) {
				logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO1009I", vmTemplate);
				//create a scaling task with the scaling object
				ScaleObject so = new ScaleObject(vmTemplate);
				logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO1010I", so.getVMTemplateName());
				IAutoscalingTask task = controller.createAutoscalingTask(so);
				controller.autoscalingTasks.add(task);
			}
		
			/**
			 * Subscribe the roles' RUNNING events
			 */
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO1011I");
            AutoscalingAgent.instance().getAgentService().addRosterListener(RoleStatusListener.getInstance());
			
			// Arming the timer before subscribing means a RUNNING event delivered at once still
			// finds a timer for rolesRunning to cancel; armed afterwards, a timer could outlive
			// the start and resubscribe later.
			controller.startTimer();
			
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO1012I");
			// Expected roles are taken from the instances alive right now; roles on instances that
			// appear later are covered only when the timeout task resubscribes.
			RoleStatusListener.getInstance().subscribeRoleEventHandler(controller.getExpectRoles(), controller, "RUNNING");
			
			controller.startMaintenanceModeMonitor();
		}
		return controller;
	}
	
	/**
	 * Rebuilds the controller for a takeover: unlike init it starts each task immediately and
	 * pauses or resumes it from the AUTOSCALING_STATE stored on the deployment's roles, and it
	 * subscribes to no RUNNING events.
	 */
	public static void failover() {
		if(controller == null){
            logger.logp(Level.INFO, CLASS_NAME, "failover", "CWZMO1007I");
			
			controller = new ASController();
			
            logger.logp(Level.INFO, CLASS_NAME, "failover", "CWZMO1008I");
			
			List<String> vmTemplates = TopologyUtil.getVMTemplateWithAutoscaling();
			
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "failover", "initialing auto-scaling tasks......");
			}
			
            Deployment deployment = DeploymentUtil.getDeployment();
			for (String vmTemplate : vmTemplates) {
                logger.logp(Level.INFO, CLASS_NAME, "failover", "CWZMO1009I", vmTemplate);
				//create a scaling task with the scaling object
				ScaleObject so = new ScaleObject(vmTemplate);
                logger.logp(Level.INFO, CLASS_NAME, "failover", "CWZMO1010I", so.getVMTemplateName());
				IAutoscalingTask task = controller.createAutoscalingTask(so);
				controller.autoscalingTasks.add(task);
			    task.start();
                
                // Each typed role's stored state is applied in turn, so with several roles the
                // last one decides; for example PAUSED followed by any other value leaves the task
                // resumed.
                List<String> roles = so.getTypedRoles();
                for(String roleName : roles){
                    Role role = deployment.getRole(roleName);
                    String state = (String) role.get(Role.RoleConstants.AUTOSCALING_STATE);
                    so.updateState(state);
                    if("PAUSED".equals(state)){
                        task.pause();
                    }else{
                        task.resume();
                    }
                }
			}
		
			/**
			 * Subscribe the roles' RUNNING events
			 */
            logger.logp(Level.INFO, CLASS_NAME, "failover", "CWZMO1011I");
            AutoscalingAgent.instance().getAgentService().addRosterListener(RoleStatusListener.getInstance());
			
			controller.startTimer();
			
            controller.startMaintenanceModeMonitor();
		}
	}
	
	/**
	 * Stops the timer first so no timeout resubscribes during teardown, then stops and drops the
	 * tasks, ends the monitor thread (waiting about five seconds before interrupting it), and
	 * clears the singleton so a later init builds everything anew.
	 */
	public static void shutdown() {
		if (controller != null) {
			logger.logp(Level.INFO, CLASS_NAME, "shutdown", "CWZMO1013I");
            controller.stopTimer();
			controller.stopTasks();   
			controller.clearTasks();

            controller.terminateMaintenanceModeMonitor();
            
			controller = null;
		}
	}

	/**
	 * Iterator over the live queue; removing through it changes the controller's task set.
	 */
	public Iterator<IAutoscalingTask> getIterator() {
		return autoscalingTasks.iterator();
	}
	
	/**
	 * Create an auto-scaling task for a specific VM template.
	 * @param so
	 * @return
	 */
	private IAutoscalingTask createAutoscalingTask(ScaleObject so){
		IConditionChecker checker = ConditionCheckerFactory.createChecker(so);
		IAutoscalingTask task = new ScaleObjectASTask(so, checker);
		return task;
	}
	
	/**
	 * start all tasks to monitor VM topology and do auto scaling.
	 */
	public void startTasks() {
		logger.logp(Level.INFO, CLASS_NAME, "startTasks", "CWZMO1014I", autoscalingTasks.size());
		for (IAutoscalingTask task : autoscalingTasks) {
			task.start();
		}
	}
	
	public void stopTasks() {
		logger.logp(Level.INFO, CLASS_NAME, "stopTasks", "CWZMO1015I", autoscalingTasks.size());
		for (IAutoscalingTask task : autoscalingTasks) {
			task.stop();
		}
	}
	
	protected void clearTasks() {
		autoscalingTasks.clear();
	}
	
	public void pauseTasks() {
		// An empty queue skips the log as well as the loop.
		if (autoscalingTasks.size() > 0) {
            logger.logp(Level.INFO, CLASS_NAME, "suspendTasks",  "CWZMO1015I", autoscalingTasks.size());
			for (IAutoscalingTask task : autoscalingTasks) {
				task.pause();
			}
        }
	}

	public void resumeTasks() {
		if (autoscalingTasks.size() > 0) {
			logger.logp(Level.INFO, CLASS_NAME, "resumeTasks",  "CWZMO1014I", autoscalingTasks.size());
			for (IAutoscalingTask task : autoscalingTasks) {
				task.resume();
			}
		}
	}

	/**
	 * Collects role names from every alive instance via TopologyUtil; a name found on several
	 * instances appears once per instance, and no alive instances yields an empty list.
	 */
	protected List<String> getExpectRoles() {
		List<Instance> currentNodes = DeploymentUtil.getDeployment().getAliveInstances();
		List<String> expectRoles = new ArrayList<String>();
		for (Instance node : currentNodes) {
			expectRoles.addAll(TopologyUtil.getAllRolesInNode(node.getInstanceId()));
		}
		return expectRoles;
	}
	
    /**
     * unregister itself from RoleStatusListener when it received RUNNING event
     * and start all tasks to monitor VM and do auto scaling 
     */
	@Override
	public void rolesRunning() {
        logger.logp(Level.INFO, CLASS_NAME, "rolesRunning", "CWZMO1016I");
        
		// Stopping the timer first keeps the timeout task from resubscribing after the tasks have
		// started; unsubscribing afterwards stops later RUNNING events from starting them again.
		stopTimer();
		startTasks();
		
		RoleStatusListener.getInstance().unsubscribeRoleEventHandler(this,"RUNNING");
	}
	
	/**
	 * TERMINATED events trigger no action in the controller.
	 */
	@Override
	public void rolesTerminated() {}
		
	public static ASController getInstance() {
		return controller;
	}
	
	/**
	 * True from the first init, init4Local or failover until shutdown.
	 */
	public static boolean isStarted(){
		if(controller == null) {
			return false;
		}
		return true;
	}	
	
	/**
	 * Replaces any pending timer with a fresh one-shot ASControllerTimeOutTask due waitouttime
	 * seconds from now; a new Timer is required because a cancelled Timer cannot schedule again.
	 */
	protected void startTimer() {
		stopTimer();	
		logger.logp(Level.INFO, CLASS_NAME, "startTimer", "CWZMO1017I");
		timer = new Timer();
	    ASControllerTimeOutTask timeouttask = new ASControllerTimeOutTask();
	    timer.schedule(timeouttask, waitouttime * 1000);
	}
	
	protected void stopTimer() {
		if (timer !=null ) {
			logger.logp(Level.INFO, CLASS_NAME, "stopTimer", "CWZMO1018I");
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Linear search returning the first task whose scale object matches both role type and
	 * template name, or null; tasks with a null scale object are passed over, and the cast holds
	 * because createAutoscalingTask builds only ScaleObjectASTask.
	 */
	public IAutoscalingTask getTask(String templateName, String roleType){
		for(Iterator iterator = this.autoscalingTasks.iterator(); iterator.hasNext();){   
		    IAutoscalingTask task = (IAutoscalingTask) iterator.next();
		    ScaleObjectASTask soTask = (ScaleObjectASTask)task;
		    ScaleObject so = soTask.getScaleObject();
		    if (so != null){
		       if (roleType.equals(so.getObjectRoleType()) && templateName.equals(so.getVMTemplateName()))
				return task;
		    }
		}
		return null;
	}
	
	public int getTaskCount() {
		// Reports 0 while no controller is started, regardless of this instance's queue.
		return (autoscalingTasks != null && isStarted()) ? autoscalingTasks.size() : 0;
	}
	
    /**
     * Monitors and reacts to maintenance mode changes
     */
    private class MaintenanceModeMonitor extends Thread {
        /**
         * Loop condition cleared by teminate; volatile so the running thread sees the change.
         */
        private volatile boolean flag = true;
        private volatile boolean isMaintenanceMode = false;
        
        /**
         * Status of each task captured on entering maintenance mode, read on exit to resume only
         * tasks that were "started", then emptied.
         */
        Map<IAutoscalingTask, String> taskStatus = new ConcurrentHashMap<IAutoscalingTask, String>();
        
        @Override
        @FFDCIgnore(InterruptedException.class)
        public void run() {
            // An interrupt during sleep is swallowed and the loop re-checks flag, so an interrupt
            // alone does not end the thread; terminateMaintenanceModeMonitor clears flag first.
            while (flag) {
                try {
                    Deployment deployment = DeploymentUtil.getDeployment();
                    
                    if (deployment.isMaintenanceMode() != isMaintenanceMode) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.logp(Level.FINEST, CLASS_NAME, "run", "---------- MAINTENANCE MODE CHANGED ----------");
						}
                        isMaintenanceMode = deployment.isMaintenanceMode();
                        if (isMaintenanceMode) { 
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASS_NAME, "run", "----------> ENTERED MAINTENANCE MODE");
							}
                            // Statuses are recorded before pausing, so a task that was already
                            // paused stays paused after maintenance ends.
                            for (IAutoscalingTask task : autoscalingTasks) {
                                taskStatus.put(task, task.getStatus());
                                task.pause();
                            }
                        } else {
							if (logger.isLoggable(Level.FINEST)) {
								logger.logp(Level.FINEST, CLASS_NAME, "run", "<---------- EXITED MAINTENANCE MODE");
							}
                            for (IAutoscalingTask task : autoscalingTasks) {
                                String originalStatus = taskStatus.get(task);
                                if (originalStatus.equals("started")) {
                                    task.resume();
                                }
                            }
                            taskStatus.clear();
                        }
                    }
                    
                    // Skips the sleep when termination was requested during this pass, so the loop
                    // ends without waiting a full interval.
                    if (flag) {
                        if (ENV.getMode() == 0) {
                            sleep(maintModeCheckInterval); // check for maintenance mode change every minute
                        } else {
                            sleep(5000l);
                        }
                    }
                } catch (InterruptedException ie) {
                } catch (Exception e) {
                    // Other failures, such as from getDeployment, are logged and the loop goes
                    // straight to the next check, bypassing the sleep.
                    logger.logp(Level.SEVERE, CLASS_NAME, "run", "CWZMO1203E", e);
                }
            }
            
            taskStatus.clear();
        }
        
        public void teminate() {
            flag = false;
        }
    }

    /**
     * Each call starts a new thread and overwrites mmodeMonitor.
     */
    public void startMaintenanceModeMonitor() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, "startMaintenanceModeMonitor", "---------- STARTING MAINTENANCE MODE MONITOR ----------");
		}
        mmodeMonitor = new MaintenanceModeMonitor();
        mmodeMonitor.start();
    }
    
    @FFDCIgnore(InterruptedException.class)
    public void terminateMaintenanceModeMonitor() {
        // Clears the flag, gives the thread five seconds to notice it, and interrupts it only if
        // still alive, which cuts short a sleep of up to one minute in mode 0.
        if (mmodeMonitor != null) {
            mmodeMonitor.teminate();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {}
            
            if (mmodeMonitor.isAlive() && !mmodeMonitor.isInterrupted()) {
                mmodeMonitor.interrupt();
            }
            mmodeMonitor = null;
        }
    }
}
