/*
 * Builds an AS1, AS2 or AS3 message disposition notification (MDN) receipt and sends it by SMTP,
 * as a synchronous HTTP response, or as an HTTP(S) POST that can go through a proxy. The factory
 * methods fill all of the receipt state. createMimeMessage turns that state into a
 * multipart/report, which is S/MIME signed through SMIMEHelper when signing is requested.
 * createReceipt puts HTTP and AS2/AS3 headers in front of that report and keeps the bytes in
 * rawReceipt. postHTTPProxy writes those bytes to a socket and drains the reply. setLocalAddr
 * affects the POST methods only if it is called before them.
 */
package com.melnero.mime;

import com.cydetia.common.ILogger;
import com.melnero.mail.MailCap;
import com.melnero.net.SSLTunnelSocketFactory;
import com.melnero.security.DigestAlgorithm;
import com.melnero.util.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ASxReceiptComposer {
    /**
     * Protocol codes stored in type. They choose the AS2-/AS3- header prefix, the Reporting-UA
     * value and which From/To lines the text part shows.
     */
    private static final int AS1 = 0;
    private static final int AS2 = 1;
    private static final int AS3 = 2;
    private int type;
    /**
     * Optional local bind address and port for outgoing POST sockets. When the address is null,
     * the system picks the local end.
     */
    private InetAddress inaLocalhost = null;
    private int localPort = 0;

    private static final int CR = 13;
    private static final int LF = 10;

    private static final String ORIGINAL_RECEIPT_FORMAT = "rfc822";

    private String finalRecipient;
    private String as2From;
    private String as2To;
    /**
     * Echoed as Received-content-MIC in the disposition part. When null, that field is left out.
     */
    private String MIC;
    private String originalRecipient;
    private String originalMessageID;
    /**
     * Null means the disposition is plain processed. Otherwise the value follows a slash in the
     * Disposition field and is listed, together with customErr, in the text part.
     */
    private String err;
    private String customErr;
    private boolean shouldSign;
    private DigestAlgorithm digAlg;
    private String subject;
    private String date;

    private KeyStore keyStore;
    private String privateKeyAlias;
    private String privateKeyPasswd;
    /**
     * Set by the factories: sha1 for DigestAlgorithm.SHA1, and md5 for any other value, null
     * included.
     */
    private String micalg;

    private ILogger logger;

    /**
     * The full bytes from the last createReceipt call, headers plus body. Null until such a call
     * succeeds.
     */
    private byte[] rawReceipt;

    /**
     * Instances come only from the three static factories.
     */
    private ASxReceiptComposer() {
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    /**
     * AS1 receipts are mailed, so finalRecipient is given explicitly. as2From and as2To stay null,
     * which leaves createReceipt with no AS2-/AS3- headers.
     */
    public static ASxReceiptComposer createAS1RC(String finalRecipient, String MIC, String originalRecipient, String originalMessageID, String err, String customErr, boolean shouldSign, DigestAlgorithm digAlg, String subject, String date, KeyStore keyStore, String privateKeyAlias, String privateKeyPasswd) {
        ASxReceiptComposer rc = new ASxReceiptComposer();
        rc.type = AS1;
        rc.finalRecipient = finalRecipient;
        rc.MIC = MIC;
        rc.originalRecipient = originalRecipient;
        rc.originalMessageID = originalMessageID;
        rc.err = err;
        rc.customErr = customErr;
        rc.shouldSign = shouldSign;
        rc.digAlg = digAlg;
        rc.subject = subject;
        rc.date = date;
        rc.keyStore = keyStore;
        rc.privateKeyAlias = privateKeyAlias;
        rc.privateKeyPasswd = privateKeyPasswd;

        if (digAlg == DigestAlgorithm.SHA1) {
            rc.micalg = "sha1";
        }
        else {
            rc.micalg = "md5";
        }

        return rc;
    }

    /**
     * finalRecipient is copied from originalRecipient, so replySMTP would address that same
     * recipient.
     */
    public static ASxReceiptComposer createAS2RC(String as2From, String as2To, String MIC, String originalRecipient, String originalMessageID, String err, String customErr, boolean shouldSign, DigestAlgorithm digAlg, String subject, String date, KeyStore keyStore, String privateKeyAlias, String privateKeyPasswd) {
        ASxReceiptComposer rc = new ASxReceiptComposer();
        rc.type = AS2;
        rc.as2From = as2From;
        rc.as2To = as2To;
        rc.MIC = MIC;
        rc.originalRecipient = originalRecipient;
        rc.finalRecipient = originalRecipient;
        rc.originalMessageID = originalMessageID;
        rc.err = err;
        rc.customErr = customErr;
        rc.shouldSign = shouldSign;
        rc.digAlg = digAlg;
        rc.subject = subject;
        rc.date = date;
        rc.keyStore = keyStore;
        rc.privateKeyAlias = privateKeyAlias;
        rc.privateKeyPasswd = privateKeyPasswd;

        if (digAlg == DigestAlgorithm.SHA1) {
            rc.micalg = "sha1";
        }
        else {
            rc.micalg = "md5";
        }

        return rc;
    }

    /**
     * Same as createAS2RC except for type, which makes createReceipt emit AS3- headers and makes
     * Reporting-UA read AS3 Server.
     */
    public static ASxReceiptComposer createAS3RC(String as2From, String as2To, String MIC, String originalRecipient, String originalMessageID, String err, String customErr, boolean shouldSign, DigestAlgorithm digAlg, String subject, String date, KeyStore keyStore, String privateKeyAlias, String privateKeyPasswd) {
        ASxReceiptComposer rc = new ASxReceiptComposer();
        rc.type = AS3;
        rc.as2From = as2From;
        rc.as2To = as2To;
        rc.MIC = MIC;
        rc.originalRecipient = originalRecipient;
        rc.finalRecipient = originalRecipient;
        rc.originalMessageID = originalMessageID;
        rc.err = err;
        rc.customErr = customErr;
        rc.shouldSign = shouldSign;
        rc.digAlg = digAlg;
        rc.subject = subject;
        rc.date = date;
        rc.keyStore = keyStore;
        rc.privateKeyAlias = privateKeyAlias;
        rc.privateKeyPasswd = privateKeyPasswd;

        if (digAlg == DigestAlgorithm.SHA1) {
            rc.micalg = "sha1";
        }
        else {
            rc.micalg = "md5";
        }

        return rc;
    }

    /**
     * Read when a POST socket is created, whether plain, from a factory or tunnelled. A null
     * address means no local binding.
     */
    public void setLocalAddr(InetAddress localhost, int localPort) {
        this.inaLocalhost = localhost;
        this.localPort = localPort;
    }

    /**
     * Builds the MDN with base64 encoding. It copies that MDN's content and content type into a
     * new MimeMessage sent to finalRecipient from mailFrom, then sends it over SMTP with the given
     * credentials. Problems are logged and never thrown.
     */
    public void replySMTP(String mailHost, String mailFrom, String mailUser, String mailPass) {
        Message msg = createMimeMessage(true);

        if (msg == null) {
            traceDebug("Problem encountered while composing MDN; MDN will not be sent");
            return;
        }

        Properties props = new Properties();
        // Only the host goes into the session properties. connect below supplies the host again
        // along with the credentials.
        props.put("mail.smtp.host", mailHost);

        Session session = Session.getInstance(props);

        traceDebug("Attempting to send MDN to mailto:" + finalRecipient);

        MimeMessage body = null;

        try {
            body = new MimeMessage(session);
            InternetAddress addr = new InternetAddress(finalRecipient);
            Address[] arr = new Address[1];
            arr[0] = addr;
            body.addRecipients(Message.RecipientType.TO, arr);


            InternetAddress addr1 = new InternetAddress(mailFrom);
            Address[] arr2 = new Address[1];
            arr2[0] = addr1;
            body.addFrom(arr2);
            // Gives AS2Receipt when type is AS2 and AS1Receipt for any other type.
            body.setSubject("AS" + (type==AS2?"2":"1") + "Receipt");

            try {
                // Only the content and its type are carried over. Headers of msg, such as its
                // Message-Id, are not copied.
                body.setContent(msg.getContent(), msg.getContentType());
            }
            catch (IOException ioe) {
                traceDebug(ioe.toString());
            }

            // Generates the new message's own MIME headers, such as Message-ID, before it is
            // written or sent.
            body.saveChanges();
        }
        catch (MessagingException e) {
            traceDebug("Problem while composing e-mail message for the MDN: " + e);
        }

        Transport transport = null;

        try {
            transport = session.getTransport("smtp");
        }
        catch (NoSuchProviderException nsp) {
            traceDebug("Problem sending MDN: no SMTP provider available");
        }

        // Serialising the whole message only to log it is skipped unless debug logging is on. Any
        // failure while doing so is ignored.
        if (logger != null && logger.isDebugEnabled()) {
            try {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                body.writeTo(buff);
                traceDebug("MDN to be sent is: " + buff.toString());
            }
            catch (Exception ex) {
                // swallow
            }
        }

        try {
            transport.connect(mailHost, mailUser, mailPass);

            // The recipients are the single TO address added above.
            transport.sendMessage(body, body.getAllRecipients());
            transport.close();
        }
        catch (MessagingException me) {
            traceDebug("Problem sending MDN: " + me);
        }
    }

    /**
     * Writes a complete HTTP/1.0 200 response carrying the MDN to the caller's stream, for a
     * synchronous receipt. isSMTP is false, so no base64 is requested. I/O errors are logged, not
     * thrown, and out is neither flushed nor closed here.
     */
    public void replyHTTP(OutputStream out) {
        try {
            traceDebug("Attempting to send synchronous MDN");

            byte[] receipt = createReceipt("HTTP/1.0 200 OK\r\n", false);

            if (receipt == null) {
                traceDebug("Problem encountered while composing MDN; MDN will not be sent");
                return;
            }

            if (logger != null && logger.isDebugEnabled()) {
                traceDebug("MDN to be sent is: " + new String(receipt));
            }

            out.write(receipt);
        }
        catch (IOException ioe) {
            traceDebug("Error : I/O Exception occurred:" + ioe);
        }
    }

    /**
     * A direct POST with no proxy and no proxy credentials.
     */
    public void postHTTP(String hostName, int port, String path, SocketFactory fact) throws IOException {
        postHTTPProxy(hostName, port, path, null, null, null, fact);
    }

    /**
     * Sends an asynchronous MDN as an HTTP/1.0 POST and reads the reply. An SSLSocketFactory
     * switches the scheme to https. With a proxy, https goes through SSLTunnelSocketFactory, while
     * plain http connects to the proxy and names the absolute URL in the request line. Unlike the
     * other senders, this method logs I/O errors and rethrows them; the finally block closes any
     * socket it opened.
     */
    public void postHTTPProxy(String hostName, int port, String path, URL proxyUrl, String proxyUid, String proxyPwd, SocketFactory fact) throws IOException {
        String protocol = "http";

        if (fact instanceof SSLSocketFactory) {
            protocol = "https";
        }

        if (proxyUrl != null) {
            traceDebug("Attempting to send MDN to " + protocol + "://" + hostName + ':' + port + path + " via a proxy at " + proxyUrl);
        }
        else {
            traceDebug("Attempting to send MDN to " + protocol + "://" + hostName + ':' + port + path);
        }

        Socket socket = null;

        try {
            // through a TLS tunnel the proxy sees only the CONNECT: the partner gets a plain request
            String httpHeaders = buildHTTPHeaders(protocol, hostName, port, path, fact instanceof SSLSocketFactory ? null : proxyUrl, proxyUid, proxyPwd);

            // The request line and Host header built above come first. createReceipt then appends
            // the AS2/AS3 and MIME headers and the body.
            byte[] post = createReceipt(httpHeaders, false);

            if (post == null) {
                traceDebug("Problem encountered while composing MDN; MDN will not be sent");
                return;
            }

            if (logger != null && logger.isDebugEnabled()) {
                // mask proxy credentials before logging
                traceDebug("MDN to be sent is: " + new String(post).replaceAll("Proxy-Authorization: [^\r\n]*", "Proxy-Authorization: ****"));
            }

            if (proxyUrl != null && !(fact instanceof SSLSocketFactory)) {
                // plain HTTP goes to the proxy, which forwards the absolute URL
                hostName = proxyUrl.getHost();
                // A proxy URL with no explicit port reports -1, which becomes 80.
                port = proxyUrl.getPort() == -1 ? 80 : proxyUrl.getPort();
            }

            // The TLS factory, the proxy address and the proxy credentials are handed to
            // SSLTunnelSocketFactory, and the socket it creates targets hostName:port.
            if (fact != null && fact instanceof SSLSocketFactory && proxyUrl != null) {
                String proxyHost = proxyUrl.getHost();
                int proxyPort = proxyUrl.getPort();

                if (proxyPort == -1) {
                    // 80 is the default for the proxy's own port even though the target uses
                    // https.
                    proxyPort = 80;
                }

                SSLTunnelSocketFactory.Init init = new SSLTunnelSocketFactory.Init();
                init.setTunnelHost(proxyHost);
                init.setTunnelPort(proxyPort);
                init.setTunnelUserName(proxyUid);
                init.setTunnelPassword(proxyPwd);
                init.setSSLSocketFactory((SSLSocketFactory) fact);
                init.setLogger(logger);
                if (inaLocalhost != null) {
                    init.setLocalhost(inaLocalhost);
                    init.setLocalport(localPort);
                }

                SocketFactory socketFactory = new SSLTunnelSocketFactory(init);

                socket = socketFactory.createSocket(hostName, port);
            }
            else if (fact != null) {
                // Local binding applies only when setLocalAddr supplied an address.
                if (inaLocalhost == null) {
                    socket = fact.createSocket(hostName, port);
                }
                else {
                    socket = fact.createSocket(hostName, port, inaLocalhost, localPort);
                }
            }
            else {
                // With no factory, a plain Socket is used and the scheme stays http.
                if (inaLocalhost == null) {
                    socket = new Socket(hostName, port);
                }
                else {
                    socket = new Socket(hostName, port, inaLocalhost, localPort);
                }
            }

            InputStream inStream = socket.getInputStream();
            OutputStream outStream = socket.getOutputStream();

            // The whole request is sent in one write. Connection: Close and HTTP/1.0 mean one
            // request per socket.
            outStream.write(post);
            outStream.flush();

            traceDebug("Reading response for MDN");
            // The reply is only drained. Its status line is logged among the header lines and not
            // otherwise checked.
            readResponse(inStream);
        }
        catch (UnknownHostException e) {
            traceDebug("Problem sending MDN: Host unknown");
            throw e;
        }
        catch (IOException e) {
            traceDebug("Problem sending MDN: " + e);
            throw e;
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException ioe) {
                    // swallow
                }
            }
        }
    }

    private String buildHTTPHeaders(String protocol, String hostName, int port, String path, URL proxyUrl, String proxyUid, String proxyPwd) {
        StringBuffer buff = new StringBuffer();

        if (proxyUrl != null) {
            buff.append("POST ").append(protocol).append("://").append(hostName).append(":").append(port).append(path).append(" HTTP/1.0\r\n");
        }
        else {
            buff.append("POST ").append(path).append(" HTTP/1.0\r\n");
        }

        buff.append("Host: ").append(hostName).append(":").append(port).append("\r\n");

        if (proxyUrl != null && proxyUid != null) {
            // A missing password becomes empty, so the credential reads uid followed by a bare
            // colon.
            if (proxyPwd == null) {
                proxyPwd = "";
            }

            String cat = proxyUid + ":" + proxyPwd;
            // Basic authentication: the base64 form of uid:password, prefixed with Basic and a
            // space.
            cat = Base64Codec.encodeString(cat);
            cat = "Basic " + cat;

            buff.append("Proxy-Authorization: ").append(cat).append("\r\n");
        }

        return buff.toString();
    }

    /**
     * Builds the human-readable first part of the report. For AS2 and AS3, the From line shows
     * as2To and the To line shows as2From. AS1 lists only originalRecipient as From. The Sent on
     * and Subject lines appear only when they are set. A non-null err turns Status into error and
     * adds the Error and Detailed Error lines.
     */
    private String buildReceiptMessage() {
        // Add first part
        StringWriter buff = new StringWriter();

        buff.write("MDN for -\r\n");
        buff.write("  MessageID: ");
        buff.write(originalMessageID);
        buff.write("\r\n");
        buff.write("  From: ");

        if (type == AS2 || type == AS3) {
            buff.write(as2To);
            buff.write("\r\n");
            buff.write("  To: ");
            buff.write(as2From);
            buff.write("\r\n");
        }
        else {
            buff.write(originalRecipient);
            buff.write("\r\n");
        }

        if (date != null) {
            buff.write("  Sent on: ");
            buff.write(date);
            buff.write("\r\n");
        }

        if (subject != null) {
            buff.write("  Subject : ");
            buff.write(subject);
            buff.write("\r\n");
        }

        buff.write("  Status: ");

        if (err == null) {
            buff.write("processed\r\n");
        }
        else {
            buff.write("error\r\n");
            buff.write("  Error: ");
            buff.write(err);
            buff.write("\r\n");
            buff.write("  Detailed Error: ");
            buff.write(customErr);
            buff.write("\r\n");
        }

        buff.write("  Comment: This is not a guarantee that the message has been completely \r\n");
        buff.write("           processed and understood by the receiving translator\r\n");

        return buff.toString();
    }

    /**
     * Builds a multipart/report with two parts: the text from buildReceiptMessage and a
     * message/disposition-notification part. It returns this unsigned when shouldSign is false, or
     * otherwise the message SMIMEHelper builds from it. useBase64 is passed only to the signer.
     * Any exception is logged and yields null, which every sender treats as do not send.
     */
    private Message createMimeMessage(boolean useBase64) {
        String receiptMessage = buildReceiptMessage();

        // Assemble the message
        Message msg = null;
        MimeMultipart mp = new MimeMultipart("report; report-type=disposition-notification");

        try {

            MimeBodyPart bp = new MimeBodyPart();
            DataHandler dh = new DataHandler(receiptMessage, "text/plain");

            // Use the shared command map explicitly
            CommandMap cm = MailCap.getCommandMap();

            dh.setCommandMap(cm);
            bp.setDataHandler(dh);
            mp.addBodyPart(bp);

            bp = new MimeBodyPart();

            StringWriter buff = new StringWriter();

            buff.write("Reporting-UA: ");

            // For example, AS2 yields the line Reporting-UA: AS2 Server.
            if (type == AS1) {
                buff.write("AS1");
            }
            else if (type == AS2) {
                buff.write("AS2");
            }

            if (type == AS3) {
                buff.write("AS3");
            }

            buff.write(" Server\r\n");
            buff.write("Original-Recipient: ");
            buff.write(ORIGINAL_RECEIPT_FORMAT);
            buff.write(", ");
            buff.write(originalRecipient);
            buff.write("\r\n");
            // Final-Recipient also takes originalRecipient. finalRecipient is used only as the
            // SMTP address.
            buff.write("Final-Recipient: ");
            buff.write(ORIGINAL_RECEIPT_FORMAT);
            buff.write(", ");
            buff.write(originalRecipient);
            buff.write("\r\n");
            buff.write("Original-Message-ID: ");
            buff.write(originalMessageID);
            buff.write("\r\n");

            if (MIC != null) {
                buff.write("Received-content-MIC: ");
                buff.write(MIC);
                buff.write("\r\n");
            }

            buff.write("Disposition: ");
            buff.write("automatic-action/MDN-sent-automatically; processed");

            // For an err value X, the field reads automatic-action/MDN-sent-automatically;
            // processed/X.
            if (err != null) {
                buff.write("/");
                buff.write(err);
            }

            buff.write("\r\n\r\n");
            // The fields are encoded as ISO-8859-1 bytes, so characters outside that set are
            // replaced.
            dh = new DataHandler(new ByteArrayDataSource(buff.toString().getBytes("8859_1"), "message/disposition-notification"));
            dh.setCommandMap(cm);
            bp.setDataHandler(dh);
            mp.addBodyPart(bp);
            
            // superSaveChanges sets headers such as Message-ID and Content-Type once. The
            // overridden saveChanges is a no-op, so later calls leave those values as they are.
            PreservedMimeMessage mimeMsg = new PreservedMimeMessage((Session) null);
            mimeMsg.setContent(mp);
            mimeMsg.superSaveChanges(); // saveChanges of this class does nothing, so the message ID is kept
            
            if (! shouldSign) {
                return mimeMsg;
            }

            // These two headers are removed before signing. Only the signer's result is returned,
            // so createReceipt reads Message-Id from that result.
            mimeMsg.removeHeader("Message-Id");
            mimeMsg.removeHeader("Mime-Version");

            try {
                SMIMEHelper util = new SMIMEHelper();

                // If signing fails, the error is logged and msg stays null, so no MDN is sent
                // rather than an unsigned one.
                util.init(keyStore, null, privateKeyAlias, privateKeyPasswd);
                msg = util.buildSMIMEMessage(mimeMsg, SMIMEHelper.SIGN, digAlg, null, useBase64);
            }
            catch (Exception xde) {
                traceException(xde);
            }
        }
        catch (Exception e) {
            traceException(e);
        }

        return msg;
    }

    /**
     * Returns the wire form: firstLine, the AS2/AS3 headers, Message-ID, a one-line Content-Type,
     * Connection: Close and Content-Length, a blank line, then the MIME content bytes. isSMTP asks
     * createMimeMessage for base64. Returns null when the message cannot be built. Each call
     * builds a new message, so repeated calls can differ in Message-ID.
     */
    public byte[] createReceipt(String firstLine, boolean isSMTP) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        ByteArrayOutputStream headerBuff = new ByteArrayOutputStream();
        // Header text is encoded as ASCII; characters outside it are replaced.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(headerBuff, "ASCII"));

        if (firstLine != null) {
            pw.print(firstLine);
        }

        String as2From = this.as2From;

        // An id containing a space or tab, such as A B, gets a double quote added at each end. An
        // end that already has a single or double quote gets none added. Ids without whitespace
        // are left unchanged.
        if (as2From != null && (as2From.indexOf(' ') != -1 || as2From.indexOf('\t') != -1)) {
            // this is an AS2 Id that has whitespace in it
            if (as2From.charAt(0) != '"' && as2From.charAt(0) != '\'') {
                // we need to prepend a quotation
                as2From = "\"" + as2From;
            }

            if (as2From.charAt(as2From.length()-1) != '"' && as2From.charAt(as2From.length()-1) != '\'') {
                // we need to append a quotation
                as2From = as2From + "\"";
            }
        }

        String as2To = this.as2To;

        if (as2To != null && (as2To.indexOf(' ') != -1 || as2To.indexOf('\t') != -1)) {
            // this is an AS2 Id that has whitespace in it
            if (as2To.charAt(0) != '"' && as2To.charAt(0) != '\'') {
                // we need to prepend a quotation
                as2To = "\"" + as2To;
            }

            if (as2To.charAt(as2To.length()-1) != '"' && as2To.charAt(as2To.length()-1) != '\'') {
                // we need to append a quotation
                as2To = as2To + "\"";
            }
        }

        // AS1 has no protocol headers here, only the MIME-related ones below.
        if (type == AS2) {
            pw.print("AS2-From: " + as2From + "\r\n");
            pw.print("AS2-To: " + as2To + "\r\n");
            pw.print("AS2-Version: 1.1\r\n");
        }
        else if (type == AS3) {
            pw.print("AS3-From: " + as2From + "\r\n");
            pw.print("AS3-To: " + as2To + "\r\n");
            pw.print("AS3-Version: 1.1\r\n");
        }

        Message msg = createMimeMessage(isSMTP);
        
        if (msg == null) {
            return null;
        }

        String msgid = null;
        String boundary = null;

        try {
            String[] msgarr = msg.getHeader("Message-Id");

            if (msgarr != null) {
                msgid = msgarr[0];
            }
            else {
                traceDebug("ERROR: Message did not contain Message-ID");
            }

            boundary = msg.getContentType();
        }
        catch (MessagingException me) {
            traceException(me);
        }

        pw.print("Message-ID: " + msgid + "\r\n");

        // The content type may contain line breaks; keep it on a single header line
        boundary = boundary.replace((char) CR, ' ');
        boundary = boundary.replace((char) LF, ' ');

        // This value carries the multipart boundary the receiver needs to split the body written
        // below.
        pw.print("Content-Type: " + boundary);
        pw.print("\r\nConnection: Close\r\nContent-Length: ");

        try {
            // Only the content is written, not the message's own headers, since those are emitted
            // above as HTTP headers. The size of this content becomes Content-Length.
            msg.getDataHandler().writeTo(buff);
        }
        catch (MessagingException e) {
            traceException(e);
        }

        pw.print(buff.size() + "\r\n\r\n");
        pw.flush();
        // The body is counted before it is appended after the headers, so Content-Length matches
        // the bytes that follow the blank line exactly.
        buff.writeTo(headerBuff);
        this.rawReceipt = headerBuff.toByteArray();
        return rawReceipt;
    }

    /**
     * Reads header lines until a blank line or end of stream, remembering Content-Length. It then
     * discards exactly that many body bytes, or stops earlier if the stream ends. Without
     * Content-Length, the body is left unread. A value Integer.parseInt cannot read throws
     * NumberFormatException.
     */
    private void readResponse(InputStream in) throws IOException {
        byte[] lineBytes = new byte[4096];
        int contLen = -1;

        while (true) {
            int len = readLine(in, lineBytes, 0, lineBytes.length);

            // readLine returns -1 for an empty line as well as at end of stream, so the blank line
            // after the headers ends this loop.
            if (len == -1 || len == 0) {
                break;
            }

            String line = new String(lineBytes, 0, len, "ASCII");
            String temp = line.toLowerCase();

            traceDebug("header line: '" + temp + "'");
            if (temp.startsWith("content-length:")) {
                // The value is taken from the original line after the first colon. For example,
                // Content-Length: 42 gives 42.
                String contLenStr = line.substring(line.indexOf(":")+1).trim();

                contLen = Integer.parseInt(contLenStr);
            }
        }

        traceDebug("end of headers hit");

        if (contLen > 0) {
            int totLen = 0;

            // drain the response body in buffer-sized chunks
            while (totLen != contLen) {
                // For example, with contLen 5000 and the 4096-byte buffer, the reads ask for 4096
                // bytes and then 904.
                int len = in.read(lineBytes, 0, Math.min(contLen - totLen, lineBytes.length));

                if (len == -1) {
                    break;
                }

                totLen += len;
            }
        }
    }

    /**
     * Copies one line into b without CR or LF, dropping every CR, even one in the middle of a
     * line. It stops at LF, at end of stream or after len bytes; a longer line is split and the
     * rest is returned by the next call. Returns the number of bytes stored, or -1 when none were
     * stored.
     */
    private static int readLine(InputStream in, byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }

        int count = 0;
        int c;

        while ((c = in.read()) != -1) {
            if (c == CR) {
                continue;
            }
            else if (c == LF) {
                break;
            }

            b[off++] = (byte) c;
            if (++count == len) {
                break;
            }
        }

        return count > 0 ? count : -1;
    }

    /**
     * With no logger set, every message goes to standard output. Otherwise the logger's debug call
     * receives it.
     */
    private void traceDebug(String s) {
        if (logger == null) {
            System.out.println(s);
        }
        else {
            logger.debug(s);
        }
    }

    /**
     * With no logger set, only the exception's toString goes to standard output. Otherwise the
     * logger's error call receives the exception.
     */
    private void traceException(Exception e) {
        if (logger == null) {
            System.out.println(e.toString());
        }
        else {
            logger.error(e);
        }
    }

    /**
     * A MimeMessage whose public saveChanges does nothing, so superSaveChanges is the only way to
     * run the real one. Once set, Message-ID and the content headers stay fixed even when
     * saveChanges is called again.
     */
    private static class PreservedMimeMessage extends MimeMessage {
        PreservedMimeMessage(Session session) {
            super(session);
        }
        
        void superSaveChanges() throws MessagingException {
            super.saveChanges();
        }

        @Override
        public void saveChanges() throws MessagingException {
            // no action
        }
    }

    /**
     * Null until createReceipt has succeeded. replySMTP does not set it.
     */
    public byte[] getRawReceipt() {
        return this.rawReceipt;
    }
}
