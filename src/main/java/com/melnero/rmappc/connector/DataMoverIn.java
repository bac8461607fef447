/*
 * Inbound transfer state, tagged DATAIN by its constructor.
 */
package com.melnero.rmappc.connector;

public class DataMoverIn extends DataMover {
	
	public DataMoverIn() {
		setType(DataMover.DATAIN);
	}

}
