/*
 * Builds the monitoring record for one call into an iWay service. It takes client address,
 * protocol, paths and SOAP action from a request context, and the interaction and message IDs from
 * the message service's agent configuration. The two namespace setters are overridden, so the
 * values the constructor passes are reshaped: the service namespace is always a fixed URN, and the
 * operation namespace is a URN prefix plus the method name. Subclasses can override these setters
 * and setMessageContent, and Java dispatches those overrides even while this constructor runs.
 */
package com.melnero.monitoring.amberpoint.iwaf;

import com.amberpoint.nanoagent.messaging.DetectionMode;
import com.amberpoint.nanoagent.messaging.configuration.AgentConfigurationBase;
import com.amberpoint.nanoagent.messaging.core.IMessageProcessor;
import com.amberpoint.nanoagent.messaging.core.MessageServiceBase;
import com.amberpoint.nanoagent.messaging.messages.WebMethod;
import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.IDocument;
import com.melnero.monitoring.amberpoint.APRequestMessage;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.InvalidAPRequestMessage;
import com.melnero.monitoring.soa.IWaySerivceRequestContext;

/**
 * This class represents a request in monitoring
 *
 */
public class APIWAFRequestMessage extends APRequestMessage{

	private static final String URN_MELNERO_IBSE_JUL2003 = "urn:melnero:ibse:jul2003:";
	private static final String URN_SCHEMAS_MELNERO_COM_IWSE = "urn:schemas-melnero-com:iwse";

	protected APIWAFRequestMessage(String serviceName, String methodName, IDocument in,
									MessageServiceBase service,
									IWaySerivceRequestContext requestContext,
									IMessageProcessor processor,
									IWAPNanoAgent iwnano) throws InvalidAPRequestMessage{
		
		super(ServiceGenre.JAXRPC, service.getAgentConfiguration(),
				processor, iwnano);

        // If the agent is not monitoring, nothing past the superclass call is recorded.
        if(!iwnano.isMonitoring()){
        	return;
        }
        
        AgentConfigurationBase acb = service.getAgentConfiguration();
        
		setClientAddress(requestContext.getClientAddress());
		setContentType(in);
		setDetectionMode(DetectionMode.SERVER);
		setInteractionID(acb);
		
		setMessageContent(in);
		setMessageID(acb);
		
		setOperationName(methodName);
		setServiceName(serviceName);
		setServiceNameSpace(serviceName);	
		
		setOperationNameSpace(methodName);
		setProtocol(requestContext.getProtocol());
		setRequestPath(requestContext.getRequestPath());
		setRequestURI(requestContext.getRequestUri());
		setSoapAction(requestContext.getSoapAction());
		setStartTime(System.currentTimeMillis());
		setWebMethod(WebMethod.POST);
	}

	public void setServiceNameSpace(String serviceNameSpace){
		// The argument is ignored, so every instance gets the same service namespace whatever its
		// service name.
		super.serviceNamespace = URN_SCHEMAS_MELNERO_COM_IWSE;
	}
	
	public void setOperationNameSpace(String methodName){
		// For methodName submit this yields urn:melnero:ibse:jul2003:submit.
		String operationNS = URN_MELNERO_IBSE_JUL2003+methodName;
		super.setOperationNameSpace(operationNS);
	}
}
