package com.ibm.maestro.monitor.collector.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.RestClientx;
import com.ibm.maestro.common.http.internal.GettableHttpClientConfig;
import com.ibm.maestro.common.services.CommonService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** M6: the HTTP collector fetches its URL and turns the answer into metrics with the user's handler. */
public class HttpCollectorServiceImplTest {

    /** The user's data handler: "users=5" becomes {"category":["APP"],"content":[{"APP":{"users":5}}]}. */
    public static class Handler {
        public JSONObject toMetrics(String response) throws Exception {
            String users = response.trim().split("=")[1];
            return JSONObject.parse("{\"category\":[\"APP\"],\"content\":[{\"APP\":{\"users\":" + users + "}}]}");
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer app;
    private HttpCollectorServiceImpl collector;

    @Before
    public void start() throws Exception {
        app = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        app.createContext("/stats", x -> {
            byte[] b = "users=5".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        app.start();
        collector = new HttpCollectorServiceImpl();
        collector.setCommonService((CommonService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CommonService.class },
                (p, m, a) -> "getRestClient".equals(m.getName()) ? new RestClientx(new GettableHttpClientConfig(HttpClients.createDefault())) : null));
    }

    @After
    public void stop() {
        app.stop(0);
    }

    private JSONObject config(String path, String metaName) throws Exception {
        File meta = dir.newFile();
        Files.writeString(meta.toPath(), "{\"update_interval\":15,\"metadata\":[{\"" + metaName + "\":{\"metrics\":[]}}]}");
        JSONObject handler = new JSONObject();
        handler.put("jardir", dir.getRoot().getPath());
        handler.put("class", Handler.class.getName());
        handler.put("method", "toMetrics");
        JSONObject config = new JSONObject();
        config.put("url", "http://127.0.0.1:" + app.getAddress().getPort() + path);
        config.put("metafile", meta.getPath());
        config.put("datahandler", handler);
        return config;
    }

    @Test
    public void fetchesTheUrlAndAppliesTheDataHandler() throws Exception {
        String id = collector.create(config("/stats", "APP"));
        assertNotNull(id);
        JSONObject metrics = collector.getMetrics(id);
        JSONObject app = (JSONObject) ((JSONObject) ((JSONArray) metrics.get("content")).get(0)).get("APP");
        assertEquals(5L, app.get("users"));
        collector.delete(id);
    }

    @Test
    public void configChecks() throws Exception {
        JSONObject noUrl = config("/stats", "C");
        noUrl.remove("url");
        assertNull(collector.create(noUrl));
        JSONObject noMethod = config("/stats", "D");
        ((JSONObject) noMethod.get("datahandler")).remove("method");
        assertNull(collector.create(noMethod));
        String id = collector.create(config("/stats", "E"));
        // the same URL again is refused
        assertNull(collector.create(config("/stats", "F")));
        collector.delete(id);
        assertNull(collector.getMetrics(id));
        // a handler folder that is missing refuses the config and keeps nothing of it
        JSONObject noJarDir = config("/stats", "G");
        ((JSONObject) noJarDir.get("datahandler")).put("jardir", dir.getRoot().getPath() + "/none");
        assertNull(collector.create(noJarDir));
        id = collector.create(config("/stats", "H"));
        assertNotNull(id);
        collector.delete(id);
    }
}
