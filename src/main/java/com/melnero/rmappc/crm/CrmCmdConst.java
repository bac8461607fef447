/*
 * Byte codes that identify CrmCmdObj commands. Connector switches on STOPCRM, UNREGISTER_SOCK,
 * REGISTER_SOCK and SEND, and it produces INBOUND_CRMAPI and ERROR. Values must stay distinct
 * because they are compared by value, and duplicate switch labels do not compile.
 */
package com.melnero.rmappc.crm;

public final class CrmCmdConst {

	/*
	 * Controller commands
	 */
	public static final byte CRMCMD_STARTCRM = 1;
	public static final byte CRMCMD_STARTLINK = 2;
	public static final byte CRMCMD_STOPLINK = 3;
	public static final byte CRMCMD_REQUEST = 4;
	public static final byte CRMCMD_STOPCRM = 5;
	public static final byte CRMCMD_COMMIT = 6;
	public static final byte CRMCMD_ROLLBACK = 7;
	public static final byte CRMCMD_ENDTASK = -10;
	public static final byte CRMCMD_STATUS = (byte) 8;
	public static final byte CRMCMD_REGISTER_SOCK = 9;
	public static final byte CRMCMD_SEND = 10;
	public static final byte CRMCMD_UNREGISTER_SOCK = 11;
	public static final byte CRMCMD_STARTLINK2 = 12;
	public static final byte CRMCMD_STARTLINK3 = 13;
	public static final byte CRMCMD_STARTLINK4 = 14;
	public static final byte CRMCMD_LINKSTATUS = 15;
	public static final byte CRMCMD_EXEC = 16;
	public static final byte CRMCMD_PREPARE = 19;
	public static final byte CRMCMD_READY = 20;
	public static final byte CRMCMD_FORGET = 21;
	public static final byte CRMCMD_INBOUND_CRMAPI = 22;
	

	/*
	 * CRM status commands
	 */
	public static final byte CRMCMD_ERROR = -1;
	public static final byte CRMCMD_BROADCAST = -2;
	/**
	 * These status codes share the positive numbering with the controller commands, so a new code
	 * must avoid 1 through 22 and the negative values already used.
	 */
	public static final byte CRMCMD_ADD_THREADQ = 17;
	public static final byte CRMCMD_REMOVE_THREADQ = 18;
}
