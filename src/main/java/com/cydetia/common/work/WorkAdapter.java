package com.cydetia.common.work;

/**
 * An abstract adapter class for receiving work events. The methods in this class
 * are empty; this class is provided as a convenience for easily creating
 * listeners by extending this class and overriding only the methods of interest.
 */
public abstract class WorkAdapter implements IWorkListener
{
	/**
	 * Called by WorkManager.startWork(), WorkManager.doWork(), or
	 * WorkManager.scheduleWork() when the Work Manager has accepted the work.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workAccepted(WorkEvent e)
	{
	}

	/**
	 * Called by WorkManager.doWork(), or
	 * WorkManager.scheduleWork() when the Work Manager has completed the work.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workCompleted(WorkEvent e)
	{
	}

	/**
	 * Called by WorkManager.startWork(), WorkManager.doWork(), or
	 * WorkManager.scheduleWork() when the Work Manager has rejected the work.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workRejected(WorkEvent e)
	{
	}

	/**
	 * Called by implementation of the Work Manager, just before the IWork
	 * instance is executed.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workStarted(WorkEvent e)
	{
	}
}
