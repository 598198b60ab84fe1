/*
 * Builds JAAS subjects from RSA tokens and checks a token's signature over its dated user data.
 * verifyToken returns nothing and signals failure only by throwing, so a normal return means the
 * check passed.
 */
package com.ibm.maestro.ui.user.util;

import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.RSAToken;
import com.ibm.maestro.util.RSAUtils;

import java.security.Principal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.security.PrincipalImpl;
import zero.core.security.userservice.UserServiceException;

public class SecurityUtils {
	
	private static final String CLASS_NAME = SecurityUtils.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.ui.user.i18n.messages.usermessages");
	
	public static Subject createSubjectfromRSAToken(RSAToken token){
		String METHOD = "createSubjectfromRSAToken";
		Subject subject = new Subject();
		
		// This attribute becomes the subject's only principal.
		String userName = token.getAttribute("userName");
		
		Set<Principal> principals = new LinkedHashSet<Principal>();
		principals.add(new PrincipalImpl(userName));
		
		// The principals end up in the subject's own set; the LinkedHashSet only gathers them
		// first.
		subject.getPrincipals().addAll(principals);
		
		return subject;
	}
	
	/**
	 * @param token
	 * @throws UserServiceException
	 *             In the case that the signature of KS is invalid.
	 */
	public static void verifyToken(RSAToken token, String KSPublicKey) throws UserServiceException{
		Map<String, Object> userData = token.getUserData();
		String signature = token.getSignature();
		// The signed payload is the date entry of the user data, not the whole token.
		String date = (userData != null) ? (String) userData.get("date"): null;
		// A missing signature, missing user data or missing date fails exactly like a bad
		// signature, with the same message.
		if(signature != null && date != null ){
			RSAUtils rsaUtils = new RSAUtils();
			// Checks the signature against the date string using the given public key.
			boolean signatureVerified = rsaUtils.verifySignature(date, signature, KSPublicKey);
			if(!signatureVerified){
				String errMsg = msgFormatter.getMessage("DI.Signature.Verification.Fail");
				throw new UserServiceException(errMsg);
			}
		}else{
			String errMsg = msgFormatter.getMessage("DI.Signature.Verification.Fail");
			throw new UserServiceException(errMsg);
		}
	}
	

}
