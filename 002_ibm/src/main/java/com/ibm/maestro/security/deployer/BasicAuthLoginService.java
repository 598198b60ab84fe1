/*
 * Minimal Jetty login service that authenticates nobody: login returns null for every user name
 * and credential, and validate rejects every identity. The identity service is created as a
 * DefaultIdentityService on first request, unless one was set earlier through setIdentityService.
 */
package com.ibm.maestro.security.deployer;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

public class BasicAuthLoginService implements LoginService {

	/** Creates an instance of BasicAuthLoginService */
    public BasicAuthLoginService(){}
    
    private IdentityService identityService = null;
     
    @Override
    public IdentityService getIdentityService() {
        if (identityService == null) {
            identityService = new DefaultIdentityService();
        }
                 return identityService;
    }
 
    
    @Override
    public void setIdentityService(IdentityService service) {
    	identityService = service;
    }

    @Override
    public String getName() {
        return "CustomLoginService";
    }

    @Override
    public UserIdentity login(String username, Object credentials) {
        return null;
    }

    @Override
    public boolean validate(UserIdentity user) {
        return false;
    }
    
}
