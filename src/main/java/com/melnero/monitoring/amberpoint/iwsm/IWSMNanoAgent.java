/*
 * Supplies monitoring agents for channel traffic and builds the SOAP-wrapped request and response
 * records for them. getSMNanoAgent caches agents by WSDL URL in the inherited map. The protected
 * constructors let subclasses build agents from a string URL, a URL or a logger alone. Request
 * records receive a ServiceReqContext with protocol HTTP, and APIWSMRequestMessage fixes the
 * operation name.
 */
package com.melnero.monitoring.amberpoint.iwsm;

import com.amberpoint.nanoagent.discovery.DiscoveryException;
import com.amberpoint.nanoagent.messaging.core.exception.InitializationException;
import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.IWAmberPointDiscoveryException;
import com.melnero.monitoring.amberpoint.InvalidAPRequestMessage;
import com.melnero.monitoring.amberpoint.InvalidAPResponseMessage;
import com.melnero.monitoring.amberpoint.ServiceReqContext;
import com.melnero.monitoring.amberpoint.iwaf.APIWAFRequestMessage;
import com.melnero.monitoring.soa.IWaySerivceRequestContext;

import java.net.URL;

public class IWSMNanoAgent extends IWAPNanoAgent{

	protected IWSMNanoAgent(String wsdlUrl, int nothing, ILogger logger) {
		// The int is forwarded unchanged to the matching superclass constructor, which declares no
		// checked exceptions.
		super(wsdlUrl, nothing, logger);
	}

	protected IWSMNanoAgent(String wsdlUrl, ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		super(wsdlUrl, logger);
	}

	
	protected IWSMNanoAgent(URL wsdl, ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		super(wsdl, logger);
	}
	
	protected IWSMNanoAgent(ILogger logger) throws InitializationException {
		super(logger);
	}

	public static IWSMNanoAgent getSMNanoAgent(URL wsdlURL, ILogger logger) throws DiscoveryException, IWAmberPointDiscoveryException, InitializationException {
		// A cached agent is returned as found, without the destroyed check that IWAFNanoAgent's
		// keyed lookup does.
		IWSMNanoAgent nano = (IWSMNanoAgent )map.get(wsdlURL);
    	if (nano==null) {
    		nano = new IWSMNanoAgent(wsdlURL, logger);
    		map.put(wsdlURL, nano);
    	}
        return nano;		
	}

    public APIWSMRequestMessage getRequestMessage(IDocument in, String soapAction,
    		String clientAddress, String requestURI, String reqPath, String serviceName) throws InvalidAPRequestMessage{
    	
    	IWaySerivceRequestContext requestContext = 
    		new ServiceReqContext(clientAddress, "HTTP", reqPath, requestURI, soapAction);
		
    	try {
			return new APIWSMRequestMessage(serviceName, in, getMessageService(), requestContext, 
										getMessageService().getMessageProcessor(), this);
		} catch (InvalidAPRequestMessage e) {
			throw new InvalidAPRequestMessage(e.toString());
		} catch (InitializationException e) {
			throw new InvalidAPRequestMessage(e.toString());
		}
	}


	
	/**
	 * Takes any APIWAFRequestMessage, so a request from IWAFNanoAgent is accepted too, but the
	 * reply is always wrapped as a channel response.
	 */
	public APIWSMResponseMessage getResponseMessage(IDocument out, APIWAFRequestMessage req) throws InvalidAPResponseMessage {
		return new APIWSMResponseMessage( out, req,this);
	};

	public void processRequestMessage(APIWSMRequestMessage req){
		super.processRequestMessage(req);
	}


	
}
