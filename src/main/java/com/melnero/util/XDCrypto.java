package com.melnero.util;

/**
 * Encryption / Decryption Utility.
 * This encrypts and decrypts strings
 * on the basis of special sequences in the strings themselves.
 *
 * This is an obfuscation used to prevent the casual acquisition
 * of private passwords.  It can only be a deterrent to snoopers and is not
 * a safe encryption technique.
 *
 * Text starting with '/' or with one of the skip prefixes is returned unchanged.
 * Encrypted text is wrapped in ENCR( ) and every character is written as the
 * number of its decimal digits followed by the decimal code itself.
 * A time based salt is mixed into the text so that encrypting the same
 * string twice usually gives different results.<br>
 *
 */
public final class XDCrypto {

    /**
     * Flag values for crypto: true encodes, false decodes.
     */
    public static final boolean ENCRYPT = true;
    public static final boolean DECRYPT = false;

    private XDCrypto() {

    }

    /**
     * Crypto
     * This routine calls the other crypo routine.  It is passed a string and returns the
     * result in a string.
     *
     * @param flag True to encrypt, false to decrypt
     * @param text A string to be encrypted or decrypted
     * @return String  The resulting string
     */
    public static String crypto(boolean flag, String text) {
        return crypto(flag, new StringBuffer(text));
    }

    /**
     * Array of String values to skip when <b>Encoding</b>.
     */
    private final static String skipPrefixes[] =
            { "ENCR(", "LDAP(", "FILE(", "TAG(", "SR(" };

    /**
     * Array of String values to skip when <b>Decoding</b>.
     */
    private final static String skipPrefixesDecr[] =
            { "LDAP(", "FILE(", "TAG(", "SR(" };

    /**
     * Determine if text is found in the list
     * This searched a list of strings in a text buffer to see if any of the
     * strings in the array are found at the beginning of the text buffer.
     *
     * @param skip
     * @param text
     * @return boolean True if found, false if not found.
     */
    private static boolean skip(String skip[], StringBuffer text) {
        // Prefixes are matched case-insensitively, and only at the start of the text.
        String s = text.toString();
        for (int i = 0; i < skip.length; i++)
            if (s.regionMatches(true, 0, skip[i], 0, skip[i].length()))
                return true;
        return false;
    }

    /**
     * Salt positions. Encoding inserts from the highest offset down, so each salt lands at its
     * offset in the original text. Decoding deletes from the lowest offset up, so each deletion
     * shifts the next salt into place. Example with sample digits: "abcdefghij" becomes
     * "1ab2cd3efgh4ij", and deleting at 0, 2, 4 and 8 in turn restores it.
     */
    private static int push[] = { 8, 4, 2, 0 };
    private static int pull[] = { 0, 2, 4, 8 };

    /**
     *  crypto
     *  Crypto Routine.
     *
     *  This routine is used by other ojects to encrypt passwords and other information.
     *
     *  boolean encrypt;  True to encrypt,  false to un-encrypt
     *  String text;  text to encrypt
     *
     */
    public static String crypto(boolean encrypt, StringBuffer text) {

        int pwpos = 0;
        // key values subtracted from each encoded character
        int hide[] =
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0 };
        int pwlen = hide.length;

        if (text == null)
            return "";
        int len = text.length();
        if (len == 0)
            return text.toString();
        StringBuffer sb = new StringBuffer(len);

        if (encrypt) {
            // ts % 9 gives a starting digit of 0..8, and (ts >> 2) % 2 gives an extra step of 0 or
            // 1 after each increment, so the salt digits rise by 1 or 2 modulo 10. Example: start
            // 3 with step 1 inserts 3, 5, 7, 9 and leaves 1 for the leading char.
            long ts = System.currentTimeMillis();
            long saltCount = ts % 9;
            long saltSequence = ts >> 2;
            saltSequence %= 2;

            // text starting with '/' is left alone
            if (text.charAt(0) == '/')
                return text.toString();

            // ENCR( is in this list so that text already encoded is not encoded twice.
            if (skip(skipPrefixes, text))
                return text.toString();

            sb.append("ENCR(");

            // These inserts change the caller's StringBuffer; crypto(boolean, String) passes a
            // fresh buffer. Offsets are compared with the original length, so short text gets
            // fewer salt digits.
            for (int pi = 0; pi < push.length; pi++)
                if (push[pi] <= len) {
                    // saltCount stays within 0..9, so each insert adds exactly one decimal digit.
                    text.insert(push[pi], saltCount++);
                    saltCount += saltSequence;
                    saltCount %= 10;
                }
            // The leading salt char has a code of 0..9. Decoding recognises salted text by a first
            // char below 11.
            text.insert(0, (char) saltCount);

            len = text.length();
            for (int i = 0; i < len; i++) {
                // Only the low 8 bits of each char are kept, so only codes 0..255 decode back
                // unchanged.
                byte left = (byte) text.charAt(i);
                // Swaps the two nibbles and inverts every bit: 'A' (0x41) becomes 0x14, then 0xEB,
                // which is written below as 235.
                byte right = (byte) ((left >> 4) & 0xf);
                left &= 0xf;
                left <<= 4;
                left |= right;
                left ^= 255;

                int tmp = left & 0xff;
                // hide entries are used in turn, cycling after hide.length characters. Decoding
                // adds the same entry back at the same position.
                tmp -= hide[pwpos];

                if (++pwpos >= pwlen)
                    pwpos = 0;

                Integer ii = new Integer(tmp);
                // Each value is written as its digit count followed by its digits: 235 becomes
                // "3235" and 7 becomes "17". Decoding reads these counts.
                int iilen = ii.toString().length();
                String il = String.valueOf(iilen);
                sb.append(il);
                sb.append(ii.toString());
            }
            sb.append(')');
            return sb.toString();
        } else {
            char ar3[] = { 0, 0, 0 };
            char ar2[] = { 0, 0 };
            char ar1[] = { 0 };

            int i = 0;
            // The ENCR( wrapper is recognised by the first and fifth chars only. The five leading
            // chars and the last char are then dropped.
            if ((text.charAt(0) == 'E'
                    || text.charAt(0) == 'e')
                    && text.charAt(4) == '(') {
                String t = new String(text);
                t = t.substring(5, t.length() - 1);
                len = t.length();
                text = new StringBuffer(t);
            } else if (text.charAt(0) == '/' || skip(skipPrefixesDecr, text))
                return text.toString();

            while (i < len) {
                char clen = text.charAt(i);
                Integer ii = null;

                switch (clen) {

                    case '1' :
                        ar1[0] = 0;
                        text.getChars(++i, i + 1, ar1, 0);
                        ii = new Integer(new String(ar1));
                        i++;
                        break;

                    case '2' :
                        ar2[0] = 0;
                        ar2[1] = 0;
                        text.getChars(++i, i + 2, ar2, 0);
                        ii = new Integer(new String(ar2));
                        i += 2;
                        break;

                    case '3' :
                        ar3[0] = 0;
                        ar3[1] = 0;
                        ar3[2] = 0;
                        text.getChars(++i, i + 3, ar3, 0);
                        ii = new Integer(new String(ar3));
                        i += 3;
                        break;
                }

                // The swap-and-invert step is its own inverse: 235 is 0xEB, which swaps to 0xBE
                // and inverts to 0x41, giving 'A' again.
                byte left = (byte) ((int) ii.intValue());

                left += hide[pwpos];

                if (++pwpos >= pwlen)
                    pwpos = 0;

                byte right = (byte) ((left >> 4) & 0xf);
                left &= 0xf;
                left <<= 4;
                left |= right;
                left ^= 255;

                sb.append((char) (left & 0xff));
            }
            // A first char below 11 marks salted output. That char and the four salt digits are
            // removed at the pull offsets, as in the example above.
            if (sb.charAt(0) < 11) {
                sb.delete(0, 1);
                for (int pi = 0;
                    pi < pull.length && pull[pi] <= sb.length(); pi++) {
                    int ppx = pull[pi];
                    sb.delete(ppx, ppx + 1);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Applies only the nibble swap and inversion, with no salt, key, digit counts or wrapper. Its
     * output is therefore not crypto output, and it cannot read crypto output.
     */
    public String CryptoMagic(StringBuffer text, int len) {

        StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            byte left = (byte) text.charAt(i);
            byte right = (byte) ((left >> 4) & 0xf);

            left &= 0xf;
            left <<= 4;
            left |= right;
            left ^= 255;

            sb.append((char) left);
        }
        return sb.toString();
    }

    /**
     * With one argument, the text is encoded and then decoded again. With more arguments, only the
     * first is decoded.
     */
    public static void main(String[] args) {
        String in = args[0];

        StringBuffer sb = new StringBuffer(in);
        if (args.length == 1) {
            String out = crypto(true, sb);
            sb = new StringBuffer(out);
            String out2 = crypto(false, sb);

            System.out.println("crypto in='" + in + "' crypt='" + out
                    + "' clear='" + out2 + "'");
        } else {
            String out2 = crypto(false, sb);
            System.out.println("crypto in='" + in + "' clear='" + out2
                    + "'");
        }
    }
}
