/*
 * Builds the fixed sap license: the constructor turns on permission flags 0 to 5 and sets rule
 * flags 0 to 9 in the inherited arrays, and whoAmI returns its label.
 */
package com.melnero.license;

/**
 * License permissions and rules for sap.
 */
public class sapLicense extends BaseLicense implements ILicense, ILicenseConstants
{

   public sapLicense()
   {
      super();
      perms[0] = true;
      perms[1] = true;
      perms[2] = true;
      perms[3] = true;
      perms[4] = true;
      perms[5] = true;
      // Only rules 0, 2 and 4 are true.
      rules[0] = true;
      rules[1] = false;
      rules[2] = true;
      rules[3] = false;
      rules[4] = true;
      rules[5] = false;
      rules[6] = false;
      rules[7] = false;
      rules[8] = false;
      rules[9] = false;
   }
   @Override
   public String whoAmI() { return("sap"); }

}
