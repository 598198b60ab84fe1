package com.ibm.maestro.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CreatePasswordFile password dir file. */
public class CreatePasswordFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOneUtfRecordNamedByTheThirdArgument() throws Exception {
        File dir = tmp.newFolder("vault");
        CreatePasswordFile.main(new String[] { "s3cr\u00e9t", dir.getPath(), "983560492714" });
        CreatePasswordFile.main(new String[] { "second", dir.getPath(), "983560492714" });
        File f = new File(dir, "983560492714");
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        assertEquals("second", in.readUTF());
        assertEquals(-1, in.read());
        in.close();
    }

    @Test
    public void missingDirectoryIsRejectedWithEachCheck() throws Exception {
        File missing = new File(tmp.getRoot(), "nope");
        try {
            new CreatePasswordFile().writePasswordFile("pw", "f", missing);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("exists=false"));
            return;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void wrongArgumentsPrintUsageAndExitMinusOne() throws Exception {
        ToolRun r = ToolRun.run(CreatePasswordFile.class.getName(), "only-one");
        assertEquals(255, r.exit);
        assertTrue(r.output, r.output.contains("Usage: java " + CreatePasswordFile.class.getName() + " <password>"));
    }
}
