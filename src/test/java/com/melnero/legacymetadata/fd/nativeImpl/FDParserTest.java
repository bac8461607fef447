package com.melnero.legacymetadata.fd.nativeImpl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import com.melnero.legacymetadata.ParseException;

public class FDParserTest {

    @Test
    public void nativeParse() throws Exception {
        FDParser p = new FDParser();
        p.parse(com.melnero.legacymetadata.fd.javaImpl.FDParserTest.COPYBOOK);
        com.melnero.legacymetadata.fd.javaImpl.FDParserTest.assertFields(p.getFields());

        File f = File.createTempFile("bad", ".cpy");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("       01  REC.\n           05  A  PIC X(3) OCCURS.\n");
        w.close();
        try {
            p.parse(f.getPath());
            fail("syntax error accepted");
        } catch (ParseException e) {
            assertEquals("Inconsistent cobol statement", e.error);
            assertTrue(e.card, e.card.contains("Encountered"));
            assertEquals(5, p.GetParseError());
        }
        try {
            p.parse(f.getPath() + ".missing");
            fail("missing file accepted");
        } catch (ParseException e) {
            assertEquals("Open error", e.error);
        }
    }
}
