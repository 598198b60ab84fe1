/*
 * A byte output stream that can hand the bytes written to it to a reader as an input stream.
 */
package com.ibm.maestro.http.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayOutputStreamExt extends ByteArrayOutputStream {
    public ByteArrayOutputStreamExt() {
        super();
    }
    public ByteArrayOutputStreamExt(int size) {
        super(size);
    }
    public ByteArrayInputStream createInputStream() {
        // Reads from the internal buffer up to count, so only bytes written so far are visible.
        return new ByteArrayInputStream(buf, 0, count);
    }
}
