package com.melnero.idom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

import com.cydetia.common.INode;

public class XmlDocumentTest {

    static final String XML = "<a xmlns:p=\"urn:x\" x=\"1\"><p:b>t &amp; u</p:b><c/><d><![CDATA[<raw>]]></d><e>  pad  </e></a>";

    @Test
    public void parseAndPrint() throws Exception {
        XmlDocument doc = new XmlDocument(XML);
        INode a = doc.getRootTree();
        assertEquals("a", a.getName());
        assertEquals("urn:x", a.getAttribute("xmlns:p"));
        assertEquals("1", a.getAttribute("x"));
        assertNull(a.getAttribute("y"));
        assertEquals("t & u", a.findChildByName("p:b").getValue());
        assertEquals("", a.findChildByName("c").getValue());
        assertTrue(a.findChildByName("d").isCDATA());
        assertEquals("<raw>", a.findChildByName("d").getValue());
        assertEquals("  pad  ", a.findChildByName("e").getValue());

        String printed = doc.getRootXML();
        assertTrue(printed, printed.contains("<p:b>t &amp; u</p:b>") && printed.contains("<![CDATA[<raw>]]>"));
        XmlDocument again = new XmlDocument(new ByteArrayInputStream(printed.getBytes("UTF-8")));
        assertEquals(printed, again.getRootXML());

        // a tree built by hand prints the same way
        XmlDocument built = new XmlDocument();
        INode r = built.createNode("r");
        r.setLastChildNode(built.createNode("s"));
        built.setRootTree(r);
        String nl = System.getProperty("line.separator");
        assertEquals("<r>" + nl + "   <s/>" + nl + "</r>", built.getRootXML());
    }

    @Test
    public void mainPrintsFile() throws Exception {
        File f = File.createTempFile("doc", ".xml");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(XML);
        w.close();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            XmlDocument.main(new String[] { f.getPath() });
        } finally {
            System.setOut(old);
        }
        assertEquals(new XmlDocument(XML).getRootXML(), out.toString().trim());
    }

    @Test
    public void treeWork() throws Exception {
        XmlDocument doc = new XmlDocument("<r><g><i n=\"1\">x</i><i n=\"2\">y</i></g><h><i n=\"3\"/></h></r>");
        INode r = doc.getRootTree();
        INode g = r.findNodeByPath("r.g");
        assertEquals("y", r.findNodeByPath("g.i").getRightNode().getValue());
        assertNull(r.findNodeByPath("r.x"));
        assertEquals("r.h.i", r.findNodeByPath("h.i").getPath());
        assertSame(r.findChildByName("h"), r.findNodeByName("h*"));
        assertEquals(3, r.findAllByName("i", null).size());
        assertEquals("2", ((INode) g.getAllChildren("i").get(1)).getAttribute("n"));
        assertEquals("y", g.getNthChildNode(2).getValue());

        INode copy = r.cloneTree();
        INode first = doc.createNode("f");
        g.setFirstChildNode(first);
        List kids = g.getAllChildren();
        assertEquals(3, kids.size());
        assertSame(first, kids.get(0));
        assertSame(g, first.getParentNode());
        assertSame(first, g.getNthChildNode(2).getLeftNode());

        g.getLastChildNode().snipNode();
        assertEquals(2, g.getAllChildren().size());
        assertEquals("x", g.getLastChildNode().getValue());

        // the clone is left as it was
        assertEquals(2, copy.findNodeByPath("r.g").getAllChildren().size());
        assertEquals("y", copy.findNodeByPath("r.g").getLastChildNode().getValue());

        // an element with very many children is searched without a deep recursion
        StringBuffer big = new StringBuffer("<r>");
        for (int i = 0; i < 50000; i++)
            big.append("<c/>");
        INode many = new XmlDocument(big.append("<last/></r>").toString()).getRootTree();
        assertEquals("last", many.findNodeByName("last").getName());
        assertEquals("last", many.findByNameIgnoreCase("LAST").getName());
    }
}
