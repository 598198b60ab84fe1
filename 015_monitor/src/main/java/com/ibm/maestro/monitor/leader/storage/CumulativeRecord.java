package com.ibm.maestro.monitor.leader.storage;

import com.ibm.maestro.monitor.leader.compute.Accumulator;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accumulate full collection records for a given time period and reduce
 * each record field according to the storage interface policy. Reduce each
 * record field when full record is complete to yield complete statistics 
 * record for storage
 */
public class CumulativeRecord {
    private static final String COPYRIGHT =
            "(C) COPYRIGHT Example Systems Ltd., 2010, 2011. " +
            "All Rights Reserved. Licensed Materials - Property of Example Systems. " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Example Systems Ltd.";
    private static final String CLASSNAME = CumulativeRecord.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASSNAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /*
     * Strategy - save a set of the field names we haven't seen before to avoid cluttering output
     * we'll only log adding a bad field value if someone is listening at FINE or finer. Repeated
     * bad values for a field already reported are logged at FINEST
     */
    private static final Set<String> unrecognizedFields = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Both sets are static, so a field name reported once stays quiet in every CumulativeRecord
     * instance until the class is unloaded.
     */
    private static final Set<String> fieldsWithBadValues = Collections.synchronizedSet(new HashSet<String>());
    
    /**
     * One accumulator per configured field name. The set of names is fixed in the constructor, so
     * a record can only feed fields named in the config.
     */
    private final Map<String, Accumulator> fields = new HashMap<String, Accumulator>();
    
    /* Cache the final values of the accumulators */
    private Map<String, Object> finalVals = null;

    static final long serialVersionUID = -6887855669974919306L;
    
    /**
     * Create the statistics reducer CumulativeRecord from the storage
     * interface policy.
     * @param config - storage policy for accumulating collection entries.
     */    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public CumulativeRecord(Map<String, Class<? extends Accumulator>> config) {
        if (config == null) {
            throw new NullPointerException("config is null");
        }
        try {
            for (Map.Entry<String, Class<? extends Accumulator>> me: config.entrySet()) {
                // Each Accumulator class needs a public no-argument constructor. A missing
                // constructor or a null class value ends in IllegalArgumentException.
                fields.put(me.getKey(), me.getValue().getConstructor().newInstance());
            }
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.storage.CumulativeRecord", "68", this,
                    new Object[] {config});
            throw new IllegalArgumentException("Bad configuration map", e);
        }
    }
    
    /**
     * Add a full record to the reducer field by field according to the policy.
     *
     * Log warnings or messages according to whether we have issued a particular
     * message before and whether the Level is set at WARNING or at a finer level (FINE etc).
     * This filtering is to prevent the message log from getting too big and log
     * files from being clogged with too many of the same messages
     * @param rec full collection record
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void add(Map<String, Object> rec) {
        // getFinal caches its results, so later records would never show up in them. Adding after
        // that point is refused instead.
        if (finalVals != null) {
            throw new IllegalStateException("Attempt to add a record after getFinal has been called: "+rec);
        }
        for (Map.Entry<String, Object> me: rec.entrySet()) {
            String fieldName = me.getKey();
            Accumulator acc = fields.get(fieldName);
            if (acc != null) {
                Object val = me.getValue();
                try {
                    // A failing value is skipped. The other fields of the same record are still
                    // added.
                    acc.add(val);
                } catch (Exception e) {
                    FFDCFilter.processException(e, "com.ibm.maestro.monitor.leader.storage.CumulativeRecord", "105",
                            this, new Object[] {rec});
                    if (log.isLoggable(Level.FINE)) {
                        // At FINEST every failure is logged. At FINE only the first failure per
                        // field is logged.
                        if (log.isLoggable(Level.FINEST) || !fieldsWithBadValues.contains(fieldName)) {
                            String valClassname = null;
                            if (val != null) {
                                valClassname = val.getClass().getName();
                            }
                            String msg = "Error adding value \""+val+"\" of type "+valClassname+" to field \""+fieldName+'"';
                            // The first failure for a field is logged with its stack trace at
                            // FINE. Repeats log only the exception text at FINEST.
                            if (!fieldsWithBadValues.contains(fieldName)) {
                                fieldsWithBadValues.add(fieldName);
                                log.logp(Level.FINE, CLASSNAME, "add", msg, e);
                            } else {
                                log.logp(Level.FINEST, CLASSNAME, "add", msg+": "+e);
                            }
                        }
                    }
                }
            } else {
                /* No accumulator for this field! */
                /*
                 * Strategy :- keep track of unrecognized field names. Log at WARNING level the first time
                 * a particular unrecognized field name is seen and otherwise ignore the unrecognized field
                 */
                if (!unrecognizedFields.contains(fieldName)) {
                    // The warning names the field and the value from the first record that carried
                    // it. Later values for that name are dropped silently.
                    unrecognizedFields.add(fieldName);
                    log.logp(Level.WARNING,
                             CLASSNAME,
                             "add",
                             "CWZMO0433W",
                             new Object[] {
                                     fieldName,
                                     me.getValue()
                             });
                }
            }
        }
    }
    
    /**
     * Return final statistics map 
     * @return unmodifiableMap of all field name-statistics value entries
     */    
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Map<String, Object> getFinal() {
        // Computed once, on the first call. Configured fields that never received a value still
        // appear, with whatever their accumulator's getFinal returns.
        if (finalVals == null) {
            finalVals = new HashMap<String, Object>();
            for (Map.Entry<String, Accumulator> me: fields.entrySet()) {
                finalVals.put(me.getKey(), me.getValue().getFinal());
            }
        }
        // Callers get a read-only view of the cache, so they cannot change what later calls
        // return.
        return Collections.unmodifiableMap(finalVals);
    }
}
