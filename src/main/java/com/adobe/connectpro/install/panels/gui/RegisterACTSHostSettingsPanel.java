/*
 * Collects a list of host-name pairs, an HTTP port, a WebSocket port and a ws/wss protocol choice
 * in an installer panel, and saves them as properties in the "cps" section through a
 * PropertyValuesDataHandler. On each activation, displayPanel first reads flags from the "common"
 * section to decide whether the panel applies. If it does not, the panel moves the wizard forward
 * or back instead of showing. When shown, panelActivate fills the table and fields from stored
 * values, the table buttons edit rows through actionPerformed, and isValidated runs validateData
 * and then persistData before the wizard may leave. Hosts and external hosts are stored as two
 * parallel comma-separated lists, with one entry per table row.
 */
package com.adobe.connectpro.install.panels.gui;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.ButtonFactory;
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
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * Listens to its own add, delete and copy buttons; the constructor registers it on all three.
 */
public class RegisterACTSHostSettingsPanel extends BasePanel implements ActionListener {

	private static final long serialVersionUID = -1850996721227564550L;
    private static final transient Logger logger = Logger.getLogger(RegisterACTSHostSettingsPanel.class.getName());
    /**
     * Each panel instance creates its own handler, which panelActivate and displayPanel read from
     * and persistData writes to.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Set by displayPanel on every activation; when false, panelActivate skips the panel and
	 * isValidated accepts it without checks.
	 */
	boolean showPanel = false;
	/**
	 * Flips each time displayPanel hides the panel, so skips alternate direction. The first hidden
	 * activation sets it true and moves next; the following hidden activation, reached by going
	 * back, sets it false and moves previous.
	 */
	boolean panelAlreadyVisited = false;
	protected JTable actsHostTable;
    protected DefaultTableModel   actsHostTableModel;
	protected JLabel documentLabel;
	protected JButton addRowButton;
	protected JButton deleteButton;
	protected JButton copyButton;
	protected JTextField httpport_TB, wsport_TB;
	protected JRadioButton ws, wss;
	protected JLabel actsProtocol;


	public RegisterACTSHostSettingsPanel(Panel panel,
			InstallerFrame parent, GUIInstallData installData,
			Resources resources, Log log) throws Exception {
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("constructor start");

		// BorderLayout holds one component per region: the panel from createLeftPanel in the west,
		// a vertical separator in the centre and the scrolling form in the east.
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);


		JPanel contentPanel = new JPanel();
		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane(contentPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		scrollPane.setAlignmentX(CENTER_ALIGNMENT);
		add(scrollPane,BorderLayout.EAST);
		// The fixed preferred width, with horizontal scrolling turned off, means the form must fit
		// 600 pixels wide and can only scroll vertically.
		scrollPane.setPreferredSize(new Dimension(600,100));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		contentPanel.setLayout(new GridBagLayout());

		JLabel actsPanelTitle = LabelFactory.create(getString("ACTS_Host_Panel_Title"), SwingConstants.LEADING);
		Font boldFont = new Font("", Font.BOLD, actsPanelTitle.getFont().getSize());
		actsPanelTitle.setFont(boldFont);
		
		actsProtocol = LabelFactory.create(getString("ACTS_Protocol"), SwingConstants.LEADING);
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new GridLayout(0,2));

		JLabel acts_httpport = LabelFactory.create(getString("ACTS_httpport") +"*", SwingConstants.LEADING);
		JLabel acts_wsport = LabelFactory.create(getString("ACTS_wsport") +"*", SwingConstants.LEADING);
		httpport_TB = new JTextField(20);
		wsport_TB = new JTextField(20);
		String[] columnName = {getString("ACTS_Host_Name"), getString("ACTS_External_Host_Name")};
		// Starts with two columns and no rows; rows come from panelActivate or the buttons, and
		// row order becomes the order of the stored comma-separated lists.
		actsHostTableModel = new DefaultTableModel(columnName, 0);
		actsHostTable = new JTable(actsHostTableModel);
		JScrollPane TableScrollPane = new JScrollPane(actsHostTable);
		TableScrollPane.setPreferredSize(new Dimension(300, 150));
		TableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JPanel buttonsPanel = new JPanel(); 
		addRowButton = ButtonFactory.createButton(getString("addrow"), installData.buttonsHColor);
		deleteButton = ButtonFactory.createButton(getString("delete"), installData.buttonsHColor);
		copyButton = ButtonFactory.createButton(getString("copy"), installData.buttonsHColor);
		addRowButton.setPreferredSize(new Dimension(150,26));
		deleteButton.setPreferredSize(new Dimension(150,26));
		copyButton.setPreferredSize(new Dimension(150,26));
		addRowButton.addActionListener(this);
		deleteButton.addActionListener(this);
		copyButton.addActionListener(this);
		buttonsPanel.setLayout(new GridBagLayout());
		GridBagConstraints buttonPanelConstraints = new GridBagConstraints();
		actsHostTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		actsHostTable.getColumnModel().getColumn(1).setPreferredWidth(200);

		// Although wss is constructed selected, ButtonGroup.add deselects a selected button when
		// the group already has a selection. So ws, added first and selected, stays the default
		// until panelActivate reads the stored protocol.
		ButtonGroup group = new ButtonGroup();
		ws = new JRadioButton(getString("ACTS.wsport"), false);
		ws.setOpaque (false) ;
		ws.setSelected(true);
		group.add(ws);

		wss = new JRadioButton(getString("ACTS.wssport"), true);
		wss.setOpaque (false) ;
		group.add(wss);

		setInitialFocus(ws);
		// Grid plan: row 0 holds the title across four columns; row 1 holds the table across three
		// columns, with the button column at x 3; rows 2 to 4 pair a label at x 0 with its control
		// at x 3.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0d;
		constraints.gridwidth = 4;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0,0,0,0);
		contentPanel.add(actsPanelTitle, constraints);
		
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0d;
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(10,0,0,0);
		contentPanel.add(TableScrollPane, constraints);

		constraints.gridx = 3;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(7,0,0,0);
		contentPanel.add(buttonsPanel, constraints);

		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 0;
		buttonPanelConstraints.weightx = 1;
		buttonPanelConstraints.gridwidth = 1;
		buttonPanelConstraints.insets = new Insets(0,0,0,0);
		buttonsPanel.add(addRowButton, buttonPanelConstraints);

		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 1;
		buttonPanelConstraints.gridwidth = 1;
		buttonPanelConstraints.insets = new Insets(10,0,0,0);
		buttonsPanel.add(deleteButton, buttonPanelConstraints);

		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 2;
		buttonPanelConstraints.gridwidth = 1;
		buttonPanelConstraints.insets = new Insets(10,0,0,0);
		buttonsPanel.add(copyButton, buttonPanelConstraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(15,0,0,0);
		contentPanel.add(acts_httpport, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 3;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		// 8080 here and 9002 below are shown until panelActivate loads the stored ports, and the
		// same defaults are reused there when a stored port is empty.
		httpport_TB.setText("8080");
		constraints.insets = new Insets(15,0,0,5);
		contentPanel.add(httpport_TB, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(10,0,0,0);
		contentPanel.add(actsProtocol, constraints);

		constraints.fill = GridBagConstraints.WEST;
		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(10,10,0,5);
		contentPanel.add(ws, constraints);

		constraints.fill = GridBagConstraints.WEST;
		constraints.gridx = 3;
		constraints.gridy =3;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(10,0,0,0);
		contentPanel.add(wss, constraints);


		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.insets = new Insets(10,0,0,0);
		contentPanel.add(acts_wsport, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 3;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		wsport_TB.setText("9002");
		constraints.insets = new Insets(15,0,0,5);
		contentPanel.add(wsport_TB, constraints);
		
		// gridy 10 places the documentation label below the form; the unused rows between take no
		// height in GridBagLayout.
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth = 3;
		constraints.weighty = 1;
		constraints.insets = new Insets(50,0,0,0);
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink") + "<a href= \" http://docs.example/go/product_documentation_en \">"
				+ getString("documentHyperlink") + "</a></html>", SwingConstants.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// A click opens the documentation page in the default browser; any exception, such as
		// missing desktop support, is caught and ignored, so the click simply does nothing.
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop()
					.browse(new URI(
							"http://docs.example/go/product_documentation_en"));
				} catch (Exception e1) {
				}
			}
		});
		contentPanel.add(documentLabel, constraints);

		getLayoutHelper().completeLayout();
		logger.info("constructor end");
	}

	@Override
	public void panelActivate() {
		// displayPanel must run first, because it sets showPanel and may flip panelAlreadyVisited
		// for the branch below.
		displayPanel();
		if(showPanel) {
			logger.info("panelActivate method start");
			String[] actsHostName;
			String[] actsExternalHostName;
			try {
				// Both lists are split on commas and matched by index. An empty stored string
				// splits into one empty entry, which gives a single blank row. A null value would
				// make split throw, and that is rethrown below as an IzPackException.
				actsHostName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "register_acts_host_name", false).split(",");
				actsExternalHostName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "register_acts_external_host", false).split(",");
				// Clearing old rows before refilling stops a revisit from appending duplicates.
				actsHostTableModel.getDataVector().removeAllElements();
				// If the lists differ in length, for example three hosts and two external hosts,
				// no rows are added and the table stays empty.
				if(actsHostName.length == actsExternalHostName.length) {
					for(int i=0;i<actsHostName.length;i++) {
						Object rowdata = new Object();
						Vector element = new Vector();
						String host = actsHostName[i];
						String port = actsExternalHostName[i];
						element.addElement(host);
						element.addElement(port);
						actsHostTableModel.addRow(element); 	    	    	
					}
				}
				// A stored port replaces the field only when it is non-empty; otherwise the
				// default is restored, which discards whatever the field held.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_ADMIN_PORT", false) != null && !"".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_ADMIN_PORT", false))) {
					httpport_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_ADMIN_PORT", false));
				} else {
					httpport_TB.setText("8080");
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_WS_PORT", false) != null && !"".equals(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_WS_PORT", false))) {
					wsport_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_WS_PORT", false));
				} else {
					wsport_TB.setText("9002");
				}
				// Any stored protocol containing "wss" selects wss; every other value, including
				// "ws", selects ws.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "actsProtocol", false).contains("wss")) {
					wss.setSelected(true);
				} else {
					ws.setSelected(true);
				}
			}catch (Exception e) {
				logger.error("Panelactivate threw exception-" + e.getMessage());
				throw new IzPackException("Panelactivate threw exception-" + e.getMessage());
			}
			logger.info("panelActivate method end");
		} else {
			// Skipping follows the toggle set in displayPanel: a forward pass continues forward,
			// and a backward pass continues backward.
			if(panelAlreadyVisited) {
				parent.navigateNext();
			} else {
				parent.navigatePrevious();
			}
		}		
	}

	
	private void displayPanel() {
		logger.info("displayPanel method start" +panelAlreadyVisited);
		boolean returnedValue = false;
		try {
			// The panel is shown when INSTALLER_PROCESSING and install_cps both contain "true", or
			// when cps_exist contains "true". Because contains is used, any value with "true"
			// inside it counts.
			if((propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true") && (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cps", false).contains("true"))) || (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cps_exist", false).contains("true"))) {
				returnedValue= true;
			}
		}catch (Exception e) {
			logger.error("displayPanel threw exception" +e.getMessage(), e);
		}	
		if(!returnedValue){
			panelAlreadyVisited=!panelAlreadyVisited;
			showPanel = false;
		}else{
			showPanel = true;
		}
		logger.info("displayPanel method end");
	}
	
	@Override
	public boolean isValidated() {
		// A skipped panel always passes, so nothing is validated or saved for it.
		if(showPanel) {
			try {
				logger.info("isValidated start");
				boolean validationsuccess = validateData();
				if(!validationsuccess) {
					return false;						
				}
				// Values are persisted only after validateData passes. An exception here is shown
				// and keeps the user on the panel.
				persistData();
			}catch (Exception e) {
				logger.info("exception occurred--" + e.getMessage());
				// For failures from persistData, the message shown is the wrapped one built there.
				emitError(getString("PropertiesPanel_ValidationFailed"), e.getMessage());
				return false;
			}
			logger.info("isValidated end");
			return true;
		} else {
			return true;
		}
	}


	private boolean validateData(){
		String actsHostName = "";
		String actsExternalHostName = "";
		// Rows are joined with commas exactly as in persistData, and each check looks at the
		// cells of the current row.
		for (int i=0;i<actsHostTable.getRowCount();i++){
			if(i == 0) {
				actsHostName = (String) actsHostTable.getValueAt(i, 0);
				actsExternalHostName = (String) actsHostTable.getValueAt(i, 1);
			} else {
				actsHostName = actsHostName + "," + actsHostTable.getValueAt(i, 0);
				actsExternalHostName = actsExternalHostName + "," + actsHostTable.getValueAt(i, 1);
			}
			
			// Each row must have both cells filled or both empty. A fully empty row passes here
			// and is saved as an empty entry in both lists, so rows (a, b) and (empty, empty)
			// store "a," and "b,".
			if(cellText(i, 0).length() > 0) {
				if(cellText(i, 1).length() == 0) {
					validateRequiredField(getString("ValuesRequired_Title"),getString("ACTS_External_Host_Name"));
					return false;
				}
			}
			if(cellText(i, 1).length() > 0) {
				if(cellText(i, 0).length() == 0) {
					validateRequiredField(getString("ValuesRequired_Title"),getString("ACTS_Host_Name"));
					return false;
				}
			}
		}

		// Port fields only need some non-blank text. The text is saved untrimmed and is not
		// checked as a number.
		if(!(httpport_TB != null && httpport_TB.getText() != null && httpport_TB.getText() != "" && httpport_TB.getText().trim().length() != 0)) {
			validateRequiredField(getString("ValuesRequired_Title"),getString("ACTS_httpport"));
			return false;
		}

		if(!(wsport_TB != null && wsport_TB.getText() != null && wsport_TB.getText() != "" && wsport_TB.getText().trim().length() != 0)) {
			validateRequiredField(getString("ValuesRequired_Title"),getString("ACTS_wsport"));
			return false;
		}
		return true;

	}

	/**
	 * Writes the table and port fields into the cps section; it is called only from isValidated,
	 * after validateData succeeds.
	 */
	private void persistData() throws Exception {
		logger.info("persistData start");
		String actsHostName = "";
		String actsExternalHostName = "";
		try {				
			// Null cells become empty strings through cellText, so rows (h1, e1) and (h2, null)
			// store "h1,h2" and "e1,".
			for (int i=0;i<actsHostTable.getRowCount();i++){
				if(i == 0) {
					actsHostName = cellText(i, 0);
					actsExternalHostName = cellText(i, 1);
				} else {
					actsHostName = actsHostName + "," + cellText(i, 0);
					actsExternalHostName = actsExternalHostName + "," + cellText(i, 1);
				}
			}
			
			if(actsExternalHostName.toLowerCase().indexOf("http://") != -1) {
				actsExternalHostName=actsExternalHostName.replaceAll("http://","");
			}
			propertyValuesDataHandler.setValue("cps", "register_acts_host_name", actsHostName);
			propertyValuesDataHandler.setValue("cps", "register_acts_external_host", actsExternalHostName);
			String actsAdminPort = httpport_TB.getText();
			// The admin port is written only when it differs from the stored value.
			if(!actsAdminPort.equals(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_ADMIN_PORT", false)))
				propertyValuesDataHandler.setValue("cps", "ACTS_ADMIN_PORT", httpport_TB.getText());
			String actsWSPort = wsport_TB.getText();
			// Port and protocol are written together whenever either differs from the stored
			// value. ACTS_PROTOCOL combines the two, so wss with port 9002 is stored as
			// "wss:9002".
			if(!(actsWSPort.equals(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "ACTS_WS_PORT", false)) && (wss.isSelected() ? "wss" : "ws").equals(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "actsProtocol", false)))) {
				propertyValuesDataHandler.setValue("cps", "ACTS_WS_PORT", wsport_TB.getText());
				if(ws.isSelected()) {
					propertyValuesDataHandler.setValue("cps", "actsProtocol", "ws");
					propertyValuesDataHandler.setValue("cps", "ACTS_PROTOCOL", "ws:"+wsport_TB.getText());
				}
				if(wss.isSelected()) {
					propertyValuesDataHandler.setValue("cps", "actsProtocol", "wss");
					propertyValuesDataHandler.setValue("cps", "ACTS_PROTOCOL", "wss:"+wsport_TB.getText());
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as a plain Exception, and isValidated shows its message to
			// the user.
			throw new Exception("persistData threw Error" + e.getMessage());
		}	
		logger.info("persistData end");
	}

	/**
	 * Reads one cell as text and maps null, as found in rows made by the add button, to an empty
	 * string.
	 */
	private String cellText(int row, int column) {
		Object value = actsHostTable.getValueAt(row, column);
		return value == null ? "" : value.toString();
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		logger.info("actionPerformed start");
		if(e.getSource().equals(addRowButton)) {
			// Given an empty array, DefaultTableModel pads the new row with nulls in both columns.
			Object emptyobj[] = {};
			actsHostTableModel.addRow(emptyobj);
		}
		if(e.getSource().equals(deleteButton)) {
			// Only the first selected row is removed, even when several rows are selected.
			if(actsHostTable.getSelectedRowCount() != 0) {
				actsHostTableModel.removeRow(actsHostTable.getSelectedRow());
			}
		}
		if(e.getSource().equals(copyButton)) {
			// Each selected row is appended to the end as a copy. Appending does not shift the
			// selected indices, so the loop keeps reading the intended rows.
			int[] rowsSelected = actsHostTable.getSelectedRows();
			if(rowsSelected.length > 0) {
				for(int i=0;i<rowsSelected.length;i++) {
					Object rowdata = new Object();
					Vector element = new Vector();
					String host = (String) actsHostTable.getValueAt(rowsSelected[i], 0);
					String port = (String) actsHostTable.getValueAt(rowsSelected[i], 1);
					element.addElement(host);
					element.addElement(port);
					actsHostTableModel.addRow(element); 	    	    	
				}

			}
		}
		logger.info("actionPerformed end");
	}


}
