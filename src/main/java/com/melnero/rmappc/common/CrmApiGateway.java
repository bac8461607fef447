/*
 * Fronts a shared list of host CRM connections and the worker threads that serve them. The
 * constructor takes the container's logger and hands it to ThreadQueue. start fetches the CRM list
 * and starts the threads once. openCrm adds one connected CrmObj per CRM name. Link, execute,
 * prepare, commit and rollback calls look that object up by the name in the parms and delegate to
 * it. stop closes and drops every listed CRM, then stops the threads. So start must come before
 * openCrm, and openCrm before any link or transaction call.
 */
package com.melnero.rmappc.common;

import com.cydetia.common.IContainerServices;
import com.cydetia.common.ILogger;
import com.melnero.rmappc.crm.CrmException;
import com.melnero.rmappc.crm.CrmLinkParms;
import com.melnero.rmappc.crm.CrmObj;
import com.melnero.rmappc.crm.CrmObjList;
import com.melnero.rmappc.crm.CrmParms;
import com.melnero.rmappc.crm.CrmRequest;
import com.melnero.rmappc.crm.CrmResponse;
import com.melnero.rmappc.crm.CrmStatus;
import com.melnero.rmappc.crmcmd.ThreadQueue;

import java.util.Iterator;

public class CrmApiGateway	{

	/**
	 * Null before start and again after stop; the lookup methods either check it or depend on it
	 * being set.
	 */
	private CrmObjList crmList;

	/**
	 * Set on the first start and cleared by stop, so a start after stop obtains and starts threads
	 * again.
	 */
	private SThreads sThreads;
	private ILogger ilog;
	private IContainerServices containerService;

//////////////////////////////////////////////////////////////////////////////
  /**
   *	Constructor
   */

  public CrmApiGateway(IContainerServices containerService)	{
	this.containerService = containerService;
  	ilog = containerService.getLogger();
  	ilog.debug(this + " created");

	// Hand the logger to the thread queue
	ThreadQueue.init(ilog);

  } // end constructor



//////////////////////////////////////////////////////////////////////////////
  /**
   *	start API Services
   */
  public void start() throws CrmException	{
  	ilog.debug("CrmApiGateway.start called");

   	// Fetched again on every start call, replacing any earlier reference.
   	crmList = CrmObjList.getCrmList(ilog, containerService);

	// Start the connector and crmapi threads
        if (sThreads == null) {
		// The null guard keeps repeated start calls from starting the threads twice. A
		// CrmException from startthreads, when the workers never become active, passes straight to
		// the caller.
		sThreads = SThreads.getSThreads(containerService);
		sThreads.startthreads();
	}

  } // end start


//////////////////////////////////////////////////////////////////////////////
  /**
   *	stop API Services
   */
  public void stop() {
	    ilog.debug("CrmApiGateway.stop called ");

	    if (crmList != null) {
		// Removes through the iterator so the list empties as it is walked. A failed close is only
		// logged, and the entry is removed anyway.
		Iterator it = crmList.iterator();
		while (it.hasNext()) {
		    CrmObj crm = (CrmObj) it.next();
		    if (crm != null) {
                        ilog.debug("crmApiGwy:stop: " +crm.getCrmname()+ " found in list");

			try {
				crm.close();
			}
			catch (CrmException e) {
	    		ilog.debug("crmApiGwy:stop close got exception "+e);
			}
		    }
		    // remove crm object from list
		    it.remove();
		}

		// drop the crm list
		crmList = null;
	    }

            // Stop the connector and crmapi threads
            if (sThreads != null) {
		// Threads are stopped only after every listed CRM has been closed.
		ilog.debug("CrmApiGateway.stop stopping threads");
                sThreads.stopThreads();
		sThreads = null;
	    }
            ilog.debug("CrmApiGateway.stop completed");
  } // end stop

//////////////////////////////////////////////////////////////////////////////
  /**
   *	open CRM Connection
   *		- use the CRM Parameters class to make the call
   */

public void openCrm(CrmParms p) throws CrmException	{
	ilog.debug("CrmApiGateway.openCrm called");

  	CrmObj crm;

	// Parms are validated before the list check, so invalid parms fail even before start.
	if(p.isValid() == false) {
  		throw new CrmException("CrmParms object contains invalid data");
  	}

	if (crmList == null) {
		throw new CrmException("Crm List Not Available");
	}

	// Lookup is by CRM name; this method adds a new object only when no entry with that name
	// exists.
	crm = (CrmObj)crmList.findCrm(p.getCrmname());
	if (crm == null) {
		crm = new CrmObj(ilog, crmList);
		crm.open(p);
		// The object joins the list only once it reports connected. A failed attempt is never
		// listed, so a retry builds a fresh CrmObj.
		if(crm.getStatus() != CrmStatus.CRMSTATUS_CONNECTED) {
			throw new com.melnero.rmappc.crm.CrmException("Error connecting to host CRM");
		}
		crmList.add(crm);
		return;
	}

	// Crm instance exists. Check if parameters match
	if (crm.parmsmatch(p)) {

		// Reopening with matching parms is a no-op; differing parms fall through to the exception
		// below.
		ilog.debug("CrmApiGateway.openCrm Crm already opened");
		return;
	}

	String expstr = "Crm open request parms do not match those of previous open call";
	ilog.error("CrmApiGateway.openCrm "+ expstr);

	throw new CrmException(expstr);
} // end openCRM

//////////////////////////////////////////////////////////////////////////////
  /**
   *	close CRM Connection
   *
   */

public void closeCrm(CrmParms p) 	{

	ilog.debug("CrmApiGateway.closeCrm called");

	// A missing list or unknown name is logged and ignored, so closeCrm returns normally in those
	// cases.
	CrmObj crm = crmList == null ? null : (CrmObj) crmList.findCrm(p.getCrmname());
	if (crm == null) {
	    ilog.debug("CrmApiGateway.closeCrm: Crm not found in list");
	    return;
	}
	try {
		crm.close();
		// Removal follows a successful close only; if close throws, the entry stays listed.
		crmList.remove(crm);
	}
	catch (CrmException e) {
	    ilog.debug("CrmApiGateway.closeCrm generated Exception "

		+e.getMessage());
	}

} // end closeCRM

//////////////////////////////////////////////////////////////////////////////

  /*
   *	open Link
   *
   */

public void openLink(CrmLinkParms p) throws CrmException	{
	ilog.debug("CrmApiGateway.openlink started");

	if(p.isValid() == false) {
		throw new CrmException("CrmLinkParms object contains invalid data");
	}

	// The link must belong to a CRM already added by openCrm.
	CrmObj	crm = (CrmObj)crmList.findCrm(p.getCrmname());
        if(crm == null)	{
               ilog.error("CrmApiGateway.openlink Crm not found in active list");
                throw new CrmException("Crm not found in active list");
	}

	// Success is read from the status held on p after the open call.
	crm.open(p);
        if(p.getStatus() != CrmStatus.CRMLINKSTATUS_STARTED)	{
                throw new CrmException("Error starting Link");
        }
} // end openLink

//////////////////////////////////////////////////////////////////////////////
  /*
   *	close Link
   *
   */

public void closeLink(CrmLinkParms p) throws CrmException	{

        ilog.debug("CrmApiGateway closelink started");

	CrmObj crm = (CrmObj)crmList.findCrm(p.getCrmname());
        if(crm == null)	{
                ilog.error("CrmApiGateway.openlink Crm not found in active list");
                throw new CrmException("Crm not found in active list");
	}
	// Any CrmException from closing the link passes straight to the caller.
	crm.close(p);

} // end closeLink

//////////////////////////////////////////////////////////////////////////////
  /**
   *	 program to program call via Link
   *
   */
public CrmResponse execute(CrmRequest req,CrmLinkParms p) throws CrmException	{

	// The link name is set on the request before validation, so the request carries it even when a
	// check below throws.
	req.setLinkref(p.getLinkname());
	ilog.debug("CrmApiGateway.execute called");

	if(p.isValid() == false) {
		ilog.error("CrmApiGateway.execute invalid data in the provided linkparms");
		throw new CrmException("CrmLinkParms object contains invalid data");
	}

	if(req.isValid() == false) {
		ilog.error("CrmApiGateway.execute invalid data in the provided request");
		throw new CrmException("CrmLRequest object contains invalid data");
  	}

	if (crmList == null) {
		ilog.error("CrmApiGateway.execute CrmList not found");
		throw new CrmException("CrmList object not found");
	}

	// find crm instance from list
	CrmObj crm = (CrmObj)crmList.findCrm(p.getCrmname());

        if(crm == null) {
		ilog.error("CrmApiGateway.execute: Crm not found in list");
		throw new CrmException("Crm not found in list");
	}

	// Logging turns the response bytes into a String with the platform default charset.
	CrmResponse crmresp = crm.execute(req,p);
	ilog.debug("CrmApiGateway.execute returning"+ new String(crmresp.getResponse()));
	return crmresp;

    } // end execute


//////////////////////////////////////////////////////////////////////////////
  /**
   *	 prepare
   *
   */
public int prepare(int crmXid, CrmLinkParms p) throws CrmException {

    if(p.isValid() == false) {
	ilog.error("CrmApiGateway.prepare invalid data in the provided linkparms");
	throw new CrmException("CrmLinkParms object contains invalid data");
    }

    if (crmList == null) {
	ilog.error("CrmApiGateway.prepare CrmList not found");
	throw new CrmException("CrmList object not found");
    }

    // find crm instance from list
    CrmObj crm = (CrmObj)crmList.findCrm(p.getCrmname());

    if(crm == null) {
	ilog.error("CrmApiGateway.prepare: Crm not found in list");
	throw new CrmException("Crm not found in list");
    }

    // The raw return code goes back to the caller; rmAppcXAResource treats any non-zero value as a
    // vote to roll back.
    int ret = crm.prepare(crmXid, p);
    ilog.debug("CrmApiGateway.prepare returning " + ret);
    
    return ret;

}


//////////////////////////////////////////////////////////////////////////////
  /**
   *	 commit
   *
   */
public void commit(int crmXid, CrmLinkParms p) throws CrmException {

    if(p.isValid() == false) {
	ilog.error("CrmApiGateway.commit invalid data in the provided linkparms");
	throw new CrmException("CrmLinkParms object contains invalid data");
    }

    if (crmList == null) {
	ilog.error("CrmApiGateway.commit CrmList not found");
	throw new CrmException("CrmList object not found");
    }

    // find crm instance from list
    CrmObj crm = (CrmObj)crmList.findCrm(p.getCrmname());

    if(crm == null) {
	ilog.error("CrmApiGateway.commit: Crm not found in list");
	throw new CrmException("Crm not found in list");
    }

    int ret = crm.commit(crmXid, p);
    ilog.debug("CrmApiGateway.commit returning " + ret);
    // Unlike prepare, commit turns a non-zero host return code into a CrmException.
    if (ret != 0)
	throw new CrmException("Commit failed with return code " + ret);
    
}

//////////////////////////////////////////////////////////////////////////////
  /**
   *	 rollback
   *
   */
public void rollback(int crmXid, CrmLinkParms p) throws CrmException {

    if(p.isValid() == false) {
	ilog.error("CrmApiGateway.rollback invalid data in the provided linkparms");
	throw new CrmException("CrmLinkParms object contains invalid data");
    }

    if (crmList == null) {
	ilog.error("CrmApiGateway.rollback CrmList not found");
	throw new CrmException("CrmList object not found");
    }

    // find crm instance from list
    CrmObj crm = (CrmObj)crmList.findCrm(p.getCrmname());

    if(crm == null) {
	ilog.error("CrmApiGateway.rollback: Crm not found in list");
	throw new CrmException("Crm not found in list");
    }

    int ret = crm.rollback(crmXid, p);
    ilog.debug("CrmApiGateway.rollback returning " + ret);
    // A non-zero return code becomes a CrmException here too, so callers see only success or an
    // exception.
    if (ret != 0)
	throw new CrmException("Rollback failed with return code " + ret);
    
}


} // end CrmApiGateway
