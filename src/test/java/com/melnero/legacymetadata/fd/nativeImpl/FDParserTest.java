package com.melnero.legacymetadata.fd.nativeImpl;

import static org.junit.Assert.*;

import org.junit.Test;

import com.melnero.legacymetadata.ParseException;

public class FDParserTest {

    @Test
    public void nativeParse() throws Exception {
        FDParser p = new FDParser();
        p.parse(com.melnero.legacymetadata.fd.javaImpl.FDParserTest.COPYBOOK);
        com.melnero.legacymetadata.fd.javaImpl.FDParserTest.assertFields(p.getFields());

        String bad = com.melnero.legacymetadata.fd.javaImpl.FDParserTest.badCopybook("OCCURS");
        try {
            p.parse(bad);
            fail("syntax error accepted");
        } catch (ParseException e) {
            assertEquals("Inconsistent cobol statement", e.error);
            assertTrue(e.card, e.card.contains("Encountered"));
            assertEquals(5, p.GetParseError());
        }
        try {
            p.parse(bad + ".missing");
            fail("missing file accepted");
        } catch (ParseException e) {
            assertEquals("Open error", e.error);
        }
    }
}
