/*
 * Maps a region of a file into memory for reading and writing, creating the file first if it is
 * absent, and returns the buffer callers share.
 */
package com.ibm.crl.jomo.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class ShareMemoryTool {
    public static MappedByteBuffer createSharedMemoryZone(File swapFile, int startPoint, int mapSize) throws Exception {
        RandomAccessFile raf = null;
        FileChannel fc = null;
        MappedByteBuffer mbb = null;

        try {
            if (!swapFile.exists()) {
                swapFile.createNewFile();
            }

            raf = new RandomAccessFile(swapFile, "rw");
            fc = raf.getChannel();
            // The file grows when startPoint plus mapSize passes its end, so start 0 and size 4096
            // on an empty file yield 4096 bytes.
            mbb = fc.map(FileChannel.MapMode.READ_WRITE, startPoint, mapSize);
        } catch (FileNotFoundException e) {
            Tracer.error(ShareMemoryTool.class, "swap file not found. exit");
            throw e;
        } catch (IOException e) {
            Tracer.error(ShareMemoryTool.class, "failed to read or write swap file. exit");
            throw e;
        } finally {
            // Closing the file leaves the returned mapping valid.
            if (raf != null) {
                raf.close();
            }
        }

        return mbb;
    }
}
