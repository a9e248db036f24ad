/*
 * Holds one static JDBC connection, plus the host, port, database, user and password it was built
 * from, shared by all callers in the process. Settings come either from a properties file, with
 * the port looked up in hosted.ini or config.ini beside it when missing, or directly as arguments.
 * Both paths store the settings in static fields and then call the no-argument loadConnection,
 * which builds the URLs from those fields; the settings must therefore be stored before that call.
 * When the settings differ from the last ones it created a database for, it first connects without
 * a database to run CREATE DATABASE, and then connects to the named database. getConnection reuses
 * the open connection, closeConnection discards it, and testConnection and testDatabaseExists
 * probe the server.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;

public class DBConnection
{
	/**
	 * The connection shared by all callers; it is null until first loaded and again after
	 * closeConnection.
	 */
	private static Connection	connection	= null;

	/**
	 * Settings for the next connection, written by the six-argument loadConnection and read
	 * whenever the URLs are built.
	 */
	private static String		s_host		= null;
	private static String		s_port		= null;
	private static String		s_dbname	= null;
	private static String		s_user		= null;
	private static String		s_pswd		= null;

	/**
	 * The settings for which CREATE DATABASE was last attempted; newTest compares them with the
	 * current settings so the create step is not repeated.
	 */
	private static String		s_matchHost		= null;
	private static String		s_matchPort		= null;
	private static String		s_matchDBname	= null;
	private static String		s_matchUser		= null;
	private static String		s_matchPswd		= null;
	/**
	 * Holds "true" or "false"; only "true", in any case, selects the SSL URLs.
	 */
	private static String		s_encryptedDB	= "false";

	/**
	 * Takes every value from the properties file, with no override of user, password or
	 * encryption.
	 */
	public static Connection loadConnection(String customPath) throws ConfigException
	{
		return loadConnection(customPath, null, null, null);
	}

	/**
	 * Non-null arguments override DB_USER, DB_PASSWORD and DB_ENCRYPTION_METHOD; DB_HOST and
	 * DB_NAME always come from the file.
	 */
	public static Connection loadConnection(String customPath, String adminUser, String adminPassword, String encryptConnection)
			throws ConfigException
	{
		FileInputStream fis = null;
		FileInputStream fisHosted = null;
		FileInputStream fisConfig = null;
		try
		{
			fis = new FileInputStream(new File(customPath));
			Properties prop = new Properties();
			prop.load(fis);

			String host = prop.getProperty("DB_HOST");
			// get DB POrt so we can connect
			String port = prop.getProperty("DB_PORT");
			// When DB_PORT is absent, appserv/conf/hosted.ini beside the file's folder is tried,
			// then appserv/conf/config.ini there. If all three lack it, port stays null and later
			// defaults to 1433.
			if (port == null)
			{
				String hostedIniPath = new File(new File(customPath).getParentFile(), "appserv/conf/hosted.ini").getAbsolutePath();
				if (hostedIniPath != null)
				{
					File file = new File(hostedIniPath);
					if (file.exists())
					{
						fisHosted = new FileInputStream(file);
						Properties hostedProp = new Properties();
						hostedProp.load(fisHosted);
						port = hostedProp.getProperty("DB_PORT");
					}
				}
				if (port == null)
				{
					String configIniPath = new File(new File(customPath).getParentFile(), "appserv/conf/config.ini")
							.getAbsolutePath();
					if (configIniPath != null)
					{
						File file = new File(configIniPath);
						if (file.exists())
						{
							fisConfig = new FileInputStream(file);
							Properties configProp = new Properties();
							configProp.load(fisConfig);
							port = configProp.getProperty("DB_PORT");
						}
					}
				}
			}
			String dbname = prop.getProperty("DB_NAME");
			String password;
			if (adminPassword != null)
			{
				password = adminPassword;
			}
			else
			{
				password = prop.getProperty("DB_PASSWORD");
			}
			String user;
			if (adminUser != null)
			{
				user = adminUser;
			}
			else
			{
				user = prop.getProperty("DB_USER");
			}
			// Every password is passed through decryptProperties, including one supplied by the
			// caller.
			password = PropertyConstants.decryptProperties(password);

			String encryptedDB;
			if (encryptConnection != null)
			{
				encryptedDB = encryptConnection;
			}
			else
			{
				encryptedDB = prop.getProperty("DB_ENCRYPTION_METHOD");
			}

			return loadConnection(host, port, dbname, user, password, encryptedDB);
		}
		catch (Exception ex)
		{
			// Any failure, whether reading a file or connecting, is logged and wrapped as a
			// ConfigException.
			InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		finally
		{
			IOUtil.quietClose(fis);
			IOUtil.quietClose(fisHosted);
			IOUtil.quietClose(fisConfig);
		}
	}

	/**
	 * Connects lazily from the stored settings. DBComponentProcessing closes the connection after
	 * each statement, so in that flow each call here opens a new one.
	 */
	public static Connection getConnection() throws ConfigException
	{
		if (connection == null)
			connection = DBConnection.loadConnection();

		return connection;
	}

	public static void closeConnection()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				InstallLogger.getInstance().log(DBConnection.class, Level.INFO, e);
			}
		}
		// Set to null even when close fails, so the next getConnection always reconnects.
		connection = null;
	}

	public static Connection loadConnection(String host, String port, String dbname, String user, String pswd, String encryptedDB)
			throws ConfigException
	{
		// A missing port falls back to 1433.
		if (port == null)
			port = "1433";

		DBConnection.s_host = host;
		DBConnection.s_port = port;
		DBConnection.s_dbname = dbname;
		DBConnection.s_user = user;
		DBConnection.s_pswd = pswd;
		// Reset on every call, so an earlier SSL setting does not carry over; only the value SSL,
		// in any case, turns encryption on.
		DBConnection.s_encryptedDB = "false";
		if (encryptedDB != null && encryptedDB.equalsIgnoreCase("SSL"))
		{
			DBConnection.s_encryptedDB = "true";
		}

		// The return value is ignored; the result is read from the static field that
		// loadConnection() has just set.
		loadConnection();

		return DBConnection.connection;
	}

	/**
	 * Checks that the account can create, alter, index and drop a table by running those
	 * statements on test_table. Returns true when the sequence succeeds; a failure in the main
	 * sequence becomes a ConfigException. The finally block tries once more to drop the index and
	 * the table, ignoring errors.
	 */
	public static boolean testConnection() throws ConfigException
	{
		// Reconnects from the stored settings, closing the current shared connection first.
		Connection conn = loadConnection();
		Statement stmt = null;
		String dropIndex = "DROP INDEX test_table.test_index";
		String dropTable = "DROP TABLE test_table";
		String createTable = "CREATE TABLE test_table (col1 INTEGER)";
		String alterTable = "ALTER TABLE test_table ADD col2 INTEGER";
		String createIndex = "CREATE INDEX test_index ON test_table(col1)";

		try
		{
			try
			{
				stmt = conn.createStatement();
				stmt.executeUpdate(createTable);
			}
			catch (Exception e)
			{
				// When creation fails, the index and the table are dropped with errors ignored,
				// and creation is retried once; a second failure goes to the outer catch.
				stmt.close();
				// Create table failed, probably table already exists.
				// Delete table.
				try
				{
					// Drop index.
					stmt = conn.createStatement();
					stmt.executeUpdate(dropIndex);
				}
				catch (Exception e2)
				{
				}
				stmt.close();
				try
				{
					// Drop table.
					stmt = conn.createStatement();
					stmt.executeUpdate(dropTable);
				}
				catch (Exception e2)
				{
				}
				stmt.close();
				// Create table.
				stmt = conn.createStatement();
				stmt.executeUpdate(createTable);
			}
			finally
			{
				stmt.close();
			}

			// Alter table.
			stmt = conn.createStatement();
			stmt.executeUpdate(alterTable);
			stmt.close();

			try
			{
				// Create index.
				stmt = conn.createStatement();
				stmt.executeUpdate(createIndex);
			}
			catch (Exception e)
			{
				// When indexing fails, the index is dropped and the ALTER statement runs again; an
				// error there goes to the outer catch.
				stmt.close();
				// Create index failed, probably index already exists.
				// Delete index.
				try
				{
					// Drop index.
					stmt = conn.createStatement();
					stmt.executeUpdate(dropIndex);
				}
				catch (Exception e2)
				{
				}
				stmt.close();
				// Fix table.
				stmt = conn.createStatement();
				stmt.executeUpdate(alterTable);
			}
			finally
			{
				stmt.close();
			}
			// Drop index.
			stmt = conn.createStatement();
			stmt.executeUpdate(dropIndex);

			stmt.close();
			// Drop table.
			stmt = conn.createStatement();
			stmt.executeUpdate(dropTable);
		}
		catch (Exception ex)
		{
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			// These drops also run after a successful sequence, when the objects are already gone,
			// which is why their errors are ignored.
			try
			{
				stmt = conn.createStatement();
				stmt.executeUpdate(dropIndex);
			}
			catch (Exception e)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e2)
				{
				}
			}
			try
			{
				stmt = conn.createStatement();
				stmt.executeUpdate(dropTable);
			}
			catch (Exception e)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e2)
				{
				}
			}
		}
		return true;
	}

	/**
	 * Returns whether sys.tables of the connected database lists a table named pps_config. A query
	 * failure is logged and reported as true, the same result as when the table exists.
	 */
	public static boolean testDatabaseExists() throws ConfigException
	{
		Connection conn = loadConnection();
		Statement stmt = null;
		String select = "SELECT * FROM sys.tables WHERE name = 'pps_config'";
		ResultSet rs = null;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(select);
			return rs.next();
		}
		catch (Exception e)
		{
			InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, e);
			return true;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e)
				{
				}
			}

			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
	}

	/**
	 * Builds two URLs from the stored settings: the one without a database is used only for CREATE
	 * DATABASE, and the one naming the database becomes the shared connection that is returned.
	 */
	public static Connection loadConnection() throws ConfigException
	{
		String connectionURLNoDB = null;
		String connectionURL = null;

		// Only "true" selects SSL with server certificate validation; any other value turns off
		// both encryption and validation.
		if (s_encryptedDB.equalsIgnoreCase("true"))
		{
			connectionURLNoDB = "jdbc:macromedia:sqlserver://" + DBConnection.s_host + ":" + DBConnection.s_port
					+ ";ConnectionRetryCount=0;ConnectionRetryDelay=0;EncryptionMethod=SSL;ValidateServerCertificate=true";
			connectionURL = "jdbc:macromedia:sqlserver://" + DBConnection.s_host + ":" + DBConnection.s_port + ";databaseName="
					+ DBConnection.s_dbname
					+ ";ConnectionRetryCount=0;ConnectionRetryDelay=0;EncryptionMethod=SSL;ValidateServerCertificate=true";
		}
		else
		{
			connectionURLNoDB = "jdbc:macromedia:sqlserver://" + DBConnection.s_host + ":" + DBConnection.s_port
					+ ";ConnectionRetryCount=0;ConnectionRetryDelay=0;EncryptionMethod=noEncryption;ValidateServerCertificate=false";
			connectionURL = "jdbc:macromedia:sqlserver://" + DBConnection.s_host + ":" + DBConnection.s_port + ";databaseName="
					+ DBConnection.s_dbname
					+ ";ConnectionRetryCount=0;ConnectionRetryDelay=0;EncryptionMethod=noEncryption;ValidateServerCertificate=false";
		}

		try
		{
			// An open shared connection is closed before it is replaced.
			if (DBConnection.connection != null && !DBConnection.connection.isClosed())
			{
				DBConnection.connection.close();
			}
			InstallLogger.getInstance().log(DBConnection.class, Level.INFO, "Connection string =" + connectionURL);
			InstallLogger.getInstance().log(DBConnection.class, Level.INFO, "User =" + DBConnection.s_user);
			// The create step runs only when the settings differ from the last ones it ran for.
			// Example: a second call with the same host, port, name, user and password goes
			// straight to the database URL.
			if (newTest())
			{
				try
				{
					DBConnection.connection = DriverManager.getConnection(connectionURLNoDB, DBConnection.s_user,
							DBConnection.s_pswd);
				}
				catch (Exception e1)
				{
					InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, e1);
					// Only a failure whose message contains "timed out" is retried, and only once;
					// any other failure, or a second failure, goes to the outer catch.
					if (e1.getMessage().contains("timed out"))
					{
						InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE,
								"DB Connection attempt was timed out. Trying again.");
						try
						{
							DBConnection.connection = DriverManager.getConnection(connectionURLNoDB, DBConnection.s_user,
									DBConnection.s_pswd);
						}
						catch (Exception e2)
						{
							InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, e2);
							// Rethrow the exception other caller takes care of
							// it.
							throw e2;
						}
					}
					else
					{
						throw e1;
					}
				}

				if (DBConnection.connection instanceof com.ddtek.jdbc.extensions.ExtEmbeddedConnection)
				{
					ExtEmbeddedConnection embeddedCon = (ExtEmbeddedConnection) DBConnection.connection;
					embeddedCon.unlock("UNLOCK_CODE_PLACEHOLDER");
				}

				Statement stmt = null;
				try
				{
					stmt = DBConnection.connection.createStatement();
					stmt.executeUpdate("CREATE DATABASE " + DBConnection.s_dbname);
					InstallLogger.getInstance().log(DBConnection.class, Level.INFO, "CREATE DATABASE " + DBConnection.s_dbname);
				}
				catch (Exception e)
				{
					// A failed CREATE DATABASE, for example because the database already exists,
					// is logged and processing continues.
					InstallLogger
							.getInstance()
							.log(DBConnection.class, Level.INFO,
									"Create Database failed. DB May already exist. Processing will continue.");
					InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, e);
				}
				finally
				{
					if (stmt != null)
					{
						stmt.close();
					}
					// The server-level connection is closed here; the database connection is
					// opened below.
					if (DBConnection.connection != null)
					{
						DBConnection.connection.close();
					}
				}
				// Remember these settings so the database is not created again for them
				DBConnection.s_matchHost = DBConnection.s_host;
				DBConnection.s_matchPort = DBConnection.s_port;
				DBConnection.s_matchDBname = DBConnection.s_dbname;
				DBConnection.s_matchUser = DBConnection.s_user;
				DBConnection.s_matchPswd = DBConnection.s_pswd;
			}

			// Opened on every call, whether or not the create step ran.
			DBConnection.connection = DriverManager.getConnection(connectionURL, DBConnection.s_user, DBConnection.s_pswd);

			if (DBConnection.connection instanceof com.ddtek.jdbc.extensions.ExtEmbeddedConnection)
			{
				ExtEmbeddedConnection embeddedCon = (ExtEmbeddedConnection) DBConnection.connection;
				embeddedCon.unlock("UNLOCK_CODE_PLACEHOLDER");
			}

		}
		catch (SQLInvalidAuthorizationSpecException ex)
		{
			// Rejected credentials get their own error code carrying the user name; any other
			// failure reports the database URL.
			InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_DB_FAILED_AUTHORIZATION, ex, new String[] { DBConnection.s_user });
		}
		catch (Exception ex)
		{
			InstallLogger.getInstance().log(DBConnection.class, Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_DB_CONNECTION, ex, new String[] { connectionURL });
		}
		return DBConnection.connection;
	}

	/**
	 * Returns true when any current setting differs from its matched copy. The matched fields
	 * start as null, so the first call returns true whenever the current settings are non-null.
	 */
	private static boolean newTest()
	{
		return (!DBConnection.s_host.equals(DBConnection.s_matchHost) || !DBConnection.s_port.equals(DBConnection.s_matchPort)
				|| !DBConnection.s_dbname.equals(DBConnection.s_matchDBname)
				|| !DBConnection.s_user.equals(DBConnection.s_matchUser) || !DBConnection.s_pswd
					.equals(DBConnection.s_matchPswd));
	}

	/**
	 * These getters return the values last stored by the six-argument loadConnection, with the
	 * port already defaulted, or null before any load.
	 */
	public static String getHost()
	{
		return DBConnection.s_host;
	}

	public static String getPort()
	{
		return DBConnection.s_port;
	}

	public static String getDBname()
	{
		return DBConnection.s_dbname;
	}

	public static String getUser()
	{
		return DBConnection.s_user;
	}
}
