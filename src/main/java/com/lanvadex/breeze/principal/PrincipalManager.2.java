package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.saml.SAMLManager;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(PrincipalManager.class);
    private static final Pattern validSubdomainPattern = Pattern.compile("[-a-z0-9.]+", Pattern.CASE_INSENSITIVE);

    static private class Login extends ActionHandler {
        public String getName() { return "login"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "PRINCIPAL"; }

        
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {
            // "ignore" is the default. With "use", the login path is taken only when a login was
            // actually sent; otherwise external authentication in state 2 is consulted.
            String extAuth = req.contains("external-auth") ? req.getString("external-auth") : "ignore";
            String domainName = req.contains("domain-name") ? req.getString("domain-name") : null;
            if ( null != domainName){
        		ctx.setIsDomainNameRequired(true);
            }
            Principal principal = new Principal(req);
            // Login-based
            Boolean loginFlag = extAuth.equals("ignore") || (extAuth.equals("use") && req.contains(Principal.LOGIN));

            // SSO-restricted users who submit a login are refused before any password check, so
            // they cannot bypass SSO with a username and password.
            boolean isLoginRestrictedToSSOUser = checkloginRestrictedToSSOUser(ctx, req);
            if(isLoginRestrictedToSSOUser){
                throw new StatusException.NoAccess.NoLogin();
            }
            // login false if user restricted to sso but using username and password.
            // checkloginRestrictedToSSOUser will return true in this case.

            if(loginFlag) {
            	// Domain checks apply only when domain-restricted login is on, the requested
            	// domain is not the admin host, and the deployment is not enterprise. A null
            	// domainName never equals the admin host, so it enters this block.
            	if(ConfigProperty.isDomainRestrictedLogin && (!ConfigProperty.adminHost.equalsIgnoreCase(domainName)) && !AccountManager.isEnterprise()){
            		/* This block is executed only when the requested domain name is not the admin host */
            		if(ConfigProperty.adminHost.equalsIgnoreCase(ctx.getHost())){
            			//This block is executed for login using accountName and domainName
            			validateAndCheckDomainNameAndAccount(ctx, req, domainName,principal);
            		} else {
            			//This block is executed for login using accountId/accountHost and domainName
            			validateAndCheckAccountHostAccountAndDomainName(ctx, req, domainName,principal);
            		}
            	}
                checkBruteForceAttempt(ctx, req, true);
                return;
            }
            ExternalAuthenticationInfo authInfo = ctx.getExtAuthInfo();

            if(null != ctx.getExtAuthInfo() && ctx.getExtAuthInfo().getState() == 2)
            {
                // External method authentication
                if(extAuth.equals("check"))
                    return;
                authInfo.setState(3);
                Id user = PrincipalDAL.getUserByExtLogin(ctx, authInfo.getMethod(), authInfo.getUser());
                loginUser(ctx, user);
                return;
            }
            throw new StatusException.NoAccess.NoLogin();            
        }

        /**
         * Wait in milliseconds after each failed login.
         */
        private static final int LOCK_TIME = 3000;
        private static final Map m_lock = new HashMap();


        private static void checkBruteForceAttempt(Context ctx, ActionRequest req, boolean allowLogin) throws Exception{
            String login = req.getString(Principal.LOGIN);
            Row userRow = null;
            Id userId = null;
            Id accountId = null;
            Id user = null;
            Row userInfo = null;
            User userReq = null;
            Principal principal = new Principal(req);
            try{
                // The account comes from the request when one is given. A missing or unparseable
                // account id falls back to the context account.
                accountId = principal.getId(Principal.ACCOUNT_ID);
                if(accountId == null){
                    accountId= ctx.getAccount();
                }
            }catch(StatusException.Invalid ie){
                // if account is not supplied
                accountId= ctx.getAccount();
            }
            userRow = PrincipalDAL.getUserByLoginNoPass( ctx, login, accountId );
            if ( userRow != null ) {
                userId = userRow.getId(User.ID);
            }
            // When the session cookie already belongs to a user, logging in as a different user
            // through that session is refused.
            Id cookieUser = CoreDAL.getActiveUserFromSession(ctx, ctx.getCookie());
            if (cookieUser != null){
                if(cookieUser.getDatabaseId() != userId.getDatabaseId()){
                    throw new StatusException.NoAccess.NotAvailable();
                }
            }
            if (ConfigProperty.isBruteForcePreventionEnabled){
                // ConcurrentHashMap does not accept null keys
                if (userId != null && brute_force_lock.containsKey(userId)) {
                    if (!brute_force_lock.get(userId).exists(ctx)) {
                        brute_force_lock.remove(userId);
                    }
                }else{
                    if (userId != null){
                        LoginSuspensionHelper loginSuspensionHelper = new LoginSuspensionHelper(ctx, userId);
                        brute_force_lock.put(userId, loginSuspensionHelper);
                    }
                }

                if (userId != null && brute_force_lock.containsKey(userId))
                {
                    if (brute_force_lock.get(userId).isLocked(ctx)){
                        // A time-based lockout is reported with the configured lockout period. A
                        // flagged user who is not inside that window is reported as needing a
                        // password reset instead.
                        throw new StatusException.Invalid.UserSuspended(String.valueOf(ConfigProperty.userLockOutPeriod));
                    }
                    else if (PrincipalManager.isUserSuspended(ctx, userId)){
                        throw new StatusException.Invalid.UserSuspended("resetPasswordRequired");
                    }
                }
            }
            else{
                // With brute-force prevention off, a user flagged as suspended is still rejected,
                // but under a different reason string.
                if(PrincipalManager.isUserSuspended(ctx, userId)){
                    throw new StatusException.Invalid.UserSuspended("attackAtempted");
                }
            }

            // process
            try {
           	 userReq = new User(req);
           	 // A supplied password that begins with "#V" is refused outright, before any lookup by
           	 // login and password is made.
           	 if(userReq.getString(User.PASSWORD).startsWith("#V") ) {
           		 throw new StatusException.NoAccess.NoLogin();
           	 }

                // getUsersByLogin matches login and password together. When nothing matches it
                // throws NoData, and control moves to the failure path below instead of setting
                // user.
                userInfo = PrincipalDAL.getUsersByLogin(ctx, principal, userReq).getRow();
                user = userInfo.getId(User.ID);
            } catch(StatusException.NoData nd) {
                
                if(ConfigProperty.isBruteForcePreventionEnabled) {
                    // An empty password is not counted as an attempt, so blank submissions never
                    // advance the lockout counter.
                    if((req.getString(User.PASSWORD).length() != 0)){
                        // The counter is raised only for a known user whose suspension record
                        // still exists. The lock state is checked again straight after the
                        // increment, so the attempt that reaches the limit is the one that reports
                        // the suspension.
                        if (userId != null && brute_force_lock.containsKey(userId) && brute_force_lock.get(userId).exists(ctx)) {
                            brute_force_lock.get(userId).incrementLoginAttempts(ctx);
                            if (brute_force_lock.get(userId).isLocked(ctx)){
                                throw new StatusException.Invalid.UserSuspended(String.valueOf(ConfigProperty.userLockOutPeriod));
                            }
                            else if (PrincipalManager.isUserSuspended(ctx, userId)){
                                throw new StatusException.Invalid.UserSuspended("resetPasswordRequired");
                            }
                        }
                    }
                }
                Object lock;
                // One lock object per user id is created under m_lock, so concurrent failures for
                // the same user wait on a shared monitor and the map is not modified by two
                // threads at once.
                synchronized(m_lock) {
                    lock = m_lock.get(userId);
                    if(null == lock)
                        m_lock.put(userId, lock = new Object());
                }
                synchronized(lock) {
                    // A failed login holds this thread for up to LOCK_TIME (3000 ms) before it
                    // continues, which slows repeated guessing for one login. Nothing in this
                    // class calls notify, so each failure waits the full period.
                    lock.wait(LOCK_TIME);
                }
            }

            if(allowLogin){
           	// At this point Auth is OK, now upgrade password security to current standard if not already done...
                PrincipalManager.loginUser(ctx, user);
                // The user is logged in before the password is upgraded. Upgrade failures are only
                // logged and never undo the login.
                PrincipalManager.upgradePasswordSecurity(ctx, userInfo, userReq);

                // The lockout counter is cleared only after a login has gone through, so failed
                // attempts keep counting.
                if (ConfigProperty.isBruteForcePreventionEnabled){
                    if(userId != null && brute_force_lock.containsKey(userId)) {
                        brute_force_lock.get(userId).resetLoginCounter(ctx);
                    }
                }
            }
        }

        private void validateAndCheckAccountHostAccountAndDomainName(Context ctx, ActionRequest req, String domainName,
                Principal principal)
                throws StatusException.Invalid.Format, Exception, StatusException.Invalid, StatusException.NoAccess.NoLogin {
            Id domainAccountId = null;
            Id principalAccountId = null;
            if(domainName != null){
                if(!isValidDomain(domainName)){
                    throw new StatusException.Invalid.Format(Account.DOMAIN_NAME, 0);
                }
                try{
                    domainAccountId = AccountDAL.getAccountByDomainName(ctx, domainName).getId(Account.ID);
                    // An account id in the request must match the account that owns the requested
                    // domain. A domain with no account is reported as a login failure rather than
                    // as missing data.
                    if(req.contains(Account.ID) && domainAccountId.getDatabaseId() != req.getId(Account.ID).getDatabaseId()){
                        throw new StatusException.NoAccess.NoLogin();
                    }
                    principalAccountId = domainAccountId;
                }catch(StatusException.NoData nd){
                    throw new StatusException.NoAccess.NoLogin();
                }
            }
            if (ctx.getHost() != null){

                try{
                    // strip port number.
                    String host = ctx.getHost();
                    // The host may carry a port, for example "host:8443". Only the part before ':'
                    // is looked up as a domain.
                    if(ctx.getHost().indexOf(":") != -1){
                        host =  ctx.getHost().substring(0,ctx.getHost().indexOf(":"));
                    }
                    Id accountId = AccountDAL.getAccountByDomainName(ctx, host).getId(Account.ID);
                    boolean isHostAccountGroupType = AccountDAL.isAccountSpecificType(ctx, accountId, "group");

                    /* Multi-account support is allowed only for group accounts.*/
                    if(domainAccountId != null){
                        boolean isDomainAccountIdGroupType = AccountDAL.isAccountSpecificType(ctx, domainAccountId, "group");
                        // A different account from the host's is allowed only when both accounts
                        // are of the "group" type. Otherwise the request account, the domain
                        // account and the host account must all match.
                        if((!isDomainAccountIdGroupType || !isHostAccountGroupType) && (domainAccountId.getDatabaseId() != accountId.getDatabaseId())){
                            throw new StatusException.NoAccess.NoLogin();
                        }
                        principalAccountId = domainAccountId;
                    }else{
                        principalAccountId = accountId;
                    }
                    if(req.contains(Account.ID)){
                        boolean isReqAccountGroupType = AccountDAL.isAccountSpecificType(ctx, req.getId(Account.ID), "group");
                        if((!isReqAccountGroupType || !isHostAccountGroupType) && (req.getId(Account.ID).getDatabaseId() != accountId.getDatabaseId())){
                            throw new StatusException.NoAccess.NoLogin();
                        }
                        // An explicit request account overrides the domain account, once it passes
                        // the group check.
                        principalAccountId = req.getId(Account.ID);
                    }
                }catch(StatusException.NoData nd){
                    logger.info("Incorrect domain name " + ctx.getHost());
                    throw nd;
                }
            }
            principal.set(Principal.ACCOUNT_ID, principalAccountId);
        }

        /**
         *  This method checks if domainName is valid and is associated with an account
         *  also it checks if adminhost and account in the request is same or not.
         *  
         */
        private void validateAndCheckDomainNameAndAccount(Context ctx, ActionRequest req, String domainName,
                Principal principal)
                throws StatusException.Invalid.Format, Exception, StatusException.Invalid, StatusException.NoAccess.NoLogin {
        	if(domainName != null){
        		if(!isValidDomain(domainName)){
        			throw new StatusException.Invalid.Format(Account.DOMAIN_NAME, 0);
        		}
        		try{
        			Row account = AccountDAL.getAccountByDomainName(ctx, domainName);
        			Row adminHostAccount = AccountDAL.getAccountByDomainName(ctx, ConfigProperty.adminHost);
        			// The request account may be the admin-host account or the account that owns
        			// the domain. Any other value is refused.
        			if(req.contains(Account.ID) && (req.getId(Account.ID).getDatabaseId() != adminHostAccount.getId(Account.ID).getDatabaseId()) && account.getId(Account.ID).getDatabaseId()!=req.getId(Account.ID).getDatabaseId()){
        				throw new StatusException.NoAccess.NoLogin();
        			}
        			principal.set(Principal.ACCOUNT_ID, account.getId(Account.ID));
        		}catch(StatusException.NoData nd){
        			logger.info("Incorrect domain name " + domainName);
        			throw nd;
        		}
        	}
        	if(domainName == null && req.contains(Account.ID)){
        		principal.set(Principal.ACCOUNT_ID, req.getId(Account.ID));
        	}
        	// Login on the admin host needs an account from either the domain or the request.
        	// Without one, the error is reported as a bad domain name.
        	if(!principal.contains(Account.ID)){
        		throw new StatusException.Invalid.Format(Account.DOMAIN_NAME, 0);
        	}
        }

        private boolean isValidDomain(String accountDomain) {
            if(null == accountDomain || accountDomain.isEmpty()) {
                logger.info("PrincipalManager.isValidDomain account domain is " + ((accountDomain == null) ? "null." : "empty."));
                return false;
            }

            // Disallow "" and "."
            if(accountDomain.length() < 2) {
                logger.info("Account domain is not long enough: " + accountDomain);
                return false;
            }

            // The top level (in DNS hierarchical terms)
            // may not start with '.'...
            if(accountDomain.startsWith(".") || accountDomain.endsWith(".")) {
                logger.info("Disallowed leading or trailing '.' found in requested domain: " + accountDomain);
                return false;
            }

            // Ensure only legal URL characters in this domain.
            Matcher matcher = validSubdomainPattern.matcher(accountDomain);
            // Only letters, digits, '-' and '.' are accepted, ignoring case. For example,
            // "my-co.example" passes and "my_co" fails.
            if(!matcher.matches()) {
                logger.info("Invalid characters in requested domain prefix: " + accountDomain);
                return false;
            }

            return true;
        }

        private boolean checkloginRestrictedToSSOUser(Context ctx, ActionRequest req) throws StatusException.Invalid {
            return req.contains("login") && SAMLManager.checkloginRestrictedToSSOUser(ctx, req, 0);
        }

        /**
         * Keyed by user id. ConcurrentHashMap rejects null keys, so every access is guarded by a
         * null check on userId.
         */
        private static final Map<Id,LoginSuspensionHelper> brute_force_lock = new ConcurrentHashMap<>();
    }
    
    public static void loginUser(Context ctx, Id user, boolean checkPasswordExpiry) throws Exception{
        Row principalInfo = ctx.fetch(new Principal(user));
        Row userInfo = ctx.fetch(new User(user));
        Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));

        Id accountId = accountInfo.getId("account-id");
        // check if domain account belongs to same host account
        if (ConfigProperty.isDomainRestrictedLoginSessions && !AccountManager.isEnterprise() && ! ctx.checkCrossDomainSession(accountId)){
            throw new StatusException.NoAccess.InvalidDomain();
        }

        long zoneId = accountInfo.getId(Account.ZONE_ID).getDatabaseId();
        // A non-null redirect means the account belongs to another zone, and the login is refused
        // with that zone id.
        String redirectTo = ConfigProperty.getZoneRedirect(zoneId, ctx.getHost());
        if(null != redirectTo)
            throw new StatusException.NoAccess.WrongZone(zoneId);
        if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_NO_LICENSE_FILE))
        {
                throw new StatusException.NoAccess.NoLicenseFile();
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(accountInfo.getDate(Account.DATE_EXPIRED));
        // Expiry has a grace period: 5 days for trial accounts and 30 otherwise. An account that
        // expired on the 1st of a month can still log in on the 30th, but not on the 31st.
        cal.add(Calendar.DATE, (int) (AccountUtils.isTrialAccount(accountInfo.getString(Account.STATUS)) ? 5L : 30L));
        Date graceDate = cal.getTime();  // Expired date + 5 days for a typical trial account or 30 for normal acc
        if (graceDate.before(ctx.getDate()))
                throw new StatusException.NoAccess.AccountExpired();
        if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_INACTIVE))
                throw new StatusException.NoAccess.AccountExpired();
        if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_PENDING_ACTIVATION))
                throw new StatusException.NoAccess.PendingActivation();
        if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_SUSPENDED))
                throw new StatusException.NoAccess.AccountSuspended(ConfigProperty.botsURL, accountInfo.getString(Account.ID));
        if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_SUSPENDED_BY_HOSTED))
                throw new StatusException.NoAccess.AccountSuspendedByHosted();
        if (checkPasswordExpiry && userInfo.getDate(User.PASSWORD_EXPIRES) != null && userInfo.getDate(User.PASSWORD_EXPIRES).before(ctx.getDate()))
                throw new StatusException.NoAccess.PasswordExpired(accountInfo.getString(Account.ID), userInfo.getString(User.ID));

        // The session is bound to the user only after every account and password check has passed.
        // The context is then invalidated so later reads see the new user.
        Session session = new Session();
        session.set(Session.ID, ctx.getSession());
        session.set(Session.USER_ID, user);
        ctx.update(session);
        ctx.invalidateContext();
        if (FeatureManager.isDisabled(ctx.getAccount(), AccountFeature.FEATURE_ENHANCED_SECURITY) == false) {
             ctx.setReplaceCookie(true);
        }
        String reqAccountId =  accountInfo.getString(Account.ID);
        // Account ids are compared as decimal strings of the database id. When they differ, the
        // request is switched to the user's account.
        if( (! reqAccountId.equals( String.valueOf( ctx.getAccount().getDatabaseId() ) ) )  ) {
                ctx.setReqAccount(accountInfo.getId(Account.ID));
        }
        boolean tosCheck = false; 
        // Check for TOS
        if(FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED) ) {
            String tosStatus = principalInfo.getString(Principal.TOS_STATUS);
            tosCheck = ConfigProperty.tosCheck && (tosStatus == null || tosStatus.equals(Account.TOS_STATUS_NOT_ACCEPTED));
            if(tosCheck) {
                    checkPrincipalTOS(ctx, principalInfo.getId(Principal.ID));
            }
        } else if(!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_ACCOUNT_TOS) ) {  
            String tosStatus = accountInfo.getString(Account.TOS_STATUS);
            tosCheck = ConfigProperty.tosCheck && ((tosStatus != null) && (tosStatus.equals(Account.TOS_STATUS_NOT_ACCEPTED)));
            // An expired account status is handled on every login, whether or not the not-accepted
            // check applies.
            if(tosStatus != null && tosStatus.equals(Account.TOS_STATUS_EXPIRED)) {
                boolean isAdmin = ctx.isMemberOfGroup(Principal.TYPE_ADMINS, accountInfo.getId(Account.ID));
                handleTosExpiry(ctx, isAdmin, user, accountInfo.getId(Account.ID));
            }
            if(tosCheck) {
                    checkAccountTOS(ctx, user, accountInfo.getId(Account.ID));
            }
        }
    }
    private static void upgradePasswordSecurity(Context ctx, Row userInfo, User userReq) {
        if(userInfo == null || userReq == null) {
            return;
        }
        try {
            // A null salt marks a password stored before salting. The clear password from this
            // successful login is hashed with a fresh salt and stored, so the upgrade happens at
            // most once per user.
            if(userInfo.getString(User.PASSWORD_SALT)==null) { // Default SQL value. Record has no salt, so must be old password.
                String clearPassword = userReq.getString(User.PASSWORD);
                User user = new User(userInfo.getId(User.ID));
                String salt = User.getPasswordSalt();
                user.set(User.PASSWORD_SALT, salt);
                user.set(User.PASSWORD, User.hashPassword(clearPassword,salt));
                ctx.update(user);
            }

        } catch (Exception e) {
            logger.warn("PrincipalManager.upgradePasswordSecurity(), exception caught, e="+e);
        }
    }

    protected static void checkPrincipalTOS(Context ctx, Id principalId) throws Exception {
       
        Row principalTOS = null;
        try {
            principalTOS = ctx.fetch(new PrincipalTOS(principalId));
        } catch(Exception e) {
            if (logger.isDebugEnabled())
                    logger.debug("Exception when retrieving TOS record for user " + principalId);
            // A failed fetch or a missing record is treated as not accepted.
            throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED, 
                                                                    String.valueOf(principalId.getDatabaseId()));
        }
        if(principalTOS == null) {
            if (logger.isDebugEnabled())
                    logger.debug("TOS record for user " + principalId);
            throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED, 
                                                                    String.valueOf(principalId.getDatabaseId()));
        }
        String tosVersion = principalTOS.getString(AccountTOS.VERSION_ACCEPTANCE);
        
        Date tosAccepted = principalTOS.getDate(AccountTOS.DATE_ACCEPTED);
        // A stored version equal to or newer than the required one passes only if the acceptance
        // date is before now. The principal is then marked accepted so the check is skipped next
        // time.
        int validVersion = compareVersion(tosVersion, ConfigProperty.tosRequiredVersion);
        if(validVersion >= 0) {
            if (logger.isDebugEnabled())
                    logger.debug("Principal TOS check, TOS check version is newer for user " + principalId);
            if((tosAccepted != null) && tosAccepted.before(new Date())) {   //we also need to ensure that date stamp is not in the future
                    // lets reset the flag...
                    Principal principal = new Principal(principalId);
                    principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);
                    ctx.update(principal);
                    return;
            }
        }
        throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED, 
                                                        String.valueOf(principalId.getDatabaseId()));
    }

    protected static void checkAccountTOS(Context ctx, Id principalId, Id accountId) throws Exception {
        boolean isAdmin = ctx.isMemberOfGroup(Principal.TYPE_ADMINS, accountId);
        Row accountTOS = null;
        try {
            accountTOS = ctx.fetch(new AccountTOS(accountId));
        } catch(Exception e) {
            // Account terms fail open: a missing or unreadable record lets the login continue.
            if (logger.isDebugEnabled())
                    logger.debug("Exception when retrieving TOS record for account " + accountId);
            return;
        }
        if(accountTOS == null) {
            if (logger.isDebugEnabled())
                    logger.debug("No TOS record for account " + accountId);
            return;
        }
        String tosVersion = accountTOS.getString(AccountTOS.VERSION_ACCEPTANCE);
        Date tosDueAcceptance = accountTOS.getDate(AccountTOS.DUEDATE_ACCEPTANCE);
        Date tosAccepted = accountTOS.getDate(AccountTOS.DATE_ACCEPTED);
        // Only a strictly newer stored version (result 1) skips the check. An equal version still
        // depends on the acceptance date.
        if(compareVersion(tosVersion, ConfigProperty.tosRequiredVersion) == 1) {
            // account tos is newer than global one
            if (logger.isDebugEnabled())
                    logger.debug("No TOS check, TOS check version is newer for account " + accountId); 
            return;
        }
        if((tosAccepted != null) && tosAccepted.before(new Date())) {  //we also need to ensure that date stamp is not in the future
            return;
        }

        if(tosDueAcceptance == null) {
            logger.error("Invalid TOS DUEDATE_ACCEPTANCE entry for account " + accountId);
            return;
        }
        // Once the due date has passed, the account is marked expired before expiry handling.
        // Before the due date, only admins are stopped and asked to accept.
        if(tosDueAcceptance.before(new Date())) {
            {   // mark account as expired
                Account account = new Account(accountId);
                account.set(Account.TOS_STATUS, Account.TOS_STATUS_EXPIRED);
                ctx.update(account);
            }
            handleTosExpiry(ctx, isAdmin, principalId, accountId);
        } else if(isAdmin) {
            // warn admin that TOS acceptance is still pending
            throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED, 
                                String.valueOf(principalId.getDatabaseId()),
                                String.valueOf(accountId.getDatabaseId()));
        }
    }
}
