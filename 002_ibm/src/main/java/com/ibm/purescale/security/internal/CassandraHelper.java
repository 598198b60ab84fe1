package com.ibm.purescale.security.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.storehouse.admin.LocalDatabaseAccess;
import com.ibm.purescale.security.Constants;
import com.ibm.purescale.security.Feedback;
import com.ibm.ws.ffdc.FFDCFilter;

import java.net.HttpURLConnection;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class CassandraHelper
{
	private static final String CLASS_NAME = CassandraHelper.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

	private ServiceReference localCassandraAccessRef;
	private Object localCassandraAccessObj;
	private ComponentContext context;

	private static CassandraHelper _instance;

	public static CassandraHelper instance()
	{
		if (_instance == null && logger.isLoggable(Level.FINEST))
		{
			logger.logp(Level.FINEST, CLASS_NAME, "instance", "null instance.");
		}
		return _instance;
	}

	protected void activate(ComponentContext ctx) throws Exception {
		_instance = this;
		context = ctx;
		
		// Query the framework to get local cassandra access bundle reference.
		if (localCassandraAccessRef != null) {
			// Get the localDatabaseAccess object.
			this.localCassandraAccessObj = ctx.locateService("LocalDatabaseAccess", localCassandraAccessRef);
		}
	}

    protected void deactivate(ComponentContext ctx) 
    { 
    }

	protected void setLocalDatabaseAccess(ServiceReference cassRef)
	{
		this.localCassandraAccessRef = cassRef;
	}

	protected void unsetLocalDatabaseAccess(ServiceReference cassRef)
	{
		if((this.localCassandraAccessRef == cassRef) && (this.localCassandraAccessRef != null))
		{
			context.getBundleContext().ungetService(this.localCassandraAccessRef);
			this.localCassandraAccessRef = null;
		}
	}

	/**
	 * Fetches the values of the given secondary index from the storehouse.
	 * For the "ISecurityMembership" index all pages are fetched; for other indexes only one page.
	 * @param indexName
	 * @param key
	 * @param cursor The cursor used to do a partial fetch data page. 
	 * @param fetchCount The number of columns to fetch, < 1 uses the default page size and > 500 is fetched in pages of 500.
	 * @param getSortedResult If indexName = ISecurityMembership and this is true, the entries are returned in a JSONArray under the key "sorted".
	 * @return Feedback with status 200 and the entries as result, 404 and an empty JSONObject if nothing is found, or 500 and the error message on failure.
	 */
	public Feedback getCassandraIndexFromStoreHouse(String indexName, String key, String cursor, int fetchCount, boolean getSortedResult) {
		if ( logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getCassandraIndexFromStoreHouse", 
					"indexName: " + indexName + ". keyName: " + key + ". cursor:" + cursor + ". fetchCount: " + fetchCount + ". getSortedResult: " + getSortedResult);
		}
				
		Feedback feedback = new Feedback(); 
		
		LocalDatabaseAccess localCassandraAccess = (LocalDatabaseAccess)this.localCassandraAccessObj;
		try {				
			SortedMap<String, String> fullMap = new TreeMap<String, String>();
			if("ISecurityMembership".equals(indexName)) { 
				/* Get the complete list, including all the pages.
				 * If fetchCount is not above the limit, then we will get up to limit columns, but
				 * if fetchCount > limit, then we are going to break the request into a set
				 * of calls of 500
				 */
				String tmpCursor = cursor; // get the first page
				int singleCount = 0;
				while ( true ) { 
					SortedMap<String, String> partMap = localCassandraAccess.get(indexName, key, tmpCursor, fetchCount );
					if ( partMap == null ) { 
						break;
					}
					singleCount = partMap.size();
					if ( singleCount <= 0 ) { 
						break;
					}
					fullMap.putAll(partMap);
					tmpCursor = partMap.lastKey();
					if ( logger.isLoggable(Level.FINEST)) {
						logger.logp(Level.FINEST, CLASS_NAME, "getCassandraIndexFromStoreHouse", "tmpCursor: " + tmpCursor);
					}	
					if ( fetchCount < 1 ) { 
						if ( singleCount < Constants.CASSANDRA_MAX_FETCH_COUNT) { 
							break;
						}
					} else if ( fetchCount <= Constants.CASSANDRA_MAX_FETCH_COUNT ) { 
						break;
					} else if ( fetchCount > Constants.CASSANDRA_MAX_FETCH_COUNT) { 
						if ( singleCount == Constants.CASSANDRA_MAX_FETCH_COUNT ) { 
							fetchCount -= Constants.CASSANDRA_MAX_FETCH_COUNT;
						} else { 
							break;
						}
					}
				}
			} else { 
				/** Get only one page for all other indexes */
				fullMap = localCassandraAccess.get(indexName, key, cursor, -1);
			}
			if (fullMap != null && !fullMap.isEmpty()) {
				JSONObject resultJSON = new JSONObject();
				if("ISecurityMembership".equals(indexName) && getSortedResult ) { 
					JSONArray sortedJSONArray = new JSONArray();
				
					for (String key1: fullMap.keySet()){
						JSONObject element = new JSONObject();
						element.put(key1, fullMap.get(key1));
						sortedJSONArray.add(element);
					}
								
					resultJSON.put("sorted", sortedJSONArray);
				} else {
					resultJSON.putAll(fullMap);
				}
				feedback.setResult(resultJSON);
				feedback.setStatus(HttpURLConnection.HTTP_OK);
			} else {
				feedback.setResult(new JSONObject());
				feedback.setStatus(HttpURLConnection.HTTP_NOT_FOUND); // set status to 404
				if ( logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getCassandraIndexFromStoreHouse","Not found. Returning empty JSONONbject. indexName=" + indexName + ". keyName=" + key + ". cursor=" + cursor +  ". fetchCount=" + fetchCount + ". getSortedResult=" + getSortedResult);
				}
			}
		} catch (Exception e) {
			FFDCFilter.processException(e, CassandraHelper.class.getCanonicalName(), "165", this, new Object[]{indexName, key, cursor, fetchCount, getSortedResult });
			feedback.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
			feedback.setError(e.getMessage());
			if ( logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "getCassandraIndexFromStoreHouse", "indexName=" + indexName + ". keyName=" + key + ". cursor=" + cursor + ". fetchCount=" + fetchCount + ". getSortedResult=" + getSortedResult, e);
			}			
		}
		if ( logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "getCassandraIndexFromStoreHouse", "feedback=" + feedback);
		}	
		return feedback;
	}
}
