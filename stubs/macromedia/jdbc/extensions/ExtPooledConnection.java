// Stand-in for the database driver's pooled-connection extension, for this project (see README):
// the members that macromedia.pool calls.
package macromedia.jdbc.extensions;

import java.sql.SQLException;

public interface ExtPooledConnection {

	String getCurrentUser() throws SQLException;

	void setCurrentUser(String user) throws SQLException;
}
