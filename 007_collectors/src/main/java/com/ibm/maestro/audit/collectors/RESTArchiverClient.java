/*
 * Sends one audit event record to an archiver REST endpoint derived from the storehouse URL,
 * implementing the archiver client that AbstractArchiverClient requires. postEvent reads shared
 * state from the AuditCollectorSC singleton: the common service, the global context, the
 * storehouse URL and the user service. It checks the owner type and the current security subject,
 * then builds a JSON body from the event ID and CSV record. getRoles and isAgentToken inspect the
 * subject's MaestroCredential private credentials to decide whether to skip the post, post as the
 * caller, or post under the server subject with role 14 added.
 */
package com.ibm.maestro.audit.collectors;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.audit.collector.AbstractArchiverClient;
import com.ibm.maestro.audit.exception.AuditEventException;
import com.ibm.maestro.audit.i18n.AuditMessageConstants;
import com.ibm.maestro.common.http.MaestroCredential;
import com.ibm.maestro.common.http.MaestroSecurityException;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.security.token.Token;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.CredentialExpiredException;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;

public class RESTArchiverClient extends AbstractArchiverClient
{
    private static final String CLASS_NAME = RESTArchiverClient.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.audit.i18n.auditmessages");
    /**
     * Path segments appended, in this order, to the trimmed storehouse base to form the event
     * endpoint.
     */
    private static String[] upload_path = { "audit", "archiver", "event" };
    static final long serialVersionUID = 6839241523310914238L;

    public RESTArchiverClient()
    {
    }

    /**
     * Returns true whenever it finishes without an exception, including the cases where nothing is
     * posted: owner type SH or TS, an agent sender, or no current subject. It throws
     * AuditEventException when the common service is unset, or when any step inside the try fails,
     * with the cause wrapped.
     */
    @Override
    public boolean postEvent(String eventID, String eventcsv) throws AuditEventException
    {
        // The REST client comes from the common service, so without it no post can be made, and
        // the method fails before reading any other state.
        if (AuditCollectorSC._instance.getCommonService() == null)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "postEvent", AuditMessageConstants.getNLSMessage("NOT_SET_COMMONSERVICE"));
            }
            throw new AuditEventException(AuditMessageConstants.getNLSMessage("NOT_SET_COMMONSERVICE"));
        }

        GlobalContext gc = AuditCollectorSC._instance.getGlobalContext();
        String ownerTypeID = (String) gc.get("/config/SecurityServices#OWNER_TYPE_ID");
        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, CLASS_NAME, "postEvent", "ownerTypeID = " + ownerTypeID);
        }
        // For owner type SH or TS the event is logged at SEVERE and dropped, yet the method still
        // reports success.
        if (ownerTypeID.equals("SH") || ownerTypeID.equals("TS"))
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "postEvent", "Invalid ownerTypeID");
            }
            return true;
        }

        try
        {
            // Get roles from the current user and then give the AUDIT_WRITER role to the user to post an event into the table
            // if he does not have appropriate role.

            Subject user = SecurityContextHelper.getCurrentSubject();

            // With no current subject nothing is sent; only a warning is logged and true is
            // returned.
            if (user != null)
            {
                JSONArray roles = getRoles(user);
                // A sender is skipped when its first Maestro credential marks it as an agent or
                // when its combined roles include role 12. In that case no REST client is taken
                // and nothing is posted.
                if (isAgentToken(user) || roles.contains(String.valueOf(12)))
                {
                    if (logger.isLoggable(Level.FINER))
                        logger.logp(Level.FINER, CLASS_NAME, "postEvent", "Sender = Agent and it should not be allowed now.");
                }
                else
                {
                    RestClientx restclientx = AuditCollectorSC._instance.getCommonService().getRestClient();
                    // The finally block closes the REST client after the post, whether or not the
                    // post succeeds.
                    try
                    {
                        String storehouse = AuditCollectorSC._instance.getStoreHouseURL();
                        // Strips a trailing storehouse segment so the endpoint is built from its
                        // parent. For example, a base ending in .../base/storehouse/ or
                        // .../base/storehouse becomes .../base/, and the segments below turn it
                        // into .../base/audit/archiver/event. A URL ending in neither form is used
                        // unchanged.
                        if (storehouse.endsWith("/storehouse/"))
                        {
                            storehouse = storehouse.substring(0, storehouse.lastIndexOf("storehouse/"));
                        }
                        else if (storehouse.endsWith("/storehouse"))
                        {
                            storehouse = storehouse.substring(0, storehouse.lastIndexOf("storehouse"));
                        }
                        UriBuilder storeHouseURIBuilder = UriBuilder.fromUri(storehouse).segment(upload_path[0], upload_path[1],
                            upload_path[2]);
                        String storeHouseEventURI = storeHouseURIBuilder.build().toString();
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.logp(Level.FINER, CLASS_NAME, "postEvent",
                                AuditMessageConstants.getNLSMessage("ARCHIVER_CLIENT_STOREHOUSE_URL", storeHouseEventURI));
                        }

                        final Resource resource = restclientx.resource(storeHouseEventURI).contentType("application/json")
                            .accept("application/json");

                        // The body carries two string fields, eventID and record, the latter
                        // holding the CSV text as given.
                        JSONObject eventdraft = new JSONObject();
                        eventdraft.put("eventID", eventID);
                        eventdraft.put("record", eventcsv);

                        // The anonymous action below captures this final reference to post the
                        // same body.
                        final JSONObject event = eventdraft;

                        ClientResponse cres = null;

                        // role 14 is AUDIT_WRITER
                        if (!roles.contains(String.valueOf(14)))
                        {
                            if (logger.isLoggable(Level.FINE))
                                logger.logp(Level.FINE, CLASS_NAME, "postEvent",
                                    "The current user does not have AUDIT_WRITER role. The user will be changed to server's.");

                            // From here the caller's roles are discarded: the post runs as the
                            // server subject, with the server's own roles plus role 14.
                            Subject svrsub = AuditCollectorSC._instance.getUserService().getServerSubject();

                            roles = getRoles(svrsub);

                            // The subject stack is inspected only for diagnostics; each getRoles
                            // call below logs that subject's roles at FINE, and its result is
                            // ignored. The dump runs whenever the stack size is other than one,
                            // including zero, where the loop does nothing.
                            List<Subject> subs = SecurityContextHelper.getAllSubjects();
                            if (logger.isLoggable(Level.FINE))
                                logger.logp(Level.FINE, CLASS_NAME, "postEvent", "Subject stack size = " + subs.size());
                            if (subs.size() != 1)
                            {
                                Iterator<Subject> ite = subs.iterator();
                                int i = 1;
                                while (ite.hasNext())
                                {
                                    if (logger.isLoggable(Level.FINE))
                                        logger.logp(Level.FINE, CLASS_NAME, "postEvent", "Role dump of subject stack #" + i);
                                    getRoles(ite.next());
                                    i++;
                                }
                            }

                            // Role 14 is added only if absent, so the server subject's post
                            // carries AUDIT_WRITER without a duplicate entry when the server
                            // already holds it.
                            if (!roles.contains(String.valueOf(14)))
                            {
                                roles.add(String.valueOf(14));
                                if (logger.isLoggable(Level.FINE))
                                    logger.logp(Level.FINE, CLASS_NAME, "postEvent", "Add AUDIT_WRITER role to post an event from agent.");
                            }

                            // runAs receives the server subject, the adjusted role list and the
                            // resource, and performs the action that posts the event under that
                            // identity.
                            cres = restclientx.runAs(svrsub, roles, resource, new PrivilegedExceptionAction<ClientResponse>()
                            {
                                static final long serialVersionUID = 5514095134387078678L;

                                @Override
                                public ClientResponse run() throws Exception
                                {
                                    return resource.post(event);
                                };
                            });
                        }
                        else
                        {
                            // A caller that already holds role 14 posts directly under its own
                            // identity, with no subject switch.
                            cres = resource.contentType("application/json").accept("application/json").post(event);
                        }

                        // The response is only logged; the method's result does not depend on its
                        // status.
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.logp(Level.FINER, CLASS_NAME, "postEvent",
                                AuditMessageConstants.getNLSMessage("ARCHIVER_CLIENT_POST_RESPONSE", cres.toString()));
                        }
                    }
                    finally
                    {
                        if (restclientx != null)
                        {
                            restclientx.close();
                        }
                    }
                }
            }
            else
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.logp(Level.WARNING, CLASS_NAME, "postEvent", "No current subject is set.");
            }

            return true;
        }
        catch (Exception e)
        {
            // Any failure inside the try, including one from runAs or the post itself, is logged
            // at SEVERE and rethrown wrapped in AuditEventException.
            if (logger.isLoggable(Level.SEVERE))
            {
                logger.logp(Level.SEVERE, CLASS_NAME, "postEvent", "Posting an event failure.", e);
            }
            throw new AuditEventException(e);
        }
    }

    /**
     * Looks only at the first MaestroCredential met while iterating the subject's private
     * credentials, and returns at once. It returns true if that credential's token type is agent,
     * or if its token is an RSAToken whose owning process ID is AGENT. Credentials of other
     * classes are passed over, and with no MaestroCredential the result is false. Which credential
     * counts as first follows the set's iteration order.
     */
    private boolean isAgentToken(Subject user) throws CredentialExpiredException, MaestroSecurityException
    {
        Set<Object> credentials = user.getPrivateCredentials();
        Iterator<Object> ite = credentials.iterator();
        boolean processOwnedByAgent = false;
        while (ite.hasNext())
        {
            Object credential = ite.next();
            if (credential instanceof MaestroCredential)
            {
                MaestroCredential maestroCred = (MaestroCredential) credential;
                Token token = maestroCred.getCredentialToken();
                // Non-RSA tokens leave processOwnedByAgent false, so only the token type can mark
                // them as agents.
                if (token instanceof RSAToken)
                {
                    if (!processOwnedByAgent)
                        processOwnedByAgent = ((RSAToken) token).getOwningProcessID().equals("AGENT");
                } else
                    if (logger.isLoggable(Level.FINE))
                        logger.logp(Level.FINE, CLASS_NAME, "isAgentToken",
                            "Token is not RSAToken but " + token.getClass().getName());

                String tokenType = token.getType();
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "isAgentToken", "tokentype = " + tokenType + ", isProcessOwnedByAgent = "
                        + processOwnedByAgent);
                // only the first Maestro credential decides
                return tokenType.equals("agent") || processOwnedByAgent;
            }
        }
        return false;
    }

    /**
     * Collects the roles of every MaestroCredential in the subject's private credentials into one
     * JSON array, in iteration order. Other credential classes are ignored, and a subject with
     * none yields an empty array. Callers compare entries as strings such as 12 or 14, and
     * postEvent may add to the returned array.
     */
    private JSONArray getRoles(Subject user) throws CredentialExpiredException, MaestroSecurityException
    {
        Set<Object> credentials = user.getPrivateCredentials();
        JSONArray roles = new JSONArray();
        Iterator<Object> ite = credentials.iterator();
        while (ite.hasNext())
        {
            Object credential = ite.next();
            if (credential instanceof MaestroCredential)
            {
                MaestroCredential maestroCred = (MaestroCredential) credential;
                ArrayList<String> rolesArray = maestroCred.getRoles();
                if (logger.isLoggable(Level.FINE))
                    logger.logp(Level.FINE, CLASS_NAME, "getRoles", "CredentialTokenType = " + maestroCred.getCredentialToken().getType());
                roles.addAll(rolesArray);
            }
        }
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "getRoles", "user = " + user + ", roles = " + roles);
        return roles;
    }

    /**
     * Always returns null, so callers must treat a null map as no utilization data.
     */
    @Override
    public Map<String, Object> getUtilization() throws AuditEventException
    {
        return null;
    }

}
