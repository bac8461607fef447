package com.melnero.rmappc.crmapi;

import com.cydetia.common.ILogger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 *	Provides management of a CRMAPI server connection. Note that this
 *	class maintains static members that enable the its instance to 
 *	be shared between threads. As a result, some care must be taken 
 *	to ensure that thread-specific state is stored in the calling 
 *	client rather than used in the instance methods.
 */
public class CrmapiManager {
	// Constants
	static final String CRM_NAME = "CRM1";
	static final String LINK_PREFIX = "LNK";
	static final String LOCAL_SYS_ID = "CRMAPI";
	static final String REMOTE_SYS_ID = "APPC";
	static final short LINK_CONFIG_TIMEOUT = (short)0xEA60;
	
	// Managers keyed by host and port
	static Hashtable managers = new Hashtable();
	
	// Used as the unique request id when communicating with CRMAPI.
	static int requestId = 0;
	static int transactionId = 0;

	// userId is not used.
	String userId = null;
	String stackRef = null;
	String host;
	int port;
	
	// An manager will have one link and two active connections to the crmapi 
	// server. The mainConnection is used for all traffic other than remote
	// console commands, which use the consoleConnection.
	CrmLink link;
	CrmConnection mainConnection;
	CrmConnection consoleConnection;
	// Held for each request and its responses on the main connection
	final Object mainLock = new Object();
	ILogger logger = null;
	WaitThread waiting = null;
	
	/**
	 *	Returns an crmapi manager for the given crmapi server. Creates a new 
	 *	connection to the server identified by the host and port. Config is
	 *	only set up for the first request for that host and port. 
	 * @param host - Host of crmapi server
	 * @param port - Port of crmapi server
	 * @param logger - ILogger instance
	 * @param link - Configuration for a single link between SupportPac /APPC and CRMAPI
	 * @throws UnexpectedCrmResponseException
	 * @throws IOException
	 * @throws InvalidCrmapiMessageFormatException
	 */
	public static synchronized CrmapiManager getManager(String host, int port, ILogger logger, CrmLink link) 
			throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException{
		// The key must be built exactly as getKey() builds it, or remove() will not find the
		// entry. For example, host "crm01" and port 5000 give "crm01:5000".
		String crmKey = host+":"+String.valueOf(port);
		CrmapiManager manager = (CrmapiManager)managers.get(crmKey);
		if( manager == null ) {
			// open() runs before put, so a failed connection leaves no entry for this key. The
			// entry is stored before boot(), so a boot failure that goes through illegalState
			// leaves a waiting manager in the map.
			manager = new CrmapiManager(host, port, logger, link);
			manager.open();
			managers.put(crmKey,manager);
			manager.boot();
		}
		else {
			// An existing manager ignores the logger and link arguments apart from this equality
			// check.
			manager.validate(link);
		}

		return manager;
	}
	
	/**
	 *	Returns the crmapi server address string. Used as the manager
	 *	collection key.
	 */
	protected String getKey() {
		return host+":"+String.valueOf(port);
	}
	
	/**
	 *	Remove a manager from the collection.
	 * @param manager
	 */
	protected synchronized static void remove(CrmapiManager manager) {
		managers.remove(manager.getKey());
	}
	
	/**
	 *	Throw an illegal state exception if the manager is waiting
	 *	to shut down.
	 */
	protected synchronized void testWaiting()
		throws IllegalStateException {
		if(waiting != null) {
			throw new IllegalStateException("CRM is shutting down");
		}

	}

	/**
	 *	Ensures that the requested link matches the configured link.
	 */
	protected synchronized void validate(CrmLink requestedLink) 
		throws IllegalStateException {
		testWaiting();
		if(!link.equals( requestedLink )) {
			illegalState("Invalid request to getManager. CRM already configured with a different link");
		}
	}
	
	/**
	 *	Returns the next request id for CRMAPI. These are used in the 
	 *	shutdown and acall requests.
	 */
    protected static synchronized int getRequestId() {
		// Ids run 1 to 9999 and then restart at 0. The call after 9999 returns 0.
		requestId++;
		if(requestId > 9999) {
			requestId = 0;
		}
		return requestId;
	}

    /**
     * This is a single class-wide counter shared by every manager, guarded by the class monitor.
     */
    protected static synchronized int getTransactionId() {
		transactionId++;
		if(transactionId > Integer.MAX_VALUE) {
			transactionId = 0;
		}
		return transactionId;
	}
    
	/**
	 *	Constructor for manager. Must be called from getManager.
	 */
	protected CrmapiManager(String host, int port, ILogger logger, CrmLink link) {
		// The logger must not be null, because it is used before any field is set.
		logger.debug("Creating new manager for "+host+":"+String.valueOf(port));
		this.link = link;
		this.host = host;
		this.port = port;
		this.logger = logger;
	}

	/**
	 *	Close the manager. Close remote connections. 
	 */
	protected void close() {
		// This does not clear waiting or the map entry. Nulling the fields lets open() build new
		// connections.
		String key = host+":"+String.valueOf(port);
		logger.debug("Closing manager "+key);
		if(mainConnection != null) { 
			mainConnection.close();
		}
		if(consoleConnection != null) {
			consoleConnection.close();
		}
		mainConnection = null;
		consoleConnection = null;
	}
	
	/**
	 * Create and open the main and console connections to crmapi.
	 */
	protected void open() throws IOException {
		// This is idempotent: only missing connections are created, and only closed ones are
		// opened.
		if( mainConnection == null ) {
			mainConnection = new CrmConnection(host, port, "Main", logger);
		}
		if( consoleConnection == null ) {
			consoleConnection = new CrmConnection(host, port, "Console", logger);
		}
		if(!mainConnection.isOpen()) {
			mainConnection.open();
		}
		if( !consoleConnection.isOpen() ) {
			consoleConnection.open();
		}
    }

	/**
	 * Configure local system and link definitions with CRMAPI.
	 */
	protected synchronized void boot() throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
		// The order matters. stackConfig sets stackRef, which linkConfig sends. The link ref must
		// be set before linkConfig and startUp, which send and compare it. For example, remote LU
		// "LU01" gives "LNKLU01".
		signOn();
		stackConfig();
		String remoteLu = link.getRemoteLu();
		String linkRef = LINK_PREFIX+remoteLu;
		link.setLinkRef(linkRef);
		linkConfig(link);
		startUp();
	}
	
	/**
	 * Shut down CRMAPI. Sends the shutdown message on the main
	 * connection and tests the response.
	 */
	protected synchronized void shutdown()
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException  {
		SNA_SIGNON_INFO_T sst = new SNA_SIGNON_INFO_T();
		sst.group_id = CrmapiManager.CRM_NAME;
		sst.start_time = 1; // Just needs to NOT be 0; 
		sst.process_id = 123;  
		sst.applType = 2;     /* CRM application		*/
		sst.domainName = CrmapiManager.CRM_NAME;
		sst.applName = CrmapiManager.CRM_NAME;
		sst.crmTctxt = 0;
		sst.sysType = 0;
		crmapiMsg msg = new crmapiMsg();
		msg.snacrm_shutdown(CrmapiManager.getRequestId(), sst );  
		crmapiMsg response = writeMessage(mainConnection,msg);
		testResponse(response,(short)5);
  	}
	
	public byte[] a_call(byte[] data, String resource, byte func) 
		throws IOException, UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		// Without a transaction, sync level 0 is sent with tctxt -1.
		return a_call(data, resource, (byte)0, -1, func );
	}

	public byte[] a_call(byte[] data, String resource, int txId, byte func) 
	throws IOException, UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		// Inside a transaction, sync level 2 is sent with the caller's id.
		return a_call(data, resource, (byte)2, txId, func );
	}

	protected byte[] a_call(byte[] data, String resource, byte syncLevel, int txId, byte func)
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		// testWaiting runs outside mainLock. The lock keeps each request and its responses paired
		// on the main connection.
		testWaiting();
		synchronized (mainLock) {
			crmapiMsg response = a_callMsg(data, resource, syncLevel, txId, func) ;
			byte[] result = response.getUserData();
			return result;
		}
	}	
	
	public String rollback(int txId, int n)
	throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		testWaiting();
  		crmapiMsg msg = new crmapiMsg();
	  	SNA_TRAN_INFO tranInfo = new SNA_TRAN_INFO();
	  	tranInfo.setTctxt(txId);
	  	// After the first response, n - 1 more records are read, and each must have verb 7. The
	  	// last one's message is returned. With n = 3 there are two extra reads. With n <= 1 the
	  	// first response is returned unchecked.
	  	msg.snacrm_tx_msg(tranInfo,(short)16);
		synchronized (mainLock) {
		  	crmapiMsg logRecord = writeMessage(mainConnection,msg);
			for( int i = 0; i < n - 1; i++ ) {
		  		logRecord = readMessage(mainConnection);
		  		testResponse(logRecord,(short)7);
		  	}
			return logRecord.getLogMessage();
		}
	}
		
	public void prepare(int txId)
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		testWaiting();
  		crmapiMsg msg = new crmapiMsg();
	  	SNA_TRAN_INFO tranInfo = new SNA_TRAN_INFO();
	  	tranInfo.setTctxt(txId);
	  	msg.snacrm_tx_msg(tranInfo,(short)18);
		synchronized (mainLock) {
		  	crmapiMsg readyRecord = writeMessage(mainConnection,msg);
		  	testResponse(readyRecord,(short)22);
		}
	}
	
	public void commit(int txId)
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		testWaiting();
  		crmapiMsg msg = new crmapiMsg();
	  	SNA_TRAN_INFO tranInfo = new SNA_TRAN_INFO();
	  	tranInfo.setTctxt(txId);
	  	msg.snacrm_tx_msg(tranInfo,(short)20);
		synchronized (mainLock) {
		  	crmapiMsg forgetRecord = writeMessage(mainConnection,msg);
		  	testResponse(forgetRecord,(short)15);
		}
	}
	
	/**
	 * Make a call and return the crmapiMsg rather than the data. This
	 * is useful for returning specific error messages received in log
	 * response messages.
	 * @param data
	 * @param resource
	 * @param syncLevel
	 * @param txId
	 * @param func
	 * @return
	 * @throws UnexpectedCrmResponseException
	 * @throws InvalidCrmapiMessageFormatException
	 */
	protected crmapiMsg a_callMsg(byte[] data, String resource, byte syncLevel, int txId, byte func)
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		SNA_ACTINFO_T act = new SNA_ACTINFO_T();
		act.outdata = data;
		// Set username according to security type
		if( link.getSecurityType().equalsIgnoreCase(CrmLink.SECTYPE_IDENTIFY)) {
			if(link.getUserId() == null) {
				throw new IllegalStateException("No user id for link "+link.getLinkRef());
			}
			act.rprinname = link.getUserId();
		}
		SNA_SVCID_T svc = new SNA_SVCID_T();
		svc.codepage = 0;
		svc.api = 1;	/* APPC			*/
		svc.conv = 1;	/* Non-conversation	*/
		svc.func = func;
		svc.linkref = link.getLinkRef();
		svc.resource = resource;
		// This is the correlation saved by startUp when the link came up.
		svc.svcReqCorr = link.getReqCorrId();
		svc.synclvl = syncLevel;
		svc.tctxt = txId;
		svc.trancode = "FILE";
		svc.ttype = 1;		/* SECURITY	*/
		
		// This takes no lock itself. Callers must hold mainLock, because testResponse may read one
		// more message from the main connection.
		int reqId = CrmapiManager.getRequestId();

		// Construct the acall message
		msg.snacrm_acall(reqId,act,svc);
		crmapiMsg response = writeMessage(mainConnection,msg);
		testResponse(response,(short)32);
		
		return response;		
	}
	
	/**
	 * Blocking, synchronous call to the crmapi server.  
	 */
    protected crmapiMsg console(String consoleMsg) throws IOException, InvalidCrmapiMessageFormatException {
    	// Construct the request message
	  	crmapiMsg msg = new crmapiMsg();
	  	SNA_LOG_DATA logData = new SNA_LOG_DATA(1);
	  	logData.setNumStrings(1);
	  	logData.setMsg(0,consoleMsg);
	  	msg.snacrm_remote_console(2,logData);
    	// Console traffic uses its own connection, so it is not serialized by mainLock.
    	crmapiMsg response = writeMessage(consoleConnection,msg);
    	return response;
    }
    
	/**
	 *	Reads messages from the crmapi server. Any read failure is turned
	 *  into an illegal state, which closes the manager.
	 */
    protected crmapiMsg readMessage(CrmConnection conn)
    	throws IllegalStateException {
    	crmapiMsg result = null;
    	try {
    		result = conn.readResponse();
    	}
    	catch(IOException ioe) {
    		illegalState(ioe.toString());
    	}
    	catch(InvalidCrmapiMessageFormatException ice) {
    		illegalState(ice.toString());    		
    	}
    	// illegalState always throws, so null is never returned from a failed read.
    	return result;    	
    }
    
	/**
	 *	Writes messages to the crmapi server after discarding pending data.
	 *  IO and format errors are turned into an illegal state, which closes
	 *	the manager and starts the wait thread.
	 */
    protected crmapiMsg writeMessage(CrmConnection conn, crmapiMsg msg)
    	throws IllegalStateException {
    	crmapiMsg result = null;
    	try {
    		// Pending data is dropped first so a leftover message from an earlier exchange is not
    		// taken as this response.
    		discard(conn);
    		result = conn.writeMessage(msg);
    	}
    	catch(IOException ioe) {
    		illegalState(ioe.toString());
    	}
    	catch(InvalidCrmapiMessageFormatException ice) {
    		illegalState(ice.toString());    		
    	}
    	return result;    	
    }
	
	public int beginTransaction() {
		testWaiting();
		// No message is sent here. The id comes from the shared static counter.
		return CrmapiManager.getTransactionId();
	}

	/**
	 * Checks the response to the 'dl' command. If no ACTIVE links are returned, 
	 * then all the links are down. If link's are found, wait 1 second and
	 * repeat. 
	 * @throws IOException
	 * @throws InvalidCrmapiMessageFormatException 
	 */
	protected void waitForNoActiveLinks() throws IOException, InvalidCrmapiMessageFormatException {
		boolean isDown = false;
		try {
			// This polls once per second until the count is zero, with no limit on attempts.
			// Interruption ends the manager through illegalState.
			while(!isDown) {
				crmapiMsg consoleMsg = console("dl");
				String linkStatus = consoleMsg.getLogMessage();
				if(getActiveLinks(linkStatus)==0) {
					isDown = true;
				}
				else {
					Thread.sleep(1000);
				}
			}
			
		}
		catch(IOException ioe) {
			illegalState(ioe.toString());
		}
		catch(InterruptedException ie) {
			illegalState(ie.toString());
		}
	}
	
	/**
	 * Reads the number of active links in the response to the CRM dl console command.
	 * @param dlResponse String containing the text response to the dl command
	 * @return int number of active links
	 */
	protected int getActiveLinks(String dlResponse) {
		// This sums every "Active=" value up to the next "InUse". For example, "Active= 2 InUse
		// ... Active=1 InUse" gives 3. Each "Active=" must be followed by "InUse" with a whole
		// number between them.
		int activeLinks = 0;
		// Try to find ACTIVE = nnn
		int startIdx = dlResponse.indexOf("Active=");
		while(startIdx >= 0) {
			int endIdx = dlResponse.indexOf("InUse",startIdx);
			String sNumActive = dlResponse.substring(startIdx+"Active=".length(),endIdx);
			activeLinks += Integer.parseInt(sNumActive.trim());
			startIdx = dlResponse.indexOf("Active=",endIdx);
		}
 		return activeLinks;
	}
	
	/**
	 *	Swallow all pending messages on a connection
	 */
	protected void discard(CrmConnection conn) {
    	try {
			// A read error is only logged, so the write that follows still goes ahead.
			conn.readAll();
		} catch (IOException e) {
			logger.warn(e);
		}
	}
 	
	/**
	 * Close the manager, start the wait thread and throw an
	 * IllegalStateException with the given message.
	 * @param msg
	 * @throws IllegalStateException
	 */
    protected void illegalState(String msg) throws IllegalStateException {
		// The connections are closed before waiting is set. From then on testWaiting rejects every
		// public call, and the method always ends by throwing.
		close();
		waiting = new WaitThread(this);
		waiting.start();
    	throw new IllegalStateException(msg);
    }
    
	/**
	 * Test that the response has the expected verb. For an acall response,
	 * a non-zero return code is reported with the following log message.
	 * @param msg
	 * @param expectedVerb
	 * @throws UnexpectedCrmResponseException
	 */
	protected void testResponse(crmapiMsg msg, short expectedVerb)
		throws UnexpectedCrmResponseException {
		short actualVerb = msg.getVerb();
		if( actualVerb != expectedVerb ) {
			String errMsg = "Excptected  "+crmapiVerb.toString(expectedVerb)+" but received "+crmapiVerb.toString(actualVerb); 
			// A verb 7 reply carries log text, so the text is added to the error.
			if( actualVerb == 7 ) {
				errMsg += " with message " + msg.getLogMessage();
			}
			illegalState(errMsg);
		}
		else if( expectedVerb == 32 ) {
			// A nonzero acall parm is followed by a log message on the main connection. That
			// message is read and appended, and a failed read is only logged. This path throws
			// without closing the manager.
			if(msg.getParm() != 0 ) {
				String errMsg = "Call returned with coed "+String.valueOf(msg.getParm());
				try {
					crmapiMsg logMessage = mainConnection.readResponse();
					errMsg += " and message " + logMessage.getLogMessage();
				}
				catch( Exception e ) {
					logger.error(e);
				}
				throw new UnexpectedCrmResponseException(errMsg);
			}
		}
	}	
	
	/**
	 * 	Sign on to CRM with single request/response cycle.
	 * @throws InvalidCrmapiMessageFormatException
	 * @throws IOException
	 * @throws UnexpectedCrmResponseException
	 */
	protected void signOn()
	throws UnexpectedCrmResponseException, IOException, InvalidCrmapiMessageFormatException {
        String applName = LOCAL_SYS_ID;
        // getLocalHost can throw UnknownHostException, an IOException, before anything is sent.
        String domainName = InetAddress.getLocalHost().getHostName();
		SNA_SIGNON_INFO_T sst = new SNA_SIGNON_INFO_T();
		sst.group_id = CrmapiManager.CRM_NAME;
		sst.start_time = 0;
		sst.process_id = 0; 
		sst.applType = 2;     /* CRM application		*/
		sst.domainName = domainName;
		sst.applName = applName;
		sst.crmTctxt = 0;
		sst.sysType = 0;
		
		crmapiMsg msg = new crmapiMsg();
		msg.snacrm_signon(123, sst);
		crmapiMsg response = writeMessage(mainConnection,msg);
		testResponse(response,(short)1);
	}
	
	/**
	 *	Configure local sna group. 
	 * @throws InvalidCrmapiMessageFormatException
	 * @throws UnexpectedCrmResponseException
	 */
	protected void stackConfig()
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		// Create message 
		crmapiMsg msg = new crmapiMsg();
		jcrmapiStackConfig sc = new jcrmapiStackConfig();
		// stackRef is kept on the instance because linkConfig sends it later.
		stackRef = CrmapiManager.CRM_NAME;
		sc.stackref = stackRef;
		sc.lcllu = LOCAL_SYS_ID;
		sc.stacktype = "vtm28";
		sc.localtpn = "*";
		sc.stackparms = host+":"+String.valueOf(port);
		// Format message
		msg.snacrm_stackconfig(2,sc);
		// write message
		crmapiMsg response = writeMessage(mainConnection,msg);
		// Test response
		testResponse(response,(short)3);		
	}
	
	/**
	 * 	Configure local link. 
	 * @param link
	 * @throws InvalidCrmapiMessageFormatException
	 * @throws UnexpectedCrmResponseException
	 */
	protected void linkConfig(CrmLink link) 
		throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		crmapiMsg msg = new crmapiMsg();
		jcrmapiLinkConfig lc = new jcrmapiLinkConfig();
		lc.lclsysid = LOCAL_SYS_ID;
		lc.linkref = link.getLinkRef();
		// These narrowing casts drop high bits of values outside the byte or short range.
		lc.maxsync = (byte)link.getMaxSync();
		lc.maxsess = (short)link.getMaxSess();
		lc.minwin = (short)link.getMinWin();
		lc.mode = link.getMode();
		lc.rdomname = link.getRemoteLu();
		lc.remlu = link.getRemoteLu();
		lc.remsysid = REMOTE_SYS_ID;
		lc.sectype = link.getSecurityType();
		lc.stackref = stackRef;
		lc.start_type = 0;			// jcrmapi.LOCAL
		lc.timeout = LINK_CONFIG_TIMEOUT;
		// Format message
		msg.snacrm_linkconfig(3,lc);
		// write message
		crmapiMsg response = writeMessage(mainConnection,msg);
		// Test response
		testResponse(response,(short)4);
	}	
	
	/**
	 * 	Start up the link. Handles linkstatus messages from other links in a 
	 *	generic way.
	 * @throws InvalidCrmapiMessageFormatException
	 * @throws UnexpectedCrmResponseException
	 */
	protected void startUp() throws UnexpectedCrmResponseException, InvalidCrmapiMessageFormatException {
		// Construct startup message
		crmapiMsg msg = new crmapiMsg();
		msg.snacrm_startup();
		// Send the serialized startup message
		crmapiMsg startUpResponse = writeMessage(mainConnection,msg);
		testResponse(startUpResponse,(short)2);
		boolean linkStatusReceived = false;
	  	// Either drop down if linkstatus returned, or...
		while( !linkStatusReceived ) {
			// Read the request to link
			crmapiMsg linkStatus = readMessage(mainConnection);
			// Handle the response
			testResponse(linkStatus,(short)34);
			SNA_LINK_STATUS snaLink = linkStatus.snacrm_linkstatus_rcv();
			byte[] snaLinkRef = snaLink.linkref;
			// Trimming lets padded link ref bytes compare equal to the configured ref.
			String sLinkRef = new String(snaLinkRef).trim();
			int correlation = linkStatus.getReqCorr();
			if( !link.linkRef.equals(sLinkRef) ) {
				logger.warn("Unkown link status record received "+sLinkRef);
			}
			else {
				if( snaLink.getNewState() != SNA_LINK_STATUS.SNACRM_LINK_UP ) {
					illegalState("Received link status down while starting "+link.remoteLu);
				}
				if(snaLink.getSyncLevel() != link.getMaxSync() ) {
					illegalState("Unable to start link with synch level "+String.valueOf(link.getMaxSync())+" for "+link.remoteLu);
				}
				// Later acalls send this value as svcReqCorr.
				link.setReqCorrId(correlation);
				linkStatusReceived = true;
			}
		}
	}	
}
