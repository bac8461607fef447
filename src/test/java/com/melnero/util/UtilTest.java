package com.melnero.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilTest {

    @Test
    public void cryptoRoundTrip() {
        String[] texts = { "secret", "pässwörd½", "a" };
        for (int i = 0; i < texts.length; i++) {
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
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            XDCrypto.main(new String[] { "hello" });
        } finally {
            System.setOut(old);
        }
        String s = out.toString();
        assertTrue(s, s.matches("(?s)crypto in='hello' crypt='ENCR\\(\\d+\\)' clear='hello'\\s*"));
    }

    @Test
    public void compressRoundTrip() {
        String s = "<rec>" + "hello world ".repeat(50) + "é</rec>";
        String c = StringCompressor.compress(s);
        assertTrue(c.length() < s.length());
        assertEquals(s, StringCompressor.decompress(c));
        try {
            StringCompressor.decompress(c.substring(0, c.length() / 2));
            fail("truncated input accepted");
        } catch (IllegalStateException expected) {
        }
    }
}
