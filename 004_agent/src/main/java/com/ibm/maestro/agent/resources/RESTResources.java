/*
 * Registers the agent's JAX-RS resources as singletons and holds what they share: the stop and
 * destroy operation names, the no-cache header, the 503 reply used before the agent is up,
 * current-user lookup, and JSON message bodies.
 */
package com.ibm.maestro.agent.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class RESTResources extends Application {

	public static final String STOP = "stop";
	public final static String DESTROY = "destroy";
	public static CacheControl NO_CACHE = new CacheControl();

	static final long serialVersionUID = -1501279358202145143L;

	static {
		// Set once at class load, so every reply using NO_CACHE sends no-cache and private.
		NO_CACHE.setNoCache(true);
        NO_CACHE.setPrivate(true);
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RESTResources() {
	}
 
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Set<Class<?>> getClasses() { 
		  return null;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Set<Object> getSingletons() {

		// One instance of each resource serves all requests, so the resources must not keep
		// per-request state in fields.
		Set<Object> singletons = new HashSet<Object>();
        Collections.addAll(singletons, new Deployment(),
        		                       new Node(),
        		                       new SimpleLog(),
        		                       new OperationResource());

		return singletons;
   }

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static Response create503Response() {
		// Returns a finished plain-text Response, so callers return it directly without adding
		// cache headers.
		return Response.status(503).entity("Services required for Agent function are not yet available.").build();
	}
   
   	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static Subject getUser() {
        Subject subject = SecurityContextHelper.getCurrentSubject();
        return subject;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static String getUserName(Subject s)
    {
        String userName = null;
        if (s != null) {
            // Takes the name of the first MaestroUserPrincipal the subject yields, and a null
            // subject or one without such a principal gives null.
            Iterator<MaestroUserPrincipal> i = s.getPrincipals(MaestroUserPrincipal.class).iterator();
            if (i.hasNext()) {
                MaestroUserPrincipal p = i.next();
                if (p != null) {
                    userName = p.getName();
                }
            }
        }
        return userName;
    }

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject toJSON(final Exception e) {
		JSONObject msg = new JSONObject();
		msg.put("message", e.getMessage());
		// Only the direct cause's message is added, so an exception "save failed" caused by "disk
		// full" becomes {"message":"save failed","cause":"disk full"}, and deeper causes are
		// dropped.
		Throwable rootCause = e.getCause();
		if (rootCause != null) {
			msg.put("cause", e.getCause().getMessage());
		}
		return msg;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static JSONObject toJSON(final String msg) {
		JSONObject obj = new JSONObject();
		obj.put("message", msg);
		return obj;
	}
}
