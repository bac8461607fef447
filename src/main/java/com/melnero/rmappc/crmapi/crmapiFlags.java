package com.melnero.rmappc.crmapi;

/**
 * The flags of the crmapi message header. The low bits mark the segments a
 * message holds (0x1 log data, 0x2 configuration, 0x4 data, 0x10 service,
 * 0x20 security, 0x40 transaction, 0x100 link status, 0x200 event); the
 * bits here mark the direction of the message and a process id.
 */
public class crmapiFlags {

	static final short REQUEST = 0x1000;
	static final short RESPONSE = 0x2000;
	static final short PID = 0x4000;

	private crmapiFlags() {
	}

	/** Marks a response, no longer a request. */
	public static short setRESPONSE(short flags) {
		return (short) ((flags | RESPONSE) & ~REQUEST);
	}

	/** Marks a request, no longer a response. */
	public static short setREQUEST(short flags) {
		return (short) ((flags | REQUEST) & ~RESPONSE);
	}

	/** Shows that the process id of the message is set. */
	public static short setPID(short flags) {
		return (short) (flags | PID);
	}

	public static boolean isRESPONSE(short flags) {
		return (flags & RESPONSE) != 0;
	}

	public static String toString(short flags) {
		StringBuffer s = new StringBuffer("0x" + Integer.toHexString(flags & 0xffff));
		if ((flags & REQUEST) != 0)
			s.append(" REQUEST");
		if ((flags & RESPONSE) != 0)
			s.append(" RESPONSE");
		if ((flags & PID) != 0)
			s.append(" PID");
		return s.toString();
	}
}
