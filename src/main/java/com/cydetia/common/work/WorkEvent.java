package com.cydetia.common.work;

import java.util.EventObject;

/**
 * Class to indicate the reason for a WorkListener.event being fired.
 *
 */
public class WorkEvent extends EventObject
{
	/** Signifies that the work has been accepted by the Work Manager */
	public static final WorkType WORK_ACCEPTED = new WorkType(1, "work accepted");
	/** Signifies that the work has been rejected by the Work Manager */
	public static final WorkType WORK_REJECTED = new WorkType(2, "work rejected");
	/** Signifies that the work has been started by the Work Manager */
	public static final WorkType WORK_STARTED = new WorkType(3, "work started");
	/** Signifies that the work has been completed by the Work Manager */
	public static final WorkType WORK_COMPLETED = new WorkType(4, "work completed");

	private WorkType type;
	private IWork work;
	private WorkException e;

	/**
	 * Constructor. Creates a new WorkEvent object.
	 * @param source who this work event originated from
	 * @param type the type of this event
	 * @param work the work
	 * @param e an exception if applicable
	 */
	public WorkEvent(Object source, WorkType type, IWork work, WorkException e)
	{
		// EventObject rejects a null source with IllegalArgumentException, so every event needs a
		// non-null origin.
		super(source);
		this.type = type;
		this.work = work;
		this.e = e;
	}

	/**
	 * Returns the IWork object associated with this event.
	 * @return the work
	 */
	public IWork getWork()
	{
		return work;
	}

	/**
	 * Type IDs run 1 to 4 in lifecycle order: accepted, rejected, started, completed. toString
	 * gives the description.
	 */
	public static class WorkType
	{
		private final int type;
		private final String description;

		/**
		 * The private constructor makes the four WORK_* constants the only instances, so types can
		 * be compared with ==.
		 */
		private WorkType(int type, String description)
		{
			this.type = type;
			this.description = description;
		}

		/**
		 * Gets the work type ID
		 * @return the work type ID
		 */
		public int getType()
		{
			return this.type;
		}
		
		/**
		 * Gets the description of the work event type
		 * @return the description
		 */
		public String getDescription()
		{
			return this.description;
		}
		
		/**
		 * Gets a string representation of this WorkType
		 * @return the string value of this WorkType
		 */
		public String toString()
		{
			return this.description;
		}
	}
}
