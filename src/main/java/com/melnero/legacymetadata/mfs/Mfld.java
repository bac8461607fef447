/*
 * Parses one MFS field line that contains "MFLD" into a field description, held together with a
 * byte buffer for its value. The operand after MFLD is read as a quoted literal (making the field
 * a constant), a parenthesized name, or a plain name ending at the first comma. A following LTH=
 * operand sets the length. Without LTH=, the length defaults to the literal's length for constants
 * and to 1 otherwise. The data buffer is then sized to that length, and setData only accepts
 * strings no longer than it.
 */
package com.melnero.legacymetadata.mfs;

import com.cydetia.common.ILogger;

public class Mfld
{
 private String name;
 private long length;
 private boolean isConst;
 private boolean labeled;
 private boolean date;
 private String literal;
 private char justification;
 private char fill;
 private Long theLen;       // TODO: may not be a long!
 private byte[] data;
 private int formatIndex;
 private int dfldIndex;
 private int offset;
 private ILogger logger;

 public Mfld( ILogger logger, String lineIn)
 {
  this.logger = logger;
  int i;
  if(( i = lineIn.indexOf("MFLD")) == -1)
  {
   logger.debug("This aint no MFLD");
   return;
  }

  // Any non-blank character in column one marks the line as labeled.
  if( lineIn.charAt(0) > ' ')
   labeled = true;

  i +=4;
  String work;

  work = lineIn.substring(i);

  work = work.trim();

  if( work.startsWith("'"))
  {
   isConst = true;
   i = work.indexOf("'",1);
   if( i == -1)
   {
    logger.debug("Error parsing literal in mfld!");
    return;
   }
   // The literal is the text between the opening quote and the next quote, so "'ABC',LTH=3" gives
   // ABC.
   literal = new String(work.substring(1, i));
  }
  else if (work.startsWith("("))
  {
   i = work.indexOf(',');
   int j;
   if((  j = work.indexOf(')')) == -1)
   {
    logger.debug("MFLD: Syntax error in MFS");
    return;
   }
   if( i == -1)
   {
    logger.debug(" MFLD: no length");
    name = new String(work.substring(1, j));
   }
   else
   {
    name = new String(work.substring(1, i));
    // This DATE2 length is kept only when no later LTH= value replaces it.
    if ( work.indexOf("DATE2") != -1)
     theLen = new Long("2");
    else
     theLen = new Long("0");
   }
  }
  else
  {
   int j;
   j = work.indexOf(",");
   name = new String(work.substring(0, j == -1 ? work.length() : j));
   name = name.trim();
  }

// Grab the LTH

  int j;

  // The length runs from after "LTH=" to its end. For "LTH=(2,8)", the part after the comma is
  // used, giving 8, and "LTH=(8)" also gives 8.
  if( (j  = work.indexOf("LTH=")) != -1)
  {
   j += 4;
   if( work.charAt(j) == '(')  // it's a format
   {
    logger.debug(" Length is format (pp,nn)");
    if( (i = work.indexOf(')', j)) == -1)
    {
     logger.debug("format error in len");
     return;
    }
// find the comma
    int k;
    if ((k = work.substring(j, i) . indexOf(',')) == -1)
     j++;
    else
    {
     j += k+1;
    }
   }
   else
   {
    // A plain length ends at the next comma, else the next blank, else the line end, so
    // "LTH=12,ATTR=NO" gives 12.
    if(  (i  = work.indexOf(',', j)) == -1 )
     i = work.indexOf(' ', j);
    if( i == -1 )
     i = work.length();

   }
   try
   {
    theLen = new Long(work.substring(j, i));
   }
   catch( NumberFormatException e)
   {
    System.err.println("Error parsing LTH of Mfld");
    System.err.println("=>" + lineIn);
   }

  }
  else
  {
   if( isConst )
    theLen = Long.valueOf(literal.length());
   else
    theLen = Long.valueOf(1); // the default LTH
  }
  // The buffer starts zero-filled, with one byte per unit of length.
  data = new byte[theLen.intValue()];
 }

 public String getName()
 {
  return name;
 }
 public String getLiteral()
 {
  return literal;
 }
 public long getLen()
 {
  return theLen;
 }
 public void setName( String newName ) { name = newName; }
 public void setData( String datain)
 {
  // A shorter string is accepted and replaces the buffer, so data can end up shorter than the
  // length.
  if( datain.length() > theLen.intValue())
  {
   logger.error("Error in setData of mfld: toolong");
   return;
  }

  data = datain.getBytes();
 }
 public String getData() { return new String(data); }

 public void setFormatIndex( int i) { formatIndex = i; }
 public void setDfldIndex( int i){dfldIndex = i;}
 public int getFormatIndex( int i) { return formatIndex;}
 public int getDfldIndex( int i){return dfldIndex;}
 public boolean isConst()
 {
  if( isConst )
   return true;

  return false;
 }
 int getOffset() { return offset; }
 void setOffset( int newOffset ) { offset = newOffset; }
}
