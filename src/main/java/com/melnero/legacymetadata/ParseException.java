/*
 * Parse failure carrying an error text and, when known, the failing card and its source;
 * setLRNRoot chooses its message by whether card is null.
 */
package com.melnero.legacymetadata;

public class ParseException extends Exception {
  public final String card;
  public final String error;
  public final String source;
  public ParseException(String error) {
    this.error = error;
    this.source = null;
    this.card=null;
  }
  public ParseException(String error,String card, String source) {
    this.card = card;
    this.source = source;
    this.error = error;
  }
}
