/*
 * Tests composing AS1, AS2 and AS3 receipts and sending them back over HTTP, HTTPS, an HTTP proxy
 * and SMTP. Each composed receipt is written out, parsed with HTTPReader and unwrapped with the
 * receiver's keys through SMIMEReadHelper, so the checks run on what a partner would receive.
 * Delivery tests start a Peer thread on a loopback socket bound to port 0, post to the port it was
 * given, then join the thread and inspect the request it stored. The proxy cases chain two Peers,
 * one acting as proxy and tunnelling or forwarding to the other.
 */
package com.melnero.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.net.SocketFactory;

import org.junit.Test;

import com.melnero.net.ComposedInputStream;
import com.melnero.net.HTTPReader;
import com.melnero.net.SSLService;
import com.melnero.security.DigestAlgorithm;
import com.melnero.stubs.ConsoleLogger;

public class ASxReceiptTest {

    static final String PASS = TestKeys.PASS;
    /**
     * Passed in unchanged as the received-content MIC, which the report must echo exactly.
     */
    static final String MIC = "Pq8tbgk3p3OQvCYGOTgUTBHTNhE=, sha1";
    static final ConsoleLogger LOG = new ConsoleLogger();

    /**
     * Builds an AS2 receipt from "their id" to "ourid". A non-null err adds a fixed detailed-error
     * text, and sign chooses between a signed and a plain receipt.
     */
    static ASxReceiptComposer as2(boolean sign, String err) throws Exception {
        return ASxReceiptComposer.createAS2RC("their id", "ourid", MIC, "their id", "<1@them>", err,
                err == null ? null : "the body could not be decrypted", sign, DigestAlgorithm.SHA1, "orders",
                "Thu, 10 Dec 2026 10:00:00 GMT", TestKeys.sender(), "sender", PASS);
    }

    /** Reads an HTTP receipt as the partner does; returns its two report parts as text. */
    static String[] report(HTTPReader r) throws Exception {
        // The reader has already split off the headers, so ComposedInputStream is given both the
        // headers and the body stream to rebuild a whole part.
        MimeBodyPart part = new MimeBodyPart(new ComposedInputStream(r.getBodyStream(), r.getHeaders()));
        SMIMEReadHelper reader = new SMIMEReadHelper(LOG, null);
        reader.init(TestKeys.receiver(), PASS, null, "receiver", PASS);
        // Unsigned receipts also come back from process, and their report is checked the same way.
        MimeBodyPart report = reader.process(part);
        assertEquals("multipart/report", new ContentType(report.getContentType()).getBaseType());
        MimeMultipart mp = (MimeMultipart) report.getContent();
        // Part 0 carries the readable text, where the detailed error appears, and part 1 carries
        // the disposition fields, as the assertions below rely on.
        return new String[] { new String(mp.getBodyPart(0).getInputStream().readAllBytes()),
            new String(mp.getBodyPart(1).getInputStream().readAllBytes()) };
    }

    static HTTPReader replied(ASxReceiptComposer rc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rc.replyHTTP(out);
        // The bytes written by replyHTTP must equal getRawReceipt, so both ways of getting the
        // receipt agree.
        assertArrayEquals(out.toByteArray(), rc.getRawReceipt());
        HTTPReader r = new HTTPReader(LOG, new ByteArrayInputStream(out.toByteArray()));
        r.read();
        // For a response, getPart2 holds the status code.
        assertEquals("200", r.getPart2());
        return r;
    }

    @Test
    public void composeReceipts() throws Exception {
        HTTPReader r = replied(as2(true, null));
        // The AS2 name "their id" contains a space and is sent in quotes.
        assertEquals("\"their id\"", r.getHeaders().get("as2-from"));
        assertEquals("ourid", r.getHeaders().get("as2-to"));
        assertTrue(((String) r.getHeaders().get("content-type")).startsWith("multipart/signed"));
        String[] rep = report(r);
        assertTrue(rep[1], rep[1].contains("Original-Message-ID: <1@them>\r\n"));
        assertTrue(rep[1], rep[1].contains("Received-content-MIC: " + MIC + "\r\n"));
        assertTrue(rep[1], rep[1].contains("Disposition: automatic-action/MDN-sent-automatically; processed\r\n"));

        // This receipt is unsigned, so its top-level type is the report itself, and the
        // disposition carries the error after "processed/".
        r = replied(as2(false, "error: decryption-failed"));
        assertTrue(((String) r.getHeaders().get("content-type")).startsWith("multipart/report"));
        rep = report(r);
        assertTrue(rep[1], rep[1].contains("Disposition: automatic-action/MDN-sent-automatically; processed/error: decryption-failed"));
        assertTrue(rep[0], rep[0].contains("Detailed Error: the body could not be decrypted"));

        // The AS3 receipt uses the MD5 digest, and the name "them", which has no space, is sent
        // without quotes.
        r = replied(ASxReceiptComposer.createAS3RC("them", "us", MIC, "them", "<2@them>", null, null, true,
                DigestAlgorithm.MD5, null, null, TestKeys.sender(), "sender", PASS));
        assertEquals("them", r.getHeaders().get("as3-from"));
        assertTrue(report(r)[1].contains("Original-Message-ID: <2@them>"));

        // This AS1 receipt is unsigned and has no keystore, so its key arguments are all null.
        r = replied(ASxReceiptComposer.createAS1RC("partner@127.0.0.1", MIC, "partner@127.0.0.1", "<3@them>",
                null, null, false, DigestAlgorithm.SHA1, null, null, null, null, null));
        assertTrue(report(r)[1].contains("Reporting-UA: AS1 Server"));
    }

    /** A partner or proxy on 127.0.0.1: reads one request, keeps it, answers 200 or hands on as a proxy. */
    static class Peer extends Thread {
        final ServerSocket server;
        /**
         * Written by the peer thread and read by the test only after join, which makes the writes
         * visible to it.
         */
        HTTPReader request;
        String body;

        /**
         * The socket is already bound, so the caller may post at once while the thread waits in
         * accept. The daemon flag lets the JVM exit even if no connection ever arrives.
         */
        Peer(ServerSocket server) {
            this.server = server;
            setDaemon(true);
            start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getLocalPort();
        }

        public void run() {
            try {
                Socket s = server.accept();
                request = new HTTPReader(LOG, s.getInputStream(), true);
                request.read();
                // CONNECT means this peer is the proxy for an HTTPS post. It answers 200 and then
                // copies bytes both ways, so the TLS session runs end to end between client and
                // partner.
                if ("CONNECT".equals(request.getPart1())) {
                    // The target is host:port. Only the port is used, and the host is always taken
                    // as 127.0.0.1.
                    Socket partner = new Socket("127.0.0.1", Integer.parseInt(request.getPart2().split(":")[1]));
                    s.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    pipe(s.getInputStream(), partner.getOutputStream());
                    pipe(partner.getInputStream(), s.getOutputStream());
                    // The sockets stay open here; each pipe thread closes its output when its
                    // input ends.
                    return;
                }
                body = request.getBody();
                // An absolute URL in the request line marks a plain proxy request.
                if (request.getPart2().startsWith("http://")) {
                    // a plain proxy hands the request on to the partner the absolute URL names
                    URL url = new URL(request.getPart2());
                    Socket partner = new Socket(url.getHost(), url.getPort());
                    // The request is rebuilt with only the path, and every received header is
                    // copied, proxy-authorization included.
                    StringBuffer out = new StringBuffer("POST " + url.getPath() + " HTTP/1.0\r\n");
                    for (Iterator i = request.getHeaders().entrySet().iterator(); i.hasNext();) {
                        Map.Entry e = (Map.Entry) i.next();
                        out.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                    }
                    // The 8859_1 charset writes each char as one byte.
                    partner.getOutputStream().write((out + "\r\n" + body).getBytes("8859_1"));
                    pipe(partner.getInputStream(), s.getOutputStream());
                    return;
                }
                // Content-Length 2 matches the "ok" body.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies in to out on a thread of its own and closes out when in ends. Any exception, such
         * as a socket closed by the other side, ends the copy silently.
         */
        static void pipe(final InputStream in, final OutputStream out) {
            new Thread() {
                public void run() {
                    try {
                        in.transferTo(out);
                        out.close();
                    } catch (Exception closed) {
                    }
                }
            }.start();
        }

        Peer done() throws InterruptedException {
            // Waits at most 10 seconds, so a peer that never got a request leaves request null and
            // the test fails rather than hangs.
            join(10000);
            return this;
        }
    }

    static void assertDelivered(Peer partner) throws Exception {
        partner.done();
        assertEquals("POST", partner.request.getPart1());
        // Accepts either the bare path or an absolute URL ending with this peer's port and the
        // path, because the request-line form depends on how the receipt was sent.
        assertTrue(partner.request.getPart2(), partner.request.getPart2().endsWith("127.0.0.1:" + partner.server.getLocalPort() + "/as2/mdn")
                || partner.request.getPart2().equals("/as2/mdn"));
        assertTrue(partner.body, partner.body.contains("Original-Message-ID: <1@them>"));
    }

    @Test
    public void deliverReceipts() throws Exception {
        // Port 0 lets the system choose a free port, with a backlog of 5 and the socket bound to
        // loopback only.
        Peer partner = new Peer(new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")));
        as2(false, null).postHTTP("127.0.0.1", partner.server.getLocalPort(), "/as2/mdn", null);
        assertDelivered(partner);

        java.security.KeyStore ks = TestKeys.receiver();
        // The receiver's keystore serves as both key and trust store, so the client trusts the TLS
        // server built from the same keys below.
        SocketFactory tls = SSLService.getSocketFactory(ks, PASS, ks, "TLS");
        partner = new Peer(SSLService.getServerSocket(ks, PASS, null, "TLS", false, 0, "127.0.0.1", LOG));
        as2(true, null).postHTTP("127.0.0.1", partner.server.getLocalPort(), "/as2/mdn", tls);
        assertDelivered(partner);

        partner = new Peer(SSLService.getServerSocket(ks, PASS, null, "TLS", false, 0, "127.0.0.1", LOG));
        Peer proxy = new Peer(new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")));
        // HTTPS through a proxy: the proxy must see CONNECT and the credentials, while the partner
        // inside the tunnel sees only the path and no proxy credentials.
        as2(false, null).postHTTPProxy("127.0.0.1", partner.server.getLocalPort(), "/as2/mdn", new URL(proxy.url()), "user", "pw", tls);
        assertDelivered(partner);
        assertEquals("CONNECT", proxy.request.getPart1());
        assertEquals("Basic dXNlcjpwdw==", proxy.request.getHeaders().get("proxy-authorization"));
        assertNull(partner.request.getHeaders().get("proxy-authorization"));
        assertEquals("/as2/mdn", partner.request.getPart2());

        partner = new Peer(new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")));
        proxy = new Peer(new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")));
        // Plain HTTP through a proxy: the proxy gets the partner's absolute URL, forwards the
        // request, and still receives the credentials.
        as2(false, null).postHTTPProxy("127.0.0.1", partner.server.getLocalPort(), "/as2/mdn", new URL(proxy.url()), "user", "pw", null);
        assertDelivered(partner);
        // done() also waits for the proxy's thread before its request is read.
        assertEquals(partner.url() + "/as2/mdn", proxy.done().request.getPart2());
        assertEquals("Basic dXNlcjpwdw==", proxy.request.getHeaders().get("proxy-authorization"));
    }

    @Test
    public void mailReceipt() throws Exception {
        SmtpPeer peer = new SmtpPeer("mdn", "pw");
        try {
            ASxReceiptComposer rc = ASxReceiptComposer.createAS1RC("partner@127.0.0.1", MIC, "partner@127.0.0.1", "<3@them>",
                    null, null, true, DigestAlgorithm.SHA1, null, null, TestKeys.sender(), "sender", PASS);
            rc.replySMTP("127.0.0.1", "as1@127.0.0.1", "mdn", "pw");
            // Sent with the wrong password. The single message counted below shows it is not
            // delivered, and replySMTP returns without throwing, since nothing here catches an
            // exception.
            rc.replySMTP("127.0.0.1", "as1@127.0.0.1", "mdn", "wrong");
        } finally {
            // Closed in finally, so the mail listener is released even if sending throws.
            peer.close();
        }
        assertEquals(1, peer.messages.size());
        String msg = (String) peer.messages.get(0);
        assertTrue(msg, msg.contains("Subject: AS1Receipt") && msg.contains("multipart/signed"));
    }
}
