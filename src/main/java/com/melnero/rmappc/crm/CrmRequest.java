package com.melnero.rmappc.crm;

/**
 * Request fields sent by CrmObj.execute. A new request has func 0, so isValid fails until func is
 * set to 1 or 2.
 */
public class CrmRequest 
{
	private String userid=null;
	private String password=null;
	/**
	 * The default 10 matches the default carea length. setCarea does not update calen.
	 */
	private short calen=10;
	private byte[] carea = new byte[10];
	private byte api=1;
	private byte func;
	private byte synclvl = 0;
	private byte conv= 0;
	private String linkref=null;
	private String resource;
	private byte trantype=1;
	private String trancode="FILE";
	/**
	 * -1 means no transaction. CrmObj then draws a fresh serial instead of using this id.
	 */
	private int crmXid=-1; // transaction id, -1 when none
    private int svcreqcorr=0;

    public CrmRequest()
    {
        super();
    }
    /**
     * @return Returns the api.
     */
    public byte getApi()
    {
        return api;
    }
    /**
     * @param api The api to set.
     */
    public void setApi(byte api)
    {
        this.api = api;
    }
    /**
     * @return Returns the calen.
     */
    public short getCalen()
    {
        return calen;
    }
    /**
     * @param calen The calen to set.
     */
    public void setCalen(short calen)
    {
        this.calen = calen;
    }
    /**
     * @return Returns the carea.
     */
    public byte[] getCarea()
    {
        return carea;
    }
    /**
     * @param carea The carea to set.
     */
    public void setCarea(byte[] carea)
    {
        // The array is stored as given, not copied.
        this.carea = carea;
    }
    /**
     * @return Returns the conv.
     */
    public byte getConv()
    {
        return conv;
    }
    /**
     * @param conv The conv to set.
     */
    public void setConv(byte conv)
    {
        this.conv = conv;
    }
    /**
     * @return Returns the func.
     */
    public byte getFunc()
    {
        return func;
    }
    /**
     * @param func The func to set.
     */
    public void setFunc(byte func)
    {
        this.func = func;
    }
    /**
     * @return Returns the linkref.
     */
    public String getLinkref()
    {
        return linkref;
    }
    /**
     * @param linkref The linkref to set.
     */
    public void setLinkref(String linkref)
    {
        this.linkref = linkref;
    }
    /**
     * @return Returns the password.
     */
    public String getPassword()
    {
        return password;
    }
    /**
     * @param password The password to set.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
    /**
     * @return Returns the resource.
     */
    public String getResource()
    {
        return resource;
    }
    /**
     * @param resource The resource to set.
     */
    public void setResource(String resource)
    {
        this.resource = resource;
    }
    /**
     * @return Returns the svcreqcorr.
     */
    public int getSvcreqcorr()
    {
        return svcreqcorr;
    }
    /**
     * @param svcreqcorr The svcreqcorr to set.
     */
    public void setSvcreqcorr(int svcreqcorr)
    {
        this.svcreqcorr = svcreqcorr;
    }
    /**
     * @return Returns the synclvl.
     */
    public byte getSynclvl()
    {
        return synclvl;
    }
    /**
     * @param synclvl The synclvl to set.
     */
    public void setSynclvl(byte synclvl)
    {
        this.synclvl = synclvl;
    }
    /**
     * @return Returns the trancode.
     */
    public String getTrancode()
    {
        return trancode;
    }
    /**
     * @param trancode The trancode to set.
     */
    public void setTrancode(String trancode)
    {
        this.trancode = trancode;
    }
    /**
     * @return Returns the trantype.
     */
    public byte getTrantype()
    {
        return trantype;
    }
    /**
     * @param trantype The trantype to set.
     */
    public void setTrantype(byte trantype)
    {
        this.trantype = trantype;
    }
    /**
     * @return Returns the txtid.
     */
    public int getCrmXid()
    {
        return crmXid;
    }
    /**
     * @param txtid The txtid to set.
     */
    public void setCrmXid(int txtid)
    {
        this.crmXid = txtid;
    }
    /**
     * @return Returns the userid.
     */
    public String getUserid()
    {
        return userid;
    }
    /**
     * @param userid The userid to set.
     */
    public void setUserid(String userid)
    {
        this.userid = userid;
    }
	/**
	 * func must be 1 or 2 and synclvl 0 or 2. linkref and resource must be non-null. userid,
	 * password, carea and calen are not checked.
	 */
	public boolean isValid() 
	{
		if (func < 1 || func > 2)
		{
			return false;
		}
		if (synclvl != 0 && synclvl != 2)
		{
			return false;
		}
		if (linkref == null)
		{
			return false;
		}
		if (resource == null)
		{
			return false;
		}
		return true;
	}

}
