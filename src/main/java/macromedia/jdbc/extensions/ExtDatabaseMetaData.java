package macromedia.jdbc.extensions;

import java.sql.SQLException;

/**
 * Maximum lengths the database accepts for the client information values set through
 * ExtConnection.
 */
public interface ExtDatabaseMetaData {
        
        /**
         * The method to get the max length for client application name. 
         * 
         * @return
         * The max length for client application name      
         */
	public int getClientApplicationNameLength() throws SQLException;

        /**
         * The method to get the max length for client host name.   
         * 
         * @return
         * The max length for client host name               
         */
	public int getClientHostNameLength() throws SQLException;

        /**
         * The method to get the max length for client user name.
         * 
         * @return
         * The max length for client user name  
         */
	public int getClientUserLength() throws SQLException;

        /**
         * The method to get the max length for client accounting information.
         * 
         * @return
         * The max length for accounting information
         */
	public int getClientAccountingInfoLength() throws SQLException;

        /**
         * The method to get the max length for client program id.
         * 
         * @return
         * The max length for client program id
         */	
	public int getClientProgramIDLength() throws SQLException;
	
        /**
         * The method to get the max length for client action.
         * 
         * @return
         * The max length for client action
         */		
	public int getClientActionLength() throws SQLException;
	
        /**
         * The method to get the max length for client id.
         * 
         * @return
         * The max length for client id
         */		
	public int getClientIDLength() throws SQLException;
	
        /**
         * The method to get the max length for client module.
         * 
         * @return
         * The max length for client module
         */		
	public int getClientModuleLength() throws SQLException;

}
