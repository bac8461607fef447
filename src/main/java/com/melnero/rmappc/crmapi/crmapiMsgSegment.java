package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
*	Base of the segments of a crmapi message.
*<pre>
*	Every segment starts with the same prefix:
*
*           int      segLength;   length of the segment, prefix included
*           unshort  segID;
*           unshort  segRsvd;
*
*	followed by the fields of the segment.
*</pre>
*
* @see com.melnero.rmappc.crmapi.crmapiMsg
*/

abstract class crmapiMsgSegment {

  /** Length of the segment, prefix included. */
	int segLength;
  /** Identifies the kind of segment. */
	short segID;
	short segRsvd;

	crmapiMsgSegment(int segID) {
		this.segID = (short) segID;
	}

  /**
   * @return the number of bytes of the prefix every segment starts with.
   */
	static int sizeOfPrefix() {
		return 8;
	}

  /**
   * Compute the number of bytes in this segment; subclasses add their fields.
   * @return Return the number of bytes in this segment.
   */
	int sizeOf() {
		return sizeOfPrefix();
	}

  /**
    * Write out the prefix of the segment.
    * @param seg The stream to write it to.
    */
	public void writeToStream(DataOutputStream seg) {
		try {
			seg.writeInt(segLength);
			seg.writeShort(segID);
			seg.writeShort(segRsvd);
		} catch (IOException e) {
			// ignored
		}
	}

  /**
    * Read in the prefix of the segment.
    * @param seg The stream to read it from.
    */
	public void readFromStream(DataInputStream seg) throws IOException {
		try {
			segLength = seg.readInt();
			segID = seg.readShort();
			segRsvd = seg.readShort();
		} catch (IOException e) {
			throw e;
		}
	}

	int getSegLength() {
		return segLength;
	}

	void setSegLength(int i) {
		segLength = i;
	}

	short getSegID() {
		return segID;
	}

	void setSegID(short s) {
		segID = s;
	}

	void setSegRsvd(int i) {
		segRsvd = (short) i;
	}

  /**
   * return a string buffer that shows the data in this segment.
   */
	abstract StringBuffer toStringBuffer();

  /**
   * Append the prefix to the string buffer of a segment.
   */
	void toStringBuffer(StringBuffer s) {
		s.append(segLength);
		s.append(segID);
		s.append(segRsvd);
	}

  /**
    * return a string that shows the data in the segment in a multi-
    * line presentation format.
    */
	public abstract String forDisplay();

  /**
    * Append the prefix, one line a field, to the display of a segment.
    */
	void forDisplay(StringBuffer s, String className) {
		s.append(className + ".segLength = ");
		s.append(segLength);
		s.append(crmapiConstants.LF);

		s.append(className + ".segID     = ");
		s.append(segID);
		s.append(crmapiConstants.LF);

		s.append(className + ".segRsvd   = ");
		s.append(segRsvd);
		s.append(crmapiConstants.LF);
	}

  /**
    * Translate a fixed name field from local characters to those of the gateway,
    * keeping its length. The gateway speaks ASCII: nothing to translate.
    */
	byte[] toEncode(byte[] b) {
		return b;
	}

  /**
    * Translate a fixed name field from the characters of the gateway to local ones,
    * keeping its length.
    */
	byte[] toLocal(byte[] b) {
		return b;
	}
}
