/*
 * Carries a service-identity segment of three ints, five single bytes and three fixed-width byte
 * arrays (31, 65 and 5 bytes), and moves it between memory and a data stream. writeToStream sends
 * the prefix, then svcReqCorr, tctxt, codePage, api, func, synclvl, conv, linkref, resource, ttype
 * and trancode, then zero padding up to sizeOf. readFromStream reads the same fields in that order
 * through the setters, passing the arrays through toLocal. Array getters return the live arrays,
 * and array setters copy into them, cutting off longer input.
 */
package com.melnero.rmappc.crmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The fields are package-private, so code in the package may set them without the setters; the
 * array widths still fix the layout.
 */
class SVCID_INFO_T
    extends crmapiMsgSegment
{
    private static final String cvs_ID =
        "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/bea/sna/crmapi/SVCID_INFO_T.java,v 1.11 2001/11/20 14:51:04 dev1 Exp $";

    // internal data -- usually of little or no interest to users

    // internal use only value derived from reqid value
    int svcReqCorr;

    // caller's correlator value
    int tctxt;

    // error diagnostic codepage value

    int codePage;

    // internal data -- important to users

    // set to one of:
    //
    //    SNA_API_QAM_ENQUEUE_INBOUND
    //    SNA_API_QAM_ENQUEUE_OUTBOUND
    //    SNA_API_LU0_SEND
    //    SNA_API_LU0_RECEIVE
    //    SNA_API_LU62_CPIC_CONV
    //    SNA_API_LU62_CPICTXN_CONV
    //
    byte api;
    //
    // valid for the API values of:
    //
    //    SNA_API_QAM_ENQUEUE_INBOUND
    //    SNA_API_QAM_ENQUEUE_OUTBOUND
    //    SNA_API_LU0_SEND
    //
    // function codes for LU0 PS_RCV_TYPE
    //
    // set to one of:
    //
    //    SNA_FUNC_LU0_ANY_TCP      accept byte stream from any client
    //    SNA_FUNC_LU0_CLIENT_CMD   accept command from some partners
    //    SNA_FUNC_LU0_CLIENT_DATA  accept data from some partners
    //    SNA_FUNC_LU0_SERVER_CMD   accept data from server partner(s)
    //    SNA_FUNC_LU0_SERVER_DATA  accept data from server partner(s)

    byte func;

    /**
     * On the wire synclvl sits between func and conv; writeToStream and readFromStream both use
     * the declaration order of these bytes.
     */
    byte synclvl;
    //
    // function codes for LU6.2 PS_RCV_TYPE

    byte conv;
    //
    // a previously defined connection label
    //    typically defined in the command config file

    byte[] linkref = new byte[31];

    /**
     * The widths of linkref, resource and trancode also appear as the literals 31, 65 and 5 in
     * sizeOf, so a width change must be made in both places.
     */
    byte[] resource = new byte[65];

    // internal data -- usually important to users

    // transaction type

    byte ttype;

    // transaction name
    byte[] trancode = new byte[5];

    /**
     * The fields add 12 + 5 + 31 + 65 + 5 = 118 bytes to super.sizeOf(), and the sum is then
     * rounded up to a multiple of 4, so 118 alone would become 120.
     */
    int sizeOf()
    {
        // three ints, five single bytes and the three fixed-size arrays,
        // rounded up to a multiple of 4
        return ((super.sizeOf() +
                 12 +
                 5 +
                 31 +
                 65 +
                 5 + 3) / 4 * 4);
    }

    /**
     * Passes the fixed segment code for this segment to the superclass.
     */
    SVCID_INFO_T()
    {
        super(32379);
    }

    public void writeToStream(DataOutputStream seg)
    {
        // len tracks the bytes still owed; each write subtracts its width, and whatever remains
        // becomes zero padding.
        int len = sizeOf();

        try
        {
            super.writeToStream(seg);
            len -= sizeOfPrefix();

            seg.writeInt(svcReqCorr);
            len -= 4;

            seg.writeInt(tctxt);
            len -= 4;

            seg.writeInt(codePage);
            len -= 4;

            // The four flag bytes go out one each, in the order readFromStream expects.
            seg.writeByte(api);
            --len;

            seg.writeByte(func);
            --len;

            seg.writeByte(synclvl);
            --len;

            seg.writeByte(conv);
            --len;

            // Array lengths are subtracted, not the size of toEncode's result, so the padding
            // assumes encoding keeps each width.
            seg.write(toEncode(linkref));
            len -= linkref.length;

            seg.write(toEncode(resource));
            len -= resource.length;

            seg.writeByte(ttype);
            --len;

            seg.write(toEncode(trancode));
            len -= trancode.length;

            // Fills the rounding gap with zeros. When super.sizeOf() and sizeOfPrefix() are both
            // 0, sizeOf is 120 and two zero bytes follow the 118 bytes of fields.
            if (len > 0)
                seg.write(new byte[len]);
        }
        catch (IOException x) {}
    }

    /**
     * Reads the fields in the exact order writeToStream writes them. The prefix and trailing pad
     * bytes are not read here, and an EOFException from a short stream reaches the caller.
     */
    public void readFromStream(DataInputStream svc) throws IOException
    {
        try
        {
            setSvcReqCorr(svc.readInt());
            setTctxt(svc.readInt());
            setCodePage(svc.readInt());
            setApi(svc.readByte());
            setFunc(svc.readByte());
            setSynclvl(svc.readByte());
            setConv(svc.readByte());

            // A buffer of the full field width is read before converting, so the stream position
            // moves by exactly 31, 65 or 5 bytes per array whatever the contents.
            byte[] buffer = new byte[linkref.length];
            svc.readFully(buffer);
            setLinkRef(toLocal(buffer));

            buffer = new byte[resource.length];
            svc.readFully(buffer);
            setResource(toLocal(buffer));

            setTtype(svc.readByte());

            buffer = new byte[trancode.length];
            svc.readFully(buffer);
            setTranCode(toLocal(buffer));
        }
        catch (IOException x) { throw x; }
    }

    /**
     * Appends the byte fields as signed decimals and decodes each whole array, NULs included, with
     * the platform charset.
     */
    StringBuffer toStringBuffer()
    {
        StringBuffer s = new StringBuffer();
        s.ensureCapacity(sizeOf());

        super.toStringBuffer(s);

        s.append(svcReqCorr);
        s.append(tctxt);
        s.append(codePage);
        s.append(api);
        s.append(func);
        s.append(synclvl);
        s.append(conv);
        s.append(new String(linkref));
        s.append(new String(resource));
        s.append(ttype);
        s.append(new String(trancode));

        return (s);
    }

    public String forDisplay()
    {
        StringBuffer s = new StringBuffer();
        s.ensureCapacity(sizeOf());

        super.forDisplay(s, "SVCID_INFO_T");

        s.append("SVCID_INFO_T.svcReqCorr   = ");
        s.append("0x" + Integer.toHexString(svcReqCorr));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.tctxt        = ");
        s.append("0x" + Integer.toHexString(tctxt));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.codepage     = ");
        s.append("0x" + Integer.toHexString(codePage));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.api          = ");
        // Masking with 0xff shows each byte unsigned: a stored -1 prints as 0xff.
        s.append("0x" + Integer.toHexString((int) api & 0xff));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.func         = ");
        s.append("0x" + Integer.toHexString((int) func & 0xff));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.synclvl      = ");
        s.append("0x" + Integer.toHexString((int) synclvl & 0xff));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.conv         = ");
        s.append("0x" + Integer.toHexString((int) conv & 0xff));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.linkref      = ");
        // trim() removes the NUL fill and spaces at both ends.
        s.append(new String(getLinkRef()).trim());
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.resource     = ");
        s.append(new String(getResource()).trim());
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.ttype        = ");
        s.append("0x" + Integer.toHexString((int) ttype & 0xff));
        s.append(crmapiConstants.LF);

        s.append("SVCID_INFO_T.trancode    = ");
        s.append(new String(getTranCode()).trim());
        s.append(crmapiConstants.LF);

        return (s.toString());
    }

    void setSvcReqCorr(int i)
    {
        svcReqCorr = i;
    }

    int getSvcReqCorr()
    {
        return (svcReqCorr);
    }

    void setTctxt(int i)
    {
        tctxt = i;
    }

    int getTctxt()
    {
        return (tctxt);
    }

    void setCodePage(int i)
    {
        codePage = i;
    }

    int getCodePage()
    {
        return (codePage);
    }

    void setApi(byte b)
    {
        api = b;
    }

    byte getApi()
    {
        return (api);
    }

    void setFunc(byte b)
    {
        func = b;
    }

    byte getFunc()
    {
        return (func);
    }

    void setSynclvl(byte b)
    {
        synclvl = b;
    }

    byte getSynclvl()
    {
        return (synclvl);
    }

    void setConv(byte b)
    {
        conv = b;
    }

    byte getConv()
    {
        return (conv);
    }

    /**
     * Copies b from index 0. Input longer than 31 bytes throws on the first copy and is cut to 31
     * on the second, and bytes past a shorter b keep their earlier contents.
     */
    void setLinkRef(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, linkref, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, linkref, 0, linkref.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    void setLinkRef(String s)
    {
        // Unlike the byte-array form, this clears all 31 bytes first, so a shorter string leaves
        // zeros behind it rather than the previous value's tail.
        java.util.Arrays.fill(linkref, (byte) 0);
        try
        {
            System.arraycopy(s.getBytes(), 0, linkref, 0, s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, linkref, 0, linkref.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    byte[] getLinkRef()
    {
        return (linkref);
    }

    int getLinkRefLen()
    {
        return (linkref.length);
    }

    /**
     * Same copy-and-cut rule for the 65-byte resource; it does not clear old bytes first.
     */
    void setResource(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, resource, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, resource, 0, resource.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    /**
     * getBytes() uses the platform charset, so the byte length decides truncation; unlike
     * setLinkRef(String), earlier bytes are not cleared.
     */
    void setResource(String s)
    {
        try
        {
            System.arraycopy(s.getBytes(), 0, resource, 0,
                             s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, resource, 0,
                                 resource.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    byte[] getResource()
    {
        return (resource);
    }

    int getResourceLen()
    {
        return (resource.length);
    }

    void setTtype(byte b)
    {
        ttype = b;
    }

    byte getTtype()
    {
        return (ttype);
    }

    /**
     * Same rule for the 5-byte trancode: a 7-byte input keeps its first 5 bytes.
     */
    void setTranCode(byte[] b)
    {
        try
        {
            System.arraycopy(b, 0, trancode, 0, b.length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(b, 0, trancode, 0, trancode.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    void setTranCode(String s)
    {
        try
        {
            System.arraycopy(s.getBytes(), 0, trancode, 0,
                             s.getBytes().length);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
            try
            {
                System.arraycopy(s.getBytes(), 0, trancode, 0,
                                 trancode.length);
            }
            catch (ArrayIndexOutOfBoundsException y) {}
        }
    }

    /**
     * Returns the live array; edits by the caller change the next write.
     */
    byte[] getTranCode()
    {
        return (trancode);
    }

    int getTranCodeLen()
    {
        return (trancode.length);
    }
}
