/*
 * Builds and runs an IzPack installer panel that collects settings for a telephony conferencing
 * adaptor: four required connection values, a toll-free country code, and a group of dial-out
 * feature flags. The constructor lays out a scrolling form to the right of the base panel's left
 * panel. On each activation, panelActivate uses displayPanel to decide whether the panel applies,
 * then either fills the widgets from stored values or skips forward or back. When the user leaves,
 * isValidated either deletes the adaptor's keys or checks the required fields and writes every key
 * through persistData.
 */
package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * 
 * The Class TeleIntercallAdaptorPanel handles UI required for capturing details related to
 * configuration of Intercall adaptor manually through installer UI
 */
public class TeleIntercallAdaptorPanel extends BasePanel implements ActionListener {
    private static final long serialVersionUID = -2866143814641754003L;
    private static final Logger logger = Logger.getLogger(TeleIntercallAdaptorPanel.class.getName());

    /**
     * The one store that this class reads, writes and deletes through. Every call passes the same
     * section string, so a key spelled differently in panelActivate, persistData,
     * removePersistedData or actionPerformed would not be found by the others.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    /**
     * Set by displayPanel on every activation. When it is false, panelActivate navigates away at
     * once and isValidated accepts without reading or writing anything.
     */
    boolean showPanel = false;
    /**
     * Flipped by displayPanel each time the panel turns out not to apply. panelActivate uses the
     * alternating value to choose a direction. The first skip sees true and moves forward; the
     * next skip, reached by coming back, sees false and moves backward.
     */
    boolean panelAlreadyVisited = false;

    /**
     * If this is selected when validation runs, the required fields are not checked and the
     * adaptor keys are deleted instead of written.
     */
    protected JCheckBox installButDoNotConfigureCheckBox;
    /**
     * Master dial-out switch. Toggling it forces the three per-role boxes below to the same
     * selected and enabled state, and it writes all four stored flags at once in actionPerformed.
     */
    protected JCheckBox enableDialOutCheckBox;
    protected JCheckBox enableDialOutForHostCheckBox;
    protected JCheckBox enableDialOutForPresenterCheckBox;
    protected JCheckBox enableDialOutForParticipantCheckBox;
    protected JCheckBox enableCallMeDialogCheckBox;
    /**
     * The four required text fields. validateData checks them in this order (host, auth host,
     * callback URL, token) and rejects the first one that is blank or whitespace only.
     */
    protected JTextField host_TB;
    protected JTextField auth_Host_TB;
    protected JTextField callBack_URL_TB;
    protected JTextField token_TB;

    /**
     * Holds the entries of countryCode in array order.
     */
    protected JComboBox<String> country_code_List;
    /**
     * The order matters. The constructor and panelActivate both fall back to index 1, which is
     * "US", and panelActivate's substring search picks the first code in this order that the
     * stored value contains. Reordering the array changes both.
     */
    String[] countryCode = { "UK", "US", "AT", "AU", "BE", "CH", "CN", "DE", "ES", "FR", "IE", "IN", "IT", "JP", "RU" };

    /**
     * The only label kept as a field. It carries a mouse listener that opens the documentation
     * page in the system browser.
     */
    protected JLabel documentLabel;

    /**
     * This method sets up the Intercall Adaptor configuration UI
     * 
     * @param panel Panel Object
     * @param parent InstallerFrame Object
     * @param pretoolsData GUI Install Data Object
     * @param resource object for image icon
     * @param clientLog Log Object
     * @throws Exception
     */
    public TeleIntercallAdaptorPanel(Panel panel, InstallerFrame parent, GUIInstallData pretoolsData,
            Resources resource, Log clientLog) throws Exception {
        // The superclass receives an IzPanelLayout, but the next lines replace the panel's layout
        // with a BorderLayout. The layout helper is still completed once every component has been
        // added.
        super(panel, parent, pretoolsData, resource, new IzPanelLayout(clientLog));

        logger.info("mailsettingspanel constructor method start");
        // Three regions: west holds the shared left panel from BasePanel, center holds a vertical
        // separator, and east holds the scrolling form.
        setLayout(new BorderLayout());

        // create and add the leftpanel created from BasePanel to Base Panel
        JPanel leftPanel = this.createLeftPanel(panel);
        add(leftPanel, BorderLayout.WEST);

        // create and add the right panel to the BasePanel
        JPanel rightPanel = new JPanel();
        // Every form widget goes into this grid. A single GridBagConstraints object is reused for
        // all of them, so fill, weightx and the other settings carry into each later add until
        // they are reassigned.
        rightPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridConst = new GridBagConstraints();

        // The form scrolls vertically only, since horizontal scrolling is switched off below. Long
        // text must therefore wrap, which the fixed-width HTML labels provide.
        JScrollPane scrollPanel = new JScrollPane(rightPanel); // scroll bar JPanel
        rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        scrollPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        scrollPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.add(scrollPanel, BorderLayout.EAST); // adds the scrolled right panel to the basepanel
        // A preferred width of 600 sets how much room the east region claims. BorderLayout
        // stretches an east component to the container's height, so the small preferred height is
        // overridden and the scroll pane handles any overflow.
        scrollPanel.setPreferredSize(new Dimension(600, 100));
        final int horizontal = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
        scrollPanel.setHorizontalScrollBarPolicy(horizontal);

        JSeparator centerSeparator =
                new javax.swing.JSeparator(javax.swing.SwingConstants.VERTICAL);

        this.add(centerSeparator, BorderLayout.CENTER);

        // A JLabel whose text is an HTML body with a fixed pixel width wraps its text to that
        // width. htm1 + "420" + htm2 gives labels that wrap at 420 pixels, inside the 600-wide
        // scroll pane.
        String htm1 = "<html><body style='width: ";
        String htm2 = "px'>";

        JLabel installPanel_Label1 =
                LabelFactory.create(htm1 + "420" + htm2 + this.getString("IntercallPanel.Label1"),
                        JLabel.LEADING);
        // An empty family name keeps the default font family. Only the weight changes, and the
        // label's own point size is preserved.
        Font boldFont = new Font("", Font.BOLD, installPanel_Label1.getFont().getSize());
        installPanel_Label1.setFont(boldFont);

        JLabel installPanel_Label2 =
                LabelFactory.create(htm1 + "420" + htm2 + this.getString("IntercallPanel.Label2"),
                        JLabel.LEADING);
        installButDoNotConfigureCheckBox =
                new JCheckBox(this.getString("IntercallPanel.installButDoNotConfigure"));

        JLabel dialOutCapabilities = LabelFactory.create(getString("Dialout.capabilities"), JLabel.LEADING);
        enableDialOutCheckBox = new JCheckBox(getString("Dialout.enableDialOut"));
        // Only the master box and the three per-role boxes get this listener. The call-me dialog
        // box and the skip box are read only when validation runs.
        enableDialOutCheckBox.addActionListener(this);

        enableDialOutForHostCheckBox = new JCheckBox(getString("Dialout.enableDialOutForHost"));
        enableDialOutForPresenterCheckBox = new JCheckBox(getString("Dialout.enableDialOutForPresenter"));
        enableDialOutForParticipantCheckBox = new JCheckBox(getString("Dialout.enableDialOutForParticipant"));
        enableDialOutForHostCheckBox.addActionListener(this);
        enableDialOutForPresenterCheckBox.addActionListener(this);
        enableDialOutForParticipantCheckBox.addActionListener(this);

        enableCallMeDialogCheckBox = new JCheckBox(getString("Dialout.enableCallMeDialog"));

        // Description rows pair wrapped text with the shared info icon loaded from the installer
        // resources.
        JLabel dialOutCapabilitiesDescription =
                LabelFactory.create(
                        htm1 + "420" + htm2 + getString("Dialout.description"),
                        getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

        JLabel installPanel_Label3 =
                LabelFactory.create(this.getString("IntercallPanel.Label3"), JLabel.LEADING);

        // The trailing asterisk marks the four fields that validateData requires. The country code
        // has no asterisk because the combo box always holds a selection.
        JLabel hostName = LabelFactory.create(this.getString("INTERCALL_CCAPI_HOST") + "*", JLabel.LEADING);
        host_TB = new JTextField(20);
        JLabel hostNameDescription =
                LabelFactory.create(this.getString("INTERCALL_CCAPI_HOST.description"),
                        getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

        JLabel auth_Host = LabelFactory.create(this.getString("INTERCALL_CCAPI_AUTH_HOST") + "*",
                JLabel.LEADING);
        auth_Host_TB = new JTextField(20);
        JLabel auth_HostDescription =
                LabelFactory.create(this.getString("INTERCALL_CCAPI_AUTH_HOST.description"),
                        getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

        JLabel callBack_URL = LabelFactory.create(this.getString("INTERCALL_CLIENT_CALLBACK_URL") + "*",
                JLabel.LEADING);
        callBack_URL_TB = new JTextField(20);
        JLabel callBack_URLDescription =
                LabelFactory.create(
                        htm1 + "420" + htm2 + this.getString("INTERCALL_CLIENT_CALLBACK_URL.description"),
                        getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);

        JLabel token = LabelFactory.create(this.getString("INTERCALL_APP_TOKEN") + "*", JLabel.LEADING);
        token_TB = new JTextField(20);
        final JLabel tokenDescription =
                LabelFactory.create(this.getString("INTERCALL_APP_TOKEN.description"), getResources()
                        .getImageIcon("info.png", "info.png"), JLabel.LEADING);

        final JLabel tfCountryCode =
                LabelFactory.create(this.getString("INTERCALL_TOLL_FREE_COUNTRY_CODE"), JLabel.LEADING);
        // Index 1 is "US". panelActivate repeats this default when no stored code is found.
        country_code_List = new JComboBox<String>(countryCode);
        country_code_List.setSelectedIndex(1);
        final JLabel tfCountryCodeDescription = LabelFactory.create(
                this.getString("INTERCALL_TOLL_FREE_COUNTRY_CODE.description"), JLabel.LEADING);

        // Adding the InstallerPanel_Label1
        gridConst.fill = GridBagConstraints.HORIZONTAL;
        gridConst.gridx = 0;
        gridConst.gridy = 0;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(0, 0, 0, 0);

        rightPanel.add(installPanel_Label1, gridConst);

        // Adding the InstallerPanel_Label2
        gridConst.gridx = 0;
        gridConst.gridy = 1;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(5, 0, 0, 0);
        rightPanel.add(installPanel_Label2, gridConst);
        // Adding the install but do not configure check box
        gridConst.gridx = 0;
        gridConst.gridy = 2;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(5, 0, 0, 0);
        rightPanel.add(installButDoNotConfigureCheckBox, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 3;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(20, 0, 0, 0);
        boldFont = new Font("", Font.BOLD, dialOutCapabilities.getFont().getSize());
        dialOutCapabilities.setFont(boldFont);
        rightPanel.add(dialOutCapabilities, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 4;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        // All five feature boxes start selected, so a first visit with nothing stored shows every
        // feature on. panelActivate then overrides them from the store.
        enableDialOutCheckBox.setSelected(true);
        rightPanel.add(enableDialOutCheckBox, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 5;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        enableDialOutForHostCheckBox.setSelected(true);
        rightPanel.add(enableDialOutForHostCheckBox, gridConst);
        
        gridConst.gridx = 0;
        gridConst.gridy = 6;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        enableDialOutForPresenterCheckBox.setSelected(true);
        rightPanel.add(enableDialOutForPresenterCheckBox, gridConst);
        
        gridConst.gridx = 0;
        gridConst.gridy = 7;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        enableDialOutForParticipantCheckBox.setSelected(true);
        rightPanel.add(enableDialOutForParticipantCheckBox, gridConst);
        
        gridConst.gridx = 0;
        gridConst.gridy = 8;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        enableCallMeDialogCheckBox.setSelected(true);
        rightPanel.add(enableCallMeDialogCheckBox, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 9;
        gridConst.gridwidth = 3;
        gridConst.insets = new Insets(0, 0, 0, 0);
        rightPanel.add(dialOutCapabilitiesDescription, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 10;
        gridConst.gridwidth = 3;
        // Only this row sets weightx to 3.0. The next row resets it to 1.0, and the description
        // row above still used the 1.0 carried over from row 8.
        gridConst.weightx = 3.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        boldFont = new Font("", Font.BOLD, installPanel_Label3.getFont().getSize());
        installPanel_Label3.setFont(boldFont);
        rightPanel.add(installPanel_Label3, gridConst);

        // Field rows put the label in column 0 with width 1 and the input in columns 1 and 2 with
        // width 2, pushed right by a 120-pixel left inset. A full-width description row follows
        // each one.
        gridConst.gridx = 0;
        gridConst.gridy = 11;
        gridConst.gridwidth = 1;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(5, 0, 0, 0);
        rightPanel.add(hostName, gridConst);

        gridConst.gridx = 1;
        gridConst.gridy = 11;
        gridConst.gridwidth = 2;
        gridConst.insets = new Insets(5, 120, 0, 0);
        rightPanel.add(host_TB, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 12;
        gridConst.gridwidth = 3;
        gridConst.insets = new Insets(0, 0, 0, 0);
        rightPanel.add(hostNameDescription, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 13;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        rightPanel.add(auth_Host, gridConst);
        gridConst.gridx = 1;
        gridConst.gridy = 13;
        gridConst.gridwidth = 2;
        gridConst.insets = new Insets(10, 120, 0, 0);
        rightPanel.add(auth_Host_TB, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 14;
        gridConst.gridwidth = 3;
        gridConst.insets = new Insets(0, 0, 0, 0);
        rightPanel.add(auth_HostDescription, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 15;
        gridConst.gridwidth = 1;
        gridConst.insets = new Insets(10, 0, 0, 0);
        rightPanel.add(callBack_URL, gridConst);

        gridConst.gridx = 1;
        gridConst.gridy = 15;
        gridConst.gridwidth = 2;
        gridConst.insets = new Insets(10, 120, 0, 0);
        rightPanel.add(callBack_URL_TB, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 16;
        gridConst.gridwidth = 3;
        gridConst.insets = new Insets(0, 0, 0, 0);
        rightPanel.add(callBack_URLDescription, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 17;
        gridConst.gridwidth = 1;
        gridConst.insets = new Insets(10, 0, 0, 0);
        rightPanel.add(token, gridConst);

        gridConst.gridx = 1;
        gridConst.gridy = 17;
        gridConst.gridwidth = 2;
        gridConst.insets = new Insets(10, 120, 0, 0);
        rightPanel.add(token_TB, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 18;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(0, 0, 0, 0);
        rightPanel.add(tokenDescription, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 19;
        gridConst.gridwidth = 1;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(10, 0, 0, 0);
        rightPanel.add(tfCountryCode, gridConst);

        gridConst.gridx = 1;
        gridConst.gridy = 19;
        gridConst.gridwidth = 2;
        gridConst.insets = new Insets(10, 120, 0, 5);
        rightPanel.add(country_code_List, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 20;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(0, 0, 0, 0);
        rightPanel.add(tfCountryCodeDescription, gridConst);

        gridConst.gridx = 0;
        gridConst.gridy = 21;
        gridConst.gridwidth = 3;
        gridConst.weightx = 1.0f;
        gridConst.insets = new Insets(40, 0, 0, 0);
        // The anchor tag only styles the text, because a JLabel does not follow links. The mouse
        // listener below performs the navigation, and the hand cursor signals that the label is
        // clickable.
        documentLabel =
                LabelFactory.create(
                        "<html><b>" + getString("doclink") + "<a href= \" "
                                + "http://docs.example/help/guide" + " \">" + getString("documentHyperlink")
                                + "</a></html>", JLabel.LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        documentLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Desktop.getDesktop throws on platforms without desktop support, and browse
                    // can fail as well. Any such failure is logged and the click has no further
                    // effect.
                    Desktop.getDesktop().browse(
                            new URI("http://docs.example/help/guide"));
                } catch (Exception e1) {
                    logger.error("Document Label as hyperlink threw error");
                }
            }
        });

        rightPanel.add(documentLabel, gridConst);
        // Called only after the last component is in place, so the layout helper from the
        // superclass sees the finished panel.
        this.getLayoutHelper().completeLayout();
        logger.info("IntercallAdaptorpanel constructor method end");
    }

    /**
     * Method which will be called as soon as this panel gets activated. This method will call
     * displayPanel method to identify whether it should continue with showing this panel or not
     * based on installation steps defined. If panel needs to be shown then it code will proceed
     * further, else panel will not be shown.
     * 
     * It populates already saved values in the UI for respective field like check box details & text
     * field details.
     */
    @Override
    public void panelActivate() {
        // displayPanel must run first. It sets showPanel and may flip panelAlreadyVisited, and
        // both branches below depend on those values.
        displayPanel();
        if (showPanel) {
            logger.info("panelActivate method start");
            try {
                // The skip box is selected only when the stored value contains "true". The feature
                // boxes below are cleared only when theirs contains "false", so any other stored
                // text leaves a feature on. setSelected raises no ActionEvent, so restoring does
                // not trigger actionPerformed or its writes. An exception anywhere in this block
                // stops the remaining restores, leaving those widgets as they were.
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "Install_But_Do_Not_Configure", false).contains("true")) {
                    installButDoNotConfigureCheckBox.setSelected(true);
                } else {
                    installButDoNotConfigureCheckBox.setSelected(false);
                }
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall", "dial-out",
                        false).contains("false")) {
                    enableDialOutCheckBox.setSelected(false);
                } else {
                    enableDialOutCheckBox.setSelected(true);
                }
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall", "host", false)
                        .contains("false")) {
                    enableDialOutForHostCheckBox.setSelected(false);
                } else {
                    enableDialOutForHostCheckBox.setSelected(true);
                }
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall", "presenter",
                        false).contains("false")) {
                    enableDialOutForPresenterCheckBox.setSelected(false);
                } else {
                    enableDialOutForPresenterCheckBox.setSelected(true);
                }
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall", "participant",
                        false).contains("false")) {
                    enableDialOutForParticipantCheckBox.setSelected(false);
                } else {
                    enableDialOutForParticipantCheckBox.setSelected(true);
                }
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "auto-call-me-dialog", false).contains("false")) {
                    enableCallMeDialogCheckBox.setSelected(false);
                } else {
                    enableCallMeDialogCheckBox.setSelected(true);
                }
                // The text fields take the stored text as it is, with no fallback, so an empty
                // stored value shows an empty field that validateData will reject.
                host_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "INTERCALL_CCAPI_HOST", false));
                auth_Host_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "INTERCALL_CCAPI_AUTH_HOST", false));
                // The callback URL alone gets a template with a placeholder host when nothing is
                // stored. The template is not blank, so it passes validateData unless the user
                // clears it.
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "INTERCALL_CLIENT_CALLBACK_URL", false) != null
                        && !"".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                                "INTERCALL_CLIENT_CALLBACK_URL", false))) {
                    callBack_URL_TB
                            .setText(propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                                    "INTERCALL_CLIENT_CALLBACK_URL", false));
                } else {
                    callBack_URL_TB
                            .setText("http://[external-hostname]:9080/servlet/intercall/CCAPICallbackSOAP");
                }
                token_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "INTERCALL_APP_TOKEN", false));
                // Each listed code is tested as a substring of the stored value in array order,
                // and the first match wins. A stored "IN" selects index 11 and a stored "US"
                // selects index 1. When nothing matches, the current selection is kept.
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                        "INTERCALL_TOLL_FREE_COUNTRY_CODE", false) != "") {
                    for (int i = 0; i < this.countryCode.length; i++) {
                        if (propertyValuesDataHandler.getValueForSectionAndCommonName("intercall",
                                "INTERCALL_TOLL_FREE_COUNTRY_CODE", false).contains(countryCode[i])) {
                            country_code_List.setSelectedIndex(i);
                            break;
                        }
                    }
                } else {
                    country_code_List.setSelectedIndex(1);
                }
            } catch (Exception exception) {
                logger.error("panelActivate threw exception" + exception.getMessage(), exception);
            }

            logger.info("panelActivate method end");
        } else {
            // Reached only when displayPanel found the panel not applicable. Because displayPanel
            // flips panelAlreadyVisited on each such call, the user passes over this panel in the
            // direction they were already moving.
            if (this.panelAlreadyVisited == true) {
                // go to next panel if this panel is marked as already visited
                parent.navigateNext();
            } else {
                // otherwise go back to the previous panel
                parent.navigatePrevious();
            }
        }
    }

    /**
     * This method checks whether the panels need to be shown as part of Installation
     */
    private void displayPanel() {
        // The panel applies only when both checks pass: checkComponents reports the adaptor
        // install, and the common section's processing value contains "true". Any exception counts
        // as not applicable.
        logger.info("displayPanel method start" + this.panelAlreadyVisited);

        boolean returnedValue = false;
        try {
            if (propertyValuesDataHandler.checkComponents("install_intercall")) {
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
                        "INSTALLER_PROCESSING", false).contains("true")) {
                    returnedValue = true;
                }
            }
        } catch (Exception e) {
            logger.error("displayPanel threw exception" + e.getMessage(), e);
        }

        // Flipping rather than setting the flag is what panelActivate relies on to choose a
        // direction. When the panel does apply, the flag is left unchanged.
        if (!returnedValue) {
            this.panelAlreadyVisited = !(this.panelAlreadyVisited);
            this.showPanel = false;
        } else {
            this.showPanel = true;
        }

        logger.info("displayPanel method end");
    }

    /*
     * This method gets called for validating the panel and capturing all the values
     * entered in different fields. (non-Javadoc)
     * 
     * @see com.adobe.connectpro.install.panels.gui.BasePanel#isValidated()
     */
    @Override
    public boolean isValidated() {
        // A skipped panel is always allowed to be left, and nothing is read or written.
        if (this.showPanel) {
            logger.info("isValidated method start");
            try {
                // Skip path: stores the flag as "true", then deletes the other adaptor keys. The
                // flag key is not in removePersistedData's list, so it stays. The required fields
                // are not checked on this path.
                if (installButDoNotConfigureCheckBox.isSelected()) {
                    propertyValuesDataHandler.setValue("intercall", "Install_But_Do_Not_Configure",
                            String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
                    this.removePersistedData();
                } else {
                    // persistData runs only when validateData passes. On failure the user stays on
                    // this panel, and validateData has already reported the blank field.
                    if (this.validateData()) {
                        this.persistData();
                        logger.info("isValidated method end");
                        return true;
                    } else {
                        logger.info("isValidated method end");
                        return false;
                    }
                }
            } catch (Exception e) {
                // Any exception on either path blocks navigation by returning false.
                e.printStackTrace();
                logger.error("isValidated threw exception -" + e.getMessage());
                logger.info("isValidated method end");
                return false;
            }
            // Reached only after the skip path completes without an exception.
            return true;
        } else {
            return true;
        }
    }

    /**
     * Method used to validate the data captured in specific UI fields are not empty before proceeding further
     * in installation
     * 
     * @return true - If all the values are filled in the UI fields as per our requirements <br>
     *         false - If any single field is empty
     */
    private boolean validateData() {
        // Fields are checked one at a time, and the method returns at the first blank one, so only
        // that field is reported. For example, with both host and token blank, only the host is
        // named. The user fixes fields one round at a time.
        logger.info("validateData method start");
        if (host_TB == null || host_TB.getText() == null || host_TB.getText() == ""
                || host_TB.getText().trim().length() == 0) {
            // show dialog box & return false
            this.validateRequiredField(this.getString("ValuesRequired_Title"),
                    getString("INTERCALL_CCAPI_HOST"));
            return false;
        } else if (auth_Host_TB == null || auth_Host_TB.getText() == null || auth_Host_TB.getText() == ""
                || auth_Host_TB.getText().trim().length() == 0) {
            // show dialog box & return false
            this.validateRequiredField(this.getString("ValuesRequired_Title"),
                    getString("INTERCALL_CCAPI_AUTH_HOST"));
            return false;
        } else if (callBack_URL_TB == null || callBack_URL_TB.getText() == null
                || callBack_URL_TB.getText() == "" || callBack_URL_TB.getText().trim().length() == 0) {
            // show dialog box & return false
            this.validateRequiredField(getString("ValuesRequired_Title"),
                    getString("INTERCALL_CLIENT_CALLBACK_URL"));
            return false;
        } else if (token_TB == null || token_TB.getText() == null || token_TB.getText() == ""
                || token_TB.getText().trim().length() == 0) {
            // show dialog box & return false
            this.validateRequiredField(this.getString("ValuesRequired_Title"),
                    getString("INTERCALL_APP_TOKEN"));
            return false;
        }
        logger.info("validateData method end");
        return true;
    }

    /**
     * Method used to persist the data captured in respective fields which will be further used for
     * installation
     */
    private void persistData() {
        // Writes the user's inputs plus a fixed set of feature flags and tuning values that the
        // form does not expose. Install_But_Do_Not_Configure is always written as "false" here,
        // because isValidated calls this method only when the skip box is clear. An exception
        // stops the remaining writes and is only logged, and isValidated returns true regardless.
        logger.info("persistData method start");
        try {
            // Enable adaptor
            propertyValuesDataHandler.setValue("intercall", "enable_adaptor", "true");
            propertyValuesDataHandler.setValue("intercall", "Install_But_Do_Not_Configure",
                    String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
            propertyValuesDataHandler.setValue("intercall", "dial-out",
                    String.valueOf(enableDialOutCheckBox.isSelected()));
            propertyValuesDataHandler.setValue("intercall", "host",
                    String.valueOf(enableDialOutForHostCheckBox.isSelected()));
            propertyValuesDataHandler.setValue("intercall", "presenter",
                    String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
            propertyValuesDataHandler.setValue("intercall", "participant",
                    String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
            propertyValuesDataHandler.setValue("intercall", "auto-call-me-dialog",
                    String.valueOf(enableCallMeDialogCheckBox.isSelected()));
            // These flags have no widget on the form, so every configured install receives the
            // same values. removePersistedData lists each of them, so any key added here stays
            // behind on the skip path unless it is also added there.
            propertyValuesDataHandler.setValue("intercall", "dial-out-by-user", "false");
            propertyValuesDataHandler.setValue("intercall", "mute-all", "true");
            propertyValuesDataHandler.setValue("intercall", "web-audio-breakouts", "true");
            propertyValuesDataHandler.setValue("intercall", "hang-up", "true");
            propertyValuesDataHandler.setValue("intercall", "hold-user", "false");
            propertyValuesDataHandler.setValue("intercall", "volume-control", "false");
            propertyValuesDataHandler.setValue("intercall", "call-selected-user", "true");
            propertyValuesDataHandler.setValue("intercall", "token-merge", "true");
            // Field text is stored exactly as entered, without trimming. validateData only checked
            // that the trimmed text is not empty.
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_CCAPI_HOST", host_TB.getText());
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_CCAPI_AUTH_HOST",
                    auth_Host_TB.getText());
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_CLIENT_CALLBACK_URL",
                    callBack_URL_TB.getText());
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_APP_TOKEN", token_TB.getText());
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_HEARTBEAT_INTERVAL", "30000");
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_EMEA_COUNTRY_CODES",
                    "UK;FR;DE;ES;IT;CH;AT;BE;US");
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_DEBUG", "false");
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_ACTIVE_SCO_TEST_INTERVAL", "10");
            propertyValuesDataHandler.setValue("intercall", "MAX_SUB_CONFS", "15");
            propertyValuesDataHandler.setValue("intercall", "MAX_USERS_PER_SUB_CONF", "200");
            // The constructor selects an entry and nothing in this class clears the selection, so
            // this stores one of the listed codes.
            propertyValuesDataHandler.setValue("intercall", "INTERCALL_TOLL_FREE_COUNTRY_CODE",
                    country_code_List.getSelectedItem().toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("persistData threw exception -" + e.getMessage());
        }
        logger.info("persistData method end");
    }

    /**
     * Method used to remove the captured values from property_values.xml
     */
    private void removePersistedData() {
        // Deletes the adaptor keys one by one, then calls setLatestMapInPropertyValuesXML. An
        // exception partway through leaves the later keys in place and skips that final call.
        logger.info("removePersistedData method start");
        try {
            // Mirrors the key list written by persistData, except Install_But_Do_Not_Configure,
            // which isValidated sets just before calling this method.
            propertyValuesDataHandler.deleteKey("intercall", "enable_adaptor");
            propertyValuesDataHandler.deleteKey("intercall", "dial-out");
            propertyValuesDataHandler.deleteKey("intercall", "host");
            propertyValuesDataHandler.deleteKey("intercall", "presenter");
            propertyValuesDataHandler.deleteKey("intercall", "participant");
            propertyValuesDataHandler.deleteKey("intercall", "auto-call-me-dialog");
            propertyValuesDataHandler.deleteKey("intercall", "dial-out-by-user");
            propertyValuesDataHandler.deleteKey("intercall", "mute-all");
            propertyValuesDataHandler.deleteKey("intercall", "web-audio-breakouts");
            propertyValuesDataHandler.deleteKey("intercall", "hang-up");
            propertyValuesDataHandler.deleteKey("intercall", "hold-user");
            propertyValuesDataHandler.deleteKey("intercall", "volume-control");
            propertyValuesDataHandler.deleteKey("intercall", "call-selected-user");
            propertyValuesDataHandler.deleteKey("intercall", "token-merge");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_CCAPI_HOST");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_CCAPI_AUTH_HOST");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_CLIENT_CALLBACK_URL");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_APP_TOKEN");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_HEARTBEAT_INTERVAL");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_EMEA_COUNTRY_CODES");
            propertyValuesDataHandler.deleteKey("intercall", "INTERCALL_DEBUG");
            propertyValuesDataHandler
                    .deleteKey("intercall", "INTERCALL_ACTIVE_SCO_TEST_INTERVAL");
            propertyValuesDataHandler.deleteKey("intercall", "MAX_SUB_CONFS");
            propertyValuesDataHandler.deleteKey("intercall", "MAX_USERS_PER_SUB_CONF");
            propertyValuesDataHandler.deleteKey("intercall",
                    "INTERCALL_TOLL_FREE_COUNTRY_CODE");
            // This is the only call to setLatestMapInPropertyValuesXML in this class. persistData
            // and actionPerformed use setValue alone.
            propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("removePersistedData threw exception -" + e.getMessage());
        }
        logger.info("removePersistedData method end");
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The master box pushes its state to all four stored flags and to the three per-role
        // boxes, setting both selected and enabled. Unchecking it disables and clears them.
        // Rechecking it re-enables and selects all three, discarding any earlier per-role choices.
        if (e.getSource() == enableDialOutCheckBox) {
            try {
                propertyValuesDataHandler.setValue("intercall", "dial-out",
                        String.valueOf(enableDialOutCheckBox.isSelected()));
                propertyValuesDataHandler.setValue("intercall", "host",
                        String.valueOf(enableDialOutCheckBox.isSelected()));
                propertyValuesDataHandler.setValue("intercall", "presenter",
                        String.valueOf(enableDialOutCheckBox.isSelected()));
                propertyValuesDataHandler.setValue("intercall", "participant",
                        String.valueOf(enableDialOutCheckBox.isSelected()));
            } catch (Exception e1) {
                logger.error("actionPerformed threw exception -" + e1.getMessage());
            }
            // setSelected raises no ActionEvent, so the per-role branches below do not run for
            // this event. Their flags were already written above.
            enableDialOutForHostCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
            enableDialOutForHostCheckBox.setSelected(enableDialOutCheckBox.isSelected());
            enableDialOutForPresenterCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
            enableDialOutForPresenterCheckBox.setSelected(enableDialOutCheckBox.isSelected());
            enableDialOutForParticipantCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
            enableDialOutForParticipantCheckBox.setSelected(enableDialOutCheckBox.isSelected());
        }
        // Each per-role box writes only its own flag as soon as it is toggled. persistData writes
        // the same flags again when validation passes.
        if (e.getSource() == enableDialOutForHostCheckBox) {
            try {
                propertyValuesDataHandler.setValue("intercall", "host",
                        String.valueOf(enableDialOutForHostCheckBox.isSelected()));
            } catch (Exception e2) {
                logger.error("actionPerformed threw exception -" + e2.getMessage());
                e2.printStackTrace();
            }
        }
        if (e.getSource() == enableDialOutForPresenterCheckBox) {
            try {
                propertyValuesDataHandler.setValue("intercall", "presenter",
                        String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
            } catch (Exception e2) {
                logger.error("actionPerformed threw exception -" + e2.getMessage());
                e2.printStackTrace();
            }
        }
        if (e.getSource() == enableDialOutForParticipantCheckBox) {
            try {
                propertyValuesDataHandler.setValue("intercall", "participant",
                        String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
            } catch (Exception e2) {
                logger.error("actionPerformed threw exception -" + e2.getMessage());
                e2.printStackTrace();
            }
        }
    }
}
