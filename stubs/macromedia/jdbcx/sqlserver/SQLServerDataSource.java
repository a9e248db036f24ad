// Stand-in for the database driver's SQL Server data source, for this project (see README). The
// SQL Server it was made for cannot run here: every connection goes to H2, embedded, in
// MODE=MSSQLServer with names kept as written and matched without regard to case.
//   databaseName "mem:NAME"  -> jdbc:h2:mem:NAME (kept while the JVM runs; for tests)
//   any other databaseName   -> jdbc:h2:file:<application.home>/data/<databaseName> (the system
//                               property application.home, "." when unset; "main" when no name),
//                               left open at JVM exit for the server's own shutdown to use and close
// serverName, portNumber and the failover, encryption and authentication settings are kept only to
// be read back. User and password go to H2. The first physical connection to each database in this
// JVM runs <application.home>/db/schema.sql (RUNSCRIPT) when that file exists. The initialization
// string runs on each new physical connection; like all SQL it passes SqlRewriter on its way to H2,
// which drops what H2 has no counterpart for (SET ROWCOUNT, SET LANGUAGE, ...). Pooled connections
// answer the pool's driver check ({call ddtc(?)} after the --!ddtc! mark) and report closes to the
// pool; their logical connections are ExtConnection (no reauthentication; the network timeout has
// no use in embedded H2). H2's duplicate-key errors come back as the server's error 2601.
package macromedia.jdbcx.sqlserver;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import macromedia.jdbc.extensions.ExtConnection;
import macromedia.jdbc.extensions.ExtDataSource;
import macromedia.jdbc.extensions.ExtPooledConnection;

public class SQLServerDataSource implements ConnectionPoolDataSource, ExtDataSource, Serializable {

	private String serverName, databaseName, user, password, authenticationMethod, initializationString;
	private String alternateServers, failoverMode, failoverGranularity, encryptionMethod;
	private int portNumber, maxPooledStatements, connectionRetryCount, connectionRetryDelay, loginTimeout;
	private boolean failoverPreconnect, validateServerCertificate;
	private transient PrintWriter logWriter;
	/** The databases whose schema script has run in this JVM. */
	private static final Set<String> SCHEMA_RUN = new HashSet<>();

	public String getServerName() { return serverName; }
	public void setServerName(String v) { serverName = v; }
	public int getPortNumber() { return portNumber; }
	public void setPortNumber(int v) { portNumber = v; }
	public String getDatabaseName() { return databaseName; }
	public void setDatabaseName(String v) { databaseName = v; }
	public String getUser() { return user; }
	public void setUser(String v) { user = v; }
	public String getPassword() { return password; }
	public void setPassword(String v) { password = v; }
	public String getAuthenticationMethod() { return authenticationMethod; }
	public void setAuthenticationMethod(String v) { authenticationMethod = v; }
	public String getInitializationString() { return initializationString; }
	public void setInitializationString(String v) { initializationString = v; }
	public int getMaxPooledStatements() { return maxPooledStatements; }
	public void setMaxPooledStatements(int v) { maxPooledStatements = v; }
	public String getAlternateServers() { return alternateServers; }
	public void setAlternateServers(String v) { alternateServers = v; }
	public int getConnectionRetryCount() { return connectionRetryCount; }
	public void setConnectionRetryCount(int v) { connectionRetryCount = v; }
	public int getConnectionRetryDelay() { return connectionRetryDelay; }
	public void setConnectionRetryDelay(int v) { connectionRetryDelay = v; }
	public String getFailoverMode() { return failoverMode; }
	public void setFailoverMode(String v) { failoverMode = v; }
	public boolean getFailoverPreconnect() { return failoverPreconnect; }
	public void setFailoverPreconnect(boolean v) { failoverPreconnect = v; }
	public String getFailoverGranularity() { return failoverGranularity; }
	public void setFailoverGranularity(String v) { failoverGranularity = v; }
	public String getEncryptionMethod() { return encryptionMethod; }
	public void setEncryptionMethod(String v) { encryptionMethod = v; }
	public boolean getValidateServerCertificate() { return validateServerCertificate; }
	public void setValidateServerCertificate(boolean v) { validateServerCertificate = v; }

	public String getAuthenticatedUser(String u) { return u != null ? u : user; }

	public PrintWriter getLogWriter() { return logWriter; }
	public void setLogWriter(PrintWriter out) { logWriter = out; }
	public int getLoginTimeout() { return loginTimeout; }
	public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(user, password);
	}

	public PooledConnection getPooledConnection(String u, String p) throws SQLException {
		String name = databaseName == null || databaseName.isEmpty() ? "main" : databaseName;
		String url = name.startsWith("mem:") ? "jdbc:h2:" + name + ";DB_CLOSE_DELAY=-1"
				: "jdbc:h2:file:" + new File(System.getProperty("application.home", "."), "data/" + name).getAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE";
		Properties props = new Properties();
		props.setProperty("user", u == null ? "" : u);
		props.setProperty("password", p == null ? "" : p);
		Connection con = new org.h2.Driver().connect(url + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,DAY,MONTH,YEAR,HOUR,MINUTE,SECOND,LIMIT,ROWNUM", props);
		File schema = new File(System.getProperty("application.home", "."), "db/schema.sql");
		synchronized (SCHEMA_RUN) {
			if (!SCHEMA_RUN.contains(url) && schema.isFile())
				try (Statement st = con.createStatement()) {
					st.execute("RUNSCRIPT FROM '" + schema.getAbsolutePath().replace("'", "''") + "'");
				}
			SCHEMA_RUN.add(url);
		}
		if (initializationString != null)
			try (Statement st = con.createStatement()) {
				st.execute(SqlRewriter.of(initializationString).sql);
			}
		return new Pooled(con, props.getProperty("user"));
	}

	/** One physical H2 connection, handed out as logical connections that report their close. */
	private static class Pooled implements PooledConnection, ExtPooledConnection {
		private final Connection con;
		private final String currentUser;
		private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

		Pooled(Connection con, String currentUser) {
			this.con = con;
			this.currentUser = currentUser;
		}

		public String getCurrentUser() { return currentUser; }

		public void setCurrentUser(String u) throws SQLException {
			if (!currentUser.equals(u))
				throw new SQLFeatureNotSupportedException("Reauthentication is not supported.");
		}

		public Connection getConnection() throws SQLException {
			if (con.isClosed())
				throw new SQLException("The pooled connection is closed.", "08003");
			return (Connection) proxy(new Class<?>[] { Connection.class, ExtConnection.class }, new Logical());
		}

		public void close() throws SQLException { con.close(); }
		public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
		public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }
		public void addStatementEventListener(StatementEventListener l) { }
		public void removeStatementEventListener(StatementEventListener l) { }

		private class Logical implements InvocationHandler {
			private boolean closed;

			public Object invoke(Object self, Method m, Object[] args) throws Throwable {
				String name = m.getName();
				if (name.equals("isClosed"))
					return closed;
				if (name.equals("close")) {
					if (!closed) {
						closed = true;
						for (ConnectionEventListener l : listeners)
							l.connectionClosed(new ConnectionEvent(Pooled.this));
					}
					return null;
				}
				if (closed)
					throw new SQLException("The connection is closed.", "08003");
				if (m.getDeclaringClass() == ExtConnection.class) {
					if (name.equals("supportsReauthentication"))
						return false;
					if (name.equals("setNetworkTimeout"))
						return null;
					throw new SQLFeatureNotSupportedException(name);
				}
				if (name.equals("prepareCall") && ((String) args[0]).startsWith("--!ddtc!"))
					return proxy(new Class<?>[] { CallableStatement.class }, new DriverCheck());
				SqlRewriter sql = null;
				if (name.equals("prepareStatement") || name.equals("prepareCall") || name.equals("nativeSQL")) {
					sql = SqlRewriter.of((String) args[0]);
					args[0] = sql.sql;
				}
				Object result = call(con, m, args);
				if (result instanceof Statement)
					return proxy(new Class<?>[] { m.getReturnType() }, new Stmt((Statement) result, (Connection) self, sql == null ? null : sql.params));
				return result;
			}
		}
	}

	/** A statement whose SQL passes SqlRewriter and whose ? markers follow the rewritten text. */
	private static class Stmt implements InvocationHandler {
		private final Statement st;
		private final Connection logical;
		private final int[] params;

		Stmt(Statement st, Connection logical, int[] params) {
			this.st = st;
			this.logical = logical;
			this.params = params;
		}

		public Object invoke(Object self, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (name.equals("getConnection"))
				return logical;
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("execute") || name.equals("addBatch")))
				args[0] = SqlRewriter.of((String) args[0]).sql;
			if (params != null && name.startsWith("set") && args.length > 1 && args[0] instanceof Integer && m.getDeclaringClass() != Statement.class) {
				int original = (Integer) args[0];
				for (int i = 0; i < params.length; i++)
					if (params[i] == original) {
						args[0] = i + 1;
						call(st, m, args);
					}
				return null;
			}
			try {
				return call(st, m, args);
			} catch (SQLException e) {
				// H2's duplicate key ("PUBLIC.INDEX ON PUBLIC.TABLE(...") is reported as SQL Server reports it (2601)
				java.util.regex.Matcher d = java.util.regex.Pattern.compile("\"(?:\\w+\\.)?(\\w+) ON (?:\\w+\\.)?(\\w+)\\(").matcher(String.valueOf(e.getMessage()));
				if (e.getErrorCode() != org.h2.api.ErrorCode.DUPLICATE_KEY_1 || !d.find())
					throw e;
				throw new SQLException("Cannot insert duplicate key row in object 'dbo." + d.group(2) + "' with unique index '" + d.group(1) + "'.", "23000", 2601, e);
			}
		}
	}

	/** The driver's answer to the pool's check call. */
	private static class DriverCheck implements InvocationHandler {
		private long key;

		public Object invoke(Object self, Method m, Object[] args) throws Throwable {
			switch (m.getName()) {
			case "setLong": key = (Long) args[1]; return null;
			case "getLong": return (key ^ 0x1B69B4BE052FAB1L) / 3L;
			case "execute": return false;
			default: return null;
			}
		}
	}

	private static Object proxy(Class<?>[] types, InvocationHandler h) {
		return Proxy.newProxyInstance(SQLServerDataSource.class.getClassLoader(), types, h);
	}

	private static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
