/*
 * Tests how HTTPReader splits a byte stream into a start line, lower-cased headers and a body: by
 * Content-Length, by chunked transfer encoding or with neither, plus the malformed chunk cases. It
 * also tests ComposedInputStream, which rebuilds a MIME entity from the reader's headers and body
 * stream. Every case goes through read, which must call read() before any getter is used.
 */
package com.melnero.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;

import javax.mail.internet.MimeBodyPart;

import org.junit.Test;

import com.melnero.stubs.ConsoleLogger;

public class HTTPReaderTest {

    static HTTPReader read(byte[] http) throws Exception {
        HTTPReader r = new HTTPReader(new ConsoleLogger(), new ByteArrayInputStream(http));
        r.read();
        return r;
    }

    static HTTPReader read(String http) throws Exception {
        return read(http.getBytes("UTF-8"));
    }

    @Test
    public void requestsAndResponses() throws Exception {
        // "é" takes two bytes in UTF-8, so Content-Length 4 covers "hé!" and "tail" is left
        // unread. Header names are looked up in lower case.
        HTTPReader post = read("POST /as2/in HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/plain; charset=\"utf-8\"\r\nContent-Length: 4\r\n\r\nhé!tail");
        assertEquals("POST", post.getPart1());
        assertEquals("/as2/in", post.getPart2());
        assertEquals("HTTP/1.1", post.getPart3());
        assertEquals("127.0.0.1", post.getHeaders().get("host"));
        assertEquals(4, post.getContenLength());
        assertEquals("hé!", post.getBody());

        // The chunk extension ";name=v" and the trailer are dropped; the 2 and 3 bytes join into
        // "hello".
        HTTPReader chunked = read("POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n2;name=v\r\nhe\r\n3\r\nllo\r\n0\r\nX-Trailer: t\r\n\r\n");
        assertEquals("hello", chunked.getBody());

        HTTPReader response = read("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok");
        // For a response, the three parts are the version, the status code and the reason.
        assertEquals("HTTP/1.0", response.getPart1());
        assertEquals("200", response.getPart2());
        assertEquals("OK", response.getPart3());
        assertEquals("ok", new String(response.getBodyStream().readAllBytes()));

        HTTPReader get = read("GET /index.html HTTP/1.0\r\nAccept: */*\r\n\r\n");
        assertEquals("GET", get.getPart1());
        assertEquals("*/*", get.getHeaders().get("accept"));
        // With no length and no chunking, a request body is empty.
        assertEquals("", get.getBody());

        File f = File.createTempFile("response", ".txt");
        f.deleteOnExit();
        // main runs on an existing file and throws FileNotFoundException for a missing one.
        HTTPReader.main(new String[] { f.getPath() });
        try {
            HTTPReader.main(new String[] { f.getPath() + ".missing" });
            fail("missing file opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void chunkErrors() throws Exception {
        try {
            // Chunk errors surface from getBody, not from read(): "zz" is not a hex size, and
            // below a size of 9 is followed by only 2 bytes.
            read("POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhe\r\n").getBody();
            fail("bad chunk size accepted");
        } catch (java.io.IOException expected) {
        }
        try {
            read("POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nhe").getBody();
            fail("truncated chunk accepted");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void composedEntity() throws Exception {
        HTTPReader r = read("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello and more");
        ComposedInputStream in = new ComposedInputStream(r.getBodyStream(), r.getHeaders());
        // Headers are written back lower-cased, then a blank line, then the body cut to its
        // Content-Length of 5.
        assertEquals("content-type: text/plain\r\n\r\nhello", new String(in.readAllBytes()));

        r = read("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello and more");
        MimeBodyPart part = new MimeBodyPart(new ComposedInputStream(r.getBodyStream(), r.getHeaders()));
        assertEquals("hello", part.getContent());

        // an invalid length is read as none, as HTTPReader reads it
        r = read("HTTP/1.0 200 OK\r\nContent-Length: five\r\n\r\nhello");
        in = new ComposedInputStream(r.getBodyStream(), r.getHeaders());
        // The unreadable Content-Length header is not written back at all, leaving only the blank
        // line, and the body runs to the end of the stream.
        assertEquals(BasicRules.CRLF + "hello", new String(in.readAllBytes()));
    }
}
