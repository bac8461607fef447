/*
 * Builds the monitoring record for one inbound call to the IWAE admin SOAP adapter. The
 * constructor gives every request the same service identity: the name IWAE and one namespace
 * shared by service and operation. It builds the endpoint path and WSDL URI from the host and port
 * it is given. It also records the caller's method name, SOAP action, client address and message
 * body. Instances are made through IWAENanoAgent.getRequestMessage.
 */
package com.melnero.monitoring.amberpoint.iwae;

import com.amberpoint.nanoagent.messaging.DetectionMode;
import com.amberpoint.nanoagent.messaging.configuration.AgentConfigurationBase;
import com.amberpoint.nanoagent.messaging.core.IMessageProcessor;
import com.amberpoint.nanoagent.messaging.messages.WebMethod;
import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.IDocument;
import com.melnero.monitoring.amberpoint.APRequestMessage;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.InvalidAPRequestMessage;

public class APIWAERequest extends APRequestMessage{

	/**
	 * Public SOAP action string for the adapter-info admin call; nothing in this class reads it.
	 */
	public final static String GETADAPTERINFO_SOAPACTION = "iwae.GETADAPTERINFORequest#admin##";
	private static final String IWAE_NS = "urn:schemas-melnero-com:dec2002:iwse:af";
	private static final String IWAE = "IWAE";

	protected APIWAERequest(AgentConfigurationBase agentConfig, IDocument in,
			String methodName, String soapAction, String clientAddress,
			IMessageProcessor messageProcessor, IWAPNanoAgent iwnano, String host, int port) throws InvalidAPRequestMessage {

                                super(ServiceGenre.JAXRPC,agentConfig, messageProcessor, iwnano);
                                // When the agent is not monitoring, the constructor stops right
                                // after the superclass call, so none of the fields below are set
                                // on the request.
                                if(!iwnano.isMonitoring()){
                                	return;
                                }
                                
                                setClientAddress(clientAddress);
                                setContentType("xml");
                                setDetectionMode(DetectionMode.SERVER);
                                setInteractionID(agentConfig);
                                
                                setMessageContent(in);
                                setMessageID(agentConfig);
                                
                                setOperationName(methodName);
                                setOperationNameSpace(IWAE_NS);
                                
                                setProtocol("HTTP");
                                setRequestPath("http://"+host+":"+port+"/XDSOAPAdapterFactory");
                                setRequestURI("http://"+host+":"+port+"/admin/iwae.ibs?wsdl");
                                
                                setServiceName(IWAE);
                                setServiceNameSpace(IWAE_NS);
                                
                                setSoapAction(soapAction);
                                setStartTime(System.currentTimeMillis());
                                setWebMethod(WebMethod.POST);
	}
}
