package com.melnero.rmappc.crmapi;

/**
 * Constants shared by the crmapi message classes.
 */
public class crmapiConstants {

	/** Line separator of the multi-line displays. */
	public static final String LF = "\n";

	private crmapiConstants() {
	}
}
