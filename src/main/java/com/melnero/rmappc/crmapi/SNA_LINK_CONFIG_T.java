/*
 * Holds a link configuration record of fixed-width byte fields and small integers, and converts it
 * to and from a binary stream after the crmapiMsgSegment prefix. Each text field is a fixed-size
 * array filled by a pair of setters that copy or truncate input into it. writeToStream sends every
 * array through toEncode, and readFromStream passes each block it reads through toLocal before
 * storing it. The field order is rdomname, start_type, the seven remaining text fields, maxsync,
 * slack, then maxsess, minwin and timeout, and both stream methods must keep that order.
 * forDisplay renders the record as text, showing timeout as hours, minutes and seconds.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SNA_LINK_CONFIG_T extends crmapiMsgSegment {
	private static final String ID =
		"@(#)$Header: /u2/JAM/devhome/jamsource/jam/com/bea/sna/crmapi/SNA_LINK_CONFIG_T.java,v 1.12 2001/11/20 14:50:03 asmith Exp $";
	/**
	 * The fixed lengths of the text fields set both the wire layout and how far the setters will
	 * copy. Each array is allocated once and then filled in place, never replaced.
	 */
	private byte rdomname[] = new byte[32];
	private byte start_type;
	private byte lclsysid[] = new byte[5];
	private byte remsysid[] = new byte[5];
	private byte stackref[] = new byte[31];
	private byte linkref[] = new byte[31];
	private byte remlu[] = new byte[9];
	private byte mode[] = new byte[9];
	private byte sectype[] = new byte[11];
	private byte maxsync;
	/**
	 * Written and read in its slot between maxsync and maxsess, but it has no setter or getter and
	 * is left out of toStringBuffer and forDisplay.
	 */
	private byte slack;
	private short maxsess;
	private short minwin;
	private short timeout;
	int sizeOf() {
		// The body is the eight arrays (32+5+5+31+31+9+9+11 = 133 bytes) plus three single bytes
		// and three shorts (9 bytes), so 142 bytes on top of super.sizeOf().
		return super.sizeOf()
			+ (rdomname.length
				+ lclsysid.length
				+ remsysid.length
				+ stackref.length
				+ linkref.length
				+ remlu.length
				+ mode.length
				+ sectype.length
				+ 1
				+ 1
				+ 1
				+ 2
				+ 2
				+ 2);
	}
	SNA_LINK_CONFIG_T() {
		super(0x7e76);
	}
	public void writeToStream(DataOutputStream seg) {
		// len starts at the whole segment size and is reduced by each part written, so whatever
		// remains after the last field is the gap to fill with zeros. An IOException anywhere is
		// caught and dropped, so a partial write is not reported.
		int len = sizeOf();
		try {
			super.writeToStream(seg);
			// Counts the base part as sizeOfPrefix() bytes. After the 142 body bytes, the
			// remainder is super.sizeOf() minus sizeOfPrefix(); when those agree it is zero and no
			// padding is written.
			len -= sizeOfPrefix();
			// Arrays are written through toEncode, while len is reduced by the raw array length.
			// The padding count matches the bytes written only if toEncode returns an array of the
			// same length.
			seg.write(toEncode(getRdomName()));
			len -= rdomname.length;
			seg.writeByte(getStartType());
			len -= 1;
			seg.write(toEncode(getLclSysid()));
			len -= lclsysid.length;
			seg.write(toEncode(getRemSysid()));
			len -= remsysid.length;
			seg.write(toEncode(getStackRef()));
			len -= stackref.length;
			seg.write(toEncode(getLinkRef()));
			len -= linkref.length;
			seg.write(toEncode(getRemLu()));
			len -= remlu.length;
			seg.write(toEncode(getMode()));
			len -= mode.length;
			seg.write(toEncode(getSecType()));
			len -= sectype.length;
			seg.writeByte(getMaxSync());
			len -= 1;
			seg.writeByte(slack);
			len -= 1;
			seg.writeShort(getMaxSess());
			len -= 2;
			seg.writeShort(getMinWin());
			len -= 2;
			seg.writeShort(getTimeOut());
			len -= 2;
			// pad the rest of the segment with zeros
			if (len > 0)
				seg.write(new byte[len]);

		} catch (IOException e) {}
	}
	public void readFromStream(DataInputStream seg) throws IOException {
		// Reads only the body, starting with rdomname. It does not call super.readFromStream, so
		// the stream must already be positioned at rdomname, and it reads no trailing padding.
		byte data[] = null;
		try {
			// Each text field reads exactly its array length with readFully, which throws
			// EOFException if the stream ends early. Fields set before that point keep their new
			// values.
			data = new byte[getRdomNameLen()];
			seg.readFully(data);
			setRdomName(toLocal(data));
			setStartType(seg.readByte());
			data = new byte[getLclSysidLen()];
			seg.readFully(data);
			setLclSysid(toLocal(data));
			data = new byte[getRemSysidLen()];
			seg.readFully(data);
			setRemSysid(toLocal(data));
			data = new byte[getStackRefLen()];
			seg.readFully(data);
			setStackRef(toLocal(data));
			data = new byte[getLinkRefLen()];
			seg.readFully(data);
			setLinkRef(toLocal(data));
			data = new byte[getRemLuLen()];
			seg.readFully(data);
			setRemLu(toLocal(data));
			data = new byte[getModeLen()];
			seg.readFully(data);
			setMode(toLocal(data));
			data = new byte[getSecTypeLen()];
			seg.readFully(data);
			setSecType(toLocal(data));
			// The fixed tail follows the written order: maxsync, slack, then three big-endian
			// shorts.
			setMaxSync(seg.readByte());
			slack = seg.readByte();
			setMaxSess(seg.readShort());
			setMinWin(seg.readShort());
			setTimeOut(seg.readShort());
		} catch (IOException e) { throw e; }
	}
	StringBuffer toStringBuffer() {
		StringBuffer s = new StringBuffer();
		s.ensureCapacity(sizeOf());
		super.toStringBuffer(s);
		// Text fields decode the whole array with the platform charset, so unused trailing bytes
		// appear in the result. maxsess, minwin, maxsync and timeout follow as decimal numbers in
		// that order, unlike the stream order, which has maxsync first.
		s.append(new String(getRdomName(), 0, getRdomNameLen()));
		s.append(getStartType());
		s.append(new String(getLclSysid(), 0, getLclSysidLen()));
		s.append(new String(getRemSysid(), 0, getRemSysidLen()));
		s.append(new String(getStackRef(), 0, getStackRefLen()));
		s.append(new String(getLinkRef(), 0, getLinkRefLen()));
		s.append(new String(getRemLu(), 0, getRemLuLen()));
		s.append(new String(getMode(), 0, getModeLen()));
		s.append(new String(getSecType(), 0, getSecTypeLen()));
		s.append(getMaxSess());
		s.append(getMinWin());
		s.append(getMaxSync());
		s.append(getTimeOut());
		return s;
	}

	public String forDisplay() {
		StringBuffer s = new StringBuffer();
		super.forDisplay(s, "SNA_LINK_CONFIG_T");
		s.append("SNA_LINK_CONFIG_T.rdomname    = ");
		// trim strips leading and trailing characters at or below space, so NUL or blank padding
		// in a field is hidden here.
		s.append(new String(getRdomName()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.start_type  = ");
		// Masking with 0xff keeps a negative byte to two hex digits; for example, -1 shows as 0xff
		// rather than 0xffffffff.
		s.append("0x" + Integer.toHexString(getStartType()&0xff));
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.lclsysid    = ");
		s.append(new String(getLclSysid()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.remsysid    = ");
		s.append(new String(getRemSysid()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.stackref    = ");
		s.append(new String(getStackRef()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.linkref     = ");
		s.append(new String(getLinkRef()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.remlu       = ");
		s.append(new String(getRemLu()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.mode        = ");
		s.append(new String(getMode()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.sectype     = ");
		s.append(new String(getSecType()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.maxsess     = ");
		s.append("0x" + Integer.toHexString(getMaxSess()&0xff));
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.minwin      = ");
		s.append("0x" + Integer.toHexString(getMinWin()&0xff));
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.maxsync     = ");
		s.append("0x" + Integer.toHexString(getMaxSync()&0xff));
		s.append(crmapiConstants.LF);
		s.append("SNA_LINK_CONFIG_T.timeout     = ");
		// Masking to 16 bits treats timeout as unsigned, 0 to 65535 seconds, before it is shown in
		// hex and as hours, minutes and seconds.
		int timeout = getTimeOut()&0xffff;
		s.append("0x" + Integer.toHexString(timeout));
		s.append("  " + getTimeText(timeout));
		s.append(crmapiConstants.LF);
		return s.toString();
	}

	/**
	 * Copies b over the start of rdomname. When b is longer than 32 bytes, the first copy throws
	 * before copying anything, and the fallback keeps only the first 32, so a 40-byte input is
	 * truncated. When b is shorter, bytes past b.length keep their earlier contents. A null b
	 * throws NullPointerException, which is not caught.
	 */
	void setRdomName(byte[] b) {
		try {
			System.arraycopy(b, 0, rdomname, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, rdomname, 0, rdomname.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	/**
	 * Follows the same copy-or-truncate rule as the byte[] overload, using getBytes with the
	 * platform default charset. The length is measured in encoded bytes, not characters.
	 */
	void setRdomName(String s) {
		try {
			System.arraycopy(
				s.getBytes(),
				0,
				rdomname,
				0,
				s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, rdomname, 0, rdomname.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	/**
	 * Returns the field's own array, not a copy, so changes made through the result alter this
	 * record.
	 */
	byte[] getRdomName() {
		return rdomname;
	}
	int getRdomNameLen() {
		return rdomname.length;
	}

	void setStartType(byte b) {
		start_type = b;
	}
	byte getStartType() {
		return start_type;
	}
	int getStartTypeLen() {
		return 1;
	}
	
	/**
	 * Follows the same rule as setRdomName with a 5-byte limit: a 7-byte input keeps its first 5
	 * bytes, and a 3-byte input leaves bytes 3 and 4 as they were.
	 */
	void setLclSysid(byte[] b) {
		try {
			System.arraycopy(b, 0, lclsysid, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, lclsysid, 0, lclsysid.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setLclSysid(String s) {
		try {
			System.arraycopy(
				s.getBytes(),
				0,
				lclsysid,
				0,
				s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, lclsysid, 0, lclsysid.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getLclSysid() {
		return lclsysid;
	}
	int getLclSysidLen() {
		return lclsysid.length;
	}

	void setRemSysid(byte[] b) {
		try {
			System.arraycopy(b, 0, remsysid, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, remsysid, 0, remsysid.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setRemSysid(String s) {
		try {
			System.arraycopy(
				s.getBytes(),
				0,
				remsysid,
				0,
				s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, remsysid, 0, remsysid.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getRemSysid() {
		return remsysid;
	}
	int getRemSysidLen() {
		return remsysid.length;
	}

	void setStackRef(byte[] b) {
		try {
			System.arraycopy(b, 0, stackref, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, stackref, 0, stackref.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setStackRef(String s) {
		try {
			System.arraycopy(
				s.getBytes(),
				0,
				stackref,
				0,
				s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, stackref, 0, stackref.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getStackRef() {
		return stackref;
	}
	int getStackRefLen() {
		return stackref.length;
	}

	void setLinkRef(byte[] b) {
		try {
			System.arraycopy(b, 0, linkref, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, linkref, 0, linkref.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setLinkRef(String s) {
		try {
			System.arraycopy(s.getBytes(), 0, linkref, 0, s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, linkref, 0, linkref.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getLinkRef() {
		return linkref;
	}
	int getLinkRefLen() {
		return linkref.length;
	}

	void setRemLu(byte[] b) {
		try {
			System.arraycopy(b, 0, remlu, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, remlu, 0, remlu.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setRemLu(String s) {
		try {
			System.arraycopy(s.getBytes(), 0, remlu, 0, s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, remlu, 0, remlu.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getRemLu() {
		return remlu;
	}
	int getRemLuLen() {
		return remlu.length;
	}

	void setMode(byte[] b) {
		try {
			System.arraycopy(b, 0, mode, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, mode, 0, mode.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setMode(String s) {
		try {
			System.arraycopy(s.getBytes(), 0, mode, 0, s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, mode, 0, mode.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getMode() {
		return mode;
	}
	int getModeLen() {
		return mode.length;
	}

	void setSecType(byte[] b) {
		try {
			System.arraycopy(b, 0, sectype, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(b, 0, sectype, 0, sectype.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	void setSecType(String s) {
		try {
			System.arraycopy(
				s.getBytes(),
				0,
				sectype,
				0,
				s.getBytes().length);
		} catch (ArrayIndexOutOfBoundsException e) {
			try {
				System.arraycopy(s.getBytes(), 0, sectype, 0, sectype.length);
			} catch (ArrayIndexOutOfBoundsException x) {
			}
		}
	}
	byte[] getSecType() {
		return sectype;
	}
	int getSecTypeLen() {
		return sectype.length;
	}

	void setMaxSess(short b) {
		maxsess = b;
	}
	short getMaxSess() {
		return maxsess;
	}
	int getMaxSessLen() {
		return 1;
	}

	void setMinWin(short b) {
		minwin = b;
	}
	short getMinWin() {
		return minwin;
	}
	int getMinWinLen() {
		return 1;
	}

	void setMaxSync(byte b) {
		maxsync = b;
	}
	byte getMaxSync() {
		return maxsync;
	}
	int getMaxSyncLen() {
		return 1;
	}

	void setTimeOut(short s) {
		timeout = s;
	}
	short getTimeOut() {
		return timeout;
	}
	int getTimeOutLen() {
		return 2;
	}

	/**
	 * Splits a count of seconds into hours, minutes and remaining seconds using integer division.
	 * Hours appear only when non-zero, minutes whenever hours or minutes are non-zero, and seconds
	 * always. Example: 3725 gives 1 hour, (3725-3600)/60 = 2 minutes and 5 seconds, printed as "1
	 * hour 2 minutes 5 seconds"; 3600 gives "1 hour 0 minutes 0 seconds"; 45 gives "45 seconds".
	 */
	private String getTimeText(int timeout ) {
		int hours = timeout/3600;
		int minutes = (timeout-(hours*3600))/60;
		int seconds = timeout-((minutes*60)+(hours*3600));
		
		StringBuffer buf = new StringBuffer();
		if ( hours>0 )
			buf.append(hours +" hour"+ (1==hours ? " " : "s "));
		if ( (hours>0) || (minutes>0) )
			buf.append(minutes + " minute" + (1==minutes ? " " : "s "));
		buf.append(seconds + " second" + (1==seconds ? "" : "s"));
		return buf.toString();
	}
}
