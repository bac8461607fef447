/*
 * Fixed set of digest algorithms, each pairing an object identifier with its name; the private
 * constructor allows only the SHA1 and MD5 instances.
 */
package com.melnero.security;

public class DigestAlgorithm {

    private String oid;
    private String name;

    private DigestAlgorithm(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

    public String getOID() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public static final DigestAlgorithm SHA1 = new DigestAlgorithm(
            "1.3.14.3.2.26", "SHA1");

    public static final DigestAlgorithm MD5 = new DigestAlgorithm(
            "1.2.840.113549.2.5", "MD5");

}
