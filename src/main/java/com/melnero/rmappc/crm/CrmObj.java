/*
 * Manages one TCP connection to a remote CRM and the links carried over it by turning each call
 * into a CrmCmdObj that is handed to a separate worker through the outbound queue taken from
 * CrmApiBuffer. Requests register a new ThreadQueue for their reply, enqueue the command, then
 * block until the worker posts a reply. Broadcasts carry link status, and an ERROR reply removes
 * this object from the shared CrmObjList and marks it shut down. open(CrmParms) connects and signs
 * on; open(CrmLinkParms) then starts links; execute, prepare, commit and rollback need the stored
 * link to be STARTED; close() signs off and releases the socket.
 */
package com.melnero.rmappc.crm;

import com.cydetia.common.ILogger;
import com.melnero.rmappc.common.ByteQueue;
import com.melnero.rmappc.crmapi.CrmApiBuffer;
import com.melnero.rmappc.crmcmd.ThreadQueue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

public class CrmObj
{
	/**
	 * Resolved from the host and port given to open; close sets it back to null.
	 */
	private InetSocketAddress	crmadr;
	/**
	 * Replies are matched to this object by comparing their getSock() to this exact channel
	 * reference, not by address.
	 */
	private SocketChannel		sock;
	private int				hostport;
	private String				hostaddr;
	private String				crmname;  // public name associated with the system
	/**
	 * Holds CrmLinkParms entries looked up by local LU through findCrmLink; open(CrmLinkParms)
	 * appends to it and nothing in this class removes entries.
	 */
	private LinkedList			crmLinks  = new LinkedList();  // link for
															   // this crm
															   // pair
	private byte				status	  = 0;
	/**
	 * Attached to the signon command in open; close clears it and drops the reference.
	 */
	private ByteBuffer          comBuf	  = ByteBuffer
												  .allocate(324);
	private ILogger             ilog;
	/**
	 * Outbound queue shared with the worker thread; every command is sent by enqueuing here.
	 */
	private ByteQueue			crmBufQ;
	/**
	 * Registry this object removes itself from when an ERROR reply arrives.
	 */
	private CrmObjList			crmList;

	/**
	 * Throws IllegalStateException when no CrmApiBuffer is available, so any object that is
	 * constructed has an outbound queue.
	 */
	public CrmObj(ILogger ilog, CrmObjList crmList)
	{
		super();
		this.ilog = ilog;
		ilog.debug("CrmObj created ");
		CrmApiBuffer crmApiB = CrmApiBuffer.getCrmApiBuff(ilog);
		if (crmApiB == null)
		{
			ilog.fatal("CrmApi Thread shutting down");
			throw new IllegalStateException(
											"Unable to get CrmAPi Thread Queue.  System is Quiescing");
		}
		this.crmBufQ = crmApiB.getCrmQ();
		this.crmList = crmList;

		ilog.debug(this + " created");
	}

	/**
	 * Validates the parms, connects, then sends STARTCRM and waits for the signon reply; every
	 * connect or lookup failure is rethrown as CrmException with the original message.
	 */
	public void open(CrmParms p) throws CrmException
	{
		ilog.debug("CrmObj.open started ");
		if (!p.isValid())
		{
			throw new CrmException("Crm open call with invalid parms");
		}
		// Validate CRM is not already opened
		if (getStatus() == CrmStatus.CRMSTATUS_CONNECTED)
		{
			ilog.error("CrmObj.open Crm is Already connected");
			return;
		}
		hostport = p.getHostport();
		hostaddr = p.getHostaddr();
		try
		{
			// getByName performs the host lookup, so an unresolvable name fails here as
			// UnknownHostException.
			crmadr = new InetSocketAddress(InetAddress.getByName(hostaddr),
					hostport);
			ilog.debug("crmadr = " + crmadr);
			sock = SocketChannel.open();
			// The connect completes in blocking mode; only afterwards is the channel made
			// non-blocking with Nagle's algorithm disabled.
			sock.configureBlocking(true);  //  Initially do a blocking connect

			sock.socket().setReuseAddress(true); // instead of linger
			sock.connect(crmadr);
			sock.configureBlocking(false);
			sock.socket().setTcpNoDelay(true);
		}
		catch (IllegalArgumentException x)
		{
			throw new CrmException(x.getMessage());
		}
		catch (UnknownHostException x)
		{
			throw (new CrmException(x.getMessage()));
		}
		catch (IOException x)
		{
			throw new CrmException(x.getMessage());
		}
		// Send Signon
		crmname = p.getCrmname();
		// CONNECTING is set before the signon so that a rejected signon can move the state to
		// DISCONNECTED.
		setStatus(CrmStatus.CRMSTATUS_CONNECTING);
		CrmCmdObj crmCmd = new CrmCmdObj();
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_STARTCRM);
		crmCmd.setBbuf(comBuf);
		crmCmd.setSock(sock);
		crmCmd.setCrmParms(p);
		crmCmd = sendCmdnWait(crmCmd);
		// Only an rcode of -1 counts as rejection; any other value marks the CRM connected.
		if (crmCmd.getRcode() == -1)
		{
			setStatus(CrmStatus.CRMSTATUS_DISCONNNECTED);
			// signon rejected, drop the connection
			try
			{
				sock.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			throw new CrmException("Sign on request rejected");
		}
		else
		{
			// Remote Crm Signon accepted
			setStatus(CrmStatus.CRMSTATUS_CONNECTED);
		}
	}

	/**
	 * Sends STOPCRM and waits for one reply on its own queue, without the socket and ERROR checks
	 * that sendCmdnWait applies, then shuts down both directions and closes the channel.
	 */
	public void close() throws CrmException
	{
		ilog.debug("CrmObj.close called for " + crmname);
		ThreadQueue tq = getThreadrspQ();
		CrmCmdObj crmCmd = new CrmCmdObj();
		crmCmd.setSock(sock);
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_STOPCRM);
		crmBufQ._enqueue(crmCmd);   // hand it off to the other thread
		tq.getQueue().waitforwork();
		crmCmd = (CrmCmdObj) tq.getQueue()._dequeue(); // We ignore return,
													   // signing off anyway

		try
		{
			sock.socket().shutdownInput();
			sock.socket().shutdownOutput();
			ilog.debug("sock registered = " + sock.isRegistered());
			sock.socket().close();
			sock.close();
			sock = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new CrmException(e.getMessage());
		}

		crmadr = null;
		comBuf.clear();
		comBuf = null;
		// open guards only against CONNECTED, so this SHUTDOWN status does not by itself block a
		// later open on this object.
		setStatus(CrmStatus.CRMSTATUS_SHUTDOWN);
	}

	/**
	 * The very first link is inserted with status DOWN and then found at once, so it takes the
	 * DOWN branch and is started; a new local LU is appended and started directly. A STOPPED entry
	 * is flagged STARTED again without sending anything, a STARTED one is reused, and any other
	 * state other than DOWN waits for a broadcast.
	 */
	public void open(CrmLinkParms linkParms) throws CrmException
	{
		ilog.debug("CrmObj.open called with linkparms = " + linkParms);
		if (crmLinks.isEmpty())
		{
			crmLinks.add(linkParms);
			linkParms.setStatus(CrmStatus.CRMLINKSTATUS_DOWN);
		}
		// The key is the local LU, not the link name, so two parms with the same local LU are
		// treated as the same link.
		CrmLinkParms parms = findCrmLink(crmLinks, linkParms.getLocallu());
		if (parms == null)
		{
			crmLinks.add(linkParms);
			startLink(linkParms);
		}
		else
		{
			if (parms.getStatus() == CrmStatus.CRMLINKSTATUS_STOPPED)
			{
				ilog
						.debug("Open(link): Link has been stopped.  Resetting status to started");
				// The caller's parms and the stored entry can be different objects, so both get
				// the status.
				linkParms.setStatus(CrmStatus.CRMLINKSTATUS_STARTED);
				parms.setStatus(CrmStatus.CRMLINKSTATUS_STARTED);
				return;
			}
			else if (parms.getStatus() == CrmStatus.CRMLINKSTATUS_STARTED)
			{
				ilog.debug("Open(link): Link already opened and started");
				linkParms.setStatus(parms.getStatus());
				return;
			}
			else
			{
				if (parms.getStatus() != CrmStatus.CRMLINKSTATUS_DOWN)
				{
					// we wait for the starting to complete
					ilog.debug("Open(link): Link already Starting");
					boolean cont = false;
					ThreadQueue tq = getThreadrspQ();
					// Loops on a newly registered queue until a BROADCAST arrives for this socket
					// and this link name; other messages are dropped, and an ERROR from any socket
					// ends the wait with an exception.
					while (!cont)
					{
						tq.getQueue().waitforwork();
						CrmCmdObj crmCmd = (CrmCmdObj) tq.getQueue()
								._dequeue();
						if (crmCmd.getSock() == sock
								&& crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_BROADCAST
								&& crmCmd.getCrmLParms() != null
								&& crmCmd.getCrmLParms().getLinkname().equals(
										linkParms.getLinkname()))
						{

							parms.setStatus(crmCmd.getCrmLParms().getStatus());
							linkParms.setStatus(crmCmd.getCrmLParms()
									.getStatus());
							cont = true;
						}
						if (crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_ERROR)
						{
							crmList.remove(this);
							setStatus(CrmStatus.CRMSTATUS_SHUTDOWN);
							throw new CrmException("CRM Communications Error");
						}
					}
				}
				else
				{// Status == initialized
					startLink(linkParms);
				}
			}
		}
	}

	/**
	 * Runs three phases: STARTLINK with a 32768-byte buffer, then STARTLINK2 and STARTLINK3 with
	 * 326-byte buffers, reusing one CrmCmdObj. After each phase, any status other than STARTING
	 * ends the method early without an exception. After phase three it waits for the link's final
	 * broadcast and throws unless the link ended STARTED.
	 */
	private void startLink(CrmLinkParms lParms) throws CrmException
	{
		ilog.debug("CrmObj.startlink called");
		// STARTING is the state open(CrmLinkParms) treats as a start in progress, and the phase
		// checks below continue only while it holds.
		lParms.setStatus(CrmStatus.CRMLINKSTATUS_STARTING);
		CrmCmdObj crmCmd = (new CrmCmdObj());
		crmCmd.setBbuf(ByteBuffer.allocate(32768));
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_STARTLINK);
		crmCmd.setCrmLParms(lParms);
		// send one and wait for response
		ilog.debug("CrmObj.startlink phase one starting");
		crmCmd = sendCmdnWait(crmCmd);
		if (crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_BROADCAST && crmCmd.getCrmLParms() != null
				&& crmCmd.getCrmLParms().getLinkname()
						.equals(lParms.getLinkname()))
		{
			lParms.setStatus(crmCmd.getCrmLParms().getStatus());
		}

		if (lParms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTING)
		{
			return;
		}
		// send two, wait for response
		ilog.debug("CrmObj.startlink phase two starting");
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_STARTLINK2);
		crmCmd.setCrmLParms(lParms);
		crmCmd.setBbuf(ByteBuffer.allocate(326));
		crmCmd = sendCmdnWait(crmCmd);
		if (crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_BROADCAST && crmCmd.getCrmLParms() != null
				&& crmCmd.getCrmLParms().getLinkname()
						.equals(lParms.getLinkname()))
		{
			lParms.setStatus(crmCmd.getCrmLParms().getStatus());
		}

		if (lParms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTING)
		{
			return;
		}
		// send three, then wait for status broadcast message; the queue
		// for the broadcast must exist before the startup is sent
		ThreadQueue tq = getThreadrspQ();
		ilog.debug("CrmObj.startlink phase three starting");
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_STARTLINK3);
		crmCmd.setBbuf(ByteBuffer.allocate(326));
		crmCmd.setCrmLParms(lParms);
		crmCmd = sendCmdnWait(crmCmd);
		if (crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_BROADCAST && crmCmd.getCrmLParms() != null
				&& crmCmd.getCrmLParms().getLinkname()
						.equals(lParms.getLinkname()))
		{
			lParms.setStatus(crmCmd.getCrmLParms().getStatus());
		}

		if (lParms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTING)
		{
			return;
		}
		// Now wait for the complete broadcast message
		ilog.debug("CrmObj.startlink waiting for link status");
		boolean cont = false;
		// Here ERROR from any socket aborts, while broadcasts count only when they come for this
		// socket and name this link.
		while (!cont)
		{
			tq.getQueue().waitforwork();
			crmCmd = (CrmCmdObj) tq.getQueue()._dequeue();
			ilog.debug("CrmObj.startlink received message");
			if (crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_ERROR)
			{
				crmList.remove(this);
				setStatus(CrmStatus.CRMSTATUS_SHUTDOWN);
				throw new CrmException("CRM Communications Error");
			}
			if (crmCmd.getSock() != sock)
			{
				continue;
			}
			if (crmCmd.getCrmCmd() == CrmCmdConst.CRMCMD_BROADCAST && crmCmd.getCrmLParms() != null)
			{
				if (crmCmd.getCrmLParms().getLinkname().equals(
						lParms.getLinkname()))
				{
					lParms.setStatus(crmCmd.getCrmLParms().getStatus());
					cont = true;
				}
			}
		}
		// now we check status and if not started we throw an exception
		ilog.debug("CrmObj.startlink checking status");
		// Any other final status is left on the link entry and raises CrmException.
		if (lParms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTED)
		{
			ilog.error("CrmObj.startlink Error Starting Link "
					+ lParms.getLinkname());
			throw new CrmException("Error starting Link "
					+ lParms.getLinkname());

		}
	}

	/**
	 * Requires the stored entry for lp's local LU to be STARTED, sends COMMIT with a 300-byte
	 * buffer and returns the reply's rcode unchanged.
	 */
	public int commit(int txtId, CrmLinkParms lp) throws CrmException
	{
		ilog.debug("CrmObj.commit started. txtId = "
				+ Integer.toString(txtId, 16));
		CrmLinkParms parms = findCrmLink(crmLinks, lp.getLocallu());
		if (parms == null)
		{
			String smsg = "CrmObj.commit: Link " + lp.getLinkname()
					+ " not found";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}
		if (parms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTED)
		{
			String smsg = "CrmObj.commit: Link " + lp.getLinkname()
					+ " not started";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}

		CrmCmdObj crmCmd = new CrmCmdObj();
		crmCmd.setCrmLParms(lp);
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_COMMIT);
		crmCmd.setBbuf(ByteBuffer.allocate(300));
		// The transaction id also becomes the reply queue serial in sendCmdnWait, for example
		// 0x1A2 gives serial 418; only -1 falls back to a generated serial.
		crmCmd.setCrmXid(txtId);
		crmCmd = sendCmdnWait(crmCmd);
		return crmCmd.getRcode();
	}

	/**
	 * Same checks and flow as commit, sending ROLLBACK with the transaction id.
	 */
	public int rollback(int crmXid, CrmLinkParms lp) throws CrmException
	{
		ilog.debug("CrmObj.commit started. crmXid = "
				+ Integer.toString(crmXid, 16));
		CrmLinkParms parms = findCrmLink(crmLinks, lp.getLocallu());
		if (parms == null)
		{
			String smsg = "CrmObj.commit: Link " + lp.getLinkname()
					+ " not found";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}
		if (parms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTED)
		{
			String smsg = "CrmObj.commit: Link " + lp.getLinkname()
					+ " not started";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}

		CrmCmdObj crmCmd = new CrmCmdObj();
		crmCmd.setCrmLParms(lp);
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_ROLLBACK);
		crmCmd.setBbuf(ByteBuffer.allocate(300));
		crmCmd.setCrmXid(crmXid);
		crmCmd = sendCmdnWait(crmCmd);
		return crmCmd.getRcode();
	}

	/**
	 * Same pattern as commit with PREPARE; the caller interprets the returned rcode.
	 */
	public int prepare(int crmXid, CrmLinkParms lp) throws CrmException
	{
		ilog.debug("CrmObj.prepare started.  crmXid = "
				+ Integer.toString(crmXid, 16));
		// find the link
		CrmLinkParms parms = findCrmLink(crmLinks, lp.getLocallu());
		if (parms == null)
		{
			String smsg = "CrmObj.prepare: Link " + lp.getLinkname()
					+ " not found";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}
		if (parms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTED)
		{
			String smsg = "CrmObj.prepare: Link " + lp.getLinkname()
					+ " not started";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}

		CrmCmdObj crmCmd = new CrmCmdObj();
		crmCmd.setCrmLParms(lp);
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_PREPARE);
		crmCmd.setBbuf(ByteBuffer.allocate(300));
		crmCmd.setCrmXid(crmXid);
		crmCmd = sendCmdnWait(crmCmd);
		return crmCmd.getRcode();
	}

	/**
	 * Checks that the link is STARTED, sends EXEC carrying the request and wraps the buffer from
	 * the reply. When the reply has no buffer, the CrmResponse holds a null response.
	 */
	public CrmResponse execute(CrmRequest crmReq, CrmLinkParms lParms)
			throws CrmException
	{
		ilog.debug("CrmObj.execute started.");
		ilog.debug("CrmObj.execute: casize = " + crmReq.getCalen());
		CrmLinkParms parms = findCrmLink(crmLinks, lParms.getLocallu());
		if (parms == null)
		{
			String smsg = "CrmObj.execute: Link " + lParms.getLinkname()
					+ " not found";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}
		if (parms.getStatus() != CrmStatus.CRMLINKSTATUS_STARTED)
		{
			String smsg = "CrmObj.execute: Link " + lParms.getLinkname()
					+ " not started";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}
		CrmCmdObj crmCmd = new CrmCmdObj();
		crmCmd.setCrmLParms(lParms);
		crmCmd.setCrmCmd(CrmCmdConst.CRMCMD_EXEC);
		crmCmd.setCrmReq(crmReq);
		// Sized to the carea length plus 300, e.g. the default 10-byte carea gives 310 bytes.
		crmCmd.setBbuf(ByteBuffer.allocate(crmReq.getCarea().length + 300));
		crmCmd = sendCmdnWait(crmCmd);
		if (crmCmd.getBbuf() == null)
		{
			ilog.debug("CrmObj.execute returning null bytebuffer.");
			ilog.debug("CrmObj.execute command = " + crmCmd.getCrmCmd());
		}
		return (new CrmResponse(crmCmd.getBbuf()));
	}

	/**
	 * @return Returns the comBuf.
	 */
	public ByteBuffer getComBuf()
	{
		return comBuf;
	}

	/**
	 * @param comBuf
	 *            The comBuf to set.
	 */
	public void setComBuf(ByteBuffer comBuf)
	{
		this.comBuf = comBuf;
	}

	public InetSocketAddress getCrmadr()
	{
		return crmadr;
	}

	public void setCrmadr(InetSocketAddress crmadr)
	{
		this.crmadr = crmadr;
	}

	/**
	 * Replaces the link list; findCrmLink casts every entry to CrmLinkParms, so the list must hold
	 * only those.
	 */
	public void setcrmLinks(CrmObjList crmLinks)
	{
		this.crmLinks = crmLinks;
	}

	public String getCrmname()
	{
		return crmname;
	}

	public void setCrmname(String crmname)
	{
		this.crmname = crmname;
	}

	/**
	 * @return Returns the hostaddr.
	 */
	public String getHostaddr()
	{
		return hostaddr;
	}

	/**
	 * @param hostaddr
	 *            The hostaddr to set.
	 */
	public void setHostaddr(String hostaddr)
	{
		this.hostaddr = hostaddr;
	}

	/**
	 * @return Returns the hostport.
	 */
	public int getHostport()
	{
		return hostport;
	}

	/**
	 * @param hostport
	 *            The hostport to set.
	 */
	public void setHostport(int hostport)
	{
		this.hostport = hostport;
	}

	public SocketChannel getSock()
	{
		return sock;
	}

	public void setSock(SocketChannel sock)
	{
		this.sock = sock;
	}

	public byte getStatus()
	{
		return status;
	}

	/**
	 * Stores the code and logs the named states; any other code is stored without a log line.
	 */
	public void setStatus(byte status)
	{
		this.status = status;
		switch (status)
		{
			case CrmStatus.CRMSTATUS_DISCONNNECTED:
			{
				ilog.debug("CrmObj.setStatus CRM " + crmname + " disconnected");
				break;
			}
			case CrmStatus.CRMSTATUS_CONNECTED:
			{
				ilog.debug("CrmObj.setStatus CRM " + crmname + " connected");
				break;
			}
			case CrmStatus.CRMSTATUS_CONNECTING:
			{
				ilog.debug("CrmObj.setStatus CRM " + crmname + " connecting");
				break;
			}
			case CrmStatus.CRMSTATUS_WAIT:
			{
				ilog.debug("CrmObj.setStatus CRM " + crmname + " wait");
				break;
			}
			case CrmStatus.CRMSTATUS_SHUTDOWN:
			{
				ilog.debug("CrmObj.setStatus CRM " + crmname + " shutdown");
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Registers a reply queue keyed by the command's transaction id, stamps serial and socket on
	 * the command, enqueues it and blocks with no timeout. Replies for other sockets are skipped,
	 * broadcasts for this socket are discarded, ERROR removes this object from crmList and throws,
	 * and any other reply is returned.
	 */
	private CrmCmdObj sendCmdnWait(CrmCmdObj cmd) throws CrmException
	{
		ThreadQueue tq = getThreadrspQ(cmd.getCrmXid());
		cmd.setSerial(tq.getSerial());
		cmd.setSock(sock);
		crmBufQ._enqueue(cmd);
		ilog.debug("CrmObj.sendCmdnWait - serial = " + tq.getSerial()
				+ " cmd = " + cmd);
		while (true)
		{ // wait forever
			tq.getQueue().waitforwork();
			cmd = (CrmCmdObj) tq.getQueue()._dequeue();
			ilog.debug("CrmObj.sendCmdnWait - returning serial = "
					+ tq.getSerial() + " cmd = " + cmd);
			ilog.debug("CrmObj.sendCmdnWait - returning crmsock = " + sock
					+ " cmdsock = " + cmd.getSock());
			// check that this is really for us
			if (cmd.getSock() == sock)
			{
				if (cmd.getCrmCmd() == CrmCmdConst.CRMCMD_ERROR)
				{
					crmList.remove(this);
					setStatus(CrmStatus.CRMSTATUS_SHUTDOWN);
					throw new CrmException("CRM Communications Error");
				}
				else if (cmd.getCrmCmd() == CrmCmdConst.CRMCMD_BROADCAST)
				{
					ilog
							.debug("CrmObj: Received a Broadcast Message ");
					continue;
				}
				else
				{
					ilog.debug("CrmObj: Received command " + cmd.getCrmCmd());
					return cmd;
				}
			}
		}
	}

	private ThreadQueue getThreadrspQ() throws CrmException
	{
		return (getThreadrspQ(-1));
	}

	/**
	 * Builds a ThreadQueue from the serial, a new ByteQueue and the current socket, and returns
	 * what add() returns. For example, txtId 0x2F gives serial 47, and -1 takes the next CrmReqSer
	 * value such as 1, 2 or 3.
	 */
	private ThreadQueue getThreadrspQ(int txtId) throws CrmException
	{
		ilog.debug("CrmObj.getThreadrspQ: Creating new ThreadQueue");
		// use the transaction id as serial when one is given
		int serial = (txtId == -1 ? CrmReqSer.getSerial() : txtId);

		ByteQueue rspQ = new ByteQueue();
		ThreadQueue tq = new ThreadQueue(serial, txtId, rspQ, sock);
		return (tq.add());
	}

	public boolean parmsmatch(CrmParms p)
	{
		if (!hostaddr.equals(p.getHostaddr()))
		{
			return false;
		}
		if (hostport != p.getHostport())
		{
			return false;
		}
		return true;

	}

	/**
	 * Only marks the stored entry STOPPED and sends no command; a later open(CrmLinkParms) for
	 * that local LU flips it back to STARTED without contacting the CRM.
	 */
	public void close(CrmLinkParms p) throws CrmException
	{
		ilog.debug("CrmObj.close: Closing Link " + p.getLinkname());
		CrmLinkParms parms = findCrmLink(crmLinks, p.getLocallu());
		if (parms != null)
		{
			parms.setStatus(CrmStatus.CRMLINKSTATUS_STOPPED);
		}
		else
		{
			String smsg = "CrmObj.close: Link " + p.getLinkname()
					+ " not found";
			ilog.debug(smsg);
			throw new CrmException(smsg);
		}
	}

	/**
	 * Linear scan returning the first entry whose getLocallu equals the linkname argument, or null
	 * when none does.
	 */
	private CrmLinkParms findCrmLink(LinkedList crmLinks, String linkname)
	{
		CrmLinkParms obj = null;
		Iterator it = crmLinks.iterator();
		ilog.debug("CrmObjList.findCrmlink searching for linkname = " + linkname);
		while (it.hasNext())
		{
			CrmLinkParms linkParms = (CrmLinkParms) it.next();
			if (linkParms.getLocallu().equals(linkname))
			{
				obj = linkParms;
				break;
			}
		}
		ilog.debug("CrmObjList.findCrmlink returning  " + obj);
		return obj;
	}

}
