/*
 * Stand-in for the ILogger that the caller's container hands in
 * (IContainerServices.getLogger()): prints to the console. Used by the tests and the example.
 */
package com.melnero.stubs;

import com.cydetia.common.ILogger;

public class ConsoleLogger implements ILogger
{
	private boolean debug;

	/** Debug messages are printed when the system property "debug" is true. */
	public ConsoleLogger()
	{
		debug = Boolean.getBoolean("debug");
	}

	public boolean isDebugEnabled()
	{
		return debug;
	}

	public boolean isInfoEnabled()
	{
		return true;
	}

	public void debug(String message)
	{
		if (debug)
			System.out.println("DEBUG " + message);
	}

	public void debug(String message, Throwable t)
	{
		if (debug)
		{
			System.out.println("DEBUG " + message);
			t.printStackTrace(System.out);
		}
	}

	public void info(String message)
	{
		System.out.println("INFO " + message);
	}

	public void warn(String message)
	{
		System.out.println("WARN " + message);
	}

	public void warn(Throwable t)
	{
		System.out.println("WARN " + t);
	}

	public void error(String message)
	{
		System.err.println("ERROR " + message);
	}

	public void error(Throwable t)
	{
		System.err.println("ERROR " + t);
	}

	public void error(String message, Throwable t)
	{
		System.err.println("ERROR " + message + ": " + t);
	}

	public void fatal(String message)
	{
		System.err.println("FATAL " + message);
	}

	public void fatal(String message, Throwable t)
	{
		System.err.println("FATAL " + message + ": " + t);
	}
}
