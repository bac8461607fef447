/*
 * Checks the FEATURE children of a license document's driver node and records which feature codes
 * and components are licensed or still within a trial period. The constructor stores the document,
 * its nodes and the machine values (CPUs, site code, local ID). process() then walks the features
 * twice. The first pass checks each name and encrypted UNLOCK code and collects them for
 * validateCore, which either checks the install stamp and a CRC or writes them on first use. The
 * second pass tests each decrypted unlock code against the machine values and computes days left.
 * Results collect in sets and maps read by the getters, and rejections add a message to errors
 * before throwing LicenseException.
 */
package com.melnero.license;

import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;
import com.melnero.util.CRC;
import com.melnero.util.XDCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Use it by constructing it, calling process() once, and then reading the getters. The result sets
 * and maps are filled by process() and never cleared, so a second call adds to what the first
 * left.
 */
public class iway551LicenseDriver implements ILicenseDriver {
  
  /**
   * view selects a read-only report that does not stamp an unstamped file. stream makes a
   * first-time stamp return the rewritten XML instead of writing it to the file at licenseString.
   * Both are Boolean and are unboxed into boolean fields, so passing null throws
   * NullPointerException.
   */
  public iway551LicenseDriver (XmlDocument licenseDoc,
                               INode rootNode,
                               INode driverNode,
                               String encryptedID,
                               String licenseString,
                               String localID,
                               String CPUs,
                               String siteCode,
                               Boolean view,
                               Boolean stream) {
    this.localID = localID;
    this.rootNode = rootNode;
    this.driverNode = driverNode;
    this.licenseString = licenseString;
    this.licenseDoc = licenseDoc;
    this.encryptedID = encryptedID;
    this.CPUs = CPUs;
    this.siteCode = siteCode;
    this.stream = stream;
    this.view = view;
    errors.clear();
  }
  /**
   * Only element 0 is ever assigned, holding an error code or a message. The same array is passed
   * to each LicenseException that carries parameters, so it holds whichever value was set last.
   */
  private Object [] subParms = new String[2];
  private String CPUs = null;
  private String siteCode = null;
  private String localID = null;
  private INode rootNode = null;
  private INode driverNode = null;
  private boolean processOff = false;
  /**
   * Path of the license file, used in every error message and as the file that a first-time stamp
   * overwrites.
   */
  private String licenseString = "uninitialized";
  private String encryptedID = null;
  private boolean stream = false;
  private boolean view = false;
  /**
   * Set only when validateCore stamps the file for the first time and stream is true. Otherwise it
   * stays null, and that null is what process() returns.
   */
  private String license_out_stream = null;
	/**
	 * gets the LicenseID of this license file
	 */
  public String getEID () {
    return LicenseID;
  }
  private String LicenseID = null;
  private XmlDocument licenseDoc = null;
  /**
   * These are TreeSet and TreeMap collections, so the getters return codes and names in sorted
   * order and duplicate feature codes collapse to one entry.
   */
  private Set knownComponents = new TreeSet ();
  private Set authorizedComponents = new TreeSet ();
  private Set licensedFeatures = new TreeSet ();
  private Map allFeatures = new TreeMap ();
  private Map expDates = new TreeMap ();
  /**
   * Install time in epoch milliseconds, set by validateCore and read by checkExpired. It stays 0
   * if validateCore never runs, as with an unstamped file in view mode.
   */
  private long installed = 0;
  private boolean noTrace = true;
  private String nullString = "";
  /**
   * Sorted set of messages, so an identical message is kept once, for example the per-feature
   * internal ID note in view mode.
   */
  private Set errors = new TreeSet ();
	/**
	 * The driver's name as it appears in the license file
	 */
  public String myDriver () {
    return myDriver;
  }
  /**
   * Compared case-insensitively with the sixth comma field of each decrypted unlock code.
   */
  private String myDriver = "iway";
	/**
	 * Sets the processOff flag.
	 */
  public void turnProcessOff () {
    processOff = true;
  }
	/**
	 * causes the license file to be processed.  Must be called only after the constructor
	 */
  public String process () throws LicenseException {
    INode xmlnode =
      driverNode.getFirstChildNode ();
    SortedSet sortedFeatureNames =
      new TreeSet ();
    INode coreNode = null;
    // First pass: each child must be a FEATURE with a non-blank NAME and an UNLOCK starting with
    // "ENCR(". Any other child rejects the whole file.
    for (; xmlnode != null; ) {
      if (xmlnode == null
          || !xmlnode.getName ().equals ("FEATURE")) {
        subParms[0] = "5";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);
      }
      String tempName = xmlnode.getAttribute ("NAME");
      if (tempName == null
          || tempName.trim ().length () == 0) {
        subParms[0] = "6";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);
      }
      // The trimmed name is used both for the IWCORE and DAR27 comparisons and as an entry in the
      // CRC name set.
      tempName = tempName.trim ();
      {
        String encUnlockCode = xmlnode.getAttribute ("UNLOCK");
        if (encUnlockCode == null
            || encUnlockCode.trim ().length () == 0
            || !encUnlockCode.startsWith ("ENCR(")) {
          subParms[0] = "10";
          errors.add ("License File Invalid(error code "
                      + subParms[0] + ")" + "<BR> License File "
                      + licenseString + " has been corrupted and " + "must be replaced");
          throw new LicenseException ("ex.license.fileinvalid",
                                      subParms);
        }
        // Only the name is collected for IWCORE and DAR27, not their encrypted codes. Stamping
        // rewrites the UNLOCK values of these two features, and leaving them out keeps the CRC the
        // same before and after stamping.
        if (tempName.equals ("IWCORE")) {
          coreNode = xmlnode;
        }
        else
          if (!tempName.equals ("DAR27")) {
            // Every other feature's unlock code is decrypted here, so the second pass can assume
            // it has the seven-field layout.
            String unlockCode =
              XDCrypto.crypto (false, encUnlockCode);
            StringTokenizer st =
              new StringTokenizer (unlockCode, ",");
            // StringTokenizer skips empty fields, so "a,,b" counts as two tokens. Exactly seven
            // non-empty fields are required, which also guarantees the six commas that the field
            // helpers step over.
            if (st.countTokens () != 7) {
              subParms[0] = "25";
              errors.add ("License File Invalid(error code "
                          + subParms[0] + ")" + "<BR> License File "
                          + licenseString + " has been corrupted and "
                          + "must be replaced");
              throw new LicenseException ("ex.license.fileinvalid",
                                          subParms);
            }
            String driver = getDriver (unlockCode);
            if (!driver.equalsIgnoreCase (myDriver)) {
              subParms[0] = "13";
              errors.add ("License File Invalid(error code "
                          + subParms[0] + ")" + "<BR> License File "
                          + licenseString + " has been corrupted and "
                          + "must be replaced");
              throw new LicenseException ("ex.license.fileinvalid",
                                          subParms);
            }
            // The encrypted code, not the decrypted one, goes into the CRC set next to the name.
            // Editing any feature's UNLOCK therefore changes the CRC that validateCore compares.
            sortedFeatureNames.add (encUnlockCode);
          }
        sortedFeatureNames.add (tempName);
        xmlnode = xmlnode.getRightNode ();
      }
    }
    // Exactly which IWCORE node is used is not checked: if several appear, the last one seen wins.
    // Having none is an error.
    if (coreNode == null) {
      subParms[0] = "7";
      errors.add ("License File Invalid(error code "
                  + subParms[0] + ")" + "<BR> License File "
                  + licenseString + " has been corrupted and " + "must be replaced");
      throw new LicenseException ("ex.license.fileinvalid",
                                  subParms);
    }
    boolean stamped = true;
    // In view mode an unstamped file skips validateCore, so nothing is written and installed stays
    // 0. A stamped file is still fully checked against its stored CRC.
    if (view){
      stamped = stamped (coreNode);
       if (stamped) {
        try{
          validateCore (coreNode,
                        rootNode,
                        driverNode,
                        sortedFeatureNames,
                        licenseString);
       }
       catch (LicenseException le){
         throw le;
       }
       }
    }
    else  {
      try{
        validateCore (coreNode,
                      rootNode,
                      driverNode,
                      sortedFeatureNames,
                      licenseString);
     }
    catch (LicenseException le){
      errors.add (le.toString());
      throw le;
    }
    }
    if (view && stamped){
      errors.add ("file " + licenseString + " has been timestamped");
    }
    // Decrypted only after validation, so getEID() returns null if process() threw before this
    // point.
    LicenseID = XDCrypto.crypto (false, encryptedID);
    xmlnode =
      driverNode.getFirstChildNode ();
    // Second pass over the same children. NAME was already checked non-blank in the first pass, so
    // the trim cannot meet a null here.
    for (; xmlnode != null;
         xmlnode = xmlnode.getRightNode ()) {
      String name =
        xmlnode.getAttribute ("NAME").trim ();
      String featureCode =
        xmlnode.getAttribute ("CODE");
      // IWCORE and DAR27 must also carry CODE and DESCRIPTION. A first-time stamp writes both onto
      // the IWCORE node.
      if (featureCode == null
          || featureCode.trim ().length () == 0) {
        subParms[0] = "8";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);
      }
      featureCode = featureCode.trim ();
      String description =
        xmlnode.getAttribute ("DESCRIPTION");
      if (description == null
          || description.trim ().length () == 0) {
        subParms[0] = "9";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);
      }
      if (name.equals ("IWCORE")
          || name.equals ("DAR27"))
        ; // skip internal
      else {
        knownComponents.add (name);
        // If two features share a CODE, the later description replaces the earlier one.
        String result =
          (String) allFeatures.put (featureCode, description);
        String encUnlockCode = xmlnode.getAttribute ("UNLOCK");
        String unlockCode =
          XDCrypto.crypto (false, encUnlockCode);
        Integer daysLeft = new Integer (0);
        // True only when the unlock code's first five fields match this machine's CPUs, site code,
        // the feature's code and name, in the order set by the code's fifth field.
        boolean licensed =
          testUnlockCode (unlockCode, featureCode, name);
        if (view){
          errors.add ("file " + licenseString + " has an internal ID of " + LicenseID);
          // A stamped file reports the real days left. An unstamped one reports the raw seventh
          // field, the trial length, because no install time exists yet. Only fully licensed
          // features count as licensed in view mode.
          if (stamped){
            try{
              daysLeft =
                checkExpired (unlockCode,
                              licenseString);
            }
            catch (LicenseException le){
              errors.add (le.toString());
              throw le;
            }
            expDates.put (featureCode,
                          daysLeft.toString ());
          }
          else {
            expDates.put (featureCode, getExpirationPeriod (unlockCode));
          }
          if (licensed){
            licensedFeatures.add (featureCode);
            errors.add ("file " + licenseString + " has a licensed feature code of " + featureCode);
            authorizedComponents.add (name);
          }
        }
        else{
        boolean validID = false;
        // The ID check passes when no local ID was supplied, when the IDs match, or when the
        // file's ID is SUPERUSER or SITE.
        if (localID == null || LicenseID.equals (localID)
            || LicenseID.equals ("SUPERUSER")
            || LicenseID.equals ("SITE")) {
          validID = true;
        }
        else {
          validID = false;
        }
        // Only a licensed feature on a non-matching ID is rejected. An unlicensed feature on a
        // wrong ID falls through to the trial check.
        if (licensed
            && !validID) {
          subParms[0] = "36";
            errors.add ("License File Invalid(error code "
                        + subParms[0] + ")" + "<BR> License File "
                        + licenseString + " has been corrupted and "
                        + "must be replaced");
            throw new LicenseException ("ex.license.invalidID",
                                        subParms);
        }
        // This runs for licensed features too, so a seventh field that is not a number rejects the
        // file even when the license itself matches.
        try{
          daysLeft =
            checkExpired (unlockCode,
                          licenseString);
        }
        catch (LicenseException le){
          errors.add (le.toString());
          throw le;
        }
        // Licensed features are recorded as "-1". Trial features record the days left, and 0 means
        // the trial has ended.
        if (licensed) {
          expDates.put (featureCode, "-1");

        }
        else {
          expDates.put (featureCode,
                        daysLeft.toString ());

        }
        // A feature counts as authorized when it is fully licensed or its trial still has at least
        // one day left.
        if (licensed
            || daysLeft.intValue () > 0) {
          licensedFeatures.add (featureCode);
          authorizedComponents.add (name);
        }
      }
    }
  }
    String [] b = new String[licensedFeatures.size ()];
    String [] licfeat =
      (String[]) licensedFeatures.toArray (b);
    // Returns the rewritten XML only when this call stamped the file and stream is true. In every
    // other case it returns null.
    return license_out_stream;
  }
	
	/**
	 * Set of error messages, converted to strings, that occurred
	 */
  public Set getErrors () {
    return errors;
  }
	/** 
	 * clear the set of errors
	 */
  public void clearErrors () {
    errors.clear ();
  }
	/**
	 * A String array containing all the feature codes mentioned in the license file
	 */
  public String[] getFeatures () {
    // Feature codes from the second pass in sorted order. IWCORE and DAR27 are not included.
    Set featureSet = allFeatures.keySet ();
    String [] a = new String[featureSet.size ()];
    return (String[]) featureSet.toArray (a);
  }
	/**
	 * A Map from the String Feature Code to a String representing the number of days left, or
	 * a -1 in the event of a License in good standing.  A value of zero means the trial
	 * period has run out.
	 */
  public Map getExpDates () {
    return expDates;
  }
	/**
	 * A Map from the String Feature Code to the full description of the feature.  No
	 * warranty that the feature is licensed or that the date given is accurate
	 */
  public Map getFullDescriptions () {
    return allFeatures;
  }
	/**
	 * Same as getFullDescriptions().  No
	 * warranty that the feature is licensed or that the date given is accurate
	 */
  public Map getAllFeatures () {
    return allFeatures;
  }
	/**
	 * A String array of the feature codes that are properly licensed or not yet expired.
	 */
  public String[] getLicensedFeatures () {
    String [] a = new String[licensedFeatures.size ()];
    return (String[]) licensedFeatures.toArray (a);
  }
	/**
	 * A String array of the components that are authorized to the user.
	 */
  public String[] getAuthorizedComponents () {
    String [] a = new String[authorizedComponents.size ()];
    return (String[]) authorizedComponents.toArray (a);
  }
	/**
	 * A String array of all the components that appeared in the license file
	 */
  public String[] getKnownComponents () {
    String [] a = new String[knownComponents.size ()];
    return (String[]) knownComponents.toArray (a);
  }
	/**
	 * returns the physical path to the license file
	 */
  public String licenseString () {
    return licenseString;
  }
	/**
	 * checks the expiration date--if it is exceeded returns 0.  Otherwise it returns positive number
	 * of days left
	 */
  private Integer checkExpired (String unlockCode, String licenseString) throws LicenseException {
    // Reads the trial length in days from the seventh field and measures it from installed. It
    // returns the whole days left, rounded up, or 0 once the trial has passed.
    Integer daysLeft = new Integer (0);
    String expPeriod = getExpirationPeriod (unlockCode);
    int trialDays;
    try {
      trialDays =
        new Integer (expPeriod).intValue ();

    }
    catch (NumberFormatException e) {
      subParms[0] = "14";
      errors.add ("License File Invalid(error code "
                  + subParms[0] + ")" + "<BR> License File "
                  + licenseString + " has been corrupted and " + "must be replaced");
      throw new LicenseException ("ex.license.fileinvalid",
                                  subParms);
    }
    long now =
      (System.currentTimeMillis ());
    long trial_period =
      (trialDays * 24L * 60L * 60L * 1000L);
    // A clock earlier than the recorded install time is rejected rather than treated as extra
    // trial time.
    if (now < installed) {
      subParms[0] = "40";
      errors.add ("License File Invalid(error code "
                  + subParms[0] + ")" + "<BR> License File "
                  + licenseString + " has system time that "
                  + "does not match");
      throw new LicenseException ("ex.license.fileinvalid",
                                  subParms);
    }
    long expire = installed
      + trial_period;
    if (now < expire) {
      // Partial days round up. For example, with 30 trial days and 1 ms after install, (2591999999
      // / 86400000) + 1 = 29 + 1 = 30. At the install instant itself the result is 31.
      long sf = (expire - now)
        / 86400000 + 1;
      Long sofar = new Long (sf);
      daysLeft =
        new Integer (sofar.intValue ());
      Date sincedate = new Date (installed);


    }
    return daysLeft;
  }


  /**
   * Returns false when the decrypted IWCORE UNLOCK still has seven fields, meaning not yet
   * stamped, after confirming it matches this machine with feature code "00000000". Any other form
   * is taken as stamped without further checks.
   */
  private boolean stamped (INode dateNode) throws LicenseException{
    boolean stamped = true;
    String encInstallDate =
      dateNode.getAttribute ("UNLOCK");
    String installDate =
      XDCrypto.crypto (false, encInstallDate);
    StringTokenizer st =
      new StringTokenizer (installDate, ",");
    if(st.countTokens () == 7){
     // error if must be stamped and not stamped
      if (!testUnlockCode (installDate,
                           "00000000",
                           "IWCORE")) {
        subParms[0] = "21";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);

      }
      stamped = false;
    }
    return stamped;
  }

	/**
	 * Check to see if this service has been properly timestamped and write in requisite features
	 * and other information.
	 */
  private void validateCore (INode dateNode,
                             INode treeRoot,
                             INode driverNode,
                             SortedSet names,
                             String licenseString) throws LicenseException{
    // Seven fields mean the core has never been stamped. A stamped core decrypts to a single
    // install time in milliseconds.
    boolean firstTime = false;
    String encInstallDate =
      dateNode.getAttribute ("UNLOCK");
    String installDate =
      XDCrypto.crypto (false, encInstallDate);
    StringTokenizer st =
      new StringTokenizer (installDate, ",");
    if (st.countTokens () == 7) {
      if (!testUnlockCode (installDate,
                           "00000000",
                           "IWCORE")) {
        subParms[0] = "21";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);

      }
      firstTime = true;
    }
    try {
      // On first use no DAR27 node exists yet, so its name is added here to match the set that
      // later runs collect. If a DAR27 feature is already present, add() returns false and the
      // file is rejected.
      if (firstTime) {
        // adds DAR27 to the crc names only if this is the first time the license
        // is processed
        if (!names.add ("DAR27")) {
          subParms[0] = "22";
          errors.add ("License File Invalid(error code "
                      + subParms[0] + ")" + "<BR> License File "
                      + licenseString + " has been corrupted and " + "must be replaced");
          throw new LicenseException ("ex.license.fileinvalid",
                                      subParms);
        }
      }
    }
    catch (Exception e) {
      errors.add ("License File Exception for "
                  + licenseString + " " + e);
      throw new LicenseException ("ex.license.fileinvalid",
                                  e);
    }
    // The CRC input is the sorted entries joined with no separator. For example, entries "A" and
    // "IWCORE" give "AIWCORE".
    String [] stringNames =
      (String[]) names.toArray (new String[0]);
    StringBuffer bigList =
      new StringBuffer (stringNames.length * 4);
    for (int i = 0; i < stringNames.length; i++) {
      bigList =
        bigList.append (stringNames[i]);
    }
    // getBytes() uses the platform's default charset, so the CRC depends on it for non-ASCII
    // names.
    Integer crc =
      new Integer (CRC.crc32 (bigList.toString ().getBytes ()));

    if (firstTime == false) {
      // A stamped core's decrypted UNLOCK must parse as a long. Anything else throws
      // NumberFormatException, which is not caught here.
      installed =
        Long.parseLong (installDate.trim ());
      INode dariusNode =
        driverNode.getFirstChildNode ();
      // Searches for the DSDF feature that holds the stored CRC. Every child visited must have a
      // CODE, and the search stops at the first DSDF.
      for (; dariusNode != null;
           dariusNode =
             dariusNode.getRightNode ()) {
        String code =
          dariusNode.getAttribute ("CODE");
        if (code == null
            || code.trim ().length () == 0) {
          subParms[0] = "8";
          errors.add ("License File Invalid(error code "
                      + subParms[0] + ")" + "<BR> License File "
                      + licenseString + " has been corrupted and " + "must be replaced");
          throw new LicenseException ("ex.license.fileinvalid",
                                      subParms);
        }
        if (code.equals ("DSDF"))
          break;

      }
      if (dariusNode == null) {
        subParms[0] = "23";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);

      }
      String unlock = dariusNode.getAttribute ("UNLOCK");
      String crcString =
        XDCrypto.crypto (false, unlock);
      // The stored value must decrypt to a decimal integer equal to the CRC just computed. Adding,
      // removing or altering a feature therefore fails here.
      Integer crcStored =
        new Integer (crcString);
      if (crcStored.intValue () != crc.intValue ()) {
        subParms[0] = "25";
        errors.add ("License File Invalid(error code "
                    + subParms[0] + ")" + "<BR> License File "
                    + licenseString + " has been corrupted and " + "must be replaced");
        throw new LicenseException ("ex.license.fileinvalid",
                                    subParms);
      }
    }
    else {
      // First use: the current time becomes the install time and replaces the seven-field IWCORE
      // code, so later runs take the stamped branch.
      installed =
        System.currentTimeMillis ();
      String NewDate = String.valueOf (installed);
      dateNode.setAttribute ("UNLOCK", XDCrypto.crypto (true,
                                                        NewDate));
      dateNode.setAttribute ("DESCRIPTION",
                             "IWCORE SERVICES");
      dateNode.setAttribute ("CODE", "IW7C");
      // The new DAR27 node (CODE DSDF) stores the CRC of the names, including DAR27 itself, for
      // later runs to compare.
      INode darNode =
        licenseDoc.createNode ("FEATURE");
      darNode.setAttribute ("CODE", "DSDF");
      darNode.setAttribute ("DESCRIPTION",
                            "DARIUS ADAPTER");
      darNode.setAttribute ("NAME", "DAR27");
      darNode.setAttribute ("UNLOCK",
                            XDCrypto.crypto (true,
                                             crc.toString ()));
      driverNode.setFirstChildNode (darNode);
      // The whole document is serialized after the edits. With stream it is kept for process() to
      // return; otherwise it overwrites the file at licenseString.
      String flattenedLicenseFile =
        licenseDoc.getRootXML ();
      if (stream) {
        license_out_stream =
          flattenedLicenseFile;
      }
      else {
        PrintWriter writer = null;
        File licenseFile =
          new File (licenseString);
        try {
          writer =
            new PrintWriter (new OutputStreamWriter (new FileOutputStream (licenseFile),
                                                     "UTF8"));
          if (writer == null) {
            errors.add ("license file exception : could not write out file to "
                        + licenseString);
            throw new LicenseException ("ex.license.fileioerror");
          }
          // The XML declaration is written by hand because only the root XML comes from
          // getRootXML(), and it must state UTF-8 to match the writer's encoding.
          writer.println ("<?xml version"
                          + "=\"1.0\" encoding=\"UTF-8\"?>");
          writer.print (flattenedLicenseFile);
          writer.flush ();
        }
        catch (IOException ioe) {
          subParms[0] = " access denied to "
            + licenseString;
          errors.add (subParms[0]);
          throw new LicenseException ("ex.license.fileioerror",
                                      subParms);
        }
        finally {
          if (writer != null)
            writer.close ();
        }
      }
    }
  }
  /**
   * Steps past six commas and returns the seventh field, up to the next comma if there is one. For
   * example, "a,b,c,d,e,f,30" gives "30". On a string with fewer commas, the passes that find no
   * comma leave it unchanged.
   */
  private String getExpirationPeriod (String unlockCode) {
    String tempString = new String (unlockCode);
    for (int i = 0; i < 6; i++) {
      int cIndex =
        tempString.indexOf (',');
      tempString =
        tempString.substring (cIndex + 1);
    }
    int cIndex =
      tempString.indexOf (',');
    if (cIndex != -1) {
      tempString =
        tempString.substring (0, cIndex);
    }
    return tempString;    
  }
  /**
   * Same walk as getExpirationPeriod but past five commas, returning the sixth field, which names
   * the driver.
   */
  private String getDriver (String unlockCode) {
    String tempString = new String (unlockCode);
    for (int i = 0; i < 5; i++) {
      int cIndex =
        tempString.indexOf (',');
      tempString =
        tempString.substring (cIndex + 1);
    }
    int cIndex =
      tempString.indexOf (',');
    if (cIndex != -1) {
      tempString =
        tempString.substring (0, cIndex);
    }
    return tempString;
  }
  /**
   * Returns the first five fields without their trailing comma. For "a,b,c,d,e,f,g" each pass
   * advances 2, so totIndex reaches 10, drops to 9, and the result is "a,b,c,d,e". It needs at
   * least five commas, which the callers' seven-token checks ensure.
   */
  private String getDecodeString (String unlockCode) {
    int cIndex = 0;
    int totIndex = 0;
    String tempString = new String (unlockCode);
    for (int i = 0; i < 5; i++) {
      cIndex =
        tempString.indexOf (',');
      cIndex++;
      tempString = tempString.substring (cIndex);
      totIndex += cIndex;
    }
    totIndex--;
    return unlockCode.substring (0, totIndex);
  }
  private boolean testUnlockCode (String unlockCode,
                                  String featureCode,
                                  String name) {
    StringBuffer matchbuf = new StringBuffer ();
    String decodeString =
      getDecodeString (unlockCode);
    int index =
      decodeString.lastIndexOf (',');
    // The fifth field selects the order in which the four machine and feature values must appear
    // before it.
    String decode =
      decodeString.substring (index + 1);
    if (decode.equals ("1")) {
      matchbuf.append (CPUs)
        .append (",")
        .append (siteCode)
        .append (",")
        .append (featureCode)
        .append (",")
        .append (name)
        .append (",")
        .append (decode);
    }
    else if (decode.equals ("2")) {
      matchbuf.append (CPUs)
        .append (",")
        .append (featureCode)
        .append (",")
        .append (siteCode)
        .append (",")
        .append (name)
        .append (",")
        .append (decode);
    }
    else if (decode.equals ("8")) {
      matchbuf.append (siteCode)
        .append (",")
        .append (CPUs)
        .append (",")
        .append (featureCode)
        .append (",")
        .append (name)
        .append (",")
        .append (decode);
    }
    else if (decode.equals ("4")) {
      matchbuf.append (siteCode)
        .append (",")
        .append (featureCode)
        .append (",")
        .append (CPUs)
        .append (",")
        .append (name)
        .append (",")
        .append (decode);
    }
    else if (decode.equals ("16")) {
      matchbuf.append (featureCode)
        .append (",")
        .append (siteCode)
        .append (",")
        .append (CPUs)
        .append (",")
        .append (name)
        .append (",")
        .append (decode);
    }
    else if (decode.equals ("32")) {
      matchbuf.append (featureCode)
        .append (",")
        .append (CPUs)
        .append (",")
        .append (siteCode)
        .append (",")
        .append (name)
        .append (",")
        .append (decode);
    }
    // A fifth field other than 1, 2, 4, 8, 16 or 32 leaves matchbuf empty. Because decodeString
    // always contains commas, the comparison then returns false.
    if (decodeString.equals (matchbuf.toString ())) {
      return true;
    }
    else {
      return false;
    }
  }
}
