package com.cydetia.common.work;

import com.cydetia.common.IContext;

/**
 * Specifies the methods used to have the Work Manager do the work asynchronously.
 * 
 */
public interface IWorkManager
{
	/** Start timeout used when no wait is needed before work
	 * is started */
	public static final long IMMEDIATE = 0;

	/** Start timeout used when no known end time for the work
	 * exists */
	public static final long INDEFINATE = Long.MAX_VALUE;

	/** Constant representing an indeterminate amount of time */
	public static final long UNKNOWN = -1;

	/**
	 * Accept work and execute the work immediately, the method will block until
	 * the work is done.  This is a quick way of doing synchronous work, it
	 * deosn't require the implementing component to have a Thread implementation.
	 * This simply passes this Work to the WorkManager to be executed.
	 * @param work the work to do
	 * @exception WorkException if the work cannot be done for some reason
	 */
	public void doWork(IWork work) throws WorkException;

	/**
	 * Executes the work, but the method will block until the work is done.  The
	 * parameters indicate the maximum amount of time this call should execute
	 * for and an optional listener to receive Work Events and optional/
	 * container-specific additional parameters contained within the IContext.
	 * @param work the work to do
	 * @param startTimeOut the maximum amount of time to wait for the work to start
	 * @param context additional data - may be null
	 * @param listener the object to receive event notifications - may be null
	 * @exception WorkException if the work cannot be done for some reason
	 */
	public void doWork(
		IWork work, long startTimeOut,
		IContext context, IWorkListener listener)
		throws WorkException;

	/**
	 * The work is scheduled for execution and a result is immediately returned.
	 * The results must be collected later through a IWorkListener object that
	 * is supplied.  This is used to create fire-and-forget tasks.
	 * @param work the work to do
	 * @exception WorkException if the work cannot be done for some reason
	 */
	public void scheduleWork(IWork work) throws WorkException;

	/**
	 * Schedules the work to be done, writes the results to the listener.  The
	 * method will block until it is known for certain that the work has either
	 * been accepted or rejected.
	 * @param work the work to do
	 * @param startTimeOut the length of time the results should be collected
	 * for, a value of IWorkManager.INDEFINATE (Long.MAX_VALUE) implies 
	 * the work is a long running operation.  The work will continue
	 * unless the container is shut down
	 * @param context additional data - may be null
	 * @param listener the object to receive event notifications -- may be null
	 * @exception WorkException if the work cannot be done for some reason
	 */
	public void scheduleWork(
		IWork work, long startTimeOut,
		IContext context, IWorkListener listener)
		throws WorkException;

}
