/*
 * Checks user credentials against a remote HTTP endpoint named by the "devCloudURL" component
 * property, sending HTTP Basic credentials and treating only a 200 response as success. activate
 * must run first to set providerURL, since authenticateDevCloud refuses to run without it.
 * createUser and authenticate decode the incoming password with XOREncoder and check it remotely.
 * On success, createUser hands the user to the inherited addUser, and authenticate returns the id
 * from getUniqueID. Password change and reset always throw.
 */
package com.ibm.purescale.security.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.utils.XOREncoder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.osgi.service.component.ComponentContext;

public class DevCloudUserRegistry extends com.ibm.purescale.security.AbstractUserRegistry
{
    private static final String CLASS_NAME = DevCloudUserRegistry.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
    private static final ResourceBundle bundle = logger.getResourceBundle();

    public static final String PROVIDER_URL = "devCloudURL";

    private String providerURL;

    protected void activate(ComponentContext context)
    {
        Dictionary<?,?> config = context.getProperties();
        // If the property is absent, providerURL stays null and every authenticateDevCloud call
        // throws until the component is configured.
        providerURL = (String) config.get(PROVIDER_URL);
    }
    
    /**
     * Return the name of the registry.
     */
    @Override
    public String getName()
    {
        return "DevCloudUserRegistry";
    }

    @Override
    public boolean changePassword(String uuid, String password) throws UserServiceException
    {
        throw new com.ibm.purescale.security.UserServiceException("Change Password is not allowed for DevCloud registry", HttpURLConnection.HTTP_INTERNAL_ERROR);
    }

    @Override
    public String createUser(String userid, String password) throws UserServiceException
    {
        // The stored JSON keeps the password as received, still encoded; only the decoded form
        // goes to the remote check.
        JSONObject newUser = new JSONObject();
        newUser.put("userid", userid);
        newUser.put("password", password);

        // addUser runs only after the remote endpoint accepts the credentials; otherwise a 403
        // UserServiceException is thrown.
        if(authenticateDevCloud(userid, XOREncoder.decode(password))) {
            return this.addUser(newUser);
        } else {
            throw new UserServiceException("Unable to authenticate user", HttpURLConnection.HTTP_FORBIDDEN);
        }
    }

    @Override
    public String authenticate(String userid, String password) throws UserServiceException
    {
        final String METHOD = "authenticate";
        password = XOREncoder.decode(password);
        // The uuid is looked up before the remote check, so the lookup happens even for rejected
        // logins; on success it is returned unchanged.
        String uuid = getUniqueID(userid);

        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "uuid: " + uuid);

        //If DevCloud accepts the userid & password then continue.
        if(authenticateDevCloud(userid,password)) {
            if (logger.isLoggable(Level.FINEST))
                logger.logp(Level.FINEST, CLASS_NAME, METHOD, "User found and password is correct.");
            return uuid;
        } else { 
            //Remote authentication rejected the user/password, return error.
            logger.logp(Level.INFO, CLASS_NAME, METHOD, "USERID_OR_PASSWORD_NOT_CORRECT", new Object[] {userid});
            // The bundle message is formatted with the userid as its only argument.
            String eMsg = bundle.getString("USERID_OR_PASSWORD_NOT_CORRECT");            
            throw new com.ibm.purescale.security.UserServiceException(MessageFormat.format(eMsg, userid), HttpURLConnection.HTTP_FORBIDDEN);	
        }
    }

    /**
     * Checks the credentials with a Basic authentication GET request to the configured DevCloud URL.
     */
    public boolean authenticateDevCloud(String user, String password) throws UserServiceException
    {
        final String METHOD = "authenticateDevCloud";
        // Null and empty values are both rejected here, before any network call, and this
        // exception is outside the try below, so it reaches the caller unwrapped.
        if ( providerURL == null || providerURL.length() == 0 ) { 
            throw new UserServiceException( "Missing configuration parameter - providerURL");
        }

        try {
            String userPWString = user + ":" + password;
            // Example: user "a" and password "b" give "a:b", which encodes to "YTpi"; getBytes
            // uses the platform default charset.
            String authentication = new String(Base64.encodeBase64(userPWString.getBytes()));

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            HttpURLConnection conn = getConnection(new URL(providerURL), "GET", authentication, headers);

            try {
                // getResponseCode sends the request; any status other than 200, including a
                // redirect, counts as failure.
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    if ( logger.isLoggable(Level.FINEST)) {
                        logger.logp(Level.FINEST, CLASS_NAME, METHOD, "DevCloud Authentication succeeded");
                    }
                    return true;
                } else {
                    if ( logger.isLoggable(Level.INFO)) {
                        logger.logp(Level.INFO, CLASS_NAME, METHOD, "DevCloud Authentication failed");							
                    }
                    return false;
                }
            } finally {
                // Runs on both the true and the false return, releasing the connection either way.
                conn.disconnect();
            }
        } catch (Exception e) {
            FFDCFilter.processException(e, DevCloudUserRegistry.class.getCanonicalName(), "147", this, new Object[] { user } );
            if ( logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, METHOD, "Error from DevCloud API request", e);
            }
            // Connection and I/O errors, including those from getConnection, are recorded with
            // FFDC and rethrown unchecked, so callers get neither false nor a
            // UserServiceException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Get HTTP connection to the DevCloud API end point
     *
     * @param url: request URL
     * @param method: request method
     * @param authentication: Base64 encoded user:password string
     * @param headers: request headers
     * @return HTTPUrlConnection object
     */
    private static HttpURLConnection getConnection(URL url, String method, String authentication,
            Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 300000 ms is 300 seconds, applied separately to connecting and to reading.
        conn.setConnectTimeout(300000);
        conn.setReadTimeout(300000);
        // With redirects off, a 3xx reply comes back as its own status and authenticateDevCloud
        // rejects it.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        // Caller headers are applied after this, so a caller-supplied Authorization entry would
        // replace the Basic header.
        conn.setRequestProperty("Authorization", "Basic " + authentication);

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    @Override
    public String resetPassword(String uuid) throws UserServiceException
    {
        throw new UserServiceException("Reset Password is not allowed for DevCloud registry", HttpURLConnection.HTTP_INTERNAL_ERROR);
    }
    
}
