/*
 * Unwraps an incoming S/MIME body part layer by layer and records a message integrity check (MIC)
 * value along the way. Callers construct the helper with a logger and an optional directory for
 * untrusted certificates. They then call init with a keystore, which picks the private key, its
 * recipient id and the trust checker, and then call process. process dispatches enveloped,
 * compressed and multipart/signed parts to the matching handler and recurses on each result until
 * it reaches a part of another type. The handlers share the mic and calculateMIC fields, so getMIC
 * afterwards returns whichever layer wrote mic last.
 */
package com.melnero.mime;

import com.cydetia.common.ILogger;
import com.melnero.security.DigestAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.util.encoders.Base64;

public class SMIMEReadHelper {

    /**
     * Failure categories carried by SMIMEHelperException: envelope parsing and decryption, expired
     * or untrusted certificate chains, signature checks, decompression, and everything else.
     */
    public final static int DECRYPTION_FAILED = 0;
    public final static int AUTHENTICATON_FAILED = 1;
    public final static int INTEGRITY_CHECK_FAILED = 2;
    public final static int DECOMPRESSION_FAILED = 3;
    public final static int UNEXPECTED_PROCESSING_ERROR = 4;

    private final static String NEWLINE =
            System.getProperty("line.separator");

    /**
     * Maps a digest algorithm OID to its name. Only the SHA1 and MD5 OIDs are present, so any
     * other OID looks up as null when handleSigned labels the received MIC.
     */
    private static final Map code2Alg = new HashMap();

    static {
        code2Alg.put(DigestAlgorithm.SHA1.getOID(), DigestAlgorithm.SHA1.getName());
        code2Alg.put(DigestAlgorithm.MD5.getOID(), DigestAlgorithm.MD5.getName());
        try {
            // Registers the Bouncy Castle provider by class name. A failure is only printed, yet
            // later calls still name the "BC" provider for decryption and signature checks.
            Security.addProvider
                    ((Provider) Class.forName
                     ("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
        } catch (Exception e) {
            System.out.println("failed to add jce provider");
            e.printStackTrace();
        }
        // A substring test on the Java version picks the package that the reflective CertStore,
        // CertSelector and CollectionCertStoreParameters lookups use.
        String vers = System.getProperty("java.version");
        if (vers.indexOf("1.3") != -1) {
            JCE_PROVIDER_PREFIX = "org.bouncycastle.jce.cert.";
        } else {
            JCE_PROVIDER_PREFIX = "java.security.cert.";
        }
    }

    /**
     * Declared without an initializer, so the value assigned in the static block above is the one
     * that stays.
     */
    private static String JCE_PROVIDER_PREFIX;

    /**
     * Byte cap on logged part dumps. Zero or a negative value turns the dumps off. With 4096 and a
     * 10000-byte part, only the first 4096 bytes are logged, followed by a trimmed notice.
     */
    private int dataDebugMaxSize = 4096;
    /**
     * Cleared once a multipart/signed layer is handled and never set back on this instance. Later
     * compressed layers then keep the MIC taken over the signed content.
     */
    private boolean calculateMIC = true;
    private KeyStore ks;
    private String storePasswd;
    private String publicKeyAlias;
    private String privateKeyAlias;
    private String privateKeyPasswd;
    private TrustTester trustTester;
    private ILogger logger;
    private String certStore;
    /**
     * Bouncy Castle RecipientId, built in init from the key's certificate. handleEnveloped uses it
     * to pick our recipient entry out of the envelope. It stays null until init completes.
     */
    private Object recId;
    private DigestAlgorithm micAlg = DigestAlgorithm.SHA1;
    /**
     * Base64 MIC header value from the most recent layer that computed one. Each such layer
     * overwrites it.
     */
    private String mic;

    /**
     * Returns null when process found no enveloped, signed or compressed layer that computed a
     * MIC.
     */
    public String getMIC() {
        return mic;
    }

    /**
     * certStore is a directory path where checkTrusted saves untrusted certificate chains. With
     * null, nothing is saved.
     */
    public SMIMEReadHelper(ILogger logger, String certStore)
    {
        this.logger = logger;
        this.certStore = certStore;
    }

    /**
     * Must run before process for decryption to work. A null keystore returns at once and leaves
     * ks, recId and trustTester null. Signed parts then always fail checkTrusted, and
     * getCertFromKeyStore yields null.
     */
    public void init(KeyStore keystore,
                     String storePasswd,
                     String publicKeyAlias,
                     String privateKeyAlias,
                     String privateKeyPasswd)
            throws SMIMEHelperException {

        if(keystore == null) return;
        this.storePasswd = storePasswd;
        this.publicKeyAlias   = publicKeyAlias;
        this.privateKeyAlias  = privateKeyAlias;
        this.privateKeyPasswd = privateKeyPasswd;
        this.ks = keystore;
        // Built before the alias checks. The TrustTester constructor reports failure as an
        // IllegalStateException, not an SMIMEHelperException.
        trustTester = new TrustTester( ks );
        // With no key password given, the store password is used to unlock the private key.
        if (privateKeyPasswd == null) {
            this.privateKeyPasswd = storePasswd;
        }

        // if user has not specified the key, look through the
        // key store and grab the first alias:
        if (privateKeyAlias == null) {
            try {
                // Aliases come back in the keystore's own order. The first key entry wins, and
                // certificate-only entries are skipped.
                Enumeration e = ks.aliases();
                while (e.hasMoreElements()) {
                    String alias = (String)e.nextElement();
                    if (ks.isKeyEntry(alias)) {
                        this.privateKeyAlias = alias;
                        break;
                    }
                }
            } catch (KeyStoreException kse) {
                throw new SMIMEHelperException
                        ("Problem while reading the keystore:" + kse, UNEXPECTED_PROCESSING_ERROR);
            }
        }

        // Also reached when an alias was not given and the keystore holds no key entries at all.
        if (this.privateKeyAlias == null) {
            throw new SMIMEHelperException
                    ("Can't find a private key in keystore", UNEXPECTED_PROCESSING_ERROR);
        }

        logger.debug("SMIMEReadHelper prepared to decrypting message "+
                     "using key alias \""+ this.privateKeyAlias +
                     "\"");

        X509Certificate cert = null;
        try {
            // The certificate stored under the key alias identifies us as the envelope recipient.
            // The SMIMEHelperException thrown just below is itself caught by the catch-all and
            // rewrapped with the "Problem getting certificate" message.
            cert = (X509Certificate)ks.getCertificate(this.privateKeyAlias);
            if( cert == null ) {
                throw new SMIMEHelperException("No certificate found for key alias " + this.privateKeyAlias,
                        UNEXPECTED_PROCESSING_ERROR);
            }

            // build the RecipientId reflectively from the certificate's serial number and issuer
            Class recIdCl = Class.forName("org.bouncycastle.cms.RecipientId");
            recId = recIdCl.newInstance();
            Method setSerNumM = recIdCl.getMethod("setSerialNumber", new Class[] { BigInteger.class });
            setSerNumM.invoke(recId, new Object[] { cert.getSerialNumber() });
            // The issuer's DER encoding, fetched reflectively from the principal's runtime class,
            // is what the RecipientId matches against each recipient entry in the envelope.
            Object principalObj = cert.getIssuerX500Principal();
            Method setIssuerM = recIdCl.getMethod("setIssuer", new Class[] { byte[].class });
            Class principalCl = principalObj.getClass();
            Method getEncodedMethod = principalCl.getMethod("getEncoded", new Class[] { });
            Object encodedBytes = getEncodedMethod.invoke(principalObj, new Object[0]);
            setIssuerM.invoke(recId, new Object[] { encodedBytes });
        }
        catch( Exception kse )
        {
            throw new SMIMEHelperException("SMIMEReadHelper Problem getting certificate: "+kse, UNEXPECTED_PROCESSING_ERROR);
        }
    }

    /**
     * Recurses once per recognised layer. For example, an enveloped part holding a
     * multipart/signed whose content is compressed-data passes through handleEnveloped,
     * handleSigned and handleCompressed in turn. The compressed layer's decompressed content is
     * then returned unchanged.
     */
    public MimeBodyPart process(MimeBodyPart part)
            throws SMIMEHelperException {
        Object content = null;
        String type = null;
        ContentType ct = null;
        try {
            // Depending on the part's data handler, content may be an InputStream, a byte array or
            // a MimeMultipart. Each branch below accepts only the forms it can read.
            content = part.getContent();
            type = part.getContentType();
            ct = new ContentType(type);
        } catch( Exception e ) {
            logger.error("SMIMEReadHelperError extracting content type out of MimeBodyPart +"+ part, e);
            throw new SMIMEHelperException
                    ("SMIMEReadHelper Error extracting content type out of MimeBodyPart +"+
                             part +": "+e, UNEXPECTED_PROCESSING_ERROR);
        }
        String base = ct.getBaseType().toLowerCase();
        String smimeType = ct.getParameter("smime-type");
        if( smimeType != null )
        {
            smimeType = smimeType.toLowerCase();
        }
        // This check guarantees smimeType is non-null for every application/pkcs7-mime part. The
        // smimeType.equalsIgnoreCase calls below therefore cannot throw NullPointerException.
        if( base.equalsIgnoreCase("application/pkcs7-mime") && smimeType == null )
        {
            throw new SMIMEHelperException
                    ("SMIMEReadHelper Bad content-type: "+type+"; smime-type value missing",
                     UNEXPECTED_PROCESSING_ERROR);
        }

        // application/pkcs7-mime with any other smime-type, such as signed-data, matches no branch
        // and is returned as is.
        if(base.equalsIgnoreCase("application/pkcs7-mime") &&
           smimeType.equalsIgnoreCase("enveloped-data"))
        {
            if( content instanceof InputStream )
            {
                MimeBodyPart mbp = handleEnveloped( (InputStream)content );
                // The decrypted part goes back through process so that nested signed or compressed
                // layers are unwrapped as well.
                return process(mbp);
            }
            else if( content instanceof byte[] )
            {
                MimeBodyPart mbp = handleEnveloped( new ByteArrayInputStream( (byte[])content ) );
                return process(mbp);
            }
            else
            {
                throw new SMIMEHelperException
                        ("SMIMEReadHelper Content-type: application/pkcs7-mime; smime-type=enveloped-data; " +
                                 "expecting InputStream; got "+ content.getClass().getName(), UNEXPECTED_PROCESSING_ERROR);
            }
        }
        else if(base.equalsIgnoreCase("application/pkcs7-mime") &&
                smimeType.equalsIgnoreCase("compressed-data"))
        {
            if( content instanceof InputStream )
            {
                MimeBodyPart mbp = handleCompressed( (InputStream)content );
                return process(mbp);
            }
            else if( content instanceof byte[] )
            {
                MimeBodyPart mbp = handleCompressed( new ByteArrayInputStream( (byte[])content ) );
                return process(mbp);
            }
            else
            {
                throw new SMIMEHelperException
                        ("SMIMEReadHelper Content-type: application/pkcs7-mime; smime-type=compressed-data; " +
                                 "expecting InputStream; got "+ content.getClass().getName(), UNEXPECTED_PROCESSING_ERROR);
            }
        }
        else if(base.equalsIgnoreCase("multipart/signed"))
        {
            // For multipart/signed, getContent is expected to yield the parsed MimeMultipart
            // holding the content and signature parts.
            if( content instanceof MimeMultipart )
            {
                MimeBodyPart mbp = handleSigned( (MimeMultipart)content );
                // the MIC was taken over the signed content;
                // don't recompute it on decompression
                calculateMIC = false;
                return process(mbp);
            }
            else
            {
                throw new SMIMEHelperException
                        ("SMIMEReadHelper Content-type: multipart/signed; expecting multipart; got "+content,
                         UNEXPECTED_PROCESSING_ERROR);
            }
        }
        else return part;
    }

    /**
     * Parses the CMS envelope, selects our recipient entry by recId, and decrypts it with the
     * private key through the BC provider. It returns the plaintext as a MimeBodyPart and computes
     * the MIC over the plaintext bytes unless handleSigned will do it.
     */
    private MimeBodyPart handleEnveloped( InputStream content )
            throws SMIMEHelperException {
        logger.debug("SMIMEReadHelper Decrypting S/MIME enveloped mime-message...");
        CMSEnvelopedData envData = null;
        try {
            envData = new CMSEnvelopedData( content );
        } catch( CMSException ex ) {
            // The underlying exception is preferred in the message because it usually carries the
            // real parse failure.
            if( ex.getUnderlyingException() != null ) {
                throw new SMIMEHelperException("SMIMEReadHelper Problem decrypting message: "+
                                                       ex.getUnderlyingException(),
                                               DECRYPTION_FAILED);
            }
            throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem decrypting message: "+ex, DECRYPTION_FAILED);
        } catch( Throwable ex ) {
            throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem decrypting message: "+ex, DECRYPTION_FAILED);
        }


        RecipientInformationStore  recipients = envData.getRecipientInfos();
        RecipientInformation recipient = null;

        try {
            // RecipientInformationStore.get(RecipientId) is looked up reflectively. It yields null
            // when the message was not encrypted for our certificate, which the check below
            // reports.
            Class recIdCl = Class.forName("org.bouncycastle.cms.RecipientId");
            Method getRecM = recipients.getClass().
                              getMethod("get", new Class[] { recIdCl });
            recipient = (RecipientInformation) getRecM.invoke(recipients, new Object[] { recId });
        } catch( Exception e ) {
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem decrypting message: "+e, UNEXPECTED_PROCESSING_ERROR);
        }
        if( recipient == null )
        {
            throw new SMIMEHelperException
                ("SMIMEReadHelper Unable to decrypt the data using private keystore "+
                 "alias \"" + privateKeyAlias + "\"",
                 DECRYPTION_FAILED);
        }
        byte[] rawContent = null;
        MimeBodyPart decryptedBP = null;
        try {
            // A null key password reaches toCharArray only when init got null for both passwords.
            // The resulting exception is reported as DECRYPTION_FAILED.
            Key key = ks.getKey(privateKeyAlias, privateKeyPasswd.toCharArray());
            // rawContent is kept alongside the parsed part because the MIC below is taken over
            // these exact decrypted bytes.
            rawContent = recipient.getContent(key, "BC" );
            decryptedBP = SMIMEUtil.toMimeBodyPart(rawContent);
        }
        catch( Exception ex )
        {
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem decrypting message: "+ex, DECRYPTION_FAILED);
        }
        // Dump failures are swallowed, so logging never changes the result. new String decodes the
        // bytes with the platform charset.
        if(logger.isInfoEnabled() && dataDebugMaxSize > 0 )
        {
            try {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                decryptedBP.writeTo(buff);
                byte[] data = buff.toByteArray();
                if( dataDebugMaxSize < data.length ) {
                    logger.debug("SMIMEReadHelper Decrypted data is: "+
                                 new String(data, 0, dataDebugMaxSize)+ NEWLINE+
                                 "....... trimmed; Data Debug Threshhold ("+ dataDebugMaxSize +
                                 " bytes) exceeded ........");
                }
                else  logger.debug("SMIMEReadHelper Decrypted data is: "+ buff.toString());
            } catch( Exception e ){ }
        }
        // try to obtain the base part of the content type
        String contType = null;
        String smimeType = null;
        try
        {
            // The Content-Type of the decrypted part decides whether the MIC is computed here. A
            // missing or unparseable header leaves contType null.
            String[] ct = decryptedBP.getHeader("Content-Type");
            if( ct != null )
            {
                ContentType contentType = new ContentType( ct[0] );
                contType = contentType.getBaseType();
                if( contType != null )
                    contType = contType.toLowerCase();
                smimeType = contentType.getParameter("smime-type");
                if( smimeType != null )
                    smimeType = smimeType.toLowerCase();
            }
        }
        catch( Exception ex ){}

        // If it is signed data then MIC will be calculated in handleSigned()
        if(contType == null ||
           (contType.equalsIgnoreCase("application/pkcs7-mime") &&
            smimeType != null &&
            smimeType.equalsIgnoreCase("compressed-data")) ||
           (!contType.equalsIgnoreCase("application/pkcs7-mime") &&
            !contType.equalsIgnoreCase("multipart/signed")) )
        {
            // calculate MIC over "byte" data:
            SMIMEHelper util = new SMIMEHelper();
            // Reached when the inner part has no readable Content-Type, is compressed-data, or is
            // neither pkcs7-mime nor multipart/signed. A text/plain part gets its MIC here. A
            // compressed inner part also gets one, but handleCompressed then replaces it with the
            // MIC over the decompressed bytes while calculateMIC is still true. Inner
            // multipart/signed and other pkcs7-mime types skip this step.
            try
            {
                mic = util.generateMICHeader( rawContent, micAlg );
            }
            catch( Exception e )
            {
                logger.error("SMIMEReadHelper error generating MIC over decrypted data", e);
                throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem generating MIC over decrypted data: "+e, UNEXPECTED_PROCESSING_ERROR);
            }
            logger.debug("SMIMEReadHelper  MIC over decrypted data is "+ mic);
        }
        return decryptedBP;
    }

    /**
     * Parses the signed multipart and computes the MIC over its content part. It then checks every
     * signer against a certificate from the message (with chain trust) or from the keystore
     * (without), and returns the content part for further processing.
     */
    private MimeBodyPart handleSigned( MimeMultipart multipart )
            throws SMIMEHelperException {
        logger.debug("SMIMEReadHelper Reading S/MIME signed mime-message...");
        SMIMESigned s = null;
        try {
            s = new SMIMESigned( multipart );
        } catch( CMSException ex ) {
            if( ex.getUnderlyingException() != null ) {
                throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem reading signed message: "+
                     ex.getUnderlyingException(), UNEXPECTED_PROCESSING_ERROR);
            }
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem reading signed message: "+ex, UNEXPECTED_PROCESSING_ERROR);
        }
        catch( Exception ex )
        {
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem reading signed message: "+ex, UNEXPECTED_PROCESSING_ERROR);
        }
        // The first body part of the multipart/signed, over which the signatures and the MIC are
        // taken.
        MimeBodyPart content = s.getContent();
        logger.debug("SMIMEReadHelper Calculating MIC over the content part "+
                     "of multipart/signed");
        SMIMEHelper util = new SMIMEHelper();
        try
        {
            // Computed before any signature is checked. mic therefore holds the calculated value
            // even when verification then throws.
            mic = util.generateMICHeader( content, micAlg );
        }
        catch( Exception e )
        {
            logger.error("SMIMEReadHelper Problem Calculating MIC error", e);
            throw new SMIMEHelperException("SMIMEReadHelper Problem calculating MIC: "+e, UNEXPECTED_PROCESSING_ERROR );
        }
        logger.debug("SMIMEReadHelper Calculated MIC is: "+ mic);
        // Same capped, failure-tolerant dump as in handleEnveloped, here of the signed content
        // part.
        if( logger.isInfoEnabled() && dataDebugMaxSize > 0 ) try
        {
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            content.writeTo(buff);
            byte[] data = buff.toByteArray();
            if( dataDebugMaxSize < data.length )
                logger.debug("SMIMEReadHelper The content part of the multipart/signed is: "+
                             new String(data,0,dataDebugMaxSize)+ NEWLINE+
                             "....... trimmed; Data Debug Threshhold ("+ dataDebugMaxSize +
                             " bytes) exceeded ........");
            else logger.debug("SMIMEReadHelper The content part of the multipart/signed is: "+buff.toString());
        }
        catch( Exception e ){ }
        Object certs = null;
        Method method = null;
        try
        {
            // Fetches the certificates embedded in the message as a "Collection" CertStore from
            // BC. It also resolves CertStore.getCertificates(CertSelector) so each signer's SID
            // can serve as the selector.
            Class clCertStore = Class.forName(JCE_PROVIDER_PREFIX+"CertStore");
            Class clCertSelector = Class.forName(JCE_PROVIDER_PREFIX+"CertSelector");
            method = clCertStore.getMethod("getCertificates", new Class[] { clCertSelector } );
            Class smimeSignedCl = Class.forName("org.bouncycastle.mail.smime.SMIMESigned");
            Method certM = smimeSignedCl.getMethod("getCertificatesAndCRLs", new Class[] { String.class, String.class } );
            // The String array is cast to Object[] so it is passed as the argument array, not as a
            // single argument.
            certs = certM.invoke(s, (Object[]) new String[] { "Collection", "BC" } );
        }
        catch( Exception ex )
        {
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem reading the signature: "+ex, UNEXPECTED_PROCESSING_ERROR);
        }
        SignerInformationStore signers = s.getSignerInfos();
        // Every signer must pass, because any failure throws. A message with no signer entries
        // skips the loop and its content is returned unchecked.
        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        while (it.hasNext())
        {
            SignerInformation signer = (SignerInformation)it.next();
            // find the received MIC so it can be compared to the calculated one
            // if the signature check fails
            String receivedMIC = null;
            // Defaults to SHA1 and switches to MD5 only when the signer's digest OID maps to
            // "MD5".
            DigestAlgorithm receivedMICAlg = DigestAlgorithm.SHA1;
            if ((signer.getSignedAttributes() != null) && 
                (signer.getSignedAttributes().get(CMSAttributes.messageDigest) != null))
            {
                try
                {
                    Attribute dig = (Attribute)
                        signer.getSignedAttributes().get(CMSAttributes.messageDigest);
                    // The messageDigest signed attribute holds the hash the signer computed. It is
                    // Base64-encoded and suffixed with ", " and the algorithm name, so it can be
                    // compared as a string with a calculated MIC header.
                    byte[] signedHash = ((ASN1OctetString) dig.getAttrValues().getObjectAt(0)).getOctets();
                    byte[] base64MICValue = Base64.encode(signedHash);
                    receivedMIC = new String(base64MICValue, "ASCII") + ", " + code2Alg.get(signer.getDigestAlgOID());
                    if(((String)code2Alg.get(signer.getDigestAlgOID())).equalsIgnoreCase("MD5"))
                        receivedMICAlg = DigestAlgorithm.MD5;
                    logger.debug("SMIMEReadHelper Received MIC is: "+ receivedMIC);
                } catch (Exception e) { }
            }

            logger.debug("SMIMEReadHelper Checking signer; Signer's SID is: "+signer.getSID());
            Collection certCollection = null;
            try
            {
                // Certificates in the message that match this signer's SID.
                certCollection = (Collection)method.invoke(certs, new Object[] { signer.getSID() });
            }
            catch( Exception ex )
            {
                throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem reading the signature: "+ex, UNEXPECTED_PROCESSING_ERROR);
            }
            Iterator certIt = certCollection.iterator();
            X509Certificate cert = null;
            if (certIt.hasNext())
            {
                cert = (X509Certificate)certIt.next();
                logger.debug("SMIMEReadHelper About to verify trust for certificate "+
                             "chain received from client");
                logger.debug("SMIMEReadHelper The chain contains:");
                logger.debug("SMIMEReadHelper " + cert.getSubjectDN().toString());
                // The chain is filled in the collection's iteration order, with the first match at
                // index 0. It is not sorted into issuer order.
                X509Certificate[] certChain = new X509Certificate[ certCollection.size() ];
                certChain[0] = cert;
                int i = 1;
                while( certIt.hasNext() )
                {
                    certChain[i++] = (X509Certificate)certIt.next();
                    logger.debug("SMIMEReadHelper " + certChain[i-1].getSubjectDN().toString());
                }
                // Throws on an expired or untrusted chain, so only trusted certificates that came
                // with the message reach verification.
                checkTrusted( certChain );
            }
            else
            {
                // certificate that created the signature is not part of the signature
                // let's check keystore for the certificate
                // do not check for trust since this should be a self-signed certificate
                try {
                    // The SID is read reflectively and matched against every certificate in our
                    // keystore. This path skips the trust check.
                    Method getSidM = signer.getClass().getMethod("getSID",
                                              (Class[])null);
                    cert = getCertFromKeyStore( getSidM.invoke(signer, (Object[])null ) );
                }
                catch( Exception e )
                {
                    // getCertFromKeyStore reports a miss as null. This catch covers only failures
                    // of the reflective getSID call.
                    throw new SMIMEHelperException
                        ("SMIMEReadHelper Failed to verify the signature", UNEXPECTED_PROCESSING_ERROR);
                }

                if( cert == null )
                {
                    throw new SMIMEHelperException
                        ("SMIMEReadHelper Failed to verify the signature; signer unknown",
                         INTEGRITY_CHECK_FAILED);
                }
            }
            try {
                // A false result from the CMS check is not final. The raw signature check below
                // gets a second chance.
                if (signer.verify(cert, "BC"))
                {} // OK
                else
                {
                    // fall back to verifying the raw signature over the written content part
                    Signature signature = Signature.getInstance(signer.getDigestAlgOID() + "with" +
                                                                signer.getEncryptionAlgOID(), "BC");
                    // The signature algorithm name is built as digest OID, "with", encryption OID.
                    // The content part is written through SMIMEHelper.SigOutputStream wrapping
                    // this Signature before the stored signature is checked.
                    signature.initVerify(cert.getPublicKey());
                    util.writeMimeBodyPart(content, new SMIMEHelper.SigOutputStream(signature));
                    if(signature.verify(signer.getSignature())) {
                        // OK
                    } else {
                        throw new SMIMEHelperException("SMIMEReadHelper Signature verification failed",
                                                       INTEGRITY_CHECK_FAILED);
                    }
                }
            }
            catch( CMSException ex )
            {
                // on a content hash mismatch, accept the signer if the received MIC
                // matches the calculated one
                if( ex.getUnderlyingException() != null ) {
                    Exception e = ex.getUnderlyingException();
                    if(receivedMIC != null && 
                       e instanceof SignatureException &&
                       e.toString().indexOf("content hash found in signed attributes different") != -1)
                    {
                        String calculatedMIC = null;
                        // The MIC already computed is reused when the signer used our digest
                        // algorithm. Otherwise it is recomputed; for example, an MD5 signer gets a
                        // fresh MD5 MIC. A failed recomputation leaves calculatedMIC null and ends
                        // in the throw below.
                        if(micAlg == receivedMICAlg)
                            calculatedMIC = mic;
                        else {
                            try {
                                calculatedMIC = util.generateMICHeader( content, receivedMICAlg );
                            } catch (Exception xdex) {
                                logger.error("SMIMEReadHelper generating MIC error", xdex);
                            }
                        }
                        try {
                            // the signature over the signed attributes, which hold the MIC, must still verify
                            Signature signature = Signature.getInstance(signer.getDigestAlgOID() + "with" +
                                                                        signer.getEncryptionAlgOID(), "BC");
                            signature.initVerify(cert.getPublicKey());
                            // The signer passes only if the received and calculated MIC strings
                            // are equal and its signature over the encoded signed attributes
                            // verifies. Then continue moves on to the next signer.
                            signature.update(signer.getEncodedSignedAttributes());
                            if(calculatedMIC != null && calculatedMIC.equals(receivedMIC) && signature.verify(signer.getSignature()))
                                continue;
                        } catch (Exception sigex) {
                            logger.error("SMIMEReadHelper verifying the signed attributes error", sigex);
                        }
                        
                        throw new SMIMEHelperException
                            ("SMIMEReadHelper Problem verifying the signature: "+
                             ex.getUnderlyingException(), INTEGRITY_CHECK_FAILED);
                    }
                    // Any other underlying failure, or a hash mismatch without a usable received
                    // MIC, fails the integrity check.
                    throw new SMIMEHelperException
                        ("SMIMEReadHelper Problem verifying the signature: "+
                         ex.getUnderlyingException(), INTEGRITY_CHECK_FAILED);
                }
                throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem verifying the signature: "+ex, INTEGRITY_CHECK_FAILED);
            }
            catch( Exception ex )
            {
                throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem verifying the signature: "+ex, INTEGRITY_CHECK_FAILED);
            }
        }
        // The content part goes back to process, which unwraps any further layers inside it.
        return content;
    }

    /**
     * Inflates a CMS compressed-data stream into a MimeBodyPart. It records the MIC over the
     * decompressed bytes only while calculateMIC is still set.
     */
    private MimeBodyPart  handleCompressed( InputStream content )
            throws SMIMEHelperException {
        logger.debug("SMIMEReadHelper Inflating S/MIME compressed mime-message...");
        byte[] rawContent = null;
        MimeBodyPart decompressedBP = null;
        try {
            CMSCompressedData   cmpData = new CMSCompressedData( content );
            rawContent = cmpData.getContent();
            decompressedBP = SMIMEUtil.toMimeBodyPart(rawContent);
        }
        catch( CMSException ex )
        {
            if( ex.getUnderlyingException() != null )
            {
                throw new SMIMEHelperException
                    ("SMIMEReadHelper Problem decompressing message: "+ex.getUnderlyingException(), DECOMPRESSION_FAILED);
            }
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem decompressing message: "+ex, DECOMPRESSION_FAILED);
        }
        catch( Exception ex )
        {
            throw new SMIMEHelperException
                ("SMIMEReadHelper Problem decompressing message: "+ex, DECOMPRESSION_FAILED);
        }
        catch( Error err )
        {
            // Errors raised during inflation are caught as well, and their full stack trace is
            // embedded in the exception message.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            err.printStackTrace(pw);
            pw.close();
            throw new SMIMEHelperException("SMIMEReadHelper Problem decompressing message: "+sw.toString(), DECOMPRESSION_FAILED);
        }
        // Unlike the other dumps, this one is gated on the debug level.
        if(logger.isDebugEnabled() && dataDebugMaxSize > 0 ) try
        {
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            decompressedBP.writeTo(buff);
            byte[] data = buff.toByteArray();
            if( dataDebugMaxSize < data.length )
                logger.debug("SMIMEReadHelper The decompressed message is: "+
                             new String(data, 0, dataDebugMaxSize) + NEWLINE+
                             "....... trimmed; Data Debug Threshhold ("+ dataDebugMaxSize +
                             " bytes) exceeded ........");
            else logger.debug("SMIMEReadHelper The decompressed message is: "+ buff.toString());
        }
        catch( Exception e ){ }
        // After a signed layer, calculateMIC is false, so the MIC taken over the signed content is
        // kept.
        if( calculateMIC )
        {
            // calculate MIC over the original data:
            SMIMEHelper util = new SMIMEHelper();
            try
            {
                mic = util.generateMICHeader( rawContent, micAlg );
            }
            catch( Exception e )
            {
                logger.error("SMIMEReadHelper Problem Calculating MIC error", e);
                throw new SMIMEHelperException("SMIMEReadHelper Problem calculating MIC: "+e, UNEXPECTED_PROCESSING_ERROR );
            }
            logger.debug("SMIMEReadHelper MIC over decompressed data is "+ mic);
        }
        return decompressedBP;
    }

    /** Check trust of the cert chain and if trust fails save the certificates in a
     *  special directory.
     */
    private void checkTrusted( X509Certificate[] chain )
            throws SMIMEHelperException
    {
        // Each certificate is checked against the current time first. One expired or not-yet-valid
        // entry fails with AUTHENTICATON_FAILED before trust is consulted.
        for( int i = 0; i < chain.length; i++ )
        {
            try {
                chain[i].checkValidity();
            }
            catch( Exception e )
            {
                throw new SMIMEHelperException("SMIMEReadHelper Received expired certificate in the chain", AUTHENTICATON_FAILED);
            }
        }

        // Without a TrustTester, because init had no keystore, every chain counts as untrusted.
        if( trustTester == null || !trustTester.isTrusted(chain) )
        {
            // let's store the certificate chain for future inspection and
            // throw an exception
            logger.debug("MailSMIMEHelper Received untrusted certificate chain; saving the certificates to disk...");
            // With no directory configured, or a path that does not exist, nothing is saved. Each
            // case throws with its own bracketed marker.
            if( certStore == null )
                throw new SMIMEHelperException("SMIMEReadHelper Received untrusted certificate chain [1]", AUTHENTICATON_FAILED);
            File f = new File( certStore );
            if( !f.exists() )
                throw new SMIMEHelperException("SMIMEReadHelper Received untrusted certificate chain [2]", AUTHENTICATON_FAILED);
            for( int i = 0; i < chain.length; i++ )
            {
                X509Certificate cert = chain[i];
                // The file name comes from the canonicalised subject DN. An existing file is never
                // overwritten, so certificates sharing a subject keep the first one saved. Write
                // errors are ignored.
                String fName = SMIMEHelper.canonicalizeString( cert.getSubjectDN().toString() )+".cer";
                File certFile = new File( f, fName );
                if( !certFile.exists() )
                {
                    logger.debug("SMIMEReadHelper Saving certificate \""+ cert.getSubjectDN()+ "\" to "+certFile.getAbsolutePath() );
                    FileOutputStream os = null;
                    try
                    {
                        byte[] buf = cert.getEncoded();
                        os = new FileOutputStream( certFile );
                        os.write( buf );
                    }
                    catch( Exception e ) { }
                    finally
                    {
                        if( os != null ) try { os.close(); } catch( IOException ioe ) { }
                    }
                }
            }
            // The method always throws after saving, so an untrusted chain is rejected even when
            // the certificates were stored.
            throw new SMIMEHelperException("SMIMEReadHelper Received untrusted certificate chain", AUTHENTICATON_FAILED);
        }
    }

    /** Returns the certificate that matches the SID or null if no cert in
     *  the store is found. */
    private X509Certificate getCertFromKeyStore( Object sid )
    {
        // Builds an in-memory "Collection" CertStore from the certificate of every alias, then
        // returns the first one the SID selects. Any failure, including a null keystore, is logged
        // and gives null.
        try {
            List list = new ArrayList();
            Enumeration e = ks.aliases();
            while( e.hasMoreElements() )
            {
                String alias = (String)e.nextElement();
                list.add( ks.getCertificate( alias ) );
            }
            Class clCollCertStoreParameters = Class.forName(JCE_PROVIDER_PREFIX + "CollectionCertStoreParameters");
            Constructor c = clCollCertStoreParameters.getConstructor(new Class[] { Collection.class });
            Object ccsp = c.newInstance(new Object[] { list });
            Class clCertStore = Class.forName(JCE_PROVIDER_PREFIX+"CertStore");
            Class clCertSelector = Class.forName(JCE_PROVIDER_PREFIX + "CertSelector");
            Class parcl = Class.forName(JCE_PROVIDER_PREFIX+"CertStoreParameters");
            Method getInstance = clCertStore.
                getMethod("getInstance", new Class[] { String.class, parcl } );
            // getInstance is static, so it is invoked with a null target.
            Object store = getInstance.invoke(null,
                                              new Object[] { "Collection", ccsp } );
            Method m = clCertStore.getMethod("getCertificates",
                                                  new Class[] { clCertSelector } );
            // The SID itself is passed as the CertSelector.
            Collection certCollection = (Collection)m.invoke(store,
                                                                new Object[] { sid } );
            Iterator certIt = certCollection.iterator();
            X509Certificate cert = null;
            if (certIt.hasNext())
            {
                cert = (X509Certificate)certIt.next();
            } else {
                return null;
            }
            return cert;
        } catch (Exception e) {
            logger.debug("SMIMEReadHelper Unable to find signer certificate: " + e);
            return null;
        }
    }

    /**
     * Returns the base type of the header's first value, or null when the header is absent or
     * cannot be parsed.
     */
    private String getBaseContType( BodyPart bp, String headerName )
    {
        try
        {
            if( bp.getHeader(headerName) == null ) return null;
            String contType = bp.getHeader(headerName)[0];
            ContentType ct = new ContentType( contType );
            return ct.getBaseType();
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * Zero or a negative value turns off the content dumps in all three handlers.
     */
    public void setDataDebugMaxSize(int dataDebugMaxSize)
    {
        this.dataDebugMaxSize = dataDebugMaxSize;
    }

    // helper provided for use with JSSE and JDK 1.3.
    class TrustTester
    {
        /**
         * The first trust manager returned by the factory. Only that one is consulted.
         */
        Object trustManager;
        /**
         * isClientTrusted on the older API, or checkClientTrusted otherwise. Chosen once in the
         * constructor.
         */
        Method testTrustMethod;
        /**
         * True when the Java version string contains "1.3". The older API reports trust as a
         * Boolean return value instead of an exception.
         */
        boolean jdk13;

        TrustTester( KeyStore ks )
        {
            try
            {
                // The version test selects the com.sun.net.ssl package and the older trust API, or
                // javax.net.ssl and X509TrustManager.
                String vers = System.getProperty("java.version");
                String prefix = "javax.net.ssl.";
                if (vers.indexOf("1.3") != -1)
                {
                    prefix = "com.sun.net.ssl.";
                    jdk13 = true;
                }

                // initialize a TrustManagerFactory with the given key store
                Class cl = Class.forName(prefix + "TrustManagerFactory");
                Method getAlgMethod =
                    cl.getMethod("getDefaultAlgorithm", new Class[0]);
                String algorithm =
                    (String)getAlgMethod.invoke(null);
                Method method = cl.getMethod("getInstance",
                        new Class[]{String.class});
                Object tmf = method.invoke(null, new Object[] {algorithm});
                Class c = tmf.getClass();
                Method initMethod =
                        c.getMethod("init", new Class[] {KeyStore.class});
                // the JDK's trust manager knows only certificates it decoded itself
                KeyStore jdkStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls creates an empty store. Only certificates are copied, each
                // re-decoded by the standard X.509 factory. For key entries, getCertificate yields
                // the entry's own certificate, so our own certificate becomes a trust anchor too.
                jdkStore.load(null, null);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
                    String alias = (String) e.nextElement();
                    java.security.cert.Certificate cert = ks.getCertificate(alias);
                    if (cert != null)
                        jdkStore.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
                }
                initMethod.invoke(tmf, new Object[] { jdkStore });
                Method getMethod =
                    c.getMethod("getTrustManagers", new Class[0]);
                Object ret = getMethod.invoke(tmf, new Object[0]);
                trustManager = ((Object[])ret)[0];
                // On the older API the method is looked up on the runtime class. Otherwise it
                // comes from the X509TrustManager interface.
                Class trustCl = jdk13 ? trustManager.getClass() : Class.forName(prefix + "X509TrustManager");
                if (jdk13) {
                    testTrustMethod =
                        trustCl.getMethod("isClientTrusted",
                                          new Class[] { X509Certificate[].class });
                } else {
                    testTrustMethod =
                        trustCl.getMethod("checkClientTrusted",
                                          new Class[] { X509Certificate[].class,
                                                        String.class });
                }
                // Allows the reflective call to reach a method declared on a non-public
                // implementation class.
                testTrustMethod.setAccessible(true);
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
                throw new IllegalStateException("Problem loading truststore: "+ex);
            }

        }

        /**
         * On the older API, the trust manager's Boolean answer is returned. Otherwise,
         * checkClientTrusted signals distrust by throwing, which arrives here as an
         * InvocationTargetException and ends in false. The authType passed is always "RSA".
         */
        boolean isTrusted (X509Certificate[] chain) {
            try {
                if (jdk13) {
                    Object ret =
                        testTrustMethod.invoke(trustManager, new Object[] { chain });
                    return ((Boolean)ret).booleanValue();
                } else {
                    // the JDK's trust manager verifies only certificates it decoded itself
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate[] jdkChain = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++)
                        jdkChain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
                    testTrustMethod.invoke(trustManager, new Object[] { jdkChain, "RSA" });
                    return true;
                }
            } catch (InvocationTargetException e) {
                try {
                    // getCause is called reflectively, and the cause is logged when present.
                    // Otherwise the wrapper itself is logged.
                    Method m = e.getClass().getMethod("getCause", new Class[0]);
                    Throwable cause = (Throwable)m.invoke(e);
                    if (cause != null) {
                        logger.error("Problem verifying certificate trust", cause);
                    } else {
                        logger.error("Problem verifying certificate trust", e);
                    }
                } catch (Exception e1) {
                    logger.error("Problem verifying certificate trust", e);
                }
            } catch (Exception e) {
                logger.error("Problem verifying certificate trust", e);
            }
            // Reached after any failure, so an error during the check counts as untrusted.
            return false;
        }
    }

}
