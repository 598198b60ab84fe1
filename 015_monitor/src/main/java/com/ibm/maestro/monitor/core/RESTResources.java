/*
 * JAX-RS application that exposes one singleton resource, a new Metrics instance for each
 * getSingletons call; getClasses returns null, so no per-request resource classes are declared.
 * Static helpers share a private no-cache CacheControl, read the caller's Subject and its
 * MaestroUserPrincipal name, and turn an exception or a string into a JSON object with a "message"
 * key. activate and deactivate are empty component lifecycle hooks.
 */
package com.ibm.maestro.monitor.core;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.utils.SecurityContextHelper;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.CacheControl;

import org.osgi.service.component.ComponentContext;

public class RESTResources extends Application {
	public final static String STOP = "stop";
    /**
     * One instance is shared by all code that uses it. The static block marks it no-cache, so
     * caches must revalidate, and private, so shared caches must not store responses.
     */
    public static CacheControl NO_CACHE = new CacheControl();
    static {
        NO_CACHE.setNoCache(true);
        NO_CACHE.setPrivate(true);
    }



    @Override
    public Set<Class<?>> getClasses() {
        return null;
    }

    @Override
    public Set<Object> getSingletons() {
        Set<Object> singletons = new HashSet<Object>();
        Collections.addAll(singletons, new Object[] { new Metrics() });
        return singletons;
    }
    
	public static Subject getUser() {
		Subject subject = SecurityContextHelper.getCurrentSubject();
		return subject;
	}
	
	/**
	 * Returns the name of the first MaestroUserPrincipal found, or null for a null subject or when
	 * there is none. If there are several, which one comes first depends on the principal set's
	 * iteration order.
	 */
	public static String getUserName(Subject s) {
		String userName = null;
		if (s != null) {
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
    
	public RESTResources() {
		super();
	}

	/**
	 * Activate this component.
	 * @param context ComponentContext
	 */
	protected void activate(ComponentContext context) throws URISyntaxException {}

	/**
	 * Deactivate this component.
	 * @param context ComponentContext
	 */
	protected void deactivate(ComponentContext context) {}

	/**
	 * Generate a JSON formatted Exception.
	 *
	 * @param e  The Exception
	 * @return generated Exception
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject toJSON(Exception e) {
		// Only the cause's message is added, and only when a cause exists. The "message" value
		// itself can be null when the exception has no message.
		JSONObject msg = new JSONObject();

		msg.put("message", e.getMessage());
		Throwable rootCause = e.getCause();
        if (rootCause != null) {
        	msg.put("cause", e.getCause().getMessage());
        }

		return msg;
	}

	/**
	 * Generate a JSON formatted string.
	 *
	 * @param msg  The message
	 * @return generated JSON formatted string
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject toJSON(String msg) {
		JSONObject obj= new JSONObject();
		obj.put("message", msg);

		return obj;
	}

}
