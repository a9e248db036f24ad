/*
 * Builds a content item's assets from its uploaded input: the build-input action loads and
 * installs the input asset, has parseInputFiles turn the files into a list of pending rows, then
 * writes, deploys and versions them. parseInputFiles first routes user-task, customization and
 * event items to their own builders. For other items it unzips uploads, picks or creates a
 * manifest (converting swf, ppt, pptx and pdf uploads) and hands it to BreezePackage. Meeting
 * recordings also get time-jump repair, index metadata, telephony audio checks and a player chosen
 * by recorded version. Two further actions repair a recording's streams in place and revert that
 * repair from a backup. Most results flow back as the list of rows, which execute persists in two
 * transactions around the deploy calls.
 */
package com.lanvadex.breeze.builder;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TelephonyDAL;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActivityProgress;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sync.SyncException;
import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.SyncService;
import com.lanvadex.breeze.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class BuildInput extends ActionDispatcher {

	private static final Logger	logger				= LogManager.getLogger(BuildInput.class);

	/**
	 * Player paths carry a server: prefix; createAssetEntryFromFile strips it to measure the file
	 * under the web folder, but keeps the prefixed name in the manifest entry.
	 */
	private static final String	PATH_FLV_PLAYER		= "server:/common/players/flvplayer.swf";
	private static final String PATH_LIVE_PLAYER    = "server:/common/meetingAS3/shell/shell.swf";
	private static final String PATH_OLD_LIVE_PLAYER = "server:/common/meeting/shell/shell.swf";
	/**
	 * Maps a lower-cased file extension to the file type used for single-file uploads, e.g. jpe
	 * gives image. An extension absent here makes such an upload fail with Invalid.Format.
	 */
	public static final Map		FILE_TYPES			= new HashMap();
	static {
		FILE_TYPES.put("jpeg", "image");
		FILE_TYPES.put("jpe", "image");
		FILE_TYPES.put("jpg", "image");
		FILE_TYPES.put("png", "image");
		FILE_TYPES.put("gif", "image");
		FILE_TYPES.put("img", "image");
		FILE_TYPES.put("swf", "swf");
		FILE_TYPES.put("flv", "flv");
		FILE_TYPES.put("mp4", "mp4");
		FILE_TYPES.put("f4v", "f4v");
		FILE_TYPES.put("mp3", "mp3");
		FILE_TYPES.put("pdf", "pdf");
		FILE_TYPES.put("zip", "zip");
		FILE_TYPES.put("htm", "html");
		FILE_TYPES.put("html", "html");
		FILE_TYPES.put("ppt", "ppt");
		FILE_TYPES.put("pptx", "pptx");

        // Builds one instance of each static handler class when the class loads. The instances are
        // not stored and their own constructors are empty, so whatever they do happens in the
        // ActionHandler construction.
        new PostProcessRecordingFLVs();
        new RevertPostProcessedRecording();
	}

	/**
	 * Resolves a tool resource as a URL string. A file under basePath + ../training/xform/common/
	 * wins when it exists, e.g. index/archive2index.xsl gives file:/ followed by that local path;
	 * otherwise the class-path entry under builder/tools/ is used. Returns null and logs both
	 * tried locations when neither exists.
	 */
	protected static String getResource(String name)
	{
		String basePath = ConfigProperty.basePath;

		if (null != basePath) {
			String localFolder = "../training/xform/common/";
			String local = basePath + localFolder + name;

			if ((new File(local)).exists()) {
				return "file:/" + local;
			}
		}

		String resourceFolder = "builder/tools/";

		URL res = BuildInput.class.getClassLoader().getResource(resourceFolder + name);

		if (res != null) {
			return res.toString();
		} else
		{
			logger.warn("NO LOCAL:    " + basePath 	+ name);
			logger.warn("NO RESOURCE: " + resourceFolder 			+ name);
		}
		return null;
	}

	/**
	 * Same two-step lookup as getResource, but opens the resource as a stream, which the caller
	 * must close. Returns null when neither location exists.
	 */
	protected static InputStream getResourceInputStream(String name) throws Exception {
		String basePath = ConfigProperty.basePath;

		if (null != basePath) {
			String localFolder = "../training/xform/common/";
			String local = basePath + localFolder + name;

			if ((new File(local)).exists()) {
				return new BufferedInputStream(new FileInputStream(new File(local)));
			}
		}

		String resourceFolder = "builder/tools/";

		InputStream res = BuildInput.class.getClassLoader().getResourceAsStream(resourceFolder + name);

		if (res != null) {
			return res;
		} else
		{
			logger.warn("NO LOCAL:    " + basePath 	+ name);
			logger.warn("NO RESOURCE: " + resourceFolder 			+ name);
		}
		return null;
	}

	// main
	private List parseInputFiles(Context ctx, ActionRequest req, Row scoInfo, Asset input, long version, boolean isAttachment, ActionResponse resp) throws Exception
	{
		// Collects every row the build must write, in order: the input asset when present,
		// sco-asset links, asset entries, icon updates and the assets BreezePackage creates.
		// execute persists them afterwards. The method either returns that list or throws a
		// StatusException, such as Invalid.Format when no content type is recognised.
		List assetList = new LinkedList();

		if (input != null)
			assetList.add(input);

		// The id is read before nameAsset runs. nameAsset changes only the fresh Sco wrapper it is
		// given, so the steps below keep this id.
		Id sco = scoInfo.getId(Sco.ID);

		// When the request carries asset-name, a new child content item is created and reported in
		// the response before any file work starts.
		nameAsset(ctx, assetList, req, new Sco(ctx, scoInfo), resp);

		// Items are routed by name before any file work. A name starting with { is a user task,
		// three exact names select the banner, login-page and meeting customizations, and
		// event-type items build event pages. Each of these returns early with only its own rows.
		String name = scoInfo.getString(Sco.NAME);

		// start of user task
		if (name.startsWith("{")) {
			doImportUserTask(ctx, req, assetList, new Sco(ctx, scoInfo), input, version, resp);
			return assetList;
		}
		else if(name.equals("Customize Banner Sco")) {
			doWebAppCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		}
		else if(name.equals("Customize Login Page Sco")) {
			doLoginCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		}
		else if(name.equals("Customize Meeting Application Sco")) {
			doMeetingCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		}
		else if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
			doEventCustomization(ctx, input, assetList, sco, version);
			return assetList;
		}

		// end of user task

		// init values
		String inputPath = null;
        String path = null;
		String manifest = null;
		String[] files = null;
		File cwd = null;
		File sourceFile = null; // '.zip' file
		File archive = null;

        // The web folder is the parent of webCommonPath; player files with a server: prefix are
        // measured relative to it.
        File webFolder = new File(ConfigProperty.webCommonPath+"/..");
		File folder = null;

		// cwd is the installed input folder. With no input asset it stays null and the file list
		// becomes empty.
		if (input != null) {
			inputPath = path = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
			cwd = new File(path);
			files = cwd.list();
		}

		if (files == null)
			files = new String[0];

		// is attachment?
		if (isAttachment) {
			// An attachment is stored as is: the same input asset is linked as both output and
			// source, and its first file becomes the only entry. The input folder must therefore
			// hold at least one file.
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, input, version);
			createScoAsset(assetList, sco, ScoAsset.TYPE_SOURCE, input, version);
			createAssetEntry(assetList, input, files[0], 0, 0, null, null, null);

			// The attachment icon is written at once through ctx.update, not through the returned
			// list.
			Sco attachmentSco = new Sco(sco);
			attachmentSco.set(Sco.ICON, Sco.ICON_ATTACHMENT);
			ctx.update(attachmentSco);
			return assetList;
		}

		// if the input holds a '.zip' file, unzip it into the "archive" folder and find the real files
		int zipFileIndex = getZipFileIndex(files);
		// Only a lone zip, or a zip beside one other file, is unpacked; see getZipFileIndex.
		if(zipFileIndex > -1){
			folder = new File(cwd, "archive");
			folder.mkdirs();
			File file = new File(cwd, files[zipFileIndex]);
			sourceFile = file; // a .zip file
			// the zip file is unpacked under the name archive.zip
			archive = new File(cwd, "archive.zip");
			logger.info("rename '"+ file +"' to '"+ archive +"'");
			// If the rename fails, the zip is unpacked under its own name and archive points at
			// that file, so the rename back in the SCORM branch still names an existing file.
			if(!file.renameTo(archive)){
				logger.info("rename failed!");
				archive = file;
			}
			// After unzipping, the loop below walks down while a folder holds exactly one entry
			// and that entry is a directory. For example, archive/ holding only course/, which
			// holds only lesson/, ends with cwd at archive/course/lesson and files listing its
			// contents. path then gets a trailing separator because later code appends file names
			// to it directly.
			ShellUtil.unzip(archive, folder, null);
			// descend while the folder holds only a single sub-folder
			while( (files = (cwd = folder).list()).length == 1 && (folder = new File(cwd, files[0])).isDirectory() );
		    // full path to folder
			path = cwd.toString() + File.separator;
		}

		// PackageAnalyzer inspects the final folder; its answers drive both the manifest choice
		// and the fallback package types below.
		PackageAnalyzer analyzer = new PackageAnalyzer(cwd);

		// case#1: single file

		if (files.length == 1) {
			// get extension, '' if none
			String file = files[0];
			// The extension is the text after the last dot, lower-cased. It is empty when there is
			// no dot or the only dot is first: Deck.PPTX gives pptx, while README and .profile
			// give an empty string.
			String ext = null;
			int i = file.lastIndexOf(".");
			if (i>0) ext = file.substring(i+1);
			else ext = "";
			ext = ext.toLowerCase();
			String fileType = (String) FILE_TYPES.get(ext);

       	    // A transcript item skips the type check: any single file is wrapped in a transcript
       	    // manifest whose asset file is marked transcript-file, and no icon update is queued.
       	    if (scoInfo.contains(Sco.ICON) && Sco.ICON_TRANSCRIPT.equals(scoInfo.getString(Sco.ICON))) {
       	       	// Create new manifest for the transcript
                List aEntries = new LinkedList();
                Element fileElement = BreezePackage.createAssetFile(file);
                fileElement.setAttribute("file-type", "transcript-file");
                aEntries.add(fileElement);
                Document manifestDoc = BreezePackage.createManifest(null);
                BreezePackage.addDocument(manifestDoc, "transcript", null, null);
                BreezePackage.addAsset(manifestDoc, "document-view", aEntries);

				BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());
				assetList.addAll(bp.getAssets());

				return assetList;
       	    }

			if (fileType == null) {
				// throw an exception because the imported file does not have an allowed media file-type extension
				// this is an input validation error because it is from user input
				throw new StatusException.Invalid.Format("file", 0);
			}

			// Returns a manifest path when a converter produced one (swf, ppt, pptx, pdf). null
			// means a manifest is built here from the single file instead, which also happens
			// whenever builds are disabled.
			manifest = createManifestFromFile(cwd, file, fileType, sco, req, ctx);

			if (manifest == null) {
				String icon = null;

				// The icon is the file type from FILE_TYPES, except that an item already marked as
				// an mp4 archive keeps that icon.
				if( ! scoInfo.getString(Sco.ICON).equals(Sco.ICON_MP4_ARCHIVE) ) {
					icon = fileType; // file type from FILE_TYPES
				} else {
					icon = Sco.ICON_MP4_ARCHIVE;
				}

				List aEntries = new LinkedList();
				aEntries.add(BreezePackage.createAssetFile(file));

				// After the asset file, entries list the launch file with its size. html gets a
				// fixed 800x600, and mp3 adds the flv player at 290x100. flv, mp4 and f4v are
				// measured and followed by the measured flv player. Other types, such as image,
				// swf or pdf, get only their own measured or default entry.
				if (fileType.equals("html")) {
					aEntries.add(BreezePackage.createAssetEntry(file, 800, 600, null, null));
				}
				else if (fileType.equals("mp3")) {
					aEntries.add(BreezePackage.createAssetEntry(file, 0, 0, null, null));
					aEntries.add(BreezePackage.createAssetEntry("server:/common/players/flvplayer.swf", 290, 100, null, null));
				}
				else if (fileType.equals("flv")) {
					aEntries.add(createAssetEntryFromFile(cwd, file, fileType));
					aEntries.add(createAssetEntryFromFile(webFolder, PATH_FLV_PLAYER, "swf"));
				}
				else if (fileType.equals("mp4") || fileType.equals("f4v")) {
					aEntries.add(createAssetEntryFromFile(cwd, file, fileType));
					aEntries.add(createAssetEntryFromFile(webFolder, PATH_FLV_PLAYER, "swf"));
				}
				else {
					aEntries.add(createAssetEntryFromFile(cwd, file, fileType));
				}

				Document manifestDoc = BreezePackage.createManifest(null);
				BreezePackage.addDocument(manifestDoc, icon, null, null);
				BreezePackage.addAsset(manifestDoc, "document-view", aEntries);

				// This BreezePackage form takes the in-memory manifest with the folder; the icon
				// it reports becomes the item's icon.
				BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());
				updateIcon(assetList, sco, bp.getIcon());
				assetList.addAll(bp.getAssets());
				return assetList;
			}
		}

		// case it is a folder of content and we ignore it if there is a manifest
		else if (!analyzer.hasManifest() && analyzer.isCaptivate())
		{
			// use the swf we have if it's not a ./captivate folder
			String file = analyzer.getSWF();

			// A folder flagged by isCaptivate and lacking breeze-manifest.xml is built from its
			// swf. A null getSWF leaves manifest null and the detection below continues, while a
			// failed extraction is a format error.
			if ((null != file) && ((manifest = createManifestFromFile(cwd, file, "swf", sco, req, ctx)) == null))
			{
				throw new StatusException.Invalid.Format("file", 0);
			}
		}

		// use 'breeze-manifest.xml' for a hybrid or custom pod that has an html5 or swf launch file
		if (manifest == null && analyzer.hasManifest() &&
		 (Sco.ICON_POD_HYBRID.equals(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "icon")) 
		  || ((BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "type")!=null)
				  && Sco.TYPE_CUSTOM_POD.equals(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "type"))))
				  && ( (BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "href-html5")!=null &&
				    BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "href-html5")!="")
				  || (BreezePackage.getBreezeAttribute(cwd,  "breeze-manifest.xml", "href-swf")!=null &&
				    BreezePackage.getBreezeAttribute(cwd,  "breeze-manifest.xml", "href-swf")!="")
				  )) {
			// Every manifest == null && hasManifest() branch in this chain assigns the same
			// breeze-manifest.xml, so the attribute tests only decide which branch matches, not
			// the result. The SCORM branch runs only when none of them matched.
			manifest = "breeze-manifest.xml";
		} 
		else if(manifest == null && analyzer.hasManifest() &&
				(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "href-html5")!=null &&
				    BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "href-html5")!="" &&
				(BreezePackage.getBreezeAttribute(cwd,  "breeze-manifest.xml", "href-swf")!=null &&
				    BreezePackage.getBreezeAttribute(cwd,  "breeze-manifest.xml", "href-swf")!="")
					)){
				manifest = "breeze-manifest.xml";
		} 
		else if (manifest == null && analyzer.hasManifest()
		            && (   (analyzer.hasSCORMManifest() && BreezePackage.isLaunchAICC(cwd,"breeze-manifest.xml"))
		                || (!(analyzer.hasSCORMManifest()))) ) {
			manifest = "breeze-manifest.xml";
		}
		else if (manifest == null && analyzer.hasManifest() &&
		        (Sco.ICON_PRESENTATION.equals(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "icon")) ||
		         Sco.ICON_PRESENTATION_HYBRID.equals(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "icon")) ||
		         Sco.ICON_PRODUCER_HYBRID.equals(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "icon")))
		         && !BreezePackage.isLaunchSWF(cwd,"breeze-manifest.xml")) {
		    manifest = "breeze-manifest.xml";
		}
		else if (manifest == null && analyzer.hasManifest()) {
			// Catch-all: any remaining package with breeze-manifest.xml uses it as is.
			manifest = "breeze-manifest.xml";
		}
		else if (analyzer.hasSCORMManifest())
		{
			// rebuild the folder so we can include extra files like SCORM2Connect
			File inputFolder = new File(inputPath);
			File contentFolder = new File(inputFolder, "content");

			// cwd now becomes the input folder itself, so the name returned by SCORMtoConnect is
			// resolved against it below.
			cwd.renameTo(contentFolder);
			cwd = inputFolder;

			File wrapperSource = new File(ConfigProperty.binPath, "SCORM2Connect");
			ShellUtil.copyFiles(wrapperSource, cwd, null);
			// give the zip file its original name back
			logger.info("rename '"+ archive +"' to '"+ sourceFile +"'");
			if(!archive.renameTo(sourceFile)){
				logger.info("rename failed!");
				sourceFile = archive;
			}
			File manifestFileSCORM = new File(contentFolder, analyzer.getSCORMManifest());
			// The return value is used below as a file name relative to cwd.
			manifest = SCORMPackage.SCORMtoConnect(ctx, sco, sourceFile.getName(), cwd, manifestFileSCORM, analyzer.hasManifest(), contentFolder);
		}

		if (manifest != null) {
			// manifest is a variable AND manifest file in the unpackages folder

			File manifestFile = new File(cwd, manifest);

			// package it!!!
			try
			{
				// Building from a manifest file can reject the content. Each NotSupported kind
				// below becomes a matching icon on the item instead of failing the build, and the
				// returned list then carries no package assets.
				BreezePackage bp = new BreezePackage(ctx, sco, manifestFile, input, version, ConfigProperty.contentPath, webFolder.getPath());

				updateIcon(assetList, sco, bp.getIcon());
				assetList.addAll(bp.getAssets());
			}
			catch (StatusException.NotSupportedPresenterVersion e) {
				updateIcon(assetList, sco, Sco.ICON_PRESENTER_NOT_SUPPORTED);
			}
			catch(StatusException.NotSupported ns){
				updateIcon(assetList, sco, Sco.ICON_CONTENT_NOT_SUPPORTED);
			}
			catch(StatusException.NotSupportedCaptivateSwf ns){
				updateIcon(assetList, sco, Sco.ICON_CAPTIVATE_SWF_NOT_SUPPORTED);
			}
			catch(StatusException.NotSupportedSwfOnlyCaptivate ns){
				updateIcon(assetList, sco, Sco.ICON_SWF_ONLY_CAPTIVATE_NOT_SUPPORTED);
			}
			catch(StatusException.NotSupportedSwfOnlyPresenter ns){
				updateIcon(assetList, sco, Sco.ICON_SWF_ONLY_PRESENTER_NOT_SUPPORTED);
			}

			return assetList;
		}

		// Fallback for folders without a usable manifest. The first matching package type, tested
		// in this order, decides the icon and entries; an unrecognised folder is a format error.
		Document manifestDoc = BreezePackage.createManifest(null);
		List aEntries = new LinkedList();
		String icon = null;

		if (analyzer.isAirspeed()){
			icon = Sco.ICON_PRESENTATION;
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(createAssetEntryFromFile(cwd, analyzer.getAirspeedPath("main.swf"), "swf"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getAirspeedPath("slides.xml"), 0, 0, null, null));
		}
		else if (analyzer.isPod()){
			icon = Sco.ICON_POD;
			aEntries.add(BreezePackage.createAssetFile("pod.swf"));
			aEntries.add(BreezePackage.createAssetFile("pod.asc"));
			aEntries.add(createAssetEntryFromFile(cwd, "pod.swf", "swf"));
			aEntries.add(BreezePackage.createAssetEntry("pod.asc", -1, -1, null, null));
		}
		else if (analyzer.isAuthorware()){
			icon = Sco.ICON_AUTHORWARE;
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getHtml(), 800, 600, null, null));
		}
	    else if (analyzer.hasIndex()){
	        icon = Sco.ICON_HTML;
	        aEntries.add(BreezePackage.createAssetFile("*"));
	        aEntries.add(BreezePackage.createAssetEntry(analyzer.getIndex(), 800, 600, null, null));
	    }
	    else if (analyzer.singleHtml()){
	        icon = Sco.ICON_HTML;
	        aEntries.add(BreezePackage.createAssetFile("*"));
	        aEntries.add(BreezePackage.createAssetEntry(analyzer.getHtml(), 800, 600, null, null));
	    }
	    else if (analyzer.hasSwfIndex()){
	        icon = Sco.ICON_SWF;
	        aEntries.add(BreezePackage.createAssetFile("*"));
	        aEntries.add(createAssetEntryFromFile(cwd, "index.swf", "swf"));
	    }
		else if (analyzer.isArchive()) {
			// build this archive, return the archive type.
			if (ConfigProperty.binPath.length() == 0) {
				// With an empty binPath the recording is still packaged below, only without
				// repair, index or audio checks.
				logger.info("process archive "+ path +": builds are disabled");
			} else {
				try { // get indexable video xml
	               
				    // correct time jumps in the recording unless disabled for the account or by configuration
				    try {
				        // Time-jump correction defaults to on. Only an explicit account field
				        // value can turn it off; a missing field (NoData) or a null value keeps it
				        // on.
				        boolean autoCorrectTimeStamp = true;
				        try {
				            Id account = scoInfo.getId(Sco.ACCOUNT_ID);
				            Row rowSG = ACLDAL.getAclFieldValueById(ctx, account, FieldName.AF_AUTO_CORRECT_TIME_STAMP);
	                        if (!rowSG.isNull("value")) { 
	                            autoCorrectTimeStamp = rowSG.getBoolean("value");
	                        }
	                        else { 
	                            autoCorrectTimeStamp = true;
	                        }
				        }
                        catch (StatusException.NoData nd) { 
                            autoCorrectTimeStamp = true;
                        }

				        // Correction is also skipped when edit-info is the string true, or when
				        // include-audio is present at all, whatever its value.
				        boolean isRecordingEdited = req.contains("edit-info") && ("true".equals(req.getString("edit-info"))) ? true: false;
				        boolean isTelephonyAudioDownloadComplete = req.contains("include-audio") ? true : false;
				        
						if(!ConfigProperty.autoCorrectTimeStampInRecordingDisabled && autoCorrectTimeStamp && !isRecordingEdited && !isTelephonyAudioDownloadComplete) {
							processArchiveForTimeJump(ctx, scoInfo, path); 
						}
					} catch(Exception e) {
						// A failed correction is logged, and the build goes on with the unrepaired
						// files.
						logger.error("processArchiveForTimeJump - exception " + e.getMessage());
					}
				    
				    // Indexing writes document-metadata.xml beside the streams. Only on success is
				    // that file added to the manifest as a document-metadata asset.
				    if(doArchiveIndex(ctx, path, path + "document-metadata.xml", files)){
				    	 //add an entry to the manifest
				    	List metaEntries = new LinkedList();
				        metaEntries.add(BreezePackage.createAssetFile("document-metadata.xml"));
				        BreezePackage.addAsset(manifestDoc, "document-metadata", metaEntries);
				    }
				} catch (Throwable t) {
					// Any indexing failure, even an Error, just leaves the recording without an
					// index.
					logger.info("Exception thrown", t);
					logger.info("BuildInput Archive "+ sco.getDatabaseId() +" is not indexable.");
				}

				// Recording should not be aborted for any error that occurs in audio download.

				boolean havePendingDownloads = false;
				// while rebuilding archive check whether there is a req to include(false)/exclude(true) audio files or not
				// i.e. . req.include-audio=false ==> exclude audio
				// 		req.include-audio=true  ==> include audio
				// i.e. exclude-audio = NOT (include-audio)
				boolean skipDownloads = req.contains("include-audio") && (req.getBoolean("include-audio") == false) ? true : false;
				// When skipDownloads is true, the || short-circuits, so no download check runs and
				// havePendingDownloads is true. For example, include-audio=false gives skip true,
				// while include-audio=true or no include-audio gives skip false and the telephony
				// check decides.
				try {
					String telephonyHost = null;
					if (req.contains(FieldName.AF_TELE_SERVER)) {
						telephonyHost = req.getString(FieldName.AF_TELE_SERVER);
					}
					havePendingDownloads = skipDownloads || doArchiveTelephonyDownload(telephonyHost, ctx, sco, ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH));
				} catch (StatusException.AudioDownloadAborted e) {
					// AudioDownloadAborted is the only download failure that stops the build here;
					// any other throwable is logged as a recording without audio files.
					logger.info("BuildInput: aborting archive build "+ sco.getDatabaseId() +", indefinite audio downloads");
					throw e;
				} catch (Throwable t) {
					logger.info("Exception thrown", t);
					logger.info("BuildInput Archive "+ sco.getDatabaseId()+ " does not have audio files.");
				}
				// Pending downloads abort the build with Invalid.Missing(telephony-files). When
				// downloads were skipped, the recording is built without telephony audio.
				if (havePendingDownloads) {
					if(!skipDownloads){
						logger.info("BuildInput: aborting archive build "+ sco.getDatabaseId() +" because there are pending audio downloads.");
						// we aren't ready to build the archive yet
						throw new StatusException.Invalid.Missing("telephony-files", 0);
					}
					else {
					    // pending download skipped, but archive built without audio files
					    logger.info("BuildInput: building archive " + sco.getDatabaseId() + " without telephony audio because files are not downloadable.");
					}
				}
			}


			icon = Sco.ICON_ARCHIVE;

			// find out the archive version to pick the player, default to 8 if no info found
            ActionRequest scoInforeq = new ActionRequest(new HashMap(), ctx);
            ActionResponse scoInforesp = new ActionResponse();
            scoInforeq.set("sco-id", sco);
            // The recorded version picks the player. sco-info is dispatched to read a stored
            // connect-version; otherwise the version is derived from the recording files and
            // stored as an acl field.
            ctx.dispatch("sco-info", scoInforeq, scoInforesp);
            Map scoInfoMap = (Map)scoInforesp.getResultMap().get("sco");

            int connectVersion = 8;

            if (scoInfoMap.containsKey("connect-version")){
            	 try{
            		 // A stored value is also written into document-metadata.xml if absent. A
            		 // parse failure leaves the default 8, and a metadata write failure keeps the
            		 // parsed value, because the empty catch swallows both.
            		 connectVersion = Integer.parseInt((String)scoInfoMap.get("connect-version"));
            		 optionallyPutConnectVersion(path + "document-metadata.xml", connectVersion);
            	 }
            	 catch(Exception e){}
            }
            else{
            	 try{
            		// A failure while deriving or storing the version sets -1, which, like any
            		// value below 8, selects the older player.
            		connectVersion = getConnectVersion(path);

            		// once the archive-version is retrieved, store it in the db
            		AclField connectVersionField = new AclField();
            		connectVersionField.set(AclField.ID, sco.getDatabaseId());
        	    	connectVersionField.set(AclField.FIELD_ID, FieldName.AF_CONNECT_VERSION);
        	    	connectVersionField.set(AclField.VALUE, connectVersion);

        	    	ctx.update(connectVersionField);
            	}
            	catch (Exception ex){
            		// on any error use connect version -1, which selects the old player
            		connectVersion = -1;
            	}
            }
            // Example: 7 or -1 selects meeting/shell, while 8 and above select meetingAS3/shell.
            if (connectVersion < 8) {
        		aEntries.add(createAssetEntryFromFile(webFolder, PATH_OLD_LIVE_PLAYER, "swf"));
        	}
            else {
            	aEntries.add(createAssetEntryFromFile(webFolder, PATH_LIVE_PLAYER, "swf")); // shell.swf
            }
            aEntries.add(BreezePackage.createAssetFile("*"));
            // indexstream.flv is the launch entry, at a fixed 900x600.
            aEntries.add(BreezePackage.createAssetEntry("indexstream.flv", 900, 600, null, null));
	    }
		else{
			throw new StatusException.Invalid.Format("file", 0); // again, an input validation error, cought in webapp
		}

		// All fallback types share this finish: the manifest is completed in memory and packaged
		// from cwd.
		BreezePackage.addDocument(manifestDoc, icon, null, null);
		BreezePackage.addAsset(manifestDoc, "document-view", aEntries);

		BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());
		updateIcon(assetList, sco, bp.getIcon());
		assetList.addAll(bp.getAssets());
		return assetList;
	}

	/**
	 * Returns the index of the zip to unpack, or -1. A single file ending in .zip (any case) gives
	 * 0. With two files the second is checked last, so [a.zip, b.zip] gives 1 and [notes.txt,
	 * c.ZIP] gives 1. Three or more files never count as a zip upload.
	 */
	private int getZipFileIndex(String[] files){

		int fileIndex = -1;

		if(files.length==1 && files[0].toLowerCase().endsWith(".zip")){
			fileIndex = 0;
		}
		if(files.length==2 && files[0].toLowerCase().endsWith(".zip")){
			fileIndex = 0;
		}
		if(files.length==2 && files[1].toLowerCase().endsWith(".zip")){
			fileIndex = 1;
		}
		return fileIndex;
	}

	// helper classes

	protected static Row createAssetEntry(List assetList, Id asset, String file, long width, long height, String fileHtml5, String fileSwf, String launchParameters) throws Exception
	{
		// Builds an asset-entry row for the asset id and queues it in assetList. The row is also
		// returned, so callers can read fields such as filename.
		Row entry = new AssetEntry(asset)
				.set(AssetEntry.FILENAME, file)
				.set(AssetEntry.WIDTH, width)
				.set(AssetEntry.HEIGHT, height)
				.set(AssetEntry.FILENAME_HTML5, fileHtml5)
				.set(AssetEntry.FILENAME_SWF,  fileSwf)
				.set(AssetEntry.PARAMETERS,  launchParameters);

		assetList.add(entry);

		return entry;
	}

	/**
	 * Queues a sco-asset row; execute writes these rows only after their asset has been deployed.
	 */
	protected static void createScoAsset(List assetList, Id sco, String type, Id assetId, long version) throws Exception
	{
		// link the asset to this Sco with the given type
		assetList.add(new ScoAsset(sco)
				.set(ScoAsset.TYPE, type)
				.set(ScoAsset.ASSET_ID, assetId)
				.set(ScoAsset.VERSION, version));
	}

	/**
	 * Creates a new asset through DataManager and queues it; callers place output files under its
	 * physical path. The type is also set on the asset row under the ScoAsset.TYPE key.
	 */
	protected static Asset createAsset(Context ctx, List assetList, Id sco, String assetType, long version) throws Exception
	{
		Asset asset = DataManager.newAsset(ctx, sco, assetType, version);
		assetList.add(asset);

		asset.set(ScoAsset.TYPE, assetType);
		return asset;
	}

	/**
	 * When the request carries asset-name, creates a child item under the given one. First an acl
	 * row with the next id, then a content-type sco built from the request's values, named
	 * asset-name [date] and with URL /p<id>/ (id 12345 gives /p12345/). The row is written at once
	 * and added to the response as sco.
	 */
	private static void nameAsset(Context ctx, List list, ActionRequest req, Sco sco, ActionResponse resp) throws Exception
	{
		if (req.contains("asset-name")) {
			Acl acl = new Acl(ctx.getNextId());
			ctx.update(acl.set(Acl.PARENT_ID, sco));

			Sco si = (Sco) new Sco(req)
					.set(Sco.ID, acl)
					.set(Sco.NAME, req.getString("asset-name") + " [" + ctx.getDate() + "]")
					.set(Sco.TYPE, Sco.TYPE_CONTENT)
					.set(Sco.FOLDER_ID, sco)
					.set(Sco.ACCOUNT_ID, ctx.getAccount())
					.set(Sco.URL, "/p" + acl.getDatabaseId() + "/");
			ctx.update(si);
			// This changes only the wrapper passed in.
			sco.set(Sco.ID, acl);
			resp.add("sco", si);
		}
	}

	// set the sco icon

	private void updateIcon(List assetList, Id sco, String icon) throws Exception
	{
		// Queues a Sco row carrying only the new icon; execute writes it in its first transaction.
		assetList.add(new Sco(sco).set(Sco.ICON, icon));
	}

	/**
	 * Runs the converter for the file type and returns the manifest path relative to dir. Returns
	 * null when no converter applies, when the swf extractor exits non-zero, when PDFtoConnect
	 * fails, or when builds are disabled by an empty binPath.
	 */
	private String createManifestFromFile(File dir, String file, String fileType, Id sco, ActionRequest req, Context ctx) throws Exception
	{
		if (ConfigProperty.binPath.length() == 0) {
			logger.info("createManifestFromFile "+ file +" ("+ fileType +"): builds are disabled");
			return null;
		}

		if (fileType.equals("swf")) {
			String inputFile = new File(dir, file).getPath();
			String outputDir = dir.getPath();

			// Exit code 0 from the extractor is taken to mean breeze-manifest.xml now exists in
			// dir.
			String cpExtractor = ConfigProperty.binPath + "CpSwf_BrMdExtractor";

			String[] cmd = { cpExtractor, inputFile, outputDir } ;
			printCall("check for Captivate:", cmd);
			int ret = ShellUtil.systemExecLog(cmd);

			logger.info("return code: "+ ret);
			if (ret == 0) {
				return "breeze-manifest.xml";
			}
		}
		else if (fileType.equals("ppt") || fileType.equals("pptx")) {
			// The hybrid flag is read for the context's own account.
			return convertPPT(dir, file, fileType, usePPTHybridConversionFlag(ctx, ctx.getAccount()), sco);
		}
		else if (fileType.equals("pdf")) {
			// pdf2swf=true in the request selects the swf conversion, tied to the request's source
			// item; otherwise PDFtoConnect runs.
			if ((req.contains("pdf2swf")
					&& req.getBoolean("pdf2swf")) )
			{
				return PDFtoSWF(dir, file, req.getId(Sco.SOURCE_ID), ctx);
			}
			return PDFtoConnect(dir, file, sco, ctx);
		}

		return null;
	}

	/**
	 * Returns true only when hybrid conversion on upload is enabled in configuration and the
	 * account has not set DISABLE_HYBRID_PPT_CONVERSION. A missing or unreadable account field
	 * counts as not disabled.
	 */
	public static boolean usePPTHybridConversionFlag(Context ctx, Id accountID) {

		boolean usePPTHybridConversionFlag                 = false;
		if(ConfigProperty.useHybridConversionOnUpload) {

			// -------- Find account level PPTX Hybrid Settings
			Row accountLevelHybridConversionOnUpload             = null;
			boolean accountLevelDisablePPTHybridConversionValue = false;
			try{
				// Get account level setting
				accountLevelHybridConversionOnUpload = ACLDAL.getAclFieldValueById(ctx, accountID, FieldName.DISABLE_HYBRID_PPT_CONVERSION);
				accountLevelDisablePPTHybridConversionValue = accountLevelHybridConversionOnUpload.getBoolean("value");

			} catch (Exception e) {
				logger.info("Account Level PPT  is not configured for this account.");
			}

			usePPTHybridConversionFlag = !accountLevelDisablePPTHybridConversionValue;  
		}

		return usePPTHybridConversionFlag;

	} 

	/**
	 * Builds a manifest asset entry with width and height, defaulting to 800x600. Images are
	 * measured in-process; swf, flv, mp4 and f4v go through an info tool under binPath; other
	 * types keep the defaults. A server: prefix is dropped only to locate the file:
	 * server:/common/players/flvplayer.swf is measured under dir but recorded with its prefix.
	 */
	private Element createAssetEntryFromFile(File dir, String file, String fileType) throws Exception {
		String testFile = file;

		if (testFile.startsWith("server:"))
			testFile = testFile.substring(7);

		long width = 800;
		long height = 600;
		long size = 0;
		String cmd = null;

		if (fileType.equals("swf")) {
			cmd = "swfinfo";
		}
		else if (fileType.equals("flv")) {
			cmd = "flvinfo";
		}
		else if (fileType.equals("mp4") || fileType.equals("f4v")) {
			cmd = "F4VFileParser";
		}
		else if (fileType.equals("image")) {
			cmd = "imginfo";
		}
		else {
			logger.info("no fileinfo for file-type '"+ fileType +"'");
		}

		if (null != cmd)
		{
			// try to get file info

			if (cmd.equals("imginfo")) {
				long[] info = imgInfo(new File(dir, testFile));
				// An image that the reader cannot identify fails the upload as a format error.
				if (info == null) {
					logger.error("unsupported image type: '"+ testFile +"'");
					// wrong input file, so an error from webapp part...
					throw new StatusException.Invalid.Format("file", 0);
				}
				width = info[0];
				height = info[1];
				size = info[2];
			} else {
				if (ConfigProperty.binPath.length() == 0) {
					logger.info("createAssetEntryFromFile "+ testFile +" ("+ fileType +"): builds are disabled");
				} else {
					String filePath = new File(dir, testFile).getPath();

					// The tool prints whitespace-separated name=value pairs. content.width and
					// content.height replace the defaults after rounding, e.g. content.width=640.4
					// content.height=479.6 gives 640x480. A null reply keeps 800x600.
					String info = ShellUtil.shellBacktick(new String[] { ConfigProperty.binPath+cmd, filePath } );
					if (info == null) {
						logger.error("no data from "+ cmd +" "+testFile);
					} else {
						String[] infoArray = new String(info).split("\\s+");
						int i = 0;

						while (i < infoArray.length) {
							String[] nv = infoArray[i].split("=");

							if (nv[0].equals("content.width")){
								width = Math.round(Double.parseDouble(nv[1]));
							}
							else if (nv[0].equals("content.height")){
								height = Math.round(Double.parseDouble(nv[1]));
							}
							else if (nv[0].equals("content.size")){
								size = Math.round(Double.parseDouble(nv[1]));
							}
							i++;
						}
					}
				}
			}
		}

		return BreezePackage.createAssetEntry(file, width, height, null, null);
	}

	/**
	 * Returns the width, height and byte length of the image file, or null when ImageInfo does not
	 * recognise the format.
	 */
	private long[] imgInfo(File f) throws Exception
	{
		FileInputStream in = new FileInputStream(f);

		ImageInfo ii = new ImageInfo();
		ii.setInput(in);
		boolean success = ii.check();
		in.close();
		if (!success) return null;

		return new long[] { ii.getWidth(), ii.getHeight(), f.length() };
	}

	/**
	 * Converts a ppt or pptx into dir/breezo and returns breezo/breeze-manifest.xml on exit code
	 * 0. In hybrid mode a .ppt is first converted to .pptx beside it (deck.ppt must yield
	 * deck.pptx, else an exception is thrown), and the converter also gets the item id and the
	 * local console port. Otherwise the producerx converter runs with only the assets, output and
	 * temp folders.
	 */
	public static String convertPPT(File dir, String file, String fileType, boolean bUseHybridConversion, Id sco) throws Exception {

		File outDir = new File(dir, "breezo");
		File tmpDir = new File(dir, "temp");
		File inFile = new File(dir, file);
		String szScoId = String.valueOf(sco.getDatabaseId());

		String cmd[];
		if(bUseHybridConversion){
			if(fileType.equals("ppt")){
				// Convert PPT to PPTX
				String cmdPPTX[] = {ConfigProperty.binPath+"producer\\PptConverter.exe", inFile.getPath()};

				printCall("convert PPT to PPTX '"+ file +"'", cmdPPTX);

				int ret = ShellUtil.systemExecLog(cmdPPTX);
				logger.info("return code: "+ ret);
				file = file + "x"; // PPTX
				inFile = new File(dir, file);

				if(!inFile.exists()){
					throw new Exception("Conversion failed with retcode " + ret);
				}
			}
			cmd = new String[] { ConfigProperty.binPath+"producer\\CommandLineConverter.exe", "/ASSETS",ConfigProperty.binPath+"producer\\Templates", "/OUTPUT", outDir.getPath(), "/TEMP", tmpDir.getPath(), inFile.getPath(), "/PUBLISHFORMAT", "3","/RUNPPT","/USEASPOSE","/SCOID",szScoId,"/SERVERNAME","localhost:"+ConfigProperty.consolePort};
		}else{
			cmd = new String[] { ConfigProperty.binPath+"producerx\\CommandLineConverter.exe", "/ASSETS",ConfigProperty.binPath+"producerx\\Templates", "/OUTPUT", outDir.getPath(), "/TEMP", tmpDir.getPath(), inFile.getPath()};
		}

		printCall("convert PPT '"+ file +"'", cmd);

		int ret = ShellUtil.systemExecLog(cmd);
		logger.info("return code: "+ ret);
		// Any non-zero exit is a failure. In hybrid mode the item's conversion progress is set
		// negative first, so exit code 5 is reported as -5.
		if (ret == 0) {
			return "breezo/breeze-manifest.xml";
		}

		// Update SCO Status when progress() < 0
		if(bUseHybridConversion){
			updateScoProgressStatustoFail(sco, ret);
		}
		throw new Exception("Conversion failed with retcode " + ret);
	}

	/**
	 * Sets the item's conversion progress by dispatching update-content-conversion-progress in a
	 * new context. A positive value is negated (7 becomes -7); zero and negatives pass unchanged.
	 * execute calls this with 100 after building a ppt or pptx item, which records -100.
	 */
	private static void updateScoProgressStatustoFail(Id sco, int progress) throws Exception{
		Context ctx = new Context("ppt-update-sco-progress");
		ActionRequest req2 = new ActionRequest(new HashMap(), ctx);

		if(progress>0){
			progress = 0-progress;
		}
		req2.set(Sco.ID, sco);
		req2.set(ScoActivityProgress.PROGRESS, progress);

		ctx.dispatch("update-content-conversion-progress", req2, new ActionResponse());
	}

	/**
	 * Delegates to Pdf2SwfConversionManager with the full input path and returns its manifest
	 * path.
	 */
	private String PDFtoSWF(File dir, String file, Id sourceScoId, Context ctx) throws Exception {

		String inFile = new File(dir, file).getPath();

		return Pdf2SwfConversionManager.convertPdf2Swf(ctx, inFile, sourceScoId);
	}

	/**
	 * The converter runs on a copy named connect.pdf, or breeze.pdf when the upload itself is
	 * named connect.pdf in any case. The upload stays as the document-source file, and the copy
	 * becomes the viewed file.
	 */
	private String PDFtoConnect(File dir, String file, Id sco, Context ctx) throws Exception {
		String inFile = new File(dir, file).getPath();

		String outFilename = "connect.pdf";
		if( file.toLowerCase().equals(outFilename) )
			outFilename = "breeze.pdf";
		File outFileFull = new File(dir, outFilename);

		// the converter works on a copy of the input file
		ShellUtil.copyFile(inFile, outFileFull);
		String cmd[];
		cmd = new String[] {ConfigProperty.binPath+"PDF2Connect\\PDF2Connect.exe", outFileFull.getPath()};
		printCall("PDFtoConnect '"+ file +"'", cmd);

		// The exit code is stored on the item as AF_PDF_MODIFIED: 0 for any non-negative code, its
		// magnitude otherwise, so -3 stores 3.
		int ret = ShellUtil.systemExec(cmd);
		logger.info("return code: "+ ret);
		// store 0 for non-negative exit codes, the absolute value otherwise
		int dbVal = ret;
		if(dbVal >= 0) {
			dbVal = 0;
		} else {
			dbVal = Math.abs(dbVal);
		}
		AclField aclSections = new AclField(sco, FieldName.AF_PDF_MODIFIED);
		aclSections.set(AclField.VALUE, dbVal);
		ctx.update(aclSections);
		// Only a non-negative exit writes a manifest, whose document values come from the exit
		// code (4 gives 20.00 and 4). A negative exit returns null, and parseInputFiles then
		// builds a plain pdf manifest.
		if (ret >= 0) {
			Document manifestDoc = BreezePackage.createManifest(null);
			BreezePackage.addDocument(manifestDoc, Sco.ICON_PDF, String.valueOf(5*ret)+".00", String.valueOf(ret));

			List sEntries = new LinkedList();
			sEntries.add(BreezePackage.createAssetFile(file));
			BreezePackage.addAsset(manifestDoc, "document-source", sEntries);

			List vEntries = new LinkedList();
			vEntries.add(BreezePackage.createAssetFile(outFilename));
			vEntries.add(createAssetEntryFromFile(dir, outFilename, "pdf"));
			BreezePackage.addAsset(manifestDoc, "document-view", vEntries);

			// The manifest is written to dir/breeze-manifest.xml, the name returned to the caller.
			File outFile = new File(dir, "breeze-manifest.xml");
			FileOutputStream outStream = new FileOutputStream(outFile);

			new XMLOutputter().output(manifestDoc, outStream);
			if (outStream != null) {
				outStream.flush();
				outStream.close();
			}

			return "breeze-manifest.xml";
		}
		return null;
	}

	/**
	 * Runs flv2xml once over every file ending in flv, each path prefixed by inputPath. Returns
	 * false on a non-zero exit or when any produced XML reaches maxArchiveXMLSize. The XML name
	 * replaces the last four characters, so cameraVoip_1.flv is checked as cameraVoip_1.xml.
	 */
	private boolean execFlv2XML(String inputPath, String[] files) throws Exception {
		List flvFiles = new ArrayList();

		for (int i = 0; i < files.length; i++) {
			if (files[i].toLowerCase().endsWith("flv")) {
				flvFiles.add(files[i]);
			}
		}

		String cmd[];
		cmd = new String[flvFiles.size() + 1];
		cmd[0] = ConfigProperty.binPath+"flv2xml";

		int i = 1;
		for (Iterator iter = flvFiles.iterator(); iter.hasNext();) {
			cmd[i] = inputPath + (String)iter.next();
			i++;
		}

		// run the command
		printCall("flv2xml:", cmd);
		int errorCode = ShellUtil.systemExec(cmd);
		if (errorCode != 0) {
			logger.info("flv2xml Unsuccessful.");
			return false;
		}

		// Check stream file size
		for (int j = 0; j < files.length; j++) {
			if (files[j].toLowerCase().endsWith("flv")) {
				File file = new File(inputPath + files[j].substring(0, files[j].length()-4) + ".xml");
				if (file.exists() && (file.length() >= ConfigProperty.maxArchiveXMLSize)) {
					logger.info("flv2xml File "+ file.getPath() +" is too big ("+ file.length() / 1024 +" KB) to index.");
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Fits src into width x height with the montage tool, padding with the given colour. Empty
	 * align, border, color or quality become center, 0, #000000ff and 75. A missing source or
	 * disabled builds return true without output; a non-zero exit returns false.
	 */
	private boolean resizeImage(String src, String dest, String width, String height, String align, String border, String color, String quality) throws Exception {
		if (ConfigProperty.binPath.length() == 0) {
			logger.info("resizeImage "+ src +"/"+ dest +": builds are disabled");
			return true;
		}

		if (null == align || 0 == align.length())
			align = "center";

		if (null == border || 0 == border.length())
			border = Integer.toString(0);

		if (null == color || 0 == color.length())
			color = "#000000ff";

		if (null == quality || 0 == quality.length())
			quality = "75";

		File srcFile = new File(src);

		if (!srcFile.exists()) {
			logger.info("resizeImage: source file doesn't exist '"+ src +"'");
			return true; // common, by convention, just skip it
		}

		File destFile = new File(dest);
		// Destination folders such as images/logos/ may not exist yet in a fresh output asset.
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}

		String cmd[];
		cmd = new String[] { ConfigProperty.binPath+"montage",
		                     "-geometry",		width +"x"+ height,
		                     "-gravity",		align,
		                     "-borderwidth",	border,
		                     "-bordercolor",	color,
		                     "-background",		color,
		                     "-quality",		quality,
		                     src,
		                     dest                           };

		printCall("resizeImage:", cmd);

		// The environment variable points the tool's coder modules at binPath.
		String[] env = { "MAGICK_CODER_MODULE_PATH="+ ConfigProperty.binPath };
		int errorCode = ShellUtil.systemExec(cmd, env);
		if (errorCode != 0) {
			logger.info("resizeImage: unsupported image format (montage)");
			return false;
		}

		return true;
	}

	/**
	 * Same contract as resizeImage, but with the convert tool: only quality applies (default 75)
	 * and no geometry is passed.
	 */
	private boolean convertImage(String src, String dest, String quality) throws Exception {
		if (ConfigProperty.binPath.length() == 0) {
			logger.info("convertImage "+ src +"/"+ dest +": builds are disabled");
			return true;
		}

		if (null == quality || 0 == quality.length())
			quality = "75";

		File srcFile = new File(src);

		if (!srcFile.exists()) {
			logger.info("convertImage: source file doesn't exist '"+ src +"'");
			return true; // common, by convention, just skip it
		}

		File destFile = new File(dest);
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}

		String cmd[];
		cmd = new String[] { ConfigProperty.binPath+"convert",
		                     "-quality",		quality,
		                     src,
		                     dest                           };

		printCall("convertImage:", cmd);

		int errorCode = ShellUtil.systemExec(cmd);
		if (errorCode != 0) {
			logger.info("convertImage: unsupported image format (montage)");
			return false;
		}

		return true;
	}


	/**
	 * Name and analyser exit code of one stream file handled by the time-jump repair;
	 * process-recording reports these.
	 */
	private static class FileNameExitCode 
	{
		public String fileName;
		public int exitCode;

		public FileNameExitCode(String p_fileName, int p_exitCode) {
			fileName = p_fileName;
			exitCode = p_exitCode;
		}

	}

	
	/**
	 * Repairs using the path stored for the item's output asset. With no path fallback, a failed
	 * lookup propagates.
	 */
	private static List<FileNameExitCode> processArchiveForTimeJump(Context ctx, Row scoInfo)
			throws Exception {
		return processArchiveForTimeJump(ctx, scoInfo, null);
	}	

	/**
	 * Runs RecordingAnalyser over each flv or mp4 stream whose lower-cased name starts with
	 * cameravoip, screenshare or -10, writing tempOut.<ext> in the recording folder. On exit 0
	 * with that output present, the original is moved to recBackups\<account id>\<item id> under
	 * contentPath and the output takes its name. Returns one entry per analysed file, whatever its
	 * exit code.
	 */
	private static List<FileNameExitCode> processArchiveForTimeJump(Context ctx, Row scoInfo, String path)
			throws Exception {
		
		List<FileNameExitCode> result = new ArrayList<FileNameExitCode>();
		
		Id recordingScoId = scoInfo.getId(Sco.ID);

		// Paths are built with backslashes. contentPath is converted too, so its length still
		// matches the prefix of a passed path.
		String contentBasePath = ConfigProperty.contentPath.replace('/', '\\');
		String relPath = "";

		try {
			Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId,ScoAsset.TYPE_OUTPUT);
			relPath = assetInfo.getString("physical-path").replace('/', '\\');
		} catch (Exception e) {
			// If we do not get asset id, then use directly the path passed instead of going into DB (cached scenario)
			if (path == null)
				throw e;
			// In the fallback, the passed path must start with contentPath and the rest becomes
			// the relative path. For example, contentPath C:/content/ with path C:/content/7/1/
			// gives 7\1\.
			relPath = path.substring(contentBasePath.length()).replace('/', '\\');
		}

		Id accountId =  scoInfo.getId(Sco.ACCOUNT_ID);

		String fullInputPath    = contentBasePath + relPath;
		String recordingBackupRelPath = "recBackups\\" + accountId.getDatabaseId() + "\\" + recordingScoId.getDatabaseId() ;
		String recordingBackupPath = contentBasePath + recordingBackupRelPath;

		(new File(recordingBackupPath)).mkdirs();

		File cwd = new File(fullInputPath);
		String[] files = cwd.list();
		boolean bRepaired = false;
		for (int i = 0; i < files.length; i++) {
			String curFileName = files[i].toLowerCase();
			String curFileExtension = FilenameUtils.getExtension(curFileName).toLowerCase();

			if (curFileExtension.equals("flv") || curFileExtension.equals("mp4")) {
				// check if curFileName is screenshare, cameravoip or Archive log file (raw archive log file starts with "-10")
				// only apply gap sweep tool to those
				boolean bProcessFile = (curFileName.indexOf("cameravoip") == 0 ) || (curFileName.indexOf("screenshare") == 0 ) || (curFileName.indexOf("-10") == 0);

				// The temporary output shares the stream's extension and is deleted after each
				// file, whether or not it was used.
				String tempOutPath = fullInputPath + "tempOut." + curFileExtension ;

				if(bProcessFile)
				{
					String srcFilePath = fullInputPath + files[i];
					String backupFilePath = recordingBackupPath + "\\" + files[i];

					Vector<String> command = new Vector<String>();
					command.add(ConfigProperty.binPath+"RecordingAnalyser.exe");
					command.add("\"" + srcFilePath + "\"");
					command.add("-o");
					command.add("\"" + tempOutPath + "\"");

					int errorCode = ShellUtil.systemExecLog(command.toArray(new String[command.size()]));
	
					// print cmd for reference
					StringBuilder cmdOut = new StringBuilder();;
					for(int j = 0; j< command.size(); j++) cmdOut.append(command.get(j) + " ");
					cmdOut.append(" :: exitCode:" + errorCode);
					logger.info(cmdOut.toString());

					File tempOutFile = new File(tempOutPath);

					// if the processed output is created and no error occured, replace input file with processed output file
					if(errorCode == 0 && tempOutFile.exists())
					{
						bRepaired=true;
						
						File inputFile = new File(srcFilePath);

						// Backup original file
						File backupFile = new File(backupFilePath);
						// A rename is tried first and a copy is used when it fails, both for the
						// backup and for putting the repaired file in place.
						if ( !inputFile.renameTo( backupFile))
							ShellUtil.fileCopy(inputFile, backupFile);

						File newInputFile = new File(srcFilePath);
						if ( !tempOutFile.renameTo((newInputFile ) ))
							ShellUtil.fileCopy(tempOutFile, newInputFile);
					}

					new File(tempOutPath).delete();
					result.add(new FileNameExitCode(files[i],errorCode));
				}
			}
		}

		// After any repair, the backup folder is saved through BackupManager, and the local copy
		// is deleted only if saving succeeds. Without a repair, the local backup folder is
		// removed.
		if (bRepaired) {
			// keep the original files in the backup
			if(BackupManager.saveFolder(recordingBackupRelPath, false, false, true) )
				ShellUtil.delete(new File(recordingBackupPath));
		}
		else
			ShellUtil.delete(new File(recordingBackupPath));
		

		return result;
	}		

	/**
	 * Restores the backed-up originals over the repaired streams. The backup folder is fetched
	 * through BackupManager, and each file in it replaces the same name in the recording folder.
	 * On full success both the local and the stored backup are deleted. Returns false when no
	 * backup folder exists locally or a copy fails; the loop stops at the first failure.
	 */
	private static boolean revertTimeJumpProcessing(Context ctx, Row scoInfo)
			throws Exception {
		
		boolean bRetVal = true;
		
		Id recordingScoId = scoInfo.getId(Sco.ID);

		Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId,ScoAsset.TYPE_OUTPUT);
		String relPath = assetInfo.getString("physical-path").replace('/', '\\');
		String contentBasePath = ConfigProperty.contentPath.replace('/', '\\');

		Id accountId =  scoInfo.getId(Sco.ACCOUNT_ID);

		String fullInputPath    = contentBasePath + relPath;
		String recordingBackupRelPath = "recBackups\\" + accountId.getDatabaseId() + "\\" + recordingScoId.getDatabaseId() ;
		String recordingBackupPath = contentBasePath + recordingBackupRelPath;
		
		//we can get the file from backup. If not, we cannot revert anything.
		Boolean bFromBackup = (BackupManager.retrieveFolder(recordingBackupRelPath));
		
		File recordingBackupFolder = new File(recordingBackupPath);
		if( recordingBackupFolder.exists() ) {
			String backupFiles[] = recordingBackupFolder.list();
			for ( String curBackFileName : backupFiles) { 
				(new File(fullInputPath, curBackFileName)).delete();
				try {
					ShellUtil.fileCopy(new File(recordingBackupFolder, curBackFileName), new File(fullInputPath, curBackFileName));
				} 
				catch ( Exception e ) {
					bRetVal = false;
					break;
				}
			}
	
			if(bRetVal) {
				// delete the local copy, and the BRZ in the backup server.
				ShellUtil.delete(new File(recordingBackupPath));
				BackupManager.deleteBackup(recordingBackupFolder, false);
			}
			else if(bFromBackup) {
				// if file was from backup, but we had a problem with coping, dlete the "retrieved" folder.
				ShellUtil.delete(new File(recordingBackupPath));
			}
		}
		else
			bRetVal = false;

		return bRetVal;
	}		
	
	
	/**
	 * Builds document-metadata.xml for a recording. flv2xml indexes the streams, archive2index.xsl
	 * turns indexstream.xml into sco_metadata.xml, and a SAX pass through SwapIdHandler rewrites
	 * that into metadataFile. Returns false, without metadata, when flv2xml fails or its output is
	 * too large.
	 */
	private boolean doArchiveIndex(Context ctx, String inputPath, String metadataFile, String[] files) throws Exception {

		if(!execFlv2XML(inputPath, files)){
			logger.error("BuildInput Archive "+ inputPath +" is built without indexing because of errors described above.");
			return false;
		}
		
		String xslUrl = getResource("index/archive2index.xsl");
		String tmpMetaFile = inputPath + "sco_metadata.xml";
		String xsltArgs[] = {inputPath + "indexstream.xml", xslUrl, tmpMetaFile, "base-path=file:/"+inputPath};
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
		// Now swap the ids

		FileOutputStream ostream = new FileOutputStream(metadataFile);
		XMLOutputHandler oh = new XMLOutputHandler(ostream);
		Parser p = SAXParserFactory.getSAXParser();
		p.setDocumentHandler(new SwapIdHandler(ctx, oh));
		// The intermediate file is read as UTF-8.
		p.parse(new InputSource(new BufferedReader(
				                       new InputStreamReader(
				                                new FileInputStream(tmpMetaFile) , "utf-8"))));
		return true;
	}

	/**
	 * Adds a connect-version element to the metadata root only when none exists, then rewrites the
	 * file pretty-printed; an existing element is never changed.
	 */
	private void optionallyPutConnectVersion(String metadataFile, int version) throws Exception
	{
		Document metaDataDoc = SAXParserFactory.getSAXBuilder().build(new File(metadataFile));

		Element metaDataRoot = metaDataDoc.getRootElement();
		Element connectVersion = metaDataRoot.getChild("connect-version");

		if(connectVersion != null){
			return;
		}

		connectVersion = new Element("connect-version");
		connectVersion.setText(Integer.toString(version));

		metaDataRoot.addContent(connectVersion);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(metadataFile));
		try {
			outputter.output(metaDataDoc, out);
		} finally {
			if (null != out) {
				out.close();
			}
		}

	}

	/**
	 * Derives the recorded version, or -1 when nothing is found. First it looks for a
	 * connect-version element in document-metadata.xml. Then, in indexstream.xml, a Number of at
	 * least 8.1 right after a String __start__ that follows a Method playEvent, truncated to int
	 * (8.1 gives 8, 9.5 gives 9). Last, a StreamManagerId_Mainstream object gives 8. A missing or
	 * unreadable indexstream.xml throws.
	 */
	private int getConnectVersion(String archivePath) throws Exception
	{
        int connectVersion = -1;
        Element connectVersionNode = null;
        try
        {
            String metadataFile = archivePath + File.separator + "document-metadata.xml";

            Document metaDataDoc = SAXParserFactory.getSAXBuilder().build(new File(metadataFile));
            Element metaDataRoot = metaDataDoc.getRootElement();
            connectVersionNode = metaDataRoot.getChild("connect-version");
        }
        catch(Exception e){ logger.debug("Couldn't parse metadata file!! due to: " + e.getMessage()); }

		// Metadata parse errors are only logged, so the search falls through to indexstream.xml.
		if(connectVersionNode!=null){
			connectVersion = Integer.parseInt(connectVersionNode.getValue());
		}
		else {
	        // 8.1+ has version info in indexstream.xml
			String indexStreamPath = archivePath + File.separator + "indexstream.xml";
	        Document indexStreamDoc = SAXParserFactory.getSAXBuilder().build(new File(indexStreamPath));
	        String xPathExpVersion = "/root/Message/Number[preceding-sibling::*[position()=1][self::String][text()='__start__'][preceding-sibling::*[position()=1][self::Method][text()='playEvent']]][number(text())>=8.1]";

	        Element versionNode = ((Element) XPath.selectSingleNode( indexStreamDoc, xPathExpVersion));
	        if(versionNode!=null){
	        	connectVersion = (int)Float.parseFloat(versionNode.getText());
	        }
	        else{
	            // 8.0 versions will not have any version info in indexstream.xml,
	        	// let's look for associated StreamManager
		        String xPathExpStrMgr = "/root/Message/Object/name[text()='StreamManagerId_Mainstream']";

	        	Element streamMgrNode = ((Element) XPath.selectSingleNode( indexStreamDoc, xPathExpStrMgr));
	        	if(streamMgrNode != null){
	        		connectVersion = 8;
	        	}
	        }
		}

        return connectVersion;
	}

	/**
	 * SAX filter that copies events to the output handler. It replaces the document-id of each
	 * link element with the id of that item's meta asset, and keeps the attribute when the lookup
	 * fails. Events this class does not override, such as processing instructions or ignorable
	 * whitespace, are dropped by HandlerBase's empty defaults.
	 */
	private static class SwapIdHandler extends HandlerBase {

		private static final String ELE_LINK = "link";
		private static final String ATTR_DOC_ID = "document-id";
		private Context		m_ctx;
		private XMLOutputHandler m_oh;

		public SwapIdHandler(Context ctx, XMLOutputHandler oh) {
			m_ctx = ctx;
			m_oh = oh;
		}

		@Override
		public void startDocument() throws SAXException {
			m_oh.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			m_oh.endDocument();
		}

		@Override
		public void startElement(String name, AttributeList attrs) throws SAXException {
			// The copy keeps the other attributes; only document-id is removed and re-added with
			// its original type.
			AttributeListImpl newAttrs = new AttributeListImpl(attrs);
			if(ELE_LINK.equals(name)){
				String docId = attrs.getValue(ATTR_DOC_ID);
				if(null != docId){
					try{
					    Sco sco = new Sco();
					    sco.set(Sco.ID, docId);
					    Asset asset = DataManager.getAsset(m_ctx, sco, ScoAsset.TYPE_META);
					    newAttrs.removeAttribute(ATTR_DOC_ID);
					    newAttrs.addAttribute(ATTR_DOC_ID, attrs.getType(ATTR_DOC_ID), asset.getString(Asset.ID));
					 }catch(Exception e){/*ignore, just don't modify*/}
				}
			}
			m_oh.startElement(name, newAttrs);
		}

		@Override
		public void characters(char[] str, int offset, int len) throws SAXException {
			m_oh.characters(str, offset, len);
		}

		@Override
		public void endElement(String name) throws SAXException {
			m_oh.endElement(name);
		}
	}

	/**
	 * Lists the recording's telephony files through telephony.xsl into telephony-files.xml and
	 * checks each download target in inputPath. When any file is missing it queues a pending
	 * download and returns true, or throws AudioDownloadAborted if the item already has an
	 * indefinite-download flag. Returns false when all files exist or none are listed.
	 */
	private boolean doArchiveTelephonyDownload(String telephonyHost, Context ctx, Id scoId, String inputPath) throws Exception {
		String xslUrl = getResource("webapp/telephony.xsl");
		String outputFile = inputPath + "telephony-files.xml";
		String xsltArgs[] = {inputPath + "indexstream.xml", xslUrl, outputFile};

		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);

		// Read the outputsteam and get the fields for the download.
		InputStreamReader reader = new InputStreamReader(new FileInputStream(outputFile), "UTF-8");
		Document doc = SAXParserFactory.getSAXBuilder().build(reader);
		Element root = doc.getRootElement();

		String adaptorId = null;
		List files = root.getChildren("file");
		String downloadURLs[] = new String[files.size()];
		String headers[] = new String[files.size()];
		int i = 0;
		boolean missingFiles = false;
		for (Iterator iter = files.iterator(); iter.hasNext();) { // process all files from indextream.xml
			Element file = (Element)iter.next();
			// A file without adaptor-id falls back to the item's adaptor from the database. The id
			// left after the loop, from the last file, is used for the pending download.
			adaptorId = file.getChildText("adaptor-id");
			if ( null == adaptorId || "".equals(adaptorId) ) {
				// no <adaptor-id> entry in indexstream.xml, so get the adaptor id from database.
				logger.info("Adaptor Id was not found. Trying to get from database");
				Row r = TelephonyDAL.getTelephonyAdaptor(ctx, scoId);
				adaptorId = r.getString(TeleProvider.ADAPTOR_ID);
			}
			logger.info("Adaptor Id: "+adaptorId);
			downloadURLs[i] = file.getChildText("download-url");
			headers[i] = file.getChildText("download-header");
			// The local name is the URL's last path segment, so a download-url ending in
			// /calls/part1.mp3 is checked as inputPath + part1.mp3.
			File targetFile = new File(inputPath + downloadURLs[i].substring(downloadURLs[i].lastIndexOf('/')+1));
			missingFiles = missingFiles || !targetFile.exists();
			i++;
		}

		if(missingFiles && (files.size() > 0))
		{
			//If we already got Indefinite download aborted during meeting, builder is going to abort from here
			if(!TelephonyDAL.checkIndefiniteAudioDownload(ctx, scoId)) {
				TelephonyManager.addPendingAudioDownload(telephonyHost, ctx, scoId, downloadURLs, headers, adaptorId);
				return true;
			} else {
				throw new StatusException.AudioDownloadAborted();
			}
		}

		return false;
	}

	/**
	 * Copies into outputPath, which must end with a separator, the file in inputDir whose name
	 * starts with fileName; two or more matches throw TooMuchData. With no match or no inputDir, a
	 * match from the previous version's output is copied instead. Nothing is copied when neither
	 * has one.
	 */
	private void copyFileIfExistorGetFromWebapp(File inputDir, File previousVersionOutputDir,
			String outputPath, final String fileName ) throws Exception {

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(fileName);
			}
		};


		boolean fileCopied = false;
		if((inputDir != null) && (inputDir.exists())) {
			File[] list = inputDir.listFiles(filter);
			if(list.length > 1) {
				throw new StatusException.TooMuchData();
			}
			else if(list.length > 0) {
				// copy to output
				ShellUtil.copyFile(list[0], new File(outputPath + list[0].getName()));
				fileCopied = true;
			}
		}
		else
			logger.info("copyFileIfExistorGetFromWebapp: inputDir  doesn't exist '"+ inputDir +"'");

		if(((null != previousVersionOutputDir) && previousVersionOutputDir.exists()) && !fileCopied) {
			File[] list = previousVersionOutputDir.listFiles(filter);
			if(list.length > 0) {
				// copy to output
				ShellUtil.copyFile(list[0], new File(outputPath + list[0].getName()));
			}
		}
	}

	// REVIEW: similar to doWebAppCustomization
	private void doEventHTML(Context ctx, Asset inputAsset, List assetList, Row outputAsset, Id sco, String outputPath) throws Exception {

		// Fills the event output folder with four image groups: event_listing, event_banner_small,
		// event_banner_large and speaker_image. Each comes from the new input or, failing that,
		// from the latest output version, which is installed through asset-install before copying.
		File outputDir = new File(outputPath);
		if(!outputDir.exists()) {
			outputDir.mkdirs();
		}

		String inputPath = ConfigProperty.contentPath + inputAsset.getString(Asset.PHYSICAL_PATH);

		// input folder
		File inputDir = new File(inputPath);
		File previousVersionOutputDir = null;

        Asset prevOutputAsset = null;
        ScoAsset scoAsset = null;
        // A NoData while reading the latest output leaves prevOutputAsset null, so only input
        // files are copied.
        try {
            scoAsset = new ScoAsset(sco);
            scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
            scoAsset.set(ScoAsset.VERSION, ScoManager.getMaxVersion(ctx, sco, ScoAsset.TYPE_OUTPUT));
            Row outputAssetInfo = ctx.fetch(scoAsset);
            prevOutputAsset = new Asset(ctx.fetch(new Asset(outputAssetInfo.getId(Asset.ID))));
        } catch (StatusException.NoData except) {
        		logger.info(" no output asset for sco with id " + sco.getDatabaseId() + " with version " + scoAsset.getLong(ScoAsset.VERSION));
        }

        // do we have any previous outout asset, pick that up...
        if (prevOutputAsset != null) {
	        try {
				ActionRequest installReq = new ActionRequest(prevOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				String previousVersionOutputPath = ConfigProperty.contentPath + prevOutputAsset.getString(Asset.PHYSICAL_PATH);
				previousVersionOutputDir = new File(previousVersionOutputPath);
	        } catch (StatusException.NoData except) {
	        		logger.info("doEventHTML Exception thrown  ", except);
	        }
        }

        // copy the input files (or those of the previous version) to output
        copyFileIfExistorGetFromWebapp(inputDir, previousVersionOutputDir, outputPath, "event_listing");
        copyFileIfExistorGetFromWebapp(inputDir, previousVersionOutputDir, outputPath, "event_banner_small");
        copyFileIfExistorGetFromWebapp(inputDir, previousVersionOutputDir, outputPath, "event_banner_large");
        copyFileIfExistorGetFromWebapp(inputDir, previousVersionOutputDir, outputPath, "speaker_image");
	}

	/**
	 * Reuses the output asset already linked to this version, or creates one and links it; event
	 * output files are then written straight into its folder.
	 */
	private void doEventCustomization(Context ctx, Asset inputAsset, List assetList, Id scoId, long version)
	throws Exception
{

		// get the output asset of this version, or create one
		Sco sco = new Sco(scoId);
		ScoAsset scoAsset = new ScoAsset(scoId);
		scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
        scoAsset.set(ScoAsset.VERSION, version);


        Asset outputAssetObj = null;
        try {
	        Id outputAsset = ctx.fetch(scoAsset).getId(ScoAsset.ASSET_ID);
	        outputAssetObj = new Asset(ctx.fetch(new Asset(outputAsset)));
        } catch(StatusException.NoData e) {
        	// The new asset is created with version 0 and linked at the build's version.
        	outputAssetObj = createAsset(ctx, assetList, scoId, ScoAsset.TYPE_OUTPUT, 0);
    		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, outputAssetObj, version);
        }

		doEventHTML(ctx, inputAsset, assetList, outputAssetObj, scoId, ConfigProperty.contentPath + outputAssetObj.getString(Asset.PHYSICAL_PATH));
}

	/**
	 * Only the {ds-sync} task does work here. It creates an output asset whose folder receives the
	 * sync logs and runs SyncService, passing preview=true through. It then links the asset at the
	 * next version and queues an entry for the log file and, if there are warnings, for the
	 * warning log. Other {…} names return with nothing added.
	 */
	private void doImportUserTask(Context ctx, ActionRequest req, List assetList, Sco sco, Asset input, long version, ActionResponse resp) throws Exception 
	{
		if (sco.getString(Sco.NAME).equals("{ds-sync}")) {

			boolean isPreview = false;
			if(req.contains("preview") && req.getBoolean("preview")) {
				isPreview = true;
			}			

			// create output asset
            Asset asset = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0L);

			// the log folder is the output asset's folder
			File logDir = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));
			logDir.mkdirs();

			SyncService syncService = SyncService.getSyncService(ctx);
			Scheduler.updateJobProgress();
			SyncResult result = null;
			try {
				result = syncService.sync(ctx, logDir, isPreview);
			} catch (SyncException ex) {
				// A UserBranchError sync failure becomes IllegalOperation, which execute answers
				// by undeploying the input; other sync failures propagate unchanged.
				if (ex.getMessage().indexOf("UserBranchError") > -1) {
					throw new StatusException.Invalid.IllegalOperation("SyncSettings", 0);
				} else {
					throw ex;
				}
			}

            // The version is recomputed here from the stored maximum, replacing the one passed in.
            version = ScoManager.getMaxVersion(ctx, sco) + 1;
            createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, asset, version);

            HashMap entries = new HashMap();
			// Entry file names are the last /-separated segment of each log path.
			Row outputRow = createAssetEntry(assetList, asset.getId(Asset.ID), result.getLogPath().substring(result.getLogPath().lastIndexOf("/") + 1), 0, 0, null, null, null);
			entries.put(outputRow.getString("filename"), outputRow);

			Scheduler.updateJobProgress();
			if (result.hasWarnings()) {
				Row warningRow = createAssetEntry(assetList, asset.getId(Asset.ID), result.getWarningLogPath().substring(result.getWarningLogPath().lastIndexOf("/") + 1), 0, 0, null, null, null);
				entries.put(warningRow.getString("filename"), warningRow);
			}
		}
	}

	// REVIEW: similar to doEventHTML
	private void doWebAppCustomization(Context ctx, List assetList, Sco sco, Asset input, long version) throws Exception
	{
		// Creates the output asset and fits banner.img and banner2.img into 360x50 transparent
		// PNGs under images/logos/, or carries over the previous logos when editing. It then
		// renders the account's colours into styles/banner_colors.css.
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);
		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		//resize the banner.img and copy it to the output sco as banner_logo.png
		if(new File( inputPath + "banner.img").exists()){
			resizeImage( inputPath + "banner.img", outputPath + "images/logos/banner_logo.png", "360", "50", "center", "0", "transparent", null);
		} else {
			// see if there is a banner image in previous version (for update only)
			try {
		        Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
		        String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				// The previous output is installed before its files are checked. Carry-over
				// happens only when this build's version is above the item's stored version.
				ctx.dispatch("asset-install", installReq, new ActionResponse());
		        // locate previous banner logo assets, and copy it to current
		        if ((version > sco.getLong(Sco.VERSION)) && (new File(prevOutputPath + "images/logos/banner_logo.png")).exists()) {
		        		File outputDir = new File(outputPath + "images/logos/");
		        		outputDir.mkdirs();
		        		ShellUtil.copyFile(new File(prevOutputPath + "images/logos/banner_logo.png"), new File(outputPath + "images/logos/banner_logo.png"));
		        }
			}
			catch (StatusException.NoData e) {
				// no previous data to copy from, this is allowed.
			}
		}

		//resize the banner2.img and copy it to the output sco as banner_logo2.png
		if(new File( inputPath + "banner2.img").exists()){
			resizeImage( inputPath + "banner2.img", outputPath + "images/logos/banner_logo2.png", "360", "50", "center", "0", "transparent", null);
		} else {
			// see if there is a banner image in previous version (for update only)
			try {
		        Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
		        String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
		        // locate previous banner logo assets, and copy it to current
		        if ((version > sco.getLong(Sco.VERSION)) && (new File(prevOutputPath + "images/logos/banner_logo2.png")).exists()) {
		        		File outputDir = new File(outputPath + "images/logos/");
		        		outputDir.mkdirs();
		        		ShellUtil.copyFile(new File(prevOutputPath + "images/logos/banner_logo2.png"), new File(outputPath + "images/logos/banner_logo2.png"));
		        }
			}
			catch (StatusException.NoData e) {
				// no previous data to copy from, this is allowed.
			}
		}

		//Get the colors xml and convert it to css
		File xmlOutputFile = new File(outputPath + "banner_colors.xml");
		File cssOutputFile = new File(outputPath + "styles/banner_colors.css");
		if(!xmlOutputFile.getParentFile().exists()){
			xmlOutputFile.getParentFile().mkdirs();
		}
		if(!cssOutputFile.getParentFile().exists()){
			cssOutputFile.getParentFile().mkdirs();
		}

		//The xml represents the data and xsl the presentation. Here we get a representation of the colors from the xsl and
		//later it would get modified by the xsl.

		FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
		XMLOutputHandler dh = new XMLOutputHandler(ostream);
		ActionResponse resp = new ActionResponse();
		//HACK!!! we don't have a account info over webapp, so we have to dispatch this action
	    ActionRequest req = new ActionRequest(new HashMap(), ctx);
	    req.set(Account.ID, ctx.getAccount());
	    // The account-info response is serialised as XML into banner_colors.xml, and
	    // banner_colors.xsl then turns it into the CSS file. The stream is closed before the
	    // transform reads the file.
	    ctx.dispatch("account-info", req, resp);

	    resp.parse(dh, true, true);
	    ostream.close();

	    String xslUrl = getResource("webapp/banner_colors.xsl");
		String xsltArgs[] = {xmlOutputFile.getPath(), xslUrl, cssOutputFile.getPath()};
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
	}

	private void doLoginCustomization(Context ctx, List assetList, Sco sco, Asset input, long version) throws Exception
	{

		// Produces login logos under images/logos/. login.img is fitted into 410x310 as two JPEG
		// and two PNG variants, and login.side.img is converted at quality 100 into four variants.
		// Each image kind not uploaded is copied from the previous output. The colours are then
		// rendered into styles/login_colors.css.
		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		boolean loginImgExists = new File( inputPath + "login.img").exists();
		boolean loginSideImgExists = new File(inputPath + "login.side.img").exists();
		// With neither image uploaded, previous logos are copied only when editing (version above
		// the stored one). With at least one uploaded, previous files of the other kind are copied
		// regardless of version.
		if( !loginImgExists && !loginSideImgExists ) {
			// see if there is a login image in previous version (for update only)
			try {
		        Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
		        String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				// if we are editing an existing customization.,
				if (version > sco.getLong(Sco.VERSION))
		        {
					boolean previousLoginLogoImgExists = new File(prevOutputPath + "images/logos/login_logo.png").exists();
					boolean previousLoginSideLogoImgExists = new File(prevOutputPath + "images/logos/login_side_logo.png").exists();

					if (previousLoginLogoImgExists || previousLoginSideLogoImgExists) {
						File outputDir = new File(outputPath + "images/logos/");
						outputDir.mkdirs();

						if (previousLoginLogoImgExists) {
							if( new File(prevOutputPath + "images/logos/login_logo_html.jpg").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.jpg"), new File(outputPath + "images/logos/login_logo_html.jpg"));
							if( new File(prevOutputPath + "images/logos/login_logo_html.png").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.png"), new File(outputPath + "images/logos/login_logo_html.png"));
							if( new File(prevOutputPath + "images/logos/login_logo.jpg").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.jpg"), new File(outputPath + "images/logos/login_logo.jpg"));
							if( new File(prevOutputPath + "images/logos/login_logo.png").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.png"), new File(outputPath + "images/logos/login_logo.png"));
						}

						if (previousLoginSideLogoImgExists) {
							if( new File(prevOutputPath + "images/logos/login_side_logo_html.jpg").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.jpg"), new File(outputPath + "images/logos/login_side_logo_html.jpg"));
							if( new File(prevOutputPath + "images/logos/login_side_logo_html.png").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.png"), new File(outputPath + "images/logos/login_side_logo_html.png"));
							if( new File(prevOutputPath + "images/logos/login_side_logo.jpg").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.jpg"), new File(outputPath + "images/logos/login_side_logo.jpg"));
							if( new File(prevOutputPath + "images/logos/login_side_logo.png").exists() )
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.png"), new File(outputPath + "images/logos/login_side_logo.png"));
						}
					}

		        }
			}
			catch (StatusException.NoData e) {
				// no previous data to copy from, this is allowed.
			}
		}
		else{
			// see if there is a login image in previous version
			// we may have to use some (but not all ) from previous version
			try {
		        Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
		        String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

		        File outputDir = new File(outputPath + "images/logos/");
				outputDir.mkdirs();

				// copy the previous login images that are not replaced
		        if (!loginImgExists){
					if( new File(prevOutputPath + "images/logos/login_logo_html.jpg").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.jpg"), new File(outputPath + "images/logos/login_logo_html.jpg"));
					if( new File(prevOutputPath + "images/logos/login_logo_html.png").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.png"), new File(outputPath + "images/logos/login_logo_html.png"));
					if( new File(prevOutputPath + "images/logos/login_logo.jpg").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.jpg"), new File(outputPath + "images/logos/login_logo.jpg"));
					if( new File(prevOutputPath + "images/logos/login_logo.png").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.png"), new File(outputPath + "images/logos/login_logo.png"));
		        }

		        if(!loginSideImgExists){
					if( new File(prevOutputPath + "images/logos/login_side_logo_html.jpg").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.jpg"), new File(outputPath + "images/logos/login_side_logo_html.jpg"));
					if( new File(prevOutputPath + "images/logos/login_side_logo_html.png").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.png"), new File(outputPath + "images/logos/login_side_logo_html.png"));
					if( new File(prevOutputPath + "images/logos/login_side_logo.jpg").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.jpg"), new File(outputPath + "images/logos/login_side_logo.jpg"));
					if( new File(prevOutputPath + "images/logos/login_side_logo.png").exists() )
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.png"), new File(outputPath + "images/logos/login_side_logo.png"));
		        }
			}
			catch (StatusException.NoData e) {
				// no previous data to copy from, this is allowed.
			}

		    if (loginImgExists){
		    	// JPEG variants are padded with #000001ff and PNG variants with transparent.
		    	resizeImage( inputPath + "login.img", outputPath + "images/logos/login_logo_html.jpg", "410", "310", "center", "0", "#000001ff", null);
		    	resizeImage( inputPath + "login.img", outputPath + "images/logos/login_logo_html.png", "410", "310", "center", "0", "transparent", null);
		    	resizeImage( inputPath + "login.img", outputPath + "images/logos/login_logo.jpg", "410", "310", "center", "0", "#000001ff", null);
		    	resizeImage( inputPath + "login.img", outputPath + "images/logos/login_logo.png", "410", "310", "center", "0", "transparent", null);
		    }

		    if(loginSideImgExists){
			    convertImage( inputPath + "login.side.img", outputPath + "images/logos/login_side_logo_html.jpg", "100");
			    convertImage( inputPath + "login.side.img", outputPath + "images/logos/login_side_logo_html.png", "100");
			    convertImage( inputPath + "login.side.img", outputPath + "images/logos/login_side_logo.jpg", "100");
			    convertImage( inputPath + "login.side.img", outputPath + "images/logos/login_side_logo.png", "100");
		    }
		}

		//Get the colors xml and convert it to css
		File xmlOutputFile = new File(inputPath + "login_colors.xml");
		// Unlike the banner case, the intermediate colours XML is written into the input folder;
		// only the CSS goes to the output.
		File cssOutputFile = new File(outputPath + "styles/login_colors.css");
		if(!xmlOutputFile.getParentFile().exists()){
			xmlOutputFile.getParentFile().mkdirs();
		}
		if(!cssOutputFile.getParentFile().exists()){
			cssOutputFile.getParentFile().mkdirs();
		}

		//The xml represents the data and xsl the presentation. Here we get a representation of the colors from the xsl and
		//later it would get modified by the xsl.

		FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
		XMLOutputHandler dh = new XMLOutputHandler(ostream);
		ActionResponse resp = new ActionResponse();
		//HACK!!! we don't have a account info over webapp, so we have to dispatch this action
	    ActionRequest req = new ActionRequest(new HashMap(), ctx);
	    req.set(Account.ID, ctx.getAccount());
	    ctx.dispatch("account-info", req, resp);

	    resp.parse(dh, true, true);
	    ostream.close();

	    String xslUrl = getResource("webapp/login_colors.xsl");
		String xsltArgs[] = {xmlOutputFile.getPath(), xslUrl, cssOutputFile.getPath()};
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);

	}

	// REVIEW: similar to doWebappCustomization
	private void doMeetingCustomization(Context ctx, List assetList, Sco sco, Asset input, long version) throws Exception {
		// Without an input asset nothing is built and no output asset is created.
		if(input==null) return;

		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		//resize the breeze_live.img and copy it to the output sco as the img_logoPill images
		//size 50x31
		if(new File( inputPath + "breeze_live.img").exists()){
			// breeze_live.img becomes four 50x31 logo variants, all padded transparent.
			resizeImage( inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill_html.png", "50", "31", "center", "0", "transparent", null);
			resizeImage( inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill.png", "50", "31", "center", "0", "transparent", null);
			resizeImage( inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill_html.jpg", "50", "31", "center", "0", "transparent", null);
			resizeImage( inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill.jpg", "50", "31", "center", "0", "transparent", null);
		} else {
			// see if there is a logo image in the previous version and copy it to output
			try {
		        Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
		        String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				// if we are editing an existing customization.,
		        if ((version > sco.getLong(Sco.VERSION)) && (new File(prevOutputPath + "images/logos/img_logoPill.png")).exists()) {
		        	// Carry-over needs img_logoPill.png in the previous output; the other three
		        	// variants follow only when present.
		        	File outputDir = new File(outputPath + "images/logos/");
		        	outputDir.mkdirs();
		        	ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill.png"), new File(outputPath + "images/logos/img_logoPill.png"));
		        	if( new File(prevOutputPath + "images/logos/img_logoPill.jpg").exists() )
		        		ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill.jpg"),new File(outputPath + "images/logos/img_logoPill.jpg"));
		        	if( new File(prevOutputPath + "images/logos/img_logoPill_html.png").exists() )
		        		ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill_html.png"),new File(outputPath + "images/logos/img_logoPill_html.png"));
		        	if( new File(prevOutputPath + "images/logos/img_logoPill_html.jpg").exists() )
		        		ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill_html.jpg"),new File(outputPath + "images/logos/img_logoPill_html.jpg"));
		        }
			}
			catch (StatusException.NoData e) {
				// no previous data to copy from, this is allowed.
			}
		}

		//Get the colors xml and convert it to xml
		File xmlOutputFile = new File(outputPath+"meeting_colors.xml");
		// For each supported locale, the default meeting-<locale>.xml from webCommonPath is
		// appended to the account-info response. The result is written to meeting_colors.xml and
		// transformed with meeting-en.xsl into meeting-<locale>.xml in the output, so locales en
		// and fr give meeting-en.xml and meeting-fr.xml. meeting_colors.xml is overwritten on each
		// pass.
		String[] supportedLocales = LocalizationPrefs.getLocaleNames();

		for (int i = 0; i < supportedLocales.length; i++){
			// Combine color changes with the default xml
			File defaultXMLFile = new File(ConfigProperty.webCommonPath+"meeting-"+supportedLocales[i]+".xml");

			Document doc = SAXParserFactory.getSAXBuilder(false).build(new FileInputStream(defaultXMLFile));
			Element root = (Element) doc.getRootElement().detach();  // detatch nulls the parent meaning it can be added to another document later
			File cssOutputFile = new File(outputPath+"meeting-"+supportedLocales[i]+".xml");
			if(!xmlOutputFile.getParentFile().exists()){
				xmlOutputFile.getParentFile().mkdirs();
			}
			if(!cssOutputFile.getParentFile().exists()){
				cssOutputFile.getParentFile().mkdirs();
			}

			//The xml represents the data and xsl the presentation. Here we get a representation of the colors from the xsl and
			//later it would get modified by the xsl.

			FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
			XMLOutputHandler dh = new XMLOutputHandler(ostream);
			ActionResponse resp = new ActionResponse();

			//HACK!!! we don't have a account info over webapp, so we have to dispatch this action
			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set(Account.ID, ctx.getAccount());
		    ctx.dispatch("account-info", req, resp);
		    resp.add(root);
		    resp.parse(dh, true, true);
			ostream.close();

		    String xslUrl = getResource("webapp/meeting-en.xsl");
			String xsltArgs[] = {xmlOutputFile.getPath(), xslUrl, cssOutputFile.getPath()};

			printCall("XSLT", xsltArgs);
			XSLT.exec(xsltArgs);
		}
	}

	/**
	 * Logs one line per external call: the task, each argument in double quotes, then ..., e.g.
	 * calling XSLT "a.xml" "b.xsl" "c.css"...
	 */
	private static void printCall(String task, String[] args) {
		StringBuffer t = new StringBuffer(160);

		t.append("calling ").append(task);
		for (int i = 0; i < args.length; i++) {
			t.append(" \"").append(args[i]).append("\"");
		}
		t.append("...");
		logger.info(t.toString());
	}

	/**
	 * Constructing HandleAction is the whole of init. It declares no constructor, so its effect
	 * lies in the ActionHandler base.
	 */
	public void init() {
		new HandleAction();
	}

	/**
	 * The build-input action on the build queue; its execute drives a whole build, from the stored
	 * input to a new item version.
	 */
	private class HandleAction extends com.lanvadex.airspeed.ActionHandler {

		public String	getName()	{ return "build-input"; }
		public String	getQueue()	{ return "build"; }
		public int		getUpdate()	{ return 2; }
		public long		getAccess()	{ return 5L; }
		public String	getModuleId(){ return "BUILDER";}

		/**
		 * Order matters here. The input is looked up and installed, and parseInputFiles runs. One
		 * transaction writes the assets and other rows, and each linked asset is then deployed. A
		 * second transaction writes the sco-asset links and the version, so links are stored only
		 * after their assets are deployed.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id sco = req.getId(Sco.ID);
			Row scoInfo = ctx.fetch(new Sco(sco));

			// The build works on the highest stored version and ends by recording it as the item's
			// version.
			long version = ScoManager.getMaxVersion(ctx, sco);

			// Without MODIFY on the item, a limited admin naming their own account in acl-id may
			// still build if they hold CUSTOMIZATION on the account; anyone else gets the original
			// exception.
			try { // check permissions
				ctx.checkPermissions(Context.Perm.MODIFY, sco);
			}
			catch (Exception e) {
				// check for a limited admin creating a user task
				if (req.contains("acl-id") && req.getLong("acl-id") == ctx.getAccount().getDatabaseId() && ctx.isLimitedAdmin()) {
					ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
				}
				else {
					throw e;
				}
			}
			Asset inputAsset = null;

			// The input asset is the one linked as input at this version; NoData leaves it null.
			try {
		        ScoAsset scoAsset = new ScoAsset(sco);
		        scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_INPUT);
		        scoAsset.set(ScoAsset.VERSION, version);

		        Row inputAssetInfo = ctx.fetch(scoAsset);
		        inputAsset = new Asset(ctx.fetch(new Asset(inputAssetInfo.getId(Asset.ID))));
			}
			catch (StatusException.NoData e) {
				// ignore. not all SCOs have an input asset
			}

			if (inputAsset != null) {
				// temporary install of the asset
				try {
					ActionRequest installReq = new ActionRequest(inputAsset, ctx);
					// A NoData while installing is logged, and the build goes on.
					ctx.dispatch("asset-install", installReq, new ActionResponse());
				} catch (StatusException.NoData e) {
					logger.info("Exception thrown", e);
				}
			}

	        // build the asset and return the new asset list
			List updates = null;

			// is-attachment counts only when present and true.
			try {
				updates = parseInputFiles(ctx, req, scoInfo, inputAsset, version, req.contains("is-attachment") &&
				                          req.getBoolean("is-attachment"), resp);
			} catch (StatusException.Invalid.Format e) {
				// undeploy the input and purge a content sco that has no previous valid content
				ActionRequest installReq = new ActionRequest(inputAsset, ctx);
				// On a format or illegal-operation failure the input is undeployed, and a content
				// item with no earlier valid content is purged before rethrowing.
				ctx.dispatch("asset-undeploy", installReq, new ActionResponse());
				if (scoInfo.getLong(Sco.TYPE) == Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT) && 
				        !ScoDAL.scoHasPreviousValidContent(ctx, sco)) {
                    ScoDAL.purgeSco(ctx, sco);
                }
				throw e;
			} catch (StatusException.Invalid.IllegalOperation e) {
				// undeploy the input and purge a content sco that has no previous valid content
				ActionRequest installReq = new ActionRequest(inputAsset, ctx);
				ctx.dispatch("asset-undeploy", installReq, new ActionResponse());
				if (scoInfo.getLong(Sco.TYPE) == Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT) && 
				        !ScoDAL.scoHasPreviousValidContent(ctx, sco)) {
                    ScoDAL.purgeSco(ctx, sco);
                }
				throw e;
			}


			List scoAssets = new LinkedList();

			ctx.beginTrans();

			// Rows are written in list order. Each asset whose folder exists first gets its byte
			// and file counts, and its size in KB is added to the quota, so 5,000,000 bytes adds
			// 4882.
			for (Iterator i = updates.iterator(); i.hasNext(); ) {
				Info info = (Info) i.next();

				if (info instanceof Asset) {
					Asset asset = (Asset) info;
					File file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));

					if (file.exists()) {
						long[] values = ShellUtil.diskUsage(file, null);
						asset.set(Asset.BYTE_COUNT, values[0]);
						asset.set(Asset.FILE_COUNT, values[1]);
						// update the quota after this asset is built
						QuotaManager.incrementQuota(ctx, sco, null, 0, (asset.getLong(Asset.BYTE_COUNT) / 1024));
					}
					ctx.update(asset);
				}
				else if (info instanceof ScoAsset) {
					// deploy the asset before updating the scoasset
					scoAssets.add(info);
				}
				else {
					ctx.update(info);
				}
			}
			ctx.commitTrans();

			// Each linked asset is deployed to this host; full-deploy is set only for meta assets.
			for (Iterator i = scoAssets.iterator(); i.hasNext(); ) {
				ScoAsset scoAsset = (ScoAsset) i.next();

				// dispatch deploy
				ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
				deployReq.set("asset-id", scoAsset.getId(ScoAsset.ASSET_ID));
				deployReq.set("server", ConfigProperty.hostName);
				deployReq.set("server-ticket", ConfigProperty.hostTicket);
				deployReq.set("full-deploy", ScoAsset.TYPE_META.equals(scoAsset.getString(ScoAsset.TYPE)));

				// the output of an event is deployed without archiving
				boolean eventAsset = Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) &&
					ScoAsset.TYPE_OUTPUT.equals(scoAsset.getString(ScoAsset.TYPE));
				deployReq.set("archive", !eventAsset);

				ctx.dispatch("asset-deploy", deployReq, new ActionResponse());
			}

			// The second transaction stores the links and the version found at the start.
			ctx.beginTrans();
			for (Iterator i = scoAssets.iterator(); i.hasNext();) {
				ScoAsset scoAsset = (ScoAsset) i.next();

				ctx.update(scoAsset);
			}

			Sco updatedSco = new Sco(sco);
			updatedSco.set(Sco.VERSION, version);
			ctx.update(updatedSco);
			ctx.commitTrans();


			Row scoContentInfo = ctx.fetch(new Sco(sco));
			ScoManager.removeUnusedAssets(ctx, scoContentInfo);

			// for PPT content the conversion progress is set to -100 after the build
			
			// TODO
			// If your sco name does not have extension, this will not work.
			
			if( scoContentInfo.contains(Sco.NAME)) {
				
				// A ppt or pptx extension in the item name, taken after a last dot that is not at
				// position 0, sets the conversion progress to -100 through
				// updateScoProgressStatustoFail(sco, 100). Q3 deck.pptx matches; deck matches
				// nothing.
				String fileName       = scoContentInfo.getString(Sco.NAME);
				String extension      = "";
				int lastIndex         = fileName.lastIndexOf('.');
				
				if( lastIndex > 0 ) {
					extension = fileName.substring( lastIndex + 1);
					if( extension.equals("ppt") || extension.equals("pptx") ) {
						updateScoProgressStatustoFail( sco, 100);
					} 
				}
			}
		}
	}

    /**
     * The process-recording action. For an item with the archive icon, it installs the output
     * asset and runs the time-jump repair on the stored path. When any stream was analysed, it
     * redeploys with archive and force-backup and returns each file with its exit message. A
     * missing item or asset, a failed install or a missing folder throws NoData; any other item
     * type throws NotSupported.
     */
    private static class PostProcessRecordingFLVs extends com.lanvadex.airspeed.ActionHandler {

        public PostProcessRecordingFLVs() {
        }

        public String   getName()   { return "process-recording"; }
        public int      getUpdate() { return 0; }
        public long     getAccess() { return 1L; }
        public String     getModuleId(){ return "Recording";}


         /**
          * Formats an analyser exit code for the response, e.g. 2 gives 2 - No Gaps found and 9
          * gives 9 - Unknown Error Code.
          */
         private static String GetMsgForErrorCode(int errorCode) {
            StringBuilder sb = new StringBuilder();

            sb.append(errorCode);
            sb.append(" - ");

            switch(errorCode) {
                case 0: { sb.append("Success"); break; }
                case 1: { sb.append("Error Processing"); break; }
                case 2: { sb.append("No Gaps found"); break; }
                case 3: { sb.append("Command Line Error"); break; }
                case 4: { sb.append("Found Skew"); break; }
                case 5: { sb.append("Bunched up packets"); break; }
                default: { sb.append("Unknown Error Code"); break; }
            }

            return sb.toString();
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id recordingScoId = req.getId(Sco.ID);

            ctx.checkPermissions(Context.Perm.MODIFY, recordingScoId);

            Row recordingScoRow = ctx.fetch(new Sco(recordingScoId));

            // Only items carrying the archive icon are treated as recordings.
            if (recordingScoRow != null && Sco.ICON_ARCHIVE.equals(recordingScoRow.getString(Sco.ICON))) {

                // need to get the output asset for the meeting
                Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);

                if (assetInfo != null)  {

                    ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
                    ActionResponse aResp = new ActionResponse();
                    aReq.set("asset-id", assetInfo.getId(Asset.ID));

                    // The install outcome is read from the response status below.
                    ctx.dispatch("asset-install", aReq, aResp, false);

                    ActionResponse.Status status = ActionResponse.OK;
                    status = aResp.getStatus();

                    if (status == ActionResponse.OK) {

                        String physicalPath = assetInfo.getString("physical-path");
                        String finalPath = ConfigProperty.contentPath + physicalPath;

                        // The folder check uses backslash separators, like the repair itself.
                        finalPath = finalPath.replace('/', '\\');
                        File cwd = new File(finalPath);

                        if (cwd.exists()) {
                        	logger.info("Processing for " + recordingScoId.toString());

                            // This overload looks up the output path again and has no fallback, so
                            // a failed lookup propagates.
                            List<FileNameExitCode> processedList = processArchiveForTimeJump(ctx, recordingScoRow);

                            if (processedList.size() > 0) {
	                            // need to redeploy the recording
	                            ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
	                            deployReq.set("asset-id", assetInfo.getId(Asset.ID));
	                            deployReq.set("archive", true);
	                            deployReq.set("force-backup", true);
	
	                            ctx.dispatch("asset-redeploy", deployReq, new ActionResponse());

	                            ArrayList<Row> rows = new ArrayList<Row>(processedList.size());
	                            for(int i = 0; i < processedList.size(); i++) {
	                                FileNameExitCode curFile = processedList.get(i);
	                                Row curFileRow = Row.emptyRow();
	                                curFileRow.set("fileName", curFile.fileName);
	                                curFileRow.set("exitCode", GetMsgForErrorCode(curFile.exitCode));
	                                rows.add(curFileRow);
	                            }
	                            resp.add("ProcessedFiles", "ProcessedFile", rows);

							}
                        }
                        else { //physicial path is empty
                            logger.error(getName() + " -- " + finalPath + " does not exist");
                            throw new StatusException.NoData();
                        }
                    }
                    else  { //install failed
                        logger.error(getName() + " -- install asset failed for " + assetInfo.getId(Asset.ID));
                        throw new StatusException.NoData();
                    }
                }
                else { // assetinfo is null
                    logger.error(getName() + " -- no asset info for " + recordingScoId.toString());
                    throw new StatusException.NoData();
                }
            }
            else if (recordingScoRow == null) {
                logger.error(getName() + " -- no sco for " + recordingScoId.toString());
                throw new StatusException.NoData();
            }
            else {
                logger.warn(getName() + " -- " + recordingScoId.toString() + " is not recording");
                throw new StatusException.NotSupported();
            }
        }
    }

    /**
     * The revert-recording action. For an item with the archive icon whose output installs and
     * whose folder exists, it restores the backed-up streams and redeploys with archive and
     * force-backup. An unsuitable item is not an error here: the response simply reports Revert as
     * false.
     */
    private static class RevertPostProcessedRecording extends com.lanvadex.airspeed.ActionHandler {

        public RevertPostProcessedRecording() {
        }

        public String   getName()   { return "revert-recording"; }
        public int      getUpdate() { return 0; }
        public long     getAccess() { return 1L; }
        public String     getModuleId(){ return "Recording";}

        public void execute(Context ctx, ActionRequest req,
        		ActionResponse resp) throws Exception {

        	Id recordingScoId = req.getId(Sco.ID);

        	ctx.checkPermissions(Context.Perm.MODIFY, recordingScoId);
        	boolean bSuccess = false;

        	Row recordingScoRow = ctx.fetch(new Sco(recordingScoId));


        	if (recordingScoRow != null && Sco.ICON_ARCHIVE.equals(recordingScoRow.getString(Sco.ICON))) {

        		// need to get the output asset for the meeting
        		Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);

        		if (assetInfo != null)  {

        			ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
        			ActionResponse aResp = new ActionResponse();
        			aReq.set("asset-id", assetInfo.getId(Asset.ID));

        			ctx.dispatch("asset-install", aReq, aResp, false);

        			ActionResponse.Status status = ActionResponse.OK;
        			status = aResp.getStatus();

        			if (status == ActionResponse.OK) {

        				String physicalPath = assetInfo.getString("physical-path");
        				String finalPath = ConfigProperty.contentPath + physicalPath;

        				finalPath = finalPath.replace('/', '\\');
        				File cwd = new File(finalPath);

        				if (cwd.exists()) {
        					logger.info("Reverting for " + recordingScoId.toString());
        					bSuccess = revertTimeJumpProcessing(ctx, recordingScoRow);
        				}
        				if( bSuccess ) {
        					// need to redeploy the recording
        					ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
        					deployReq.set("asset-id", assetInfo.getId(Asset.ID));
        					deployReq.set("archive", true);
        					deployReq.set("force-backup", true);

        					ctx.dispatch("asset-redeploy", deployReq, new ActionResponse());
        				}
        			}
        		}
        	}

    		Row resultRow = Row.emptyRow();

    		// we can return whether we revert for the SCO successfully, or not.
    		resultRow.set("Revert", bSuccess);
    		// The result row is added under the action name, revert-recording.
    		resp.add(getName(), resultRow);
        }
    }
}
