/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.messages;

import java.io.UnsupportedEncodingException;

public class MessageContentBase implements IMessageContent
{
	private byte[] bytes;
	private String encoding;

	public MessageContentBase(byte[] bytes, String encoding)
	{
		this.bytes = bytes;
		this.encoding = encoding;
	}

	/** @return the content as text */
	public String toString()
	{
		try
		{
			return new String(bytes, encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(bytes);
		}
	}
}
