/*
 * Provides a closed set of clause-kind values: one shared instance for each COBOL data clause,
 * such as PICTURE, VALUE, OCCURS or REDEFINES, plus an Unknown value. The constructor is private,
 * so these static instances are the only ones and can be compared with ==. toString returns the
 * label given when each instance was created.
 */
package com.melnero.legacymetadata.fd.javaImpl;

public final class LRNClauseType {

	  /**
	   * This label is what toString returns, for example "BlankWhenZero" for
	   * LRNBlankWhenZeroClause.
	   */
	  private String type;

	  private LRNClauseType(String value) {
	    this.type = value;
	  }
	  
	public final static LRNClauseType LRNUnknownClause = new LRNClauseType("Unknown");

	public final static LRNClauseType LRNPictureClause = new LRNClauseType("Picture"); 
	public final static LRNClauseType LRNValueClause = new LRNClauseType("Value"); 
	public final static LRNClauseType LRNUsageClause = new LRNClauseType("Usage"); 
	public final static LRNClauseType LRNRedefinesClause = new LRNClauseType("Redefines");
	public final static LRNClauseType LRNExternalClause = new LRNClauseType("External");
	public final static LRNClauseType LRNGlobalClause = new LRNClauseType("Global");
	public final static LRNClauseType LRNSignClause = new LRNClauseType("Sign");
	public final static LRNClauseType LRNOccursClause = new LRNClauseType("Occurs");
	public final static LRNClauseType LRNSynchronizedClause = new LRNClauseType("Synchronized");
	public final static LRNClauseType LRNJustifiedClause = new LRNClauseType("Justified");
	public final static LRNClauseType LRNBlankWhenZeroClause = new LRNClauseType("BlankWhenZero");
	public final static LRNClauseType LRNDateFormatClause = new LRNClauseType("DateFormat");

	@Override
	public String toString() {
		return type;
	}
}
