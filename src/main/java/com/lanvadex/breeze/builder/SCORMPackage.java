/*
 * Converts an unpacked SCORM package into a Connect package description. SCORMtoConnect first
 * calls validateAndParseIMSManifest, which checks the imsmanifest structure and stores the title,
 * schema version and launch file in static fields. It then reads those values back through
 * getTitle and getLaunchFile to fill tokens in the package's index.htm wrapper. Next it has
 * BreezePackage build a manifest document, adds source, view and optional metadata assets, with
 * buildListOfFiles supplying the files under the package directory, and writes breeze-manifest.xml
 * beside the content. The getters report whatever the most recent parse stored.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

public class SCORMPackage {

    private static final Logger logger = LogManager.getLogger(SCORMPackage.class);

    public final static String PACKAGE_MANIFEST             = "imsmanifest.xml";
    public static final String ELE_TITLE                    = "title";
    public static final String ELE_MANIFEST                 = "manifest";
    public static final String ELE_METADATA                 = "metadata";
    public static final String ELE_SCHEMAVERSION            = "schemaversion";
    public static final String ELE_ORGANIZATIONS            = "organizations";
    public static final String ELE_ORGANIZATION             = "organization";
    public static final String ELE_COURSE_TITLE             = "title";
    public static final String ELE_COURSE_ITEM              = "item";
    public static final String ATTR_COURSE_ITEMREF          = "identifierref";
    public static final String ELE_SCO_TITLE                = "title";
    public static final String ELE_RESOURCES                = "resources";
    public static final String ELE_RESOURCE                 = "resource";
    public static final String ATTR_IDENTIFIER              = "identifier";
    public static final String ATTR_HREF                    = "href";
    /**
     * Schema values used when normalizing schemaversion: "1.2" is kept as is, and any other text
     * starting with "2004" is reduced to "2004".
     */
    public static final String SCHEMA_12                    = "1.2";
    public static final String SCHEMA_2004                  = "2004";
    /**
     * Wrapper page inside the package directory; SCORMtoConnect rewrites it in place and also
     * lists it as an 800 by 600 view entry.
     */
    private static final String PATH_WRAPPER_LAUNCH_FILE    = "index.htm";
    /**
     * Placeholders in the wrapper page, replaced through replaceAll as regular expressions;
     * neither contains regex metacharacters, so each matches literally.
     */
    private static final String WRAPPER_TOKEN_TITLE         = "@title";
    private static final String WRAPPER_TOKEN_LAUNCH_FILE   = "@launchFile";
    /**
     * Results of the last validateAndParseIMSManifest call, held statically and so shared by every
     * caller; SCORMtoConnect relies on its own validation call having set them just before it
     * reads them.
     */
    private static String m_scorm_title                     = null;
    private static String m_scorm_version                   = null;
    private static String m_scorm_launch_file               = null;
    /**
     * Set at the start of SCORMtoConnect so that the interruption log can name the sco.
     */
    private static Id m_scoId = null;

    /**
     * Order matters: validation must run first because the wrapper rewrite reads the launch file
     * and title that it stores. Returns the fixed name of the manifest written into packageDir,
     * and returns it even when the work is interrupted.
     */
    public static String SCORMtoConnect ( Context ctx, Id sco, String inputFile, File packageDir, File scormManifestFile, boolean isBreezeManifest, File breezeDir ) throws Exception {

        m_scoId = sco;

        try{
            validateAndParseIMSManifest( scormManifestFile );

            File launchFile = new File( packageDir, PATH_WRAPPER_LAUNCH_FILE );
            String launchFileContents = FileUtil.readFileAsString( launchFile.getPath() );
            // quoteReplacement keeps any $ or backslash in the value literal, and escapeHtml stops
            // quotes and angle brackets from breaking the surrounding HTML; a null launch file
            // becomes an empty string.
            launchFileContents = launchFileContents.replaceAll( WRAPPER_TOKEN_LAUNCH_FILE, Matcher.quoteReplacement( escapeHtml( getLaunchFile() ) ) );
            launchFileContents = launchFileContents.replaceAll( WRAPPER_TOKEN_TITLE, Matcher.quoteReplacement( escapeHtml( getTitle() ) ) );
            // The new text is written back over the original wrapper file as UTF-8.
            OutputStreamWriter out = new OutputStreamWriter( new FileOutputStream(launchFile), "UTF-8" );
            out.write( launchFileContents );
            out.close();

            // Assets are added to this fresh document in the order source, view, tracking
            // metadata, document metadata.
            Document manifestDoc = BreezePackage.createManifest( null );

            // Path of breezeDir relative to packageDir: packageDir /tmp/pkg and breezeDir
            // /tmp/pkg/meta give "meta". breezeDir must lie strictly below packageDir; if the two
            // paths are equal, the substring start passes its end and the call throws.
            String breezeManifestLocation = breezeDir.getPath().substring( packageDir.getPath().length() + 1, breezeDir.getPath().length() );
            String trackingMeta = "";
            String documentMeta = "";

            // The SCORM icon is the default; only an embedded manifest whose icon is the Captivate
            // one switches it to the HTML5 Captivate icon.
            String manifestIcon = Sco.ICON_SCORM;
            if (isBreezeManifest) {
                // Both values stay empty when there is no embedded breeze manifest, and the empty
                // values later suppress both metadata assets.
                trackingMeta = BreezePackage.getBreezeAttribute( breezeDir, "breeze-manifest.xml", "tracking-metadata" );
                documentMeta = BreezePackage.getBreezeAttribute( breezeDir, "breeze-manifest.xml", "document-metadata" );

                String breezeIcon = BreezePackage.getBreezeAttribute(breezeDir, "breeze-manifest.xml", "icon");
                if (Sco.ICON_CAPTIVATE.equals(breezeIcon)) {
                    manifestIcon = Sco.ICON_CAPTIVATE_HTML5S;
                }
            }
            BreezePackage.addDocument( manifestDoc, manifestIcon, null, null );

            List sEntries = new LinkedList();
            // The uploaded source file forms the document-source asset on its own;
            // buildListOfFiles leaves it out of the view list by matching its name.
            sEntries.add( BreezePackage.createAssetFile( inputFile ));
            BreezePackage.addAsset( manifestDoc, "document-source", sEntries );

            List vEntries = new LinkedList();
            // buildListOfFiles appends into vEntries and returns that same list.
            vEntries = buildListOfFiles( packageDir, vEntries, inputFile, packageDir.getPath() );
            vEntries.add( BreezePackage.createAssetEntry( PATH_WRAPPER_LAUNCH_FILE, 800L, 600L, null, null ) );
            BreezePackage.addAsset( manifestDoc, "document-view", vEntries );

            if (isBreezeManifest) {
                // An empty attribute adds no asset. A non-empty one is a file name resolved
                // against breezeDir, e.g. "meta/tracking.xml".
                if (! trackingMeta.equals("")) {
                    List tEntries = new LinkedList();
                    tEntries.add( BreezePackage.createAssetFile( breezeManifestLocation + "/" + trackingMeta ));
                    BreezePackage.addAsset( manifestDoc, "tracking-metadata", tEntries );
                }

                if (! documentMeta.equals("")) {
                    List dEntries = new LinkedList();
                    dEntries.add( BreezePackage.createAssetFile( breezeManifestLocation + "/" + documentMeta ));
                    BreezePackage.addAsset( manifestDoc, "document-metadata", dEntries );
                }
            }

            // Written next to the content under the same name that the method returns.
            File outFile = new File(packageDir, "breeze-manifest.xml");
            FileOutputStream outStream = new FileOutputStream(outFile);
            XMLOutputter XMLOut = new XMLOutputter();
            XMLOut.output(manifestDoc, outStream);

            if (outStream != null) {
                outStream.flush();
                outStream.close();
            }

        }
        catch( java.lang.InterruptedException e ) {
            logger.warn("SCORM-to-Connect: Conversion of sco-id " + m_scoId.getDatabaseId() + " aborted." );
        }

        return "breeze-manifest.xml";
    }

    /**
     * Checks the manifest step by step and throws StatusException.Invalid.Format with a reason
     * code at each fatal gap. On success it leaves the title, version and launch file in the
     * static fields, and the returned string is always empty.
     */
    public static String validateAndParseIMSManifest( File manifestFile ) throws Exception {

        Document manifestDoc = new Document();
        Element root = null;
        Namespace ns = null;

        try {
            // Any failure while parsing or reading the root lands in the catch below and is
            // rethrown as the generic scorm-manifest error. This includes the Format thrown here
            // for a wrong root name, so that case is logged twice.
            manifestDoc = SAXParserFactory.getSAXBuilder().build( manifestFile );
            root = manifestDoc.getRootElement();
            ns = root.getNamespace();

            // check for root element of manifest
            if ( !ELE_MANIFEST.equals( root.getName() ) ) {
                logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not wean root name");
                throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
            }
        }
        catch ( java.lang.Exception e ) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not parse file.");
            throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
        }

        String itemRef = "";

        // check for <metadata> element
        Element metadata = null;

        try {
            // A missing metadata or schemaversion element makes getChild return null, and the next
            // call then throws; the catch treats that as minor, so the schema version is optional.
            metadata = root.getChild( ELE_METADATA, ns );

            // check for schemaversion
            Element schemaversion = metadata.getChild( ELE_SCHEMAVERSION, ns );
            m_scorm_version = schemaversion.getText();

            // "1.2" stays as it is, "2004 3rd Edition" becomes "2004", and text that matches
            // neither, such as "CAM 1.3", is kept unchanged.
            if(! m_scorm_version.equals( SCHEMA_12 ) && m_scorm_version.length() >= SCHEMA_2004.length()
                    && m_scorm_version.substring(0, SCHEMA_2004.length()).equals( SCHEMA_2004 )){
                m_scorm_version = SCHEMA_2004;
            }

        }
        catch ( Exception e ){
            logger.info("SCORM-to-Connect: Did not find schema version (minor)");
        }

        // check for <organizations> element
        if( null == root.getChild( ELE_ORGANIZATIONS, ns ) ) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find organizations element.");
            throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
        }

        // getChild returns the first match, so only the first organization is examined.
        Element organization = root.getChild( ELE_ORGANIZATIONS, ns ).getChild( ELE_ORGANIZATION, ns );
        if( null == organization ) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find organization element.");
            throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
        }

        // check for <item> identifierref
        List item = organization.getChildren( ELE_COURSE_ITEM, ns );
        // Only direct item children of the organization are read; nested items are never visited.
        if( item.isEmpty() ) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find item child.");
                throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
        }

        // Items before the first identifierref are skipped. Once one has been taken, any later
        // item, with or without the attribute, raises the multi-SCO error: items [none, R1] pass
        // with R1, but [R1, none] fail.
        for( Iterator itemIterator = item.iterator(); itemIterator.hasNext(); ){

            Element ele = (Element) itemIterator.next();
            String itemRefTemp = ele.getAttributeValue( ATTR_COURSE_ITEMREF );
            if( null == itemRefTemp && itemRef.equals( "" )) {
                continue;   // missing identifierref attribute
            }
            if (! itemRef.equals( "" ) ) {
                logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest.  Manifest contains multiple SCOs.");
                throw new StatusException.Invalid.Format( "scorm-manifest-multisco", 0 );
            }

            itemRef = itemRefTemp;

            try{
                // The title comes from the organization's title element, not the item's. If that
                // element is absent, getText throws; the finally only substitutes "" when the
                // field is null.
                Element scormTitle = organization.getChild( ELE_SCO_TITLE, ns  );
                m_scorm_title = scormTitle.getText();
            }
            finally{
                if(null == m_scorm_title) {
                    m_scorm_title = "";
                }
            }
        }

        if( itemRef.equals( "" )) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find identifierref reference.");
            throw new StatusException.Invalid.Format( "scorm-manifest-missing-identifierref", 0 );
        }

        // check for <resource> identifer and href
        Element resources = root.getChild( ELE_RESOURCES, ns  );
        if( null == resources ) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find resources element.");
            throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
        }

        List href = resources.getChildren( ELE_RESOURCE, ns );
        if( href.isEmpty() ) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find href reference.");
            throw new StatusException.Invalid.Format( "scorm-manifest", 0 );
        }

        String aScoIdentifier = "";
        m_scorm_launch_file = null;
        // Every resource is scanned, and the last one whose identifier equals the identifierref
        // supplies the launch file. Spaces are encoded, so "my page.html" becomes
        // "my%20page.html".
        for( Iterator resourceIterator = href.iterator(); resourceIterator.hasNext(); ){
            Element ele = (Element)resourceIterator.next();

            if( null == ele.getAttributeValue( ATTR_IDENTIFIER ) ) {
                continue;
            }

            aScoIdentifier = ele.getAttributeValue( ATTR_IDENTIFIER );

            if( aScoIdentifier.equals( itemRef ) ){ m_scorm_launch_file = ele.getAttributeValue( ATTR_HREF ).replaceAll(" ", "%20");  }
        }

        // m_scorm_launch_file is reset before the resource loop, so only a resource matching this
        // manifest's identifierref can pass this check.
        if(null == m_scorm_launch_file) {
            logger.warn("SCORM-to-Connect: Invalid XML file found while validating imsmanifest. Could not find SCORM launch file.");
            throw new StatusException.Invalid.Format( "scorm-manifest-missing-launchfile", 0 );
        }

        // Rejects launch paths that contain '+', start with a digit, or have a digit right after
        // the last '/': "3intro.html" and "sco/1.html" fail, while "sco/a1.html" passes.
        if(		(m_scorm_launch_file.indexOf( "+" ) > -1)
            ||	(Character.isDigit( m_scorm_launch_file.charAt( 0 ) ))
            ||	( (m_scorm_launch_file.indexOf( "/" ) > -1) && (Character.isDigit(m_scorm_launch_file.charAt(m_scorm_launch_file.lastIndexOf("/")+1) )) )) {
            logger.warn("SCORM-to-Connect: Found an invalid launch file (contained a + character or begins with a number): " + m_scorm_launch_file);
            throw new StatusException.Invalid.Format( "scorm-invalid-launchfile", 0 );
        }

        return "";
    }

    /**
     * Walks dir depth first and appends an asset file entry for each regular file, changing
     * breezePackageList in place and returning it. Entries are made relative to rootPath with
     * backslashes turned into slashes: rootPath C:\pkg and file C:\pkg\img\a.png give "img/a.png".
     */
    public static List buildListOfFiles ( File dir, List breezePackageList, String sourceFile, String rootPath ) {

        if ( dir.isDirectory()) {
            String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    buildListOfFiles( new File( dir, children[i]), breezePackageList, sourceFile, rootPath );
                }
        }
        else {
            // The source file is excluded by name alone, so a file with that name in any subfolder
            // is left out too. The root check only applies when rootPath itself names a file.
            if ( ( !( dir.getPath().equals( rootPath ))) // Don't include root directory
                &&( !( dir.getName().equals( sourceFile ))) // source document already included
            ) {

                String fileReference = dir.getPath().substring( (rootPath.length() + 1), dir.getPath().length() ).replaceAll("\\\\", "/"); // All '\'s should be '/'s
                breezePackageList.add( BreezePackage.createAssetFile( fileReference ));
            }
        }
        return breezePackageList;
    }

    /**
     * Builds a plain Exception carrying msg but does not throw it.
     */
    protected static Exception error(String msg) {
        return new Exception( msg );
    }

    /**
     * Escapes the five HTML-significant characters for the wrapper page: Tom & 'Jerry' becomes Tom
     * &amp; &#39;Jerry&#39;, and null yields an empty string.
     */
    private static String escapeHtml( String s ) {
        if ( s == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( s.length() );
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch ( c ) {
                case '&':  sb.append( "&amp;" );  break;
                case '<':  sb.append( "&lt;" );   break;
                case '>':  sb.append( "&gt;" );   break;
                case '"':  sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" );  break;
                default:   sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * These return what the most recent validateAndParseIMSManifest stored; both are null before
     * any run has set them.
     */
    public static String getTitle()      { return m_scorm_title  ; }
    public static String getLaunchFile() { return m_scorm_launch_file; }
    /**
     * Instance method reading the static version: "1.2", "2004", or the raw schemaversion text.
     */
    public String getSCORMVersion()      { return m_scorm_version; }
}
