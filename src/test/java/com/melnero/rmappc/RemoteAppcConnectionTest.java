/*
 * Tests RemoteAppcConnection against a CrmServer on a free local port: plain calls, XA commit and
 * rollback, a rejected sign-on, and the gateway's handling of socket errors and stray data.
 * Connection settings and requests are built from string maps under the keys shown. Expected
 * outputs come from CrmapiTest.reply, and each test closes its CrmServer in finally.
 */
package com.melnero.rmappc;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import com.melnero.rmappc.common.ByteQueue;
import com.melnero.rmappc.connector.Connector;
import com.melnero.rmappc.crm.CrmCmdConst;
import com.melnero.rmappc.crm.CrmCmdObj;
import com.melnero.rmappc.crmapi.CrmServer;
import com.melnero.rmappc.crmapi.CrmapiTest;
import com.melnero.rmappc.crmcmd.CrmMessageHandler;
import com.melnero.rmappc.crmcmd.ThreadQueue;
import com.melnero.stubs.ContainerServices;

public class RemoteAppcConnectionTest {

    /** A CRM stand-in on a port above 32767. */
    static CrmServer crm(boolean rejectSignOn) throws Exception {
        // Tries ports from 40000 upward, skipping any that are already taken, until one binds.
        for (int port = 40000;; port++) {
            try {
                return new CrmServer(rejectSignOn, port);
            } catch (BindException taken) {
            }
        }
    }

    static RemoteAppcConnectionParms parms(int port) {
        HashMap m = new HashMap();
        m.put("rmappccrname", "CRM1");
        m.put("rmappchost", "127.0.0.1");
        m.put("rmappcport", String.valueOf(port));
        m.put("rmappclinkname", "LNK1");
        m.put("rmappcminwins", "2");
        m.put("rmappcmaxsess", "4");
        m.put("rmappclu", "HOSTLU");
        m.put("rmappclogmode", "PARALLEL");
        m.put("rmappclocallu", "LOCLU");
        m.put("rmappclocalsysid", "LSYS");
        m.put("rmappcremotesysid", "RSYS");
        m.put("rmappcsectype", "LOCAL");
        return new RemoteAppcConnectionParms(m);
    }

    static RemoteAppcConnectionRequest request(String program, String data, int function) {
        HashMap m = new HashMap();
        m.put("rmappcTpname", program);
        m.put("rmappcData", data);
        // The declared length is always "100", whatever the data.
        m.put("rmappcDataLength", "100");
        m.put("rmappcFunction", String.valueOf(function));
        return new RemoteAppcConnectionRequest(m);
    }

    /** An Xid that hands out a fresh copy of its ids on every call, as transaction managers may. */
    static Xid xid(final int n) {
        // Returns new arrays on every call, so the resource must compare ids by content. n goes
        // into the third byte, so xid(0) twice is the same transaction while xid(10) is a
        // different one.
        return new Xid() {
            public int getFormatId() {
                return 1;
            }

            public byte[] getGlobalTransactionId() {
                return new byte[] { 7, 7, (byte) n };
            }

            public byte[] getBranchQualifier() {
                return new byte[] { 1 };
            }
        };
    }

    /** A transaction that is committed or rolled back is forgotten. */
    static void assertUnknown(XAResource xa, Xid xid, boolean commit) {
        try {
            // Succeeds only if the call fails with XAER_NOTA; success or any other code fails the
            // test.
            if (commit)
                xa.commit(xid, false);
            else
                xa.rollback(xid);
            fail("ended transaction still known");
        } catch (XAException e) {
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
    }

    @Test
    public void callsAndTransactions() throws Exception {
        CrmServer crm = crm(false);
        try {
            RemoteAppcConnectionParms parms = parms(crm.getPort());
            assertEquals("LSYS", parms.getLinkParms().getLocalSysId());
            // Three rounds of open, call and close check that a closed connection can be opened
            // again against the same CRM.
            for (int run = 0; run < 3; run++) {
                RemoteAppcConnection conn = RemoteAppcConnection.getConnection(parms, new ContainerServices());
                assertArrayEquals(CrmapiTest.reply("CICSPROG", "HELLO"), conn.execute(request("CICSPROG", "HELLO", 1)).getOutputBytes());
                assertArrayEquals(CrmapiTest.reply("IMSTRAN", "ORDER 42"), conn.execute(request("IMSTRAN", "ORDER 42", 2)).getOutputBytes());
                // a call that fails at the host comes back, and the connection goes on calling
                assertEquals(0, conn.execute(request("FAIL", "X", 1)).getOutputBytes().length);
                assertArrayEquals(CrmapiTest.reply("CICSPROG", "AFTER"), conn.execute(request("CICSPROG", "AFTER", 1)).getOutputBytes());

                XAResource xa = conn.getXAResource();
                xa.start(xid(run), XAResource.TMNOFLAGS);
                assertArrayEquals(CrmapiTest.reply("CICSPROG", "IN TX"), conn.execute(request("CICSPROG", "IN TX", 1)).getOutputBytes());
                xa.end(xid(run), XAResource.TMSUCCESS);
                // The full sequence is start, call, end, prepare (which must answer XA_OK), then
                // commit.
                assertEquals(XAResource.XA_OK, xa.prepare(xid(run)));
                xa.commit(xid(run), false);
                assertUnknown(xa, xid(run), true);

                // Adding 10 keeps the rolled-back ids (10 to 12) apart from the committed ones (0
                // to 2) over all three rounds.
                xa.start(xid(run + 10), XAResource.TMNOFLAGS);
                conn.execute(request("CICSPROG", "UNDONE", 1));
                xa.end(xid(run + 10), XAResource.TMSUCCESS);
                xa.rollback(xid(run + 10));
                assertUnknown(xa, xid(run + 10), false);
                conn.close();
            }
        } finally {
            crm.close();
        }
    }

    @Test
    public void rejectedSignOn() throws Exception {
        CrmServer crm = crm(true);
        try {
            RemoteAppcConnection.getConnection(parms(crm.getPort()), new ContainerServices());
            fail("rejected sign-on accepted");
        } catch (RemoteAppcConnectionException e) {
            // The exception message must contain "Sign on request rejected".
            assertTrue(e.getMessage(), e.getMessage().contains("Sign on request rejected"));
        } finally {
            crm.close();
        }
    }

    static void awaitWork(ByteQueue q) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 seconds, before asserting.
        for (int i = 0; i < 50 && q.isEmpty(); i++)
            Thread.sleep(100);
        assertFalse("no message", q.isEmpty());
    }

    /**
     * A hang fails the test after 60000 ms.
     */
    @Test(timeout = 60000)
    public void gatewayFaults() throws Exception {
        CrmServer crm = crm(false);
        try {
            RemoteAppcConnectionParms parms = parms(crm.getPort());
            ContainerServices services = new ContainerServices();
            RemoteAppcConnection conn = RemoteAppcConnection.getConnection(parms, services);

            // closing a CRM that is not open does nothing
            RemoteAppcConnectionParms other = parms(crm.getPort());
            // Renamed to a CRM that was never opened, so closeCrm has nothing to close and must
            // return quietly.
            other.getCrmParms().setCrmname("CRM9");
            RemoteAppcConnection.getCrmGwy().closeCrm(other.getCrmParms());

            // an error on a socket reaches every thread waiting on it
            SocketChannel lost = SocketChannel.open();
            ByteQueue first = new ByteQueue(), second = new ByteQueue();
            new ThreadQueue(1, -1, first, lost).add();
            // Two threads, 1 and 2, wait on the same channel, each with its own queue. The error
            // command for that channel must put work on both.
            new ThreadQueue(2, -1, second, lost).add();
            CrmCmdObj error = new CrmCmdObj();
            error.setCrmCmd(CrmCmdConst.CRMCMD_ERROR);
            error.setSock(lost);
            CrmMessageHandler.getCrmMsgH(services.getLogger()).getrespQ()._enqueue(error);
            awaitWork(first);
            awaitWork(second);

            // a socket registered by a caller can take data
            ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
            SocketChannel caller = SocketChannel.open(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
            caller.configureBlocking(false);
            Socket peer = server.accept();
            Connector.getConnector(services.getLogger()).registerChannel(caller);
            OutputStream out = peer.getOutputStream();
            // Twelve bytes arrive from the peer end of the registered channel.
            out.write(new byte[] { 0, 0, 0, 12, 1, 2, 3, 4, 5, 6, 7, 8 });
            out.flush();
            // Gives the connector time to read them before the next call.
            Thread.sleep(500);

            // and the gateway goes on calling
            assertArrayEquals(CrmapiTest.reply("CICSPROG", "STILL"), conn.execute(request("CICSPROG", "STILL", 1)).getOutputBytes());
            peer.close();
            server.close();
            conn.close();
        } finally {
            crm.close();
        }
    }
}
