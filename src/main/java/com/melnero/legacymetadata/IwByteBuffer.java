/*
 * Builds a byte record in memory: the instance writers append to a ByteArrayOutputStream through a
 * DataOutputStream, so numbers are written high byte first, and strings are encoded into a target
 * code page. The indexed writers change bytes that were already written. Each one copies the
 * stream, changes the copy and rebuilds both streams, so the target bytes must already exist.
 * Static twins do the same writes on a caller's DataOutputStream or byte array, and static readers
 * decode big-endian shorts and ints. Most writers catch a failure, print it and return, so callers
 * get no error signal.
 */
package com.melnero.legacymetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class IwByteBuffer {

  /**
   * Holds every byte written so far. The indexed writers replace it as a whole, and clear empties
   * it.
   */
  ByteArrayOutputStream bos;
  /**
   * Must always wrap the current bos, which is why the indexed writers recreate the two streams
   * together.
   */
  DataOutputStream dos;
  private static final String EBCDIC="Cp500";
  private static final String ASCII="8859_1";
  private static String localCodePage=ASCII;
  static {
	  // Takes the encoding name that an InputStreamReader picks by default, which is the
	  // platform's default charset, and so replaces the initial ASCII value.
	  InputStreamReader isr =
			  new InputStreamReader(
				 new ByteArrayInputStream("some".getBytes()));
	  localCodePage=isr.getEncoding();
  }

  /**
   * Code page that the instance writeString encodes into. It starts as Cp500.
   */
  private String destinationCodePage=EBCDIC;

  public IwByteBuffer() {
    this.bos=new ByteArrayOutputStream();
    this.dos=new DataOutputStream(bos);
  }

  /**
   * Appends four bytes, high byte first. An exception is printed twice and swallowed.
   */
  public void writeInt(int val) {
    try {
        this.dos.writeInt(val);
    } catch (Exception eee) {
    	eee.printStackTrace();
    	System.out.println(eee);
    }
  }

  public static void writeInt(DataOutputStream ds,int val) {
	    try {
	        ds.writeInt(val);
	    } catch (Exception eee) {
	    	eee.printStackTrace();
	    	System.out.println(eee);
	    }
  }

  /**
   * Keeps only the low 16 bits of val, high byte first; for example, 0x12345 is written as 0x23
   * 0x45.
   */
  public void writeShort(int val) {
    try {
        this.dos.writeShort(val);
    } catch (Exception eee) {
    	eee.printStackTrace();
    	System.out.println(eee);
    }
  }

  public static void writeShort(DataOutputStream ds,int val) {
	    try {
	        ds.writeShort(val);
	    } catch (Exception eee) {
	    	eee.printStackTrace();
	    	System.out.println(eee);
	    }
}

  public void writeByteArray(byte[] ba) {
    try {
        this.dos.write(ba);
    } catch (Exception eee) {
    	eee.printStackTrace();
    	System.out.println(eee);
    }
  }

  public static void writeByteArray(DataOutputStream ds,byte[] ba) {
	    try {
	        ds.write(ba);
	    } catch (Exception eee) {
	    	eee.printStackTrace();
	    	System.out.println(eee);
	    }
  }
  
  /**
   * The test compares String references, not contents. When it passes, writeBytes keeps only the
   * low byte of each char; otherwise val is encoded through destinationCodePage.
   */
  public void writeString(String val) {
    try {
    	if (localCodePage==destinationCodePage)
    		this.dos.writeBytes(val); 
    	else {
        	byte[] ebytes=val.getBytes(destinationCodePage);
        	this.dos.write(ebytes,0,ebytes.length);
    	}
    } catch (Exception eee) {
    	eee.printStackTrace();
    	System.out.println(eee);
    }
  }

  /**
   * An unknown name in cp raises UnsupportedEncodingException inside getBytes, so nothing is
   * written and the error is only printed.
   */
  public static void writeString(DataOutputStream ds,String val,String cp) {
	    try {
	        	byte[] ebytes=val.getBytes(cp);
	        	ds.write(ebytes,0,ebytes.length);
	    } catch (Exception eee) {
	    	eee.printStackTrace();
	    	System.out.println(eee);
	    }
	  }
  
  public void writeByte(byte val) {
    try {
        this.dos.writeByte(val);
    } catch (Exception eee) {
    	eee.printStackTrace();
    	System.out.println(eee);
    }
  }

  public static void writeByte(DataOutputStream ds,byte val)	{
	    try {
	        ds.writeByte(val);
	    } catch (Exception eee) {
	    	eee.printStackTrace();
	    	System.out.println(eee);
	    }
}
  public void writeFloat(float val) {
    try {
        this.dos.writeFloat(val);
    } catch (Exception eee) {
    	eee.printStackTrace();
    	System.out.println(eee);
    }
  }

  public static void writeFloat(DataOutputStream ds, float val)	{
	    try {
	        ds.writeFloat(val);
	    } catch (Exception eee) {
	    	eee.printStackTrace();
	    	System.out.println(eee);
	    }
} 
  /**
   * Number of bytes written since construction or the last clear.
   */
  public int length()	{
	  return this.bos.size();
  }
  /**
   * Copies the whole buffer to change one byte, so each call costs the current length. An index
   * outside 0..length()-1 throws ArrayIndexOutOfBoundsException, because the copy and the store
   * sit outside the try.
   */
  public void writeByte(int index,byte value) {
	 
	  
	  byte[] temp=this.bos.toByteArray();
	  temp[index]=value;
	  
	  // Both streams are rebuilt so that dos writes into the new bos. Later appends continue after
	  // the patched copy.
	  this.bos=new ByteArrayOutputStream();
	  this.dos=new DataOutputStream(bos);
	  try {
		  this.dos.write(temp);
	  }catch(Exception e) {
		  System.out.println("Cant write a byte:" + value );
		  e.printStackTrace();
	  }
  }
  
  /**
   * Both index and index+1 must already exist; for example, 0x1234 stores 0x12 and then 0x34.
   */
  public void writeShort(int index, short value) {
	  int work=value;
	  byte []temp=this.bos.toByteArray();
	  // work is sign-extended from value, but the byte cast keeps only bits 8 to 15, so -2 still
	  // gives 0xFF 0xFE.
	  byte b1=(byte) (work >>> 8);
	  byte b2=(byte) (work & 0xFF);
	  temp[index]=b1;
	  temp[index+1]=b2;

	  this.bos=new ByteArrayOutputStream();
	  this.dos=new DataOutputStream(bos);
	  try {
		  this.dos.write(temp);
	  }catch(Exception e) {
		  e.printStackTrace();
		  System.out.println("Cant write a short:" + value );	  
	  }
  }
  
  /**
   * Overwrites four existing bytes, high byte first; for example, 0x01020304 at index 2 sets bytes
   * 2 to 5 to 01 02 03 04.
   */
  public void writeInt(int index,int value) {
	  byte []temp=this.bos.toByteArray();  
	  temp[index]=(byte)(0xff & (value >> 24));
	  temp[index+1]=(byte)(0xff & (value >> 16));
	  temp[index+2]=(byte)(0xff & (value >> 8));
	  temp[index+3]=(byte)(0xff & (value >> 0));
	  
	  this.bos=new ByteArrayOutputStream();
	  this.dos=new DataOutputStream(bos);
	  try {
		  this.dos.write(temp);
	  }catch(Exception e) {
		  e.printStackTrace();
		  System.out.println("Cant write a int:" + value );
	  }
  }
  
  public byte[] toByteArray() {
    return this.bos.toByteArray();
  }

  /**
   * Writes two lowercase hex digits per byte, a space after every fourth byte and a newline after
   * every sixteenth; for example, the bytes 0a to 0e give "0a0b0c0d 0e".
   */
  public String toHexString() {
    StringBuffer bf=new StringBuffer();
    byte []b=this.toByteArray();
    for (int i=0; i < b.length; i++) {
      String hex= byteToHex(b[i]);
      bf.append(hex);
      // The newline test comes first because every multiple of 16 is also a multiple of 4.
      if ((i+1)%16==0) 
        bf.append('\n');
      else if ((i+1)%4==0)
        bf.append(' ');
    }
    return bf.toString();
  }

  /**
   * Empties the buffer but keeps the same streams. An IOException from flush is ignored.
   */
  public void clear() {
    try {
       this.dos.flush();
       this.bos.reset();
    } catch (IOException ioe) {
    }
  }
  
  public static String toHexString(byte b[]) {
    StringBuffer bf=new StringBuffer();
    for (int i=0; i < b.length; i++) {
      String hex= byteToHex(b[i]);
      bf.append(hex);
      if ((i+1)%16==0) 
        bf.append('\n');
      else if ((i+1)%4==0)
        bf.append(' ');
    }
    return bf.toString();
  }  
  
  private static String byteToHex(byte b) {
    char[] hexDigit = {
    	       '0', '1', '2', '3', '4', '5', '6', '7',
    	       '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    	  };
    // Masking after the shift drops the sign extension, so the byte -1 gives "ff" instead of a
    // negative array index.
    char[] array = {
    	        hexDigit[(b >> 4) & 0x0f],
    	        hexDigit[b & 0x0f]
    	     	};
    return new String(array);
    
  }
  
  /**
   * Convert two bytes to a short value
   */
  public static short readShort(byte b[], int offset) {
      // Convert to integers to be sure we only use the last byte
      int b1 = b[offset] & 0xff;
      // offset+1 must lie inside b; for example, 0xFF 0xFE make v 65534, which the cast turns into
      // -2.
      int b2 = b[offset+1] & 0xff;

      // Convert to unsigned short value
      int v = (b1 << 8) + (b2 << 0);

      // Convert to signed short
      return (short)v;
  }

  /**
   * Convert four bytes to an integer value
   */
  public static int readInt(byte b[], int offset) {
      // Convert to integers to be sure we only use the last byte
      int b1 = b[offset] & 0xff;
      // The sum can pass the int range and wrap: 0x80 0x00 0x00 0x00 gives Integer.MIN_VALUE,
      // which is the signed value of those bytes.
      int b2 = b[offset+1] & 0xff;
      int b3 = b[offset+2] & 0xff;
      int b4 = b[offset+3] & 0xff;

      // Convert to integer equivalent value
      return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
  }   
  
  /**
   * Works like the indexed writers but changes buf in place with no copy. buf must reach index+3.
   */
  public static void writeInt(byte buf[],int index,int value) {
	  buf[index]=(byte)(0xff & (value >> 24));
	  buf[index+1]=(byte)(0xff & (value >> 16));
	  buf[index+2]=(byte)(0xff & (value >> 8));
	  buf[index+3]=(byte)(0xff & (value >> 0));
  }

  public static void writeShort(byte buf[],int index,short value) {
	  // value is promoted with sign extension before the shift, so the byte cast still keeps only
	  // bits 8 to 15.
	  byte b1=(byte) (value >>> 8);
	  byte b2=(byte) (value & 0xFF);
	  buf[index]=b1;
	  buf[index+1]=b2;

  }

}
