package com.cydetia.common.work;

/**
 * Wraps exceptions that may occur when doing work asynchronously.
 *
 */
public class WorkException extends Exception
{
	/** Work cannot be done for an unknown reason */
	public static final WorkError UNDEFINED = new WorkError("Undefined");
	/** Work could not be done because of an internal failure */
	public static final WorkError INTERNAL = new WorkError("Internal");
	/** Work could not be started before it timed out */
	public static final WorkError START_TIMED_OUT = new WorkError("Start timed out");

	private WorkError error;
	private Throwable t;

	/**
	 * Constructor. Creates a new WorkException instance.
	 * @param msg description of the exception
	 */
	public WorkException(String msg) 
	{
		super(msg);
		// A message-only exception is always classed as UNDEFINED.
		this.error = UNDEFINED;
	}

	/**
	 * Constructor. Creates a new WorkException instance.
	 * @param error indicate the reason for the exception
	 */
	public WorkException(WorkError error) 
	{
		// The message is the error's description, so START_TIMED_OUT gives "Start timed out". A
		// null error throws NullPointerException here.
		super(error.toString());
		this.error = error;
	}

	/**
	 * Constructor. Creates a new WorkException instance.
	 * @param msg description of the exception
	 * @param error reason for the exception
	 */
	public WorkException(String msg, WorkError error)
	{
		super(msg);
		this.error = error;
	}

	/**
	 * Constructor. Creates a new WorkException instance.
	 * @param msg description of the exception
	 * @param error reason for the exception
	 * @param t the throwable exception
	 */
	public WorkException(String msg, WorkError error, Throwable t)
	{
		super(msg);
		this.error = error;
		// The cause is kept in its own field rather than passed to super, so getCause() returns
		// null. Read it through getThrowable().
		this.t = t;
	}

	/**
	 * Returns the throwable exception associated with this exception.
	 * @return the throwable exception associated with this exception
	 */
	public Throwable getThrowable()
	{
		return t;
	}

	private static class WorkError
	{
		private final String description;

		/**
		 * Private constructor: UNDEFINED, INTERNAL and START_TIMED_OUT are the only instances.
		 */
		private WorkError(String description)
		{
			this.description = description;
		}

		/**
		 * Gets a string representation of this WorkError
		 * @return the string value of this WorkError
		 */
		public String toString()
		{
			return description;
		}
	}
}
