package com.melnero.net;

import com.cydetia.common.ILogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
<P>
SSLService provides access to a pair of static methods, <CODE>getSocket</CODE> and
<CODE>getServerSocket</CODE>, which encapsulate the complexities of building and configuring a 
secure Socket and ServerSocket, respectively.
</P>
*/

public class SSLService {
	/**
	 * Names passed to setEnabledCipherSuites, which replaces the whole enabled set. The first two
	 * are TLS 1.3 suites and the last two are TLS 1.2 ECDHE-RSA suites, so a peer offering neither
	 * family cannot complete a handshake.
	 */
	private static final String[] strongSuites = { "TLS_AES_256_GCM_SHA384",
                                            "TLS_AES_128_GCM_SHA256",
                                            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                                            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"};
  /**
   * Package prefix set once at class load and prepended to every SSL class name that is loaded
   * reflectively below.
   */
  private static String PREFIX;
  // On Java 1.3 the SSL classes live in com.sun.net.ssl, later in javax.net.ssl.
  static {
      String vers = System.getProperty("java.version");
      // Any version string that contains "1.3" anywhere selects the older package name.
      if ( vers.indexOf ("1.3") != -1) {
          PREFIX = "com.sun.net.ssl.";
      }
      else {
          PREFIX = "javax.net.ssl.";
      }

  }
 
    /**
Only the HIGH encryption strength ciphers (TLS_AES_256_GCM_SHA384,
TLS_AES_128_GCM_SHA256, TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256)
will be enabled for the Socket when set by this method.
@param ns - An SSL Socket obtained from a call to <CODE>SSLService.getSocket</CODE>.
@see #getSocket(KeyStore, String, KeyStore, String, int, boolean, String)
@see #getSocket(KeyStore, String, KeyStore, String, int, boolean, String, InetAddress, int)
*/
  public static void setStrongCypherSuites(SSLSocket ns) {
    // Any suite name the installed provider does not support makes this call throw
    // IllegalArgumentException.
    ns.setEnabledCipherSuites(strongSuites);
  }
  
 
  /**
This method provides an easy way to create a <CODE>ServerSocket</CODE> suitable
for SSL transactions.  If the required parameters are not provided, a standard
<CODE>ServerSocket</CODE> is created.  If the <CODE>ks</CODE> parameter is not
null, the <CODE>ServerSocket.setEnabledCipherSuites</CODE> method is invoked with the default cipher suites of the factory.  Any parameter may be null except the <CODE>port</CODE> parameter.
@param ks - The certificate -- see KeyManagerFactory .
@param password - The password for the certificate -- see KeyManagerFactory .
@param ts      -- The truststore -- see TrustManagerFactory .
@param algorithm  - The protocol algorithm. -- see SSLContext.
@param clientAuth -- Require client authentication -- see ServerSocket.setNeedClientAuth().
@param port       - The port for the server socket.
@param ipaddr     - The ip address specification for the server socket.
@param logger     - The <CODE>ILogger</CODE> for tracing operations. If null, messages are not logged.
@return   The <CODE>ServerSocket</CODE>  object is returned.
@throws  IOException - An I/O exception has occurred.

*/
  
  public static ServerSocket getServerSocket (KeyStore ks,
		                                          String password,
		                                          KeyStore ts,
		                                          String algorithm,
		                                          boolean clientAuth,
		                                          int port,
		                                          String ipaddr,
                                              ILogger logger)
                                          throws IOException {
    // Without a keystore there is no server identity to present, so a plain TCP socket is returned
    // and password, ts, algorithm and clientAuth are ignored.
    if (ks == null) {
      if (ipaddr == null) {
        return new ServerSocket(port);
      }
      else {
        // A backlog of 0 lets the platform choose its default queue length.
        return new ServerSocket(port, 0, InetAddress.getByName(ipaddr));
      }
    }
    ServerSocketFactory ssf = getServerSocketFactory(ks, password, ts, algorithm);
    // getServerSocketFactory reports every failure as null after printing the stack trace, so the
    // failure is turned into an IOException here.
    if (ssf == null) throw new IOException("SSLService cannot build the SSL server socket factory");
    ServerSocket sock = null;
    if (ipaddr == null) {
      sock = ssf.createServerSocket(port);
    }
    else {
      sock = ssf.createServerSocket(port, 0, InetAddress.getByName(ipaddr));
    }
    // The cast holds because the factory always comes from SSLContext.getServerSocketFactory.
    SSLServerSocket sslSock = (SSLServerSocket) sock;
    // This re-enables the factory defaults and overwrites any suites enabled before this call.
    sslSock.setEnabledCipherSuites(((SSLServerSocketFactory) ssf).getDefaultCipherSuites());
    // When true, a client that presents no certificate fails the handshake. When false, client
    // certificates are not required.
    sslSock.setNeedClientAuth(clientAuth);
    if (logger != null && logger.isDebugEnabled())
      {
        logger.debug("SSLService Enabled cipher suites:");
        String[] suites = sslSock.getEnabledCipherSuites();
        for (int i=0;i<suites.length;i++)
          logger.debug("SSLService " + suites[i]);
      }
    // sock and sslSock are the same object, so the settings above are kept.
    return sock;
  }


/**
This method provides an easy way to create a socket (<CODE>javax.net.ssl.SSLSocket</CODE>)
suitable for SSL transactions.  If the <CODE>strongEncryptionFlag</CODE> parameter is
true, the <CODE>Socket.setEnabledCipherSuites(strongSuites)</CODE>
method is invoked.  Any parameter may be null except the <CODE>host</CODE> and <CODE>port</CODE> parameters.
In this case, the IP address or domain name of the TCP/SSL peer must be provided as well as the 
port for the connection.</P>
@param ks - The certificate -- see KeyManagerFactory .
@param password - The password for the certificate -- see KeyManagerFactory .
@param ts      -- The truststore -- see TrustManagerFactory .
<i>NOTE:</i> If ts is null, the default SSL socket factory is used; otherwise the trust managers are built from ks.
@param host       - The host for the connection -- see Socket.
@param port       - The port for the connection -- see Socket.
@param strongEncryptionFlag - if true, only HIGH encryption cypher suites will be used <CODE>setStrongCypherSuites()</CODE>
@param protocol  - The protocol algorithm. -- see SSLContext.
@return   The <CODE>javax.net.ssl.SSLSocket</CODE>  object is returned suitable for SSL transactions.  If the required
parameters are not provided and an SSL socket cannot be created, an <CODE>IOException</CODE> is thrown.
@throws  IOException - An I/O exception has occurred.
*/
  
public static Socket getSocket (KeyStore ks,
                                String password,
                                KeyStore ts,
                                String host,
	                              int port,
                                boolean strongEncryptionFlag,
                                String protocol)
                                throws IOException {
    // When ts is null this yields the JVM default factory, and ks, password and protocol have no
    // effect.
    SocketFactory factory = getSocketFactory(ks, password, ts, protocol);
    if (factory == null) throw new IOException("SSLService cannot build the SSL socket factory");
    // The TCP connection opens here. The TLS handshake is deferred to the first I/O or
    // startHandshake, so the settings below still apply to it.
    SSLSocket socket = (SSLSocket) (factory.createSocket(host, port));
    SSLParameters params = socket.getSSLParameters();
    // "HTTPS" makes the handshake check that the peer certificate matches host. Without it, any
    // certificate that chains to a trusted root is accepted.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    // getSSLParameters returns a copy, so the change only takes effect once it is written back.
    socket.setSSLParameters(params);
    if (strongEncryptionFlag) {
      // Set after the parameters so that setSSLParameters cannot reset the suite list.
      socket.setEnabledCipherSuites(strongSuites);
    }
    return socket;
  }


  /**
This method provides an easy way to create a socket (<CODE>javax.net.ssl.SSLSocket</CODE>)
suitable for SSL transactions.  If the <CODE>strongEncryptionFlag</CODE> parameter is
true, the <CODE>Socket.setEnabledCipherSuites(strongSuites)</CODE>
method is invoked.  Any parameter may be null except the <CODE>host</CODE> and <CODE>port</CODE> parameters.
In this case, the IP address or domain name of the TCP/SSL peer must be provided as well as the 
port for the connection.  The local interface and local port for the connection may also be defined with this
method.</P>
@param ks - The certificate -- see KeyManagerFactory .
@param password - The password for the certificate -- see KeyManagerFactory .
@param ts      -- The truststore -- see TrustManagerFactory .
<i>NOTE:</i> If ts is null, the default SSL socket factory is used; otherwise the trust managers are built from ks.
@param host       - The host for the connection -- see Socket.
@param port       - The port for the connection -- see Socket.
@param strongEncryptionFlag - if true, only HIGH encryption cypher suites will be used <CODE>setStrongCypherSuites()</CODE>
@param protocol  - The protocol algorithm. -- see SSLContext.
@param inetaddr - The local interface for the connection -- see Socket.
@param localport   - The local port for the connection -- see Socket.
@return   The <CODE>javax.net.ssl.SSLSocket</CODE>  object is returned suitable for SSL transactions.  If the required
parameters are not provided and an SSL socket cannot be created, an <CODE>IOException</CODE> is thrown.
@throws  IOException - An I/O exception has occurred.
*/
  
public static Socket getSocket (KeyStore ks,
                                String password,
                                KeyStore ts,
                                String host,
	                              int port,
                                 boolean strongEncryptionFlag,
                                String protocol,
                                InetAddress inetaddr,
                                int localport)
                              throws IOException {
    // When ts is null this yields the JVM default factory, and ks, password and protocol have no
    // effect.
    SocketFactory factory = getSocketFactory(ks, password, ts, protocol);
    if (factory == null) throw new IOException("SSLService cannot build the SSL socket factory");
    // A null inetaddr and a localport of 0 let the system pick the local interface and an
    // ephemeral port.
    SSLSocket socket = (SSLSocket) ( factory.createSocket(host, port, inetaddr, localport));
    SSLParameters params = socket.getSSLParameters();
    // Host name verification against the peer certificate, as in the other getSocket.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(params);
    if (strongEncryptionFlag) {
      // Applied after setSSLParameters so the restricted list is what the handshake uses.
      socket.setEnabledCipherSuites(strongSuites);
    }
    return socket;
  }


/**
This method provides an easy way  to create a ServerSocketFactory suitable for SSL transactions.
@param ks - The certificate -- see KeyManagerFactory .
@param password - The password for the certificate -- see KeyManagerFactory .
@param ts      -- The truststore -- see TrustManagerFactory .
@param protocol  - The protocol algorithm. -- see SSLContext.
@return   The ServerSocketFactory object is returned suitable for SSL transactions, or null if it cannot be built.
*/
  

  public static ServerSocketFactory getServerSocketFactory (KeyStore ks, String password, KeyStore ts, String protocol) {
    // A null protocol defaults to "TLS".
    if (protocol == null) protocol = "TLS";
    SSLServerSocketFactory ssf =  null;
    try {
      // Every SSL class is reached by name through PREFIX, so the same code runs against either
      // package.
      Class clSSLContext = Class.forName (PREFIX + "SSLContext");
      Method method = clSSLContext.getMethod("getInstance" ,  new Class[] {String.class});
      Object ctx = method.invoke(null, new Object[] {protocol});
      Class clKeyManagerFactory = Class.forName (PREFIX + "KeyManagerFactory");
      Method getAlgMethod =  clKeyManagerFactory.getMethod("getDefaultAlgorithm", new Class[] {});
      String kmalgorithm = (String)getAlgMethod.invoke(null, new Object[] { });
      Method method1 = clKeyManagerFactory.getMethod("getInstance", new Class[] {String.class});
      Object kmf = method1.invoke(null, new Object[] {kmalgorithm});
      Class c = kmf.getClass();
      char[] pass = null;
      // A null password reaches KeyManagerFactory.init as a null char array.
      if (password != null) pass = password.toCharArray();
      Method initMethod = c.getMethod("init", new Class[] {KeyStore.class, char[].class});
      initMethod.invoke(kmf, new Object[] {ks, pass});
      Method getKeyManagers = c.getMethod("getKeyManagers");
      Object keyManagers = getKeyManagers.invoke(kmf, new Object[] {});

      // Stays null when ts is null, and SSLContext.init then falls back to the default trust
      // managers.
      Object trustManagers = null;
      if (ts != null) {
        Class clTrustManagerFactory = Class.forName (PREFIX + "TrustManagerFactory");
        getAlgMethod =  clTrustManagerFactory.getMethod("getDefaultAlgorithm", new Class[] {});
        String tmalgorithm = (String)getAlgMethod.invoke(null, new Object[] { });
        method1 = clTrustManagerFactory.getMethod("getInstance", new Class[] {String.class});
        Object tmf = method1.invoke(null, new Object[] {tmalgorithm});
        c = tmf.getClass();
        method = clTrustManagerFactory.getMethod("init", new Class[] {KeyStore.class});
        method.invoke(tmf, new Object[] {ts});
        method = clTrustManagerFactory.getMethod("getTrustManagers", new Class[] {});
        trustManagers = method.invoke(tmf, new Object[] {});

      }

      // SSLContext.init is looked up by name, its parameter types depend on the SSL package in use.
      Method[] all = clSSLContext.getMethods();
      Method init = null;
      // The first public method named init is used. If none is found, init stays null and the
      // invoke below throws into the catch.
      for (int i=0;i<all.length;i++) {
        if ("init".equals(all[i].getName())) {
          init = all[i];
          break;
        }
      }

      // A null SecureRandom makes the context use the default randomness source.
      init.invoke(ctx, new Object[] {keyManagers,  trustManagers, null});
      Method m = clSSLContext.getMethod("getServerSocketFactory", new Class[] {});
      ssf = (SSLServerSocketFactory) m.invoke(ctx, new Object[] {}); 
    }
    catch (Exception e) {
      // Every failure is printed and swallowed, leaving ssf null. Callers must check for null.
      e.printStackTrace();
    }

    return ssf;
  }

/**
This method provides an easy way  to create a SocketFactory suitable for SSL transactions.
The SocketFactory can be obtained for methods other than those provided by SSLService.
@param ks - The certificate -- see KeyManagerFactory .
@param password - The password for the certificate -- see KeyManagerFactory .
@param ts      -- The truststore -- see TrustManagerFactory .
@param protocol  - The protocol algorithm. -- see SSLContext.
@return   The SocketFactory object is returned suitable for SSL transactions, or null if it cannot be built.
*/

  public static SocketFactory getSocketFactory (KeyStore ks,  String password, KeyStore ts, String protocol) {
    // A null ts returns the shared JVM default factory, not one built from ks.
    if (ts == null) return SSLSocketFactory.getDefault();
    if (protocol == null) protocol = "TLS";
    SSLSocketFactory sf =  null;
    try {
      Class clSSLContext = Class.forName (PREFIX + "SSLContext");

      Method method = clSSLContext.getMethod("getInstance" ,  new Class[] {String.class});
      Object ctx = method.invoke(null, new Object[] {protocol});
      Class clTrustManagerFactory = Class.forName (PREFIX + "TrustManagerFactory");
      Method getAlgMethod =  clTrustManagerFactory.getMethod("getDefaultAlgorithm", new Class[] {});
      String tmalgorithm = (String)getAlgMethod.invoke(null, new Object[] { });
      Method method1 = clTrustManagerFactory.getMethod("getInstance", new Class[] {String.class});
      Object tmf = method1.invoke(null, new Object[] {tmalgorithm});
      Class c = tmf.getClass();
      Method initMethod = c.getMethod("init", new Class[] {KeyStore.class});
      // The trust managers are built from ks, while ts only decides whether this path is taken. A
      // null ks here means the default trust store.
      initMethod.invoke(tmf, new Object[] {ks});
      Method trustMethod = c.getMethod("getTrustManagers");
      Object trustManagers = trustMethod.invoke(tmf, new Object[] {});
      Object keyManagers = null;

      // Key managers are built only when ks is given. With none, no client certificate is offered.
      if (ks != null) {
        char[] pass = null;
        if (password != null) pass = password.toCharArray();
        Class clKeyManagerFactory = Class.forName (PREFIX + "KeyManagerFactory");
        getAlgMethod =  clKeyManagerFactory.getMethod("getDefaultAlgorithm", new Class[] {});
        String kmalgorithm = (String)getAlgMethod.invoke(null, new Object[] { });
        method1 = clKeyManagerFactory.getMethod("getInstance", new Class[] {String.class});
        Object kmf = method1.invoke(null, new Object[] {kmalgorithm});
        c = kmf.getClass();
        initMethod = c.getMethod("init", new Class[] {KeyStore.class, char[].class});
        initMethod.invoke(kmf, new Object[] {ks, pass});
        method = clKeyManagerFactory.getMethod("getKeyManagers", new Class[] {});
        keyManagers = method.invoke(kmf, new Object[] {});
      }

      // SSLContext.init is looked up by name, its parameter types depend on the SSL package in use.
      Method[] all = clSSLContext.getMethods();
      Method init = null;
      for (int i=0;i<all.length;i++) {
        if ("init".equals(all[i].getName())) {
          init = all[i];
          break;
        }
      }
      // Null key managers are passed through unchanged, as are the trust managers built above.
      init.invoke(ctx, new Object[] {keyManagers,  trustManagers, null});
      Method m = clSSLContext.getMethod("getSocketFactory", new Class[] {});
      sf = (SSLSocketFactory) m.invoke(ctx, new Object[] {}); 
    }
    catch (Exception e) {
      // Any failure is printed and yields a null return.
      e.printStackTrace();
    }
    return sf;
  }

}
