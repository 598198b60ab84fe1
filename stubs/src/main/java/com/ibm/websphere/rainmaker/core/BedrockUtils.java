/*
 * Stand-in for the platform's appliance helper (BedrockUtils). Whether this machine counts as
 * an appliance is a setting: the system properties rainmaker.appliance and rainmaker.bedrock
 * (both false unless set). The readiness signal is logged.
 */
package com.ibm.websphere.rainmaker.core;

import java.util.logging.Logger;

public class BedrockUtils {

    private static final Logger logger = Logger.getLogger(BedrockUtils.class.getName());

    public boolean onAppliance() {
        return Boolean.getBoolean("rainmaker.appliance");
    }

    public boolean isBedrock() {
        return Boolean.getBoolean("rainmaker.bedrock");
    }

    public void signalProcessIsReady(String serverName) {
        logger.info("Server " + serverName + " is ready.");
    }
}
