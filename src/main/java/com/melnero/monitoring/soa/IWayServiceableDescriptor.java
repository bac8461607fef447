package com.melnero.monitoring.soa;

import java.net.URL;

/**
 * Descriptor for iWay application adapter.
 */
public interface IWayServiceableDescriptor extends IWayServiceDescriptor {

    /**
     * Returns method request XSD.
     *
     * @throws IWayServiceException if there is no request
     */
    URL getRequestSchema() throws IWayServiceException;

    /**
     * Returns method response XSD.
     *
     * @throws IWayServiceException if there is no response
     */
    URL getResponseSchema() throws IWayServiceException;
}
