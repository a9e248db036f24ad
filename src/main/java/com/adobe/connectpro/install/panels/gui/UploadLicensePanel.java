/*
 * A wizard panel in an IzPack-based installer that asks the user for a license file, checks it,
 * and records where it is. The panelActivate method first calls displayPanel, which reads
 * installer properties to decide whether the panel shows. When it is hidden, the wizard is moved
 * on at once; when it is shown, the method builds a license link and fills in a default file path.
 * When the user moves on, isValidated runs validateData on the chosen file. If that passes,
 * persistData stores the path and file name and copies the file. The showPanel flag, set by
 * displayPanel, tells both panelActivate and isValidated whether the panel is active.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.utils.IOUtil;
import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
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
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class UploadLicensePanel extends BasePanel implements ActionListener{

    
	/**
	 * This panel allow user to upload the License XML.
	 */ 
    private static final long serialVersionUID = 3833748780590905399L;
    private static Logger logger = Logger.getLogger(UploadLicensePanel.class);
    /**
     * Source and store of installer property values, looked up by section and common name; every
     * read and write in this panel goes through it.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    /**
     * Written only by displayPanel; when false, panelActivate skips the panel and isValidated
     * accepts it without checks.
     */
    boolean showPanel = false;
    /**
     * Flipped each time displayPanel hides the panel, so successive hidden activations alternate
     * between navigating next and navigating previous.
     */
    boolean panelAlreadyVisited = false;

    /** The path text. */
    protected JTextField textField;

    /** The choose button. */
    protected JButton chooseButton;
    
    /**
     * Fills the text field with the default license path when pressed.
     */
    protected JButton defaultButton;
    
    /** The text read from input. */
    protected String path = null;
    
    /**
     * Starts empty; panelActivate later sets it to a clickable HTML link built from the serial key
     * and license code.
     */
    protected JLabel uploadLicensePanelLabel3;

    /** The document label. */
    protected JLabel documentLabel;


    public UploadLicensePanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
            Log log) throws Exception {
        super(panel, parent, installData, resources, new IzPanelLayout(log));

        logger.info("UploadLicensePanel constructor start");

        // The outer layout puts the navigation panel on the west, the scrollable form on the east
        // and a vertical separator between them.
        setLayout(new BorderLayout());
        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, BorderLayout.WEST);

        JPanel contentPanel = new JPanel();
        JScrollPane scrollPane = scrollPane(contentPanel);
        add(scrollPane, BorderLayout.EAST);
        contentPanel.setLayout(new GridBagLayout());

        add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);

        GridBagConstraints constraints = new GridBagConstraints();

        // The HTML body width wraps long label text at about 410 pixels instead of widening the
        // panel.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";

        JLabel panelTitle = LabelFactory.create(html1 + "410" + html2 + getString("UploadLicensePanel.Label1"),
                JLabel.LEADING);
        Font boldFont = new Font("", Font.BOLD, panelTitle.getFont().getSize());
        panelTitle.setFont(boldFont);

        JLabel uploadLicensePanelLabel2 = LabelFactory.create(getString("UploadLicensePanel.Label2"), JLabel.LEADING);
        uploadLicensePanelLabel3 = LabelFactory.create("", JLabel.LEADING);

        JLabel uploadLicensePanelLabel4 = LabelFactory.create(html1 + "410" + html2
                + getString("UploadLicensePanel.Label4"), JLabel.LEADING);
 
        panelTitle.setOpaque(false);
        uploadLicensePanelLabel4.setOpaque(false);

        // Pressing Enter in this 50-column field triggers actionPerformed, which moves the wizard
        // to the next panel.
        textField = new JTextField(50);
        textField.addActionListener(this);
        setInitialFocus(textField);
        contentPanel.add(textField, -1);

        /* Main Panel Browser Button */
        chooseButton = ButtonFactory.createButton(parent.getMessages().get("UploadLicensePanel.browse"),
                installData.buttonsHColor);
        chooseButton.setName(GuiId.BUTTON_BROWSE.id);
        chooseButton.addActionListener(this);
        
        defaultButton = ButtonFactory.createButton(parent.getMessages().get("UploadLicensePanel.default"),
                installData.buttonsHColor);
        defaultButton.addActionListener(this);

        JLabel uploadLicensePanelLabel5 = LabelFactory.create(getString("UploadLicensePanel.Label5"), JLabel.LEADING);
        JLabel uploadLicensePanelLabel6 = LabelFactory.create(getString("UploadLicensePanel.Label6"), JLabel.LEADING);
        
        boldFont = new Font("", Font.BOLD, uploadLicensePanelLabel5.getFont().getSize());
        uploadLicensePanelLabel6.setFont(boldFont);       

        // One constraints object serves every row, so any field not reset here carries over from
        // the previous row; the document label on row 7 keeps gridwidth 1 from row 6.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(panelTitle, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(30, 0, 0, 0);
        contentPanel.add(uploadLicensePanelLabel2, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(uploadLicensePanelLabel3, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(uploadLicensePanelLabel4, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(10, 0, 0, 0);
        contentPanel.add(uploadLicensePanelLabel5, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(10, 0, 0, 5);
        contentPanel.add(textField, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0;
        // The browse and default buttons share row 6, in columns 1 and 2, leaving column 0 empty
        // so the buttons sit under the right side of the text field.
        constraints.gridx = 1;
        constraints.gridy = 6;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        chooseButton.setHorizontalAlignment(SwingConstants.CENTER);
        contentPanel.add(chooseButton, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 2;
        constraints.gridy = 6;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(10, 10, 0, 5);
        defaultButton.setHorizontalAlignment(SwingConstants.CENTER);
        contentPanel.add(defaultButton, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 7;
        // A vertical weight of 1 with a PAGE_END anchor gives all spare height to this row and
        // pins the documentation link to the bottom.
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets(10, 0, 0, 0);
        String simpleHtmlDoclink = "<html><b>" + getString("doclink")
                + "<a href= \" http://www.docs.example/go/product_documentation_en \">"
                + getString("documentHyperlink") + "</a></html>";
        documentLabel = LabelFactory.create(simpleHtmlDoclink, JLabel.LEADING);
        documentLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        documentLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // A failure to open the system browser, such as on a platform without desktop
                // support, is only logged and the click does nothing.
                try {
                    Desktop.getDesktop()
                            .browse(new URI("http://www.docs.example/go/product_documentation_en"));
                } catch (Exception e2) {
                    logger.error("Document Label as hyperlink threw error");
                }
            }
        });
        contentPanel.add(documentLabel, constraints);

        getLayoutHelper().completeLayout();
        logger.info("UploadLicensePanel constructor end");
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
    @Override
    public void actionPerformed(ActionEvent e) {
        logger.info("actionPerformed method start");
        Object source = e.getSource();

        // This check is separate from the button branches below, so an Enter key press still runs
        // the defaultButton comparison before the method ends.
        if (source == textField) {
            parent.navigateNext();
        }

        if (source == chooseButton) {
        	JFileChooser fileChooser = new JFileChooser();
            
            fileChooser.setName(GuiId.PATH_SELECTION_PANEL_FILE_CHOOSER.id);
            // The chooser opens in the folder named by the current text; if that path is not a
            // directory, JFileChooser falls back to its default location.
            fileChooser.setCurrentDirectory(new File(textField.getText()));
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.addChoosableFileFilter(fileChooser.getAcceptAllFileFilter());

            // A save dialog is used, so the user can also type the name of a file that does not
            // exist yet; validateData later rejects a missing file.
            int retval = fileChooser.showSaveDialog(this);
            if (retval == JFileChooser.APPROVE_OPTION) {
                // set chosen file path in text field.
                path = fileChooser.getSelectedFile().getAbsolutePath();
                textField.setText(path);
            }
        } else if(source.equals(defaultButton)){
        	// The default is the user's home folder followed by a Windows-style
        	// Desktop\license.txt suffix. If user.home is unset, path keeps its earlier value, and
        	// the field is left as is while that value is null.
        	String userHome = System.getProperty("user.home");
            if (userHome != null) {
                path = userHome+"\\Desktop\\license.txt";
            }
            if (path != null) {
                textField.setText(path);
            }
        }
        logger.info("actionPerformed method end");
    }

    /**
     * Returns the normalized license file path.
     *
     * @return the path
     */
    public String getPath() {
        logger.info("getPath method start");
        String chosenPath = textField.getText();
        String normalizedPath = PathInputBase.normalizePath(chosenPath);

        logger.info("getPath method end");
        return normalizedPath;
    }

    /*
     * Shows the panel with the license URL and default file path, or skips it.
     */
    @Override
    public void panelActivate() {
    	
    	// This must run first, since it sets the showPanel flag tested just below.
    	displayPanel();
	    if(showPanel){ 
	        logger.info("panelActivate method start");
	        String licenseCode;
	        String licenseURl;
	        
	        try {
	            String serialNumber = propertyValuesDataHandler.
	            				getValueForSectionAndCommonName("cps", "serial_key", false);
	            licenseCode = propertyValuesDataHandler.
	            				getValueForSectionAndCommonName("common", "license_code", false);
	            
	            // The URL is the resource string for Label3 with serial-key and license query
	            // parameters added; for example, serial S and code C give
	            // "...?serial-key=S&license=C".
	            licenseURl = getString("UploadLicensePanel.Label3")+"?serial-key=" + serialNumber + "&license=" + licenseCode;
	            
	            uploadLicensePanelLabel3.setText("<HTML><a href=\"" + licenseURl + "\">"+ licenseURl +"</a></HTML>");
	            uploadLicensePanelLabel3.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
	
	            uploadLicensePanelLabel3.addMouseListener(new MouseAdapter() {
	                @Override
	                public void mouseClicked(MouseEvent e) {
	                    try {
	                        Desktop.getDesktop().browse(new URI(licenseURl));
	                    } catch (Exception e2) {
	                        logger.error("Document Label as hyperlink threw error");
	                    }
	                }
	            });
	            
	            // The default Desktop path is filled in first, then replaced by any license_file
	            // value stored earlier, so returning to the panel shows the last saved choice.
	            String userHome = System.getProperty("user.home");
	            if (userHome != null) {
	                path = userHome+"\\Desktop\\license.txt";
	            }
	            if (path != null) {
	                textField.setText(path);
	            }
	            
	            if(!"".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", 
	            						"license_file", false))) {
	            	textField.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", 
							"license_file", false));
	            }
	            	
	        } catch (Exception e) {
	            logger.error("threw exception-" + e.getMessage());
	            throw new IzPackException("threw exception-" + e.getMessage());
	        }
	        logger.info("panelActivate method ends");
	    }else{
	    	// A hidden panel hands control straight back to the wizard; which direction depends on
	    	// the flag that displayPanel has just flipped.
	    	if(panelAlreadyVisited){
	    		parent.navigateNext();
	    	}else{
	    		parent.navigatePrevious();
	    	}
	    }

    }
    
    /**
	 * Decides whether to show this panel or not accordingly.
	 */
	private void displayPanel(){

		logger.info("displayPanel method start"+panelAlreadyVisited);
		//initialize method
		boolean returnedValue = false;
		try {
			// The panel is shown only when INSTALLER_PROCESSING contains "true" and neither
			// cluster_install nor DBSCRIPTS_ONLY does. Any exception from these reads leaves
			// returnedValue false, which hides the panel.
			if (!(propertyValuesDataHandler.
				getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).
				contains("true")) 
				|| propertyValuesDataHandler.
					getValueForSectionAndCommonName("common", "cluster_install", false).
					contains("true") 
				|| propertyValuesDataHandler.
					getValueForSectionAndCommonName("common", "DBSCRIPTS_ONLY", false).
					contains("true")){
				returnedValue = false;
			} else {
				returnedValue = true;
			}
		} catch (Exception e) {
			logger.error("displayPanel threw exception" + e.getMessage(), e);
		}
		if (!returnedValue) {
			// The flag is toggled rather than set, so it reflects how many times the panel has
			// been skipped, not whether it was ever shown.
			panelAlreadyVisited=!panelAlreadyVisited;
			showPanel = false;
		}else{
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}


	/* (non-Javadoc)
	 * @see com.izforge.izpack.api.data.InstallPanel#isValidated()
	 */
	@Override
	public boolean isValidated()
    {
		// When the panel is hidden, validation always passes and nothing is persisted.
		if(showPanel){
	        if (validateData())
	        {
	           persistData();
	        	return true;
	        }else{
	        	return false; 
	        }
		}else{
			return true;
		}
    }
	
	/**
	 * Checks run in sequence and do not stop at the first failure, so one bad file can raise
	 * several error dialogs; valid only ever goes from true to false.
	 */
	protected boolean validateData(){
		boolean valid =true;
		String path = textField.getText();
        File file= new File(path);
        if(file.exists()){
        	
        	try{
        		String serialNumber = propertyValuesDataHandler.
        								getValueForSectionAndCommonName("cps", "serial_key", false);
        		String text = IOUtil.readStringFromFile(file);
        		
        		// Line breaks are removed so that the single-line regular expression below, whose
        		// dot does not match newlines, can span the whole document.
        		text = text.replaceAll("\n", "");
        		text = text.replaceAll("\r", "");
        		// The text must contain, in this order, an XML declaration, a license tag, an
        		// account-info tag and the serial key from the properties. The serial key is
        		// placed into the pattern as-is, so any regex metacharacters in it are treated as
        		// pattern syntax.
        		if (!text.matches(".*<\\?xml.*<license.*<account-info.*"+serialNumber+".*")) {
        			emitError(getString("UploadLicense_invalidtitle"), 
        					getString("UploadLicensePanel.UploadLicense_nomatch"));
        			valid =false;
        		}
        		
        			
        			// uses_cq becomes "false" only if the fid-events feature tag falls strictly
        			// between the account-features open and close tags. If those tags are missing,
        			// both indexes are -1, no index fits, and the value becomes "true".
        			int startIndex=text.indexOf("<account-features>");
        			int endIndex=text.indexOf("</account-features>");
        			int index=text.indexOf("<feature feature-id=\"fid-events\">");
        			if (index > startIndex && index < endIndex)
        				propertyValuesDataHandler.setValue("common", "uses_cq", "false");
        			else
        				propertyValuesDataHandler.setValue("common", "uses_cq", "true");
        		
        		
        			// The expiry date is the text from the date-expired tag up to the next "T",
        			// for example "2030-06-15". If the tag is absent, startIndex is -1, substring
        			// throws, and the catch below reports the file as unreadable.
        			startIndex=text.indexOf("<date-expired>");
        		endIndex=text.indexOf("T",startIndex);
        		text = text.substring(startIndex,endIndex).replace("<date-expired>", "");
        		String[] parts = text.split("-");
        		int year=Calendar.getInstance().get(Calendar.YEAR);
        		int month=Calendar.getInstance().get(Calendar.MONTH)+1;
        		int day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        		boolean checkMonth=false;
        		boolean checkDay=false;
        		if(parts.length==3){
        			// These starting values remain for any part whose parse never ran; a failure
        			// on the month keeps the parsed year but leaves the month and day at these
        			// values.
        			int licYear=2500;
        			int licMonth=12;
        			int licDay=31;
        			try{
        				licYear=Integer.parseInt(parts[0]);
                		licMonth=Integer.parseInt(parts[1]);
                		licDay=Integer.parseInt(parts[2]);
        			}catch(NumberFormatException e){
        				emitError(getString("UploadLicense_invalidtitle"), getString("UploadLicense_invalidlicense"));
        				valid=false;
        			}
        			// The date comparison is field by field: a license year earlier than the
        			// current year fails at once, an equal year moves on to the month, and an
        			// equal month moves on to the day. A later year or month passes without
        			// further checks.
        			if(year==licYear)
        				checkMonth=true;
        			else if(year>licYear){
        				emitError(getString("UploadLicense_invalidtitle"), getString("UploadLicense_expiredlicense"));
        				valid=false;
        			}
        			if(checkMonth){
        				if(month==licMonth)
        					checkDay=true;
        				else if(month>licMonth){
        					emitError(getString("UploadLicense_invalidtitle"), getString("UploadLicense_expiredlicense"));
        					valid=false;
        				}
        			}
        			if(checkDay){
        				if(day>licDay){
        					emitError(getString("UploadLicense_invalidtitle"), getString("UploadLicense_expiredlicense"));
        					valid=false;
        				}
        			}
        			
        			
        		}
        		
        		// The file is re-read to compare its version. The major install version, for
        		// example "12" from "12.3", is multiplied by 100 through appending "00", giving
        		// 1200.
        		File licenseFile=new File(textField.getText());//to check validity of old license V/S new version.
        		String[] installVersionArray = propertyValuesDataHandler.
        											getValueForSectionAndCommonName("common", "version", false).
        														split("\\.");
        		String installVersion=installVersionArray[0];
        		if(licenseFile.exists()){
        			String licenseText=IOUtil.readStringFromFile(licenseFile);
        			// The group takes the digits before the first dot in the version attribute,
        			// after any capital letters. For example, version="1300.0" yields 1300 and
        			// passes, while "1200.0" is less than or equal to 1200 and asks for an updated
        			// license.
        			Pattern pattern = Pattern.compile("<license version=\"[A-Z]*([0-9]*)\\.[0-9]*\">");
        			Matcher matcher= pattern.matcher(licenseText);
        			if(matcher.find()){
        				String licenseVersion=matcher.group(1);
        				// An empty group, such as in version="A.0", makes parseInt throw, and the
        				// catch reports the file as unreadable.
        				if(Integer.parseInt(licenseVersion)<=Integer.parseInt(installVersion+"00")){
        					emitError(getString("UploadLicense_invalidtitle"), getString("UploadLicense_updatelicense"));
        					valid=false;
        				}
        			}
        		}
        	}catch(Exception e){
        		logger.error("threw exception-" + e.getMessage());
        		emitError(getString("UploadLicense_invalidtitle"), "<html>"+getString("UploadLicense_unabletoread")+"<br> "+textField.getText());
        		valid=false;
        	}
        }else{
        	emitError(getString("UploadLicense_invalidtitle"), getString("UploadLicense_filenotexist"));
        	valid =false;
        }

		return valid;
	}

	// Method to persist data!!
	protected void persistData() {
		

		try {
			
			// Runs only after validateData has passed, through isValidated.
			propertyValuesDataHandler.setValue("cps", "license_file", textField.getText());
			String license_path=textField.getText();
			String license_name=license_path.substring(license_path.lastIndexOf("\\")+1, license_path.length());
			propertyValuesDataHandler.setValue("cps", "license_name", license_name);

			// The copy goes into EXTRACTOR_DIR when that folder already holds propertyvalues.xml,
			// and into CONFIG_SAVE_FOLDER otherwise; the source path is trimmed here but not in
			// the values stored above.
			if(new File(propertyValuesDataHandler.
					getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false)+
					"\\propertyvalues.xml").exists()){
				IOUtil.copyFile(new File(textField.getText().trim()),
						new File(propertyValuesDataHandler.
							getValueForSectionAndCommonName("common", "EXTRACTOR_DIR", false)));
			}else{
				IOUtil.copyFile(new File(textField.getText().trim()),
						new File(propertyValuesDataHandler.
							getValueForSectionAndCommonName("common", "CONFIG_SAVE_FOLDER", false)));
			}
			
		} catch (Exception e) {
			// A failed write or copy stops the wizard with an IzPackException, even though
			// isValidated was about to return true.
			logger.error("persistData threw exception-" + e.getMessage());
			throw new IzPackException("threw exception-" + e.getMessage());
		}
	}

}
