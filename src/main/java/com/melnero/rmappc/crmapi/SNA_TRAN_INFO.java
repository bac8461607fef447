/*
 * Carries a correlator int and a variable-length text blob with its byte count. writeToStream
 * sends the prefix, the two ints, then the blob through toEncode. readFromStream reads the ints,
 * rejects a negative count, reads that many raw bytes and stores them, through toLocal, as the
 * blob string. setBlob keeps blob_len equal to the blob's byte length in the platform charset.
 */
package com.melnero.rmappc.crmapi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SNA_TRAN_INFO
    extends crmapiMsgSegment {
  private static final String cvs_ID =
      "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/bea/sna/crmapi/SNA_TRAN_INFO.java,v 1.11 2001/09/12 21:42:47 dev3 Exp $";

  // internal data -- usually of little or no interest to users

  private int tctxt;

  private int blob_len;

  // user data, may include NUL characters
  private String blob;

  public SNA_TRAN_INFO() {
    super(32378);
  }

  /**
   * Counts only the two ints; the blob's bytes are not part of this size.
   */
  int sizeOf() {
    return (super.sizeOf() + 8);
  }

  public void writeToStream(DataOutputStream seg) {

    byte[] data = null;

    try {
      super.writeToStream(seg);
      seg.writeInt(tctxt);
      seg.writeInt(blob_len);

      // A null blob writes no bytes after the ints, and blob_len goes out as last set.
      if (blob != null) {

        // the blob is written as encoded bytes, not as Unicode characters
        data = blob.getBytes();

        seg.write(toEncode(data));
      }
    }
    catch (IOException x) {
    }
  }

  public void readFromStream(DataInputStream tx) throws IOException {
    byte[] buffer;
    String str;

    try {

      setTctxt(tx.readInt());

      setBlobLen(tx.readInt()); // gets SNA_TRAN_INFO.blob_len

      // Refusing a negative count keeps readBlob from being asked for a negative length.
      if (getBlobLen() < 0) {
        throw new IOException("invalid blob length " + getBlobLen());
      }

      buffer = readBlob(tx, getBlobLen()); // read the blob as raw bytes, not Unicode

      str = new String(toLocal(buffer));

      // setBlob recomputes blob_len from the decoded string, replacing the count just read.
      setBlob(str); // copy it in again as a String

    }
    catch (IOException x) {
        throw x;
    }

  }

  /**
   * Reads len bytes in chunks of at most 8192, so the buffer grows with data actually received
   * rather than being allocated whole from the count in the stream. For len 20000 the reads are
   * 8192, 8192 and 3616; for len 0 the loop is skipped and an empty array is returned. An early
   * end of stream makes readFully throw EOFException.
   */
  private static byte[] readBlob(DataInputStream in, int len) throws
      IOException {
    byte[] chunk = new byte[Math.min(len, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = len;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      in.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  StringBuffer toStringBuffer() {
    StringBuffer s = new StringBuffer();

    super.toStringBuffer(s);

    s.append(tctxt);

    s.append(blob_len);

    // the blob itself is not included

    return (s);
  }

  public String forDisplay() {
    StringBuffer s = new StringBuffer();

    super.forDisplay(s, "SNA_TRAN_INFO");

    s.append("SNA_TRAN_INFO.tctx      = ");
    s.append("0x" + Integer.toHexString(tctxt));
    s.append(crmapiConstants.LF);

    s.append("SNA_TRAN_INFO.blob_len  = ");
    s.append("0x" + Integer.toHexString(blob_len));
    s.append(crmapiConstants.LF);

    s.append("SNA_TRAN_INFO.blob      = ");
    // A null blob prints as **null** instead of raising NullPointerException.
    if (null == blob) {
      s.append("**null**");
    }
    else {
      s.append(blob.toString());

    }
    s.append(crmapiConstants.LF);

    return (s.toString());
  }

  public void setTctxt(int i) {
    tctxt = i;
  }

  public int getTctxt() {
    return (tctxt);
  }

  public void setBlobLen(int i) {

    blob_len = i;

  }

  public int getBlobLen() {
    return (blob_len);
  }

  /**
   * Passing null clears both the blob and its length.
   */
  public void setBlob(String s) {
    blob = s;

    if (blob != null) {
      blob_len = blob.getBytes().length; // the blob is written as encoded bytes

    }
    else {
      blob_len = 0;
    }

  }

  public String getBlob() {
    return (blob);
  }

}
