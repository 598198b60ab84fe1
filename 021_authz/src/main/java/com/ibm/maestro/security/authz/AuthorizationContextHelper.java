package com.ibm.maestro.security.authz;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.authz.i18n.AuthzMessageConstants;
import com.ibm.maestro.security.authz.internal.AuthorizationContextImpl;
import com.ibm.websphere.event.EventLocal;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The AuthorizationContextHelper manages the authorization context of the current request dispatch.
 */
public class AuthorizationContextHelper
{
    /**
     * Holds no state of its own; every instance reads and writes the one static event-local, so
     * all instances see the same context for a dispatch.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AuthorizationContextHelper()
    {
    }

    private static final String CLASS_NAME = AuthorizationContextHelper.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, AuthzMessageConstants.RESOURCE_BUNDLE);

    // Holds the context of the current request dispatch, inherited by child events
    private static final EventLocal<AuthorizationContext> authzContext = EventLocal.createInheritableLocal();

    /**
     * @return the AuthorizationContext associated with the current request dispatch.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AuthorizationContext getRequestAuthorizationContext()
    {
        // The value is scoped to the current event, so context set on one request dispatch is not
        // visible to unrelated dispatches.
        return authzContext.get();
    }

    /**
     * Sets a AuthorizationContext for the current request dispatch.
     * 
     * @param authorizationContext
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setRequestAuthorizationContext(AuthorizationContext authorizationContext)
    {
        // Replaces any context already held for this dispatch; child events created afterwards
        // inherit the new value.
        authzContext.set(authorizationContext);
    }

    /**
     * Creates a AuthorizationContext
     * 
     * @param requestParms -
     *            a map keyed by request parameter which have a value.
     * @param tokenRoles - the roles of the current user's token.
     * @param matchedRule - the rule matched for the request.
     * 
     * @return a valid authorization context.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AuthorizationContext newAuthorizationContext(Map<String, String> requestParms, List<String> tokenRoles,
            JSONObject matchedRule)
    {
        // The arguments are stored by reference, so later changes the caller makes to them show
        // through the returned context.
        return new AuthorizationContextImpl(requestParms, tokenRoles, matchedRule);
    }

}
