package com.ibm.maestro.monitor.collector.sender;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.util.BBSONUtil;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.wsspi.hamanager.HAParameterRejectedException;
import com.ibm.wsspi.hamanager.bboard.DuplicatePostException;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectPost;
import com.ibm.wsspi.hamanager.bboard.SubjectPostClosedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MetricSender posts metrics onto a bulletin board subject of the
 * HA manager.
 */
public class MetricSender {

	private static final String COPYRIGHT = 
		"(C) COPYRIGHT Northwind Systems Inc., 2010, 2011. All Rights Reserved. Licensed Materials - Property of Northwind. " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems Inc.";

	private static final String CLASS_NAME =
			MetricSender.class.getCanonicalName();
	private static final String SHORT_NAME = "MetricSender";
	/** Logger for the messages in the special translation property file */
	private static final Logger logger =
			Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

	/**
	 * Instance of the listener - which handles the negotiation between nodes on
	 * the cluster.
	 */
	private SubjectInfo subject = null;

	/**
	 * A channel to publish locally collected metrics, and read from other node on the cluster.
	 */
	private SubjectPost post = null;
	
	/**
	 * Status of the metric sender instance
	 */
	private volatile boolean isInit = false;

	static final long serialVersionUID = 7151246692618635166L;

	public MetricSender()
	{
		// Left empty
	}

	/**
	 * Creates the bulletin board subject and post, unless this sender is
	 * already initialized.
	 * 
	 * @param subjectName
	 *            the subject name
	 * 
	 * @throws HAParameterRejectedException
	 *             will be thrown if there is an issue with the negotiations
	 *             with the cluster software
	 * @throws DuplicatePostException
	 *             if the post cannot be created
	 */
	public synchronized void init(String subjectName) throws HAParameterRejectedException, DuplicatePostException
	{
		// init does nothing on an initialized sender, so calling it twice creates no second
		// subject or post.
		if (!isInit)
		{
			logger.logp(Level.INFO, CLASS_NAME, "init", "CWZMO0240I", SHORT_NAME);
			
			// The subject is created before the post because the post is made on it. If either
			// call throws, isInit stays false and a later init retries both.
			subject = BBSONUtil.createSubject(subjectName);
	        post = BBSONUtil.createPost(subject);

			// Set last, so post() treats the sender as ready only once both subject and post are
			// assigned.
			isInit = true;
		}
	}
	
	/**
	 * Posts the supplied JSONObject onto the Post object that will be
	 * monitored by remote listeners on the cluster.
	 * 
	 * @param data
	 *            the metric data to post
	 */
	@FFDCIgnore(IOException.class)
	public synchronized void post(JSONObject data) {
		ByteArrayOutputStream baos = null;
		
		// Posting before init or after shutdown logs an error and sends nothing; post() never
		// throws to its caller.
		if (isInit)
		{
			try
	        {
	        	// The data goes out as Java-serialized bytes. If serialization fails,
	        	// objecttoByteArray logs the error and returns null, and nothing is posted.
	        	byte[] bytes = objecttoByteArray(data);
	        	if (bytes != null)
	        	{
	        		post.updatePost(bytes);
	        	}
	        }
			catch (Exception e)
	        {
				// Any failure, including one from updatePost, is recorded by FFDC with the data,
				// logged, and not rethrown.
				FFDCFilter.processException(e, CLASS_NAME,
						"80", this, new Object[] { data });
				
	        	logger.logp(Level.SEVERE, CLASS_NAME, "post", "CWZMO0241E", e);
	        }
			finally
			{
				if (baos != null)
	        	{
	        		try
					{
	        			baos.close();
					}
	        		catch (IOException ioe)
					{
						// Left empty intentionally
					}
	        		baos = null;
	        	}
			}
		}
		else
		{
			logger.logp(Level.SEVERE, CLASS_NAME, "post", "CWZMO0242E", SHORT_NAME);
		}
	}

	/**
	 * Shutdown this MetricSender - closing down the bulletin board
	 * post and subject within the HAManager API.
	 */
	@FFDCIgnore(SubjectPostClosedException.class)
	public synchronized void shutdown() {
		if (isInit)
		{
			// Cleared first, so a post() that was waiting on this lock finds the sender closed and
			// does not use the post.
			isInit = false;
			logger.logp(Level.INFO, CLASS_NAME, "shutdown", "CWZMO0243I", SHORT_NAME);
			
			if (post != null) {
				try {
					// A post that is already closed is not an error; the references are still
					// cleared below.
					post.close();
				} catch (SubjectPostClosedException e) {
					// Nothing need to be done. Moving on.
				}
				post = null;
			}
			// After shutdown, init may be called again to create a new subject and post.
			subject = null;
		}
	}
	
	/**
	 * Serializes the given object; returns null if serialization fails.
	 */
	@FFDCIgnore(IOException.class)
	public byte[] objecttoByteArray(Object obj)
	{
		byte[] bytes = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		
	    // A NotSerializableException, for example one caused by a value inside obj, is an
	    // IOException, so it also yields null.
	    try
	    {
	        bos = new ByteArrayOutputStream();
	        oos = new ObjectOutputStream(bos);
	        oos.writeObject(obj);
	        // Flushed before toByteArray so buffered object data has reached bos.
	        oos.flush();
	        bytes = bos.toByteArray();
	    }
	    catch (IOException e)
	    {
	    	// bytes stays null
	    	logger.logp(Level.SEVERE, CLASS_NAME, "objecttoByteArray", "CWZMO0241E", e);
		}
	    finally
	    {
	    	if (oos != null)
	        {
	        	try
	        	{
	        		// Closing oos also closes bos; closing a ByteArrayOutputStream a second time
	        		// has no effect.
	        		oos.close();
	        	}
	        	catch (IOException ioe)
	        	{
	        		// Left empty intentionally.
	        	}
	        	oos = null;
	        }
	    	if (bos != null)
	        {
	        	try
	        	{
	        		bos.close();
	        	}
	        	catch (IOException ioe)
	        	{
	        		// Left empty intentionally.
	        	}
	        	bos = null;
	        }
	    }
	    
	    return bytes;
	}

}
