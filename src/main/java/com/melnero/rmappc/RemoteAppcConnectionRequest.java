/*
 * Gathers the pieces of one remote program or transaction call and writes each into an internal
 * CrmRequest as it is set. RemoteAppcConnection.execute then calls getCrmReq with the XA
 * resource's current XID. getCrmReq checks that a resource name was given and fills in the data
 * length, the XID and the sync level before the request goes to the gateway.
 */
package com.melnero.rmappc;

import com.melnero.rmappc.crm.CrmRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 *   The RemoteAppcConnectionRequest object abstracts CICS/IMS specific information from
 *   the normal generic connection details.
 *
 *   The request is built with:
 *     setRemoteProgramName
 *     setRemoteTransactionName
 *     setInputBytes
 *     setBufferSize
 *     setUserId
 *     setPassword
 */

public class RemoteAppcConnectionRequest {
  public static byte APPC_CICS_REQ = 1;
  public static byte APPC_IMS_REQ  = 2;

  private String transactionName   = null;
  private String programName       = null;
  private String userId            = null;
  private String password          = null;
  private byte[] inputBytes        = null;
  private short  bufferSize        = 0;
  private boolean bufferSizeSet = false;
  private byte   function          = 0;
  private CrmRequest crmReq = new CrmRequest();

  public RemoteAppcConnectionRequest ()
  {
  }

  public RemoteAppcConnectionRequest (HashMap map)
  {
    try
    {
      setRemoteProgramName ((String)map.get("rmappcTpname"));
      // The data string is encoded with the EBCDIC code page Cp037. A missing key here, or a
      // missing or bad numeric entry below, throws an unchecked exception that the catch does not
      // handle.
      setInputBytes (((String)map.get("rmappcData")).getBytes("Cp037"));
      setBufferSize (Short.parseShort((String)map.get("rmappcDataLength")));
      setFunction (Byte.parseByte((String)map.get("rmappcFunction")));
    }
    catch(UnsupportedEncodingException ex)
    {
      // Cp037 is expected to be available; otherwise the input bytes, buffer
      // size and function are simply left unset.
    }
  }

  public void setPassword (String password)
  {
    this.password = password;
    crmReq.setPassword(password);
  }

  public void setUserId (String userId)
  {
    this.userId = userId;
    crmReq.setUserid(userId);
  }

  public void setInputBytes (byte[] inputBytes)
  {
    this.inputBytes = inputBytes;
    crmReq.setCarea(inputBytes);
  }

  public void setBufferSize (short length)
  {
    this.bufferSize = length;
    crmReq.setCalen(length);
    bufferSizeSet = true;
  }

  public void setRemoteProgramName (String name)
  {
    this.programName = name;
    crmReq.setResource(name);
  }

  public void setRemoteTransactionName(String name)
  {
    transactionName = name;
    // Program and transaction names share the request's resource field, so whichever setter runs
    // last decides what is invoked.
    crmReq.setResource(name);
  }

  protected CrmRequest getCrmReq(int txtId) throws RemoteAppcConnectionException
  {
    if (programName == null && transactionName == null)
    {
      throw new RemoteAppcConnectionException ("request: Either a program or transaction name must be specified");
    }

    // With no input bytes the length is forced to 0, overriding any size set earlier. Otherwise an
    // explicit setBufferSize wins, and without one, 12 input bytes give a length of 12.
    if (inputBytes == null)
    {
      crmReq.setCalen ((short) 0);
    }
    else
    {
      if (!bufferSizeSet)
      {
        crmReq.setCalen ((short) inputBytes.length);
      }
    }

    // A transaction id of -1 means that this is NOT an XA enabled request.

    crmReq.setCrmXid (txtId);

    if (txtId == -1)
    {
      crmReq.setSynclvl ((byte) 0);
    }
    else
    {
      // Any other XID, including 0, asks for sync level 2.
      crmReq.setSynclvl ((byte) 2);
    }

    return crmReq;
  }

  public byte getFunction ()
  {
    return function;
  }

  public void setFunction (byte function)
  {
    crmReq.setFunc(function);
    this.function = function;
  }
}
