/*
 * Runs a polling loop that periodically asks a rule aggregation whether a scale object should
 * scale in or out, and tells one subscribed event listener when it should. startCheck clears the
 * stop flag, resets the rules and launches run, either on a dedicated thread in mode 1 or on the
 * agent's executor in mode 0. loopLock and looping ensure that at most one loop is active. Each
 * cycle sleeps, checks stop again, writes the scale object's state, skips the rules while
 * suspended, and then tests scale-in before scale-out. stopCheck, suspendCheck and resumeCheck
 * only flip volatile flags and reset the rules, and the loop notices the change after its current
 * sleep.
 */
package com.ibm.maestro.autoscaling.evaluation;

import com.ibm.maestro.autoscaling.AutoscalingAgent;
import com.ibm.maestro.autoscaling.ScaleObject;
import com.ibm.maestro.autoscaling.evaluation.rule.IRuleAggregation;
import com.ibm.maestro.autoscaling.event.IScalingConditionEvent;
import com.ibm.maestro.monitor.util.ENV;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicConditionChecker extends Thread implements IConditionChecker {

    private final static String COPYRIGHT = "(C) COPYRIGHT Example Corp. All Rights Reserved.";
    
    private final static String CLASS_NAME = BasicConditionChecker.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.autoscaling.i18n.CWZMOMessages");
       
    private ScaleObject scaleObject;
    private IRuleAggregation ruleAggregation;
    private IScalingConditionEvent scalingEvent;
    
    /**
     * Starts true, so the checker counts as stopped until startCheck runs; volatile so the loop
     * thread sees flag changes made on the caller's thread.
     */
    volatile boolean stop = true;
    volatile boolean suspended = false;
    /**
     * True while a polling loop is active; guarded by loopLock so startCheck launches at most one.
     */
    private final Object loopLock = new Object();
    /**
     * Read and written only while holding loopLock, in keepRunning and startCheck.
     */
    private boolean looping = false;
    /**
     * Milliseconds slept before each evaluation: 15000 (15 s) by default, lowered to 5000 in mode
     * 1 by the constructor.
     */
    private int CheckingInterval = 15000;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BasicConditionChecker(ScaleObject so, IRuleAggregation ruleAggregation) {
        super();
        this.ruleAggregation = ruleAggregation;
        this.scaleObject = so;
        // mode 1 checks more often
        if (ENV.getMode() == 1) {
            this.CheckingInterval = 5000;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.IConditionEventListener#subscribeCondtionEvents(com.ibm.maestro.autoscaling.event.IScalingConditionEvent)
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void subscribeCondtionEvents(IScalingConditionEvent event) {
        // Only one subscriber is held, so a later subscription replaces an earlier one.
        this.scalingEvent = event;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.IConditionEventListener#unsubscribeCondtionEvents(com.ibm.maestro.autoscaling.event.IScalingConditionEvent)
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void unsubscribeCondtionEvents(IScalingConditionEvent event) {
        // Clears the subscriber no matter which event object is passed in.
        this.scalingEvent = null;
    }

    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.IConditionChecker#getCheckerType()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getCheckerType() {
        return "BasicTimingChecker";
    }
    
    /* (non-Javadoc)
     * @see com.ibm.maestro.autoscaling.evaluation.IConditionChecker#getCheckerState()
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int getCheckerState() {
        // Stop is tested first, so a checker that was suspended and then stopped reports
        // STATE_STOP.
        if (stop) return IConditionChecker.STATE_STOP;
        return (suspended) ? IConditionChecker.STATE_SUSPEND : IConditionChecker.STATE_RUNNING;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @FFDCIgnore(value = {InterruptedException.class})
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void run() {
        while (keepRunning()) {
            try {
                // The stop test follows the sleep, so after stopCheck the loop can run for up to
                // one full interval (for example 15 s) before it exits.
                Thread.sleep(CheckingInterval);
            } catch (InterruptedException e) {
               // An interrupt is only logged; the loop goes on to the stop test, so interrupting
               // the thread alone does not end it unless stop is set.
               logger.logp(Level.WARNING, CLASS_NAME, "run", "CWZMO1100W");
            }
            if (!keepRunning()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "run", "Auto-scaling basic condition checker is stopped for {0}",
                        scaleObject.getVMTemplateName());
                }
                    return;
            }
            // State is written on every cycle, including suspended ones.
            scaleObject.writeState();
            if (suspended) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "run", "Auto-scaling basic condition checker is suspended for {0}",
                        scaleObject.getVMTemplateName());
                }
                // While suspended the loop keeps sleeping and writing state but evaluates no
                // rules.
                continue;
            }
            
            try {
                // Scale-in is tested first and scale-out only when scale-in fails, so at most one
                // event fires per cycle.
                if (ruleAggregation.scaleInSatisfied(scaleObject)) {
                    logger.logp(Level.INFO, CLASS_NAME, "run", "CWZMO1101I", scaleObject.getVMTemplateName());
                    // Without a subscriber the condition is still logged at INFO, but the state is
                    // not updated and no event is sent.
                    if (scalingEvent != null) {
                        scaleObject.updateState("SCALEIN_ACTIVE");
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "run", "Trigger event [scaleInConditionSatisfied] to scaling handler of {0}",
                                scaleObject.getVMTemplateName());
                        }
                        scalingEvent.scaleInConditionSatisfied();
                    }
                } else if (ruleAggregation.scaleOutSatisfied(scaleObject)) {
                    logger.logp(Level.INFO, CLASS_NAME, "run", "CWZMO1102I", scaleObject.getVMTemplateName());
                    if (scalingEvent != null) {
                        scaleObject.updateState("SCALEOUT_ACTIVE");
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "run", "Trigger event [scaleOutConditionSatisfied] to scaling handler of {0}",
                                scaleObject.getVMTemplateName());
                        }
                        scalingEvent.scaleOutConditionSatisfied();
                    }
                }
            } catch (Exception e) {
                // Any exception from the rules or the listener is reported to FFDC and swallowed,
                // so polling resumes on the next interval.
                FFDCFilter.processException(e, "com.ibm.maestro.autoscaling.evaluation.BasicConditionChecker", "129", this, new Object[0]);
            }
        }
    }

    /**
     * Returns without locking while stop is false. Once stop is seen true, it checks again under
     * loopLock and clears looping inside that same lock. That pairs with startCheck: if stopCheck
     * and then startCheck both happen during one sleep, startCheck finds looping true and returns,
     * and this loop then sees stop false and keeps going.
     */
    private boolean keepRunning() {
        if (!stop) return true;
        synchronized (loopLock) {
            if (!stop) return true;
            looping = false;
            return false;
        }
    }
        
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void startCheck() {
        // Does nothing when the checker is already started.
        if (stop) {
            stop=false;
            logger.logp(Level.INFO, CLASS_NAME, "startCheck", "CWZMO1103I", scaleObject.getVMTemplateName());
            // The rules are reset before any loop can evaluate them again.
            ruleAggregation.scaleReset(scaleObject);
            synchronized (loopLock) {
                // A loop that has not yet exited keeps running and picks up the cleared flag.
                if (looping) return;
                looping = true;
            }
            // mode 1 runs its own thread, mode 0 uses the agent's executor
            if (ENV.getMode() == 1) {
                // A Thread object can be started only once. After the first run it is no longer
                // NEW, so this Runnable is wrapped in a fresh Thread that shares the same fields.
                if (this.getState() == Thread.State.NEW) {
                    this.start();
                } else {
                    new Thread(this).start();
                }
            }
            if (ENV.getMode() == 0) {
                // In mode 0 the loop runs on the agent's shared executor, not on this Thread.
                AutoscalingAgent.instance().getExecutorService().execute(this);
            }
        }
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void stopCheck() {
        logger.logp(Level.INFO, CLASS_NAME, "stopCheck", "CWZMO1104I", scaleObject.getVMTemplateName());
        // The loop sees this at its next stop test, after the current sleep.
        this.stop=true;
        ruleAggregation.scaleReset(scaleObject);
    }
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void resumeCheck() {
        if (suspended) {
            logger.logp(Level.INFO, CLASS_NAME, "resumeCheck", "CWZMO1105I", scaleObject.getVMTemplateName());
            ruleAggregation.scaleReset(scaleObject);
            // The rules are reset before the flag clears, so the next evaluating cycle starts from
            // reset rules.
            suspended=false;
        }
    }
    
    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void suspendCheck() {
        if (!suspended) {
            logger.logp(Level.INFO, CLASS_NAME, "suspendCheck", "CWZMO1106I", scaleObject.getVMTemplateName());
            this.suspended=true;
            ruleAggregation.scaleReset(scaleObject);
        }
    }
   
}
