/*
 * Compares a new ValueHolder with the values currently stored, as read by PropertyValueDBReader.
 * Each key goes into a delete, insert or update list, and writeDB then applies the lists on the
 * shared connection inside one transaction. Deletes run as one batch, each insert runs on its own
 * statement, and updates run as one batch before the commit. The lists are instance fields that
 * are never cleared, so entries from an earlier write call remain on the same instance.
 */
package com.adobe.connectpro.config.processing;

import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.InstallLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
* Writes modified property values to the configuration database.
*/
public class PropertyValueDBWriter {
	
	List<Value> updateList = new ArrayList<Value>();
	List<Value> insertList = new ArrayList<Value>();
	List<Value> deleteList = new ArrayList<Value>();
	
	public void write(ValueHolder holder, boolean isHosted) throws ConfigException {
		PropertyValueDBReader reader = new PropertyValueDBReader();
		ValueHolder dbValueHolder = reader.getValues();
		Value value = null;
		for (Value newValue : holder.getValues()) {
			// The lookup is by key in the stored values; null means the key has no row yet.
			value = dbValueHolder.getValue(newValue.getKey());
			if (value != null) {
				// Decision order: a stored value flagged for deletion is deleted. A
				// multiple-valued new value replaces the stored one by a delete plus an insert. A
				// blank new value deletes the row. Otherwise the row is updated only when the text
				// differs: stored "80" with new "80" is skipped, but new "8080" is updated.
				if (value.isDelete()) {
					deleteList.add(value);
				} else if (newValue.isMultiple()) {
					deleteList.add(value);
					insertList.add(newValue);
				} else {
					String val = newValue.getValue();
					if (val == null || val.trim().length() == 0) {
						deleteList.add(value);
					} else {
						if (value.getValue() == null && newValue.getValue() == null) {
							continue; //try to protect against null pointer exception
						} else if (value.getValue() == null && newValue.getValue() != null) {
							updateList.add(newValue);
						} else if (value.getValue() != null && newValue.getValue() == null) {
							updateList.add(newValue);
						} else if (!value.getValue().equals(newValue.getValue())) {
							updateList.add(newValue);
						} else {
							if (value.isPassword()) {
								/* for password we will always save the new value */
								updateList.add(newValue);
							}
						} 
					}
				}
			} else {
				// A key with no stored row is inserted only if its new value is non-blank; blank
				// new keys are dropped.
				String val = newValue.getValue();
				if (val != null && val.trim().length() > 0) {
					insertList.add(newValue);
				}
			}
		}
		writeDB();
	} 
	
	private void writeDB() throws ConfigException {
		Connection conn = DBConnection.getConnection();
		PreparedStatement ps = null;
		try {
			// Auto-commit is off so that the deletes, inserts and updates commit together. The
			// finally block rolls back anything uncommitted and turns auto-commit back on for the
			// shared connection.
			conn.setAutoCommit(false);

			String deleteSQL = "DELETE FROM PPS_CONFIG WHERE section=? and name=?;";
			ps = conn.prepareStatement(deleteSQL);
			for (Value value : deleteList) {
				// Each Value receives the statement and the SQL text; the batch runs once, after
				// the loop.
				value.delete(ps, deleteSQL);
			}	
			ps.executeBatch();
			ps.close();
			
			String insertSQL = "INSERT INTO PPS_CONFIG (section, name, common_name, value) VALUES(?, ?, ?, ?);";
			for (Value value : insertList) {
				// A failed insert is logged and skipped, so it does not stop the other inserts or
				// the updates. Each insert gets a fresh statement, which its own finally block
				// closes.
				try {
					ps = conn.prepareStatement(insertSQL);
					value.insert(ps, insertSQL, conn);
					ps.executeBatch();
				} catch (Exception e) {
					InstallLogger.getInstance().log(getClass(), Level.SEVERE, e);
				} finally {
					if (ps != null) {
						ps.close();
					}
				}
			}

			String updateSQL = "UPDATE PPS_CONFIG SET value=?, common_name=? WHERE name like ? and section like ?;";
			ps = conn.prepareStatement(updateSQL);
			for (Value value : updateList) {
				value.createUpdateStmt(ps, updateSQL);
			}	
			ps.executeBatch();
			// The commit is reached only after all three phases. Any exception before it skips the
			// commit and is rethrown as ConfigException.
			conn.commit();
		} catch (Exception ex) {
			InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					/* Ignore */
				}
			}
			if (conn != null) {
				try {
					conn.rollback();
				} catch (Exception e) {
					
				}
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					/* Ignore */
				}
			}
		}
	}
		
	/**
	 * Maps each host name to its host_id for hosts of every type; if a name repeats, the last id
	 * read wins. Each pair is logged at INFO, and the caller's connection is left open.
	 */
	public Map<String, Integer> getHosts(Connection conn) throws ConfigException {
		String sql = "SELECT host_id, name FROM PPS_ENUM_DATA_HOSTS";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				map.put(rs.getString(2), rs.getInt(1));
				InstallLogger.getInstance().log(getClass(), Level.INFO, "Hosts: " + rs.getString(2) + " = " + rs.getInt(1));
			}
		} catch (Exception ex) {
			throw new ConfigException(ErrorCodes.ERR_TEMP_CODE, ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					/* Ignore */
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					/* Ignore */
				}
			}
		}
		return map;
	}

}
