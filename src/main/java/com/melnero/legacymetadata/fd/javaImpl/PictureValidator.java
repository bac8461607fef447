/*
 * Checks picture masks against a regular expression that allows any run of picture symbols or the
 * default locale's currency symbol, with an optional trailing DB or CR, and rejects masks that
 * repeat E, S or V. A lazily created single instance holds one compiled Matcher, which isValid
 * resets for each string it tests.
 */
package com.melnero.legacymetadata.fd.javaImpl;

import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PictureValidator {

    private Matcher re;
    private static PictureValidator INSTANCE;

    public static final PictureValidator getInstance(){
	if (INSTANCE == null){
	    INSTANCE = new PictureValidator();
	}
	return INSTANCE;
    }

    private PictureValidator(){
	// get currency symbol (eg. '$', '£', '€')
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	String currency = dfs.getCurrencySymbol();

	try {
	    // need to quote the currency symbol, which may be several characters or letters
	    String regStr = "^([AX9BPESVZ0/GN\\,\\*\\-\\+\\$]|" + Pattern.quote(currency) + ")*(DB|CR)?$";
	    
	    // The Matcher is built once on empty input and reset for each call; if compiling throws,
	    // re stays null.
	    re = Pattern.compile(regStr).matcher("");
	    
	} catch (Exception e) {
	    System.out.println("Error establishing regular expression in COBOL Parser");
	}
    }
    
    public boolean isValid(String s) {
        // With no regex every mask is rejected, even one made only of X characters.
        if (re == null) return false;
        
        int i;
        for (i=0; i<s.length(); i++) {
            
            if (s.charAt(i) != 'X') {
                break;
            }
        }
        
        // A mask made only of X characters is accepted without using the regex.
        if (i == s.length()) {
            return true;
        }
        
        if (!re.reset(s).matches()) {
            return false;
        } else {
            // multiple sign and decimal symbols are not allowed
            
            int epos = s.indexOf('E');
            // A second search starting past the first occurrence finds any repeat; e.g. "S9S9" has
            // S at 0 and again at 2, so it fails. An occurrence in the last position cannot have a
            // later one, so the search is skipped.
            if (epos != -1 && epos < s.length()-1)
            {
                if (s.indexOf('E', epos+1) != -1) return false;
            }
            int spos = s.indexOf('S');
            if (spos != -1 && spos < s.length()-1)
            {
                if (s.indexOf('S', spos+1) != -1) return false;
            }
            int vpos = s.indexOf('V');
            if (vpos != -1 && vpos < s.length()-1)
            {
                if (s.indexOf('V', vpos+1) != -1) return false;
            }
            
            return true;
        }
    }
    
}
