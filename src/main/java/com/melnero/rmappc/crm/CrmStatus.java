/*
 * Byte codes for CRM connection states (values 0 to 4) and link states (values 5 to 8); the link
 * codes are what link status messages store in CrmLinkParms.
 */
package com.melnero.rmappc.crm;

/**
 * Enumeration of CRM status values 
*/

public class CrmStatus
{

 public final static byte CRMSTATUS_DISCONNNECTED = 0;
 public final static byte CRMSTATUS_CONNECTED = 1;
 public final static byte CRMSTATUS_CONNECTING = 2;
 public final static byte CRMSTATUS_WAIT = 3;
 public final static byte CRMSTATUS_SHUTDOWN = 4;
 public final static byte CRMLINKSTATUS_DOWN = 5;
 public final static byte CRMLINKSTATUS_STARTING = 6;
 public final static byte CRMLINKSTATUS_STARTED = 7;
 public final static byte CRMLINKSTATUS_STOPPED = 8;
 
	
}
