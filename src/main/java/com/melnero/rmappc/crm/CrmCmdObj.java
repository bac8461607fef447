/*
 * Mutable carrier for one command passed through the CRM queues. It holds a command code, an
 * optional socket and byte payload, and the parameter, request and thread-queue references used by
 * other commands. Only setBbuf does more than store a value; crmXid starts at -1 and the other
 * numbers start at zero until set.
 */
package com.melnero.rmappc.crm;

import com.melnero.rmappc.crmcmd.ThreadQueue;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class CrmCmdObj {

	private byte crmCmd;
	private SocketChannel sock;
	private ByteBuffer bbuf;
	private int serial;
	private byte response;
	private byte type;
	private CrmParms crmParms;
	private CrmLinkParms crmLParms;
	private CrmRequest crmReq;
	private int rcode;
	private ThreadQueue tque;	
	
	public CrmRequest getCrmReq() {
		return crmReq;
	}

	public void setCrmReq(CrmRequest crmReq) {
		this.crmReq = crmReq;
	}

	public CrmLinkParms getCrmLParms() {
		return crmLParms;
	}

	public void setCrmLParms(CrmLinkParms crmLParms) {
		this.crmLParms = crmLParms;
	}

	public CrmParms getCrmParms() {
		return crmParms;
	}

	public void setCrmParms(CrmParms crmParms) {
		this.crmParms = crmParms;
	}

	private int crmXid = -1 ;

	public ByteBuffer getBbuf() {
		return bbuf;
	}

	/**
	 * Copies buf.limit() bytes, starting at buf's current position, into a new buffer of that
	 * size, so buf must be at position 0 or the get underflows. Afterward buf's position sits at
	 * its limit, and the stored copy starts at position 0 and is unaffected by later changes to
	 * buf.
	 */
	public void setBbuf(ByteBuffer buf) {
		byte bb[] = new byte[buf.limit()];
		buf.get(bb, 0, buf.limit());
		bbuf = ByteBuffer.allocate(buf.limit());		
		bbuf.put(bb);
		bbuf.position(0);
	}

	public byte getCrmCmd() {
		return crmCmd;
	}

	public void setCrmCmd(byte crmCmd) {
		this.crmCmd = crmCmd;
	}

	public byte getResponse() {
		return response;
	}

	public void setResponse(byte response) {
		this.response = response;
	}

	public int getSerial() {
		return serial;
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public SocketChannel getSock() {
		return sock;
	}

	public void setSock(SocketChannel sock) {
		this.sock = sock;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getRcode() {
		return rcode;
	}

	public void setRcode(int rcode) {
		this.rcode = rcode;
	}

	public String toString() {
		return "Cmd = " + crmCmd + " : " + "serial = " + serial + " : "
				+ "respons = " + response + " : " + "type = " + type + " : "
				+ "rcode = " + rcode;
	}

	public ThreadQueue getTque() {
		return tque;
	}

	public void setTque(ThreadQueue tque) {
		this.tque = tque;
	}

	public int getCrmXid() {
		return crmXid;
	}

	public void setCrmXid(int crmXid) {
		this.crmXid = crmXid;
	}

}
