/*
 * Parses one DFLD statement line into a name, a length, a quoted literal, a screen position and
 * attribute flags, finding each by searching for its keyword anywhere in the line. A part that is
 * absent leaves its field null, and a number that fails to parse is reported on stderr and also
 * stays null.
 */
package com.melnero.legacymetadata.mfs;

import com.cydetia.common.ILogger;

public class Dfld {

    private String name;
    private byte attribute;
    /**
     * Bit flags OR-ed into attribute; e.g. ATTR=(PROT,HI) gives 0x01 | 0x02 = 0x03.
     */
    private final byte attrProt = 0x01;
    private final byte attrHi = 0x02;
    private final byte attrMod = 0x04;

    private Long theLen; //LTH
    private ILogger logger;

    // Position values of field
    private Long row; // first value of POS
    
    private Long col; // second value of POS

    private String literal;

    public Dfld (ILogger logger, String lineIn) {
	
	this.logger = logger;

	int i, j, k;
	// Without the DFLD keyword the constructor returns at once, leaving name, length, position and
	// literal null.
	if ((i = lineIn.indexOf("DFLD")) == -1) {
	    logger.debug("This aint no DFLD");
	    return;
	}
	
	// Name of dfld, taken from the label in columns 1-8 if present

	if (lineIn.charAt(0) > ' ') {
	    // A non-blank first character marks a label; the first eight characters are taken and
	    // trimmed, so such a line must be at least eight characters long.
	    name = new String(lineIn.substring(0, 8));
	    name = name.trim();
	}
	
	// Look for length
	j = lineIn.indexOf("LTH=");
	if (j != -1) {
	    j += 4;
	    // The value ends at the first space or comma after it, whichever comes first, or at the
	    // end of the line; e.g. "LTH=12,ATTR=PROT" yields "12".
	    i = lineIn.indexOf(' ', j);
	    if (i == -1) i = lineIn.length();
	    k = lineIn.indexOf(',',j);
	    if ( k != -1 && k < i) i = k;
	    try {
		theLen = new Long(lineIn.substring(j, i));
	    } catch (NumberFormatException e) {
		
		System.err.println ("Error parsing LTH of Dfld");
		System.err.println ("Attempted Long(" + lineIn.substring(j, i) +")");
		
	    }
	}

	// Look for literal
	j = lineIn.indexOf('\'');
	if (j != -1) {
	    i = lineIn.indexOf('\'', j+1);
	    if (i != -1) {
		// The literal is the text between the first two single quotes; an unclosed quote logs an
		// error and leaves literal null.
		literal = new String (lineIn.substring(j+1, i));
	    } else {
		logger.error ( "Parse error in dfld.");
	    }
	}

	// Look for POS
	j = lineIn.indexOf("POS=");
	if (j != -1) {
	    i = lineIn.indexOf('(', j);
	    j = lineIn.indexOf(')', i);
	    k = lineIn.indexOf(',', i);
	    // Both numbers are read only when the parenthesis, comma and closing parenthesis are all
	    // found; e.g. "POS=(3,10)" gives row 3 and col 10.
	    if (i > 0 && k > 0 && j > 0) {
		try {
		    row = new Long (lineIn.substring(i+1, k));
		    col = new Long (lineIn.substring(k+1, j));
		} catch (NumberFormatException e) {
		    System.err.println("Error parsing POS of DFLD" + name);
		}
	    }
	}

	// Look for ATTR
	j = lineIn.indexOf("ATTR=");
	if (j != -1) {
	    j += 5;
	    // ATTR can be in () or single
	    if (lineIn.charAt(j) == '(') {
		i = lineIn.indexOf(')', j);
	    } else {
		i = lineIn.indexOf(',', j);
	    }
	    // When neither the closing parenthesis nor a comma is found, the next space ends the
	    // value.
	    if (i == -1) {
		i = lineIn.indexOf(' ', j);
	    }
	    if (i != -1) {
		String temp = lineIn.substring(j, i);
		// Flags are set by substring tests on the extracted value, so the order of the keywords
		// does not matter.
		if (temp.indexOf("PROT") != -1) this.attribute |= attrProt;
		if (temp.indexOf("MOD") != -1) this.attribute |= attrMod;
		if (temp.indexOf("HI") != -1) this.attribute |= attrHi;
	    }
	}

	// unnamed field: build a name from its position

	if (name == null) {
	    // e.g. row 3 and col 10 give "310"; this relies on POS having been parsed.
	    name = new String (row.toString()+col.toString());
	}
    } 

    public String getName() {
	
	return this.name;
    }
    
    public int getRow() {
	
	return row.intValue();
    }

    public int getCol() {
	
	return col.intValue();
    }

    /**
     * theLen is null when the line had no LTH= or its value failed to parse.
     */
    public int getLength() {

	return theLen.intValue();
    }
    public String getLiteral() {
	
	return literal;
    }
}
