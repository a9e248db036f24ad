/*
 * Defines an installer wizard panel that asks whether to install an embedded Microsoft SQL Server
 * and, if so, where, and stores the answer as the common properties install_mssql and mssql_path.
 * On each activation displayPanel sets showPanel from stored installer properties. A hidden panel
 * moves the wizard on by itself, while a shown one fills the path field from mssql_path or from a
 * Program Files default. The radio buttons enable or disable the path controls through
 * actionPerformed. When the user leaves, isValidated records the radio choice and runs
 * basicRulesForSQLDB, which checks the .NET Framework and Windows Installer prerequisites in the
 * registry, and only then persists the path, relying on the showPanel value that panelActivate
 * computed.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.adobe.connectpro.install.panels.properties.WindowsInstallerVersionCheck;
import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.ButtonFactory;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.path.PathInputBase;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Acts as its own ActionListener for both radio buttons and both path buttons; the choice and path
 * live only in the Swing components until persistData copies them into the property store.
 */
public class DatabaseSelectionPanel extends BasePanel implements ActionListener
{
	private static final long serialVersionUID = 3833748780590905399L;
	private static Logger logger = Logger.getLogger(DatabaseSelectionPanel.class);

	/**
	 * Every decision here reads or writes this store by section and name, and values are tested
	 * with contains rather than equals, so any value containing "true" counts as true.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Written only by displayPanel; false makes isValidated accept without checks and makes
	 * panelActivate navigate away.
	 */
	boolean showPanel = false;
	/**
	 * Flipped each time displayPanel finds the panel hidden: starting false, the first hidden
	 * activation flips it to true and goes next, and the following hidden activation flips it back
	 * to false and goes previous.
	 */
	boolean panelAlreadyVisited = false;

	/** The group radio button. */
	private JRadioButton yesRadio;
    /**
     * Selected means install_mssql is written as "true" and the path controls are enabled;
     * yesRadio means the opposite.
     */
    private JRadioButton noRadio;

	/**
	 * The SQL Server installation directory.
	 */
	protected JTextField textField;

	/** The choose button. */
	protected JButton chooseButton;

	/** The default path button. */
	protected JButton defaultButton;

	/** The documentation link label. */
	protected JLabel documentLabel;

	/**
	 * The constructor.
	 * 
	 * @param panel
	 *            The panel.
	 * @param parent
	 *            The parent window.
	 * @param installData 
	 * 			  The GUIInstallData.
	 * @param resources
	 *            The resources.
	 * @param log
	 *            The log.
	 * @throws Exception
	 */
	public DatabaseSelectionPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
			Log log) throws Exception
	{
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("DatabaseSelectionPanel constructor start");
		// BorderLayout replaces the layout handed to super, placing the left panel WEST, the form
		// EAST and a vertical separator in CENTER.
		setLayout(new BorderLayout());

		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);
		
		// centre the panel with radio buttons

		JPanel contentPanel = new JPanel();
		JScrollPane scrollPane = scrollPane(contentPanel);
		add(scrollPane, BorderLayout.EAST);
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        add(separator, BorderLayout.CENTER);

		// We add a central panel that spaces the contents
		contentPanel.setLayout(new GridBagLayout());

		// One constraints object is reused for every cell; GridBagLayout copies it on each add, so
		// weightx 1.0 and fill HORIZONTAL carry over to all later cells and only the fields
		// changed before an add differ.
		GridBagConstraints constraints = new GridBagConstraints();
		
		ButtonGroup group = new ButtonGroup();
		yesRadio = new JRadioButton(getString("DatabaseSelectionPanel.agree"), true);
        yesRadio.setName(GuiId.LICENCE_YES_RADIO.id);
        yesRadio.setHorizontalAlignment(SwingConstants.LEFT);
        yesRadio.setVerticalAlignment(SwingConstants.BOTTOM);
        yesRadio.setOpaque(false);

        yesRadio.addActionListener(this);
        noRadio = new JRadioButton(getString("DatabaseSelectionPanel.notagree"), false);
        noRadio.setName(GuiId.LICENCE_NO_RADIO.id);
        noRadio.setHorizontalAlignment(SwingConstants.LEFT);
        noRadio.setVerticalAlignment(SwingConstants.BOTTOM);
        noRadio.setOpaque(false);
        noRadio.setSelected(true);
        
        // noRadio joins the group first while selected, so when yesRadio joins still selected from
        // its constructor the group deselects it; the form therefore starts with noRadio chosen
        // and the path controls enabled.
        group.add(noRadio);
        group.add(yesRadio);
        noRadio.addActionListener(this);
		setInitialFocus(yesRadio);
		
		textField = new JTextField(50);
		chooseButton = ButtonFactory.createButton(parent.getMessages().get("DatabaseSelectionPanel.browse"),
				installData.buttonsHColor);
		chooseButton.setName(GuiId.BUTTON_BROWSE.id);
		chooseButton.addActionListener(this);
		defaultButton = ButtonFactory.createButton(parent.getMessages().get("DatabaseSelectionPanel.default"),
				installData.buttonsHColor);
		defaultButton.addActionListener(this);

		constraints.fill = GridBagConstraints.HORIZONTAL;

		// radio buttons first ...
		//
		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(yesRadio, constraints);
        
		constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(5, 0, 0, 0);
        contentPanel.add(noRadio, constraints);

		// path editors (without buttons)
		//
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 2;
		// The path field spans three columns so the two buttons in row 3 can sit under columns 1
		// and 2.
		constraints.gridwidth = 3;
		constraints.insets = new Insets(10, 0, 0, 5);
		contentPanel.add(textField, constraints);

		// browse and default buttons
		//
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(chooseButton, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 10, 0, 5);
		contentPanel.add(defaultButton, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 3;
		// Row 4 takes all spare height and anchors at PAGE_END, which pushes the documentation
		// link to the bottom of the form.
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.PAGE_END;
		constraints.insets = new Insets(0, 0, 0, 0);
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink")
				+ "<a href= \" http://docs.example/go/product_documentation_en \">" + getString("documentHyperlink")
				+ "</a></html>", SwingConstants.LEADING);

		// A JLabel renders the href but does not follow it, so the hand cursor and click listener
		// make the label act as a link that opens the same address in the default browser.
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
		    public void mouseClicked( MouseEvent e ) {
		        try {
		              // Any failure to open the browser is ignored and the installer carries on.
		              Desktop.getDesktop().browse( new URI( "http://docs.example/go/product_documentation_en" ) );
		        } catch ( Exception e1 ) {
		        }
		    }
		});
		contentPanel.add(documentLabel, constraints);
		getLayoutHelper().completeLayout();
		
		logger.info("DatabaseSelectionPanel constructor end");
	}

	/**
	 * Called when the panel becomes active; fills in the SQL Server path or
	 * skips the panel when it is not to be displayed.
	 */
	public void panelActivate()
	{
		// Stays empty when neither mssql_path nor the ProgramFiles environment variable yields a
		// value.
		String path = "";
		//this flag is to determine if the panel is to be displayed or not.
		displayPanel();

		// showPanel was just recomputed, so the decision reflects the property values at this
		// activation.
		if (showPanel)
		{
			logger.info("panelActivate method start");
			try
			{
				// A stored non-empty mssql_path, such as one written by persistData on an earlier
				// pass, takes precedence over the default.
				if (!(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"mssql_path", false) == null)
						&& !(propertyValuesDataHandler.getValueForSectionAndCommonName("common",
								"mssql_path", false).equals("")))
				{
					path = propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"mssql_path", false);
					textField.setText(path);
				}else{
					// The default is the ProgramFiles variable plus \Microsoft SQL Server, e.g.
					// C:\Program Files\Microsoft SQL Server; the default button rebuilds the same
					// value.
					String userHome = System.getenv("ProgramFiles");
					if (userHome != null)
					{
						path = userHome + "\\Microsoft SQL Server";
					}
					textField.setText(path);
					
				}
				// When install_mssql does not contain "true", the not-install choice is restored;
				// setSelected fires no ActionEvent, so actionPerformed does not run and the browse
				// and default buttons keep their current state.
				if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"install_mssql", true).contains("true"))
				{
					textField.setEnabled(false);
					yesRadio.setSelected(true);
				}

				// add key listener for text field
				textField.addKeyListener(new KeyListener()
				{

					@Override
					public void keyReleased(KeyEvent e)
					{
						// Next is locked while the field holds only whitespace and is unlocked
						// after any key that leaves text in it.
						if (textField.getText().trim().equals(""))
						{
							parent.lockNextButton();
						}
						else
						{
							parent.releaseGUI();
							parent.unlockNextButton(false);
						}
					}

					@Override
					public void keyPressed(KeyEvent e)
					{
						
					}

					@Override
					public void keyTyped(KeyEvent e)
					{
						
					}

				});

			}
			catch (Exception e)
			{
				// Exceptions go only to standard error; the panel stays shown with whatever was
				// filled in so far.
				e.printStackTrace();
			}
			logger.info("panelActivate method end");
		}
		else
		{
			// For a hidden panel the direction comes from panelAlreadyVisited as just toggled by
			// displayPanel: true goes forward, false goes back.
			if (panelAlreadyVisited)
			{
				parent.navigateNext();
			}
			else
			{
				parent.navigatePrevious();
			}
		}

	}

	/**
	 * checks conditions based on which the panel needs to be displayed or not.
	 * 
	 */
	private void displayPanel()
	{
		logger.info("displayPanel method start" + panelAlreadyVisited);
		boolean returnedValue = false;

		try
		{
			// The panel shows only when all six hold: install_cps selected, INSTALLER_PROCESSING
			// true, a locale not containing tr, no cps upgrade required, not a Turkish OS, and no
			// existing SQL Server. Because contains is used, a locale such as tr_TR hides it.
			if (propertyValuesDataHandler.checkComponents("install_cps")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"INSTALLER_LOCALE", false).contains("tr")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("cps",
							"upgrade_required", false).contains("false")
					&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"is_turkish_os", false).contains("true")
					&& propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"sqlServerExists", false).contains("false"))
			{
				returnedValue = true;
			}
		}
		catch (Exception e)
		{
			// An exception leaves returnedValue false, so a failing lookup hides the panel and
			// also flips panelAlreadyVisited.
			logger.error("displayPanel threw exception"+e.getMessage(),e);
		}
		if (!returnedValue)
		{
			// Only the hidden outcome toggles the flag; a shown panel leaves the alternation
			// unchanged.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		}
		else
		{
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}

	/**
	 * Runs when the user tries to leave; a hidden panel always passes. For a shown panel, false
	 * keeps the user here because the .NET check failed or validateData refused.
	 */
	public boolean isValidated()
	{
		if (showPanel)
		{
			boolean returnValue = true;
			logger.info("isValidated method start");

			try
			{
				// install_mssql must be written before basicRulesForSQLDB, which reads it to
				// decide whether the prerequisite checks apply; choosing yesRadio writes false,
				// and the checks are skipped.
				if (noRadio.isSelected())
				{
					propertyValuesDataHandler.setValue("common", "install_mssql", "true");
				}
				else
				{
					propertyValuesDataHandler.setValue("common", "install_mssql", "false");
				}
				
				logger.info("installmssql-"+propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_mssql", false));
				
				// A false result shows the .NET Framework warning and blocks leaving; an answer of
				// 47 from askWarningQuestion also opens the download page.
				if (!basicRulesForSQLDB()){
					
						String dotNetlink = "<html><b>" + getString("DatabaseSettingsPanel_DotNetFrameworkMessage") + "<br>"
								+ getString("DatabaseSettingsPanel_DotNetFrameworkMessage2")
								+ "<a href= \" http://msdn.microsoft.com/en-us/netframework/cc378097.aspx \"> http://msdn.microsoft.com/en-us/netframework/cc378097.aspx </a>"
								+ getString("DatabaseSettingsPanel_DotNetFrameworkMessage3") + "</html>";
	
						String PromptServiceExistError = dotNetlink;
						boolean result = false;
						result = askWarningQuestion(getString("DatabaseSettingsPanel_DotNetFrameworkTitle"),
								PromptServiceExistError, 37, 47) == 47;
						if (result)
						{
							try
							{
								Desktop.getDesktop().browse( new URI( "http://msdn.microsoft.com/en-us/netframework/cc378097.aspx" ) );
							}
							catch ( Exception e2 )
							{
							}
						}
						logger.info("Installer: The embedded database requires Microsoft .NET Framework version 2.0 or greater. Please go to <A HREF=\"http://msdn.microsoft.com/netframework/\">http://msdn.microsoft.com/netframework/</a> to install the latest Microsoft .NET Framework before continuing with this installation.");
						return false;	
					}
								 
				// validateData always returns true here, so persistData runs whenever the
				// prerequisites pass.
				if (validateData())
				{
					persistData();
					returnValue = true;

				}
				else
				{
					returnValue = false;
				}

			}
			catch (Exception e)
			{
				// An exception before returnValue is reassigned leaves it at its initial true, so
				// the panel is accepted without persisting.
				e.printStackTrace();
				logger.error("isValidated threw exception-"+e.getMessage());
			}
			try
			{
				logger.info("isValidated method end-install_mssql--"+propertyValuesDataHandler.getValueForSectionAndCommonName(
						"common", "install_mssql", false) );
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return returnValue;

		}
		else
		{
			return true;
		}

	}

	/**
	 * The action listener.
	 * 
	 * @param e
	 *            The event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		logger.info("actionPerformed method start");
		Object source = e.getSource();
		// yesRadio disables the path field and both buttons so no path can be edited when SQL
		// Server is not to be installed; noRadio re-enables them.
		if(source == yesRadio)
		{
			textField.setEnabled(false);
			chooseButton.setEnabled(false);
			defaultButton.setEnabled(false);
		}
		if(source == noRadio)
		{
			textField.setEnabled(true);
			chooseButton.setEnabled(true);
			defaultButton.setEnabled(true);
		}
		if (source == chooseButton)
		{
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setName(GuiId.PATH_SELECTION_PANEL_FILE_CHOOSER.id);
			// The chooser opens at the current field text; if that is not a usable directory,
			// JFileChooser falls back to its own default location.
			fileChooser.setCurrentDirectory(new File(textField.getText()));
			fileChooser.setMultiSelectionEnabled(false);
			// DIRECTORIES_ONLY limits the pick to a folder; showSaveDialog only supplies the
			// dialog, and nothing is saved.
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
			int act = fileChooser.showSaveDialog(this);

			if (act == JFileChooser.APPROVE_OPTION)
			{
				String path = fileChooser.getSelectedFile().getAbsolutePath();
				textField.setText(path);
				// Next may have been locked by the key listener while the field was blank, so it
				// is unlocked once a path is filled in.
				if (!parent.getNavigator().isNextEnabled())
				{
					parent.releaseGUI();
					parent.unlockNextButton(false);
				}
			}
		}
		else if (source.equals(defaultButton))
		{
			String path="";
			// Same Program Files default as panelActivate; with ProgramFiles unset the field
			// becomes empty, yet Next is still unlocked.
			String userHome = System.getenv("ProgramFiles");
			if (userHome != null)
			{
				path = userHome + "\\Microsoft SQL Server";
			}
			textField.setText(path);
			if (!parent.getNavigator().isNextEnabled())
			{
				parent.releaseGUI();
				parent.unlockNextButton(false);
			}

		}
		logger.info("actionPerformed method end");
	}

	/**
	 * Gets the choosen path. The path variables will be substituted by the
	 * right values.
	 * 
	 * @return The choosen path.
	 */
	public String getPath()
	{
		logger.info("getPath method start");
		String chosenPath = textField.getText();
		// persistData stores the raw field text, not this normalized form.
		String normalizedPath = PathInputBase.normalizePath(chosenPath);
		logger.info("getPath method start");
		return (normalizedPath);
	}

	/**
	 * Checks the prerequisites (.NET Framework, Windows Installer) for
	 * installing the embedded SQL Server.
	 * 
	 * @return false if the .NET Framework is missing or the check failed.
	 */
	public boolean basicRulesForSQLDB() throws Exception
	{
		
		// Returns false only when the .NET check fails or anything throws. The checks apply only
		// for a non-Turkish OS with no existing SQL Server and install_mssql true; otherwise the
		// method returns true without touching the registry.
		logger.info("checkSQLServerExistence method start");
		try{
		if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
				"is_turkish_os", false).contains("true"))
		{
			if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"sqlServerExists", false).contains("false"))
			{
				logger.info("is_turkish_os-false && sqlServerExists false");
				
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"install_mssql", false).contains("true"))
				{
					logger.info("install_mssql-true ");
					logger.info("propertyValuesDataHandler.getValueForSectionAndCommonName(InstallerConstants.COMMON, 'netframework_ok')"+propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"netframework_ok", false));
					
					// Unless .NET is already marked ok, the flag is reset to false and must be
					// earned again from the registry reads below.
					if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"netframework_ok", false).contains("true")
							&& !propertyValuesDataHandler.getValueForSectionAndCommonName("common",
									"netframework_ok", false).contains("true"))
					{
						logger.info("netframework_ok-false && netframework_ok false ");
						
						propertyValuesDataHandler.setValue("common", "netframework_ok", "false");
						String Versionkey = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Version");
						if(Versionkey!=null){
							// Only major and minor are compared as a double: "4.8.04084" gives
							// 4.8, which is at least 4.6 and passes; "4.5.51209" gives 4.5 and
							// fails; "4.10.x" gives 4.1 and fails. A Version with no dot throws,
							// and the outer catch turns that into false.
							String[] VerionKeyArray = Versionkey.split("\\.");
							String dotnetVersion = VerionKeyArray[0] + "." + VerionKeyArray[1];
							if (dotnetVersion!=null && Double.parseDouble(dotnetVersion) >= 4.6)
							{
								propertyValuesDataHandler.setValue("common", "netframework_ok", "true");
							}
						}
						// Any Install value under the v4 Full key also sets the flag, whatever the
						// Version comparison gave.
						String netframework_ok = WinRegistry.readRegistry(
								"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full",
								"Install");
						if (netframework_ok != null)
						{
							propertyValuesDataHandler.setValue("common", "netframework_ok", "true");
						}
					}
					if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"netframework_ok", false).contains("true"))
					{
						logger.info("netframework_ok-false ");
						
						// The v4 Client key's Install value is the last registry source that can
						// mark .NET as ok.
						String netframework_ok = WinRegistry.readRegistry(
								"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Client",
								"Install");
						if (netframework_ok != null)
						{
							propertyValuesDataHandler.setValue("common", "netframework_ok", "true");
						}
					}
					logger.info("2 netframework_ok-false ");
					// The flag was reset to false above, so this branch runs only when none of the
					// registry reads succeeded.
					if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
							"netframework_ok", false).contains("false"))
					{
						String dotNetlink = "<html><b>" + getString("DatabaseSettingsPanel_DotNetFrameworkMessage") + "<br>"
								+ getString("DatabaseSettingsPanel_DotNetFrameworkMessage2")
								+ "<a href= \" http://msdn.microsoft.com/en-us/netframework/cc378097.aspx \"> http://msdn.microsoft.com/en-us/netframework/cc378097.aspx </a>"
								+ getString("DatabaseSettingsPanel_DotNetFrameworkMessage3") + "</html>";
	
						String PromptServiceExistError = dotNetlink;
						boolean result = false;
						// Only an answer of 47 opens the download page; false is returned either
						// way and the user stays on the panel.
						result = askWarningQuestion(getString("DatabaseSettingsPanel_DotNetFrameworkTitle"),
								PromptServiceExistError, 37, 47) == 47;
						if (result)
						{
							try
							{
								Desktop.getDesktop().browse( new URI( "http://msdn.microsoft.com/en-us/netframework/cc378097.aspx" ) );
							}
							catch ( Exception e2 )
							{
							}
						}
						logger.info("Installer: The embedded database requires Microsoft .NET Framework version 2.0 or greater. Please go to <A HREF=\"http://msdn.microsoft.com/netframework/\">http://msdn.microsoft.com/netframework/</a> to install the latest Microsoft .NET Framework before continuing with this installation.");
						return false;
					}
				}

				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"install_mssql", false).contains("true")
						&& propertyValuesDataHandler.getValueForSectionAndCommonName(
								"common", "netframework_ok", false).contains("true"))
				{
					// With .NET confirmed, the Windows Installer location is stored, and
					// CHECK_FOR_NET_FRAMEWORK_SP is set to true only when that location exists.
					String IA_MSIEXEC_LOCATION = WinRegistry
							.readRegistry(
									"HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Installer",
									"InstallerLocation");
					if (IA_MSIEXEC_LOCATION != null)
					{
						propertyValuesDataHandler.setValue("common",
										"CHECK_FOR_NET_FRAMEWORK_SP", "true");
						propertyValuesDataHandler.setValue("common",
										"IA_MSIEXEC_LOCATION", IA_MSIEXEC_LOCATION);
					}

					WindowsInstallerVersionCheck windowsInstallerVersionCheck = new WindowsInstallerVersionCheck();
					// A true rule result only shows an error dialog; it does not change the return
					// value, so the user can still proceed.
					if (windowsInstallerVersionCheck.evaluateRule())
					{
						emitError(getString("DatabaseSelectionPanelRules.WarningDialogTitle1"),
								getString("DatabaseSelectionPanelRules.WarningDialogString1"));
					}
				}
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common",
						"install_mssql", false).contains("true"))
				{

				}

			}
		}
		logger.info("checkSQLServerExistence method end");
		
		}catch (Exception e)
		{
			// Any exception, including registry read or number parsing failures, makes the
			// prerequisite check fail.
			logger.error("checkSQLServerExistence method threw exception"+e.getMessage()+ e.getCause()+e.getStackTrace());
			return false;
		}
		return true;
	}

	/**
	 * Persists the data.
	 * 
	 * @throws Exception 
	 */
	protected void persistData() throws Exception
	{
		logger.info("persistData method starts"); 
		// Stores the raw field text even when yesRadio has disabled the field, and writes
		// install_mssql again from noRadio.
		propertyValuesDataHandler.setValue("common", "mssql_path", textField.getText());
		propertyValuesDataHandler.setValue("common", "install_mssql", String.valueOf(noRadio.isSelected()));
		logger.info("persistData method ends");

	}

	/**
	 * Validates the data.
	 */
	protected boolean validateData()
	{
		// Always accepts; an override that rejects the input makes isValidated return false
		// without persisting.
		return true;
	}

}
