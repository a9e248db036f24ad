/*
 * Overwrites files in an installation tree with the files at the same relative paths in an
 * extraction tree. The public method starts a recursive walk over the extraction directory's
 * listing. Each file is mapped into the install tree by path-text substitution. Only targets that
 * already exist are deleted and recopied, and directories are walked in turn.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.util.logging.Level;

/**
 * Copies files from an extraction directory over matching files in the installation directory.
 */
public class FileOverwriter {
    /*
     * Replaces every existing file under installDir that has a counterpart
     * at the same relative path under extractDir.
     */
    public void replaceMatchingLocalFiles(File extractDir, File installDir) throws ConfigException {
        replaceMatchingLocalFiles(extractDir, installDir, extractDir.listFiles());
    }

    private void replaceMatchingLocalFiles(File extractDir, File installDir, File[] filesToCheck) throws ConfigException {
        // The equality guard stops a file from being deleted and then copied onto itself, and a
        // null listing, which listFiles returns for a non-directory or an unreadable path, quietly
        // ends that branch.
        if (extractDir.equals(installDir) || filesToCheck == null) {
            return;
        }
        for (int i=0; i<filesToCheck.length; i++) {
            File f = filesToCheck[i];
            if (f.isFile()) {
                // String replacement maps the path: with extract "/tmp/x" and install "/opt/app",
                // "/tmp/x/lib/a.jar" becomes "/opt/app/lib/a.jar".
                File localPath = new File(f.getAbsolutePath().replace(extractDir.getAbsolutePath(), installDir.getAbsolutePath()));
                if (localPath.exists()) {
                    // The old file is removed before the copy, and if removal fails the walk stops
                    // with an exception, leaving the files already replaced in place.
                    if (!IOUtil.deleteFile(localPath)){
                        throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to replace: " + localPath.getAbsolutePath());
                    }
                    IOUtil.copyFile(f, localPath);
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Replace " + f.getAbsolutePath() + "->" + localPath.getParentFile().getAbsolutePath());
                }
            }
            else {
                replaceMatchingLocalFiles(extractDir, installDir, f.listFiles());
            }
        }
    }

}
