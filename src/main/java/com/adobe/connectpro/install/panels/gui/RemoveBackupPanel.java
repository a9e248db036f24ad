/*
 * An installer wizard panel that lists leftover backup directories with checkboxes and deletes the
 * ticked ones when its Remove button is pressed. On each activation, displayPanel reads four
 * install properties and asks the BackupFoldersExist rule for directories. It does this only when
 * cluster_install and DBSCRIPTS_ONLY do not contain "true" and upgrade_required and
 * INSTALLER_PROCESSING do. When that yields none, the panel skips itself by navigating forward or
 * backward. The inner ServerTable shows a checkbox column and a path column. panelActivate refills
 * that table from backupFiles, and actionPerformed reads the checked rows back, deletes each one,
 * moves on and then reports any failure.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.properties.InstallerConstants;
import com.adobe.connectpro.install.panels.rules.BackupFoldersExist;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.ButtonFactory;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/**
 * This class' instance will be our Panel in GUI and let user select and
 * remove old backup directories.
 *
 */

public class RemoveBackupPanel extends BasePanel implements
ActionListener {

    private static final long serialVersionUID = 5996381066624052998L;
    private static final transient Logger logger = Logger.getLogger(RemoveBackupPanel.class.getName());
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    /**
     * Set by displayPanel on every activation; panelActivate uses it to choose between filling the
     * table and navigating away.
     */
    boolean showPanel =true;
    /**
     * Picks the skip direction: true skips forward, false skips backward. displayPanel flips it on
     * each skip, and actionPerformed sets it to true after a removal.
     */
    boolean panelAlreadyVisited = false;
    /**
     * Assigned only when displayPanel reaches the BackupFoldersExist rule; panelActivate reads it
     * only when showPanel is true, which needs a non-empty list here.
     */
    List<File> backupFiles = null;
    protected JLabel documentLabel;
    protected JCheckBox backupChoice;
    private ServerTable backupTable = null;
    protected JButton button;


    public RemoveBackupPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
            Resources resources, Log log) throws Exception
            {
        super(panel, parent, installData, resources, new IzPanelLayout(log));

        logger.info("RemoveBackupPanel constructor start");
        // The panel uses a BorderLayout: the left panel goes WEST, a vertical separator goes
        // CENTER, and a 600 by 100 content panel goes EAST. The content panel stacks its parts in
        // one GridBagLayout column.
        this.setLayout(new BorderLayout());

        JPanel leftJPanel = createLeftPanel(panel);
        add(leftJPanel, BorderLayout.WEST);

        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize(new Dimension(600,100));
        this.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
        this.add(contentPanel, BorderLayout.EAST);
        contentPanel.setLayout( new GridBagLayout() );
        GridBagConstraints constraints = new GridBagConstraints();

        // These two strings wrap label text in an HTML body of fixed pixel width, so with "420"
        // the title and description wrap at 420 px instead of stretching.
        String html1 = "<html><body style=\'width: ";
        String html2 = "px\'>";


        JLabel panelTitle = LabelFactory.create( html1 + "420" +html2 + getString("RemoveBackupPanel_Header"), JLabel.LEADING);
        Font boldFont = new Font("", Font.BOLD, panelTitle.getFont().getSize());
        panelTitle.setFont(boldFont);

        JLabel RemoveBackupLabel1 = LabelFactory.create( html1 + "420" +html2 + getString("RemoveBackupPanel_Description"), JLabel.LEADING);

        // The first header is empty because that column holds the checkboxes; passing two names
        // makes ServerTable use its two-column widths.
        String[] columnNames = {"", getString("RemoveBackupPanel_File")};

        backupTable = new ServerTable(columnNames);
        button = ButtonFactory.createButton(getString("RemoveBackupPanel_Remove"),
                installData.buttonsHColor);
        button.addActionListener(this);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        //Make components as wide as the container.
        constraints.weightx = 1.0;
        //Begin with first row
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0,0,0,0);
        contentPanel.add( panelTitle, constraints );


        constraints.fill = GridBagConstraints.HORIZONTAL;
        /**
         * No anchor restrictions on label- just the title is in the form of label.
         * single text of single row, as much to the left as possible;
         */
        //Reset the weight, as we don't have anything to get vertical space yet
        constraints.weighty = 0;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(20,0,0,0);
        contentPanel.add(RemoveBackupLabel1, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(20,0,0,0);
        contentPanel.add(backupTable, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(20,0,0,0);
        contentPanel.add(button, constraints);

        // The document link sits in the last row with weighty 1.0 and PAGE_END, so it takes the
        // leftover vertical space and sits at the bottom of the content panel.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.weighty = 1.0;

        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets(0,0,0,0);


        documentLabel = LabelFactory
                .create("<html><b>"
                        + getString("doclink") +"<a href= \" http://docs.example/go/documentation_en \">" + getString("documentHyperlink") + "</a>" + "</html>", JLabel.LEADING);
        documentLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // A click opens the documentation address in the default browser. Any failure, such as no
        // desktop support, is swallowed, so the click then does nothing.
        documentLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)      {
                try
                {
                    Desktop.getDesktop().browse(new URI("http://docs.example/go/documentation_en"));

                }
                catch(Exception e1) {
                    //Corner case not considering it
                }
            }});
        documentLabel.setVerticalAlignment(JLabel.TOP);
        contentPanel.add(documentLabel, constraints);
        getLayoutHelper().completeLayout();
        logger.info("RemoveBackupPanel constructor end");
            }



    @Override
    public void panelActivate()
    {
        // Must run before the check below, because it sets showPanel and backupFiles for this
        // activation.
        displayPanel();
        if(showPanel) {
            logger.info("panelActivate method start");
            try {
                // Old rows are cleared first, so a revisit shows each directory once instead of
                // appending a second copy of the list.
                backupTable.deleteAllElements();
                backupTable.initValues(backupFiles);
            } catch (Exception e1) {
                logger.error("panelActivate threw exception-"+e1.getMessage());
            }
            logger.info("panelActivate method end");
        }
        else {

            // Because displayPanel flips the flag on each skip, skips alternate direction. From
            // false, the first skip sets it to true and goes next; the following skip sets it to
            // false and goes back.
            if(panelAlreadyVisited)
                parent.navigateNext();
            else
                parent.navigatePrevious();
        }
    }


    private void displayPanel()
    {
        logger.info("displayPanel method start" + panelAlreadyVisited);
        boolean returnedValue = false;
        try {
            // Each property is tested with contains("true") rather than equality. An exception
            // from any lookup or from the rule is caught below and leaves returnedValue false, so
            // the panel is skipped.
            if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common","cluster_install",false).contains("true"))){
                if(!(propertyValuesDataHandler.getValueForSectionAndCommonName("common","DBSCRIPTS_ONLY",false).contains("true"))){
                    if((propertyValuesDataHandler.getValueForSectionAndCommonName("cps","upgrade_required" ,false).contains("true"))) {
                        if(propertyValuesDataHandler.getValueForSectionAndCommonName("common","INSTALLER_PROCESSING",false).contains("true")) {

                            //Check if there are any old backup directories
                            BackupFoldersExist backupFoldersExist = new BackupFoldersExist();
                            backupFiles = backupFoldersExist.evaluateRule();
                            // An empty list from the rule leaves returnedValue false, so with no
                            // old backups the panel is skipped.
                            if(backupFiles.size() > 0) {
                                returnedValue = true;
                            }
                        }
                    }

                }
            }
        }
        catch(Exception e) {
            logger.error("displayPanel threw exception" + e.getMessage(),e);
        }


        // With returnedValue false and panelAlreadyVisited false, the flag becomes true and
        // showPanel false, so panelActivate calls navigateNext.
        if(returnedValue == false) {
            panelAlreadyVisited = !panelAlreadyVisited;
            showPanel = false;
        } else {
            showPanel = true;
        }
        logger.info("displayPanel method end");
    }



    /**
     * Always returns true, so this panel never blocks the Next button.
     */
    @Override
    public boolean isValidated()
    {
        logger.info("isValidated method start");
        boolean success = true;

        logger.info("isValidated method end");

        return success;
    }

    /**
     * No validation is needed on this panel.
     * @return true
     */
    protected boolean validateData()
    {
        logger.info("validateData method start");
        boolean success = true;
        logger.info("validateData method end");

        return success;
    }



    public void actionPerformed(ActionEvent e)
    {
        logger.info("actionPerformed method starts");
        // Only the Remove button is handled; other sources just log.
        if(e.getSource() == button)
        {
            List<File> files = backupTable.getCheckedFiles();
            List<String>failedDeletes = new ArrayList<String>();
            boolean deleted = true;
            // Each checked path is tried on its own. Either a false return or an exception marks
            // the run as failed, records the path and goes on to the next file.
            for(File file : files)
            {
                try {
                    if(!IOUtil.deleteFile(file))
                    {
                        deleted = false;
                        failedDeletes.add(file.getAbsolutePath());
                    }
                } catch (Exception exception)
                {
                    deleted = false;
                    failedDeletes.add(file.getAbsolutePath());
                }
            }
            // The flag is set before leaving, so a later skip of this panel flips it to false and
            // heads backward.
            panelAlreadyVisited = true;
            // Navigation happens before the error is shown, so a failed delete is reported after
            // the wizard has already moved to the next panel.
            parent.navigateNext();
            if(!deleted) {
                emitError(getString("RemoveBackupPanel_RemoveFailedTitle"),getString("RemoveBackupPanel_RemoveFailed"));
            }
        }
        logger.info("actionPerformed method ends");
    }

    /**
     * A JPanel that wraps a JTable in a vertically scrolling pane. Column 0 is an editable Boolean
     * checkbox; every other column is a read-only string.
     */
    private class ServerTable extends JPanel
    {

        private static final long serialVersionUID = 1L;
        private JTable table;
        private Vector rows;
        private Vector columns;
        private DefaultTableModel tabModel;
        private JScrollPane scrollPane;
        private int colCount = 0;

        public ServerTable( String[] colName )
        {
            rows = new Vector();
            columns = new Vector();
            colCount = colName.length;
            addColumns(colName);
            // The model is built over the rows and columns vectors; with no rows yet, the table
            // starts empty.
            tabModel = new DefaultTableModel();
            tabModel.setDataVector(rows, columns);



            table = new JTable(tabModel)
            {
                // Only the checkbox column is editable, so the user can tick rows but cannot
                // change a path.
                public boolean isCellEditable( int row, int column )
                {
                    switch( column )
                    {

                    case 0:
                        return true;
                    default:
                        return false;
                    }
                }

                // Reporting Boolean for column 0 makes JTable render and edit that column as a
                // checkbox.
                public Class getColumnClass( int column )
                {
                    switch( column )
                    {
                    case 0:
                        return Boolean.class;
                    default:
                        return String.class;
                    }
                }
            };

            table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
            table.setMaximumSize(new Dimension(500, 100));
            // In the two-column layout the widths total 545 px, wider than the 500 px scroll pane,
            // and AUTO_RESIZE_OFF keeps them fixed. Any other count must have at least three
            // columns, since column 2 is addressed.
            if(colCount == 2)
            {
                table.getColumnModel().getColumn(0).setPreferredWidth(20);
                table.getColumnModel().getColumn(1).setPreferredWidth(525);
            }
            else
            {

                table.getColumnModel().getColumn(0).setPreferredWidth(60);
                table.getColumnModel().getColumn(1).setPreferredWidth(150);
                table.getColumnModel().getColumn(2).setPreferredWidth(335);
            }

            table.setEnabled(true);

            scrollPane = new JScrollPane( table );
            scrollPane.setPreferredSize(new Dimension(500,100));
            this.setLayout(new BorderLayout());
            this.add(scrollPane, BorderLayout.CENTER);
            table.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
            table.setOpaque(true);
            scrollPane.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
            scrollPane.getViewport().setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
            scrollPane.setVerticalScrollBarPolicy
            (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            this.setBackground(InstallerConstants.DEFAULT_DIALOG_BG_COLOR);
            this.setBorder(new LineBorder(Color.BLACK));

            //Make TAB move to the next column instead of leaving the table.
            table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false),
                    "selectNextColumn");


        }

        public void addColumns( String[] colName )
        {
            for (int i =0; i< colName.length; i++)
                columns.addElement( colName[i]  );
        }

        /**
         * Returns the index of the new row, which is the row count before the append: with two
         * rows present it returns 2. The new row starts unchecked with an empty path.
         */
        public int addRow()
        {
            int row = table.getRowCount();
            Vector r = new Vector();
            r = createBlankElement();
            rows.addElement( r);
            table.setValueAt(false, row, 0);
            table.setValueAt("", row, 1);
            return row;
        }

        public Vector createBlankElement()
        {
            Vector t = new Vector();
            t.addElement( Boolean.valueOf(false) );
            t.addElement("");

            return t;
        }

        /**
         * Every row starts unchecked, so nothing is deleted unless the user ticks it. A null list
         * throws here, which panelActivate catches and logs.
         */
        public void initValues(List<File> files)
        {
            for(File file : files)
            {
                int row = addRow();
                table.setValueAt(false, row, 0);
                table.setValueAt(file.getAbsolutePath(), row, 1);
            }

        }

        /**
         * Collects the checked rows in table order, building each File from the path string in
         * column 1; with nothing checked it returns an empty list.
         */
        public List<File> getCheckedFiles()
        {
            List<File> list = new ArrayList();
            int sz = table.getRowCount();
            for( int i = 0; i < sz; i++ )
            {
                if((((Boolean)table.getValueAt( i, 0 )).booleanValue()))
                    list.add(new File((String)table.getValueAt( i, 1 )));
            }
            return list;
        }

        /**
         * Empties the model's data vector in place, so initValues can refill the table from row
         * index 0.
         */
        public void deleteAllElements()
        {
            tabModel.getDataVector().removeAllElements();
            table.getRowCount();

        }


    }

}
