/*
 * Starts a class's main in a fresh JVM using the current java.home and class path, with stderr
 * merged into stdout. It returns the exit status together with the whole output. The write and
 * read helpers are UTF-8 file helpers the tests use around those runs.
 */
package com.ibm.maestro.security.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Runs a command-line tool's main in its own JVM, as a user starts it; for mains that exit. */
public class ToolRun {
    /**
     * Status as reported by Process.waitFor; a -1 passed to System.exit shows up here as 255.
     */
    public final int exit;
    public final String output;

    private ToolRun(int exit, String output) {
        this.exit = exit;
        this.output = output;
    }

    /**
     * dir and env may each be null, in which case the child inherits this JVM's working directory
     * or environment; entries in env are added to the inherited environment and override
     * same-named ones.
     */
    public static ToolRun run(File dir, Map<String, String> env, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String a : args) {
            cmd.add(a);
        }
        // Merging stderr into stdout lets one read drain all output, so the child cannot stall on
        // a full, unread stderr pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null) {
            pb.directory(dir);
        }
        if (env != null) {
            pb.environment().putAll(env);
        }
        Process p = pb.start();
        // Reading to end of stream before waitFor keeps the parent from waiting on a child that is
        // itself blocked writing to the pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ToolRun(p.waitFor(), out);
    }

    public static ToolRun run(String mainClass, String... args) throws Exception {
        return run(null, null, mainClass, args);
    }

    public static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Files.write creates or truncates the file and adds no newline, so the file holds exactly
        // text.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
