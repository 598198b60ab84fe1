/*
 * Reads the CPU, MEMORY, DISK and NETWORK tables in that fixed order, with one GET each, and
 * passes each body to the parser the factory picks for that category. A failed table is logged and
 * skipped. The category name and the parsed data are added only together, so content[i] always
 * belongs to category[i]. If every table fails, readData returns an empty object with no keys at
 * all.
 */
package com.ibm.maestro.monitor.collector.itmosagent.request;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.collector.itmosagent.parser.ResponseParserFactory;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the CPU, MEMORY, DISK and NETWORK tables from the ITM OS agent and turns them into the
 * collector's metric JSON: "collector" ITMOS, the "category" list and one "content" entry per
 * category that could be read.
 * <p>
 * The agent is reached at the URL in the system property itmosagent.url (default
 * http://127.0.0.1:1920); each table is GET &lt;url&gt;/&lt;platform&gt;/&lt;CATEGORY&gt;.
 */
public class DataFetcher {

    private static final String CLASS_NAME = DataFetcher.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.collector.itmosagent.i18n.CWZMOMessages");

    public static final String URL_PROPERTY = "itmosagent.url";
    private static final String DEFAULT_URL = "http://127.0.0.1:1920";
    private static final String[] CATEGORIES = { "CPU", "MEMORY", "DISK", "NETWORK" };
    private static final int TIMEOUT_MILLIS = 10000;

    public DataFetcher() {
    }

    public JSONObject readData(String platform) {
        // The property is read on every call, so a change between calls takes effect at the next
        // readData.
        String base = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        JSONArray category = new JSONArray();
        JSONArray content = new JSONArray();
        for (String cat : CATEGORIES) {
            String table = base + "/" + platform + "/" + cat;
            try {
                JSONObject data = fetch(table, cat);
                // This runs only after fetch has returned, so a failed table adds neither entry
                // and the two arrays stay aligned.
                category.add(cat);
                content.add(data);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS_NAME, "readData", "CWZMO2011E", new Object[] { table, e });
            }
        }
        JSONObject metrics = new JSONObject();
        // Callers can detect total failure with isEmpty(), because this path adds no collector or
        // time_stamp key.
        if (category.isEmpty()) {
            logger.logp(Level.SEVERE, CLASS_NAME, "readData", "CWZMO2022E");
            return metrics;
        }
        metrics.put("collector", "ITMOS");
        metrics.put("category", category);
        metrics.put("content", content);
        // The timestamp is in epoch milliseconds and is taken when the object is assembled, after
        // all the fetches.
        metrics.put("time_stamp", System.currentTimeMillis());
        return metrics;
    }

    private JSONObject fetch(String table, String category) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(table).openConnection();
        // The 10000 ms limit applies separately to connecting and to each blocking read.
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int status = conn.getResponseCode();
            // Any status other than 200 becomes an ItmException, including other 2xx codes.
            // readData catches it and skips that category.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ItmException(com.ibm.maestro.monitor.collector.itmosagent.i18n.I18NUtils.format("CWZMO2010E", table, status));
            }
            InputStream is = conn.getInputStream();
            try {
                return ResponseParserFactory.getResponseParser(category).encapsulateResponseObject(is);
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
