/*
 * Installs or upgrades a local database server during setup, then adjusts its network registry
 * settings and a database compatibility level, and records each outcome as string values in a
 * shared PropertyValuesDataHandler. install() drives the flow: installMSDE() copies the setup bits
 * into USER_INSTALL_DIR\MSDE, a setup program runs with its merged output read to the end before
 * waitFor, and the exit code becomes EXECUTE_*, MSSQL_INSTALL_FAILED and MSSQL_Installed_SUCCESS
 * values that later steps test with contains(). A fresh install also sets ListenOnAllIPs to 0 and
 * enables whichever of the IP1 to IP10 entries holds the loopback address, and a successful
 * upgrade calls updateCompatibilityLevel(). Every method reads its inputs from the "common" and
 * "cps" sections of the one static handler, so those keys must be filled before any method here is
 * called. changeConfigurationINI() rewrites MSDE\configuration.ini, which installMSDE() puts in
 * place and install()'s finally block deletes.
 */
package com.adobe.connectpro.install.panels.ComponentInstallation;

import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;
import com.adobe.connectpro.install.panels.properties.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * Holds no instance state: every method works through the static handler below and through the
 * static DBConnection, so two instances see and change the same values.
 */
public class InstallMSSQL {

    private static final transient Logger logger = Logger.getLogger(InstallMSSQL.class.getName());

	  /**
	   * Static and shared by all instances: install() both reads its inputs from it and leaves its
	   * results in it, such as EXECUTE_EXITCODE, RESTART_NEEDED and MSSQL_Installed_SUCCESS, for
	   * other code that uses the same handler.
	   */
	  public static PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();
	 
    

    /**
     * Runs the whole install or upgrade and throws when MSSQL_Installed_SUCCESS does not end up
     * containing "true". Any exception is logged and rethrown with an "install method threw
     * Exception-" prefix, and the finally block still removes the copied MSDE folder, so a caller
     * sees either a normal return or that one wrapped exception.
     */
    public void install() throws Exception
    {

        logger.info("MSSQLInatallationAction method start");

        try{
             // Reused as the line buffer for all three output-reading loops below: setup, upgrade
             // and service stop.
             String cmdline = null;

            
                // Each step writes its text to log_message and then logs it back from the handler,
                // so log_message always holds the text of the latest step.
                propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Install MSDE Folder");
                logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
                // Chooses when the setup bits are needed: either a fresh install (install_mssql
                // selected and sqlServerExists contains "false") or an upgrade (server present,
                // SQLSERVER2008_EXISTS contains "false"). The finally block tests the same
                // condition, so the MSDE folder is deleted only in the cases where it was copied.
                // Example: sqlServerExists "true" and SQLSERVER2008_EXISTS "true" copies nothing,
                // and the branch at 164 reports the server as installed.
                if((propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("false")) || (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2008_EXISTS", false).contains("false")))
                {
                    
                    // Has to run before the setup or upgrade command, because both start
                    // MSDE\SQLEXPR_x86_ENU.exe from USER_INSTALL_DIR, and the install command also
                    // reads MSDE\configuration.ini from there.
                    installMSDE();
                   
                }


            propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Create logs folder");
            logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
            // Goes through cmd.exe because mkdir is a shell command there. The returned Process is
            // discarded, so this step neither waits for mkdir nor checks whether it worked.
            Runtime.getRuntime().exec(new String[]{"cmd.exe","/c","mkdir \"" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\logs\""});


            propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Populate setup.ini (INSTALLSQLDIR=" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "mssql_path", false));
            logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
            
            

           // Only logs the flag; the branches below read it again themselves.
           logger.info("SQLSERVER2008_EXISTS-"+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2008_EXISTS", false));



            // The fresh-install branch. Its else side covers two cases, an existing 2008 server
            // and an upgrade, and neither runs when install_mssql is not selected and no server
            // exists; MSSQL_Installed_SUCCESS then keeps its earlier value for the check at 494.
            if(propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("false"))
            {
                logger.info("MSSQL: Execute  ");
                logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
                logger.info("MSDE-SQLEXPR_x86_ENU.exe  /q /hideconsole=true CONFIGURATIONFILE=");
                logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));

                // Text for the log only. The command that actually runs is built at 91.
                propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Execute  " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\SQLEXPR_x86_ENU.exe  /q /hideconsole=true //CONFIGURATIONFILE=\\" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\configuration.ini\"");
                logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

                String userInstallDir =  propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false);
                String mssqlPath = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "mssql_path", false);

                // Trimmed so that stray spaces around the configured path do not end up inside the
                // quoted directory switches.
                mssqlPath = mssqlPath.trim();
                
                // Data and log files share one folder under the instance directory. Example:
                // mssql_path " C:\DB " gives C:\DB\MSSQL10_50.MSSQLSERVER\MSSQL\Data, and Backup
                // alongside it.
                String mssqlDataPath = mssqlPath + "\\MSSQL10_50.MSSQLSERVER\\MSSQL\\Data";
                String mssqlBackupPath = mssqlPath + "\\MSSQL10_50.MSSQLSERVER\\MSSQL\\Backup";

                // Every directory is wrapped in double quotes because the command is split on
                // whitespace below. Paths containing spaces depend on the setup program rejoining
                // the quoted pieces.
                String directoriesInMSSQLCommand = "/INSTALLSHAREDDIR=\"" + mssqlPath + "\" /INSTALLSQLDATADIR=\"" + mssqlPath + "\" /SQLUSERDBLOGDIR=\"" + mssqlDataPath + "\" /SQLUSERDBDIR=\"" + mssqlDataPath
                                                   + "\" /SQLBACKUPDIR=\"" + mssqlBackupPath + "\" /INSTANCEDIR=\"" + mssqlPath + "\"";

                // The sa password comes from cps DB_PASSWORD passed through decryptProperties and
                // goes onto the command line in quotes. The switches not given here, such as
                // action and features, are left to configuration.ini. The executable path is
                // quoted, so with the split below the first token keeps those quote marks.
                String installSQLCommand = "\"" + userInstallDir + "\\MSDE\\SQLEXPR_x86_ENU.exe\" /q " + directoriesInMSSQLCommand + " /SAPWD=\"" + PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PASSWORD", false)) + "\" /hideconsole=true" +  " /CONFIGURATIONFILE=\"" +   userInstallDir + "\\MSDE\\configuration.ini\"";

                // No shell is involved: ProcessBuilder starts the first token directly and passes
                // the rest as arguments. With redirectErrorStream(true), stderr joins stdout, so
                // one reader drains both.
                Process executeMSSQlCommand1 = new ProcessBuilder(installSQLCommand.split("[ \t\n\r\f]+")).redirectErrorStream(true).start();

                // Setup's output, with its errors merged in, is read while it runs, so that neither
                // pipe fills and blocks it. Each line overwrites the same three keys, so only the
                // last line survives, and the branch below then overwrites those keys again.
                BufferedReader br = new BufferedReader(new InputStreamReader(executeMSSQlCommand1.getInputStream()));
                while ( (cmdline = br.readLine()) != null)
                {

                    logger.info("cccccccccccccc" + cmdline);

                   propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", cmdline);
                   propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", cmdline);
                   propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE", cmdline);


                }

               // waitFor blocks until setup ends and returns its exit code; exitValue() then
               // returns the same number, and the two log lines show it twice.
               int returnedValue = executeMSSQlCommand1.waitFor();
               int exitCode=executeMSSQlCommand1.exitValue();
               logger.info("Process exitValue: " + exitCode);
               logger.info("Process returnedValue: " + returnedValue);

                // Logged form of the command, with the password masked
                logger.info("eeee111\"\"" + userInstallDir + "\\MSDE\\SQLEXPR_x86_ENU.exe\" /q " + directoriesInMSSQLCommand + " /SAPWD=\"*******************\" /CONFIGURATIONFILE=\"" +   userInstallDir + "\\MSDE\\configuration.ini\"");

                // Logs the description of the process's input stream object, not anything setup
                // printed.
                logger.info("executeMSSQlCommand1.5-" + executeMSSQlCommand1.getOutputStream().toString());

               // Exit 0 marks the install as done. The branch at 131 handles one specific negative
               // code, and every other code goes to the else branch, where 1641 and 3010 are
               // handed on as successes.
               if(returnedValue == 0) {
                    logger.info("Successfully installed mssql");


                   propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", "SUCCESS");
                   propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", "SUCCESS");
                   propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE", "SUCCESS with 0 return. Could be 1641 or 3010");
                   // Set to "1" even on success. The block at 261 only reacts to "0", so this
                   // leaves MSSQL_Installed_SUCCESS at the "true" written next.
                   propertyValuesDataHandler.setValue("common","MSSQL_INSTALL_FAILED", "1");
                   propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "true");

                } else if (returnedValue == -2067919934) {

                    logger.info(" mssql not installed, because system  restart is required");

                    propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", "FAILURE");
                    propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", "FAILURE");
                    propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE", "-2067919934");
                    propertyValuesDataHandler.setValue("common","MSSQL_INSTALL_FAILED", "1");

                    propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "false");

                 }
                else {

                     logger.info("MSSQL Not installed successfully");


                    propertyValuesDataHandler.setValue("common","EXECUTE_STDOUT", "SUCCESS");
                    propertyValuesDataHandler.setValue("common","EXECUTE_STDERR", "SUCCESS");
                    // The exit code is appended straight after "exit value". Example: exit 3010
                    // gives "SUCCESS without 0 return. exit value3010", which the substring test
                    // at 256 then matches, so RESTART_NEEDED is set.
                    propertyValuesDataHandler.setValue("common","EXECUTE_EXITCODE", "SUCCESS without 0 return. exit value" +executeMSSQlCommand1.exitValue());
                    // "0" here routes to the block after the branches. That block flips
                    // MSSQL_Installed_SUCCESS to true and stores the exit-code text, so only the
                    // installer's success-with-restart exits 1641 and 3010 let the install
                    // continue; any other exit keeps "1" and the failure.
                    propertyValuesDataHandler.setValue("common","MSSQL_INSTALL_FAILED", returnedValue == 1641 || returnedValue == 3010 ? "0" : "1");

                    propertyValuesDataHandler.setValue("common","MSSQL_Installed_SUCCESS", "false");

                 }


            } else {

                // Two independent ifs follow rather than an if/else. This one accepts an existing
                // 2008-or-later server without running anything, and the one at 180 handles the
                // upgrade; at most one of them matches for a given pair of flags.
                if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2008_EXISTS", false).contains("true")) {
                    

                    logger.info("MSSQL with version > 2008 already exists");




                    propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT", "SUCCESS");
                    propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR", "SUCCESS");
                    propertyValuesDataHandler.setValue("common", "EXECUTE_EXITCODE", "SUCCESS with 0 return. Could be 1641 or 3010");
                    // Counted as installed, with the same values as a setup that exited 0, so
                    // install() goes on to the service restart.
                    propertyValuesDataHandler.setValue("common", "MSSQL_INSTALL_FAILED", "1");
                    propertyValuesDataHandler.setValue("common", "MSSQL_Installed_SUCCESS", "true");

                }

                 // The upgrade path, reached when a server exists but SQLSERVER2008_EXISTS
                 // contains "false"; installMSDE() has already run through the same condition at
                 // 45.
                 if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2008_EXISTS", false).contains("false")) {

                    propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Execute  " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\SQLEXPR_x86_ENU.exe  /q /hideconsole=true /ACTION= upgrade /INSTANCENAME= MSSQLSERVER //CONFIGURATIONFILE=\\" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\configuration.ini\"");
                    logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

                    String userInstallDir =  propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false);
                    // Unlike the install command, this one passes no directories, no password and
                    // no configuration file. Action, instance name and the license switch are all
                    // given inline, and each value is quoted so that the whitespace split keeps
                    // them as single tokens.
                    String upgradeCommand = "\"" + userInstallDir +"\\MSDE\\SQLEXPR_x86_ENU.exe\" /q /hideconsole=true" + " /ACTION=\"Upgrade\" /INSTANCENAME=\"MSSQLSERVER\" /QUIET=\"True\" /ENU=\"true\" /IAcceptSQLServerLicenseTerms=\"True\" /INSTANCEID=\"MSSQLSERVER\"";
                    logger.info("upgradeCommand" + upgradeCommand);



                    // Same launch as at 93: tokens split on whitespace, no shell, stderr merged
                    // into stdout.
                    Process executeMSSQlCommand2 = new ProcessBuilder(upgradeCommand.split("[ \t\n\r\f]+")).redirectErrorStream(true).start();

                    // As in the install branch, the merged output is read before waiting on the
                    // upgrade to exit.
                    BufferedReader br = new BufferedReader(new InputStreamReader(executeMSSQlCommand2.getInputStream()));
                    while ( (cmdline = br.readLine()) != null)
                    {
                        logger.info("abcd" + cmdline);

                        propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT", cmdline);
                        propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR", cmdline);
                        propertyValuesDataHandler.setValue("common", "EXECUTE_EXITCODE", cmdline);

                    }

                    // Waits only after the reader above reaches end of stream, so by this point
                    // the upgrade has closed its output.
                    int returnedValue = executeMSSQlCommand2.waitFor();
                    logger.info("Process exitValue: " + returnedValue);



                    logger.info("eee222" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\SQLEXPR_x86_ENU.exe /q /hidenconsole=true /ACTION= upgrade /INSTANCENAME= MSSQLSERVER //CONFIGURATIONFILE=\\" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\configuration.ini\"");
                    // These log lines print the Process and its stream objects; of them, only
                    // exitValue() gives a number, the same one as returnedValue.
                    logger.info("executeMSSQlCommand2" + executeMSSQlCommand2);

                    logger.info("executeMSSQlCommand2" + executeMSSQlCommand2.getInputStream());
                    logger.info("executeMSSQlCommand2" + executeMSSQlCommand2.exitValue());
                    logger.info("executeMSSQlCommand2" + executeMSSQlCommand2.getErrorStream());
                    logger.info("executeMSSQlCommand2" + executeMSSQlCommand2.getOutputStream());

                    // On success the existing database is moved to compatibility level 100.
                    // updateCompatibilityLevel() logs its own failures instead of throwing them,
                    // so a failed ALTER does not turn a successful upgrade into a failed install.
                    if(returnedValue == 0) {
                        logger.info("Successfully upgraded mssql");



                        propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT", "SUCCESS");
                        propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR", "SUCCESS");
                        propertyValuesDataHandler.setValue("common", "EXECUTE_EXITCODE", "SUCCESS with 0 return. Could be 1641 or 3010");
                        propertyValuesDataHandler.setValue("common", "MSSQL_INSTALL_FAILED", "1");

                        propertyValuesDataHandler.setValue("common", "MSSQL_Installed_SUCCESS", "true");
                       
                        updateCompatibilityLevel();
                        
                    } else {

                        logger.info("MSSQL Not upgraded successfully");

                      
                        propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT", "SUCCESS");
                        propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR", "SUCCESS");
                        // Here the text has "exit value-" before the number, for example "...exit
                        // value-3010", which still contains "3010" for the test at 256.
                        propertyValuesDataHandler.setValue("common", "EXECUTE_EXITCODE", "SUCCESS without 0 return.exit value-" + executeMSSQlCommand2.exitValue());
                        // As in the install branch, "0" hands off to the block after the branches,
                        // which treats this outcome as installed; only 1641 and 3010 get it.
                        propertyValuesDataHandler.setValue("common", "MSSQL_INSTALL_FAILED", returnedValue == 1641 || returnedValue == 3010 ? "0" : "1");

                        propertyValuesDataHandler.setValue("common", "MSSQL_Installed_SUCCESS", "false");
                       
                    }

                    // Logs whichever EXECUTE_EXITCODE text the branch above left.
                    propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Exit Code = " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false));
                    logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));


                }
            }
            
            // Matches by substring on whatever text EXECUTE_EXITCODE holds at this point, so a
            // code in the middle of a longer message, such as "exit value1641", sets both restart
            // flags.
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false).contains("1641") || propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false).contains("3010"))
            {
                propertyValuesDataHandler.setValue("common", "RESTART_NEEDED", "YES_RECOMMENDED");
                propertyValuesDataHandler.setValue("common", "MSSQL_RESTART_NEEDED", "true");
            }
            // A branch that stored "0" is promoted to installed here. The flag is then overwritten
            // with the exit-code text, so later readers of MSSQL_INSTALL_FAILED see which code was
            // accepted rather than "0".
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "MSSQL_INSTALL_FAILED", false).contains("0")) {

                propertyValuesDataHandler.setValue("common", "MSSQL_Installed_SUCCESS", "true");
                propertyValuesDataHandler.setValue("common", "MSSQL_INSTALL_FAILED", propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false));
                
            }
            // Network settings are changed only after a fresh install; the upgrade and
            // existing-server paths leave the registry alone.
            if(propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("false")) {

            propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Set HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp ListenOnAllIPs to 00000000");
            logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

            // WinRegistry writes ListenOnAllIPs as a REG_DWORD with the value 0 under the default
            // instance's Tcp key.
            WinRegistry.setRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp", "ListenOnAllIPs", "REG_DWORD", "00000000");
            

            // Search IP1..IP10 for the entry bound to 127.0.0.1
            propertyValuesDataHandler.setValue("common", "found", "false");
            // The search starts at IP1. "No_value" is a placeholder that cannot contain the
            // loopback text, so the first test cannot match before a registry value has been read.
            propertyValuesDataHandler.setValue("common", "ip", "1");

            propertyValuesDataHandler.setValue("common", "ipaddress_value", "No_value");

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                // The key is read once to test for null and a second time to store it. When IPn
                // has no IpAddress, ipaddress_value keeps the previous entry's value, and since
                // that value has already failed the loopback test, a missing entry cannot cause a
                // false match.
                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null){


                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {
                propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                // From here on the steps repeat the same pattern with the next index, each one
                // guarded by found.
                propertyValuesDataHandler.setValue("common", "ip", "2");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {
                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                 propertyValuesDataHandler.setValue("common", "ip", "3");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");

                logger.info("reg1="+reg1);
                if(reg1!= null) {


                    propertyValuesDataHandler.setValue("common", "ipaddress_value",  WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                propertyValuesDataHandler.setValue("common", "ip", "4");

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {


                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                 propertyValuesDataHandler.setValue("common", "ip", "5");

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {


                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                 propertyValuesDataHandler.setValue("common", "ip", "6");

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {


                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                 propertyValuesDataHandler.setValue("common", "ip", "7");


            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {


                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                 propertyValuesDataHandler.setValue("common", "ip", "8");

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {

                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                 propertyValuesDataHandler.setValue("common", "ip", "9");


            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {

                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            // The body of this if is the setValue after the blank lines, so ip becomes "10" only
            // while nothing has matched yet.
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false"))
                
             propertyValuesDataHandler.setValue("common", "ip", "10");

            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false")) {

                String reg1 = WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress");
                logger.info("reg1="+reg1);
                if(reg1!= null) {

                    propertyValuesDataHandler.setValue("common", "ipaddress_value", WinRegistry.readRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false),"IpAddress"));
                }
            }

            // The last step. If none of IP1 to IP10 contains the loopback address, found stays
            // "false", ip stays "10" and no Enabled value is written.
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false).contains("false") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {


                 propertyValuesDataHandler.setValue("common", "found", "true");
            }

            // Reports the index where the search stopped together with the found flag.
            logger.info("MSSQL: " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false) + " found = "+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false));
            propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false) + " found = "+ propertyValuesDataHandler.getValueForSectionAndCommonName("common", "found", false));
            logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));

            // Testing ipaddress_value here has the same effect as testing found, because found is
            // set only when this value contains the loopback text, and no further reads happen
            // after that.
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {
                propertyValuesDataHandler.setValue("common", "log_message", "MSSQL: Set HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP " + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false) + " Enabled to 00000001");
                logger.info(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "log_message", false));
            }

            // Sets Enabled to 1 on the IPn entry whose index the search stopped on, so that
            // address is the one switched on.
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ipaddress_value", false).contains("127.0.0.1")) {

                WinRegistry.setRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Microsoft SQL Server\\MSSQL10_50.MSSQLSERVER\\MSSQLServer\\SuperSocketNetLib\\Tcp\\IP" + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "ip", false), "Enabled", "REG_DWORD", "00000001");
            }

      }
            // Every path that leaves the flag without "true" ends here: the failure branches, the
            // restart-required code, or a run where none of the branches set it. The exception
            // goes to the catch block below, which rewraps it.
            if(!propertyValuesDataHandler.getValueForSectionAndCommonName("common", "MSSQL_Installed_SUCCESS", false).contains("true"))

            {
                logger.error("MSSQL not installed successfully");
                throw new Exception("MSSQL not installed successfully");
            }

            // Restart the MSSQLSERVER service
            Process stopMSSQLService = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", "sc stop MSSQLSERVER"});


            // The stop command's output is read to the end before the pause. The values it writes
            // to EXECUTE_* replace the install results stored earlier.
            BufferedReader readOutput = new BufferedReader(new InputStreamReader(stopMSSQLService.getInputStream()));
            while ((cmdline = readOutput.readLine()) != null) {
                propertyValuesDataHandler.setValue("common", "EXECUTE_STDOUT", cmdline);
                propertyValuesDataHandler.setValue("common", "EXECUTE_STDERR", cmdline);
                propertyValuesDataHandler.setValue("common", "EXECUTE_EXITCODE", cmdline);
            }
            // sc stop can return while the service is still stopping, so the 5000 ms pause gives
            // it time before start is issued.
            Thread.sleep(5000);

            // The start command is not waited on and its output is not read, so install() can
            // return before the service is running.
            Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", "sc start MSSQLSERVER"});

        }
       catch (Exception e) {

            // The log line adds the last EXECUTE_EXITCODE text when the handler has one. Only the
            // message is carried into the new exception, so the original exception is not attached
            // to it as a cause.
            if(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false) != null )
             logger.error("install method threw Exception-"+e.getMessage() + propertyValuesDataHandler.getValueForSectionAndCommonName("common", "EXECUTE_EXITCODE", false));
           else 
             logger.error("install method threw Exception-"+e.getMessage());

            throw new Exception("install method threw Exception-"+e.getMessage());
        }finally {

                // Runs after success and failure alike. It removes MSDE, which holds the setup
                // executable and configuration.ini, only in the cases where 45 copied it there.
                if((propertyValuesDataHandler.checkComponents("install_mssql") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("false")) || (propertyValuesDataHandler.getValueForSectionAndCommonName("common", "sqlServerExists", false).contains("true") && propertyValuesDataHandler.getValueForSectionAndCommonName("common", "SQLSERVER2008_EXISTS", false).contains("false")))
                {

                    File msdeFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE");
                    if(msdeFolder.exists())
                        IOUtil.deleteFile(new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE"));
                }


            
        }

        // Reached only when install() did not throw, since the catch block always rethrows.
        logger.info("install method end");
    }



    /**
     * Stages the setup bits from USER_INSTALL_DIR\tempBits\MSSQL\dist\MSDE into
     * USER_INSTALL_DIR\MSDE. The first copy takes the whole folder; the next two lift
     * configuration.ini and SQLEXPR_x86_ENU.exe from its 2008ExpressEdition\32bit subfolder to the
     * top of MSDE, where install() expects them. Any failure is logged and rethrown with an
     * "installMSDE method threw exception" prefix.
     */
    public void installMSDE() throws Exception {

        try {
        // Logs the size of the common section and USER_INSTALL_DIR, which every path in this
        // method is built from.
        logger.info("installMSDE method starts+propertyValuesDataHandler.getSizeOfCommonSectionMap()+"+propertyValuesDataHandler.getSizeOfCommonSectionMap()+propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false));
        File srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "MSSQL" + "\\dist\\MSDE");
        File destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\MSDE");

        CopyFiles copyFiles = new CopyFiles();

        logger.info("Copy of entire MSDE directory to User Installation Directory starts");
        // Copies the whole tree, subfolders included, so the 32bit files read below already sit
        // under MSDE after this call.
        copyFiles.copy(srcFolder,destFolder);
        logger.info("Copy of entire MSDE directory to User Installation Directory ends");


      // The sources of these two copies come from the staging area under tempBits, not from the
      // MSDE copy just made.
      srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "MSSQL" + "\\dist\\MSDE\\2008ExpressEdition\\32bit\\configuration.ini");
      destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\MSDE\\configuration.ini");

      copyFiles = new CopyFiles();

      logger.info("Copy of configuration.ini starts");
      copyFiles.copy(srcFolder,destFolder);
      logger.info("Copy of configuration.ini ends");

      srcFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\tempBits\\" + "MSSQL" + "\\dist\\MSDE\\2008ExpressEdition\\32bit\\SQLEXPR_x86_ENU.exe");
      destFolder = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false)+ "\\MSDE\\SQLEXPR_x86_ENU.exe");

      copyFiles = new CopyFiles();

      logger.info("Copy of SQLEXPR_x86_ENU.exe starts");
      copyFiles.copy(srcFolder,destFolder);
      logger.info("Copy of SQLEXPR_x86_ENU.exe ends");

      logger.info("installMSDE method ends");
    }catch(Exception e){
        // Only the message is kept in the rethrown exception.
        logger.error("installMSDE method threw exception"+e.getMessage());
        throw new Exception("installMSDE method threw exception"+e.getMessage());
    }

    }



    /**
     * Rewrites configuration.ini with SAPWD replaced by the decrypted cps DB_PASSWORD wrapped in
     * double quotes. The other lines are written back as they were, in their order, so comments,
     * sections and paths are kept. Errors are logged, not thrown, except an IOException from close.
     */
    public void changeConfigurationINI()throws IOException{

        logger.info("changeConfigurationINI method start");
        //Configuration file of SQL parameters



        Properties properties = new Properties();

        // Declared outside the try so that both the catch and the finally blocks can close it.
        PrintWriter writer = null;

        FileWriter fw = null;


        try{



            // f and filename name the same file; f is used for reading and filename for the
            // delete, recreate and write.
            File f = new File(propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\configuration.ini");

            String filename  = propertyValuesDataHandler.getValueForSectionAndCommonName("common", "USER_INSTALL_DIR", false) + "\\MSDE\\configuration.ini";
            // load config ini for sql
            properties.load(new FileInputStream(f));

            // Properties.load parses the file as key=value pairs. Here it only holds the new
            // SAPWD; the lines written back come from the raw read below.
            logger.info("config ini for sql loaded");


            //Delete and add new Entry in config ini for sql

            properties.remove("SAPWD");
            // As in install(), this value is passed through decryptProperties, so the file gets
            // the password itself, not the stored form of DB_PASSWORD.
            properties.put("SAPWD","\""+PropertyConstants.decryptProperties(propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "DB_PASSWORD", false))+"\"");

            // keep the original lines, so that sections, comments and paths are written back
            java.util.List<String> lines = new java.util.ArrayList<String>();
            // The lines are read a second time, as plain text, because Properties would drop
            // section headers and comments and treat backslashes in paths as escapes. The reader
            // is closed before the file is deleted.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            reader.close();


            File file = new File(filename);

            // The old file is removed and an empty one created. FileWriter then opens it for
            // writing from the start, so nothing of the old contents remains beyond the lines held
            // in memory.
            file.delete();

            logger.info("config ini for sql deleted");


             // create file again
            File newFile = new File(filename);

            newFile.createNewFile();

            logger.info("config ini for sql created again, with changes");
            // edit created file


            fw = new FileWriter(filename);

            writer = new PrintWriter(fw);

            // Writes nothing; the file receives content only from the loop below.
            writer.print( "");

            // only the SAPWD line is replaced; it is added at the end when the original had none
            boolean passwordWritten = false;
            for (String line : lines) {
                // Matches after trimming, ignoring case, with optional spaces before '='. Example:
                // "  sapwd = old" is replaced by SAPWD="pw", while "SAPWDX=1" is kept because X is
                // not '='. Every matching line is replaced, so a duplicate SAPWD line gets the new
                // value too.
                if (line.trim().matches("(?i)SAPWD\\s*=.*")) {
                    writer.println("SAPWD="+properties.getProperty("SAPWD"));
                    passwordWritten = true;
                } else {
                    writer.println(line);
                }
            }
            // The missing key is appended after the last line, so it ends up in whichever section
            // the file ends with.
            if (!passwordWritten) {
                writer.println("SAPWD="+properties.getProperty("SAPWD"));
            }
            // Pushes the buffered text into the file before the finally block closes the writers.
            writer.flush();

        }catch(Exception e){

            // The finally block closes the same writers again; PrintWriter and FileWriter both
            // ignore a second close.
            if(writer != null)
                writer.close();

             if(fw != null)
                fw.close();

            // Failures are only logged, and the method returns normally, so a caller cannot tell
            // that the file was not rewritten.
            logger.error("changeConfigurationINI threw exception"+e.getMessage());
         }


        finally{
            if(writer != null)
                writer.close();

            if(fw != null)
                fw.close();
        }

        logger.info("changeConfigurationINI ethod end");
    }

    /**
     * Sets the compatibility level of the database named by cps db_name to 100, connecting with
     * the cps db_host, db_port, db_user, decrypted db_password and DB_ENCRYPTION_METHOD values.
     * The settings are read outside the try block, so only the database work has its errors logged
     * rather than thrown. Only the statement is closed at the end; the new connection stays held
     * by DBConnection.
     */
    public void updateCompatibilityLevel() throws Exception {

       logger.info("updateCompatibilityLevel method start");
       PreparedStatement pstmt = null;
       String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
       String dbHost =propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
       String dbPort =  propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
       String dbUser = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
       String dbPassword = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false);
                dbPassword = PropertyConstants.decryptProperties(dbPassword);
       String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName ("cps", "DB_ENCRYPTION_METHOD", false);

       try {
           // Drops whatever connection DBConnection held, so that the next call opens one with
           // these settings. A failure here is logged and ignored, so a missing earlier connection
           // does not stop the update.
           DBConnection.closeConnection();
       } catch (Exception e) {
           logger.error("connection cannot be closed"+e.getMessage());
       }
       try {
           DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
           Connection conn = DBConnection.getConnection();

           // The database name is an identifier, so it is bracket-quoted rather than bound
           String updateCompatibilityCommand = "ALTER DATABASE ["+dbName.replace("]", "]]")+"] SET COMPATIBILITY_LEVEL = 100";
           // The exact statement is logged before it is prepared. Example: db_name "a]b" gives
           // ALTER DATABASE [a]]b] SET COMPATIBILITY_LEVEL = 100.
           InstallLogger.getInstance().log(this.getClass(), Level.INFO, updateCompatibilityCommand);
           pstmt = conn.prepareStatement(updateCompatibilityCommand);
           // ALTER DATABASE returns no rows, so executeUpdate is used and its count ignored.
           pstmt.executeUpdate();
        }catch(Exception ex){
            // Logged twice, once with the exception object to InstallLogger and once with its
            // message to log4j, and then swallowed.
            InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
            logger.error("updateCompatibilityLevel threw exception--"+ex.getMessage());
        }finally {

        if (pstmt != null) {
           try {
               pstmt.close();
           } catch (Exception e) {
               logger.error("updateCompatibilityLevel threw exception---"+e.getMessage());
           }
        }
        }
       logger.info("updateCompatibilityLevel method end ");

   }

   /**
    * Returns the compatibility level of the database named by cps db_name, reading it with the
    * same connection setup as updateCompatibilityLevel(). value starts at 100, so a failed query
    * or a missing row returns 100 as well.
    */
   private int checkCompatibilityLevel() throws Exception {

       logger.info("checkCompatibilityLevel method start");
       PreparedStatement pstmt = null;
       int value = 100;
       String dbName = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_name", false);
       String dbHost =propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_host", false);
       String dbPort =  propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_port", false);
       String dbUser = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_user", false);
       String dbPassword = propertyValuesDataHandler.getValueForSectionAndCommonName("cps", "db_password", false);
                dbPassword = PropertyConstants.decryptProperties(dbPassword);
       String encryptionMethod = propertyValuesDataHandler.getValueForSectionAndCommonName ("cps", "DB_ENCRYPTION_METHOD", false);

       try {
           DBConnection.closeConnection();
       } catch (Exception e) {
           logger.error("connection cannot be closed"+e.getMessage());
       }
       try {
           DBConnection.loadConnection(dbHost, dbPort, dbName, dbUser, dbPassword, encryptionMethod);
           Connection conn = DBConnection.getConnection();


           String checkCompatibilityCommand = "SELECT compatibility_level  FROM sys.databases WHERE name = ?";
           ResultSet rs  = null;
           InstallLogger.getInstance().log(this.getClass(), Level.INFO, checkCompatibilityCommand);
           pstmt = conn.prepareStatement(checkCompatibilityCommand);
           // The name is bound as a parameter here, because in a WHERE clause it is a value and
           // not an identifier.
           pstmt.setString(1, dbName);
           // execute() returns true when the statement produced a result set, which this SELECT
           // does when it runs.
           if(pstmt.execute())
           {
               rs = pstmt.getResultSet();
               // Only the first row is read; sys.databases holds one row per database name.
               if(rs.next())
               {
                   String compatibility_level = rs.getString("compatibility_level");
                   logger.info("#### SQL SERVER compatibility_level " + compatibility_level + " detected.");
                   // Example: a stored level of 90 returns 90. A value that is not a number makes
                   // parseInt throw, which the catch below turns into the default 100.
                   value = Integer.parseInt(compatibility_level);
               }
           }

       }catch(Exception ex){
           InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
           logger.error("checkCompatibilityCommand threw exception--"+ex.getMessage());
       }finally {

           if (pstmt != null) {
               try {
                   pstmt.close();
               } catch (Exception e) {
                   logger.error("checkCompatibilityCommand threw exception---"+e.getMessage());
               }
           }
       }
       logger.info("checkCompatibilityCommand method end ");
       return value;
   }

    /**
     * Raises the level only when it is below 100. Example: 90 leads to the ALTER, while 100 or 110
     * leaves the database as it is. Because checkCompatibilityLevel() returns 100 on any error, a
     * failed check never triggers the update, and errors from the update are logged rather than
     * thrown.
     */
    public void updateDBCompatibilityLevelInUpgrade() throws Exception {
        logger.info("updateDBCompatibilityLevelInUpgrade method starts");

        try {
            int compatibility_level = checkCompatibilityLevel();
            if (compatibility_level < 100) {
                updateCompatibilityLevel();
            }
        }catch(Exception e){
            logger.error("updateDBCompatibilityLevelInUpgrade threw exception---"+e.getMessage());
        }
    }
}
