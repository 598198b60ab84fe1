/*
 * Supplies exception message keys and a bind helper that hands a key and its arguments, along with
 * this class's private bundle name and class loader, to a four-argument bind reached through
 * HttpNLS, returning whatever that call returns.
 */
package com.ibm.maestro.agent.i18n;

import com.ibm.maestro.common.http.HttpNLS;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

public class AgentExMessages extends HttpNLS{
    /**
     * Private and read only by bind below, so every lookup through this class uses this one bundle
     * name.
     */
    private final static String BUNDLE_NAME = "com.ibm.maestro.agent.i18n.agentexmessages";   
    

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AgentExMessages() {
    }

    /**
     * These keys are static but not final, so they are not compile-time constants and callers read
     * the current field value at run time.
     */
    public static String  EX_INSTANCE_NOT_FOUND  = "EX_INSTANCE_NOT_FOUND"; //$NON-NLS-1$
    public static String  EX_SERVER_NOT_FOUND  = "EX_SERVER_NOT_FOUND"; //$NON-NLS-1$
    

    public static String  EX_FAILED_CONVERT_IP_ADDRESS  = "EX_FAILED_CONVERT_IP_ADDRESS"; //$NON-NLS-1$
    public static String  EX_FAILED_OBTAIN_NODE_STATUS  = "EX_FAILED_OBTAIN_NODE_STATUS"; //$NON-NLS-1$
    public static String  EX_MISSING_IP_ADDRESS_FROM_IAAS  = "EX_MISSING_IP_ADDRESS_FROM_IAAS"; //$NON-NLS-1$
    public static String  EX_NO_NETWORK_INTERFACE  = "EX_NO_NETWORK_INTERFACE"; //$NON-NLS-1$
    public static String  EX_CONFLICT_NODE  = "EX_CONFLICT_NODE"; //$NON-NLS-1$
    public static String  EX_UPDATE_ACTIONS_ERROR  = "EX_UPDATE_ACTIONS_ERROR"; //$NON-NLS-1$
    public static String  EX_FAILED_CONTACT_SERVICE  = "EX_FAILED_CONTACT_SERVICE"; //$NON-NLS-1$
    public static String  EX_NOT_FOUND_NODE  = "EX_NOT_FOUND_NODE"; //$NON-NLS-1$

	public static String INVALID_ROLE_STATUS = "INVALID_ROLE_STATUS"; //$NON-NLS-1$

	static final long serialVersionUID = 6148578022600953763L;
	
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	static public String bind(String key, Object... objs) {
		ClassLoader loader = AgentExMessages.class.getClassLoader();
		// Java tries fixed-arity matches before expanding varargs, so if a four-parameter bind is
		// available in the hierarchy, this call goes there and not back into this method.
		return AgentExMessages.bind(BUNDLE_NAME, loader, key, objs);
	}
    
}
