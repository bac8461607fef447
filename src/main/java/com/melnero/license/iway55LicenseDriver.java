/*
 * Validates the FEATURE nodes of an XML license under a driver node and decides which features and
 * components are licensed. process makes three passes. First it checks each node's shape and
 * collects names and encrypted unlock codes into a sorted set. Then validateCore uses that set to
 * check, or on first use create, the IWCORE install stamp and a DAR27 checksum node. Last, it
 * decrypts each ordinary feature's unlock code, matches it against the CPU and site values given
 * to the constructor, and works out days left. Results build up in instance sets and maps read
 * through the getters, so these are filled only after process runs.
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

public class iway55LicenseDriver implements ILicenseDriver {

  /**
   * Only stores its arguments; all checking happens in process. view selects the read-only report
   * path in process, and stream makes a first-time stamp hand back the rewritten XML instead of
   * writing it to the licenseString path. A null view or stream Boolean throws
   * NullPointerException when unboxed into the boolean fields.
   */
  public iway55LicenseDriver(XmlDocument licenseDoc,
                             INode rootNode,
                             INode driverNode,
                             String encryptedID,
                             String licenseString,
                             String localID,
                             String CPUs,
                             String siteCode,
                             Boolean view,
                             Boolean stream)
  {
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
   *
   * Returns the full ID for this iWay adapter
   * Note: the full ID is decoded
   *
   */
  public String getEID() {
    // Null until process has decrypted encryptedID.
    return LicenseID;
  }

  private String localID = null;

  private INode rootNode = null;

  private INode driverNode = null;

  private boolean processOff = false;

  /**
   * Used both in error messages and as the file path that validateCore overwrites when it stamps a
   * license for the first time in non-stream mode.
   */
  private String licenseString = "uninitialized";

  /** encrypted license ID */

  private String encryptedID = null;

  private boolean stream = false;
  private boolean view = false;
  /**
   * Set only by validateCore on a first stamp in stream mode, and returned by process; otherwise
   * it stays null.
   */
  private String license_out_stream = null;

  /**
   * Decoded/decrypted versions
   */
  private String LicenseID = null;
  private String CPUs = null;
  private String siteCode = null;
  private XmlDocument licenseDoc = null;

  /**
   * Install time in milliseconds, set by validateCore from the stamp or the current clock;
   * checkExpired measures trial periods from it, so validateCore must run first.
   */
  private long installed = (long) 0;

  private boolean noTrace = true;
  private String nullString = "";


  /**
   * Internal adapter errors
   */
  private Set errors = new TreeSet();

  /**
   * Substitution parameters for license exceptions
   */
  private Object[] subParms = new String[2];

  /**
   *  Keeps track of all component names in the license file
   */
  private Set knownComponents = new TreeSet();

  /**
   *  Keeps track of licensed component names
   */
  private Set authorizedComponents = new TreeSet();

  /**
   *
   *  Keeps track of licensed Feature codes
   *
   *
   */
  private Set licensedFeatures = new TreeSet();

  /**
   * Keeps track of ALL feature codes in these
   * iway license files
   */
  private Map allFeatures = new TreeMap();

  /**
   *  Map of features and expiration dates
   */
  private Map expDates = new TreeMap();

  /** driver name expected in the unlock codes */
  private String myDriver = "iWay";
  /**
   * Static, so a four-comma code seen by any instance sets it for every instance; nothing shown
   * resets it to false. While set, getExpirationPeriod and testUnlockCode read unlock codes in the
   * four-comma form.
   */
  private static boolean fourCommaVersion = false;

  public String myDriver() {
  	return myDriver;
  }

  public void turnProcessOff() {
    processOff = true;
  }


/****************************************************************************

                              process

  ****************************************************************************/


  public String process() throws LicenseException
  {
    // Children are walked through getRightNode sibling links, and each one must be a FEATURE
    // element or the whole file is rejected with code 5.
    INode xmlnode = driverNode.getFirstChildNode();

    SortedSet sortedFeatureNames = new TreeSet();
    INode coreNode = null;

    // loop 1
    while (xmlnode != null)
    {
      if (xmlnode == null || !xmlnode.getName().equals("FEATURE"))
      {
        subParms[0] = "5";
        errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      String tempName = xmlnode.getAttribute("NAME");
      if (tempName == null || tempName.trim().length() == 0)
      {
        subParms[0] = "6";
        errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      tempName = tempName.trim();

      String encUnlockCode = xmlnode.getAttribute("UNLOCK");
      // Every unlock attribute, including the one on IWCORE, must carry the ENCR( prefix before
      // anything is decrypted.
      if (encUnlockCode == null || encUnlockCode.trim().length() == 0 || !encUnlockCode.startsWith("ENCR("))
      {
        subParms[0] = "10";
        errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      // IWCORE's unlock holds the install stamp, not a feature grant, so the node is only
      // remembered here for validateCore. DAR27's unlock holds the stored checksum, so it is not
      // parsed as a feature either.
      if (tempName.equals("IWCORE"))
      {
        coreNode = xmlnode;
      }
      else if (!tempName.equals("DAR27")) {
        // a decoded unlock code must:
        //  - have six, four comma delimiters

        String unlockCode = XDCrypto.crypto(false, encUnlockCode);
        // StringTokenizer counts tokens, so six commas means seven tokens. A code that fails this
        // check but has exactly four commas is accepted and switches the class into four-comma
        // mode. Any other shape is rejected with code 12.
        if (!checkForCommas(unlockCode, 6)) {
          if (!checkForCommas(unlockCode, 4)) {
            subParms[0] = "12";
            errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
            throw new LicenseException("ex.license.fileinvalid", subParms);
          } else
            fourCommaVersion = true;
        }

        // and the sixth token must be our driver

        if (!fourCommaVersion) {
          // For "4,S,F,N,1,iWay,30", getDriver returns the sixth token "iWay", which must equal
          // myDriver.
          String driver = getDriver(unlockCode);
          if (!driver.equals(myDriver))
          {
            subParms[0] = "13";
            errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
            throw new LicenseException("ex.license.fileinvalid", subParms);
          }
        }
        // The encrypted code goes into the set along with the name, so the checksum in
        // validateCore changes if any unlock code is edited.
        sortedFeatureNames.add(encUnlockCode);
      }
      // Every node's name is added, IWCORE and DAR27 included. This is why validateCore's own add
      // of DAR27 fails when the file already has a DAR27 node.
      sortedFeatureNames.add(tempName);
      xmlnode = xmlnode.getRightNode();
    }

    // loop 2 -- save base crc , we will compare with that in Darius node

    if (coreNode == null)
    {
      // A file with no IWCORE node has no install stamp to validate.
      subParms[0] = "7";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    boolean stamped = true;

    // In view mode the core is validated only when stamped returns true. In initialize mode
    // validateCore always runs and may stamp and rewrite the license.
    if (view)
      {
        stamped = stamped(coreNode);
        if (stamped)
         {
          try {
            validateCore(coreNode, rootNode, driverNode, sortedFeatureNames, licenseString);
          } catch (LicenseException le) {
            throw(le);
          }
        }
      }
      else
      {
        try {
          validateCore(coreNode, rootNode, driverNode, sortedFeatureNames, licenseString);
        } catch (LicenseException le) {
            throw(le);
          }
      }

      if (view && stamped)
        errors.add("file " + licenseString + " has been timestamped");

      /**
       * Decrypt the license ID
       */
      LicenseID = XDCrypto.crypto(false, encryptedID);

      // loop 3 -- if validated, do the deciphering

      xmlnode = driverNode.getFirstChildNode();

      // Loop 3 starts again from the first child, which may now be the DAR27 node that
      // validateCore attached.
      while (xmlnode != null)
      {
        String name = xmlnode.getAttribute("NAME");
        // NAME is known to be present from loop 1, and the DAR27 node built by validateCore sets
        // it too.
        name = name.trim();

        String featureCode = xmlnode.getAttribute("CODE");
        // CODE and DESCRIPTION are required on every node, IWCORE and DAR27 included; a first
        // stamp sets both on those two.
        if (featureCode == null || featureCode.trim().length() == 0)
        {
          subParms[0] = "8";
          errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
          throw new LicenseException("ex.license.fileinvalid", subParms);
        }
        featureCode = featureCode.trim();

        String description = xmlnode.getAttribute("DESCRIPTION");
        if (description == null || description.trim().length() == 0)
        {
          subParms[0] = "9";
          errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
          throw new LicenseException("ex.license.fileinvalid", subParms);
        }

        if (!name.equals("IWCORE") && !name.equals("DAR27"))
         {
          knownComponents.add(name);
          // map off feature code and description

          String result = (String) allFeatures.put(featureCode, description);

          // internal node unlock code passed is encrypted; decrypt it

          String encUnlockCode = xmlnode.getAttribute("UNLOCK");

          String unlockCode = XDCrypto.crypto(false, encUnlockCode);

          Integer daysLeft = new Integer(0);
          // True only when the decoded code matches the CPU, site, feature and name values
          // exactly. This grant does not depend on days left.
          boolean licensed = testUnlockCode(unlockCode, featureCode, name);

          if (view) // this is view case
          {
            // In view mode errors serves as a report log. Because it is a set, identical lines
            // from several features collapse into one.
            errors.add("file " + licenseString + " has an internal ID of " + LicenseID);
            if (stamped) {
              try {
                // With a stamp, the value stored is the days remaining from the install time;
                // without one, it is the raw period token from the unlock code.
                daysLeft = checkExpired(unlockCode, licenseString);
              } catch (LicenseException le) {
                errors.add(le.toString());
                throw(le);
              }

              expDates.put(featureCode, daysLeft.toString());
            }
            else
              expDates.put(featureCode, getExpirationPeriod(unlockCode));

            if (licensed) {
              licensedFeatures.add(featureCode);
              errors.add("file " + licenseString + " has a licensed feature code of " + featureCode);
              authorizedComponents.add(name);
            }
          }
          else // this is initialize case
          {

            boolean validID = false;
            // The ID check passes when no localID was given, or when the decrypted ID equals
            // localID, SUPERUSER or SITE. For example, localID "A" with LicenseID "B" is invalid,
            // and any licensed feature then fails with code 36.
            if (localID != null &&
                !LicenseID.equals(localID) &&
                !LicenseID.equals("SUPERUSER") &&
                !LicenseID.equals("SITE") )
              validID = false;
            else
              validID = true;

            if (licensed && !validID) {
              subParms[0] = "36";
              errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
              throw new LicenseException("ex.license.invalidID", subParms);
            }

            try {
              // Runs even for licensed features, so a period token that is not a number or a clock
              // set before the install time still rejects the file.
              daysLeft = checkExpired(unlockCode,licenseString);
            } catch (LicenseException le){
              throw(le);
            }

            // "-1" marks a feature that is licensed outright; otherwise the map holds the trial
            // days left, which can be 0.
            if (licensed)
              expDates.put(featureCode, "-1");
            else
              expDates.put(featureCode, daysLeft.toString());

            // A feature counts as authorized if it is licensed outright or its trial has at least
            // one day left, so an expired trial with daysLeft 0 is left out.
            if (licensed || daysLeft.intValue() > 0) {
              licensedFeatures.add(featureCode);
              authorizedComponents.add(name);
            }
          } //else
        }  // end if not a CORE or DARIUS component
        xmlnode = xmlnode.getRightNode();
      }  // while feature nodes exist

      String[] b = new String[licensedFeatures.size()];
      String[] licfeat = (String[])licensedFeatures.toArray(b);

      // Non-null only when this call stamped the license for the first time in stream mode.
      return license_out_stream;

  } // end of process method


  /**
   * Getter for internal adapter errors
   */
  public Set getErrors() {
    return errors;
  }

  /**
   * Cleardown of these errors.
   */
  public void clearErrors() {
    errors.clear();
  }

  /**
   * Return array of Feature codes in license package
   */
  public String[] getFeatures() {
    Set featureSet = allFeatures.keySet();
    String [] a = new String[featureSet.size()];
    return (String[]) featureSet.toArray(a);
  }

  /**
   * Return map of expiration dates for all features
   */
  public Map getExpDates() {
    return expDates;
  }

  /**
   * Return map of descriptions for all features
   */
  public Map getFullDescriptions() {
    return allFeatures;
  }

  /**
   * Return map of features in license package
   */
  public Map getAllFeatures() {
    return allFeatures;
  }
  /**
   * Return array of licensed Feature codes in license package
   */
  public String[] getLicensedFeatures() {
    String [] a = new String[licensedFeatures.size()];
    return (String[]) licensedFeatures.toArray(a);
  }

  /*****************************************************************************

                      getAuthorizedComponents

      ****************************************************************************/

  public String[] getAuthorizedComponents() {
    String [] a = new String[authorizedComponents.size()];
    return (String[]) authorizedComponents.toArray(a);
  }

  public String[] getKnownComponents() {
    String [] a = new String[knownComponents.size()];
    return (String[]) knownComponents.toArray(a);
  }

  public String licenseString() {
    return licenseString;
  }

  /*****************************************************************************

                  C h e c k   Expired

  ****************************************************************************/

  private Integer checkExpired(String unlockCode, String licenseString)  throws LicenseException
  {
    Integer daysLeft = new Integer(0);
    // The period token is parsed as a whole number of days. Anything that Integer cannot parse is
    // rejected with code 14.
    String expPeriod = getExpirationPeriod(unlockCode);
    int trialDays;
    try {
      trialDays = new Integer(expPeriod).intValue();
    } catch (NumberFormatException e) {
      subParms[0] = "14";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }
    long now = System.currentTimeMillis();
    // The multiplier is a long, so a large day count does not overflow int arithmetic. For
    // example, 30 days gives 30 * 86,400,000 = 2,592,000,000 ms.
    long trial_period = trialDays * 24L*60L*60L*1000L;

    // A current clock earlier than the recorded install time is rejected with code 40, so winding
    // the clock back does not lengthen a trial.
    if (now < installed)
    {
      subParms[0] = "40";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has system time that does not match");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }
    long expire = installed + trial_period;

    if (now < expire )
    {
      // Rounds partial days up. If 1.5 days (129,600,000 ms) remain, this gives 129,600,000 /
      // 86,400,000 = 1, plus 1 = 2. Once expire is reached, daysLeft stays 0.
      long sf = (( expire - now) / 86400000L) + 1L;
      Long sofar = new Long(sf);
      daysLeft = new Integer(sofar.intValue());
      Date expDate = new Date(installed);
    }

    return daysLeft;
  }

  /*****************************************************************************

                        V A L I D A T E   C O R E

  ****************************************************************************/

  private void validateCore(
      INode dateNode,
      INode treeRoot,
      INode driverNode,
      SortedSet names,
      String licenseString)
  throws LicenseException
  {
    boolean firstTime = false;
    String encInstallDate = dateNode.getAttribute("UNLOCK");
    String installDate = XDCrypto.crypto(false, encInstallDate);

    // The decrypted IWCORE unlock must match the unlock-code pattern built from feature code
    // "00000000" and name "IWCORE"; otherwise the file is rejected with code 21.
    if (testUnlockCode(installDate, "00000000", "IWCORE"))
      firstTime = true;
    else
    {
       subParms[0] = "21";
       errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
       throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    if (firstTime)
    {
      try
      {
        // TreeSet.add returns false when the name is already present, so a file that already has a
        // DAR27 node is rejected with code 22 on this path.
        if (!names.add("DAR27"))
        {
          subParms[0] = "22";
          errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
          throw new LicenseException("ex.license.fileinvalid", subParms);
        }
      }
      catch (Exception e)
      {
        errors.add("License File Exception " + e);
        throw new LicenseException("ex.license.fileinvalid", e);
      }
    }

    /**
     * Compute the CRC of the sorted feature names
     */
    String []  stringNames = (String[])(names.toArray(new String[0]));
    // The set is sorted, so the names and codes are joined in natural String order with no
    // separator; {"A","B"} gives "AB". The capacity is only an initial hint.
    StringBuffer bigList = new StringBuffer(4 * stringNames.length);
    for (int i = 0; i < stringNames.length; i++) {
        bigList = bigList.append(stringNames[i]);
    }
    // getBytes uses the platform default charset, so the checksum depends on it for any non-ASCII
    // names.
    Integer crc = new Integer(CRC.crc32(bigList.toString().getBytes()));
    if (!firstTime)
    {
      // The decrypted stamp is read as a millisecond count. Surrounding whitespace is trimmed, but
      // any other text throws NumberFormatException.
      installed = Long.parseLong(installDate.trim());

      // Looks for the node whose CODE is DSDF. Every node scanned before it must have a CODE, or
      // the file is rejected with code 8.
      INode dariusNode = driverNode.getFirstChildNode();

      while (dariusNode != null)
      {
        String code = dariusNode.getAttribute("CODE");
        if (code == null || code.trim().length() == 0)
        {
          subParms[0] = "8";
          errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
          throw new LicenseException("ex.license.fileinvalid", subParms);
        }
        if (code.equals("DSDF"))
          break;
        dariusNode = dariusNode.getRightNode();
      }

      if (dariusNode == null)
      {
        subParms[0] = "23";
        errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }

      String unlock = dariusNode.getAttribute("UNLOCK");

      String crcString = XDCrypto.crypto(false, unlock);

      // The decrypted stored checksum must parse as an int and equal the one just computed; any
      // edit to the names or unlock codes gives code 25.
      Integer crcStored = new Integer(crcString);
      if (crcStored.intValue() != crc.intValue())
      {
        subParms[0] = "25";
        errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File has been corrupted and must be replaced");
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      else
      {
        return;
      }
    }
    else
    {
      /**
          *  Stamp the install date and add a Darius node holding the CRC
          */

         installed = System.currentTimeMillis();

         // The current time is encrypted into IWCORE's unlock, and CODE and DESCRIPTION are filled
         // in so that loop 3 in process accepts the node.
         String NewDate = String.valueOf(installed);
         dateNode.setAttribute("UNLOCK" , XDCrypto.crypto(true, NewDate));
         dateNode.setAttribute("DESCRIPTION" , "IWCORE SERVICES");
         dateNode.setAttribute("CODE" , "IW7C");

         // The new DAR27 node carries the checksum of the set that now includes DAR27 itself, and
         // loop 1 adds the DAR27 name again on a later run, so both sides match.
         INode darNode = licenseDoc.createNode("FEATURE");
         darNode.setAttribute("CODE" , "DSDF");
         darNode.setAttribute("DESCRIPTION" , "DARIUS ADAPTER");
         darNode.setAttribute("NAME" , "DAR27");
         darNode.setAttribute("UNLOCK" , XDCrypto.crypto(true, crc.toString()));

         // The node is attached through setFirstChildNode, before the XML is flattened, so it
         // appears in both the streamed and the written output.
         driverNode.setFirstChildNode(darNode);

         String flattenedLicenseFile = licenseDoc.getRootXML();

         // In stream mode nothing is written to disk; the caller gets the XML through the return
         // value of process.
         if (stream)
         {
          license_out_stream = flattenedLicenseFile;
         }
         else
         {
           PrintWriter writer = null;
           File licenseFile = new File(licenseString);
           try {
      			// The file at licenseString is overwritten and encoded as UTF-8 to match the
      			// declaration written first.
      			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(licenseFile), "UTF8"));
             if (writer == null)
             {
               errors.add("license file exception : could not write out file to " + licenseString);
               throw new LicenseException("ex.license.fileioerror");
             }

      			writer.println( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );

      			writer.print( flattenedLicenseFile );
      			writer.flush();
      			} catch ( IOException ioe ) {
                       // On a write failure subParms[0] carries the path text instead of a numeric
                       // code.
                       subParms[0] = " access denied to " + licenseString;
                       errors.add(subParms[0]);
                       throw new LicenseException("ex.license.fileioerror", subParms);
      			} finally {
      				// The writer is closed in finally, whether or not the write succeeded.
      				if ( writer != null )
      					writer.close();
                 }
         }
         return;
    }
  }

  /****************************************************************************

                          g e t E x p i r a t i o n P e r i o d

  *****************************************************************************/

  private String getExpirationPeriod(String unlockCode ) {
    // In four-comma mode there is no period token, so every feature gets a fixed 30-day period.
    if (fourCommaVersion)
      return "30";
    String tempString = new String(unlockCode);
    // skip first 6 commas to reach the 7th token
    for (int i = 0; i < 6; i++) {
      int cIndex = tempString.indexOf(',');
      tempString = tempString.substring(cIndex+1);
    }
    // now there may be another comma, we want just those antecedent to it
    int cIndex = tempString.indexOf(',');
    if (cIndex != -1) {
      tempString = tempString.substring(0,cIndex);
    }
    return tempString;
  }

  /****************************************************************************

                          g e t D r i v e r

  *****************************************************************************/

  private String getDriver(String unlockCode ) {
    // For "4,S,F,N,1,iWay,30", five skips leave "iWay,30", and cutting at the next comma gives
    // "iWay".
    String tempString = new String(unlockCode);
    // skip first 5  commas to reach 6th
    for (int i = 0; i < 5; i++) {
      int cIndex = tempString.indexOf(',');
      tempString = tempString.substring(cIndex+1);
    }
    int cIndex = tempString.indexOf(',');
    if (cIndex != -1) {
      tempString = tempString.substring(0,cIndex);
    }
    return tempString;
  }

  /****************************************************************************

                          g e t D e c o d e S t r i n g

  *****************************************************************************/

  private String getDecodeString(String unlockCode ) {
    // Returns the first five tokens with their commas. For "4,S,F,N,1,iWay,30" each skip adds 2 to
    // totIndex, giving 10; the decrement drops the fifth comma, so substring(0,9) is "4,S,F,N,1".
    int totIndex = 0;
    String tempString = new String(unlockCode);
    // skip first 5  commas to reach 6th
    for (int i = 0; i < 5; i++) {
      int cIndex = tempString.indexOf(',') + 1;
      tempString = tempString.substring(cIndex);
      totIndex += cIndex;
    }
    totIndex--;
    return unlockCode.substring(0,totIndex);
  }

  /****************************************************************************

                        s t a m p e d

  *****************************************************************************/

  private boolean stamped(INode dateNode) throws LicenseException {
    // Returns false when the IWCORE unlock passes the same pattern check that validateCore uses;
    // any other value is recorded as code 21 and throws.
    boolean stamped = true;
    String encInstallDate = dateNode.getAttribute("UNLOCK");
    String installDate = XDCrypto.crypto(false, encInstallDate);

    if (testUnlockCode(installDate, "00000000", "IWCORE")) {
      stamped = false;
    }
    else
    {
      subParms[0] = "21";
      errors.add("License File Invalid(error code " + subParms[0] + ")" + "<BR> License File " + licenseString + " has been corrupted and must be replaced");
      throw new LicenseException("ex.license.fileinvalid", subParms);
    }

    return stamped;
  }
  
  /****************************************************************************
  
          c h e c k F o r C o m m a s
  
    *****************************************************************************/
  
    private boolean checkForCommas(String unlockCode, int howMany ) {
      boolean rc = false;
      // StringTokenizer skips empty tokens, so "a,,b" counts as 2 tokens, not 3.
      StringTokenizer st = new StringTokenizer(unlockCode, ",");
  
      if(st.countTokens() == howMany + 1)
        rc = true;
      return rc;
  }
    
  /****************************************************************************

                          t e s t U n l o c k C o d e

  *****************************************************************************/

  private boolean testUnlockCode(String unlockCode, String featureCode, String name)
  {
    String decodeString;
    if (fourCommaVersion)
      decodeString = unlockCode;
    else
      decodeString = getDecodeString(unlockCode);
    // The selector is the text after the last comma of the decode part; in "4,S,F,N,1" it is "1".
    int i = decodeString.lastIndexOf(',');
    String decode = decodeString.substring(i+1);
    StringBuffer matchbuf = new StringBuffer();
    // Each selector fixes the order of the CPU, site and feature values. With CPUs "4", site "S",
    // feature "F" and name "N", selector "1" builds "4,S,F,N,1", which matches. Any other selector
    // leaves matchbuf empty.
    if(decode.equals("1"))
      matchbuf.append(CPUs).append(",").append (siteCode).append(",").append (featureCode).append(",") .append (name).append(",") .append (decode);
    else if(decode.equals("2"))
      matchbuf.append(CPUs).append(",").append(featureCode).append(",").append (siteCode).append(",") .append (name).append(",") .append (decode);
    else if(decode.equals("8"))
      matchbuf.append(siteCode).append(",").append (CPUs).append(",") .append (featureCode).append(",").append (name).append(",").append (decode);
    else if(decode.equals("4"))
      matchbuf.append(siteCode).append(",").append (featureCode).append(",").append (CPUs).append(",") .append (name).append(",").append (decode);
    else if(decode.equals("16"))
      matchbuf.append(featureCode).append(",").append (siteCode).append(",") .append (CPUs).append(",") .append (name).append(",").append (decode);
    else if(decode.equals("32"))
      matchbuf.append(featureCode).append(",").append (CPUs).append(",") .append (siteCode).append(",") .append (name).append(",") .append(decode);
    if(decodeString.equals(matchbuf.toString()))
      return true;
    return false;
  }
}
