package com.melnero.net;

import com.cydetia.common.ILogger;
import com.melnero.util.EncodingMap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class offers a basic parsing over the HTTP protocol. It basically parses
 * into three parts and a header map. See the <a href="http://www.ietf.org/rfc/rfc2616.txt">RFC</a>
 * for details about first HTTP parts. So, basically <code>part1</code> is
 * either an HTTP method (client) or the HTTP version (server),
 * <code>part2</code> is either an URL (client) or a numeric code (server) and
 * <code>part3</code> is either the HTTP version (clients) or a reason phrase
 * (server).
 *
 */
public class HTTPReader {

    /**
     * States advance with ++ and += 2, so these values must stay consecutive and in this order.
     */
    private static final short ST_PART1 = 1;
    private static final short ST_PART2 = 2;
    private static final short ST_PART3 = 3;
    private static final short ST_HEADER_NAME = 4;
    private static final short ST_HEADER_VALUE = 5;
    private static final short ST_BODY = 6;

    private int state = ST_PART1;

    private String part1;
    private String part2;
    private String part3;

    private int contentLength = -1;
    private boolean chunked;
    private String contentEncoding = BasicRules.US_ASCII;

    private String body = "";
    private Map headers = new HashMap(10);
    private InputStream in;

    /** <code>iWay</code> logger interface. */
    private ILogger logger;

    // Avoid unnecessary reads.
    private boolean deferBodyRead, bodyRead;

    /**
     * Construct a HTTP reader.
     *
     * @param logger logger implementation for log integration.
     * @param in     <code>InputStream</code> for parsing.
     */
    public HTTPReader(ILogger logger, InputStream in) {
        this.logger = logger;
        this.in = in;
    }

    /**
     * Construct a HTTP reader.
     *
     * @param logger logger implementation for log integration.
     * @param in     <code>InputStream</code> for parsing.
     * @param deferBodyRead if set, the body is not read while parsing.
     */
    public HTTPReader(ILogger logger, InputStream in, boolean deferBodyRead) {
        this.logger = logger;
        this.in = in;
        this.deferBodyRead = deferBodyRead;
    }

    /**
     * Reads through the inputstream. After read, the application should be able
     * to query this structure through the query methods.
     */
    public void read() throws IOException {
        stateMachine();
    }

    /**
     * Part 1 of the HTTP packet. See above the description of this packet.
     */
    public String getPart1() {
        return part1;
    }

    /**
     * Part 2 of the HTTP packet. See above the description of this packet.
     */
    public String getPart2() {
        return part2;
    }

    /**
     * Part 3 of the HTTP packet. See above the description of this packet.
     */
    public String getPart3() {
        return part3;
    }

    /**
     * Returns the HTTP headers information.
     */
    public Map getHeaders() {
        return headers;
    }

    /**
     * Returns the body content-length value.
     */
    public int getContenLength() {
        return contentLength;
    }

    /**
     * Returns the body of the HTTP in a <code>String</code> instance
     * (body is actually <code>String</code>).
     */
    public String getBody() throws IOException {
        if (bodyRead) {
            return body;
        }
        // The body is read lazily only for POST; for any other method it stays "".
        if ("POST".equalsIgnoreCase(part1)) {
            readBody();
        }
        return body;
    }

    /**
     * Returns the body of the HTTP as an <code>InputStream</code> reader.
     */
    public InputStream getBodyStream() throws IOException {
        // Returns null once the body has been consumed into the body string.
        if (bodyRead) {
            return null;
        }
        if (!chunked) {
            // Without chunking, the raw stream is returned. It is not limited to Content-Length,
            // so the caller must stop at that count.
            return in;
        }
        return new ChunkedInputStream(in, logger);
    }

    /**
     * This method implements a state machine in charge of the parsing.
     */
    private void stateMachine()
            throws IOException {

        byte b;
        StringBuffer sb = new StringBuffer();
        String name = null;
        String value = null;
        // The loop ends at end of stream or when the body state is reached; anything after the
        // headers stays in in unless readBody consumes it.
        while ((b = (byte)in.read()) != -1) {
            switch (b) {
                // CR is dropped everywhere, so lines end on LF alone and a bare LF also ends a
                // line.
                case BasicRules.CR: {
                    continue;
                }
                case BasicRules.COLON: {
                    // Only the first colon of a header line splits name from value. Later colons,
                    // and colons in the first line, are kept as text.
                    if (state == ST_HEADER_NAME) {
                        // Names are stored lowercased, so map lookups must use lowercase keys such
                        // as "content-length".
                        name = sb.toString().toLowerCase();
                        sb.setLength(0);
                        state++;
                        continue;
                    }
                    break;
                }
                case BasicRules.SP: {
                    switch (state) {
                        // Spaces inside header names and values are kept; values are trimmed only
                        // when stored.
                        default: {
                            sb.append((char)b);
                            continue;
                        }
                        case ST_PART1: {
                            part1 = sb.toString();
                            sb.setLength(0);
                            // Each space in the first line ends a part, so two adjacent spaces
                            // yield an empty part.
                            state++;
                            continue;
                        }
                        case ST_PART2: {
                            part2 = sb.toString();
                            sb.setLength(0);
                            state++;
                            continue;
                        }
                        case ST_PART3: {
                            // spaces inside the third part are dropped
                            continue;
                        }
                    }
                }
                case BasicRules.LF: {
                    switch (state) {
                        default: {
                            break;
                        }
                        case ST_PART2: {
                            part2 = sb.toString();
                            sb.setLength(0);
                            // A first line with only two parts, such as "HTTP/1.1 200", jumps
                            // straight to header names and leaves part3 null.
                            state+= 2;
                            continue;
                        }
                        case ST_PART3: {
                            part3 = sb.toString();
                            sb.setLength(0);
                            state++;
                            continue;
                        }
                        case ST_HEADER_NAME: {
                            // empty line ends the headers
                            state += 2;
                            break;
                        }
                        case ST_HEADER_VALUE: {
                            value = sb.toString();
                            sb.setLength(0);
                            // A repeated header replaces the earlier value. The log shows the
                            // untrimmed value.
                            headers.put(name, value.trim());
                            logger.debug("Header: '" + name + "' value: '" + value + "'.");
                            state = ST_HEADER_NAME;
                            if (name.equalsIgnoreCase("Content-Length")) {
                                try {
                                    // An invalid number keeps the previous contentLength,
                                    // initially -1, so the body is then read to end of stream.
                                    contentLength = Integer.valueOf(value.trim());
                                    logger.debug("Content-Length header value is: " + contentLength);
                                } catch (NumberFormatException nfe) {
                                    logger.error("Content-Length header has invalid number. ", nfe);
                                }
                            } else if (name.equalsIgnoreCase("Content-Type")) {
                                int idxCharSet = value.indexOf("charset=");
                                if (idxCharSet != -1) {
                                    // Everything after the 8 characters of "charset=" is taken, so
                                    // "text/xml; charset=UTF-8" yields "UTF-8", but any parameter
                                    // that follows would be included.
                                    contentEncoding = EncodingMap.getIANA2JavaMapping(value.substring(idxCharSet + 8).trim());
                                    if (contentEncoding == null) {
                                        contentEncoding = BasicRules.US_ASCII;
                                        logger.info("charset IANA '" + value + "' not found. Using US_ASCII");
                                    }
                                    logger.debug("Java charset value is: " + contentEncoding);
                                }
                            } else if (name.equalsIgnoreCase("transfer-encoding") &&
                                    value.trim().equals("chunked")) {
                                chunked = true;
                            }
                            continue;
                        }
                    }
                    // line feeds are never kept in the buffer
                    if (state != ST_BODY) {
                        continue;
                    }
                    // Reached only after the empty line that ends the headers, with state now
                    // ST_BODY.
                    break;
                }
            }
            if (state == ST_BODY) {
                // The body is read here only for POST and when not deferred; otherwise it stays in
                // the stream for getBody or getBodyStream.
                if (!deferBodyRead && "POST".equalsIgnoreCase(part1)) {
                    readBody();
                }
                break;
            }
            sb.append((char)b);
        }
        logger.debug("part 1: '" + part1 + "'.");
        logger.debug("part 2: '" + part2 + "'.");
        logger.debug("part 3: '" + part3 + "'.");
        logger.debug("Body  : '" + body + "'.");
    }

    private void readBody()
            throws IOException {
        // Content-Length 0 marks the body as read without touching the stream.
        if (contentLength == 0) {
            logger.debug("There is no body to read.");
            bodyRead = true;
            return;
        }
        InputStream is = getBodyStream();
        // null only when the body was already read, so this call adds nothing.
        if (is == null) return;
        bodyRead = true;
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int cnt;
        if (contentLength != -1) {
            int left = contentLength;
            while (left > 0) {
                cnt = is.read(buf, 0, Math.min(left, buf.length));
                // A stream that ends early stops the loop silently, leaving a shorter body.
                if (cnt <= 0) break;
                ba.write(buf, 0, cnt);
                left -= cnt;
            }
        } else {
            // With no length, reading runs to the end of the stream, or to the end of the chunked
            // data.
            while ((cnt = is.read(buf)) >= 0) {
                ba.write(buf, 0, cnt);
            }
        }
        // Decodes with the charset from Content-Type, defaulting to BasicRules.US_ASCII.
        body = ba.toString(contentEncoding);
    }

    /**
     * Opens the sample response file.
     */
    public static void main(String args[])
            throws IOException {
        new FileInputStream(args[0]);
    }
}
