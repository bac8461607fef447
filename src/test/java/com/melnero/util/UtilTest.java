/*
 * Round-trip tests for several utilities: XDCrypto encryption with its pass-through for paths,
 * StringCompressor, INodeTools path lookup and tree edits on an XmlDocument, and XMLUtils name
 * encoding, XML detection and escaping.
 */
package com.melnero.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.xml.sax.XMLReader;

import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;

public class UtilTest {

    @Test
    public void cryptoRoundTrip() {
        String[] texts = { "secret", "pässwörd½", "a" };
        for (int i = 0; i < texts.length; i++) {
            // Each text, whether non-ASCII or a single character, must encrypt to an ENCR( form
            // and decrypt back to itself.
            String enc = XDCrypto.crypto(true, texts[i]);
            assertTrue(enc.startsWith("ENCR("));
            assertEquals(texts[i], XDCrypto.crypto(false, enc));
        }
        // text starting with '/' passes through both ways
        assertEquals("/etc/passwd", XDCrypto.crypto(true, "/etc/passwd"));
        assertEquals("/etc/passwd", XDCrypto.crypto(false, "/etc/passwd"));
    }

    @Test
    public void cryptoMain() {
        // System.out is swapped so that the output of main can be captured, and finally restores
        // it even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            XDCrypto.main(new String[] { "hello" });
        } finally {
            System.setOut(old);
        }
        String s = out.toString();
        // The printed line must show the input, an ENCR form holding only digits, and the
        // decrypted text.
        assertTrue(s, s.matches("(?s)crypto in='hello' crypt='ENCR\\(\\d+\\)' clear='hello'\\s*"));
    }

    @Test
    public void compressRoundTrip() {
        // Fifty repeats make the text compressible, so the result must be shorter; the é checks
        // that non-ASCII text survives.
        String s = "<rec>" + "hello world ".repeat(50) + "é</rec>";
        String c = StringCompressor.compress(s);
        assertTrue(c.length() < s.length());
        assertEquals(s, StringCompressor.decompress(c));
        try {
            // Half of the compressed text must be refused with IllegalStateException rather than
            // give partial output.
            StringCompressor.decompress(c.substring(0, c.length() / 2));
            fail("truncated input accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void nodeTools() throws Exception {
        XmlDocument doc = new XmlDocument("<r><a k=\"v\"><b>1</b><c/></a><d><e/></d></r>");
        INode r = doc.getRootTree();
        assertEquals("1", INodeTools.getPathValue(r, "r.a.b"));
        // A segment starting with @ names an attribute; a missing attribute gives a null node, and
        // a missing element gives a null value.
        assertEquals("v", INodeTools.getPathValue(r, "r.a.@k"));
        assertNull(INodeTools.getPathNode(r, "r.a.@z"));
        assertNull(INodeTools.getPathValue(r, "r.x"));
        // The assertions expect c, and also d, whose only child e is empty, to be removed, while
        // b, which holds text, stays.
        INodeTools.deleteEmptyNodes(r.getFirstChildNode());
        assertNull(r.findNodeByName("c"));
        assertNull(r.findNodeByName("d"));
        assertNotNull(r.findNodeByName("b"));
        // attachNewNode appends the new node as the last child of a, with the given text value.
        INode n = INodeTools.attachNewNode(r.findNodeByName("a"), "n", "val");
        assertSame(n, r.findNodeByName("a").getLastChildNode());
        assertEquals("val", INodeTools.getPathValue(r, "a.n"));
    }

    @Test
    public void xmlUtils() throws Exception {
        // Names with a leading digit, spaces, markup characters or punctuation must encode to the
        // XML name pattern below and decode back; names that already hold underscores must also
        // round-trip.
        String[] names = { "1st field", "a&b<c>", ".x-y/z(1),2;3!?^%$+#'\"", "tax_pct", "a_usc_b" };
        for (int i = 0; i < names.length; i++) {
            String enc = XMLUtils.encodeInvalidChars(names[i]);
            assertTrue(enc, enc.matches("[A-Za-z_][A-Za-z0-9_.-]*"));
            assertEquals(names[i], XMLUtils.decodeInvalidChars(enc));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream form must write the same text as the String form, here in UTF-8 with a
        // non-ASCII letter.
        XMLUtils.encodeInvalidChars(out, "UTF-8", "na\u00efve name");
        assertEquals(XMLUtils.encodeInvalidChars("na\u00efve name"), out.toString("UTF-8"));
        // Blanks around the markup are allowed; text without an opening < is not taken as XML.
        assertTrue(XMLUtils.isXML(" <a/> "));
        assertFalse(XMLUtils.isXML("a/>"));
        assertEquals("&lt;a b=&quot;1&quot;&gt;&amp;", XMLUtils.encode2XML("<a b=\"1\">&"));
        XMLReader reader = XMLUtils.createXMLReader();
        // The reader must be created with namespace processing switched on.
        assertTrue(reader.getFeature("http://xml.org/sax/features/namespaces"));
    }
}
