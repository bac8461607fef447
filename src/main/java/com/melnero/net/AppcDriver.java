package com.melnero.net;

import java.io.IOException;
import java.util.Properties;

/**
 * <p>Description: This class is the driver of an <code>AppcConnection</code>.</p>
 *
 * Need to add mapping and add a getter for every parameter.
 * Make the set(property) method to test if the prop is 'legal'.
 */

public class AppcDriver
        extends NetworkDriver {

    /**
     * The TP name of the other side of the APPC connection.
     */
    private String tpName = "";
    /**
     * The remote LU name of the other side of the APPC connection.
     */
    private String remoteLu = "";
    /**
     * The local LU name of this side of the APPC connection.
     */
    private String localLu = "";
    /**
     * The LU model name of this side of the APPC connection.
     */
    private String mode = "";

    /**
     * Creates an empty <code>AppcDriver</code>.
     */
    public AppcDriver() {
    }

    /**
     * Sets the <code>tpName</code> property.
     *
     * @param tpName The new value of <code>tpName</code>.
     */
    public void setTpName(String tpName) {
        this.tpName = tpName;
    }

    /**
     * Gets the <code>tpName</code> property.
     */
    public String getTpName() {
        return tpName;
    }

    /**
     * Sets the <code>remoteLu</code> property.
     */
    public void setRemoteLu(String remoteLu) {
        this.remoteLu = remoteLu;
    }

    /**
     * Gets the <code>remoteLu</code> property.
     */
    public String getRemoteLu() {
        return remoteLu;
    }

    /**
     * Sets the <code>localLu</code> property.
     */
    public void setLocalLu(String localLu) {
        this.localLu = localLu;
    }

    /**
     * Gets the <code>localLu</code> property.
     */
    public String getLocalLu() {
        return localLu;
    }

    /**
     * Sets the <code>mode</code> property.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Gets the <code>mode</code> property.
     */
    public String getMode() {
        return mode;
    }

    /**
     * Copies the properties of this driver into <code>info</code>.
     */
    @Override
    public void list(Properties info) {
        // All four values are always put. A value set to null through a setter makes
        // Properties.put throw NullPointerException.
        info.put("tpName", tpName);
        info.put("remoteLu", remoteLu);
        info.put("localLu", localLu);
        info.put("mode", mode);
    }

    /**
     * Sets the properties inside this driver.
     * <code>set(null)</code> does not change the values.
     *
     * @param info a <code>Properties</code> object to change the properties.
     */
    @Override
    public void set(Properties info) {
        if (info == null) {
            return;
        }

        // A key missing from info keeps the current value. getProperty only returns String values,
        // so non-String entries are treated as missing.
        tpName = info.getProperty("tpName", tpName);
        remoteLu = info.getProperty("remoteLu", remoteLu);
        localLu = info.getProperty("localLu", localLu);
        mode = info.getProperty("mode", mode);
    }

    /**
     * Connects to the socket.
     *
     * @param userid   The username to be used at the connection.
     * @param password The user password for the connection.
     * @throws IOException on errors on conencting.
     */
    @Override
    public NetworkConnection connect(String userid, String password)
            throws IOException {
        // The connection reads tpName, remoteLu, localLu and mode from this driver at
        // construction; later changes to the driver do not affect it.
        return new AppcConnection(this, userid, password);
    }

    /**
     * Connects to the socket, using an empty username and password.
     * @throws IOException on errors on conencting.
     */
    @Override
    public NetworkConnection connect()
            throws IOException {
        // Empty strings, not null, reach the native open as userid and password.
        return new AppcConnection(this, "", "");
    }

}
