package com.cydetia.common;

/**
 * Thrown by an IPersistence store when a value cannot be stored, removed or found.
 */
public class PersistenceException extends Exception
{
	public PersistenceException(String message)
	{
		super(message);
	}

	public PersistenceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
