/*
 * Checked exception for an incomplete request. APRequestMessage's full constructor throws it with
 * "Missing value" when any checked field is unset while monitoring.
 */
package com.melnero.monitoring.amberpoint;

public class InvalidAPRequestMessage extends Exception {

	private static final long serialVersionUID = -2772642525513760695L;

	public InvalidAPRequestMessage() {
		super();
	}

	public InvalidAPRequestMessage(String msg) {
		super(msg);
	}

	public InvalidAPRequestMessage(Throwable cause) {
		super(cause);
	}

	public InvalidAPRequestMessage(String msg, Throwable cause) {
		super(msg, cause);
	}
}
