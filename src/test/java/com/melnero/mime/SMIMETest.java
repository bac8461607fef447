/*
 * Round-trips EDI content through SMIMEHelper and SMIMEReadHelper. It covers every mix of signing,
 * encryption and compression, both build methods, base64 on and off, and each cipher and digest.
 * For each one it checks the outer content type and that the original bytes come back. Other tests
 * cover the reader's error codes for an untrusted signer, a tampered body and the wrong decryption
 * key, trust through a CA or a PKCS12 store, the MIC the reader reports, and the helper's main
 * method sending mail. Messages are serialised and parsed again before reading, so the checks see
 * what a receiver would get.
 */
package com.melnero.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnero.security.DigestAlgorithm;
import com.melnero.security.EncryptionAlgorithm;
import com.melnero.security.KeyStoreUtil;
import com.melnero.stubs.ConsoleLogger;

public class SMIMETest {

    /**
     * A small X12 purchase-order interchange. The tamper test edits its ST*850 segment.
     */
    static final byte[] EDI = "ISA*00*          *00*          *ZZ*SENDER*ZZ*RECEIVER~ST*850*0001~BEG*00*SA*4500~SE*3*0001~\r\n".getBytes();
    static final String PASS = TestKeys.PASS;
    /**
     * Flag bits, combined with | to choose which layers to apply.
     */
    static final int S = SMIMEHelper.SIGN, E = SMIMEHelper.ENCRYPT, C = SMIMEHelper.COMPRESS;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static SMIMEHelper helper(KeyStore ks, String publicAlias, String privateAlias) {
        SMIMEHelper h = new SMIMEHelper();
        // As used here, publicAlias names the certificate to encrypt for and privateAlias the key
        // to sign with. The sender helper passes "receiver" and "sender".
        h.init(ks, publicAlias, privateAlias, PASS);
        return h;
    }

    static MimeBodyPart content() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(EDI, "application/edi-x12")));
        return part;
    }

    static MimeMessage message() throws Exception {
        // A null session is enough because the message is only written, never sent.
        MimeMessage m = new MimeMessage((Session) null);
        m.setDataHandler(new DataHandler(new ByteArrayDataSource(EDI, "application/edi-x12")));
        // saveChanges sets headers such as Content-Type from the data handler before the message
        // is wrapped or written.
        m.saveChanges();
        return m;
    }

    /** The message as a receiver gets it: written to bytes and parsed as a body part. */
    static MimeBodyPart received(Message msg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
    }

    static SMIMEReadHelper reader(KeyStore ks, String keyAlias, String certDir) throws Exception {
        // When certDir is not null, it is where the reader saves certificates of signers it
        // refuses, as readFailures shows.
        SMIMEReadHelper r = new SMIMEReadHelper(new ConsoleLogger(), certDir);
        r.init(ks, PASS, null, keyAlias, PASS);
        return r;
    }

    static byte[] bytes(MimeBodyPart p) throws Exception {
        return p.getInputStream().readAllBytes();
    }

    @Test
    public void buildAndRead() throws Exception {
        // All seven non-empty combinations of the three layers.
        int[] flags = { S, E, C, S | E, S | C, E | C, S | E | C };
        EncryptionAlgorithm[] encs = { EncryptionAlgorithm.DES_EDE3, EncryptionAlgorithm.RC2,
            EncryptionAlgorithm.IDEA, EncryptionAlgorithm.CAST5 };
        DigestAlgorithm[] digs = { DigestAlgorithm.SHA1, DigestAlgorithm.MD5 };
        SMIMEHelper sender = helper(TestKeys.sender(), "receiver", "sender");
        KeyStore receiver = TestKeys.receiver();
        for (int f = 0; f < flags.length; f++)
            for (int builder = 0; builder < 2; builder++)
                for (int b64 = 0; b64 < 2; b64++)
                    for (int e = 0; e < ((flags[f] & E) != 0 ? encs.length : 1); e++)
                        for (int d = 0; d < ((flags[f] & S) != 0 ? digs.length : 1); d++) {
                            String at = "flags " + flags[f] + " builder " + builder + " base64 " + b64 + " cipher " + e + " digest " + d;
                            // Builder 0 wraps a whole MimeMessage with buildSMIMEMessage, and
                            // builder 1 wraps a body part with buildSMIMEMessage1.
                            Message m = builder == 0
                                ? sender.buildSMIMEMessage(message(), flags[f], digs[d], encs[e], b64 == 1)
                                : sender.buildSMIMEMessage1(content(), flags[f], digs[d], encs[e], b64 == 1);
                            MimeBodyPart in = received(m);
                            ContentType ct = new ContentType(in.getContentType());
                            // The outermost layer decides the type: encryption if present,
                            // otherwise the signature, otherwise compression.
                            if ((flags[f] & E) != 0)
                                assertEquals(at, "enveloped-data", ct.getParameter("smime-type"));
                            else if ((flags[f] & S) != 0)
                                assertEquals(at, "multipart/signed", ct.getBaseType());
                            else
                                assertEquals(at, "compressed-data", ct.getParameter("smime-type"));
                            MimeBodyPart out = reader(receiver, "receiver", null).process(in);
                            assertEquals(at, "application/edi-x12", new ContentType(out.getContentType()).getBaseType());
                            assertArrayEquals(at, EDI, bytes(out));
                        }
    }

    /**
     * Returns the error code of the SMIMEHelperException that process raises. If process accepts
     * the input, fail throws, so the -1 is never returned.
     */
    static int failure(SMIMEReadHelper r, MimeBodyPart in) throws Exception {
        try {
            r.process(in);
        } catch (SMIMEHelperException e) {
            return e.getError();
        }
        fail("accepted");
        return -1;
    }

    @Test
    public void readFailures() throws Exception {
        SMIMEHelper sender = helper(TestKeys.sender(), "receiver", "sender");

        // a signer the reader does not trust: refused and its certificate saved
        File certDir = tmp.newFolder();
        KeyStore noSender = TestKeys.receiver();
        // With the "sender" entry removed, the reader lacks the signer's certificate.
        noSender.deleteEntry("sender");
        Message signed = sender.buildSMIMEMessage(message(), S, DigestAlgorithm.SHA1, null, true);
        assertEquals(SMIMEHelperException.AUTHENTICATON_FAILED, failure(reader(noSender, "receiver", certDir.getPath()), received(signed)));
        // The refused signer's certificate is written into certDir as one file.
        assertEquals(1, certDir.list().length);
        // a reader with no keystore trusts no signer
        assertEquals(SMIMEHelperException.AUTHENTICATON_FAILED, failure(new SMIMEReadHelper(new ConsoleLogger(), null), received(signed)));

        // a body changed after signing
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With base64 off, the EDI text stays readable in the serialised bytes, so it can be
        // edited.
        sender.buildSMIMEMessage(message(), S, DigestAlgorithm.SHA1, null, false).writeTo(out);
        // ISO-8859-1 maps bytes to chars one to one, so only the replaced text changes on the way
        // back to bytes.
        String tampered = new String(out.toByteArray(), "ISO-8859-1").replace("ST*850", "ST*851");
        MimeBodyPart in = new MimeBodyPart(new ByteArrayInputStream(tampered.getBytes("ISO-8859-1")));
        assertEquals(SMIMEHelperException.INTEGRITY_CHECK_FAILED, failure(reader(TestKeys.receiver(), "receiver", null), in));

        // encrypted for the receiver, read with the sender's key
        Message enc = sender.buildSMIMEMessage(message(), E, null, EncryptionAlgorithm.RC2, true);
        // The message was encrypted for the receiver, so the sender's key cannot open it.
        assertEquals(SMIMEHelperException.DECRYPTION_FAILED, failure(reader(TestKeys.sender(), "sender", null), received(enc)));

        // a signer certified by a CA that the reader trusts
        Message fromReceiver = helper(TestKeys.receiver(), null, "receiver").buildSMIMEMessage(message(), S, DigestAlgorithm.SHA1, null, true);
        // The sender's PKCS12 store gets the receiver store's CA certificate added, and the reader
        // uses that store to verify the receiver's signature.
        KeyStore caOnly = KeyStoreUtil.getKeyStore(TestKeys.senderFile(), "PKCS12", PASS);
        caOnly.setCertificateEntry("ca", TestKeys.receiver().getCertificate("ca"));
        assertArrayEquals(EDI, bytes(reader(caOnly, "sender", null).process(received(fromReceiver))));

        // a self-signed signer whose certificate is in a PKCS12 store
        KeyStore p12 = KeyStoreUtil.getKeyStore(TestKeys.senderFile(), "PKCS12", PASS);
        // signed was built by the sender above, and this reader holds the sender's own PKCS12
        // store.
        assertArrayEquals(EDI, bytes(reader(p12, "sender", null).process(received(signed))));
    }

    @Test
    public void mic() throws Exception {
        SMIMEHelper sender = helper(TestKeys.sender(), "receiver", "sender");
        MimeBodyPart part = content();
        Message signed = sender.buildSMIMEMessage1(part, S, DigestAlgorithm.MD5, null, true);
        SMIMEReadHelper r = reader(TestKeys.receiver(), "receiver", null);
        r.process(received(signed));
        // The message was signed with MD5, yet the reader's MIC equals the sender's SHA1 MIC of
        // the same part.
        assertEquals(sender.generateMICHeader(part, DigestAlgorithm.SHA1), r.getMIC());
        assertTrue(r.getMIC().endsWith(", SHA1"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sender.writeMimeBodyPart(part, out);
        // The SHA1 MIC over the part's written bytes matches as well, and an MD5 MIC of the same
        // bytes does not.
        assertEquals(r.getMIC(), sender.generateMICHeader(out.toByteArray(), DigestAlgorithm.SHA1));
        assertFalse(r.getMIC().equals(sender.generateMICHeader(out.toByteArray(), DigestAlgorithm.MD5)));
    }

    @Test
    public void mainSendsByMail() throws Exception {
        SmtpPeer peer = new SmtpPeer(null, null);
        try {
            // From the values passed, the arguments are the keystore file, its password, the key
            // alias and the mail host.
            SMIMEHelper.main(new String[] { TestKeys.senderFile(), PASS, "sender", "127.0.0.1" });
        } finally {
            peer.close();
        }
        assertEquals(1, peer.messages.size());
        // ISO-8859-1 turns the captured text back into the original bytes.
        MimeMessage got = new MimeMessage((Session) null, new ByteArrayInputStream(((String) peer.messages.get(0)).getBytes("ISO-8859-1")));
        assertEquals("multipart/signed", new ContentType(got.getContentType()).getBaseType());
        // The first part inside the signature is compressed data, so main signs a compressed body.
        MimeBodyPart inner = (MimeBodyPart) ((MimeMultipart) got.getContent()).getBodyPart(0);
        assertEquals("compressed-data", new ContentType(inner.getContentType()).getParameter("smime-type"));
    }
}
