/*
 * Parses a package manifest, checks its root element and version, and assigns the package an icon
 * based on the document element and the launch hrefs. It then rejects content types that are not
 * supported. Unless it runs in validate-only mode, it also builds database rows in m_assets,
 * copies each declared file into a per-asset directory and records each launch entry with its
 * width and height. All of this happens in the constructor; getIcon and getAssets read the results
 * afterwards. The static helpers re-read breeze-manifest.xml by name to pull out single values,
 * compare dotted version strings and build new manifest documents. The main method, registered as
 * a command, runs the same constructor in validate-only mode.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.chat.TranscriptManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Breeze package parser.
 */
public class BreezePackage {
    /**
     * Indexes into the four-slot array that convertVersionToArray builds: major, minor and dot are
     * numbers, and the char slot holds a letter suffix taken from the dot component.
     */
    private static final int VERSION_CHAR = 3;
    private static final int VERSION_DOT = 2;
    private static final int VERSION_MINOR = 1;
    private static final int VERSION_MAJOR = 0;
    private static final Logger logger = LogManager.getLogger(BreezePackage.class);

    /** package manifest file */
    public static final String PACKAGE_MANIFEST = "breeze-manifest.xml";

    /** document metadata file */
    public static final String DOCUMENT_METADATA_FILE = "document-metadata.xml";

    /** tracking metadata file */
    public static final String TRACKING_METADATA_FILE = "tracking-metadata.xml";

    /** collaboration SDK path */
    public static final String COLLABORATION_SDK_PATH = "html\\custompod\\";

    /** collaboration SDK main file */
    public static final String COLLABORATION_SDK_MAIN_FILE = "CollaborationSDK.js";

    /** collaboration SDK files */
    public static final String COLLABORATION_SDK_FILES[] = { COLLABORATION_SDK_MAIN_FILE, "ConnectDebugger.js",
            "DataExplorer.js", "DataExplorer.css" };

    /** attribute names */
    public static final String ATTR_MIN_CONNECT_VERSION = "minimumConnectServerVersion";

    /** attribute names */
    public static final String ATTR_TYPE = "type";

    /** methods of uploading content */
    public static final String TYPE_VIEW = "document-view", TYPE_SCORM = "scorm";
    /**
     * Element and attribute names as they appear in the manifest XML; the parser looks each one up
     * in the root element's namespace.
     */
    public static final String ELE_ASSETS = "assets";
    public static final String ELE_ASSET = "asset";
    public static final String ATTR_HREF = "href";
    public static final String ELE_FILE = "file";
    public static final String ATTR_HREF_HTML5 = "href-html5";
    public static final String ATTR_HREF_SWF = "href-swf";
    public static final String ATTR_PARAMETERS = "parameters";

    /** root element */
    private static final String ELE_MANIFEST = "breeze-manifest", ATTR_VERSION = "version", VERSION_NUM = "1.0";
    private static final String ATTR_GENERATOR = "generator";

    /**
     * Compared with a lowercased generator string in isLaunchAICC, so it must stay lowercase.
     */
    private static final String TYPE_CAPTIVATE = "adobe captivate";

    /** document element */
    public static final String ELE_DOCUMENT = "document";
    public static final String ATTR_ICON = "icon";
    private static final String ATTR_DURATION = "duration", ATTR_S_COUNT = "section-count";

    /** asset element */
    private static final String ATTR_LOCATION = "location", LOCATION_FILE = "file";
    protected static final String TYPE_SOURCE = "document-source", TYPE_DOCUMENT_META = "document-metadata",
            TYPE_TRACKING_META = "tracking-metadata";
    protected static final String ATTR_FILE_TYPE = "file-type";
    protected static final String TYPE_TRANSCRIPT_FILE = "transcript-file";
    private static final String ELE_ENTRY = "entry";
    private static final String ATTR_WIDTH = "width", ATTR_HEIGHT = "height";

    /** package icon */
    private String m_icon;

    /** package type */
    private String m_type;

    /** package html5 href */
    private String hrefHtml5;

    /** package swf href */
    private String hrefSwf;

    /** generated package assets */
    private List m_assets;

    /** launch parameters */
    private String launchParameters = "";

    // MINIMUM CONNECT SERVER VERSION FOR POD
    private String customPod_minVersion;

    /**
     * Parses the manifest file and treats its parent directory as the package directory, so every
     * relative href resolves next to the manifest.
     */
    public BreezePackage(Context ctx, Id sco, File manifestFile, Asset inputAsset, long version, String assetsPath,
            String commonPath) throws Exception {
        this(ctx, sco, manifestFile.getParentFile(), SAXParserFactory.getSAXBuilder().build(manifestFile), inputAsset,
                version, assetsPath, commonPath);
    }

    /**
     * Validate-only mode is chosen implicitly: ctx, sco, inputAsset and assetsPath are all null
     * and version is 0, as main passes them. In that mode the manifest and files are still
     * checked, but no rows are created and nothing is copied.
     */
    public BreezePackage(Context ctx, Id sco, File packageDir, Document manifestDoc, Asset inputAsset, long version,
            String assetsPath, String commonPath) throws Exception {
        boolean validateOnly = (ctx == null && sco == null && inputAsset == null && version == 0 && assetsPath == null);
        // commonDir is used only to resolve entry hrefs that carry the "server:" prefix, in
        // validateFile.
        File commonDir = null == commonPath ? null : new File(commonPath);
        Element root = manifestDoc.getRootElement();
        Namespace ns = root.getNamespace();

        // Only the exact root name and version "1.0" are accepted; any other value aborts before
        // assets are looked at.
        if (!ELE_MANIFEST.equals(root.getName()))
            throw error("Invalid root element: " + root.getName());
        if (!VERSION_NUM.equals(root.getAttributeValue(ATTR_VERSION)))
            throw error("Invalid version number: " + root.getAttributeValue(ATTR_VERSION));

        /*
         * Parse the package: - validate required elements - validate file declarations - collect the package assets
         */
        m_assets = new LinkedList();
        // The document element is optional; without it the package is treated as plain content and
        // the duration and section rows are not created.
        Element ele = root.getChild(ELE_DOCUMENT, ns);

        // capture the icon value from the package
        if (null != ele) {
            m_type = ele.getAttributeValue(ATTR_TYPE);
            m_icon = ele.getAttributeValue(ATTR_ICON);

            // store the hrefs from breeze-manifest
            try {
                // These values are re-read from breeze-manifest.xml inside packageDir, not from
                // manifestDoc. Any failure is swallowed and leaves the field null. For href
                // attributes, getBreezeAttribute returns the value from the last entry of the
                // first asset, or null when that entry has no such attribute.
                this.hrefHtml5 = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_HREF_HTML5);
                hrefSwf = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_HREF_SWF);
            } catch (Exception e) {
            }

            try {
                // Can replace the initial "" with null when the first asset's entries have no
                // parameters attribute; the Captivate check below depends on that null.
                launchParameters = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_PARAMETERS);
            } catch (Exception e) {
            }

            // block captivate from already being published out as SWF only
            if (Sco.ICON_CAPTIVATE.equals(m_icon) && launchParameters == null)
                throw new StatusException.NotSupportedCaptivateSwf();
            // A slide presentation is reclassified by its hrefs. With both href-html5 and href-swf
            // non-empty it becomes producer hybrid; otherwise a SWF launch entry makes it
            // producer, and anything else makes it producer HTML.
            if ((Sco.ICON_PRESENTATION.equals(m_icon) || Sco.ICON_PRESENTATION_HYBRID.equals(m_icon) || Sco.ICON_PRODUCER_HYBRID.equals(m_icon))
                    && "slide-presentation".equals(ele.getAttributeValue(ATTR_TYPE))) {

                // if HTML5 and SWF are supplied
                if (this.hrefHtml5 != null && !this.hrefHtml5.equals("") && hrefSwf != null && !hrefSwf.equals("")) {
                    // HYBRID!
                    m_icon = Sco.ICON_PRODUCER_HYBRID;
                } else if (isLaunchSWF(packageDir, PACKAGE_MANIFEST)) {
                    // PRODUCER!
                    m_icon = Sco.ICON_PRODUCER;

                } else {
                    // HTML5 ONLY
                    m_icon = Sco.ICON_PRODUCER_HTML;
                }

                // block unsupported presenter versions
                if (m_icon == Sco.ICON_PRODUCER_HYBRID || m_icon == Sco.ICON_PRODUCER || m_icon == Sco.ICON_PRODUCER_HTML) {
                    // Each branch above assigns one of the three producer constants, so every
                    // reclassified presentation reaches this check. ContentPatcher inspects the
                    // package directory to decide whether the presenter version is accepted.
                    ContentPatcher cp = new ContentPatcher(packageDir);
                    // throw an exception if the presenter version is not supported
                    if (!cp.isSupportedVersion()) {
                        throw new StatusException.NotSupportedPresenterVersion();
                    }
                }

            } else if (m_type != null && (m_type.equals(Sco.TYPE_CUSTOM_POD) || m_type.equals(Sco.TYPE_POD))) {
                // A pod that already has a known icon keeps it. Otherwise the hrefs decide: both
                // present gives pod hybrid, only HTML5 gives pod HTML, and only SWF gives pod SWF.
                // With neither, the pod falls back to the content icon below.
                if (m_icon == null || !Sco.ENUM_ICON.contains(m_icon)) {
                    if ((this.hrefHtml5 != null && !this.hrefHtml5.equals("")) || (hrefSwf != null && !hrefSwf.equals(""))) {
                        if (this.hrefHtml5 != null && !this.hrefHtml5.equals("")) {
                            if (hrefSwf != null && !hrefSwf.equals("")) {
                                m_icon = Sco.ICON_POD_HYBRID;
                            } else {
                                m_icon = Sco.ICON_POD_HTML;
                            }
                        } else {
                            m_icon = Sco.ICON_POD_SWF;
                        }

                        // Only pods that can run as HTML5 must declare minimumConnectServerVersion
                        // on the document element; a missing attribute aborts the upload.
                        if (m_icon.equals(Sco.ICON_POD_HTML) || m_icon.equals(Sco.ICON_POD_HYBRID)) {
                            customPod_minVersion = ele.getAttributeValue(ATTR_MIN_CONNECT_VERSION);
                            if (customPod_minVersion == null) {
                                logger.error(ctx.getMessage("custom-pod-manifest-missing-minimum-connect-version"));
                                throw new StatusException.Invalid.Missing("custom-pod-manifest-missing-minimum-connect-version", 0);
                            }
                            // does needed version match?
                            boolean isValid = validateCustomPodVersionFromManifest(ctx, customPod_minVersion, ConfigProperty.version);
                            // Compares the pod's minimum version with the running server's
                            // ConfigProperty.version. For example, a pod needing "9.6" on a
                            // "9.5.1" server is rejected, because the minor part 5 is less than 6.
                            if (!isValid) {
                                String errorManifestCustomPod = TextUtil.replace(
                                        ctx.getMessage("custom-pod-requires-minimum-connect-version"), "{1}", customPod_minVersion);
                                logger.error(errorManifestCustomPod);
                                throw new StatusException.Invalid.Format(errorManifestCustomPod, 0);
                            }
                        }
                    } else {
                        // sco is null in validate-only mode, so the log prints null in place of
                        // the database id.
                        logger.info("BreezePackage: " + (null != sco ? sco.getDatabaseId() : null) + " has unknown icon type " + m_icon);
                        m_icon = Sco.ICON_CONTENT;
                    }
                }
            } else if (!Sco.ENUM_ICON.contains(m_icon)) {
                // Any icon outside Sco.ENUM_ICON, on a non-pod package that is not a slide
                // presentation, is replaced with the generic content icon.
                logger.info("BreezePackage: " + (null != sco ? sco.getDatabaseId() : null) + " has unknown icon type " + m_icon);
                m_icon = Sco.ICON_CONTENT;
            } else {

                // detect hybrid or html5-only captivate content
                if (Sco.ICON_CAPTIVATE.equals(m_icon) || Sco.ICON_CAPTIVATE_HYBRID.equals(m_icon)) {
                    // Captivate content with both hrefs becomes hybrid; with a non-SWF launch
                    // entry it becomes HTML5. Otherwise it keeps ICON_CAPTIVATE, which
                    // blockSwfOnlyContentFromUpload then rejects.
                    if (this.hrefHtml5 != null && !this.hrefHtml5.equals("") && hrefSwf != null && !hrefSwf.equals("")) {
                        m_icon = Sco.ICON_CAPTIVATE_HYBRID;
                    } else if (!isLaunchSWF(packageDir, PACKAGE_MANIFEST)) {
                        m_icon = Sco.ICON_CAPTIVATE_HTML5;
                    }
                }

            }

            // reject swf-only content
            blockSwfOnlyContentFromUpload();

            // Example: duration="90" becomes "90000.0", because the value goes through a double. A
            // non-numeric value is logged and stored as null.
            String duration = ele.getAttributeValue(ATTR_DURATION);
            if (duration != null) {
                try {
                    // convert the duration from seconds to milliseconds
                    double dDuration = Double.parseDouble(duration) * 1000;
                    duration = Double.toString(dDuration);
                } catch (NumberFormatException e) {
                    logger.info("invalid value for" + ATTR_DURATION);
                    duration = null;
                }
            }
            // The section count is stored exactly as written, without any parsing or checking.
            String sCount = ele.getAttributeValue(ATTR_S_COUNT);

            // These three rows come before any asset rows in m_assets. The SCO tag row always gets
            // an empty value, which clears whatever tag the SCO had.
            if (!validateOnly) {
                AclField aclDuration = new AclField(sco, FieldName.AF_DURATION);
                aclDuration.set(AclField.VALUE, duration);
                m_assets.add(aclDuration);

                AclField aclSections = new AclField(sco, FieldName.AF_SECTION_COUNT);
                aclSections.set(AclField.VALUE, sCount);
                m_assets.add(aclSections);

                // the SCO tag is cleared
                AclField aclScoTag = new AclField(sco, FieldName.AF_SCO_TAG);
                aclScoTag.set(AclField.VALUE, "");
                m_assets.add(aclScoTag);

            }
        } else {
            // assume content package
            m_icon = Sco.ICON_CONTENT;
        }

        // An assets element holding at least one asset child is mandatory, even when the document
        // element is absent.
        if (null == root.getChild(ELE_ASSETS, ns))
            throw missingElement(ELE_ASSETS);
        List assets = root.getChild(ELE_ASSETS, ns).getChildren(ELE_ASSET, ns);
        if (assets.isEmpty())
            throw missingElement(ELE_ASSET);

        // outputAsset is handed to TrackingMetadata, so tracking metadata listed before the output
        // asset sees null. metadataAsset makes document and tracking metadata share a single meta
        // asset.
        Asset outputAsset = null;
        Asset metadataAsset = null;

        // assets loop
        String aType, aLoc;
        Element e;
        for (Iterator assetIter = assets.iterator(); assetIter.hasNext();) {
            ele = (Element) assetIter.next();
            aType = ele.getAttributeValue(ATTR_TYPE);
            // type may be omitted only when the package has exactly one asset; that asset then
            // defaults to document-view.
            if (null == aType) {
                if (assets.size() != 1) // type is optional
                    throw missingAttribute(ELE_ASSET, ATTR_TYPE);
                aType = TYPE_VIEW;
            }

            String assetType = null;
            File assetDir = null;
            Asset asset = null;
            // scorm and document-view both produce an output asset, and both metadata kinds
            // produce a meta asset; any other type aborts.
            if (TYPE_SCORM.equals(aType))
                assetType = ScoAsset.TYPE_OUTPUT;
            else if (TYPE_VIEW.equals(aType))
                assetType = ScoAsset.TYPE_OUTPUT;
            else if (TYPE_SOURCE.equals(aType))
                assetType = ScoAsset.TYPE_SOURCE;
            else if (TYPE_DOCUMENT_META.equals(aType) || TYPE_TRACKING_META.equals(aType))
                assetType = ScoAsset.TYPE_META;
            else
                throw invalidValue(ELE_ASSET, ATTR_TYPE, aType);

            // location is optional, but if present it must be "file".
            aLoc = ele.getAttributeValue(ATTR_LOCATION);
            if (null != aLoc && !LOCATION_FILE.equals(aLoc)) {
                throw invalidValue(ELE_ASSET, ATTR_LOCATION, aLoc);
            }

            // The second metadata asset reuses the first one's asset and directory instead of
            // creating new rows.
            if (!validateOnly && null != assetType) {
                if (ScoAsset.TYPE_META == assetType && null != metadataAsset) {
                    asset = metadataAsset;
                } else {
                    asset = addAsset(ctx, sco, assetType, inputAsset, version);
                    if (ScoAsset.TYPE_META == assetType)
                        metadataAsset = asset;
                    else if (ScoAsset.TYPE_OUTPUT == assetType)
                        outputAsset = asset;
                }

                // assetsPath and the asset's physical path are joined as plain strings with no
                // separator added, then the directory is created.
                assetDir = new File(assetsPath + asset.getString(Asset.PHYSICAL_PATH));
                assetDir.mkdirs();
            } else {
                asset = null;
                assetDir = null;
            }

            // files loop: copy files
            if (ele.getChildren(ELE_FILE, ns).isEmpty())
                throw missingElement(ELE_FILE);

            // Set when an HTML5 or hybrid pod lists a file named breeze-manifest.xml, compared
            // without regard to case; the step after the loop reads it.
            Boolean isManifestCopied = false;

            // Each file is handled inside its own try, so for a source asset one missing file does
            // not stop the files after it.
            for (Iterator i = ele.getChildren(ELE_FILE, ns).iterator(); i.hasNext();) {
                try {
                    e = (Element) i.next();
                    String href = e.getAttributeValue(ATTR_HREF);
                    // Throws FileNotFoundException when the href does not exist in the package;
                    // that is the only error the catch below treats differently.
                    validateFile(packageDir, null, href, ELE_FILE);
                    // Only the last name component is kept, e.g. "js/CollaborationSDK.js" gives
                    // "CollaborationSDK.js", for matching against the SDK list.
                    String sourceFile = new File(href).getName().toString();
                    File sourceDir = packageDir;
                    if (null != assetDir) {
                        if (m_icon.equals(Sco.ICON_POD_HTML) || m_icon.equals(Sco.ICON_POD_HYBRID)) {

                            // For HTML5 and hybrid pods, a file whose name matches an SDK file is
                            // taken from the server's web common path, not from the package.
                            if (Arrays.asList(COLLABORATION_SDK_FILES).contains(sourceFile)) {
                                sourceDir = new File(ConfigProperty.webCommonPath + COLLABORATION_SDK_PATH);
                            }

                            if (sourceFile.toLowerCase().equals(PACKAGE_MANIFEST.toLowerCase())) {
                                isManifestCopied = true;
                            }
                        }

                        // Metadata is copied under a fixed file name whatever its href is, so
                        // later readers find it at a known place.
                        if (TYPE_DOCUMENT_META.equals(aType) || TYPE_TRACKING_META.equals(aType)) {
                            String meta = TYPE_DOCUMENT_META.equals(aType) ? DOCUMENT_METADATA_FILE : TRACKING_METADATA_FILE;
                            File from = new File(packageDir, href);
                            File to = new File(assetDir, meta);
                            ShellUtil.copyFile(from.getPath(), to);
                        } else {
                            // The server SDK file is placed in the directory that the href's
                            // folder maps to inside assetDir, which keeps the package's relative
                            // layout.
                            if ((m_icon.equals(Sco.ICON_POD_HTML) || m_icon.equals(Sco.ICON_POD_HYBRID)) && Arrays.asList(COLLABORATION_SDK_FILES).contains(sourceFile)) {
                                File from = new File(sourceDir, sourceFile);
                                File to = new File(assetDir, href);
                                if (from.isFile()) {
                                    to.getParentFile().mkdirs();
                                    ShellUtil.copyFile(from.getPath(), to.getParentFile());
                                } else {
                                    to.mkdirs();
                                    ShellUtil.copyFiles(from, to, null);
                                }
                            } else {
                                // Every other file keeps its relative href below assetDir; a
                                // trailing "*" in the href copies a whole directory.
                                copyFile(packageDir, assetDir, href);
                            }

                            // Runs on the copied file inside assetDir, so the package's own copy
                            // is left untouched.
                            if (TYPE_TRANSCRIPT_FILE.equals(e.getAttributeValue(ATTR_FILE_TYPE)))
                                TranscriptManager.closeTranscriptFile(new File(assetDir, href));
                        }
                    }

                    if (TYPE_TRACKING_META.equals(aType)) {
                        // In validate-only mode assetDir is null, so the package's own file is read.
                        File trackingFile = null != assetDir ? new File(assetDir, TRACKING_METADATA_FILE) : new File(packageDir, href);
                        // Built in validate-only mode too, so the tracking file is parsed and
                        // checked even when no rows are kept.
                        TrackingMetadata trackingMeta = new TrackingMetadata(ctx, sco, trackingFile, outputAsset);
                        if (!validateOnly) {
                            m_assets.addAll(trackingMeta.getAssets());
                        }
                    } else if (TYPE_SOURCE.equals(aType) && null == ele.getChild(ELE_ENTRY, ns) && !validateOnly) {
                        // no entry element: use the launch hrefs from the breeze manifest
                        BuildInput.createAssetEntry(m_assets, asset, href, 0, 0, this.hrefHtml5, hrefSwf, launchParameters);
                    }
                } catch (FileNotFoundException ex) {
                    // remove invalid source entries
                    if (!TYPE_SOURCE.equals(aType)) {
                        // A missing file aborts the whole package for every asset type except
                        // document-source.
                        throw ex;
                    }
                    // A bad source file removes the source asset's rows and tries to delete its
                    // directory. File.delete removes a directory only when it is empty.
                    logger.warn("Invalid <" + TYPE_SOURCE + "> element entry: " + ex.getMessage());
                    cleanupSourceAssets(asset, assetDir);
                }
            }

            // Hybrid pods always get the manifest copied, even when it was already listed.
            // HTML5-only pods get it only if it was not copied in the loop. With a null assetDir
            // no copy is made.
            if (null != assetDir && ((!isManifestCopied && m_icon.equals(Sco.ICON_POD_HTML)) || m_icon.equals(Sco.ICON_POD_HYBRID))) {
                // Copies the package's own manifest to the root of assetDir.
                copyFile(packageDir, assetDir, PACKAGE_MANIFEST);
            }

            // Entries are read after the files are copied, but validateFile checks them against
            // the package directory or the common directory, not against assetDir.
            for (Iterator i = ele.getChildren(ELE_ENTRY, ns).iterator(); i.hasNext();) {
                e = (Element) i.next();
                String href = e.getAttributeValue(ATTR_HREF);
                // Returns the href with "server:" removed when it resolved against commonDir.
                // Otherwise the href comes back unchanged, including any trailing "*".
                href = validateFile(packageDir, commonDir, href, ELE_ENTRY);
                String hrefHtml5 = null;
                try {
                    // The entry's own HTML5 href is used only if it exists in the package; a
                    // missing, empty or invalid value falls back to null.
                    hrefHtml5 = e.getAttributeValue(ATTR_HREF_HTML5);
                    validateFile(packageDir, null, hrefHtml5, ELE_FILE);
                } catch (Exception html5Missing) {
                    hrefHtml5 = null;
                }

                try {
                    // Re-read once per entry. A failure keeps the previous value, which can still
                    // be null from the earlier read.
                    launchParameters = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_PARAMETERS);
                } catch (Exception ignore) {
                }

                // -1 is the fallback passed to TextUtil.parseInt, and the checks below treat -1 as
                // "not given".
                long w = TextUtil.parseInt(e.getAttributeValue(ATTR_WIDTH), -1), h = TextUtil.parseInt(
                        e.getAttributeValue(ATTR_HEIGHT), -1);

                // no size given: read it from the swf
                if (w == -1 && h == -1) {
                    // Example: "slides/Main.SWF" gives ext "swf". An href with no dot, or with its
                    // only dot at index 0, leaves ext null.
                    String ext = null;
                    int dotIndex = href.lastIndexOf(".");
                    if (dotIndex > 0) {
                        ext = href.toLowerCase().substring(dotIndex + 1);
                    }

                    String fileType = (String) BuildInput.FILE_TYPES.get(ext);
                    String sizeHref = href;

                    // When the entry is not a SWF, the manifest-wide href-swf is tried for sizing.
                    // If that fails, for example because hrefSwf is null, the entry's own type is
                    // kept.
                    if (!fileType.equals("swf")) {
                        try {
                            dotIndex = hrefSwf.lastIndexOf(".");
                            if (dotIndex > 0) {
                                ext = hrefSwf.toLowerCase().substring(dotIndex + 1);
                            }
                            fileType = (String) BuildInput.FILE_TYPES.get(ext);
                            sizeHref = hrefSwf;
                        } catch (Exception ignore) {
                        }
                    }

                    // 800x600 is kept whenever swfinfo prints nothing or prints no width or
                    // height.
                    if (fileType.equals("swf")) {
                        w = 800;
                        h = 600;
                        long size = 0L;

                        String filePath = (new File(packageDir, sizeHref)).getPath();
                        // Runs the swfinfo tool from the configured bin path and captures its
                        // output as text.
                        String info = ShellUtil.shellBacktick(new String[] { ConfigProperty.binPath + "swfinfo",
                                filePath });

                        if (info == null) {
                            logger.error("no data from " + packageDir + " " + href);
                        } else {
                            // The output is split on whitespace into name=value tokens. For
                            // example, "content.width=640.4 content.height=480" gives w=640 and
                            // h=480 after rounding.
                            String[] infoArray = new String(info).split("\\s+");

                            for (int fp = 0; fp < infoArray.length; fp++) {
                                String[] nv = infoArray[fp].split("=");

                                if (nv[0].equals("content.width")) {
                                    w = Math.round(Double.parseDouble(nv[1]));
                                } else if (nv[0].equals("content.height")) {
                                    h = Math.round(Double.parseDouble(nv[1]));
                                } else if (nv[0].equals("content.size")) {
                                    size = Math.round(Double.parseDouble(nv[1]));
                                }
                            }
                        }
                    }
                } else if ((w == -1 || h == -1)
                        && (Sco.ICON_PRESENTATION.equals(m_icon) || Sco.ICON_PRESENTATION_HYBRID.equals(m_icon)
                        || Sco.ICON_PRODUCER_HYBRID.equals(m_icon) || Sco.ICON_PRODUCER.equals(m_icon)
                        || Sco.ICON_PRODUCER_HTML.equals(m_icon))) {
                    // for presentations, parse the missing size from the raw attribute value
                    if (w == -1)
                        w = Math.round(Double.parseDouble(e.getAttributeValue(ATTR_WIDTH)));
                    // Only a dimension still at -1 is parsed again from its raw attribute, so a
                    // non-numeric value here throws NumberFormatException.
                    if (h == -1)
                        h = Math.round(Double.parseDouble(e.getAttributeValue(ATTR_HEIGHT)));
                }

                // Each entry row gets its own size and HTML5 href, but the SWF href read from the
                // manifest for the whole package.
                if (!validateOnly) {
                    BuildInput.createAssetEntry(m_assets, asset, href, w, h, hrefHtml5, hrefSwf, launchParameters);
                }
            }
        }
    }

    /**
     * rejects swf-only captivate and presenter content based on m_icon
     */
    private void blockSwfOnlyContentFromUpload() throws StatusException {
        logger.info("blocking swf only content from upload based  on icon " + m_icon);

        // Reaching here with ICON_CAPTIVATE means no hybrid or HTML5 form was detected, so the
        // content only runs as SWF.
        if (Sco.ICON_CAPTIVATE.equals(m_icon)) {
            throw new StatusException.NotSupportedSwfOnlyCaptivate();
        }

        // ICON_PRODUCER is assigned above only when the launch entry is a SWF and the two hrefs
        // are not both present.
        if (Sco.ICON_PRODUCER.equals(m_icon)) {
            throw new StatusException.NotSupportedSwfOnlyPresenter();
        }
    }

    /**
     * Both helpers append rows to m_assets: the asset row first, then the row linking the SCO to
     * it, so their order in the list follows the calls.
     */
    private Asset addAsset(Context ctx, Id sco, String assetType, Asset inputAsset, long version) throws Exception {
        Asset asset = BuildInput.createAsset(ctx, m_assets, sco, assetType, version);

        BuildInput.createScoAsset(m_assets, sco, assetType, asset, version);
        return asset;
    }

    private String cleanWildcards(String path) throws Exception {
        if (path.endsWith("*"))
            path = path.substring(0, path.length() - 1);
        if (path.indexOf("*") >= 0 || path.indexOf("?") >= 0)
            throw error("cleanWildcards '" + path + "': unsupported wildcards");
        return path;
    }

    /**
     * Removes only the Asset and ScoAsset rows whose asset-id matches the failed source asset;
     * rows of other classes stay in the list.
     */
    private void cleanupSourceAssets(Asset sourceAsset, File sourceAssetDir) throws Exception {
        // fail safe. remove the invalid mappings
        for (Iterator iter = m_assets.iterator(); iter.hasNext();) {
            Row r = (Row) iter.next();
            if ((r instanceof Asset || r instanceof ScoAsset)
                    && sourceAsset.getString("asset-id").equals(r.getString("asset-id"))) {
                iter.remove();
            }
        }
        if (sourceAssetDir != null)
            sourceAssetDir.delete();
    }

    /**
     * Example: with package base "/pkg", "../etc/x" resolves outside the base and aborts. The
     * separator added to the prefix stops "/pkg2/a" from passing as a path inside "/pkg".
     */
    private String validateFile(File packageBase, File serverBase, String path, String element) throws Exception {
        if (null == path || path.length() == 0)
            throw error("element <" + element + "> empty filename");

        File base = packageBase;
        String fPath = path;
        File f;

        // The "server:" prefix is honoured only when a server base is given; its 7 characters are
        // removed and wildcards are not cleaned on that path.
        if (null != serverBase && path.startsWith("server:")) {

            base = serverBase;
            fPath = fPath.substring(7);
            f = new File(base, fPath);

        } else {

            f = new File(base, cleanWildcards(fPath));
        }

        // Existence is checked before the canonical paths are compared, so a missing file always
        // reports FileNotFoundException rather than an invalid path.
        if (!f.exists())
            throw new FileNotFoundException("element <" + element + "> file does not exist: '" + path + "'");
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (filePath.equals(basePath) || filePath.startsWith(basePrefix))
            return fPath;
        throw error("element <" + element + "> invalid path: '" + path + "'");
    }

    /**
     * A single file is copied into the destination's parent directory, so it keeps its name. Any
     * other path, including a directory left by a stripped "*", goes through copyFiles into a
     * destination directory created first.
     */
    private void copyFile(File srcDir, File destDir, String path) throws Exception {
        path = cleanWildcards(path);

        File src = new File(srcDir, path);
        File dest = new File(destDir, path);
        if (src.isFile()) {
            dest.getParentFile().mkdirs();
            ShellUtil.copyFile(src, dest.getParentFile());
        } else {
            dest.mkdirs();
            ShellUtil.copyFiles(src, dest, null);
        }
    }

    /**
     * These factories only build the exception; every caller throws it.
     */
    protected static Exception missingElement(String ele) {
        return new Exception("missing required element <" + ele + ">");
    }

    protected static Exception missingAttribute(String ele, String attr) {
        return new Exception("missing required attribute <" + ele + "/@" + attr + ">");
    }

    protected static Exception invalidValue(String ele, String attr, String val) {
        return new Exception("<" + ele + "/@" + attr + "> : invalid or unsupported value " + "'" + val + "'");
    }

    protected static Exception error(String msg) {
        return new Exception(msg);
    }

    /**
     * Returns the icon after reclassification; it is null only on an instance made with the
     * no-argument constructor.
     */
    public String getIcon() {
        return m_icon;
    }

    /**
     * Returns the live list, so a caller's changes show up in this object.
     */
    public List getAssets() {
        return m_assets;
    }

    /**
     * Custom pod checks
     */
    protected static int[] convertVersionToArray(String version) {
        // Example: "9.5.2b" gives [9, 5, 2, 'b'] and "10.1" gives [10, 1, 0, 0]; missing parts
        // become 0.
        String[] versionStringArray = version.split("\\.");

        int[] versionArray = new int[4];
        // capture the dot position version
        versionArray[VERSION_MAJOR] = getIntVersion(versionStringArray.length > 0 ? versionStringArray[VERSION_MAJOR] : "");
        versionArray[VERSION_MINOR] = getIntVersion(versionStringArray.length > 1 ? versionStringArray[VERSION_MINOR] : "");
        versionArray[VERSION_DOT] = getIntVersion(versionStringArray.length > 2 ? versionStringArray[VERSION_DOT] : "");
        // capture the character position version - if exists
        versionArray[VERSION_CHAR] = getCharVersion(versionStringArray.length > 2 ? versionStringArray[VERSION_DOT] : "");

        return versionArray;
    }

    /**
     * Letters are stripped first, so "2b" gives 2. Other characters such as "-" reach
     * Integer.parseInt and make it throw NumberFormatException.
     */
    protected static int getIntVersion(String input) {
        if (input == null) {
            return 0;
        }
        String sanitized = input.replaceAll("[A-Za-z]", "");

        if (StringUtils.isBlank(sanitized)) {
            return 0;
        }
        return Integer.parseInt(sanitized.trim());
    }

    /**
     * Digits are stripped and the first remaining character, lowercased, is returned as its char
     * value; "2B" gives 'b' and "2" gives 0.
     */
    protected static int getCharVersion(String input) {
        if (input == null) {
            return 0;
        }
        String sanitized = input.replaceAll("[0-9]", "");

        if (StringUtils.isBlank(sanitized)) {
            return 0;
        }
        return sanitized.toLowerCase().charAt(0);
    }

    /**
     * Compares position by position and stops at the first difference, returning true when every
     * slot is equal. Example: server [9,5,0,0] against pod [9,4,7,0] is true at the minor slot.
     */
    protected static boolean checkVersionsCompatibility(int[] connectServerVersionArray, int[] customPodVersionArray) {
        if (connectServerVersionArray == null || connectServerVersionArray.length != 4 || customPodVersionArray == null
                || customPodVersionArray.length != 4)
            throw new IllegalArgumentException("Server version and custom pod version must have length of 4. server: "
                    + connectServerVersionArray + " custom pod: " + customPodVersionArray);

        for (int i = 0; i < connectServerVersionArray.length; i++) {
            if (connectServerVersionArray[i] > customPodVersionArray[i]) {
                return true;
            } else if (connectServerVersionArray[i] < customPodVersionArray[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * When either string has no dot, no comparison is made and the pod is accepted. Parse errors
     * in convertVersionToArray happen outside the try and reach the caller.
     */
    public static boolean validateCustomPodVersionFromManifest(Context ctx, String podVersion, String serverVersion) {
        logger.info("Comparing versions from CPS and Custom Pod. CPS:" + serverVersion + ", Custom Pod: " + podVersion);
        if (podVersion.contains(".") && serverVersion.contains(".")) {
            int[] connectServerVersionArray = convertVersionToArray(serverVersion);
            int[] customPodVersionArray = convertVersionToArray(podVersion);
            try {
                return checkVersionsCompatibility(connectServerVersionArray, customPodVersionArray);
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the package launches a SWF file. Returns false only when the launch entry is known and does not
     * end in "swf".
     * 
     * @param manifestFolder
     * @param manifestFile
     */
    public static boolean isLaunchSWF(File manifestFolder, String manifestFile) throws Exception {
        // Looks at the href of the first entry of the first asset that has entries. "index.html"
        // gives false, while "main.swf", "ab" and "" give true.
        String launchFile = getBreezeAttribute(manifestFolder, manifestFile, "entry");
        if (null != launchFile) {
            if (launchFile.length() > 3 && !launchFile.substring(launchFile.length() - 3).toLowerCase().equals("swf")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the package is an AICC package. A package with a non-SWF launch file is AICC if it was generated
     * by Captivate version 7 or later (or a version containing "_"); a package launching a SWF counts as AICC.
     * 
     * @param manifestFolder
     * @param manifestFile
     */
    public static boolean isLaunchAICC(File manifestFolder, String manifestFile) throws Exception {
        // The version is whatever follows "adobe captivate" and one more character. "Adobe
        // Captivate 8" gives true, "Adobe Captivate 6" gives false, and a non-Captivate or missing
        // generator gives false.
        String launchFile = getBreezeAttribute(manifestFolder, manifestFile, "entry");
        if (null != launchFile) {
            if (launchFile.length() > 3 && !launchFile.substring(launchFile.length() - 3).toLowerCase().equals("swf")) {
                // is the generator captivate
                String generator = getBreezeAttribute(manifestFolder, manifestFile, "generator");

                if (null != generator) {
                    if (generator.toLowerCase().contains(TYPE_CAPTIVATE)) {
                        String generatorVersion = generator.substring(TYPE_CAPTIVATE.length() + 1, generator.length());
                        if (null != generatorVersion && generatorVersion.toLowerCase().contains("_")) {
                            return true;
                        }
                        try {
                            int generatorNumber = Integer.parseInt(generatorVersion);
                            if (generatorNumber <= 6) {
                                return false;
                            }
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a value from the breeze manifest.
     * 
     * @param manifestFolder
     * @param manifestFile
     * @param elementType
     */
    public static String getBreezeAttribute(File manifestFolder, String manifestFile, String elementType) throws Exception {
        // Parses the manifest again on each call, and parse errors reach the caller. Metadata
        // names return the first file href of the matching asset type. Other attribute names are
        // answered by the first asset's last entry, or null if it lacks the attribute. Any error
        // inside the try, or a value not found, yields "".
        File breezeManifest = new File(manifestFolder, manifestFile);
        Document manifestDoc = SAXParserFactory.getSAXBuilder().build(breezeManifest);
        Element root = manifestDoc.getRootElement();
        Namespace ns = root.getNamespace();

        try {
            if (elementType.equals(ATTR_GENERATOR)) {
                return root.getAttributeValue(ATTR_GENERATOR);
            }

            // The assets lookup runs before the icon check, so a manifest without assets answers
            // an icon request with "".
            Element ele = root.getChild(ELE_DOCUMENT, ns);
            List assets = root.getChild(ELE_ASSETS, ns).getChildren(ELE_ASSET, ns);

            if (elementType.equals(ATTR_ICON)) {
                return ele.getAttributeValue(ATTR_ICON);
            }

            for (Iterator a = assets.iterator(); a.hasNext();) {
                ele = (Element) a.next();
                String aType = ele.getAttributeValue(ATTR_TYPE);

                if (elementType.equals(TYPE_TRACKING_META) || elementType.equals(TYPE_DOCUMENT_META)) {
                    for (Iterator i = ele.getChildren(ELE_FILE, ns).iterator(); i.hasNext();) {
                        Element e = (Element) i.next();
                        String href = e.getAttributeValue(ATTR_HREF);

                        if (TYPE_TRACKING_META.equals(aType) && elementType.equals(TYPE_TRACKING_META)) {
                            return href;
                        } else if (TYPE_DOCUMENT_META.equals(aType) && elementType.equals(TYPE_DOCUMENT_META)) {
                            return href;
                        }
                    }
                } else if (!elementType.equals(ELE_ENTRY)) {
                    String attrResult = null;

                    for (Iterator i = ele.getChildren(ELE_ENTRY, ns).iterator(); i.hasNext();) {
                        Element e = (Element) i.next();

                        try {
                            attrResult = e.getAttributeValue(elementType);
                        } catch (Exception ignore) {
                        }
                    }

                    return attrResult;
                } else {
                    for (Iterator i = ele.getChildren(ELE_ENTRY, ns).iterator(); i.hasNext();) {
                        Element e = (Element) i.next();
                        return e.getAttributeValue(ATTR_HREF);
                    }
                }
            }
        } catch (Exception ignore) {
            return "";
        }
        return "";
    }

    /**
     ************************** [ STATIC UTILITY METHODS FOR EXTERNAL USES ] ***************************
     */

    protected static Document createManifest(String version) {
        // Elements are created with no namespace, and the version defaults to "1.0", the only
        // value the constructor accepts.
        if (null == version)
            version = VERSION_NUM;
        Element manifest = new Element(ELE_MANIFEST);
        manifest.setAttribute(ATTR_VERSION, version);
        return new Document(manifest);
    }

    /**
     * Appends a new document element each call; null values leave their attribute out.
     */
    protected static void addDocument(Document doc, String icon, String duration, String sCount) {
        Element manifest = doc.getRootElement();
        Element document = new Element(ELE_DOCUMENT);
        if (null != icon)
            document.setAttribute(ATTR_ICON, icon);
        if (null != duration)
            document.setAttribute(ATTR_DURATION, duration);
        if (null != sCount)
            document.setAttribute(ATTR_S_COUNT, sCount);
        manifest.addContent(document);
    }

    /**
     * Creates the assets container on first use and reuses it afterwards. As JDOM requires, the
     * entry elements passed in must not already have a parent.
     */
    protected static void addAsset(Document doc, String aType, List entries) {
        Element manifest = doc.getRootElement();
        Element assets = manifest.getChild(ELE_ASSETS);
        if (null == assets) {
            assets = new Element(ELE_ASSETS);
            manifest.addContent(assets);
        }
        Element asset = new Element(ELE_ASSET);
        if (null != aType)
            asset.setAttribute(ATTR_TYPE, aType);
        if (null != entries) {
            for (Iterator i = entries.iterator(); i.hasNext();)
                asset.addContent((Element) i.next());
        }
        assets.addContent(asset);
    }

    /**
     * Width and height are always written, even when they are -1.
     */
    protected static Element createAssetEntry(String href, long width, long height, String hrefHtml5, String hrefSwf) {
        Element aEntry = new Element(ELE_ENTRY);
        if (null != href)
            aEntry.setAttribute(ATTR_HREF, href);
        if (null != hrefHtml5)
            aEntry.setAttribute(ATTR_HREF_HTML5, hrefHtml5);
        if (null != hrefSwf)
            aEntry.setAttribute(ATTR_HREF_SWF, hrefSwf);
        aEntry.setAttribute(ATTR_WIDTH, Long.toString(width));
        aEntry.setAttribute(ATTR_HEIGHT, Long.toString(height));

        return aEntry;
    }

    protected static Element createAssetFile(String href) {
        Element aFile = new Element(ELE_FILE);
        if (null != href)
            aFile.setAttribute(ATTR_HREF, href);
        return aFile;
    }

    /**
     ************************** [ PACKAGE VALIDATION ] ***************************
     */
    private static final String COMMAND_NAME = "validate-package";

    static {
        // Runs when the class is loaded, registering this class under "validate-package" with
        // Main.
        Main.addCommand(COMMAND_NAME, BreezePackage.class);
    }

    /**
     * Success prints nothing and returns normally; a usage error or any validation failure exits
     * with status 1.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: " + COMMAND_NAME + " <path>/" + PACKAGE_MANIFEST);
            System.exit(1);
        }
        String manifest = args[0];
        try {
            // With a null commonPath no common directory is set, so "server:" entry hrefs are
            // resolved inside the package.
            new BreezePackage(null, null, new File(manifest), null, 0, null, null);
        } catch (Exception e) {
            System.err.println("Fatal error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Leaves m_icon and m_assets null and launchParameters "", so getAssets returns null on such
     * an instance.
     */
    public BreezePackage() {
    }
}
