/*
 * Installer panel that collects external CQ author and publish server URLs, an SSL flag and a
 * cookie prefix, then derives a shared cookie domain from the Connect admin host and the publish
 * host. The constructor only builds the Swing layout. Each activation first calls displayPanel,
 * which sets showPanel and toggles panelAlreadyVisited. panelActivate uses those flags to pre-fill
 * the fields from propertyValuesDataHandler or to skip the panel forward or back. When the user
 * leaves, isValidated runs validateData, then setDomainCookie, then persistData, in that order,
 * because persistData deletes a DOMAIN_COOKIE that setDomainCookie left empty.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.utils.IOUtil;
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
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * The Class CQExternalHostSettingsPanel.
 */
public class CQExternalHostSettingsPanel extends BasePanel {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -1850996721227564550L;

    /** The Constant logger. */
    private static final transient Logger logger = Logger.getLogger(CQExternalHostSettingsPanel.class.getName());

    /** The property values data handler. */
    PropertyValuesDataHandler propertyValuesDataHandler;
    
    /** The show panel. */
    boolean showPanel;

    /** The panel already visited. */
    boolean panelAlreadyVisited;

    /** The cq ssl enabled. */
    protected JCheckBox cq_SSL_Enabled;

    /** The cq author server_ tb. */
    protected JTextField cq_Author_Server_TB;

    /** The cq publish server_ tb. */
    protected JTextField cq_Publish_Server_TB;

    /** The host cookie prefix_ tb. */
    protected JTextField host_Cookie_Prefix_TB;

    /** The document label. */
    protected JLabel documentLabel;
    
    /**
     * Instantiates a new cQ external host settings panel.
     *
     * @param panel the panel
     * @param parent the parent
     * @param idata the idata
     * @param resources the resources
     * @param log the log
     * @throws Exception the exception
     */
    public CQExternalHostSettingsPanel(Panel panel, InstallerFrame parent,
            GUIInstallData idata, Resources resources, Log log)
            throws Exception {
        // The IzPanelLayout goes to the superclass, but the next lines replace this panel's layout
        // with a BorderLayout. getLayoutHelper() at the end of the constructor still refers to the
        // IzPack layout helper.
        super(panel, parent, idata, resources, new IzPanelLayout(log));
        logger.info("constructor start");
        propertyValuesDataHandler = new PropertyValuesDataHandler();
        showPanel = false;
        panelAlreadyVisited = false;
        // BorderLayout regions: the left panel built from the Panel definition goes West, a
        // vertical separator goes Center, and the form goes East.
        setLayout(new BorderLayout());

        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, "West");
        
        JPanel contentPanel = new JPanel();
        // The preferred width of 600 fixes the form's horizontal space, and the 420px text wrap
        // used below fits inside it.
        contentPanel.setPreferredSize(new Dimension(600, 100));

        add(new JSeparator(JSeparator.VERTICAL),"Center");

        add(contentPanel, "East");

        contentPanel.setLayout(new GridBagLayout());
        // html1 + "420" + html2 gives "<html><body style='width: 420px'>", which makes a JLabel
        // wrap long description text at 420 pixels instead of growing into one wide line.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";

        JLabel CQExternalHostSettingsTitle = LabelFactory
                .create(getString("External_Host_Settings"), JLabel.LEADING);
        // An empty family name lets the JVM choose a default font; only the style changes to bold,
        // and the title label's current size is kept.
        Font boldFont = new Font("", Font.BOLD, CQExternalHostSettingsTitle
                .getFont().getSize());
        CQExternalHostSettingsTitle.setFont(boldFont);

        cq_SSL_Enabled = new JCheckBox(getString("cq_ssl_enabled"));
        JLabel checkBoxDetails = LabelFactory.create(html1 + "420" + html2 +
                        getString("cq_ssl_enabled.description"), JLabel.LEADING);

        JLabel CQExternalHostSettingsLabel1 = LabelFactory.create(
                getString("CQ_AUTHOR_SERVER") + "*", JLabel.LEADING);
        JLabel CQExternalHostSettingsLabel2 = LabelFactory.create(html1
                + "420" + html2
                + getString("CQ_AUTHOR_SERVER.description"), getResources()
                .getImageIcon("info.png", "info.png"), JLabel.LEADING);
        JLabel CQExternalHostSettingsLabel3 = LabelFactory.create(
                getString("CQ_PUBLISH_SERVER") + "*", JLabel.LEADING);
        JLabel CQExternalHostSettingsLabel4 = LabelFactory.create(html1
                + "420" + html2
                + getString("CQ_PUBLISH_SERVER.description"), getResources()
                .getImageIcon("info.png", "info.png"), JLabel.LEADING);
        JLabel CQExternalHostSettingsLabel5 = LabelFactory.create(
                getString("DB_PREFIX") + "*", JLabel.LEADING);

        cq_Author_Server_TB = new JTextField(20);
        cq_Publish_Server_TB = new JTextField(20);
        host_Cookie_Prefix_TB = new JTextField(20);

        // One constraints object is reused for every cell, so each block must reset every field it
        // changed. weightx = 1 is set once and stays for all cells. The grid has three columns:
        // field labels sit in column 0, text fields span columns 1–2, and the title, checkbox and
        // descriptions span all three.
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(CQExternalHostSettingsTitle, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 1;
        // The 30-pixel top inset separates the SSL checkbox from the title. The other rows use 20
        // or 5 pixels, or 0 for descriptions that belong to the row above them.
        constraints.insets = new Insets(30, 0, 0, 0);
        contentPanel.add(cq_SSL_Enabled, constraints);

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(checkBoxDetails, constraints);

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(20, 0, 0, 0);
        contentPanel.add(CQExternalHostSettingsLabel1, constraints);
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(20, 0, 0, 5);
        contentPanel.add(cq_Author_Server_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(CQExternalHostSettingsLabel2, constraints);

        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(CQExternalHostSettingsLabel3, constraints);
        constraints.gridx = 1;
        constraints.gridy = 5;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 0, 0, 5);
        contentPanel.add(cq_Publish_Server_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(CQExternalHostSettingsLabel4, constraints);

        constraints.gridx = 0;
        constraints.gridy = 7;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(CQExternalHostSettingsLabel5, constraints);
        constraints.gridx = 1;
        constraints.gridy = 7;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 0, 0, 5);
        contentPanel.add(host_Cookie_Prefix_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 8;
        constraints.gridwidth = 3;
        // Only the final row gets weighty 1.0, so it takes all spare vertical space, and PAGE_END
        // pins the documentation link to the bottom of the form.
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets(0, 0, 0, 0);

        documentLabel = LabelFactory.create("<html><b>"
                + getString("doclink")
                + "<a href= \" http://docs.example/go/product_documentation \">"
                + getString("documentHyperlink") + "</a></html>", JLabel.LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // A JLabel renders the HTML anchor but does not react to clicks on it, so this mouse
        // listener opens the same address in the system browser through Desktop.
        documentLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(
                            new URI(
                                    "http://docs.example/go/product_documentation"));
                } catch (Exception e1) {
                }
            }
        });
        
        contentPanel.add(documentLabel, constraints);

        getLayoutHelper().completeLayout();
        logger.info("constructor end");
    }

    /**
     * <code>panelActivate</code> method is invoked when this panel gets
     * activated.
     */
    @Override
    public void panelActivate() {
        // displayPanel must run first because it sets showPanel and panelAlreadyVisited, which the
        // branches below read.
        displayPanel();
        if (showPanel) {
            logger.info("panelActivate method start");
            try {
                // The SSL checkbox is only ever selected here. A stored value that does not
                // contain "true" leaves the box in its current state.
                if (propertyValuesDataHandler.getValueForSectionAndCommonName(
                        "cqauthor", "cq_ssl_enabled", false).contains("true"))
                    cq_SSL_Enabled.setSelected(true);
                if (propertyValuesDataHandler.getValueForSectionAndCommonName(
                        "cqauthor", "CQ_AUTHOR_SERVER", false).length() <= 0)
                    cq_Author_Server_TB.setText("http://");
                else
                    cq_Author_Server_TB.setText(propertyValuesDataHandler
                            .getValueForSectionAndCommonName("cqauthor",
                                    "CQ_AUTHOR_SERVER", false));

                if (propertyValuesDataHandler.getValueForSectionAndCommonName(
                        "cqpub", "CQ_PUBLISH_SERVER", false).length() <= 0)
                    cq_Publish_Server_TB.setText("http://");
                else
                    cq_Publish_Server_TB.setText(propertyValuesDataHandler
                            .getValueForSectionAndCommonName("cqpub",
                                    "CQ_PUBLISH_SERVER", false));

                // An empty DB_PREFIX in the "cps" section falls back to "breez".
                if (propertyValuesDataHandler.getValueForSectionAndCommonName(
                        "cps", "DB_PREFIX", false).length() <= 0)
                    host_Cookie_Prefix_TB.setText("breez");
                else
                    host_Cookie_Prefix_TB.setText(propertyValuesDataHandler
                            .getValueForSectionAndCommonName("cps", "DB_PREFIX",
                                    false));
            } catch (Exception e) {
                // Any lookup failure is logged and rethrown as IzPackException, so the panel does
                // not open with partly filled fields.
                logger.error("Panelactivate threw exception-" + e.getMessage());
                throw new IzPackException("Panelactivate threw exception-"
                        + e.getMessage());
            }
            logger.info("panelActivate method end");

        } else if (panelAlreadyVisited) {
            parent.navigateNext();
        } else {
            parent.navigatePrevious();
        }

    }

    /**
     * Display panel.
     */
    private void displayPanel() {
        // The panel is shown only when three conditions hold: checkComponents returns true for the
        // install_cps, install_cqauthor and install_cqpub keys, the common INSTALLER_PROCESSING
        // value contains "true", and common uses_cq contains "true".
        logger.info("displayPanel method start" + panelAlreadyVisited);
        boolean returnedValue;
        returnedValue = false;
        try {
            if (propertyValuesDataHandler.checkComponents(
                    "install_cps", "install_cqauthor",
                    "install_cqpub")
                    && (propertyValuesDataHandler
                            .getValueForSectionAndCommonName(
                                    "common",
                                    "INSTALLER_PROCESSING", false)
                            .contains("true"))
                    && (propertyValuesDataHandler
                            .getValueForSectionAndCommonName("common",
                                    "uses_cq", false).contains("true"))) {
                returnedValue = true;
            }
        } catch (Exception e) {
            // A failed lookup is logged and not rethrown, so it leaves returnedValue false and the
            // panel is treated as hidden.
            logger.error("displayPanel threw exception" + e.getMessage(), e);
        }
        if (!(returnedValue)) {
            // The flag flips on every hidden activation, so consecutive skips alternate between
            // next and previous. A shown activation leaves the flag unchanged.
            panelAlreadyVisited = !(panelAlreadyVisited);
            showPanel = false;
        } else {
            showPanel = true;
        }
        logger.info("displayPanel method end");
    }

    /**
     * <code>isValidated</code> method is invoked when the user wants to
     * leave this panel.
     * 
     * @return boolean <code>false</code> if a required field is empty,
     *         <code>true</code> otherwise.
     */
    @Override
    public boolean isValidated() {
        // A hidden panel always validates, so it never blocks navigation.
        if (showPanel) {
            try {
                if (validateData()) {
                    logger.info("isValidated start");
                    // setDomainCookie must precede persistData, which removes an empty
                    // DOMAIN_COOKIE. If setDomainCookie throws, persistData is skipped, the
                    // exception is only logged, and the method still returns true.
                    setDomainCookie();
                    persistData();
                    logger.info("checkOSProperties called");
                } else
                    return false;
            } catch (Exception e) {
                logger.info("exception occurred--" + e.getMessage());
            }
            logger.info("isValidated end");
            return true;
        }
        return true;
    }

    /**
     * Validate data.
     *
     * @return true, if successful
     */
    private boolean validateData() {
        logger.info("validateData start");
        // The fields are checked in order: author, publish, prefix. Only the first empty field is
        // reported through validateRequiredField, and a value of only whitespace counts as empty
        // because of the trim().length() check.
        if (cq_Author_Server_TB == null
                || cq_Author_Server_TB.getText() == null
                || cq_Author_Server_TB.getText() == ""
                || cq_Author_Server_TB.getText().trim().length() == 0) {
            validateRequiredField(getString("ValuesRequired_Title"),
                    getString("CQ_AUTHOR_SERVER"));
            return false;
        } else if (cq_Publish_Server_TB == null
                || cq_Publish_Server_TB.getText() == null
                || cq_Publish_Server_TB.getText() == ""
                || cq_Publish_Server_TB.getText().trim().length() == 0) {
            validateRequiredField(getString("ValuesRequired_Title"),
                    getString("CQ_PUBLISH_SERVER"));
            return false;
        } else if (host_Cookie_Prefix_TB == null
                || host_Cookie_Prefix_TB.getText() == null
                || host_Cookie_Prefix_TB.getText() == ""
                || host_Cookie_Prefix_TB.getText().trim().length() == 0) {
            validateRequiredField(getString("ValuesRequired_Title"),
                    getString("DB_PREFIX"));
            return false;
        }
        logger.info("validateData end");
        return true;
    }

    /**
     * Sets the domain cookie.
     *
     * @throws Exception the exception
     */
    private void setDomainCookie() throws Exception {
        logger.info("setDomainCookie start");
        // l_domainCookie starts as "" and is built up by prepending labels. If nothing is shared,
        // it stays "" and is later deleted by persistData.
        String l_domainCookie = "";
        String l_connectURL = propertyValuesDataHandler
                .getValueForSectionAndCommonName("main",
                        "config-admin-host", false).trim();
        String l_CQpublishURL = cq_Publish_Server_TB.getText().trim();
        logger.info("Connect URL - " + l_connectURL);
        logger.info("CQ Publish URL - " + l_CQpublishURL);

        // With no config-admin-host, custom.ini under the common BACKUP_PATH is consulted. A
        // non-empty DOMAIN_COOKIE there is stored as-is and ends the method early. Otherwise its
        // ADMIN_HOST becomes the Connect host, or "" if the key is absent.
        if ("".equals(l_connectURL)) {
            File customFile = new File(
                    propertyValuesDataHandler
                            .getValueForSectionAndCommonName("common",
                                    "BACKUP_PATH", false), "custom.ini");
            InputStream is = null;
            if (customFile.exists()) {
                Properties newProps = new Properties();
                try {
                    URL newUrl = customFile.toURI().toURL();
                    is = newUrl.openStream();

                    newProps.load(is);
                } finally {
                    // The stream is closed in finally, so it is released even when Properties.load
                    // throws. The exception still propagates to isValidated.
                    IOUtil.quietClose(is);
                }

                l_domainCookie = (String) newProps.get("DOMAIN_COOKIE");
                if (l_domainCookie == null) {
                    l_domainCookie = "";
                }
                if (!"".equals(l_domainCookie)) {
                    propertyValuesDataHandler.setValue("cps", "DOMAIN_COOKIE",
                            l_domainCookie);
                    return;
                }

                l_connectURL = (String) newProps.get("ADMIN_HOST");
                if (l_connectURL == null) {
                    l_connectURL = "";
                }
                logger.info("Connect URL - " + l_connectURL);
            } else {
                logger.info("Custom.ini not found at - "
                        + customFile.getAbsolutePath());
            }

        }
        l_connectURL = l_connectURL.split("://").length > 1 ? l_connectURL
                .split("://")[1] : l_connectURL;
        l_CQpublishURL = l_CQpublishURL.split("://").length > 1 ? l_CQpublishURL
                .split("://")[1] : l_CQpublishURL;
        l_connectURL = l_connectURL.split(":")[0];
        l_CQpublishURL = l_CQpublishURL.split(":")[0];

        // When the two hosts are equal, ignoring case, the full host becomes the cookie domain
        // with no leading dot. Otherwise only their common trailing labels are used.
        if (!l_connectURL.equalsIgnoreCase(l_CQpublishURL)) {
            String[] l_connectURLparts = l_connectURL.split("\\.");
            String[] l_CQpubURLparts = l_CQpublishURL.split("\\.");
            // size is the label count of the shorter host, so the reverse indexing in the loop
            // cannot go below index 0.
            int size = l_connectURLparts.length;
            if (l_CQpubURLparts.length < size) {
                size = l_CQpubURLparts.length;
            }
            // Build the domain suffix shared by both hosts, e.g. ".example.com"
            for (int i = 1; (i <= size)
                    && (l_CQpubURLparts[l_CQpubURLparts.length - i])
                            .equalsIgnoreCase(l_connectURLparts[l_connectURLparts.length
                                    - i]); i++) {
                // Trace for "meet.corp.example.org" and "cms.example.org": size is 3. At i=1,
                // "org" matches and the cookie is ".org". At i=2, "example" matches and it becomes
                // ".example.org". At i=3, "corp" differs from "cms", so the loop stops with
                // ".example.org".
                l_domainCookie = "."
                        + l_connectURLparts[l_connectURLparts.length - i]
                        + l_domainCookie;
            }
        } else {
            l_domainCookie = l_connectURL;
        }
        logger.info("Setting domain cookie = [" + l_domainCookie + "]");
        propertyValuesDataHandler.setValue("cps", "DOMAIN_COOKIE",
                l_domainCookie);
        logger.info("setDomainCookie end");
    }

    /**
     * Persist data.
     */
    private void persistData() {
        logger.info("persistData start");
        try {
            // An empty DOMAIN_COOKIE, for example when the hosts share no trailing label, is
            // removed rather than stored as an empty key.
            if (propertyValuesDataHandler.getValueForSectionAndCommonName(
                    "cps", "DOMAIN_COOKIE", false).length() <= 0)
                propertyValuesDataHandler.deleteKey("cps", "DOMAIN_COOKIE");

            // The checkbox is stored as the string "true" or "false", which panelActivate later
            // reads back with contains("true"). The text fields are saved untrimmed, exactly as
            // entered.
            propertyValuesDataHandler.setValue("cqauthor", "cq_ssl_enabled",
                    String.valueOf(cq_SSL_Enabled.isSelected()));
            propertyValuesDataHandler.setValue("cqauthor", "CQ_AUTHOR_SERVER",
                    cq_Author_Server_TB.getText());
            propertyValuesDataHandler.setValue("cqpub", "CQ_PUBLISH_SERVER",
                    cq_Publish_Server_TB.getText());
            propertyValuesDataHandler.setValue("cps", "DB_PREFIX",
                    host_Cookie_Prefix_TB.getText());
        } catch (Exception e) {
            // Failures are only printed to the console. isValidated still returns true, so
            // navigation continues even if some values were not written.
            e.printStackTrace();
        }
        logger.info("persistData end");
    }
}
