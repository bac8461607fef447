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

private Map xidMap = new HashMap(); // maps global transaction id -> CrmTransaction
 private RemoteAppcConnection conn;
 private static int nextCrmXid = Math.abs((int)System.currentTimeMillis());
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
        // connection state 1 means connected
        if (conn.getState() != 1 ||
            crmGwy == null) {

            throw new XAException(-6);

        }
	try {

		CrmTransaction crmX = findCrmTransaction(xid);
		if (crmX == null) {

			logger.debug("rmAppcXAResource: commit unknown xid: " + xid);
			throw new XAException(-4);

		}
		crmGwy.commit(crmX.getId(), conn.getLinkParms());
		removeCrmTransaction(xid);

	} catch (CrmException ex) {
		throw new XAException(-6);

	} // end try catch

} // end of commit

/*****************************************************************************/

public void end(Xid xid, int flags) throws XAException {

	logger.debug("rmAppcXAResource:end XID= " + xid + " flags= " +flags);

	CrmTransaction crmX = findCrmTransaction(xid);
	if (crmX == null) {

	    throw new XAException(-4);

	}

	// association status: 1 = not associated, 2 = associated, 3 = suspended
	switch(flags) {

	    case 67108864: // success

		switch(crmX.getAssociationStatus()) {

		    case 1:
			throw new XAException(-6);

		    case 2:
			crmX.setAssociationStatus(1);
			associatedCrmX = null;

			break;

		    case 3:
			crmX.setAssociationStatus(1);
                    break;

                }
                break;

            case 33554432: // suspend

                switch(crmX.getAssociationStatus()) {

                    case 2:
                        crmX.setAssociationStatus(3);
			associatedCrmX = null;

			break;

		    default:
			throw new XAException(-6);
		}
		break;

	case 536870912: // fail
		removeCrmTransaction(xid);

		if (crmX.getAssociationStatus() == 2) {
			associatedCrmX = null;
		}
		if (crmX.getAssociationStatus() == 1) {
			throw new XAException(-6);
		}
		CrmApiGateway crmGwy = RemoteAppcConnection.getCrmGwy();
		if (conn.getState() != 1 ||
		    crmGwy == null) {

		    throw new XAException(101);

		}
	    try {
		crmGwy.rollback(crmX.getId(), conn.getLinkParms());
	    }
	    catch (CrmException ex) {
		throw new XAException(101);
	    }
	    throw new XAException(104);

	default:
	    throw new XAException(-6);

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
	if (conn.getState() != 1 ||
	    crmGwy == null) {

	    throw new XAException(-6);

	}
	try {
		CrmTransaction crmX = findCrmTransaction(xid);
		if (crmX == null) {

			logger.debug("rmAppcXAResource: prepare unknown xid: " +
			    xid);
			throw new XAException(-4);

		}
		if (crmGwy.prepare(crmX.getId(), conn.getLinkParms()) != 0) {
			throw new XAException(100); // rolled back
		}
		return(0);

	} catch (CrmException ex) {
		throw new XAException(-6);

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
        if (conn.getState() != 1 ||
            crmGwy == null) {

            throw new XAException(-6);

        }
        try {
                CrmTransaction crmX = findCrmTransaction(xid);
                if (crmX == null) {

                        logger.debug("rmAppcXAResource: rollback unknown xid: " + xid);
                        throw new XAException(-4);

                }
                crmGwy.rollback(crmX.getId(), conn.getLinkParms());
                removeCrmTransaction(xid);

        } catch (CrmException ex) {
                throw new XAException(-6);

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

	if (associatedCrmX != null) {

	    throw new XAException(-6);

	}
	CrmTransaction crmX = findCrmTransaction(xid);

	switch(flags) {

	case 0: // no flags

		if (crmX != null) {

		    throw new XAException(-8);

		}
		associatedCrmX = addCrmTransaction(xid);

		associatedCrmX.setAssociationStatus(2);
		break;

	    case 2097152: // join

		if (crmX == null) {
		    throw new XAException(-4);
		}
		if (crmX.getAssociationStatus() == 1) {

		    crmX.setAssociationStatus(2);
		    associatedCrmX = crmX;

		} else {
		    throw new XAException(-6);
		}

		break;

	    case 134217728: // resume
		if (crmX == null) {
		    throw new XAException(-4);
		}

		if (crmX.getAssociationStatus() == 3) {

		    crmX.setAssociationStatus(2);
		    associatedCrmX = crmX;
		} else {
		    throw new XAException(-6);
		}
		break;

	    default:
		throw new XAException(-6);
	}
} // end of start

/*****************************************************************************/

private synchronized CrmTransaction findCrmTransaction(Xid xid) {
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
    return Math.abs(++nextCrmXid);
}

/*****************************************************************************/

int getCurrCrmXid() {
    if (associatedCrmX != null) {
        return associatedCrmX.getId();
    }
    else {
	return -1;
    }
}
} // end class
