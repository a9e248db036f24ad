/*
 * Installer panel that lists the files found in an earlier installation's saved folder and lets
 * the user choose which ones to carry over. On each activation it first decides from installer
 * properties whether to show itself, and if not it steps forward or back past itself. When shown,
 * it scans the working/old folder once and sorts each file into a migratable list or an other list
 * by matching it against two bundled XML lists. It then fills a checkbox table with the migratable
 * list and a read-only table with the other list. On validation, the unchecked migratable files
 * and every other file are joined into a semicolon list saved as migrate_excludes, which the next
 * activation reads back to preset the checkboxes. The checkbox rows and migrationFiles share one
 * order, and persistData depends on it.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.listener.ClusterInstallHandler;
import com.adobe.connectpro.config.processing.LoadClusterInstallProperties;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.DOMUtil;
import com.adobe.connectpro.install.panels.properties.InstallerConstants;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.exception.IzPackException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MigrationFilesPanel extends BasePanel {
	/**
	 * serial version id
	 */
	private static final long serialVersionUID = -1850996721227564550L;

	private static final transient Logger logger = Logger.getLogger(MigrationFilesPanel.class.getName());

	/**
	 * Reads and writes installer properties by section and name; every visibility decision in this
	 * panel and the exclusion list it saves go through it.
	 */
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	/**
	 * Result of the last displayPanel call; panelActivate and isValidated do their real work only
	 * when it is true.
	 */
	boolean showPanel=true;
	/**
	 * Flipped on each skipped activation so the skip alternates between moving forward and moving
	 * back; see panelActivate.
	 */
	boolean panelAlreadyVisited=false;

	private ServerTable migrationTable = null;
	protected DefaultTableModel migrationTable_Model;
	protected JLabel documentLabel;
	/**
	 * Cached results of the one-time scan; migrationFiles entries line up index for index with the
	 * checkbox table rows, and otherFiles entries are always excluded on save.
	 */
	private List<File> migrationFiles = new ArrayList<File>();
	private List<File> otherFiles = new ArrayList<File>();
	/**
	 * Set once the scan has run so later activations reuse the cached lists instead of scanning
	 * again.
	 */
	private boolean loaded = false;
	/**
	 * Set in panelActivate when FMG assets are not being installed; persistData appends its path
	 * to the exclusion list.
	 */
	private File fmgFilesNotToMigrate;

	ServerTable table;
	JScrollPane TableScrollPane1, TableScrollPane2;

	/**
	 * Default Constructor
	 * 
	 * @param panel
	 * @param parent
	 * @param idata
	 * @param resources
	 * @param log
	 * @throws Exception
	 */
	public MigrationFilesPanel(Panel panel, InstallerFrame parent, GUIInstallData idata, Resources resources, Log log)
			throws Exception {
		super(panel, parent, idata, resources, new IzPanelLayout(log));
		logger.info("constructor start");

		setLayout(new BorderLayout());
		
		// The left navigation panel sits west, a vertical separator in the center, and the
		// scrollable content east at a preferred width of 600 with no horizontal scrolling.
		JPanel leftJPanel = this.createLeftPanel(panel);
		add(leftJPanel, BorderLayout.WEST);
		
		JPanel contentPanel = new JPanel();
		
		add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
		
		JScrollPane scrollPane = new JScrollPane( contentPanel );
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		scrollPane.setAlignmentX(CENTER_ALIGNMENT);
		
		add(scrollPane, BorderLayout.EAST);
		scrollPane.setPreferredSize(new Dimension(600, 100));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();

		String html1 = "<html><body style='width: ";
		String html2 = "px'>";

		JLabel MigrationFilesTitle = LabelFactory.create(getString("MigrationFilesPanel_Header"), JLabel.LEADING);
		Font boldFont = new Font("",Font.BOLD, MigrationFilesTitle.getFont().getSize());
		MigrationFilesTitle .setFont(boldFont);
		
		JLabel MigrationFilesLabel1 = LabelFactory.create(html1 + "420px" + html2
				+ getString("MigrationFilesPanel_MigrationFiles"), JLabel.LEADING);
		
		// The empty first header holds the checkbox column, because ServerTable treats any
		// three-column table as having a Boolean first column.
		String[] ColName = { "", getString("MigrationFilesPanel_Name"), getString("MigrationFilesPanel_Path") };
		migrationTable = new ServerTable(ColName);
		
		JLabel MigrationFilesLabel2 = LabelFactory.create(html1 + "420px" + html2
				+ getString("MigrationFilesPanel_OtherFiles"), JLabel.LEADING);
		
		// Two columns make ServerTable fully read-only, since these files are only listed and are
		// always excluded on save.
		String[] ColName2 = { getString("MigrationFilesPanel_Name"), getString("MigrationFilesPanel_Path") };
		table = new ServerTable(ColName2);

		// Rows 0 to 5 stack the title, first label, migration table, second label, other table and
		// documentation link, all stretched horizontally in one column.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(MigrationFilesTitle, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(20, 0, 0, 0);
		contentPanel.add(MigrationFilesLabel1, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(migrationTable, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(MigrationFilesLabel2, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(10, 0, 0, 0);
		contentPanel.add(table, constraints);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 1;
		// Only the last row takes extra vertical weight, so with the PAGE_END anchor the link is
		// pushed to the bottom of the panel.
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.PAGE_END;
		constraints.insets = new Insets(0, 0, 0, 0);
		documentLabel = LabelFactory.create("<html><b>" + getString("doclink") + "<a href= \""
				+ " http://help.example/go/documentation_en " + "\">"
				+ getString("documentHyperlink") + "</a></html>", JLabel.LEADING);
		
		documentLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		documentLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Any failure to open the system browser is ignored, and the panel stays as it is.
				try {
					Desktop.getDesktop().browse(
							new URI("http://help.example/go/documentation_en"));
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
		// Visibility is recomputed on every activation because the properties it reads can change
		// on earlier panels.
		displayPanel();
		if(showPanel){
			logger.info("panelActivate starts");
			try
			{
			// Without a stored save folder, a temporary folder derived from EXTRACTOR_DIR is used
			// and written back, so later activations and other readers of CONFIG_SAVE_FOLDER get
			// the same path.
			String saveLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common","CONFIG_SAVE_FOLDER", false);
			if(saveLocation==null || saveLocation.isEmpty())
			{
				String extractorDir = propertyValuesDataHandler.getValueForSectionAndCommonName("common","EXTRACTOR_DIR", false);
				saveLocation = LoadClusterInstallProperties.getTempDir(extractorDir);
				propertyValuesDataHandler.setValue("common", "CONFIG_SAVE_FOLDER", saveLocation);
			}
			
			// The shared ClusterInstallHandler instance is given the same folder this panel scans.
			ClusterInstallHandler handler = ClusterInstallHandler.getInstance();
			handler.setSaveFolder(saveLocation);
	
			// Files from the earlier installation are read from working/old inside the save
			// folder.
			File file = new File(new File(saveLocation), "working/old");
	
			if (!loaded) {
				loadFiles(file, migrationFiles, otherFiles);
				loaded = true;
			}
			// Paths saved in migrate_excludes on an earlier visit are split on semicolons, so a
			// value X;Y yields the two Files X and Y; any table row whose file equals one of them
			// starts unchecked.
			List<File> excludeFiles = new ArrayList<File>();
			
			// Get previously excluded migration files from installer properties.
			String ignoreFilesValues = propertyValuesDataHandler.getValueForSectionAndCommonName(
					"common", "migrate_excludes", false);
			if (ignoreFilesValues != null && !ignoreFilesValues.isEmpty()) {
				String[] values = ignoreFilesValues.split(";");
				for (String value: values) {
					excludeFiles.add(new File(value));
				}
			}
	
	
			File[] filesArray= new File[] {new File("Custom.ini"), new File("config.ini") };
			for (File fileNames: filesArray) {
				excludeFiles.add(fileNames);
			}
	
	
			// fmgFilesNotToMigrate is set here on every activation where install_fmg is not true,
			// so persistData can still name the file after it has left the cached list.
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmg", false).contains("true")) {
				// FMG assets are not being installed.
				// Avoiding migration of workflow.xml from fmg/conf folder.
					fmgFilesNotToMigrate = new File(saveLocation, "working/old/fmg/conf/workflow.xml");
					// Removes only the workflow.xml file in the fmg/conf folder. The break is
					// needed because removing during a
					// for-each would otherwise fail on the next step. The file is removed from the
					// cached list, so it stays out on later activations.
					int index = 0;
					for (File fileNames: migrationFiles) {
						if (fileNames.equals(fmgFilesNotToMigrate)) {
							migrationFiles.remove(index);
							break;
						}
						index++;
					}	
			}
			// Both tables are emptied before refilling so a revisit does not duplicate rows; the
			// order of migrationFiles sets the row order that persistData later reads back.
			migrationTable.deleteAllElements();
			table.deleteAllElements();
	
			migrationTable.initValues(file, migrationFiles, excludeFiles);
			// The other-files table gets no exclusion list because it has no checkbox column.
			table.initValues(file, otherFiles, null);
			}
			catch(Exception e)
			{
				// Errors are only logged, which keeps any rows already added, and the end log line
				// is still written.
				logger.error("panelactivate threw exception"+e.getMessage());
			}
			logger.info("panelActivate ends");
		}
		else{
		// displayPanel has just flipped panelAlreadyVisited, so the first skip (false to true)
		// moves forward and the next (true to false) moves back, letting the user pass this hidden
		// panel in either direction.
		if(panelAlreadyVisited){
			parent.navigateNext();
		}  
		else
			parent.navigatePrevious();
		 
		}
	}
	
	private void displayPanel(){
		logger.info("displayPanel method start"+panelAlreadyVisited);
		// The panel is shown only when cluster_install and DBSCRIPTS_ONLY are not true and both
		// cps upgrade_required and INSTALLER_PROCESSING are true.
		boolean returnedValue=false;
		try{
			if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "cluster_install", false).contains("true"))){
				if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "DBSCRIPTS_ONLY", false).contains("true"))){
					if(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "upgrade_required", false).contains("true")){
						if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "INSTALLER_PROCESSING", false).contains("true")){
							returnedValue=true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
				// Any error while reading a property leaves returnedValue false, so the panel is
				// treated as hidden.
				logger.error("displayPanel threw exception"+e.getMessage(),e);
		}
		if(returnedValue==true){
			showPanel=true;
		}
		else{
			// The flag changes only on hidden activations; shown activations leave it as it is.
			panelAlreadyVisited=!panelAlreadyVisited;
			showPanel=false;
		}
		logger.info("displayPanel method end");
	}
	
	
	@Override
	public boolean isValidated() {
		logger.info("isValidated start");
		try
		{
			// A hidden panel passes validation without saving, which leaves migrate_excludes
			// unchanged.
			if(showPanel){
				if(!validateData()){
					return false;
				}
	
				if (!persistData()) {
					return false;
				}
				return true;
			}
		}
		catch(Exception e)
		{
			logger.error("isValidated threw exception-"+e.getMessage());
			// The failure is passed on as an IzPackException so it reaches the installer framework
			// as that library's own exception type.
			throw new IzPackException("isValidated threw exception-"+e.getMessage());
		}
		logger.info("isValidated end");
		return true;
	}

	/**
	 * Scans the whole tree under parent, then places each file by the first list that matches,
	 * checked in this order: language, migration, other. Matching compares upper-cased absolute
	 * paths with upper-cased patterns that use backslash separators. A file that matches no
	 * pattern goes into neither list, so it is never shown and never excluded.
	 */
	private void loadFiles(File parent, List<File> migrationFiles, List<File> otherFiles) {
		logger.info("loadFiles1 method starts");
		List<File> files = new ArrayList<File>();
		loadFiles(parent, files);

		List<String> langFiles = new ArrayList<String>();
		List<String> migFiles = new ArrayList<String>();
		List<String> oFiles = new ArrayList<String>();

		load(langFiles, migFiles, oFiles);

		for (File file : files) {
			String filePath = file.getAbsolutePath().toUpperCase(Locale.getDefault());
			String name = file.getName().toUpperCase(Locale.getDefault());
			boolean found = false;
			for (String langFile : langFiles) {
				// A wildcard pattern applies only to .XML paths and is cut at the star: with
				// A\*.XML the path must contain A\ and end with .XML.
				if ((langFile.contains("*")) && (filePath.endsWith(".XML"))) {
					String[] split = langFile.split("\\*");
					if (filePath.contains(split[0]) && filePath.endsWith(split[1])) {
						migrationFiles.add(file);
						found = true;
						break;
					}
				} else if (langFile.endsWith(name) && filePath.contains(langFile)) {
					migrationFiles.add(file);
					found = true;
					break;
				}
			}
			// Language matches are added without a duplicate check, while the migration and other
			// branches check contains before adding.
			if (!found) {
				for (String migFile : migFiles) {
					if (migFile.endsWith(name) && filePath.contains(migFile)) {
						if (!migrationFiles.contains(file))
							migrationFiles.add(file);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				for (String oFile : oFiles) {
					if (oFile.endsWith(name) && filePath.contains(oFile)) {
						if (!otherFiles.contains(file))
							otherFiles.add(file);
						found = true;
						break;
					}
				}
			}
		} 
		logger.info("loadFiles1 method ends");
	}

	/**
	 * Fills the three pattern lists from two classpath XML resources, turning forward slashes into
	 * backslashes and upper-casing each entry so it can be compared with upper-cased file paths.
	 */
	private void load(List<String> langFiles, List<String> migFiles, List<String> oFiles) {
		try 
		{
			logger.info("load method starts");
			InputStream langFilesStream = getClass().getResourceAsStream(
					"/com/adobe/connectpro/config/migration/files/langfiles.xml");
			Document langDoc = DOMUtil.parseDocumentFromStream(langFilesStream);

			// Only File children of MigrationFile elements count toward the language list.
			Element[] langFileElements = DOMUtil.getChildElements(langDoc.getDocumentElement(), "MigrationFile");
			for (Element element : langFileElements) {
				for (Element fileElement : DOMUtil.getChildElements(element, "File")) {
					langFiles.add(DOMUtil.getTextForNode(fileElement).replace("/", "\\")
							.toUpperCase(Locale.getDefault()));
				}
			}

			InputStream migrationFilesStream = getClass().getResourceAsStream(
					"/com/adobe/connectpro/config/migration/files/migrationfiles.xml");
			Document migrationDoc = DOMUtil.parseDocumentFromStream(migrationFilesStream);

			// Every child of the root element is read here, whatever its element name.
			Element[] migrationFileElements = DOMUtil.getChildElements(migrationDoc.getDocumentElement());
			for (Element element : migrationFileElements) {
				for (Element fileElement : DOMUtil.getChildElements(element, "File")) {
					// Entries without referenceonly=true become migration patterns; reference-only
					// entries become other-file patterns only when also marked notsupported, and
					// the rest are dropped.
					if (!"true".equalsIgnoreCase(fileElement.getAttribute("referenceonly"))) {
						migFiles.add(DOMUtil.getTextForNode(fileElement).replace("/", "\\")
								.toUpperCase(Locale.getDefault()));

					} else {
						if ("true".equalsIgnoreCase(fileElement.getAttribute("notsupported"))) {
							oFiles.add(DOMUtil.getTextForNode(fileElement).replace("/", "\\").toUpperCase(Locale.getDefault()));
						}
					}
				}
			}
			logger.info("load method ends");
		} catch (ConfigException e) {
		   // A parse failure is logged and leaves the lists holding whatever was added before it.
		   logger.error("load method ends"+e.getMessage());
		}

	}

	/**
	 * Depth-first walk that collects every non-directory entry below parent, skipping names ending
	 * in .install; a null listing adds nothing for that folder.
	 */
	private void loadFiles(File parent, List<File> files) {
		logger.info("loadFiles2 method starts");
		if (parent.isDirectory()) {
			File[] array = parent.listFiles();
			if (array != null) {
				for (File file : array) {
					loadFiles(file, files);
				}
			}
		} else {
			if (!(parent.getName().endsWith(".install"))) {
				logger.info("loadfiles else block");
				files.add(parent);
			}
		}
		logger.info("loadFiles2 method ends");

	}

	/**
	 * Builds the exclusion list from the checkbox states and saves it as migrate_excludes. It
	 * relies on checkbox row i being migrationFiles entry i, which holds because initValues adds
	 * the rows in list order.
	 */
	protected boolean persistData() throws Exception {
		logger.info("persistData method start");
		List<File> files = new ArrayList<File>();

		List<Boolean> boolList = migrationTable.getFileChecks();
		String excludedFiles = "";
		boolean excludedFilesEmpty = true;
		try
		{
			int sz = migrationFiles.size();

			for (int i = 0; i < sz; i++) {
				// An unchecked row means excluded. Custom.ini, and any config.xml whose path
				// contains TELEPHONYSERVICE and whose parent path contains CONF, may not be
				// excluded: an error is shown and nothing is saved.
				if (!boolList.get(i)) {
					if ((migrationFiles.get(i).getAbsolutePath().toUpperCase().contains("CUSTOM.INI"))
							|| ((migrationFiles.get(i).getName().toUpperCase().contains("CONFIG.XML")) && (migrationFiles
									.get(i).getAbsolutePath().toUpperCase().contains("TELEPHONYSERVICE")) && (migrationFiles
									.get(i).getParentFile().getAbsolutePath().toUpperCase().contains("CONF")))) {
						emitError(getString("MigrationFilesPanel_Header"), getString("MigrationFilesPanel_Error")
								+ "custom.ini, telephonyService/conf/config.xml");
						return false;
					}
					files.add(migrationFiles.get(i));
					// The first entry starts the string and later ones are prefixed with a
					// semicolon, so unchecked files A and B give A;B.
					if (excludedFilesEmpty) {
						excludedFilesEmpty = false;
						excludedFiles = migrationFiles.get(i).getAbsolutePath();
					} else
						excludedFiles += ";" + migrationFiles.get(i).getAbsolutePath();
				}
			}
			// Other files are appended whatever the user chose, so with A;B from above and one
			// other file C the result is A;B;C.
			int otherSize = otherFiles.size();
			for (int i = 0; i < otherSize; i++) {
				if (excludedFilesEmpty) {
					excludedFilesEmpty = false;
					excludedFiles = otherFiles.get(i).getAbsolutePath();
				} else
					excludedFiles += ";" + otherFiles.get(i).getAbsolutePath();
			}
			
			// Exclude FMG workflow.xml
			if (!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "install_fmg", false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "fmg_exist", false).contains("true")) 
			{
				// The fmg/conf workflow.xml path is appended when FMG assets are not installed but
				// fmg_exist is true, with a separating semicolon only when the list already has
				// entries.
				if ((excludedFiles.length() > 0) && (excludedFiles.length() != 0)) {
					excludedFiles += ";" + fmgFilesNotToMigrate.getAbsolutePath();
					
				} else {
					excludedFiles = fmgFilesNotToMigrate.getAbsolutePath();
				}
			}
			// The list is saved even when empty, which clears any exclusions kept from an earlier
			// visit.
			propertyValuesDataHandler.setValue("common", "migrate_excludes", excludedFiles);
		}
		catch(Exception e)
		{
			logger.error("persistData threw exception-"+e.getMessage());
			throw new Exception("persistData threw exception-"+e.getMessage());
		}

		logger.info("persistData method start");
		return true;
	}

	protected boolean validateData() {
		// No need to validate data
		return true;
	}

	/**
	 * Bordered panel that holds a JTable in a pane whose vertical scroll bar is always shown. The
	 * column count picks its mode: three columns give an editable Boolean checkbox first column,
	 * and two give read-only text.
	 */
	public class ServerTable extends JPanel {
		private JTable table;
		/**
		 * rows is the data vector handed to the model, and columns holds the header names.
		 */
		private Vector rows, columns;
		private DefaultTableModel tabModel;
		private JScrollPane scrollPane;
		private int colCount = 0;

		public ServerTable(String[] columnNames) {
			super();
			rows = new Vector();
			columns = new Vector();

			colCount = columnNames.length;
			addColumns(columnNames);
			tabModel = new DefaultTableModel();
			tabModel.setDataVector(rows, columns);
			// Only column 0 of a three-column table is editable, and getColumnClass returns
			// Boolean for it so the table shows checkboxes there.
			table = new JTable(tabModel) {
				@Override
				public boolean isCellEditable(int row, int column) {
					if (colCount == 2) {
						return false;
					}
					switch (column) {
					case 0:
						return true;
					default:
						return false;
					}
				}

				@Override
				public Class getColumnClass(int column) {
					if (colCount == 2) {
						return (String.class);
					}
					switch (column) {
					case 0:
						return (Boolean.class);
					default:
						return (String.class);
					}
				}
			};
			// Auto-resize is off so the fixed preferred widths hold; both layouts add up to 545,
			// as 20+150+375 and 150+395.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setMaximumSize(new Dimension(500, 100));
			if (colCount == 2) {
				table.getColumnModel().getColumn(0).setPreferredWidth(150);
				table.getColumnModel().getColumn(1).setPreferredWidth(395);
			} else {
				table.getColumnModel().getColumn(0).setPreferredWidth(20);
				table.getColumnModel().getColumn(1).setPreferredWidth(150);
				table.getColumnModel().getColumn(2).setPreferredWidth(375);
			}
			table.setEnabled(true);
			scrollPane = new JScrollPane(table);
			scrollPane.setPreferredSize(new Dimension(500, 100));
			this.setLayout(new BorderLayout());
			this.add(scrollPane, BorderLayout.CENTER);

			table.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
			table.setOpaque(true);
			scrollPane.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
			scrollPane.getViewport().setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

			this.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);

			this.setBorder(new LineBorder(Color.BLACK));
			// Tab moves to the next column when the table or one of its children has focus.
			table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false),
					"selectNextColumn");
		}

		public void addColumns(String[] colName) {
			for (int i = 0; i < colName.length; i++) {
				columns.addElement(colName[i]);
			}
		}

		/**
		 * Appends a blank row and returns its index, which is the row count taken before adding;
		 * checkbox rows start unchecked.
		 */
		public int addRow() {
			int row = table.getRowCount();
			Vector r = new Vector();
			r = createBlankElement();
			rows.addElement(r);
			if (colCount == 2) {
				table.setValueAt("", row, 0);
				table.setValueAt("", row, 1);
			} else {
				table.setValueAt(false, row, 0);
				table.setValueAt("", row, 1);
				table.setValueAt("", row, 2);
			}
			return row;
		}

		/**
		 * A leading false is added only for three columns, so the element's size always matches
		 * the column count.
		 */
		public Vector createBlankElement() {
			Vector t = new Vector();
			if (colCount == 3) {
				t.addElement(false);
			}
			t.addElement("");
			t.addElement("");
			return t;
		}

		/**
		 * Adds one row per file in list order. A checkbox is ticked unless the file is in
		 * excludeFiles, and a null excludeFiles ticks every row. Paths are shown relative to root,
		 * then passed through convert.
		 */
		public void initValues(File root, List<File> files, List<File> excludeFiles) {
			for (File file : files) {
				int row = addRow();
				if (colCount == 3) {
					table.setValueAt(excludeFiles == null || !excludeFiles.contains(file), row, 0);
					table.setValueAt(file.getName(), row, 1);
					table.setValueAt(convert(file.getAbsolutePath().replace(root.getAbsolutePath(), "")), row, 2);
				} else {
					table.setValueAt(file.getName(), row, 0);
					table.setValueAt(convert(file.getAbsolutePath().replace(root.getAbsolutePath(), "")), row, 1);
				}
			}
		}

		// Drops the first path segment below the root folder.
		private String convert(String file) {
			// With \a\b\x.xml, substring(1) finds the next backslash at 1, giving index 2 and the
			// result \b\x.xml; with no second backslash indexOf returns -1, the index becomes 0
			// and the whole string is kept.
			int index = file.substring(1).indexOf("\\") + 1;
			return file.substring(index);
		}

		/** For checking which file is unchecked */
		public List<Boolean> getFileChecks() {
			// Reads column 0 of each row as a Boolean, so it only makes sense for the three-column
			// table; entry i matches the file used for row i.
			List<Boolean> list = new ArrayList<Boolean>();
			int sz = table.getRowCount();
			for (int i = 0; i < sz; i++) {
				list.add((Boolean) table.getValueAt(i, 0));
			}
			return list;
		}

		public void deleteAllElements() {
			// Clears the model's rows so initValues can refill the table from index 0.
			tabModel.getDataVector().removeAllElements();
			table.getRowCount();
		}
	}
}
