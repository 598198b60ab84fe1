/*
 * Keeps a per-request stack of security Subjects and exposes it to a request context under the
 * zone name "security". init attaches the handler to the context and stores the id the context
 * returns, and get, put, list and delete then answer only calls carrying that stored id, giving
 * NO_VALUE or an empty list otherwise. put with path "subject" pushes onto the head of the list,
 * get "subject" reads the head and delete "subject" removes it, so the most recently put Subject
 * is the one read. deactivate clears the stored id.
 */
package com.ibm.purescale.security.internal;

import com.ibm.websphere.requestcontext.RequestContext;
import com.ibm.websphere.requestcontext.RequestZoneHandler;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * This class implements the RequestZoneHandler for the security zone.
 */
public class SecurityZoneHandler implements RequestZoneHandler {
    private static final String CLASS_NAME = SecurityZoneHandler.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

    private static final String ZONE_NAME = "security";

    private RequestContext reqContextSvc;

    /**
     * Head of the list is the newest Subject; put and delete change it while holding this
     * instance's lock.
     */
    private LinkedList<Subject> subjects = new LinkedList<Subject>();

    /**
     * Set from the value attach returns in init and cleared by deactivate; the id checks compare
     * it with !=, which compares Long references, not values.
     */
    private Long myId = null;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public SecurityZoneHandler() {
    }

    /**
     * Attaches this handler to the request context and records the id it was given.
     * 
     * @param reqContext The RequestContext service.
     * @return The id for the instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Long init(RequestContext reqContext) {
        final String METHOD = "init";
        reqContextSvc = reqContext;
        // The id returned by attach becomes the key that every later get, put, list and delete
        // call is checked against.
        setId(reqContextSvc.attach(this));
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Activated " + this);
        return getId();
    }

    /**
     * Traces the handler state if it was attached to a request context.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void finish() {
        final String METHOD = "finish";
        // Copied to a local so the null test and the logging see one reference; before init has
        // run nothing is logged.
        RequestContext svc = reqContextSvc;
        if (svc != null) {
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, toString());
        }
    }

    /**
     * Set the instance-specific id.
     * 
     * @param id The id for the instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setId(Long id) {
        final String METHOD = "setId";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "id: " + id);
        myId = id;
    }

    /**
     * Get the instance-specific id.
     * 
     * @return The id for the instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected Long getId() {
        final String METHOD = "getId";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "id: " + myId);
        return myId;
    }

    @Override
    public String toString() {
        // With no id yet and no Subjects this yields "SecurityZoneHandler, null, []".
        return new StringBuilder().append("SecurityZoneHandler, ").append(myId).append(", ").append(subjects)
                .toString();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getZoneName() {
        return ZONE_NAME;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void delete(Long id, String path) {
        final String METHOD = "delete";
        // Returns silently when the id is not the stored Long object.
        if (id != myId)
            return;
        if ("subject".equals(path)) {
            // Pops the Subject most recently added by put; LinkedList.removeFirst throws
            // NoSuchElementException when the list is empty. Any other path changes nothing but is
            // still logged.
            subjects.removeFirst();
        }
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Context delete; " + path);
    }

    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public <T> T get(Long id, String path) {
        final String METHOD = "get";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "id: " + id + ".  Path: " + path);
        // NO_VALUE is the answer for a non-matching id and for any path other than "subject" or
        // "subject/all".
        Object rc = RequestContext.NO_VALUE;

        if (id != myId)
            return (T) rc;
        if ("subject".equals(path)) {
            // peekFirst yields null, not NO_VALUE, when no Subject has been put.
            rc = subjects.peekFirst();
        } else if ("subject/all".equals(path)) {
            // A read-only view rather than a copy, so later put or delete calls show through it.
            rc = Collections.unmodifiableList(subjects);
        }

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Context get; " + path + "=" + rc);
        return (T) rc;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> list(Long id, String path) {
        final String METHOD = "list";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "id: " + id + ".  Path: " + path);

        if (id != myId)
            return Collections.emptyList();

        List<String> rc = new ArrayList<String>(20);
        // path must be non-null. An empty path and "subject" both give the one-entry list
        // ["subject"]; any other path gives an empty list.
        boolean listAll = (path.length() == 0);
        if (listAll) {
            rc.add("subject");
        }
        if (!listAll && path.equals("subject")) {
            rc.add("subject");
        }
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "Context list; [" + path + "] rc=" + rc.size());
        return rc;
    }

    @SuppressWarnings("unchecked")
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized <T, V> T put(Long id, String path, V value) {
        final String METHOD = "put";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "id: " + id + ".  Path: " + path + ". Value: " + value);
        Object rc = RequestContext.NO_VALUE;
        if (id != myId)
            return (T) rc;
        if ("subject".equals(path)) {
            // The cast throws ClassCastException for a non-Subject value. Other paths store
            // nothing, and the result is NO_VALUE on every path.
            subjects.addFirst((Subject)value);
        }
        return (T) rc;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void deactivate(Long id) {
        final String METHOD = "deactivate";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "id: " + id);
        if (id != myId)
            return;
        // After this the id handed out by init no longer matches, so data calls with it return
        // NO_VALUE or an empty list.
        myId = null;
    }
}
