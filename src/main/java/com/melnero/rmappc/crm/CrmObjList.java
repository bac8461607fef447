/*
 * Keeps one shared list of CrmObj connections, created lazily under the class lock by getCrmList;
 * clone throws IllegalStateException. findCrm scans under the list's monitor and returns the last
 * entry whose name matches, or null.
 */
package com.melnero.rmappc.crm;

import com.cydetia.common.IContainerServices;
import com.cydetia.common.ILogger;

import java.util.Iterator;
import java.util.LinkedList;

public class CrmObjList extends LinkedList
{
	private boolean  endapp;
	private static CrmObjList crmList;
	private ILogger	ilog;

	private CrmObjList()
	{
	}

	private CrmObjList(ILogger ilog)
	{
		ilog.debug("CrmObjList created");
		this.ilog = ilog;
		this.endapp = false;
	}

	public static synchronized CrmObjList getCrmList(ILogger ilog,
			IContainerServices containerService)
	{
		if (crmList == null)
		{
			crmList = new CrmObjList(ilog);
		}
		return crmList;
	}

	public Object clone() throws IllegalStateException
	{
		throw (new IllegalStateException());
	}

	public synchronized Object findCrm(String crmname)
	{
		Object obj = null;
		Iterator it = iterator();
		ilog.debug("CrmObjList.findCrm searching for crmname = " + crmname);
		while (it.hasNext())
		{
			CrmObj crm = (CrmObj) it.next();
			if (crm.getCrmname().equals(crmname))
				obj = crm;
		}
		return obj;
	}
}
