package com.ibm.maestro.monitor.leader.storage;

import com.ibm.maestro.monitor.leader.compute.MetricComputeUtility;
import com.ibm.maestro.monitor.leader.compute.NetworkAverage;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends the FileStorageUtility class to store Network metrics on file
 */
public class FileNetworkStorageUtility extends FileStorageUtility {
    private static final String COPYRIGHT =
            "(C) COPYRIGHT Example Systems Ltd., 2010, 2011. " +
            "All Rights Reserved. Licensed Materials - Property of Example Systems. " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Example Systems Ltd.";
    private static final String CLASS_NAME = FileNetworkStorageUtility.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
    static final long serialVersionUID = 4572917550633538196L;

    /**
     * Constructor initializes the class and calls the extended constructor
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FileNetworkStorageUtility(String server, String role) {
        // The superclass constructor runs first with server and role. This class only adds the
        // category name and the average calculator.
        super(server, role);
        logger.logp(Level.FINE, CLASS_NAME, "FileNetworkStorageUtility", "Created instance of FileNetworkStorageUtility");
    }
    
    /**
     * Returns the metric category associated with this class
     * @return metric category name as a String
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getMetricCategory() {
        // Fixed category name that marks records handled by this subclass. It is the same on every
        // call.
        return "NETWORK";
    }

    /**
     * Returns the class that supports average computation for the metric
     * @return a MetricComputeUtility object for the NetworkAverage class
     */
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected MetricComputeUtility getClassToComputeAverage() {
        // A new NetworkAverage on every call, so no two callers share one averaging instance.
        return new NetworkAverage();
    }
}
