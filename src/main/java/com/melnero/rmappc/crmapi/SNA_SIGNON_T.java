package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
*	JAVAMap of the SNA_SIGNON_T function call information structure
*<pre>
*	The SNA_SIGNON_T structure consists of the following fields:
*
*         unshort msg_type;
*         unshort datlen;
*         int   procid;
*         int   start_time;
*         unshort sys_type;
*         unshort appl_type;
*         unshort flag1;
*         unshort rsvd1;
*         int   crmTctxt;
*         char     group_name[32];
*         char  encLibName[4];
*         char  domain_name[33];
*	  char  appl_name[33];
*
*	IMPORTANT:
*	This message structure is streamed as CHARACTER data.
*	A translation is required for the fields group_name, encLibName,
*	domain_name and appl_name.
*
*</pre>
*
* @see com.melnero.rmappc.crmapi.crmapiMsgSegment
*/

class SNA_SIGNON_T extends crmapiMsgSegment {
	private static final String ID = 
"@(#)$Header: /u2/JAM/builder/jamsource/jam/com/vendor/sna/crmapi/SNA_SIGNON_T.java,v 1.13 2001/11/29 19:06:13 duser Exp $";

  /**
    * Process Id of the requesting application
    */
	private int processId;
  /**
    * start time
    */
	private int startTime;
  /**
    * system type
    */
	private short sysType;
  /**
    * application type<p>
    * 1 CRM, 2 JAM, 3 CONSOLE, 4 COMMAND
    */
	private short applType;
  /**
    * processing attributes<p>
    * 1 NO_CONFIG, 2 STARTUP_DELAY
    */
	private short flag1;
  /**
    * reserved for future use<p>
    */
	private short rsvd1;
  /**
    * group name
    */
	private byte[] groupName;
  /**
    * encryption library name
    */
	private byte[] encLibName;
  /**
    * Domain Name
    */
	private byte[] domainName;
  /**
    * Application Name
    */
	private byte[] applName;
  /**
    * Host Context Identifier
    */
	private int crmTctxt=0;

  /**
    * The sizeOf() method is used to calculate the size of the segment.<p>
    * The size is rounded up to a 4 byte boundary.
    * @return  an integer (number of) bytes
    * 		the size of this object.
    */
	@Override
	int sizeOf() {
		// 12 is the three ints and 8 is the four shorts. Example, if the prefix is 4 bytes: 4 + 20
		// + 32 + 4 + 33 + 33 = 126, plus 3 is 129, rounded down to 128, which leaves 2 pad bytes.
		int rc = (super.sizeOf() + 12 + 8 +
			groupName.length + encLibName.length +
			domainName.length + applName.length + 3) / 4 * 4;

		return rc;
	}

  /**
    * default constructor for this segment
    */
	SNA_SIGNON_T() {
		// These array lengths are the C field lengths; sizeOf, writeToStream and readFromStream
		// all take field sizes from them.
		super(32370);
		groupName = new byte[32];
		encLibName = new byte[4];
		// A new segment sends four blanks for encLibName rather than zeros.
		setEncLibName("    ");
		applName = new byte[33];
		domainName = new byte[33];
	}

  /**
    * Write out the portions of the SNA_SIGNON_T structure
    * which this class supports, padded with zero bytes up to
    * the size given by <tt>sizeOf()</tt>.
    * @param seg output stream to write information
    */
	@Override
	public void writeToStream(DataOutputStream seg) {
		// len counts down from the rounded size, and whatever is left after the last field is
		// written as zero bytes.
		int len = sizeOf();

		try {
			super.writeToStream(seg);
			len -= sizeOfPrefix(); // defined by the superclass

			// This order must match the C struct and readFromStream.
			seg.writeInt(getProcessId());
			len -= 4;

			seg.writeInt(getStartTime());
			len -= 4;

			seg.writeShort(getSysType());
			len -= 2;

			seg.writeShort(getApplType());
			len -= 2;

			seg.writeShort(getFlag1());
			len -= 2;

			seg.writeShort(getRsvd1());
			len -= 2;

			seg.writeInt(getCrmTctxt());
			len -= 4;

			// Names go out at their full defined length. The padding count assumes toEncode
			// returns as many bytes as it is given.
			seg.write(toEncode(getGroupName()));
			len -= getGroupNameLen();

			seg.write(toEncode(getEncLibName()));
			len -= getEncLibNameLen();

			seg.write(toEncode(getDomainName()));
			len -= getDomainNameLen();

			seg.write(toEncode(getApplName()));
			len -= getApplNameLen();

			// pad up to the rounded size
			if (len > 0)
				seg.write(new byte[len]);

		} catch (IOException e) {
			// we do not handle this as it would completely invalidate the
			// data.  It would be pointless to continue.
		}
	}

  /**
    * Read in the portions of the SNA_SIGNON_T structure
    * which this class supports.
    * @param seg The stream to read them from.
    */
	@Override
	public void readFromStream(DataInputStream seg) throws IOException {

		byte[] data = null;

		try {
			// Fields are read in the same order writeToStream writes them, and no superclass
			// prefix is read here.
			setProcessId(seg.readInt());
			setStartTime(seg.readInt());
			setSysType(seg.readShort());
			setApplType(seg.readShort());
			setFlag1(seg.readShort());
			setRsvd1(seg.readShort());
			setCrmTctxt(seg.readInt());

			// Field lengths come from the current arrays, which are 32, 4, 33 and 33 after
			// construction.
			groupName = new byte[getGroupNameLen()];
			seg.readFully(groupName);
			setGroupName(toLocal(groupName));

			encLibName = new byte[getEncLibNameLen()];
			seg.readFully(encLibName);
			setEncLibName(toLocal(encLibName));

			domainName = new byte[getDomainNameLen()];
			seg.readFully(domainName);
			setDomainName(toLocal(domainName));

			applName = new byte[getApplNameLen()];
			seg.readFully(applName);
			setApplName(toLocal(applName));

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

		s.append(getProcessId());
		s.append(getStartTime());
		s.append(getSysType());
		s.append(getApplType());
		s.append(getFlag1());
		s.append(getRsvd1());
		s.append(getCrmTctxt());
		// Uses the default charset. Zero bytes are kept, not trimmed, and the fields run together
		// with no separators.
		s.append(new String(getGroupName(), 0, getGroupNameLen()));
		s.append(new String(getEncLibName(), 0, getEncLibNameLen()));
		s.append(new String(getDomainName(), 0, getDomainNameLen()));
		s.append(new String(getApplName(), 0, getApplNameLen()));

		return s;
	}

	/**
	 * return a string that shows the data in the class in a multi-
	 * line presentation format.
	 */
	@Override
	public String forDisplay() {
		StringBuffer s = new StringBuffer();

		super.forDisplay(s, "SNA_SIGNON_T");
		s.append("SNA_SIGNON_T.processId    = ");
		// Ints are shown in hex. Shorts are masked with 0xffff, so a sysType of -1 shows as 0xffff
		// rather than 0xffffffff.
		s.append("0x" + Integer.toHexString(getProcessId()));
		s.append(crmapiConstants.LF);

		s.append("SNA_SIGNON_T.startTime    = ");
		s.append("0x" + Integer.toHexString(getStartTime()));
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.sysType      = ");
		s.append("0x" + Integer.toHexString(getSysType() & 0xffff));
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.flag1        = ");
		s.append(formatFlag1());
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.rsvd1        = ");
		s.append("0x" + Integer.toHexString(getRsvd1() & 0xffff));
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.groupName    = ");
		s.append(new String(getGroupName()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.crmTctxt     = ");
		s.append("0x" + Integer.toHexString(getCrmTctxt()));
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.encLibName   = ");
		s.append(new String(getEncLibName()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.applType     = ");
		s.append(formatApplType());
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.domainName   = ");
		s.append(new String(getDomainName()).trim());
		s.append(crmapiConstants.LF);
		s.append("SNA_SIGNON_T.applName     = ");
		s.append(new String(getApplName()).trim());
		s.append(crmapiConstants.LF);
		// The second LF ends the block with a blank line.
		s.append(crmapiConstants.LF);

		return s.toString();
	}

  /**
    * Format the flag1 indicators as a comma separated list of the set flags.
  */
	private String formatFlag1() {
		StringBuffer s = new StringBuffer();

		if ((flag1 & SNA_SIGNON_INFO_T.SIGNON_FLAG1_NO_CONFIG) != 0)
			s.append(", NO_CONFIG");
		if ((flag1 & SNA_SIGNON_INFO_T.SIGNON_FLAG1_STARTUP_DELAY) != 0)
			s.append(", STARTUP_DELAY");
		// Drops the leading ", ". With no flags the buffer is empty and delete clamps its end, so
		// the result is "". Both flags give "NO_CONFIG, STARTUP_DELAY".
		s.delete(0, 2);
		return s.toString();
	}

  /**
    * Return the name of the application type
  */
	private String formatApplType() {
		if (applType == SNA_SIGNON_INFO_T.APPL_TYPE_CRM)
			return "CRM";
		if (applType == SNA_SIGNON_INFO_T.APPL_TYPE_JAM)
			return "JAM";
		if (applType == SNA_SIGNON_INFO_T.APPL_TYPE_CONSOLE)
			return "CONSOLE";
		if (applType == SNA_SIGNON_INFO_T.APPL_TYPE_COMMAND)
			return "COMMAND";
		// Any other value, 0 included, shows as "???".
		return "???";
	}

  /**
    * Set Process Id
    * @param i process id
    */
	void setProcessId(int i) {
		processId = i;
	}
  /**
    * return processId
    */
	int getProcessId() {
		return processId;
	}
  /**
     * get length of this field
     * @return always the length in bytes of the data type in JAVA <p>
     * which maps 1:1 to the data type in C<p>
   */
	int getProcessIdLen() {
		return 4;
	}

  /**
    * Set Start Time
    */
	void setStartTime(int t) {
		startTime = t;
	}
  /**
    * return startTime
    */
	int getStartTime() {
		return startTime;
	}
  /**
     * get length of this field
     * @return always the length in bytes of the data type in JAVA <p>
     * which maps 1:1 to the data type in C<p>
   */
	int getStartTimeLen() {
		return 4;
	}

  /**
    * Set Host Context Id
    */
	void setCrmTctxt(int i) {
		crmTctxt = i;
	}
  /**
    * return CrmTcTxt
    */
	int getCrmTctxt() {
		return crmTctxt;
	}
  /**
     * get length of this field
     * @return always the length in bytes of the data type in JAVA <p>
     * which maps 1:1 to the data type in C<p>
   */
	int getCrmTctxtLen() {
		return 4;
	}

  /**
    * Set System Type
    * @param t system type
    */
	void setSysType(short t) {
		sysType = t;
	}
  /**
    * return system type
    */
	int getSysType() {
		// Widened to int with the sign kept, which is why forDisplay masks it.
		return sysType;
	}
  /**
     * get length of this field
     * @return always the length in bytes of the data type in JAVA <p>
     * which maps 1:1 to an int in C<p>
   */
	int getSysTypeLen() {
		return 4;	// sizeof(int) in C and Java should be the same.
	}

  /**
    * set group_name
    * @param b the group name bytes
    */
	void setGroupName(byte[] b) {
		// b must fit in 32 bytes. A shorter array overwrites only its own length and leaves older
		// bytes after it.
		System.arraycopy(b, 0, groupName, 0, b.length);
	}

  /**
    * Set Group name
    * @param s the group name
    */
	void setGroupName(String s) {
		// Same rule, using the platform default charset.
		System.arraycopy(s.getBytes(), 0, groupName, 0, s.getBytes().length);
	}
  /**
    * return the group_name
    */
	byte[] getGroupName() {
		return groupName;
	}
  /**
       * logical length of this field
       * @return always the length in bytes of the field definition<p>
   */
	int getGroupNameLen() {
		return groupName.length;
		// we do not know the actual length of this
		// variable; so we return the defined length.
	}


  /**
    * Set the encryption library name
    * @param name encryption library name
    */
	void setEncLibName(byte[] name) {
		System.arraycopy(name, 0, encLibName, 0, name.length);
	}

  /**
    * set the encLibName
    * @param s encryption library Name
    */
	void setEncLibName(String s) {
		// At most 4 bytes; the constructor relies on this to blank the field.
		System.arraycopy(s.getBytes(), 0, encLibName, 0, s.getBytes().length);
	}

	byte[] getEncLibName() {
		// Returns the field itself, not a copy, like the other name getters.
		return encLibName;
	}

	int getEncLibNameLen() {
		return encLibName.length;
	}

  /**
    * Set Application Type
    * @param t application type
    */
	void setApplType(short t) {
		applType = t;
	}
  /**
    * return application type
    */
	short getApplType() {
		return applType;
	}

  /**
     * get length of this field
     * @return always the length in bytes of the data type in JAVA <p>
     * which maps 1:1 to the data type in C<p>
   */
	short getApplTypeLen() {
		return (2);
	}

  /**
    * Set Flags
    * @param f flags
    */
	void setFlag1(short f) {
		flag1 = f;
	}
  /**
    * return flags
    */
	short getFlag1() {
		return flag1;
	}
  /**
       * logical length of this field
       * @return always the length in bytes of the data type in JAVA <p>
       * which maps 1:1 to the data type in C<p>
   */
	short getFlag1Len() {
		return (2);
	}

  /**
    * Set Reserved
    * @param r reserved value
    */
	void setRsvd1(short r) {
		rsvd1 = r;
	}
  /**
    * return reserved value
    */
	short getRsvd1() {
		return rsvd1;
	}
  /**
       * logical length of this field
       * @return always the length in bytes of the data type in JAVA <p>
       * which maps 1:1 to the data type in C<p>
   */
	short getRsvd1Len() {
		return (2);
	}

	/** setDomainName
	 * copies at most 33 bytes of the name
	 */
	void setDomainName(byte[] name) {
		// This is the only name setter here that truncates: longer input keeps its first 33 bytes.
		System.arraycopy(name, 0, domainName, 0, Math.min(name.length, 33));
	}

  /** setDomainName.
    * takes a String name
		*/
	void setDomainName(String name) {
		setDomainName(name.getBytes());
	}

	byte[] getDomainName() {
		return domainName;
	}

	int getDomainNameLen() {
		return domainName.length;
		// we do not know the actual length of this
		// variable; so we return the defined length.
	}
	void setApplName(byte[] name) {
		// name must fit in 33 bytes. A shorter one leaves older bytes after it.
		System.arraycopy(name, 0, applName, 0, name.length);
	}

  /** setApplName
    * take a String param
		*/
	void setApplName(String name) {
		// Same rule, using the platform default charset.
		System.arraycopy(name.getBytes(), 0, applName, 0, name.getBytes().length);
	}

	byte[] getApplName() {
		return applName;
	}

	int getApplNameLen() {
		return applName.length;
	}
}
