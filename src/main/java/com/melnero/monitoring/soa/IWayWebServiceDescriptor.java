package com.melnero.monitoring.soa;

import java.net.URL;

/**
 * Descriptor for web service.
 */
public interface IWayWebServiceDescriptor extends IWayServiceDescriptor {

    /**
     * Returns the WSDL of the web service.
     *
     * @throws IWayServiceException on errors.
     */
    URL getWSDL() throws IWayServiceException;
}
