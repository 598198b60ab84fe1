/*
 * Jetty authenticator factory that logs at FINEST on each call and returns a new
 * BaseLoginAuthenticator. The server, servlet context, configuration, identity service and login
 * service passed in play no part in building it.
 */
package com.ibm.maestro.security.deployer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Server;

public class LoginAuthenticatorFactory implements Authenticator.Factory {
	private static final String CLASS_NAME = LoginAuthenticatorFactory.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
	
	@Override
    public Authenticator getAuthenticator(Server server, ServletContext context, Authenticator.Configuration config, 
    		IdentityService identityService, LoginService loginService) {
		if (logger.isLoggable(Level.FINEST)) {
      		logger.logp(Level.FINEST, CLASS_NAME, "getAuthenticator", "create an authenticator.");
      	}
        return new BaseLoginAuthenticator();
    }
 
}
