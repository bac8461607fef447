/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.discovery;

import com.amberpoint.nanoagent.messaging.core.DataHolder;

public interface IDiscovery
{
	public void discover(DataHolder data) throws DiscoveryException;

	/** @return how long a discovery stays valid, in milliseconds */
	public long getTtl();
}
