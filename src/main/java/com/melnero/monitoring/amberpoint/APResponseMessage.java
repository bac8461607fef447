/*
 * Abstract base for response messages. The constructor ties each response to its request's message
 * processor and, only while the agent is monitoring, copies the operation and service names and
 * sets the content type to xml. Subclasses then set the content, optionally wrapping it in a SOAP
 * envelope. IWAPNanoAgent.processResponseMessage passes the finished response to that processor.
 */
package com.melnero.monitoring.amberpoint;

import com.amberpoint.nanoagent.messaging.core.IMessageProcessor;
import com.amberpoint.nanoagent.messaging.messages.BasicResponseMessage;
import com.amberpoint.nanoagent.messaging.messages.MessageContentBase;
import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.IDocument;
import com.cydetia.common.INode;

/**
 * APResponseMessage is part of the AmberPoint java API and it represents an API
 * for the AmberPoint message response interface.
 * 
 * 
 */
public abstract class APResponseMessage extends BasicResponseMessage {
	
	private IMessageProcessor processor = null;
	protected IWAPNanoAgent iwnano=null;
	
	/**
	 * 
	 * @param servGenre
	 *            ServiceGenre
	 * @param request
	 *            APRequestMessage
	 * @param nano
	 *            IWAPNanoAgent
	 */
	protected APResponseMessage(final ServiceGenre servGenre, final APRequestMessage request, final IWAPNanoAgent nano) { 
		super(servGenre);
		iwnano=nano;
		// The processor is copied before the monitoring check, so getMessageProcessor returns the
		// request's processor even when monitoring is off.
		processor = request.getProcessor();
		if (!iwnano.isMonitoring()) { // nano agent isn't monitoring
			return;
		}

		contentType = "xml";
		operationName = request.getOperation();
		serviceName = request.getServiceName();
	}
	
	/**
	 * Returns the message processor of the originating request.
	 * 
	 * @return - the message processor.
	 */
	public IMessageProcessor getMessageProcessor() {
		return processor;
	}
	
	protected void setMessageContent(final IDocument doc) {
		// While not monitoring, content is left as the superclass set it. Otherwise the bytes are
		// built as in APRequestMessage.setMessageContent.
		if (!iwnano.isMonitoring()) { // nano agent isn't monitoring
			return;
		}
				
		byte[] msg = null;
		String m = doc.getRootXML();
		if (m == null) {
			msg = doc.getBytes();
		} else {
			msg = m.getBytes(java.nio.charset.Charset.forName(IWAPNanoAgent.ENCODING));
		}
		content = new MessageContentBase(msg, IWAPNanoAgent.ENCODING);
	}
	
	protected void wrapInSoapResponse(final IDocument doc) {
		INode envelope = doc.createNode("SOAP-ENV:Envelope");
		envelope.setAttribute("xmlns:SOAP-ENV",
				"http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.setAttribute("xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		INode body = doc.createNode("SOAP-ENV:Body");
		envelope.setFirstChildNode(body);
		body.setFirstChildNode(doc.getRootTree());
		doc.setRootTree(envelope);
	}

	/**
	 * Like the request wrapper but declares only the SOAP-ENV, xsd and xsi namespaces; resp is
	 * inserted without escaping.
	 */
	protected String wrapInSoapResponse(final String resp) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<SOAP-ENV:Header/><SOAP-ENV:Body>" + resp + "</SOAP-ENV:Body>"
				+ "</SOAP-ENV:Envelope>");
		return sb.toString();
	}
}
