/*
 * Reads configuration rows from the database and flattens them into one newline-separated text in
 * which each line has six '~'-separated fields: section, name, value, an increment flag, a server
 * flag and a common name. getValues joins the host-table lines and then the config-table lines,
 * and hands the text to ValueHolder to parse. Both queries use the connection from DBConnection
 * and leave it open; only their statements and result sets are closed. Any failure is logged at
 * SEVERE and rethrown as ConfigException.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

/**
* Retrieves the property values from relevant database tables.
*/
public class PropertyValueDBReader {
	
	/**
	 * Host lines come first, then config lines. Every line in both blocks ends with a newline, so
	 * plain concatenation keeps the line format intact.
	 */
	public ValueHolder getValues() throws ConfigException {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getValuesFromServerTable());
		builder.append(getValuesFromConfig());
		return new ValueHolder(builder.toString());
	}
	
	private String getValuesFromServerTable() throws ConfigException {
		String section = "cps";
		StringBuilder builder = new StringBuilder();
		Connection conn = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Only hosts of TYPE 0 are read. Each host becomes two lines in section "cps": one for
			// its external name and one for its RTMP sequence. Both lines have increment false,
			// the server flag true, and the column name as the common name.
			ps = conn.prepareStatement("SELECT A.RTMP_SEQUENCE, A.EXTERNAL_NAME, A.NAME FROM PPS_ENUM_DATA_HOSTS A WHERE A.TYPE=0");
			rs = ps.executeQuery();
			while (rs.next()) {
				String rtmptSeq = rs.getString(1);
				String extName = rs.getString(2);
				String name = rs.getString(3);
				// Example: name srv1 with external name edge1 gives
				// "cps~srv1~edge1~false~true~EXTERNAL_NAME".
				builder.append(section + "~" + name + "~" + extName + "~false~true~EXTERNAL_NAME\n");
				builder.append(section + "~" + name + "~" + rtmptSeq + "~false~true~RTMP_SEQUENCE\n");
			}
		} catch (Exception ex) {
			InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					/* ignore */
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					/* ignore */
				}
			}
		}
		
		return builder.toString();
	}
	
	public String getValuesFromConfig() throws ConfigException {
		StringBuilder builder = new StringBuilder();
		Connection conn = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {		
			ps = conn.prepareStatement("SELECT A.SECTION, A.NAME, A.VALUE, A.COMMON_NAME FROM PPS_CONFIG A ");
			rs = ps.executeQuery();
			while (rs.next()) {
				String name = null;
				String commonName = null;
				String testName = null;
				String section = rs.getString(1);
				name = rs.getString(2);
				boolean increment = false;
				// An integer suffix after the last underscore marks an incremented property. For
				// MAX_PORT_2, index is 8 and num is 2, so testName becomes MAX_PORT, name becomes
				// "2" and increment is true. A non-integer suffix such as NAME_X leaves the name
				// unchanged, and index > 0 skips a name that starts with its only underscore.
				int index = name.lastIndexOf("_"); 
				if (index > 0) {
					try {
						int num = Integer.valueOf(name.substring(index+1));
						testName = name.substring(0, index);
						name = String.valueOf(num);
						increment = true;
					} catch (NumberFormatException e) {
						/* ignore */
					}
				} 
				String valueTxt = rs.getString(3);
				if (valueTxt != null) {
					// Newlines become spaces because each value must fit on one line of the '~'
					// format. A null value is appended as the text "null".
					valueTxt = valueTxt.replace('\n', ' ').trim();
				}
				commonName = rs.getString(4);
				// With no stored common name, the base name before the numeric suffix is used if
				// there is one; otherwise the plain name is used.
				if (commonName == null) {
					if (testName != null) {
						commonName = testName;
					} else {
						commonName = name;
					}
				}
								
				builder.append(section + "~" + name + "~" + valueTxt + "~" + increment + "~false~" + commonName + "\n");
			}
		} catch (Exception ex) {
			InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					/* ignore */
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					/* ignore */
				}
			}
		}
		
		return builder.toString();
	}

}
