/*
 * Checks that KeyStoreUtil.getKeyStore opens both a JKS store and a PKCS12 store made by keytool
 * and finds the key entry under its alias. It must reject a missing file with
 * IllegalStateException and an unknown store type with IllegalArgumentException.
 */
package com.melnero.security;

import static org.junit.Assert.*;

import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in its own JVM (surefire reuseForks=false): no S/MIME class has registered BouncyCastle.
 */
public class KeyStoreUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadKeyStores() throws Exception {
        String[] types = { "JKS", "PKCS12" };
        for (int i = 0; i < types.length; i++) {
            // The stores are named ks0 and ks1 after the loop index; both use alias me and
            // password secret.
            String file = KeyTool.keyPair(tmp.getRoot(), "ks" + i, types[i], "me", "secret").getPath();
            KeyStore ks = KeyStoreUtil.getKeyStore(file, types[i], "secret");
            assertTrue(types[i], ks.isKeyEntry("me"));
        }
        try {
            KeyStoreUtil.getKeyStore(tmp.getRoot().getPath() + "/missing", "JKS", "secret");
            fail("missing file accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            // ks0 exists as a JKS file, so only the type is wrong here, which keeps this case
            // apart from the missing file.
            KeyStoreUtil.getKeyStore(tmp.getRoot().getPath() + "/ks0", "none", "secret");
            fail("type none accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
