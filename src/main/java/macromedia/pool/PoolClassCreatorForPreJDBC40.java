package macromedia.pool;

/*
 * This class is to create PooledConnectionDataSource object for Java versions prior to 1.6.
 */
public class PoolClassCreatorForPreJDBC40 implements PoolClassCreator{
    private static String footprint = "$Revision: #1 $";
	
	/*
	 * Return a PooledConnectionDataSource object.
	 */
	public PooledConnectionDataSource createPooledConnectionDataSource(){
		// Always returns a new base-class instance, never null.
		return new PooledConnectionDataSource();
	}
}
