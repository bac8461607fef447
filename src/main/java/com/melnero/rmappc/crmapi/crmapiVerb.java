/*
 * Turns the numeric verb of a crmapi message header into its name for logs and displays; numbers
 * not listed, such as 8, come out as "verb(8)".
 */
package com.melnero.rmappc.crmapi;

/**
 * Names of the verbs of the crmapi message header.
 */
public class crmapiVerb {

	private crmapiVerb() {
	}

	public static String toString(short verb) {
		switch (verb) {
			case 1 : return "SIGNON";
			case 2 : return "STARTUP";
			case 3 : return "STACK_CONFIG";
			case 4 : return "LINK_CONFIG";
			case 5 : return "SHUTDOWN";
			case 6 : return "QSVC";
			case 7 : return "LOG_DATA";
			case 11 : return "ABORT";
			case 15 : return "FORGET";
			case 16 : return "ROLLBACK";
			case 18 : return "PREPARE";
			case 20 : return "COMMIT";
			case 22 : return "READY";
			case 30 : return "CONNECT";
			case 31 : return "SEND";
			case 32 : return "ACALL";
			case 33 : return "EVENT";
			case 34 : return "LINK_STATUS";
			case 35 : return "REMOTE_CONSOLE";
			// Unknown values keep their signed number, so negative shorts print as such.
			default : return "verb(" + verb + ")";
		}
	}
}
