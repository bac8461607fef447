package com.melnero.net;

import com.cydetia.common.ILogger;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <code>InputStream</code> that decodes an HTTP body sent with the chunked
 * transfer coding (<a href="http://www.ietf.org/rfc/rfc2616.txt">RFC 2616</a>, 3.6.1):
 * each chunk is its size in hex (with optional extensions) on a line, the data
 * and a CRLF; a chunk of size 0, optional trailers and an empty line end the body.
 */
public class ChunkedInputStream extends InputStream {

    /** Underlying input stream.*/
    private InputStream in;
    private ILogger logger;

    /** Bytes left in the current chunk. */
    private int left;
    private boolean eof;

    public ChunkedInputStream(InputStream in, ILogger logger) {
        this.in = in;
        this.logger = logger;
    }

    /**
     * Read one byte of data only.
     */
    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    /**
     * Read data of the current chunk, going on to the next one when it is used up.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (eof) {
            return -1;
        }
        if (left == 0) {
            nextChunk();
            if (eof) {
                return -1;
            }
        }
        int count = in.read(b, off, Math.min(len, left));
        if (count == -1) {
            throw new IOException("Stream was exhaust inside an http chunk.");
        }
        left -= count;
        if (left == 0) {
            readLine(in);  // the CRLF after the chunk data
        }
        return count;
    }

    private void nextChunk() throws IOException {
        String line = readLine(in);
        int ext = line.indexOf(';');
        if (ext != -1) {
            line = line.substring(0, ext);
        }
        try {
            left = Integer.parseInt(line.trim(), 16);
        } catch (NumberFormatException nfe) {
            throw new IOException("Invalid http chunk size: '" + line + "'");
        }
        logger.debug("Chunk size is: " + left);
        if (left == 0) {
            // trailers up to the empty line
            while (readLine(in).length() > 0) {
            }
            eof = true;
        }
    }

    /**
     * Reads a line ended by LF, without its CR LF; "" at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != BasicRules.LF) {
            if (c != BasicRules.CR) {
                sb.append((char)c);
            }
        }
        return sb.toString();
    }
}
