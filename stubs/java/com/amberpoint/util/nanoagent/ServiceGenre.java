/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.util.nanoagent;

public enum ServiceGenre
{
	JAXRPC;

	public String getGenreString()
	{
		return name();
	}
}
