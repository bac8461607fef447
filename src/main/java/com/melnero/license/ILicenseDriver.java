package com.melnero.license;

import java.util.Map;
import java.util.Set;

/**
 * This is the contract for a decoder of license data. process() does the work and returns its
 * result, and the getters report what that run found. clearErrors() resets the store's messages
 * before a fresh run.
 */
public interface ILicenseDriver {
    /**
     * This is where the process will be called.
     *
     * @return A string containing a return value.
     * @throws com.melnero.license.LicenseException
     *
     */

    public String process() throws LicenseException;

    /**
     * Get Errors for behind the scenes.
     *
     * @return a set of error message strings
     */
    Set getErrors();

    /**
     * Clear any error messages on the stack for a clean start on this
     * run.
     */
    void clearErrors();

    /**
     * The list of features
     *
     * @return A String array of the features.
     */
    String[] getFeatures();

    /**
     * The expiration of the various features.
     *
     * @return A map of feature to expiration.
     */
    Map getExpDates();

    /**
     * The full feature descriptions.
     *
     * @return A map of the feature descriptions.
     */
    Map getFullDescriptions();

    /**
     * All features found.
     *
     * @return A map of all features.
     */
    Map getAllFeatures();

    /**
     * The features that were licensed.
     *
     * @return A String array of the licensed features.
     */
    String[] getLicensedFeatures();

    /**
     * The components that were authorized.
     *
     * @return A String array of the authorized components.
     */
    String[] getAuthorizedComponents();

    /**
     * The components that are known.
     *
     * @return A String array of the known components.
     */
    String[] getKnownComponents();

    String getEID();

}
