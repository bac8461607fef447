package com.melnero.monitoring.soa;

/**
 * Checked exception for errors in service manager and service descriptors.
 */
public class IWayServiceException extends Exception {
    /**
     * Fixed so that serialized instances stay readable across builds as long as the class keeps a
     * compatible shape; changing it makes previously serialized exceptions fail to deserialize.
     */
    private static final long serialVersionUID = 3913090450423908262L;

    /** Construct an <code>IWayServiceException</code> with no message or cause. */
    public IWayServiceException() { }

    /** Construct an <code>IWayServiceException</code> with
        the specified detail message.
        @param msg the detail message. */
    public IWayServiceException(String msg) {
        super(msg);
    }

    /** Construct an <code>IWayServiceException</code> with
        the specified cause.
        @param exc the cause. */
    public IWayServiceException(Throwable exc) {
        super(exc);
    }

    /** Construct an <code>IWayServiceException</code> with
        the specified detail message and cause.
        @param msg the detail message.
        @param exc the cause. */
    public IWayServiceException(String msg, Throwable exc) {
        super(msg, exc);
    }

}
