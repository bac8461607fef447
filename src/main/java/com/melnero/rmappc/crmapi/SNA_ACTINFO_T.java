package com.melnero.rmappc.crmapi;

/**
 * 	Activation info for an acall: call flags, outgoing data and the
 * remote principal name.
 */
public class SNA_ACTINFO_T {
	private static final String ID = "@(#)$Header: /u2/JAM/devuser/jamsource/jam/com/bea/sna/crmapi/SNA_ACTINFO_T.java,v 1.4 2000/07/26 01:02:36 userone Exp $";

	/**
	 * a_callMsg sets only outdata and, for identify security, rprinname. The rest keep Java
	 * defaults.
	 */
	public int flags;
	public int seqnum;
	public int sendlen;
	public int maxresplen;
	public byte[] outdata;
	public String rprinname;
	public String password;
		
}
