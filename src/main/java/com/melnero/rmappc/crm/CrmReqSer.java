/*
 * Hands out request serials from a synchronized counter that is incremented before use, so the
 * first serial is 1.
 */
package com.melnero.rmappc.crm;

public class CrmReqSer 
{
	private static int serial;
	
	private CrmReqSer()
	{
		super();
	}
	public static synchronized int getSerial()
	{
		return (++serial);
	}

}
