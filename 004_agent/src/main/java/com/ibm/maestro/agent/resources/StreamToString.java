package com.ibm.maestro.agent.resources;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;

import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

/**
 * Extracts a String from a range of bytes of an InputStream, decoding the bytes as UTF-8.
 * <p>
 * The constructor skips the first startPos bytes of the stream. The extract method then reads up to
 * (endPos - startPos) bytes plus a few bytes of slack, moves the start forwards past any leading UTF-8
 * continuation bytes and moves the end so that no multi-byte character is split. The adjusted offsets
 * are available from actualStart() and actualEnd() once extract has been called.</p>
 */
class StreamToString {

    /** The class name. */
    private static final String CLASSNAME = StreamToString.class.getCanonicalName();

    /** The logger. */
    private static final Logger log = Logger.getLogger(CLASSNAME, "com.ibm.maestro.agent.i18n.agentmessages");

    /** The constant for UTF-8 (not UTF8) */
    private static final String UTF8 = "UTF-8";

    /** The stream to be converted to its String form. */
    private final InputStream in;

    /** The starting position in the stream. */
    private final long startPos;

    /** The (uncorrected) end position in the stream. */
    private long endPos;

    /** The actual start position of the resulting string, as adjusted by the extract method. */
    private long actualStart = -1L;

    /** The actual end position of the resulting String, as adjusted by the extract method. */
    private long actualEnd = -1L;

    /** Serialization version identifier. */
    static final long serialVersionUID = 7624000444769115266L;

    /**
     * Constructor.
     */
    StreamToString(InputStream in, long startPos, long endPos) {

        if (log.isLoggable(FINER)) {
            log.entering(CLASSNAME, "StreamToString", new Object[] { startPos, endPos });
        }

        // Validate range parameters
        if (startPos < 0L) {
            throw new IllegalArgumentException("startPos = " + startPos + ", must not be negative.");
        }
        if (endPos < 0L) {
            throw new IllegalArgumentException("endPos = " + endPos + ", must not be negative.");
        }
        // Equal positions are allowed; extract then returns an empty string without reading the
        // stream.
        if (startPos > endPos) {
            throw new IllegalArgumentException("startPos " + startPos + " is greater than endPos " + endPos);
        }

        // Store the parameters.
        this.startPos = startPos;
        this.endPos = endPos;
        this.in = in;

        // Skip as many bytes as necessary to move to the right position.
        if (startPos > 0L) {
            try {
                // InputStream.skip may skip fewer bytes than asked, and it is called only once. A
                // short skip or an IOException is logged but not rethrown, and the range is made
                // empty, so extract reads nothing.
                long actualSkip = in.skip(startPos);
                if (actualSkip != startPos) {
                    if (log.isLoggable(FINE)) {
                         log.logp(FINE, CLASSNAME, "StreamToString", "skipped " + actualSkip
                             + " bytes instead of " + startPos + " requested.");
                    }
                    this.endPos = startPos;
                }
            } catch (IOException e) {
                    FFDCFilter.processException (e, "com.ibm.maestro.agent.resources.StreamToString", "88", this,
                                                new Object[] { in, startPos, endPos });
                if (log.isLoggable(FINE)) {
                    log.logp(FINE, CLASSNAME, "StreamToString", "Exception calling InputStream.skip(): " + e);
                }
                this.endPos = startPos;
            }
        }

        log.exiting(CLASSNAME, "StreamToString");
    }

    /**
     * Extracts the characters from a stream, constrained by the start and end offsets.
     * Not all the characters in a given start to end range can necessarily be transformed into a string,
     * as multi-byte characters may be split. In this case, the first range in the stream may contain the
     * first portion of a multi-byte character, and the last character may include part of a multibyte
     * character, but the range in between will be contiguous and will contain only unsplit characters.
     */
    String extract() {

        // Each call reads on from the stream's current position, so a second call covers the bytes
        // after the first buffer, not the same range again.
        log.entering(CLASSNAME, "extract");

        // If the range is zero bytes long, no work is necessary.
        long lrangelen = endPos - startPos;
        if (lrangelen == 0L) {
            actualStart = startPos;
            actualEnd = endPos;
            log.exiting(CLASSNAME, "extract", "empty string since startPos == endPos");
            return "";
        }

        // If the start and end positions are far enough apart that their difference is a problem,
        // adjust the difference to a satisfactory length.

        long lbuflen = lrangelen + 3L; // plus 3 bytes of slack beyond the range
        // The three spare bytes let a character that starts on the last byte of the range be
        // completed, since a four-byte lead at the last index needs exactly three more. The string
        // may therefore end up to three bytes past endPos. For a 10-byte range the buffer is 13
        // bytes.
        if (lbuflen > (long)Integer.MAX_VALUE) {
            if (log.isLoggable(FINE)) {
            log.logp(FINE, CLASSNAME, "extract",
                "difference between startPos and endPos is close to or greater than MAX_INT, adjusting range");
            }
            // Keeps the array size below Integer.MAX_VALUE. The range is shortened to match, so
            // the result then covers less than startPos to endPos.
            lbuflen = (long)Integer.MAX_VALUE - 1L;
            lrangelen = lbuflen - 3L;
        }

        // The range is valid, so size and allocate the buffer accordingly.
        int buflen = (int)lbuflen;
        byte[] buf = new byte[buflen];

        // Read the characters into the buffer. Exceptions are caught for purposes of logging.
        String result = "";
        int bytesRead = 0;
        try {
            // This is a single read call. It may return fewer bytes than the buffer holds even
            // when more data follows, and only what it returned is used.
            bytesRead = in.read(buf);
            if (log.isLoggable(FINER)) {
                log.logp(FINER, CLASSNAME, "extract",
                         "bytesRead = " + bytesRead + " of " + buflen + " bytes attempted.");
            }
        } catch (IOException e) {
                FFDCFilter.processException (e, "com.ibm.maestro.agent.resources.StreamToString", "136", this,
                                            new Object[0]);
            actualStart = startPos;
            actualEnd = actualStart;
            if (log.isLoggable(FINE)) {
                log.logp(FINE, CLASSNAME, "extract", "Error reading input stream", e);
            }
            log.exiting(CLASSNAME, "extract", result);
            return result;
        }

        // If no bytes were read, no string can be made.
        if (bytesRead < 1) {
            actualStart = startPos;
            actualEnd = actualStart;
            if (log.isLoggable(FINE)) {
                log.logp(FINE, CLASSNAME, "extract", "bytesRead = " + bytesRead);
            }
            log.exiting(CLASSNAME, "extract", result);
            return result;
        }

        // If bytes were read, establish the position offsets to use.
        
        // Use the actual range length (and the first byte in the sequence).
        int rangelen = (int)lrangelen;
        int i = 0;

        // Skip leading continuation bytes by incrementing i.
        // Don't allow i to exceed either the actual range (rangelen) or the actual number of bytes
        // actually read (bytesRead).
        while ((isContinuationByte(buf[i])) && (++i < rangelen && i < bytesRead)) { /* pass */ }
        if (log.isLoggable(FINER)) {
            log.logp(FINER, CLASSNAME, "extract", "buffer began with " + i + " continuation bytes");
        }

        // Adjust the actual start position past any continuation bytes that were skipped.
        actualStart = startPos + i;

        // The index of the last byte in the range: the end of the range or the last byte read,
        // whichever comes first.
        int last = (bytesRead >= rangelen) ? (rangelen - 1) : (bytesRead -1);

        // Find the offset of the start of the character after the one containing the byte at
        // position last.

        int j = charAfterOrAt(last, buf, bytesRead);
        // j is found with bytesRead as the limit, so it may reach into the slack bytes, up to
        // startPos + bytesRead. The guard keeps the length j - i from going negative; the result
        // is then empty and actualEnd equals actualStart.
        if (j < i) {
            j = i;
        }

        // Incorporate the final byte into the result by adding the true startPos to j.
        actualEnd = startPos + j;

        // The subarray of buf having valid data begins at index i and has length (j-i).
        try {
            // This String constructor replaces malformed input, such as bytes that byteType rates
            // -1, with the replacement character instead of throwing.
            result = new String(buf, i, j - i, UTF8);
        } catch (UnsupportedEncodingException e) {
            // This case should never happen, since every JVM supports UTF-8.
                FFDCFilter.processException (e, "com.ibm.maestro.agent.resources.StreamToString", "195", this,
                                            new Object[0]);
            throw new RuntimeException("Encoding '" + UTF8 + "' not recognized", e);
        }
        
        log.exiting(CLASSNAME, "extract", result);

        return result;
    }

    /**
     * @return the offset from the beginning of the InputStream of the first byte in the returned String
     * @throws IllegalStateException if called before extract has been called
     * @see #extract()
     */
    long actualStart() {
        // -1 is the unset marker. Every return path of extract assigns both offsets.
        if (actualStart < 0L) {
            throw new IllegalStateException("actualStart() called before extract() called");
        }
        return actualStart;
    }

    /**
     * @return the offset from the beginning of the InputStream of the byte after the last byte in the returned String
     * @throws IllegalStateException if called before extract has been called
     * @see #extract()
     */
    long actualEnd() {
        if (actualEnd < 0L) {
            throw new IllegalStateException("actualEnd() called before extract() called");
        }
        return actualEnd;
    }

    /**
     * A byte is a continuation byte if its high bit is set and the following bit is not.
     */
    static boolean isContinuationByte(byte value) {

        boolean result = false;

        // As signed bytes, -128 to -65 are 0x80 to 0xBF, the 10xxxxxx pattern.
        if (value < -64) {
            result = true;
        }

        return result;
    }

    /**
     * Returns an integer value indicating the byte type:
     * <ul>
     * <li>invalid byte = -1
     * <li>continuation byte = 0
     * <li>one byte character = 1
     * <li>start of a two byte character = 2
     * <li>start of a three byte character = 3
     * <li>start of a four byte character = 4
     * </ul>
     */
    static int byteType(byte value) {

        // As unsigned values: 0x00-0x7F is one byte, 0x80-0xBF continuation, 0xC0-0xDF a two-byte
        // lead, 0xE0-0xEF a three-byte lead, 0xF0-0xF7 a four-byte lead, and 0xF8-0xFF stays -1.
        int result = -1;

        // If the byte begins a single byte character return one
        if (value >= 0) {
            result = 1;
        }
        // If the byte is a continuation byte return zero
        else if (value < -64) {
            result = 0;
        }
        // If the byte marks the start of a two byte character return two
        else if (value < -32) {
            result = 2;
        }
        // If the byte marks the start of a three byte character return three
        else if (value < -16) {
            result = 3;
        }
        // If the byte marks the start of a four byte character return four
        else if (value < -8) {
            result = 4;
        }

        return result;
    }

    /**
     * Finds the offset in buf of the first byte after the character that contains the byte at pos.
     *
     * If that character would extend past buflen, the offset of its first byte is returned instead,
     * so that a partial character is not included.
     *
     * @param pos offset of a byte in the buffer, between 0 and buflen-1
     * @param buf the buffer containing the characters
     * @param buflen the number of valid bytes in the beginning of the buffer
     * @return the offset of the first byte after the character containing the byte at pos
     */
    private int charAfterOrAt(int pos, byte[] buf, int buflen) {

        // buflen counts the leading bytes that hold data; after a short read it is smaller than
        // buf.length.
        if (buflen > buf.length) {
            throw new IllegalArgumentException("buflen " + buflen + " > buf.length " + buf.length);
        }

        if (pos <0 || pos >= buflen) {
            throw new IllegalArgumentException("pos = " + pos + ", out of range; must be between 0 and buflen-1");
        }

        // Get the type of the byte at pos.
        int posType = byteType(buf[pos]);

        // the position of the first byte after the last byte in pos's character
        int result = -1;

        // If the byte at the position is the first byte in a single byte character,
        // increment the position and return the resulting position.
        if (posType == 1) {
            result = pos + 1;
        }

        // If the byte at the position is the first byte in a multiple byte character,
        // increase the result by the values posType in case it shows that we have
        // the full character.
        else if (posType > 1) {
            // Example: a three-byte lead at pos 9 gives 12. If only 11 bytes are valid, 9 is
            // returned and the partial character is left out.
            result = pos + posType;

            // If the calculated terminal position of the character occurs after
            // the end of the data buffer, return the starting position of the character.
            if (result > buflen) {
                result = pos;
            }
        }

        // If the byte is a continuation byte, search the neighbouring bytes for the
        // character boundary.
        else if (posType == 0) {
            result = charAfterOrAtContinuationByte(pos, buf, buflen);
        }

        // Invalid byte: treat it as a single byte.
        else {
            // The invalid byte is kept as one byte, and decoding turns it into a replacement
            // character.
            result = pos + 1;
        }

        return result;
    }

    /**
     * Finds the character boundary at or after the continuation byte at pos.
     */
    private int charAfterOrAtContinuationByte(int pos, byte[] buf, int buflen) {

        if (!isContinuationByte(buf[pos])) {
            throw new IllegalArgumentException("byte at pos " + pos + " = " + buf[pos] +
                                               ", must be a UTF-8 continuation byte");
        }

        int result = -1;
        int p = 0;

        // The forward scan stops at the first byte that is not a continuation byte, where the next
        // character starts.
        for (p = pos + 1; p < buflen; p++) {
            // The first byte after pos that is not a continuation byte starts the next character.
            if (byteType(buf[p]) != 0) {
                result = p;
                break;
            }
        } // for loop

        // If the result has not been assigned a value, search backwards from pos until a
        // byte that is not a continuation byte is found. If it starts a character, the result
        // is the offset just past the end of that character. If it is invalid, the result
        // is the byte after pos.

        if (result < 0) {
            // Reached only when every byte from pos to buflen - 1 is a continuation byte. A
            // one-byte character found here gives p + 1, which drops the stray continuation bytes
            // after it.
            for (p = pos - 1; p >= 0; p--) {
                int ptype = byteType(buf[p]);
                if (ptype == 0) {
                    continue;
                }
                else if (ptype > 0) {
                    result = p + ptype;

                    // If the character extends past the end of the data,
                    // use the start of that character instead.
                    if (result > buflen) {
                        result = p;
                    }
                }
                else {
                    result = pos + 1;
                }
                break;
            }
        } // if (result < 0)

        // Fall back to the byte after pos.
        if (result < 0) {
            // Reached when every byte from index 0 to buflen - 1 is a continuation byte.
            result = pos + 1;
        }

        return result;
    }
}
