/*
 * Converts between zoned decimal bytes in a given code page and long values. The sign is carried
 * in the high nibble of the last digit as EBCDIC defines it, so both methods pass that last
 * character through Cp500 whatever the record's own code page. The leading digits are handled as
 * plain characters in that code page.
 */
package com.melnero.legacymetadata;

import com.melnero.util.BufDump;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ZonedDecimal {

  private static final String EBCDIC = "Cp500";

  private ZonedDecimal() {}
  
  /**
   * Decodes b in cp, then re-encodes the last character as EBCDIC to read its zone (sign) and its
   * digit. For example, Cp500 bytes F1 F2 F3 F4 give "1234"; the last byte F4 has zone F0, so the
   * sign is +; tens is 123 × 10 = 1230 and the result is 1234.
   */
  public static long parseZonedDecimal(LegacyMetadataCodePage cp,byte [] b) throws NumberFormatException {
    try {
        String s = new String(b,cp.toString());
        // An all-blank field is read as zero.
        if ( s != null && s.trim().length() == 0 ) {
          return 0;
        }
        int n = s.length();
        int sign;
        int digit;
        byte [] tail = s.substring(n-1,n).getBytes(EBCDIC);
        sign = tail[0] & 0xF0;
        digit = tail[0] & 0x0F;

        // Zones D0 and E0 mean negative, C0 and F0 positive; any other zone is rejected.
        if ( sign == 0xD0 ||  sign == 0xE0 )
          sign = -1;
         else if (sign == 0xC0 ||  sign == 0xF0 )
           sign = 1;
       else {
            throw new NumberFormatException("Invalid Zoned Decimal sign digit, value[" + BufDump.toHex(b) + "]");
       }

       if ((digit) >9) {
            throw new NumberFormatException("Invalid Zoned Decimal sign digit, value[" + BufDump.toHex(b) + "]");
        }
        // A single-character field has no leading digits, so tens is 0: byte F1 alone parses as 1.
        long tens = n < 2 ? 0 : (Long.parseLong(s.substring(0,n-1)) * 10); 
        return sign * (tens + digit);
    } catch (NumberFormatException nfe ) {
      throw new NumberFormatException("Error parsing Zoned Decimal field, value[" + BufDump.toHex(b) + "]");
    } catch (UnsupportedEncodingException uee ) {
      throw new NumberFormatException("Error converting Zoned Decimal from" + cp.toString());
    } catch (Exception e  ) {
      throw new NumberFormatException("Error parsing Zoned Decimal field, value[" + BufDump.toHex(b) + "]" + e );
    }
  }

  /**
   * Builds the last digit with a D0 (negative) or F0 (positive) zone, decodes it as EBCDIC,
   * prefixes the remaining digits and encodes the result in cp. For -1234 in 8 bytes of Cp500:
   * tail 0xD4, digits F1 F2 F3 D4, result F0 F0 F0 F0 F1 F2 F3 D4.
   */
  public static byte[] getBytes(LegacyMetadataCodePage cp,long l,int len) throws NumberFormatException {
    try {
      long al = java.lang.Math.abs(l);
      byte [] tail = new byte[1];
      tail[0] = (byte)((al%10) | ((l < 0) ? 0xD0 : 0xF0));
      String t = new String(tail,EBCDIC);
      String s = al > 9 ? Long.toString(al / 10) : "";
      byte [] digits = (s + t).getBytes(cp.toString());
      // More digits than len bytes is an overflow; fewer are left-padded below.
      if (digits.length > len)
        throw new NumberFormatException("Zoned Decimal overflow creating byte["
            + len + "] from " + l);
      if(digits.length ==  len) return digits;
      byte [] result = new byte[len];  
      // Padding uses cp's byte for the character "0", so it stays a valid zoned digit after
      // decoding.
      Arrays.fill(result,0,result.length-digits.length,"0".getBytes(cp.toString())[0]);
      System.arraycopy(digits,0,result,result.length-digits.length,digits.length);
      return result;
    } catch (UnsupportedEncodingException oee ) {
      throw new NumberFormatException("Error converting Zoned Decimal to " + cp.toString());
    }
  }

  /**
   * Round-trips 1234 and -1234 through Cp500 and UTF-8 in 8 bytes, then parses a 100-byte buffer
   * and a single 0xF1 byte, printing each result or its stack trace.
   */
  public static void main(String args[]) {
 
   byte [] b = new byte[5];
    b[0] = (byte)0xF1;
    b[1] = (byte)0xF2;
    b[2] = (byte)0xF3;
    b[3] = (byte)0xF4;
    b[4] = (byte)0x5F;

    byte [] nn = new byte[100];
    for (int i=0;i < nn.length;i++) {
      nn[i] = (byte)0xF1;
    }

   LegacyMetadataCodePage cp500  = null;
   try {
      cp500 = new LegacyMetadataCodePage("Cp500");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    LegacyMetadataCodePage cputf8  = null;
    try {
      cputf8 = new LegacyMetadataCodePage("utf8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    
    byte [] val;
    long l;
    try {
      val = ZonedDecimal.getBytes(cp500,1234,8);
      l = ZonedDecimal.parseZonedDecimal(cp500,val);
      System.out.println("a. " + l);
    } catch ( Exception e ) {
      e.printStackTrace();
    }

    try {
      val = ZonedDecimal.getBytes(cp500,-1234,8);
      l = ZonedDecimal.parseZonedDecimal(cp500,val);
      System.out.println("b. " + l);
    } catch ( Exception e ) {
      e.printStackTrace();
    }


    try {
      val = ZonedDecimal.getBytes(cputf8,1234,8);
      l = ZonedDecimal.parseZonedDecimal(cputf8,val);
      System.out.println("c. " + l);
    } catch ( Exception e ) {
      e.printStackTrace();
    }

    try {
      val = ZonedDecimal.getBytes(cputf8,-1234,8);
      l = ZonedDecimal.parseZonedDecimal(cputf8,val);
      System.out.println("d. " + l);
    } catch ( Exception e ) {
      e.printStackTrace();
    }
    
    try {
      l = ZonedDecimal.parseZonedDecimal(cputf8,nn);
      System.out.println("e. " + l);
    } catch ( Exception e ) {
      e.printStackTrace();
    }
 
     try {
       byte [] f1 = new byte[1];
       f1[0] = (byte)0xF1;
      l = ZonedDecimal.parseZonedDecimal(cp500,f1);
      System.out.println("f. " + l);
    } catch ( Exception e ) {
      e.printStackTrace();
    }
 
  }
}
