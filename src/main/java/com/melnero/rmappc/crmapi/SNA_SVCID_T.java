package com.melnero.rmappc.crmapi;

/**
 * A plain holder with public fields and no stream logic of its own. Here linkref, resource and
 * trancode are Strings with no length limit, and codepage is spelled in lower case.
 */
public class SNA_SVCID_T
{
    private static final String cvs_ID =
        "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/bea/sna/crmapi/SNA_SVCID_T.java,v 1.4 2000/07/26 01:02:43 dev2 Exp $";

    // internal data -- usually of little or no interest to users

    // internal use only value derived from reqid value
    public int svcReqCorr;

    // caller's correlator value
    public int tctxt;

    // error diagnostic codepage value

    public int codepage;

    // internal data -- important to users

    // set to one of:
    //
    //    SNA_API_QAM_ENQUEUE_INBOUND
    //    SNA_API_QAM_ENQUEUE_OUTBOUND
    //    SNA_API_LU0_SEND
    //    SNA_API_LU0_RECEIVE
    //    SNA_API_LU62_CPIC_CONV
    //    SNA_API_LU62_CPICTXN_CONV
    //
    public byte api;
    //
    // valid for the API values of:
    //
    //    SNA_API_QAM_ENQUEUE_INBOUND
    //    SNA_API_QAM_ENQUEUE_OUTBOUND
    //    SNA_API_LU0_SEND
    //
    // function codes for LU0 PS_RCV_TYPE
    //
    // set to one of:
    //
    //    SNA_FUNC_LU0_ANY_TCP      accept byte stream from any client
    //    SNA_FUNC_LU0_CLIENT_CMD   accept command from some partners
    //    SNA_FUNC_LU0_CLIENT_DATA  accept data from some partners
    //    SNA_FUNC_LU0_SERVER_CMD   accept data from server partner(s)
    //    SNA_FUNC_LU0_SERVER_DATA  accept data from server partner(s)

    public byte func;

    public byte synclvl;
    //
    // function codes for LU6.2 PS_RCV_TYPE

    public byte conv;
    //
    // a previously defined connection label
    //    typically defined in the command config file

    public String linkref;

    public String resource;

    // internal data -- usually important to users

    // transaction type

    public byte ttype;

    // transaction name

    public String trancode;
}
