/*
 * Acts as a client-side trust service that forwards user key lookups over REST to a security
 * server and refuses or stubs out the other trust operations. getUserSharedKey and
 * getUserPublicKey each pick a REST client, build a URI under the server base, send a JSON GET and
 * read one string field from a 200 response. Any failure along the way, a non-200 status included,
 * reaches the caller as a UserServiceException. The server base is derived lazily from the
 * storehouse URL and cached in a field that both lookups share.
 */
package com.ibm.maestro.security.proxy;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.security.proxy.i18n.SecurityProxyMessageConstants;
import com.ibm.purescale.security.AbstractTrustService;
import com.ibm.purescale.security.StoreHouseHelper;
import com.ibm.purescale.security.UserServiceException;

import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientResponse;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;

public class TrustServiceDelegator extends AbstractTrustService {
    @SuppressWarnings("unused")
    static final long serialVersionUID = -3398468179935205057L;
    private static final String CLASS_NAME = TrustServiceDelegator.class.getName();
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME, SecurityProxyMessageConstants.TR_RESOURCE_BUNDLE);

    /**
     * Path segments appended to the server base: user "u1" gives <base>/sts/ts/users/u1 for the
     * public key, and <base>/sts/ts/users/u1/algorithm/<alg> for the shared key.
     */
    private static final String URI_ROOT = "sts";
    private static final String URI_SEG1 = "ts";
    private static final String URI_SEG2_USERS = "users";

    /**
     * Cached base URL, filled on first use by getSecurityServerURL; a null or empty value makes it
     * be computed again.
     */
    private String securityServerURL = null;


    /**
     * Issue a RSA token
     * @param userData
     * @return always null
     */
    public JSONObject issueUserRsaToken(JSONObject userData) {
        // Returns null without contacting the server.
        return null;
    }

    /**
     * This method is called by DS component manager when it is activated.
     *
     * @param ctx The component's context
     */
    protected void activate(ComponentContext ctx) throws InvalidSyntaxException {
    	// Activation only writes a trace entry; no state is set up here.
    	if (logger.isLoggable(Level.FINE)){
    		logger.logp(Level.FINE, CLASS_NAME, "activate", "");
    	}
    }

    /**
     * This method is called by DS component manager when it is de-activated
     */
    protected void deactivate(ComponentContext cxt) {
    	// Deactivation only traces, and there is nothing to release.
    	if (logger.isLoggable(Level.FINE)){
    		logger.logp(Level.FINE, CLASS_NAME, "deactivate", "");
    	}
    }


    @Override
    public synchronized void handleCertificate(String alias, Certificate cert) throws UserServiceException {

        // Certificates cannot be handled on this side, so every call logs and then throws this
        // message; synchronized lets only one caller at a time reach the throw.
        String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.TS_METHOD_INVOKED_IN_CLIENT, new Object[]{"handleCertificate"});
        if (logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "handleCertificate", msg);
        }
        throw new UserServiceException(msg);

    }

    @Override
    public String getUserSharedKey(String username, String algorithm)
            throws UserServiceException {
        String sharedKey = null;
        RestClientx client = null;

        try {

            // A current subject selects the no-argument getRestClient; without one,
            // getRestClient(null) is used.
            client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService.getRestClient(null);

            // This local variable shadows the field of the same name; getSecurityServerURL still
            // updates the field.
            String securityServerURL = getSecurityServerURL();
            // UriBuilder.segment encodes each value as a single segment, so a "/" in a username is
            // percent-encoded rather than adding another path level.
            String uri = UriBuilder.fromUri(securityServerURL).segment(
                    URI_ROOT, URI_SEG1, URI_SEG2_USERS, username, "algorithm", algorithm).build().toString();

            if (logger.isLoggable(Level.FINEST)) {
                String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.FORWARDING_REQUEST_TO,
                		                                                 new Object[]{"getUserSharedKey", "GET", uri});
                logger.logp(Level.FINEST, CLASS_NAME, "getUserSharedKey", msg);
            }

            ClientResponse resp = null;

            resp = client.resource(uri).accept("application/json").get();

            if (logger.isLoggable(Level.FINEST)) {
                // The body is read here only when FINEST is on; the message is rebuilt with just
                // the key set when the entity parses, so the key value itself does not reach the
                // log.
                JSONObject respJSON = resp.getEntity(JSONObject.class);
                String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.REST_SERVICE_RESPONSE,
                		                                                 new Object[]{resp.getStatusCode(), resp.getMessage(), respJSON});
                if (respJSON != null) {
                    msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.REST_SERVICE_RESPONSE,
                    		                                          new Object[]{resp.getStatusCode(), resp.getMessage(), respJSON.keySet()});
                }
                logger.logp(Level.FINEST, CLASS_NAME, "getUserSharedKey", msg);
            }

            // Any status other than exactly 200 (for example 204 or 404) fails. The exception
            // thrown here is caught by the catch below and rewrapped, so callers see the generic
            // message with this one as the cause.
            if (resp.getStatusCode()!= 200) {
                String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.REST_SERVICE_ERROR,
                		                                                 new Object[]{resp.getStatusCode(), resp.getMessage(), uri});
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "getUserSharedKey", msg);
                }

                throw new UserServiceException(msg);
            }

            JSONObject json = resp.getEntity(JSONObject.class);
            // A missing "sharedKey" field yields a null return. A non-string value raises
            // ClassCastException, which the catch below wraps.
            sharedKey = (String) json.get("sharedKey");
        } catch(Exception e) {
            String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.UNEXPECTED_EXCEPTION, null);
    		if (logger.isLoggable(Level.FINE)) {
    			logger.logp(Level.FINE, CLASS_NAME, "getUserSharedKey", msg, e);
    		}
            throw new UserServiceException(msg, e);
        } finally {
    		// client stays null if obtaining it threw, so close is skipped only in that case.
    		if (client != null){
    			client.close();
    		}
        }

        return sharedKey;
    }

    @Override
    public String getUserPublicKey(String username) throws UserServiceException {

        String publicKey = null;
        RestClientx client = null;

        try {

            // Same client choice as in getUserSharedKey, based on whether a current subject is
            // present.
            client = (SecurityContextHelper.getCurrentSubject() != null) ? commonService.getRestClient() : commonService.getRestClient(null);

            String securityServerURL = getSecurityServerURL();
            // No algorithm segments are added here, so the URI ends at the username.
            String uri = UriBuilder.fromUri(securityServerURL).segment(URI_ROOT, URI_SEG1, URI_SEG2_USERS, username).build().toString();

            if (logger.isLoggable(Level.FINEST)) {
                String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.FORWARDING_REQUEST_TO,
                                                                         new Object[]{"getUserPublicKey", "GET", uri});
                logger.logp(Level.FINEST, CLASS_NAME, "getUserPublicKey", msg);
            }

            ClientResponse resp = null;

            resp = client.resource(uri).accept("application/json").get();


            if (logger.isLoggable(Level.FINEST)) {
                JSONObject respJSON = resp.getEntity(JSONObject.class);
                String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.REST_SERVICE_RESPONSE,
                		                                                 new Object[]{resp.getStatusCode(), resp.getMessage(), respJSON});
                if (respJSON != null) {
                    msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.REST_SERVICE_RESPONSE,
                                                                      new Object[]{resp.getStatusCode(), resp.getMessage(), respJSON.keySet()});
                }
                logger.logp(Level.FINEST, CLASS_NAME, "getUserPublicKey", msg);
            }

            // As in getUserSharedKey, a status other than 200 is thrown and then rewrapped by the
            // catch below.
            if (resp.getStatusCode()!= 200) {
                String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.REST_SERVICE_ERROR,
                                                                         new Object[]{resp.getStatusCode(), resp.getMessage(), uri});
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "getUserPublicKey", msg);
                }

                throw new UserServiceException(msg);
            }

            JSONObject json = resp.getEntity(JSONObject.class);
            // A missing "publicKey" field returns null to the caller.
            publicKey = (String) json.get("publicKey");
        } catch(Exception e) {
            String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.UNEXPECTED_EXCEPTION, null);
            if (logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME, "getUserPublicKey", msg, e);
            }

            // The original exception travels as the cause, while the message stays generic.
            throw new UserServiceException(msg, e);
        } finally {
            if (client != null){
                client.close();
            }
        }

        return publicKey;
    }

    @Override
    public JSONObject getServerKeysAndToken(String serverUniqueID) {
        // No server keys are kept on this side, so this always returns null.
        return null;
    }

    /**
     * Ignores its arguments; nothing is stored.
     */
    @Override
    public void setServerKeysAndToken(String serverUniqueID, JSONObject keysAndToken) {
    }

    @Override
    public Certificate getCertificate(final String alias) throws UserServiceException {
        final String METHOD = "getCertificate";
        // Like handleCertificate, this logs and then always throws; no certificate is ever
        // returned.
        String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.TS_METHOD_INVOKED_IN_CLIENT, new Object[]{METHOD});
        if (logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
        }
        throw new UserServiceException(msg);
    }

    @Override
    public boolean validateTokenOwnership(JSONObject tokens, String text, String signature) {
        final String METHOD = "validateTokenOwnership";
        String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.TS_METHOD_INVOKED_IN_CLIENT, new Object[]{METHOD});
        if (logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
        }
        // Returns false after logging without inspecting tokens, text or signature, so no
        // ownership check can succeed here.
        return false;
    }

    private String getSecurityServerURL() {
        // Only a null or empty cached value triggers the derivation. The storehouse URL is cut
        // just before its last "storehouse", so "<prefix>storehouse/x" gives "<prefix>". A URL
        // without that word makes lastIndexOf return -1 and substring throw, and the calling
        // lookups wrap that in a UserServiceException.
        if(securityServerURL == null || securityServerURL.equals("")) {
            final String storehouseBaseURL = StoreHouseHelper.instance().getStoreHouseURL();
            securityServerURL = storehouseBaseURL.substring(0, storehouseBaseURL.lastIndexOf("storehouse"));
        }

        return securityServerURL;
    }

    @Override
    public JSONArray registerServers(String registrationID, JSONArray keys) throws UserServiceException {
        final String METHOD="registerServers";
        // Uses a different message key from the other refusals; like them, it logs at FINE and
        // then always throws.
        String msg = SecurityProxyMessageConstants.getNLSMessage(SecurityProxyMessageConstants.TS_METHOD_INVOKED_NOT_IN_SS, new Object[]{METHOD});

    	if (logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, METHOD, msg);
        }
    	throw new UserServiceException(msg);
    }

}
