/*
 * Outbound transfer state, tagged DATAOUT by its constructor.
 */
package com.melnero.rmappc.connector;

public class DataMoverOut extends DataMover {
	
	public DataMoverOut() {
		setType(DataMover.DATAOUT);
	}

}
