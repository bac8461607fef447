package com.melnero.rmappc.crmapi;

/**
 * The stack configuration of a crmapi STACK_CONFIG message, as the API
 * hands it in; SNA_STACK_CONFIG_T is its form on the wire.
 */
public class jcrmapiStackConfig {
	public String stackref;
	public String lcllu;
	public String stacktype;
	public String localtpn;
	public String stackparms;
}
