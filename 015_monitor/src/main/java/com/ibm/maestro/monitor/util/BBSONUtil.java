/*
 * Wraps the HA manager bulletin board so that subjects, posts and subscriptions are created once
 * and then reused from two static maps. A caller first gets a SubjectInfo from createSubject, then
 * publishes through createPost or listens through subscribe. createSubject and createPost share
 * subjectsPosts, so a subject that either of them has seen is found again by name. Every method
 * returns null when the monitor agent has no agent service. When the bulletin board rejects a
 * call, the method records an FFDC entry, logs the error and returns null instead of throwing.
 */
package com.ibm.maestro.monitor.util;

import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.wsspi.hamanager.HAParameterRejectedException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardScope;
import com.ibm.wsspi.hamanager.bboard.DuplicatePostException;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectPost;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscription;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionEvents;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BBSONUtil {

	private static final String CLASS_NAME = BBSONUtil.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");
	/**
	 * Keys are the subjects handed out by createSubject or passed to createPost. The value stays
	 * null until a post has been created, so a null value means the subject is known but has no
	 * post yet.
	 */
	private static Map<SubjectInfo,SubjectPost> subjectsPosts = new HashMap<SubjectInfo,SubjectPost>();
	/**
	 * Holds one subscription for each distinct handler of a subject. A subject gets an entry only
	 * after its first subscription succeeds.
	 */
	private static Map<SubjectInfo,Map<SubjectSubscriptionEvents,SubjectSubscription>> subjectsSubscriptions = new HashMap<SubjectInfo,Map<SubjectSubscriptionEvents,SubjectSubscription>>();
	
	public static SubjectInfo createSubject(String subjectName) {
		SubjectInfo subject = null;
		// Without an agent service there is no bulletin board to reach, so nothing is created or
		// cached.
		if (MonitorAgent.instance().getAgentService() == null) {
			return null;
		}
		// Reuse an already created subject with the same name
		Iterator<SubjectInfo> iter = subjectsPosts.keySet().iterator();
		String sName = null;
		// Lookup is a linear scan by name, so asking for the same name twice returns the
		// SubjectInfo cached first instead of creating another one.
		while (iter.hasNext()) {
			 subject = iter.next();
			 sName = subject.getSubjectName();
			 if (sName.equals(subjectName)) {
				 return subject;
			 }
		}
		
		BulletinBoard bb = MonitorAgent.instance().getAgentService().getBulletinBoard();
		try {
			logger.logp(Level.INFO, CLASS_NAME, "createSubject", "CWZMO0900I", subjectName);
			subject =  bb.createSubject(BulletinBoardScope.getDefault(), subjectName);
		} catch (HAParameterRejectedException e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.BBSONUtil", "70", null,
		   			   new Object[] { subjectName });
			
			logger.logp(Level.SEVERE, CLASS_NAME, "createSubject", "CWZMO0901E", e);
			return null;
		}
		
		// The null value records the subject for later reuse by name and marks that no post exists
		// for it yet.
		subjectsPosts.put(subject, null);
		return subject;
	}
	
	public static SubjectPost createPost(SubjectInfo subject) {
		
		if (MonitorAgent.instance().getAgentService() == null) {
			return null;
		}
		SubjectPost post = null;
		// A cached post is returned as is. A null value, left by createSubject or by an earlier
		// failed attempt, falls through and a new post is requested.
		post = subjectsPosts.get(subject);
		if (post != null) {
			return post;
		}
			
		BulletinBoard bb = MonitorAgent.instance().getAgentService().getBulletinBoard();
		try {
			logger.logp(Level.INFO, CLASS_NAME, "createPost", "CWZMO0902I", subject);
			post =  bb.createPost(subject);
		} catch (HAParameterRejectedException e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.BBSONUtil", "96", null,
		   			   new Object[] { subject });
			
			logger.logp(Level.SEVERE, CLASS_NAME, "createPost", "CWZMO0903E", e);
		} catch (DuplicatePostException e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.BBSONUtil", "99", null,
		   			   new Object[] { subject });
			
			logger.logp(Level.SEVERE, CLASS_NAME, "createPost", "CWZMO0903E", e);
		}
		
		// After either caught exception, post is still null here, so null is stored and returned
		// and the next call for this subject tries again.
		subjectsPosts.put(subject, post);
		return post;
	}
	
	public static SubjectSubscription subscribe(SubjectInfo subject,
			SubjectSubscriptionEvents handler) {
		if (MonitorAgent.instance().getAgentService() == null) {
			return null;
		}
		BulletinBoard bb = MonitorAgent.instance().getAgentService().getBulletinBoard();
		SubjectSubscription subscription = null;
		// Null means no handler has yet been subscribed to this subject successfully.
		Map<SubjectSubscriptionEvents, SubjectSubscription> eventSubscription = subjectsSubscriptions.get(subject);
		try {
			if (eventSubscription == null) {
				logger.logp(Level.INFO, CLASS_NAME, "subscribe", "CWZMO0904I", subject);
				subscription = bb.subscribe(subject, handler);
				// The inner map is created only after bb.subscribe returns, so a rejected first
				// subscription leaves no entry for the subject.
				eventSubscription = new HashMap<SubjectSubscriptionEvents, SubjectSubscription>();
				eventSubscription.put(handler, subscription);
				subjectsSubscriptions.put(subject, eventSubscription);
			} else {
				// A handler already subscribed to this subject gets its existing subscription back
				// without a new bulletin board call. A different handler gets a subscription of
				// its own.
				subscription = eventSubscription.get(handler);
				if (subscription == null) {
					logger.logp(Level.INFO, CLASS_NAME, "subscribe", "CWZMO0905I", subject);
					subscription = bb.subscribe(subject, handler);
					eventSubscription.put(handler, subscription);
				}
			}
		} catch (HAParameterRejectedException e) {
			
			FFDCFilter.processException(e, 
		   			  "com.ibm.maestro.monitor.util.BBSONUtil", "138", null,
		   			   new Object[] { subject, handler });
			logger.logp(Level.SEVERE, CLASS_NAME, "subscribe", "CWZMO0906E", e);
		}
		
		// Null after a rejected call, so callers must check it before use.
		return subscription;
	}
}
