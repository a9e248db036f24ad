/*
 * Decides whether an existing Connect database is too old to upgrade. evaluateRule first parses
 * the minimum major and minor versions from the "common" section. It then loads the database
 * settings from custom.ini under BACKUP_PATH, opens a connection through DBConnection and reads
 * the first row of PPS_DATABASE_VERSION. It returns true when the installed version is below the
 * minimum or the statement gives no result set, and false otherwise. Failures after the minimums
 * are parsed are wrapped in a ConfigException, and the finally block closes the statement and
 * calls DBConnection.closeConnection.
 */
package com.adobe.connectpro.install.panels.properties;

import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.PropertyConstants;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.install.panels.gui.PropertyValuesDataHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConnectVersionUpgradeNotSupported {
	private static final transient Logger logger = Logger.getLogger(ConnectVersionUpgradeNotSupported.class
			.getName());
	PropertyValuesDataHandler propertyValuesDataHandler = new PropertyValuesDataHandler();

	/**
	 * Both minimums are parsed before the try block, so a missing or non-numeric value escapes as
	 * NumberFormatException and is not wrapped in ConfigException.
	 */
	public boolean evaluateRule() throws NumberFormatException, Exception {
		int l_minMajorVersion = Integer.parseInt((this.propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "MINIMUM_MAJOR_VERSION", false)));
		int l_minMinorVersion = Integer.parseInt((this.propertyValuesDataHandler.getValueForSectionAndCommonName(
				"common", "MINIMUM_MINOR_VERSION", false)));

		String l_selectSQL = "SELECT MAJOR_RELEASE, MINOR_RELEASE FROM PPS_DATABASE_VERSION;";
		logger.info("Minimum Supported Connect version for Upgrade: [" + l_minMajorVersion + "." + l_minMinorVersion
				+ "]");

		logger.info(l_selectSQL);

		PreparedStatement pstmt = null;
		ResultSet l_rs = null;
		try {
			File customFile = new File(this.propertyValuesDataHandler.getValueForSectionAndCommonName("common",
					"BACKUP_PATH", false), "custom.ini");
			InputStream is = null;
			String val = null;
			String l_DBname = null;
			String l_DBuser = null;
			String l_DBpassword = null;
			String l_DBport = null;
			String l_DBhost = null;
			String l_encryptionMethod = null;

			// When custom.ini is absent, every connection field stays null and loadConnection
			// receives nulls.
			if (customFile.exists()) {
				Properties newProps = new Properties();
				try {
					URL newUrl = customFile.toURI().toURL();
					is = newUrl.openStream();
					newProps.load(is);
				} finally {
					IOUtil.quietClose(is);
				}

				val = (String) newProps.get("DB_NAME");
				if (val != null)
					l_DBname = val;
				val = (String) newProps.get("DB_USER");
				if (val != null)
					l_DBuser = val;
				val = (String) newProps.get("DB_PASSWORD");
				if (val != null) {
					l_DBpassword = val;
					// DB_PASSWORD is passed through PropertyConstants.decryptProperties before it
					// is handed to the connection.
					l_DBpassword = PropertyConstants.decryptProperties(l_DBpassword);
				}
				val = (String) newProps.get("DB_PORT");
				if (val != null)
					l_DBport = val;
				val = (String) newProps.get("DB_HOST");
				if (val != null)
					l_DBhost = val;

				val = (String) newProps.get("DB_ENCRYPTION_METHOD");
				if (val != null)
					l_encryptionMethod = val;
			}

			Connection conn = null;
			conn = DBConnection.loadConnection(l_DBhost, l_DBport, l_DBname, l_DBuser, l_DBpassword,
					l_encryptionMethod);

			pstmt = conn.prepareStatement(l_selectSQL);

			// In JDBC, execute returns true only when the first result is a ResultSet, and false
			// for an update count or no result.
			boolean l_success = pstmt.execute();
			if (l_success) {
				l_rs = pstmt.getResultSet();

				// An empty version table gives false, so the upgrade is not blocked.
				if (!l_rs.next()) {
					logger.info("No rows returned");
					return false;
				}

				int l_majorVersion = l_rs.getInt("MAJOR_RELEASE");
				int l_minorVersion = l_rs.getInt("MINOR_RELEASE");
				logger.info("Installed Adobe Connect version detected as: [" + l_majorVersion + "." + l_minorVersion
						+ "]");

				// For example, with a minimum of 9.5, an installed 9.4 or 8.9 gives true, while
				// 9.5 and 10.0 fall through to false, because an equal version passes.
				if ((l_majorVersion < l_minMajorVersion)
						|| (l_majorVersion == l_minMajorVersion && l_minorVersion < l_minMinorVersion)) {
					return true;
				}
			} else {
				// Since no result set was returned, return true
				return true;
			}
		} catch (Exception ex) {
			logger.error("evaluateRule threw exception" + ex.getMessage() + ex);
			// The message ends with ErrorCodes.ERR_TEMP_CODE, and the original exception is kept
			// as the cause.
			throw new ConfigException("evaluateRule threw exception" + ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			try {
				// closeConnection is called statically on DBConnection, without the local conn. It
				// runs even when loadConnection failed, and its errors are only logged.
				DBConnection.closeConnection();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return false;
	}
}
