/*
 * Runs a silent uninstall driven by command-line arguments and a properties file. main parses
 * arguments of the form -KEY=value into argumentMap, loads the file named by UNINSTALL_PROPERTIES,
 * and reads flags such as DEPLOY, cps_exist and upgrade_required to decide which steps apply. It
 * then stops Windows services, kills processes, deletes services, removes folders under the parent
 * of user_magic_folder_5, and clears registry and Start Menu entries, in that order, all through
 * cmd, sc, msiexec and reg commands. The finally block copies the desktop install log into
 * Uninstall_Dir, whether or not the steps succeed.
 */
package com.adobe.connectpro.install.panels.action;

import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.properties.WinRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SilentUninstaller { 
	/**
	 * Any exception from a step is caught below and logged, so the later steps are skipped while
	 * the log copy in finally still runs; main does not rethrow it.
	 */
	public static void main(String args[]) throws Exception
	{
		logger.info("main method start for Licensed silent uninstaller");
		logger.info("installation started for Licensed silent uninstaller");
		InputStream input = null;	
		Properties uninstallerProperties=new Properties();
		try
		{
			for(String argument:args)
			{
				// The first character of each argument is dropped, so
				// -uninstall_properties=u.properties gives key uninstall_properties and value
				// u.properties. Only the text between the first and second = is kept as the value,
				// and an argument with no = makes the [1] index throw, which ends the run in the
				// catch below.
				argument = argument.substring(1,argument.length());
				String[] argumentStrings = argument.split("=");
				String argumentKey = argumentStrings[0];
				String argumentValue = argumentStrings[1];
				// Keys are upper-cased, so the key's case on the command line does not matter; a
				// repeated key keeps its last value.
				argumentMap.put(argumentKey.toUpperCase(), argumentValue);
				logger.info(argument);
				logger.info(argumentKey);
				logger.info(argumentValue);
				logger.info("------------------");
			}
			// UNINSTALL_PROPERTIES is the only required argument; without it nothing is
			// uninstalled.
			if(argumentMap.get("UNINSTALL_PROPERTIES")==null)
			{
				logger.error("UNINSTALL_PROPERTIES is not passed as variable.");
				throw new Exception("UNINSTALL_PROPERTIES is not passed as variable.");
			}
			if((new File(argumentMap.get("UNINSTALL_PROPERTIES")))==null || !((new File(argumentMap.get("UNINSTALL_PROPERTIES"))).exists()))
			{
				logger.error("UNINSTALL_PROPERTIES file not found. Check the variable passed and the file it refers: " + argumentMap.get("UNINSTALL_PROPERTIES"));
				throw new Exception("UNINSTALL_PROPERTIES file not found. Check the variable passed and the file it refers: " + argumentMap.get("UNINSTALL_PROPERTIES"));
			}
			// The stream is closed in the finally block, not after loading.
			input = new FileInputStream(argumentMap.get("UNINSTALL_PROPERTIES"));
			uninstallerProperties.load(input);
			String deploy = "";
			String user_magic_folder_5 = "";
			String cps_exist="";
			String fmg_exist="";
			String cqauthor_exist="";
			String cqpublish_exist="";
			String upgrade_required="";
			String cqauthor_upgrade="";
			String cqpublish_upgrade="";
			String install_fmg="";
			String newFMGVersion="";
			logger.info(uninstallerProperties.getProperty("DEPLOY"));
			logger.info(uninstallerProperties.getProperty("user_magic_folder_5"));			
			logger.info(uninstallerProperties.getProperty("user_install_dir"));
			logger.info(uninstallerProperties.getProperty("cps_exist"));
			logger.info(uninstallerProperties.getProperty("fmg_exist"));
			logger.info(uninstallerProperties.getProperty("cqauthor_exist"));
			logger.info(uninstallerProperties.getProperty("cqpublish_exist"));
			logger.info(uninstallerProperties.getProperty("install_fmg"));			
			// The flags are tested with contains rather than equals, so any value containing true
			// or false matches. They are used without a null check, so DEPLOY, fmg_exist,
			// cps_exist, the cq flags and upgrade_required must be present in the file.
			deploy = uninstallerProperties.getProperty("DEPLOY");
			user_magic_folder_5=uninstallerProperties.getProperty("user_magic_folder_5");
			cps_exist=uninstallerProperties.getProperty("cps_exist");
			fmg_exist=uninstallerProperties.getProperty("fmg_exist");
			cqauthor_exist=uninstallerProperties.getProperty("cqauthor_exist");
			cqpublish_exist=uninstallerProperties.getProperty("cqpublish_exist");
			upgrade_required=uninstallerProperties.getProperty("upgrade_required");
			cqauthor_upgrade=uninstallerProperties.getProperty("cqauthor_upgrade");
			cqpublish_upgrade=uninstallerProperties.getProperty("cqpublish_upgrade");
			install_fmg=uninstallerProperties.getProperty("install_fmg");	
			newFMGVersion=uninstallerProperties.getProperty("newFMGVersion");
		
			String connectHomeEnvVariable = System.getenv("CONNECT_HOME");
			logger.info("connectHomeEnvVariable--" + connectHomeEnvVariable );
			// Every folder path below is derived from this one, so it must be set and non-empty.
			if(user_magic_folder_5 ==null || user_magic_folder_5 .length() <1)
			{
				logger.error("user install directory not present in uninstaller.properties.Add argument user_magic_folder_5 in uninstaller.properties to C:\\Connect\\9.6.0");
				throw new Exception("user install directory not present in uninstaller.properties.Add argument user_magic_folder_5 in uninstaller.properties to C:\\Connect\\9.6.0");
			}
			String installPathWithVersion  = user_magic_folder_5;
			// getParent strips the last segment: C:\Connect\9.6.0 gives C:\Connect, the base for
			// the CQ, FMG, tomcat and tempdb folders below.
			String installPathWithoutVersion = new File(installPathWithVersion).getParent();
			logger.info("uninstallerFilePath--"+installPathWithVersion);
			String connectHomePathWithoutVersion = installPathWithoutVersion;				
			logger.info("connectHomePathWithoutVersion-" + connectHomePathWithoutVersion);
			
			// The FMG is uninstalled only when DEPLOY is true and this install added it (fmg_exist
			// false) or an upgrade is underway. Both the 64-bit and the Wow6432Node registry views
			// are read because the uninstall entry may sit in either; the launched command is not
			// waited on.
			if((fmg_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true")))
			{
				String fmg_uninstall = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Media Gateway", "UninstallString");
				if(fmg_uninstall != null && !fmg_uninstall.isEmpty())
				{
					Process p = Runtime.getRuntime().exec("cmd start cmd.exe /C \""+fmg_uninstall+"\"");
				}
				fmg_uninstall = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Media Gateway", "UninstallString");
				if(fmg_uninstall != null && !fmg_uninstall.isEmpty())
				{
					Process p = Runtime.getRuntime().exec("cmd start cmd.exe /C \""+fmg_uninstall+"\"");
				}
				stopService("FMG");
			}
			if(deploy.contains("true"))
			{
				// Three MSI products are removed with msiexec /x in quiet mode (/qn); these
				// processes are started without waiting for them to finish.
				Process p = Runtime.getRuntime().exec("cmd start cmd.exe /C msiexec.exe /qn /x {7A7F5CD7-1867-4228-9826-6E8C50DEFDDA}");
				p = Runtime.getRuntime().exec("cmd start cmd.exe /C msiexec.exe /qn /x {60EBF1CF-7673-4B2C-A899-25928024E664}");
				p = Runtime.getRuntime().exec("cmd start cmd.exe /C msiexec.exe /qn /x {396E4249-3BAE-4B34-A807-B4531A851D10}");
			}
			
			// Services are stopped first, processes are killed by executeScripts next, and only
			// then are services deleted and folders removed, so nothing still running holds the
			// files being deleted.
			if((cps_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))){
				stopService("Acrobat Connect Pro Presence Server");
				stopService("Adobe Connect Presence Server");
				stopService("ConnectPro");
				stopService("AMS");
				stopService("AMSAdmin");
				stopService("TelephonyService");
				stopService("CPTelephonyService");
			}							
			
			// The CQ author and publish services follow their own exist and upgrade flags,
			// independent of upgrade_required.
			if((cqauthor_exist.contains("false") && deploy.contains("true")) || (cqauthor_upgrade.contains("true") && deploy.contains("true"))){
				stopService("cqAuthor");
			}
			if((cqpublish_exist.contains("false") && deploy.contains("true")) || (cqpublish_upgrade.contains("true") && deploy.contains("true"))){
				stopService("cqPublish");
			}
			if(deploy.contains("true")){
				executeScripts();				
			}
			if((cps_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true"))){
				deleteService("Acrobat Connect Pro Presence Server");
				deleteService("Adobe Connect Presence Server");
				deleteService("ConnectPro");
				deleteService("CPTelephonyService");
				deleteService("TelephonyService");				
				deleteService("BreezeApp");				
				deleteService("AMS");
				deleteService("AMSAdmin");
			}
			if((cqauthor_exist.contains("false") && deploy.contains("true")) || (cqauthor_upgrade.contains("true") && deploy.contains("true"))){
				deleteService("cqAuthor");
			}
			if((cqpublish_exist.contains("false") && deploy.contains("true")) || (cqpublish_upgrade.contains("true") && deploy.contains("true"))){
				deleteService("cqPublish");
			}
			// Unlike the service steps, the CQ and FMG folders are removed whenever the component
			// did not exist before, even when DEPLOY is not true.
			if((cqauthor_exist.contains("false")) || (cqauthor_upgrade.contains("true") && deploy.contains("true")))
			{									
				deleteDirectory(connectHomePathWithoutVersion + "\\CQ\\CQ-Author");
			}
			if((cqpublish_exist.contains("false")) || (cqpublish_upgrade.contains("true") && deploy.contains("true")))
			{
				deleteDirectory(connectHomePathWithoutVersion + "\\CQ\\CQ-Publish"); 
			}
			if((fmg_exist.contains("false")) || (upgrade_required.contains("true") && deploy.contains("true")))
			{
				deleteService("FMG");			
				deleteDirectory(connectHomePathWithoutVersion+"\\Flash Media Gateway");
			} 
			// The newFMGVersion folder is removed when install_fmg is true, a version is named and
			// the folder exists; the two tests cover DEPLOY containing false or true, so a DEPLOY
			// value with neither leaves it in place.
			if (install_fmg.contains("true") && newFMGVersion != null && !newFMGVersion.isEmpty())
			{
				if(deploy.contains("false") && (new File(connectHomePathWithoutVersion + "\\Flash Media Gateway\\" + newFMGVersion)).exists()){
					deleteDirectory(connectHomePathWithoutVersion + "\\Flash Media Gateway\\" + newFMGVersion);
				}
				if(deploy.contains("true") && (new File(connectHomePathWithoutVersion + "\\Flash Media Gateway\\" + newFMGVersion)).exists()){
					deleteDirectory(connectHomePathWithoutVersion + "\\Flash Media Gateway\\" + newFMGVersion);
				}
			}
		
			if((cps_exist.contains("false") && deploy.contains("true")) || (upgrade_required.contains("true") && deploy.contains("true")))
			{
				// connectHomeEnvVariable was read at startup, so this removes the folder
				// CONNECT_HOME named when the uninstaller was launched.
				deleteDirectory(connectHomePathWithoutVersion + "\\tomcat");
				if(connectHomeEnvVariable!= null && connectHomeEnvVariable.length()>0)
					deleteDirectory(connectHomeEnvVariable);														
			}
			if(deploy.contains("true"))
			{
				// /f suppresses the confirmation prompt, which would otherwise block a silent run.
				Process p = Runtime.getRuntime().exec("reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Connect\" /f");
				String shortcutDestination = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";
				if((new File(shortcutDestination)).exists()){
					deleteDirectory(shortcutDestination);
				}
				shortcutDestination = System.getenv("APPDATA") + "\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Adobe Connect Server";
				if((new File(shortcutDestination)).exists()){
					deleteDirectory(shortcutDestination);
				}
			
				// Removing CONNECT_HOME from the machine environment key affects only new
				// processes; connectHomeEnvVariable keeps the value already read.
				if(connectHomeEnvVariable!= null && connectHomeEnvVariable.length()>0){
					try
					{
						p = Runtime.getRuntime().exec("reg delete \"HKLM\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\" /v CONNECT_HOME /f");
					}
					catch (Exception e)
					{
						logger.error("Threw exception : could not delet connect_home");
					}
				}
				
			}
			// The versioned install folder itself goes after the services and subfolders that
			// depend on it are gone.
			if((new File(user_magic_folder_5)).exists()){
				deleteDirectory(user_magic_folder_5);
			}
			
			// When not deploying, the tempdb folder under the base folder is also cleared.
			if(!deploy.contains("true"))
			{
				if ((new File(connectHomePathWithoutVersion + "\\tempdb")).isDirectory() ){
					deleteDirectory(connectHomePathWithoutVersion + "\\tempdb");
				}				
			}			
			logger.info("mainMethod method end");			
					
		}
		catch(Exception e)
		{
			logger.error("mainMethod method threw exception" + e.getMessage());
			e.printStackTrace();
		}finally
		{
			// A missing Uninstall_Dir makes new File(null) in copyLogFile throw
			// NullPointerException, which copyLogFile catches and logs.
			String uninstallerPath = uninstallerProperties.getProperty("Uninstall_Dir");
			copyLogFile(uninstallerPath);
			if(input != null)
			{
				try {
					 input.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Runs sc stop for the named service and blocks for up to 120 seconds through waitForProcess;
	 * an exec failure is logged and the uninstall continues. The name is quoted so names with
	 * spaces pass as one argument.
	 */
	private static void stopService(String serviceName) {
		logger.info("stopService method start-"+serviceName);
		try {
			Process p = null;
			 p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"sc stop \"" + serviceName + "\"");
		
			waitForProcess(p);
			logger.info("stopService method end-"+serviceName);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("stopService method threw exception" + e.getMessage());
		}
	}
	
	/**
	 * Force-kills process trees (/t /f), selected either by the service they host or by image
	 * name; none of the launched taskkill processes is waited on.
	 */
	private static void executeScripts() {
		logger.info("executeScripts method start-");
		try {
			Process p = null;
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /fi \"SERVICES eq Acrobat Connect Pro Presence Server\"\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im wrapper.exe\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq AMS\"\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im AMSMaster.exe\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq ConnectPro\"\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im ConnectProSvc.exe\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq AMSAdmin\"\"");
			Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im AMSAdmin.exe\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq TelephonyService\"\"");
			Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /im breeze.exe\"");
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"taskkill /t /f /fi \"SERVICES eq BreezeApp\"\"");
			logger.info("executeScripts method end-");
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("executeScripts method threw exception" + e.getMessage());
		}
	}
	
	/**
	 * Runs sc delete for the named service, waiting up to 120 seconds; the exit status of sc is
	 * not read, so a service that does not exist changes nothing here.
	 */
	private static void deleteService(String serviceName) {
		logger.info("deleteService method start-"+serviceName);
		try {
			Process p = null;
			p = Runtime.getRuntime().exec("cmd start cmd.exe /C \"sc delete \"" + serviceName + "\"");
			waitForProcess(p);
		} catch (IOException e) {
			logger.error("executeScripts method threw exception" + e.getMessage());
			e.printStackTrace();
		}
		logger.info("deleteService method end-"+serviceName);
	}
	
	// Waits up to 120 seconds for the process, then destroys it if still running
	private static void waitForProcess(Process p)
	{
		// Polling with a counter, instead of an unbounded waitFor, bounds the wait; the loop ends
		// early as soon as the process exits. An interrupt ends the wait without destroying the
		// process.
		int timeToWait = 120;
		try {
			while(p.isAlive() && timeToWait>0){
				timeToWait--;
				Thread.sleep(1000);
			}
			if(p != null && p.isAlive())
			{
				p.destroy();
			}
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the path through IOUtil.deleteFile only if it exists, so an absent folder is logged
	 * and skipped.
	 */
	private static void deleteDirectory(String pathToDelete)
	{
		logger.info("deleteDirectory method start-" + pathToDelete);
		if ((new File(pathToDelete)).exists()){
			IOUtil.deleteFile(new File(pathToDelete));
		}		
		logger.info("deleteDirectory method end-" + pathToDelete);
	}	
	
	/**
	 * Copies the log from the user's Desktop into the uninstall folder; when no log exists nothing
	 * is copied, and any failure is only logged so the finally block in main completes.
	 */
	private static void copyLogFile(String uninstallerPath)
	{
		try
		{
			File newLogFile = new File(System.getProperty("user.home")+"\\Desktop\\Adobe_Connect_InstallLog.log");
			File uninstall_dir = new File(uninstallerPath);
			if(newLogFile.exists())
			{
				logger.info("copy log file starts");
				IOUtil.copyFile(newLogFile, uninstall_dir);
				logger.info("copy log file starts");
			}
		}catch(Exception e)
		{
			logger.info("copy log file threw exception");
		}
	}
	private static Logger logger = Logger.getLogger(SilentUninstaller.class.getName());
	/**
	 * Filled once by main from the command line, with upper-cased keys.
	 */
	private static Map<String, String> argumentMap = new HashMap<String, String>();
}
