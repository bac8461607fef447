package com.melnero.license;

/**
 * License for testing; the rules are read from the system property iway.test,
 * a string of ten characters where "1" sets the rule at that position.
 */
public class iwaytestLicense extends BaseLicense implements ILicense, ILicenseConstants
{

   public iwaytestLicense()
   {
      super();
      String test;
      try {
       // The property is read once, at construction. Later changes to it do not affect this
       // instance.
       test = System.getProperty("iway.test");
      }
      catch (Exception e) {
       String str1 = "error trying to find Java System variable iway.test: " +
           e.toString();
       throw new RuntimeException(str1);
      }
      // A missing property is recorded in errors and then thrown, so no instance is created.
      if (test == null) {
        String str1 = "iway.test rules array must be set with iwaytest as oem.";
        errors.add(str1);
        throw new RuntimeException(str1);
      }
      // There must be exactly ten characters, one for each rule index 0 to 9. Any other length
      // throws.
      if (test.length() != 10) {
        String str1 = "iway.test rules array must be complete.";
        errors.add(str1);
        throw new RuntimeException(str1);
      }
      for (int i = 0; i < test.length(); i++) {
        // Only "1" turns a rule on; any other character turns it off. For example, "1000010001"
        // sets rules 0, 5 and 9.
        if (test.regionMatches(i, "1", 0, 1)) rules[i] = true;
        else rules[i]=false;
      }
     perms[0] = true;
     perms[1] = true;
     perms[2] = true;
     perms[3] = true;
     perms[4] = true;
     perms[5] = true;
   }
   @Override
   public String whoAmI() { return("iway test"); }

}
