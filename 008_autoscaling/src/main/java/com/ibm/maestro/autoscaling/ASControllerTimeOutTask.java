/*
 * Runs when ASController's wait for RUNNING roles expires: drops the controller's RUNNING
 * subscription, re-arms the timer and subscribes again for roles on instances now alive, so the
 * wait repeats until rolesRunning starts the tasks.
 */
package com.ibm.maestro.autoscaling;

import com.ibm.maestro.autoscaling.event.RoleStatusListener;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

class ASControllerTimeOutTask extends TimerTask{
    private static final String CLASS_NAME = ASControllerTimeOutTask.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
	
    @Override
	public void run() {
        logger.logp(Level.INFO,CLASS_NAME, "run", "CWZMO1019I");
		//first unsubscribe the RoleStatusEvent
		ASController controller = ASController.getInstance();
		RoleStatusListener.getInstance().unsubscribeRoleEventHandler(controller,"RUNNING");
		
		// startTimer cancels the Timer running this task, which lets this run finish, and
		// schedules a fresh wait.
		controller.startTimer();
		
		logger.logp(Level.INFO, CLASS_NAME, "run", "CWZMO1012I");
		//then subscribe to the RoleStatusEvent again for the currently expected roles
		RoleStatusListener.getInstance().subscribeRoleEventHandler(controller.getExpectRoles(),controller,"RUNNING");
    }
	
    ASControllerTimeOutTask(){
	}
}
