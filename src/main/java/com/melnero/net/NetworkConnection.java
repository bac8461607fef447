package com.melnero.net;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * This class is a generic connection. This is used to describe a connection in
 * the higher layers of the system.
 *
 */
public abstract class NetworkConnection {

    /**
     * Shared <code>OutputStream</code>.
     */
    private OutputStream ostream;

    /*
     * Shared <code>InputStream</code>.
     */
    private InputStream istream;

    /**
     * This initialization method should be called in the end of the
     * constructor in the inherited class. It opens the
     * <code>OutputStream</code> holder and the <code>InputStream</code>
     * holder.
     *
     * @param ostream OutputStream that should be returned during this
     *                instance lifetime.
     * @param istream InputStream that should be returned during this instance
     *                lifetime.
     */
    protected void init(OutputStream ostream, InputStream istream) {
        // Subclasses call this at the end of their constructor; until then, both getters return
        // null.
        this.ostream = ostream;
        this.istream = istream;
    }

    /**
     * Gets the OutputStream of this connection.
     * If the ostream variable is not set, it will
     * return <code>null</code> quietly.
     *
     * @return a <code>OutputStream</code> object.
     */
    public OutputStream getOutputStream() {
        return ostream;
    }

    /**
     * Gets the InputStream of this connection.
     * If the istream variable is not set, it will
     * return <code>null</code> quietly.
     *
     * @return a <code>InputStream</code> object.
     */
    public InputStream getInputStream() {
        return istream;
    }

    /**
     * Allows the class to close this connection.
     */
    public void close() {
        // Only drops the references and does not close either stream; subclasses release their own
        // resources before calling this.
        istream = null;
        ostream = null;
    }

}
