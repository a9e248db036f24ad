package com.adobe.connectpro.config.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to assist with zip / jar / war deployment files ...
 */
public class ZipJarUtil {

    public static final Logger LOGGER = Logger.getLogger(ZipJarUtil.class.getName());
    private static final int COPY_BUF_SIZE = 1024;


    /**
     * Zip all files under 'root' into 'target', with entry names relative to 'root'
     * @param target the archive to create
     * @param root the folder to zip
     * @throws ConfigException if the archive cannot be written
     */
    public static void zip(File target, File root) throws ConfigException {
        // Only the files returned here are archived, so folders with no files produce no entries
        // in the zip.
        List<File> sources = IOUtil.getFiles(root);

        String rootPath = root.getAbsolutePath();

        byte[] buf = new byte[COPY_BUF_SIZE];
        ZipOutputStream out;
        // Entry names come from the absolute path with every occurrence of the root path removed,
        // so "/data/app/web/a.txt" under root "/data/app" becomes "/web/a.txt", keeping the
        // leading separator.
        int len;
        try {
            // An IOException anywhere in this method is wrapped in ConfigException, so the caller
            // learns that the archive is missing or incomplete.
            out = new ZipOutputStream(new FileOutputStream(target));

            for (final File source : sources) {
                FileInputStream in = new FileInputStream(source);
                out.putNextEntry(new ZipEntry(source.getAbsolutePath().replace(rootPath, "")));
                // A read of 0 ends the copy just as end of stream does, which is harmless for file
                // streams because they block until data arrives or the stream ends.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.closeEntry();
                in.close();
            }
            out.close();
        } catch (IOException e) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
    }

    /**
     * Extract all contents from the archive (every entry, kept within the output folder)
     * @param archive the archive
     * @param outputFolder the folder to place contents
     * @throws ConfigException
     */
    public static void extractAll(final File archive, final File outputFolder)
            throws ConfigException {
        // The archive must exist; a missing file throws ConfigException rather than extracting
        // nothing.
        LOGGER.info("Processing archive: " + archive);
        if (archive.exists()) {

            ZipFile zipArchive = null;
            try {
                // A file that is present but cannot be opened as a zip is wrapped in
                // ConfigException as well.
                zipArchive = new ZipFile(archive);
            } catch (Exception e) {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
            }

            // get the overall entries and loop them
            int count = 0;
            try {
            Enumeration zipEntries = zipArchive.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry element = (ZipEntry) zipEntries.nextElement();

                if (null != element) {


                    // Directory entries only create folders, and their names still pass through
                    // entryFile so they cannot escape the output folder.
                    if (element.isDirectory()) {
                        // create the directory
                        entryFile(outputFolder, element.getName()).mkdirs();

                    } else {
                        // we have an actual file object to write

                        InputStream inStream = null;
                        FileOutputStream outStream = null;

                        try {
                            inStream = zipArchive.getInputStream(element);
                            // The entry name is resolved and checked before any output file is
                            // opened, so an entry such as "../x" fails with no partial write
                            // outside the output folder.
                            File elementFile = entryFile(outputFolder, element.getName());
                            // Parent folders are created here because a file entry may come before
                            // its directory entry, or the archive may have no directory entries at
                            // all.
                            elementFile.getParentFile().mkdirs();
                            outStream = new FileOutputStream(elementFile);

                            // be nice and inform
                            count++;
                            // Every 100th extracted file is reported to the install log, and the
                            // counter is then reset to repeat the cycle.
                            if (count == 100) {
                                InstallLogger.getInstance().log(ZipJarUtil.class,
                                        Level.INFO,
                                        "Extracting..." + element.getName());
                                count = 0;
                            }

                            // write it
                            byte[] buffer = new byte[COPY_BUF_SIZE];
                            int bytesRead;
                            while ((bytesRead = inStream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, bytesRead);
                            }

                            LOGGER.info(element.getName() + " extracted from " + archive);
                        } catch (Exception ex) {
                            // The first failing entry ends the extraction, so entries already
                            // written stay on disk.
                            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
                        } finally {
                            // close the streams
                            IOUtil.quietClose(inStream);
                            IOUtil.quietClose(outStream);
                        }
                    }

                }

            }
            } finally {
                try {
                    zipArchive.close();
                } catch (IOException e) {
                    // ignore
                }
            }

        } else {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Archive does not exist: " + archive);
        }

    }

    /**
     * Resolve an archive entry name against the output folder
     * @param outputFolder the folder to place contents
     * @param name the entry name
     * @return the file for the entry inside the output folder
     * @throws ConfigException if the entry resolves outside the output folder
     */
    private static File entryFile(final File outputFolder, final String name) throws ConfigException {
        // A name that holds an absolute path is still joined under outputFolder by the
        // File(parent, child) constructor, and is then checked against it.
        File entryFile = new File(outputFolder, name);
        try {
            String basePath = outputFolder.getCanonicalPath();
            String entryPath = entryFile.getCanonicalPath();
            // The prefix gets a trailing separator so that a sibling like "/out2/x" is not
            // accepted as lying under "/out"; a base that already ends in a separator, such as a
            // filesystem root, is used as it is.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // The output folder itself is allowed, which covers names like "." or "dir/..".
            if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Entry is outside of the output folder: " + name);
            }
        } catch (IOException e) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
        return entryFile;
    }

    /**
     * Extract required  file from the 'archive' and place in 'outputFile' name
     * @param archive the archive
     * @param filename the file to extract
     * @param outputFile the output file to save as
     * @throws ConfigException
     */
    public static void extractFileFromArhive(File archive, String filename, File outputFile) throws ConfigException {
        LOGGER.info("Processing archive: " + archive + " for file: " + filename);

        try {
            if (archive.exists()) {
                // The entry name must match exactly as it is stored in the archive, including any
                // folder prefix.
                ZipFile zipArchive = new ZipFile(archive);
                try {

                // The full listing is only walked when FINE logging is on, since it can be long.
                if (LOGGER.isLoggable(Level.FINE)) {
                    // just iterate and log / debug out the listing
                    Enumeration zipEntries = zipArchive.entries();
                    while (zipEntries.hasMoreElements()) {
                        ZipEntry element = (ZipEntry) zipEntries.nextElement();
                        LOGGER.fine("Processing file: " + element.getName());
                    }
                }

                // check the one we want
                ZipEntry element = zipArchive.getEntry(filename);

                // if we found it write it
                if (null != element) {
                    LOGGER.info("Found file and extracting: " + element + " to: " + outputFile);
                    InputStream inStream = zipArchive.getInputStream(element);

                    // An existing outputFile is overwritten in place.
                    FileOutputStream outStream = new FileOutputStream(outputFile);

                    try {

                        // write it
                        byte[] buffer = new byte[COPY_BUF_SIZE];
                        int bytesRead;
                        while ((bytesRead = inStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, bytesRead);
                        }

                        LOGGER.info(element.getName() + " extracted from " + archive);

                    } finally {
                        // close the streams
                        IOUtil.quietClose(inStream);
                        IOUtil.quietClose(outStream);
                    }

                } else {

                    // A missing entry, a missing archive and any I/O failure are each logged at
                    // SEVERE and rethrown as one wrapped ConfigException.
                    throw new Exception("File '" + filename + "' not found in '" + archive + "'");

                }
                } finally {
                    zipArchive.close();
                }
            } else {
                throw new Exception("Archive does not exist: " + archive);
            }

        } catch (Exception ex) {
            ConfigException ce = new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Could not extract file '" + filename + "' from '" + archive + "'", ex);
            LOGGER.log(Level.SEVERE, ce.getMessage(), ce);
            throw ce;
        }
    }

    /**
     * Does the archive contain the file?
     * @param archive the archive to check
     * @param filename the filename we want
     * @return true if we find it
     * @throws ConfigException
     */
    public static boolean archiveContainsFile(File archive, String filename)
            throws ConfigException {
        LOGGER.fine("Checking existence in archive: " + archive + " of file: " + filename);

        boolean isContained = false;

        try {
            if (archive.exists()) {
                ZipFile zipArchive = new ZipFile(archive);
                try {

                // check the one we want
                ZipEntry element = zipArchive.getEntry(filename);

                // if we found it then exists ...
                if (null != element) {
                    isContained = true;
                } // else default false
                } finally {
                    zipArchive.close();
                }

            } else {
                // A missing archive is an error here, not a false result.
                throw new Exception("Archive does not exist: " + archive);
            }

        } catch (Exception ex) {
            ConfigException ce = new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Could not confirm existence of file '" + filename + "' in '" + archive + "'", ex);
            LOGGER.log(Level.SEVERE, ce.getMessage(), ce);
            throw ce;
        }

        return isContained;
    }


    /**
     * Allow a file to be dropped into another archive
     * @param arcSource the source archive (e.g. a war file like Apollo.war)
     * @param arcTarget the target archive (e.g. an ear file like _appsvcs.ear)
     * @param updateIfFound true, then remove ANY original that we find if in the target (i.e. overwrite the target file)
     * @param outFile the resulting archive file
     * @throws ConfigException
     */
    public static void injectArchive(final File arcSource, final File arcTarget,
                                     final boolean updateIfFound, final File outFile)
            throws ConfigException {

        injectArchive(arcSource, arcTarget, "", updateIfFound, outFile);
    }

    /**
     * Allow a file to be dropped into another archive at path (something like: "rsb_root/" followed by optPath)
     * @param arcSource the source archive (e.g. a war file like Apollo.war)
     * @param arcTarget the target archive (e.g. an ear file like _appsvcs.ear)
     * @param optPath optional path prefix (default blank "") like: "rsb_root/"
     * @param updateIfFound true, then remove ANY original that we find if in the target (i.e. overwrite the target file)
     * @param outFile the resulting archive file
     * @throws ConfigException
     */
    public static void injectArchive(final File arcSource, final File arcTarget, String optPath, final boolean updateIfFound,
                                     final File outFile)
            throws ConfigException {
        LOGGER.info("Injecting '" + arcSource + "' into '" + arcTarget + "' with path prefix '" + optPath + "'");

        ZipOutputStream tempZipOutStream = null;

        try {
            ///////////////////////////////
            // Step 0: Some prep work
            ///////////////////////////////

            if (!arcSource.exists()) {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Source archive file does not exist: " + arcSource);
            }

            if (!arcTarget.exists()) {
                throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Target archive file does not exist: " + arcTarget);
            }

            // A null prefix is treated as no prefix, so the entry is named after the source file
            // alone.
            if (null == optPath) {
                optPath = ""; // default
            }

            ///////////////////////////////
            // Step 1: prepare the temporary zip as our target output
            ///////////////////////////////
            File targetTempZipFile = new File(arcTarget.getParentFile(), "tempzip-" + arcTarget.getName());
            // Output goes to a sibling temp file named "tempzip-" plus the target name, and
            // outFile is written only after it closes, so a failure midway leaves outFile as it
            // was.
            tempZipOutStream = new ZipOutputStream(new FileOutputStream(targetTempZipFile));
            LOGGER.fine("TARGET temp file: " + targetTempZipFile);

            ///////////////////////////////
            // Step 2: copy existing contents 1st
            ///////////////////////////////

            boolean found = false;

            ZipFile arcTargetZipFile = new ZipFile(arcTarget);

            // The entry name is the prefix joined to the source file name, for example "rsb_root/"
            // and "Apollo.war" give "rsb_root/Apollo.war"; a prefix without a trailing "/" runs
            // straight into the name.
            final String arcSourcePath = optPath + arcSource.getName();
            try {
                // loop existing contents (start by ONLY finding out if contained, and putting back in)
                Enumeration e = arcTargetZipFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) e.nextElement();

                    // Only a whole-name match counts, so a copy of the same file under another
                    // folder is kept alongside it.
                    boolean isSourceEntry = entry.getName().equals(arcSourcePath); // may just be the path (and not the filename)?
                    found = found || isSourceEntry;

                    // With updateIfFound, the old entry is dropped and re-added from the source in
                    // step 3; otherwise the original is kept and step 3 adds nothing.
                    if (updateIfFound && isSourceEntry) {
                        // then skip over that content and replace at a later step with newer
                        LOGGER.fine("Skipping existing version of archive: " + entry.getName());
                    } else {
                        // else just copy it back in
                        InputStream in = arcTargetZipFile.getInputStream(entry);
                        LOGGER.fine("Copying original target contents to temp target: " + entry.getName());
                        // Copied entries keep their original ZipEntry metadata apart from the
                        // compressed size, which is recomputed, and the stream is closed after each one.
                        entry.setCompressedSize(-1);
                        copyEntryToStream(entry, in, tempZipOutStream);
                    }
                }
                if (arcTargetZipFile != null) {
                    LOGGER.fine("closing 1st " + arcTargetZipFile.getName());

                    arcTargetZipFile.close();
                }
            } finally {

                if (arcTargetZipFile != null) {
                    LOGGER.fine("closing 2nd " + arcTargetZipFile.getName());
                    arcTargetZipFile.close();
                }
            }

            ///////////////////////////////
            // Step 3: then add in our source(s) ... either updating or not
            ///////////////////////////////

            if (!found || updateIfFound) {
                FileInputStream arcSourceInStream = new FileInputStream(arcSource);

                ZipEntry newEntry = new ZipEntry(arcSourcePath); // our new entry

                LOGGER.fine("Adding: " + newEntry.getName());
                copyEntryToStream(newEntry, arcSourceInStream, tempZipOutStream); // copy the new one
            }

            // The temp stream must be closed before copying, so that the zip's central directory
            // is written to the temp file.
            tempZipOutStream.close();

            // copy it to the target:
            IOUtil.copyFile(targetTempZipFile, outFile);

        } catch (Exception ex) {
            // code will be in the wrapped exception
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
        } finally {
            if (null != tempZipOutStream) {
                IOUtil.quietClose(tempZipOutStream);
            }
        }

    }

    /**
     * Copy a zip entry 1st, then the actual contents to the stream
     * @param zipEntry the name / details and to be added
     * @param inputStream the input stream of data
     * @param zipOutStream the target zip
     * @throws IOException for problems
     */
    private static void copyEntryToStream(ZipEntry zipEntry, InputStream inputStream, ZipOutputStream zipOutStream) throws IOException {

        try {
            // add the destination:
            zipOutStream.putNextEntry(zipEntry);
            // copy from 1 to the other
            byte[] buffer = new byte[COPY_BUF_SIZE];
            int got = 0;
            // A read of 0 bytes stops the copy just as end of stream does.
            while ((got = inputStream.read(buffer, 0, buffer.length)) > 0) {
                zipOutStream.write(buffer, 0, got);
            }

            // close the stream entry (and input to be sure)
            zipOutStream.closeEntry();
            inputStream.close();
        } finally {
            // make sure the entries are closed (even if error)
            zipOutStream.closeEntry();
            inputStream.close();
        }
    }
}
