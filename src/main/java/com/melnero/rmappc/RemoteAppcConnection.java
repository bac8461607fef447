package com.melnero.rmappc;

import com.cydetia.common.IContainerServices;
import com.cydetia.common.ILogger;
import javax.transaction.xa.XAResource;
import com.melnero.rmappc.common.CrmApiGateway;
import com.melnero.rmappc.crm.CrmException;
import com.melnero.rmappc.crm.CrmLinkParms;
import com.melnero.rmappc.crm.CrmParms;
import com.melnero.rmappc.crm.CrmRequest;
import com.melnero.rmappc.crm.CrmResponse;

/**
 * A wrapper of the CrmApiGateway object which provides the rmAppcXAResource with the contextual
 * CRM information needed to perform resource manager operations. Once obtained, the connection
 * is either open or closed.
 */
public class RemoteAppcConnection
{
  static final int UNKNOWN = 0;
  static final int OPEN = 1;
  static final int CLOSED = 2;

  private int              state                   = UNKNOWN;
  private CrmParms         crmParms                = null;
  private CrmLinkParms     linkParms               = null;
  private rmAppcXAResource xar                     = null;
  /**
   * The gateway, the logger and both counters are shared by every connection and guarded by the
   * class lock.
   */
  private static CrmApiGateway    crmGwy = null;
  private static ILogger   logger                  = null;
  private static int       activeCrmCount           = 0;
  private static int activeLinkCount = 0;


  /**
   *  This method creates and starts, if necessary, a CRM Gateway, then opens
   *  the CRM and a LINK in the gateway.
   */
  public static synchronized RemoteAppcConnection getConnection (RemoteAppcConnectionParms parms, IContainerServices contservices) throws RemoteAppcConnectionException
  {
    // peel out RemoteAppcConnectionParms and glue them into separate crmParms and linkParms
    if (parms == null)
    {
      throw new RemoteAppcConnectionException ("getConnection called with null Connection parameters");
    }
    
    CrmParms crmParms = parms.getCrmParms();
    CrmLinkParms linkParms = parms.getLinkParms();

    // The logger comes from the first caller's services and is kept for all later connections.
    if (logger == null)
    {
      logger = contservices.getLogger();
    }

    // One gateway is shared by all connections. A failed start is stopped and cleared so the next
    // call builds a new one.
    if (crmGwy == null)
    {
      crmGwy = new CrmApiGateway(contservices);
      try{
        crmGwy.start();
      } catch (CrmException e)
      {
        crmGwy.stop();
        crmGwy = null;
        throw new RemoteAppcConnectionException ("crmGwy:start  " + e.getMessage());
      }     
    }
      
      try
      {
        crmGwy.openCrm(crmParms);
        // Counted only after openCrm succeeds, so every count is matched by exactly one decrement
        // in close or below.
        activeCrmCount++;
      }
      catch (CrmException e)
      {
        throw new RemoteAppcConnectionException ("crmGwy:open  " + e.getMessage());
      }
      
      // Open a LINK for this connection.
      try
      {
        crmGwy.openLink(linkParms);
        // Counted only after openLink succeeds. A failed link undoes just the CRM count.
        activeLinkCount++;
      } 
      catch (CrmException e)
      {
        // Close the CRM only if no other connection is still using it.
        if (--activeCrmCount == 0)
        {
          crmGwy.closeCrm(crmParms);
          crmGwy.stop();
          crmGwy = null;
        }     
        throw new RemoteAppcConnectionException ("crmGwy:openLink " + e.getMessage());
      } 
    
    // At this point, the CRM and LINK have been opened using the supplied
    // configuration parms. Create a connection for them.
    RemoteAppcConnection conn = new RemoteAppcConnection(contservices);
    conn.setCrmParms  (crmParms);
    conn.setLinkParms (linkParms);

    // The state is set to OPEN last, so execute rejects the connection until both CRM and LINK are
    // open.
    conn.open(); // mark the connection as now being open for business.
    
    return conn;
  }
  
  private RemoteAppcConnection(IContainerServices contservices)
  {
    // Each connection owns its own XA resource, which holds a reference back to this connection.
    xar = new rmAppcXAResource (this, contservices);
  }
  
  private void open ()
  {
    state = OPEN;
  }
  
  public synchronized XAResource getXAResource ()
  {
    return xar;
  }
  
  /**
   *  The CrmApiGateway only has open/close CRM methods. It cannot treat CRM use
   *  as a reference counted entity. Therefore, since the gateway can have multiple
   *  consumers (connections), RemoteAppcConnection keeps reference counts of the
   *  open CRM and LINK requests and closes them, and stops the gateway, only when
   *  the last user is gone.
   */
  public synchronized void close ()
  {
    // Only an OPEN connection decrements the counters, so closing twice or closing a never-opened
    // connection cannot drive them below their true value.
    if (state == OPEN)
    {
      // The lock order is the instance lock, then the class lock. getConnection takes only the
      // class lock.
      synchronized (RemoteAppcConnection.class)
      {
        if (--activeLinkCount == 0)
        {
          try
          {
            // A closeLink failure is only logged, and the CRM count below is still decremented.
            crmGwy.closeLink(linkParms);
          }
          catch (CrmException e)
          {
            logger.debug("close:closeLink generated exception " + e); 
          }
        }
      
        if (--activeCrmCount == 0)
        {
          crmGwy.closeCrm(crmParms);
          crmGwy.stop();
          // Clearing the gateway makes the next getConnection create and start a fresh one.
          crmGwy = null;
        }
      } // end of synchronized block
    }
    
    // CLOSED is set in every case, so any later execute is rejected.
    state = CLOSED;
  }

  /**
   *
   * @param req a remote appc connection request
   *
   */
  public synchronized RemoteAppcConnectionResponse execute (RemoteAppcConnectionRequest req) throws RemoteAppcConnectionException
  {
    if (state != OPEN)
    {
      throw new RemoteAppcConnectionException ("execute: RemoteAppcConnection is not open");
    }
    
    if (req == null)
    {
      throw new RemoteAppcConnectionException ("execute: RemoteAppcConnectionRequest is null");
    }

    try
    {
      // Copy from the incoming request to the local/resource manager knowledgeable request.
      
      CrmRequest crmReq = req.getCrmReq(xar.getCurrCrmXid());

      // With IDENTIFY security, the configured default user replaces any user id set on the
      // request. The comparison ignores case.
      if (linkParms.getSectype().equalsIgnoreCase(CrmLinkParms.RMAPPC_SECTYPE_IDENTIFY))
      {
        crmReq.setUserid(linkParms.getDefaultUserId());
      }

      // Send the request through the gateway over this connection's LINK.

      CrmResponse resp = crmGwy.execute(crmReq, linkParms);

      // Build the response sent up the stack from the contents of the returned crmResponse.

      return(new RemoteAppcConnectionResponse(resp));
    }
    catch (CrmException e)
    {
      // Only the message is carried over and the original exception is not kept as the cause.
      throw new RemoteAppcConnectionException("execute: " + e.getMessage());
    }
  }

  private void setCrmParms(CrmParms crmParms)
  {
    this.crmParms = crmParms;
  }

  private void setLinkParms(CrmLinkParms linkParms)
  {
    this.linkParms = linkParms;
  }

  CrmLinkParms getLinkParms()
  {
    return linkParms;
  }

  int getState()
  {
    return state;
  }

  static CrmApiGateway getCrmGwy()
  {
    return crmGwy;
  }

}
