/*
 * A single static call builds a one-shot builder, and process then drives everything. First
 * buildFileMap walks the tree under rootFolder, filling the shared dirList and fileMap fields.
 * Next, each directory becomes a mkdir line and each kept file becomes an XCOPY line. Both are
 * rewritten by plain string replacement of the root path. The lines go to the batch file, and the
 * summed .zip/.exe sizes go to hash.txt. Both files sit under rootFolder\Disk1\instData\VM.
 */
package com.adobe.connectpro.config.listener;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Walks a folder tree and writes a batch file of mkdir and XCOPY lines that map it onto another
 * root, plus a hash.txt holding the total size of the copied .zip and .exe files.
 */
public class BatchCopyBuilder {
    /**
     * Maps each regular file found to its length. Because this is a HashMap, the XCOPY lines come
     * out in no fixed order between runs.
     */
    private Map<File, Long> fileMap = new HashMap<File, Long>();
    /**
     * Holds directories in post-order. A folder's subfolders are added before the folder itself,
     * so deeper mkdir lines precede their parents.
     */
    private List<File> dirList = new ArrayList<File>();
    private File rootFolder = null;
    /**
     * Root substituted for rootFolder in the XCOPY source path of each file.
     */
    private String sourceServerPath = null;
    /**
     * Root substituted for rootFolder in every mkdir line and in every XCOPY destination.
     */
    private String commonAbsoluteInstallerRoot = null;
    private String sizeFile;
    private String copyFileBatFile;
    
    /**
     * Each call gets a fresh builder, so the file map and directory list never carry over from an
     * earlier run.
     */
    public static void writeBatchFile(String sizeFile, String copyFileBatFile, File rootFolder, String sourceServerPath, String extractorDir, String commonAbsoluteInstallerRoot) throws ConfigException {
        BatchCopyBuilder builder = new BatchCopyBuilder(sizeFile, copyFileBatFile, rootFolder, sourceServerPath, extractorDir, commonAbsoluteInstallerRoot);
        builder.process();
    }

    private BatchCopyBuilder(String sizeFile, String copyFileBatFile, File rootFolder, String sourceServerPath, String extractorDir, String commonAbsoluteInstallerRoot) {
        this.rootFolder = rootFolder;
        this.sourceServerPath = sourceServerPath;
        this.commonAbsoluteInstallerRoot = commonAbsoluteInstallerRoot;
        this.sizeFile = sizeFile;
        this.copyFileBatFile = copyFileBatFile;
    }
    
    private void process() throws ConfigException {
        List<Long> sizes = new ArrayList<Long>();
        List<String> strings = new ArrayList<String>();
        
        // Must run before the loops below, because it is the only thing that fills dirList and
        // fileMap.
        buildFileMap(rootFolder);
        
        // Create Directories
        for (File f : dirList) {
            strings.add("mkdir \"" + replace(f, commonAbsoluteInstallerRoot) + "\"");
        }
        
        // Skips logs and a few named installer files. Only the .log test is case-sensitive, so
        // "setup.LOG" is still copied while "UpgradeReader.EXE" is not.
        for (File file : fileMap.keySet()) {
            if (
                !file.getName().endsWith(".log")
                &&
                !file.getName().toLowerCase().endsWith("upgradereader.exe")
                &&
                !file.getName().toLowerCase().endsWith("installer.properties")
                &&
                !file.getName().toLowerCase().endsWith("clusterproperties.exe")
                &&
                !file.getName().toLowerCase().endsWith("clusterinstaller.exe")
            ) {
                // The file's path under the installer root, used only to find its destination
                // folder.
                String serverFile = replace(file, commonAbsoluteInstallerRoot);
                // XCOPY targets the parent folder of the mapped file. For example, with root
                // C:\inst, installer root D:\dst and file C:\inst\Disk1\a.zip, the destination is
                // D:\dst\Disk1 and the source is sourceServerPath followed by \Disk1\a.zip.
                strings.add("XCOPY /V /Y /H \""  + replace(file, sourceServerPath) + "\" \"" + (new File(serverFile)).getParentFile().getAbsolutePath() + "\"");
                // Only .zip and .exe sizes are gathered, one for each file.
                if (file.isFile() && (file.getName().endsWith(".zip") || file.getName().endsWith(".exe"))) {
                    // Sizes are taken only for files that pass the exclusion filter, so an
                    // excluded .exe adds nothing to hash.txt.
                    sizes.add(file.length());
                }
            }
        }
        
        // Write BAT File
        writeFile(new File(rootFolder + "\\Disk1\\instData\\VM", copyFileBatFile), strings);

        // The sum of the gathered sizes; it stays 0 when no .zip or .exe is found.
        long fullSize = 0;
        for (long size : sizes) {
            fullSize += size;
        }
        
        // hash.txt is replaced on every run, not appended to. It holds only the decimal total, for
        // example "3072" for two .zip files of 1024 and 2048 bytes.
        File hashFile = new File(rootFolder + "\\Disk1\\instData\\VM", "hash.txt");
        if (hashFile.exists())
            IOUtil.deleteFile(hashFile);
        IOUtil.writeFile(hashFile, String.valueOf(fullSize));        
    }
    
    private void buildFileMap(File folder) {
        // rootFolder and every subfolder must be readable directories. listFiles returns null
        // otherwise, and the loop would then throw NullPointerException.
        File[] files = folder.listFiles();
        
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursing before adding the folder is what gives dirList its children-first
                // order.
                buildFileMap(file);
                dirList.add(file);
            }
            else {
                fileMap.put(file, file.length());
            }
        }
    }
    
    /**
     * Replaces every occurrence of the root's absolute path, not just the prefix. For example,
     * root C:\a and file C:\a\x with replaceRoot D:\b gives D:\b\x. If replaceRoot is null,
     * String.replace throws NullPointerException.
     */
    private String replace(File file, String replaceRoot) {
        return file.getAbsolutePath().replace(rootFolder.getAbsolutePath(), replaceRoot);
    }
    
    /**
     * Recreates the file, writing each string as one line with the platform line separator. Any
     * exception while opening or writing becomes a ConfigException carrying the path, and the
     * success line is logged only after the writer is closed.
     */
    private File writeFile(File file, List<String> strings) throws ConfigException {
        PrintWriter printWriter = null;
        
        if (file.exists()) {
            // The result of delete is not checked. Opening a PrintWriter on the path truncates any
            // leftover content anyway.
            file.delete();
        }
        
        try {
            printWriter = new PrintWriter(file);
            for (String string : strings) {
                printWriter.println(string);
            }
        }
        catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[] {file.getAbsolutePath()});
        }
        finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
        InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Write file: " + file.getAbsolutePath());
        
        return file;
    }
}
