package com.ibm.maestro.monitor.collector.itmosagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.collector.itmosagent.request.DataFetcher;
import com.ibm.maestro.standin.itm.OSAgentServer;
import java.util.Locale;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** M8: the ITM OS agent collector reads the agent's tables into the collector's metric JSON. */
public class ITMOSCollectorTest {

    private static OSAgentServer agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        // the agent's numbers are read the same where the locale writes a decimal comma
        Locale.setDefault(Locale.GERMANY);
        agent = new OSAgentServer(0);
        System.setProperty(DataFetcher.URL_PROPERTY, "http://127.0.0.1:" + agent.start());
    }

    @AfterClass
    public static void stopAgent() {
        agent.stop();
        System.clearProperty(DataFetcher.URL_PROPERTY);
    }

    @Test
    public void collectsTheFourCategoriesFromTheAgent() {
        ITMOSCollector collector = new ITMOSCollector();
        JSONObject config = new JSONObject();
        config.put("platform", "LZ");
        String id = collector.create(config);
        assertNotNull(id);
        assertEquals("ITMOS", collector.getMetadata(id).get("collector"));

        JSONObject metrics = collector.getMetrics(id);
        assertEquals("ITMOS", metrics.get("collector"));
        JSONArray categories = (JSONArray) metrics.get("category");
        assertEquals(4, categories.size());
        JSONArray content = (JSONArray) metrics.get("content");
        JSONObject cpu = (JSONObject) ((JSONObject) content.get(0)).get("CPU");
        double busy = ((Number) cpu.get("busy_cpu")).doubleValue();
        assertTrue(busy >= 0 && busy <= 100);
        JSONObject memory = (JSONObject) ((JSONObject) content.get(1)).get("MEMORY");
        assertTrue(((Number) memory.get("memory_total")).doubleValue() > 0);
        assertTrue(((JSONObject) content.get(2)).get("DISK") instanceof JSONObject);

        collector.delete(id);
        assertNull(collector.getMetadata(id));
    }

    @Test
    public void createRefusesAConfigWithoutPlatform() {
        assertNull(new ITMOSCollector().create(new JSONObject()));
    }

    @Test
    public void unreachableAgentGivesNoMetrics() {
        String url = System.getProperty(DataFetcher.URL_PROPERTY);
        System.setProperty(DataFetcher.URL_PROPERTY, "http://127.0.0.1:1");
        try {
            assertTrue(new DataFetcher().readData("lz").isEmpty());
        } finally {
            System.setProperty(DataFetcher.URL_PROPERTY, url);
        }
    }
}
