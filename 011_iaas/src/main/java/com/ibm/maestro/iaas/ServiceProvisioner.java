/*
 * Defines the contract for provisioners that create, delete and query a named service through a
 * RestClient, each call reporting a lifecycle State plus a JSON description.
 */
package com.ibm.maestro.iaas;

import com.ibm.json.java.JSONObject;

import org.apache.wink.client.RestClient;

public interface ServiceProvisioner {
    /**
     * Default creation and deletion timeout to 30 seconds.
     */
    public static final long DEFAULT_CREATE_TIMEOUT = 30000;
    /**
     * Timeouts are in milliseconds: 30000 ms is the 30 seconds noted above.
     */
    public static final long DEFAULT_DELETE_TIMEOUT = 30000;
    
    static public enum State {
        CREATING, AVAILABLE, DELETING, DELETED
    }
    /**
     * Plain mutable holder; both timeouts start at the defaults and may be changed by assigning
     * the public fields on each returned object.
     */
    static public class StateAndDescription {
        public StateAndDescription(State state, JSONObject serviceDescription) {
            this.serviceDescription = serviceDescription;
            this.state = state;
        }
        public State state;
        public JSONObject serviceDescription;
        public long createTimeout = DEFAULT_CREATE_TIMEOUT;
        public long deleteTimeout = DEFAULT_DELETE_TIMEOUT;

        @Override
        public String toString() {
            // A null state or description prints as the text null.
            return "state = " + state + " description = " + serviceDescription;
        }
    };
    /**
     *
     * @param serviceRefName
     * @param parms
     * @param restClient
     * @return
     */
	public StateAndDescription createService(String serviceRefName, JSONObject parms, RestClient restClient) throws Exception;

	/**
	 *
	 * @param serviceRefName
	 * @param parms
	 * @param restClient
	 */
	public StateAndDescription deleteService(String serviceRefName, JSONObject parms, RestClient restClient) throws Exception;

	/**
	 *
	 * @param serviceRefName
	 * @param service
	 * @param restClient
	 * @return
	 */
	public StateAndDescription getServiceStateAndDescription(String serviceRefName, JSONObject service, RestClient restClient) throws Exception;
}
