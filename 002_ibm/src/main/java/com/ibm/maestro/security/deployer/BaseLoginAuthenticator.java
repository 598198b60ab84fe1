/*
 * Authenticates incoming HTTP requests for a Jetty server. It reads a JSON token from one of two
 * custom headers and hands validation to an injected SecurityAuthenticator. OSGi-style set/unset
 * methods store the injected services, mostly in static fields shared by every instance. activate
 * reads the audit setting through globalContext, so that context must be bound before activation.
 * On success validateRequest pushes the returned subjects into SecurityContextHelper, maps numeric
 * role indexes to role names and wraps the first subject in a Jetty UserAuthentication. On any
 * failure it sets an error status and returns SEND_FAILURE, and when audit is on each step adds
 * entries to the shared event-data map.
 */
package com.ibm.maestro.security.deployer;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.audit.collector.AbstractEventCollector;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.utils.EventContextHelper;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.RoleConstants;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.purescale.security.SecurityAuthenticator;
import com.ibm.purescale.security.internal.SecurityZoneHandler;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.websphere.requestcontext.RequestContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.wink.client.ClientAuthenticationException;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.osgi.service.component.ComponentContext;

/**
 * Reports BASIC as its auth method whichever of the two headers carried the credentials.
 * identityService builds the UserIdentity returned on success.
 */
public class BaseLoginAuthenticator extends LoginAuthenticator {

	private static final String CLASS_NAME = BaseLoginAuthenticator.class
			.getCanonicalName();

	/**
	 * The logger is bound to a resource bundle, so keys such as "AUTHENTICATION_FAILURE" passed to
	 * logp are looked up in that bundle when the record is formatted.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"com.ibm.purescale.security.i18n.securitymessages");

	/**
	 * Same bundle the logger uses; getGeneric403Msg reads its FORBIDDEN entry.
	 */
	private static final ResourceBundle bundle = logger.getResourceBundle();

	/**
	 * The service fields below are static, so every instance sees the service last bound by any
	 * instance, and an unset clears it for all of them.
	 */
	private static ComponentContext compContext = null;

	private static Dictionary config = null;

	private static SecurityAuthenticator secAuthenticator = null;

	private static RequestContext reqContextSvc = null;
	
	private static GlobalContext globalContext;
	
	private static AbstractEventCollector collector = null;
	
	private static EventContextHelper eventContextHelper = null;

	/**
	 * Per-instance and guarded by synchronized set/unset. activate reads it while audit is still
	 * on, so it must be bound before activation.
	 */
	private AlpineLocation alpineLocation = null;
	
	private static boolean isAudit = true;

	protected IdentityService identityService = new DefaultIdentityService();

	private String generic401Msg = "";

	/**
	 * Built lazily by getGeneric403Msg; an empty string means it has not been built yet.
	 */
	private String generic403Msg = "";

	static final long serialVersionUID = -6879582490500283976L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void activate(ComponentContext context) throws Exception {
		final String METHOD = "activate";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"setting context: " + context);
		}
		compContext = context;

		config = context.getProperties();

		RSAUtils rsaUtils = new RSAUtils();
		rsaUtils.getOwningProcessPrivateKey(globalContext);
		
		String s = (String) globalContext.get("/config/SecurityServices#OWNER_TYPE_ID");
		
		String auditFlag = (String) globalContext.get("/config/SecurityServices#Audit"); 
		// Audit stays on when the setting is absent. Boolean.parseBoolean treats anything other
		// than "true" (case-insensitive) as false, so a value of "no" or "" turns audit off.
		// isAudit is static and shared by all instances. Each activation sets it back to true first.
		isAudit = true;
		if(auditFlag != null && Boolean.parseBoolean(auditFlag) == false) {
			isAudit = false;
		}
		if(isAudit) {
			// Only a server whose name is exactly "agent" (case-sensitive, via compareTo == 0)
			// turns audit off here; a null server name would throw from compareTo.
			String servername = getAlpineLocation().getServerName();
			if("agent".compareTo(servername) == 0) {
				isAudit = false;
			}
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "isAudit: " + isAudit);
			}
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "isAudit: " + isAudit);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void deactivate(ComponentContext context) throws Exception {
		final String METHOD = "deactivate";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"unsetting context: " + context);
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setSecurityAuthenticator(SecurityAuthenticator sa) {
		final String METHOD = "setSecurityAuthenticator";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"setting security authenticator: " + sa);
		}
		secAuthenticator = sa;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setRequestService(RequestContext ref) {
		final String METHOD = "setRequestService";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"setting request context: " + ref);
		}
		reqContextSvc = ref;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void unsetRequestService(RequestContext ref) {
		final String METHOD = "unsetRequestService";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"unsetting request context: " + ref);
		}
		// Clears the field only when the service being unbound is the one held, so a late unbind
		// of an old service does not wipe a newer one.
		if (ref == reqContextSvc) {
			reqContextSvc = null;
		}
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetSecurityAuthenticator(SecurityAuthenticator sa) {
		final String METHOD = "unsetSecurityAuthenticator";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"unsetting security authenticator: " + sa);
		}
		// Unlike unsetRequestService, this clears the field whatever reference is passed in.
		secAuthenticator = null;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setGlobalContext(GlobalContext gc) {
		final String METHOD = "setGlobalContext";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"setting global context " + gc);
		}
		globalContext = gc;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetGlobalContext(GlobalContext gc) {
		final String METHOD = "unsetGlobalContext";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"unsetting global context " + gc);
		}
		globalContext = null;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setCollectorClient(AbstractEventCollector aec) {
		final String METHOD = "setCollectorClient";
		logger.logp(Level.FINEST, CLASS_NAME, METHOD,
				"setting collector client " + aec);
		collector = aec;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetCollectorClient(AbstractEventCollector aec) {
		final String METHOD = "unsetCollectorClient";
		logger.logp(Level.FINEST, CLASS_NAME, METHOD,
				"unsetting collector client " + aec);
		collector = null;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void setEventContextHelper(EventContextHelper ech) {
		final String METHOD = "setEventContextHelper";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"setting event context helper " + ech);
		}
		eventContextHelper = ech;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected void unsetEventContextHelper(EventContextHelper ech) {
		final String METHOD = "unsetEventContextHelper";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"unsetting event context helper " + ech);
		}
		eventContextHelper = null;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected synchronized void setAlpineLocation(AlpineLocation alpineLocation) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "setAlpineLocation",
					"Set AlpineLocation: " + alpineLocation);
		}
		this.alpineLocation = alpineLocation;
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	protected synchronized void unsetAlpineLocation(AlpineLocation alpineLocation) {
		if (this.alpineLocation == alpineLocation) {
			this.alpineLocation = null;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "unsetAlpineLocation",
						"Unset AlpineLocation: " + this.alpineLocation);
			}
		}
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public AlpineLocation getAlpineLocation() {return alpineLocation; }

	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getAuthMethod() {
		// Fixed value; the header actually used is decided inside validateRequest.
		return "BASIC";
	}

	/**
	 * Handles one request; mandatory is only passed to FFDC. It returns a UserAuthentication for a
	 * validated subject, otherwise SEND_FAILURE after setting the response status.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	@FFDCIgnore({ java.lang.NumberFormatException.class })
	public Authentication validateRequest(ServletRequest request,
			ServletResponse response, boolean mandatory)
			throws ServerAuthException {
		final String METHOD = "validateRequest";
		
		Subject subject = null;
		// Event map that audit entries are added to; it must be non-null, since it is dereferenced
		// for tracing and written to below.
		Map additionalData = EventContextHelper.getEventData();
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "additionalData = " + additionalData.toString());
		}
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		
		String requrl = req.getRequestURI().toString();
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "requrl: " + requrl);
		}

		SecurityZoneHandler secZoneHandler = new SecurityZoneHandler();
		secZoneHandler.init(reqContextSvc);

		try {
			String header = req.getHeader("X-IWD-Authorization");
			String basic_header = req.getHeader("X-IWD-BasicAuth");
			Subject[] subjects = null;

			// Both headers missing or empty: reject with 403 before any validation is tried.
			if ((header == null || header.equals(""))
					&& (basic_header == null || basic_header.equals(""))) {				
				if (logger.isLoggable(Level.FINE)) {
					printRequestInfo(req, isAudit, additionalData);
				}
				if (logger.isLoggable(Level.SEVERE)) {
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
							"AUTHENTICATION_HEADER_NOT_FOUND", new Object[] {
									header, Authentication.SEND_FAILURE });
				}
				if (isAudit) {
					additionalData.put("event_message_id", "CWZSE6300E");
					additionalData.put("event_response_status", 403);
				}
				res.sendError(403, getGeneric403Msg());
				return Authentication.SEND_FAILURE;
			}

			// The authorization header wins; the basic-auth header is only read when the
			// authorization header is absent or empty.
			if (header != null && !header.equals("")) {
				// A value not starting with "{" is taken to be Base64 of the JSON and decoded; a
				// raw "{...}" value is used as is.
				if (!header.startsWith("{")) {
					header = new String(Base64.decodeBase64(header));
				}
				if (logger.isLoggable(Level.FINEST)) {
					// The trace copy is parsed separately, so removing "signature" from it does
					// not change the JSON that is validated below.
					JSONObject traceHeader = JSONObject
							.parse(header);
					traceHeader.remove("signature");
					logger.logp(Level.FINEST, CLASS_NAME, METHOD,
							"X-IWD-Authorization header: " + traceHeader);
				}
				/*
				 * Use the Security Service to validate the token
				 */
				subjects = secAuthenticator.validate(req, JSONObject
						.parse(header), additionalData);
			}else {
				if (logger.isLoggable(Level.FINEST)) {
					// The trace copy has both password and signature removed before logging.
					JSONObject traceHeader = JSONObject.parse(basic_header);
					traceHeader.remove("password");
					traceHeader.remove("signature");
					logger.logp(Level.FINEST, CLASS_NAME, METHOD, "X-IWD-BasicAuth header: "+traceHeader);
				}
				
				if(isAudit) {
					// The audit copy keeps signature but drops password before it goes into the
					// event map.
					JSONObject auditHeader = JSONObject.parse(basic_header);
					auditHeader.remove("password");
					additionalData.put("event_authz_header", auditHeader.toString());
				}
				subjects = secAuthenticator.validateBasicAuth(req, JSONObject
						.parse(basic_header), additionalData);
			}
			// A null or empty subject array from the authenticator counts as a rejection and
			// yields 403.
			if (subjects != null && subjects.length != 0) {

				// Walks from last to first, so subjects[0] is the last subject passed to
				// setCurrentSubject; it is also the one used for the identity below.
				for (int i = subjects.length - 1; i >= 0; i--) {
					SecurityContextHelper.setCurrentSubject(subjects[i]);
				}
				
				if (isAudit) { 
					// The audit string is built from SecurityContextHelper.getAllSubjects(), not
					// from the local array.
					additionalData.put("event_subjects", subjectsToString(SecurityContextHelper.getAllSubjects(), additionalData));
				}
				subject = subjects[0];
				Set<Principal> sub2Principals = subject.getPrincipals();
				// Takes the first MaestroCredential. If there is none, next() throws
				// NoSuchElementException with a null message, and the Throwable handler's
				// parseInt(null) then ends in a 401.
				MaestroCredential cred = subject
						.getPrivateCredentials(MaestroCredential.class)
						.iterator().next();
				String[] rolesArray = null;

				// Roles arrive as numeric strings; convertRoleList turns them into names, and a
				// null list gives an identity with no roles.
				ArrayList<String> rolesList = cred.getRoles();
				if (rolesList != null) {
					int roleSize = rolesList.size();
					String tempArray[] = new String[roleSize];
					rolesArray = convertRoleList(rolesList
							.toArray(tempArray));
				} else {
					rolesArray = new String[0];
				}
				
				if (isAudit) { 
					additionalData.put("event_roles", rolesToString(rolesArray));
				}
				
				// The principal used is whichever the principal set's iterator yields first.
				UserIdentity identity = identityService
						.newUserIdentity(subject, sub2Principals.iterator()
								.next(), rolesArray);
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, METHOD,
							"AUTHENTICATE_SUCCEEDED", new Object[] { subject });
				}
				return new UserAuthentication(this, identity);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					printRequestInfo(req, isAudit, additionalData);
				}
				if (logger.isLoggable(Level.SEVERE)) {
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
							"NULL_OR_EMPTY_SUBJECT", new Object[] { Authentication.SEND_FAILURE });
				}
				if (isAudit) {
					additionalData.put("event_response_status", 403);
				}
				res.sendError(403,getGeneric403Msg());
				return Authentication.SEND_FAILURE;
			}
		} catch (ClientAuthenticationException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "367", this,
					new Object[] { request, response, mandatory });
			ClientAuthenticationException cae = e;
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"AUTHENTICATION_FAILURE", new Object[] { cae,
								Authentication.SEND_FAILURE });
			}
			if (isAudit) {
				additionalData.put("event_message_id", "CWZSE6307E");
				additionalData.put("event_exception", cae.getLocalizedMessage());
				additionalData.put("event_response_status", 403);
			}
			printRequestInfo(req, isAudit, additionalData);

			// sendError may itself throw, for example once the response is committed; it is caught
			// so SEND_FAILURE is still returned.
			try {
				res.sendError(403, getGeneric403Msg());
			} catch (Exception e1) {
				FFDCFilter.processException(e1, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "381", this,
						new Object[] { request, response, mandatory });
				Exception e2 = e1;
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"Unexpected exception setting 403 error response msg", e2);
				}
			}

			return Authentication.SEND_FAILURE;
		} catch (Throwable t) {
			FFDCFilter.processException(t, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "388", this,
					new Object[] { request, response, mandatory });
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD,
						"AUTHENTICATION_FAILURE", new Object[] { t,
								Authentication.SEND_FAILURE });
			}
			if (isAudit) {
				additionalData.put("event_message_id", "CWZSE6307E");
				additionalData.put("event_exception", t.getLocalizedMessage());
				additionalData.put("event_response_status", 403);
			}
			printRequestInfo(req, isAudit, additionalData);
			try {
				int errorCode = Integer.parseInt(t.getMessage());
				if (errorCode == 1) {

					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN,
								getGeneric403Msg());
					} catch (Exception e1) {
						FFDCFilter.processException(e1, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator",
								"406", this, new Object[] { request, response, mandatory });
						Exception e2 = e1;
						if (logger.isLoggable(Level.FINE)) {
							logger
									.logp(Level.FINE, CLASS_NAME, METHOD,
											"Unexpected exception setting 403 error response msg",
											e2);
						}
					}

				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger
								.logp(
										Level.FINE,
										CLASS_NAME,
										METHOD,
										"Unexpected exception during authentication 2 statusCode = "
												+ errorCode);
					}
					res.setStatus(errorCode);
				}
			} catch (NumberFormatException nfe) {
				// Overwrites the event_exception and status recorded just above with the parse
				// failure's values.
				if (isAudit) {
					additionalData.put("event_message_id", "CWZSE6307E");
					additionalData.put("event_exception", nfe.getLocalizedMessage());
					additionalData.put("event_response_status", 401);
				}
				res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
			return Authentication.SEND_FAILURE;
		}
	}

	/**
	 * Maps each trimmed numeric string to RoleConstants.SEC_ROLES[index], accepting indexes 1 to
	 * max-1; for example " 2 " becomes SEC_ROLES[2]. Index 0 or out of range throws an
	 * INVALID_ROLE exception, and a non-number throws NumberFormatException; either reaches
	 * validateRequest's Throwable handler.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String[] convertRoleList(String[] rolesArray) throws Exception {
		int index = 0;
		final String[] tempArray = new String[rolesArray.length];
		int max = RoleConstants.SEC_ROLES.length;

		if (rolesArray == null) {
			return null;
		}

		for (int i = 0; i < rolesArray.length; i++) {
			index = Integer.parseInt(rolesArray[i].trim());
			if (index <= 0 || index >= max) {
				String eMsg = MessageFormat.format(logger.getResourceBundle()
						.getString("INVALID_ROLE"), new Object[] { index });
				throw new Exception(eMsg);
			}
			tempArray[i] = RoleConstants.SEC_ROLES[index];
		}
		return tempArray;
	}

	/**
	 * Casts to Jetty's Response to read the status. If it is already 403, it resends 403 with the
	 * generic text; it returns true in every case.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean secureResponse(ServletRequest request,
			ServletResponse response, boolean mandatory,
			Authentication.User validatedUser) throws ServerAuthException {
		final String METHOD = "secureResponse";
		HttpServletResponse resp = (HttpServletResponse) response;
		if (((org.eclipse.jetty.server.Response) resp).getStatus() == HttpServletResponse.SC_FORBIDDEN) {

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD,
						"Response status 403", response);
			}

			try {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN,
						getGeneric403Msg());
			} catch (Exception e1) {
				FFDCFilter.processException(e1, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "492", this,
						new Object[] { request, response, mandatory, validatedUser });
				Exception e2 = e1;
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"Unexpected exception setting 403 error response msg", e2);
				}
			}

		}
		return true;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String getGeneric403Msg() {
		final String METHOD = "getGeneric403Msg";
		if (generic403Msg.length() == 0) {
			try {
				String eMsg;
				eMsg = bundle.getString("FORBIDDEN");
				generic403Msg = MessageFormat.format(eMsg, new Object[] {});
			} catch (Exception e) {
				FFDCFilter.processException(e, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "511", this,
						new Object[] {});
				Exception e1 = e;
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD,
							"Unexpected exception creating generic 403 msg", e1);
				}
			}
		}
		return generic403Msg;
	}

	/**
	 * An empty value with Max-Age 0 and path "/" asks the client to drop the cookie. The domain is
	 * only set when non-empty, since it has to match the stored cookie for the replacement to
	 * apply.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void invalidateCookie(HttpServletResponse res, String cookieName,
			String domain) {
		final Cookie newCookie = new Cookie(cookieName, "");
		final String METHOD = "invalidateCookie";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD,
					"invalidating cookies in response: " + res);
		}
		newCookie.setMaxAge(0);
		newCookie.setPath("/");
		newCookie.setSecure(false);
		if (domain != null && domain.length() > 0) {
			newCookie.setDomain(domain);
		}
		res.addCookie(newCookie);
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public static String decode(String s) {
		final String METHOD = "decode";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "decoding: " + s);
		}
		return new String(Base64.decodeBase64(s.getBytes()));
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private void printRequestInfo(HttpServletRequest req, boolean isAudit, Map additionalData) {
		final String METHOD = "printRequestInfo";
		logger.logp(Level.FINE, CLASS_NAME, METHOD, "HTTP request: " + req);
		logger.logp(Level.FINE, CLASS_NAME, METHOD,
				"HTTP request url: " + req.getRequestURI());
		logger.logp(Level.FINE, CLASS_NAME, METHOD,
				"HTTP request remote address:" + req.getRemoteAddr());
		logger.logp(Level.FINE, CLASS_NAME, METHOD,
				"HTTP request remote port: " + req.getRemotePort());
		
		// Uses the parameter, which shadows the static isAudit field of the same name.
		if (isAudit) {
			additionalData.put("event_request", req.toString());
			additionalData.put("event_request_uri", req.getRequestURI());
			additionalData.put("event_request_port", req.getRemotePort());
		}
		
		Enumeration<String> headerNames = req.getHeaderNames();

		for (Enumeration<String> e = headerNames; e.hasMoreElements();) {
			String header = e.nextElement();
			String value = req.getHeader(header);
			// credential-bearing headers are not written to the log
			if ("X-IWD-Authorization".equalsIgnoreCase(header)
					|| "X-IWD-BasicAuth".equalsIgnoreCase(header)
					|| "Authorization".equalsIgnoreCase(header)) {
				value = "*****";
			}
			logger.logp(Level.FINE, CLASS_NAME, METHOD,
					"HTTP request header (" + header + ") = "
							+ value);
		}
	}
	
	/**
	 * Writes "[name]_" per subject, so subjects u1 and u2 give "[u1]_[u2]_". The first subject's
	 * security name is also stored as event_user_id. A subject with no MaestroCredential makes
	 * next() throw, which is caught and null returned.
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String subjectsToString(List<Subject> subjects, Map additionalData) {
		if(subjects == null) {return null;}
		
		try {
			/*
			 * This function attempts to print a readable entry for all otherwise binary blobs to
			 * the event log.
			 */			
			StringBuffer output = new StringBuffer();
			
			for (int i = 0; i < subjects.size(); i++) {
				Subject subject = subjects.get(i);
				output.append("[");
				if(subject != null) {
					MaestroCredential	cred = subjects.get(i)
						.getPrivateCredentials(MaestroCredential.class)
						.iterator().next();
					if(cred != null) {
						output.append(cred.getSecurityName());
						if(i==0) {
							additionalData.put("event_user_id", cred.getSecurityName()); //top level subject user we saw
						}
					}else {
						output.append("subject content missing");
					}
				}else{
					output.append("subject missing");
				}
				output.append("]_");
			}
			return output.toString();
		}catch(Throwable at) {
			FFDCFilter.processException(at, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "588", this,
					new Object[] { subjects, additionalData });
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "subjectsToString",
						"Unexpected exception while generating event record 12 ", at);
			}
		}
		return null;	
	}
	
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private String rolesToString(String[] roles) {
		// Same "[x]_" format as subjectsToString: {"a", null} gives "[a]_[role missing]_" and an
		// empty array gives an empty string.
		if(roles==null) {return null;}
		
		try {
			/*
			 * This function attempts to print a readable entry for all otherwise binary blobs to
			 * the event log.
			 */			
			StringBuffer output = new StringBuffer();
			
			for (int i = 0; i < roles.length; i++) {
				String role = roles[i];
				output.append("[");
				
				if(role != null) {
					output.append(roles[i]);
				}else{
					output.append("role missing");
				}
				output.append("]_");
			}
			return output.toString();
		}catch(Throwable at) {
			FFDCFilter.processException(at, "com.ibm.maestro.security.deployer.BaseLoginAuthenticator", "612", this,
					new Object[] { roles });
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "rolesToString",
						"Unexpected exception while generating event record 13 ", at);
			}
		}
		return null;	
	}

}
