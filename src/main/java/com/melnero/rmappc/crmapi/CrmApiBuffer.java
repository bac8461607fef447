/*
 * A single worker turns user CRM commands into crmapiMsg requests and turns inbound crmapiMsg
 * replies back into responses for the user. run takes CrmCmdObj items from crmQ one at a time and
 * dispatches them in processcmd. Outbound requests are written into the command's own ByteBuffer
 * by sendRequest, queued on the Connector's comQ, and the connector is woken. Inbound replies are
 * decoded by verb and queued on the message handler's rspQ. Link setup is a chain: STARTCRM signs
 * on, then STARTLINK, STARTLINK2 and STARTLINK3 send stack config, link config and startup, and
 * each reply carries its matching command code.
 */
package com.melnero.rmappc.crmapi;

import com.cydetia.common.ILogger;
import com.cydetia.common.work.IWork;
import com.melnero.rmappc.common.ByteQueue;
import com.melnero.rmappc.connector.Connector;
import com.melnero.rmappc.crm.CrmCmdConst;
import com.melnero.rmappc.crm.CrmCmdObj;
import com.melnero.rmappc.crm.CrmLinkParms;
import com.melnero.rmappc.crm.CrmParms;
import com.melnero.rmappc.crm.CrmStatus;
import com.melnero.rmappc.crmcmd.CrmMessageHandler;
import com.melnero.rmappc.crmcmd.ThreadQueue;

import java.nio.ByteBuffer;

public class CrmApiBuffer implements IWork
{

  
    /**
     * Singleton returned by getCrmApiBuff; run sets it back to null on exit, so the next lookup
     * builds a fresh instance.
     */
    private static CrmApiBuffer crmApi;// inst of CrmApiBuffer class

    /**
     * Outbound queue owned by the Connector; null until run fetches it, so no request can be sent
     * before run has started.
     */
    private ByteQueue comQ;      //queue to 'communication thread'.

    /**
     * Created in the logging constructor and exposed through getCrmQ; producers enqueue CrmCmdObj
     * items that run dequeues one by one.
     */
    private ByteQueue crmQ;      //queue to receive request from user.

    /**
     * Fetched from CrmMessageHandler in run; every user response and broadcast goes through
     * sendResponse onto this queue.
     */
    private ByteQueue rspQ;      //queue for response. Initialized by the Message Handler

    /**
     * Static, so one flag is shared by the class: stopthread, release, setEndApp and an ENDTASK
     * command set it, and run checks it before each dequeue.
     */
    private static boolean endApp;
   
	private ILogger ilog;		  			// Logger object

	private Connector cnctr;
	
	/**
	 * Identifies the status of the work. When active is true we can assume the thread
	 * is running.
	 */
	private boolean active = false;
 

    /**
     * Leaves the logger and crmQ unset; instances are only built through the logging constructor
     * via getCrmApiBuff.
     */
    private CrmApiBuffer()
    {
	
	}

    private CrmApiBuffer(final ILogger ilog)
    {
		ilog.debug(this + " created");	
		
		endApp = false;
		crmQ = new ByteQueue();
		this.ilog = ilog;
	}
	
	/**
	 * Refuses to hand out an instance while endApp is true, which holds from release until run
	 * finishes and resets the flag; otherwise it creates the singleton on first call.
	 */
	public static synchronized CrmApiBuffer getCrmApiBuff(final ILogger ilog)
	{
		if (endApp)
		{
			throw new IllegalStateException ("CrmApi can not start during shutdown");
		}
		if (crmApi == null)
		{
			crmApi = new CrmApiBuffer(ilog);			
		}
		return (crmApi);
	}
	
	/**
	 * End the thread
	 *
	 */
	public void stopthread()
	{
		endApp = true;
	}
	
    /**
     * Queues are fetched here rather than in the constructor, so the Connector and message handler
     * must exist before this thread starts.
     */
    public void run()  //MAIN CRM processing loop
    {
    	ilog.debug("CrmApiBuffer.run started");
    	// Clears any stop request left over from before this run, so a fresh thread does not exit
    	// at once.
    	endApp = false;
		cnctr = Connector.getConnector (ilog);
		if (cnctr == null) throw new IllegalStateException();
		comQ = cnctr.getComQ();
		
		CrmMessageHandler crmMsg = CrmMessageHandler.getCrmMsgH(ilog);
	    if (crmMsg == null)
	    {
	    	ilog.fatal ("Unable to locate Message Handler");
	    	throw new IllegalStateException("Unable to locate Message Handler");
	    }
		rspQ = crmMsg.getrespQ();		
		setActive(true);
		
		// The flag is read only between commands; a blocked waitforwork is ended by the ENDTASK
		// item that release enqueues, not by the flag itself.
		while (!isEndApp())//end condition
		{
			ilog.debug("CrmApiBuffer.run loop crmQ.size = " + crmQ.size());
			if (crmQ.size ()==0)
				crmQ.waitforwork();
			
			ilog.debug("CrmApiBuffer.run  message detected.");
			ilog.debug("CrmApiBuffer.run crmQ.size = " + crmQ.size());
			
			// A null dequeue, for example after a wakeup with nothing queued, just loops back to
			// the flag check.
			CrmCmdObj cmd = (CrmCmdObj) crmQ._dequeue();
			if (cmd != null)
				processcmd(cmd);
		}
		ilog.debug("CrmApiBuffer.run ended " + endApp);
		
		// Clearing the static instance lets getCrmApiBuff create a new worker after shutdown;
		// endApp is reset so that lookup is not refused.
		crmApi = null;
		cnctr = null;
		comQ = null;
		crmMsg = null;
		endApp = false;
		setActive(false);
    }


    /**
     * Outbound commands are handed to a send helper, which rewrites and forwards the same
     * CrmCmdObj; inbound messages are decoded and answered through rspQ.
     */
    private void processcmd(CrmCmdObj cmd) 
    {

    	crmapiMsg c;
		
		String swname = "CrmApiBuffer.processcmd ";
		ILogger log = ilog;
		log.debug(swname + "called. ");
		jcrmapiStackConfig jacb;
		SNA_SIGNON_INFO_T acb;

		CrmCmdObj crmrsp;

		cmd.getBbuf();
		switch (cmd.getCrmCmd()) 
		{
		// The socket must be registered with the communication thread before the signon request
		// goes out on it, so the register command is queued and the connector woken first.
		case CrmCmdConst.CRMCMD_STARTCRM:
			// notify the communication thread before signing on
			CrmCmdObj regcmd = new CrmCmdObj();
			regcmd.setCrmCmd(CrmCmdConst.CRMCMD_REGISTER_SOCK);
			log.debug(swname + "command = " + regcmd.getCrmCmd());
			regcmd.setSock(cmd.getSock());
			comQ._enqueue(regcmd);
			cnctr.wakeup();
			log.debug(swname + "processing start cmd.");
			acb = new SNA_SIGNON_INFO_T();
			// The millisecond clock is narrowed to int, so only its low 32 bits are kept.
			acb.start_time = (int) System.currentTimeMillis();
			acb.return_code = 0;
			acb.sysType = 0;
			acb.flag1 = 0;
			acb.group_id = cmd.getCrmParms().getCrmname();
			acb.applType = 2;
			acb.domainName = cmd.getCrmParms().getCrmname();
			acb.applName = cmd.getCrmParms().getCrmname();
			c = new crmapiMsg();
			c.snacrm_signon(0, acb);
			// The command serial is used as both the correlator and the request id, so replies can
			// be matched by either one.
			c.setReqCorr (cmd.getSerial());
			c.setReqid (cmd.getSerial ());
			sendRequest(cmd, c);
			break;

		case CrmCmdConst.CRMCMD_STARTLINK:
			// The local LU is used both as the stack's LU and as its parameter string.
			jacb = new jcrmapiStackConfig();
			jacb.stackref = cmd.getCrmLParms().getCrmname();
			jacb.lcllu = cmd.getCrmLParms().getLocallu();
			jacb.stacktype = "vtm28";
			jacb.localtpn = "*";
			jacb.stackparms = cmd.getCrmLParms().getLocallu();
			c = new crmapiMsg();
			c.snacrm_stackconfig(2345, jacb);
			c.setReqCorr (cmd.getSerial());
			c.setReqid (cmd.getSerial ());
			sendRequest(cmd, c);
			break;

		case CrmCmdConst.CRMCMD_STARTLINK2:
			sendlinkcfg(cmd);
			break;
			
		case CrmCmdConst.CRMCMD_STARTLINK3:
			sendstartup(cmd);
			break;

		// The socket is unregistered on the communication thread, then a BROADCAST carrying the
		// same socket goes back to the user as the reply; no signoff request is sent.
		case CrmCmdConst.CRMCMD_STOPCRM:
			log.debug (swname + "processing stop CRM cmd.");
			CrmCmdObj scmd = new CrmCmdObj();
			scmd.setCrmCmd(CrmCmdConst.CRMCMD_UNREGISTER_SOCK);
			
			// build signoff message as above and present to communication
			// thread
			scmd.setSock(cmd.getSock());
			comQ._enqueue(scmd);
			cnctr.wakeup();
			
			// generate response to AC
			scmd = new CrmCmdObj();
			scmd.setCrmCmd(CrmCmdConst.CRMCMD_BROADCAST);
			// the socket is the ID of the user request.
			scmd.setSock(cmd.getSock());
			sendResponse(scmd);
			break;

		case CrmCmdConst.CRMCMD_PREPARE:
				sendprepare (cmd);
		break;
		
		case CrmCmdConst.CRMCMD_COMMIT:
				sendcommit (cmd);
		break;
			
		case CrmCmdConst.CRMCMD_ROLLBACK:
			sendrollback (cmd);
		break;

		case CrmCmdConst.CRMCMD_EXEC:
			sendacall (cmd);
		break;
			
			
		// Only sets the flag; the loop ends after this command returns.
		case CrmCmdConst.CRMCMD_ENDTASK:
			endApp = true;
		break;

		case CrmCmdConst.CRMCMD_ERROR:
			sendResponse(cmd);// send as is
			break;

		case CrmCmdConst.CRMCMD_INBOUND_CRMAPI:
			log.debug(swname + "processing inbound cmd.");
			try 
			{
				// The whole buffer from index 0 up to its limit is copied, whatever its current
				// position; for a limit of 120, a 120-byte array goes to the crmapiMsg parser.
				int limit = cmd.getBbuf().limit();
				byte[] bb = new byte[limit];
				log.debug(swname + "position = " + cmd.getBbuf().position());
				log.debug(swname + "limit = " + cmd.getBbuf().limit());
				cmd.getBbuf().position(0);
				cmd.getBbuf().get(bb, 0, limit);
				
				c = new crmapiMsg(bb);
				if (bb == null)
					return;
				
				// Every inbound reply goes out as a response on the originating socket; the verb
				// handlers fill in the command code and serial.
				crmrsp = new CrmCmdObj();
				crmrsp.setResponse((byte) 1);
				crmrsp.setSock(cmd.getSock());
			
				switch (c.getVerb()) {
				case 1:
					log.debug(swname + "signon response");
					signonResponse(crmrsp, c);
				break;

				case 2:
					log.debug ("startup");
					startupResponse (crmrsp, c);
				break;
			
				case 3:
					log.debug(swname + "stack config");
					stackConfigResponse(crmrsp, c);
				break;

				case 4:
					log.debug(swname + "link config");
					linkConfigResponse(crmrsp, c);
				break;

				case 34:
					log.debug ("link status");
					linkStatus (crmrsp, c);
				break;
			
				// This verb is logged as abort and produces no user response.
				case 11:
					log.error("CrmApiBuffer.processcmd: abort");
					return;
			
				case 22:
					log.debug(swname + "ready received");
					
					crmrsp.setCrmCmd(CrmCmdConst.CRMCMD_READY);
					crmrsp.setSerial(c.getReqid());
					crmrsp.setCrmXid(c.getTXContext());
					log.debug(c.forDisplay());
					sendResponse(crmrsp);
				break;
			
				case 15:
					log.debug(swname + "forget received");
					
					crmrsp.setCrmCmd(CrmCmdConst.CRMCMD_FORGET);
					crmrsp.setSerial(c.getReqid());
					crmrsp.setCrmXid(c.getTXContext());
					log.debug(c.forDisplay());
					sendResponse (crmrsp);
				break;
				case 32:
					log.debug(swname + "acall done");
					// The user data is copied into a new buffer sized exactly to its length and
					// returned as an EXEC response under the request id.
					bb = c.getUserData();
					log.debug(bb.toString());
					crmrsp.setCrmCmd(CrmCmdConst.CRMCMD_EXEC);
					crmrsp.setBbuf(ByteBuffer.allocate(bb.length));
					crmrsp.getBbuf().put(bb);
					crmrsp.setSerial(c.getReqid());
					log.debug(c.forDisplay());
					sendResponse (crmrsp);
				break;
			
					
				// Log data is dropped with no response sent.
				case 7:
					log.debug(swname + "logdata received");
					return;
			
				default:
					log.debug(swname + "Unrecognized verb ");
				break;
				}
				crmrsp = null;
			}
			catch (InvalidCrmapiMessageFormatException x)
			{
				log.debug ("exception caught " + x);
			}
		break;

		default:
			log.debug("CrmApiBuffer: unknown command " + cmd.getCrmCmd());
			break;
		}
    }
   
   
    /**
     * Prepare, commit and rollback send the same transaction message built from the command's XID
     * with an empty blob; only the short code passed to snacrm_tx_msg differs.
     */
    private void sendprepare(CrmCmdObj cmd)
	{
    	String swname = "CrmApiBuffer.sendprepare ";
    	ilog.debug(swname + "started.");
    	SNA_TRAN_INFO arg = new SNA_TRAN_INFO ();
    	arg.setTctxt (cmd.getCrmXid());
    	arg.setBlobLen (0);
    	arg.setBlob (null);
    	crmapiMsg c = new crmapiMsg();
    	c.snacrm_tx_msg (arg, (short) 18);
    	sendRequest(cmd, c);
	}
   
    private void sendcommit(CrmCmdObj cmd)
	{
    	String swname = "CrmApiBuffer.sendcommit ";
    	ilog.debug(swname + "started.");
    	SNA_TRAN_INFO arg = new SNA_TRAN_INFO ();
    	arg.setTctxt (cmd.getCrmXid());
    	arg.setBlobLen (0);
    	arg.setBlob (null);
    	crmapiMsg c = new crmapiMsg();
    	c.snacrm_tx_msg (arg, (short) 20);
    	sendRequest(cmd, c);
	}

    /**
     * The copy is taken first because sendRequest relabels cmd as SEND and overwrites its buffer;
     * the copy keeps the original command code, socket, thread queue and XID.
     */
    private void sendrollback(CrmCmdObj cmd)
	{
    	String swname = "CrmApiBuffer.sendrollback ";
    	ilog.debug(swname + "started.");
    	CrmCmdObj rspcmd = new CrmCmdObj();
		rspcmd.setCrmCmd(cmd.getCrmCmd());
		rspcmd.setSock(cmd.getSock());
		rspcmd.setTque(cmd.getTque());
		rspcmd.setCrmXid (cmd.getCrmXid());

    	SNA_TRAN_INFO arg = new SNA_TRAN_INFO ();
    	arg.setTctxt (cmd.getCrmXid());
    	arg.setBlobLen (0);
    	arg.setBlob (null);
    	crmapiMsg c = new crmapiMsg();
    	c.snacrm_tx_msg (arg, (short) 16);
    	sendRequest(cmd, c);
		
		// hand the response straight back to the waiting user thread
		ThreadQueue thq = ThreadQueue.findthread (rspcmd);
		// wake user thread 
		thq.getQueue()._enqueue(rspcmd);
		thq.remove();
	}

    /**
     * The call request is built from the user's request fields: the outbound data length comes
     * from the carea array, and the reply size limit comes from getCalen.
     */
    private void sendacall (CrmCmdObj cmd)
    {
    	String swname = "CrmApiBuffer.sendacall ";
    	ilog.debug(swname + "started.");
    	int reqid = cmd.getSerial();
    	SNA_ACTINFO_T action = new SNA_ACTINFO_T ();
    	SNA_SVCID_T svc = new SNA_SVCID_T();

    	action.password = cmd.getCrmReq().getPassword();
    	action.rprinname = cmd.getCrmReq().getUserid();
    	action.maxresplen = cmd.getCrmReq().getCalen();
    	action.sendlen = cmd.getCrmReq().getCarea().length;
    	action.seqnum = 12340;
    	action.outdata = cmd.getCrmReq().getCarea();
    	
    	svc.svcReqCorr = cmd.getSerial();
    	svc.codepage = 0;
    	svc.synclvl = cmd.getCrmReq().getSynclvl();
    	svc.conv = 1;
    	svc.func = cmd.getCrmReq().getFunc();
    	svc.api = 1;
    	svc.tctxt = cmd.getCrmReq().getCrmXid();
    	svc.linkref = cmd.getCrmLParms().getLinkname();
    	svc.resource = cmd.getCrmReq().getResource();
    	svc.ttype = 1;
    	// Any function other than Crmapi.CICS is sent with the FILE transaction code.
    	if (cmd.getCrmReq().getFunc() == Crmapi.CICS)
    		svc.trancode = "CICS";
    	else
    		svc.trancode = "FILE";
    	
    	crmapiMsg c = new crmapiMsg();
    	c.snacrm_acall (reqid, action, svc);
    	sendRequest(cmd, c);
    }
    
    /**
     * Link status changes are sent as a BROADCAST with the new state; a state other than up,
     * pending or down leaves the status unset.
     */
    private void linkStatus (CrmCmdObj crmrsp, crmapiMsg c)
    {
		SNA_LINK_STATUS stat = c.snacrm_linkstatus_rcv();
		
		String swname = "CrmApiBuffer.linkStatus ";
		ilog.debug(swname + "Status of link " + stat.getLinkref() + " is now: " + stat.getNewStateText()); 
	
		crmrsp.setCrmCmd (CrmCmdConst.CRMCMD_BROADCAST);
		crmrsp.setResponse ((byte) 1);
		crmrsp.setCrmParms (new CrmParms());
		crmrsp.setCrmLParms(new CrmLinkParms());
		crmrsp.getCrmLParms().setLinkname (stat.getLinkref());
		if (stat.getNewState() == SNA_LINK_STATUS.SNACRM_LINK_UP)
			crmrsp.getCrmLParms().setStatus(CrmStatus.CRMLINKSTATUS_STARTED);
		if (stat.getNewState() == SNA_LINK_STATUS.SNACRM_LINK_PENDING)
			crmrsp.getCrmLParms().setStatus(CrmStatus.CRMLINKSTATUS_STARTING);
		if (stat.getNewState() == SNA_LINK_STATUS.SNACRM_LINK_DOWN)
			crmrsp.getCrmLParms().setStatus(CrmStatus.CRMLINKSTATUS_DOWN);		
		// The correlator is preferred as the serial, and the request id is used only when the
		// correlator is 0; the startup, link config and stack config replies use the same rule.
		crmrsp.setSerial (c.getReqCorr());
		if (crmrsp.getSerial() == 0)
			crmrsp.setSerial (c.getReqid());
		sendResponse(crmrsp);
    }
    
	/**
	 * Tagged STARTLINK3 so the user can tell that the last step of link setup has been answered.
	 */
	private void startupResponse (CrmCmdObj crmrsp, crmapiMsg c)
	{
		crmrsp.setCrmCmd(CrmCmdConst.CRMCMD_STARTLINK3);
		crmrsp.setResponse((byte) 1);
		crmrsp.setSerial (c.getReqCorr());
		if (crmrsp.getSerial() == 0)
			crmrsp.setSerial (c.getReqid());
		sendResponse(crmrsp);
	}

	private void linkConfigResponse (CrmCmdObj crmrsp, crmapiMsg c)
	{
		String swname = "CrmApiBuffer.linkConfigResponse ";
		ilog.debug(swname + "called. ");
    	jcrmapiLinkConfig link = new jcrmapiLinkConfig();
    	// A negative return means decoding failed; the reply is then dropped and the user gets no
    	// STARTLINK2 response.
    	if (c.snacrm_linkconfig_rcv(link) < 0)
    	{
    		ilog.error (swname + "Failure receiving link config response");
    		return;
    	}
    	ilog.debug ("Linkconfig returns");     
    	ilog.debug (String.valueOf (link.rdomname));
    	ilog.debug (String.valueOf (link.lclsysid));
    	ilog.debug (String.valueOf (link.remsysid));
    	ilog.debug (String.valueOf (link.stackref));
    	ilog.debug (String.valueOf (link.linkref));
    	ilog.debug (String.valueOf (link.remlu));
    	ilog.debug (String.valueOf (link.mode));
    	ilog.debug (String.valueOf (link.sectype));
    	ilog.debug (String.valueOf (link.start_type));
    	ilog.debug (String.valueOf (link.maxsess));
    	ilog.debug (String.valueOf (link.minwin));
    	ilog.debug (String.valueOf (link.maxsync));
    	ilog.debug (String.valueOf (link.timeout));    

		// The received link config is echoed back under STARTLINK2, carrying the session and
		// timeout settings the remote side returned.
		crmrsp.setCrmCmd(CrmCmdConst.CRMCMD_STARTLINK2);
		crmrsp.setResponse((byte) 1);
		crmrsp.setCrmLParms(new CrmLinkParms());
		crmrsp.getCrmLParms().setApplid(link.rdomname);
		crmrsp.getCrmLParms().setCrmname(link.lclsysid);
		crmrsp.getCrmLParms().setMaxsess(link.maxsess);
		crmrsp.getCrmLParms().setMaxsync(link.maxsync);
		crmrsp.getCrmLParms().setMinwin(link.minwin);
		crmrsp.getCrmLParms().setSectype(link.sectype);
		crmrsp.getCrmLParms().setTimeout(link.timeout);
		crmrsp.getCrmLParms().setApplid(link.rdomname);
		crmrsp.setSerial (c.getReqCorr());
		if (crmrsp.getSerial() == 0)
			crmrsp.setSerial (c.getReqid());
		sendResponse(crmrsp);

	}
	
	private void sendstartup (CrmCmdObj cmd)
	{
		String swname = "CrmApiBuffer.Sendstartup ";
		ilog.debug(swname + "started. ");
		crmapiMsg c = new crmapiMsg();
		c.setReqCorr (cmd.getSerial());
		c.setReqid (cmd.getSerial ());
		c.snacrm_startup();
		sendRequest(cmd, c);
	}
	
	/**
	 * Only queues the response; delivery to the waiting user is done by whoever drains rspQ.
	 */
	public void sendResponse(CrmCmdObj cmd)
	{
		String swname = "CrmApiBuffer.Sendresponse ";
		ilog.debug(swname + "called. ");
		rspQ._enqueue(cmd);
	}

	public void sendRequest(CrmCmdObj cmd, crmapiMsg c)
	/*
	 * This method serialises a crmapiMsg into the command's buffer and
	 * hands it to the communication thread.
	 */
	{
		String swname = "CrmApiBuffer.Sendrequest ";
		ilog.debug(swname + "called. ");

		ilog.debug("DEVTRACE: cmd " + cmd);
		ilog.debug("DEVTRACE: c " + c);
		ByteBuffer bbb = cmd.getBbuf();
		ilog.debug("DEVTRACE:  buffer capacity" + bbb.capacity());
		ilog.debug("DEVTRACE: byte array length" + c.toByteArray().length);
		ilog.debug("DEVTRACE: byte array" + c);
		
		// The command's existing buffer is reused, so it must be large enough for the serialised
		// message, or put throws BufferOverflowException.
		cmd.getBbuf().clear();
		cmd.getBbuf().position(0);
		cmd.getBbuf().put(c.toByteArray());
		// Position is rewound to 0 and the limit set to the message size, so the reader sees
		// exactly the message bytes.
		cmd.getBbuf().position(0);
		ilog.debug(cmd.getBbuf().toString());
		cmd.getBbuf().limit(c.sizeOf());
		// The command is relabelled SEND, so the communication thread treats it as outbound data
		// whatever the user's original command was.
		cmd.setCrmCmd(CrmCmdConst.CRMCMD_SEND);
		comQ._enqueue(cmd);
		cnctr.wakeup();
	}


    

    /**
     * Synchronized on the instance, but it reads the static flag that stopthread and release write
     * without locking.
     */
    public synchronized boolean isEndApp(){
	return endApp;
    }

    public synchronized void setEndApp(boolean endApp){
	CrmApiBuffer.endApp = endApp;
    }

    public ByteQueue getCrmQ(){
	return crmQ;
    }
    
     private void signonResponse (CrmCmdObj rspcmd, crmapiMsg c)
	{
		ilog.debug("signonResponse");
		SNA_SIGNON_INFO_T partner = new SNA_SIGNON_INFO_T();
		// A decoding failure is only logged; the response still goes out, filled from the partner
		// fields as they stand.
		if (c.snacrm_signon_rcv(partner) < 0)
		{
			ilog.debug("Failure receiving signon response");
		}
		rspcmd.setRcode(partner.return_code);
		rspcmd.setCrmCmd(CrmCmdConst.CRMCMD_STARTCRM);
		rspcmd.setResponse((byte) 1);
		rspcmd.setCrmLParms (new CrmLinkParms());
		rspcmd.setCrmParms (new CrmParms());
		
		rspcmd.getCrmLParms().setApplid(partner.applName);
		rspcmd.getCrmLParms().setCrmname(partner.group_id);
		rspcmd.getCrmParms().setCrmname (partner.group_id);
		rspcmd.setSerial (c.getReqCorr());
		// This second call replaces the serial just set from the correlator, so the reply carries
		// the request id.
		rspcmd.setSerial (c.getReqid());
		
		ilog.debug("response = " + partner.return_code);
		// A return code of -1 is logged as a rejected signon; the response is sent either way,
		// with the code in rcode.
		if (partner.return_code == -1)
		{
			ilog.error (partner.group_id + " signon requested rejected");
		}
		else
		{
			ilog.debug (partner.group_id + " signon successful");
		}
		sendResponse(rspcmd);

	}

	/**
	 * Link config fields come straight from the user's link parameters, and the remote application
	 * id is used both as the remote domain name and as the remote LU.
	 */
	private void sendlinkcfg (CrmCmdObj cmd)
	{
		jcrmapiLinkConfig acb = new jcrmapiLinkConfig();
		acb.rdomname = cmd.getCrmLParms().getApplid();
		acb.start_type = 0;
		acb.lclsysid = cmd.getCrmLParms().getLocalSysId();
		acb.remsysid = cmd.getCrmLParms().getRemoteSysId();
		acb.stackref = cmd.getCrmLParms().getCrmname();
		acb.linkref = cmd.getCrmLParms().getLinkname();
		acb.remlu = cmd.getCrmLParms().getApplid();
		acb.mode = cmd.getCrmLParms().getLogmode();
		acb.maxsess = cmd.getCrmLParms().getMaxsess();
		acb.minwin = cmd.getCrmLParms().getMinwin();
		acb.maxsync = cmd.getCrmLParms().getMaxsync();
		acb.sectype = cmd.getCrmLParms().getSectype();
		acb.timeout = cmd.getCrmLParms().getTimeout();
		
		crmapiMsg c = new crmapiMsg();
		c.setReqCorr (cmd.getSerial());
		c.setReqid (cmd.getSerial ());
		c.snacrm_linkconfig (cmd.getSerial(), acb);
		sendRequest(cmd, c);
	}
	

	/**
	 * Only the local LU from the stack config reply is returned to the user under STARTLINK; a
	 * decoding failure is logged, but the reply is still sent.
	 */
	private void stackConfigResponse(CrmCmdObj crmrsp, crmapiMsg c) 
	{
		jcrmapiStackConfig stack = new jcrmapiStackConfig();

		if (c.snacrm_stackconfig_rcv(stack) < 0) 
		{
			ilog.error("Failure receiving stack config response");
		}
		ilog.debug("stack lcllu = " + stack.lcllu);
		ilog.debug("stack tpn = " + stack.localtpn);
		ilog.debug("stack ref = " + stack.stackref);
		ilog.debug("stack type = " + stack.stacktype);
		ilog.debug("stack parms = " + stack.stackparms);
		ilog.debug("crmapi parms = " + c.getParm());
	
		crmrsp.setCrmLParms(new CrmLinkParms());
		crmrsp.setCrmCmd(CrmCmdConst.CRMCMD_STARTLINK);
		crmrsp.getCrmLParms().setLocallu(stack.lcllu);
		crmrsp.setSerial (c.getReqCorr());
		if (crmrsp.getSerial() == 0)
			crmrsp.setSerial (c.getReqid());
		sendResponse(crmrsp);
	}
	
	/**
	 * @return the active
	 */
	public boolean isActive() 
	{
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) 
	{
		this.active = active;
	}

	/**
	 * Signals the processing loop to stop and queues a shutdown command
	 * to wake it.
	 */
	public void release()
	{	
		// Setting the flag alone would not wake a thread blocked in waitforwork, so an ENDTASK
		// item is queued as well.
		endApp = true;
		CrmCmdObj cobj = new CrmCmdObj();
		cobj.setCrmCmd(CrmCmdConst.CRMCMD_ENDTASK);
		crmQ._enqueue(cobj);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("CrmApiBuffer");
		buff.append("[");
		buff.append(hashCode());
		buff.append("]");
		buff.append(" active = ");
		buff.append(active);
		buff.append(" endapp = ");
		buff.append(endApp);
		
		return buff.toString();
	}
	
	
}
