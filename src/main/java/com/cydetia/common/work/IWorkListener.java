package com.cydetia.common.work;

import java.util.EventListener;

/**
 * Specifies the methods that must be implemented to capture asynchronous
 * events from the Work Manager implementation.
 */
public interface IWorkListener extends EventListener
{
	/**
	 * Called by WorkManager.startWork(), WorkManager.doWork(), or
	 * WorkManager.scheduleWork() when the Work Manager has accepted the work.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workAccepted(WorkEvent e);

	/**
	 * Called by WorkManager.startWork(), WorkManager.doWork(), or
	 * WorkManager.scheduleWork() when the Work Manager has rejected the work.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workRejected(WorkEvent e);

	/**
	 * Called by implementation of the Work Manager, just before the IWork
	 * instance is executed.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workStarted(WorkEvent e);

	/**
	 * Called by implementation of the Work Manager, just after execution of the
	 * IWork instance completes.
	 * @param e the event that triggered this call. The method getWork() can
	 * be called to retrieve the work instance.
	 */
	public void workCompleted(WorkEvent e);
}
