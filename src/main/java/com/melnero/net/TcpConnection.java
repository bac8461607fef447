package com.melnero.net;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * TcpConnection is used by the TcpDriver class in the connect()
 * method.
 */

public class TcpConnection extends NetworkConnection {
  private Socket socket;

  /**
   * Connects inside the constructor, so a failed connect throws IOException before the streams are
   * initialised.
   */
  public TcpConnection(TcpDriver driver) throws IOException {
    socket = new Socket(driver.getHost(), driver.getPort());
    super.init(socket.getOutputStream(), socket.getInputStream());
  }

  /**
   * This is the method that closes the connection to the network
   */

  public void close( ) {
    if (socket == null) {
      return;
    }

    // socket is cleared only after a successful close, so a failed close leaves it set and a later
    // call tries again.
    try {
      socket.close();
      socket = null;
    } catch (IOException ignore) {
    }

    super.close();
  }


  /**
   * After an explicit close, the null check turns this into a no-op.
   */
  protected void finalize( ) {
    close();
  }

  /**
   * This method allows the socket of the connection to be set with a timeout value in milliseconds
   * @param timeout - The milliseconds to timeout when reading on the socket
   */
  public void settimeout (int timeout) {

    try {
      // A timeout of 0 means reads block without limit.
      socket.setSoTimeout(timeout);
    }
    catch (SocketException e) { e.printStackTrace(); }

  }

}
