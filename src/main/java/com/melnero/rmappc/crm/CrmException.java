/*
 * Checked exception for CRM failures, with the four standard constructors for message and cause.
 */
package com.melnero.rmappc.crm;

public class CrmException extends Exception {
	
	public CrmException() {
		super();
	}
	
	public CrmException(String message) {
		super(message);
	}
	
	public CrmException(Throwable cause) {
		super(cause);
	}
	
	public CrmException(String message, Throwable cause) {
		super(message, cause);
	}

}
