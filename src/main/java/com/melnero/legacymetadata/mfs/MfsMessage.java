/*
 * Parses an MFS message statement line into its label, TYPE, SOR and NXT operands, and keeps an
 * ordered list of Mfld fields for the message. Each operand value runs to the next comma,
 * parenthesis or blank. setLength sums the field lengths and must be called again after fields are
 * added, because getLength and getMessage only use the stored total.
 */
package com.melnero.legacymetadata.mfs;

import com.cydetia.common.ILogger;

import java.util.Vector;

public class MfsMessage
{
 private char type;
 private long length;
 private Vector         mfldList;
 private String         label;
 private String         NXT;
 private String         source;
 private String         IGNORE;
 private ILogger logger;

 public static final char INPUT = 'I';
 public static final char OUTPUT = 'O';

 private MfsMessage()
 {
 }

 public MfsMessage( ILogger logger, String mfsLine )
 {
  int i;

  this.logger = logger;
  mfldList = new Vector();

  // a line not starting with a blank carries a label
  if( !mfsLine.startsWith( " "))
   label = new String(mfsLine.substring(0, mfsLine.indexOf(" " )) );

  // indexOf finds the first occurrence anywhere in the line. Any TYPE value other than INPUT is
  // stored as OUTPUT, and without TYPE the type stays the zero char.
  if( (i = mfsLine.indexOf("TYPE")) != -1)
  {
   logger.debug("MfsMessage found TYPE");
   if(( i = mfsLine.indexOf('=', i)) != -1)
   {
    i++;
    //  find the end
    String work = mfsLine.substring(i,endOfOperand(mfsLine, i));
    work = work . trim();
    if( work . equalsIgnoreCase("INPUT"))
     type = INPUT;
    else
     type = OUTPUT;
   }
  }
  if( (i = mfsLine.indexOf("SOR")) != -1)
  {
   logger.debug("MfsMessage found SOR");
   if(( i = mfsLine.indexOf("=", i)) != -1)
   {
    i++;  // move past the =
    // For "SOR=(FMT1,IGNORE)", skipping the parenthesis yields FMT1.
    if (mfsLine.charAt(i) == '(') i++;  // skip the paren
    source = new String(mfsLine.substring(i,endOfOperand(mfsLine, i)));
   }
  }
  if( (i = mfsLine.indexOf("NXT")) != -1 )
  {
   if(( i = mfsLine.indexOf( "=", i )) != -1)
   {
    NXT = new String(mfsLine.substring(i+1, endOfOperand(mfsLine, i+1)));
   }
  }
 }

 // the end of the operand value starting at from: a comma, a parenthesis, a blank or the end of the line
 private static int endOfOperand( String line, int from )
 {
  // Scanning stops at the line end, so an operand at the end of the line takes the rest of it.
  int j = from;
  while( j < line.length() && ",) ".indexOf(line.charAt(j)) == -1)
   j++;
  return j;
 }

 void addMfld( String line )
 {
  Mfld newmfld;
  newmfld = new Mfld(logger, line);
  mfldList.addElement(newmfld);
 }

 void addMfld( Mfld mf)
 {
  mfldList.addElement(mf);
 }

 public int getNMflds()
 {
  return mfldList.size();
 }

 public String getLabel()
 {
  return label;
 }

 public String getName()
 {
  return label;
 }

 /**
  * Each call resets the total and adds getLen of every field, so two fields of lengths 8 and 3
  * give 11.
  */
 public void setLength()
 {
  Mfld mf;
  int n, i;
  length = 0;
  n = getNMflds();
  for( i = 0; i<n; i++)
  {
   mf =( Mfld)mfldList.elementAt(i);
   length += mf.getLen();
  }
 }

 public long getLength() { return length; }

 public Mfld getMfld( int i)
 {
  // An index out of range throws from Vector instead of returning null.
  return (Mfld)mfldList.elementAt(i);
 }

 public Mfld getMfld( String name)
 {
  Mfld mf;
  int n, i;

  n = getNMflds();
  for(i=0; i<n; i++)
  {
   mf = (Mfld)mfldList.elementAt(i);
   // The match is exact and case-sensitive, unlike Dfld lookup in MfsFormat.
   if( name.equals(mf.getName()))
    return mf;
  }
  return null;
 }

 public String getNxt()
 {
  return NXT;
 }

 /**
  * Returns the SOR operand value.
  */
 public String getFormat()
 {
  return source;
 }


 /**
  * The array has one zero char per unit of the length that setLength last stored, and is empty
  * before setLength runs.
  */
 public char[] getMessage( MfsFormat mFormat )
 {
  char[] returnedMsg;

  returnedMsg = new char[(int)length];

  return returnedMsg;
 }

 char getType()
 {
  return type;
 }
}
