/*
 * Converts between Java Strings and the fixed-length byte images of remote record fields, picking
 * the encoding from the field's type code. Binary integers and floats go through big-endian
 * DataOutput/DataInput streams, packed and zoned decimals through the Packed and ZonedDecimal
 * helpers, text and DBCS through the codepage name used as a Java charset, and hex as two digits
 * per byte. toBytes goes from String to bytes and the toString overloads go back, while toPadBytes
 * builds filler images for unused buffer areas. Each instance holds one codepage plus the space
 * pad byte derived from it, and setCP recomputes that byte whenever the codepage changes.
 */
package com.melnero.legacymetadata;

import com.cydetia.common.ILogger;
import com.melnero.util.BufDump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Class uses field metadata and a codepage to convert between local Strings and data in the
 * remote machine's native format. Works with byte arrays only, so it does not depend on the
 * kind of stream the bytes are read from or written to.
 */

public class LegacyFieldConverter
{

  //-----------------
  // instance data
  //-----------------

  private LegacyMetadataCodePage cp;

  /**
   * When true, alpha and DBCS text shorter than the field is returned at its encoded length with
   * no padding; only setNoPad sets it, and no shown method clears it.
   */
  private boolean noPad = false; 

  /**
   * Default-locale parser for float and double input, so separators follow the JVM locale: in a
   * US-style locale "1,234.5" parses to 1234.5.
   */
  private NumberFormat nf;

  private ILogger logger;

  /**
   * These bytes bracket DBCS text in encoded form; toBytes strips them from the encoded string and
   * toString(field, start, data) puts them back around the raw field bytes before decoding.
   */
  private static final byte SHIFT_OUT = 0x0E;
  private static final byte SHIFT_IN  = 0x0F;


  /**
   * The current codepage's encoding of a single space, used as the default alpha pad; the
   * constructor and setCP keep it in step with cp.
   */
  byte spacePad;
  //-----------------



  public LegacyFieldConverter(LegacyMetadataCodePage cp, ILogger logger)
  {
    this.cp = cp;
      this.logger = logger;

    nf = NumberFormat.getInstance();
    try {
      // Only the first encoded byte is kept as the pad; an unknown charset name falls back to
      // 0x20.
      byte[] pads = " ".getBytes(cp.toString());
      this.spacePad = pads[0];
    } catch (UnsupportedEncodingException uee) {
      this.spacePad = (byte) 0x20; //just take a guess
    }

  }

  public LegacyMetadataCodePage getCP()
  {
    return cp;
  }

  /**
   * Recomputes spacePad the same way the constructor does, so later padding uses the new codepage.
   */
  public void setCP(LegacyMetadataCodePage cp)
  {
    this.cp = cp;
    try {
      this.spacePad = " ".getBytes(cp.toString())[0];
    } catch (UnsupportedEncodingException uee) {
      this.spacePad = (byte) 0x20; //just take a guess
    }
  }                              

  public String getRemoteCodePage()
  {
    return cp.toString();
  }

  public void setNoPad() 
  {
    noPad = true;
  }

  /**
   * Encodes data into the field's remote byte form by field type; parse failures and unknown
   * charsets surface as NumberFormatException naming the field and input. An unlisted type yields
   * an empty array, as does an integer field whose length is not 1, 2, 4 or 8, because no write
   * branch runs.
   */
  public byte[] toBytes(LegacyField field, String data)
    throws NumberFormatException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    byte b[] = null;
    int fieldLen = field.getLength();

    if (logger.isDebugEnabled()) {
      logger.debug("toBytes: " + field.getName() + " input: <" + data + ">");
    }

    int i;

    switch (field.getType()) {

      case LegacyField.FD_INTEGER_TYPE : // numeric

        int scale = field.getDec();
        long n;

        try {
          // A nonzero scale rounds half-up to scale digits and shifts to an unscaled long:
          // "12.345" with scale 2 becomes 12.35, then 1235. With scale 0 the input must be a plain
          // integer, so "12.0" is rejected.
          if (scale != 0) {
            BigDecimal bd = new BigDecimal(data);
            BigDecimal bd1 = bd.setScale(scale, BigDecimal.ROUND_HALF_UP );
            bd1 = bd1.multiply( BigDecimal.valueOf( (long)Math.pow(10,scale) ) );
            n = bd1.longValue();
          } else {
            n = Long.parseLong( data );
          }
          // i carries the low 32 bits for the shorter writes; writeShort and writeByte keep only
          // the low 16 or 8 bits, so 300 in a 1-byte field becomes 0x2C.
          i = (int) n;
        } catch( NumberFormatException nfe ) {
          throw new NumberFormatException( "Error creating Numeric byte[] for field " + field.getName() + " from data:" + data);
        }

        try {
          // DataOutputStream writes big-endian, so 258 in a 2-byte field becomes 0x01 0x02.
          if (fieldLen == 8) {
            dos.writeLong( n );
          } else if (fieldLen == 4) {
            dos.writeInt( i );
          } else if (fieldLen == 2) {
            dos.writeShort( i );
          } else if (fieldLen == 1) {
            dos.writeByte( i );
          }

          b = bos.toByteArray();
        } catch( IOException ioe ) {
          throw new NumberFormatException( "Error creating Numeric byte[] for field " + field.getName() + " from data:" + data);
        }
        break;

      case LegacyField.FD_FLOAT_TYPE : // float

        try {
          // Float and double ignore the field's scale and length: the output is always 4 or 8
          // big-endian IEEE bytes.
          Number num = nf.parse( data );
          float fl = num.floatValue();
          dos.writeFloat( fl );
          b = bos.toByteArray();
          break;
        } catch( ParseException pe ) {
          throw new NumberFormatException( "Error creating Float byte[] for field " + field.getName() + " from data:" + data);
        } catch( IOException ioe ) {
          throw new NumberFormatException( "Error creating Float byte[] for field " + field.getName() + " from data:" + data);
        }

      case LegacyField.FD_DOUBLE_TYPE : // double
        try {
          Number num = nf.parse( data );
          double dbl = num.doubleValue();

          dos.writeDouble( dbl );
          b = bos.toByteArray();
          break;
        } catch( ParseException pe ) {
          throw new NumberFormatException( "Error creating Double byte[] for field " + field.getName() + " from data:" + data);
        } catch( IOException ioe ) {
          throw new NumberFormatException( "Error creating Double byte[] for field " + field.getName() + " from data:" + data);
        }
      case LegacyField.FD_PACK_TYPE : // packed

        scale = field.getDec();
        long l;
        // Packed input is trimmed, and even with scale 0 it passes through BigDecimal, so "12.7"
        // is accepted and longValue truncates it to 12.
        String tData = data.trim();
        try {
          if (scale != 0) {
            BigDecimal bd = new BigDecimal(tData);
            BigDecimal bd1 = bd.setScale(scale, BigDecimal.ROUND_HALF_UP );
            bd1 = bd1.multiply( BigDecimal.valueOf( (long)Math.pow(10,scale) ) );
            l = bd1.longValue();
          } else {
            BigDecimal bd = new BigDecimal(tData);
            l = bd.longValue();
          }
        } catch( NumberFormatException nfe ) {
          throw new NumberFormatException( "Error creating Packed byte[] for field " + field.getName() + " from data:" + tData );
        }

        // Packed.getBytes gets the unscaled long and the field length in bytes.
        b = Packed.getBytes( l, fieldLen);
        break;

      case LegacyField.FD_ZONE_TYPE : // zoned decimal

        scale = field.getDec();
        // Zoned input is trimmed too, but with scale 0 it must parse as a plain long, unlike
        // packed.
        tData = data.trim();
        try {
          if (scale != 0) {
            BigDecimal bd = new BigDecimal(tData);
            BigDecimal bd1 = bd.setScale(scale, BigDecimal.ROUND_HALF_UP );
            bd1 = bd1.multiply( BigDecimal.valueOf( (long)Math.pow(10,scale) ) );
            l = bd1.longValue();
          } else {
            l = Long.parseLong( tData );
          }
        } catch( NumberFormatException nfe ) {
          throw new NumberFormatException( "Error creating ZonedDecimal byte[] for field " + field.getName() + " from data:" + data );
        }

        // The codepage is passed on because zoned digit bytes depend on it.
        b = ZonedDecimal.getBytes(cp, l, fieldLen);
        break;

      case LegacyField.FD_DBCS_TYPE : // DBCS
      case LegacyField.FD_ALPHA_TYPE  : // alpha
        try { 
          byte[] b1 = data.getBytes(cp.toString());

          // strip the shift-out / shift-in bytes surrounding DBCS data
          if (field.getType() == LegacyField.FD_DBCS_TYPE && b1.length > 1
            && b1[0] == SHIFT_OUT && b1[b1.length - 1] == SHIFT_IN){
            // Keeps only the content between the brackets: SO, four bytes, SI (6 bytes) becomes
            // those 4 bytes.
            byte[] b2 = new byte[b1.length - 2];
            System.arraycopy(b1, 1, b2, 0, b1.length - 2);
            b1 = b2;
          }

          // Text that fits is padded to the field length unless noPad is set; longer text is cut
          // to fieldLen.
          if (b1.length <= fieldLen) {

            //pad out
            if (noPad) {
              b = b1;
              break;
            }

            b = new byte[fieldLen];

            byte padByte;

            // A field fill character takes precedence over the codepage space.
            if (field.hasFillChar()) { 
              padByte = field.getFillchar();
            } else {
              padByte = spacePad;
            }

            // Right justification puts the pad first: "AB" in a 5-byte field becomes pad, pad,
            // pad, A, B. Left justification puts the pad after the text.
            if (field.getJustification() == LegacyField.FD_JUSTIFY_RIGHT) {
              //RIGHT
              for (int i1 = 0; i1 < b.length - b1.length; i1++) {
                b[i1] = padByte;
              }

              System.arraycopy(b1, 0, b, b.length - b1.length, Math.min(b1.length, b.length));

            } else {
              //LEFT

              System.arraycopy(b1, 0, b, 0, Math.min(b1.length, b.length));
              for (int i1 = 0; i1 < b.length - b1.length; i1++) {
                b[b1.length + i1] = padByte;
              }

            }

            break;
          } else {

            // Right justification keeps the last fieldLen bytes and left keeps the first, so
            // "ABCDEF" in 4 bytes becomes "CDEF" or "ABCD".
            b = new byte[fieldLen];

            if (field.getJustification() == LegacyField.FD_JUSTIFY_RIGHT) {
              System.arraycopy(b1, b1.length - b.length   , b, 0, b.length);
            } else {
              System.arraycopy(b1, 0, b, 0, b.length);

            }

            break;
          }
        } catch (UnsupportedEncodingException uee) {
          // An unknown charset is reported on stdout and then falls through to the throw below;
          // every successful path leaves the switch by break before reaching it.
          System.out.println( "-----------------------------------------------------");
          System.out.println( "ERROR Converting data to  CODEPAGE " + cp.toString() );
          System.out.println( "-----------------------------------------------------");
        }

        throw new NumberFormatException( "Error creating Alpha byte[] for field " + field.getName() + " from data:" + data + " (i18n.jar missing?)");

      case LegacyField.FD_HEX_TYPE : // hexadecimal
        try { 

          // Two hex digits make each byte, up to the field length. A trailing odd digit becomes a
          // high nibble and the remaining bytes are zero, so "ABC" in 3 bytes gives 0xAB 0xC0
          // 0x00. Digits beyond twice the length are ignored.
          int hlen = field.getLength(); 
          int slen = data.length();

          b = new byte[hlen];

          for (i=0; i<hlen && slen >= 2; i++,slen -= 2) {
            b[i] = (byte)Integer.parseInt( data.substring(i*2, (i*2)+2), 16 );
          }

          if (i<hlen && slen == 1) {
            b[i] = (byte)Integer.parseInt( data.substring(i*2, (i*2)+1) + "0" , 16 );
            i++;
          }

          while (i<hlen) {
            b[i++] = 0;
          } 

          break;
        } catch (NumberFormatException nfe) {
          // A bad digit prints its stack trace and then reaches the throw below.
          nfe.printStackTrace();
        }

        throw new NumberFormatException( "Error creating Hexadecimal byte[] for field " + field.getName() + " from data:" + data + " (i18n.jar missing?)");

      default :
        b = new byte[0];
    }

    if (logger.isDebugEnabled()) {
      logger.debug("toBytes: " + field.getName() + " output:\n" + hexDump(b) );
    }

    return b;

  }

  /**
   * pads the byte array for the field using the fill or space character, 0's or zoned zeros
   * depending upon the data type and the legacy codepage used. May be very useful when creating output
   * arrays of bytes for writing to a stream.(so unused areas of a byte buffer are initialized correctly)
   */

  public byte[] toPadBytes(LegacyField field)
  {
    // A field fill character, when set, replaces the codepage space as the alpha pad.
    if (field.hasFillChar()) {
      return toPadBytes(field, field.getFillchar());
    } else {
      return toPadBytes(field, spacePad);
    }
  }

  /**
   * same as the main toPadBytes method except the alpha pad character can be overridden
   */

  public byte[] toPadBytes(LegacyField field, byte alphaPad)
  {
    // The array has the field's length, and every byte gets the type's pad value.
    byte[] b = new byte[field.getLength()];

    byte pad;

    switch (field.getType()) {
      case LegacyField.FD_INTEGER_TYPE : // numeric
      case LegacyField.FD_FLOAT_TYPE : // float
      case LegacyField.FD_DOUBLE_TYPE : // double
      case LegacyField.FD_PACK_TYPE : // packed
      case LegacyField.FD_HEX_TYPE : // hexadecimal
        pad = (byte)0;
        break;
      case LegacyField.FD_ZONE_TYPE : // zoned decimal
        // The codepage name is compared with "ASCII" ignoring case; "ASCII" gets 0x30 and every
        // other name gets 0xF0.
        if (cp.toString().equalsIgnoreCase("ASCII") ) {
          pad = (byte)0x30;
        } else {
          pad = (byte)0xF0;
        }
        break;
      // Only the three alpha types use alphaPad; DBCS and any unlisted type get 0.
      case LegacyField.FD_ALPHA_TYPE : // alpha
      case LegacyField.FD_ALPHAV_TYPE :
      case LegacyField.FD_ALPHAW_TYPE :
        pad = alphaPad;
        break;
      default :
        pad = (byte)0;
    }

    for (int i = 0; i < b.length; i++) {
      b[i] = pad;
    }

    // packed zero needs a sign nibble in the last byte
    if (field.getType() == LegacyField.FD_PACK_TYPE ) {
      // For example, a 3-byte packed field becomes 00 00 0F.
      b[b.length -1] = (byte)0x0F;
    }

    return b;

  }


  /**
   * Converts data to a String using field metadata and a byte array.
   * @param field a <i>LegacyField</i> field instance
   * @param start the start index to start reading field data from the byte array
   * @param data byte array containing that data received from the remote machine
   * @return String representation of the data
   * @exception NumberFormatException conversion exception
   */
  public String toString(LegacyField field, int start, byte[] data)
    throws NumberFormatException
  {
    String s = null;
    int    dec = 0;
    byte[] temp;
    int flen = field.getLength();

    // For every type, a start at or past the array end returns an empty string before any length
    // check.
    if (start >= data.length) {
      return "";
    } 

    if (logger.isDebugEnabled()) {

      int len = Math.min(field.getLength(), data.length - start);

      // The input bytes are dumped only when start is above 0, so a field at offset 0 is not
      // logged here.
      if (len > 0 && start > 0) {
        logger.debug("toString field: " + field.getName() + " input bytes: " + BufDump.toHex( data, len, start ));
      }

    }

    ByteArrayInputStream bis;
    DataInputStream dis;
    long l;

    switch (field.getType()) {

      case LegacyField.FD_INTEGER_TYPE : // numeric

        // Fixed-width types throw when the field runs past the array end, while alpha and hex read
        // whatever bytes remain.
        if (flen > data.length - start) {
          throw new NumberFormatException( "Not enough bytes to convert" + field.getName() );
        }

        temp = new byte[flen];
        System.arraycopy(data, start, temp, 0, field.getLength());

        long v;

        // Eight bytes are assembled big-endian into a signed long.
        if (field.getLength() == 8) {
          v = 0;
          for (int k = 0; k < 8; k++) {
            v = (v << 8) | (temp[k] & 0xFF);
          }
        } else if (field.getLength() == 4) {
          int byte3 = temp[0]&0xFF;
          int byte2 = temp[1]&0xFF;
          int byte1 = temp[2]&0xFF;
          int byte0 = temp[3]&0xFF;

          // The sum is computed in int arithmetic, so a top byte of 0x80 or more gives a negative
          // value: FF FF FF FE reads as -2.
          v = ( byte3 << 24)+( byte2 << 16)+( byte1<< 8)+( byte0<<0);
        } else if (field.getLength() == 2) {
          int byte1 = temp[0]&0xFF;
          int byte0 = temp[1]&0xFF;

          // The short cast sign-extends, so FF FE reads as -2, while 1-byte values stay unsigned
          // in 0..255.
          v = (short) (( byte1<< 8)+( byte0<<0));
        } else if (field.getLength() == 1) {
          int byte0 = temp[0]&0xFF;
          v = byte0;
        } else {
          // Other lengths produce a marker string instead of an exception.
          s = "**Invalid length for integer**";
          break;
        }

        s = "" + v;

        // The scale is applied as text: 1235 with 2 decimals becomes "12.35".
        dec = field.getDec();
        if (dec != 0) {
          s = doDec(s, dec);
        }

        break;

      case LegacyField.FD_FLOAT_TYPE : // float

        if (flen > data.length - start) {
          throw new NumberFormatException( "Not enough bytes to convert " + field.getName() );
        }

        try {
          bis = new ByteArrayInputStream(data, start, flen);
          dis = new DataInputStream( bis );
          // Float and Double string forms are used, so large or tiny values appear in exponent
          // form such as 1.0E10.
          s = "" + dis.readFloat();
        } catch (IOException ioe) {
          s = "**Invalid Data for FLOAT**";
        }

        if (dec != 0) {
          s = doDec(s, dec);
        }
        break;

      case LegacyField.FD_DOUBLE_TYPE : // double

        if (flen > data.length - start) {
          throw new NumberFormatException( "Not enough bytes to convert " + field.getName() );
        }

        try {
          bis = new ByteArrayInputStream(data, start, flen);
          dis = new DataInputStream( bis );
          s = "" + dis.readDouble();
        } catch (IOException ioe) {
          s = "**Invalid Data for DOUBLE**";
        }

        if (dec != 0) {
          s = doDec(s, dec);
        }
        break;

      case LegacyField.FD_PACK_TYPE : // packed

        if (flen > data.length - start) {
          throw new NumberFormatException( "Not enough bytes to convert " + field.getName() );
        }

        temp = new byte[field.getLength()];
        System.arraycopy(data, start, temp, 0, flen);

        // parsePacked returns the unscaled long, and doDec then places the decimal point.
        l = Packed.parsePacked(temp);
        s = "" + l;
        dec = field.getDec();
        if (dec != 0) {
          s = doDec(s, dec);
        }
        break;

      case LegacyField.FD_ZONE_TYPE : // zoned decimal

        if (flen > data.length - start) {
          throw new NumberFormatException( "Not enough bytes to convert " + field.getName() );
        }

        temp = new byte[field.getLength()];
        System.arraycopy(data, start, temp, 0, flen);

        // As with packed, the unscaled value is scaled as text afterwards.
        l = ZonedDecimal.parseZonedDecimal(cp, temp);
        s = "" + l;
        dec = field.getDec();
        if (dec != 0) {
          s = doDec(s, dec);
        }
        break;

      case LegacyField.FD_ALPHA_TYPE : // alpha

        try { 

          // At most the field length is decoded, or whatever remains of the array. A shorter
          // result is extended to flen with NUL chars, which the loop turns into spaces along with
          // control and undefined chars: 3 bytes "ABC" left for a 5-byte field give "ABC  ".
          s = new String(data, start, Math.min(field.getLength(), data.length - start), cp.toString());

          StringBuffer sb = new StringBuffer(s);
          int sblen = sb.length();

          if (sblen < flen) {
            sb.setLength(flen);
            sblen = flen;
          }

          for (int i = 0; i < sblen; i++) {
            char c = sb.charAt(i);

            if (Character.isISOControl(c) || !Character.isDefined(c)) {
              sb.setCharAt(i, ' ');
            }
          }

          s = sb.toString();

        break;
      } catch (UnsupportedEncodingException uee) {
        System.out.println( "-----------------------------------------------------");
        System.out.println( "ERROR Converting data from CODEPAGE " + cp.toString() );
        System.out.println( "-----------------------------------------------------");
      }
      break;


      case LegacyField.FD_HEX_TYPE : // hexadecimal


        {
          // Each byte becomes two lowercase hex digits, and positions past the array end become
          // "00", so the output always has 2*flen chars: 0x0A 0xFF gives "0aff".
          StringBuffer hsb = new StringBuffer("");

          for (int i=0; i<flen; i++) {

            if (start +i < data.length) {
              int j = data[start + i];
              // Java bytes are signed; adding 256 maps -1 to 255.
              if (j<0) {
                j += 256;
              }

              String hexString = Integer.toHexString(j);
              if (hexString.length() == 1) {
                hsb.append("0");
              }
              hsb.append(Integer.toHexString(j));
            } else {
              hsb.append("00");
            }
          }
          s = hsb.toString();
        }
        break;


      case LegacyField.FD_DBCS_TYPE : // DBCS

          if (flen > data.length - start) {
            throw new NumberFormatException( "Not enough bytes to convert " + field.getName() );
          }
          // Puts back the shift bytes that toBytes strips, so decoding sees the same bracketed
          // form the codepage produced.
          byte[] dbcsbytes = new byte[flen + 2];

          dbcsbytes[0] = SHIFT_OUT;
          System.arraycopy(data, start, dbcsbytes, 1, flen);

          dbcsbytes[flen + 1] = SHIFT_IN;

          try {
            s = new String(dbcsbytes, cp.toString());
          } catch (UnsupportedEncodingException uee) {
            System.out.println( "-----------------------------------------------------");
            System.out.println( "ERROR Converting data from CODEPAGE " + cp.toString() );
            System.out.println( "-----------------------------------------------------");
            s = "****";
          }

        break;

      default :
        // Unlisted types return asterisks rather than throwing.
        s = "************************";
    }

    if (logger.isDebugEnabled()) {
      logger.debug("toString field: " + field.getName() +" output string: " + s);
    }

    return s;

  }


  /**
   * Inserts a point dec digits from the right, handling a leading minus by recursion: ("1235", 2)
   * gives "12.35" and ("-5", 3) gives "-.005". No zero goes before the point, so ("12", 2) gives
   * ".12".
   */
  public static String doDec(String s, int dec) {
    if (s.startsWith("-")) return "-" + doDec(s.substring(1), dec);
    if (dec != 0) {
      if (dec <= s.length()) {
        s = s.substring(0, s.length() - dec) +"." + s.substring(s.length() - dec, s.length());
      } else {
        int padlen = dec - s.length();
        StringBuffer sb = new StringBuffer(padlen);
        for (int i =0; i < padlen; i++) {
          sb.append("0");
        }
        s = "." + sb.toString() + s;
      }
    }
    return s;
  }

  /**
   * Does an equals comparison of an offset from a byte array with using a character String representation of what the
   * data should be after being transformed with the codepage associated with the class instance.
   */

  public boolean equals(byte[] remoteBytes, String localString, int off, int len)
  {
    // Decodes len bytes at off and compares exactly, so any trailing pad must be in localString
    // too; an unknown charset gives false.
    try { 
      String rem = new String(remoteBytes, off, len, cp.toString());
      return rem.equals(localString);
    } catch (UnsupportedEncodingException uee) {
      return false;
    }
  }

  /**
   * Converts data to a String using a byte array and the specified remote codepage.
   * @param data Input byte array
   * @return String containing data translated with the associated converter's codepage
   */
  public String toString(byte[] data)
  {

    // Decodes the whole array and turns control and undefined characters into spaces; an unknown
    // charset gives asterisks.
    String s = null;

    try { 
      s = new String(data, cp.toString());

      StringBuffer sb = new StringBuffer(s);
      int sblen = sb.length();

      for (int i = 0; i < sblen; i++) {
        char c = sb.charAt(i);

        if (Character.isISOControl(c) || !Character.isDefined(c)) {
          sb.setCharAt(i, ' ');
        }
      }

      s = sb.toString();

    } catch (UnsupportedEncodingException uee) {
      System.out.println( "-----------------------------------------------------");
      System.out.println( "ERROR Converting data from CODEPAGE " + cp.toString() );
      System.out.println( "-----------------------------------------------------");
      s = "************************";
    }

    return s;
  }                        

  /**
   * Converts data to a String using a byte array and the specified remote codepage.
   * @param data Input byte array
   * @param offset offset into input byte array to start conversion
   * @param length length of bytes to convert
   * @return String containing data translated from using the associated converter's codepage
   */
  public String toString(byte[] data, int offset, int length)
  {

    // Same cleanup as toString(byte[]) over a slice; the hexDump methods use it for each row's
    // text column.
    String s = null;

    try { 
      s = new String(data, offset, length, cp.toString());

      StringBuffer sb = new StringBuffer(s);
      int sblen = sb.length();

      for (int i = 0; i < sblen; i++) {
        char c = sb.charAt(i);

        if (Character.isISOControl(c) || !Character.isDefined(c)) {
          sb.setCharAt(i, ' ');
        }
      }

      s = sb.toString();
    } catch (UnsupportedEncodingException uee) {
      System.out.println( "-----------------------------------------------------");
      System.out.println( "ERROR Converting data from CODEPAGE " + cp.toString() );
      System.out.println( "-----------------------------------------------------");
      s = "************************";
    }
    return s;
  }                        

  /**
   * Writes 16 bytes per row: hex from BufDump.toHex, blank filler for a short last row, a tab,
   * then the decoded text of the same bytes. An empty array gives an empty string.
   */
  public String hexDump(byte[] data)
  {
    StringBuffer sb = new StringBuffer();

    int bytesLeft = data.length;
    for (int i = 0; i < data.length; i+=16) {
      bytesLeft = data.length - i;
      sb.append(BufDump.toHex(data, Math.min(16, bytesLeft), i));
      if (bytesLeft < 16) {
        for (int k = bytesLeft; k < 16; k++) {
          sb.append("  ");
          // Each missing byte adds two spaces, plus one more when k is 4, 8 or 12.
          if ((k % 4) == 0 && k != 16) {
            sb.append(" ");
          } 
        }
      }

      sb.append("\t");
      sb.append(toString(data, i, Math.min(16, bytesLeft)));
      sb.append("\n");   
    }

    return sb.toString();

  }

  /**
   * Same layout as hexDump(byte[]), but rows start only at offsets below length, and each row's
   * width comes from the bytes left in the array, not from length.
   */
  public String hexDump(byte data[], int length)
  {
    StringBuffer sb = new StringBuffer();

    int bytesLeft = data.length;
    for (int i = 0; i < length; i+=16) {
      bytesLeft = data.length - i;
      sb.append(BufDump.toHex(data, Math.min(16, bytesLeft), i));
      if (bytesLeft < 16) {
        for (int k = bytesLeft; k < 16; k++) {
          sb.append("  ");
          if ((k % 4) == 0 && k != 16) {
            sb.append(" ");
          } 
        }
      }

      sb.append("\t");
      sb.append(toString(data, i, Math.min(16, bytesLeft)));
      sb.append("\n");   
    }

    return sb.toString();

  }

}
