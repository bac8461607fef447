/*
 * Builds a license error whose message is localized text looked up by key in the "iwutillocale"
 * strings through LocaleStringManager, optionally filled in with parameters. If there is a cause,
 * its stack trace is appended. Every constructor funnels into the three-argument one, and
 * getMessage returns the text composed there.
 */
package com.melnero.license;

import com.melnero.util.LocaleStringManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LicenseException extends Exception
{
		// LicenseException message keys
		public static final String invalidLicenseFile = "1";
		/**
		 * Each key constant is passed as eMsg and resolved to display text by
		 * LocaleStringManager.getString rather than shown as is.
		 */
		public static final String missingRootTag = "2";
		public static final String missingRootAttributes = "3";
		public static final String invalidDriverNode = "4";
		public static final String noFeatureinDriver = "5";
		public static final String missingNameAttribute = "6";
		public static final String IWCoreMissing = "7";
		public static final String missingCodeAttribute = "8";
		public static final String missingDescAttribute = "9";
		public static final String invalidUnlockCode1 = "10";
		public static final String invalidUnlockCode2 = "11";
		public static final String invalidUnlockCode3 = "12";
		public static final String invalidUnlockCode4 = "13";
		public static final String invalidUnlockCode5 = "14";
		public static final String duplicateFeature = "15";
		public static final String unknownVersion = "16";
		public static final String deprecatedVersion = "17";
		public static final String versionViolation = "18";
		public static final String invalidIWUnlockCode = "21";
		public static final String dariusNodeFound = "22";
		public static final String dariusNodeNotFound = "23";
		public static final String invalidDariusUnlock = "24";
		public static final String invalidCRC = "25";
		public static final String invalidIDfile = "31";
		public static final String InstallParseError = "32";
		public static final String InstallMissingProduct = "33";
		public static final String InstallHasNoChildren = "34";
		public static final String InstallMissingID = "35";
		public static final String invalidID = "36";
		public static final String invalidSystemTime = "40";

    /**
     * Stays null unless a message key was given and the manager loaded.
     */
    protected LocaleStringManager lsm;
    /**
     * Read by getMessage in place of the message held by Exception.
     */
    String message;

    public LicenseException()
    {
        // Every shorter constructor passes nulls for what it lacks, so all message building
        // happens in one place.
        this((String) null, (Object[]) null, (Throwable) null);
    }

    public LicenseException(String eMsg)
    {
        this(eMsg, (Object[]) null, (Throwable) null);
    }

    public LicenseException(String eMsg, Object[] parms)
    {
        this(eMsg, parms, (Throwable) null);
    }

    public LicenseException(Throwable t)
    {
        this((String) null, (Object[]) null, t);
    }

    public LicenseException(String eMsg, Throwable t)
    {
        this(eMsg, (Object[]) null, t);
    }

    public LicenseException(String eMsg, Object[] parms, Throwable t)
    {
    	String stackTrace, tempbuf;
    	stackTrace = null;
    	tempbuf = null;
    	
    	// The cause's trace is captured first so the localized text can be put in front of it
    	// later.
    	if(t != null)
		{
			StringWriter buff = new StringWriter();
			PrintWriter pw = new PrintWriter(buff);
			
			t.printStackTrace(pw);
			pw.flush();
			pw.close();
			
			// With only a cause and no key, the message is this trace text alone.
			message = stackTrace = "\n\tstacktrace\n\t" + buff.toString();
		}
		
		if(eMsg != null)
		{
			try
			{
				// A manager is fetched for every exception built with a key.
				lsm = LocaleStringManager.getManager(this, "iwutillocale", null);
			}
			catch (Exception e)
			{
				tempbuf = "Problem loading LocaleStringManager" + e + "original message was: " + eMsg;
			}
							
			if (lsm == null)
			{
				tempbuf = "Problem loading LocaleStringManager";
			}
			else
			{
				// Parameters, when given, are substituted into the looked-up text.
				if(parms != null)
					tempbuf = lsm.getString(eMsg, parms);
				else
					tempbuf = lsm.getString(eMsg);

				// Example: key invalidCRC with a cause gives the localized text, a space, then the
				// trace block.
				if(stackTrace != null)
					message = tempbuf + " " + stackTrace;
				else
					message = tempbuf;
			}
		}
    }

    public String getMessage( )
    {
    		// Returns null when neither a key nor a cause was supplied.
    		return message;
    }
} // end of LicenseException
