package com.melnero.monitoring.soa;

import java.io.Serializable;

/**
 * General information about the service.
 */
public interface IWayServiceDescriptor extends Serializable {

    /**
     * Returns the name of the service.
     */
    String getName();

    /**
     * Returns list of methods provided by the service.
     *
     * @throws IWayServiceException if there is an error.
     */
    IWayMethodDescriptor[] getMethodDescriptors() throws IWayServiceException;
}
