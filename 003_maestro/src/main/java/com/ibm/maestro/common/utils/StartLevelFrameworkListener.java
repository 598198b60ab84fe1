/*
 * Listens for OSGi framework events and, on each start-level change that leaves the framework at
 * level 20 or above, reports this server as ready. It goes through BedrockUtils when isBedrock()
 * holds, and otherwise only logs. The constructor looks up the StartLevel service once and keeps
 * both the reference and the service object, which frameworkEvent reads on every event.
 */
package com.ibm.maestro.common.utils;

import com.ibm.websphere.rainmaker.core.BedrockUtils;

import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.startlevel.StartLevel;

//
// This class listens for OSGi start level changes, and signals to Bedrock that THIS JVM is
// ready when the start level has reached 20.
//
public class StartLevelFrameworkListener implements FrameworkListener {
	private final static String CLASS_NAME = StartLevelFrameworkListener.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Read once when the class loads. If the property is unset, null is what gets logged and
     * passed to signalProcessIsReady.
     */
    private final static String serverName =
        System.getProperty("alpine.server.name");

    protected ServiceReference  startLevelSRef;
    protected StartLevel        startLevelSvc;

    public StartLevelFrameworkListener(BundleContext context) {
        super();

        startLevelSRef = context.getServiceReference(StartLevel.class.getName());
        // Construction fails when no StartLevel service is registered, so startLevelSvc is never
        // taken from a missing reference.
        if (startLevelSRef == null) {
            throw new IllegalStateException("StartLevel service is not available.");
        }

        startLevelSvc = (StartLevel)context.getService(startLevelSRef);
    }

    public void frameworkEvent(FrameworkEvent event) {
        switch (event.getType()) {
        case FrameworkEvent.STARTLEVEL_CHANGED:
            // The level comes from the service, not from the event object.
            int startLevel = startLevelSvc.getStartLevel();
            logger.finer("StartLevel changed to " + startLevel);
            // Because the test is >=, every change at or after level 20 repeats the signal; moving
            // to 20 and then to 25 signals twice.
            if (startLevel >= 20) {
                BedrockUtils bu = new BedrockUtils();
                if (bu.isBedrock()) {
                    logger.finer("Sending Bedrock signal that " + serverName + " is ready.");
                    bu.signalProcessIsReady(serverName);
                } else {
                    logger.finer("Server " + serverName + " is ready.");
                }
            }
            break;
        default:
            // no-op
        }
    }
}
