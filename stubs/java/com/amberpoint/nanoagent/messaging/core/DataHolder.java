/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.core;

import com.amberpoint.nanoagent.messaging.messages.IMessageContent;

import java.util.Map;
import java.util.TreeMap;

/** The properties and content of a discovery. */
public class DataHolder
{
	private Map properties;
	private IMessageContent content;

	public DataHolder(Map properties, IMessageContent content)
	{
		this.properties = properties;
		this.content = content;
	}

	public String toString()
	{
		return "discovery " + new TreeMap(properties);
	}
}
