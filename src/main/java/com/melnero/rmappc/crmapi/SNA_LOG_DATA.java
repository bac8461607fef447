package com.melnero.rmappc.crmapi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
*	JAVAMap of the SNA_LOG_DATA structure
*<pre>
*	typedef struct SNA_LOG_DATA_tag {
*	     unshort msg_type;
*	     unshort datlen;
*	     int num_strings;
*	     int format_num;
*	     char **msg;
*	} SNA_LOG_DATA;
*
*	Where: 	**msg is defined by num_strings
*</pre>
*
* @see com.melnero.rmappc.crmapi.crmapiMsgSegment
*/

public class SNA_LOG_DATA extends crmapiMsgSegment {

private static final String ID = 
"@(#)$Header: /u2/JAM/builder/jamsource/jam/com/vendor/sna/crmapi/SNA_LOG_DATA.java,v 1.13 2001/09/12 21:42:30 auser Exp $";

	/** The number of strings in this message. */
	private int num_strings;
	/** An undefined value that we carry over from the C++ world.  We initialize
	 *  it to zero, and display it. */
	private int format_num = 0;
	/** The message text, stored as an array of StringBuffers.  Each string is one line of
	 *  the message. */
	private StringBuffer msg[];

	/**
	 * Compute the size in bytes for the MSG portion of this segment.
	 */
	@Override
	int sizeOf() {
		// we depend on the validity of writeToStream(output), so we don't
		// have to repeat all the computation.
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// writeToStream closes the stream it is given, so the size is measured on a scratch
		// buffer. The count includes whatever the superclass writes first.
		DataOutputStream data = new DataOutputStream(s);
		writeToStream(data);
		return s.toByteArray().length;
	}

	/**
	 * Leaves msg null until readFromStream fills it, so msgText, forDisplay and getMsg need a read
	 * first.
	 */
	SNA_LOG_DATA() {
		super(32376);
		msg = null;
	};

	public SNA_LOG_DATA(int ct) {
		super(32376);
		num_strings = ct;
		// Entries stay null until setMsg is called, and writeToStream needs all ct of them set.
		msg = new StringBuffer[ct]; // create the array of StringBuffs
	}

  /**
    * Write out the portions of the SNA_LOG_DATA structure
    * which this class supports.
    * @param out The stream to write them to.
    */
	@Override
	public void writeToStream(DataOutputStream out) {
		try {
			super.writeToStream(out);

			out.writeInt(num_strings);
			out.writeInt(format_num);

			// Each line goes out as the low byte of each char, then a zero terminator that
			// readFromStream uses to split lines.
			for (int i = 0; i < num_strings; i++) {
				out.writeBytes(msg[i].toString());
				out.writeByte(0);
			}

			// The caller's stream is closed once this segment is written.
			out.close();   // close also flushes
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

  /**
    * Read in the portions of the SNA_LOG_DATA structure
    * which this class supports.
    * @param logdat The stream to read them from.
    */
	@Override
	public void readFromStream(DataInputStream logdat) { 
	StringBuffer sb;
	char c;
	List<StringBuffer> lines = new ArrayList<StringBuffer>();
		try {
			setNumStrings(logdat.readInt());
			setFormatNum(logdat.readInt());
			// The count comes from the stream, and a count of zero or less reads no lines.
			for (int i = getNumStrings();i > 0;i--) { 
				sb = new StringBuffer();
				// A line ends at the first zero byte, which is not stored.
				while (( (c = (char) logdat.readByte()) != (char)0))
				    sb.append(c);
				lines.add(sb);
			}

		} catch (IOException e) {
			// An IOException, including end of stream, keeps the lines completed so far and drops
			// the partial one.
			System.err.print(e.toString());
		} finally {
			msg = lines.toArray(new StringBuffer[lines.size()]);
			setNumStrings(msg.length);
		}
	}

  /**
   * return a string buffer that shows the data in this class.
   */
	@Override
	StringBuffer toStringBuffer() {
		StringBuffer s = new StringBuffer();

		super.toStringBuffer(s);
		s.append(num_strings);
		s.append(format_num);

		for (int i = 0; i < num_strings; i++) {
			s.append(msg[i]);
		}

		return s;
	}

  /**
    * Return the concatenated message text, with linefeeds between each portion, and at the end.
    */
  public String msgText() {
    StringBuffer s = new StringBuffer();
    // This uses the array length, not num_strings. Every line gets an LF, the last one too, so
    // ["A","B"] gives "A", LF, "B", LF.
    for (int i=0; i<msg.length; i++) {
      s.append(msg[i].toString());
      s.append(crmapiConstants.LF);
    }
    return s.toString();
  }

	/**
	 * return a string that shows the data in the class in a multi-
	 * line presentation format.
	 */
	@Override
	public String forDisplay() {
		StringBuffer s = new StringBuffer();

		super.forDisplay(s, "SNA_LOG_DATA");
		s.append("SNA_LOG_DATA.num_strings  = ");
		s.append(num_strings);
		s.append(crmapiConstants.LF);
		s.append("SNA_LOG_DATA.format_num  = ");
		s.append(format_num);
		s.append(crmapiConstants.LF);

		// Stops at the first unset entry, so later lines are not shown.
		for (int i = 0;i < msg.length && (null != msg[i]); i++) {
			s.append("SNA_LOG_DATA.msg[");
			s.append(i);
			s.append("] = ");
			s.append(msg[i].toString());
			s.append(crmapiConstants.LF);
		}
	
		return s.toString();
	}

	/**   setNumStrings()
	 * set the number of strings that are in this message.
	 * @param  <b>i</b> the number of message strings.</p>
	 */
	void setNumStrings(int i) {
		num_strings = i;
	}

	/** getNumStrings()
	 * get the number of strings that are in this message.
	 */
	int getNumStrings() {
		return num_strings;
	}


	/** setFormatNum()
	 * set the undefined "format number".
	 * @param <b>i</b> The value of this field.
	 */
	public void setFormatNum(int i) {
		format_num = i;
	}
	/** getFormatNum
	 * return the undefined "format number".
	 * @return the value of this field.
	 */
	public int getFormatNum() {
		return format_num;
	}

	/**	getMsg()
	 * return the first line of the message text
	 * @return  The first message line
	 */
	public String getMsg() {
		// Needs at least one line.
		return (msg[0].toString());
	}

	/**	getMsg(index)
	 * return one message line.
	 * @param i specifies which line of text to return
	 * @return  One message line.
	 */
	public String getMsg(int i) {
		// Returns null for an index at or past num_strings, or for a line never set.
		if (i  < num_strings && null != msg[i])  {
			return msg[i].toString() ;
		} else {
			return null;
		}
	}

  /**
    * Set one line of text
    * @param i The line number
    * @param newMsg The string for that line number
    */
	public void setMsg(int i, String newMsg) {
		msg[i] = new StringBuffer(newMsg);
	}

}
