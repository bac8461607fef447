package com.melnero.util;

import java.util.zip.CRC32;

/**
 * CRC-32 checksum of a byte array, as used to seal licence data.
 */
public class CRC {

    private CRC() {
    }

    public static int crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
