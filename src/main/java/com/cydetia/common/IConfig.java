package com.cydetia.common;

import java.util.Locale;

/**
 * Basic interface for a calss that provides the invoker with the information
 * necessary to configure a component (such as an IManager implementation).
 */
public interface IConfig
{
	
	
	/** 
	 * Returns the Locale the logger should use.
	 * @return the locale for internationalized messages.
	 */
	public Locale getLocale();	
	
	/**
	 * Returns the container service provider.
	 * @return the IContainerServices implementation the app server implements.
	 */
	public IContainerServices getContainerServices();
}
