/*
 * Carries an event segment of three 32-bit integers (service request correlator, event and error
 * number) and converts it to and from binary streams. writeToStream emits the inherited part and
 * then the three ints. readFromStream reads only the three ints, in the same order, so the values
 * read back line up with the values written. forDisplay renders each field in hex, one per line.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SNA_EVENT extends crmapiMsgSegment
{
    private static final String ID = "@(#)$Header: /u2/JAM/devuser/jamsource/jam/com/bea/sna/crmapi/SNA_EVENT.java,v 1.8 2001/09/12 21:42:17 userthree Exp $";

    private int svcReqCorr;
    private int event;
    private int errno;

    public SNA_EVENT()
    {
        super(32381);
    }

    int sizeOf()
    {
	// The three int fields add 4 bytes each, 12 in total, to the inherited size.
	return super.sizeOf() + 12;
    }

    public void writeToStream(DataOutputStream hdr)
    {
        try
        {
            super.writeToStream(hdr);

            hdr.writeInt(svcReqCorr);
            hdr.writeInt(event);
            hdr.writeInt(errno);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Reads svcReqCorr, event and errno in the order writeToStream writes them; a stream that ends
     * early raises EOFException.
     */
    public void readFromStream(DataInputStream evt) throws IOException
    {
        try
        {
            setSvcReqCorr(evt.readInt());
            setEvent(evt.readInt());
            setErrno(evt.readInt());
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
        s.append(event);
        s.append(errno);

        return s;
    }

    public String forDisplay()
    {
        StringBuffer s = new StringBuffer();
        super.forDisplay(s, "SNA_EVENT");
        s.append("SNA_EVENT.svcReqCorr  = ");
	s.append("0x" + Integer.toHexString(svcReqCorr));
        s.append(crmapiConstants.LF);

        s.append("SNA_EVENT.event       = ");
	s.append("0x" + Integer.toHexString(event));
        s.append(crmapiConstants.LF);

        s.append("SNA_EVENT.errno       = ");
	s.append("0x" + Integer.toHexString(errno));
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

    void setEvent(int i)
    {
        event = i;
    }

    int getEvent()
    {
        return event;
    }

    void setErrno(int i)
    {
        errno = i;
    }

    int getErrno()
    {
        return errno;
    }
}
