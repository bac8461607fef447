/*
 * Creates SSL sockets that reach their target through an HTTP proxy. Init carries the proxy
 * address, optional Basic credentials, an optional local bind address, a logger and the
 * SSLSocketFactory that does the SSL work. Only createSocket(String, int) goes through the proxy:
 * it sends CONNECT, checks for a 200 status, skips the proxy's headers and layers an SSL socket
 * over the open connection. The other overloads and the cipher suite queries go straight to the
 * wrapped factory. Init needs its proxy host, port and factory set before a socket is created.
 */
package com.melnero.net;

import com.cydetia.common.ILogger;
import com.melnero.util.Base64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * <code>SSLSocketFactory</code> whose sockets go through an HTTP proxy: it connects
 * to the proxy, asks it for a tunnel with <code>CONNECT host:port</code> and layers
 * the SSL socket of the wrapped factory over that connection.
 */
public class SSLTunnelSocketFactory extends SSLSocketFactory {

    /**
     * The settings of a tunnel socket factory.
     */
    public static class Init {
        private String tunnelHost;
        private int tunnelPort;
        private String tunnelUserName;
        private String tunnelPassword;
        private SSLSocketFactory sslSocketFactory;
        private ILogger logger;
        /**
         * When localhost is null the system picks the local address and localport is not used.
         */
        private InetAddress localhost;
        private int localport;

        public Init() {
        }

        public void setTunnelHost(String tunnelHost) {
            this.tunnelHost = tunnelHost;
        }

        public void setTunnelPort(int tunnelPort) {
            this.tunnelPort = tunnelPort;
        }

        /** The proxy user, or null when the proxy asks for none. */
        public void setTunnelUserName(String tunnelUserName) {
            this.tunnelUserName = tunnelUserName;
        }

        public void setTunnelPassword(String tunnelPassword) {
            this.tunnelPassword = tunnelPassword;
        }

        public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
        }

        /** The logger, or null for none. */
        public void setLogger(ILogger logger) {
            this.logger = logger;
        }

        public void setLocalhost(InetAddress localhost) {
            this.localhost = localhost;
        }

        public void setLocalport(int localport) {
            this.localport = localport;
        }
    }

    private Init init;

    public SSLTunnelSocketFactory(Init init) {
        this.init = init;
    }

    /**
     * Opens a tunnel through the proxy to host:port and returns an SSL socket over it,
     * its handshake started.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket tunnel = init.localhost == null ? new Socket(init.tunnelHost, init.tunnelPort)
                : new Socket(init.tunnelHost, init.tunnelPort, init.localhost, init.localport);
        try {
            StringBuffer request = new StringBuffer("CONNECT " + host + ":" + port + " HTTP/1.0\r\n");
            if (init.tunnelUserName != null) {
                // A null password gives "user:" as the credentials, sent Base64 encoded in a Basic
                // Proxy-Authorization header; with no user name no header is sent.
                String credentials = init.tunnelUserName + ":" + (init.tunnelPassword == null ? "" : init.tunnelPassword);
                request.append("Proxy-Authorization: Basic ").append(Base64Codec.encodeString(credentials)).append("\r\n");
            }
            // The empty line ends the request headers; the proxy answers only after it.
            request.append("\r\n");
            OutputStream out = tunnel.getOutputStream();
            out.write(request.toString().getBytes(BasicRules.US_ASCII));
            out.flush();

            InputStream in = tunnel.getInputStream();
            // The status line is read up to LF with CR dropped: "HTTP/1.1 200 Connection
            // established" passes the check below, "HTTP/1.0 407 Proxy Authentication Required"
            // throws.
            String status = ChunkedInputStream.readLine(in);
            if (init.logger != null) {
                init.logger.debug("Proxy " + init.tunnelHost + ":" + init.tunnelPort + " answered: " + status);
            }
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200")) {
                throw new IOException("Unable to tunnel through proxy " + init.tunnelHost + ":" + init.tunnelPort
                        + " to " + host + ":" + port + ", proxy returns \"" + status + "\"");
            }
            // skip the proxy's headers
            while (ChunkedInputStream.readLine(in).length() > 0) {
            }
            // autoClose true ties the proxy connection to the SSL socket, so closing the SSL
            // socket also closes the tunnel.
            SSLSocket socket = (SSLSocket) init.sslSocketFactory.createSocket(tunnel, host, port, true);
            // Starting the handshake here makes its failures show inside the try, so the tunnel is
            // closed on them too.
            socket.startHandshake();
            return socket;
        } catch (IOException e) {
            // Closes the proxy connection on any failure before the SSL socket is returned, then
            // passes the exception on.
            tunnel.close();
            throw e;
        }
    }

    /**
     * Layers SSL over the given socket as it is, with no proxy request.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return init.sslSocketFactory.createSocket(s, host, port, autoClose);
    }

    /**
     * This and the next overloads connect directly through the wrapped factory, not through the
     * proxy.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return init.sslSocketFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return init.sslSocketFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return init.sslSocketFactory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return init.sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return init.sslSocketFactory.getSupportedCipherSuites();
    }
}
