package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The server's configuration, read from conf/config.ini, conf/hosted.ini and custom.ini (each
 * later file overriding the earlier ones) and then from the PPS_CONFIG rows.
 *
 * Every public static field that is not final is a setting. Its key is the field name in upper
 * case with words split by '_' (dbMaxRows is DB_MAX_ROWS, isBAMA is IS_BAMA) unless KEYS names
 * another one; a missing key leaves the default given here. A PPS_CONFIG row "config-smtp-host"
 * sets SMTP_HOST. Values starting with "#V1#" are stored encrypted and are decrypted on load.
 */
public class ConfigProperty {

    private static final Logger logger = LogManager.getLogger(ConfigProperty.class);

    /**
     * Indices of the ini files in load order. The loops run from TYPE_CONFIG to TYPE_CUSTOM, so
     * these must stay 0, 1 and 2, with later files overriding earlier ones.
     */
    public static final int TYPE_CONFIG = 0;
    public static final int TYPE_HOSTED = 1;
    public static final int TYPE_CUSTOM = 2;

    /** The end date of a quota that never expires. */
    public static final String NO_EXPIRY = "3000-01-01";

    /** The keys that are not the field name in upper case: field name, key. */
    private static final Map<String, String> KEYS = new HashMap<String, String>();
    static {
        // Pairs of field name and key. The array must have an even length, or the loop below
        // throws in the static initializer and the class fails to load.
        String[] keys = {
            "smtpHosts", "SMTP_HOST", "smtpUsername", "SMTP_USER",
            "fmsAdminUser", "DEFAULT_FCS_USER", "fmsAdminPassword", "DEFAULT_FCS_PASSWORD",
            "fcsOriginPort", "ORIGIN_PORT", "externalhostName", "EXTERNAL_NAME",
            "cqAuthorServerURL", "CQ_AUTHOR_SERVER", "cqPublishServerURL", "CQ_PUBLISH_SERVER",
            "pdf2swfEnabled", "ENABLE_PDF2SWF", "customIniInitializationVector", "INIT_VECTOR",
            "listSWFs", "LIST_SWFS", "encryptFeatureIDs", "ENCRYPT_FEATURE_IDS", "upgradeDEStoAES", "UPGRADE_DES_TO_AES" };
        for (int i = 0; i < keys.length; i += 2) {
            KEYS.put(keys[i], keys[i + 1]);
        }
    }

    /** Every loaded key and its (decrypted) value; the same map for the life of the server. */
    public static final Map<String, String> propertyMap = new LinkedHashMap<String, String>();

    // --- set while the server runs, not read from the files ---
    public static Id hostId;
    /**
     * These fields are also public, static and not final, so apply sets them when the map holds
     * their key (SQL_VERSION, TEST_SERVER). hostId and the SecretKey fields have types apply does
     * not handle, so their keys are ignored.
     */
    public static String hostTicket;
    public static String sqlVersion;
    public static boolean testServer = false;
    public static boolean usingTerracotta = false;
    public static SecretKey AESKey;
    /** The AES key written to a missing aes.key; the configuration tool encrypts "#V1#" values with it. */
    public static final byte[] DEFAULT_AES_KEY = { 121, 118, 94, 7, 4, 20, 90, 11, 12, 104, 88, 126, 8, 22, 116, 38 };
    public static SecretKey DESKey;
    /** The application home (system property application.home), ending in '/'. */
    public static String basePath;

    // --- server and host ---
    public static String version = "";
    public static String serialKey;
    public static String hostName;
    public static String externalhostName;
    public static String lang = "en";
    public static String bccLang = "en";
    /**
     * The zone this server serves. getZone falls back to it, and getZoneRedirect never redirects
     * to it.
     */
    public static long builderZone = 1;
    public static boolean enableZoneRedirect = true;
    public static boolean enableSendResultMeetingTest = false;
    public static int httpPort = 80;
    public static int httpsPort = 443;
    public static int consolePort = 8510;
    public static int clusterPort = 8506;
    public static int clusterConnectionTimeout = 30000;
    public static int clusterReadTimeout = 300000;
    public static long healthCheckInterval = 120;
    public static int threadShutdownTimeout = 30;
    public static boolean isBAMA = false;
    public static boolean app_server_pooling = false;
    public static Boolean enableDesignatedServers = Boolean.FALSE;
    public static boolean limitAccessForPromotedHosts = false;
    public static boolean localhostRequestsOnly = false;
    public static boolean consoleRequestsFromConsoleOnly = false;
    public static boolean enableMonitoring = true;
    public static boolean shellCommandsValidation = true;
    public static boolean fullDeploy = false;
    public static int assetVerifierFlag = 0;
    public static boolean orphanAssetSweeperFlag = false;
    public static String oemForwardHost;
    public static boolean oemSSLWeb = false;
    public static String remapSource;
    public static String remapDest;
    public static String sax1Parser = "org.apache.xerces.parsers.SAXParser";
    public static String policyFileLocation;
    public static boolean flexRemotingKey = false;
    public static boolean encodeClusterConQueryString = true;
    public static boolean encodeForwardedQueryString = true;
    public static boolean FileDeleteUseCommons = true;
    public static boolean FileDeleteUseOS = false;
    public static boolean stripAlternateDataStreams = true;

    // --- paths (directories end in '/') ---
    public static String contentPath;
    public static String appContentPath;
    public static String contentTempPath;
    public static String contentLiveMeetingPath;
    public static String defaultTempPath = System.getProperty("java.io.tmpdir");
    public static String tempEmailTemplatePath;
    public static String webCommonPath;
    public static String binPath = "";
    public static String keysPath;
    public static String htmlCcappsFilePath = "/common/html/ccapps/";
    public static boolean deleteDefaultTempFiles = false;
    public static boolean useLocalMirroredContent = false;

    // --- database ---
    public static String dbAdapter = "com.lanvadex.airspeed.db.SQLServerUtilityQueries";
    public static String dbDriver = "macromedia.jdbc.MacromediaDriver";
    public static String dbUrl = "jdbc:macromedia:sqlserver://{DB_HOST}:{DB_PORT};DatabaseName={DB_NAME};user={DB_USER};password={DB_PASSWORD}";
    public static String dbReportUrl;
    public static String dbBulkReportUrl;
    public static String dbWarehouseUrl;
    public static String dbName;
    public static String dbOwner = "dbo";
    public static String dbPrefix = "";
    public static String dbActions;
    public static String dbRollups = "java";
    public static String dbSqlOptions = "";
    public static String dbIsolationLevel;
    public static String dbTransIsolationLevel;
    public static String jdbcDefaultAuth = "auto";
    public static int dbMaxRows = 20000;
    public static int dbMaxRowsUnlimitedRatio = 10;
    public static int dbBatchSize = 1000;
    public static int dbLockTimeout = 30;
    public static int dbNetworkTimeout = 0;
    public static int dbPingTimeout = 30;
    public static int dbPoolStatementLimit = 0;
    public static int dbTransMaxUpdates = 100000;
    public static int dbUrlConnectionRetryCount = 0;
    public static int dbUrlConnectionRetryDelay = 0;
    public static int maxPsParameterCount = 2000;
    public static boolean dbLogAllQueries = false;
    public static boolean dbLogTransUpdateCount = false;
    public static boolean dbStatsIO = false;
    public static boolean dbUseSqlPaginationMode = true;
    public static Boolean reportManagerUsePreparedStatements = Boolean.TRUE;
    public static boolean useMaterializedReportingTables = false;
    public static int reportMaxCustomFields = 10;
    public static String reportingFeatureDisabled = "false";

    // --- web, sessions and security ---
    public static String adminHost;
    public static String adminProtocol = "http://";
    public static String secureHost;
    public static String domainCookie = "";
    public static boolean useAccountDomainCookie = false;
    public static String legacyCookieName;
    public static String sslOnly = "no";
    public static boolean sslOnlyApp = false;
    public static boolean secureContentLogin = false;
    public static boolean secureScoURL = false;
    public static long apiAccessLevel = 5L;
    public static int sessionTimeout = 1800;
    public static int connectAppSessionTimeout = 1800;
    public static int webDAVSessionTimeout = 1800;
    /**
     * Not final, so these limits are settings too, under keys equal to their names.
     */
    public static int MIN_WEB_SESSION_TIMEOUT_MINUTES = 15;
    public static int MAX_WEB_SESSION_TIMEOUT_MINUTES = 1440;
    public static int MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES = 15;
    public static int MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES = 43200;
    public static int maxAgeSessionExtensionForContent = 0;
    public static int maxAgeSessionExtensionForMeetings = 0;
    public static int ticketReconnectTime = 300;
    public static int cacheMap = 1000;
    public static boolean cacheXSL = true;
    public static boolean disableClientCache = false;
    public static boolean httpTrace = false;
    public static boolean csrfTokenProtection = true;
    public static boolean csrfTrace = false;
    public static boolean showCsrfApiView = false;
    public static boolean enableHSTS = false;
    public static boolean enableXFrameOptions = true;
    public static boolean enableXFrameOptionsCQ = false;
    public static boolean forceXFrameOptions = false;
    public static boolean enableXSSProtection = true;
    public static boolean enableXContentNosniff = true;
    public static boolean enableNoIndexTag = false;
    public static String httpReferrerPolicy = "99";
    public static int contentSecurityPolicyFlag = 0;
    public static String contentSecurityPolicyWhitelistedDomain = "";
    public static boolean enableContentSecurityPolicyConnectSource = false;
    public static boolean enableContentSecurityPolicyFontSource = false;
    public static boolean enableContentSecurityPolicyImageSource = false;
    public static boolean enableContentSecurityPolicyScriptSource = false;
    public static boolean enableContentSecurityPolicyStyleSource = false;
    public static boolean enableSessionHijackValidation = false;
    public static boolean restrictTicketByURI = false;
    public static boolean allowSessionFromTicket = true;
    public static boolean isDomainRestrictedLogin = false;
    public static boolean isDomainRestrictedLoginSessions = false;
    public static boolean enableRestrictedAccessLevel = false;
    public static boolean enhancedSecurityDefault = true;
    public static boolean enforceLoginForAllSwfs = false;
    public static boolean ntlmOverEdgeEnabled = false;
    public static boolean oktaAuthenticationEnabled = false;
    public static boolean externalUserPasswordChange = false;
    public static boolean isBruteForcePreventionEnabled = true;
    public static int loginAttemptsBeforeLockOut = 5;
    public static int loginAttemptsTimeout = 5;
    public static int userLockOutPeriod = 15;
    public static int changePasswordAttemptsBeforeSessionTermination = 5;
    public static int resetPasswordTimeout = 0;
    public static int resetPasswordContactsMax = 10;
    public static boolean enablePasswordPurging = false;
    public static String sharedSecretForTrustedLogin;
    public static String connectSharedSecret = "";
    public static int ssoRestrictingLevel = 0;
    public static boolean useEmailAsUID = false;
    public static boolean encryptFeatureIDs = false;
    public static boolean showFullNavigation = true;
    public static boolean AESFallBackDES = false;
    public static boolean upgradeDEStoAES = false;
    /** INIT_VECTOR of custom.ini: the vector of the values encrypted in the ini files. */
    public static String customIniInitializationVector;
    public static int MAX_PERMISSION_SIZE = 0;
    public static int checkPermissionsThreshold = 1000;
    public static boolean turnOffGroupMemberPermissionLogging = false;
    public static List<String> obfuscateAclFieldNames = new ArrayList<String>();
    public static String obfuscatePrefixForUserFolders = "user-";
    public static int maxXMLActions = 100;
    public static int maxArchiveXMLSize = 10485760;
    public static int scoURLBaseLength = 10;
    public static boolean tosCheck = false;
    public static String tosRequiredVersion = "1.0";
    public static boolean newTouWorkflowEnabled = false;

    // --- content and conversion ---
    public static List<String> contentInvalidTypes = new ArrayList<String>(Arrays.asList("exe", "bat", "cmd", "com", "vbs", "js", "jar", "msi", "scr"));
    public static boolean contentHandlerUseHttpServletResponseWriterOnly = false;
    public static boolean forcedDownloadFileSharePodContent = false;
    public static boolean passcodeProtectionForArchiveDownloads = false;
    public static boolean skipAudioDownloadFileNameCheck = false;
    public static int maxAudioDownloadAttempts = 3;
    public static int sanitizationOnHTMLContentUpload = 0;
    /**
     * Split on ',' without trimming: "a.swf, b.swf" gives "a.swf" and " b.swf".
     */
    public static String[] listSWFs = new String[0];
    /**
     * A configured value replaces the whole list rather than adding to it: "512000,1024000" leaves
     * two bitrates.
     */
    public static List<Long> conversionBitrate = new ArrayList<Long>(Arrays.asList(512000L, 1024000L, 2048000L));
    public static boolean pdf2swfEnabled = true;
    public static int pdf2swfConcurrencyLimit = 2;
    public static int pdf2swfQueueLimit = 100;
    public static int pdf2swfPageTimeout = 60;
    public static int pdf2swfTimeoutNumberOfPages = 5;
    public static int pdf2swfConverterPortsStart = 4000;
    public static int pdf2swfConverterPortsEnd = 4010;
    public static String pdf2swfViewerVersion = "1";
    public static boolean useHybridConversionOnUpload = false;
    public static int cacheTempAge = 7;
    public static int cacheTempDeleteBatch = 1000;
    public static String cacheTempDoNotDelete = "";
    public static int cacheLivemeetingAge = 30;
    public static int cacheLivemeetingDeleteBatch = 1000;
    public static String cacheLivemeetingDoNotDelete = "";
    public static boolean trackCorruptAssetIndex = false;

    // --- schedulers and sweepers ---
    public static int builderSleep = 5000;
    public static int builderSlice = 1000;
    public static long builderTimeout = 1800000;
    public static int buildMaxThreads = 4;
    public static int sweeperSleepLength = 60000;
    public static int sweeperSliceLength = 1000;
    public static int assetSweeperSleep = 300000;
    public static long assetHostExpiry = 86400;
    public static int assetEndSweeperSleepLength = 60000;
    public static int assetEndSweeperProcessingDelay = 5;
    public static int assetEndSweeperMaxAssetsProcessedPerRun = 100;
    public static int oneTimeTokenCleanupSweeperSleepLength = 3600000;
    public static int oneTimeTokenCleanupSweeperProcessingDelay = 60;
    public static Integer oneTimeTokenValidityInMinutes = 5;
    public static int samlNonceCleanupSweeperSleepLength = 3600000;
    public static int helpmapSynchronizerSleepLength = 0;
    public static boolean schedulerPartialActions = false;
    public static boolean skipClosingMeetingsSweep = false;
    public static int longClosingCleanupBatchSize = 100;
    public static int resetLiveUserUsageBatchSize = 0;
    public static Integer postPopulateTranscriptTablesScheduledTime;
    public static int postPopulateTranscriptTableBatchSize = 1000;
    public static int postPopulateTranscriptTableBatchDuration = 60;
    public static boolean currentTranscriptTablesEnabled = false;
    public static boolean debugLogTraining = false;
    public static boolean legacyScoAttendanceAlgorithm = false;
    public static int concurrentTrainingCountInterval = 60;

    // --- mail ---
    public static String systemEmail = "";
    public static String support_email = "";
    public static String testMovieEmail = "";
    public static String smtpHosts;
    public static String smtpUsername;
    public static String smtpPassword;
    public static String smtpFromEmail;
    public static boolean smtpStartTLSEnabled = false;
    public static int smtpConnectionTimeout = 60000;
    public static int smtpIOTimeout = 60000;
    public static int maxEmailPerSMTPConnection = 1;
    public static boolean isMailSender = true;
    public static boolean enableEmailSpoofCheck = false;
    public static int mailSenderBatchInterval = 60000;
    public static int delayEmailRetry = 10;
    public static int maxGeneralEmailRecipientCount = 0;
    public static int maxTrialsEmailRecipientCount = 0;
    public static int maxBotsEmailRecipientCount = 0;
    public static double botsEmailRecipientMultiplier = 1.0;
    public static String botsURL = "";
    public static String skipIcalDomains;
    public static String THRESHOLD_MAIL_TIME_OF_DAY = "00:00";
    public static int THRESHOLD_MAIL_TIME_OF_DAY_HOURS = 0;
    public static int THRESHOLD_MAIL_TIME_OF_DAY_MINUTES = 0;
    public static boolean productNotification = false;
    public static String nextProductDeployDate;
    public static int nextProductNotificationPeriod = 7;
    public static int maxAccountProductNotifications = 1;
    public static int maxSystemMaintenanceNotifications = 1;

    // --- meetings, seminars and media servers ---
    public static boolean disableFCS = false;
    public static int fcsOriginPort = 8506;
    public static int fcsConnectorShutdownDelay = 10;
    public static String rtmpSequence = "rtmp://external-host:1935/?rtmp://localhost:8506/";
    public static String rtmpsSequence = "rtmps://external-host:443/";
    public static int rtmpFunctionTimeOut = 30000;
    public static int rtmpLongFunctionTimeOut = 120000;
    public static boolean useOneTimeTokensForRTMPConnection = false;
    public static int meetingTimeOut = 3600;
    public static int meetingConnectBackTime = 0;
    public static int meetingConnectionTimeoutTries = 3;
    public static boolean meetingPersistance = true;
    public static boolean endWakeupSession = false;
    public static int warningMeetingShutdownTime = 300;
    public static String meetingGuestNamePrefix = "";
    public static int MAX_MEETING_PASSCODE_LENGTH = 32;
    public static boolean meetingChatTranscriptsDisabled = false;
    public static boolean meetingForcedRecordingsDisabled = false;
    public static boolean meetingInviteePresenceDisabled = false;
    public static boolean autoCorrectTimeStampInRecordingDisabled = false;
    public static boolean useMeetingAssignments = false;
    public static int maxOpenTranscriptFiles = 100;
    public static int seminarLaunchBuffer = 900;
    public static int seminarScheduleBuffer = 900;
    public static int largeSeminarScheduleBuffer = 60;
    public static int expectedMeetingLoad = 0;
    public static int maxSeminarQuotaValue = 1000;
    public static int maxSeminarLoadAllowedPerCluster = 10000;
    public static int maxConcurrencyAllowedPerCluster = 10000;
    public static int maxSeminarMoveLimit = 100;
    public static long maxEventWithSeminarDuration = 86400000L;
    public static int quotaValueOutsideScheduledTime = 100;
    public static int quotaValueSemLicenseViolationThreshold = 100;
    public static long overageToleranceMargin = 0;
    public static boolean licenseQuotaBasedSessionType = false;
    public static boolean isValidateSeminarLoad = false;
    public static boolean enableDedicatedServerForSeminars = false;
    public static boolean reUseSeminarsInEvents = false;
    public static boolean disableVirtualClassroomBurstPacks = false;
    public static boolean updateUsedIfUnlimitedQuota = true;
    public static Integer eventActivationTimeBeforeSchedule = 30;
    public static int minPresenterVersionSupport = 0;
    public static String spFixFlashPlayerVersion;
    public static int chromeFlashWarningTimeout = 0;
    public static String customTypekitId = "";
    public static String mobileAppPackage = "";
    public static String notepodTagRestrictedWhitelist = "";
    public static boolean fallbackToSwfUsermanagerForPresenterView = false;
    public static boolean withoutFlashMeetingLaunchDisabled = false;
    public static boolean htmlClientLaunchEnabled = true;
    public static boolean htmlRecordingPlaybackEnabled = true;
    public static boolean htmlAudioProfileLaunchEnabled = true;
    public static boolean htmlAudioProviderLaunchEnabled = true;
    public static boolean htmlChargebacksLaunchEnabled = true;
    public static boolean htmlColorPickerEnabled = true;
    public static boolean htmlCurriculumViewerLaunchEnabled = true;
    public static boolean htmlEventLeadsGeneratorLaunchEnabled = true;
    public static boolean htmlReportExportLaunchEnabled = true;
    public static boolean htmlReportManagerLaunchEnabled = true;
    public static boolean htmlSearchEnabled = true;
    public static boolean htmlUsermanagerLaunchEnabled = true;
    public static String fmsAdminUser;
    public static String fmsAdminPassword;
    public static int fmsAdminPort = 1111;
    public static int fmsServiceTimeOut = 60000;
    public static boolean fmsLocalEdgeWithProxy = false;
    public static boolean useInternalNamesForFMS = false;
    public static boolean enableFMSHealthCheckLogs = false;
    public static int fmsStreamingPort = 1935;
    public static String fmsStreamingServiceTimeout = "120";
    public static long fmssCapacity = 1000;
    public static int streamingFMSBatchSize = 1;
    public static int streamingFMSRefreshThreshHold = 1;
    public static boolean useAwsStreamingPool = false;
    public static boolean performAwsStreamingServerHealthCheck = false;
    public static int awsServerReclaimTimeLimit = 60;
    public static long sessionEndInstanceTerminationBuffer = 60;
    public static long sessionRescheduleAWSTerminationBuffer = 60;
    public static String fmgAdminUser;
    public static String fmgAdminPassword;
    public static int fmgAdminPort = 8080;
    public static String fmgServerTimeout = "120";
    public static boolean useInternalNamesForFmg = false;
    public static String actsProtocol = "ws:80";
    public static int actsAdminPort = 8080;
    public static String actsServiceTimeout = "120";
    public static String actsHealthCheckConnectionTimeout = "30000";
    public static boolean enableACTSHealthCheckLogs = false;
    public static boolean useInternalNamesForACTS = false;
    public static int freeACTSBatchSize = 1;
    public static Integer connectorCountReqdForMeetingApp = 1;
    public static int cpuUsageWeightForACTS = 1;
    public static int memUsageWeightForACTS = 1;
    public static int telephonyServicePort = 80;
    public static String telephonyServiceSharedSecret = "";
    public static String telephonyServiceTimeout = "120";
    public static long TELEPHONY_MESSAGE_EXPIRY_TIME = 300000L;
    public static boolean useInternalNamesForTelephony = false;
    public static boolean enableTelephonyHealthCheckLogs = false;
    public static int whitestoneTelephonyUpdateVersion = 0;
    public static Long jobTimeoutConfig = 3600L;

    // --- cloud storage service ---
    public static String cloudStorageServiceAppRoot = "/cloudstor";
    public static String cloudStorageServiceAPIPath = "/api";
    public static String cloudStorageServiceAuthRequestPath = "/auth/request";
    public static String cloudStorageServiceAuthResponsePath = "/auth/response";
    public static String cloudStorageServiceCPSResponseURL = "";
    public static int cloudStorageServiceHttpPort = 80;
    public static int cloudStorageServiceHttpsPort = 443;
    public static String cloudStorageServiceSharedSecret = "";
    public static String cloudStorageServiceTimeout = "120";
    public static long cloudStorageServiceHealthCheckInterval = 60000;
    public static int expiredCloudStorageServiceDuration = 300;
    public static boolean enableCloudStorageServiceHealthCheckLogs = false;

    // --- content repository (CQ) ---
    public static String cqAuthorServerURL;
    public static String cqPublishServerURL;
    public static String cqLogin;
    public static String cqPwd;
    public static String cqServerConnectActionPath = "/bin/connect/action";
    public static String cqServerErrorPageURL = "/content/connect/error.html";
    public static String cqServerMicrositesLocation = "content/connect/c";
    public static String cqServerMigratedEventsTemplateLocation = "";
    public static String cqServerSystemDefaultEventsTemplateLocation = "";
    public static boolean enableCQParameterAuth = false;
    public static int cqEmailerSleepLength = 60000;
    public static int cqEmailerSliceLength = 1000;
    public static long cqEmailerSweepTimeout = 1800000;
    public static int cqEmailerMaxThreads = 1;
    public static boolean cqEmailerRetryOnException = true;
    public static int cqMaxActionRetryCount = 3;
    public static long cqTemplateCacheTmeout = 3600000L;
    public static long cqTemplateCacheSweepTime = 600000L;

    // --- analytics and help ---
    public static boolean analyticsReport = false;
    public static String analyticsAccountName = "";
    public static int analyticsAccountDomainPeriods = 2;
    public static String analyticsNonScriptUrl = "";
    public static String analyticsServerName = "";
    public static String analyticsVisitorNamespace = "";
    public static boolean allowInternalTracking = false;
    public static boolean internalTrackingUseSsl = true;
    public static String internalAnalyticsReportSuiteName = "";
    public static String internalAnalyticsReportVisitorNamespace = "";
    public static String internalAnalyticsTrackingServer = "";
    public static String internalAnalyticsTrackingServerSecure = "";
    public static String defaultCompanyName = "";
    public static String defaultEndPoint = "";
    public static String defaultUserName = "";
    public static String defaultSiteCatalystSharedSecret;
    public static String defaultTrackingServer = "";
    public static String defaultVisitorNamespace = "";
    public static String siteCatalystMainEndpoint = "";
    public static int dorrivanAccountCreationWaitTime = 5;
    public static int numberOfMonthsToTrackTrialsAccounts = 3;
    public static boolean trackDesktopClientUserAgent = false;
    public static long bamaMasterAccountGroup = 0;
    public static boolean connectHelpmapUse = false;
    public static String connectHelpmapURL = "";
    public static int connectHelpmapSyncLifespan = 30;
    public static int maxCustomFieldsPerAccount = 100;

    private static String configIni;
    private static String hostedIni;
    private static String customIni;
    /** Zone domains by zone id, from the ZONE_<id> keys (ZONE_2=eu.example.com). */
    private static final Map<Long, String> zones = new HashMap<Long, String>();

    /**
     * The live map, not a copy. Loads clear and refill it under its own lock, so callers that
     * iterate should lock it too.
     */
    public static Map<String, String> getPropertyMap() {
        return propertyMap;
    }

    public static void loadProperty(String configIniPath, String customIniPath) throws Exception {
        loadProperty(configIniPath, null, customIniPath);
    }

    /**
     * Loads config.ini, then hosted.ini and custom.ini over it; both may be absent. The content
     * path is created if it does not exist, and a failure to create it is an error.
     */
    public static synchronized void loadProperty(String configIniPath, String hostedIniPath, String customIniPath) throws Exception {
        // Kept for iniFile, which the write and secret-reading methods use after loading.
        configIni = configIniPath;
        hostedIni = hostedIniPath;
        customIni = customIniPath;
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int type = TYPE_CONFIG; type <= TYPE_CUSTOM; type++) {
            File file = iniFile(type);
            // config.ini is read even when it does not exist, so a missing one fails the load with
            // FileNotFoundException. hosted.ini and custom.ini are skipped when absent or not
            // given.
            if (file != null && (type == TYPE_CONFIG || file.exists())) {
                for (Map.Entry<Object, Object> e : readIni(file).entrySet()) {
                    // Keys and values are trimmed. A key read later replaces the earlier value but
                    // keeps its first position in the map.
                    map.put(((String) e.getKey()).trim(), ((String) e.getValue()).trim());
                }
            }
        }
        // Without application.home, the home is the parent of the folder holding config.ini:
        // /opt/app/conf/config.ini gives /opt/app.
        String home = System.getProperty("application.home", new File(configIniPath).getAbsoluteFile().getParentFile().getParent());
        basePath = dir(new File(home).getAbsolutePath());
        // Read from the merged map directly, since apply has not run yet and keysPath is still
        // unset.
        loadKeys(map.containsKey("KEYS_PATH") ? map.get("KEYS_PATH") : basePath + "keys");
        // One vector serves every ini value. It is taken after the merge, so custom.ini's
        // INIT_VECTOR wins; it may be null.
        String iv = map.get("INIT_VECTOR");
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getValue().startsWith("#V1#")) {
                try {
                    // Setting an entry's value during iteration is not a structural change, so the
                    // loop may go on. On failure the "#V1#" text stays as the value.
                    e.setValue(CryptoUtil.decryptAESStringByInitVectorOrDefault(e.getValue(), iv));
                } catch (Exception ex) {
                    logger.warn("Cannot decrypt " + e.getKey(), ex);
                }
            }
        }
        // Replaced as a whole: rows loaded earlier by loadProperty(Context, Rows) are gone until
        // that runs again.
        synchronized (propertyMap) {
            propertyMap.clear();
            propertyMap.putAll(map);
        }
        // apply sets only keys present in the map. A key removed from the files since the last
        // load therefore leaves its field at the earlier value, not the default. Derived paths and
        // hosts are also kept once set.
        apply();
        // This runs after apply, so both paths are resolved and end in '/'.
        for (String path : new String[] { contentPath, contentTempPath }) {
            File content = new File(path);
            if (!content.isDirectory() && !content.mkdirs()) {
                throw new Exception("Cannot create the content path " + path);
            }
        }
    }

    /**
     * Loads the PPS_CONFIG rows over the ini settings: a row named "config-smtp-host" sets
     * SMTP_HOST; "#V1#" values are decrypted with the row's init vector.
     */
    public static synchronized void loadProperty(Context ctx, Rows rows) throws Exception {
        Iterator<Row> it = rows.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            String name = row.getString(Config.NAME);
            String value = row.getString(Config.VALUE);
            // Rows without a name or value are skipped and leave the current setting alone.
            if (name == null || value == null) {
                continue;
            }
            if (value.startsWith("#V1#")) {
                try {
                    value = CryptoUtil.decryptAESStringByInitVectorOrDefault(value, row.getString(Config.INIT_VECTOR));
                } catch (Exception e) {
                    logger.warn("Cannot decrypt config " + name, e);
                    // A row that cannot be decrypted is skipped, keeping the value from the ini
                    // files or an earlier row.
                    continue;
                }
            }
            if (name.startsWith("config-")) {
                // 7 is the length of "config-". Names without the prefix map the same way, so
                // "smtp-host" also sets SMTP_HOST.
                name = name.substring(7);
            }
            synchronized (propertyMap) {
                // Only the value is trimmed. The name is upper-cased with '-' turned to '_', but
                // not trimmed.
                propertyMap.put(name.toUpperCase().replace('-', '_'), value.trim());
            }
        }
        // Reapplies every key, ini and row values alike, so a row overrides the ini value of the
        // same key.
        apply();
    }

    /** Sets every setting field whose key is in the property map, then the derived settings. */
    private static void apply() {
        // getFields lists only public fields, so private ones such as zones and KEYS are never set
        // from the map.
        for (Field f : ConfigProperty.class.getFields()) {
            int m = f.getModifiers();
            String value = propertyMap.get(key(f.getName()));
            // Final fields (TYPE_CONFIG, NO_EXPIRY, DEFAULT_AES_KEY, propertyMap) are constants,
            // never settings.
            if (Modifier.isFinal(m) || !Modifier.isStatic(m) || value == null) {
                continue;
            }
            try {
                // Only String, int, long, double, boolean, String[] and List fields are set. A
                // field of any other type is skipped without a warning.
                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(null, value);
                } else if (t == int.class || t == Integer.class) {
                    // A value that does not parse or overflows the type ("30s", or 3000000000 for
                    // an int) throws. It is logged below and leaves the field unchanged.
                    f.set(null, Integer.valueOf(value));
                } else if (t == long.class || t == Long.class) {
                    f.set(null, Long.valueOf(value));
                } else if (t == double.class) {
                    f.set(null, Double.valueOf(value));
                } else if (t == boolean.class || t == Boolean.class) {
                    // Case-insensitive true, yes, on or 1 is true. Anything else, "2" or "enabled"
                    // included, is false, so this branch never fails.
                    f.set(null, value.matches("(?i)true|yes|on|1"));
                } else if (t == String[].class) {
                    // An empty value gives an empty array rather than one empty string.
                    f.set(null, value.isEmpty() ? new String[0] : value.split(","));
                } else if (t == List.class) {
                    // The element type comes from the declared generic type: List<Long> fields get
                    // Longs, and every other list gets Strings.
                    boolean longs = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] == Long.class;
                    List<Object> list = new ArrayList<Object>();
                    // Entries are trimmed and empty ones dropped: "512000, ,1024000" gives two.
                    // One bad number fails the whole list and keeps the previous one.
                    for (String s : value.split(",")) {
                        if (!s.trim().isEmpty()) {
                            list.add(longs ? (Object) Long.valueOf(s.trim()) : s.trim());
                        }
                    }
                    f.set(null, list);
                }
            } catch (Exception e) {
                // The field keeps whatever it held before this value.
                logger.warn("Invalid value for " + key(f.getName()) + ": " + value);
            }
        }
        // The derived values below are filled only while null. They are worked out on the first
        // load and then kept unless the map sets them.
        if (hostName == null) {
            try {
                hostName = java.net.InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = "localhost";
            }
        }
        if (secureHost == null) {
            // adminHost, else the local host name.
            secureHost = adminHost != null ? adminHost : hostName;
        }
        if (customIniInitializationVector == null) {
            customIniInitializationVector = CryptoUtil.defaultInitializationVector;
        }
        // "07:30" gives 7 and 30; "7" gives 7 and 0. This always overrides
        // THRESHOLD_MAIL_TIME_OF_DAY_HOURS and _MINUTES from the map. A part that is not a number
        // throws out of apply and out of the load.
        String[] time = THRESHOLD_MAIL_TIME_OF_DAY.split(":");
        THRESHOLD_MAIL_TIME_OF_DAY_HOURS = Integer.parseInt(time[0].trim());
        THRESHOLD_MAIL_TIME_OF_DAY_MINUTES = time.length > 1 ? Integer.parseInt(time[1].trim()) : 0;
        // Order matters: the temp and meeting paths default under contentPath, and the
        // email-template path defaults under contentTempPath. With basePath /opt/app/, the default
        // is /opt/app/../content/, left unnormalized.
        contentPath = dir(contentPath != null ? contentPath : basePath + "../content");
        appContentPath = dir(appContentPath != null ? appContentPath : basePath + "content");
        contentTempPath = dir(contentTempPath != null ? contentTempPath : contentPath + "temp");
        contentLiveMeetingPath = dir(contentLiveMeetingPath != null ? contentLiveMeetingPath : contentPath + "meeting");
        tempEmailTemplatePath = dir(tempEmailTemplatePath != null ? tempEmailTemplatePath : contentTempPath + "email-templates");
        webCommonPath = dir(webCommonPath != null ? webCommonPath : basePath + "web/common");
        keysPath = dir(keysPath != null ? keysPath : basePath + "keys");
        // An empty binPath stays empty rather than becoming "/".
        binPath = binPath.isEmpty() ? binPath : dir(binPath);
        if (dbReportUrl == null) {
            // The report URL comes first because the bulk and warehouse URLs default to it, so
            // they follow dbUrl when none of them is set.
            dbReportUrl = dbUrl;
        }
        if (dbBulkReportUrl == null) {
            dbBulkReportUrl = dbReportUrl;
        }
        if (dbWarehouseUrl == null) {
            dbWarehouseUrl = dbReportUrl;
        }
        // Rebuilt from the map on every apply: ZONE_2=EU.Example.com maps zone 2 to
        // eu.example.com. Digits too long for a long throw out of apply.
        zones.clear();
        for (Map.Entry<String, String> e : propertyMap.entrySet()) {
            if (e.getKey().matches("ZONE_\\d+")) {
                zones.put(Long.valueOf(e.getKey().substring(5)), e.getValue().toLowerCase());
            }
        }
    }

    /** The key of a field: dbMaxRows is DB_MAX_ROWS, AESFallBackDES is AES_FALL_BACK_DES. */
    private static String key(String field) {
        String key = KEYS.get(field);
        // First a lower-case letter or digit is split from the next capital, then the last capital
        // of a run from a capitalized word. AESFallBackDES gives AES_Fall_Back_DES, then
        // AES_FALL_BACK_DES. Names with '_' or all capitals, such as support_email, only change
        // case. A KEYS entry must use the exact field name.
        return key != null ? key : field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase();
    }

    private static String dir(String path) {
        // Backslashes become '/', so C:\app\content gives C:/app/content/ and paths built by
        // appending names work the same on every platform.
        path = path.replace('\\', '/');
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Reads the AES key (aes.key, written with DEFAULT_AES_KEY if missing) and the key of values encrypted before
     * AES (des.key, if present) from the keys folder, which the recording services share.
     */
    private static void loadKeys(String folder) throws Exception {
        File aes = new File(folder, "aes.key");
        // A missing aes.key is written, with its folder, before reading, so AESKey is always set
        // after a load. A write failure throws out of the load.
        if (!aes.exists()) {
            aes.getParentFile().mkdirs();
            Files.write(aes.toPath(), DEFAULT_AES_KEY);
        }
        AESKey = new SecretKeySpec(Files.readAllBytes(aes.toPath()), "AES");
        File des = new File(folder, "des.key");
        // des.key is optional; without it DESKey is null.
        DESKey = des.exists() ? new SecretKeySpec(Files.readAllBytes(des.toPath()), "DES") : null;
    }

    private static File iniFile(int type) {
        String path = type == TYPE_CONFIG ? configIni : type == TYPE_HOSTED ? hostedIni : customIni;
        // Null for a file whose path was never given, such as hosted.ini through the two-path
        // loadProperty.
        return path == null ? null : new File(path);
    }

    private static Properties readIni(File file) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            // Properties.load reads ISO-8859-1 and resolves backslash escapes; writeIni uses the
            // same charset.
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** The zone of a host: the zone whose domain the host ends with, else this server's zone. */
    public static long getZone(String host) {
        if (host != null) {
            for (Map.Entry<Long, String> e : zones.entrySet()) {
                // Compared in lower case, since the zone domains are stored in lower case.
                if (host.toLowerCase().endsWith(e.getValue())) {
                    return e.getKey();
                }
            }
        }
        return builderZone;
    }

    /** The host without its zone domain: "acme.eu.example.com" gives "acme.". */
    public static String removeZone(String host) {
        // A host that ends with no zone domain comes back unchanged.
        String domain = host == null ? null : zones.get(getZone(host));
        return domain != null && host.toLowerCase().endsWith(domain) ? host.substring(0, host.length() - domain.length()) : host;
    }

    /**
     * The host to send a request for the given zone to, or null when this server serves the
     * zone or the zone has no domain configured.
     */
    public static String getZoneRedirect(long zone, String host) {
        String domain = zones.get(zone);
        if (zone == builderZone || domain == null || host == null) {
            return null;
        }
        // With ZONE_1=us.example.com, ZONE_2=eu.example.com and builderZone 1, zone 2 and host
        // acme.us.example.com give acme.eu.example.com.
        return removeZone(host) + domain;
    }

    /** Whether the file lies inside the content path, following any ".." and links. */
    public static boolean inContentPath(String fileName) {
        try {
            // The separator keeps /data/content2 from counting as inside /data/content, and the
            // content folder itself is not inside. Any failure, including an unset contentPath,
            // gives false.
            return new File(fileName).getCanonicalPath().startsWith(new File(contentPath).getCanonicalPath() + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lets the characters of REQUEST_ALLOW_CHARACTERS through the web server's request parser
     * in paths and query strings.
     */
    public static void updateRequestAllowCharacters() {
        // Read from the raw map: no field holds this key, so apply never touches it.
        String chars = propertyMap.get("REQUEST_ALLOW_CHARACTERS");
        if (chars == null || chars.isEmpty()) {
            return;
        }
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Sets both attributes on every connector MBean. The first failure stops the rest and
            // is only logged.
            for (ObjectName name : server.queryNames(new ObjectName("*:type=Connector,*"), null)) {
                server.setAttribute(name, new Attribute("relaxedQueryChars", chars));
                server.setAttribute(name, new Attribute("relaxedPathChars", chars));
            }
        } catch (Exception e) {
            logger.warn("Cannot allow the request characters " + chars, e);
        }
    }

    public static String getCurrentUsedInitVector() {
        return customIniInitializationVector;
    }

    /** The encrypted ("#V1#") settings of one ini file as written there, by key. */
    public static Map<String, String> getSecretPropertiesFromConfigFile(int type) throws Exception {
        // Values are returned still encrypted, as the file holds them, and only from that one
        // file.
        Map<String, String> secrets = new LinkedHashMap<String, String>();
        File file = iniFile(type);
        if (file != null && file.exists()) {
            for (Map.Entry<Object, Object> e : readIni(file).entrySet()) {
                if (((String) e.getValue()).trim().startsWith("#V1#")) {
                    secrets.put(((String) e.getKey()).trim(), ((String) e.getValue()).trim());
                }
            }
        }
        return secrets;
    }

    /** Writes the new values of the given settings into every ini file that holds them. */
    public static synchronized void updateSensitiveProperies(Map<String, String> properties) throws Exception {
        for (int type = TYPE_CONFIG; type <= TYPE_CUSTOM; type++) {
            File file = iniFile(type);
            if (file != null && file.exists()) {
                // Each file gets only the keys it already holds, so a key in no file is written
                // nowhere. The loaded values in propertyMap stay as they were.
                Map<String, String> values = new LinkedHashMap<String, String>(properties);
                values.keySet().retainAll(readIni(file).stringPropertyNames());
                writeIni(type, values, false);
            }
        }
    }

    /** Replaces the value of a setting the ini file already holds. */
    public static synchronized void updatePropertyInConfigFile(String name, String value, int type) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put(name, value);
        // writeIni returns the keys it could not place. A non-empty result means the name is not
        // an uncommented key=value line of that file, and the file has already been rewritten by
        // then.
        if (!writeIni(type, values, false).isEmpty()) {
            throw new Exception(name + " is not in " + iniFile(type));
        }
    }

    /** Replaces the value of a setting in the ini file, adding it at the end when absent. */
    public static synchronized void addOrUpdatePropertyInConfigFile(String name, String value, int type) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put(name, value);
        writeIni(type, values, true);
    }

    /**
     * Rewrites the "key=value" lines of the given keys in one ini file, keeping every other line,
     * and appends the keys not found when add is set. Returns the keys that were not written.
     */
    private static Map<String, String> writeIni(int type, Map<String, String> values, boolean add) throws Exception {
        File file = iniFile(type);
        if (file == null) {
            throw new Exception("No ini file of type " + type + " is loaded");
        }
        Map<String, String> left = new LinkedHashMap<String, String>(values);
        // A missing file is treated as empty and created by the write below.
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            int eq = line.indexOf('=');
            // Only uncommented lines with '=' after the first character match. Lines using ':' or
            // a blank as separator, which Properties also reads, are left alone.
            String key = eq > 0 && !line.startsWith("#") ? line.substring(0, eq).trim() : null;
            if (key != null && left.containsKey(key)) {
                // Removing the key writes it at most once, on its first matching line. The
                // rewritten line loses its indentation; unmatched lines are kept exactly.
                lines.set(i, key + "=" + left.remove(key));
            }
        }
        if (add) {
            for (Map.Entry<String, String> e : left.entrySet()) {
                lines.add(e.getKey() + "=" + e.getValue());
            }
            left.clear();
        }
        // Same charset Properties.load reads, so Latin-1 text survives the round trip.
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
        return left;
    }
}
