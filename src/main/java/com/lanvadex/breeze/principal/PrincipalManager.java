package com.lanvadex.breeze.principal;

import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountSharedSecret;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.Token;
import com.lanvadex.breeze.model.User;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.saml.SAMLManager;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sync.SyncService;
import java.util.Set;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.NamedWebinarLicenseUpdate;
import com.lanvadex.breeze.sco.ScoManager;
import java.util.HashSet;
import java.util.LinkedList;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.Config;
import org.apache.commons.validator.routines.EmailValidator;
import java.security.SecureRandom;
import java.util.Random;
import com.lanvadex.breeze.model.AccountPermission;
import com.lanvadex.breeze.model.PasswordHistory;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import com.lanvadex.breeze.cache.key.MeetingUserKey;
import com.lanvadex.breeze.cache.vo.MeetingUserInfo;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.adobe.connect.dal.TelephonyDAL;
import com.lanvadex.breeze.model.TeleProvider;
import com.jclark.xsl.sax.Indenter;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.ldap.auth.LDAPConfigReader;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.UserProductNotification;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.TimeZone;
import org.jdom.Document;

public class PrincipalManager extends ActionDispatcher {

	private static class Logout extends ActionHandler {
		public String getName() {return "logout";}
		public int getUpdate() {return 0;}
		public long getAccess() {return 1L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			// The session is invalidated before the DAL logout runs.
			ctx.invalidateSession();
			PrincipalDAL.logout(ctx);

		}
	}

	private static class PrincipalListByField extends ActionHandler {
		public String getName() {return "principal-list-by-field";}
		public int getUpdate() {return 1;}
		public long getAccess() {return 1L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			Id account = ctx.getAccount();
			// The permission bit required depends on whether the permission-list feature is
			// disabled for the account. Both checks are made against the account itself.
			if(FeatureManager.isDisabled(account,AccountFeature.FEATURE_PERMISSION_LIST))
			{
				ctx.checkPermissions(Context.Perm.MODIFY, account);
			}else
			{
				ctx.checkPermissions(Context.Perm.VIEW_PRINCIPAL, account);
			}
			// Hidden principals are filtered out by default. A caller gets them only by sending
			// filter-out-is-hidden explicitly.
			if (!req.contains("filter-out-is-hidden")) {
				req.set("filter-out-is-hidden", true);
			}
			resp.add("principal-list", "principal", PrincipalDAL.getPrincipalListByField(ctx, account, req.getString(AclField.VALUE), new Filter(req)));
		}
	}

	private static class PrincipalTree extends ActionHandler {
		public String getName() {return "principal-tree";}
		public int getUpdate() {return 1;}
		public long getAccess() {return 1L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			Id account = ctx.getAccount();
			// Only a logged-in caller may read the tree. Everyone else gets NotAvailable rather
			// than a login error.
			if (ctx.isLoggedIn() && ctx.getAccount().getDatabaseId() == account.getDatabaseId()) {
				Id principal = new Principal(req).getId(Principal.ID);
				resp.add("principal-tree", "principal", PrincipalDAL.getPrincipalTree(ctx, principal, account, new Filter(req)));
			} else
				throw new StatusException.NoAccess.NotAvailable();
		}
	}

	private static class UserNav extends ActionHandler {
		public String getName() {return "user-nav";}
		public int getUpdate() {return 1;}
		public long getAccess() {return 1L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			Principal principal = new Principal(req);
			ctx.checkPermissions(Context.Perm.SEE_IN_LIST, principal);
			resp.add("user-nav", "user", PrincipalDAL.getUserNav(ctx, principal));
		}
	}

	private static class CheckIfAttackSuspected extends ActionHandler {
		public String getName() {return "check-if-attack-suspected";}
		public int getUpdate() {return 2;}
		public long getAccess() {return 5L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			User user = new User(req);
			
			// Nothing happens when there is no logged-in user or when the requested user id
			// matches the session's user. Only a mismatch locks the session's user and ends with
			// NoLogin.
			if (!ctx.isLoggedIn() || ctx.getUser() == null || ctx.getUser().getDatabaseId() == user.getId(User.ID).getDatabaseId()){
				return;
			}
			
			lockMaliciousUser(ctx);
			throw new StatusException.NoAccess.NoLogin();
		}
	}

	private static class GuestUpdate extends ActionHandler {
		public String getName() {return "guest-update";}
		public int getUpdate() {return 0;}
		public long getAccess() {return 5L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			updateGuestUser(ctx, req, resp);
		}
	}

	private static class UnlockPassword extends ActionHandler {
		public String getName() {return "unlock-password";}
		public int getUpdate() {return 0;}
		public long getAccess() {return 5L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			removeSuspensionOnPasswordReset(ctx, req.getId(Principal.ID));
		}
	}

	private final static Logger logger = LogManager.getLogger(PrincipalManager.class);
	private static final Pattern validSubdomainPattern = Pattern.compile("[-a-z0-9.]+", Pattern.CASE_INSENSITIVE);
	static{
		new CommonInfo();
		new InitiateTrustedLogin();
		new TrustedLogin();
		new Login();
		new UserAccounts();
		new Logout();
		new PrincipalList();
		new PrincipalListCreatedBy();
		new PrincipalListByField();
		new PrincipalTree();
		new UserNav();
		new UserUpdatePwd();
		new CheckIfAttackSuspected();
		new TrackChangePasswordAttempts();
		new PrincipalInfo();
		new PrincipalUpdate();
		new LimitedAdministratorPermissionsInfo();
		new LimitedAdministratorPermissionsUpdate();
		new ScoPrincipalUpdate();
		new GuestTypeUpdate();
		new GuestUpdate();
		new TrainingGuestUpdate();
		new UserManagerUpdate();
		new TeamMembershipUpdate();
		new GroupMembershipUpdate();
		new PrincipalNames();
		new PrincipalsDelete();
		new ResetPassword();
		new UnlockPassword();
		new PasswordRulesInfo();
		new AutoGeneratePassword();
		new ActivateAccount();
		new UpdatePrincipalType();
		new EnablePrincipal();
		new SetAllPrincipalsToInternal();
		new GuestImport();
		new PrimaryPrincipalId();
		new CSVImport();
		new PrincipalTelephonyInfo();
		new LdapAuthenticationEnabled();
		new UserProductNotificationInfo();
		new UserProductNotificationUpdate();
		new PrincipalTOSUpdate();
		new FirstTimeUserURL();
		new RequestOptOutStatusChange();
		new OptOutStatusChange();

	}
	/**
	 * Any NoAccess from the general check is rethrown as NoExternalUserModification, so callers
	 * see one specific status. Other exceptions pass through unchanged.
	 */
	private static void checkExternalUserModPerm(Context ctx, Id id) throws Exception {
		try {
			ctx.checkPermissions(Context.Perm.SYSTEM, id);
		} catch (StatusException.NoAccess e) {
			throw new StatusException.NoAccess.NoExternalUserModification();
		}
	}
	private static class CommonInfo extends ActionHandler {
		public String getName() {return "common-info";}
		public int getUpdate() {return 1;}
		public long getAccess() {return 0L;}
		public String getModuleId() { return "PRINCIPAL"; }
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			// The require-* checks run in this order, and each throws before anything is added to
			// the response. The type and status checks match by suffix (endsWith), not by
			// equality.
			if (req.contains("require-principal-type")) {
				String userType = ctx.getUserType();
				if (userType == null)
					throw new StatusException.NoAccess.NoLogin();
				else if (!userType.endsWith(req.getString("require-principal-type")))
					throw new StatusException.Invalid.Format("login", 0, "invalid-registered-guest","");
			}
			if (req.contains("require-account-status")){
				String acctType = ctx.fetch(new Account(ctx.getAccount())).getString(Account.STATUS);
				if (!acctType.endsWith(req.getString("require-account-status")))
					throw new StatusException.NoAccess.Denied();
			}
			if (req.contains("require-account-type")){
				if (ctx.getAccountType() != req.getLong("require-account-type"))
					throw new StatusException.NoAccess.Denied();
			}
			if (req.contains("require-permission-id")) {
				Permission perm = new Permission();
				// The permission id is stored through Permission.GRANTED and read back as a long,
				// so the Permission model does the conversion from the request string.
				perm.set(Permission.GRANTED, req.getString("require-permission-id"));
				ctx.checkPermissions(perm.getLong(Permission.GRANTED), ctx.getAccount());
			}
			resp.add("common", ctx);

			if (req.contains("set-user-agent") && req.getBoolean("set-user-agent")) {
	    		ctx.checkMobileSession();
			}

			// The membership flags are written only for a logged-in caller who asked for them and
			// sent at least one group-id. Each id sent becomes its own key in the row.
			if (ctx.isLoggedIn(false) && req.contains("get-primary-group-membership") && req.getBoolean("get-primary-group-membership") && req.contains("group-id")) {
				Map<String, String[]> parameterMap = req.getMap();
				String[] groupIds = parameterMap.get("group-id");
				Row membershipsRow = Row.emptyRow();
				for (String groupId : groupIds) {
					membershipsRow.set(groupId, ctx.isMemberOfGroup(groupId));
				}
				resp.add("primary-group-membership", membershipsRow);
			}
			// The limited-admin element is present only for limited admins. reg-user, below, is
			// always present, true only when the login cookie is non-empty.
			if(ctx.isLimitedAdmin()){
			Row r = Row.emptyRow();
			r.set("is-limited-admin", true);
			resp.add("limited-admin", r);
			}
			String loginCookie = ctx.getLoginCookie();
			Row r = Row.emptyRow();
			if(loginCookie != null && ! loginCookie.equals("")){
				r.set("is-reg-user",true);
			}else{
				r.set("is-reg-user",false);
			}
			resp.add("reg-user", r);

			// The token is returned only when CSRF protection is on and the session already holds
			// a non-empty token. This action never creates one.
			if (ConfigProperty.csrfTokenProtection)
			{
				String tokenFromSession = ctx.getCsrfToken();
				if (StringUtils.isNotEmpty(tokenFromSession)){
					Token token = new Token();
					token.set(Token.OWASP_CSRFTOKEN, tokenFromSession);
					resp.add("OWASP_CSRFTOKEN", token);
				}
			}
		}
	}

	
	private static class InitiateTrustedLogin extends ActionHandler{
		public String getName () {return "initiate-trusted-login";};
		public int getUpdate () {return 0;};
		public long getAccess () {return 1L;};
		public String getModuleId () { return "PRINCIPAL"; };
		
		/**
		 * Refuses with NotAvailable before issuing a challenge unless a shared secret exists,
		 * either the configured global one (enterprise) or the account's own row.
		 */
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			Id accountId = req.getId(Account.ID);
			if (AccountManager.isEnterprise()){
				if (ConfigProperty.sharedSecretForTrustedLogin == null){
					throw new StatusException.NoAccess.NotAvailable();
				}
				
			}
			else{
				try {
					AccountSharedSecret sharedSecret = new AccountSharedSecret(accountId);
					ctx.fetch(sharedSecret);
				} catch (StatusException.NoData e) {
					throw new StatusException.NoAccess.NotAvailable();
				}
			}
			
			String principalLogin = req.getString(Principal.LOGIN);
			Row r = PrincipalDAL.getUserByLoginNoPass(ctx, principalLogin, accountId);
			logger.info("ROW HERE:: " + r);
			
			// The pattern keeps milliseconds and the zone offset, so challenges for the same login
			// differ whenever the time differs by at least one millisecond.
			SimpleDateFormat DATE_FORMAT = 
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String s_timeStamp = DATE_FORMAT.format(new Date());
		
			// The challenge is SHA-256 of "login|timestamp". It is kept on the session row so
			// trusted-login can read it back from the same session.
			String s_messageString = principalLogin + "|" + s_timeStamp;
			String s_challenge = null;
			
			try{
				s_challenge = TextUtil.generateMessageDigest(s_messageString, "SHA-256");
			}
			catch (NoSuchAlgorithmException nsae){
				throw new StatusException.InternalError(nsae);
			}
			logger.info("InitiateTrustedLogin:: Trying to store the challenge in the database");

	
			Session session = new Session(ctx.getSession());
			session.set(Session.CHALLENGE, s_challenge);
			ctx.update(session);
			
			Element challengeElement = new Element("challenge");
			challengeElement.addContent(s_challenge);
			resp.add(challengeElement);
		}
	}
	
	private static class TrustedLogin extends ActionHandler {
		public String getName () {return "trusted-login";};
		public int getUpdate () {return 0;};
		public long getAccess () {return 1L;};
		public String getModuleId () { return "PRINCIPAL"; };

		private static final int LOCK_TIME = 3000;
		private static final Map m_lock = new HashMap ();
		
		private static final String
			RESPONSE = "response",
			CHALLENGE = "challenge";
		
		/**
		 * Resolves the shared secret the same way initiate-trusted-login checks for it. Enterprise
		 * installs use the single configured secret, and other accounts use their own stored
		 * secret. A missing secret of either kind gives NotAvailable, not a login failure.
		 */
		public void execute(Context ctx, ActionRequest req,ActionResponse resp) throws Exception {
			Id accountId = req.getId(Account.ID);
			String sharedSecret = null;

			if (AccountManager.isEnterprise()){
				if (ConfigProperty.sharedSecretForTrustedLogin == null){
					throw new StatusException.NoAccess.NotAvailable();
				}
				sharedSecret =  ConfigProperty.sharedSecretForTrustedLogin;
			}
			else{
				try {
					AccountSharedSecret accountSharedSecret = new AccountSharedSecret(accountId);
					Row accountSharedSecretInfo = ctx.fetch(accountSharedSecret);
					sharedSecret = accountSharedSecretInfo.getString(AccountSharedSecret.SHARED_SECRET);
				} catch (StatusException.NoData e) {
					throw new StatusException.NoAccess.NotAvailable();
				}
			}

			
			String principalLogin = req.getString(Principal.LOGIN);
			/* 
			 * Compare the "response" sent by the client to the calculated response.
			 */
			
			if (!req.contains(RESPONSE))
			{
				logger.info("Request doesn't contain response");
				throw new StatusException.Invalid.Missing(RESPONSE, 0);
			}
			Id user = null;

			try{
				logger.info("Response:: User from DAL.getUsersByLogin " + user);
				user = PrincipalDAL.getUserByLoginNoPass(ctx, principalLogin, accountId).getId(User.ID);
				
				logger.info("Response:: User from DAL.getUsersByLogin " + user);
			}
			catch (StatusException.NoData e){
				// An unknown login does not end the request here. The thread waits on a per-login
				// lock object for up to LOCK_TIME (3000 ms), then goes on with user still null.
				// Nothing shown calls notify on these locks, so the wait ends only by timeout. The
				// map keeps one entry per distinct login that was not found.
				Object lock;
			
				// The map itself is locked only to fetch or create the lock object. The wait
				// happens outside that block, so one slow login does not block lookups for other
				// logins.
				synchronized (m_lock){
					String login = req.getString(Principal.LOGIN);
					
					if (null == (lock = m_lock.get(login)))
					{
						m_lock.put (login, lock = new Object());
					}
				}
				
				synchronized (lock){
					lock.wait(LOCK_TIME);
				}
			}

			String response = req.getString(RESPONSE);

            Session session = new Session(ctx.getSession());
            Row r = ctx.fetch(session);
			
			try{
				logger.info("Trying to get the challenge from the table PPS_USER_SESSIONS");
				String s_challenge = r.getString(CHALLENGE);
				// The challenge is the one stored on this session by initiate-trusted-login. With
				// no stored challenge, no response can match, so the request is refused before any
				// digest is computed.
				if (StringUtils.isEmpty(s_challenge)) {
					logger.info("Response::No challenge found for the session");
					throw new StatusException.NoAccess.NoLogin();
				}
				
				logger.error ("TrustedLogin :: Calculating the response now!!");
				// The expected response is SHA-256 of "login|challenge|secret", and the client
				// must build the same string. A login "bob" with challenge C and secret S hashes
				// "bob|C|S".
				String s_messageString = principalLogin + "|" + s_challenge + "|" + sharedSecret;
				String s_calcResp = TextUtil.generateMessageDigest (s_messageString, "SHA-256");
				
				// MessageDigest.isEqual compares the whole arrays, so the time taken does not
				// depend on where the first differing byte is. A null response is caught first
				// because getBytes would throw on it.
				if (response == null || !MessageDigest.isEqual(s_calcResp.getBytes(StandardCharsets.UTF_8), response.getBytes(StandardCharsets.UTF_8))){
					logger.info("Response::Response doesn't match!! Received: " + response);
					throw new StatusException.NoAccess.NoLogin();
				}
				logger.info("Response::Response matched!! Logging the user in..." + user);
				loginUser(ctx, user, false);
			}
			catch(java.security.NoSuchAlgorithmException nsae){
				throw new StatusException.InternalError(nsae);
			}
		}
	}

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

    private static void handleTosExpiry(Context ctx, boolean isAdmin, Id principalId, Id accountId) throws Exception
    {
        if ( isAdmin ) {
            throw new StatusException.NoAccess.TOSException( TOSAcceptanceStatus.NOT_ACCEPTED,
                   String.valueOf(principalId.getDatabaseId()),
                   String.valueOf(accountId.getDatabaseId()) );
        }
        //Else destroy the sessions and throw tos excpetion
        ctx.invalidateSession();
        throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.GRACE_PERIOD_OVER,
            String.valueOf(principalId.getDatabaseId()),
            String.valueOf(accountId.getDatabaseId()) );
    }

    private static int compareVersion(String version1, String version2) throws Exception {

        if(version1.equalsIgnoreCase(version2)){
            return 0;
        }

        String [] version1Array = version1.split("\\.");
        String [] version2Array = version2.split("\\.");

        int length = Math.min(version1Array.length, version2Array.length);
        for(int i=0; i<length; i++){

            int subVersion1 = Integer.parseInt(version1Array[i]);
            int subVersion2 = Integer.parseInt(version2Array[i]);

            if(subVersion1 < subVersion2){
                return -1;
            } else if (subVersion1 > subVersion2){
                return 1;
            } else {
                continue;
            }
        }
        return 0;
    }

    private static class UserAccounts extends ActionHandler {
        public String getName()
        {
            return( "user-accounts" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

       public String getModuleId()
       {
           return "PRINCIPAL";
       }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
        throws Exception
        {
           Login.checkBruteForceAttempt(ctx, req, false);
           if ( req.contains( User.PASSWORD_KEY ) ) {
                String passwordKey = req.getString(User.PASSWORD_KEY);
                Row row = PrincipalDAL.getUsersByPasswordKey(ctx, passwordKey, new Principal(req));
                List<Row> rows = new ArrayList<Row>(Arrays.asList(row));
                resp.add("users", "user", rows);
           } else {
                Rows rows = PrincipalDAL.getUserAccounts(ctx, new Principal(req), new User(req));
                resp.add("users", "user", rows);
           }
        }
    }

    private static class PrincipalList extends ActionHandler {
        public String getName()
        {
            return( "principal-list" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Id account = req.contains( Account.ID ) ? req.getId( Account.ID ) : ctx.getAccount();
            if( FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ) ) {
                ctx.checkPermissions( Context.Perm.MODIFY, account );
            } else {
                try {
                    if( ctx.isMemberOfGroup(  Principal.TYPE_SEMINAR_ADMINS ) ) {
                        Row seminarHosts = getGroupByType( ctx, Principal.TYPE_SEMINAR_ADMINS, account );
                        AclEntry ae = new AclEntry( account, seminarHosts.getId( Principal.ID ) );
                        try {
                            ctx.fetch( ae );
                        } catch( StatusException.NoData nd ) {
                            ae.set( AclEntry.PERMISSION, AclEntry.AUTHOR );
                            ctx.update( ae );
                        }
                    }
                    ctx.checkPermissions( Context.Perm.VIEW_PRINCIPAL, account );
                } catch( Exception e ) {
                    ctx.checkPermissions( Context.Perm.EVENT_SUPER_ADMIN, account );
                }
            }
            Id group = null;
            Id principal = null;
            Id acl = null;
            Boolean isEcommerce = req.contains( Principal.IS_ECOMMERCE ) ? req.getBoolean( Principal.IS_ECOMMERCE ) : false;
            String adobeId = null;
            if( req.contains( Principal.ADOBE_ID ) && !req.getString( Principal.ADOBE_ID ).isEmpty() ) {
                adobeId = req.getString( Principal.ADOBE_ID );
            }

            if( req.contains( GroupMember.GROUP_ID ) && req.getString( GroupMember.GROUP_ID ).length() > 0) {
                group = req.getId( GroupMember.GROUP_ID );
            } else if( req.contains( GroupMember.PRINCIPAL_ID ) && req.getString( GroupMember.PRINCIPAL_ID ).length() > 0 ) {
                principal = req.getId( GroupMember.PRINCIPAL_ID );
            }
            if( req.contains( Acl.ID ) ) {
                acl = req.getId( Acl.ID );
            }
            boolean noGuests = !req.contains( "filter-out-type" ) && !req.contains( "filter-type" ) && !req.contains( "filter-is-member" );
            boolean noHidden = !req.contains( "filter-out-is-hidden" );
            boolean hideEventGroups = req.contains( "hide-event-groups" ) ? req.getBoolean( "hide-event-groups") : false;

            if( req.contains( "row-count" ) && req.getBoolean( "row-count" ) ) {
                long trainingCount = 0L;
                if( req.contains( "hide-training-groups" ) && req.getBoolean( "hide-training-groups" ) ) {
                    resp.add( "principal-count", PrincipalDAL.getPrincipalCount(
                       ctx,
                       acl,
                       group,
                       principal,
                       account,
                       req.contains( "filter-manager-id" ),
                       noGuests,
                       noHidden,
                       true,
                       hideEventGroups,
                       new Filter( req, true ) ) );
                } else {
                    resp.add( "principal-count", PrincipalDAL.getPrincipalCount(
                       ctx,
                       acl,
                       group,
                       principal,
                       account,
                       req.contains( "filter-manager-id" ),
                       noGuests,
                       noHidden,
                       false,
                       hideEventGroups,
                       new Filter( req, true ) ) );
                }
            }

            if ( req.contains( "filter-disabled" ) && StringUtils.isEmpty( req.getStringValue( "filter-disabled" ) ) ) {
                    throw new StatusException.Invalid.Range( "filter-disabled", 2, "null", null );
            }

            if ( req.contains( "filter-out-disabled" ) && StringUtils.isEmpty( req.getStringValue( "filter-out-disabled" ) ) ) {
                    throw new StatusException.Invalid.Range( "filter-out-disabled", 2, "null", null );
            }

            // Default - "filter-disabled" == "null"
            if ( !req.contains( "filter-out-disabled" ) && !req.contains( "filter-disabled" )) {
                req.set( "filter-disabled", "null" );
            }
            Rows rows = null;
            if( req.contains( "hide-training-groups" ) && req.getBoolean( "hide-training-groups" ) ) {
                rows = PrincipalDAL.getPrincipalList(
                   ctx,
                   acl,
                   group,
                   principal,
                   account,
                   req.contains( "filter-manager-id" ),
                   noGuests,
                   noHidden,
                   true,
                   hideEventGroups,
                   isEcommerce,
                   adobeId,
                   new Filter( req ) );
            } else {
                rows = PrincipalDAL.getPrincipalList(
                   ctx,
                   acl,
                   group,
                   principal,
                   account,
                   req.contains( "filter-manager-id" ),
                   noGuests,
                   noHidden,
                   false,
                   hideEventGroups,
                   isEcommerce,
                   adobeId,
                   new Filter( req ) );
            }
             
            if( req.contains( "show-group-type" ) && req.getBoolean( "show-group-type" ) ) {
                rows = showGroupTypeInsteadOfLogin( ctx, rows );
            }
            resp.add( "principal-list", "principal", rows );
        }
    }

    public static Rows showGroupTypeInsteadOfLogin( Context ctx, Rows rows ) throws Exception {
        Iterator<Row> prins = rows.iterator();
        while( prins.hasNext() ) {
            Row p = prins.next();
            boolean isTraining = p.getString( "training-group-id" ) != null && p.getString( "training-group-id" ).length() > 0;
            boolean isPrimary = p.getBoolean( "is-primary" );
            boolean isGroup = p.getBoolean( "has-children" );
            if( isGroup && !isPrimary && isTraining ) {
                p.set( "login", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "training-group", true ) );
                p.set( "display-uid", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "training-group", true ) );
            } else if( isGroup && !isPrimary && !isTraining ) {
                p.set( "login", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "admin-group", true ) );
                p.set( "display-uid", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "admin-group", true ) );
            } else if( isGroup && isPrimary ) {
                p.set( "login", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "system-group", true ) );
                p.set( "display-uid", (String)XSLTExtensions.getMessage( ctx.getLanguage(), "system-group", true ) );
            }
        }
        return rows;
    }

    private static class PrincipalListCreatedBy extends ActionHandler {
        public String getName()
        {
            return( "principal-list-created-by" );
        }

        public int getUpdate()
        {
            return( 1 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            Id account = ctx.getAccount();
            if( FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ) ) {
                ctx.checkPermissions( Context.Perm.MODIFY, account );
            } else {
                ctx.checkPermissions( Context.Perm.VIEW_PRINCIPAL, account );
            }

            Row groupRow = getGroupByType( ctx, req.getString( "group-type" ), account );
            resp.add( "principal", groupRow );
            Id group = groupRow.getId( "principal-id" );
            resp.add( "principal-list", "principal", PrincipalDAL.getPrincipalListCreatedBy( ctx, group, new Filter( req ) ) );
        }
    }

    private static class UserUpdatePwd extends ActionHandler {
        public String getName()
        {
            return( "user-update-pwd" );
        }

        public int getUpdate()
        {
            return( 0 );
        }

        public long getAccess()
        {
            return( 1L );
        }

        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
        throws Exception
        {
            Row rules = null;

            if ( req.contains( User.PASSWORD_KEY ) ) {
                if ( !req.getString( User.PASSWORD ).equals( req.getString( "password-verify" ) ) ) {
                    throw new StatusException.Invalid.Format( User.PASSWORD, 0 );
                }
                String passwordKey = req.getString( User.PASSWORD_KEY );
                rules = PrincipalDAL.getPasswordRulesByPasswordKey( ctx, passwordKey, ctx.getAccount() );
                validatePassword(ctx, req, rules);
                Date dateExpires = getPasswordExpirationDate(ctx, req, rules);
                   // Generate the hash for the cleartext password
                String clearPassword = req.getString( User.PASSWORD );
                String passwordSalt = User.getPasswordSalt();
                String hashedPassword = User.hashPassword( clearPassword, passwordSalt );

                Row row = PrincipalDAL.getUsersByPasswordKey( ctx, passwordKey, ctx.getAccount() );

                PrincipalManager.copyCurrentPasswordToHistory( rules, ctx, row.getId( User.ID ) );

                int numUsers = PrincipalDAL.updateUserPasswordFromKey(ctx,
                clearPassword,
                hashedPassword,
                passwordSalt,
                req.getString( User.PASSWORD_KEY ),
                dateExpires,
                ctx.getAccount());

                if ( numUsers == 0 ) {
                    throw new StatusException.NoData();
                }

                removeSuspensionOnPasswordReset( ctx, row.getId( User.ID ) );

            } else {
                User user = new User( req );
                try {
                    final String PASSWORD_VERIFY = "password-verify";
                    final String PASSWORD_OLD = "password-old";
                    Principal principal = new Principal( user.getId( User.ID ) );
                    Row principalInfo = ctx.fetch( principal );

                    // if the user being updated is an external user.
                    if( !ConfigProperty.externalUserPasswordChange &&
                        Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE)) ) {
                        checkExternalUserModPerm( ctx, principalInfo.getId( Principal.ACCOUNT_ID ) );
                    }

                    principal.set( Principal.ACCOUNT_ID, principalInfo.getId( Principal.ACCOUNT_ID ) );
                    principal.set( Principal.LOGIN, principalInfo.getString( Principal.LOGIN) );

                    boolean isAdmin=false;
                    try {
                        ctx.checkPermissions( Context.Perm.MODIFY, principalInfo.getId( Principal.ACCOUNT_ID ) );
                        // Check for top admin
                        ctx.checkPermissions( Context.Perm.MODIFY_MY_INFO, principalInfo.getId( Principal.ACCOUNT_ID ) );
                        isAdmin = true;
                    } catch (StatusException.NoAccess e){
                        if (ctx.isLimitedAdmin()) {
                            try{
                                ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, ctx.getAccount()); // the logged-in account
                                isAdmin = true;
                            } catch (Exception ex) {
                                isAdmin=false;
                            }
                            logger.info("User is admin - " + isAdmin );
                        }
                    }

                    if(req.contains(PASSWORD_OLD) || !isAdmin) {
                        if( req.contains( PASSWORD_OLD ) ) {
                            if( ctx.isLoggedIn() && null != ctx.getUser() && ctx.getUser().getDatabaseId() != user.getId( User.ID ).getDatabaseId() ) {
                                throw new StatusException.NoAccess.NoLogin();
                            }
                            User currentUser = new User( user.getId( User.ID ) );

                            // First check with the old password
                            currentUser.set( User.PASSWORD, req.getString( PASSWORD_OLD ) );
                            int userCount = PrincipalDAL.getUsersByLogin( ctx, principal, currentUser ).rowCount();
                            if(userCount == 0) {
                                // Old password is wrong
                                ctx.dispatch("track-change-password-attempts", req,resp);
                                throw new StatusException.Invalid.Format( PASSWORD_OLD, 0 );
                            } else{
                                // Success
                                currentUser.set(User.CHANGE_PASSWORD_ATTEMPTS, 0L);
                                ctx.update(currentUser);
                            }
                        } else {
                            if( null != ctx.getUser() && ctx.getUser() != user.getId( User.ID ) ) {
                                throw new StatusException.NoAccess();
                            } else {
                                throw new StatusException.Invalid.Format( PASSWORD_OLD, 0 );
                            }
                        }
                    }

                    if( !user.getString( PASSWORD_VERIFY ).equals( user.getString( User.PASSWORD ) ) ) {
                        if( !req.contains( "user_login" ) || !req.getBoolean( "user_login" ) ) {
                            ctx.failTrans();
                            ctx.beginTrans();
                            String salt = User.getPasswordSalt();
                            user.set( User.PASSWORD_SALT, salt );
                            String newFakePassword = PrincipalManager.generatePassword( ctx, req, resp );
                            String hashed = User.hashPassword( newFakePassword, salt );
                            user.set( User.PASSWORD, hashed );
                            ctx.update( user );
                            ctx.commitTrans();
                        }
                        throw new StatusException.Invalid.Format( User.PASSWORD, 0 );
                    }
                    rules = PrincipalDAL.getPasswordRules(ctx, principalInfo.getId(Principal.ACCOUNT_ID));

                    validatePassword(ctx, req, rules);
                    Date dateExpires = null;
                    if (req.contains(User.PASSWORD_EXPIRES))
                        dateExpires = req.getDate(User.PASSWORD_EXPIRES);

                    // Apply the password expiration rule.
                    if( (dateExpires != null || !user.contains( User.PASSWORD_EXPIRES )) && !rules.isNull( FieldName.AF_PWD_DAYS_TO_EXPIRE ) ) {
                        long daysToExpire = rules.getLong( FieldName.AF_PWD_DAYS_TO_EXPIRE );
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTime( ctx.getDate() );
                        gc.add( GregorianCalendar.DAY_OF_MONTH, (int)daysToExpire );
                        if( dateExpires == null || gc.before( dateExpires ) ) {
                            dateExpires = gc.getTime();
                        }
                    }

                    user.set( User.PASSWORD_EXPIRES, dateExpires );
                } catch (StatusException.NoData nd) {
                       logger.info("XXX - ");
                }

                PrincipalManager.copyCurrentPasswordToHistory( rules, ctx, req.getId( User.ID ) );

                // Generate the hash for the cleartext password
                String salt = User.getPasswordSalt();
                user.set( User.PASSWORD_SALT, salt );
                String hashed = User.hashPassword( user.getString( User.PASSWORD ), salt );
                user.set( User.PASSWORD, hashed );
                ctx.update( user );

                removeSuspensionOnPasswordReset( ctx, user.getId( User.ID ) );
            }
        }
    }

    public static Boolean isUserSuspended(Context ctx, Id userId) throws Exception {
        Row row;
        try {
            row = ACLDAL.getAclFieldValueById(ctx, userId, FieldName.AF_USER_SUSPENDED);
            return row.getBoolean( "value" );
        } catch (StatusException.NoData ex) {
            //dont suspend user if no row is found in acl-table
            return false;
        }
    }

    public static boolean isSuspendUntilReset(Context ctx, Id accountId) throws Exception {
        Row row;
        try{
            row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_PWD_SUSPEND_USER_LOGIN);
            return row.getBoolean( "value" );
        }catch (StatusException.NoData e){
            //dont suspend user if no row is found in acl-table
        }
        return false;
    }

    public static void loginUser(Context ctx, Id user) throws Exception {
        loginUser(ctx, user, true);
    }

    public static Rows getUsersByLogin(Context ctx, Principal p, User u) throws Exception {
        return PrincipalDAL.getUsersByLogin(ctx, p, u);
    }

    public static Row getUserByLoginNoPass(Context ctx, String login, Id accountId) throws Exception {
        return PrincipalDAL.getUserByLoginNoPass(ctx, login, accountId);
    }

    public static Row getPrincipalByLoginNoPass(Context ctx, String login, Id accountId) throws Exception {
        return PrincipalDAL.getPrincipalByLoginNoPass(ctx, login, accountId);
    }

    public static String getPrincipalIDByLogin(Context ctx, String accountID, String login) throws Exception {
        return PrincipalDAL.getPrincipalIDByLogin(ctx, accountID, login);
    }

    public static long getGroupMembersCount(Context ctx, List<Id> groupIds) throws Exception {
        return PrincipalDAL.getGroupMembersCount(ctx, groupIds);
    }

	/*
	 * Determines the expiration date for the password.
	 * If the request includes an expiration date, the earlier of that date and
	 * the date derived from the password rules is used.
     */
    private static java.util.Date getPasswordExpirationDate(Context ctx, ActionRequest req, Row rules)
    	throws StatusException.Invalid, Exception
    {
        java.util.Date dateExpires = null;
        if (req.contains(User.PASSWORD_EXPIRES))
            dateExpires = req.getDate(User.PASSWORD_EXPIRES);
        if (!rules.isNull(FieldName.AF_PWD_DAYS_TO_EXPIRE))
        {
	        long daysToExpire = rules.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
	        GregorianCalendar gc = new GregorianCalendar();
	        gc.setTime(ctx.getDate());
	        gc.add(GregorianCalendar.DAY_OF_MONTH, (int)daysToExpire);
	        if (dateExpires == null || gc.before(dateExpires))
	            dateExpires = gc.getTime();
        }
        return dateExpires;
    }
    
    /*
     * copies the existing password to history
     */
    private static void copyCurrentPasswordToHistory(Row rules, Context ctx, Id accountId) throws StatusException.Invalid, Exception
    {
    	if(rules != null && rules.contains(FieldName.AF_PWD_NUMBER_TRACKED))
	    {
	    	String pwdNum = rules.getString(FieldName.AF_PWD_NUMBER_TRACKED);
	        if(pwdNum != null)
	        {
	        	PrincipalDAL.copyCurrentPasswordToHistory(ctx, accountId);
	        }
	    }
    }
	
	private static void lockMaliciousUser(Context ctx) throws Exception
	{
		//lock the principal
		AclField field = new AclField(ctx.getUser(), FieldName.AF_USER_SUSPENDED);
		field.set(AclField.VALUE, true);
		ctx.update(field);
		LoginSuspensionHelper loginSuspensionHelper = new LoginSuspensionHelper(ctx, ctx.getUser());
		loginSuspensionHelper.lockMaliciousUser(ctx);
	}

	/*
	 * Change password has a threshold. Every time change password attempt is made,
	 * the attempt is counted. After a configured number of attempts, the session is terminated.
	 */
	private static class TrackChangePasswordAttempts extends ActionHandler
	{
		public String getName()
		{
			return "track-change-password-attempts";
		}
		
		public int getUpdate()
		{
			return 0;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Context changePasswordAtteptsCtx = new Context("change-password-attempts-ctx"); 
		
			try
			{
				//update the count in the user record
				User currentUser = new User(req.getId(User.ID));
				Row userRow = ctx.fetch(currentUser);
				
				userRow.set(User.CHANGE_PASSWORD_ATTEMPTS, userRow.getLong(User.CHANGE_PASSWORD_ATTEMPTS) + 1L);
				changePasswordAtteptsCtx.update(new User(userRow));
				
				if(userRow.getLong(User.CHANGE_PASSWORD_ATTEMPTS) >= ConfigProperty.changePasswordAttemptsBeforeSessionTermination)
				{
					//reset counter
					userRow.set(User.CHANGE_PASSWORD_ATTEMPTS, 0L);
					changePasswordAtteptsCtx.update(new User(userRow));
					
					throw new StatusException.NoAccess.NoLogin();
				}
			}
			catch (Exception e)
			{
				logger.error("Exception thrown at an attempt to change password", e);
				throw e;
			}
			finally
			{
				if(changePasswordAtteptsCtx != null) 
				{
					changePasswordAtteptsCtx.close();
				}
			}
		}
	}
	
	private static void removeSuspensionOnPasswordReset(Context ctx, Id userId) throws Exception
	{
		//Get the account id of the user. This will be used while fetching user by login
		Row principal = ctx.fetch(new Principal(userId));
		String login = principal.getString(Principal.LOGIN);
		Id accountId = null;
		try{ 
			accountId = principal.getId(Principal.ACCOUNT_ID);
			if( accountId == null)
			{
				accountId = ctx.getAccount();
			}
		} catch(StatusException.Invalid ie) { 
			accountId = ctx.getAccount();
		}
				
		Row row = PrincipalDAL.getUserByLoginNoPass(ctx, login, accountId);
		User user = new User(row.getId(User.ID));
		user.set(User.LOGIN_ATTEMPTS, 0L);
		user.setNull(User.LOGIN_ATTEMPT_TIMEOUT);		
		user.setNull(User.UNLOCK_DATE); 
		
		// clear the suspension flag if it is set
		if(isUserSuspended(ctx , row.getId(User.ID)))
		{
			AclField field = new AclField(row.getId(User.ID), FieldName.AF_USER_SUSPENDED);
			field.set(AclField.VALUE, false);
			ctx.update(field);
		}
				
		ctx.update(user);
	}

	private static class PrincipalInfo extends ActionHandler
	{
		public String getName()
		{
			return "principal-info";
		}
		
		public int getUpdate()
		{
			return 1;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{	
			Principal principal = new Principal(req);

			if (req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager(false))
			{
				logger.info("Allowing training manager " + ctx.getUserDesc() + " to view principal " + principal);
			}
			else
			{
				try {
					ctx.checkPermissions(Context.Perm.VIEW, principal);
					if (ctx.isLimitedAdmin() && ctx.getUser().getDatabaseId() != principal.getId(Principal.ID).getDatabaseId()) {
						ctx.checkPermissions(Context.Perm.VIEW_USER_DATA, ctx.getAccount());
					}
				} catch (Exception e) {
					try {
						ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, principal);
					} catch (Exception ee) {
						// not limited admin at all so throw the exception back
						if (!ctx.isLimitedAdmin()) {
							throw e;
						}
						// if it is lim-admin and here we still check for view-user-data, then first exception is fine
						ctx.checkPermissions(Context.Perm.VIEW_USER_DATA, ctx.getAccount());
					}
				}
			}
			
			Row principalInfo = ctx.fetch(principal);
			Principal p = new Principal(ctx, principalInfo);
			p.contains("");
			resp.add("principal", p);
			if (!principalInfo.getBoolean(Principal.HAS_CHILDREN))
				resp.add("contact", PrincipalDAL.getContactInfo(ctx, principalInfo.getId(Principal.ID)));
			if (!principalInfo.getBoolean(Principal.HAS_CHILDREN))
			{
				req.set("sort0-display-seq", "asc");
				Preferences preferences = new Preferences(req.getId(Principal.ID));
				resp.add("preferences", ctx.fetch(preferences));
			}
			Row aclInfo = ctx.fetch(new Acl(principal.getId(Principal.ID)));
			Principal manager = new Principal(aclInfo.getId(Acl.PARENT_ID));
			try
			{
				Row m = ctx.fetch(manager);
				m.contains("");
				resp.add("manager", new Principal(ctx, m));
			}
			catch (StatusException.NoData nd) {}
		    if (FeatureManager.isDisabled(principalInfo.getId(Principal.ACCOUNT_ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
				try {
					Row principalTos = ctx.fetch(new PrincipalTOS(principal.getId(Principal.ID)));			
					resp.add("principal-tos", new PrincipalTOS(principalTos));			
				} catch (StatusException.NoData nd) {}	
		    }
		}
	}

	private static class PrincipalUpdate extends ActionHandler
	{
		public String getName()
		{
			return "principal-update";
		}
		
		public int getUpdate()
		{
			return 2;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Id everyoneGroupId = null;
			
			if (ctx.getAccountType() != 1L) {
				Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, ctx.getAccount());			
				everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
			}

			// get the appropriate account, which is required to determine whether this is an e-commerce account
			Id accountId = req.contains(Principal.ACCOUNT_ID)?  req.getId(Principal.ACCOUNT_ID) : ctx.getAccount();
			
			// e-commerce fields are dropped for accounts that are not e-commerce accounts
			boolean isEcommerceAccount = AccountDAL.isEcommerceAccount(ctx, accountId);
			
			if (req.contains(Principal.IS_ECOMMERCE) && !isEcommerceAccount) {
				req.remove(Principal.IS_ECOMMERCE);
			}
			if (req.contains(Principal.ADOBE_ID) && !isEcommerceAccount) {
				req.remove(Principal.ADOBE_ID);
			}
			
			boolean newUser = false;
			
			Row principalInfo = null; 
			
			try {
				Principal principal = new Principal(req.getId(Principal.ID));
				principalInfo = ctx.fetch(principal);
			} catch (Exception e) {
				// new user, ignore exception
				newUser = true;
				logger.info("Is new user: " + e.getMessage());
			}
			
			boolean ecommerceRestrictedParams = reqContainsRestricedParamsForEcommerce(req);
			boolean adobeIdRestrictedParams = reqContainsRestricedParamsForAdobeId(req);
			
			// determines whether we should enforce "disable-only" mode for e-commerce accounts
			boolean isEcommerce = !newUser && principalInfo.getString(Principal.IS_ECOMMERCE)!=null && principalInfo.getBoolean(Principal.IS_ECOMMERCE);
			boolean hasAdobeId = !newUser && principalInfo.getString(Principal.ADOBE_ID)!=null && principalInfo.getBoolean(Principal.ADOBE_ID);
			boolean disable = req.contains("disabled");
			
			// determine whether the principal is a member of group marked as part of e-commerce provisioning
			boolean memberOfEcommerceProvisioningGroups = !newUser && PrincipalDAL.isMemberOfEcommerceProvisioningGroups(ctx, req.getId(Principal.ID));
			
			// only e-commerce power users may change restricted fields in e-commerce accounts
			if(isEcommerceAccount && !ctx.isEcommercePowerUser()) {
				
				if (disable && (isEcommerce || memberOfEcommerceProvisioningGroups)) {
					throw new StatusException.ECommerceException.InvalidOperation();
				}
				
				if (ecommerceRestrictedParams) {
					throw new StatusException.ECommerceException.InvalidOperation();
				}
				
				if (!newUser && adobeIdRestrictedParams && hasAdobeId) {
					throw new StatusException.ECommerceException.InvalidOperation();
				}
			}
			
			boolean success = true;
            
            if ( !req.contains(Principal.ID)) 
            {
                if (req.contains(Principal.LOGIN) && req.contains(Principal.ACCOUNT_ID))
                {
                    try
                    {
                        // retrieve the proper principal id based on login and account id, if missing
                    	String principalIdStr = getPrincipalIDByLogin(ctx, req.getString(Principal.ACCOUNT_ID), req.getString(Principal.LOGIN));
                    	if (!principalIdStr.isEmpty())
                    	{
                    		req.set(Principal.ID, principalIdStr);
                    	}
                    }
                    catch (Exception e)
                    {
                        logger.error("Problem when trying to retrieve user based on the LOGIN info: " + e.getMessage());
                    }
                }
            }
			
			//we need to do a permission check here
			try
			{
				ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
				/*
				 * The principal type check only applies to an existing principal.
				 */
				if (!newUser)
				{
					Principal prin = new Principal(req);
					principalInfo = ctx.fetch(prin);
					long type = principalInfo.getLong(Principal.TYPE);
					if (type == 2L || type == 7L || type == 19L)
					{
						throw new StatusException.NoAccess.Denied();
					}
				}
				
				if (ctx.isLimitedAdmin()) {
					throw new StatusException.NoAccess.Denied();
				}
			}
			catch (Exception e)
			{
				if (req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager(false))
				{
					if (newUser)
					{
						logger.info("Allowing training manager " + ctx.getUserDesc() + " to create " + new Principal(req));
					}
					else if (!newUser && req.contains(Principal.ID) && isTrainingGroup(ctx, req.getString(Principal.ID)))
					{
						logger.info("Allowing training manager " + ctx.getUserDesc() + " to update " + new Principal(req));
					}
					else
					{
						ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());			
					}
				}
				else if (ctx.isLimitedAdmin()) {
					// if this is not a new user, then check whether admin is trying to update a principal he is an admin of	
					if (newUser) {
						try {
							ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
						} catch (Exception e1) {
							ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_CSV, ctx.getAccount());
						}
					} else {
						ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
						Principal prin = new Principal(req);
						principalInfo = ctx.fetch(prin);
						long type = principalInfo.getLong(Principal.TYPE);
						if (type == 2L || type == 7L || type == 19L)
						{
							throw e; // now we know that the exception was not misinterpreted
						}
					}					
				}
				else
				{
					throw e;
				}
			}
			try
			{
				ctx.beginTrans();

				updatePrincipal(ctx, req, resp, ctx.getAccount(), everyoneGroupId);

				ctx.commitTrans();
			}
			catch (Exception e)
			{
				ctx.failTrans();
				PrincipalManager.logger.error("Error updating principal. id=" + req.getId(Principal.ID).getDatabaseId(), e);
				throw e;
			}
		}
	}
	
	private static boolean reqContainsRestricedParamsForEcommerce(ActionRequest req) {
		
		if (req.contains(Principal.ADOBE_ID))
			return true;
		
		if (req.contains(Principal.IS_ECOMMERCE))
			return true;
		
		return false;
	}
	
	private static boolean reqContainsRestricedParamsForAdobeId(ActionRequest req) {
		
		if (req.contains(FieldName.AF_EMAIL))
			return true;
		
		if (req.contains(FieldName.AF_FIRST_NAME))
			return true;
	
		if (req.contains(FieldName.AF_LAST_NAME))
			return true;
		
		return false;
	}

	private static class LimitedAdministratorPermissionsInfo extends ActionHandler
	{
		public String getName()
		{
			return "limited-administrator-permissions-info";
		}
		
		public int getUpdate()
		{
			return 1;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			// be an admin to proceed further 
			if (!ctx.isAdmin() && !ctx.isLimitedAdmin()) {

				if (req.contains("training") && req.getBoolean("training")) 
				{
					// training requests from non-admins return without permissions
					return;
				} 
				else 
				{
					logger.error("A valid administrator is required for this call.");
					throw new StatusException.NoAccess.Denied();					
				}
			}

			// store all the returned permissions into a Row object
			Row perms = PrincipalDAL.getLimitedAdminPermissions(ctx);
			List<Row> rows = new ArrayList<Row>();

			long bits = perms.getLong("permissions-granted");

			// define the mappings from the defined ACL bits to named tokens, if they exist
			Map<Long, String> map = new HashMap<Long, String>();

			map.put(new Long(8), "edit-account-info");					
			map.put(new Long(1L << 10), "view-disk-usage-and-reports");
			map.put(new Long(1L << 16), "reset-password");
			map.put(new Long(1L << 21), "bit-override-bit");
			map.put(new Long(1L << 36), "view-user-data");					
			map.put(new Long(1L << 37), "add-users-groups-webui");
			map.put(new Long(1L << 38), "add-users-groups-csv");
			map.put(new Long(1L << 39), "set-content-meeting-permissions");
			map.put(new Long(1L << 40), "user-profile-fields");					
			map.put(new Long(1L << 41), "change-login-pw-policy");					
			map.put(new Long(1L << 42), "delete-users-groups");
			map.put(new Long(1L << 43), "modify-current-users-groups");					
			map.put(new Long(1L << 44), "customization");					
			map.put(new Long(1L << 45), "compliance");
			map.put(new Long(1L << 46), "chargebacks");
			map.put(new Long(1L << 47), "view-system-usage-reports");
			map.put(new Long(1L << 48), "quota-threshold-notifications");

			// include, in the output object, the name and its status for visible options only
			for (int startBit = 1; startBit <= 62; startBit++) {
				boolean enabled = false;
				long bitDec = 1L << startBit;
				if ((bits & bitDec) > 0) {
					enabled = true;
				}
				Row row = Row.emptyRow();

				Long key = new Long(1L << startBit);
				if (map.get(key) != null) {
					row.set("name", map.get(new Long(bitDec)));
					row.set("enabled", enabled);
					rows.add(row);
				}
			}

			// if principal info has not been included yet, do it now
			if (!resp.contains("principal") && req.contains("principal-id")) {
				Principal principal = new Principal(req);
				Row principalInfo = ctx.fetch(principal);
				Principal p = new Principal(ctx, principalInfo);
				resp.add("principal", p);
			}

			resp.add("permissions", "permission", Rows.getRows(rows));
		}
	}

	// ###########################################
	// ACTIONS
	// ###########################################

	private static class LimitedAdministratorPermissionsUpdate extends ActionHandler {
		public String getName() { return "limited-administrator-permissions-update"; }
		public int getUpdate() { return 2; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.checkPermissions(Context.Perm.PROMOTE_TO_ADMIN, ctx.getAccount());
			
			Row perms = PrincipalDAL.getLimitedAdminPermissions(ctx);
			long bits = perms.getLong("permissions-granted");
			
			Map<String, Long> map = new HashMap<String, Long>();
			map.put("edit-account-info", new Long(8L));
			map.put("view-disk-usage-and-reports", new Long(1024L));
			map.put("reset-password", new Long(65536L));
			map.put("bit-override-bit", new Long(2097152L));
			
			map.put("view-user-data", new Long(68719476736L));
			map.put("add-users-groups-webui", new Long(137438953472L));
			map.put("add-users-groups-csv", new Long(274877906944L));
			map.put("set-content-meeting-permissions", new Long(549755813888L));
			map.put("user-profile-fields", new Long(1099511627776L));
			
			map.put("change-login-pw-policy", new Long(2199023255552L));
			map.put("delete-users-groups", new Long(4398046511104L));
			map.put("modify-current-users-groups", new Long(8796093022208L));
			map.put("customization", new Long(17592186044416L));
			map.put("compliance", new Long(35184372088832L));
			
			map.put("chargebacks", new Long(70368744177664L));
			map.put("view-system-usage-reports", new Long(140737488355328L));
			map.put("quota-threshold-notifications", new Long(281474976710656L));
			
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()){
				String key = iter.next();
				if(req.contains(key)){
					if(req.getBoolean(key)){
						bits |= map.get(key);
					} else {
						bits = (bits & map.get(key)) > 0 ? bits - map.get(key) : bits;
					}
				}
			}
			
			// Granting user/group management requires the view-user-data permission.
			if((req.contains("modify-current-users-groups") || req.contains("add-users-groups-webui") 
					|| req.contains("add-users-groups-csv") || req.contains("reset-password") 
					|| req.contains("delete-users-groups")) && ((req.getBoolean("modify-current-users-groups") 
						|| req.getBoolean("add-users-groups-webui") || req.getBoolean("add-users-groups-csv") 
						|| req.getBoolean("reset-password") || req.getBoolean("delete-users-groups")) 
						&& ((!req.contains("view-user-data") && (bits & map.get("view-user-data")) == 0) 
								|| (req.contains("view-user-data") && !req.getBoolean("view-user-data"))))){
				throw new StatusException.Invalid.Missing("view-user-data", 0);
			}
			
			if(req.contains("add-users-groups-webui") && req.getBoolean("add-users-groups-webui")){
				if((!req.contains("reset-password") && (bits & map.get("reset-password")) == 0) 
						|| (req.contains("reset-password") && !req.getBoolean("reset-password"))){
					throw new StatusException.Invalid.Missing("reset-password", 0);
				}
			}
			if (req.contains("reset-to-default") && req.getBoolean("reset-to-default")) {
				bits = 9552211183526L;
			}
			
			boolean success = true;
			try {
				ctx.beginTrans();
				PrincipalManager.updateLimitedAdministratorPermissions(ctx, bits);
			} catch (Exception e) {
				success = false;
				throw e;
			} finally {
				if (success) {
					ctx.commitTrans();
				} else {
					ctx.failTrans();
				}
			}
			ctx.clearPermissionCache();
			if (req.contains(Principal.ID)) {
				Principal principal = new Principal(req);
				Row principalInfo = ctx.fetch(principal);
				Principal p = new Principal(ctx, principalInfo);
				resp.add("principal", p);
			}
		}
	}

	private static class ScoPrincipalUpdate extends ActionHandler {
		public String getName() { return "sco-principal-update"; }

		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }

		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id sco = req.getId(Sco.ID);
			String name = req.getString(Sco.NAME);

			ctx.checkPermissions(Context.Perm.MODIFY, sco);

			ScoShortcut shortcut = new ScoShortcut();
			shortcut.set(ScoShortcut.SCO_ID, sco);
			shortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

			//Where is it?
			try {
				Row mysco = ctx.fetch(shortcut);// Get mysco shortcut
				Principal existingPrincipal = new Principal(mysco.getId(ScoShortcut.ACL_ID));

				Principal principalInfo = new Principal(ctx, ctx.fetch(existingPrincipal));

				// If principal exist with same name, no need for update.
				if (principalInfo.getString(Principal.NAME).equals(name)) {
					logger.info("Event group already exists for the event with name : " + name);
					Row principalInfoRow = Row.emptyRow();
					principalInfoRow.set(Principal.TYPE, principalInfo.getString(Principal.TYPE));
					principalInfoRow.set(Principal.NAME, principalInfo.getString(Principal.NAME));
					resp.add("principal", principalInfoRow);
					return;
				}
				// The principal exists but with a different name so update
				// principal name.
				if (!(principalInfo.getString(Principal.NAME).equals(name))
						&& req.contains(Principal.TYPE)
						&& Principal.TYPE_EVENT_GROUP.equalsIgnoreCase(req.getString(Principal.TYPE))) {

					// Update the existing principal name to the new
					// name.
					Principal renamedPrincipal = new Principal(principalInfo.getId(Principal.ID));
					renamedPrincipal.set(Principal.NAME, name);
					ctx.update(renamedPrincipal);
				}
			} catch (StatusException.NoData e) {
				Principal principal = null;
				try {
					//If the sco is not an event, do not create an event group
					Sco eventSco = new Sco();
					eventSco.set(Sco.ID,sco);

					Row scoInfo = ctx.fetch(eventSco);
					if(!scoInfo.getString(Sco.TYPE).equals(com.lanvadex.breeze.model.Sco.TYPE_EVENT)){
						throw new StatusException.Invalid.InvalidType(Sco.ID);
					}
					
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
					
				} catch (StatusException.Invalid.Duplicate e2) {
					
					// Append the sco id to the name, truncating the name so
					// that the result stays within the column width.

					if (name.length() + req.getString(Sco.ID).length() + 3 >= 60) {
						name = name.substring(0, 59 - (req.getString(Sco.ID).length() + 3)) + " [" + req.getString(Sco.ID) + "]";
					} else {
						name = req.getString(Sco.NAME) + " [" + req.getString(Sco.ID) + "]";
					}
					req.set(Principal.NAME, name);
					req.set(Principal.LOGIN, name);
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
				}
				
				if (!principal.getString(Principal.TYPE).equals(Principal.TYPE_EVENT_GROUP))
				{
					throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
				}

				// Now we have the principal!
				// It's not necessarily the right principal, but it's the one
				// we are going to use.
				shortcut.set(ScoShortcut.ACL_ID, principal.getId(Principal.ID));

				ctx.update(shortcut);
			}
		}
	}

	private static class GuestTypeUpdate extends ActionHandler {
		public String getName() { return "guest-type-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 4L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			for (Iterator iter = req.getRows().iterator(); iter.hasNext();) {
				Row row = (Row) iter.next();

				Id principalId = row.getId(Principal.ID);
				if (principalId.getDatabaseId() == ctx.getUser().getDatabaseId()) {
					logger.error("PrincipalManager User account " + ctx.getUser().getDatabaseId() + " tried to convert itself to a guest account.");
					throw new StatusException.Invalid.Format(Principal.ID, 4);
				}

				Principal principal = new Principal(ctx, ctx.fetch(new Principal(principalId)));

				try {
					ctx.checkPermissions(Context.Perm.MODIFY, principal.getId(Principal.ACCOUNT_ID));
					
				} catch (Exception e) {
					if (ctx.isLimitedAdmin()) {
						ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
					} else {
						throw e;
					}
				}

				// Verify that the user is not a primary ID.
				if (principal.getBoolean(Principal.IS_PRIMARY)) {
					throw new StatusException.Invalid.IllegalOperation(
							Principal.IS_PRIMARY, 6);
				}

				// Prevent updating from type principal/guest to a system type like everyone or user-account.
				String currentType = principal.getString(Principal.TYPE);
				String targetType  = row.getString("type");
				
				if ("user".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_USER)) {
						// No need to update, already a user.
						return;
					}
					else if (!currentType.equals(Principal.TYPE_GUEST)) {
						throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
					}
					PrincipalDAL.updatePrincipalType(ctx, principalId, Principal.TYPE_USER);

					// Fill in the first-name and last-name fields
					if (!principal.contains(FieldName.AF_FIRST_NAME) ||
							!principal.contains(FieldName.AF_LAST_NAME))
					{
						Principal updatedGuest = new Principal(principalId);
						String name = principal.getString(Principal.NAME);
						int split = name.indexOf(" ");
						if (split == -1) {
							// A name without a space cannot be split, so it all goes into the first name.
							logger.error("PrincipalManager Guest name migration error for principal " + principalId.getDatabaseId() + " with name " + name);
							updatedGuest.set(FieldName.AF_FIRST_NAME, name);
						} else {
							updatedGuest.set(FieldName.AF_FIRST_NAME, name.substring(0, split).trim());
							updatedGuest.set(FieldName.AF_LAST_NAME, name.substring(split+1).trim());
						}
						ctx.update(updatedGuest);
					}
				}
				else if ("guest".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_GUEST)) {
						// No need to update, already a guest.
						return;
					}
					else if (!currentType.equals(Principal.TYPE_USER)) {
						throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
					}
					PrincipalDAL.updatePrincipalType(ctx, principalId, Principal.TYPE_GUEST);
				}

				try {
					Id accountId = principal.getId(Principal.ACCOUNT_ID);
					Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, accountId);

					// Update the principal's membership in the account's "everyone" group.
					GroupMember gm = new GroupMember();
					gm.set(GroupMember.PRINCIPAL_ID, principal);
					gm.set(GroupMember.GROUP_ID, everyoneGroupInfo.getId(Principal.ID));
					ctx.update(gm);
				}
				catch (StatusException.NoData e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	public static void updateGuestUser(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
	{
		updateGuestUser(ctx, req, resp, false);
	}

	public static void updateGuestUser(Context ctx, ActionRequest req, ActionResponse resp, boolean isPasswordBypass)
			throws Exception
	{
		Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))));
		Id account = scoInfo.getId(Sco.ACCOUNT_ID);

		if (req.contains(AccessKey.ACCESS_KEY)) {
			AccessKeyManager.checkAccessKey(ctx, scoInfo.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
		} else {
			ctx.checkPermissions(Context.Perm.REGISTER, scoInfo.getId(Sco.ID));
		}

		// Without a password from the user, generate one.
		if (isPasswordBypass) {
			String password = generatePassword(ctx, req, resp);
			req.set(User.PASSWORD, password);
			req.set("password-verify", password);
		}

		if (req.contains("optional") && req.getBoolean("optional") && !req.contains(User.PASSWORD)) {
			return;
		}
		if (req.contains("password-verify") && !req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
			throw new StatusException.Invalid.Format(User.PASSWORD, 0);
		}

		Principal principalTypeGuest = new Principal(req);
		principalTypeGuest.set(Principal.ACCOUNT_ID, account);

		try {
			// An existing user with this login and password.
			Id user = PrincipalDAL.getUsersByLogin(ctx, principalTypeGuest, new User(req)).getRow().getId(User.ID);
			resp.add("principal", ctx.fetch(new Principal(user)));
		} catch (StatusException.NoData e) {
			Id userId = null;
			Row rules = PrincipalDAL.getPasswordRules(ctx, account);
			validatePassword(ctx, req, rules);

			// An existing user with this login but no password gets the given password.
			try {
				User u = new User();
				u.setNull(User.PASSWORD);
				userId = PrincipalDAL.getUsersByLogin(ctx, principalTypeGuest, u).getRow().getId(User.ID);
				req.set(Principal.ID, userId);
				User user = new User();
				user.set(User.ID, userId);
				user.set(User.PASSWORD, req.getString(User.PASSWORD));
				ctx.update(user);
			} catch (StatusException.NoData data) {
			}

			if (userId == null) {
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, account);
				ctx.update(acl);
				userId = acl.getId(Acl.ID);
				req.set(Principal.ID, userId);
			}

			req.set(Principal.HAS_CHILDREN, false);
			String type = getUserTypeByPolicy(EventManager.getEventNewRegistrantsPolicy(ctx, scoInfo));
			req.set(Principal.TYPE, type);
			if (!req.contains(FieldName.AF_EMAIL)) {
				req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
			}
			Principal updatedPrincipal = updatePrincipal(ctx, req, resp, account, null);

			if (!ctx.isLoggedIn()) {
				if (isPasswordBypass) {
					loginUser(ctx, updatedPrincipal.getId(Principal.ID), false);
				} else {
					ctx.dispatch("login", req, resp);
				}
			}
		}
	}

	public static String getUserTypeByPolicy(String eventNewRegistrantsPolicy)
	{
		if ("full-user".equals(eventNewRegistrantsPolicy)) {
			return Principal.TYPE_USER;
		}
		return Principal.TYPE_GUEST;
	}

	private static class TrainingGuestUpdate extends ActionHandler {
		public String getName() { return "training-guest-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Account account = new Account(req);
			Row accountInfo = ctx.fetch(account);
			Account accountInfoWithAclFields = new Account(ctx, accountInfo);

			String selfRegisterEnabled = null;
			try {
				selfRegisterEnabled = accountInfoWithAclFields.getString(FieldName.AF_SELF_REG_ENABLED);
			} catch (StatusException e) {
				// Field not set; self registration stays disabled.
			}

			if (selfRegisterEnabled != null && !selfRegisterEnabled.equals("false")) {
				if (req.contains(FieldName.AF_EMAIL) && !req.contains(Principal.LOGIN)) {
					req.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
				}
				if (req.contains("optional") && req.getBoolean("optional") && !req.contains(User.PASSWORD)) {
					return;
				}
				if (!req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
					throw new StatusException.Invalid.Format(User.PASSWORD, 0);
				}

				Principal p = new Principal(req);
				p.set(Principal.ACCOUNT_ID, account);

				try {
					Id user = PrincipalDAL.getUsersByLogin(ctx, p, new User(req)).getRow().getId(User.ID);
					resp.add("principal", ctx.fetch(new Principal(user)));
				} catch (StatusException.NoData e) {
					Id userId = null;
					try {
						User u = new User();
						u.setNull(User.PASSWORD);
						userId = PrincipalDAL.getUsersByLogin(ctx, p, u).getRow().getId(User.ID);
						req.set(Principal.ID, userId);
						User user = new User();
						user.set(User.ID, userId);
						user.set(User.PASSWORD, req.getString(User.PASSWORD));
						ctx.update(user);
					} catch (StatusException.NoData data) {
					}

					if (userId == null) {
						Acl acl = new Acl();
						acl.set(Acl.PARENT_ID, account);
						ctx.update(acl);
						userId = acl.getId(Acl.ID);
						req.set(Principal.ID, userId);
					}

					req.set(Principal.HAS_CHILDREN, false);

					// The account's self-registration policy decides between user and guest.
					String guestPolicy = accountInfoWithAclFields.getString(FieldName.AF_SELF_GUEST_POLICY);
					String type;
					if (guestPolicy != null && !guestPolicy.equals("guest")) {
						type = Principal.TYPE_USER;
					} else {
						type = Principal.TYPE_GUEST;
					}
					req.set(Principal.TYPE, type);
					if (!req.contains(FieldName.AF_EMAIL)) {
						req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
					}

					Row rules = PrincipalDAL.getPasswordRules(ctx, account);
					validatePassword(ctx, req, rules);
					updatePrincipal(ctx, req, resp, account, null);
				}
				return;
			}
			throw new StatusException.NoAccess();
		}
	}

	private static class UserManagerUpdate extends ActionHandler {
		public String getName() { return "user-manager-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "PRINCIPAL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Set managedFields = null;

			Principal manager = new Principal();
			manager.set(Principal.ID, req.getString("manager-id"));

			try {
				// If the manager is an external user, we need to check if the
				// x-manager field is managed by sync, and if so, check
				// if we have permission to change the user's profile.
				Row managerInfo = ctx.fetch(manager);
				if (managerInfo.getString("type").startsWith("external-")) {
					managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
					if (managedFields.contains("x-manager")) {
						checkExternalUserModPerm(ctx, ctx.getAccount());
					}
				}
			}
			catch (StatusException.NoData e) {
			}

			Principal user = new Principal();
			user.set(Principal.ID, req.getId(Principal.ID));
			Row userInfo = ctx.fetch(user);

			// If this is an external user, check to see if its manager is
			// supposed to be set from sync, if so, check if we have
			// permission to actually change it.
			if (userInfo.getString("type").startsWith("external-")) {
				if (managedFields == null) {
					managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
				}
				if (managedFields.contains("x-manager")) {
					checkExternalUserModPerm(ctx, ctx.getAccount());
				}
			}

			Acl acl = new Acl(req.getId(Principal.ID));
			Principal principal = new Principal(req.getId("manager-id"));

			try {
				ctx.checkPermissions(Context.Perm.MODIFY, acl);
			} catch (Exception e) {
				if (ctx.isLimitedAdmin()) {
					ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
				} else {
					throw e;
				}
			}
			
			// Make sure that the manager is not a child of the user
			// to avoid loops.
			if (AclManager.isChildAcl(ctx, acl, principal)) {
				throw new StatusException.Invalid.IllegalParent(Principal.ID, 4);
			}
			acl.set(Acl.PARENT_ID, principal);
			ctx.update(acl);
		}
	}

    public static Principal updatePrincipal(Context ctx, ActionRequest req, ActionResponse resp,
                                            Id accountId) throws Exception {
        return updatePrincipal(ctx, req, resp, accountId, null);
    }

    public static Principal updatePrincipal(Context ctx, ActionRequest req, ActionResponse resp,
                                            Id accountId, Id everyoneGroupId) throws Exception {

        boolean principalCreated = false;
        Principal principalInfo = null;

        if (!req.contains(Principal.ID)) {
            principalInfo = new Principal(req);
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, accountId);

            if (req.contains("training")) {
                if (req.getBoolean("training")) {
                    acl.set(
                            Acl.OWNER_PRINCIPAL_ID,
                            PrincipalDAL.getGroupByType(ctx, "8", ctx.getAccount()).getId("principal-id"));
                }
            }

            ctx.update(acl);
            req.set(Principal.ID, acl.getId(Acl.ID));
            principalCreated = true;
        } else {
            Principal existingPrincipal = new Principal(req.getId(Principal.ID));

            String type = null;
            try {
                // Loading the stored principal lets later checks compare request values against
                // saved ones, so resending an unchanged synced field needs no extra permission.
                principalInfo = new Principal(ctx, ctx.fetch(existingPrincipal));
                type = principalInfo.getString(Principal.TYPE);
                // Only externally synced principals ("external-" types) are limited here; other
                // types skip these checks.
                if (type != null && type.startsWith("external-")) {
                    SyncService syncService  = SyncService.getSyncService(ctx);
                    Set<String> fields = syncService.getUserSyncFields();
                    Iterator<String> fIter = fields.iterator();
                    while (fIter.hasNext()) {
                        String nextManagedField = fIter.next();
                        String fieldNameInRequest = nextManagedField;
                        // A synced field can arrive either under its own name or as a custom field
                        // entry "field-id=<name>,value"; the custom form wins when both are
                        // present.
                        String customFieldNameInRequest = "field-id=" + nextManagedField + ",value";
                        if (req.contains(customFieldNameInRequest)) {
                            fieldNameInRequest = customFieldNameInRequest;
                        }
                        if (req.contains(fieldNameInRequest) && req.getString(fieldNameInRequest) != null) {
                            //A managed field counts as edited only when the saved principal lacks it or the
                            // request value differs from the saved one.

                            if (!principalInfo.contains(nextManagedField) ||
                                    !req.getString(fieldNameInRequest).equals(principalInfo.getString(nextManagedField))) {
                                //Changes to the managed login, and to the managed email when no login is sent,
                                // need no extra permission.
                                if(!Principal.LOGIN.equals(nextManagedField) &&
                                        (!FieldName.AF_EMAIL.equals(nextManagedField) || req.contains(Principal.LOGIN))
                                    ) {
                                    // One changed managed field is enough to require the
                                    // permission, so the loop stops after the first check.
                                    checkExternalUserModPerm(ctx, ctx.getAccount());
                                    break;
                                }
                            }
                        }
                    }

                    //check if the send request is trying to update the group name.
                    if (type.equals("external-group") && req.contains(Principal.NAME) && req.getString(Principal
                            .NAME) != null && !req.getString(Principal.NAME).equals("")) {
                        // Group name and description are only checked when a non-empty value is
                        // sent; an empty or missing value never triggers the permission check.
                        if (!principalInfo.contains(Principal.NAME) || !req.getString(Principal.NAME).equals
                                (principalInfo.getString(Principal.NAME))) {
                            checkExternalUserModPerm(ctx, ctx.getAccount());
                        }
                    }

                    //check if the send request is trying to update the group description.
                    if (type.equals("external-group") && req.contains(Principal.DESCRIPTION) && req.getString(Principal
                            .DESCRIPTION) != null && !req.getString(Principal.DESCRIPTION).equals("")) {
                        if (!principalInfo.contains(Principal.DESCRIPTION) || !req.getString(Principal.DESCRIPTION)
                                .equals(principalInfo.getString(Principal.DESCRIPTION))) {
                            checkExternalUserModPerm(ctx, ctx.getAccount());
                        }
                    }
                }
            } catch (StatusException.NoData ex) {
                // An id that fetches no data is treated like a new principal built from the
                // request, but an external type in the request still needs the external
                // modification permission.
                principalInfo = new Principal(req);
                if (req.contains(Principal.TYPE) && req.getString(Principal.TYPE).startsWith("external-")) {
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }
            }
        }

        Principal principal = new Principal(req);

        // Event group names that are too long are shortened and tagged with the sco id
        if (req.contains("type") && req.getString("type").equals(Principal.TYPE_EVENT_GROUP)) {
            String name = principal.getString(Principal.NAME);
            // Event-group names are capped below 60 characters including the " [" + sco id + "]"
            // suffix (3 extra characters). Example: sco id "12345" (5 chars) with a 55-char name
            // gives 55+5+3=63 >= 60, so the name is cut to 59-8=51 chars and becomes 51+8=59
            // chars. Needs both a name and Sco.ID in the request, or this throws on null.
            if (name.length() + req.getString(Sco.ID).length() + 3 >= 60) {
                name = name.substring(0, 59 - (req.getString(Sco.ID).length() + 3));
                name += " [" + req.getString(Sco.ID) + "]";
            }
            principal.set(Principal.NAME, name);
        }

        principal.set(Principal.ACCOUNT_ID, accountId);

        // A principal counts as primary if either the saved record or the request says so; a type
        // in primaryTypesList forces it.
        boolean isPrimary = (principalInfo.contains(Principal.IS_PRIMARY) &&
                             principalInfo.getBoolean(Principal.IS_PRIMARY)) ||
                            (req.contains(Principal.IS_PRIMARY) &&
                             req.getBoolean(Principal.IS_PRIMARY));

        if (req.contains(Principal.TYPE) && Principal.primaryTypesList.contains(req.getString(Principal.TYPE))) {
            isPrimary = true;
        }

        if (req.contains(Principal.TYPE) && isPrimary) {
            try {
                // Only one primary group per type may exist in an account. Finding another
                // principal already primary for this type rejects the update; finding no group at
                // all is allowed.
                Row guests = PrincipalDAL.getGroupByType(ctx, req.getString(Principal.TYPE), principalInfo.getId(Principal.ACCOUNT_ID));
                isPrimary = guests.getBoolean(Principal.IS_PRIMARY);
                if (isPrimary && !guests.getString(Principal.ID).equals(principalInfo.getString(Principal.ID))) {
                    throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
                }

            } catch (StatusException.NoData noData) {}
        }

        // Groups return early: they skip the name-from-first/last logic, login handling, user
        // record, everyone-group membership and report permissions below.
        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) { // If this principal is a group
            if (req.contains(Principal.NAME)) {
                // A group's login always mirrors its name when a name is sent.
                principal.set(Principal.LOGIN, principal.getString(Principal.NAME));
            }

            // Keeps the stored type on the update when the request omits it, so the update does
            // not drop it.
            if (!principal.contains(Principal.TYPE) && principalInfo.contains(Principal.TYPE)) {
                principal.set(Principal.TYPE, principalInfo.getString(Principal.TYPE));
            }

            ctx.update(principal);

            if (req.contains("training")) {
                if (req.getBoolean("training")) {
                    AclEntry group = new AclEntry();
                    group.set(
                            AclEntry.PRINCIPAL_ID,
                            PrincipalDAL.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS, ctx.getAccount(), null).getString(Principal.ID));
                    group.set(AclEntry.ID, principal);
                    group.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                    ctx.update(group);

                    // The named VC admins group may not exist in the account; its absence is
                    // ignored, unlike the course admins group above, whose absence propagates.
                    try {
                        group = new AclEntry();
                        group.set(
                                AclEntry.PRINCIPAL_ID,
                                PrincipalDAL.getGroupByType(ctx, Principal.TYPE_NAMED_VC_ADMINS, ctx.getAccount(), null).getString(Principal.ID));
                        group.set(AclEntry.ID, principal);
                        group.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                        ctx.update(group);
                    } catch (StatusException.NoData noData) { // This is OK
                    }
                }
            }

            resp.add("principal", principal);
            return principal;
        } else if (
            req.contains(FieldName.AF_FIRST_NAME)
            && req.contains(FieldName.AF_LAST_NAME)
            ) {
            principal.set(
                Principal.NAME,
                TextUtil.getFullName(
                    req.getString(FieldName.AF_FIRST_NAME),
                    req.getString(FieldName.AF_LAST_NAME)
                ));
        } else if (req.contains(FieldName.AF_FIRST_NAME)) {
            // With only one name part in the request, the other part comes from the saved
            // principal so the full name stays complete.
            principal.set(
                Principal.NAME,
                TextUtil.getFullName(
                    req.getString(FieldName.AF_FIRST_NAME),
                    principalInfo.getString(FieldName.AF_LAST_NAME)
                ));
        } else if (req.contains(FieldName.AF_LAST_NAME)) {
            principal.set(
                Principal.NAME,
                TextUtil.getFullName(
                    principalInfo.getString(FieldName.AF_FIRST_NAME),
                    req.getString(FieldName.AF_LAST_NAME)
                ));
        }

        // When the account keeps login and email the same, the email field
        // supplies the login (falling back to the login when no email is given).
        if (req.contains(FieldName.AF_EMAIL) || req.contains(Principal.LOGIN)) {
            AclField aclField = new AclField();
            aclField.set(
                AclField.FIELD_ID,
                FieldName.AF_LOGIN_SAME_AS_EMAIL
                );
            aclField.set(AclField.ID, accountId);

            try {
                Row loginSameAsEmail = ctx.fetch(aclField);
                // Any value other than "yes" leaves the login as sent. A missing setting falls
                // back to using the email as login whenever an email is sent.
                if (loginSameAsEmail.getString(AclField.VALUE).equals("yes")) {
                    String tempEmail = req.getStringValue(FieldName.AF_EMAIL);
                    // An empty or missing email is filled from the login so login and email still
                    // match.
                    if (!req.contains(FieldName.AF_EMAIL) || "".equals(tempEmail)) {
                        req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
                    }
                    principal.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
                }
            } catch (StatusException.NoData emailSameLoginField) {
                if (req.contains(FieldName.AF_EMAIL)) {
                    principal.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
                }
            }

            // Default the external login to the login
            if (!req.contains(Principal.EXT_LOGIN) && req.contains(Principal.LOGIN)) {
                principal.set(Principal.EXT_LOGIN, req.getString(Principal.LOGIN));
            }
        }

        // An existing user only gets the principal fields updated; a new user
        // also gets password, preferences and the optional welcome email.
        try {
            // The existence of a User row decides between update and create; NoData here means
            // this is a new user.
            ctx.fetch(new User((Id) principal));
            ctx.update(principal);
            if(principal.contains(Principal.LOGIN)){
                // Shortcut names follow the login, so they are refreshed whenever a login is part
                // of the update.
                PrincipalDAL.updateShortcutNames(ctx,principal.getId(Principal.ID),principal.getString(Principal.LOGIN));
            }
        } catch (StatusException.NoData noData) {
            ctx.update(principal);

            String password = req.contains(User.PASSWORD) ? req.getString(User.PASSWORD) : null;

            if (ConfigProperty.enablePasswordPurging) {
                Map<String, String> ssoDetail = SAMLManager.ssoDetailForAccount(ctx,req);

                if (ssoDetail != null) {
                    String ssoDomainName = ssoDetail.get("oktadomain");

                    // The SSO domain setting may be a full email address or a bare domain; an
                    // address is reduced to its domain.
                    if(SAMLManager.getDomainFromEmailAdress(ssoDomainName) != null){
                        ssoDomainName = SAMLManager.getDomainFromEmailAdress(ssoDomainName);
                    }

                    if (req.contains(FieldName.AF_EMAIL)) {
                        String newUserEmail = req.getString(FieldName.AF_EMAIL);
                        String domain = SAMLManager.getDomainFromEmailAdress(newUserEmail);

                        // New users whose email domain matches the account's SSO domain get no
                        // password; the request password is removed so User creation does not
                        // store it. This assumes the email yields a domain, otherwise it throws.
                        if (domain.equalsIgnoreCase(ssoDomainName)) {
                            password = null;
                            if (req.contains(User.PASSWORD)) {
                                req.remove(User.PASSWORD);
                                logger.info("Removing/Ignoring password for new SSO User.");
                            }
                        }
                    }
                }
            }

            Row rules = PrincipalDAL.getPasswordRules(ctx, principalInfo.getId(Principal.ACCOUNT_ID));

            // Values starting with "#V1#" skip the verify match and the rules check; only other
            // values are validated.
            if (null != password && !password.startsWith("#V1#")) {
                if (req.contains("password-verify")) {
                    String password2 = req.getString("password-verify");
                    if (!password.equals(password2)) {
                        throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                    }
                }

                validatePassword(ctx, req, rules);
            }

            User user = new User(req);
            user.set(User.ID, principal.getId(Principal.ID));

            // Expiration is computed from the account's password rules before the User row is
            // written.
            Date dateExpiration = getPasswordExpirationDate(ctx, req, rules);
            user.set(User.PASSWORD_EXPIRES, dateExpiration);

            ctx.update(user);

            boolean copyPassToHistory = (req.contains("copy-pass-to-history")) ? req.getBoolean("copy-pass-to-history") : false;

            if (copyPassToHistory) {
                copyCurrentPasswordToHistory(rules, ctx, user.getId(User.ID));
            }

            // The plain password is put back on the request after the User row is saved, so later
            // steps reading the request still see it.
            if (null != password) {
                req.set(User.PASSWORD, password);
            }

            Row accountPreferences = ctx.fetch(new Preferences(accountId));
            // A new user starts with a copy of the account's preferences, stored under the user's
            // own id.
            Preferences userPreferences = new Preferences(accountPreferences);

            userPreferences.set(Preferences.ID, principal.getId(Principal.ID));
            ctx.update(userPreferences);

            if (req.contains("send-email") && req.getBoolean("send-email")) {
                Map<String, String> details = new HashMap<String, String>();

                boolean hasRecipient = false;

                // The welcome email goes to the "ldap-user-mail-id" address from system addresses
                // when given; otherwise to the user's own non-empty email with the creator's
                // details. With neither, no email is sent.
                if (req.contains("ldap-user-mail-id")) {
                    hasRecipient = true;
                    details.put(
                        FieldName.AF_AD_USER_CREATOR,
                        ConfigProperty.systemEmail
                        );
                    details.put(
                        FieldName.AF_AD_USER_EMAIL,
                        ConfigProperty.systemEmail
                        );
                    details.put(
                        FieldName.AF_AD_EMAIL_TO,
                        req.getString("ldap-user-mail-id")
                        );

                    if (req.getString("ldap-user-password") != null) {
                        details.put(
                            FieldName.AF_AD_USER_PASSWORD,
                            req.getString("ldap-user-password")
                            );
                    }
                } else if (
                    !principal.isNull(FieldName.AF_EMAIL)
                    && principal.getString(FieldName.AF_EMAIL).length() != 0
                    ) {
                    hasRecipient = true;
                    Row creatorPrincipal =
                        new Principal(
                            ctx,
                            ctx.fetch(new Principal(ctx.getUser()))
                        );
                    details.put(
                        FieldName.AF_AD_USER_CREATOR,
                        creatorPrincipal.getString(Principal.LOGIN)
                        );
                    details.put(
                        FieldName.AF_AD_USER_EMAIL,
                        creatorPrincipal.getString(FieldName.AF_EMAIL)
                        );
                    details.put(
                        FieldName.AF_AD_USER_CREATOR_FULL_NAME,
                        creatorPrincipal.getString(Principal.NAME)
                        );

                    details.put(
                        FieldName.AF_AD_EMAIL_TO,
                        principal.getString(FieldName.AF_EMAIL)
                        );
                    details.put(
                        FieldName.AF_AD_USER_PASSWORD,
                        password
                        );
                }

                if (hasRecipient) {
                    details.put(
                        FieldName.AF_AD_EMAIL_TEMPLATE,
                        Action.USER_CREATE
                        );
                    details.put(
                        FieldName.AF_AD_RICH_TEXT_EMAIL,
                        "true"
                        );
                    details.put(
                        FieldName.AF_AD_RICH_TEXT_ASSETS,
                        ConfigProperty.webCommonPath
                    + "images/EmailAssets/"
                        );

                    Row account = ctx.fetch(new Account(accountId));

                    details.put(
                        FieldName.AF_AD_ACCOUNT_NAME,
                        account.getString(Account.NAME)
                        );
                    details.put(
                        FieldName.AF_AD_USER_FULL_NAME,
                        principal.getString(Principal.NAME)
                        );
                    details.put(
                        FieldName.AF_AD_USER_FIRST_NAME,
                        principal.getString(FieldName.AF_FIRST_NAME)
                        );
                    details.put(
                        FieldName.AF_AD_USER_LOGIN,
                        principal.getString(Principal.LOGIN)
                        );
                    details.put(
                        FieldName.AF_AD_ACCOUNT_URL,
                        account.getString(Account.DOMAIN_NAME)
                        );

                    if (req.contains(GroupMember.GROUP_ID)) {
                        Row groupInfo;
                        // The admin flag is set when any group row in the request is of type
                        // admins; the search stops at the first one.
                        for (Row row : req.getRows().toList()) {
                            GroupMember group = new GroupMember(row);
                            groupInfo =
                                ctx.fetch(
                                    new Principal(group.getId(GroupMember.GROUP_ID)));

                            if (groupInfo
                                    .getString(Principal.TYPE)
                                    .equals(Principal.TYPE_ADMINS)
                                ) {
                                details.put(
                                    FieldName.AF_AD_USER_IS_ADMINISTRATOR,
                                    "true"
                                    );
                                break;
                            }
                        }
                    }

                    BatchManager.sendEMail(
                        ctx,
                        null,
                        principal.getId(Principal.ID),
                        details,
                        null,
                        null
                    );
                }
            }
        }

        // Every non-group principal joins the account's everyone group. A missing group is only
        // logged so creation still succeeds.
        try {
            if (everyoneGroupId == null) {
                Row everyoneGroupInfo =
                    PrincipalDAL.getGroupByType(
                        ctx,
                        Principal.TYPE_EVERYONE,
                        accountId
                        );
                everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
            }

            GroupMember gm = new GroupMember();
            gm.set(GroupMember.PRINCIPAL_ID, principal);
            gm.set(GroupMember.GROUP_ID, everyoneGroupId);
            ctx.update(gm);
        } catch (StatusException.NoData everyoneGroupNotFound) {
            logger.error(everyoneGroupNotFound.getMessage(), everyoneGroupNotFound);
        }

        // Each user gets report permission on their own principal.
        AclEntry reportPermissions = new AclEntry();
        reportPermissions.set(AclEntry.PRINCIPAL_ID, principal);
        reportPermissions.set(AclEntry.ID, principal);
        reportPermissions.set(AclEntry.PERMISSION, AclEntry.USER_REPORTS);
        ctx.update(reportPermissions);

        // Only new principals are added to the response; updated ones are only returned.
        if (principalCreated) {
            resp.add("principal", principal);
        }

        return principal;
    }

    private static boolean checkEcommerceProvisionGroup(String group){
        if (group != null && ((group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100))
                || (group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500))
                || (group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000))
                || (group.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25))
                || (group.equals(Principal.TYPE_NAMED_VC_ADMINS))
                || (group.equals(Principal.TYPE_LIVE_ADMINS)))){
            return true;
        }
        return false;
    }

    /**
     * Moves each listed principal under the manager given by "manager-id" by setting its ACL
     * parent.
     */
    private static class TeamMembershipUpdate extends ActionHandler {

        public String getName() {
            return "team-membership-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal manager = new Principal();
            manager.set(Principal.ID, req.getString("manager-id"));
            Row principal;
            Set fields = null;
            // An unknown manager id is ignored here; the update rows may still fail later when the
            // parent is set.
            try {
                principal = ctx.fetch(manager);
                // If the manager is synced and the manager field is among the sync fields,
                // changing it needs the external modification permission.
                if (principal.getString("type").startsWith("external-")) {
                     SyncService syncService = SyncService.getSyncService(ctx);
                     fields = syncService.getUserSyncFields();
                     if (fields.contains("x-manager")) {
                         checkExternalUserModPerm(ctx,ctx.getAccount());
                     }
                }
            } catch (StatusException.NoData ex) {
            }
            for (Row row : req.getRows().toList()) {
                Principal nextPrincipal = new Principal();
                nextPrincipal.set(Principal.ID, row.getId(Principal.ID));
                principal = ctx.fetch(nextPrincipal);
                if (principal.getString("type").startsWith("external-")) {
                    // The sync field set is loaded at most once for the whole loop.
                    if (fields == null) {
                        SyncService syncService  = SyncService.getSyncService(ctx);
                        fields = syncService.getUserSyncFields();
                    }
                    if (fields.contains("x-manager")) {
                        checkExternalUserModPerm(ctx,ctx.getAccount());
                    }
                }
                Acl acl = new Acl(row.getId(Principal.ID));
                try {
                    // Without the direct permission on the principal's ACL, a limited admin may
                    // still pass with the account-level permission; anyone else gets the original
                    // error.
                    ctx.checkPermissions(
                        Context.Perm.MODIFY,
                        acl
                        );
                } catch (Exception ex) {
                    if (ctx.isLimitedAdmin()) {
                        ctx.checkPermissions(
                            Context.Perm.MODIFY_CURRENT_USERS_GROUPS,
                            ctx.getAccount()
                        );
                    } else {
                        throw ex;
                    }
                }
                // Rejects making a principal report to one of its own descendants, which would
                // form a cycle in the ACL tree.
                if (AclManager.isChildAcl(
                        ctx,
                        acl.getId(Acl.ID),
                        manager
                        )) {
                    throw new StatusException.Invalid.IllegalParent(
                        Principal.ID,
                        4
                        );
                }
                acl.set(Acl.PARENT_ID, manager);
                ctx.update(acl);
            }
        }
    }

    private static class GroupMembershipUpdate extends ActionHandler
    {
        public String getName() { return "group-membership-update"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "PRINCIPAL"; }
        @SuppressWarnings("unused")
        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            boolean isEcommerceAccount = AccountDAL.isEcommerceAccount(ctx, ctx.getAccount());

            // optional requests without an is-member value are ignored
            if ( req.contains("optional") &&
                 req.getBoolean("optional") &&
                 !req.contains("is-member") )
                return;

            // do we care about failing any individual membership changes?
            boolean skipErrors = false;
            if ( req.contains("skip-errors") &&
                 req.getBoolean("skip-errors") ) {
                skipErrors = true;
            }
          
            // whether removing entries from named webinar groups is confirmed
            boolean confirmGroupRemoval = true;
            if ( req.contains("confirm-group-removal") ) {
                confirmGroupRemoval = req.getBoolean("confirm-group-removal");
            }

            Rows groupParents = null;
            long lastGroup = 0;

            Set<String> changedPrimaryGroups = new HashSet<String>();

            List<NamedWebinarLicenseUpdate> namedWebinarChanges = new ArrayList<NamedWebinarLicenseUpdate>();

            List<Row> updates = new ArrayList<Row>();
            List deleteUpdates = new ArrayList();
            Set<String> updateTypes = new HashSet<String>();
            List<String> deleteUpdateTypes = new ArrayList<String>();
          
            // check whether the User Events tree exists
            boolean userEventsTreeAvailable = checkForUserEventsTree(ctx, ctx.getAccount());
        
            boolean foundError = false;
            try {
                ctx.setAllowUnlimitedUpdates( true );
                ctx.beginTrans();

                Iterator i = req.getRows().iterator();
                while ( i.hasNext() )
                {
                    Row row = (Row) i.next();

                    Principal nextGroup = null;
                    Row nextGroupInfo = null;
                    String parentType = null;
                    if ( row.contains(GroupMember.GROUP_ID) ) {
                        nextGroup = new Principal();
                        nextGroup.set( Principal.ID, row.getId(GroupMember.GROUP_ID) );
                        nextGroupInfo = ctx.fetch( nextGroup );
                        parentType = nextGroupInfo.getString(Principal.TYPE);
                        
                        boolean primaryAdmin = false;
                        if ( req.contains("create-primary-admin") ) {
                            primaryAdmin = req.getBoolean("create-primary-admin");                            
                        }
                        if (primaryAdmin && (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)|| parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) || parentType.equals(Principal.TYPE_NAMED_VC_ADMINS))){
                            // skip primary admin group if it is type of named group
                            continue;
                        }
                    } 
                    
                    // For eCommerce mode, check if trying to
                    // add users to groups deemed to be off-limits by eCommerce   
                    if (isEcommerceAccount && !ctx.isEcommercePowerUser() && checkEcommerceProvisionGroup(parentType)) {
                        throw new StatusException.ECommerceException.InvalidOperation();
                    }
                    // eCommerce principals can not be removed from the administrators group
                    if (!req.getBoolean("is-member") && parentType.equals(Principal.TYPE_ADMINS)) {
                        Row principal = ctx.fetch(new Principal(row.getId(Principal.ID)));
                        if (principal.getString(Principal.IS_ECOMMERCE) != null && principal.getBoolean(Principal.IS_ECOMMERCE)) {
                            throw new StatusException.ECommerceException.InvalidOperation();
                        }
                    }

                    // see if it's a well-known group
                    if ( row.contains("group-type") ) {
                        Row group;
                        try {
                            group = PrincipalDAL.getGroupByType( ctx, row.getString("group-type"), ctx.getAccount() );
                            row.set( GroupMember.GROUP_ID, group.getId(Principal.ID) );
                        } catch (StatusException e) {
                            continue;
                        }
                    }

                    // start permission checks
                    nextGroup = new Principal();
                    nextGroup.set( Principal.ID, row.getId(GroupMember.GROUP_ID) );
                    nextGroupInfo = ctx.fetch( nextGroup );
                  
                    // external groups need the external user modification permission
                    if(nextGroupInfo.getString("type").startsWith("external-")){
                        PrincipalManager.checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                    if (Principal.TYPE_EVENT_GROUP.equals(nextGroupInfo.getString(Principal.TYPE))) {
                        ScoShortcut eventGroupShortcut =  new ScoShortcut();
                        eventGroupShortcut.set( ScoShortcut.ACL_ID, row.getId(GroupMember.GROUP_ID));
                        eventGroupShortcut.set( ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                        Row shortcutInfo = ctx.fetch(eventGroupShortcut);
                        Id eventId = shortcutInfo.getId(ScoShortcut.SCO_ID);
                        if (ctx.getUser().getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId()) {
                            ctx.checkPermissions(Context.Perm.VIEW, eventId);
                        } else {
                            ctx.checkPermissions(Context.Perm.MODIFY, eventId);
                        }
                    } else {
                        // Start checking user that's logged in permissions for permissions to modify user membership in groups

                        // This is sort of tricky, you have to be able to
                        // modify both the group and the principal you're
                        // planning to add the member for the operation to
                        // succeed
                        try {
                            // User logged in must have modify permission on the group
                            ctx.checkPermissions( Context.Perm.MODIFY, row.getId(GroupMember.GROUP_ID) );
                            // User logged in must have modify permission on the user
                            ctx.checkPermissions( Context.Perm.MODIFY, row.getId(GroupMember.PRINCIPAL_ID) );
                            // User logged in must have the user invite permission
                            ctx.checkPermissions( Context.Perm.PROMOTE_TO_ADMIN, row.getId(GroupMember.PRINCIPAL_ID));
                        } catch (Exception ee) {
                            try {
                                // event managers may manage the event admins group
                                ctx.checkPermissions( Context.Perm.EVENT_SUPER_ADMIN, row.getId(GroupMember.GROUP_ID) );
                                ctx.checkPermissions( Context.Perm.EVENT_SUPER_ADMIN, row.getId(GroupMember.PRINCIPAL_ID) );
                                if (!Principal.TYPE_EVENT_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE))) {
                                    throw ee;
                                }
                            } catch (Exception e) {
                                // allow training managers to add members to training groups
                                if (req.contains("training") &&
                                    req.getBoolean("training") &&
                                    ctx.isTrainingManager(false)) {
                                  
                                    // Is the current user allowed to add members to training groups?
                                    // Only if the group being modified is inside your domain (or hosted domain)  
                                    if ( !isTrainingGroup( ctx, String.valueOf(row.getId(GroupMember.GROUP_ID).getDatabaseId())  )){
                                        throw e;
                                    }
                                    logger.info("Allowing training manager " +   ctx.getUserDesc() + 
                                                " to add principal " + row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId() +
                                                " to group " + row.getId(GroupMember.GROUP_ID).getDatabaseId());
                                }
                                else if ( ctx.isLimitedAdmin()) {
                                    try {
                                        if (Principal.TYPE_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_HOSTED_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)) ) {
                                            throw e;
                                        }
                                        // Limited administrator should have an account wide permission to modify
                                        ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
                                    } catch (StatusException.NoAccess.Denied se) {                                   
                                        if (Principal.TYPE_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_HOSTED_ADMINS.equals( nextGroupInfo.getString(Principal.TYPE)) ||
                                            Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)) ) {
                                            throw e;
                                        }
                                        ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI,ctx.getAccount());
                                    }
                                } else {                                    
                                    throw e;
                                }
                            }
                        }
                    }  // End check user that's logged in permissions
                  
                    // get the parents of the group
                    if ( lastGroup != row.getLong(GroupMember.GROUP_ID) )
                        groupParents = PrincipalDAL.getPrincipalGroups(
                            ctx, row.getId(GroupMember.GROUP_ID) );
                    lastGroup = row.getLong(GroupMember.GROUP_ID);

                    // cycles in group membership are not allowed

                    boolean illegalParent = false;
                    Iterator j = groupParents.iterator();
                    while ( j.hasNext() ) {
                        Row parent = (Row) j.next();
                        
                        // parent groups must allow children
                        if ( parent.getBoolean(Principal.HAS_CHILDREN) == false ) {
                            throw new StatusException.Invalid.Format( row.realName(GroupMember.GROUP_ID),
                                4 );
                        }

                        if ( parent.getId(Principal.ID).getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId() ) {
                            logger.info ( "Cycled Group Membership Not Allowed:  Group Id " + GroupMember.PRINCIPAL_ID );
                            if ( !skipErrors ) {
                                // Named webinar case
                                if  (!parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) &&
                                      !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) &&
                                      !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) &&
                                      !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) &&
                                      !parentType.equals(Principal.TYPE_NAMED_VC_ADMINS)){
                                    throw new StatusException.Invalid.IllegalParent( row.realName(GroupMember.PRINCIPAL_ID),
                                        4 );                                  
                                } else {
                                    throw new StatusException.Invalid.AddingGroupToNamedGroupNotAllowed();
                                }
                            } else {
                                // skip this row instead of failing
                                illegalParent = true;
                            }
                        }
                        // if set-account-id is added
                        if ( row.contains("set-account-id") ) {
                            if ( !row.getString("set-account-id")
                                     .equals(parent.getString(Account.ID) )) {
                                throw new StatusException.Invalid.IllegalParent(
                                    row.realName(GroupMember.GROUP_ID), 4 );
                            }
                        }
                    }

                    if ( illegalParent ) {
                        continue;
                    }

                    GroupMember groupMember = new GroupMember( row );

                    // we'll go ahead and do the member count changes for
                    // this change when we've finished the add/remove
                    // so that they're batched up together
                    if ( row.getBoolean("is-member") ) {
                        ctx.update( groupMember );
                    } else {
                        ctx.delete( groupMember );
                    }

                    j = groupParents.iterator();
                    while ( j.hasNext() ) {
                        Row parent = (Row) j.next();
                        parentType = parent.getString(Principal.TYPE);                           
                        if ( !parentType.equals(Principal.TYPE_AUTHORS)            &&
                             !parentType.equals(Principal.TYPE_COURSE_ADMINS)      &&
                             !parentType.equals(Principal.TYPE_LIVE_ADMINS)        &&
                             !parentType.equals(Principal.TYPE_EVENT_ADMINS)       &&
                             !parentType.equals(Principal.TYPE_LEARNERS)           &&
                             !parentType.equals(Principal.TYPE_SEMINAR_ADMINS)     && 
                             !parentType.equals(Principal.TYPE_NAMED_VC_ADMINS)    &&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) &&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) &&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)&&
                             !parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) ) {
                             continue;
                        }                           
  
                        if ( row.getBoolean("is-member") ) {
                            if (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                                parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)|| parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)){
                                // Look for another named webinar group the principal already belongs to
                                Row group = getWebinarGroupNameByPrincipal(ctx, groupMember.getId(Principal.ID), parent.getId(Principal.ACCOUNT_ID), parent.getId(Principal.ID));
                                if (group != null ) {    
                                    if (group.getString(Principal.DISABLED) == null) {
                                        // the principal is already in an enabled named webinar group
                                        throw new StatusException.NamedWebinarGroupException.DuplicatedNamedWebinarGroupEntry(group.getString(Principal.NAME));
                                    }
                                    // Disabled webinar group case
                                    // Necessary to do copy the row since the id of webinar group is changed
                                    Row disabledGroupMemberRow = Row.copyRow( row );
                                    disabledGroupMemberRow.set( GroupMember.GROUP_ID, group.getId( Principal.ID ));
                                    GroupMember disabledGroupMember = new GroupMember( disabledGroupMemberRow );                                        
                                    ctx.delete( disabledGroupMember );
                                    
                                    // Remove user folder for disabled group
                                    deleteUserFolder(ctx, disabledGroupMember.getId( Principal.ID ), 
                                                     group.getString(Principal.TYPE) );
                                    // Set named webinar change
                                    NamedWebinarLicenseUpdate change = new NamedWebinarLicenseUpdate(disabledGroupMember.getId(Principal.ID),
                                                                                                     group.getId(Principal.ID),
                                                                                                     group.getId(Principal.ACCOUNT_ID),
                                                                                                     group.getString(Principal.TYPE),
                                                                                                     false);
                                    namedWebinarChanges.add(change);
                                    // recount this group's quota later
                                    changedPrimaryGroups.add( group.getString(Principal.ID));
                                }
                            }

                            Row principalInfo = ctx.fetch(new Principal(row.getId(Principal.ID)));
                            if (parentType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
                                try{
                                    if (CoreDAL.checkPermissions(ctx, ctx.getSession(),
                                           parent.getId(Principal.ID), parent.getId(Principal.ID),
                                           null, 144115188075855872L, new HashMap<>(), new HashMap<>())) {
                                        if (userEventsTreeAvailable) createUserFolder( ctx, parent, principalInfo, updates, updateTypes );
                                    } else {
                                        // do nothing, no permissions
                                    }
                                } catch(Exception e) {
                                    logger.error(e);
                                }                                 
                            } else {
                                createUserFolder( ctx, parent, principalInfo, updates, updateTypes );
                            }
                        } else {
                            // removing named webinar group entries needs confirmation
                            if ( (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) ||
                                  parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                                  parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) ||
                                  parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) ) &&
                                  ( ! confirmGroupRemoval ) ) {
                                throw new StatusException.NamedWebinarGroupException.RemovingNamedWebinarGroupEntry();
                            }                               
                            // the user's folder is removed after the transaction commits
                            deleteUpdates.add( row.getId(Principal.ID) );
                            deleteUpdateTypes.add( parentType );
                        }

                        // record license changes for named webinar groups
                        if ( parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) ||
                             parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) ||
                             parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) || 
                             parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
                            NamedWebinarLicenseUpdate change = new NamedWebinarLicenseUpdate(groupMember.getId(Principal.ID),
                                                                                             parent.getId(Principal.ID),
                                                                                             parent.getId(Principal.ACCOUNT_ID),
                                                                                             parentType,
                                                                                             row.getBoolean("is-member"));
                            namedWebinarChanges.add(change);
                        }
          
                        changedPrimaryGroups.add(
                            parent.getString(Principal.ID) );
                    }
                }

                // batch up our member count updating
                Iterator i1 = changedPrimaryGroups.iterator();
                while ( i1.hasNext() )
                {
                    GroupMember groupMember = new GroupMember();
                    groupMember.set( GroupMember.GROUP_ID, (String) i1.next() );

                    long memberCount = PrincipalDAL.getUserMembersCount(
                        ctx, groupMember.getId(GroupMember.GROUP_ID));
                  
                    try {
                        QuotaManager.updateQuota( ctx,
                            groupMember.getId(GroupMember.GROUP_ID), null, 0, memberCount );
                    } catch (StatusException.NoAccess.NoQuota e) {
                        try {
                            ctx.checkPermissions( Context.Perm.HOSTED_ADMIN, groupMember.getId(GroupMember.GROUP_ID) );
                            if (AccountDAL.isEcommerceAccount(ctx, ctx.getAccount())) {
                                throw e;
                            }
                        } catch (StatusException ee) {
                            throw e;
                        }
                    }

                }

                // add/remove licenses with the changes list
                for (int i2 = 0; i2 < namedWebinarChanges.size(); i2++) {
                    NamedWebinarLicenseUpdate entry = namedWebinarChanges.get(i2);
                    ScoManager.addRemoveWebinarLicense(ctx, 
                                                       entry.getPrincipalId(),
                                                       entry.getGroupId(),
                                                       entry.getAccountId(), 
                                                       entry.isAdd());
                }

                Id accountId = ctx.getAccount();
                Row groupInfo = ctx.fetch( new Principal( req.getId( "group-id" )));
                String groupType = groupInfo.getString( Principal.TYPE );           
            } catch(Exception e) {
                foundError = true;
                throw e;
            } finally {
                if (foundError) {
                    ctx.failTrans();
                    ctx.setAllowUnlimitedUpdates(false);
                } else {
                    ctx.commitTrans();                    
                    ctx.setAllowUnlimitedUpdates(false);
                    Iterator iter = updates.iterator();
                    while (iter.hasNext()) {
                        ctx.update((Row)iter.next());
                    }
                    Iterator updateIter = deleteUpdates.iterator();
                    Iterator updateTypeIter = deleteUpdateTypes.iterator();
                    while (updateIter.hasNext() && updateTypeIter.hasNext()) { 
                        deleteUserFolder(ctx, (Id) updateIter.next(), (String) updateTypeIter.next());
                    }
                }
            }
        }
    }
  
    public static boolean checkForUserEventsTree(Context ctx, Id accountId)
            throws Exception {
        boolean treeAvailable = true;
        try {
            Row userEventsTree = ScoManager.getTreeByType(ctx, Tree.TYPE_USER_EVENT, accountId);
            Sco userEventsSco = new Sco();
            userEventsSco.set(Sco.ACCOUNT_ID, accountId);
            userEventsSco.set(Sco.ID, userEventsTree.getId(Tree.ID));
            userEventsSco.set(Sco.DISABLED, false);
            ctx.fetch(userEventsSco);
        } catch (StatusException.NoData e) {
            treeAvailable = false;
        } catch (StatusException.TooMuchData e) {
            treeAvailable = false;
            logger.error("Unable to check correctly if User Events tree is available, due to multiple results returned",e);
        }
        
        logger.debug("checkForUserEventsTree: " + treeAvailable);
        return treeAvailable;
    }

    public static Rows getUserMembers( Context ctx, Id groupId )
        throws Exception
    {
        return PrincipalDAL.getUserMembers( ctx, groupId );
    }

    public static long getUserMembersCount( Context ctx, Id groupId )
        throws Exception
    {
        return PrincipalDAL.getUserMembersCount( ctx, groupId );
    }
    
    private static class PrincipalNames extends ActionHandler
    {
        public String getName() { return "principal-names"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "PRINCIPAL"; }
        public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception
        {
            List<Row> list = new LinkedList<Row>();
            Iterator i = req.getRows().iterator();
            for ( int j = 0; j < req.getCount(Principal.ID); j++ )
            {
                Principal principal = new Principal(ctx, (Row) i.next() );
                Row principalInfo = ctx.fetch( principal );
                if ( ctx.isLoggedIn() &&
                     !(principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId() ==
                       ctx.getAccount().getDatabaseId()) )
                    throw new StatusException.NoAccess.Denied();
                list.add(principalInfo);
            }
            resp.add( "principal-list", "principal", Rows.getRows(list) );
        }
    }

  
  private static class PrincipalsDelete extends ActionHandler {
    public String getName() {
      return "principals-delete";
    }
    
    public int getUpdate() {
      return 2;
    }
    
    public long getAccess() {
      return 1L;
    }
    
    @Override
    public String getModuleId() {
      return "PRINCIPAL";
    }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      List<Row> principalsToDelete = new ArrayList<>();
      boolean accountDeleteMode = ctx.isDeleteAccount();
      boolean purge = req.contains("purge") && req.getBoolean("purge");
      boolean obfuscate = !purge && req.contains("obfuscate") && req.getBoolean("obfuscate");
      
      boolean success = true;
      Set primaryGroups = null;
      boolean tryingToDeleteSelf = false;
      
      Id accountId = null;
      
      //Collect and pre-check all passed principals before the actual deletion
      for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
        Id principalId = (i.next()).getId(Principal.ID);
        Row toBeDeleted = PrincipalDAL.getPrincipalById(ctx, principalId, null);
        // Do not delete account's primary admin user if primary admin group is being deleted
        if (toBeDeleted.getLong(Principal.IS_PRIMARY) == 1L && !accountDeleteMode) {
          throw new StatusException.Invalid.IllegalOperation("primary-principal-id-selected", 4);
        }
        principalsToDelete.add(toBeDeleted);
      }

      // Go over the same list for actual deletion
      for (Row principalInfo : principalsToDelete) {
        Id principalId = principalInfo.getId(Principal.ID);
        accountId = principalInfo.getId(Principal.ACCOUNT_ID);

        if (purge) {
          try {
            ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, principalId);
          } catch (Exception ex) {
            logger.warn("Principal purge attempt was dropped due to insufficient rights. User: "
                + ctx.getUser().getDatabaseId() + " Target principal: " + principalId.getDatabaseId());
            throw ex;
          }
        }
        String parentType;
        Principal toBeDeleted = new Principal(principalId);
        boolean memberOfEcommerceProvisioningGroups = PrincipalDAL.isMemberOfEcommerceProvisioningGroups(ctx, req.getId(Principal.ID));
        boolean isEcommerce = principalInfo.getString(Principal.IS_ECOMMERCE) != null && principalInfo.getBoolean(Principal.IS_ECOMMERCE);
        if (AccountDAL.isEcommerceAccount(ctx, ctx.getAccount()) && !ctx.isEcommercePowerUser()
            && (memberOfEcommerceProvisioningGroups || isEcommerce)) {
          throw new StatusException.ECommerceException.InvalidOperation();
        }
        // The admin is trying to delete himself: he is skipped and a warning
        // is added to the response after all other principals are handled.
        if (ctx.isLoggedIn() && toBeDeleted.getDatabaseId() == ctx.getUser().getDatabaseId()) {
          tryingToDeleteSelf = true;
          continue;
        }
        Rows groups = null;
        try {
          ctx.beginTrans();
          try {
            ctx.checkPermissions(Context.Perm.MODIFY, principalId);
            // Limited admins always go through the stricter checks below
            if (ctx.isLimitedAdmin()) {
              throw new StatusException.NoAccess.Denied();
            }
          } catch (Exception e) {
            if (!ctx.isLimitedAdmin()) {
              if (ctx.isTrainingManager()) {
                Map<String, String[]> params = new HashMap<>();
                params.put("group-type", new String[]{req.getString("group-type")});

                ActionResponse trGroups = new ActionResponse();
                ctx.dispatch("principal-list-created-by", new ActionRequest(params, ctx), trGroups);
                Object[] grps = (Object[]) trGroups.getResultMap().get("principal-list");
                boolean isTrainingGroup = false;
                p:
                for (Iterator<Row> p = req.getRows().iterator(); p.hasNext(); ) {
                  ActionRequest rr = (ActionRequest) p.next();
                  long pId = rr.getLong(Principal.ID);
                  for (Object m : grps) {
                    String id = (String) ((Map) m).get(Principal.ID);
                    if (Long.parseLong(id) == pId) {
                      isTrainingGroup = true;
                      break p;
                    }
                  }
                  if (isTrainingGroup == false) {
                    ctx.checkPermissions(Context.Perm.MODIFY, principalId);
                  }
                }
              } else {
                throw e;
              }
            } else {
              // A limited admin may never delete a member of the administrator groups
              ctx.checkPermissions(Context.Perm.DELETE_USERS_GROUPS, ctx.getAccount());
              Row grpAdm = null;
              Row grpHostAdm = null;
              try {
                grpAdm = getGroupByType(ctx, Principal.TYPE_ADMINS, ctx.getAccount());
                grpHostAdm = getGroupByType(ctx, Principal.TYPE_HOSTED_ADMINS, ctx.getAccount());
              } catch (Exception Ex) {
                if (grpAdm == null) {
                  throw e;
                }
              }
              if (isMemberOf(ctx, principalId, grpAdm.getId(Principal.ID)) == true
                  || grpHostAdm != null && isMemberOf(ctx, principalId, grpHostAdm.getId(Principal.ID)) == true) {
                throw e;
              }
            }
          }

          // Cache the id's of the primary groups to be able to lookup later.
          if (primaryGroups == null) {
            primaryGroups = PrincipalDAL.getPrimaryGroupsByPrincipalAccount(ctx, principalId);
          }

          PrincipalDAL.deletePrincipalPermissions(ctx, principalId);

          groups = PrincipalDAL.getPrincipalGroups(ctx, principalId);
          for (Iterator<Row> g = groups.iterator(); g.hasNext(); ) {
            Row group = g.next();
            try {
              if (primaryGroups.contains(group.getString(Principal.ID)) && !purge) {
                // Adjust the group's host license and check it is valid.
                long memberCount = PrincipalDAL.getUserMembersCount(ctx, group.getId(Principal.ID));
                QuotaManager.updateQuota(ctx, group.getId(Principal.ID), null, 0, memberCount);
              }
            } catch (StatusException.NoAccess.NoQuota | StatusException.NoData e) {
              // No quota to adjust for this group.
            }

            // delete Webinar license
            parentType = group.getString(Principal.TYPE);
            if (((parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100))
                || (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500))
                || (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000))
                || (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)))) {

              ScoManager.addRemoveWebinarLicense(ctx, principalId, group.getId(Principal.ID), accountId, false);
            }

            try { // Delete associated 'my events' folder relation.
              if (group.getString(Principal.TYPE).equals(Principal.TYPE_EVENT_GROUP)) {
                ScoShortcut shortcut = new ScoShortcut();
                shortcut.set(ScoShortcut.ACL_ID, principalId);
                shortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                ctx.fetch(shortcut);
                PrincipalDAL.deleteEventGroupRelation(ctx, principalId);
              }
            } catch (Exception e) {
            }

          }
        } catch (Exception e) {
          success = false;
          throw e;
        } finally {
          if (success) {
            ctx.commitTrans();
          } else {
            ctx.failTrans();
          }
        }

        for (Iterator<Row> g = groups.iterator(); g.hasNext(); ) {
          Row group = g.next();

          GroupMember gm = new GroupMember();
          gm.set(GroupMember.GROUP_ID, group.getId(Principal.ID));
          gm.set(GroupMember.PRINCIPAL_ID, principalId);
          ctx.delete(gm);

          try {
            if (primaryGroups.contains(group.getString(Principal.ID)) && !purge) {
              // Adjust the group's host license and check it is valid.
              long memberCount = PrincipalDAL.getUserMembersCount(ctx, group.getId(Principal.ID));
              QuotaManager.updateQuota(ctx, group.getId(Principal.ID), null, 0, memberCount);
            }
          } catch (StatusException.NoAccess.NoQuota quota) {
            // No quota to adjust for this group.
          }
        }

        GroupMember gm = new GroupMember();
        gm.set(GroupMember.GROUP_ID, principalId);
        gm.set(GroupMember.PRINCIPAL_ID, principalId);
        ctx.delete(gm);

        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
          Rows members = PrincipalDAL.getGroupPrincipals(ctx, principalId);
          for (Iterator<Row> m = members.iterator(); m.hasNext(); ) {
            Row member = m.next();
            gm = new GroupMember();
            gm.set(GroupMember.GROUP_ID, principalId);
            gm.set(GroupMember.PRINCIPAL_ID, member.getId(Principal.ID));
            ctx.delete(gm);
          }
        }

        if (success) {
          if (purge) {
            purgePrincipal(ctx, principalId);
          } else if (obfuscate) {
            obfuscatePrincipal(ctx, principalId);
            disablePrincipal(ctx, principalId);
          } else {
            disablePrincipal(ctx, principalId);
          }
        }
      }

      // When all requested principals are handled, find out if the user tried to delete himself
      // and in that case check if more data should be set in the result
      if (req.contains("group-type")) {
        ActionRequest r = new ActionRequest(new HashMap(), ctx);
        r.set("filter-is-primary", true);
        Row adminGroup = PrincipalDAL.getGroupByType(ctx, req.getString("group-type"), ctx.getAccount(), new Filter(r));
        long nrAdmins = PrincipalDAL.getUserMembersCount(ctx, adminGroup.getId("principal-id"));
        logger.info("Check admins group: Number of admin accounts remaining = " + nrAdmins);
        // Account has only one Account admin or Administrator left, user tries to delete himself
        if (tryingToDeleteSelf) {
          if (nrAdmins <= 1) {
            resp.add(new Element("deleteinfo").addContent("warning-delete-self-last-admin"));
          } else {
            resp.add(new Element("deleteinfo").addContent("warning-delete-self"));
          }
        }
      }
    }

    /**
     * Disables the given principal.
     * @param ctx
     * @param principalId
     * @throws StatusException
     * @throws Exception
     */
    private void disablePrincipal(Context ctx, Id principalId) throws StatusException, StatusException.Invalid, Exception {
//      Disable the principal
      Principal updatePrincipal = new Principal(principalId);
      updatePrincipal.set(Principal.DISABLED, true);
      ctx.update(updatePrincipal);
    }

    /**
     * Obfuscates the given user's info.
     *
     * @param ctx
     * @param principalId
     * @throws Exception
     * @throws StatusException
     */
    private void obfuscatePrincipal(Context ctx, Id principalId) throws StatusException.Invalid, Exception, StatusException {
      Principal updatePrincipal = new Principal(principalId);
      String obfuscatedName = "principal-" + principalId.getDatabaseId();
      updatePrincipal.set(Principal.LOGIN, obfuscatedName);
      updatePrincipal.set(Principal.EXT_LOGIN, obfuscatedName);
      updatePrincipal.set(Principal.NAME, obfuscatedName);
      ctx.update(updatePrincipal);

      // Remove personal info (AclField objects)
      Rows aclFields = ACLDAL.getFields(ctx, principalId);
      Iterator<Row> iterator = aclFields.iterator();
      while (iterator.hasNext()) {
        AclField aclField;
        Row aclFieldRow = iterator.next();
        String value = aclFieldRow.getString(AclField.VALUE);
        if (StringUtils.isEmpty(value)) {
          continue;
        }
        String fieldName = aclFieldRow.getString("name");
        // Obfuscate only fields that are listed in the system configuration
        if (!ConfigProperty.obfuscateAclFieldNames.contains(fieldName)) {
          continue;
        }
        aclField = new AclField(principalId, fieldName);
        aclField.set(AclField.VALUE, obfuscatedName);
        ctx.update(aclField);
      }
      
      // Remove user's folder names (Sco names)
      Rows scoShorcuts = ScoDAL.getScoShortcutsByOwner(ctx, principalId, true);
      Iterator<Row> scoIterator = scoShorcuts.iterator();
      while (scoIterator.hasNext()) {
        Row sco = scoIterator.next();
        if (StringUtils.isEmpty(sco.getString(Sco.NAME))) {
          continue;
        }
        Sco obfuscatedSco = new Sco(sco.getId(Sco.ID));
        obfuscatedSco.set(Sco.NAME, ConfigProperty.obfuscatePrefixForUserFolders + obfuscatedSco.getDatabaseId());
        ctx.update(obfuscatedSco);
      }

      // Remove personal info from PrincipalSessions
      PrincipalDAL.obfuscateUserSessions(ctx, principalId, obfuscatedName);
    }

    /**
     * Removes a given Principal from the database together with its ACL data.
     *
     * @param ctx           Context to work.
     * @param principalId   Id of the Principal to delete.
     *
     * @throws Exception
     * @throws StatusException.Invalid
     * @throws StatusException
     */
    private void purgePrincipal(Context ctx, Id principalId) throws Exception, StatusException.Invalid, StatusException {
      ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, principalId);

      long startTime = System.currentTimeMillis();

      //Purge the principal and its ACL data
      PrincipalDAL.purgePrincipal(ctx, principalId);
      AclManager.purgeAcl(ctx, principalId);

      logger.info("Purge Principal " + principalId.getDatabaseId() + " has been purged ["
          + (System.currentTimeMillis() - startTime) / 1000 + " sec]");
    }
  }
  
  private static class ResetPassword extends ActionHandler {
    public String getName() {
      return "reset-password";
    }
    
    public int getUpdate() {
      return 0;
    }
    
    public long getAccess() {
      return 0L;
    }
    
    @Override
    public String getModuleId() {
      return "PRINCIPAL";
    }
    
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      Principal loginTest = new Principal(req);
      loginTest.validate(ctx);

      if(ctx.isLimitedAdmin()){
        ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, loginTest);
      }
      
      String passwordKey = SecureHashUtil.getRandomString(12);
      
      Principal principal;
      Rows rows;
      Iterator<Row> iter;
      Row principalInfo = null;
      Id principalId = null;
      String email = null;
      String login = null;
      Id account = null;
      try {
        account = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
      } catch (Exception ex) {
        // The account stays null when it cannot be determined.
      }

      if (req.contains(Principal.ID)) {
        principalId = req.getId(Principal.ID);
        principal = new Principal(principalId);
        principalInfo = new Principal(ctx, ctx.fetch(principal));
        email = principalInfo.getString(FieldName.AF_EMAIL);
        PrincipalDAL.updateUserPasswordKeyByPrincipal(ctx, principalId, passwordKey);

        sendPasswordResetEmail(ctx, req, loginTest, principalId, principalInfo, passwordKey, account,  email);
      } else if (req.contains(FieldName.AF_EMAIL)) {
        email = req.getString(FieldName.AF_EMAIL);
        if(account != null){
          rows = PrincipalDAL.getPrincipalIdsByEmailAndAccountId(ctx, email, account);
          if (rows.rowCount() > 0) {
            iter = rows.iterator();
            while (iter.hasNext()) {
              principalId = (iter.next()).getId(Principal.ID);
              passwordKey = SecureHashUtil.getRandomString(12);
              if (PrincipalDAL.updateUserPasswordKeyByPrincipal(ctx, principalId, passwordKey) != null) {
                principal = new Principal(principalId);
                principalInfo = new Principal(ctx, ctx.fetch(principal));
                sendPasswordResetEmail(ctx, req, loginTest, principalId, principalInfo, passwordKey, account,  email);
              }
            }
          }
        } else {
          logger.info("Could not find Account ID from Context. updateUserPasswordKeyByPrincipal not called.");
        }
      } else {
        // Validate email from the login value
        login = req.getString(Principal.LOGIN);
        if(!Mail.validateEmail(login) || !EmailValidator.getInstance().isValid(login)){
          throw new StatusException.Invalid.Format("email", 0);
        }
        if (account != null){
          principalId = PrincipalDAL.updateUserPasswordKeyByLogin(ctx, login, passwordKey, account);
        } else {
          logger.info("Could not find Account ID from Context. updateUserPasswordKeyByLogin not called.");
        }
        if (principalId != null){
          //find email from principal id
          principal = new Principal(principalId);
          principalInfo = new Principal(ctx, ctx.fetch(principal));
          email = principalInfo.getString(FieldName.AF_EMAIL);
        }
        sendPasswordResetEmail(ctx, req, loginTest, principalId, principalInfo, passwordKey, account,  email);
      }
      //Return the email address the reset was sent to
      //for display in the UI
      Element emailElement = new Element("email");
      emailElement.addContent(email);
      resp.add(emailElement);
    }
  }

  /**
   *  Sends a password-reset-email to the given principal.
   * @param ctx
   * @param req
   * @param loginTest
   * @param principalId
   * @param principalInfo
   * @param passwordKey
   * @param account
   * @param email
   * @throws Exception
   */
  private static void sendPasswordResetEmail(Context ctx, ActionRequest req, Principal loginTest, Id principalId, Row principalInfo, String passwordKey, Id account, String email) throws Exception  {
    //Nothing is sent when no principal was found
    if (principalId == null) {
      return;
    }
    //If external user and configured to not allow password reset, do nothing
    if (!ConfigProperty.externalUserPasswordChange && Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE))) {
      logger.info("Reset not allowed for external user " + email);
      return;
    }
  
    if(!loginTest.contains(Principal.ID)) {
      // set the id if it is not already set from the verified login
      loginTest.set(Principal.ID, principalId);
    }
    String noReplyAddress = Mail.getNoreplyEmailAddress();
    String supportUrl = "http://www.adobe.com/go/ct_support_center_" + ctx.getLanguage();
    String supportContact = ConfigProperty.systemEmail;
    if (AccountManager.isEnterprise() == true) {
      Row accountInfo = ctx.fetch(new Account(account));
      String prefix = ConfigProperty.adminProtocol;
      supportUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME) + "/system/help/support?set-lang=" + ctx.getLanguage();
      
      Row nameRow = Row.emptyRow();
      nameRow.set("name", "config-support-admin-name");
      nameRow.set("section", "main");
      Config nameConfig = new Config(nameRow);
      Row nameRes = ctx.fetch(nameConfig);
      
      Row mailRow = Row.emptyRow();
      mailRow.set("name", "config-support-email-address");
      mailRow.set("section", "main");
      Config mailConfig = new Config(mailRow);
      Row mailRes = ctx.fetch(mailConfig);
      
      supportContact = "\"" + nameRes.getString(Config.VALUE) + "\" <" + mailRes.getString(Config.VALUE) + ">";
    }
    
    String supportContactEmail = null;
    String supportContactAdminName = null;
    Map<String, String> supportContactDetails = supportContactDetails(ctx, account);
    if (supportContactDetails != null) {
      supportContactEmail = supportContactDetails.get("support-contact-email");
      supportContactAdminName = supportContactDetails.get("support-contact-admin-name");
    
      supportContact = "\"" + supportContactAdminName + "\" <" + supportContactEmail + ">";
    }
    
    Map<String, String> details = new HashMap<>();
    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PASSWORD_RESET);
    details.put(FieldName.AF_AD_PASSWORD_KEY, passwordKey);
    details.put(FieldName.AF_AD_EMAIL_TO, email);
    details.put(FieldName.AF_AD_USER_FULL_NAME, principalInfo.getString(Principal.NAME));
    details.put(FieldName.AF_AD_USER_LOGIN, principalInfo.getString(Principal.LOGIN));
    details.put(FieldName.AF_AD_FROM_NAME, "Adobe Connect Notifications");
    details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
    details.put(FieldName.AF_AD_SUPPORT_URL, supportUrl);
    details.put(FieldName.AF_AD_SUPPORT_CONTACT, supportContact);
    
    Row accountObj = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
    Account accountInfo = new Account(ctx, accountObj);
    String baseUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME);
    details.put(FieldName.AF_AD_BASE_URL, baseUrl);
    
    if (account != null && account.getDatabaseId() != 7) {
      AclField aclField = new AclField();
      aclField.set(AclField.ID, account);
      aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
      details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(aclField).getString(AclField.VALUE));
    } else {
      details.put(FieldName.AF_AD_USER_EMAIL, ConfigProperty.systemEmail);
    }
    
    if (req.contains("login-url")) {
      String loginUrl = req.getString("login-url");
      if (isUnderBaseUrl(loginUrl, baseUrl)) {
        details.put(FieldName.AF_AD_DOCUMENT_URL, loginUrl);
      } else {
        logger.warn("Ignoring login-url outside of the account domain in password reset request");
      }
    }

    BatchManager.sendEMail(ctx, null, principalId, details, null, null);
  }

  /**
   * Tells whether the given URL points to a location under the given base URL.
   */
  private static boolean isUnderBaseUrl(String url, String baseUrl) {
    if (url == null || baseUrl == null || url.length() < baseUrl.length()
        || !url.regionMatches(true, 0, baseUrl, 0, baseUrl.length())) {
      return false;
    }
    if (url.length() == baseUrl.length()) {
      return true;
    }
    char next = url.charAt(baseUrl.length());
    return next == '/' || next == '?' || next == '#';
  } // class UnlockPassword

    private static class PasswordRulesInfo extends ActionHandler {

        @Override
        public String getName() {
            return ("password-rules");
        }

        @Override
        public int getUpdate() {
            return (1);
        }

        @Override
        public long getAccess() {
            return 0L;
        }
        @Override
        public String getModuleId() {
            return ("PRINCIPAL");
        }

        //get the password rules used by validation of the password on client side. For account 7 the rules
        //of the principal's own account are used when the principal can be found.
        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp)
                throws Exception {

            // A password key selects rules by key and ignores any account id or principal id in
            // the request.
            if (req.contains(User.PASSWORD_KEY)) {
                resp.add("password-rules", PrincipalDAL.getPasswordRulesByPasswordKey(ctx, req.getString(User.PASSWORD_KEY), ctx.getAccount()));
            } else {
                Id accId = (req.contains(com.lanvadex.breeze.model.Account.ID)) ? req.getId(com.lanvadex.breeze.model.Account.ID) : ctx.getAccount();
                // Same account-7 lookup as in generatePassword. A principal-id that cannot be
                // fetched falls back to accId's rules rather than failing.
                if (accId.getDatabaseId() == Long.parseLong("7")) {
                    try {
                        Principal id = new Principal(req.getId("principal-id"));
                        Row principalInfo = ctx.fetch(id);
                        resp.add("password-rules", PrincipalDAL.getPasswordRules(ctx, principalInfo.getId("account-id")));
                    } catch (StatusException.Invalid.Missing e) {
                        resp.add("password-rules", PrincipalDAL.getPasswordRules(ctx, accId));
                    }
                } else {
                    resp.add("password-rules", PrincipalDAL.getPasswordRules(ctx, accId));
                }
            }

        }
    } // class PasswordRulesInfo

    private static class AutoGeneratePassword extends ActionHandler {

        @Override
        public String getName() {
            return ("auto-generate-password");
        }

        @Override
        public int getUpdate() {
            return (1);
        }

        @Override
        public long getAccess() {
            return 0L;
        }

        @Override
        public String getModuleId() {
            return ("PRINCIPAL");
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp)
                throws Exception {
            // The generated password is returned in the response as well as being produced here.
            String pwd = generatePassword(ctx, req, resp);
            Row pwdRow = Row.emptyRow();
            pwdRow.set("password", pwd);
            resp.add("auto-generate-password", pwdRow);
        }
    }//class

    // ------------------------------------------------------------------------
    // password generation
    // ------------------------------------------------------------------------
    public static String generatePassword(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
        Row rules = null;
        // An explicit account id in the request takes precedence over the session's account.
        Id accId = (req.contains(Account.ID)) ? req.getId(Account.ID) : ctx.getAccount();
        // Account 7 uses the rules of the principal's own account when a principal-id resolves. If
        // the lookup reports it missing, the rules of the requested account are used instead.
        if (accId.getDatabaseId() == Long.parseLong("7"))
        {
            try {
                Principal id = new Principal(req.getId("principal-id"));
                Row principalInfo = ctx.fetch(id);
                rules = PrincipalDAL.getPasswordRules(ctx, principalInfo.getId("account-id"));
            } catch (StatusException.Invalid.Missing e) {
                rules = PrincipalDAL.getPasswordRules(ctx, new Account(req));
            }
        } else {
            rules = PrincipalDAL.getPasswordRules(ctx, new Account(req));
        }

        //initialize with defaults. 
        int pwdMinLength = Integer.parseInt("4");
        boolean requiresDigit = false;
        boolean requiresCapLetter = false;
        boolean requiresSpecialCharacter = false;
        boolean requiresSpecialChar = false;
        String specialChar = "";
        int startIndex = 0;

        if (rules.contains(FieldName.AF_PWD_MIN_LENGTH) && !rules.isNull(FieldName.AF_PWD_MIN_LENGTH)) {
            pwdMinLength = (int) rules.getLong(FieldName.AF_PWD_MIN_LENGTH);
        }
        if (rules.contains(FieldName.AF_PWD_REQUIRES_DIGIT) && !rules.isNull(FieldName.AF_PWD_REQUIRES_DIGIT)) {
            requiresDigit = (rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT)).equals("yes");
        }
        if (rules.contains(FieldName.AF_PWD_REQUIRES_CAP_LETTER) && !rules.isNull(FieldName.AF_PWD_REQUIRES_CAP_LETTER)) {
            requiresCapLetter = (rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER)).equals("yes");
        }
        // Unlike the other rules, this one is enabled whenever the field is present and non-null,
        // with no "yes" check. The field value itself becomes the character inserted below.
        if (rules.contains(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) && !rules.isNull(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR)) {
            requiresSpecialChar = true;
            specialChar = rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR);
        }
        if (rules.contains(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS) && !rules.isNull(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS)) {
            requiresSpecialCharacter = (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS)).equals("yes");
        }

        // Every trim below assumes this string is at least as long as the number of required
        // classes. With a minimum of 2 and four rules enabled, the third substring call gets a
        // negative end index and throws.
        String pwd = SecureHashUtil.getRandomString(pwdMinLength);

        //Cut the password length. We'll pad it subsequently
        if (requiresDigit) {
            // Each required class trims one character here and adds one back below, so the final
            // length stays at pwdMinLength. For example, a minimum of 8 with digit and capital
            // letter required gives 6 random characters plus 2 inserted ones.
            pwd = pwd.substring(0, pwd.length() - 1);
        }
        if (requiresCapLetter) {
            pwd = pwd.substring(0, pwd.length() - 1);
        }
        if (requiresSpecialChar) {
            pwd = pwd.substring(0, pwd.length() - 1);
        }
        if (requiresSpecialCharacter) {
            pwd = pwd.substring(0, pwd.length() - 1);
        }

        //Now pad the password with special char, digit and capital letter 
        Random randomNumGenerator = new SecureRandom();
        if (requiresDigit) // const. for digit
        {
            // Each required character is inserted at a random offset in [0, length], so it can
            // land at the start, in the middle or at the end of the password.
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            // nextDouble() is below 1.0, so this yields 0 to 8 and the digit 9 never appears.
            int digit = (int) (9 * randomNumGenerator.nextDouble());
            pwd = pwd.substring(0, startIndex) + String.valueOf(digit) + pwd.substring(startIndex, pwd.length());
        }

        if (requiresCapLetter) {//Capital letter
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            // Scaling by 25 gives offsets 0 to 24, so capitals run from 'A' to 'Y' and 'Z' never
            // appears.
            int ascii = 65 + (int) (25 * randomNumGenerator.nextDouble());
            char capitalLetter = (char) ascii; //get the ascii decimal for a capital letter
            pwd = pwd.substring(0, startIndex) + String.valueOf(capitalLetter) + pwd.substring(startIndex, pwd.length());
        }
        if (requiresSpecialChar) {
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            // The whole configured value is inserted as given, so a multi-character rule value
            // adds more than the one character trimmed above.
            pwd = pwd.substring(0, startIndex) + String.valueOf(specialChar) + pwd.substring(startIndex, pwd.length());
        }

        if (requiresSpecialCharacter) {
            startIndex = (int) (pwd.length() * randomNumGenerator.nextDouble());
            String key = "~!@#$%^&*()_+[]{};':\",./<>?`-";
            // nextInt(bound) returns 0 to length-1, so every character in key can be picked,
            // including '"' and '\''.
            char specialCharacter = key.charAt(randomNumGenerator.nextInt(key.length()));
            pwd = pwd.substring(0, startIndex) + String.valueOf(specialCharacter) + pwd.substring(startIndex, pwd.length());
        }
        //Return password
        return pwd;
    }

    // ------------------------------------------------------------------------
    // group membership management
    // ------------------------------------------------------------------------
    private static void deleteUserFolder(Context ctx, Id principalId, String groupType)
            throws Exception {
        // Removes the per-user shortcut folders tied to groupType. A folder is kept while another
        // group the principal belongs to still grants it.
        String type = null;

        if (groupType.equals(Principal.TYPE_AUTHORS)) {
            // remove my content
            PrincipalDAL.deleteShortcut(ctx, principalId,
                    "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                    Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                    + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + ","
                    + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null) + ","
                    + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
        } else if (groupType.equals(Principal.TYPE_COURSE_ADMINS)) {
            // Course admins and named VC admins share My Courses and My Training Templates, so
            // these are kept while the principal is still in the other group.
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS)) {
                // remove my course & my training templates
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_COURSES, null) + ","
                        + Row.parseLong(Tree.TYPE_MY_TRAINING_TEMPLATES, null),
                        "" + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null));
                // remove my content
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                        Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                        + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + ""
                        + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
            }
        } else if (groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)) {
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_COURSE_ADMINS)) {
                // remove my course & my training templates
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_COURSES, null) + ","
                        + Row.parseLong(Tree.TYPE_MY_TRAINING_TEMPLATES, null),
                        "" + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null));
                // remove my content
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                        Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                        + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null) + ""
                        + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
            }
            // remove my events
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_EVENT_ADMINS) && !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS)) {
                // Webinar admin groups also grant My Events, so the folder stays while the
                // principal is in any of them.
                if (!isPrincipalMemberOfWebinarGroups(ctx, principalId, ctx.getAccount(), null)) {
                    // not a webinar admin either
                    PrincipalDAL.deleteShortcut(ctx, principalId,
                            "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                            "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
                }
            }
        } else if (groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_EVENT_ADMINS) && !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS)
                    && !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS)) {
                // remove my events
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                        "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));

            }
        } else if (groupType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_EVENT_ADMINS) && !isPrincipalMemberOfWebinarGroups(ctx, principalId, ctx.getAccount(), null) &&
                    !isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS)) {
                // remove my events
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                        "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
            }
        } else if (groupType.equals(Principal.TYPE_LIVE_ADMINS)) {
            // remove my meetings
            PrincipalDAL.deleteShortcut(ctx, principalId,
                    Row.parseLong(Tree.TYPE_MY_MEETING, null) + ","
                    + Row.parseLong(Tree.TYPE_MY_MEETING_TEMPLATES, null),
                    "" + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));

            // remove my content
            PrincipalDAL.deleteShortcut(ctx, principalId,
                    "" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
                    Row.parseLong(Principal.TYPE_AUTHORS, null) + ","
                    + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + ""
                    + "," + Row.parseLong(Principal.TYPE_NAMED_VC_ADMINS, null)
                    + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
        } else if (groupType.equals(Principal.TYPE_EVENT_ADMINS)) {
            // remove my events
            Boolean isSeminarAdminWithEventAdminPremissions = false;
            // A seminar admin keeps My Events only if the seminar admin group holds the permission
            // bit checked below on itself.
            if (isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS)) {
                Row row = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_SEMINAR_ADMINS, ctx.getAccount());
                Id seminarAdminGroupId = row.getId(Principal.ID);
                isSeminarAdminWithEventAdminPremissions = CoreDAL.checkPermissions(ctx, ctx.getSession(), seminarAdminGroupId, seminarAdminGroupId, null, 144115188075855872L, new HashMap<>(), new HashMap<>());
            }
            // My Events is deleted only when no remaining membership grants it. The seminar clause
            // lets it be deleted when the principal is a seminar admin without that permission.
            if (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_NAMED_VC_ADMINS) && !isPrincipalMemberOfWebinarGroups(ctx, principalId, ctx.getAccount(), null) &&
                    (!isPrincipalMemberOfGroupType(ctx, principalId, ctx.getAccount(), Principal.TYPE_SEMINAR_ADMINS) || !isSeminarAdminWithEventAdminPremissions)) {
                PrincipalDAL.deleteShortcut(ctx, principalId,
                        "" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),
                        "" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
            }
        } else {
            // Group types with no user folders reach here and only log.
            logger.info("Shortcut Delete:  Group type " + groupType);
        }
    }

    /**
     * Adds the shortcut updates for the user folders that groupInfo's type grants to updates and
     * updateTypes; callers apply them. Other group types are ignored.
     */
    public static void createUserFolder(Context ctx,
                                        Row groupInfo,
                                        Row principalInfo,
                                        List<Row> updates,
                                        Set<String> updateTypes)
            throws Exception {
        // 1.  determine group type
        String groupType = groupInfo.getString(Principal.TYPE);

        // The empty branch accepts these types, and every other type returns with no change.
        if (groupType.equals(Principal.TYPE_AUTHORS)
                || groupType.equals(Principal.TYPE_COURSE_ADMINS)
                || groupType.equals(Principal.TYPE_LIVE_ADMINS)
                || groupType.equals(Principal.TYPE_EVENT_ADMINS)
                || groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)
                || groupType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
        } else {
            return;
        }

        // 2.  if group type is valid and the member is a user, create user shortcut(s)
        if (principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
            // check if the group is Named Administrator group if it's true it should throw an error message

            if (groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                    || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                    || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                    || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)
                    || groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)) {
                // Named groups are assigned per user, so adding a whole group to one is rejected
                // before any member is processed.
                throw new StatusException.Invalid.AddingGroupToNamedGroupNotAllowed();
            }
            // recursively iterate through group members
            Rows groupMembers = PrincipalDAL.getUserMembers(ctx, principalInfo.getId(Principal.ID));
            // Each member is handled as if added directly, so a nested group is expanded
            // recursively and nested named-group additions are rejected the same way.
            for (Row row : groupMembers.toList()) {
                createUserFolder(ctx, groupInfo, new Principal(ctx, row), updates, updateTypes);
            }
            return;
        }
        Tree tree = new Tree();
        // Shortcuts are created in the group's account, not the session's account.
        tree.set(Tree.ACCOUNT_ID, groupInfo.getId(Principal.ACCOUNT_ID));
        // 2.1  if group type is an author, create user "My Content"
        if (groupType.equals(Principal.TYPE_AUTHORS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
        } // 2.2  if group type is a course admin, create "My Content" and "My Courses"
        else if (groupType.equals(Principal.TYPE_COURSE_ADMINS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
            // create my courses folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_COURSE, updates, updateTypes);
        } // 2.3  if group type is a named vc admin, create "My Content", "My Courses" and "My Events" 
        else if (groupType.equals(Principal.TYPE_NAMED_VC_ADMINS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
            // create my courses folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_COURSE, updates, updateTypes);
            // create my events folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        } // 2.4  if group type is a live admin, create "My Content" and "My Meetings" 
        else if (groupType.equals(Principal.TYPE_LIVE_ADMINS)) {
            // create my content folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_CONTENT, updates, updateTypes);
            // create my meetings folder
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_MEETING, updates, updateTypes);
        } // 2.5  if group type is an event admin, create "My Events" 
        else if (groupType.equals(Principal.TYPE_EVENT_ADMINS))
        {
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        } // 2.6  if group type is a named webinar admin, create "My Events"
        else if (groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)
                || groupType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        } // 2.7  if group type is a seminar admin, create "My Events"
        else if (groupType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
            createShortcut(ctx, principalInfo, tree, Tree.TYPE_USER_EVENT, updates, updateTypes);
        }
    }

    /**
     * Builds the shortcut rows in the session's account and then writes each one. Any rows written
     * before an update fails stay written.
     */
    public static void createShortcut(Context ctx,
                                      Id folderId,
                                      Id principalId,
                                      String name,
                                      String type)
            throws Exception {
        List<Row> updates = new ArrayList<Row>();
        Set<String> updateTypes = new HashSet<String>();
        createShortcut(ctx, ctx.getAccount(), folderId, principalId, name, type, updates, updateTypes);
        for (Row row : updates) {
            ctx.update(row);
        }
    }

	/**
	 * Creating shortcuts for the user if the user does not already
	 * have a shortcut.
	 *
	 * @param ctx
	 * @param principalInfo
	 * @param tree
	 * @param type
	 * @throws Exception
	 */

	private static void createShortcut(Context ctx,
									   Row principalInfo,
									   Tree tree,
									   String type,
									   List<Row> updates ,
									   Set<String> updateTypes) throws Exception {

		tree.set(Tree.TYPE,type);

		Row treeInfo = null;

		try {
			treeInfo = ctx.fetch(tree);
		}
		catch (StatusException.NoData e) {
			logger.error(e.getMessage(), e);
			return;
		}



		// check to see if the user shortcut exsists
		Rows userShortcuts = PrincipalDAL.getUserShortcut(ctx, new Principal(principalInfo.getId(Principal.ID)),
				treeInfo.getId(Tree.ID));
		if (userShortcuts.rowCount() == 0) {

			// create new shortcut
			Id account = treeInfo.getId(Tree.ACCOUNT_ID);
			Id treeId = treeInfo.getId(Tree.ID);
			if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_CONTENT)) {
				createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID),
						principalInfo.getString(Principal.LOGIN), Tree.TYPE_MY_CONTENT,updates,updateTypes);

			} else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_COURSE)) {

				Id trainingFolder=  createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID),
						principalInfo.getString(Principal.LOGIN), Tree.TYPE_MY_COURSES,updates,updateTypes);

				if(trainingFolder!=null)
				{
					createShortcut(ctx, account, trainingFolder, principalInfo.getId(Principal.ID), "{tree-type-my-training-templates}",
							Tree.TYPE_MY_TRAINING_TEMPLATES,updates,updateTypes);
				}

			} else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_MEETING)) {

				Id folder =  createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID), principalInfo.getString(Principal.LOGIN),
						Tree.TYPE_MY_MEETING,updates,updateTypes);

				if(folder!= null)
				{
					createShortcut(ctx,account,folder,principalInfo.getId(Principal.ID), "{tree-type-my-meeting-templates}",
							Tree.TYPE_MY_MEETING_TEMPLATES,updates,updateTypes);
				}

			} else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_EVENT)) {
				createShortcut(ctx, account, treeId, principalInfo.getId(Principal.ID), principalInfo.getString(Principal.LOGIN),
						Tree.TYPE_MY_EVENTS,updates,updateTypes);
			}
		}

	}

	/**
	 * Returns the folder name, suffixed with " (n)" and incremented until no
	 * folder of that name already has a shortcut of the given type.
	 */
	private static String getScoFolderName(Context ctx,String folderName,Id parentFolder,String shortcutType,int iteration) throws Exception
	{
		String finalName = folderName;
		if(iteration > 1)
		{
			finalName += " ("+iteration+")";
		}

		logger.debug("incrementedFolderName - name: "+folderName+" iteration: "+iteration);
		boolean shortcutExsists = false;

		try
		{
			Row folder = ScoDAL.getScoByNameAndFolder(ctx, finalName, parentFolder);
			shortcutExsists = ScoDAL.scoHasShortcutOfType(ctx,folder.getId(Sco.ID),shortcutType);
		}
		catch(StatusException.NoData e)
		{
			shortcutExsists = false;
			logger.info("Shortcut for folder "+folderName+" doesn't exist");
		}catch(Exception e)
		{
			logger.error( "Error trying to get folder name: "+finalName);
			throw e;
		}

		String scoFolderName;

		if(shortcutExsists)
		{
			iteration++;
			scoFolderName =  getScoFolderName(ctx, folderName, parentFolder, shortcutType, iteration);
		}
		else
		{
			scoFolderName =  finalName;
		}
		return scoFolderName;

	}

	private static Id createShortcut(Context ctx,
								  Id account,
								  Id parentFolder,
								  Id principal,
								  String name,
								  String shortcutType ,
								  List<Row> updates ,
								  Set<String> updateTypes ) throws Exception {

		if(updateTypes.contains(String.valueOf(principal.getDatabaseId())+"-"+shortcutType))
		{
			return null;
		}

		Sco folder = new Sco();
		folder.set(Sco.ACCOUNT_ID, account);
		folder.set(Sco.FOLDER_ID, parentFolder);
		folder.set(Sco.TYPE, Sco.TYPE_FOLDER);
		folder.set(Sco.ICON, Sco.ICON_FOLDER);

		String folderName = name;




		try {
			//check to see the name of the shortcut exists
			folderName = getScoFolderName(ctx,name,parentFolder,shortcutType, 1);

			// Get user folder
			Row userFolder = ScoDAL.getScoByNameAndFolder(ctx, folderName, parentFolder);
			folder.set(Sco.ID, userFolder.getId(Sco.ID));
		}
		// not found - create
		catch (StatusException.NoData e) {
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, parentFolder);
			acl.set(Acl.ID, ctx.getNextId());
			updates.add( acl);
			folder.set(Sco.NAME, folderName);
			folder.set(Sco.ID, acl);
		}

		long id = folder.getId(Sco.ID).getDatabaseId();
		folder.set(Sco.URL, "/f" + String.valueOf(id) + "/");
		updates.add(folder);

		ScoShortcut shortcut = new ScoShortcut();
		shortcut.set(ScoShortcut.ACL_ID, principal);
		shortcut.set(ScoShortcut.SCO_ID, folder);
		shortcut.set(ScoShortcut.TYPE, shortcutType);
		updates.add(shortcut);

		AclEntry aclEntry = new AclEntry();
		aclEntry.set(AclEntry.PRINCIPAL_ID, principal);
		aclEntry.set(AclEntry.ID, folder.getId(Sco.ID));
		aclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
		updates.add(aclEntry);

		AclEntry customPermissions = new AclEntry();
		customPermissions.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
		customPermissions.set(AclEntry.ID, folder.getId(Sco.ID));
		customPermissions.set(AclEntry.PERMISSION, AclEntry.DENIED);
		updates.add(customPermissions);

		updateTypes.add(String.valueOf(principal.getDatabaseId())+"-"+shortcutType);

		return folder.getId(Sco.ID);
	}


	/**
	 * Activates the account of the user given by the request's login.
	 */
	static private class ActivateAccount extends ActionHandler  {
		public String getName() {
			return "activate-account";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 2L;
		}
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {
			Id user = PrincipalDAL.getUsersByLogin(ctx, new Principal(req),
                	new User(req)).getRow().getId(User.ID);

			String actStat = req.getString(Account.STATUS);
			// Activate the account
			if (AccountUtils.isActiveAccount(actStat)) {
            	Session session = new Session();
	        	session.set(Session.ID, ctx.getSession());
	        	session.set(Session.USER_ID, user);
	        	ctx.update(session);
				// Activate the account
	        	Row principalInfo = ctx.fetch(new Principal(user));
				Account account = new Account(req);
				account.set(Account.ID,principalInfo.getId(Principal.ACCOUNT_ID));
				ctx.invalidateContext();

				ctx.checkPermissions(Context.Perm.MODIFY, account);
				ctx.update(account);
	        }
	    }
	}


	/**
	 * Get email information for each principal in a group.
     *
     * @param ctx Context
     * @param group Id of the group
     * @return rows with information for email notifications
	 */
	public static Rows getGroupEmailInfo(Context ctx, Id group) throws Exception{
		return PrincipalDAL.getGroupEmailInfo(ctx, group);
	}

	public static boolean hasResetPasswordPrivileges(Context ctx) throws Exception {
		long limitedAdminPermissions = getLimitedAdminPermissions(ctx);
		if ((limitedAdminPermissions & 0x10000L) > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public static Rows supportContacts(Context ctx, Id accountId, Id adminGroupId, Id limitedAdminGroupId, String supportContactEmail) throws Exception
	{
		// Find out if limited ADMINS are allowed to reset password
		boolean limitedAdminIncluded = hasResetPasswordPrivileges(ctx);

		// Get Group IDs.
		adminGroupId = getGroupByType(ctx, Principal.TYPE_ADMINS, accountId).getId(Principal.ID);
		if (limitedAdminIncluded)
			limitedAdminGroupId = getGroupByType(ctx, Principal.TYPE_ADMINS_LIMITED, accountId).getId(Principal.ID);

		return PrincipalDAL.supportContacts(ctx, accountId, adminGroupId, limitedAdminGroupId, supportContactEmail);
	}

	/**
	 *
	 * Validates a password
	 *
	 * @param ctx			Context
	 * @param req			ActionRequest
	 * @param rules 		Rules for password validation row
	 * @throws Exception 	StatusException
	 */
	private static void validatePassword(Context ctx, ActionRequest req, Row rules) throws Exception {

		if (req.getString(User.PASSWORD).startsWith("#V1#")) {
            throw new StatusException.Invalid.Format(User.PASSWORD, 0);
        }


		String minLength = rules.getString(FieldName.AF_PWD_MIN_LENGTH) != null ? rules.getString(FieldName.AF_PWD_MIN_LENGTH) : "4";
		String maxLength =  rules.getString(FieldName.AF_PWD_MAX_LENGTH) != null ? rules.getString(FieldName.AF_PWD_MAX_LENGTH) : "32";

		String pwd = req.getString(User.PASSWORD);

        if (pwd.length() < Long.parseLong(minLength)) {
			logger.info("XXX - minimum length error.  Pwd must be > than " + minLength);
			throw new StatusException.Invalid.Range(User.PASSWORD, 0, minLength, maxLength);
        } else if (pwd.length() > Long.parseLong(maxLength)) {
			logger.info("XXX - maximum length error.  Pwd must be < than " + maxLength);
			throw new StatusException.Invalid.Range(User.PASSWORD, 0, minLength, maxLength);
        }

        String pwdRequiresDigit = rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT);
        if ((pwdRequiresDigit != null) && (pwdRequiresDigit.equals("yes") && !TextUtil.hasDigits(pwd))) {
        	logger.info("XXX - must contain a digit.");
            throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_DIGIT,
                    rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT));
        }


        if (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) != null)
        {
        	if(!TextUtil.hasChar(pwd,rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR)))
    		{
        		logger.info("XXX - must contain a special char.");
                throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR,
                        rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR));
    		}
        }


        String pwdRequiresCapLetter = rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER);
        if ((pwdRequiresCapLetter != null) && (pwdRequiresCapLetter.equals("yes") && !TextUtil.hasCapitalLetters(pwd))) {
        	logger.info("XXX - must contain a capital letter.");
            throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_CAP_LETTER,
                    rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER));
        }

        if (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS ) != null &&
        		rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS).equals("yes") &&
        		!StringUtils.containsAny(pwd, "~!@#$%^&*()_+[]{};\':\",./<>?`-"))
        {
        	logger.info("XXX - must contain a special character.");
            throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS,
                    rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS));
        }


        String passwordNumber = rules.getString(FieldName.AF_PWD_NUMBER_TRACKED);
        if (passwordNumber != null) {

        	Id userId = null;
			if (req.contains(User.ID)){
				userId = req.getId(User.ID);
			}else if (req.contains(User.PASSWORD_KEY)){
				Row user = PrincipalDAL.getUsersByPasswordKeyNoAccountId(ctx, req.getString(User.PASSWORD_KEY)).getRow();
				userId = user.getId(User.ID);
			}

			if (userId != null){
				Rows pwdHistories = PrincipalDAL.getPasswordHistoryEntries(ctx, userId, Long.parseLong(passwordNumber) - 1);

				//check current password
				User currentUser = new User(userId);
				currentUser.set(User.PASSWORD, pwd);

				Principal principal = new Principal(userId);
				Row principalInfo = ctx.fetch(principal);
				principal.set(Principal.ACCOUNT_ID, principalInfo.getId(Principal.ACCOUNT_ID));
				principal.set(Principal.LOGIN, principalInfo.getString(Principal.LOGIN));

				 if (PrincipalDAL.getUsersByLogin(ctx, principal, currentUser).rowCount() > 0) {
					 throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_NUMBER_TRACKED,
                            rules.getString(FieldName.AF_PWD_NUMBER_TRACKED));
				 }

				//check previous passwords
				for (Iterator<Row> pwdIter = pwdHistories.iterator(); pwdIter.hasNext();) {
					Row row = pwdIter.next();
					if (User.comparePasswords(row.getString(PasswordHistory.PASSWORD), pwd, row.getString(PasswordHistory.PASSWORD_SALT))) {
						throw new StatusException.Invalid.Format(User.PASSWORD, 0, FieldName.AF_PWD_NUMBER_TRACKED,
	                            rules.getString(FieldName.AF_PWD_NUMBER_TRACKED));
					}
				}

			}
        }
	}

	static private class UpdatePrincipalType extends ActionHandler {
		
		public String getName() {
			return "update-principal-type";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Principal principal = new Principal(req);
			ctx.checkPermissions(Context.Perm.MODIFY, principal);
			if (!req.contains(Principal.ID)) {
				throw new StatusException.NoData();
			}

			Id principalId = req.getId("principal-id");
			PrincipalDAL.updatePrincipalType(ctx, principalId, req.getString("type"));
			resp.add(getName(), principal);
		}
	}

	static private class EnablePrincipal extends ActionHandler {
		
		public String getName() {
			return "enable-principal";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Principal principal = new Principal(req);
			ctx.checkPermissions(Context.Perm.MODIFY, principal);
			if (!req.contains(Principal.ID)) {
				throw new StatusException.NoData();
			}
			Id principalId = req.getId("principal-id");
			PrincipalDAL.enablePrincipal(ctx, principalId);
			resp.add(getName(), principal);
		}
	}

	public static Row getGroupByType(Context ctx, String type, Id account) throws Exception{
		return PrincipalDAL.getGroupByType(ctx, type, account);
	}

	public static Rows getGroupsByType(Context ctx, String type, Id account) throws Exception{
		return PrincipalDAL.getGroupsByType(ctx, type, account);
	}

	/**
	 * Get Limited Administrator permissions.
	 * 
	 * @param ctx
	 *            Context
	 * @return Limited Admin permissions
	 */
	public static long getLimitedAdminPermissions(Context ctx) throws Exception {
		Row permissions = PrincipalDAL.getLimitedAdminPermissions(ctx);
		return permissions.getLong("permissions-granted");
	}

	/**
	 * Update Limited Administrator permissions.
	 * 
	 * @param ctx
	 *            Context
	 */
	public static void updateLimitedAdministratorPermissions(Context ctx, long bits) throws Exception {
		AccountPermission ap = new AccountPermission();

		ap.set(AccountPermission.ACCOUNT_ID, ctx.getAccount());
		ap.set(AccountPermission.PERMISSION_ID, "23");
		ap.set(AccountPermission.GRANTED, bits);
		ap.set(AccountPermission.DENIED, 0L);
		ap.set(AccountPermission.NAME, "Limited Administrator");

		ctx.update(ap);
		ctx.clearPermissionCache();
	}

	public static boolean isMemberOf(Context ctx, Id principal, Id group) throws Exception {
		return PrincipalDAL.isMemberOf(ctx, principal, group);
	}

	private static class SetAllPrincipalsToInternal extends ActionHandler {
		
		public String getName() {
			return "set-principals-to-internal";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {

			new Principal(req);

            checkExternalUserModPerm(ctx, ctx.getAccount());

			PrincipalDAL.changeExternalGroupsToInternal(ctx);
			PrincipalDAL.changeExternalUsersToInternal(ctx);
		}
	}

	private static class GuestImport extends ActionHandler {

		public String getName() {
			return "guest-import";
		}

		public int getUpdate() {
			return 2;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);

			ctx.checkPermissions(Context.Perm.MODIFY, sco);

			Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(sco)));
			Id account = scoInfo.getId(Account.ID);

			String permissionId = req.contains(AclEntry.PERMISSION) ? req.getString(AclEntry.PERMISSION) : null;

			List<Row> badData = new ArrayList<>();
			List<String> emails = new ArrayList<>();
			Map<String, String> firstNames = new HashMap<>();
			Map<String, String> lastNames = new HashMap<>();
			int maxErrorsReported = 10;

			if (req.contains("guest-emails")) {
				StringTokenizer tokens = new StringTokenizer(req.getString("guest-emails"), "\t,");
				while (tokens.hasMoreElements()) {
					String email = tokens.nextToken().trim();
					if (email.length() == 0)
						continue;

					if (email.length() > 60)
						throw new StatusException.Invalid.Range("login", 0, 1, 60);
					if (!Mail.validateEmail(email) || !EmailValidator.getInstance().isValid(email)) {
						if (badData.size() < maxErrorsReported)
							badData.add(Row.emptyRow().set("data", email));
					} else {
						emails.add(email);
					}
				}
				if (emails.size() == 0 && badData.size() > 0) {
					resp.add("invalid-data", "row", Rows.getRows(badData));
					throw new StatusException.Invalid.Format("errorlist", 0);
				}

				if (emails.size() == 0)
					throw new StatusException.Invalid.Range("guest-emails", 0, 1, 10000);
			} else if (req.contains("guest-details")) {
				String[] guestDetailsArray = req.getString("guest-details").split("\\|");
				for (int i = 0; i < guestDetailsArray.length; i++) {
					String guestDetails = guestDetailsArray[i].trim();
					if (0 == guestDetails.length())
						continue;
					String[] guestDetailsToken = guestDetails.split(",");
					if (3 != guestDetailsToken.length) {
						if (badData.size() < maxErrorsReported)
							badData.add(Row.emptyRow().set("data", guestDetails));
						continue;
					} else {
						String firstname = guestDetailsToken[0].trim();
						String lastname = guestDetailsToken[1].trim();
						String email = guestDetailsToken[2].trim();
						if (email.length() == 0)
							continue;
						if (email.length() > 60)
							throw new StatusException.Invalid.Range("login", 0, 1, 60);
						if (!Mail.validateEmail(email) || !EmailValidator.getInstance().isValid(email)) {
							if (badData.size() < maxErrorsReported)
								badData.add(Row.emptyRow().set("data", guestDetails));
							continue;
						} else {
							emails.add(email);
							if (firstname.length() > 0)
								firstNames.put(email, firstname);
							if (lastname.length() > 0)
								lastNames.put(email, lastname);
						}

					}
				}
				if (emails.size() == 0 && badData.size() > 0) {
					resp.add("invalid-data", "row", Rows.getRows(badData));
					throw new StatusException.Invalid.Format("errorlist", 0);
				}

				if (emails.size() == 0)
					throw new StatusException.Invalid.Range("guest-details", 0, 1, 10000);
			} else {
				if (!req.contains("tempfile"))
					throw new StatusException.Invalid.Missing("guest-names-emails", 0);

				File csvFile = new File(req.getString("tempfile"));
				// Peek at the first bytes to detect a byte order mark
				byte[] bom = new byte[4];
				FileInputStream fis = new FileInputStream(csvFile);
				fis.read(bom);
				fis.close();
				boolean bomSkip = false;

				String charset = null;
				if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
					charset = "UTF-16LE";
					bomSkip = true;
				} else if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
					charset = "UTF-8";
					bomSkip = true;
				} else if (req.contains("encoding")) {
					charset = req.getString("encoding");
				}
				LineNumberReader reader = new LineNumberReader(charset == null ? new InputStreamReader(new FileInputStream(csvFile)) : new InputStreamReader(new FileInputStream(csvFile), charset));
				int linenum = 0;
				for (String line; (line = reader.readLine()) != null; ) {
					if (linenum == 0 && bomSkip) {
						char[] bomLine = line.toCharArray();
						line = new String(bomLine, 1, bomLine.length - 1);
					}
					linenum++;
					List<String> tokens = null;
					try {
						tokens = TextUtil.csvParse(line);
					} catch (Exception e) {
						logger.info("Exception thrown", e);
						if (badData.size() < maxErrorsReported)
							badData.add(Row.emptyRow().set("data", line));
						continue;
					}

					Iterator<String> iter = tokens.iterator();
					if (!iter.hasNext())
						continue;
					String firstName = iter.next();
					if (!iter.hasNext()) {
						if (badData.size() < maxErrorsReported)
							badData.add(Row.emptyRow().set("data", line));
						continue;
					}
					String lastName = iter.next();
					if (!iter.hasNext()) {
						if (badData.size() < maxErrorsReported)
							badData.add(Row.emptyRow().set("data", line));
						continue;
					}
					String email = iter.next();
					if (iter.hasNext() || !Mail.validateEmail(email) || !EmailValidator.getInstance().isValid(email)) {
						if (badData.size() < maxErrorsReported)
							badData.add(Row.emptyRow().set("data", line));
						continue;
					}

					emails.add(email);
					firstNames.put(email, firstName);
					lastNames.put(email, lastName);
				}
				reader.close();
				if (emails.size() == 0 && badData.size() > 0) {
					resp.add("invalid-data", "row", Rows.getRows(badData));
					throw new StatusException.Invalid.Format("errorlist", 0);
				}

				if (emails.size() == 0)
					throw new StatusException.Invalid.Range("guest-names-emails", 0, 1, 10000);
			}

			// Guests that already exist in the account only get the permission on the sco
			Rows existingGuests = PrincipalDAL.getExistingUsers(ctx, account, emails);
			Set duplicateEmails = new HashSet();
			if (permissionId != null) {
				for (Iterator<Row> iter = existingGuests.iterator(); iter.hasNext(); ) {
					Row row = iter.next();
					duplicateEmails.add(row.getString(Principal.LOGIN));
					AclEntry entry = new AclEntry(sco, row.getId(Principal.ID));
					entry.set(AclEntry.PERMISSION, permissionId);
					try {
						ctx.fetch(entry);
					} catch (StatusException.NoData e) {
						ctx.update(entry);
					}
				}
			}
			String type = PrincipalManager.getUserTypeByPolicy(EventManager.getEventNewRegistrantsPolicy(ctx, scoInfo));

			for (Iterator<String> iter = emails.iterator(); iter.hasNext(); ) {
				String email = iter.next();
				if (duplicateEmails.contains(email))
					continue;

				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, account);
				ctx.update(acl);

				ActionRequest guestRequest = new ActionRequest(new java.util.HashMap(), ctx);
				guestRequest.set(Principal.ID, acl.getId(Acl.ID));
				guestRequest.set(FieldName.AF_FIRST_NAME, firstNames.containsKey(email) ? firstNames.get(email) : " ");
				guestRequest.set(FieldName.AF_LAST_NAME, lastNames.containsKey(email) ? lastNames.get(email) : " ");
				guestRequest.set(Principal.LOGIN, email);
				guestRequest.set(FieldName.AF_EMAIL, email);
				guestRequest.set(Principal.TYPE, type);
				guestRequest.set(Principal.ACCOUNT_ID, account);
				guestRequest.set(Principal.HAS_CHILDREN, false);

				try {
					PrincipalManager.updatePrincipal(ctx, guestRequest, resp, account);
				} catch (StatusException.Invalid.Duplicate ex) {
					continue;
				}

				User user = new User();
				user.set(User.ID, acl.getId(Acl.ID));
				user.setNull(User.PASSWORD);
				ctx.update(user);

				// Without any name given, the guest is named by the e-mail address
				if (!firstNames.containsKey(email) && !lastNames.containsKey(email)) {
					Principal principal = new Principal(acl.getId(Acl.ID));
					principal.set(Principal.NAME, email);
					ctx.update(principal);
				}
				if (permissionId != null) {
					AclEntry entry = new AclEntry(sco, acl.getId(Acl.ID));
					entry.set(AclEntry.PERMISSION, permissionId);
					ctx.update(entry);
				}
			}
			if (badData.size() > 0) {
				resp.add("invalid-data", "row", Rows.getRows(badData));
				throw new StatusException.Invalid.Format("errorlist", 0);
			}
		}
	}

	private static class PrimaryPrincipalId extends ActionHandler {
		public String getName() {
			return "primary-principal-id";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.checkPermissions(Context.Perm.VIEW_PRINCIPAL, ctx.getUser());

			String principalName = req.getString("name");

			Id principalId = PrincipalDAL.getPrimaryPrincipalId(ctx, principalName);

			Row row = Row.emptyRow();
			row.set("principal-id", principalId);

			resp.add("primary-principal-id", row);
		}

	}

	private static class CSVImport extends ActionHandler {
		private static final String TELEPHONY_FIELD_PREFIX = "telephony-field-";

		public String getName() {
			return "csv-import";
		}

		public int getUpdate() {
			return 2;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PRINCIPAL";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception
		{
			if(!ctx.isLoggedIn())
			{
				logger.error("csv-import can only be called with a valid login session");
				throw new StatusException.NoAccess.NoLogin();
			}
            
            if(ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_CSV, ctx.getAccount());
            }
			
			//validate the file upload
			List<Row> badData = new ArrayList<Row>();
			boolean usersAlreadyExist = false;
			int maxErrorsReported = 10;
			
			if(req.contains("tempfile") && req.contains("import-task"))
			{
				String importTask = req.getString("import-task");
				
				if(importTask.equals("enroll-existing-users-to-training"))
				{
					String aclId = req.getString(Acl.ID);
					Sco sco = new Sco();
					sco.set(Sco.ID, aclId);
					Row scoInfo = ctx.fetch(sco);
					try
					{
						Row aclQuota = ACLDAL.getQuota(ctx, ctx.getAccount(), AclQuota.TYPE_TRAINING_USER);
						if(aclQuota.getLong(AclQuota.LIMIT) == 0)
						{
							if(scoInfo.getString("icon").equals("course"))
								throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
							else if(scoInfo.getString("icon").equals("curriculum"))
							{
								Row concurrentLearnersQuotaRow = Row.emptyRow().set("concurrent-learners-quota", true);
								resp.add("quota-limit-infos", concurrentLearnersQuotaRow);
							}
						}
					}
					catch (StatusException.NoData n){}
				}
				
				String filename = req.getString("tempfile");
				if(!ConfigProperty.inContentPath(filename))
				{
					logger.warn("csv-import called with invalid filename="+filename);
					throw new StatusException.Invalid.IllegalValue("filename", 0);
				}
				File csvFile = new File(filename);
				
				byte[] bom = new byte[4];
				FileInputStream fis = new FileInputStream(csvFile);
				fis.read(bom);

				String charset = null;
				boolean bomSkip = false;
				
				if((bom[0] & 0xFF) == 0xFF 
						&& (bom[1] & 0xFF) == 0xFE)
				{
					charset = "UTF-16LE";
					bomSkip = true;
				}
				else if ((bom[0] & 0xFF) == 0xEF
						&& (bom[1] & 0xFF) == 0xBB
						&& (bom[2] & 0xFF) == 0xBF)
				{
					charset = "UTF-8";
					bomSkip = true;
				}
				else if(req.contains("encoding")) 
					charset = req.getString("encoding");

				LineNumberReader reader = new LineNumberReader(charset == null ?
						new InputStreamReader(new FileInputStream(csvFile),"UTF-8") :
						new InputStreamReader(new FileInputStream(csvFile),charset));

				String line = reader.readLine();

				if ( bomSkip ) {
					char[] bomLine = line.toCharArray();
					line = new String(bomLine,1,bomLine.length - 1);
				}

				List<String> fieldNames = null;
				
				try 
				{
					fieldNames = TextUtil.csvParse(line);
				}
				catch(Exception e) 
				{
					logger.info("Exception thrown", e);
					throw new StatusException.Invalid.Format("fileformat", 0);
				}
				
				// check that the headings are right
				// if import-users is selected, the five user fields must be present
				if(importTask.startsWith("import-users"))
				{
					if(!fieldNames.contains(FieldName.AF_FIRST_NAME) ||
					   !fieldNames.contains(FieldName.AF_LAST_NAME) ||
					   !fieldNames.contains(Principal.LOGIN) ||
					   !fieldNames.contains(FieldName.AF_EMAIL) ||
					   !fieldNames.contains(User.PASSWORD))
					{
						throw new StatusException.Invalid.Format("csv-headings", 0);
					}
				}
				// if import-groups is selected, the name and description fields must be present
				
				else if(importTask.equals("import-groups"))
				{
					if(!fieldNames.contains(Principal.NAME) ||
					   !fieldNames.contains(Principal.DESCRIPTION))	
					{
						throw new StatusException.Invalid.Format("csv-headings-group", 0);
					}
				}
				else if((importTask.equals("add-existing-users-to-group") ||
						importTask.equals("enroll-existing-users-to-training")) && !fieldNames.contains(Principal.LOGIN))
				{
					throw new StatusException.Invalid.Format("csv-headings-existing-users", 0);
				}
				else if(importTask.equals("import-training-groups"))
				{
					if(!fieldNames.contains(Principal.LOGIN) || !fieldNames.contains(Principal.NAME))
						throw new StatusException.Invalid.Format("csv-headings-training-groups", 0);
				}
				
				if(!importTask.equals("import-training-groups"))
				{
					if((importTask.startsWith("import-users")) && ctx.isTrainingManager()){
						if (!ctx.isLimitedAdmin()) {
							throw new StatusException.NoAccess.Denied();
						} else {
							ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_CSV, ctx.getAccount());
						}
					}
					Map<MeetingUserKey,MeetingUserInfo> cache = null;
					
					if(importTask.equals("enroll-existing-users-to-training"))
					{
						cache = new HashMap<MeetingUserKey,MeetingUserInfo>();
						cachePermissions(ctx,cache,req.getLong(Acl.ID));
					}
					

					while((line = reader.readLine()) != null && line.trim().length() > 0) 
					{
						boolean foundError = false;
						
						List<String> tokens = null;
						
						try 
						{
							tokens = TextUtil.csvParse(line);
						} catch(Exception e) 
						{
							logger.info("Exception thrown", e);
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							if ( badData.size() >= maxErrorsReported )
								break;	
							continue;
						}
						
						if(tokens.size() != fieldNames.size()) 
						{
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							if ( badData.size() >= maxErrorsReported )
								break;	
							
							continue;
						}
						
						Map<String, String> customFields = new HashMap<String, String>();
	
						Map<String, String[]> updateParams = new HashMap<String, String[]>();

						//Principal id and password taken from the row
						String principalId = null; 
						String password = null;
						
						//Shall be set to true if telephony-fields present in the csv file
						boolean createTelephonyProfile = false;
						boolean telephonyFieldInputError = false;
						
						Map<String, String[]> telephonyProfileParameters = new HashMap<String, String[]>();
						List<String> telephonyProfileFields = new ArrayList<String>();
						List<String> telephonyProfileValues = new ArrayList<String>();
						
						for(Iterator<String> fieldsIter = fieldNames.iterator(), tokensIter = tokens.iterator(); 
								fieldsIter.hasNext();) 
						{
							String nextField = fieldsIter.next();
							String nextToken = tokensIter.next();
							
							if(nextField.equals(FieldName.AF_FIRST_NAME) ||
							   nextField.equals(FieldName.AF_LAST_NAME) ||
							   nextField.equals(Principal.LOGIN) ||
							   nextField.equals(FieldName.AF_EMAIL) ||
							   nextField.equals(User.PASSWORD) ||
							   nextField.equals(Principal.NAME) ||
							   nextField.equals(Principal.DESCRIPTION))
							{
								updateParams.put(nextField, new String[] { nextToken });
							}
							else if (isTelephonyProfileField(nextField))
							{
								createTelephonyProfile = true;
								if(nextField.toLowerCase().startsWith("telephony-field-"))
								{
									String[] teleFieldValue = nextToken.split("=");
									if (teleFieldValue.length != 2) {
										logger.info("Error: CVS-IMPORT: Invalid telephony-field value: "+nextToken+" Only one = delimeter is expected in the value. \nLine number:" +reader.getLineNumber()); 										
										telephonyFieldInputError = true;
										break;
									} else {
										telephonyProfileFields.add(teleFieldValue[0].trim());
										telephonyProfileValues.add(teleFieldValue[1].trim());
									}
								}
								else
								{
									telephonyProfileParameters.put(nextField, new String[] { nextToken });
								}
								
							}
							else if (nextField.equals(Principal.ID)) 
							{
								principalId = nextToken;
							}
							else
							{
								customFields.put(nextField, nextToken);
							}
							
							if (nextField.equals(User.PASSWORD))
								password = nextToken;
						}
						if (telephonyFieldInputError) {
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							if ( badData.size() >= maxErrorsReported )
								break;	
							
							continue;
						}
						
						if(importTask.startsWith("import-users"))
						{
							updateParams.put("has-children", new String[] {"false"});
							updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_USER});
						}
						else if(!importTask.equals("add-existing-users-to-group") && !importTask.equals("enroll-existing-users-to-training"))
						{
							updateParams.put("has-children", new String[] {"true"});
							updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_GROUP});
						}
							
						// always validate the password
						updateParams.put("password-verify", new String[] { password });
						
						ActionRequest actionReq = new ActionRequest(updateParams, ctx);
						
						//Existing users are looked up, new groups or users are created
						if(importTask.equals("add-existing-users-to-group") || importTask.equals("enroll-existing-users-to-training"))
						{
							//Assuming that the user principal exists, get the principal and principalId
							try
							{
								principalId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), actionReq.getString(Principal.LOGIN));
							}
							catch (Exception e) 
							{
								logger.info("Exception thrown", e);
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;
								
								continue;
							}
							
							//if the user is already enrolled into the course/curriculum then skip
							if(importTask.equals("enroll-existing-users-to-training") && cache != null && isPermissionCached(cache, Long.parseLong(principalId), req.getLong(Acl.ID)))
							{
								logger.info("Principal with "+principalId+" is already enrolled.");
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;	
								
								continue;
							}
							
						}
						else
						{
							try
							{
								if(!importTask.equals("import-groups"))
								{
									Row rules = PrincipalDAL.getPasswordRules(ctx, ctx.getAccount());
									validatePassword(ctx, actionReq, rules);
								}
								
								if(importTask.equals("import-groups"))
								{
									//validate for duplicate groups
									String groupId = null;
									boolean existingGroup = false;
									
									try
									{
										groupId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), actionReq.getString(Principal.NAME));
										existingGroup = true;
									}
									catch (Exception e) 
									{
										//compare the group name with the primary groups, also by their localised names
										Set<String> primaryGroups = PrincipalDAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
										
										for(String id: primaryGroups){
											Row pInfo = ctx.fetch(new Principal(Row.emptyRow().set("principal-id", id)));
											
											Principal p = new Principal(ctx, pInfo);
											String ln = p.getString("login");
											
											String group = actionReq.getString(Principal.NAME);
											
											if(group.equals(ln))
											{
												existingGroup = true;
												break;
											}
											// compare against the localised login
											else if (ln!=null && ln.contains("{") && ln.contains("}"))
											{
												try
												{
													String xlateName = (String) XSLTExtensions.getMessage(ctx.getLanguage(),
																	ln.substring(1, ln.length()-1),true);
													if (group.equals(xlateName))
														existingGroup = true;
												}
												catch(Exception xe)
												{
													logger.info("Import: Couldn't translate group name " + group);
												}
											}
										}
									
									}
									//skip this group from creation
									if(existingGroup)
									{
										Row lineRow = Row.emptyRow().set("data", line);
										badData.add(lineRow);
										continue;
									}
								}
									
								ActionResponse principalUpdateResp = new ActionResponse();
								//expire the password right away
								if(req.contains("force-expire-password") && req.getBoolean("force-expire-password"))
								{
									GregorianCalendar gc = new GregorianCalendar();
							        gc.setTime(ctx.getDate());
									actionReq.set("password-expires", gc.getTime());
								}
								
								if(req.contains("training") && req.getBoolean("training"))
									actionReq.set("training", true);
								
								if(req.contains("send-email") && req.getBoolean("send-email"))
									actionReq.set("send-email", true);
								
								ctx.dispatch("principal-update", actionReq, principalUpdateResp);
								Row principal = (Row)principalUpdateResp.getResponse("principal");
								principalId = principal.getString("principal-id");
								
							}
							catch(StatusException.Invalid.Duplicate d) 
							{
								logger.info(d);
								usersAlreadyExist = true;
								principalId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), actionReq.getString(Principal.LOGIN));
							}
							catch(Exception e) 
							{
								logger.info("Exception thrown", e);
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;	
								
								continue;
							}
						}
						
						if(createTelephonyProfile)
						{
							telephonyProfileParameters.put(TeleUserProfile.PRINCIPAL_ID, new String[] { principalId });
							telephonyProfileParameters.put(AclField.FIELD_ID, telephonyProfileFields.toArray(new String[telephonyProfileFields.size()]));
							telephonyProfileParameters.put(AclField.VALUE, telephonyProfileValues.toArray(new String[telephonyProfileFields.size()]));

							try {
								createTelephonyProfileForUser(telephonyProfileParameters, ctx);
							} catch(Exception e) {
								logger.info("Exception thrown", e);
								Row lineRow = Row.emptyRow().set("data", line);
								badData.add(lineRow);
								if ( badData.size() >= maxErrorsReported )
									break;	
								
								continue;	
							}
						}
						
						if(importTask.equals("import-users-add-to-group") || importTask.equals("add-existing-users-to-group"))
						{
							String groupId = null;
							
							if(importTask.equals("add-existing-users-to-group"))
								groupId = req.getString("existing-user-group-id");
							else
								groupId = req.getString("new-user-group-id");
							
							foundError = foundError || !addToGroup(ctx, principalId, groupId);
						}
						else if (importTask.equals("enroll-existing-users-to-training"))
						{
							String aclId = req.getString(Acl.ID);
							
							boolean sendNotifications = req.contains("send-email") && req.getBoolean("send-email");
							
							foundError = foundError || !updatePermissions(ctx,principalId,aclId,"view",sendNotifications);
						}

						if(customFields.size() > 0)
						{
							for(Iterator<String> fieldsIter = customFields.keySet().iterator(); fieldsIter.hasNext();) 
							{
								String fieldId = fieldsIter.next();
								
								ActionRequest fieldReq = new ActionRequest(new HashMap(), ctx);
								fieldReq.set(AclField.FIELD_ID, fieldId);
								fieldReq.set(AclField.ID, principalId);
								fieldReq.set(AclField.VALUE, customFields.get(fieldId));
								ActionResponse fieldUpdateResp = new ActionResponse();
								
								try
								{
									//check if the custom field is cost-center
									if("cost-center".equals(fieldId))
									{
										logger.info("Getting cost center "+customFields.get(fieldId));
										String cc = null;
										try
										{
											ActionResponse resp2 = new ActionResponse();
											ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
											req2.set("filter-acl-id", ctx.getAccount());
											req2.set("filter-field-id", "cost-center");
											req2.set("filter-value", customFields.get(fieldId));
											
											// check if the cost center exists
											ctx.dispatch("acl-multi-field-list", req2, resp2);
											Map info = resp2.getResultMap();
											
											if(info.size() == 1 && ((Object[])info.get("acl-multi-field-list")).length != 0 && ((Object[])info.get("acl-multi-field-list"))[0] != null)
											{
												cc = (String)((Map)((Object[])info.get("acl-multi-field-list"))[0]).get("df-id");
											}
											else //create cost center, if it doesn't exist
											{
												ActionRequest req3 = new ActionRequest(new HashMap(), ctx);
												ActionResponse resp3 = new ActionResponse();
												req3.set(AclMultiField.FIELD_ID, "cost-center");
												req3.set(AclMultiField.VALUE, customFields.get(fieldId));
												ctx.dispatch("acl-multi-field-update", req3, resp3);
												cc = (String)((Map)resp3.getResultMap().get("acl-multi-field")).get(AclMultiField.ID);
											}
											
											//The field value should be cost center id
											fieldReq.set(AclField.VALUE, cc);
											
										}
										catch(Exception e)
										{
											logger.error("Could not find the cost center",e);
											Row lineRow = Row.emptyRow().set("data", line);
											badData.add(lineRow);
											
											continue;
										}
									}
									//check if the custom field is x-manager
									else if("x-manager".equals(fieldId))
									{
										ActionResponse mgrResp = new ActionResponse();
										ActionRequest mgrReq = new ActionRequest(new HashMap(), ctx);
										mgrReq.set("principal-id", principalId);
										String mgrId = PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), customFields.get(fieldId));
										mgrReq.set("manager-id", mgrId);
										ctx.dispatch("user-manager-update", mgrReq, mgrResp);
										
										//The field value should be principal id of the manager
										fieldReq.set(AclField.VALUE, mgrId);
									}
									
									ctx.dispatch("acl-field-update", fieldReq, fieldUpdateResp);
								}
								catch(StatusException e2)
								{
									logger.info(e2);
									logger.info("CSV IMPORT Cannot set field " + fieldId + " for principal " + fieldReq.getString(AclField.ID));
									
									foundError = true;
								}
							}
							
						}
						
						if(foundError)
						{
							Row lineRow = Row.emptyRow().set("data", line);
							badData.add(lineRow);
							
							if ( badData.size() >= maxErrorsReported )
								break;
						}
					}
				}
				else
					importTrainingGroups(ctx, resp, reader, badData, maxErrorsReported, fieldNames, req.contains("create-new-training-groups") ? req.getBoolean("create-new-training-groups") : false);
				
				// handle the errors
				if(badData.size() == maxErrorsReported)
				{
					resp.add("invalid-data", "row", Rows.getRows(badData));					
					throw new StatusException.Invalid.Format("maxerrorsinfile", 0);
				}
				else if (badData.size()>0)
				{
					resp.add("invalid-data", "row", Rows.getRows(badData));
					throw new StatusException.Invalid.Format("errorsinfile", 0);
				}
				
				if(usersAlreadyExist)
					throw new StatusException.Invalid.Format("duplicate", 0);
			}
			else
			{
				throw new StatusException.Invalid.Missing("file", 0);
			}
		}
        
        /**
         * Dispatches telephony-profile-update with the given parameters. If provider-id is absent,
         * it is resolved from adaptor-id plus provider-name and written back into the same map, so
         * the caller's map is changed.
         */
        private void createTelephonyProfileForUser(Map<String, String[]> telephonyProfileParameters, Context ctx)
                throws Exception {
            if (!telephonyProfileParameters.containsKey(TeleUserProfile.PROVIDER_ID)) {
                if (!telephonyProfileParameters.containsKey(TeleProvider.ADAPTOR_ID)
                        || !telephonyProfileParameters.containsKey("provider-name")) {
                    logger.error(
                            "Error: CSV-IMPORT: Either provider-id or adaptor-id and name is missing "
                                    + "in the entry, it is required to create a telephony profile.");
                    throw new Exception(
                            "Either provider-id or adaptor-id and name is missing in the entry, "
                                    + "it is required to create a telephony profile.");
                }
                String adaptorId = telephonyProfileParameters.get(TeleProvider.ADAPTOR_ID)[0];
                String providerName = telephonyProfileParameters.get("provider-name")[0];
                Row telProvider = TelephonyDAL.getProviderByAdaptorIdAndName(ctx, adaptorId, providerName);
                String providerId = telProvider.getString(TeleProvider.PROVIDER_ID);
                logger.info(
                        "CSV-IMPORT: Fetched provider-id=" + providerId + " from adaptor-id=" + adaptorId
                                + " name=" + providerName);
                telephonyProfileParameters.put(TeleUserProfile.PROVIDER_ID, new String[]{providerId});
            }
            ActionRequest teleProfileUpdateReq = new ActionRequest(telephonyProfileParameters, ctx);
            ActionResponse teleProfileUpdateResp = new ActionResponse();
            ctx.dispatch("telephony-profile-update", teleProfileUpdateReq, teleProfileUpdateResp);
        }
        
        /**
         * Field names starting with "telephony-field-" match in any letter case. The other names
         * must match exactly.
         */
        private boolean isTelephonyProfileField(String field) {
            if (field.equals(TeleProvider.ADAPTOR_ID)
                    || field.equals(TeleUserProfile.PROVIDER_ID)
                    || field.equals(TeleUserProfile.PROFILE_NAME)
                    || field.equals("provider-name")
                    || field.toLowerCase().startsWith("telephony-field-")) {
                return true;
            }
            return false;
        }


	}

    /**
     * Reads CSV lines of login and group, adds each user to a training group, and writes per-group
     * summaries plus lists of unknown users, unknown groups and not-allowed groups to resp.
     * Malformed lines are appended to badData, which the caller owns.
     */
    private static void importTrainingGroups(Context ctx, ActionResponse resp, LineNumberReader reader,
                                             List<Row> badData, int maxErrorsReported,
                                             List<String> fieldNames, boolean create) throws Exception {
        String line = null;
        List<String> tokens;
        boolean foundError = false;
        boolean existingGroup = false;
        boolean addedGroup = false;
        boolean userNotFound = false;
        Map<String, String[]> newGroups = new HashMap<String, String[]>();
        Map<String, String[]> existGroups = new HashMap<String, String[]>();
        List<Row> notFound = new ArrayList<Row>();
        List<Row> notFoundUsers = new ArrayList<Row>();
        Map<String, List<Row>> conflictGroups = new HashMap<String, List<Row>>();
        while ((line = reader.readLine()) != null) {
            foundError = false;
            tokens = null;
            try {
                // Blank or whitespace-only lines are skipped and do not count as errors.
                if (null != line && line.trim().length() == 0) {
                    continue;
                }
                tokens = TextUtil.csvParse(line);
            } catch (Exception e) {
                logger.info("Exception thrown", e);
                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                // Reading stops once the number of bad-data rows reaches maxErrorsReported. The
                // summary below is still built from the lines read so far.
                if (badData.size() >= maxErrorsReported) {
                    break;
                }
                continue;
            }
            // A parsed line must have exactly as many tokens as there are field names. Only tokens
            // 0 (login) and 1 (group) are used. A line with any other token count is reported as
            // bad data.
            if (tokens.size() == fieldNames.size()) {
                String login = null;
                String group = null;
                userNotFound = false;
                addedGroup = false;
                login = tokens.get(0);
                group = tokens.get(1);

                String principalId = null;
                String groupId = null;

                try {
                    // Get the principal id from the login
                    principalId = PrincipalDAL.getPrincipalIDByLogin(ctx,
                            String.valueOf(ctx.getAccount().getDatabaseId()), login);
                } catch (Exception e) {
                    logger.info("Exception thrown", e);
                    boolean xist = false;
                    userNotFound = true;
                    foundError = true;
                    // Each unknown login is reported once, with the line where it first appeared.
                    // The line still goes through group lookup and tallying, but no membership is
                    // added.
                    for (Iterator<Row> iterator = notFoundUsers.iterator(); iterator.hasNext(); ) {
                        Row usr = iterator.next();
                        if (login.equals(usr.getString("login"))) {
                            xist = true;
                        }
                    }
                    if (!xist) {
                        Row ur = Row.emptyRow();
                        ur.set("login", login);
                        ur.set("group", group);
                        ur.set("line", reader.getLineNumber());
                        notFoundUsers.add(ur);
                    }
                }

                existingGroup = false;

                try {
                    groupId = PrincipalDAL.getPrincipalIDByLogin(ctx,
                            String.valueOf(ctx.getAccount().getDatabaseId()), group);
                    existingGroup = true;
                } catch (Exception e) {
                    logger.info("Exception thrown", e);
                    // Only a NoData status means "no principal with this login". Any other failure
                    // marks the line as bad data and moves to the next line. It stops reading once
                    // badData reaches maxErrorsReported.
                    if (!(e instanceof StatusException.NoData)) {
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if (badData.size() >= maxErrorsReported) {
                            break;
                        }
                        continue;
                    }
                    // The group name was not found as a login, so it is matched against the names
                    // of the user's primary groups. Names wrapped in braces are message keys, and
                    // the brace-stripped key is translated into the context language before
                    // comparing. On such a match groupId stays null.
                    Set<String> primaryGroups =
                            PrincipalDAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
                    Iterator it = primaryGroups.iterator();
                    for (; it.hasNext();) {
                        String id = (String)it.next();
                        Row pInfo =
                                ctx.fetch(
                                        (new Principal(Row.emptyRow().set(Principal.ID, id))));
                        Principal p = new Principal(ctx, pInfo);
                        String ln = p.getString(Principal.NAME);

                        if (group.equals(ln)) {
                            existingGroup = true;
                            break;
                        }
                        if (ln != null && ln.contains("{") && ln.contains("}")) {
                            try {
                                String xlateName =
                                        (String) XSLTExtensions.getMessage(ctx.getLanguage(),
                                                ln.substring(1, ln.length() - 1), true);
                                if (group.equals(xlateName)) {
                                    existingGroup = true;
                                }
                            } catch (Exception xe) {

                                logger.info(
                                        "Training group import: Couldn't translate group name " + group);
                            }
                        }
                    }
                }
                if (existingGroup) {

                    // An existing group may receive members only if it is in the list
                    // isTrainingGroup checks. Otherwise the login is recorded under
                    // groups-not-allowed. Several logins for the same group collect in one list.
                    if (!isTrainingGroup(ctx, groupId)) {

                        boolean xist = false;
                        List<Row> logins = null;
                        if (conflictGroups.containsKey(group)) {
                            logins = conflictGroups.get(group);
                        } else {
                            logins = new ArrayList<Row>();
                        }
                        Row cr = Row.emptyRow();
                        cr.set("login", login);
                        cr.set("name", group);
                        cr.set("line", reader.getLineNumber());
                        logins.add(cr);
                        conflictGroups.put(group, logins);

                        foundError = true;
                    }
                } else if (!create) {
                    // With create off, an unknown group is reported once under groups-not-found,
                    // keyed by group name. Later lines for the same group are only marked as
                    // errors.
                    boolean xist = false;
                    for (Row gr : notFound) {
                        if (group.equals(gr.getString("name"))) {
                            xist = true;
                            break;
                        }
                    }
                    if (!xist) {
                        Row er = Row.emptyRow();
                        er.set("name", group);
                        er.set("login", login);
                        er.set("line", reader.getLineNumber());
                        notFound.add(er);
                    }
                    foundError = true;
                } else {
                    // Creates the group as a training group that can have children. The new id is
                    // read from the "principal" response row, so later lines for this group find
                    // it as existing.
                    try {
                        ActionResponse tmpResp = new ActionResponse();
                        Map<String, String[]> params = new HashMap<String, String[]>();
                        params.put(Principal.NAME, new String[]{group});
                        params.put(Principal.TYPE, new String[]{Principal.TYPE_GROUP});
                        params.put(Principal.HAS_CHILDREN, new String[]{"true"});
                        params.put("training", new String[]{"true"});
                        ActionRequest req = new ActionRequest(params, ctx);
                        updatePrincipal(ctx, req, tmpResp, ctx.getAccount());
                        groupId =
                                ((Row) tmpResp.getResponse("principal")).getString("principal-id");
                    } catch (Exception e) {
                        logger.info("Exception thrown", e);
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if (badData.size() >= maxErrorsReported) {
                            break;
                        }
                        continue;
                    }
                }
                // Membership is added only when the user was found and the group is usable. Lines
                // with an error still count toward the group's total and error tallies.
                if (!foundError) {
                    try {
                        addToGroup(ctx, principalId, groupId);

                        addedGroup = true;
                    } catch (Exception e) {
                        logger.info("Exception thrown", e);
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if (badData.size() >= maxErrorsReported) {
                            break;
                        }
                    }
                }
                // A group counts as new for reporting if any earlier line created it. The first
                // line creates it, so later lines find it existing. Resetting the flag keeps all
                // of that group's lines under one groups-new entry.
                if (existingGroup) {
                    if (newGroups.containsKey(group)) {
                        existingGroup = false;
                    }
                }
                if (existingGroup) {

                    // Per-group tallies are kept as strings in the order [assigned, total, error].
                    // For example, three lines for one group with one failed add end as
                    // {"2","3","1"}. Each line always adds one to total and one to either assigned
                    // or error.
                    long count = (existGroups.get(group) != null)
                            ? ((existGroups.get(group)[0] == null)
                            ? 0L
                            : Long.parseLong(existGroups.get(group)[0]))
                            : 0L;
                    long error = (existGroups.get(group) != null)
                            ? ((existGroups.get(group)[2] == null)
                            ? 0L
                            : Long.parseLong(existGroups.get(group)[2]))
                            : 0L;
                    if (addedGroup) {
                        count++;
                    } else {
                        error++;
                    }
                    long total = (existGroups.get(group) != null)
                            ? ((existGroups.get(group)[1] == null)
                            ? 0L
                            : Long.parseLong(existGroups.get(group)[1]))
                            : 0L;
                    total++;
                    existGroups.put(group, new String[]{String.valueOf(count),
                            String.valueOf(total), String.valueOf(error)});
                } else {
                    // Same tally as for existing groups, kept in the newGroups map. Slot 0 is the
                    // assigned count, 1 is the total and 2 is the error count.
                    long count = (newGroups.get(group) != null)
                            ? ((newGroups.get(group)[0] == null)
                            ? 0L
                            : Long.parseLong(newGroups.get(group)[0]))
                            : 0L;
                    long error = (newGroups.get(group) != null)
                            ? ((newGroups.get(group)[2] == null)
                            ? 0L
                            : Long.parseLong(newGroups.get(group)[2]))
                            : 0L;
                    if (addedGroup) {
                        count++;
                    } else {
                        error++;
                    }
                    long total = (newGroups.get(group) != null)
                            ? ((newGroups.get(group)[1] == null)
                            ? 0L
                            : Long.parseLong(newGroups.get(group)[1]))
                            : 0L;
                    total++;
                    newGroups.put(group, new String[]{String.valueOf(count), String.valueOf(total),
                            String.valueOf(error)});
                }
            } else {
                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                if (badData.size() >= maxErrorsReported) {
                    break;
                }
            }
        }

        boolean hasErrors = false;
        List<Row> arr = new ArrayList<Row>();
        Iterator it = newGroups.keySet().iterator();
        for (; it.hasNext();) {
            String g = (String)it.next();
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", newGroups.get(g)[0]);
            r.set("total", newGroups.get(g)[1]);
            r.set("error", newGroups.get(g)[2]);
            // Slot 2 always holds a number written by this method, so parsing it cannot fail. Any
            // nonzero error count sets hasErrors and points to the detail lists. If translation
            // fails, the detail text is left empty.
            if (Long.parseLong(newGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String) XSLTExtensions
                            .getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch (Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", "");
                }
            } else {
                r.set("error-details", "");
            }
            arr.add(r);
        }
        resp.add("groups-new", "group", Rows.getRows(arr));

        arr = new ArrayList<Row>();
        it = existGroups.keySet().iterator();
        for (; it.hasNext();) {
            String g = (String)it.next();
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", existGroups.get(g)[0]);
            r.set("total", existGroups.get(g)[1]);
            r.set("error", existGroups.get(g)[2]);

            if (Long.parseLong(existGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String) XSLTExtensions
                            .getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch (Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", "");
                }
            } else {
                r.set("error-details", "");
            }

            arr.add(r);
        }

        long countGroupsExist = 0L;
        long countGroupsNotFound = 0L;
        long countGroupsNotAllowed = 0L;
        long countUsersNotFound = 0L;

        resp.add("groups-exist", "group", Rows.getRows(arr));
        countGroupsExist = arr.size();

        resp.add("groups-not-found", "group", Rows.getRows(notFound));
        countGroupsNotFound = notFound.size();

        arr = new ArrayList<Row>();
        it = conflictGroups.keySet().iterator();
        for (; it.hasNext();) {
            String g = (String)it.next();
            List<Row> rows = conflictGroups.get(g);
            for (Row r : rows) {
                arr.add(r);
            }
        }

        resp.add("groups-not-allowed", "group", Rows.getRows(arr));
        countGroupsNotAllowed = arr.size();

        resp.add("users-not-found", "user", Rows.getRows(notFoundUsers));
        countUsersNotFound = notFoundUsers.size();

        // Records one synthetic bad-data row so the caller sees a failure even when no line was
        // malformed. It fires only if badData is still empty, yet some group had a failed add, or
        // a group was unknown, not allowed, or a user was missing. At this point line is null,
        // because the loop ended on end of input, so the row's data is null.
        if (badData.size() == 0 && (hasErrors || countGroupsNotFound > 0
                || countGroupsNotAllowed > 0 || countUsersNotFound > 0)) {

            Row r = Row.emptyRow();
            r.set("data", line);
            r.set("line", reader.getLineNumber());
            badData.add(r);
        }
    }
    
    /**
     * Adds the principal to the group through group-membership-update. A StatusException is logged
     * and returned as false. Other exceptions propagate to the caller.
     */
    public static boolean addToGroup(Context ctx, String principalId, String groupId)
            throws Exception {
        Map<String, String[]> memberParams = new HashMap<String, String[]>();
        memberParams.put(GroupMember.GROUP_ID, new String[] { groupId });
        memberParams.put(Principal.ID, new String[] { principalId });
        memberParams.put("is-member", new String[] { "true" });
        // Training managers send the training flag with the membership update.
        if (ctx.isTrainingManager()) {
            memberParams.put("training", new String[] { "true" });
        }
        ActionResponse groupMemUpdateResp = new ActionResponse();
        try {
            ctx.dispatch("group-membership-update",
                    new ActionRequest(memberParams, ctx), groupMemUpdateResp);
            return true;
        } catch (StatusException e2) {
            logger.info(
                    "CSV IMPORT Cannot add principal " + principalId + " to group " + groupId);
            logger.info(e2);
            return false;
        }
    }
    /**
     * Sets one permission for the principal on the ACL. It returns false only if the permission
     * update fails. A failed notification is logged but still returns true.
     */
    private static boolean updatePermissions(Context ctx, String principalId, String aclId,
            String permissionType, boolean sendNotification) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put(Acl.ID, new String[] { aclId });
        params.put(Principal.ID, new String[] { principalId });
        params.put(Permission.ID, new String[] { permissionType });
        ActionResponse permissionUpdateResp = new ActionResponse();
        try {
            ctx.dispatch("permissions-update", new ActionRequest(params, ctx), permissionUpdateResp);
        } catch (StatusException e) {
            logger.info("CSV IMPORT Cannot update permissions of principal " + principalId
                    + " for object " + aclId);
            logger.info(e);
            return false;
        }
        // Reuses the same params map, so the notification request also carries the ACL, principal
        // and permission entries set above. The field ids and values are paired by position.
        if (sendNotification) {
            params.put(Action.ACL_ID, new String[] { aclId });
            params.put(AclField.FIELD_ID, new String[] { FieldName.AF_AD_RECIPIENT_TYPE,
                    FieldName.AF_AD_EMAIL_TEMPLATE });
            params.put(AclField.VALUE, new String[] { "32", Action.COURSE_NOTIFICATION });
            ActionResponse notifyPrincipalsUpdateResp = new ActionResponse();
            try {
                ctx.dispatch("notify-principals-update", new ActionRequest(params, ctx),
                        notifyPrincipalsUpdateResp);
            } catch (StatusException e) {
                logger.info("CSV IMPORT Cannot notify principal " + principalId + " for object "
                        + aclId);
                logger.info(e);
            }
        }
        return true;
    }

    /**
     * Fills cache with one entry per principal holding a known permission on the ACL. Public and
     * logged-in access entries are filtered out. Unrecognised permission ids are skipped, and any
     * failure is logged without rethrowing, which leaves the cache partly filled.
     */
    private static void
            cachePermissions(Context ctx, Map<MeetingUserKey, MeetingUserInfo> cache, long aclId) {
        try {
            Map<String, String[]> params = new HashMap<String, String[]>();
            params.put("filter-out-principal-id", new String[] {"public-access", "logged-in-access"});
            params.put("filter-out-permission-id", new String[] {"null"});
            params.put(AclEntry.ID, new String[] {String.valueOf(aclId)});
            final ActionRequest ar = new ActionRequest(params, ctx);
            final ActionResponse resp = new ActionResponse();
            ctx.dispatch("permissions-info", ar, resp);
            final Object[] permission =
                    (Object[]) resp.getResultMap().get("permissions");
            String perm = null;
            for (final Object element : permission) {
                final Map<String, String> map = (Map<String, String>) element;
                perm = map.get("permission-id");
                MeetingUserInfo mui = new MeetingUserInfo();
                if ("host".equals(perm)) {
                    mui.addPermission(4194304L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong(map.get("principal-id"))),
                            mui);
                } else if ("mini-host".equals(perm)) {
                    mui.addPermission(33554432L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong(map.get("principal-id"))),
                            mui);
                } else if ("view".equals(perm)) {
                    mui.addPermission(4L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong(map.get("principal-id"))),
                            mui);
                } else if ("denied".equals(perm)) {
                    mui.addPermission(2097152L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong(map.get("principal-id"))),
                            mui);
                } else if ("pending".equals(perm)) {
                    mui.addPermission(562949953421312L, true);
                    cache.put(
                            new MeetingUserKey(aclId, Long.parseLong(map.get("principal-id"))),
                            mui);
                }
            }
        } catch (Throwable t) {
            logger.error("Could not cache participants for object " + aclId + " "
                    + t.getMessage());
        }
    }
    
    /**
     * Returns false when there is no entry, when the entry has no permissions, or when the lookup
     * throws.
     */
    private static boolean isPermissionCached(Map<MeetingUserKey, MeetingUserInfo> cache,
            Long principalId, Long aclId) {
        MeetingUserKey muk = null;
        MeetingUserInfo mui = null;
        boolean haveCachedUserPerms = false;
        try {
            muk = new MeetingUserKey(aclId, principalId);
            mui = cache.get(muk);
            haveCachedUserPerms = (mui != null && mui.hasPermissions());
        } catch (Throwable t) {
            logger.error("Could not get user permissions from cache: " + t.getMessage());
        }
        return haveCachedUserPerms;
    }

    /**
     * Checks whether the id is among the groups with children created by the group that
     * getGroupByType returns for type "8". Any lookup failure is treated as "not a training
     * group".
     */
    private static boolean isTrainingGroup(Context ctx, String group) {
        try {
            Map<String, String[]> filter = new HashMap<String, String[]>();
            filter.put("filter-out-has-children", new String[] {"false"});
            filter.put("filter-type", new String[] {"group"});
            Rows groups = PrincipalDAL.getPrincipalListCreatedBy(ctx,
                    PrincipalDAL.getGroupByType(ctx, "8", ctx.getAccount()).getId("principal-id"),
                    new Filter(new ActionRequest(filter, ctx)));
            for (Iterator iter = groups.iterator(); iter.hasNext();) {
                String grp = ((Row) iter.next()).getString("principal-id");
                if (grp.equals(group)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.info("Exception thrown", e);
            return false;
        }
    }

    private static class PrincipalTelephonyInfo extends ActionHandler {

        @Override
        public String getName() {
            return "principal-telephony-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            // The caller needs VIEW on the principal before any telephony data is read.
            ctx.checkPermissions(Context.Perm.VIEW, principal);

            Row aclField = null;
            // A missing adaptor field is allowed. With no adaptor requested, the response is then
            // left without telephony-info.
            try {
                aclField = ctx.fetch(
                        new AclField(req.getId(Principal.ID), FieldName.AF_TELEPHONY_ADAPTOR));

            } catch (StatusException.NoData data) {
            }

            if (req.contains(FieldName.AF_TELEPHONY_ADAPTOR)) {
                String telephonyAdaptor = req.getString(FieldName.AF_TELEPHONY_ADAPTOR);
                String registeredAdaptors = aclField == null ? null : aclField.getString(AclField.VALUE);
                // A requested adaptor must appear in the registered adaptor string, checked as a
                // substring match. Otherwise the request fails with NoSuchItem.
                if (registeredAdaptors == null || registeredAdaptors.indexOf(telephonyAdaptor) == -1) {
                    throw new StatusException.Invalid.NoSuchItem(FieldName.AF_TELEPHONY_ADAPTOR, 0);
                }

                Element telephonyFields = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id", req.getString(Principal.ID));
                getTelephonyFieldValues(ctx, req.getId(Principal.ID), telephonyAdaptor, telephonyFields);

                resp.add(telephonyFields);
            } else if (aclField != null) {
                Element telephonyFields = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id", req.getString(Principal.ID));
                String registeredAdaptors = aclField.getString(AclField.VALUE);
                String[] adaptors = null;
                if (registeredAdaptors != null) {
                    // Registered adaptors are separated by semicolons. The values for every
                    // adaptor are added under one telephony-info element.
                    adaptors = registeredAdaptors.split(";");
                    for (int i = 0; i < adaptors.length; i++) {
                        String telephonyAdaptor = adaptors[i];
                        Id pId = req.getId(Principal.ID);
                        getTelephonyFieldValues(ctx, pId, telephonyAdaptor, telephonyFields);
                    }
                }

                resp.add(telephonyFields);
            }
        }
    }

    /**
     * Appends the principal's values for the fields of the chosen telephony adaptor to telephonyFields.
     */
    private static void getTelephonyFieldValues(Context ctx, Id principalId,
            String telephonyAdaptor, Element telephonyFields) throws Exception {
        Row params = Row.emptyRow();
        params.set(FieldName.AF_TELEPHONY_ADAPTOR, telephonyAdaptor);
        params.set("object-type", "object-type-principal,object-type-read-only,object-type-hidden");
        ActionRequest actionReq = new ActionRequest(params, ctx);
        ActionResponse principalUpdateResp = new ActionResponse();
        ctx.dispatch("telephony-custom-fields", actionReq, principalUpdateResp);
        if (ActionResponse.OK != principalUpdateResp.getStatus()) {
        }

        /*
         * Serialize the response and read it back as a JDOM document
         */
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        Indenter dh = new Indenter(new XMLOutputHandler(byteArrayStream), null);
        principalUpdateResp.parse(dh, true, true);
        // The response is written out as XML and parsed back so its tree can be walked with JDOM.
        // new String() uses the platform default charset for the bytes.
        Document doc = SAXParserFactory.getSAXBuilder(false).build(new StringReader(new String(byteArrayStream.toByteArray())));
        Element element = doc.getRootElement();
        // Expects exactly this nesting in the response; if either child is absent, getChild
        // returns null and the next call throws.
        Element adaptor = element.getChild("telephony-fields").getChild("telephony-adaptor");
        List types = adaptor.getChildren("object-type");
        String adaptorId = adaptor.getAttributeValue("adaptor-id");

        Element fieldValues = new Element("telephony-adaptor");
        fieldValues.setAttribute("class-name", telephonyAdaptor);
        fieldValues.setAttribute("adaptor-id", adaptorId);
        for (int j = 0; j < types.size(); j++) {
            element = (Element)types.get(j);
            List children = element.getChildren();
            for (int i = 0; i < children.size(); i++) {
                Element child = (Element)children.get(i);
                String field = child.getAttributeValue(AclField.FIELD_ID);
                Row aclField2 = null;
                try {
                    // NoData means the principal has no stored value for this field; the field is
                    // still emitted, just without text.
                    aclField2 = ctx.fetch(new AclField(principalId, field));
                } catch (StatusException.NoData noData) {
                    ;
                }
                // Cloned because a JDOM element can have only one parent, and the original still
                // belongs to the parsed document.
                Element fieldValue = (Element)child.clone();
                if (aclField2 != null) {
                    fieldValue.addContent(aclField2.getString(AclField.VALUE));
                }

                fieldValues.addContent(fieldValue);
            }
        }
        telephonyFields.addContent(fieldValues);
    }

    /**
     * Fails with NotAvailable when LDAP authentication is enabled and applies to the requested user.
     */
    private static class LdapAuthenticationEnabled extends ActionHandler {

        public String getName() {
            return "ldap-authentication-enabled";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        /**
         * Sets "ldap-auth" on the request before the user lookup, so the flag reflects the
         * configuration even when the check below changes isEnabled.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            LDAPConfigReader configReader = LDAPConfigReader.getConfigSettings(ctx);
            boolean isEnabled = configReader.isLDAPAuthEnabled();
            req.set("ldap-auth", isEnabled);

            // Only external users are subject to the LDAP restriction. If the user or principal
            // cannot be resolved, isEnabled keeps the configured value.
            try {
                User user = new User(req);
                Principal principal = new Principal(user.getId(User.ID));
                Row principalInfo = ctx.fetch(principal);
                if (!Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE))) {
                    isEnabled = false;
                }
            } catch (Exception e) {
                //nothing to do
            }

            if (isEnabled) {
                throw new StatusException.NoAccess.NotAvailable();
            }

        }
    }

    /**
     * Builds one entry per product notification of the given type, with its status for this
     * principal.
     */
    public static List<UserProductNotification> getUserProductNotification(Context ctx, Id principalId,
            Id accountId, String notifType)
            throws Exception {
        // Only principalId is checked; a null accountId fails on the next line.
        if (principalId == null) {
            throw new StatusException.Invalid.Format(Principal.ID, 4);
        }
        List<UserProductNotification> userProductNotifList = new ArrayList<>();
        List<ProductNotification> productNotifList = AccountManager.getProductNotificationByType(ctx, accountId.getDatabaseId(), notifType);
        for (ProductNotification productNotif: productNotifList) {
            // A null entry ends the scan and returns whatever has been collected so far.
            if (productNotif == null) {
                return userProductNotifList;
            }
            ActionRequest userProdNotifReq = new ActionRequest(new HashMap(), ctx);
            userProdNotifReq.set(UserProductNotification.ID, principalId);
            userProdNotifReq.set(UserProductNotification.NOTIFICATION_ID, productNotif.getId(ProductNotification.ID));
            ActionResponse resp = new ActionResponse();
            ctx.dispatch("user-product-notification-info", userProdNotifReq, resp);
            Map info = resp.getResultMap();
            // A notification is included only when the info call returns exactly one result key
            // with at least one row. Otherwise it is left out of the list.
            if (info.size() == 1 && ((Object[])info.get("user-product-notifications")).length > 0) {
                Map productNotifMap = (Map)((Object[])info.get("user-product-notifications"))[0];
                UserProductNotification userNotif = null;
                if (productNotifMap != null) {
                    userNotif = new UserProductNotification(principalId, productNotif.getId(ProductNotification.ID));
                    // The stored version comes back as a string; a non-numeric value throws
                    // NumberFormatException.
                    long userVersion = Long.parseLong((String)productNotifMap.get(UserProductNotification.VERSION));
                    long accountVersion = productNotif.getLong(ProductNotification.VERSION);
                    // A newer account-side version reactivates the notification, even if the user
                    // had dismissed an older one. Example: account version 3 and user version 2
                    // give STATUS_ACTIVE.
                    if (accountVersion > userVersion) {
                        userNotif.set(UserProductNotification.STATUS,
                                UserProductNotification.STATUS_ACTIVE);
                    } else {
                        userNotif.set(UserProductNotification.STATUS,
                                (String)productNotifMap.get(UserProductNotification.STATUS));
                    }
                }
                userProductNotifList.add(userNotif);
            }
        }
        return userProductNotifList;
    }

    /**
     * Lists the principal's product-notification rows, narrowed to one notification when
     * notification-id is given.
     */
    private static class UserProductNotificationInfo extends ActionHandler {

        public String getName() {
            return "user-product-notification-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            ctx.checkPermissions(Context.Perm.VIEW, principal);

            UserProductNotification userNotif = new UserProductNotification();
            userNotif.set(UserProductNotification.ID, principal.getId(Principal.ID));

            if (req.contains(UserProductNotification.NOTIFICATION_ID)) {
                Id notificationId = req.getId(UserProductNotification.NOTIFICATION_ID);
                userNotif.set(UserProductNotification.NOTIFICATION_ID, notificationId);
            }

            Rows rows = ctx.fetchRows(userNotif);
            resp.add("user-product-notifications", "user-product-notification", rows);
        }
    }

    private static class UserProductNotificationUpdate extends ActionHandler {

        public String getName() {
            return "user-product-notification-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        /**
         * Sets a user's status for one product notification and returns the stored row.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, principal);

            if (!req.contains(UserProductNotification.NOTIFICATION_ID)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.NOTIFICATION_ID, 4);
            }
            if (!req.contains(UserProductNotification.STATUS)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.STATUS, 0);
            }

            UserProductNotification userNotif = new UserProductNotification(req);
            ProductNotification productNotif = new ProductNotification(userNotif.getId(UserProductNotification.NOTIFICATION_ID));

            Row notifInfo = null;
            try {
                notifInfo = ctx.fetch(productNotif);
            } catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }
            // Stamps the current notification version on the user row. With equal versions,
            // getUserProductNotification then keeps this stored status.
            userNotif.set(UserProductNotification.VERSION, notifInfo.getLong(ProductNotification.VERSION));

            // The status is compared ignoring case. Statuses other than notified and active leave
            // DATE_NOTIFIED unchanged.
            if (UserProductNotification.STATUS_NOTIFIED.equalsIgnoreCase(userNotif.getString(UserProductNotification.STATUS))) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                userNotif.set(UserProductNotification.DATE_NOTIFIED, calendar.getTime());
            } else if (UserProductNotification.STATUS_ACTIVE.equalsIgnoreCase(
                    userNotif.getString(UserProductNotification.STATUS))) {
                userNotif.setNull(UserProductNotification.DATE_NOTIFIED);
            }
            // The failure is logged and rethrown unchanged, so the caller still sees the original
            // status.
            try {
                ctx.update(userNotif);
            } catch (Exception e) {
                logger.error("update user product notification failed: " + e.getMessage());
                throw e;
            }

            // Re-fetched so the response shows the row as stored, including the date set above.
            Row row = ctx.fetch(userNotif);
            resp.add("user-product-notification", row);
        }
    }

    public static Row getContactInfo(Context ctx, Id principalId) throws Exception {
        return PrincipalDAL.getContactInfo(ctx, principalId);
    }

    private static class PrincipalTOSUpdate extends ActionHandler {

        public String getName() {
            return "principal-tos-update";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Row principalInfo = ctx.fetch(new Principal(req));
            Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
            if (!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
                return;
            }
            ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, principalInfo.getId(Principal.ID));
            boolean isAccept = req.getBoolean("is-accept");

            PrincipalTOS principalTOS = new PrincipalTOS(principalInfo.getId(Principal.ID));
            Principal principal = new Principal(principalInfo.getId(Principal.ID));

            if (isAccept) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, calendar.getTime());
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, calendar.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);

                // The account-level acceptance is recorded only for account administrators, and
                // only while the account is not yet accepted.
                if (ctx.isMemberOfGroup(Principal.TYPE_ADMINS,
                        principalInfo.getId(Principal.ACCOUNT_ID))
                        && !Account.TOS_STATUS_ACCEPTED.equals(accountInfo.getString(Account.TOS_STATUS))) {
                    AccountTOS accountTOS = new AccountTOS(principalInfo.getId(Principal.ACCOUNT_ID));

                    try {
                        // An existing account TOS row keeps its original creation date. NoData
                        // means a new row is written, so it gets one.
                        ctx.fetch(accountTOS);
                    } catch (StatusException.NoData noData) {
                        accountTOS.set(AccountTOS.DATE_CREATED, calendar.getTime());
                    }
                    accountTOS.set(AccountTOS.DATE_ACCEPTED, calendar.getTime());
                    accountTOS.set(AccountTOS.PRINCIPAL_ID, principalInfo.getId(Principal.ID));
                    accountTOS.set(AccountTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);

                    Account account = new Account(accountInfo.getId(Account.ID));
                    account.set(Account.TOS_STATUS, Account.TOS_STATUS_ACCEPTED);
                    ctx.update(account);
                    // The account status is written before the account TOS row.
                    ctx.update(accountTOS);
                }
            } else {
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, cal.getTime());
                // Updating Date of acceptance as 1st Jan, 3000 for rejecting the TOS.
                cal.set(3000,0,1,0,0,0);
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_NOT_ACCEPTED);
                // The session is invalidated before the TOS and principal rows are written; the
                // updates below still run on this context.
                ctx.invalidateSession();
            }

            // Both rows are written on accept and on reject; only the account rows are limited to
            // the admin branch.
            ctx.update(principalTOS);
            ctx.update(principal);
        }
    }

    private static class FirstTimeUserURL extends ActionHandler {

        @Override
        public String getName() {
            return "first-time-user-url";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.getUser();
            Row redirectURL = Row.emptyRow();
            // The response carries only the URL field, wrapped under "url".
            redirectURL.set(Sco.URL, generateFirstTimeUrl(ctx));
            resp.add("url", redirectURL);
        }


        // Picks the landing page from the user's primary group memberships; meeting hosts
        // without any meeting get a first meeting created and are sent to it.
        private String generateFirstTimeUrl(Context ctx) throws Exception{
            ArrayList<String> membershipList;
            String returnUrl;
            HashMap<String, Id> scoShortcutsMap;
            membershipList = getPrimaryGroupMembershipsForFirstTimeUserLogin(ctx);
            scoShortcutsMap = ScoManager.getScoShortcutsMap(ctx);
            returnUrl = "/admin";

            // Meeting hosts take precedence over every other membership, however many groups the
            // user is in.
            if(membershipList.contains(Principal.TYPE_LIVE_ADMINS)){
                // Each shortcut is looked up in the map; a missing shortcut type gives a null
                // lookup and the call on it throws.
                returnUrl+="/meeting?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_MEETING).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_MEETING).getDatabaseId();
                if(!ScoDAL.hasUserCreatedMeetings(ctx,false)){
                    Principal principal = new Principal(ctx.getUser());
                    Row principalInfo = ctx.fetch(principal);
                    String name = principalInfo.getString(Principal.NAME);
                    // A null login becomes an empty string, so the meeting is created with an
                    // empty URL path instead of failing here.
                    String url_path = principalInfo.getString(Principal.LOGIN)!=null ? principalInfo.getString(Principal.LOGIN) : "";
                    if(!url_path.isEmpty() ){
                        // The split limit of 2 keeps only the part before the first "@", so a
                        // login without "@" is kept whole.
                        url_path = url_path.split("@", 2)[0];
                        url_path = url_path.replaceAll("^([^a-zA-Z]*)","");
                        url_path = url_path.replaceAll("[^\\da-zA-Z]","");
                    }
                    // The meeting is named after the principal's display name and filed under the
                    // user's my-meetings shortcut folder.
                    Map meetingSco = ScoManager.createUserMeetingInFolder(ctx,
                            name + "'s Meeting", url_path, scoShortcutsMap.get(Tree.TYPE_MY_MEETING),true);
                    // The new meeting opens directly in edit mode instead of the launcher,
                    // replacing the /admin/meeting URL built above.
                    returnUrl = meetingSco.get(Sco.URL)+"?launcher=false&editMode=true";
                }
            } else if (membershipList.size() == 1){
                if(membershipList.contains(Principal.TYPE_COURSE_ADMINS) || membershipList.contains(Principal.TYPE_NAMED_VC_ADMINS)){
                    returnUrl+="/course?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_COURSES).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_COURSES).getDatabaseId();
                } else if(membershipList.contains(Principal.TYPE_SEMINAR_ADMINS) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_25) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || membershipList.contains(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)){
                    returnUrl+="/seminar?sco-id="+scoShortcutsMap.get(Tree.TYPE_SEMINAR).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_SEMINAR).getDatabaseId()+"&user-webinar-selected=false";
                }
                else if(membershipList.contains(Principal.TYPE_EVENT_ADMINS)){
                    returnUrl+="/event/folder?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_EVENTS).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_EVENTS).getDatabaseId();
                }
                else if(membershipList.contains(Principal.TYPE_AUTHORS)){
                    returnUrl+="/content?sco-id="+scoShortcutsMap.get(Tree.TYPE_MY_CONTENT).getDatabaseId()+"&tab-id="+scoShortcutsMap.get(Tree.TYPE_MY_CONTENT).getDatabaseId();
                }
                else{
                    returnUrl+="/home";
                }
            } else {
                returnUrl+="/home";
            }
            return returnUrl;
        }
    }

    /**
     * Collects which of the tracked primary groups the current user belongs to. Callers use
     * contains() and size(), so the order of the checks has no effect on the result.
     */
    private static ArrayList<String> getPrimaryGroupMembershipsForFirstTimeUserLogin(Context ctx) {
        ArrayList<String> membershipList = new ArrayList<String>();
        if (ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS)) {
            membershipList.add(Principal.TYPE_LIVE_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_SEMINAR_ADMINS)) {
            membershipList.add(Principal.TYPE_SEMINAR_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_EVENT_ADMINS)) {
            membershipList.add(Principal.TYPE_EVENT_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS)) {
            membershipList.add(Principal.TYPE_COURSE_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_VC_ADMINS)) {
            membershipList.add(Principal.TYPE_NAMED_VC_ADMINS);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_100)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_100);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_500)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_500);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
            membershipList.add(Principal.TYPE_NAMED_WEBINAR_ADMINS_25);
        }
        if (ctx.isMemberOfGroup(Principal.TYPE_AUTHORS)) {
            membershipList.add(Principal.TYPE_AUTHORS);
        }
        return membershipList;
    }

	private static class RequestOptOutStatusChange extends ActionHandler
	{
		@Override
		public String getName() {
			return "request-opt-out-status-change";
		}
		@Override
		public int getUpdate() {
			return 0;
		}
		@Override
		public long getAccess() {
			return 5L;
		}
		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// Account ids come straight from the request, so every lookup in this action is
			// limited to the given account.
			Id accountId = req.getId(Account.ID);
			
			//Get the account info
			Row accountInfo = ctx.fetch(new Account(accountId));
			// A disabled account is reported as a missing account rather than as disabled, so
			// callers cannot tell the two cases apart.
			if(!accountInfo.isNull(Account.DISABLED))
				throw new StatusException.Invalid.NoSuchItem(Account.ID, 4);
			
			//Get the principal info
			String login = req.getString(Principal.LOGIN);
			Row principalInfo = PrincipalDAL.getPrincipalByLoginNoPass(ctx, login, accountId);

			Id principalId = principalInfo.getId(Principal.ID);

			boolean requestedOptOut = req.getBoolean("opt-out");
			
			//Generate a random token
			String optOutKey = SecureHashUtil.getRandomString(30);
			//Update principal with the token and send confirmation email
			PrincipalDAL.updateUserOptOutKey(ctx, principalId, optOutKey);
			
			// The key must be stored before the email goes out, because the confirming request
			// checks its key against the stored value.
			OptOutHelper.sendOptOutConfirmationEmail(ctx, req, accountInfo, principalInfo, optOutKey, requestedOptOut);
			
			//Return the account name and the login in the response - send the email address and
			//the user's choice of requested opt-out for display purposes in the html page
			Row responseInfo = Row.emptyRow();
			responseInfo.set("account-name", accountInfo.getString(Account.NAME));
			responseInfo.set(Principal.LOGIN, login);
			responseInfo.set("requested-opt-out", requestedOptOut);
			resp.add(getName(), responseInfo);
		}
	}

	private static class OptOutStatusChange extends ActionHandler
	{
		@Override
		public String getName() {
			return "opt-out-status-change";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = req.getId(Account.ID);

			//Get the account info
			Row accountInfo = ctx.fetch(new Account(accountId));
			if (!accountInfo.isNull(Account.DISABLED))
				throw new StatusException.Invalid.NoSuchItem(Account.ID, 4);

			//Get the principal info
			String login = req.getString(Principal.LOGIN);
			Row principalInfo = PrincipalDAL.getPrincipalByLoginNoPass(ctx, login, accountId);

			Id principalId = principalInfo.getId(Principal.ID);

			boolean requestedOptOut = req.getBoolean("opt-out");

			//First validate the optout key
			PrincipalDAL.validateOptOutKey(ctx, req.getString(User.OPT_OUT_KEY), principalId);
			
			//Update the acl-field
			AclField optOutStatusField = new AclField(principalId, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
			optOutStatusField.set(AclField.VALUE, requestedOptOut);
			ctx.update(optOutStatusField);
			
			//Return the account name, the new opt-out status and the account url in the response
			Row responseInfo = Row.emptyRow();
			responseInfo.set("account-name", accountInfo.getString(Account.NAME));
			responseInfo.set("opt-out-status", requestedOptOut);
			// The URL is the configured admin protocol followed directly by the account domain,
			// with no separator added here.
			responseInfo.set("account-url", ConfigProperty.adminProtocol + ctx.getAccountDomain(accountId));
			resp.add(getName(), responseInfo);
		}
	}

	/**
	 * To check if a principal is a member of a group of certain type or not
	 * Passing group type will make it up to the function to fetch appropiate ID
	 * 
	 */
	public static boolean isPrincipalMemberOfGroupType(Context ctx, Id principalId, Id accountId, String groupType) throws Exception {

		// Every exception, including a missing group of this type, gives false, so a lookup error
		// reads the same as not being a member.
		boolean result = true;
		try {
			Row group = PrincipalDAL.getGroupByType(ctx, groupType, accountId);
			result = PrincipalDAL.isMemberOf(ctx, principalId, group.getId(Principal.ID));
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Checks if the principal belongs to any of the named webinar admin groups,
	 * skipping the group given by excludeId. Any error is treated as not a member.
	 */

	public static boolean isPrincipalMemberOfWebinarGroups(Context ctx, Id principalId, Id accountId, Id excludeId) {

		boolean result = false;
		try {
			Rows groupParents = PrincipalDAL.getPrincipalGroups(ctx, principalId);

			Iterator j = groupParents.iterator();
			while (j.hasNext()) {
				Row parent = (Row) j.next();
				Id groupId = parent.getId(Principal.ID);

				// Groups are compared by database id, so the excluded group is skipped even when a
				// different Id object refers to it.
				if (excludeId != null && groupId.getDatabaseId() == excludeId.getDatabaseId()) {
					continue;
				}

				String parentType = parent.getString(Principal.TYPE);

				// Only the four named webinar admin sizes count; any other group type is passed
				// over.
				if (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
					result = true;
					// The first match ends the scan, and any exception part way through returns
					// whatever was found so far, which is false.
					return result;
				}

			}
		} catch (Exception e) {
			
		}
		return result;
	}

	/**
	 * Returns the row of the first named webinar admin group the principal belongs to,
	 * skipping the group given by excludeId, or null if there is none.
	 */
	public static Row getWebinarGroupNameByPrincipal(Context ctx, Id principalId, Id accountId, Id excludeId) {

		Row result = null;
		try {
			Rows groupParents = PrincipalDAL.getPrincipalGroups(ctx, principalId);

			Iterator j = groupParents.iterator();
			while (j.hasNext()) {
				Row parent = (Row) j.next();
				Id groupId = parent.getId(Principal.ID);

				if (excludeId != null && groupId.getDatabaseId() == excludeId.getDatabaseId()) {
					continue;
				}

				String parentType = parent.getString(Principal.TYPE);

				if (parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_100) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_500) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_1000) || parentType.equals(Principal.TYPE_NAMED_WEBINAR_ADMINS_25)) {
					parent.getString(Principal.NAME);
					// The first matching group row is returned whole, so callers read the name and
					// other columns from it themselves.
					result = parent;
				
					return result;
				}

			}
		} catch (Exception e) {
			
		}
		return result;
	}


	/***
	 * Checks if principal is a member of a meeting host group.
	 */
	public static boolean isPrincipalMemberOfMeetingHostGroup(Context ctx, Id aclId,  Id principalId) {
		return PrincipalDAL.isPrincipalMemberOfMeetingHostGroup(ctx, aclId, principalId);
	}

	/***
	 * Returns the support contact email and admin name, or null if there is none.
	 */
	public static Map<String, String> supportContactDetails(Context ctx, Id accountId) throws Exception {
		
		// The map stays null unless a matching principal is found, so callers must handle null
		// both when the contact field is missing and when no principal matches the stored email.
		Map<String, String> supportContactDetails = null;
		Id supportContactPrincipalId = null;
		
		Id adminGroupId = null;
		Id limitedAdminGroupId = null;
		Row supportContactEmailIdRow = null;
		Iterator it = null;
		String supportContactEmail = null;
		String supportContactAdminName = null;
		try {
			//Single row if the entry exists in the acl-field table 
			//Else the fetch should throw a NoData exception
			supportContactEmailIdRow = ctx.fetch(new AclField(accountId, FieldName.AF_AD_ACCOUNT_CONTACT));
			supportContactEmail = supportContactEmailIdRow.getString(AclField.VALUE);
			//Call supportContacts
			it = supportContacts(ctx, accountId, adminGroupId, limitedAdminGroupId, supportContactEmail).iterator();
			// Only the first returned principal is used, so if several match, the rest are
			// ignored.
			if(it.hasNext()) {
				Row principalIdRow = (Row) it.next();
				supportContactPrincipalId = principalIdRow.getId(Principal.ID);
			}
			
			//Get the first name of the admin attached to support-contact-principal-id
			if(supportContactPrincipalId != null) {
				// A missing first name throws NoData, which is caught below and also results in
				// null, even though the contact email was found.
				supportContactAdminName = ctx.fetch(new AclField(supportContactPrincipalId, FieldName.AF_FIRST_NAME)).getString(AclField.VALUE);
				
				supportContactDetails = new HashMap<String, String>();
				supportContactDetails.put("support-contact-email", supportContactEmail);
				supportContactDetails.put("support-contact-admin-name", supportContactAdminName);
			}
			
		} catch (StatusException.NoData e1) {
			//Suppress the exception for the fetch of row when there is no record in acl-field table for support-contact-email
			logger.info("No record exists for the support-contact-email ");
		}
		
		return supportContactDetails;
	}
}
