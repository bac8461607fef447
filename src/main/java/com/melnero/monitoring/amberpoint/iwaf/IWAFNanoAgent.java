/*
 * Caches iWay service monitoring agents and produces their request and response records. An agent
 * is looked up either by WSDL URL or by a service-and-method key, and a miss creates a new agent
 * and stores it in the inherited map. Request records get a ServiceReqContext with the protocol
 * fixed to HTTP, and failures while building them are rethrown as InvalidAPRequestMessage.
 */
package com.melnero.monitoring.amberpoint.iwaf;

import com.amberpoint.nanoagent.discovery.DiscoveryException;
import com.amberpoint.nanoagent.messaging.core.exception.InitializationException;
import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.IWAmberPointDiscoveryException;
import com.melnero.monitoring.amberpoint.InvalidAPRequestMessage;
import com.melnero.monitoring.amberpoint.InvalidAPResponseMessage;
import com.melnero.monitoring.amberpoint.ServiceReqContext;
import com.melnero.monitoring.soa.IWaySerivceRequestContext;

import java.net.URL;

public class IWAFNanoAgent extends IWAPNanoAgent{

	private IWAFNanoAgent(URL wsdl, ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		super(wsdl, logger);
	}
	
	private IWAFNanoAgent(ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		super(logger);
	}

	public static IWAFNanoAgent getNanoAgent(URL wsdl, ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
    	// An entry keyed by URL is reused whenever it is present, with no check of whether the
    	// cached agent has been destroyed.
    	IWAFNanoAgent nano = (IWAFNanoAgent )map.get(wsdl);
    	
    	if(nano == null){
    		nano = new IWAFNanoAgent(wsdl, logger);
    		map.put(wsdl, nano);
    	}
    	
    	return nano;
	}

    public static IWAFNanoAgent getNanoAgent(String service, String method, ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
    	// The key joins service and method with a hyphen, so Orders and submit give Orders-submit.
    	// An agent whose isDestroyed reports true is replaced by a fresh one under the same key.
    	String key = service+"-"+method;
    	IWAFNanoAgent nano = (IWAFNanoAgent )map.get(key);
    	
    	if(nano == null || nano.isDestroyed()){
    		nano = new IWAFNanoAgent( logger);
    		map.put(key, nano);
    	}
    	
    	return nano;
	}
	
    public APIWAFRequestMessage getRequestMessage(IDocument in, String soapAction,
    		String clientAddress, String requestURI, String reqPath, String serviceName, String methodName) throws InvalidAPRequestMessage{
    	
    	IWaySerivceRequestContext requestContext = 
    		new ServiceReqContext(clientAddress, "HTTP", reqPath, requestURI, soapAction);
	
		try {
			return new APIWAFRequestMessage(serviceName, methodName, in, getMessageService(), requestContext, 
										getMessageService().getMessageProcessor(), this);
		} catch (InvalidAPRequestMessage e) {
			// Only the toString text of the caught exception survives in the rethrown one.
			throw new InvalidAPRequestMessage(e.toString());
		} catch (InitializationException e) {
			throw new InvalidAPRequestMessage(e.toString());
		}
	}
	
	
	
	
	
	
	public APIWAFResponseMessage getResponseMessage(IDocument out, APIWAFRequestMessage req) throws InvalidAPResponseMessage {
		return new APIWAFResponseMessage( out, req,this);
	};

	/**
	 * Narrows the accepted type to this agent's own request records and delegates unchanged.
	 */
	public void processRequestMessage(APIWAFRequestMessage req){
		super.processRequestMessage(req);
	}
	
	

}
