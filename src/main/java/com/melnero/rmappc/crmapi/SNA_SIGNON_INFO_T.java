package com.melnero.rmappc.crmapi;

/**
 * JAVAMap of the SNA_SIGNON function call info structure
 *<pre>
 * typedef struct SNA_SIGNON_INFO_T {
 *	int start_time;
 *	int process_id;
 *	int return_code;
 *	short flag1;
 * 	short sysType;
 * 	short applType;
 *	int crmTctxt;
 *	char group_id[32];
 *	char domainName[33];
 *	char applName[33];
 * } SNA_SIGNON_INFO_T;
 *
 * Note that this is not a message type that gets transmitted for the purpose
 * it is handled like one for the sake of presentation to application programs
 *</pre>
 */

public class SNA_SIGNON_INFO_T {
	private static final String ID = "@(#)$Header: /u2/JAM/builder/jamsource/jam/com/vendor/sna/crmapi/SNA_SIGNON_INFO_T.java,v 1.7 2001/09/21 19:25:15 auser Exp $";


/**
	* The fields of the SIGNON_INFO_T structure
	*/

	public int start_time;
	public int process_id;
	public int return_code;
	/**
	 * A bit set of the SIGNON_FLAG1_ values. The setters change only their own bit.
	 */
	public short flag1;
	public short sysType;
	/**
	 * One of the APPL_TYPE_ values.
	 */
	public short applType;
	public int crmTctxt;
	/**
	 * Plain Strings, so the C lengths of 32 and 33 are not enforced here.
	 */
	public String group_id;
	public String domainName;
	public String applName;


  // Bit significance flag1
	/** the NO_CONFIG flag */
  public static final short SIGNON_FLAG1_NO_CONFIG = 0x0001;
	/** the STARTUP_DELAY flag */
  public static final short SIGNON_FLAG1_STARTUP_DELAY = 0x0002;

	/** possible application types */
  public static final short APPL_TYPE_CRM          = 1;
	/** possible application types */
  public static final short APPL_TYPE_JAM          = 2;
  /** possible application types */
  public static final short APPL_TYPE_CONSOLE      = 3;
	/** possible application types */
  public static final short APPL_TYPE_COMMAND      = 4;


  /**
    * Return the state of the NO_CONFIG flag
    * @return  state of the NO_CONFIG flag
    */
  public boolean isNoConfig() {
    // Other bits do not affect the result.
    return (flag1 & SIGNON_FLAG1_NO_CONFIG) != 0;
  }

  /**
    * Set state of the NO_CONFIG flag
    * @param noConfig The new state of the NO_CONFIG flag
    */
  void setNoConfig(boolean noConfig) {
    if ( noConfig ) {
      flag1 |=  SIGNON_FLAG1_NO_CONFIG;
    } else {
      // The complement is an int, and &= narrows it back to short, clearing only this bit: a flag1
      // of 3 becomes 2.
      flag1 &= ~SIGNON_FLAG1_NO_CONFIG;
    }
  }


  /**
    * Return the state of the STARTUP_DELAY flag
    * @return  state of the STARTUP_DELAY flag
    */
  public boolean isStartupDelay() {
    return (flag1 & SIGNON_FLAG1_STARTUP_DELAY) != 0;
  }

  /**
    * Set state of the STARTUP_DELAY flag
    * @param StartupDelay The new state of the STARTUP_DELAY flag
    */
  void setStartupDelay(boolean StartupDelay) {
    if ( StartupDelay ) {
      flag1 |=  SIGNON_FLAG1_STARTUP_DELAY;
    } else {
      // Here a flag1 of 3 becomes 1.
      flag1 &= ~SIGNON_FLAG1_STARTUP_DELAY;
    }
  }

}
