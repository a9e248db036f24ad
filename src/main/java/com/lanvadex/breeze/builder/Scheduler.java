/*
 * Runs this server's background work as a set of Scheduler instances, each on its own thread: a
 * health checker, a sweeper, a builder, asset sweepers, a CQ emailer and several cleanup sweepers.
 * startup, called once on the first instance, makes that instance the health checker, then creates
 * and starts the others according to configuration. run picks each thread's loop by comparing this
 * with the static instance fields. Every loop does one pass, then waits on the shared m_monitor
 * for its sleep length. Each health check decides which active host is the controller, publishes
 * host lookup maps that the static getters read, and restarts or interrupts the builder and CQ
 * emailer when their progress stamps go stale.
 */
package com.lanvadex.breeze.builder;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.BuilderDAL;
import com.adobe.connect.dal.ClusterDAL;
import com.adobe.connect.dal.HelpDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dorrivan.DorrivanManager;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.ContentHandler;
import com.lanvadex.airspeed.servlet.TranscriptMapping;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.acl.ThresholdManager;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.cache.key.HealthCheckKey;
import com.lanvadex.breeze.cache.vo.ServerHealthCheckData;
import com.lanvadex.breeze.cluster.ClusterManager;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Helpmap;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ThresholdExceeded;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;
import com.lanvadex.breeze.monitoring.cache.ServerData;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.IdentityTicketManager;
import com.lanvadex.breeze.sco.NotificationManager;
import com.lanvadex.okta.client.ReplayAttackSSOUtil;

import java.net.ConnectException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.AuthenticationFailedException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scheduler extends ActionDispatcher implements Runnable {
	private static final	Logger	logger = LogManager.getLogger( Scheduler.class );
	private static final String LOG_PREFIX = "Scheduler: ";
	
	// SQL State and error code for DB failure
	private static final String DB_FAILURE_SQLSTATE = "08S01";
	/**
	 * HY000 counts as a failover only together with DB_SHUT_DOWN_ERROR_CODE; the state 08S01
	 * counts on its own. Both rules are applied in isDBFailingOver.
	 */
	private static final String DB_GENERIC_ERROR_SQLSTATE = "HY000";
	private static final int DB_SHUT_DOWN_ERROR_CODE = 6005;

	/**
	 * Exclusive upper bound for the timeout and interval setters at the end of the class: after
	 * clamping, a value of 1800000 or more is ignored and the old value is kept. It is also the
	 * processing timeout given to the asset and cleanup sweepers.
	 */
	private static long MAX_TIMEOUT_VALUE = 1800000; // 30 minutes
	
	/**
	 * Minimum gap between two bandwidth flushes in updateBandwidth; m_nextTranscriptUpdate holds
	 * the earliest time the next flush may run.
	 */
	private static int m_transcriptUpdate = 60000; // milliseconds
	
	/**
	 * activeMeetingsSweep runs at most once per m_activeMeetingSweep ms. m_nextActiveMeetingSweep
	 * holds the earliest next start, and ACTIVE_MEETING_TIMEOUT is passed in seconds to
	 * BuilderDAL.getActiveMeetings.
	 */
	private static int m_activeMeetingSweep = 60000; // milliseconds
	private static long m_nextActiveMeetingSweep = 0; // milliseconds
	private static int ACTIVE_MEETING_TIMEOUT = 600; // seconds

	/**
	 * Same pacing as the active meeting sweep, applied to closingMeetingsSweep;
	 * CLOSING_MEETING_TIMEOUT goes in seconds to BuilderDAL.resetLongClosingMeetings.
	 */
	private static int m_closingMeetingSweep = 60000; // milliseconds
	private static long m_nextClosingMeetingSweep = 0; // milliseconds
	private static int CLOSING_MEETING_TIMEOUT = 600; // seconds

	/**
	 * Processing timeout of the sweeper instance and the floor enforced by setSweepTimeout.
	 * startup may replace it from MASTER_THREAD_TIMEOUT, and does so before it builds the sweeper,
	 * so the sweeper gets the configured value.
	 */
	private static long SWEEP_TIMEOUT = 120000; // milliseconds
	
	/**
	 * Floor enforced by setServerTimeout. The health checker's processing timeout starts from this
	 * value but is replaced in startup by HEALTH_CHECK_INTERVAL; getServerTimeout returns the
	 * replaced value.
	 */
	private static long SERVER_TIMEOUT = 40000; // milliseconds
	private static final int SERVER_CHECK_INTERVAL = 10000; // milliseconds
	/**
	 * Starts at class load time, so the first health check runs the license check. After each
	 * check it advances by 24 h; it becomes -1 for good when no license data exists.
	 */
	private static long m_nextLicenseExpiryCheck = System.currentTimeMillis(); // milliseconds
	
	/**
	 * Action rows handed to NotificationManager.notificationCallback and written back later by
	 * flushPendingActions; both places hold this list's lock while using it.
	 */
	private static LinkedList<Row> m_pendingActionUpdates = new LinkedList<Row>();
	/**
	 * Host snapshots rebuilt by every health check and swapped in as new objects. They stay null
	 * until the first check, so until then the static lookups throw NoServer.
	 */
	private static List<Row> m_activeHosts = null;
	private static Map<String,String> m_edgeZoneByExternalName = null;
	private static Map<String,Row> m_activeEdgesByName = null;
	private static Map<String,Row> m_activeEdgesById = null;
	private static Map<String,Row> m_activeHostsByName = null;
	private static Map<String,Row> m_activeHostsById = null;
	
	/**
	 * True while this host is the controller candidate chosen by the health check. Change it only
	 * through setIsController, so the first-pass flags and the listeners follow the change.
	 */
	private static boolean m_isController = false;
	private static List<SchedulerListener> schedulerListenerList = new ArrayList<SchedulerListener>();

	/**
	 * Days passed to AccountDAL.getLicenseTimeLeft. Each check resets it to 5 for trial accounts
	 * and 30 otherwise; the new value takes effect from the next check.
	 */
	private static long m_licenseGracePeriod = 30; // 30 days
	/**
	 * Every loop waits on this one object between passes, so a notify on it would wake all waiting
	 * loops at once, not only one.
	 */
	public static Object m_monitor = new Object();

	private static int FCS_TIMEOUT = 60000; // milliseconds
	/**
	 * Current FCS interval, read by the sweeper and changed by setFCSTimeout. m_nextFcsUpdate is
	 * the earliest time the sweeper again closes expired hosts and updates tickets.
	 */
	private static AtomicInteger m_fcsTimeout = new AtomicInteger(FCS_TIMEOUT);
	private static long m_nextFcsUpdate = 0;	// milliseconds
	private static long m_nextTranscriptUpdate = 0; //milliseconds

	/**
	 * One instance per background job. run() chooses its loop by checking which of these fields
	 * equals this, so each field must point at its instance before that instance's thread starts.
	 */
	private static Scheduler m_healthChecker;
	private static Scheduler m_sweeper;
	private static Scheduler m_assetSweeper;
	private static Scheduler m_cqEmailer;
	private static Scheduler m_builder;
	private static Scheduler m_assetEndSweeper;
	private static Scheduler m_oneTimeTokenCleanupSweeper;
	private static Scheduler m_helpmapSynchronizer;
	private static Scheduler m_samlNonceCleanupSweeper;
	
	/**
	 * Set in startup, or replaced by checkBuilder and checkCQEmailer on restart, and nulled by
	 * shutdown. mapSchedulerToThread and mapThreadToScheduler read them to connect an instance
	 * with its thread.
	 */
	private static Thread m_sweeperThread;
	private static Thread m_healthCheckThread;
	private static Thread m_assetSweeperThread;
	private static Thread m_cqEmailerThread;
	private static Thread m_builderThread;
	private static Thread m_helpmapSynchronizerThread;
	private static Thread m_assetEndSweeperThread;
	private static Thread m_oneTimeTokenCleanupThread;
	private static Thread m_samlNonceCleanupSweeperThread;

	/**
	 * Receives the entries taken from ContentHandler.m_hitList in updateBandwidth, so the shared
	 * hit list is locked only while it is copied and cleared.
	 */
	private static List<TranscriptMapping> quotaUpdateList = new ArrayList<TranscriptMapping>();
	
	/**
	 * Extra milliseconds added to the sweeper's progress stamp when the next health check measures
	 * it. It is set after a database failover is detected and reset to 0 at the end of every check
	 * that completes.
	 */
	private long expiryExtension = 0;
	/**
	 * Passed to the BatchManager fetch calls. It is true on the first pass after construction, and
	 * again after the controller role is gained; each pass that gets that far sets it back to
	 * false.
	 */
	private boolean m_firstPass = true;
	/**
	 * Wait between two passes of this instance's loop.
	 */
	private AtomicInteger m_sleepLength = new AtomicInteger(); // milliseconds
	/**
	 * Time budget of one pass, measured by outtaTime and flushPendingActions from the start time
	 * the pass records.
	 */
	private AtomicInteger m_sliceLength = new AtomicInteger(); // milliseconds
	private String m_threadName = null;
	/**
	 * Last time, in ms, that this instance's thread called updateJobProgress. The health check
	 * compares it with m_processingTimeout to spot a hung thread.
	 */
	private AtomicLong m_jobProgress = new AtomicLong();
	private AtomicLong m_processingTimeout = new AtomicLong(); // milliseconds
	private int m_threadOrdinal = 0;
	/**
	 * Threads counted against m_maxThreads. Values are always null here, so only the key set
	 * matters.
	 */
	private Map<Thread,BatchAction> m_activeThreads = new HashMap<Thread,BatchAction>();
	private int m_maxThreads;

	
	/**
	 * Used for the health checker: a 10 s wait between checks, a 5 s slice, SERVER_TIMEOUT as the
	 * processing timeout and a single thread.
	 */
	public Scheduler() {
		super();
		m_sleepLength.set(SERVER_CHECK_INTERVAL);
		m_sliceLength.set(SERVER_CHECK_INTERVAL/2);
		m_threadName = "HealthCheck";
		m_processingTimeout.set(SERVER_TIMEOUT);
		m_maxThreads = 1;
	}

	/**
	 * Used for workers that may be restarted: maxThreads caps how many of this instance's threads
	 * addThread will count at once.
	 */
	public Scheduler(int sleepLength, int sliceLength, long sweepTimeout, int maxThreads, String name) {
		super();
		m_sleepLength.set(sleepLength);
		m_sliceLength.set(sliceLength);
		m_threadName = name;
		m_processingTimeout.set(sweepTimeout);
		m_maxThreads = maxThreads;
	}

	/**
	 * Same as the constructor above, limited to one thread.
	 */
	public Scheduler(int sleepLength, int sliceLength, long sweepTimeout, String name) {
		super();
		m_sleepLength.set(sleepLength);
		m_sliceLength.set(sliceLength);
		m_threadName = name;
		m_processingTimeout.set(sweepTimeout);
		m_maxThreads = 1;
	}

	/*
	 * startup
	 */
	@Override
	public synchronized	void startup( Context ctx ) throws Exception {
		// Initializes the whole scheduler on the first call only. m_healthChecker doubles as the
		// "already started" flag, so any later call fails before doing anything. The health check
		// interval becomes this instance's processing timeout. The method then refuses to run when
		// the server limit is reached, waits for FCS, extends this host's expiry, and starts each
		// worker whose configuration enables it.
		if( m_healthChecker != null ){
			throw new Exception( "Scheduler already initialized!" );
		}
		
		m_healthChecker	= this;
		
		Map<String,String> config = ConfigProperty.getPropertyMap( );
		// A missing HEALTH_CHECK_INTERVAL key makes parseLong throw, so startup fails before any
		// thread starts. The parsed value is what getServerTimeout returns, and so it is the
		// expiry extension used by incrementExpiryDate.
		setProcessingTimeout(Long.parseLong(config.get("HEALTH_CHECK_INTERVAL")));
		if (config.containsKey("MASTER_THREAD_TIMEOUT"))
			SWEEP_TIMEOUT = Long.parseLong(config.get("MASTER_THREAD_TIMEOUT"));
		
		/*
		 * check if adding this server will exceed the server limit
		 */
		if (BuilderDAL.reachedServerLimit(ctx)) {
			// Thrown before any worker starts, so a host beyond the server limit never runs
			// scheduled work.
			throw new StatusException.NoAccess.NoQuota( AclQuota.TYPE_SERVER_LIMIT );
		}
		
		// Initial health check
		boolean firstTry = true;
		boolean loggedError = false;
		// Blocks until FCS answers, unless FCS is disabled. The first retry comes after 1 s and
		// later ones every 5 s. The first pass logs nothing; from the second pass on the info line
		// repeats on each pass, while the custom error is logged only once.
		while( !ConfigProperty.disableFCS && !RTMPHandler.fcsIsAlive() ){
			if( !firstTry ) {
				ThreadLogger.log( Level.INFO, logger, "Scheduler Startup Error: FCS not running!!!" );
				if( !loggedError ) {
					Log.custError.log( "PLATFORM_FRAMEWORK", "WS_FMS_NOT_FOUND", (String[])null );
					loggedError = true;
				} 				
			}
			Thread.sleep( firstTry ? 1000 : 5000 );
			firstTry = false;
		}
		
		
		// Registers the host as test ('T') or active ('A') and pushes its expiry forward before
		// any thread runs, so the first health check finds this host in the active list.
		String stat = (ConfigProperty.testServer) ? "T" : "A";
		incrementExpiryDate(ctx, stat);
		
		/*
		 * start scheduler, builder, asset sweeper and cqemailer thread
		 */
		m_healthCheckThread = new Thread( m_healthChecker, "host-health-check" ); 
		// addThread has to run before start, so that canAddThread counts the running thread when a
		// restart is considered later.
		addThread(m_healthCheckThread);
		m_healthCheckThread.start();

		m_builder = new Scheduler(ConfigProperty.builderSleep, ConfigProperty.builderSlice, ConfigProperty.builderTimeout,
				ConfigProperty.buildMaxThreads, "Builder");
		// The ordinal suffix keeps restarted thread names unique: builder0 first, builder1 after
		// the first restart, and so on.
		m_builderThread = new Thread( m_builder, "builder" + (m_builder.m_threadOrdinal++) );
		m_builder.addThread(m_builderThread);
		m_builderThread.start();

		m_sweeper = new Scheduler(ConfigProperty.sweeperSleepLength, ConfigProperty.sweeperSliceLength, 
				SWEEP_TIMEOUT, "Scheduler");
		m_sweeperThread = new Thread( m_sweeper, "sche" ); 
		m_sweeper.addThread(m_sweeperThread);
		m_sweeperThread.start();
		
		// The asset sweeper runs only when this is not a full deploy. Its slice is fixed at 10000
		// ms, whatever the configuration says.
		if (!ConfigProperty.fullDeploy) {
			int assetSweeperSlice = 10000;
			//asset sweeper also needs a slice length
			m_assetSweeper = new Scheduler( ConfigProperty.assetSweeperSleep, assetSweeperSlice, MAX_TIMEOUT_VALUE, "AssetSweeper");
			m_assetSweeperThread = new Thread( m_assetSweeper, "cache" ); 
			m_assetSweeper.addThread(m_assetSweeperThread);
			m_assetSweeperThread.start();
		}
		
		// A sleep length of 0 or less disables the asset end sweeper. Its slice of 1 ms is never
		// read by runAssetEndSweeper.
		if (ConfigProperty.assetEndSweeperSleepLength > 0) {
			m_assetEndSweeper = new Scheduler( ConfigProperty.assetEndSweeperSleepLength, 1,  MAX_TIMEOUT_VALUE, 
					"AssetEndSweeper");
			m_assetEndSweeperThread = new Thread( m_assetEndSweeper, "asset-end" ); 
			m_assetEndSweeper.addThread(m_assetEndSweeperThread);
			m_assetEndSweeperThread.start();
		}
		// The CQ emailer starts only when a CQ publish URL is configured. checkCQEmailer returns
		// early under the same test, so it reads m_cqEmailerThread only when this block has set
		// it.
		if ( isCQConfigured()) {
			m_cqEmailer = new Scheduler(ConfigProperty.cqEmailerSleepLength, ConfigProperty.cqEmailerSliceLength,
						ConfigProperty.cqEmailerSweepTimeout, ConfigProperty.cqEmailerMaxThreads, "CQEmailer");
			m_cqEmailerThread = new Thread( m_cqEmailer, "cqEmailer" + (m_cqEmailer.m_threadOrdinal++) ); 
			m_cqEmailer.addThread(m_cqEmailerThread);
			m_cqEmailerThread.start();
		}
		if (ConfigProperty.oneTimeTokenCleanupSweeperSleepLength > 0) {
			m_oneTimeTokenCleanupSweeper = new Scheduler( ConfigProperty.oneTimeTokenCleanupSweeperSleepLength, 1,  MAX_TIMEOUT_VALUE, 
					"OneTimeTokenCleanupSweeper");
			m_oneTimeTokenCleanupThread = new Thread( m_oneTimeTokenCleanupSweeper, "one-time-token-cleanup" ); 
			m_oneTimeTokenCleanupSweeper.addThread(m_oneTimeTokenCleanupThread);
			m_oneTimeTokenCleanupThread.start();
		}
		
		// A helpmap sleep length of -1 means one synchronous update now and no thread; 0 means no
		// update at all; any other value starts a periodic thread. An update error here is logged
		// and does not stop startup.
		if (ConfigProperty.connectHelpmapUse) {
			if (ConfigProperty.helpmapSynchronizerSleepLength == -1) {
				try {
					ActionRequest request = new ActionRequest( new HashMap<String,String[]>(), ctx );
					ctx.dispatch( "helpmap-update", request, new ActionResponse() );
				} catch (Exception e) {
					logger.error("Help links synchronization error: " + e.getMessage(), e);
				}
			} else if (ConfigProperty.helpmapSynchronizerSleepLength != 0) {
				m_helpmapSynchronizer = new Scheduler(ConfigProperty.helpmapSynchronizerSleepLength, 1, MAX_TIMEOUT_VALUE,
						"HelpmapSynchronizer");
				m_helpmapSynchronizerThread = new Thread(m_helpmapSynchronizer, "helpmap-synchronizer");
				m_helpmapSynchronizer.addThread(m_helpmapSynchronizerThread);
				m_helpmapSynchronizerThread.start();
			}
		}

		// A sleep length of 0 or less disables the SAML nonce cleanup thread.
		if (ConfigProperty.samlNonceCleanupSweeperSleepLength > 0) {
			m_samlNonceCleanupSweeper = new Scheduler(ConfigProperty.samlNonceCleanupSweeperSleepLength, 1, MAX_TIMEOUT_VALUE,
					"SamlNonceCleanupSweeper");
			m_samlNonceCleanupSweeperThread = new Thread(m_samlNonceCleanupSweeper, "saml-nonce-cleanup");
			m_samlNonceCleanupSweeper.addThread(m_samlNonceCleanupSweeperThread);
			m_samlNonceCleanupSweeperThread.start();
		}
	}

	/*
	 * shutdown
	 */
	@Override
	protected void shutdown( Context ctx ) throws Exception {
		// Interrupts each worker thread that is still alive. The loops exit through the
		// InterruptedException thrown from m_monitor.wait, or, in the email loops, through their
		// interrupt checks. The thread fields are nulled, while the instance fields stay set.
		ThreadLogger.log( Level.INFO, logger, "Scheduler.shutdown() called." );
		
		/*
		 * interrupt health check, sweeper, asset sweeper, asset end sweeper, cqEmailer and builder
		 */
		if (m_healthCheckThread!= null && m_healthCheckThread.isAlive()) {
			m_healthCheckThread.interrupt();
			m_healthCheckThread = null;
		}
		if (m_sweeperThread != null && m_sweeperThread.isAlive()) {
			m_sweeperThread.interrupt();
			m_sweeperThread = null;
		}
		if (m_assetSweeperThread != null && m_assetSweeperThread.isAlive()) {
			m_assetSweeperThread.interrupt();
			m_assetSweeperThread = null;
		}
		if (m_assetEndSweeperThread != null && m_assetEndSweeperThread.isAlive()) {
			m_assetEndSweeperThread.interrupt();
			m_assetEndSweeperThread = null;
		}
		if (m_oneTimeTokenCleanupThread != null && m_oneTimeTokenCleanupThread.isAlive()) {
			m_oneTimeTokenCleanupThread.interrupt();
			m_oneTimeTokenCleanupThread = null;
		}
		if (m_cqEmailerThread != null && m_cqEmailerThread.isAlive()) {
			m_cqEmailerThread.interrupt();
			m_cqEmailerThread = null;
		}
		if (m_builderThread != null && m_builderThread.isAlive()) {
			m_builderThread.interrupt();
			m_builderThread = null;
		}
		if (m_helpmapSynchronizerThread != null && m_helpmapSynchronizerThread.isAlive()) {
			m_helpmapSynchronizerThread.interrupt();
			m_helpmapSynchronizerThread = null;
		}
		if (m_samlNonceCleanupSweeperThread != null && m_samlNonceCleanupSweeperThread.isAlive()) {
			m_samlNonceCleanupSweeperThread.interrupt();
			m_samlNonceCleanupSweeperThread = null;
		}
	}

	/**
	 * Builds and sends one email action and counts it in returnMap under total-* and completed-*
	 * keys, stored as decimal strings. The body is the action's BODY, or a rich template fetched
	 * for AF_CQ_EMAIL_TEMPLATE, or a localized template named by AF_AD_EMAIL_TEMPLATE;
	 * TemplateUtil.formatDetails then fills its placeholders from the details. On success the
	 * action is marked complete and any recorded SMTP failure is cleared. The method is
	 * synchronized on the instance, so one instance sends one mail at a time.
	 */
	private synchronized boolean sendEmail(BatchAction action, boolean bUseParticipantsEmails, Map<String,String> returnMap, 
			Context ctx, boolean isCQThread) throws Exception {
		ThreadLogger.log( Level.INFO, logger, "Scheduler Sending Email");
		// Without SMTP hosts, the action is set to retry when cqEmailerRetryOnException is on and
		// to error otherwise, and false is returned before any counter changes.
		if (!isSMTPConfigured()){
			ThreadLogger.log( Level.ERROR, logger, "Scheduler Aborting email action "+ action +" because SMTP is not configured.");
			action.updateStatus(ctx,ConfigProperty.cqEmailerRetryOnException?Action.STATUS_RETRY:Action.STATUS_ERROR);
			return false;
		}
		// Rich text email that does not use a CQ template
		Boolean isNonCQRichTextEmail = (action.m_details.get(FieldName.AF_AD_RICH_TEXT_EMAIL) != null) && !action.m_details.get(FieldName.AF_AD_RICH_TEXT_EMAIL).isEmpty()
				&& (action.m_details.get(FieldName.AF_AD_RICH_TEXT_EMAIL).equals("true"))?true:false;
		
		// A non-empty template id makes this a rich template email. That case wins over the rich
		// text flag, both in the counters below and in the choice of send path.
		String richTemplateId = action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE);
		
		// A counter is absent until first used: the first CQ email sets total-cq-emails to "1",
		// the second parses it and stores "2".
		if ((richTemplateId != null) && !richTemplateId.isEmpty()) {
			if (returnMap.containsKey("total-cq-emails"))
			{
				Integer totalCQEmailActions = Integer.parseInt(returnMap.get("total-cq-emails"));
				totalCQEmailActions++;
				returnMap.put("total-cq-emails", totalCQEmailActions.toString());
			}
			else
				returnMap.put("total-cq-emails", "1");
		}
		else if (isNonCQRichTextEmail){
			if (returnMap.containsKey("total-rich-text-emails"))
			{
				Integer totalRTEmailActions = Integer.parseInt(returnMap.get("total-rich-text-emails"));
				totalRTEmailActions++;
				returnMap.put("total-rich-text-emails", totalRTEmailActions.toString());
			}
			else
				returnMap.put("total-rich-text-emails", "1");
		}
		else{
			if (returnMap.containsKey("total-plain-emails"))
			{
				Integer totalPlainEmailActions = Integer.parseInt(returnMap.get("total-plain-emails"));
				totalPlainEmailActions++;
				returnMap.put("total-plain-emails", totalPlainEmailActions.toString());
			}
			else
				returnMap.put("total-plain-emails", "1");
		}
		// Escapes first and last names in place. details is therefore the same map as
		// action.m_details, so every later put into details also lands in the action.
		Map<String,String> details = escapeFields(action.m_details);

		String lang = action.m_lang;
		String templatePath = null;
			
		String template = details.get( FieldName.AF_AD_EMAIL_TEMPLATE );
		String body = action.m_action.getString( Action.BODY );
		String scoId = details.get( FieldName.AF_EMAIL_SCO_ID );
		Sco sco = null;
		Row scoInfo = null;
		// The SCO is fetched only when the details name one. Otherwise scoInfo stays null, which
		// rules out the rich template branch and the event checks further down.
		if(scoId != null) {
			sco = new Sco();
			sco.set(Sco.ID, scoId);
			scoInfo = ctx.fetch( sco );
		}	
		// Preview emails get the fixed document URL "preview-email" in place of a real one.
		if ("true".equalsIgnoreCase(details.get(FieldName.AF_IS_PREVIEW))) {
			details.put("document-url", "preview-email");
		}
		
		boolean isCQTemplate = false;
		// The rich template path needs both a template id and a fetched SCO; the fetched template
		// path and body then replace the action's body.
		if ((richTemplateId != null) && !richTemplateId.isEmpty() && scoInfo != null) {
			Map<String,String> resultMap = null;
			try {
				//CQ is configured, throws exception if publish is down
				resultMap = CQManager.fetchRichTemplate(ctx,richTemplateId,scoId, scoInfo.getString(Sco.ACCOUNT_ID));
			} catch (ConnectException e) {
				// The exception is logged and rethrown so the caller can retry the action; the
				// total counter raised above stays raised.
				logger.warn("Error occurred while retrieving CQ template, action: " + action.getActionId().getDatabaseId(), e);
				throw e;
			}
	
			/*
			 * Update Progress for for scheduler thread
			 */
			updateJobProgress();
			templatePath = resultMap.get("template-path");
			body = resultMap.get("body");
			isCQTemplate = true;
	
			/* We know the action and the sco id, we need to get creator principal to close the loop
					 * and replace the placeholder - {creator-key}
					 */
			Id emailPrincipalId= null;
			// The principal id fills the creator placeholder. When no principal is found, the id
			// stays null and the NoData exception is swallowed.
			if(action.m_action.contains(Action.ACL_ID)) {
				try {
					Row emailPrinicpal = new Principal(action.getAclId());
					emailPrinicpal = ctx.fetch(emailPrinicpal);
					emailPrincipalId = emailPrinicpal.getId(Principal.ID);
				}catch(StatusException.NoData nod){}
			}
			//Need to get localized data form Sco/Event info
			if(Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE) ))
				lang = scoInfo.getString(Sco.LANG);
	
			// For event SCOs the SCO's own language replaces the action's. Marker replacement gets
			// a copy of the details, so changes it makes there do not reach the action.
			body = (body!=null) ? NotificationManager.replaceMarkersWithScoInfo(ctx, lang, scoInfo, emailPrincipalId, body, new HashMap<>(action.m_details),
					isCQTemplate, isCQTemplate) : "";
	
			String subject = action.m_details.get(FieldName.AF_AD_EMAIL_SUBJECT);
			subject = (subject != null) ? NotificationManager.replaceMarkersWithScoInfo(ctx, lang, scoInfo, subject, new HashMap<>(action.m_details), false) : "";
			
			// The HTML calendar text turns each literal backslash-n pair into a br tag, so line
			// breaks survive in the HTML part.
			String iCalText = NotificationManager.getIcalText(details, emailPrincipalId, lang, scoInfo, ctx, action.m_action.getId(Action.ID));
			String iCalTextHtml = NotificationManager.getIcalTextHtml(details, emailPrincipalId, lang, scoInfo, ctx, action.m_action.getId(Action.ID), true);
			details.put("ical-text", iCalText);
			details.put("ical-text-html", iCalTextHtml.replaceAll("\\\\n", "<br />"));
			
			NotificationManager.addEmailAliasRelatedDetails(ctx, sco, action.m_details, action.getActionId());
			// Stores the resolved subject back into action.m_details, which is the same map as
			// details, so the formatting step below uses it.
			action.m_details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
		}
		else if (isNonCQRichTextEmail){
			// For rich text emails without a template id, the rich text assets entry serves as the
			// template path.
			templatePath = action.m_details.get(FieldName.AF_AD_RICH_TEXT_ASSETS);
		}
		details.put( "email-body", body );
		String aboutAdobe = (String)LocalizedMessages.getMessage( lang, Action.ABOUT_ADOBE_STRING, false );
		details.put(Action.ABOUT_ADOBE_STRING, aboutAdobe);
		// A contact the action already carries is kept. Only user-create emails take the contact
		// from Mail.getAddress; all others use the raw system email.
		if (details.containsKey("account-contact") == false) {
			// Only for user-create is the contact set from Mail.getAddress.
			if( "user-create".equals(template)) {
				details.put("account-contact", Mail.getAddress(ConfigProperty.systemEmail));
			} else {
				details.put("account-contact", ConfigProperty.systemEmail);
			}
		}
		
		String encoding = ( String )LocalizedMessages.getMessage( lang, "email-encoding", false );
		
		// Load template from resource
		if(template != null){
			// A named template replaces the body with its localized message. If that message is
			// missing, a default template is used instead and participant emails are turned on.
			details.put("LANG", lang); 
			body = (String)LocalizedMessages.getMessage( lang, template, false );
			if(body == null){
				if (details.containsKey(FieldName.AF_CQ_EMAIL_TEMPLATE)) {
					body = (String)LocalizedMessages.getMessage( lang, "default-rich-email-template");
				} else {
					body = (String)LocalizedMessages.getMessage( lang, "default-email-template");
					// Falling back to the plain default template turns a rich text email into a
					// plain one, so its total counter is lowered again; for example a first such
					// email goes from 1 back to 0.
					if(isNonCQRichTextEmail) {
						
						//Update counters if rich text tries for non-cq sends
						isNonCQRichTextEmail = false;
						Integer totalRTEmailActions = Integer.parseInt(returnMap.get("total-rich-text-emails"));
						totalRTEmailActions--;
						returnMap.put("total-rich-text-emails", totalRTEmailActions.toString());
						
					}
				}
				bUseParticipantsEmails = true;
			}
		}

		boolean setFromAddressSystemAdmin = false;
		boolean setSenderAddressSystemAdmin = false;
		Row acl = null;
		// The Acl row for the action id supplies the account. Account-level actions have none, so
		// they skip the feature checks and leave use-sender-email as it is.
		try {
			acl = ctx.fetch( new Acl( action.getActionId()));
		} catch(StatusException.NoData noData) {
			//in case of account level action as there wll be no acl.
		}
		if (acl != null) {
			Id accountId  = acl.getId(Acl.PARENT_ID);
			
			// When this feature is disabled, the from address is later rewritten to the system
			// email through Mail.setFromSystemEmail.
			if(FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN))
				setFromAddressSystemAdmin = true;
			
			if(FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN)) {
			
				// The sender is forced to the system email only when that address validates.
				// Otherwise the flag becomes false and the problem is logged.
				if ( Mail.validateEmail( ConfigProperty.systemEmail) ) {
					setSenderAddressSystemAdmin = true;
					action.m_details.put( "use-sender-email", "true" );
					if( action.m_details.get( "sender-email" ) == null ){
						details.put( "sender-email", ConfigProperty.systemEmail);
					}
				}
				else {
					action.m_details.put( "use-sender-email", "false" );
					ThreadLogger.log( Level.INFO, logger, "system email is not configured properly." );
				}
			} else {
				action.m_details.put( "use-sender-email", "false" );
			}
		}
		
		// Course notifications without an end date get one 30 days after their begin date:
		// 86400000 ms times 30 is 2592000000 ms, so a begin of 1 March 00:00 gives an end of 31
		// March 00:00.
		if ( !details.containsKey( FieldName.AF_AD_DATE_END_ISO_8601 ) && details.containsKey( FieldName.AF_AD_DATE_BEGIN_ISO_8601 ) &&
				details.containsKey( "email-template" ) && Action.COURSE_NOTIFICATION.equalsIgnoreCase( details.get( "email-template" ) ) ) {
			String beginDateStr = details.get( FieldName.AF_AD_DATE_BEGIN_ISO_8601 );
			Date beginDate = Row.toDate(beginDateStr, ctx.getTimezone());
			long endDateInMillis = beginDate.getTime() + ( 86400000L * 30 );
			String endDateStr = Row.toISO8601( endDateInMillis, ctx.getTimezone(), true );
			details.put( FieldName.AF_AD_DATE_END_ISO_8601, endDateStr );
		}
		
		//Adding time-stamp to ical file that is sent to customers
		//We send this date as UTC, customers however have to make sense of it so should be aware that this
		//is in UTC when doing time offset calculation
		details.put("cal-timestamp",
				Row.toISO8601(ctx.getDate().getTime(), TimeZone.getTimeZone("UTC"), true));
		
		// Placeholders are filled only after all details have been set. The attendee step below
		// formats the body a second time, because the lines it inserts can carry placeholders of
		// their own.
		body = TemplateUtil.formatDetails(body, details, true, true);
		body = body.trim();
		
		if( body.contains("{AttendeeEntry}") ){
			// Without participant emails, the placeholder becomes the single old-style entry and
			// the SCO id is removed from details before the second formatting.
			if (!bUseParticipantsEmails) {
				details.remove(FieldName.AF_EMAIL_SCO_ID);
				String szParticipantEntryOld = (String)LocalizedMessages.getMessage( lang, "meeting-participant-entry-old" );
				body = body.replaceAll( "\\{AttendeeEntry\\}", szParticipantEntryOld);
			}
			else {
				// Add a line in the email to spell out the participants interested
				// in receiving email
				String recipientType = details.get( FieldName.AF_AD_RECIPIENT_TYPE );
				
				// we only want to fetch the participants if we know who they are
				String permission = null;
				String szParticipantEntryReplacement="";
				// Participants are listed only when both the recipient type and the SCO are known;
				// otherwise the placeholder becomes an empty string.
				if( (recipientType != null) && (scoId != null) ){
					String szParticipantEntry = (String)LocalizedMessages.getMessage( lang, "meeting-participant-entry" );
					// An unknown recipient type leaves permission null, so principals are listed
					// without any permission filter.
					if( recipientType.equals("permission-host")) {
						permission = AclEntry.HOST;
					} else if( recipientType.equals("permission-presenter") ){
						permission = AclEntry.MINI_HOST;
					} else if( recipientType.equals("permission-view") ){
						permission = AclEntry.VIEW;
					}
		
					// A listing failure is logged, and the placeholder is replaced with whatever
					// lines were gathered before it.
					try {
						// Fetch all participants with the proper permission and append them
						// to the placeholder string in the email
						String[] permissions = (permission != null) ? new String[] { permission } : null;
						Rows rows = ScoDAL.listPrincipals(ctx, sco, permissions, false, null, DBRows.ResultType.LIST);
			
						Iterator<Row> iter = rows.iterator();
						while( iter.hasNext() ) {
							Row row = iter.next();
							if( !row.isNull( FieldName.AF_EMAIL ) ){
								// Each participant with an email adds one line: the localized
								// entry with {email-to} replaced, followed by CRLF.
								szParticipantEntryReplacement += szParticipantEntry.replaceAll( "\\{email-to\\}", row.getString( FieldName.AF_EMAIL) ) + "\r\n";
							}
						}
					} catch (Exception exp){
						ThreadLogger.log( Level.INFO, logger, "Exception thrown", exp );
					}
				}
				//replace placeholder string with the addresses
				body = body.replaceAll( "\\{AttendeeEntry\\}", szParticipantEntryReplacement );
			}
			body = TemplateUtil.formatDetails(body, details, true, true);
			body = body.trim();
		}
		
		boolean bccTemplateExists = false;	
		// A non-empty bcc template, named after the template plus "-bcc", is sent as a separate
		// internal mail after a successful send, and it turns off the normal bcc.
		String bccTemplate = (String)LocalizedMessages.getMessage( ConfigProperty.bccLang, template+"-bcc", false );
		
		if (bccTemplate != null) {
			bccTemplate = TemplateUtil.formatDetails(bccTemplate, details, true, true);
			bccTemplate = bccTemplate.trim();
			
			if (bccTemplate.length() > 0) {
				bccTemplateExists = true;
			}
		}
		
		// Enterprise accounts bcc by default unless a bcc template exists. An event SCO with BCC
		// emails always bccs, even when a bcc template exists.
		boolean sendBcc = AccountManager.isEnterprise() && !bccTemplateExists;
		
		if (scoInfo != null && Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE) )) {
			if (details.get(FieldName.AF_BCC_EMAILS) != null && !details.get(FieldName.AF_BCC_EMAILS).isEmpty() )
				sendBcc = true;
		} 
		
		// Get the attachment if there is one
		String attachment = null;
		Sco contentSco = null;
		String fileName = details.get( FieldName.AF_AD_DOCUMENT_NAME );
		String contentId = details.get( FieldName.AF_AD_DOCUMENT_ID );
		// Attachments are built only for the attachment template, and only when both a file name
		// and a content id are present. The content's input asset is installed first, so that
		// EventManager.getAsset can read the file.
		if( (fileName != null) && !fileName.isEmpty() && (contentId != null) && !contentId.isEmpty() ){
			
			if(Action.TEMPLATE_ATTACHMENT_MAIL.equals(template) ) {
				contentSco = new Sco();
				contentSco.set(Sco.ID, contentId);
				Asset asset = DataManager.getAsset(ctx, contentSco, ScoAsset.TYPE_INPUT );
				if( asset != null ){
					ActionRequest installReq;
					installReq = new ActionRequest( asset, ctx );
					ctx.dispatch( "asset-install", installReq, new ActionResponse() );
					attachment = EventManager.getAsset( ctx, asset, fileName );
				}
			}
		}
		
		//if external and activation email is sent. We need to add ?from=systemEmail param in the activation email.
		if (setFromAddressSystemAdmin) {
			body = Mail.setFromSystemEmail(body);
		}
		// Three send paths match the three counter groups: rich template, rich text and plain. The
		// rich template path passes the from flag; the other two pass the sender flag.
		boolean success;
		if ((richTemplateId != null) && !richTemplateId.isEmpty()) {	
			// Send rich emails
			success = Mail.sendRichHtmlEmail(body, ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, 
							ConfigProperty.smtpPassword, setFromAddressSystemAdmin, sendBcc, templatePath, (sco != null) ? sco.getId(Sco.ID) : null, ctx, isCQThread);
			if (success) {
				if (returnMap.containsKey("completed-cq-emails"))
				{
					Integer completedCQEmailActions = Integer.parseInt(returnMap.get("completed-cq-emails"));
					completedCQEmailActions++;
					returnMap.put("completed-cq-emails", completedCQEmailActions.toString());
				}
				else
					returnMap.put("completed-cq-emails", "1");
			}
		} else if(isNonCQRichTextEmail){
				// Send rich text without audio/video assets
				success = Mail.sendRichHtmlEmail(body, ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, 
								ConfigProperty.smtpPassword, setSenderAddressSystemAdmin, sendBcc, templatePath, null, ctx, isCQThread);
				if (success) {
					if (returnMap.containsKey("completed-rich-text-emails"))
					{
						Integer completedRTEmailActions = Integer.parseInt(returnMap.get("completed-rich-text-emails"));
						completedRTEmailActions++;
						returnMap.put("completed-rich-text-emails", completedRTEmailActions.toString());
					}
					else
						returnMap.put("completed-rich-text-emails", "1");
				}
		} else {
			// Send plain text
			success = Mail.sendMail(body, encoding, setSenderAddressSystemAdmin, sendBcc, attachment);
				
			if (success) {
				if (returnMap.containsKey("completed-plain-emails"))
				{
					Integer completedPlainEmailActions = Integer.parseInt(returnMap.get("completed-plain-emails"));
					completedPlainEmailActions++;
					returnMap.put("completed-plain-emails", completedPlainEmailActions.toString());
				}
				else
					returnMap.put("completed-plain-emails", "1");
			}
		}
		// Only a successful send marks the action complete and sends the internal bcc mail. It
		// also clears a recorded SMTP failure in the cached health data, so the health check stops
		// counting that failure.
		if (success) {
			action.updateStatus( ctx, Action.STATUS_COMPLETE );
			if (bccTemplateExists) { // Send internal email
				Mail.sendMail(bccTemplate, encoding, setSenderAddressSystemAdmin, false, null);
			}
			Cache cache = LocalCacheManager.getCache( "SERVERSTATS" );
			ServerHealthCheckData data = (ServerHealthCheckData) cache.get( new HealthCheckKey( String.valueOf( ConfigProperty.hostId.getDatabaseId( ) ) ) );
			if (data != null && data.hasSmtpFailed()) {
				data.setSmtpFailed( false );
				data.setNumberFailures( 0L );
			}
		}
		return success;
	}
	
	
	/**
	 * Replaces first and last name values with their escapeHtml4 form and returns the same map.
	 * Only values of existing keys change during the keySet loop, so the map's structure stays the
	 * same.
	 */
	private Map<String, String> escapeFields(Map<String, String> m_details) {
		for(String key:m_details.keySet()) {
			if(FieldName.AF_FIRST_NAME.equals(key) || FieldName.AF_LAST_NAME.equals(key)){
				m_details.put(key, StringEscapeUtils.escapeHtml4(m_details.get(key)));
			}
		}
		return m_details;
	}


	/**
	 * Hands one notification action to NotificationManager.notificationCallback, then copies its
	 * result and its ignore-retry-count and never-retry flags into returnMap for the caller. A
	 * ConnectException is rethrown after the result is set to error; any other exception is logged
	 * and also sets the result to error. The method returns false only when SMTP is not configured
	 * and true otherwise, even on failure, so callers must read the result from returnMap. The
	 * newDate parameter is reassigned only locally.
	 */
	private synchronized boolean sendNotification( BatchAction action, Date newDate, Map<String,String> returnMap,
			Context ctx, boolean isCQThread ) throws Exception {
		ThreadLogger.log( Level.INFO, logger, "Scheduler Notifying");
		if (!isSMTPConfigured()){
			ThreadLogger.log( Level.ERROR, logger, "Scheduler Aborting notification action "+ action +" because SMTP is not configured.");
			// Unlike sendEmail, a missing SMTP setup always sets error here, whatever the retry
			// setting.
			action.updateStatus(ctx,Action.STATUS_ERROR);
			return false;
		}
		
		String richTemplateId = action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE);
		
		if ((richTemplateId != null) && !richTemplateId.isEmpty()) {
			if (returnMap.containsKey("total-cq-notifications"))
			{
				Integer totalCQNotificationActions = Integer.parseInt(returnMap.get("total-cq-notifications"));
				totalCQNotificationActions++;
				returnMap.put("total-cq-notifications", totalCQNotificationActions.toString());
			}
			else
				returnMap.put("total-cq-notifications", "1");
		}
		else{
			if (returnMap.containsKey("total-plain-notifications"))
			{
				Integer totalPlainNotificationActions = Integer.parseInt(returnMap.get("total-plain-notifications"));
				totalPlainNotificationActions++;
				returnMap.put("total-plain-notifications", totalPlainNotificationActions.toString());
			}
			else
				returnMap.put("total-plain-notifications", "1");
		}
		Map<String,String> notifyResult = new HashMap <String,String>();
		String resultCode = null;
		try{
		
		// The pending-update lock is held because the callback receives m_pendingActionUpdates,
		// which flushPendingActions drains under the same lock.
		synchronized (m_pendingActionUpdates) {
		newDate = NotificationManager.notificationCallback(ctx, action, action.m_lang, m_pendingActionUpdates, 
				Row.toISO8601(ctx.getDate().getTime(), TimeZone.getTimeZone("UTC"), true), notifyResult, isCQThread);
		}
		resultCode = notifyResult.get("result");
		}
		catch (ConnectException e) {
			resultCode = Action.STATUS_ERROR;
			logger.warn("Connection error occurred while processing action: " + action.getActionId().getDatabaseId(), e);
			throw e;
		} catch (Exception ex) {
			resultCode = Action.STATUS_ERROR;
			logger.warn("Error occurred while processing action: " + action.getActionId().getDatabaseId(), ex);
		} finally {
			// Runs on every path, so never-retry or ignore-retry-count flags left in the shared
			// map by the previous action are removed when this result lacks them.
			returnMap.put("result", resultCode);
	
			if(notifyResult.containsKey("ignore-retry-count")) {
				returnMap.put("ignore-retry-count", notifyResult.get("ignore-retry-count"));
			} else {
				returnMap.remove("ignore-retry-count");
			}
			if(notifyResult.containsKey("never-retry")) {
				returnMap.put("never-retry", notifyResult.get("never-retry"));
			} else {
				returnMap.remove("never-retry");
			}
		}
		if ((richTemplateId != null) && !richTemplateId.isEmpty()) {
			// The completed counters depend on notifyResult's result being "complete", so an error
			// path never raises them.
			if ("complete".equals(notifyResult.get("result"))) {
				if (returnMap.containsKey("completed-cq-notifications"))
				{
					Integer completedCQNotificationActions = Integer.parseInt(returnMap.get("completed-cq-notifications"));
					completedCQNotificationActions++;
					returnMap.put("completed-cq-notifications", completedCQNotificationActions.toString());
				}
				else
					returnMap.put("completed-cq-notifications", "1");
			}
		}
		else{
			if ("complete".equals(notifyResult.get("result"))) {
				if (returnMap.containsKey("completed-plain-notifications"))
				{
					Integer completedPlainNotificationActions = Integer.parseInt(returnMap.get("completed-plain-notifications"));
					completedPlainNotificationActions++;
					returnMap.put("completed-plain-notifications", completedPlainNotificationActions.toString());
				}
				else
					returnMap.put("completed-plain-notifications", "1");
			}
		}
		Cache cache = LocalCacheManager.getCache( "SERVERSTATS" );
		ServerHealthCheckData data = (ServerHealthCheckData) cache.get( new HealthCheckKey( String.valueOf( ConfigProperty.hostId.getDatabaseId( ) ) ) );
		if (data != null && data.hasSmtpFailed()) {
			data.setSmtpFailed( false );
			data.setNumberFailures( 0L );
		}
		return true;
	}

	/**
	 * Entry point of every worker thread. An interrupt is logged, and the thread is removed from
	 * its instance's count so a restart can add a new one. Any other Throwable from the builder or
	 * CQ emailer is only logged as a dead thread. From the other loops it is recorded as an
	 * "other" failure when that fast fail is disabled, and otherwise leads to a shutdown request.
	 * If handling the error itself throws, shutdown is requested anyway.
	 */
	@Override
	public void run() {
		ThreadLogger.setThreadLogger( LogManager.getLogger( "SCHEDULER" ) );
		try {
			String logMessage = getName() + " (thread:"+Thread.currentThread().getName()+") starting"
					+ ", sleepLength(ms)=" +m_sleepLength
					+ ", sliceLength(ms)=" + m_sliceLength
					+ ", timeout=" + getProcessingTimeout()
					+ ", maxThreads=" + m_maxThreads;
			ThreadLogger.log( Level.INFO, logger, logMessage);
			// Instances are told apart by identity against the static fields; an instance that
			// matches none of them returns at once and its thread ends.
			if (this == m_sweeper)
				runSweeper();
			else if (this == m_healthChecker)
				runHealthCheck();
			else if (this == m_assetSweeper)
				runAssetSweeper();
			else if (this == m_assetEndSweeper)
				runAssetEndSweeper();
			else if (this == m_oneTimeTokenCleanupSweeper)
				runOneTimeTokenCleanupSweeper();
			else if (this == m_cqEmailer)
				runCQEmailer();
			else if (this == m_builder)
				runBuilder();
			else if (this == m_helpmapSynchronizer)
				runHelpmapSynchronizer();
			else if (this == m_samlNonceCleanupSweeper)
				runSamlNonceCleanupSweeper();
		} catch( InterruptedException ie) {
			String logMessage = getName() + " (thread:"+Thread.currentThread().getName()+
					") thread interrupted, stopping...";
			ThreadLogger.log( Level.INFO, logger, logMessage );
			removeThread(Thread.currentThread());
		} catch( Throwable t ) {
			try{
				String logMessage = "Scheduler Exception occurred in run method: " + t.getMessage();
				ThreadLogger.log( Level.INFO, logger, logMessage);
				ThreadLogger.log( Level.INFO, logger, t);
				if ((this == m_cqEmailer) || (this == m_builder)) {
					ThreadLogger.log( Level.ERROR, logger, getName() + " thread died", t );
				} else {
					Cache cache = LocalCacheManager.getCache("SERVERSTATS");
					ServerHealthCheckData data = (ServerHealthCheckData) cache.get(new HealthCheckKey(String.valueOf(ConfigProperty.hostId.getDatabaseId())));
					
					ServerConfigKey sck = new ServerConfigKey("serverconfig", 
							ConfigProperty.hostId.getDatabaseId());
					ServerConfig sc = (ServerConfig) cache.get(sck);
					if (sc == null) {
						sc = new ServerConfig(true);
						cache.put(sck, sc);
					}
					boolean ignoreFailure = sc.isOtherFastFailDisabled();
					if (ignoreFailure) {
						data.setOtherFailed(true);
						data.setTimeLastFailure(System.currentTimeMillis());
						data.setNumberFailures(data.getNumberFailures() + 1);
						data.setNumberGoodChecksSinceFailure(0);
						cache.put(new HealthCheckKey(String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);

					} else {
						Main.requestShutdown(1);
					}
				}
			} catch (Throwable t2) { //must suppress exception being thrown
				ThreadLogger.log( Level.ERROR, logger, "Scheduler Unrecoverable exception in scheduler. Shutting server down.");
				String logMessage = t2.getMessage();
				ThreadLogger.log( Level.INFO, logger, logMessage);
				ThreadLogger.log( Level.ERROR, logger, t2);
				logMessage = "Shutting down.";
				ThreadLogger.log( Level.INFO, logger, logMessage);
				Main.requestShutdown(1);
			}
		}
	}

	/**
	 * doSweep catches its own errors, so the loop normally ends only through an interrupt during
	 * the wait. Progress is stamped after each pass; the wait that follows is not counted as
	 * progress, so the sweep timeout has to exceed the sleep length.
	 */
	private void runSweeper( ) throws Exception {
		while( true ) {
			doSweep();
			updateJobProgress();
			
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

	/**
	 * Only the controller cleans tickets. The threshold is now minus the configured delay in
	 * minutes; for example a delay of 60 at 12:00 passes 11:00 to cleanupOldTickets.
	 */
	private void runOneTimeTokenCleanupSweeper( ) throws Exception {
		while( true ) {
			if( isController() ) {
				Context ctx = null;
				try {
					ctx = new Context("identity-token-cleanup-sweeper");
					Date dateThreshold = DateUtils.addMinutes( ctx.getDate(), -ConfigProperty.oneTimeTokenCleanupSweeperProcessingDelay);
					IdentityTicketManager.cleanupOldTickets( ctx, dateThreshold );
				} catch( Exception e ) {
					logger.warn("Exception thrown in identity ticket sweeper", e);
				} finally {
					if( null != ctx ) {
						ctx.close();
					}
				}
			}
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

	/**
	 * Only the controller runs this. It ends at most assetEndSweeperMaxAssetsProcessedPerRun
	 * assets per pass and stamps progress after each one, so a long batch is not taken for a hang.
	 */
	private void runAssetEndSweeper( ) throws Exception {
		while( true ) {
			if( isController() ) {
				Context ctx = null;
				try {
					ctx = new Context("asset-end-date-sweeper");
					Rows assets = RoomAssetManager.getAssetBatchToEnd(ctx, ConfigProperty.assetEndSweeperProcessingDelay,
							ConfigProperty.assetEndSweeperMaxAssetsProcessedPerRun);
					if (assets.rowCount() == 0)
						logger.info("All assets has been ended");
					Iterator<Row> iter = assets.iterator();
					while (iter.hasNext()) {
						Row asset = iter.next();
						RoomAssetManager.endAsset(ctx, asset);
						updateJobProgress();
					}
				} catch( Exception e ) {
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", e );
				} finally{
					if( null != ctx ) {
						ctx.close();
					}
				}
			}
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}
	
	/**
	 * Only the controller runs the nonce cleanup. Errors are logged as warnings and the loop goes
	 * on.
	 */
	private void runSamlNonceCleanupSweeper() throws Exception {
		while (true) {
			if (isController()) {
				Context ctx = null;
				try {
					ctx = new Context("saml-nonce-cleanup-sweeper");
					ReplayAttackSSOUtil.samlNonceCleanup(ctx);
				} catch (Exception e) {
					logger.warn("Exception thrown in saml nonce sweeper", e);
				} finally {
					if (null != ctx) {
						ctx.close();
					}
				}
			}
			synchronized (m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

	
	/**
	 * cqEmailerRetryOnException selects the retrying variant, which counts attempts per action and
	 * always fetches with first pass false.
	 */
	private void runCQEmailer( ) throws Exception {
		while( true ) {
			if((ConfigProperty.cqEmailerRetryOnException)) {
				doCQEmailsWithRetry();
			} else {
				doCQEmails();
			}
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}
	
	/**
	 * Exceptions that doServerHealthCheck lets through end the loop and reach run's handler, which
	 * may request shutdown.
	 */
	private void runHealthCheck( ) throws Exception {
		while( true ) {
			doServerHealthCheck();
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

	/**
	 * Runs on every host, not only the controller. Failures are logged at info level and the loop
	 * goes on.
	 */
	private void runAssetSweeper( ) throws Exception {
		while( true ){
			Context ctx = null;
			try{
				ctx = new Context("asset-sweeper");
				ClusterManager.assetSweep( ctx );
			} catch(Exception e) {
				ThreadLogger.log( Level.INFO, logger, "Exception thrown", e );
			} finally {
				if( null != ctx ) {
					ctx.close();
				}
			}
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

	/**
	 * doBuilder returns at once on non-controllers, so those hosts only wake up and go back to
	 * waiting.
	 */
	private void runBuilder( ) throws Exception {
		while( true ){
			doBuilder();
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

	/**
	 * Only the controller checks this. It dispatches helpmap-update when the earliest modified
	 * date is missing or older than connectHelpmapSyncLifespan days; with 7 days on 10 June, a
	 * date before 3 June triggers the update.
	 */
	private void runHelpmapSynchronizer( ) throws Exception {
		while( true ){
			if( isController() ) {
				Context ctx = null;
				try{
					ctx = new Context("helpmap-synchronizer");
					Date earliestDateModified = HelpDAL.getHelpmapLinksEarliestDateModified(ctx).getDate(Helpmap.DATE_MODIFIED);
					Date dateThreshold = DateUtils.addDays(ctx.getDate(), -ConfigProperty.connectHelpmapSyncLifespan);
					if (earliestDateModified == null || earliestDateModified.before(dateThreshold)) {
						ActionRequest request = new ActionRequest(new HashMap<String,String[]>(), ctx);
						ctx.dispatch( "helpmap-update", request, new ActionResponse() );
					}
				} catch(Exception e) {
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", e );
				} finally {
					if( null != ctx ) {
						ctx.close();
					}
				}
			}
			synchronized(m_monitor) {
				m_monitor.wait(getSleepLength());
			}
		}
	}

		/**
		 * Processes CQ email and notify actions, on mail sender hosts only, within one slice. Each
		 * action is set in progress first. Emails finish inside their own branch, while
		 * notifications and unknown types fall through to a shared reschedule-or-abort step. When
		 * time runs out on the first pass, actions still in progress go back to retry. The mail
		 * transport is closed at the end on every path.
		 */
		private void doCQEmails() throws InterruptedException {
		updateJobProgress();
		if (!isMailSender())
			return;

		long startTime = System.currentTimeMillis();
		long	millis = System.currentTimeMillis();
		List<BatchAction> actions = null;
		Context ctx = null;
		try {
			ctx = new Context("cqEmailer");
			actions = BatchManager.getNewCQEmailActions( ctx, m_firstPass );
			String logMessage = ("cqEmailer: New actions fetched numActionsPending = " + actions.size());
			ThreadLogger.log( Level.INFO, logger, logMessage );

			Map<String,String> emailAndNotifyCounts = new HashMap<String,String> ();
			Iterator<BatchAction> i	= actions.iterator();
			// Stops at the end of the slice or on interrupt; actions not reached stay in the list
			// for the check after the loop.
			while( i.hasNext() && !outtaTime(millis) && !(Thread.currentThread()).isInterrupted()) {
				BatchAction batchAction = i.next();
				boolean isRetryDenied = false;

				logMessage = ("doCQEmails: processing Action - " + batchAction );
				ThreadLogger.log( Level.INFO, logger, logMessage );
				Date newDate = null;
				
				// Retry time is now plus delayEmailRetry minutes in UTC; for example 10:00 with 5
				// gives 10:05. It is used when a send hits a ConnectException.
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				calendar.setTime(ctx.getDate());
				calendar.add(Calendar.MINUTE, ConfigProperty.delayEmailRetry );
				Date retryDate = calendar.getTime();
				try {
					String type = batchAction.getActionType();
					boolean bUseParticipantsEmails = false;
					if( Action.TYPE_EMAIL.equals(type) ) {
						BatchManager.setActionInProgressStatus( ctx, batchAction );
						try {
							// A false result while the action is still in progress means the mail
							// was not sent, so the action goes to retry. A ConnectException writes
							// retry, the retry date and a completion time directly.
							if(!sendEmail( batchAction, bUseParticipantsEmails, emailAndNotifyCounts, ctx, true)
											&& batchAction.getActionStatus().equalsIgnoreCase(Action.STATUS_IN_PROGRESS))
								batchAction.updateStatus( ctx, Action.STATUS_RETRY );
						} catch(ConnectException e) {
							Action updateAction = new Action( batchAction.getActionId() );
							updateAction.set( Action.STATUS, Action.STATUS_RETRY );
							updateAction.set( Action.DATE_SCHEDULED, retryDate );
							updateAction.set( Action.DATE_COMPLETED, ctx.getDate( ) );
							ctx.update( updateAction );
						}
						// Emails skip the shared reschedule step below, because sendEmail has
						// already set the final status on success.
						i.remove();
						continue;
					} else if( Action.TYPE_NOTIFY.equals(type) ) {
						BatchManager.setActionInProgressStatus( ctx, batchAction );
						// The next run is advanced until it is not before now. The cap of 10000
						// steps ends the loop for a schedule that never moves, such as an unknown
						// schedule name, and in that case newDate stays in the past.
						newDate	= getNextActionDate(ctx, batchAction.getAction());
						String LOG_NAME = "NotificationScheduler";
						int infinityShield = 0;
						while( (newDate != null) && newDate.before( ctx.getDate( ) ) ){
							logMessage = (LOG_NAME + " Advancing next notification synchronization date to "+ctx.getDate( ));
							ThreadLogger.log( Level.INFO, logger, logMessage );
							newDate = getNextActionDate(ctx, batchAction.getAction(), newDate);
							if(infinityShield++ > 10000) {
								logMessage = (LOG_NAME + " Error: Could not determine next notification synchronization date");
								ThreadLogger.log( Level.ERROR, logger, logMessage );
								break;
							}	

						}
 
						try {
							boolean isActionProcessed = sendNotification( batchAction, newDate, emailAndNotifyCounts, ctx, true);
							isRetryDenied = Boolean.parseBoolean( emailAndNotifyCounts.get("never-retry"));
							// A false result comes only from missing SMTP. The action is not
							// removed here, but the iterator has moved past it, so it is not seen
							// again in this pass.
							if( !isActionProcessed ) {
								if(batchAction.getActionStatus().equalsIgnoreCase(Action.STATUS_IN_PROGRESS)) {
									batchAction.updateStatus( ctx, Action.STATUS_RETRY );
								}
								continue;
							}
						} catch(ConnectException e) {
							// After a connection error the action is rescheduled below for
							// retryDate instead of its next scheduled date.
							batchAction.updateStatus( ctx, Action.STATUS_RETRY );
							newDate = retryDate;
						}
						i.remove();
					} else {
						logMessage = "Ignored action type in doCQEmails: "+batchAction;
						ThreadLogger.log( Level.WARN, logger, logMessage );
						i.remove();
					}
					// A never-retry result aborts the action with that result as its status.
					// Everything else is rescheduled with newDate, which is null for unscheduled
					// or ignored actions.
					Action updateAction = new Action( batchAction.getActionId() );

					if(isRetryDenied) {
						updateAction.set( Action.STATUS, emailAndNotifyCounts.get( "result" ) );
						BatchManager.abortAction( ctx, updateAction );
					} else {
						updateAction.set( Action.STATUS, batchAction.getActionStatus() );
						BatchManager.rescheduleAction( ctx, updateAction, newDate );
					}
				}
				catch ( StatusException.Invalid.EmailActionInProgress ex ) {
					// An action already in progress is dropped from this pass without any status
					// change.
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", ex );
					i.remove( );
				}
				catch( Throwable t ) {
					// Any other failure marks the action as error and drops it, and the loop
					// continues with the next action.
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
					batchAction.updateStatus( ctx, Action.STATUS_ERROR );
					i.remove();
				}
				updateJobProgress();
			}
			if(i.hasNext()) {
				logger.info( "CQEmailer: ran out of time before sending all emails." );
				// Only on the first pass are leftover in-progress actions set back to retry; on
				// later passes they keep their status.
				if( m_firstPass ) {
					while( i.hasNext() ) {
						BatchAction action = i.next();
						if( Action.STATUS_IN_PROGRESS.equals(action.getActionStatus()) )
							action.updateStatus( ctx, Action.STATUS_RETRY );
					}
				}
			}
			// Set only after a pass that fetched its actions; a fetch error leaves the flag true
			// for the next pass.
			m_firstPass = false;
			
			logMessage = "CQEmailer: Email and Notification Sweep Report " + emailAndNotifyCounts;
			ThreadLogger.log( Level.INFO, logger, logMessage );
			
			logMessage = "CQEmailer Total time in sendCQbasedEmails = " + (System.currentTimeMillis() - startTime) +"ms";
			ThreadLogger.log( Level.INFO, logger, logMessage );

		}
		catch( Exception e ) {
			String logMessage = "CQEmailer: Error while sending CQ based Emails.";
			ThreadLogger.log( Level.ERROR, logger, logMessage, e );
		}
		finally {
			if ( ctx != null ) {
				try {
					ctx.close( );
				} catch ( Exception ce ) {
					String logMessage = "And can't release context";
					ThreadLogger.log( Level.ERROR, logger, logMessage );
				}
			}
			Mail.closeTransportConnection(true);
		}
	}


	/**
	 * Retrying variant. A failed email or notification goes to retryProcessingAction, which counts
	 * attempts and moves the action to error after cqMaxActionRetryCount. Action types other than
	 * email and notify are marked complete and skipped. Every action the loop reaches is removed
	 * from the list in a finally block. A fetch failure is logged and ends the pass before any
	 * action is touched.
	 */
	private void doCQEmailsWithRetry() throws InterruptedException {
		updateJobProgress();
		if (!isMailSender())
			return;

		long startTime = System.currentTimeMillis();
		long	millis = System.currentTimeMillis();
		List<BatchAction> actions = null;
		Context ctx = null;
		BatchAction batchAction = null;
		
		try {
			ctx = new Context("cqEmailer");
			// Always fetches with first pass false, unlike doCQEmails.
			actions = BatchManager.getNewCQEmailActions( ctx, false );
			logger.info("cqEmailer: New actions fetched numActionsPending = " + actions.size());
		} catch(Exception ex) {
			logger.error( "Error while fetching CQ actions" , ex);
			return;
		}
		try {

			Map<String,String> emailAndNotifyCounts = new HashMap<String,String> ();
			Iterator<BatchAction> i	= actions.iterator();
			boolean isActionProcessed = false;
			Date newDate = null;
			
			// One retry time serves the whole pass; for example 10:00 with a delay of 5 gives
			// 10:05 for every retried action.
			Date retryDate = DateUtils.addMinutes(ctx.getDate(), ConfigProperty.delayEmailRetry);
			while( i.hasNext() && !outtaTime(millis) && !(Thread.currentThread()).isInterrupted()) {
				updateJobProgress();
				batchAction = i.next();
				isActionProcessed = false;
				boolean isRetryDenied = false;
				
				logger.info("Scheduler.doCQEmails: processing action " +  batchAction.getActionId().getDatabaseId() );
				
				// we need to support both email and notification actions
				String type = batchAction.getActionType();
				// Unsupported types are marked complete, so they are never fetched again as new
				// actions.
				if( !Action.TYPE_EMAIL.equals(type) && !Action.TYPE_NOTIFY.equals(type) ) {
					logger.info("Ignored action type in doCQEmailsWithRetry: "+batchAction);					
					batchAction.updateStatus( ctx, Action.STATUS_COMPLETE );
					isActionProcessed = true;
					// remove from list and do not process further
					i.remove();
					continue;
				}

				try {
					// newDate is reset for each action, so a date left by the previous
					// notification cannot leak into this one.
					BatchManager.setActionInProgressStatus( ctx, batchAction );
					newDate = null;
				} catch ( StatusException.Invalid.EmailActionInProgress ex ) {
					// Another sender already holds the action; it is skipped without any status
					// change.
					logger.info("Mail sending concurrency exception on action "+ batchAction.getActionId().getDatabaseId());					
					i.remove( );
					continue; // skip processing of this action, go to the next in the list
				}

				try {
					
					if( Action.TYPE_EMAIL.equals(type) ) {
						// An email that fails without an exception still goes through
						// retryProcessingAction and counts as an attempt.
						isActionProcessed = sendEmail( batchAction, false, emailAndNotifyCounts, ctx, true);
						if(isActionProcessed) {
							batchAction.updateStatus( ctx, Action.STATUS_COMPLETE );
						} else {
							retryProcessingAction(ctx, batchAction, retryDate, false);	
						}
					} else if( Action.TYPE_NOTIFY.equals(type) ) {
						// The date is advanced past now, with the same 10000-step cap as in
						// doCQEmails.
						newDate	= getNextActionDate(ctx, batchAction.getAction());
						int infinityShield = 0;
						while( (newDate != null) && newDate.before( ctx.getDate( ) ) ){
							logger.info("Advancing next notification synchronization date to "+ctx.getDate( ));
							newDate = getNextActionDate(ctx, batchAction.getAction(), newDate);
							if(infinityShield++ > 10000) {
								logger.error("Error: Could not determine next notification synchronization date");
								break;
							}	
						}

						isActionProcessed = sendNotification( batchAction, newDate, emailAndNotifyCounts, ctx, true);
						String sendNotificationResultCode = emailAndNotifyCounts.get( "result" );
						isRetryDenied =  Boolean.parseBoolean( emailAndNotifyCounts.get("never-retry"));
						
						// A completed notification is rescheduled to newDate. A never-retry result
						// aborts the action. Anything else is retried at newDate when there is
						// one, or at retryDate.
						if( isActionProcessed && Action.STATUS_COMPLETE.equals(sendNotificationResultCode) ) {
							// reschedule the action, another email will be sent next time
							Action updateAction = new Action( batchAction.getActionId() );
							updateAction.set( Action.STATUS, batchAction.getActionStatus() );
							BatchManager.rescheduleAction( ctx, updateAction, newDate );
						} else if( isRetryDenied ) {
							// abort action, do not retry
							Action updateAction = new Action( batchAction.getActionId() );
							updateAction.set( Action.STATUS, emailAndNotifyCounts.get( "result" ) );
							BatchManager.abortAction( ctx, updateAction );
							// continue still runs the finally block, so the aborted action is
							// removed from the list as well.
							continue;
						} else {					
							Date nextRun = (newDate != null) ? newDate : retryDate;
							boolean ignoreRetryCount = Boolean.parseBoolean( emailAndNotifyCounts.get("ignore-retry-count"));
							retryProcessingAction(ctx, batchAction, nextRun, ignoreRetryCount);
						}
					}
				} catch(ConnectException exAemConnect) {
					// Connection and authentication failures retry without counting an attempt;
					// any other exception counts one.
					logger.warn("ConnectException while processing action: "+ batchAction.getActionId().getDatabaseId());
					retryProcessingAction(ctx, batchAction, retryDate, true);	
				} catch(AuthenticationFailedException exAFE) {
					logger.warn("AuthenticationFailedException while processing action: " + batchAction.getActionId().getDatabaseId());
					retryProcessingAction(ctx, batchAction, retryDate, true);	
				} catch(Exception ex) {
					logger.warn("Error while processing action: " + batchAction.getActionId().getDatabaseId(), ex);
					retryProcessingAction(ctx, batchAction, retryDate, false);	
				} finally {
					// Runs for every action that reaches the try, so the leftover check after the
					// loop sees only actions that were never started.
					i.remove(); 
				}
			}
			
			updateJobProgress();
			if(i.hasNext()) {
				logger.info( "CQEmailer: ran out of time before sending all emails." );
			}
			// Set unconditionally; this variant does not use the flag when fetching, so the value
			// only matters if the other variant runs later.
			m_firstPass = false;			
			logger.info("CQEmailer: Processed " + emailAndNotifyCounts + " actions in " + 
								(System.currentTimeMillis() - startTime) +" ms" );
		}
		catch( Exception ex ) {
			logger.error( "CQEmailer: Error while sending CQ based Emails." , ex);
		}
		finally {
			if ( ctx != null ) {
				try {
					ctx.close( );
				} catch ( Exception ce ) {
					logger.error( "Cannot release context" , ce);
				}
			}
			
			Mail.closeTransportConnection(true);
		}
	}
	
	/**
	 * Reads the stored retry count (a missing or non-numeric value counts as 0) and adds one. The
	 * action is set to retry while the new count is within cqMaxActionRetryCount or when counting
	 * is ignored, and to error otherwise. The new count is stored either way. With a maximum of 3,
	 * a stored 3 becomes 4 and the action goes to error; with ignoreRetryCount it stays on retry
	 * and the stored count still becomes 4.
	 */
	private void retryProcessingAction(Context ctx, BatchAction batchAction, Date retryDate, boolean ignoreRetryCount) throws Exception {
		int retryCount = NumberUtils.toInt(AclManager.getAclFieldValue(ctx, batchAction.getActionId(), 
				FieldName.AF_AD_ACTION_RETRY_COUNT ));
		retryCount++;
		Action updateAction = new Action( batchAction.getActionId() );
		
		updateAction.set( Action.STATUS, ignoreRetryCount || retryCount <= ConfigProperty.cqMaxActionRetryCount ? 
				Action.STATUS_RETRY : Action.STATUS_ERROR );
		updateAction.set( Action.DATE_SCHEDULED, retryDate );
		ctx.update( updateAction );	

	
		AclField afRetryCount = new AclField( batchAction.getActionId(), FieldName.AF_AD_ACTION_RETRY_COUNT );
		afRetryCount.set( AclField.VALUE, retryCount );
		ctx.update( afRetryCount );
		
	}
	
	

	/**
	 * One sweeper pass. On every host it flushes bandwidth, sweeps active and closing meetings,
	 * processes the transcript and bandwidth queues and cleans cached quotas. The controller then
	 * flushes queued action updates, handles new batch actions within one slice, deletes
	 * attachment SCOs whose emails were all attempted, flushes the updates again, resets live user
	 * usage and closes expired hosts. Progress is stamped between steps so a long pass does not
	 * look like a hang.
	 */
	private synchronized void doSweep( ) throws RemoteException {
		
		long startTime=System.currentTimeMillis();
		String logMessage = "Scheduler Starting doSweep";
		ThreadLogger.log( Level.DEBUG, logger, logMessage );
		updateJobProgress();
		// every so often. flush the transcript/bandwidth numbers
		updateBandwidth();
		logMessage = "Scheduler Finished updateBandwidth";
		ThreadLogger.log( Level.DEBUG, logger, logMessage );
		
		updateJobProgress();		
		//every so often sweep meeting who have a date_active but still have quite some time
		//pending since they can die
		
		activeMeetingsSweep(); 
		
		//reset meetings stuck in S state 
		closingMeetingsSweep();
		
		updateJobProgress();
		long millis = System.currentTimeMillis();
		Context ctx = new Context("sweeper");
		// Auto cleanup is turned on for this context, which stays open for the whole pass.
		ctx.setIsAutoCleanup(true);
		try {
			MeetingShell.processTranscriptQueue(ctx); 
			updateJobProgress();
			MeetingShell.processBandwidthQueue(ctx);
			updateJobProgress();
			
			/*
			 * Cleanup inactive quotas that were retained for days_retained
			 * days after being used for the last time
			 */
			QuotaManager.cleanupCachedQuotas( ctx );
			
			updateJobProgress();
			// Non-controllers stop after the steps every host runs. ctx is nulled so that the
			// finally block does not close it again.
			if(!m_isController) {
				ctx.close( );
				ctx = null;
				return;
			}
			
			// flush previously accumulated action updates
			int initNumPendingUpdates = m_pendingActionUpdates.size();
			int completedPendingUpdates = flushPendingActions(ctx, millis);
			
			if( (initNumPendingUpdates > 0) && logger.isDebugEnabled() ) {
				logMessage = ("Sweeper - Interm Action updates: new/changed actionsUpdated = " + completedPendingUpdates+
						", remaining pendingActionUpdates = " + m_pendingActionUpdates.size());
				ThreadLogger.log( Level.DEBUG, logger, logMessage );
			}
			
			// First get all the new actions for this server or clsuter
			List<BatchAction> actions = BatchManager.getNewActions(ctx, m_firstPass);
			logMessage = (LOG_PREFIX+"New actions fetched numActionsPending = " + actions.size());
			ThreadLogger.log( Level.INFO, logger, logMessage );
			
			m_firstPass = false;

			Iterator<BatchAction> i	= actions.iterator();
			Map<String,String>   emailAndNotifyCounts = new HashMap<String,String> ();  // keeps track on number of emails and notification on this iteration 
			// Per content id, this counts the attachment emails of this pass that were not yet
			// attempted: each one raises the count when seen and lowers it when sent in time. A
			// count of zero at the end means every email was attempted, and the content SCO is
			// then deleted. Three attachment emails for one id with time for only two leave 1, so
			// the content is kept.
			Map<String,Integer> emailAttCounts = new HashMap<String,Integer> ();
			while( i.hasNext() ) {
				updateJobProgress();
				BatchAction action = i.next();
				Date newDate = null;
				boolean isRetryDenied = false;

				try {
					String type = action.getActionType();
					boolean bUseParticipantsEmails = false;
					if( Action.TYPE_EMAIL.equals(type) ) {
						String template = action.m_details.get( FieldName.AF_AD_EMAIL_TEMPLATE );
						String contentId = action.m_details.get( FieldName.AF_AD_DOCUMENT_ID );
						
						if((contentId != null) && !contentId.isEmpty() && Action.TEMPLATE_ATTACHMENT_MAIL.equals(template) ) {
							if (emailAttCounts.containsKey(contentId)) {
								Integer remainingAttEmails = emailAttCounts.get(contentId);
								remainingAttEmails++;
								emailAttCounts.put(contentId, remainingAttEmails);
							} else {
								emailAttCounts.put(contentId, 1);
							}
						}
					
						// Past the slice, the email is skipped but still removed from the list,
						// and its attachment count stays raised.
						if (!outtaTime(millis)) {
							if (emailAttCounts.containsKey(contentId)) {
								Integer remainingAttEmails = emailAttCounts.get(contentId);
								if (remainingAttEmails > 0) {
									remainingAttEmails--;
								}
								emailAttCounts.put(contentId, remainingAttEmails);
							}
							// The return value is not used here; a failed send leaves whatever
							// status sendEmail has already set.
							sendEmail( action, bUseParticipantsEmails, emailAndNotifyCounts, ctx, false );
						}
						i.remove( );
						continue;
					}
					else if( Action.TYPE_NOTIFY.equals(type) ) {
						// Notifications are sent only while the slice lasts.
						if (!outtaTime(millis)) {
							newDate	= getNextActionDate(ctx, action.m_action);
							String LOG_NAME = "NotificationScheduler";
							int infinityShield = 0;
							while( (newDate != null) && newDate.before( ctx.getDate( ) ) ){
								logMessage = (LOG_NAME + " Advancing next notification synchronization date to "+ctx.getDate( ));
								ThreadLogger.log( Level.INFO, logger, logMessage );
								newDate	= getNextActionDate(ctx, action.m_action, newDate);
								if( infinityShield++ > 10000 ) {
									logMessage = (LOG_NAME + " Error: Could not determine next notification synchronization date");
									ThreadLogger.log( Level.ERROR, logger, logMessage );
									break;
								}
							}

							boolean isActionProcessed = sendNotification( action, newDate, emailAndNotifyCounts, ctx, false);
							isRetryDenied =  Boolean.parseBoolean( emailAndNotifyCounts.get("never-retry"));
							// Without SMTP the action stays in the list and the shared reschedule
							// step is skipped.
							if( !isActionProcessed ) {
								continue;
							}
						}
						i.remove( );
						
					} else if( Action.TYPE_THRESHOLD_MONTHLY_EMAIL.equals(type) ) {
						// Inactive or expired accounts get no next date. Otherwise the monthly
						// mail is dispatched and the next date is computed from the account's
						// creation date.
						logMessage = "Scheduler Threshold monthly email";
						ThreadLogger.log( Level.INFO, logger, logMessage );
						Id account = action.getAclId();
						Account	acc  = new Account( account);
						Row		accountInfo = ctx.fetch( acc );
						if (!AccountUtils.isActiveAccount(accountInfo.getString(Account.STATUS)) || 
								accountInfo.getDate(Account.DATE_EXPIRED).before(ctx.getDate())) {
							newDate = null;
						}
						else {
							ActionRequest request = new ActionRequest( new HashMap<String,String[]>(), ctx );
							request.set( Account.ID, account );
							ctx.dispatch( "send-monthly-mail", request, new ActionResponse() );
							updateJobProgress();

							// The next monthly email falls on the account's creation day, in the first
							// month after now, so a short month does not move the later ones.
							newDate = ThresholdManager.getMonthlyEmailsDate(ctx, accountInfo.getDate(Account.DATE_CREATED));
							String LOG_NAME = "SyncScheduler";
							int infinityShield = 0;
							// An earlier date moves forward one calendar month at a time until it
							// is not before now, capped at 10000 steps.
							while( (newDate != null) && newDate.before( ctx.getDate( ) ) ){
								logMessage = (LOG_NAME + " Advancing next directory synchronization date to "+ctx.getDate( ));
								ThreadLogger.log( Level.INFO, logger, logMessage );
								newDate	= getDateAfterOneMonth(newDate);
								if( infinityShield++ > 10000 ) {
									logMessage = (LOG_NAME + " Error: Could not determine next directory synchronization date");
									ThreadLogger.log( Level.ERROR, logger, logMessage );
									break;
								}
							}
						}
						i.remove( );
					} else if( Action.TYPE_ACCOUNT_EXPIRY_REMINDER.equals(type) ) {
						// No next date for inactive accounts, for accounts whose payment type is 0
						// or 1, or for accounts already expired. Otherwise the threshold is the
						// expiry date minus the stored number of days, or minus 30 when none is
						// stored.
						logMessage = "Scheduler Expiry reminder";
						ThreadLogger.log( Level.INFO, logger, logMessage );
						Id account = action.getAclId();
						Account	acc  = new Account( account);
						Row		accountInfo = ctx.fetch( acc );
						Date expiryDate = accountInfo.getDate(Account.DATE_EXPIRED);
						if (!AccountUtils.isActiveAccount(accountInfo.getString(Account.STATUS)) || 
								(!accountInfo.isNull(Account.PAYMENT_TYPE) 
										&& (accountInfo.getLong(Account.PAYMENT_TYPE) == 0L
										|| accountInfo.getLong(Account.PAYMENT_TYPE) == 1L))
										|| expiryDate.before(ctx.getDate())) {
							newDate = null;
						}
						else {
							Calendar calendar = GregorianCalendar.getInstance();
							calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
							calendar.setTime(expiryDate);
							long numOfDays = 0;
							AclField aclField = new AclField(account, FieldName.AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION);
							try {
								Row aclFieldInfo = ctx.fetch(aclField);
								numOfDays = aclFieldInfo.getLong(AclField.VALUE);
							} catch (StatusException.NoData e) {
								numOfDays = 30;
							}
							calendar.add(Calendar.DATE, (int)-numOfDays);
							Date thresholdDate =  calendar.getTime();

							// A run on or after the threshold sends the reminder and schedules the
							// next one. An earlier run only moves the action to the threshold; for
							// example with expiry on 31 December and 30 days, a run on 20 November
							// moves to 1 December.
							if (!action.getActionScheduledDate().before(thresholdDate)) {
								
								try {
									ActionRequest request = new ActionRequest( new HashMap<String,String[]>(), ctx );
									request.set( Account.ID, account );
									ctx.dispatch( "send-account-expiry-mail", request, new ActionResponse() );
								} catch (Exception e) {
									ThreadLogger.log( Level.INFO, logger, "Exception thrown", e );
								}

								// Steps from the scheduled date: 15 days while more than 30 days
								// separate the candidate from expiry, otherwise 7. The first step
								// measures from the threshold. With expiry on 31 December and 30
								// days, a run on 1 December gives 8 December. A date after expiry
								// ends the reminders.
								calendar.setTime(action.getActionScheduledDate());
								newDate = thresholdDate;
								long diff ;
								do {
									diff = expiryDate.getTime() - newDate.getTime();
									diff = diff / (24 * 60 * 60 * 1000);
									calendar.add(Calendar.DATE, (diff> 30) ? 15 : 7);
									newDate = calendar.getTime();
								} while (newDate.before(ctx.getDate()));
								if (newDate.after(expiryDate))
									newDate = null;
							}
							else
								newDate = thresholdDate;
						}
					} else if( Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION.equals(type) ) {
						// Sends the learner mail for the day before the scheduled date and
						// schedules the next run for the day after it: a scheduled 5 May sends for
						// 4 May, and the next run is 6 May.
						logMessage = "Scheduler Learners threshold notification";
						ThreadLogger.log( Level.INFO, logger, logMessage );
						Id account = action.getAclId();
						Account	acc  = new Account(account);
						Row		accountInfo = ctx.fetch(acc);
						if (!AccountUtils.isActiveAccount(accountInfo.getString(Account.STATUS)) || 
								accountInfo.getDate(Account.DATE_EXPIRED).before(ctx.getDate())){
							newDate = null;
						}
						else {
							Calendar calendar = GregorianCalendar.getInstance();
							calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
							calendar.setTime(action.getActionScheduledDate());
							calendar.add(Calendar.DATE, -1);
							ActionRequest request = new ActionRequest(new HashMap<String,String[]>(), ctx);
							request.set(Account.ID, account );
							request.set(ThresholdExceeded.RECORD_DATE, calendar.getTime());
							ctx.dispatch("send-learner-notification-mail", request, new ActionResponse());

							calendar.add(Calendar.DATE, 2);
							newDate = calendar.getTime();
						}
					} else if (Action.TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES.equals(type)) {
						// These two action types compute their own next date, which the shared
						// step below uses.
						newDate = RoomAssetManager.executePostPopulateAction(ctx, action.m_action);
					} else if (Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE.equals(type)) {
						newDate = EventManager.executeActivateEventInAdvanceAction(ctx, action.m_action);
					} else if (Action.TYPE_CONFIRM_DORRIVAN_REPORT_SUITE_CREATION.equals(type)) {
						// Removed from the list, but it still passes through the shared reschedule
						// step with a null date, as ignored types do.
						DorrivanManager.ExecuteDorrivanReportSuiteCreationConfirmationAction(ctx, action);
						i.remove();
					} else {
						logMessage = "Ignored action type in sweeper: "+action;
						ThreadLogger.log( Level.WARN, logger, logMessage );
						i.remove();
					}
					
					// Every branch that does not continue reaches this step. A never-retry result
					// aborts the action; all others are rescheduled with newDate.
					Action updateAction = new Action( action.getActionId() );
					if(isRetryDenied) {
						updateAction.set( Action.STATUS, emailAndNotifyCounts.get( "result" ) );
						BatchManager.abortAction( ctx, updateAction );						
					} else {
						updateAction.set( Action.STATUS, action.getActionStatus() );
						BatchManager.rescheduleAction( ctx, updateAction, newDate );
					}
				}
				catch (Throwable t){
					// A failure in any branch marks the action as error and drops it; the
					// remaining actions are still processed.
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
					action.updateStatus(ctx,Action.STATUS_ERROR);
					i.remove();
				}
			}
			logMessage = LOG_PREFIX+"Email and Notification Sweep Report " + emailAndNotifyCounts;
			ThreadLogger.log( Level.INFO, logger, logMessage );
			
			// Deletes content only when its count is exactly zero; a failed delete is logged and
			// the content is left in place.
			if (emailAttCounts.size() > 0) {
				Iterator<String> it = emailAttCounts.keySet().iterator();
				while(it.hasNext()) {
					String contentId = it.next();
					Integer remainingAttEmails = emailAttCounts.get(contentId);
					if (remainingAttEmails != null && remainingAttEmails == 0) {
						// All delivery attempt completed for this document attachment; do delete
						try {
							removeAttachment(ctx, contentId);
						} catch (Exception e) {
							logger.warn( "Failed to remove content with scoID = " + contentId);
						}
					}
				}
			}
			
			//great. now send all action updates in a batch update txn
			initNumPendingUpdates += m_pendingActionUpdates.size() ;
			// The second flush gets whatever time is left in the same slice, so under load some
			// updates stay queued for the next pass. The accumulated count is used only to decide
			// whether to log.
			completedPendingUpdates += flushPendingActions(ctx, millis);

			logMessage = ("Sweeper - Action updates: new/changed actionsUpdated = " + completedPendingUpdates+
					", remaining pendingActionUpdates = " + m_pendingActionUpdates.size());
			if( (initNumPendingUpdates > 0) ) {
				ThreadLogger.log( Level.INFO, logger, logMessage );
			}
			
			updateJobProgress();
			
			/*
			 * Reset LiveUserUsage (for concurrent learners) in table named 'LiveUserUsage', 
			 * for all active accounts that presently don't have any live meeting(s) happening.
			 */
			if (ConfigProperty.resetLiveUserUsageBatchSize > 0)
			{
				// Runs only with a positive batch size. Errors are logged so the rest of the pass
				// goes on.
				try {
					int nRows = QuotaManager.resetLiveUserUsage(ctx);
					if (nRows == 0 )
					{
						logMessage = ("no live user usage to reset");
						ThreadLogger.log( Level.DEBUG, logger, logMessage );
					}
					else
					{
						logMessage = ("reset live user usage for "+nRows + " accounts with no active meetings");
						ThreadLogger.log( Level.DEBUG, logger, logMessage );
					}
				} catch (Throwable t) {
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
				}			
			}
			else
			{
				logger.debug ("skipping live user usage reset");
			}
			updateJobProgress();
		
			boolean	sessionCleanupNeeded;
			try {
				// The cleanup timeout is the meeting timeout plus the connect-back time. A failed
				// check counts as no cleanup needed.
				long	cleanupTimeout = ConfigProperty.meetingTimeOut+ConfigProperty.meetingConnectBackTime;
				
				sessionCleanupNeeded = MeetingDAL.isSessionCleanupNeeded(ctx, cleanupTimeout);
			} catch (Exception e) {
				sessionCleanupNeeded = false;
			}		
			updateJobProgress();
			
			// This block has no effect if we didn't meet the timeout requirements.
			// It will also be less time consuming then performing it, so all is good
			if(sessionCleanupNeeded || millis >= m_nextFcsUpdate) {
				try {
					ClusterDAL.closeExpiredHosts( ctx );
					
					// The next FCS time is set only after closeExpiredHosts succeeds, so a failure
					// there retries on the next pass. With the default 60000 ms this step runs at
					// least once a minute.
					m_nextFcsUpdate = millis + getFCSTimeout();
					CommServerManager.updateTickets(ctx);
				} catch (Throwable t) {
					ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
				}
			} 
			updateJobProgress();
			// Closed here on success, and ctx is nulled so the finally block does not close it a
			// second time.
			ctx.close( );
			ctx = null;
			logMessage = "Scheduler Total time in doSweep = " + (System.currentTimeMillis() - startTime) +"ms";
			ThreadLogger.log( Level.INFO, logger, logMessage );
		}
		catch( Exception e ) {
			ThreadLogger.log( Level.ERROR, logger, "Error while sweeping.", e );
		}
		finally {
			if ( ctx != null ) {
				try {
					ctx.close( );
				} catch ( Exception ce ) {
					logMessage = "And can't release context";
					ThreadLogger.log( Level.ERROR, logger, logMessage );
				}
			}
			Mail.closeTransportConnection(false);
		}
	}

	/**
	 * Deletes the content SCO by dispatching sco-delete with the id as its only parameter.
	 */
	private void removeAttachment(Context ctx, String contentId) throws Exception {
		
		HashMap<String, String[]> scoDeleteMap = new HashMap<String, String[]> ();
		scoDeleteMap.put("sco-id", new String[] { contentId });
		ActionRequest scoDeleteRequest = new ActionRequest(scoDeleteMap, ctx);
		ctx.dispatch( "sco-delete", scoDeleteRequest, new ActionResponse() );
	}

	// Busy-waits for the number of seconds given in the action details (test actions).
	private void executeTestAction(BatchAction action ) throws Exception {
		String value = action.m_details.get( FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES );
		int wait = Integer.parseInt( value );
		long start = System.currentTimeMillis();
		while( System.currentTimeMillis()-start <= wait*1000 ) {
			;
		}
	}

	/**
	 * Only the controller runs this. It fetches build actions and runs each in turn, with no time
	 * slice, until the list ends or the thread is interrupted. Build actions dispatch build-input,
	 * then run the queued actions, and then get their next scheduled date. Every action that does
	 * not fail is rescheduled. An AudioDownloadAborted failure additionally dispatches
	 * audio-download-complete with success false.
	 */
	private void doBuilder( ) throws Exception {
		updateJobProgress();
		
		if(!m_isController) {
			return;
		}

		long startTime=System.currentTimeMillis();
		// First get all the new actions for this server or clsuter
		Context ctx = new Context("builder");
		try {
			List<BatchAction> actions = BatchManager.getNewBuildActions(ctx, m_firstPass);
			Iterator<BatchAction> i	= actions.iterator();
			String logMessage = ("builder: New actions fetched numActionsPending = " + actions.size());
			ThreadLogger.log( Level.INFO, logger, logMessage );
			
			Date newDate = null;
			m_firstPass = false;
			while( i.hasNext() && !(Thread.currentThread()).isInterrupted()) {
				BatchAction action = i.next();
				logMessage = ("builder: processing Action - " + action);
				ThreadLogger.log( Level.INFO, logger, logMessage );
				
				boolean	fDoArchiveBuildWithoutAudio = false; 
				
				try {
					String type = action.getActionType();
					if(Action.TYPE_TEST.equals(type)) {
						// set status to in progress and execute test action
						action.updateStatus( ctx, Action.STATUS_IN_PROGRESS );
						executeTestAction(action);
					}
					else if( Action.TYPE_BUILD.equals(type) ) {
						action.updateStatus( ctx, Action.STATUS_IN_PROGRESS );

						ActionRequest req = new ActionRequest( new HashMap<String,String[]>(), ctx );
						boolean	fIsDSSync = false;
						// A missing SCO leaves the account id unset and means the action is not
						// treated as a ds-sync.
						try{
							Row scoInfo = ctx.fetch( new Sco(action.getAclId()));
							fIsDSSync = "{ds-sync}".equalsIgnoreCase( scoInfo.getString(Sco.NAME) );
							req.set( "set-account-id", scoInfo.getId(Sco.ACCOUNT_ID));
						} catch(StatusException.NoData nd){
						}						
						req.set( Sco.ID, action.getAclId() );
						
						Map<String,String> details = action.m_details;
						if(details.containsKey(FieldName.AF_TELE_SERVER)){
							req.set( FieldName.AF_TELE_SERVER, details.get(FieldName.AF_TELE_SERVER));
						}
						
						// An SCO named {ds-sync}, in any letter case, builds a scheduled sync
						// asset with the archive icon.
						if(fIsDSSync) {
							req.set("asset-name", "{sync-sco-scheduled}" );
							req.set(Sco.ICON, Sco.ICON_ARCHIVE );
						}

						updateJobProgress();
						
						ActionResponse resp = new ActionResponse();
						ctx.dispatch( "build-input", req, resp );
						
						/*
						 * update pogress to avoid being timed out, because
						 * running queued actions may take long depending on
						 * available seminar servers
						 */
						updateJobProgress();

						// run any build actions that were enqueued
						ctx.runQueuedActions();
						// The next date is advanced past now, capped at 10000 steps.
						newDate	= getNextActionDate(ctx,action.m_action);
						String LOG_NAME = "SyncScheduler";
						int infinityShield = 0;
						// blunt instrument but should work well
						while( (newDate != null) && newDate.before( ctx.getDate( ) ) ){
							logMessage = (LOG_NAME + " Advancing next directory synchronization date to "+ctx.getDate( ));
							ThreadLogger.log( Level.INFO, logger, logMessage );
							newDate	= getNextActionDate(ctx, action.m_action, newDate);
							if( infinityShield++ > 10000 ) {
								logMessage = (LOG_NAME + " Error: Could not determine next directory synchronization date");
								ThreadLogger.log( Level.ERROR, logger, logMessage );
								break;
							}
						}
					}
					else {
						logMessage = "Ignored action type in doBuilder: "+action;
						ThreadLogger.log( Level.WARN, logger, logMessage );
						i.remove();
					}
					Action updateAction = new Action( action.getActionId() );
					updateAction.set( Action.STATUS, action.getActionStatus() );
					BatchManager.rescheduleAction( ctx, updateAction, newDate );
				}
				catch (Throwable t){
					// The failing action is set to error and dropped, and the loop continues with
					// the next one.
					logMessage = "Scheduler.doBuilder(), exception caught:";
					ThreadLogger.log( Level.ERROR, logger, logMessage, t );
					action.updateStatus(ctx,Action.STATUS_ERROR);
					i.remove();
					
					if(t instanceof StatusException.AudioDownloadAborted)
						fDoArchiveBuildWithoutAudio = true;
				}
				
				updateJobProgress();
				
				// Dispatched after the error handling, so the follow-up runs even though the build
				// failed.
				if(fDoArchiveBuildWithoutAudio) {
					ActionRequest req = new ActionRequest( new HashMap<String,String[]>(), ctx );
					ActionResponse resp = new ActionResponse( );
					req.set( Sco.ID, action.getAclId() );
					req.set( "success", "false" );
					ctx.dispatch( "audio-download-complete", req, resp );	
				}
			}
		}
		catch( Exception e ){
			String logMessage = "builder: Exception thrown:";
			ThreadLogger.log( Level.ERROR, logger, logMessage, e );
		}
		finally {
			if ( ctx != null ) {
				try {
					ctx.close( );
				} catch ( Exception ce ) {
					String logMessage = "builder: Exception thrown closing Context:";
					ThreadLogger.log( Level.ERROR, logger, logMessage, ce );
				}
			}
		}
		String logMessage = ("builder: Total time in doBuilder = " + (System.currentTimeMillis() - startTime) +"ms");
		ThreadLogger.log( Level.INFO, logger, logMessage );
	}


	/**
	 * One health check pass. It runs the daily license check and compares the sweeper's progress
	 * with its timeout. It then checks FCS, rebuilds the host maps and decides the controller,
	 * extends this host's expiry, updates the cached health data, and restarts or interrupts the
	 * builder and CQ emailer. Each failure is either recorded in ServerHealthCheckData, when
	 * ServerConfig disables that fast fail, or shuts the server down. An SQL error may instead set
	 * a failover extension for the next check.
	 */
	private void doServerHealthCheck( ) throws Exception {
		long millis = System.currentTimeMillis();
		String logMessage = "Memory - " + "free:"
				+ TextUtil.formatBytes( Runtime.getRuntime( ).freeMemory( ) ) + " max:"
				+ TextUtil.formatBytes( Runtime.getRuntime( ).maxMemory( ) ) + " total:"
				+ TextUtil.formatBytes( Runtime.getRuntime( ).totalMemory( ) );
		
		ThreadLogger.log( Level.INFO, logger, logMessage );

		boolean ignoreFailure = false;
		boolean ignoreSqlFailure = false;
		boolean ignoreSchedulerFailure = false;
		boolean ignoreFmsFailure = false;
		
		Context ctx = new Context("host-health-check");
		Cache cache = LocalCacheManager.getCache("SERVERSTATS");
		boolean updatedStats = false;
		// More than 10 clean checks in a row clear every failure flag and the failure count.
		long failureReset = 10;
		ServerConfigKey sck = new ServerConfigKey("serverconfig", 
				ConfigProperty.hostId.getDatabaseId());
		ServerConfig sc = (ServerConfig) cache.get(sck);
		// A default ServerConfig is cached on first use, so later checks and run's error handler
		// read the same object.
		if (sc == null) {
			sc = new ServerConfig(true);
			cache.put(sck, sc);
		}
		ignoreFailure = sc.isFastFailDisabled();
		ignoreSqlFailure = sc.isSqlFastFailDisabled();
		ignoreSchedulerFailure = sc.isSchedulerFastFailDisabled();
		ignoreFmsFailure = sc.isFmsFastFailDisabled();

		ServerHealthCheckData data = (ServerHealthCheckData) cache.get(new HealthCheckKey(String.valueOf( 
					ConfigProperty.hostId.getDatabaseId( ) ) ) );
		// A new data object is used when none is cached; it is stored at the end of the check.
		if(data == null) data = new ServerHealthCheckData();

		try{
			if (m_nextLicenseExpiryCheck != -1 && m_nextLicenseExpiryCheck < millis) {
				try {
					Row expiryInfo = AccountDAL.getLicenseTimeLeft(ctx, m_licenseGracePeriod);
					if (AccountUtils.isTrialAccount(expiryInfo.getString(Account.STATUS))) {
						m_licenseGracePeriod = 5;
					}
					else {
						m_licenseGracePeriod = 30;
					}
					if (!Account.STATUS_NO_LICENSE_FILE.equals(expiryInfo.getString(Account.STATUS))) {
						long daysBeforeExpiry = expiryInfo.getLong("days-left");
						if(daysBeforeExpiry <= 0) {
							Log.custError.log( "PLATFORM_FRAMEWORK", "CS_LICENSE_EXPIRED", new String[] {expiryInfo.getString("disable-date")});
						} else if(daysBeforeExpiry < 15) {
							Log.custError.log( "PLATFORM_FRAMEWORK", "ES_LICENSE_EXPIRY_WARNING", new String[] {expiryInfo.getString(Account.DATE_EXPIRED)} );
						} 
						// Advances from the previous check time rather than from now, which keeps
						// a fixed 24 h rhythm. A no-license-file status does not advance it, so
						// that check repeats on every health check.
						m_nextLicenseExpiryCheck += 86400000; // 24h
					}
				} catch (StatusException.NoData noLicenseData) {
					m_nextLicenseExpiryCheck = -1;
				}
			}
		
			// Time since the sweeper last stamped progress, minus any failover extension, floored
			// at 0. A check at 100000 with progress at 40000 and no extension gives 60000, which
			// stays under a 120000 sweep timeout.
			long diff = millis-(getSchedulerProgress()+expiryExtension);
			
			diff = diff < 0 ? 0 : diff;
			long now = System.currentTimeMillis();
			long scheTime = now-millis;
			data.setCurTimeInCheck(scheTime);
	
			// A progress of 0 means the sweeper has not stamped yet, and it is never timed out in
			// that state.
			if( getSchedulerProgress() != 0 && diff > getSweepTimeout() ) {
				Log.custError.log( "PLATFORM_FRAMEWORK", "CS_MASTER_THREAD_TIMED_OUT", new String[] {String.valueOf(diff)} );
				logMessage = "####Scheduler: sweeper thread timed out (" + diff +")";
				ThreadLogger.log( Level.ERROR, logger, logMessage );
				logMessage = "####Scheduler: time in current health check: " + scheTime;
				ThreadLogger.log( Level.INFO, logger, logMessage );
	
				if (ignoreSchedulerFailure) {
						data.setSchedulerFailed(true);
						data.setNumberFailures(data.getNumberFailures() + 1);
						data.setTimeLastFailure(now);
						data.setNumberGoodChecksSinceFailure(0);
						cache.put(new HealthCheckKey(String.valueOf(
								ConfigProperty.hostId.getDatabaseId())), data);
						updatedStats = true;
				}
				else {
					// With fast fail on, the sweeper's stack decides. If it shows Mail.sendMail,
					// the timeout is recorded as an SMTP failure, and the server shuts down only
					// after 300000 ms without progress. Any other stall shuts the server down at
					// once.
					StackTraceElement [] trace = m_sweeperThread.getStackTrace();
					StringBuilder sb = new StringBuilder();
					for (int i = 0 ; i < trace.length ; i++)
						sb.append(trace[i].toString());
					if (sb.indexOf("Mail.sendMail") > 0) {
						if( getSchedulerProgress() != 0 && millis - getSchedulerProgress() > 300000 ) {  //5 mins and the thread is still stuck so dump shutdown
								shutDown(ctx, false);
						}
						ThreadLogger.log( Level.ERROR, logger, "####Scheduler: Mail send failed and caused sweeper thread to time out");
						data.setSmtpFailed(true);
						data.setNumberFailures(data.getNumberFailures() + 1);
						data.setTimeLastFailure(now);
						data.setNumberGoodChecksSinceFailure(0);
						cache.put(new HealthCheckKey(String.valueOf(
								ConfigProperty.hostId.getDatabaseId())), data);
						updatedStats = true;
					}
					else {
						shutDown(ctx, false);
					}
				}
			}
			
			if(!ConfigProperty.disableFCS &&!RTMPHandler.fcsIsAlive() ){
				Log.custError.log( "MEETING", "CS_FMS_CON_BROKEN", (String[])null );
				now = System.currentTimeMillis();
				logMessage = "####Scheduler: time in current health check: " + (now - millis);
				ThreadLogger.log( Level.INFO, logger, logMessage );
				if (ignoreFmsFailure) {
					// updatedStats lets only one failure be counted per check, even when several
					// checks fail in the same pass.
					if (!updatedStats) {
						data.setCurTimeInCheck(now-millis);
						data.setFmsFailed(true);
						data.setNumberFailures(data.getNumberFailures() + 1);
						data.setTimeLastFailure(now);
						data.setNumberGoodChecksSinceFailure(0);
	
						cache.put(new HealthCheckKey(String.valueOf(
								ConfigProperty.hostId.getDatabaseId())), data);
						updatedStats = true;
					}
				}
				else {
					shutDown(ctx, false);
				}
			}
	
			// New collections are built here and assigned to the static fields only after the
			// whole scan.
			List<Row> activeHosts = Collections.synchronizedList(new ArrayList<Row>());
			Map<String,String> edgeZoneByExternalName = Collections.synchronizedMap(new HashMap<String,String>());
			Map<String,Row> activeHostsById = new LinkedHashMap<String,Row>();
			Map<String,Row> activeHostsByName = new LinkedHashMap<String,Row>();
			Map<String,Row> edgeHostsById = new LinkedHashMap<String,Row>();
			Map<String,Row> edgeHostsByName = new LinkedHashMap<String,Row>();
			Row myHost = null; 
			
			Rows hosts = ClusterDAL.getActiveHosts(ctx);
			if(hosts.rowCount() > 0) {
				Iterator<Row> hostIterator = hosts.iterator();
				Row host = null;
				// Walks the leading edge hosts and records those that have an external name; it
				// stops at the first non-edge host, so the order returned by getActiveHosts
				// decides the candidate. This host's minimumStats entry is refreshed only if the
				// host is met in this part of the scan.
				while(hostIterator.hasNext()) {
					host = hostIterator.next();
					if(host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
						try {
							Cache srvCache = LocalCacheManager.getCache( "SERVERSTATS" );
							Map<String,String> map = new HashMap<String,String>();
							map.put("name", ConfigProperty.hostName);
							map.put("id", String.valueOf( ConfigProperty.hostId.getDatabaseId()));
							map.put("status", host.getString(Host.STATUS));
							map.put("scheduler", (Host.TYPE_SCHEDULER.equals(host.getString(Host.TYPE))) ? "true" : "false" );
							map.put("pool", host.getString(Host.POOL_ID));
							srvCache.put(new MonitorKey("minimumStats"), new ServerData(map, System.currentTimeMillis()));
						} catch(Exception hostE) {
							logMessage = "Could not update server data during health check:" + hostE.getMessage();
							ThreadLogger.log( Level.ERROR, logger, logMessage );
						}
					}
					if(Host.TYPE_EDGE.equals(host.getString(Host.TYPE))) {
						if(host.isNull(Host.EXTERNAL_NAME)) {
							logMessage = "Scheduler Edge host " + host.getString(Host.NAME) + " has a null external name.";
							ThreadLogger.log( Level.INFO, logger, logMessage );
						} else {
							edgeHostsById.put(host.getString(Host.ID), host);
							edgeHostsByName.put(host.getString(Host.NAME), host);

							edgeZoneByExternalName.put( host.getString(Host.EXTERNAL_NAME).toLowerCase(), host.getString(Host.ZONE_ID) );									
						}
					} else {
						break;
					}
				}
				// host is now the first non-edge host, or the last host when all of them are
				// edges; either way it goes into the active maps.
				activeHostsById.put(host.getString(Host.ID), host);
				activeHostsByName.put(host.getString(Host.NAME), host);
				if(host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
					myHost = host;
				}
				
				// If that host is neither active nor test, the scan moves on to the first active
				// or test host, mapping every host it passes, and that host becomes the candidate.
				// With the order edge, A (disabled), B (active), C, the candidate is B.
				if(!Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS)) && !Host.STATUS_TEST.equals(host.getString(Host.STATUS))) {
					while(hostIterator.hasNext()) {
						host = hostIterator.next();
						activeHostsById.put(host.getString(Host.ID), host);
						activeHostsByName.put(host.getString(Host.NAME), host);
						if(host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
							myHost = host;
						}
						if(Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS)) || Host.STATUS_TEST.equals(host.getString(Host.STATUS))) {
							activeHosts.add(host);
							break;
						}
					}
				} else {
					activeHosts.add(host);
				}
				
				// the first active non-edge host is the scheduler
				if( !host.getString(Host.TYPE).equals(Host.TYPE_SCHEDULER) && host == myHost) {
					becomeScheduler(ctx);
				}
				if(host == myHost && !m_isController) {
					Log.custError.log( "PLATFORM_FRAMEWORK", "IS_BECAME_MASTER", new String[] {ConfigProperty.hostName});	
					logMessage = "Scheduler host " +  ConfigProperty.hostName+ " has been designated the master.";
					ThreadLogger.log( Level.INFO, logger, logMessage);
				} else if(host != myHost && m_isController) {
					logMessage = "Scheduler host " +  ConfigProperty.hostName+ " is no longer the master.";
					ThreadLogger.log( Level.INFO, logger, logMessage);
				}
				// setIsController does something only on a change. The candidate's name also
				// becomes the stateful server on every check.
				setIsController(host == myHost);
				BaseServlet.setStatefulServer(host.getString(Host.NAME));
				
				// The remaining hosts go into the maps, and those that are active or test also go
				// into the active list.
				while(hostIterator.hasNext()) {
					host = hostIterator.next();
					if(host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
						myHost = host;
					}
					if(Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS)) || Host.STATUS_TEST.equals(host.getString(Host.STATUS))) {
						activeHosts.add(host);
					}
					activeHostsById.put(host.getString(Host.ID), host);
					activeHostsByName.put(host.getString(Host.NAME), host);
				}
			}
			
			m_activeHosts = activeHosts;
			m_edgeZoneByExternalName = edgeZoneByExternalName;
			m_activeHostsById = activeHostsById;
			m_activeHostsByName = activeHostsByName;
			m_activeEdgesById = edgeHostsById;
			m_activeEdgesByName = edgeHostsByName;
	
			// This host missing from the list means it has expired. Unless fast fail is disabled
			// or a failover extension is in force, the server shuts down.
			if(myHost == null) {
				logMessage = "####Scheduler: server expired (active host count = "+hosts.rowCount()+")!!!";
				ThreadLogger.log( Level.INFO, logger, logMessage );
				now = System.currentTimeMillis();
				
				logMessage = "####Scheduler: time in current health check: " + (now - millis);
				ThreadLogger.log( Level.INFO, logger, logMessage );
	
				if (ignoreFailure || (expiryExtension > 0)) { 
					if ( !updatedStats) {
						data.setCurTimeInCheck(now-millis);
						data.setFailed(true);
						data.setNumberFailures(data.getNumberFailures() + 1);
						data.setTimeLastFailure(now);
						data.setNumberGoodChecksSinceFailure(0);
	
						cache.put(new HealthCheckKey(String.valueOf(
								ConfigProperty.hostId.getDatabaseId())), data);
						updatedStats = true;
					}
				}
				else {
					shutDown(ctx, true);
				}
			}
			else {
				// synch with database in case of settings change	
				ConfigProperty.hostTicket = myHost.getString(Host.TICKET);			
				// Settings from this host's row replace the config values. A null external name
				// falls back to the lower-cased host name.
				ConfigProperty.rtmpSequence = myHost.getString(Host.RTMP_SEQUENCE);			
				ConfigProperty.externalhostName = myHost.getString(Host.EXTERNAL_NAME);
				ConfigProperty.externalhostName = ConfigProperty.externalhostName == null ? ConfigProperty.hostName.toLowerCase() : ConfigProperty.externalhostName;
			} 
			
			String stat = "A";
			if(myHost != null && Host.STATUS_TEST.equals(myHost.getString(Host.STATUS))) {
				stat = "T";
			}
	
			// Pushes this host's expiry forward by the server timeout on every check that gets
			// this far.
			incrementExpiryDate(ctx, stat);
			// Only a check with no recorded failure adds to the good-check streak.
			if (!updatedStats) {
				data.setNumberGoodChecksSinceFailure(data.getNumberGoodChecksSinceFailure() + 1);
				if (data.getNumberGoodChecksSinceFailure() > failureReset) {
					data.setFailed(false);
					data.setNumberFailures(0);
					data.setFmsFailed(false);
					data.setOtherFailed(false);
					data.setSchedulerFailed(false);
					data.setSqlFailed(false);
				}
			}
			data.setCurTimeInCheck(System.currentTimeMillis()-millis);
			data.setTimeLastCheck(System.currentTimeMillis());
			cache.put(new HealthCheckKey(String.valueOf(
					ConfigProperty.hostId.getDatabaseId())), data);
			
			// Runs only when the check completes without an exception, so a failed check also
			// skips the thread watchdog.
			checkBuilder();
			checkCQEmailer();
			// The extension applies to exactly one check: it is cleared here after the check that
			// used it.
			expiryExtension=0;
		
			logMessage = "host-health-check Time taken to finish health check: "+ (System.currentTimeMillis() - millis) +"ms";
			ThreadLogger.log( Level.DEBUG, logger, logMessage );
		}
		catch( SQLException e ) {
			// With SQL fast fail disabled, the failure is recorded. Otherwise a database failover
			// extends the next check by the full retry time, a transaction rollback by the server
			// timeout, and any other SQL error requests shutdown.
			ThreadLogger.log( Level.ERROR, logger, "Exception thrown", e );
			Log.custError.log( "PLATFORM_FRAMEWORK", "ES_DB_CONNECTION_ERROR", new String[] { ConfigProperty.dbName } );
			long now = System.currentTimeMillis();
	
			logMessage = "####Scheduler - SQLException: time in current health check: " + (now - millis);
			ThreadLogger.log( Level.INFO, logger, logMessage );
			if (ignoreSqlFailure) {
					data.setCurTimeInCheck(now-millis);
					data.setSqlFailed(true);
					data.setNumberFailures(data.getNumberFailures() + 1);
					data.setTimeLastFailure(now);
					data.setNumberGoodChecksSinceFailure(0);
	
					cache.put(new HealthCheckKey(String.valueOf(
							ConfigProperty.hostId.getDatabaseId())), data);
					updatedStats = true;
			}
			else {
				// If the DB is failing over, log it and do not shut down the server.
				if (isDBFailingOver(e)) {
					// A retry time of zero or less leaves expiryExtension unchanged, and the
					// server keeps running without an extension.
					long extension = getDBFailoverTime();
					if (extension > 0) {
						logMessage = "####Scheduler - DB is failing over, skip health check and extend Scheduler expiry by "+ extension +" ms.";
						ThreadLogger.log( Level.WARN, logger, logMessage );
						expiryExtension=extension;						
					}
				}
				// If a db connection error is occurring and the issue may be due to db failover,
				// increase the expiry time for the scheduler to be less than the server timeout
				// and skip health check.
				else if(isDBConnectionFailingOver(e)) {
					long extension = getServerTimeout();
					logMessage = "####Scheduler - Health check db connection is failing over, skip health check and extend Scheduler expiry by "+ extension +" ms.";
					ThreadLogger.log( Level.WARN, logger, logMessage );
					expiryExtension=extension;
				}
				else {
					Main.requestShutdown(1);
				}
			}
		}
		catch( Throwable t ) {
			// Any other error is only logged; the cached data is left as it was.
			ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
		} finally {
			if ( ctx != null ) {
				ctx.close( );
			}
		}
	}

	/**
	 * True for SQLState 08S01, or for HY000 together with error code 6005; the state is compared
	 * ignoring case. A null SQLState is never treated as a failover.
	 */
	private boolean isDBFailingOver(SQLException sqle) {
		boolean isDBFailingOver = false;
		String sqlState = sqle.getSQLState();
		int errorCode = sqle.getErrorCode();
		if(sqlState != null) {
			isDBFailingOver =(DB_FAILURE_SQLSTATE.equalsIgnoreCase(sqlState) ||
				(DB_GENERIC_ERROR_SQLSTATE.equalsIgnoreCase(sqlState) && DB_SHUT_DOWN_ERROR_CODE == errorCode));
			if (isDBFailingOver) {
				String logMessage = ("####Scheduler - DB is failing over - SQLState: " + sqlState + ", errorCode: " + errorCode);
				ThreadLogger.log( Level.WARN, logger, logMessage );
			}			
		}
		
		return isDBFailingOver;	
	}
	
	/**
	 * Any transaction rollback exception is treated as a possible failover of the health check's
	 * own connection.
	 */
	private boolean isDBConnectionFailingOver(SQLException sqle) {
		return (sqle instanceof SQLTransactionRollbackException);
	}
	
	/**
	 * The factor of 1000 turns seconds into ms. For example 3 retries with a 5 s delay and a 10 s
	 * network timeout give 3*(5+10)*1000 = 45000 ms.
	 */
	private long getDBFailoverTime() {
		// Returns total DB retry time in milliseconds.
		return ConfigProperty.dbUrlConnectionRetryCount*(ConfigProperty.dbUrlConnectionRetryDelay+ConfigProperty.dbNetworkTimeout)*1000;
	}
	
	/**
	 * Listeners receive the new controller flag through stateChanged, once for each change of the
	 * role.
	 */
	public static void addSchedulerListener(SchedulerListener listener) {
		synchronized( schedulerListenerList ) {
			schedulerListenerList.add(listener);
		}
	}
	
	public static void removeSchedulerListener(SchedulerListener listener) {
		synchronized( schedulerListenerList ) {
			schedulerListenerList.remove(listener);
		}
	}
	
	/**
	 * Only a real change does anything. It sets the first-pass flags to the new state (the CQ
	 * emailer to isMailSender instead) and then notifies the listeners. Gaining the role therefore
	 * makes the next pass of each loop fetch with first pass true; losing it clears the flags.
	 */
	private static void setIsController(boolean isController) {
		if(m_isController != isController) {
			m_isController = isController;
			//if server became a scheduler, ensure all scheduler  threads run w/firstPass = true.
			//ensures reinitialization of jobs waiting further processing on new scheduler server
			if (m_healthChecker != null)
				m_healthChecker.setFirstPass(isController);
			if (m_sweeper != null)
				m_sweeper.setFirstPass(isController);
			if (m_assetSweeper != null)
				m_assetSweeper.setFirstPass(isController);
			if (m_cqEmailer != null)
				m_cqEmailer.setFirstPass(isMailSender());
			if (m_builder != null)
				m_builder.setFirstPass(isController);
			if (m_helpmapSynchronizer != null)
				m_helpmapSynchronizer.setFirstPass(isController);

			if( schedulerListenerList.size() > 0) {
				for(SchedulerListener listener : schedulerListenerList) {
					listener.stateChanged(m_isController);
				}
			}
		}
	}
	
	public static boolean isController() {
		return m_isController;
	}

	/**
	 * True on the controller, and on any other host that is configured as a mail sender.
	 */
	public static boolean isMailSender() {
		return (m_isController || (!m_isController && ConfigProperty.isMailSender));
	}

	/**
	 * With true, returns only hosts designated for webinars; with false, all other hosts. Throws
	 * NoServer before the first health check or when the result is empty.
	 */
	public static List<Row> getActiveHosts(boolean dedicatedServersForSeminar) throws Exception {
		if(m_activeHosts == null) {
			throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
		}
		
		List<Row> hostsList = new ArrayList<Row>();
		Iterator<Row> i = m_activeHosts.iterator();
		while(i.hasNext()) {
			Row host = (i.next());
			if(dedicatedServersForSeminar)
			{
				// DESIGNATED_FUNCTION is compared by value here, with equals.
				if(Host.DESIGNATED_FUNCTION_WEBINAR.equals(host.getString(Host.DESIGNATED_FUNCTION)))
				{
					hostsList.add(host);
				}
			}
			else if(!Host.DESIGNATED_FUNCTION_WEBINAR.equals(host.getString(Host.DESIGNATED_FUNCTION)))
			{
				hostsList.add(host);
			}
		}
		if(hostsList.size() == 0)
		{
			throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
		}
		return hostsList;
	}
	
	/**
	 * Returns the hosts whose designated function equals the one asked for, plus generic hosts
	 * unless the webinar function is asked for. Asking for a non-webinar function F with hosts [F,
	 * generic, webinar] returns the first two; asking for webinar returns only the third.
	 */
	public static List<Row> getActiveHosts(String designatedFunction) throws Exception {
		if(m_activeHosts == null) {
			throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
		}
		
		List<Row> hostsList = new ArrayList<Row>();
		Iterator<Row> i = m_activeHosts.iterator();
		while(i.hasNext()) {
			Row host = (i.next());
			if(host.getString(Host.DESIGNATED_FUNCTION).equals(designatedFunction))
			{
				hostsList.add(host);
			}
			else if( !designatedFunction.equals( Host.DESIGNATED_FUNCTION_WEBINAR ) && host.getString(Host.DESIGNATED_FUNCTION).equals( Host.DESIGNATED_FUNCTION_GENERIC ) )
			{
				hostsList.add(host);
			}
		}
		if(hostsList.size() == 0)
		{
			throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
		}
		return hostsList;
	}
	
	/**
	 * Lower-cases the name to match the keys written by the health check. An unknown name is
	 * logged and, like maps that are not built yet, throws NoServer.
	 */
	public static String getEdgeZone(String edgeExternalName) throws Exception {
		edgeExternalName = edgeExternalName == null ? null : edgeExternalName.toLowerCase();
		if (m_edgeZoneByExternalName != null && !m_edgeZoneByExternalName.containsKey(edgeExternalName)) {
			String logMessage =  "Scheduler Unregistered edge "+ edgeExternalName +" detected!!!";
			ThreadLogger.log( Level.ERROR, logger, logMessage );
		}
		if(m_edgeZoneByExternalName != null && m_edgeZoneByExternalName.containsKey(edgeExternalName)) {
			return m_edgeZoneByExternalName.get(edgeExternalName);
		} else {
			throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
		}
	}
	
	/**
	 * Looks in the non-edge host map first and then in the edge map; a name found in neither
	 * throws NoServer.
	 */
	public static Id getActiveHostId(String name) throws Exception {
		if(m_activeHostsByName == null) {
			throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
		}
		if(m_activeHostsByName.containsKey(name)) {
			return m_activeHostsByName.get(name).getId(Host.ID);
		} else {
			if(m_activeEdgesByName == null) {
				throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
			}
			if(m_activeEdgesByName.containsKey(name)) {
				return m_activeEdgesByName.get(name).getId(Host.ID);
			} else {
				throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
			}
		}
		
	}

	/**
	 * Returns one column of a host row, keyed by the host id string; non-edge hosts are checked
	 * before edges. An unknown id, or maps not built yet, logs and throws NoServer.
	 */
	public static String getHostInfo(String hostId, String infoKey) throws Exception {
		if(m_activeHostsById != null) {
			if(m_activeHostsById.containsKey(hostId)) {
				return m_activeHostsById.get(hostId).getString(infoKey);
			} else {
				if(m_activeEdgesById != null && m_activeEdgesById.containsKey(hostId)) {
					return m_activeEdgesById.get(hostId).getString(infoKey);
				} 
			}
		} 
		String logMessage = LOG_PREFIX+"Host " + hostId + " is not active in zone " + ConfigProperty.builderZone;
		ThreadLogger.log( Level.INFO, logger, logMessage );
		throw new StatusException.NoAccess.NoServer( ConfigProperty.lang );
	}
	
	/**
	 * Sets the host state and extends the expiry by the server timeout. When setHostState finds no
	 * data, only the expiration is updated.
	 */
	private void incrementExpiryDate(Context ctx, String stat ) throws Exception {
	
		try { 
			BuilderDAL.setHostState(ctx, stat, getServerTimeout());
		}
		catch( StatusException.NoData e ) {
			BuilderDAL.updateHostExpiration(ctx, getServerTimeout());
		}
	}
	
	/**
	 * Records the role in the database before setting the flag, so the listeners hear of the
	 * change only after the database is updated.
	 */
	public static void becomeScheduler(Context ctx ) throws Exception {
		Log.custError.log( "PLATFORM_FRAMEWORK", "IS_BECAME_MASTER", new String[] {ConfigProperty.hostName});
		String logMessage = "Scheduler host " +  ConfigProperty.hostName+ " has been designated the master.";
		ThreadLogger.log( Level.INFO, logger, logMessage );
		ClusterDAL.makeCurrentHostScheduler(ctx);
		setIsController(true);
	}
	/**
	 * Gives up the role in the database first, then clears the flag and notifies the listeners.
	 */
	public static void relinquishScheduler(Context ctx ) throws Exception {
		String logMessage = "Scheduler host " +  ConfigProperty.hostName+ " has relinquished being the master.";
		ThreadLogger.log( Level.INFO, logger, logMessage );
		ClusterDAL.relinquishSchedulerRole(ctx);
		setIsController(false);
	}
	
	/**
	 * Writes queued rows one by one while the slice measured from sweeperStart lasts, removing
	 * each row after its update, and returns how many were written. With 10 rows queued and time
	 * for 4, it returns 4 and 6 stay queued. A failing update throws and leaves that row at the
	 * head of the queue.
	 */
	private int flushPendingActions( Context ctx, long sweeperStart ) throws Exception {
		synchronized (m_pendingActionUpdates) {
		int	initNumPendingUpdates = m_pendingActionUpdates.size( );

		Iterator<Row> pIter = m_pendingActionUpdates.iterator( );
		while( pIter.hasNext( ) && System.currentTimeMillis( ) < (sweeperStart + getSliceLength( )) ) {
			updateJobProgress();

			ctx.update( pIter.next( ) );
			pIter.remove( );
		}
		
		return (initNumPendingUpdates - m_pendingActionUpdates.size( ));		
		}
	}
	
	/**
	 * Fetches this host's row, dispatches flush-transcripts on a new context and logs the host's
	 * state. The finally block requests shutdown even when any of these steps fails.
	 */
	private void shutDown(Context ctx, boolean expired ) throws Exception {
		try {
			Row thisHost = ClusterDAL.getCurrentHostInfo(ctx);
			Map<String,String[]> requestMap = new HashMap<String,String[]>();

			ctx = new Context("Shutdown");
			ctx.dispatch( "flush-transcripts", new ActionRequest( requestMap, ctx ), new ActionResponse() );
			String logMessage = "####Scheduler: shutting down (status=" + thisHost.getString(Host.STATUS)+", date_expired="+thisHost.getDate(Host.DATE_EXPIRED)+", DB TIME="+thisHost.getDate("now")+").";
			ThreadLogger.log( Level.INFO, logger, logMessage );
			if (expired)
				Log.custError.log( "PLATFORM_FRAMEWORK", "CS_SERVER_EXPIRED", new String[] {thisHost.getString(Host.DATE_EXPIRED),thisHost.getString("now")} );

		} 
		catch( Throwable t ) {
			ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
		} finally {
			Main.requestShutdown(1);
		}
	}

	//It could end up doing nothing if the next transcript update time hasn't been reached
	private void updateBandwidth( ) {
		//update only the amount of time given by the user
		long millis = System.currentTimeMillis();
		if( millis < m_nextTranscriptUpdate ) {
				return;
		}
		// The next time is set before the work, so a failed increment is not retried sooner than
		// m_transcriptUpdate.
		m_nextTranscriptUpdate  = millis + m_transcriptUpdate;
		
		//so now that we are going in..and update.. we must grab the current 		
		//hit list and freeze that. Otherwise mre will be appended to it and will be missed
		//get thelock and copy and clear the hit list
		synchronized( ContentHandler.m_hitList ) {
			quotaUpdateList.addAll( ContentHandler.m_hitList );
			ContentHandler.m_hitList.clear( );
		}
		List<TranscriptMapping> list = quotaUpdateList;
		
		if( 0 == list.size( ) ) {
			return;
		}
		
		Context ctx = new Context( "bandwith-updater" );
		
		try {
			BuilderDAL.incrementBandwidth(ctx, list);
		}
		catch( Throwable t ) {
			ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
		}
		finally	{
			try {
				ctx.close( );
			} catch ( Exception e ) {
				ThreadLogger.log( Level.ERROR, logger, "Exception thrown", e );
			}
		}
	}
	
	//Every 60 seconds, look for meetings that have a date_active but that are not
	//connected any rtmp server. Sync db 
	private void activeMeetingsSweep( ) {
		
		long start = System.currentTimeMillis();
		if( start < m_nextActiveMeetingSweep ) {
				return;
		}
		// The interval is measured from the start of the previous sweep, not from its end.
		m_nextActiveMeetingSweep = start + m_activeMeetingSweep;
		Context ctx = new Context( "active-meetings-sweep" );
		
		try {
			Rows activeMeetings = BuilderDAL.getActiveMeetings(ctx, ACTIVE_MEETING_TIMEOUT);
			
			for (Iterator<Row> iter = activeMeetings.iterator(); iter.hasNext(); ) {
				Row		meeting = iter.next( );
				
				Id sco_id = meeting.getId( ScoActiveHost.ID );
				Id account_id= meeting.getId( Sco.ACCOUNT_ID );

				String appInst = RTMPManager.getMeetingInstance( account_id, sco_id );

				// A meeting whose app instance is not active on this host gets both its main and
				// its backup session closed; progress is stamped after each meeting.
				if( !RTMPHandler.isActiveOnHost(appInst) ){
					String sco = String.valueOf( sco_id.getDatabaseId() );
					
					String logMessage = "active meeting [" + appInst +"] is not healthy.";
					ThreadLogger.log( Level.INFO, logger, logMessage );
					RTMPHandler.closeMeetingSession(sco);
					logMessage = "closed active meeting [" + appInst +"]";
					ThreadLogger.log( Level.INFO, logger, logMessage );
					RTMPHandler.closeBackupMeetingSession(sco);	
					logMessage = "closed backup for meeting [" + appInst +"]";
					ThreadLogger.log( Level.INFO, logger, logMessage );
				} 
				updateJobProgress();
			}
		}
		catch( Throwable t ) {
			ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
		}
		finally	{
			try {
				ctx.close( );
			} catch ( Exception e ) {
				ThreadLogger.log( Level.ERROR, logger, "Exception thrown", e );
			}
		}
		String logMessage = "Scheduler Finished activeMeetingsSweep in "+ (System.currentTimeMillis()- start );
		ThreadLogger.log( Level.INFO, logger, logMessage );
	}
	
	//Every 60 seconds, look for meetings that in 'S' mode for while 
	private void closingMeetingsSweep() {

		// The skip flag is checked before the interval, so the skip message is logged on every
		// sweeper pass.
		if ( ConfigProperty.skipClosingMeetingsSweep ) {
			ThreadLogger.log( Level.INFO, logger, "Closing meetings sweep disabled, skipping");
			return;
		}

		long start = System.currentTimeMillis();
		if( start < m_nextClosingMeetingSweep ) {
			return;
		}
		m_nextClosingMeetingSweep = start + m_closingMeetingSweep;
		Context ctx = new Context( "closing-meetings-sweep" );
		
		try {
			// The reset count is logged even when it is 0.
			int nRows = BuilderDAL.resetLongClosingMeetings( ctx, CLOSING_MEETING_TIMEOUT );
			String logMessage = "Reset status for " + nRows + " SCOs that were stuck in 'S' mode";
			ThreadLogger.log( Level.INFO, logger, logMessage );
			//Update progress for scheduler thread
			updateJobProgress();
		}
		catch( Throwable t ) {
			ThreadLogger.log( Level.ERROR, logger, "Exception thrown", t );
		}
		finally	{
			try {
				ctx.close( );
			} catch ( Exception e ) {
				ThreadLogger.log( Level.ERROR, logger, "Exception thrown", e );
			}
		}
		String logMessage = "Scheduler Finished closingMeetingsSweep in "+ (System.currentTimeMillis()- start );
		ThreadLogger.log( Level.INFO, logger, logMessage );
	}

	
	/**
	 * Starts the computation from the action's scheduled date.
	 */
	private static Date getNextActionDate(Context ctx, Action action) throws Exception {
		return getNextActionDate(ctx, action,
			action.getDate( Action.DATE_SCHEDULED )); 
	}
		
	/**
	 * Advances lastActionDate by the action's schedule in UTC. Hourly and daily add one step;
	 * weekly and monthly add steps until the date is not before now. "once" or an empty schedule
	 * returns null, and an unknown schedule returns the date unchanged. The result is kept only if
	 * the SCO named by the ACL id has no end date or ends after it, and a missing SCO gives null.
	 * Daily from 3 May 09:00 gives 4 May 09:00.
	 */
	private static Date getNextActionDate(Context ctx, Action action, Date lastActionDate) throws Exception {
		String schedule = action.getString( Action.SCHEDULE );
		if( ( schedule == null )|| schedule.length() == 0 ) {
			// If no schedule, always one time
			return null;
		}
		
		Date currentDate = ctx.getDate();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(lastActionDate);
	
		if( schedule.equals("once") ) {
			return null;
		}
		else if( schedule.equals("hourly") ){
			calendar.add( Calendar.HOUR, 1 );
		}
		else if( schedule.equals("daily") ){
			calendar.add( Calendar.DAY_OF_YEAR, 1 );
		}
		else if( schedule.equals("weekly") ){
			while( calendar.getTime().before(currentDate) ) {
				calendar.add(Calendar.DAY_OF_YEAR, 7);
			}
		}
		else if( schedule.equals("monthly") ){
			while (calendar.getTime().before(currentDate)) {
				calendar.add(Calendar.MONTH, 1);
			}
		}
		
		Date nextDate = calendar.getTime();
		
		//Checking if Sco end date is not before nextDate
		try {
			Row sco = ctx.fetch(new Sco(action.getId(Action.ACL_ID)));
			Date dateEnd = sco.getDate(Sco.DATE_END);
			if ((dateEnd == null) || ( (nextDate != null) && nextDate.before(dateEnd) ) ) {
				return nextDate;
			} else {
				return null;
			}
		} catch (StatusException.NoData nd) {}
		
		return null;
	}
	
	/**
	 * Adds one step to currentDate in the default time zone for daily, weekly, monthly or
	 * annually; any other schedule gives null. lastDate is never read.
	 */
	public static Date getNextScheduledDate( Date currentDate, Date lastDate, String schedule ) {
		Date nextDate = null;
		
		boolean bDone = false;
		Calendar cal = GregorianCalendar.getInstance( );
		cal.setTime( currentDate );
		if ( schedule.equals("daily") ) {
			cal.add( Calendar.DATE, 1 );
			bDone = true;
		}
		else if ( schedule.equals("weekly") ) {
			cal.add( Calendar.DATE, 7 );
			bDone = true;
		}
		else if ( schedule.equals("monthly") ) {
			cal.add( Calendar.MONTH, 1 );
			bDone = true;
		}
		else if ( schedule.equals("annually") ) {
			cal.add( Calendar.YEAR, 1 );
			bDone = true;
		}
		
		if ( bDone ) {
			nextDate = cal.getTime( );
		}
		
		return nextDate;
	}
	
	/**
	 * Adding a month clamps to the end of the month, so in UTC 31 January becomes 28 or 29
	 * February.
	 */
	public static Date getDateAfterOneMonth(Date date) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTime();
	}
	
	/*
	 * If builder thread isn't alive or was interrupted, start a new one, reset
	 * the progress timestamp and increase the thread ordinal (to make the
	 * thread's name unique)
	 */
	private void checkBuilder( ) throws Exception
	{
		// A dead or interrupted thread is replaced only while canAddThread allows it; resetting
		// the progress stamp first keeps the new thread from timing out at once. A live thread
		// instead has its progress compared with its timeout.
		if ( (m_builderThread.isAlive() == false) || m_builderThread.isInterrupted() )
		{
			if(m_builder.canAddThread())
			{
				ThreadLogger.log( Level.INFO, logger, "Restarting builder...");
				m_builder.setJobProgress(System.currentTimeMillis());
					m_builderThread = new Thread( m_builder, "builder" + (m_builder.m_threadOrdinal++) );
				m_builder.addThread(m_builderThread);
				m_builderThread.start();
		}
			else
			{
				ThreadLogger.log( Level.WARN, logger, "####"+m_builder.getName()+": cannot add thread, exceeded maxThreads: " + m_builder.m_maxThreads);
			}
		}
		else
		{
			checkThreadHealth(m_builder);
		}
	}

	/*
	 * If cqemailer is configured and its thread isn't alive or was interrupted, start a new 
	 * one, reset the progress timestamp and increase the thread ordinal (to make the thread's 
	 * name unique)
	 */
	private void checkCQEmailer( ) throws Exception
	{
		// Returns when no CQ publish URL is set, matching startup, which then never creates the CQ
		// emailer thread.
		if ( isCQConfigured() == false )
		{
			return;
		}
		if ( (m_cqEmailerThread.isAlive() == false) || m_cqEmailerThread.isInterrupted() )
		{
			if(m_cqEmailer.canAddThread())
			{
				ThreadLogger.log( Level.INFO, logger, "Restarting cqEmailer...");
				m_cqEmailer.setJobProgress(System.currentTimeMillis());
				m_cqEmailerThread = new Thread( m_cqEmailer, "cqEmailer" + (m_cqEmailer.m_threadOrdinal++) );
				m_cqEmailer.addThread(m_cqEmailerThread);
				m_cqEmailerThread.start();
			}
			else
			{
				ThreadLogger.log( Level.WARN, logger, "####"+m_cqEmailer.getName()+": cannot add thread, exceeded maxThreads: " + m_cqEmailer.m_maxThreads);
			}			
		}
		else
		{
			checkThreadHealth(m_cqEmailer);
		}
	}

	/*
	 * if the difference between the current time and the time the scheduler 
	 * progressed is greater than the timeout, interrupt the thread
	 */
	private void checkThreadHealth(Scheduler scheduler) throws Exception
	{
		// With progress at 1000000, a timeout of 300000 and now at 1400000, diff is 100000, so the
		// thread is interrupted and the log reports 400000 ms.
		long diff = System.currentTimeMillis() - scheduler.getJobProgress() - scheduler.getProcessingTimeout();
		if(diff > 0) {
			// The action has timed out. Interrupt thread...
			Thread thread = mapSchedulerToThread(scheduler);
			ThreadLogger.log( Level.WARN, logger, "####"+scheduler.getName()+" (thread:"+thread.getName()+") is hung or killed since: "+ (diff+scheduler.getProcessingTimeout()) +" ms, interrupting...");
			thread.interrupt();
		}
		return;
	}
	
	/*
	 * When a scheduler/thread is started add it to map 
	 * of active threads (thread->batchAction);
	 */
	private boolean addThread(Thread thread)
	{
		// The capacity check and the put happen under the same lock; the method returns false at
		// capacity, and startup does not look at the result.
		boolean added = true;
		synchronized(m_activeThreads) {
			if(canAddThread()) {
				m_activeThreads.put(thread, null);
			}
			else {
				added = false;
			}
		}
		return added;
	}

	/**
	 * Returns false when the thread was not counted, for example when it has already been removed.
	 */
	private boolean removeThread(Thread thread)
	{
		boolean removed = true;
		synchronized(m_activeThreads) {
			if(m_activeThreads.containsKey(thread)) {
				m_activeThreads.remove(thread);
			}
			else {
				removed = false;
			}
		}
		return removed;
	}
	
	/*
	 * Before starting a new scheduler/thread check if 
	 * we can add a thread w/o exceeding allowed maximum
	 */
	private boolean canAddThread()
	{
		// True while fewer threads are counted than m_maxThreads.
		boolean canAdd = false;
		synchronized(m_activeThreads) {
			canAdd = m_activeThreads.size() < m_maxThreads;
		}
		return canAdd;
	}
	
	/**
	 * With a start of 1000 and a slice of 5000, this returns true from 6001 ms on.
	 */
	private boolean outtaTime( long startMillis ) {
		return( (System.currentTimeMillis() > startMillis + getSliceLength())); 
	}

	/*
	 * If the smtp host is not set, stop any action that requires email.
	 */
	private static boolean isSMTPConfigured(){
		// A null or empty SMTP host setting makes both send methods abort their email actions.
		return ((ConfigProperty.smtpHosts != null) && (!ConfigProperty.smtpHosts.isEmpty()));
	}

	/*
	 * If the cq publish url is not set, stop any action that requires CQ.
	 */
	private static boolean isCQConfigured(){
		// A null or empty publish URL keeps the CQ emailer from starting and from being checked.
		return ((ConfigProperty.cqPublishServerURL != null) && (!ConfigProperty.cqPublishServerURL.isEmpty()));
	}
	
	/**
	 * Compares Thread.currentThread() with the thread fields and returns the matching instance, or
	 * null for any other thread.
	 */
	private static Scheduler mapThreadToScheduler(Thread thread) {
		Scheduler schedulerInstance = null;
		if(Thread.currentThread() == m_sweeperThread)
		{
			schedulerInstance = m_sweeper;
		}
		else if(Thread.currentThread() == m_assetSweeperThread)
		{
			schedulerInstance = m_assetSweeper;
		}
		else if(Thread.currentThread() == m_healthCheckThread)
		{
			schedulerInstance = m_healthChecker;
		}
		else if(Thread.currentThread() == m_cqEmailerThread)
		{
			schedulerInstance = m_cqEmailer;
		}
		else if(Thread.currentThread() == m_builderThread)
		{
			schedulerInstance = m_builder;
		}
		else if(Thread.currentThread() == m_assetEndSweeperThread)
		{
			schedulerInstance = m_assetEndSweeper;
		}
		else if(Thread.currentThread() == m_oneTimeTokenCleanupThread)
			{
			schedulerInstance = m_oneTimeTokenCleanupSweeper;
		}
		else if(Thread.currentThread() == m_helpmapSynchronizerThread){
			schedulerInstance = m_helpmapSynchronizer;
		}
		return schedulerInstance;
	}
	
	/**
	 * Returns the thread field of the given instance, or null for an instance that has no field
	 * here.
	 */
	private static Thread mapSchedulerToThread(Scheduler scheduler)
	{
		Thread thread = null;
		if(scheduler == m_sweeper)
		{
			thread = m_sweeperThread;
		}
		else if(scheduler == m_assetSweeper)
		{
			thread = m_assetSweeperThread;
		}
		else if(scheduler == m_healthChecker)
		{
			thread = m_healthCheckThread;
		}
		else if(scheduler == m_cqEmailer)
		{
			thread = m_cqEmailerThread;
		}
		else if(scheduler == m_builder)
		{
			thread = m_builderThread;
		}
		else if(scheduler == m_assetEndSweeper)
		{
			thread = m_assetEndSweeperThread;
		}
		else if(scheduler == m_oneTimeTokenCleanupSweeper)
		{
			thread = m_oneTimeTokenCleanupThread;
		}
		else if(scheduler == m_helpmapSynchronizer)
		{
			thread = m_helpmapSynchronizerThread;
		}
		return thread;
	}

	/**
	 * Stamps progress for whichever worker thread is running the call, so methods such as
	 * sendEmail can stamp from inside a long step; called from any other thread it does nothing.
	 */
	public static void updateJobProgress() {
		Scheduler instance = mapThreadToScheduler(Thread.currentThread());

		if(instance != null){
			instance.setJobProgress(System.currentTimeMillis());
		} 
	}

	private long getJobProgress() {
		return m_jobProgress.get();
	}

	private void setJobProgress(long newValue) {
		m_jobProgress.set(newValue);
	}
	
	private String getName() {
		return m_threadName;
	}

	private void setProcessingTimeout(long timeout) {
		m_processingTimeout.set(timeout);
	}
	
	private long getProcessingTimeout() {
		return m_processingTimeout.get();
	}
	
	private void setSleepLength(int sleepLength) {
		m_sleepLength.set(sleepLength);
	}
	
	private int getSleepLength() {
		return m_sleepLength.get();
	}

	private void setSliceLength(int sliceLength) {
		m_sliceLength.set(sliceLength);
	}
	
	private int getSliceLength() {
		return m_sliceLength.get();
	}

	private void setFirstPass(boolean firstPass) {
		m_firstPass = firstPass;
	}
	
	/**
	 * Reads the sweeper's progress, so it can only be used after startup has created the sweeper.
	 */
	public static long getSchedulerProgress()	{
		return m_sweeper.getJobProgress();
	}

	
	public static long getSweepTimeout() {
		return m_sweeper.getProcessingTimeout(); 
	}
	
	/**
	 * Raises values below SWEEP_TIMEOUT to that floor and applies only values under
	 * MAX_TIMEOUT_VALUE; returns the timeout now in force. With the default floor, 60000 becomes
	 * 120000, while 2000000 is ignored and the old value is returned.
	 */
	public static long setSweepTimeout(long sweepTimeout ) {
		sweepTimeout = (sweepTimeout < SWEEP_TIMEOUT) ? SWEEP_TIMEOUT : sweepTimeout;
		if (sweepTimeout < MAX_TIMEOUT_VALUE) {
			m_sweeper.setProcessingTimeout(sweepTimeout);
			String logMessage = "Scheduler.setSweepTimeout, new value="+ sweepTimeout; 
			ThreadLogger.log( Level.INFO, logger, logMessage );				
		}
		return getSweepTimeout();
	}
	
	public static long getServerTimeout() {
		return m_healthChecker.getProcessingTimeout(); 
	}
	
	/**
	 * Same clamping with SERVER_TIMEOUT as the floor: 30000 becomes 40000. The new value is also
	 * the expiry extension used by the next health check.
	 */
	public static long setServerTimeout(long serverTimeout ) {
		serverTimeout = (serverTimeout < SERVER_TIMEOUT) ? SERVER_TIMEOUT : serverTimeout;
		if (serverTimeout < MAX_TIMEOUT_VALUE) {
			m_healthChecker.setProcessingTimeout(serverTimeout);
			String logMessage = "Scheduler.setServerTimeout, new value="+ serverTimeout; 
			ThreadLogger.log( Level.INFO, logger, logMessage );				
		}
		return getServerTimeout();
	}
	
	public static int getFCSTimeout( ) {
		return m_fcsTimeout.get();
	}
	
	/**
	 * Also restarts the FCS countdown from now, even when the new value was ignored.
	 */
	public static int setFCSTimeout( int fcsTimeout ) {
		fcsTimeout = (fcsTimeout < FCS_TIMEOUT) ? FCS_TIMEOUT : fcsTimeout;
		if (fcsTimeout < MAX_TIMEOUT_VALUE) {
			m_fcsTimeout.set(fcsTimeout);
			String logMessage = "Scheduler.setFCSTimeout, new value="+ fcsTimeout; 
			ThreadLogger.log( Level.INFO, logger, logMessage );				
		}
		m_nextFcsUpdate = System.currentTimeMillis() + getFCSTimeout();
		return getFCSTimeout();
	}
	
	public static int getServerCheckInterval() {
		return m_healthChecker.getSleepLength(); 
	}
	
	/**
	 * Sets the health checker's wait between checks, floored at 10000, so 5000 becomes 10000; the
	 * new wait applies from the next wait onward.
	 */
	public static int setServerCheckInterval(int serverCheckInterval ) {
		serverCheckInterval = (serverCheckInterval < SERVER_CHECK_INTERVAL) ? SERVER_CHECK_INTERVAL : serverCheckInterval;
		if (serverCheckInterval < MAX_TIMEOUT_VALUE) {
			m_healthChecker.setSleepLength(serverCheckInterval);
			String logMessage = "Scheduler.setServerCheckInterval, new value="+ serverCheckInterval; 
			ThreadLogger.log( Level.INFO, logger, logMessage );				
		}
		return getServerCheckInterval();
	}
}
