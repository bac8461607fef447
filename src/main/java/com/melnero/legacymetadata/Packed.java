package com.melnero.legacymetadata;

import java.util.Arrays;

public final class Packed {
  @SuppressWarnings("unused")
  private byte[] num;
  @SuppressWarnings("unused")
  private double value;

  @SuppressWarnings("unused")
  private Packed() {}

  /**
   * Packed decimal: two digits per byte, and the low nibble of the last byte is the sign. 0x12
   * 0x3D gives -123.
   */
  public static long parsePacked(byte b[]) {
                                                                            
    int sign = 0;
    double power = (b.length * 2) -2;   //first chunk of 2 digits, first digit is * 10 ^ power

    long value = 0;
    for (int i = 0; i < b.length; i++) {   //for each byte
      // An int shift by 32 is taken modulo 32 and leaves b[i] unchanged; the masks pick the
      // nibbles.
      int p = b[i] >>> 32;   //first digit from byte
      p &= 0xF0;
      p >>>= 4;
      int p1 = b[i] >>> 32;  //get second digit from byte (sign digit on last byte)
      p1 &= 0x0F;

      value += p * (long) Math.pow(10, power);

      if (i == b.length - 1) {  //The last byte of the packed decimal is not a value byte, it is a sign
        sign = p1;
      }    
      else {
        value = value + (p1 * (long) Math.pow(10, power - 1));
      }
      power -= 2;  //use next chunk of 2 digits
    }

                                                                            
    // Sign nibbles 0xD and 0xE are negative; every other nibble is positive.
    if (sign == 13 || sign == 14) {
      value  = 0 - value;
    }

    return value;
  }
            
  /**
   * Right-aligns the digits and ends with sign c or d: -123 in 2 bytes is "123d", giving 0x12
   * 0x3D.
   */
  public static byte[] getBytes(long l, int len) {
    byte[] ret = new byte[len];
    char[] work = new char[len*2];          //two digits per byte
    Arrays.fill(work, '0');
    String src = Long.toString(l < 0 ? -l : l);
    // The sign takes one nibble, so at most len*2-1 digits fit.
    if (src.length() >= work.length)
    throw new NumberFormatException("Packed Overflow fitting " + l + " into " + len + " bytes");
    src.getChars(0, src.length(), work, work.length-1-src.length());
    work[work.length-1] = l < 0 ? 'd' : 'c'; 
    for (int bp=0,cp=0; bp < ret.length;)
    ret[bp++] = (byte)((Character.digit(work[cp++],16) << 4) |
    Character.digit(work[cp++], 16));
    return ret;
  }
  
  public static void main(String[] args) throws Exception {
    long l    = Long.parseLong(args[0]);
    int len   = Integer.parseInt(args[1]);
    byte [] b = Packed.getBytes(l,len);
    long n    = Packed.parsePacked(b);
    System.out.println("args: " + l + " " + len);
    for (int i=0;i<b.length;i++) {
      int x = b[i] & 0xff;
      System.out.print(x < 15 ? " 0" : " ");
      System.out.print(Integer.toHexString(x));
    }
    System.out.println("\n" + n);
  }
}
