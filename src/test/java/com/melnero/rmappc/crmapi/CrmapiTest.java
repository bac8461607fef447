/*
 * Tests the CRM API client and its shared manager against a CrmServer run inside the test, and
 * also the wire format of crmapiMsg. Each server is made with port 0, and the test reads the port
 * it listens on from getPort, so that port can be reused when a server is opened again. Every
 * expected reply is built by reply. The direct client needs open, signOn, stackConfig, linkConfig
 * and startUp before any call. A manager is shared per host and port; once a request for a
 * different link puts it in an illegal state, it leaves the static managers map.
 */
package com.melnero.rmappc.crmapi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.melnero.stubs.ConsoleLogger;

public class CrmapiTest {

    /** What the CRM stand-in answers a call with: the program name, then the input. */
    public static byte[] reply(String program, String input) throws Exception {
        // The two parts are encoded in the EBCDIC code page Cp037 one after the other, with no
        // separator or length between them; for example, PROG2 with IN gives the seven bytes of
        // PROG2IN.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(program.getBytes("Cp037"));
        b.write(input.getBytes("Cp037"));
        return b.toByteArray();
    }

    @Test
    public void crmapi() throws Exception {
        CrmServer crm = new CrmServer(false, 0);
        Crmapi api = new Crmapi("127.0.0.1", crm.getPort(), "CRM1");
        // The session, stack and link are set up in this order before any a_call; LNK1, named in
        // linkConfig, is the link that the calls below use.
        api.open();
        api.signOn("DOMAIN", "APPL");
        api.stackConfig("STACK1", "LOCLU");
        api.linkConfig("STACK1", "LNK1", "HOSTLU");
        api.startUp();
        // a reply longer than one read buffer
        String big = "X".repeat(3000);
        // The expected reply is 3005 bytes, 5 for PROG1 and 3000 of input, and it must come back
        // whole.
        assertArrayEquals(reply("PROG1", big), api.a_call("LNK1", big.getBytes("Cp037"), "PROG1", Crmapi.CICS));
        // This overload also takes a transaction number, 7, which prepare and commit then finish;
        // the reply has the same form as a call outside a transaction.
        assertArrayEquals(reply("PROG2", "IN"), api.a_call("LNK1", "IN".getBytes("Cp037"), "PROG2", 7, Crmapi.IMS));
        api.prepare(7);
        api.commit(7);
        // The rollback reply is padded text, hence the trim; the number is shown in hex, which for
        // 8 is simply 8.
        assertEquals("transaction 8 rolled back", api.rollback(8).trim());
        api.close();
        crm.close();
    }

    /** Puts the manager into its illegal state with a request for another link, and waits until it is removed. */
    static void drop(CrmapiManager m, int port, ConsoleLogger log) throws Exception {
        try {
            // The manager for this host and port already serves HOSTLU, so asking for OTHERLU must
            // throw IllegalStateException rather than hand back a manager.
            CrmapiManager.getManager("127.0.0.1", port, log, new CrmLink("OTHERLU"));
            fail("another link accepted");
        } catch (IllegalStateException e) {
        }
        // Removal may lag the exception, so the map is polled up to 100 times at 100 ms, about ten
        // seconds in all, before the final assert.
        for (int i = 0; i < 100 && CrmapiManager.managers.containsValue(m); i++)
            Thread.sleep(100);
        assertFalse(CrmapiManager.managers.containsValue(m));
    }

    @Test
    public void crmapiManager() throws Exception {
        CrmServer crm = new CrmServer(false, 0);
        ConsoleLogger log = new ConsoleLogger();
        CrmapiManager m = CrmapiManager.getManager("127.0.0.1", crm.getPort(), log, new CrmLink("HOSTLU"));
        // A second request with the same host, port and link must return the very same instance.
        assertSame(m, CrmapiManager.getManager("127.0.0.1", crm.getPort(), log, new CrmLink("HOSTLU")));
        assertArrayEquals(reply("PROG1", "HELLO"), m.a_call("HELLO".getBytes("Cp037"), "PROG1", Crmapi.CICS));

        // beginTransaction hands out the number that the transactional a_call, prepare and commit
        // all use.
        int tx = m.beginTransaction();
        assertArrayEquals(reply("PROG2", "ORDER"), m.a_call("ORDER".getBytes("Cp037"), "PROG2", tx, Crmapi.IMS));
        m.prepare(tx);
        m.commit(tx);
        tx = m.beginTransaction();
        // rollback reports the transaction number in hex; for example, tx 26 gives "transaction 1a
        // rolled back".
        assertEquals("transaction " + Integer.toHexString(tx) + " rolled back", m.rollback(tx, 1).trim());

        // a call that fails at the host is reported with its log message, and the manager goes on
        try {
            // The server answers program FAIL with an error, and the exception must carry the
            // host's log text; the next call checks that the connection still works.
            m.a_call("X".getBytes("Cp037"), "FAIL", Crmapi.CICS);
            fail("failed call accepted");
        } catch (UnexpectedCrmResponseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("program FAIL not found"));
        }
        assertArrayEquals(reply("PROG1", "NEXT"), m.a_call("NEXT".getBytes("Cp037"), "PROG1", Crmapi.CICS));

        // an illegal state closes the manager; it is shut down and a new one takes its place
        int port = crm.getPort();
        // After drop the map no longer holds m, so the next getManager builds a new manager, which
        // must work at once.
        drop(m, port, log);
        CrmapiManager again = CrmapiManager.getManager("127.0.0.1", port, log, new CrmLink("HOSTLU"));
        assertNotSame(m, again);
        assertArrayEquals(reply("PROG1", "AGAIN"), again.a_call("AGAIN".getBytes("Cp037"), "PROG1", Crmapi.CICS));

        // the same while the CRM is away: once it is back, a new manager works
        crm.close();
        // Dropping also works while the server is closed; the new server then binds the same port,
        // so the next manager reaches it.
        drop(again, port, log);
        crm = new CrmServer(false, port);
        CrmapiManager back = CrmapiManager.getManager("127.0.0.1", port, log, new CrmLink("HOSTLU"));
        assertNotSame(again, back);
        assertArrayEquals(reply("PROG1", "BACK"), back.a_call("BACK".getBytes("Cp037"), "PROG1", Crmapi.CICS));
        crm.close();
    }

    /**
     * Linear search for the first offset at which part occurs in b, or -1 if there is none; a part
     * longer than b gives -1 at once. Each position copies a slice in order to compare it.
     */
    static int indexOf(byte[] b, byte[] part) {
        for (int i = 0; i + part.length <= b.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(b, i, i + part.length), part))
                return i;
        return -1;
    }

    /**
     * Keeps only the first at bytes of b and expects parsing them to throw; at is 1 when indexOf
     * finds nothing (-1 + 2).
     */
    static void refusedCutAt(byte[] b, int at) {
        try {
            new crmapiMsg(Arrays.copyOf(b, at));
            fail("message cut at " + at + " accepted");
        } catch (InvalidCrmapiMessageFormatException expected) {
        }
    }

    @Test
    public void messageFormat() throws Exception {
        SNA_ACTINFO_T act = new SNA_ACTINFO_T();
        act.rprinname = "USER1";
        act.password = "SECRET1";
        act.outdata = "HELLO".getBytes("Cp037");
        act.sendlen = act.outdata.length;
        SNA_SVCID_T svc = new SNA_SVCID_T();
        svc.linkref = "LNK1";
        svc.resource = "PROG1";
        svc.trancode = "FILE";
        crmapiMsg call = new crmapiMsg();
        call.snacrm_acall(1, act, svc);
        // forDisplay is the printable form of the message, and it must not show the password.
        assertFalse(call.forDisplay(), call.forDisplay().contains("SECRET1"));
        byte[] b = call.toByteArray();
        // Serialising the message and parsing it back must give the user data unchanged.
        assertArrayEquals(act.outdata, new crmapiMsg(b).getUserData());
        // a message cut short in its service id or in its data is refused
        refusedCutAt(b, indexOf(b, "PROG1".getBytes()) + 2);
        // The cut falls two bytes into the user data, so the message ends inside it.
        refusedCutAt(b, indexOf(b, act.outdata) + 2);

        // a transaction blob of characters that take two bytes comes back whole
        SNA_TRAN_INFO tran = new SNA_TRAN_INFO();
        tran.setBlob("Gr\u00fc\u00dfe");
        crmapiMsg tx = new crmapiMsg();
        tx.snacrm_tx_msg(tran, (short) 18);
        b = tx.toByteArray();
        SNA_TRAN_INFO got = new SNA_TRAN_INFO();
        new crmapiMsg(b).snacrm_tx_msg_rcv(got);
        assertEquals("Gr\u00fc\u00dfe", got.getBlob());
        // Dropping the last two bytes leaves the blob incomplete, which must also be refused.
        refusedCutAt(b, b.length - 2);

        crmapiMsg console = new crmapiMsg();
        SNA_LOG_DATA dl = new SNA_LOG_DATA(1);
        dl.setNumStrings(1);
        dl.setMsg(0, "dl");
        // After a remote console message is built with one log string, the message must report
        // itself as identified.
        console.snacrm_remote_console(2, dl);
        assertTrue(console.snacrm_identified());
    }

    @Test
    public void sharedManager() throws Exception {
        CrmServer crm = new CrmServer(false, 0);
        final CrmapiManager m = CrmapiManager.getManager("127.0.0.1", crm.getPort(), new ConsoleLogger(), new CrmLink("HOSTLU"));
        final Throwable[] failed = new Throwable[1];
        Thread[] callers = new Thread[2];
        // Two threads call PROG0 and PROG1 50 times each through one manager; every reply must
        // match its own call, so replies must never cross between threads.
        for (int t = 0; t < callers.length; t++) {
            final String program = "PROG" + t;
            callers[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 50; i++)
                            assertArrayEquals(reply(program, "N" + i), m.a_call(("N" + i).getBytes("Cp037"), program, Crmapi.CICS));
                    } catch (Throwable e) {
                        // Only the last failure is kept; any single failure is enough to fail the
                        // test.
                        failed[0] = e;
                    }
                }
            };
            callers[t].start();
        }
        for (int t = 0; t < callers.length; t++) {
            // Each join waits up to 20 seconds; a thread still alive after that means a call hung,
            // and it is reported as blocked.
            callers[t].join(20000);
            assertFalse("caller blocked", callers[t].isAlive());
        }
        assertNull(String.valueOf(failed[0]), failed[0]);
        crm.close();
    }
}
