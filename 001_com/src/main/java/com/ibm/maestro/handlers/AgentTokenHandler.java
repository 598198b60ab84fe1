/*
 * Handles a GET by asking the deployment inlet for a secret token for the deployment and
 * redirecting the client with a 302 to a login URL on the deployment leader's address at port
 * 8888, carrying the URL-encoded token as a query parameter. If no token comes back or any step
 * throws, it renders the token-generation error view instead.
 */
package com.ibm.maestro.handlers;

import com.ibm.maestro.ui.i18n.CommonMessages;
import com.ibm.maestro.util.DeploymentInletHelper;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.DeploymentManager;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.views.ViewEngine;

/**
 * This handler processes user's request for new secret token.
 */
public class AgentTokenHandler
{
    private static final String CLASS_NAME = AgentTokenHandler.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private static final MessageFormatter msgFormatter = CommonMessages.commonMessageFormatter;

    public void onGET()
    {
        // The deployment ID comes from the event context and is used for both the token request
        // and the leader lookup.
        final String deploymentId = (String)GlobalContext.zget("/event/deploymentId");
        try
        {
            //1. get a new token from the deployment inlet api
            String token = null;

            token = DeploymentInletHelper.instance.requestSecretToken(deploymentId);
            // A null token skips the redirect and falls through to the error view without logging
            // anything.
            if (token != null)
            {
                //2. find deployment leader IP
                String leaderIP = DeploymentManager.getLeaderIP(deploymentId);
    
                //3. build a URL with the above token and deployment leader IP
                String url = new StringBuilder().append("https://")
                                                .append(IPUtil.encodeIPInURL(leaderIP))
                                                .append(":")
                                                .append("8888")
                                                .append("/login/?")
                                                .append("token")
                                                .append("=")
                                                .append(URLEncoder.encode(token, "UTF-8"))
                                                .toString();
    
                //4. perform redirection to the URL                                                                         
                GlobalContext.zput("/request/headers/out/Location", url);
                GlobalContext.zput(GlobalContextURIs.Request.STATUS, 302);
                // Returning here keeps the error view from rendering after the redirect headers
                // are set.
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception from the token request, leader lookup or encoding lands here, is
            // logged as a warning, and then also falls through to the error view.
            logger.log(Level.WARNING, msgFormatter.getLogMessage("AGENT_TOKEN_ERROR"), e);
        }
        GlobalContext.zput("/request/view", "error/error_generatingToken.gt");
        ViewEngine.render();
    }
}
