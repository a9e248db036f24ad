package com.lanvadex.airspeed.main;

import com.adobe.connect.dal.CoreDAL;
import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionList;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.db.ModuleDBUpdator;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.XMLHandler;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.builder.BreezePackage;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.builder.TrackingMetadata;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.monitoring.ConnectMonitor;
import com.lanvadex.breeze.monitoring.MonitorKeeper;
import com.lanvadex.breeze.monitoring.model.Validator;
import com.lanvadex.breeze.telephony.TelephonyManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles the early startup operations of the server.  It loads the configuration, initializes the
 * servlets and, if a database exists, does the startup actions.<P>
 *
 */
public class Main extends Thread {
    private static final Logger logger = LogManager.getLogger(Main.class);


    /*-------------------- members --------------------*/

    public static boolean initialized = false;
    public static volatile boolean waiting = false;
    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

    public static boolean bootstrap = false;
    public static boolean loadedConsole = false;

    public static final String MBEANS_XML_FILE = "mbeans.xml";

    private static final String BREEZE_SERVER_IPID = "<AdobeIP#0000848>";
    private static Map<String, Class> m_commands = new HashMap<String, Class>();

    /*-------------------- methods --------------------*/


    /**
     * Adds a command to the set of available commands
     * @param commandName
     * @param commandClass
     */
    public static void addCommand(String commandName, Class commandClass) {
        // A name that is already registered is replaced by the later class.
        m_commands.put(commandName, commandClass);
    }

    public static void main(String[] args) {
        runCommand(args);
    }

    /**
     * Run a command dynamically without having to depend on the command classes; also helps with unnecessary
     * class loading.
     * @param args the command name followed by its arguments
     */
    private static void runCommand(String[] args) {
        // run these classes at least once to register their commands.
        BreezePackage bp = new BreezePackage();
        TrackingMetadata tm = new TrackingMetadata();

        String commandName = args[0];
        // Commands are looked up in the map filled by addCommand. The two objects constructed
        // above exist only so their classes register their commands first.
        Class commandClass = m_commands.get(commandName);
        if (null == commandClass) {
            System.err.println(commandName + ": unknown command");
            System.exit(1);
        }

        // The first argument is the command name, so the command receives only the arguments after
        // it. With no arguments at all, args[0] above throws ArrayIndexOutOfBoundsException.
        String[] commandArgs = new String[args.length -1];
        System.arraycopy(args, 1, commandArgs, 0, commandArgs.length);

        try {
            // call main on the given commandClass, passing the commandArgs
            Class[] argsClass = new Class[]{String[].class};
            // Command classes are found by name through reflection and must declare a public
            // static main(String[]). The instance is null because the method is static.
            Method method = commandClass.getMethod("main", argsClass);
            Object instance = null;
            Object[] arguments = new Object[] { commandArgs };
            method.invoke(instance, arguments);
        } catch (Exception e) {
            // Reflection failures and exceptions thrown by the command's main are both reported
            // here, and the process exits with status 1.
            System.err.println("fatal error: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * We have been sent the shutdown signal.
     */
    public static void shutDown() {
        logger.info("##### Breeze Service termination requested.");
        // Set before any cleanup starts, so a requestShutdown call made during teardown does not
        // ask the InstanceManager to shut down a second time.
        shuttingDown.set(true);

        Context ctx = null;
        try {
            ctx = new Context("Shutdown");

            shutdownServer(ctx);

            ActionDispatcher.doShutdown(ctx);

            logger.info("##### Breeze Shutdown Cleanup");

            // let the database know we aren't online any longer
            ActionRequest req = new ActionRequest(new HashMap(), ctx);

            req = new ActionRequest(new HashMap(), ctx);
            req.set("host-id", ConfigProperty.hostId);
            req.set("status", "failed");
            req.set("check-maintenance-mode", "true");
            req.set("check-test-mode", "true");
            req.set("date-expired", ctx.getDate());
            ctx.dispatch("host-update", req, new ActionResponse());

        } catch (Throwable t) {
            logger.info("Main.shutDown(), exception caught:"+t);
            logger.error("Exception thrown", t);
        } finally {
            try {
                // If the Context constructor threw, ctx is still null here. The resulting
                // NullPointerException is caught and logged, and the database is still destroyed
                // below.
                ctx.close();
            } catch (Throwable t) {
                logger.error("Exception thrown", t);
            }
        }
        // Runs after the context is closed, outside the try, so connections are released even if
        // the shutdown dispatches failed.
        DB.destroyAll(shuttingDown.get());
    }

    /**
     * Something has gone wrong, we must get out as soon as possible.
     * <p>The exit code is passed on to the InstanceManager.
     */
    public static void requestShutdown(int exitCode) {
        // Has no effect once shutDown has begun, so failures raised while tearing down cannot
        // start a new shutdown.
        if (!shuttingDown.get()) {
            InstanceManager.getInstance().requestShutdown(exitCode);
        }
    }

    /**
     * Shuts down the RTMP server if indicated
     */
    private static void shutdownServer(Context ctx) {
        // Every failure here is only logged, so shutDown always goes on to doShutdown and the
        // host-update dispatch.
        try {
        if (!ConfigProperty.disableFCS) {
            boolean isMaintenanceOrTest = isMaintenanceOrTest();
            try {
                RTMPHandler.shutdown();
            } finally {
                // The host is marked failed in a finally block, so it is marked even when
                // RTMPHandler.shutdown throws. Hosts in maintenance or test mode keep their
                // status.
                if (!isMaintenanceOrTest) {

                    // register the host as failed
                    Host host = new Host(ConfigProperty.hostId);
                    host.set(Host.STATUS, Host.STATUS_FAILED);
                    ctx.update(host);
                }
            }
        }
        } catch (Throwable t) {
            logger.error("Exception thrown", t);
        }

    }

    /**
     * Checks the status of the server to see if it is in maintenance or running tests
     * @return true if the host is in maintenance or test mode, or if its status could not be read
     */
    private static boolean isMaintenanceOrTest() {
        // Starts as true so that a failed status lookup counts as maintenance or test, and
        // shutdownServer then leaves the host row untouched.
        boolean status = true;
        try {
            String hostStatus = Scheduler.getHostInfo(String.valueOf(ConfigProperty.hostId.getDatabaseId()), Host.STATUS);
            status = (Host.STATUS_MAINTENANCE.equals(hostStatus) || Host.STATUS_TEST.equals(hostStatus));
        } catch (Exception e) {
            logger.warn("Main.isMaintenanceOrTest(), exception caught getting host info: " + e);
        }
        return status;
    }

    /**
     * Boots the server and starts the startup thread.
     */
    public static void bootStrap() {
        try {
            // check breeze IPID
            if (BREEZE_SERVER_IPID == null) {
                // The constant is a non-null literal, so this exit is never taken.
                System.exit(0);
            }

            // read in the Application Configuration File
            loadApplicationConfiguration();

            // copy cobrand files from application directory to content directory.
            ShellUtil.copyFiles(new File(ConfigProperty.appContentPath), new File(ConfigProperty.contentPath), null);

            printLogBanner();

            logger.info("Loading imports...");

            BaseServlet.initializePhaseOne();

            logger.info("Main.bootStrap(), system booted, running startup thread.");
            // The rest of startup runs on a separate "cps-startup" thread, so bootStrap returns
            // once phase one of the servlets is up.
            new Main().start();

        } catch (Throwable e) {
            // catch all exceptions and shutdown
            Log.custError.log("START_UP", "ES_START_UP_ERROR", new String[]{e.toString()});
            Log.customer.log("Exception occurred in startup.");
            Log.customer.log(e);
            logger.fatal(e.getMessage(), e);
            // Any boot failure, including a configuration load error, stops the instance with exit
            // code 1.
            requestShutdown(1);
        }

    }

    /**
     * Does the actual initialization / bootstrapping.
     */
    @Override
    public void run() {
        Context ctx = null;
        try {
            waiting = false;
            setName("cps-startup");

            // Startup stops here when the method reports that the server must wait in the console.
            if (!initializeDatabase()) {
                return;
            }

            ctx = new Context("bootstrap");
            // Auto-cleanup is switched on for this long-lived bootstrap context.
            ctx.setIsAutoCleanup(true);

            // executes startup actions
            executeStartupActions(ctx);
            // Database-held configuration can only be loaded after the startup actions, which may
            // have just created the config rows.
            ConfigProperty.loadProperty(ctx, CoreDAL.listConfigs(ctx));

            //allow configured characters in request params.
            ConfigProperty.updateRequestAllowCharacters();

            // set up distributed caching if these are available
            initializeCaching(ctx);

            // checks to see if there is a valid license
            checkLicense(ctx);

            // if an admin host has been specified, update the licensed account
            if (ConfigProperty.adminHost != null) {
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("domain-name", ConfigProperty.adminHost);
                if(AccountManager.isEnterprise()){
                	ctx.dispatch("licensed-account-update", req, new ActionResponse());
                }
            }

            // register the server with the database
            CoreDAL.registerHost(ctx);

            // initialize the meeting engine(s)
            if (!ConfigProperty.disableFCS) {
                RTMPHandler.init(ctx);
            }

            ActionDispatcher.doStartup(ctx);

            // start accepting meeting connections
            if (!ConfigProperty.disableFCS) {
                // Connections are allowed only after doStartup, so meetings never arrive before
                // startup listeners have run.
                RTMPHandler.allowConnections(true);
                logger.info("#### Ready to accept meeting connections...");
            }

            // loadedConsole is already true if initializeDatabase opened the console, and phase
            // two is then not run again.
            if (!loadedConsole) {
                logger.info("#### Starting user interface...");
                BaseServlet.initializePhaseTwo();
                // send out the startup signal
                ActionDispatcher.doStartup(ctx);
                loadedConsole = true;
            }

            //start application monitoring.
            startApplicationMonitoring();



            if (logger.isInfoEnabled()&&ConfigProperty.testServer) {
                logger.info("Running server in TEST MODE");
            }

            // Set before the asset verifier runs, so a slow or failing verification does not hold
            // back the initialized flag.
            initialized = true;

            // The context is closed before the asset verifier, which opens its own. The finally
            // block then closes it a second time.
            ctx.close();

            // execute the asset verifier
            runAssetVerifier();

        } catch(Throwable e) {
            Log.custError.log("START_UP", "ES_START_UP_ERROR", new String[]{e.toString()});
            Log.customer.log("Exception occurred in configuration startup.");
            logger.error(e.getMessage(),e);
            logger.error(e.getMessage());
            requestShutdown(1);
        } finally {
            // Closes the context when startup failed partway through.
            if (ctx != null) {
                try { ctx.close(); ctx = null; } catch (Exception e) { logger.error("Cannot close the context.",e); }
            }
        }
    }

    /**
     * Runs the asset verifier
     */
    public static void runAssetVerifier() {
        Context ctx = null;
        try {
            if (ConfigProperty.assetVerifierFlag > 0) {
                ctx = new Context("asset-verifier");
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                // A flag of 1 verifies assets without their metadata. Any value above 1 verifies
                // the metadata too, and 0 or below disables the verifier.
                req.set("skip-metadata", (ConfigProperty.assetVerifierFlag == 1));
                ctx.dispatch("asset-verify", req, new ActionResponse());
            } else {
                logger.info("#### Asset Verifier disabled, skipping...");
            }

        } catch(Throwable e) {
            Log.custError.log("START_UP", "ES_START_UP_ERROR", new String[]{e.toString()});
            Log.customer.log("Exception occurred in asset-verifier.");
            Log.customer.log(e);
            logger.error(e.getMessage());
        } finally {
            if (ctx != null) {
                try { ctx.close(); ctx = null; } catch (Exception e) { logger.error("Cannot close the context.",e); }
            }
        }

    }

    /*-------------- bootstrap private utility methods ---------------*/


    /**
     * Loads the application configuration ini files.
     * @exception Exception Failed to load config.ini.
     */
    private static void loadApplicationConfiguration() throws Exception {

        String basePath = System.getProperty("application.home");
        String customConfigPath = System.getProperty("config");
        String hostedConfigPath = System.getProperty("config.hosted");

        String config = basePath + "/conf/config.ini";
        // Explicit -Dconfig.hosted and -Dconfig paths take precedence. Otherwise hosted.ini is
        // read from conf, and custom.ini from the parent of application.home.
        if (null == hostedConfigPath) {
            hostedConfigPath = basePath + "/conf/hosted.ini";
        }
        if (null == customConfigPath) {
            customConfigPath = basePath + "/../custom.ini";
        }

        if(logger.isDebugEnabled())
            logger.debug("custom.ini: "+customConfigPath);

        ConfigProperty.loadProperty(config, hostedConfigPath, customConfigPath);

        logger.info("completed Config initialization ...");
    }

    /**
     * Initializes and verifies the database.  Returns false if the server has to wait in the console.
     */
    private static boolean initializeDatabase() throws Exception {
        Exception ex = null;

        try {
            logger.info("Starting database...");

            DB.initUtilityQueries();

            // if the database module supports automatic update by this server
            List<ModuleDBUpdator> moduleUpdatorList = new ArrayList<ModuleDBUpdator>();
            ModuleDBUpdator telephonyUpdator = TelephonyManager.getDefaultInstance();
            if (telephonyUpdator != null) {
                moduleUpdatorList.add(telephonyUpdator);
            }

            DB.getUtilityQueries().verifyDatabase();
            // Database is OK

        } catch (StatusException.Invalid.Range e1) {
            ex = e1;
            // Database out of date
            Log.custError.log("DB", "ES_DB_VERSION_ERROR", new String[] { ConfigProperty.dbName });

        } catch (StatusException.Invalid.Format e1) {
            ex = e1;
            Log.custError.log("DB", "ES_DB_VERSION_ERROR", new String[] { ConfigProperty.dbName });

        } catch (Exception e3) {
            ex = e3;
            // No Database
            Log.custError.log("DB", "ES_DB_CONNECTION_ERROR", new String[] { ConfigProperty.dbName });

        } finally {
            // A failed verification only makes the server wait in the console when no DB actions
            // file is configured. Otherwise bootstrap is set, and executeStartupActions will build
            // the database from that file.
            if (ex != null) {
                logger.info("Exception thrown", ex);
                logger.info("No database: " + ex.getMessage());
                if (ConfigProperty.dbActions == null) {
                    // The console servlets are initialised only once. On a repeat failure the
                    // server just waits again.
                    if (loadedConsole) {
                        logger.info("Waiting in ConsoleManager again.");
                        waiting = true;
                        return false;
                    } else {
                        logger.info("Waiting in ConsoleManager.");
                        waiting = true;
                        loadedConsole = true;
                        BaseServlet.initializePhaseTwo();
                        return false;
                    }
                }
                bootstrap = true;
            }
        }
        // This is also reached when verification failed but a DB actions file exists. In that case
        // the bootstrap flag carries the failure forward.
        return true;
    }

    private static void executeStartupActions(Context ctx) throws Exception {

        // executes bootstrap actions if the database will have to be created
        if (bootstrap || (ConfigProperty.dbActions != null && CoreDAL.listConfigs(ctx).rowCount() == 0)) {
            String basePath = System.getProperty("application.home");
            try {
                executeBootstrapActions(ctx, basePath+'/'+ConfigProperty.dbActions );
            } catch (Exception e) {
                logger.info("Failed to execute {DB_ACTIONS} file", e);
                // The exception is rethrown so that run() reports a startup error and requests
                // shutdown instead of carrying on with a half-built database.
                throw e;
            }
        }

    }

    /**
     * Executes the actions in an XML file that needs to be executed either at boot-strap or
     * because the DB is missing, etc.
     */
    private static void executeBootstrapActions(Context ctx, String xmlFile) throws Exception {
        Document doc = SAXParserFactory.getSAXBuilder().build(new File(xmlFile));
        ActionList aList = XMLHandler.parseMultipleXMLActions(ctx, doc.getRootElement(), ConfigProperty.getPropertyMap(), null);
        ActionResponse aResp = new ActionResponse();
        ActionDispatcher.dispatch(ctx, aList, aResp);
        // The dispatch reports failure through the response status instead of throwing, so it is
        // converted into an exception here.
        if (aResp.getStatus() instanceof StatusException) throw (StatusException) aResp.getStatus();
    }

    /**
     * Initializes distributed caching settings
     * @param ctx
     */
    private static void initializeCaching(Context ctx) {
        // Reset first so that a missing or unreadable setting leaves distributed mode off.
        ConfigProperty.usingTerracotta = false;
        try {
            // read whether distributed caching is configured
            Config cf = new Config();
            cf.set(Config.SECTION, "hosted");
            cf.set(Config.NAME, "use-terracotta");
            Row rUseTC = ctx.fetch(cf);
            // Any value other than "true" (case-insensitive) disables it.
            ConfigProperty.usingTerracotta = Boolean.valueOf(rUseTC.getString(Config.VALUE)).booleanValue();
        } catch (StatusException.NoData noDataEx) {
            logger.info("TC config not found");
        } catch (Exception t) {
            logger.error("Unexpected error checking for distributed mode (use TC): " + t.getMessage());
        } finally {
            Boolean tcActive = Boolean.valueOf(System.getProperty("tc.active"));
            // Distributed caching is enabled only when it is both configured and the tc.active
            // system property is true. A mismatch is logged below as a warning.
            DistributedCacheManager.setUsingTerracotta(ConfigProperty.usingTerracotta && tcActive.booleanValue());

            if (ConfigProperty.usingTerracotta) {
                if (tcActive.booleanValue())
                    logger.info("Running in distributed mode; Terracotta is enabled & running.");
                else
                    logger.error("Warning! Terracotta is not active, but app is configured to use it!");
            }
            else if (tcActive.booleanValue())
                logger.error("Warning! Terracotta is active, but app is not configured to use it!");
            else
                logger.info("Running in non-distributed mode.");
        }
    }

    /**
     * Checks to see how much time is left in your license (or alloted trial)
     */
    private static void checkLicense(Context ctx)
            throws Exception {
        try {
            Row licenseInfo = CoreDAL.getLicenseTimeLeft(ctx);
            long daysLeft = licenseInfo.getLong("days-left");
            long gracePeriod = 0;
            // Trials get a 5-day grace period and every other status gets 30. The period is only
            // printed, never enforced here.
            if ("trial".equals(licenseInfo.getString("status")))
                gracePeriod = 5;
            else {
                gracePeriod = 30;
            }
            // Nothing is logged when there is no license file. A days-left value of 0 is already
            // reported as expired.
            if (!"no-license-file".equals(licenseInfo.getString("status")))
                if (daysLeft > 0)
                    logger.info("#### License has "+daysLeft +" days before expiring.");
				else {
					logger.info("###################################################");
				    logger.info("#####License expired on " + licenseInfo.getString("date-expired"));
					logger.info("#####Account will be or has been disabled after " + gracePeriod + " day grace period.");
				    logger.info("###################################################");
				}
        } catch (StatusException.NoData data) {
        }
    }

    /**
     * Prints the startup banner to the log.
     *
     */
    private static void printLogBanner() {
        String ver;
        ver = ConfigProperty.version;

        logger.info("-------------------------------------------------------------");
        // The padding literal is cut by the version's length, so the bracketed version always ends
        // in the same column; a 6-character version drops the first 6 characters of the literal. A
        // version longer than the literal throws StringIndexOutOfBoundsException, which bootStrap
        // catches and turns into requestShutdown(1).
        logger.info("Adobe Connect Server " + "                                [".substring(ver.length()) + ver + "]");
        logger.info("Copyright (c) 2001-2010 Adobe Systems Incorporated and its licensors.");
        logger.info("All rights reserved.");
        logger.info("-------------------------------------------------------------");
        logger.info("Java version: " + System.getProperty("java.runtime.version"));
    }

    /**
     * Creates and registers all the needed MBeans.
     */
    private static void startApplicationMonitoring() {

        MBeanServer mbs = null;

        // Monitoring is read from configuration, so it reflects any database overrides loaded
        // during run().
        if (ConfigProperty.enableMonitoring) {

            logger.info("Starting JMX Monitoring ....");

            mbs = ManagementFactory.getPlatformMBeanServer();

            try {
                // create mbeans for the MonitorKeeper
                Document doc = SAXParserFactory.getSAXBuilder().build(Main.class.getResource("/"+MBEANS_XML_FILE));

                List mbeans = doc.getRootElement().getChild("mbeans").getChildren();

                Iterator itr = mbeans.iterator();
                Element bean;

                String mBeanName;
                String mBeanClass;

                while(itr.hasNext()) {

                    bean = (Element) itr.next();
                    mBeanName = bean.getChildText("name");
                    mBeanClass = bean.getChildText("class");

                    try {
                        // Each MBean is set up on its own, so one bad class or name is logged and
                        // skipped without stopping the rest.
                        createAndRegisterMBean(mbs, mBeanName, Class.forName(mBeanClass));
                        logger.info("Added MBean for RC: "+mBeanName);
                    } catch (Throwable ex) {

                        logger.error("Exception caught in Main.run() setting up JMX monitoring: " +
                                "mbean="+mBeanName + ", ex="+ex);
                        // not much can be done here...
                    }
                }

                // create validators for each component.
                List<Validator> listVtors = new ArrayList<Validator>();

                // component validators
                List validators = doc.getRootElement().getChild("validators").getChildren();
                itr = validators.iterator();
                while(itr.hasNext()) {
                    Element v = (Element)itr.next();
                    Validator newV = new Validator();
                    newV.name = v.getChildText("name");
                    newV.className = v.getChildText("class");
                    listVtors.add(newV);
                    logger.info("Added component validator: "+newV.name);
                }

                // The validators are only name and class pairs, handed to the MonitorKeeper as one
                // list.
                MonitorKeeper.getInstance().setValidators(listVtors);

            } catch (Exception e) {
                // A missing mbeans.xml or a missing child element ends monitoring setup but never
                // startup.
                logger.error("Exception caught in Main.run() setting up JMX monitoring: " + e);
            }
        } else {
            logger.info("JMX Monitoring is disabled.");
        }
    }

    /**
     * Instantiates the given class and registers a new mbean for it in the given
     * mbeanserver.
     * @param mbs
     * @param mbeanName
     * @param mbeanClass
     * @throws Exception
     */
    private static void createAndRegisterMBean(MBeanServer mbs, String mbeanName, Class mbeanClass) throws Exception {

        Object mBean = null;

        if (ConfigProperty.enableMonitoring) {
            // if monitoring is enabled, then create and register
            ObjectName name = new ObjectName(mbeanName);
            mBean = mbeanClass.newInstance();
            if (mbs != null)
                mbs.registerMBean(mBean, name);
        }

        // The monitor is instantiated even with monitoring disabled, so the MonitorKeeper still
        // receives ConnectMonitor instances.
        if (null == mBean) {
            // create only if monitoring is disabled.
            mBean = mbeanClass.newInstance();
        }

        // hand monitors over to the MonitorKeeper
        if ( mBean instanceof ConnectMonitor) {
            MonitorKeeper.getInstance().add((ConnectMonitor)mBean);
        }
    }
}
