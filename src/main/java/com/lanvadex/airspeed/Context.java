/*
 * Carries one request's or one batch job's state and resolves it lazily. The first getter that
 * needs session data calls populate(), which turns the cookie or ticket into a session row and
 * fills in the user, account, zone, language and time zone. It may also extend the session's
 * expiry, or create a new session. The context also owns pooled database connections:
 * getConnection() lends one connection per pool and sends non-primary reads to the report,
 * bulk-report or warehouse pool when that mode is set. Once beginTrans() has run, the next use of
 * the main connection opens a transaction. Callers pair beginTrans with commitTrans or failTrans,
 * and call close() to give the connections back.
 */
package com.lanvadex.airspeed;

import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.DBStatsCollector;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.UserSessionMobileClient;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.io.FileReader;
import java.net.InetAddress;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Extends ActionResponse.Response so that parse() can write the context as one XML element through
 * a SAX DocumentHandler.
 */
public class Context extends ActionResponse.Response {
	private static final Logger logger = LogManager.getLogger(Context.class);
	/**
	 * Always true, and each constructor copies it into m_useTs, so statements use timestamps
	 * unless useSimpleDates() is called.
	 */
	private static final boolean MULTILANGUAGE = true;
	public static final String CONNECT_MOBILE_USER_AGENT_PREFIX = "ConnectMobile (";
	/**
	 * This is the number of semicolon-separated fields that trackMobileSession requires once the
	 * prefix and the last character are stripped. It is not a string length.
	 */
	public static final long CONNECT_MOBILE_USER_AGENT_LENGTH = 7;
	/**
	 * isConnectAppUser matches this with contains, not startsWith, so the marker may appear
	 * anywhere in the user agent.
	 */
	public static final String CONNECT_APP_USER_AGENT_PREFIX = "ConnectApp ";

	/**
	 * Each constant is a single bit, and several can be OR-ed into the long mask passed to
	 * checkPermissions. Values from READ_ANNOTATIONS up need the L suffix: an unsuffixed int
	 * literal 0x80000000 would be negative and sign-extend when widened.
	 */
	public static class Perm {
		public static final long SEE_IN_LIST = 0x0002;
		public static final long VIEW = 0x0004;
		public static final long MODIFY = 0x0008;
		public static final long SET_PERMISSIONS = 0x0040;
		public static final long DELETE = 0x0080;
		public static final long VIEW_REPORT = 0x0400;
		public static final long MODIFY_MY_INFO = 0x10000;
		public static final long AUTHOR = 0x80000;
		public static final long OVERRIDE_DENY = 0x200000;
		public static final long HOST = 0x400000;
		public static final long HOSTED_ADMIN = 0x4000;
		public static final long HOSTED_VIEW = 0x800000;
		public static final long REGISTER = 0x1000000;
		public static final long PRESENTER = 0x2000000;
		public static final long LEARNER = 0x4000000;
		public static final long VIEW_PRINCIPAL = 0x8000000;
		public static final long SYSTEM = 0x40000000;
		public static final long READ_ANNOTATIONS = 0x80000000L;
		public static final long WRITE_ANNOTATIONS = 0x100000000L;
		public static final long MANAGE_ANNOTATIONS = 0x200000000L;
		public static final long PROMOTE_TO_ADMIN = 0x400000000L;
		public static final long NO_KNOCKING_REQUIRED = 0x800000000L;
		public static final long VIEW_USER_DATA = 0x1000000000L;
		public static final long ADD_USERS_GROUPS_WEBUI = 0x2000000000L;
		public static final long ADD_USERS_GROUPS_CSV = 0x4000000000L;
		public static final long SET_CONTENT_MEETING_PERMISSIONS = 0x8000000000L;
		public static final long USER_PROFILE_FIELDS = 0x10000000000L;
		public static final long CHANGE_LOGIN_PW_POLICY = 0x20000000000L;
		public static final long DELETE_USERS_GROUPS = 0x40000000000L;
		public static final long MODIFY_CURRENT_USERS_GROUPS = 0x80000000000L;
		public static final long CUSTOMIZATION = 0x100000000000L;
		public static final long COMPLIANCE = 0x200000000000L;
		public static final long CHARGEBACKS = 0x400000000000L;
		public static final long VIEW_SYSTEM_USAGE_REPORTS = 0x800000000000L;
		public static final long QUOTA_THRESHOLD_NOTIFICATIONS = 0x1000000000000L;
		public static final long PENDING = 0x2000000000000L;
		public static final long VIEW_HOSTED_PRINCIPALS = 0x4000000000000L;
		public static final long MODIFY_HOSTED_PRINCIPALS = 0x8000000000000L;
		public static final long VIEW_ACCOUNT_TEMPLATE = 0x10000000000000L;
		public static final long MODIFY_ACCOUNT_TEMPLATE = 0x20000000000000L;
		public static final long HOSTED_SUPER_ADMIN = 0x40000000000000L;
		public static final long FMS_ACCOUNTS = 0x80000000000000L;
		public static final long EVENT_SUPER_ADMIN = 0x100000000000000L;
		public static final long MANAGE_CQ_TEMPLATES = 0x200000000000000L;
		public static final long TAG_ACL = 0x400000000000000L;
		public static final long VIEW_ANALYTIC_REPORT = 0x800000000000000L;
	}

	// List of databases
	private static final DB m_interactiveDB = new DB(ConfigProperty.dbUrl, "main");
	/**
	 * The system pool becomes m_db only in the batch constructor; the request constructors use the
	 * interactive pool.
	 */
	private static final DB m_systemDB = new DB(ConfigProperty.dbUrl, "system");
	/**
	 * The report, bulk-report and warehouse pools are reached only through getConnection(false)
	 * while the matching mode flag is set.
	 */
	private static final DB m_reportDB = new DB(ConfigProperty.dbReportUrl, "report");
	private static final DB m_bulkReportDB = new DB(ConfigProperty.dbBulkReportUrl, "bulkReport");
	private static final DB m_warehouseDB = new DB(ConfigProperty.dbWarehouseUrl, "warehouse");

	// Special context handling for batch processes
	public static final Id BATCH_SESSION = new Id() { public long getDatabaseId() { return 0; } };
	/**
	 * BATCH_SESSION is compared by reference (==), so only this exact instance gets unrestricted
	 * access in checkPermissions. BATCH_ACCOUNT is the account id that batch contexts report.
	 */
	private static final Id BATCH_ACCOUNT = new Id() { public long getDatabaseId() { return 7; } };

	// Transaction state
	protected boolean m_inTransaction = false;
	/**
	 * This flag is set only when getConnection() actually calls begin() on the main connection. If
	 * a transaction never touched the database, commit and rollback are skipped.
	 */
	private boolean m_startedTrans = false;

	// Required fields (by principal or default)
	private boolean m_populated;
	/**
	 * m_populated makes populate() run its session lookup only once. The batch constructor sets it
	 * true up front, and invalidateContext() clears it so the lookup runs again.
	 */
	private Id m_sessionId;
	private Id m_userId;
	private String m_principalType;
	private long m_accountType = 0;
	private long m_zone;
	private Id m_accountId;
	private String m_accountDomain = null;
	private String m_userLogin;
	private String m_userName;
	private String m_proxy = null;
	/**
	 * The fallback timeout in seconds. Account and user timeouts are stored in minutes and
	 * multiplied by 60 before they are compared with this value.
	 */
	private int m_sessionTimeout = ConfigProperty.sessionTimeout;
	/**
	 * The collector is built with the configured update limit. beginTrans copies
	 * m_allowUnlimitedUpdates into it.
	 */
	private DBStatsCollector m_dbStatsCollector = new DBStatsCollector(ConfigProperty.dbTransMaxUpdates);
	private LocalizationPrefs m_prefs = new LocalizationPrefs();

	// Provided request fields
	private String m_cookie;
	private String m_ipAddress;
	private String m_host;
	private String m_proto;
	private String m_method;
	private String m_domainOverride;
	private String m_userAgent;
	private boolean m_isMobile;
	private boolean m_isConnectApp;
	private int m_port;
	private ExternalAuthenticationInfo m_extAuthInfo = null;
	private String m_filterToCookie;
	private String m_filterFromCookie;
	private String m_passcodeCookie;
	

	// Global language preferences
	private String m_langDefault = ConfigProperty.lang;
	/**
	 * When set, this language beats the session row's lang in populate(). m_langDefault applies
	 * only when neither is present.
	 */
	private String m_langOverride;

	private String m_callerInfo;

	// Provided ticket
	private String m_ticket;


	// Action handling
	private Map<String, Boolean> m_permissionMap;
	/**
	 * These two maps are created together with m_permissionMap and handed to
	 * CoreDAL.checkPermissions for its own caching. clearPermissionCache nulls all three.
	 */
	private Map<String, Rows> m_sessionPermMap;
	private Map<String, Rows> m_grantedPermMap;
	/**
	 * Created on the first queue() call. runQueuedActions() drains it in FIFO order.
	 */
	private LinkedList<ActionHandler> m_actionQueue;
	// Flag to use or ignore the authentication mode of provider
	private boolean m_sessionFromTicketAllowed = true;
	// Flag to indicate the existence of a ticket
	private boolean m_hasTicket = false;
	// Flag to indicate if the session is reconnecting
	private boolean m_reconnecting = false;


	private boolean m_autocleanup = false;
	/**
	 * Copied into the stats collector only at beginTrans, so changing it during a transaction has
	 * no effect until the next one.
	 */
	private boolean m_allowUnlimitedUpdates = false;

	// Track the database being used now
	private final DB m_db;

	// Use timestamps rather than simple dates in statements
	private boolean m_useTs;

	// Connection management
	private DBConnection m_connection = null;
	/**
	 * Each secondary connection is borrowed on first non-primary use in its mode and kept until
	 * close().
	 */
	private DBConnection m_reportcon = null;
	private DBConnection m_bulkreportcon = null;
	private DBConnection m_warehousecon = null;
	/**
	 * Reapplied to the main connection on every getConnection call, and on the cached connection
	 * by setAllowAutoCommit.
	 */
	private boolean m_allowAutoCommit = true;
	private boolean m_useReportDB = false;
	private boolean m_useBulkReportDB = false;
	private boolean m_useWarehouseDB = false;
	private Object m_contextGroup = null;

	// Set and remove cookie for login
	private String m_loginCookie;
	private boolean m_replaceCookie = false;
	private boolean m_isDeleteAccount = false;
	private boolean m_isDomainNameRequired = false;

	/**
	 * When non-null, this replaces the session account only in getReqAccount; getAccount still
	 * returns the session account.
	 */
	private Id m_reqAccountId = null;
	//Request CSRF token
	private String m_csrfToken;

	//Flag to indicate if login is required or not
	private boolean m_isLoginRequired = true;


	public Context(String url, String cookie, String host, String ip, String proto, String method,
				   String domainOverride, String lang, boolean langOverride, Object contextGroup, String proxy, int port) {
		m_db = m_interactiveDB;
		m_callerInfo = url;
		m_cookie = cookie;
		m_ipAddress = ip;
		m_host = host;
		m_proto = proto;
		m_method = method;
		m_contextGroup = contextGroup;
		m_domainOverride = (domainOverride != null) && (domainOverride.indexOf("://") != -1)
			? domainOverride.substring(domainOverride.indexOf("://") + 3)
			: domainOverride;

		m_proxy = proxy;
		m_port = port;

		if (langOverride) {
			m_langOverride = lang;
		} else if (lang != null) {
			m_langDefault = lang;
		}
		m_useTs = MULTILANGUAGE;
	}

	/**
	 * Delegates with port 0, which never equals a configured console port.
	 */
	public Context(String url, String cookie, String ticket, String host, String proto, String method,
				   Object contextGroup, String proxy, boolean sessionFromTicketAllowed, boolean reconnecting) {
		this(url, cookie, ticket, host, proto, method, contextGroup, 0, proxy, sessionFromTicketAllowed, reconnecting);
	}

	/** Context when there is a cookie and/or ticket */
	public Context(String url, String cookie, String ticket, String host, String proto, String method,
				   Object contextGroup, int port, String proxy, boolean sessionFromTicketAllowed, boolean reconnecting) {
		m_db = m_interactiveDB;
		m_callerInfo = url;
		m_host = host;
		m_proto = proto;
		m_method = method;
		m_useTs = MULTILANGUAGE;

		m_cookie = cookie;
		m_ticket = ticket;
		m_contextGroup = contextGroup;
		m_port = port;

		m_proxy = proxy;

		m_sessionFromTicketAllowed = sessionFromTicketAllowed;
		m_reconnecting = reconnecting;

		// Populates eagerly only when a ticket arrives without a cookie, so checkUserTicket can
		// swap the ticket for its session cookie right away. A failure is logged and swallowed.
		// Because populate() has already set m_populated, later getters do not retry and see the
		// fields still empty.
		if (null != m_ticket && null == cookie) {
			try {
				populate();
			}
			catch (Exception e) {
				logger.info("Can't populate context!", e);
			}
		}
	}

	/**
	 * The batch constructor. It uses the system pool and BATCH_SESSION and is marked populated, so
	 * no session lookup ever runs. Here m_proto holds a full localhost URL on the console port
	 * rather than just a scheme.
	 */
	public Context(String caller) {
		m_db = m_systemDB;
		m_callerInfo = caller;
		m_sessionId = BATCH_SESSION;
		m_populated = true;
		m_useTs = MULTILANGUAGE;
		m_accountId = BATCH_ACCOUNT;
		m_proto = "http://localhost:" + ConfigProperty.consolePort;
		m_prefs = new LocalizationPrefs(ConfigProperty.lang, TimeZone.getDefault());
		m_port = 0; // no-port
	}

	/**
	 * The port is kept so that isConsolePort() can recognise console-port batch callers.
	 */
	public Context(String caller, String method, int port) {
		this(caller);
		m_method = method;
		m_port = port;
	}

	/**
	 * For subclasses that supply a cookie and a timeout in seconds; the caller URL, host and IP
	 * stay null.
	 */
	protected Context(String sessionCookie, int sessionTimeout) {
		m_db = m_interactiveDB;
		m_cookie = sessionCookie;
		m_sessionTimeout = sessionTimeout;
		m_useTs = MULTILANGUAGE;
	}

	/**
	 * populate() runs before m_inTransaction is set, so any session lookup or creation on the main
	 * connection happens outside the transaction. A second beginTrans without a commit or fail
	 * throws.
	 */
	public void beginTrans() throws Exception {
		if (m_inTransaction) {
			throw new Exception("beginTrans: previous transaction not closed");
		}
		populate();
		m_inTransaction = true;
		m_dbStatsCollector.beginTransaction();
		m_dbStatsCollector.setAllowUnlimitedUpdates(m_allowUnlimitedUpdates);
	}

	/**
	 * Commits only if some statement opened a database transaction. The flags and the stats
	 * collector are reset either way.
	 */
	public void commitTrans() throws Exception {
		if (!m_inTransaction) {
			throw new Exception("commitTrans: not in a transaction");
		}
		if (m_startedTrans) {
			getConnection(true).commit();
		}
		m_inTransaction = false;
		m_startedTrans = false;
		if (ConfigProperty.dbLogTransUpdateCount) {
			logger.info("####Context Transaction Row Insert/Update Count = " + m_dbStatsCollector.getRowUpdateCount());
		}
		m_dbStatsCollector.endTransaction();
	}

	/**
	 * Unlike commitTrans, this only warns when no transaction is open, so close() and error paths
	 * can call it without checking. Rollback happens only if a transaction was actually begun.
	 */
	public void failTrans() throws Exception {
		if (!m_inTransaction) {
			logger.warn("Transaction has already been closed");
		}
		if (m_startedTrans) {
			getConnection(true).rollback();
			logger.warn("Transaction rollback");
		}
		m_inTransaction = false;
		m_startedTrans = false;
		m_dbStatsCollector.endTransaction();
	}

	/**
	 * Each connection goes back to the pool it came from. An open transaction on the main
	 * connection is rolled back first, and its auto-commit is set back to false before the
	 * connection is returned.
	 */
	public void close() throws Exception {
		if (m_connection != null) {
			if (m_inTransaction) {
				failTrans();
			}

			m_connection.setAllowAutoCommit(false);	// Clear setting
			m_db.returnConnection(m_connection);
			m_connection = null;
		}
		if (m_reportcon != null) {
			m_reportDB.returnConnection(m_reportcon);
			m_reportcon = null;
		}
		if (m_bulkreportcon != null) {
			m_bulkReportDB.returnConnection(m_bulkreportcon);
			m_bulkreportcon = null;
		}
		if (m_warehousecon != null) {
			m_warehouseDB.returnConnection(m_warehousecon);
			m_warehousecon = null;
		}
	}

	/**
	 * The size is checked on every pass, so actions queued by a running action also run. If an
	 * action throws, the ones after it stay in the queue.
	 */
	public void runQueuedActions() throws Exception {
		if (null != m_actionQueue) {
			while (m_actionQueue.size() > 0) {
				ActionHandler action = m_actionQueue.removeFirst();

				action.run(this);
			}
		}
	}

	/**
	 * Both connection arguments are the same main connection, so the script runs inside the
	 * current transaction if there is one.
	 */
	public void runScript(String file, Row map) throws Exception {
		DB.getUtilityQueries().runScript(getConnection(true), getConnection(true), new LineNumberReader(new FileReader(file)), map);
	}

	/**
	 * The file flag decides whether sql is a path to read or the script text itself.
	 */
	public void runScript(String sql, Row map, boolean file) throws Exception {
		if (file) {
			runScript(sql, map);
		} else {
			DB.getUtilityQueries().runScript(getConnection(true), getConnection(true), new LineNumberReader(new StringReader(sql)), map);
		}
	}

	protected void queue(ActionHandler action) {
		if (null == m_actionQueue) {
			m_actionQueue = new LinkedList<ActionHandler>();
		}
		m_actionQueue.addLast(action);
	}

	public Date getDate() throws Exception {
		// Reads the currentTimestamp field of the main connection, so the time comes from that
		// connection and not from the JVM clock.
		return getConnection(true).currentTimestamp;
	}
	
	public Id getNextId() throws Exception {
		return CoreDAL.getNextId();
	}

	/**
	 * Throws NoLogin when populate() found no session, or when neither the caller path, account-id
	 * nor tree-account-id gave an account.
	 */
	public Id getAccount() throws Exception {
		populate();
		if (null == m_accountId) {
			throw new StatusException.NoAccess.NoLogin();
		}
		return m_accountId;
	}

	protected void setAccount(Id account) throws Exception {
		m_accountId = account;
	}
	
	/**
	 * Returns the account set by setReqAccount if there is one; otherwise it behaves like
	 * getAccount, including its NoLogin error.
	 */
	public Id getReqAccount() throws Exception {
		if (m_reqAccountId != null) {
			return m_reqAccountId;
		} else {
			return getAccount();
		}
	}
	
	public void setReqAccount(Id account) throws Exception {
		m_reqAccountId = account;
	}
	
	public String getProto() {
		return m_proto;
	}

	public String getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public void checkLocalRequest() throws Exception {
		boolean isLocal = (m_ipAddress != null) && InetAddress.getByName(m_ipAddress).isLoopbackAddress();

		if (!isLocal) {
			throw new StatusException.NoAccess.Denied();
		}
	}

	/**
	 * Only InvalidDomain is swallowed when throwException is false. Any other exception from
	 * populate still propagates.
	 */
	public boolean isLoggedIn(boolean throwException) throws Exception {
		boolean result = false;
		try {
			result = isLoggedIn();
		} catch(StatusException.NoAccess.InvalidDomain ex) {
			if(throwException) {
				throw ex;
			}
		}
		return result;
	}

	/**
	 * Being logged in means the session row had a user-id. With domain-restricted sessions on a
	 * non-enterprise install, the host loses its port ("acct.example.com:8443" becomes
	 * "acct.example.com"). The host must then be the console port, hostName or adminHost, or equal
	 * the account's domain. A mismatch throws InvalidDomain instead of returning false.
	 */
	public boolean isLoggedIn() throws Exception {
		populate();

		boolean loggedIn = ((null != m_userId));

		if (loggedIn && ConfigProperty.isDomainRestrictedLoginSessions && !AccountManager.isEnterprise()) {
			String host = getHost();

			if (m_host != null && m_host.indexOf(":") >= 0) {
				host = m_host.substring(0, m_host.indexOf(":"));
			}

			Boolean isLocalDomain = isConsolePort()? true: (host.equalsIgnoreCase(ConfigProperty.hostName) || host.equalsIgnoreCase(ConfigProperty.adminHost));
			boolean isAccountDomain = host.equalsIgnoreCase(m_accountDomain);
			loggedIn = isAccountDomain || isLocalDomain;
			if (!loggedIn) {
				String messagePattern = "InvalidDomain error while accessing host=%s admin-host=%s host-name=%s account-domain=%s";
				String message = String.format(messagePattern, host, ConfigProperty.adminHost, ConfigProperty.hostName, m_accountDomain);
				logger.warn(message);
				throw new StatusException.NoAccess.InvalidDomain();
			}
		}

		return loggedIn;
	}

	/**
	 * Returns true when the session has no sco-account-id or it equals the given account. A
	 * missing session row (NoData) also gives true. Any other failure, including a null accountId,
	 * is logged and gives false.
	 */
	public boolean checkCrossDomainSession(Id accountId) {
		boolean result = true;
		try {
			Row sessionRow = CoreDAL.getSessionByCookie(this, getCookie());
			Long scoTranscriptAccountIdValue = sessionRow.getLongObject("sco-account-id");
			Long accountIdValue = accountId.getDatabaseId();
			result = (scoTranscriptAccountIdValue == null || accountIdValue.equals(scoTranscriptAccountIdValue));
		} catch (StatusException.NoData exNoData) {
			result = true;
		} catch (Exception ex) {
			logger.warn("Attempt for cross domain session access", ex);
			result = false;
		}
		return result;
	}

	public boolean isCacheable() {
		// Any method other than GET, including a null method, counts as cacheable.
		return !"GET".equals(m_method);
	}

	/**
	 * Goes through isLoggedIn, so the domain check applies and may throw InvalidDomain before
	 * NoLogin.
	 */
	public Id getUser() throws Exception {
		if (isLoggedIn()) {
			return m_userId;
		} else {
			throw new StatusException.NoAccess.NoLogin();
		}
	}

	public String getUserLogin() {
		return m_userLogin;
	}

	public String getProxy() {
		return m_proxy;
	}

	public String getUserType() throws Exception {
		populate();
		return m_principalType;
	}

	public long getAccountType() throws Exception {
		populate();
		return m_accountType;
	}

	public String getAccountDomain() throws Exception {
		populate();
		return m_accountDomain;
	}

	public String getAccountDomain(Id accountID) throws Exception {
		return CoreDAL.getAccountDomain(this, accountID);
	}

	public String getAccountName(Id accountID) throws Exception {
		return CoreDAL.getAccountName(this, accountID);
	}

	public Id getSession() throws Exception {
		populate();
		return m_sessionId;
	}

	/**
	 * Triggers populate, so before the first lookup this returns whatever the default preferences
	 * hold.
	 */
	public String getLanguage() throws Exception {
		populate();
		if (m_prefs.getLanguage() == null) {
			return null;
		} else {
			return m_prefs.getLanguage();
		}
	}

	public Id getTimeZoneId() throws Exception {
		populate();
		return m_prefs.getTimezoneId();
	}

	public long getZone() throws Exception {
		populate();
		return m_zone;
	}

	public String getCookie() {
		return m_cookie;
	}

	/**
	 * Does not call populate, so it uses m_accountId as currently set. An account value of 30
	 * minutes gives 1800 seconds. A value of 0, a null account, an out-of-range value or any
	 * exception falls back to m_sessionTimeout.
	 */
	public int getSessionTimeout() {
		int sessionTimeout;

		try {
			sessionTimeout = getAccountWebSession(m_accountId) * 60;
			if (sessionTimeout == 0) {
				sessionTimeout = m_sessionTimeout;
			}
		} catch (Exception e) {
			sessionTimeout = m_sessionTimeout;
		}

		return sessionTimeout;

	}
	
	public boolean isIDPAuthenticated() {
		try {
			return CoreDAL.isIDPAuthenticated(this, this.m_userId);
		}catch(Exception ex) {
			return false;
		}
	}

	public String getPasscodeCookie() {
		return m_passcodeCookie;
	}
	public void setPasscodeCookie(String passcodeCookie) {
		m_passcodeCookie = passcodeCookie;
	}
	public String getFilterFromCookie() {
		return m_filterFromCookie;
	}
	
	public void setFilterFromCookie(String fromCookie) {
		m_filterFromCookie = fromCookie;
	}

	public String getFilterToCookie() {
		return m_filterToCookie;
	}
	
	public void setFilterToCookie(String toCookie) {
		m_filterToCookie = toCookie;
	}

	/**
	 * reconnectPeriod is non-zero only for reconnecting contexts. With allowSessionFromTicket on,
	 * any real ticket is exchanged for its session cookie; the literal "no-ticket" is still looked
	 * up, but only when no cookie was sent. With it off, a ticket is used alone only when there is
	 * no cookie. When a cookie exists, a real ticket must match it through the strict lookup. The
	 * outcome is stored for hasUserTicket().
	 */
	public void checkUserTicket() throws Exception {
		int reconnectPeriod = m_reconnecting ? ConfigProperty.ticketReconnectTime : 0;
		boolean hasTicket   = ((m_ticket != null) && (m_ticket.length() > 0));

		if (hasTicket) {

			if (ConfigProperty.allowSessionFromTicket) {

				if ("no-ticket".equalsIgnoreCase(m_ticket)) {
					hasTicket = (m_cookie == null);
				}

				if (hasTicket) {
					Row ticket = CoreDAL.getSessionByTicket(this, m_ticket, reconnectPeriod);
					m_cookie = ticket.getString("session-cookie");
				}

			} else {
				hasTicket = (m_cookie == null);

				if (hasTicket) {
					Row ticket = CoreDAL.getSessionByTicket(this, m_ticket, reconnectPeriod);
					m_cookie = ticket.getString("session-cookie");

				} else if (!"no-ticket".equalsIgnoreCase(m_ticket)) {
					Row ticket = CoreDAL.getStrictSessionByTicket(this, m_ticket, m_cookie, reconnectPeriod);
					m_cookie = ticket.getString("session-cookie");
					hasTicket = true;
				}
			}
		}

		m_hasTicket = hasTicket;
	}

	public boolean hasUserTicket() {
		return m_hasTicket;
	}

	protected void setTicket(String ticket) {
		m_ticket = ticket;
	}

	public String getLoginCookie() {
		return m_loginCookie;
	}
	
	public void setLoginCookie(String loginCookie) {
		m_loginCookie = loginCookie;
	}

	public String getCallerName() {
		return m_callerInfo;
	}

	public boolean getIsAutoCleanup() {
		return m_autocleanup;
	}

	public void setIsAutoCleanup(boolean autocleanup) {
		m_autocleanup = autocleanup;
	}

	public boolean getAllowUnlimitedUpdates() {
		return m_allowUnlimitedUpdates;
	}

	public void setAllowUnlimitedUpdates(boolean allowUnlimitedUpdates) {
		m_allowUnlimitedUpdates = allowUnlimitedUpdates;
	}

	// Post Login
	public void updateSessionExpirationDate(int sessionTimeout) throws Exception {
		try {
			if ((sessionTimeout >= ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES * 60)
					&& (sessionTimeout <= ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES * 60)) {
				CoreDAL.extendSessionExpirationDate(this, getConnection(true), m_sessionId, sessionTimeout);
			} else {
				logger.info(
						"Context.updateSessionExpirationDate(), invalid range, cannot update the session exipiration date to: "
								+ sessionTimeout + " secs");
			}
		}
		catch (StatusException.NoData e) {
			logger.info("Context.updateSessionExpirationDate(), cannot update the session exipiration date to: "
					+ sessionTimeout + " secs");
			throw e;
		}
	}

	// Looks up the session for the cookie (or ticket), creating a new one if none is found
	private Row getUserSession() throws Exception {
		Row session = null;

		// Must run first: it can replace m_cookie with the session cookie that the ticket points
		// to, and it sets m_hasTicket, which the lookup and the expiry logic both read.
		checkUserTicket();

		try {
			// The lookup is keyed by cookie plus the domain override when given, otherwise the
			// request host.
			session = CoreDAL.getUserSession(this, getConnection(true), m_cookie, (null != m_domainOverride) ? m_domainOverride : m_host, this.hasUserTicket());

			// An is-mobile value of 2 marks an app session. It is set before the timeout logic
			// because isConnectAppUser reads m_isConnectApp.
			m_isConnectApp = (session.isNull("is-mobile") ? false : session.getLong("is-mobile") == 2);

			if (ConfigProperty.enableSessionHijackValidation && m_ipAddress != null) {
				String expectedIp = session.getString("ip-address");

				if (expectedIp.contains(":")) {
					expectedIp = expectedIp.substring(0, expectedIp.indexOf(":"));
				}
				String currentIp = m_ipAddress;
				if (currentIp.contains(":")) {
					currentIp = currentIp.substring(0, currentIp.indexOf(":"));
				}

				if (!expectedIp.equals(currentIp)) {
					logger.warn("Request came from ip: " + currentIp + ", but was expected from: " + expectedIp);
					throw new StatusException.NoData();
				} else {
					logger.debug("Checking ip finished successfully.");
				}
			}

			// calculate time left on session.
			//
			long timeLeft = 0;
			try {
				// If time-left is missing or not numeric, timeLeft stays 0. That is below any
				// timeout minus its window, so the extension branches below will extend.
				timeLeft = Long.parseLong(session.getString("time-left"));
			} catch (Exception e) {}

            // Update the session expiration time if not authenticating with ticket or stateful cookie.
            if (!(hasUserTicket() || isStatefulCookie())) {
            	// A per-user timeout in minutes takes priority and always extends the expiry; the
            	// window check applies only to the account and global timeouts.
            	int userSessionTimeout = getUserWebSession(session);
            	if (userSessionTimeout > 0) {
            		userSessionTimeout = userSessionTimeout * 60;
            		CoreDAL.extendSessionExpirationDate(this, getConnection(true), session.getId("session-id"), userSessionTimeout);
            	} else {
            		int accSessionTimeout = getAccountWebSession(session.getId("account-id"));
            		if (accSessionTimeout != 0) {
            			accSessionTimeout = accSessionTimeout * 60;

            			// With a 3600-second timeout the window is 180. A timeLeft of 3500 leaves
            			// the session alone, 3400 extends it, and 3700 extends it because it is
            			// above the timeout. A timeout under 20 seconds gives a window of 0, which
            			// extends on every request.
            			int window = accSessionTimeout / 20;
            			if (window == 0 || timeLeft < (accSessionTimeout - window) || timeLeft > accSessionTimeout) {
            				// extend once more than 1/20 of the timeout has passed, or if the time left exceeds the timeout
            				CoreDAL.extendSessionExpirationDate(this, getConnection(true), session.getId("session-id"), accSessionTimeout);
            			}
            		} else {
            			// Global fallback in seconds; app sessions use their own configured
            			// timeout instead.
            			int sessionTimeout = m_sessionTimeout;

            			if (isConnectAppUser(m_userAgent))
            				sessionTimeout = ConfigProperty.connectAppSessionTimeout;


            			// Same window rule as the account branch, applied to the global or app
            			// timeout.
            			int window = sessionTimeout / 20;
            			if (window == 0 || timeLeft < (sessionTimeout - window) || timeLeft > sessionTimeout) {
            				// extend once more than 1/20 of the timeout has passed, or if the time left exceeds the timeout
            				CoreDAL.extendSessionExpirationDate(this, getConnection(true), session.getId("session-id"), sessionTimeout);
            			}
            		}
            	}
            }

		} catch (StatusException.NoData e) {
			// Reached when no session matched, the IP check failed or the lookup raised NoData.
			// The timeout is chosen in this order: stateful cookie first, then app user, then the
			// default.
			int sessionTimeout = m_sessionTimeout;

			if (isStatefulCookie())
				sessionTimeout = ConfigProperty.webDAVSessionTimeout;
			else if (isConnectAppUser(m_userAgent))
				sessionTimeout = ConfigProperty.connectAppSessionTimeout;

			boolean isMobile = detectMobileUser(m_userAgent);

			// device type: 1 = Connect mobile, 2 = Connect app, 0 = desktop
			int deviceType = detectMobileUser(m_userAgent) ? 1 : (isConnectAppUser(m_userAgent) ? 2 : 0);
			session = CoreDAL.createUserSession(this, getConnection(true), m_cookie, m_ipAddress, (null != m_domainOverride) ? m_domainOverride : m_host, sessionTimeout, deviceType);

			// record the mobile client details
			if (isMobile) {
				// Mobile details are stored against the new session's id. For desktop agents,
				// m_userAgent is only trimmed and nothing is written here.
				trackMobileSession(session.getId(Session.ID));
			} else if (ConfigProperty.trackDesktopClientUserAgent && m_userAgent != null) {
				// trim off everything after "; ua-"
				int subIndex = m_userAgent.indexOf("; ua-");
				// For example, "Mozilla/5.0 (X11); ua-extra" becomes "Mozilla/5.0 (X11)". The
				// trimmed value is what getUserAgent and parse() report afterwards.
				if (subIndex >= 0)
					m_userAgent = m_userAgent.substring(0, subIndex);
			}

		}

		return session;
	}

	/**
	 * Determines if the given user agent is from Connect mobile app using connect mobile app user agent prefix
	 * Returns false if the user agent is null
	 */
	private static boolean detectMobileUser(String userAgent) {
		// A plain prefix test, so the marker must open the user agent.
		return (userAgent != null) ? userAgent.startsWith(CONNECT_MOBILE_USER_AGENT_PREFIX) : false;
	}
	
	/**
	 * Detects a session or user agent from the Connect app
	 */
	private boolean isConnectAppUser(String userAgent) {
		// True for a session already flagged as an app session, even when the current user agent
		// lacks the marker.
		return m_isConnectApp || (userAgent != null && userAgent.contains(CONNECT_APP_USER_AGENT_PREFIX));
	}

	/**
	 * Tracks the dimension of a mobile app session.  This method parses the user agent string and extracts the
	 * necessary dimension information.
	 *
	 * @param sessionId
	 */
	private void trackMobileSession(Id sessionId) {

		// Callers reach this only after detectMobileUser matched, so the prefix is present.
		// Stripping it and the last character turns "ConnectMobile (os; cpu; dev; rt; ver:1.0;
		// type:x; en)" into seven ';' fields.
		String userAgent = m_userAgent.substring(CONNECT_MOBILE_USER_AGENT_PREFIX.length());
		if (userAgent.length() > 1) {
			userAgent = userAgent.substring(0, userAgent.length() - 1);
		}
		String[] clientInfo = userAgent.split(";");

		// Any other field count is only logged; the session still proceeds without mobile details.
		if (clientInfo.length == CONNECT_MOBILE_USER_AGENT_LENGTH) {
			try {
				UserSessionMobileClient mobileClient = new UserSessionMobileClient(sessionId);
				mobileClient.set(UserSessionMobileClient.MOBILE_OS, clientInfo[0].trim());
				mobileClient.set(UserSessionMobileClient.CPU_TYPE, clientInfo[1].trim());
				mobileClient.set(UserSessionMobileClient.DEVICE_NAME, clientInfo[2].trim());
				mobileClient.set(UserSessionMobileClient.RUN_TIME, clientInfo[3].trim());

				// Fields 4 and 5 are "name:value" pairs, and the text after the first colon is
				// stored. A field without a colon throws, which the catch logs.
				String[] key = clientInfo[4].split(":");
				mobileClient.set(UserSessionMobileClient.CLIENT_VERSION, key[1].trim());

				key = clientInfo[5].split(":");
				mobileClient.set(UserSessionMobileClient.DEVICE_TYPE, key[1].trim());

				mobileClient.set(UserSessionMobileClient.LANGUAGE, clientInfo[6].trim());
				
				// Goes through update(), so the row is validated and inserted when no existing row
				// is found.
				update(mobileClient);
			} catch (Exception ex) {
				logger.warn("Exception caught in Context.trackMobileSession, e="+ ex + ", userAgent=" +m_userAgent + ", parsed userAgent=" + TextUtil.arrayToString(clientInfo));
			}
		} else {
			logger.warn("Context.trackMobileSession(), failed check for length:" +clientInfo.length + ", user agent=" + m_userAgent + ", parsed userAgent=" + TextUtil.arrayToString(clientInfo));
		}
	}

	/**
	 * This method is called in order to make sure that the request came from mobile application or not.
	 * Checks whether the session needs to be converted from a desktop session to mobile session.
	 *
	 * @throws Exception
	 */
	public void checkMobileSession() throws Exception {
		// Converts a session that was created as desktop once a mobile user agent appears. Setting
		// m_isMobile keeps this from running again in the same context.
		if (!m_isMobile && detectMobileUser(m_userAgent)) {
			logger.debug("Context.checkMobileSession(), resetting session to mobile: ");
			m_isMobile = true;

			CoreDAL.updateSessionMobileStatus(this, m_sessionId, m_isMobile);

			trackMobileSession(m_sessionId);
		}
	}

	/**
	 * Returns minutes, with 0 meaning unset, out of range or no account; callers multiply by 60
	 * and fall back on 0. App sessions are checked against the app bounds, all others against the
	 * web bounds.
	 */
	private int getAccountWebSession(Id accId) throws Exception {

		int accSessionTimeout;

		try {
			if (accId != null) {
				if (isConnectAppUser(m_userAgent)) {
					accSessionTimeout = (int) CoreDAL.getConnectAppSessionTimeoutByAccount(this, accId);
					if (accSessionTimeout < ConfigProperty.MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES
							|| accSessionTimeout > ConfigProperty.MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES) {
						logger.info(
								"Context.getAccountWebSession(), invalid range for the account web session timeout, using global session time out");
						accSessionTimeout = 0;
					}
				} else {
					accSessionTimeout = (int) CoreDAL.getWebSessionTimeoutByAccount(this, accId);
					if (accSessionTimeout < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES
							|| accSessionTimeout > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES) {
						logger.info(
								"Context.getAccountWebSession(), invalid range for the account web session timeout, using global session time out");
						accSessionTimeout = 0;
					}
				}
			} else {
				accSessionTimeout = 0;
			}

		} catch (StatusException.NoData nd) {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"Context.getAccountWebSession(Row), web-session-timeout-minutes not found or available for account id: "
								+ accId.getDatabaseId());
			}
			accSessionTimeout = 0;
		}

		return accSessionTimeout;
	}

	/**
	 * Uses the same minute units, bounds and 0-means-unset rule as getAccountWebSession, keyed by
	 * the session row's user-id. A row with no user gives 0.
	 */
	private int getUserWebSession(Row session) throws Exception {
		int userSessionTimeout;

		try {
			if (session.getId("user-id") != null) {
				if (isConnectAppUser(m_userAgent)) {
					userSessionTimeout = (int) CoreDAL.getConnectAppSessionTimeoutByAccount(this,
							session.getId("user-id"));
					if (userSessionTimeout < ConfigProperty.MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES
							|| userSessionTimeout > ConfigProperty.MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES) {
						logger.info(
								"getUserWebSession(), invalid range for the user web session timeout");
						userSessionTimeout = 0;
					}
				} else {
					userSessionTimeout = (int) CoreDAL.getWebSessionTimeoutByAccount(this, session.getId("user-id"));
					if (userSessionTimeout < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES
							|| userSessionTimeout > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES) {
						logger.info(
								"getUserWebSession(), invalid range for the user web session timeout");
						userSessionTimeout = 0;
					}
				}
			} else {
				userSessionTimeout = 0;
			}
		} catch (StatusException.NoData e) {
			userSessionTimeout = 0;
		}

		return userSessionTimeout;
	}

	private void populate() throws Exception {
		if (!m_populated) {
			// The flag is set before the lookup, so a getter reached again during the lookup does
			// not start a second one, and a failed lookup is not retried.
			m_populated = true;

			// Cached permission results belong to the previous session and user, so they are
			// dropped before new session data is loaded.
			clearPermissionCache();

			Row rs = null;

			try {
				rs = getUserSession();
			} catch (StatusException.NoData nde) {
				return; // Quietly return, there is no session to populate from
			} catch (StatusException.NoAccess.TicketExpired tee) {
				return; // Quietly return, the ticket has expired
			}

			m_sessionId     = rs.getId     ("session-id");
			m_userId        = rs.getId     ("user-id");
			m_principalType = rs.getString ("type");
			m_ipAddress     = rs.getString ("ip-address");
			// These match the device codes used at creation: 1 is mobile, 2 is app, and null or 0
			// is neither.
			m_isMobile      = rs.isNull("is-mobile") ? false : rs.getLong("is-mobile") == 1;
			m_isConnectApp 	= rs.isNull("is-mobile") ? false : rs.getLong("is-mobile") == 2;
			
			if (!rs.isNull("account-type")) {
				m_accountType = rs.getLong("account-type");
			}

			if (!rs.isNull("domain-name")) {
				m_accountDomain = rs.getString("domain-name");
			}

			if (!rs.isNull("zone-id")) {
				m_zone = rs.getId("zone-id").getDatabaseId();
			} else {
				// Without a zone in the row, the zone configured for the request host is used.
				m_zone = ConfigProperty.getZone(getHost());
			}

			// Use the account requested in the caller path (/_a123/...)
			if (null == m_accountId && null != m_callerInfo && m_callerInfo.startsWith("/_a")) {
				// Only applies when no account was set beforehand. For "/_a123/page", the second
				// slash is at index 6, so the account string is "123". A path with no second slash
				// makes indexOf return -1, and substring throws StringIndexOutOfBoundsException.
				String accountStr = m_callerInfo.substring(3, m_callerInfo.indexOf('/', 1));
				if (accountStr.length() > 0) {
					Row tempAccountRow = Row.emptyRow().set("id", accountStr);
					m_accountId = tempAccountRow.getId("id");
				}
			}

			// Otherwise fall back to the session's account-id, then its tree-account-id
			if (null == m_accountId) {
				// The caller-path account wins over the session's own account-id; tree-account-id
				// is the last resort.
				m_accountId     = rs.getId("account-id");
			}
			if (null == m_accountId)
			{
				m_accountId     = rs.getId("tree-account-id");
			}
			

			// Precedence is override, then the session row's lang, then the default.
			String lang = (m_langOverride != null)
				? m_langOverride
				: m_langDefault;

			TimeZone timezone = LocalizationPrefs.DEFAULT_TIME_ZONE;
			Id timezoneId = null;

			// Use language from resolved account
			if (null == m_langOverride && !rs.isNull("lang")) {
				lang = rs.getString("lang");
			}

			if (!rs.isNull("java-id")) {
				// TimeZone.getTimeZone returns GMT for an unrecognised ID instead of failing.
				timezone = TimeZone.getTimeZone(rs.getString("java-id"));
			}

			if (!rs.isNull("time-zone-id")) {
				timezoneId = rs.getId("time-zone-id");
			}
			
			// The time-zone id is kept only when the row had one; otherwise getTimeZoneId returns
			// whatever LocalizationPrefs gives without it.
			m_prefs = (timezoneId == null 
				? new LocalizationPrefs(lang, timezone)
				: new LocalizationPrefs(lang, timezone, timezoneId));

			m_userLogin = rs.getString("login");
			m_userName  = rs.getString("name");

			// If dispatcher has determined that this action doesn't allow use of
			// a session from a supplied ticket, clear all session info 
			if (hasUserTicket() && !m_sessionFromTicketAllowed) {
				// The user, account and preferences loaded above remain; only the cookie and
				// session id are dropped.
				m_cookie = null;
				m_sessionId = null;
			}
		}
	}

	public Statement prepareStatement(String sql) throws Exception {
		// Uses the non-primary connection, so plain statements follow the report, bulk-report or
		// warehouse mode. getTimezone and getLanguage trigger populate first.
		return getConnection(false).prepareStatement(sql, getTimezone(), null, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
	}

	public Statement prepareStatement(String sql, Filter f) throws Exception {
		return getConnection(false).prepareStatement(sql, getTimezone(), f, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
	}

	public void update(Row info) throws Exception {
		// The CSRF trace only logs; an unprotected page can still write.
		if (ConfigProperty.csrfTrace && !isCSRFProtectedPage() && getUri() != null) {
			logger.warn("CSRF pages check :: Unprotected page is performing update, uri = " + getUri());
		}
		((Info)info).validate(this);
		// This works as an upsert: it tries an update first, and if that reports Missing or NoData
		// it inserts. Extra fields and the after-update hook run in both cases.
		try {
			getConnection(true).update(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
		} catch (StatusException.Invalid.Missing e) {
			getConnection(true).insert(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
		} catch (StatusException.NoData e) {
			getConnection(true).insert(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
		}
		getConnection(true).insertOrUpdateExtra(((Info)info).getFields(), ((Info)info).getExtraFields(), info, getTimezone(), m_dbStatsCollector);
		((Info)info).onAfterUpdate(this, false);
	}
	
	public void insert(Row info) throws Exception {
		if (ConfigProperty.csrfTrace && !isCSRFProtectedPage() && getUri() != null) {
			logger.warn("CSRF pages check :: Unprotected page is performing insert, uri = " + getUri());
		}
		((Info)info).validate(this);
		// There is no update fallback here, so an existing key fails however the connection's
		// insert fails.
		getConnection(true).insert(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
		getConnection(true).insertOrUpdateExtra(((Info)info).getFields(), ((Info)info).getExtraFields(), info, getTimezone(), m_dbStatsCollector);
		((Info)info).onAfterUpdate(this, false);
	}

	public Row fetch(Row info) throws Exception {
		// Returns the first row of fetchRows; the result on an empty set is whatever Rows.getRow
		// gives.
		return fetchRows (info).getRow();
	}
	
	public Row fetch(Class className, Long id) throws Exception {
		// The class must be an Info with a public no-argument constructor; a null id throws when
		// it is unboxed.
		Info info = (Info) className.newInstance();
		String pkeyName = info.getFields().primaryKey.name;
		info.set(pkeyName, id.longValue());
		return fetch(info);
	}

	public Rows fetchRows(Row info) throws Exception {
		// Non-primary, so with a report mode set this read comes from that pool.
		return getConnection(false).fetch(((Info)info).getFields(), ((Info)info).getExtraFields(), info, getTimezone(), getLanguage(), m_dbStatsCollector);
	}

	public boolean delete(Row info) throws Exception {
		// Throws TooMuchData only after the rows are already deleted, so only a surrounding
		// transaction can undo them. The after-update hook also runs when nothing was deleted.
		int count = deleteRows (info);

		if (count > 1) {
			throw new StatusException.TooMuchData();
		}
		((Info)info).onAfterUpdate(this, true);
		return (count == 1);
	}

	public int deleteRows(Row info) throws Exception {
		if (ConfigProperty.csrfTrace && !isCSRFProtectedPage() && getUri() != null) {
			logger.warn("CSRF pages check :: Unprotected page is performing delete, uri = " + getUri());
		}
		return getConnection(true).delete(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
	}

	public TimeZone getTimezone() throws Exception {
		populate();
		return m_prefs.getTimezone();
	}

	/**
	 * primary=true always returns the main connection. For non-primary requests the modes are
	 * checked in the order report, bulk-report, warehouse, so report wins if several are set. Only
	 * the main connection gets the auto-commit setting and transaction handling.
	 */
	protected DBConnection getConnection(boolean primary) throws Exception {
		long getConnectionStartTime = System.currentTimeMillis();
		if (m_useReportDB && !primary) {
			if (m_reportcon == null) {
				m_reportcon = m_reportDB.getConnection(m_contextGroup);
			}
			m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
			return m_reportcon;
		} else if (m_useBulkReportDB && !primary) {
			if (m_bulkreportcon == null) {
				m_bulkreportcon = m_bulkReportDB.getConnection(m_contextGroup);
			}
			m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
			return m_bulkreportcon;
		} else if (m_useWarehouseDB && !primary) {
			if (m_warehousecon == null) {
				m_warehousecon = m_warehouseDB.getConnection(m_contextGroup);
			}
			m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
			return m_warehousecon;
		} else {
			if(m_connection == null) {
				m_connection = m_db.getConnection(m_contextGroup);
			}
			m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
		
			// Apply this context's auto-commit setting to the connection
			m_connection.setAllowAutoCommit(m_allowAutoCommit);

			// Begins the database transaction on the first use of the main connection after
			// beginTrans, and only once per transaction.
			if (true == m_inTransaction && false == m_startedTrans) {
				m_connection.begin();
				m_startedTrans = true;
			}

			return m_connection;
		}
	}

	public void checkPermissions(long permission, Id id) throws Exception {
		// The read modes are cleared so that populate and the permission queries run on the main
		// database. The finally block restores them even when access is denied.
		boolean isReportMode = m_useReportDB;
		boolean isBulkReportMode = m_useBulkReportDB;
		boolean isWarehouseMode = m_useWarehouseDB;
		try{
			setReportMode(false);
			setBulkReportMode(false);
			setWarehouseMode(false);
			populate();
			if (BATCH_SESSION == m_sessionId) {
				// Allow anything
			} else {
				if (null == id) {
					throw new StatusException.NoAccess.Denied();
				}

				// Self-access passes only when the requested bits are a subset of SEE_IN_LIST,
				// VIEW and MODIFY_MY_INFO. VIEW (0x4) passes, but VIEW|MODIFY (0xC) masks to 0x4
				// and goes on to the full check.
				if ((null != m_userId) && (m_userId.getDatabaseId() == id.getDatabaseId()) &&
					(permission == (permission & (Perm.SEE_IN_LIST | Perm.VIEW | Perm.MODIFY_MY_INFO)))) {
					// allow listing, viewing and modifying-my info of self
				} else {
					// Check permission cache
					String key = id.getDatabaseId() + "." + permission;
					Boolean allowed;
					if (null == m_permissionMap) {
						m_permissionMap = new HashMap<>();
						m_sessionPermMap = new HashMap<>();
						m_grantedPermMap = new HashMap<>();
					}

					allowed = m_permissionMap.get(key);
					if (allowed == null) {
						allowed = new Boolean(CoreDAL.checkPermissions(this, m_sessionId, m_userId, id, m_ticket, permission, m_sessionPermMap, m_grantedPermMap));
						m_permissionMap.put(key, allowed);
					}
                    
					if (!allowed.booleanValue()) {
						// Anonymous callers get NoLogin so they can be asked to log in; logged-in
						// users get Denied.
						if (null == m_userId) {
							throw new StatusException.NoAccess.NoLogin();
						}
						throw new StatusException.NoAccess.Denied();
					}
				}
			}
		}catch(Exception e){
			throw e;
		}finally {
			setReportMode(isReportMode);
			setBulkReportMode(isBulkReportMode);
			setWarehouseMode(isWarehouseMode);
		}
	}

	public Rows checkPermissionsOnSCOList(long permission, Rows scoList) throws Exception {
		// Login is required first, so the BATCH_SESSION shortcut only applies to a logged-in
		// context that setBatchSessionId switched over.
		if (!isLoggedIn()) {
			throw new StatusException.NoAccess.NoLogin();
		}

		if (BATCH_SESSION == m_sessionId) {
			return scoList;
		}else{
			return CoreDAL.checkPermissionsOnSCOList(this, m_sessionId, m_userId, scoList, m_ticket, permission);
		}
	}

	/**
	 * Writes one element named by the caller, with locale and time-zone attributes and the
	 * context's details as children. A failure to read the database date is only logged.
	 * isLoggedIn in the analytics check can throw InvalidDomain and stop the output.
	 */
	public void parse(DocumentHandler dh, String name) throws Exception {
		populate();

		dh.startElement(name, new ActionResponse.Atts(
			new String[] { "locale", "time-zone-id", "time-zone-java-id" },
			new String[] { getLanguage(), String.valueOf(getTimeZoneId().getDatabaseId()), m_prefs.getTimezone().getID() }
		));

		ActionResponse.addElement(dh, "cookie", m_cookie);
		try {
			ActionResponse.addElement(dh, "date", Row.toISO8601(getDate().getTime(), getTimezone(), true));
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		// The "host" element carries m_proto, which in batch contexts is the full localhost URL.
		ActionResponse.addElement(dh, "host", m_proto);
		ActionResponse.addElement(dh, "local-host", ConfigProperty.hostName);
		ActionResponse.addElement(dh, "admin-host", ConfigProperty.adminHost);
		ActionResponse.addElement(dh, "url", m_callerInfo);
		ActionResponse.addElement(dh, "version", ConfigProperty.version);

		if (ConfigProperty.tosCheck) {
			ActionResponse.addElement(dh, "tos-version", ConfigProperty.tosRequiredVersion);
		}

		if(ConfigProperty.productNotification){
			ActionResponse.addElement(dh,"product-notification",String.valueOf(ConfigProperty.productNotification));
		}

		if (ConfigProperty.analyticsReport && isLoggedIn() && null != m_accountId) {
			if (!FeatureManager.isDisabled(m_accountId, AccountFeature.FEATURE_WEBAPP_ANALYTICS_REPORT)) {
				ActionResponse.addElement(dh, "webapp-analytics-report", "true");
				ActionResponse.addElement(dh, "analytics-server-name", ConfigProperty.analyticsServerName);
				ActionResponse.addElement(dh, "analytics-account-name", ConfigProperty.analyticsAccountName);
				ActionResponse.addElement(dh, "analytics-visitor-namespace", ConfigProperty.analyticsVisitorNamespace);
				ActionResponse.addElement(dh, "analytics-non-script-url", ConfigProperty.analyticsNonScriptUrl);
				ActionResponse.addElement(dh, "analytics-account-domain-periods", new Integer(ConfigProperty.analyticsAccountDomainPeriods).toString());
			}
		}

		if (null != m_accountId) {
			AttributeList atts = new ActionResponse.Atts(new String[] {"account-id"}, new String[] {String.valueOf(m_accountId.getDatabaseId())});
			dh.startElement("account", atts);
			dh.endElement("account");
		}

		if (null != m_userId) {
			AttributeList atts = new ActionResponse.Atts(new String[] {"user-id", "type"}, new String[] {String.valueOf(m_userId.getDatabaseId()), m_principalType});
			dh.startElement("user", atts);

			ActionResponse.addElement(dh, "name", m_userName);
			ActionResponse.addElement(dh, "login", getUserLogin());

			dh.endElement("user");
		}

		if (null != m_userAgent) {
			char[] chars = m_userAgent.toCharArray();
			dh.startElement("user-agent", new AttributeListImpl());
			// The user agent is written as character data rather than through addElement.
			dh.characters(chars, 0, chars.length);
			dh.endElement("user-agent");
		}

		if (null != m_extAuthInfo) {
			AttributeList atts = new ActionResponse.Atts(
				new String[] { "method", "user", "valid" },
				new String[] { m_extAuthInfo.getMethod(), m_extAuthInfo.getUser(), "" + m_extAuthInfo.getState() }
			);
			dh.startElement("external-auth", atts);
			dh.endElement("external-auth");
		}

		ActionResponse.addElement(dh, "mobile-app-package", ConfigProperty.mobileAppPackage);
		
		dh.endElement(name);
	}

	public void invalidateSession() {
		// Only the cookie is cleared; the populated fields stay until invalidateContext is called.
		m_cookie = null;
	}

	public void invalidateContext() {
		// The next getter reruns populate with the current cookie and ticket, which also clears
		// the permission cache.
		m_populated = false;
	}

	public boolean getReplaceCookie() {
		return m_replaceCookie;
	}

	public void setReplaceCookie(boolean replaceCookie) {
		m_replaceCookie = replaceCookie;
	}

	public void useSimpleDates() {
		// Affects only statements prepared after the call.
		m_useTs = false;
	}

	public boolean isUsingTimestamps() {
		return m_useTs;
	}

	public String getMessage(String messageId) throws Exception {
		return (String) LocalizedMessages.getMessage(getLanguage(), messageId);
	}


	public static String debugInfo() {
		// Lists only the main, system and report pools.
		return "Active DB: " + m_interactiveDB + "\n" +
		       "System DB: " + m_systemDB + "\n" +
		       "Report DB: " + m_reportDB;
	}

	public static String getConnectionPoolState(String dbName) {
		DB db = getDB(dbName);
		return db.getConnectionPoolState();
	}

	public static int fillPool( String dbName, int numConnections ) {
		DB selectedDB = getDB(dbName);
		return selectedDB.fillConnectionPool(numConnections);
	}

	public static int drainPool( String dbName, int numConnections ) {
		DB selectedDB = getDB(dbName);
		return selectedDB.drainConnectionPool(numConnections);
	}

	/**
	 * dbName is matched as a case-insensitive prefix of a pool name, in the order report, system,
	 * warehouse, bulkReport. "rep" picks report, "w" picks warehouse and "b" picks bulkReport.
	 * Anything else, such as "main", falls back to the interactive pool. A null name throws.
	 */
	public static DB getDB(String dbName) {
		DB selectedDB = m_interactiveDB;
		if ("report".toLowerCase().startsWith( dbName.toLowerCase() )) {
			selectedDB = m_reportDB;
		} else if ("system".toLowerCase().startsWith(dbName.toLowerCase())) {
			selectedDB = m_systemDB;
		} else if ("warehouse".toLowerCase().startsWith(dbName.toLowerCase())) {
			selectedDB = m_warehouseDB;
		} else if ("bulkReport".toLowerCase().startsWith(dbName.toLowerCase())) {
			selectedDB = m_bulkReportDB;
		}
		return selectedDB;
	}

	public void setLang(String lang) {
		// populate replaces m_prefs, so a language or time zone set before the first lookup is
		// overwritten by it.
		m_prefs.setLanguage(lang);
	}

	public void setTimezone(TimeZone timezone) {
		m_prefs.setTimeZone(timezone);
	}

	public void setUserAgent(String ua) {
		m_userAgent = ua;
	}

	public String getUserAgent() {
		return m_userAgent;
	}

	public boolean getIsMobile() {
		return this.m_isMobile;
	}
	
	public boolean getIsConnectApp() {
		return this.m_isConnectApp;
	}

	/**
	 * Case-sensitive substrings checked by isMobileRequest; a match anywhere in the user agent
	 * counts.
	 */
	private static String mobileUserAgents[] = {
		"iPad",
		"iPhone",
		"iPod",
		"Android",
		"IEMobile",
		"Windows Phone",
	};

	/** Returns true if the user agent names a mobile or tablet device **/
	public boolean isMobileRequest() {
		if (m_userAgent == null)
			return false;

		for (String curAgentStr : mobileUserAgents) {
			if(m_userAgent.contains(curAgentStr)) {
				return true;
			}
		}
		return false;
	}

	public boolean isMobileOnlyRequest() {
		// Phones only: tablets as classified by isTabletDeviceRequest are excluded.
		return !isTabletDeviceRequest() && this.isMobileRequest();
	}

	public boolean isTabletDeviceRequest() {
		if(m_userAgent == null) {
			return false;
		}
		// An Android agent without "Mobile" is treated as a tablet, as is any iPad.
		if(m_userAgent.contains("iPad") || (m_userAgent.contains("Android") && !m_userAgent.contains("Mobile"))) {
			return true;
		}
		return false;
	}

	public boolean isAndroidRequest() {
		if (m_userAgent == null) {
			return false;
		}
		// The mobile prefix is searched anywhere here, unlike detectMobileUser, which requires it
		// at the start.
		boolean isConnectMobileAppReq = m_userAgent.indexOf(CONNECT_MOBILE_USER_AGENT_PREFIX) != -1;
		// Requests from the Connect mobile app are not counted as Android browser requests
		if (isConnectMobileAppReq) {
			return false;
		}
		return m_userAgent.indexOf("Android") != -1;
	}

	public void setExtAuthInfo(ExternalAuthenticationInfo info) {
		m_extAuthInfo = info;
	}

	public ExternalAuthenticationInfo getExtAuthInfo() {
		return m_extAuthInfo;
	}

	// nested action dispatching
	public void dispatch(String action, ActionRequest req, ActionResponse resp) throws Exception {
		// This form always passes true for throwStatusException.
		ActionDispatcher.dispatch(action, this, req, resp, true);
	}
	
	public void dispatch(String action, ActionRequest req, ActionResponse resp, boolean throwStatusException) throws Exception {
		ActionDispatcher.dispatch(action, this, req, resp, throwStatusException);
	}

	/** Recordset row locking
		NOTE: should only be used in writeable transactions
	*/
	public void lockTable(String table) throws Exception {
		// Runs on the main connection, so inside beginTrans it also opens the database transaction
		// if none is open yet.
		DB.getUtilityQueries().lockTableExclusive(getConnection(true), table);
	}

	public void lockScoRows(Id scoId) throws Exception {
		DB.getUtilityQueries().lockRowExclusive(getConnection(true), scoId);
	}

	/** Change autocommit mode on cached connection if it is used */
	protected void setAllowAutoCommit(boolean b) {
		// The value is stored for connections borrowed later and also pushed to the cached main
		// connection at once.
		m_allowAutoCommit = b;

		if (m_connection != null) {
			m_connection.setAllowAutoCommit(b);
		}
	}

	protected void setReportMode(boolean mode) {
		// The mode setters only matter for later getConnection(false) calls; connections already
		// borrowed stay cached until close.
		m_useReportDB = mode;
	}

	protected void setBulkReportMode(boolean mode) {
		m_useBulkReportDB = mode;
	}

	protected void setWarehouseMode(boolean mode) {
		m_useWarehouseDB = mode;
	}

	/** Returns the autocommit setting of this context */
	protected boolean allowAutoCommit() {
		return m_allowAutoCommit;
	}

	/**
	 * The label is the login when logged in, "SYSTEM" for a batch session without a user, and
	 * "PUBLIC" otherwise, followed by whichever identifiers are set. Any Throwable, including
	 * InvalidDomain from isLoggedIn, is logged and turns the result into "ERROR".
	 */
	public String getUserDesc() {
		StringBuilder desc = new StringBuilder();
		Map<String, String> info = new LinkedHashMap<String, String>(); // insertion ordered map for predictable toString()

		try {
			if (isLoggedIn()) {
				desc.append(getUserLogin());
				info.put("user-id", String.valueOf(m_userId.getDatabaseId()));
			} else if (m_sessionId == BATCH_SESSION) {
				desc.append("SYSTEM");
			} else {
				desc.append("PUBLIC");
			}

			if (null != m_cookie) {
				info.put("cookie", m_cookie);
			}

			if (null != m_accountId) {
				info.put("account-id", String.valueOf(m_accountId.getDatabaseId()));
			}
			// The "no-ticket" placeholder is left out of the description.
			if (null != m_ticket && !"no-ticket".equals(m_ticket)) {
				info.put("ticket", m_ticket);
			}
			if (null != m_ipAddress) {
				info.put("ip", m_ipAddress);
			}

			if (info.size() > 0) {
				desc.append(" ").append(TextUtil.mapToString(info));
			}

			return desc.toString();

		} catch (Throwable t) {
			logger.info(t);
			return "ERROR";
		}

	}

	public DBStatsCollector getDBStatsCollector() {
		return m_dbStatsCollector;
	}

	public String getDBLogicalIO() {
		// Formatted as read count, a slash, then row count.
		return String.valueOf(m_dbStatsCollector.getReadCount()) + "/" + String.valueOf(m_dbStatsCollector.getRowCount());
	}

	public long getDBRowUpdateCount() {
		return m_dbStatsCollector.getTotalRowUpdateCount();
	}

	public void clearPermissionCache() {
		// Nulling the maps is enough: checkPermissions recreates all three together on its next
		// call.
		m_permissionMap = null;
		m_sessionPermMap = null;
		m_grantedPermMap = null;
	}

	/**
	 * This method determines whether or not a user is a 'limited' administrator:
	 * the user is a member of the 'limited admins' group for this account and
	 * does not have the permission to promote to admin.
	 */
	public boolean isLimitedAdmin () {
		// Limited means being in the account's TYPE_ADMINS_LIMITED group while failing the
		// PROMOTE_TO_ADMIN check. A missing group or any other failure is logged and gives false.
		try {
			if (!isLoggedIn()) { return false; }

			Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_ADMINS_LIMITED, getAccount());
			Principal group = new Principal(row.getId(Principal.ID));
			if (!PrincipalManager.isMemberOf(this, getUser(), group)) return false;
			try {
				// A successful check means the user can promote, so the user is not a limited
				// admin.
				checkPermissions(Context.Perm.PROMOTE_TO_ADMIN, getAccount());
				return false;
			} catch (Exception e) {
				// member and cannot promote --> is limited admin
			}
			return true;

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return false;
	}

	public boolean isBama() throws  Exception{
		Long typeGroup = Long.valueOf("1");
		// True only when the account type is exactly 1; it populates through getAccountType.
		return typeGroup.equals(getAccountType());
	}

    public boolean isConsolePort()  throws Exception{
        // Batch contexts built with a port, and request contexts on the console port, match here.
        // isLoggedIn uses it to skip the host comparison.
        return (m_port == ConfigProperty.consolePort);
	}

	/**
	 * Being an admin means holding MODIFY on the account. A permission failure is swallowed as
	 * false. Failures in isLoggedIn are logged together with the account id if it can be read.
	 */
	public boolean isAdmin() {
		try {
			if (!isLoggedIn()) {
				return false;
			}

			try {
				checkPermissions(Context.Perm.MODIFY, getAccount());
				return true;
			}
			catch (Exception e) {}
		} catch (Exception e) {
			String accId = "";
			try {
				accId += m_accountId.getDatabaseId();
			} catch (Exception e1) {
				accId = "-=Couldn't determine account id=-";
			}
			logger.error("Exception thrown while checking if user is an Administrator of account: " + accId,e);
		}
		return false;
	}

	public boolean isTrainingManager () {
		return this.isTrainingManager(true);
	}

	/**
	 * Returns true if the user is a training manager or a named virtual classroom manager.
	 * @param excludeAdmins return false for administrators
	 */
	public boolean isTrainingManager (boolean excludeAdmins) {

		try {
			// With excludeAdmins, admins return false before any group lookup.
			if (excludeAdmins && this.isAdmin()) return false;
			if (!isLoggedIn()) return false;
			Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_COURSE_ADMINS, getAccount());
			Principal group = new Principal(row.getId(Principal.ID));
			if (PrincipalManager.isMemberOf(this, getUser(), group)) {
				return true;
			}
			// Members of the named virtual-classroom admins group count too when they are not in
			// the course admins group.
			return isNamedVirtualManager();
		} catch (StatusException.NoData nde) {
			logger.error("Training Manager group is not available for this account.");
			return false;
		} catch (Exception e) {
			logger.error("Exception thrown", e);
			return false;
		}
	}

	/**
	 * A missing group is logged and gives false, the same as not being a member.
	 */
	public boolean isNamedVirtualManager() {

		try {
			if (!isLoggedIn()) return false;
			Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_NAMED_VC_ADMINS, getAccount());
			Principal group = new Principal(row.getId(Principal.ID));
			if (!PrincipalManager.isMemberOf(this, getUser(), group)) {
				return false;
			}
		} catch (StatusException.NoData nde) {
			logger.error("Named VC Admins group is not available for this account.");
			return false;
		} catch (Exception e) {
			logger.error("Exception thrown", e);
			return false;
		}
		return true;
	}

	

	
	public boolean isNamedWebinarManager() {
		try {
			if (!isLoggedIn()) return false;
			// Membership across the webinar groups is decided by PrincipalManager; a missing group
			// is logged as false.
			return PrincipalManager.isPrincipalMemberOfWebinarGroups(this, getUser(), getAccount(), null);
		} catch (StatusException.NoData nde) {
			logger.error("Named Webinar Manager group is not available for this account.");
			return false;
		} catch (Exception e) {
			logger.error("Exception thrown", e);
			return false;
		}
	}

	// Return true if user is a member of any group outside of TYPE_USER or TYPE_EVERYONE
	public boolean isMemberOfAnyGroup() throws Exception {

		// getUser throws NoLogin for anonymous callers instead of returning false.
		Rows principalGroups = PrincipalDAL.getPrincipalGroups(this, getUser());
		
		// Starts from all group rows and subtracts the TYPE_USER and TYPE_EVERYONE ones, so any
		// remaining group means membership.
		int groups = principalGroups.rowCount();

		for (Iterator<Row> iterator = principalGroups.iterator(); iterator.hasNext();) {
			Row group = iterator.next();
			if (group.getString(Principal.TYPE).equals(Principal.TYPE_USER) || group.getString(Principal.TYPE).equals(Principal.TYPE_EVERYONE)) {
				groups--;
			}
		}

		return groups > 0;
	}

	public boolean isMemberOfGroup(String groupId) {
		boolean isMember = false;
		try {
			// Any failure to resolve the account is logged and reported as not a member.
			isMember = isMemberOfGroup(groupId, getAccount());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return isMember;
	}
	
	public boolean isMemberOfGroup(String groupId, Id accountId) {
		// Read modes are cleared and then restored the same way as in checkPermissions, so group
		// lookups run on the main database. Every failure is logged and gives false.
		boolean isReportMode = m_useReportDB;
		boolean isBulkReportMode = m_useBulkReportDB;
		boolean isWarehouseMode = m_useWarehouseDB;
		try {
			setReportMode(false);
			setBulkReportMode(false);
			setWarehouseMode(false);
			if (!isLoggedIn()) return false;
				
			Row row = PrincipalManager.getGroupByType(this, groupId, accountId);
			Principal group = new Principal(row.getId(Principal.ID));
			if (!PrincipalManager.isMemberOf(this, getUser(), group)) return false;
			
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage());
		} finally {
			setReportMode(isReportMode);
			setBulkReportMode(isBulkReportMode);
			setWarehouseMode(isWarehouseMode);
		}
		return false;
	}

	public boolean isAnonymous() throws Exception {
		// Builds the Session row from m_sessionId as it stands. A session with neither a user id
		// nor a name counts as anonymous.
		Row session = fetch(new Session(m_sessionId));
		if ((session.getId(Session.USER_ID) == null) && (session.getString(Session.NAME) == null)) {
			return true;
		}
		return false;
	}

	// This is called when running batch JSP pages
	public void setBatchSessionId() throws Exception {
		// Populates first, so the user and account come from the real session. The session id is
		// then replaced, so checkPermissions grants everything until invalidateContext triggers a
		// new lookup.
		populate();

		m_sessionId = BATCH_SESSION;
	}

	public boolean isStatefulCookie() {
		boolean isStateful = false;
		// Cookies starting with "state" skip expiry extension in getUserSession and get the WebDAV
		// timeout when a session is created.
		if ((m_cookie != null) && (m_cookie.length() > 0)) {
			isStateful = m_cookie.startsWith("state");
		}

		return isStateful;
	}

	public String getCsrfToken() {
		return m_csrfToken;
	}

	public void setCsrfToken(String m_csrfToken) {
		this.m_csrfToken = m_csrfToken;
	}
	

	public boolean isSeminarAdmin() {
		return isMemberOfGroup(Principal.TYPE_SEMINAR_ADMINS);
	}

	/**
	 * Checks for TYPE_HOSTED_ACCOUNT_ADMINS membership in the account given by
	 * bamaMasterAccountGroup. An invalid id there gives false.
	 */
	public boolean isEcommercePowerUser() {
		try {
			Account accountInfo = new Account();
			accountInfo.set(Account.ID,ConfigProperty.bamaMasterAccountGroup);
			if (!isMemberOfGroup(Principal.TYPE_HOSTED_ACCOUNT_ADMINS, accountInfo.getId(Account.ID))) {
				return false;
			}
		} catch (StatusException.Invalid e) {
			return false;
		}
		return true;
	}

	public boolean isDeleteAccount() {
		return m_isDeleteAccount;
	}

	public void setIsDeleteAccount(boolean isDeleteAccount) {
		m_isDeleteAccount = isDeleteAccount;
	}

	public boolean isDomainNameRequired() {
		return m_isDomainNameRequired;
	}

	public void setIsDomainNameRequired(boolean isDomainNameRequired) {
		m_isDomainNameRequired = isDomainNameRequired;
	}

	public boolean isLoginRequired() {
		return m_isLoginRequired;
	}

	public void setIsLoginRequired(boolean isLoginRequired) {
		m_isLoginRequired = isLoginRequired;
	}
	
	private String m_uri;
	/**
	 * m_uri and this flag drive only the CSRF trace warnings in update, insert and deleteRows.
	 */
	private boolean m_isCSRFProtectedPage;
	/**
	 * Separate from m_method, which the constructors set; this value is only stored and returned.
	 */
	private String m_requestMethod;

	public void setUri(String requestURI) {
		this.m_uri = requestURI;
	}
	
	public String getUri() {
		return this.m_uri;
	}
	public boolean isCSRFProtectedPage() {
		return m_isCSRFProtectedPage;
	}

	public void setIsCSRFProtectedPage(boolean isCSRFProtectedPage) {
		this.m_isCSRFProtectedPage = isCSRFProtectedPage;
	}

	public String getRequestMethod() {
		return m_requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.m_requestMethod = requestMethod;
	}
}
