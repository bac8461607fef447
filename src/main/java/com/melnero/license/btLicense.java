package com.melnero.license;

/**
 * The "bt" OEM implementation of ILicense.
 */
public class btLicense extends BaseLicense {

	public btLicense() {
		// The base constructor runs first, so the assignments below override its values.
		super();
		  // Permission flags
        perms[0] = true;
        perms[1] = true;
        perms[2] = true;
        perms[3] = true;
        perms[4] = true;
        perms[5] = true;
        
        // License rules
        rules[0] = false;
        rules[1] = false;
        // Only rules 2 and 4 are enabled, and both signed flags are set.
        rules[2] = true;
        rules[3] = false;
        rules[4] = true;
        rules[5] = false;
        rules[6] = false;
        rules[7] = false;
        rules[8] = false;
        rules[9] = false;
        
        signed_dict = true;
        signed_pflows = true;
        
	}

    @Override
	public String whoAmI() {
        return("bt");
    }
	
    // Marks initialization as successful and grants a free pass without reading a license.
    @Override
	public synchronized void init() {
        // Both flags are set on every call, so repeated init calls give the same state and never
        // throw.
        initSucceeded = true;
        free_pass = true;
	}

}
