package com.melnero.mime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.Base64;
import java.util.List;

/**
 * Test helper: an SMTP peer on 127.0.0.1:25 (the port the code sends to) that keeps the messages
 * it takes. When a user is given, it asks for AUTH LOGIN or PLAIN before MAIL.
 */
public class SmtpPeer extends Thread {

    final ServerSocket server;
    final String user, pass;
    /**
     * A Vector, so the test thread can read it while the server thread appends. Each entry is one
     * message body with CRLF line ends and the extra leading dot removed.
     */
    public final List messages = new Vector();

    public SmtpPeer(String user, String pass) throws IOException {
        this.user = user;
        this.pass = pass;
        server = new ServerSocket();
        // Lets a new peer bind port 25 again soon after an earlier one closed it.
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 25));
        // A daemon thread, so a peer that is never closed does not keep the JVM running.
        setDaemon(true);
        start();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        try {
            // Any IOException, whether from accept after close() or from inside a session, leaves
            // this loop and ends the whole server, not only that session.
            while (true) {
                Socket s = server.accept();
                try {
                    session(new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")), s.getOutputStream());
                } finally {
                    s.close();
                }
            }
        } catch (IOException closed) {
        }
    }

    static String decode(String b64) {
        return new String(Base64.getDecoder().decode(b64.trim()));
    }

    void session(BufferedReader in, OutputStream out) throws IOException {
        // With no user configured, every session starts authenticated.
        boolean authed = user == null;
        say(out, "220 test ESMTP");
        for (String line; (line = in.readLine()) != null;) {
            String cmd = line.toUpperCase();
            // Commands are matched upper-cased by prefix, while arguments come from the original
            // line, so the case of Base64 text is kept.
            if (cmd.startsWith("EHLO"))
                say(out, user == null ? "250 127.0.0.1" : "250-127.0.0.1\r\n250 AUTH LOGIN PLAIN");
            else if (cmd.startsWith("AUTH PLAIN")) {
                // Skips the 11 characters of "AUTH PLAIN ". The decoded value must be exactly NUL,
                // user, NUL, password, so for user "u" and password "p" only "\0u\0p" passes.
                authed = decode(line.substring(11)).equals("\0" + user + "\0" + pass);
                say(out, authed ? "235 ok" : "535 refused");
            } else if (cmd.startsWith("AUTH LOGIN")) {
                say(out, "334 VXNlcm5hbWU6");
                String u = decode(in.readLine());
                say(out, "334 UGFzc3dvcmQ6");
                // The two lines after the 334 replies are read as the Base64 user name and
                // password.
                authed = u.equals(user) && decode(in.readLine()).equals(pass);
                say(out, authed ? "235 ok" : "535 refused");
            } else if (cmd.startsWith("MAIL"))
                say(out, authed ? "250 ok" : "530 authentication required");
            else if (cmd.startsWith("DATA")) {
                say(out, "354 go ahead");
                StringBuffer msg = new StringBuffer();
                // Reads up to a line holding only "."; a line starting ".." loses one dot.
                for (String l; !(l = in.readLine()).equals(".");)
                    msg.append(l.startsWith("..") ? l.substring(1) : l).append("\r\n");
                messages.add(msg.toString());
                say(out, "250 ok");
            } else if (cmd.startsWith("QUIT")) {
                say(out, "221 bye");
                return;
            } else
                say(out, "250 ok");
        }
    }

    /**
     * Flushes each reply at once because the client waits for it; the two-line EHLO reply passes
     * its inner CRLF through unchanged.
     */
    static void say(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }
}
