/*
 * Stand-in for the CRM gateway, the server that fronts an SNA stack and that cannot be had
 * here. It listens on 127.0.0.1 and speaks the crmapi wire format through the project's own
 * crmapiMsg: it answers sign-on, stack and link config and startup with their request id,
 * then sends the link status "up" of the configured link; it answers a call (ACALL) with the
 * program name followed by the input bytes, prepare with READY, commit with FORGET,
 * rollback with a log record, shutdown with SHUTDOWN and the link status "down", and the
 * remote console with the active link count. A call to the program FAIL gets a response with
 * a non-zero parm and no data, followed by a log record, and a sign-on can be set to be rejected.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CrmServer extends Thread {

	private ServerSocket server;
	private boolean rejectSignOn;
	private String linkRef = "";
	private byte maxSync = CrmLink.LINK_DEFAULT_MAXSYNC;

	/**
	 * @param port the port to listen on, 0 for any free one
	 */
	public CrmServer(boolean rejectSignOn, int port) throws IOException {
		this.rejectSignOn = rejectSignOn;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				Thread t = new Thread() {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException closed) {
		}
	}

	void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int length = in.readInt();
				byte[] b = new byte[length];
				b[0] = (byte) (length >>> 24);
				b[1] = (byte) (length >>> 16);
				b[2] = (byte) (length >>> 8);
				b[3] = (byte) length;
				in.readFully(b, 4, length - 4);
				crmapiMsg request = new crmapiMsg(b);
				System.out.println("CRM stand-in received " + crmapiVerb.toString(request.getVerb()));
				answer(request, out);
			}
		} catch (EOFException end) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	void answer(crmapiMsg request, OutputStream out) throws IOException {
		int reqid = request.getReqid();
		crmapiMsg reply = new crmapiMsg();
		SNA_SIGNON_INFO_T signon = new SNA_SIGNON_INFO_T();
		SNA_TRAN_INFO tran = new SNA_TRAN_INFO();
		switch (request.getVerb()) {
			case 1 :
				request.snacrm_signon_rcv(signon);
				signon.return_code = rejectSignOn ? -1 : 0;
				reply.snacrm_signon_rsp(reqid, signon);
				break;
			case 3 :
				reply.snacrm_stackconfig_rsp(reqid, 0);
				break;
			case 4 :
				jcrmapiLinkConfig link = new jcrmapiLinkConfig();
				request.snacrm_linkconfig_rcv(link);
				linkRef = link.linkref;
				maxSync = link.maxsync;
				reply.snacrm_linkconfig_rsp(reqid, 0);
				break;
			case 2 :
				reply.snacrm_startup_rsp(reqid, 0);
				send(out, reply);
				reply = linkStatus(reqid, SNA_LINK_STATUS.SNACRM_LINK_UP);
				break;
			case 32 :
				SNA_ACTINFO_T action = new SNA_ACTINFO_T();
				SNA_SVCID_T svc = new SNA_SVCID_T();
				request.snacrm_acall_rcv(action, svc);
				if (svc.resource.equals("FAIL")) {
					// a failed call: the response with a non-zero parm and no data, then the log record
					action.outdata = new byte[0];
					action.flags = 1;
					reply.snacrm_acall_rsp(reqid, action, svc);
					send(out, reply);
					reply = new crmapiMsg();
					reply.snaRmAddLogData(0, new String[] { "program FAIL not found" });
				} else {
					// the program name, then the input
					byte[] name = svc.resource.getBytes("Cp037");
					action.outdata = new byte[name.length + action.sendlen];
					System.arraycopy(name, 0, action.outdata, 0, name.length);
					System.arraycopy(request.getUserData(), 0, action.outdata, name.length, action.sendlen);
					action.sendlen = action.outdata.length;
					action.flags = 0;
					reply.snacrm_acall_rsp(reqid, action, svc);
				}
				break;
			case 18 :
			case 20 :
				request.snacrm_tx_msg_rcv(tran);
				reply.snacrm_tx_msg(tran, request.getVerb() == 18 ? (short) 22 : (short) 15);
				reply.setFlags(crmapiFlags.setRESPONSE(reply.getFlags()));
				break;
			case 16 :
				request.snacrm_tx_msg_rcv(tran);
				reply.snaRmAddLogData(0, new String[] { "transaction " + Integer.toHexString(tran.getTctxt()) + " rolled back" });
				break;
			case 5 :
				request.snacrm_signon_rcv(signon);
				reply.snacrm_shutdown(reqid, signon);
				reply.setFlags(crmapiFlags.setRESPONSE(reply.getFlags()));
				send(out, reply);
				reply = linkStatus(reqid, SNA_LINK_STATUS.SNACRM_LINK_DOWN);
				break;
			case 35 :
				SNA_LOG_DATA console = new SNA_LOG_DATA(1);
				console.setNumStrings(1);
				console.setMsg(0, "Link " + linkRef + " Active=0 InUse=0");
				reply.snacrm_remote_console_rsp(reqid, console);
				break;
			default :
				reply.snaRmAddLogData(0, new String[] { "unsupported verb " + crmapiVerb.toString(request.getVerb()) });
		}
		reply.setReqid(reqid);
		send(out, reply);
	}

	crmapiMsg linkStatus(int reqid, short state) {
		crmapiMsg status = new crmapiMsg();
		status.setReqid(reqid);
		status.snacrm_linkstatus(linkRef, state, maxSync);
		return status;
	}

	static void send(OutputStream out, crmapiMsg msg) throws IOException {
		out.write(msg.toByteArray());
		out.flush();
	}
}
