/*
 * Records in the database which components a server host runs and at which build.
 * processComponentTables first reads build values from a version properties file. If no matching
 * row exists in PPS_COMPONENT_HOSTS, it inserts the host. Then, for each component, it either
 * updates BUILD in the existing PPS_SERVER_COMPONENTS row or inserts a new row. Every helper takes
 * the shared connection from DBConnection.getConnection and closes it in its finally block, so
 * each query or update reconnects using whatever settings DBConnection last stored.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class DBComponentProcessing
{

	/**
	 * @param versionFile
	 * @param serverName
	 * @param externalServerName
	 * @param components
	 * @throws ConfigException
	 */
	public void processComponentTables(File versionFile, String serverName, String externalServerName,
			List<String> components) throws ConfigException
	{
		// Keys are component codes or tele-prefixed codes, and values are the build strings that
		// processComponents looks up.
		Properties props = IOUtil.getInstallVersionProperties(versionFile);

		// The host row is checked and, if needed, written before any component row refers to that
		// host.
		if (!hostExists(serverName))
			insertHost(serverName, externalServerName);

		processComponents(serverName, components, props);
	}

	private boolean hostExists(String serverName) throws ConfigException
	{
		// The match uses LIKE, so % and _ in the bound name act as pattern characters rather than
		// literal text.
		String selectHosts = "SELECT COMPONENT_HOST FROM PPS_COMPONENT_HOSTS WHERE COMPONENT_HOST like ?;";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = DBConnection.getConnection();
		try
		{
			pstmt = conn.prepareStatement(selectHosts);
			// String.valueOf turns a null serverName into the text "null" rather than binding SQL
			// NULL.
			pstmt.setString(1, String.valueOf(serverName));
			// execute returns true only when the first result is a result set; false is treated as
			// no matching host.
			if (pstmt.execute())
			{
				rs = pstmt.getResultSet();

				// The first row is enough; its column value is never read.
				if (rs.next())
					return true;
				else
					return false;
			}
			else
			{
				return false;
			}
		}
		catch (Exception ex)
		{
			// The error is logged at SEVERE and rethrown wrapped, so the caller's run stops at the
			// first database failure.
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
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
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			// Closing the shared connection here means the next helper's getConnection opens a new
			// one.
			DBConnection.closeConnection();
		}
	}

	/**
	 * Follows the same pattern as hostExists, but both the host and the component code must match
	 * in PPS_SERVER_COMPONENTS.
	 */
	private boolean componentExists(String serverName, String comp) throws ConfigException
	{
		String selectComps = "SELECT COMPONENT_CODE FROM PPS_SERVER_COMPONENTS WHERE COMPONENT_HOST like ? AND COMPONENT_CODE like ?;";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = DBConnection.getConnection();
		try
		{
			pstmt = conn.prepareStatement(selectComps);
			pstmt.setString(1, String.valueOf(serverName));
			pstmt.setString(2, String.valueOf(comp));
			if (pstmt.execute())
			{
				rs = pstmt.getResultSet();

				if (rs.next())
					return true;
				else
					return false;
			}
			else
				return false;
		}
		catch (Exception ex)
		{
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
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
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			DBConnection.closeConnection();
		}
	}

	/**
	 * Values are bound by column position: serverName goes to the table's first column and
	 * externalHost to its second.
	 */
	private void insertHost(String serverName, String externalHost) throws ConfigException
	{
		PreparedStatement pstmt = null;
		Connection conn = DBConnection.getConnection();
		String insertSQL = "INSERT INTO PPS_COMPONENT_HOSTS VALUES(?,?);";
		try
		{
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, insertSQL);
			pstmt = conn.prepareStatement(insertSQL);
			pstmt.setString(1, String.valueOf(serverName));
			pstmt.setString(2, String.valueOf(externalHost));

			int count = pstmt.executeUpdate();
			// Zero affected rows becomes a ConfigException, which the catch below logs and wraps
			// again with the same code.
			if (count < 1)
				throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to insert: " + insertSQL);
		}
		catch (Exception ex)
		{
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			DBConnection.closeConnection();
		}
	}

	/**
	 * Values go in as host, component code, build, matching the table's column order.
	 */
	private void insertComponent(String serverName, String comp, String build) throws ConfigException
	{
		PreparedStatement pstmt = null;
		Connection conn = DBConnection.getConnection();
		String insertSQL = "INSERT INTO PPS_SERVER_COMPONENTS VALUES(?,?,?);";
		try
		{
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, insertSQL);
			pstmt = conn.prepareStatement(insertSQL);
			pstmt.setString(1, String.valueOf(serverName));
			pstmt.setString(2, String.valueOf(comp));
			// If neither the plain key nor the tele-prefixed key exists, build is null and is
			// stored as the text "null".
			pstmt.setString(3, String.valueOf(build));

			int count = pstmt.executeUpdate();
			if (count < 1)
				throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to insert: " + insertSQL);
		}
		catch (Exception ex)
		{
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			DBConnection.closeConnection();
		}
	}

	/**
	 * Placeholders are bound as build, component, host, in SQL order, which differs from the order
	 * insertComponent uses.
	 */
	private void updateComponent(String serverName, String comp, String build) throws ConfigException
	{
		PreparedStatement pstmt = null;
		Connection conn = DBConnection.getConnection();
		String updateSQL = "UPDATE PPS_SERVER_COMPONENTS SET BUILD=? WHERE COMPONENT_CODE like ? AND COMPONENT_HOST like ?;";
		try
		{
			InstallLogger.getInstance().log(this.getClass(), Level.INFO, updateSQL);
			pstmt = conn.prepareStatement(updateSQL);
			pstmt.setString(1, String.valueOf(build));
			pstmt.setString(2, String.valueOf(comp));
			pstmt.setString(3, String.valueOf(serverName));

			int count = pstmt.executeUpdate();
			// Zero updated rows raises an error rather than falling back to an insert.
			if (count < 1)
				throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, "Unable to update: " + updateSQL);
		}
		catch (Exception ex)
		{
			InstallLogger.getInstance().log(this.getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e)
				{
				}
			}
			DBConnection.closeConnection();
		}
	}

	/**
	 * For each component, the build is looked up under its own code, then under "tele" plus the
	 * code. Example: component X with no X key but a teleX key takes teleX's value. Each component
	 * costs one existence query and one write, and each runs on a fresh connection.
	 */
	private void processComponents(String serverName, List<String> components, Properties props) throws ConfigException
	{
		Iterator<String> iter = components.iterator();
		while (iter.hasNext())
		{
			String comp = iter.next();
			String build = props.getProperty(comp);
			if (build == null)
			{
				build = props.getProperty("tele" + comp);
			}
			// Choosing update or insert per component means a rerun does not add a second row for
			// the same host and code.
			if (componentExists(serverName, comp))
				updateComponent(serverName, comp, build);
			else
				insertComponent(serverName, comp, build);
		}
	}

}
