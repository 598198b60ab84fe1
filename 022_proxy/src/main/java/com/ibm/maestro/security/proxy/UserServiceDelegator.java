/*
 * Maps user, group, role, profile and token operations of the user service onto HTTP calls against
 * a REST service whose paths all start with sts/tokens under the base URL from
 * getStoreHouseBaseURL. Each request method follows the same steps: log entry at FINEST or FINER,
 * build the URI with UriBuilder, pick a rest client from the inherited commonService depending on
 * whether a security subject is present, send the request, and close the client in a finally
 * block. In most methods only status 200 counts as success, and other statuses are turned into a
 * localized UserServiceException carrying that status code. checkGroupNameExists returns false and
 * getGroupID returns its input instead of throwing. The class keeps no per-call state: methods
 * share only static path constants, the logger and the inherited service and URL helpers. The
 * built-in Everyone group and its id g-0 are answered locally without a request.
 */
package com.ibm.maestro.security.proxy;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.purescale.security.AbstractUserService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.purescale.security.i18n.SecurityMessageConstants;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;

public class UserServiceDelegator extends AbstractUserService {

	/**
	 * Canonical class name passed as the source class to every logp, entering and exiting call
	 * below.
	 */
	private static final String CLASS_NAME = UserServiceDelegator.class.getCanonicalName();

	// Logger using the security message bundle
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	/**
	 * Path pieces joined by UriBuilder.segment; for example URI_ROOT, URI_SEG1, URI_SEG2_GROUPS
	 * and a group name g1 give {base}/sts/tokens/groups/g1.
	 */
	private static final String URI_ROOT = "sts";
	private static final String URI_SEG1 = "tokens";
	private static final String URI_SEG2_USERS = "users";
	private static final String URI_SEG2_GROUPS = "groups";
	private static final String URI_SEG2_ROLES = "roles";
	private static final String URI_SEG2_PROFILES = "profiles";
	
	/**
	 * Starts a matrix parameter appended as raw text after the built path, for example
	 * ;cursor=abc;fetchCount=25; the values are not encoded by this code.
	 */
	private static final String MATRIX_PARM_SEPARATOR = ";";
	/**
	 * Starts a query string; writeProfile uses this constant, while getGroupInfoLocal writes the
	 * literal question mark itself.
	 */
	private static final String QUERY_PARM_START_SEPARATOR = "?";

	static final long serialVersionUID = -2692418995123120337L;

    /**
     * {@inheritDoc}
     */
    public boolean checkGroupNameExists (String groupName) {
		// Answers existence with a HEAD request on the group's resource. Only status 200 gives
		// true, so 404, any other status and other 2xx codes all give false rather than an
		// exception.
		final String METHOD = "checkGroupNameExists";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, groupName);
		}

    	// The built-in group is matched case-insensitively and answered before any client is
    	// created, so "everyone" and "EVERYONE" both return true with no request.
    	if ("Everyone".equalsIgnoreCase(groupName)) {
    		return true;
    	}
    	
		// UriBuilder.segment encodes characters that are not allowed in a path segment, such as a
		// slash, so a group name cannot add path levels; the result is
		// {base}/sts/tokens/groups/{groupName}.
		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, groupName)
						.build()
						.toString();

		RestClientx client = null;
		
		// getRestClient() is used only when the current thread has a security subject; otherwise
		// getRestClient(null) is used. Every request method below repeats this choice.
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}

		try {
			ClientResponse resp = client.resource(uri).head();

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "response status" + resp.getStatusCode());
			}
			
			return resp.getStatusCode() == 200 ? true : false;
			
		} finally {
			// Runs on every exit from the try, including the return and any runtime exception
			// thrown by the request, so no client stays open.
			client.close();
		}
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createGroup(JSONObject groupData) throws UserServiceException {
		// POSTs the group JSON to the groups collection and returns the groupid field of the JSON
		// reply. The result is null if the reply has no groupid key.
		final String METHOD = "createGroup";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, groupData);
		}

		String groupID = null;

		String uri = UriBuilder
				.fromUri(getStoreHouseBaseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS)
				.build()
				.toString();

		RestClientx client = null;

		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			//return null credentials HTTP client
			client = this.commonService.getRestClient(null);
		}

		try {
			ClientResponse resp = client.resource(uri)
									    .accept(MediaType.APPLICATION_JSON)
					                    .contentType(MediaType.APPLICATION_JSON)
								        .post(groupData);

			// Only 200 counts as success; any other status, for example 201, is logged at FINE and
			// thrown as UserServiceException with that code, and the finally block closes the
			// client first.
			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), null});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}

				throw new UserServiceException(msg, resp.getStatusCode());
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "response status" + resp.getStatusCode());
			}

			JSONObject resultJSON = resp.getEntity(JSONObject.class);

			// A groupid that is present but is not a JSON string makes this cast throw
			// ClassCastException.
			groupID = (String) resultJSON.get("groupid");

		} finally {
			client.close();
		}

		return groupID;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void createUserData (JSONObject baseUserDataJSON) throws UserServiceException {
		// Sends the base user data by POST to users/data and returns nothing on success. No Accept
		// header is set because the reply body is never read.
		final String METHOD = "createGroup";
		
		if (logger.isLoggable(Level.FINEST)) {
			// Sensitive fields are removed only from the clone that goes to the log; the object
			// posted below is the argument itself.
			if (baseUserDataJSON != null) {
				JSONObject nonSensitiveJSON = (JSONObject)baseUserDataJSON.clone();
				removeSensitiveUserData(nonSensitiveJSON);

				logger.logp(Level.FINEST, 
						CLASS_NAME, 
						METHOD, 
						"baseUserDataJSON(sensitive data removed): " + nonSensitiveJSON);
			} else {
				logger.logp(Level.FINEST, CLASS_NAME, METHOD, "baseUserDataJSON: " + baseUserDataJSON);
			}
		}
		
		String uri = UriBuilder
				.fromUri(getStoreHouseBaseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2_USERS, "data")
				.build()
				.toString();
		
		RestClientx client = null;
		
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			//return null credentials HTTP client
			client = this.commonService.getRestClient(null);
		}
		
		try {
			ClientResponse resp = client
					.resource(uri)
				    .contentType(MediaType.APPLICATION_JSON)
			        .post(baseUserDataJSON);
			
			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), null});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				throw new UserServiceException(msg, resp.getStatusCode());
			}
		} finally {
			client.close();
		}
	}

	/**
	 * Fetches a token by GET on tokens/{uuid}/token, a path directly under tokens rather than
	 * under users, and returns the token field of the reply, or null if that key is absent.
	 */
	public String createUserRSAToken(String uuid) throws UserServiceException {
		final String METHOD = "createUserRSAToken";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, uuid);
		}

		String token = null;

		String uri = UriBuilder
				.fromUri(getStoreHouseBaseURL())
				.segment(URI_ROOT, URI_SEG1, uuid, "token")
				.build()
				.toString();

		RestClientx client = null;

		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			//return null credentials HTTP client
			client = this.commonService.getRestClient(null);
		}

		try {
			ClientResponse resp = client.resource(uri)
										.accept(MediaType.APPLICATION_JSON)
										.get();

			// The uuid is the third message argument, so failure logs name the user but never
			// contain a token.
			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), uuid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}

				throw new UserServiceException(msg, resp.getStatusCode());
			}

			JSONObject resultJSON = resp.getEntity(JSONObject.class);

			token = (String) resultJSON.get("token");

		} finally {
			client.close();
		}

		if (logger.isLoggable(Level.FINEST)) {
			// the token itself is not written to the log
			logger.exiting(CLASS_NAME, METHOD, token != null ? "****" : null);
		}

		return token;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean deleteGroup(String gid) throws UserServiceException {
		// Deletes a group and maps the outcome three ways: 200 gives true, 404 gives false because
		// the group was absent, and any other status throws UserServiceException with that code.
		final String METHOD = "deleteGroup";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, gid);
		}
		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, gid)
						.build()
						.toString();

		RestClientx client = null;
		
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}

		try {
			ClientResponse resp = client.resource(uri).delete();

			if (logger.isLoggable(Level.FINEST)) {
				logger.logp(Level.FINE, CLASS_NAME, METHOD, "response status" + resp.getStatusCode());
			}

			// Each branch returns or throws inside the try, so the finally block still closes the
			// client before control leaves.
			if (resp.getStatusCode() == 200) {
				return true;
			} else if (resp.getStatusCode() == 404) {
				// group does not exist
				return false;
			} else {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), gid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}

				throw new UserServiceException(msg, resp.getStatusCode());
			}
		} finally {
			client.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGroupID(String groupName) {
		// Resolves a group name to its id through GET groups/{name}/gid. A bad status never throws
		// UserServiceException here; the method falls back to returning the name it was given.
		final String METHOD = "getGroupID";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, groupName);
		}
		
		// The result starts as the name, so a non-200 reply leaves it unchanged; for example, a
		// 404 for "admins" returns "admins".
		String groupID = groupName;
		
		// Unlike checkGroupNameExists, this match is case-sensitive: only "Everyone" maps to the
		// fixed id g-0, which getGroupName maps back.
		if ("Everyone".equals(groupID)) {
			return "g-0";
		}

		String uri = UriBuilder
				.fromUri(getStoreHouseBaseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, groupName, "gid")
				.build()
				.toString();

		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
			ClientResponse resp = client
								.resource(uri)
								.accept(MediaType.APPLICATION_JSON)
									.get();

			if (resp.getStatusCode() == 200) {
				JSONObject resultJSON = resp.getEntity(JSONObject.class);

				// A 200 reply without a groupid key sets the result to null, not back to the name.
				groupID = (String) resultJSON.get("groupid");
			} else {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), groupName});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
			}
		} finally {
			client.close();
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(CLASS_NAME, METHOD, groupID);
		}
		
		return groupID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@FFDCIgnore (UserServiceException.class)
	public String getGroupName(String gid) throws UserServiceException {
		// Reverse of getGroupID through GET groups/{gid}/name, but here any non-200 status throws
		// UserServiceException instead of falling back to the input.
		final String METHOD = "getGroupName";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, gid);
		}
		
		String groupName = gid;
		
		// The fixed id g-0 is answered locally as Everyone with no request, matching the mapping
		// in getGroupID.
		if ("g-0".equals(gid)) {
			return "Everyone";
		}
		
		String uri = UriBuilder
				.fromUri(getStoreHouseBaseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, gid, "name")
				.build()
				.toString();

		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
			ClientResponse resp = client.resource(uri)
											.accept(MediaType.APPLICATION_JSON)
										    .get();

			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), gid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				throw new UserServiceException(msg, resp.getStatusCode());
			}
			
			JSONObject resultJSON = resp.getEntity(JSONObject.class);

			// A 200 reply without a groupname key returns null.
			groupName = (String) resultJSON.get("groupname");
			
		} finally {
			client.close();
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(CLASS_NAME, METHOD, groupName);
		}
		
		return groupName;
	}

	/**
	 * Returns one page of the groups assigned to a role as the reply JSON, unchanged. A null,
	 * empty or whitespace-only role is rejected with status 400 before any URI or client is built.
	 */
	@Override
	public JSONObject getRoleGroupMembers(String role, String cursor, String fetchCount) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, "getRoleGroupMembers", new Object[]{role, cursor, fetchCount});
		}
		
		if ((role == null) || role.trim().equals("")) {
			String msg = SecurityMessageConstants.getNLSMessage("ROLE_NOT_SPECIFIED", null);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getRoleGroupMembers", msg);
			}
			throw new UserServiceException(msg, 400);
		}
		
		JSONObject resultJSON = null;
		
	    String uri = UriBuilder
	    				.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_ROLES, role, "groups")
						.build()
						.toString();
	    
	    // cursor and fetchCount are optional strings, appended unencoded only when non-null; role
	    // r1 with cursor c9 and fetchCount 50 gives .../roles/r1/groups;cursor=c9;fetchCount=50.
	    if (cursor != null) {
	        uri += MATRIX_PARM_SEPARATOR + "cursor=" + cursor;
	    }
	    
	    if (fetchCount != null) {
	        uri += MATRIX_PARM_SEPARATOR + "fetchCount=" + fetchCount;
	    }
	    
	    //-----------------------------------------------------------------------
	    // Create rest client and retrieve the role's groups
	    //-----------------------------------------------------------------------
		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
	        ClientResponse resp = client.resource(uri)
	        							.accept(MediaType.APPLICATION_JSON)
	        							.get();
	        

	        if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {"getRoleGroupMembers", resp.getStatusCode(), role});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getRoleGroupMembers", msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
	        }
	        
	        resultJSON = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}
        
        return resultJSON;
	}

	/**
	 * Same role validation, paging and error handling as getRoleGroupMembers, but reads the users
	 * path of the role and returns that reply JSON.
	 */
	@Override
	public JSONObject getRoleUserMembers(String role, String cursor, String fetchCount) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, "getRoleGroupMembers", new Object[]{role, cursor, fetchCount});
		}
		
		if ((role == null) || role.trim().equals("")) {
			String msg = SecurityMessageConstants.getNLSMessage("ROLE_NOT_SPECIFIED", null);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getRoleGroupMembers", msg);
			}
			throw new UserServiceException(msg, 400);
		}
		
		JSONObject resultJSON = null;
		
	    String uri = UriBuilder
	    				.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_ROLES, role, URI_SEG2_USERS)
						.build()
						.toString();
	    
	    // With cursor null and fetchCount "10", only ;fetchCount=10 is added, giving
	    // .../roles/r1/users;fetchCount=10.
	    if (cursor != null) {
	        uri += MATRIX_PARM_SEPARATOR + "cursor=" + cursor;
	    }
	    
	    if (fetchCount != null) {
	        uri += MATRIX_PARM_SEPARATOR + "fetchCount=" + fetchCount;
	    }
	    
	    //-----------------------------------------------------------------------
	    // Create rest client and retrieve the role's users
	    //-----------------------------------------------------------------------
		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
	        ClientResponse resp = client.resource(uri)
	        							.accept(MediaType.APPLICATION_JSON)
	        							.get();
	        

	        if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {"getRoleGroupMembers", resp.getStatusCode(), role});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getRoleGroupMembers", msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
	        }
	        
	        resultJSON = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}
        
        return resultJSON;
	}

	/**
	 * @see com.ibm.purescale.security.AbstractUserService#listGroupMembers(java.lang.String, java.lang.String, int)
	 */
	@Override
	public Map<String, String> listGroupMembers(String gid, 
													 String cursor, 
													 int fetchCount) 
														throws UserServiceException {
		// Returns one page of a group's members as a map that generateMapFromJSONObject builds
		// from the reply; entry is logged at FINER rather than FINEST.
		final String METHOD = "listGroupMembers";
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD, new Object[]{gid, cursor, fetchCount});
		}
		
		Map<String, String> resultMap = null;
		
	    //-----------------------------------------------------------------------
	    // build rest URL with cursor and fetchCount
	    //-----------------------------------------------------------------------
		String uri = UriBuilder
					.fromUri(getStoreHouseBaseURL())
					.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, gid, "members")
					.build()
					.toString();

		// The cursor is optional, but the int fetchCount is always appended, even 0 or negative;
		// gid g-5, cursor null and fetchCount 20 give .../groups/g-5/members;fetchCount=20.
		if (cursor != null) {
		    uri += MATRIX_PARM_SEPARATOR + "cursor=" + cursor;      
		}
		uri += MATRIX_PARM_SEPARATOR + "fetchCount=" + (new Integer(fetchCount)).toString();
		
	    //-----------------------------------------------------------------------
	    // Create rest client and retrieve the group's members
	    //-----------------------------------------------------------------------
		RestClientx client = null;
		
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
	        ClientResponse resp = client.resource(uri)
	        							.accept(MediaType.APPLICATION_JSON)
	        							.get();
	        

	        if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), gid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
	        }

	        // The map is a TreeMap, so entries come back ordered by key whatever order the reply
	        // used.
	        resultMap = generateMapFromJSONObject(resp.getEntity(JSONObject.class));
		} finally {
			client.close();
		}

		return resultMap;
	}
	

	/**
	 * @see com.ibm.purescale.security.AbstractUserService#listGroups(java.lang.String, int)
	 */
	@Override
	public SortedMap<String, String> listGroups(String cursor, int fetchCount) throws UserServiceException {
		// Pages through the groups collection with the same cursor and fetchCount scheme as
		// listGroupMembers, returning a map sorted by key.
		final String METHOD = "listGroupMembers";
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD, new Object[]{cursor, fetchCount});
		}
		
		SortedMap<String, String> resultMap = null;
		
	    //-----------------------------------------------------------------------
	    // build rest URL with cursor and fetchCount
	    //-----------------------------------------------------------------------
		String uri = UriBuilder
					.fromUri(getStoreHouseBaseURL())
					.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS)
					.build()
					.toString();

		if (cursor != null) {
		    uri += MATRIX_PARM_SEPARATOR + "cursor=" + cursor;      
		}
		uri += MATRIX_PARM_SEPARATOR + "fetchCount=" + (new Integer(fetchCount)).toString();
		
	    //-----------------------------------------------------------------------
	    // Create rest client and retrieve the groups
	    //-----------------------------------------------------------------------
		RestClientx client = null;
		
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
	        ClientResponse resp = client.resource(uri)
	        							.accept(MediaType.APPLICATION_JSON)
	        							.get();

	        if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), null});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
	        }
	        
	        // This cast holds because generateMapFromJSONObject always returns a TreeMap,
	        // including the empty one for a null or empty reply.
	        resultMap = (SortedMap)generateMapFromJSONObject(resp.getEntity(JSONObject.class));
		} finally {
			client.close();
		}
		
		return resultMap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean updateGroup(String gid, JSONObject groupData) throws UserServiceException {
		// PUTs the group JSON to groups/{gid} and returns the boolean result field of the JSON
		// reply.
		final String METHOD = "updateGroup";

		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, new Object [] {gid, groupData});
		}
		
		// Build URL
		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, gid)
						.build()
						.toString();

		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uri: " + uri);
		}

		// create rest client
		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}

		try {
			// Call update group
			ClientResponse resp = client.resource(uri)
										    .accept(MediaType.APPLICATION_JSON)
										    .contentType(MediaType.APPLICATION_JSON)
										    .put(groupData);
		      
			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), gid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
			}
		      
			JSONObject resultJSON = resp.getEntity(JSONObject.class);
			// The value is cast to Boolean and unboxed for the return. A reply without a result
			// key therefore throws NullPointerException, and a non-boolean value throws
			// ClassCastException; the client is still closed.
			return (Boolean) resultJSON.get("result");
		} finally {
			client.close();
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject removeProfile(String uuid) throws UserServiceException {
		// Deletes the profile at profiles/{uuid} and returns the reply JSON. Unlike deleteGroup, a
		// 404 gets no special case and throws like any other non-200 status.
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, "removeProfile", uuid);
		}

		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_PROFILES, uuid)
						.build()
						.toString();
		
		// This empty object is never returned: success replaces it with the reply, and failure
		// throws.
		JSONObject result = new JSONObject();
		
		RestClientx client = null;
		
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		try {
			ClientResponse resp = client.resource(uri)
										.accept(MediaType.APPLICATION_JSON)
					                    .delete();

			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {"removeProfile", resp.getStatusCode(), uuid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "removeProfile", msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
			}

			result = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}
		
		return result;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject updateUser(String uuid, JSONObject newData) throws UserServiceException {
		// PUTs new user data to users/{uuid} and returns the reply JSON. Entry logging uses a
		// stripped clone, while the newData argument itself is what is sent.
		final String METHOD = "updateUser";
			
		if (logger.isLoggable(Level.FINEST)) {
			if (newData != null) {
				JSONObject nonSensitiveData = (JSONObject)newData.clone();
				removeSensitiveUserData(nonSensitiveData);
				logger.entering(CLASS_NAME, METHOD, new Object[]{uuid, nonSensitiveData});
			} else {
				logger.entering(CLASS_NAME, METHOD, new Object[]{uuid, newData});
			}
		}

		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_USERS, uuid)
						.build()
						.toString();
	    
	    //-----------------------------------------------------------------------
	    // Create rest client and send the user update
	    //-----------------------------------------------------------------------
	    RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		// Definitely assigned before the return, because every path through the try either assigns
		// it or throws.
		JSONObject response;
		try {
		    //call update user
		    ClientResponse resp = client.resource(uri)
										    .accept(MediaType.APPLICATION_JSON)
										    .contentType(MediaType.APPLICATION_JSON)
										    .put(newData);

		    if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), uuid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
		    }

		    response = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}
		
	    return response;
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject writeProfile(String uuid, JSONObject profile, String userToken) 	throws UserServiceException {

		// Stores a profile by PUT to profiles/{uuid}, the same resource removeProfile deletes, and
		// returns the reply JSON.
		if (logger.isLoggable(Level.FINEST)) {
			// the user token itself is not written to the log
			String maskedToken = userToken != null ? "****" : null;
			if (profile != null) {
				JSONObject nonSensitiveData = (JSONObject)profile.clone();
				removeSensitiveUserData(nonSensitiveData);
				logger.entering(CLASS_NAME, "writeProfile", new Object[]{uuid, nonSensitiveData, maskedToken});
			} else {
				logger.entering(CLASS_NAME, "writeProfile", new Object[]{uuid, profile, maskedToken});
			}
		}

		String uri = UriBuilder
				.fromUri(getStoreHouseBaseURL())
				.segment(URI_ROOT, URI_SEG1, URI_SEG2_PROFILES, uuid)
				.build()
				.toString();
		
	    // The token is URL-encoded as UTF-8 before it joins the query, so "a b+c" becomes
	    // ?token=a+b%2Bc; with a null token the URI has no query at all.
	    if (userToken != null) {
	        uri += QUERY_PARM_START_SEPARATOR + "token=" + URLEncoder.encode(userToken, StandardCharsets.UTF_8);
	    }
	    
		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		JSONObject response;
				
		try {
			ClientResponse resp = client.resource(uri)
					.accept(MediaType.APPLICATION_JSON)
                    .contentType(MediaType.APPLICATION_JSON)
					.put(profile);

			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {"writeProfile", resp.getStatusCode(), uuid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "writeProfile", msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
			}

			response = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}

		return response;
	}	

	/**
	 * @see com.ibm.purescale.security.AbstractUserService#getGroupInfoLocal(java.lang.String, boolean)
	 */
	@Override
	public JSONObject getGroupInfoLocal(String gid, boolean includeMembers) throws UserServiceException {
		// Reads one group from groups/{gid} and returns the reply JSON unchanged; any non-200
		// status throws with the gid in the message.
		final String METHOD = "getGroupInfoLocal";
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, METHOD, new Object[]{gid, includeMembers});
		}

		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_GROUPS, gid)
						.build()
						.toString();
		
		
		// The boolean is always appended in its string form, so the query is always present;
		// includeMembers true gives .../groups/g-5?members=true.
		uri += "?" + "members=" + includeMembers;
		
		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}
		
		JSONObject response;
		
		try {
			ClientResponse resp = client.resource(uri)
										.accept(MediaType.APPLICATION_JSON)
										.get();

		
			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {METHOD, resp.getStatusCode(), gid});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
			}
			
			response = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}

		return response;
	}
	
	/**
	 * PUT counterpart of createUserData on the same users/data path. As there, no reply body is
	 * read and only status 200 counts as success.
	 */
	public void replaceUserDataDetail(JSONObject userDataJSON) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			if (userDataJSON != null) {
				JSONObject nonSensitiveData = (JSONObject)userDataJSON.clone();
				removeSensitiveUserData(nonSensitiveData);
				logger.entering(CLASS_NAME, "replaceUserDataDetail", nonSensitiveData);
			} else {
				logger.entering(CLASS_NAME, "replaceUserDataDetail", userDataJSON);
			}
		}
		
		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_USERS, "data")
						.build()
						.toString();
		
		
		RestClientx client = null;
		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}


		try {
			ClientResponse resp = client
										.resource(uri)
										.contentType(MediaType.APPLICATION_JSON)
										.put(userDataJSON);

			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
																	new Object[] {"replaceUserDataDetail", resp.getStatusCode(), null});
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "replaceUserDataDetail", msg);
				}
				
				throw new UserServiceException(msg, resp.getStatusCode());
			}
		} finally {
			client.close();
		}
	}

	// GET /sts/tokens/users/{uuid}/data
	@Override
	public JSONObject getUserDataDetailWithProfile(String uuid) throws UserServiceException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(CLASS_NAME, "getUserDataDetailWithProfile", uuid);
		}

		String uri = UriBuilder
						.fromUri(getStoreHouseBaseURL())
						.segment(URI_ROOT, URI_SEG1, URI_SEG2_USERS, uuid, "data")
						.build()
						.toString();

		// Never returned as is: a 200 reply replaces it and any other status throws.
		JSONObject result = new JSONObject();

		RestClientx client = null;

		if (SecurityContextHelper.getCurrentSubject() != null) {
			client = this.commonService.getRestClient();
		} else {
			client = this.commonService.getRestClient(null);
		}

		try {
			ClientResponse resp = client.resource(uri)
										.accept(MediaType.APPLICATION_JSON)
					                    .get();

			if (resp.getStatusCode() != 200) {
				String msg = SecurityMessageConstants.getNLSMessage("ERROR_OCCURRED",
						new Object[] {"getUserDataDetailWithProfile", resp.getStatusCode(), uuid});

				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getUserDataDetailWithProfile", msg);
				}

				throw new UserServiceException(msg, resp.getStatusCode());
			}

			result = resp.getEntity(JSONObject.class);
		} finally {
			client.close();
		}

		return result;
	}

	// Copies the JSON object's entries into a sorted map
	private Map<String, String> generateMapFromJSONObject(JSONObject json) {
		Map<String, String> ret = new TreeMap<String, String>();

		// A null or empty object yields an empty TreeMap rather than null, so listGroups can still
		// cast the result and callers can iterate it without a null check.
		if (json == null || json.isEmpty()) {
			return ret;
		}
		
		for (Object name: json.keySet()) {
			// Each key and value is cast to String, so a value that is a number, boolean or nested
			// object throws ClassCastException; a null value is stored as null.
			ret.put((String)name, (String)json.get(name));
		}

		return ret;
	}
}
