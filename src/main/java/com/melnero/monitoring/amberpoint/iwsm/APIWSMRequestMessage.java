/*
 * Records a channel call as though it were a SOAP execute request. The operation name is fixed to
 * execute, and both namespaces are forced to the channel namespace. setMessageContent wraps the
 * incoming payload in a SOAP envelope before storing it as bytes. The superclass constructor calls
 * these overridden setters, so the wrapping happens while the object is being built.
 */
package com.melnero.monitoring.amberpoint.iwsm;

import com.amberpoint.nanoagent.messaging.core.IMessageProcessor;
import com.amberpoint.nanoagent.messaging.core.MessageServiceBase;
import com.amberpoint.nanoagent.messaging.messages.MessageContentBase;
import com.cydetia.common.IDocument;
import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.InvalidAPRequestMessage;
import com.melnero.monitoring.amberpoint.iwaf.APIWAFRequestMessage;
import com.melnero.monitoring.soa.IWaySerivceRequestContext;
import com.melnero.util.Base64Codec;

public class APIWSMRequestMessage extends APIWAFRequestMessage {

	private static final String SERVICE_NAMESPACE = "http://melnero.com/ism/channel";
	private static final String EXECUTE = "execute";

	protected APIWSMRequestMessage(String serviceName, IDocument in,
									MessageServiceBase service,
									IWaySerivceRequestContext requestContext,
									IMessageProcessor processor,
									IWAPNanoAgent iwnano) throws InvalidAPRequestMessage{

		super(serviceName, EXECUTE, in, service, requestContext, processor, iwnano);
	}

	/*
	 * This method is overridden to wrap the invoke request in SOAP,
	 * so that it looks like an execute request.
	 */
	public void setMessageContent(IDocument iDocument){
		IDocument tmpdoc = null;
		
		// The result of getBytes decides the path. A null result means the payload exists only as
		// a node tree, which is wrapped in place; otherwise the raw bytes are embedded as text in
		// a new document.
		byte[] contents = iDocument.getBytes();
		if(contents == null){
			INode env = iDocument.createNode("SOAP-ENV:Envelope");
			env.setAttribute("xmlns:SOAP-ENV","http://schemas.xmlsoap.org/soap/envelope/");
			env.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			env.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			INode body = iDocument.createNode("SOAP-ENV:Body");
			
			INode request = iDocument.createNode("request");
			request.setAttribute("xmlns", "http://melnero.com/ibsp/channel/common");
			
			env.setFirstChildNode(body);
			body.setFirstChildNode(request);
			request.setFirstChildNode(iDocument.getRootTree());
			
			// This changes the caller's document: its old root now sits under
			// Envelope/Body/request, so later readers of that IDocument see the wrapped form.
			iDocument.setRootTree(env);
			tmpdoc = iDocument;
		
		} else {
			
			IDocument newdoc = new XmlDocument();
			
			INode env = newdoc.createNode("SOAP-ENV:Envelope");
			env.setAttribute("xmlns:SOAP-ENV","http://schemas.xmlsoap.org/soap/envelope/");
			env.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			env.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			INode body = newdoc.createNode("SOAP-ENV:Body");
			
			INode request = newdoc.createNode("request");
			request.setAttribute("xmlns", "http://melnero.com/ibsp/channel/common");
			
			env.setFirstChildNode(body);
			body.setFirstChildNode(request);
			newdoc.setRootTree(env);
		
			// The raw bytes become the text of the request element through
			// Base64Codec.encodeBytesToStringIfNeeded instead of being parsed as XML.
			request.setValue(Base64Codec.encodeBytesToStringIfNeeded(contents));
			tmpdoc = newdoc;
		}
		
		String soap = tmpdoc.getRootXML();
		// Serialization and the byte encoding both use IWAPNanoAgent.ENCODING. The content field
		// is assigned directly instead of going through the superclass setter.
		byte[] msg = soap.getBytes(java.nio.charset.Charset.forName(IWAPNanoAgent.ENCODING));

		super.content = new MessageContentBase(msg, IWAPNanoAgent.ENCODING);

	}
	
	
	public void setServiceNameSpace(String serviceNameSpace) {
		super.serviceNamespace = SERVICE_NAMESPACE;
	}

	public void setOperationNameSpace(String methodName) {
		super.operationNamespace = SERVICE_NAMESPACE;
	}
}
