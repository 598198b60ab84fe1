package com.ibm.maestro.http.client;

/**
 * Shuts down the shared HTTP client connection manager on stop.
 */
public class HttpClientHandler {
	
	
    /**
     * Stops the factory that is current at call time, closing its shared pool.
     */
    public void onStop() {
    	HTTPClientFactory.instance.stop();
    }
}
