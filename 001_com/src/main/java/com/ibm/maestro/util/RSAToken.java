/*
 * Parses a token string, Base64-decoding it first unless told otherwise, as JSON holding a
 * signature, a userdata map and an attributes field that is itself a JSON string. The constructor
 * decodes that attributes string into a map and copies each entry of its nested
 * authorizationAttributes object onto the top level as re-encoded JSON text. It then derives an
 * absolute expiration instant and a warning instant from the attributes. The string getters, role
 * and group lists, and the expiration checks all read these fields once construction has finished.
 */
package com.ibm.maestro.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.security.userservice.UserServiceException;
import zero.core.security.util.Base64;
import zero.json.Json;

/**
 * This is token object for RSA token
 *
 */
public class RSAToken implements Serializable {

	private static final long serialVersionUID = 4156265159847743211L;
	private static final String CLASS_NAME = RSAToken.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static final long DEFAULT_LIFE_TIME = 3600000;
	/**
	 * Warning margin in milliseconds (15 seconds), subtracted from the expiration instant to get
	 * gointToExpried.
	 */
	private static final int THRESHOLD_OF_EXPIRATION = 15 * 1000;
	/**
	 * Holds the constructor argument exactly as given, so getBytes and toString work on that form,
	 * not on the decoded JSON.
	 */
	private String token;
	/**
	 * Raw attributes JSON text, or null when the token has none; later flattening and addAttribute
	 * calls do not update it.
	 */
	private String attributesString;

	/**
	 * Never null after construction; getAttribute and getAttributes cast values to String, so only
	 * string-valued entries can be read through them.
	 */
	private Map<String, Object> attributesJSON;
	private Map<String, Object> userData;
	private String signature;
	/**
	 * expiration time in milliseconds
	 */
	private long expirationTime = 0;

	/**
	 * Stays null when the attributes carry no expirationTime, which makes isGoingToExpired return
	 * false.
	 */
	private Date gointToExpried = null;

	public RSAToken(String encodedToken) throws UserServiceException {
		this(encodedToken, true);
	}

	/**
	 * With decode false, encodedToken must already be JSON text; any failure while parsing is
	 * rethrown as UserServiceException.
	 */
	public RSAToken(String encodedToken, boolean decode) throws UserServiceException {
		// encodeToken is the same with token object
		final String METHOD = "RSAToken";
		this.token = encodedToken;
		try {
			// decode the string to json
			String token = decode ? new String(Base64.decode(encodedToken)) : encodedToken;
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Decoded Token: " + token);
			}
			Map<String, Object> tokenMap = (Map) Json.decode(token);
			// get data from the json
			this.signature = (String) tokenMap.get("signature");
			this.userData = (Map<String, Object>) tokenMap.get("userdata");
			// decode the attrbutes and init the properties
			this.attributesString = (String) tokenMap.get("attributes");

			if (this.attributesString == null) {

				this.attributesJSON = new HashMap<String, Object>();
			}
			else {

				this.attributesJSON = (Map<String, Object>) Json.decode(this.attributesString);
			}

			Map<String, Object> authzAttributeJSON = (Map<String, Object>) this.attributesJSON.get("authorizationAttributes");
			if (authzAttributeJSON != null) {
				for (Map.Entry<String, Object> entry : authzAttributeJSON.entrySet()) {
					String key = entry.getKey();
					// Update attributesJSON with authzAttributeJSON
					this.attributesJSON.put(key, Json.encode(entry.getValue(), false));
				}
			}

			// init the properties of the token.
			if (this.attributesJSON.containsKey("expirationTime")) {
				// AT must be present as a string whenever expirationTime is, or Long.valueOf fails
				// and construction throws.
				String creationTimeAttribute = (String) this.attributesJSON.get("AT");
				long creationTime = Long.valueOf(creationTimeAttribute);
				// String.valueOf lets expirationTime arrive as either a JSON number or a string.
				String expirationTimeAttribute = String.valueOf(this.attributesJSON.get("expirationTime"));

				// Example: AT "1000000" and expirationTime 3600000 give an expirationTime of
				// 4600000 ms and a warning instant of 4585000 ms.
				this.expirationTime = Long.valueOf(expirationTimeAttribute) + creationTime;
				this.gointToExpried = new Date(this.expirationTime - THRESHOLD_OF_EXPIRATION);
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "attributess: " + this.attributesJSON);
			}
			if (isExpired()) {
			}
		}
		catch (Exception e) {
			throw new UserServiceException("Unable to parse the token", e);
		}
	}

	public final boolean isValid() {
		return false;
	}

	public String getId() {
		return getAttribute("userID");
	}

	public String getType() {
		return getAttribute("type");
	}

	public byte[] getBytes() {
		return this.token.getBytes();
	}

	public long getExpiration() {
		return expirationTime;
	}

	public short getVersion() {
		return 0;
	}

	public String getOwningProcessID() {
		return getAttribute("ownerProcessTypeID");
	}

	public String getOwningProcessKeyID() {
		return getAttribute("ownerPublicKey");
	}

	public String getIssuerProcessID() {
		return getAttribute("issuerProcessTypeID");
	}

	public String getISSUERProcessKeyID() {
		return getAttribute("issuerPublicKey");
	}

	public String getDeploymentID() {
		return getAttribute("deploymentID");
	}

	/**
	 * Returns a one-element array holding the value, or an empty array when the name is absent.
	 */
	public String[] getAttributes(String name) {
		if (this.attributesJSON.containsKey(name)) {
			return new String[] { (String) this.attributesJSON.get(name) };
		}
		else {
			return new String[0];
		}
	}

	/**
	 * Overwrites any existing value for the name.
	 */
	public String[] addAttribute(String name, String value) {
		this.attributesJSON.put(name, value);
		return new String[] { value };
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(this.attributesJSON.keySet());
	}

	public String getSignature() {
		return this.signature;
	}

	/**
	 * @param attributeName
	 * @return the attribute value, or null if it is not present
	 */
	public String getAttribute(String attributeName) {
		if (this.attributesJSON.containsKey(attributeName)) {
			return (String) this.attributesJSON.get(attributeName);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the live map, so changes made through it are seen by every attribute getter.
	 */
	public Map<String, Object> getAllAttributesAsJson() {
		return this.attributesJSON;
	}

	public String getAllAttributesAsString() {
		return this.attributesString;
	}

	public List<String> getRoles() {
		return this.convertStringToArrayList(getAttribute("roles"));
	}

	public List<String> getGroups() {
		return this.convertStringToArrayList(getAttribute("groups"));
	}

	/**
	 * An expirationTime of zero means no expiration was set, so the token never counts as expired;
	 * otherwise it expires only once the current time is strictly after that instant.
	 */
	public final boolean isExpired() {
		String METHOD = "isExpired";
		long expirationTime = this.getExpiration();
		final boolean expired;

		if (expirationTime == 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Expiration Time not set.  Not Expired");
			}
			expired = false;
		}
		else {
			Date now = new Date();
			Date expD = new Date(expirationTime);
			expired = now.after(expD);

			if (expired && logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "The token has expired: current time = \"{0}\", expire time = \"{1}\"",
						new Object[] { new Date(System.currentTimeMillis()), expD });
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.exiting(CLASS_NAME, METHOD, Boolean.valueOf(expired));
		}

		return expired;
	}

	@Override
	public final String toString() {
		// Encodes the bytes of the stored constructor argument.
		return Base64.encode(this.getBytes());
	}

	/**
	 * @param jsonArrayString
	 * @return the decoded list, or an empty list if the string is null or cannot be decoded
	 */
	protected List<String> convertStringToArrayList(String jsonArrayString) {
		String METHOD = "convertStringToArrayList";

		List<String> result = new ArrayList<String>();

		// A null or undecodable string yields an empty list rather than null.
		if (jsonArrayString != null) {
			try {
				result = (List<String>) Json.decode(jsonArrayString);
			}
			catch (IOException ioe) {
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "Unable to process List<Object> string. ", ioe);
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD, "result: ", result);
		}

		return result;
	}

	/**
	 * The token will go to be expired recently, the theshold of expiration has reached!
	 * 
	 * @return
	 */
	public final boolean isGoingToExpired() {
		if (gointToExpried != null) {
			Date now = new Date();
			return now.after(this.gointToExpried);
		}
		return false;

	}

	public String getToken() {
		return this.token;
	}

	public Map<String, Object> getUserData() {
		return this.userData;
	}

	@SuppressWarnings("unchecked")
	public List<String> getTokensFromUserData() {
		// Returns null when userdata or its tokens entry is absent, not an empty list.
		return (List<String>) (this.userData == null ? null : this.userData.get("tokens"));
	}

	@SuppressWarnings("unchecked")
	public List<String> getTemprolesFromUserData() {
		return (List<String>) (this.userData == null ? null : this.userData.get("temproles"));
	}
}
