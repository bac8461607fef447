package com.melnero.rmappc;

import static org.junit.Assert.*;

import java.net.BindException;
import java.util.HashMap;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import com.melnero.rmappc.crmapi.CrmServer;
import com.melnero.rmappc.crmapi.CrmapiTest;
import com.melnero.stubs.ContainerServices;

public class RemoteAppcConnectionTest {

    /** A CRM stand-in on a port above 32767. */
    static CrmServer crm(boolean rejectSignOn) throws Exception {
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
        m.put("rmappcDataLength", "100");
        m.put("rmappcFunction", String.valueOf(function));
        return new RemoteAppcConnectionRequest(m);
    }

    /** An Xid that hands out a fresh copy of its ids on every call, as transaction managers may. */
    static Xid xid(final int n) {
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

    @Test
    public void callsAndTransactions() throws Exception {
        CrmServer crm = crm(false);
        try {
            RemoteAppcConnectionParms parms = parms(crm.getPort());
            assertEquals("LSYS", parms.getLinkParms().getLocalSysId());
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
                assertEquals(XAResource.XA_OK, xa.prepare(xid(run)));
                xa.commit(xid(run), false);

                xa.start(xid(run + 10), XAResource.TMNOFLAGS);
                conn.execute(request("CICSPROG", "UNDONE", 1));
                xa.end(xid(run + 10), XAResource.TMSUCCESS);
                xa.rollback(xid(run + 10));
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
            assertTrue(e.getMessage(), e.getMessage().contains("Sign on request rejected"));
        } finally {
            crm.close();
        }
    }
}
