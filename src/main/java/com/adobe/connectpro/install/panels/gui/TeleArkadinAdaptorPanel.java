/*
 * An installer wizard page that collects settings for an audio conferencing adaptor and stores
 * them as keys in the "arkadin" section through PropertyValuesDataHandler. The constructor builds
 * the page: a left panel from createLeftPanel beside a scrollable GridBag form of dial-out
 * checkboxes and connection text fields. Each time the page is entered, panelActivate first calls
 * displayPanel to decide whether it applies; if it does, the controls are refilled from stored
 * values, and if not the wizard is moved on. On leaving, isValidated either keeps only the
 * "install but do not configure" choice and deletes the other keys, or checks the five required
 * fields and writes everything through persistData. actionPerformed writes the dial-out role
 * choices as soon as a checkbox is clicked.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * The Class TeleArkadinAdaptorPanel.
 *
 */
public class TeleArkadinAdaptorPanel extends BasePanel implements ActionListener {

	private static final long serialVersionUID = -2866143814641754003L;

	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(TeleArkadinAdaptorPanel.class.getName());
	
	/** The prop data. */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	
	/** The show panel. */
	boolean showPanel = false;
	
	/** The panel already visited. */
	boolean panelAlreadyVisited = false;
	
	/** The install but do not configure check box. */
	protected JCheckBox installButDoNotConfigureCheckBox;
	
	/** The enable dial out check box. */
	protected JCheckBox enableDialOutCheckBox;
	
	/** The enable dial out for host check box. */
	protected JCheckBox enableDialOutForHostCheckBox;
	
	/** The enable dial out for presenter check box. */
	protected JCheckBox enableDialOutForPresenterCheckBox;
	
	/** The enable dial out for participant check box. */
	protected JCheckBox enableDialOutForParticipantCheckBox;
	
	/** The enable call me dialog check box. */
	protected JCheckBox enableCallMeDialogCheckBox;
	
	/** The client_application_identifier_ tb. */
	protected JTextField client_application_identifier_TB;
	
	/** The server_ ur l_ tb. */
	protected JTextField server_URL_TB;
	
	/** The connect_external__ host name_ tb. */
	protected JTextField connect_external_HostName_TB;
	
	/** The access number_ server_ ur l_ tb. */
	protected JTextField accessNumber_Server_URL_TB;
	
	/** The authentication_ ur l_ tb. */
	protected JTextField authentication_URL_TB;
	
	/** The arkadin_ u vline_ clis_ tb. */
	protected JTextField arkadin_UVline_Clis_TB;
	
	/** The document label. */
	protected JLabel documentLabel;
	
	
	/**
	 * Instantiates a new tele arkadin adaptor panel.
	 *
	 * @param panel the panel
	 * @param parent the parent
	 * @param installData the install data
	 * @param resources the resources
	 * @param log the log
	 * @throws Exception the exception
	 */
	public TeleArkadinAdaptorPanel(Panel panel, InstallerFrame parent,
			GUIInstallData installData, Resources resources, Log log) throws Exception {
		// Initialise
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("mailsettingspanel constructor method start");
		
		// BorderLayout puts the left panel in WEST, the scrollable form in EAST and a vertical
		// separator in CENTER between them.
		this.setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel,BorderLayout.WEST);
		GridBagConstraints gridBagConstraints;
		JPanel centreJPanel = new JPanel();
	    centreJPanel.setLayout(new GridBagLayout());
	    gridBagConstraints = new GridBagConstraints();
	    // The form sits inside a scroll pane so the long column of rows can scroll vertically when
	    // the wizard window is short.
	    JScrollPane jsp = new JScrollPane(centreJPanel);
	    centreJPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	    jsp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
	    jsp.setAlignmentX(JScrollPane.CENTER_ALIGNMENT);
	    this.add(jsp,BorderLayout.EAST);
	    // BorderLayout gives an EAST component its preferred width, so 600 pixels fixes the form's
	    // width, while the height of 100 is stretched to fill the page.
	    jsp.setPreferredSize(new Dimension(600, 100));
	    // Horizontal scrolling is turned off, so over-wide content must wrap; the 420 pixel HTML
	    // labels below rely on this.
	    jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER); // Put a line at the left
		// Joined as htmlStart + 420 + htmlEnd, these give "<html><body style='width: 420px'>",
		// which makes a JLabel wrap its text at 420 pixels instead of growing sideways.
		String htmlStart = "<html><body style='width: ";
		String htmlEnd = "px'>";
		// Label one - info (Adaptor Panel)
		JLabel ArkadinLabel1 = LabelFactory.create(htmlStart + 420 + htmlEnd + getString("ArkadinPanel.Label1"), JLabel.LEADING );
		 // A bold font is built at the label's current point size, so only the weight changes; the
		 // same is done below for the two section headings.
		 Font boldFont = new Font("", Font.BOLD, ArkadinLabel1.getFont().getSize());
		 ArkadinLabel1.setFont(boldFont);
		// Label two - info (Adaptor Panel)
		JLabel ArkadinLabel2 = LabelFactory.create(htmlStart + 420 + htmlEnd + getString("ArkadinPanel.Label2"), JLabel.LEADING );
		// This checkbox has no listener; its state is read only when isValidated runs and when
		// persistData writes its value.
		installButDoNotConfigureCheckBox = new JCheckBox(getString("ArkadinPanel.installButDoNotConfigure"));
		// Dial out Panel label 
		JLabel ArkadinLabel3 = LabelFactory.create(getString("Dialout.capabilities"), JLabel.LEADING);			
		// Check box for Enable dial out
		enableDialOutCheckBox = new JCheckBox(getString("Dialout.enableDialOut"));
		// The master dial-out checkbox drives the three role checkboxes through actionPerformed.
		enableDialOutCheckBox.addActionListener(this);
		// Check box for Dial out for Host
		enableDialOutForHostCheckBox = new JCheckBox(getString("Dialout.enableDialOutForHost"));
		// Check box for Dial out for Presenter
		enableDialOutForPresenterCheckBox = new JCheckBox(getString("Dialout.enableDialOutForPresenter"));
		// Check box for Dial out for Participant
		enableDialOutForParticipantCheckBox = new JCheckBox(getString("Dialout.enableDialOutForParticipant"));
		// Check box for Enable Call me dialog
		enableCallMeDialogCheckBox = new JCheckBox(getString("Dialout.enableCallMeDialog"));	
		// Each role checkbox also reports to actionPerformed, which writes only that role's key.
		enableDialOutForHostCheckBox.addActionListener(this);
		enableDialOutForPresenterCheckBox.addActionListener(this);
		enableDialOutForParticipantCheckBox.addActionListener(this);
		// Icon and label for below check boxes
		JLabel ArkadinLabel4 = LabelFactory.create(htmlStart + 420 + htmlEnd + getString("Dialout.description"),
				getResources().getImageIcon("info.png", "info.png"), JLabel.LEADING);
		// Panel label 
		JLabel ArkadinLabel5 = LabelFactory.create(getString("ArkadinPanel.Label3"), JLabel.LEADING);
		// Input fields label for Client Application Identifier 
		JLabel ArkadinLabel6 = LabelFactory.create(getString("ARKADIN_APPID")+"*", JLabel.LEADING);			
		// input field for Client Application Identifier 
	 	client_application_identifier_TB = new JTextField(20);
	 	// Input fields label for Server URL
		JLabel ArkadinLabel7 = LabelFactory.create(getString("ARKADIN_LOADBALANCER")+"*", JLabel.LEADING);			
		// input field for Server URL
	 	server_URL_TB = new JTextField(20);
		// Input fields label for Connect external HostName 
		JLabel ArkadinLabel8 = LabelFactory.create(getString("ARKADIN_RESPONSE_URL")+"*", JLabel.LEADING);			
		// input field for Connect external HostName 
	 	connect_external_HostName_TB = new JTextField(20);
	 	// Input fields label for AccessNumber Server URL 
	 	JLabel ArkadinLabel9 = LabelFactory.create(getString("ARKADIN_ACCESS_NUMBER_URL")+"*", JLabel.LEADING);			
		// input field for AccessNumber Server URL 
	 	accessNumber_Server_URL_TB = new JTextField(20);
	 	// Input fields label for Authentication URL 
	 	JLabel ArkadinLabel10 = LabelFactory.create(getString("ARKADIN_AUTHENTICATE_URL")+"*", JLabel.LEADING);			
		// input field for Authentication URL 
	 	authentication_URL_TB = new JTextField(20);
	 	// Input fields label for Arkadin UVline CLIs 
	 	JLabel ArkadinLabel11 = LabelFactory.create(getString("ARKADIN_UVLINE_CLIS"), JLabel.LEADING);			
		// input field for Arkadin UVline CLIs  
	 	arkadin_UVline_Clis_TB = new JTextField(20);
	 	
		// One GridBagConstraints object is reused for every add, so any field a block does not set
		// carries over from the block before; fill stays HORIZONTAL for all rows, and row 9
		// inherits weightx 1.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(0,0,0,0);
		centreJPanel.add(ArkadinLabel1, gridBagConstraints);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(5,0,0,0);
		centreJPanel.add(ArkadinLabel2, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(5,0,0,0);
		centreJPanel.add(installButDoNotConfigureCheckBox, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(20,0,0,0);
		 boldFont = new Font("", Font.BOLD, ArkadinLabel3.getFont().getSize());
		 ArkadinLabel3.setFont(boldFont);
		centreJPanel.add(ArkadinLabel3, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		// The dial-out checkboxes start selected, which matches panelActivate treating any stored
		// value that lacks "false" as on.
		enableDialOutCheckBox.setSelected(true);
		centreJPanel.add(enableDialOutCheckBox, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		enableDialOutForHostCheckBox.setSelected(true);
		centreJPanel.add(enableDialOutForHostCheckBox, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		enableDialOutForPresenterCheckBox.setSelected(true);
		centreJPanel.add(enableDialOutForPresenterCheckBox, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		enableDialOutForParticipantCheckBox.setSelected(true);
		centreJPanel.add(enableDialOutForParticipantCheckBox, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		enableCallMeDialogCheckBox.setSelected(true);
		centreJPanel.add(enableCallMeDialogCheckBox, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new Insets(0,0,0,0);
		centreJPanel.add(ArkadinLabel4, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 3;
		// The heading row sets weightx to 3; the next row sets it back to 1 before its label is
		// added.
		gridBagConstraints.weightx = 3;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		 boldFont = new Font("", Font.BOLD, ArkadinLabel5.getFont().getSize());
		 ArkadinLabel5.setFont(boldFont);
		centreJPanel.add(ArkadinLabel5, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		// Field rows put the label in column 0 with width 1 and the text field in columns 1 and 2.
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(5,0,0,0);
		centreJPanel.add(ArkadinLabel6, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 11;
		gridBagConstraints.gridwidth = 2;
		// The 120 pixel left inset pushes each text field clear of the label text in column 0.
		gridBagConstraints.insets = new Insets(5,120,0,0);
		centreJPanel.add(client_application_identifier_TB, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		centreJPanel.add(ArkadinLabel7, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 12;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10,120,0,0);
		centreJPanel.add(server_URL_TB, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		centreJPanel.add(ArkadinLabel8, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 13;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10,120,0,0);
		centreJPanel.add(connect_external_HostName_TB, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 14;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		centreJPanel.add(ArkadinLabel9, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 14;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10,120,0,0);
		centreJPanel.add(accessNumber_Server_URL_TB, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		centreJPanel.add(ArkadinLabel10, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 15;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10,120,0,0);
		centreJPanel.add(authentication_URL_TB, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 16;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(10,0,0,0);
		centreJPanel.add(ArkadinLabel11, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 16;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(10,120,0,0);
		centreJPanel.add(arkadin_UVline_Clis_TB, gridBagConstraints);
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 17;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(40,0,0,0);
		// The anchor tag only gives the link its look; a JLabel does not follow links, so clicks
		// are handled by the mouse listener below.
		documentLabel = LabelFactory.create("<html><b>"+getString("doclink")+"<a href= \" http://documentation.example/go/product_documentation_en \">"+getString("documentHyperlink") + "</a></html>", JLabel.LEADING);
	   	documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
	   	documentLabel.addMouseListener(new MouseAdapter() {
	    		    	@Override
						public void mouseClicked(MouseEvent e) {
	    		    		try {
	    		    			// Desktop.browse opens the address in the system's default
	    		    			// browser; if desktop browsing is unsupported or the call fails,
	    		    			// the exception is caught and only an error is logged.
	    		    			Desktop.getDesktop().browse(new URI("http://documentation.example/go/product_documentation_en"));
							} catch (Exception e2) {
								
									logger.error("Document Label as hyperlink threw error");
								
								
							}
	    				}
	    			});
	    	centreJPanel.add(documentLabel, gridBagConstraints);
		// The layout helper is completed once, after every component has been added to the form.
		getLayoutHelper().completeLayout();
		logger.info("ArkadinAdaptorpanel constructor method end");
	}
	
	/**
	 * Panel activate.
	 */
	@Override
	public void panelActivate() {
		// displayPanel must run first because it sets showPanel and may flip panelAlreadyVisited,
		// and both are read just below.
		displayPanel();
		if (showPanel) {
			logger.info("panelActivate method start");
			try {
				// Only a stored value containing "true" ticks this box; a missing, empty or other
				// value clears it, so the default is off. If the handler returned null, contains
				// would throw and the catch below would log it, leaving the remaining controls as
				// they were.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "Install_But_Do_Not_Configure", false).contains("true")) {
					installButDoNotConfigureCheckBox.setSelected(true);
				}
				else {
					installButDoNotConfigureCheckBox.setSelected(false);
				}
				// The dial-out checks use the opposite test, so they default to on: a stored "" or
				// "true" selects the box, and only a value containing "false" clears it.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "dial-out", false).contains("false")) {
					enableDialOutCheckBox.setSelected(false);
				}
				else {
					enableDialOutCheckBox.setSelected(true);
				}
				
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "host", false).contains("false")) {
					enableDialOutForHostCheckBox.setSelected(false);
				}
				else {
					enableDialOutForHostCheckBox.setSelected(true);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "presenter", false).contains("false")) {
					enableDialOutForPresenterCheckBox.setSelected(false);
				}
				else {
					enableDialOutForPresenterCheckBox.setSelected(true);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "participant", false).contains("false")) {
					enableDialOutForParticipantCheckBox.setSelected(false);
				}
				else {
					enableDialOutForParticipantCheckBox.setSelected(true);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "auto-call-me-dialog", false).contains("false")) {
					enableCallMeDialogCheckBox.setSelected(false);
				}
				else {
					enableCallMeDialogCheckBox.setSelected(true);
				}
				// The five required fields and the optional UVline CLIs field are refilled here.
				client_application_identifier_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_APPID", false));
				server_URL_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_LOADBALANCER", false));
				// When no response URL is stored, the field gets a template address whose
				// [external-hostname] part the user is expected to replace; the template is
				// non-blank, so it passes validateData unchanged.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_RESPONSE_URL", false) != null && !"".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_RESPONSE_URL", false)))
					connect_external_HostName_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_RESPONSE_URL", false));
				else
					connect_external_HostName_TB.setText("http://[external-hostname]:9080/servlet/bamboo");
				// The access number, authentication and UVline CLIs fields are filled with
				// whatever is stored, with no fallback text.
				accessNumber_Server_URL_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_ACCESS_NUMBER_URL", false));
				authentication_URL_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_AUTHENTICATE_URL", false));
				arkadin_UVline_Clis_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("arkadin", "ARKADIN_UVLINE_CLIS", false));
								
			}catch (Exception exception) {
				logger.error("panelActivate threw exception" + exception.getMessage(), exception);
			}
			logger.info("panelActivate method end");
		} else {
			// When the page does not apply, the wizard is moved on, and the direction comes from
			// panelAlreadyVisited, which displayPanel has just flipped. Arriving first going
			// forward flips false to true and calls navigateNext; returning from a later page
			// flips it back to false and calls navigatePrevious, so the page is skipped in the
			// direction of travel.
			if (panelAlreadyVisited)
				parent.navigateNext();
			else
				parent.navigatePrevious();

		}
	}

	/**
	 * Display panel.
	 */
	private void displayPanel() {
		logger.info("displayPanel method start" + panelAlreadyVisited);
		// returnedValue starts false, so an exception in either check below leaves the page
		// hidden.
		boolean returnedValue = false;
		try {
			// The page applies only when checkComponents reports install_arkadin and the common
			// INSTALLER_PROCESSING value contains "true"; the second check runs only if the first
			// passes.
			if (propertyValuesDataHandler.checkComponents("install_arkadin") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true"))
				returnedValue = true;
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		if (!returnedValue) {
			// The flag is flipped only when the page is hidden, on every such entry, which is what
			// lets panelActivate alternate the skip direction.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		} else {
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}
	
	/**
	 * Checks if is validated.
	 *
	 * @return true, if is validated
	 */
	@Override
	public boolean isValidated() {
		// A hidden page always validates, so it never blocks navigation in either direction.
		if (showPanel) {
			boolean isValidated = false;
			logger.info("isValidated method start");
			try {
				// With "install but do not configure" ticked, the flag is stored as "true", the
				// adaptor keys are deleted and field validation is skipped entirely. The flag
				// itself is not among the deleted keys, so panelActivate can restore the tick on a
				// later visit.
				if (installButDoNotConfigureCheckBox.isSelected()) {
					propertyValuesDataHandler.setValue("arkadin", "Install_But_Do_Not_Configure", String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
					removePersistedData();
					return true;
				}
				// validateData shows a dialog for the first missing required field, so a false
				// result here means the user has already been told what to fill in.
				isValidated = validateData();
				if (isValidated) {
					persistData();
					logger.info("isValidated method end");
					return true;
				} else {
					logger.info("isValidated method end");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("isValidated threw exception -" + e.getMessage());
				logger.info("isValidated method end");
				return false;
			}
		} else {
			return true;
		}
	}
	

	/**
	 * Validate data.
	 *
	 * @return true, if successful
	 */
	private boolean validateData() {
		logger.info("validateData method start");	
		// The five required fields are checked in order: application identifier, server URL,
		// response URL, access number URL and authentication URL. Since != "" compares references,
		// the trim length test is what rejects empty or space-only text; for example, "   " in the
		// identifier trims to length 0 and the dialog names that field. The UVline CLIs field is
		// optional and never checked.
		if(client_application_identifier_TB!= null  && client_application_identifier_TB.getText()	!= null && client_application_identifier_TB.getText() != ""	&& client_application_identifier_TB.getText().trim().length() != 0){
			if(server_URL_TB != null && server_URL_TB.getText()!= null && server_URL_TB.getText() != "" && server_URL_TB.getText().trim().length() != 0){
				if(connect_external_HostName_TB != null && connect_external_HostName_TB.getText()!= null && connect_external_HostName_TB.getText() != "" && connect_external_HostName_TB.getText().trim().length() != 0){
					if(accessNumber_Server_URL_TB !=null && accessNumber_Server_URL_TB.getText() != null && accessNumber_Server_URL_TB.getText()!= "" && accessNumber_Server_URL_TB.getText().trim().length() != 0){
						if(authentication_URL_TB!=null && authentication_URL_TB.getText()!= null && authentication_URL_TB.getText()!= "" && authentication_URL_TB.getText().trim().length() != 0){
							logger.info("validateData method end");				
							return true;
						}else{
							// validateRequiredField gets the shared title text and the missing
							// field's own label, so the dialog names exactly one field per
							// attempt.
							validateRequiredField(getString("ValuesRequired_Title"),getString("ARKADIN_AUTHENTICATE_URL"));
							return false;				
						}
						
					}else{		
						validateRequiredField(getString("ValuesRequired_Title"),getString("ARKADIN_ACCESS_NUMBER_URL"));
						return false;			
					}
				}else{
					validateRequiredField(getString("ValuesRequired_Title"),getString("ARKADIN_RESPONSE_URL"));
					return false;
				}
			}else{
				validateRequiredField(getString("ValuesRequired_Title"),getString("ARKADIN_LOADBALANCER"));
				return false;
			}
		}else{
			validateRequiredField(getString("ValuesRequired_Title"),getString("ARKADIN_APPID"));
			return false;
		}
	}

	/**
	 * Persist data.
	 */
	private void persistData() {
		logger.info("persistData method start");
		try{
			// enable_adaptor is always written as "true" here; it is the first key
			// removePersistedData deletes.
			propertyValuesDataHandler.setValue("arkadin", "enable_adaptor", "true");
			// Because persistData is reached only when the box is unticked, this writes "false",
			// replacing any earlier "true".
			propertyValuesDataHandler.setValue("arkadin", "Install_But_Do_Not_Configure", String.valueOf(installButDoNotConfigureCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("arkadin", "dial-out", String.valueOf(enableDialOutCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("arkadin", "host", String.valueOf(enableDialOutForHostCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("arkadin", "presenter", String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("arkadin", "participant", String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
			propertyValuesDataHandler.setValue("arkadin", "auto-call-me-dialog", String.valueOf(enableCallMeDialogCheckBox.isSelected()));
			// These feature flags are fixed values that the page does not show; each save rewrites
			// them to the same constants.
			propertyValuesDataHandler.setValue("arkadin", "dial-out-by-user", "false");
			propertyValuesDataHandler.setValue("arkadin", "mute-all", "true");
			propertyValuesDataHandler.setValue("arkadin", "web-audio-breakouts", "true");
			propertyValuesDataHandler.setValue("arkadin", "hang-up", "true");
			propertyValuesDataHandler.setValue("arkadin", "hold-user", "false");
			propertyValuesDataHandler.setValue("arkadin", "volume-control", "false");
			propertyValuesDataHandler.setValue("arkadin", "call-selected-user", "true");
			propertyValuesDataHandler.setValue("arkadin", "token-merge", "true");
			// Text values are written as typed, without trimming, so leading or trailing spaces
			// are kept in the stored value.
			propertyValuesDataHandler.setValue("arkadin", "ARKADIN_APPID", client_application_identifier_TB.getText());
			propertyValuesDataHandler.setValue("arkadin", "ARKADIN_LOADBALANCER", server_URL_TB.getText());
			propertyValuesDataHandler.setValue("arkadin", "ARKADIN_RESPONSE_URL", connect_external_HostName_TB.getText());
			propertyValuesDataHandler.setValue("arkadin", "ARKADIN_ACCESS_NUMBER_URL", accessNumber_Server_URL_TB.getText());
			propertyValuesDataHandler.setValue("arkadin", "ARKADIN_AUTHENTICATE_URL", authentication_URL_TB.getText());
			propertyValuesDataHandler.setValue("arkadin", "ARKADIN_UVLINE_CLIS", arkadin_UVline_Clis_TB.getText());
		}catch (Exception e){
			e.printStackTrace();
			logger.error("persistData threw exception -" + e.getMessage());
		}
		logger.info("persistData method end");
	}
	
	/**
	 * Removes the persisted data.
	 */
	private void removePersistedData() {
		logger.info("removePersistedData method start");
		try {
			// The deletions cover the adaptor flag, the dial-out role keys, the fixed feature
			// flags and all six text values; Install_But_Do_Not_Configure and auto-call-me-dialog
			// are not in this list and keep their stored values.
			propertyValuesDataHandler.deleteKey("arkadin", "enable_adaptor");
			propertyValuesDataHandler.deleteKey("arkadin", "dial-out");
			propertyValuesDataHandler.deleteKey("arkadin", "host");
			propertyValuesDataHandler.deleteKey("arkadin", "presenter");
			propertyValuesDataHandler.deleteKey("arkadin", "participant");
			propertyValuesDataHandler.deleteKey("arkadin", "dial-out-by-user");
			propertyValuesDataHandler.deleteKey("arkadin", "mute-all");
			propertyValuesDataHandler.deleteKey("arkadin", "web-audio-breakouts");
			propertyValuesDataHandler.deleteKey("arkadin", "hang-up");
			propertyValuesDataHandler.deleteKey("arkadin", "hold-user");
			propertyValuesDataHandler.deleteKey("arkadin", "volume-control");
			propertyValuesDataHandler.deleteKey("arkadin", "call-selected-user");
			propertyValuesDataHandler.deleteKey("arkadin", "token-merge");
			propertyValuesDataHandler.deleteKey("arkadin", "ARKADIN_APPID");
			propertyValuesDataHandler.deleteKey("arkadin", "ARKADIN_LOADBALANCER");
			propertyValuesDataHandler.deleteKey("arkadin", "ARKADIN_RESPONSE_URL");
			propertyValuesDataHandler.deleteKey("arkadin", "ARKADIN_ACCESS_NUMBER_URL");
			propertyValuesDataHandler.deleteKey("arkadin", "ARKADIN_AUTHENTICATE_URL");
			propertyValuesDataHandler.deleteKey("arkadin", "ARKADIN_UVLINE_CLIS");
			// This is called once, after the last deletion; an exception partway through skips
			// both the remaining deletions and this call.
			propertyValuesDataHandler.setLatestMapInPropertyValuesXML();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("removePersistedData threw exception -" + e.getMessage());
		}
		logger.info("removePersistedData method end");
	}
	
	/**
	 * Action performed.
	 *
	 * @param event the action event
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		//----------------Enable dial out check box logic----------------------------

		if(event.getSource() == enableDialOutCheckBox)
		{
			// A master change writes the same value to all four dial-out keys at once, so the role
			// keys follow the master without waiting for their own events.
			try
			{
				propertyValuesDataHandler.setValue("arkadin", "dial-out", String.valueOf(enableDialOutCheckBox.isSelected()));	
				propertyValuesDataHandler.setValue("arkadin", "host", String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("arkadin", "presenter", String.valueOf(enableDialOutCheckBox.isSelected()));
				propertyValuesDataHandler.setValue("arkadin", "participant", String.valueOf(enableDialOutCheckBox.isSelected()));
			}
			catch(Exception e)
			{
				logger.error("actionPerformed threw exception -" + e.getMessage());
				e.printStackTrace();		
			}
			// The role checkboxes are enabled and selected to match the master: unticking it greys
			// out and clears all three, and ticking it again re-enables and selects all three,
			// discarding any earlier per-role choices. setSelected does not fire an ActionEvent,
			// so these calls do not trigger the role branches below.
			enableDialOutForHostCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForHostCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForPresenterCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForPresenterCheckBox.setSelected(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox.setEnabled(enableDialOutCheckBox.isSelected());
			enableDialOutForParticipantCheckBox.setSelected(enableDialOutCheckBox.isSelected());
		}
		// The role branches are separate ifs, but an event has one source, so at most one of them
		// runs, and each writes only its own key.
		if(event.getSource() == enableDialOutForHostCheckBox)
		{
			try
			{
				propertyValuesDataHandler.setValue("arkadin", "host", String.valueOf(enableDialOutForHostCheckBox.isSelected()));
			}
			catch(Exception e )
			{
				logger.error("actionPerformed threw exception -" + e.getMessage());
				e.printStackTrace();		
			}
			
		}
		if (event.getSource() == enableDialOutForPresenterCheckBox)
		{
			try
			{
				propertyValuesDataHandler.setValue("arkadin", "presenter", String.valueOf(enableDialOutForPresenterCheckBox.isSelected()));
			}
			catch(Exception e )
			{
				logger.error("actionPerformed threw exception -" + e.getMessage());
				e.printStackTrace();		
			}
			
		}
		if(event.getSource() == enableDialOutForParticipantCheckBox)
		{
			try
			{
				propertyValuesDataHandler.setValue("arkadin", "participant", String.valueOf(enableDialOutForParticipantCheckBox.isSelected()));
			}
			catch(Exception e )
			{
				logger.error("actionPerformed threw exception -" + e.getMessage());
				e.printStackTrace();		
			}
			
		}
	}	
}
