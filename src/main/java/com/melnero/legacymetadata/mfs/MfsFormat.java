/*
 * Describes one named MFS format, which holds an ordered list of Dfld entries and links to its
 * input and output MfsMessage. The name comes from the first eight columns of the format line, and
 * fields are appended in the order addDfld is called.
 */
package com.melnero.legacymetadata.mfs;

import com.cydetia.common.ILogger;

import java.util.Vector;

public class MfsFormat
{
 private String name;
 private Vector dfldList;
 private MfsMessage inputMessage;
 private MfsMessage outputMessage;
 private ILogger logger;

 private MfsFormat()
 {
  System.out.println("mfsFormat - default constructor");
 }

 public MfsFormat( ILogger logger, String fmtLine )
 {
  this.logger = logger;
  // The format line must be at least eight characters long, or substring throws.
  name = new String(fmtLine.substring(0,8).trim());
  dfldList = new Vector();
 }

 public void addDfld( Dfld df )
 {
  dfldList.addElement(df);
 }

 public int getNDflds() { return dfldList.size(); }

 /**
  * An index at or past the end returns null, while a negative index fails inside Vector.
  */
 public Dfld getDfld( int i )
 {
  if( i >= dfldList.size())
   return null;

  return (Dfld)dfldList.elementAt(i);
 }

 /**
  * The match is case-insensitive, returns the first match, and skips entries whose name is null.
  */
 public Dfld getDfld( String dname )
 {
  Dfld dF;
  int i,j;
  String dFName;

  j = dfldList.size();
  for( i = 0; i<j; i++)
  {
   dF = (Dfld)dfldList.elementAt(i);
   if(( dFName = dF.getName()) != null)
   {
    if( dFName.equalsIgnoreCase(dname))
     return dF;
   }
  }

  return null;
 }

 public String getName() { return name; }

 public void setInputMessage( MfsMessage msg) { inputMessage = msg; }
 public MfsMessage getInputMessage() { return inputMessage; }
 public void setOutputMessage( MfsMessage msg) { outputMessage = msg; }
 public MfsMessage getOutputMessage() { return outputMessage; }
}
