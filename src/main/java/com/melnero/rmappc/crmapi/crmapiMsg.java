/*
 * Builds and parses messages made of a chain of typed segments: a standard header first, then
 * optional signon, configuration, security, service, data, log, transaction, link-status and event
 * segments. An outbound message starts with the no-argument constructor, which allocates the
 * header. One or more snacrm_* calls then append segments and adjust the header's verb, flags,
 * parm, request id and running length. An inbound message goes through the byte-array constructor,
 * which walks the buffer one segment at a time and keeps each recognised segment both in the list
 * and in a typed field; the snacrm_*_rcv methods then copy those fields into caller-supplied
 * structures. Both directions share one linked list whose order is the order used by toByteArray
 * and the string forms.
 */
package com.melnero.rmappc.crmapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class crmapiMsg {

  // SCCSID and Copyright Statements - for object tracking and management
  private static final String ID = "@(#)$Header: /u2/JAM/exampleuser/jamsource/jam/com/example/sna/crmapi/crmapiMsg.java,v 1.31 2001/12/11 16:54:34 exampleuser Exp $";
  @SuppressWarnings("unused")
  private static final String COPYRIGHT="\nCopyright \u00A91999-2000, Example Corp., all rights reserved.\n";

  // linked list implementation to manage the various message segments ========
  private class msgSegmentEntry {
    /**
     * Segment held by this entry; null in the trailing empty entry, and in the head before the
     * first segment is added.
     */
    crmapiMsgSegment   seg  = null;
    /**
     * Next entry; null only on the trailing empty entry, which is why every walk stops at
     * item.next != null and never reads that entry's empty seg.
     */
    msgSegmentEntry    next = null;
  }
  /**
   * Running total of each segment's sizeOf() at the moment addSeg appended it; toByteArray uses it
   * as the starting capacity. It is not recomputed when a segment changes later, for example in
   * replaceUserData.
   */
  private int                sizeof = 0;
  /**
   * Head of the list. Both constructors create it empty before any segment is added, because
   * addSeg writes into it.
   */
  private msgSegmentEntry    msgSegmentList = null;
  /**
   * Trailing empty entry that the next addSeg fills; null until the first segment is added.
   */
  private msgSegmentEntry    lastItem = null;

  /**
   * Header segment, always first in the list. Every verb, flag, parm, length and request-id
   * accessor goes through it.
   */
  private SNA_STD_HDR          snaHdr         = null;
  /**
   * Typed views of the segments. snaRmExtractBuffer fills them as each segment ID is met; a later
   * segment with the same ID replaces the reference while both stay in the list. Among the
   * builders only snaRmAddStackCfg sets one of them, so on an outbound message the rest stay null
   * and the accessors that read them return their defaults.
   */
  private crmapiMsgSegment     snaSignon      = null;
  private crmapiMsgSegment     snaStackConfig = null;
  private crmapiMsgSegment     snaLinkConfig  = null;
  private crmapiMsgSegment     snaLogData     = null;
  private crmapiMsgSegment     snaSecId       = null;
  private crmapiMsgSegment     snaTranId      = null;
  private crmapiMsgSegment     snaSvcId       = null;
  private crmapiMsgSegment     snaData        = null;
  private crmapiMsgSegment     snaLinkStatus  = null;
  private crmapiMsgSegment     snaEvent       = null;
  
  /**
   * This method takes the outbound message and "reverses" the direction.
   */
  public void setRespFail() {
	// Adds the response bit to the current flags rather than replacing them, then puts 4 into
	// parm; the verb, request id and segments stay as they were.
	setFlags(crmapiFlags.setRESPONSE(getFlags()));
	setParm(4);
  }
  
  /**
   * This constructor is used for new outbound message builds
   */
  public crmapiMsg() {
	  // The head must exist before snaRmAllocHeader runs, since addSeg writes the header into it.
	  msgSegmentList = new msgSegmentEntry();
	snaRmAllocHeader();
  }
  /**
   * This constructor is used for inbound message conversion from byte[] to 
   * working crmapiMsg object
   */
  public crmapiMsg(byte[] buff) throws InvalidCrmapiMessageFormatException {
	  // Same empty head as for outbound. snaRmExtractBuffer then appends the header and each later
	  // segment, or throws, in which case no object is returned.
	  msgSegmentList = new msgSegmentEntry();
	snaRmExtractBuffer(buff);
  }
  public StringBuffer toStringBuffer() {
      StringBuffer b = new StringBuffer();
      msgSegmentEntry item = null;
      // Walks from the head up to, but not including, the trailing empty entry, appending segments
      // in wire order; a list with no segments yields an empty buffer.
      for (item=msgSegmentList; item.next != null; item=item.next) {
        b.append(item.seg.toStringBuffer());
      }
      return b;
  }
  public String forDisplay() {
    StringBuffer b = new StringBuffer();
    msgSegmentEntry item = null;
    // Same walk as toStringBuffer, using each segment's display form instead.
    for (item=msgSegmentList; item.next != null; item=item.next) {
      b.append(item.seg.forDisplay());
    }
    return b.toString();
  }
  /**
   * Returns the message contained in the Log Data segment if it exists, otherwise, returns null
   */
  public String getLogMessage() {
    // snaLogData is only assigned while parsing, so an outbound message returns null here.
    if (snaLogData != null) {
      StringBuffer b = new StringBuffer();
      b.append(((SNA_LOG_DATA)snaLogData).getMsg());
      return b.toString();
    } else {
      return null;
    }
  }  
  public boolean isLogDataPresent() {
    return (snaLogData != null);
  }

  public byte[] toByteArray() {
      // sizeOf() is only the starting capacity; ByteArrayOutputStream grows if the segments write
      // more.
      ByteArrayOutputStream s = new ByteArrayOutputStream(sizeOf());
      DataOutputStream msg    = new DataOutputStream(s);
      msgSegmentEntry item = null;
      // Segments are written in list order, header first, so the byte layout follows the order of
      // the addSeg calls.
      for (item=msgSegmentList; item.next != null; item=item.next) {
        item.seg.writeToStream(msg);
      }

      return s.toByteArray();
  }
  public String toString() {
      return toStringBuffer().toString();
  }
  public String toHexString() {
    StringBuffer hs = new StringBuffer();
    byte buff[] = toByteArray();
    
    // A line feed goes before every 16th byte, including the first, so the output starts with one.
    // Each byte is masked to 0..255 and padded to two hex digits: byte -1 gives "ff" and byte 5
    // gives "05".
    for (int i=0;i<buff.length;i++) {
      if (i%16==0) hs.append(crmapiConstants.LF);
      hs.append(((buff[i]&0xff)<=0x0f?"0":"")+Integer.toHexString(buff[i]&0xff));
    }
    hs.append(crmapiConstants.LF);
    return hs.toString();
  }
  public int sizeOf() {
      return sizeof;
  }
  private void sizeOf(int i) {
      sizeof = i;
  }

  private void addSeg(crmapiMsgSegment s) {
    // The first segment goes into the head, which then gets a new trailing empty entry. Each later
    // segment fills the current trailing entry and appends a new empty one, so after the first add
    // the list always ends in exactly one empty entry.
    if (msgSegmentList.seg==null) {
      msgSegmentList.seg = s;
      lastItem = msgSegmentList.next=new msgSegmentEntry();
    } else {
      lastItem.seg = s;
      lastItem = lastItem.next=new msgSegmentEntry();
    }
    // Uses the segment's size at this moment; later changes to the segment do not show up in
    // sizeof.
    sizeOf(sizeOf()+s.sizeOf());
  }

  /**
   * Pass-throughs to the header segment. The builders call these after adding their own segment,
   * so the last call in a sequence decides the header's verb, flags and parm.
   */
  private void setVerb  (short v) { snaHdr.setVerb(v);   }
  public short getVerb()         { return snaHdr.getVerb(); }
  private void setMagic (short m) { snaHdr.setMagic(m); }
  private short getMagic()         { return snaHdr.getMagic(); }
  private int getLength()         { return snaHdr.getLength(); }
  private void setLength(int l)   { snaHdr.setLength(l);}
  public void setFlags     (short s) { snaHdr.setFlags(s);}
  public short getFlags      ()         { return snaHdr.getFlags(); }
  public int getParm        ()         { return snaHdr.getParm(); }
  public void setParm        (int i)    { snaHdr.setParm(i); }
  public int getReqid       ()         { return snaHdr.getReqid(); }
  public void setReqid      (int i)    { snaHdr.setReqid(i);}

  /**
   * Both return empty defaults (0 and null) when no data segment was parsed.
   */
  public int getUserDataLength() { return (snaData==null?0:((SNA_DATA)snaData).getDataLength()); }
  public byte[] getUserData() { return (snaData==null?null:((SNA_DATA)snaData).getData()); }
  /**
   * Only acts on a parsed data segment; otherwise the call changes nothing.
   */
  public void replaceUserData(byte[] b) {
    if (snaData!=null) {
      SNA_DATA sd = (SNA_DATA)snaData;
      sd.setData(b);
      // The segment length follows the new data size before the header total is rebuilt.
      sd.setSegLength(sd.sizeOf());
      if (snaHdr!=null) {
        // Header length is rebuilt as the sum of every segment's current sizeOf(), header
        // included. A header reporting 32 and a data segment now 48 give 80. sizeof is left as it
        // was.
        snaHdr.setLength(0);
        msgSegmentEntry item = null;
        for (item=msgSegmentList; item.next != null; item=item.next) {
          snaHdr.setLength(snaHdr.getLength()+item.seg.sizeOf());
        }
      }
    }
  }
  public int getTXContext() {
    // 0 when no transaction segment was parsed.
    return ((snaTranId!=null)?((SNA_TRAN_INFO)snaTranId).getTctxt():0);
  }
  /**
   * These setters change only a parsed service segment. snaSvcId is assigned only in
   * snaRmExtractBuffer, so they leave an outbound message unchanged.
   */
  public void setReqTXContext(int i) { 
    if (snaSvcId!=null) ((SVCID_INFO_T)snaSvcId).setTctxt(i);
  }
  public void setReqCorr (int i) { 
    if (snaSvcId!=null) ((SVCID_INFO_T)snaSvcId).setSvcReqCorr(i);
  }
  public int getReqCorr () {
    // 0 when no service segment is present.
    if (snaSvcId!=null) {
      return ((SVCID_INFO_T)snaSvcId).getSvcReqCorr();
    } else {
      return 0;
    }
  }
  public void setApi(byte b) { 
    if (snaSvcId!=null) {
      ((SVCID_INFO_T)snaSvcId).setApi(b);
    } 
  }
  public int getLogMsgFormatNbr() {
    // 0 when no log segment was parsed.
    return ((snaLogData!=null)?((SNA_LOG_DATA)snaLogData).getFormatNum():0);
  }
  
  // The API methods begin here
  
  //=======================================================================
  // snaRmAllocHeader
  //
  // This function will allocate the header in a CRM API message.
  //=======================================================================
  void snaRmAllocHeader() {
    snaHdr = new SNA_STD_HDR();
    // The message length and the header's own segment length both start at the header size. Each
    // snaRmAdd* method then adds its own segment's size to the message length.
    snaHdr.setLength(snaHdr.sizeOf()); /* Add in the header */
    snaHdr.setSegLength(snaHdr.sizeOf()); /* Add in the header */
    snaHdr.setVersion((short)0x0500);
    // The request id stays -1 until a snacrm_* builder calls setReqid.
    snaHdr.setReqid(-1);
    // snacrm_identified rejects any message whose header does not carry this same magic value.
    snaHdr.setMagic((short)-16724);

    // The header is added first, so it is always the first entry written and displayed.
    addSeg(snaHdr);
  }
  //=========================================================================
  // snaRmAddSignon
  //
  // This is called to construct the signon portion of the message.
  //=========================================================================
  int snaRmAddSignon(int startTime, String group, short flag1, short applType, String domainName, String applName) {
    int rCode=0;
    SNA_SIGNON_T s = new SNA_SIGNON_T();

    s.setStartTime(startTime);
    s.setGroupName(group);
    s.setSysType((short)22);

    /* Fill in the header stuff */
    setVerb((short)1);
    // The message length grows by the segment size, and the segment's own length is set to that
    // same full size.
    setLength(getLength() + s.sizeOf()); /* Add in the signon message */
    s.setSegLength(s.sizeOf());
    setFlags(crmapiFlags.setPID(getFlags()));  /* show the messages process ID is set */
    setFlags(crmapiFlags.setREQUEST(getFlags()));
    // parm is reset to 0; the response builders overwrite it after this call.
    setParm(0);
    
    s.setFlag1(flag1);
    s.setApplType(applType);
    s.setDomainName(domainName);
    s.setApplName(applName);
    // The process id is the low 16 bits of the current time in milliseconds. The mask applies
    // after the int cast, so the value is always in 0..65535.
    s.setProcessId((int)System.currentTimeMillis()&0xffff);
    
    addSeg(s);
    return rCode;
  }

  int snaRmAddStackCfg(String stackref, String lcllu, String stacktype, String localtpn, String stackparms) {
    int rCode = 0;
    SNA_STACK_CONFIG_T s = new SNA_STACK_CONFIG_T();
    
    s.setStackRef(stackref);
    s.setLclLu(lcllu);
    s.setStackType(stacktype);
    s.setLocalTpn(localtpn);
    s.setStackParms(stackparms);
    
    setVerb((short)3);
    setLength(getLength() + s.sizeOf()); /* Add in the stack config message */
    s.setSegLength(s.sizeOf());
    // The flags are replaced with 2 rather than combined, so any bits set before, such as the
    // request bit, are cleared.
    setFlags((short)2);
    
    // Keeps a typed reference so that snacrm_stackconfig_rcv can also read back an outbound stack
    // config.
    snaStackConfig = s;
    addSeg(s);
    
    return rCode;
  }
  int snaRmAddLinkCfg(String rdomname, byte starttype, String lsysid, String rsysid, String stackref, String linkref, String remlu, String mode, short maxsess, short minwin, byte maxsync, String sectype, short timeout) {
    int rCode = 0;
    SNA_LINK_CONFIG_T s = new SNA_LINK_CONFIG_T();
    
    s.setRdomName(rdomname);
    s.setStartType(starttype);
    s.setLclSysid(lsysid);
    s.setRemSysid(rsysid);
    s.setStackRef(stackref);
    s.setLinkRef(linkref);
    s.setRemLu(remlu);
    s.setMode(mode);
    s.setMaxSess(maxsess);
    s.setMinWin(minwin);
    s.setSecType(sectype);
    s.setMaxSync(maxsync);
    s.setTimeOut(timeout);
    
    setVerb((short)4);
    setLength(getLength() + s.sizeOf()); /* Add in the link config message */
    s.setSegLength(s.sizeOf());
    // Same replacement of the flags with 2 as for stack config.
    setFlags((short)2);
    
    addSeg(s);

    return rCode;
  }
  int snaRmAddSecurity(short verb, String userid, String passwd) {
    int rCode=0;
    
    // Only verbs 32 and 30 are accepted; any other verb returns -5 and leaves the message
    // unchanged.
    if ((verb == 32) || (verb == 30)) {
      SNA_SEC_ID s = new SNA_SEC_ID();
      // A null user id or password leaves that field as the new segment holds it.
      if (userid != null) s.setUserId(userid);
      if (passwd != null) s.setPassword(passwd);
      
      setVerb(verb);
      setLength(getLength() + s.sizeOf()); /* Add in the security message */
      s.setSegLength(s.sizeOf());
      // Sets the request bit and the 0x20 bit on top of the existing flags.
      setFlags((short)(crmapiFlags.setREQUEST(getFlags()) | 0x20));
  
      addSeg(s);
    } else {
      rCode=-5; // Invalid function request.
    }
    return rCode;
  }
  int snaRmAddService(short verb, int svcReqCorr, int tctxt, int codepage, byte api, byte func, byte synclvl, byte conv, String linkref, String resource, byte ttype, String trancode) {
    int rCode=0;
    
    // Verbs 32, 30 and 6 are accepted; any other returns -5 and adds nothing.
    if ((verb == 32) || (verb == 30) || (verb == 6)) {
      SVCID_INFO_T s = new SVCID_INFO_T();
      
      /* Set all the information in the services information segment */
      s.setSvcReqCorr(svcReqCorr);
      s.setTctxt(tctxt);
      s.setCodePage(codepage);
      s.setApi(api);
      s.setFunc(func);
      s.setSynclvl(synclvl);
      s.setConv(conv);
      s.setLinkRef(linkref);
      s.setResource(resource);
      s.setTtype(ttype);
      s.setTranCode(trancode);
  
      setVerb(verb);
      setLength(getLength() + s.sizeOf()); /* Add in the service message */
      s.setSegLength(s.sizeOf());
      // Adds the request bit and 0x10 to the existing flags; the verb comes from the caller.
      setFlags((short)(crmapiFlags.setREQUEST(getFlags()) | 0x10));
  
      addSeg(s);
    } else {
      rCode=-5; // Invalid function request.
    }
    return rCode;
  }
  int snaRmAddData(int svcReqCorr, int seqNum, int maxresplen, int length, byte[] data) {
    int rCode=0;
    SNA_DATA s = new SNA_DATA();
    
    s.setSvcReqCorr(svcReqCorr);
    s.setSeqNum(seqNum);
    s.setMaxRespLen(maxresplen);
    s.setData(data);
    
    // The header's verb is left untouched, so each caller sets the verb itself. Only the 0x4 bit
    // is combined with the existing flags.
    setLength(getLength() + s.sizeOf());
    s.setSegLength(s.sizeOf());
    setFlags((short)(getFlags() | 4));
    
    addSeg(s);
    return rCode;
  }
  int snaRmAddLogData(int format_num, String[] strings) {
    int rCode;
    
    rCode=0;
    
    // The segment is sized for the number of strings; a null array fails here with a
    // NullPointerException.
    SNA_LOG_DATA s = new SNA_LOG_DATA(strings.length);

    s.setNumStrings(strings.length);
    s.setFormatNum(format_num);
    
    // Strings are stored by index, in array order.
    for (int i=0;i<strings.length;i++) s.setMsg(i,strings[i]);
    
    setVerb((short)7);
    setLength(getLength() + s.sizeOf());
    s.setSegLength(s.sizeOf());
    // The flags are replaced with 1, clearing any earlier bits; snacrm_remote_console_rsp adds the
    // response bit after this call.
    setFlags((short)1);
    addSeg(s);
    return rCode;
  }
  int snaRmAddTranId(short verb, int tctxt, int blob_len, String blob) {
    int rCode = 0;
    SNA_TRAN_INFO s = new SNA_TRAN_INFO();
    
    s.setTctxt(tctxt);
    s.setBlobLen(blob_len);
    s.setBlob(blob);
    
    setVerb(verb);
    // Both the message length and the segment length add blob_len on top of sizeOf(); a sizeOf()
    // of 24 with blob_len 10 gives 34.
    setLength(getLength() + s.sizeOf()+blob_len);
    s.setSegLength(s.sizeOf()+blob_len);
    // The 0x40 bit joins the existing flags; the verb is the one the caller passed.
    setFlags((short)(getFlags() | 0x40));
    
    addSeg(s);
    return rCode;
  }
  int snaRmAddLinkStatus(String linkref, short newstate, short syncLevel) {
    int rCode = 0;
    SNA_LINK_STATUS s = new SNA_LINK_STATUS();
    
    s.setLinkref(linkref);
    s.setNewState(newstate);
    s.setSyncLevel(syncLevel);
    
    // Verb 34, with the 0x100 bit added to the existing flags.
    setVerb((short)34);
    setLength(getLength() + s.sizeOf());
    s.setSegLength(s.sizeOf());
    setFlags((short)(getFlags() | 0x100));
    
    addSeg(s);
    return rCode;
  }
  int snaRmAddEvent(int svcReqCorr, int event, int errorno) {
    int rCode=0;
    SNA_EVENT s = new SNA_EVENT();

    s.setSvcReqCorr(svcReqCorr);
    s.setEvent(event);
    s.setErrno(errorno);
    
    // Verb 33, with the 0x200 bit added to the existing flags.
    setVerb((short)33);
    setLength(getLength() + s.sizeOf());
    s.setSegLength( s.sizeOf());
    setFlags((short)(getFlags() | 0x200));
    
    addSeg(s);
    return rCode;
  }
  
  public void snaRmExtractBuffer(byte[] buffer) throws InvalidCrmapiMessageFormatException {
    
    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
    DataInputStream msg = new DataInputStream(bis);
        
    snaHdr = new SNA_STD_HDR(buffer.length);
    crmapiMsgSegment seg = snaHdr; // with given pointer assign method
    
    // A buffer shorter than a header is rejected before anything is read.
    if (buffer.length < snaHdr.sizeOf()) {
      throw new InvalidCrmapiMessageFormatException("Message Length ("+buffer.length+") is shorter than standard Message Header");
    }
    
    // length holds the bytes remaining at the start of the current segment. The loop uses the drop
    // in available() to see how much each segment's reader consumed.
    int length = bis.available();
    
    // initialize loop         
    try { seg.readFromStream(msg); } catch (IOException e) {
      throw new InvalidCrmapiMessageFormatException("Unexpected end of Message encountered: " + e);
    }
    // The header is added before its ID and version are checked. A failed check throws out of the
    // constructor, so the partly built object is never returned.
    addSeg(seg);
    
    if (seg.getSegID() != 32369) {
      throw new InvalidCrmapiMessageFormatException("Invalid Message Header Segment ID: "+seg.getSegID());
    }
    // Versions below 0x500 are rejected; the 0x0500 written by snaRmAllocHeader passes.
    if (snaHdr.getVersion()<0x500) {
      throw new InvalidCrmapiMessageFormatException("Incompatible CRM software/protocol Version: 0x"+Integer.toHexString(snaHdr.getVersion()));
    }
    int skip;
    int segLength  = 0;
    short segID     = 0;
    int segRsvd = 0;
    for (;;) {
      // skip is the segment's declared length minus the bytes consumed since it started, prefix
      // included. A segment declared as 40 bytes that began with 100 available and left 68 was
      // read for 32, so the 8 trailing bytes are skipped. A reader that consumed at least the
      // declared length skips nothing.
      skip = seg.getSegLength()-(length-bis.available());
      if (skip>0) {try{msg.skipBytes(skip);}catch(IOException ie){};}
      length = bis.available();
      // The normal end is exactly zero bytes left after a segment; a non-empty remainder shorter
      // than the prefix throws.
      if (length==0) {
        return; // normal return from parsing the message 
      } else if (length < crmapiMsgSegment.sizeOfPrefix()) {
        throw new InvalidCrmapiMessageFormatException("Unexpected end of Message encountered");
      }
      // The prefix is an int length followed by two shorts, read big-endian as DataInputStream
      // does.
      try { segLength = msg.readInt(); segID = msg.readShort(); segRsvd = msg.readShort();}catch(IOException e){}
      // Each known ID creates the matching segment type and records it in its typed field; an
      // unknown ID ends parsing with an exception.
      switch(segID) {
        case 32370 : seg = snaSignon = new SNA_SIGNON_T();      break;
        case 32373 : seg = snaStackConfig = new SNA_STACK_CONFIG_T();break;
        case 32374 : seg = snaLinkConfig = new SNA_LINK_CONFIG_T(); break;
        case 32375 : seg = snaLinkStatus = new SNA_LINK_STATUS();  break;
        case 32376 : seg = snaLogData = new SNA_LOG_DATA();     break;
        case 32377 : seg = snaSecId = new SNA_SEC_ID();         break;
        case 32378 : seg = snaTranId = new SNA_TRAN_INFO();     break;
        case 32379 : seg = snaSvcId = new SVCID_INFO_T();       break;
        case 32380 : seg = snaData = new SNA_DATA();            break;
        case 32381 : seg = snaEvent = new SNA_EVENT();          break;
        default: throw new InvalidCrmapiMessageFormatException("Invalid or unsupported Message Segment ID: "+segID);
      }
      // The stream is already past the prefix, so its three values are put into the segment
      // directly before the body is read.
      seg.setSegLength(segLength);
      seg.setSegID(segID);
      seg.setSegRsvd(segRsvd);
      try { seg.readFromStream(msg); } catch (IOException e) {
        throw new InvalidCrmapiMessageFormatException("Unexpected end of Message encountered: " + e);
      }
      // A segment is appended only after a successful read, so the list order matches the buffer
      // order.
      addSeg(seg);
    }
  }

  //=======================================================================
  // snacrm_identified
  //=======================================================================
  public boolean snacrm_identified() {
    int rCode=0;
    int verb = getVerb();
    
    // The magic must match the value set by snaRmAllocHeader, whatever the verb.
    if (getMagic()!=-16724) {
      return false;
    }
    
    // Only the listed verbs count as recognised; any other, such as 8, 9, 14 or 24 to 29, makes
    // the result false.
    switch (verb) {
        case 1  :
        case 2  :
        case 3  :
        case 4  :
        case 5  :
        case 6  :
        case 7  :
        case 10 :
        case 11 :
        case 12 :
        case 13 :
        case 15 :
        case 16 :
        case 17 :
        case 18 :
        case 19 :
        case 20 :
        case 21 :
        case 22 :
        case 23 :
        case 30 :
        case 31 :
        case 32 :
        case 33 :
        case 34 :
        case 35 :
        
        break;
        default                  :
          rCode = -1;
        break;
    }
    if (rCode == 0) return true; else return false; 
  }
  //=======================================================================
  // snacrm_linkstatus
  //=======================================================================
  public int snacrm_linkstatus( String linkref, short newstate, short synclevel) {
    return snaRmAddLinkStatus(linkref, newstate, synclevel);
  }
  public SNA_LINK_STATUS snacrm_linkstatus_rcv() {
    // Null unless a link status segment was parsed.
    return (SNA_LINK_STATUS)snaLinkStatus;
  }
  //=======================================================================
  // snacrm_event
  //=======================================================================
  public int snacrm_event(int svcrq, int evt, int errno) {
    return snaRmAddEvent(svcrq,evt,errno);
  }
  public int snacrm_event_rcv() {
    if (snaEvent != null) {
      return -1;
    }
    return -1;
  }

  //=======================================================================
  // snacrm_acall
  //=======================================================================
  public int snacrm_acall(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    // The request id goes into the header before any segment is added, and is kept whatever the
    // result.
    setReqid(reqid);
    
    // A security segment is added only when a principal name is given. Its failure code is
    // returned at once, and no further segments are added.
    if (action.rprinname != null) {
      int rCode = snaRmAddSecurity((short)32, action.rprinname, action.password);
      if (rCode != 0) return rCode;
    }
    // Always send the service information
    int rCode = snaRmAddService((short)32, svc.svcReqCorr, svc.tctxt,
    svc.codepage, svc.api, svc.func, svc.synclvl, svc.conv, svc.linkref, svc.resource, svc.ttype, svc.trancode);
    if (rCode != 0) return rCode;
    // The data segment follows the service segment and carries the same correlator from svc.
    rCode = snaRmAddData(svc.svcReqCorr, action.seqnum, action.maxresplen, action.sendlen, action.outdata);
    return rCode;
  }
  //=======================================================================
  // snacrm_acall_rsp
  //=======================================================================
  public int snacrm_acall_rsp(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    setReqid(reqid);
    // The verb is set here because snaRmAddData leaves the verb alone.
    setVerb((short)32);
    int rCode = snaRmAddData(svc.svcReqCorr, action.seqnum, action.maxresplen, action.sendlen, action.outdata);
    if (rCode != 0) return rCode;
    // The response bit and return code are applied only after the data segment has been added.
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(action.flags);
    return 0;
  }
  //=======================================================================
  // snacrm_acall_rcv
  //=======================================================================
  public int snacrm_acall_rcv(SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    int rCode = 0;

    // parm is copied into action.flags whether or not the message is a response.
    action.flags=getParm(); // Return code value
    
    if (snaSecId != null) {
      SNA_SEC_ID si = (SNA_SEC_ID)snaSecId;
      action.rprinname = si.getUserid().toString();
      action.password  = si.getPassword().toString();
      si = null;
    }

    // Service fields are copied only when a service segment exists; otherwise svc keeps its
    // previous values.
    if (snaSvcId != null) {
      SVCID_INFO_T svcid = (SVCID_INFO_T) snaSvcId;
      svc.svcReqCorr = svcid.getSvcReqCorr();
      svc.tctxt = svcid.getTctxt();
      svc.codepage = svcid.getCodePage();
      svc.api = svcid.getApi();
      svc.func = svcid.getFunc();
      svc.synclvl = svcid.getSynclvl();
      svc.conv = svcid.getConv();
      svc.ttype = svcid.getTtype();
      // Text fields are turned into Strings and trimmed of surrounding padding.
      svc.linkref = new String(svcid.getLinkRef()).trim();
      svc.resource = new String(svcid.getResource()).trim();
      svc.trancode = new String(svcid.getTranCode()).trim();
      svcid = null;
    }
    if (snaData != null) {
      SNA_DATA sd = (SNA_DATA)snaData;
      action.maxresplen = sd.getMaxRespLen();
      action.sendlen    = sd.getBuffLen();
      action.seqnum     = sd.getSeqNum();
      action.outdata    = sd.getData();
      // Returns 1 only for a response that has a data segment. In that case the correlator is
      // taken from the data segment, replacing the one copied from the service segment.
      if (crmapiFlags.isRESPONSE(getFlags())) {
        svc.svcReqCorr = sd.getSvcReqCorr();
        rCode = 1;
      }
      sd = null;
    }
    return rCode;
  }

  //=======================================================================
  // snacrm_signon
  //=======================================================================
  public int snacrm_signon(int reqid, SNA_SIGNON_INFO_T s) {
    setReqid(reqid);
    
    // Delegates to the signon builder, which sets verb 1 and the request and process-id bits.
    int rCode = snaRmAddSignon(s.start_time,s.group_id,s.flag1,s.applType,s.domainName,s.applName);  

    return rCode;
  }
  //=======================================================================
  // snacrm_signon_rsp
  //=======================================================================
  public int snacrm_signon_rsp(int reqid, SNA_SIGNON_INFO_T s) {
    setReqid(reqid);
    
    int rCode = snaRmAddSignon(s.start_time,s.group_id,s.flag1,s.applType,s.domainName,s.applName);
    // The response bit and return code are added only when the signon segment was built.
    if (rCode == 0) {
      setFlags(crmapiFlags.setRESPONSE(getFlags()));
      setParm(s.return_code);
    }

    return rCode;
  }
  //=======================================================================
  // snacrm_signon_rcv
  //=======================================================================
  public int snacrm_signon_rcv(SNA_SIGNON_INFO_T s) {
    int rCode = 0;
    
    // A missing signon segment gives 1.
    if (snaSignon != null) {
      SNA_SIGNON_T so = (SNA_SIGNON_T)snaSignon;
      s.start_time = so.getStartTime();
      s.flag1 = so.getFlag1();
      s.process_id = so.getProcessId();
      s.sysType = (short)so.getSysType();
      // trim the padding for equals or other string functions
      s.group_id = new String(so.getGroupName()).trim();
      s.crmTctxt = so.getCrmTctxt();
      s.applType = so.getApplType();
      s.domainName = new String(so.getDomainName()).trim();
      s.applName = new String(so.getApplName()).trim();
      so = null;
    } else {
      // this is an error condition as the signon is not present and should be in all except response msg
      rCode=1;
    }
    // A response also gives 1 and puts parm into return_code, so a 1 alone does not tell the two
    // cases apart; 0 means a request that carried a signon.
    if (crmapiFlags.isRESPONSE(getFlags())) {
      s.return_code = getParm();
      rCode=1;
    }

    return rCode;
  }
  //=======================================================================
  // snacrm_log_data
  //=======================================================================
  public int snacrm_log_data(int reqid, jcrmapiLogData api) {
    return -1; 
  }
  //=======================================================================
  // snacrm_log_data_rcv
  //=======================================================================
  public int snacrm_log_data_rcv(jcrmapiLogData api) {
    // Only the combined getMsg() text is put into data[0]; other entries of data are left as they
    // were, and the result is 0 either way.
    if (snaLogData != null) {
      SNA_LOG_DATA ld = (SNA_LOG_DATA)snaLogData;
      api.num_strings  = ld.getNumStrings();
      api.format_num = ld.getFormatNum();
      api.data[0]      = ld.getMsg();
      ld = null;
    }
    return 0;
  }

  //=======================================================================
  // snacrm_startup
  //=======================================================================
  public int snacrm_startup() {
    // Only changes the verb; no segment is added and the request id is left as it is.
    setVerb((short)2);
    return 0;
  }
  //=======================================================================
  // snacrm_startup_rsp
  //=======================================================================
  public int snacrm_startup_rsp(int reqid, int return_code) {
    // The startup response is header-only: verb 2, the response bit, and the return code in parm.
    setReqid(reqid);
    setVerb((short)2);
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(return_code);
    return 0;
  }
  //=======================================================================
  // snacrm_startup_rcv
  //=======================================================================
  public int snacrm_startup_rcv() {
    // 0 when a signon segment was parsed, -1 otherwise.
    if (snaSignon != null) {
      return 0;
    } else {
      // this is an error condition as the signon is not present and should be in all except response msg
      return -1;
    }
  }

  //=======================================================================
  // snacrm_stackconfig
  //=======================================================================
  public int snacrm_stackconfig(int reqid, jcrmapiStackConfig arg) {
    setReqid(reqid);
    
    int rCode = snaRmAddStackCfg(arg.stackref,arg.lcllu,arg.stacktype,arg.localtpn,arg.stackparms);
    return rCode;
  }
  //=======================================================================
  // snacrm_stackconfig_rsp
  //=======================================================================
  public int snacrm_stackconfig_rsp(int reqid, int return_code) {
    // The stack config response carries no segment, only verb 3, the response bit and the return
    // code.
    setReqid(reqid);
    setVerb((short)3);
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(return_code);
    return 0;
  }
  //=======================================================================
  // snacrm_stackconfig_rcv
  //=======================================================================
  public int snacrm_stackconfig_rcv(jcrmapiStackConfig arg) {
    int rCode=0;
    
    // Fields are copied only when a stack config segment exists, parsed or added by
    // snaRmAddStackCfg.
    if (snaStackConfig != null) {
      SNA_STACK_CONFIG_T sc = (SNA_STACK_CONFIG_T)snaStackConfig;
      arg.stackref=new String(sc.getStackRef()).trim();
      arg.lcllu=new String(sc.getLclLu()).trim();
      arg.stacktype=new String(sc.getStackType()).trim();
      arg.localtpn=new String(sc.getLocalTpn()).trim();
      arg.stackparms=new String(sc.getStackParms()).trim();
      sc = null;
    }
    
    // Any response gives 1, whether or not a stack config segment is present.
    if (crmapiFlags.isRESPONSE(getFlags())) {
      rCode=1;
    }

    return rCode;
  }

  //=======================================================================
  // snacrm_linkconfig
  //=======================================================================
  public int snacrm_linkconfig(int reqid, jcrmapiLinkConfig arg) {
    setReqid(reqid);
    
    int rCode = snaRmAddLinkCfg(arg.rdomname, arg.start_type, arg.lclsysid, arg.remsysid, arg.stackref,arg.linkref,arg.remlu,arg.mode,arg.maxsess,arg.minwin,arg.maxsync,arg.sectype,arg.timeout);
    return rCode;
  }
  //=======================================================================
  // snacrm_linkconfig_rsp
  //=======================================================================
  public int snacrm_linkconfig_rsp(int reqid, int return_code) {
    // Same header-only response pattern as stack config, with verb 4.
    setReqid(reqid);
    setVerb((short)4);
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(return_code);
    return 0;
  }
  //=======================================================================
  // snacrm_linkconfig_rcv
  //=======================================================================
  public int snacrm_linkconfig_rcv(jcrmapiLinkConfig arg) {
    int rCode=0;
    
    // snaLinkConfig is assigned only while parsing, so this copies from an inbound message only.
    if (snaLinkConfig != null) {
      SNA_LINK_CONFIG_T lc = (SNA_LINK_CONFIG_T)snaLinkConfig;
      arg.rdomname=new String(lc.getRdomName()).trim();
      arg.lclsysid=new String(lc.getLclSysid()).trim();
      arg.remsysid=new String(lc.getRemSysid()).trim();
      arg.stackref=new String(lc.getStackRef()).trim();
      arg.linkref=new String(lc.getLinkRef()).trim();
      arg.remlu=new String(lc.getRemLu()).trim();
      arg.mode=new String(lc.getMode()).trim();
      arg.sectype=new String(lc.getSecType()).trim();

      arg.start_type=lc.getStartType();
      arg.maxsess=lc.getMaxSess();
      arg.minwin=lc.getMinWin();
      arg.maxsync=lc.getMaxSync();
      arg.timeout=lc.getTimeOut();

      lc = null;
    }
    // Any response gives 1; otherwise 0.
    if (crmapiFlags.isRESPONSE(getFlags())) rCode=1;

    return rCode;
  }

  //=======================================================================
  // snacrm_tx_msg
  //=======================================================================
  /**
   * Adds a transaction id segment carrying the TXID and blob data of the
   * given transaction info, using the given verb.
   */
  public int snacrm_tx_msg(SNA_TRAN_INFO arg, short verb) {
    int rCode = snaRmAddTranId(verb,arg.getTctxt(),arg.getBlobLen(),arg.getBlob());
    // Any nonzero code from snaRmAddTranId is mapped to -1.
    if (rCode != 0) return -1; else return 0;
  }
  public int snacrm_tx_msg_rcv(SNA_TRAN_INFO arg) {
    int rCode = 0;
    
    if (snaTranId != null) {
      SNA_TRAN_INFO tran = (SNA_TRAN_INFO)snaTranId;
      arg.setTctxt(tran.getTctxt());
      arg.setBlobLen(tran.getBlobLen());
      // The blob is copied only when its length is positive; otherwise arg keeps its previous
      // blob.
      if (tran.getBlobLen() > 0) arg.setBlob(tran.getBlob().toString());
      tran = null;
    }

    // Returns the header verb rather than a status code, such as the verb the sender passed to
    // snacrm_tx_msg.
    return snaHdr.getVerb();
  }
  public int snacrm_tx_msg_rsp() {
    return -1;
  }

  //=======================================================================
  // snacrm_remote_console
  //=======================================================================
  public int snacrm_remote_console(int reqid, SNA_LOG_DATA log_data) {
    int rCode = 0;
    
    setReqid(reqid);
    // The strings are copied by index from the given log data into a new array.
    String[] slist = new String[log_data.getNumStrings()];
    for (int i=0;i<slist.length;i++) slist[i]=log_data.getMsg(i);
    int fmt_num = log_data.getFormatNum();
    
    // A format number of 0 is replaced with 781004 before the segment is built.
    if (0 == fmt_num) fmt_num = 781004;
    rCode = snaRmAddLogData(fmt_num, slist);
    if (rCode != 0) return -1;
    // The verb 7 set by snaRmAddLogData is then replaced with 35.
    setVerb((short)35);

    return 0;
  }
  public int snacrm_remote_console_rsp(int reqid, SNA_LOG_DATA log_data) {
    int rCode = 0;
    
    setReqid(reqid);
    String[] slist = new String[log_data.getNumStrings()];
    for (int i=0;i<slist.length;i++) slist[i]=log_data.getMsg(i);
    
    rCode = snaRmAddLogData(log_data.getFormatNum(), slist);
    if (rCode != 0) return -1;
    setVerb((short)35);
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    // rCode is 0 at this point, so the response parm is 0.
    setParm(rCode);
    return 0;
  }
  public SNA_LOG_DATA snacrm_remote_console_rcv() {
    SNA_LOG_DATA data = (SNA_LOG_DATA)snaLogData;
    // The log segment is returned only when its format number is 781002; any other format, or no
    // log segment, gives null.
    if ((null!=data)&&(781002==data.getFormatNum())) {
      return data;
    }
    return null;
  }

  //=======================================================================
  // snacrm_shutdown
  //=======================================================================
  public int snacrm_shutdown(int reqid, SNA_SIGNON_INFO_T s) {
    setReqid(reqid);
    
    // Shutdown reuses the signon segment, then replaces its verb 1 with 5 and puts return_code
    // into parm without setting the response bit.
    int rCode = snaRmAddSignon(s.start_time,s.group_id,s.flag1,s.applType,s.domainName,s.applName);
    if (rCode == 0) {
      setVerb((short)5);
      setParm(s.return_code);
    }

    return rCode;
  }
  //=======================================================================
  // snacrm_shutdown_rsp
  //=======================================================================
  public int snacrm_shutdown_rsp(int reqid, SNA_SIGNON_INFO_T s) {
    return -1;
  }
  //=======================================================================
  // snacrm_shutdown_rcv
  //=======================================================================
  public int snacrm_shutdown_rcv(int reqid, SNA_SIGNON_INFO_T s) {
    return -1;
  }

  //=======================================================================
  // snacrm_connect
  //=======================================================================
  public int snacrm_connect(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    setReqid(reqid);
    
    // Unlike snacrm_acall, connect always adds a security segment, even when the principal name is
    // null, in which case the segment keeps its default user id.
    int rCode = snaRmAddSecurity((short)30, action.rprinname, action.password);
    if (rCode != 0) return rCode;

    // Always send the service information
    rCode = snaRmAddService((short)30, svc.svcReqCorr, svc.tctxt,
    svc.codepage, svc.api, svc.func, svc.synclvl, svc.conv, svc.linkref, svc.resource, svc.ttype, svc.trancode);
    if (rCode != 0) return rCode;
    rCode = snaRmAddData(svc.svcReqCorr, action.seqnum, action.maxresplen, action.sendlen, action.outdata);
    return rCode;
  }
  //=======================================================================
  // snacrm_connect_rsp
  //=======================================================================
  public int snacrm_connect_rsp(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    setReqid(reqid);
    // Verb 30 is set before the data segment because snaRmAddData does not touch it.
    setVerb((short)30);
    int rCode = snaRmAddData(svc.svcReqCorr, action.seqnum, action.maxresplen, action.sendlen, action.outdata);
    if (rCode != 0) return rCode;
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(action.flags);
    return 0;
  }
  //=======================================================================
  // snacrm_connect_rcv
  //=======================================================================
  public int snacrm_connect_rcv(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    int rCode = 0;

    // parm becomes action.flags, as in snacrm_acall_rcv.
    action.flags=getParm(); // Return code value
    
    if (snaSecId != null) {
      SNA_SEC_ID si = (SNA_SEC_ID)snaSecId;
      action.rprinname = si.getUserid().toString();
      action.password  = si.getPassword().toString();
      si = null;
    }

    if (snaSvcId != null) {
      SVCID_INFO_T svcid = (SVCID_INFO_T) snaSvcId;
      svc.svcReqCorr = svcid.getSvcReqCorr();
      svc.tctxt = svcid.getTctxt();
      svc.codepage = svcid.getCodePage();
      svc.api = svcid.getApi();
      svc.func = svcid.getFunc();
      svc.synclvl = svcid.getSynclvl();
      svc.conv = svcid.getConv();
      svc.ttype = svcid.getTtype();
      svc.linkref = svcid.getLinkRef().toString();
      svc.resource = svcid.getResource().toString();
      svc.trancode = svcid.getTranCode().toString();
      svcid = null;
    }
    if (snaData != null) {
      SNA_DATA sd = (SNA_DATA)snaData;
      action.maxresplen = sd.getMaxRespLen();
      action.sendlen    = sd.getBuffLen();
      action.seqnum     = sd.getSeqNum();
      action.outdata    = sd.getData();
      // 1 only for a response that has a data segment, with the correlator taken from that
      // segment.
      if (crmapiFlags.isRESPONSE(getFlags())) {
        svc.svcReqCorr = sd.getSvcReqCorr();
        rCode = 1;
      }
      sd = null;
    }
    return rCode;
  }

  //=======================================================================
  // snacrm_send
  //=======================================================================
  public int snacrm_send(SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    // Verb 31, a data segment, then the response bit and action.flags in parm, so a send is always
    // marked as a response.
    setVerb((short)31);
    int rCode = snaRmAddData(svc.svcReqCorr, action.seqnum, action.maxresplen, action.sendlen, action.outdata);
    if (rCode != 0) return rCode;
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(action.flags);
    return 0;
  }
  //=======================================================================
  // snacrm_send_rcv
  //=======================================================================
  public int snacrm_send_rcv(SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    // Starts at -1, and stays there unless a data segment with the response bit is present, which
    // gives 1.
    int rCode = -1;
    
    if (snaSvcId != null) {
      SVCID_INFO_T svcid = (SVCID_INFO_T) snaSvcId;
      svc.svcReqCorr = svcid.getSvcReqCorr();
      svc.tctxt = svcid.getTctxt();
      svc.codepage = svcid.getCodePage();
      svc.api = svcid.getApi();
      svc.func = svcid.getFunc();
      svc.synclvl = svcid.getSynclvl();
      svc.conv = svcid.getConv();
      svc.ttype = svcid.getTtype();
      svc.linkref = svcid.getLinkRef().toString();
      svc.resource = svcid.getResource().toString();
      svc.trancode = svcid.getTranCode().toString();
      svcid = null;
    }
    if (snaData != null) {
      SNA_DATA sd = (SNA_DATA)snaData;
      action.maxresplen = sd.getMaxRespLen();
      action.sendlen    = sd.getBuffLen();
      action.seqnum     = sd.getSeqNum();
      action.outdata    = sd.getData();
      if (crmapiFlags.isRESPONSE(getFlags())) {
        svc.svcReqCorr = sd.getSvcReqCorr();
        rCode = 1;
      }
      sd = null;
    }
    return rCode;
  }

  //=======================================================================
  // snacrm_qsvc
  //=======================================================================
  public int snacrm_qsvc(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    setReqid(reqid);
    // Always send the service information
    int rCode = snaRmAddService((short)6, svc.svcReqCorr, svc.tctxt,svc.codepage, svc.api, svc.func, svc.synclvl, svc.conv, svc.linkref, svc.resource, svc.ttype, svc.trancode);
    
    if (rCode != 0) {
      return rCode;
    }
    return rCode;
  }
  //=======================================================================
  // snacrm_qsvc_rsp
  //=======================================================================
  public int snacrm_qsvc_rsp(int reqid, SNA_ACTINFO_T action, SNA_SVCID_T svc) {
    int rCode = 0;
    
    setReqid(reqid);

    // send the service information plus the flag value from info
    rCode = snaRmAddService((short)6, svc.svcReqCorr, svc.tctxt,
    svc.codepage, svc.api, svc.func, svc.synclvl, svc.conv,
    svc.linkref, svc.resource, svc.ttype, svc.trancode);

    if (rCode != 0) return rCode;

    // The response bit and action.flags are applied only after the service segment has been added.
    setFlags(crmapiFlags.setRESPONSE(getFlags()));
    setParm(action.flags);
    return 0;
  }
  //=======================================================================
  // snacrm_qsvc_rcv
  //=======================================================================
  public int snacrm_qsvc_rcv(SNA_SVCID_T svc) {
    int rCode = 0;
    
    if (snaSvcId != null) {
      SVCID_INFO_T svcid = (SVCID_INFO_T) snaSvcId;
      svc.svcReqCorr = svcid.getSvcReqCorr();
      svc.tctxt = svcid.getTctxt();
      svc.codepage = svcid.getCodePage();
      svc.api = svcid.getApi();
      svc.func = svcid.getFunc();
      svc.synclvl = svcid.getSynclvl();
      svc.conv = svcid.getConv();
      svc.ttype = svcid.getTtype();
      svc.linkref = new String(svcid.getLinkRef()).trim();
      svc.resource = new String(svcid.getResource()).trim();
      svc.trancode = new String(svcid.getTranCode()).trim();
      svcid = null;
    
    }

    // 1 for a response and 0 otherwise, whether or not a service segment was present.
    if (crmapiFlags.isRESPONSE(getFlags())) {
      rCode=1;
    }

    return rCode;
  }


}
