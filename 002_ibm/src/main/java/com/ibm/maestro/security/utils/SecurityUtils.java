/*
 * Static helpers for authentication: they build JAAS Subjects from an RSA token or from a user
 * name and password checked by a UserService, check that a request timestamp lies within ten
 * minutes of the current time, and decide whether a credential's role list allows basic
 * authentication. The methods share no state except the logger. createSubjectfromBasicAuth turns
 * any failure into a MaestroSecurityException. verifyTimestamp returns false when the string fits
 * neither date format, and the role check returns false for any exception.
 */
package com.ibm.maestro.security.utils;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.purescale.security.UserService;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

public class SecurityUtils {
	private static final String CLASS_NAME = SecurityUtils.class.getCanonicalName();
	/**
	 * The logger is bound to a message bundle, so message keys such as ERROR_VALIDATE_TIMESTAMP
	 * and ERROR_PARSE_TIMESTAMP are looked up in that bundle and filled with the parameter array
	 * passed to logp.
	 */
	private static final Logger logger = Logger.getLogger(SecurityUtils.CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

	/**
	 * Creates a {@link Subject} from an RSAToken
	 */
	public static Subject createSubjectfromRSAToken(RSAToken token) throws MaestroSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "createSubjectfromRSAToken", "populate cookie: " + token);
		}
		Subject subject = new Subject();
		String uuid;
		// An "agent" token names its principal by its deploymentID attribute. Every other token
		// type uses userID, so the same principal class holds either kind of identifier.
		if (token.getType().equals("agent")) {
			uuid = token.getAttribute("deploymentID");
		} else {
			uuid = token.getAttribute("userID");
		}
		subject.getPrincipals().add(new MaestroUserPrincipal(uuid));

		// The credential goes into the private credential set, next to the principal built from
		// the same token.
		MaestroCredential mCred = token.toCredential();
		subject.getPrivateCredentials().add(mCred);

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "createSubjectfromRSAToken", "result subject: " + subject);
		}
		return subject;
	}

	@FFDCIgnore({ ParseException.class })
	public static boolean verifyTimestamp(String date) {
		final String METHOD = "verifyTimestamp";
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "request security header timestamp: " + date);
		}

		// Only a string that parses and falls inside the window sets this to true. Every other
		// path leaves it false.
		boolean result = false; // assume failure

		try {
			// Attempt to parse W3C DateTime format
			SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
			// The pattern's 'Z' is a quoted literal, not a zone field, so without this explicit
			// UTC zone the string would be read in the JVM's default zone.
			SimpleTimeZone utc = new SimpleTimeZone(0, "UTC");
			requestDateFormat.setTimeZone(utc);
			Date requestTimestamp = requestDateFormat.parse(date);
			Date currentDate = new Date();
			// The absolute difference must be strictly under 600000 ms, whether the timestamp is
			// behind or ahead of now. Timestamps 9 minutes behind give 540000 and pass. A
			// timestamp exactly 10 minutes ahead gives 600000 and fails.
			if (currentDate.getTime() > requestTimestamp.getTime()) {
				result = (currentDate.getTime() - requestTimestamp.getTime() < 600000); // 1000 * 60 * 10 = 600000 = 10mins
			} else {
				result = (requestTimestamp.getTime() - currentDate.getTime() < 600000); // 1000 * 60 * 10 = 600000 = 10mins
			}

			if (!result && logger.isLoggable(Level.FINE)) {
				SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
				SimpleTimeZone stz = new SimpleTimeZone(0, "UTC");
				currentDateFormat.setTimeZone(stz);
				String currentDateString = currentDateFormat.format(currentDate);

				logger.logp(Level.FINE, CLASS_NAME, METHOD, "ERROR_VALIDATE_TIMESTAMP", new Object[] { date, currentDateString });
			}

		} catch (ParseException w3cParseException) {
			// A second parse attempt uses the HTTP date format. There the zone comes from the
			// string's own z field, so no zone is set on the formatter.
			result = false; // set to false once more

			try {
				// Attempt to parse the HTTP date format EEE, dd MMM yyyy HH:mm:ss z
				SimpleDateFormat requestDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
				Date requestTimestamp = requestDateFormat.parse(date);

				//perform check to see if time is > than expected allowable window (10 mins)
				Date currentDate = new Date();
				if (currentDate.getTime() > requestTimestamp.getTime()) {
					result = (currentDate.getTime() - requestTimestamp.getTime() < 600000); // 1000 * 60 * 10 = 600000 = 10mins
				} else {
					result = (requestTimestamp.getTime() - currentDate.getTime() < 600000); // 1000 * 60 * 10 = 600000 = 10mins
				}

				if (!result && logger.isLoggable(Level.FINE)) {
					SimpleDateFormat currentDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
					// The current time is shown in GMT so the logged pair reads in the same style
					// as the HTTP-format request value.
					SimpleTimeZone stz = new SimpleTimeZone(0, "GMT");
					currentDateFormat.setTimeZone(stz);
					String currentDateString = currentDateFormat.format(currentDate);
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, METHOD, "ERROR_VALIDATE_TIMESTAMP", new Object[] { date, currentDateString });
					}
				}
			} catch (ParseException httpParseException) {
				// If neither format parses, the error is only logged and result stays false.
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "ERROR_PARSE_TIMESTAMP", httpParseException);
				}
			}
		}
		return result;
	}

	/**
	 * Creates a {@link Subject} from username and password
	 */
	@SuppressWarnings("unchecked")
	public static Subject createSubjectfromBasicAuth(String username, String password, UserService userService) throws MaestroSecurityException {
		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "createSubjectfromBasicAuth", "authenticate: " + username);
		}
		Subject subject = new Subject();
		try {
			JSONObject user = userService.authenticate(username, password);
			// The authenticate response is read for a string "token", which becomes the RSAToken
			// credential, and a string "uuid", which becomes the principal name. A missing key or
			// a value of another type fails inside this try and is rethrown as
			// MaestroSecurityException.
			String tokenString = (String) user.get("token");
			String uuid = (String) user.get("uuid");
			subject.getPrincipals().add(new MaestroUserPrincipal(uuid));
			RSAToken token = new RSAToken(tokenString);
			MaestroCredential mCred = token.toCredential();
			subject.getPrivateCredentials().add(mCred);
		} catch (Exception e) {
			// the password is left out of the diagnostic data
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.SecurityUtils", "135", (Object) null, new Object[] { username, userService });
			throw new MaestroSecurityException(e);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "createSubjectfromBasicAuth", "result subject: " + subject);
		}
		return subject;
	}

	/**
	 * Returns true for every user name. The arguments appear only in the log lines.
	 */
	public static boolean isBasicAuthSupported(String username, UserService userService) {
		final String METHOD = "isBasicAuthSupported";
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "entered for user name: " + username);
		}
		boolean supported = true;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "exiting for user name: " + username + " with value " + supported);
		}
		return supported;
	}

	public static boolean doesUserHaveRequiredRolesForBasicAuth(String username, MaestroCredential cred) {
		final String METHOD = "doesUserHaveRequiredRolesForBasicAuth";
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "entered for user name: " + username);
		}
		boolean hasRoles = false;
		try {
			// Role ids are compared as decimal strings, so a list must hold "14", "13" or "4"
			// exactly. For example, ["4"] yields true and ["40"] yields false.
			List<String> roles = cred.getRoles();
			// role ids accepted for basic authentication
			if (roles.contains(String.valueOf(14)) ||
					roles.contains(String.valueOf(13)) ||
					roles.contains(String.valueOf(4))) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "User " + username + " has supported roles: " + roles);
				}
				hasRoles = true;
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "User " + username + " does NOT have supported roles: " + roles);
				}
			}
		} catch (Exception e) {
			// Any exception, for example from a null credential or role list, is recorded through
			// FFDC and then swallowed, so the method returns false instead of failing.
			FFDCFilter.processException(e, "com.ibm.maestro.security.utils.SecurityUtils", "196", (Object) null, new Object[] { username, cred });
			// ignore exception
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Ignoring exception: " + e);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "exiting for user name: " + username + " with value " + hasRoles);
		}
		return hasRoles;
	}
}
