// Stand-in for the database driver's embedded-connection type, for this project (see README).
// No connection of the H2 stand-in is one, so callers never unlock anything through it.
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {

	boolean unlock(String code) throws SQLException;
}
