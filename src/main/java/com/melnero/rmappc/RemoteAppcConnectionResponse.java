/*
 * Holds the byte payload returned to a caller of a remote program call. The bytes come straight
 * from a CrmResponse, from a raw array, or from a map whose string data is right-padded to a
 * declared length and encoded in the Cp037 charset. getOutputBytes hands back whichever array was
 * stored last.
 */
package com.melnero.rmappc;

import com.melnero.rmappc.crm.CrmResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 *
 * Connections Response to Program To Program Calls
 *
 */
public class RemoteAppcConnectionResponse {

//////////////////////////////////////////////////////////////////////////////
  private byte[] 	OutBuffer;

//////////////////////////////////////////////////////////////////////////////
  /**
   *	Constructor
   */

  public RemoteAppcConnectionResponse(CrmResponse resp)	{

      // Stores the array the response returns, with no copy made here.
      OutBuffer = resp.getResponse();

  }  // end constructor


/*****************************************************************************/

  public RemoteAppcConnectionResponse()	{

  }  // end constructor

/*****************************************************************************/
  public RemoteAppcConnectionResponse(HashMap map) {
    try {
        // Both map entries are read as Strings. For example, data "AB" with length "5" becomes
        // "AB" plus three spaces, encoded as five Cp037 bytes. A non-numeric length makes parseInt
        // throw NumberFormatException, which this catch does not handle.
        setOutputBytes((String)map.get("rmappcData"),
            Integer.parseInt((String)map.get("rmappcDataLength")),
                ' ', "Cp037"
        );
    }
    catch (UnsupportedEncodingException e) {

    }
  }


/*****************************************************************************/

  public void setOutputBytes(byte[] outputData) {
      OutBuffer = outputData;
  }


  public void setOutputBytes(String outputData, int size, char fillerChar,
    String encoding
  ) throws UnsupportedEncodingException {
    // Size counts characters, not bytes. A string already at or past size is left as is, with no
    // truncation.
    int paddingLength = size - outputData.length();
    if(paddingLength > 0) {
      char[] filler = new char[paddingLength];
      for(int i = 0; i < paddingLength; i++) {
        filler[i] = fillerChar;
      }
      outputData += String.valueOf(filler);
    }
    // Routes through the array setter so the encoded bytes replace OutBuffer.
    setOutputBytes(outputData.getBytes(encoding));
  }

  public byte[] getOutputBytes() {
      return(OutBuffer);
  }  // getOutputBytes

}  // end class
