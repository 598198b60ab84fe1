package com.ibm.maestro.agent.role;

/**
 * Installable and manageable object (e.g. Role) has to implement this interface.
 * 
 * This interface provides modification capabilities for an agent maintained object like Role.
 */
public interface Instance {
    /**
     * Implement logic for actual installation.
     */
    public void install() throws Exception;

    /**
     * Implement logic for actual configuration.
     */
    public void configure() throws Exception;

    /**
     * Implement logic for actual start.
     */
    public void start() throws Exception;

    /**
     * Implement logic for actual stop.
     */
    public void stop() throws Exception;
}
