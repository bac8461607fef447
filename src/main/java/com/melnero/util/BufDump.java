package com.melnero.util;

public final class BufDump {
    private BufDump() {}

    /**
     * This is a Utility routine used to convert a bunch of unreadable characers
     * into a readable Hexadecimal string.  It takes a buffer as input and uses
     * a StringBuffer object to format the output.
     *
     */
    public static String toHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, with a space after every fourth byte and a
        // newline after every sixteenth. Example: 20 bytes give four 8-digit groups on the first
        // line, then one group followed by a space.
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = byteToHex(bytes[i]);
            bf.append(hex);
            if ((i + 1) % 16 == 0)
                bf.append('\n');
            else if ((i + 1) % 4 == 0) bf.append(' ');
        }
        return bf.toString();
    }

    /**
     * This is a Utility routine used to convert a bunch of unreadable characers
     * into a readable Hexadecimal string.  It takes a byte array as an input.
     * It also uses a limit value to restrain the data being formatted.
     *
     */
    public static String toHex(byte[] bytes, int len) {
        StringBuffer bf = new StringBuffer();
        // len must not exceed bytes.length.
        for (int i = 0; i < len; i++) {
            String hex = byteToHex(bytes[i]);
            bf.append(hex);
            if ((i + 1) % 16 == 0)
                bf.append('\n');
            else if ((i + 1) % 4 == 0) bf.append(' ');
        }
        return bf.toString();
    }

    /**
     * This is a Utility routine used to convert a bunch of unreadable characers
     * into a readable Hexadecimal string.  It takes a byte array as an input.
     * It also uses a limit value to restrain the data being formatted and an offset
     * value that determines what byte to start the formatting with.
     *
     */
    public static String toHex(byte[] bytes, int len, int off) {
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Grouping counts from off, not from the start of the array. off + len must not exceed
            // bytes.length.
            String hex = byteToHex(bytes[i + off]);
            bf.append(hex);
            if ((i + 1) % 16 == 0)
                bf.append('\n');
            else if ((i + 1) % 4 == 0) bf.append(' ');
        }
        return bf.toString();
    }

    /**
     * This method actually performs the conversions to turn bytes into pairs
     * of hex characters.
     *
     */
    private static String byteToHex(byte value) {
        char[] array;
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        array =
                new char[]{ hexDigit[(value >> 4) & 0x0F],
                    hexDigit[value & 0x0F] };
        return (new String(array));
    }
}
