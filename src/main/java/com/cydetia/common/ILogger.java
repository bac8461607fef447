package com.cydetia.common;

/**
 * The simple logger a container hands to the components it hosts
 * (see IContainerServices.getLogger()).
 */
public interface ILogger
{
	/**
	 * @return true when debug messages are written.
	 */
	public boolean isDebugEnabled();

	/**
	 * @return true when info messages are written.
	 */
	public boolean isInfoEnabled();

	public void debug(String message);

	public void debug(String message, Throwable t);

	public void info(String message);

	public void warn(String message);

	public void warn(Throwable t);

	public void error(String message);

	public void error(Throwable t);

	public void error(String message, Throwable t);

	public void fatal(String message);

	public void fatal(String message, Throwable t);
}
