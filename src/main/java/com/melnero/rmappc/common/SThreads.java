/*
 * Keeps one process-wide instance that runs three long-lived workers on the container's work
 * manager: a message handler, a connector and an API buffer. getSThreads creates the instance
 * lazily. startthreads schedules the workers and polls until all are active. stopThreads releases
 * each worker and polls until none is active, then clears the singleton so the next getSThreads
 * builds a new instance.
 */
package com.melnero.rmappc.common;

import com.cydetia.common.IContainerServices;
import com.cydetia.common.ILogger;
import com.cydetia.common.work.IWorkManager;
import com.cydetia.common.work.WorkException;
import com.melnero.rmappc.connector.Connector;
import com.melnero.rmappc.crm.CrmException;
import com.melnero.rmappc.crmapi.CrmApiBuffer;
import com.melnero.rmappc.crmcmd.CrmMessageHandler;

public class SThreads {
        private ILogger ilog;
        private IWorkManager wm;
        private IContainerServices cs;

	private Connector cnector;
	private CrmApiBuffer crmBuf;
	private CrmMessageHandler crmMsg;

	/**
	 * Shared instance, guarded by the class lock in getSThreads and reset to null by stopThreads.
	 */
	private static SThreads sThr = null;

	private SThreads(IContainerServices containerService) {
	    cs = containerService;
	    ilog = cs.getLogger();
	    wm = cs.getWorkManager();
  	    ilog.debug(this + " created");

	}

	public static synchronized SThreads getSThreads(IContainerServices containerService) {

	    if (sThr == null) {
		sThr =new SThreads(containerService);
	    }
	    return sThr;

	}

	public synchronized void startthreads()	throws CrmException {

		crmMsg = CrmMessageHandler.getCrmMsgH(ilog);
		cnector = Connector.getConnector(ilog);
		crmBuf = CrmApiBuffer.getCrmApiBuff(ilog);

		ilog.debug("CrmMessageHandler Class = " +crmMsg+ ":" +crmMsg.hashCode());
		ilog.debug("CrmApiBuffer Class = " +crmBuf+ ":" +crmBuf.hashCode());
		ilog.debug("Connector Class = " +cnector+ ":"+cnector.hashCode());


		// A scheduling failure is only printed. The poll below then runs out and the start ends in
		// CrmException.
		try {
                	wm.scheduleWork(crmMsg);
                	wm.scheduleWork(cnector);
                	wm.scheduleWork(crmBuf);
        	} catch (WorkException e) {
                	e.printStackTrace();
        	}

		// Wait for workmanager threads to start and become active
		try	{
			// Checks once a second for up to 60 seconds, and returns as soon as all three workers
			// report active. wait releases this object's lock during each pause.
			for(int i =0;i<60;i++)	{
				wait(1000);
				if (crmMsg.isActive() &&
                         cnector.isActive() &&
                         crmBuf.isActive()) {

                       return;
				}
			}
		}
		catch (InterruptedException e) {
	    	ilog.debug("startthreads() wait unexpectedly interrupted");

	    	if (crmMsg.isActive() &&
                        cnector.isActive() &&
                        crmBuf.isActive()) {
				return;
			}
		}
		// Could not start all threads. Throw CRM Exception
		String status = "crmMsg: " + crmMsg.isActive() + " cnector: " +

        cnector.isActive() + " crmBuf: " + crmBuf.isActive();

		// The status string records each worker's state before stopThreads clears the fields and
		// the singleton.
		ilog.fatal("CrmAPIGateway failed to start threads "+ status);
		stopThreads();

		throw new CrmException("Error starting threads " + status);

	} // end start

	public synchronized void stopThreads()	{
	    ilog.debug("SThreads.stopThreads - Stopping cnector");
	    if (cnector != null) cnector.release();

	    ilog.debug("SThreads.stopThreads - Stopping CrmApi");
	    if (crmBuf != null) crmBuf.release();

	    ilog.debug("SThreads.stopThreads - Stopping crmMsg");
	    if (crmMsg != null) crmMsg.release();

	    // Wait for threads to complete release operation
            try {
            // The same one-minute poll, ending as soon as every worker is inactive or was never
            // obtained.
            for(int i =0;i<60;i++) {
                    wait(1000);
                    if ((crmMsg == null || !crmMsg.isActive()) &&
                        (crmBuf == null || !crmBuf.isActive()) &&
                        (cnector== null || !cnector.isActive())) {

                                return;
                    }
            }

        } catch (InterruptedException e) {
               ilog.debug("stopthreads() wait unexpectedly interrupted");
        } finally {
		// Runs in the finally block, so the fields and the singleton are cleared on every exit,
		// including the early return.
		cnector = null;
		crmBuf = null;
		crmMsg = null;
	    	sThr = null;
	    }
	}
}
