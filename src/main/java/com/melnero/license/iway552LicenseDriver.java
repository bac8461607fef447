/*
 * Checks the license subtree owned by this driver and turns it into sets of licensed feature
 * codes, authorized component names and days left before expiry. process() reads every FEATURE
 * child twice. The first pass checks attributes and unlock codes and collects a sorted set of
 * names. validateCore then checks the IWCORE entry and, when needed, writes an install time and a
 * CRC entry back into the document. The second pass decrypts each feature's unlock code to decide
 * whether it is licensed and how many days remain. Call the constructor, then process(), then the
 * getters, which read the fields process() fills.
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

// *****************************************************************
// License driver that performs license checking
// for iway license files
// *****************************************************************

public class iway552LicenseDriver implements ILicenseDriver {

	/**
	 * One shared array whose first slot is overwritten with an error code or message just before
	 * each LicenseException is built from it.
	 */
	private Object[] subParms = new String[2];
	// parameters passed along with license exceptions

	private Set knownComponents = new TreeSet();
	// installed components
	private Set authorizedComponents = new TreeSet();
	// authorized components, compared against knownComponents
	// to determine which components are actually available
	private Set licensedFeatures = new TreeSet();
	// just the codes of the licensed features
	private Map allFeatures = new TreeMap();
	// all known features to the licenses
	private Map expDates = new TreeMap();
	// contains map of days to expire or -1 if perpetual

	public iway552LicenseDriver(XmlDocument licenseDoc,
	        INode rootNode, INode driverNode, String encryptedID,
	        String licenseString, String localID, String CPUs,
	        String siteCode, Boolean view, Boolean stream) {
		// melnero driver
		this.localID = localID;
		// Java runs all field initializers, including those declared below this constructor,
		// before this body. So these assignments are not overwritten, and errors is already an
		// empty set when it is cleared.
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

	private String CPUs = null;
	private String siteCode = null;
	private String localID = null;
	private INode rootNode = null;
	private INode driverNode = null;
	// drivers subtree
	private boolean processOff = false;

	/**
	 * Used both as the path the stamped document is written to and as the file name shown in error
	 * messages.
	 */
	private String licenseString = "uninitialized";
	// name of license file
	// passed in as parm
	private String encryptedID = null;
	// the ID from the license file
	private boolean stream = false;
	private boolean view = false;
	/**
	 * Set only when validateCore stamps the document while stream is true. Otherwise process()
	 * returns null.
	 */
	private String license_out_stream = null;

	/**
	 * Stays null until process() decrypts encryptedID, which happens only after validateCore has
	 * passed.
	 */
	public String getEID() {
		return LicenseID;
	}

	private String LicenseID = null;
	// determined during processing
	private XmlDocument licenseDoc = null;
	// needed to handle license consistency check
	private long installed = 0L;
	private boolean noTrace = true;
	private String nullString = "";
	/**
	 * A TreeSet, so messages come back sorted and an identical message added for several features
	 * is kept once.
	 */
	private Set errors = new TreeSet();
	// collected error messages
	private String myDriver = "iway";

	// Methods declared are from interface ILicenseDriver

	public String myDriver() {
		return myDriver;
	}

	public void turnProcessOff() {
		processOff = true;
	}

	/**
	 * Any structural problem records a message in errors and throws "ex.license.fileinvalid" with
	 * its code in subParms[0]. The feature sets and expiry map are filled only in the second loop,
	 * so a throw there leaves them partly filled.
	 */
	public String process() throws LicenseException {
		// specific code for melnero driver
		String publisher = driverNode.getAttribute("PUBLISHER");
		if (publisher == null) {
			subParms[0] = "18";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ")
			        .append((String) subParms[0]).append(")")
			        .append("<BR> License File ").append(licenseString)
			        .append(" has been corrupted and must be replaced")
			        .toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		// First pass: every child must be a FEATURE with a non-blank NAME and an UNLOCK that
		// starts with "ENCR(". The names and encrypted unlocks gathered here feed the checksum in
		// validateCore.
		INode xmlnode = driverNode.getFirstChildNode();
		SortedSet sortedFeatureNames = new TreeSet();
		INode coreNode = null;
		while (xmlnode != null) {
			if ((xmlnode == null) || (!xmlnode.getName().equals("FEATURE"))) {
				subParms[0] = "5";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ")
				        .append((String) subParms[0]).append(")")
				        .append("<BR> License File ").append(licenseString)
				        .append(" has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid", subParms);
			}
			String tempName = xmlnode.getAttribute("NAME");
			if ((tempName == null) || (tempName.trim().length() == 0)) {
				subParms[0] = "6";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ")
				        .append((String) subParms[0]).append(")")
				        .append("<BR> License File ").append(licenseString)
				        .append(" has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid", subParms);
			}
			tempName = tempName.trim();

			String encUnlockCode = xmlnode.getAttribute("UNLOCK");
			if ((encUnlockCode == null)
			        || (encUnlockCode.trim().length() == 0)
			        || (!encUnlockCode.startsWith("ENCR("))) {
				subParms[0] = "10";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ")
				        .append((String) subParms[0]).append(")")
				        .append("<BR> License File ").append(licenseString)
				        .append(" has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid", subParms);
			}
			// The core entry is only remembered here. Its unlock code is decrypted and checked in
			// validateCore.
			if (tempName.equals("IWCORE")) {
				coreNode = xmlnode;
			} else {
				if (tempName.equals("DAR27"))
					;
				// skip the DAR27 which is added internally
				else {
					String unlockCode = XDCrypto.crypto(false,
					        encUnlockCode);
					// A decrypted unlock code must have exactly seven comma-separated fields. The
					// helper methods below locate fields by counting commas.
					StringTokenizer st = new StringTokenizer(unlockCode,
					        ",");
					if (st.countTokens() != 7) {
						subParms[0] = "25";
						errors.add(new StringBuilder().append(
						        "License File Invalid(error code ")
						        .append((String) subParms[0])
						        .append(")")
						        .append("<BR> License File ")
						        .append(licenseString)
						        .append(
						                " has been corrupted and must be replaced")
						        .toString());
						throw new LicenseException(
						        "ex.license.fileinvalid", subParms);
					}
					// check that the driver name in the unlock matches
					String driver = getDriver(unlockCode);

					// The sixth field names the driver. For "A,B,C,D,1,iway,30" getDriver yields
					// "iway", which passes because the match ignores case.
					if (!driver.equalsIgnoreCase(myDriver)) {
						subParms[0] = "13";
						errors.add(new StringBuilder().append(
						        "License File Invalid(error code ")
						        .append((String) subParms[0])
						        .append(")")
						        .append("<BR> License File ")
						        .append(licenseString)
						        .append(
						                " has been corrupted and must be replaced")
						        .toString());
						throw new LicenseException(
						        "ex.license.fileinvalid", subParms);
					}
					// The encrypted unlock string goes into the same sorted set as the names, so
					// editing any unlock code changes the checksum.
					sortedFeatureNames.add(encUnlockCode);
				}
			}
			sortedFeatureNames.add(tempName);
			xmlnode = xmlnode.getRightNode();
		}
		if (coreNode == null) {
			subParms[0] = "7";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ")
			        .append((String) subParms[0]).append(")")
			        .append("<BR> License File ").append(licenseString)
			        .append(" has been corrupted and must be replaced")
			        .toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}

		// Outside view mode this stays true, which drives the expiry branch in the second loop.
		boolean stamped = true;
		if (view) {
			// viewing license must be careful to flag if stamped
			stamped = stamped(coreNode);
			if (stamped) {
				try {
					validateCore(coreNode, rootNode, driverNode,
					        sortedFeatureNames, licenseString);
				} catch (LicenseException le) {
					throw le;
				}
			}
		} else {
			// not viewing need to stamp if not stamped
			try {
				// Outside view mode the core is always validated. This also sets installed, which
				// checkExpired needs.
				validateCore(coreNode, rootNode, driverNode, sortedFeatureNames,
				        licenseString);
			} catch (LicenseException le) {
				errors.add(le.toString());
				throw le;
			}
		}
		// tell the user the file has been stamped
		if (view && stamped)
			errors.add("file " + licenseString + " has been timestamped");

		LicenseID = XDCrypto.crypto(false, encryptedID);

		// process each feature with encoded unlock code
		xmlnode = driverNode.getFirstChildNode();
		while (xmlnode != null) {
			// loop over associated modules/features
			String name = xmlnode.getAttribute("NAME").trim();

			// The core node passes this check once validateCore has set its CODE and DESCRIPTION
			// attributes.
			String featureCode = xmlnode.getAttribute("CODE");
			if ((featureCode == null) || (featureCode.trim().length() == 0)) {
				subParms[0] = "8";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ")
				        .append((String) subParms[0]).append(")")
				        .append("<BR> License File ").append(licenseString)
				        .append(" has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid", subParms);
			}
			featureCode = featureCode.trim();
			String description = xmlnode.getAttribute("DESCRIPTION");
			if ((description == null) || (description.trim().length() == 0)) {
				subParms[0] = "9";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ")
				        .append((String) subParms[0]).append(")")
				        .append("<BR> License File ").append(licenseString)
				        .append(" has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid", subParms);
			}
			// The core and DAR27 entries are never counted as components or features.
			if ((name.equals("IWCORE")) || (name.equals("DAR27"))) {
				// core and internal checksum entries are not user features
			} else {
				knownComponents.add(name);

				// Keyed by feature code, so a repeated code keeps the description of the last node
				// seen.
				String result = (String) allFeatures.put(featureCode,
				        description);

				String encUnlockCode = xmlnode.getAttribute("UNLOCK");
				String unlockCode = XDCrypto.crypto(false, encUnlockCode);
				Integer daysLeft = new Integer(0);

				// True only when the unlock code's first five fields match this machine's CPUs and
				// site code plus this feature's code and name, in the order its fifth field
				// selects.
				boolean licensed = testUnlockCode(unlockCode,
				        featureCode, name);

				if (view) {
					// Added once per feature, but the TreeSet keeps a single copy.
					errors
					        .add("file " + licenseString
					                + " has an internal ID of " + LicenseID);
					if (stamped) {
						try {
							daysLeft = checkExpired(unlockCode,
							        licenseString);
						} catch (LicenseException le) {
							errors.add(le.toString());
							throw le;
						}
						expDates.put(featureCode, daysLeft.toString());
					} else {
						// Without stamping, installed was never set, so the raw period text from
						// the unlock code is stored instead of a day count.
						expDates.put(featureCode, getExpirationPeriod(unlockCode));
					}

					if (licensed) {
						licensedFeatures.add(featureCode);
						errors
						        .add("file "
						                + licenseString
						                + " has a licensed feature code of "
						                + featureCode);
						authorizedComponents.add(name);
					}
				} else {
					// Example: with localID "X", a LicenseID of "Y" is invalid, while "SITE" or
					// "SUPERUSER" is valid. A null localID accepts any ID.
					boolean validID = false;
					// the ID matches when no local ID is given, when it equals
					// the local ID, or for SUPERUSER and SITE licenses
					if ((localID != null)
					        && (!LicenseID.equals(localID))
					        && (!LicenseID.equals("SUPERUSER"))
					        && (!LicenseID.equals("SITE")))
						validID = false;
					else
						validID = true;

					// Only a licensed feature with a foreign ID fails. An unlicensed one falls
					// through to the trial check below.
					if (licensed & !validID) {
						subParms[0] = "36";
						errors.add(new StringBuilder().append(
						        "License File Invalid(error code ")
						        .append((String) subParms[0])
						        .append(")")
						        .append("<BR> License File ")
						        .append(licenseString)
						        .append(
						                " has been corrupted and must be replaced")
						        .toString());
						throw new LicenseException(
						        "ex.license.invalidID", subParms);
					}
					try {
						// Runs even for licensed features, so a bad period field or a clock
						// earlier than the install time still throws.
						daysLeft = checkExpired(unlockCode, licenseString);
					} catch (LicenseException le) {
						errors.add(le.toString());
						throw le;
					}

					if (licensed) {
						// "-1" marks a licensed feature. Unlicensed ones store the remaining trial
						// days, where "0" means expired.
						expDates.put(featureCode, "-1");
					} else {
						expDates.put(featureCode, daysLeft.toString());
					}

					// A feature counts as available either when licensed or while its trial has at
					// least one day left.
					if (licensed || (daysLeft.intValue() > 0)) {
						licensedFeatures.add(featureCode);
						authorizedComponents.add(name);
					}
				}
			}
			xmlnode = xmlnode.getRightNode();
		}
		String[] b = new String[licensedFeatures.size()];
		String[] licfeat = (String[]) licensedFeatures.toArray(b);
		// Null unless the document was stamped in stream mode. In that case it is the serialized
		// license for the caller to store.
		return license_out_stream;
	}

	public Set getErrors() {
		// Returns the live set, so later additions and clearErrors() are visible to the holder.
		return errors;
	}

	public void clearErrors() {
		errors.clear();
	}

	public String[] getFeatures() {
		// The keys come from a TreeMap, so the codes are returned in sorted order.
		Set featureSet = allFeatures.keySet();
		String[] a = new String[featureSet.size()];
		return (String[]) featureSet.toArray(a);
	}

	public Map getExpDates() {
		return expDates;
	}

	public Map getFullDescriptions() {
		// Returns the same live map as getAllFeatures, mapping feature code to description.
		return allFeatures;
	}

	public Map getAllFeatures() {
		return allFeatures;
	}

	public String[] getLicensedFeatures() {
		String[] a = new String[licensedFeatures.size()];
		return (String[]) licensedFeatures.toArray(a);
	}

	public String[] getAuthorizedComponents() {
		String[] a = new String[authorizedComponents.size()];
		return (String[]) authorizedComponents.toArray(a);
	}

	public String[] getKnownComponents() {
		String[] a = new String[knownComponents.size()];
		return (String[]) knownComponents.toArray(a);
	}

	public String licenseString() {
		return licenseString;
	}

	// Private methods

	private Integer checkExpired(String unlockCode, String licenseString)
	        throws LicenseException {
		// Reads the seventh field as a trial length in days and measures it from installed,
		// returning the whole days left. It returns 0 once the trial has passed.
		Integer daysLeft = new Integer(0);

		// get last item of unlockCode for expiration period
		// and calculate how many days are left
		String expPeriod = getExpirationPeriod(unlockCode);
		int trialDays;
		try {
			// A non-numeric seventh field such as "abc" ends in error code 14.
			trialDays = new Integer(expPeriod);
		} catch (NumberFormatException e) {
			subParms[0] = "14";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ").append(
			        (String) subParms[0]).append(")").append(
			        "<BR> License File ").append(licenseString).append(
			        " has been corrupted and must be replaced").toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		long now = System.currentTimeMillis();
		// The multiplication happens in long, so a large day count does not overflow int. For
		// example, 30 days becomes 2592000000 ms.
		long trial_period = ((long) trialDays) * 24L * 60L * 60L * 1000L;
		// A clock earlier than the recorded install time is rejected rather than being treated as
		// extra trial time.
		if (now < installed) {
			subParms[0] = "40";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ").append(
			        (String) subParms[0]).append(")").append(
			        "<BR> License File ").append(licenseString).append(
			        " has system time that does not match").toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		long expire = installed + trial_period;
		if (now < expire) {
			// Partial days round up. With 19.5 days left, 19 whole days plus 1 gives 20. One
			// millisecond left gives 1.
			long sf = ((expire - now) / 86400000L) + 1L;
			Long sofar = new Long(sf);
			daysLeft = new Integer(sofar.intValue());
			Date d = new Date(installed);
		}
		return daysLeft;
	}

	/**
	 * Decrypts the core unlock code and checks that it has seven fields. It returns false when the
	 * code still matches the default 00000000 for IWCORE, and throws code 21 otherwise.
	 */
	private boolean stamped(INode dateNode) throws LicenseException {
		boolean stamped = true;
		String encInstallDate = dateNode.getAttribute("UNLOCK");
		String installDate = XDCrypto.crypto(false, encInstallDate);
		StringTokenizer st = new StringTokenizer(installDate, ",");
		if (st.countTokens() != 7) {
			subParms[0] = "25";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ").append(
			        (String) subParms[0]).append(")").append(
			        "<BR> License File ").append(licenseString).append(
			        " has been corrupted and must be replaced").toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		if (testUnlockCode(installDate, "00000000", "IWCORE")) {
			// code set as the default 00000000,
			// so the file has not been stamped yet
			stamped = false;
		} else {
			subParms[0] = "21";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ").append(
			        (String) subParms[0]).append(")").append(
			        "<BR> License File ").append(licenseString).append(
			        " has been corrupted and must be replaced").toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		return stamped;
	}

	/**
	 * On a first run it validates the core entry and stamps the document: it records the current
	 * time as the install time, adds a DAR27 entry holding a CRC of the sorted names, and saves
	 * the result. The core unlock must still match the default 00000000 code, otherwise code 21 is
	 * thrown.
	 */
	private void validateCore(INode dateNode, INode treeRoot,
	        INode driverNode, SortedSet names, String licenseString)
	        throws LicenseException {
		boolean firstTime = false;
		String encInstallDate = dateNode.getAttribute("UNLOCK");
		String installDate = XDCrypto.crypto(false, encInstallDate);
		StringTokenizer st = new StringTokenizer(installDate, ",");
		if (st.countTokens() != 7) {
			subParms[0] = "25";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ").append(
			        (String) subParms[0]).append(")").append(
			        "<BR> License File ").append(licenseString).append(
			        " has been corrupted and must be replaced").toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		if (testUnlockCode(installDate, "00000000", "IWCORE")) {
			firstTime = true;
		} else {
			subParms[0] = "21";
			errors.add(new StringBuilder().append(
			        "License File Invalid(error code ").append(
			        (String) subParms[0]).append(")").append(
			        "<BR> License File ").append(licenseString).append(
			        " has been corrupted and must be replaced").toString());
			throw new LicenseException("ex.license.fileinvalid", subParms);
		}
		if (firstTime) {
			try {
				// A false return means a DAR27 entry was already listed. The catch below also
				// catches that LicenseException, so errors gains a second message and the new
				// exception wraps the first.
				if (!names.add("DAR27")) {
					subParms[0] = "22";
					errors.add(new StringBuilder().append(
					        "License File Invalid(error code ").append(
					        (String) subParms[0]).append(")").append(
					        "<BR> License File ").append(licenseString)
					        .append(" has been corrupted and must be replaced")
					        .toString());
					throw new LicenseException("ex.license.fileinvalid",
					        subParms);
				}
			} catch (Exception e) {
				errors.add("License File Exception for "
				        + licenseString + " " + e);
				throw new LicenseException("ex.license.fileinvalid", e);
			}
		}
		// checksum over the sorted feature names and unlock codes

		String[] stringNames = (String[]) names.toArray(new String[0]);
		// Entries are joined with no separator, in the TreeSet's sorted order. For example,
		// {"B","A"} gives "AB", so the CRC does not depend on document order.
		StringBuffer bigList = new StringBuffer(stringNames.length * 4);
		for (int i = 0; i < stringNames.length; i++) {
			bigList.append(stringNames[i]);
		}

		// getBytes() uses the platform default charset, so non-ASCII names can give a different
		// CRC on another platform.
		Integer crc = new Integer(CRC.crc32((bigList.toString()).getBytes()));
		if (!firstTime) {
			installed = Long.parseLong(installDate.trim());
			INode dariusNode = driverNode.getFirstChildNode();
			for (; dariusNode != null; dariusNode = dariusNode
			        .getRightNode()) {
				String code = dariusNode.getAttribute("CODE");
				if ((code == null) || (code.trim().length() == 0)) {
					subParms[0] = "8";
					errors.add(new StringBuilder().append(
					        "License File Invalid(error code ").append(
					        (String) subParms[0]).append(")").append(
					        "<BR> License File ").append(licenseString).append(
					        " has been corrupted and must be replaced")
					        .toString());
					throw new LicenseException("ex.license.fileinvalid",
					        subParms);
				}
				if (code.equals("DSDF")) {
					break;
				}
			}
			if (dariusNode == null) {
				subParms[0] = "23";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ").append(
				        (String) subParms[0]).append(")").append(
				        "<BR> License File ").append(licenseString).append(
				        " has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid",
				        subParms);
			}
			String unlock = dariusNode.getAttribute("UNLOCK");
			String crcString = XDCrypto.crypto(false, unlock);
			Integer crcStored = new Integer(crcString);
			if (crcStored.intValue() != crc.intValue()) {
				subParms[0] = "25";
				errors.add(new StringBuilder().append(
				        "License File Invalid(error code ").append(
				        (String) subParms[0]).append(")").append(
				        "<BR> License File ").append(licenseString).append(
				        " has been corrupted and must be replaced")
				        .toString());
				throw new LicenseException("ex.license.fileinvalid",
				        subParms);
			}
		} else {
			// The install time is the current time in milliseconds. It is stored encrypted in the
			// core UNLOCK, and checkExpired measures from it.
			installed = System.currentTimeMillis();
			String NewDate = String.valueOf(installed);
			
			dateNode.setAttribute("UNLOCK", XDCrypto.crypto(true, NewDate));
			
			// These attributes are set so the core node passes the CODE and DESCRIPTION checks in
			// the second loop of process().
			dateNode.setAttribute("DESCRIPTION", "IWCORE SERVICES");
			dateNode.setAttribute("CODE", "IW7C");
			// The new DAR27 entry stores the encrypted CRC. process() skips it by name when
			// building feature lists.
			INode darNode = licenseDoc.createNode("FEATURE");
			darNode.setAttribute("CODE", "DSDF");
			darNode.setAttribute("DESCRIPTION", "DARIUS ADAPTER");
			darNode.setAttribute("NAME", "DAR27");
			darNode.setAttribute("UNLOCK", XDCrypto.crypto(true, crc.toString()));
			// Placed first, so the second pass of process() meets this node before the others.
			driverNode.setFirstChildNode(darNode);
			String flattenedLicenseFile = licenseDoc
			        .getRootXML();
			// In stream mode the document is kept as a string for process() to return, and nothing
			// is written to disk.
			if (stream) {
				license_out_stream = flattenedLicenseFile;
			}
			else {
			PrintWriter writer = null;
			File licenseFile = new File(licenseString);
			try {
				// Writes UTF-8 over the file named by licenseString, replacing its contents, and
				// the finally block closes it.
				writer = new PrintWriter (new OutputStreamWriter(
				new FileOutputStream(licenseFile),"UTF8"));
				if (writer == null) {
					errors.add("license file exception : could not write out file to " + licenseString);
					throw new LicenseException("ex.license.fileioerror");
				} else {
					// The declaration is written separately, ahead of the root XML returned by
					// getRootXML.
					writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
					writer.print(flattenedLicenseFile);
					writer.flush();
				}
			} catch (IOException ioe) {
				// Any IOException becomes "ex.license.fileioerror", with an "access denied"
				// message naming the file.
				subParms[0] = " access denied to " + licenseString;
				errors.add((String)subParms[0]);
				LicenseException le =
					new LicenseException("ex.license.fileioerror",subParms);
				throw le;
			} finally {
	            if (writer != null) {
	                writer.close();
	            }
	        }
			}
		}
	}

	/**
	 * Drops the text up to and including the sixth comma, leaving the seventh field. For
	 * "A,B,C,D,1,iway,30" this returns "30".
	 */
	private String getExpirationPeriod(String unlockCode) {
		String tempString = new String(unlockCode);
		for (int i = 0; i < 6; i++) {
			int cIndex = tempString.indexOf(',');
			tempString = tempString.substring(cIndex + 1);
		}
		return tempString;
	}

	/**
	 * Skips five commas, then cuts at the next comma to return the sixth field, or the rest of the
	 * string if no comma follows.
	 */
	private String getDriver(String unlockCode) {
		String tempString = new String(unlockCode);
		for (int i = 0; i < 5; i++) {
			int cIndex = tempString.indexOf(',');
			tempString = tempString.substring(cIndex + 1);
		}
		int cIndex = tempString.indexOf(',');
		if (cIndex == -1)
			return tempString;
		tempString = tempString.substring(0, cIndex);
		return tempString;
	}

	/**
	 * Returns the text before the fifth comma, which is the first five fields. For
	 * "A,B,C,D,1,iway,30" totIndex ends at 10, one past that comma, and the decrement gives
	 * "A,B,C,D,1".
	 */
	private String getDecodeString(String unlockCode) {
		int totIndex = 0;
		String tempString = new String(unlockCode);
		for (int i = 0; i < 5; i++) {
			int cIndex = tempString.indexOf(',');
			cIndex++;
			tempString = tempString.substring(cIndex);
			totIndex += cIndex;
		}
		totIndex--;
		return unlockCode.substring(0, totIndex);
	}

	/**
	 * The fifth field selects which of six orders the local CPUs, site code, feature code and name
	 * must appear in. An unrecognized selector leaves the expected string empty, so the match
	 * fails.
	 */
	private boolean testUnlockCode(String unlockCode, String featureCode,
	        String name) {
		String decodeString = getDecodeString(unlockCode);

		int index = decodeString.lastIndexOf(',');

		String decode = decodeString.substring(index + 1);

		StringBuffer matchbuf = new StringBuffer();
		// Example: selector "1" with CPUs "4", siteCode "S", code "F1" and name "N" expects
		// "4,S,F1,N,1".
		if (decode.equals("1")) {
			matchbuf.append(CPUs).append(",").append(siteCode)
			        .append(",").append(featureCode).append(",").append(
			                name).append(",").append(decode);
		} else if (decode.equals("2")) {
			matchbuf.append(CPUs).append(",").append(featureCode)
			        .append(",").append(siteCode).append(",").append(
			                name).append(",").append(decode);
		} else if (decode.equals("8")) {
			matchbuf.append(siteCode).append(",").append(CPUs)
			        .append(",").append(featureCode).append(",").append(
			                name).append(",").append(decode);
		} else if (decode.equals("4")) {
			matchbuf.append(siteCode).append(",").append(featureCode)
			        .append(",").append(CPUs).append(",").append(name)
			        .append(",").append(decode);
		} else if (decode.equals("16")) {
			matchbuf.append(featureCode).append(",").append(siteCode)
			        .append(",").append(CPUs).append(",").append(name)
			        .append(",").append(decode);
		} else if (decode.equals("32")) {
			matchbuf.append(featureCode).append(",").append(CPUs)
			        .append(",").append(siteCode).append(",").append(
			                name).append(",").append(decode);
		}

		// The whole five-field prefix must match exactly, including the selector itself.
		if (decodeString.equals(matchbuf.toString())) {
			return true;
		} else {
			return false;
		}
	}
}
