/*
 * Reads and writes rows of the PPS_DORRIVAN_ACCOUNT table, keyed by account id, through statements
 * prepared on the caller's Context. The full-record read decrypts the stored shared secret. It
 * tries AES with the row's init vector first and, if that throws, falls back to DES. When
 * ConfigProperty.upgradeDEStoAES is true, the DES path also writes the secret back AES-encrypted
 * with a fresh vector through encryptDorrivanSecretForAcount. The two report-suite updates store
 * the secret and init vector strings exactly as passed, and the abridged read leaves both columns
 * out.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.DorrivanAccount;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DorrivanDAL {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = LogManager.getLogger(DorrivanDAL.class);
	
	/**
	 * Gets an Dorrivan account row for a given account id, with the shared
	 * secret decrypted and the init vector masked.
	 * 
	 * @param ctx
	 * @param accountId
	 * @throws Exception
	 */
	public static Row getDorrivanRecordForAcount(Context ctx,Id accountId ) throws Exception{
		
		// SELECT * brings back every column, including SHARED_SECRET and INIT_VECTOR, which the
		// steps below rewrite in the returned row.
		Statement ps = ctx.prepareStatement(
				"SELECT " +
				" *"+
				" FROM PPS_DORRIVAN_ACCOUNT" +
				" WHERE ACCOUNT_ID = ? ");
		ps.setId(1, accountId);
		// This Row is edited in place and then returned; nothing in this method writes those
		// in-memory edits back to the table.
		Row accountInfo = ps.getRow();
		
		String decryptedValue = "";		
		// The vector is read before decryption because AES needs it; it is reassigned only if the
		// secret gets re-encrypted below.
		String initVector = accountInfo.getString(DorrivanAccount.INIT_VECTOR);
		
		try {
		    // Any exception from the AES attempt, whatever its cause, sends control to the DES
		    // path.
		    decryptedValue = CryptoUtil.decryptAESString(accountInfo.getString(DorrivanAccount.SHARED_SECRET), initVector);
		} catch (Exception ex) {
			logger.info("getDorrivanRecordForAcount falling back to DES");
            // DES takes no vector; if this call throws as well, the exception leaves the method
            // and no row is returned.
            decryptedValue = CryptoUtil.decryptDESString(accountInfo.getString(DorrivanAccount.SHARED_SECRET));
            
            // Only with this flag on does a read change the database: the row gets AES ciphertext
            // plus a new vector, so the next read succeeds on the AES path.
            if (ConfigProperty.upgradeDEStoAES == true) {
                logger.info("Re-encrypting shared secret for account-id=" + accountId.getDatabaseId());
                // The new vector is used for the encryption and stored beside the ciphertext,
                // because the AES decryption above reads the vector from that same row.
                initVector = CryptoUtil.getRandomInitVector();
                String encryptedValue = CryptoUtil.encryptAESString(decryptedValue, initVector);
                encryptDorrivanSecretForAcount(ctx, accountId, encryptedValue, initVector);
            }          
		} 
		// The plaintext replaces the ciphertext only in the returned row; the table keeps the
		// encrypted value.
		accountInfo.set(DorrivanAccount.SHARED_SECRET, decryptedValue);
		// The in-memory row still holds the vector read by the query, even after an upgrade has
		// written a new one. So a row whose stored vector was null keeps null here, and any
		// non-null vector is replaced by the placeholder.
		if (accountInfo.contains(DorrivanAccount.INIT_VECTOR) && accountInfo.getString(DorrivanAccount.INIT_VECTOR) != null) {
		    accountInfo.set(DorrivanAccount.INIT_VECTOR, "xxxx");
		}        

		return accountInfo;	
	}

	/**
	 * Writes SHARED_SECRET and INIT_VECTOR in one statement so the two stay paired. The vector
	 * passed must be the one used to produce encryptedValue, or later AES decryption of this row
	 * will throw and fall back to DES.
	 */
	public static void encryptDorrivanSecretForAcount(Context ctx,Id accountId, String encryptedValue, String initVector) throws Exception {
        
        Statement ps = ctx.prepareStatement(
                "UPDATE PPS_DORRIVAN_ACCOUNT" +
                " SET SHARED_SECRET = ?," +
                " INIT_VECTOR = ?" +                  
                " WHERE (ACCOUNT_ID = ?)");
        ps.setString(1, encryptedValue);
        ps.setString(2, initVector);        
        ps.setId(3, accountId);
        ps.executeUpdate();
    }
	
	/**
	 * Switches the account to a customer-supplied report suite. ADOBE_PROVIDED=0 and IS_IN_USE=1
	 * are fixed in the SQL, CUSTOM_REPORT_SUITE_ID takes reportSuite, and ACCOUNT_STATUS is left
	 * as it was.
	 */
	public static void updateCustomReportSuite(Context ctx,Id accountId, String userName, String sharedSecret, String reportSuite , String companyName, String endPoint, String trackingServer, String visitorNamespace, String initVector) throws Exception{
	
		Statement updateStatement = ctx.prepareStatement(
		"UPDATE PPS_DORRIVAN_ACCOUNT" +
		" SET  USER_NAME=?"+
		" ,SHARED_SECRET=?"+
		" ,CUSTOM_REPORT_SUITE_ID=?"+
		" ,VISITOR_NAMESPACE=?"+
		" ,TRACKING_SERVER=?"+
		" ,ADOBE_PROVIDED=0"+
		" ,COMPANY_NAME=?"+
		" ,ENDPOINT=?"+
		" ,IS_IN_USE =1"+
		" ,INIT_VECTOR =?"+
		" WHERE (ACCOUNT_ID = ?)");
		
		// Indexes follow the placeholder order in the SQL, not the parameter list:
		// visitorNamespace is bound to 4 and trackingServer to 5, although the signature declares
		// them the other way round.
		updateStatement.setString(1, userName);
		updateStatement.setString(2, sharedSecret);
		updateStatement.setString(3,reportSuite);
		updateStatement.setString(4, visitorNamespace);
		updateStatement.setString(5, trackingServer);
		updateStatement.setString(6, companyName);
		updateStatement.setString(7,endPoint);
		updateStatement.setString(8, initVector);
		updateStatement.setId(9, accountId);
		
		updateStatement.executeUpdate();			
	}

	/**
	 * This is the provided-suite counterpart: ADOBE_PROVIDED=1, IS_IN_USE=1 and ACCOUNT_STATUS
	 * "active" are set, and no report-suite id column is written. The abridged read then reports
	 * ADOBE_PROVIDED_REPORT_SUITE_ID for such rows.
	 */
	public static void updateAdobeReportSuite(Context ctx,Id accountId, String userName, String sharedSecret,   String companyName, String endPoint, String trackingServer, String visitorNamespace, String initVector) throws Exception{
			
		Statement updateStatement = ctx.prepareStatement(
		"UPDATE PPS_DORRIVAN_ACCOUNT" +
		" SET  USER_NAME=?"+
		" ,SHARED_SECRET=?"+	
		" ,VISITOR_NAMESPACE=?"+
		" ,TRACKING_SERVER=?"+
		" ,ADOBE_PROVIDED=1"+	
		" ,COMPANY_NAME=?"+
		" ,ENDPOINT=?"+
		" ,IS_IN_USE =1"+
		" ,ACCOUNT_STATUS=?"+
		" ,INIT_VECTOR=?"+
		" WHERE (ACCOUNT_ID = ?)");
		
		updateStatement.setString(1, userName);
		updateStatement.setString(2, sharedSecret);	
		updateStatement.setString(3, visitorNamespace);
		updateStatement.setString(4, trackingServer);
		updateStatement.setString(5, companyName);
		updateStatement.setString(6,endPoint);
		updateStatement.setString(7, "active");
		updateStatement.setString(8, initVector);
		updateStatement.setId(9, accountId);
		
		updateStatement.executeUpdate();			
	}

	/**
	 * Gets an abridged Dorrivan account row for a given account id.
	 * 
	 * @param ctx
	 * @param accountId
	 * @throws Exception
	 */
	public static Row getDorrivanAbridgedRecordForAcount(Context ctx,Id accountId ) throws Exception{
		
		// The CASE returns ADOBE_PROVIDED_REPORT_SUITE_ID only when ADOBE_PROVIDED is 1, and
		// CUSTOM_REPORT_SUITE_ID for 0 or NULL. Either value appears under the single alias
		// report-suite-id.
		Statement ps = ctx.prepareStatement(
				"SELECT " +
				" ACCOUNT_ID,"+
				" case when ADOBE_PROVIDED = 1 then ADOBE_PROVIDED_REPORT_SUITE_ID else  CUSTOM_REPORT_SUITE_ID end as 'report-suite-id' ,"+
				" VISITOR_NAMESPACE,"+
				" TRACKING_SERVER,"+
				" ENDPOINT,"+
				" ADOBE_PROVIDED,"+
				" IS_IN_USE,"+
				" COMPANY_NAME,"+
				" USER_NAME,"+				
				" ACCOUNT_STATUS"+					
				" FROM PPS_DORRIVAN_ACCOUNT" +
				" WHERE ACCOUNT_ID = ? ");
		
		ps.setId(1, accountId);
		return ps.getRow();	
	}
	
	/**
	 * Enables or disables analytics for the account.
	 * @param ctx
	 * @param accountId
	 * @param bEnable
	 * @throws Exception
	 */
	public static void changeAnalyticsForAccount(Context ctx, Id accountId, boolean bEnable ) throws Exception{
		
		Statement ps = ctx.prepareStatement(
				"UPDATE PPS_DORRIVAN_ACCOUNT" +
				" SET IS_IN_USE = ?"+
				" WHERE (ACCOUNT_ID = ?)");
				// The boolean maps to 1 or 0, the same values the report-suite updates write into
				// IS_IN_USE.
				ps.setLong(1, bEnable ? 1 : 0 );
				ps.setId(2, accountId);
				
				ps.executeUpdate();		
	}
	
	/**
	 * sets the ACCOUNT_STATUS in database for the Dorrivan Account
	 * @param ctx
	 * @param status
	 * @param account
	 * @throws Exception
	 */
	public static void updateDorrivanAccountStatus( Context ctx, String status , Id account )throws Exception{
		
		// The status string is stored verbatim with no check; the only other writer of this column
		// here is updateAdobeReportSuite, which sets "active".
		Statement ps = ctx.prepareStatement("UPDATE PPS_DORRIVAN_ACCOUNT set account_status = ? where account_id = ? ");
		ps.setString(1, status );
        ps.setId(2, account);
        ps.executeUpdate();
        
	}
	
}
