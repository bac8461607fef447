package com.melnero.monitoring.amberpoint;

import com.melnero.monitoring.soa.IWaySerivceRequestContext;

/** 
 * ServiceReqContext is part of the java APIs for AmberPoint.  It captures a 
 * generic record structure for containing the http request call service 
 * context.
 * 
 * 
 */

public class ServiceReqContext implements IWaySerivceRequestContext {

	private static final long serialVersionUID = 2000741893368919923L;

	private String clientAddress;
	private String protocol;
	private String soapAction;
	private String reqUri;
	private String reqPath;

	/**
	 * Constructor for the ServiceReqContext class that captures the client 
	 * address, protocol, request path, request uri and soap action.
	 * 
	 * @param clntAddr - the client address
	 * @param prot - the protocol type
	 * @param path - the request path
	 * @param uri - the request uri
	 * @param action - the soap action
	 */
	public ServiceReqContext(final String clntAddr, final String prot, 
			final String path, final String uri, final String action) {
		clientAddress = clntAddr;
		protocol = prot;
		reqPath = path;
		reqUri = uri;	
		// '#' becomes '@', so "urn:svc#op" is stored as "urn:svc@op". action must not be null or
		// this throws NullPointerException; the other fields are stored as given.
		soapAction = action.replace('#', '@');
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public String getRequestUri() {
		return reqUri;
	}
	
	public String getRequestPath() {
		return reqPath;
	}
}
