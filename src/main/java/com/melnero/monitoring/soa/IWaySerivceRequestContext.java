package com.melnero.monitoring.soa;

import java.io.Serializable;

/**
 * Additional (protocol specific) information for service request.
 */
public interface IWaySerivceRequestContext extends Serializable {

    /** Returns client's network address. */
    String getClientAddress();

    /** Returns current protocol. */
    String getProtocol();

    /** Returns SOAPAction (only for SOAP). */
    String getSoapAction();

    /** Returns request URI. */
    String getRequestUri();

    /** Returns request path. */
    String getRequestPath();
}
