package com.melnero.rmappc.crm;

import java.nio.ByteBuffer;

public class CrmResponse 
{
    private byte[] response;
    /**
     * Always 1 for every response.
     */
    private final byte identity=1;
    
	/**
	 * A null buffer leaves response null. Otherwise it copies from position 0 to the limit
	 * whatever the current position, leaving bbuf at its limit. A limit of 40 gives 40 bytes.
	 */
	public CrmResponse(ByteBuffer bbuf)
	{
	    if (bbuf==null)
	    {
	        return;
	    }
	    response = new byte[bbuf.limit()];
	    bbuf.position(0);
	    bbuf.get(response,0, bbuf.limit()); 
	}
    /**
     * @return Returns the response.
     */
    public byte[] getResponse()
    {
        return response;
    }
    /**
     * @param response The response to set.
     */
    public void setResponse(byte[] response)
    {
        this.response = response;
    }
    /**
     * @return Returns the identity.
     */
    public byte getIdentity()
    {
        return identity;
    }
}
