package com.melnero.rmappc.crmapi;

/**
 * The link configuration of a crmapi LINK_CONFIG message, as the API
 * hands it in; SNA_LINK_CONFIG_T is its form on the wire.
 */
public class jcrmapiLinkConfig {
	public String rdomname;
	public String lclsysid;
	public String remsysid;
	public String stackref;
	public String linkref;
	public String remlu;
	public String mode;
	public String sectype;
	public byte start_type;
	public byte maxsync;
	public short maxsess;
	public short minwin;
	public short timeout;
}
