/*
 * Each config() call creates an executable shell script that prints "starting" and then one fixed
 * line of JSON. It also creates a metadata file and a config naming both files and the working
 * directory. The tests expect getMetrics to return the JSON line even though "starting" comes
 * first. They expect create to refuse a missing metafile, a nonexistent executable and a repeated
 * executable. create is also expected to rewrite the caller's config in place: a timeout of 90
 * becomes the string "60", and an empty validRC becomes "0".
 */
package com.ibm.maestro.monitor.collector.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONObject;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** M7: the script collector runs the registered script and answers its JSON output. */
public class ScriptCollectorServiceImplTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private JSONObject config(String output, String metaName) throws Exception {
        File script = dir.newFile();
        // The output is wrapped in single quotes so the shell prints braces and double quotes
        // literally. Output containing a single quote would break the script.
        Files.writeString(script.toPath(), "#!/bin/sh\necho starting\necho '" + output + "'\n");
        // The execute bit has to be set, or the collector could not run the script directly.
        script.setExecutable(true);
        File meta = dir.newFile();
        Files.writeString(meta.toPath(), "{\"update_interval\": 15, \"metadata\": [{\"" + metaName + "\": {\"metrics\": []}}]}");
        JSONObject config = new JSONObject();
        config.put("metafile", meta.getPath());
        config.put("executable", script.getPath());
        config.put("workdir", dir.getRoot().getPath());
        return config;
    }

    @Test
    public void runsTheScriptAndParsesItsOutput() throws Exception {
        ScriptCollectorServiceImpl collector = new ScriptCollectorServiceImpl();
        JSONObject config = config("{\"category\": [\"APP\"], \"content\": [{\"APP\": {\"users\": 7}}]}", "APP");
        String id = collector.create(config);
        assertNotNull(id);
        // The value 15 comes from the metafile and is read back as a Long.
        assertEquals(Long.valueOf(15), collector.getMetadata(id).get("update_interval"));
        JSONObject metrics = collector.getMetrics(id);
        JSONObject app = (JSONObject) ((JSONObject) ((com.ibm.json.java.JSONArray) metrics.get("content")).get(0)).get("APP");
        assertEquals(Long.valueOf(7), app.get("users"));
        collector.delete(id);
        assertNull(collector.getMetadata(id));
    }

    @Test
    public void configChecks() throws Exception {
        ScriptCollectorServiceImpl collector = new ScriptCollectorServiceImpl();
        JSONObject noMeta = config("{}", "A");
        noMeta.remove("metafile");
        assertNull(collector.create(noMeta));

        JSONObject noExec = config("{}", "B");
        noExec.put("executable", new File(dir.getRoot(), "missing.sh").getPath());
        assertNull(collector.create(noExec));

        JSONObject timeouts = config("{}", "C");
        timeouts.put("timeout", 90);
        timeouts.put("validRC", "");
        String id = collector.create(timeouts);
        assertNotNull(id);
        assertEquals("60", timeouts.get("timeout"));
        assertEquals("0", timeouts.get("validRC"));

        // the same script again is refused
        JSONObject again = config("{}", "D");
        // Only the executable path repeats; the metafile and metadata name (D) are new. A refusal
        // here therefore comes from the duplicate script.
        again.put("executable", timeouts.get("executable"));
        assertNull(collector.create(again));
        collector.delete(id);
    }
}
