/*
 * Carries a data segment of four 32-bit integers followed by a byte payload, and converts it to
 * and from binary streams. setData copies the payload and sets bufflen to its length. sizeOf
 * derives the encoded size from bufflen, and writeToStream pads with zero bytes up to that size.
 * readFromStream reads only this segment's four integers and payload, not the inherited part.
 */
package com.melnero.rmappc.crmapi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SNA_DATA extends crmapiMsgSegment
{
    private static final String ID = "@(#)$Header: /u2/JAM/devuser/jamsource/jam/com/bea/sna/crmapi/SNA_DATA.java,v 1.11 2001/11/12 23:08:41 usertwo Exp $";

    private int svcReqCorr;     
    private int seqNum;    
    private int maxresplen;
    private int bufflen;
    private byte[] data;

    public SNA_DATA()
    {
        super(32380);
    }

    int sizeOf()
    {
        // The four int fields take 12 + 4 = 16 bytes, so a bufflen of 10 gives the inherited size
        // plus 26.
        return super.sizeOf() + 12 + 4 + bufflen;
    }

    public void writeToStream(DataOutputStream seg)
    {
        // len counts down the bytes still owed to sizeOf(); whatever remains after the payload is
        // written as zeros.
        int len = sizeOf();

        try
        {
            super.writeToStream(seg);
	    len -= sizeOfPrefix();

            seg.writeInt(svcReqCorr);
	    len -= 4;

            seg.writeInt(seqNum);
	    len -= 4;

            seg.writeInt(maxresplen);
	    len -= 4;

            seg.writeInt(bufflen);
	    len -= 4;

            seg.write(data);
	    len -= data.length;

	    // Reached when data is shorter than bufflen: with bufflen 10 and 6 data bytes, 4 zero
	    // bytes follow the payload.
	    if(len > 0)
	    {
		byte arr[] = new byte[len];
		seg.write(arr);
	    }
        }
        catch (IOException e)
        {
        }
    }

    public void readFromStream(DataInputStream snadata) throws IOException
    {
        try
        {
            setSvcReqCorr(snadata.readInt());
            setSeqNum(snadata.readInt());
            setMaxRespLen(snadata.readInt());
            setBuffLen(snadata.readInt());

	    int remaining = getBuffLen();
	    // Rejected here because a negative value would make the chunk allocation below throw
	    // instead.
	    if (remaining < 0)
	    {
		throw new IOException("Invalid buffer length " + remaining);
	    }
	    // Set before reading so that a read failing part way leaves an empty payload rather than
	    // the previous one.
	    data = new byte[0];
	    // Reading in chunks of at most 8192 bytes makes memory grow with the bytes actually
	    // received, not with the length the stream claims; bufflen 20000 reads 8192, 8192 and then
	    // 3616.
	    byte[] chunk = new byte[Math.min(remaining, 8192)];
	    ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
	    while (remaining > 0)
	    {
		int n = Math.min(remaining, chunk.length);
		// readFully throws EOFException if the stream ends before n bytes arrive, which ends the
		// whole read.
		snadata.readFully(chunk, 0, n);
		buf.write(chunk, 0, n);
		remaining -= n;
	    }
	    data = buf.toByteArray();
        }
        catch (IOException e)
        {
            throw e;
        }
    }

    StringBuffer toStringBuffer()
    {
        StringBuffer s = new StringBuffer();
	s.ensureCapacity(sizeOf());

	super.toStringBuffer(s);
        s.append(svcReqCorr);
        s.append(seqNum);
        s.append(maxresplen);
        s.append(bufflen);
        s.append(data);

        return s;
    }

    public String forDisplay()
    {
        StringBuffer s = new StringBuffer();
        super.forDisplay(s, "SNA_DATA");

        s.append("SNA_DATA.svcReqCorr  = "); 
        s.append("0x" + Integer.toHexString(svcReqCorr));
        s.append(crmapiConstants.LF);

        s.append("SNA_DATA.seqNum  = ");
        s.append("0x" + Integer.toHexString(seqNum));
        s.append(crmapiConstants.LF);

        s.append("SNA_DATA.maxresplen  = ");
        s.append("0x" + Integer.toHexString(maxresplen));
        s.append(crmapiConstants.LF);

        s.append("SNA_DATA.bufflen  = ");
        s.append("0x" + Integer.toHexString(bufflen));
        s.append(" (" + Integer.toString(bufflen) + ")");
        s.append(crmapiConstants.LF);

        s.append("SNA_DATA.data  = ");

	if (data.length > 0) {
            s.append(crmapiConstants.LF + "    ");
	}

	s.append(crmapiConstants.LF);

        return s.toString();
    }

    void setSvcReqCorr(int i)
    {
        svcReqCorr = i;
    }

    int getSvcReqCorr()
    {
        return svcReqCorr;
    }

    void setSeqNum(int i)
    {
        seqNum = i;
    }

    int getSeqNum()
    {
        return seqNum;
    }

    void setMaxRespLen(int i)
    {
	maxresplen = i;
    }

    int getMaxRespLen()
    {
	return maxresplen;
    }

    void setBuffLen(int i)
    {
	bufflen = i;
    }

    int getBuffLen()
    {
	return bufflen;
    }

    void setData(byte[] b)
    {
        // Copies the caller's array and keeps bufflen equal to its length, so sizeOf and the
        // written length field agree with the payload.
        data = new byte[b.length];
        System.arraycopy(b, 0, data, 0, data.length);
        setBuffLen(data.length);
    }

    byte[] getData()
    {
        return data;
    }

    int getDataLength()
    {
        return data.length;
    }
}
