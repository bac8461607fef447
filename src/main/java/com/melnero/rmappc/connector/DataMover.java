/*
 * Tracks one transfer: buffer holds the bytes, goal the total to move and bytesmoved the progress;
 * clear rewinds the buffer and zeroes both counters so it can be reused.
 */
package com.melnero.rmappc.connector;

import java.nio.ByteBuffer;

public class DataMover {
	ByteBuffer buffer;
	int goal;
	byte type;
	int bytesmoved;
	static final byte DATAIN = 0;
	static final byte DATAOUT = 1;

	public void clear() {
		buffer.clear();
		goal = 0;
		bytesmoved = 0;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(int size) {
		this.buffer = ByteBuffer.allocate(size);
	}

}
