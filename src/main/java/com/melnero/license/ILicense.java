package com.melnero.license;

import java.util.Map;
import java.util.Set;

/**
 * This interface is to be used by all Java license code that signs on to iWay
 * licensing.
 */

public interface ILicense {

	/**
	 * Initializes the license. It should not be possible to start license code
	 * more than once. Keeping this separate from the constructor keeps the
	 * initialization out of any constructor.
	 */

	public void init() throws LicenseException;

	/**
	 * Sets a property under license control.
	 *
	 * @param property The property to set.
	 * @param value    The value to set.
	 *
	 * @return true if the property was set. Otherwise, false.
	 */
	public boolean setProperty(String property, String value);

	/**
	 * This code gets properties that are known to the license manager.
	 *
	 * @param property The property to interrogate.
	 */
	public String getProperty(String property);

	/**
	 * This call allows for further expansion of the license request
	 * properties.
	 *
	 * @param property  The property to interrogate.
	 * @param component The key to check
	 *
	 * @return A string representing the property requested, such as
	 *         the number of license days remaining on a given component.
	 */
	public String getProperty(String property, String component);

	/**
	 * Get Errors for behind the scenes. These will either be error messages
	 * or status messages.
	 *
	 * @return a set of error message strings
	 */
	public Set getErrors();

	/**
	 * Clear errors from the error stack
	 */
	public void clearErrors();

	/**
	 * Get the site code of the features.
	 *
	 * @return A string which contains the site code for the features returned.
	 */
	public String getSiteCode();

	/**
	 * This can be compared against a list of authorizations in a license to
	 * assure that the install code is authorized.
	 *
	 * @return A string that contains the installation-id code
	 */
	public String getID();

	/**
	 * The number of CPUs an installation is licensed to operate.
	 *
	 * @return The number of CPUs that this installation is licensed for. This is
	 *         configured as a string
	 */
	public String getLicensedCPUs();

	/**
	 * Get the features reported in all of the license files that
	 * were found.
	 *
	 * @return A collection of strings showing each of the features found.
	 */
	public String[] getFeatures();

	/**
	 * Get the set of license files that were found and validated.
	 *
	 * @return the set of absolute paths of all valid license files
	 */
	public Set getValidLicenseFiles();

	/**
	 * Get full feature descriptions from the licenses.
	 *
	 * @return the feature descriptions Map
	 */
	public Map getFullDescriptions();

	/**
	 * Get the features reported in all of the license files that
	 * were found and for which the keys were found and authenticated.
	 *
	 * @return A collection of strings showing each of the features found.
	 */
	public String[] getLicensedFeatures();

	/**
	 * A method to determine if a feature is licensed by this code.
	 *
	 * @param feature A string containing the name of the feature to test
	 *
	 * @return true if the feature is licensed. Otherwise false.
	 */
	public boolean licensedFeature(String feature);

	/**
	 * A method to determine if a component is authorized
	 * by the foregoing.
	 *
	 * @param component A string containing the name of the component to test
	 *
	 * @return true if the component is licensed. Otherwise, false.
	 */
	public boolean authorizedComponent(String component);

}
