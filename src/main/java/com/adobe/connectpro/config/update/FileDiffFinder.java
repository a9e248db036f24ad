/*
 * Works out which configuration files under a customer directory differ from the shipped copies,
 * taking relative paths from a bundled resource list and comparing files by SHA-1 digest. The
 * pristine copy is either a sibling with the ".install" suffix or a file extracted from a zip
 * archive into a temp root. findChangedFiles calls extractZipFile before any comparison, so that
 * temp copies exist when they are hashed. Other helpers copy a whole tree over another, look up
 * rewrite handlers in updatefiles.txt to compute property diffs, and test names against
 * templates.txt, whose rows are cached in the one static field.
 */
package com.adobe.connectpro.config.update;

import com.adobe.connectpro.config.migration.MigrationHandler;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileDiffFinder {
   /**
    * Suffix added to a customer path to name its pristine sibling copy; extracted temp copies are
    * renamed to the same form so that returned pairs look alike.
    */
   private static final String ORIG_EXT = ".install";

   private static final String WILD_CARD = "*";

   /**
    * Filled from /property/templates.txt on the first isTemplate call and reused for the life of
    * the class; stays null, so the load is retried, if that first load throws.
    */
   private static List<String> templateRows = null;

   /**
    * Returns customer files that need attention, usually followed by their pristine copy. Each
    * path from the list is appended directly to custDir's absolute path, so list entries must
    * begin with a separator: "/conf/a.xml" becomes custDir + "/conf/a.xml". A customer file that
    * does not exist is still returned, and a row-level failure only drops that row.
    */
   public static List<File> findChangedFiles(File custDir, File origPath,
         File tmpRoot, String propFileName, String featureType)
         throws ConfigException {
      InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
            "Starting diffing of files listed in " + propFileName);
   
      List<File> files = new ArrayList<File>();
      InputStream is = null;
   
      // mkdir creates only the last path level, so if tmpRoot's parent is missing the check below
      // skips extraction.
      if (tmpRoot.exists() == false)
         tmpRoot.mkdir();
   
      try {
         // A missing customer directory ends the call before the resource is read, but tmpRoot may
         // already have been created above.
         if (custDir.exists() == false) {
            InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                  "Paths passed in does not exists. Skipping findChangedFiles");
            InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                  "Customer copy: " + custDir.getAbsolutePath());
            return files;
         }
   
         // Processing continues without extraction; every later comparison against a temp copy
         // then sees a missing file, and isIdentical returns false, so those files are reported as
         // different.
         if (origPath.exists() == false || tmpRoot.exists() == false) {
            InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                  "Paths passed in does not exists. Skipping findChangedFiles");
            if (origPath.exists() == false)
               InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                     "Original: " + origPath.getAbsolutePath());
            if (tmpRoot.exists() == false)
               InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                     "Temp: " + tmpRoot.getAbsolutePath());
         } else
            extractZipFile(origPath, tmpRoot);
   
         is = FileDiffFinder.class
               .getResourceAsStream("/com/adobe/connectpro/config/migration/files/" + propFileName);
         // A missing list resource becomes a FileNotFoundException, which the outer catch wraps
         // into a ConfigException.
         if (is == null)
            throw new FileNotFoundException("/com/adobe/connectpro/config/migration/files/"
                  + propFileName + " not found");
         // Each row's first element holds a comma-separated list whose first item is the relative
         // path; row[1] and row[2] are read below as "true" flags.
         List<String[]> rows = MigrationHandler.getXMLStrings(is, featureType,
               true);
         for (String[] row : rows) {
            try {
               String[] data = row[0].split(",");
               File install = new File(custDir.getAbsolutePath() + data[0]
                     + ORIG_EXT), orig = new File(custDir.getAbsolutePath()
                     + data[0]);
   
               // Handle wildcards
               if (data[0].contains(WILD_CARD)) {
                  File origParent = orig.getParentFile();
                  if (origParent.exists()) {
                     String name = orig.getName().toLowerCase();
                     // Only the file name may hold wildcards, and it is lowercased, as are child
                     // names when compared. For example "*.XML" becomes "^.*\.xml$"... more exactly
                     // "^.*.xml$", since "." is not escaped and matches any character, and it also
                     // matches "A.XML".
                     String test = "^" + name.replace(WILD_CARD, ".*") + "$";
                     // listFiles returns null on an I/O error; the resulting NullPointerException
                     // is caught per row, and the row is logged and skipped.
                     File[] children = origParent.listFiles();
                     for (File child : children) {
                        if (child.isFile()
                              && child.getName().toLowerCase().matches(test) == true) {
                           InstallLogger.getInstance().log(
                                 FileDiffFinder.class, Level.INFO,
                                 "Keeping file: " + child.getAbsolutePath());
   
                           // Compare against the .install copy, if present
                           File installFile = new File(
                                 child.getAbsolutePath() + ORIG_EXT);
                           // A matched file with an identical .install copy is left out; one
                           // without any .install copy is always kept. A broad pattern can also
                           // match the .install files themselves, which have no sibling and are
                           // then added on their own.
                           if (installFile.exists() == true) {
                              if (isIdentical(child.getAbsolutePath(),
                                    installFile.getAbsolutePath()) == false) {
                                 InstallLogger.getInstance().log(
                                       FileDiffFinder.class, Level.INFO,
                                       "Skipping file: " + data[0]);
                                 files.add(child);
                                 files.add(installFile);
                              }
                           } else
                              files.add(child);
                        }
                     }
                  }
                  // Wildcard rows never reach the exact-path logic below, so their row[1]/row[2]
                  // flags are not consulted.
                  continue;
               }
   
               // With row[1] "true" and row[2] not "true", the file is taken without any
               // comparison, e.g. {"/a.xml", "true", "false"} always yields /a.xml plus
               // /a.xml.install if that exists.
               if (orig.exists() && "true".equalsIgnoreCase(row[1])
                     && "true".equalsIgnoreCase(row[2]) == false) {
                  files.add(new File(custDir.getAbsolutePath() + data[0]));
                  if (new File(custDir.getAbsolutePath() + data[0] + ORIG_EXT)
                        .exists())
                     files.add(new File(custDir.getAbsolutePath() + data[0]
                           + ORIG_EXT));
               } else if (orig.exists()) {
                  // A sibling .install copy takes precedence over the extracted temp copy.
                  if (install.exists()) {
                     // Compare against the .install copy next to the customer file
                     if (isIdentical(
                           custDir.getAbsolutePath() + data[0],
                           custDir.getAbsolutePath() + data[0] + ORIG_EXT) == false) {
                        InstallLogger.getInstance().log(
                              FileDiffFinder.class,
                              Level.INFO,
                              "Differences found in " + data[0]);
                        files.add(new File(custDir.getAbsolutePath() + data[0]));
                        files.add(new File(custDir.getAbsolutePath() + data[0]
                              + ORIG_EXT));
                     } else
                        InstallLogger.getInstance().log(FileDiffFinder.class,
                              Level.INFO, "Skipping file: " + data[0]);
                  } else {
                     // Compare against the copy extracted into the temp root
                     if (isIdentical(custDir.getAbsolutePath() + data[0],
                           tmpRoot.getAbsolutePath() + data[0]) == false) {
                        InstallLogger.getInstance().log(
                              FileDiffFinder.class,
                              Level.INFO,
                              "Differences found in " + data[0]);
                        files.add(new File(custDir.getAbsolutePath() + data[0]));
                        // The temp copy is renamed to the .install form inside tmpRoot, and that
                        // path is added whenever the temp copy existed; renameTo's result is not
                        // checked.
                        File tmpInstall = new File(tmpRoot.getAbsolutePath()
                              + data[0]);
                        if (tmpInstall.exists()) {
                           tmpInstall.renameTo(new File(tmpRoot
                                 .getAbsolutePath() + data[0] + ORIG_EXT));
                           files.add(new File(tmpRoot.getAbsolutePath()
                                 + data[0] + ORIG_EXT));
                        }
                     } else
                        InstallLogger.getInstance().log(FileDiffFinder.class,
                              Level.INFO, "Skipping file: " + data[0]);
                  }
               } else {
                  // Reached only when the customer file is missing; its path is still returned.
                  InstallLogger.getInstance().log(
                        FileDiffFinder.class,
                        Level.INFO,
                        "Original file " + orig.getAbsolutePath()
                              + " does not exist");
                  files.add(new File(custDir.getAbsolutePath() + data[0]));
               }
            } catch (Exception e) {
               InstallLogger.getInstance().log(FileDiffFinder.class,
                     Level.INFO,
                     "Unable to interpret the line: " + row + " - "
                           + e.getMessage());
            }
         }
      } catch (Exception ex) {
         // Any other failure, including a missing list resource, leaves no partial result: the
         // caller gets a ConfigException.
         throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
      } finally {
         IOUtil.quietClose(is);
      }
   
      InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
            "End diff of files listed in " + propFileName);
   
      return files;
   }

   /*
    * Find the files matching the file list
    */
   public static List<File> findMatchedFiles(File custDir, String propFileName, String featureType)
      throws ConfigException 
   {
      // Reads the same resource list as findChangedFiles but makes no comparison: only paths that
      // are existing regular files under custDir are returned. Wildcards are not expanded, so a
      // pattern path matches only a file literally so named.
      InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
            "Starting diffing of files listed in " + propFileName);

      List<File> files = new ArrayList<File>();
      InputStream is = null;

      try {
         // A missing customer directory yields an empty list without reading the resource.
         if (custDir.exists() == false) {
               InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                     "Customer copy: " + custDir.getAbsolutePath());
            return files;
         }

         is = FileDiffFinder.class
               .getResourceAsStream("/com/adobe/connectpro/config/migration/files/" + propFileName);
         if (is == null)
            throw new FileNotFoundException("/com/adobe/connectpro/config/migration/files/"
                  + propFileName + " not found");
         List<String[]> rows = MigrationHandler.getXMLStrings(is, featureType,
               true);
         for (String[] row : rows) {
            try {
               String[] data = row[0].split(",");
               File orig = new File(custDir.getAbsolutePath() + data[0]);
               if(orig.isFile() && orig.exists())
               {
                  files.add(orig);
               }
            } catch (Exception e) {
               InstallLogger.getInstance().log(FileDiffFinder.class,
                     Level.INFO,
                     "Unable to interpret the line: " + row + " - "
                           + e.getMessage());
            }
         }
      } catch (Exception ex) {
         throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
      } finally {
         IOUtil.quietClose(is);
      }

      return files;
   }

   /**
    * Each file under installRoot is copied to the same relative path under custRoot, overwriting:
    * with installRoot "/i", "/i/conf/a.xml" gives the suffix "/conf/a.xml", which lands at
    * custRoot + "/conf/a.xml". A failed copy is logged and the loop goes on.
    */
   public static void copyAllFiles(File custRoot, File installRoot)
         throws FileNotFoundException, IOException {
      List<File> files = findFiles(installRoot);
   
      for (File f : files) {
         try {
            String path = f.getAbsolutePath().substring(
                  installRoot.getAbsolutePath().length());
            File cust = new File(custRoot.getAbsolutePath() + path);
            if (f.exists())
               IOUtil.copyFile(f, cust);
         } catch (Exception e) {
            InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                  "Error in copyAllFiles: " + f.getAbsolutePath() + " - "
                        + e.getMessage());
         }
      }
   }

   /**
    * Delegates to the FileRewriter named by the first updatefiles.txt row whose filename occurs in
    * the customer path. An empty list is returned when no row matches, the row has no class, or
    * anything fails.
    */
   private static List<PropertyValue> getDiffsInFile(File orig, File cust,
         File install) {
      List<PropertyValue> diffs = new ArrayList<PropertyValue>();
      try {
         List<UpdateRow> lines = getUpdatesHandlers();
         UpdateRow match = null;
         for (UpdateRow line : lines) {
            // Substring matching in file order: the first hit wins, so "a.xml" also matches
            // "/conf/data.xml". The backslash form lets forward-slash entries match Windows paths.
            if (cust.getAbsolutePath().contains(line.filename)
                  || cust.getAbsolutePath().contains(
                        line.filename.replaceAll("/", "\\\\"))) {
               match = line;
               break;
            }
         }
   
         if (match == null) {
            InstallLogger.getInstance().log(
                  FileDiffFinder.class,
                  Level.INFO,
                  "No matching file found in updates.txt file: "
                        + cust.getAbsolutePath());
            return diffs;
         }
   
         if (match.className == null || match.className.length() == 0) {
            InstallLogger.getInstance().log(
                  FileDiffFinder.class,
                  Level.INFO,
                  "No handler found in updates.txt file: "
                        + cust.getAbsolutePath());
            return diffs;
         }
   
         // The class needs a public no-argument constructor; a class that is not a FileRewriter
         // throws ClassCastException, which is caught below.
         FileRewriter differ = (FileRewriter) Class.forName(match.className)
               .newInstance();
         diffs = differ.getDiffs(orig, cust, install, match.params);
         InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
               "Diffs: " + diffs);
         InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
               "Finished updating: " + cust.getAbsolutePath());
      } catch (Exception e) {
         InstallLogger.getInstance().log(
               FileDiffFinder.class,
               Level.INFO,
               "Skipping file diffs for " + cust.getAbsolutePath() + " - "
                     + e.getMessage());
         InstallLogger.getInstance().log(FileDiffFinder.class, Level.WARNING, e);
      }
   
      return diffs;
   }

   /**
    * Parses updatefiles.txt on every call. A bare line names a file handled by
    * GenericTextRewriter; otherwise it reads "file,class,key=value,...", e.g.
    * "/conf/a.txt,pkg.Handler,mode=strict" sets mode=strict.
    */
   private static List<UpdateRow> getUpdatesHandlers() {
      List<UpdateRow> lines = new ArrayList<UpdateRow>();
      InputStream is = null;
      try {
         is = FileDiffFinder.class
               .getResourceAsStream("/property/updatefiles.txt");
         if (is == null)
            throw new FileNotFoundException("/property/updatefiles.txt not found in jar");
         List<String> rows = FileWriterUtil.getRows(is);
         for (String row : rows) {
            try {
               if (row.trim().length() == 0)
                  continue; // Blank line
   
               ParamCollection params = new ParamCollection();
               // UpdateRow is a non-static inner class, so a throwaway enclosing instance is
               // needed to create one.
               UpdateRow updRow = (new FileDiffFinder()).new UpdateRow();
               if (row.indexOf(',') == -1) // No handler given
               {
                  updRow.filename = row;
                  updRow.className = "com.adobe.connectpro.config.update.writer.GenericTextRewriter";
                  updRow.params = params;
                  lines.add(updRow);
                  continue;
               }
   
               // A trailing-comma line such as "file," splits to one element, so data[1] throws
               // and the row is skipped.
               String[] data = row.split(",");
   
               for (int i = 2; i < data.length; i++) // remaining entries are key=value params
               {
                  // Only the text before a second '=' is kept as the value; a parameter without
                  // '=' throws, and the whole row is skipped.
                  String[] keyval = data[i].split("=");
                  params.setParam(keyval[0], keyval[1]);
               }
   
               updRow.filename = data[0];
               updRow.className = data[1];
               updRow.params = params;
               lines.add(updRow);
            } catch (Exception rE) {
               InstallLogger.getInstance().log(
                     FileDiffFinder.class,
                     Level.WARNING,
                     "Unable to get handler for: " + row + " - "
                           + rE.getMessage());
            }
         }
      } catch (Exception e) {
         InstallLogger.getInstance().log(FileDiffFinder.class, Level.WARNING,
               "Exception during getHandler: " + e.getMessage());
      } finally {
         if (is != null)
            try {
               is.close();
            } catch (Exception ignore) {
            }
      }
      return lines;
   }

   /**
    * One parsed updatefiles.txt line: the path fragment to match, the handler class name, and its
    * parameters.
    */
   private class UpdateRow {
      public String filename;
      public String className;
      public ParamCollection params;
   }

   /**
    * Recursively lists regular files only, depth first; a path that is not a directory gives an
    * empty list.
    */
   private static List<File> findFiles(File dir) {
      List<File> files = new ArrayList<File>();
      if (dir.isDirectory() == false)
         return files;
      File[] content = dir.listFiles();
      for (int i = 0; i < content.length; i++) {
         if (content[i].isDirectory())
            files.addAll(findFiles(content[i]));
         else
            files.add(content[i]);
      }
      return files;
   }

   /**
    * Compares two files by SHA-1 digest. If either file is missing the result is false, so callers
    * treat an absent copy as a difference.
    */
   private static boolean isIdentical(String file1, String file2)
         throws FileNotFoundException, NoSuchAlgorithmException, IOException {
      File f1 = new File(file1);
      File f2 = new File(file2);
      if (f1.exists() && f2.exists()) {
         FileInputStream fis1 = new FileInputStream(f1);
         FileInputStream fis2 = new FileInputStream(f2);
         MessageDigest hash = java.security.MessageDigest.getInstance("SHA1");
         DigestInputStream dis1 = new DigestInputStream(fis1, hash);
         byte[] buff = new byte[8192];
         while (dis1.read(buff) != -1)
            ;
         fis1.close();
         byte[] mdFile1 = hash.digest();
         // digest() already resets the MessageDigest, so the second file starts from a fresh state
         // either way; the buffer is shared as well.
         hash.reset();
   
         DigestInputStream dis2 = new DigestInputStream(fis2, hash);
         while (dis2.read(buff) != -1)
            ;
         fis2.close();
         byte[] mdFile2 = hash.digest();
         if (MessageDigest.isEqual(mdFile1, mdFile2))
            return true;
         return false;
      }
      return false;
   }

   /**
    * With no old directory, every entry is a candidate for extraction.
    */
   public static void extractZipFile(File zip, File destDir) throws ConfigException {
      extractZipFile(zip, destDir, null);
   }
   
   /**
    * Extracts zip entries under destDir without overwriting existing files. When oldDir is given,
    * an entry is kept only if the same relative path exists under oldDir or isTemplate accepts its
    * name.
    */
   public static void extractZipFile(File zip, File destDir, File oldDir) throws ConfigException {
      ZipInputStream zis = null;
      FileInputStream fis = null;

      InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO, "Start Default Files write");

      try
      {
         byte[] buf = new byte[4096];
         fis = new FileInputStream(zip);
         zis = new ZipInputStream(fis);
         ZipEntry entry = zis.getNextEntry();
         while (entry != null) {
            String entryName = entry.getName();
            boolean add = true;

            if(oldDir != null) 
            {//Only carry over entries that exist in the old dir or are templates
              // For example, entry "conf/a.xml" is checked against oldDir + "/conf/a.xml".
              File old = new File(oldDir.getAbsoluteFile() + "/" + entryName);
              add = old.exists() || isTemplate(entryName);
              InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO, "Old file = " + old.getAbsolutePath() + "   add=" + add + "  oldExists=" + old.exists());
            }

            InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO, "Check file = " + destDir.getAbsoluteFile() + "/" + entryName);

            if(add)
            {
               File dir = new File(destDir.getAbsoluteFile() + "/" + entryName);
               // Entries such as "../x" that resolve outside destDir are skipped rather than
               // written.
               if (!isWithinDir(destDir, dir)) {
                  InstallLogger.getInstance().log(FileDiffFinder.class, Level.WARNING, "Skipping entry outside of " + destDir.getAbsolutePath() + ": " + entryName);
                  entry = zis.getNextEntry();
                  continue;
               }
               if (entry.isDirectory()) {
                  if (!dir.exists()) {
                     dir.mkdir();
                  }
                  entry = zis.getNextEntry();
                  continue;
               }
               // Files already present are kept as they are; directory entries are created only
               // when missing.
               if(dir.exists())
               {
                  entry = zis.getNextEntry();
                  continue;
               }

               // Parent directories are created because archives may list files without earlier
               // directory entries.
               dir.getParentFile().mkdirs();
      
               int n = 0;
      
               FileOutputStream fos = new FileOutputStream(dir);
               InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO, "Write default config = " + destDir.getAbsoluteFile() + "/" + entryName);
               // read returns -1 at the end of the current entry, not of the archive, so this loop
               // writes exactly one entry.
               while ((n = zis.read(buf, 0, 4096)) > -1) {
                  fos.write(buf, 0, n);
               }
               fos.close();
               zis.closeEntry();
            }
            entry = zis.getNextEntry();
         }
      }
      catch(Exception ex){
         throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
      } finally {
         IOUtil.quietClose(zis);
         IOUtil.quietClose(fis);
      }

      InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO, "Default Files written out");
   }

   /**
    * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/opt/app2"
    * from counting as inside "/opt/app", while a path equal to the base itself is accepted.
    */
   private static boolean isWithinDir(File baseDir, File file) throws IOException {
      String basePath = baseDir.getAbsoluteFile().getCanonicalPath();
      String path = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return path.equals(basePath) || path.startsWith(prefix);
   }

   /**
    * True if the given name occurs within the first comma field of any templates.txt row; e.g. a
    * row "conf/custom.ini,x" matches both "custom.ini" and "conf/custom.ini".
    */
   public static boolean isTemplate(String propFileName) throws IOException {
      if (templateRows == null) {
         InputStream is = null;
         try {
            is = FileDiffFinder.class
                  .getResourceAsStream("/property/templates.txt");
            templateRows = FileWriterUtil.getRows(is);
         } finally {
            if (is != null)
               is.close();
         }
      }

      for (String row : templateRows) {
         try {
            String[] data = row.split(",");
            // The test is whether the row contains the argument, not the other way round, so a
            // short name can match many rows.
            if (data[0].contains(propFileName) == false)
               continue; // Skip this file

            return true;
         } catch (Exception e) {
            InstallLogger.getInstance().log(FileDiffFinder.class, Level.INFO,
                  "Unable to interpret the line: " + row + " - " + e.getMessage());
         }
      }
      return false;
   }
}
