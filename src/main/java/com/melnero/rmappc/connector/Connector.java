/*
 * Runs one selector loop that moves length-prefixed messages between socket channels and the CRM
 * queue. run waits up to 60 seconds in select, handles writable keys and then readable keys, and
 * then drains command objects from comQ, which register channels, unregister them or queue sends.
 * Complete inbound frames become CRMCMD_INBOUND_CRMAPI commands on crmQ, which run takes from
 * CrmApiBuffer. Socket failures become CRMCMD_ERROR commands on the same queue and cancel the key.
 * Each channel's key carries a ComData holding its read and write progress, and the instance is a
 * static singleton that run clears when it exits.
 */
package com.melnero.rmappc.connector;

import com.cydetia.common.ILogger;
import com.cydetia.common.work.IWork;
import com.melnero.rmappc.common.ByteQueue;
import com.melnero.rmappc.crm.CrmCmdConst;
import com.melnero.rmappc.crm.CrmCmdObj;
import com.melnero.rmappc.crmapi.CrmApiBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class Connector implements IWork {
	/*
	 * Connector Class tasked with handling all inbound/outbound i/o from rmappc
	 * communications partners
	 *
	 * HANDLES: 1) unread cmd queue for outbound requests (close link, send data, &c.) 2)
	 * OP_READ events from channel via selector
	 */

	private Selector selector = null;
	/**
	 * Static, so stopthread or release on any instance ends the run loop; getConnector refuses to
	 * build a connector while it is true, and run resets it to false both on entry and on exit.
	 */
	private static boolean endApp = false; // so all threads stop when app is
											// stopped
	private ByteQueue comQ;
	private ILogger ilog;
	private ByteQueue crmQ;
	private boolean active = false;
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean ac) {
		active = ac;
	}


	private static Connector cnctr;

	/**
	 * Lazily creates the shared instance under the class lock and throws IllegalStateException
	 * while a stop is pending; after run ends cnctr is null, so the next call builds a fresh
	 * connector with a new selector and comQ.
	 */
	public static synchronized Connector getConnector(ILogger ilog) {
		if (endApp)
			throw new IllegalStateException("Cnctr can not start during shutdown");
		if (cnctr == null) cnctr = new Connector(ilog);
		return cnctr;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private Connector() {
		super();
	}

	private Connector(ILogger ilog) {
		super();
		ilog.debug("Connector created");
		endApp = false;
		this.ilog = ilog;
		comQ = new ByteQueue();
		ilog.debug(this + " created");
		if (Thread.currentThread().isInterrupted())
			Thread.interrupted();
		// initialise selector
		try {
			// If opening fails, the error is only logged and selector stays null.
			selector = Selector.open();
		} catch (IOException ioe) {
			ilog.debug("Connector - " + ioe.getMessage());
		}

	}

	/**
	 * Sets the static stop flag and wakes a blocked select so run sees it at once, then drops
	 * comQ; run breaks before draining commands, so any still queued in the old queue are not
	 * processed.
	 */
	public synchronized void stopthread() {
		endApp = true;
		selector.wakeup();
		comQ = null;
	}

	public void wakeup() {
		selector.wakeup();
	}

	/**
	 * Throws IllegalStateException if no CrmApiBuffer is found, before the connector is marked
	 * active.
	 */
	public void run() {
		CrmApiBuffer crmApi = CrmApiBuffer.getCrmApiBuff(ilog);
		if (crmApi == null) {
			ilog.fatal("Unable to locate CrmApi Handler");
			throw new IllegalStateException("Unable to locate CrmApi Handler");
		}
		crmQ = crmApi.getCrmQ();
		int keys = 0;
		ilog.debug("Connector.run started");
		setActive(true);
		endApp = false;
		while (!endApp) {
			try {
				// Returns when a key is ready, when wakeup is called or after 60000 ms; a timeout
				// still falls through to drain comQ, so queued commands wait at most about a
				// minute when nobody wakes the selector.
				keys = selector.select(60000L);
				ilog.debug("Connector.run keys = " + keys);
			} catch (IOException ioe) {
				ilog.debug("Connector.run - " + ioe.getMessage());
				break;
			}
			/*
			 * communication control:
			 *
			 * process registered channels
			 */
			SelectionKey selKey;
			Set keyset = selector.selectedKeys();
			Iterator it = keyset.iterator();
			while (it.hasNext()) {
				selKey = (SelectionKey) it.next();
				// The selector never clears its selected-key set itself, so each key must be
				// removed here or it would be reported again on the next pass.
				it.remove();
				ilog.debug("socket = " + selKey.channel());
				if (!selKey.isValid())
					continue; // its channel was closed
				try {
					if (selKey.isWritable())
						processsend(selKey);
					// Checked again because processsend may have cancelled the key through
					// socketError.
					if (selKey.isValid() && selKey.isReadable())
						processread(selKey);
				} catch (CancelledKeyException e) {
					ilog.debug("Connector.run key cancelled for " + selKey.channel());
				}
			}
			/*
			 * process queued commands
			 */
			if (null == comQ)
				break;
			// Drains every queued command before the next select; a RuntimeException from one
			// command is logged and the remaining commands still run.
			CrmCmdObj crmcmd;
			crmcmd = (CrmCmdObj) comQ._dequeue();
			while (crmcmd != null) {
				try {
					processcmd(crmcmd);
				} catch (RuntimeException e) {
					ilog.error("Connector.processcmd failed for cmd " + crmcmd.getCrmCmd(), e);
				}
				crmcmd = (CrmCmdObj) comQ._dequeue();
			} //while

		} // while

		ilog.debug("Connector.run ended " + endApp);
		// Clearing the singleton lets getConnector build a new connector, and resetting endApp
		// lifts the shutdown block for it.
		Connector.cnctr = null;
		endApp = false;
		setActive(false);
	} // run

	/**
	 * Writes as much of the current outbound buffer as the socket accepts, from its position to
	 * its limit, and adds the count to bytesmoved. When a buffer is fully sent, the method takes
	 * the next pending DataMoverOut from the front of dataoutList and keeps write interest. If
	 * none is pending, it drops the buffer and re-registers for OP_READ only, so the selector
	 * stops reporting the channel as writable. Example: a goal of 100 sent as 60 and then 40
	 * completes on the second writable event.
	 */
	private void processsend(SelectionKey selKey) {
		DataMoverOut dataout;
		ComData comdata = (ComData) selKey.attachment();
		dataout = comdata.dataout;
		int bytes = 0;
		ilog.debug("Connector.processsend goal = " + dataout.goal);
		ilog.debug("Connector.processsend bytesmoved = " + dataout.bytesmoved);
		ilog.debug("Connector.processsend position = " + dataout.buffer.position());
		ilog.debug("Connector.processsend limit = " + dataout.buffer.limit());
		try {
			bytes = ((SocketChannel) selKey.channel()).write(dataout.buffer);

			if (bytes < 0) {
				ilog.error("Socket Error sending data to CRM (" + bytes + ")");
				socketError((SocketChannel) selKey.channel());
			}
			dataout.bytesmoved += bytes;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			socketError((SocketChannel) selKey.channel());
		}
		ilog.debug("Connector.processsend bytesmoved = " + dataout.bytesmoved);
		ilog.debug("Connector.processsend position = " + dataout.buffer.position());
		if (dataout.bytesmoved == dataout.goal) {

			if (comdata.dataoutList.isEmpty()) {
				dataout.buffer = null;
				comdata.dataout = null;
				// Registering a channel that is already registered with the same selector replaces
				// its interest set and attachment instead of adding a second key.
				try {
					((SocketChannel) selKey.channel()).register(selector,
							SelectionKey.OP_READ, comdata);
				} catch (ClosedChannelException e) {
					e.printStackTrace();
					socketError((SocketChannel) selKey.channel());
				}
			} else {
				comdata.dataout = (DataMoverOut) comdata.dataoutList.getFirst();
				comdata.dataoutList.remove(comdata.dataout);
			}
		}
	}

	/**
	 * Reads a frame in two phases on the same buffer: first the 4-byte big-endian length prefix,
	 * then the rest up to that length, which counts the prefix itself. Partial reads leave
	 * position and bytesmoved in place for the next readable event. Example: a prefix value of 100
	 * sets goal to 100, reads continue until bytesmoved reaches 100, and all 100 bytes from
	 * position 0, prefix included, are enqueued on crmQ.
	 */
	private void processread(SelectionKey selKey) {
		DataMoverIn datain;
		int bytes = 0;
		ilog.debug("Connector.processread started");
		ComData comdata = (ComData) selKey.attachment();
		datain = comdata.datain;

		/*
		 * set up for a read
		 *
		 */
		if (datain.goal == 0) {
			// A limit of 4 keeps the first read from taking payload bytes before the length is
			// known; if fewer than 4 bytes arrive, goal stays 0 and the next event continues from
			// the current position.
			datain.buffer.limit(4);
			try {

				bytes = ((SocketChannel) selKey.channel()).read(datain.buffer);
				if (bytes < 0) {
					ilog.error("Error reading CRM Socket (" + bytes + ")");
					socketError((SocketChannel) selKey.channel());
					return;
				}
				datain.bytesmoved += bytes;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				ilog.error(ioe.getMessage());
				socketError((SocketChannel) selKey.channel());
				return;
			}
			if (datain.bytesmoved == 4) {
				datain.buffer.position(0);
				datain.goal = datain.buffer.getInt();
				ilog.debug("Connector.processread goal = " + datain.goal);
				// Accepts lengths from 4, which is an empty body, up to the 32768-byte capacity
				// set by ComData; any other length resets the buffer and reports a socket error.
				if (datain.goal < 4 || datain.goal > datain.buffer.capacity()) {
					ilog.error("Invalid message length from CRM Socket (" + datain.goal + ")");
					datain.clear();
					socketError((SocketChannel) selKey.channel());
					return;
				}
				// Position is already 4 after getInt, so the next read appends body bytes directly
				// after the prefix.
				datain.buffer.limit(datain.goal);
			}
		} else {
			datain.buffer.limit(datain.goal);
			ilog.debug("Connector.processread position = " + datain.buffer.position());
			try {

				bytes = ((SocketChannel) selKey.channel()).read(datain.buffer);
				if (bytes < 0) {
					ilog.error("Error reading CRM Socket (" + bytes + ")");
					socketError((SocketChannel) selKey.channel());
				}
				datain.bytesmoved += bytes;
			} catch (IOException ioe) {
				ioe.printStackTrace();

				socketError((SocketChannel) selKey.channel());
			}
			ilog.debug("Connector.processread bytes read = " + datain.bytesmoved);
			if (datain.bytesmoved == datain.goal) {
				// setBbuf copies limit bytes starting at the position, so rewinding to 0 is
				// required and the copy includes the prefix; because the command holds its own
				// copy, clear can reuse this buffer at once.
				datain.buffer.position(0);
				datain.buffer.limit(datain.goal);
				CrmCmdObj crmcmd = new CrmCmdObj();
				crmcmd.setCrmCmd(CrmCmdConst.CRMCMD_INBOUND_CRMAPI);
				crmcmd.setBbuf(datain.buffer);
				crmcmd.setSock((SocketChannel) selKey.channel());
				crmQ._enqueue(crmcmd);
				datain.clear();
			}

		} // if



	} // processread

	/**
	 * Applies one queued command to the selector; command codes without a case are ignored.
	 */
	private void processcmd(CrmCmdObj crmCmd) {

		ilog.debug("Connector.processcmd for cmd " + crmCmd.getCrmCmd());
		ComData comdata;
		switch (crmCmd.getCrmCmd()) {

			// There is no break here, so STOPCRM falls through and also unregisters the command's
			// socket.
			case CrmCmdConst.CRMCMD_STOPCRM:
				ilog.debug("stopcrm command processing");

			case CrmCmdConst.CRMCMD_UNREGISTER_SOCK:
				ilog.debug("unregister socket command processing");
				unregisterChannel(crmCmd.getSock());
				break;

			case CrmCmdConst.CRMCMD_REGISTER_SOCK:
				ilog.debug("Connector.processcmd for registersock called. ");
				try {
					// Each newly registered channel gets a fresh ComData, so its read and write
					// progress starts at zero.
					comdata = new ComData();
					crmCmd.getSock().register(selector, SelectionKey.OP_READ,
							comdata);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					socketError(crmCmd.getSock());
				}
				break;

			case CrmCmdConst.CRMCMD_SEND:
				ilog.debug("Connector.processcmd for send called. ");
				SelectionKey sKey;
				DataMoverOut dataout;
				try {
					// Takes the existing attachment before re-registering so sends already pending
					// in that ComData are kept; adding OP_WRITE makes the next select report the
					// channel as writable.
					sKey = crmCmd.getSock().keyFor(selector);
					comdata = (ComData) sKey.attachment();
					sKey = crmCmd.getSock().register(selector,
							SelectionKey.OP_READ | SelectionKey.OP_WRITE, comdata);
					dataout = new DataMoverOut();
					// Copies the command's bytes from position 0 to its limit, which moves the
					// command buffer's position to its limit; the copy is then rewound so
					// processsend writes it from the start.
					dataout.buffer = ByteBuffer.allocate(crmCmd.getBbuf()
							.limit());
					dataout.buffer.put(crmCmd.getBbuf());
					dataout.buffer.limit(crmCmd.getBbuf().limit());
					dataout.goal = dataout.buffer.limit();
					dataout.buffer.position(0);
					// Only one buffer is written at a time; later sends wait in dataoutList in
					// arrival order, and processsend takes them one by one.
					if (comdata.dataout == null)
						comdata.dataout = dataout;
					else {
						ilog.debug("Connector.processcmd adding pending send request. ");

						comdata.dataoutList.add(dataout);
					}

				} catch (ClosedChannelException cce) {
					cce.printStackTrace();
					socketError(crmCmd.getSock());
				}

				break;

		}

	}

	/**
	 * Wakes the selector before registering, because a register call can block while another
	 * thread is inside select on the same selector; an IOException is logged and rethrown.
	 */
	public void registerChannel(SocketChannel schannel) throws IOException {
		ilog.debug("register channel " + schannel);
		try {
			selector.wakeup();
			schannel.register(selector, SelectionKey.OP_READ, new ComData());
		} catch (IOException ioe) {
			ilog.debug("Connector.registerchannel - " + ioe.getMessage());
			throw ioe;
		}
		ilog.debug("register channel done");
	}

	/**
	 * The cancelled key leaves the selector at its next select; the channel itself is not closed
	 * here.
	 */
	public void unregisterChannel(SocketChannel schannel) {
		ilog.debug("Connector.unregisterChannel " + schannel + " started");
		if (schannel.isRegistered())
			schannel.keyFor(selector).cancel();
	}

	public ByteQueue getComQ() {
		return comQ;
	}

	/**
	 * Logs the socket state, queues a CRMCMD_ERROR command with response 1 on crmQ, then cancels
	 * the channel's key; it relies on run having already set crmQ.
	 */
	private void socketError(SocketChannel sock) {
		ilog.error("Connector.socketError started");
		ilog.error("Connector.socketError socket state:");
		ilog.error("Connector.socketError : connected = " + sock.socket().isConnected());
		ilog.error("Connector.socketError : closed = " + sock.socket().isClosed());
		ilog.error("Connector.socketError : registered = " + sock.isRegistered());
		CrmCmdObj crmcmd = new CrmCmdObj();
		crmcmd.setCrmCmd(CrmCmdConst.CRMCMD_ERROR);
		crmcmd.setSock(sock);
		crmcmd.setResponse((byte) 1);
		crmQ._enqueue(crmcmd);
		unregisterChannel(sock);

	}

	/**
	 * Works like stopthread but keeps comQ, so run handles the current pass's keys and commands
	 * and then exits at the while test.
	 */
	public void release() {
		endApp = true;
		selector.wakeup();
	}

	public String toString() {
		return "Connector[" + this.hashCode() + "] active = " + active + " endapp = " + endApp;
	}

}
