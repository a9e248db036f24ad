/*
 * Collects database connection settings (host, port, database name, user, password and SSL) in an
 * installer wizard step and checks them against the server before the wizard may move on. On each
 * activation, panelActivate asks displayPanel whether the step applies. If it does not, the wizard
 * jumps to the next or previous panel; if it does, the fields are filled from the shared property
 * handler, a saved custom.ini and built-in defaults, and locked when the embedded database is
 * chosen. On next, isValidated writes the field values into the handler, and validateData checks
 * them and, for an external server, runs testConnect and then the bit-width, version, patch and
 * compatibility queries. Those queries share one connection held by DBConnection, so most helpers
 * close it and reload it from the stored settings before querying, and pass results on as "common"
 * flags such as DATABASE_EXISTS and SQLSERVER2016_EXISTS.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.utils.InstallLogger;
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
import java.net.URI;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Swing wizard panel whose state lives partly in its text fields and partly in the shared property
 * handler; the default* fields remember what to put back into the fields when they are unlocked or
 * reset.
 */
public class ProvideDatabaseSettingsPanel extends BasePanel {

    private static final long serialVersionUID = -564089160722348264L;

    private static final transient Logger logger = Logger.getLogger(ProvideDatabaseSettingsPanel.class.getName());
    
    /**
     * Reads and writes installer settings by section ("common", "cps") and key; the connection
     * helpers below take their settings from here, not from the widgets.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    
    /**
     * Set by displayPanel on every activation and read by isValidated, which skips all checks and
     * returns true while it is false.
     */
    boolean showPanel = false;
    
    /**
     * Flipped by displayPanel each time the step is found not to apply. It starts false, so the
     * first skip flips it to true and panelActivate navigates forward; the next skip flips it back
     * to false and navigates backward.
     */
    boolean panelAlreadyVisited = false; 

    protected JPanel titlePanelsContainer;
    
    /**
     * Patch level that checkDBPatchVersion compares the server's product version against part by
     * part, and that replaces the recommendedVersion placeholder in the warning text.
     */
    public static final String DB_RECOMMENDED_VERSION = "10.00.2531";
    
    public static final String DB_SQLSERVER2008_RECOMMENDED_VERSION = "10.00.2531";
    
    /**
     * Values panelActivate writes back into the fields; they start as these literals and are
     * replaced by stored cps settings or by entries in a saved custom.ini.
     */
    private String defaultHost = "localhost";
	private String defaultPort = "1433";
	private String defaultUser = "sa";
	private String defaultDB = "breeze";
	/**
	 * Stays null until panelActivate decrypts a stored password into it; the reset branches copy
	 * it into both password fields.
	 */
	private String defaultPassword;
    
    JTextField host_TB = new JTextField(50);
    JTextField port_TB = new JTextField(100);
    JTextField databaseName_TB = new JTextField(100);
    JTextField user_TB = new JTextField(100);
    JPasswordField password_TB = new JPasswordField(100);
    JPasswordField confirmPassword_TB = new JPasswordField(100);
    /**
     * Created in the constructor; hidden in embedded mode, otherwise selected from the stored
     * IS_DB_SSL flag.
     */
    JCheckBox sslCheckbox = null;

    /**
     * Set by testConnect when the user answers the existing-database question with anything but
     * 47; validateData then returns false without another message, and isValidated clears it
     * before each attempt.
     */
    boolean upgrade_warning_shown = false;

    /**
     * Clickable documentation label placed in the last grid row.
     */
    protected JLabel documentLabel;
    
    /**
     * Constructor for ProvideDatabaseSettingsPanel class UI
     */
    public ProvideDatabaseSettingsPanel(final Panel panel, final InstallerFrame parent, final GUIInstallData installData,
            final Resources resources, final Log log) throws Exception {
        // Builds the form once; the field values are filled later by panelActivate each time the
        // step is shown.
        super(panel, parent, installData, resources, new IzPanelLayout(log));
        logger.info("ProvideDatabaseSettingsPanel constructor start");
        // The layout given to super is replaced by a BorderLayout: side panel in WEST, a vertical
        // separator in CENTER and the form in EAST.
        setLayout(new BorderLayout());

        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, BorderLayout.WEST);

        JPanel contentPanel = new JPanel();
        // Fixed preferred size for the form column that sits in the EAST slot.
        contentPanel.setPreferredSize(new Dimension(600, 100));

        /*
         * Center panel
         */
        add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
        add(contentPanel, BorderLayout.EAST);

        contentPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        // Wrapping the title in an HTML body 400 px wide makes the label wrap long text instead of
        // widening the form.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";
        JLabel panelTitle = LabelFactory.create(html1 + 400 + html2 + getString("ProvideDatabaseSettingsPanel.Label1"), LEADING);
        // Bold font at the title label's current size, so only the weight changes.
        Font boldFont = new Font("", Font.BOLD, panelTitle.getFont().getSize());
        panelTitle.setFont(boldFont);

        // Each field label gets a trailing asterisk; validateData rejects an empty value in every
        // one of these six fields.
        JLabel ProvideDatabaseSettingsPanelLabel2 = LabelFactory.create(getString("ProvideDatabaseSettingsPanel.Label2") + "*", LEADING);
        ProvideDatabaseSettingsPanelLabel2.setVerticalAlignment(SwingConstants.BOTTOM);
        JLabel ProvideDatabaseSettingsPanelLabel3 = LabelFactory.create(getString("ProvideDatabaseSettingsPanel.Label3") + "*", LEADING);
        JLabel ProvideDatabaseSettingsPanelLabel4 = LabelFactory.create(getString("ProvideDatabaseSettingsPanel.Label4") + "*", LEADING);
        JLabel ProvideDatabaseSettingsPanelLabel5 = LabelFactory.create(getString("ProvideDatabaseSettingsPanel.Label5") + "*", LEADING);
        JLabel ProvideDatabaseSettingsPanelLabel6 = LabelFactory.create(getString("ProvideDatabaseSettingsPanel.Label6") + "*", LEADING);
        JLabel ProvideDatabaseSettingsPanelLabel7 = LabelFactory.create(getString("ProvideDatabaseSettingsPanel.Label7") + "*", LEADING);
        sslCheckbox = new JCheckBox(getString("ProvideDatabaseSettingsPanel.Label8"));

        // Grid plan: row 0 is the title across both columns, rows 1 to 6 pair a label in column 0
        // with its field in column 1, row 7 holds the SSL checkbox and row 8 the documentation
        // link.
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;

        contentPanel.add(panelTitle, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        // A 30 px top inset separates the first field row from the title; later rows use 10 px,
        // and fields get 5 px on the right.
        constraints.insets = new Insets(30, 0, 0, 0);
        contentPanel.add(ProvideDatabaseSettingsPanelLabel2, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(30, 0, 0, 5);
        contentPanel.add(host_TB, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(ProvideDatabaseSettingsPanelLabel3, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(port_TB, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(ProvideDatabaseSettingsPanelLabel4, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(databaseName_TB, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(ProvideDatabaseSettingsPanelLabel5, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 4;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(user_TB, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(ProvideDatabaseSettingsPanelLabel6, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(password_TB, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(ProvideDatabaseSettingsPanelLabel7, constraints);
        
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.gridy = 6;
        constraints.gridwidth = 1;    
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(confirmPassword_TB, constraints);
        
        // fill is still HORIZONTAL from the row before, so the checkbox stretches across column 0
        // as well.
        constraints.gridx = 0;
        constraints.gridy = 7;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(sslCheckbox, constraints);
        
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 8;
        constraints.gridwidth = 2;
        // weighty 1.0 on the last row takes all spare height, and PAGE_END anchors the link to the
        // bottom of the form.
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets(0, 0, 0, 0);

        // The label renders this as HTML but does not follow the anchor itself; the mouse listener
        // below opens the browser on click.
        String urlText = "<html><b>" + getString("doclink")
                + "<a href= \" http://docs.example/go/product_documentation_en \">" + getString("documentHyperlink")
                + "</a></html>";

        documentLabel = LabelFactory.create(urlText, LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        documentLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Any failure to open the browser, such as a desktop without browse support, is
                // swallowed, so the click then does nothing.
                try {
                    Desktop.getDesktop().browse(new URI("http://docs.example/go/product_documentation_en"));
                } catch (Exception e1) {
                    // Do nothing.
                }
            }
        });
          // Bottom alignment together with PAGE_END keeps the link text on the lower edge of its
          // cell.
          documentLabel.setVerticalAlignment(SwingConstants.BOTTOM);
          documentLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
          contentPanel.add(documentLabel, constraints);
        
        
        // Finishes the layout through the IzPack layout helper once every component has been
        // added.
        getLayoutHelper().completeLayout();
        logger.info("ProvideDatabaseSettingsPanel constructor ends");
    }

    /**
     * This method runs on activation of the panel
     * First it checks whether the panel has to be displayed or not
     */
    @Override
    public void panelActivate() {

    	// displayPanel must run first: it sets showPanel and may flip panelAlreadyVisited, which
    	// decide whether the fields are filled or the wizard jumps past this step.
    	displayPanel();
    	 
    	 if(showPanel){
         
        logger.info("panelActivate method start");
        	try{

				// Only the exact value "true" turns embedded mode on; an empty, missing or any
				// other value leaves it off.
				Boolean installMSSQL = false;
				if ("".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_mssql", false))) {
					installMSSQL = false;
				} else if ("true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_mssql", false))) {
					installMSSQL = true;
				} else if ("false".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_mssql", false))) {
					installMSSQL = false;
				}

				// In embedded mode the host, port and user are fixed and locked. Otherwise a
				// stored value is copied into both the field and its default. The host field is
				// not made editable again here; the external branch below uses its locked state to
				// detect a return from an embedded visit.
				if (installMSSQL) {
					defaultHost = "localhost";
					host_TB.setText("localhost");
					host_TB.setEditable(false);
				} else if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false) != "") {
					defaultHost = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
					host_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false));
				}

				if (installMSSQL) {
					defaultPort = "1433";
					port_TB.setText("1433");
					port_TB.setEditable(false);
				} else {
					port_TB.setEditable(true);
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false) != "") {
						defaultPort = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false);
						port_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false));
					}
				}

				// The database name is never locked; a stored name is copied into the field and
				// the default in both modes.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false) != "") {
					defaultDB = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
					databaseName_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false));
				}

				if (installMSSQL) {
					defaultUser = "sa";
					user_TB.setText("sa");
					user_TB.setEditable(false);
				} else {
					user_TB.setEditable(true);
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false) != "") {
						defaultUser = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
						user_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false));
					}
				}
				

				// The stored password is decrypted and kept in defaultPassword so the reset
				// branches further down can refill both password fields.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_Password", false) != "") {
					defaultPassword = PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_Password", false));
					password_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_Password", false)));
					confirmPassword_TB.setText(PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_Password", false)));
				}

				/*
				 * Setting attributes for embedded MSSQL
				 */
				if (installMSSQL) {
					// Embedded branch: a field is overwritten with its default only when the
					// stored value is null, empty or equal to that default, so a stored custom
					// database name survives.
					logger.info("install mssql true");
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false) == null
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false) == ""
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false).equals(
									defaultHost)) {
						host_TB.setText(defaultHost);
					}

					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false) == null
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false) == ""
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false).equals(
									defaultPort)) {
						port_TB.setText(defaultPort);
					}

					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false) == null
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false) == ""
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false).equals(
									defaultDB)) {
						databaseName_TB.setText(defaultDB);
					}

					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false) == null
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false) == ""
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false).equals(
									defaultUser)) {
						user_TB.setText(defaultUser);
					}

					// A failed decrypt is only logged and pswd keeps the raw stored value; when it
					// is not null, both password fields show it and are locked.
					String pswd = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_Password", false);
					try {
						pswd = PropertyConstants.decryptProperties(pswd);
					} catch (Exception ex) {
						logger.error("ProvideDatabaseSettingsPanel threw exception-" + ex.getMessage());
					}
					if (pswd != null) {
						password_TB.setText(pswd);
						confirmPassword_TB.setText(pswd);
						password_TB.setEditable(false);
						confirmPassword_TB.setEditable(false);
					}
					// A non-blank ORIGINAL_UPGRADE_REQUIRED that does not contain "false" is
					// copied back into cps upgrade_required; testConnect writes "false" to it when
					// it finds an existing database.
					String origUpgradeRequired = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"ORIGINAL_UPGRADE_REQUIRED", false);
					if (origUpgradeRequired != null && origUpgradeRequired.trim().length() > 0
							&& !origUpgradeRequired.contains("false")) {
						propertyValuesDataHandler.setValue("cps", "upgrade_required", origUpgradeRequired);
					}
					// The SSL choice is hidden in embedded mode, but isValidated still writes the
					// checkbox's current state.
					sslCheckbox.setVisible(false);
				} else {
					logger.info("install mssql false");
					// External server: the checkbox is shown and the fields are refilled from the
					// defaults under the same null, empty or equal rule as the embedded branch.
					sslCheckbox.setVisible(true);
					try {

						if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false) == null
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false) == ""
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false)
										.equals(defaultHost)) {
							host_TB.setText(defaultHost);
						}

						if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false) == null
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false) == ""
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false)
										.equals(defaultPort)) {
							port_TB.setText(defaultPort);
						}

						if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false) == null
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false) == ""
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false)
										.equals(defaultDB)) {
							databaseName_TB.setText(defaultDB);
						}

						if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false) == null
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false) == ""
								|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false)
										.equals(defaultUser)) {
							user_TB.setText(defaultUser);
						}

						// Settings of a previous installation are looked up in
						// working/old/cps/custom.ini under CONFIG_SAVE_FOLDER. Any DB_NAME,
						// DB_USER, DB_PORT and DB_HOST entries found there replace only the
						// defaults, and reach the fields only through the reset branches below.
						String saveLocation = "";

						saveLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"CONFIG_SAVE_FOLDER", false);

						if (new File(saveLocation + "/working/old/cps", "custom.ini").exists()) {
							logger.info(saveLocation + "//working//old//cpscustom.ini exists");
							Properties newProps = new Properties();
							URL newUrl = new File(saveLocation + "/working/old/cps", "custom.ini").toURI().toURL();
							// A failure while reading the file jumps to the catch below, which
							// only logs, so the tooltips and the unlock step are skipped as well.
							newProps.load(newUrl.openStream());
							String val = (String) newProps.get("DB_NAME");
							if (val != null) {
								defaultDB = val;
							}

							val = (String) newProps.get("DB_USER");
							if (val != null) {
								defaultUser = val;
							}

							val = (String) newProps.get("DB_PORT");
							if (val != null) {
								defaultPort = val;
							}
							val = (String) newProps.get("DB_HOST");
							if (val != null) {
								defaultHost = val;
							}
						}

						/* Setting tooltip on fields */
						databaseName_TB.setToolTipText(getString("DatabasePanel_Database_ToolTip"));
						// Tooltips are set only on the external path.
						port_TB.setToolTipText(getString("DatabasePanel_Port_ToolTip"));
						host_TB.setToolTipText(getString("DatabasePanel_Hostname_ToolTip"));
						
						/* for unlock fields on transition once already navigated on this screen. */
						logger.info("Check if host text box is editable or not?");
						// A locked host field means an earlier visit ran in embedded mode; every
						// field is unlocked and refilled from the defaults so the user can enter
						// an external server.
						if (!host_TB.isEditable()) {
							logger.info("host text box not editable");
							host_TB.setEditable(true);
							host_TB.setText(defaultHost);
							user_TB.setEditable(true);
							user_TB.setText(defaultUser);
							port_TB.setEditable(true);
							port_TB.setText(defaultPort);
							databaseName_TB.setEditable(true);
							databaseName_TB.setText(defaultDB);
							password_TB.setEditable(true);
							password_TB.setText(defaultPassword);
							confirmPassword_TB.setEditable(true);
							confirmPassword_TB.setText(defaultPassword);
						}
						// If upgrade is required
						else if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false).equals("true")) {
							// A pending upgrade also resets every field to the defaults, which at
							// this point may come from the old custom.ini.
							logger.info("upgrade required true");
							host_TB.setEditable(true);
							host_TB.setText(defaultHost);
							user_TB.setEditable(true);
							user_TB.setText(defaultUser);
							port_TB.setEditable(true);
							port_TB.setText(defaultPort);
							databaseName_TB.setEditable(true);
							databaseName_TB.setText(defaultDB);
							password_TB.setEditable(true);
							password_TB.setText(defaultPassword);
							confirmPassword_TB.setEditable(true);
							confirmPassword_TB.setText(defaultPassword);
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.info("panelActivate threw exception-"+ e.getMessage());
					}

					// SSL starts selected and is cleared when IS_DB_SSL is null, empty or contains
					// "false"; for example "true" selects it and "false" clears it.
					Boolean sslEnabledDB = true;
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "IS_DB_SSL", false) == null
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "IS_DB_SSL", false) == ""
							|| propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "IS_DB_SSL", false).contains("false")) {
						sslEnabledDB = false;
					}

					if (!sslEnabledDB) {
						sslCheckbox.setSelected(false);
					} else {
						sslCheckbox.setSelected(true);
					}

				}

			} catch (Exception e) {
				// Any failure outside the inner try stops the wizard step with an IzPackException
				// that carries the message.
				logger.error("threw exception-" + e.getMessage());
				throw new IzPackException("threw exception-" + e.getMessage());
			}

		logger.info("panelActivate method end");
		} else {
			// The step does not apply: move on in the direction given by the flag displayPanel has
			// just flipped.
			if (panelAlreadyVisited) {
				
				parent.navigateNext();
			} else {
				
				parent.navigatePrevious();
			}
		}
    }

    /**
     * The step applies only when the install_cps component is selected and common
     * INSTALLER_PROCESSING contains "true". Any exception while checking is logged and counts as
     * not applying.
     */
    private void displayPanel() {
    	 logger.info("displayPanel method start"+panelAlreadyVisited);
    	 boolean returnedValue = false;
    	 
        	 try {
        	 if (propertyValuesDataHandler.checkComponents("install_cps") && 
        			 propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")){
        		 returnedValue = true;
        	 }
        	 } catch (Exception e) {
        		 logger.error("displayPanel threw exception"+e.getMessage(), e);
        	 }
        	 
        	 if (!returnedValue) {
        		 // Flipped, not set, each time the step is skipped; panelActivate uses the new
        		 // value to choose the direction.
        		 panelAlreadyVisited = !(panelAlreadyVisited);
        		 showPanel = false;
        	 } else {
        		 showPanel = true;
        	 }
        	 logger.info("displayPanel method end");
    }
    
    /**
     * This method is called on click of next button
     * In this method it first checks if panel has to be displayed or not
     * If so it validates data else returns true and goes to next panel
     */
    @Override
    public boolean isValidated() {
        if (showPanel) {
            // Cleared before each attempt so a question declined on an earlier click does not
            // block this one.
            upgrade_warning_shown = false;            
            try {

				// The field values are written to the handler before validation because
				// testConnect and the server checks read their settings from the handler, not from
				// the fields. The values are trimmed, and the password is stored encrypted.
				propertyValuesDataHandler.setValue("cps", "db_host", host_TB.getText().trim());
				propertyValuesDataHandler.setValue("cps", "DB_PORT", port_TB.getText().trim());
				propertyValuesDataHandler.setValue("cps", "db_name", databaseName_TB.getText().trim());
				propertyValuesDataHandler.setValue("cps", "db_user", user_TB.getText().trim());
				propertyValuesDataHandler.setValue("cps", "db_password",
						PropertyConstants.encryptProperties(password_TB.getText().trim()));

				// With SSL selected, IS_DB_SSL is written as true together with SSL encryption and
				// certificate validation. Otherwise both extra keys are written as empty strings,
				// which the helpers then pass to DBConnection.loadConnection as the encryption
				// method.
				if (sslCheckbox.isSelected()) {
					propertyValuesDataHandler.setValue("cps", "IS_DB_SSL", "true");
					propertyValuesDataHandler.setValue("cps", "DB_ENCRYPTION_METHOD", "SSL");
					propertyValuesDataHandler.setValue("cps", "DB_VALIDATE_SERVER_CERTIFICATE", "true");
				} else {
					propertyValuesDataHandler.setValue("cps", "IS_DB_SSL", "false");
					propertyValuesDataHandler.setValue("cps", "DB_ENCRYPTION_METHOD", "");
					propertyValuesDataHandler.setValue("cps", "DB_VALIDATE_SERVER_CERTIFICATE", "");
				}
			} catch (Exception e) {

				// A failure while storing is only printed; validation still runs on whatever
				// reached the handler.
				e.printStackTrace();
			}
            boolean returnValue = true;
            logger.info("isValidated method start ");

            // persistData runs only after every check has passed.
            if (validateData()) {
                persistData();
                returnValue = true;
            } else {
                returnValue = false;
            }

            logger.info("isValidated method end");
            return returnValue;
        }
        // When the step was skipped, next is always allowed.
        return true;
	}
    
    /**
     * This method checks if user has entered data,tests connection and validates various checks
     * like DB Patch Version ,SQL Server Version , if DB already exists etc
     * 
     * @return true or false values based on the validations
     */
    protected boolean validateData() {
    	 // Returns false at the first empty field or password mismatch, showing the error for that
    	 // field. In embedded mode it stops there and returns true; otherwise the stored settings
    	 // are tested against the server.
    	 logger.info("validateData method start 1111111111");
    	 boolean valid = true;
    	 
        // DATABASE_EXISTS is reset to false first so a value from an earlier attempt cannot
        // outlive a failed or changed connection.
        try {
       				/*
       				 * Initializing DATABASE_EXISTS property to False
       				 */
       				propertyValuesDataHandler.setValue("common", "DATABASE_EXISTS", "false");
       				
       				if (valid) {
       					if (host_TB.getText() == null || host_TB.getText().length() == 0) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_MUSTENTERHOSTDB"));
       						return false;
       					}
       	
       					if (port_TB.getText() == null || port_TB.getText().length() == 0) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_MUSTENTERPORT"));
       						return false;
       					}
       	
       					if (databaseName_TB.getText() == null || databaseName_TB.getText().length() == 0) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_MUSTENTERDBNAME"));
       						return false;
       					}
       					if (user_TB.getText() == null || user_TB.getText().length() == 0) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_MUSTENTERUSERNAME"));
       						return false;
       					}
       					if (password_TB.getText() == null || password_TB.getText().length() == 0) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_MUSTENTERPASSWORD"));
       						return false;
       					}
       	
       					if (confirmPassword_TB.getText() == null || confirmPassword_TB.getText().length() == 0) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_MUSTENTERCONFIRMPASSWORD"));
       						return false;
       					}
       	
       					// Both fields are non-empty at this point, so the helper simply compares
       					// them for equality.
       					if (!validatePasswordConfirm(String.valueOf(password_TB.getText()), String.valueOf(confirmPassword_TB.getText()))) {
       						emitError(getString("DBPasswordPanel_Title"), getString("DBPasswordPanel_DBPasswordNoMatch"));
       						return false;
       					}
       	
       					// Boolean.valueOf gives true only for "true" in any letter case; a missing
       					// value gives false, which runs the connection tests.
       					Boolean installMSSQL = Boolean.valueOf(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_mssql", false));
       					// test the connection if user doesn't want embedded MSSQL
       					if (!installMSSQL) {
       						// testConnect loads the connection and may ask about an existing
       						// database; if that question was declined, the method returns false
       						// without a further message.
       						valid = testConnect();
       						if (upgrade_warning_shown) {
       	
       							return false;
       	
       						}
       	
       						// A failed connection shows one error and falls through to return
       						// false, because valid is false.
       						if (!valid) {
       							emitError(getString("DBPasswordPanel_Title"), getString("DatabasePanel_TestConnectionFailed"));
       						} else {

							// A 32-bit server blocks the step: the user is warned, a web page
							// opens in the browser when askWarningQuestion returns 47, and the
							// method returns false either way.
							boolean checkFor32bitInstanceSQL = checkFor32bitInstance();
							if (checkFor32bitInstanceSQL == true) {
								propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "false");
								String sqlServer2016link = "<html><b>"
										+ getString("DatabaseSelectionPanelRules.WarningDialogString4")
										+ "<br>"
										+ getString("DatabaseSettingsPanel_DotNetFrameworkMessage2")
										+ "<a href= \" https://www.microsoft.com/en-in/sql-server/sql-server-2016 \"> https://www.microsoft.com/en-in/sql-server/sql-server-2016 </a>"
										+ getString("DatabaseSettingsPanel_sqlServerdownloadmessage") + "</html>";
								String PromptServiceExistError = sqlServer2016link;
								boolean result = false;
								result = askWarningQuestion(
										getString("DatabaseSelectionPanelRules.WarningDialogTitle3"),
										PromptServiceExistError, 37, 47) == 47;
								if (result) {
									try {
										Desktop.getDesktop()
												.browse(new URI(
														"https://www.microsoft.com/en-in/sql-server/sql-server-2016"));
									} catch (Exception e) {
										// do nothing.
									}
								}
								logger.info("Installer: The embedded database requires Microsoft SQL server 2012 or greater.");

								return false;
							}

							// Checking sql server version
							StringBuilder version_SQL2016 = new StringBuilder();
							// version_SQL2016 receives the server's product version string; the
							// check reloads the shared connection from the stored settings first.
							boolean checkForSqlServer2016 = checkForSqlServer2016(version_SQL2016);

							// A major version below 11, or any failure of the version query, shows
							// the same warning and blocks the step; checkDBPatchVersion may then
							// add a second error naming the current and recommended versions.
							if (!checkForSqlServer2016) {
								propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "false");
								String sqlServer2016link = "<html><b>"
										+ getString("DatabaseSelectionPanelRules.WarningDialogString4")
										+ "<br>"
										+ getString("DatabaseSettingsPanel_DotNetFrameworkMessage2")
										+ "<a href= \" https://www.microsoft.com/en-in/sql-server/sql-server-2016 \"> https://www.microsoft.com/en-in/sql-server/sql-server-2016 </a>"
										+ getString("DatabaseSettingsPanel_sqlServerdownloadmessage") + "</html>";
								String PromptServiceExistError = sqlServer2016link;
								boolean result = false;
								result = askWarningQuestion(
										getString("DatabaseSelectionPanelRules.WarningDialogTitle3"),
										PromptServiceExistError, 37, 47) == 47;
								if (result) {
									try {
										Desktop.getDesktop()
												.browse(new URI(
														"https://www.microsoft.com/en-in/sql-server/sql-server-2016"));
									} catch (Exception e) {
										// do nothing.
									}
								}
								logger.info("Installer: The embedded database requires Microsoft SQL server 2012 or greater.");

								propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "false");
								StringBuilder version_patch = new StringBuilder();
								if (!checkDBPatchVersion(version_patch)) {

									// The currentVersion and recommendedVersion placeholders are
									// replaced; currentVersion stays as written when no version
									// was read.
									String msg = getString("DatabasePanel_version_warning1")
											+ getString("DatabasePanel_version_warning2");
									if (version_patch != null && version_patch.length() > 0) {
										msg = msg.replace("currentVersion", version_patch);
									}

									msg = msg.replace("recommendedVersion", DB_RECOMMENDED_VERSION);
									emitError(getString("DBPasswordPanel_Title"), msg);
								}

								// Returns false whether or not the patch check passed.
								return false;
							} else {
								// Major version 11 or higher: the server is accepted and
								// SQLSERVER2016_EXISTS is set to true, though the branch below may
								// clear it again.
								propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "true");
								// A level below 100 only shows a notice and does not block;
								// checkCompatibilityLevel returns 100 when it cannot read the
								// level, so failures show no notice.
								int compatibility_level = 100;
								compatibility_level = checkCompatibilityLevel();
								if (compatibility_level < 100) {
									emitError(getString("ChooseProductPanel.WarningDialogTitle5"),
											"DB compatibility level is set lower than SQL 2016. Installer will update the compatibility level.");
								}

								// DATABASE_EXISTS ends as true only when common sqlServerExists
								// already contains "true"; otherwise sqlServerExists,
								// DATABASE_EXISTS and SQLSERVER2016_EXISTS are all set to false.
								// This overrides any DATABASE_EXISTS value testConnect wrote.
								if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false)
										.contains("true")) {
									propertyValuesDataHandler.setValue("common", "sqlServerExists", "true");

									propertyValuesDataHandler.setValue("common", "DATABASE_EXISTS", "true");

								} else {
									propertyValuesDataHandler.setValue("common", "sqlServerExists", "false");
									propertyValuesDataHandler.setValue("common", "DATABASE_EXISTS", "false");
									propertyValuesDataHandler.setValue("common", "SQLSERVER2016_EXISTS", "false");

								}

							}
       						}
       					}
       	
       				}
        } catch (Exception e) {
    		logger.error("threw exception-" + e.getMessage());

    		// Unexpected failures show the connection error with the exception message and abort
    		// with an IzPackException instead of returning false.
    		emitError(getString("DBPasswordPanel_Title"), getString("DatabasePanel_TestConnectionFailed") + e.getMessage());
    		throw new IzPackException("threw exception-" + e.getMessage());
    	}

        logger.info("validateData method end ");
        // Reached with true in embedded mode or after every server check passes, and with false
        // after a failed connection.
        return valid;
    }
    
    /**
     * Two nulls count as a match, and a null first value with a non-null second fails; otherwise
     * the values must be equal, so ("abc","abc") gives true and ("abc",null) gives false.
     */
    public static boolean validatePasswordConfirm(String text1, String text2) {
		if (text1 != null || text2 != null) {
			if (text1 == null)
				return false;

			if (!text1.equals(text2))
				return false;
		}

		return true;
	}
    
    /**
	 * Check that the version of the SQL Server is equal to or greater than the
	 * version specified in "recommendedVersion".
	 */
	private boolean checkDBPatchVersion(StringBuilder ver) {
		// Uses whatever connection DBConnection currently holds, so it must run after a helper
		// that loaded one; in validateData it follows checkForSqlServer2016.
		logger.info("checkDBPatchVersion method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		java.sql.Connection conn = null;

		try {

			conn = DBConnection.getConnection();

			pstmt = conn.prepareStatement("select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version");
			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				if (rs.next()) {
					String version = rs.getString("version");

					// The version string is appended for the caller, which puts it into the
					// warning message.
					ver.append(version);

					logger.info("#### SQL SERVER " + version + " detected.");

					// Equal strings skip the comparison. Otherwise the dot-separated parts are
					// compared as numbers from the left, and the first larger part decides. For
					// example, 10.00.1600 matches 10 and 00, then 2531 > 1600 returns false, while
					// 10.50.1600 passes at the second part because 50 > 00.
					if (!(DB_RECOMMENDED_VERSION.equals(version))) {
						StringTokenizer versionTokens = new StringTokenizer(version, ".");
						StringTokenizer reqVersionTokens = new StringTokenizer(
								DB_RECOMMENDED_VERSION, ".");

						// When one string has fewer parts, the loop stops at the shorter length
						// and the result stays true, so "10.00" passes.
						while (reqVersionTokens.hasMoreTokens()
								&& versionTokens.hasMoreTokens()) {
							// A non-numeric part throws NumberFormatException, which the catch
							// turns into false.
							long min = Long.parseLong(reqVersionTokens
									.nextToken());
							long value = Long.parseLong(versionTokens
									.nextToken());

							if (min > value) {
								logger
										.info("#### SQLServer database version "
												+ version
												+ " does not meet the recommended version of "
												+ DB_RECOMMENDED_VERSION + ".  ");
								return false;
							} else if (value > min) {
								break;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			logger.error("checkDBPatchVersion threw exception"+e.getMessage());
			result = false;
		} finally {
			// Only the result set and statement are closed here; the shared connection stays with
			// DBConnection for later calls.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// do nothing
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					// do nothing
				}
			}


		}
		logger.info("checkDBPatchVersion method end ");

		return result;

	}
	
	/**
	 * Check that the major version of the SQL Server is 2008 or later.
	 */
	boolean checkForSqlServer2008(StringBuilder ver) {
		// Reloads the shared connection from the stored cps settings, then passes when the first
		// part of the product version is at least 10, so "10.50.1600" passes and "9.00.5000"
		// fails.
		logger.info("checkForSqlServer2008 method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		java.sql.Connection conn = null;

		try {

			String dbName = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
			String dbHost = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
			String dbPort = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
			String dbUser = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
			// isValidated stored the password encrypted, so it is decrypted here before
			// connecting.
			String dbPassword = 	PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false));
			String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_ENCRYPTION_METHOD", false);

       // Any open shared connection is closed first; a failure to close is only logged, so the
       // reload still happens.
       try {
           DBConnection.closeConnection();
       } catch (Exception ex) {
       	logger.error("connection cannot be closed"+ex.getMessage());
       }
		DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
		conn = DBConnection.getConnection();

			pstmt = conn.prepareStatement("select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version");
			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				// With no row, or when execute produces no result set, the method falls through
				// and returns the initial true.
				if (rs.next()) {
					String version = rs.getString("version");

					ver.append(version);

					logger.info("#### SQL SERVER " + version + " detected.");

					StringTokenizer versionTokens = new StringTokenizer(version, ".");
						
						long value = Long.parseLong(versionTokens.nextToken());

							if (10 > value) {
								logger.info("#### SQLServer 2008 not found ");
								return false;
							}else{
							return true;}
							}
			}
		} catch (Exception e) {
			// Any failure in connecting, querying or parsing returns false.
			logger.error("checkForSqlServer2008 threw exception"+e.getMessage());
			result = false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// do nothing
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					// do nothing
				}
			}


		}
		logger.info("checkForSqlServer2008 method end ");

		return result;

	}
	
	/**
	 * Check that the major version of the SQL Server is 2012 or later.
	 */
	boolean checkForSqlServer2016(StringBuilder ver) {
		// Same steps as checkForSqlServer2008 with a threshold of 11, so "11.0.2100" passes and
		// "10.50.1600" fails; validateData uses it to accept or block an external server.
		logger.info("checkForSqlServer2016 method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		java.sql.Connection conn = null;

		try {

			String dbName = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
			String dbHost = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
			String dbPort = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
			String dbUser = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
			String dbPassword = 	PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false));
			String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_ENCRYPTION_METHOD", false);

       try {
           DBConnection.closeConnection();
       } catch (Exception ex) {
       	logger.error("connection cannot be closed"+ex.getMessage());
       }
		DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
		conn = DBConnection.getConnection();

			pstmt = conn.prepareStatement("select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version");
			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				if (rs.next()) {
					String version = rs.getString("version");

					ver.append(version);

					logger.info("#### SQL SERVER " + version + " detected.");

					StringTokenizer versionTokens = new StringTokenizer(version, ".");
						
						// Only the first dot-separated part is parsed; a non-numeric value throws
						// and the catch returns false.
						long value = Long.parseLong(versionTokens.nextToken());

							if (11 > value) {
								logger.info("#### SQLServer version is below 2012");
								return false;
							}else{
							return true;}
							}
			}
		} catch (Exception e) {
			logger.error("checkForSqlServer2016 threw exception"+e.getMessage());
			result = false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// do nothing
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					// do nothing
				}
			}


		}
		logger.info("checkForSqlServer2016 method end ");

		return result;

	}
    
    
    private boolean testConnect() {
    	// Loads a connection from the stored cps settings and, unless an upgrade is pending, asks
    	// the user what to do when the database already exists. Returns false when loading fails
    	// and true otherwise; a declined question is reported through upgrade_warning_shown
    	// instead of the return value.
    	logger.info("testConnect method start");
        
        try {
       			/*
       			 * method which tests connection ,it takes db properties from propertyValuesDataHandler then calls
       			 * DBConnection.loadConnection.
       			 */
				String host = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_HOST", false);
				String port = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PORT", false);
				String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_NAME", false);
				String password = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PASSWORD", false);
				String user = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_USER", false);
				String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_ENCRYPTION_METHOD", false);
       
       
       			logger.info("host-" + host);
       			logger.info("port-" + port);
       			logger.info("dbName-" + dbName);
       			logger.info("user" + user);
       
       			// equalsIgnoreCase accepts "TRUE" or "True"; a missing value counts as no upgrade.
       			boolean upgradeRequired = "true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false));
       			logger.info("upgradeRequired" + upgradeRequired);
       			try {
       			
       				// Decrypts the value isValidated stored encrypted.
       				password = PropertyConstants.decryptProperties(password);
       				DBConnection.loadConnection(host, port, dbName, user, password, encryptionMethod);
       				logger.info("DBConnection.loadConnection ends");
       	
       				// Because of the short-circuit &&, testDatabaseExists runs only when no
       				// upgrade is pending. A found database sets DATABASE_EXISTS to true and
       				// ORIGINAL_UPGRADE_REQUIRED to false before the question is asked.
       				if (!upgradeRequired && DBConnection.testDatabaseExists()) {
       					propertyValuesDataHandler.setValue("common", "DATABASE_EXISTS", "true");
						propertyValuesDataHandler.setValue("common", "ORIGINAL_UPGRADE_REQUIRED", "false");
       	
       					String PromptServiceExistError = getString("DatabasePanel_Error") + ". \n"
       							+ getString("DatabasePanel_Error2") + "?";
       	
       					boolean result = false;
       	
       					result = (askWarningQuestion(getString("DBPasswordPanel_Title"), PromptServiceExistError,
       							37, 47) == 47);
       	
       					// A return of 47 lets the step go on; any other answer sets
       					// upgrade_warning_shown so validateData stops.
       					if (result) {
       						upgrade_warning_shown = false;
       					} else {
       						upgrade_warning_shown = true;
       					}
       				}
       			} catch (Exception e) {
       				// Loading failed: the message and up to 22 stack frames are collected, and the
       				// method returns false on either path.
       				StringBuilder builder = new StringBuilder();
       				builder.append(e.getLocalizedMessage());
       				logger.error( "testConnect method threw exception"+e+e.getMessage());
       	
       				StackTraceElement[] traces = e.getStackTrace();
       				for (int i = 0; i < traces.length; i++) {
       					builder.append(traces[i].toString());
       					builder.append('\n');
       	
       					if (i > 20) {
       						return false;
       					}
       				}
       				return false;
       			} finally {
       				// The connection is closed after the test on every path; the later helpers
       				// load their own.
       				DBConnection.closeConnection();
       			}
       		} catch (Exception e) {
       			// Failures outside the inner try, such as reading the settings, abort the step
       			// with an IzPackException.
       			logger.error("threw exception-" + e.getMessage());
       			throw new IzPackException("threw exception-" + e.getMessage());
       		}
        	

        logger.info("testConnect method end");
        return true;
        
    }
    
    /**
     * Hook called by isValidated after validation passes; here it only logs.
     */
    protected void persistData() {
        logger.info("persistData method start");
        logger.info("persistData method end");
	}
	
	private int checkCompatibilityLevel() throws Exception {
		// Reads compatibility_level from sys.databases for the stored database name and returns
		// it, so a level of 130 returns 130. It returns 100 when no row matches or the query
		// fails; only reading or decrypting the settings before the try can throw.
		logger.info("checkCompatibilityLevel method start");
		PreparedStatement pstmt = null;

		int value = 100;

		String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);

		String dbHost = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
		String dbPort = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
		String dbUser = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
		String dbPassword = PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false));
		String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
				"DB_ENCRYPTION_METHOD", false);

		try {
			DBConnection.closeConnection();
		} catch (Exception ex) {
			logger.error("connection cannot be closed" + ex.getMessage());
		}
		try {
			DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);

			java.sql.Connection conn = DBConnection.getConnection();

			String checkCompatibilityCommand = "SELECT compatibility_level  FROM sys.databases WHERE name = ?";
			ResultSet rs = null;

			InstallLogger.getInstance().log(getClass(), Level.INFO, checkCompatibilityCommand);

			pstmt = conn.prepareStatement(checkCompatibilityCommand);
			// The database name is bound as a parameter, not pasted into the SQL text.
			pstmt.setString(1, dbName);

			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				if (rs.next()) {
					String compatibility_level = rs.getString("compatibility_level");
					logger.info("#### SQL SERVER compatibility_level " + compatibility_level + " detected.");
					// parseInt throws on a non-numeric value, and the catch then keeps 100.
					value = Integer.parseInt(compatibility_level);

				}
			}

		} catch (Exception ex) {
			InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
			logger.error("checkCompatibilityCommand threw exception--" + ex.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					logger.error("checkCompatibilityCommand threw exception---" + e.getMessage());
				}
			}
		}
		logger.info("checkCompatibilityCommand method end ");
		return value;
	}
	
	/**
	 * Check that the version of the SQL Server is 32 bit
	 */
	boolean checkFor32bitInstance() {
		// Reloads the shared connection and reads @@Version. Text containing "Intel X86" stores
		// common SQLSERVER_IS32bit as "true" and returns true, and other text returns false. A
		// query failure returns false, so an unreachable server is not reported as 32-bit.
		logger.info("checkFor32bitInstance method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		java.sql.Connection conn = null;

		try {

			String dbName = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
			String dbHost = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
			String dbPort = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
			String dbUser = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
			String dbPassword = 	PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false));
			String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_ENCRYPTION_METHOD", false);

       try {
           DBConnection.closeConnection();
       } catch (Exception ex) {
       	logger.error("connection cannot be closed"+ex.getMessage());
       }
		DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
		conn = DBConnection.getConnection();

			pstmt = conn.prepareStatement("Select @@Version");
			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				if (rs.next()) {
					String instanceVersion = rs.getString(1);


					if (instanceVersion != null) {
						if (instanceVersion.contains("Intel X86")){
							boolean sql32Bit = true;
							propertyValuesDataHandler.setValue("common", "SQLSERVER_IS32bit",String.valueOf(sql32Bit));

							return true;
						}
						else
						return false;

					}
				
			}}
		} catch (Exception e) {
			logger.error("checkFor32bitInstance threw exception"+e.getMessage());
			result = false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// do nothing
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					// do nothing
				}
			}


		}
		logger.info("checkForSqcheckFor32bitInstance method end ");

		return result;

	}
    
	public ArrayList<String> getDatabasesList(){
		// Reloads the shared connection and returns every name from sys.databases in result order;
		// an empty list comes back when there are no rows or any step fails.
		logger.info("getDatabasesList method start");
		boolean result = true;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		java.sql.Connection conn = null;
		ArrayList<String> dbNameList = new ArrayList<String>();

		try {

			String dbName = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
			String dbHost = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
			String dbPort = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
			String dbUser = 	propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
			String dbPassword = 	PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false));
			String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_ENCRYPTION_METHOD", false);

       try {
           DBConnection.closeConnection();
       } catch (Exception ex) {
       	logger.error("connection cannot be closed"+ex.getMessage());
       }
		DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
		conn = DBConnection.getConnection();

			pstmt = conn.prepareStatement("SELECT name FROM sys.databases ;");
			if (pstmt.execute()) {
				rs = pstmt.getResultSet();
				if (rs.next()) {
				 int i=1;	
				 
				// do/while because the first rs.next() has already moved onto row one; a plain
				// while loop would skip that row.
				do {
					 dbNameList.add(rs.getString("name"));					
					i++;	
					} while(rs.next());
				// Returning here still runs the finally block, which closes rs and pstmt.
				return dbNameList;
			}
				return dbNameList;
		}} catch (Exception e) {
			logger.error("getDatabasesList threw exception"+e.getMessage());
			result = false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// do nothing
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					// do nothing
				}
			}


		}
		logger.info("getDatabasesList method end ");

		return dbNameList;
		
	}

}
