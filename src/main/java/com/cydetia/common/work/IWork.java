package com.cydetia.common.work;

/**
 * Contract for the work dispatch thread.  This interface has a single method,
 * run, which must be implemented, along with a release() method.
 */
public interface IWork extends Runnable
{
	/**
	 * Method to release work.
	 */
	public void release();

}
