package com.ibm.maestro.common.http;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.services.internal.CommonServiceImpl;
import com.ibm.maestro.common.utils.CommonUtils;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.RestClient;

/**
 * JsonResource implements multi-threaded GET and PUT operations on a URI, using
 * the If-None-Match or If-Match HTTP headers to ensure consistency.
 * <p>
 * The getEntity or setEntity methods should be used in preference to the
 * RestClient methods whenever possible.  Such methods will automatically add  
 * the appropriate ETag headers needed for concurrency support.
 * <p>
 * The following code fragment demonstrates how a JsonResource could be used to protect
 * updates to an 'inputs' property of a Step.
 * <code><pre>
 *     URI stepUri = buildUri(); // http://server.example/rest/process/{id}/steps/{sid}
 *     RestClient client = new RestClient();
 *     boolean updated = new JsonResource(stepUri).setEntity(client, new ContentUpdater() {
 *          public JSONArtifact update(JSONArtifact step) {
 *              if ( step == null ) return null;
 *              JSONObject inputs = (JSONObject)((JSONObject)step).get("inputs");
 *              inputs.put("foo","bar"); 
 *              return step;
 *          }
 *     });
 * </pre></code>
 */
public class JsonResource {
	
	
	/** 
	 * Construct a JSON resource for the given URI.
	 * 
	 * By default, 15 repeats will be used for modifications.
	 * 
	 * @param uri The absolute URI for the resource
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JsonResource(URI uri) {
		// Fifteen attempts bound the retry loop in setEntity when concurrent writers keep causing
		// 412 responses.
		this(uri, 15);
	}
	
	/** 
	 * Construct a JSON resource for the given URI and maximum number of
	 * repeats for modifications.
	 * 
	 * @param uri The absolute URI for the resource
	 * @param maxRepeats The maximum number of attempts for a modification
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JsonResource(URI uri, int maxRepeats) {
		// A maxRepeats of zero or less makes every setEntity call fail with a 500 HttpException,
		// without calling the updater or sending a request.
		_uri = uri;
		_maxRepeats = maxRepeats;
	}
	
	/**
	 * Returns the URI for the resource.
	 * 
	 * @return The URI passed-in on the constructor
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public URI getUri() {
		return _uri; 
	}
	
	/**
	 * Returns the ETag for the resource, or null if it has not yet been established.
	 * 
	 * @return The ETag or null if it has not yet been established
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public String getETag() {
		return _etag;
	}
	
	/**
	 * Sets the maximum number of repeats used when trying to update a resource.
	 * 
	 * @param maxRepeats The maximum number of attempts for an operation
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public void setMaxRepeats(int maxRepeats) {
		_maxRepeats = maxRepeats;
	}
	
	/**
	 * Returns a deep-clone of the JSON entity that was retrieved by the most recent
	 * get/put operation, or null if the operation was unable to retrieve the entity
	 * (probably due to a 404 response).
	 * 
	 * @return A clone of the entity from the most recent get/put on this object
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	synchronized public JSONArtifact getEntity() {
		// Returns a deep copy so callers cannot alter the cached entity; null when nothing is
		// cached.
		return (JSONArtifact)cloneEntity(_entity);
	}

	/**
	 * Gets the JSON entity from the configured URI, using the client specified.  Every
	 * call to this method will affect a request to the URI; the entity from the previous
	 * call is cached if the ETag indicates that it has not been modified on the server
	 * and it is returned (or a clone is returned) instead of performing another 
	 * set of GET operations to re-retrieve the JSON entity.
	 * 
	 * <br>
	 * If the resource is locatable and the JSON parses correctly, the return value will 
	 * be the JSONArtifact parsed from the stream; otherwise, null will be returned.
	 * 
	 * @param client The client to use for the get operation
	 * 
	 * @return Either the JSONArtifact parsed from the stream, or null if the entity could not be obtained
	 * 
	 * @throws HttpException If a status code other than 200, 304, or 404 is encountered
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	synchronized public JSONArtifact getEntity(RestClient client) throws HttpException {
		ClientResponse response = null;
		int statusCode = 0;
		Exception error = null;
		
		try {
			String acceptableLanguage = null;
			GlobalContext gc = null;
			// The incoming request's Accept-Language, if any, is forwarded so the server answers
			// in the caller's locale. Without a service instance or global context, no such header
			// is sent.
			CommonServiceImpl csi = CommonServiceImpl.instance();
			if (csi != null) {
				gc = csi.getGlobalContext();
			}
			if (gc != null) {
				acceptableLanguage = (String)gc.get("/request/http/headers/in/Accept-Language");
			}
			// With no ETag yet, a plain GET is sent. Otherwise If-None-Match lets the server reply
			// 304, and the cached entity is reused.
			if (_etag == null) {
				if (acceptableLanguage == null) {
					response = client.resource(_uri).get();
				} else {
					response = client.resource(_uri).acceptLanguage(acceptableLanguage).get();
				}
			} else {
				if (acceptableLanguage == null) {
					response = client.resource(_uri).header("If-None-Match", _etag).get();
				} else {
					response = client.resource(_uri).header("If-None-Match", _etag).acceptLanguage(acceptableLanguage).get();
				}
			}
		} catch (ClientWebException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "111", this,
					new Object[] { client });
			ClientWebException cwe = e;
			// The exception's response, if any, supplies the status code below. Without one the
			// code stays 0 and ends in the unexpected-status branch.
			response = cwe.getResponse();
			error = cwe;
		} catch (ClientAuthenticationException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "114", this,
					new Object[] { client });
			ClientAuthenticationException cae = e;
			// No response is available here, so 401 is assumed.
			statusCode = 401;
			error = cae;
		} catch (ClientRuntimeException e) {
			FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "117", this,
					new Object[] { client });
			ClientRuntimeException cre = e;
			// Other client failures carry no response and are reported as 500.
			statusCode = 500;
			error = cre;
		}
		
		if (response != null) {
			statusCode = response.getStatusCode();
		}
		// Recorded before any branch can throw, so getLastStatusCode also reflects failed
		// requests.
		lastStatusCode = statusCode;
		
		if (statusCode == 404) {
			
			// A missing resource clears both cache and ETag, so the next PUT sends If-None-Match:
			// * and can only create.
			_entity = null;
			_etag = null;
			String msg = new StringBuilder("Resource not found at ").append(_uri).toString();
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getEntity", msg);
			
		} else if (statusCode == 200) {
			
			// The ETag and the entity are both replaced from this response.
			_etag = response.getHeaders().getFirst("ETag");
			try {
				_entity = JSON.parse(response.getEntity(InputStream.class)); 				
			} catch (IOException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "142", this,
						new Object[] { client });
				IOException x = e;
				logger.logp(Level.SEVERE, CLASS_NAME, "getEntity", "FAILED_TO_PARSE_GET_RESPONSE", 
						          new Object[] { _uri, x });
				// A body that is not valid JSON is reported as 500 even though 200 was received.
				throw new HttpException(500, 
						                CommonUtils.getMessageForRequestLocale("FAILED_TO_PARSE_GET_RESPONSE", _uri, x));
			}
			
		} else if (statusCode == 304) {
			
			// 304 leaves _entity and _etag unchanged; the cached copy is returned below.
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getEntity", 
						          new StringBuilder("Resource not modified: ").append(_uri).toString());
			
		} else {
			
			logger.logp(Level.SEVERE, CLASS_NAME, "getEntity", 
					          "UNEXPECTED_STATUS_CODE_FROM_GET", 
					          new Object[] { Integer.valueOf(statusCode), _uri, error });
			String msg = (error == null) ? CommonUtils.getMessageForRequestLocale(
					                         "UNEXPECTED_STATUS_CODE_FROM_GET_EXC", 
					                         Integer.valueOf(statusCode), _uri) 
								         : CommonUtils.getMessageForRequestLocale(
										     "UNEXPECTED_STATUS_CODE_FROM_GET", 
										     Integer.valueOf(statusCode), _uri, error);
			// Any other status, including 0, ends in an HttpException carrying that code, with the
			// caught exception, if any, as cause.
			throw new HttpException(statusCode, msg, error);
			
		}

		// Always a clone, so the caller, for example a ContentUpdater, may mutate the result
		// without touching the cache.
		return (JSONArtifact)cloneEntity(_entity);
	}

	
	/**
	 * Gets the JSON entity from the configured URI, using the client specified.  Every
	 * call to this method will affect a request to the URI; the entity from the previous
	 * call is cached if the ETag indicates that it has not been modified on the server
	 * and it is returned (or a clone is returned) instead of performing another 
	 * set of GET operations to re-retrieve the JSON entity.
	 * 
	 * <br>
	 * If the resource is locatable and the JSON parses correctly, the return value will
	 * be the JSONArtifact parsed from the stream; otherwise an HttpException is thrown.
	 * 
	 * @param client The client to use for the get operation
	 * 
	 * @return The JSON artifact parsed from the stream
	 * 
	 * @throws HttpException If a status code other than 200 or 304 is encountered
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public JSONArtifact getEntityOrFail(RestClient client) throws HttpException {
		
		JSONArtifact entity = getEntity(client);
		
		// A null entity means a 404 cleared the cache; it is turned into an HttpException with
		// status 404.
		if (entity == null) {
			
			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "getEntityOrFail", "RESOURCE_NOT_FOUND", 
						          new Object[] { _uri });
			throw new HttpException(404, 
					                CommonUtils.getMessageForRequestLocale(
					                        "RESOURCE_NOT_FOUND", _uri));
		}
		
		return entity;
	}
	
	/**
	 * Returns a clone of the entity provided.
	 * 
	 * @param src The entity to clone (a JSONObject or JSONArray), or any other object, in which 
	 *            case it is simply returned.  The clone is deep, and fully detached from the source.
	 *            
	 * @return The clone of the entity provided
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	private Object cloneEntity(Object src) {
		
		// Recurses through objects and arrays. Other values such as strings, numbers, booleans and
		// null are shared rather than copied.
		if (src instanceof JSONObject) {
			// deep clone a JSON object
			JSONObject jo = (JSONObject)src;
			JSONObject cjo = new JSONObject();
			for ( Map.Entry<String,Object> entry : (java.util.Set<Map.Entry<String,Object>>) jo.entrySet() )
				cjo.put(entry.getKey(), cloneEntity(entry.getValue()));
			return cjo;
		} else if (src instanceof JSONArray) {
			// deep clone a JSON array
			JSONArray ja = (JSONArray)src;
			JSONArray cja = new JSONArray(ja.size());
			for ( Object entry : ja ) {
				cja.add(cloneEntity(entry));
			}
			return cja;			
		} else {
			// anything else is immutable (String, Boolean, etc)
			return src;
		}
		
	}
	
	/**
	 * Sets the JSON entity at the configured URI, using the client specified.  Every
	 * call to this method will affect a request to the URI.
	 * <p>	
	 * The caller must supply an implementation of the ContentUpdater interface
	 * which will be called to update the JSONArtifact that is obtained from the
	 * URI with the current ETag.  If the update fails due to another thread having 
	 * changed the entity, the update method will be called again.  
	 * <p>
	 * For example, to update only the steps property in the entity:
	 * <code>
	 * 	JSONObject parent = new JSONObject();
	 * 	parent.put("steps", new JSONObject());
	 * 	boolean updated = new JsonResource(uri).setEntity(client, new ContentUpdater() {
	 * 	   public JSONArtifact update(JSONArtifact entity) {
	 * 			if ( entity == null ) return null;
	 * 			JSONObject obj = (JSONObject)entity;
	 *          obj.put("steps", parent.get("steps"));
	 *          return obj;
	 *     }});
	 *     </code>
	 *     
	 * @param client The REST client to use for the PUT operations
	 * 
	 * @param updater The update method supplied by the caller
	 * 
	 * @return True if the entity was updated; false if the updater declined the update
	 * 
	 * @throws HttpException If a status code other than 2xx or 412 is encountered
	 * 
	 * @see ContentUpdater
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	synchronized public boolean setEntity(RestClient client, ContentUpdater updater) throws HttpException {
		
		boolean isUpdated = false;
		
		// The updater starts from a copy of whatever is cached, which is null if no GET or PUT has
		// succeeded on this object yet.
		JSONArtifact entity = (JSONArtifact)cloneEntity(_entity);
		
		// Every pass, including one ending in 412, uses up a repeat, so at most _maxRepeats PUTs
		// are sent. With 15, the fifteenth 412 leads to the failure after the loop.
		for (int repeats = 0; (!isUpdated) && (repeats < _maxRepeats); repeats++) {
			
			try {
				entity = updater.update(entity);
			} catch (HttpException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "224", this,
						new Object[] { client, updater });
				HttpException x = e;
				logger.logp(Level.INFO, CLASS_NAME, "setEntity", 
						          "UPDATER_THREW_HTTPEXCEPTION", _uri);
				// Updater failures are never retried; the same exception propagates to the caller.
				throw x;
			}
			
			// Null from the updater cancels the whole operation, even after earlier 412 retries,
			// and nothing is written.
			if (entity == null)	{
				
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, "setEntity", 
							          "updater for {0} returned null; abort update.",
							          _uri);
				return false;
				
			}
			
			ClientResponse response = null;
			int statusCode = 0;
			
			try {
				String acceptableLanguage = null;
				GlobalContext gc = null;
				CommonServiceImpl csi = CommonServiceImpl.instance();
				if (csi != null) {
					gc = csi.getGlobalContext();
				}
				if (gc != null) {
					acceptableLanguage = (String)gc.get("/request/http/headers/in/Accept-Language");
				}
				
				if (_etag == null) {
					// Use If-None-Match: * to prevent overwriting a resource you did not get.
					if (acceptableLanguage == null) {
						response = client.resource(_uri).contentType("application/json")
								.header("If-None-Match", "*").put(entity);
					} else {
						response = client.resource(_uri).contentType("application/json")
								.header("If-None-Match", "*").acceptLanguage(acceptableLanguage).put(entity);
					}
				} else {
					// If-Match makes the server answer 412 when another writer has changed the
					// resource since this ETag was obtained.
					if (acceptableLanguage == null) {
						response = client.resource(_uri).contentType("application/json")
								.header("If-Match", _etag).put(entity);
					} else {
						response = client.resource(_uri).contentType("application/json")
								.header("If-Match", _etag).acceptLanguage(acceptableLanguage).put(entity);
					}
				}
				
			} catch (ClientAuthenticationException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "255", this,
						new Object[] { client, updater });
				statusCode = 401;
			} catch (ClientWebException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "257", this,
						new Object[] { client, updater });
				ClientWebException cwe = e;
				response = cwe.getResponse();
			} catch (ClientRuntimeException e) {
				FFDCFilter.processException(e, "com.ibm.maestro.common.http.JsonResource", "259", this,
						new Object[] { client, updater });
				statusCode = 500;
			}
			
			if (response != null) {
				statusCode = response.getStatusCode();
			}
			// Updated per attempt, so it holds the status of the last PUT, or of the GET made
			// after a 412.
			lastStatusCode = statusCode;
			
			if ((statusCode >= 200) && (statusCode < 300)) { 
			
				// The new ETag comes from the PUT response. The cache becomes a copy of what was
				// sent, so it stays independent of the updater's object.
				_etag = response.getHeaders().getFirst("ETag");
				_entity = (JSONArtifact)cloneEntity(entity);
				isUpdated = true;
				
			} else if (statusCode == 412) { // precondition failed
				
				// re-get the latest entity and let the updater try again
				
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME, "setEntity", 
							          "Resource previously changed at {0}; get latest entity.", 
							          _uri);
				
				// getEntity refreshes _etag and _entity. A 404 yields null, which the next updater
				// call receives, and an unexpected status throws and ends the loop.
				entity = getEntity(client);
				continue;
			} else { // some other failure
				
				logger.logp(Level.SEVERE, CLASS_NAME, "setEntity", "PUT_FAILED", 
						          new Object[] { _uri, Integer.valueOf(statusCode) });
				// Any status other than 2xx or 412 aborts at once, without retrying.
				throw new HttpException(statusCode, 
						                CommonUtils.getMessageForRequestLocale(
						                        "PUT_FAILED", _uri, Integer.valueOf(statusCode)));
			}
		}
		
		if (!isUpdated) {
			logger.logp(Level.SEVERE, CLASS_NAME, "setEntity", 
					          "FAILED_TO_UPDATE_WITHIN_REPEATS", 
					          new Object[] { _uri, Integer.valueOf(_maxRepeats) });
			// Running out of repeats is reported as 500. The cache then holds whatever the last
			// GET fetched.
			throw new HttpException(500, 
					CommonUtils.getMessageForRequestLocale(
							"FAILED_TO_UPDATE_WITHIN_REPEATS", _uri, Integer.valueOf(_maxRepeats)));
		}
		return true;
	}
	
	/**
	 * Returns last http status code used while performing a get() or put();
	 * or zero if neither has been performed using this object.
	 * 
	 * @return The last status code from the previous get or put operation
	 */
	@InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
	public int getLastStatusCode() {
		return lastStatusCode;
	}

	private static final String CLASS_NAME = JsonResource.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.common.i18n.commonmessages");
	
	private URI _uri;

	/**
	 * _etag and _entity change together on a successful GET or PUT and are both cleared by a 404.
	 * Access goes through the synchronized methods.
	 */
	private String _etag = null;

	private JSONArtifact _entity = null;

	private int _maxRepeats;

	/**
	 * Stays 0 until the first GET or PUT on this object.
	 */
	private int lastStatusCode = 0;

	static final long serialVersionUID = 4867672502856808584L;

}
