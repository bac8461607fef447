/*
 * Describes how often a record item repeats. It is either fixed, with one count, or varying, with
 * a minimum, a maximum and a key field name. An instance is built from numbers, from a key name,
 * or from a metadata INode's attributes. toMetadata writes the same attributes back, and
 * isOccursNode tests a node for them. runTimeMax holds a separately settable count.
 */
package com.melnero.legacymetadata.fd.javaImpl;

import com.cydetia.common.ILogger;
import com.cydetia.common.INode;

public final class Occurs {

    /**
     * Holds fixed (1) or varying (2); every constructor sets one of the two.
     */
    private int type;
    private String field;
    private int times;
    private int maxTimes;
    private int minTimes;
    /**
     * For fixed occurs this starts equal to times; the varying constructors leave it at 0 until
     * setRunTimeValue is called.
     */
    private int runTimeMax;

    public final static int fixed = 1;
    public final static int varying = 2;
	
    /**
     * These are attribute names on metadata nodes; tms and vk are also the strings getTypeString
     * returns.
     */
    public final static String tms = "times";
    public final static String mint = "mintimes";
    public final static String maxt = "maxtimes";
    public final static String vk = "varykey";

    /**
     * Fixed occurs sets times, minimum, maximum and runtime value to the same count, so Occurs(5)
     * gives 5 for each.
     */
    public Occurs(int times) {
    	this.times = times;
    	runTimeMax = times;
    	maxTimes = times;
    	minTimes = times;
    	type = fixed;
    }	
    	
    /**
     * For varying occurs, times doubles as the minimum, so Occurs(1, 10, "CNT") has times 1,
     * minimum 1, maximum 10 and key CNT.
     */
    public Occurs(int times, int maxTimes, String field) {
    	this.times = times;
    	minTimes = times;
    	this.maxTimes = maxTimes;
   	 	this.field = field;
   	 	type = varying;
    }

    /**
     * The times attribute is checked first, so a node with both times and varykey is read as
     * fixed. A times value that is not an integer, even an empty one, throws
     * IllegalStateException.
     */
    public Occurs(INode node, ILogger logger) {

    	String att = node.getAttribute(tms);
    	if (att != null) {
    		type = fixed;
    		try {
    			maxTimes = Integer.parseInt(att);
    		} catch (NumberFormatException nfe) {
    			throw new IllegalStateException("Invalid Metadata for occurs times=:" + att);
    		}
    		minTimes = maxTimes;
    		times = maxTimes;
    		runTimeMax = maxTimes;
    		logger.debug("Build fixed occurs, times=" + times);
    	} else {
       		att = node.getAttribute(vk);
       		// Without times, a non-empty varykey is required. A missing or non-numeric mintimes or
       		// maxtimes makes parseInt fail, and the error reports the value that failed.
       		if (att != null && att.length() != 0) {                                    
    			type = varying;
    			field = att;
    			try {
    				att = node.getAttribute(mint);
	    			times = Integer.parseInt(att);
    				minTimes = times;
    				att = node.getAttribute(maxt);
	    			maxTimes = Integer.parseInt(att);
    				att = node.getAttribute(vk);
    			} catch (NumberFormatException nfe) {
    				throw new IllegalStateException("Invalid Metadata:" + att);
    			}
    			logger.debug("Build varying occurs for key " + field + ", min is " + minTimes + ", max is " + maxTimes);
    		} else {
    			throw new IllegalStateException("Invalid Metadata for occurs, not fixed and no key");            		
    		}
    	}
    }

	/**
	 * Only the key is set here; times, minimum and maximum stay 0.
	 */
	public Occurs(String field) {
		this.field = field;
		type = varying;
	}

	public int getTimes() {
		return times;
	}

	public int getMaxTimes() {
		return maxTimes;
	}

	public int getMinTimes() {
		return minTimes;
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Returns the attribute name that marks the kind: "times" for fixed, "varykey" for varying.
	 */
	public String getTypeString() {
		switch (type) {
			case fixed: return Occurs.tms;
			case varying: return Occurs.vk;
			default: return "unknown";
		}
	}
	
	public String getField() {
		return field;
	}
	
	/**
	 * Fixed writes only times; varying writes varykey, mintimes and maxtimes, which the INode
	 * constructor reads back. For example, min 1, max 10 and key CNT come back with the same
	 * values. A varying occurs without a key throws instead of writing anything.
	 */
	public void toMetadata(INode node) {
		if (this.type == fixed) {
			node.setAttribute(Occurs.tms, "" + times);
		} else {        
			if (field == null) {
				throw new IllegalStateException("Key not found for variable occurs");
			}
			node.setAttribute(Occurs.vk, this.field);
			node.setAttribute(Occurs.mint, minTimes + "");
			node.setAttribute(Occurs.maxt, maxTimes + "");
		}
	}
	
	/**
	 * Changes only runTimeMax; times, minimum and maximum stay as built.
	 */
	public void setRunTimeValue(int num) {
		runTimeMax = num;
	}
	
	public int getRunTimeValue() {
		return runTimeMax;
	}
	
	/**
	 * Requires a non-empty times or varykey value, so an empty one counts as absent here. The
	 * INode constructor, by contrast, still tries to parse an empty times value and fails.
	 */
	public static boolean isOccursNode(INode node) {

		String att = node.getAttribute(tms);   
		if (att != null && att.length() != 0)
				return true;
		att = node.getAttribute(vk);
		if (att != null && att.length() != 0)
				return true;
		return false;  
	}

}
