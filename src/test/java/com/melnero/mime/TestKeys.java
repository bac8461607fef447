package com.melnero.mime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import com.melnero.security.KeyStoreUtil;
import com.melnero.security.KeyTool;

/**
 * Test helper: the keystores of the S/MIME and AS tests, made once per JVM with keytool under target/.
 * sender.p12 (PKCS12) holds the key pair "sender"; receiver.jks (JKS) holds the key pair "receiver",
 * certified by the test CA "ca", and the trusted certificates of "ca" and "sender".
 */
public class TestKeys {

    public static final String PASS = "secret";
    public static File dir;

    static void keytool(String args) throws Exception {
        KeyTool.run((args + " -storepass " + PASS).split(" "));
    }

    /**
     * Runs once per JVM; later calls return the cached directory. It is synchronized so two test
     * classes cannot both run keytool. dir is set only after every step succeeds, so a failed run
     * leaves it null and the next call starts again in a new directory.
     */
    public static synchronized File dir() throws Exception {
        if (dir != null)
            return dir;
        File d = Files.createTempDirectory(Paths.get("target"), "keys").toFile();
        String p = d.getPath() + File.separator;
        // -ext bc:c marks "ca" as a certificate authority, so the certificate it issues for
        // "receiver" can chain to it. Keytool counts -validity in days.
        keytool("-genkeypair -alias ca -keyalg RSA -dname CN=ca -ext bc:c -validity 2 -keystore " + p + "ca.jks -keypass " + PASS);
        KeyTool.keyPair(d, "receiver.jks", "JKS", "receiver", PASS);
        KeyTool.keyPair(d, "sender.p12", "PKCS12", "sender", PASS);
        keytool("-exportcert -alias ca -keystore " + p + "ca.jks -rfc -file " + p + "ca.cer");
        keytool("-certreq -alias receiver -keystore " + p + "receiver.jks -file " + p + "receiver.csr");
        keytool("-gencert -alias ca -keystore " + p + "ca.jks -infile " + p + "receiver.csr -outfile " + p + "receiver.cer -rfc -validity 2");
        // The "ca" certificate must be in receiver.jks before receiver.cer is imported, so keytool
        // can complete the chain of the signed reply. -noprompt accepts it without asking.
        keytool("-importcert -noprompt -alias ca -file " + p + "ca.cer -keystore " + p + "receiver.jks");
        keytool("-importcert -alias receiver -file " + p + "receiver.cer -keystore " + p + "receiver.jks");
        keytool("-exportcert -alias sender -keystore " + p + "sender.p12 -storetype PKCS12 -file " + p + "sender.cer");
        keytool("-importcert -noprompt -alias sender -file " + p + "sender.cer -keystore " + p + "receiver.jks");
        dir = d;
        return d;
    }

    public static String senderFile() throws Exception {
        return new File(dir(), "sender.p12").getPath();
    }

    /** The sender's keystore with the receiver's certificate added, to encrypt for it. */
    public static KeyStore sender() throws Exception {
        KeyStore ks = KeyStoreUtil.getKeyStore(senderFile(), "PKCS12", PASS);
        // Only the receiver's certificate is copied in, not its key, so the sender can encrypt for
        // the receiver but cannot decrypt.
        ks.setCertificateEntry("receiver", receiver().getCertificate("receiver"));
        return ks;
    }

    public static KeyStore receiver() throws Exception {
        return KeyStoreUtil.getKeyStore(new File(dir(), "receiver.jks").getPath(), "JKS", PASS);
    }
}
