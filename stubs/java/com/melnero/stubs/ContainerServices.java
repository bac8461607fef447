/*
 * Stand-in for the container that hosts the library (IContainerServices): its logger prints
 * to the console and its work manager runs each scheduled IWork on a daemon thread of its own.
 * Persistence and security are not used by the library and are not provided.
 */
package com.melnero.stubs;

import com.cydetia.common.IContainerServices;
import com.cydetia.common.IContext;
import com.cydetia.common.ILogger;
import com.cydetia.common.IPersistence;
import com.cydetia.common.security.ISecurityManager;
import com.cydetia.common.work.IWork;
import com.cydetia.common.work.IWorkListener;
import com.cydetia.common.work.IWorkManager;

public class ContainerServices implements IContainerServices, IWorkManager
{
	private ILogger logger = new ConsoleLogger();

	public IPersistence getPersistence()
	{
		return null;
	}

	public ILogger getLogger()
	{
		return logger;
	}

	public IWorkManager getWorkManager()
	{
		return this;
	}

	public ISecurityManager getSecurityManager()
	{
		return null;
	}

	public void doWork(IWork work)
	{
		work.run();
	}

	public void doWork(IWork work, long startTimeOut, IContext context, IWorkListener listener)
	{
		doWork(work);
	}

	public void scheduleWork(IWork work)
	{
		Thread t = new Thread(work, work.toString());
		t.setDaemon(true);
		t.start();
	}

	public void scheduleWork(IWork work, long startTimeOut, IContext context, IWorkListener listener)
	{
		scheduleWork(work);
	}
}
