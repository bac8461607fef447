/*
 * Checks that an MFS source is read into messages and formats, turned into a COBOL data
 * description, and used as a record layout. The main test runs twice: once on the source as stored
 * and once on a copy cut to 72 columns without trailing blanks, so both forms must give the same
 * results. It then loads the trimmed copy as a LegacyRecord and converts EBCDIC bytes into XML. A
 * second test covers message fields declared without a length.
 */
package com.melnero.legacymetadata.mfs;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.Test;

import com.melnero.idom.XmlDocument;
import com.melnero.legacymetadata.LegacyField;
import com.melnero.legacymetadata.LegacyFieldConverter;
import com.melnero.legacymetadata.LegacyMetadataCodePage;
import com.melnero.legacymetadata.LegacyRecord;
import com.melnero.stubs.ConsoleLogger;

public class MFSTest {

    static final String SOURCE = "src/test/resources/mfs/cust.mfs";
    static final ConsoleLogger LOG = new ConsoleLogger();

    /**
     * Ends every line with a newline, even when the input's last line had none, and closes the
     * reader.
     */
    static String read(BufferedReader in) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (String line; (line = in.readLine()) != null;)
            sb.append(line).append('\n');
        in.close();
        return sb.toString();
    }

    /** The same source without sequence numbers and trailing blanks. */
    static String bareSource() throws Exception {
        File f = File.createTempFile("cust", ".mfs");
        f.deleteOnExit();
        String[] lines = read(new BufferedReader(new FileReader(SOURCE))).split("\n");
        FileWriter w = new FileWriter(f);
        for (int i = 0; i < lines.length; i++)
            w.write(lines[i].substring(0, 72).replaceAll("\\s+$", "") + "\n");
        w.close();
        return f.getPath();
    }

    @Test
    public void mfsAsRecordLayout() throws Exception {
        String[] sources = { SOURCE, bareSource() };
        for (int i = 0; i < sources.length; i++) {
            MFS mfs = new MFS(LOG, sources[i]);
            assertEquals(2, mfs.getNMsgs());
            assertEquals(1, mfs.getNFormats());
            MfsFormat fmt = mfs.getFormat("FMT1");
            assertEquals(3, fmt.getNDflds());
            assertEquals(20, fmt.getDfld("CUSTNM").getLength());
            assertSame(mfs.getMessage("MSGI"), fmt.getInputMessage());
            assertSame(mfs.getMessage("MSGO"), fmt.getOutputMessage());
            assertEquals("MSGO", mfs.getMessage("MSGI").getNxt());
            // 35 bytes: the 7-character literal LIT00, the 8-character CUSTNO and the 20-character
            // CUSTNM, as the description below lists.
            assertEquals(35, mfs.getMessage("MSGI").getLength());
            // The generated text indents with seven spaces and then one tab per level. It places a
            // level-10 group named MFS above a level-15 group per message and level-20 fields.
            assertEquals("       \t10 MFS.\n       \t\t15 MSGI.\n       \t\t\t20 LIT00 PIC  X(7).\n"
                    + "       \t\t\t20 CUSTNO PIC  X(8).\n       \t\t\t20 CUSTNM PIC  X(20).\n",
                    read(mfs.toCobolDataDescription("MSGI")));
            assertTrue(read(mfs.toCobolDataDescription("MSGO")).contains("20 LIT11 PIC  X(2)."));
        }

        // The source string names the MFS file, and after '#' it names the message to use as the
        // layout.
        LegacyRecord rec = new LegacyRecord("MFS:" + sources[1] + "#MSGI", null, null, false, "MSGI", LOG);
        LegacyField[] f = rec.getFieldArray();
        assertEquals(3, f.length);
        assertEquals("CUSTNM", f[2].getName());
        assertEquals(35, rec.length());
        LegacyFieldConverter lfc = new LegacyFieldConverter(new LegacyMetadataCodePage("Cp037"), LOG);
        XmlDocument doc = new XmlDocument("<MSGI/>");
        // The first 7 bytes ("TRAN01 ") fill LIT00, the next 8 fill CUSTNO and the last 20 fill
        // CUSTNM. The text is encoded in Cp037 so that the converter, set to that code page,
        // decodes it back.
        rec.toXML("TRAN01 C0000042JOHN SMITH          ".getBytes("Cp037"), 0, doc, doc.getRootTree(), lfc, false);
        assertEquals("C0000042", doc.getRootTree().findChildByName("CUSTNO").getValue());
        assertEquals("JOHN SMITH          ", doc.getRootTree().findChildByName("CUSTNM").getValue());
    }

    @Test
    public void fieldsWithoutLength() throws Exception {
        File f = File.createTempFile("flags", ".mfs");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // Only CODE has a DFLD with LTH=1. FLAG, written in parentheses, and MARK have no DFLD and
        // no length.
        w.write("FMT2     FMT\n         DEV   TYPE=(3270,2),FEAT=IGNORE\n         DIV   TYPE=INOUT\n         DPAGE\n"
                + "CODE     DFLD  POS=(1,2),LTH=1\n         FMTEND\nMSGX     MSG   TYPE=INPUT,SOR=(FMT2,IGNORE)\n         SEG\n"
                + "         MFLD  CODE,JUST=R\n         MFLD  (FLAG)\n         MFLD  MARK\n         MSGEND\n         END\n");
        w.close();
        MFS mfs = new MFS(LOG, f.getPath());
        // Each of the three fields counts as one byte, for 3 in all, which the description below
        // shows as X(1) each.
        assertEquals(3, mfs.getMessage("MSGX").getLength());
        assertEquals("       \t10 MFS.\n       \t\t15 MSGX.\n       \t\t\t20 CODE PIC  X(1).\n"
                + "       \t\t\t20 FLAG PIC  X(1).\n       \t\t\t20 MARK PIC  X(1).\n",
                read(mfs.toCobolDataDescription("MSGX")));
    }
}
