/*
 * Per-channel selection-key attachment: a 32768-byte inbound buffer, the current outbound
 * transfer, and pending sends in arrival order.
 */
package com.melnero.rmappc.connector;

import java.util.LinkedList;

public class ComData {

	DataMoverIn datain = new DataMoverIn();
	DataMoverOut dataout;
	LinkedList dataoutList;
	public ComData() {
		datain.setBuffer(32768);
		dataoutList = new LinkedList();
	}

}
