package com.melnero.rmappc.crmapi;

/**
 * The log data of a crmapi LOG_DATA message, as the API hands it out;
 * SNA_LOG_DATA is its form on the wire.
 */
public class jcrmapiLogData {
	public int num_strings;
	public int format_num;
	public String[] data = new String[1];
}
