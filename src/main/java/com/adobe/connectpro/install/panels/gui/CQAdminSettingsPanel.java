/*
 * Shows an installer wizard step that asks for the CQ admin password twice, but only when the
 * stored settings ask for a CQ author or publish install during installer processing.
 * panelActivate first calls displayPanel, which sets showPanel. When the panel is hidden, it moves
 * the wizard on or back at once; when shown, it fills both fields from the stored, encrypted
 * password. On leaving, isValidated runs validateData and then persistData, which encrypts the
 * trimmed password back into the same cqauthor key. For upgrades, the password is also checked
 * against CQ on localhost at the author or publish port.
 */
package com.adobe.connectpro.install.panels.gui;

import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.processing.ServiceHandling;
import com.adobe.connectpro.config.utils.CqUtils;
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
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * @goal CQ admin settings panel class.
 * @description This panel is the CQ admin settings panel for the Connect 
 * Installer wizard.
 */
public class CQAdminSettingsPanel extends BasePanel
{

    private static final long serialVersionUID = -1850996721227564550L;

    /**
     * Static, so it is shared by all instances and is usable from the static
     * validatePasswordConfirm.
     */
    private static final transient Logger logger = Logger.getLogger(CQAdminSettingsPanel.class.getName());

    /**
     * Reads and writes the install settings by section and key; every settings lookup and the
     * single write in this panel go through this instance.
     */
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

    /**
     * Set on every activation by displayPanel and read by isValidated; while it is false, leaving
     * the panel skips all validation and saving.
     */
    boolean showPanel = false;

    /**
     * Flipped only when the panel is hidden, so hidden activations alternate between moving
     * forward and moving back; see panelActivate.
     */
    boolean panelAlreadyVisited = false;

    /**
     * Its trimmed text is what is compared, sent to CQ for the upgrade checks, and encrypted by
     * persistData.
     */
    protected JPasswordField password_TB;

    /**
     * Must equal password_TB exactly after trimming, letter case included.
     */
    protected JPasswordField confirm_Password_TB;

    protected JLabel documentLabel;

    public CQAdminSettingsPanel ( Panel panel, InstallerFrame parent, GUIInstallData installData, Resources resources,
            Log log )
        throws Exception
    {
        super( panel, parent, installData, resources, new IzPanelLayout( log ) );
        logger.info( "constructor start" );
        // Replaces the layout given to the superclass: the left panel goes west, a vertical
        // separator sits in the centre and the form goes east.
        setLayout( new BorderLayout() );
        JPanel leftJPanel = createLeftPanel( panel );
        add( leftJPanel, BorderLayout.WEST );
        JPanel contentPanel = new JPanel();
        // Sets the preferred size of the form area to 600 by 100 pixels; GridBagLayout arranges
        // the rows inside it.
        contentPanel.setPreferredSize( new Dimension( 600, 100 ) );
        add( new JSeparator( SwingConstants.VERTICAL ), BorderLayout.CENTER );
        add( contentPanel, BorderLayout.EAST );
        contentPanel.setLayout( new GridBagLayout() );
        // html1 and html2 wrap the instruction text in an HTML body of fixed width, so with 420
        // the label wraps at 420 pixels instead of widening the panel.
        String html1 = "<html><body style='width: ";
        String html2 = "px'>";

        JLabel CQAdminSettingsTitle = LabelFactory.create( getString( "CQ_Admin_Settings" ), SwingConstants.LEADING );
        // Keeps the label's own point size and only makes it bold; the empty family name falls
        // back to the default logical font.
        Font boldFont = new Font( "", Font.BOLD, CQAdminSettingsTitle.getFont().getSize() );
        CQAdminSettingsTitle.setFont( boldFont );
        // The trailing asterisk marks the entry as required, as on the two field labels below.
        JLabel CQAdminSettingsLabel1 =
            LabelFactory.create( html1 + "420" + html2 + getString( "Please_enter_the_password_for_your_CQ_admin" )
                + "*", SwingConstants.LEADING );

        JLabel CQAdminSettingsLabel2 = LabelFactory.create( getString( "cqadminpassword" ) + "*", SwingConstants.LEADING );
        JLabel CQAdminSettingsLabel3 = LabelFactory.create( getString( "confirmpassword" ) + "*", SwingConstants.LEADING );
        password_TB = new JPasswordField( 20 );
        confirm_Password_TB = new JPasswordField( 20 );

        // Code for title
        GridBagConstraints constraints = new GridBagConstraints();
        // One constraints object is reused for every row, so values such as fill and weightx set
        // here carry on to later components unless reset; the grid is three columns wide.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets( 0, 0, 0, 0 );
        contentPanel.add( CQAdminSettingsTitle, constraints );

        // Code for label 1
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.gridy = 1;
        // The 30-pixel top inset separates the instruction text from the title.
        constraints.insets = new Insets( 30, 0, 0, 0 );
        contentPanel.add( CQAdminSettingsLabel1, constraints );

        // code for label 2
        constraints.gridx = 0;
        constraints.gridy = 2;
        // Field labels take column 0 alone, and their fields span columns 1 and 2.
        constraints.gridwidth = 1;
        constraints.insets = new Insets( 0, 0, 0, 0 );
        contentPanel.add( CQAdminSettingsLabel2, constraints );

        // code for text box 2
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.gridwidth = 2;
        constraints.insets = new Insets( 5, 0, 0, 5 );
        contentPanel.add( password_TB, constraints );

        // code for label 3
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.gridwidth = 1;
        constraints.insets = new Insets( 5, 0, 0, 0 );
        contentPanel.add( CQAdminSettingsLabel3, constraints );
        // code for text box 3
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.insets = new Insets( 5, 0, 0, 5 );
        contentPanel.add( confirm_Password_TB, constraints );

        // code for doc label and anchoring
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.gridwidth = 3;
        // weighty 1.0 with anchor PAGE_END gives this last row all spare height and pushes the
        // documentation link to the bottom of the form; both are set only here, so earlier rows
        // are unaffected.
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.PAGE_END;
        constraints.insets = new Insets( 0, 0, 0, 0 );

        // The href only gives the label link styling; the mouse listener below does the actual
        // opening.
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
                    // Opens the documentation page in the system browser through java.awt.Desktop;
                    // any exception, such as on a platform without desktop support, is caught and
                    // the click then has no effect.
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
        // displayPanel must run first because it sets showPanel and may flip panelAlreadyVisited,
        // both of which are read just below.
        displayPanel();
        if ( showPanel )
        {
            logger.info( "panelActivate method start" );
            try
            {
                // Only a non-empty stored value is decrypted and put into both fields, so a
                // returning user sees the password already confirmed; otherwise the fields keep
                // whatever they hold.
                if ( propertyValuesDataHandler.getValueForSectionAndCommonName( "cqauthor", "cqadminpassword", false )
                    .length() != 0 )
                {
                    password_TB.setText( PropertyConstants.decryptProperties( propertyValuesDataHandler
                        .getValueForSectionAndCommonName( "cqauthor", "cqadminpassword", false ) ) );
                    confirm_Password_TB.setText( PropertyConstants
                        .decryptProperties( propertyValuesDataHandler.getValueForSectionAndCommonName( "cqauthor",
                            "cqadminpassword", false ) ) );
                }
            }
            catch ( Exception e )
            {
                // Any lookup or decryption failure is logged and turned into an IzPackException.
                logger.error( "Panelactivate threw exception-" + e.getMessage() );
                throw new IzPackException( "Panelactivate threw exception-" + e.getMessage() );
            }
            logger.info( "panelActivate method end" );
        }
        else
        {
            // displayPanel has already flipped panelAlreadyVisited. Starting from false, the first
            // hidden activation makes it true and moves next; the next hidden activation makes it
            // false and moves to the previous panel.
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

    /**
     * Decides whether the panel has to be displayed or can be skipped.
     */
    private void displayPanel ()
    {
        logger.info( "displayPanel method start" + panelAlreadyVisited );
        boolean returnedValue = false;
        try
        {
            // contains matches the text anywhere in the value. The step shows when either CQ
            // install flag contains true and INSTALLER_PROCESSING does too; for example,
            // install_cqpub true with INSTALLER_PROCESSING empty hides it.
            if ( ( ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "install_cqpub", false ) )
                .contains( "true" ) || ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common",
                "install_cqauthor", false ) ).contains( "true" ) )
                && ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "INSTALLER_PROCESSING",
                    false ) ).contains( "true" ) )
            {
                returnedValue = true;
            }
        }
        catch ( Exception e )
        {
            logger.error( "displayPanel threw exception-" + e.getMessage() );
            // Any exception from the lookups is rethrown as an IzPackException carrying the
            // original message.
            throw new IzPackException( "displayPanel threw exception-" + e.getMessage() );
        }
        if ( returnedValue == false )
        {
            // Flipped rather than set, so its value depends on how many hidden activations came
            // before; showPanel is simply cleared.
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
        // When the panel is hidden, leaving it always succeeds and nothing is checked or saved.
        if ( showPanel )
        {
            /**
             * if validateData() returns false stay on the same page
             */
            try
            {
                logger.info( "isValidated start" );
                // Saving happens only after every check passes, so a rejected password never
                // replaces the stored one.
                if ( !validateData() )
                {
                    return false;
                }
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
        throws Exception
    {
        logger.info( "validateData start" );

        // Password validation starts here
        String password = String.valueOf( password_TB.getText() ).trim();
        String verifyPassword = String.valueOf( confirm_Password_TB.getText() ).trim();
        // Checks run in order and stop at the first failure, each showing one message: empty
        // password, empty confirmation, mismatch, then the upgrade checks.
        if ( password == null || password.length() == 0 )
        {
            validateRequiredField( getString( "ValuesRequired_Title" ), getString( "cqadminpassword" ) );
            return false;
        }
        if ( verifyPassword == null || verifyPassword.length() == 0 )
        {
            validateRequiredField( getString( "ValuesRequired_Title" ), getString( "confirmpassword" ) );
            return false;
        }
        // For example, abc and abc pass, while abc and ABC fail because the comparison is
        // case-sensitive.
        if ( !validatePasswordConfirm( String.valueOf( password ), String.valueOf( verifyPassword ) ) )
        {
            emitError( getString( "ValuesRequired_Title" ), getString( "PasswordsDoNotMatch" ) );
            return false;
        }
        // validateCQForUpgrade can contact CQ, so it runs only once both fields are filled and
        // match.
        if ( !validateCQForUpgrade() )
        {
            emitError( getString( "ValuesRequired_Title" ), getString( "PasswordsDoNotMatch" ) );
            return false;
        }
        // Updagrde related validation code for CQ password
        boolean l_CQ_pwd_correct = true;
        // Uses exact, case-insensitive "true" matches across the cps and common sections.
        // validateCQForUpgrade uses substring matches on the same keys.
        boolean upgradeRequired =
            ( ( "true".equalsIgnoreCase( propertyValuesDataHandler.getValueForSectionAndCommonName( "cps",
                "upgrade_required", false ) ) )
                || ( "true".equalsIgnoreCase( propertyValuesDataHandler.getValueForSectionAndCommonName( "common",
                    "cqAuthor_upgrade", false ) ) ) || ( "true".equalsIgnoreCase( propertyValuesDataHandler
                .getValueForSectionAndCommonName( "common", "cqPublish_upgrade", false ) ) ) );
        // Any of the three flags equal to true in any case enters this block, but the branches
        // inside need the exact lowercase value. So with only upgrade_required set, no instance is
        // contacted and the result stays true.
        if ( upgradeRequired )
        {
            String l_pwd = password;

            if ( "true".equals( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "cqAuthor_upgrade",
                false ) ) )
            {
                // The URL is the localhost prefix followed by the port string, so a port of 8080
                // targets localhost on 8080.
                String l_port = ServiceHandling.getCQAuthorPort();
                String l_url = "http://localhost:" + l_port;
                logger.info( "CQ author URL - " + l_url );
                // l_CQ_pwd_correct starts true, so when only the author flag is set this result
                // alone decides.
                l_CQ_pwd_correct = CqUtils.checkCQpassword( l_url, l_pwd );
                logger.info( "Password validation for CQ Author passed ? - " + l_CQ_pwd_correct );
            }
            if ( "true".equals( propertyValuesDataHandler.getValueForSectionAndCommonName( "common",
                "cqPublish_upgrade", false ) ) )
            {
                String l_port = ServiceHandling.getCQPublishPort();
                String l_url = "http://localhost:" + l_port;
                logger.info( "CQ Publish URL - " + l_url );
                // When both author and publish are upgraded, both checks must pass.
                l_CQ_pwd_correct = CqUtils.checkCQpassword( l_url, l_pwd ) && l_CQ_pwd_correct;
                logger.info( "Password validation for CQ Publish passed ? - " + l_CQ_pwd_correct );
            }

            // A failed check shows the invalid-password error and keeps the user on the panel.
            if ( l_CQ_pwd_correct == false )
            {
                emitError( getString( "CQAdminSettings_Invalid_Password" ),
                    getString( "CQAdminSettings_CQ_Password_Error" ) );
                return false;
            }

        }

        logger.info( "validateData end" );
        return true;
    }

    /**
     * Runs only when cps upgrade_required contains "true" and a common CQ upgrade flag does too.
     * It then checks each instance whose flag is set. Like validateData, it passes
     * the typed text as is to the login check. Any exception is rethrown
     * as a plain Exception carrying the message.
     */
    protected boolean validateCQForUpgrade ()
        throws Exception
    {
        logger.info( "validateCQForUpgrade start" );
        try
        {
            boolean l_CQ_pwd_correct = true;
            boolean upgradeRequired =
                ( ( propertyValuesDataHandler.getValueForSectionAndCommonName( "cps", "upgrade_required", false ) )
                    .contains( "true" ) )
                    && ( ( propertyValuesDataHandler
                        .getValueForSectionAndCommonName( "common", "cqAuthor_upgrade", false ) ).contains( "true" ) || ( propertyValuesDataHandler
                        .getValueForSectionAndCommonName( "common", "cqPublish_upgrade", false ) ).contains( "true" ) );
            if ( upgradeRequired )
            {
                // Reads the field again rather than taking a value from validateData; the trimmed
                // text is the same one validateData checked.
                String l_pwd =
                    String.valueOf( password_TB.getText().trim() );
                if ( ( propertyValuesDataHandler.getValueForSectionAndCommonName( "common", "cqAuthor_upgrade",
                    false ) ).contains( "true" ) )
                {
                    String l_port = ServiceHandling.getCQAuthorPort();
                    String l_url = "http://localhost:" + l_port;
                    logger.info( "CQ author URL - " + l_url );
                    l_CQ_pwd_correct = CqUtils.checkCQpassword( l_url, l_pwd );
                    logger.info( "Password validation for CQ Author passed ? - " + l_CQ_pwd_correct );
                }
                if ( ( propertyValuesDataHandler
                    .getValueForSectionAndCommonName( "common", "cqPublish_upgrade", false ) ).contains( "true" ) )
                {
                    String l_port = ServiceHandling.getCQPublishPort();
                    String l_url = "http://localhost:" + l_port;
                    logger.info( "CQ Publish URL - " + l_url );
                    // As in validateData, both the author and publish checks must pass.
                    l_CQ_pwd_correct = CqUtils.checkCQpassword( l_url, l_pwd ) && l_CQ_pwd_correct;
                    logger.info( "Password validation for CQ Publish passed ? - " + l_CQ_pwd_correct );
                }

                // Returning false lets the caller show a message and keep the user on the panel;
                // this method shows no message itself.
                if ( l_CQ_pwd_correct == false )
                {
                    return false;
                }

            }
        }
        catch ( Exception e )
        {
            logger.error( "validateCQForUpgrade threw exception" + e.getMessage() );
            throw new Exception( "validateCQForUpgrade threw exception" + e.getMessage() );
        }
        logger.info( "validateCQForUpgrade end" );
        return true;
    }

    /**
     * Validates the input with the confirm input.
     * 
     * @param text1
     * @param text2
     * @return true if both input gets matched.
     */
    public static boolean validatePasswordConfirm ( String text1, String text2 )
    {
        logger.info( "validatePasswordConfirm method start" );
        // Returns true only when text1 is non-null and equals text2; both null, or text1 null,
        // gives false, and a null text2 with a non-null text1 fails equals.
        boolean returnValue = true;
        if ( ( text1 == null ) && ( text2 == null ) )
        {
            returnValue = false;
        }
        else if ( text1 != null )
        {
            if ( !text1.equals( text2 ) )
            {
                returnValue = false;
            }
        }
        else
        {
            returnValue = false;
        }
        logger.info( "validatePasswordConfirm method end" );
        return returnValue;
    }

    private void persistData ()
    {
        logger.info( "persistData start" );
        try
        {
            // Stores the encrypted, trimmed password under the same cqauthor key that
            // panelActivate reads and decrypts, so a later visit refills both fields.
            propertyValuesDataHandler.setValue( "cqauthor", "cqadminpassword",
                PropertyConstants.encryptProperties( String.valueOf( password_TB.getText().trim() ) ) );
        }
        catch ( Exception e )
        {
            // Encryption or storage failures surface as an IzPackException, which isValidated
            // catches and wraps again with its own prefix.
            logger.error( "persistData threw exception-" + e.getMessage() );
            throw new IzPackException( "persistData threw exception-" + e.getMessage() );
        }
        logger.info( "persistData end" );

    }

}
