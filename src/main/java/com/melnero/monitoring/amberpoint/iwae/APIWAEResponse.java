/*
 * Records the reply to an IWAE request: the superclass gets the JAXRPC genre, the matching request
 * and the agent, and the outgoing document becomes the message content.
 */
package com.melnero.monitoring.amberpoint.iwae;

import com.amberpoint.util.nanoagent.ServiceGenre;
import com.cydetia.common.IDocument;
import com.melnero.monitoring.amberpoint.APResponseMessage;
import com.melnero.monitoring.amberpoint.IWAPNanoAgent;

public class APIWAEResponse extends APResponseMessage{

	protected APIWAEResponse(IDocument out, APIWAERequest request, IWAPNanoAgent iwnano) {
		super(ServiceGenre.JAXRPC, request, iwnano);
		setMessageContent(out);
	}

}
