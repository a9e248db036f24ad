// Stand-in for the database driver's data source extension, for this project (see README):
// the members that macromedia.pool calls.
package macromedia.jdbc.extensions;

public interface ExtDataSource {

	String getUser();

	String getPassword();

	/** The user name a connection opened for the given user runs as. */
	String getAuthenticatedUser(String user);
}
