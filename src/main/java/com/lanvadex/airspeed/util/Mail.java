/*
 * Turns a raw mail template, whose leading "Name: value" lines are headers ended by a blank line,
 * into a MIME message and sends it over SMTP. The plain path runs from the public sendMail
 * overloads into the private sendMail. It rebuilds the header block through getParts and
 * parseMultipart, may wrap an attachment around a multipart body, opens one connection per
 * message, and reports connection and address failures as false. sendRichHtmlEmail instead splits
 * the body on ##MimeBodyPart## markers, embeds images as inline cid parts and attaches calendar
 * text as an .ics file. It can keep one open SMTP Transport for each of two thread kinds in static
 * fields, which closeTransportConnection resets. Both paths read headers with extractEmailHeaders
 * before fixUnicode changes the body, write SMTP settings into the JVM-wide system properties, and
 * rewrite From to the system domain when the spoof check is on.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Mail class provides api to send e-mail with support for enhanced email features, currently has support for calendar invites
 *
 */
public class Mail {

    private static final Logger logger = LogManager.getLogger(Mail.class);
    /**
     * Charset used to turn the header block into bytes when the caller's encoding is anything
     * other than UTF-8.
     */
    private static final String ENCODING_RFC822 = "iso-8859-1";
    private static final String ENCODING_UTF8 = "utf-8";
    private static final Pattern FANCY_FROM_PATTERN = Pattern.compile("From:.*<(.*)>\\s*\\n");
    private static final Pattern FROM_PATTERN = Pattern.compile("From:\\s*(.*?)\\s*\\n");
    /**
     * CRLF is tried before a lone LF, so replacing matches with EOL turns every line ending into
     * CRLF without doubling existing CRLFs.
     */
    private static final Pattern EOL_PATTERN = Pattern.compile("(\\r\\n)|(\\n)");
    /**
     * Matches a whole From line including its newline, for setFromSystemEmail.
     */
    private static final Pattern BODY_FROM_PATTERN = Pattern.compile("From:.*\n");
    /**
     * Display name given to a rewritten From address that carries none of its own.
     */
    private static final String DEFAULT_FROM_NAME = "Adobe Connect Notifications";
    /**
     * Line separator that header parsing splits on after EOL_PATTERN has normalized the text.
     */
    private static final String EOL = "\r\n";

    /**
     * Takes the envelope-from address from the template's From line, preferring the angle-bracket
     * form, and sends through the configured SMTP host and credentials. A body with no From line
     * ending in a newline makes it throw before any connection is made. It returns whatever the
     * private sendMail returns, so false means a connection or address failure was found.
     */
    public static boolean sendMail(String body, String encoding, boolean isFromSystemAdmin, boolean bcc, String attachment) throws Exception {
        String from;
        Matcher fancyFromMatcher = FANCY_FROM_PATTERN.matcher(body);
        if (fancyFromMatcher.find()) {
            from = fancyFromMatcher.group(1);
        } else {
            Matcher fromMatcher = FROM_PATTERN.matcher(body);
            if (fromMatcher.find()) {
                from = fromMatcher.group(1);
            } else {
                throw new Exception("Couldn't find a FROM field in an email!");
            }
        }
        return sendMail(ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, ConfigProperty.smtpPassword, body, from, encoding, isFromSystemAdmin, bcc, attachment);
    }

    /**
     * Same From extraction as sendMail, but with a caller-supplied SMTP host and credentials and
     * no attachment; a system-admin mail skips the search entirely, so its template needs no From
     * line.
     */
    public static boolean sendMailWithSMTPHost(String host, String user, String pwd, String body, String encoding, boolean isFromSystemAdmin, boolean bcc) throws Exception {
        String from;
        if (isFromSystemAdmin) {
            return sendMail(host, user, pwd, body, null, encoding, true, bcc, null);
        }

        Matcher fancyFromMatcher = FANCY_FROM_PATTERN.matcher(body);
        if (fancyFromMatcher.find()) {
            from = fancyFromMatcher.group(1);
        } else {
            Matcher fromMatcher = FROM_PATTERN.matcher(body);
            if (fromMatcher.find()) {
                from = fromMatcher.group(1);
            } else {
                throw new Exception("Couldn't find a FROM field in an email!");
            }
        }        
        return sendMail(host, user, pwd, body, from, encoding, isFromSystemAdmin, bcc, null);
    }

    /**
     * Reads header lines up to the first empty line and maps each name to its value, splitting at
     * the first colon and trimming both sides, so "Subject : Re: x" gives Subject -> "Re: x". Keys
     * keep their written case, so callers must look up the exact spelling the template uses. A
     * repeated header keeps the last value, and a line without a colon, including a folded
     * continuation line, is logged and skipped. Remaining text with no further line break throws.
     */
    private static Map<String,String> extractEmailHeaders(String body) throws Exception {
        Map<String,String> result = new HashMap<String,String>();
        // Normalizing first lets a template with bare LF endings still stop at its blank line.
        body = EOL_PATTERN.matcher(body).replaceAll(EOL);
        while (body.length() > 0 && !body.startsWith(EOL)) {
            int eol = body.indexOf(EOL);
            if (eol < 0) {
                throw new Exception("E-mail has no body?");
            }
            String header = body.substring(0, eol);
            body = body.substring(eol + EOL.length());
            String pair[] = header.split("\\s*:\\s*", 2);
            if (pair.length > 0) {
                if (pair.length == 1) {
                    logger.warn("Mail:extractEmailHeaders, Missing second parameter from email header " + header);
                    continue;
                }
                result.put(pair[0].trim(), pair[1].trim());
            }
        }
        return result;
    }

    /**
     * Cached SMTP connections for the pooled branch of sendRichHtmlEmail, one for CQ-thread mail
     * and one for the rest; each counter holds how many messages went over its current connection.
     */
    private static Transport cqTransport = null;
    private static Transport sweepTransport = null;
    private static long cqMailSentPerSMTPConnection = 0;
    private static long sweepMailSentPerSMTPConnection = 0;
    /**
     * Closes the cached connection of the chosen kind. Even when close fails, the finally block
     * clears it and zeroes its counter, so the next pooled send opens a fresh transport. Does
     * nothing if no connection is cached.
     */
    public static void closeTransportConnection(boolean isCQThread) {
        if (isCQThread) {
            if (cqTransport != null) {
                try {
                    cqTransport.close();
                } catch (Exception e) {
                    logger.info("Error in closing CQ transport connection:" + e.getMessage(), e);
                } finally {
                    cqTransport = null;
                    cqMailSentPerSMTPConnection = 0;
                }
            }
        } else {
            if (sweepTransport != null) {
                try {
                    sweepTransport.close();
                } catch (Exception e) {
                    logger.info("Error in closing sweep transport connection:" + e.getMessage(), e);
                } finally {
                    sweepTransport = null;
                    sweepMailSentPerSMTPConnection = 0;
                }
            }
        }
    }
    /**
     * Send a mime message to specified email(s)
     * @param
     *      body    Email body
     *      smtpHost    Email host name
     *      smtpUser    login user name to access email host
     *      smtpPwd    login password to access email host
     *      isFromSystemEmail
     *      bcc
     *      richEmailAssets
     *      scoId        - sco id
     *      ctx          - context
     *      isCQThread
     * @return Return true on successful e-mail
     * @throws Exception
     */
    public static boolean sendRichHtmlEmail(String body, String smtpHost, String smtpUser, String smtpPwd, boolean isFromSystemEmail, boolean bcc, String richEmailAssets, Id scoId, Context ctx, boolean isCQThread) throws Exception {
        // Start time for the elapsed-seconds log line written after a successful send.
        long start = System.currentTimeMillis();
        // Headers are read from the raw template before fixUnicode, so header values such as
        // Subject keep their original characters.
        Map<String,String> emailHeaders = extractEmailHeaders(body);
        body = fixUnicode(body);
        // A trailing separator lets resolveAssetFile join the directory and an image src by plain
        // concatenation; a null richEmailAssets throws here.
        richEmailAssets = richEmailAssets.endsWith(File.separator) ? richEmailAssets : richEmailAssets + File.separator;
        try {
            // System.getProperties returns the live JVM properties, so the values put below change
            // them for the whole process and for every later session built from them.
            Properties props = System.getProperties();
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.smtp.connectiontimeout", ConfigProperty.smtpConnectionTimeout);
            props.put("mail.smtp.timeout", ConfigProperty.smtpIOTimeout);
            String fromAdrStr = TextUtil.removeCRLF(emailHeaders.get("From"));
            InternetAddress fromAddress = null;
            // mail.smtp.from is the SMTP envelope sender, always taken from smtpFromEmail and
            // separate from the visible From address chosen next.
            props.put("mail.smtp.from", new InternetAddress(ConfigProperty.smtpFromEmail).getAddress());
            String personalName = "";
            String emailAddress = "";
            //use the system email if the mail has no "From" header, or if the spoof check is off and the mail is from the system
            if ((!ConfigProperty.enableEmailSpoofCheck && isFromSystemEmail) || fromAdrStr == null) {
                personalName = getPersonalName(ConfigProperty.systemEmail);
                emailAddress = getAddress(ConfigProperty.systemEmail);
            } else {
                personalName = getPersonalName(fromAdrStr);
                emailAddress = getAddress(fromAdrStr);
            }
            fromAddress = new InternetAddress(emailAddress, personalName, ENCODING_UTF8);
            Session session = null;
            // A non-empty user gets a new session with password authentication; otherwise
            // getDefaultInstance hands back the process-wide default session, created on first
            // use.
            if (smtpUser != null && smtpUser.length() > 0) {
                props.put("mail.smtp.auth", "true");
                session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPwd));
            } else {
                props.put("mail.smtp.auth", "false");
                session = Session.getDefaultInstance(props, null);
            }

            MimeMessage mimeMessage = new MimeMessage(session);
            // Sender account
            mimeMessage.setFrom(fromAddress);

            // update 'From' if system 'Domain' is not present in from email address
            if (ConfigProperty.enableEmailSpoofCheck) {

                // Runs after setFrom and replaces a From whose domain differs from the system
                // email's domain, so with the check on the template's From survives only when its
                // domain matches.
                updateFromHeaderDomainIfNotSystemEmailDomain(mimeMessage);
            }

            // set the headers
            String repToAdrStr = TextUtil.removeCRLF(emailHeaders.get("Reply-to"));
            // The header map is keyed case-sensitively, so only a header written exactly
            // "Reply-to" is picked up; an unparsable value throws AddressException, which ends the
            // send through the outer catch.
            if(StringUtils.isNotEmpty(repToAdrStr)) {
               mimeMessage.setReplyTo(new Address[]{ new InternetAddress(repToAdrStr)});
            }

            // Check for "To" validity
            String toAdrStr = TextUtil.removeCRLF(emailHeaders.get("To"));
            // To is mandatory: a missing or empty header throws, and the first address failing
            // validate() aborts the whole message rather than being dropped.
            InternetAddress[] toAddresses = null;
            if (toAdrStr != null && !toAdrStr.isEmpty()) {
                toAddresses = InternetAddress.parse(toAdrStr, true);
                for (InternetAddress toAddress : toAddresses) {
                    try {
                        toAddress.validate();
                        mimeMessage.addRecipient(Message.RecipientType.TO, toAddress);
                    } catch(AddressException ex) {
                        logger.info("Invalid To address " + toAddress, ex);
                        throw ex;
                    }
                }
            } else {
                logger.info("To address not specified or null");
                throw new AddressException("Illegal address, not able to construct To address.");
            }

            String bccStr = TextUtil.removeCRLF(emailHeaders.get("Bcc"));
            InternetAddress[] bccAddresses = null;
            // Bcc is used only when the caller asks for it; an unreplaced "{bcc-emails}"
            // placeholder is skipped, and invalid addresses are logged and dropped so the mail
            // still goes to the valid ones.
            if (bcc && bccStr != null && !bccStr.isEmpty()) {
                bccAddresses = InternetAddress.parse(bccStr, true);

                for (InternetAddress bccAddress : bccAddresses) {
                    if (!"{bcc-emails}".equals(bccAddress.getAddress())) {
                        try {
                            bccAddress.validate();
                            mimeMessage.addRecipient(Message.RecipientType.BCC, bccAddress);
                        } catch(AddressException ex) {
                            //no action
                            logger.info("Invalid bcc address" + bccAddress, ex);
                            //still try to send email
                        }
                    }
                }
            }

            String sender = TextUtil.removeCRLF(emailHeaders.get("Sender"));
            // An unreplaced "{sender-email}" placeholder or an invalid Sender is ignored, leaving
            // the message without a Sender header.
            if (sender != null && !sender.isEmpty() && !"{sender-email}".equals(sender)) {
                try {
                    InternetAddress senderAddress = new InternetAddress(sender);
                    senderAddress.validate();
                    mimeMessage.setSender(senderAddress);
                } catch(AddressException ex) {
                    //no action
                    logger.info("Invalid sender address" + sender, ex);
                    //still try to send email
                }
            }
            // encodeText leaves ASCII text as it is and turns anything else into an RFC 2047
            // encoded word in UTF-8.
            mimeMessage.setSubject(MimeUtility.encodeText(emailHeaders.get("Subject"), ENCODING_UTF8, null));

            MimeMultipart parentMimeMultiPart = new MimeMultipart();
            // Without multipart/alternative the whole body, headers included, is a single piece
            // handled from index 0.
            String[] alternativeMultiparts = { body };
            String emailContentType = emailHeaders.get("Content-Type");
            int j = 0;
            // The Content-Type must carry a lowercase, quoted boundary: from
            // `multipart/alternative; boundary="B1"` the text from "boundary=" split on quotes
            // gives B1. Splitting the whole body on B1 puts the text before the Content-Type
            // header's own B1 at index 0, and the rest of the headers plus the preamble at index
            // 1. So the loop starts at index 2 with the first real alternative, and the parent
            // multipart becomes alternative instead of mixed.
            if((emailContentType != null) && emailContentType.startsWith("multipart/alternative")) {
                String boundary = emailContentType.substring(emailContentType.indexOf("boundary=".toLowerCase()));
                boundary  = boundary.split("\"")[1];
                alternativeMultiparts = body.split(boundary);
                parentMimeMultiPart.setSubType("alternative");
                j = 2;
            }
            body = EOL_PATTERN.matcher(body).replaceAll(EOL);
            // Each piece becomes one child of the parent multipart: a mixed multipart holding the
            // HTML with its images, the calendar file and any other text parts.
            for(; j < alternativeMultiparts.length; j++) {

                // A piece is expected as repeated "##MimeBodyPart##<Content-Type
                // line>##MimeBodyPartContent##<content>" blocks.
                String mimeBodyPartSeparator = "##MimeBodyPart##";
                String mimeBodyPartContentSeparator = "##MimeBodyPartContent##";
                String[] parts = alternativeMultiparts[j].split(mimeBodyPartSeparator); // First part is always empty at index 0

                String htmlText = "";
                String iCalText = "";
                Map<String, String> otherTextBodyParts = new HashMap<String, String>();
                List<MimeBodyPart> imageBodyParts = new ArrayList<MimeBodyPart>();
                Asset asset = null;

                // Dispatches "asset-install" for the sco's output asset once per piece, before any
                // image lookup; the same asset is then handed to fetchEventImage.
                if (scoId != null)
                {
                    asset = DataManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
                    ActionRequest installReq = new ActionRequest(asset, ctx);
                    ctx.dispatch("asset-install", installReq, new ActionResponse());
                }
                for (int partIndex = 1; partIndex < parts.length; partIndex++)
                {
                    //index 0 will be content type, index 1 will be body
                    String[] splits = parts[partIndex].split(mimeBodyPartContentSeparator);
                    String contentType = splits[0];
                    // Takes the text between the first and second colon, e.g. "Content-Type:
                    // text/calendar; method=REQUEST" gives "text/calendar; method=REQUEST", which
                    // the startsWith test below accepts. HTML must be exactly text/html, so
                    // "text/html; charset=utf-8" falls through to the other-parts branch.
                    String contentTypeValue = contentType.split(":")[1].trim();
                    // Only CRLF is stripped; the cleaned line becomes the key for other text
                    // parts.
                    contentType = contentType.replace(EOL, "");

                    if("text/html".equalsIgnoreCase(contentTypeValue)) {

                        // The whole HTML is parsed so img src attributes can be rewritten and then
                        // re-serialized by doc.toString().
                        Document doc = Jsoup.parse(splits[1]);
                        Elements images = doc.getElementsByTag("img");

                        // the same image source is attached only once
                        Map<String, String> srcToCidMap = new HashMap<String, String>();

                        // The src-to-cid map is per HTML part, so several img tags sharing one src
                        // share one attached image.
                        for (Element image : images) {
                            String src = image.attr("src");
                            String cid = null;
                            if (src!= null && src.trim().length()>0)
                            {

                                if (srcToCidMap.containsKey(src))
                                {
                                    cid = srcToCidMap.get(src);
                                } else {

                                    String imageFile = null;
                                    logger.info("Trying to substitute image from Connect");
                                    String elementId = image.attr("id");

                                    // With a sco, fetchEventImage is asked first; the template
                                    // asset directory is tried whenever that yields nothing or no
                                    // sco is given.
                                    if (scoId != null)
                                    {
                                        imageFile = fetchEventImage(scoId, asset, src, elementId, ctx);
                                    }

                                    if (imageFile == null)
                                    {
                                        logger.info("Image not in Connect content, it should be present in the downloaded template zip from CQ");
                                        // resolveAssetFile returns null for a src that escapes the
                                        // asset directory, and that then counts as a missing
                                        // image.
                                        imageFile = resolveAssetFile(richEmailAssets, src);
                                    }

                                    // Add second wrapping MimeBodyPart, it will become part of MimeMultipart
                                    if (imageFile != null && !imageFile.isEmpty() && new File (imageFile).isFile())
                                    {
                                        // The Content-ID is the hex of a random double's bits;
                                        // e.g. the bits of 0.5 print as 3fe0000000000000.
                                        cid = Long.toHexString(Double.doubleToLongBits(Math.random()));
                                        MimeBodyPart mimeBodyPartHtmlImage = new MimeBodyPart();
                                        String style = image.attr("style");
                                        Map<String, String> styleMap = styleToMap(style);
                                        String width = null;
                                        String height = null;
                                        File imageFileObject = new File (imageFile);
                                        // A resized copy, if one is made, sits next to the
                                        // original under a "rescaled-" prefix.
                                        File rescaledImage = new File (imageFileObject.getParent(), "rescaled-"+imageFileObject.getName());
                                        Pattern p = Pattern.compile("\\d+");
                                        // Only the first run of digits in the style value is kept,
                                        // so "width: 120px" gives 120 and "50%" gives 50; the unit
                                        // is dropped.
                                        if (styleMap.containsKey("width"))
                                        {
                                            Matcher m = p.matcher(styleMap.get("width"));
                                            m.find();
                                            width = m.group();
                                        }

                                        if (styleMap.containsKey("height"))
                                        {
                                            Matcher m = p.matcher(styleMap.get("height"));
                                            m.find();
                                            height = m.group();
                                        }
                                        DataSource source;
                                        // When reScaleImage reports true the rescaled copy is
                                        // attached, otherwise the original file.
                                        if (FileUtil.reScaleImage(width, height, imageFile, rescaledImage.getAbsolutePath()))
                                        {
                                            source = new FileDataSource( rescaledImage );
                                        } else {
                                            source = new FileDataSource( imageFile );
                                        }

                                        mimeBodyPartHtmlImage.setDataHandler(new DataHandler(source));
                                        // The Content-ID header is wrapped in angle brackets while
                                        // the HTML refers to it as cid: plus the bare id, the
                                        // pairing RFC 2392 defines.
                                        mimeBodyPartHtmlImage.setContentID("<" + cid + ">");
                                        mimeBodyPartHtmlImage.setDisposition("inline");
                                        // The attachment name is the original file's name even
                                        // when the rescaled copy is what gets sent.
                                        mimeBodyPartHtmlImage.setFileName(new File(imageFile).getName());
                                        imageBodyParts.add(mimeBodyPartHtmlImage);
                                        srcToCidMap.put(src, cid);
                                    } else {
                                        logger.warn("Mail.sendRichHtmlEmail: Invalid file:  " + image.text());
                                        // An image with no readable file is removed from the HTML,
                                        // so the message carries no reference to a part that does
                                        // not exist.
                                        image.remove();
                                    }
                                }
                            } else {
                                // An img without a src gets no cid and is left in the HTML
                                // unchanged.
                                logger.warn("Mail.sendRichHtmlEmail: Missing src element in the html tag: " + image.text());
                            }
                            if (cid != null && !cid.isEmpty())
                            {
                                image.attr("src", "cid:" + cid);
                            }
                        }
                        htmlText  = doc.toString();
                    } else if (contentTypeValue.startsWith("text/calendar")) {
                        // Calendar text is trimmed before it is attached as connect.ics.
                        iCalText  = splits[1];
                        if (iCalText != null) {
                            iCalText = iCalText.trim();
                        }
                    } else {
                        // Other parts are keyed by their whole Content-Type line, so a later part
                        // with an identical line replaces an earlier one.
                        otherTextBodyParts.put(contentType, splits[1]);
                    }
                }

                // Tree built per piece: mixed -> [body part holding related(html, image1,
                // image2...), connect.ics, other text parts]; the related grouping lets the HTML
                // resolve its cid references against the sibling image parts.
                MimeMultipart mimeMultipart= new MimeMultipart();
                mimeMultipart.setSubType("mixed");
                if(!"".equals(htmlText)) {

                    MimeBodyPart mimeBodyPartHTML = new MimeBodyPart();
                    MimeMultipart mimeMultipartRelated = new MimeMultipart();
                    mimeMultipartRelated.setSubType("related");

                    MimeBodyPart mimeBodyPartTextHtml = new MimeBodyPart();
                    // The "html" subtype makes this part text/html with charset UTF-8.
                    mimeBodyPartTextHtml.setText(htmlText, "UTF-8", "html");
                    mimeMultipartRelated.addBodyPart(mimeBodyPartTextHtml);

                    for (MimeBodyPart mimeBodyPartHtmlImage : imageBodyParts) {
                        mimeMultipartRelated.addBodyPart(mimeBodyPartHtmlImage);
                    }

                    mimeBodyPartHTML.setContent(mimeMultipartRelated);
                    mimeMultipart.addBodyPart(mimeBodyPartHTML);
                }

                if(!"".equals(iCalText))
                {
                    MimeBodyPart mimeBodyPartIcal = new MimeBodyPart();
                    // The calendar data is attached as UTF-8 bytes with the generic octet-stream
                    // type and is identified only by its .ics file name.
                    DataSource ds = new ByteArrayDataSource(iCalText.getBytes("UTF-8"), "application/octet-stream");
                    mimeBodyPartIcal = new MimeBodyPart();
                    mimeBodyPartIcal.setDataHandler(new DataHandler(ds));
                    mimeBodyPartIcal.setFileName("connect.ics");
                    mimeMultipart.addBodyPart(mimeBodyPartIcal);
                }

                // Set other text mime body parts if any
                for (Map.Entry<String, String> entry : otherTextBodyParts.entrySet())
                {
                    MimeBodyPart otherTextBodyPart = new MimeBodyPart();
                    otherTextBodyPart.setHeader("Content-Type", entry.getKey());
                    otherTextBodyPart.setText(entry.getValue());
                    mimeMultipart.addBodyPart(otherTextBodyPart);
                }

                MimeBodyPart mimeBodyPart= new MimeBodyPart();
                // Set first level MimeBodyPart content
                mimeBodyPart.setContent(mimeMultipart);
                // Add first level MimeBodyPart to first level MimeMultiPart
                parentMimeMultiPart.addBodyPart(mimeBodyPart);
            }
            // Set first level MimeMultiPart to message's content as MimeMultiPart
            mimeMessage.setContent(parentMimeMultiPart);
            // saveChanges fills in derived headers such as Message-ID and transfer encodings
            // before they are logged below.
            mimeMessage.saveChanges();
            // log the headers of each part
            Object content = mimeMessage.getContent();

            // Logs the headers of each top-level part, one per alternative piece, to trace what
            // was built.
            if(content instanceof MimeMultipart) {
                MimeMultipart multipart = (MimeMultipart) content;
                logger.info("Parts count: " + multipart.getCount());
                for (int partIndex = 0; partIndex < multipart.getCount() ; partIndex++) {
                    BodyPart part = multipart.getBodyPart(partIndex);
                    logger.info("---- part "  + partIndex + " ------");
                    Enumeration<Header> e = part.getAllHeaders();
                    while (e.hasMoreElements())
                    {
                        Header header = e.nextElement();
                        logger.info(header.getName() + ": " + header.getValue());
                    }
                }
            }

            if (mimeMessage.getSentDate() == null) {
                mimeMessage.setSentDate(new Date());
            }
            // With a limit of 1 or less, Transport.send opens and closes its own connection for
            // this single message; otherwise a cached connection is reused.
            if (ConfigProperty.maxEmailPerSMTPConnection <= 1) {
                Transport.send(mimeMessage);
            } else {
                Transport transport = null;
                long mailSentPerSMTPConnection = 0;
                // Works on local copies of the cached transport and counter and writes them back
                // only after a successful send, so a failed send leaves the cache as it was.
                if (isCQThread) {
                    transport = cqTransport;
                    mailSentPerSMTPConnection = cqMailSentPerSMTPConnection;
                } else {
                    transport = sweepTransport;
                    mailSentPerSMTPConnection = sweepMailSentPerSMTPConnection;
                }
                if (transport == null) {
                    // A new transport is bound to this call's session, and later calls reuse it,
                    // so host and authentication settings passed to later calls take effect only
                    // once the transport is replaced.
                    transport = session.getTransport("smtp");
                }

                // Once the limit is reached the old connection is closed, ignoring close errors,
                // and a new one starts at zero; e.g. with a limit of 50 the 51st message opens a
                // new connection and leaves the counter at 1.
                if (mailSentPerSMTPConnection >= ConfigProperty.maxEmailPerSMTPConnection) {
                    try {
                        transport.close();
                    } catch (Exception e) {
                        //close without error
                    }
                    transport = session.getTransport("smtp");
                    mailSentPerSMTPConnection = 0;
                }

                // Connects a fresh transport, or one that is no longer connected, before sending.
                if (!transport.isConnected()) {
                    transport.connect();
                }
                mimeMessage.saveChanges();
                // Sends to every To and Bcc recipient added above.
                transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
                mailSentPerSMTPConnection++;
                if (isCQThread) {
                    cqTransport  = transport;
                    cqMailSentPerSMTPConnection = mailSentPerSMTPConnection;
                } else {
                    sweepTransport = transport;
                    sweepMailSentPerSMTPConnection = mailSentPerSMTPConnection;
                }
            }
            logger.info("Email sent in " + (System.currentTimeMillis() - start) /1000.00 + " seconds. isCQThread: " + isCQThread + " cqMailSentPerSMTPConnection: " + cqMailSentPerSMTPConnection + "  sweepMailSentPerSMTPConnection: " + sweepMailSentPerSMTPConnection);
            return true;
        } catch (MessagingException e) {
            logger.info("Messaging Exception:" + e.getMessage(), e);
            Exception e2 = e;
            // Follows the chain of next exceptions only to log a connection failure once through
            // ThreadLogger; whatever it finds, the exception is rethrown, unlike the private
            // sendMail, which returns false.
            while(e2 != null)
            {
                if(e2.getCause() instanceof ConnectException || (e2.getMessage() != null && e2.getMessage().startsWith("Could not connect"))) {
                    ThreadLogger.log(Level.INFO, logger, "sendMail: " + e2.getMessage());
                    break;
                }
                else if (e2 instanceof MessagingException)
                    e2 = ((MessagingException) e2).getNextException();
                else
                    e2 = null;
            }
            throw e;
        }
    }


    private static String getAccountLogoImageFile(Context ctx, Id scoId)
    {
        // Finds the installed path of the account banner logo: the webapp banner sco for the given
        // sco is looked up, its output asset is installed, and images/logos/banner_logo.png is
        // resolved inside it. When there is no banner (NoData), the default copy under
        // webCommonPath is used. Any other failure is logged and null is returned, which sends the
        // caller on to its next lookup.
        String imageFile = null;
        // this is the web install location of the account logo
        String localFile = "images" + File.separator + "logos" + File.separator + "banner_logo.png";

        try
        {
            Id accountLogoSco = null;
            try
            {
                accountLogoSco = ScoManager.getWebappBannerForSco(ctx, scoId).getId(Sco.ID);
                Asset accountLogoAsset = DataManager.getAsset(ctx, accountLogoSco, ScoAsset.TYPE_OUTPUT);
                ActionRequest accountLogoInstallReq = new ActionRequest(accountLogoAsset, ctx);
                ctx.dispatch("asset-install", accountLogoInstallReq, new ActionResponse());
                imageFile = EventManager.getAsset(ctx, accountLogoAsset, localFile);
            }
            catch (StatusException.NoData ex)
            {
                imageFile = ConfigProperty.webCommonPath + File.separator + localFile;
            }
        }
        catch (Exception ex)
        {
            logger.warn("Cannot get account image logo", ex);
        }

        return imageFile;
    }

    private static String resolveAssetFile(String baseDir, String name) throws IOException
    {
        // Returns baseDir + name only if its canonical path stays inside the canonical base
        // directory, else null. With base /t/assets, "img/a.png" resolves to /t/assets/img/a.png
        // and is returned, while "../s.png" resolves to /t/s.png and gives null. The separator
        // appended to the base stops /t/assets-old/x from passing the prefix test;
        // canonicalization errors propagate as IOException.
        String candidate = baseDir + name;
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String filePath = new File(candidate).getCanonicalPath();
        return filePath.startsWith(basePath) ? candidate : null;
    }

    private static Map<String, String> styleToMap(String style)
    {
        // Turns an inline CSS style into lowercased property names mapped to trimmed values, e.g.
        // "Width: 120px; height:80px" gives width=120px and height=80px. A value is only the text
        // up to its second colon, a repeated property keeps the last value, fragments without a
        // colon are ignored, and a null style gives an empty map.
        Map<String, String> styleMap = new HashMap<String, String>();
        if (style == null) {
            return styleMap;
        }
        for (String styleFragment : style.split(";"))
        {
            if (styleFragment.contains(":"))
            {
                String key = styleFragment.split(":")[0];
                String value = styleFragment.split(":")[1];
                key = (key != null) ? key.trim().toLowerCase() : key;
                value = (value != null) ? value.trim() : value;
                styleMap.put(key, value);
            }
        }
        return styleMap;
    }

    public static String setFromSystemEmail(String body) {
        // Replaces the first From line of the template with one naming the configured system
        // email; replaceFirst returns the body unchanged when there is no From line, and any
        // failure is logged at debug and also returns the body unchanged.
        final String FROM_SYSTEM = "From: " + ConfigProperty.systemEmail + "\n";
        try {
            Matcher bodyFromMatcher = BODY_FROM_PATTERN.matcher(body);
            return bodyFromMatcher.replaceFirst(FROM_SYSTEM);
        } catch (Exception e) {
            logger.debug("Failed to update 'From:' field in email body to SYSTEM_EMAIL");
            return body;
        }
    }

    public static String getAddress(String emailAddress) {
        if (emailAddress.lastIndexOf("<") !=-1 &&
                emailAddress.lastIndexOf("@") != -1 &&
                emailAddress.lastIndexOf(">") != -1 &&
                emailAddress.lastIndexOf("<") < emailAddress.lastIndexOf("@") &&
                emailAddress.lastIndexOf("@") < emailAddress.lastIndexOf(">")) {
            return emailAddress.substring(emailAddress.lastIndexOf("<") + 1, emailAddress.lastIndexOf(">"));
        }
        return emailAddress;
    }

    public static String getPersonalName(String emailAddress) {
        if (emailAddress.lastIndexOf("<") !=-1 &&
                emailAddress.lastIndexOf("@") != -1 &&
                emailAddress.lastIndexOf(">") != -1 &&
                emailAddress.lastIndexOf("<") < emailAddress.lastIndexOf("@") &&
                emailAddress.lastIndexOf("@") < emailAddress.lastIndexOf(">")) {
            String personalName = emailAddress.substring(0, emailAddress.lastIndexOf("<")).trim();
            if (!personalName.isEmpty()) {
                return personalName;
            }
        }
        return null;
    }

    private static void updateFromHeaderDomainIfNotSystemEmailDomain(MimeMessage mimeMessage) throws Exception {
        // The SYSTEM_EMAIL entry of propertyMap wins over ConfigProperty.systemEmail whenever it
        // is non-empty and differs from it.
        String utf8SystemEmail = new String(ConfigProperty.systemEmail.trim().getBytes(), ENCODING_UTF8);
        String propertyMapSystemEmail = new String(ConfigProperty.propertyMap.get("SYSTEM_EMAIL").trim().getBytes(), ENCODING_UTF8);
        if (propertyMapSystemEmail != null && !propertyMapSystemEmail.isEmpty()) {
            if (!propertyMapSystemEmail.equals(utf8SystemEmail)) {
                utf8SystemEmail = propertyMapSystemEmail;
            }
        }
        String sysAddress = getAddress(utf8SystemEmail);
        int sysAtIdx = sysAddress.lastIndexOf("@");
        String sysDomain = sysAddress.substring(sysAtIdx+1);

        //keep the personal name, or use the default one if it is not set
        InternetAddress mIAddress = null;
        String mPersonal = null;

        // Only the first From address is checked; a domain matching the system domain, compared
        // ignoring case, returns with the message untouched, otherwise its display name is kept
        // for the new From.
        if (mimeMessage.getFrom().length > 0) {

                mIAddress = (InternetAddress)mimeMessage.getFrom()[0];
                String mAddress = mIAddress.getAddress().trim();
                int atIdx = mAddress.lastIndexOf("@");
                String fromDomain = mAddress.substring(atIdx+1);
                logger.debug("Mail.setFromHeaderDomainIfNotSystemEmailDomain: sysDomain=" + sysDomain
                        + " fromDomain=" + fromDomain);
                if(sysDomain.equalsIgnoreCase(fromDomain)) {
                    return;
                } else {
                    mPersonal = mIAddress.getPersonal();
                }
        } else {
            logger.warn("No From in e-mail.");
        }

        if (mPersonal == null || mPersonal.isEmpty()) {
            mPersonal = DEFAULT_FROM_NAME;
        }

        // The new From is the full system address, not the sender's local part moved onto the
        // system domain.
        InternetAddress newMIAddress = new InternetAddress(sysAddress, mPersonal, ENCODING_UTF8);
        // Set "From" address as newMIAddress
        mimeMessage.setFrom(newMIAddress);
    }

    /**
     * Builds the message from the template's header block, sets the body as text or multipart, and
     * overrides From, Reply-to, To and Bcc. It then sends over a connection opened for this
     * message alone. Returns true when sent and false when a connection, address or send failure
     * shows up in the exception chain; other MessagingExceptions are rethrown.
     */
    private static boolean sendMail(String smtpHost, String smtpUser, String smtpPwd, String body, String envelopeFrom, String encoding, boolean isFromSystemEmail, boolean bcc, String attachment) throws Exception {

        long start = System.currentTimeMillis();
        // Header bytes are ISO-8859-1 unless the caller's encoding is UTF-8 or null; getParts has
        // already turned non-ASCII header values into RFC 2047 words in the caller's encoding.
        // E.g. encoding "Shift_JIS" gives Shift_JIS body text but ISO-8859-1 header bytes.
        String messageEncoding = ENCODING_UTF8;
        if (null == encoding) {
            // default is always UTF-8 if email encoding is not known
            encoding = ENCODING_UTF8;
        } else if (!encoding.equalsIgnoreCase(ENCODING_UTF8)) {
            messageEncoding = ENCODING_RFC822;
        }
        // Headers come from the raw template before fixUnicode, as in sendRichHtmlEmail.
        Map<String,String> emailHeaders = extractEmailHeaders(body);

        body = fixUnicode(body);
        try {
            Properties props = System.getProperties();
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.smtp.from", new InternetAddress(ConfigProperty.smtpFromEmail).getAddress());
            props.put("mail.smtp.connectiontimeout", ConfigProperty.smtpConnectionTimeout);
            props.put("mail.smtp.timeout", ConfigProperty.smtpIOTimeout);
            // Only this path turns on STARTTLS when it is configured.
            if (ConfigProperty.smtpStartTLSEnabled) {
                props.put("mail.smtp.starttls.enable","true");
            }
            Session session = null;
            if(smtpUser != null && smtpUser.length() > 0) {
                props.put("mail.smtp.auth", "true");
                session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPwd));
            } else {
                props.put("mail.smtp.auth", "false");
                session = Session.getDefaultInstance(props, null);
            }

            // getParts yields the rebuilt header block and either the plain body String or a
            // MimeMultipart filled by parseMultipart.
            Object parts[] = getParts(body, encoding);
            // The message is first created from the header block alone, so every template header,
            // placeholders blanked, is present before the content and key addresses are set below.
            MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(((String) parts[0]).getBytes(messageEncoding)));
            message.setSentDate(new Date());

            // A plain body is set with the caller's charset; an attachment is only ever added to a
            // multipart body.
            if (parts[1] instanceof String) {
                message.setText((String) parts[1], encoding);
            } else {
                MimeMultipart mimeMultipart = null;
                // With an attachment the original multipart is nested in a body part, and the file
                // follows it inside a new mixed multipart, with its type taken from ShellUtil by
                // file name.
                if(attachment != null && !attachment.isEmpty()) {
                    mimeMultipart = new MimeMultipart();
                    mimeMultipart.setSubType("mixed");
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    FileDataSource fileDataSource = new FileDataSource(attachment) {
                        @Override
                        public String getContentType() {
                            return ShellUtil.getMimeType(this.getName());
                        }
                    };
                    attachmentPart.setDataHandler(new DataHandler(fileDataSource));
                    attachmentPart.setFileName(fileDataSource.getFile().getName());
                    MimeMultipart multipart = (MimeMultipart) parts[1];
                    MimeBodyPart mimeBodyPart = new MimeBodyPart();
                    mimeBodyPart.setContent(multipart);
                    mimeMultipart.addBodyPart(mimeBodyPart);
                    mimeMultipart.addBodyPart(attachmentPart);
                }
                if (mimeMultipart != null) {
                    message.setContent(mimeMultipart);
                } else {
                    message.setContent((Multipart) parts[1]);
                }
            }

            // set the headers
            String fromHeader = emailHeaders.get("From");
            // From, Reply-to and To, when present, are set again from the raw header values so
            // display names are encoded as UTF-8 and addresses parsed; each replaces the header
            // parsed from the block.
            if(fromHeader != null && !fromHeader.trim().isEmpty()) {
                String fromPersonal = getPersonalName(fromHeader.trim());
                String fromAddress = getAddress(fromHeader.trim());
                InternetAddress fromIAddr = new InternetAddress(fromAddress,fromPersonal, ENCODING_UTF8);
                message.setFrom(fromIAddr);
            }


            String replyToHeader = emailHeaders.get("Reply-to");
            if(replyToHeader != null && !replyToHeader.trim().isEmpty())  {
               String replyToPersonal = getPersonalName(replyToHeader.trim());
               String replyToAddress = getAddress(replyToHeader.trim());
               InternetAddress replyToIAddr = new InternetAddress(replyToAddress, replyToPersonal, ENCODING_UTF8);
               Address[] rArray = { replyToIAddr };
               message.setReplyTo(rArray);
            }


            String toHeader = emailHeaders.get("To");
            if(toHeader != null && !toHeader.trim().isEmpty()) {
                // A strict parse failure here is an AddressException, which the catch below turns
                // into false.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toHeader, true));
            }

            // Add BCC emails from "BCC_EMAIL"
            if (bcc && ConfigProperty.propertyMap.containsKey("BCC_EMAIL") && ConfigProperty.propertyMap.get("BCC_EMAIL").length() > 0) {
                // Bcc recipients come from the BCC_EMAIL configuration entry, not from the
                // template, and only when the caller asks for them.
                String bccStr = ConfigProperty.propertyMap.get("BCC_EMAIL");
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccStr, true));
            }

            if (ConfigProperty.enableEmailSpoofCheck) {
                // Runs after From is set, so the domain comparison sees the template's sender.
                updateFromHeaderDomainIfNotSystemEmailDomain(message);
            }

            message.saveChanges();

            // log the headers of each part
            Object content = message.getContent();

            if(content instanceof MimeMultipart) {
                MimeMultipart multipart = (MimeMultipart) content;
                logger.info("Parts count: " + multipart.getCount());
                for (int i = 0; i < multipart.getCount() ; i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    logger.info("---- part "  + i + " ------");
                    Enumeration<Header> e = part.getAllHeaders();
                    while (e.hasMoreElements())
                    {
                        Header header = e.nextElement();
                        logger.info(header.getName() + ": " + header.getValue());
                    }
                }
            }

            if (message.getSentDate() == null) {
                message.setSentDate(new Date());
            }

            // Transport.send opens, uses and closes a connection per call; no cached transport is
            // involved here.
            Transport.send(message);

            logger.info("Email sent in " + (System.currentTimeMillis() - start) /1000.00 + " seconds.");
            return true;
        } catch (MessagingException e) {
            // Walks the exception and its next exceptions: an IOException, a "Could not connect"
            // message, an AddressException or a SendFailedException is logged and reported as
            // false. If none is found the original exception is rethrown; e.g. a malformed To
            // address returns false rather than throwing.
            Exception e2 = e;
            while(e2 != null) {
                if(e2 instanceof IOException ||
                        (e2.getMessage() != null && e2.getMessage().startsWith("Could not connect")) ||
                        e2 instanceof AddressException || e2 instanceof SendFailedException) {
                    ThreadLogger.log(Level.INFO, logger, "sendMail: " + e2.getMessage());
                    return false;
                } else if (e2 instanceof MessagingException) {
                    e2 = ((MessagingException) e2).getNextException();
                } else {
                    e2 = null;
                }
            }
            throw e;
        }
    }

    // Returns [ header, body ], body may be MimeMultipart
    private static Object[] getParts(String body, String encoding) throws Exception {
        // Copies each header line to the result as "Name: value", with the value passed through
        // encodeText, up to the blank line. A multipart Content-Type creates the MimeMultipart,
        // whose subtype is the text after "multipart/" up to ';', e.g. "multipart/mixed;
        // boundary=\"b1\"" gives mixed; the body is then parsed into it and not returned.
        // Otherwise the text after the blank line is returned, and a text/plain Content-Type is
        // appended when the template had none.
        StringBuilder result = new StringBuilder();
        String contentType = null;
        MimeMultipart multipart = null;
        body = EOL_PATTERN.matcher(body).replaceAll(EOL);  // first fix LF
        while (body.length() > 0) {
            int eol = body.indexOf(EOL);
            if (eol < 0) {
                throw new Exception("E-mail has no body?");
            }
            String header = body.substring(0, eol);
            body = body.substring(eol + EOL.length());
            String pair[] = header.split("\\s*:\\s*", 2);
            if (pair.length > 0) {
                if (pair[0].equalsIgnoreCase("Content-Type")) {
                    contentType = pair[1];
                    if (contentType.startsWith("multipart/")) {
                        int p = contentType.indexOf(';');
                        String subType = (p <= 0) ? contentType.substring(10) : contentType.substring(10, p);
                        multipart = new MimeMultipart(subType);
                     } else if (textNoCharset(contentType)) {
                         // E.g. "text/html" with encoding utf-8 becomes "text/html;
                         // charset=utf-8".
                         pair[1] = contentType + "; charset=" + encoding;
                     }
                } else if ((pair[0].equalsIgnoreCase("To") || pair[0].equalsIgnoreCase("From") || pair[0].equalsIgnoreCase("Sender") || pair[0].equalsIgnoreCase("Reply-to") || pair[0].equalsIgnoreCase("Errors-to") || pair[0].equalsIgnoreCase("Bcc") || pair[0].equalsIgnoreCase("Subject")) && pair[1].startsWith("{") && pair[1].endsWith("}")) { //Make sure that no address or subject is written in template
                    // An address or subject header still holding an unreplaced placeholder such as
                    // "{to-email}" is emptied, so no placeholder text is sent.
                    pair[1] = "";
                }
                result.append(pair[0]);
                result.append(": ");
                result.append(MimeUtility.encodeText(pair[1], encoding, null));
                result.append(EOL);
            }
            // Keeps reading headers until the line just consumed is followed by a blank line.
            if (!body.startsWith(EOL)) {
                continue;
            }
            if (null != multipart) {
                parseMultipart(multipart, body, contentType, encoding);
                body = null;
            } else {
                if (contentType == null) {
                    result.append("Content-Type: text/plain; charset=");
                    result.append(encoding);
                }
                // Drops the blank line so the returned body starts at the first content line.
                body = body.substring(EOL.length());
            }
            break;
        }
        if (null != body) {
            return new String[]{result.toString(), body};
        } else if (null != multipart) {
            return new Object[]{result.toString(), multipart};
        } else {
            return new String[]{result.toString(), null};
        }
    }

    private static boolean textNoCharset(String header) {
        // True only for a text/ media type with no charset parameter, compared in lowercase:
        // "text/plain" is true, while "text/html; Charset=UTF-8" and "multipart/mixed" are false.
        String[] options = header.trim().toLowerCase().split("\\s*;\\s*");
        if (!options[0].startsWith("text/")) {
            return false;
        }
        for (int i = 1; i < options.length; i++) {
            if (options[i].startsWith("charset=")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills multipart from body, whose boundary must be the last, quoted parameter of contentType:
     * `multipart/mixed; boundary="b1"` splits on quotes into exactly two pieces, giving the
     * delimiter --b1, and any other shape throws. Lines before the first delimiter are discarded,
     * each later delimiter closes the current part, and the closing --b1-- stops the scan,
     * ignoring whatever follows.
     */
    public static void parseMultipart(MimeMultipart multipart, String body, String contentType, String encoding) throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader(body));
        StringBuilder buffer = new StringBuilder();
        String[] splits = contentType.split("\"");
        if (splits.length == 2 && splits[0].endsWith("boundary=")) {
           String boundary = "--" + splits[1];
           boolean encode = false;
           MimeBodyPart part = null;
           contentType = null;
           String line;
           while ((line = reader.readLine()) != null) {
                // Each line that is not a delimiter is content for the current part and is kept
                // with a CRLF ending.
                if (!line.startsWith(boundary)) {
                   buffer.append(line).append(EOL);
                   continue;
                }
                if (null != part) {
                   // setText resets Content-Type to text/plain, so the part's own Content-Type,
                   // with charset added where needed, is set again after it.
                   if (encode) {
                       part.setText(buffer.toString(), encoding);
                   } else {
                       part.setText(buffer.toString());
                   }
                   if (null != contentType) {
                       part.setHeader("Content-Type", contentType);
                   }
                   multipart.addBodyPart(part);
                }
                if (line.substring(boundary.length()).equals("--")) {
                   break;
                }
                part = new MimeBodyPart();
                encode = false;
                contentType = null;
                buffer.setLength(0);
                // Reads the part's headers up to its blank line; a text type without charset gets
                // the given encoding both in its header and when its text is stored.
                while ((line = reader.readLine()).length() > 0) {
                   String[] pair = line.split("\\s*:\\s*", 2);
                   if (pair[0].equalsIgnoreCase("Content-Type")) {
                        if (textNoCharset(pair[1])) {
                            encode = true;
                            pair[1] = pair[1] + "; charset=" + encoding;
                        }
                        contentType = pair[1];
                   }
                   part.setHeader(pair[0], pair[1]);
                }
           }
        } else {
            throw new Exception("Invalid multipart header: " + contentType);
        }
    }

    /*
    * Validate the eMail address format
    */
    public static boolean validateEmail(String email) {

        try {
            InternetAddress.parse(email, true);
        } catch (AddressException e) {
            return false;
        }

        // Check for @
        if (email.indexOf('@') == -1) {
            return false;
        }

        return true;
    }

    /*
    * Validate the emails address format for reminders
    */
    public static boolean validateEmail(String email, boolean allowMultiple) {
        if(allowMultiple) {
            return validateEmail(email);
        }
        try {
            InternetAddress emails[] = InternetAddress.parse(email, true);
            if(emails.length != 1) {
                return false;
            }
            emails[0].validate();
        } catch(AddressException e) {
            return false;
        }

        return true;
    }

    //fix unicode characters in email messages
    public static String fixUnicode(String source) {
        // Each replacement maps one code point to another, and no target is the source of a later
        // step, so the order of the chain does not change the result.
        return source.replace('\uFF5E', '\u301C')     //waveform
                .replace('\u2225', '\u2016')         //dual vertical line
                .replace('\uFF0D', '\u2212')         //minus sign
                .replace('\uFFE0', '\u00A2')         //cent sign
                .replace('\uFFE1', '\u00A3')         //pound sign
                .replace('\uFFE2', '\u00AC');        //negation sign
    }

    /**
     * Tries the element id first: known ids select an EventDetail image column, whose stored local
     * path is resolved in the event's asset, and account_logo_img uses the account logo. The event
     * detail row is fetched for any non-empty id, even one that matches none of these.
     */
    private static String fetchEventImage(Id scoId, Asset asset, String src, String elementId, Context ctx) throws Exception {
        String imageFile = null;
        if (elementId!= null && !elementId.isEmpty()) {
            Row eventDetail = ctx.fetch(new EventDetail(scoId));
            String localFile = null;
            if ("event_banner_small_img".equals(elementId)) {
                localFile = eventDetail.getString(EventDetail.IMG_EVENT_BANNER_SMALL);
            } else if ("event_banner_large_img".equals(elementId)) {
                localFile = eventDetail.getString(EventDetail.IMG_EVENT_BANNER_LARGE);
            } else if ("speaker_img".equals(elementId)) {
                localFile = eventDetail.getString(EventDetail.IMG_SPEAKER);
            } else if ("event_logo_img".equals(elementId)) {
                // this is the database field of the event photo (local installed path)
                localFile = eventDetail.getString(EventDetail.IMG_EVENT_LISTING);
            } else if ("account_logo_img".equals(elementId)) {
                imageFile = getAccountLogoImageFile(ctx, scoId);
            }
            if (asset != null && localFile != null && imageFile == null)
            {
                imageFile = EventManager.getAsset(ctx, asset, localFile);
            }
        }
        if (imageFile == null && src != null && !src.isEmpty() && src.startsWith("http"))
        {
            URL url = new URL(src);
            String localFile = null;
            StringTokenizer st = new StringTokenizer(url.getFile(), "/");
            while( st.hasMoreTokens() )
            {
                localFile = st.nextToken();
            }
            if ("banner_logo.png".equals(localFile))
            {
                //special processing for account logo image file
                imageFile = getAccountLogoImageFile(ctx, scoId);
            } else {
                if (asset != null && localFile != null)
                {
                    imageFile = EventManager.getAsset(ctx, asset, localFile);
                }
            }
        }
        // Null sends the caller on to the template asset directory.
        return imageFile;
    }

    /**
     * For a non-enterprise account with an '@' in the system email, builds donotreply at the
     * domain of the system address; enterprise accounts, or a system email without '@', get the
     * system address itself with any display name removed.
     */
    public static String getNoreplyEmailAddress() throws Exception {
        //System Email may be set as below
        //option 1 - user@domain.example
        //option 2 - "Name" <user@domain.example>
        if (ConfigProperty.systemEmail != null
                && ConfigProperty.systemEmail.length() > 0
                && ConfigProperty.systemEmail.contains("@")
                && !AccountManager.isEnterprise()) {
            String sysAddress = getAddress(ConfigProperty.systemEmail.trim());//option2
            int sysAtIdx = sysAddress.lastIndexOf("@");
            String sysDomain = sysAddress.substring(sysAtIdx + 1);//domain.example
            return "donotreply" + "@" + sysDomain;//donotreply@domain.example
        }
        return getAddress(ConfigProperty.systemEmail.trim()); //option1
    }
}
