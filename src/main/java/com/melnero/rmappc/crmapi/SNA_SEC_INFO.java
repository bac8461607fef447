/*
 * Plain holder pairing a user id with a password as package-visible char arrays; both start null
 * until assigned.
 */
package com.melnero.rmappc.crmapi;

class SNA_SEC_INFO {
	private static final String ID = "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/vendor/sna/crmapi/SNA_SEC_INFO.java,v 1.4 2000/07/26 01:02:41 cuser Exp $";

	char[] userid;  // 9
	char[] passwd;  // 9
}
