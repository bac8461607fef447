/*
 * Checked exception for discovery failures. IWAPNanoAgent.doDiscovery throws it when the
 * configuration has no discovery object or a WSDL cannot be registered, then logs it.
 */
package com.melnero.monitoring.amberpoint;

public class IWAmberPointDiscoveryException extends Exception {
	
	private static final long serialVersionUID = 6877005276881941305L;
	
	public IWAmberPointDiscoveryException() {
		
	}
	
	public IWAmberPointDiscoveryException(String message) {
		super(message);
	}
	
	public IWAmberPointDiscoveryException(Throwable cause) {
		super(cause);
	}

	public IWAmberPointDiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}

}
