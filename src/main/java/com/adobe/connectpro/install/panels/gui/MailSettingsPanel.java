/*
 * Builds and runs the installer page where the operator enters SMTP host, login, password, system,
 * support and BCC mail settings. It draws a labeled form in a scrolling grid and fills it from the
 * shared property store each time the page is activated. On leaving the page, isValidated checks
 * the fields, sends a real test message through the given SMTP host and only then writes the
 * values back. When displayPanel decides the page does not apply, panelActivate skips it
 * automatically. It moves forward or backward depending on a flag that flips on every skip.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class MailSettingsPanel extends BasePanel {
    private static final long serialVersionUID = -2866143814641754003L;

    private static final Logger logger = Logger.getLogger(MailSettingsPanel.class.getName());

    /**
     * Property store read from and written to by section and name. panelActivate, displayPanel and
     * compareVariablesRule read from it; persistData writes to it.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    /**
     * Set by displayPanel on every activation. While false, panelActivate skips the page and
     * isValidated accepts without checking anything.
     */
    boolean showPanel = false;
    /**
     * Flips on each skipped activation so that consecutive skips alternate between moving forward
     * and moving back.
     */
    boolean panelAlreadyVisited = false;

    /**
     * The input fields are read by validateData, sendTestEmail and persistData, and are filled by
     * panelActivate.
     */
    protected JTextField SMTP_Host_TB;
    protected JTextField SMTP_UserName_TB;
    protected JPasswordField SMTP_Password_TB;
    protected JPasswordField SMTP_Confirm_Password_TB;
    protected JTextField System_Email_TB;
    protected JTextField Support_Email_TB;
    protected JTextField BCC_Email_TB;

    /**
     * Bottom-of-page documentation link, kept as a field so its click handler and cursor stay
     * attached to one label.
     */
    protected JLabel documentLabel;

    public MailSettingsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
            Log log) throws Exception {
        super(panel, parent, installData, resources, new IzPanelLayout(log));

        logger.info("mailsettingspanel constructor method start");
        // The left panel sits in WEST, the scrolling form in EAST and a vertical separator in
        // CENTER between them.
        setLayout(new BorderLayout()); // Initialize the top level panel
        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, BorderLayout.WEST);

        // the content panel, where most of the good stuff is placed
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        scrollPane.setAlignmentX(javax.swing.JComponent.CENTER_ALIGNMENT);
        add(scrollPane, BorderLayout.EAST);
        // A preferred width of 600 fixes the form column's width; the height of 100 is only the
        // preferred value and the layout can stretch it.
        scrollPane.setPreferredSize(new Dimension(600, 100));
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);

        // These two fragments wrap a label's text in HTML with a fixed body width. For example,
        // html1 + "420" + html2 + text makes the JLabel wrap its text at 420 pixels instead of
        // drawing one long line.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";
        // CONTENT
        JLabel mailSettingsPanelLable1 = LabelFactory.create(
                html1 + "420" + html2 + getString("mailSettingsPanel.Label2"), JLabel.LEADING);
        // Keeps the default font size but makes the title bold; the empty family name falls back
        // to the default logical font.
        Font titleFont = new Font("", Font.BOLD, mailSettingsPanelLable1.getFont().getSize());
        mailSettingsPanelLable1.setFont(titleFont);

        JLabel mailSettingsPanelLable2 = LabelFactory.create(getString("mailSettingsPanel.Label3"), JLabel.LEADING);
        SMTP_Host_TB = new JTextField(20);
        JLabel mailSettingsPanelLable3 = LabelFactory.create(html1 + "420" + html2
                + getString("mailSettingsPanel.Label4"), getResources().getImageIcon("info.png", "info.png"),
                JLabel.LEADING);
        JLabel mailSettingsPanelLable4 = LabelFactory.create(getString("mailSettingsPanel.Label5"), JLabel.LEADING);
        SMTP_UserName_TB = new JTextField(20);
        JLabel mailSettingsPanelLable5 = LabelFactory.create(getString("mailSettingsPanel.Label6"), JLabel.LEADING);
        SMTP_Password_TB = new JPasswordField(20);
        JLabel mailSettingsPanelLable6 = LabelFactory.create(getString("mailSettingsPanel.Label7"), JLabel.LEADING);
        SMTP_Confirm_Password_TB = new JPasswordField(20);
        JLabel mailSettingsPanelLable7 = LabelFactory.create(html1 + "425" + html2
                + getString("mailSettingsPanel.Label8"), getResources().getImageIcon("info.png", "info.png"),
                JLabel.LEADING);
        // The trailing asterisk marks the two fields that validateData treats as required: system
        // email and support email.
        JLabel mailSettingsPanelLable8 = LabelFactory.create(getString("mailSettingsPanel.Label9") + "*",
                JLabel.LEADING);
        System_Email_TB = new JTextField(20);
        JLabel mailSettingsPanelLable9 = LabelFactory.create(html1 + "420" + html2
                + getString("mailSettingsPanel.Label10"), getResources().getImageIcon("info.png", "info.png"),
                JLabel.LEADING);
        JLabel mailSettingsPanelLable10 = LabelFactory.create(getString("mailSettingsPanel.Label11") + "*",
                JLabel.LEADING);
        Support_Email_TB = new JTextField(20);
        JLabel mailSettingsPanelLable11 = LabelFactory.create(html1 + "420" + html2
                + getString("mailSettingsPanel.Label12"), getResources().getImageIcon("info.png", "info.png"),
                JLabel.LEADING);
        JLabel mailSettingsPanelLable12 = LabelFactory.create(getString("mailSettingsPanel.Label13"), JLabel.LEADING);
        BCC_Email_TB = new JTextField(20);
        JLabel mailSettingsPanelLable13 = LabelFactory.create(html1 + "420" + html2
                + getString("mailSettingsPanel.Label14"), getResources().getImageIcon("info.png", "info.png"),
                JLabel.LEADING);
        // A single constraints object is reused for every add below. Each value stays in force
        // until it is reassigned, so fill, weightx, weighty and anchor carry forward from one
        // component to the next.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.gridwidth = 3;

        constraints.insets = new Insets(0, 0, 0, 0);
        // Row 0 is the title, spanning all three grid columns.
        contentPanel.add(mailSettingsPanelLable1, constraints);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(40, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable2, constraints);

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        // Input fields take columns 1–2 with a 120-pixel left inset. This first row also gets a
        // 40-pixel top gap that separates the fields from the title.
        constraints.insets = new Insets(40, 120, 0, 0);
        contentPanel.setAlignmentY(javax.swing.JComponent.BOTTOM_ALIGNMENT);
        contentPanel.add(SMTP_Host_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        // Rows of explanatory text with the info icon span the full three columns under the field
        // they describe.
        contentPanel.add(mailSettingsPanelLable3, constraints);

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable4, constraints);

        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 120, 0, 0);
        contentPanel.add(SMTP_UserName_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable5, constraints);

        constraints.gridx = 1;
        constraints.gridy = 4;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 120, 0, 0);
        contentPanel.add(SMTP_Password_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable6, constraints);

        constraints.gridx = 1;
        constraints.gridy = 5;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 120, 0, 0);
        contentPanel.add(SMTP_Confirm_Password_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable7, constraints);

        constraints.gridx = 0;
        constraints.gridy = 7;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable8, constraints);

        constraints.gridx = 1;
        constraints.gridy = 7;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 120, 0, 0);
        contentPanel.add(System_Email_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 8;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable9, constraints);

        constraints.gridx = 0;
        constraints.gridy = 9;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable10, constraints);

        constraints.gridx = 1;
        constraints.gridy = 9;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 120, 0, 0);
        contentPanel.add(Support_Email_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 10;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable11, constraints);

        constraints.gridx = 0;
        constraints.gridy = 11;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable12, constraints);

        constraints.gridx = 1;
        constraints.gridy = 11;
        // Unlike the other input fields, the BCC field spans only one column.
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 120, 0, 0);
        contentPanel.add(BCC_Email_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 12;
        constraints.weighty = 0.0f;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(mailSettingsPanelLable13, constraints);

        constraints.gridx = 0;
        constraints.gridy = 13;
        constraints.gridwidth = 3;
        // A weighty of 1.0 gives this last row all the spare vertical space, and PAGE_END pins the
        // link to the bottom of that space.
        constraints.weighty = 1.0f;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets(10, 0, 0, 0);
        documentLabel = LabelFactory.create(
                "<html><b>" + getString("doclink")
                        + "<a href= \" http://docs.example/go/documentation_en \">"
                        + getString("documentHyperlink") + "</a></html>", JLabel.LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // A JLabel does not follow HTML anchors by itself. This listener opens the documentation
        // page in the system browser on a click, and any failure to launch is caught inside the
        // handler.
        documentLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI("http://docs.example/go/documentation_en"));
                } catch (Exception ex) {
                }
            }
        });

        contentPanel.add(documentLabel, constraints);

        // Called only after every component has been added, so the base panel's layout helper can
        // finish the page.
        getLayoutHelper().completeLayout();

        logger.info("mailsettingspanel constructor method end");
    }

    /**
     * Runs on every arrival at the page. It first recomputes showPanel and then either fills the
     * form from the property store or navigates past the page.
     */
    public void panelActivate() {
        displayPanel();
        if (showPanel) {
            logger.info("panelActivate method start");

            try {
                // populate the SMTP Panel
                SMTP_Host_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main",
                        "config-smtp-host", false));
                SMTP_UserName_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main",
                        "config-smtp-user", false));
                // The stored password is decrypted before it is displayed. Both password fields
                // receive the same value, so a page reloaded without edits passes the match check
                // in validateData.
                SMTP_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler
                        .getValueForSectionAndCommonName("main", "config-smtp-password", false)));
                SMTP_Confirm_Password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler
                        .getValueForSectionAndCommonName("main", "config-smtp-password", false)));
                // For an install type containing "Hosted", an empty stored system email is
                // replaced by a fixed default. Otherwise, including when a value is already
                // stored, the stored value is shown. The same pattern repeats for the support and
                // BCC fields.
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false)
                        .contains("Hosted")
                        && propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-system-email",
                                false).length() == 0) {
                    System_Email_TB.setText("System Admin <admin@system.example>");
                } else {
                    System_Email_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main",
                            "config-system-email", false));
                }

                if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false)
                        .contains("Hosted")
                        && propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-support-email",
                                false).length() == 0) {
                    Support_Email_TB.setText("http://support.example/go/supportportal/");
                } else {
                    Support_Email_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main",
                            "config-support-email", false));
                }

                if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false)
                        .contains("Hosted")
                        && propertyValuesDataHandler
                                .getValueForSectionAndCommonName("main", "config-bcc-email", false).length() == 0) {
                    BCC_Email_TB.setText("Course Archive <archive@archive.example>");
                } else {
                    BCC_Email_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("main",
                            "config-bcc-email", false));
                }
            } catch (Exception exception) {
                logger.error("panelactivate threw exception");
                // Any lookup or decryption failure is rethrown as an IzPackException carrying the
                // original message.
                throw new IzPackException("panelactivate threw exception" + exception.getMessage());
            }

            logger.info("panelActivate method end");
        } else {
            // Because displayPanel has just flipped panelAlreadyVisited, the first skip sees true
            // and goes next. A later skip, for instance when the user steps back onto this page,
            // sees false and goes previous, so the page is never stopped on.
            if (panelAlreadyVisited)
                parent.navigateNext();
            else
                parent.navigatePrevious();
        }
    }

    /**
     * Decides whether the page applies. The page shows only when the "install_cps" component is
     * selected, INSTALLER_PROCESSING contains "true" and the "cps" upgrade_required value does not
     * contain "true".
     */
    private void displayPanel() {
        logger.info("displayPanel method start" + panelAlreadyVisited);
        boolean returnedValue = false;

        try {
            if (propertyValuesDataHandler.checkComponents("install_cps")
                    && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false)
                            .contains("true")
                    && !propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false)
                            .contains("true"))
                returnedValue = true;
        } catch (Exception e) {
            // A lookup failure leaves returnedValue false, so an error is treated the same as "do
            // not show".
            logger.error("displayPanel threw exception" + e.getMessage(), e);
        }

        if (!returnedValue) {
            // The flag is flipped only on the hidden path; showing the page never changes it.
            panelAlreadyVisited = !panelAlreadyVisited;
            showPanel = false;
        } else
            showPanel = true;

        logger.info("displayPanel method end");
    }

    /**
     * Only runs its checks while the panel is shown. An exception from compareVariablesRule or
     * persistData is logged and reported, and returns false, so the installer stays on this panel.
     */
    public boolean isValidated() {
        // The page's checks are skipped when the page is hidden.
        if (showPanel) {
            logger.info("isValidated method start");

            try {
                // Any exception it throws jumps to the catch below and is reported as a validation
                // failure.
                compareVariablesRule();

                // check The Validation rules
                if (!validateData())
                    return false;

                // Runs only after validation, including the test send, has succeeded, so nothing
                // is stored from a rejected form.
                persistData();

            } catch (Exception e) {
                logger.error("isValidated method threw exception-" + e.getMessage());
                emitError(getString("PropertiesPanel_ValidationFailed"), e.getMessage());
                logger.info("isValidated method end");
                return false;
            }
        } else
            return true;
        return true;
    }

    /**
     * Looks up install_cps, upgrade_required and INSTALLER_PROCESSING. Any lookup failure is
     * printed, logged and rethrown as a plain Exception with the original message, which
     * isValidated catches and shows.
     */
    public void compareVariablesRule() throws Exception {
        logger.info("compareVariablesRule method start");
        try {
            if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains(
                    "true")
                    && !propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false)
                            .contains("true")
                    && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING",
                            false).contains("true"))
                ;

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("compareVariablesRule threw exception -" + e.getMessage());
            throw new Exception("compareVariablesRule threw exception -" + e.getMessage());
        }
        logger.info("compareVariablesRule method end");
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing one error dialog.
     * The order is password match, system email present, support email present, BCC format, system
     * email format, support email-or-URL format, and finally an actual test send.
     */
    protected boolean validateData() {
        logger.info("validateData()method starts ");

        // The confirmation only has to match when a non-blank password was typed; a blank password
        // skips the comparison.
        if ((SMTP_Password_TB.getText() != null)
                && (SMTP_Password_TB.getText().trim().length() != 0)) {
            if (!validatePasswordConfirm(String.valueOf(SMTP_Password_TB.getText()),
                    String.valueOf(SMTP_Confirm_Password_TB.getText()))) {
                emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_DBPasswordNoMatch"));
                return false;
            }
        }

        // The system email is checked before the support email, so when both are blank only the
        // system email error is shown.
        if ((System_Email_TB == null)
                || (System_Email_TB.getText() == null)
                || (System_Email_TB.getText() == "")
                || (System_Email_TB != null && System_Email_TB.getText() != null && System_Email_TB.getText()
                        .trim().length() == 0)) {
            validateRequiredField(getString("ValuesRequired_Title"), getString("mailSettingsPanel.Label9"));
            return false;
        } else if ((Support_Email_TB == null)
                || (Support_Email_TB.getText() == null)
                || (Support_Email_TB.getText() == "")
                || (Support_Email_TB != null && Support_Email_TB.getText() != null && Support_Email_TB.getText()
                        .trim().length() == 0)) {
            validateRequiredField(getString("ValuesRequired_Title"), getString("mailSettingsPanel.Label11"));
            return false;
        }

        // BCC is optional; its format is checked only when it holds non-blank text.
        if ((BCC_Email_TB.getText() != null)
                && (BCC_Email_TB.getText().trim().length() != 0)) {
            String bccEmailValidIfNull = validateEmail(BCC_Email_TB.getText());
            if (bccEmailValidIfNull != null) {
                emitError(getString("PropertiesPanel_ValidationFailed"), getString("emailinvalid") + BCC_Email_TB.getText());
                return false;
            }
        }

        // For system email, validateEmail passes when the text contains an @ followed later by a
        // dot.
        String systemEmailValidIfNull = validateEmail(System_Email_TB.getText());
        if (systemEmailValidIfNull != null) {
            emitError(getString("PropertiesPanel_ValidationFailed"), getString("emailinvalid") + System_Email_TB.getText());
            return false;
        }

        // The support field passes as either an email address or a URL; see validateURLEmail.
        String supportEmailValidIfNull = validateURLEmail(Support_Email_TB.getText());

        if (supportEmailValidIfNull != null) {
            emitError(getString("PropertiesPanel_ValidationFailed"), getString("emailurlinvalid") + Support_Email_TB.getText());
            return false;
        }

        logger.info("email is valid");

        // Even well-formed settings are rejected if the test message cannot be sent.
        boolean valid = sendTestEmail();

        if (!valid) {
            emitError(getString("PropertiesPanel_ValidationFailed"), getString("smtpvalidatefailed"));
        }

        logger.info("validateData()method ends ");
        return valid;
    }

    /**
     * Sends a real message to the system address, plus any BCC addresses, using the entered SMTP
     * settings. It returns true when the send succeeds or when no host is given, and false on any
     * exception.
     */
    private boolean sendTestEmail() {
        logger.info("sendTestEmail()method starts ");
        try {
            // With an empty host there is nothing to test, and the method falls through to return
            // true without sending.
            if (SMTP_Host_TB.getText() != null && SMTP_Host_TB.getText().length() > 0) {
                // The body and subject text come from the "common" section of the property store,
                // not from the form.
                String email = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                        "EmailValidation_Body", false);

                String subj = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                        "EmailValidation_Subject", false);

                long start = System.currentTimeMillis();
                String encoding = "utf-8";
                String systemEmail = System_Email_TB.getText();

                email = fixUnicode(email);

                // These are the JVM-wide system properties, so the entries put here stay set for
                // the rest of the installer process.
                Properties props = System.getProperties();
                props.put("mail.smtp.host", SMTP_Host_TB.getText());
                // Connect and read timeouts of 10000 ms, so an unreachable host fails in about 10
                // seconds rather than hanging the page.
                props.put("mail.smtp.connectiontimeout", 10000);
                props.put("mail.smtp.timeout", 10000);
                props.put("mail.debug", "true");

                // Create some properties and get the default Session
                Session session = null;
                String smtpUser = SMTP_UserName_TB.getText();
                String smtpPwd = SMTP_Password_TB.getText();
                String bcc = BCC_Email_TB.getText();

                // A non-empty user name turns on SMTP AUTH and creates a new session whose
                // authenticator supplies the user name and password. With no user name, the shared
                // default session is used without authentication.
                if (smtpUser != null && smtpUser.length() > 0) {
                    props.put("mail.smtp.auth", "true");
                    session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPwd));
                } else {
                    props.put("mail.smtp.auth", "false");
                    session = Session.getDefaultInstance(props, null);
                }

                MimeMessage message = new MimeMessage(session);
                message.setSubject(subj);

                String personal = null;
                String sendemail = null;
                String parts[] = null;
                String emailArray[] = null;

                // A comma takes priority over a semicolon as the list separator. For example,
                // "A,B;C" splits into "A" and "B;C", and the second entry is then parsed as a
                // single address.
                if (systemEmail.contains(",")) {
                    parts = systemEmail.split(",");
                } else if (systemEmail.contains(";")) {
                    parts = systemEmail.split(";");
                } else {
                    parts = new String[1];
                    parts[0] = systemEmail;
                }
                // Only the first address in the list sets mail.smtp.from, so the envelope sender
                // is the first system address.
                boolean setFrom = true;
                for (String e : parts) {
                    personal = null;
                    sendemail = null;
                    // An entry of the form Name <addr> splits at "<". Quotes are blanked out of
                    // the name, ">" is blanked out of the address, and both are trimmed, giving
                    // the personal name "Name" and the address "addr".
                    if (e.contains("<")) {
                        emailArray = e.split("<");
                        personal = emailArray[0].replace('\"', ' ').trim();
                        sendemail = emailArray[1].replace('>', ' ').trim();
                    }
                    if ((personal != null) && (sendemail != null)) {
                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(sendemail, personal));
                        if (setFrom) {
                            props.put("mail.smtp.from", sendemail);
                        }
                    } else {
                        // An entry without "<" is passed whole to InternetAddress, which parses it
                        // itself and throws on bad syntax.
                        message.addRecipient(Message.RecipientType.TO, new InternetAddress(e));
                        if (setFrom) {
                            props.put("mail.smtp.from", e);
                        }
                    }
                    setFrom = false;
                }

                message.setSentDate(new Date());
                message.setText(email, encoding);

                // BCC entries use the same splitting and Name <addr> parsing as the system list,
                // but they never set the sender.
                if (bcc != null && bcc.length() > 0) {
                    parts = null;
                    emailArray = null;
                    if (bcc.contains(",")) {
                        parts = bcc.split(",");
                    } else if (bcc.contains(";")) {
                        parts = bcc.split(";");
                    } else {
                        parts = new String[1];
                        parts[0] = bcc;
                    }
                    for (String e : parts) {
                        personal = null;
                        sendemail = null;
                        if (e.contains("<")) {
                            emailArray = e.split("<");
                            personal = emailArray[0].replace('\"', ' ').trim();
                            sendemail = emailArray[1].replace('>', ' ').trim();
                        }
                        if ((personal != null) && (sendemail != null)) {
                            message.addRecipient(Message.RecipientType.BCC, new InternetAddress(sendemail, personal));
                        } else {
                            message.addRecipient(Message.RecipientType.BCC, new InternetAddress(e));
                        }
                    }
                }
                // Headers are finalized before Transport.send opens the connection and delivers
                // the message.
                message.saveChanges();
                Transport.send(message);
                logger.info("Email sent in " + (System.currentTimeMillis() - start) / 1000.0d + " seconds.");
            }
        } catch (MessagingException e) {
            Exception e2 = e;
            do {
                if (e2 instanceof IOException
                        || (null != e2.getMessage() && e2.getMessage().startsWith("Could not connect")))
                    return false;
                if (e2 instanceof MessagingException)
                    e2 = ((MessagingException) e2).getNextException();
                else
                    e2 = null;
            } while (e2 != null);
            return false;
        } catch (Exception eAll) {
            logger.error("sendMail threw Error" + eAll.getMessage());
            return false;
        }
        logger.info("sendTestEmail()method ends ");
        return true;
    }

    /**
     * Replaces six specific characters in the message body with fixed substitutes, one replace
     * call per pair, before the body is set as UTF-8 text.
     */
    private String fixUnicode(String source) {
        logger.info("fixUnicode()method starts ");

        return source.replace('\uFF5E', '\u301C').replace('\u2225', '\u2016').replace('\uFF0D', '\u2212')
                .replace('\uFFE0', '\u00A2').replace('\uFFE1', '\u00A3').replace('\uFFE2', '\u00AC');
    }

    /**
     * Supplies the stored user name and password whenever the mail session asks for
     * authentication.
     */
    class PasswordAuthenticator extends Authenticator {
        String m_username;
        String m_password;

        public PasswordAuthenticator(String username, String password) {
            m_username = username;
            m_password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(m_username, m_password);
        }
    }

    /**
     * Writes the form back to the property store. Any failure is rethrown as an Exception, which
     * isValidated turns into an error dialog.
     */
    private void persistData() throws Exception {
        logger.info("persistData()method starts ");
        try {
            // The SMTP host, user and password are written only when the host is non-blank.
            // Clearing the host therefore leaves the previously stored SMTP values untouched.
            if ((SMTP_Host_TB != null) && (SMTP_Host_TB.getText() != null) && (SMTP_Host_TB.getText() != "")
                    && (SMTP_Host_TB != null && SMTP_Host_TB.getText() != null && SMTP_Host_TB.getText().trim().length() != 0)) {
                propertyValuesDataHandler.setValue("main", "config-smtp-host", SMTP_Host_TB.getText());
                propertyValuesDataHandler.setValue("main", "config-smtp-user", SMTP_UserName_TB.getText());
                // The password is stored encrypted. panelActivate applies the matching
                // decryptProperties call when it reloads the page.
                propertyValuesDataHandler.setValue("main", "config-smtp-password",
                        PropertyConstants.encryptProperties(SMTP_Password_TB.getText()));
            }

            // The three email fields are always saved, including an empty BCC value.
            propertyValuesDataHandler.setValue("main", "config-system-email", System_Email_TB.getText());
            propertyValuesDataHandler.setValue("main", "config-support-email", Support_Email_TB.getText());
            propertyValuesDataHandler.setValue("main", "config-bcc-email", BCC_Email_TB.getText());

            // BCC_LANG gets "en" only when it is currently empty, so an existing language setting
            // is kept.
            if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "BCC_LANG", false).length() == 0)
                propertyValuesDataHandler.setValue("cps", "BCC_LANG", "en");

        } catch (Exception e) {
            logger.error("persistData threw Error" + e.getMessage());
            throw new Exception("persistData threw Error" + e.getMessage());
        }
        logger.info("persistData()method ends ");
    }

    /**
     * When both values are null the passwords count as matching. A null first value with a
     * non-null second fails, and otherwise the two must be equal by String.equals.
     */
    public static boolean validatePasswordConfirm(String text1, String text2) {
        logger.info("validatePasswordConfirm method start-");
        if (text1 != null || text2 != null) {
            if (text1 == null)
                return false;
            if (!text1.equals(text2))
                return false;
        }
        logger.info("validatePasswordConfirm method start-");
        return true;
    }

    /**
     * Returns null if the text passes as an email. Otherwise it returns the URL check's result,
     * which is null when the text passes as a URL and the URL error message when it passes neither
     * check.
     */
    private String validateURLEmail(String text) {
        logger.info("validateURLEmail method start-" + text);
        String retValue = validateEmail(text);
        if (retValue != null) {
            retValue = validateURL(text);
        }
        logger.info("validateURLEmail method end-" + text);
        return retValue;
    }

    /**
     * Returns null for blank text or for text with an @ followed later by a dot. Otherwise it
     * returns the localized error plus the text. For example, with the @ at index 4 and the last
     * dot at index 2, dotIndex < aIndex, so the text is rejected.
     */
    private String validateEmail(String text) {
        logger.info("validateEmail method start-" + text);
        if (text != null && text.trim().length() > 0) {
            int aIndex = text.indexOf("@");
            int dotIndex = text.lastIndexOf(".");
            if (aIndex < 0 || dotIndex < 0 || dotIndex < aIndex) {
                String error = getString("emailinvalid");
                return error + text;
            }
        }
        logger.info("validateEmail method end");
        return null;
    }

    /**
     * Returns null for blank text or for a URL that passes both the domain check and java.net.URL
     * parsing. Otherwise it returns the localized error plus the text.
     */
    private String validateURL(String text) {
        logger.info("validateURL method start-" + text);
        if (text != null && text.trim().length() > 0) {
            try {
                if (!text.startsWith("http")) {
                    text = "http://" + text;
                }
                if (!validateDomainName(text)) {
                    String error = getString("urlinvalid");
                    return error + text;
                }
                // MalformedURLException is a subclass of IOException, so an unparsable URL is
                // caught below and reported as invalid.
                URL url = new URL(text);
            } catch (java.io.IOException e) {
                String error = getString("urlinvalid");
                return error + text;
            }
        }
        logger.info("validateURL method end-" + text);
        return null;
    }

    private boolean validateDomainName(String domain) {
        logger.info("validateDomainName method start-" + domain);
        String domainParts[] = domain.split("\\.", -2);
        if (domainParts.length == 1)
            return false;
        for (String s : domainParts) {
            if (s.trim().length() == 0)
                return false;
        }
        logger.info("validateDomainName method end-" + domain);
        return true;
    }
}
