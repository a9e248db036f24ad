// Stand-in for the database driver's statement-pool monitor type, for this project (see README):
// only named by ExtConnection.
package macromedia.jdbc.extensions;

public interface ExtStatementPoolMonitor {
}
