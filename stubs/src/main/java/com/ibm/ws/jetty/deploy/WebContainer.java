/*
 * Stand-in for the platform's web container: a Jetty server with one https connector (port, bind
 * address and key store from the component's configuration: https.port, host, keystore,
 * keystore.password, keystore.type; the key store is the one the project's SecurityConfigurator
 * writes, its path may use $(shared.resource.dir) and is resolved by the location service). Every javax.ws.rs.core.Application service is deployed
 * at its "context-root" property, served by Wink's RestServlet, through the DeploymentManager
 * service, so that a DeploymentManager such as SecurityDeployer can secure it. Each request begins a
 * new event (EventLocal.beginEvent).
 */
package com.ibm.ws.jetty.deploy;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.websphere.event.EventLocal;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.component.ComponentContext;

public class WebContainer {

	public static final String CONTEXT_ROOT = "context-root";

	private static final Logger logger = Logger.getLogger(WebContainer.class.getName());

	private DeploymentManagerImpl deploymentManager;
	private AlpineLocation location;
	private final Map<Application, String> applications = new LinkedHashMap<Application, String>();
	private final Map<Application, App> deployed = new LinkedHashMap<Application, App>();
	private Server server;
	private SslSocketConnector connector;

	protected void setDeploymentManager(DeploymentManagerImpl dm) {
		deploymentManager = dm;
	}

	protected void unsetDeploymentManager(DeploymentManagerImpl dm) {
		if (deploymentManager == dm)
			deploymentManager = null;
	}

	protected void setAlpineLocation(AlpineLocation location) {
		this.location = location;
	}

	protected void unsetAlpineLocation(AlpineLocation location) {
		if (this.location == location)
			this.location = null;
	}

	protected synchronized void addApplication(Application app, Map<String, ?> props) throws Exception {
		Object root = props.get(CONTEXT_ROOT);
		applications.put(app, root == null ? "/" : root.toString());
		if (server != null)
			deploy(app);
	}

	protected synchronized void removeApplication(Application app, Map<String, ?> props) {
		applications.remove(app);
		App a = deployed.remove(app);
		if (a != null && deploymentManager != null)
			deploymentManager.removeApp(a);
	}

	protected synchronized void activate(ComponentContext context) throws Exception {
		Dictionary<?, ?> cfg = context.getProperties();
		connector = new SslSocketConnector();
		connector.setHost(get(cfg, "host", "127.0.0.1"));
		connector.setPort(Integer.parseInt(get(cfg, "https.port", "9999")));
		connector.setKeystore(new File(location.resolveResource(get(cfg, "keystore", null)).toExternalURI()).getPath());
		connector.setKeystoreType(get(cfg, "keystore.type", "JKS"));
		connector.setPassword(get(cfg, "keystore.password", null));
		connector.setKeyPassword(get(cfg, "keystore.password", null));
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		server = new Server();
		server.addConnector(connector);
		// each request begins a new event: a pooled thread keeps no EventLocal value of an earlier one
		HandlerWrapper events = new HandlerWrapper() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
				EventLocal.beginEvent();
				super.handle(target, base, req, res);
			}
		};
		events.setHandler(contexts);
		server.setHandler(events);
		deploymentManager.setContexts(contexts);
		server.start();
		deploymentManager.start();
		for (Application app : applications.keySet())
			deploy(app);
		logger.logp(Level.INFO, WebContainer.class.getName(), "activate", "https listening on " + connector.getHost() + ":" + getPort());
	}

	protected synchronized void deactivate(ComponentContext context) throws Exception {
		for (App a : deployed.values())
			deploymentManager.removeApp(a);
		deployed.clear();
		deploymentManager.stop();
		server.stop();
		server = null;
	}

	/** The port the connector listens on (the configured one, or the one picked for port 0). */
	public int getPort() {
		return connector.getLocalPort();
	}

	private void deploy(Application app) {
		String root = applications.get(app);
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		handler.setContextPath(root);
		handler.setClassLoader(WebContainer.class.getClassLoader());
		handler.addServlet(new ServletHolder(new ApplicationServlet(app)), "/*");
		App a = new App(deploymentManager, null, app.getClass().getName() + "@" + root, handler);
		deployed.put(app, a);
		deploymentManager.addApp(a);
	}

	private static String get(Dictionary<?, ?> cfg, String key, String dflt) {
		Object v = cfg.get(key);
		return v == null ? dflt : v.toString();
	}
}
