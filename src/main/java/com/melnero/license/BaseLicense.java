package com.melnero.license;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Abstract base that merges one or more license sources into feature, component, expiry, site and
 * CPU data. perms and rules start all false, so every override is refused and every rule is off
 * until a subclass or caller sets them before setProperty() and init().
 */
public abstract class BaseLicense implements ILicense, ILicenseConstants {
	// Permissions array shows which environment overrides are allowed
	public boolean perms[] = new boolean[MAX_PERMISSIBLE_CONSTANTS];
	// Rules array shows which rules to apply
	public boolean rules[] = new boolean[MAX_INSTRUCTIONAL_CONSTANTS];

	/**
	 * initSucceeded gates every getter. free_pass is only ever set together with initSucceeded, so
	 * a free pass is always an initialized state.
	 */
	protected boolean initSucceeded = false;
	protected boolean free_pass = false;
	protected String CPUs = null;
	protected String siteCode = null;
	protected String localID = null;
	protected Set knownComponents = new TreeSet();
	protected Set authorizedComponents = new TreeSet();
	protected Set licensedFeatures = new TreeSet();
	protected Map allFeatures = new TreeMap();
	// Errors are static
	// so that any instantiation of a license has access to
	// them.
	protected static Set errors = new TreeSet();
	// Files are static so that any instantiation can see which files
	// were discovered.
	protected static Set validLicenseFiles = new TreeSet();
	/**
	 * Info getters return this when init has not succeeded, and return null under a free pass, so
	 * callers can tell "not initialized" ("") apart from "free pass" (null).
	 */
	protected String nullString = "";
	// Number of days until each key expires, held as Strings.
	protected Map expireDates = new TreeMap();
	// array to substitute for message substitutions of errors
	protected Object[] subParms = new String[2];

	/**
	 * The directory walk and the BASE_LICENSE_CORRUPT_IS_ERROR check compare against the literal
	 * "license.xml", not this field, so changing it does not change which file counts as the base
	 * license.
	 */
	protected String defaultLicenseFile = "license.xml";
	protected String licensePath = null;
	/**
	 * Passed to every license store. getiWayLocation() replaces it with the manifest's Driver
	 * entry when one is present, which overrides an earlier setProperty("driver") whenever init
	 * resolves the install path itself.
	 */
	protected String defaultDriver = "iway";
	/**
	 * Once set, init() reads the license from this string instead of any file and skips the
	 * directory walk. getBytes() uses the platform default charset.
	 */
	protected String license_in_stream = null;
	/**
	 * Holds the result of the last store's process() call; a successful "stream input" store
	 * replaces it with that store's output stream. getProperty("license_stream") returns this
	 * field, not license_in_stream.
	 */
	protected String license_out_stream = null;
	protected String install_stream = null;
	protected String license_file_override = null;
	protected String install_file_override = null;
	/**
	 * When on, init() does not read the install ID, and the flag is also handed to each store.
	 */
	protected boolean view = false;
	protected boolean signed_dict = false;
	protected boolean signed_pflows = false;
	protected String version = null;

	public abstract String whoAmI();

	/**
	 * Get Errors for behind the scenes
	 *
	 * @return a set of error message strings
	 */
	public Set getErrors() {

		return errors;

	}

	/**
	 * Clear errors from the error stack
	 */
	public void clearErrors() {
		errors.clear();
	}

	/**
	 * Get the site code that corresponds to the installed features.
	 *
	 * @return The site code of the features that are installed
	 */
	public String getSiteCode() {
		if (free_pass)
			return null;
		if (!initSucceeded)
			return nullString;
		return siteCode;
	}

	/**
	 * Get the installation id that identifies this particular
	 * installation.
	 *
	 * @return The installation id.
	 */
	public String getID() {
		if (free_pass)
			return null;
		if (!initSucceeded)
			return nullString;
		return localID;
	}

	/**
	 * Get the number of licensed CPUs.
	 *
	 * @return The number of CPUs that this license grants.
	 */
	public String getLicensedCPUs() {
		if (free_pass)
			return null;
		if (!initSucceeded)
			return nullString;
		return CPUs;
	}

	/**
	 * Get the features reported in all of the license files that
	 * were found. Do NOT use this call to test for a particular
	 * feature, use the licensedFeature() call for this instead.
	 *
	 * @return A collection of strings showing each of the features found.
	 */
	public String[] getFeatures() {
		// Before a successful init this returns a one-element array holding "", not an empty
		// array.
		if (free_pass)
			return null;
		if (!initSucceeded) {
			String a[] = new String[1];
			a[0] = nullString;
			return a;
		}
		// allFeatures is a TreeMap, so the names come back sorted.
		Set featureSet = allFeatures.keySet();
		String a[] = new String[featureSet.size()];
		return (String[]) featureSet.toArray(a);
	}

	/**
	 * Get the set of license files that were found and validated.
	 *
	 * @return the set of absolute paths of all valid license files
	 */
	public Set getValidLicenseFiles() {
		if (free_pass)
			return null;
		if (!initSucceeded) {
			// A new empty set is returned each time, so callers never get a reference to the
			// shared static set before init succeeds.
			Set nullSet = new TreeSet();
			nullSet.clear();
			return nullSet;
		}
		// This is the static set shared by all instances and rebuilt by every init(), returned as
		// is.
		return validLicenseFiles;
	}

	/**
	 * Get the full feature descriptions.
	 *
	 * @return the map of full feature descriptions
	 */
	public Map getFullDescriptions() {
		if (free_pass)
			return null;
		if (!initSucceeded) {
			Map nullMap = new TreeMap();
			nullMap.clear();
			return nullMap;
		}
		return allFeatures;
	}

	/**
	 * Get the features reported in all of the license files that
	 * were found. This call will only list those features that were
	 * licensed and authenticated. Note that the names of the features that are licensed will
	 * in many cases, be the same as those of the components that are
	 * authorized. However, they can be distinct from them.
	 *
	 * @return A collection of strings showing each of the features found.
	 */
	public String[] getLicensedFeatures() {
		if (free_pass)
			return null;
		if (!initSucceeded) {
			String a[] = new String[1];
			a[0] = nullString;
			return a;
		}
		String a[] = new String[licensedFeatures.size()];
		return (String[]) licensedFeatures.toArray(a);
	}

	/**
	 * Is this feature licensed?
	 *
	 * @param feature A string containing the name of the feature to test
	 * @return true if the feature is licensed. Otherwise false.
	 */
	public boolean licensedFeature(String feature) {
		if (free_pass)
			return true;
		if (!initSucceeded)
			return false;
		// The query is upper-cased but stored names are used as the store supplied them, so a
		// match needs upper-case names from the store. A null feature throws NullPointerException
		// unless there is a free pass or init has not succeeded.
		if (licensedFeatures.contains(feature.toUpperCase()))
			return true;
		return false;
	}

	/**
	 * A method to determine if a component is authorized
	 * by the foregoing.
	 *
	 * @param component A string containing the name of the component to test
	 */
	public boolean authorizedComponent(String component) {
		if (free_pass)
			return true;
		if (!initSucceeded)
			return false;
		// A component must be both known and authorized. An authorized name that no store reported
		// as known is refused.
		if (!knownComponents.contains(component.toUpperCase()))
			return false;
		if (authorizedComponents.contains(component.toUpperCase()))
			return true;
		return false;
	}

	/**
	 * Sets an environment property that is under license control.
	 * Only the properties handled here can be set, and each only when
	 * its permission is granted.
	 *
	 * @param property The property to change.
	 * @param value The value to set.
	 * @return true if the property was set.
	 */
	public boolean setProperty(String property, String value) {
		// Each property is guarded by one perms slot: "file" and "install" share ALLOW_FILE, and
		// "license_stream" and "install_stream" share ALLOW_STREAM. A refused or unknown name adds
		// an error, leaves the field unchanged and returns false. Values take effect only at an
		// init() that has not already succeeded.
		boolean updated = true;
		if (property.equalsIgnoreCase("file")) {
			if (perms[ALLOW_FILE]) {
				license_file_override = value;
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else if (property.equalsIgnoreCase("install")) {
			if (perms[ALLOW_FILE]) {
				install_file_override = value;
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else if (property.equalsIgnoreCase("license_stream")) {
			if (perms[ALLOW_STREAM]) {
				license_in_stream = value;
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else if (property.equalsIgnoreCase("install_stream")) {
			if (perms[ALLOW_STREAM]) {
				install_stream = value;
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else if (property.equalsIgnoreCase("path")) {
			if (perms[ALLOW_PATH]) {
				licensePath = value;
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else if (property.equalsIgnoreCase("driver")) {
			if (perms[ALLOW_DRIVER]) {
				defaultDriver = value;
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else if (property.equalsIgnoreCase("view")) {
			if (perms[ALLOW_VIEW]) {
				// Only the exact lower-case "on" turns view on. Any other value, "ON" included,
				// turns it off, and a null value throws.
				if (value.equals("on")) {
					view = true;
				} else {
					view = false;
				}
			} else {
				errors.add(property + " cannot be set in license environment: " + whoAmI());
				updated = false;
			}
		} else {
			errors.add(property + " is not recognized as set option in license environment: " + whoAmI());
			updated = false;
		}
		return updated;
	}

	/**
	 * This code gets properties that are known to the license manager.
	 *
	 * @param property The property to interrogate.
	 */
	public String getProperty(String property) {
		// An unknown name returns null and adds an error. "outcome" and "freepass" return null
		// without an error when ALLOW_OUTCOME is not granted.
		String value = null;
		if (property.equalsIgnoreCase("file")) {
			value = license_file_override;
		} else if (property.equalsIgnoreCase("install")) {
			value = install_file_override;
		} else if (property.equalsIgnoreCase("license_stream")) {
			value = license_out_stream;
		} else if (property.equalsIgnoreCase("install_stream")) {
			value = install_stream;
		} else if (property.equalsIgnoreCase("path")) {
			value = licensePath;
		} else if (property.equalsIgnoreCase("driver")) {
			value = defaultDriver;
		} else if (property.equalsIgnoreCase("version")) {
			value = version;
		} else if (property.equalsIgnoreCase("view")) {
			value = (view) ? ON : OFF;
		} else if (property.equalsIgnoreCase("signed_dict")) {
			value = (signed_dict) ? TRUE : FALSE;
		} else if (property.equalsIgnoreCase("signed_pflows")) {
			value = (signed_pflows) ? TRUE : FALSE;
		} else if (property.equalsIgnoreCase("outcome")) {
			if (perms[ALLOW_OUTCOME])
				value = (initSucceeded) ? SUCCESS : FAILED;
		} else if (property.equalsIgnoreCase("freepass")) {
			if (perms[ALLOW_OUTCOME])
				value = (free_pass) ? TRUE : FALSE;
		} else {
			errors.add(property + " is not recognized as set option in license environment: " + whoAmI());
		}
		return value;
	}

	/**
	 * This call allows for further expansion of the license request
	 * properties
	 *
	 * @param property  The property to interrogate.
	 * @param component The key whose expiration is requested
	 *
	 * @return a string that has the number of days to a feature expire
	 */
	public String getProperty(String property, String component) {
		String returnString = null;
		// Returns null for any property but "daysleft", before a successful init, for a null
		// component and for a component with no entry. A free pass gives "-1". The lookup is
		// case-sensitive, unlike the feature and component checks.
		if (property.equalsIgnoreCase("daysleft")) {
			if (initSucceeded) {
				if (free_pass) {
					return "-1";
				} else {
					if (component != null)
						returnString = (String) expireDates.get(component);
				}
			}
		}
		return returnString;
	}

	/**
	 * Opens and decodes the relevant license files. Returns at once if a
	 * previous call already succeeded. Logic reflects any parameters that
	 * were put on the object AFTER it was constructed.
	 */
	public synchronized void init() {
		int crc = 0;

		StringBuffer licenseFilePath = null;
		java.io.InputStream license_in = null;

		/* Skip if a previous call already succeeded. */
		if (initSucceeded)
			return;

		// A stream takes precedence over both the path and the file override.
		if (license_in_stream != null) {
			license_in = new java.io.ByteArrayInputStream(license_in_stream.getBytes());
		} else {
			boolean defaultPath = true;
			// The install path comes from the jar manifest only when neither a path nor a file
			// override was given. defaultPath records this, so the current-directory fallback
			// below is tried only in that case.
			if ((licensePath == null) && (license_file_override == null)) {
				try {
					licensePath = getiWayLocation("iwutil.jar");
				} catch (LicenseException le) {
					/*
					If we run off the error and free pass is set, then this
					license will turn all things true. But if the code
					continues on without free pass, then there is a set
					of further errors that will be created and shown, which
					are wrong in this context. So drop out of init here.
					 */
					if (rules[LICENSE_JAR_MISSING_IS_FREE_PASS]) {
						free_pass = true;
						initSucceeded = true;
					}
					// getiWayLocation() has already recorded the errors. With the free-pass rule
					// set, init ends as succeeded and later calls return at once.
					return;
				}
			} else {
				defaultPath = false;
			}
			// For example, "/opt/x" and "/opt/x/" both give "/opt/x/license.xml".
			if (license_file_override == null) {
				licenseFilePath = (new StringBuffer(licensePath));
				if (licensePath.endsWith("/")) {
					licenseFilePath.append(defaultLicenseFile);
				} else {
					licenseFilePath.append("/").append(defaultLicenseFile);
				}
			} else {
				licenseFilePath = new StringBuffer(license_file_override);
			}
			try {
				license_in = new java.io.FileInputStream(licenseFilePath.toString());
			} catch (Exception e) {
				errors.add(
						" error encountered in reading "
								+ new java.io.File(licenseFilePath.toString()).getAbsolutePath()
								+ ": "
								+ e);
				if (defaultPath) {
					try {
						// This also makes the current directory the one walked for additional
						// license files.
						licensePath = new String("./");
						if (license_file_override != null) {
							license_in = new java.io.FileInputStream("./" + licensePath);
						} else {
							license_in = new java.io.FileInputStream("./" + defaultLicenseFile);
						}
					} catch (FileNotFoundException fe) {
						// A missing base file ends init when multiple files are not allowed or
						// when the base file is required. Otherwise init continues with license_in
						// null and relies on the directory walk.
						if (!rules[ALLOW_MULTIPLE_LICENSE_FILES] || rules[BASE_LICENSE_MISSING_IS_ERROR]) {
							subParms[0] = new java.io.File(licensePath).getAbsolutePath();
							errors.add(" License File Not Found: " + " " + subParms[0]);
							return;
						}
					}
				} else {
					if (!rules[ALLOW_MULTIPLE_LICENSE_FILES] || rules[BASE_LICENSE_MISSING_IS_ERROR]) {
						subParms[0] = new java.io.File(licensePath).getAbsolutePath();
						errors.add(" License File Not Found: " + " " + subParms[0]);
						return;
					}
				}
			}
		}

		/*
		Collect the license streams to be validated. Each entry is a two element
		object array with the first index being the stream and the second being the name.
		In the case of files, this name will be the absolute path. In the case of streams,
		it will be "stream input".
		 */
		java.util.List licenseFileList = new java.util.ArrayList();
		// license_in is null here only when a missing base file was tolerated.
		if (license_in != null) {
			Object obj[] = new Object[2];
			obj[0] = license_in;
			if (license_in_stream != null) {
				obj[1] = "stream input";
			} else {
				obj[1] = new java.io.File(licenseFilePath.toString()).getAbsolutePath();
			}
			licenseFileList.add(obj);
		}

		/*
			Walk the license directory and add further license files to the list.
			This is only done if there is no stream or file override and there is a rule set
			allowing us to look for other files.
		 */
		license_in = null;
		// licensePath is non-null here: it was given, resolved from the manifest, or set to "./".
		if ((license_in_stream == null) && (license_file_override == null) && rules[ALLOW_MULTIPLE_LICENSE_FILES]) {
			java.io.File licenseDirectory = new java.io.File(licensePath);
			java.io.File possibleLicenseFiles[] = null;
			try {
				// listFiles() returns null when the path is not a readable directory, which skips
				// the loop without adding an error.
				possibleLicenseFiles = licenseDirectory.listFiles();
			} catch (Exception e) {
				subParms[0] = new java.io.File(licensePath).getAbsolutePath();
				subParms[1] = e.toString();
				errors.add(" Problem reading license Directory: " + subParms[1]);
			}
			/*
				Only plain files whose lower case name starts with "license",
				other than license.xml, are taken.
			*/
			if (rules[ALLOW_MULTIPLE_LICENSE_FILES] && (possibleLicenseFiles != null)) {
				for (int l = 0; l < possibleLicenseFiles.length; l++) {
					String fileName;
					if (!possibleLicenseFiles[l].isDirectory()) {
						fileName = possibleLicenseFiles[l].getName().toLowerCase();
						// For example, "License-extra.xml" and "licenses.txt" are taken, while
						// "LICENSE.XML" and "mylicense.xml" are not. listFiles() order is
						// unspecified, so the order of the extra files is not fixed.
						if (fileName.startsWith("license") && (!fileName.equals("license.xml"))) {
							Object obj[] = new Object[2];
							try {
								obj[0] = new FileInputStream(possibleLicenseFiles[l]);
							} catch (java.io.IOException e) {
								errors.add(" License File " + possibleLicenseFiles[l] + " could not be read: " + e);
								continue;
							}
							obj[1] = possibleLicenseFiles[l].getAbsolutePath();
							licenseFileList.add(obj);
						}
					}
				}
			}
		}
		//====================================================
		// we have a list of InputStreams that can be decoded
		//====================================================
		// Clear the data stores of any residuals, in case this object is reused.
		knownComponents.clear();
		// siteCode, CPUs, version and localID are not cleared here, so values kept from an earlier
		// failed call still count as already seen.
		authorizedComponents.clear();
		allFeatures.clear();
		licensedFeatures.clear();
		expireDates.clear();
		/*
		The other set (validLicenseFiles) is static, so that it is available to all
		objects. It is reassembled each time init is called.
		 */
		validLicenseFiles.clear();
		// When view is off, an install ID is required. INSTALL_MISSING_IGNORE_ID (no ID found) or
		// INSTALL_CORRUPT_IGNORE_ID (lookup threw) lets init continue with localID null.
		if (!view) {
			try {
				localID = getLocalID();
				if (localID == null) {
					errors.add(" Problem locating install configuration");
					if (!rules[INSTALL_MISSING_IGNORE_ID]) return;
					errors.add(" install override selected");
				}
			} catch (LicenseException le) {
				errors.add(" Problem analyzing install configuration:" + le);
				if (!rules[INSTALL_CORRUPT_IGNORE_ID]) return;
				localID = null;
				errors.add(" install override selected");
			}
		}

		// No license streams were collected.
		if (licenseFileList.size() == 0) {
			// This also covers a tolerated missing base file when the walk found nothing.
			errors.add(" no license files were found in " + licensePath);
			if (rules[ALL_LICENSES_MISSING_IS_FREE_PASS]) {
				free_pass = true;
				initSucceeded = true;
			}
			return;
		}
		/*
 		Now that we have all the InputStreams lined up, now we process them, starting with
		the base license.
		 */
		java.util.List licenseObjects = new java.util.ArrayList();
		// The first pass decodes and closes every source in list order, so the base license, which
		// was added first, is decoded first.
		for (int k = 0; k < licenseFileList.size(); k++) {
			iwayLicenseStore lstore = null;
			Object obj[] = (Object[]) licenseFileList.get(k);
			license_in = (java.io.InputStream) obj[0];
			String licenseString = (String) obj[1];
			try {
				// Every store receives the same localID, driver and view flag.
				lstore = new iwayLicenseStore(license_in, licenseString, localID, defaultDriver, view);
				license_out_stream = lstore.process();
			} catch (LicenseException le) {
			}
			// close the stream
			try {
				license_in.close();
				lstore.turnProcessOff();
			} catch (java.io.IOException ioe) {
				subParms[0] = " -- failure to close" + licenseString;
				errors.add(subParms[0] + " : " + ioe.toString());
			}
			Object licobj[] = new Object[2];
			licobj[0] = lstore;
			licobj[1] = licenseString;
			licenseObjects.add(licobj);
		}
		// Interrogate the decoded license stores
		boolean at_least_one_succeeded = false;
		// The second pass merges successful stores in list order, so the first successful one
		// supplies version, site code and CPUs. Stores after a break are not visited, and their
		// errors are not copied.
		for (int k = 0; k < licenseObjects.size(); k++) {
			Object obj[] = (Object[]) licenseObjects.get(k);
			iwayLicenseStore thisLicenseObject = (iwayLicenseStore) obj[0];
			String licenseString = (String) obj[1];
			Set storeErrors = thisLicenseObject.getErrors();
			String licenseErrors[] = new String[storeErrors.size()];
			licenseErrors = (String[]) storeErrors.toArray(licenseErrors);
			for (int i = 0; i < licenseErrors.length; i++) {
				errors.add(licenseErrors[i]);
			}
			// Check for a failure. What one does depends on the rules.
			if (thisLicenseObject.failed()) {
				// ANY_LICENSE_CORRUPT_IS_ERROR is checked before BASE_LICENSE_CORRUPT_IS_ERROR.
				// With neither rule set, a failed store is simply skipped.
				if (rules[ANY_LICENSE_CORRUPT_IS_ERROR]) {
					initSucceeded = false;
					break;
				} else if (rules[BASE_LICENSE_CORRUPT_IS_ERROR]) {
					// The base license is matched by file name only, so "stream input" never
					// counts as the base, while an override file named license.xml does.
					if (new java.io.File(licenseString).getName().equalsIgnoreCase("license.xml")) {
						initSucceeded = false;
						break;
					}
				}
			} else {
				at_least_one_succeeded = true;
				validLicenseFiles.add((String) obj[1]);
				if (version == null) {
					version = thisLicenseObject.getVersion();
				}
				if (thisLicenseObject.licenseString().equalsIgnoreCase("stream input")) {
					license_out_stream = thisLicenseObject.getLicenseOutputStream();
				}
				Map allLicenses = thisLicenseObject.getAllFeatures();
				// Get and add the Feature Descriptions to our global list, which is an accumulation of
				// all of the feature names that are valid.
				Set al = allLicenses.keySet();
				String[] als = new String[al.size()];
				als = (String[]) al.toArray(als);
				for (int g = 0; g < als.length; g++) {
					// A later store replaces the description of a feature with the same name.
					allFeatures.put(als[g], allLicenses.get(als[g]));
				}
				// Get the expire dates and place them into the main dataset. If there is an existing entry for the
				// feature that is not "-1", it is replaced when the new value is "-1" or greater.
				Map expDates = thisLicenseObject.getExpDates();
				Set xd = expDates.keySet();
				String[] xds = new String[xd.size()];
				xds = (String[]) xd.toArray(xds);
				for (int h = 0; h < xds.length; h++) {
					if (expireDates.containsKey(xds[h])) {
						String oldExpiration = (String) expireDates.get(xds[h]);
						String newExpiration = (String) expDates.get(xds[h]);
						// Once a feature holds "-1" it is kept. For example, 30 then 90 gives
						// "90", 30 then "-1" gives "-1", and "-1" then 90 stays "-1". A
						// non-numeric value throws NumberFormatException out of init.
						if (!oldExpiration.equals("-1")) {
							if (newExpiration.equals("-1")) {
								expireDates.put(xds[h], newExpiration);
							} else {
								Integer oldExp = new Integer(oldExpiration);
								Integer newExp = new Integer(newExpiration);
								if (newExp.intValue() > oldExp.intValue()) {
									expireDates.put(xds[h], newExpiration);
								}
							}
						}
					} else {
						expireDates.put(xds[h], expDates.get(xds[h]));
					}
				}
				//============  merge in known components ==========
				String[] kc = thisLicenseObject.getKnownComponents();
				for (int i = 0; i < kc.length; i++) {
					knownComponents.add(kc[i]);
				}
				//=========== merge in authorized components ========
				String[] ac = thisLicenseObject.getAuthorizedComponents();
				for (int i = 0; i < ac.length; i++) {
					authorizedComponents.add(ac[i]);
				}
				//=========== get repository of licensed features ==========
				String[] lf = thisLicenseObject.getLicensedFeatures();
				for (int i = 0; i < lf.length; i++) {
					licensedFeatures.add(lf[i]);
				}
				//============== get the site code from the store =============
				String loSiteCode = thisLicenseObject.getSiteCode();
				// The comparison is case-insensitive.
				if (siteCode == null) {
					siteCode = loSiteCode;
				} else {
					if (!loSiteCode.equalsIgnoreCase(siteCode)) {
						// Without CONFLICTING_SIGNATURES_ALLOWED, a conflict ends init with
						// initSucceeded still false and the merged data only partly filled.
						if (!rules[CONFLICTING_SIGNATURES_ALLOWED]) {
							errors.add(
									"FATAL ERROR: conflicting site code "
											+ loSiteCode
											+ " was found in datastore at "
											+ licenseString);
							return;
						}
						errors.add(
								" conflicting site code "
										+ loSiteCode
										+ " was found in datastore at "
										+ licenseString
										+ " and was ignored");
					}
				}
				//================== get the CPUs licensed =====================
				String newCPUs = thisLicenseObject.getLicensedCPUs();
				// The same first-wins, case-insensitive rule as the site code applies.
				if (CPUs == null) {
					CPUs = newCPUs;
				} else {
					if (!newCPUs.equalsIgnoreCase(CPUs)) {
						if (!rules[CONFLICTING_SIGNATURES_ALLOWED]) {
							errors.add(
									"FATAL ERROR: conflicting cpu code " + newCPUs + " was found in datastore at " + licenseString);
							return;
						}
						errors.add(" conflicting cpu code " + newCPUs + " was found in datastore at " + licenseString + " and was ignored");
					}
				}
			}
		}
		if (!at_least_one_succeeded) {
			if (rules[ALL_LICENSES_CORRUPT_IS_FREE_PASS]) {
				free_pass = true;
				initSucceeded = true;
			}
			return;
		}

		/*
		there are potentially many things that can cause an early
		drop out, but the final decision as to whether the license
		succeeded is made here.
		 */
		initSucceeded = true;
	}

	/**
	 * Get iWay Installation root location..
	 *
	 * @param jarName The jar manifest to request.
	 *
	 * @return the String of the system install location.
	 */
	protected String getiWayLocation(String jarName) throws LicenseException {
		// Finds the jar on the class path, reads the ROOT name from its manifest, then looks that
		// name up as a system property and then as an environment variable. Every failure adds an
		// error and throws LicenseException, reusing the shared subParms array.
		String iWayLocation = null;
		String fullPath;
		/*
		Find the jar in the classpath and read its manifest. The manifest's ROOT entry
		names the system property (or environment variable) that holds the install location.
		*/
		try {
			fullPath = getFullJarPath(jarName);
			if (fullPath == null) {
				subParms[0] = jarName + " not found in classpath.";
				errors.add(subParms[0]);
				throw new LicenseException("ex.license.manifesterror", subParms);
			}
			java.util.jar.JarFile jf = new java.util.jar.JarFile(fullPath);
			if (jf == null) {
				subParms[0] = fullPath + " could not be read.";
				errors.add(subParms[0]);
				throw new LicenseException("ex.license.manifesterror", subParms);
			}
			java.util.jar.Manifest mf = jf.getManifest();
			if (mf == null) {
				subParms[0] = "the manifest of " + fullPath + " could not be read.";
				errors.add(subParms[0]);
				throw new LicenseException("ex.license.manifesterror", subParms);
			}
			java.util.jar.Attributes att = mf.getMainAttributes();
			if (att == null) {
				subParms[0] = new java.io.File(fullPath).getAbsolutePath();
				errors.add(" License File Manifest Error at " + subParms[0]);
				throw new LicenseException("ex.license.manifesterror", subParms);
			}
			/*
			Get the "root" entry (name of the system property or environment
			variable we are looking for).
			 */
			String iWayLoc = att.getValue("ROOT");
			if (iWayLoc == null) {
				subParms[0] = " License file manifest at " + new java.io.File(fullPath).getAbsolutePath() + " missing root tag";
				errors.add(subParms[0]);
				throw new LicenseException("ex.license.rootnotfound", subParms);
			}
			iWayLocation = System.getProperty(iWayLoc);
			if (iWayLocation == null) {
				iWayLocation = System.getenv(iWayLoc);
			}
			if (iWayLocation == null) {
				subParms[0] = " Java system property " + iWayLoc + " for install path is not set";
				errors.add(subParms[0]);
				throw new LicenseException("ex.license.installnotfound", subParms);
			}
			/*
			The manifest may also name the default driver.
			 */
			String driver = att.getValue("Driver");
			if (driver != null)
				defaultDriver = driver;
		} catch (java.io.IOException e) {
			subParms[0] = e.toString();
			errors.add(" Licensing IOException: " + e);
			throw new LicenseException("ex.license.manifesterror", subParms);
		}
		return iWayLocation;
	}

	/**
	 * Returns the first class path entry that contains the text anywhere. For example,
	 * "iwutil.jar" also matches "/lib/old-iwutil.jar.bak". Returns null if no entry matches.
	 */
	private String getFullJarPath(String what) {
		String classpath = System.getProperty("java.class.path");
		java.util.StringTokenizer st = null;
		st = new java.util.StringTokenizer(classpath, System.getProperty("path.separator"));
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			if (s.indexOf(what) >= 0) return s;
		}
		return null;
	}

	/**
	 * Gets the install ID from the install stream or the install file.
	 *
	 * @return the Install Id String, or null if the install file is not found.
	 */
	private String getLocalID() throws LicenseException {
		// An install stream is preferred, then the install file override, then the default file
		// under the license path. A missing file adds an error and returns null, while a
		// processing failure propagates as LicenseException.
		String id = null;
		java.io.InputStream in = null;
		String installString = null;
		StringBuffer idFilePath = null;

		if (install_stream != null) {
			in = new java.io.ByteArrayInputStream(install_stream.getBytes());
			installString = "stream input";
		} else {
			if (install_file_override != null) {
				idFilePath = new StringBuffer(install_file_override);
			} else {
				// The default install file lives under bin/ of the license path.
				idFilePath = new StringBuffer(licensePath);
				// For example, "/opt/x" gives "/opt/x/bin/install.xml".
				if (licensePath.endsWith("/")) {
					idFilePath.append("bin/install.xml");
				} else {
					idFilePath.append("/bin/install.xml");
				}
			}
			installString = idFilePath.toString();
			try {
				in = new java.io.FileInputStream(installString);
			} catch (java.io.FileNotFoundException e) {
				errors.add("install file not found: " + e.toString());
				return null;
			}
		}
		if (in == null) {
			if (install_stream != null) {
				errors.add("install stream property not initialized");
			} else {
				errors.add("install file not found at : " + installString);
			}
		} else {
			try {
				iwayInstallStore istore = new iwayInstallStore(in, installString, null);
				id = istore.process();
				// This local set hides the static field, which is why the loop names
				// BaseLicense.errors.
				Set errors = istore.getErrors();
				String licenseErrors[] = new String[errors.size()];
				licenseErrors = (String[]) errors.toArray(licenseErrors);
				for (int i = 0; i < licenseErrors.length; i++) {
					BaseLicense.errors.add(licenseErrors[i]);
				}
			} catch (LicenseException le) {
				throw le;
			}
		}
		return id;
	}

}
