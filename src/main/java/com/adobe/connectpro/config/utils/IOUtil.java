package com.adobe.connectpro.config.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import java.util.Base64;

/**
 * Utility class for IO related operations.
 */
public class IOUtil
{
    
    public static InstallLogger logger = InstallLogger.getInstance();
    
    /**
     * Method to read input stream into a string buffer in Unicode format.
     * It uses InputStreamReader to read input stream, so both UTF-8 and UTF16
     * encodings are handled.
     *
     * @param aInputStream An input stream.
     *
     * @return Contents read from the stream as string.
     *
     * @throws ConfigException If something goes wrong.
     */
    public static String readStringFromStream(InputStream aInputStream)
        throws ConfigException
    {
        // The reader uses the platform default charset. Only a stream in that charset decodes
        // correctly.
        return readStringFromReader(new InputStreamReader(aInputStream));
    }
    
    /**
     * Method to read input stream into a string buffer in Unicode format.
     * It uses InputStreamReader to read input stream, so both UTF-8 and UTF16
     * encodings are handled.
     *
     * @param aInputStream An input stream.
     * @return Contents read from the stream as string.
     *
     * @throws ConfigException If something goes wrong.
     */
    public static String readStringFromStream(InputStream aInputStream, String enc) throws ConfigException
    {
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            isr = new InputStreamReader(aInputStream, enc);
          
            // For UTF-8 the text is read line by line, so every line ending, including a lone "\n"
            // or "\r", becomes "\r\n". A final line without an ending also gets one.
            if(enc.equalsIgnoreCase("UTF-8")){
                return readUnicodeFromReader(isr);
            }
    		
            return readStringFromReader(isr);
        }
        catch(IOException e){
        	throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,e);
        } finally{
            // Closing the reader also closes the caller's stream.
            quietClose(isr);
        }
        
        
    }

    
    
   
    
    
    
    /**
     * Read contents from a reader into a string buffer.
     *
     * @param aReader A reader to read from.
     *
     * @return Contents as string.
     *
     * @throws ConfigException If something goes wrong.
     */
    public static String readStringFromReader(Reader aReader)
        throws ConfigException
    {
        char[] _buf = new char[5000];
        StringBuffer _text = new StringBuffer();

        try {
            int charsRead = 0;
            // The loop ends on any read that returns 0 or less, not only on end of stream.
            while ( (charsRead = aReader.read(_buf)) > 0) {
                _text.append(_buf, 0, charsRead);
                _buf = new char[5000];
            }
        }
        catch (IOException e) {
            throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
        }
        
        return _text.toString();
    }
    
    
    
    /**
     * Read contents from a reader into a string buffer.
     *
     * @param aReader A reader to read from.
     *
     * @return Contents as string.
     *
     * @throws ConfigException If something goes wrong.
     */
    public static String readUnicodeFromReader(Reader aReader)
    throws ConfigException
    {
        
        BufferedReader br = null;
        try{
            
        	
        	br = new BufferedReader(aReader);
        	StringBuffer buf = new StringBuffer();
        	
        	String line = null;
        	
        	// readLine drops the terminator, so the original line endings are not preserved.
        	while((line = br.readLine())!=null){
        		buf.append(line);
        		buf.append("\r\n");
        	}
        	
        	
        	return buf.toString();
           
        }catch(Exception e){
        	throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,e);
        } finally{
           quietClose(br);
        }
        
       
    }

    
    /**
     * Given a file, this method returns its contents in a string.
     * It works for files in any encodings (UTF-8, UTF-16).
     *  
     *
     * @param aFile File to read file data from.
     *
     * @return Contents of the file as string.
     *
     * @throws ConfigException If something goes wrong.
     */
    public static String readStringFromFile(File aFile)
        throws ConfigException
    {
        FileInputStream _fin = null;
        try {
            _fin = new FileInputStream(aFile);
           
            
            return readStringFromStream(_fin);
        }
        catch (Exception ex) {            
            
            throw new ConfigException(ErrorCodes.ERR_FILE_READ_FAILED, ex, new String[]{aFile.getAbsolutePath()});
        }
        finally {
            quietClose(_fin);
        }
    }

    
    /**
     * Given a file, this method returns its contents in a string.
     * It works for files in any encodings (UTF-8, UTF-16).
     *  
     *
     * @param aFile File to read file data from.
     * @param enc : encoding to be used by the file
     * @return Contents of the file as string.
     *
     * @throws ConfigException If something goes wrong.
     */
    public static String readStringFromFile(File aFile, String enc)
        throws ConfigException
    {
        FileInputStream _fin = null;
        try {
            _fin = new FileInputStream(aFile);
            
            
            
            return readStringFromStream(_fin, enc);
        }
        catch (Exception ex) {            
            
            throw new ConfigException(ErrorCodes.ERR_FILE_READ_FAILED, ex, new String[]{aFile.getAbsolutePath()});
        }
        finally {
            quietClose(_fin);
        }
    }
    
    
    
    /**
     * Utility method to quietly close a resource.
     *
     * @param outWriter You guessed it, the writer.
     */
    public static void quietClose(Writer outWriter)
    {
        if (outWriter != null) {
            try {
                outWriter.close();
            }
            catch (IOException ex) {
                InstallLogger.getInstance().log(IOUtil.class, Level.FINE, ex, "Ignoring exception");
            }
        }
    }


    /**
     * Quietly close an input stream.
     *
     * @param inputStream Input stream to close.
     */
    public static void quietClose(InputStream inputStream)
    {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException ex) {
                InstallLogger.getInstance().log(IOUtil.class, Level.FINE, ex, "Ignoring exception");
            }
        }
    }

    /**
     * Quietly close an output stream.
     *
     * @param outputStream OutputStream resource to close.
     */
    public static void quietClose(OutputStream outputStream)
    {
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException ex) {
                InstallLogger.getInstance().log(IOUtil.class, Level.FINE, ex, "Ignoring exception");
            }
        }
    }
    
    
    /**
     * Method to copy a file or directory into another location. If source is a file, it can
     * be copied inside the destination location, if destination is a directory. If it is
     * a normal it is copied to that location.
     *
     * For  a directory, it is copied recursively into the new location.
     *
     * @param aSource Source file/directory
     * @param aDestination Destination that the file should be copied to.
     *
     * @throws ConfigException Something went wrong.
     */
    public static void copyFile(File aSource, File aDestination)
        throws ConfigException
    {

        if ( !aSource.exists() ) {
            throw new ConfigException(ErrorCodes.ERR_COPY_FILES,
                                      "File does not exist.",
                                      new Object[] {aSource.getAbsolutePath(),
                                      aDestination.getAbsolutePath()});
        }

        // isFile() is false for a path that does not exist, so this branch only ever deletes an
        // existing regular file. The delete clears the target before it is overwritten.
        if (aSource.isFile() && aDestination.isFile()) {
            if (aDestination.exists()) {
                if (!aDestination.delete()) {
                    throw new ConfigException(ErrorCodes.ERR_COPY_FILES,
                                              "File already exists.",
                                              new Object[] {aSource.getAbsolutePath(),
                                              aDestination.getAbsolutePath()});
                }
            }
        }

        // isDirectory() already implies existence, so the mkdir branch inside cannot run.
        // Destination directories must exist beforehand, apart from those created below.
        if (aDestination.isDirectory()) {
            if ( !aDestination.exists() ) {
                if ( !aDestination.mkdir()) {
                    throw new ConfigException(ErrorCodes.ERR_COPY_FILES,
                                              "Cannot create directory.",
                                              new Object[] {aSource.getAbsolutePath(),
                                              aDestination.getAbsolutePath()});
                }
            }
        }


        if (aSource.isDirectory()) {
            // A directory can only be copied into an existing directory. Its children are copied
            // into it one by one.
            if ( !aDestination.isDirectory()) {
                throw new ConfigException(ErrorCodes.ERR_COPY_FILES,
                                          "Cannot copy directory.",
                                          new Object[] {aSource.getAbsolutePath(),
                                          aDestination.getAbsolutePath()});
            }

            // listFiles returns null on an I/O error, and the loop below then throws
            // NullPointerException.
            File[] _files = aSource.listFiles();
            for(int i = 0; i < _files.length; ++i) {
                // The child keeps its own name under the destination. Subdirectories are created
                // first, so the recursive call sees them as directories.
                File _dest = new File(aDestination, _files[i].getName());
                if (_files[i].isDirectory()) {
                    if (!_dest.exists()) {
                        if ( !_dest.mkdir()) {
                            throw new ConfigException(ErrorCodes.ERR_COPY_FILES,
                                                          "Cannot create directory.",
                                                          new Object[] {aSource.getAbsolutePath(),
                                                          aDestination.getAbsolutePath()});
                        }
                    }
                }
                copyFile( _files[i], _dest );
            }
        }
        else {
            File _dest = null;
            if (aDestination.isDirectory()) {
                // When the destination is a directory, the file is copied into it under its source
                // name. Otherwise the destination path itself is the target file.
                _dest = new File(aDestination, aSource.getName());
            }
            else {
                _dest = aDestination;
            }

            try {
                FileInputStream _fin = new FileInputStream( aSource );

                //create parent dir tree.
                _dest.getParentFile().mkdirs();

                FileOutputStream _fout = new FileOutputStream( _dest );
                // The streams are closed only on success. An exception leaves both open.
                writeInput2OutputStream( _fin, _fout, true );
                _fout.close();
                _fin.close();
            } catch (Exception e) {
                throw new ConfigException(ErrorCodes.ERR_COPY_FILES, e,
                                          new Object[] {aSource.getAbsolutePath(), aDestination.getAbsolutePath()});
            }
        }
    }


    /**
     * Utility method that writes all bytes from an input stream to an output stream.
     *
     * @param aInputStream Input stream to write.
     *
     * @param aOutputStream Where to write the bytes to.
     *
     * @param aAutoFlush If this method should automatically flush the output stream after writing each block of data.
     * This is usually necessary when writing 2 streams sharing a buffer, i.e., output stream of a socket.
     *
     * @throws IOException Something went wrong during the read/write.
     */
    public static void writeInput2OutputStream(InputStream aInputStream, OutputStream aOutputStream,
        boolean aAutoFlush)
        throws IOException
    {
        // The buffer is 10000 bytes. Auto-flush maps to an interval of 1, which flushes once after
        // the copy; -1 never flushes.
        writeInput2OutputStream(aInputStream, aOutputStream, 10000, (aAutoFlush ? 1 : -1));
    }
   


    /**
     * Utility method that writes all bytes from an input stream to an output stream.
     *
     * @param aInputStream Input stream to write.
     *
     * @param aOutputStream Where to write the bytes to.
     *
     * @param aBufferSize Size of the buffer used to write.
     *
     * @param aAutoFlushInterval Interval in blocks for flushing the output stream; a value of zero or less
     * disables flushing.
     *
     * @throws IOException Something went wrong during the read/write.
     */
    public static void writeInput2OutputStream(InputStream aInputStream, OutputStream aOutputStream,
        int aBufferSize, int aAutoFlushInterval)
        throws IOException
    {
        byte[] _buf = new byte[aBufferSize];
        int bytesRead = 0;

        int i = 1;
        // The loop stops on a read of 0 as well as on -1 at end of stream. A stream that returns 0
        // bytes before its true end is therefore cut short.
        while ( (bytesRead = aInputStream.read(_buf)) > 0) {
            aOutputStream.write(_buf, 0, bytesRead);
            _buf = new byte[aBufferSize];
            // Despite the "interval" name, this flushes after every block whose 1-based index is
            // not a multiple of the interval. With an interval of 1, i % 1 is always 0, so no
            // per-block flush happens here.
            if (aAutoFlushInterval > 0 && i % aAutoFlushInterval > 0) {
                aOutputStream.flush();
            }
            i++;
        }

        // This final flush runs only when the block count is a multiple of the interval. With an
        // interval of 1 it always runs once, after the copy ends. With 3 blocks and an interval of
        // 2 it does not run.
        if (aAutoFlushInterval > 0 && (i - 1) % aAutoFlushInterval == 0) {
            aOutputStream.flush();
        }
    }


    /**
     * Utility method to quietly close a resource.
     *
     * @param inReader You guessed it, the reader.
     */
    public static void quietClose(Reader inReader)
    {
        if (inReader != null) {
            try {
                inReader.close();
            }
            catch (IOException ex) {
                InstallLogger.getInstance().log(IOUtil.class, Level.FINE, ex, "Ignoring exception");
            }
        }
    }

    /**
     *
     * @param aFile File to delete. If this is a directory, it deletes all children directories and files.
     *
     * @return true If file was deleted, otherwise return false.
     */
    public static boolean deleteFile(File aFile)
    {
        boolean success = true;
        // For a plain file, listFiles below returns null, so only this delete runs. For a
        // directory, children are removed first, and then the directory itself.
        if ( !aFile.isDirectory()) {
            if ( !aFile.delete()) {
                InstallLogger.getInstance().log(IOUtil.class, Level.WARNING,
                                                "Unable to delete file: " + aFile.getAbsolutePath());
                success = false;
            }
        }

        File[] _files = aFile.listFiles();
        if (_files != null) {
           for (int i = 0; i < _files.length; i++) {
               // deleteFile runs before the && so that every child is attempted, even after an
               // earlier failure.
               success = deleteFile(_files[i]) && success;
           }
           if (!aFile.delete()) {
               success = false;
           }
        }

        return success;
    }


    /**
     * A utility method to test if a host is accessible at the given port.
     * If exception is caught during the connect, it returns false.
     *
     * @param hostname Host to try.
     *
     * @param port Port to try.
     *
     * @return True if socket can be made to connect even once, otherwise false.
     */
    public static boolean isPortConnected(String hostname, int port)
    {
        try {
            // Any IOException counts as not connected. An unknown host throws
            // UnknownHostException, which is an IOException, so it also gives false.
            Socket s = new Socket(hostname, port);
            s.close();
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Write lines from a string to a file.
     *
     * @param file File to write to.
     *
     * @param text Text to be written - any end line character is replaced by a space
     * and line terminators are added at end of each line.
     *
     * @throws ConfigException
     */
    public static void writeFile(File file, String text) throws ConfigException {
        PrintWriter printWriter = null;

        // The result of delete is ignored. If it fails, PrintWriter overwrites the file anyway.
        if (file.exists())
          file.delete();
           
        // Input is split on "\n" only. Each piece is trimmed, which also strips a trailing "\r",
        // and blank lines are dropped. For example, "a\r\n\n b" is written as the two lines "a"
        // and "b".
        String[] strings = text.split("\n");
        try {
            // PrintWriter swallows write errors, so a failed write after opening is never
            // reported.
            printWriter = new PrintWriter(file);

            for (String string : strings) {
                // After the split no "\n" remains, so the replace has no effect here. The trim
                // still removes surrounding whitespace.
                string = string.replace('\n', ' ').trim();

                if (string != null && string.length() > 0)
                    printWriter.println(string);
            }
        } catch (Exception e) {
            throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, e,
                                      new Object[] { file.getAbsolutePath() });
        } finally {
            if (printWriter != null)
                printWriter.close();
            
            // The finally block logs even when the write failed and the exception is propagating.
            // The whole text is logged at INFO.
            InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Write file:" + file.getAbsolutePath());
            InstallLogger.getInstance().log(IOUtil.class, Level.INFO, text);
        }
    }

    /**
     * Write lines from collection to a file.
     *
     * @param file     File to write to.
     * @param textList Strings to be written - any end line character is replaced by a space
     *                 and line terminators are added at end of each line.
     * @throws ConfigException
     */
    public static void writeFile(File file, List<String> textList) throws ConfigException {
        PrintWriter printWriter = null;

        if (file.exists())
            file.delete();

        try {
            printWriter = new PrintWriter(file);

            for (String string : textList) {
                // Entries containing "\n" become a single line with spaces in place of the breaks.
                // A null entry throws NullPointerException, which is reported as a write failure.
                string = string.replace('\n', ' ').trim();

                if (string != null && string.length() > 0)
                    printWriter.println(string);
            }
        } catch (Exception e) {
            throw new ConfigException(ErrorCodes.ERR_CANNOT_WRITE_FILE, e,
                                      new Object[]{file.getAbsolutePath()});
        } finally {
            if (printWriter != null)
                printWriter.close();

            InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Write file:" + file.getAbsolutePath());
        }
    }

    /**
     * Determine if we can write to a media.
     * @param file
     * @return
     */
    public static boolean canWrite(File file) {
        String temp = "132432434343";
        boolean canWrite = false;
        // For an existing file, its parent directory is probed instead. Any other path is probed
        // as a directory itself.
        if (file.isFile())
          file = file.getParentFile();

        File tempFile = new File(file, temp);

        // Writability is tested by creating and removing a temporary subdirectory. If that name
        // already exists, mkdir fails and the result is false.
        if (tempFile.mkdir()) {
            tempFile.delete();
            canWrite = true;
        }

        return canWrite;
    }
    
    
    /**
     * Add a network share as a drive.
     * @param networkShare
     * @return Name of the drive added.
     * @throws ConfigException 
     */
    public static String mapDrive(String networkShare) throws ConfigException {
    	
    	char[] letters = "IJKLMNOPQRSTUVWXYZ".toCharArray();
    	
    	boolean found = false;
    	String letter = null;
    	for(char c:letters){
    		// The roots are listed again for each letter, so a drive mounted during the scan is
    		// still seen.
    		File[] roots = File.listRoots();
    		for (File file : roots) {
    			letter = String.valueOf(c);        	            
    			if (file.getAbsolutePath().equalsIgnoreCase(letter +":\\")) {
    				found = true;
    				break;
    			}
    		}
    		
    		if(!found){
    			break;
    		}else{    		
    			letter = null;
    			found = false;
    		}
    	}
    	
    	
     
    	String mapCmd = new String("net use " + letter + ": " + networkShare
                + " /PERSISTENT:NO");
        
    	boolean mapped = false;
        for (int i=0;i<5;i++){
        	// Up to 5 attempts are made, each taking at least 2 seconds, so a failure costs about
        	// 10 seconds.
        	if(mapDrive(mapCmd,letter)){
        		mapped = true;
        		break;
        	}
        }
        
        if(!mapped){
        	// The retry builds the same command as the first pass.
        	mapCmd = new String("net use " + letter + ": " + networkShare
                    + " /PERSISTENT:NO");
        	for (int i=0;i<5;i++){
        		if(mapDrive(mapCmd,letter)){
        			mapped = true;
        			break;
        		}
        	}
        }

        if(!mapped){
        	throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,"Cannot map drive: " + letter);
        }
        
        
    	return letter;
    }
    
    
    /**
     * Add a network share as a drive.
     * @param networkShare
     * @return Name of the drive added.
     * @throws ConfigException 
     */
    public static String mapDrive(String user, String pswd, String networkShare) throws ConfigException {
    	
    	char[] letters = "IJKLMNOPQRSTUVWXYZ".toCharArray();
    	
    	boolean found = false;
    	String letter = null;
    	for(char c:letters){
    		File[] roots = File.listRoots();
    		for (File file : roots) {
    			letter = String.valueOf(c);        	            
    			if (file.getAbsolutePath().equalsIgnoreCase(letter +":\\")) {
    				found = true;
    				break;
    			}
    		}
    		
    		if(!found){
    			break;
    		}else{    		
    			letter = null;
    			found = false;
    		}
    	}
    	
    	
     
    	// This command holds the password in plain text. The log line below masks it.
    	String mapCmd = new String("net use " + letter + ": " + networkShare + " "+pswd+" /USER:"+user
                + " /PERSISTENT:NO");
    	
    	InstallLogger.getInstance().log(IOUtil.class,Level.INFO,
                "net use " + letter + ": " + networkShare + " ***** /USER:"+user
                + " /PERSISTENT:NO");
    	
        
    	boolean mapped = false;
        for (int i=0;i<5;i++){
        	if(mapDrive(mapCmd,letter)){
        		mapped = true;
        		break;
        	}
        }
        
        if(!mapped){
        	// The second pass drops the credentials and relies on the current user's access.
        	mapCmd = new String("net use " + letter + ": " + networkShare
                    + " /PERSISTENT:NO");
        	for (int i=0;i<5;i++){
        		if(mapDrive(mapCmd,letter)){
        			mapped = true;
        			break;
        		}
        	}
        }

        if(!mapped){
        	throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,"Cannot map drive: " + letter);
        }
        
        
    	return letter;
    }
    
    /**
     * Map drive.
     * @param mapCmd
     * @param letter
     * @return
     */
    private static boolean mapDrive(String mapCmd, String letter){
        
    	Runtime rt = Runtime.getRuntime();
    	
        
    	try {
            // The exec result is not waited on. Success is judged only by the drive appearing
            // within the 2 second sleep below.
            rt.exec(mapCmd);            
        } catch (IOException e) {
        	InstallLogger.getInstance().log(IOUtil.class, Level.SEVERE, e,e.getLocalizedMessage());
        	
        }
    	
    	try {
			// An interrupt is swallowed and the thread's interrupt flag is not restored.
			Thread.sleep(2000);
		} catch (InterruptedException e) {			
		}
		
		File[] roots = File.listRoots();
		for (File file : roots) {
			
			InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Current: "+ file.getAbsolutePath());
		
			if (file.getAbsolutePath().equalsIgnoreCase(letter +":\\")) {
				InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Found: "+ letter + ":\\" + "=="+file.getAbsolutePath());
				return true;
			}else{
				InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Checked: "+ letter + ":\\" + "!="+file.getAbsolutePath());
			}
		}
		
		return false;        
    }   
    
    /**
     * Delete a drive mapping. 
     * @param letter
     */
    public static void deleteDrive(String letter) {
    	
    	// Removal is not confirmed beyond one check after a 0.5 second sleep. A mapping still
    	// present is only logged.
    	String mapCmd = "net use " + letter + ":  /delete";
    	Runtime rt = Runtime.getRuntime();
    	
        
    	try {
            rt.exec(mapCmd);            
        } catch (IOException e) {
        	InstallLogger.getInstance().log(IOUtil.class, Level.WARNING, e,e.getLocalizedMessage());
        }
    	
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {			
		}
		
    	boolean found = false;
		File[] roots = File.listRoots();
		for (File file : roots) {
		
			if (file.getAbsolutePath().equalsIgnoreCase(letter +":\\")) {
				found = true;
				break;
			}
		}
		
		if(found){
			InstallLogger.getInstance().log(IOUtil.class, Level.WARNING, "Failed to delete map - " + letter);
			return;
		}
		                 
    }
    
    /**
     * Load a properties file.
     * @param path
     * @return
     * @throws IOException 
     */
    public static Properties loadPropertyFile(File path) throws IOException{
    	
    	Properties props = new Properties();
    	InputStream is = null;
    	
        // The file is read through its URL. A missing file surfaces as an IOException from
        // openStream.
        final URL url = path.toURI().toURL();
        
        try {
            is = url.openStream();
            
            
            
            props.load(is);
        }
        finally
        {
            if (is != null)
            {
                is.close();
                is = null;
            }
        }

    	return props;
    }
    
    
    /**
     * Get the build version.
     * 
     * @param versionFile
     *            version file
     * 
     * @return the version.
     * @throws ConfigException 
     */
    public static String getVersion(File versionFile)
    throws ConfigException {
    	
    	return getVersion(versionFile,3);
    	
    }
    
    /**
     * Get the build version.
     * 
     * @param versionFile
     *            version file
     * 
     * @return the version.
     * @throws ConfigException 
     */
    public static String getVersion(File versionFile,int digits)
    throws ConfigException {
    	
    	URL newUrl = null;
    	InputStream is = null;
    	
    	// This value is returned when the file does not exist or has no "package" key.
    	final String feature = "7.5.0.3";
        
        try {

        	if(versionFile.exists()){
        		
        		Properties versions = new Properties();
        		newUrl = versionFile.toURI().toURL();
                is = newUrl.openStream();

                versions.load(is);

                final String build = versions.getProperty("package");

                if (build != null) {
                
                	String parts[] = build.split("\\.");
                	
                	
                	if(digits==3){
                	return (parts[0] + "." + parts[1] + "." + parts[2]);
                	}else{
                		return (parts[0] + "." + parts[1] + "." + parts[2]);
                	}
                	
                	
                	
                	
                }
        		
        	}
        	
            
        
        } catch (final Throwable ex) {
        	throw new ConfigException(ErrorCodes.ERR_TEMP_CODE,ex);
        	
        } finally{
        	if(is!=null){
        		try{
        				is.close();
        		}catch(Exception e){}
        	}
        }
        
    	
        return feature;
    }
    
    /**
     * Get the version folder name from a build number.
     * 
     * @param buildNumber
     *            build number
     * 
     * @return the first three parts of the build number.
     */
    public static String getVersionFolder(String buildNumber)
    {
        
        // The number needs at least three parts, otherwise ArrayIndexOutOfBoundsException is
        // thrown.
        String parts[] = buildNumber.split("\\.");        
        return (parts[0] + "." + parts[1] + "." + parts[2]);
        
    }
    
    
    
    
    
    /**
     * Get DB Script build
     * @param versionFile
     * 
     * @return 
     * @throws ConfigException 
     */
    public static Integer[] getDBScriptBuildVersion(File versionFile)
    throws ConfigException {
    	
        //read versions from the version file
        Properties props = getInstallVersionProperties(versionFile);             
        InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "props: " + props);     
        //version trimmed down to three numbers
        String version = (String) props.get("package");
        InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "package Version: " + version);
        String oldParts[] = version.split("\\.");
        
        Integer[] versionParts = new Integer[3];
        
        versionParts[0] = Integer.parseInt(oldParts[0]);
        versionParts[1] = Integer.parseInt(oldParts[1]);
        versionParts[2] = Integer.parseInt(oldParts[2]);
    
        
    	
        return versionParts;
    }
    
    /**
     * Get properties in the installed version.
     *
     * @param versionFile Version file.
     * @return Properties object representing contents of the version file.
     *
     * @throws ConfigException In case version file cannot be parsed.
     */
    public static Properties getInstallVersionProperties(File versionFile)
    throws ConfigException
    {
        InstallLogger.getInstance().log(IOUtil.class,Level.INFO, "Version File: " + versionFile.getAbsolutePath());
        
        Properties props = new Properties();
        try {
            URL url = versionFile.toURI().toURL();
            
            // This stream is never closed.
            props.load(url.openStream());

            return props;
        }
        catch (Exception e) {
            throw new ConfigException(ErrorCodes.ERR_CANNOT_LOAD_VERSION_FILE,
                                      e, new Object[] {versionFile.getAbsolutePath()});
        }
    }
    
    /**
     * Get the location where features have to be installed with version trimmed off
     * @param installDir
     * @return
     */
    public static File trimVersion(File installDir){
    	
    	if(installDir==null){
    		return null;
    	}
    	
    	// A directory name made of 3 or 4 numeric parts counts as a version folder and is dropped,
    	// giving its parent. For example, ".../app/9.1.2" becomes ".../app". Integer.decode
    	// accepts forms such as "0x1F" and "-1".
    	String[] versionParts = installDir.getName().split("\\.");
    	if(versionParts.length == 4){
    		try{
    			Integer.decode(versionParts[0]);
    			Integer.decode(versionParts[1]);
    			Integer.decode(versionParts[2]);
    			Integer.decode(versionParts[3]);
    		}catch(NumberFormatException e){
    			return installDir;
    		}
    		
    		return installDir.getParentFile();
    	}
    	
    	if(versionParts.length == 3){
    		try{
    			Integer.decode(versionParts[0]);
    			Integer.decode(versionParts[1]);
    			Integer.decode(versionParts[2]);
    			
    		}catch(NumberFormatException e){
    			return installDir;
    		}
    		
    		return installDir.getParentFile();
    	}
    	
    	return installDir;
    }
    
    /**
     * 
     * @param installDir
     * @param versionFile
     * @return
     * @throws ConfigException
     */
    public static File addVersionFolder(File installDir, File versionFile) throws ConfigException{

        Integer[] versions = getDBScriptBuildVersion(versionFile);   	
    	return addVersionFolder(installDir, versions);
    }
    
    
    /**
     * Get the location where features have to be installed with version appended
     * @param installDir
     * @param versions
     * @return
     * @throws ConfigException 
     */
    public static File addVersionFolder(File installDir, Integer[] versions) throws ConfigException{  	
    	
    	if(installDir==null){
    		throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Install Dir is null");
    	}
    	
    	// A null versions array throws NullPointerException here.
    	if(versions.length<3){
    		throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Invalid version: " + Arrays.asList(versions));    	
    	}
    	
    	// Any existing version folder is first stripped, so the new one replaces it instead of
    	// nesting. For example, ".../app/1.2.3" with versions 4,5,6 gives ".../app/4.5.6".
    	installDir = trimVersion(installDir);
    	
    	installDir = new File(installDir,versions[0] + "." + versions[1] + "." +  versions[2]);
    	
    	return installDir;
    	
    }
    
    /**
     * Get environment variable.
     * @param newKey
     * @return
     * @throws ConfigException 
     */
    public static String getEnvVariable(String newKey) throws ConfigException{
    	
        Process process = null;
        Runtime runtime = Runtime.getRuntime();
               
        
        InputStreamReader is = null;
        BufferedReader br = null;
        try {
           // The fallback runs only when cmd.exe cannot be started. If neither command starts, the
           // result is null.
           process=runtime.exec("cmd.exe /c set");
        } catch (Exception e) {
           try {
             // fallback for older Windows shells
             process=runtime.exec("command.com /c set");
           } catch (IOException e1) {
              // really unknown OS ???
              return null;
           }
        }
        
        String value = null;
        try{
        	
        	
        is = new InputStreamReader(process.getInputStream());
        br = new BufferedReader(is);
        String line;
        while((line=br.readLine()) != null){
           // A line without "=" gives idx of -1, and the substring throws. The catch then returns
           // null, which ends the search early.
           int idx=line.indexOf('=');
           String key=line.substring(0,idx);
           value=line.substring(idx+1);
           // Names are compared without case, in line with the Windows environment. The first
           // match wins.
           if(newKey.equalsIgnoreCase(key)) {
              return value;
           }
        } 
        
        }catch(Exception ex){
        	return null;
        }finally{
        	
        	quietClose(is);
        	
        	if(process!=null){
        		process.destroy();
        	}
        }
               
        return null;
    }
    
    /**
     * Does folder contain child?
     * @param folder
     * @param childFolder
     * @return
     */
    public static boolean containsFolder(File folder, File childFolder){
    	
	    while(true){
	    	// The check walks up the child's parents with File.equals, which compares paths as
	    	// written. Relative and absolute forms of the same folder therefore do not match.
	    	if(childFolder.equals(folder)){
	    		return true;
	    	}
	    	
	    	childFolder = childFolder.getParentFile();
	    	
	    	if(childFolder==null)
	    		break;	    	
	    }
	    
	    return false;
    }
    
    /**
     * Move a folder to a new location.
     * @param oldFile
     * @param newFile
     * @return
     */
    public static boolean move(File oldFile, File newFile){
    	
    	
    	InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Moving file: " + oldFile.getAbsolutePath());
    	// The rename is retried up to 20 times, about 50 ms apart. System.gc may release file
    	// handles held by unreachable streams, which can block a rename on Windows.
    	for(int i=0;i<20;i++){
    		if(oldFile.renameTo(newFile)){
    			if(i>0)
    			InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Folder moved: " + oldFile.getAbsolutePath());
    			return true;
    		}else{
    			
    			 InstallLogger.getInstance().log(IOUtil.class, Level.WARNING,"Move failed on attempt: " 
    					 + i + " " + oldFile.getAbsolutePath());
    			 
    			 System.gc();
    			 
    			 try {
					Thread.sleep(50);
				} catch (InterruptedException e) {					
				}
    		}
    	}
    	
    	
    	
    	// If every rename fails, the move falls back to copying and then deleting. A partial copy
    	// is left behind on failure.
    	try {
			if (oldFile.isDirectory() && !newFile.exists()) {
				newFile.mkdirs();
			}
			copyFile(oldFile, newFile);
		} catch (ConfigException e) {			
			return false;
		}
    	
    	if(!deleteFile(oldFile)){
    		return false;
    	}
    	
    	
    	InstallLogger.getInstance().log(IOUtil.class, Level.INFO, "Folder moved: " + oldFile.getAbsolutePath());
    	return true;
    }
         
    /**
     * Get files in a folder and all its subfolders.
     * @param root
     * @return
     */
    public static List<File> getFiles(File root){
    	
    	List<File> sources = new ArrayList<File>();
    	// On a plain file or an I/O error, listFiles returns null and this loop throws
    	// NullPointerException.
    	File[] files = root.listFiles();
    	for(File file:files){
    		if(file.isDirectory()){
    			sources.addAll(getFiles(file));
    		}else{
    			sources.add(file);
    		}
    	}
    	
    	
    	return sources;
    	
    }
    
    
    
    /**
     * Main.
     * @param args
     */
    public static void main(String[] args){
    	
    	String url = args[0];
    	String parms1 = args[1];
    	
    	String[] list = parms1.split("=");
    	List<String> parms = new ArrayList<String>();
    	parms.add(list[0]);
    	List<String> values = new ArrayList<String>();
    	values.add(list[1]);
    	
    	try {
			System.out.println(postURL(url,"admin","admin", parms,values));
		} catch (ConfigException e) {			
			e.printStackTrace();
		}
    }
    
    /**
     * Do a post request.
     * @param urlString
     * @param parms
     * @throws ConfigException 
     */
    public static String postURL(String urlString,String user, String pswd, List<String> parms,List<String> values) throws ConfigException{
    	HttpURLConnection conn = null;
    	OutputStreamWriter wr = null;
    	OutputStream os = null;
    	BufferedReader rd = null;
    	InputStream is = null;
    	
    	try {
    		String data = "";
    		boolean first = true;
    		for (int i = 0, sz = parms.size(); i < sz; i++) {
    			String value = values.get(i);
    			String parm = parms.get(i);
    			if (first) {
    				first = false;
    			} else {
    				data += "&";
    			}
    			// parms and values are paired by index. values must have at least as many entries
    			// as parms.
    			data += URLEncoder.encode(parm, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
    		}
    		
    		URL url = new URL(urlString);
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setDoOutput(true);
    		conn.setRequestMethod("POST");
    		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    		// The length counts default-charset bytes. The body below is also written in the
    		// default charset, so the two agree.
    		conn.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));    
    		
    		 Base64.Encoder enc = Base64.getMimeEncoder();
    	        String userpassword = user + ":" +pswd;
    	        // Basic auth sends "user:password" in Base64. The encoder may insert line breaks
    	        // in long output.
    	        String encodedAuthorization = enc.encodeToString( userpassword.getBytes() );
    	        conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
    	        
    		os = conn.getOutputStream();
    		 wr = new OutputStreamWriter(os);
    		wr.write(data);
    		wr.flush();
    		
    		// Get the response
    		is = conn.getInputStream();
    		rd = new BufferedReader(new InputStreamReader(is));
    		String line;
    		StringBuffer response = new StringBuffer(); 
    		while ((line = rd.readLine()) != null) {
    			response.append(line);
    			// Each line of the response is ended with "\r" only.
    			response.append('\r');
    		}
    		
    		return response.toString();
    		
    	} catch (Exception e) {
    		throw new ConfigException(ErrorCodes.ERR_UNKNOWN, e);
    	} finally {
    		quietClose(wr);
    		quietClose(os);
    		quietClose(is);
    		quietClose(rd);
    		if ( conn != null ) {
    			conn.disconnect();
    		}
    	}
    }
    
    /**
     *
     * @param url : url to check for a code
     * @param expectedReturnCode : e.g. 200, 302, 404, etc
     * @param maxRetries : how many times to check the url
     * @param delaySec : number of seconds to wait between checks
     * @return the http response code returned
     */
    public static int urlCheck ( String url, int expectedReturnCode, int maxRetries, int delaySec ) {
        int responseCode = -1;
    	logger.log(IOUtil.class,Level.INFO,"urlCheck :: Called with Params: [" + url + ", " + expectedReturnCode + ", " + maxRetries + ", " + delaySec +"]");
        // The sleep runs before every attempt, including the first. maxRetries of 0 or less makes
        // no request and returns -1.
        while ( maxRetries-- > 0 ){
            try {
            	logger.log(IOUtil.class,Level.INFO,"urlCheck :: Thread Sleep " +delaySec + " seconds. " + maxRetries + " retries remaining.");
            	Thread.sleep( delaySec*1000 );
            } catch (Exception e) {
            	logger.log(IOUtil.class,Level.INFO,"urlCheck :: Exception in thread sleep while waiting for url: " + url);
            }

            try {
            	logger.log(IOUtil.class,Level.INFO,"urlCheck :: Waiting for url: " + url);
                HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
                connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2" );
                connection.connect();
                responseCode = connection.getResponseCode();
                
                logger.log(IOUtil.class, Level.INFO, "urlCheck :: Received response code: " + responseCode + " ; " + connection.getResponseMessage());
                
                if ( expectedReturnCode== responseCode ){
                	logger.log(IOUtil.class, Level.INFO, "urlCheck :: Received the expected response code. Returning.");
                    return responseCode;
                }

            } catch ( IOException e ) {
                logger.log(IOUtil.class, Level.INFO, "urlCheck :: Exception while connecting to url: " + e.getMessage() + "\n" + e.getStackTrace());
            }
        }
        logger.log(IOUtil.class, Level.INFO, "urlCheck :: Reached max retries. Aborting.");
        // This is the last response code seen, or -1 if every attempt failed.
        return responseCode;
    }

    /**
     * Do a get for a url.
     * @param url
     * @return
     */
    public static String executeGet(String url){
    	HttpURLConnection connection = null;
    	BufferedReader rd = null;
        InputStream is = null;
        
        URL server = null;
        
        try {
            server = new URL(url);
            connection=(HttpURLConnection)server.openConnection(); 

            connection.connect();

            is = connection.getInputStream();
            rd = new BufferedReader( new InputStreamReader( is) );

       
            StringBuffer response = new StringBuffer();
            String line;

            while ( (line = rd.readLine() ) != null){
                response.append(line);
                response.append('\r');
            }
            return response.toString();

        } catch (Exception e ) {
        	// Every failure, including an HTTP error status, yields null.
        	return null;
        }
        
        finally
        {
            if (connection != null) {
                connection.disconnect();
            }
            quietClose(rd);
            quietClose(is);
        }
			

    }    
    
    
    /**
     * Do get request with password authentication.
     * @param targetUrl
     * @param user
     * @param passwd
     * @return
     */
    
    public static StringBuffer executeGetWithAuth(String targetUrl,String user, String passwd) throws Exception{
    	URL url = new URL(targetUrl);
		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		
		byte[] encodedPassword = (user + ":" + passwd).getBytes();
        Base64.Encoder encoder = Base64.getMimeEncoder();      
        
        con.setRequestProperty("Authorization", "Basic " +
                    encoder.encodeToString(encodedPassword));		
        
        
        con.setRequestMethod("GET");		
		con.setDoInput(true);		
	
		InputStream is = con.getInputStream();
		StringBuffer buf = new StringBuffer();
		int c;
		// Each byte is cast to a char, so only single-byte text comes through intact. The
		// connection stays open if reading throws.
		while((c=is.read())!=-1){
			buf.append((char)c);
		}
		con.disconnect();
		return buf;
    }
    
    public static String executePost(String targetURL, String urlParameters,String user, String pswd)
  {
    HttpURLConnection connection = null;  
    DataOutputStream wr = null;
    BufferedReader rd  = null;
    try {
      //Create connection
      URL url = new URL(targetURL);
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", 
           "application/x-www-form-urlencoded");
				
      connection.setRequestProperty("Content-Length", "" + 
               Integer.toString(urlParameters.getBytes().length));
      connection.setRequestProperty("Content-Language", "en-US");  
				

      connection.setUseCaches (false);
      connection.setDoInput(true);
      connection.setDoOutput(true);

      Base64.Encoder enc = Base64.getMimeEncoder();
      String userpassword = user + ":" + pswd;
      String encodedAuthorization = enc.encodeToString(userpassword.getBytes());
      connection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);


      
      //Send request
      wr = new DataOutputStream (
                  connection.getOutputStream ());
      // writeBytes keeps only the low byte of each char, so the parameters must be single-byte
      // text.
      wr.writeBytes (urlParameters);
      wr.flush ();
      wr.close ();

      //Get Response
      InputStream is = connection.getInputStream();
      rd = new BufferedReader(new InputStreamReader(is));
      StringBuffer response = new StringBuffer(); 
      String line;
      while ((line = rd.readLine()) != null) {
        response.append(line);
        response.append('\r');
      }
     
      return response.toString();
      } catch (Exception e) {     
        e.printStackTrace();
        return null;
      } finally {
        if (connection != null) {
          connection.disconnect(); 
        }

        if (wr != null){
        	try {
				wr.close();
			} catch (IOException e) {				
			}
        }
        
        
        if (rd != null){
        	try {
				rd.close();
			} catch (IOException e) {				
			}
        }
        
        
      }    
	
	}
    
    /**
     * Lookup a file.
     * @param name
     * @param parent
     * @return
     */
    public static File getFile(File parent,String name){
    	
    	if(parent.isFile() ){
    		// The match is a case-insensitive substring test on the name, depth-first. The first
    		// hit is returned. The two sides lowercase with the default locale, either explicitly
    		// or implicitly.
    		if(parent.getName().toLowerCase(Locale.getDefault()).contains(name.toLowerCase())){
    			return parent;
    		}	    		
    	}else{
    		if(parent.listFiles()!=null){
    			for(File child:parent.listFiles()){
        			File ret = getFile(child,name);
        			if(ret!=null)
        				return ret;
        			
        		}
    		}
    		
    	}
    	
    	return null;
    }
    
}
