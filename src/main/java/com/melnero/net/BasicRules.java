package com.melnero.net;

/**
 *
 * This interface is directly based on RFC&nbsp;2616. So, the class defined
 * therein are used to specify the parameters of the other higher level
 * parsers.
 *
 * here is a quote from the <a href="http://www.ietf.org/rfc/rfc2616.txt">RFC</a>:
 * <br><br><code><pre>
 *      OCTET          = &lt;any 8-bit sequence of data>
 *      CHAR           = &lt;any US-ASCII character (octets 0 - 127)>
 *      UPALPHA        = &lt;any US-ASCII uppercase letter "A".."Z">
 *      LOALPHA        = &lt;any US-ASCII lowercase letter "a".."z">
 *      ALPHA          = UPALPHA | LOALPHA
 *      DIGIT          = &lt;any US-ASCII digit "0".."9">
 *      CTL            = &lt;any US-ASCII control character
 *                       (octets 0 - 31) and DEL (127)>
 *      CR             = &lt;US-ASCII CR, carriage return (13)>
 *      LF             = &lt;US-ASCII LF, linefeed (10)>
 *      SP             = &lt;US-ASCII SP, space (32)>
 *      HT             = &lt;US-ASCII HT, horizontal-tab (9)>
 *      DQUOTE         = &lt;US-ASCII double-quote mark (34)>
 * </pre></code><br>
 */
public class BasicRules {

    /** <code>CR</code> ASCII code */
    public static final byte CR = 13;
    /** <code>LF</code> ASCII code */
    public static final byte LF = 10;
    /** <code>SP</code> ASCII code */
    public static final byte SP = 32; // space character
    /** <code>HT</code> ASCII code */
    public static final byte HT = 9;  // tab character.
    /** <code>DQUOTE</code> ASCII code */
    public static final byte DQUOTE = 34;
    /** <code>DEL</code> ASCII code */
    public static final byte DEL = 127; // delete character

    /** <code>COLON</code> ASCII code */
    public static final byte COLON = 58;

    /** US_ASCII encoding code */
    public static final String US_ASCII = "8859_1";

    /** Prevents class instantiation */
    private BasicRules(){}

    /** Checks if a given character is a ASCII CTL character. */
    public static final  boolean isCTL(byte b) {
        // byte is signed, so octets 128..255 are negative and fail both tests; for example 0xFF
        // arrives as -1.
        return (b >= 0 && b <= 31) || b == DEL;
    }

    /** Checks if a given character is a ASCII CHAR character. */
    public static final boolean isCHAR(byte b) {
        // A byte can never exceed 127, so this is true exactly when b is non-negative, which
        // excludes octets 128..255.
        return (b >= 0 && b <= 127);
    }
    
    /** Checks if a given character is a ASCII UPALPHA character. */
    public static final boolean isUPALPHA(byte b) {
        // The char literals widen to int, so the range compares code values 65..90.
        return (b >= 'A' && b <= 'Z');
    }

    /** Checks if a given character is a ASCII LOALPHA character. */
    public static final boolean isLOALPHA(byte b) {
        return (b >= 'a' && b <= 'z');
    }

    /** Checks if a given character is a ALPHA character. */
    public static final boolean isALPHA(byte b) {
        return isUPALPHA(b) || isLOALPHA(b);
    }

    /** Checks if a given character is a ASCII DIGIT character. */
    public static final boolean isDIGIT(byte b) {
        return (b >= '0' && b <= '9');
    }

    /** ASCII CR and LF sequence. */
    public final static String CRLF = new String(new byte[]{CR, LF});

    /** HEXA digit codes */
    public final static byte HEX[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
