package macromedia.jdbc.extensions;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Driver-specific connection operations; the Client* accessors work on values held by the client,
 * while their counterparts without the Client prefix also apply the value to or read it from the
 * database.
 */
public interface ExtConnection {
    /**
     * Set the client application name.
     *
     * <p></p>
     *
     * @param clientApplicationName The client application name.
     */
    public void setClientApplicationName(String clientApplicationName)
        throws SQLException;

    /**
     * Get the client application name.
     *
     * <p></p>
     *
     * @return The client application name.
     */
    public String getClientApplicationName()
        throws SQLException;

    /**
     * Set the application name associated with the connection.  This methods
     * differs from setClientApplicationName() in that it will actually apply
     * the application name to the database as well.
     *
     * @param applicationName The application name.
     */
    public void setApplicationName(String applicationName)
        throws SQLException;

    /**
     * Get the application name associated with the connection.  This methods
     * differs from getClientApplicationName() in that it will actually query
     * the application name from the database itself.
     *
     * @return The application name.
     */
    public String getApplicationName()
        throws SQLException;

    /**
     * Set the client host name.
     *
     * <p></p>
     *
     * @param clientHostName The client host name.
     */
    public void setClientHostName(String clientHostName)
        throws SQLException;

    /**
     * Get the client host name.
     *
     * <p></p>
     *
     * @return The client host name.
     */
    public String getClientHostName()
        throws SQLException;

    /**
     * Set the client user name.
     *
     * <p></p>
     *
     * @param clientUser The client user name.
     */
    public void setClientUser(String clientUser)
        throws SQLException;

    /**
     * Get the client user name.
     *
     * <p></p>
     *
     * @return The client user name.
     */
    public String getClientUser()
        throws SQLException;

    /**
     * Set the client accounting info.
     *
     * <p></p>
     *
     * @param clientAccountingInfo The client accounting information.
     */
    public void setClientAccountingInfo(String clientAccountingInfo)
        throws SQLException;

    /**
     * Get the client accounting info.
     *
     * <p></p>
     *
     * @return The client accounting information.
     */
    public String getClientAccountingInfo()
        throws SQLException;

    /**
     * Set the accounting info.  This methods
     * differs from setClientAccountingInfo() in that it will actually apply
     * the accounting info to the database as well.
     *
     * @param accountingInfo The accounting info.
     */
    public void setAccountingInfo(String accountingInfo)
        throws SQLException;

    /**
     * Get the accounting info.  This methods
     * differs from getClientAccountingInfo() in that it will actually query
     * the accounting info from the database itself.
     *
     * @return The accounting info.
     */
    public String getAccountingInfo()
        throws SQLException;

    /**
     * Set the client program ID.
     *
     * <p></p>
     *
     * @param clientProgramID The client program ID.
     */
    public void setClientProgramID(String clientProgramID)
        throws SQLException;

    /**
     * Get the client program ID.
     *
     * <p></p>
     *
     * @return The client program ID.
     */
    public String getClientProgramID()
        throws SQLException;

    /**
     * Set the program ID associated with the connection.  This methods
     * differs from setClientProgramID() in that it will actually apply
     * the program ID to the database as well.
     *
     * @param programID The program ID.
     */
    public void setProgramID(String programID)
        throws SQLException;

    /**
     * Get the program ID associated with the connection.  This methods
     * differs from getClientProgramID() in that it will actually query
     * the program ID from the database itself.
     *
     * @return The program ID.
     */
    public String getProgramID()
        throws SQLException;

    /**
     * Abort the connection.  This method will attempt to either asynchronously
     * close the connection, or improve the efficiency of a subsequent
     * Connection.close() call.
     *
     * <p></p>
     */
    public void abortConnection()
        throws SQLException;

    /**
     * Get the current user.
     *
     * <p></p>
     *
     * @return The current user.
     */
    public String getCurrentUser()
        throws SQLException;

    /**
     * Change the current user.
     *
     * <p></p>
     *
     * @param user The initial user.
     */
    public void setCurrentUser(String user)
        throws SQLException;

    /**
     * Change the current user.
     *
     * <p></p>
     *
     * @param user The initial user.
     * @param props The properties.
     */
    public void setCurrentUser(String user,
                               Properties props)
        throws SQLException;

    /**
     * Change the current user.
     *
     * <p></p>
     *
     * @param subject The initial subject.
     */
    public void setCurrentUser(Subject subject)
        throws SQLException;

    /**
     * Change the current user.
     *
     * <p></p>
     *
     * @param subject The initial subject.
     * @param props The properties.
     */
    public void setCurrentUser(Subject subject,
                               Properties props)
        throws SQLException;

    /**
     * Reset to the initial user.
     *
     * <p></p>
     */
    public void resetUser()
        throws SQLException;

    /**
     * Check if the driver supports reauthentication.
     *
     * <p></p>
     *
     * @return True if the driver supports reauthentication, false otherwise.
     */
    public boolean supportsReauthentication()
        throws SQLException;

    /**
     * Get the statement pool monitor.
     *
     * <p></p>
     *
     * @return The statement pool monitor (null if there is none).
     */
    public ExtStatementPoolMonitor getStatementPoolMonitor()
        throws SQLException;

    /**
     * Set a connection attribute.
     *
     * <p></p>
     *
     * @param attrName the attribute name.
     * @param attr the object representing the attribute.
     */
    public void setAttribute(String attrName,
                             Object attr)
        throws SQLException;

    /**
     * Get a connection attribute.
     *
     * <p></p>
     *
     * @param attrName the attribute name.
     * @return The attribute.
     */
    public Object getAttribute(String attrName)
        throws SQLException;

    /**
     * Create a new structure.
     * 
     */    
    public Struct createStruct(String className, 
                               Object[] attributes) 
    throws SQLException;

    /**
     * Create a new array.
     * 
     */        
    public Array createArray(String className, 
                             Object[] elements) 
    throws SQLException;

    /**
     * Get the communication character set.
     *      
     */           
    public String getCommunicationCharset() 
    throws SQLException;

    /**
     * Get the unicode interface character set.
     *      
     */   
    public String getUnicodeCommunicationCharset() 
    throws SQLException;

    /**
     * Get the network timeout.
     *      
     */       
    public int getNetworkTimeout()
        throws SQLException;

    /**
     * Set the network timeout.
     *      
     */   
    public void setNetworkTimeout(int milliseconds)
        throws SQLException;
}
