package macromedia.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.lanvadex.airspeed.db.SQLServerUtilityQueries;
import macromedia.jdbc.extensions.ExtConnection;
import macromedia.jdbcx.sqlserver.SQLServerDataSource;

/** The pool as com.lanvadex.airspeed.db.DB uses it, over the driver stand-in (H2 in memory). */
class PooledConnectionDataSourceTest {

	@Test
	void handsOutAWorkingConnectionAndTakesItBack() throws Exception {
		SQLServerDataSource ds = new SQLServerDataSource();
		ds.setDatabaseName("mem:pooltest");
		ds.setUser("sa");
		ds.setPassword("");
		ds.setInitializationString("SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET ROWCOUNT 0; SET LOCK_TIMEOUT 5000");
		PooledConnectionDataSource pool = new PooledConnectionDataSource();
		pool.setDataSourceName("ds/main", ds);
		pool.setPoolName("mainPool");
		pool.setInitialPoolSize(1);
		pool.setMaxPoolSize(5);
		ConnectionPoolMonitor monitor;

		try (Connection con = pool.getConnection()) {
			// The monitor's name is the pool name joined to the user name, "mainPool-sa".
			monitor = PooledConnectionDataSource.getMonitor("mainPool-sa");
			// The single initial connection is the one handed out, so none is left available.
			assertEquals(1, monitor.getNumActive());
			assertEquals(0, monitor.getNumAvailable());
			((ExtConnection) con).setNetworkTimeout(30000);
			try (Statement st = con.createStatement()) {
				st.execute("CREATE TABLE pps_scos (sco_id INT PRIMARY KEY, [name] NVARCHAR(60))");
				st.execute("CREATE TABLE pps_transcripts (sco_id INT, [status] CHAR(1), date_created DATETIME)");
				st.execute("INSERT INTO pps_scos VALUES (1, 'one'), (2, 'two'), (3, 'three')");
				// For sco 1 the 'X' row is excluded, so the latest remaining row is 'F' of
				// 2024-02-01; sco 2 has no transcript, so its status is null; TOP 2 leaves out sco
				// 3.
				st.execute("INSERT INTO pps_transcripts VALUES (1, 'P', '2024-01-01'), (1, 'F', '2024-02-01'), (1, 'X', '2024-03-01'), (3, 'C', '2024-01-01')");
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT TOP 2 s.sco_id, s.[name], t1.status, "
					+ "CONVERT(VARCHAR(10), t1.date_created, 105) AS [day] FROM pps_scos s WITH (NOLOCK) "
					+ "OUTER APPLY (SELECT TOP 1 [status], date_created FROM pps_transcripts t "
					+ "WHERE t.sco_id = s.sco_id AND t.status <> ? ORDER BY date_created DESC) t1 "
					+ "WHERE s.sco_id > ? ORDER BY s.sco_id")) {
				ps.setString(1, "X");
				ps.setInt(2, 0);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(1, rs.getInt("sco_id"));
					assertEquals("F", rs.getString("status"));
					// Style 105 gives dd-mm-yyyy: 2024-02-01 becomes "01-02-2024".
					assertEquals("01-02-2024", rs.getString("day"));
					assertTrue(rs.next());
					assertEquals("two", rs.getString("name"));
					assertNull(rs.getString("status"));
					assertFalse(rs.next());
				}
			}
			// Sco 1 exists, so nothing is inserted and the table keeps three rows.
			try (PreparedStatement ps = con.prepareStatement("IF NOT EXISTS (SELECT 1 FROM pps_scos WITH (ROWLOCK UPDLOCK) WHERE sco_id = ?) "
					+ "INSERT INTO pps_scos (sco_id, [name]) VALUES (?, 'four')")) {
				ps.setInt(1, 1);
				ps.setInt(2, 4);
				ps.executeUpdate();
			}
			// The distinct ids 1, 2 and 3 give a COUNT of 3, which also shows the insert above was
			// skipped.
			try (ResultSet rs = con.createStatement().executeQuery(SQLServerUtilityQueries.wrapWithCount("SELECT DISTINCT TOP 5 sco_id FROM pps_scos"))) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt("COUNT"));
			}
		}

		// Closing the connection returns it to the pool: none active, one available, pool size
		// still 1.
		assertEquals(0, monitor.getNumActive());
		assertEquals(1, monitor.getNumAvailable());
		assertEquals(1, monitor.getPoolSize());
		pool.close();
	}

	@Test
	void hardCapWithoutMaximumHandsOutAConnection() throws Exception {
		SQLServerDataSource ds = new SQLServerDataSource();
		ds.setDatabaseName("mem:pooltest");
		ds.setUser("sa");
		ds.setPassword("");
		ds.setLoginTimeout(1);
		PooledConnectionDataSource pool = new PooledConnectionDataSource();
		pool.setDataSourceName("ds/hardcap", ds);
		pool.setPoolName("hardCapPool");
		// HardCap is set with no maximum pool size; a connection must still be handed out.
		pool.setMaxPoolSizeBehavior("HardCap");

		try (Connection con = pool.getConnection()) {
			assertFalse(con.isClosed());
		}
		pool.close();
	}
}
