package com.lanvadex.airspeed.content;

import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.util.ShellUtil;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * provides simple plugable backup service
 */
public class BackupManager
{
    /** logger */
    private static final Logger logger = LogManager.getLogger(BackupManager.class);

    private static boolean m_archive;
    private static String m_basepath = null;
    private static String m_primary = null;
    private static String[] m_backups = new String[0];

    /**
     * initialize backup or validate backup folders
     *
     * @param contentPath Path to content folder
     * @param backupPath Path to backup path (optional, may consist of multiple
     *  semicolon separated folder paths)
     * @param init currently unused
     * @param archive Whether the backups should be archived as zip files or
     *  federated into backup folder hierarchy?
     *
     * @return true if backup configuration was set, false otherwise
     *
     * @throws exception if backup configuration is faulty (invalid folder,
     *  primary folder not writable)
     */
    public static boolean validateOrInit(String contentPath, String backupPath, boolean init, boolean archive) throws Exception
    {
        // Entries are split on semicolons and trimmed; a relative entry is resolved against
        // contentPath.
        String[] folders = null;

        if (null != backupPath && backupPath.length() > 0) {
            folders = backupPath.split(";");
        }

        if ((null == folders) || (0 == folders.length)) {
            logger.info("no backup storage configured");
            return false;
        }

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < folders.length; i++)
        {
            String folderPath = folders[i].trim();
            if (folderPath.length() == 0) {
                continue;
            }
            File folder = new File(folderPath);

            if (!folder.isAbsolute()) {
                folder = new File(contentPath, folderPath);
            }

            // A single missing folder rejects the whole configuration, and the previous static
            // state stays as it was.
            if (!folder.isDirectory()) {
                throw new Exception("invalid backup folder: " + folder.getPath());
            }

            list.add(folder.getAbsolutePath());
        }

        if (list.size() == 0) {
            throw new Exception("no valid backup folders configured");
        }

        // The first folder is the primary, which is the only one tested for writing and the only
        // target for new backups.
        String primary = list.get(0);
        File tempFile = null;
        try{
            tempFile = File.createTempFile("backup", null, new File(primary));
            tempFile.delete();
        }catch(Exception ee){
            logger.info("Exception thrown", ee);
        }
        // tempFile stays null only when createTempFile failed, which makes this the writability
        // check.
        if (null == tempFile) {
            throw new Exception("cannot write to backup folder: " + primary);
        }

        // The statics are assigned only after every check has passed; m_primary being null means
        // that backups are disabled.
        m_basepath = new File(contentPath).getAbsolutePath();
        m_primary = primary;
        m_backups = list.toArray(new String[0]);
        m_archive = archive;

        return true;
    }

    /**
     * determines location of backup file
     *
     * @param file relative path of file
     * @return File absolute path of backup
     */
    public static File findBackup(String file)
    {
        for (int i = 0; i < m_backups.length; i++) {
            File f = new File(m_backups[i], file);
            if (f.exists()) {
                return f;
            }
        }

        return null;
    }

    /**
     * copy file to backup path
     *
     * @return true: backup saved  false:backup not saved
     * @throws IOException on error
     */
    public static boolean saveFile(String parentFolder, File file) throws Exception
    {
        try{
        if (m_primary == null) {
            return false;
        }

        String filePath = file.getAbsolutePath();
        String parentPath = new File(m_basepath, parentFolder).getAbsolutePath();
        // Files outside parentFolder under the content base are refused; this is a plain string
        // prefix test.
        if (!filePath.startsWith(parentPath)) {
            logger.info("invalid path to backup: " + filePath);
            return false;
        }

        String baseFilePath = filePath.substring(m_basepath.length());
        String localPath = filePath.substring(parentPath.length());

        // An existing backup of parentFolder in any folder is reused, so the file is placed next
        // to it (inside it when that backup is a zip archive, where retrieveFolder unzips it);
        // otherwise it goes under the primary at the same relative path.
        File dest = findBackup(parentFolder);
        if (dest == null) {
            dest = new File(m_primary, baseFilePath);
        }
        else if (dest.isFile()) {
            try (FileSystem zip = FileSystems.newFileSystem(dest.toPath(), (ClassLoader) null)) {
                Path entry = zip.getPath(localPath.replace('\\', '/'));
                Files.createDirectories(entry.getParent());
                Files.copy(file.toPath(), entry, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        }
        else {
            dest = new File(dest, localPath);
        }

        dest.getParentFile().mkdirs();
        ShellUtil.copyFile(file, dest);
        }catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(),
                    file.getAbsolutePath()});
            throw e;
        }
        return true;
    }


    /**
     * copy folder to backup path
     *
     * @see #saveFolder(String, boolean, boolean)
     * @return true: backup saved  false:backup not saved
     * @throws IOException on error
     */
    public static boolean saveFolder(String folder) throws Exception
    {
        return saveFolder(folder, false, true, false);
    }

    /**
     * copy folder to backup path
     *
     * @param folder the folder
     * @param forceBackup should the old backup be deleted?
     * @param archive should the folder be zipped?
     * @see #saveFolder(String, boolean, boolean, boolean)
     *
     * @return true: backup saved  false:backup not saved
     * @throws IOException on error
     */
    public static boolean saveFolder(String folder, boolean forceBackup, boolean archive) throws Exception
    {
        return saveFolder(folder, forceBackup, archive, false);
    }

    /**
     * copy folder to backup path
     *
     * @param folder the folder
     * @param forceBackup should the old backup be deleted?
     * @param archive should the folder be zipped?
     * @param merge if a backup already exists and archive is false, copy the contents over it instead of skipping
     * @return true: backup saved  false:backup not saved
     * @throws IOException on error
     */
    public static boolean saveFolder(String folder, boolean forceBackup, boolean archive, boolean merge) throws Exception
    {
        try{
        if (m_primary == null) {
            return false;
        }

        File source = new File(m_basepath, folder);

        if (!source.exists()) {
            logger.info("source folder does not exists: " + source.getAbsolutePath());
            return false;
        }

        if (forceBackup) {
            deleteBackup(source, true);
        }
        else {
            File existingBackup = findBackup(folder);
            if (existingBackup != null) {
                // we already have a backup
            	if( merge && archive) {
            		return false;
            	} else if( !merge ) {// we already have a backup so return
                    return false;
            	}
            }
        }

        File dest = new File(m_primary, folder);
        // A zip is made only when archive was enabled during setup and is also asked for in this
        // call.
        if (m_archive && archive) {
            dest.getParentFile().mkdirs();
            ShellUtil.zip(source, dest, false);
        }
        else {
            dest.mkdirs();
            ShellUtil.copyFiles(source, dest, null);
        }
        }catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(),
                    folder});
            throw e;
        }
        return true;
    }

    /**
     * remove resource from backup storage
     */
    public static void deleteBackup(File ff, boolean deleteParent) throws Exception
    {
        try{
        if (m_primary == null) {
            return;
        }

        String path = ff.getAbsolutePath();
        if (!path.startsWith(m_basepath)) {
            logger.info("BackupManager: invalid path to delete: " + path);
            return;
        }

        // Backup folders are searched in their configured order, and the first match is removed.
        File f = findBackup(path.substring(m_basepath.length()));
        if (f != null) {

            //If the deleteParent option is selected and
            //the parent of the file has no other children i.e.
            //it is empty. Then delete the parent as well.
            if(deleteParent) {
                File parent = f.getParentFile();

                // The parent is deleted in place of the file only when the file is its only entry.
                if(parent != null && parent.list().length == 1) {
                   f = parent;
                } 
            }
            
            logger.info("BackupManager: deleting " + f.getAbsolutePath());
            ShellUtil.delete(f);
        }
        }catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(),
                    ff.getAbsolutePath()});
            throw e;
        }
    }

    /**
     * retrieve file from backup path
     *
     * @return the File corresponding to the resource
     * @throws IOException on error
     */
    public static File retrieveFile(File file) throws Exception
    {
        try{
        if (m_primary == null) {
            return null;
        }

        String filePath = file.getAbsolutePath();
        if (!filePath.startsWith(m_basepath)) {
            logger.info("invalid path to retrieve: " + filePath);
            return null;
        }

        String baseFilePath = filePath.substring(m_basepath.length());
        File f = findBackup(baseFilePath);
        if (f != null) {
            return f;
        }
        }catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(),
                    file.getAbsolutePath()});
            throw e;
        }
        return null;
    }

    /**
     * sync content with backup folder
     *
     * @param relativeFolderPath relative key path
     * @throws IOException on any error or if there are invalid or corrupt files
     * @return true if restore was performed
     */
    public static boolean retrieveFolder(String relativeFolderPath)
    throws Exception
    {
        try{
        if (m_primary == null) {
            return false;
        }

        File folder = new File(m_basepath, relativeFolderPath);

        File f = findBackup(relativeFolderPath);
        if (f != null) {
            // A directory backup is copied back; anything else is treated as a zip archive and
            // unpacked.
            if (f.isDirectory()) {
                ShellUtil.copyFiles(f, folder, null);
            }
            else {
                ShellUtil.unzip(f, folder);
            }
            return true;
        }
        else {
            logger.info("no backup for " + relativeFolderPath);
            return false;
        }
        }catch (Exception e) {
            logger.info("Exception thrown", e);
            Log.custError.log("CLUSTER", "CS_BACKUP_DISK_ERROR", new String[]{e.toString(),
                    relativeFolderPath});
            throw e;
        }
    }
}
