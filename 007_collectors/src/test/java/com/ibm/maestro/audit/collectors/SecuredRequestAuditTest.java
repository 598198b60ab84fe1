/*
 * Wires an audit collector, a login authenticator and a SecurityDeployer around KernelServices,
 * then serves one POST servlet under /services from an embedded Jetty on a loopback port. The
 * collector client stages data through AuditDataFileHandler. The same collector and
 * EventContextHelper are given to both the services helper and the authenticator. The test posts
 * once without a header and once with a signed header, then reads the storehouse's audit/archiver
 * listing to check that only the accepted request left an event.
 */
package com.ibm.maestro.audit.collectors;

import static com.ibm.purescale.security.KernelServices.context;
import static com.ibm.purescale.security.KernelServices.props;
import static com.ibm.purescale.security.KernelServices.scr;
import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.audit.event.AuditEventRecord;
import com.ibm.maestro.audit.utils.AuditDataFileHandler;
import com.ibm.maestro.common.utils.EventContextHelper;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.security.deployer.BaseLoginAuthenticator;
import com.ibm.maestro.security.deployer.SecurityDeployer;
import com.ibm.purescale.security.KernelServices;
import com.ibm.websphere.requestcontext.RequestContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.deploy.App;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** K6: a secured POST to a kernel service is audited; the event reaches the storehouse's audit archiver. */
public class SecuredRequestAuditTest {

    static KernelServices ks;
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        ks = new KernelServices();
        AuditCollectorSC sc = new AuditCollectorSC();
        sc.setUserService(ks.userService);
        sc.setCommonService(ks.commonService);
        sc.setGlobalContext(ks.gc);
        // The collector's security server URL is the storehouse URL of ks, which is where the
        // archived events are listed later.
        scr(sc, "activate", context(props("securityserver.url", ks.storehouseUrl)));
        AlpineCollectorClient collector = new AlpineCollectorClient();
        // Audit data is staged in a temp directory under ks.dir, so each run writes inside its own
        // kernel directory.
        scr(collector, "activate", context(null), null, props("collector.handler", AuditDataFileHandler.class.getName(),
            "collector.filehandler.tmpdir", new File(ks.dir, "audit-tmp").getPath()));
        EventContextHelper events = new EventContextHelper();
        // The same collector and event helper are also handed to the authenticator below, so both
        // report through one collector.
        scr(ks.servicesHelper, "setCollectorClient", collector);
        scr(ks.servicesHelper, "setEventContextHelper", events);

        BaseLoginAuthenticator login = new BaseLoginAuthenticator();
        scr(login, "setSecurityAuthenticator", ks.authenticator);
        login.setRequestService(new RequestContext());
        scr(login, "setGlobalContext", ks.gc);
        scr(login, "setAlpineLocation", ks.location);
        scr(login, "setCollectorClient", collector);
        scr(login, "setEventContextHelper", events);
        // The authenticator is activated only after all of its dependencies are set.
        scr(login, "activate", context(null));

        // a kernel service application, secured the way SecurityDeployer secures every application
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets Jetty pick a free port, and post() reads the bound port back from the first
        // connector.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler app = new ServletContextHandler(ServletContextHandler.SESSIONS);
        app.setContextPath("/services");
        // The servlet answers every POST under /services with a fixed JSON body, so only the
        // security around it decides between 403 and 200.
        app.addServlet(new ServletHolder(new HttpServlet() {
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("{\"created\":true}");
            }
        }), "/*");
        SecurityDeployer deployer = new SecurityDeployer();
        scr(deployer, "setServicesHelper", ks.servicesHelper);
        deployer.setLoginAuthenticator(login);
        // addApp runs before setHandler and start, so the very first request already passes
        // through the deployer's checks.
        deployer.addApp(new App(deployer, null, "kernel", app));
        server.setHandler(app);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        ks.stop();
    }

    /**
     * Returns only the status code. A null header sends the request with no X-IWD-Authorization at
     * all.
     */
    private int post(String header) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/services/patterns")
            .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (header != null) c.setRequestProperty("X-IWD-Authorization", header);
        OutputStream out = c.getOutputStream();
        out.write("{\"name\":\"p1\"}".getBytes());
        out.close();
        // getResponseCode returns 403 as a number rather than throwing, which lets the test
        // compare it.
        return c.getResponseCode();
    }

    @Test
    public void securedPostIsAuditedInTheArchiver() throws Exception {
        // The token and the private key both come from the global context's SecurityServices
        // config.
        String token = (String) ks.gc.get("/config/SecurityServices#KS_TOKEN");
        String key = (String) ks.gc.get("/config/SecurityServices#KS_PRIVATE_KEY");
        assertEquals(403, post(null));
        // The header wraps the kernel service token with an empty JSON object and signs it with
        // that key.
        assertEquals(200, post(new RSAUtils().constructProxyAuthHeader(new JSONObject(), Arrays.asList(token), key)));

        // the refused request has no caller to post for; the accepted one is archived
        List<String> archived = ks.store.list("audit/archiver/", false, null, false, -1);
        assertEquals(1, archived.size());
        JSONObject event = JSONObject.parse(new String(ks.store.read("audit/archiver/" + archived.get(0)), "UTF-8"));
        // The archived event is JSON whose record field holds the CSV line, which is trimmed
        // before parsing.
        AuditEventRecord record = AuditEventRecord.unserialize(((String) event.get("record")).trim(), "csv");
        assertEquals("POST", record.getActionId());
        assertEquals("/services/patterns", record.getResourceName());
        // The outcome is read from the record's additional data, not from a field of its own.
        assertEquals("success", record.getAdditionalData().get("event_outcome"));
    }
}
