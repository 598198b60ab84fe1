package com.ibm.maestro.ui.user;

import com.ibm.maestro.ui.user.util.SecurityUtils;
import com.ibm.maestro.util.DeploymentInletHelper;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.RSAToken;
import com.ibm.maestro.util.RSAUtils;
import com.ibm.maestro.util.TokenUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;

/**
 * User Service Provider for Deployment Inlet 
 */
public class DeploymentInletUserService implements UserService {
	
	private static final String CLASS_NAME = DeploymentInletUserService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");
	private static final Set<Principal> _EMPTY_SET = Collections.emptySet();
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.ui.user.i18n.messages.usermessages");

	/**
	 * Produces the set of principals associated with the specified user or group ID.
	 * 
	 * @param id
	 *            The user or group ID from which the principals are generated.
	 * @return A set containing a principal and all the groups in which the principal is a member.
	 */
	private Set<Principal> getPrincipals(String id) {
		Set<Principal> identities = new HashSet<Principal>();
		identities.add(new PrincipalImpl(id));
		identities.add(new GroupImpl("ALL_ACTIVATED_USERS"));
		return identities;
	}

	/**
	 * Retrieves the {@link Principal} and group entries for the specified user, assuming a current token exists.
	 * 
	 * @param userId
	 *            The user's ID for which to retrieve the {@link Principal}s. This is the same ID that was specified for usage in {@link #login(String, String)}.
	 * @return A set of the {@link Principal}s and groups for the specified user or an empty set if there is no current token.
	 */
	@Override
	public Set<Principal> getUser(String userId) throws UserServiceException {
		String token = TokenUtil.getCurrentToken();
		Set<Principal> principals = (token != null) ? getPrincipals(userId) : _EMPTY_SET;

		return principals;
	}

	/**
	 * Obtains a deployment inlet token from the agent token. See {@code UserService}.
	 * 
	 * @param name
	 *            - The user name. Only valid name is "cbadmin", in this case, generate the deployment inlet token from the request agent token
	 * @param password
	 *            - The user password. Must be null or empty
	 * @return The principals of the subject created from the deployment inlet token.
	 * @throws UserServiceException
	 *            If the login is not allowed, there is no current token or the token is invalid.
	 */
	public Set<Principal> login(String name, String password) throws UserServiceException {
		String username = null;
		if ("cbadmin".equals(name) && (password == null || password.isEmpty())) {
			String token = TokenUtil.getCurrentToken();
			if (token == null) {
				String errMsg = msgFormatter.getMessage("DI.No.Agent.Token");
				throw new UserServiceException(errMsg);
			}

			try {
				String newToken = DeploymentInletHelper.instance.requestDeploymentInletToken(token);
				RSAToken agentToken = new RSAToken(newToken);
				TokenUtil.setCurrentToken(newToken);
				// the user's roles, where RoleHelper reads them, and uuid and group ids, where the
				// session bindings find them
				List<Integer> roles = new ArrayList<Integer>();
				for (Object role : agentToken.getRoles()) {
					roles.add(Integer.valueOf(String.valueOf(role)));
				}
				GlobalContext.zput("/user/session#roles", roles);
				GlobalContext.zput("/user/session#uuid", agentToken.getId());
				GlobalContext.zput("/user/session#groups", agentToken.getGroups());
				return SecurityUtils.createSubjectfromRSAToken(agentToken).getPrincipals();
			} catch (Exception ex) {
				String errMsg = msgFormatter.getMessage("DI.Invalid.Agent.Token");
				throw new UserServiceException(errMsg, ex);
			}
		}

		String errMsg = msgFormatter.getMessage("DI.Login.Fail");
		throw new UserServiceException(errMsg);
	}

	private static RSAUtils rsaUtils = new RSAUtils();

	/**
	 * Validates the given encoded agent token.
	 * 
	 * @return The user name if the agent token is valid
	 */
	public static String validateAgentToken(String encodedToken) throws UserServiceException {
		String METHOD_NAME = "validateAgentToken";
		RSAToken agentToken = null;
		try {
			agentToken = new RSAToken(encodedToken);
		} catch (Exception ex) {
			String errMsg = msgFormatter.getMessage("DI.Invalid.Agent.Token");
			throw new UserServiceException(errMsg, ex);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Start to verify the signature...");
		}

		String signature = agentToken.getSignature();
		String tokenAttributes = agentToken.getAllAttributesAsString();
		String deploymentID = agentToken.getAttribute("DEPLOYMENT_ID");
		String configDeploymentID = DeploymentInletHelper.instance.getDeploymentID();

		if (deploymentID == null || !deploymentID.equals(configDeploymentID)) {
			String errMsg = msgFormatter.getMessage("DI.Invalid.Deployment.ID", deploymentID);
			logger.logp(Level.WARNING, CLASS_NAME, METHOD_NAME, errMsg);
			throw new UserServiceException(errMsg);
		}

		String publicKey = DeploymentInletHelper.instance.getAgentPublicKey();

		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, METHOD_NAME, "Final PublicKey: " + publicKey);
		}

		boolean signatureVerified = rsaUtils.verifySignature(tokenAttributes, signature, publicKey);
		if (!signatureVerified) {
			String errMsg = msgFormatter.getMessage("DI.Signature.Verification.Fail");
			throw new UserServiceException(errMsg);
		}

		if (agentToken.isExpired()) {
			String errMsg = msgFormatter.getMessage("DI.Agent.Token.Expired");
			throw new UserServiceException(errMsg);
		}

		String userName = agentToken.getAttribute("USER_NAME");

		return userName;
	}
}
