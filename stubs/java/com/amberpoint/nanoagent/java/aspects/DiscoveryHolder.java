/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.java.aspects;

import com.amberpoint.util.nanoagent.ServiceGenre;

import java.util.HashMap;
import java.util.Map;

/** A discovery waiting to be sent, kept by WSDL URL. */
public class DiscoveryHolder
{
	private static Map holders = new HashMap();

	private ServiceGenre epGenre;

	private DiscoveryHolder(ServiceGenre epGenre)
	{
		this.epGenre = epGenre;
	}

	public static synchronized boolean addHolder(String wsdl, String endpoint, ServiceGenre genre,
			ServiceGenre epGenre, boolean management, long ttl)
	{
		holders.put(wsdl, new DiscoveryHolder(epGenre));
		return true;
	}

	public static synchronized DiscoveryHolder getAndResetHolder(String wsdl)
	{
		return (DiscoveryHolder) holders.remove(wsdl);
	}

	public ServiceGenre getEpGenre()
	{
		return epGenre;
	}
}
