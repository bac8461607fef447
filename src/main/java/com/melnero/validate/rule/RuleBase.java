package com.melnero.validate.rule;

import com.cydetia.common.ILogger;
import com.cydetia.common.INode;
import com.melnero.util.LocaleStringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The base class for all the rules found in here.
 *
 */
public class RuleBase { 
	protected  RuleEngine engine;
	protected LocaleStringManager lsm;
	protected ILogger logger;
	private  String NEWLINE = System.getProperty("line.separator");
	static final boolean OR = true;
	static final boolean AND = false;

	/**
	 *	set engine.
	 */
	public void setEngine( RuleEngine r) {
		engine = r;
		// Rule messages are looked up in the manager from getAdapterLsm, not in the validator's
		// own. setEngine must run before any check, as every check uses these fields.
		lsm = engine.getAdapterLsm();
		logger =engine.getLogger();
	}

	public String getPiece( int piece, String value, String sep) {
		return engine.getPiece( piece, value, sep);
	}

	/**
     * Post a validate error.
     * @param node 
	 * 				The node that we are validating.
     * @param attributes 
	 * 				A structures attributes.
     * @param value
	 * 				Node data.
     * @param syserror
	 * 				A message Code.
     * @param message
	 * 				The Message
	 * @throws RuleException
	 * 				always, after the error has been recorded
     */
	protected void  postErr( INode node, HashMap attributes, String value, int syserror, String message)	throws RuleException {
		// A numeric errorcode attribute is reported as ec and zeroes syserror; a non-numeric one
		// raises code 1 before anything is recorded.
		String name = (String)attributes.get( "method");
		String userErr = (String)attributes.get( "errorcode");
		int ec=0;
		if(userErr != null){
			try{
				ec= Integer.parseInt( userErr);
				syserror = 0;
			}catch( NumberFormatException ne){
                throw new RuleException( 1, lsm.getString( "ex.rulebase.errcodeinvalid",  userErr));
			}
        }
        Map errors = engine.getErrors();
        // A node's entry may be absent, a List, or a single earlier entry that gets wrapped into a
        // new list.
        if (!errors.containsKey(node)) {
            List errlist = new ArrayList();
            errlist.add(new RuleError(node, value, name, 5, syserror, ec, message));
            errors.put(node, errlist);
        }
        else {
            // an XSD message already on the node starts its list
            List templist = errors.get(node) instanceof List ? (List) errors.get(node) : new ArrayList(Collections.singletonList(errors.get(node)));
            templist.add(new RuleError(node, value, name, 5,syserror,ec,message));
            errors.put(node, templist);
        }
        engine.setErrors(errors);
		errors = null;
		// Always thrown, so each check stops at its first posted error; for example checkLen never
		// tests max after min fails.
		throw new RuleException( 2, message);
	}
	/**
     * Post a validate error.
     * @param node 
	 * 				The node that we are validating.
     * @param value
	 * 				Node data.
     * @param syserror
	 * 				A message Code.
     * @param message
	 * 				The Message
	 * @throws RuleException
	 * 				always, after the error has been recorded
	 */
	protected void  postErr( INode node, String value, int syserror, String message)	throws RuleException {
        Map errors = engine.getErrors();
        if (!errors.containsKey(node)) {
            List errlist = new ArrayList();
            errlist.add(new RuleError(node, value, 5,syserror,0,message));
            errors.put(node,errlist);
        }
        else {
            // an XSD message already on the node starts its list
            List templist = errors.get(node) instanceof List ? (List) errors.get(node) : new ArrayList(Collections.singletonList(errors.get(node)));
            templist.add(new RuleError(node,value,5,syserror,0,message));
            errors.put(node,templist);
        }
        engine.setErrors(errors);
        errors = null;
		throw new RuleException( 2, message);
	}


	/*
	 * checkNotNum.		( private)
	 * common function used by isN and isR to scan for valid numeric and real data.
	 * @param node 
	 *			the node that we are checking, used for error processing.
     * @param value 
     *			 the data to check.
     * @param isR 
     *			 a boolean stating the is real check.
     * @param attributes
	 *			A structures attributes.
	 * @return 	
	 *			String value.
	 * @exception 	RuleException
	 */
	private String checkNotNum( INode node, String value, boolean isR, HashMap attributes)
	throws RuleException {
		int look=0;
		char rtype = 'N';
		int digits=0;
		int rCount=0;
		char theRadix = '.';
		String radix = (String)attributes.get( "radix");
		if(radix!=null)theRadix = radix.charAt(0);
		// A lone "-" has no digits and passes unless min is set.
		if( value.charAt(0)=='-')look=1;
		// Scans from the end down to index look, skipping a leading '-'. Only digits count towards
		// min and max: for "-12.5" as a real, digits is 3.
		for( int i=value.length()-1;i>=look;i--){
			char c=value.charAt(i);
			if(c<'0'|| c>'9'){
				if(isR==true){
					rtype = 'R';
					// Only the first radix met, the rightmost, is accepted; a second one posts an
					// error like any other non-digit.
					if(rCount==0 && c==theRadix){
						rCount++;
						continue;
					}
				}
				// The message is prefixed with 'N', or with 'R' once a real check meets a
				// non-digit; i is the 0-based index in the full value, '-' included.
				postErr( node, attributes, value, 7,rtype+lsm.getString( "ex.rulebase.positionerr",
				String.valueOf(c), Integer.toString( i)));
			}
			digits++;
		}
		//need to check for min & max
		String min =(String) attributes.get( "min");
	   	String max =(String) attributes.get( "max");
		if(min !=null){
			int m=Integer.parseInt(min);
			if(digits<m)
			postErr( node, attributes, value, 6,lsm.getString( "ex.rulebase.tooshort"));	
		}
		if(max !=null){
			int m=Integer.parseInt(max);
			if(digits>m)
			postErr( node, attributes, value, 5,lsm.getString( "ex.rulebase.toolong"));	
		}

		return (null);
	}
	/**
	 * Is N.
	 * Simple numeric test; an optional leading '-' is allowed.
     * @param node 
	 * 		The node that we are checking.
     * @param value 
	 * 		The node data.
     * @param attributes
	 * 		A structures attributes.
	 * @exception RuleException
	 */
	public void isN( INode node, String value, HashMap attributes)
	throws RuleException {

		// null length & 0 lengths considered OK here
		if (value==null)return  ;
		if (value.length()==0)return ;
		checkNotNum(node,  value,  false,  attributes);
	}

	/**
	 * Is R (Real Number).
     * @param node 
     * @param value 
     * @param attributes
	 * @exception RuleException
	 */
	public void isR( INode node, String value, HashMap attributes)
	throws RuleException {

		// null length & 0 lengths considered OK here
		if (value==null)return  ;
		if (value.length()==0)return ;
		checkNotNum(node,  value,  true,  attributes);
	}

	/**
	 * Is Date.
     * @param node 
     * @param value 
     * @param attributes
	 * @exception RuleException
	 */
	public void isDate(INode node, String value, HashMap attributes) throws RuleException {
	 // A null value passes, since isYYYYMMDD accepts null.
	 if( isYYYYMMDD(value, attributes)!=true){
          postErr(node, attributes, value,2,lsm.getString("ex.rulebase.invaliddate", value));
	 }
	}

	/**
	 * Is Time.
     * @param node 
     * @param value 
     * @param attributes
	 * @exception RuleException
	 */
	public void isTime(INode node, String value, HashMap attributes) throws RuleException {
	 if( isHHMM(value, attributes)!=true){
     	  postErr(node, attributes, value,3,lsm.getString("ex.rulebase.invalidtime", value));
	 }
	}




	/**
	 * Check List.
     * @param node 
	 * @param value 
     * @param attributes Attributes should contain a code attribute which will either contain a list of 
	 * comma seperated values or, prefixed with '@', the name of a file containing the list of codes. 
	 * The path to the file will be relative to the code sets directory.
	 *
	 * @exception Exception
	 */
	public void checkList( INode node, String value, HashMap attributes)
	throws Exception {
		// nulls allowed
		if (value==null)return;
		if (value.length()==0)return;
		String codes = (String)attributes.get( "code");
		// A missing code attribute is a rule-file error with code 1, not a data error, so nothing
		// is recorded for the node.
		if(codes==null) throw new RuleException( 1, lsm.getString( "ex.rulebase.codemissing"));
		if( isInList( codes, value, attributes)!=true){
          	  postErr(node, attributes, value,8,lsm.getString("ex.rulebase.codenotallowed",value,codes));
		}
	}

	/**
	 * Check Lengths.
     * @param node 
     * @param value 
     * @param attributes
	 * @exception RuleException
	 */
	public void checkLen( INode node, String value, HashMap attributes) throws RuleException {
		if (value==null)return;
		String  min, max;
		int m;

		min =(String) attributes.get( "min");
		max =(String) attributes.get( "max");

		// Unlike isN, an empty value is measured here, so it fails any min above 0.
		int len=value.length();
		try{
			// check for min
			if(min !=null){
				m=Integer.parseInt( min);
				if(len<m)
                   postErr(node, attributes, value,6,lsm.getString("ex.rulebase.tooshort"));
			}
			// check for max
			if(max !=null){
				m=Integer.parseInt( max);
				if(len>m)
    	           postErr(node, attributes, value,5,lsm.getString("ex.rulebase.toolong"));
			}
		}catch( NumberFormatException e){
			// Only a non-numeric min or max lands here; the RuleException from postErr passes
			// through.
			throw new RuleException( 1, lsm.getString( "ex.rulebase.invalid_min_max"));
		}
	}

	/**
	 * Deletes Empty Nodes.
     * @param node 
     * @param value 
     * @param attributes
	 */
	public void deleteEmptyNodes( INode node, String value, HashMap attributes)throws RuleException{
		// right and first are read before anything below can be snipped. Recursion runs along
		// siblings as well as down, so its depth grows with the sibling count.
		INode first =node.getFirstChildNode();
		INode right =node.getRightNode();

            // first go any siblings
		if( right !=null){
			deleteEmptyNodes(right, right.getValue(), attributes);
		}
		// then go any children
		if( first !=null){
			deleteEmptyNodes(first, first.getValue(), attributes);
		}
		else{
				// dont delete it if it has a vaue
				value=node.getValue();
				if(value ==null){
					// its null, dont need to check children
					node.snipNode();
					return;
				}
				else{
					int len=value.length();
					if( len==0){
						// its zero length, dont need to check children
						node.snipNode();
						return;
					}
				}
			}
		// the children may have been deleted, so get them again
		// recycle use of right, its not longer needed
		if(node.getValue() ==null || node.getValue().length() == 0){
			right =node.getFirstChildNode();
			if(right==null){
				// no children so delete me also
				node.snipNode();
			}

		}

	}
	/**
	 * Gets value and checks to see if it is a date withn the format of YYYYMMDD.
     * @param date 
	 * @param attr May define "min" and "max" lengths; both default to 8.
	 * A 6 character date is taken as YYMMDD in the 2000s.
	 * @return boolean
	 */
	protected boolean isYYYYMMDD( String date, HashMap attr) {
		if(date==null) return true;
		int datelen=date.length();
		String min = (String)attr.get( "min");
		String max = (String)attr.get( "max");
		int m;
		// min and max both default to 8, so a 6 character date needs min set to 6 or less.
		if(min!=null) m=Integer.parseInt( min);
		else m=8;
		if( datelen < m)return false;
		// check for max
		if(max!=null) m=Integer.parseInt( max);
		else m=8;
		if( datelen > m)return false;
		// For example "240229" becomes "20240229".
		if( datelen==6) date = "20"+ date;

		GregorianCalendar gc = new GregorianCalendar();
		gc.setLenient( true);
		try {
			int year =Integer.parseInt( date.substring(0,4));
			int month=Integer.parseInt( date.substring(4,6))-1;
			int day=Integer.parseInt(date.substring(6));
			// lenient set lets out of range values roll over
			gc.set( year, month, day);
			// verify no over flow or irregulars
			int gcYear,gcMonth;

			gcYear = gc.get( Calendar.YEAR);
			gcMonth = gc.get( Calendar.MONTH);
			// A rolled-over value changes the month or year: "20230230" becomes March 2 and fails,
			// and month 13 or day 0 fail the same way.
			if (year==gcYear&&month==gcMonth) return true;
			else return false;
		}
		catch( Exception e) {
			// Non-numeric text fails parseInt and is reported as an invalid date, not thrown.
			System.out.println( lsm.getString( "ex.rulebase.date")+ e);
            logger.error( lsm.getString( "ex.rulebase.date")+ e);
            return false;
		}
	}
	/**
	 * Check for time the format HHMM
     * @param time 
	 * @param attr 
	 * @return boolean
	 */
	protected boolean isHHMM( String time, HashMap attr) {
		if(time==null) return true;
		int hrs,mins,sec=0,dd=0;
		int length=time.length();
		// Accepted lengths are 4, 6, 7 and 8. Only the first six digits are range checked:
		// "235959" passes and "2400" fails.
		if(length>8 || length<4 || length==5)return false;
		for( int i=0; i<length; i++){
			if( time.charAt(i)<'0'|| time.charAt(i)>'9') return false;
		}
		try {
			hrs=Integer.parseInt( time.substring(0,2));
			mins=Integer.parseInt( time.substring(2,4));
			if(length>4)sec=Integer.parseInt( time.substring(4,6));
			if(hrs>23)return false;
			if(mins>59)return false;
			if(sec>59)return false;
		}
		catch( Exception e) {
			System.out.println( lsm.getString( "ex.rulebase.time")+ e);
            logger.error( lsm.getString( "ex.rulebase.time")+ e);
            return false;
		}
		return true;
	}



	/**
	 * Check for number containing radix position.
     * @param number 
     * @param attr containing "radix" the radix used
	 * 
	 * @return boolean
	 */
	protected boolean isReal(String number, HashMap attr) {
		boolean itisReal=false;
		char radix='.';
            // Exactly one radix and otherwise only digits: "1.2" is true, while "12", "1.2.3" and
            // "-1.2" are false.
            if (((HashMap)attr).containsKey( "radix")) {
                String temp = (String)((HashMap)attr).get( "radix");
                radix = temp.charAt(0);
            }
            int count_radix=0;
		for(int count=0 ; count < number.length(); count++)
		{
			if(Character.isDigit(number.charAt(count))==false && number.charAt(count) != radix)
			return false;
			if(number.charAt(count)==radix){
				count_radix += 1;
				itisReal=true;
			}
		}
		if(count_radix > 1)return false;
		else return itisReal;
	}

	/**
	 * Check for string in list.
     * @param list containing comma separated strings, or '@' followed by the name of a file containing the list of codes
     * @param value 
     * @param attr 
	 * @return boolean
	 */
	protected boolean isInList( String list, String value, HashMap attr) throws Exception {

		ArrayList al=new ArrayList(127);
		// file begins with @ ?
		if( list.charAt(0)=='@'){

			String listfile;
			// The file name is appended to the engine's directory as is, and the file is read
			// again on every call.
			listfile = engine.getpreload_dir()+list.substring(1);

			al.clear();
			try{
			  File f = new File(listfile);
			  FileInputStream fs = new FileInputStream(f);
			  long len = f.length();
			  byte[] b = new byte[(int)len];
			  fs.read(b);
			  fs.close();
			  String data = new String(b);
	  		  // Delimiters are comma, space and each character of this platform's line separator;
	  		  // matching is exact and case-sensitive.
	  		  StringTokenizer st = new StringTokenizer( data, ", "+NEWLINE);

				while(st.hasMoreTokens()) {
					String part=st.nextToken();
					al.add( part);
				}
			}catch(FileNotFoundException e){
				throw new Exception(lsm.getString("ex.rulebase.codesets_not_found",  listfile));
			}catch(IOException eio){
				throw new Exception(eio.toString());
			}
			return al.contains( value);
		}
		// not a file, treat data as comma separated
			StringTokenizer st = new StringTokenizer( list, " ,");
			// Codes are split on spaces and commas, so a code cannot contain either, and empty
			// entries are skipped.
			while(st.hasMoreTokens()) {
				String s=st.nextToken();
				if(s.equals( value))return true;
			}

		// not found return false
		return false;
	}

}
