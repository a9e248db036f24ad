/*
 * Decides whether the msiexec.exe found under the IA_MSIEXEC_LOCATION property is older than
 * Windows Installer 4.5. It writes a temporary VBScript that echoes the file version, runs it with
 * cscript through cmd.exe into a temporary text file, then reads the first all-numeric line and
 * compares its major and minor parts. It returns false only when the version is at least 4.5. A
 * missing property or file, a non-zero exit code, an unreadable version or any exception returns
 * true. Both temp files are deleted in the outer finally block.
 */
package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.apache.log4j.Logger;

public class WindowsInstallerVersionCheck
{
    private static Logger logger = Logger.getLogger(WindowsInstallerVersionCheck.class);
    /**
     * The minimum accepted version is 4.5: a major part above 4 passes, and major 4 needs a minor
     * part of 5 or more.
     */
    private static int    requiredMajorVersion = 4;
    private static int    requiredMinorVersion = 5;
    
    PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
    
    public boolean evaluateRule()
    {
        String l_msiexecLocation = null;
        String l_dllFileName = null;
        File l_script = null;
        File l_result = null;
        String l_version = null;
        String l_temp = null;
        
        try
        {
            l_msiexecLocation = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "IA_MSIEXEC_LOCATION", false);
            if (null == l_msiexecLocation || l_msiexecLocation.trim().isEmpty())
                return true;
            
            l_dllFileName = l_msiexecLocation.trim() + "\\msiexec.exe";
            logger.info("msiexec.exe File location: " + l_dllFileName);
            File msiexecFile = new File(l_dllFileName);
            if(!msiexecFile.exists()){
                logger.info("msiexec.exe Not Found at: " + l_dllFileName);
                return true;
            }
            
            FileWriter l_filewriter = null;
            BufferedReader l_rd = null;
            Process l_process = null;
            int l_returnValue = 0;
            
            // Both temp files are created before anything is written, so the finally block can
            // delete whichever exists even if a later step fails.
            l_script = File.createTempFile("WindowsInstallerVersionChecker", ".vbs");
            l_result = File.createTempFile("WindowsInstallerVersionChecker", ".txt");
            l_filewriter = new FileWriter(l_script); 
            l_filewriter.append("Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\r\n"
                + "Wscript.Echo objFSO.GetFileVersion(\"" + l_dllFileName + "\")");
            l_filewriter.close();
            
            // "/c" followed by the quoted "cscript" command runs the script; the redirect is handled by cmd,
            // so the output lands in the temp result file.
            l_process = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "cscript \"" + l_script.getAbsolutePath() + "\" >\"" + l_result.getAbsolutePath() + "\"" });
            // waitFor has no timeout, so a hanging cscript blocks this call.
            l_returnValue = l_process.waitFor();
            if (l_returnValue != 0)
            {
                logger.info("Error :(  Exit code = " + l_returnValue);
                return true;
            }
            try
            {
                l_rd = new BufferedReader(new FileReader(l_result));
                while (null != (l_temp = l_rd.readLine()))
                {
                    // String.matches must cover the whole line, so cscript banner lines are
                    // skipped and only a line like 5.0.7601.17514 is taken.
                    if (l_temp.matches("^[\\d\\.]+"))
                    {
                        logger.info("File version of " + l_dllFileName + " is: " + l_temp);
                        l_version = l_temp;
                        break;
                    }
                }
            }
            finally
            {
                try
                {
                    // If the FileReader failed to open, l_rd is null and the resulting exception
                    // is ignored here.
                    l_rd.close();
                }
                catch (Exception ignore)
                {
                }
            }
            
            if(l_version == null)
                return true;
            
            String l_majorVersion = null;
            String l_minorVersion = null;
            // For 5.0.7601.17514, the major part 5 exceeds 4, so the result is false; 4.5.x also
            // gives false and 3.1.x gives true. A version with no dot throws on index 1 and ends
            // in the catch, returning true.
            l_majorVersion = l_version.split("\\.")[0];
            l_minorVersion = l_version.split("\\.")[1];
            if (Integer.parseInt(l_majorVersion) > requiredMajorVersion)
            {
                return false;
            }
            else if ((Integer.parseInt(l_majorVersion) == requiredMajorVersion) && (Integer.parseInt(l_minorVersion) >= requiredMinorVersion))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            logger.info(e);
            return true;
        }
        finally
        {
            try
            {
                if (l_script != null)
                    l_script.delete();
            }
            catch (Exception e)
            {
                logger.info(e);
            }
            
            try
            {
                if (l_result != null)
                    l_result.delete();
            }
            catch (Exception e)
            {
                logger.info(e);
            }
        }
    }
}
