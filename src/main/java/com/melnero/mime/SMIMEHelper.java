/*
 * Packages MIME messages or body parts as S/MIME with Bouncy Castle, applying compression, then
 * signing, then enveloping, with each selected layer wrapping the result of the one before. Keys
 * and certificates come from a keystore and the aliases stored by init, which must be called
 * before signing or encrypting; each call builds fresh generators from that shared state. It also
 * computes MIC header values (base64 digest plus an algorithm label) by streaming content through
 * a digest, with line endings normalised to CRLF for base64 or quoted-printable parts. A static
 * initializer registers the Bouncy Castle provider, which the digest, signing and enveloping calls
 * request by the name BC.
 */
package com.melnero.mime;

import com.melnero.mail.MailCap;
import com.melnero.security.DigestAlgorithm;
import com.melnero.security.EncryptionAlgorithm;
import com.melnero.security.KeyStoreUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.util.encoders.Base64;

public class SMIMEHelper
{

  /**
   * Flags are single bits combined with OR and tested by should, e.g. SIGN | COMPRESS is 6.
   */
  public static final int ENCRYPT = 1;  // need recipient public key
  public static final int SIGN = 2;  // need sender private key
  public static final int COMPRESS = 4;


  /**
   * Set only in the 1.3 branch below; otherwise it stays null and addSSLProvider returns without
   * doing anything.
   */
  static private String SSL_PROVIDER;
  /**
   * Package prefix that getSignedGenerator joins with class names to load the cert store classes
   * by reflection.
   */
  static private String JCE_PROVIDER_PREFIX;

  static
  {
    String vers = System.getProperty("java.version");
    // A substring test: any version string containing 1.3, such as 1.3.1, selects the older class
    // names.
    if(vers.indexOf("1.3") != -1)
    {
      SSL_PROVIDER = "com.sun.net.ssl.internal.ssl.Provider";
      JCE_PROVIDER_PREFIX = "org.bouncycastle.jce.cert.";
    }
    else
    {
      JCE_PROVIDER_PREFIX = "java.security.cert.";
    }

    try
    {
      // If this fails only a message and trace are printed, and later lookups of the BC provider
      // by name will throw.
      Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
    }
    catch(Exception e)
    {
      System.out.println("failed to add jce provider");
      e.printStackTrace();
    }
  }


  /**
   * Null until init is called; the generator builders check it and the aliases before use.
   */
  private KeyStore ks;
  private String publicKeyAlias;
  private String privateKeyAlias;
  private String privateKeyPasswd;


  public SMIMEHelper() {}

  /**
   * Stores references only and validates nothing. The public alias selects the recipient
   * certificate for encryption; the private alias and password select the signing key and its
   * chain.
   */
  public void init(KeyStore keystore, String publicKeyAlias,
                   String privateKeyAlias, String privateKeyPasswd)
  {
    this.publicKeyAlias = publicKeyAlias;
    this.privateKeyAlias = privateKeyAlias;
    this.privateKeyPasswd = privateKeyPasswd;
    ks = keystore;
  }


  /**
   * Create an S/MIME message from a MimeMessage object. Supports compression,
   * signing and encryption.
   *
   * @param msg message to package
   * @param packagingFlag what packaging features to use
   * @param digAlg digest algoritm to use when signing the message, if null SHA1 is used
   * @param encAlg encryption algoritm to use when encrypting message, if null RC2 is used
   * @param useBase64 if true then BASE64 encoding is used
   * @return new MimeMessage object
   * @see KeyStoreUtil
   * @see #ENCRYPT
   * @see #SIGN
   * @see #COMPRESS
   * @see DigestAlgorithm
   * @see EncryptionAlgorithm
   */
  public Message buildSMIMEMessage(MimeMessage msg,
                                   int packagingFlag,
                                   DigestAlgorithm digAlg,
                                   EncryptionAlgorithm encAlg,
                                   boolean useBase64)
                                   throws Exception
  {
    // Stays equal to useBase64 unless encryption is requested, in which case compressed and signed
    // layers are written as binary.
    boolean innerBase64 = useBase64;

    try
    {
      // inner layers stay binary when the result gets encrypted
      if( useBase64 )
        innerBase64 = ! should(ENCRYPT, packagingFlag);

      // Each step replaces msg with its wrapped result. Example: SIGN | COMPRESS with useBase64
      // true leaves innerBase64 true, so the message is compressed with base64 and the compressed
      // message is then signed with base64.
      if( should(COMPRESS, packagingFlag) )
        msg = compress(msg, innerBase64);

      if( should(SIGN, packagingFlag) )
        msg = sign(msg, digAlg, innerBase64);

      // Only the outermost enveloped layer uses the caller's useBase64 directly.
      if( should(ENCRYPT, packagingFlag) )
        msg = encrypt(msg, encAlg, useBase64);

      return msg;
    }
    catch(Exception e)
    {
      // Every failure, including missing keys, comes back as a plain Exception whose message is a
      // stack trace.
      throw makeException(e);
    }
  }

  /**
   * Same layering for a body part. Compression yields a body part and signing or encryption yield
   * a message, so the two are tracked separately. With a flag of 0 neither is set and null is
   * returned.
   */
  public Message buildSMIMEMessage1(MimeBodyPart msg,
                                   int packagingFlag,
                                   DigestAlgorithm digAlg,
                                   EncryptionAlgorithm encAlg,
                                   boolean useBase64)
                                   throws Exception
  {
    MimeMessage result = null;
    MimeBodyPart compressedPart = null;
    boolean innerBase64 = useBase64;

    try
    {
      if( useBase64 )
        innerBase64 = ! should(ENCRYPT, packagingFlag);

      if( should(COMPRESS, packagingFlag) )
        compressedPart = compressPart(msg, innerBase64);

      if( should(SIGN, packagingFlag) )
      {
        // Signs the compressed part when compression ran, otherwise the original part.
        if (compressedPart == null)
          result = signPart(msg, digAlg, innerBase64);
        else
          result = signPart(compressedPart, digAlg, innerBase64);
      }

      if( should(ENCRYPT, packagingFlag) )
      {
        // Encrypts the newest layer: the signed message if present, else the compressed part, else
        // the original part.
        if (result != null)
          result = encrypt(result, encAlg, useBase64);
        else if (compressedPart != null)
          result = encryptPart(compressedPart, encAlg, useBase64);
        else
          result = encryptPart(msg, encAlg, useBase64);
      }
    }
    catch(Exception e)
    {
      throw makeException(e);
    }

    // Only compression was requested, so the compressed part is wrapped into a message here.
    if (result == null && compressedPart != null)
    {
      return makeMessage(compressedPart);
    }

    return result;
  }



  /**
    Generate the MIC header value (base64 digest and algorithm name) from a MIME body part
    */
  public String generateMICHeader(MimeBodyPart content, DigestAlgorithm micAlg)
         throws Exception
  {
    // A null algorithm falls back to SHA1.
    if( micAlg == null ) micAlg = DigestAlgorithm.SHA1;

    // The digest is looked up by the algorithm's OID in the BC provider.
    MessageDigest digest = MessageDigest.getInstance(micAlg.getOID(), "BC");

    DigOutputStream digOut = new DigOutputStream(digest);

    // The serialized body part is fed into the digest; nothing is written anywhere else.
    writeMimeBodyPart(content, digOut);

    byte[] hash = digest.digest();
    byte[] base64MICValue = Base64.encode(hash);
    String header = new String(base64MICValue, "ASCII");

    // The label reads SHA1 for SHA1 and MD5 for every other DigestAlgorithm value.
    if( micAlg == DigestAlgorithm.SHA1 )
      header += ", " + "SHA1";
    else
      header += ", " + "MD5";

    return header;
  }

  /**
   * Writes a body part for digesting. Base64 and quoted-printable parts are written as header
   * lines plus their raw encoded body with CRLF line ends; all others go through writeTo. Only the
   * first Content-Transfer-Encoding header is examined.
   */
  public void writeMimeBodyPart(MimeBodyPart content, OutputStream out)
         throws IOException, MessagingException
  {

    String cte = null;
    if(content.getHeader("Content-Transfer-Encoding") != null)
      cte = content.getHeader("Content-Transfer-Encoding")[0];

    // The encoding name is matched ignoring case, so BASE64 and Base64 both take this branch.
    if(cte != null  && (cte.equalsIgnoreCase("base64") || cte.equalsIgnoreCase("quoted-printable")))
    {
      // Header lines are written as stored, each ending in CRLF, and a blank line then separates
      // them from the body.
      LineOutputStream outLine = new LineOutputStream(out);
      Enumeration headers = content.getAllHeaderLines();
      while( headers.hasMoreElements() )
        outLine.writeln((String)headers.nextElement());
      outLine.writeln();
      outLine.flush();

      // The raw stream yields the body still transfer-encoded, so the digest covers the encoded
      // bytes.
      InputStream rawIn = content.getRawInputStream();

      CRLFOutputStream outCRLF = new CRLFOutputStream(out);
      byte[] buff = new byte[1024];
      int count = 0;
      // The write comes before the read, so the first pass writes zero bytes and -1 ends the loop
      // before any write. Example: a 1500-byte body writes 0, 1024, then 476 bytes.
      while(count != -1)
      {
        outCRLF.write(buff, 0, count);
        count = rawIn.read(buff, 0, buff.length);
      }
      outCRLF.flush();
    }
    else
    {
      content.writeTo( out );
      out.flush();
    }

  }


  /**
    Generate the MIC header value (base64 digest and algorithm name) from raw content
    */
  public String generateMICHeader(byte[] content, DigestAlgorithm micAlg)
         throws Exception
  {
    // Digests the bytes exactly as given, with no line-ending changes.
    if( micAlg == null ) micAlg = DigestAlgorithm.SHA1;

    MessageDigest digest = MessageDigest.getInstance(micAlg.getOID(), "BC");

    OutputStream out =  new DigOutputStream(digest);

    out.write(content);

    byte[] hash = digest.digest();
    byte[] base64MICValue = Base64.encode(hash);
    String header = new String(base64MICValue, "ASCII");

    if( micAlg == DigestAlgorithm.SHA1 )
      header += ", " + "SHA1";
    else
      header += ", " + "MD5";

    return header;
  }



  //INTERNAL METHODS

  private MimeMessage sign(MimeMessage msg, DigestAlgorithm digAlg,
                           boolean useBase64)
                           throws Exception
  {
    // Produces a new multipart/signed message with no session; the generator carries the key, the
    // chain and the capabilities attribute.
    MimeMessage signedMsg = new MimeMessage((Session)null);
    SMIMESignedGenerator signGen = getSignedGenerator(digAlg);

    // Binary is used when the signed layer will be encrypted or when the caller turned base64 off.
    if( ! useBase64 )
    {
      signGen.setContentTransferEncoding("binary");
    }

    // These headers are removed from the caller's message itself before it becomes the signed
    // content.
    msg.removeHeader("Message-Id");
    msg.removeHeader("Mime-Version");
    MimeMultipart signedMP = signGen.generate(msg, "BC");
    // Using the multipart's own content type carries its boundary; saveChanges updates the
    // headers.
    signedMsg.setContent(signedMP, signedMP.getContentType());
    signedMsg.saveChanges();
    return signedMsg;
  }


  /**
   * Like sign but for a body part, and no headers are removed from the part.
   */
  private MimeMessage signPart(MimeBodyPart msg, DigestAlgorithm digAlg,
                           boolean useBase64)
                           throws Exception
  {
    MimeMessage signedMsg = new MimeMessage((Session)null);
    SMIMESignedGenerator signGen = getSignedGenerator(digAlg);

    if( !useBase64 )
    {
      signGen.setContentTransferEncoding("binary");
    }

    MimeMultipart signedMP = signGen.generate(msg, "BC");
    signedMsg.setContent(signedMP, signedMP.getContentType());
    signedMsg.saveChanges();
    return signedMsg;
  }



  /**
   * Envelopes the message for the one recipient certificate and rewraps the resulting body part as
   * a message.
   */
  private MimeMessage encrypt(MimeMessage msg, EncryptionAlgorithm encAlg,
                              boolean useBase64)
                              throws Exception
  {
    // Built before the algorithm is defaulted, so a missing keystore, alias or certificate fails
    // first.
    SMIMEEnvelopedGenerator envGen = getEnvelopedGenerator();

    // A null algorithm falls back to RC2.
    if( encAlg == null ) encAlg = EncryptionAlgorithm.RC2;

    msg.removeHeader("Message-Id");
    msg.removeHeader("Mime-Version");

    if( ! useBase64 )
    {
      envGen.setContentTransferEncoding("binary");
    }

    // The OID selects the content cipher used inside the envelope.
    MimeBodyPart encryptBP = envGen.generate(msg, encAlg.getOID(), "BC");

    return makeMessage(encryptBP);
  }


  /**
   * Same enveloping as encrypt, applied to a body part; the headers are removed from the caller's
   * part.
   */
  private MimeMessage encryptPart(MimeBodyPart msg, EncryptionAlgorithm encAlg,
                              boolean useBase64)
                              throws Exception
  {
    SMIMEEnvelopedGenerator envGen = getEnvelopedGenerator();

    if( encAlg == null ) encAlg = EncryptionAlgorithm.RC2;

    msg.removeHeader("Message-Id");
    msg.removeHeader("Mime-Version");

    if( !useBase64 )
    {
      envGen.setContentTransferEncoding("binary");
    }

    MimeBodyPart encryptBP = envGen.generate(msg, encAlg.getOID(), "BC");


    return makeMessage(encryptBP);
  }


  /**
   * Compresses with ZLIB; unlike signing and encryption it needs no keystore.
   */
  private MimeMessage compress(MimeMessage msg, boolean useBase64)
                               throws Exception
  {
    SMIMECompressedGenerator cmpGen = new SMIMECompressedGenerator();

    if( ! useBase64 )
    {
      cmpGen.setContentTransferEncoding("binary");
    }

    msg.removeHeader("Message-Id");
    msg.removeHeader("Mime-Version");

    MimeBodyPart compressedBP =
            cmpGen.generate(msg,
			SMIMECompressedGenerator.ZLIB);

    return makeMessage(compressedBP);
  }

  /**
   * Builds the compressed-data part directly from the CMS generator and sets its headers by hand,
   * returning a body part instead of a message.
   */
  private MimeBodyPart compressPart(MimeBodyPart msg, boolean useBase64)
                               throws Exception
  {
    msg.removeHeader("Message-Id");
    msg.removeHeader("Mime-Version");
    // the part is written as it stands: fill in the content type its data handler holds
    if (msg.getHeader("Content-Type") == null)
      msg.setHeader("Content-Type", msg.getDataHandler().getContentType());

    CMSCompressedData compressedData;

    try
    {
        CMSCompressedDataGenerator fact = new CMSCompressedDataGenerator();
        // CMSProcessableBodyPart writes the whole part, headers included, so the headers are
        // compressed with the body.
        compressedData = fact.generate(new CMSProcessableBodyPart(msg),
                CMSCompressedDataGenerator.ZLIB);
    }
    catch (CMSException e)
    {
        // Rewrapped as an SMIMEException that keeps the underlying exception, which makeException
        // later prints.
        throw new SMIMEException(e.getMessage(), e.getUnderlyingException());
    }

    MimeBodyPart compressedBP = new MimeBodyPart();

    try
    {
        // The command map from MailCap is attached to each data handler built below.
        CommandMap cm = MailCap.getCommandMap();
        compressedBP.addHeader("Content-Type",
                               "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=compressed-data");
        compressedBP.addHeader("Content-Transfer-Encoding", "binary");
        // Both branches build the same data handler and differ only in the encoding value added to
        // the header.
        if (useBase64)
        {
          DataHandler dh = new DataHandler(new ByteArrayDataSource(compressedData.getEncoded(),
              "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=compressed-data"));
          dh.setCommandMap(cm);
          compressedBP.setDataHandler(dh);
          compressedBP.addHeader("Content-Transfer-Encoding", "base64");
        }
        else
        {
          DataHandler dh = new DataHandler(new ByteArrayDataSource(compressedData.getEncoded(),
              "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=compressed-data"));
          dh.setCommandMap(cm);
          compressedBP.setDataHandler(dh);
          compressedBP.addHeader("Content-Transfer-Encoding", "binary");
        }
        // Fixed file name smime.p7m; makeMessage later drops the Content-Description header.
        compressedBP.addHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
        compressedBP.addHeader("Content-Description", "S/MIME Compressed Message");
    }
    catch (MessagingException e)
    {
        throw new SMIMEException("exception putting multi-part together.", e);
    }
    catch (IOException e)
    {
        throw new SMIMEException("exception generating encoded content", e);
    }

    return compressedBP;
  }


  /**
   * Flattens any exception into a plain Exception whose message is a stack trace; for an
   * SMIMEException with an underlying exception, that inner trace is used. The original type is
   * lost.
   */
  private Exception makeException(Exception ex)
  {
    StringWriter buff = new StringWriter();
    PrintWriter pw = new PrintWriter(buff);

    if( ex instanceof SMIMEException )
    {
      SMIMEException smimeEx = (SMIMEException) ex;
      if( smimeEx.getUnderlyingException() != null )
        smimeEx.getUnderlyingException().printStackTrace(pw);
      else
        smimeEx.printStackTrace(pw);
    }
    else
    {
      ex.printStackTrace(pw);
    }

    // Closing flushes the PrintWriter so the buffer holds the whole trace.
    pw.close();

    return new Exception(buff.toString());
  }


  /**
   * Requires the keystore, the public alias and a certificate under that alias, in that order, and
   * adds that certificate as the only key-transport recipient. The certificate is cast to
   * X509Certificate.
   */
  private SMIMEEnvelopedGenerator getEnvelopedGenerator()
                                  throws Exception
  {
    if( ks == null )
      throw new Exception("No keystore provided for encryption");
    if( publicKeyAlias == null )
      throw new Exception("No public key alias provided for encryption");

    Certificate pubCert = ks.getCertificate(publicKeyAlias);
    if( pubCert == null )
      throw new Exception("No certificate found for key alias \""+
                                                 publicKeyAlias +"\"");

    SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
    gen.addKeyTransRecipient((X509Certificate)pubCert);

    return gen;
  }


  /**
   * Checks the keystore, private alias and password, then the chain and the key, throwing with a
   * specific message at the first one missing.
   */
  private SMIMESignedGenerator getSignedGenerator(DigestAlgorithm digAlg)
                               throws Exception
  {
    if( ks == null )
      throw new Exception("No keystore provided for encryption");
    if( privateKeyAlias == null )
      throw new Exception("No private key alias provided for signing");
    if( privateKeyPasswd == null )
      throw new Exception(
                       "No password provided for accessing private key");

    // A null chain means the alias has no certificate chain in the keystore.
    Certificate[] chain = ks.getCertificateChain(privateKeyAlias);
    if( chain == null )
      throw new Exception("No certificate chain found for key alias \""+
                                                 privateKeyAlias +"\"");

    // getKey returns null when the alias does not identify a key entry, which is reported below.
    PrivateKey privateKey = (PrivateKey)ks.getKey(privateKeyAlias,
                                                  privateKeyPasswd.toCharArray());
    if( privateKey == null )
      throw new Exception("Entry associated with key alias \""+
                          privateKeyAlias +
                          "\" is not a keyEntry and can not be used for signing");

    // The chain is copied into a list because the collection cert store parameters take a
    // Collection.
    ArrayList certList = new ArrayList();
    for (int i = 0; i < chain.length; i++)
    {
        certList.add(chain[i]);
    }

    // Signed attributes advertise the supported ciphers in order: triple DES, RC2 at 128 bits,
    // then DES.
    DEREncodableVector signedAttrs = new DEREncodableVector();
    SMIMECapabilityVector caps = new SMIMECapabilityVector();

    caps.addCapability(SMIMECapability.dES_EDE3_CBC);
    caps.addCapability(SMIMECapability.rC2_CBC, 128);
    caps.addCapability(SMIMECapability.dES_CBC);

    signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

    SMIMESignedGenerator gen = new SMIMESignedGenerator();

    if( digAlg == null ) digAlg = DigestAlgorithm.SHA1;

    // The first chain entry is the signer certificate; no unsigned attributes are added.
    gen.addSigner(privateKey, (X509Certificate)chain[0], digAlg.getOID(), new AttributeTable(signedAttrs), null);

    // cert store classes are loaded by name, the package depends on the Java version
    Class clCollCertStoreParameters = Class.forName(JCE_PROVIDER_PREFIX +
                                                    "CollectionCertStoreParameters");
    // Reflectively does CertStore.getInstance("Collection", new
    // CollectionCertStoreParameters(certList), "BC") from the package chosen at class load, then
    // passes the store to addCertificatesAndCRLs so the chain goes into the signature.
    Constructor c = clCollCertStoreParameters.getConstructor( new Class[] {Collection.class});
    Object certStoreParameters = c.newInstance( new Object[] {certList});
    Class clCertStore = Class.forName(JCE_PROVIDER_PREFIX + "CertStore");
    Class parcl = Class.forName(JCE_PROVIDER_PREFIX + "CertStoreParameters");
    Method getInstance =
      clCertStore.getMethod("getInstance", new Class[] { String.class, parcl, String.class } );
    Object certs = getInstance.invoke(null, new Object[] {"Collection", certStoreParameters, "BC"} );
    Class cl = gen.getClass();
    Method add = cl.getMethod( "addCertificatesAndCRLs", new Class[] { clCertStore } );
    add.invoke(gen, new Object[] {certs});

    return gen;
  }


  /**
   * True only when every bit of what is set in userFlag. Example: SIGN (2) with flag 6 gives 2 & 6
   * = 2, true; ENCRYPT (1) gives 0, false. A what of 0 is always true.
   */
  public boolean should(int what, int userFlag)
  {
    return (what & userFlag) == what;
  }


  /**
   * Wraps a body part in a session-less message by sharing its data handler and copying its
   * headers. setHeader replaces, so a repeated header name keeps only its last value.
   */
  private MimeMessage makeMessage(MimeBodyPart mbp)
                                  throws Exception
  {
    MimeMessage msg = new MimeMessage((Session)null);

    Enumeration e = mbp.getAllHeaders();
    msg.setDataHandler(mbp.getDataHandler());
    while(e.hasMoreElements())
    {
      Header hdr = (Header)e.nextElement();
      // Content-Description is skipped and not carried onto the message.
      if(hdr.getName().equalsIgnoreCase("Content-Description"))
          continue;
      msg.setHeader(hdr.getName(), hdr.getValue());
    }

    msg.saveChanges();
    return msg;
  }

  /**
   * Demonstration: builds an EDIFACT attachment, compresses and signs it with a PKCS12 keystore
   * given on the command line, prints it and sends it by SMTP.
   */
  public static void main(String[] argv) throws Exception
  {
        MimeMessage msg = new MimeMessage((Session)null);

        // The sample payload is converted with the platform default charset.
        msg.setDataHandler(new DataHandler(new ByteArrayDataSource("UNA:+.? 'UNB+UNOA:1+cyclone:ZZ+partnerAS1:ZZ+961007:2013+000000003+AAA:AA+1A+1++123456789+1'UNH+000050001+ORDERS:00D:94B:UN+23X232323232EC+1:C'BGM+105:161:136:PURCHASE ORDER+1A+9+NA'DTM+11:071096:2'PAI+2:44:11:107:11:5'ALI+UK+8+21+22+11'IMD+B+3+123-ABC:35'LIN+1+18+1:CV:110:108+1+67+I'LIN+2+18+1:CV:110:108+1+67+I'LIN+3+18+1:CV:110:108+1+67+I'LIN+4+18+1:CV:110:108+1+67+I'LIN+5+18+1:CV:110:108+1+67+I'LIN+6+18+1:CV:110:108+1+67+I'LIN+7+18+1:CV:110:108+1+67+I'LIN+8+18+1:CV:110:108+1+67+I'LIN+9+18+1:CV:110:108+1+67+I'LIN+10+18+1:CV:110:108+1+67+I'LIN+11+18+1:CV:110:108+1+67+I'LIN+12+18+1:CV:110:108+1+67+I'LIN+13+18+1:CV:110:108+1+67+I'LIN+14+18+1:CV:110:108+1+67+I'LIN+15+18+1:CV:110:108+1+67+I'LIN+16+18+1:CV:110:108+1+67+I'LIN+17+18+1:CV:110:108+1+67+I'LIN+18+18+1:CV:110:108+1+67+I'LIN+19+18+1:CV:110:108+1+67+I'LIN+20+18+1:CV:110:108+1+67+I'LIN+21+18+1:CV:110:108+1+67+I'LIN+22+18+1:CV:110:108+1+67+I'LIN+23+18+1:CV:110:108+1+67+I'LIN+24+18+1:CV:110:108+1+67+I'LIN+25+18+1:CV:110:108+1+67+I'PIA+2+123-EFG:CV:190:104'MEA+AAJ+CHN:7:8:JJHJHGJG+THG:2323.90:1122:767756+RR'QTY+164:4243234242:232'ALI+JA+8+20'UNS+S'MOA+109:23321:UK:6:2'UNT+38+000050001'UNZ+1+000000003'"
        .getBytes(),
        "application/EDIFACT; name=e2_sample_edifact.edi")));
        msg.setHeader("Content-Transfer-Encoding", "binary");
        msg.setHeader("Content-Disposition", "attachment; filename=e2_sample_edifact.edi");
        msg.saveChanges();

        SMIMEHelper util = new SMIMEHelper();

        // arguments: keystore (PKCS12) password alias smtphost
        KeyStore store = KeyStoreUtil.getKeyStore(argv[0], "PKCS12", argv[1]);

        // The public alias is null, so only SIGN and COMPRESS can succeed; argv[1] serves as both
        // keystore and key password.
        util.init(store, null, argv[2], argv[1]);
        // No ENCRYPT flag, so the inner layers keep base64 as requested.
        Message packaged = util.buildSMIMEMessage(msg, SIGN | COMPRESS,
                                            DigestAlgorithm.SHA1, null, true);

        // create an example message

        Properties props = System.getProperties();
        // Writes into the JVM-wide system properties that the default session then reads.
        props.put("mail.smtp.host", argv[3]);

        // Get a Session object
        Session session = Session.getDefaultInstance(props, null);

        // Construct the message
        Address fromUser = new InternetAddress("sender@mail.example");
        Address toUser = new InternetAddress("recipient@mail.example");

        MimeMessage body = new MimeMessage(session);
        body.setFrom(fromUser);
        body.setRecipient(Message.RecipientType.TO, toUser);
        body.setSubject("example encrypted message");
        // The packaged message has no session, so its content and headers are copied into a
        // session-bound message that can be sent.
        body.setContent(packaged.getContent(), packaged.getContentType());

        Enumeration e = packaged.getAllHeaders();
        while(e.hasMoreElements())
        {
            Header hdr = (Header)e.nextElement();
            // Copied after sender, recipient and subject, so a header of the same name from
            // packaged overwrites them.
            body.setHeader(hdr.getName(), hdr.getValue());
        }
        body.saveChanges();

        // Prints the full message to standard output before sending it.
        body.writeTo(System.out);
        // Send the message
        Transport.send(body);



  }

/**
 * Output stream that writes nothing and only feeds each byte into the digest; the caller reads the
 * digest afterwards.
 */
private static class DigOutputStream extends OutputStream
{
  MessageDigest dig;

  public DigOutputStream(MessageDigest dig)
  {
    this.dig = dig;
  }

  @Override
public void write(byte[] b, int off, int len) throws IOException
  {
    dig.update(b, off, len);
  }

  @Override
public void write(int b) throws IOException
  {
    dig.update((byte)b);
  }
}

/**
 * Output stream that feeds bytes into a Signature, converting each SignatureException into an
 * IOException.
 */
public static class SigOutputStream extends OutputStream
{
  Signature sig;

  public SigOutputStream(Signature sig)
  {
    this.sig = sig;
  }

  @Override
public void write(byte[] b, int off, int len)
    throws IOException
  {
    try
    {
      sig.update(b, off, len);
    }
    catch(SignatureException e)
    {
      throw new IOException("signature problem: " + e);
    }
  }

  @Override
public void write(int b)
    throws IOException
  {
    try
    {
      sig.update((byte)b);
    }
    catch(SignatureException e)
    {
      throw new IOException("signature problem: " + e);
    }
  }
}

  /**
   * Normalises line ends to CRLF: a lone CR, a lone LF and CRLF each become one CRLF. lastb
   * persists across calls so a CRLF split between two writes is not doubled. Example: "a\nb"
   * becomes "a\r\nb", and "a\r\nb" stays "a\r\nb".
   */
  private static class CRLFOutputStream
    extends      FilterOutputStream
  {
      private int lastb = -1;
      private static byte[] newline = new byte[] { (byte)'\r', (byte)'\n' };

      public CRLFOutputStream(
          OutputStream    stream)
      {
          super(stream);
      }

      @Override
    public void write(
          int b)
          throws IOException
      {
          // A CR is written as CRLF right away, and a following LF is then dropped because lastb
          // is CR.
          if (b == '\r')
          {
              out.write(newline);
          }
          else
          {
              if (b == '\n')
              {
                  if (lastb != '\r')
                  {
                      out.write(newline);
                  }
              }
              else
              {
                  out.write(b);
              }
          }
          lastb = b;
      }

      @Override
    public void write(
          byte[] b)
          throws IOException
      {
          write(b, 0, b.length);
      }

      @Override
    public void write(
          byte[]  b,
          int off,
          int len)
          throws IOException
      {
          // len becomes the exclusive end index; start marks the first byte not yet written.
          len += off;
          int             start = off;

          for (int i = start; i < len; i++)
          {
              if (b[i] == (byte)'\r')
              {
                  // Flushes the pending run before the CR and emits CRLF in its place.
                  out.write(b, start, i - start);
                  out.write(newline);
                  start = i + 1;
              }
              else
              {
                  if (b[i] == '\n')
                  {
                      // An LF directly after a CR is skipped; otherwise the run and a CRLF are
                      // written. start moves past the LF in both cases.
                      if (lastb != '\r')
                      {
                          out.write(b, start, i - start);
                          out.write(newline);
                      }
                      start = i + 1;
                  }
              }
              lastb = b[i];
          }
          // Writes the bytes after the last line end, if any remain.
          if ((len - start) > 0)
          {
              out.write(b, start, len - start);
          }
      }

      /**
       * Writes CRLF directly without touching lastb.
       */
      public void writeln() throws IOException
      {
          out.write(newline);
      }
  }


  /**
   * Writes header lines as bytes followed by CRLF, reporting write failures as MessagingException.
   */
  private static class LineOutputStream extends FilterOutputStream {
    private static byte newline[] = {
      13, 10
    };

    public LineOutputStream(OutputStream out) {
      super(out);
    }

    /**
     * Write out line followed by newline
     */
    public void writeln(String s) throws MessagingException {
      try {
        byte bytes[] = getBytes(s);
        out.write(bytes);
        out.write(newline);
      }
      catch(Exception exception) {
        throw new MessagingException("IOException", exception);
      }
    }

    public void writeln() throws MessagingException {
      try {
        out.write(newline);
      }
      catch(Exception exception) {
        throw new MessagingException("IOException", exception);
      }
    }

    /**
     * Utility method to convert a String to
     * a byte array.
     */
    private static byte[] getBytes(String s) {
      // Keeps only the low 8 bits of each char: U+00E9 becomes 0xE9 and U+0101 becomes 0x01.
      char chars[] = s.toCharArray();
      int len = chars.length;
      byte bytes[] = new byte[len];

      for(int j = 0;j < len;j++) {
        bytes[j] = (byte)chars[j];
      }

      return bytes;
    }
  }



  /**
   * Inner class that lets the CMS generator serialize a body part: write outputs the whole part
   * with headers, and getContent returns the part itself.
   */
  class CMSProcessableBodyPart implements CMSProcessable
  {
      private BodyPart  bodyPart;

      public CMSProcessableBodyPart(
          BodyPart bodyPart)
      {
          this.bodyPart = bodyPart;
      }

      @Override
    public void write(
          OutputStream    out)
          throws IOException, CMSException
      {
          try
          {
              bodyPart.writeTo(out);
          }
          catch (MessagingException e)
          {
              throw new CMSException("can't write BodyPart to stream.", e);
          }
      }

      @Override
    public Object getContent()
      {
          return bodyPart;
      }
  }

  /**
   * Replaces each char that cannot appear inside a Java identifier with an underscore, keeping the
   * length: "a-b.c" becomes "a_b_c" and "x y$1" becomes "x_y$1".
   */
  public static String canonicalizeString(String str)
  {
    StringBuffer buff = new StringBuffer();
    for(int i = 0;i < str.length();i++)
    {
      char c = str.charAt(i);
      if(!Character.isJavaIdentifierPart(c))
      {
        buff.append('_');
      }
      else
      {
        buff.append(c);
      }
    }
    return buff.toString();
  }

  /**
   * Registers the older SSL provider only when the static initializer set its class name;
   * otherwise it returns at once.
   */
  public static void addSSLProvider() throws Exception
  {
      if(SSL_PROVIDER == null)
          return;

      Class cl = Class.forName(SSL_PROVIDER);
      Provider providerObj = (Provider)cl.newInstance();
      Security.addProvider(providerObj);
  }



}
