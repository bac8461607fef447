/*
 * A fixed set of encryption algorithms, each a constant pairing an object identifier string with a
 * name; the private constructor means no instances exist beyond the four constants, so they can be
 * compared by reference.
 */
package com.melnero.security;

public class EncryptionAlgorithm {

    private String oid;
    private String name;

    private EncryptionAlgorithm(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public static final EncryptionAlgorithm DES_EDE3 = new EncryptionAlgorithm(
            "1.2.840.113549.3.7", "DES_EDE3");

    public static final EncryptionAlgorithm RC2 = new EncryptionAlgorithm(
            "1.2.840.113549.3.2", "RC2");

    public static final EncryptionAlgorithm IDEA = new EncryptionAlgorithm(
            "1.3.6.1.4.1.188.7.1.1.2", "IDEA");

    public static final EncryptionAlgorithm CAST5 = new EncryptionAlgorithm(
            "1.2.840.113533.7.66.10", "CAST5");

}
