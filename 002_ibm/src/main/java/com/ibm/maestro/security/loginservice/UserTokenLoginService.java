/*
 * Defines the login service named "user" by filling in the hooks of AbstractLoginService. It sends
 * the request URI and HTTP method to the token service and names one authorization file. It keeps
 * the parent class's timestamp and registered-user checks, because it does not override them.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UserTokenLoginService extends AbstractLoginService {
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public UserTokenLoginService() {
	}
	private static final String CLASS_NAME = UserTokenLoginService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	public static final String TYPE = "user";
	/**
	 * This is the only entry in the list that getAuthzFileName returns.
	 */
	private String authzFile = "user.json";
	
	static final long serialVersionUID = 2808801410908301431L;

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return TYPE;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<String, String> getTokenServiceProperty(HttpServletRequest req) {
		// For example, a PUT to /u?id=7 gives {Target_URL=/u, REQUEST_METHOD=PUT}, because
		// getRequestURI leaves out the query string.
		Map<String, String> tokenServiceMap = new HashMap<String, String>();
		tokenServiceMap.put("Target_URL",
				req.getRequestURI());
		tokenServiceMap.put("REQUEST_METHOD",
				req.getMethod());
		return tokenServiceMap;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected List<String> getAuthzFileName() {
		// A new list is built on each call, so a caller can change the result without side
		// effects.
		List<String> authzFiles = new ArrayList<String>();
		authzFiles.add(authzFile);
		return authzFiles;
	}

}
