/*
 * Records a channel reply by wrapping the response document in a SOAP envelope with a response
 * element, matching the request wrapping in APIWSMRequestMessage.
 */
package com.melnero.monitoring.amberpoint.iwsm;

import com.amberpoint.nanoagent.messaging.messages.MessageContentBase;
import com.cydetia.common.IDocument;
import com.cydetia.common.INode;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.InvalidAPResponseMessage;
import com.melnero.monitoring.amberpoint.iwaf.APIWAFRequestMessage;
import com.melnero.monitoring.amberpoint.iwaf.APIWAFResponseMessage;

public class APIWSMResponseMessage extends APIWAFResponseMessage {

	protected APIWSMResponseMessage(IDocument out, APIWAFRequestMessage request, IWAPNanoAgent iwnano) throws InvalidAPResponseMessage {
		super(out, request, iwnano);
	}

	/**
	 * This runs from the superclass constructor and always edits the given document in place. The
	 * old root moves under Envelope/Body/response and the envelope becomes the document's root, so
	 * each call adds one more envelope layer. The serialized XML is encoded with
	 * IWAPNanoAgent.ENCODING and stored straight into the content field.
	 */
	public void setMessageContent(IDocument iDocument){
		byte[] msg = null;
		INode env = iDocument.createNode("SOAP-ENV:Envelope");
		env.setAttribute("xmlns:SOAP-ENV","http://schemas.xmlsoap.org/soap/envelope/");
		env.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		env.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		INode body = iDocument.createNode("SOAP-ENV:Body");
		
		INode response = iDocument.createNode("response");
		response.setAttribute("xmlns", "http://melnero.com/ibsp/channel/common");
		
		env.setFirstChildNode(body);
		body.setFirstChildNode(response);
		response.setFirstChildNode(iDocument.getRootTree());
		
		iDocument.setRootTree(env);
		
		msg = iDocument.getRootXML().getBytes(java.nio.charset.Charset.forName(IWAPNanoAgent.ENCODING));

		super.content = new MessageContentBase(msg, IWAPNanoAgent.ENCODING);
	}
}
