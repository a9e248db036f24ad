package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class that provides login suspension functionality 
 * for local/external users of a given account.
 */
public class LoginSuspensionHelper {
    /**
     * All lock-state checks go through this user id. The lock below is per instance, so it only
     * serializes callers that share this helper.
     */
    private Id userId = null;
    private final Object lock = new Object();
    
    /**
     * Constructor for LoginSuspensionHelper.
     * @param ctx Context to access DAL and other system features.
     * @param userId The user id for which this login counter is 
     * maintained.
     */
    LoginSuspensionHelper(Context ctx, Id userId) throws Exception {
        this.userId = userId;
    }
    
    /**
     * Checks if the user exists or not.
     * @param ctx Context to access DAL.
     * @return True if the user exists, false otherwise.
     */
    public boolean exists(Context ctx) {
    	Boolean userExists = Boolean.TRUE;
    	try {
            // Any failure to fetch, not only a missing row, is reported as the user not existing.
            ctx.fetch(Principal.class,
                              Long.valueOf(userId.getDatabaseId()));
        } catch (Exception e) {
          userExists = Boolean.FALSE;
        }
    	return userExists.booleanValue();
    }
        
    /**
     * Increments the invalid login counter for the user for which
     * this object instance is created.
     * @param ctx Context to access DAL.
     * @throws Exception On error accessing DAL.
     */
    public void incrementLoginAttempts(Context ctx) throws Exception {
        synchronized(lock) {            
            // Counting happens only while the user is not currently suspended, so failed logins
            // during a suspension do not raise the count.
            Date unlockDate = PrincipalDAL.getUnlockDateForUser(ctx, userId);            
            // If user is not locked or was previously 
            // locked but has been unlocked.
            if (unlockDate == null || ctx.getDate().after(unlockDate)) {
                
                // Increment login attempts
                Long loginAttempts = PrincipalDAL.
                    incrementUserLoginAttempts(ctx, userId);            
                
                // Check if needs to be locked
                if (loginAttempts >= 
                    ConfigProperty.loginAttemptsBeforeLockOut) {
                    
                    // The returned unlock date is only stored in the local variable and is not
                    // used after this.
                    unlockDate = PrincipalDAL.
                        suspendUserForTooManyIncorrectLogins(ctx, userId);
                    
                    //send email to user that account is locked
                    // check for external user
                    if (isExternalUser(ctx))
                    {
                    	// if external user, send account locked email only if password reset 
                    	// is enabled
                    	if (ConfigProperty.externalUserPasswordChange == true)
                    	{
                    		emailUserNew(ctx, PrincipalManager.isSuspendUntilReset(ctx, ctx.getAccount()), false);
                    	}
                    }
                    else
                    {
                    	emailUserNew(ctx, PrincipalManager.isSuspendUntilReset(ctx, ctx.getAccount()), false);
                    }                 
                }                
            }
        }
    }
    
    /**
     * Checks if the user is locked or not.
     * @param ctx Context to access DAL.
     * @return Returns true if locked otherwise false.
     * @throws Exception On error accessing DAL.
     */
    public Boolean isLocked(Context ctx) throws Exception {
        synchronized(lock) {
            
            Date unlockDate = PrincipalDAL.
                getUnlockDateForUser(ctx, userId);
            
            // The first read uses wall-clock time, while incrementLoginAttempts compares against
            // ctx.getDate().
            if (unlockDate != null && (new Date()).before(unlockDate)) {
                // User still locked
                return Boolean.TRUE;
            } else {
                // Check again
                unlockDate = PrincipalDAL.
                    getUnlockDateForUser(ctx, userId);
                
                // An unlock date exactly equal to now passes neither before nor after, so this
                // returns locked.
                if (unlockDate == null || (new Date()).after(unlockDate)) {
                    // User not locked
                    return Boolean.FALSE;
                } else {
                    // User still locked
                    return Boolean.TRUE;
                }
            }
        }
    }
    
    /**
     * Resets invalid login counter for this user.
     * @param ctx Context to access DAL.
     * @throws Exception On error accessing DAL.
     */
    public void resetLoginCounter(Context ctx) 
    		throws Exception {
        synchronized(lock) {
        	PrincipalDAL.resetUserLoginAttempts(ctx, userId);
        }
    }
    
    /**
     * Sends the attack-suspected account locked notification email to this user.
     * @param ctx Context to access DAL.
     * @throws Exception On error accessing DAL.
     */
    
    public void lockMaliciousUser(Context ctx) throws Exception
    {
    	emailUserNew (ctx, false, true);
    }
    /**
     * Sends the current (new) default user lockout notification email. This email includes a password reset link.
     * @param ctx Context to access DAL.
     * @throws Exception On error accessing DAL.
     */    
    
    private void emailUserNew(Context ctx, boolean isSuspendUntilReset, boolean isAttackSuspected) throws Exception
    {
    	Row principalRow = ctx.fetch(Principal.class,
                Long.valueOf(userId.getDatabaseId()));
    	
    	String noReplyAddress = Mail.getNoreplyEmailAddress();
    	
    	//First, generate a key suitable to send on an email
    	String passwordKey = SecureHashUtil.getRandomString(12);
    	  
    	//Set this key in the principal record for validation when the reset request comes        
    	PrincipalDAL.updateUserPasswordKeyByLogin(ctx, principalRow.getString(Principal.LOGIN), 
    			passwordKey, principalRow.getId(Principal.ACCOUNT_ID));
    
    	//now get the baseurl and contact person
        Row accountObj = ctx.fetch(new Account(
                principalRow.getId(Principal.ACCOUNT_ID)));
        
        Account accountInfo = new Account(ctx, accountObj);
        
        String baseUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME);
        
        Map<String,String> primaryContact = fetchPrimaryContact(ctx, 
        		principalRow.getId(Principal.ACCOUNT_ID));
        // A name or email field missing from the account shows as the text "null" in the contact
        // string.
        String contact = primaryContact.get(FieldName.AF_FIRST_NAME) + " " + 
        		primaryContact.get(FieldName.AF_LAST_NAME) + 
        		" (" + primaryContact.get(FieldName.AF_EMAIL) + ")";
        
        String supportContact = ConfigProperty.systemEmail;
    		
        //get the details together
        Map<String, String> details = new HashMap<String, String>();		
        
        // Suspend-until-reset takes precedence over attack-suspected; when neither flag is set the
        // plain suspension template is used.
        if (isSuspendUntilReset) {
        	details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.USER_SUSPENDED_RESET_NOTIFICATION);
        } else if (isAttackSuspected) {
        	details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.USER_SUSPENDED_ATTACK_SUSPECTED);
        } else {
        	details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.USER_SUSPENDED_NOTIFICATION);
        }
        // The recipient is the user's own email ACL field, not the account contact.
        details.put(FieldName.AF_AD_EMAIL_TO, ACLDAL.getAclFieldValue(ctx, userId, "email"));
        details.put(FieldName.AF_AD_USER_FULL_NAME, principalRow.getString(Principal.NAME));
        details.put(FieldName.AF_AD_USER_LOGIN, principalRow.getString(Principal.LOGIN));
        details.put(FieldName.AF_AD_USER_EMAIL, contact);
        details.put(FieldName.AF_AD_FROM_NAME, "Adobe Connect Notifications");
        details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
        details.put(FieldName.AF_AD_LOGIN_ATTEMPTS, String.valueOf(ConfigProperty.loginAttemptsBeforeLockOut));
        details.put(FieldName.AF_AD_MINUTES_SUSPENDED, String.valueOf(ConfigProperty.userLockOutPeriod));
        details.put(FieldName.AF_AD_BASE_URL, baseUrl);
        details.put(FieldName.AF_AD_PASSWORD_KEY, passwordKey);
        details.put(FieldName.AF_AD_ACCOUNT_CONTACT, supportContact);
              
    	//get and send the email
        BatchManager.sendEMail(ctx, null, userId, details, null, null);
       
    }
    
    private Map<String, String> fetchPrimaryContact(Context ctx, Id accountId) throws Exception {
    	  Map<String,String> result = new HashMap<String,String>();
    	  Rows rows = ACLDAL.getFields(ctx, accountId);
          Iterator<Row> iter = rows.iterator();
          while (iter.hasNext()) {
            Row row = iter.next();
            // Assumes every field row has a name; a null name would throw here. A repeated field
            // name keeps its last value.
            if (row.getString("name").equals(FieldName.AF_EMAIL)) {
            	result.put(FieldName.AF_EMAIL, row.getString(AclField.VALUE));
            } else if (row.getString("name").equals(FieldName.AF_FIRST_NAME)) {
            	result.put(FieldName.AF_FIRST_NAME, row.getString(AclField.VALUE));
            } else if (row.getString("name").equals(FieldName.AF_LAST_NAME)) {
            	result.put(FieldName.AF_LAST_NAME, row.getString(AclField.VALUE));
            }
          }
          return result;
        }

        
	/**
	 * Check to see if the user is external
	 */
	protected boolean isExternalUser(Context ctx) 
			throws Exception
	{
		// Fetches the principal row on each call; the user is external only when its type equals
		// the external-user constant.
		Principal principal = new Principal(this.userId);
		return 
			Principal.TYPE_EXTERNAL_USER.equals(
					ctx.fetch(principal).getString(Principal.TYPE));
	}
}
