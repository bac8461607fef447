/*
 * Runs the keytool of the JDK that executes the tests as a child process and throws with its
 * output on a non-zero exit; keyPair uses it to create a store file in a given directory.
 */
package com.melnero.security;

import java.io.File;

/**
 * Test helper: runs the JDK's keytool.
 */
public class KeyTool {

    public static void run(String[] args) throws Exception {
        String[] cmd = new String[args.length + 1];
        // The path comes from java.home, so the keytool matches the running JDK.
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Standard error is merged into standard output and read in full before waitFor, so one
        // read gets every message and the child cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + out);
    }

    /** Makes a keystore holding one RSA key pair under alias, certified for 127.0.0.1, both passwords pass. */
    public static File keyPair(File dir, String name, String type, String alias, String pass) throws Exception {
        File ks = new File(dir, name);
        // -J passes the system property to the JVM that runs keytool, and -validity 2 keeps the
        // certificate valid for two days.
        run(new String[] { "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=" + alias, "-ext", "san=ip:127.0.0.1", "-validity", "2", "-keystore", ks.getPath(), "-storetype", type,
            "-storepass", pass, "-keypass", pass, "-J-Dkeystore.pkcs12.legacy" });
        return ks;
    }
}
