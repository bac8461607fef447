/*
 * Keeps one monitoring agent per IWAE host and port and turns IWAE traffic into request and
 * response records for it. Callers get the agent through getIWAENanoAgent, build a request, build
 * its response from that request, and pass the request to processRequestMessage.
 */
package com.melnero.monitoring.amberpoint.iwae;

import com.amberpoint.nanoagent.messaging.core.exception.InitializationException;
import com.cydetia.common.IDocument;
import com.cydetia.common.ILogger;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.InvalidAPRequestMessage;

public class IWAENanoAgent extends IWAPNanoAgent{

	
	private String host;
	private int port;

	private IWAENanoAgent(ILogger logger, String host, int port) {
		super("http://"+host+":"+port+"/admin/iwae.ibs?wsdl", -1, logger);
		this.host = host;
		this.port = port;
	}
	
	public static synchronized IWAENanoAgent getIWAENanoAgent(String host,  int port, ILogger logger){
		
		// The key joins host and port with a colon, so host h and port 8080 give h:8080. The
		// method is synchronized, so two callers cannot both miss the lookup here and register
		// different agents for the same key.
		IWAENanoAgent agent = (IWAENanoAgent) map.get(""+host+":"+port); // one agent for each host and port
		if(agent == null){
			agent = new IWAENanoAgent(logger, host, port );
			map.put(""+host+":"+port,agent);
		}
		return agent;
	}


	
	public APIWAERequest getRequestMessage(IDocument in, String methodName, String soapAction,
											String clientAddress) throws InvalidAPRequestMessage{
		
		try {
			return new APIWAERequest( getMessageService().getAgentConfiguration(), 
									in, methodName, soapAction, clientAddress, 
									getMessageService().getMessageProcessor(), 
									this, host, port);
		} catch (InvalidAPRequestMessage e) {
			// Both caught failure types are rethrown as InvalidAPRequestMessage that carries only
			// the original's toString text, not the original as a cause.
			throw new InvalidAPRequestMessage(e.toString());
		} catch (InitializationException e) {
			throw new InvalidAPRequestMessage(e.toString());			
		}
	}
	
	public APIWAEResponse getResponseMessage(IDocument out, APIWAERequest req){
		return new APIWAEResponse(out, req, this);
	}
	
	public void processRequestMessage(APIWAERequest req){
		super.processRequestMessage(req);
	}	
}
