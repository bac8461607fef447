/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.messages;

import com.amberpoint.util.nanoagent.ServiceGenre;

/** The record of a response, as a nano-agent hands it in. */
public class BasicResponseMessage
{
	protected ServiceGenre genre;
	protected String contentType;
	protected String operationName;
	protected String serviceName;
	protected IMessageContent content;

	public BasicResponseMessage(ServiceGenre genre)
	{
		this.genre = genre;
	}

	/** @return the record as name=value pairs, the content last */
	public String toString()
	{
		return "response serviceName=" + serviceName + ", operationName=" + operationName
				+ ", contentType=" + contentType + ", content=" + content;
	}
}
