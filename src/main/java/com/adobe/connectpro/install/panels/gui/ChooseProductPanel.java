/*
 * Runs the installer page where the user picks which components to install with checkboxes, and
 * carries those choices between visits through a shared property store read and written by section
 * and key. The constructor builds the layout and wires listeners that keep the cps-dependent boxes
 * consistent and warn about missing fmg. Each time the page is entered, panelActivate first asks
 * displayPanel whether to show it, then restores earlier choices or derives defaults from upgrade
 * and CQ flags. On Next, isValidated runs validateData, which writes every box as "true"/"false"
 * and runs the requirement, upgrade, port and .NET checks, and then persistData.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.install.panels.properties.CheckPortAction;
import com.adobe.connectpro.install.panels.properties.ConnectVersionUpgradeNotSupported;
import com.adobe.connectpro.install.panels.properties.MinSysReqChecker;
import com.adobe.connectpro.install.panels.properties.SetUpgradeRequired;
import com.adobe.connectpro.install.panels.properties.WinRegistry;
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
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Installer page whose whole state lives in its checkboxes and in propertyValuesDataHandler; the
 * flags below only control whether and how the page is skipped.
 */
public class ChooseProductPanel extends BasePanel
{
	private static final long serialVersionUID = 3833748780590905399L;
	private static Logger logger = Logger.getLogger(ChooseProductPanel.class);
	/**
	 * Every read and write of install choices and check results goes through this handler, keyed
	 * by section ("common", "CPS", "cps") and name.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler=new PropertyValuesDataHandler();
	/**
	 * Recomputed by displayPanel on every activation; when false, isValidated passes without
	 * checking anything.
	 */
	boolean showPanel=false;
	/**
	 * Flips on every skip, so skips alternate direction. Starting false, the first skip sets it
	 * true and panelActivate moves forward; the next skip, coming back, sets it false and moves
	 * backward.
	 */
	boolean panelAlreadyVisited=false;
	/**
	 * Set in panelActivate from CONNECT_INSTALL_TYPE; it also gives the default for the bama
	 * choice.
	 */
	private boolean isHosted = false;
	
	protected JCheckBox cpsCheckBox = null;
	protected JCheckBox fmgCheckBox = null;	
	protected JCheckBox cqAuthorCheckBox = null;
	protected JCheckBox cqPubCheckBox = null;
	/**
	 * This box and the five after it follow cpsCheckBox: they are enabled only while cps is
	 * checked, and unchecking cps clears them.
	 */
	protected JCheckBox PGiNACheckBox = null;
	protected JCheckBox avayaCheckBox = null;
	protected JCheckBox intercallCheckBox = null;
	protected JCheckBox arkadinCheckBox = null;
	protected JCheckBox meetingoneCheckBox = null;
	protected JCheckBox meetingoneEMEACheckBox = null;
	protected JLabel ChooseProductPanelLabel2 = null;
	protected JCheckBox actsCheckBox = null;
	protected JCheckBox bamaCheckBox=null;
	protected JLabel documentLabel;
	
	/**
	 * Builds a three-region BorderLayout with the left panel in WEST, a vertical separator in
	 * CENTER and the scrollable checkbox grid in EAST. Stored choices are not applied here;
	 * panelActivate does that.
	 */
	public ChooseProductPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,Log log) throws Exception 
	{
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("ChooseProductPanel constructor start");
		setLayout(new BorderLayout());
		JPanel leftPanel = createLeftPanel(panel);
		this.add(leftPanel, BorderLayout.WEST);
		JPanel jp=new JPanel();
		// All checkboxes and the document label below are added to jp, and whatever scrollPane(jp)
		// returns is what fills the EAST region.
		JScrollPane scrollPane=scrollPane(jp);
		this.add(scrollPane,BorderLayout.EAST);
		jp.setLayout(new GridBagLayout());
		this.add(new JSeparator(SwingConstants.VERTICAL),BorderLayout.CENTER);
		
		jp.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		final JLabel ChooseProductPanelLabel1 = LabelFactory.create(getString("ChooseProductPanel.Label1"), JLabel.LEADING);
		// An empty family name with the label's own size makes only the weight bold. The same
		// trick is reused for documentLabel.
		Font boldFont1 = new Font("", Font.BOLD, ChooseProductPanelLabel1.getFont().getSize());
		ChooseProductPanelLabel1.setFont(boldFont1);
		cpsCheckBox = new JCheckBox(getString("ChooseProductPanel.cps"));
		// cps starts checked, which matches the dependent boxes starting enabled; panelActivate
		// may later override it.
		cpsCheckBox.setSelected(true);
		fmgCheckBox = new JCheckBox(getString("ChooseProductPanel.fmg"));
		cqAuthorCheckBox = new JCheckBox(getString("ChooseProductPanel.cqAuthor"));
		cqPubCheckBox = new JCheckBox(getString("ChooseProductPanel.cqPub"));
		PGiNACheckBox = new JCheckBox(getString("ChooseProductPanel.PGiNA"));
		avayaCheckBox = new JCheckBox(getString("ChooseProductPanel.avaya"));
		intercallCheckBox = new JCheckBox(getString("ChooseProductPanel.intercall"));
		arkadinCheckBox = new JCheckBox(getString("ChooseProductPanel.arkadin"));
		meetingoneCheckBox = new JCheckBox(getString("ChooseProductPanel.meetingone"));
		meetingoneEMEACheckBox = new JCheckBox(getString("ChooseProductPanel.meetingoneEMEA"));
		actsCheckBox =new JCheckBox(getString("ChooseProductPanel.ACTS"));
		bamaCheckBox =new JCheckBox(getString("ChooseProductPanel.bama"));
		
		
		ChooseProductPanelLabel2 = LabelFactory.create(getString("ChooseProductPanel.Label2"), JLabel.LEADING);
		// One GridBagConstraints object is reused for every row. Only the fields set before each
		// add change, and the rest carry over: the 20-pixel top inset set for row 1 is reset for
		// row 2, and the NORTH anchor holds until the last row.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		ChooseProductPanelLabel1.setVerticalAlignment(SwingConstants.TOP );
		ChooseProductPanelLabel1.setVerticalTextPosition(SwingConstants.TOP );
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		jp.add(ChooseProductPanelLabel1,gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy =1;
		gridBagConstraints.insets=new Insets(20,0,0,0);
		jp.add(cpsCheckBox,gridBagConstraints);
		cpsCheckBox.setSelected(true);
		// Keeps the six dependent boxes in step with cps: their enabled state mirrors cps, and
		// turning cps off also unchecks them, so no dependent box stays selected without cps.
		cpsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				logger.info("actionPerformed method start");
				PGiNACheckBox.setEnabled(cpsCheckBox.isSelected());
				avayaCheckBox.setEnabled(cpsCheckBox.isSelected());
				if(isHosted)
				{
				}
				intercallCheckBox.setEnabled(cpsCheckBox.isSelected());
				arkadinCheckBox.setEnabled(cpsCheckBox.isSelected());
				meetingoneCheckBox.setEnabled(cpsCheckBox.isSelected());
				meetingoneEMEACheckBox.setEnabled(cpsCheckBox.isSelected());
				// If cps is not selected then other checkboxes should not be selected
				if(!cpsCheckBox.isSelected())
				{
					PGiNACheckBox.setSelected(false);
					avayaCheckBox.setSelected(false);
					intercallCheckBox.setSelected(false);
					arkadinCheckBox.setSelected(false);
					meetingoneCheckBox.setSelected(false);
					meetingoneEMEACheckBox.setSelected(false);
				}
			}
		});
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets=new Insets(0,0,0,0);
		jp.add(fmgCheckBox,gridBagConstraints);
		// Unchecking fmg while intercall or arkadin is still checked shows a warning for each such
		// box, up to two dialogs in turn. The click is not undone, so the user decides.
		fmgCheckBox.addActionListener(new ActionListener() 
		{
			   @Override
				public void actionPerformed(ActionEvent e) 
			   {
			   	if((intercallCheckBox.isSelected()) && (!fmgCheckBox.isSelected()))
	    		{
					JOptionPane.showMessageDialog(ChooseProductPanel.this, getString("ProductChoice_selectfmg"),getString("ProductChoice_invalidtitle"), JOptionPane.WARNING_MESSAGE);
	    		}			 
			   	if((arkadinCheckBox.isSelected()) && (!fmgCheckBox.isSelected()))
	    		{
					JOptionPane.showMessageDialog(ChooseProductPanel.this, getString("ProductChoice_selectfmg_arkadin"), getString("ProductChoice_invalidtitle"), JOptionPane.WARNING_MESSAGE);
	    		}
			   }
			});
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		jp.add(cqAuthorCheckBox,gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		jp.add(cqPubCheckBox,gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		jp.add(PGiNACheckBox,gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		jp.add(avayaCheckBox,gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		jp.add(intercallCheckBox,gridBagConstraints);
		
		// The same rule checked from the other side: checking intercall while fmg is unchecked
		// warns, but leaves both boxes as they are.
		intercallCheckBox.addActionListener(new ActionListener() 
		{
			   @Override
				public void actionPerformed(ActionEvent e) 
			   {
			   	if((intercallCheckBox.isSelected()) && (!fmgCheckBox.isSelected()))
	    		{
					JOptionPane.showMessageDialog(ChooseProductPanel.this, getString("ProductChoice_selectfmg"),getString("ProductChoice_invalidtitle"), JOptionPane.WARNING_MESSAGE);
	    		}			 
			   }
			});
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		jp.add(arkadinCheckBox,gridBagConstraints);
		
		// Same check as for intercall, with the arkadin-specific message.
		arkadinCheckBox.addActionListener(new ActionListener() 
		{
			   @Override
				public void actionPerformed(ActionEvent e) 
			   {
			   	if((arkadinCheckBox.isSelected()) && (!fmgCheckBox.isSelected()))
	    		{
					JOptionPane.showMessageDialog(ChooseProductPanel.this, getString("ProductChoice_selectfmg_arkadin"), getString("ProductChoice_invalidtitle"), JOptionPane.WARNING_MESSAGE);
	    		}			 
			   }
			});
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		jp.add(meetingoneCheckBox,gridBagConstraints);
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		jp.add(meetingoneEMEACheckBox,gridBagConstraints);
		
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 12;
		jp.add(actsCheckBox,gridBagConstraints);
		
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy =13;
		 // The last row takes all the extra vertical space (weighty 1) and anchors at the bottom,
		 // so the document label sits at the foot of the grid, below the checkboxes.
		 gridBagConstraints.weighty=1;
		 gridBagConstraints.anchor=GridBagConstraints.PAGE_END;


		 // The label renders as HTML with bold text and a link-styled part. A JLabel does not
		 // follow links itself, so the mouse listener below handles clicks.
		 documentLabel = LabelFactory.create("<html><b>"+getString("doclink")+"<a"+" "+"href="+ "\"" +" "+ "http://www.adobe.com/go/breeze_documentation_en"+" "+"\">"+getString("documentHyperlink")+"</a></html>",JLabel.LEADING);
		 documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

		 // A click anywhere on the label asks the desktop's default browser to open the
		 // documentation page; any failure to open it is ignored.
		 documentLabel.addMouseListener(new MouseAdapter()
		 {
			   @Override
			   public void mouseClicked(MouseEvent e)
			   {
				   try
			       {
			           Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
			       }
				   catch (Exception ex)
				   {
				   }
			   }
			 });
			  
		 documentLabel.setVerticalAlignment(SwingConstants.BOTTOM );
		 documentLabel.setVerticalTextPosition(SwingConstants.BOTTOM );
		 gridBagConstraints.insets=new Insets(0,0,0,0);
		 gridBagConstraints.anchor=GridBagConstraints.SOUTH;
		 boldFont1 =new Font("", Font.BOLD, documentLabel.getFont().getSize());
		 documentLabel.setFont(boldFont1);
		 jp.add(documentLabel,gridBagConstraints);
	
		 // Lets the IzPack layout helper finish its layout bookkeeping once every component has
		 // been added.
		 getLayoutHelper().completeLayout();
		 logger.info("ChooseProductPanel constructor end");

	}
		
	/**
	 * Called each time the page is entered. displayPanel must run first because it sets showPanel.
	 * The try block then resolves each box's state from three sources: built-in defaults, stored
	 * "install_*" values from an earlier pass, and upgrade/CQ/locale rules.
	 */
	public void panelActivate()
	{
		this.displayPanel();
		if (this.showPanel)
		{
			try{
				logger.info("panelActivate method start");
				// Resets this flag to "false" on every visit to this page, so it never stays
				// "true" from an earlier pass.
				propertyValuesDataHandler.setValue("common", "alreadyVisited_DatabaseValidationPanel", "false");
				String env=propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CONNECT_INSTALL_TYPE", false);
				"true".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "CLUSTER_TOOL", false));
				// Exact, case-sensitive match, so "hosted" leaves isHosted false.
				isHosted="Hosted".equals(env);
				// Default choices: only cps is selected, and bama follows isHosted. Each default
				// is replaced below whenever a non-empty stored value exists.
				Boolean selectCPS=true;
				Boolean selectFMG=false;
				Boolean selectCQAuth=false;
				Boolean selectCQPub=false;
				Boolean selectPNA=false;
				Boolean selectPEMEA=false;
				Boolean selectAvaya=false;
				Boolean selectIntercall=false;
				Boolean selectArkadin=false;
				Boolean selectM1=false;
				Boolean selectM1EMEA=false;
				Boolean selectACTS=false;
				Boolean selectBAMA=false;
				selectBAMA=isHosted;
				String selectCPSText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false);
				String selectFMGText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmg", false);
				propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmss", false);
				String selectCQAuthText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqauthor", false);
				String selectCQPubText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqpub", false);
				String selectPNAText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_premierena", false);
				String selectPEMEAText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_premiereemea", false);
				String selectAvayaText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_avaya", false);
				String selectIntercallText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_intercall", false);
				String selectArkadinText = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_arkadin", false);
				String selectM1Text=propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_meetingone", false);
				String selectM1EMEAText=propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_meetingoneEMEA", false);
				String selectBAMAText=propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_bama", false);
				String selectACTSText=propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_acts", false);
				

				Boolean useCQ="true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "uses_cq", false));
				Boolean upgrade_required="true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("CPS", "upgrade_required", false));
				Boolean cqAuthorUpgrade="true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqAuthor_upgrade", false));
				Boolean cqPublishUpgrade="true".equalsIgnoreCase(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cqPublish_upgrade", false));
				
				// A stored install_cps always wins. Without one, an upgrade deselects cps. For
				// example, no stored value with CPS/upgrade_required "true" gives selectCPS false,
				// so the else branch below disables the dependent boxes.
				if(selectCPSText != null && selectCPSText != "")
					selectCPS=Boolean.valueOf(selectCPSText);
				else if(upgrade_required)
					selectCPS=false;
				
				if(selectFMGText != null && selectFMGText != "")
					selectFMG=Boolean.valueOf(selectFMGText);

				if(selectCQAuthText != null && selectCQAuthText != "")
					selectCQAuth=Boolean.valueOf(selectCQAuthText);

				if(selectCQPubText != null && selectCQPubText != "")
					selectCQPub=Boolean.valueOf(selectCQPubText);

				if(selectPNAText != null && selectPNAText != "")
					selectPNA=Boolean.valueOf(selectPNAText);

				if(selectPEMEAText != null && selectPEMEAText != "")
					selectPEMEA=Boolean.valueOf(selectPEMEAText);

				if(selectAvayaText != null && selectAvayaText != "")
					selectAvaya=Boolean.valueOf(selectAvayaText);

				if(selectIntercallText != null && selectIntercallText != "")
					selectIntercall=Boolean.valueOf(selectIntercallText);
				

				if(selectArkadinText != null && selectArkadinText != "")
					selectArkadin=Boolean.valueOf(selectArkadinText);
				
				if(selectM1Text != null && selectM1Text != "")
					selectM1=Boolean.valueOf(selectM1Text);
				
				if(selectM1EMEAText != null && selectM1EMEAText != "")
					selectM1EMEA=Boolean.valueOf(selectM1EMEAText);
				
				if(selectBAMAText != null && selectBAMAText != "")
					selectBAMA=Boolean.valueOf(selectBAMAText);
				
				if(selectACTSText != null && selectACTSText != "")
					selectACTS=Boolean.valueOf(selectACTSText);
				
				
				// When cps is selected, every dependent box takes its resolved value. Otherwise
				// they are only disabled, and their current selection is left unchanged.
				if(selectCPS)
				{
					cpsCheckBox.setSelected(selectCPS);					
					fmgCheckBox.setSelected(selectFMG);
					PGiNACheckBox.setSelected(selectPNA);
					avayaCheckBox.setSelected(selectAvaya);
					intercallCheckBox.setSelected(selectIntercall);					
					arkadinCheckBox.setSelected(selectArkadin);
					meetingoneCheckBox.setSelected(selectM1);
					meetingoneEMEACheckBox.setSelected(selectM1EMEA);
				}else
				{
					cpsCheckBox.setSelected(selectCPS);					
					PGiNACheckBox.setEnabled(false);
					avayaCheckBox.setEnabled(false);
					intercallCheckBox.setEnabled(false);
					arkadinCheckBox.setEnabled(false);
					meetingoneCheckBox.setEnabled(false);
					meetingoneEMEACheckBox.setEnabled(false);
				}
				// acts and fmg do not depend on cps, so they are set on both paths.
				actsCheckBox.setSelected(selectACTS);
				fmgCheckBox.setSelected(selectFMG);
				
				// This runs after the cps block, so the "tr" locale forces intercall off even when
				// a stored value or the cps path had selected it.
				if("tr".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_LOCALE", false)))
				{
					selectIntercall = false;
				}
				intercallCheckBox.setSelected(selectIntercall);
				
				// CQ rules: without uses_cq both boxes are disabled and cleared. On a fresh
				// install both are enabled and checked. On an upgrade they are enabled and checked
				// only if either CQ upgrade flag is "true"; otherwise they keep their current
				// state.
				if(!useCQ)
				{
					cqAuthorCheckBox.setEnabled(false);
					cqPubCheckBox.setEnabled(false);
					
					cqAuthorCheckBox.setSelected(false);
					cqPubCheckBox.setSelected(false);
				}
				else
				{
					if(!upgrade_required)
					{
						cqAuthorCheckBox.setEnabled(true);
						cqPubCheckBox.setEnabled(true);
						
						cqAuthorCheckBox.setSelected(true);
						cqPubCheckBox.setSelected(true);
					}
					else if(upgrade_required)
					{
						if(cqAuthorUpgrade || cqPublishUpgrade)
						{
							cqAuthorCheckBox.setEnabled(true);
							cqPubCheckBox.setEnabled(true);
							
							cqAuthorCheckBox.setSelected(true);
							cqPubCheckBox.setSelected(true);
						}
					}
				}
				// Stored CQ choices are applied last, so they override the uses_cq/upgrade
				// defaults. Each box is handled on its own.
				if(selectCQAuthText != null && selectCQAuthText != "")
					cqAuthorCheckBox.setSelected(selectCQAuth);
				if(selectCQPubText != null && selectCQPubText != "")
					cqPubCheckBox.setSelected(selectCQPub);
					
					
					
				logger.info("panelActivate method end");
			}
			catch (Exception ex){
				// A failure is only logged, and the page stays shown with whatever boxes were set
				// before the exception.
				logger.error("panelActivate threw exception"+ex.getMessage());
			} 
		}
		else
		{
			// Hidden page: moves on in the direction chosen by the toggle that displayPanel just
			// flipped (see panelAlreadyVisited).
			if(panelAlreadyVisited)
				parent.navigateNext();
			else
			parent.navigatePrevious();
		}

	}
	
	 /**
	  * Shows the page only when INSTALLER_PROCESSING contains "true" and neither cluster_install
	  * nor DBSCRIPTS_ONLY contains "true". If any lookup throws, for example calling contains on a
	  * missing value, returnedValue stays false and the page is skipped.
	  */
	 private void displayPanel()
	 {
	 	logger.info("displayPanel method start"+this.panelAlreadyVisited);
	 	boolean returnedValue=false;
		try{
			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")) &&
					(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cluster_install", false).contains("true")) && !(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DBSCRIPTS_ONLY", false).contains("true"))))
			{
				returnedValue=true;
			}
		}catch(Exception e){
			logger.error("displayPanel threw exception"+e.getMessage(), e);
		}
		if (!returnedValue)
		{
			// Flipped only on the skip path, which is what makes consecutive skips alternate
			// between forward and backward.
			this.panelAlreadyVisited=!this.panelAlreadyVisited;
			this.showPanel = false;
		}
		else
		{
			this.showPanel = true;
		}
		logger.info("displayPanel method end");
	}
		
	/**
	 * Hidden pages always pass. Otherwise validateData must succeed before persistData runs. Any
	 * exception from either is logged and blocks navigation by returning false.
	 */
	public boolean isValidated() 
	{
		if (this.showPanel)
		{
			logger.info("isValidated method start");
			try{
			if (!validateData())
				return false;
			else
				if(!persistData())
					return false;
				else
					return true;
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.error("isValidated threw exception -" + e.getMessage());
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Runs the upgrade-detection rule and then the minimum-system-requirement rule. validateData
	 * reads vald_ram and vald_space right after this call. Any failure is rethrown with only its
	 * message, so validateData's catch turns it into a failed validation.
	 */
	public void basicRules() throws Exception
	{
		logger.info("basicRules method start");
		try{ 
			SetUpgradeRequired setUpgradeRequired = new SetUpgradeRequired();
			setUpgradeRequired.install();			
			MinSysReqChecker minSysReqChecker=new MinSysReqChecker();
			minSysReqChecker.install();
		}catch (Exception ex){
			logger.error("basicRules threw exception -" + ex.getMessage());
			throw new Exception("basicRules threw exception -" + ex.getMessage()); 
		}
		logger.info("basicRules method end");
	}

	/**
	 * Runs the port rule. validateData reads check_port_inuse straight after this call, so the two
	 * steps must stay in this order.
	 */
	public void checkPort80() throws Exception
	{
		logger.info("checkPort80 method start");
		CheckPortAction checkPortAction = new CheckPortAction();
		checkPortAction.install();
		logger.info("checkPort80 method end");
	}

	
	/**
	 * Collects the keys of the checked boxes; the list is used only for the empty check on the fmg
	 * path. When fmg is checked and fmg_version_exist contains "true", it warns and overwrites the
	 * install_fmg "true" that validateData just wrote with "false". Otherwise install_fmg is
	 * written "true".
	 */
	protected boolean persistData() throws Exception
	{
		logger.info("persistData method start");

		List<String> selectedVars = new ArrayList<>();
		if (cpsCheckBox.isSelected())
		{
			selectedVars.add("install_cps");
		}
		if (cqAuthorCheckBox.isSelected())
		{
			selectedVars.add("install_cqauthor");
		}
		if (cqPubCheckBox.isSelected())
		{
			selectedVars.add("install_cqpub");
		}
		if (PGiNACheckBox.isSelected())
		{
			selectedVars.add("install_premierena");
		}
		if (avayaCheckBox.isSelected())
		{
			selectedVars.add("install_avaya");
		}
		
		if (intercallCheckBox.isSelected())
		{
			selectedVars.add("install_intercall");		
		}
		if (arkadinCheckBox.isSelected())
		{
			selectedVars.add("install_arkadin");		
		}
		if (meetingoneCheckBox.isSelected())
		{
			selectedVars.add("install_meetingone");		
		}
		if(meetingoneEMEACheckBox.isSelected())
		{
			selectedVars.add("install_meetingoneemea");
		}
		if (actsCheckBox.isSelected())
		{
			selectedVars.add("install_acts");		
		}
		
		// Example: with only fmg checked and an existing fmg version, nothing is added to the
		// list, install_fmg becomes "false" and the method returns false, so the page cannot be
		// left with nothing to install.
		if (fmgCheckBox.isSelected())
		{
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "fmg_version_exist", false).contains("true"))
			{
				if(fmgCheckBox.isSelected())
				{
					emitWarning(getString("FMGPanel.Label21"), getString("ChooseProductPanel.fmg")+getString("FMGPanel.Label22")+".");
					propertyValuesDataHandler.setValue("common", "install_fmg", "false");
				}
			}
			else 
			{
				selectedVars.add("install_fmg");
				propertyValuesDataHandler.setValue("common", "install_fmg", "true");
			}
			if(selectedVars.size()==0)
				return false;
		}
		logger.info("persistData method end");
		return true;
	}

	/**
	 * Writes every box to the store first, because basicRules and the later checks read
	 * install_cps and the other keys back from it. It then requires one of cps, fmg, CQ author, CQ
	 * publish or acts; the dependent boxes alone are not enough. After that, the requirement,
	 * upgrade, .NET and port checks run in order.
	 */
	protected boolean validateData() throws Exception
	{
		logger.info(" validateData() method start");
		propertyValuesDataHandler.setValue("common", "install_cps", String.valueOf(cpsCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_fmg", String.valueOf(fmgCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_cqauthor", String.valueOf(cqAuthorCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_cqpub", String.valueOf(cqPubCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_premierena", String.valueOf(PGiNACheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_avaya", String.valueOf(avayaCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_intercall", String.valueOf(intercallCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_arkadin", String.valueOf(arkadinCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_meetingone", String.valueOf(meetingoneCheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_meetingoneemea", String.valueOf(meetingoneEMEACheckBox.isSelected()));
		propertyValuesDataHandler.setValue("common", "install_acts", String.valueOf(actsCheckBox.isSelected()));

		boolean valid = cqPubCheckBox.isSelected() || cqAuthorCheckBox.isSelected() ||  cpsCheckBox.isSelected() || fmgCheckBox.isSelected() || actsCheckBox.isSelected() ;
		if (!valid) 
		{
			emitError(getString("ProductChoice_invalidtitle"), getString("ProductChoice_selectone"));
			return false;
		}
		else 
		{	
			try
			{
				basicRules();
			
				 // vald_ram and vald_space are parsed as floats, and each combination leads to one
				 // outcome. Both non-zero gives a combined message, ram alone gives a ram message,
				 // space alone gives either the install-directory message or the space message,
				 // and both zero passes. Example: vald_ram "2" with vald_space "0" takes the
				 // second branch and blocks. A missing value makes parseFloat throw, which is
				 // rethrown as a validation failure.
				 if((Float.parseFloat(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_ram", false))!=0f) && (Float.parseFloat(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_space", false))!=0f))	
				 {
					 emitError(getString("ChooseProductPanel.WarningDialogTitle"),getString("ChooseProductPanel.WarningDialogString0")+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_ram", false)+getString("ChooseProductPanel.WarningDialogString1")+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_space", false)+getString("ChooseProductPanel.WarningDialogString2"));
					 return false;
				 }
				 else if((Float.parseFloat(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_ram", false))!=0f) && (Float.parseFloat(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_space", false))==0f))	
				 {
					 emitError(getString("ChooseProductPanel.WarningDialogTitle"),getString("ChooseProductPanel.WarningDialogString3")+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_ram", false)+getString("ChooseProductPanel.WarningDialogString4"));
					 return false;
				 }
				 else if((Float.parseFloat(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_ram", false))==0f) && (Float.parseFloat(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_space", false))!=0f))	
				 {
					 // When only space is reported and USER_INSTALL_DIR is empty, a different
					 // message is shown instead of the space amount.
					 if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false).equals("") || propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false).equals(null))
					 {
						 emitError(getString("ChooseProductPanel.WarningDialogTitle"),getString("ChooseProductPanel.WarningDialogString14"));
						 return false;
					 }
					 else
					 {
						 emitError(getString("ChooseProductPanel.WarningDialogTitle"),getString("ChooseProductPanel.WarningDialogString3")+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "vald_space", false)+getString("ChooseProductPanel.WarningDialogString5"));
						 return false;
					 }
				 }
			
				// Only an upgrade that also installs cps is checked against the minimum supported
				// version. The error shows MINIMUM_MAJOR_VERSION.MINIMUM_MINOR_VERSION and blocks.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false).contains("true") && (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains("true")))
				{
					ConnectVersionUpgradeNotSupported connectVersionUpgradeNotSupported=new ConnectVersionUpgradeNotSupported();
					if(connectVersionUpgradeNotSupported.evaluateRule())
					{
						emitError(getString("ChooseProductPanel.WarningDialogTitle2"),getString("ChooseProductPanel.WarningDialogString6")+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "MINIMUM_MAJOR_VERSION", false)+"."+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "MINIMUM_MINOR_VERSION", false)+getString("ChooseProductPanel.WarningDialogString7"));				
						return false;
					}
				}
				// Can only warn; it never blocks validation.
				checkDotNetVerionForPresenter();  
				// The port check runs only for a cps install that is not an upgrade. Its warning
				// does not block, so validation still returns true afterwards.
				if (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains("true")  && (!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "upgrade_required", false).contains("true"))))
				{
					checkPort80();
					
				    // Wrapping the text in HTML with a 210-pixel body width makes the warning
				    // dialog break its long text onto several lines.
				    String prefix4 = "<html><body style='width: ";
			        String suffix4 = "px'>";
					String check_Port80_inUse=propertyValuesDataHandler.getValueForSectionAndCommonName("common", "check_port_inuse", false);
					String port80BlogUrl="http://blogs.adobe.com/connectsupport/configure-your-adobe-connect-8-server-to-override-the-default-http-port-80";
					if(propertyValuesDataHandler.getValueForSectionAndCommonName("CPS", "upgrade_required", false).contains("true")==false)
					{
						if(check_Port80_inUse!=null && check_Port80_inUse != "" && check_Port80_inUse.equalsIgnoreCase("true"))
						{
							emitWarning(getString("ChooseProductPanel.WarningDialogTitle5"),prefix4 + 210 + suffix4 + getString("ChooseProductPanel.WarningDialogString13")+"<br>"+ "http://blogs.adobe.com/connectsupport/configure-your-adobe-connect-8-server-to-override-the-default-http-port-80");
						}
					}
				}
			}
			catch(Exception e)
			{
				// Rethrown so that isValidated logs it and returns false, keeping the user on this
				// page.
				e.printStackTrace();
				logger.error("validateData method threw Exception"+e.getMessage());
				throw new Exception("validateData method threw Exception"+e.getMessage());
			}
		}
		logger.info("validateData method end");
		// Only reached with valid true, since an invalid selection returns false earlier.
		return valid;
	}
	
	/**
	 * Sets dotnetframework4_ok to "false", then to "true" if the registry Install value under the
	 * v4 Full key ends with "1". If that fails, it tries the v4 Client key. If neither matches, it
	 * shows a non-blocking warning. Any exception is only logged, so validateData carries on.
	 */
	private void checkDotNetVerionForPresenter() throws Exception
	{
		try
		{
			String dotnetframework4_ok=null;
			propertyValuesDataHandler.setValue("common", "dotnetframework4_ok", "false");
			dotnetframework4_ok=WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Install");
			if(dotnetframework4_ok!=null && dotnetframework4_ok.endsWith("1"))
			{
				propertyValuesDataHandler.setValue("common", "dotnetframework4_ok", "true");
			}
			if(!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "dotnetframework4_ok", false).contains("true"))
			{
				logger.info("dotnetframework4_ok-false ");
				dotnetframework4_ok=WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Client", "Install");
				if(dotnetframework4_ok!=null && dotnetframework4_ok.endsWith("1"))
				{
					propertyValuesDataHandler.setValue("common", "dotnetframework4_ok", "true");
				}
			}
			if(!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "dotnetframework4_ok", false).contains("true"))
			{
				emitWarning(getString("DatabaseSettingsPanel_DotNetFrameworkTitle"), "The PPT converter would require Microsoft .NET Framework version 4 or greater.");
			}
		}
		catch(Exception e)
		{
			logger.error("checkDotNetFrameworkVersion threw Exception");
		}
	 }
}
