/*
 * Subclass whose isWrapperFor and unwrap decide by casting this object to the requested type,
 * instead of the parent's fixed false and exception.
 */
package macromedia.pool;

import java.sql.SQLException;

public class PooledConnectionDataSource40 extends PooledConnectionDataSource {
	public static String footprint = "$Revision: #1 $"; 

    @Override
    public boolean isWrapperFor(Class<?> iface) 
    {
        try {
            // Class.cast throws ClassCastException when this object is not an instance of iface.
            iface.cast(this);
            return true;
        }
        catch (ClassCastException cce) {
            return false;
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException 
    {
        try {
            return iface.cast(this);
        }
        catch (ClassCastException cce) {
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        }
    }    
}
