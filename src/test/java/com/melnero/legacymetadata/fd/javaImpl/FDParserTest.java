/*
 * Tests the Java copybook parser on a sample copybook: the record tree it builds, the flat field
 * list, how syntax and lexical errors surface, and the token kinds the token manager yields.
 * COPYBOOK, FIELDS, assertFields and badCopybook are public static so that the native parser's
 * test can hold its parser to the same expectations. A class-level setup replaces the JVM's
 * default locale for every test in this class. The class teardown puts back the locale it saved.
 */
package com.melnero.legacymetadata.fd.javaImpl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.melnero.legacymetadata.LegacyField;
import com.melnero.legacymetadata.LegacyRecordNode;
import com.melnero.stubs.ConsoleLogger;

public class FDParserTest {

    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    public static final String COPYBOOK = "src/test/resources/cobol/customer.cpy";

    // name, length, type, decimals of the fields of customer.cpy
    public static final Object[][] FIELDS = {
        { "CUST-ID", 8, 6, 0 }, { "CUST-NAME", 20, 6, 0 }, { "CUST-STATUS", 1, 6, 0 },
        { "BALANCE", 5, 4, 2 }, { "TXN-COUNT", 2, 1, 0 }, { "AMOUNT-ED", 9, 6, 0 },
        { "PRICE-ED", 4, 5, 0 }, { "CUST-ADDR", 10, 6, 0 }, { "CITY", 6, 6, 0 },
        { "ZIP", 4, 5, 0 }, { "ITEM-COUNT", 2, 5, 0 }, { "ITEM-CODE", 4, 6, 0 },
        { "REC-TOTAL", 3, 4, 0 } };

    /**
     * Holds the default locale in force before this class ran; swedish sets it and restore reads
     * it.
     */
    static Locale locale;

    /** The copybooks are read where the currency symbol is letters, as in Sweden ("kr"). */
    @BeforeClass
    public static void swedish() {
        // The current locale is saved before the override because setDefault changes the locale
        // for the whole JVM.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("sv-SE"));
    }

    @AfterClass
    public static void restore() {
        Locale.setDefault(locale);
    }

    /**
     * Compares the fields with FIELDS row by row, in order. The count is checked first, so an
     * extra field fails as a count mismatch rather than as an index error on FIELDS. Each message
     * is prefixed with the expected name, for example "BALANCE: ", to show which row differed.
     */
    public static void assertFields(LegacyField[] f) {
        assertEquals(FIELDS.length, f.length);
        for (int i = 0; i < f.length; i++) {
            String at = FIELDS[i][0] + ": ";
            assertEquals(at, FIELDS[i][0], f[i].getName());
            assertEquals(at, FIELDS[i][1], f[i].getLength());
            assertEquals(at, FIELDS[i][2], f[i].getType());
            assertEquals(at, FIELDS[i][3], f[i].getDec());
        }
    }

    @Test
    public void compileCopybook() throws Exception {
        // REC is the name given to the root node, and the copybook's top-level entries become its
        // children, as the parent checks below show.
        FDParser p = new FDParser("REC", new ConsoleLogger());
        p.parse(COPYBOOK);
        LegacyRecordNode root = p.getRoot();
        assertEquals("REC", root.getName());
        // CUSTOMER-REC and REC-TOTAL both hang directly off the root, so the copybook has more
        // than one top-level entry.
        assertSame(root, root.findDecendantByName("CUSTOMER-REC").getParent());
        assertSame(root, root.findDecendantByName("REC-TOTAL").getParent());
        assertEquals("CUST-ADDR-R", root.findDecendantByName("CITY").getParent().getName());
        assertEquals("CUSTOMER-REC", root.findDecendantByName("ITEMS").getParent().getName());
        // No node named CUST-ACTIVE may be built, so the lookup returns null.
        assertNull(root.findDecendantByName("CUST-ACTIVE"));
        assertEquals("COMP-3", root.findDecendantByName("BALANCE").getClause(LRNClauseType.LRNUsageClause));
        assertEquals("CUST-ADDR", root.findDecendantByName("CUST-ADDR-R").getClause(LRNClauseType.LRNRedefinesClause));
        // ITEMS is a variable table of 1 to 5 occurrences, with its count taken from ITEM-COUNT.
        // The root is flagged as holding such a table.
        Occurs o = root.findDecendantByName("ITEMS").getOccurs();
        assertEquals(Occurs.varying, o.getType());
        assertEquals(1, o.getMinTimes());
        assertEquals(5, o.getMaxTimes());
        assertEquals("ITEM-COUNT", o.getField());
        assertTrue(root.hasVaryingOccurs);
        assertFields(p.getFields());
    }

    /** A copybook whose second entry ends with the given clause. */
    public static String badCopybook(String clause) throws Exception {
        // Each call writes a new temporary file that is removed when the JVM exits. The clause
        // sits on the file's second line, which the error-position checks rely on.
        File f = File.createTempFile("bad", ".cpy");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // With "OCCURS" the second line reads "05  A  PIC X(3) OCCURS." with no count after it,
        // which the test expects to be a syntax error.
        w.write("       01  REC.\n           05  A  PIC X(3) " + clause + ".\n");
        w.close();
        return f.getPath();
    }

    @Test
    public void syntaxErrors() throws Exception {
        try {
            // A grammar error surfaces as IllegalStateException, whose message holds the parser's
            // "Encountered" text and the position.
            new FDParser("REC", new ConsoleLogger()).parse(badCopybook("OCCURS"));
            fail("syntax error accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Encountered") && e.getMessage().contains("line 2"));
        }
        try {
            // An unrecognised character fails in the token manager instead. It arrives as the
            // package's ParseException, with the character in its error field.
            new FDParser("REC", new ConsoleLogger()).parse(badCopybook("@"));
            fail("lexical error accepted");
        } catch (com.melnero.legacymetadata.ParseException e) {
            assertTrue(e.error, e.error.contains("@"));
        }
    }

    @Test
    public void tokenKinds() {
        // Drives the token manager directly, with no parser, to see how each piece of text is
        // classified.
        IwCobolParserTokenManager tm = new IwCobolParserTokenManager(new SimpleCharStream(new StringReader(
                "05 AMT PIC S9(4)V99 COMP-3, VALUE 'X' DATE FORMAT YYXX $ 66 123 X'0F' FILLER.\n")));
        // Traced: 05 is LEVEL_NUMBER; in S9(4)V99, S9 and V99 are words and the 4 inside the
        // parentheses is again LEVEL_NUMBER; the comma after COMP-3 yields no token; DATE FORMAT
        // is a single token; 66 has its own kind, while 123 is a plain INTEGER.
        int[] kinds = { IwCobolParserConstants.LEVEL_NUMBER, IwCobolParserConstants.COBOL_WORD,
            IwCobolParserConstants.PIC, IwCobolParserConstants.COBOL_WORD, IwCobolParserConstants.LPARENCHAR,
            IwCobolParserConstants.LEVEL_NUMBER, IwCobolParserConstants.RPARENCHAR,
            IwCobolParserConstants.COBOL_WORD, IwCobolParserConstants.COMP_3, IwCobolParserConstants.VALUE,
            IwCobolParserConstants.QUOTEDSTRING, IwCobolParserConstants.DATE_FORMAT,
            IwCobolParserConstants.COBOL_WORD, IwCobolParserConstants.DOLLARCHAR, IwCobolParserConstants.LEVEL_66,
            IwCobolParserConstants.INTEGER, IwCobolParserConstants.HEXNUMBER, IwCobolParserConstants.FILLER,
            IwCobolParserConstants.DOT, IwCobolParserConstants.EOF };
        for (int i = 0; i < kinds.length; i++) {
            Token t = tm.getNextToken();
            // Kinds are compared through tokenImage, so a failure prints readable token names
            // rather than numbers.
            assertEquals("token " + i + " '" + t.image + "'", IwCobolParserConstants.tokenImage[kinds[i]],
                    IwCobolParserConstants.tokenImage[t.kind]);
        }
    }
}
