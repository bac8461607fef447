/*
 * Carries a segment of five fixed-width byte fields, 31, 9, 9, 65 and 129 bytes wide, and moves it
 * between memory and a data stream. writeToStream sends the inherited prefix, then each field
 * passed through toEncode in declaration order, then zero bytes until the total equals sizeOf.
 * readFromStream reads the same five fields back in the same order, each through toLocal. Setters
 * copy into the fixed arrays and cut off longer input, while getters return the arrays themselves,
 * so a caller that edits a returned array edits the segment.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SNA_STACK_CONFIG_T extends crmapiMsgSegment
{
    private static final String cvs_ID =
        "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/bea/sna/crmapi/SNA_STACK_CONFIG_T.java,v 1.9 2001/11/20 14:50:03 dev1 Exp $";

    /**
     * These array widths fix the wire layout: sizeOf, writeToStream and readFromStream all take
     * each field's length from these arrays, so changing a width changes the segment size on both
     * sides.
     */
    private byte[] stackref = new byte[31];
    private byte[] lcllu = new byte[9];
    private byte[] stacktype = new byte[9];
    private byte[] localtpn = new byte[65];
    private byte[] stackparms = new byte[129];

    /**
     * The five fields add 243 bytes to super.sizeOf(). Adding 3 and then dividing and multiplying
     * by 4 rounds the sum up to a multiple of 4, so a sum of 251 becomes 252 and a sum of 252
     * stays 252.
     */
    int sizeOf()
    {
        // rounded up to a multiple of 4
        return (super.sizeOf() +
                getStackRefLen() +
                getLclLuLen() +
                getStackTypeLen() +
                getLocalTpnLen() +
                getStackParmsLen() + 3) / 4 * 4;
    }

    SNA_STACK_CONFIG_T()
    {
        // Hands the superclass the fixed segment code used for this segment type.
        super(32373);
    }

    public void writeToStream(DataOutputStream seg)
    {
        // len starts at the padded size and each step below subtracts what it has written, leaving
        // the number of pad bytes needed at the end.
        int len = sizeOf();

        try
        {
            super.writeToStream(seg);
            len -= sizeOfPrefix();

            // Each subtraction uses the field's declared width, not the length of the array
            // toEncode returns, so the padding count assumes the encoded field keeps that width.
            seg.write(toEncode(getStackRef()));
            len -= getStackRefLen();

            seg.write(toEncode(getLclLu()));
            len -= getLclLuLen();

            seg.write(toEncode(getStackType()));
            len -= getStackTypeLen();

            seg.write(toEncode(getLocalTpn()));
            len -= getLocalTpnLen();

            seg.write(toEncode(getStackParms()));
            len -= getStackParmsLen();

            // Zero bytes fill the gap left by rounding. When super.sizeOf() equals sizeOfPrefix()
            // and their sum with the fields is 251, len is 1 here and one zero byte is written.
            if (len > 0)
                seg.write(new byte[len]);
        }
        catch (IOException x) {}
    }

    /**
     * Reads the five fields in the order writeToStream writes them, each into a buffer of exactly
     * the field's width. The prefix and any trailing pad bytes are not read here, and an
     * EOFException from readFully on a short stream reaches the caller.
     */
    public void readFromStream(DataInputStream seg) throws IOException
    {
        byte[] data = null;

        try
        {
            data = new byte[getStackRefLen()];
            seg.readFully(data);
            setStackRef(toLocal(data));

            data = new byte[getLclLuLen()];
            seg.readFully(data);
            setLclLu(toLocal(data));

            data = new byte[getStackTypeLen()];
            seg.readFully(data);
            setStackType(toLocal(data));

            data = new byte[getLocalTpnLen()];
            seg.readFully(data);
            setLocalTpn(toLocal(data));

            data = new byte[getStackParmsLen()];
            seg.readFully(data);
            setStackParms(toLocal(data));
        }
        catch (IOException x) { throw x; }
    }

    /**
     * Appends the field text after the prefix text from the superclass, decoding each whole array
     * with the platform charset, so NUL bytes and unused room stay in the result.
     */
    public StringBuffer toStringBuffer()
    {
        StringBuffer s = new StringBuffer();
        s.ensureCapacity(sizeOf());

        super.toStringBuffer(s);

        s.append(new String(getStackRef(), 0, getStackRefLen()));

        s.append(new String(getLclLu(), 0, getLclLuLen()));

        s.append(new String(getStackType(), 0, getStackTypeLen()));

        s.append(new String(getLocalTpn(), 0, getLocalTpnLen()));

        s.append(new String(getStackParms(), 0, getStackParmsLen()));

        return (s);
    }

    /**
     * trim() drops leading and trailing characters at or below a space, which includes the NUL
     * bytes that fill unused room in each field.
     */
    public String forDisplay()
    {
        StringBuffer s = new StringBuffer();
        s.ensureCapacity(sizeOf());

        super.forDisplay(s, "SNA_STACK_CONFIG_T");

        s.append("SNA_STACK_CONFIG_T.stackref   = ");
        s.append(new String(getStackRef()).trim());
        s.append(crmapiConstants.LF);

        s.append("SNA_STACK_CONFIG_T.lcllu      = ");
        s.append(new String(getLclLu()).trim());
        s.append(crmapiConstants.LF);

        s.append("SNA_STACK_CONFIG_T.stacktype  = ");
        s.append(new String(getStackType()).trim());
        s.append(crmapiConstants.LF);

        s.append("SNA_STACK_CONFIG_T.localtpn   = ");
        s.append(new String(getLocalTpn()).trim());
        s.append(crmapiConstants.LF);

        s.append("SNA_STACK_CONFIG_T.stackparms = ");
        s.append(new String(getStackParms()).trim());
        s.append(crmapiConstants.LF);

        return (s.toString());
    }

    /**
     * Copies b into stackref from index 0. When b is longer than 31 bytes the first copy throws
     * and the second copies only the first 31, so a 40-byte array is cut to 31. When b is shorter,
     * bytes past b.length keep their earlier contents: a 5-byte array replaces bytes 0 to 4 only.
     */
    public void setStackRef(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, stackref, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, stackref, 0, stackref.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public void setStackRef(String s)
    {
        try
        {
            // getBytes() encodes with the platform default charset, so the byte count, not the
            // character count, decides whether the value is cut off.
            System.arraycopy(s.getBytes(), 0, stackref, 0,
                             s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, stackref, 0,
                                 stackref.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    /**
     * Returns the live array, not a copy; writes to it change what writeToStream sends.
     */
    public byte[] getStackRef()
    {
        return (stackref);
    }

    /**
     * Always 31, since the array is never reassigned.
     */
    public int getStackRefLen()
    {
        return (stackref.length);
    }

    /**
     * Same copy-and-cut rule as setStackRef, applied to the 9-byte lcllu array.
     */
    public void setLclLu(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, lcllu, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, lcllu, 0, lcllu.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public void setLclLu(String s)
    {
        try
        {
            System.arraycopy(s.getBytes(), 0, lcllu, 0, s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, lcllu, 0, lcllu.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public byte[] getLclLu()
    {
        return (lcllu);
    }

    public int getLclLuLen()
    {
        return (lcllu.length);
    }

    public void setStackType(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, stacktype, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, stacktype, 0, stacktype.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public void setStackType(String s)
    {
        try
        {
            System.arraycopy(s.getBytes(), 0, stacktype, 0,
                             s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, stacktype, 0,
                                 stacktype.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public byte[] getStackType()
    {
        return (stacktype);
    }

    public int getStackTypeLen()
    {
        return (stacktype.length);
    }

    /**
     * Same rule for the 65-byte localtpn array.
     */
    public void setLocalTpn(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, localtpn, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, localtpn, 0, localtpn.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public void setLocalTpn(String s)
    {
        try
        {
            System.arraycopy(s.getBytes(), 0, localtpn, 0, s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, localtpn, 0,
                                 localtpn.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public byte[] getLocalTpn()
    {
        return (localtpn);
    }

    public int getLocalTpnLen()
    {
        return (localtpn.length);
    }

    /**
     * Same rule for the 129-byte stackparms array; a 200-byte input keeps only its first 129
     * bytes.
     */
    public void setStackParms(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, stackparms, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, stackparms, 0, stackparms.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public void setStackParms(String s)
    {
        try
        {
            System.arraycopy(s.getBytes(), 0, stackparms, 0,
                             s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, stackparms, 0,
                                 stackparms.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    public byte[] getStackParms()
    {
        return (stackparms);
    }

    public int getStackParmsLen()
    {
        return (stackparms.length);
    }
}
