package com.melnero.license;

/**
 * BaseLicense implements this interface, so these names are used there unqualified.
 */
public interface ILicenseConstants {
  /**
   * These are the strings getProperty() returns for outcome, the boolean flags and view.
   * setProperty() matches "on" as a literal.
   */
  public static final String SUCCESS = "success";
  public static final String FAILED = "failed";
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String ON = "on";
  public static final String OFF = "off";

  /**
   * These values index perms directly, so a new permission needs the next free index.
   */
  public static final int ALLOW_PATH = 0;  // DO NOT RE-SEQUENCE THESE!
  public static final int ALLOW_FILE = 1;
  public static final int ALLOW_DRIVER = 2;
  public static final int ALLOW_VIEW = 3;
  public static final int ALLOW_STREAM = 4;
  public static final int ALLOW_OUTCOME = 5;
  /**
   * This sizes perms and must stay one above the largest permission index.
   * MAX_INSTRUCTIONAL_CONSTANTS likewise sizes rules and must stay one above the largest rule
   * index, or indexing past the end throws.
   */
  public static final int MAX_PERMISSIBLE_CONSTANTS = 6;
  // Rules -- DO NOT RE-SEQUENCE THESE!
  public static final int ALLOW_MULTIPLE_LICENSE_FILES = 0;  //Allow alternate license files (license
  //                                              // files not named license.xml)
  public static final int ANY_LICENSE_CORRUPT_IS_ERROR = 1;  // is set, any license file that fails to
  //                                              // validate will cause all of the license files
  //                                              // to be considered corrupt (put more simply,
  //                                              // strict mode
  public static final int BASE_LICENSE_MISSING_IS_ERROR = 2;  // if a license file named "license.xml"
  //                                              // is not found, this will be an error.
  public static final int BASE_LICENSE_CORRUPT_IS_ERROR = 3;  // if a failure on license.xml is fatal
  //                                              // and causes everything to fail
  public static final int LICENSE_JAR_MISSING_IS_FREE_PASS = 4;  // If licensed signing library can't
  //                                              // be found, then set to free pass

  public static final int ALL_LICENSES_MISSING_IS_FREE_PASS = 5;  // If no license files are found,
  //                                              // then set to free pass.

  public static final int ALL_LICENSES_CORRUPT_IS_FREE_PASS = 6;  // If no license file passes validation,
  //                                              // then set to free pass.

  public static final int INSTALL_MISSING_IGNORE_ID = 7;  // It is possible to call this process with no system install.xml
  //                                              // latched on.
  public static final int INSTALL_CORRUPT_IGNORE_ID = 8;  // If the install configuration cannot be analyzed,
  //                                              // continue without an install ID.

  public static final int CONFLICTING_SIGNATURES_ALLOWED = 9;  // Conflicting site or CPU codes across license
  //                                              // files are reported and ignored instead of
  //                                              // failing the license.
  public static final int MAX_INSTRUCTIONAL_CONSTANTS = 10;
}
