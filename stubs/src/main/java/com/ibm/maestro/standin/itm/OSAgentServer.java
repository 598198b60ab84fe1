package com.ibm.maestro.standin.itm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the ITM OS agent that the 017 collector reads: a small HTTP server on loopback
 * answering GET /{lz|ux}/{CPU|MEMORY|DISK|NETWORK} with an SQLTABLE (ROWCOUNT and ROW/COLUMN
 * name/value pairs) computed from this machine's /proc. Rates are taken between two calls
 * (the first call measures since boot).
 * <p>
 * Run: java com.ibm.maestro.standin.itm.OSAgentServer [port] (default 1920).
 */
public class OSAgentServer {

    private final HttpServer server;
    private long[] lastCpu;
    private long lastDiskTime, lastNetTime;
    private long[] lastDisk, lastNet;

    public OSAgentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new OSAgentServer(args.length > 0 ? Integer.parseInt(args[0]) : 1920).start();
        System.out.println("ITM OS agent stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        List<Map<String, String>> rows = null;
        if (path.length == 3) {
            boolean ux = "ux".equalsIgnoreCase(path[1]);
            String cat = path[2].toUpperCase();
            if (cat.equals("CPU")) rows = cpu(ux);
            else if (cat.equals("MEMORY")) rows = memory(ux);
            else if (cat.equals("DISK")) rows = disk(ux);
            else if (cat.equals("NETWORK")) rows = network(ux);
        }
        byte[] body;
        int status = 200;
        if (rows == null) {
            status = 404;
            body = "unknown table".getBytes(StandardCharsets.UTF_8);
        } else {
            body = table(rows).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml");
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String table(List<Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SQLTABLE><ROWCOUNT>");
        sb.append(rows.size()).append("</ROWCOUNT>");
        for (Map<String, String> row : rows) {
            sb.append("<ROW>");
            for (Map.Entry<String, String> col : row.entrySet()) {
                sb.append("<COLUMN><NAME>").append(col.getKey()).append("</NAME><VALUE>").append(col.getValue())
                        .append("</VALUE></COLUMN>");
            }
            sb.append("</ROW>");
        }
        return sb.append("</SQLTABLE>").toString();
    }

    private static List<String> read(String file) throws IOException {
        return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
    }

    private synchronized List<Map<String, String>> cpu(boolean ux) throws IOException {
        String[] f = read("/proc/stat").get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
        long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
        long[] now = { total, idle };
        long dt = total - (lastCpu == null ? 0 : lastCpu[0]);
        long di = idle - (lastCpu == null ? 0 : lastCpu[1]);
        lastCpu = now;
        double busy = dt <= 0 ? 0 : 100.0 * (dt - di) / dt;
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("CPUID", "-1");
        if (ux) row.put("CPUBUSY", String.format(Locale.ROOT, "%.2f", busy));
        else row.put("BUSYCPU", String.valueOf(Math.round(busy * 100)));
        return List.of(row);
    }

    private static List<Map<String, String>> memory(boolean ux) throws IOException {
        Map<String, Long> kb = new LinkedHashMap<String, Long>();
        for (String line : read("/proc/meminfo")) {
            String[] f = line.split("[:\\s]+");
            if (f.length >= 2) kb.put(f[0], Long.parseLong(f[1]));
        }
        long total = kb.get("MemTotal"), free = kb.get("MemFree");
        long cache = kb.getOrDefault("Cached", 0L) + kb.getOrDefault("Buffers", 0L);
        long avail = kb.getOrDefault("MemAvailable", free + cache);
        long used = total - free;
        Map<String, String> row = new LinkedHashMap<String, String>();
        // sizes in MB, sent in hundredths as the agent does
        if (ux) {
            row.put("RMUSDP", String.valueOf(Math.round(1000.0 * (total - avail) / total)));
            row.put("MEMTOT", String.valueOf(total * 100 / 1024));
            row.put("MEMUSED", String.valueOf(used * 100 / 1024));
            row.put("MEMAVAIL", String.valueOf(avail * 100 / 1024));
        } else {
            row.put("MEMUSEDPCT", String.format(Locale.ROOT, "%.2f", 100.0 * used / total));
            row.put("MEMTOT", String.valueOf(total * 100 / 1024));
            row.put("MEMUSED", String.valueOf(used * 100 / 1024));
            row.put("MEMCACHE", String.valueOf(cache * 100 / 1024));
            row.put("MEMFREE", String.valueOf(free * 100 / 1024));
        }
        return List.of(row);
    }

    private synchronized List<Map<String, String>> disk(boolean ux) throws IOException {
        long read = 0, written = 0;
        for (String line : read("/proc/diskstats")) {
            String[] f = line.trim().split("\\s+");
            // whole disks only (no partitions, no loop or ram devices)
            if (f.length < 10 || f[2].startsWith("loop") || f[2].startsWith("ram") || Character.isDigit(f[2].charAt(f[2].length() - 1)) && !f[2].startsWith("nvme")
                    || f[2].startsWith("nvme") && f[2].contains("p")) continue;
            read += Long.parseLong(f[5]);
            written += Long.parseLong(f[9]);
        }
        long now = System.currentTimeMillis();
        long[] rate = rates(new long[] { read, written }, lastDisk, now, lastDiskTime);
        lastDisk = new long[] { read, written };
        lastDiskTime = now;
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put(ux ? "BREAD" : "BLKRDSSEC", String.valueOf(rate[0]));
        row.put(ux ? "BWRITE" : "BLKWRTNSEC", String.valueOf(rate[1]));
        return List.of(row);
    }

    private synchronized List<Map<String, String>> network(boolean ux) throws IOException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        List<String> lines = read("/proc/net/dev");
        long now = System.currentTimeMillis();
        long[] totals = new long[2 * lines.size()];
        int i = 0;
        for (String line : lines) {
            if (!line.contains(":")) continue;
            String name = line.substring(0, line.indexOf(':')).trim();
            String[] f = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            totals[2 * i] = Long.parseLong(f[0]);
            totals[2 * i + 1] = Long.parseLong(f[8]);
            long[] prev = lastNet == null ? null : new long[] { lastNet[2 * i], lastNet[2 * i + 1] };
            long[] rate = rates(new long[] { totals[2 * i], totals[2 * i + 1] }, prev, now, lastNetTime);
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("FNAME", name);
            if (ux) {
                row.put("INMB", String.valueOf(totals[2 * i] / (1024 * 1024)));
                row.put("OUTMB", String.valueOf(totals[2 * i + 1] / (1024 * 1024)));
            } else {
                row.put("RECBPS", String.valueOf(rate[0]));
                row.put("TRANSBPS", String.valueOf(rate[1]));
            }
            rows.add(row);
            i++;
        }
        lastNet = totals;
        lastNetTime = now;
        return rows;
    }

    /** Per-second rates of counters since the previous sample (since boot on the first call). */
    private static long[] rates(long[] now, long[] prev, long nowTime, long prevTime) throws IOException {
        double secs;
        if (prev == null) {
            prev = new long[now.length];
            secs = Double.parseDouble(read("/proc/uptime").get(0).split("\\s+")[0]);
        } else {
            secs = (nowTime - prevTime) / 1000.0;
        }
        long[] r = new long[now.length];
        for (int i = 0; i < now.length; i++) r[i] = secs <= 0 ? 0 : Math.round((now[i] - prev[i]) / secs);
        return r;
    }
}
