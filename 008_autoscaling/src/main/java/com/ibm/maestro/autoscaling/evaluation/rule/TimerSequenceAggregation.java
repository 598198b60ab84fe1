package com.ibm.maestro.autoscaling.evaluation.rule;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.maestro.autoscaling.i18n.I18NUtils;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to introduce a timer which is used to add another
 * aggregation operation on the top of the SequenceAggregation. Once the
 * SequenceAggregation returns true, the timer should be started to check
 * whether a true state reaches expiration.
 * 
 * In order to avoid from frequent and obligate cluster-size scaling decisions,
 * the timer mechanism requires a scaling-related condition to be TRUE as long
 * as a timer period has been reached.
 * 
 * @see SequenceAggregation
 */
public class TimerSequenceAggregation extends
		SequenceAggregation {

	private static final String CLASS_NAME = TimerSequenceAggregation.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
	private final int STATENONE = 0;
	private final int STATESCALEIN = 1;
	private final int STATESCALEOUT = 2;
	/**
	 * This is in seconds and is compared against elapsed milliseconds. For example, 120 means
	 * 120000 ms.
	 */
	private long trigger_time = 0;
	/**
	 * This is set when a pending state is entered and is 0 in STATENONE.
	 */
	private volatile long start_time = 0;
	private volatile int state = STATENONE;
	static final long serialVersionUID = 6833276510383076655L;

	/**
	 * Instantiates a new timer sequence aggregation.
	 * 
	 * @param scaledObject
	 *            the scaled object
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public TimerSequenceAggregation(ScaleObject scaledObject) {
		super();
		trigger_time = getTriggerTime(scaledObject);
	}

	/**
	 * Sets the trigger time.
	 * 
	 * @param triggerTime
	 *            the new trigger time
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setTriggerTime(int triggerTime) {
		this.trigger_time = triggerTime;
	}

	/**
	 * Gets the trigger time from the ScaleObject policy definition.
	 * 
	 * @param scaledObject
	 *            the scaled object
	 * @return the trigger time in seconds
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private static long getTriggerTime(ScaleObject scaledObject) {
		JSONObject policyDef =  scaledObject.getPolicyDef();
		// get trigger time of the Scaling policy definition
		long triggerTime = new Long(policyDef.get("triggerTime").toString());
		return triggerTime;
	}

	/**
	 * Check the trigger time, to decide whether the scale operation can be performed 
	 * 
	 * @param scaledObject
	 * @return true if the time condition has been reached. 
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private boolean checkTriggerTime(ScaleObject scaledObject) {
		long now = System.currentTimeMillis();
		// start_time is the moment the current pending state began.
		long duration = now - start_time;
		
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "checkTriggerTime()", "trigger timer start from " + new Date(start_time) + ", current is " + new Date(now) + ", duration is " + duration / 1000.0 + ", expect trigger_time is " + trigger_time);
		}
		// For example, with trigger_time 300 and pending since 10:00:00, this is true from
		// 10:05:00 onward.
		if (duration >= trigger_time * (long) 1000) {
			logger.logp(Level.INFO, CLASS_NAME, "checkTriggerTime()", I18NUtils.format("CWZMO1206I", Long.valueOf(trigger_time), scaledObject.getVMTemplateName()));
			// When the window expires the object goes back to ENABLED and the timer back to none.
			// A continuing condition must therefore wait a full new window before the next true.
			scaledObject.updateState("ENABLED");
			changeState(STATENONE, scaledObject);
			return true;
		}
		return false;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void changeState(int newstate, ScaleObject scaledObject) {
		// Re-entering the same state does nothing, so start_time is not restarted while a
		// condition holds across calls.
		if (newstate != state) {
			if (state == STATESCALEIN) {
				logger.logp(Level.INFO, CLASS_NAME, "changeState()", "CWZMO1207I", scaledObject.getVMTemplateName());
			} else if (state == STATESCALEOUT) {
				logger.logp(Level.INFO, CLASS_NAME, "changeState()", "CWZMO1208I", scaledObject.getVMTemplateName());
			}

			// The exit message for the old state is logged before the entry message for the new
			// one.
			state = newstate;

			if (state == STATESCALEIN) {
				logger.logp(Level.INFO, CLASS_NAME, "changeState()", "CWZMO1209I", scaledObject.getVMTemplateName());
				start_time = System.currentTimeMillis();
			} else if (state == STATESCALEOUT) {
				logger.logp(Level.INFO, CLASS_NAME, "changeState()", "CWZMO1210I", scaledObject.getVMTemplateName());
				start_time = System.currentTimeMillis();
			} else {
				start_time = 0;
			}
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public synchronized boolean scaleInSatisfied(ScaleObject scaledObject) {
		// The rule sequence is evaluated on every call, so its side effects on active triggers
		// happen even while only the timer is being checked.
		boolean result = super.scaleInSatisfied(scaledObject);

		if (result == true) {
			if (state == STATESCALEIN)
				// if we already in the scalein state, subject to the time condition
				return checkTriggerTime(scaledObject);
			else {
				// change state to Scalein pending (during time window)
				scaledObject.updateState("SCALEIN_PENDING");
				// The first satisfied evaluation only starts the window and returns false. A true
				// result needs a later call after trigger_time has passed.
				changeState(STATESCALEIN, scaledObject);
				return false;
			}
		} else {
			// Any failed evaluation during the scale-in window cancels it. A new window then
			// starts from zero.
			if (state == STATESCALEIN) {
				// restore to the ENABLED state if the conditions are not
				// matched within the timer window
				scaledObject.updateState("ENABLED");
				changeState(STATENONE, scaledObject);
			}
		}
		return false;// no time window is finished!!  
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@Override
	public synchronized boolean scaleOutSatisfied(ScaleObject scaledObject) {
		// Scale-in and scale-out share one state. A satisfied scale-out while scale-in is pending
		// switches state and restarts the timer.
		boolean result = super.scaleOutSatisfied(scaledObject);

		if (result == true) {
			// This is reached only while scale-out is pending.
			if (state == STATESCALEOUT)
				// if we already in the scaleout state, subject to the time condition
				return checkTriggerTime(scaledObject);
			else {
				// change state to SCALEOUT pending (during time window)
				scaledObject.updateState("SCALEOUT_PENDING");
				changeState(STATESCALEOUT, scaledObject);
				return false;
			}
		} else {
			// A scale-out failure clears only a pending scale-out and leaves a pending scale-in
			// alone.
			if (state == STATESCALEOUT) {
				// restore to the ENABLED state if the conditions are not
				// matched within the timer window
				scaledObject.updateState("ENABLED");
				changeState(STATENONE, scaledObject);
			}
		}
		return false;		

	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public synchronized void scaleReset(ScaleObject scaledObject) {
		//take back the timer state to none
		super.scaleReset(scaledObject);
		// Only the timer state is reset. The scale object's state is not updated here.
		changeState(STATENONE, scaledObject);
	}

}
