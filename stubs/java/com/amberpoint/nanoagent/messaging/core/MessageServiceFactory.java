/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.core;

import java.util.HashMap;
import java.util.Map;

/** Gives one message service for each configuration path. */
public class MessageServiceFactory
{
	private static MessageServiceFactory instance = new MessageServiceFactory();

	private Map services = new HashMap();

	public static MessageServiceFactory getInstance()
	{
		return instance;
	}

	public synchronized MessageServiceBase getOrCreateMessageService(String configPath)
	{
		MessageServiceBase service = (MessageServiceBase) services.get(configPath);
		if (service == null)
		{
			service = new MessageServiceBase();
			services.put(configPath, service);
		}
		return service;
	}
}
