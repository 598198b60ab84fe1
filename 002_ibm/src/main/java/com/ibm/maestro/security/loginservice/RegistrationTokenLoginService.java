/*
 * Defines the login service named "registration" by filling in the hooks of AbstractLoginService.
 * It passes the request URI and HTTP method to the token service and names one authorization file.
 * It also overrides both the timestamp check and the registered-user check so that they pass for
 * every token.
 */
package com.ibm.maestro.security.loginservice;

import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

public class RegistrationTokenLoginService extends AbstractLoginService {
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RegistrationTokenLoginService() {
	}

	private static final String CLASS_NAME = RegistrationTokenLoginService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	public static final String TYPE = "registration";

	/**
	 * This is the only entry in the list that getAuthzFileName returns.
	 */
	private String authzFile = "registration.json";
	
	static final long serialVersionUID = -5778847002159211156L;

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return TYPE;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public Map<String, String> getTokenServiceProperty(HttpServletRequest req) {
		// For example, a GET to /a/b?x=1 gives {Target_URL=/a/b, REQUEST_METHOD=GET}, because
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
		// A new list is built on each call, so a caller may change it freely.
		List<String> authzFiles = new ArrayList<String>();
		authzFiles.add(authzFile);
		return authzFiles;
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected boolean verifyTimeStamp(String date){
		// Any date string, including null, is accepted.
		return true;
	}

	/**
	 * The body is empty, so this never throws FailedLoginException and any token's user is
	 * accepted.
	 */
	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void verifyTokenUserRegistered(RSAToken token) throws FailedLoginException
	{
	}
}
