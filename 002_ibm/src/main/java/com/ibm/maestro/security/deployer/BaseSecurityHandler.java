/*
 * Jetty constraint security handler that wraps each request in an audit event and lets holders of
 * one role pass web resource permission checks. The constructor copies a collector, an event
 * context helper, a global context and a server location from a services helper into fields, most
 * of them static and shared by every instance. It then decides from configuration and the server
 * name whether auditing is on. handle decides per request whether to audit, starts an event,
 * delegates to Jetty's constraint handling, marks the outcome in the event data map and records
 * the event in a finally block. The other overrides delegate to the base class, mostly adding
 * FINEST trace logging.
 */
package com.ibm.maestro.security.deployer;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.audit.collector.AbstractEventCollector;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.common.utils.EventContextHelper;
import com.ibm.purescale.security.internal.ServicesHelper;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * jetty security handler
 * 
 */
public class BaseSecurityHandler extends ConstraintSecurityHandler {      
	
  private ContextHandler contextHandler;
  private static final String CLASS_NAME = BaseSecurityHandler.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
  /**
   * These are static, so the last handler built with a services helper replaces them for every
   * earlier instance, and a handler made with the no-argument constructor relies on them.
   */
  private static ServicesHelper servicesHelper = null;
  private static GlobalContext globalContext;
  private static AbstractEventCollector collector = null;
  private static EventContextHelper eventContextHelper = null;
  private AlpineLocation alpineLocation;
  
  /**
   * Static and only ever cleared by the constructor, so once any instance turns auditing off it
   * stays off for all instances.
   */
  private static boolean isAudit = true;// whether audit events are recorded at all
  private static boolean restrictAuditByHTTPMethod = true; // do not audit HTTP queries
  private static boolean suppressRedundantAuditEvent = true; // do not audit Archiver
  private static String HTTP_GET =  "GET";
  private static String HTTP_HEAD =  "HEAD";
  private static String ARCHIVER_PATH = "event";
  
  /**
   * Missing collaborators disable auditing whatever the request. A null request is audited because
   * neither filter can inspect it. Example: POST /api/deploy is audited, but POST /api/event and
   * GET /api/deploy are not.
   */
  private static boolean isAudit(HttpServletRequest request) {
      if (!isAudit) return false;
      if (collector == null) return false;
	  if (eventContextHelper == null) return false;
	  
	  if (request == null) return true;
	  
	  if (suppressRedundantAuditEvent) {
		  String uri = request.getRequestURI();
		  // This is a path segment suffix match, so "/x/event" is skipped but "/prevent" is not.
		  if (uri.endsWith("/" + ARCHIVER_PATH)) return false;
	  }
	  if (restrictAuditByHTTPMethod) {
		  String temp = request.getMethod();
		  // Only GET and HEAD are excluded, and equals is case-sensitive.
		  if (temp.equals(HTTP_GET) || temp.equals(HTTP_HEAD)) return false;
	  }

	  return true;
  }
  /**
   * Creates a new security handler.
   */
  
  public BaseSecurityHandler() {
	  super();
  }

  public BaseSecurityHandler(ContextHandler cxtHandler, ServicesHelper svcHelper) {
	  super();
	  
	  contextHandler = cxtHandler;
	  servicesHelper = svcHelper;
	  // A null helper leaves the static collaborators as they were, possibly from another
	  // instance, rather than clearing them.
	  if (servicesHelper != null) {
		  collector = servicesHelper.getCollectorClient();
		  eventContextHelper = servicesHelper.getEventContextHelper();
		  globalContext = servicesHelper.getGlobalContext();
		  alpineLocation = servicesHelper.getAlpineLocation();
	  } else {
		  if (logger.isLoggable(Level.SEVERE)) { 
			  logger.logp(Level.SEVERE, CLASS_NAME, "BaseSecurityHandler", "Init failure"); 
		  }
	  }
	  
	  // Construction continues after this log, and isAudit(request) later returns false while the
	  // collector or event helper is null.
	  if (collector == null 	|| 
		  eventContextHelper == null	||
		  globalContext == null	||
		  alpineLocation == null) {
		  if (logger.isLoggable(Level.SEVERE)) { 
			  logger.logp(Level.SEVERE, CLASS_NAME, "BaseSecurityHandler", "Init failure" + 
					  ": collector null? "          + (collector == null) + 
					  " eventContextHelper == null? " + (eventContextHelper == null) +
					  " globalContext == null? "    + (globalContext == null) +
					  " alpineLocation == null? "   + (alpineLocation == null)); 
		  }
	  }

	  // retrieve the audit module configuration setting.
	  if(globalContext != null && alpineLocation != null) {
	      String auditFlag = (String)globalContext.get("/config/SecurityServices#Audit");
	      if (auditFlag != null) {
		      // parseBoolean treats only "true", in any letter case, as true. A value such as
		      // "yes" or "1" therefore turns auditing off, while an absent key leaves the current
		      // setting.
		      if(!Boolean.parseBoolean(auditFlag)) {
	    		  isAudit = false;
	    	  } 
	      } 
	      
	      if (isAudit) {
	    	  String servername = alpineLocation.getServerName();
	    	  // A server named exactly "agent" never audits; a compareTo result of zero means an
	    	  // exact, case-sensitive match.
	    	  if ("agent".compareTo(servername) == 0) {
	    		  isAudit = false;
	    	  } 
	    	  if (logger.isLoggable(Level.FINE)) {
	    		  logger.logp(Level.FINE, CLASS_NAME, "BaseSecurityHandler", "isAudit: " + isAudit + ", servername: " + servername);
	    	  }      	  
	      }
	      
	      if (logger.isLoggable(Level.FINE)) {
	    	  logger.logp(Level.FINE, CLASS_NAME, "BaseSecurityHandler", "isAudit: " + isAudit);
	      }
  	  } else {
  		 if (logger.isLoggable(Level.SEVERE)) { 
  			 logger.logp(Level.SEVERE, CLASS_NAME, "BaseSecurityHandler", "Init failure"); 
  		 }
  	   }
  }

  /**
   * Delegates to the base class, recording an audit event around the request.
   */
  
  @Override
  public void handle(String pathInContext, Request baseRequest,
                     HttpServletRequest request, HttpServletResponse response)
              throws IOException, ServletException {
    	  
      if (logger.isLoggable(Level.FINEST)) { 
    	  logger.logp(Level.FINEST, CLASS_NAME, "handle", "pathInContext = " + pathInContext);
	      logger.logp(Level.FINEST, CLASS_NAME, "handle", "baseRequest = " + baseRequest);
	      
	      if (baseRequest != null) {
	    	  logger.logp(Level.FINEST, CLASS_NAME, "handle", "dispatcherType = " + baseRequest.getDispatcherType() + 
	    			  			" realPath = "  + baseRequest.getRealPath(pathInContext));
	    	  logger.logp(Level.FINEST, CLASS_NAME, "handle", "contextPath = " + baseRequest.getContextPath() + 
		    			" pathInfo = "  + baseRequest.getPathInfo());
	      }
	      List<ConstraintMapping> mappings = super.getConstraintMappings();
	      if (mappings != null) {
	      	  for (ConstraintMapping mapping : mappings) {
	      		  if (mapping != null) {
	      			  logger.logp(Level.FINEST, CLASS_NAME, "handle", "constraintMappings getPathSpec = " + mapping.getPathSpec());
	      		  }
	      	  }
	      }
      }

	  String eventID = null;
	  Map additionalData = null;

  	  // Decided once, before delegation, so the start, outcome and record steps below all agree
  	  // for this request.
  	  boolean isAuditThisEvent = isAudit(request);

      try {
    	  // Retrieve the additional event data
    	  additionalData 						= EventContextHelper.getEventData();
    	  
		  if (isAuditThisEvent) {   	
    		  String ownerTypeID                = (String)globalContext.get("/config/SecurityServices#OWNER_TYPE_ID");
		      // The returned ID ties the later addEventData and recordEvent calls to this event.
		      eventID = collector.startEvent(ownerTypeID, request);
		  }

          // Jetty's constraint checks and the wrapped handler run here, and anything they throw is
          // caught below.
          super.handle(pathInContext, baseRequest, request, response); 
          
      } catch (Throwable e) {
    	  FFDCFilter.processException(
    			  e,
    			  CLASS_NAME,
    			  "174",
    			  this,
    			  new Object[] {pathInContext, baseRequest, request, response });
    	  if (logger.isLoggable(Level.SEVERE)) { 
    	      logger.logp(Level.SEVERE, CLASS_NAME, "handle", "Exception: " + e);
    	  }
    	  // This runs before the finally block, so "failure" goes in first and the later "success"
    	  // default is skipped. A value already in the map is kept in either case.
    	  if (isAuditThisEvent) {
    	      if (!additionalData.containsKey("event_outcome")) {   
    			  additionalData.put("event_outcome", "failure");
    		  }
    	  }
    	  // Checked exceptions are rethrown as their own types. Any other throwable, such as a
    	  // RuntimeException, is reported and logged but not rethrown, so handle returns normally.
    	  if (e instanceof IOException) throw (IOException) e;
    	  if (e instanceof ServletException) throw (ServletException) e;
      } finally {
		  if (isAuditThisEvent) {
			  try {
      	          if (!additionalData.containsKey("event_outcome")) {   
      				  additionalData.put("event_outcome", "success");
      			  }
      	          
      			  // Event data is attached before recordEvent, which records the event for this
      			  // ID.
      			  collector.addEventData(eventID, additionalData);
      			  
      			  collector.recordEvent(eventID);

      		  } catch (AuditEventException e) {
      			  FFDCFilter.processException(
      					  e,
      					  CLASS_NAME,
      					  "191",
      					  this,
      					  new Object[] {pathInContext, baseRequest, request, response });

      			  if (logger.isLoggable(Level.FINE)) { 
      				  logger.logp(Level.FINE, CLASS_NAME, "handle", "Unexpected exception while generating event record 10 ", e);
      			  }
      		  } catch (Throwable t) {	      
          			  FFDCFilter.processException(
          					t,
          					CLASS_NAME,
          					"194",
          					this,
          					new Object[] {pathInContext, baseRequest, request, response });
          			  if (logger.isLoggable(Level.FINE)) { 
          				  logger.logp(Level.FINE, CLASS_NAME, "handle", "Unexpected exception while generating event record 10.5 ", t);

          			  }
      		  } 	
		  }
      }   
  }
  
  /**
   * Checks the request for access to the resource by delegating to the base class.
   */
  @Override
  protected boolean checkSecurity(Request request) {
      boolean retVal = false;
	  
      // The base check runs first; the override only traces its result at FINEST.
      retVal = super.checkSecurity(request);
      
	  if (logger.isLoggable(Level.FINEST)) { 
		  logger.logp(Level.FINEST, CLASS_NAME, "checkSecurity", "request = " + request);

	      logger.logp(Level.FINEST, CLASS_NAME, "checkSecurity", " retVal = " + retVal);
	  }
	  
	  return retVal;
  }
  
  @Override
  protected Object prepareConstraintInfo(String pathInContext, Request request) {
	  Object retVal = null;
	  
	  // Delegates unchanged. The result is the constraint info that Jetty later passes to
	  // checkUserDataPermissions, isAuthMandatory and checkWebResourcePermissions.
	  retVal = super.prepareConstraintInfo(pathInContext, request);
	  
	  if (logger.isLoggable(Level.FINEST)) {
		  logger.logp(Level.FINEST, CLASS_NAME, "prepareConstraintInfo", "pathInContext = " + pathInContext);
		  logger.logp(Level.FINEST, CLASS_NAME, "prepareConstraintInfo", "retVal = " + retVal);
	  }
	  return retVal;
  }
  	
  @Override
  protected boolean checkUserDataPermissions(String pathInContext,
		Request request,
		Response response,
		Object constraintInfo)
                 throws IOException{
	  
      // Adds nothing to the base check.
      return super.checkUserDataPermissions(pathInContext, request, response, constraintInfo);
  }
   
  @Override
  protected boolean isAuthMandatory(
		  Request baseRequest,
		  Response base_response, 
		  Object constraintInfo) {
	  boolean retVal = false;
	  
      // The base class decides whether authentication is required for this request; the override
      // only traces the decision.
      retVal = super.isAuthMandatory(baseRequest, base_response, constraintInfo);
      
	  if (logger.isLoggable(Level.FINEST)) {
		  logger.logp(Level.FINEST, CLASS_NAME, "isAuthMandatory", "baseRequest = " + baseRequest);
		  logger.logp(Level.FINEST, CLASS_NAME, "isAuthMandatory", "constraintInfo = " + constraintInfo);

		  logger.logp(Level.FINEST, CLASS_NAME, "isAuthMandatory", "retVal = " + retVal);
	  }
	  return retVal;
  }
  
  @Override
  protected boolean checkWebResourcePermissions(String pathInContext,
		  Request request,
		  Response response,
		  Object constraintInfo,
		  UserIdentity userIdentity)
				  
				  throws IOException {
	  boolean retVal = false;
	  
	  // Holders of SUPER_USER pass without the base constraint check, whatever roles the path
	  // requires.
	  if (userIdentity.isUserInRole("SUPER_USER", null)) {
		  if (logger.isLoggable(Level.FINEST)) {
			  logger.logp(Level.FINEST, CLASS_NAME, "checkWebResourcePermissions", "authorized admin user");
		  }
		  retVal = true;
	  } else {
		  retVal = super.checkWebResourcePermissions(pathInContext, request, response, constraintInfo, userIdentity);
	  }
	  // Only a denial from the base check reaches this branch, because the SUPER_USER branch
	  // always allows. The denial is logged at FINE with the path, request, constraint info and
	  // identity.
	  if (!retVal) {
		  if (logger.isLoggable(Level.FINE)) {
			  logger.logp(Level.FINE, CLASS_NAME, "checkWebResourcePermissions", 
					  "returning false. pathInContext=" + pathInContext 
					  + ". request=" + request
					  + ". constraintInfo=" + constraintInfo
					  + ". userIdentity=" + userIdentity);
		  }
	  }
      return retVal;
  }

}
