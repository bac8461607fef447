/*
 * Drives the licence checker through its failure paths: a folder with no licence, a licence with
 * no install file or with one for another product, licence files that fail to parse or lack
 * required parts, and the static LicenseManager front end. Each case writes its files into a JUnit
 * temporary folder and runs init. It then asserts the "failed" outcome, that no feature or
 * component is granted, and that the error set holds the expected text. Several cases also check
 * that the licence file's bytes are unchanged by the check.
 */
package com.melnero.license;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every licence and install file here is made to be rejected.
 */
public class LicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shared opening of a licence document. Callers append a FEATURE and close the DRIVER and
     * LICENSES elements.
     */
    static final String DRIVER = "<LICENSES CPU=\"1\" SITECODE=\"TEST\" ID=\"ENCR(0)\"><DRIVER NAME=\"iway\" VERSION=\"5.5\">";

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Creates parent folders so that names such as "bin/install.xml" can be written.
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Returns the first error string that contains text. If none does, fail throws with the whole
     * set in its message, so the trailing return is never reached.
     */
    static String errorsContaining(Set errors, String text) {
        for (Iterator i = errors.iterator(); i.hasNext();) {
            String e = (String) i.next();
            if (e.contains(text))
                return e;
        }
        fail(text + " not in " + errors);
        return null;
    }

    /** Runs the check on a fresh iwayLicense and asserts that it refuses with an error holding reason. */
    static ILicense rejected(String[][] properties, String reason) throws Exception {
        ILicense lic = new iwayLicense();
        // Cleared first, so the search below looks only at errors from this init.
        lic.clearErrors();
        for (int i = 0; i < properties.length; i++)
            assertTrue(lic.setProperty(properties[i][0], properties[i][1]));
        lic.init();
        assertEquals("failed", lic.getProperty("outcome"));
        assertFalse(lic.licensedFeature("IWCORE"));
        assertFalse(lic.authorizedComponent("IWCORE"));
        errorsContaining(lic.getErrors(), reason);
        return lic;
    }

    @Test
    public void missingAndForeignInstall() throws Exception {
        String dir = tmp.newFolder("empty").getPath();
        rejected(new String[][] { { "path", dir } }, "License File Not Found");

        File license = write("license.xml", DRIVER + "<FEATURE NAME=\"IWCORE\" UNLOCK=\"ENCR(0)\"/></DRIVER></LICENSES>");
        byte[] before = Files.readAllBytes(license.toPath());
        // With a licence now present in the folder but no install file, the failure reason moves
        // on to the install file.
        rejected(new String[][] { { "path", tmp.getRoot().getPath() } }, "install file not found");
        File install = write("bin/install.xml", "<PRODUCT NAME=\"OTHER\"><ID>1</ID></PRODUCT>");
        // An install file for another product is rejected with "(33)" in the error text.
        rejected(new String[][] { { "file", license.getPath() }, { "install", install.getPath() } }, "(33)");
        assertArrayEquals(before, Files.readAllBytes(license.toPath()));
    }

    @Test
    public void rejectedLicenceFiles() throws Exception {
        String[][] cases = {
            { "this is not XML", "failure to parse" },
            { "<LICENSE CPU=\"1\" SITECODE=\"TEST\" ID=\"ENCR(0)\"/>", "error code 2" },
            { DRIVER + "<FEATURE UNLOCK=\"ENCR(0)\"/></DRIVER></LICENSES>", "error code 6" },
            { DRIVER + "<FEATURE NAME=\"IWCORE\" UNLOCK=\"plain\"/></DRIVER></LICENSES>", "error code 10" } };
        for (int i = 0; i < cases.length; i++) {
            File f = write("license" + i + ".xml", cases[i][0]);
            byte[] before = Files.readAllBytes(f.toPath());
            ILicense lic = rejected(new String[][] { { "file", f.getPath() }, { "view", "on" } }, cases[i][1]);
            assertArrayEquals(before, Files.readAllBytes(f.toPath()));
            // Cases from index 2 on carry DRIVER, whose version 5.5 is also reported among the
            // errors.
            if (i >= 2)
                errorsContaining(lic.getErrors(), "has an version of 5.5");
        }
    }

    @Test
    public void licenseManager() throws Exception {
        write("license.xml", DRIVER + "<FEATURE NAME=\"IWCORE\" UNLOCK=\"ENCR(0)\"/></DRIVER></LICENSES>");
        LicenseManager.clearErrors();
        assertTrue(LicenseManager.setProperty("path", tmp.getRoot().getPath()));
        LicenseManager.init();
        assertEquals("failed", LicenseManager.getProperty("outcome"));
        assertFalse(LicenseManager.licensedFeature("IWCORE"));
        assertFalse(LicenseManager.authorizedComponent("IWCORE"));
        errorsContaining(LicenseManager.getErrors(), "install file not found");
        assertFalse(LicenseManager.setProperty("colour", "red"));
    }
}
