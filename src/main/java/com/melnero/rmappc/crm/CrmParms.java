package com.melnero.rmappc.crm;

public class CrmParms
{
	private int	 hostport;
	private String   hostaddr;
	private String   crmname = "CRM1";

	public CrmParms()
	{
		super();

	}

	/**
	 * @return Returns the crmname.
	 */
	public String getCrmname()
	{
		return crmname;
	}

	/**
	 * @param crmname
	 *            The crmname to set.
	 */
	public void setCrmname(String crmname)
	{
		this.crmname = crmname;
	}

	/**
	 * @return Returns the hostaddr.
	 */
	public String getHostaddr()
	{
		return hostaddr;
	}

	/**
	 * @param hostaddr
	 *            The hostaddr to set.
	 */
	public void setHostaddr(String hostaddr)
	{
		this.hostaddr = hostaddr;
	}

	/**
	 * @return Returns the hostport.
	 */
	public int getHostport()
	{
		return hostport;
	}

	/**
	 * @param hostport
	 *            The hostport to set.
	 */
	public void setHostport(int hostport)
	{
		this.hostport = hostport;
	}

	/**
	 * The port must be 0 to 65535 inclusive. crmname defaults to "CRM1", so it is null only when
	 * set to null.
	 */
	public boolean isValid()
	{
		if (hostport < 0)
			return false;
		if (hostport > 65535)
			return false;
		if (hostaddr == null)
			return false;
		if (crmname == null)
			return false;
		return true;
	}
}
