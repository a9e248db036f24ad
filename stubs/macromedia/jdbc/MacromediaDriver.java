// Stand-in for the database driver's JDBC driver class, for this project (see README): takes
// jdbc:macromedia:sqlserver://host:port;name=value;... URLs and opens the connection through the
// SQLServerDataSource stand-in (H2; databaseName, user and password are read, other settings are
// ignored). Closing the connection closes its physical H2 connection.
package macromedia.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import macromedia.jdbcx.sqlserver.SQLServerDataSource;

public class MacromediaDriver implements Driver {

	private static final String PREFIX = "jdbc:macromedia:sqlserver:";

	static {
		try {
			DriverManager.registerDriver(new MacromediaDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Properties p = new Properties();
		for (String part : url.split(";"))
			if (part.indexOf('=') > 0)
				p.setProperty(part.substring(0, part.indexOf('=')).toLowerCase(), part.substring(part.indexOf('=') + 1));
		if (info != null)
			for (String key : info.stringPropertyNames())
				p.setProperty(key.toLowerCase(), info.getProperty(key));
		SQLServerDataSource ds = new SQLServerDataSource();
		ds.setDatabaseName(p.getProperty("databasename"));
		PooledConnection pc = ds.getPooledConnection(p.getProperty("user"), p.getProperty("password"));
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) {
				try {
					pc.close();
				} catch (SQLException ignored) {
				}
			}

			public void connectionErrorOccurred(ConnectionEvent event) {
			}
		});
		return pc.getConnection();
	}

	public boolean acceptsURL(String url) { return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length()); }
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
	public int getMajorVersion() { return 1; }
	public int getMinorVersion() { return 0; }
	public boolean jdbcCompliant() { return false; }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
