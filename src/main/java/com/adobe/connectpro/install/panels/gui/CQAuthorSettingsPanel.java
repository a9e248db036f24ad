/*
 * Builds an installer wizard panel that collects the author server's host and port, optional
 * cluster details (node designation, master address and master port) and a table of publish
 * host/port pairs. All of it is stored through a PropertyValuesDataHandler. On each activation,
 * displayPanel reads the common section to decide whether the panel applies. If it does, stored
 * cqauthor and cqpub values are loaded into the widgets with defaults; if not, the wizard moves
 * on. When the user leaves, isValidated runs validateData and then persistData, which writes the
 * fields back and joins the table into comma-separated host and port lists. actionPerformed keeps
 * the cluster fields' enabled state in step with the checkbox and designation, and edits the table
 * rows.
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * 
 * This panel CQ Author host, port, Clustered environment details and publish servers list are collected from user.
 *
 */
public class CQAuthorSettingsPanel extends BasePanel implements ActionListener{

	private static final long serialVersionUID = -1850996721227564550L;

	private static final transient Logger logger = Logger.getLogger(CQAuthorSettingsPanel.class.getName());
	
	/**
	 * The one store used for every read and write here. Values are addressed by a section name
	 * plus a key name, and every read passes false as the third argument.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	
	/**
	 * Set by displayPanel on every activation. When false, panelActivate navigates away and
	 * isValidated accepts without checking anything.
	 */
	boolean showPanel = false;
	/**
	 * Flipped each time the panel is skipped, and used by panelActivate to pick the skip
	 * direction.
	 */
	boolean panelAlreadyVisited = false;
	protected JTextField host_TB;
	protected JTextField port_TB;
	protected JComboBox<String> node_Designation_TB;
	protected JTextField master_Node_IP_TB;
	protected JTextField master_Node_Port_TB;
	protected JCheckBox cq_Server_Clustered ;
	protected JLabel documentLabel ;
	
	protected JButton addRowButton;
	protected JButton deleteButton;
	protected JButton copyButton;
	
	protected JTable publish_Hosts_Table;
	/**
	 * Backs publish_Hosts_Table with host in column 0 and port in column 1. validateData,
	 * persistData and the copy button index these columns directly.
	 */
	protected DefaultTableModel publish_Hosts_Table_Model;
	
	public CQAuthorSettingsPanel(Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources, Log log) throws Exception
	{
		super(panel, parent, installData, resources, new IzPanelLayout(log));
		logger.info("constructor start");

		// The panel returned by the base class's createLeftPanel goes on the west side, a vertical
		// separator fills the center, and the scrollable form sits on the east side.
		setLayout(new BorderLayout());
		JPanel leftJPanel = createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);

		JPanel contentPanel = new JPanel();
		add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.CENTER);
		JScrollPane  scrollPane= new JScrollPane(contentPanel);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		scrollPane.setAlignmentX(JScrollPane.CENTER_ALIGNMENT);
		add(scrollPane, BorderLayout.EAST);
		scrollPane.setPreferredSize(new Dimension(600, 100));
		// With a preferred width of 600 and horizontal scrolling turned off, the form scrolls only
		// vertically.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		contentPanel.setLayout(new GridBagLayout());

	/*	   **************************************************************************************
		   * 
		   *    Getting the UI components ready.
		   * 
		   **************************************************************************************
		*/
		JLabel CQAuthorSettingsTitle =  LabelFactory.create(getString("Cluster_Settings"), SwingConstants.LEADING);
		Font boldFont = new Font("", Font.BOLD, CQAuthorSettingsTitle.getFont().getSize());
		CQAuthorSettingsTitle.setFont(boldFont);
		cq_Server_Clustered = new JCheckBox(getString("is_cluster"));
		// A user click reaches actionPerformed and toggles the cluster fields. Calling setSelected
		// from code does not fire an ActionEvent, so panelActivate sets the enabled state itself.
		cq_Server_Clustered.addActionListener(this);
		JLabel  CQAuthorSettingsLabel1 = LabelFactory.create(getString("cq_node_designation")+"*", SwingConstants.LEADING);
		JLabel  CQAuthorSettingsLabel2 = LabelFactory.create(getString("master_ip")+"*", SwingConstants.LEADING);
		JLabel  CQAuthorSettingsLabel3 = LabelFactory.create(getString("master_ip_port")+"*", SwingConstants.LEADING);
		// Order matters: actionPerformed and validateData treat index 0 as the master designation
		// and index 1 as the one that needs a master IP and port. panelActivate also matches the
		// stored text "Slave".
		String[] nodes = {"Master", "Slave"};
		node_Designation_TB = new JComboBox<String>(nodes);
		node_Designation_TB.setSelectedIndex(0);
		node_Designation_TB.addActionListener(this);
		master_Node_IP_TB = new JTextField(20);
		master_Node_Port_TB = new JTextField(20);

		JLabel  CQAuthorSettingsLabel4 = LabelFactory.create(getString("Author_Settings"),SwingConstants.LEADING);
		boldFont = new Font("", Font.BOLD, CQAuthorSettingsLabel4.getFont().getSize());
		CQAuthorSettingsLabel4.setFont(boldFont);
		JLabel  CQAuthorSettingsLabel5 = LabelFactory.create(getString("CQ_AUTHOR_HOST")+"*", SwingConstants.LEADING);
		JLabel  CQAuthorSettingsLabel6 = LabelFactory.create(getString("CQ_PORT")+"*", SwingConstants.LEADING);
		host_TB = new JTextField(20);
		port_TB = new JTextField(20);

		JLabel  CQAuthorSettingsLabel7 = LabelFactory.create(getString("Publish_hosts"),SwingConstants.LEADING);
		CQAuthorSettingsLabel7.setFont(boldFont);
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new GridLayout(0, 2));
		String[] columnName = {getString("CQ_PUBLISH_HOSTS_HOST"),getString("CQ_PUBLISH_HOSTS_PORT")};
		// Starts with no rows and the two localized headers. Rows come from panelActivate or from
		// the add and copy buttons.
		publish_Hosts_Table_Model = new DefaultTableModel(columnName, 0);
		publish_Hosts_Table = new JTable(publish_Hosts_Table_Model);
		JScrollPane TableScrollPane = new JScrollPane(publish_Hosts_Table);
		TableScrollPane.setPreferredSize(new Dimension(300, 100));
		TableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel buttonsPanel = new JPanel();
		addRowButton = ButtonFactory.createButton(getString("addrow"), installData.buttonsHColor);
		deleteButton = ButtonFactory.createButton(getString("delete"), installData.buttonsHColor);
		copyButton= ButtonFactory.createButton(getString("copy"), installData.buttonsHColor);
		addRowButton.setPreferredSize(new Dimension(150,26));
		deleteButton.setPreferredSize(new Dimension(150,26));
		copyButton.setPreferredSize(new Dimension(150,26));
		addRowButton.addActionListener(this);
		deleteButton.addActionListener(this);
		copyButton.addActionListener(this);

		buttonsPanel.setLayout(new GridBagLayout());
		GridBagConstraints buttonPanelConstraints = new GridBagConstraints();

		// Column widths of 200 and 100 add up to the 300-pixel width of the table's scroll pane.
		publish_Hosts_Table.getColumnModel().getColumn(0).setPreferredWidth(200);
		publish_Hosts_Table.getColumnModel().getColumn(1).setPreferredWidth(100);




	/*	   ***************************************************************************
		   * 
		   *    Adding the components to the panel.
		   ***************************************************************************
		*/

		GridBagConstraints constraints = new GridBagConstraints();
		// The grid has three columns. Labels take column 0 with width 1, inputs span columns 1 and
		// 2, and section titles span all three. weightx=1 set here carries over to every later
		// cell because the same constraints object is reused.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx=1.0;
		constraints.gridwidth=3;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 0);

		contentPanel.add(CQAuthorSettingsTitle,constraints);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth=3;
		// Gridwidth and insets are reset before each add, because the shared constraints object
		// would otherwise carry the previous values forward.
		constraints.insets = new Insets(20, 0, 0, 0);
		contentPanel.add(cq_Server_Clustered,constraints);


		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel1,constraints);
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth=2;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(node_Designation_TB,constraints);
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel2,constraints);
		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth=2;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(master_Node_IP_TB,constraints);
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel3,constraints);
		constraints.gridx = 1;
		constraints.gridy = 4;
		constraints.gridwidth=2;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(master_Node_Port_TB,constraints);

		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth=3;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel4,constraints);
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel5,constraints);
		constraints.gridx = 1;
		constraints.gridy = 6;
		constraints.gridwidth=2;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(host_TB,constraints);
		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel6,constraints);
		constraints.gridx = 1;
		constraints.gridy = 7;
		constraints.gridwidth=2;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(port_TB,constraints);

		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth=1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(CQAuthorSettingsLabel7,constraints);
		constraints.gridx = 0;
		constraints.gridy = 9;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(TableScrollPane,constraints);
		constraints.gridx = 1;
		constraints.gridy = 9;
		constraints.gridwidth=1;
		constraints.insets = new Insets(5, 0, 0, 0);
		contentPanel.add(buttonsPanel,constraints);

		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 0;
		buttonPanelConstraints.weightx=1.0;
		buttonPanelConstraints.gridwidth=1;
		buttonPanelConstraints.insets = new Insets(0, 0, 0, 0);
		buttonsPanel.add(addRowButton,buttonPanelConstraints);
		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 1;
		buttonPanelConstraints.gridwidth=1;
		buttonPanelConstraints.insets = new Insets(10, 0, 0, 0);
		buttonsPanel.add(deleteButton,buttonPanelConstraints);
		buttonPanelConstraints.gridx = 0;
		buttonPanelConstraints.gridy = 2;
		buttonPanelConstraints.gridwidth=1;
		buttonPanelConstraints.insets = new Insets(10, 0, 0, 0);
		buttonsPanel.add(copyButton,buttonPanelConstraints);


		//Adding the hyperlink
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth=3;
		// weighty=1 on the last row takes all spare vertical height, so the rows above stay packed
		// at the top.
		constraints.weighty=1;
		constraints.insets = new Insets(10, 0, 0, 0);
		// The HTML label only displays the link text. Clicks are handled by the mouse listener
		// below, not by the anchor.
		documentLabel = LabelFactory.create("<html><b>"+getString("doclink") + "<a href= \" http://www.adobe.com/go/breeze_documentation_en \">"+getString("documentHyperlink")+ "</a></html>" ,SwingConstants.LEADING);
		documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				try {
					// Opens the documentation address in the default browser. Any failure, such as
					// Desktop being unsupported, is swallowed and the click does nothing.
					Desktop.getDesktop().browse(new URI("http://www.adobe.com/go/breeze_documentation_en"));
				} catch (Exception e1) {
				}
			}
		});
		contentPanel.add(documentLabel,constraints);





		getLayoutHelper().completeLayout();

		logger.info("constructor end");

	}

	/**
	 * panelActivate method is overridden to make the logic which needs to be done whenever this panel is displayed.
	 */
	@Override
	public void panelActivate() {
		// Must run first, because it refreshes showPanel and panelAlreadyVisited from the stored
		// common settings.
		displayPanel();

		if(showPanel)
		{
			logger.info("panelActivate method start");
			try {

				//restore the previously set data if user comes back to this panel

				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "is_cluster",false).length()==0 || propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "is_cluster",false).contains("false"))
				{
					cq_Server_Clustered.setSelected(false);

				}
				else if (propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "is_cluster",false).contains("true"))
				{
					cq_Server_Clustered.setSelected(true);
				}


				// The master port defaults to 4502 when nothing is stored. The master IP field is
				// left untouched when its stored value is empty.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "master_ip_port",false).length()==0){
					master_Node_Port_TB.setText("4502");
				}else{
					master_Node_Port_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "master_ip_port",false));
				}

				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "master_ip",false).length()!=0){
					master_Node_IP_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "master_ip",false));
				}

				Object masterItem = node_Designation_TB.getItemAt(0);
				Object slaveItem = node_Designation_TB.getItemAt(1);

				// Any stored designation that does not contain "Slave", including an empty one,
				// selects index 0. This runs before the clustered check below, so an unchecked box
				// still ends with the fields disabled.
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "cq_node_designation",false).length()==0){
					node_Designation_TB.setSelectedItem(node_Designation_TB.getItemAt(0));
				}
				else if(!propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "cq_node_designation",false).contains("Slave")){
					node_Designation_TB.setSelectedItem(node_Designation_TB.getItemAt(0));
				}
				else{
					node_Designation_TB.setSelectedItem(node_Designation_TB.getItemAt(1));
				}
				// Needed because restoring the checkbox with setSelected does not go through
				// actionPerformed. When the box is checked, the three fields keep whatever enabled
				// state they already had.
				if(!cq_Server_Clustered.isSelected()){
					node_Designation_TB.setEnabled(false);
					master_Node_Port_TB.setEnabled(false);
					master_Node_IP_TB.setEnabled(false);
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "CQ_AUTHOR_HOST",false).length()==0){
					host_TB.setText("http://");
				}
				else{
					host_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "CQ_AUTHOR_HOST",false));
				}
				if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "CQ_PORT",false).length()==0){
					port_TB.setText("4502");
				}
				else{
					port_TB.setText(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "CQ_PORT",false));
				}

				// Publish hosts and ports are stored as parallel comma-separated lists. For
				// example, "a,b" and "4503,4504" load two rows. When both values are empty, each
				// split gives one empty element, so one blank row is loaded.
				String[] publishHosts = propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "publish_hosts",false).split(",");
				String[] publishPorts = propertyValuesDataHandler.getValueForSectionAndCommonName("cqpub", "publish_ports",false).split(",");

				// Clearing first keeps a revisit from appending the same rows again.
				publish_Hosts_Table_Model.getDataVector().removeAllElements();

				// Rows are loaded only when both lists have the same length; otherwise the table
				// stays empty.
				if(publishHosts.length == publishPorts.length){
					for(int i=0;i<publishHosts.length;i++){
						Object o= new Object();
						Vector element = new Vector();
						String host = publishHosts[i];
						String port = publishPorts[i];

						element.addElement(host);
						element.addElement(port);
						publish_Hosts_Table_Model.addRow(element);
					}
				}

			} catch (Exception e) {
				// Any failure while restoring is logged and rethrown as an IzPackException that
				// carries only the message.
				logger.error("Panelactivate threw exception-"+e.getMessage());
				throw new IzPackException("Panelactivate threw exception-"+e.getMessage());
			}

			logger.info("panelActivate method end");

		}
		else
		{
			// displayPanel has just flipped panelAlreadyVisited. The first skip turns it from
			// false to true and moves forward; the next skip turns it back to false and moves
			// back, and the two alternate from then on.
			if(panelAlreadyVisited){
				parent.navigateNext();
			}
			else{
				parent.navigatePrevious();
			}
		}

	}

	/**
	 * This is used to check whether the panel needs to be displayed or not.
	 */
	private void displayPanel()
	{
		logger.info("displayPanel method start" + panelAlreadyVisited);

		boolean returnedValue=false;
		try {
			// The panel is shown only when both INSTALLER_PROCESSING and install_cqauthor in the
			// common section contain "true". A lookup exception is logged and counts as not shown.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING",false).contains("true")){

				if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_cqauthor",false).contains("true"))

					returnedValue=true;

			}
		} 
		catch(Exception e) 
		{
			logger.error("displayPanel threw exception"+e.getMessage(),e);

		}
		if(!returnedValue)
		{	
			// Changes only on a skip; an activation that shows the panel leaves the flag
			// unchanged.
			panelAlreadyVisited = !panelAlreadyVisited;
			showPanel = false;
		}
		else			
			showPanel = true;
		logger.info("displayPanel method end");
	}
	/**
	 * To validate the data user has entered and if it is success, persist the data using PropertyValuesDataHandler
	 * 
	 * @return true if data is found validated.
	 */
	@Override
	public boolean isValidated() {

		if(showPanel){
			try {
								
				logger.info("isValidated start");
				// A validation failure blocks navigation before anything is written. On success
				// the values are persisted. An exception from either step is logged, and the
				// method still returns true.
				if(!validateData()){
					return false;
				}
				persistData();			
			} catch (Exception e) {
				logger.info("exception occurred--"+ e.getMessage());
			}
			logger.info("isValidated end");
			return true;
		}
		else
		return true;
	}

	/**
	 * To validate the data user has entered
	 * 
	 * @return true if data is found validated.
	 */
	private boolean validateData(){
		logger.info("validateData start");

		if(host_TB!=null && host_TB.getText()!=null && host_TB.getText()!="" && host_TB.getText().trim().length()!=0 ){

		}else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("CQ_AUTHOR_HOST"));
			return false;	

		}
		if(port_TB!=null && port_TB.getText()!=null && port_TB.getText()!="" && port_TB.getText().trim().length()!=0 ){
			// The trimmed port must pass the inherited validateNumber first and then validatePort.
			if(!validateNumber(port_TB.getText().trim())){
				return false;
			}
			if(!validatePort(port_TB.getText().trim())){
				return false;
			}
		}else {
			validateRequiredField(getString("ValuesRequired_Title"), getString("CQ_PORT"));
			return false;	

		}
		if(cq_Server_Clustered.isSelected()){
			// The master IP and port are required only when the box is checked and the designation
			// is not index 0. This is the same case in which actionPerformed enables those fields.
			if(!node_Designation_TB.getSelectedItem().equals(node_Designation_TB.getItemAt(0))){
				if(master_Node_IP_TB!=null && master_Node_IP_TB.getText()!=null && master_Node_IP_TB.getText()!="" && master_Node_IP_TB.getText().trim().length()!=0 ){
				}
				else {
					validateRequiredField(getString("ValuesRequired_Title"), getString("master_ip"));
					return false;	

				}
				if(master_Node_Port_TB!=null && master_Node_Port_TB.getText()!=null && master_Node_Port_TB.getText()!="" && master_Node_Port_TB.getText().trim().length()!=0 ){
				}
				else {
					validateRequiredField(getString("ValuesRequired_Title"), getString("master_ip_port"));
					return false;	
				}
				if(master_Node_Port_TB!=null && master_Node_Port_TB.getText()!=null && master_Node_Port_TB.getText()!="" && master_Node_Port_TB.getText().trim().length()!=0 ){
					if(!validateNumber(master_Node_Port_TB.getText().trim())){
						return false;
					}
					if(!validatePort(master_Node_Port_TB.getText().trim())){
						return false;
					}
				}
			}	
		}

		String cqPubHosts="";
		String cqPubPorts="";
		// At least one publish row is required.
		if(publish_Hosts_Table.getRowCount() <= 0){
			validateRequiredField(getString("ValuesRequired_Title"), getString("Publish_hosts"));
			return false;
		}
		for(int i=0; i < publish_Hosts_Table.getRowCount() ; i++){
			if(i==0){
				cqPubHosts = (String)publish_Hosts_Table.getValueAt(i, 0);
				cqPubPorts = (String)publish_Hosts_Table.getValueAt(i, 1);
			}else
			{
				cqPubHosts += "," + publish_Hosts_Table.getValueAt(i, 0);
				cqPubPorts += "," + publish_Hosts_Table.getValueAt(i, 1);
			}	
			// Every row needs a non-empty host cell. It also needs a port that passes the same
			// number and port checks as the author port. A row added with the add button holds
			// nulls, so it fails here until both cells are filled.
			if(publish_Hosts_Table.getValueAt(i, 0) != null && publish_Hosts_Table.getValueAt(i, 0) != "" && publish_Hosts_Table.getValueAt(i, 0).toString().length() != 0 ){

			}else {
				validateRequiredField(getString("ValuesRequired_Title"), getString("CQ_PUBLISH_HOST"));
				return false;					
			}
			if(publish_Hosts_Table.getValueAt(i, 1) != null && publish_Hosts_Table.getValueAt(i, 1) != "" && publish_Hosts_Table.getValueAt(i, 1).toString().length() != 0 ){
				if(!validateNumber((String)publish_Hosts_Table.getValueAt(i, 1))){
					return false;
				}
				if(!validatePort((String)publish_Hosts_Table.getValueAt(i, 1))){
					return false;
				}
			}else {
				validateRequiredField(getString("ValuesRequired_Title"), getString("CQ_PUBLISH_HOSTS_PORT"));
				return false;					
			}

		}

		logger.info("validateData end");

		return true;
	}
	/**
	 * To persist the values retrieved from the user.
	 */
	private void persistData(){
		logger.info("persistData start");
		try{

			// Always written as "true" or "false", which matches the contains checks in
			// panelActivate.
			propertyValuesDataHandler.setValue("cqauthor", "is_cluster", String.valueOf(cq_Server_Clustered.isSelected()));

			// The designation and master keys are written only when the box is checked. When it is
			// unchecked, they are left in the store as they were.
			if(cq_Server_Clustered.isSelected()){
				propertyValuesDataHandler.setValue("cqauthor", "cq_node_designation", node_Designation_TB.getSelectedItem().toString());
				// The enabled state of the master IP field decides between saving and deleting.
				// Enabled means clustered with index 1 selected through the listeners, and the IP
				// and port are saved. Disabled means both keys are removed.
				if(master_Node_IP_TB.isEnabled()){
					propertyValuesDataHandler.setValue("cqauthor", "master_ip", master_Node_IP_TB.getText());
					propertyValuesDataHandler.setValue("cqauthor", "master_ip_port", master_Node_Port_TB.getText());
				}
				else{
					propertyValuesDataHandler.deleteKey("cqauthor", "master_ip");
					propertyValuesDataHandler.deleteKey("cqauthor", "master_ip_port");
				}
			}

			propertyValuesDataHandler.setValue("cqauthor", "CQ_AUTHOR_HOST", host_TB.getText());
			propertyValuesDataHandler.setValue("cqauthor", "CQ_PORT", port_TB.getText());

			String cqPubHosts="";
			String cqPubPorts="";

			// Rows are joined in table order. For example, rows (pub1, 4503) and (pub2, 4504) give
			// "pub1,pub2" and "4503,4504", the format panelActivate splits back into rows.
			for(int i=0; i < publish_Hosts_Table.getRowCount() ; i++){
				if(i==0){
					cqPubHosts = (String)publish_Hosts_Table.getValueAt(i, 0);
					cqPubPorts = (String)publish_Hosts_Table.getValueAt(i, 1);
				}else
				{
					cqPubHosts += "," + publish_Hosts_Table.getValueAt(i, 0);
					cqPubPorts += "," + publish_Hosts_Table.getValueAt(i, 1);
				}
			}

			if((cqPubHosts.toLowerCase()).indexOf("http://") != -1)
			{
				cqPubHosts = cqPubHosts.replaceAll("http://", "");

			}

			propertyValuesDataHandler.setValue("cqpub", "publish_hosts", cqPubHosts);
			propertyValuesDataHandler.setValue("cqpub", "publish_ports", cqPubPorts);		

			// Copies the author port into CQAUTH_PORT in the common section, reading it back from
			// the store rather than from the field.
			if(propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "CQ_PORT", false) != ""){
				propertyValuesDataHandler.setValue("common", "CQAUTH_PORT", propertyValuesDataHandler.getValueForSectionAndCommonName("cqauthor", "CQ_PORT", false));	
			}





		}catch(Exception e){
			e.printStackTrace();
		}
		logger.info("persistData end");

	}


	/**
	 * Enables the controls of this panel based on the check box and the node designation, and handles the table buttons.
	 */

	@Override
	public void actionPerformed(ActionEvent e) {
		logger.info("actionPerformed start");

		// Each branch tests its own source, so an event runs only the branch for the component
		// that fired it.
		if(e.getSource().equals(cq_Server_Clustered)){
			// Checking the box enables the designation list, and it enables the master fields only
			// when index 1 is selected. Unchecking the box disables all three.
			if(cq_Server_Clustered.isSelected()){

				node_Designation_TB.setEnabled(true);
				if(node_Designation_TB.getSelectedItem().equals(node_Designation_TB.getItemAt(1)))
				{
					master_Node_IP_TB.setEnabled(true);
					master_Node_Port_TB.setEnabled(true);
				}

			}
			else{
				node_Designation_TB.setEnabled(false);
				master_Node_IP_TB.setEnabled(false);
				master_Node_Port_TB.setEnabled(false);		
			}
		}

		if (e.getSource().equals(addRowButton)){
			Object[] rowdata = new Object[] { };
			// With an empty array, DefaultTableModel pads the new row with nulls in both columns.
			publish_Hosts_Table_Model.addRow(rowdata);
		}

		if (e.getSource().equals(deleteButton)){
			// When several rows are selected, only the lowest selected index is removed. With no
			// selection, nothing happens.
			if(publish_Hosts_Table.getSelectedRowCount()!=0)
				publish_Hosts_Table_Model.removeRow(publish_Hosts_Table.getSelectedRow());
		}
		if (e.getSource().equals(copyButton)){

			// Appends a copy of each selected row to the end of the table in selection order, and
			// the originals stay in place.
			int[] rowsSelected = publish_Hosts_Table.getSelectedRows();
			if (rowsSelected.length > 0) {

				for (int i = 0; i<rowsSelected.length; i++){
					Object o= new Object();
					Vector element = new Vector();
					String host = (String)publish_Hosts_Table.getValueAt(rowsSelected[i], 0);
					String port = (String)publish_Hosts_Table.getValueAt(rowsSelected[i], 1);

					element.addElement(host);
					element.addElement(port);
					publish_Hosts_Table_Model.addRow(element);
				}
			}


		}
		if(e.getSource().equals(node_Designation_TB))
		{
			// Index 0 disables the master IP and port fields, and any other selection enables
			// them.
			if(node_Designation_TB.getSelectedItem().equals(node_Designation_TB.getItemAt(0)))
			{
				master_Node_IP_TB.setEnabled(false);
				master_Node_Port_TB.setEnabled(false);	
			}
			else
			{
				master_Node_IP_TB.setEnabled(true);
				master_Node_Port_TB.setEnabled(true);	
			}
		}
		logger.info("actionPerformed end");
	}



}
