package com.melnero.license;

import com.cydetia.common.INode;
import com.melnero.idom.XmlDocument;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The iwayLicenseStore class reads a license, instantiates the iWay License Driver
 * named for it and stores results of processing the license.
 */

public class iwayLicenseStore
{
   /**
    * Sorted set with duplicates dropped. Entries build up across calls to process() until
    * clearErrors() is called, and the set also holds informational text in view mode.
    */
   private Set errors = new TreeSet();
   /**
    * Shared by every throw below: index 0 holds an error code or short text, index 1 the message.
    * Index 1 keeps its value from an earlier error unless it is overwritten.
    */
   private Object[] subParms = new String[2];
   private Set knownComponents = new TreeSet();
   private Set authorizedComponents = new TreeSet();
   private Set licensedFeatures = new TreeSet();
   private Map allFeatures = new TreeMap();
   private Map expDates = new TreeMap();
   private ILicenseDriver driverInstance = null;
   private boolean failed = false;
   private boolean view = false;
   private XmlDocument licenseDoc = null;
   private String localID = null;
   private InputStream license_in_stream = null;
   private boolean processOff = false;
   private String licenseString = "uninitialized";
   private String installString = "uninitialized";
   private String license_out_stream = null;
   /**
    * Used to determine if the license was successfully processed.  If a true is returned
    * one or more errors occurred during the processing.
    *
    * @return boolean
    */
   public boolean failed() { return(failed);}
   private String LicenseID = null;
   private String CPUs = null;
   private String siteCode = null;
   private String defaultDriver = null;
   private long installed = 0;
   private boolean validID = false;
   private boolean noTrace = true;
   private String version = null;
   private String nullString = "";

/**
 * Makes process() return without reading the license.
 */

   public void turnProcessOff()
   {
     processOff = true;
   }   
/**
 * Constructor for the iwayLicenseStore class
 *
 * @param   license_in_stream	InputStream containing encrypted license XML
 * @param        licenseString A text string to identify the license input stream
 * @param        localID The encrypted string provided during the install license process and must match
 * the ID entered at runtime.
 * @param        defaultDriver The name of the driver type to instantiate; e.g. wbm, wsc, wf
 * @param        view Set to true when the program is run for the view command.
 */

   public iwayLicenseStore(InputStream license_in_stream, String licenseString, String localID, String defaultDriver, boolean view)
   {
     super();
     this.localID = localID;
     this.licenseString = licenseString;
     this.defaultDriver = defaultDriver;
     this.license_in_stream = license_in_stream;
     this.view = view;
  }

/**
 * Read the license file and instantiate the license driver.  Follow this operation
 * with a call to method failed().  If it returns true, do not produce iway products.
 *
 * @return the result of the driver's processing, or null when processing is turned off
 * @throws LicenseException   if the license cannot be read or is invalid
 */

   public String process() throws LicenseException
   {
     // Returns before anything is read or reset, so the results of an earlier run stay in place.
     if(processOff)
      return null;
     // Clears the per-run collections so that a second process() starts fresh. The errors set and
     // the failed flag are not reset here; failed is never set back to false.
     knownComponents.clear();
     authorizedComponents.clear();
     allFeatures.clear();
     licensedFeatures.clear();
     expDates.clear();
     try
      {
        // The stream is closed on both the parse-failure path and the success path.
        licenseDoc = new XmlDocument(license_in_stream);
      }
      catch (Exception e) {
        failed = true;
        try
         {
           // Closes the stream before throwing. If the close itself fails, the close error is
           // reported instead of the parse error.
           license_in_stream.close();
         }
         catch (IOException ioe)
         {
           subParms[0] = "failure to close" + licenseString;
           errors.add(subParms[0]);
           throw new LicenseException("ex.license.fileioerror", subParms);
         }
        subParms[0] = " failure to parse " + licenseString;
        errors.add(subParms[0]);
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      try
      {
        license_in_stream.close();
      }
      catch (IOException ioe)
      {
        failed = true;
        subParms[0] = " -- failure to close" + licenseString;
        errors.add(subParms[0]);
        throw new LicenseException("ex.license.fileioerror", subParms);
      }
      INode root = licenseDoc.getRootTree();
      // The empty branch means the root is accepted. Anything other than a LICENSES root gives
      // error code 2.
      if(root != null && root.getName().equals("LICENSES")) {
      }
      else {
        failed = true;
        // Error codes: 2 for a bad root, 3 for a missing CPU, SITECODE or ID, and 4 for a missing
        // driver or version.
        subParms[0] = "2";
         subParms[1] = "License File Invalid(error code " + subParms[0] + ")" +
            "<BR> License File " + licenseString +
            " has been corrupted and must be replaced";
        errors.add(subParms[1]);
         throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      CPUs = root.getAttribute("CPU");
      siteCode = root.getAttribute("SITECODE");
      // A value that is empty or only whitespace counts as missing.
      if(CPUs == null || siteCode == null || CPUs.trim().length() == 0 || siteCode.trim().length() == 0) {
        failed = true;
        subParms[0] = "3";
        subParms[1] = "License File Invalid(error code " + subParms[0] + ")" +
            "<BR> License File " + licenseString +
            " has been corrupted and must be replaced";
        errors.add(subParms[1]);
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      String EncryptedID = root.getAttribute("ID");
      // The ID must start with ENCR(. It is passed to the driver as it stands, without being
      // decoded here.
      if(EncryptedID == null || EncryptedID.trim().length() == 0 ||
                             !EncryptedID.startsWith("ENCR(")) {
        failed = true;
        subParms[0] = "3";
        subParms[1] = "License File Invalid(error code " + subParms[0] + ")" +
            "<BR> License File " + licenseString +
            " has been corrupted and must be replaced";
        errors.add(subParms[1]);
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      // Finds the first DRIVER sibling whose NAME equals defaultDriver, ignoring case. Other
      // elements and other drivers are skipped. A null defaultDriver matches nothing.
      INode driverNode = root.getFirstChildNode();
      while (driverNode != null) {
        if(!driverNode.getName().equals("DRIVER")) {
          driverNode = driverNode.getRightNode();
        }
        else {
           String attribute = driverNode.getAttribute("NAME");
           if(attribute != null && attribute.equalsIgnoreCase(defaultDriver)) break;
           else {
             driverNode = driverNode.getRightNode();
           }
        }
      }
      if(driverNode == null) {
        failed = true;
        subParms[0] = "4";
        subParms[1] = "License File Invalid(error code " + subParms[0] + ")" +
            "<BR> License File " + licenseString +
            " has been corrupted and must be replaced";
        errors.add(subParms[1]);
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      version = driverNode.getAttribute("VERSION");
      if(version == null) {
        failed = true;
        subParms[0] = "4";
        subParms[1] = "License File Invalid(error code " + subParms[0] + ")" +
            "<BR> License File " + licenseString +
            " has been corrupted and must be replaced";
        errors.add(subParms[1]);
        throw new LicenseException("ex.license.fileinvalid", subParms);
      }
      // In view mode the version note is added to errors, so that set is not limited to failures.
      if (view ) errors.add("file " + licenseString + " has an version of " +
                                  version);
      // Removes the dots from the version, e.g. "5.5.1" becomes "551".
      StringBuffer tmpBuf = new StringBuffer();
      StringTokenizer vst = new StringTokenizer(version, ".");
      while(vst.hasMoreTokens()) {
        String s = vst.nextToken();
        tmpBuf.append(s);
      }
      version = tmpBuf.toString();
     // For example, driver "WBM" with version "55" gives com.melnero.license.wbm55LicenseDriver.
     // The driver name and version must match a class name exactly.
     String driverClassString = "com.melnero.license." +
        defaultDriver.toLowerCase() + version + "LicenseDriver";
      try {
        driverInstance = null;
        Class driverClass = Class.forName(driverClassString);
        // The driver needs a constructor with exactly these ten types, in this order. The flags
        // are Boolean wrappers, so a constructor taking primitive boolean would not be found.
        Class[] params = new Class[10];
        params[0] = XmlDocument.class;
        params[1] = INode.class;
        params[2] = INode.class;
        params[3] = String.class;
        params[4] = String.class;
        params[5] = String.class;
        params[6] = String.class;
        params[7] = String.class;
        params[8] = Boolean.class;
        params[9] = Boolean.class;
        Constructor driverConstructor = driverClass.getDeclaredConstructor(params);
        // The stream flag is true only when licenseString is "stream input", ignoring case.
        boolean stream = licenseString.equalsIgnoreCase("stream input");
        Object[] parms = new Object[10];
        parms[0] = licenseDoc;
        parms[1] = root;
        parms[2] = driverNode;
        parms[3] = EncryptedID;
        parms[4] = licenseString;
        parms[5] = localID;
        parms[6] = CPUs;
        parms[7] = siteCode;
        parms[8] = new Boolean(view);
        parms[9] = new Boolean(stream);
        driverInstance = (ILicenseDriver) driverConstructor.newInstance(parms);
      }
      catch (IllegalAccessException e) {
         // Reflection failures are thrown as unchecked RuntimeException, not LicenseException, and
         // they leave failed unchanged.
         String e1 = "error trying to instantiate license object: " +
         driverClassString;
         errors.add(e1 + e.toString());
         throw new RuntimeException(e1 + " " + e.toString());
      }
      catch (InvocationTargetException e) {
         String e1 = "error trying to instantiate license object: " +
         driverClassString;
         errors.add(e1.toString());
         throw new RuntimeException(e1 + " " + e.toString());
      }
      catch (NoSuchMethodException e) {
         String e1 = "error trying to instantiate license object: " +
         driverClassString;
         errors.add(e1 + e.toString());
         throw new RuntimeException(e1 + " " + e);
      }
      catch (ClassNotFoundException e) {
         String e1 = "error trying to instantiate license object: " +
         driverClassString;
         errors.add(e1 + e.toString());
         throw new RuntimeException(e1  + " " +  e.toString());
      }
      catch (InstantiationException e) {
         String e1 = "error trying to instantiate license object: " +
         driverClassString;
         errors.add(e1 + e.toString());
         throw new RuntimeException(e1 + " " + e.toString());
      }
      catch (Exception e) {
        subParms[0] = e.toString();
         errors.add(subParms[1] + e.toString());
         throw new LicenseException("ex.license.fileioerror", subParms);
      }
     String retString = null;
     // A driver failure is caught here: failed is set and null is returned. The driver's ID and
     // errors are still collected below.
     try { retString = driverInstance.process(); }
     catch (Exception e ){
       failed = true;
      }
     LicenseID = driverInstance.getEID();
     Set driverErrors = driverInstance.getErrors();
     String[] licenseErrors = new String[driverErrors.size()];
     // Every driver error must be a String, or toArray throws ArrayStoreException. Copying them
     // into the TreeSet drops duplicates.
     licenseErrors = (String[])driverErrors.toArray(licenseErrors);
     for(int i=0;i<licenseErrors.length;i++) errors.add(licenseErrors[i]);
     return retString;
   }
/**
   * get the site code from the license
   *
   * @return        String - site code
   */

   public String getSiteCode() {
     // After any failure, getters return the empty string in place of the parsed values.
     if(failed) return nullString;
     else return siteCode;
   }

/**
   * get the licensed CPUs from the license
   *
   * @return        String - licensed CPUs
   */

   public String getLicensedCPUs() {
     if(failed) return nullString;
     else return CPUs;
   }

/**
   * get the encrypted site id from the driver class
   *
   * @return        String - ID code
   */

   public String getID() {
     if(failed) return nullString;
     else return LicenseID;
   }

   /**
    * get the features from the Driver class
    *
    *
    * @return        String array - one element for each Node name
    */

   public String[] getFeatures() {
     if(failed) {
        // On failure the result is a one-element array holding "", not an empty array, so callers
        // see length 1.
        String[] a = new String[1];
        a[0] = nullString;
        return a;
     }
     // driverInstance is still null if process() was not run or was turned off. That case is
     // recorded and then thrown.
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getFeatures();
   }

   /**
    * get the Iway driver version with the dots removed
    *
    *
    * @return        String version
    */

   public String getVersion() {
     if(failed) {
        return nullString;
     }
     else return version;
   }
   /**
    * get the expiration dates from the Driver class
    *
    *
    * @return        Map expDates
    */

   public Map getExpDates() {
     if(failed) {
        // Each call returns a new empty map on failure.
        Map nullMap = new TreeMap();
        nullMap.clear();
        return nullMap;
     }
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getExpDates();
   }
   /**
    * get the Full Descriptions from the Driver class
    *
    *
    * @return        Map fullDescrptions
    */

   public Map getFullDescriptions() {
     if(failed) {
        Map nullMap = new TreeMap();
        nullMap.clear();
        return nullMap;
     }
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getFullDescriptions();
   }

   /**
    * get the full license set from the Driver class
    *
    *
    * @return        Map of all features
    */

   public Map getAllFeatures() {
     if(failed) {
        Map nullMap = new TreeMap();
        nullMap.clear();
        return nullMap;
     }
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getAllFeatures();
   }

   /**
    * get the licensed features from the Driver class
    *
    *
    * @return        String array - one element for each license feature
    */

   public String[] getLicensedFeatures() {
     if(failed) {
        String[] a = new String[1];
        a[0] = nullString;
        return a;
     }
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getLicensedFeatures();
   }

/**
    * get the known Components from the Driver class
    *
    *
    * @return        String array - one element for each known Component
    */

   public String[] getKnownComponents() {
     if(failed) {
        String[] a = new String[1];
        a[0] = nullString;
        return a;
     }
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getKnownComponents();
   }

   /**
    * get the authorized Components from the Driver class
    *
    *
    * @return        String array - one element for each authorized Component
    */

   public String[] getAuthorizedComponents() {
     if(failed) {
        String[] a = new String[1];
        a[0] = nullString;
        return a;
     }
     if(driverInstance == null) {
       String e1 = "must initialize class to instantiate license object";
        errors.add(e1);
        throw new RuntimeException(e1);
     }
     return driverInstance.getAuthorizedComponents();
   }
   /**
    * get the license string from the object
    *  @return String - license string
    */
   public String licenseString() {
     return(licenseString);
   }
   /**
    * get the license output stream string of the object
    *  @return String - license output stream string
    */
   public String getLicenseOutputStream() {
     return(license_out_stream);
   }

/**
 * Returns the errors found in processing files
 *
 * @return        Set of errors
 */

   public Set getErrors()
   {
     // Returns the live set, so changes made by the caller affect this store.
     return errors;
   }

/**
 * Prepares object for next license processing
 */

   public void clearErrors()
   {
     // Clears only the errors. The failed flag and the parsed values remain.
     errors.clear();
   }

}
