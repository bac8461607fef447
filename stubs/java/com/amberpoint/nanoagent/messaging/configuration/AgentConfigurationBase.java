/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.configuration;

import com.amberpoint.nanoagent.discovery.IDiscovery;
import com.amberpoint.nanoagent.messaging.DetectionMode;
import com.amberpoint.nanoagent.messaging.core.DataHolder;
import com.amberpoint.nanoagent.messaging.core.MessageServiceBase;

/** The configuration of a message service: its discovery and its message and interaction ids. */
public class AgentConfigurationBase
{
	private static int lastId = 0;

	private IDiscovery discovery = new IDiscovery()
	{
		public void discover(DataHolder data)
		{
			MessageServiceBase.record(data);
		}

		public long getTtl()
		{
			return 3600000;
		}
	};

	public IDiscovery getDiscoveryObject()
	{
		return discovery;
	}

	public boolean getManagementRequested()
	{
		return true;
	}

	private static synchronized int nextId()
	{
		return ++lastId;
	}

	public String getMessageId(DetectionMode mode)
	{
		return mode + "-" + nextId();
	}

	public String getNextInteractionId()
	{
		return "interaction-" + nextId();
	}
}
