/*
 * Runs as an IzPack uninstaller listener and does its work before the uninstaller deletes files.
 * It reads flags from an uninstall.properties file beside the running jar. On Windows it then
 * stops the product services, kills their processes, deletes the services, launches the product
 * uninstallers and removes folders, registry entries and shortcuts. Each step runs only when its
 * flags allow it. Services are stopped and processes killed before the services and their folders
 * are removed. Whatever happens, the install log is copied into the uninstall directory at the
 * end.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.properties.WinRegistry;
import com.izforge.izpack.api.event.AbstractUninstallerListener;
import com.izforge.izpack.api.resource.Messages;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/*
 * Uninstaller listener that stops and removes the Connect services, runs the
 * product uninstallers and cleans up the installation folders before the files are deleted.
 */
public class UninstallerAction extends AbstractUninstallerListener {

    private final RegistryHandler handler;

    private final Resources resources;

    private final Messages messages;

    private List actions;

    public UninstallerAction(RegistryDefaultHandler handler,Resources resources,Messages messages) {
        // Keeps the handler's own instance rather than the injected default handler; the other
        // fields are stored as given.
        this.handler = handler.getInstance();
        this.resources=resources;
        this.messages=messages;
    }

    /**
     * Nothing to prepare; all the work happens in beforeDelete.
     */
    @Override
    public void initialise() {
    }

    @Override
    public void beforeDelete(List<File> files) {

        // Declared outside the try so the finally block can still read Uninstall_Dir from it after
        // any failure.
        Properties uninstallerProperties = new Properties();
       
        
        InputStream input = null;
        
        // These defaults are overwritten by getProperty, so a key missing from the file yields
        // null rather than an empty string.
        String deploy = "";
        String user_magic_folder_5 = "";
        String cps_exist = "";
        String fmg_exist = "";
        String cqauthor_exist = "";
        String cqpublish_exist = "";
        String upgrade_required = "";
        String cqauthor_upgrade = "";
        String cqpublish_upgrade = "";
        String install_fmg = "";
        String newFMGVersion = "";
        String acts_exists = "";
        

        try {
           
            // Finds the jar or folder this class was loaded from; the properties file is looked
            // for in that location's parent directory.
            File jarPath = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
            String propertiesPath = jarPath.getParentFile().getCanonicalPath();
            
            if(propertiesPath != null){
                // The code-source path is URL-encoded, so spaces arrive as %20 and must be turned
                // back into spaces before the path is used on disk.
                propertiesPath = propertiesPath.replaceAll("%20", " ");
                System.out.println(" propertiesPath-"+propertiesPath);
            }
            
            final File f = new File(propertiesPath + "//uninstall.properties");
            if (f.exists()) {
            	// The stream is opened only when the file exists; the finally block closes it if
            	// it was opened.
            	input = new FileInputStream(f );
            }
            uninstallerProperties.load(input);

            deploy = uninstallerProperties.getProperty("DEPLOY");
            user_magic_folder_5 = uninstallerProperties.getProperty("user_magic_folder_5");
            cps_exist = uninstallerProperties.getProperty("cps_exist");
            fmg_exist = uninstallerProperties.getProperty("fmg_exist");
            cqauthor_exist = uninstallerProperties.getProperty("cqauthor_exist");
            cqpublish_exist = uninstallerProperties.getProperty("cqpublish_exist");
            upgrade_required = uninstallerProperties.getProperty("upgrade_required");
            cqauthor_upgrade = uninstallerProperties.getProperty("cqauthor_upgrade");
            cqpublish_upgrade = uninstallerProperties.getProperty("cqpublish_upgrade");
            install_fmg = uninstallerProperties.getProperty("install_fmg");
            newFMGVersion = uninstallerProperties.getProperty("newFMGVersion");
            acts_exists = uninstallerProperties.getProperty("acts_exists");
            
            
        
        // Read once here; later it names a folder to delete and decides whether the CONNECT_HOME
        // machine variable is removed.
        String connectHomeEnvVariable = System.getenv("CONNECT_HOME");
        // The first file in the delete list is used to locate the installation root; an empty list
        // throws, and the catch below ends the whole run.
        String uninstallerFilePath = files.get(0).getAbsolutePath();
        
        
          // The gateway uninstallers run only on a deploy, and only when the gateway was not
          // present before install or an upgrade is required; contains() also accepts values like
          // "true " with padding.
          if ((fmg_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))) {
          
              // Both the native and the Wow6432Node uninstall keys are read, so a 32-bit or a
              // 64-bit registration is found; each non-empty UninstallString is launched without
              // waiting for it.
              String fmg_uninstall = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Media Gateway", "UninstallString");
          
              if (fmg_uninstall != null && !fmg_uninstall.isEmpty())
                  Runtime.getRuntime().exec("cmd start cmd.exe /C \"" + fmg_uninstall + "\"");
          
              fmg_uninstall = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Media Gateway", "UninstallString");
              
              if (fmg_uninstall != null && !fmg_uninstall.isEmpty())
                  Runtime.getRuntime().exec("cmd start cmd.exe /C \"" + fmg_uninstall + "\"");
          
              stopService("FMG");
          }
            
            
            if (deploy.contains("true")) {
          
              // Silent (/qn) msiexec removals (/x) of three fixed product codes; exec returns at
              // once, so these run alongside the following steps.
              Runtime.getRuntime().exec("cmd start cmd.exe /C msiexec.exe /qn /x {7A7F5CD7-1867-4228-9826-6E8C50DEFDDA}");
              Runtime.getRuntime().exec("cmd start cmd.exe /C msiexec.exe /qn /x {60EBF1CF-7673-4B2C-A899-25928024E664}");
              Runtime.getRuntime().exec("cmd start cmd.exe /C msiexec.exe /qn /x {396E4249-3BAE-4B34-A807-B4531A851D10}");
            }
          
            // Services are stopped before executeScripts kills what remains and before
            // deleteService removes them, so nothing is still running when its folder is deleted.
            if ((cps_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))) {
          
              stopService("Acrobat Connect Pro Presence Server");
              stopService("Adobe Connect Presence Server");
              stopService("ConnectPro");
              stopService("AMS");
              stopService("AMSAdmin");
              stopService("TelephonyService");
              stopService("CPTelephonyService");
            }
            if ((cqauthor_exist.contains("false") && deploy.contains("true")) || (cqauthor_upgrade.contains("true") && deploy.contains("true"))) {
                
                stopService("cqAuthor");
              }
            if ((cqpublish_exist.contains("false") && deploy.contains("true")) || (cqpublish_upgrade.contains("true") && deploy.contains("true"))) {
                
                stopService("cqPublish");
              }
            if ((acts_exists.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))) {
                
                stopService("acts");
              }
            
            // Force-kills lingering process trees by service name and by image name once the
            // services have been asked to stop.
            if (deploy.contains("true"))
                executeScripts();
            
            
            // The same flags as the stop block decide the deletion; BreezeApp is deleted here
            // although it is not in the stop list, and executeScripts kills its process tree.
            if ((cps_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))) {
          
              deleteService("Acrobat Connect Pro Presence Server");
              deleteService("Adobe Connect Presence Server");
              deleteService("ConnectPro");
              deleteService("CPTelephonyService");
              deleteService("TelephonyService");
              deleteService("BreezeApp");
              deleteService("AMS");
              deleteService("AMSAdmin");           
            }
            
            if ((cqauthor_exist.contains("false") && deploy.contains("true")) || (cqauthor_upgrade.contains("true") && deploy.contains("true"))){
        	    deleteService("cqAuthor");
              }
            if ((cqpublish_exist.contains("false") && deploy.contains("true")) || (cqpublish_upgrade.contains("true") && deploy.contains("true"))) {
                
                deleteService("cqPublish");
              }
            if ((acts_exists.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))) {
                
                deleteService("acts");
              }
            
            String uninstallerPathSplits[] = null;
            
            String connectHomePathWithoutVersion = "";
            
            // Splits on whichever separator the path uses, backslash first.
            if(uninstallerFilePath.contains("\\")) {
                uninstallerPathSplits = uninstallerFilePath.split("\\\\");
            } else if (uninstallerFilePath.contains("/")) {
                uninstallerPathSplits = uninstallerFilePath.split("/");
            } else {
                uninstallerPathSplits = uninstallerFilePath.split(".");                
            }
            
            // Drop the last two path segments to get the installation root
            for (int i = 0; i < ((uninstallerPathSplits.length -2 )); i++) {
                // Every segment except the last two is joined with a trailing backslash; for
                // example, C:\A\B\C\d.jar splits into five parts, the loop keeps three, and the
                // root becomes C:\A\B\.
                connectHomePathWithoutVersion = connectHomePathWithoutVersion.concat(uninstallerPathSplits[i])+ "\\" ;
            }
            
            // Unlike the service steps, a false cqauthor_exist is enough here on its own, whatever
            // DEPLOY says; the same holds for CQ-Publish below.
            if ((cqauthor_exist.contains("false")) || (cqauthor_upgrade.contains("true") && deploy.contains("true"))){
                deleteDirectory(connectHomePathWithoutVersion + "CQ\\CQ-Author");
            }
            if ((cqpublish_exist.contains("false")) || (cqpublish_upgrade.contains("true") && deploy.contains("true"))){
                deleteDirectory(connectHomePathWithoutVersion + "CQ\\CQ-Publish");
            }
            
            
            // The gateway service is deleted here, later than the others, right before its folder
            // is removed; a false fmg_exist again needs no deploy flag.
            if ((fmg_exist.contains("false")) || (upgrade_required.contains("true") && deploy.contains("true"))){
                deleteService("FMG");
                deleteDirectory(connectHomePathWithoutVersion + "Flash Media Gateway");
            }
        	// Only the versioned subfolder named by newFMGVersion is removed, and only when DEPLOY
        	// contains true or false; the folder is checked for existence first.
        	if (install_fmg.contains("true") && newFMGVersion != null && !newFMGVersion.isEmpty()){
        	    if((deploy.contains("false"))  && (new File(connectHomePathWithoutVersion+ "\\Flash Media Gateway\\" + newFMGVersion).exists()))
        		    deleteDirectory(connectHomePathWithoutVersion + "\\Flash Media Gateway\\" + newFMGVersion);
        	    if((deploy.contains("true"))  && (new File(connectHomePathWithoutVersion+ "\\Flash Media Gateway\\" + newFMGVersion).exists()))
        		    deleteDirectory(connectHomePathWithoutVersion + "\\Flash Media Gateway\\" + newFMGVersion);
        	}
            
            // The tomcat folder and the folder named by CONNECT_HOME go only when the main server
            // was new or is being upgraded on a deploy.
            if ((cps_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))) {
            	
        		deleteDirectory( connectHomePathWithoutVersion + "\\tomcat");
        		
        		if (connectHomeEnvVariable!=null && connectHomeEnvVariable.length()>0)
                    deleteDirectory(connectHomeEnvVariable);
            }
          
              if (deploy.contains("true")){
               
                  // /f makes reg delete run without asking for confirmation; the uninstall entry
                  // is removed from the Windows programs list.
                  Runtime.getRuntime().exec("reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Connect\" /f");
          
                  // Start Menu shortcuts are looked for under two paths built from APPDATA, and
                  // each is removed only if it exists.
                  String shortcutDestination = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";
          
                  if (new File(shortcutDestination).exists())
                      deleteDirectory(shortcutDestination);
                  
                  shortcutDestination = System.getenv("APPDATA") + "\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";
          
                  if (new File(shortcutDestination).exists())
                      deleteDirectory(shortcutDestination);
                  
                 if(connectHomeEnvVariable != null && connectHomeEnvVariable.length()>0)
                 	try{
                     // Removes the machine-level CONNECT_HOME value only when this process saw it
                     // set; a failure here is ignored so the rest of the cleanup still runs.
                     Runtime.getRuntime().exec("reg delete \"HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\" /v CONNECT_HOME /f");
             	} 
                 catch(Exception e){//Ignore
             	}
              }
              // A null value for this key makes new File throw, and the catch below then skips all
              // later steps.
              if (new File(user_magic_folder_5).exists()) {
                  deleteDirectory(user_magic_folder_5);
              }
              
              // tempdb is removed only when this was not a deploy.
              if(!deploy.contains("true") && (new File(connectHomePathWithoutVersion + "\\tempdb")).isDirectory()) {
                  deleteDirectory(connectHomePathWithoutVersion + "\\tempdb");
              }
              
              int waitTime = 1;
          
              // The CQ-Author folder is deleted again, up to 39 more times with a 15-second pause
              // after each try, as long as it still exists; this gives at most about 9¾ minutes of
              // retries.
              if ((cqauthor_exist.contains("false")) || (cqauthor_upgrade.contains("true") && deploy.contains("true"))){
                  
                  while ((new File(connectHomePathWithoutVersion + "CQ\\CQ-Author").exists()) && waitTime < 40 ) {
                	  deleteDirectory(connectHomePathWithoutVersion + "CQ\\CQ-Author");
                      Thread.sleep(15 * 1000);
                      ++waitTime;
                  }
          
                  if ((new File(connectHomePathWithoutVersion + "CQ\\CQ-Author").exists())){
                      
                  }
              }
              
              waitTime = 1;
              
              // The same retry loop as above, for the CQ-Publish folder.
              if ((cqpublish_exist.contains("false")) || (cqpublish_upgrade.contains("true") && deploy.contains("true"))) {
                  while ((new File(connectHomePathWithoutVersion + "CQ\\CQ-Publish").exists()) && waitTime < 40 ) {
                	  deleteDirectory(connectHomePathWithoutVersion + "CQ\\CQ-Publish");
                      Thread.sleep(15 * 1000);
                      ++waitTime;
                  }
          
                  if (new File(connectHomePathWithoutVersion + "CQ\\CQ-Publish").exists()) {
                     
                  }

        	} 
          
        } catch (Exception e) {

          e.printStackTrace();
        }
        finally {
        	// Runs even when an earlier step failed; if the properties never loaded, the path is
        	// null and copyLogFile swallows the resulting exception.
        	String uninstallerPath = uninstallerProperties.getProperty("Uninstall_Dir");
        	copyLogFile(uninstallerPath);
        	if (input != null) {
    			try {
    				input.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
        }
      }
    
    private void stopService(String serviceName) {
        try {
            
            // Runs sc stop on the named service and then waits up to two minutes for the command
            // to finish.
            Process stopServiceProcess = Runtime.getRuntime().exec("cmd start cmd.exe /C \"sc stop \"" + serviceName + "\"");
            
            waitForProcess(stopServiceProcess);
        
        } catch (IOException e) {
          
            e.printStackTrace();
        }
      }
    
    private void executeScripts() {
        try {
                // /t ends whole process trees and /f forces it; processes are matched either by
                // hosting service name (/fi SERVICES eq) or by image name (/im); none of these
                // commands are waited on.
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /fi \"SERVICES eq Acrobat Connect Pro Presence Server\"\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im wrapper.exe\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq AMS\"\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im AMSMaster.exe\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq ConnectPro\"\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im ConnectProSvc.exe\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq AMSAdmin\"\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im AMSAdmin.exe\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq TelephonyService\"\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im breeze.exe\"");
                Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq BreezeApp\"\"");
           
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    private void deleteService(String serviceName) {
        try {
          // Runs sc delete on the named service and waits for the command just as stopService
          // does.
          Process stopServiceProcess = Runtime.getRuntime().exec("cmd start cmd.exe /C \"sc delete \"" + serviceName + "\"");
          waitForProcess(stopServiceProcess);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    private void waitForProcess(Process process) {
        // Polls once per second for at most 120 seconds; a process still alive after that is
        // destroyed rather than left blocking the uninstall.
        int timeToWait=(2*60); //Time(Secs) to wait
        try {
            while(process.isAlive() && timeToWait>0){
                timeToWait--;
                Thread.sleep(1000);
            }
            if(process != null && process.isAlive()) {
                process.destroy();
            }
        }
        catch(InterruptedException e) {
        	e.printStackTrace();
         }
      }
    
    private void deleteDirectory(String pathToDelete) {		
		// A path that does not exist is skipped, so each caller can ask for a deletion that may
		// already have happened.
		if (new File(pathToDelete).exists()) {		
			IOUtil.deleteFile(new File(pathToDelete));
		}		
	}

    /**
     * Nothing runs after the files are deleted.
     */
    @Override
    public void afterDelete(File files) {

    }
    /*
     * Helper method to copy the install log from the desktop to the uninstall directory
     */
    private void copyLogFile(String uninstallerPath){
   	 try{
   		 // The log is expected on the current user's desktop, and nothing is done if it is not
   		 // there.
   		 File newLogFile = new File(System.getProperty("user.home") + "\\Desktop\\Adobe_Connect_InstallLog.log");
   		 File uninstall_dir = new File(uninstallerPath);
   		 if(newLogFile.exists()){
   			// Any failure in the copy is swallowed, so the log copy can never stop the uninstall.
   			IOUtil.copyFile(newLogFile, uninstall_dir);
   		 }
   	 }catch(Exception e){
   		 
   	 }
   }

}
