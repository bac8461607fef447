/*
 * Describes one field of a legacy record: its name, byte length, numeric type code, decimal
 * places, an explicit type string, and an optional fill byte and justification. Constructors take
 * either typed values or strings, and the string forms turn a null or unparsable number into 0
 * instead of failing. One form reads its strings from a node's name, type, length, fdtype and
 * decplaces attributes. The type code drives a display label and a schema type name, and
 * setFillchar encodes a pad character through a converter's code page.
 */
package com.melnero.legacymetadata;

import com.cydetia.common.ILogger;
import com.cydetia.common.INode;

/**
 * LegacyField - Describes a field of a legacy record
 *   
 */

public class LegacyField  {
	/**
	 * Numeric codes held in type. Any other code maps to "Unknown" and to "string".
	 */
	public static final int FD_INTEGER_TYPE      	= 1;
    public static final int FD_FLOAT_TYPE        	= 2;
    public static final int FD_DOUBLE_TYPE      	= 3;
    public static final int FD_PACK_TYPE         	= 4;
    public static final int FD_ZONE_TYPE         	= 5;
    public static final int FD_ALPHA_TYPE        	= 6;
    public static final int FD_HEX_TYPE          	= 7;
    public static final int FD_EXPONENT_TYPE   	    = 8;
    public static final int FD_TEXT_TYPE         	= 9;
    public static final int FD_ALPHAV_TYPE       	= 24;
    public static final int FD_ALPHAW_TYPE       	= 25;
    public static final int FD_DBCS_TYPE         	= 30;
    
    /**
     * Values for justification. The field starts at FD_JUSTIFY_NONE, and nothing here checks the
     * range.
     */
    public static final int FD_JUSTIFY_NONE         = 0; 
    public static final int FD_JUSTIFY_LEFT         = 1; 
    public static final int FD_JUSTIFY_RIGHT        = 2;
    
    private String  name;
    private int len;
    /**
     * Stays 0, which matches no type constant, when a constructor does not set it.
     */
    private int type;
    private int dec=0;
    private String sType;		// Explicit type instructions
    private byte fillchar;		// save the fill character
    private int justification=0; //Text justification instructions 
    /**
     * Set only by the setFillchar methods, so a fill byte of 0 can be told apart from having no
     * fill character.
     */
    private boolean hasFillChar=false;
    
    public LegacyField() {
    	this.len=0;
    	this.name=null;
    }
    
    public LegacyField(String n, int l) {
    	this.name=n;
    	this.len=l;
    }
    
    public LegacyField(String n, int l, int t) {
    	this.name=n;
    	this.len=l;
    	this.type=t;
    }    

    public LegacyField(String n, int l, int t,int d) {
    	this.name=n;
    	this.len=l;
    	this.type=t;
    	this.dec=d;
    } 
    
    /**
     * A null or non-numeric length gives len 0. new Integer(null) throws NumberFormatException, so
     * a null length lands in the same catch.
     */
    public LegacyField(String name, String type,String length) {
    	this.name=name;
    	this.sType=type;
    	try {
      	   this.len=new Integer(length).intValue();
    	} catch ( NumberFormatException ne) {
    		this.len=0;
    	}
    }
    
    public LegacyField(String name, String type,String length, String fdtype) {
    	this.name=name;
    	this.sType=type;
    	try {
      	   this.len=new Integer(length).intValue();
    	} catch ( NumberFormatException ne) {
    		this.len=0;
    	}
    	if (fdtype != null) {
        	try {
        		this.type=new Integer(fdtype).intValue();
        	} catch ( NumberFormatException ne) {
        		this.type=0;
        	}
        } else {
        	this.type=0;
        }
    }
 
    /**
     * Each number is parsed on its own, so a bad length does not affect type or dec; for example,
     * ("AMT","P","x","4","2") gives len 0, type 4 (packed) and dec 2.
     */
    public LegacyField(String name, String type,String length, String fdtype, String decplaces) {
    	this.name=name;
    	this.sType=type;
    	try {
      	   this.len=new Integer(length).intValue();
    	} catch ( NumberFormatException ne) {
    		this.len=0;
    	}
    	if (fdtype != null) {
        	try {
        		this.type=new Integer(fdtype).intValue();
        	} catch ( NumberFormatException ne) {
        		this.type=0;
        	}
        } else {
        	this.type=0;
        }
    	if (decplaces !=null) {
	    	try {
	    		this.dec=new Integer(decplaces).intValue();
	    	} catch (NumberFormatException ne) {
	    		this.dec=0;
	    	}
    	} else {
    		this.dec=0;
    	}
    }    
    
    /**
     * Passes the name, type, length, fdtype and decplaces attributes of n to the five-string
     * constructor, so the same fallbacks to 0 apply.
     */
    public LegacyField (ILogger lgr, INode n) {
    	this(n.getAttribute("name"),
    		 n.getAttribute("type"),
    		 n.getAttribute("length"),
    		 n.getAttribute("fdtype"),
    		 n.getAttribute("decplaces") 
    		);
    }
    public String getName() { 
    	return this.name;
    }
    public int getLength() { 
    	return this.len;
    }
    public int getType() { 
    	return this.type;
    }
    public int getDec() { 
    	return this.dec;
    }
    /**
     * Several codes share the label "Alpha", so a label cannot be mapped back to a single code.
     */
    public String getTypeAsString() { 
    	switch (this.type) {
    		case  FD_INTEGER_TYPE 	: return "Integer"; 
    		case  FD_FLOAT_TYPE 	: return "Float"; 
    		case  FD_DOUBLE_TYPE 	: return "Double"; 
    		case FD_PACK_TYPE 		: return "Packed"; 
    		case  FD_ZONE_TYPE 		: return "Zoned Decimal"; 
    		case FD_ALPHA_TYPE 		: return "Alpha"; 
    		case FD_HEX_TYPE 		: return "Alpha";
    		case FD_EXPONENT_TYPE	: return "Exponent";   // 8 
    		case FD_TEXT_TYPE 		: return "Alpha"; 
    		case FD_ALPHAV_TYPE 	: return "Alpha";
    		case FD_ALPHAW_TYPE 	: return "Alpha"; 
    		case FD_DBCS_TYPE		: return "DBCS";
    		default               	: return "Unknown";    		
    	}
    }
    
    /**
     * Packed and zoned map to long; float, double and exponent map to double; hex maps to
     * hexBinary; every other code maps to string.
     */
    public static String getTypeAsSchemaType(int type) { 
    	switch (type) {
			case  FD_INTEGER_TYPE 	: return "integer";
			case  FD_PACK_TYPE 		: 
			case  FD_ZONE_TYPE 		: return "long";
			case  FD_FLOAT_TYPE 	:
			case  FD_DOUBLE_TYPE 	: 
			case FD_EXPONENT_TYPE 	: return "double";
			case FD_ALPHA_TYPE 		: 
			case FD_ALPHAV_TYPE 	:
			case FD_ALPHAW_TYPE		:
			case FD_TEXT_TYPE 		: return "string";
			case FD_HEX_TYPE 		: return "hexBinary";
			default       			: return "string";
    	}
    }
    
    /**
     * Repeats the static mapping for this field's own type, so the two switches must be kept
     * identical.
     */
    public String getTypeAsSchemaType() { 
    	switch (this.type) {
			case  FD_INTEGER_TYPE 	: return "integer"; 
			case  FD_PACK_TYPE 		: 
			case  FD_ZONE_TYPE 		: return "long"; 
			case  FD_FLOAT_TYPE 	:
			case  FD_DOUBLE_TYPE 	: 
			case FD_EXPONENT_TYPE 	: return "double"; 
			case FD_ALPHA_TYPE 		: 
			case FD_ALPHAV_TYPE 	:
			case FD_ALPHAW_TYPE		:
			case FD_TEXT_TYPE 		: return "string"; 
			case FD_HEX_TYPE 		: return "hexBinary";
			default       			: return "string";
    	}
    }
    public void setName(String n) {
    	this.name=n;
    }
    public void setLength(int len) {
    	this.len=len;
    }
    /**
     * The narrowing cast keeps the low 32 bits, so a value beyond int range wraps instead of
     * failing.
     */
    public void setLength(long len) {
    	this.len=(int) len;
    }    
    public void setType(int t) {
    	this.type=t;
    }
    public void setType(long t) {
    	this.type=(int) t;
    }       
    public void setDec(long dec) {
    	this.dec=(int) dec;
    }  
    public byte getFillchar() {
		return this.fillchar;
	}
	public void setFillchar(byte b1) {
		this.fillchar = b1;
		this.hasFillChar=true;
	}
	/**
	 * Encodes b1 in the code page named by iconv.getCP() and keeps its first byte; a null or empty
	 * b1 means a space in that code page. An unknown code page leaves fillchar and hasFillChar
	 * unchanged.
	 */
	public void setFillchar(String b1,LegacyFieldConverter iconv)  {
		byte pads[];
		try { 
			if (b1==null || b1.length() == 0)
				pads=" ".getBytes(iconv.getCP().toString());
			else 
				pads=b1.getBytes(iconv.getCP().toString());
			// In a multi-byte encoding, only the first byte of the first character is kept.
			this.fillchar = pads[0];
			this.hasFillChar=true;
		} catch (java.io.UnsupportedEncodingException ee) {
			  	  
		}
	}
	public int getJustification() {
		return this.justification;
	}
	public void setJustification(int val) {
		this.justification = val;
	}
	public boolean hasFillChar() {
		return hasFillChar;
	}

}
