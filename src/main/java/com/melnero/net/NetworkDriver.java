package com.melnero.net;

import java.io.IOException;
import java.util.Properties;

/**
 *
 * This class is a generic driver implementation.
 * This class keeps the default properties and throughput informations about
 * the connection. It can be used to many purposes, as a driver itself, or to
 * create connections.
 *
 */
public abstract class NetworkDriver implements Cloneable {

    /**
     * Returns a <code>NetworkConnection</code> given a "raw" connection
     * information. The underlying connection type depends on the implementation
     * of this method.
     *
     * @param userid user ID
     * @param password user password
     */
    public abstract NetworkConnection connect(String userid, String password)
        throws IOException;

    /**
     * Returns a <code>NetworkConnection</code> object with default connection
     * parameters. The underlying connection type depends on the implementation
     * of this method.
     */
    public abstract NetworkConnection connect()
        throws IOException;

    /**
     * Lists the properties of the connection heavily depending of the
     * NetworkDriver implementation.
     */
    public abstract void list(Properties info);

    /**
     * Sets the information specified in the properties list
     * into the underlying driver.
     */
    public abstract void set(Properties info);

    /**
     * Connects to the socket described in the <code>Properties</code> list,
     * using the default values if not set.
     *
     * @param prop <code>Properties</code> with the connection properties.
     * @throws IOException on errors during connection.
     */
    public NetworkConnection connect(Properties prop)
        throws IOException {
        NetworkDriver networkDriver;
        try {
            // Connecting works on a shallow copy so that prop does not change this driver's
            // settings. Object.clone succeeds here because the class implements Cloneable.
            networkDriver = (NetworkDriver) this.clone();
        } catch (CloneNotSupportedException ce) {
            throw new IOException(ce.getMessage());
        }
        // Settings missing from prop keep this driver's values; with AppcDriver, a null prop
        // changes nothing.
        networkDriver.set(prop);
        // Uses the no-argument connect, so no userid or password is taken from prop.
        return networkDriver.connect();
    }
}
