package com.melnero.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Composite <code>InputStream</code> for a set of HTTP headers
 * and the HTTP body.
 */
public class ComposedInputStream extends InputStream {

    /** HTTP Line separator. */
    static byte[] CRLF = new byte[]{BasicRules.CR, BasicRules.LF};
    /** HTTP Default separator. */
    static byte[] SEP = new byte[]{BasicRules.COLON, BasicRules.SP};

    /** Underlying input stream.*/
    private InputStream in;
    /**
     * eof latches at end of data so later reads return -1. closed makes later reads throw.
     */
    private boolean eof, closed;

    /** Length of the HTTP body.*/
    private int contentLength = -1;
    /**
     * headPos indexes streamHead. bodyPos counts body bytes and is only used when contentLength is
     * known.
     */
    private int headPos, bodyPos;
    private byte streamHead[];

    /**
     * Construct a <code>InputStream</code> for headers and a given HTTP body.
     *
     * @param in      <code>InputStream</code> with the body of the HTTP packet.
     * @param headers <code>Map</code> with the HTTP headers. If the header
     *                <code>Content-Length</code> appears, it MUST have the
     *                right value.
     */
    public ComposedInputStream(InputStream in, Map headers) {
        this.in = in;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Removes the entry from the caller's map. Only the exact lowercase key
            // "content-length" matches; other spellings stay and are written out as headers.
            String length = (String)headers.remove("content-length");
            if (length != null) {
                try {
                    contentLength = Integer.valueOf(length.trim()).intValue();
                } catch (NumberFormatException nfe) {
                    // as HTTPReader reads it, an invalid length is none: the body runs to the end of the stream
                }
            }

            String val, key;
            // Headers are written in the map's iteration order, each as "key: value" followed by
            // CRLF.
            for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
                key = (String)i.next();
                val = (String)headers.get(key);
                out.write(key.getBytes(BasicRules.US_ASCII));
                out.write(SEP);
                out.write(val.getBytes(BasicRules.US_ASCII));
                out.write(CRLF);
            }
            // The blank line ends the header block; for example, {"a"="b"} gives "a: b\r\n\r\n",
            // which is 8 bytes.
            out.write(CRLF);

            streamHead = out.toByteArray();
        } catch (Exception uee) {
        }
    }

    /**
     * Read one byte of data only.
     */
    @Override
    public int read() throws IOException {
        if (closed) {
            throw new IOException("Attempted read from closed stream.");
        }
        if (eof) {
            return -1;
        }
        int b = -1;
        // All header bytes are served before any body byte is read from in.
        if (headPos < streamHead.length) {
            b = streamHead[headPos++] & 0xff;
        } else {
            if (contentLength < 0) {
                b = in.read();
                if (b == -1) {
                    eof = true;
                }
            } else {
                // With a known length, reading stops after contentLength body bytes even if in has
                // more.
                if (bodyPos >= contentLength) {
                    eof = true;
                    return -1;
                }
                b = in.read();
                bodyPos++;
            }
        }
        return b;
    }

    /**
     * Read data from the underlying stream.
     */
    @Override
    public int read(byte[] b, int off, int len)
        throws IOException {

        if (closed) {
            throw new IOException("Attempted read from closed stream.");
        }
        if (eof) {
            return -1;
        }
        int count = 0;

        int hl = streamHead.length - headPos;
        if (hl > 0) {
            if (hl <= len) {
                System.arraycopy(streamHead, headPos, b, off, hl);
                headPos = streamHead.length;
                // Fills the remaining space from the body. A -1 or 0 from the body counts as 0.
                // For example, with 10 header bytes left and len 16, 10 are copied and up to 6 are
                // requested from the body.
                int rest = read(b, off + hl, len - hl);
                return hl + (rest > 0 ? rest : 0);
            } else {
                // When the header remainder exceeds len, this call returns header bytes only.
                System.arraycopy(streamHead, headPos, b, off, len);
                headPos += len;
                return len;
            }
        } else {
            if (contentLength < 0) {  // body looks for a server ending
                count = in.read(b, off, len);
                if (count == -1) {
                   eof = true;
                }
            } else {  // body with a HTTP content length header
                // left is never negative here because each read is capped at left.
                int left = contentLength - bodyPos;
                if (left == 0) {
                    eof = true;
                    return -1;
                }
                int toread = (len > left) ? left : len;
                count = in.read(b, off, toread);
                if (count == -1) {
                    // A declared length that the stream cannot supply is an error, not end of
                    // stream.
                    throw new IOException("Stream was exhaust before all http body was read.");
                } else {
                    bodyPos += count;
                }
            }
        }
        return count;
    }

    /**
     * Read data from the underlying stream.
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    /**
     * Close the stream.
     */
    @Override
    public void close() throws IOException {
        // Closes only once. The finally block marks the stream closed even if in.close throws.
        if (!closed) {
            try {
                in.close();
            } finally {
                eof = true;
                closed = true;
            }
        }
    }
}
