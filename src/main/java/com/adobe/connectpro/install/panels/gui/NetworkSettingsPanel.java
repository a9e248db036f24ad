/*
 * Swing installer page, built on IzPack's panel API, that collects an account name, a host name
 * and a single-or-cluster choice and keeps them in a PropertyValuesDataHandler keyed by section
 * and name. The constructor lays the widgets out on a three-column GridBagLayout to the right of a
 * left panel and a vertical separator. On activation, displayPanel first decides from stored
 * values whether the page applies; if it does, panelActivate fills the fields from stored values
 * or the local host name, otherwise it moves the wizard on or back. When the user leaves,
 * isValidated checks the fields, then persistData writes the host under several keys and builds a
 * connect URL from it.
 */
package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.GuiId;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Registered as the ActionListener of both radio buttons, but the radio state is read from single
 * only when persistData runs, not on each click.
 */
public class NetworkSettingsPanel extends BasePanel implements ActionListener {
    private static final long serialVersionUID = 1704808008117274232L;

    private static final transient Logger logger = Logger.getLogger(NetworkSettingsPanel.class.getName());

    /**
     * Shared store used by every lifecycle method here; reads pass a section, a name and false,
     * writes pass a section, a name and a string value.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    /**
     * Result of the most recent displayPanel call; panelActivate and isValidated both branch on
     * it, so displayPanel must run before either is relied on.
     */
    boolean showPanel = false;

    /**
     * Flipped by displayPanel each time the page is found not to apply, so skips alternate
     * direction: from false the first skip sets true and goes next, a later skip sets false and
     * goes previous.
     */
    boolean panelAlreadyVisited = false;

    protected JPanel titlePanelsContainer;

    protected JTextField accountName_TB = null;

    protected JTextField adobe_Connect_Host_TB = null;

    protected JRadioButton single;

    protected JRadioButton cluster;

    protected JLabel documentLabel;

    public NetworkSettingsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
                                Resources resources, Log log) throws Exception {
        super(panel, parent, installData, resources, new IzPanelLayout(log));

        logger.info("constructor start");

        // Replaces the layout given to the superclass so the page can be split into west, center
        // and east regions.
        setLayout(new BorderLayout());

        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, BorderLayout.WEST);

        JPanel contentPanel = new JPanel();
        // BorderLayout gives an EAST component its preferred width and stretches its height, so
        // 600 fixes the width of the form column.
        contentPanel.setPreferredSize(new Dimension(600, 100));

        add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
        add(contentPanel, BorderLayout.EAST);

        // set bag layout ...
        contentPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // Wrapping text as html1 + 450 + html2 + text gives "<html><body style='width: 450px'>"
        // plus the text, which makes the JLabel wrap long resource strings at that width instead
        // of widening the page.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";

        JLabel networkSettingsPanelLabel1 = LabelFactory.create(html1 + 450 + html2 + getString("networkSettingsPanel.Label2"),
                JLabel.LEADING);
        // Reuses the label's current point size, so the bold heading and the link at the bottom
        // match the size of the other labels.
        Font boldFont = new Font("", Font.BOLD, networkSettingsPanelLabel1.getFont().getSize());

        networkSettingsPanelLabel1.setFont(boldFont);

        // The trailing asterisk marks a field that validateData requires to be non-blank.
        JLabel networkSettingsPanelLabel2 = LabelFactory.create(getString("networkSettingsPanel.Label3") + "*",
                JLabel.LEADING);
        accountName_TB = new JTextField(20);
        JLabel networkSettingsPanelLabel3 = LabelFactory.create(html1 + 450 + html2 + getString("networkSettingsPanel.Label4"),
                getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

        JLabel networkSettingsPanelLabel4 = LabelFactory.create(getString("networkSettingsPanel.Label5") + "*",
                JLabel.LEADING);
        adobe_Connect_Host_TB = new JTextField(20);
        JLabel networkSettingsPanelLabel5 = LabelFactory.create(html1 + 450 + html2 + getString("networkSettingsPanel.Label6"),
                getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

        JLabel networkSettingsPanelLabel6 = LabelFactory.create(getString("networkSettingsPanel.Label7"), JLabel.LEADING);
        JLabel networkSettingsPanelLabel7 = LabelFactory.create(html1 + 450 + html2 + getString("networkSettingsPanel.Label9"),
                getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);
        // The group makes the two buttons mutually exclusive; single starts selected, so
        // cluster_selected is saved as "false" unless cluster is picked by the user or restored in
        // panelActivate.
        ButtonGroup group = new ButtonGroup();
        single = new JRadioButton(getString("networkSettingsPanel.single"), true);
        single.setName(GuiId.LICENCE_YES_RADIO.id);
        single.setHorizontalAlignment(SwingConstants.LEFT);
        single.setVerticalAlignment(SwingConstants.BOTTOM);
        single.setOpaque(false);
        single.addActionListener(this);
        group.add(single);
        cluster = new JRadioButton(getString("networkSettingsPanel.cluster"), false);
        cluster.setName(GuiId.LICENCE_NO_RADIO.id);
        cluster.setHorizontalAlignment(SwingConstants.LEFT);
        cluster.setVerticalAlignment(SwingConstants.BOTTOM);
        cluster.setOpaque(false);
        cluster.addActionListener(this);
        group.add(cluster);


        setInitialFocus(single);

//		area bag positioning for lbl
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // One constraints object is reused for every add; GridBagLayout copies it on each add, but
        // fields not set again, such as weightx and anchor, carry over to every later component.
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Rows use three columns: column 0 holds the captions, while text fields span columns 1
        // and 2 and the two radio buttons take one each; headings and info labels span all three.
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(networkSettingsPanelLabel1, constraints);


        //area bag positioning for lbl
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        // The top inset of 30 separates the first input row from the bold heading; later rows use
        // 10 above inputs and 5 above their info text.
        constraints.insets = new Insets(30, 0, 0, 0);
        contentPanel.add(networkSettingsPanelLabel2, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        // The right inset of 5 keeps the text field's edge off the panel border.
        constraints.insets = new Insets(30, 0, 0, 5);
        contentPanel.add(accountName_TB, constraints);

        //area bag positioning for lbl
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(networkSettingsPanelLabel3, constraints);

        //area bag positioning for lbl
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(networkSettingsPanelLabel4, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(adobe_Connect_Host_TB, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(networkSettingsPanelLabel5, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(networkSettingsPanelLabel6, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        single.setAlignmentX(SwingConstants.RIGHT);
        contentPanel.add(single, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 2;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        cluster.setAlignmentX(SwingConstants.LEFT);
        contentPanel.add(cluster, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        // Only this last row has a non-zero weighty, so all spare vertical space goes to row 6 and
        // PAGE_END pins the documentation link to the bottom of the form.
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 0, 0, 0);
        // The label only shows the anchor as styled text; clicks are handled by the mouse listener
        // below, which opens the same address.
        documentLabel = LabelFactory.create(
                "<html><b>" + getString("doclink") + "<a href= \" http://www.adobe.com/go/breeze_documentation_en \">" + getString("documentHyperlink") + "</a></html>", JLabel.LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        documentLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // If the desktop cannot open a browser, the exception is caught and the click
                    // has no effect.
                    Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
                } catch (Exception e1) {
                }
            }
        });

        documentLabel.setFont(boldFont);
        contentPanel.add(documentLabel, constraints);

        getLayoutHelper().completeLayout();
        logger.info("constructor end");
    }

    @Override
    public void panelActivate() {
        // Must run first because it sets showPanel and may flip panelAlreadyVisited, which both
        // branches below read.
        displayPanel();
        if (showPanel) {
            logger.info("panelActivate method start");
            try {
                // Records in the common section that this page has been shown.
                propertyValuesDataHandler.setValue("common", "alreadyVisited_NetworkSettingsPanel", "true");
                String externalName = propertyValuesDataHandler.getValueForSectionAndCommonName("main", "account-name", false);
                String adminHost = propertyValuesDataHandler.getValueForSectionAndCommonName("main", "config-admin-host", false);
                accountName_TB.setText(externalName);
                adobe_Connect_Host_TB.setText(adminHost);
                String host = null;
                try {

                    // The canonical name may be fully qualified; it is cut to its first label
                    // below.
                    host = InetAddress.getLocalHost().getCanonicalHostName();
                } catch (UnknownHostException e) {
                    logger.error("PanelActivate method threw exception" + e.getMessage());
                }
                {
                    // Keeps the text before the first dot, for example "srv01.corp.local" becomes
                    // "srv01"; the check is > 0 so a name starting with a dot is left as is.
                    if (host != null && host.indexOf('.') > 0) host = host.substring(0, host.indexOf('.'));
                    // The local name is only a default: a stored, non-blank config-admin-host set
                    // above wins.
                    if (host != null && (adminHost == null || adminHost.trim().length() == 0))
                        adobe_Connect_Host_TB.setText(host);
                    // Only isClusterFromDB and isHosted decide whether to skip ahead below.
                    boolean isClusterFromDB = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "is_cluster_from_db",
                            false)) ? true : false;

                    boolean isHosted = "hosted".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                            "CONNECT_INSTALL_TYPE", false)) ? true : false;

                    boolean usesCq = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                            "uses_cq", false)) ? true : false;

                    boolean cqAvail = (("true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqauthor",
                            false)) || "true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                            "install_cqpub", false))) ? true : false);

                    boolean dmlMode = "true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps",
                            false)) ? true : false;
                    // Restores an earlier cluster choice saved by persistData as the string
                    // "true".
                    if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cluster_selected", false).contains("true")) {
                        cluster.setSelected(true);
                    }

                    // For cluster-from-database or hosted installs, the fields are filled and the
                    // wizard moves straight on.
                    if (isClusterFromDB || isHosted) {
                        logger.info("NetworkSettingsPanel : Either isClusterFromDB  or isHosted");
                        parent.navigateNext();
                    }
                }
            } catch (Exception e) {
                // Any failure while reading or writing stored values ends activation with an
                // IzPackException carrying the message.
                logger.error("threw exception-" + e.getMessage());
                throw new IzPackException("threw exception-" + e.getMessage());
            }
            logger.info("panelActivate end");
        } else {
            // Uses the value displayPanel just flipped: true sends the user forward, false sends
            // them back, so the page is passed in the direction of travel.
            if (panelAlreadyVisited) parent.navigateNext();
            else parent.navigatePrevious();
        }
    }

    /**
     * This decides whether this panel should be displayed or not.
     */

    private void displayPanel() {
        logger.info("displayPanel method start" + panelAlreadyVisited);
        boolean returnedValue = false;
        try {

            // The page applies only when all three hold: the install_cps component is selected,
            // INSTALLER_PROCESSING contains "true" and the cps upgrade_required value contains
            // "false".
            if (propertyValuesDataHandler.checkComponents("install_cps")
                    && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")
                    && propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false).contains("false")) {
                returnedValue = true;
            }
        } catch (Exception e) {
            logger.error("displayPanel threw exception" + e.getMessage(), e);
        }
        if (!returnedValue) {
            panelAlreadyVisited = !panelAlreadyVisited;
            showPanel = false;
        } else showPanel = true;
        logger.info("displayPanel method end");
    }

    @Override
    public boolean isValidated() {
        // A hidden page reports valid so navigation past it is never blocked here.
        if (showPanel) {
            logger.info("isValidated start");
            try {

                // Throws if its lookups fail, which sends control to the catch below.
                compareVariablesRule();

                if (!validateData()) {
                    return false;
                } else {
                    // Values are written only after both required fields and the host format pass.
                    persistData();
                    return true;
                }
            } catch (Exception e) {
                // On an exception the page still returns true below, so navigation goes on without
                // persisting.
                logger.error("isValidated threw exception-" + e.getMessage());
                logger.info("isValidated end");
            }
            return true;
        } else {
            return true;
        }
    }

    public void compareVariablesRule() throws Exception {
        logger.info("compareVariablesRule constructor start");
        try {

            if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains("true")
                    && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")) {
            }
        } catch (Exception e) {
            // Wraps any lookup failure in a checked Exception so isValidated can catch it.
            e.printStackTrace();
            logger.error("compareVariablesRule threw exception -" + e.getMessage());
            throw new Exception("compareVariablesRule threw exception -" + e.getMessage());
        }

        logger.info("compareVariablesRule constructor end");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    protected void persistData() {
        logger.info("persistData method start");
        try {

            // The same host text is written under three keys in the main and cps sections, so they
            // always match after this call.
            String host = adobe_Connect_Host_TB.getText();
            propertyValuesDataHandler.setValue("main", "external_host", host);
            propertyValuesDataHandler.setValue("main", "config-admin-host", host);
            propertyValuesDataHandler.setValue("cps", "connect-admin-host", host);
            propertyValuesDataHandler.setValue("main", "account-name", accountName_TB.getText());
            if (single != null) {
                logger.info("Single is Selected ");
                // Stores the inverse of single: with single selected, cluster_selected becomes
                // "false".
                propertyValuesDataHandler.setValue("common", "cluster_selected", String.valueOf(!single.isSelected()));
            }
            String url = "http://" + host;
            propertyValuesDataHandler.setValue("common", "connect_url", url);

        } catch (Exception e) {
            logger.error("threw exception-" + e.getMessage());
            // A failed write aborts validation with an IzPackException instead of returning false.
            throw new IzPackException("threw exception-" + e.getMessage());
        }
        logger.info("persistData method end");
    }

   
    private boolean isHostValid() {
        logger.info("isHostValid method start");
        String host = adobe_Connect_Host_TB.getText();

        if (host.toLowerCase().indexOf("http://") != -1) {

            host = host.replace("http://", "");
            emitError(getString("NetworkSettings_InvalidHostTitle"), getString("NetworkSettings_InvalidHostMessage"));
            return false;

        }
        // Also catches the scheme without slashes, for example "http:srv01".
        if (host.toLowerCase().indexOf("http:") != -1) {
            emitError(getString("NetworkSettings_InvalidHostTitle"), getString("NetworkSettings_InvalidHostMessage"));
            return false;
        }
       
        logger.info("isHostValid method start");
        return true;
    }

    protected boolean validateData() {
        // Fields are checked in order, account name then host, and only the first missing one is
        // reported; whitespace-only text counts as missing because of the trim.
        if (accountName_TB == null || accountName_TB.getText() == null || accountName_TB.getText() == ""
                || accountName_TB.getText().trim().length() == 0) {
            validateRequiredField(getString("ValuesRequired_Title"), getString("networkSettingsPanel.Label3"));
            return false;
        } else if (adobe_Connect_Host_TB == null || adobe_Connect_Host_TB.getText() == null
                || adobe_Connect_Host_TB.getText() == "" || adobe_Connect_Host_TB.getText().trim().length() == 0) {
            validateRequiredField(getString("ValuesRequired_Title"), getString("networkSettingsPanel.Label5"));
            return false;
        } else {
            // Reached only when both fields are non-blank; the host format check decides the
            // result.
            return isHostValid();
        }
    }
}
