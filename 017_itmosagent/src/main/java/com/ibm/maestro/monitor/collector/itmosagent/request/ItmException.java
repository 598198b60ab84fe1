package com.ibm.maestro.monitor.collector.itmosagent.request;

/**
 * A failure reading or parsing a table of the ITM OS agent.
 */
public class ItmException extends Exception {

    private static final long serialVersionUID = 3510472937157542871L;

    public ItmException(String message) {
        super(message);
    }
}
