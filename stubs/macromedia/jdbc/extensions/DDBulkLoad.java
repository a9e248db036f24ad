// Stand-in for the database driver's bulk-load type, for this project (see README): only named by
// DDBulkLoadFactory. The H2 stand-in offers no bulk load, so the factory reports it unsupported.
package macromedia.jdbc.extensions;

public interface DDBulkLoad {
}
