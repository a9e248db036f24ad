// Stand-in for the database driver's message table, for this project (see README): the texts of
// the errors DDBulkLoadFactory raises.
package macromedia.jdbc.sqlserverbase;

public class BaseMessages {

	/** The text of message errno; args and the flag are not used by these messages. */
	public String a(int errno, String[] args, boolean flag) {
		switch (errno) {
		case 6164: return "No connection was given for bulk load.";
		case 6165: return "Bulk load is not supported on this connection.";
		case 6166: return "The connection for bulk load is closed.";
		case 6179: return "Bulk load is not supported on this database version.";
		default: return "Bulk load failed (" + errno + ").";
		}
	}
}
