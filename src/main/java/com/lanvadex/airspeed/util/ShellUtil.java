package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.commandvalidation.CommandValidation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides access to most of the shell services typically used by the application layer.
 * 
 */
public class ShellUtil
{
    /**
     * A logger object
     */
    protected static final Logger logger = LogManager.getLogger(ShellUtil.class);

    private static final boolean DEBUG = false;
    private static final int COPYBUFFER_SIZE = 16384;
    private static final int ARCHIVE_SIZE_WARNING_THRESHOLD_PCT_OF_MAX = 10;
    private static String m_osName = System.getProperty("os.name");
    private static MimetypesFileTypeMap m_fileTypes;
    

    /**
     * Static constructor to initialize mime mappings
     */
    static {
    	try {
    		// The table is read from application.home/lib/mime.types; if it cannot be read, the
    		// built-in default map is used instead.
    		m_fileTypes = new MimetypesFileTypeMap(
    				System.getProperty("application.home") + "/lib/mime.types"
    				);
    	} catch(IOException e) {
    		m_fileTypes = new MimetypesFileTypeMap();
    	}
    }
    


    /**
     * Returns the MIME type for the specified filename
     * @param filename
     * @return The MIME type for the specified filename
     */
    public static String getMimeType(String filename)
    {
        // Lookups are lower-cased so matching on extension ignores case.
        return m_fileTypes.getContentType(filename.toLowerCase());
    }




    /**
     * Returns the name portion of a filename with extension
     * @param nameAndExt filename with extension
     * @return Name only
     */
    public static String getName(String nameAndExt)
    {
        // The last dot splits the name, so "a.tar.gz" gives "a.tar"; a leading dot, as in ".cfg",
        // gives an empty name.
        int dot = nameAndExt.lastIndexOf('.');
        if (dot >= 0) {
            return nameAndExt.substring(0, dot);
        } else {
            return nameAndExt;
        }
    }




    /**
     * Returns the extension portion of a filename with extension. The doesn't contain
     * the separating dot.
     * @param nameAndExt Filename with extension
     * @return Extension only
     */
    public static String getExt(String nameAndExt)
    {
        int dot = nameAndExt.lastIndexOf('.');
        if (dot >= 0) {
            // A trailing dot gives an empty extension, the same as no dot at all.
            return nameAndExt.substring(dot+1);
        } else {
            return "";
        }
    }




    /**
     * Finds files within the specified directory that match the filter.
     * 
     * @param dir
     *        The directory to search
     * @param pattern
     *        The shell filter to use when searching, e.g., *.thtml
     * @return An array of matching files
     * @throws Exception
     *         Thrown if there was an exception looking for the files
     */
    public static File[] findFiles(File dir, String pattern)
        throws Exception
    {
        // A null pattern means no filter, so every entry is returned.
        ShellFilter filter = (pattern != null) ? new ShellFilter(pattern) : null;
        return dir.listFiles(filter);
    }


    /**
     * Finds files within the specified directory that match the pattern, searching recursively.
     * 
     * @param dir
     *        The directory to search
     * @param pattern
     *        The shell pattern to use when searching, e.g., *.thtml
     * @return An array of matching files
     * @throws Exception
     *         Thrown if there was an exception looking for the files
     */
    public static List<File> searchFiles(File dir, String pattern)
        throws Exception
    {
        ShellFilter filter = (pattern != null) ? new ShellFilter(pattern) : null;
        return searchFiles(dir, filter);
    }




    /**
     * Search for files recursively starting at a directory. Matches according to the specified filter.
     * @param dir
     *        Starting directory
     * @param filter
     *        Matching pattern, or null to match everything
     * @return List of matching files
     */
    private static List<File> searchFiles(File dir, ShellFilter filter)
    {
        List<File> list = new LinkedList<File>();
        File[] direct = dir.listFiles(); // list of file AND directories  

        if (null == direct) {
            return list;
        }

        // add matching entries and descend into directories
        for (int i = 0; i < direct.length; i++) {
            // The filter is checked against the parent dir on every level, and directories are
            // descended even when their own name does not match.
            if (filter == null || filter.accept(dir, direct[i].getName())) {
                list.add(direct[i]);
            }   
            if (direct[i].isDirectory()) {
                // recurse, and add this list
                list.addAll(searchFiles(direct[i], filter));
            }
        }
        return list;
    }




    /**
     * Get complete listing within directory, including subfolders. No filtering. 
     * @param dir The directory to list
     * @return A list of files
     */
    public static List<File> listRecurse(File dir)
    {
        List<File> list = new LinkedList<File>();
        File[] files = dir.listFiles(); 
        if (files == null) {
        	logger.info("ShellUtil: " + dir.toString() + " does not exist.");
        	// Missing or unreadable directories give an empty list rather than an error.
        	return new ArrayList<File>();
        } else {
	        
	        for (int i = 0; i < files.length; i++) {
	            list.add(files[i]); // add all regardless of a directory or a file
	            if (files[i].isDirectory()) {
	                // if a directory recurse
	                list.addAll(listRecurse(files[i]));
	            }
	        }
	        return list;
        }
    }

    /**
     * Recurse a directory and return a list of files that accept the specified filter
     * @param dir Directory
     * @param filter Filter
     * @return List of files
     */
    
    public static List listRecurse(File dir, FilenameFilter filter)
    {
        List list = new LinkedList();
        File[] files = dir.listFiles();
        // files is null when dir does not exist, which raises a NullPointerException here, unlike
        // the other listRecurse.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // recurse this folder
                list.addAll(listRecurse(files[i], filter));
            } else {
                // check for a match
                if (filter.accept(dir, files[i].getName())) {
                    // Results are path strings, not File objects, and directories themselves are
                    // never added.
                    list.add(files[i].getPath());
                }
            }
        }

        return list;
    }


    /**
     * Removes files from a directory that match the specified pattern.
     * @param dir Directory
     * @param pattern Shell pattern
     * @throws Exception
     */

    public static void removeFiles(File dir, String pattern)
        throws Exception
    {
        ShellFilter filter = (pattern != null) ? new ShellFilter(pattern) : null;
        File[] list = dir.listFiles(filter);
        // listFiles returns null if dir is not a listable directory, which throws here; failed
        // deletes are ignored.
        for (int i = 0; i < list.length; i++) {
            list[i].delete();
        }
    }

    /**
     * Remove files from a list
     * @param files List of files to be removed
     * @throws Exception
     */
    
    public static void removeFiles(List files)
        throws Exception
    {
        Iterator i = files.iterator();
        while (i.hasNext()) {
            File file = (File)i.next();
            // The delete result is ignored, so files that cannot be removed are silently kept.
            file.delete();
        }
    }

   

    
    /**
     * Delete a file or directory.
     * @param f
     */
    public static void delete(File f)
    {
    	// no reason to continue if f does not exist
    	if (!f.exists()) {
    		return;
    	}

        // The OS setting takes precedence over the Commons setting; with neither set, the JDK
        // fallback deletes children first since File.delete fails on non-empty directories.
        boolean useOS = ConfigProperty.FileDeleteUseOS;
        boolean useCommons = ConfigProperty.FileDeleteUseCommons;
        if (useOS) {
            osDelete(f);
        } else if (useCommons){	
            try {
            	//the Commons method is recursive and removes a directory and its files
                FileUtils.forceDelete(f);
                logger.info("event=ShellUtil.delete, mode=commons, path=" + f.getPath() + ", success");
            } catch (Exception e) {
                logger.error("event=ShellUtil.delete, mode=commons, path=" + f.getPath() + ", failed, msg=" + e.getMessage());
            }               
        } else {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                // A directory that cannot be listed is left in place and only logged; deletion
                // does not continue.
                if (files == null) {
                    //null means file doesn't exist or I/O error
                    logger.error("event=ShellUtil.delete, mode=jdk, path=" + f.getPath() + ", failed, msg=file could not be accessed");
                    return;
                } else {
                    for (int i = 0; i < files.length; i++) {
                        delete(files[i]);
                    }
                }
            }
            if (!f.delete()) {
                // file could not be deleted
                logger.error("event=ShellUtil.delete, mode=jdk, path=" + f.getPath() + ", failed, msg=file could not be deleted");
            }
        }
    }



    /**
     * Delete a file or a recursive deletion of a directory
     * @param f
     */
    private static void osDelete(File f)
    {
        String path = f.getPath();
        String[] cmd;

        // The trailing space in "Windows " matches names such as "Windows 10"; other systems use
        // rm -rf.
        if (m_osName.startsWith("Windows ")) { 
            // RMDIR /S removes a directory tree; DEL /Q removes only the single file.
            String[] dos_cmd = (f.isDirectory()) ? new String[] { "RMDIR", "/S", "/Q", path }
                : new String[] { "DEL", "/Q", path };
            cmd = dos_cmd;
        } else {
            String[] ux_cmd = { "rm", "-rf", path };
            cmd = ux_cmd;
        }
        int ret = ShellUtil.shellExec(cmd);
        if (ret != 0) {
            logger.error("event=ShellUtil.delete, mode=OS, path=" + path + ", failed, msg=OS returned " + ret);
        } else {
            logger.info("event=ShellUtil.delete, mode=OS, path=" + path + ", success");
        }
    }




    /**
     * Copy files from a source directory to a destination directory. Existing dirs are used. Missing dirs are created.
     * @param src
     *        The source (input) directory
     * @param dest
     *        The destination (output) directory
     * @param pattern
     *        The filter to apply
     * @throws Exception
     *        Thrown if there was an exception getting the files
     */
    public static void copyFiles(File src, File dest, String pattern)
        throws Exception
    {
        logger.info("copyFiles '" + src.getAbsolutePath() + "' '" + dest.getAbsolutePath() + "' '" + pattern + "'");

        if (!src.exists()) {
            throw new Exception("source doesn't exist");
        }
        if (!dest.exists()) {
            dest.mkdirs();
        } else if (!dest.isDirectory()) {
            throw new Exception("destination should be a folder");
        }

        long startTime = System.currentTimeMillis();

        ShellFilter filter = (pattern != null) ? new ShellFilter(pattern) : null;
        int n = internalCopyFiles(src, dest, filter);

        long duration = System.currentTimeMillis() - startTime;
        logger.info("..." + n + " file(s) copied (" + (duration / 1000) + " seconds).");
    }


    public static void moveFiles(File src, File dest)
        throws Exception
    {
    	//delete the target if it exists
    	ShellUtil.delete(dest);
    	
    	//copy the source to the target
    	if (src.isDirectory()) {
    		ShellUtil.copyFiles(src, dest, null);
    	} else {
    		ShellUtil.fileCopy(src, dest);
    	}
    	
    	//delete the source
    	ShellUtil.delete(src);
    }


    private static int internalCopyFiles(File src, File dest, ShellFilter filter)
        throws Exception
    {
        int count = 0;
        // A null listing, from a missing or unreadable source, copies nothing and returns 0.
        File[] list = src.listFiles(filter);
        if (list == null) {
            return count;
        }
        for (int i = 0; i < list.length; i++) {
            File source = list[i];
            File target = new File(dest, source.getName());
            if (source.isDirectory()) {
                target.mkdirs();
                // Subdirectories are copied without the filter, so a pattern selects only
                // top-level entries and copies each matching folder whole.
                count += internalCopyFiles(source, target, null);
            } else {
                fileCopy(source, target);
                count += 1;
            }
        }
        return count;
    }

    public static void copyFile(InputStream reader, File target)
            throws Exception
    {
        BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(target));
        try {
            streamCopy(reader, writer, true);
        } finally {
            // The input stream is closed here even though streamCopy already closes both; a second
            // close is expected to do nothing.
            reader.close();
            writer.close();
        }
    }

    /**
     * Copy a single file from a source to a destination.
     * @param src
     *        File name of the original file
     * @param dest
     *        File name of the copied file
     * @throws Exception
     */
    public static void copyFile(String src, File dest)
        throws Exception
    {
        copyFile(new File(src), dest);
    }




    /**
     * Copy a single file from a source to a destination. If the destination is a directory it is assumed the original
     * filename is used to create the file output under the destination directory.
     * @param source Original file
     * @param dest Copied file or directory
     * @throws Exception
     */
    public static void copyFile(File source, File dest)
        throws Exception
    {
        File target = dest;
        if (target.isDirectory()) {
            target = new File(dest, source.getName());
        }
        fileCopy(source, target);
    }
    
    /**
     * Returns the amount of free space on the partition that contains {@code path}.
     * @param path
     * @return Free disk {@code path} free space. -1 on error.
     */
    public static long freeDiskSpace(String path) {
        String[] cmd = new String[] { ConfigProperty.binPath + "diskspace", "--free", path };
        String ret = ShellUtil.shellBacktick(cmd);
        // A nonzero exit of the helper gives null and -1 here; non-numeric output still throws
        // NumberFormatException.
        if (null == ret) {
            logger.error("error executing '" + cmd[0] + " " + cmd[1] + " " + cmd[2] + "'");
            return -1;
        }
       // The helper's output is expected to be a single integer byte count, padded only by
       // whitespace.
       return Long.parseLong(ret.trim());
    }

    /**
     * Returns the size of the partition that contains {@code path}.
     * @param path
     * @return Total disk {@code path} space. -1 on error.
     */
    public static long totalDiskSpace(String path) {
        String[] cmd = new String[] { ConfigProperty.binPath + "diskspace", "--total", path };
        String ret = ShellUtil.shellBacktick(cmd);
        if (null == ret) {
            logger.error("error executing '" + cmd[0] + " " + cmd[1] + " " + cmd[2] + "'");
            return -1;
        }
        return Long.parseLong(ret.trim());
    }

    /**
     * Check disk usage for a single directory, recursively. 
     * @param dir Directory
     * @param pattern Shell pattern
     * @return long[2] where Size in bytes, [0]=Size in bytes, [1]=Number of files
     * @throws Exception
     */

    public static long[] diskUsage(File dir, String pattern)
        throws Exception
    {
        ShellFilter filter = (pattern != null) ? new ShellFilter(pattern) : null;
        long[] values = { 0, 0 };
        diskUsage(dir, filter, values);
        return values;
    }


    private static void diskUsage(File dir, ShellFilter filter, long[] values)
        throws Exception
    {
        // Directories are always descended, and listFiles returns null for an unreadable
        // directory, which throws here.
        File[] list = dir.listFiles();
        for (int i = 0; i < list.length; i++) {
            File f = list[i];
            boolean match = filter == null || filter.accept(dir, f.getName());
            // The count includes directories matched by the filter, not only files.
            if (match) {
                values[1]++;
            }
            if (f.isFile()) {
                if (match) {
                    values[0] += f.length();
                }
            } else {
                diskUsage(f, filter, values);
            }
        }
    }

    



    /**
     * Fix a command by escaping non-printable characters.
     * @param cmd
     * @return
     */
    private static String[] fixCommand(String[] cmd)
    {
        boolean hasUnicode = false;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < cmd.length; i++) {
            String s = cmd[i];
            sb.setLength(0);
            for (int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                // Any character outside printable ASCII 32..126 becomes an "&#x..;" escape, e.g.
                // 'é' (0xe9) becomes "&#xe9;"; a literal '&' is doubled so escapes stay
                // unambiguous.
                if ((int)c < 32 || (int)c > 126) {
                    sb.append("&#x" + Integer.toHexString((int)c) + ";");
                } else if (c == '&') {
                    sb.append("&&");
                } else {
                    sb.append(c);
                }
            }
            // Output only grows when something was escaped, so a length increase is the signal
            // that this argument changed.
            if (sb.length() > s.length()) {
                cmd[i] = sb.toString();
                hasUnicode = true;
            }
        }
        if (!hasUnicode) {
            // nothing was escaped, run the command as is
            return cmd;
        }

        // escaped commands are run through the uniexec helper
        String[] ecmd = new String[cmd.length + 1];
        ecmd[0] = ConfigProperty.binPath + "uniexec";
        System.arraycopy(cmd, 0, ecmd, 1, cmd.length);
        return ecmd;
    }


    /**
     * Do a system exec with streams
     * @param cmd Command args
     * @param in Input stream or null
     * @param out Output stream
     * @param err Error stream
     * @return Exit code of command or -1 if error
     */
    public static int systemExec(String[] cmd, InputStream in, OutputStream out, OutputStream err)
    {
        try {
			return systemExec(cmd, in, out, err, false, null);
		} catch (Exception e) {
			return -1;
		}
    }
    
    /**
     * Do a system exec with streams
     * @param cmd Command args
     * @param in Input stream or null
     * @param out Output stream
     * @param err Error stream
     * @param throwException Rethrows an exception raised while executing if true
     * @param env Environment variables or null
     * @return Exit code of command or -1 if error
     */
    public static int systemExec(String[] cmd, InputStream in, OutputStream out, OutputStream err, boolean throwException, String[] env)
      throws Exception    {
        int exitVal = -1; // the exit value of the process. By convention, 0 indicates normal termination

        try {
            Process proc = null;

            // Validation runs on the caller's raw arguments, before escaping.
            if(ConfigProperty.shellCommandsValidation)
            	CommandValidation.validateCommand(cmd);

            // fixCommand may rewrite elements of cmd in place, so the caller's array can come back
            // modified.
            proc = Runtime.getRuntime().exec(fixCommand(cmd), env);

            // Both output streams are drained on separate threads; otherwise a process filling its
            // stdout or stderr pipe would block and waitFor would never return.
            OutputWriterThread errWriter = new OutputWriterThread(proc.getErrorStream(), err);
            OutputWriterThread outWriter = new OutputWriterThread(proc.getInputStream(), out);
            OutputWriterThread inWriter = null;

            if (in != null) {
                inWriter = new OutputWriterThread(in, proc.getOutputStream());
                inWriter.start();
            }
            errWriter.start();
            outWriter.start();

            try {

                // The writer threads are joined even if waiting is interrupted, so out and err
                // have received all output before the exit value is read.
                proc.waitFor();
            } finally {
                outWriter.join();
                errWriter.join();
                if (inWriter != null) {
                    inWriter.join();
                }
            }
            exitVal = proc.exitValue();
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            exitVal = -1;
            if(throwException && t instanceof Exception) {
            	throw (Exception)t;            	
            }
        }
        return exitVal;
    }
    
    public static int systemExec(String[] cmd, boolean throwException)
    throws Exception    {
    	return systemExec(cmd, null, System.out, System.err, throwException, null);
    }


    /**
     * Do a system exec without an input stream and copy the output to stdout
     * @param cmd The command to execute
     * @return Exit value of the command
     */
    public static int systemExec(String[] cmd)
    {
        return systemExec(cmd, null, System.out, System.err);
    }
    
    /**
     * Do a system exec without an input stream and copy the output to stdout
     * @param cmd The command to execute
     * @param env a list of environment variables
     * @return Exit value of the command
     */
    public static int systemExec(String[] cmd, String[] env)
    throws Exception    
    {
        return systemExec(cmd, null, System.out, System.err, false, env);
    }
    /**
     * Do a OS specific system exec, prepending the OS layer if necessary
     * on Windows.
     * @param args The command to execute
     * @return Exit value of the command
     */
    public static int shellExec(String[] args)
    {
        String[] cmd = null;

        // On Windows the command goes through cmd.exe /C so shell built-ins like DEL and RMDIR can
        // run.
        if (m_osName.startsWith("Windows ")) {
            cmd = new String[2 + args.length];
            cmd[0] = "cmd.exe";
            cmd[1] = "/C";
            System.arraycopy(args, 0, cmd, 2, args.length);
        } else {
            cmd = args;
        }
        return ShellUtil.systemExec(cmd);
    }

    /**
     * Do a system exec and send the output and error streams to the DebugLog
     * @param cmd The command to execute
     * @return Exit value of the command
     */
    public static int systemExecLog(String[] cmd)
    {
        return systemExec(cmd, null, new DebugLogOutputStream(), new ErrorLogOutputStream());
    }


    /**
     * Perform a Unix 'backtick' operation
     * @param cmd Command to execute
     * @return Resulting standard output or null if there was an error
     */
    public static String shellBacktick(String[] cmd)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ret = systemExec(cmd, null, out, new ErrorLogOutputStream());
        if (ret != 0) {
            return null;
        }
        // Decoded with the platform default charset.
        return out.toString();
    }


    /**
     * Do a pipe of commands between output and input streams.
     * @param cmd1 System command 1
     * @param cmd2 System command 2
     * @param in Input stream or null
     * @param out Output stream
     * @param err Error stream
     * @return Exit code of command or -1 if error
     */

    @SuppressWarnings("unused")
    private static int pipeExec(String[] cmd1, String[] cmd2, InputStream in, OutputStream out, OutputStream err)
    {
        int exitVal = -1; // the exit value of the process. By convention, 0 indicates normal termination

        try {
        	
            Process proc1 = Runtime.getRuntime().exec(fixCommand(cmd1));
            Process proc2 = Runtime.getRuntime().exec(fixCommand(cmd2));

            PipedOutputStream pOut = new PipedOutputStream();
            PipedInputStream pIn = new PipedInputStream(pOut);

            OutputWriterThread inWriter = null;
            if (in != null) {
                inWriter = new OutputWriterThread(in, proc1.getOutputStream());
                inWriter.start();
            }
            OutputWriterThread pOutWriter = new OutputWriterThread(proc1.getInputStream(), pOut);
            OutputWriterThread pInWriter = new OutputWriterThread(pIn, proc2.getOutputStream());
            OutputWriterThread outWriter = new OutputWriterThread(proc2.getInputStream(), out);
            OutputWriterThread errWriter1 = new OutputWriterThread(proc1.getErrorStream(), err);
            OutputWriterThread errWriter2 = new OutputWriterThread(proc2.getErrorStream(), err);

            pOutWriter.start();
            pInWriter.start();
            outWriter.start();
            errWriter1.start();
            errWriter2.start();

            try {

                proc1.waitFor();
                proc2.waitFor();
            } finally {
                pOutWriter.join();
                pInWriter.join();
                outWriter.join();
                errWriter1.join();
                errWriter2.join();
                if (inWriter != null) {
                    inWriter.join();
                }
            }
            int exitVal1 = proc1.exitValue();
            int exitVal2 = proc2.exitValue();

            if (exitVal1 != 0) {
                exitVal = exitVal1;
            } else {
                exitVal = exitVal2;
            }

        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            exitVal = -1;
        }
        return exitVal;
    }




    /**
     * Copy from an input stream to an output stream. The input is always closed.
     * @param reader Input stream
     * @param writer Output stream
     * @param closeOutput Close the output stream if true
     * @throws Exception
     */
    private static void streamCopy(InputStream reader, OutputStream writer, boolean closeOutput)
        throws Exception
    {
        byte buf[] = new byte[COPYBUFFER_SIZE];
        int l;

        try {
            // Reading stops at -1 on end of stream; a read of 0 would also end the loop.
            while ((l = reader.read(buf, 0, COPYBUFFER_SIZE)) > 0) {
                writer.write(buf, 0, l);
            }
        } finally {
            reader.close();
            if (closeOutput) {
                writer.close();
            } else {
                writer.flush();
            }
        }
    }

    /**
     * Copy from an input stream to an output stream. Checks count for maximum size.
     * @param reader Input stream
     * @param writer Output stream
     * @param maxSize Maximum size to copy
     * @return Returns the remaining size
     * @throws Exception
     */
    private static long streamCopy(InputStream reader, OutputStream writer, long maxSize)
        throws Exception
    {
        byte buf[] = new byte[COPYBUFFER_SIZE];
        int l;

        try {
            // The copy fails when the budget reaches zero, not just below, so data exactly equal
            // to maxSize still throws; the check happens before the chunk is written.
            while ((l = reader.read(buf, 0, COPYBUFFER_SIZE)) > 0) {
                maxSize -= l;
                if (maxSize <= 0) {
                    throw new StatusException.OperationSizeError();
                }
                writer.write(buf, 0, l);
            }
        } finally {
            reader.close();
            writer.close();
        }
        return maxSize;
    }


    /**
     * Copy from one file to another.
     * @param source Source file
     * @param target Output file
     * @throws Exception
     */
    public static void fileCopy(File source, File target)
        throws Exception
    {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        BufferedInputStream reader = null;
        BufferedOutputStream writer = null;
        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(target);
            reader = new BufferedInputStream(inputStream);
            writer = new BufferedOutputStream(outputStream);
            streamCopy(reader, writer, true);
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Read the contents of a UTF-8 file into a String.
     * @param file File to read
     * @return File contents a String.
     */
    public static String readFile(File file)
        throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
        StringBuffer content = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, gets "\n", and "\r\n" endings become "\n", so the
            // result may differ from the file by a trailing newline.
            content.append(line);
            content.append("\n");
        }
        reader.close();
        return content.toString();
    }



    /**
     * Unzip a file into its parent folder.
     * @param zipFile Zip file to unzip
     */
    public static void unzip(File zipFile)
        throws Exception
    {
        unzip(zipFile, zipFile.getParentFile());
    }

    /**
     * Unzip a file into a directory.
     * @param zipFile File to unzip
     * @param zipFolder Parent directory
     */
    public static void unzip(File zipFile, File zipFolder)
        throws Exception
    {
        unzip(zipFile, zipFolder, null);
    }

    /**
     * Unzip a file into a directory.
     * @param zipFile File to unzip
     * @param zipFolder Parent directory
     * @param maxSpace Maximum unzipped space allowed
     */
    public static void unzip(File zipFile, File zipFolder, Long maxSpace)
        throws Exception
    {
    	unzip(zipFile, zipFolder, maxSpace, false);
    }

    /**
     * Unzip a file into a directory.
     * @param zipFile File to unzip
     * @param zipFolder Parent directory
     * @param maxSpace Maximum unzipped space allowed
     * @param retry - flag indicating whether to retry using cp437
     */
    public static void unzip(File zipFile, File zipFolder, Long maxSpace, boolean retry)
        throws Exception
    {
        boolean limitSpace = maxSpace != null;
        boolean zipContainsExeFile = false; 
        logger.info("unzip '" + zipFile.getAbsolutePath() + "'  '"
            + zipFolder.getAbsolutePath() + "'"
            + (limitSpace ? "; max space: " + TextUtil.formatBytes(maxSpace) : ""));

        
        ZipFile zip = null;
        if(retry)
        	zip = new ZipFile(zipFile, Charset.forName("cp437"));
        else 
        	zip = new ZipFile(zipFile);
        
        int count = 0;
        long startTime = 0;
        long remainingSpace = 0;
        
        if (limitSpace) {
            remainingSpace = maxSpace;
        }
        
        try {
            Enumeration e = zip.entries();
            count = 0;
            startTime = System.currentTimeMillis();
            String canonicalFolderPath = zipFolder.getCanonicalPath();
            
            while (e.hasMoreElements()) {
                count++;
                
                ZipEntry entry = (ZipEntry) e.nextElement();
                String path = entry.getName();
                File file = new File(zipFolder, path);
                // The canonical path resolves symlinks and ".." so the containment check below
                // sees where the entry would really land; any entry outside zipFolder aborts the
                // whole unzip with an IllegalOperation.
                String canonicalFilePath = file.getCanonicalPath();
                
                    // reject entries that could be written outside of the target folder
                    if(path == null || path.startsWith("/") || path.startsWith("\\") || path.contains(":/")
                            || path.contains(":\\") || path.contains("..\\") || path.startsWith("..") || path.endsWith("..") || 
                            		path.contains("../") || !canonicalFilePath.contains(canonicalFolderPath)) {
                    	
                        String errorString = "Zip file contains potentially malicious entry. " +
                            "Zip Folder = " + zipFolder.getName() + " " +
                            "Zip File = "+zipFile.getName()+" " +
                            "ZipEntry name = "+path;
                        logger.error(errorString);
                         
                        throw new StatusException.Invalid.IllegalOperation("illegal-zip-file", 5);
                    } 
                

                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                	// This compares File references, not paths, so it is true for every entry: the
                	// extension check and parent creation run for top-level files too.
                	if(file.getParentFile() != zipFolder) {
                		String fileNameExtension = FilenameUtils.getExtension(file.getName());
						// With stripAlternateDataStreams set, colons are stripped from the
						// extension before the check, so a name like "a.exe:stream" is still
						// matched against contentInvalidTypes.
						if (ConfigProperty.stripAlternateDataStreams) {
							fileNameExtension = TextUtil.stripColonChar(fileNameExtension);
						}
						if(ConfigProperty.contentInvalidTypes.contains(fileNameExtension.toLowerCase())) { 
                			// Breaking out leaves earlier entries on disk; the finally block below
                			// then deletes the whole target folder and the zip itself and throws.
                			zipContainsExeFile = true;
                			logger.error("Invalid file type "+fileNameExtension+" in the zip uploaded.");
                			break; }
                		file.getParentFile().mkdirs();
                	}
                    InputStream content = zip.getInputStream(entry);
                    // The output stream is opened once per file and closed in finally, including
                    // after a size error that already closed it.
                    OutputStream output = new FileOutputStream(file);
                    try {
                        BufferedInputStream reader = new BufferedInputStream(content);
                        BufferedOutputStream writer = new BufferedOutputStream(output);

                        if (limitSpace) {
                            // The remaining budget carries across entries, so maxSpace limits the
                            // total unzipped size of the archive, not each file.
                            remainingSpace = streamCopy(reader, writer, remainingSpace);
                        } else {
                            streamCopy(reader, writer, true);
                        }

                    } catch (StatusException.OperationSizeError sizeEx) {
                        // A partially written file is removed before the size error propagates, so
                        // an oversized archive leaves no truncated entry behind.
                        output.close();
                        file.delete();

                        throw sizeEx;
                    } finally {
                        output.close();
                    }
                }
            }
        } catch (IllegalArgumentException illegalArgEx) {
            // ZipFile throws IllegalArgumentException when entry names are not valid UTF-8; the
            // retry reopens the archive as cp437 with the same space limit.
            zip.close();
            // Only one retry is made; a second IllegalArgumentException under cp437 is swallowed
            // and the method then falls through to the normal logging.
            if (retry == false) {
                long duration = System.currentTimeMillis() - startTime;
                logger.info("Attempted to unzip for " + (duration / 1000) + " seconds. Filename(s) may not be in utf-8 format - retrying using cp437.");
                unzip(zipFile, zipFolder, maxSpace, true);
            }
        } finally {
            zip.close();
            if(zipContainsExeFile){
            	FileUtils.deleteDirectory(zipFolder);
            	zipFile.delete();
            	throw new StatusException.Invalid.IllegalOperation( "illegal-zip-file", 5);
            }
        }
        // note that this warning won't appear if the zip fails to fit the limit - that throws an exception 
        if (limitSpace && ((100 * remainingSpace) / maxSpace) < ARCHIVE_SIZE_WARNING_THRESHOLD_PCT_OF_MAX) {
            logger.warn("Archive near max allowable size; review archive sizes or configured limits. File: " + zipFile.getAbsolutePath());
        }
        long duration = System.currentTimeMillis() - startTime;
        logger.info("..." + count + " file(s) unzipped (" + (duration / 1000) + " seconds).");
    }


    /**
     * Compresses a folder into a zip file.
     * @param folder Folder to compress
     * @param zipFile Zipped file output
     * @throws Exception
     */
    public static void zip(File folder, File zipFile)
        throws Exception
    {
        zip(folder, zipFile, true);
    }

    /**
     * Compresses a folder into a zip file.
     * @param folder Folder to compress
     * @param zipFile Zipped file output
     * @param compress Compress the entries if true, store them otherwise
     * @throws Exception
     */
    public static void zip(File folder, File zipFile, boolean compress)
        throws Exception
    {
        logger.info("zip (" + (compress ? "compress" : "store") + ") '" + folder.getAbsolutePath() + "'  '"
            + zipFile.getAbsolutePath() + "'");

        int count = 0;
        long startTime = System.currentTimeMillis();

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

        try {
            // check if zip file is located in same directory as folder. There is
            // a chance of a boundary condition if we try to zip the zip file
            // being created.
            String ignore = (folder.getAbsolutePath().equals(zipFile.getParentFile().getAbsolutePath())) ? zipFile
                .getName() : "";
            // skip is the folder path length plus the separator, so "/a/b/c.txt" under "/a"
            // becomes the entry name "b/c.txt".
            count += zipFolder(folder, out, folder.getPath().length() + 1, ignore, compress);

            out.close();
            long duration = System.currentTimeMillis() - startTime;
            logger.info("..." + count + " file(s) zipped (" + (duration / 1000) + " seconds).");

        } catch (Exception e) {
            try {
                out.close();
            } catch (Exception e2) {
            }
            // delete partially compressed file
            zipFile.delete();
            throw e;
        }
    }




    /**
     * Generate a folder's content.
     * @param folder Folder to compress
     * @param out Zipped output
     * @param skip Character offset
     */
    private static int zipFolder(File folder, ZipOutputStream out, int skip, String ignore, boolean compress)
        throws Exception
    {
        File[] files = folder.listFiles();
        int count = 0;

        if (null == files) {
            return count;
        }

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = f.getName();

            // for the top-level of the zip, this check prevents the zip file itself
            // from getting into the zip file.
            if (name.equals(ignore)) {
                continue;
            }
            if (f.isDirectory()) {
                // The ignore name only applies at the top level; nested folders get null, so files
                // named like the zip deeper down are still included.
                count += zipFolder(f, out, skip, null, compress);
            } else {
                // Backslashes become forward slashes so entry names stay portable when zipping on
                // Windows.
                String path = f.getPath().substring(skip).replace('\\', '/');
                ZipEntry entry = new ZipEntry(path);
                // STORED entries need size and CRC set before putNextEntry, which is why the file
                // is read twice: once here for the checksum and once to copy.
                if (!compress) {
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(f.length());
                    entry.setCrc(getCRC32(f));
                }
                out.putNextEntry(entry);

                InputStream content = new FileInputStream(f);

                try {
                    BufferedInputStream bi = new BufferedInputStream(content);
                    // The buffered wrapper is flushed, not closed, by streamCopy, because closing
                    // it would close the shared ZipOutputStream before later entries.
                    BufferedOutputStream bo = new BufferedOutputStream(out);

                    // copy, but don't close the outputstream
                    streamCopy(bi, bo, false);
                    count += 1;
                } finally {
                    // The entry is closed even when the copy fails, keeping the zip stream usable
                    // for the cleanup in zip().
                    out.closeEntry();
                    content.close();
                }
            }
        }
        return count;
    }




    /**
     * Get 32-bit CRC - needed for Zip files when storing (not compressing).
     * @param f
     * @return
     * @throws Exception
     */
    private static long getCRC32(File f)
        throws Exception
    {
        long retVal = -1;
        FileInputStream ifs = null;
        CheckedInputStream cis = null;

        try {
            ifs = new FileInputStream(f);
            cis = new CheckedInputStream(ifs, new CRC32());
            byte[] tempBuf = new byte[COPYBUFFER_SIZE];

            // The loop body is empty on purpose; reading through CheckedInputStream updates the
            // CRC as a side effect.
            while (cis.read(tempBuf) >= 0) {
            }
            retVal = cis.getChecksum().getValue();
        } finally {
            if (cis != null) {
                cis.close();
            }
            if (ifs != null) {
                ifs.close();
            }
        }
        return retVal;
    }

}
