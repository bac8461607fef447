package com.cydetia.common;

import com.cydetia.common.security.ISecurityManager;
import com.cydetia.common.work.IWorkManager;

/**
 * Interface for a any provider of the services that may be needed by components
 * (such as an IManager implementation). This interface does not include services
 * such as emailing, communications, directory services, etc.
 */
public interface IContainerServices
{
	/** 
	 * Returns a persistence area the logger may use to read and write configuration
	 * information. This interface works hand in hand with the IPersistence interface
	 * below which is returned here.
	 * 
	 * The intent of this IPersistence interface is to give the app server a hook
	 * where by they can provide a persistence mechanism that is most applicable to 
	 * their container. In the simple case, this is probably a file. But in the 
	 * case of a cluster, it could be something much more exotic.
	 * @return the IPersistence interface implementation that the logger may use to store
	 * persistent logger configuration information.
	 */
	public IPersistence getPersistence();	
	
	/**
	 * Returns a simple logger interface.
	 * @return the simple logger that may be used by the implementation.
	 */
	public ILogger getLogger();
	
	/**
	 * Returns the Work Manager provided by the container.
	 * @return a non-null instance of the container's work manager.
	 */
	public IWorkManager getWorkManager();
	
	/**
	 * Gets the Security Manager for the container
	 * 
	 * @return the container's security manager
	 */
	public ISecurityManager getSecurityManager();
	
	

}
