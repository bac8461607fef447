/*
 * Builds a picture mask from parallel lists of picture fragments and repeat counts, or takes a
 * ready mask, then works out its storage length and decimal digits and records whether
 * PictureValidator accepts it. The list constructor must call setMask before setMaskLen, because
 * setMaskLen reads the mask and the punctuation count that setMask accumulates.
 */
package com.melnero.legacymetadata.fd.javaImpl;

import com.cydetia.common.ILogger;

import java.util.Iterator;
import java.util.List;

public class Picture {

    private List pics;
    private List lens;
    private List punct;

    private ILogger logger;

    private String mask;
    private int maskLen;
    /**
     * Number of punctuation positions added to the storage length; it is counted from punct by
     * setMask or passed in by the string constructor.
     */
    private int punctlen = 0;
    private boolean maskIsInvalid = false;

    private Picture() {
    }

    public Picture(ILogger logger, List pics, List lens, List punct) {
	
	this.logger = logger;	
	this.pics = pics;
	this.lens = lens;
	this.punct = punct;
	this.mask = setMask();
	this.maskLen = setMaskLen();
	
	    PictureValidator pv = PictureValidator.getInstance();
	    if (!pv.isValid(mask)) {
		this.maskIsInvalid = true;
	    } 	

    }
    
    public Picture(ILogger logger, String mask, int punctlen) {
	this.logger = logger;
	this.pics = null;
	this.lens = null;
	this.mask = mask;
	this.punctlen = punctlen;
	// Here punctlen comes from the caller and must be set before setMaskLen adds it.
	this.maskLen = setMaskLen();	
	
	    PictureValidator pv = PictureValidator.getInstance();
	    if (!pv.isValid(mask)) {
		this.maskIsInvalid = true;
	    } 	
	
    }

    public boolean maskIsInvalid() {
	return maskIsInvalid;
    }

    public String getMask() {
	return this.mask;
    }

    
    public int getMaskLen() { 
	return this.maskLen;
    }

    public int getPunctLen() {
	return this.punctlen;
    }

    public int getDec() {

	
	// Counts the characters after the first V; e.g. "S99V99" has V at index 3, giving 6 - 4 = 2,
	// and a mask with no V gives 0.
	int dec = mask.indexOf('V');
	if (dec == -1) return 0;
	return ( mask.length() - (dec+1));
    }
    
    
    private String setMask() {
	
	StringBuffer picbuf = new StringBuffer();
	String pic;
	String type;
	int len;

	for (int i = 0; i < pics.size(); i++ ) {
	    pic = (String) pics.get(i);	 
	    len = -1;

	    // A count that is not an Integer, such as null, leaves len at -1, and the fragment is
	    // copied unchanged.
	    if (lens.get(i) instanceof java.lang.Integer) {
		len = ((Integer) lens.get(i)).intValue();
	    } 
	    
	    if (len == -1) {
		picbuf.append(pic);
	    } else {
		// expand repeat count: last character repeated len times
		type = pic.substring(pic.length()-1, pic.length());
		if (pic.length() > 1) {
		    picbuf.append(pic.substring(0, pic.length()-1));
		}
		// e.g. fragment "S9" with count 4 keeps "S" and then appends four 9s, giving "S9999".
		for (int j = 0; j < len; j++) {
		    picbuf.append(type);
		}
		
	    }
	    
	}
	
	if (punct != null && punct.size() !=0) {
	    Iterator it = punct.iterator();
	    while (it.hasNext()) {
		it.next();
		punctlen ++;
	    }
	}

	logger.debug("setting mask to " + picbuf.toString());

	return picbuf.toString();
    }

    
    
    private int setMaskLen() {
        
        int len, pos;
        String mask = getMask();
        len = mask.length();
        
        // sign and implied decimal take no storage position
        pos = mask.indexOf("S");
        if (pos != -1) len = len - 1;
        
        pos = mask.indexOf("V");
        if (pos != -1) len = len - 1;
        
        // Only the presence of S and V is checked, each removing one position; e.g. "S99V99" with
        // two punctuation entries gives 6 - 1 - 1 + 2 = 6.
        return (len + punctlen);
    }
    
    private static String isMaskValid(String m) {
		return "";
	}

}
