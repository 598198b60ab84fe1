/*
 * Bundles a request's parameters, the token's roles and the matched rule into an
 * AuthorizationContext, as built by AuthorizationContextHelper.newAuthorizationContext. The class
 * exposes the values only through toString, which AuthorizerImpl writes into its FINER trace.
 */
package com.ibm.maestro.security.authz.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.authz.AuthorizationContext;
import com.ibm.maestro.security.authz.i18n.AuthzMessageConstants;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implementation of the AuthorizationContext
 * 
 */
public class AuthorizationContextImpl implements AuthorizationContext
{
    private static final String CLASS_NAME = AuthorizationContextImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, AuthzMessageConstants.RESOURCE_BUNDLE);
    private Map<String, String> requestParms;
    private List<String> tokenRoles;
    private JSONObject matchedRule;

     @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AuthorizationContextImpl(Map<String, String> requestParms, List<String> tokenRoles, JSONObject matchedRule)
    {
        // The references are stored without copying, so later changes to the caller's map or list
        // show up in toString.
        this.requestParms = requestParms;
        this.tokenRoles = tokenRoles;
        this.matchedRule = matchedRule;
    }

    @Override
    public String toString()
    {
        // Null fields print as "null", so a context built from null arguments can still be logged.
        return new StringBuilder("{").append("requestParms=").append(requestParms).append(",tokenRoles=")
                .append(tokenRoles).append(",matchedRule").append(matchedRule).append("}").toString();
    }
}
