/*
 * Reads a message-format source file line by line, classifies each statement by the opcode
 * starting at column 10, and builds a list of messages with their MFLDs and a list of formats with
 * their DFLDs. Each constructor runs Open, Load and Finish in that order: Load reads through the
 * reader that Open creates, and Finish assigns MFLD offsets, links named MFLDs to DFLDs by name,
 * and attaches each message to its format as the input or output message. The loaded lists can
 * then be queried by index or name, or rendered as COBOL data descriptions.
 */
package com.melnero.legacymetadata.mfs;

import com.cydetia.common.ILogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class MFS {

    private String fileName;
    private ArrayList messageList;
    private ArrayList formatList;

    private FileReader reader;
    private FileWriter writer;
    private BufferedReader buf_reader;
    private BufferedWriter buf_writer;
    private File MFS_h;

    /**
     * Internal codes returned by getLineType; ' ' stands for any opcode not listed.
     */
    private final char MSG_LINE = 'M';
    private final char SEG_LINE = 'S';
    private final char MFLD_LINE = 'F';
    private final char COMMENT_LINE = 'C';
    
    private final char TITLE_LINE = 'T';
    private final char MSGEND_LINE = 'E';
    private final char FMT_LINE = 'O';
    
    private final char DEV_LINE = 'D';
    private final char DIV_LINE = 'I';
    private final char DPAGE_LINE = 'P';
    private final char DFLD_LINE = 'L';
    private final char FMTEND_LINE = 'Q';

    private final char END_LINE = 'N';

    /**
     * Latest MSG and FMT seen while loading; MFLD lines are added to curMsg and DFLD lines to
     * curFormat.
     */
    private MfsMessage curMsg;
    private MfsFormat curFormat;


    private ILogger logger;

    private MFS () {
	// private default ctor
    }


    /**
     * Only this constructor records fileName, and it does not check that the file exists, so a
     * missing file is reported by Open and Load.
     */
    public MFS (ILogger logger, String dir, String fname ) {

	this.logger = logger;

	System.out.println("Creating MFS object for file " + fname + "in dir " + dir);
	MFS_h = new File(dir, fname);
	fileName = new String(fname);
        messageList = new ArrayList ();
        formatList = new ArrayList ();
	
	try {
	    
	    Open();
	    Load();
	    
	    Finish();
	    
	} catch (Exception parserr) {
	    logger.error("PARSE ERROR" + parserr.toString());
	}
    }

    public MFS (ILogger logger, File MFS_h ) {

	this.logger = logger;

	logger.debug("create mfs from file handle");
	this.MFS_h = MFS_h;
	messageList = new ArrayList();
	formatList = new ArrayList ();
	// A missing file leaves both lists empty.
	if (MFS_h.exists()) {
	    try {
		Open();
		Load();
		Finish();
		
	    } catch (Exception parserr) {
		System.err.println("PARSE ERROR" + parserr.toString());
	    }
	} else {
	    logger.debug("File not found!");
	}
    }

    public MFS  (ILogger logger, String fname) {
	
	this.logger = logger;
        MFS_h = new File(fname);
	messageList = new ArrayList();
	formatList = new ArrayList ();
	if (!MFS_h.exists()) {
	    logger.debug("File not found!!!");
	    return;
	}
	try {
	    Open();
	    Load();
	    Finish();
	    
	} catch (Exception parserr) {
	    System.err.println("PARSE ERROR" + parserr.toString());
	}
    }  	
    
    public String getFileName() {
        return fileName;
    }

    /**
     * Loop through entire MFS_h, load into MFS_h parms into MessageList
     * @return int 0 if ok
     */
    
    int Load() {

	String curLine = new String();	
	
	logger.debug("mfs load called ");
	try {

	    // Returns 1 without reading when the reader has no data ready; the constructors ignore
	    // this result.
	    if (!buf_reader.ready()) {

		logger.debug("Open the freakin file");
		return 1;
	    }
	    
	    while ( (curLine = buf_reader.readLine()) != null) {
		
		try {
		    // A non-blank character in column 72 marks a continuation; only the single following
		    // line is appended.
		    if (curLine.length() > 71 && curLine.charAt(71) != ' ') {

			curLine += buf_reader.readLine(); // continuation line
			
		    }
		    
		    int len = curLine.indexOf(' ');
		    char type = getLineType(curLine);
		    
		    switch (type) {
		    // An MFLD before any MSG finds curMsg null; the resulting exception is caught below
		    // and only that line is skipped.
		    case MSG_LINE:
			curMsg = new MfsMessage(this.logger, curLine);
			messageList.add(curMsg);
			break;
		    case MFLD_LINE:
			Mfld mf = new Mfld(this.logger, curLine);
			curMsg.addMfld (mf);
			break;
		    case FMT_LINE:
			// sets curfmt .. must be followed by Dfld's
			curFormat = new MfsFormat(this.logger,curLine);
			formatList.add(curFormat);
			break;
		    case DFLD_LINE:
			logger.debug("DFLD");
			Dfld df = new Dfld(this.logger, curLine);
			// DFLDs that come before any FMT are dropped.
			if (curFormat != null) curFormat.addDfld(df);
			break;

		    default:
			
			break;
			
		    }

		} catch (Exception pe) {
		    // Errors are caught per line, so one bad statement does not stop the rest of the file
		    // from loading.
		    System.err.println(pe); 
		}
	    }
	    
	    buf_reader.close();
	    // Message lengths are set after all MFLDs are read and before Finish computes offsets.
	    setMessageLength();

	} catch (IOException ee) {
	    System.err.println(ee);
	}

	return 0;
	
    }
    /**
     * Open the file.
     * @return always 0; errors written to stderr
     */

    int Open() {
    
	logger.debug("Opening MFS file");

	try {
	    
	    reader = new FileReader(MFS_h);
	    buf_reader = new BufferedReader(reader);
	    
	} catch (IOException ee) {
	    
	    System.err.println(ee);
	    
	}

	return 0;
    }
    
    /**
     * Create (truncate) the given file; no content is written.
     * @return always 0
     */

     public int write(File MFS_h) throws IOException {
      
	try {
	    writer = new FileWriter(MFS_h);
	    buf_writer = new BufferedWriter(writer);
	} catch (IOException ee) {
	    System.err.println(ee);
	}
	
	buf_writer.flush();
	buf_writer.close();
	return 0;
    }

    @Override
    public String toString() {
	return "MFS Source toString";
    }

    void Finish() {

	int n,j,k;
	int offset=0;

	n=getNMsgs();

	for (int i=0; i<n; i++) {
	    // Offsets restart at zero for each message and grow by each MFLD's length; e.g. lengths 8,
	    // 2 and 5 give offsets 0, 8 and 10.
	    offset = 0;
	    MfsMessage ms = (MfsMessage) messageList.get(i);
	    
	    j = ms.getNMflds();
	    
	    for (k=0; k<j; k++) {

		Mfld mf = ms.getMfld(k);
		if (mf.getName() == null) {
		    // Literal
		   logger.debug("mfs setting null fieldname");
		   // The generated name is "LIT" followed by the message and field indexes; e.g. message
		   // 1, field 2 gives "LIT12".
		   mf.setName("LIT"+i+k);
		} else {
		    setDfld(mf);
		}
		mf.setOffset(offset);
		offset += mf.getLen();
	    }
	    // The format is looked up by the message's format name, ignoring case; INPUT messages
	    // become its input message and all others its output message.
	    MfsFormat fmt = getFormat(ms.getFormat());
	    if ( ms.getType() == MfsMessage.INPUT ) {
		fmt.setInputMessage(ms);
	    } else {
		fmt.setOutputMessage(ms);
	    }
	}

    }
    
    // get - Fetch message by relative position number
    
    public MfsMessage getMessage(int i) { 
	
	return  (MfsMessage) messageList.get(i);
    }

    // get - Fetch message by name
    
    public MfsMessage getMessage(String name) {
	
	for(int i = 0; i < getNMsgs(); i++) {
		
	    MfsMessage msg = getMessage(i);
	    // Names are compared ignoring case; null is returned when no message matches.
	    if (msg.getName().equalsIgnoreCase(name)) return msg;
	}
		
    	return null;		
    }  	
    
    // get - Fetch format by name
    
    public MfsFormat getFormat(String name) {
		
		for(int i = 0; i < getNFormats(); i++) {
		
	    	MfsFormat fmt = getFormat(i);
	    	// Names are compared ignoring case; null is returned when no format matches.
	    	if (fmt.getName().equalsIgnoreCase(name)) return fmt;
		}
		
    	return null;
    		
    }   

    public void setCurrentMessage(int i) {
	// Changes which message any MFLD lines read later by Load are added to.
	curMsg = (MfsMessage) messageList.get(i);
    }
    
    char getLineType(String line) {

	// A '*' in column 1 marks a comment; an empty line throws here, and Load catches the
	// exception.
	if (line.charAt(0) == '*') {
	return COMMENT_LINE;
	}
    
    // The opcode runs from index 9 to the next space; e.g. "NAME     DFLD 'X'" yields "DFLD".
    // Lines shorter than nine characters throw, and Load catches the exception.
    int i = line.indexOf(' ', 9);
    String opcode = i == -1 ? line.substring(9) : line.substring(9, i);
    opcode = opcode.trim();
    if (opcode.equalsIgnoreCase("MSG")) return MSG_LINE;
    if (opcode.equalsIgnoreCase("SEG")) return SEG_LINE;
    if (opcode.equalsIgnoreCase("MFLD")) return MFLD_LINE;
    if (opcode.equalsIgnoreCase("TITLE")) {return TITLE_LINE;}
    if (opcode.equalsIgnoreCase("MSGEND")) {return MSGEND_LINE;}
    if (opcode.equalsIgnoreCase("FMT")) return FMT_LINE;
    if (opcode.equalsIgnoreCase("DEV")) return DEV_LINE;
    if (opcode.equalsIgnoreCase("DIV")) return DIV_LINE;
    if (opcode.equalsIgnoreCase("DPAGE")) return DPAGE_LINE;
    if (opcode.equalsIgnoreCase("DFLD")) return DFLD_LINE;
    if (opcode.equalsIgnoreCase("FMTEND")) return FMTEND_LINE;
    if (opcode.equalsIgnoreCase("END")) return END_LINE;
    
    // any other directive, e.g. LOCOPT
    
    return ' ';
    }
    
    public int getNMsgs() {
	return (messageList.size());
    }

    private void setMessageLength() {
	MfsMessage ms;

	int n = getNMsgs();

	for (int i = 0; i<n; i++) {
	    ms = (MfsMessage) messageList.get(i);
	    ms.setLength();
	}
	
    }
    
    public int getNFormats() {
	return (formatList.size());
    }

    public MfsFormat getFormat(int i) {
	return  (MfsFormat) formatList.get(i);
    }

    private void setDfld(Mfld mf) {
	MfsFormat fmt = null;
	Dfld df = null;
	String dfname;

	String mfname = mf.getName();

	for(int i = 0; i < this.getNFormats(); i++) {
	    fmt = this.getFormat(i);
	    
	    for (int j = 0; j < fmt.getNDflds(); j++) {
		df = fmt.getDfld(j);
		dfname = df.getName();
		// Names match case-sensitively and the loops do not stop at a match, so the last matching
		// DFLD across all formats sets the indexes.
		if (dfname != null ) { 
		    if (dfname.equals(mfname)) {
			// match
			mf.setFormatIndex(i);
			mf.setDfldIndex(j);
		    }
		}
	    }
	}

    }

    public Dfld getDfld(int formatNdx, int dfldNdx) {
	
	try {
	    // Any exception, such as an index out of range, is printed and null is returned.
	    return getFormat(formatNdx).getDfld(dfldNdx);
	} catch (Exception exc) {
	    
	    System.err.println("Error getting DFLD" + exc.toString());

	}
	   
	return null;
    }

    public String toCobolDataDescription () {

	StringBuffer buf = new StringBuffer();;

	// Emits a level-10 MFS group, a level-15 group for each message and a level-20 PIC X item for
	// each MFLD sized by its length, with CRLF line ends; e.g. field NAME of length 8 gives "20
	// NAME PIC  X(8).".
	buf.append("       \t10 MFS.\r\n");
	for (int i = 0; i < messageList.size(); i++) {
	    MfsMessage msg = (MfsMessage) messageList.get(i);
	    buf.append("       \t\t15 " + msg.getName() + ".\r\n");
	    int nMflds = msg.getNMflds();
	    for (int j = 0; j < nMflds; j++) {
		Mfld fld = msg.getMfld(j);
		buf.append("       \t\t\t20 " + fld.getName() +
		" PIC  X(" + fld.getLen() + ")." + "\r\n");
	    }
	}
	return buf.toString();
    }

    public BufferedReader toCobolDataDescription (String mName) {

	MfsMessage msg;  
	StringBuffer buf = new StringBuffer();

	buf.append("       \t10 MFS.\r\n");
	// Without a name the only message is used; with several messages and no name the method
	// throws.
	if (mName != null) {
	    msg = getMessage(mName);
	} else if (messageList.size() == 1) {
	    msg  = (MfsMessage) messageList.get(0);
	} else {
	    throw new IllegalStateException("Message not specified for multimessage MFS");
	}
	// Reached when mName matches no message.
	if (msg == null) {
	    logger.error("message " + mName + "not found in MFS");
	    throw new IllegalStateException("Message " + mName + " not found" ) ;
	}
	buf.append("       \t\t15 " + msg.getName() + ".\r\n");
	int nMflds = msg.getNMflds();
	for (int j = 0; j < nMflds; j++) {
	    Mfld fld = msg.getMfld(j);
	    String fldName = fld.getName().trim();

	    // Replace characters that are not valid in COBOL names

	    int badndx =  fldName.indexOf("#");
	    // e.g. "ACCT#@1" becomes "ACCTPA1", because '#' is replaced with 'P' here and '@' with 'A'
	    // below.
	    if ( badndx != -1) {
		StringBuffer b = new StringBuffer(fldName);
		for (int k = 0; k < fldName.length(); k++) {
		    if (b.charAt(k) == '#') {
			b.setCharAt(k, 'P');
		    }
		}
		fldName = b.toString();
	    }		
	    badndx = fldName.indexOf("@");
	    if (badndx != -1) {
		StringBuffer b = new StringBuffer(fldName);
		for (int k = 0; k < fldName.length(); k++) {
		    if (b.charAt(k) == '@') {
			b.setCharAt(k, 'A');
		    }
		}
		fldName = b.toString();
	    }
	    buf.append("       \t\t\t20 " + fldName + 
	    " PIC  X(" + fld.getLen() + ")." + "\r\n");
	}
	// The generated text is returned as a reader rather than a String, unlike the overload that
	// takes no name.
	StringReader sr  = new StringReader(buf.toString());
	return new BufferedReader(sr);
    
    }

}
