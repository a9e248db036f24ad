/*
 * Presents the installer step where the user picks whether to run predeployment, deployment or
 * both, and for deployment chooses between the local system account and a named service account
 * with credentials. The constructor lays out a left panel, a vertical separator and a scrollable
 * GridBag form. panelActivate restores the choices from the "common" section held by
 * PropertyValuesDataHandler, and enables predeployment only when stored results and folders show
 * an earlier run succeeded. actionPerformed keeps the credential fields and the Next button in
 * step with the selections. isValidated checks credentials and then calls persistData, which
 * writes the selections back and encrypts the password.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.MultiLineLabel;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class SelectDeploymentOptionPanel extends BasePanel implements ActionListener {

	private static final long serialVersionUID = 5821540304323581973L;
	private static final transient Logger logger = Logger
			.getLogger(SelectDeploymentOptionPanel.class.getName());
	protected JPanel titlePanelsContainer;

	/**
	 * Reads and writes the "common" section values that panelActivate, isPreDeployementValid and
	 * persistData share.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Recomputed by displayPanel on each activation. When false, panelActivate moves the user on
	 * to another panel and isValidated lets navigation pass unchecked.
	 */
	boolean showPanel = false;
	/**
	 * Chooses the direction taken when the panel is hidden: forward if true, back if false. It is
	 * flipped each time displayPanel decides to hide the panel.
	 */
	boolean panelAlreadyVisited = false;
	JCheckBox preDeployCheckbox = null;
	JCheckBox deployCheckbox = null;
	JLabel 	  servicesLabel = null;
	JLabel 	  userIdLabel = null;
	JTextField 	userIDTextField = null;
	JLabel 	  passwordLabel = null;
	JPasswordField passwordTextField = null;
	MultiLineLabel noteLabel = null;
	JRadioButton localSystemAccount;
	JRadioButton thisAccount;
	protected JLabel documentLabel;
	public SelectDeploymentOptionPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		// Sets the three regions: the left panel goes WEST, the scrollable form EAST and the
		// separator CENTER between them.
		setLayout(new BorderLayout());

		JPanel leftJPanel = createLeftPanel(panel);
		this.add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		JScrollPane scrollPane = scrollPane(contentPanel);
		this.add(scrollPane, BorderLayout.EAST);

		this.add(new JSeparator(SwingConstants.VERTICAL),BorderLayout.CENTER);
		// This one constraints object is reused for every add. GridBagLayout copies it at each
		// add, so only the fields set before an add change and the rest carry forward. For
		// example, weighty stays 0 from row 1 until row 10 sets it back to 1.0.
		GridBagConstraints gbConstraints = new GridBagConstraints();

		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.weightx = 1.0;
		// The title row and the last row both get vertical weight 1.0, so extra height is shared
		// between the top and the bottom and the rows in between stay packed.
		gbConstraints.weighty = 1.0;
		gbConstraints.gridwidth = 3;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		gbConstraints.anchor = GridBagConstraints.NORTH;

		JLabel panelTitleLabel = LabelFactory.create(getString("deploymentOptionLabel.Label1"), JLabel.LEADING);
		panelTitleLabel.setVerticalAlignment(SwingConstants.TOP);
		panelTitleLabel.setVerticalTextPosition(SwingConstants.TOP);
		Font boldFont = new Font("", Font.BOLD, panelTitleLabel.getFont().getSize());
		panelTitleLabel.setFont(boldFont);
		contentPanel.add(panelTitleLabel, gbConstraints);

		preDeployCheckbox = new JCheckBox(getString("deploymentOptionLabel.Label2"));
		preDeployCheckbox.setOpaque(false);
		// By default, Predeployment checkbox is disabled. It will be enabled
		// during panelActivate after checking installation configuration.
		preDeployCheckbox.setEnabled(false);
		preDeployCheckbox.addActionListener(this);

		deployCheckbox = new JCheckBox(getString("deploymentOptionLabel.Label3"));
		deployCheckbox.setOpaque(false);
		// This default holds only until panelActivate replaces it with the stored DEPLOY value.
		deployCheckbox.setSelected(true);
		deployCheckbox.addActionListener(this);

		servicesLabel = LabelFactory.create(getString("deploymentOptionLabel.Label4"), JLabel.LEADING);
		// The group makes the two account choices mutually exclusive. enableDisableCredentials
		// relies on this to tell which credential state applies.
		ButtonGroup group = new ButtonGroup();
	
		localSystemAccount = new JRadioButton(getString("deploymentOptionPanel.localSystemAccount"), false);
		localSystemAccount.setOpaque(false);
		localSystemAccount.setSelected(true);
		group.add(localSystemAccount);
		localSystemAccount.addActionListener(this);		
		// It is created selected, but the group already holds localSystemAccount's selection when
		// it is added, and ButtonGroup then clears the new button. The local system account
		// therefore starts as the choice.
		thisAccount = new JRadioButton(getString("deploymentOptionPanel.thisAccount"), true);
		thisAccount.setOpaque(false);
		group.add(thisAccount);
		thisAccount.addActionListener(this);
		setInitialFocus(localSystemAccount);
		
		userIdLabel = LabelFactory.create(getString("deploymentOptionLabel.Label5"), JLabel.LEADING);
		userIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		userIDTextField = new JTextField(20);
		userIDTextField.setHorizontalAlignment(SwingConstants.LEFT);
		
		passwordLabel = LabelFactory.create(getString("deploymentOptionLabel.Label6"), JLabel.LEADING);
		passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordTextField = new JPasswordField(17);
		passwordTextField.setHorizontalAlignment(SwingConstants.LEFT);
		
		noteLabel = createMultiLineLabel(getString("deploymentOptionLabel.Label7"));

		
		String panelText  = "<html><b>"+getString("doclink")+"<a href= \" http://docs.example/go/product_documentation \">"+getString("documentHyperlink")+"</a></html>";
		documentLabel = LabelFactory.create(panelText, JLabel.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Opens the documentation page in the default browser when the label is clicked. Any
		// exception from the browse call is caught and ignored, so the panel stays usable where no
		// desktop browser is available.
		documentLabel.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent e) {											
				try {
					Desktop.getDesktop().browse(new URI("http://docs.example/go/product_documentation"));
				} catch (Exception e1) {
					
				}
			}
		});
		
		
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 1;
		gbConstraints.gridwidth = 3;
		gbConstraints.weighty=0;
		gbConstraints.insets = new Insets (0,  0,  0,  0);
		gbConstraints.anchor = GridBagConstraints.NORTH;
		contentPanel.add(preDeployCheckbox, gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 2;
		gbConstraints.gridwidth = 3;
		gbConstraints.insets = new Insets (5,  0,  0,  0);
		contentPanel.add(deployCheckbox, gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 3;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0;
		gbConstraints.insets = new Insets (5,  0,  0,  0);
		contentPanel.add(servicesLabel, gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 4;
		gbConstraints.gridwidth = 3;
		gbConstraints.insets = new Insets (5,  10,  0,  0);
		contentPanel.add(localSystemAccount, gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 5;
		gbConstraints.gridwidth = 3;
		gbConstraints.insets = new Insets (5,  10,  0,  0);
		contentPanel.add(thisAccount, gbConstraints);

		// The credential rows use single-column cells with weightx 0 and left insets of 30 for
		// labels and 100 for fields. This forms an indented two-column block under the radio
		// buttons.
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 7;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 0;
		gbConstraints.insets = new Insets (5,  30,  0,  0);
		userIdLabel.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(userIdLabel, gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 7;
		gbConstraints.gridwidth = 1;
		gbConstraints.weightx = 0;
		gbConstraints.insets = new Insets (5,  100,  0,  0);
		userIDTextField.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(userIDTextField, gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 8;
		gbConstraints.weightx = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets (5,  30,  0,  0);
		passwordLabel.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(passwordLabel, gbConstraints);

		gbConstraints.gridx = 1;
		gbConstraints.gridy = 8;
		gbConstraints.weightx = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.insets = new Insets (5,  100,  0,  0);
		passwordTextField.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(passwordTextField, gbConstraints);

		gbConstraints.gridx = 0;
		gbConstraints.gridy = 9;
		gbConstraints.weightx = 1;
		gbConstraints.gridwidth = 3;
		gbConstraints.weightx = 0;
		gbConstraints.insets = new Insets (5,  0,  0,  0);
		contentPanel.add(noteLabel, gbConstraints);
		
		// Weight 1.0 together with PAGE_END pins the documentation link to the bottom of the form.
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 10;
		gbConstraints.gridwidth = 3;
		gbConstraints.weighty = 1.0;
		gbConstraints.anchor = GridBagConstraints.PAGE_END;
		gbConstraints.insets = new Insets (0,  0,  0,  0);
		contentPanel.add (documentLabel, gbConstraints);
		getLayoutHelper().completeLayout();

	}

	/**
	 * Runs each time the panel is shown and refreshes its state from stored values rather than
	 * keeping the last on-screen choices.
	 */
	@Override
	public void panelActivate() {

		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method starts");

			try {
				// get current installer data
				String installStr = propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING",false);
				String deployStr = propertyValuesDataHandler.getValueForSectionAndCommonName("common",	"DEPLOY",false);
		
				Boolean install;
				// A missing or blank value counts as true. Otherwise only "true" in any case is
				// true, so "False", "yes" or "1" all give false.
				if (installStr == null|| installStr.trim().length() == 0) {
					// by default, if no information is available, set to true
					install = true;
				} else {
					install = "true".equalsIgnoreCase(installStr);
				}

				Boolean deploy;
				if (deployStr == null|| deployStr.trim().length() == 0) {
					deploy = true;
				} else {
					deploy = "true".equalsIgnoreCase(deployStr);
				}

				deployCheckbox.setSelected(deploy);
				// The selection is set before the enabled state, so a box that ends up disabled
				// can still show, and later save, a stored true.
				preDeployCheckbox.setSelected(install);

				// enable the preDeploy checkbox only if a previous predeployment completed successfully
				preDeployCheckbox.setEnabled(isPreDeployementValid());

				// Syncs the account controls with the deploy state just restored. Without this,
				// fields could stay editable while deploy is off.
				enableDisableCredentials();
			} catch (Exception exception) {
				logger.error("panelActivate threw exception"
						+ exception.getMessage());
			}

			logger.info("panelActivate method starts");
		} else if (this.panelAlreadyVisited) {
			parent.navigateNext();
		} else {
			parent.navigatePrevious();
		}

	}

	/**
	 * Sets showPanel from returnedValue. True shows the panel; false hides it and flips
	 * panelAlreadyVisited so the next hidden activation moves the other way. The try block assigns
	 * true, so the panel is shown.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start"+ this.panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			returnedValue = true;
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}

		if (!returnedValue) {
			this.panelAlreadyVisited = !(this.panelAlreadyVisited);
			showPanel = false;
		} else {
			showPanel = true;
		}

		logger.info("displayPanel method end");
	}

	/**
	 * One listener serves both checkboxes and both radio buttons, so any change refreshes the
	 * credential controls and the Next button together.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		logger.info("actionPerformed method start");
		enableDisableCredentials();

		// Next is locked only when neither step is chosen. Selecting either one, even a disabled
		// predeploy box restored as selected, unlocks it.
		if ((!preDeployCheckbox.isSelected()) && (!deployCheckbox.isSelected())) {
			parent.lockNextButton();
		} else {
			parent.unlockNextButton();
		}

		logger.info("actionPerformed method end");
	}

	/**
	 * Data is persisted only when validation passes, so a rejected page writes nothing. A hidden
	 * panel returns true without checking or saving.
	 */
	@Override
	public boolean isValidated() {
		if (showPanel) {
			logger.info("isValidated method starts");
			if (validateData()) {
				persistData();

				return true;
			}

			logger.info("validateData method ends");
			return false;
		}

		return true;
	}

	private boolean validateData() {
		logger.info("validateData method starts");

		// Credentials are required only when deploy is checked and the named account is chosen.
		// Input that is only spaces counts as empty, so a user ID of "  " is rejected with a
		// warning.
		if (deployCheckbox.isSelected() && thisAccount.isSelected()
				&& (((userIDTextField.getText().trim().length() == 0) || 
						(passwordTextField.getText().trim().length() == 0)))) {
			emitNotification(getString("deploymentOptionWarning.InvalidCredentials"));
			return false;
		}

		logger.info("validateData method ends");

		return true;
	}

	/**
	 * Returns true only if all three status values confirm a finished, successful predeployment
	 * and at least one selected component has its folder on disk. For example, PREDEPLOY "true",
	 * install_success "success", Installation_completed "TRUE", install_fmg "true" and an existing
	 * USER_MAGIC_FOLDER_6 give true even when install_cps is false.
	 */
	private boolean isPreDeployementValid() {
		logger.info("isPreDeployementValid method starts");
		try {
			// The PREDEPLOY and component flags must equal "true" exactly, while install_success
			// and Installation_completed match in any case.
			boolean predeployAlreadyDone = "true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","PREDEPLOY",false));
			boolean predeploySuccess = ("SUCCESS".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_success",false)));
			boolean predeployCompleted = ("true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common","Installation_completed",false)));
			boolean installCPS = ("true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cps",false)));
			boolean installFMG = ("true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_fmg",false)));
			boolean installCQAuthor = ("true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cqauthor",false)));
			boolean installCQPub = ("true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","install_cqpub",false)));
			// All four folder values are read before any check. If one of them is missing, the
			// File constructor throws, and the whole check fails even when that component was not
			// selected.
			File mf5 = new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_5",false));
			File mf6 = new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_6",false));
			File mf9 = new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_9",false));
			File mf10 = new File (propertyValuesDataHandler.getValueForSectionAndCommonName("common","USER_MAGIC_FOLDER_10",false));
			// The four checks share the same three status conditions and differ only in the
			// component flag and the folder that must exist.
			if(predeployCompleted && predeployAlreadyDone && predeploySuccess && installCPS &&(mf5.exists()))
				return true;
			if(predeployCompleted && predeployAlreadyDone && predeploySuccess && installFMG && (mf6.exists()))
				return true;
			if(predeployCompleted && predeployAlreadyDone && predeploySuccess && installCQAuthor && (mf9.exists()))
				return true;
			if(predeployCompleted && predeployAlreadyDone && predeploySuccess && installCQPub && (mf10.exists()))
				return true;
		} catch (Exception e) {
			logger.error("threw exception-" + e.getMessage());
			// The exception is rethrown as IzPackException. panelActivate catches it and only logs
			// it, which leaves the predeploy box disabled.
			throw new IzPackException("threw exception-" + e.getMessage());
		}

		logger.info("isPreDeployementValid method ends");

		return false;
	}

	/**
	 * Sets the account controls to one of three states. Deploy off disables everything, including
	 * the radio buttons. The local account enables only the radio buttons. The named account
	 * enables everything. If no radio is selected while deploy is on, the controls keep their
	 * current state.
	 */
	private void enableDisableCredentials() {
		logger.info("enableDisableCredentials method starts");
		if (!deployCheckbox.isSelected()) {
			logger.info("1111111");
			localSystemAccount.setEnabled(false);
			thisAccount.setEnabled(false);
			userIDTextField.setEditable(false);
			userIDTextField.setEnabled(false);
			userIdLabel.setEnabled(false);
			passwordTextField.setEditable(false);
			passwordTextField.setEnabled(false);
			passwordLabel.setEnabled(false);
		} else { if(localSystemAccount.isSelected()) {
			logger.info("22222");

			localSystemAccount.setEnabled(true);
			thisAccount.setEnabled(true);
			userIDTextField.setEditable(false);
			userIDTextField.setEnabled(false);
			userIdLabel.setEnabled(false);
			passwordTextField.setEditable(false);
			passwordTextField.setEnabled(false);
			passwordLabel.setEnabled(false);
		  } else if(thisAccount.isSelected()) {
			logger.info("333333");

			localSystemAccount.setEnabled(true);
			thisAccount.setEnabled(true);
			userIDTextField.setEditable(true);
			userIDTextField.setEnabled(true);
			userIdLabel.setEnabled(true);
			passwordTextField.setEditable(true);
			passwordTextField.setEnabled(true);
			passwordLabel.setEnabled(true);
		}
	}
	
		logger.info("enableDisableCredentials method ends");
	}

	/**
	 * Each step is written under two keys: INSTALLER_PROCESSING and CONFIGURE follow predeploy,
	 * while DEPLOY and START_SERVERS follow deploy.
	 */
	protected void persistData() {
		logger.info("persistData method starts");

		try {
			propertyValuesDataHandler.setValue("common", "INSTALLER_PROCESSING", String.valueOf(preDeployCheckbox.isSelected()));
			propertyValuesDataHandler.setValue("common", "CONFIGURE", String.valueOf(preDeployCheckbox.isSelected()));

			propertyValuesDataHandler.setValue("common", "DEPLOY", String.valueOf(deployCheckbox.isSelected()));
			propertyValuesDataHandler.setValue("common", "START_SERVERS", String.valueOf(deployCheckbox.isSelected()));

			// Account values are written only for a named-account deployment. In every other case,
			// previously stored SERVICE_ACCOUNT and SERVICE_PASSWORD values stay as they were.
			if (deployCheckbox.isSelected() && thisAccount.isSelected()) {
				propertyValuesDataHandler.setValue("common", "SERVICE_ACCOUNT", userIDTextField.getText().trim());
				// The trimmed password is stored only in its encrypted form, as returned by
				// PropertyConstants.encryptProperties.
				propertyValuesDataHandler.setValue("common", "SERVICE_PASSWORD", PropertyConstants.encryptProperties(passwordTextField.getText().trim()));
			}
		} catch (Exception e) {
			logger.error("threw exception-" + e.getMessage());
			throw new IzPackException("threw exception-" + e.getMessage());
		}

		logger.info("persistData method ends");
	}
}
