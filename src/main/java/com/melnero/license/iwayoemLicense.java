/*
 * Builds the fixed OEM default license: after the superclass constructor runs, the constructor
 * turns on permission flags 0 to 5 and sets rule flags 0 to 9, and whoAmI returns its label.
 */
package com.melnero.license;

/**
 * License permissions and rules for the OEM default.
 */
public class iwayoemLicense extends BaseLicense implements ILicense, ILicenseConstants
{

   public iwayoemLicense()
   {
      super();
      perms[0] = true;
      perms[1] = true;
      perms[2] = true;
      perms[3] = true;
      perms[4] = true;
      perms[5] = true;
      // Of the ten rules, only 0, 5 and 9 are true.
      rules[0] = true;
      rules[1] = false;
      rules[2] = false;
      rules[3] = false;
      rules[4] = false;
      rules[5] = true;
      rules[6] = false;
      rules[7] = false;
      rules[8] = false;
      rules[9] = true;
   }
   @Override
   public String whoAmI() { return("oem default"); }

}
