package com.melnero.util;

import java.nio.charset.Charset;

/**
 * Maps the IANA charset names found in MIME and HTTP headers to Java charset names.
 */
public class EncodingMap {

    private EncodingMap() {
    }

    /**
     * @param iana the charset value of a Content-Type, as found in the header
     * @return the Java charset name, or null when the charset is unknown
     */
    public static String getIANA2JavaMapping(String iana) {
        if (iana == null)
            return null;
        int end = iana.indexOf(';');
        String name = (end == -1 ? iana : iana.substring(0, end)).replace("\"", "").trim();
        try {
            return Charset.isSupported(name) ? Charset.forName(name).name() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
