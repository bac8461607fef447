/*
 * Carries a link state change: the new state, its sync level and a 31-byte link reference, written
 * and read after the crmapiMsgSegment prefix in that order. The public constants name the numeric
 * codes, and forDisplay turns them into text through getLinkStateText and getSyncLevelText,
 * showing values outside those lists as unknown.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SNA_LINK_STATUS extends crmapiMsgSegment {
	private static final String ID =
		"@(#)$Header: /u2/JAM/devhome/jamsource/jam/com/bea/sna/crmapi/SNA_LINK_STATUS.java,v 1.16 2001/11/30 20:03:28 bwhite Exp $";
	private short newstate;
	private short synclevel;
	byte linkref[] = new byte[31];
	
	public static final short SNACRM_LINK_DOWN = 0;
	public static final short SNACRM_LINK_PENDING = 1;
	public static final short SNACRM_LINK_UP = 2;
	public static final short SNACRM_LINK_INOPERABLE = 4;

	public static final short LINK_NON_TRANSACTIONAL = 0;
	public static final short LINK_TRANSACTIONAL_1PC = 1;
	public static final short LINK_TRANSACTIONAL_2PC = 2;

	int sizeOf() {
		// Two shorts and the 31-byte linkref make a 35-byte body.
		return super.sizeOf() + 2 + 2 + 31;
	}
	SNA_LINK_STATUS() {
		super(0x7e77);
	}

	public void writeToStream(DataOutputStream seg) {
		byte data[] = null;
		try {
			super.writeToStream(seg);
			seg.writeShort(newstate);
			seg.writeShort(synclevel);			
			seg.write(toEncode(linkref));
		} catch (IOException e) {}
	}

	/**
	 * Does not call super.readFromStream, so the stream must already be positioned at newstate. A
	 * short read throws EOFException from readFully.
	 */
	public void readFromStream(DataInputStream lkstat) throws IOException {
		try {
			setNewState(lkstat.readShort());
			setSyncLevel(lkstat.readShort());
			byte[] buffer = new byte[31];
			lkstat.readFully(buffer);
			// The 31 bytes go through toLocal and then the platform charset into a String, and
			// setLinkref turns that back into bytes. The stored width therefore depends on that
			// round trip and is capped at 31.
			String str = new String(toLocal(buffer));
			setLinkref(str);			
		} catch (IOException e) { throw e; }
	}

	StringBuffer toStringBuffer() {
		StringBuffer s = new StringBuffer();
		s.ensureCapacity(sizeOf());
		super.toStringBuffer(s);
		s.append(newstate);
		s.append(synclevel);		
		s.append(new String(linkref, 0, linkref.length));
		return s;
	}	

	public String forDisplay() {
		StringBuffer s = new StringBuffer();
		s.ensureCapacity(sizeOf());
		super.forDisplay(s, "SNA_LINK_STATUS");
		s.append("SNA_LINK_STATUS.newstate  = ");
		// Masking with 0xffff shows a negative short as four hex digits, for example -1 as 0xffff.
		s.append("0x" + Integer.toHexString(newstate&0xffff));
		s.append(" (" + getLinkStateText(newstate) + ")");
		s.append(crmapiConstants.LF);	
		s.append("SNA_LINK_STATUS.synclevel  = ");
		s.append("0x" + Integer.toHexString(synclevel&0xffff));
		s.append(" (" + getSyncLevelText(synclevel) + ")");
		s.append(crmapiConstants.LF);		
		s.append("SNA_LINK_STATUS.linkref   = ");
		s.append(new String(linkref).trim());
		s.append(crmapiConstants.LF);		
		return s.toString();
	}

	public short getNewState( ) {
		return newstate;
	}
	void setNewState( short s ) {
		newstate = s;
	}
	public short getSyncLevel( ) {
		return synclevel;
	}
	void setSyncLevel( short i ) {
		synclevel = i;
	}	
	/**
	 * getNewStateText and getLinkStateText word the same codes differently. Code 3 and any other
	 * unlisted value fall to the default; for example, 7 gives "Unknown: 7".
	 */
	public String getNewStateText() {
		switch ( newstate ) {
			case SNACRM_LINK_DOWN:
				return "Down";
			case SNACRM_LINK_PENDING:
				return "Pending";
			case SNACRM_LINK_UP:
				return "Up";
			case SNACRM_LINK_INOPERABLE:
				return "Inoperable";
			default:
				return "Unknown: "+newstate;
		}
	}
	
	public String getSyncLevelText(short synclevel) {
		switch(synclevel) {
			case LINK_NON_TRANSACTIONAL:
				return "Non-Transactional";
			case LINK_TRANSACTIONAL_1PC:
				return "Transactional - 1PC";
			case LINK_TRANSACTIONAL_2PC:
				return "Transactional - 2PC";
			default:
				return "synclevel("+synclevel+") unknown";
		}
	}
	
	void setLinkref(String s) {
		// Copies at most 31 bytes, so longer text is cut off. Shorter text overwrites only its own
		// length and leaves the earlier bytes after it in place.
		System.arraycopy(s.getBytes(), 0, linkref, 0, Math.min(s.getBytes().length, linkref.length));		
	}
	
	public String getLinkref() {
		// trim removes NUL and space padding at both ends, so the result can be shorter than 31
		// characters.
		return new String(linkref).trim();
	}

	private String getLinkStateText(short linkState) {
		switch (linkState) {
			case SNACRM_LINK_DOWN:
				return "Link Down";
			case SNACRM_LINK_PENDING:
				return "Link Pending";
			case SNACRM_LINK_UP:
				return "Link Up";
			case SNACRM_LINK_INOPERABLE:
				return "Link Inoperable";
		}
	return "Link Unknown";
	}
}
