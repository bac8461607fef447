package com.melnero.rmappc.crmcmd;

import com.cydetia.common.ILogger;
import com.cydetia.common.work.IWork;
import com.melnero.rmappc.common.ByteQueue;
import com.melnero.rmappc.crm.CrmCmdConst;
import com.melnero.rmappc.crm.CrmCmdObj;

import java.util.Iterator;

/**
 * CRM Message Handler
 * Routes messages received from the CRM to the appropriate worker thread
 *
 */
public class CrmMessageHandler implements IWork {
    /**
     * Static, and shared with getCrmMsgH: while it is true, no instance is handed out and run
     * leaves its loop.
     */
    private static boolean endapp = false;
    private static CrmMessageHandler crmMsg;
    private ByteQueue rspQ;
    private ILogger ilog;
    private boolean active = false;

    /**
     * Get a singleton instance of the CRM message handler.
     *
     * @param ilog The ILogger to use for logging activity
     */
    public synchronized static CrmMessageHandler getCrmMsgH(ILogger ilog) {
        // A stop request blocks new instances until run finishes and clears the flag again.
        if (endapp) {
            throw new IllegalStateException("CrmMsg can not start during shutdown");
        }

        if (crmMsg == null) {
            crmMsg = new CrmMessageHandler(ilog);
        }
        return crmMsg;
    }

    /**
     * Stop the CrmMessageHandler thread
     */
    public synchronized void stopthread() {
        endapp = true;
    }

    /**
     * Run the CRM Message Handler thread
     * This waits for and dispatches messages received from the CRM Client.
     */
    public void run() {
        ilog.debug("CrmMessageHandler.run Started");
        CrmCmdObj cmd;
        ThreadQueue thq;

        // Cleared on entry so that a flag left over from an earlier stop does not end this run at
        // once.
        endapp = false;
        setActive(true);
        while (!endapp) {
            // The thread waits only when the queue is empty. A null dequeue is skipped and the
            // loop checks again.
            if (rspQ.size() == 0)
                rspQ.waitforwork();
            else {
                cmd = (CrmCmdObj) rspQ._dequeue();
                if (cmd != null) {
                    ilog.debug("CrmMessageHandler received message for thread " + cmd.getSerial() + " sock " + cmd.getSock().hashCode());
                    switch (cmd.getCrmCmd()) {
                        // Broadcast and error messages go to every registered queue on the same
                        // socket channel, not to a single thread.
                        case CrmCmdConst.CRMCMD_BROADCAST :
                        case CrmCmdConst.CRMCMD_ERROR :
                            broadcasterror(cmd);
                            break;
                        // This is the marker queued by release. It wakes a thread waiting on the
                        // empty queue so that the loop can end.
                        case CrmCmdConst.CRMCMD_ENDTASK :
                            endapp = true;
                            break;
                        default :
                            thq = ThreadQueue.findthread(cmd);
                            // A response (1) with no registered queue is dropped, because a queue
                            // is unregistered as soon as it has been given one message.
                            if (thq == null && cmd.getResponse() == 1) {
                                ilog.debug("CrmMessageHandler: Discarding Late Message");
                            } else {
                                if (thq == null && cmd.getResponse() == 0) {
                                    ilog.debug("CrmMessageHandler: Inbound request");
                                    processinbound(cmd);
                                } else
                                    routemessage(thq, cmd);
                            }
                    }
                }
            }
        }
        ilog.debug("CrmMessageHandler.run ended");
        // Clearing the singleton lets the next getCrmMsgH build a new handler with a new queue.
        crmMsg = null;
        endapp = false;
        setActive(false);
    }

    /**
     * Queue message received from CRM to appropriate worker thread
     * This can be a response to a request,  or an asynchronous
     * server initiated request.
     * @param thq myThreadQueue
     * @param cmd  CrmCmdObj
     */
    private synchronized void routemessage(ThreadQueue thq, CrmCmdObj cmd) {
        // Each registration receives exactly one message. The worker must call add again to
        // receive another.
        thq.getQueue()._enqueue(cmd);
        thq.remove();
    }

    /**
     * Broadcast CRM error to all worker threads
     * This does not drive the message to a particulare thread
     *
     * @param cmd CrmCmdObj
     */
    private synchronized void broadcasterror(CrmCmdObj cmd) {
        // Holds the same lock as add, remove and findthread, so registrations cannot change while
        // the error is being delivered.
        synchronized (ThreadQueue.class) {
            Iterator it = ThreadQueue.getIterator();
            ilog.debug("CrmMessageHandler.broadcasterror broadcasting error message");
            while (it.hasNext()) {
                ThreadQueue tq = (ThreadQueue) it.next();
                // Reference comparison: only queues bound to this exact SocketChannel object
                // receive the error.
                if (tq.getSock() == cmd.getSock())
                    routemessage(tq, cmd);
            }
        }
    }

    /**
     * Process an inbound message
     * TODO:  Process an inbound request from the CRM Server
     *
     * @param cmd CrmCmdObj
     */
    private void processinbound(CrmCmdObj cmd) {
    // TODO: Process inbound requests from CRM
        ilog.debug("Inbound request not yet supported");
    }

    /**
     * CrmMessageHandler Private Constructor
     *
     * @param ilog ILogger
     */
    private CrmMessageHandler(ILogger ilog) {
        ilog.debug("CrmMessageHandler Instantiated");
        this.ilog = ilog;
        endapp = false;
        rspQ = new ByteQueue();
    }

    public ByteQueue getrespQ() {
        return rspQ;
    }

    /**
     * Setting the flag alone would leave a waiting thread blocked; the queued marker wakes it.
     */
    public void release() {
        endapp = true;
        CrmCmdObj cobj = new CrmCmdObj();
        cobj.setCrmCmd(CrmCmdConst.CRMCMD_ENDTASK);
        rspQ._enqueue(cobj);
    }

    public String toString() {
        return "CrmMessageHandler[" + hashCode() + "] active = " + active + " endapp = " + endapp;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
