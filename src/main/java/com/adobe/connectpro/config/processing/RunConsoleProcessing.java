/*
 * Prepares an installed server for first use by extending the class loader with the install's
 * jars, binding database data sources in a private naming context, and then issuing action
 * requests that load a license, create an admin user, register hosts and manage server entries.
 * The two run methods share the same sequence: load files, read config.ini and custom.ini into
 * ConfigProperty, run one-time static initialization, then do their specific work. State is shared
 * through static flags and the static naming context, and through the instance fields principal
 * and accountId. createPrincipal must run before updateUserPassword, updateACLField and
 * createGroup, because those read the principal id it stores; addAdmin calls them in that order.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connect.dal.CoreDAL;
import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.lanvadex.airspeed.ActionList;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.ConfigReader;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.console.ConsoleManager;
import com.lanvadex.breeze.fmg.FMGManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.pool.PooledConnectionDataSource;

public class RunConsoleProcessing {
	
	/**
	 * Static, so DB.initUtilityQueries and ConfigReader.initializeRootImportsAndLanguages run at
	 * most once per JVM across all instances; it becomes true only after both calls return without
	 * throwing.
	 */
	private static boolean configLoaded = false;
	/**
	 * Guards loadContext so the data sources are bound into the shared context once per JVM,
	 * whichever run method gets there first.
	 */
	private static boolean contextLoaded = false;

	/**
	 * Principal id used as user id, acl id and principal-id by the update and group steps; null
	 * until setPrincipal or createPrincipal assigns it.
	 */
	private String principal = null;
	/**
	 * Account used by addAdmin, createPrincipal and createGroup; both run methods overwrite it
	 * with "7", and addAdmin falls back to "7" when it is null.
	 */
	private String accountId = null;
	
	/**
	 * Shared naming context created by the first constructor call; loadContext binds every data
	 * source and pool under it.
	 */
	public static InitialContext ic = null;
	
	/**
	 * The factory and package-prefix properties are set before the context is created because
	 * InitialContext reads them when it is built. Subcontexts are created parent first, so that
	 * java:comp/env/ds and java:comp/env/pool exist before loadContext binds names under them.
	 * Exceptions are only logged, so construction does not fail and later binds report the problem
	 * instead.
	 */
	public RunConsoleProcessing() {
		try {
			System.setProperty(InitialContext.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
			System.setProperty(InitialContext.URL_PKG_PREFIXES, "org.apache.naming");
			
			// Only the first instance builds the tree; later instances reuse the existing static
			// context and skip creation of the subcontexts.
			if (ic == null) {
				ic = new InitialContext();
				ic.createSubcontext("java:");
				ic.createSubcontext("java:comp");
				ic.createSubcontext("java:comp/env");
				ic.createSubcontext("java:comp/env/ds");
				ic.createSubcontext("java:comp/env/pool");
			}
			
		} catch (Exception Ex) {
			// Both the cause and the wrapping exception are logged, since either one may carry the
			// useful message.
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, Ex.getCause());
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, Ex);
		}
	}
	
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	/**
	 * Loads the install, then optionally uploads the license and creates the first admin. The
	 * license is updated only when the database reports the license flag and the locale is not
	 * "tr". An admin is added only when the database says the create-admin panel applies,
	 * licensePath is non-null and all four user fields are non-null. Any exception inside the try
	 * is logged and rethrown as ConfigException with ERR_TEMP_CODE.
	 */
	public void runLoadLicenseAndAdmin(File installPath, File licensePath, String serialKey, String locale, String email, String password, String first, String last, boolean passwordExpires) throws ConfigException {
		this.loadFiles(installPath);
		
		boolean turkish = false;
		Locale holdLocale = null;
		
		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "locale="+locale);
		// locale must be non-null; equalsIgnoreCase is called on it before the try block. For "tr"
		// the default locale is set to English for the whole call and restored in finally.
		if (locale.equalsIgnoreCase("tr")) {
			holdLocale = Locale.getDefault();
			
			Locale.setDefault(Locale.ENGLISH);
			turkish = true;
			
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Setting locale to EN before using breeze apis");
		}
		try {
			// Both flags are read from the database through DBProcessing before any properties are
			// loaded, so they reflect the stored state rather than the config files.
			DBProcessing processing = new DBProcessing();
			boolean createAdmin = processing.displayCreateAdminPanel();
			boolean licenseUploaded = processing.isLicensedUpdated();
		
			// application.home is set to the appserv folder before the property files are loaded.
			System.setProperty("application.home", new File(installPath, "appserv").getAbsolutePath());
			// Loads config.ini with custom.ini as the second file; the middle argument is passed
			// as null.
			ConfigProperty.loadProperty(new File(installPath, "appserv/conf/config.ini").getAbsolutePath(), null, new File(installPath, "custom.ini").getAbsolutePath());
			
			// Overrides any value given to setAccountId, so the account used by addAdmin here is
			// always "7".
			accountId = "7";
			
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Read config files");
			
			// One-time static setup shared with runCPSConnectServerDBProcessing; it must follow
			// the property load above, since both run after ConfigProperty has been filled.
			if (!configLoaded) {
				DB.initUtilityQueries();
				ConfigReader.initializeRootImportsAndLanguages();
				configLoaded = true;
			}
			
			if (!contextLoaded) {
				this.loadContext();
				contextLoaded = true;
			}		
			
			// Skipped entirely with the "tr" locale, so the license is not updated in that case
			// even when the database flag is set.
			if (licenseUploaded && !turkish) {
				if (!licensePath.exists()) {
					throw new Exception("License file does not exist: "+licensePath.getAbsolutePath());
				}
				
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "License path="+licensePath);
				
				if (licensePath != null && licensePath.exists()) {
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Update License="+licensePath);
				
					// The serial key is placed in the static ConfigProperty field before dispatch,
					// so it is in place when license-update runs.
					ConfigProperty.serialKey = serialKey;
					this.updateLicense(licensePath);
				}
			}
			
			if (createAdmin && licensePath != null) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "firstname:" + first);
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "lastname:" + last);
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "email:" + email);	
				
				if (email != null && password != null && first != null && last != null) {
					InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Add Admin user="+first+","+last+","+email+" password expires="+passwordExpires);
				
					this.addAdmin(email, first, last, password, passwordExpires);
				}
			}	
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			// Restores the locale even when an exception is thrown, so later code in the same JVM
			// sees the original default.
			if (turkish && holdLocale != null) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Setting locale back to original: "+locale);
				
				Locale.setDefault(holdLocale);
			}
		}
	}

	/**
	 * Reloads the properties and registers this host when it is not already known. A failed
	 * property load is handled by trying to create SHARED_STORAGE and retrying; the host is
	 * registered only when the locale is not "tr". ConfigException is rethrown unchanged and any
	 * other exception is wrapped with ERR_TEMP_CODE, so specific codes such as ERR_SHARED_STORAGE
	 * reach the caller intact.
	 */
	public void runCPSConnectServerDBProcessing(File installPath, 
											    String externalHost, 
											    String hostName, 
											    String locale, 
											    boolean isWebinar) throws ConfigException {
		
		loadFiles(installPath);
		DBConnection.loadConnection(new File(installPath, "custom.ini").getAbsolutePath());
		
		
		boolean turkish = false;
		Locale holdLocale = null;
		
		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "locale="+locale);
		if (locale.equalsIgnoreCase("tr")) {
			holdLocale = Locale.getDefault();
			
			Locale.setDefault(Locale.ENGLISH);
			turkish = true;
			
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Setting locale to EN before using breeze apis");
		}
		try {						
			System.setProperty("application.home", new File(installPath, "appserv").getAbsolutePath());
			// BACKUP_PATH is read from the property map as it stands before this method reloads
			// the properties. A failure to create the folder only adds a warning and does not stop
			// the run.
			String backupPath = ConfigProperty.getPropertyMap().get("BACKUP_PATH");
			if (backupPath != null) {
				File backupPathFile = new File(backupPath);
				if (!backupPathFile.exists()) {
					if (!backupPathFile.mkdirs()) {
						InstallLogger.getInstance().addWarning(ErrorCodes.ERR_BACKUP_PATH, new String[] {backupPathFile.getAbsolutePath()});
					}
				}
			}
			
			// Recovery path when the load throws. If SHARED_STORAGE is unset, the error is dropped
			// and the run continues. If the folder is missing, it is created and the load is
			// retried once; a failed mkdirs gives ERR_SHARED_STORAGE and a failed retry gives
			// ERR_PROPERTY. If the folder already exists, the original error is reported as
			// ERR_PROPERTY.
			try {
				ConfigProperty.loadProperty(new File(installPath, "appserv/conf/config.ini").getAbsolutePath(), null, new File(installPath, "custom.ini").getAbsolutePath());
			} catch (Exception e) {
				String sharedPath = ConfigProperty.getPropertyMap().get("SHARED_STORAGE");
				if (sharedPath != null) {
					File sharedFile = new File(sharedPath);
					if (!sharedFile.exists()) {
						if (!sharedFile.mkdirs()) {
							throw new ConfigException(ErrorCodes.ERR_SHARED_STORAGE, new Object[] {sharedPath});
						}
						try {
							ConfigProperty.loadProperty(new File(installPath, "appserv/conf/config.ini").getAbsolutePath(), null, new File(installPath, "custom.ini").getAbsolutePath());
						} catch (Exception e2) {
							throw new ConfigException(ErrorCodes.ERR_PROPERTY, e2, new Object[] {sharedPath});
						}
					} else {
						throw new ConfigException(ErrorCodes.ERR_PROPERTY, e, new Object[] {sharedPath});
					}
				}
			}
			// As in runLoadLicenseAndAdmin, any previous accountId is replaced by "7".
			accountId = "7";
			
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Read config files");
			
			if (!configLoaded) {
				DB.initUtilityQueries();
				ConfigReader.initializeRootImportsAndLanguages();
				configLoaded = true;
			}
			
			if (!contextLoaded) {
				this.loadContext();
				contextLoaded = true;
			}
			
							
			// Host registration is skipped for the "tr" locale; registerHost is called from
			// nowhere else in this class, so it always receives false for isTurkish.
			if (!turkish) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Single Instance Register Host: "+hostName+" = "+externalHost);
			
				externalHost = this.registerHost(hostName, externalHost, turkish, isWebinar);
			}
		} catch (ConfigException ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex.getErrorText());
			
			throw ex;
		}
		catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			if (turkish && holdLocale != null) {
				Locale.setDefault(holdLocale);
				
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Setting locale back to original: "+locale);
			}
		}
	}
	
	/**
	 * Adds a PPS_SERVICE_HOSTS row for hostName and type when none exists, using direct JDBC
	 * instead of the action APIs. Nothing happens if custom.ini is missing from workingPath. SQL
	 * errors are logged and rethrown as ERR_RUNNING_DATEBASE_SCRIPTS.
	 */
	public void runServerAPIProcessing(File workingPath, String externalHost, String hostName, String locale, int type, String status) throws ConfigException {
		InstallLogger.getInstance().log(this.getClass(), Level.INFO, "registerServerAPI method started");
		File customIni = new File(workingPath, "custom.ini");
		if (customIni.exists()) {
			PreparedStatement ps = null;
			Connection connection = null;
			ResultSet rs = null;
			try {
				connection = DBConnection.loadConnection(customIni.getAbsolutePath());
				// NAME is matched with LIKE, so a hostName containing % or _ acts as a pattern and
				// can match other hosts. type is an int, so concatenating it yields only a number.
				ps = connection.prepareStatement("SELECT count(*) FROM PPS_SERVICE_HOSTS WHERE NAME like ? AND  type="+type);
				ps.setString(1, hostName);
				
				rs = ps.executeQuery();
				boolean found = false;
				if(rs.next()) {
					found = rs.getInt(1)>0;
				}
				// The first statement and result set are closed before the variables are reused
				// for the next query.
				rs.close();
				ps.close();
				if (!found) {
					// The new id is MAX(SERVICE_HOST_ID) + 1. For example, if the maximum is 12
					// the row gets 13. On an empty table MAX is SQL NULL, getInt returns 0 and the
					// first id is 1.
					int max = 0;
					ps = connection.prepareStatement("SELECT MAX(SERVICE_HOST_ID) FROM PPS_SERVICE_HOSTS");
					rs = ps.executeQuery();
					if (rs.next()) {
						max = rs.getInt(1);
					}
					rs.close();
					ps.close();
					max+= 1;
					// Connections, load factor and requested connections start at 0 and
					// CONFIG_UPDATE_REQUIRED at 1. The expiry column gets today's date through
					// java.sql.Date.
					ps = connection.prepareStatement("INSERT INTO PPS_SERVICE_HOSTS (SERVICE_HOST_ID,NAME,EXTERNAL_NAME,TYPE,STATUS,CONNECTIONS,LOAD_FACTOR,DATE_EXPIRED,CONFIG_UPDATE_REQUIRED,REQUESTED_CONNECTIONS) VALUES (?,?,?,?,?, 0, 0, ?,1 ,0)");
					ps.setInt(1, max);
					ps.setString(2, hostName);
					ps.setString(3, externalHost);
					ps.setInt(4, type);
					ps.setString(5, status);
					ps.setDate(6, new Date(System.currentTimeMillis()));
					
					ps.executeUpdate();
				}
			}
			catch (SQLException e) {
				InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, e);
				throw new ConfigException(ErrorCodes.ERR_RUNNING_DATEBASE_SCRIPTS, e);
			} finally {
				// Closing a statement or result set that is already closed is a no-op in JDBC, so
				// the earlier explicit closes do not make these calls fail. The connection is
				// released through DBConnection.closeConnection rather than connection.close.
				if (ps != null) {
					try { ps.close(); } catch (SQLException e) { InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, e); }
				}
				if (rs != null) {
					try {rs.close(); } catch (SQLException e) {InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, e); }
				}
				if (connection != null) {
					DBConnection.closeConnection();
				}
			}
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "registerServerAPI end"); 
		}
	}
	
	/**
	 * Dispatches user-update-pwd for the stored principal, which must already be set by
	 * createPrincipal or setPrincipal. The old password is sent as null and the verify field
	 * repeats the new password.
	 */
	public void updateUserPassword(String password, boolean passwordExpires) throws ConfigException {
		try {
			// An AclManager instance is created and discarded; only its static methods are used
			// afterwards.
			new AclManager();
			AclManager.getActionNames();
			Context ctx = new Context("install");

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			map.put("user-id", new String[]{principal});
			map.put("password-old", new String[]{null});
			map.put("password", new String[]{password});
			map.put("password-verify", new String[]{password});
			map.put("principal-id", new String[]{principal});
			// store the expire time as a formatted string
			SimpleDateFormat DURATION_FORMAT = new SimpleDateFormat("D'd' HH:mm:ss.SSS");
			if (passwordExpires) {
				map.put("password-expires", new String[]{DURATION_FORMAT.format(new java.util.Date())});				
			}
			else {
				map.put("password-expires", new String[]{null});
			}		
			

			ActionRequest req = new ActionRequest(map, ctx);
			
			// The account is fixed at "7" here and is not taken from the accountId field.
			req.set(Sco.ACCOUNT_ID, "7");

			aList.add(7L, "user-update-pwd", req, mapping);
			AclManager.dispatch(ctx, aList, resp);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Sets three ACL fields for the principal in one request. field-id and value are parallel
	 * arrays paired by index, so field 1 gets email, 2 gets first and 3 gets last; reordering
	 * either array changes which field gets which value.
	 */
	public void updateACLField(String email, String first, String last) throws ConfigException {
		try {
			new AclManager();
			AclManager.getActionNames();
			Context ctx = new Context("install");

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			map.put("acl-id", new String[]{principal});
			map.put("field-id", new String[]{"1", "2", "3"});
			map.put("value", new String[]{email, first, last});
			map.put("optional", new String[]{"true"});
			map.put("object-type", new String[]{"object-type-principal"});
			map.put("principal-id", new String[]{principal});
			
			ActionRequest req = new ActionRequest(map, ctx);
			req.set(Sco.ACCOUNT_ID, "7");
			
			aList.add(7L, "acl-field-update", req, mapping);
			AclManager.dispatch(ctx, aList, resp);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Creates a user principal whose login and ext_login are both the email, and whose display
	 * name is first and last joined by a space, for example "Ana" and "Ruiz" give "Ana Ruiz".
	 */
	public void createPrincipal(String email, String first, String last, String accountId) throws ConfigException {
		try {
			new AclManager();
			Context ctx = new Context("install");

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			map.put("in-wizard", new String[]{"true"});
			map.put("name", new String[]{first + " " + last});
			map.put("type", new String[]{"user"});
			map.put("has-children", new String[]{"false"});
			map.put("is-primary", new String[]{"false"});
			map.put("login", new String[]{email});
			map.put("ext_login", new String[]{email});

			ActionRequest req = new ActionRequest(map, ctx);
			req.set(Sco.ACCOUNT_ID, accountId);
			
			aList.add(7L, "principal-update", req, mapping);
			AclManager.dispatch(ctx, aList, resp);
			
			// The new id is read back from the request after dispatch, not from the response.
			// Every later step of addAdmin depends on this value.
			principal = req.getString("principal-id");
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Adds the stored principal to the admins group type of accountId. It must run after
	 * createPrincipal, because principal-id comes from that step.
	 */
	public void createGroup() throws ConfigException {
		try {
			new AclManager();
			Context ctx = new Context("install");

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			map.put("principal-id", new String[]{principal});
			map.put("group-type", new String[]{"admins"});
			map.put("is-member", new String[]{"true"});
			map.put("optional", new String[]{"false"});

			ActionRequest req = new ActionRequest(map, ctx);
			req.set(Sco.ACCOUNT_ID, accountId);
			
			aList.add(7L, "group-membership-update", req, mapping);
			AclManager.dispatch(ctx, aList, resp);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Returns the external name already stored for host, if any, without registering again.
	 * Otherwise it sets the static host names in ConfigProperty before calling
	 * CoreDAL.registerHost, using the three-argument form with "1" when isWebinar is set, and
	 * returns the caller's external name.
	 */
	private String registerHost(String host, String externalHostName, boolean isTurkish, boolean isWebinar) throws ConfigException {
		String external = getExternalHostName(host, isTurkish);
		
		try {
			if (external == null) {
				ConfigProperty.hostName = host;
				ConfigProperty.externalhostName = externalHostName;
				Context ctx = new Context("install");
				if (isWebinar) {
					CoreDAL.registerHost(ctx, null, "1");
				} else {
					CoreDAL.registerHost(ctx);
				}
				external = externalHostName;
				
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Host Registered: "+host+" = "+externalHostName);
			}
			
			return external;
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}

	/**
	 * Returning null for the Turkish case makes registerHost treat the host as unknown. Otherwise
	 * the stored external name is looked up in the database.
	 */
	private String getExternalHostName(String host, boolean isTurkish) throws ConfigException{
		if (isTurkish) {
			return null;
		}
		DBProcessing dbProcess = new DBProcessing();
		return dbProcess.getExternalHost(host);
	}
	
	/**
	 * Order matters: the ACL is created, then the principal, whose id the password, field and
	 * group steps all read from the principal field. A failure at any step throws and leaves the
	 * earlier steps in place.
	 */
	public void addAdmin(String email, String first, String last, String password, boolean passwordExpires) throws ConfigException {
		if (accountId == null) {
			accountId = "7"; //default account
		}
		this.createAdmin(accountId);
		this.createPrincipal(email, first, last, accountId);
		this.updateUserPassword(password, passwordExpires);
		this.updateACLField(email, first, last);
		this.createGroup();
	}
	
	/**
	 * Dispatches acl-create under parent accountId; the id of the created ACL is not read back.
	 */
	private void createAdmin(String accountId) throws ConfigException {
		try {
			new AclManager();
			Context ctx = new Context("install");

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			map.put("parent-acl-id", new String[]{accountId});
			
			ActionRequest req = new ActionRequest(map, ctx);
			req.set(Sco.ACCOUNT_ID, accountId);
			
			aList.add(7L, "acl-create", req, mapping);
			AclManager.dispatch(ctx, aList, resp);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Dispatches license-update with the absolute path of the license file under account "7". Only
	 * exceptions from the dispatch itself are wrapped as ERR_TEMP_CODE; exceptions thrown while
	 * building the request propagate unchanged.
	 */
	public void updateLicense(File licensePath) throws ConfigException {
		new ConsoleManager();
		ConsoleManager.getActionNames();
		String url = null;
		String cookie = null;
		String ticket = "installerticket";
		String host = null;
		String proto = null;
		String method = null;
		Object contextGroup = "installer";
		String proxy = null;
		boolean sessionFromTicketAllowed = true;
		Context ctx = new Context("install");

		new AclField();
		String accessKey = null;
		Map varMap = new HashMap();
		
		ActionList aList = new ActionList(accessKey, 0, varMap);
		ActionResponse resp = new ActionResponse();
		String mapping = null;

		Map map = new HashMap();
		map.put("file-path", new String[]{licensePath.getAbsolutePath()});

		ActionRequest req = new ActionRequest(map, ctx);
		req.set(Sco.ACCOUNT_ID, "7");
		
		aList.add(7L, "license-update", req, mapping);
		try {
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Dispatching to license-update");
			
			ConsoleManager.dispatch(ctx, aList, resp);
		} catch (Exception e) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, e);
			ConfigException ex = new ConfigException(ErrorCodes.ERR_TEMP_CODE, e);
			throw ex;
		}

	}
	
	/**
	 * Removes any localhost entry that has the same external name, then dispatches the
	 * caller-given action. The host is placed under the caller-given parameter key hostNameType,
	 * so the key must be one that action expects.
	 */
	public void addServers(String host, String externalName, String action, String hostNameType) throws ConfigException {				
		try {
			removeLocalHost(externalName);
				
			new FMGManager();
			Context ctx = new Context("install");

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			map.put(hostNameType, new String[]{host});			
			map.put("external-name", new String[]{externalName});			
			
			ActionRequest req = new ActionRequest(map, ctx);						
			
			aList.add(7L, action, req, mapping);
			FMGManager.dispatch(ctx, aList, resp);
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Lists the registered hosts and, for each entry named "localhost" (case-insensitive) whose
	 * external-name matches externalHost (also case-insensitive), dispatches fmg-register with
	 * remove-host set to true.
	 */
	private static void removeLocalHost(String externalHost) throws ConfigException {
		try {
			Context ctx = new Context("install");
			new FMGManager();

			String accessKey = null;
			Map varMap = new HashMap();
			
			ActionList aList = new ActionList(accessKey, 0, varMap);
			ActionResponse resp = new ActionResponse();
			String mapping = null;

			Map map = new HashMap();
			
			ActionRequest req = new ActionRequest(map, ctx);						
			
			aList.add(7L, "fmg-host-list", req, mapping);			
			FMGManager.dispatch(ctx, aList, resp);
			Map resultMap = resp.getResultMap();
			
			 Object[] fmgHosts = (Object[])resultMap.get("fmg-hosts");
			 for (Object obj : fmgHosts) {
				 // Each listed host is expected to be a HashMap carrying at least name and
				 // external-name; any other element type throws ClassCastException, which is
				 // wrapped as ERR_TEMP_CODE.
				 Map attrMap = (HashMap)obj;				 				 
				 if ("localhost".equalsIgnoreCase((String)attrMap.get("name"))) {					
						if (externalHost.equalsIgnoreCase((String)attrMap.get("external-name"))) {
							varMap = new HashMap();			
							aList = new ActionList(accessKey, 0, varMap);

							map.put("fmg-host-name", new String[]{"localhost"});			
							map.put("external-name", new String[]{externalHost});			
							map.put("remove-host", new String[]{"true"});
							
							aList.add(7L, "fmg-register", req, mapping);
							FMGManager.dispatch(ctx, aList, resp);
						}
				 }
			}
		} catch (Exception ex) {
			InstallLogger.getInstance().log(RunConsoleProcessing.class, Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}			
	}
	
	/**
	 * Adds the jars from appserv/web/web-inf/lib and tomcat/lib to the class loader, then opens
	 * the database connection from custom.ini. Every failure is only logged, so callers go on even
	 * when jars or the connection are missing.
	 */
	public void loadFiles(File installPath) throws ConfigException {
		try {
			File folder = new File(installPath, "appserv/web/web-inf/lib");
			this.addPath(folder);
			
			folder = new File(installPath, "tomcat/lib");
			this.addPath(folder);
			
			DBConnection.loadConnection(new File(installPath, "custom.ini").getAbsolutePath());
		} catch (Exception e) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, e);
		} 
	}
	
	/**
	 * Appends each regular file in folder, whatever its extension, to the loader returned by
	 * PropertyConstants.getClassLoader. Subfolders are skipped. URLClassLoader.addURL is
	 * protected, so it is called by reflection after setAccessible. A loader that is not a
	 * URLClassLoader fails the cast, which is wrapped as ERR_TEMP_CODE.
	 */
	private void addPath(File folder) throws ConfigException {
		try {
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Load Jars: "+folder.getAbsolutePath());
			
			// Get the ClassLoader class     
	        URLClassLoader urlClassLoader = (URLClassLoader)PropertyConstants.getClassLoader();
	        Class urlClass = URLClassLoader.class;
	        Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
			
	        // Allow methods with non-public access
	        method.setAccessible(true);

			 File[] files = folder.listFiles();
			 for (File file : files) {
				 if (file.isFile()) {
					 URL u = file.toURL();
				     method.invoke(urlClassLoader, new Object[] {u});
				     
				     InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Load file: "+file.getAbsolutePath());
				 }
			 }
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
	}
	
	/**
	 * Creates folders in two passes: first from the keys in the values file through the overload
	 * below, then from BACKUP_PATH and SHARED_STORAGE in custom.ini. A failed mkdirs only adds a
	 * warning. Any exception, such as a missing custom.ini, is only logged.
	 */
	public void initializeFolders(File propertyValuesFile, File installFolder) throws ConfigException {
		PropertyHandler handler = new PropertyHandler();
		ValueHolder propertyValuesHolder = handler.readValuesFromFile(propertyValuesFile);
		
		this.initializeFolders(propertyValuesHolder);
		
		FileInputStream fis = null;
		File file = new File(installFolder, "custom.ini");
	    Properties properties = new Properties();
		try {
			fis = new FileInputStream(file);
	        properties.load(fis);
			
			String backupPath = properties.getProperty("BACKUP_PATH");
			if (backupPath != null) {
				File backupPathFile = new File(backupPath);
				if (!backupPathFile.exists()) {
					if (!backupPathFile.mkdirs()) {
						InstallLogger.getInstance().addWarning(ErrorCodes.ERR_BACKUP_PATH, new String[] {backupPathFile.getAbsolutePath()});
					}
				}
			}
			
			String sharedStorage = properties.getProperty("SHARED_STORAGE");
			if (sharedStorage != null) {
				File sharedStorageFile = new File(sharedStorage);
				if (!sharedStorageFile.exists()) {
					if (!sharedStorageFile.mkdirs()) {
						InstallLogger.getInstance().addWarning(ErrorCodes.ERR_SHARED_STORAGE, new String[] {sharedStorageFile.getAbsolutePath()});
					}
				}
			}
		} catch (Exception ex) {
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
		} finally {
			// The stream is closed in finally so it is released even when loading or folder
			// creation throws; a close error is ignored.
			if (fis != null) {
				try {
				fis.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Creates the backup folder and the main and bama shared-storage folders when their keys are
	 * set. The result of mkdirs is ignored here, unlike the file-based overload, and paths that
	 * already exist are left untouched.
	 */
	public void initializeFolders(IPropertiesHolder holder) {

		String value = holder.getProperty("cps:BACKUP_PATH");
		if (value != null) {
			String path = value;
			
			if (path != null) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Create Backup Path Folder= "+path);

				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
		
		value = holder.getProperty("main:config-shared-storage");
		if (value != null) {
			String path = value;
			
			if (path != null) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Create Shared Folder= "+path);

				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
		
		value = holder.getProperty("bama:config-shared-storage");
		if (value != null) {
			String path = value;
			
			if (path != null) {
				InstallLogger.getInstance().log(this.getClass(), Level.INFO, "Create Shared Folder= "+path);

				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
	}
	
	/**
	 * Binds five identically configured data sources, named main, system, report, bulkReport and
	 * warehouse, each with a pool that refers to it by its JNDI name. Only the main and system
	 * pools get explicit sizes. ic must already exist and ConfigProperty must be loaded.
	 * DB_VALIDATE_SERVER_CERTIFICATE must be present, and DB_PORT must parse as an int or
	 * NumberFormatException is thrown.
	 */
	private void loadContext() throws NamingException {		
		Map<String, String> propertyMap = ConfigProperty.getPropertyMap();
		String encryptedConnection = propertyMap.get("DB_ENCRYPTION_METHOD");
		boolean validateServerCertificate = false;
		// contains is case-sensitive: "true" enables validation, while "TRUE" leaves it off.
		if (propertyMap.get("DB_VALIDATE_SERVER_CERTIFICATE").contains("true")) {
			validateServerCertificate = true;
		}
		
		SQLServerDataSource ds = new SQLServerDataSource();
		ds.setServerName( propertyMap.get("DB_HOST") );
		ds.setDatabaseName( propertyMap.get("DB_NAME") );
		ds.setPortNumber( Integer.parseInt( propertyMap.get("DB_PORT") ) );
		ds.setUser( propertyMap.get("DB_USER") );
		ds.setPassword( propertyMap.get("DB_PASSWORD") );
		ds.setEncryptionMethod( encryptedConnection );
		ds.setValidateServerCertificate(validateServerCertificate);
		ic.bind("java:comp/env/ds/main", ds);
		
		PooledConnectionDataSource ds1 = new PooledConnectionDataSource();
		// The pool names the data source bound just above by its JNDI name rather than holding the
		// object, so the data source must be bound under exactly that name.
		ds1.setDataSourceName("java:comp/env/ds/main");
		// main and system pools start with 5 connections, keep at least 5 and allow up to 100; the
		// property cycle is 20.
		ds1.setInitialPoolSize(5);
		ds1.setMaxPoolSize(100);
		ds1.setMinPoolSize(5);
		ds1.setPropertyCycle(20);
		ic.bind("java:comp/env/pool/mainPool", ds1);
		
		SQLServerDataSource ds2 = new SQLServerDataSource();
		ds2.setServerName( propertyMap.get("DB_HOST") );
		ds2.setDatabaseName( propertyMap.get("DB_NAME") );
		ds2.setPortNumber( Integer.parseInt( propertyMap.get("DB_PORT") ) );
		ds2.setUser( propertyMap.get("DB_USER") );
		ds2.setPassword( propertyMap.get("DB_PASSWORD") );
		ds2.setEncryptionMethod( encryptedConnection );
		ds2.setValidateServerCertificate(validateServerCertificate);
		ic.bind("java:comp/env/ds/system", ds2);
		
		PooledConnectionDataSource ds3 = new PooledConnectionDataSource();
		ds3.setDataSourceName("java:comp/env/ds/system");
		ds3.setInitialPoolSize(5);
		ds3.setMaxPoolSize(100);
		ds3.setMinPoolSize(5);
		ds3.setPropertyCycle(20);
		ic.bind("java:comp/env/pool/systemPool", ds3);
		
		SQLServerDataSource ds4 = new SQLServerDataSource();
		ds4.setServerName( propertyMap.get("DB_HOST") );
		ds4.setDatabaseName( propertyMap.get("DB_NAME") );
		ds4.setPortNumber( Integer.parseInt( propertyMap.get("DB_PORT") ) );
		ds4.setUser( propertyMap.get("DB_USER") );
		ds4.setPassword( propertyMap.get("DB_PASSWORD") );
		ds4.setEncryptionMethod( encryptedConnection );
		ds4.setValidateServerCertificate(validateServerCertificate);
		ic.bind("java:comp/env/ds/report", ds4);
		
		// No sizes are set for the report, bulkReport and warehouse pools, so they use the pool
		// class defaults.
		PooledConnectionDataSource ds5 = new PooledConnectionDataSource();
		ds5.setDataSourceName("java:comp/env/ds/report");
		ic.bind("java:comp/env/pool/reportPool", ds5);
		
		SQLServerDataSource ds6 = new SQLServerDataSource();
		ds6.setServerName( propertyMap.get("DB_HOST") );
		ds6.setDatabaseName( propertyMap.get("DB_NAME") );
		ds6.setPortNumber( Integer.parseInt( propertyMap.get("DB_PORT") ) );
		ds6.setUser( propertyMap.get("DB_USER") );
		ds6.setPassword( propertyMap.get("DB_PASSWORD") );
		ds6.setEncryptionMethod( encryptedConnection );
		ds6.setValidateServerCertificate(validateServerCertificate);
		ic.bind("java:comp/env/ds/bulkReport", ds6);
		
		PooledConnectionDataSource ds7 = new PooledConnectionDataSource();
		ds7.setDataSourceName("java:comp/env/ds/bulkReport");
		ic.bind("java:comp/env/pool/bulkReportPool", ds7);
		
		SQLServerDataSource ds8 = new SQLServerDataSource();
		ds8.setServerName( propertyMap.get("DB_HOST") );
		ds8.setDatabaseName( propertyMap.get("DB_NAME") );
		ds8.setPortNumber( Integer.parseInt( propertyMap.get("DB_PORT") ) );
		ds8.setUser( propertyMap.get("DB_USER") );
		ds8.setPassword( propertyMap.get("DB_PASSWORD") );
		ds8.setEncryptionMethod( encryptedConnection );
		ds8.setValidateServerCertificate(validateServerCertificate);
		ic.bind("java:comp/env/ds/warehouse", ds8);
		
		PooledConnectionDataSource ds9 = new PooledConnectionDataSource();
		ds9.setDataSourceName("java:comp/env/ds/warehouse");
		ic.bind("java:comp/env/pool/warehousePool", ds9);
	}
}
