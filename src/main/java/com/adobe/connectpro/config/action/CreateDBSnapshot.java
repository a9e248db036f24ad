/*
 * Command-line tool that reads a properties file named by the first argument, checks that the
 * needed keys are present, then runs the database scripts through the IDBScriptAction from
 * ConfigActionFactory. Unless SKIP_LICENSE_AND_ACCOUNT is true, it then also loads the license and
 * creates the admin account. A missing argument, a missing file, an unreadable file or any missing
 * key ends the process with status 1 before any database work starts.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.interfaces.IDBScriptAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class CreateDBSnapshot {

	public static void main(String[] args) {
		File path = null;
		if (args.length==0) {
			System.err.println("Path to property file required");
			System.exit(1);
		} else {
			String pathStr = args[0];
			path=new File(pathStr);
			if (!path.exists()) {
				System.err.println("property file does not exist: " + pathStr);
				System.exit(1);
			}
		}
		Properties prop = new Properties();
		FileInputStream fis = null;
		String dbScript = null;
		String version = null;
		String license = null;
		String serial = null;
		String install = null;
		String dbuser = null;
		String dbpswd = null;
		String dbname = null;
		String dbhost = null;
		String adminEmail= null;
		String adminPassword= null;
		String adminFirst= null;
		String adminLast= null;
		
		boolean skipLoad = false;
		try {
			fis = new FileInputStream(path);
			prop.load(fis);
			// Boolean.valueOf returns false for an absent key, so the license and admin keys are
			// required unless the value is "true" in any letter case.
			skipLoad=Boolean.valueOf(prop.getProperty("SKIP_LICENSE_AND_ACCOUNT"));
			dbScript=prop.getProperty("DBSCRIPT_DIR_PATH");
			version=prop.getProperty("VERSION_FILE_PATH");
			license=prop.getProperty("LICENSE_FILE_PATH");
			install=prop.getProperty("INSTALL_DIR_PATH");
			serial=prop.getProperty("SERIAL_NUMBER");
			dbuser=prop.getProperty("DB_USER");
			dbpswd=prop.getProperty("DB_PASSWORD");
			dbname=prop.getProperty("DB_NAME");
			dbhost=prop.getProperty("DB_HOST");
			adminEmail=prop.getProperty("ADMIN_EMAIL");
			adminPassword=prop.getProperty("ADMIN_PASSWORD");
			adminFirst=prop.getProperty("ADMIN_FIRST");
			adminLast=prop.getProperty("ADMIN_LAST");
			
			boolean fail=false;
			// A value that is empty or only whitespace counts as missing. Every check runs before
			// the exit, so all missing keys are reported in one run.
			if (dbScript==null || dbScript.trim().length()==0) { System.out.println("Missing DBSCRIPT_DIR_PATH");fail=true;}
			if (version==null || version.trim().length()==0) {System.out.println("Missing VERSION_FILE_PATH"); fail=true;}
			if (install==null || install.trim().length()==0) {System.out.println("Missing INSTALL_DIR_PATH"); fail=true;}
			if (dbuser==null || dbuser.trim().length()==0) {System.out.println("Missing DB_USER"); fail=true;}
			if (dbpswd==null || dbpswd.trim().length()==0) {System.out.println("Missing DB_PASSWORD"); fail=true;}
			if (dbname==null || dbname.trim().length()==0) {System.out.println("Missing DB_NAME"); fail=true;}
			if (dbhost==null || dbhost.trim().length()==0) {System.out.println("Missing DB_HOST"); fail=true;}
			// The license, serial and admin keys are checked only when that step will actually
			// run.
			if (!skipLoad) {
				if (license==null || license.trim().length()==0) {System.out.println("Missing LICENSE_FILE_PATH");fail=true;}
				if (serial==null || serial.trim().length()==0) {System.out.println("Missing SERIAL_NUMBER"); fail=true;}
				if (adminEmail==null || adminEmail.trim().length()==0) {System.out.println("Missing ADMIN_EMAIL"); fail=true;}
				if (adminPassword==null || adminPassword.trim().length()==0) {System.out.println("Missing ADMIN_PASSWORD"); fail=true;}
				if (adminFirst==null || adminFirst.trim().length()==0) {System.out.println("Missing ADMIN_FIRST"); fail=true;}
				if (adminLast==null || adminLast.trim().length()==0) {System.out.println("Missing ADMIN_LAST"); fail=true;}
			}			
			if (fail) {System.exit(1);}
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			System.exit(1);
		} catch (IOException e1) {
			// A read failure other than a missing file exits without printing anything.
			System.exit(1);
		}
		
		try {
			File dbScriptPath = new File(dbScript);
			File versionTxt = new File(version);
			// When skipping, the license path may be null, and new File(null) would throw a
			// NullPointerException.
			File licensePath= license == null ? null : new File(license);
			File installPath= new File(install);
			
			IDBScriptAction scriptAction = ConfigActionFactory.getDBScriptAction();						
			// This overload uses port 1433, and it reaches runScripts with hosted set to true and
			// a null encrypted argument.
			scriptAction.runDBScripts(dbuser, dbpswd, dbname, versionTxt, dbScriptPath, dbhost, null);			
			if (!skipLoad) {
				// This short overload fixes the locale to "en" and passwordExpires to false.
				scriptAction.runLoadLicenseAndAdmin(installPath, licensePath, serial, adminEmail, adminPassword, adminFirst, adminLast);
			}			
		} catch (Exception e) {
			// Failures from either step are only printed, and main then returns normally.
			e.printStackTrace();
		}

	}

}
