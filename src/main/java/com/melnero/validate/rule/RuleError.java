package com.melnero.validate.rule;

import com.cydetia.common.INode;

/**
 * RuleError describes an error that occurred while running a mapping rule
 */

public class RuleError
{
  // system error codes
  public static final int RE_USER = 0;
  /**
   * System codes run consecutively from 0 to 8. RE_USER is 0.
   */
  public static final int RE_MISSING = RE_USER + 1;
  public static final int RE_DATE = RE_USER + 2;
  public static final int RE_TIME = RE_USER + 3;
  public static final int RE_FORMAT = RE_USER + 4;
  public static final int RE_TOOLONG = RE_USER + 5;
  public static final int RE_TOOSHORT = RE_USER + 6;
  public static final int RE_INVCHAR = RE_USER + 7;
  public static final int RE_LISTERR = RE_USER + 8;

  // severities
  public static final int WARNING = 1;
  /**
   * SEVERE is 5 and WARNING is 1. The engine records missing mandatory values as SEVERE.
   */
  public static final int SEVERE = WARNING + 4;

  protected int sysError;
  protected int userError;
  protected int severity;
  protected String msg;
  protected String value;
  protected String name;

  protected INode owner;

  /**
   * Constructor
   * @param owner -  the Node which produced the error
   * @param value - the error value
   * @param name - some descriptive name to help fix the error condition; null is stored as ""
   * @param severity the severity of the error, such as
   *  RuleError.WARNING
   *  RuleError.SEVERE
   * @param syserr the system error, one of RE_MISSING, RE_USER, etc
   * @param usererr Any of a number of errors set in your adapter definition file
   *
   * @param msg any message you wish to place for further explanation
   */

  public RuleError(INode owner, String value, String name, int severity, int syserr, int usererr, String msg)
  {
    this.owner = owner;
    this.msg = msg;
    this.severity = severity;
    this.sysError = syserr;
    this.userError = usererr;
    this.name = name;
    this.value = value;
    // A null name is stored as "", so toString prints an empty name rather than "null".
    if (name == null) this.name = "";
  }

  /**
   * Constructor with an empty name
   * @param owner -  the Node which produced the error
   * @param value - the error value
   * @param severity the severity of the error, such as
   *  RuleError.WARNING
   *  RuleError.SEVERE
   * @param syserr the system error, one of RE_MISSING, RE_USER, etc
   * @param usererr the user error
   * @param msg any message you wish to place for further explanation
   */
  public RuleError(INode owner, String value, int severity, int syserr, int usererr, String msg)
  {
    // Delegates with an empty name.
    this(owner, value, "", severity, syserr, usererr, msg);
  }

  /**
   * get the XML owner element which produced the error
   * @return INode
   */
  public INode getOwner()
  {
    return owner;
  }

  /**
   * get the error number
   */
  public int getSysError()
  {
    return sysError;
  }

  /**
   * get the local User Error
   */
  public int getUserError()
  {
    return userError;
  }

  /**
   * get Error message
   * @return String
   */
  public String getMsg()
  {
    return msg;
  }

  /**
  * get error value
  * @return String
  */
  public String getValue()
  {
    return value;
  }

  /**
  * get severity
  * @return integer
  */
  public int getSeverity()
  {
    return severity;
  }

  /**
   * Standard java to string
   * @return java.lang.String
   */
  @Override
  public String toString()
  {
    // owner must be non-null here. value and msg print as "null" when unset.
    return "error name(" + name + ") in " + owner.getName() + " sev(" + severity + ") syserr(" + sysError + ") usererr(" + userError + ") value(" + value + ") " + msg;
  }
}
