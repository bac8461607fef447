/*
 * Tests the validation engine in three ways: XSD validation whose errors are keyed by the node at
 * fault, rule validation driven by a rules document that names RuleBase methods, and rule
 * validation fed with earlier XSD errors. It also checks one engine shared by two threads.
 * ValidateImpl.validate holds the engine that createValidate returns, and a later createValidate
 * reuses it unless the held one lacks messages, so each test clears it first. The schema and a
 * code list are written to a temporary folder and referred to by URI or by directory.
 */
package com.melnero.validate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cydetia.common.IConfig;
import com.cydetia.common.IContainerServices;
import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;
import com.melnero.stubs.ConsoleLogger;
import com.melnero.stubs.ContainerServices;
import com.melnero.util.LocaleStringManager;
import com.melnero.validate.rule.RuleError;

public class ValidateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema requires order to hold, in this sequence, an integer id, one or more item
     * elements each with an integer qty, and a string note.
     */
    static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"order\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"id\" type=\"xs:integer\"/>"
            + "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"qty\" type=\"xs:integer\"/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name=\"note\" type=\"xs:string\"/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    /**
     * Writes the text in the platform charset into the temporary folder and returns the file.
     */
    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Uses the English locale and gives a new ContainerServices on each call to
     * getContainerServices.
     */
    static IConfig config() {
        return new IConfig() {
            public Locale getLocale() {
                return Locale.ENGLISH;
            }

            public IContainerServices getContainerServices() {
                return new ContainerServices();
            }
        };
    }

    /**
     * Message strings come from the iwutillocale bundle in English; an engine made with them can
     * validate rules.
     */
    static LocaleStringManager messages() {
        return LocaleStringManager.getManager(new ValidateTest(), "iwutillocale", Locale.ENGLISH);
    }

    @Test
    public void validateXSD() throws Exception {
        String xsd = write("order.xsd", XSD).toURI().toString();
        IValidate[] engines = new IValidate[3];
        // The field is cleared before each create so that each of the three factory methods builds
        // its own engine.
        ValidateImpl.validate = null;
        engines[0] = ValidateImpl.createValidate(Locale.ENGLISH);
        ValidateImpl.validate = null;
        engines[1] = ValidateImpl.createValidate(Locale.ENGLISH, new ConsoleLogger());
        ValidateImpl.validate = null;
        engines[2] = ValidateImpl.createValidate(config(), messages());
        // While an engine is held, createValidate ignores the new locale and returns that same
        // instance.
        assertSame(engines[2], ValidateImpl.createValidate(Locale.GERMAN));
        for (int i = 0; i < engines.length; i++) {
            IValidate v = engines[i];
            v.validateXSD(new XmlDocument("<order><id>1</id><item><qty>2</qty></item><note>n</note></order>"), xsd);
            // A valid document leaves the error map empty.
            assertEquals(0, v.getXSDErrors().size());

            XmlDocument bad = new XmlDocument("<order><id>abc</id><item><qty>2</qty></item><note>n</note></order>");
            v.validateXSD(bad, xsd);
            Map errors = v.getXSDErrors();
            // abc in the integer id gives exactly one error, keyed by the id node of that
            // document.
            assertEquals(errors.toString(), 1, errors.size());
            assertTrue(errors.toString(), errors.containsKey(bad.getRootTree().findNodeByName("id")));

            XmlDocument noNote = new XmlDocument("<order><id>1</id><item><qty>2</qty></item></order>");
            v.validateXSD(noNote, xsd);
            // A missing note is reported on the order element, the parent whose content is
            // incomplete.
            assertTrue(v.getXSDErrors().toString(), v.getXSDErrors().containsKey(noNote.getRootTree()));
        }
    }

    /** Keeps the calls of the rule handler. */
    static class Handler implements IRuleHandler {
        /**
         * Each entry holds node, rule, msg and attrs; rc and rsc are not kept.
         */
        List calls = new ArrayList();

        public void onError(INode node, INode rule, int rc, int rsc, String msg, Map attrs) {
            calls.add(new Object[] { node, rule, msg, attrs });
        }
    }

    /**
     * Flattens the errors of one node into pairs of system code and user code; for example, a
     * single RuleError with system code 7 and user code 0 gives {7, 0}. It returns null if the
     * node has no errors. Every entry must be a RuleError, so it only suits maps without XSD
     * messages.
     */
    static int[] codes(Map errors, INode node) {
        List list = (List) errors.get(node);
        if (list == null)
            return null;
        int[] c = new int[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            c[2 * i] = ((RuleError) list.get(i)).getSysError();
            c[2 * i + 1] = ((RuleError) list.get(i)).getUserError();
        }
        return c;
    }

    @Test
    public void validateRules() throws Exception {
        // The list spans two lines, and GBP on the second line must still be accepted for cur2.
        write("currencies.txt", "EUR, USD\nGBP\n");
        // Each element is chosen to pass or fail one rule: ok, price, goodDate and cur2 pass, and
        // the others fail.
        XmlDocument doc = new XmlDocument("<order><id>12a</id><ok>123</ok><amount>12.5.0</amount><price>12.50</price>"
                + "<big>1234567</big><date>20261340</date><goodDate>20261210</goodDate><time>2575</time>"
                + "<country>XX</country><currency>XYZ</currency><cur2>GBP</cur2><name>ABCDEFGHIJK</name>"
                + "<ref>A:B</ref><code usage=\"M\">X</code><item><sku>1</sku><qty>x</qty></item><empty/></order>");
        XmlDocument ruleDoc = new XmlDocument("<rules><using class=\"com.melnero.validate.rule.RuleBase\">"
                + "<rule method=\"deleteEmptyNodes\" tag=\"root\"/>"
                + "<rule method=\"isN\" tag=\"order/id\" max=\"5\"/>"
                + "<rule method=\"isN\" tag=\"order/ok\"/>"
                + "<rule method=\"isR\" tag=\"order/amount\"/>"
                + "<rule method=\"isR\" tag=\"order/price\"/>"
                + "<rule method=\"isN\" tag=\"order/big\" max=\"5\"/>"
                + "<rule method=\"isDate\" tag=\"order/date\"/>"
                + "<rule method=\"isDate\" tag=\"order/goodDate\"/>"
                + "<rule method=\"isTime\" tag=\"order/time\"/>"
                + "<rule method=\"checkList\" tag=\"order/country\" code=\"US,FR,DE\"/>"
                + "<rule method=\"checkList\" tag=\"order/currency\" code=\"@currencies.txt\"/>"
                + "<rule method=\"checkList\" tag=\"order/cur2\" code=\"@currencies.txt\"/>"
                + "<rule method=\"checkLen\" tag=\"order/name\" max=\"10\" errorcode=\"42\"/>"
                + "<rule method=\"isN\" tag=\"order/ref:2\"/>"
                + "<rule method=\"isN\" tag=\"order/code:2\"/>"
                + "<rule method=\"isN\" stag=\"order/item02\"/>"
                + "</using></rules>");
        ValidateImpl.validate = null;
        IValidate v = ValidateImpl.createValidate(config(), messages());
        // Code lists named with @ in the rules are looked up in this directory, which is given
        // with a trailing separator.
        v.setCodeSets(tmp.getRoot().getPath() + File.separator);
        Handler handler = new Handler();
        // No errors from earlier steps are passed in, and the handler also receives each error.
        v.validateRules(doc, ruleDoc, new HashMap(), handler);

        INode root = doc.getRootTree();
        Map errors = v.getRuleErrors();
        // Expected system codes, each with user code 0: id 12a is not numeric (7), big has 7
        // digits against max 5 (5), date 20261340 is not a valid date (2), time 2575 is not a
        // valid time (3), and country XX and currency XYZ are not in their lists (8).
        String[][] expected = { { "id", "7" }, { "amount", "7" }, { "big", "5" }, { "date", "2" }, { "time", "3" },
            { "country", "8" }, { "currency", "8" }, { "ref", "7" }, { "code", "" + RuleError.RE_MISSING } };
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i][0], new int[] { Integer.parseInt(expected[i][1]), 0 },
                    codes(errors, root.findNodeByName(expected[i][0])));
        // The name has 11 characters against max 10; the rule's errorcode 42 comes back as the
        // user code, with system code 0.
        assertArrayEquals(new int[] { 0, 42 }, codes(errors, root.findNodeByName("name")));
        // qty inside item fails isN through the stag rule.
        assertArrayEquals(new int[] { 7, 0 }, codes(errors, root.findNodeByName("qty")));
        // The nine expected nodes plus name and qty make eleven; the passing elements add nothing.
        assertEquals(expected.length + 2, errors.size());
        // The deleteEmptyNodes rule removed the empty element.
        assertNull(root.findNodeByName("empty"));

        // The handler must be called exactly as many times as there are nodes with errors.
        assertEquals(errors.size(), handler.calls.size());
        Object[] first = (Object[]) handler.calls.get(0);
        // The first call concerns id, the first failing rule; it receives the rule element, a
        // message that starts with the method name, and the rule's attributes.
        assertSame(root.findNodeByName("id"), first[0]);
        assertEquals("rule", ((INode) first[1]).getName());
        assertTrue((String) first[2], ((String) first[2]).startsWith("isN: "));
        assertEquals("5", ((Map) first[3]).get("max"));

        try {
            // An unknown method name must make validateRules throw with that name in the message;
            // a null handler is allowed.
            v.validateRules(doc, new XmlDocument("<rules><using class=\"com.melnero.validate.rule.RuleBase\">"
                    + "<rule method=\"noSuchRule\" tag=\"order/id\"/></using></rules>"), new HashMap(), null);
            fail("missing rule method accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchRule"));
        }
    }

    @Test
    public void rulesAfterXSD() throws Exception {
        // id and qty break the XSD and a rule; note is mandatory and empty
        XmlDocument doc = new XmlDocument("<order><id usage=\"M\">abc</id><item><qty>x</qty></item><note usage=\"M\"></note></order>");
        ValidateImpl.validate = null;
        // an engine made first without adapter messages gives way to one that can validate rules
        ValidateImpl.createValidate(Locale.ENGLISH);
        IValidate v = ValidateImpl.createValidate(config(), messages());
        v.validateXSD(doc, write("order.xsd", XSD).toURI().toString());
        // The XSD errors are passed in as the earlier errors, so the rule errors are added to the
        // lists those nodes already hold.
        v.validateRules(doc, new XmlDocument("<rules><using class=\"com.melnero.validate.rule.RuleBase\">"
                + "<rule method=\"isN\" tag=\"order/id:2\"/><rule method=\"isN\" tag=\"order/item/qty\"/>"
                + "<rule method=\"isN\" tag=\"order/note\"/></using></rules>"), v.getXSDErrors(), null);
        String[][] expected = { { "id", "" + RuleError.RE_MISSING }, { "qty", "7" }, { "note", "" + RuleError.RE_MISSING } };
        for (int i = 0; i < expected.length; i++) {
            List list = (List) v.getRuleErrors().get(doc.getRootTree().findNodeByName(expected[i][0]));
            RuleError last = (RuleError) list.get(list.size() - 1);
            assertEquals(expected[i][0], Integer.parseInt(expected[i][1]), last.getSysError());
            // id and qty end with two entries each, the XSD message and then the rule error; the
            // empty note passes the string type, so it gets only its rule error.
            assertEquals(expected[i][0], i < 2 ? 2 : 1, list.size());
            assertEquals(expected[i][0], i < 2, list.get(0) instanceof String); // the XSD message is kept first
        }
    }

    @Test
    public void sharedEngine() throws Exception {
        final String xsd = write("order.xsd", XSD).toURI().toString();
        ValidateImpl.validate = null;
        final IValidate v = ValidateImpl.createValidate(config(), messages());
        final Throwable[] failed = new Throwable[1];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Thread 0 validates good documents and expects no errors, while thread 1 validates
            // bad ones and expects one; across 50 rounds each thread must see its own result
            // through the shared engine.
            final int errors = t;
            threads[t] = new Thread() {
                public void run() {
                    try {
                        for (int i = 0; i < 50; i++) {
                            v.validateXSD(new XmlDocument("<order><id>" + (errors == 0 ? "1" : "abc")
                                    + "</id><item><qty>2</qty></item><note>n</note></order>"), xsd);
                            assertEquals(errors, v.getXSDErrors().size());
                        }
                    } catch (Throwable e) {
                        // Only the last failure is kept; any single failure fails the test.
                        failed[0] = e;
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++)
            threads[t].join();
        assertNull(String.valueOf(failed[0]), failed[0]);

        // a parser made without messages reports a parse error with its message
        try {
            // A parser that has a handler but no message strings reads a truncated document; any
            // exception passes except NullPointerException, which is thrown again to fail the
            // test.
            new com.melnero.validate.schema.xsdParser(new com.melnero.validate.schema.xsdHandler())
                    .parseIt(new java.io.ByteArrayInputStream("<order".getBytes()));
            fail("bad document parsed");
        } catch (NullPointerException e) {
            throw e;
        } catch (Exception expected) {
        }
    }
}
