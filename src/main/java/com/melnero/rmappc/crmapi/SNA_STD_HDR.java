/*
 * Holds a fixed header of three ints and four shorts around an inherited prefix, and moves it
 * between memory and a data stream. Unlike the other segments here, writeToStream puts its own
 * fields first, in the order length, reqid, magic, version, verb, flags, parm. It then writes the
 * superclass prefix and zero padding up to sizeOf, and readFromStream reads the fields and then
 * the prefix in that same order. The message length is only stored, not computed; callers set it
 * through setLength.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SNA_STD_HDR extends crmapiMsgSegment
{
    private static final String cvs_ID =
        "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/bea/sna/crmapi/SNA_STD_HDR.java,v 1.9 2001/11/12 23:09:06 dev1 Exp $";

    private int length;

    private int reqid;

    private short magic;

    private short version;

    private short verb;

    private short flags;

    private int parm;

    private int size;

    /**
     * The fields take 20 bytes; with super.sizeOf() added, the sum is rounded up to a multiple of
     * 4.
     */
    int sizeOf()
    {
        // three ints and four shorts, rounded up to a multiple of 4
        return ((super.sizeOf() +
                 (4 * 3) +
                 (2 * 4) + 3) / 4 * 4);
    }

    /**
     * reqid starts at -1 and size takes sz; the no-argument form below sets size to 0.
     */
    SNA_STD_HDR(int sz)
    {
        super(32369);

        size = sz;
        reqid = -1;
    }

    SNA_STD_HDR()
    {
        super(32369);

        size = 0;
        reqid = -1;
    }

    public void writeToStream(DataOutputStream hdr)
    {
        int len = sizeOf();

        try
        {
            // len falls by each field's wire width, 4 per int and 2 per short, so after the prefix
            // is subtracted it holds the pad count.
            hdr.writeInt(length);
            len -= 4;

            hdr.writeInt(reqid);
            len -= 4;

            hdr.writeShort(magic);
            len -= 2;

            hdr.writeShort(version);
            len -= 2;

            hdr.writeShort(verb);
            len -= 2;

            hdr.writeShort(flags);
            len -= 2;

            hdr.writeInt(parm);
            len -= 4;

            super.writeToStream(hdr);
            len -= sizeOfPrefix();

            if (len > 0)
                hdr.write(new byte[len]);
        }
        catch (IOException x) {}
    }

    public void readFromStream(DataInputStream hdr) throws IOException
    {
        try
        {
            length = hdr.readInt();

            reqid = hdr.readInt();

            magic = hdr.readShort();

            version = hdr.readShort();

            verb = hdr.readShort();

            flags = hdr.readShort();

            parm = hdr.readInt();

            // The prefix is read only after parm, matching where writeToStream places it; swapping
            // the order would misread both parts.
            super.readFromStream(hdr);
        }
        catch (IOException x) { throw x; }
    }

    StringBuffer toStringBuffer()
    {
        StringBuffer s = new StringBuffer();
        s.ensureCapacity(sizeOf());

        // length comes before the prefix text, and the other fields come after it.
        s.append(length);
        super.toStringBuffer(s);

        s.append(reqid);
        // magic is masked to an unsigned value, so a stored (short) 0xFFFF appears as 65535
        // instead of -1.
        s.append(((int) magic) & 0xffff);
        s.append(version);
        s.append(verb);
        s.append(flags);
        s.append(parm);

        return (s);
    }

    public String forDisplay()
    {
        StringBuffer s = new StringBuffer();

        s.append("SNA_STD_HDR.msgLen  = ");
        s.append("0x" + Integer.toHexString(length));
        s.append(" (" + Integer.toString(length) + ")");
        s.append(crmapiConstants.LF);

        super.forDisplay(s, "SNA_STD_HDR");

        s.append("SNA_STD_HDR.reqid   = ");
        s.append("0x" + Integer.toHexString(reqid));
        s.append(crmapiConstants.LF);

        s.append("SNA_STD_HDR.magic   = ");
        s.append("0x" + Integer.toHexString(((int) magic & 0xffff)));
        s.append(crmapiConstants.LF);

        s.append("SNA_STD_HDR.version = ");
        // version is not masked, so a negative value prints sign-extended; -2 shows as 0xfffffffe.
        s.append("0x" + Integer.toHexString(version));
        s.append(crmapiConstants.LF);

        s.append("SNA_STD_HDR.verb    = ");
        // verb and flags are rendered by crmapiVerb and crmapiFlags instead of as numbers.
        s.append(crmapiVerb.toString(verb));
        s.append(crmapiConstants.LF);

        s.append("SNA_STD_HDR.flags   = ");
        s.append(crmapiFlags.toString(flags));
        s.append(crmapiConstants.LF);

        s.append("SNA_STD_HDR.parm    = ");
        s.append("0x" + Integer.toHexString(parm));
        s.append(crmapiConstants.LF);

        return (s.toString());
    }

    void setLength(int l)
    {
        length = l;
    }

    int getLength()
    {
        return (length);
    }

    void setReqid(int r)
    {
        reqid = r;
    }

    int getReqid()
    {
        return (reqid);
    }

    void setMagic(short m)
    {
        magic = m;
    }

    short getMagic()
    {
        return (magic);
    }

    void setVersion(short v)
    {
        version = v;
    }

    short getVersion()
    {
        return (version);
    }

    void setVerb(short v)
    {
        verb = v;
    }

    short getVerb()
    {
        return (verb);
    }

    void setFlags(short f)
    {
        flags = f;
    }

    short getFlags()
    {
        return (flags);
    }

    void setParm(int p)
    {
        parm = p;
    }

    int getParm()
    {
        return (parm);
    }
}
