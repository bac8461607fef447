/*
 * Serves as the transaction branch interface for one connection. Each global transaction maps to a
 * CrmTransaction that carries a locally numbered id. start and end move that transaction between
 * not associated, associated and suspended. prepare, commit and rollback go to the shared
 * CrmApiGateway with the connection's link parms, and need the connection OPEN and a gateway
 * present. recover returns null, timeouts cannot be set, and isSameRM always answers false.
 */
package com.melnero.rmappc;

import com.cydetia.common.IContainerServices;
import com.cydetia.common.ILogger;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import com.melnero.rmappc.common.CrmApiGateway;
import com.melnero.rmappc.crm.CrmException;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Resource Manager Called Interface Class for JCA
 *
 */


public class rmAppcXAResource implements XAResource {

/**
 * Keyed by Arrays.toString of the global transaction id bytes; bytes {1,2} give the key "[1, 2]".
 * Branch qualifiers are not part of the key, so Xids that differ only in branch share one entry.
 */
private Map xidMap = new HashMap(); // maps global transaction id -> CrmTransaction
 private RemoteAppcConnection conn;
 /**
  * Seeded once per class load from the clock's low 32 bits made non-negative, then shared by all
  * instances.
  */
 private static int nextCrmXid = Math.abs((int)System.currentTimeMillis());
 /**
  * At most one transaction is associated at a time; start refuses while this is set.
  */
 private CrmTransaction associatedCrmX;
private ILogger logger;

//////////////////////////////////////////////////////////////////////////////


public rmAppcXAResource(RemoteAppcConnection c, IContainerServices s) {

	conn = c;
	logger = s.getLogger();
	logger.debug("rmAppcXAResource: constructor");

} // end constructor

/*****************************************************************************/

public void commit(Xid xid, boolean onePhase) throws XAException {

	logger.debug("rmAppcXAResource: commit XID= " + xid + " flag: " + onePhase);

        CrmApiGateway crmGwy = RemoteAppcConnection.getCrmGwy();
        // Connection state and gateway are checked before the Xid lookup, so a closed connection
        // reports XAER_PROTO even for unknown Xids.
        if (conn.getState() != RemoteAppcConnection.OPEN ||
            crmGwy == null) {

            throw new XAException(XAException.XAER_PROTO);

        }
	try {

		CrmTransaction crmX = findCrmTransaction(xid);
		if (crmX == null) {

			logger.debug("rmAppcXAResource: commit unknown xid: " + xid);
			throw new XAException(XAException.XAER_NOTA);

		}
		// The mapping is removed only after the gateway commit returns. A CrmException, including
		// one for a non-zero host code, leaves it mapped and surfaces as XAER_PROTO. onePhase is
		// not consulted.
		crmGwy.commit(crmX.getId(), conn.getLinkParms());
		removeCrmTransaction(xid);

	} catch (CrmException ex) {
		throw new XAException(XAException.XAER_PROTO);

	} // end try catch

} // end of commit

/*****************************************************************************/

public void end(Xid xid, int flags) throws XAException {

	logger.debug("rmAppcXAResource:end XID= " + xid + " flags= " +flags);

	CrmTransaction crmX = findCrmTransaction(xid);
	if (crmX == null) {

	    throw new XAException(XAException.XAER_NOTA);

	}

	// TMSUCCESS moves an associated or suspended branch to not associated and rejects one already
	// not associated. TMSUSPEND accepts only an associated branch. TMFAIL drops the branch and
	// rolls it back. Any other flag is a protocol error.
	switch(flags) {

	    case XAResource.TMSUCCESS:

		switch(crmX.getAssociationStatus()) {

		    case CrmTransaction.T0_NOTASSOCIATED:
			throw new XAException(XAException.XAER_PROTO);

		    case CrmTransaction.T1_ASSOCIATED:
			crmX.setAssociationStatus(CrmTransaction.T0_NOTASSOCIATED);
			// Clearing the association lets a later start go ahead.
			associatedCrmX = null;

			break;

		    case CrmTransaction.T2_SUSPENDED:
			// associatedCrmX was already cleared when the branch was suspended, so only the status
			// changes.
			crmX.setAssociationStatus(CrmTransaction.T0_NOTASSOCIATED);
                    break;

                }
                break;

            case XAResource.TMSUSPEND:

                switch(crmX.getAssociationStatus()) {

                    case CrmTransaction.T1_ASSOCIATED:
                        crmX.setAssociationStatus(CrmTransaction.T2_SUSPENDED);
			associatedCrmX = null;

			break;

		    default:
			throw new XAException(XAException.XAER_PROTO);
		}
		break;

	case XAResource.TMFAIL:
		// The mapping is dropped before any status check, so every TMFAIL removes it, even when a
		// protocol error follows.
		removeCrmTransaction(xid);

		if (crmX.getAssociationStatus() == CrmTransaction.T1_ASSOCIATED) {
			associatedCrmX = null;
		}
		if (crmX.getAssociationStatus() == CrmTransaction.T0_NOTASSOCIATED) {
			throw new XAException(XAException.XAER_PROTO);
		}
		CrmApiGateway crmGwy = RemoteAppcConnection.getCrmGwy();
		if (conn.getState() != RemoteAppcConnection.OPEN ||
		    crmGwy == null) {

		    throw new XAException(XAException.XA_RBCOMMFAIL);

		}
	    try {
		// Both outcomes end in an exception: XA_RBCOMMFAIL when the gateway call fails, otherwise
		// XA_RBOTHER to report the branch as rolled back.
		crmGwy.rollback(crmX.getId(), conn.getLinkParms());
	    }
	    catch (CrmException ex) {
		throw new XAException(XAException.XA_RBCOMMFAIL);
	    }
	    throw new XAException(XAException.XA_RBOTHER);

	default:
	    throw new XAException(XAException.XAER_PROTO);

	} // end switch


} // end of end

/*****************************************************************************/

public void forget (Xid xid) throws XAException {

	logger.debug("rmAppcXAResource: forget");

} // end of forget

/*****************************************************************************/

public int getTransactionTimeout () throws XAException {

	logger.debug("rmAppcXAResource: getTransactionTimout");

	return(0); // default never times out

} // end of getTx

/*****************************************************************************/

public boolean isSameRM (XAResource xar)
    throws XAException {

	logger.debug("rmAppcXAResource: isSameRM");

	return(false);

} // end of isSameRM

/*****************************************************************************/

public int prepare (Xid xid) throws XAException {

	logger.debug("rmAppcXAResource: prepare XID= " + xid);

	CrmApiGateway crmGwy = RemoteAppcConnection.getCrmGwy();
	if (conn.getState() != RemoteAppcConnection.OPEN ||
	    crmGwy == null) {

	    throw new XAException(XAException.XAER_PROTO);

	}
	try {
		CrmTransaction crmX = findCrmTransaction(xid);
		if (crmX == null) {

			logger.debug("rmAppcXAResource: prepare unknown xid: " +
			    xid);
			throw new XAException(XAException.XAER_NOTA);

		}
		// A non-zero host result becomes XA_RBROLLBACK and the mapping is kept. Only XA_OK is ever
		// returned, never XA_RDONLY.
		if (crmGwy.prepare(crmX.getId(), conn.getLinkParms()) != 0) {
			throw new XAException(XAException.XA_RBROLLBACK);
		}
		return(XAResource.XA_OK);

	} catch (CrmException ex) {
		throw new XAException(XAException.XAER_PROTO);

	} // end try catch

} // end of prepare

/*****************************************************************************/

public Xid[] recover (int flag) throws XAException {

	logger.debug("rmAppcXAResource: recover");

	return(null);

} // end of recover

/*****************************************************************************/

public void rollback (Xid xid) throws XAException {

	logger.debug("rmAppcXAResource: rollback XID= " + xid);

	CrmApiGateway crmGwy = RemoteAppcConnection.getCrmGwy();
        if (conn.getState() != RemoteAppcConnection.OPEN ||
            crmGwy == null) {

            throw new XAException(XAException.XAER_PROTO);

        }
        try {
                CrmTransaction crmX = findCrmTransaction(xid);
                if (crmX == null) {

                        logger.debug("rmAppcXAResource: rollback unknown xid: " + xid);
                        throw new XAException(XAException.XAER_NOTA);

                }
                // As in commit, the mapping goes only after the gateway call succeeds.
                crmGwy.rollback(crmX.getId(), conn.getLinkParms());
                removeCrmTransaction(xid);

        } catch (CrmException ex) {
                throw new XAException(XAException.XAER_PROTO);

        } // end try catch

} // end of rollback

/*****************************************************************************/

public boolean setTransactionTimeout (int ntime) throws XAException {

	logger.debug("rmAppcXAResource: setTransactionTimeout");

	return(false); // can't set timeout

} // end of setTx

/*****************************************************************************/

public void start (Xid xid, int flags) throws XAException {

	logger.debug("rmAppcXAResource: start XID = " + xid + "flags = " + flags);

	// Any associated transaction blocks start, whatever the flags.
	if (associatedCrmX != null) {

	    throw new XAException(XAException.XAER_PROTO);

	}
	CrmTransaction crmX = findCrmTransaction(xid);

	switch(flags) {

	case XAResource.TMNOFLAGS:

		if (crmX != null) {

		    throw new XAException(XAException.XAER_DUPID);

		}
		// crmX was just found to be null, so addCrmTransaction takes its insert path and assigns a
		// fresh host id.
		associatedCrmX = addCrmTransaction(xid);

		associatedCrmX.setAssociationStatus(CrmTransaction.T1_ASSOCIATED);
		break;

	    case XAResource.TMJOIN:

		if (crmX == null) {
		    throw new XAException(XAException.XAER_NOTA);
		}
		if (crmX.getAssociationStatus() == CrmTransaction.T0_NOTASSOCIATED) {

		    // Joining is allowed only from not associated, as left by end with TMSUCCESS.
		    crmX.setAssociationStatus(CrmTransaction.T1_ASSOCIATED);
		    associatedCrmX = crmX;

		} else {
		    throw new XAException(XAException.XAER_PROTO);
		}

		break;

	    case XAResource.TMRESUME:
		if (crmX == null) {
		    throw new XAException(XAException.XAER_NOTA);
		}

		if (crmX.getAssociationStatus() == CrmTransaction.T2_SUSPENDED) {

		    // Resuming is allowed only from suspended, as left by end with TMSUSPEND.
		    crmX.setAssociationStatus(CrmTransaction.T1_ASSOCIATED);
		    associatedCrmX = crmX;
		} else {
		    throw new XAException(XAException.XAER_PROTO);
		}
		break;

	    default:
		throw new XAException(XAException.XAER_PROTO);
	}
} // end of start

/*****************************************************************************/

private synchronized CrmTransaction findCrmTransaction(Xid xid) {
    // find, add and remove all build this same key, so they agree on which entry a given Xid
    // names.
    String gtrid = java.util.Arrays.toString(xid.getGlobalTransactionId()); // by content
    CrmTransaction crmX = (CrmTransaction)xidMap.get(gtrid);
    if (crmX != null) {

        logger.debug("rmAppcXAResource:findCrmTransaction matched value XID= "
            + xid + " CRMAPI XID= " + crmX.getHexId() + " Status= " +
            crmX.getAssociationStatus() + " found");
    }
    else {

        logger.debug("rmAppcXAResource:findCrmTransaction matched value XID= "
            + xid + " not found");
    }
    return (crmX);

}

/*****************************************************************************/

private synchronized CrmTransaction addCrmTransaction(Xid xid) {
    String gtrid = java.util.Arrays.toString(xid.getGlobalTransactionId()); // by content
    CrmTransaction crmX = (CrmTransaction)xidMap.get(gtrid);
    if (crmX == null) {

        // The host-side id comes from the shared counter, not from the Xid.
        crmX = new CrmTransaction(getNextCrmXid());
        xidMap.put(gtrid,crmX);
        logger.debug("rmAppcXAResource:addCrmTransaction XID= " + xid +
            " CRMAPI XID= " + crmX.getHexId() + " Status= " +
            crmX.getAssociationStatus() + " added to map");
    }
    else {

        logger.warn("rmAppcXAResource:addCrmTransaction XID= " + xid +
            " CRMAPI XID= " + crmX.getHexId() + " Status= " +
            crmX.getAssociationStatus() + " already in map");

    }
    return (crmX);

}

/*****************************************************************************/

private synchronized void removeCrmTransaction(Xid xid) {
    String gtrid = java.util.Arrays.toString(xid.getGlobalTransactionId()); // by content
    CrmTransaction crmX = (CrmTransaction)xidMap.remove(gtrid);
    if (crmX != null) {

        logger.debug("rmAppcXAResource:removeCrmTransaction XID= " +
            xid + " CRMAPI XID= " + crmX.getHexId() + " Status= " +
            crmX.getAssociationStatus() + " removed from map");

    }
    else {

        logger.warn("rmAppcXAResource:removeCrmTransaction XID= " + xid +
            " not found in map");

    }
}

/*****************************************************************************/

private static synchronized int getNextCrmXid() {
    // Increments before taking the absolute value. Past Integer.MAX_VALUE the counter wraps
    // negative and abs returns its magnitude, except Math.abs(Integer.MIN_VALUE), which stays
    // Integer.MIN_VALUE.
    return Math.abs(++nextCrmXid);
}

/*****************************************************************************/

int getCurrCrmXid() {
    // Gives -1 while no branch is associated, for example between end with TMSUCCESS and the next
    // start.
    if (associatedCrmX != null) {
        return associatedCrmX.getId();
    }
    else {
	return -1;
    }
}
} // end class
