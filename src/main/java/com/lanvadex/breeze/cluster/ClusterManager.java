/*
 * Handles the cluster actions that other hosts invoke: installing, deploying, invalidating,
 * undeploying, deleting, verifying, converting and metadata-indexing asset folders under the
 * content path, plus updating host rows. The static block constructs one instance of each of the
 * twelve handler classes, and all of them share the static asset cache m_assets, whose anonymous
 * subclass decides how purged entries and stale temp or live-meeting folders leave the disk.
 * Deployment flows outward: asset-deploy backs up the folder, runs asset-install locally, then
 * calls asset-install on the other hosts. Each of those hosts copies the folder from a listed host
 * or restores it from backup, then records an asset-host row. Invalidation sends
 * asset-cache-invalidate to the other hosts on a thread pool and waits for every reply, and
 * undeploy calls asset-delete on each active host. asset-verify reconciles the folders found on
 * disk with this host's asset rows, at startup or during a scheduled orphan sweep.
 */
package com.lanvadex.breeze.cluster;

import com.adobe.connect.dal.ClusterDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.search.IndexManager;
import com.lanvadex.airspeed.search.migration.BreezeIndexDumper;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.CorruptIndexHost;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;

/**
 * Performs cluster related administration functions. Handlers
 * of this class are intended to be called by remote servers
 * in the cluster.
 *
 */
public class ClusterManager extends ActionDispatcher{

    private static final Logger logger = LogManager.getLogger(ClusterManager.class);

    /**
     * Name of the folder under the content path that holds orphan assets; cache entries whose
     * asset-id begins with this name and a slash are removed from disk directly instead of through
     * asset-delete.
     */
    private static final String ORPHAN_FOLDER = "orphans";

    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000, which fits in an int before widening
     * to long, so the product does not overflow.
     */
    protected static final long ONE_DAY = 24 * 3600 * 1000;

    static {
        // Runs once when the class is loaded and builds one instance of every handler; the
        // instances are not kept in any field of this class.
        new AssetInstall();
        new AssetRedeploy();
        new AssetInvalidate();
        new AssetCacheInvalidate();
        new AssetDeploy();
        new MetadataDeploy();
        new AssetUndeploy();
        new AssetDelete();
        new AssetVerify();
        new AssetDebug();
        new AssetConvert();
        new HostUpdate();
    }

    /**
     * host-update - sets the status and expiry date of a host (pps_enum_data_hosts). With
     * check-maintenance-mode or check-test-mode, a host in that mode keeps its status.
     */
    private static class HostUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "host-update";
        }

        /**
         * Every handler in this class returns 5 for the access value and CLUSTER for the module
         * id; only the update value differs, and here it is 0.
         */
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
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The host row starts with only its id, and status and expiry are added below only
            // when the request carries them.
            Host host = new Host(req.getId(Host.ID));
            // The stored status, not the requested one, decides whether a mode check applies.
            String status = ClusterDAL.getHostStatus(ctx, req.getId(Host.ID)).getString(Host.STATUS);
            // Example: the stored status is maintenance and the request has
            // check-maintenance-mode=true, so keepStatus is true and the requested status is
            // dropped. Each flag must be both present and true, and each one guards only its own
            // mode.
            boolean keepStatus = (Host.STATUS_MAINTENANCE.equals(status) && req.contains("check-maintenance-mode") && req.getBoolean("check-maintenance-mode"))
                    || (Host.STATUS_TEST.equals(status) && req.contains("check-test-mode") && req.getBoolean("check-test-mode"));
            if (req.contains(Host.STATUS) && !keepStatus) {
                host.set(Host.STATUS, req.getString(Host.STATUS));
            }
            // The expiry date is applied even when keepStatus holds back the status change.
            if (req.contains(Host.DATE_EXPIRED)) {
                host.set(Host.DATE_EXPIRED, req.getDate(Host.DATE_EXPIRED));
            }
            ctx.update(host);
            // The response carries the host row as built here, holding the id plus whichever
            // fields were set.
            resp.add("host", host);
        }
    }

    /**
     * Deletes an asset folder, or its version folder when the
     * asset is the only entry in it.
     */
    private static void deleteAssetFolder(File assetDir) {
        // The version folder is the parent of the asset folder. If it holds at most one entry (the
        // asset itself, or nothing), the whole version folder is deleted so no empty parent is
        // left behind. Example: content/12/3 containing only 7 causes content/12/3 to be deleted
        // instead of content/12/3/7.
        File versionFolder = assetDir.getParentFile();
        if (versionFolder != null
                && versionFolder.exists()
                && versionFolder.list().length <= 1) {
            assetDir = versionFolder;
        }
        ShellUtil.delete(assetDir);
    }

    /**
     * Cache shared by every handler. The overrides below decide how a purged entry is removed from
     * disk and how old temp and live-meeting folders are cleared.
     */
    private static final AssetCache m_assets = new AssetCache(){
        @Override
        void deleteAsset(Context ctx, Row asset) throws Exception {
            String assetId = asset.getString("asset-id");
            logger.info("purging asset " + assetId);
            // Orphan entries use their content-relative path as the asset-id, so the folder is
            // deleted in place. Every other id goes through the asset-delete action, which also
            // removes this host's asset-host row and the cache entry once the folder is gone.
            if(assetId.startsWith(ORPHAN_FOLDER + "/")){
                deleteAssetFolder(new File(ConfigProperty.contentPath, assetId));
            }else{
                // The request carries only asset-id. The response is discarded, so a failed
                // asset-delete is not reported from here.
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("asset-id", assetId);
                ctx.dispatch("asset-delete", req, new ActionResponse());
            }
        }

        @Override
        void deleteTempFolders(Context ctx) throws Exception {
            // The content temp path is always cleared; the default temp path is cleared only when
            // deleteDefaultTempFiles is set.
            deleteTempFolders(ctx, ConfigProperty.contentTempPath);
            if (ConfigProperty.deleteDefaultTempFiles)
                deleteTempFolders(ctx, ConfigProperty.defaultTempPath);
        }

        // Deletes top-level entries of the given path that are older than cacheTempAge days and
        // whose names do not fully match the cacheTempDoNotDelete pattern, stopping at
        // cacheTempDeleteBatch deletions per call.
        void deleteTempFolders(Context ctx, String path) throws Exception {
            String doNotDelete = ConfigProperty.cacheTempDoNotDelete;
            Pattern doNotDeletePattern = Pattern.compile(doNotDelete);
            // Days are converted to milliseconds in long arithmetic; for example 7 days gives
            // 604,800,000 ms.
            long maxTempAge = (long)(ConfigProperty.cacheTempAge) * 24L * 3600L * 1000L;
            long maxTempDeleteBatch = (long) ConfigProperty.cacheTempDeleteBatch;
            // Ages are measured against the context date rather than the system clock.
            long now = ctx.getDate().getTime();
            int nIndex = 0;
            if(logger.isDebugEnabled())
                logger.debug("About to delete " + maxTempDeleteBatch + " folders under " + path + " older than " + ConfigProperty.cacheTempAge + " days");

            File tempFolder = new File(path);
            File[] files = tempFolder.listFiles();
            // listFiles returns null when the path is missing, is not a directory or cannot be
            // read, and then nothing is deleted.
            if (files == null)
                return;

            for (File file : files) {

                long assetLastModified = file.lastModified();
                Matcher doNotDeleteMatcher = doNotDeletePattern.matcher(file.getName());
                // matches() requires the whole name to match the pattern. Because of the && order,
                // nIndex advances only for entries that are old enough and not protected. Example:
                // with a batch of 2 and three eligible entries, the first two are deleted and the
                // third waits for a later call.
                if(!doNotDeleteMatcher.matches() &&
                    (now - assetLastModified) > maxTempAge &&
                    (nIndex++ < maxTempDeleteBatch)){
                    ShellUtil.delete(file);
                }
            }
        }

        // Clears the live meeting path by the same age, pattern and batch rules as the temp
        // folders, using the livemeeting settings.
        @Override
        void deleteLiveMeetingFolders(Context ctx) throws Exception {
            String doNotDelete = ConfigProperty.cacheLivemeetingDoNotDelete;
            Pattern doNotDeletePattern = Pattern.compile(doNotDelete);

            File liveMeetingFolder = new File(ConfigProperty.contentLiveMeetingPath);
            // Example: a livemeeting age of 3 days gives 259,200,000 ms.
            long maxLiveMeetingAge = (long)(ConfigProperty.cacheLivemeetingAge) * 24L * 3600L * 1000L;
            long maxLiveMeetingDeleteBatch = (long) ConfigProperty.cacheLivemeetingDeleteBatch;
            long now = ctx.getDate().getTime();
            int nIndex = 0;
            if(logger.isDebugEnabled())
                logger.debug("About to delete " + maxLiveMeetingDeleteBatch + " live meeting folders"
                        + " older than " + ConfigProperty.cacheLivemeetingAge + " days");

            File [] files = liveMeetingFolder.listFiles();
            if(files == null)
                return;
            
            for (File file : files) {

                long assetLastModified = file.lastModified();
                Matcher doNotDeleteMatcher = doNotDeletePattern.matcher(file.getName());
                // As with temp folders, only entries that pass the age and pattern tests count
                // toward the batch limit.
                if(!doNotDeleteMatcher.matches() &&
                    (now - assetLastModified) > maxLiveMeetingAge &&
                    (nIndex++ < maxLiveMeetingDeleteBatch)){
                    ShellUtil.delete(file);
                }
            }
        }
    };

    /**
     * Public entry point that runs the shared cache's sweep with the caller's context.
     */
    public static void assetSweep(Context ctx) throws Exception {
        m_assets.sweep(ctx);
    }

    /**
     * Finds the asset row for a handler. With asset-info=true, the request itself already holds
     * the asset row's fields and is added to the cache directly, with no fetch; asset-verify uses
     * this when it installs from a database row. Otherwise the asset is looked up by id and
     * fetched when missing, and the same expires value is passed for both time arguments.
     */
    private static Row getAsset(Context ctx, ActionRequest req,
                                long expires) throws Exception{
        if(req.contains("asset-info") && req.getBoolean("asset-info"))
            return m_assets.add(req, expires, false);

        return m_assets.getOrFetch(ctx, new Asset(req.getId(Asset.ID)),
                expires, expires);
    }

    /**
     * Public pass-throughs that expose the shared cache's state, log dump and orphan sweep.
     */
    public static String getAssetCacheState() {
        return m_assets.getAssetCacheState();
    }

    public static void dumpAssetCacheToLog(){
        m_assets.dumpAssetCacheToLog();
    }

    public static void sweepOrphanAssets() {
        m_assets.sweepOrphanAssets();
    }

    /**
     * asset-install: makes an asset's folder present on this host. It copies the folder from
     * another host or restores it from backup, then records this host in the asset-host table and
     * indexes metadata assets.
     */
    private static class AssetInstall extends ActionHandler {

        @Override
        public String getName() {
            return "asset-install";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

            // The cache time for this request is one day after the context date.
            long expires = ctx.getDate().getTime() + ONE_DAY;
            Row asset = getAsset(ctx, req, expires);
            String assetPath = asset.getString(Asset.PHYSICAL_PATH);

            // The physical path is validated as a file name with no traversal, at most 255
            // characters, before it is joined with the content path. An invalid path throws
            // IllegalValue.
            if (!ESAPI.validator().isValidInput("URLContext", assetPath,
                                                "FileNameNoTraversal", 255, false)) {
                logger.warn("asset-install called with invalid path=" + assetPath);
                throw new StatusException.Invalid.IllegalValue(Asset.PHYSICAL_PATH, 0);
            }

            File assetFolder = new File(ConfigProperty.contentPath,
                                        assetPath);
            Exception exe = null;
            boolean success = false;
            /* to avoid a race condition, we lock on the
                asset object so only one thread would install
                the contents at a time 
                
             */
            synchronized(asset){
                // A cached asset whose folder exists returns at once, without touching the
                // asset-host row. If the asset is cached but the folder is missing, the flow
                // continues and installs it again.
                if(asset.getBoolean("cached")){
                    if(assetFolder.exists()){
                        logger.info("asset-install " + assetPath + ": cached");
                        resp.add("asset", asset);
                        return;
                    }
                    logger.info("asset-install " + assetPath + ": cached but no folder!!!");
                }

                logger.info("asset-install " + assetPath + "...");
                // The source of the folder is chosen in one of three ways. With no server given,
                // the available hosts from the database are tried in order. A server equal to this
                // host means the folder is already local, which is the case for asset-deploy. Any
                // other server is checked and then copied from.
                if(!req.contains("server")){

                    Rows hosts = ClusterDAL.getAvailableAssetHosts(ctx,
                    asset.getId(Asset.ID));

                    Iterator iter = hosts.iterator();
                    while(iter.hasNext()){
                        Row targetHost = (Row) iter.next();
                        String hostName = targetHost.getString(Host.NAME);

                        // When this host appears in the list and the folder exists, the cache
                        // entry is touched and the install returns. When the folder is missing,
                        // the loop goes on to the other hosts and then to the backup.
                        if(ConfigProperty.hostName.equalsIgnoreCase(hostName)){
                            if(assetFolder.exists()){
                                m_assets.get(asset.getString(Asset.ID), expires, true);
                                resp.add("asset", asset);
                                logger.info("asset-install: hosted");
                                return;
                            }
                            logger.info("asset-install " + assetPath + " in DB but no folder!!!");
                            // we will restore from backup
                        }
                        else {
                            try {
                                // Copies the folder from that host using its ticket. The first
                                // success ends the loop; a failure is kept in exe and the next
                                // host is tried.
                                ClusterHandler.getFolder(ctx, hostName, targetHost.getString(Host.TICKET), assetPath);
                                success = true;
                                break;
                            } catch(Exception e) {
                                exe = e;
                            }
                        }
                    }
                } else if (ConfigProperty.hostName.equalsIgnoreCase(req.getString("server"))) {
                    // No copy is made here; the flow goes on to record the asset-host row and
                    // index.
                    success = true;
                } else {
                    String serverName = req.getString("server");
                    try {
                        // Used as a check that the named server is a known active host; its
                        // exception is rethrown unchanged.
                        Scheduler.getActiveHostId(serverName);
                    } catch (Exception e) {
                        exe = e;
                        logger.info("asset-install failed, server name " + serverName + " is not recognized");
                        throw exe;
                    }
                    try {
                        ClusterHandler.getFolder(ctx, serverName, req.getString("server-ticket"), assetPath);
                        success = true;
                    } catch(Exception e) {
                        exe = e;
                    }
                }

                // The backup is the last source. If it also fails and no host copy threw (for
                // example when no other host was listed), this host's asset-host row is removed
                // first. In every failed case NoData is thrown.
                if(!success) {
                    if(!BackupManager.retrieveFolder(assetPath)){

                        if (null == exe)
                            cleanUpAssetHostEntry(ctx, asset);
                        exe = new StatusException.NoData();
                        logger.info("asset-install failed");
                        throw exe;
                    }

                    logger.info("ClusterManager: installed " + assetPath + " (backup).");
                    success = true;
                }

                // The asset-host row is keyed by the request's asset id. Its status comes from the
                // request's status field, or ready by default.
                AssetHost assetHost = new AssetHost(req.getId(Asset.ID));
                assetHost.set(AssetHost.STATUS, (req.contains("status")? req.getString("status"):
                                                 AssetHost.STATUS_READY));
                assetHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                ctx.update(assetHost);

                // A deploy touches the cache entry with the current time instead of the one-day
                // value.
                if(req.contains("asset-deploy") &&
                   req.getBoolean("asset-deploy")){
                    m_assets.get(asset.getString(Asset.ID), ctx.getDate().getTime(), true);
                }

                resp.add("asset", asset);
                String account = null;
                try {
                    // Indexing applies only to metadata assets, meaning the path ends in the
                    // metadata type folder and document-metadata.xml exists. The account is the
                    // first path segment; for example a path starting 1234/ gives account 1234.
                    File docuMeta = new File(assetFolder, "document-metadata.xml");
                    if(docuMeta.exists() &&
                       assetPath.endsWith("/" + ScoAsset.TYPE_META + "/")){
                        int p = assetPath.indexOf('/');
                        account = assetPath.substring(0, p);
                        boolean isAssetCorrupt = false; 
                        // The corrupt-asset lookup is made only when corrupt index tracking is
                        // enabled.
                        if(ConfigProperty.trackCorruptAssetIndex) // Do not make a call to DB if its not required
                        	isAssetCorrupt = ClusterDAL.isAssetCorrupt(ctx, asset.getId(Asset.ID));		
                        
                        // An asset already marked corrupt is not indexed again, and neither is an
                        // account whose index has not been migrated, as decided by checkIndex.
                        if(!isAssetCorrupt && checkIndex(account))
                            IndexManager.indexAsset(account,
                                                    asset.getString(Asset.ID),
                                                    docuMeta.getPath());
                    }
                } catch (Throwable e) {
                    // Any indexing failure, even an Error, is caught, so indexing never fails the
                    // install. An IllegalStateException is recorded as a corrupt-index row for the
                    // account when tracking is enabled.
                    if (e instanceof IllegalStateException) {
                        logger.info(e.getMessage());
                        if (ConfigProperty.trackCorruptAssetIndex) {
                        	CorruptIndexHost corruptAsset = new CorruptIndexHost(asset.getId(Asset.ID));
                        	corruptAsset.set(CorruptIndexHost.ACCOUNT_ID, account);
                        	ctx.update(corruptAsset);
                        }
                    } else if (e instanceof IOException) {
                        logger.info(e.getMessage());
                    } else {
                        logger.info("Exception thrown",e);
                    }
                    
                    logger.info("BuildInput Asset " + asset.getString(Asset.ID) + " is not indexable.");
                    
                }
                logger.info("asset-install succeeded");
                
            }
        }
        /**
         * Removes this host's asset-host row after a failed install. Errors here are only logged,
         * so the caller's NoData is what surfaces.
         */
        private void cleanUpAssetHostEntry(Context ctx, Row asset) throws StatusException.Invalid{
            try {
                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                ctx.delete(aHost);
            } catch (Exception e) {
                logger.warn("ClusterManager: cannot delete asset-host " + asset.getString(Asset.ID), e);
            }
        }

        /**
         * Returns true when the index5 folder exists locally or in backup. It returns false when
         * only the older index folder exists, and true when neither exists, as for a new account.
         */
        private boolean checkIndex(String account) throws Exception {
            File root = new File(ConfigProperty.contentPath, account + "/index5");
            File backup = BackupManager.retrieveFile(root);
            if (root.exists() || (backup != null && backup.exists())) return true;

            root = new File(ConfigProperty.contentPath, account + "/index");
            backup = BackupManager.retrieveFile(root);
            if (root.exists() || (backup != null && backup.exists())) return false;

            return true;
        }
    }
    /**
     * Cleans up the asset backup, archives a new one and
     * invalidates the asset across the cluster.
     *
     */
    private static class AssetRedeploy extends ActionHandler {

        /**
         * asset-redeploy: deletes the old backup, saves a new one (force-backup defaults to false,
         * archive to true), then invalidates the asset across the cluster. Deleting first makes
         * saveFolder write a fresh backup.
         */
        @Override
        public String getName() {
            return "asset-redeploy";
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
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {


            Id assetId = req.getId(Asset.ID);
            Asset asset = new Asset(ctx.fetch(new Asset(assetId)));

            File assetFile = new File(ConfigProperty.contentPath,
                                      asset.getString(Asset.PHYSICAL_PATH));

            BackupManager.deleteBackup(assetFile, true);

            BackupManager.saveFolder(asset.getString(Asset.PHYSICAL_PATH),
                                     req.contains("force-backup") ?
                                     req.getBoolean("force-backup") : false,
                                     req.contains("archive") ?
                                     req.getBoolean("archive") : true);

            // Invalidation runs after the new backup exists, so hosts that reinstall afterwards
            // can restore the new content. Any actions the context has queued are then run.
            ctx.dispatch("asset-invalidate", req, resp);

            ctx.runQueuedActions();
        }
    }
    /**
     * Invalidates the cached asset on all other cluster hosts
     *
     */
    private static class AssetInvalidate extends ActionHandler {

        @Override
        public String getName() {
            return "asset-invalidate";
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
            return "CLUSTER";
        }

        /**
         * Shared pool for remote invalidation calls, shut down in ClusterManager.shutdown. With an
         * unbounded queue, tasks beyond the single core thread wait in the queue.
         */
        protected static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 10, 10,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        /**
         * One remote asset-cache-invalidate call. It returns true only when the host is active and
         * the call answers OK, so a host that is not active yields false. setLatch must be called
         * before submission, because the finally block counts the latch down on every path.
         */
        static class CacheInvaidateTask<T> implements Callable<Boolean> {

            private Row host;
            private ActionRequest req;
            private CountDownLatch doneSignal;

            public CacheInvaidateTask(Row host, ActionRequest req){
                this.host = host;
                this.req = req;
            }

            public void setLatch(CountDownLatch doneSignal){
                this.doneSignal = doneSignal;
            }

            /**
             * The remote call is made without a context.
             */
            public Boolean call() throws Exception {
                try{
                    if(Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS))){
                        ActionResponse aResp = ClusterHandler.callAction(null,
                                            host.getString(Host.NAME),
                                            host.getString(Host.TICKET),
                                            "asset-cache-invalidate", req);
                        if(ActionResponse.OK == aResp.getStatus()){
                            return new Boolean(true);
                        }else{
                            logger.info("asset-invalidate failed for asset " +
                                              req.getString(AssetHost.ID) +
                                              " and host " +
                                              host.getString(AssetHost.HOST_ID));
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error in calling [asset-cache-invalidate]", e);
                } finally {
                    // Counting down in finally wakes the waiting thread even when the call throws.
                    doneSignal.countDown();
                }
                return new Boolean(false);
            }
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

           // invalidateAsset returns the host rows that the later steps act on.
           Id assetId = req.getId(AssetHost.ID);

           Rows hosts = ClusterDAL.invalidateAsset(ctx, assetId);

           if(hosts.rowCount() > 0){
               ActionRequest aReq = new ActionRequest(req, ctx);
               Iterator<Row> iter = hosts.iterator();
               LinkedList<CacheInvaidateTask<Boolean>> cacheInvalidateThreadList= new LinkedList<CacheInvaidateTask<Boolean>>();
               List <Future<Boolean> > futureResult = new ArrayList<Future<Boolean>>();           
               while(iter.hasNext()){
                   Row host = iter.next();
                   String hostName = host.getString(Host.NAME);
                   // This host is skipped, so only remote hosts receive a task.
                   if(hostName.equalsIgnoreCase(ConfigProperty.hostName)){
                       continue;
                   }
                   cacheInvalidateThreadList.add(new CacheInvaidateTask<Boolean>(host, aReq));
               }

               // The latch is sized to the task count. When only this host was listed the count is
               // 0, await returns at once, and the asset is still marked ready.
               final CountDownLatch doneSignal = new CountDownLatch(cacheInvalidateThreadList.size());

               for(CacheInvaidateTask<Boolean> cacheInvaidateThread : cacheInvalidateThreadList){
                    cacheInvaidateThread.setLatch(doneSignal);
                    futureResult.add(threadPool.submit(cacheInvaidateThread));
               }

               logger.info("Waiting for asset-cache-invalidate to complete for asset id:"+ assetId.getDatabaseId());
               // Blocks with no timeout until every task has counted down.
               doneSignal.await();
               logger.info("asset-cache-invalidate completed for asset id:"+ assetId.getDatabaseId());
               Iterator<Future<Boolean>> iterator = futureResult.iterator();
               while(iterator.hasNext()){
                   Future<Boolean> future = iterator.next();
                   // All results are ready by now. The first false throws, so markAssetReady runs
                   // only when every remote invalidation succeeded.
                   if(!future.get())
                       throw new Exception("Cache invalidation failed for asset:"+ assetId.getDatabaseId());
               }
               ClusterDAL.markAssetReady(ctx, assetId);
           }
        }
    }

    /**
     * Removes an asset from the local asset cache
     *
     */
    private static class AssetCacheInvalidate extends ActionHandler {


        @Override
        public String getName() {
            return "asset-cache-invalidate";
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
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

           Id assetId = req.getId(Asset.ID);

           // The cache key is the string form of the asset's database id.
           m_assets.remove(String.valueOf(assetId.getDatabaseId()));
        }
    }


    /**
     * Deploys an asset to all cluster hosts
     *
     */
    private static class AssetDeploy extends ActionHandler {

        @Override
        public String getName() {
            return "asset-deploy";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

           Id assetId = req.getId(Asset.ID);
           // The install request is built from the full asset row. It names this host and its
           // ticket as the server, so the local install skips copying, and remote hosts copy the
           // folder from this host.
           Asset asset = new Asset(ctx.fetch(new Asset(req.getId(Asset.ID))));
           AssetHost assetHost = new AssetHost(assetId);

           ActionRequest installReq =
                       new ActionRequest(asset, ctx);

           installReq.set("asset-deploy", true);
           installReq.set("server", ConfigProperty.hostName);
           installReq.set("server-ticket", ConfigProperty.hostTicket);

           // The backup is saved before any install, so hosts that cannot reach this one can
           // restore from it.
           BackupManager.saveFolder(asset.getString(Asset.PHYSICAL_PATH),
                                    req.contains("force-backup") ?
                                    req.getBoolean("force-backup") : false,
                                    req.contains("archive") ?
                                    req.getBoolean("archive") : true);

           /**
            * Deploy locally
            */
           ctx.dispatch("asset-install", installReq, new ActionResponse());

           /**
            * Deploy to other hosts only if full deploy is enabled
            * or requested. Hosts that are neither active nor in
            * unexpired maintenance are skipped, and a failed
            * asset-install on another host does not stop the
            * remaining hosts.
            */

           if(ConfigProperty.fullDeploy ||
              (req.contains("full-deploy") &&
               req.getBoolean("full-deploy"))){

               // Hosts that are neither active nor in unexpired maintenance are logged as
               // postponed. A failed remote install is only logged, and the remaining hosts are
               // still tried.
               Rows hosts = ClusterDAL.getInstallHosts(ctx, assetId);
               Iterator iter = hosts.iterator();
               while(iter.hasNext()){
                   Row host = (Row) iter.next();
                   String hostName = host.getString(Host.NAME);
                   // This host was already installed locally above.
                   if(ConfigProperty.hostName.equalsIgnoreCase(hostName)){
                       continue;
                   }
                   if( Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS) ) || 
                       ( Host.STATUS_MAINTENANCE.equals(host.getString(Host.STATUS)) &&
                         ctx.getDate().before(host.getDate(Host.DATE_EXPIRED)) ) ) {
                       ActionResponse installResp= ClusterHandler.callAction(ctx, hostName,
                                               host.getString(Host.TICKET),
                                               "asset-install", installReq);

                       if(ActionResponse.OK != installResp.getStatus()){
                           logger.info("asset-install failed for asset " + installReq.getString("asset-id") + " and host " + hostName);
                       }
                   } else {
                       logger.info("asset-install postponed for asset " + installReq.getString("asset-id") + " and host " + hostName + ",status " + host.getString(Host.STATUS) );
                   }
               }
           }
        }
    }


    private static class MetadataDeploy extends ActionHandler {

        @Override
        public String getName() {
            return "metadata-deploy";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

            // The account's index is migrated first. The MODIFY permission check runs only when no
            // migration took place.
            Id account = req.getId(Account.ID);
            boolean migrated = migrateIndex(account);
            if (!migrated) ctx.checkPermissions(Context.Perm.MODIFY, account);

            Rows metadataAssets = null;
            Iterator iter = null;
            // When the metadata query is too large, it is issued again and the returned rows get a
            // limit of 100 times dbMaxRows before iteration; for example 1000 becomes 100,000.
            try {
                metadataAssets = ClusterDAL.getAssets(ctx,
                                    account, ScoAsset.TYPE_META);
                iter = metadataAssets.iterator();
            } catch (StatusException.OperationSizeError e) {
                logger.info("Metadata-deploy: Indexing failed because of operation size error. Increasing maxRows temporarily");
                metadataAssets = ClusterDAL.getAssets(ctx,
                        account, ScoAsset.TYPE_META);
                metadataAssets.setMaxRows(ConfigProperty.dbMaxRows * 100);
                iter = metadataAssets.iterator();
            }
            while(iter.hasNext()) {
                Row asset = (Row) iter.next();
                try {
                    // Indexes each metadata asset from its document-metadata.xml. Errors are
                    // handled per asset, as in asset-install, so one failure does not stop the
                    // loop.
                    IndexManager.indexAsset(Long.toString(account.getDatabaseId()),
                            asset.getString(Asset.ID), ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + "document-metadata.xml");
                } catch (Exception e) {
                	if (e instanceof IllegalStateException) {
                        logger.info(e.getMessage());
                        if (ConfigProperty.trackCorruptAssetIndex) {
                        	CorruptIndexHost corruptAsset = new CorruptIndexHost(asset.getId(Asset.ID));
                        	corruptAsset.set(CorruptIndexHost.ACCOUNT_ID, account);
                        	ctx.update(corruptAsset);
                        }
                    } else if (e instanceof IOException) {
                        logger.info(e.getMessage());
                    } else {
                        logger.info("Exception thrown",e);
                    }
                	logger.info("MetadataDeploy Asset " + asset.getString(Asset.ID) + " is not indexable.");
                }
            }
        }

        /**
         * Returns false and does nothing when index5 exists locally or in backup. Otherwise it
         * migrates the older index, taking it from backup when one is retrievable, into the
         * account folder and returns true.
         */
        private static boolean migrateIndex(Id account) throws Exception {
            File root = new File(ConfigProperty.contentPath, account.getDatabaseId() + "/index5");
            File backup = BackupManager.retrieveFile(root);
            if (root.exists() || (backup != null && backup.exists())) return false;

            File oldIndex = new File(ConfigProperty.contentPath, account.getDatabaseId() + "/index");
            backup = BackupManager.retrieveFile(oldIndex);
            if (backup != null) oldIndex = backup;

            BreezeIndexDumper.migrateIndex(oldIndex,
                    new File(ConfigProperty.contentPath, Long.toString(account.getDatabaseId())));
            return true;
        }
    }
    /**
     * Undeploys an asset from all cluster hosts
     *
     */
    private static class AssetUndeploy extends ActionHandler {

        @Override
        public String getName() {
            return "asset-undeploy";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

           // asset-undeploy: deleteAsset returns the hosts to notify. Each active one receives
           // asset-delete with undeploy=true, so metadata assets are also deindexed there.
           Id assetId = req.getId(AssetHost.ID);
           /**
              Account.ZONE_ID is an optional input
           */
           Id zoneId = req.contains(Account.ZONE_ID)?
                       req.getId(Account.ZONE_ID):
                       null;

           // The zone id is null when the request does not supply it.
           Rows hosts = ClusterDAL.deleteAsset(ctx, assetId, zoneId);
           if(hosts.rowCount() > 0){
               ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
               aReq.set("asset-id", assetId);
               aReq.set("undeploy", true);

               // The host list is not filtered by name, so this host also receives the call if it
               // is listed and active. Failures are only logged.
               Iterator<Row> iter = hosts.iterator();
               while(iter.hasNext()){
                   Row host = iter.next();
                   if(Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS))){
                       ActionResponse aResp = ClusterHandler.callAction(ctx,
                                           host.getString(Host.NAME),
                                           host.getString(Host.TICKET),
                                           "asset-delete", aReq);
                       if(ActionResponse.OK != aResp.getStatus()){
                           logger.info("asset-delete failed for asset " + req.getString(AssetHost.ID) +
                                             " and host " + host.getString(AssetHost.HOST_ID));
                       }
                  }
               }
           }

            // After the remote deletes, the asset's backup is removed, whether or not any host was
            // notified.
            Asset asset = new Asset(ctx.fetch(new Asset(req.getId("asset-id"))));
            File assetFile = new File(ConfigProperty.contentPath,
                                      asset.getString(Asset.PHYSICAL_PATH));

            BackupManager.deleteBackup(assetFile, true);
        }
    }
    /**
     * Deletes an asset from local host
     *
     */
    private static class AssetDelete extends ActionHandler {

        @Override
        public String getName() {
            return "asset-delete";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

            // asset-delete: the asset is looked up as in asset-install, with a one-day cache time.
            Row asset = getAsset(ctx, req, ctx.getDate().getTime() + ONE_DAY);
            // An asset row that has an end-date field still unset is ended first. A NoData from
            // that step is logged and the delete continues.
            if (asset.contains(Asset.DATE_END) && asset.isNull(Asset.DATE_END)) {
                try {
                    RoomAssetManager.endAsset(ctx, asset);
                } catch (StatusException.NoData exNoData){
                    logger.info("Asset cannot be ended, ID=" + asset.getId(Asset.ID).getDatabaseId());
                } 
            }
            String assetPath = asset.getString(Asset.PHYSICAL_PATH);

            // The same path validation as asset-install is applied before anything on disk is
            // touched.
            if (!ESAPI.validator().isValidInput("URLContext", assetPath,
                                                "FileNameNoTraversal", 255, false)) {
                logger.warn("asset-delete called with invalid path=" + assetPath);
                throw new StatusException.Invalid.IllegalValue(Asset.PHYSICAL_PATH, 0);
            }

            File assetDir = new File(ConfigProperty.contentPath, assetPath);
            /* to avoid a race condition, we lock on the
                asset object so only one thread would delete
                the contents at a time 
            */
            synchronized(asset){
                if(assetDir.exists()){

                    // Deindexing happens only on undeploy, and only for folders that contain
                    // document-metadata.xml.
                    if(req.contains("undeploy") &&
                       req.getBoolean("undeploy")){
                        File docuMeta = new File(assetDir, "document-metadata.xml");
                        if(docuMeta.exists()){
                            IndexManager.deindexAsset(DataManager.getAssetAccount(ctx, new Asset(asset)), 
                                                      asset.getString(Asset.ID));
                        }
                    }
                    deleteAssetFolder(assetDir);
                    logger.info("deleteAssetFolder called on " + assetPath);
                } else {
                    if(logger.isDebugEnabled()){
                        logger.debug(assetPath + " doesn't exist");
                    }
                }

                // Existence is checked again after the delete. This host's asset-host row and the
                // cache entry are removed only when the folder is gone, which includes the case
                // where it never existed.
                if (assetDir.exists()) {
                    logger.info(assetPath + " still exists");
                } else {
                    logger.info(assetPath + " confirmed deleted");
                    AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                    aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                    ctx.delete(aHost);

                    m_assets.remove(asset.getString(Asset.ID));
                }
            }
        }
    }

    /**
     * asset-verify: reconciles the asset folders on disk with this host's asset rows and other
     * assets. It then reports orphan folders and may delete them.
     */
    private static class AssetVerify extends ActionHandler{
        @Override
        public String getName() {
            return "asset-verify";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {
            File contentFolder = new File(ConfigProperty.contentPath);
            // Holds the content-relative paths found on disk; every path matched to a database row
            // is removed, and whatever is left is treated as orphaned.
            final Set<String> contentSet = new HashSet<String>();
            boolean skipMetadata = req.contains("skip-metadata") &&
                req.getBoolean("skip-metadata");

            // The orphan-sweep flag marks a scheduled sweep; without it the run is treated as the
            // startup pass.
            boolean isOrphanSweep = req.contains("orphan-sweep") &&
                req.getBoolean("orphan-sweep");

            long startTime = System.currentTimeMillis();
            logger.info("asset verifier START" +
                        (skipMetadata ? " (skipping Metadata assets)" : "") +
                        (isOrphanSweep ? " (scheduled orphan asset sweep)" : "(startup)"));

            DBRows assets = null;
            try {
                // Only the asset verifier or the orphan asset
                // sweeper may run this action
                if(!ctx.getCallerName().
                   equals("asset-verifier") &&
                   !ctx.getCallerName().
                   equals("orphan-asset-sweeper")){
                   logger.error("asset-verify initiated from unauthorized caller");
                   throw new StatusException.NoAccess.Denied();
                }
                
                // Fills contentSet before any rows are read, so each row can claim its path.
                scanAccounts(contentFolder, contentSet);

                assets = (DBRows) ClusterDAL.getHostAssets(ctx);

                // Fetch the current time once for all rows
                long now = ctx.getDate().getTime();
                Row asset = null;
                while((asset = assets.next()) != null){
                    String status = asset.getString("status");
                    String path = asset.getString(Asset.PHYSICAL_PATH);
                    // remove returns true when the folder is on disk. It also takes the path out
                    // of the orphan candidates in both modes; during an orphan sweep nothing else
                    // is done with the row.
                    boolean onDisk = contentSet.remove(path);
                    if(!isOrphanSweep) {
                        if(AssetHost.STATUS_READY.equals(status)){
                            // A ready asset is cached when its folder is present. When the folder
                            // is missing, it is reinstalled under full deploy (asset-info lets
                            // install use this row directly); otherwise this host's asset-host row
                            // is dropped.
                            if(onDisk){
                                m_assets.add(asset, now, true);
                            }else if(ConfigProperty.fullDeploy){
                                ActionRequest aReq =
                                    new ActionRequest(asset, ctx);
                                ActionResponse aResp = new ActionResponse();
                                aReq.set("asset-info", true);
                                ctx.dispatch("asset-install", aReq, aResp, false);
                                if(ActionResponse.OK != aResp.getStatus()){
                                    logger.info("cannot install asset " +
                                                asset.getString(Asset.ID));
                                }
                            } else {
                                try {
                                    AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                                    aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                                    ctx.delete(aHost);
                                } catch (Exception e) {
                                    logger.info("cannot delete asset-host " + asset.getString(Asset.ID), e);
                                }
                            }
                        }else if(AssetHost.STATUS_DELETED.equals(status)){
                            ActionRequest aReq = new ActionRequest(asset, ctx);
                            ActionResponse aResp = new ActionResponse();
                            ctx.dispatch("asset-delete", aReq, aResp, false);
                            if(ActionResponse.OK != aResp.getStatus()){
                                logger.info("cannot delete asset " + asset.getString(Asset.ID));
                            }
                        }else if(AssetHost.STATUS_PENDING.equals(status)){
                            try {
                                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                                ctx.delete(aHost);
                            }
                            catch (Exception e){
                                logger.info("cannot delete asset-host " + asset.getString(Asset.ID), e);
                            }
                        }
                    }
                }

                // The first result set is released before the variable is reused; the finally
                // block releases the second one.
                assets.cleanup();

                // Other assets are installed into the local cache (unless
                // metadata is skipped) and are not treated as orphans.
                assets = (DBRows) ClusterDAL.getOtherAssets(ctx, !ConfigProperty.fullDeploy);
                while((asset = assets.next()) != null){
                    // With skip-metadata the path is only claimed. Otherwise the path is claimed
                    // only when the install answers OK, so a failed install leaves its folder in
                    // the orphan candidates.
                    if(skipMetadata){
                        contentSet.remove(asset.getString("physical-path"));
                    }else{
                        ActionRequest aReq = new ActionRequest(asset, ctx);
                        ActionResponse aResp = new ActionResponse();
                        aReq.set("cached", true);
                        ctx.dispatch("asset-install", aReq, aResp, false);
                        if(ActionResponse.OK != aResp.getStatus()){
                            logger.info("cannot install asset " + asset.getString(Asset.ID));
                        }else{
                            contentSet.remove(asset.getString("physical-path"));
                        }
                    }
                }

                long orphanStart = System.currentTimeMillis();
                long orphans_size = 0;
                long undeleteorphans_size = 0;

                if(!contentSet.isEmpty()){
                    // The orphans folder name does not start with a digit, so scanAccounts never
                    // lists it.
                    File orphanFolder = new File(contentFolder, ORPHAN_FOLDER);
                    orphanFolder.mkdir();
                    logger.info("orphan assets:");
                    for (Iterator<String> i= contentSet.iterator(); i.hasNext();) {
                        String path = i.next();
                        File folderAsset = new File(contentFolder, path);
                        long[] sizes = new long[0];
                        long lastModified = 0L;

                        lastModified = folderAsset.lastModified();
                        //skip folders if their updated time less than one day
                        if((System.currentTimeMillis() - lastModified) > ONE_DAY) {
                            try {
                                // sizes[0] is reported as bytes and sizes[1] as a file count. A
                                // folder whose usage cannot be read is skipped.
                                sizes = ShellUtil.diskUsage(folderAsset, null);
                            } catch ( Exception e ) {
                                logger.info("  " + path + ": error checking disk usage - ignoring...");
                                continue;
                            }

                            // Empty orphans are deleted in both modes and under full deploy, and
                            // their size is not counted.
                            if(sizes[1] == 0){
                                // empty orphans are deleted right away
                                deleteAssetFolder(folderAsset);
                                logger.info("  " + path + " empty: deleted!");
                            }
                            else{
                                logger.info("  " + path + " (" +
                                             TextUtil.formatBytes( sizes[0] ) + ", " +
                                             sizes[1] + " files) last modified time: " + new Date(lastModified).toString());
                                // When orphanAssetSweeperFlag is off, orphans are deleted on every
                                // run. When it is on, they are deleted only during the scheduled
                                // sweep, so the startup pass keeps them.
                                boolean isDelete = ( ConfigProperty.orphanAssetSweeperFlag) ? isOrphanSweep : true;
                                // Under full deploy orphans are never deleted here, and their size
                                // is counted as kept.
                                if( !ConfigProperty.fullDeploy && isDelete) {
                                    try {
                                        long delstart = System.currentTimeMillis();
                                        ShellUtil.delete( folderAsset );
                                        logger.info("Time taken to delete  " + path + "  " + (System.currentTimeMillis() - delstart));
                                    }
                                    catch (Exception e) {
                                        // A failed delete counts the folder's bytes as kept.
                                        undeleteorphans_size += sizes[0];
                                        logger.error("event=ShellUtil.delete, path=" + path + ", failed, msg=" + e.getMessage());
                                    }
                                }
                                else
                                    undeleteorphans_size += sizes[0];

                                orphans_size += sizes[0];
                            }
                        }
                    }
                    logger.info("Total orphans size is " + TextUtil.formatBytes(orphans_size));
                    // The cache receives the total bytes of orphans left on disk.
                    m_assets.setLocked(undeleteorphans_size);
                }
                // Deleted bytes are the total minus the kept bytes; for example 10 MB of orphans
                // with 3 MB kept reports 7 MB. This line also runs when there are no orphans and
                // then reports zero.
                logger.info("Total Time taken to verify and delete " + TextUtil.formatBytes(orphans_size - undeleteorphans_size) + " orphaned assets was " + (System.currentTimeMillis() - orphanStart) + " msecs");
            }
            finally {
                // Releases whichever result set is current, even when the caller check or a query
                // throws.
                if(assets != null){
                    assets.cleanup();
                }
                long endTime = (System.currentTimeMillis() - startTime) / 1000;
                logger.info("asset verifier END" + " (" + endTime + " seconds)");
            }
        }

        /**
         * Walks three levels: account folders and version folders whose names start with a digit,
         * then asset folders. Every filter returns false, so listFiles is used only for its
         * callbacks and builds no arrays.
         */
        void scanAccounts(File contentFolder, final Set<String> contentSet){
            contentFolder.listFiles(new FileFilter(){
                    public boolean accept(File account){
                        char first = account.getName().charAt(0);
                        if(first >= '0' &&
                           first <= '9' &&
                           account.isDirectory()){
                            final String accountName = account.getName() + "/";

                            account.listFiles(new FileFilter(){
                                    public boolean accept(File version){
                                        char first = version.getName().charAt(0);
                                        if(first >= '0' &&
                                           first <= '9' &&
                                           version.isDirectory()){
                                            final String versionName = version.getName() + "/";

                                            version.listFiles(new FileFilter(){
                                                    public boolean accept(File asset){
                                                        if(asset.isDirectory()){
                                                            String assetName = asset.getName();
                                                            // A valid asset folder name adds
                                                            // account/version/asset/, for example 12/3/7/. Any
                                                            // other subfolder adds its version path, for example
                                                            // 12/3/, as a candidate instead.
                                                            if(DataManager.isValidAssetFolder(assetName)){
                                                                contentSet.add(accountName + versionName +
                                                                               assetName + "/");
                                                            }else{
                                                                contentSet.add(accountName + versionName);
                                                            }
                                                        }
                                                        return false;
                                                    }
                                                });                                            

                                        }
                                        return false;
                                    }
                                });
                        }
                        return false;
                    }
                });
        }
    }
    private static class AssetDebug extends ActionHandler{
        @Override
        public String getName() {
            return "asset-debug";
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
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {
            // asset-debug returns the dump of the shared asset cache under assets.
            Row result = m_assets.dump();
            resp.add("assets", result);
        }
    }

    @Override
    protected void shutdown(Context ctx) throws Exception {
        // Stops the invalidation pool within the configured timeout and logs whether it shut down
        // and terminated.
        int threadShutdownTimeOut = ConfigProperty.threadShutdownTimeout;
        logger.info("ClusterManager: shutting down AssetInvalidate.threadPool");
        shutdownExecutorPool(AssetInvalidate.threadPool, threadShutdownTimeOut);
        logger.info("AssetInvalidate.threadPool: shutdown = " + AssetInvalidate.threadPool.isShutdown()
                + ", terminated = " + AssetInvalidate.threadPool.isTerminated());
    }

    /**
     * Calls upgradeViewer on the content associated with an asset.
     * This action is only meant to be used under local authority, it should not be exposed externally because it can cause disruption of service.
     *
     */
    private static class AssetConvert extends ActionHandler {

        @Override
        public String getName() {
            return "asset-convert";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "CLUSTER";
        }

        @Override
        public void execute(Context ctx,
                            ActionRequest req,
                            ActionResponse resp) throws Exception {

            // asset-convert: finds and validates the asset as asset-install does, then upgrades
            // its content in place under the asset lock.
            long expires = ctx.getDate().getTime() + ONE_DAY;
            Row asset = getAsset(ctx, req, expires);
            String assetPath = asset.getString(Asset.PHYSICAL_PATH);

            if (!ESAPI.validator().isValidInput("URLContext", assetPath,
                                                "FileNameNoTraversal", 255, false)) {
                logger.warn("asset-convert called with invalid path=" + assetPath);
                throw new StatusException.Invalid.IllegalValue(Asset.PHYSICAL_PATH, 0);
            }

            File assetFolder = new File(ConfigProperty.contentPath,	assetPath);

            ContentPatcher cp = new ContentPatcher(assetFolder);
            boolean isSuccessful = false;
            /* to avoid a race condition, we lock on the
                asset object so only one thread would upgrade
                the contents at a time

            */
            synchronized(asset){
                // When no upgrade is needed, the method returns without changing the response
                // status.
                if(!cp.requiresUpgrade())
                    return;

                try {
                    // An exception sets an InternalError status and returns. A false result also
                    // sets InternalError, after the lock is released.
                    isSuccessful = cp.upgradeViewer();
                }
                catch (Exception e){
                    logger.error("asset-convert: Error upgrading content asset-id=" + req.getId(Asset.ID).getDatabaseId() + " error: " + e.getMessage());
                    resp.setStatus(new StatusException.InternalError(e));
                    return;
                }
            }

            if(isSuccessful)
                logger.info("asset-convert succeeded for asset-id=" + req.getId(Asset.ID).getDatabaseId());
            else {
                resp.setStatus(new StatusException.InternalError(new Exception("upgradeViewer failed")));
                logger.info("asset-convert failed for asset-id=" + req.getId(Asset.ID).getDatabaseId());
            }
        }
    }
}
