package com.melnero.validate.rule;

/**
 * Thrown by a rule: type 1 is an error in the rule definition,
 * type 2 a violation of the rule that has been recorded.
 */
public class RuleException extends Exception
{
  private int type;

  public RuleException(int type, String message)
  {
    super(message);
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
