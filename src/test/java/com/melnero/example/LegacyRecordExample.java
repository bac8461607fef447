package com.melnero.example;

import java.io.ByteArrayOutputStream;
import java.io.File;

import com.cydetia.common.ILogger;
import com.melnero.idom.XmlDocument;
import com.melnero.legacymetadata.LegacyFieldConverter;
import com.melnero.legacymetadata.LegacyMetadataCodePage;
import com.melnero.legacymetadata.LegacyRecord;
import com.melnero.legacymetadata.Packed;
import com.melnero.legacymetadata.ZonedDecimal;
import com.melnero.stubs.ConsoleLogger;
import com.melnero.util.BufDump;

/**
 * Compiles the copybook order.cpy, converts an EBCDIC order record to XML,
 * prints it, converts the XML back and prints the bytes in hex.
 */
public class LegacyRecordExample {

    public static void main(String[] args) throws Exception {
        ILogger logger = new ConsoleLogger();
        String fd = new File(LegacyRecordExample.class.getResource("order.cpy").toURI()).getPath();
        LegacyRecord rec = new LegacyRecord(fd, null, null, true, "ORDER", logger);
        LegacyFieldConverter lfc = new LegacyFieldConverter(new LegacyMetadataCodePage("Cp037"), logger);

        // the record as the host sends it: id, customer, quantity (zoned), price (packed, 2 decimals)
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write("A-1001".getBytes("Cp037"));
        record.write("ACME CORP ".getBytes("Cp037"));
        record.write(ZonedDecimal.getBytes(lfc.getCP(), 42, 4));
        record.write(Packed.getBytes(1999, 4));

        XmlDocument doc = new XmlDocument("<order/>");
        rec.toXML(record.toByteArray(), 0, doc, doc.getRootTree(), lfc, true);
        System.out.println(doc.getRootXML());

        byte[] back = rec.toBytes(doc.getRootTree().getFirstChildNode(), lfc, true, true);
        System.out.println(BufDump.toHex(back));
    }
}
