/*
 * Shows a read-only summary before installing: bold headings in a scrollable single-column grid,
 * each followed by a value for product name, install folder, shortcut folder, selected components
 * and disk space. The constructor builds the layout once and creates empty placeholder labels.
 * panelActivate fills those placeholders each time the panel is shown, reading keys from the
 * "common" section through PropertyValuesDataHandler. The label fields are the state shared
 * between the two, so the constructor must run before any activation. isValidated never blocks
 * navigation.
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
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * The label fields below are created in the constructor and written only in panelActivate, so
 * their text always reflects the latest activation.
 */
public class SummaryPanel extends BasePanel{

    private static final long serialVersionUID = 3832626166401282361L;
    
    /**
     * Class-wide log4j logger used for start and end trace messages and for the error logged
     * before an exception is rethrown.
     */
    private static Logger logger= Logger.getLogger(SummaryPanel.class.getName());
    
    protected JPanel titlePanelsContainer;
    
    /**
     * Source of every value panelActivate displays; each lookup passes the section "common", a key
     * and false.
     */
    PropertyValuesDataHandler propertyValuesDataHandler= new PropertyValuesDataHandler();
    
    /**
     * Placeholder labels are created with a single space so they take up a row's height before
     * panelActivate sets real text.
     */
    protected JLabel spaceRequired;
    
    protected JLabel InstallFolder;
    
    protected JLabel spaceAvailable;
    protected JLabel componentName; 
    /**
     * Multiplied by itself three times this gives 1024*1024*1024 = 1073741824, the factor
     * panelActivate applies to required_space before showing the result as bytes.
     */
    protected int BYTE_CONVERSION=1024;

    /**
     * The document label.
     */
    protected JLabel documentLabel;
        
    /**
     * Any exception from the superclass constructor or from createLeftPanel propagates to the
     * caller, because the constructor declares throws Exception.
     */
    public SummaryPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) 
    throws Exception{

        super(panel, parent, installData, resources, new IzPanelLayout(log));
        logger.info("SummaryPanel Constructor method start");
        // The panel's own children go into BorderLayout regions: left panel West, separator
        // Center, scrollable content East.
        setLayout(new BorderLayout());
        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, "West");
        
        JPanel contentPanel = new JPanel();       
       
        // Content sits in a scroll pane so a long component list scrolls vertically; horizontal
        // scrolling is disabled below, so wide text must wrap instead.
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        scrollPane.setAlignmentX(0.5f);
        add(scrollPane, "East");
        // Fixes the preferred size of the content area at 600 by 100 pixels.
        scrollPane.setPreferredSize(new Dimension(600, 100));
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        add(separator, "Center");
        
        contentPanel.setLayout(new GridBagLayout());     
        GridBagConstraints gbConstraints = new GridBagConstraints();
        // Joined as html1 + 410 + html2, these give "<html><body style='width: 410px'>", which
        // makes Swing wrap the text at 410 pixels rather than widen the label.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";
        // Lets add bold text
        JLabel infoTextLable = LabelFactory.create(html1 + 410 + html2 + getString("SummaryPanel.info") ,  JLabel.LEADING);
        
        // Bold font at the label's current size with an empty family name; the same Font object is
        // reused for every heading label.
        Font lableFont = new Font("", Font.BOLD, infoTextLable.getFont().getSize());        
        infoTextLable.setFont(lableFont);

        JLabel productNameLabel = LabelFactory.create(getString("SummaryPanel.Label1"),  JLabel.LEADING);  
        productNameLabel.setFont(lableFont); 
        
        JLabel productLbl = LabelFactory.create(getString("SummaryPanel.ProductName"),  JLabel.LEADING);    
        
        JLabel InstallFolderLabel = LabelFactory.create( getString("SummaryPanel.Label2"),  JLabel.LEADING);   
        InstallFolderLabel.setFont(lableFont); 
        
        InstallFolder = LabelFactory.create(" ",  JLabel.LEADING);
        
        JLabel shortcutLabel = LabelFactory.create(getString("SummaryPanel.Label3"),  JLabel.LEADING); 
        shortcutLabel.setFont(lableFont); 
        String ShortcutFolderValue= null;
			
			// The shortcut path comes from the APPDATA environment variable plus a fixed Start
			// Menu subfolder, not from install data, so it is the same whatever folder the user
			// chose.
			ShortcutFolderValue=System.getenv("APPDATA")+"\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";
			
        // Shortcut folder path is hard coded
        JLabel Shortcutlabe = LabelFactory.create(html1 + 410 + html2 + ShortcutFolderValue, JLabel.LEADING); 
        
        JLabel productComponentsLabel = LabelFactory.create(getString("SummaryPanel.Label4"),  JLabel.LEADING); 
        productComponentsLabel.setFont(lableFont); 
        
        JLabel spaceInfoLabel = LabelFactory.create(getString("SummaryPanel.Label5"),  JLabel.LEADING); 
        spaceInfoLabel.setFont(lableFont); 
        spaceRequired= LabelFactory.create(" ",  JLabel.LEADING);
        spaceAvailable= LabelFactory.create(" ",  JLabel.LEADING);

        //Constraints to configure the Main Panel
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        // The GridBagConstraints object is reused for every row, so each block resets gridx,
        // gridy, gridwidth and insets. weightx, set once here, stays 1.0 for all rows, letting
        // every label stretch to the full width.
        gbConstraints.weightx=1.0;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 0;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(0,0,0,0);
        contentPanel.add(infoTextLable, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 1;
        gbConstraints.gridwidth = 3;
        // A top inset of 20 separates the info text from the first heading; later headings use 10
        // and values use 5, which visually groups each value under its heading.
        gbConstraints.insets = new Insets(20,0,0,0);
        contentPanel.add(productNameLabel, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 2;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(5,0,0,0);
        contentPanel.add(productLbl, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 3;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(10,0,0,0);
        contentPanel.add(InstallFolderLabel, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 4;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(5,0,0,0);
        contentPanel.add(InstallFolder, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 5;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(10,0,0,0);
        contentPanel.add(shortcutLabel, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 6;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(5,0,0,0);
        contentPanel.add(Shortcutlabe, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 7;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(10,0,0,0);
        contentPanel.add(productComponentsLabel, gbConstraints);
  
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;     
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(5,0,0,0);
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 8;
        gbConstraints.gridwidth = 3;
        // The component placeholder is created here rather than with the other placeholders; the
        // insets of 5 set above apply to it.
        componentName= LabelFactory.create(" ",  JLabel.LEADING); 
        contentPanel.add(componentName,gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 9;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(10,0,0,0);
        contentPanel.add(spaceInfoLabel, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 10;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(5,0,0,0);
        contentPanel.add(spaceRequired, gbConstraints);
        
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 11;
        gbConstraints.gridwidth = 3;
        gbConstraints.insets = new Insets(5,0,0,0);
        contentPanel.add(spaceAvailable, gbConstraints);
        
        // The final row is an empty label with weighty 1.0, so it absorbs all extra vertical space
        // and keeps rows 0 to 11 packed at the top.
        gbConstraints.fill=GridBagConstraints.HORIZONTAL;
        gbConstraints.gridx = 0;
        gbConstraints.gridy = 12;
        gbConstraints.gridwidth = 3;
        gbConstraints.weighty=1.0;
        gbConstraints.anchor = GridBagConstraints.PAGE_END;
        contentPanel.add(new JLabel(" "), gbConstraints);

        //Complete the layout
        this.getLayoutHelper().completeLayout();
        logger.info("SummaryPanel Constructor method end");

    }
    
    /**
     * Runs each time the panel is shown and recomputes every value, so changes made on earlier
     * panels appear when the user returns here.
     */
    @Override
    public void panelActivate()
    {
    	try{
                logger.info("panelActivate method start");

        // Flags are tested with contains("true"), so any value holding that exact lowercase text
        // counts. For example, install_cps="true" and install_fmg="false" give the cps text
        // followed by "<br>".
        String components="";	
    	long totalSpaceRequired=0;
    	if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains("true")){
    		components=components+getString("ChooseProductPanel.cps")+"<br>";
    	}
    	if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmg", false).contains("true")){
    		components=components+getString("ChooseProductPanel.fmg")+"<br>";
    	}
    	if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqauthor", false).contains("true")){
    		components=components+getString("ChooseProductPanel.cqAuthor")+"<br>";
    	}
    	if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqpub", false).contains("true")){
    		components=components+getString("ChooseProductPanel.cqPub")+"<br>";
    	}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_premierena", false).contains("true")){
			components=components+ getString("ChooseProductPanel.PGiNA")+"<br>";
		}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_avaya", false).contains("true")){
			components=components+ getString("ChooseProductPanel.avaya")+"<br>";
		}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_intercall", false).contains("true")){
			components=components+ getString("ChooseProductPanel.intercall")+"<br>";
		}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_arkadin", false).contains("true")){
			components=components+getString("ChooseProductPanel.arkadin")+"<br>";
		}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_meetingone", false).contains("true")){
			components=components+getString("ChooseProductPanel.meetingone")+"<br>";
		}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_meetingoneEMEA", false).contains("true")){
			components=components+getString("ChooseProductPanel.meetingoneEMEA")+"<br>";;
		}
		if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_acts", false).contains("true")){
			components=components+getString("ChooseProductPanel.ACTS")+"<br>";
		}

		// Wrapping in <html> makes the label render each <br> as a line break. If no flag matches,
		// the label shows empty HTML.
		componentName.setText("<html>"+components+"</html>");    	
    	
        // Long.valueOf throws on a non-numeric value, which the catch below turns into an
        // IzPackException. For example, "2" becomes 2 * 1073741824 = 2147483648 bytes.
        totalSpaceRequired=Long.valueOf(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "required_space",false));
        // The parenthesised product is computed in int: 1073741824 still fits below 2147483647. It
        // is then widened to long when multiplied by totalSpaceRequired.
        totalSpaceRequired=totalSpaceRequired*((BYTE_CONVERSION*BYTE_CONVERSION)*BYTE_CONVERSION);
        logger.info("totalSpaceRequired"+totalSpaceRequired);
        spaceRequired.setText(getString("SummaryPanel.RequiredSpace")+" : "+totalSpaceRequired+" bytes");      
        logger.info("installData.getInstallPath()"+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
        InstallFolder.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
        // The install directory is read three times in a row, once each for logging, display and
        // the File used to measure free space.
        File fullPath=new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
        long availableFreeSpace=0 ;
        // Walk up to the root of the install path
        while(fullPath.getParent()!=null){
        	fullPath=fullPath.getParentFile();	
        }
        logger.info("fullPath"+fullPath);
        
        availableFreeSpace=fullPath.getFreeSpace();

        logger.info("total"+availableFreeSpace);
        logger.info("availableFreeSpace"+availableFreeSpace);
        spaceAvailable.setText(getString("SummaryPanel.AvailableSpace")+ " : " + availableFreeSpace+" bytes");

    }catch(Exception e){
    	logger.error("PanelActivate method of summary panel threw exception"+e.getMessage());
    	throw new IzPackException("PanelActivate method of summary panel threw exception"+e.getMessage());
    	
    }
        // Reached only when no exception was thrown above.
        logger.info("panelActivate method end");
    }    
    
    /*
     * Do Validations
     *
     * @return true if there are no validation errors, otherwise false.
     */
    @Override
    public boolean isValidated()
    {
                
        // Always true: the panel only displays data, so it never stops the user from moving on.
        return true;
    }

}
