/*
 * Hands out a DDBulkLoad for a JDBC connection after checks that must all pass, otherwise it
 * throws. Each failed check records its own error number. The number is then turned into a
 * SQLException message with SQLState "HY000".
 */
package macromedia.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

import macromedia.jdbc.base.BaseConnectionInternal;
import macromedia.jdbc.sqlserverbase.BaseMessages;

public final class DDBulkLoadFactory
{
    public static final DDBulkLoad getInstance(Connection connection)
        throws SQLException
    {
        // Zero means no check has failed yet, and only then is a bulk loader requested.
        int errno = 0;
        if(connection == null)
            errno = 6164;
        else
        if(connection.isClosed())
            errno = 6166;
        else
        if(!(connection instanceof BaseConnectionInternal))
        {
            errno = 6165;
        } else
        {
            // The product name is matched against a fixed set of exact names, prefixes and
            // suffixes; anything else is rejected like a connection of the wrong class.
            if(connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("Oracle") || connection.getMetaData().getDatabaseProductName().startsWith("DB2") || connection.getMetaData().getDatabaseProductName().endsWith("SQL Server") || connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("Adaptive Server Enterprise") || connection.getMetaData().getDatabaseProductName().startsWith("Informix") || connection.getMetaData().getDatabaseProductName().startsWith("Salesforce") || connection.getMetaData().getDatabaseProductName().startsWith("MySQL"))
            {
                // One product at major version 7 is refused even though its name is accepted
                // above.
                if(connection.getMetaData().getDatabaseProductName().equalsIgnoreCase("Microsoft SQL Server") && connection.getMetaData().getDatabaseMajorVersion() == 7)
                    errno = 6179;
            } else
            {
                errno = 6165;
            }
        }
        DDBulkLoad result = null;
        if(errno == 0)
            try
            {
                result = ((BaseConnectionInternal)connection).b();
            }
            catch(Throwable ex)
            {
                // Any error from the connection while creating the loader becomes the same error
                // as an unsupported connection.
                errno=6165;
            }
        // A null result, whether from a failed check or from the connection, always ends in an
        // exception, so callers never receive null.
        if(result == null)
        {
            BaseMessages messages = new BaseMessages();
            throw new SQLException(messages.a(errno, null, false), "HY000");
        } else
        {
            return result;
        }
    }
}
