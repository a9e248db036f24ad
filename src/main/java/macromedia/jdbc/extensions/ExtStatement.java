package macromedia.jdbc.extensions;

import java.sql.SQLException;

/**
 * Statement extension controlling how large LONGVARCHAR and LONGVARBINARY values are buffered.
 */
public interface ExtStatement {

         /**
         * 
         * The method to set the maximum size (in bytes) that a LONGVARCHAR or LONGVARBINARY 
            * column can have when it is cached in memory. LONGVARBINARY and LONGVARCHAR columns 
            * that are larger than that size will be stored in a temporary file on disk and read
            * from there when needed.
         * 
         */

	public void setLongDataCacheSize(int iLongDataCacheSize) throws SQLException;
	
	/**
        * 
        * The method to get the long data cache size. 
        * 
        */

	public int getLongDataCacheSize() throws SQLException;

}
