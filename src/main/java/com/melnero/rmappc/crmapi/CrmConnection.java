package com.melnero.rmappc.crmapi;

import com.cydetia.common.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class CrmConnection {
	
	static final int CRM_SOCKET_TIMEOUT = 60000;
	
	Socket sock = null;
	String host;
	String name;
	int port;
	OutputStream os = null;
	DataInputStream ds = null;
	ILogger logger;
	
	public CrmConnection(String host, int port, String name, ILogger logger) throws IOException {
		super();
		this.host = host;
		this.port = port;
		this.name = name;
		this.logger = logger;
	}
	
	public void open() throws IOException {
		sock = new Socket(host, port);
		// This applies to every read, so a silent CRM makes reads throw SocketTimeoutException
		// after 60 seconds instead of blocking.
		sock.setSoTimeout(CRM_SOCKET_TIMEOUT);
		os = sock.getOutputStream();
		ds = new DataInputStream(sock.getInputStream());
	}
	
	/**
	 * Drains waiting messages first, then closes each resource in its own try, so one failure
	 * still lets the later closes run.
	 */
	public void close() {
		
		try {
			this.readAll();
		} catch (IOException e) {
			logger.error("Error in close", e);
		}
		
		try {
			os.close();
		} catch (IOException e) {
			logger.error("Error in close", e);
		}
		
		try {
			ds.close();
		} catch (IOException e) {
			logger.error("Error in close", e);
		}
		
		try {
			sock.close();
		} catch (IOException e) {
			logger.error("Error in close", e);
		}
		
	}
	
	/**
	 * Read all messages while input is available. Used for flushing buffers prior to closing.
	 * 
	 * @throws IOException
	 */
	public void readAll() throws IOException {
		
		logger.debug(name + " reading till end of stream.");
		
		// available() counts only bytes already received, so this stops once nothing is waiting
		// and never waits for more.
		while (ds.available() > 0) {
			try {
				readResponse();
			} catch (Exception e) {
				logger.debug("Finished reading due to " + e.toString());
			}
		}
		
	}
	
	public boolean isOpen() {
		// isConnected stays true after a successful connect, even once the socket is closed.
		return ((sock != null) && sock.isConnected() && (os != null) && (ds != null));
	}
	
	/**
	 * Read the next CRMAPI message as a byte array.
	 * 
	 * @return CRMApi message as byte array
	 * @throws IOException
	 */
	public byte[] readBytes() throws IOException {
		int msgSize = ds.readInt();
		if (msgSize < 4) {
			throw new IOException("Invalid CRMAPI message length: " + msgSize);
		}
		
		// build the message with the size in the first 4 bytes, growing as data arrives.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(msgSize, 8192));
		// write(int) keeps only the low 8 bits, so these four calls give the length big-endian:
		// 300 becomes 00 00 01 2C. The returned array therefore matches the wire bytes.
		bos.write(msgSize >>> 24);
		bos.write(msgSize >>> 16);
		bos.write(msgSize >>> 8);
		bos.write(msgSize);
		
		// read rest of message
		int remaining = msgSize - 4;
		// When msgSize is 4, the chunk is empty and the loop is skipped.
		byte[] chunk = new byte[Math.min(remaining, 8192)];
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			ds.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}

		return bos.toByteArray();
	}
	
	/**
	 * Read the next CRMAPI message. Synchronised to disallow threads from interleaving reads.
	 * 
	 * @return CRMAPI message as a crmapiMsg
	 * @throws IOException
	 * @throws InvalidCrmapiMessageFormatException
	 */
	protected synchronized crmapiMsg readResponse() throws IOException, InvalidCrmapiMessageFormatException {
		byte[] bytes = readBytes();
		crmapiMsg responseMsg = new crmapiMsg(bytes);
		
		logger.debug("<<<<" + name + " Received");
		logger.debug(responseMsg.forDisplay());

		return responseMsg;
	}
	
	/**
	 * Write a CRMAPI message to the connection and read the response. Synchronized to disallow threads interleaving 
	 * writeMessage calls.
	 * 
	 * @param msg The CRMAPI message to be sent
	 * @return The response message
	 * @throws IOException
	 * @throws InvalidCrmapiMessageFormatException
	 */
	protected synchronized crmapiMsg writeMessage(crmapiMsg msg) throws IOException, InvalidCrmapiMessageFormatException {
		
		logger.debug(">>>>" + name + " Sending");
		logger.debug(msg.forDisplay());

		byte[] bytes = msg.toByteArray();
		os.write(bytes);
		
		crmapiMsg response = readResponse();
		return response;
	}
	
}
