/*
 * Turns a finished install or upgrade into a working deployment. It reads the saved property
 * values and the version file, then, according to the feature string, installs or upgrades the
 * gateway, registers servers through console processing, and adds services for the tunnel,
 * streaming, telephony, application server, ACTS and CQ pieces. Last, it moves files from an older
 * release into a backup folder. The configureInstallation overloads only register the server when
 * the database has no external host for it. All deploy overloads funnel into the twelve-argument
 * deploy, and the addServices and startServices overloads delegate to ServiceHandling.
 */
package com.adobe.connectpro.config.action;

import com.adobe.connectpro.config.action.factory.ConfigActionFactory;
import com.adobe.connectpro.config.action.factory.ConfigHolderFactory;
import com.adobe.connectpro.config.action.holder.interfaces.IInstallFeatureHolder;
import com.adobe.connectpro.config.action.holder.interfaces.IPropertiesHolder;
import com.adobe.connectpro.config.action.interfaces.IDBScriptAction;
import com.adobe.connectpro.config.action.interfaces.IDeployAction;
import com.adobe.connectpro.config.action.interfaces.IPostInstallConfigAction;
import com.adobe.connectpro.config.listener.InstallerSocketClient;
import com.adobe.connectpro.config.processing.DBConnection;
import com.adobe.connectpro.config.processing.DBProcessing;
import com.adobe.connectpro.config.processing.FMGUpdater;
import com.adobe.connectpro.config.processing.PropertyHandler;
import com.adobe.connectpro.config.processing.RunConsoleProcessing;
import com.adobe.connectpro.config.processing.ServiceHandling;
import com.adobe.connectpro.config.processing.ValueHolder;
import com.adobe.connectpro.config.utils.ConfigException;
import com.adobe.connectpro.config.utils.ErrorCodes;
import com.adobe.connectpro.config.utils.IOUtil;
import com.adobe.connectpro.config.utils.InstallLogger;
import com.adobe.connectpro.config.utils.ServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 *  Deployment action to customize an install.
 *  This deployment handling focuses on the CPS related installations. 
 */
public class DeployAction implements IDeployAction, IPostInstallConfigAction
{

    /**
     * Restored as the JVM default locale in the finally block of configureInstallation, but only
     * when it is non-null.
     */
    private Locale holdLocale = null;

    /**
     * Reads propertyvalues.xml from savePath and marks the cps feature. It then runs the full
     * overload with false as ignoreSTunnel, locale en, no tunnel backup path and cluster mode on.
     */
    @Override
    public void configureInstallation(File installPath, File savePath,
            String serverName, String externalHost, String externalIP)
            throws ConfigException
    {
        IInstallFeatureHolder features = ConfigHolderFactory.getInstallFeatureHolder();
        PropertyHandler handler = new PropertyHandler();
        ValueHolder propertyValuesHolder = handler.readValuesFromFile(new File(savePath, "propertyvalues.xml"));

        features.addFeature("cps");
        // Comparing against the literal means a missing in_cluster value gives false instead of an
        // exception; only the exact text "true" turns cluster mode on.
        features.setFMGInCluster("true".equals(propertyValuesHolder.getProperty("in_cluster", "fmg")));

        configureInstallation(installPath, propertyValuesHolder, features, false, serverName, externalHost, externalIP, "en", null, true);

    }

    /**
     * Passes isHosted into the ignoreSTunnel slot of the full overload, fixes the locale to en and
     * leaves the tunnel backup path null.
     */
    @Override
    public void configureForDBScriptOnlyRun(File installPath, IPropertiesHolder holder, IInstallFeatureHolder features, boolean isHosted, String serverName, String externalHost, String externalIP, boolean isClusterInstall) throws ConfigException
    {
        configureInstallation(installPath, holder, features, isHosted, serverName, externalHost, externalIP, "en", null, isClusterInstall);
    }

    /**
     * Loads the database connection from custom.ini under installPath. For cps or bama features,
     * it registers serverName with externalHost only when the database has no external host for
     * that server yet, so a rerun leaves an existing registration as it is. A ConfigException is
     * logged and rethrown unchanged; any other Throwable, errors included, is wrapped as
     * ERR_UNKNOWN.
     */
    @Override
    public void configureInstallation(File installPath, IPropertiesHolder holder, IInstallFeatureHolder features, boolean ignoreSTunnel, String serverName,
            String externalHost, String externalIP, String locale, String sTunnelBackupPath, boolean isCluster) throws ConfigException
    {
        InstallLogger.getInstance().log(getClass(), Level.INFO, "*******START Deployment Action********");

        try
        {
            // Clears the client before setting this action's status code; the finally block resets
            // it again, so the code is set only while this method runs.
            InstallerSocketClient.reset();
            InstallerSocketClient.getInstance().setCode(15);


            //register the CPS server if it has no external host recorded yet.
            DBConnection.loadConnection(new File(installPath, "custom.ini").getAbsolutePath());
            DBProcessing dbProcess = new DBProcessing();

            if(features.hasFeature("cps")  || features.hasFeature("bama")){
                // A non-null external host means the server is already known, and registration is
                // skipped; null starts a first-time registration.
                boolean hasExternalHost = dbProcess.getExternalHost(serverName) != null;

                if (!hasExternalHost) {
                    
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Initialize new server external host=" + externalHost);
                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Initialize new server server name=" + serverName);
                    RunConsoleProcessing run = new RunConsoleProcessing();
                    // Folders are prepared from the holder's values before the database
                    // registration step runs.
                    run.initializeFolders(holder);

                    // Here installPath itself is the CPS path and the webinar flag is always
                    // false, unlike registerServer in deploy, which passes the versioned CPS root.
                    run.runCPSConnectServerDBProcessing(installPath, externalHost, serverName, locale, false);
                }
            }

            InstallLogger.getInstance().log(getClass(), Level.INFO, "Deployment Update Done");
                       
        }
        catch (ConfigException ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex, "Deployment Update Failed");
            throw ex;
        }
        catch (Throwable e)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, e, "Deployment Update Failed");
            throw new ConfigException(ErrorCodes.ERR_UNKNOWN, e);
        }
        finally
        {
            if (holdLocale != null)
            {
                Locale.setDefault(holdLocale);
            }
            InstallLogger.getInstance().log(getClass(), Level.INFO, "*******COMPLETED Deployment Action********");
            InstallerSocketClient.reset();
            
        }
    }

    /**
     * Goes through the seven-argument overload, which drops writeFile and process and ends in the
     * five-argument overload.
     */
    @Override
    public void addServices(File installDir, String serviceAcct, String servicePswd, boolean usesSTunnel) throws ConfigException
    {
        addServices(installDir, serviceAcct, servicePswd, false, null, true,usesSTunnel);
    }

    /**
     * Same as the account version, but ServiceHandling receives null for both the account and the
     * password.
     */
    @Override
    public void addServices(File installDir, boolean usesSTunnel) throws ConfigException
    {
        addServices(installDir, null, null, false, usesSTunnel);
    }

    /**
     * Adds the tunnel services only when usesSTunnel is set, then telephony, streaming and CPS
     * services, all rooted at installDir. Streaming is added with false, and CPS with true and no
     * value holder.
     */
    @Override
    public void addServices(File installDir, String serviceAcct, String servicePswd, boolean autoFMSAdmin, boolean usesSTunnel) throws ConfigException
    {
        if (usesSTunnel)
            ServiceHandling.addSTunnelServices(installDir, serviceAcct, servicePswd);
        ServiceHandling.addTelephonyServices(installDir, serviceAcct, servicePswd);
        ServiceHandling.addFMSServices(installDir, installDir, serviceAcct, servicePswd, false);
        ServiceHandling.addCPSServices(installDir, installDir, serviceAcct, servicePswd, true, null);
    }

    @Override
    public void startServices() throws ConfigException
    {
        // Non-hosted mode.
        ServiceHandling.startServices(false);
    }

    @Override
    public void startServices(boolean isHosted) throws ConfigException
    {
        ServiceHandling.startServices(isHosted);
    }

    @Override
    public void deployDB(String dbPassword, String dbUser, int dbPort, String dbName, String dbHost, File versionFile, File dbScriptsRoot, String encryptedDB)
            throws ConfigException
    {
        // The call passes dbUser before dbPassword, which is the reverse of this method's
        // parameter order.
        IDBScriptAction action = ConfigActionFactory.getDBScriptAction();
        action.runDBScripts(dbUser, dbPassword, dbName, versionFile, dbScriptsRoot, dbHost, dbPort, encryptedDB);
    }

    @Override
    public void deploy(File installPath, File versionFile, File workingFolder, String serverName, String externalHost, String serverUser, String serverPassword, boolean autoFMSAdmin, boolean usesSTunnel, String locale, String feature)
            throws ConfigException
    {
        // Hosted defaults to true.
        deploy(installPath, versionFile, workingFolder, serverName, externalHost, serverUser, serverPassword, autoFMSAdmin, usesSTunnel, locale, feature, true);
    }

    @Override
    public void deploy(File installPath, File versionFile, File workingFolder, String serverName, String externalHost, String serverUser, String serverPassword, boolean autoFMSAdmin, boolean usesSTunnel, String locale, boolean isHosted) throws ConfigException
    {
        // A null feature runs every branch of the full deploy that accepts null, which is all of
        // them except fmss and the cps-only ACTS registration.
        deploy(installPath, versionFile, workingFolder, serverName, externalHost, serverUser, serverPassword, autoFMSAdmin, usesSTunnel, locale, null, isHosted);
    }

    @Override
    public void deploy(File installPath, File versionFile, File workingFolder, String serverName, String externalHost, String serverUser, String serverPassword, boolean autoFMSAdmin, boolean usesSTunnel, String locale, boolean isHosted, String feature) throws ConfigException
    {
        // Only the parameter order differs from the full overload.
        deploy(installPath, versionFile, workingFolder, serverName, externalHost, serverUser, serverPassword, autoFMSAdmin, usesSTunnel, locale, feature, isHosted);
    }

    /**
     * Reads propertyvalues.xml from workingFolder and the version file. If the version file fails
     * to load as Properties, ERR_CANNOT_LOAD_VERSION_FILE is thrown. Branches then run in fixed
     * order: gateway, streaming, CPS, ACTS registration for cps, CQ author, CQ publish, ACTS
     * services, and finally moveOld. Feature names are compared case-insensitively. Each branch
     * acts only when its installed files exist, so a feature whose files are absent is skipped
     * without error.
     */
    public void deploy(File installPath, File versionFile, File workingFolder, String serverName, String externalHost, String serverUser, String serverPassword, boolean autoFMSAdmin, boolean usesSTunnel, String locale, String feature, boolean isHosted) throws ConfigException
    {
        FileInputStream fis = null;
        Properties properties = new Properties();
        PropertyHandler handler = new PropertyHandler();
        File propertyValuesFile = new File(workingFolder, "propertyvalues.xml");
        ValueHolder valueHolder = handler.readValuesFromFile(propertyValuesFile);
        InstallLogger.getInstance().log(getClass(), Level.INFO, "PropertyValues.xml: " + propertyValuesFile.getAbsolutePath() + " exists=" + propertyValuesFile.exists());

        InstallLogger.getInstance().log(getClass(), Level.INFO, "Feature: " + feature);

        try
        {
            fis = new FileInputStream(versionFile);
            properties.load(fis);
        }
        catch (Exception ex)
        {
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, ex);
            throw new ConfigException(ErrorCodes.ERR_CANNOT_LOAD_VERSION_FILE, new Object[]
                    {
                        versionFile.getAbsoluteFile()
                    });
        }
        finally
        {
            // Closes the stream whether loading succeeded or failed.
            IOUtil.quietClose(fis);
        }

        // The gateway version is used whole as a folder name, while the streaming version goes
        // through getVersionFolder.
        String newFMSSVersion = properties.getProperty("streamingfms");
        String newFMGVersion = properties.getProperty("source_fmg");


        // check if upgrading FMG or installing one...
        if (feature == null || feature.equalsIgnoreCase("fmg"))
        {
            // The gateway is handled only when the folder for the new version exists, for example
            // installPath/Flash Media Gateway/ followed by the full source_fmg value.
            File newFMGRoot = new File(installPath, "Flash Media Gateway/" + newFMGVersion);
            if (newFMGRoot.exists())
            {
                // Checked before install so the updater knows whether the service is new, and so
                // that registration below runs only for a first-time gateway install.
                boolean fmgServiceExists = ServiceUtils.serviceExists("fmg");

                FMGUpdater fmgUpdater = new FMGUpdater();
                File workingFMG = new File(workingFolder, "server_temp/fmg/");
                File workingFMGServer = new File(workingFMG, serverName + "/Flash Media Gateway/conf");
                File workingFMGConf = new File(workingFMG, "Flash Media Gateway/" + newFMGVersion + "/conf");


                // The target conf folder is created first so the copy has a destination. Without a
                // saved per-server conf, the empty folder is still handed to the updater.
                workingFMGConf.mkdirs();

                if (workingFMGServer.exists())
                {
                    // Carries the per-server conf saved under server_temp/fmg/<serverName> into
                    // the new version's working conf folder.
                    IOUtil.copyFile(workingFMGServer, workingFMGConf);
                }

                fmgUpdater.install(installPath, valueHolder, newFMGVersion, workingFMGConf, serverUser, serverPassword, true, fmgServiceExists, workingFolder);

                if (!fmgServiceExists)
                {
                    // Registers the gateway through the server API only when its service did not
                    // exist before this run.
                    registerFMG(workingFolder, serverName,externalHost, locale);
                }

            }
        }

        if (feature != null && feature.equalsIgnoreCase("fmss"))
        {
            File newFMSSRoot = new File(installPath, "Streaming FMS/" + getVersionFolder(newFMSSVersion));
            if (newFMSSRoot.exists())
            {
                ServiceHandling.addFMSServices(installPath, newFMSSRoot, serverUser, serverPassword, true, true);
            }
        }

        if (feature == null || feature.equalsIgnoreCase("cps") || feature.equalsIgnoreCase("bama") || feature.equalsIgnoreCase("webinar") )
        {
            if (usesSTunnel)
            {
                // The tunnel root is installPath joined with the stunnel property taken whole, not
                // cut to three parts.
                File sTunnelRoot = new File(installPath, properties.getProperty("stunnel"));
                ServiceHandling.addSTunnelServices(sTunnelRoot, serverUser, serverPassword, true);
            }

            File cpsRoot = new File(installPath, getVersionFolder(properties.getProperty("cps")));
            // ConnectProSvc.exe under appserv marks a present CPS install. Without it, this branch
            // registers nothing and adds no services.
            if ((new File(cpsRoot, "appserv/ConnectProSvc.exe")).exists()) {
                // Registers the server only when no ConnectPro service exists yet, and sets
                // webinar mode only for the webinar feature.
                if(!ServiceUtils.serviceExists("ConnectPro")){
                    registerServer(cpsRoot, serverName, externalHost, locale, "webinar".equalsIgnoreCase(feature));
                }

                ServiceHandling.addCPSServices(installPath, cpsRoot, serverUser, serverPassword, true, valueHolder);

                // bama deployments get the CPS service but skip the telephony and streaming
                // services.
                if (!"bama".equalsIgnoreCase(feature)) {
                    ServiceHandling.addTelephonyServices(cpsRoot, serverUser, serverPassword, true);
                    ServiceHandling.addFMSServices(installPath, cpsRoot, serverUser, serverPassword, true, true);
                }
            }
        
         }
        // Runs only for feature cps when both ACTS lists are non-null and non-empty.
        if("cps".equalsIgnoreCase(feature) && valueHolder.getProperty("register_acts_external_host", "cps") != null && !"".equals(valueHolder.getProperty("register_acts_external_host", "cps")) && valueHolder.getProperty("register_acts_host_name", "cps") != null && !"".equals(valueHolder.getProperty("register_acts_host_name", "cps"))){
            
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Register ACTS method start");
            String[] acts_external_host_name=valueHolder.getProperty("register_acts_external_host", "cps").split(",");
            String[] acts_host_name=valueHolder.getProperty("register_acts_host_name", "cps").split(",");
            
            // The lists are comma-separated and paired by index, so the i-th host name goes with
            // the i-th external host. The loop counts by the external-host list, so the host-name
            // list needs at least as many entries.
            if(acts_external_host_name.length > 0 && acts_host_name.length > 0){
                File cpsRoot = new File(installPath, getVersionFolder(properties.getProperty("cps")));

                for(int i=0;i<acts_external_host_name.length;i++) {
                    registerACTS(cpsRoot, acts_host_name[i], acts_external_host_name[i], locale);
                }
            }
        }
        
        // The three-part CPS version, passed to both CQ service setups.
        String version = getVersionFolder(properties.getProperty("cps"));

        if (feature == null || feature.equalsIgnoreCase("cqauthor") || feature.equalsIgnoreCase("cqauthor_master") || feature.equalsIgnoreCase("cqauthor_slave"))
        {
            // The CQ author root comes from USER_MAGIC_FOLDER_9 in the common section. Services
            // are added only when crx-quickstart/opt/helpers/instsrv.bat exists under it.
            File cqRoot = new File(valueHolder.getProperty("USER_MAGIC_FOLDER_9", "common"));
            File cqInstsrv = new File(valueHolder.getProperty("USER_MAGIC_FOLDER_9", "common"), "/crx-quickstart/opt/helpers/instsrv.bat");

            if(cqInstsrv.exists()) {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "CQ-Author: " + cqRoot.getAbsolutePath());

                // The master flag is true only for cqauthor_master; null, cqauthor and
                // cqauthor_slave all pass false.
                ServiceHandling.addCQAuthorServices(installPath, cqRoot, workingFolder, serverUser, serverPassword, true, "cqauthor_master".equalsIgnoreCase(feature), version, valueHolder, isHosted);
            }
        }

        if (feature == null || feature.equalsIgnoreCase("cqpub")) {
            // The publish root comes from USER_MAGIC_FOLDER_10 and is checked for instsrv.bat the
            // same way as the author root.
            File cqRoot = new File(valueHolder.getProperty("USER_MAGIC_FOLDER_10", "common"));
            File cqInstsrv = new File(valueHolder.getProperty("USER_MAGIC_FOLDER_10", "common"), "/crx-quickstart/opt/helpers/instsrv.bat");

            if(cqInstsrv.exists()) {
                InstallLogger.getInstance().log(getClass(), Level.INFO, "CQ-Publish: " + cqRoot.getAbsolutePath());
                ServiceHandling.addCQPublishServices(installPath, cqRoot, workingFolder, serverUser, serverPassword, true, version, valueHolder, isHosted);
            }
        }
        
        InstallLogger.getInstance().log(getClass(), Level.INFO, "deploy acts starts");
         if (feature == null || feature.equalsIgnoreCase("acts"))
        {
            InstallLogger.getInstance().log(getClass(), Level.INFO, "###### Start ACTS Deployment Action ######");
            File actsRoot= new File(installPath,getVersionFolder(properties.getProperty("acts")));
            // ConnectorMaster.exe under ACTS marks the ACTS install, whose version folder comes
            // from the acts property. Without it, no ACTS services or registration happen.
            if ((new File(actsRoot, "ACTS/ConnectorMaster.exe")).exists()) {
                ServiceHandling.addACTSServices(installPath, actsRoot, serverUser, serverPassword, true, valueHolder);
                
                 // Uses the same list checks as the cps branch, but also runs for a null feature
                 // and only after the ACTS services have been added.
                 if(valueHolder.getProperty("register_acts_external_host", "cps") != null && !"".equals(valueHolder.getProperty("register_acts_external_host", "cps")) && valueHolder.getProperty("register_acts_host_name", "cps") != null && !"".equals(valueHolder.getProperty("register_acts_host_name", "cps"))){

                    InstallLogger.getInstance().log(getClass(), Level.INFO, "Register ACTS method start");
                    String[] acts_external_host_name=valueHolder.getProperty("register_acts_external_host", "cps").split(",");
                    String[] acts_host_name=valueHolder.getProperty("register_acts_host_name", "cps").split(",");

                    if(acts_external_host_name.length > 0 && acts_host_name.length > 0){
                        File cpsRoot = new File(installPath, getVersionFolder(properties.getProperty("cps")));
                        File customIni= new File(cpsRoot,"custom.ini");
                        
                        for(int i=0;i<acts_external_host_name.length;i++) {
                            // When custom.ini exists under the expected CPS folder, that folder is
                            // used. Otherwise, when cps_exist in the common section contains true,
                            // the CPS root is found from the existing ConnectPro service's command
                            // line.
                            if(customIni.exists()){
                                registerACTS(cpsRoot, acts_host_name[i], acts_external_host_name[i], locale);
                            }else{
                                String cpsExists=valueHolder.getProperty("cps_exist","common");
                                if(cpsExists.contains("true")){
                                    String cp=ServiceUtils.servicePathForCPS("ConnectPro");
                                    if(cp != null){
                                        int index = cp.indexOf("-s");
                                        // Cuts the service command before the first -s, strips
                                        // quotes and trims, which leaves the executable path. Two
                                        // parent steps then give the root, so
                                        // D:\srv\9.1.1\appserv\svc.exe becomes D:\srv\9.1.1.
                                        cp=cp.substring(0, index).replace("\"", "").replace("-s", "").trim();
                                        File cpFile = new File(cp);
                                        cpsRoot=cpFile.getParentFile().getParentFile();
                                        registerACTS(cpsRoot, acts_host_name[i], acts_external_host_name[i], locale);
                                    }
                                }
                            }
                        }
                    }
                 }
            }
        }

        // Runs last, after every service is in place, to move the older release's files aside.
        moveOld(installPath, properties);
    }

    private String getVersionFolder(String buildNumber)
    {
        String[] parts = buildNumber.split("\\.");
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
    
    @Override
    public void addServices(File installDir, String serviceAcct, String servicePswd, boolean autoFMSAdmin, File writeFile, boolean process, boolean usesSTunnel) throws ConfigException{        
         // The writeFile and process arguments are not forwarded.
         addServices(installDir, serviceAcct, servicePswd, autoFMSAdmin, usesSTunnel);
    }

    /**
     * Passes the versioned CPS root as the install path for the database registration.
     */
    private void registerServer(File cpsInstallPath, String serverName, String externalHost, String locale, boolean isWebinar) throws ConfigException {
        RunConsoleProcessing run = new RunConsoleProcessing();
        run.runCPSConnectServerDBProcessing(cpsInstallPath, externalHost, serverName, locale, isWebinar);
    }

    /**
     * Runs the server API console step from the working folder to register the gateway.
     */
    private void registerFMG(File workingPath, String serverName,String externalHost, String locale) throws ConfigException {
        RunConsoleProcessing run = new RunConsoleProcessing();
        run.runServerAPIProcessing(workingPath, externalHost, serverName, locale, 6,"X");
    }
    
    /**
     * Any registration error is caught here, so the deploy loops go on to the next host pair.
     */
    private void registerACTS(File workingPath, String serverName,String externalHost, String locale) throws ConfigException {
        try{
            RunConsoleProcessing run = new RunConsoleProcessing();
            run.runServerAPIProcessing(workingPath, externalHost, serverName, locale, 9,"X");
        }catch(Exception e){
        }
    }

    /**
     * Moves the top-level entries of rootFolder into a folder named after the old version. That
     * version is read from appserv\common\version.txt, or from appserv\web\common\version.txt as a
     * fallback. Nothing moves when neither file exists, when no version is read, when the version
     * is 8.1 or later, or when it cannot be parsed. Other failures are logged and ignored.
     */
    private void moveOld(File rootFolder, Properties properties)
    {
        try
        {
            String versionNew = getVersionFolder(properties.getProperty("cps"));
            File versionFile = new File(rootFolder, "appserv\\common\\version.txt");

            String version = null;

            if (!versionFile.exists())
            {
                versionFile = new File(rootFolder, "appserv\\web\\common\\version.txt");
            }

            if (versionFile.exists())
            {
                version = IOUtil.getVersion(versionFile, 4);

                if (version == null)
                {
                    return;

                }
                String[] parts = version.split("\\.");
                try
                {
                    //doing it in the forms like minor of 8.0 was backup
                    //new minor should be 8.1 or higher (8.2, 8.3)..
                    int major = Integer.parseInt(parts[0]);
                    int minor = Integer.parseInt(parts[1]);
                    if (major == 8)
                    {
                        if (minor > 0)
                        {
                            return;
                        }
                    }
                    else if (major > 8)
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    InstallLogger.getInstance().log(getClass(), Level.SEVERE, e);
                    return;
                }
            }

            if (version != null)
            {
                // The backup folder sits directly in rootFolder and is named with the full old
                // version string.
                File backup = new File(rootFolder, version);
                backup.mkdirs();

                for (File file : rootFolder.listFiles())
                {
                    // Names with exactly four dot-separated parts stay in place, as do the backup
                    // folder itself, the new three-part version folder and the listed shared
                    // folders and files. Only the remaining entries are moved.
                    if ((file.getName().split("\\.").length != 4) && (!file.getName().equalsIgnoreCase(backup.getName())) && (!file.getName().equalsIgnoreCase("logs")) && (!file.getName().equalsIgnoreCase("CQ")) && (!file.getName().equalsIgnoreCase("STunnel")) && (!file.getName().equalsIgnoreCase("Flash Media Gateway")) && (!file.getName().equalsIgnoreCase("versionfile.txt")) && (!file.getName().equalsIgnoreCase("Streaming FMS")) && (!file.getName().equalsIgnoreCase("Uninstall_Adobe Connect")) && (!file.getName().equalsIgnoreCase("Adobe_Connect_InstallLog.log")) && (!file.getName().equalsIgnoreCase("content")) && (!file.getName().equalsIgnoreCase(versionNew)) && (!file.getName().equalsIgnoreCase("InstallerSpecificFiles")))
                    {

                        File newFile = new File(backup, file.getName());
                        try{
                            // A failed move is logged as a warning, and the loop goes on to the
                            // next entry.
                            if(!IOUtil.move(file, newFile)){
                                 InstallLogger.getInstance().log(getClass(), Level.WARNING, "Warning: Cannot move file: " + file);
                            }
                        }catch(Exception e){
                            InstallLogger.getInstance().log(getClass(), Level.WARNING, "Warning: Cannot move file: " + file);
                        }
                    }
                }
                if((new File(rootFolder, "Flash Media Gateway")).exists())
                {
                    File fmgFile = new File(rootFolder, "Flash Media Gateway");
                    File masterFile = new File(fmgFile, "FMGMaster.exe");
                    if(masterFile.exists())
                    {
                        // With FMGMaster.exe present, the gateway backup folder is named
                        // FMG_BACKUP; otherwise it reuses the old version string.
                        version = "FMG_BACKUP";
                    }
                   
                    backup = new File(fmgFile, version);
                    backup.mkdirs();

                    for (File file : fmgFile.listFiles())
                    {
                        // Entries with fewer than four dot-separated parts move into the gateway
                        // backup folder, except that folder itself.
                        if ((file.getName().split("\\.").length < 4) && (!file.getName().equalsIgnoreCase(version)))
                        {
                            File newFile = new File(backup, file.getName());
                             try{
                            if(!IOUtil.move(file, newFile)){
                                 InstallLogger.getInstance().log(getClass(), Level.WARNING, "Warning: Cannot move file: " + file);
                            }
                        }catch(Exception e){
                            InstallLogger.getInstance().log(getClass(), Level.WARNING, "Warning: Cannot move file: " + file);
                        }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //best effort
            InstallLogger.getInstance().log(getClass(), Level.INFO, "Ignore Exception: " + e.getLocalizedMessage());
            InstallLogger.getInstance().log(getClass(), Level.SEVERE, e);
        }
    }

    public static void main(String[] args) throws ConfigException
    {
        // Runs one ACTS registration directly with fixed arguments.
        DeployAction dp = new DeployAction();

        dp.registerACTS(new File("c:\\Connect\\10.1.0"), "testhost01", "testhost01.example", "en");

    }
}
