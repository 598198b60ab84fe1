/*
 * Stand-in for the DevCloud sign-in service that 002's DevCloudUserRegistry asks (a plain
 * stand-in on this machine's loopback): a GET with Basic credentials is answered 200 when the
 * user and password are an entry of the users file (properties "<user>=<password>", system
 * property devcloud.users, default usr/samples/devcloud/users.properties), else 401.
 * Run: java -cp ... com.ibm.maestro.standin.StandInServer <port> /=com.ibm.maestro.standin.devcloud.DevCloudServlet
 */
package com.ibm.maestro.standin.devcloud;

import com.ibm.json.java.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class DevCloudServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String basic = req.getHeader("Authorization");
        String[] up = basic == null || !basic.startsWith("Basic ") ? new String[0]
            : new String(Base64.decodeBase64(basic.substring(6).getBytes("UTF-8")), "UTF-8").split(":", 2);
        Properties users = new Properties();
        InputStream in = new FileInputStream(System.getProperty("devcloud.users", "usr/samples/devcloud/users.properties"));
        try {
            users.load(in);
        } finally {
            in.close();
        }
        if (up.length != 2 || !up[1].equals(users.getProperty(up[0]))) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"DevCloud\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        JSONObject user = new JSONObject();
        user.put("userid", up[0]);
        resp.setContentType("application/json");
        resp.getWriter().write(user.serialize());
    }
}
