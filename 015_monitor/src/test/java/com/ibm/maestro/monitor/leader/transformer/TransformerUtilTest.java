package com.ibm.maestro.monitor.leader.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Transformers: collector payloads become one wrapped metric per category. */
public class TransformerUtilTest {

    @Before
    public void fresh() {
        TransformerUtil.releaseTransformers();
    }

    private static JSONObject payload(String collector, String json) throws Exception {
        JSONObject p = JSONObject.parse(json);
        p.put("collector", collector);
        p.put("server_name", "Web.1");
        p.put("private_ip", "127.0.0.1");
        p.put("time_stamp", 1000L);
        return p;
    }

    @Test
    public void itmosPayloadIsSplitPerCategoryAndMemoryCondensed() throws Exception {
        List<JSONObject> metrics = TransformerUtil.toGenericMetric(payload("ITMOS",
                "{\"category\":[\"CPU\",\"MEMORY\"],\"content\":[{\"CPU\":{\"busy_cpu\":12.5}},"
                        + "{\"MEMORY\":{\"memory_total\":1000.0,\"memory_used\":600.0,\"memory_cache\":100.0,\"memory_used_percent\":60.0}}]}"));
        assertEquals(2, metrics.size());
        assertEquals("CPU", metrics.get(0).get("category"));
        assertEquals("Web.1", metrics.get(0).get("server_name"));
        JSONObject cpu = (JSONObject) ((JSONObject) metrics.get(0).get("content")).get("CPU");
        assertEquals(12.5, ((Number) cpu.get("busy_cpu")).doubleValue(), 0);
        JSONObject memory = (JSONObject) ((JSONObject) metrics.get(1).get("content")).get("MEMORY");
        // used less cache, over total; only the reserved items are kept
        assertEquals(50.0, ((Number) memory.get("memory_used_percent")).doubleValue(), 0.001);
        assertNull(memory.get("memory_used"));
    }

    @Test
    public void ffdcOrEmptyPayloadYieldsNothing() throws Exception {
        assertTrue(TransformerUtil.toGenericMetric(payload("ITMOS", "{\"FFDC\":{\"message_id\":\"X\",\"message\":\"m\"}}")).isEmpty());
        assertTrue(TransformerUtil.toGenericMetric(payload("ITMOS", "{\"category\":[]}")).isEmpty());
        assertTrue(TransformerUtil.toGenericMetric(payload("WCA", "{\"category\":[\"CPU\"],\"content\":[]}")).isEmpty());
    }

    @Test
    public void itmosStandsInOnlyWhileThePreferredCollectorIsSilent() throws Exception {
        String storage = "{\"category\":[\"STORAGE\"],\"content\":[{\"STORAGE\":{\"storage_reserved\":5}}]}";
        assertEquals(1, TransformerUtil.toGenericMetric(payload("ITMOS", storage)).size());
        assertEquals(1, TransformerUtil.toGenericMetric(payload("WCA", storage)).size());
        assertTrue(TransformerUtil.toGenericMetric(payload("ITMOS", storage)).isEmpty());
        // a category the option map does not know is kept from ITMOS only
        String other = "{\"category\":[\"FOO\"],\"content\":[{\"FOO\":{\"x\":1}}]}";
        assertEquals(1, TransformerUtil.toGenericMetric(payload("ITMOS", other)).size());
        assertTrue(TransformerUtil.toGenericMetric(payload("WCA", other)).isEmpty());
    }

    @Test
    public void rolePayloadKeepsItsRole() throws Exception {
        JSONObject p = payload("com.ibm.maestro.monitor.collector.script",
                "{\"category\":[\"APP\"],\"content\":[{\"APP\":{\"users\":7}}]}");
        p.put("role_name", "Web.1.WAS");
        List<JSONObject> metrics = TransformerUtil.toGenericMetric(p);
        assertEquals(1, metrics.size());
        assertEquals("Web.1.WAS", metrics.get(0).get("role_name"));
        JSONObject app = (JSONObject) ((JSONObject) metrics.get(0).get("content")).get("APP");
        assertEquals(1000L, app.get("time_stamp"));
    }

    @Test
    public void roleCategoryWithoutContentYieldsNoMetric() throws Exception {
        JSONObject p = payload("com.ibm.maestro.monitor.collector.script",
                "{\"category\":[\"APP\",\"DB\"],\"content\":[{\"APP\":{\"users\":7}}]}");
        p.put("role_name", "Web.1.WAS");
        List<JSONObject> metrics = TransformerUtil.toGenericMetric(p);
        assertEquals(1, metrics.size());
        assertEquals("APP", metrics.get(0).get("category"));
    }
}
