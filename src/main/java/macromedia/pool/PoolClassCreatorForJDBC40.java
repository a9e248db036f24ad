package macromedia.pool;

/*
 * This class is to create PooledConnectionDataSource40 object for JDBC 4.0(JRE/JDK 1.6).
 */
public class PoolClassCreatorForJDBC40 implements PoolClassCreator{

    private static String footprint = "$Revision: #1 $";	
    
	/*
	 * PooledConnectionDataSource40 class is created via dynamic class loading.
	 */
    static String pooledConnectionDataSourceClassName = "macromedia.pool.PooledConnectionDataSource40";
	
	/*
	 * Returns a PooledConnectionDataSource40 object, or null if it cannot be created.
	 */
	public PooledConnectionDataSource createPooledConnectionDataSource(){
		PooledConnectionDataSource poolDs = null;

		try {
			// The subclass is loaded by name. Any Exception from loading, instantiating or casting
			// leaves poolDs null.
			Class poolDsClass = Class.forName(pooledConnectionDataSourceClassName);
			poolDs = (PooledConnectionDataSource)poolDsClass.newInstance();
		} catch (Exception e) {
		}
	
		return poolDs;
	}
}
