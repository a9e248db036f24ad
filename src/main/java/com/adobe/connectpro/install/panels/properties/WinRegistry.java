/*
 * Drives the Windows reg command-line tool through Runtime.exec to write, read and import registry
 * values. Writes and imports discard all failures. The two readers parse the command's standard
 * output and keep the first matching line. Each method passes its process to waitForProcess before
 * reading any output, and the class holds no state.
 */
package com.adobe.connectpro.install.panels.properties;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WinRegistry 
{
    /**
     * Builds one REG ADD command from the arguments, quoting all of them except valueType; /f
     * overwrites an existing value without a prompt. Exceptions are swallowed, so a failed write
     * is silent to the caller.
     */
    public final static void setRegistry(String key, String valueName, String valueType, String value) 
    {
        try 
        {
            String addRegCommand = "REG ADD \"" + key + "\" /v \"" + valueName + "\" /t " + valueType + " /d \"" + value + "\" /f";
            Runtime rt = java.lang.Runtime.getRuntime();
            Process executeCommand = rt.exec(addRegCommand);
            waitForProcess(executeCommand);
        } 
        catch (Exception e) 
        {
        }
    }
    
    public final static String readRegistry(String location, String key)
    {
        String cmdline = null;
        String value = null;
        try 
        {
            // The value name follows /v unquoted, unlike the location.
            String defaultRegCommand = "reg query \"" + location + "\" /v " + key;
            Runtime rt = java.lang.Runtime.getRuntime();
            try 
            {
                Process executeCommand = rt.exec(defaultRegCommand);
                waitForProcess(executeCommand);
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        executeCommand.getInputStream()));
                while ((cmdline = br.readLine()) != null) 
                {
                    // Takes the first output line that contains the key text anywhere, then stops
                    // at the break below; if no line matches, value stays null.
                    if(cmdline != null && cmdline.contains(key))
                    {
                        cmdline = cmdline.trim();
                        // Quoted data returns the text between the first two quotes on the line.
                        int firstQuote = cmdline.indexOf("\"");
                        if(firstQuote != -1){
                            cmdline = cmdline.substring(firstQuote+1, cmdline.length());
                            int secondQuote = cmdline.indexOf("\"");
                            if(secondQuote != -1){
                                cmdline = cmdline.substring(0, secondQuote);
                            }
                        }else{
                            // Unquoted data: for InstallLocation    REG_SZ    C:\Apps\X, removing
                            // the key and trimming leaves REG_SZ    C:\Apps\X. Cutting at the
                            // first space and trimming again gives C:\Apps\X, so inner spaces in
                            // the data are kept.
                            cmdline = cmdline.replace(key, "");
                            cmdline = cmdline.trim();
                            int firstSpace = cmdline.indexOf(" ");
                            cmdline = cmdline.substring(firstSpace, cmdline.length());
                            cmdline = cmdline.trim();
                        }
                        value = cmdline;
                        break;
                    }
                }
            } 
            catch (Exception e) 
            {
                // Failures while running or parsing are printed, and the method returns value,
                // which is normally still null.
                e.printStackTrace();
            }
        } 
        catch (Exception e) 
        {
            return null;
        }
        return value;
    }
    
    public static void main(String[] args) 
    {
        // Prints the InstallLocation value under one fixed uninstall key, or null if none was
        // found.
        String value = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{60EBF1CF-7673-4B2C-A899-25928024E664}", "InstallLocation");
        System.out.println(value);
    }

    public final static String getDefaultRegistry(String location)
    {
        String cmdline = "";
        String value = null;
        String defaultRegCommand = "reg query \"" + location + "\" /ve ";
        Runtime rt = java.lang.Runtime.getRuntime();
        try 
        {
            Process executeCommand = rt.exec(defaultRegCommand);
            waitForProcess(executeCommand);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    executeCommand.getInputStream()));
            while ((cmdline = br.readLine()) != null) 
            {
                // reg query /ve prints the unnamed value on a line labelled (Default).
                if(cmdline != null && cmdline.contains("(Default)"))
                {
                    cmdline = cmdline.trim();
                    int firstQuote = cmdline.indexOf("\"");
                    if(firstQuote != -1){
                        cmdline = cmdline.substring(firstQuote+1, cmdline.length());
                        int secondQuote = cmdline.indexOf("\"");
                        if(secondQuote != -1){
                            cmdline = cmdline.substring(0, secondQuote);
                        }
                    }else{
                        // After removing the "(Default)" label, everything past the type is
                        // kept, so unquoted default data with inner spaces survives.
                        cmdline = cmdline.replace("(Default)", "").trim();
                        int firstSpace = cmdline.indexOf(" ");
                        cmdline = cmdline.substring(firstSpace+1, cmdline.length()).trim();
                    }
                    value = cmdline;
                    break;
                }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         return value;
    }
    
    /**
     * Runs REG IMPORT on the given .reg file; errors are swallowed as in setRegistry.
     */
    public final static void importRegistry(String pathToRegFile)
    {
        try 
        {
            String importRegCommand = "REG IMPORT \"" + pathToRegFile + "\"";
            Runtime rt = java.lang.Runtime.getRuntime();
            Process executeCommand = rt.exec(importRegCommand);
            waitForProcess(executeCommand);
        } 
        catch (Exception e) 
        {
        }
    }
    
    /**
     * Polls once a second while the process runs, for at most 15 checks. Returns 1 on interrupt,
     * or when fewer than 2 seconds of the budget remain, e.g. a process that ends after the 14th
     * check. Otherwise returns 0, destroying the process if it is still alive. Callers in this
     * class ignore the result.
     */
    private static int waitForProcess(Process process){
        int timeToWait = 15;
        try 
        {
            while(process.isAlive() && timeToWait > 0){
                timeToWait--;
                Thread.sleep(1000);
            }
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
            return 1;
        }
        if(timeToWait < 2){
            return 1;
        }
        if(process != null && process.isAlive()){
            process.destroy();
        }
        return 0;
    }
}
