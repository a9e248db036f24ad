/*
 * Reads the fixed SWF header and the first few tags of a movie to report its version and whether
 * it uses AS3, FlashPaper or a RoboDemo tag, and rewrites a directory of PPT SWF output by
 * swapping a target string for a replacement. Two static maps, filled once from files in the
 * presenter config directory, are keyed by a CRC32 of viewer.swf. patchPPTSwfFiles takes that key
 * from the live viewer.swf or from a patch.info left by an earlier run, then patches each .swf
 * under the directory. Compressed files are inflated to a temp file, patched, and deflated back.
 * Finally it writes patch.info and registers it in breeze-manifest.xml so the next run knows what
 * to search for.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class SwfFileParser {
	private static final Logger logger = LogManager.getLogger(SwfFileParser.class);
	private static final String PATCH_INFO_FILE = "patch.info";
	private static final String VIEWER_SWF_FILE = "viewer.swf";
	/**
	 * Key is the CRC32 of an unpatched viewer.swf, from the first token of a line; slot 0 is the
	 * string searched for in the SWFs, slot 1 the name of a replacement viewer under
	 * PPT_VIEWER_DIR, or null when the line has only two tokens.
	 */
	private static HashMap<Long, String[]> viewerMapping = new HashMap<Long, String[]>();
	/**
	 * Same key as viewerMapping, but consulted only for content that already has a patch.info;
	 * slot 0 names the viewer file copied in on such a re-patch.
	 */
	private static HashMap<Long, String[]> repatchViewerMapping = new HashMap<Long, String[]>();
	/**
	 * Resolved once at class load from ConfigProperty.basePath, so that value must already be set
	 * when this class is first used.
	 */
	private static String PPT_VIEWER_DIR = ConfigProperty.basePath + "/conf/presenter";
	private static boolean viewInHtml = false;
	/**
	 * @return the isIconMp3Mp4
	 */
	public static boolean isIconMp3Mp4() {
		return isIconMp3Mp4;
	}
	/**
	 * @param isIconMp3Mp4 the isIconMp3Mp4 to set
	 */
	public static void setIsIconMp3Mp4(boolean isIconMp3Mp4) {
		SwfFileParser.isIconMp3Mp4 = isIconMp3Mp4;
	}

	private static boolean isIconMp3Mp4 = false;

	static {
		// Runs once per class load; a missing or malformed mappings file is only logged, leaving
		// the maps empty or partly filled, and patching then returns early with a
		// checksum-mismatch warning.
		BufferedReader bufRdr = null;
		try {
			File file = new File(PPT_VIEWER_DIR,"viewermappings");
			bufRdr  = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = bufRdr.readLine()) != null) {
				int count = 0;
				StringTokenizer st = new StringTokenizer(line,",");
				String[] mappingInfo = new String[2];
				String key = null;
				while (st.hasMoreTokens()) {
					if (count == 0) {
						key = st.nextToken();
					} else {
						// Each viewermappings line may hold at most three tokens; a fourth
						// overflows mappingInfo, the exception is logged and the lines after it
						// are never loaded.
						mappingInfo[count-1] = st.nextToken();
					}
					count++;
				}
				// The first token must be a decimal long; a blank line leaves key null, parseLong
				// throws and loading of this file stops.
				viewerMapping.put(Long.parseLong(key), mappingInfo);
			}
		} catch (Exception e) {
			logger.error("Error parsing file ["+new File(PPT_VIEWER_DIR,"viewermappings")+"]",e);
		} finally {
			try {
				if (bufRdr != null) {
					bufRdr.close();
				}
			} catch (IOException e) {}
		}

		try {
			File file = new File(PPT_VIEWER_DIR,"repatch_viewermappings");
			bufRdr  = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = bufRdr.readLine()) != null) {
				int count = 0;
				StringTokenizer st = new StringTokenizer(line,",");
				// Three value slots here, so repatch lines may carry up to four tokens in all.
				String[] mappingInfo = new String[3];
				String key = null;
				while (st.hasMoreTokens()) {
					if (count == 0) {
						key = st.nextToken();
					} else {
						mappingInfo[count-1] = st.nextToken();
					}
					count++;
				}
				repatchViewerMapping.put(Long.parseLong(key), mappingInfo);
			}
		} catch (Exception e) {
			logger.error("Error parsing file ["+new File(PPT_VIEWER_DIR,"repatch_viewermappings")+"]",e);
		} finally {
			try {
				if (bufRdr != null) {
					bufRdr.close();
				}
			} catch (IOException e) {}
		}
	}



	/**
	 * @return the viewInHtml
	 */
	public static boolean isViewInHtml() {
		return viewInHtml;
	}

	/**
	 * @return the isIconCaptivateHybrid
	 */
	public static boolean isIconCaptivateHybrid() {
		return isIconCaptivateHybrid;
	}

	/**
	 * @param isIconCaptivateHybrid the isIconCaptivateHybrid to set
	 */
	public static void setIsIconCaptivateHybrid(boolean isIconCaptivateHybrid) {
		SwfFileParser.isIconCaptivateHybrid = isIconCaptivateHybrid;
	}

	/**
	 * Public, so it can also be set directly without the setter; nothing in this class reads it.
	 */
	public static boolean isIconCaptivateHybrid = false;

	/**
	 * @param viewInHtml the viewInHtml to set
	 */
	public static void setViewInHtml(boolean viewInHtml) {
		SwfFileParser.viewInHtml = viewInHtml;
	}

	public enum FileType {
		CAPTIVATE, AS3, FLASHPAPER
	}

	/**
	 * Fields are package-private and filled in directly by getSwfFileInfo and
	 * parseTagsForSwfFileInfo; the no-argument constructor leaves every flag false and version 0
	 * until then.
	 */
	public static class SWFFileInfo {
		int version;
		boolean captivate;
		boolean as3;
		boolean flashPaper;

		public SWFFileInfo() {
		}

		public SWFFileInfo(boolean as3, boolean captivate, boolean flashPaper,
				int swfVersion) {
			this.as3 = as3;
			this.captivate = captivate;
			this.flashPaper = flashPaper;
			this.version = swfVersion;
		}

		public int getVersion() {
			return version;
		}

		public boolean isCaptivate() {
			return captivate;
		}

		public boolean isAs3() {
			return as3;
		}

		public boolean isFlashPaper() {
			return flashPaper;
		}

		@Override
		public String toString() {
			return "SWFFileInfo [as3=" + as3 + ", captivate=" + captivate
					+ ", flashPaper=" + flashPaper + ", version=" + version
					+ "]";
		}

	}

	/**
	 *
	 * @param swfFile
	 * @param tempDir
	 * @return
	 * @throws Exception
	 */
	public static SWFFileInfo getSwfFileInfo(File swfFile, File tempDir) throws Exception{
		// Reads the 8-byte header (3-byte signature, version byte, 4-byte length), inflates the
		// body to a temp file when compressed, skips the frame rect, rate and count, then inspects
		// the leading tags.
		SWFFileInfo swfFileInfo = new SWFFileInfo();

		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(swfFile));

		byte[] startHeader = new byte[8];
		// A file shorter than three bytes leaves zero bytes in the signature, which checkSignature
		// rejects.
		bis.read(startHeader);
		boolean isCompressed = checkCompressed(startHeader);
		checkSignature(startHeader);
		int version = checkVersion(startHeader);
		swfFileInfo.version = version;
		// as3 is already false from the constructor; a later FileAttributes tag with the AS3 bit
		// can still set it true.
		if (version < 8) {
			swfFileInfo.as3 = false;
		}

		InputStream is = bis;

		boolean tempFileCreated = false;
		String tempFileName = null;
		if (isCompressed) {
			try {
				// The stream is already past the 8 header bytes, so the temp file holds only the
				// inflated body, starting at the frame rect that skipHeader expects.
				tempFileName = uncompressFile(bis, swfFile.getName(),tempDir);
			} finally {
				bis.close();
			}
			is = new BufferedInputStream(new FileInputStream(tempFileName));
			tempFileCreated = true;
		}

		try {
			skipHeader(is);
			parseTagsForSwfFileInfo(is, swfFileInfo);
		} finally {
			is.close();
			if (tempFileCreated) {
				// The temp copy is removed even when parsing throws.
				new File(tempFileName).delete();
			}
		}

		return swfFileInfo;
	}

	/**
	 *
	 * @param outDir
	 * @param tempDir
	 * @param replacement
	 * @throws Exception
	 */
	public static void patchPPTSwfFiles(File outDir, File tempDir,
			String replacement) throws Exception {
		// tempDir is required because every compressed SWF in outDir is inflated there before it
		// is patched.
		if (logger.isDebugEnabled()) {
			logger.debug("Patching ppt files in dir:" + outDir
					+ ", with replacement:" + replacement);
		}
		if (tempDir == null) {
			throw new Exception("TempDir should not be null");
		}
		long totalTimeStart = System.currentTimeMillis();
		// A patch.info means the files already hold a previous replacement, so its stored
		// replacement, not the mapping target, is what gets searched for this time.
		File patchInfoFile = new File(outDir, PATCH_INFO_FILE);
		boolean patchInfoPresent = patchInfoFile.exists();
		File viewerSwfFile = new File(outDir, VIEWER_SWF_FILE);
		if (!viewerSwfFile.exists()) {
			logger.warn("Couldnot find viewer.swf [" + viewerSwfFile + "]");
			throw new Exception("Couldnot find viewer.swf at location:"
					+ viewerSwfFile);
		}



		String[] info = null;
		String mangledClassName = null;
		long checksum = 0;
		long checksumForPatch = 0;
		if (patchInfoPresent) {
			logger.info("Patching already patched content in:" + outDir);
			String[] patchInfoArr = readPatchInfoFile(patchInfoFile);
			if (patchInfoArr == null || (patchInfoArr != null && patchInfoArr.length != 2)) {
				logger.warn("Format mismatch of patch.info:" + patchInfoFile);
				throw new Exception("Format mismatch of patch.info:"
						+ patchInfoFile);
			}
			try {
				checksum = Long.parseLong(patchInfoArr[0]);
			} catch (NumberFormatException e) {
				logger.warn("Format mismatch for checksum value:"
						+ patchInfoArr[0]);
				throw new Exception("Format mismatch for checksum value:"
						+ patchInfoArr[0]);
			}
			// Becomes the search string for every file except a freshly copied viewer.swf.
			mangledClassName = patchInfoArr[1];
			logger.info("Patched file info for file:" + patchInfoFile + "="
					+ Arrays.toString(patchInfoArr));
		} else {
			// CheckedInputStream updates the CRC32 as bytes pass through; the loop just drains the
			// file 128 bytes at a time.
			CheckedInputStream cis = null;
			try {
				cis = new CheckedInputStream(new FileInputStream(
						viewerSwfFile), new CRC32());
				byte[] tempBuf = new byte[128];
				while (cis.read(tempBuf) >= 0) {
				}
				checksum = cis.getChecksum().getValue();
			} finally {
				if (cis != null) {
					cis.close();
				}
			}
		}
		// For fresh content the key is the live viewer.swf CRC; for patched content it is the
		// checksum stored in patch.info, which is the CRC of the viewer copied in last time, or 0
		// if none was copied.
		info = viewerMapping.get(checksum);
		if (info == null) {
			logger.warn("Checksum mismatch for viewer.swf:" + viewerSwfFile
					+ ", cksum:" + checksum + ", no replacement done!");
			return;
		}

		boolean copyViewerSwfFile = false;
		if (info[1] != null) {
			String patchFileName = null;
			String[] pInfo = repatchViewerMapping.get(checksum);
			// Re-patched content with a repatch entry gets that entry's viewer; everything else
			// gets the mapping's slot 1. Example: a line "123,Target,viewerB.swf" and a fresh
			// viewer.swf with CRC 123 copies viewerB.swf over it.
			patchFileName = pInfo != null && patchInfoPresent ? pInfo[0] : info[1];
			ShellUtil.copyFile(new File(PPT_VIEWER_DIR,patchFileName),viewerSwfFile);
			copyViewerSwfFile = true;
			CheckedInputStream cis = null;
			try {
				// The CRC of the copied viewer is what patch.info records, so the next run finds
				// the mapping under this key.
				cis = new CheckedInputStream(new FileInputStream(new File(PPT_VIEWER_DIR,patchFileName)), new CRC32());
				byte[] tempBuf = new byte[128];
				while (cis.read(tempBuf) >= 0) {
				}
				checksumForPatch = cis.getChecksum().getValue();
			} finally {
				if (cis != null) {
					cis.close();
				}
			}
		}

		List<File> swfFiles = getFileListing(outDir);
		int recompressCount = 0;
		int decompressCount = 0;
		String targetString = info[0];
		for (File swfFile : swfFiles) {
			// A replacement viewer was just copied in unpatched, so it still contains the original
			// target from slot 0 rather than the previous replacement.
			targetString = mangledClassName != null ? mangledClassName : info[0];
			if (swfFile.getName().equals(VIEWER_SWF_FILE) && copyViewerSwfFile) {
				targetString = info[0];
			}
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(swfFile));
			// The signature is not checked here; only byte 0 decides whether the file is treated
			// as compressed.
			byte[] startHeader = new byte[8];
			bis.read(startHeader);
			boolean isCompressed = checkCompressed(startHeader);
			boolean tempFileCreated = false;
			// Uncompressed files are patched in place at their own path.
			String tempFileName = swfFile.getAbsolutePath();
			if (isCompressed) {
				decompressCount++;
				try {
					tempFileName = uncompressFile(bis, swfFile.getName(),
							tempDir);
				} finally {
					bis.close();
				}
				tempFileCreated = true;
			} else {
				bis.close();
			}
			try {
				if (!isCompressed || (isCompressed && tempFileCreated)) {
					// The returned count decides whether a compressed file must be rebuilt; zero
					// leaves the original file untouched.
					int replacements = FileUtil.patch(new File(tempFileName),
							targetString, replacement);
					if (logger.isDebugEnabled()) {
						logger.debug("Patched PPT " + tempFileName
								+ ", with replacement count:" + replacements);
					}
					if (tempFileCreated && (replacements > 0)) {
						recompressCount++;
						DeflaterOutputStream dos = null;
						FileOutputStream fos = null;
						try {
							bis = new BufferedInputStream(new FileInputStream(
									tempFileName));
							byte[] buffer = new byte[1024];
							int size = 0;
							fos = new FileOutputStream(swfFile);
							// The 8-byte header is written raw before the deflater wraps the
							// stream, because only the body after it is compressed.
							fos.write(startHeader);
							dos = new DeflaterOutputStream(fos);
							while ((size = bis.read(buffer)) != -1) {
								dos.write(buffer, 0, size);
							}
							dos.flush();
							// finish writes the remaining compressed data and the stream trailer,
							// which the closes below rely on.
							dos.finish();
						} finally {
							if (bis != null) {
								bis.close();
							}
							if (fos != null) {
								fos.close();
							}
							if (dos != null) {
								dos.close();
							}
						}
					}
				}
			} finally {
				if (tempFileCreated) {
					// Runs whether or not patching succeeded; a failed delete is only logged and
					// leaves the temp file in tempDir.
					boolean deleted = new File(tempFileName).delete();
					if (!deleted) {
						logger.warn("Temp ppt file [" + tempFileName
								+ "] couldnot be deleted!");
					}
				}
			}
		}
		File newPatchInfoFile = new File(outDir,PATCH_INFO_FILE);
		// Written after all files are patched; it stores checksumForPatch (0 when no viewer was
		// copied) and this replacement as the next run's search string.
		createPatchInfoFile(newPatchInfoFile,replacement,checksumForPatch);
		logger.info("Total time to patch dir:"+ outDir + "=" + (System.currentTimeMillis() - totalTimeStart));
	}


	/**
	 *
	 * @param outDir
	 * @return
	 * @throws Exception
	 */
	public static Boolean pptSWFFileNeedsPatch(File outDir) throws Exception {
		// Returns true only when patch.info exists and its stored checksum has an entry in
		// repatchViewerMapping; no patch.info gives false, and a malformed one throws.
		boolean needsRepatch = false;
		if (logger.isDebugEnabled()) {
			logger.debug("verifying if the viewer in dir:" + outDir + " needs a repatch");
		}
		long totalTimeStart = System.currentTimeMillis();
		File patchInfoFile = new File(outDir, PATCH_INFO_FILE);
		boolean patchInfoPresent = patchInfoFile.exists();

		long checksum = 0;
		if (patchInfoPresent) {
			logger.info("patch info file present in dir:" + outDir);
			String[] patchInfoArr = readPatchInfoFile(patchInfoFile);
			if (patchInfoArr == null || (patchInfoArr != null && patchInfoArr.length != 2)) {
				logger.warn("Format mismatch of patch.info:" + patchInfoFile);
				throw new Exception("Format mismatch of patch.info:"
						+ patchInfoFile);
			}
			try {
				checksum = Long.parseLong(patchInfoArr[0]);
			} catch (NumberFormatException e) {
				logger.warn("Format mismatch for checksum value:"
						+ patchInfoArr[0]);
				throw new Exception("Format mismatch for checksum value:"
						+ patchInfoArr[0]);
			}

			if (repatchViewerMapping.get(checksum) == null) {
				needsRepatch = false;
			} else {
				needsRepatch = true;
			}
		}
		logger.info("Total time to check if needs patch for dir:"+ outDir + "=" + (System.currentTimeMillis() - totalTimeStart));
		return needsRepatch;
	}

	/**
	 *
	 * @param patchInfoFile
	 * @return
	 * @throws Exception
	 */
	private static String[] readPatchInfoFile(File patchInfoFile) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading patch info file:" + patchInfoFile);
		}
		BufferedReader br = new BufferedReader(new FileReader(patchInfoFile));
		try {
			// Only the first line is read; it is expected to be "checksum,replacement" as written
			// by createPatchInfoFile.
			String patchInfo = br.readLine();
			StringTokenizer stok = new StringTokenizer(patchInfo, ",");
			// Fewer than two tokens leave trailing null slots; a third token overflows the array
			// and throws.
			String[] mappingInfo = new String[2];
			int count = 0;
			while (stok.hasMoreTokens()) {
				mappingInfo[count] = stok.nextToken();
				count++;
			}
			return mappingInfo;
		} finally {
			br.close();
		}
	}

	/**
	 *
	 * @param patchInfoFile
	 * @param replacement
	 * @param checksum
	 * @throws Exception
	 */
	private static void createPatchInfoFile(File patchInfoFile,
			String replacement, long checksum) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating patch info file:" + patchInfoFile);
		}
		// Overwrites any earlier patch.info with a single "checksum,replacement" line.
		FileWriter fw = new FileWriter(patchInfoFile);
		try {
			fw.write(checksum + "," + replacement);
		} finally {
			fw.close();
		}

		// The manifest is updated after patch.info is written, so any of the exceptions below
		// leave a new patch.info with no manifest entry.
		File breezeManifestFile = new File(patchInfoFile.getParent(),"breeze-manifest.xml");
		if (!breezeManifestFile.exists()) {
			throw new Exception("File not found:" + breezeManifestFile);
		}
		SAXBuilder builder = SAXParserFactory.getSAXBuilder();
		Document document = builder.build(breezeManifestFile);
		Element root = document.getRootElement();
		Element assetsEntry = root.getChild("assets",root.getNamespace());
		if (assetsEntry == null) {
			throw new Exception("Assets entry not present in file:"
					+ breezeManifestFile);
		}
		List<Element> assetElementList = assetsEntry.getChildren("asset",root.getNamespace());
		boolean added = false;
		// Only the first asset whose type is document-view gets the file entry; there is no check
		// for an entry added by an earlier run, so each call appends another.
		for (Element element : assetElementList) {
			Attribute typeAttribute = element.getAttribute("type");
			if (typeAttribute == null) {
				throw new Exception("Attribute type missing in asset entry:"
						+ breezeManifestFile);
			}
			if (!(typeAttribute.getValue().equals("document-view"))) {
				continue;
			}
			Element aFile = new Element("file",root.getNamespace());
			aFile.setAttribute("href",patchInfoFile.getName());
			element.addContent(aFile);
			added = true;
			break;
		}
		if (!added) {
			throw new Exception("File asset not added for:" + patchInfoFile);
		}
		XMLOutputter outputter = new XMLOutputter();
		outputter.output(document,new FileOutputStream(breezeManifestFile));
	}

	/**
	 * <p>
	 * Recursively walk a directory tree and return a List of all .swf Files found.
	 *
	 * @param aStartingDir
	 *            is a valid directory, which can be read.
	 */
	private static List<File> getFileListing(File aStartingDir)
			throws FileNotFoundException {
		// Recurses into every entry that is not a regular file and keeps only names ending in
		// lower-case ".swf", which includes viewer.swf itself.
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = aStartingDir.listFiles();
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for (File file : filesDirs) {
			if (!file.isFile()) {
				List<File> deeperList = getFileListing(file);
				result.addAll(deeperList);
			} else {
				if(file.getName().endsWith(".swf")) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * 1. Need to look for FileAttributes tag (code = 69) and check
	 * HasAs3 attribute in it.<br>
	 * 2. If a DoAction tag contains flashpaperversion then it is a FlashPaper file<br>
	 * 3. If it contains RoboDemo header, then it could be an old captivate file
	 *
	 * @param is
	 * @param swfFileInfo
	 * @throws Exception
	 */
	private static void parseTagsForSwfFileInfo(InputStream is,
			SWFFileInfo swfFileInfo) throws Exception {
		// The pre-decrement makes the loop run at most four times, so only the first four tags
		// after the header are examined.
		int maxTagsToRead = 5;
		while (--maxTagsToRead > 0) {
			byte[] data = new byte[2]; // Grab tag code and record length of the
			// Tag
			int read = is.read(data);
			if (read != 2) {
				break;
			}
			
			// Tag headers are 16-bit little-endian. Example: bytes 0x44 0x11 give 0x1144 = 4420,
			// so the type is 4420 >> 6 = 69 and the length is 4420 & 63 = 4.
			char tagCodeAndLength = (char) (((data[1] & 0xff) << 8) + (data[0] & 0xff));
			int tagType = (tagCodeAndLength >> 6); // First 10 bits is tag type
			int size = tagCodeAndLength & 0x3f; // Last 6 bits are size

			// A length of 63 marks the long form, where a 32-bit little-endian length follows.
			if (size == 63) { 
				// Next 4 bytes (32 bits) define the length
				data = new byte[4];
				read = is.read(data);
				if (read != 4) {
					break;
				}
				// Little-endian 32 bit length
				size = ((data[3] & 0xff) << 24) + ((data[2] & 0xff) << 16)
						+ ((data[1] & 0xff) << 8) + (data[0] & 0xff);
			}

			if (tagType == 69) { // Code for File Attributes
				// The next bit is AS3
				int flag = is.read();
				// Tests bit 0x08 of the first body byte.
				if ((flag & 8) == 8) {
					swfFileInfo.as3 = true;
				}
				// The flag byte has already been consumed, so one less than the body length is
				// skipped.
				is.skip(size - 1);
			} else if (tagType == 12) { // Code for DoAction
				StringBuilder sb = new StringBuilder();
				
				// The whole DoAction body is read as one char per byte so the marker can be found
				// anywhere in it.
				for (int i = size; i > 0; i--) {
					int b = is.read();
					if (b == -1) {
						break;
					}
					sb.append((char) b);
				}
				if (sb.toString().contains("flashpaperversion")) {
					swfFileInfo.flashPaper = true;
				}
			} else if (tagType == 999) { // Some captivate files have this tag
				// type with a RoboDemo header in the contents and no 69 tag;
				// these are assumed to be captivate files
				StringBuilder sb = new StringBuilder();
				for (int i = size; i > 0; i--) {
					int b = is.read();
					if (b == -1) {
						break;
					}
					sb.append((char) b);
				}
				if (sb.toString().startsWith("RoboDemo")) {
					swfFileInfo.captivate = true;
				}
				// Parsing stops after this tag whether or not the marker matched.
				break;
			} else {
				// Tags of any other type are skipped by their declared length.
				is.skip(size);
				continue;
			}
		}
	}

	/**
	 *
	 * @param is
	 * @param fileName
	 * @param tempDir
	 * @return
	 * @throws IOException
	 */
	private static String uncompressFile(InputStream is, String fileName, File tempDir)
			throws IOException {
		// Inflates from the stream's current position to its end; the caller keeps ownership of
		// the input stream and closes it.
		String tempFileName = generateTempFileName(fileName, tempDir);
		FileOutputStream fos = new FileOutputStream(tempFileName);
		InflaterInputStream iis = new InflaterInputStream(is, new Inflater());
		try {
			byte[] buffer = new byte[1024];
			int size = 0;
			while ((size = iis.read(buffer)) != -1) {
				fos.write(buffer, 0, size);
			}
		} finally {
			fos.close();
		}
		return tempFileName;
	}

	/**
	 *
	 * @param fileName
	 * @param tempDir
	 * @return
	 * @throws IOException
	 */
	private static String generateTempFileName(String fileName, File tempDir)
			throws IOException {
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		File newFile;
		int count = 0;
		do {
			// The first unused name wins. Example: with "a.swf0" present, "a.swf1" is chosen.
			newFile = new File(tempDir, fileName + count);
			count++;
		} while (newFile.exists());

		// Creating the file reserves the name before the inflated data is written into it.
		newFile.createNewFile();
		return newFile.getAbsolutePath();
	}

	/**
	 *
	 * @param startHeader
	 * @return
	 * @throws IOException
	 */
	private static int checkVersion(byte[] startHeader) throws IOException {
		// Byte 3 of the header holds the SWF version; as a signed byte, values above 127 come back
		// negative.
		return startHeader[3];
	}

	/**
	 *
	 * @param startHeader
	 * @throws Exception
	 */
	private static void checkSignature(byte[] startHeader) throws Exception {
		String signature = "" + (char) startHeader[0] + (char) startHeader[1]
								+ (char) startHeader[2];
		// FWS marks an uncompressed body and CWS a zlib-compressed one; any other signature is
		// rejected.
		if (!(signature.equals("FWS") || signature.equals("CWS"))) {
			throw new Exception("Invalid swf file");
		}
	}

	/**
	 *
	 * @param startHeader
	 * @return
	 */
	private static boolean checkCompressed(byte[] startHeader) {
		// 0x43 is ASCII 'C', the first letter of the compressed signature.
		if (startHeader[0] == 0x43) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The frame-size rect starts with a 5-bit field count followed by four fields of that many
	 * bits, padded to a whole byte. Example: first byte 0x78 gives nBits 15, so 5 + 60 = 65 bits,
	 * padded to 72, which is 9 bytes.
	 */
	private static void skipHeader(InputStream is) throws Exception {
		byte[] data = new byte[1];
		is.read(data); // Read the first byte that contains nBits (5 bits)
		int nBits = (data[0] & 0xff) >>> 3;
		int totalBitsInUse = 5 + (nBits << 2); // First 5 bits plus 4 * nBits
		if (totalBitsInUse % 8 != 0) {
			totalBitsInUse += (8 - (totalBitsInUse % 8));
		}

		int skipRectBytes = totalBitsInUse >> 3;

		is.skip(skipRectBytes - 1); // first byte of the rect was already read
		// The 2-byte frame rate and 2-byte frame count follow the rect, leaving the stream at the
		// first tag.
		is.skip(4); // frame rate and frame count
	}
}
