/*
 * Decides whether a user may access an element. hasAccess rejects null access rights or id lists,
 * then checkAuthorization walks the user's role and group ids. It grants access on the first id
 * that is a bypass role or whose ACL string holds one of the requested permission characters. The
 * request's AuthorizationContext, read through the event-local helper, only appears in trace
 * output and plays no part in the decision. activate and deactivate do no work.
 */
package com.ibm.maestro.security.authz.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.security.authz.AuthorizationContext;
import com.ibm.maestro.security.authz.AuthorizationContextHelper;
import com.ibm.maestro.security.authz.Authorizer;
import com.ibm.maestro.security.authz.i18n.AuthzMessageConstants;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Provides server-side authorization by checking a user's roles and groups against the access rights of the
 * requested element.
 */
public class AuthorizerImpl implements Authorizer
{
    private static final String CLASS_NAME = AuthorizerImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, AuthzMessageConstants.RESOURCE_BUNDLE);

    /**
     * Ids matching either constant are granted access without consulting the access rights.
     */
    private static final String AUTHROLE_SUPER_USER = "r-1";
    private static final String AUTHROLE_APPLIANCE_WRITER = "r-4";
    /**
     * Each instance has its own helper, but the context it reads is held in the helper's static
     * EventLocal, so every instance sees the same per-request context.
     */
    private AuthorizationContextHelper authzHelper = new AuthorizationContextHelper();

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void activate(ComponentContext cxt, BundleContext context, Map<?, ?> properties)
    {
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void deactivate(ComponentContext cxt)
    {
        // nothing to clean-up
    }

    @Override
     @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean hasAccess(String uri, JSONObject accessRights, List<String> ug, char[] perms)
    {
        // Read only so the trace line can show it; checkAuthorization receives it but does not use
        // it.
        AuthorizationContext ctx = authzHelper.getRequestAuthorizationContext();

        if (logger.isLoggable(Level.FINER))
            logger.logp(Level.FINER, CLASS_NAME, "hasAccess", "uri=" + uri + ", accessRights=" + accessRights + ", perms=" + (perms == null ? null : new String(perms)) + ", ug=" + ug + ", authz ctx=" + ctx);

        boolean isAuthorized = false;

        // A null access-rights object or id list denies access without an error. A null uri or
        // null perms is passed on, and null perms end up denying.
        boolean validParms = accessRights != null && ug != null;
        if (validParms)
        {
            isAuthorized = checkAuthorization(ctx, uri, accessRights, ug, perms);
        }
        else
        {
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "hasAccess", "invalid arguments, uri=" + uri + ", accessRights=" + accessRights + ", ug=" + ug);
        }

        if (logger.isLoggable(Level.FINER))
            logger.logp(Level.FINER, CLASS_NAME, "hasAccess", "isAuthorized=" + isAuthorized);

        return isAuthorized;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean checkAuthorization(AuthorizationContext ctx, String uri, JSONObject accessRights, List<String> ug, char[] perms)
    {
        boolean isAuthorized = false;

        // Access is granted as soon as one id qualifies, and an empty list returns false. The
        // order of ids only changes which trace line is written.
        for (String ugid : ug)
        {
            // the appliance writer and super user roles bypass the ACL check
            if (AUTHROLE_APPLIANCE_WRITER.equals(ugid) || AUTHROLE_SUPER_USER.equals(ugid))
            {
                isAuthorized = true;
                if (logger.isLoggable(Level.FINER))
                    logger.logp(Level.FINER, CLASS_NAME, "checkAuthorization", "special roles are automatically authorized.");
                break;
            }

            // Ids absent from the access rights yield null and are skipped.
            String acl = (String) accessRights.get(ugid);

            // get the user permission
            if (acl != null && isPermissionInAccessRights(perms, acl))
            {
                isAuthorized = true;
                if (logger.isLoggable(Level.FINER))
                    logger.logp(Level.FINER, CLASS_NAME, "checkAuthorization", "ACL check success, access is permitted.");
                break;
            }
        }
        return isAuthorized;
    }

     @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private boolean isPermissionInAccessRights(char[] perms, String acl)
    {
        boolean isAuthorized = false;

        if (perms != null)
        {
            for (char perm : perms)
            {
                // One shared character is enough: perms {'w','r'} against acl "r" misses on 'w',
                // finds 'r' at index 0 and returns true. Empty or null perms always give false.
                if (acl.indexOf(perm) >= 0)
                {
                    isAuthorized = true;
                    break;
                }
            }
        }

        if (logger.isLoggable(Level.FINER))
            logger.logp(Level.FINER, CLASS_NAME, "isPermissionInAccessRights", "perms=" + (perms == null ? null : new String(perms)) + ", acl=" + acl + ", isAuthorized=" + isAuthorized);

        return isAuthorized;
    }
}
