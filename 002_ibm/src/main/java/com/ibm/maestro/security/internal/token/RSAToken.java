/*
 * Wraps a Base64-encoded JSON token whose "attributes" member is itself a JSON string, and parses
 * it once in the constructor into a mutable attribute map. String getters such as getId and
 * getName read that map through getAttribute. While parsing, the constructor flattens each array
 * under "authorizationAttributes" into a top-level attribute that holds the array's serialized
 * JSON text. It also widens the roles of a holder of role "1" through addRoles, computes the
 * absolute expiry, and rejects an expired token. Later calls such as addAttribute and addRoles
 * change only the map, while getBytes, toString and getAllAttributesAsString keep returning the
 * text decoded at construction.
 */
package com.ibm.maestro.security.internal.token;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.utils.RoleConstants;
import com.ibm.maestro.security.loginservice.MaestroCredentialImpl;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.security.token.Token;
import com.ibm.ws.security.token.TokenException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class RSAToken implements Token {

	private static final String CLASS_NAME = RSAToken.class.getCanonicalName();
	/**
	 * Messages TOKEN_EXPIRED and ERROR_PARSING_TOKEN are looked up in this logger's resource
	 * bundle when building exception text.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,	"com.ibm.purescale.security.i18n.securitymessages");
	private static final long DEFAULT_LIFE_TIME = 3600000;

	/**
	 * Holds the decoded JSON text, not the Base64 input; getBytes and toString are derived from
	 * it.
	 */
	private String token;
	/**
	 * Raw attributes text as received; it is not updated when attributesJSON is changed later.
	 */
	private String attributesString;
	/**
	 * Parsed attributes map that every attribute read and write goes through; the constructor's
	 * flattening and superuser steps already make it differ from attributesString.
	 */
	private JSONObject attributesJSON;
	private String signature;
	/**
	 * Absolute expiry in epoch milliseconds; 0 means the token carried no "expirationTime" and
	 * never expires.
	 */
	private long expirationTime = 0;

    static final long serialVersionUID = 1546426974439000127L;

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public RSAToken(String encodedToken) throws TokenException {
		final String METHOD = "RSAToken";
		// Both the Base64 input bytes and the decoded bytes use the platform default charset.
		this.token = new String(Base64.decodeBase64(encodedToken.getBytes()));
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Token decoded");
		try {
			JSONObject tokenJSON = JSONObject.parse(token);
			this.signature = (String) tokenJSON.get("signature");
			this.attributesString = (String) tokenJSON.get("attributes");
			// The "attributes" member is a JSON document stored as a string, so it needs a second
			// parse.
			this.attributesJSON = JSONObject.parse(attributesString);

			boolean isSuperUser = false;
			JSONObject authzAttributeJSON = (JSONObject) attributesJSON.get("authorizationAttributes");
			if (authzAttributeJSON != null) {
				Iterator authzAttrIterator = authzAttributeJSON.keySet().iterator();
				while (authzAttrIterator.hasNext()) {
					String key = (String) authzAttrIterator.next();
					JSONArray attr = (JSONArray) authzAttributeJSON.get(key);
					// check if the user has the "superuser" flag bit set
					if (("roles".equals(key)) && (attr != null) && (attr.contains(String.valueOf(1)))) {
						isSuperUser = true;
					}
					if (attr != null)
						attributesJSON.put(key, attr.serialize());
				}
			}
			// This must run after the loop, because addRoles parses the "roles" attribute as a
			// JSON string, and that string exists only once the loop has flattened it.
			if (isSuperUser) {
				ArrayList<String> allRoles = new ArrayList<String>();
				allRoles.add(String.valueOf(1));
				for (int role : RoleConstants.ALL) {
					allRoles.add(String.valueOf(role));
				}
				addRoles(allRoles);
			}

			if (attributesJSON.containsKey("expirationTime")) {
				// "AT" must be a String; if it is absent, Long.valueOf(null) throws
				// NumberFormatException, which the IOException handler below does not catch.
				String creationTimeAttribute = (String) attributesJSON.get("AT");
				long creationTime = Long.valueOf(creationTimeAttribute);
				String expirationTimeAttribute = String.valueOf(attributesJSON.get("expirationTime"));
				// The lifetime is relative to creation, e.g. AT "1000" and expirationTime 3600000
				// give an expiry of 3601000 ms since the epoch.
				expirationTime = Long.valueOf(expirationTimeAttribute) + creationTime;
			}

			// An expired token fails construction with error code 1, and the user id is placed
			// under EXPIRED_USER so the caller can tell whose token it was.
			if (this.isExpired()) {
				final String eMsg = MessageFormat.format(logger.getResourceBundle().getString("TOKEN_EXPIRED"), token);
				if (logger.isLoggable(Level.SEVERE))
					logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
				TokenException te = new TokenException(eMsg);
				te.setErrorCode(1);
				Map<String, String> userData = new HashMap<String, String>();
				userData.put("EXPIRED_USER", this.getId());
				te.setUserData(userData);
				throw te;
			}
		} catch (IOException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.internal.token.RSAToken", "129", this,
					new Object[] { encodedToken });
            IOException ioException = e;
			final String eMsg = MessageFormat.format(logger.getResourceBundle().getString("ERROR_PARSING_TOKEN"), token, ioException);
			if (logger.isLoggable(Level.SEVERE))
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, eMsg);
			// Parse failures leave as an unchecked RuntimeException, so a caller catching only
			// TokenException will not see them.
			throw new RuntimeException(eMsg);
		}
	}

	@Override
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public final boolean isValid() throws Exception {
		return false;
	}

	/**
	 * @return ID of the user who owns this token.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getId() {
		// Like the other named getters, this yields "" when the attribute is absent.
		return getAttribute("userID");
	}

	/**
	 * @return name of the user who owns this token.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getName() {
		return getAttribute("userName");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getType() {
		return getAttribute("type");
	}


	/**
	 * @return byte array representation of the token.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public byte[] getBytes() throws TokenException {
		// Encodes the decoded JSON with the platform default charset; later attribute changes are
		// not included.
		return token.getBytes();
	}

	/**
	 * @return expiration time of the token.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public long getExpiration() {
		return this.expirationTime;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public short getVersion() {
		return 0;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getOwningProcessID() {
		return getAttribute("ownerProcessTypeID");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getOwningProcessKeyID() {
		return getAttribute("ownerPublicKey");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getIssuerProcessID() {
		return getAttribute("issuerProcessTypeID");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getISSUERProcessKeyID() {
		return getAttribute("issuerPublicKey");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getDeploymentID() {
		return getAttribute("deploymentID");
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String[] getAttributes(String attributeName){
    	String[] attr;
		// Absent names give an empty array; present names give a one-element array holding the
		// value's toString, or null for a JSON null.
		if (attributesJSON.containsKey(attributeName))	{
			Object obj = attributesJSON.get(attributeName);
			attr = new String[] { (obj != null ? obj.toString() : null) };
		} else
    		attr = new String[] {};
		return attr;
	}

	/**
	 * Adds an attribute to the token.
	 *
	 * An existing attribute with the same name is replaced.
	 *
	 * @param name    name of the attribute.
	 * @param value   value of the attribute.
	 * @return        array containing the attribute value.
	 */
	@SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String[] addAttribute(String name, String value) {
		final String METHOD = "addAttribute";
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "add an attribute to the token: [" + name + "] = " + value);

		String val;
		// Only the parsed map changes; the token text and attributesString stay as decoded.
		attributesJSON.put(name, value);
		val = value;
		return new String[] { val };
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Enumeration<String> getAttributeNames(){
		final String METHOD = "getAttributeNames";
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "return token attribute keys");
		@SuppressWarnings("unchecked")
		Enumeration<String> attribEnum = Collections.enumeration(attributesJSON.keySet());
		return attribEnum;
	}

	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getSignature(){
		final String METHOD = "getSignature";
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "return token signature");
		return signature;
	}

	@SuppressWarnings("unchecked")
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getAttribute(String name) {
		final String METHOD = "getAttribute";
		// The result is "" when the name is absent and null when the name maps to a JSON null.
		String retVal = "";
		try {
			// if the map contains the attribute name, use it as the key to get an attribute value.
			// return the attribute value.
			if (attributesJSON.containsKey(name))
				retVal = (String) attributesJSON.get(name);
		}
		catch (RuntimeException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.internal.token.RSAToken", "237", this,
					new Object[] { name });
            RuntimeException runtimeException = e;
			if (logger.isLoggable(Level.SEVERE))
				logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "ERROR_RETRIEVING_ATTRIBUITE", new Object[] { name });
			// The original exception is rethrown after logging, so callers still see the
			// ClassCastException.
			throw runtimeException;
		}
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "attribute name and value: " + name + "=" + retVal);
		return retVal;
	}

	/**
	 * @return the decoded token string.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getToken()
	{
		return token;
	}

	/**
	 * Gets the attribute list
	 * @return attribute list
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONObject getAllAttributesAsJson() {
		return this.attributesJSON;
	}

	/**
	 * Gets the attribute string
	 * @return attribute string
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getAllAttributesAsString() {
		return this.attributesString;
	}

    /**
     * @return the roles as a list
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ArrayList<String> getRoles() {
		String rolesAttribute = "roles";

		// For example, a roles attribute holding ["2","3"] yields a list of "2" and "3", and an
		// absent one yields an empty list.
		return convertStringToArrayList(getAttribute(rolesAttribute));
	}

	/**
     * Add roles to an existing token
     * @param newRoles new role names
     * @return true if the roles were added
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean addRoles(ArrayList<String> newRoles) {
		final String METHOD = "addRoles";
		String roleAttribute = getAttribute("roles");
		try {
			// If parsing the current value fails, for example on text that is not a JSON array,
			// the catch below logs it and returns false before the map is changed.
			JSONArray array = JSONArray.parse(roleAttribute);
			if (logger.isLoggable(Level.FINEST))
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "new roles added to the token. new roles: " + newRoles);
			array.addAll(newRoles);
			// Stored as serialized text to match the flattened form that getRoles and toCredential
			// parse.
			attributesJSON.put("roles", array.serialize());
			return true;
		}
		catch (Exception e) {
			FFDCFilter.processException(e, "com.ibm.maestro.security.internal.token.RSAToken", "275", this,
					new Object[] { newRoles });
			Exception exception = e;
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "Unable to add roles: ", exception);
			return false;
		}
	}

	/**
     * @return the groups as a list
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public ArrayList<String> getGroups(){
		return convertStringToArrayList(getAttribute("groups"));
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public boolean isExpired() throws TokenException {
		final String METHOD = "isExpired";

		long expirationTime = getExpiration();
		boolean expired;
		// Zero is the sentinel left by the constructor when no "expirationTime" attribute exists.
		if (expirationTime == 0) {
            // expirationTime is not set.
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Expiration Time not set.  Not Expired");
            }
            expired = false;
        }
		else {
            Date d = new Date();
            Date expD;
            expD = new Date(expirationTime);
            // if the the current date is after the expiration date, the token is expired
            expired = d.after(expD);
            if (expired) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, METHOD, "The token has expired: Returning: true. current time = \"{0}\", expire time = \"{1}\"", new Object[] { new Date(System.currentTimeMillis()), expD });
                }
            }
        }

		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "exiting: " + expired);
		return expired;
	}

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Object clone() {
		return null;
	}

	@Override
	public String toString()
	{
		try {
			// Re-encoding the decoded text reproduces the original Base64 form, assuming the
			// default charset round-trips it; additions made through addAttribute or addRoles are
			// not reflected.
			return new String(Base64.encodeBase64(getBytes()));
		} catch (TokenException tk) {
			throw new RuntimeException(tk);
		}
	}

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public final MaestroCredential toCredential() {
		// generate MaestroCredential from the token attributes.
		final String METHOD = "toCredential";
		String uuid = getId();
		String userName = getName();
		String domain = getAttribute("DOMAIN");
		ArrayList<String> roles = convertStringToArrayList(getAttribute("roles"));
		ArrayList<String> groups = convertStringToArrayList(getAttribute("groups"));
		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, METHOD, "");
		// The credential receives this token and its encoded form, with domain taken from the
		// "DOMAIN" attribute.
		MaestroCredential mCred = new MaestroCredentialImpl(domain, userName, uuid, roles, groups, this, toString());
		return mCred;
	}

	/*
	 * convert a JSONArray string to ArrayList object.
	 */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected ArrayList<String> convertStringToArrayList(String jsonArrayString) {
    	final String METHOD = "convertStringToArrayList";
    	ArrayList<String> result = new ArrayList<>();

		// Null or empty input, which getAttribute returns for an absent attribute, yields an empty
		// list without parsing.
		if (jsonArrayString != null && !jsonArrayString.equals("")) {
			try {
				// Parse failures are only logged, so malformed text also yields the empty list.
				result = JSONArray.parse(jsonArrayString);
			} catch (IOException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.security.internal.token.RSAToken", "364", this,
						new Object[] { jsonArrayString });
			    IOException ioe = e;
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, METHOD, "Unable to process jsonarray string: " + jsonArrayString, ioe);
			}

		}
		if (logger.isLoggable(Level.FINEST))
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "input: " + jsonArrayString + ". result: " +  result);
    	return result;

    }

}
