package com.melnero.monitoring.amberpoint;

/**
 * InvalidAPResponseMessage is part of the java APIs for AmberPoint and it 
 * represents an exception class for capturing the AmberPoint message response 
 * interface.
 * 
 * 
 */
public class InvalidAPResponseMessage extends Exception {

	/**
	 * An explicit serial id keeps the serialized form stable across recompiles; change it only
	 * when that form changes.
	 */
	private static final long serialVersionUID = -8771721010693930771L;

	public InvalidAPResponseMessage() {
		super();
	}

	public InvalidAPResponseMessage(String msg) {
		super(msg);
	}

	public InvalidAPResponseMessage(Throwable cause) {
		super(cause);
	}

	public InvalidAPResponseMessage(String msg, Throwable cause) {
		super(msg, cause);
	}
}
