/*
 * Loads a KeyStore from a file after checking its settings, and on class load tries to register
 * two security providers, one of which serves PKCS12 keystores.
 */
package com.melnero.security;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * Loads keystores and registers the SSL and BouncyCastle security providers.
 *
 */
public class KeyStoreUtil
{

  static {
    // Providers are loaded by class name, so a missing library leaves only that provider
    // unregistered instead of failing class loading.
    try {
      Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
    } catch (Throwable ignore) {
      // providers that cannot be loaded are skipped
    }
    try {
      Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
    } catch (Throwable ignore) {
      // providers that cannot be loaded are skipped
    }
  }

  public static KeyStore getKeyStore(String keystoreFile,
                                     String keystoreType,
                                     String keystorePass)
  {
    // A null file, a null or "none" type, or a null password fail with IllegalArgumentException;
    // an empty password passes.
    if (keystoreFile == null)
      throw new IllegalArgumentException(
        "Please, configure the keystore under S/MIME or SSL section of the system properties");
    if (keystoreType == null || keystoreType.equalsIgnoreCase("none"))
      throw new IllegalArgumentException(
        "Please, specify the keystore type under S/MIME or SSL section of the system properties");
    if (keystorePass == null)
      throw new IllegalArgumentException(
        "Please, configure the keystore password under S/MIME or SSL section of the system properties");

    KeyStore ks = null;
    try {
      if (keystoreType.equalsIgnoreCase("PKCS12")) {
        // PKCS12 is requested from the "BC" provider, so it works only if the BouncyCastle
        // registration above succeeded.
        ks = KeyStore.getInstance(keystoreType, "BC");
      } else {
        ks = KeyStore.getInstance(keystoreType);
      }
      try (FileInputStream in = new FileInputStream(keystoreFile)) {
        ks.load(in, keystorePass.toCharArray());
      }
    } catch (Exception ex) {
      // Any failure, such as a missing file, an unknown type or provider, or a wrong password,
      // surfaces as IllegalStateException.
      throw new IllegalStateException("Problem loading keystore: " + ex + "; make sure the password is correct");
    }

    return ks;
  }
}
