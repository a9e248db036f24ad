/*
 * Presents an IzPack installer page where the user enters the CQ publish host, its port and a
 * database prefix, and stores them through PropertyValuesDataHandler. Each activation first
 * re-reads three flags from the common section to decide whether the page applies. When it
 * doesn't, the page moves the wizard on or back without being shown. When it does, the fields are
 * filled from stored values or defaults, and on leaving, isValidated checks the three fields in
 * order and then saves them, copying the port into the common section as well.
 */
package com.adobe.connectpro.install.panels.gui;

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
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * <p>The Class defines the CQ Publish Host, Port, DB Prefix for publishing content into CQ</p>
 */
public class CQPublishSettingsPanel extends BasePanel {

    /**
     * Generated Serial Version ID
     */
    private static final long serialVersionUID = -1850996721227564550L;

    /**
     * Logging
     */
    private static final transient Logger logger = Logger.getLogger(CQPublishSettingsPanel.class.getName());

    //Util class to handle reading and writing of properties
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    //boolean to hold whether or not to display the panel
    boolean showPanel = false;

    //boolean to hold if the user has visited the panel
    boolean panelAlreadyVisited = false;

    /**
     * Host input, filled in panelActivate and saved to cqpub/CQ_PUBLISH_HOST by persistData.
     */
    protected JTextField host_TB;
    /**
     * Port input; it must be non-blank and pass validateNumber and then validatePort before it is
     * saved.
     */
    protected JTextField port_TB;
    /**
     * Holds the value saved as DB_PREFIX in the cps section, not in cqpub like the other two
     * inputs.
     */
    protected JTextField host_Cookie_Prefix_TB;
    /**
     * Documentation link label shown on the last grid row of the form.
     */
    protected JLabel documentLabel;

    /**
     * Constructor
     * @param panel
     * @param parent
     * @param installData
     * @param resources
     * @param log
     * @throws Exception
     */
    public CQPublishSettingsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
            Log log) throws Exception {
        super(panel, parent, installData, resources, new IzPanelLayout(log));

        logger.info("constructor start");

        // Left panel from createLeftPanel goes in WEST, a vertical separator in CENTER, and the
        // form in EAST.
        setLayout(new BorderLayout());
        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, BorderLayout.WEST);

        JPanel contentPanel = new JPanel();
        // The preferred width of 600 sets how wide the form column is; its rows are laid out by
        // the GridBagLayout set below.
        contentPanel.setPreferredSize(new Dimension(600, 100));
        add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
        add(contentPanel, BorderLayout.EAST);
        contentPanel.setLayout(new GridBagLayout());

        JLabel CQPublishSettingsTitle = LabelFactory.create(getString("Publish_Settings"), SwingConstants.LEADING);
        // Bold copy of the title font at the label's own point size.
        Font boldFont = new Font("", Font.BOLD, CQPublishSettingsTitle.getFont().getSize());
        (CQPublishSettingsTitle).setFont(boldFont);
        // The trailing asterisk marks each of the three inputs as required, matching the blank
        // checks in validateData.
        JLabel CQPublishSettingsLabel1 = LabelFactory.create(getString("CQ_PUBLISH_HOST") + "*", SwingConstants.LEADING);
        JLabel CQPublishSettingsLabel2 = LabelFactory.create(getString("CQ_PUBLISH_HOSTS_PORT")
                + "*", SwingConstants.LEADING);
        JLabel CQPublishSettingsLabel3 = LabelFactory.create(getString("DB_PREFIX") + "*", SwingConstants.LEADING);

        host_TB = new JTextField(20);
        port_TB = new JTextField(20);
        host_Cookie_Prefix_TB = new JTextField(20);

        // One constraints object is reused for every add, so each block must set every field it
        // depends on. Fields it leaves alone, such as weightx or anchor, carry over from the block
        // before.
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        // Row 0: the title spans all three columns.
        contentPanel.add((CQPublishSettingsTitle), constraints);

        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        // A top inset of 30 leaves a gap under the title before the first input row; later rows
        // use 5.
        constraints.insets = new Insets(30, 0, 0, 0);
        contentPanel.add(CQPublishSettingsLabel1, constraints);

        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        // Each input takes columns 1–2 (gridwidth 2), with a 5 pixel inset on its right.
        constraints.insets = new Insets(30, 0, 0, 5);
        contentPanel.add(host_TB, constraints);

        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(CQPublishSettingsLabel2, constraints);

        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 0, 0, 5);
        contentPanel.add(port_TB, constraints);

        constraints.gridx = 0;
        constraints.weightx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(CQPublishSettingsLabel3, constraints);

        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(5, 0, 0, 5);
        contentPanel.add(host_Cookie_Prefix_TB, constraints);

        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 3;
        // Only this last row gets weighty 1, so it absorbs all spare height. With the PAGE_END
        // anchor, that keeps rows 0–3 packed at the top and puts the link at the bottom.
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets(0, 0, 0, 0);

        // The HTML anchor only styles the text; a JLabel does not follow links, so the mouse
        // listener below opens the page.
        documentLabel = LabelFactory.create("<html><b>" + getString("doclink")
                + "<a href= \" http://docs.example/go/product_documentation \">" + getString("documentHyperlink")
                + "</a></html>", SwingConstants.LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        documentLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // Opens the documentation page in the system default browser through
                    // java.awt.Desktop.
                    Desktop.getDesktop().browse(new URI("http://docs.example/go/product_documentation"));
                }
                catch (Exception e1) {
                }
            }
        });
        contentPanel.add(documentLabel, constraints);
        getLayoutHelper().completeLayout();
        logger.info("constructor end");
    }

    /*
     * (non-Javadoc)
     * @see com.izforge.izpack.gui.IzPanel#panelActivate()
     */
    @Override
    public void panelActivate() {
        // displayPanel must run first, because it sets showPanel and may flip panelAlreadyVisited,
        // and both branches below read those.
        displayPanel();
        if (showPanel) {

            logger.info("panelActivate method start");

            try {

                if (propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "CQ_PUBLISH_HOST",
                        false).length() == 0) {
                    host_TB.setText("http://");
                }
                else {
                    host_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub",
                            "CQ_PUBLISH_HOST", false));
                }

                if (propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "CQ_PORT",
                        false).length() == 0) {
                    // With no stored port, 4503 is offered.
                    port_TB.setText("4503");
                }
                else {
                    port_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub",
                            "CQ_PORT", false));
                }

                // The prefix is read from the cps section and defaults to "breez" when nothing is
                // stored there.
                if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PREFIX",
                        false).length() == 0) {
                    host_Cookie_Prefix_TB.setText("breez");
                }
                else {
                    host_Cookie_Prefix_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
                            "DB_PREFIX", false));
                }

            }
            catch (Exception e) {
                logger.error("Panelactivate threw exception-" + e.getMessage());
                // Rethrown as IzPackException with the original message, so the failure reaches
                // the installer instead of leaving half-filled fields.
                throw new IzPackException("Panelactivate threw exception-" + e.getMessage());
            }
            logger.info("panelActivate method end");
        }
        else {
            // Skip direction: each hidden activation flips panelAlreadyVisited. The first skip
            // turns false into true and moves forward; the next one, reached by going back, turns
            // true into false and moves back again.
            if (panelAlreadyVisited) {
                parent.navigateNext();
            }
            else {
                parent.navigatePrevious();
            }

        }
    }

    /**
     * Sets showPanel to true only when INSTALLER_PROCESSING contains "true", cqPublish_upgrade
     * contains "false" and install_cqpub contains "true". For example, with install_cqpub set to
     * "false" the negated group is true, so the page is hidden. The checks use contains, so longer
     * values that include those words also match.
     */
    private void displayPanel() {
        logger.info("displayPanel method start" + panelAlreadyVisited);
        boolean returnedValue = false;
        try {
            if (!propertyValuesDataHandler
                    .getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false)
                    .contains("true") || !(propertyValuesDataHandler
                            .getValueForSectionAndCommonName("common", "cqPublish_upgrade", false)
                            .contains("false") && propertyValuesDataHandler
                            .getValueForSectionAndCommonName("common", "install_cqpub", false).contains("true"))) {
                returnedValue = true;
            }

        }
        catch (Exception e) {
            logger.error("displayPanel threw exception-" + e.getMessage());
            throw new IzPackException("displayPanel threw exception-" + e.getMessage());
        }

        if (returnedValue) {
            // The flag changes only on hidden activations, so it tracks skips, not real visits.
            panelAlreadyVisited = !panelAlreadyVisited;
            this.showPanel = false;
        }
        else {
            this.showPanel = true;
        }
        logger.info("displayPanel method end");
    }

    /*
     * (non-Javadoc)
     * @see com.izforge.izpack.installer.IzPanel#isValidated()
     */
    @Override
    public boolean isValidated() {
        // A hidden page returns true without reading its inputs, so nothing from it is saved.
        if (this.showPanel) {
            try {
                logger.info("isValidated start");

                if (!validateData()) {
                    return false;
                }

                // Saving runs only after every check passes, so a rejected page writes nothing.
                persistData();

            }
            catch (Exception e) {
                logger.error("isValidated threw exception-" + e.getMessage());
                throw new IzPackException("isValidated threw exception-" + e.getMessage());
            }
            logger.info("isValidated end");
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * Checks host, then port, then prefix, and stops at the first failure, so only one problem is
     * reported per attempt. Text that is empty after trimming counts as missing.
     */
    private boolean validateData() {

        logger.info("validateData start");

        /* Validate Host text box */
        if ((host_TB == null) || (host_TB.getText() == null) || (host_TB.getText() == "")
                || (host_TB.getText().trim().length() == 0)) {
            validateRequiredField(getString("ValuesRequired_Title"), getString("CQ_PUBLISH_HOST"));
            return false;
        }

        /* Validate Port text box */
        if ((port_TB == null) || (port_TB.getText() == null) || (port_TB.getText() == "")
                || (port_TB.getText().trim().length() == 0)) {
            // validateRequiredField gets the dialog title key's text and the label of the missing
            // field.
            validateRequiredField(getString("ValuesRequired_Title"), getString("CQ_PUBLISH_HOSTS_PORT"));
            return false;
        }
        else if (!validateNumber(port_TB.getText().trim())) {
            return false;
        }
        else if (!validatePort(port_TB.getText().trim())) {
            return false;
        }

        /* Validate Host cookie prefix Box */
        if ((host_Cookie_Prefix_TB == null) || (host_Cookie_Prefix_TB.getText() == null)
                || (host_Cookie_Prefix_TB.getText() == "") || (host_Cookie_Prefix_TB.getText().trim().length() == 0)) {
            validateRequiredField(getString("ValuesRequired_Title"), getString("DB_PREFIX"));
            return false;
        }

        logger.info("validateData end");

        return true;
    }

    private void persistData() {

        logger.info("persistData start");

        try {

            // Host and port go to the cqpub section and the prefix to cps, the same places
            // panelActivate reads them from.
            propertyValuesDataHandler.setValue("cqpub", "CQ_PUBLISH_HOST", host_TB.getText());

            propertyValuesDataHandler.setValue("cqpub", "CQ_PORT", port_TB.getText());

            propertyValuesDataHandler.setValue("cps", "DB_PREFIX", host_Cookie_Prefix_TB.getText());

            // The port is also copied into the common section as CQPUB_PORT, read back from the
            // handler rather than from the text field.
            if (propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "CQ_PORT", false) != "") {
                propertyValuesDataHandler.setValue("common", "CQPUB_PORT",
                        propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "CQ_PORT", false));
            }

        }
        catch (Exception e) {
            logger.error("persistData threw exception-" + e.getMessage());
            // Wrapped the same way as in the other methods, so failing to write a property ends
            // validation with an IzPackException.
            throw new IzPackException("persistData threw exception-" + e.getMessage());

        }

        logger.info("persistData end");
    }

}
