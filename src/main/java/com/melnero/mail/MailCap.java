/*
 * Builds, on first use, one MailcapCommandMap shared by all callers, and registers the
 * BouncyCastle S/MIME content handlers for the PKCS#7 signature and mime types, in both plain and
 * x- forms, and for multipart/signed.
 */
package com.melnero.mail;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

/**
 * The command map of the S/MIME classes: the default mailcap entries plus the
 * BouncyCastle handlers of the S/MIME content types.
 */
public class MailCap {

    private static MailcapCommandMap map;

    private MailCap() {
    }

    /**
     * Synchronized so concurrent first calls create and fill the map only once; later calls get
     * the same instance.
     */
    public static synchronized CommandMap getCommandMap() {
        if (map == null) {
            map = new MailcapCommandMap();
            map.addMailcap("application/pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_signature");
            map.addMailcap("application/pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_mime");
            map.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_signature");
            map.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_mime");
            map.addMailcap("multipart/signed;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.multipart_signed");
        }
        return map;
    }
}
