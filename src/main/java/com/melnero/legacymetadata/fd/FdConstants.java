/*
 * Holds the string names for node kinds such as ROOT, SEGMENT, GROUP and FIELD as constants only;
 * the private constructor stops any instance being made.
 */
package com.melnero.legacymetadata.fd;

public class FdConstants {

	public final static String FD_USRDEF_NODE = "USRDEF";
	public final static String FD_ROOT_NODE = "ROOT";
	public final static String FD_SEGMENT_NODE = "SEGMENT";
	public final static String FD_DEFINE_NODE = "DEFINE";
	public final static String FD_GROUP_NODE = "GROUP";
	public final static String FD_FIELD_NODE = "FIELD";
	public final static String FD_COMMENT_NODE = "COMMENT";
		
	private FdConstants() {}
}
