/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.core;

import com.amberpoint.nanoagent.messaging.configuration.AgentConfigurationBase;
import com.amberpoint.nanoagent.messaging.messages.BasicRequestMessage;
import com.amberpoint.nanoagent.messaging.messages.BasicResponseMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A message service: it records and prints each discovery, request and response it is handed. */
public class MessageServiceBase
{
	/** Every discovery, request and response handed to a service, as text. */
	public static final List RECORDS = Collections.synchronizedList(new ArrayList());

	private LifecycleState state = LifecycleState.CREATED;
	private AgentConfigurationBase configuration = new AgentConfigurationBase();
	private IMessageProcessor processor = new IMessageProcessor()
	{
		public MessageProcessorState processRequest(BasicRequestMessage request)
		{
			record(request);
			return MessageProcessorState.CONTINUE;
		}

		public MessageProcessorState processResponse(BasicResponseMessage response)
		{
			record(response);
			return MessageProcessorState.CONTINUE;
		}
	};

	MessageServiceBase()
	{
	}

	public static void record(Object o)
	{
		System.out.println("AmberPoint stand-in: " + o);
		RECORDS.add(o.toString());
	}

	public LifecycleState getState()
	{
		return state;
	}

	public void init()
	{
		state = LifecycleState.INITED;
	}

	public void destroy()
	{
		state = LifecycleState.DESTROYED;
	}

	public AgentConfigurationBase getAgentConfiguration()
	{
		return configuration;
	}

	public IMessageProcessor getMessageProcessor()
	{
		return processor;
	}
}
