package com.ibm.maestro.handlers;

import com.ibm.maestro.http.client.AgentTokenAuthenticationScheme;
import com.ibm.maestro.http.client.ServiceConnection;
import com.ibm.maestro.ui.i18n.CommonMessages;
import com.ibm.maestro.util.IPUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.MaestroDefaultException;

import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * VMLog handler passes the get log request from client to the log agent on the VM.  It then streams
 * the log file back to the client.
 *
 */
public class VMLogHandler
{
    private static final String CLASS_NAME = VMLogHandler.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private static final int BUFFER = 4096;
    private static final MessageFormatter msgFormatter = CommonMessages.commonMessageFormatter;

    public void onGET() throws URISyntaxException
    {

        String vmPrivateIP = (String)GlobalContext.zget("/event/vmIP");
        String deploymentId = (String)GlobalContext.zget("/event/deploymentId");
        String server = (String)GlobalContext.zget("/event/server");
        String role = (String)GlobalContext.zget("/event/role");
        String offset = (String)GlobalContext.zget("/event/offset");


        // The host to get a log will be the IP address of the VM that we're getting the log from.
        // Authentication is done using the deploymentId
        AgentTokenAuthenticationScheme scheme = new AgentTokenAuthenticationScheme(deploymentId);
        ServiceConnection conn = new ServiceConnection(scheme);
        StringBuilder sb = new StringBuilder();

        sb.append("https://" + IPUtil.encodeIPInURL(vmPrivateIP) + ":9999/log");
        sb.append("/deployments/");
        sb.append(deploymentId);
        sb.append("/servers/");
        sb.append(server);
        sb.append("/roles/");
        sb.append(role);
        // offset can be null or an empty string - in both cases don't append it to URI
        if (offset != null && !("".equals(offset)))
            sb.append("/" + offset);
            
        String logAgentURI = sb.toString();
        int responseStatus;

        try {

            responseStatus = conn.requestService(logAgentURI, Connection.Operation.GET);

            switch (responseStatus) {
            case 200:

                // Returning log file, which is text
                GlobalContext.zput("/request/headers/out/Content-Type", "text/log");

                // Log agent puts the length of the log into the "Log-Length" response header.  Pull
                // it and then copy it to response.
                String length = conn.getFirstResponseHeader("Log-Length");

                if (length != null) {
                    GlobalContext.zput("/request/headers/out/Content-Length", length);
                    GlobalContext.zput("/request/headers/out/Log-Length", length);
                }

                String logFile = InletEncoder.encodePath(role+".log");

                GlobalContext.zput("/request/headers/out/Content-Disposition",
                                   "attachment; filename=\"" + logFile + "\"");

                OutputStream os = (OutputStream)GlobalContext.zget("/request/outputStream");

                // Get the log file contents from the log agent and write to response
                conn.writeTo(os);

                // Log that log was retrieved
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "onGet",
                              msgFormatter.getLogMessage("Log.retrieve") + vmPrivateIP);

                break;

            default:
                String errorString = conn.getResultString();

                // Log that retrieval of log failed
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onGet",
                              msgFormatter.getLogMessage("Log.badRequest") + responseStatus);


                throw new MaestroDefaultException(responseStatus, errorString);
            }
        } finally {
            conn.close();
        }


    }		

}
