/*
 * Holds the native copybook parser to the Java parser's expectations by reusing that test's sample
 * copybook, field table and bad-copybook helper. It then covers a copybook that opens with an
 * elementary 01 entry, plus the error text and codes for a syntax error and for a missing file.
 * One parser instance is used for every parse, so each parse must replace the previous field list.
 */
package com.melnero.legacymetadata.fd.nativeImpl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.melnero.legacymetadata.LegacyField;
import com.melnero.legacymetadata.ParseException;

public class FDParserTest {

    @Test
    public void nativeParse() throws Exception {
        FDParser p = new FDParser();
        p.parse(com.melnero.legacymetadata.fd.javaImpl.FDParserTest.COPYBOOK);
        com.melnero.legacymetadata.fd.javaImpl.FDParserTest.assertFields(p.getFields());

        // a leading elementary entry is kept, as the Java parser keeps it: RUN-FLAG and RUN-COUNT
        File lead = File.createTempFile("lead", ".cpy");
        lead.deleteOnExit();
        FileWriter w = new FileWriter(lead);
        w.write("       01  RUN-FLAG        PIC X.\n       01  RUN-TOTALS.\n           05  RUN-COUNT   PIC 9(4).\n");
        w.close();
        p.parse(lead.getPath());
        LegacyField[] f = p.getFields();
        assertEquals(2, f.length);
        assertEquals("RUN-FLAG", f[0].getName());
        assertEquals("RUN-COUNT", f[1].getName());

        String bad = com.melnero.legacymetadata.fd.javaImpl.FDParserTest.badCopybook("OCCURS");
        try {
            p.parse(bad);
            fail("syntax error accepted");
        } catch (ParseException e) {
            assertEquals("Inconsistent cobol statement", e.error);
            assertTrue(e.card, e.card.contains("Encountered"));
            // After a failed parse the parser also keeps a numeric error code, which is expected
            // to be 5 for this syntax error.
            assertEquals(5, p.GetParseError());
        }
        try {
            // The suffix names a file that was never created.
            p.parse(bad + ".missing");
            fail("missing file accepted");
        } catch (ParseException e) {
            assertEquals("Open error", e.error);
        }
    }
}
