/*
 * Abstract base for request messages handed to the AmberPoint nano agent. The shorter constructor
 * records only the message processor and the agent. The full constructor fills every request field
 * through the setters below and throws InvalidAPRequestMessage if a required one is still unset.
 * IWAPNanoAgent.processRequestMessage later reads getProcessor() and passes the message to that
 * processor. Two helpers wrap a document tree or an XML string in a SOAP 1.1 envelope.
 */
package com.melnero.monitoring.amberpoint;

import com.amberpoint.nanoagent.messaging.DetectionMode;
import com.amberpoint.nanoagent.messaging.configuration.AgentConfigurationBase;
import com.amberpoint.nanoagent.messaging.core.IMessageProcessor;
import com.amberpoint.nanoagent.messaging.messages.BasicRequestMessage;
import com.amberpoint.nanoagent.messaging.messages.MessageContentBase;
import com.amberpoint.nanoagent.messaging.messages.WebMethod;
import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.IDocument;
import com.cydetia.common.INode;

/**
 * 
 * APRequestMessage is part of the AmberPoint java API and it represents an API
 * for the AmberPoint message request interface.
 * 
 *
 */
public abstract class APRequestMessage extends BasicRequestMessage {
	
	/**
	 * Processor that IWAPNanoAgent.processRequestMessage hands this message to; only the shorter
	 * constructor assigns it.
	 */
	private IMessageProcessor processor = null;
	/**
	 * Agent whose monitoring flag decides whether the full constructor fills and validates the
	 * fields.
	 */
	protected IWAPNanoAgent iwnano=null;

	/**
	 * 
	 * @param servGenre
	 *            ServiceGenre
	 * @param agentConfig
	 *            AgentConfigurationBase
	 * @param proc
	 *            IMessageProcessor
	 * @param nano
	 *            IWAPNanoAgent
	 * @throws InvalidAPRequestMessage
	 */
	protected APRequestMessage(final ServiceGenre servGenre, final AgentConfigurationBase agentConfig, final IMessageProcessor proc, final IWAPNanoAgent nano) throws InvalidAPRequestMessage {
		// The message id always comes from the configuration in SERVER detection mode, whatever
		// mode a subclass later stores.
		super(servGenre, agentConfig.getMessageId(DetectionMode.SERVER));
		processor = proc;
		iwnano=nano;
	}

	/**
	 * Fills in all request values; throws if any of them is missing while
	 * the nano agent is monitoring.
	 * 
	 * @param servGenre
	 * @param clientAdd
	 * @param doc
	 * @param methodType
	 * @param opName
	 * @param servName
	 * @param opNS
	 * @param servNS
	 * @param st
	 * @param contType
	 * @param mode
	 * @param proto
	 * @param action
	 * @param uri
	 * @param path
	 * @param agentConfig
	 * @param iwnano
	 * @throws InvalidAPRequestMessage
	 */
	protected APRequestMessage(final ServiceGenre servGenre, final String clientAdd, final IDocument doc, 
			final WebMethod methodType, final String opName, final String servName, 
			final String opNS, final String servNS, 
			final long st, final String contType, final DetectionMode mode, final String proto, final String action, 
			final String uri, final String path, final AgentConfigurationBase agentConfig, final IWAPNanoAgent iwnano) throws InvalidAPRequestMessage {
		super(servGenre, agentConfig.getMessageId(DetectionMode.SERVER));
		this.iwnano=iwnano;
		// When the agent is not monitoring, the message keeps only the id passed to super. No
		// setter or validation runs, so no InvalidAPRequestMessage can be thrown.
		if (!iwnano.isMonitoring()) { // nano agent isn't monitoring
			return;
		}
		
		setClientAddress(clientAdd);
		setMessageContent(doc);
		setWebMethod(methodType);
		setOperationName(opName);
		setServiceName(servName);
		setServiceNameSpace(servNS);
		setOperationNameSpace(opNS);
		setStartTime(st);
		setContentType(contType);
		// The interaction and message ids are drawn from agentConfig rather than passed in by the
		// caller.
		setInteractionID(agentConfig);
		setMessageID(agentConfig);
		setDetectionMode(mode);
		setProtocol(proto);
		setSoapAction(action);
		setRequestURI(uri);
		setRequestPath(path);

		// Validation runs after all setters, so it checks the stored fields rather than the
		// arguments. startTime uses -1 as its unset marker, so a caller passing st = -1 is
		// rejected here.
		if (clientAddress == null || content == null || method == null || 
				operationName == null || serviceName == null || serviceNamespace == null || operationNamespace == null
				|| startTime == -1 || interactionId == null || messageId == null || this.mode == null ||  contentType == null
				|| soapAction == null || requestUri == null || requestPath == null) {
			throw new InvalidAPRequestMessage("Missing value");
		}
	}
	
	@Override
	public void setRequestURI(String r) {
		requestUri = r;
	}
	
	@Override	
	public void setProtocol(String p) {
		protocol = p;
	}
	
	public void setDetectionMode(final DetectionMode m) {
		mode = m;
	}
	
	public void setMessageID(final AgentConfigurationBase config) {
		messageId = config.getMessageId(DetectionMode.SERVER);
	}
	
	public void setInteractionID(final AgentConfigurationBase config) {
		interactionId = config.getNextInteractionId();
	}
	
	/**
	 * Picks the type from the document itself: a document with no root XML string is "text",
	 * otherwise "xml". The full constructor uses the String overload instead.
	 */
	public void setContentType(final IDocument doc) {        
       if (doc.getRootXML()==null) {
           setContentType("text");
       } else {
           setContentType("xml");
       }        
	}	
	
	@Override
	public void setContentType(String type) {
		contentType = type;
	}
	
	@Override
	public void setStartTime(long l) {
		startTime = l;
	}

	@Override
	public void setOperationNameSpace(String ns) {
		operationNamespace = ns;
	}
	
	@Override
	public void setServiceNameSpace(String ns) {
		serviceNamespace = ns;
	}

	@Override
	public void setServiceName(String name) {
		serviceName = name;
	}
	
	@Override	
	public void setOperationName(String name) {
		operationName = name;
	}
	
	/**
	 * With an XML string, the payload is that string encoded in ENCODING (UTF-8); without one, it
	 * is the document's raw bytes unchanged. Either way the content is labelled with ENCODING.
	 */
	public void setMessageContent(final IDocument doc) {
		byte[] msg = null;
		String m = doc.getRootXML();
		if (m == null) {
			msg = doc.getBytes();
		} else {
			msg = m.getBytes(java.nio.charset.Charset.forName(IWAPNanoAgent.ENCODING));
		}
		content = new MessageContentBase(msg, IWAPNanoAgent.ENCODING);
	}
	
	@Override
	public void setClientAddress(final String clientAdd) {
		clientAddress = clientAdd;
	}
	
	/**
	 * Returns the message processor.
	 * 
	 * @return - the message processor.
	 */
	public IMessageProcessor getProcessor() {
		return processor;
	}

	/**
	 * Makes the new root Envelope > Body > old root. The old root must be attached under Body
	 * before setRootTree swaps in the envelope, because afterwards getRootTree returns the
	 * envelope itself.
	 */
	protected void wrapInSoapRequest(final IDocument doc) {
		INode envelope = doc.createNode("SOAP-ENV:Envelope");
		envelope.setAttribute("xmlns:SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		INode body = doc.createNode("SOAP-ENV:Body");
		envelope.setFirstChildNode(body);
		body.setFirstChildNode(doc.getRootTree());
		doc.setRootTree(envelope);
	}

	/**
	 * Inserts req verbatim between the Body tags with no escaping, so it must already be an XML
	 * fragment without its own XML declaration. The result also carries an empty Header and
	 * declares the SOAP-ENC namespace.
	 */
	protected String wrapInSoapRequest(final String req) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<SOAP-ENV:Header/><SOAP-ENV:Body>" + req + "</SOAP-ENV:Body>"
				+ "</SOAP-ENV:Envelope>");
		return sb.toString();
	}

}
