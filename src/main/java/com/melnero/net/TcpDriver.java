package com.melnero.net;

import java.io.IOException;
import java.util.Properties;

/**
 * <P>TcpDriver is an implementation of NetworkDriver to provide simple TCP based communications.</P>
 */

public class TcpDriver extends NetworkDriver {
  /**
   * Defaults apply until setHost, setPort or set replaces them.
   */
  private String host = "";
  private int port = 0;

  public String getHost( ) {
    return host;
  }

  public void setHost( String host ) {
    this.host = host;
  }

  public int getPort( ) {
    return port;
  }

  public void setPort( int port ) {
    this.port = port;
  }

  public void list(Properties prop) {
    prop.put("host", host);
    // The port is stored as a String because Properties values are read back as strings by set.
    prop.put("port", Integer.toString(port));
  }

  /**
   * The set method is used to set an incoming streams attribute values
   * @param prop - a java.util.Properties object containing the attribute values
   */
  public void set(Properties prop) {
    if (prop == null) {
      return;
    }

    // A missing key keeps the current value.
    host = prop.getProperty("host", host);
    // A non-numeric port throws NumberFormatException after host has already been updated.
    port = Integer.parseInt(prop.getProperty("port", Integer.toString(port)));
  }

  /**
   * The connect method is one of two connect methods that may be used by a derived class to establish
   * a connection to the network.
   * @param userid - an optional string containing the user name needed to connect
   * @param password - an optional string containing the password for the user name
   * @return a NetworkConnection that is ready for send messages and receiving messages
   * @throws IOException - any I/O errors that occur will throw an exception
   */
  public NetworkConnection connect(String userid, String password)
    throws IOException {
    // userid and password are not used, so both connect methods open the same plain socket to host
    // and port.
    return new TcpConnection(this);
  }

  /**
   * @return a NetworkConnection that is ready for send messages and receiving messages
   * @throws IOException - any I/O errors that occur will throw an exception
   */
  public NetworkConnection connect( ) throws IOException {
    return new TcpConnection(this);
  }
}
