/*
 * Runs a CRMAPI conversation over a plain socket. After open, callers use signOn, stackConfig,
 * linkConfig and then startUp, which saves the reqCorr from the link status reply. a_call stamps
 * that reqCorr into each request, and prepare, commit and rollback act on a transaction id. close
 * sends the shutdown exchange before it releases the streams and the socket. Each operation writes
 * one encoded crmapiMsg and then blocks in readResponse for a fixed number of length-prefixed
 * replies.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

public class Crmapi {

	public static final byte CICS = 1;
	public static final byte IMS = 2;

	byte [] readBuffer = new byte[1024];
	
	Socket crmSock = null;
	DataInputStream inStream = null;
	DataOutputStream outStream = null;
	
	String host = null;
	int port = -1;
	String crmName = null;
	
	/**
	 * Stays -1 until startUp copies it from the link status reply, so a_call requests sent before
	 * startUp carry -1.
	 */
	int reqCorr = -1;
	
	public Crmapi(String host, int port, String crmName) {
		this.host = host;
		this.port = port;
		this.crmName = crmName;
	}

	/**
	 * No read timeout is set, so readResponse can block for as long as the peer stays silent.
	 */
	public void open() throws UnknownHostException, IOException {
		crmSock = new Socket(host, port);
		outStream = new DataOutputStream(crmSock.getOutputStream());
		inStream = new DataInputStream(crmSock.getInputStream());
	}
	
	/**
	 * shutdown writes to and reads from the streams, so it must run before they are closed.
	 */
	public void close() throws IOException, InvalidCrmapiMessageFormatException, UnexpectedCrmResponseException {
		this.shutdown();
		inStream.close();
		outStream.close();
		crmSock.close();
	}
	
	/**
	 * Sends the sign-on info with crmName as the group and IMS as the application type, then reads
	 * one reply. A verb 7 reply has its log message printed to standard output, and any other verb
	 * is accepted without a check.
	 */
	public void signOn(String domainName, String applName) throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
		SNA_SIGNON_INFO_T sst = new SNA_SIGNON_INFO_T();
		sst.group_id = crmName;
		sst.start_time = 0x01;
		sst.process_id = 0x7B;
		sst.applType = IMS;
		sst.domainName = domainName;
		sst.applName = applName;
		sst.crmTctxt = 0;
		sst.sysType = 0;
		
		
		crmapiMsg msg = new crmapiMsg();
		msg.snacrm_signon(0x7B, sst);
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		crmapiMsg response = this.readResponse();
		
		short responseVerb = response.getVerb();

		// verb 7 carries a log message
		if (responseVerb == 7) {
			String logMsg = response.getLogMessage();
			System.out.println(logMsg);
		}
	}
	
	/**
	 * The one stackRef value fills stackref, localtpn and stackparms. The single reply is read
	 * only to keep the stream in step, and its verb is not checked.
	 */
	public void stackConfig(String stackRef, String localLu) throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		jcrmapiStackConfig sc = new jcrmapiStackConfig();
		
		sc.stackref = stackRef;
		sc.lcllu = localLu;
		sc.stacktype = "vtm28";
		sc.localtpn = stackRef;
		sc.stackparms = stackRef;
		
		msg.snacrm_stackconfig(2, sc);
		
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		this.readResponse();
	}
	
	/**
	 * The link always uses the CrmLink defaults, not the values of any CrmLink instance. The reply
	 * is consumed but not checked.
	 */
	public void linkConfig(String stackRef, String linkRef, String remoteLu) throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		jcrmapiLinkConfig lc = new jcrmapiLinkConfig();
		
		lc.lclsysid = "LCLSYS";
		lc.linkref = linkRef;
		lc.maxsync = CrmLink.LINK_DEFAULT_MAXSYNC;
		lc.maxsess = CrmLink.LINK_DEFAULT_MAXSESS;
		lc.minwin = CrmLink.LINK_DEFAULT_MINWIN;
		lc.mode = CrmLink.LINK_DEFAULT_MODE;
		lc.rdomname = "RDOM";
		lc.remlu = remoteLu;
		lc.remsysid = "RMSYSID";
		lc.sectype = CrmLink.SECTYPE_LOCAL;
		lc.stackref = stackRef;
		lc.start_type = 0;
		lc.timeout = -5536;
		
		msg.snacrm_linkconfig(3, lc);
		
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		this.readResponse();
		
	}
	
	/**
	 * Startup yields two replies. The first is discarded, and the second must be verb 34 or an
	 * UnexpectedCrmResponseException carrying the verb number is thrown.
	 */
	public void startUp() throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		msg.snacrm_startup();
		
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		this.readResponse();
		
		crmapiMsg linkStatus = this.readResponse();
		
		// expect a link status response (verb 34)
		short responseVerb = linkStatus.getVerb();
		if (responseVerb != 34) {
			throw new UnexpectedCrmResponseException(String.valueOf(responseVerb));
		}
		
		this.reqCorr = linkStatus.getReqCorr();
		
	}
	
	/**
	 * Uses the same sign-on info as signOn, except that domainName and applName are both crmName.
	 * It reads two replies and requires the second to be verb 34.
	 */
	protected void shutdown() throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
		SNA_SIGNON_INFO_T sst = new SNA_SIGNON_INFO_T();
		sst.group_id = crmName;
		sst.start_time = 0x01;
		sst.process_id = 0x7B;
		sst.applType = IMS;
		sst.domainName = crmName;
		sst.applName = crmName;
		sst.crmTctxt = 0;
		sst.sysType = 0;
		
		
		crmapiMsg msg = new crmapiMsg();
		msg.snacrm_shutdown(0x7B, sst);
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		this.readResponse();
		
		crmapiMsg linkStatusResponse = this.readResponse();
		
		short responseVerb = linkStatusResponse.getVerb();
		if (responseVerb != 34) {
			throw	new UnexpectedCrmResponseException(String.valueOf(responseVerb));
		}
	}
	
	/**
	 * Sends without a transaction: sync level 0 and txId -1.
	 */
	public byte [] a_call(String linkRef, byte [] data, String resource, byte func) throws IOException, InvalidCrmapiMessageFormatException {
		return a_call(linkRef, data, resource, (byte) 0, -1, func);
	}

	/**
	 * Sends inside the transaction txId at sync level 2.
	 */
	public byte [] a_call(String linkRef, byte [] data, String resource, int txId, byte func) throws IOException, InvalidCrmapiMessageFormatException {
		return a_call(linkRef, data, resource, (byte) 2, txId, func);
	}
	
	/**
	 * Reads exactly one reply and returns its user data without checking its verb.
	 */
	protected byte [] a_call(String linkRef, byte [] data, String resource, byte syncLevel, int txId, byte func) throws IOException, InvalidCrmapiMessageFormatException {
		byte [] ba = a_callMsg(linkRef, data, resource, syncLevel, txId, func);
		outStream.write(ba);
		
		crmapiMsg response = this.readResponse();
		byte [] result = response.getUserData();
		return result;
	}
	
	/**
	 * Sends transaction message 16 and requires a verb 7 reply, whose log message is returned.
	 */
	public String rollback(int txId) throws IOException, UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		SNA_TRAN_INFO tranInfo = new SNA_TRAN_INFO();
		tranInfo.setTctxt(txId);
		
		msg.snacrm_tx_msg(tranInfo, (short) 16);
		
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		crmapiMsg logRecord = this.readResponse();
		
		short responseVerb = logRecord.getVerb();
		if (responseVerb != 7) {
			throw	new UnexpectedCrmResponseException(String.valueOf(responseVerb));
		}
		
		return logRecord.getLogMessage();
	}
	
	/**
	 * Sends transaction message 18 and requires a verb 22 reply.
	 */
	public void prepare(int txId) throws IOException, UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		SNA_TRAN_INFO tranInfo = new SNA_TRAN_INFO();
		tranInfo.setTctxt(txId);
		
		msg.snacrm_tx_msg(tranInfo, (short) 18);
		
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		crmapiMsg readyRecord = this.readResponse();
				
		short responseVerb = readyRecord.getVerb();
		if (responseVerb != 22) {
			throw new UnexpectedCrmResponseException(String.valueOf(responseVerb));
		}
	}
	
	/**
	 * Sends transaction message 20 and requires a verb 15 reply.
	 */
	public void commit(int txId) throws IOException, UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		SNA_TRAN_INFO tranInfo = new SNA_TRAN_INFO();
		tranInfo.setTctxt(txId);
		
		msg.snacrm_tx_msg(tranInfo, (short) 20);
		
		byte [] b = msg.toByteArray();
		
		outStream.write(b);
		
		crmapiMsg readyRecord = this.readResponse();
		
		
		short responseVerb = readyRecord.getVerb();
		if (responseVerb != 15) {
			throw new UnexpectedCrmResponseException(String.valueOf(responseVerb));
		}
	}
	
	/**
	 * Wraps data in the action info and addresses it through the service id: linkRef, resource,
	 * func, sync level, txId and the saved reqCorr. codepage, api, conv, ttype and trancode are
	 * fixed.
	 */
	protected byte [] a_callMsg(String linkRef, byte [] data, String resource, byte syncLevel, int txId, byte func) throws UnsupportedEncodingException {
		crmapiMsg msg = new crmapiMsg();
		SNA_ACTINFO_T act = new SNA_ACTINFO_T();
		act.outdata = data;
		
		SNA_SVCID_T svc = new SNA_SVCID_T();
		svc.codepage = 0;
		svc.api = 1;
		svc.conv = 1;
		svc.func = func;
		svc.linkref = linkRef;
		svc.resource = resource;
		svc.svcReqCorr = reqCorr;
		svc.synclvl = syncLevel;
		svc.tctxt = txId;
		svc.trancode = "FILE";
		svc.ttype = 1;
		
		msg.snacrm_acall(5, act, svc);

		return msg.toByteArray();
	}
	
	/**
	 * The 4-byte big-endian length counts itself, and the returned buffer includes those 4 bytes.
	 * For example, a length of 20 gives a 20-byte array whose first four bytes are rewritten from
	 * the length, after which readFully fills the other 16. Lengths below 4, negatives included,
	 * are rejected. If the stream ends early, readFully throws EOFException.
	 */
	protected crmapiMsg readResponse() throws IOException, InvalidCrmapiMessageFormatException {
		
		// the first int of a message is its length
		int length = inStream.readInt();
		if (length < 4) {
			throw new IOException("Invalid CRMAPI message length: " + length);
		}
		byte [] b = new byte[length];
		// Re-encodes the prefix big-endian; a length of 260 becomes the bytes 0, 0, 1, 4.
		b[0] = (byte) (length >>> 24);
		b[1] = (byte) (length >>> 16);
		b[2] = (byte) (length >>> 8);
		b[3] = (byte) length;
		inStream.readFully(b, 4, length - 4);
		crmapiMsg response = new crmapiMsg(b);
		return response;

	}
}
