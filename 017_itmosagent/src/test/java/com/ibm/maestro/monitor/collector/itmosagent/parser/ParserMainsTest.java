package com.ibm.maestro.monitor.collector.itmosagent.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.maestro.security.utils.ToolRun;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The four parser mains on ./resource/*.xml (the collector against the agent is ITMOSCollectorTest's). */
public class ParserMainsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String row(String... nameValues) {
        StringBuilder b = new StringBuilder("<ROW>");
        for (int i = 0; i < nameValues.length; i += 2) {
            b.append("<COLUMN><NAME>").append(nameValues[i]).append("</NAME><VALUE>").append(nameValues[i + 1]).append("</VALUE></COLUMN>");
        }
        return b.append("</ROW>").toString();
    }

    private void table(String file, int rows, String content) throws Exception {
        File dir = new File(tmp.getRoot(), "resource");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, file));
        w.write("<SQLTABLE><ROWCOUNT>" + rows + "</ROWCOUNT>" + content + "</SQLTABLE>");
        w.close();
    }

    private String main(Class<?> c) throws Exception {
        ToolRun r = ToolRun.run(tmp.getRoot(), null, c.getName());
        assertEquals(r.output, 0, r.exit);
        String[] lines = r.output.trim().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void parsersPrintTheMetricJson() throws Exception {
        table("CPUtest.xml", 2, row("CPUID", "0", "BUSYCPU", "1000") + row("CPUID", "-1", "BUSYCPU", "4500"));
        table("Memorytest.xml", 1, row("MEMTOT", "800000", "MEMUSEDPCT", "37.5", "SAMPLENO", "1"));
        table("Disktest.xml", 1, row("BLKRDSSEC", "12", "BLKWRTNSEC", "34"));
        table("Nettest.xml", 2, row("RECBPS", "1", "TRANSBPS", "1") + row("RECBPS", "2097152", "TRANSBPS", "524288"));
        assertEquals("{\"CPU\":{\"busy_cpu\":45.0}}", main(CpuParser.class));
        String memory = main(MemoryParser.class);
        assertTrue(memory, memory.contains("\"memory_total\":8000.0") && memory.contains("\"memory_used_percent\":37.5"));
        String disk = main(DiskParser.class);
        assertTrue(disk, disk.contains("\"blocks_reads_per_second\":12") && disk.contains("\"blocks_written_per_second\":34"));
        String net = main(NetworkParser.class);
        assertTrue(net, net.contains("\"megabytes_received_per_sec\":2.0") && net.contains("\"megabytes_transmitted_per_sec\":0.5"));
    }
}
