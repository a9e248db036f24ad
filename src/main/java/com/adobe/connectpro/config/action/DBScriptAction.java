package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.interfaces.IDBScriptAction;
import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.DBProcessing;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.RunConsoleProcessing;
import com.adobe.connectpro.config.processing.Value;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Exposes the database script run, the post-install config writes, and the license and admin load.
 * Every runDBScripts overload ends in runScripts.
 */
public class DBScriptAction implements IDBScriptAction {

	/**
	 * This API runs dbscript on localhost, port 1433
	 * 
	 * @param adminUser - DB user name
	 * @param adminPassword - DB user password
	 * @param dbName - name of DB
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @return isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runDBScripts(String adminUser, String adminPassword,
			String dbName, File pathToVersionTxt, File dbscriptsPath, String encrypted) throws ConfigException {
		// Defaults the host to localhost and the port to 1433.
		return runDBScripts(adminUser, adminPassword, dbName, pathToVersionTxt, dbscriptsPath, "localhost", 1433, encrypted);
	}
	
	/** This API runs dbscript on localhost at the given port
	 * 
	 * @param adminUser - DB user name
	 * @param adminPassword - DB user password
	 * @param dbName - name of DB
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @param adminPort port on which DB is running
	 * @return isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runDBScripts(String adminUser, String adminPassword,
			String dbName, File pathToVersionTxt, File dbscriptsPath, int adminPort, String encrypted) throws ConfigException {
		// Same as the overload above, with the port supplied by the caller.
		return runDBScripts(adminUser, adminPassword, dbName, pathToVersionTxt, dbscriptsPath, "localhost", adminPort, encrypted);
	}

	
	/** This API runs dbscript on the given host, port 1433
	 * 
	 * @param adminUser - DB user name
	 * @param adminPassword - DB user password
	 * @param dbName - name of DB
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @param dbhost host on which DB is running
	 * @return isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runDBScripts(String adminUser, String adminPassword,
			String dbName, File pathToVersionTxt, File dbscriptsPath, String dbhost, String encrypted) throws ConfigException {
		// Same as the overload above, with the host supplied by the caller and the port fixed at
		// 1433.
		return runDBScripts(adminUser, adminPassword, dbName, pathToVersionTxt, dbscriptsPath, dbhost, 1433, encrypted);
	}
	
	/** This API runs dbscript on the connection parameters read from custom.ini
	 * 
	 * @param customIniPath Absolute Path to custom.ini
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @param hosted If true, create hosted DB, otherwise standalone.
	 * 
	 * @return isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runDBScripts(File customIniPath, File pathToVersionTxt, File dbscriptsPath, boolean hosted, String encrypted) throws ConfigException {
		// Passing null credentials makes the overload below take DB_USER and DB_PASSWORD from
		// custom.ini.
		return runDBScripts(customIniPath, pathToVersionTxt, dbscriptsPath, hosted, null, null, encrypted);
	}
		
	/** This API runs dbscript on the connection parameters read from custom.ini
	 * 
	 * @param customIniPath Absolute Path to custom.ini
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @param hosted If true, create hosted DB, otherwise standalone.
	 * @param adminUser Database user name; if null, DB_USER from custom.ini is used
	 * @param adminPassword Database password; if null, DB_PASSWORD from custom.ini is used
	 * @return	isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runDBScripts(File customIniPath, File pathToVersionTxt, File dbscriptsPath, boolean hosted, String adminUser, String adminPassword, String encrypted) throws ConfigException {
		String dbName = null;
		String user = null;
		String password = null;
		// Stays 1433 unless custom.ini has DB_PORT.
		int port = 1433;
		String host=null;
	
		Properties newProps = new Properties();
		URL newUrl;
		try {
			newUrl = customIniPath.toURI().toURL();
			newProps.load(newUrl.openStream());
		} catch (Exception e) {
			// Load failures of any kind become ConfigException, with the ini's absolute path as
			// the message argument.
			throw new ConfigException(ErrorCodes.ERR_CANNOT_LOAD_CUSTOM_INI, e, new Object[]{customIniPath.getAbsolutePath()});
		}
		String val = ((String)newProps.get("DB_NAME"));
		if (val!=null) {
			dbName=val;
		}
		
		// A non-null argument wins over custom.ini, even if it is blank. runScripts later turns a
		// blank value into null.
		if (adminUser==null) {
			val = ((String)newProps.get("DB_USER"));
			if (val!=null) {
				user=val;				
			}
		} else {
			user=adminUser;
		}
		
		if (adminPassword==null) {
			val = ((String)newProps.get("DB_PASSWORD"));
			if (val!=null) {
				password=val;				
			}
		} else {
			password=adminPassword;
		}
		
	
		val = ((String)newProps.get("DB_PORT"));
		if (val!=null) {
			// A DB_PORT that is not a number throws NumberFormatException here. It is not wrapped
			// in ConfigException.
			port=Integer.parseInt(val);
		}
		
		// With no DB_HOST key, host stays null and is passed to runScripts as null.
		val = ((String)newProps.get("DB_HOST"));
		if (val!=null) {
			host=val;
		}
		return runScripts(dbscriptsPath,user,password,hosted,dbName, host,port,pathToVersionTxt,encrypted);
	}


	/**
	 * This API runs dbscript on the given connection parameters
	 * 
	 * @param adminUser - DB user name
	 * @param adminPassword - DB user password
	 * @param dbName - name of DB
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @param hostName host on which DB is running
	 * @param adminPort port on which DB is running
	 * @return isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runDBScripts(String adminUser, String adminPassword,
			String dbName, File pathToVersionTxt, File dbscriptsPath, String hostName, int adminPort, String encrypted) throws ConfigException {
		// Explicit connection parameters always create a hosted database.
		return runScripts(dbscriptsPath,adminUser,adminPassword,true,dbName,hostName,adminPort,pathToVersionTxt,encrypted);
	}

	
	/** This API runs dbscript on the given connection parameters
	 * 
	 * @param dbscriptsPath Absolute path to extracted dbscripts
	 * @param adminUser - DB user name
	 * @param adminPassword - DB user password
	 * @param hosted If true, create hosted DB, otherwise standalone.
	 * @param dbName - name of DB
	 * @param hostName host on which DB is running
	 * @param adminPort port on which DB is running
	 * @param pathToVersionTxt Absolute path to version.txt e.g. /install/user/dir/version.txt
	 * @return isNewDB	Returns true if db was just created.
	 */
	@Override
	public boolean runScripts(File dbscriptsPath, String adminUser, String adminPassword, boolean hosted, String dbName, String hostName, int adminPort, File pathToVersionTxt, String encrypted) throws ConfigException {
		InstallLogger.getInstance().log(getClass(),Level.INFO, "*******START DBScript Action********");
		boolean isNewDB = false;
		DBProcessing processing = new DBProcessing();
		// Blank or whitespace-only credentials become null, so the rest of the code treats them
		// the same as absent values.
		if ((adminUser!=null) && (0==adminUser.trim().length())) { adminUser=null;}
		if ((adminPassword!=null) && (0==adminPassword.trim().length())) { adminPassword=null;}
		// A failed decrypt is only logged. The run goes on with whatever adminPassword holds after
		// the failed call.
		try {
			adminPassword=PropertyConstants.decryptProperties(adminPassword);
		} catch (Exception e1) {
			InstallLogger.getInstance().log(getClass(),Level.SEVERE, e1);
		}
		try {
			isNewDB = processing.updateDatabase(dbscriptsPath, hosted, adminUser, adminPassword,  dbName, hostName, adminPort, pathToVersionTxt,encrypted);
		} catch (ConfigException e) {
			InstallLogger.getInstance().log(getClass(),Level.SEVERE, e);
			throw e;
		} catch (Exception e) {
			InstallLogger.getInstance().log(getClass(),Level.SEVERE, e);
			throw new ConfigException(ErrorCodes.ERR_RUNNING_DATEBASE_SCRIPTS, e);
		}
		InstallLogger.getInstance().log(getClass(),Level.INFO,"*******COMPLETED DBScript Action********");
		return isNewDB;
	}


	/** This API updates DB instance with installation config parameters.
	 * 
	 * @param dbhost DB host
	 * @param dbuser DB user
	 * @param dbpwd DB password
	 * @param dbname name of DB
	 * @param saveFolder where the properties are saved
	 */
	@Override
	public void runCommonDBInstanceUpdates(File saveFolder, File dbScriptPath, String dbhost, String dbuser, String dbpwd, String dbname, String encrypted) throws ConfigException {
		// Defaults the port to "1433", standalone mode, deleteScript true, and no admin port.
		runCommonDBInstanceUpdates(saveFolder, dbScriptPath, dbhost, "1433", dbname, dbuser, dbpwd, false, true, encrypted);
	}
	
	/** This API updates DB instance with installation config parameters.
	 * 
	 * @param dbhost DB host
	 * @param dbname name of DB
	 * @param dbuser DB user
	 * @param dbpwd DB password
	 * @param saveFolder where the properties are saved
	 */
	@Override
	public void runCommonDBInstanceUpdates(File saveFolder, File dbScriptPath, String dbhost, String dbport, String dbname, String dbuser, String dbpwd, boolean isHosted, boolean deleteScript, String encrypted) throws ConfigException {
		runCommonDBInstanceUpdates(saveFolder, dbScriptPath, dbhost, dbport, dbname, dbuser, dbpwd, isHosted, deleteScript, null, encrypted);
	}
	
	/** This API updates DB instance with installation config parameters read from propertyvalues.xml.
	 * 
	 * @param dbhost DB host
	 * @param dbname name of DB
	 * @param dbuser DB user
	 * @param dbpwd DB password
	 * @param saveFolder where the properties are saved
	 */
	@Override
	public void runCommonDBInstanceUpdates(File saveFolder, File dbScriptPath, String dbhost, String dbport, String dbname, String dbuser, String dbpwd, boolean isHosted, boolean deleteScript, String adminPort, String encrypted) throws ConfigException {
		// Opens the connection before reading propertyvalues.xml from saveFolder. The overload
		// called below opens it again with the same parameters.
		DBConnection.loadConnection( dbhost, dbport, dbname, dbuser, dbpwd, encrypted);
		
		PropertyHandler handler = new PropertyHandler();
		ValueHolder holder = handler.readValuesFromFile(new File(saveFolder,"propertyvalues.xml"));
		
		runCommonDBInstanceUpdates(holder, dbScriptPath, dbhost, dbport, dbname, dbuser, dbpwd, isHosted, deleteScript, adminPort, encrypted);

	}
	
	/** This API updates DB instance with installation config parameters.
	 * 
	 * @param holder values to write to the DB
	 * @param dbhost DB host
	 * @param dbname name of DB
	 * @param dbuser DB user
	 * @param dbpwd DB password
	 */
	@Override
	public void runCommonDBInstanceUpdates(ValueHolder holder, File dbScriptPath, String dbhost, String dbport, String dbname, String dbuser, String dbpwd, boolean isHosted, boolean deleteScript,String adminPort, String encrypted) throws ConfigException {
		InstallLogger.getInstance().log(getClass(), Level.INFO, "*******START Common DB Updater Action********");
		 // The connection stays open across both updatePPSConfig calls and is closed only at the
		 // end. An exception in between leaves it open.
		 DBConnection.loadConnection(dbhost, dbport, dbname, dbuser, dbpwd, encrypted);
			
		DBProcessing dbp = new DBProcessing();
			
			Map<String, String> map = new HashMap<String, String>();		
			
			
			
			// Only values in the "main" section with a non-null value are written. Section names
			// match case-insensitively.
			for ( Value v : holder.getValues() ) {
				if ("main".equalsIgnoreCase(v.getSection())) {
					if ( v.getValue()!=null ) {
						map.put(v.getCommonName(), v.getValue());
					}
				}
			}
			dbp.updatePPSConfig(map, "main");
			
			// A fresh map, so the "cps" update carries only ADMIN_HOST and ADMIN_PORT. In this
			// pass a null value is still put into the map.
			map = new HashMap<String, String>();
			for ( Value v : holder.getValues() ) {
				// Common names are matched case-insensitively, so each value keeps its original
				// key casing. Two entries that differ only in case would both be put.
				if (v.getCommonName().equalsIgnoreCase("ADMIN_HOST")||v.getCommonName().equalsIgnoreCase("ADMIN_PORT")) {	
				map.put(v.getCommonName(), v.getValue());
				}
			}
			
			dbp.updatePPSConfig(map, "cps");			
			
			DBConnection.closeConnection();
			InstallLogger.getInstance().log(getClass(), Level.INFO, "*******COMPLETED Common DB Updater Action********");
	}

	
	@Override
	public void runLoadLicenseAndAdmin(File installDir, File licensePath, String serialKey, String adminEmail, String adminPassword, String firstName, String lastName) throws ConfigException {
		// Defaults the locale to "en" and passwordExpires to false.
		runLoadLicenseAndAdmin(installDir, licensePath, serialKey, "en", adminEmail, adminPassword, firstName, lastName, false);
	}
	
	@Override
	public void runLoadLicenseAndAdmin(File installDir, File licensePath, String serialKey, String locale, String adminEmail, String adminPassword, String firstName, String lastName,boolean passwordExpires) throws ConfigException {
		// Delegates to RunConsoleProcessing, which does the load against installDir.
		RunConsoleProcessing run = new RunConsoleProcessing();
		run.runLoadLicenseAndAdmin(installDir, licensePath, serialKey, locale, adminEmail, adminPassword, firstName, lastName,passwordExpires);
	}
	
	/**
	 * Calls the license and admin load directly with fixed paths, serial and account values.
	 */
	public static void main(String[] args) throws Exception {
	
		RunConsoleProcessing run = new RunConsoleProcessing();
		run.runLoadLicenseAndAdmin(new File("C:\\Connect\\9.2.0"), new File("C:\\Documents and Settings\\someuser\\Desktop\\license9.txt"), "XXXXX-XXXXX-XXXXX-XXXXX", "en", "admin@mail.example", "changeme", "Test", "User", false);
	}
	
	@Override
	public void runHostedDBPostScripts(File dbscriptsPath, File installArchFile)throws ConfigException {
		// Delegates to DBProcessing.runHostedScript with the scripts folder and the install
		// archive.
		DBProcessing processing = new DBProcessing();
		processing.runHostedScript(dbscriptsPath, installArchFile);
	}
}
