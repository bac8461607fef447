package com.melnero.monitoring.soa;

import java.io.Serializable;

/**
 * Provides access for information on supported methods.
 */
public interface IWayMethodDescriptor extends Serializable {

    /**
     * Returns method's name.
     */
    String getName();
    
    /**
     * Returns parent descriptor of the supported service.
     */
    IWayServiceDescriptor getServiceDescriptor();
}
