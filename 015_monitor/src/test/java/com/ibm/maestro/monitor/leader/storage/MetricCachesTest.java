/*
 * Checks MetricHistoryCache and MetricHistoryStorage directly. A cache of size 2 is fed three CPU
 * samples to show that the oldest is dropped and only the all key returns content. The storage
 * gets a metric service proxy whose metadata marks busy_cpu as PERCENT; it averages samples within
 * a period and exposes the result only after startNewPeriod.
 */
package com.ibm.maestro.monitor.leader.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.IMetricService;
import java.lang.reflect.Proxy;
import org.junit.Test;

/** Caches: the per-server history buffer and the period accumulators. */
public class MetricCachesTest {

    /**
     * Builds one CPU sample; time is also the time_stamp checked after aggregation.
     */
    private static JSONObject cpu(double busy, long time) {
        JSONObject o = new JSONObject();
        o.put("busy_cpu", busy);
        o.put("time_stamp", time);
        return o;
    }

    @Test
    public void historyCacheKeepsTheNewestValuesPerCategory() {
        // Capacity 2: samples 1, 2 and 3 leave 2 and 3, so the oldest kept has busy_cpu 2.0.
        MetricHistoryCache cache = new MetricHistoryCache(2);
        for (int i = 1; i <= 3; i++) {
            cache.add(cpu(i, i), "Web.1", "CPU");
        }
        JSONArray cpu = (JSONArray) cache.getContent("Web.1", "all").get("CPU");
        assertEquals(2, cpu.size());
        assertEquals(2.0, ((Number) ((JSONObject) cpu.get(0)).get("busy_cpu")).doubleValue(), 0);
        // Only the all key returns content; the CPU key gives null, as does a server with no
        // samples.
        assertNull(cache.getContent("Web.1", "CPU"));
        assertNull(cache.getContent("Web.2", "all"));
    }

    @Test
    public void historyStorageAveragesPercentAndKeepsLastCounter() throws Exception {
        final JSONObject meta = JSONObject.parse("{\"CPU\":{\"metrics\":[{\"metric_name\":\"busy_cpu\",\"metric_type\":\"PERCENT\"}]}}");
        // Only getServerMetadata is answered; every other call on the proxy returns null.
        IMetricService ms = (IMetricService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IMetricService.class },
                (proxy, method, args) -> method.getName().equals("getServerMetadata") ? meta : null);
        MetricHistoryStorage storage = new MetricHistoryStorage(ms, false);
        storage.update(cpu(10, 100), "Web.1", "CPU");
        storage.update(cpu(30, 200), "Web.1", "CPU");
        // Nothing counts as completed until startNewPeriod closes the current period.
        assertNull(storage.getLatestCompletedPeriod("Web.1", "CPU"));
        storage.startNewPeriod();
        JSONObject period = storage.getLatestCompletedPeriod("Web.1", "CPU");
        // PERCENT values are averaged, (10 + 30) / 2 = 20, while time_stamp keeps the last
        // sample's 200.
        assertEquals(20.0, ((Number) period.get("busy_cpu")).doubleValue(), 0.001);
        assertEquals(200L, ((Number) period.get("time_stamp")).longValue());
    }
}
