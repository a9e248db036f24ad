package com.adobe.connectpro.config.utils.validate;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is capable of writing file-hashes
 */
public class HashChecker {

    //***********************************************************
    //  Private Fields
    //***********************************************************
    // Held in lower case, as getInstalledFiles lowercases each file name before looking it up, and
    // filled here so that getFileSizes counts the same names as the remote hashcheck.vbs.
    private static List<String> includeFiles = Arrays.asList("clusterinstall.xml", "cps.properties", "install.exe",
            "mediaid.properties", "resource1.zip", "propertyvalues.xml");


    //***********************************************************
    //  Public Methods
    //***********************************************************
    /**
     * Entry point method.
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        // Arguments are expected in the order root folder, server name, hash folder; fewer than
        // three throws ArrayIndexOutOfBoundsException.
        writeLockedFiles(args[0], args[1], args[2]); //(root)(serverName)(hashDir)
    }

    //***********************************************************
    //  Private Methods
    //***********************************************************
    /**
     * Writes a hash file for the specified arguments in the specified directory.
     * @param root Physical path of the directory from where hashes for individual files will be calculated.
     * @param server The name of the server, used in the hash-file name.
     * @param hashDir The name of the destination directory where the hash-file would be created.
     */
    private static void writeLockedFiles(String root, String server, String hashDir) {
        // The "hash" that gets written is a single line holding the total byte size, not a digest.
        List<String> textList = getHash(new File(root));
        try {
            writeFile(new File(hashDir, "hash_" + server + ".txt"), textList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the specified text to the specified file.
     * @param file File where the text content will be written.
     * @param lines Text content to be written to the specified file.
     * @throws ConfigException Custom error exception type containing details about the possible error condition.
     */
    private static void writeFile(File file, List<String> lines) throws ConfigException {
        PrintWriter printWriter = null;
        // Any earlier hash file is removed first so that the output holds only this run's lines.
        if (file.exists()) { file.delete(); }

        try {
            printWriter = new PrintWriter(file);
            for (String line : lines) {
                printWriter.println(line);
            }
        } catch (Exception ex) {
            throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, ex, new Object[]{file.getAbsolutePath()});
        } finally {
            if (printWriter != null) { printWriter.close(); }
        }
    }

    /**
     * Calculates the hash (the total size of the included files) under the specified directory.
     * @param rootFile The root directory from where file paths are constructed.
     * @return A single line holding the total size of the files under the specified directory.
     */
    private static List<String> getHash(File rootFile) {
        long size = getFileSizes(rootFile);

        List<String> textList = new ArrayList<String>();
        textList.add(String.valueOf(size));

        return textList;
    }

    /**
     * Sums the sizes of the included files under the specified directory.
     * @param root The root directory from where file paths are constructed.
     * @return Size, in bytes, of the files under the specified directory.
     */
    public static long getFileSizes(File root) {
        List<File> list = getInstalledFiles(root, false);
        long size = 0;
        for (File file : list) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Gets a list of files, from the specified directory, that are in the force hash list,
     * end in ".zip", or lie under a "working" directory.
     *
     * @param parentFile A root directory from where the list of files is constructed.
     * @param working True if the current directory or one of its parents is the "working" one, false otherwise.
     * @return A list containing file paths from the specified directory that are in the force hash list.
     */
    private static List<File> getInstalledFiles(File parentFile, boolean working) {
        // Once a folder named "working" (any case) is entered, every file below it counts,
        // whatever its name.
        if (parentFile.getName().equalsIgnoreCase("working")) { //If directory is "working" then make sure all files are added
            working = true;
        }

        List<File> list = new ArrayList<File>();
        if (parentFile.isFile()) {
            if (working ||
                    includeFiles.contains(parentFile.getName().toLowerCase()) ||
                    parentFile.getName().toLowerCase().endsWith(".zip")) {
                list.add(parentFile);
            }
        } else {
            // listFiles returns null for an unreadable folder or a missing path, and the loop then
            // throws NullPointerException.
            File[] files = parentFile.listFiles();
            for (File file : files) {
                list.addAll(getInstalledFiles(file, working));
            }
        }
        return list;
    }

}
