/*
 * Tests SSLService sockets, TcpDriver and AppcDriver against servers on the loopback address. Echo
 * upper-cases each line it receives, and Partner plays the remote side of an APPC conversation on
 * port 7001 over plain TCP. Each test closes its server socket in finally, which makes the server
 * thread's accept fail and lets the thread end.
 */
package com.melnero.net;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnero.security.KeyStoreUtil;
import com.melnero.security.KeyTool;
import com.melnero.stubs.ConsoleLogger;

public class NetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Answers each line of each connection with the line upper-cased; silent after "wait". */
    static class Echo extends Thread {
        final ServerSocket server;
        /**
         * When true, each newly accepted socket is limited to strong cipher suites before anything
         * is read from it.
         */
        boolean strong;

        Echo(ServerSocket server) {
            this.server = server;
            setDaemon(true);
            start();
        }

        public void run() {
            while (true) {
                // Closes each connection when its lines run out. An IOException from one
                // connection is ignored unless the server socket has been closed, in which case
                // the thread ends.
                try (Socket s = server.accept()) {
                    if (strong)
                        SSLService.setStrongCypherSuites((SSLSocket) s);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String line; (line = in.readLine()) != null;)
                        if (!line.equals("wait"))
                            s.getOutputStream().write((line.toUpperCase() + "\n").getBytes());
                } catch (IOException e) {
                    if (server.isClosed())
                        return;
                }
            }
        }
    }

    static String exchange(OutputStream out, java.io.InputStream in, String line) throws IOException {
        out.write((line + "\n").getBytes());
        out.flush();
        // A fresh reader per call is enough here, since each request line gets exactly one line
        // back.
        return new BufferedReader(new InputStreamReader(in)).readLine();
    }

    static String exchange(Socket s, String line) throws IOException {
        try {
            return exchange(s.getOutputStream(), s.getInputStream(), line);
        } finally {
            // Each socket carries a single exchange and is then closed.
            s.close();
        }
    }

    @Test
    public void tlsSockets() throws Exception {
        // Both key pairs go into the same net.jks, and that one store serves as key and trust
        // material at both ends.
        File ks = KeyTool.keyPair(tmp.getRoot(), "net.jks", "JKS", "server", "secret");
        KeyTool.keyPair(tmp.getRoot(), "net.jks", "JKS", "client", "secret");
        KeyStore keys = KeyStoreUtil.getKeyStore(ks.getPath(), "JKS", "secret");
        Echo echo = new Echo(SSLService.getServerSocket(keys, "secret", keys, "TLS", true, 0, "127.0.0.1", new ConsoleLogger()));
        // The actual port is read back from the bound server socket.
        int port = echo.server.getLocalPort();
        try {
            assertEquals("HELLO", exchange(SSLService.getSocket(keys, "secret", keys, "127.0.0.1", port, false, "TLS"), "hello"));
            assertEquals("FACTORY", exchange(SSLService.getSocketFactory(keys, "secret", keys, "TLS").createSocket("127.0.0.1", port), "factory"));
            // Set before the third connection, so the server restricts its suites on that socket
            // while the client also passes true.
            echo.strong = true;
            assertEquals("STRONG", exchange(SSLService.getSocket(keys, "secret", keys, "127.0.0.1", port, true, "TLS",
                    InetAddress.getByName("127.0.0.1"), 0), "strong"));

            // a server certified for another name than the one the client asks for is refused
            try {
                exchange(SSLService.getSocket(keys, "secret", keys, "localhost", port, false, "TLS"), "localhost");
                fail("certificate for 127.0.0.1 accepted for localhost");
            } catch (javax.net.ssl.SSLHandshakeException expected) {
            }
            // a wrong key password is an I/O error
            try {
                SSLService.getSocket(keys, "wrong", keys, "127.0.0.1", port, false, "TLS");
                fail("wrong password accepted");
            } catch (IOException expected) {
            }
            try {
                SSLService.getServerSocket(keys, "wrong", null, "TLS", false, 0, "127.0.0.1", null);
                fail("wrong password accepted");
            } catch (IOException expected) {
            }

            // a client that trusts the server but holds no key is refused
            KeyStore trustOnly = KeyStore.getInstance("JKS");
            // Loading from null creates an empty in-memory store, which then holds the server
            // certificate as trusted but no key entry.
            trustOnly.load(null, null);
            trustOnly.setCertificateEntry("server", keys.getCertificate("server"));
            try {
                // The refusal may show during the handshake or at the first read; both are
                // IOExceptions.
                exchange(SSLService.getSocket(trustOnly, null, trustOnly, "127.0.0.1", port, false, "TLS"), "refused");
                fail("client without a key accepted");
            } catch (IOException expected) {
            }
        } finally {
            echo.server.close();
        }
    }

    @Test
    public void tcpDriver() throws Exception {
        // Port 0 takes a free port, with a backlog of 5, bound to the loopback address.
        Echo echo = new Echo(new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")));
        try {
            TcpDriver driver = new TcpDriver();
            driver.setHost("127.0.0.1");
            driver.setPort(echo.server.getLocalPort());
            NetworkConnection c = driver.connect();
            assertEquals("ONE", exchange(c.getOutputStream(), c.getInputStream(), "one"));
            c.close();

            Properties p = new Properties();
            // list writes the driver's settings into p. A fresh driver then connects from those
            // properties alone, and its own host stays "".
            driver.list(p);
            TcpDriver other = new TcpDriver();
            TcpConnection t = (TcpConnection) other.connect(p);
            assertEquals("", other.getHost());
            assertEquals("TWO", exchange(t.getOutputStream(), t.getInputStream(), "two"));
            // The "wait" line gets no answer, so the read gives up with SocketTimeoutException
            // instead of blocking forever.
            t.settimeout(200);
            try {
                exchange(t.getOutputStream(), t.getInputStream(), "wait");
                fail("read without an answer did not time out");
            } catch (SocketTimeoutException expected) {
            }
            t.close();
        } finally {
            echo.server.close();
        }
    }

    /** Stands for the mainframe TP: answers the opening line and the data line, then waits for the end. */
    static class Partner extends Thread {
        final ServerSocket server;
        String opening;
        boolean ended;

        Partner() throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            // A fixed port: the test's properties give no host or port, so the driver's defaults
            // must reach this address.
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7001));
            setDaemon(true);
            start();
        }

        public void run() {
            // Serves a single connection, then the thread ends.
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                opening = in.readLine();
                String data = in.readLine();
                // Replies with the second word of the opening line, " got ", and the data in upper
                // case: "ALLOCATE tp=ORDERTP ..." with "order 42" gives "tp=ORDERTP got ORDER 42".
                s.getOutputStream().write((opening.split(" ")[1] + " got " + data.toUpperCase() + "\n").getBytes());
                // True only when the client closes after the data line without sending more.
                ended = in.readLine() == null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Test
    public void appcConversation() throws Exception {
        Partner partner = new Partner();
        try {
            AppcDriver driver = new AppcDriver();
            Properties p = new Properties();
            p.setProperty("tpName", "ORDERTP");
            p.setProperty("remoteLu", "HOSTLU");
            p.setProperty("localLu", "LOCLU");
            p.setProperty("mode", "LU62");
            AppcConnection c = (AppcConnection) driver.connect(p);
            c.getOutputStream().write("order 42\n".getBytes());
            // Switches the conversation to receiving before the reply is read.
            c.prepare_to_receive();
            assertEquals("tp=ORDERTP got ORDER 42", new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
            c.dealloc();
            // Waits for Partner so that opening and ended are set before the asserts; the time
            // limit keeps the test from hanging.
            partner.join(5000);
            c.close();
            // The user is empty and mapped is "no" because the properties give neither.
            assertEquals("ALLOCATE tp=ORDERTP rlu=HOSTLU llu=LOCLU mode=LU62 user= mapped=no", partner.opening);
            assertTrue(partner.ended);
        } finally {
            partner.server.close();
        }
    }
}
