/*
 * Checks mail delivery by sending a test email through the configured SMTP host to a recipient
 * list read from the config store, and reports one result with status, reason and latency.
 * validate gathers the local host name and address and loads the list through
 * getValidationEmailList, which caches it in the instance after the first successful read. It then
 * fills the body and subject templates through processMailTemplate and hands everything to
 * sendMessage. Any exception along the way, including an empty list, marks the result FAILED with
 * the exception message as the reason.
 */
package com.lanvadex.breeze.monitoring.validator;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.IComponentValidator;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MailValidator implements IComponentValidator {

    private static final Logger logger = LogManager.getLogger(MailValidator.class);
    /**
     * The {localhostname} and {ipaddress} placeholders match keys that validate puts into the data
     * map.
     */
    private static String subjectTemplate = "Subject: Mail Validation - {localhostname} \n";
    /**
     * Null means the list has not been loaded yet, so a failed lookup is retried on the next
     * validate call.
     */
    private String validationEmailList = null;
    private static String mailTemplate = 
        "This is a Validation email from {localhostname}:{ipaddress}\n";

    /**
     * Gives JavaMail the fixed SMTP credentials when the session asks for them; it is only created
     * when a user name is configured.
     */
    class PasswordAuthenticator extends Authenticator {
        String m_username;
        String m_password;

        public PasswordAuthenticator(String username, String password) {
            m_username = username;
            m_password = password;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return (new PasswordAuthentication(m_username, m_password));
        }
    }

    /**
     * Logs close errors instead of throwing them, so a failure in the finally block does not
     * replace the query's exception or result.
     */
    private void closeContext(Context ctx) {
        try {
            ctx.close();
        } catch (Exception e) {
            logger.error("Couldn't close context for MeetingMonitor: " + e.getMessage());
        }
    }

    private String processMailTemplate(Map<String, String> dataMap, String aTemplate) {
        StringBuilder template = new StringBuilder(aTemplate);
        int index;
        String tempdata = template.toString();
        int startindex = 0;
        int endindex;
        Iterator<String> iter = dataMap.keySet().iterator();
        while (iter.hasNext()) {
            String mapkey = iter.next();
            String key = "{" + mapkey + "}";
            index = tempdata.indexOf(key, startindex);
            do {
                endindex = index + key.length();
                String tokendata = dataMap.get(mapkey);
                // A null value leaves the placeholder in place and ends the search for this key.
                if (tokendata != null && index > 0) {
                    template.replace(index, endindex, tokendata);
                } else {
                    index = 0;
                }
                startindex = index;
                tempdata = template.toString();
                index = tempdata.indexOf(key, startindex);
            } while (index > 0);
            // Resets the start so the next key is searched from the beginning of the text.
            startindex = 0;

        }
        return (template.toString());

    }

    /**
     * Reads the value of the "validation-emaillist" config row using its own Context, which is
     * closed in finally. Errors are logged and rethrown so that validate reports FAILED.
     */
    private String getValidationEmailList() throws Exception {
        if (validationEmailList == null) {
            Context ctx = new Context("getValidationEmail");
            try {
                Row row = CoreDAL.getConfigByName(ctx, "validation-emaillist");
                validationEmailList = row.getString("value");
            } catch (Exception e) {
                logger.error("Couldn't execute query to get validationEmail for MailValidator: " + e.getMessage());
                throw e;
            }
            finally {
            	closeContext(ctx);
            }
        }

        return validationEmailList;
    }

    @Override
    public ValidatorInfo getInfo() {
        return null;
    }



    /**
     * Puts the SMTP settings into the JVM's System properties object, so they stay set for the
     * whole process after the call. The envelope sender (mail.smtp.from) is systemEmail when
     * isFromSystemEmail is true, else from; the From header is always from.
     */
    private void sendMessage(String smtpHost,
            String smtpUser, String smtpPwd, String body, String from, String to, String subject, boolean isFromSystemEmail) throws Exception {
        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtpHost);
        Session session = null;

        if (isFromSystemEmail) {
            props.put("mail.smtp.from", new InternetAddress(ConfigProperty.systemEmail).getAddress());
        } else {
            props.put("mail.smtp.from", new InternetAddress(from).getAddress());
        }

        props.put("mail.smtp.connectiontimeout",
                ConfigProperty.smtpConnectionTimeout);
        props.put("mail.smtp.timeout", 
                ConfigProperty.smtpIOTimeout);

        // With a user name, a new Session is built with the authenticator. Otherwise
        // Session.getDefaultInstance is used, which JavaMail creates once per JVM and returns on
        // later calls.
        if (smtpUser != null && smtpUser.length() > 0) {
            props.put("mail.smtp.auth", "true");
            Authenticator authenticator = new PasswordAuthenticator(
                    smtpUser, smtpPwd);
            session = Session.getInstance(props, authenticator);
        } else {
            props.put("mail.smtp.auth", "false");
            session = Session.getDefaultInstance(props, null);
        }

        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        String[] toEmails = to.split(";");
        if (toEmails.length < 1) {
            throw new Exception("Invalid validation email list");
        }
        InternetAddress[] tos = new InternetAddress[toEmails.length]; 
        int i=0;
        for(String e : toEmails) {
            InternetAddress toAddress = new InternetAddress(e);
            tos[i++] = toAddress;
        }
        msg.addRecipients(Message.RecipientType.TO, tos);
        msg.setSubject(subject);
        msg.setText(body);
        Transport.send(msg);

    }

    /**
     * Sends a validation email using the configured SMTP settings and
     * reports whether sending succeeded.
     */
    @Override
    public List<ValidationResult> validate() {

        List<ValidationResult> ret = new ArrayList<ValidationResult>();
        ValidationResult result = new ValidationResult();
        result.setStatus("OK");
        long start = System.currentTimeMillis();
        String reason = null;
        String localhostname = "";
        String ipAddress = "";
        // Lookup failures are ignored, leaving both values "", so the placeholders are filled with
        // empty text and the component id is "".
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ipAddress = addr.getHostAddress();
            localhostname = addr.getHostName();
        } catch (Exception e) {
        }

        try {

            result.setComponentType("MAIL");
            result.setComponentId(ipAddress);

            String hostname = ConfigProperty.smtpHosts;
            String username = ConfigProperty.smtpUsername;
            String password = ConfigProperty.smtpPassword;
            String fromEmail = ConfigProperty.systemEmail;
            String validationEmail = getValidationEmailList();
            // Stops before any SMTP work when the list is null or empty.
            if (validationEmail == null || validationEmail.length() == 0) {
                throw new Exception("Invalid validation email list "
                        + validationEmail);
            }
            boolean isFromSystemAdmin = true;
            // The password is masked in the config text. Config info is set only after the list
            // loads, so a failure in getValidationEmailList leaves it unset.
            StringBuilder builder = new StringBuilder();
            builder.append("host=" + hostname + ";");
            builder.append("username=" + username + ";");
            builder.append("password=******;");
            builder.append("smtpConnectionTimeout="
                    + ConfigProperty.smtpConnectionTimeout + ";");
            builder.append("smtpConnectionTimeout="
                    + ConfigProperty.smtpConnectionTimeout + ";");
            builder.append("smtpIOTimeout="
                    + ConfigProperty.smtpIOTimeout + ";");
            Map<String, String> data = new HashMap<String, String>();
            data.put("email-to", validationEmail);
            data.put("sender-email", fromEmail);
            data.put("email-contact", fromEmail);
            data.put("localhostname", localhostname);
            data.put("ipaddress", ipAddress);
            String body = processMailTemplate(data, MailValidator.mailTemplate);
            String subj = processMailTemplate(data, MailValidator.subjectTemplate);
            result.setConfigInfo(builder.toString());
            this.sendMessage(hostname, username, password, body, fromEmail, validationEmail,
                    subj, isFromSystemAdmin);

        }catch (Exception e){
            result.setStatus("FAILED");
            reason = e.getMessage();
            // Uses the same cut as the CQ check: a 300-character message keeps its first 250.
            if (reason != null && reason.length() > 255) {
                reason = reason.substring(0, 250);
            }
            result.setReason(reason);
            logger.error(e.getMessage(), e);
        }

        // Latency covers the address lookup, the list load and the SMTP send, on both success and
        // failure.
        result.setLatency(System.currentTimeMillis() - start);
        ret.add(result);
        return ret;
    }
}
