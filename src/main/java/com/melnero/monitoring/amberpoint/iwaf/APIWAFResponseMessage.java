/*
 * Records the reply to an iWay service request. The superclass first links the response to its
 * request, then the outgoing document is set as content; subclasses may override setMessageContent
 * to reshape it.
 */
package com.melnero.monitoring.amberpoint.iwaf;

import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.IDocument;
import com.melnero.monitoring.amberpoint.APResponseMessage;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;
import com.melnero.monitoring.amberpoint.InvalidAPResponseMessage;

public class APIWAFResponseMessage extends APResponseMessage{

	protected APIWAFResponseMessage(IDocument out, APIWAFRequestMessage request, IWAPNanoAgent iwnano) throws InvalidAPResponseMessage {
    	super(ServiceGenre.JAXRPC, request, iwnano);

    	setMessageContent(out);
	}
}
