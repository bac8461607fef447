/*
 * Collects the settings for one remote APPC connection into a CrmParms and a CrmLinkParms, which
 * RemoteAppcConnection.getConnection reads back through getCrmParms and getLinkParms to open the
 * CRM and its LINK. Values arrive either all at once from a string map keyed by the RMAPPC_
 * constants, or one by one through setters that keep a local copy and write the same value into
 * the matching parms object. Either way the link start type is 1. Each instance creates its two
 * parms objects once, so every getter call returns those same objects.
 */
package com.melnero.rmappc;

import com.melnero.rmappc.crm.CrmLinkParms;
import com.melnero.rmappc.crm.CrmParms;

import java.util.Map;

public class RemoteAppcConnectionParms
{
  // Keys of the parameter map used to build the CRM and LINK parameters.

  public static String RMAPPC_HOST             = "rmappchost";
  public static String RMAPPC_PORT             = "rmappcport";
  public static String RMAPPC_LU               = "rmappclu";
  public static String RMAPPC_LOGMODE          = "rmappclogmode";
  public static String RMAPPC_USER             = "rmappcuser";
  public static String RMAPPC_PASSWORD         = "rmappcpassword";
  public static String RMAPPC_LOCALLU          = "rmappclocallu";
  public static String RMAPPC_CRMNAME          = "rmappccrname";
  public static String RMAPPC_LINKNAME         = "rmappclinkname";  
  public static String RMAPPC_LOCALSYSID       = "rmappclocalsysid";
  public static String RMAPPC_REMOTESYSID      = "rmappcremotesysid";
  public static String RMAPPC_MAXSESS          = "rmappcmaxsess";
  public static String RMAPPC_MINWINS          = "rmappcminwins";
  public static String RMAPPC_SECTYPE          = "rmappcsectype";
      
  private String crmHost;
  private short crmPort;
  private String crmApplid;
  private String crmName = null;
  private String remoteResourceApplid;
  private String remoteResourceLogmode;
  /**
   * These defaults are only reported by the getters; linkParms gets a max sessions or winners
   * value only from the map constructor or the matching setter.
   */
  private short remoteResourceMaxWinners = 2;
  private short remoteResourceMaxSessions = 4;

  private CrmParms crmParms = new CrmParms();
  private CrmLinkParms linkParms = new CrmLinkParms();

  public RemoteAppcConnectionParms()
  {
    crmParms.setCrmname("CRM1");
    linkParms.setStart_type((byte)1);
  }
  
  /**
   * Every value is expected as a String. A missing or non-numeric port, min-winners or
   * max-sessions entry makes parseInt throw NumberFormatException.
   */
  public RemoteAppcConnectionParms(Map parameters)
  {
    crmParms.setCrmname ((String)(parameters.get(RMAPPC_CRMNAME)));
    crmParms.setHostaddr((String)(parameters.get(RMAPPC_HOST)));
    crmParms.setHostport(Integer.parseInt((String)(parameters.get(RMAPPC_PORT))));
    
    linkParms.setLinkname((String)(parameters.get(RMAPPC_LINKNAME)));
    linkParms.setCrmname ((String)(parameters.get(RMAPPC_CRMNAME)));
    linkParms.setStart_type((byte)1);
    // The int is narrowed to short by dropping the high bits, so 70000 would become 4464 (70000 -
    // 65536).
    linkParms
    .setMinwin((short) Integer.parseInt((String)(parameters.get(RMAPPC_MINWINS))));
    linkParms
    .setMaxsess((short) Integer.parseInt((String)(parameters.get(RMAPPC_MAXSESS))));
    linkParms.setApplid (((String)(parameters.get(RMAPPC_LU))));
    linkParms.setLogmode (((String)(parameters.get(RMAPPC_LOGMODE))));
    // The map constructor sets the max sync level to 2; the no-argument constructor does not set
    // it.
    linkParms.setMaxsync((byte) 2);
    linkParms.setLocallu( ((String)(parameters.get(RMAPPC_LOCALLU))));
    linkParms.setRemoteSysId( ((String)(parameters.get(RMAPPC_REMOTESYSID))));
    linkParms.setLocalSysId( ((String)(parameters.get(RMAPPC_LOCALSYSID))));
    linkParms.setSectype( ((String)(parameters.get(RMAPPC_SECTYPE))));
    linkParms.setDefaultUserId( ((String)(parameters.get(RMAPPC_USER)))); // for IDENT security
  }

  public CrmParms getCrmParms() 
  {
    return crmParms;
  }
  
  public CrmLinkParms getLinkParms()
  {
    return linkParms;
  }

  public void setRemoteAppcResourceApplid(String cicsLuName)
  {
    remoteResourceApplid = cicsLuName;
    linkParms.setApplid(cicsLuName);
  }

  public void setRemoteAppcHost(String host)
  {
    crmHost = host;
    crmParms.setHostaddr(host);
  }
  
  public void setRemoteAppcApplid(String name)
  {
    crmApplid = name;
    linkParms.setLocallu(name);
  }
  
  public void setRemoteAppcHostPort(short port)
  {
    crmPort = port;
    // Masking with 0xffff reads the short as unsigned, so a port of 50000 passed as (short) 50000,
    // which is -15536, reaches crmParms as 50000 again.
    crmParms.setHostport(port & 0xffff); // unsigned
  }

  public void setRemoteAppcResourceLogmode (String cicsLogMode)
  {
    remoteResourceLogmode = cicsLogMode;
    linkParms.setLogmode(cicsLogMode);
  }
  
  public void setRemoteAppcResourceMaxSessions(short s)
  {
    remoteResourceMaxSessions = s;
    linkParms.setMaxsess(s);
  }
  
  public void setRemoteAppcResourceMaxWinners(short s)
  {
    remoteResourceMaxWinners = s;
    // The winners count goes into the link's minwin setting, the same one the map constructor
    // fills from RMAPPC_MINWINS.
    linkParms.setMinwin(s);
  }
  
  public String getCrmApplid()
  {
    return crmApplid;
  }
  
  public String getCrmHost()
  {
    return crmHost;
  }

  public String getCrmName()
  {
    return crmName;
  }
  
  public int getCrmPort()
  {
    return crmPort;
  }

  public String getRemoteResourceApplid ()
  {
    return remoteResourceApplid;
  }
  
  public String getRemoteResourceLogmode()
  {
    return remoteResourceLogmode;
  }

  public int getRemoteResourceMaxSessions()
  {
    return remoteResourceMaxSessions;
  }

  public int getRemoteResourceMaxWinners()
  {
    return remoteResourceMaxWinners;
  }
}
