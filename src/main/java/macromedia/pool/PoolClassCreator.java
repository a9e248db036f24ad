package macromedia.pool;

/*
 * This is the generic interface which is implemented by platform specific classes
 * and used to create platform specific objects. e.g. prior to Java 1.6 a
 * PooledConnectionDataSource object should be created; for JDBC 4.0 (Java 1.6 and later),
 * a PooledConnectionDataSource40 object should be created.
 */
public interface PoolClassCreator{

	/*
	 * Interface methods for creating platform specific PooledConnectionDataSource object
	 */
	public PooledConnectionDataSource createPooledConnectionDataSource();

	String footprint = "$Revision: #1 $";
}
