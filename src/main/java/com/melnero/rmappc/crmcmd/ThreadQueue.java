/*
 * Keeps a process-wide table of ThreadQueue entries, each tying a job serial, a transaction id, a
 * ByteQueue and a SocketChannel, so that incoming CRM commands can be matched back to the queue of
 * the thread waiting for them. Entries register themselves with add under a string key and leave
 * with remove, while findthread builds the same kind of key from a command. init must run before
 * any construction, because the constructor logs through the static logger.
 */
package com.melnero.rmappc.crmcmd;

import com.cydetia.common.ILogger;
import com.melnero.rmappc.common.ByteQueue;
import com.melnero.rmappc.crm.CrmCmdConst;
import com.melnero.rmappc.crm.CrmCmdObj;
import com.melnero.rmappc.crm.CrmException;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Thread Queue support routines
 *
 */
public class ThreadQueue {
    private int serial;
    /**
     * A txtId of -1 marks a plain request: the entry is then keyed "REQ" plus serial, otherwise
     * "TX" plus txtId.
     */
    private int txtId;
    private ByteQueue queue;
    private SocketChannel sock;
    private static ILogger ilog;

    /**
     * Shared by all instances; writes lock ThreadQueue.class, the same monitor the static
     * synchronized methods hold.
     */
    private static Hashtable queTab = new Hashtable();

    public static void init(ILogger l) {
        ilog = l;
    }

    public ThreadQueue(int jobSerial, int txId, ByteQueue que, SocketChannel cs)
            throws CrmException {

        ilog.debug("ThreadQueue.constructor entered");

        // A zero serial is rejected, while txId is not checked.
        if (jobSerial == 0)
            throw new CrmException("ThreadQueue: Serial Number missing");
        if (que == null)
            throw new CrmException("ThreadQueue: Queue object missing");
        if (cs == null)
            throw new CrmException("ThreadQueue: CrmSocket missing");

        ilog.debug("ThreadQueue.constructor ThreadQueue for serial ="
                + Integer.toString(jobSerial, 16) + " txtId ="
                + Integer.toString(txId, 16) + " queue=" + que.hashCode()
                + " sock=" + cs.hashCode() + " created");
        serial = jobSerial;
        queue = que;
        sock = cs;
        txtId = txId;
    }

    public synchronized ThreadQueue add() {
        // Example: serial 42 with txtId -1 gives "REQ42", and txtId 7 gives "TX7"; a second entry
        // with the same key replaces the first.
        String ts = (txtId == -1) ? "REQ" + String.valueOf(serial) : "TX"
                + String.valueOf(txtId);

        synchronized (ThreadQueue.class) {
            queTab.put(ts, this);
        }
        return this;
    }

    public synchronized void remove() {
        // The key is recomputed from the current fields, so the entry is found only if serial and
        // txtId are unchanged since add, and the two-argument remove leaves a different queue
        // under that key in place.
        String ts = (txtId == -1) ? "REQ" + String.valueOf(serial) : "TX"
                + String.valueOf(txtId);
        synchronized (ThreadQueue.class) {
            queTab.remove(ts, this);
        }
    }

    public synchronized static ThreadQueue findthread(CrmCmdObj cmd) {
        String ts;

        // transaction commands are keyed by transaction id, all others by serial
        switch (cmd.getCrmCmd()) {
            case CrmCmdConst.CRMCMD_ROLLBACK :
            case CrmCmdConst.CRMCMD_PREPARE :
            case CrmCmdConst.CRMCMD_READY :
            case CrmCmdConst.CRMCMD_FORGET :
                ts = "TX" + cmd.getCrmXid();
                break;
            default :
                ts = "REQ" + cmd.getSerial();
        }
        return (ThreadQueue) queTab.get(ts);
    }

    public synchronized static Iterator getIterator() {
        // a copy: the caller may remove queues while it iterates
        return new ArrayList(queTab.values()).iterator();
    }

    public int getSerial() {
        return serial;
    }

    public ByteQueue getQueue() {
        return queue;
    }

    public void setQueue(ByteQueue queue) {
        this.queue = queue;
    }

    public SocketChannel getSock() {
        return sock;
    }

    public void setSock(SocketChannel sock) {
        this.sock = sock;
    }

    public int getTxtId() {
        return txtId;
    }

    public void setTxtId(int txtId) {
        this.txtId = txtId;
    }
}
