package com.melnero.license;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

/**
 * LicenseManager.java - LicenseManager is used to communicate with an ILicense
 * implementation.  If an ILicense implementation has not been created yet an
 * attempt is made to instantiate an ILicense implementation using a name
 * assembled from the Java System property 'iway.oem'.<br><br>
 * 
 * The supplied License property methods provide a layer of anonymity between the ILicense
 * implementation and its users.
 */

public class LicenseManager implements ILicenseConstants
{
	static Object []  subParms = new String [2];

	/**
	 * One shared implementation, created lazily on first use by any accessor below, then reused
	 * for every later call.
	 */
	private static ILicense licenseInstance = null;

	/**
	 * Initialize the LicenseManager by initializing the ILicense implementor.
	 * <br><br>
	 * @exception LicenseException is thrown if the ILicense implementor fails to initialize.
	 */
	public static synchronized void init ()
		throws LicenseException
	{
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            // loadLicenseObject reports failure with RuntimeException, not LicenseException, so
            // callers see it as unchecked.
            loadLicenseObject();
        } // end if
        // This runs on every call, even when the implementation already existed, so calling init
        // twice re-runs the implementation's init.
        licenseInstance.init();
	} // end init

	/**
	 * Sets an ILicense property.
	 * @return The result reported by the ILicense implementor.
	 * @param property key
	 * @param replacement value
     */
	public static boolean setProperty(String property, String value)
	{
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            // Each accessor loads lazily the same way, and any lookup or construction failure
            // surfaces here as a RuntimeException.
            loadLicenseObject();
        } // end if
        return (licenseInstance.setProperty(property, value));
    } // end setProperty

    /**
     * Returns the property indicated by key.
     * @param property key
     * @return The property identified by key.
     */
    public static String getProperty(String property)
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getProperty(property));
    } // end getProperty

    /**
     * Returns the property indicated by key or a default value.
     * @param property key
     * @param property default value
     * @return The property identified by key or the default value.
     */
    public static String getProperty(String property, String value)
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getProperty(property, value));
    } // end getProperty

    /**
     * Returns the license's SiteCode
     * @return The SiteCode value.
     */
    public static String getSiteCode()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getSiteCode());
    } // end getSiteCode

    /**
     * Returns the license's ID
     * @return The license's ID value.
     */
    public static String getID()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getID());
    } // end getID

    /**
     * Returns the number of Licensed CPUs
     * @return The number of Licensed CPUs.
     */
    public static String getLicensedCPUs()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getLicensedCPUs());
    } // end getLicensedCPUs

    /**
     * Returns all Features known to the ILicense implementor.
     * @return A String array of Features.
     */
    public static String[] getFeatures()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getFeatures());
    } // end getFeatures

    /**
     * Returns the version.
     * @return Always an empty string.
     */
    public static String getVersion()
    {
        // This answers without consulting or loading the implementation.
        return ("");
    } // end getVersion

    /**
     * Used to retrieve full FeatureNode features descriptions.
     * @return A Map containing the full FeatureNode features descriptions.
     */
    public static Map getFullDescriptions()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getFullDescriptions());
    } // end getFullDescriptions

    /**
     * Returns the set of valid license files.
     * @return a Set of valid license files.
     */
    public static Set getValidLicenseFiles()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getValidLicenseFiles());
    } // end getValidLicenseFiles

    /**
     * Returns a String array containing the names of the licensed features.
     * @return String [] of licensed feature names.
     */
    public static String[] getLicensedFeatures()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getLicensedFeatures());
    } // end getLicensedFeatures

    /**
     *  This checks to see if a feature has been licensed.
     *  @param fully qualified Feature name
     *  @return false if a license was not found to use feature otherwise returns true
     */
    public static boolean licensedFeature(String feature)
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.licensedFeature(feature));
    } // end licensedFeature

    /**
     * Indicates whether a component has been granted any level of access.
     * @param component - component to be tested
     * @return false if the component is not authorized otherwise returns true
     */
    public static boolean authorizedComponent(String component)
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.authorizedComponent(component));
    } // end authorizedComponent

    /**
     * Clears all errors associated with the ILicense implementor.
     */
    public static void clearErrors()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        licenseInstance.clearErrors();
    } // end clearErrors

    /**
     * Returns all errors associated with the ILicense implementor.
     * @return returns a Set containing the errors.
     */
    public static Set getErrors()
    {
        //If the ILicense implementor hasn't been registered try to create one now.
        if (licenseInstance == null)
        {
            loadLicenseObject();
        } // end if
        return (licenseInstance.getErrors());
    } // end getErrors

    /**
     * Builds the license class name from the java system property 'iway.oem'
     * (default "iway") followed by "License" and instantiates it, falling back
     * to iwayoemLicense if that class is not found.
     */
    @SuppressWarnings("unchecked")
    private static void loadLicenseObject()
    {
        String oem = null;
        Class licenseClass = null;
        String licenseClassString = null;
        // The class name is this package, a dot, the lower-cased oem value and "License". For
        // example, iway.oem=BEA gives "com.melnero.license.beaLicense".
        String iwayLicensePackage = "com.melnero.license";

        try
        {
            String toem = System.getProperty( "iway.oem" );
            if ( toem == null )
            {
                // With the property unset, the name resolves to iwayLicense.
                oem = "iway";
            }
            else
            {
            		// Lower-casing lets "BT" and "bt" both select btLicense, whose name starts in
            		// lower case.
            		oem = toem.toLowerCase();
            }

            licenseClassString = new String(iwayLicensePackage + "." + oem + "License");
            licenseClass = Class.forName( licenseClassString );
        } // end of try
        catch (ClassNotFoundException e)
        {
            // try to revert to the default one
            try
            {
                // A missing named class falls back to iwayoemLicense. licenseClassString is
                // overwritten, so a later error names the fallback class.
                licenseClassString = new String(iwayLicensePackage + ".iwayoemLicense");
                licenseClass = Class.forName(licenseClassString);
            }
            catch (ClassNotFoundException cnf)
            {
                String errorMsg = "error trying to locate license object: " + (licenseClassString == null ? "null" : licenseClassString) + " " + cnf.toString();
                throw new RuntimeException(errorMsg);
            }
        }
        catch ( Exception e )
        {
            String errorMsg = "error trying to find Java System variable iway.oem: " + e.toString();
            throw new RuntimeException(errorMsg);
        } // End try/catch block

        Constructor licenseConstructor = null;
        try
        {
            // The class needs a no-argument constructor. If it has none, NoSuchMethodException
            // ends up as a RuntimeException below.
            licenseConstructor = licenseClass.getDeclaredConstructor();
            // A class that does not implement ILicense fails this cast with a ClassCastException
            // that none of the catches below handle.
            licenseInstance = (ILicense) (licenseConstructor.newInstance());
        }
        catch (IllegalAccessException e)
        {
            String errorMsg = "error trying to instantiate license object " + (licenseClassString == null ? "null" : licenseClassString) + ": " + e.toString();
            throw new RuntimeException(errorMsg);
        }
        catch (InvocationTargetException e)
        {
            // The constructor's own exception message is appended, because
            // InvocationTargetException's text alone omits it.
            String errorMsg = "error trying to instantiate license object " + (licenseClassString == null ? "null" : licenseClassString) + ": " + e.toString() + 
              " " + e.getTargetException().getMessage();
            throw new RuntimeException(errorMsg);
        }
        catch (NoSuchMethodException e)
        {
            String errorMsg = "error trying to instantiate license object " + (licenseClassString == null ? "null" : licenseClassString) + ": " + e.toString();
            throw new RuntimeException(errorMsg);
        }
        catch (InstantiationException e)
        {
            String errorMsg = "error trying to instantiate license object " + (licenseClassString == null ? "null" : licenseClassString) + ": " + e.toString();
            throw new RuntimeException(errorMsg);
        } // End try/catch blocks
    } // end loadLicenseObject

} // end class LicenseManager
