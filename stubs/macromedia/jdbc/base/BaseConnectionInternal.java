// Stand-in for the database driver's internal connection type, for this project (see README):
// the member DDBulkLoadFactory calls. No connection of the H2 stand-in is one.
package macromedia.jdbc.base;

import java.sql.SQLException;

import macromedia.jdbc.extensions.DDBulkLoad;

public interface BaseConnectionInternal {

	/** The bulk-load object of this connection. */
	DDBulkLoad b() throws SQLException;
}
