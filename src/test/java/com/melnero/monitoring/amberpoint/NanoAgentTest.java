/*
 * Tests the IWAE, IWAF, IWSM and IWAP nano agents by reading the records that the message service
 * collects in its shared static RECORDS list. Before any test runs, workdir creates a temporary
 * directory, points the iway.workdir property at it and writes a configuration with nanoStatus 2.
 * The discovery test rewrites that status and then restores it. Because the list is static and
 * shared, most tests first call records() to throw away earlier entries, so their counts reflect
 * only their own calls. field then pulls single values out of the "name=value, " records.
 */
package com.melnero.monitoring.amberpoint;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import com.amberpoint.nanoagent.messaging.core.MessageServiceBase;
import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;
import com.melnero.monitoring.amberpoint.iwae.APIWAERequest;
import com.melnero.monitoring.amberpoint.iwae.IWAENanoAgent;
import com.melnero.monitoring.amberpoint.iwaf.APIWAFRequestMessage;
import com.melnero.monitoring.amberpoint.iwaf.IWAFNanoAgent;
import com.melnero.monitoring.amberpoint.iwsm.APIWSMRequestMessage;
import com.melnero.monitoring.amberpoint.iwsm.IWSMNanoAgent;
import com.melnero.stubs.ConsoleLogger;

public class NanoAgentTest {

    static final ConsoleLogger LOG = new ConsoleLogger();
    static File workdir;

    static void configure(String nanoStatus) throws Exception {
        // Each call rewrites the whole configuration file: the given status goes into nanoStatus
        // and the log name is always LogHost.
        FileWriter w = new FileWriter(new File(workdir, "jaxrpcNanoagent.configuration"));
        w.write("<ap:configuration xmlns:ap=\"urn:amberpoint\" nanoStatus=\"" + nanoStatus + "\">"
                + "<ap:messageLogWriter logName=\"LogHost\"/></ap:configuration>");
        w.close();
    }

    @BeforeClass
    public static void workdir() throws Exception {
        workdir = java.nio.file.Files.createTempDirectory("iway").toFile();
        // Set before any test creates an agent, so the agents look in the directory that holds the
        // configuration.
        System.setProperty("iway.workdir", workdir.getPath());
        configure("2");
    }

    /** The records the stand-in received since the last call. */
    static String[] records() {
        // Locks the list itself so that copying and clearing happen together. A record appended
        // between toArray and clear would otherwise be lost.
        synchronized (MessageServiceBase.RECORDS) {
            String[] r = (String[]) MessageServiceBase.RECORDS.toArray(new String[0]);
            MessageServiceBase.RECORDS.clear();
            return r;
        }
    }

    static String field(String record, String name) {
        // The value starts just after "name=". For record "serviceName=IWAE, operationName=X", i =
        // 0 + 11 + 1 = 12 and the value ends at the next ", ", giving "IWAE".
        int i = record.indexOf(name + "=") + name.length() + 1;
        // content runs to the end of the record because the XML it holds may itself contain ", ".
        int end = name.equals("content") ? record.length() : record.indexOf(", ", i);
        return record.substring(i, end);
    }

    static XmlDocument doc(String xml) throws Exception {
        return new XmlDocument(xml);
    }

    @Test
    public void iwaeAgent() throws Exception {
        // Drops records left behind by earlier tests.
        records();
        IWAENanoAgent agent = IWAENanoAgent.getIWAENanoAgent("apphost", 9999, LOG);
        String[] r = records();
        // Creating the agent alone yields one discovery record, whose WSDL URL is built from the
        // host and port.
        assertEquals(1, r.length);
        assertTrue(r[0], r[0].contains("ap:wsdlUrl=http://apphost:9999/admin/iwae.ibs?wsdl"));

        APIWAERequest req = agent.getRequestMessage(doc("<GETADAPTERINFO/>"), "GETADAPTERINFO", APIWAERequest.GETADAPTERINFO_SOAPACTION, "10.1.1.1");
        agent.processRequestMessage(req);
        agent.processResponseMessage(agent.getResponseMessage(doc("<adapters><adapter/></adapters>"), req));
        r = records();
        // One record for the request and one, starting with "response", for the response.
        assertEquals(2, r.length);
        assertEquals("IWAE", field(r[0], "serviceName"));
        assertEquals("GETADAPTERINFO", field(r[0], "operationName"));
        assertEquals("urn:schemas-melnero-com:dec2002:iwse:af", field(r[0], "serviceNamespace"));
        assertTrue(Long.parseLong(field(r[0], "startTime")) > 0);
        assertEquals("<GETADAPTERINFO/>", field(r[0], "content"));
        assertTrue(r[1], r[1].startsWith("response") && field(r[1], "content").contains("<adapter/>"));
    }

    @Test
    public void iwafAgent() throws Exception {
        records();
        IWAFNanoAgent.getNanoAgent(new URL("http://apphost:9000/svc?wsdl"), LOG);
        assertEquals(1, records().length);
        IWAFNanoAgent agent = IWAFNanoAgent.getNanoAgent("OrderSvc", "submit", LOG);
        APIWAFRequestMessage req = agent.getRequestMessage(doc("<order/>"), "urn:orders#submit", "10.1.1.1", "/svc", "/svc/order", "OrderSvc", "submit");
        // Asking again for the same service and operation returns the same agent instance.
        assertSame(agent, IWAFNanoAgent.getNanoAgent("OrderSvc", "submit", LOG));
        agent.processRequestMessage(req);
        String[] r = records();
        assertEquals(1, r.length);
        assertEquals("urn:schemas-melnero-com:iwse", field(r[0], "serviceNamespace"));
        assertEquals("urn:melnero:ibse:jul2003:submit", field(r[0], "operationNamespace"));
        // The '#' in the SOAP action is recorded as '@'.
        assertEquals("urn:orders@submit", field(r[0], "soapAction"));
    }

    /** The element names from the root down the first children. */
    static String spine(String xml) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Follows the first child at each level, so "<a><b/><c/></a>" gives "a/b".
        for (INode n = doc(xml).getRootTree(); n != null; n = n.getFirstChildNode())
            sb.append(sb.length() == 0 ? "" : "/").append(n.getName());
        return sb.toString();
    }

    @Test
    public void iwsmAgent() throws Exception {
        IWSMNanoAgent agent = IWSMNanoAgent.getSMNanoAgent(new URL("http://apphost:9001/channel?wsdl"), LOG);
        // Drained after the agent is created, so its discovery record is not counted.
        records();
        APIWSMRequestMessage req = agent.getRequestMessage(doc("<in><a>1</a></in>"), "exec", "10.1.1.1", "/ch", "/ch/x", "Channel");
        agent.processRequestMessage(req);
        agent.processResponseMessage(agent.getResponseMessage(doc("<out/>"), req));
        String[] r = records();
        // The operation "exec" is recorded as "execute", and the content is wrapped in a SOAP
        // envelope under a request or response element.
        assertEquals("execute", field(r[0], "operationName"));
        assertEquals("SOAP-ENV:Envelope/SOAP-ENV:Body/request/in/a", spine(field(r[0], "content")));
        assertEquals("SOAP-ENV:Envelope/SOAP-ENV:Body/response/out", spine(field(r[1], "content")));
    }

    @Test
    public void discovery() throws Exception {
        records();
        IWAPNanoAgent.getNanoAgent("http://apphost:9002/a?wsdl", LOG);
        String[] r = records();
        assertEquals(1, r.length);
        assertTrue(r[0], r[0].contains("ap:wsdlUrl=http://apphost:9002/a?wsdl") && r[0].contains("ap:serviceGenre=JAXRPC"));
        try {
            configure("0");
            IWAPNanoAgent.getNanoAgent("http://apphost:9003/b?wsdl", LOG);
            // With nanoStatus 0, a new agent produces no discovery record.
            assertEquals(0, records().length);
        } finally {
            // Restores status 2 even if an assertion fails, so later tests still get records.
            configure("2");
        }
    }

    @Test
    public void stopAndStart() throws Exception {
        IWAFNanoAgent agent = IWAFNanoAgent.getNanoAgent("StopSvc", "op", LOG);
        agent.processRequestMessage(agent.getRequestMessage(doc("<a/>"), "x", "c", "/u", "/p", "StopSvc", "op"));
        assertTrue(agent.isMonitoring() && agent.isDiscovering());
        records();
        agent.stopMonitoring();
        agent.processRequestMessage(agent.getRequestMessage(doc("<b/>"), "x", "c", "/u", "/p", "StopSvc", "op"));
        assertFalse(agent.isMonitoring());
        // While monitoring is stopped, processed requests add no records.
        assertEquals(0, records().length);
        agent.startMonitoring();
        agent.processRequestMessage(agent.getRequestMessage(doc("<c/>"), "x", "c", "/u", "/p", "StopSvc", "op"));
        assertEquals(1, records().length);
        IWAPNanoAgent.stopMonitoringAll();
        // stopMonitoringAll also reaches agents fetched one by one.
        assertFalse(agent.isMonitoring());
        IWAPNanoAgent.startMonitoringAll();
        assertTrue(agent.isMonitoring());
    }

    @Test
    public void logName() throws Exception {
        IWAPNanoAgent.setLogName("MyHost"); // kept lower-cased, as isLogName compares
        // A name matches with or without a following "/address:port" part, and in either case.
        assertTrue(IWAPNanoAgent.isLogName("MyHost/127.0.0.1:49154"));
        assertTrue(IWAPNanoAgent.isLogName("myhost"));
        assertFalse(IWAPNanoAgent.isLogName("other:80"));
        IWAPNanoAgent.initLogName();
        // After initLogName, the LogHost name written by configure matches regardless of case, and
        // the name set earlier no longer does.
        assertTrue(IWAPNanoAgent.isLogName("LOGHOST:8080"));
        assertFalse(IWAPNanoAgent.isLogName("myhost:80"));
    }
}
