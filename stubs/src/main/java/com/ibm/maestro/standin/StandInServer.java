/*
 * Runs the stand-ins for outside servers (the security token service, the virtual-system
 * appliance) on this machine's loopback, each servlet at its context path, in one Jetty.
 * Usage: java -cp ... com.ibm.maestro.standin.StandInServer <port> <path>=<servlet class> ...
 * e.g. 9444 /sts=com.ibm.maestro.standin.sts.TokenServiceServlet
 * Port 0 takes a free port; the bound port is printed.
 */
package com.ibm.maestro.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StandInServer {

    /** Starts the servlets on 127.0.0.1:port; the caller stops the returned server. */
    public static Server start(int port, Map<String, HttpServlet> servlets) throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost(System.getProperty("standin.host", "127.0.0.1"));
        connector.setPort(port);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        for (Map.Entry<String, HttpServlet> e : servlets.entrySet()) {
            ServletContextHandler context = new ServletContextHandler(contexts, e.getKey());
            context.addServlet(new ServletHolder(e.getValue()), "/*");
        }
        server.setHandler(contexts);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return server.getConnectors()[0].getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Map<String, HttpServlet> servlets = new LinkedHashMap<String, HttpServlet>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            servlets.put(pair[0], (HttpServlet) Class.forName(pair[1]).getDeclaredConstructor().newInstance());
        }
        Server server = start(Integer.parseInt(args[0]), servlets);
        System.out.println("Stand-ins listening on 127.0.0.1:" + port(server) + " " + servlets.keySet());
        server.join();
    }
}
