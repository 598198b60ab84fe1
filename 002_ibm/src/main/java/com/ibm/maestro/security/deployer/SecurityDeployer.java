/*
 * Installs a custom security handler on each servlet-based web application as the Jetty deployment
 * manager adds it, then lets the base manager deploy the application. OSGi binding methods fill
 * static fields before deployment: the component context and its properties, the list of login
 * authenticators, and the services helper. addApp reads the services helper each time it builds a
 * handler, so a helper must be bound before an application is added for that handler to receive
 * it. Every field is static, so all instances share this state.
 */
package com.ibm.maestro.security.deployer;

import com.ibm.purescale.security.SecurityAuthenticator;
import com.ibm.purescale.security.internal.ServicesHelper;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.jetty.deploy.DeploymentManagerImpl;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.osgi.service.component.ComponentContext;

public class SecurityDeployer extends DeploymentManagerImpl {
    
    private final static String CLASS_NAME = SecurityDeployer.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");
    
    /**
     * Assigned by activate and not read elsewhere in this class.
     */
    private static ComponentContext compContext = null;
    
    /**
     * Properties of the component context, replaced on each activate.
     */
    private static Dictionary<?, ?> config = null;
    
    /**
     * Grows and shrinks as authenticators are bound and unbound. Nothing in this class
     * synchronizes access to it.
     */
    private static final ArrayList<BaseLoginAuthenticator> loginAuthenticatorArray = new ArrayList<BaseLoginAuthenticator>();
    private static ServicesHelper servicesHelper = null;
    
    protected void activate(ComponentContext context) throws Exception {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "activate", "setting component context: " + context);
        
        compContext = context;
        config = context.getProperties();
    }
    
    protected void deactivate(ComponentContext context) throws Exception {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "deactivate", context.toString());
    }
    
    public void setLoginAuthenticator(BaseLoginAuthenticator loginAuthn) {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "setLoginAuthenticator", "setting login authenticator: " + loginAuthn);
        // Nothing checks for duplicates, so binding the same authenticator twice stores it twice.
        loginAuthenticatorArray.add(loginAuthn);
    }
    
    protected void unsetLoginAuthenticator(BaseLoginAuthenticator loginAuthn) {
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, "unsetLoginAuthenticator", "unsetting login authenticator: " + loginAuthn);
        // ArrayList.remove drops only the first equal entry, so an authenticator added twice stays
        // in the list once.
        loginAuthenticatorArray.remove(loginAuthn);
    }
    
    protected void setServicesHelper(ServicesHelper svcHelper) {
        final String METHOD = "setServicesHelper";
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "setting ServiceHelper: " + svcHelper);
        
        // Replaces any earlier helper. Handlers already built in addApp keep the reference they
        // were given.
        servicesHelper = svcHelper;
    }
    
    protected void unsetServicesHelper(ServicesHelper svcHelper) {
        final String METHOD = "unsetServicesHelper";
        
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, METHOD, "unsetting ServiceHelper: " + svcHelper);
        
        // Clears the field only when the unbound helper is the current one. If a newer helper was
        // bound before the old one was unbound, that newer helper is kept.
        if (servicesHelper == svcHelper) {
            servicesHelper = null;
        }
    }
    
    public void addApp(App app) {
        final String METHOD = "addApp";
        try {
            ContextHandler ch = app.getContextHandler();
            // Only servlet contexts accept a security handler. Other context handlers go straight
            // to deployment unchanged.
            if (ch instanceof ServletContextHandler) {
                if (logger.isLoggable(Level.FINEST))
                    logger.logp(Level.FINEST, CLASS_NAME, METHOD, "contextHandler = " + ch);
                // Receives the services helper bound at this moment, which may be null. Later
                // rebinding does not reach this handler.
                BaseSecurityHandler customHandler = new BaseSecurityHandler(ch, servicesHelper);
                customHandler.setAuthenticatorFactory(new LoginAuthenticatorFactory());
                customHandler.setLoginService(new BasicAuthLoginService());
                ((ServletContextHandler) ch).setSecurityHandler(customHandler);
            }
            // Runs after the security handler is set, so the application starts with it in place.
            super.addApp(app);
        } catch (Exception e) {
            // Any exception, including one from super.addApp, is recorded and logged here and not
            // rethrown. The caller cannot tell that the application failed to deploy.
            FFDCFilter.processException(e, CLASS_NAME, "129", this, new Object[] { app });
            if (logger.isLoggable(Level.SEVERE))
                logger.logp(Level.SEVERE, CLASS_NAME, METHOD, "ADD_APPLICATION_FAIL", new Object[] { app, e });
        }
    }

    protected void setSecurityAuthenticator(SecurityAuthenticator secAuthn) {
        final String METHOD = "setSecurityAuthenticator";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, secAuthn.toString());
    }
    
    protected void unsetSecurityAuthenticator(SecurityAuthenticator secAuthn) {
        final String METHOD = "unsetSecurityAuthenticator";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, secAuthn.toString());
    }
    
    static final long serialVersionUID = -3754767252995452459L;
}
