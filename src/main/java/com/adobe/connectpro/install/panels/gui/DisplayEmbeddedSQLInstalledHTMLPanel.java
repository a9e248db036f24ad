/*
 * Builds an installer panel that tells the user a database server was already found on the
 * machine, with two localized messages and two clickable documentation links. The panel appears
 * only when a set of values read through PropertyValuesDataHandler all match. On each activation,
 * displayPanel evaluates those values into showPanel and panelAlreadyVisited, and panelActivate
 * then either keeps the panel on screen or navigates away, using panelAlreadyVisited to pick the
 * direction. When the user leaves a shown panel, isValidated writes install_mssql=false to the
 * same property store.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Informs the user that an SQL Server is already installed on this machine.
 */

public class DisplayEmbeddedSQLInstalledHTMLPanel extends BasePanel {
	
	private static final long serialVersionUID = 3833748780590905399L;
	private static Logger logger = Logger.getLogger(DisplayEmbeddedSQLInstalledHTMLPanel.class);
	/**
	 * Used both to read the display conditions and to write install_mssql.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();		
	/**
	 * Result of the last displayPanel call; panelActivate and isValidated both read it.
	 */
	boolean showPanel=false;
	/**
	 * Flips each time the panel is skipped, so panelActivate can alternate between moving forward
	 * and moving back.
	 */
	boolean panelAlreadyVisited=false;
	protected JLabel documentLabel;
	
	/**
	 * The constructor.
	 * 
	 * @param panel
	 *            The panel meta data.
	 * @param parent
	 *            The parent window.
	 * @param installData
	 *            The installation data.
	 * @param resources
	 *            The resources.
	 * @param log
	 *            The log.
	 */

	public DisplayEmbeddedSQLInstalledHTMLPanel(Panel panel, InstallerFrame parent,GUIInstallData installData, Resources resources, Log log) throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));

	    logger.info("RemoveBackupPanel constructor start");
	    
	    // The prefix and suffix wrap each message in an HTML body of fixed pixel width, 420 here,
	    // so Swing wraps the text at that width.
	    String html1 = "<html><body style='width: "; 												/* HTML must be used to wrap long text. */
		String html2 = "px'>";
		// The left panel goes west, the scrolling content east, and a vertical separator in the
		// centre.
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);		
		JPanel contentPanel = new JPanel();
		
		JScrollPane scrollPane = scrollPane(contentPanel);
		add(scrollPane, BorderLayout.EAST);
		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		JLabel label1 = LabelFactory.create(html1 + 420 + html2 + getString("DatabaseValidationPanel.sqlAlreadyExists1"), SwingConstants.LEADING);
		JLabel label2 = LabelFactory.create(html1 + 420 + html2 +  getString("DatabaseValidationPanel.sqlAlreadyExists2"),SwingConstants.LEADING);		
		JLabel label3 = LabelFactory.create("<HTML><a href=\"http://www.product-docs.example/go/tn_18927\"> http://www.product-docs.example/go/tn_18927</a></HTML>", SwingConstants.LEADING);
		// A JLabel renders HTML anchors but does not react to clicks on them, so the hand cursor
		// and this listener are what make the label act as a link.
		label3.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label3.addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
		    	try {
					// Opens the address in the system default browser. Any failure, such as no
					// desktop support, is printed and the panel stays as it is.
					Desktop.getDesktop().browse(new URI("http://www.product-docs.example/go/tn_18927"));
				} catch(Exception e2) {
					e2.printStackTrace();
				}
		    }
		});
		constraints.insets = new Insets(0, 10, 0, 0);
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.weightx=.5;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0,3, 0,0 );
		label1.setVerticalAlignment(SwingConstants.TOP);
		label1.setVerticalTextPosition(SwingConstants.TOP);		
		constraints.anchor=GridBagConstraints.NORTH;
		contentPanel.add(label1, constraints);
		constraints.fill=GridBagConstraints.HORIZONTAL;		
		constraints.weightx=.5;
		constraints.weighty=0;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(10,3, 0,0 );
		contentPanel.add(label2,constraints) ;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.weightx=.5;
		constraints.gridx = 0;
		constraints.gridy = 2;		
		constraints.insets = new Insets(10,3, 0,0 );		
		contentPanel.add(label3, constraints);		
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.weightx=.5;
		// The last row takes all the spare vertical space and is anchored to the page end, so the
		// documentation link sits at the bottom while rows 0 to 2 stay at the top.
		constraints.weighty=1.0;		
		constraints.anchor=GridBagConstraints.PAGE_END;
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.insets = new Insets(0,3, 0,0 );
		// The visible text comes from two localized strings. Clicking is handled by the listener
		// below, not by the anchor's href.
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink") + "<a href= \" http://www.product-docs.example/go/breeze_documentation_en \">" + getString("documentHyperlink") + "</a></html>", SwingConstants.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
			    try {
			        Desktop.getDesktop().browse(new URI("http://www.product-docs.example/go/breeze_documentation_en"));
			    } catch(Exception e2) {
			    	logger.error("Document Label as hyperlink threw error");
			    }
			}		
			});	
		contentPanel.add(documentLabel, constraints);
		getLayoutHelper().completeLayout();
		logger.info("RemoveBackupPanel constructor end");
	}

	/**
	 * Shows the panel when an SQL Server already exists; otherwise skips it in the direction of navigation.
	 */

	@Override
	public void panelActivate() {

		// Must run first, because it refreshes showPanel and panelAlreadyVisited for this
		// activation.
		displayPanel();

		if(showPanel) {
			logger.info("panelActivate method start");
			logger.info("panelActivate method start");
			
		}else {

			// Worked trace: the flag starts false. The first skip flips it to true, so the
			// installer goes to the next panel. If the user later comes back to this panel, the
			// next skip flips it to false, so the installer goes back to the previous panel.
			if(panelAlreadyVisited)
				parent.navigateNext();
			else
				parent.navigatePrevious();	
		}

	}

	/**
	 * This method will be called per installation, so that the details will be displayed only if selected components are installed
	 */

	private void displayPanel() {

		logger.info("displayPanel method start"+panelAlreadyVisited);

		// Stays false unless every check passes or a lookup throws.
		boolean returnedValue=false;


		try {

			// All six checks must hold, and they are tested as substrings. For example, any locale
			// value containing "tr" hides the panel. Evaluation stops at the first check that
			// fails.
			if(propertyValuesDataHandler.checkComponents("install_cps") &&

					(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING",false).contains("true")) &&

					!(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_LOCALE",false).contains("tr")) &&

					(propertyValuesDataHandler.getValueForSectionAndCommonName("cps","upgrade_required",false).contains("false")) &&

					!(propertyValuesDataHandler.getValueForSectionAndCommonName("common","is_turkish_os",false).contains("true")) &&
										
					(propertyValuesDataHandler.getValueForSectionAndCommonName("common","sqlServerExists",false).contains("true"))

					){
												
				returnedValue=true;

			}


		}catch(Exception e) {

			// Any lookup failure counts as a failed check, so the panel is skipped.
			logger.error("displayPanel threw exception"+e.getMessage(),e);

		}

		if(returnedValue==false) {

			// The flag changes only when the panel is skipped. Showing the panel leaves it as it
			// was.
			panelAlreadyVisited = !panelAlreadyVisited;

			showPanel=false;

		}else {

			showPanel=true;
		}


		logger.info("displayPanel method end");

	}

	/**
	 * When the panel was shown, records that MSSQL is not to be installed.
	 */

	@Override
	public boolean isValidated() {

		if(showPanel) {
			
			logger.info("isValidated start");
			
			try {
				// A failed write is only logged, and validation still passes.
				propertyValuesDataHandler.setValue("common","install_mssql","false");
			}catch(Exception e) {
				logger.info("exception occurred--"+e.getMessage());
			}
			logger.info("isValidated end");
			
			return true;
			
		}
		

		// Returns true on both paths, so this panel never blocks navigation.
		return true;
	}
}
