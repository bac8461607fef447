package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
*	JAVAMap of the SNA_SEC_ID structure.
*<pre>
*	The SNA_SEC_ID structure consists of the following fields:
*
*           unshort msg_type;
*           unshort datlen;
*	    byte     userid[9];
*	    byte     passwd[9];
*
*	followed by padding to an int boundary.
*
*	IMPORTANT:
*	This message structure is streamed as CHARACTER data.
*	A translation is required for the fields userid and passwd.
*</pre>
*
* @see com.melnero.rmappc.crmapi.crmapiMsgSegment
*/

class SNA_SEC_ID extends crmapiMsgSegment {
	private static final String ID = 
"@(#)$Header: /u2/JAM/builder/jamsource/jam/com/vendor/sna/crmapi/SNA_SEC_ID.java,v 1.10 2001/09/24 22:28:55 buser Exp $";

  /** The user id from the message */
	private byte[] userid;
  /** The password corresponding to the user id. */
	private byte[] passwd;

  /**
   * Compute the number of bytes in this segment.
   * @return Return the number of bytes in this segment.
   */
	@Override
	int sizeOf() {
		// sum up the lengths of the components, plus 3 so the division rounds up.
		int len = super.sizeOf()
		+ userid.length + passwd.length + 3;

		// Example, if the prefix is 4 bytes: 4 + 9 + 9 = 22, plus 3 is 25, and 25 / 4 * 4 = 24.
		return len / 4 * 4;	// round up to an "int" boundary
	}

	SNA_SEC_ID() {
		super(32377);
		userid = new byte[9];
		passwd = new byte[9];
	}

  /**
    * Write out the portions of the SNA_SEC_ID structure
    * which this class supports.
    * @param seg The stream to write them to.
    */
	@Override
	public void writeToStream(DataOutputStream seg) {
		// len counts down from the rounded size, and what is left after the fields is written as
		// zero padding. This assumes toEncode returns as many bytes as it is given.
		int len = sizeOf();

		try {
			super.writeToStream(seg);
			len -= sizeOfPrefix();

			seg.write(toEncode(userid));
			len -= userid.length;

			seg.write(toEncode(passwd));
			len -= passwd.length;

			if (len > 0)
				seg.write(new byte[len]); // pad the rest of the structure

		} catch (IOException e) {
			// ignored
		}
	}

  /**
    * Read in the portions of the SNA_SEC_ID structure
    * which this class supports.
    * @param sec The stream to read them from.
    */
	@Override
	public void readFromStream(DataInputStream sec) throws IOException {
		try {
			// Reads exactly 9 bytes for each field; a short stream throws EOFException to the
			// caller.
			byte[] buffer = new byte[userid.length];
			sec.readFully(buffer);
			setUserId(toLocal(buffer));

      buffer = new byte[passwd.length];
			sec.readFully(buffer);
			setPassword(toLocal(buffer));

		} catch (IOException e) {
		  throw e;
		}
	}

  /**
   * return a string buffer that shows the data in this class.
   */
	@Override
	StringBuffer toStringBuffer() {
		StringBuffer s = new StringBuffer();

		s.ensureCapacity(sizeOf());
		super.toStringBuffer(s);

		s.append(userid);
		s.append(passwd);

		return s;
	}

  /**
    * return a string that shows the data in the class in a multi-
    * line presentation format.
    */
	@Override
	public String forDisplay() {
		StringBuffer s = new StringBuffer();

		super.forDisplay(s, "SNA_SEC_ID");
		s.append("SNA_SEC_ID.userid    = ");
		// trim also drops trailing zero bytes, since they sort below the space character.
		s.append(new String(userid).trim());
		s.append(crmapiConstants.LF);

		s.append("SNA_SEC_ID.passwd    = ");
		// The mask is fixed, whatever the password length.
		s.append("********");
		s.append(crmapiConstants.LF);

		return s.toString();
	}

  /**
    * Set up the user id.
    * @param s The user id.
    */
	void setUserId(String s) {
    // Bytes come from the platform default charset. A value over 9 bytes fails the first copy, and
    // the retry keeps the first 9. A shorter value overwrites only its own length and leaves older
    // bytes after it.
    try {
      System.arraycopy(s.getBytes(), 0, userid, 0, s.getBytes().length);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      try {
        System.arraycopy(s.getBytes(), 0, userid, 0, userid.length);
      }
      catch (ArrayIndexOutOfBoundsException x) {
        // we tried.
      }
    }
	}

  /**
    * Set up the user id.
    * @param b The user id.
    */
  void setUserId(byte[] b) {
    // Same truncation rule as the String form.
    try {
      System.arraycopy(b, 0, userid, 0, b.length);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      try {
        System.arraycopy(b, 0, userid, 0, userid.length);
      }
      catch (ArrayIndexOutOfBoundsException x) {
        // we tried.
      }
      
    }
  }

	/**
	 * Returns the field itself, not a copy.
	 */
	byte[] getUserid() {
	  return userid;
	}

	/**
	 * Same truncation rule as setUserId.
	 */
	void setPassword(String s) {
	  try {
      System.arraycopy(s.getBytes(), 0, passwd, 0, s.getBytes().length);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      try {
        System.arraycopy(s.getBytes(), 0, passwd, 0, passwd.length);
      }
      catch (ArrayIndexOutOfBoundsException x) {
        // we tried.
      }
    }
  }

	void setPassword(byte[] b) {
	  try {
      System.arraycopy(b, 0, passwd, 0, b.length);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      try {
        System.arraycopy(b, 0, passwd, 0, passwd.length);
      }
      catch (ArrayIndexOutOfBoundsException x) {
        // we tried.
      }
    }
  }
  
	byte[] getPassword() {
	  return passwd;
	}
}
