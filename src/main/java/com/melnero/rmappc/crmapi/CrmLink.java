/*
 * Holds the settings for one link to the remoteLu given to the constructor. mode, minWin, maxSync,
 * maxSess and securityType start from the LINK_DEFAULT constants and SECTYPE_LOCAL, and userId
 * starts as null; public setters can change them. reqCorrId and linkRef are reached only through
 * protected accessors or direct package access. equals compares two instances by their settings.
 */
package com.melnero.rmappc.crmapi;

public class CrmLink {
	public static String SECTYPE_LOCAL = "LOCAL";
	public static String SECTYPE_IDENTIFY = "IDENTIFY";
	
	public static final int LINK_DEFAULT_MAXSESS = 4;
	public static final int LINK_DEFAULT_MAXSYNC = 2;
	public static final int LINK_DEFAULT_MINWIN = 2;
	public static final String LINK_DEFAULT_MODE = "PARALLEL";
	
	/**
	 * These start unset, as -1 and null, until package code gives them values.
	 */
	int reqCorrId = -1;
	String linkRef = null;
	String remoteLu = null;
	String userId = null;
	String securityType = SECTYPE_LOCAL;
	int maxSess = LINK_DEFAULT_MAXSESS;
	int maxSync = LINK_DEFAULT_MAXSYNC;
	int minWin = LINK_DEFAULT_MINWIN;
	String mode = LINK_DEFAULT_MODE;

	public CrmLink(String remoteLu) {
		this.remoteLu = remoteLu;
	}
	
	/*
	 * Getters & Setters
	 */

	protected int getReqCorrId() {
		return reqCorrId;
	}

	protected void setReqCorrId(int reqCorrId) {
		this.reqCorrId = reqCorrId;
	}

	protected String getLinkRef() {
		return linkRef;
	}

	protected void setLinkRef(String linkRef) {
		this.linkRef = linkRef;
	}

	public String getRemoteLu() {
		return remoteLu;
	}
	
	public void setRemoteLu(String remoteLu) {
		this.remoteLu = remoteLu;
	}
	
	public String getSecurityType() {
		return securityType;
	}
	
	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public int getMaxSess() {
		return maxSess;
	}
	
	public void setMaxSess(int maxSess) {
		this.maxSess = maxSess;
	}
	
	public int getMaxSync() {
		return maxSync;
	}
	
	public void setMaxSync(int maxSync) {
		this.maxSync = maxSync;
	}
	
	public int getMinWin() {
		return minWin;
	}
	
	public void setMinWin(int minWin) {
		this.minWin = minWin;
	}
	
	public String getMode() {
		return mode;
	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * This overloads equals for a CrmLink argument and compares only the settings. reqCorrId and
	 * linkRef are ignored, so two links with the same settings but different references compare
	 * equal. It throws NullPointerException if link is null, or if link's mode, securityType or
	 * remoteLu is null.
	 */
	public boolean equals(CrmLink link) {
		boolean same = link.mode.equals(this.mode) &&
					   link.minWin == this.minWin &&
					   link.maxSync == this.maxSync &&
					   link.maxSess == this.maxSess &&
					   link.securityType.equals(this.securityType) &&
					   link.remoteLu.equals(this.remoteLu);
					   
		// userId is compared null-aware: two nulls match, while a null and a non-null value do
		// not.
		if (this.userId != null) {
			same = same && this.userId.equals(link.userId);
		} else {
			same = same && (link.userId == null);
		}
		
		return same;
	}
	
}
