/*
 * Holds one link's settings with defaults, and isValid checks them. A fresh instance is not valid,
 * because applid and sectype start null and must be set, with sectype equal to LOCAL or IDENTIFY
 * in any letter case.
 */
package com.melnero.rmappc.crm;

public class CrmLinkParms {

	public static String RMAPPC_SECTYPE_LOCAL = "LOCAL";
	public static String RMAPPC_SECTYPE_IDENTIFY = "IDENTIFY";


	private String localSysId = null;
	private String remoteSysId = null;
	private String applid = null;
	private String locallu = null;
	private byte start_type;
	private String logmode = "PARALLEL";
	private String sectype = null;
	private String defaultUserId = null;
	private byte maxsync = 2;
	private short maxsess = 4;
	private short minwin = 2;
	/**
	 * Stored as a negative short; isValid negates it and needs a result of at least 300, so the
	 * default passes as 5536.
	 */
	private short timeout = -5536;
	private String Crmname = null;
	private byte status = 5;
	private String linkname=null;


	public String getLinkname() {
		return linkname;
	}

	public void setLinkname(String linkname) {
		this.linkname = linkname;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getCrmname() {
		return Crmname;
	}

	public void setCrmname(String crmname) {
		Crmname = crmname;
	}

	/**
	 * Returns false at the first rule that fails. applid, logmode and sectype must be non-null,
	 * and sectype must match LOCAL or IDENTIFY ignoring case. maxsync must be at most 2, maxsess
	 * nonzero, minwin no more than maxsess, and timeout at most -300. Example: a timeout of -200
	 * gives 200 and fails, and any positive timeout gives a negative value and fails.
	 */
	public boolean isValid() {
		
		// The negation is done in int, so even -32768 becomes 32768 without overflow.
		int tout=(-1)*timeout;
		
		if (applid ==null) return false;
		if (logmode == null) return false;
		if (sectype == null) return false;
		boolean cv1 = sectype.equalsIgnoreCase(RMAPPC_SECTYPE_IDENTIFY) 
		           || sectype.equalsIgnoreCase(RMAPPC_SECTYPE_LOCAL);
		
		if (cv1 == false) return false;
		
		if (maxsync > 2) return false;
		
		if (maxsess == 0) return false;
		if (minwin > maxsess) return false;
		
		if (tout < 300) return false;
		
		return true;
	}

	public String getApplid() {
		return applid;
	}

	public void setApplid(String applid) {
		this.applid = applid;
	}

	public String getLogmode() {
		return logmode;
	}

	public void setLogmode(String logmode) {
		this.logmode = logmode;
	}

	public short getMaxsess() {
		return maxsess;
	}

	public void setMaxsess(short maxsess) {
		this.maxsess = maxsess;
	}

	public byte getMaxsync() {
		return maxsync;
	}

	public void setMaxsync(byte maxsync) {
		this.maxsync = maxsync;
	}

	public short getMinwin() {
		return minwin;
	}

	public void setMinwin(short minwin) {
		this.minwin = minwin;
	}

	public String getSectype() {
		return sectype;
	}

	public void setSectype(String sectype) {
		this.sectype = sectype;
	}

	public byte getStart_type() {
		return start_type;
	}

	public void setStart_type(byte start_type) {
		this.start_type = start_type;
	}

	public short getTimeout() {
		return timeout;
	}

	public void setTimeout(short timeout) {
		this.timeout = timeout;
	}

	public String getLocallu() {
		return locallu;
	}

	public void setLocallu(String locallu) {
		this.locallu = locallu;
	}

	public String getLocalSysId() {
		return localSysId;
	}

	public void setLocalSysId(String localSysId) {
		this.localSysId = localSysId;
	}

	public String getRemoteSysId() {
		return remoteSysId;
	}

	public void setRemoteSysId(String remoteSysId) {
		this.remoteSysId = remoteSysId;
	}

	public String getDefaultUserId() {
		return defaultUserId;
	}

	public void setDefaultUserId(String defaultUserId) {
		this.defaultUserId = defaultUserId;
	}

}
