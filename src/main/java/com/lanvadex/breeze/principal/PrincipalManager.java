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
				ctx.checkPermissions(8L, account);
			}else
			{
				ctx.checkPermissions(134217728L, account);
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
			ctx.checkPermissions(2L, principal);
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
			ctx.checkPermissions(1073741824L, id);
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
}
