package com.ibm.purescale.security;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.websphere.context.GlobalContext;

import java.security.AccessControlException;
import java.security.cert.Certificate;

import javax.ws.rs.core.Response;

/**
 * Token ownership, keys, certificates, agent and deployment tokens, SSH keys and server
 * registration. Methods returning Response declare no checked exception, so their failures must be
 * carried in the response.
 */
public interface TrustService {
    
    /**
     * Fixed alias string, usable as certAlias for getCertificate and handleCertificate.
     */
    public static final String LDAPS_CERTIFICATE_ALIAS = "pureScaleLDAPSCert";
	
	/**
	 * The token validation for the token ownership
     * @param token
     * @param ownerPublicKey
     * @param ownerProcessTypeID
     * @return
     */
    public boolean        validateTokenOwnership(JSONObject token, String ownerPublicKey, String ownerProcessTypeID);
    
    /**
     * Declares no checked exception; failures must appear in the returned JSON or as unchecked
     * exceptions.
     */
    public JSONObject issueUserRsaToken(JSONObject requestData);
        
    /**
     * @param certAlias
     * @return the stored pureScale public certificate
     */
    public Certificate getCertificate(String certAlias) throws UserServiceException;
    
    /** 
     * @param certAlias
     * @param certificate
     * @throws UserServiceException
     */
    public void handleCertificate(String certAlias, Certificate certificate) throws UserServiceException;
    
    public String         getDeploymentKeyByType(String deploymentID, String processTypeID, String keyType);

    /**
     * Deployment public key interface with processTypeID specifies the token issuer.
     * @param deploymentID
     * @param procssTypeID
     * @return
	 * @throws UserServiceException 
     */
    public String         getDeploymentPublicKey(String deploymentID, String processTypeID) throws UserServiceException;
    
    /**
     * @param agentID
     * @param agentSalt
     * @param deploymentID
	 * @throws UserServiceException 
     */
    public String         getAgentToken(String agentID, String agentSalt, String deploymentID, String processTypeID) throws UserServiceException;
    
    /**
     * @param deploymentID
	 * @throws UserServiceException 
     */
    public String         getDeploymentInletToken(String deploymentID, String method, String processTypeID) throws UserServiceException;
    
    /**
     * @param userID
	 * @throws UserServiceException 
     */
    public JSONArray getSSHKeys(String userID) throws AccessControlException, UserServiceException;
    
    /**
     * @param userID
     * @param keyEntries
	 * @throws UserServiceException 
     */
    public void setSSHKeys(String userID, JSONArray keyEntries) throws AccessControlException, UserServiceException;
    
    /**
     * Get the userSharedKey of (userID, deploymentID)
     * @param userID
     * @param deploymentID
     * @return userSharedKey
	 * @throws UserServiceException 
     */
    public String         getUserSharedKey(String userID, String deploymentID) throws UserServiceException;

    /**
     * Get the public key of the user
     * @param userID
     * @return public key of the user
     */
    public String         getUserPublicKey(String userID) throws UserServiceException;
    
    /**
     * <p> Retrieve server keys and token for  server id</br>
     * <li> endorsingKeyID, currentPrivateKey, currentPublicKey , fallbackPrivateKey, fallbackPublicKey,token
     *
     * @param serverID
     *          id of the server
     *          
     * @return JSONObject
     *          containing keys and token for the server
     *          
     */
    public JSONObject getServerKeysAndToken(final String serverID);
    
    /**<p> Set server keys and token for  server id</br>
     * <li> endorsingKeyID, currentPrivateKey, currentPublicKey , fallbackPrivateKey, fallbackPublicKey,token
     *
     * @param serverID
     *          id of the server
     *          
     * @param keysAndToken
     *          JSONObject to set the deployment server keys and toke
     *          
     */
    public void   setServerKeysAndToken(final String serverID, final JSONObject keysAndToken);
    
    /**<p> Get public key for user/group id</br>
     *
     * @param userid
     *          id of the user
     *          
     * @return String[]
     *          public key data for the id
     *          
     */
    public String[] getPublicKeyForID(String userid, GlobalContext context);
    
    /**
     * Outcome is carried only by the Response status and body.
     */
    public Response getBootstrapDataInSteps(String uuid, String userName);

    /**
     * Issue a user secret token and return it to agents/TS.
     * @param deploymentUuid
     * @return
     */
    public Response getSecretToken(String deploymentUuid, String processRole);
    
    /**
     * Response variant; declares no checked exception.
     */
    public Response getAgentPublicKey(String agentUuid, String deploymentUuid);
    
    /**
     * Unlike the String-returning getAgentToken, this overload adds userName, returns a Response
     * and declares no UserServiceException.
     */
    public Response getAgentToken(String agentUuid, String agentSalt, String deploymentUuid, String userName, String processTypId);
    
    public Response requestSecurityToken(String paramStr, JSONObject requiment, String deploymentID);
    
    /**
     * @param deploymentUuid
     * @return
     */
    public Response getAgentCertificateAndSignature(String deploymentUuid);
    
    /**
     * Unlike the Response-returning operations, this one reports failure by throwing
     * UserServiceException.
     */
    public JSONArray registerServers(String deploymentId, JSONArray serverObjects) throws UserServiceException;
    
    public String getRootCACertificate();
    
}
