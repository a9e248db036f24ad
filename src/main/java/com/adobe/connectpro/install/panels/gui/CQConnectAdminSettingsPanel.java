/*
 * Shows an installer wizard step that collects the Connect admin host and port. It shows only when
 * a CQ install or upgrade is flagged during installer processing and the settings do not ask to
 * install cps. panelActivate calls displayPanel to set showPanel, then either skips the panel
 * forward or back, or fills both fields from the cps section with defaults when they are empty. On
 * leaving, isValidated runs validateData and, if that passes, persistData writes both fields back
 * to the same cps keys.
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
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class CQConnectAdminSettingsPanel extends BasePanel
{

    private static final long serialVersionUID = -1850996721227564550L;

    private static final transient Logger logger =
              Logger.getLogger( CQConnectAdminSettingsPanel.class.getName() );

    /**
     * Reads and writes the cps and common settings used by this panel; every lookup and write here
     * goes through this instance.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    /**
     * Set on every activation by displayPanel and read by isValidated; while it is false, leaving
     * is never blocked and nothing is saved.
     */
    boolean showPanel = false;

    /**
     * Flipped on each hidden activation, which makes those activations alternate between
     * navigateNext and navigatePrevious.
     */
    boolean panelAlreadyVisited = false;

    /**
     * validateData requires the host to be non-blank, and its text is stored exactly as typed.
     */
    protected JTextField connect_Admin_Host_TB;

    /**
     * Must pass validateNumber and validatePort after trimming, but is stored as typed.
     */
    protected JTextField connect_Admin_Port_TB;

    protected JLabel documentLabel;

    public CQConnectAdminSettingsPanel ( Panel panel, InstallerFrame parent, GUIInstallData installData,
        Resources resources, Log log )
        throws Exception
    {
        super( panel, parent, installData, resources, new IzPanelLayout( log ) );
        logger.info( "constructor start" );
        // Swaps in a BorderLayout: the left panel goes west, a vertical separator sits in the
        // centre and the 600 by 100 form goes east.
        setLayout( new BorderLayout() );
        JPanel leftJPanel = createLeftPanel( panel );
        add( leftJPanel, BorderLayout.WEST );
        JPanel contentPanel = new JPanel();
        contentPanel.setPreferredSize( new Dimension( 600, 100 ) );
        add( new JSeparator( SwingConstants.VERTICAL ), BorderLayout.CENTER );
        add( contentPanel, BorderLayout.EAST );
        contentPanel.setLayout( new GridBagLayout() );

        JLabel CQConnectAdminSettingsTitle =
                  LabelFactory.create( getString( "Connect_Admin_Settings" ), SwingConstants.LEADING );
        Font boldFont = new Font( "", Font.BOLD, CQConnectAdminSettingsTitle.getFont().getSize() );
        CQConnectAdminSettingsTitle.setFont( boldFont );
        JLabel CQConnectAdminSettingsLabel1 =
                  LabelFactory.create( getString( "connect-admin-host" ) + "*", SwingConstants.LEADING );
        JLabel CQConnectAdminSettingsLabel2 =
                  LabelFactory.create( getString( "connect-admin-host.description" ) + "*", SwingConstants.LEADING );
        JLabel CQConnectAdminSettingsLabel3 =
                  LabelFactory.create( getString( "connect-admin-port" ) + "*", SwingConstants.LEADING );
        connect_Admin_Host_TB = new JTextField( 20 );
        connect_Admin_Port_TB = new JTextField( 20 );

        // Code for title
        GridBagConstraints constraints = new GridBagConstraints();
        // One constraints object serves every row, so fill and weightx set here carry on to later
        // rows; later blocks change only the values they need.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets( 0, 0, 0, 0 );
        contentPanel.add( CQConnectAdminSettingsTitle, constraints );

        // Code for label 1
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets( 30, 0, 0, 0 );
        contentPanel.add( CQConnectAdminSettingsLabel1, constraints );

        // code for text box 1
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.insets = new Insets( 30, 0, 0, 5 );
        contentPanel.add( connect_Admin_Host_TB, constraints );

        // Code for label 2
        constraints.gridx = 0;
        // Row 2 holds only the host description text, with no field beside it.
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.insets = new Insets( 0, 0, 0, 0 );
        contentPanel.add( CQConnectAdminSettingsLabel2, constraints );

        // code for label 3
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets( 5, 0, 0, 0 );
        contentPanel.add( CQConnectAdminSettingsLabel3, constraints );

        // code for text box 2
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets( 5, 0, 0, 5 );
        contentPanel.add( connect_Admin_Port_TB, constraints );

        // code for doc label
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 3;
        // weighty and PAGE_END are set only for this last row, so they push the documentation link
        // to the bottom of the form without changing the earlier rows.
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets( 0, 0, 0, 0 );

        documentLabel =
                  LabelFactory.create( "<html><b>" + getString( "doclink" )
                      + "<a href= \" http://www.adobe.com/go/breeze_documentation_en \">"
                      + getString( "documentHyperlink" ) + "</a></html>", SwingConstants.LEADING );
        documentLabel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );

        documentLabel.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked ( MouseEvent e )
            {
                try
                {
                    // Opens the documentation page through java.awt.Desktop; any exception, such
                    // as no desktop support, is caught and the click then does nothing.
                    Desktop.getDesktop().browse( new URI( "http://www.adobe.com/go/breeze_documentation_en" ) );
                }
                catch ( Exception e1 )
                {

                }
            }
        } );
        contentPanel.add( documentLabel, constraints );

        getLayoutHelper().completeLayout();
        logger.info( "constructor end" );
    }

    @Override
    public void panelActivate ()
    {
        // displayPanel runs first because it sets showPanel and may flip panelAlreadyVisited, both
        // of which are read just below.
        displayPanel();
        if ( showPanel )
        {
            logger.info( "panelActivate method start" );
            try
            {
                if ( propertyValuesDataHandler.getValueForSectionAndCommonName( "cps", "connect-admin-host", false )
                    .length() == 0 )
                {
                    connect_Admin_Host_TB.setText( "http://" );
                }
                else
                {
                    connect_Admin_Host_TB.setText( propertyValuesDataHandler.getValueForSectionAndCommonName( "cps",
                        "connect-admin-host", false ) );
                }

                if ( propertyValuesDataHandler.getValueForSectionAndCommonName( "cps", "connect-admin-port", false )
                    .length() == 0 )
                {
                    // An empty stored port defaults to 80; a stored port is shown unchanged.
                    connect_Admin_Port_TB.setText( "80" );
                }
                else
                {
                    connect_Admin_Port_TB.setText( propertyValuesDataHandler.getValueForSectionAndCommonName( "cps",
                        "connect-admin-port", false ) );
                }
            }
            catch ( Exception e )
            {
                logger.error( "Panelactivate threw exception-" + e.getMessage() );
                throw new IzPackException( "Panelactivate threw exception-" + e.getMessage() );
            }
            logger.info( "panelActivate method end" );
        }
        else
        {
            // displayPanel has already flipped panelAlreadyVisited: the first hidden activation
            // makes it true and moves next, and the next one makes it false and moves to the
            // previous panel.
            if ( panelAlreadyVisited ) /*
                                        * if panel has been visited previously
                                        * move to next panel
                                        */
            {
                parent.navigateNext();
            }
            else
            {
                /**
                 * if I amt not supposed to display the panel and I am
                 * yet to be visited then parent.navigatePrevious()
                 */
                parent.navigatePrevious();
            }
        }
    }

    private void displayPanel ()
    {
        logger.info( "displayPanel method start" + panelAlreadyVisited );
        boolean returnedValue = false;
        try
        {
            // Shows when any of the four CQ install or upgrade flags contains true,
            // INSTALLER_PROCESSING contains true and install_cps does not. For example,
            // install_cqauthor true together with install_cps true hides the panel.
            if ( ( ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "install_cqauthor", false ) )
                .contains( "true" ) || ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common",
                "install_cqpub", false ) ).contains( "true" )
                || ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "cqAuthor_upgrade",
                    false ) ).contains( "true" )
                || ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "cqPublish_upgrade",
                    false ) ).contains( "true" ) )
                && ( ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "INSTALLER_PROCESSING",
                    false ) ).contains( "true" ) )
                && !( ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "install_cps", false ) )
                    .contains( "true" ) ) )
            {
                returnedValue = true;
            }
        }
        catch ( Exception e )
        {
            logger.error( "displayPanel threw exception-" + e.getMessage() );
            throw new IzPackException( "displayPanel threw exception-" + e.getMessage() );
        }
        if ( returnedValue == false )
        {
            // Flipped rather than set, while showPanel is simply cleared.
            panelAlreadyVisited = !panelAlreadyVisited;
            showPanel = false;
        }
        else
        {
            showPanel = true;
        }
        logger.info( "displayPanel method end" );
    }

    @Override
    public boolean isValidated ()
    {
        // A hidden panel never blocks leaving and saves nothing.
        if ( showPanel )
        {
            /**
             * if validateData() returns false stay on the same page
             */
            try
            {
                logger.info( "isValidated start" );
                if ( !validateData() )
                {
                    return false;
                }
                // Runs only after validateData passes, so rejected input never reaches the stored
                // settings.
                persistData();
            }
            catch ( Exception e )
            {
                logger.error( "isValidated threw exception-" + e.getMessage() );
                throw new IzPackException( "isValidated threw exception-" + e.getMessage() );
            }
            logger.info( "isValidated end" );
            return true;
        }
        else
        {
            return true;
        }

    }

    private boolean validateData ()
    {
        logger.info( "validateData start" );
        // An empty or all-space host stops validation here with a required-field message naming
        // the host.
        if ( ( connect_Admin_Host_TB == null ) || ( connect_Admin_Host_TB.getText() == null )
            || ( connect_Admin_Host_TB.getText() == "" )
            || ( ( connect_Admin_Host_TB.getText().trim().length() == 0 ) ) )
        {
            validateRequiredField( getString( "ValuesRequired_Title" ), getString( "connect-admin-host" ) );
            return false;
        }
        if ( ( connect_Admin_Port_TB == null ) || ( connect_Admin_Port_TB.getText() == null )
            || ( connect_Admin_Port_TB.getText() == "" )
            || ( ( ( connect_Admin_Port_TB.getText().trim().length() == 0 ) ) ) )
        {
            validateRequiredField( getString( "ValuesRequired_Title" ), getString( "connect-admin-port" ) );
            return false;
        }
        // The number and port checks use the trimmed text; this method shows no message of its own
        // for these two failures and just keeps the user on the panel.
        if ( !validateNumber( connect_Admin_Port_TB.getText().trim() ) )
        {
            return false;
        }
        if ( !validatePort( connect_Admin_Port_TB.getText().trim() ) )
        {
            return false;
        }
        logger.info( "validateData end" );
        return true;
    }

    private void persistData ()
    {
        logger.info( "persistData start" );
        try
        {
            // Both values are stored exactly as typed, spaces included, under the cps keys that
            // panelActivate reads, so a later visit shows them again.
            propertyValuesDataHandler.setValue( "cps", "connect-admin-host", connect_Admin_Host_TB.getText() );
            propertyValuesDataHandler.setValue( "cps", "connect-admin-port", connect_Admin_Port_TB.getText() );

        }
        catch ( Exception e )
        {
            // A storage failure becomes an IzPackException, which isValidated catches and wraps
            // again with its own prefix.
            logger.error( "persistData threw exception-" + e.getMessage() );
            throw new IzPackException( "persistData threw exception-" + e.getMessage() );
        }
        logger.info( "persistData end" );
    }

}
