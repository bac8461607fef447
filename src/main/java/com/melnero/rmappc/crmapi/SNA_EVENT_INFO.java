/*
 * Holds one event-report segment of four int fields and moves it to and from a binary stream on
 * top of the crmapiMsgSegment prefix. writeToStream and readFromStream both let the base class
 * handle its part first, then process svcReqCorr, reqid, event and errno in that fixed order, so
 * the two methods must change together.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SNA_EVENT_INFO extends crmapiMsgSegment {
	private static final String ID =
		"@(#)$Header: /u2/JAM/devhome/jamsource/jam/com/bea/sna/crmapi/SNA_EVENT_INFO.java,v 1.7 2001/09/12 21:42:22 jdoe Exp $";
	private int svcReqCorr;
	private int reqid;
	private int event;
	private int errno;
	public SNA_EVENT_INFO() {
		super(0x7e7d);
	}
	int sizeOf() {
		// Four ints at four bytes each give the 16 bytes added to the base size.
		return super.sizeOf() + 16;
	}
	public void writeToStream(DataOutputStream seg) {
		// DataOutputStream writes each int big-endian; an IOException here is caught and dropped,
		// so a failed write is not reported to the caller.
		try {
			super.writeToStream(seg);
			seg.writeInt(svcReqCorr);
			seg.writeInt(reqid);
			seg.writeInt(event);
			seg.writeInt(errno);
		} catch (IOException e) {}
	}
	public void readFromStream(DataInputStream evt) throws IOException {
		try {
			super.readFromStream(evt);
			setSvcReqCorr(evt.readInt());
			setReqid(evt.readInt());
			setEvent(evt.readInt());
			setErrno(evt.readInt());
		} catch (IOException e) { throw e; }
	}
	StringBuffer toStringBuffer() {
		StringBuffer s =
			new StringBuffer();
		s.ensureCapacity(sizeOf());
		super.toStringBuffer(s);
		// Values are appended in decimal with no separators, so adjacent fields run together.
		s.append(svcReqCorr);
		s.append(reqid);
		s.append(event);
		s.append(errno);
		return s;
	}
	public String forDisplay() {
		StringBuffer s = new StringBuffer();
		super.forDisplay(s, "SNA_EVENT");
		s.append("SNA_EVENT.svcReqCorr  = ");
		s.append("0x" + Integer.toHexString(svcReqCorr));
		s.append(crmapiConstants.LF);
		s.append("SNA_EVENT.reqid       = ");
		s.append("0x" + Integer.toHexString(reqid));
		s.append(crmapiConstants.LF);
		s.append("SNA_EVENT.event       = ");
		s.append("0x" + Integer.toHexString(event));
		s.append(crmapiConstants.LF);
		s.append("SNA_EVENT.errno       = ");
		s.append("0x" + Integer.toHexString(errno));
		s.append(crmapiConstants.LF);
		return s.toString();
	}
	void setSvcReqCorr(int i) {
		svcReqCorr = i;
	}
	int getSvcReqCorr() {
		return svcReqCorr;
	}
	void setReqid(int i) {
		reqid = i;
	}
	int getReqid() {
		return reqid;
	}
	void setEvent(int i) {
		event = i;
	}
	int getEvent() {
		return event;
	}
	void setErrno(int i) {
		errno = i;
	}
	int getErrno() {
		return errno;
	}
}
