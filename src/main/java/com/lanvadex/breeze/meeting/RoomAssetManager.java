/*
 * Runs the life of a meeting room on a cluster host. It picks primary and backup servers when a
 * room starts, copies asset files into a per-room working folder, handles failover, and tears the
 * room down at session end by publishing the folder back into an asset, releasing quotas and
 * updating host status rows. Five nested handlers answer dispatched actions, and the static
 * helpers call them locally through ctx.dispatch or on other hosts through
 * ClusterHandler.callAction. Each locked database change follows the same order: ensure a sco lock
 * row exists in its own transaction, begin a transaction, call lockScoRows, re-read state, then
 * commit or fail. The shared MEETINGS cache holds monitor entries that failover adds and session
 * end removes.
 */
package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TranscriptDAL;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.aws.AWSServerPoolManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.log.ThreadLogger;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the assets associated with meeting
 *
 */
public class RoomAssetManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(RoomAssetManager.class);

    /**
     * Relative prefix, with a trailing slash, under the content path for per-room working folders.
     * getPath prepends it when includeTmpDir is true, and SessionEndByHost deletes the whole of
     * it.
     */
    private static final String MEETING_FOLDER = "meeting/";
	/**
	 * Platform separator, used to build the backup staging path in MeetingSessionStart.
	 */
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
    static {
        // Each handler is instantiated once when the class loads. The strings their getName
        // methods return are the action names used by the dispatch and callAction calls in this
        // class, such as meeting-folder-delete and meeting-session-start.
        new MeetingSessionStart();
        new SessionEndByHost();
        new SessionEnd();
        new BackupEnd();
        new MeetingFolderDelete();
    }

    /**
     * Prepares a room's working folder on this host, either by reusing mirrored files already
     * there or by installing the asset and copying its files in. installMeetingAsset dispatches it
     * locally and then sends the same request, with is-backup set, to the backup host.
     */
    private static class MeetingSessionStart extends ActionHandler
    {
        public String getName() { return "meeting-session-start"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);

            Row sco = ctx.fetch(new Sco(scoId));
            // Backup copies go to a staging area under contentTempPath keyed by the room's
            // database id, so they do not land in the live folder under contentPath. For example,
            // room 1234 gives contentTempPath/1234/ followed by meeting/<account>/1234/.
            boolean isBackup = req.contains("is-backup") && req.getBoolean("is-backup");
            String meetingDirPath = isBackup
    											 ? ConfigProperty.contentTempPath + FILE_SEPARATOR +
    											   scoId.getDatabaseId() + FILE_SEPARATOR
    											 : ConfigProperty.contentPath; 

            File meetingDir = new File(meetingDirPath, getPath(sco, true));
            Id assetId = req.getId(Asset.ID);
            Row asset = ctx.fetch(new Asset(assetId));
            // The asset's files are read from contentPath whether or not isBackup is set; only the
            // destination changes.
            File assetDir = new File(ConfigProperty.contentPath, asset.getString(Asset.PHYSICAL_PATH));

            boolean isFailOver = (req.contains("is-failover") && req.getBoolean("is-failover"));

            boolean isUseMirroredAssets = ConfigProperty.useLocalMirroredContent;
            if (isFailOver) {
                // Failing over, we always want to use mirrored assets.
                isUseMirroredAssets = true;
            }

            boolean copyAssets = true;
            // Captured once, so every file in the mirror is compared against the same asset
            // timestamp.
            long assetLastModified = assetDir.lastModified();
            
            // Mirrored files are considered only for a primary install; a backup request skips
            // this branch.
            if (isUseMirroredAssets
                && !isBackup
                && hasMirroredFiles(meetingDir, 0, assetLastModified)
            ) {
                copyAssets = false;
                logger.info("RoomAssetManager Using mirrored assets for meeting " + scoId.getDatabaseId());
            }
            else if ((!req.contains("server")
                || !ConfigProperty.hostName.equalsIgnoreCase(req.getString("server")))
                && !"1".equals(sco.getString(Sco.ACCOUNT_ID)))
            {
                // Install the meeting asset files, unless the request names this host or the account is account 1
                try {
                    // An installation failure is rethrown unless the request sets skip-error. In
                    // that case the handler falls through and copies from whatever the local
                    // assetDir holds.
                    ctx.dispatch("asset-install", req, resp);
                }
                catch (Exception e) {
                    if (req.contains("skip-error") && req.getBoolean("skip-error")) {
                        logger.info("Exception thrown", e);
                        logger.info(
                            "RoomAssetManager No meeting files found on other hosts or backup disk for meeting "
                                + scoId.getDatabaseId() + ".  Try local disk.");
                    }
                    else {
                        throw e;
                    }
                }
            }

            // The old folder is deleted before copying so files from an earlier session do not mix
            // with the new copy; the deleted path is the same folder as meetingDir.
            if (copyAssets) {
	            // Make the new meeting files
	            ShellUtil.delete(new File(meetingDirPath, getPath(sco, true)));
	            ShellUtil.copyFiles(assetDir, meetingDir, null);
            }
        }
    }

    /**
     * Searches dir depth-first for one directory that holds both a file named firstLaunch.fso (in
     * any case) and at least one file no older than the asset in whole seconds. The flags are
     * local to each call, so the two files must sit in the same directory, and a match in any
     * subdirectory returns true at once. Example: an asset modified at 10,900 ms is second 10, so
     * a mirror file at 10,100 ms also counts as second 10 and passes.
     */
    private static boolean hasMirroredFiles(File dir, int level, long assetLastModified) throws Exception {
        // Check to see if the files in this directory comprise a complete
        // mirror of the files contained in assets.  Check for the existence
        // of the firstLaunch.fso file to see whether or not it is a complete
        // mirror, and quit as soon as we get a hit or we fail to meet the
        // requirements of a usable version of the mirrored files.

        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        // Guard against too deep recursion
        if (level == 50) { throw new StatusException.OperationSizeError(); }

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and that is treated like a missing directory.
        if (files == null) { return false; }

        boolean hasFirstLaunch = false;
        boolean hasNewerFiles = false;
        for (int i = 0; i < files.length; ++i) {
            // Subdirectories are searched as they are met, before any later files in the same
            // listing.
            if (files[i].isDirectory()) {
                if (hasMirroredFiles(files[i], level + 1, assetLastModified))
                    return true;
            } else {
                // Compare modification times in whole seconds
                if (!hasNewerFiles && ((files[i].lastModified() / 1000) >= (assetLastModified / 1000)))
                    hasNewerFiles = true;
                if (!hasFirstLaunch && files[i].getName().equalsIgnoreCase("firstLaunch.fso"))
                    hasFirstLaunch = true;
                if (hasFirstLaunch && hasNewerFiles)
                    return true;
            }
        }

        return false;
    }

    /**
     * Ends the sessions recorded as active on one host, identified by the request ticket, but only
     * those the RTMP layer does not report as active; sessions still live there are kept.
     */
    private static class SessionEndByHost extends ActionHandler
    {
        public String getName() { return "meeting-session-end-by-host"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Shut down all the meetings on a dying host
            String ticket = req.getString(Host.TICKET);
            Id hostId = null;
            // A ticket matching this server's own ticket needs no database lookup; any other
            // ticket must resolve through MeetingDAL.getHostByTicket.
            if (ConfigProperty.hostTicket.equals(ticket)) {
                hostId = ConfigProperty.hostId;
            }

            else {
                // Otherwise look the host up by its ticket
                Row host = MeetingDAL.getHostByTicket(ctx, ticket);
                hostId = host.getId(Host.ID);
            }

            // Cleared as soon as one session is found still live, so the shared meeting folder
            // survives while any room on this host is running.
            boolean isDeleteMeetingFolder = true;

            //search for those meetings that are marked ended but still alive on the host
            if(logger.isDebugEnabled()) {
                // Diagnostic pass only, run at debug level: it logs rooms the database marks ended
                // but RTMP still reports, and changes nothing.
                Rows endedSessions = MeetingDAL.getEndedSessionsByHost(ctx, hostId);
                for (Iterator iterEnded = endedSessions.iterator(); iterEnded.hasNext();) {
                    Row session = (Row)iterEnded.next();
                    try {
                        Row scoInfo = ctx.fetch(new Sco(session.getId(Sco.ID)));
                        String appInst = null;
                        // The instance name has the form meetingas3app/account-id/sco-id, the form
                        // isActiveOnHost is asked about.
                        appInst = "meetingas3app/" + scoInfo.getString("account-id") + "/" + scoInfo.getString(Sco.ID);
                        if (RTMPHandler.isActiveOnHost(appInst)) {
                            logger.debug("RoomAssetManager " + appInst + " marked ended in DB but found alive on host");
                        }

                    }
                    catch (Exception e) {
                        logger.warn("Exception while fetching ended sco");
                    }
                }
            }


            // Loop through all of the active meetings on this server
            Rows activeSessions = MeetingDAL.getActiveSessionsByHost(ctx, hostId);

            for (Iterator iter = activeSessions.iterator(); iter.hasNext();) {
                Row session = (Row)iter.next();
                try {
                    Row scoInfo = ctx.fetch(new Sco(session.getId(Sco.ID)));
                    String appInst = null;
                    appInst = "meetingas3app/" + scoInfo.getString("account-id") + "/" + scoInfo.getString(Sco.ID);

                    if (!RTMPHandler.isActiveOnHost(appInst)) {
                        logger.info("RoomAssetManager meeting-session-end-by-host end meeting " +appInst);
                        // It is not really on FMS.  Close the meeting on this server.
                        endSession(ctx, session.getId(Sco.ID), hostId);
                    }
                    else {
                        isDeleteMeetingFolder = false;
                        logger.info("RoomAssetManager meeting-session-end-by-host do not end this meeting as it is still alive on FMS " + appInst);
                    }
                }
                //No data implies sco is not present anymore. Lets just end the session.
                catch(StatusException.NoData e) {
                    logger.info("Exception while fetching sco for id:" + session.getId(Sco.ID).getDatabaseId());
                    endSession(ctx, session.getId(Sco.ID), hostId);
                }
            }

            long startLockTime = System.currentTimeMillis();

            logger.info("RoomAssetManager Getting SCO_LOCKS in meeting-session-end-by-host");

            // Runs after the per-session loop, so backup asset rows for the host are closed after
            // its active sessions have been handled.
            MeetingDAL.closeBackupAssetsByHost(ctx, hostId);

            logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) +
                    "ms in meeting-session-end-by-host");

            // Clear the meeting folder only when no meeting is still alive on this host
            if (isDeleteMeetingFolder && ConfigProperty.hostTicket.equals(ticket))
                ShellUtil.delete(new File(ConfigProperty.contentPath, MEETING_FOLDER));
        }
    }

    /**
     * Ends one room's session on this host after a MODIFY permission check on the sco.
     */
    private static class SessionEnd extends ActionHandler
    {
        public String getName() { return "meeting-session-end"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);

            endSession(ctx, scoId, ConfigProperty.hostId);
        }
    }

    /**
     * Closes the backup host record for the sco named in the request; it accepts only callers that
     * present this host's own ticket.
     */
    private static class BackupEnd extends ActionHandler
    {
        public String getName() { return "meeting-backup-end"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The ticket comparison is the only gate here; no per-sco permission check is made.
            if (!ConfigProperty.hostTicket.equals(req.getString(Host.TICKET)))
                throw new StatusException.NoAccess.Denied();

		    logger.info("RoomAssetManager Getting SCO_LOCKS in meeting-backup-end");
		    long startLockTime = System.currentTimeMillis();

            MeetingDAL.closeBackupHost(ctx, req.getId(Sco.ID));

		    logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) +
				    "ms in meeting-backup-end");

        }
    }

    /**
     * Deletes one room's working folder under contentPath. Remote callers send the target host's
     * ticket, which must equal this host's ticket. A missing folder is a no-op.
     */
    private static class MeetingFolderDelete extends ActionHandler
    {
        public String getName() { return "meeting-folder-delete"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "MEETING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ConfigProperty.hostTicket.equals(req.getString(Host.TICKET)))
                throw new StatusException.NoAccess.Denied();

            // The sco fetch runs before the existence test, so an unknown sco id surfaces as the
            // fetch's exception; endSession catches StatusException.NoData around its dispatch of
            // this action.
            File target = new File(ConfigProperty.contentPath, getPath(ctx.fetch(new Sco(req.getId(Sco.ID))), true));
            if (target.exists()) {
                ShellUtil.delete(target);
                logger.info("RoomAssetManager Cleared files for meeting " + req.getString(Sco.ID));
            }
        }
    }

    /**
     * Starts a room's session if no primary host is recorded and returns the asset id the session
     * should use. The primary-host check is repeated under the sco lock, so two callers that both
     * pass the first check do not both allocate hosts. When a primary host already exists, the
     * locked block is skipped and the room's active meeting asset is returned.
     */
    public static Id startSession(Context ctx, Row sco) throws Exception {
        Id scoId = sco.getId(Sco.ID);

        Id assetId = null;

        // Look to see if the meeting is already active
        Row hosts = CommServerDAL.getHostIds(ctx, scoId);
        boolean failure = false;
        // Stays at -1 and is passed unchanged to copyUserForm.
        long newVersion = -1;
        long startLockTime = System.currentTimeMillis();
        
        // Unlocked pre-check; a non-null primary host means the meeting is already running.
        if (hosts.isNull("primary-host-id")) {
            try {
                logger.info("RoomAssetManager Getting SCO_LOCKS on meeting start for " + scoId.getDatabaseId());
                
                //As sco_locks are empty initially, we are checking whether we need to
                //add a dummy row for this sco
            	boolean scoLockReady = MeetingDAL.isScoLockReady(ctx, scoId);
        		// The lock row is inserted and committed in its own transaction, so lockScoRows
        		// below has a row to lock.
        		if (!scoLockReady) {
        			ctx.beginTrans();
        			MeetingDAL.insertScoLockRow(ctx, scoId);
        			ctx.commitTrans();
        		}        		
        		
                //Now get a lock on sco_lock
        		startLockTime = System.currentTimeMillis();
        		// Everything up to the finally block runs in one transaction that holds the sco
        		// lock rows.
        		ctx.beginTrans();
        		ctx.lockScoRows(scoId);
        		                
                // Re-read under the lock. If another caller started the meeting meanwhile, the
                // allocation is skipped and the transaction commits with no changes.
                hosts = CommServerDAL.getHostIds(ctx, scoId);
                //get the active host again, something else may have started the meeting meanwhile
                if (hosts.isNull("primary-host-id")) {
			        // Update meeting live user quota
					QuotaManager.updateMeetingSessionQuota(ctx,scoId);
                    //incrementing quota by 0 hosts and 1 session.
			        QuotaManager.incrementQuota(ctx, scoId, null, 0, 1);
			
			        // Check to see if any failed meetings have backup assets for this meeting
			        //  These backup assets need to be reused as the current asset
			        try {
			        	// When checkExpiredAssetHosts returns true, none of the host allocation or
			        	// folder clearing below happens in this call.
			        	if(!CommServerManager.checkExpiredAssetHosts(ctx, scoId)) {                
	                        // Clean out the previous version of the asset_hosts since we want to start from scratch
			                MeetingDAL.deleteActiveHostsBySco(ctx, scoId);
			
			                String designatedFunction = Host.DESIGNATED_FUNCTION_MEETING;
			                // Large seminars go to webinar-designated servers only when the
			                // configuration enables dedicated seminar servers.
			                if(isSeminarWithDedicatedServer(ctx,scoId)) {
			                    designatedFunction = Host.DESIGNATED_FUNCTION_WEBINAR;
			                }
	                        Row info = CommServerManager.getCommServer(ctx, null, scoId, designatedFunction);
			                // With no server available, NoServer is thrown; the catch below marks
			                // failure, so the transaction rolls back and startSession returns
			                // null.
			                if (info == null)
			                    throw new StatusException.NoAccess.NoServer(sco.getString(Sco.LANG));
			
                            ScoActiveHost primaryHostAsset = new ScoActiveHost(scoId);
                            primaryHostAsset.set(ScoActiveHost.HOST_ID, info.getId(Host.ID));
                            primaryHostAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_ACTIVE);
                            ctx.update(primaryHostAsset);
			
					        if (assetId == null) {
					            // Create a new asset with reference to the new asset_host
								Asset asset = DataManager.createAsset(ctx, new Sco(ctx, sco), ScoAsset.TYPE_FCS_MEETING, 0);
					            assetId = asset.getId(Asset.ID);
					        } else {
					            Asset reopenAsset = new Asset(assetId);
					            reopenAsset.setNull(Asset.DATE_END);
					            ctx.update(reopenAsset);
					        }
			
					        // Clear out the meeting files on this host
					        ActionRequest folderDeleteReq = new ActionRequest(new HashMap(), ctx);
					        folderDeleteReq.set(Sco.ID, scoId);
					        // The target host's own ticket is sent so that MeetingFolderDelete's
					        // ticket check passes on that host.
					        folderDeleteReq.set(Host.TICKET, info.getString(Host.TICKET));
					        ClusterHandler.callAction(ctx, info.getString(Host.NAME), info.getString(Host.TICKET),
					                "meeting-folder-delete", folderDeleteReq);
			
			                // Check for a possible backup server
		                    if (ConfigProperty.meetingPersistance) {
		                        designatedFunction = Host.DESIGNATED_FUNCTION_MEETING;
		                        if(isSeminarWithDedicatedServer(ctx,scoId)) {
		                            designatedFunction = Host.DESIGNATED_FUNCTION_WEBINAR;
		                        }
		                        // The primary's row is passed as the second argument when the
		                        // backup server is chosen.
		                        info = CommServerManager.getCommServer(ctx, info, scoId,designatedFunction);
		                        if (info != null) {
		                            ScoActiveHost backupHostAsset = new ScoActiveHost(scoId);
		                            backupHostAsset.set(ScoActiveHost.HOST_ID, info.getId(Host.ID));
		                            backupHostAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_BACKUP);
		                            ctx.update(backupHostAsset);
			
		                            // Clear out the meeting files on the backup host
		                            ActionRequest folderDeleteReq1 = new ActionRequest(new HashMap(), ctx);
		                            folderDeleteReq1.set(Sco.ID, scoId);
		                            folderDeleteReq1.set(Host.TICKET, info.getString(Host.TICKET));
		                            ClusterHandler.callAction(ctx, info.getString(Host.NAME),
		                                    info.getString(Host.TICKET), "meeting-folder-delete", folderDeleteReq1);
		                        }
		                    }
                        }
                    }
			        catch (Exception e) {
			        	// Sets failure so the finally block rolls back. Because that block then
			        	// returns null, the rethrown exception does not reach the caller.
			        	failure = true;
			        	throw e;
			        }
                }
            }
            finally {
				if (failure) {
				    ctx.failTrans();
				    return null;
				}
				else {
				    // Commits both a completed allocation and the case where another caller won
				    // the race, which releases the sco lock.
				    ctx.commitTrans();
			    	logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis()-startLockTime) + 
			    		"ms on meeting start for " + scoId.getDatabaseId());
				}		            
			}
        }
        // Need to install asset and set DA version
        if (assetId == null) {
            // If there is no new asset for the meeting created yet,
            // then ref FCS asset created when sco record was created
            Row fcsScoAsset = ScoManager.getMeetingActiveAsset(ctx, sco.getId(Sco.ID));
            // With no asset created in this call, the id comes from the room's active meeting
            // asset.
            assetId = fcsScoAsset.getId(ScoAsset.ASSET_ID);
        }
        else {
            // A new asset was created for this session. Let's carry over the previous asset's UserForm.
            try {
                // A failure here is logged and ignored; the session starts without the
                // carried-over user form.
                MeetingDAL.copyUserForm(ctx, sco.getId(Sco.ID), assetId, newVersion);
            } catch (Throwable t) {
                logger.info("RoomAssetManager Unable to carry over user form from one session to another.");
                logger.info(t);
            }
        }

        return assetId;
    }


    /**
     * True only when the dedicated-seminar-server option is on and ScoManager reports a large
     * seminar. The flag is tested first, so the lookup is skipped when the option is off.
     */
    public static boolean isSeminarWithDedicatedServer(Context ctx, Id scoId) throws Exception {
        return ConfigProperty.enableDedicatedServerForSeminars && ScoManager.isLargeSeminar(ctx, scoId);
    }  
        

    /**
     * Tears down a room's session for targetHostId in stages, each with its own error handling. It
     * drops the monitor entry, closes the asset host under the sco lock, may clear the folder,
     * releases quotas and notifies the server pool for seminars. Then, only if an asset host was
     * closed, it closes archives, publishes the working folder into the closed asset and records
     * the final host status.
     */
    private static void endSession(Context ctx, Id scoId, Id targetHostId) throws Exception {
        boolean error = false;
        Id closedAssetId = null;
        // Read before anything is closed. After a successful publish it becomes the sco version,
        // and it is later compared with the stored max version before old assets are purged.
        long activeVersion = ScoDAL.getMaxVersion(ctx, scoId, ScoAsset.TYPE_FCS_MEETING);
        long startLockTime = 0;
        long endLockTime = 0;
        
        Id accountId = MeetingDAL.getAccount(ctx, scoId);
        String instanceName = RTMPManager.getMeetingInstance(accountId, scoId);
		
        logger.info("RoomAssetManager: Ending session started for SCO " + scoId.getDatabaseId());        

	        try
	        {
		        // Remove meeting data from monitor
		        MeetingsKey meetingsKey = new MeetingsKey( String.valueOf( targetHostId.getDatabaseId() ) );
		        // Monitor entries are grouped per host: the MEETINGS cache maps a host key to
		        // MeetingsData, which maps meeting-plus-host keys to entries, the same layout
		        // populateMeetingMonitorData builds.
		        MeetingsData meetingsData = (MeetingsData)LocalCacheManager.getCache( "MEETINGS" ).get( meetingsKey );
		        
		        if ( meetingsData != null )
		        {
		            MeetingKey meetingKey = new MeetingKey( String.valueOf( scoId.getDatabaseId() ), String.valueOf( targetHostId.getDatabaseId() ) );
		        	meetingsData.remove( meetingKey );       
		            logger.info("RoomAssetManager: Removed meeting from meeting monitor list - " + meetingKey.toString());
		        }
	        }
	        catch(Throwable t) {
	            // Cache errors are only logged and do not stop the session from ending.
	            logger.warn("RoomAssetManager: Could not delete meeting data from cache for "  + scoId.getDatabaseId());
	            logger.error(t.getMessage(), t);	        	
	        }
	        
        	Scheduler.updateJobProgress();
        
    	//As sco_locks may be empty initially, we are checking whether we need to
    	//add a dummy row for this sco
		boolean scoLockReady = MeetingDAL.isScoLockReady(ctx, scoId);
		if (!scoLockReady) {
			ctx.beginTrans();
			MeetingDAL.insertScoLockRow(ctx, scoId);
			ctx.commitTrans();
		}
		
        // Close the existing asset_host under the sco lock
        try
        {
            logger.info("RoomAssetManager: Closing asset host for SCO " + scoId.getDatabaseId());
            startLockTime = System.currentTimeMillis();
        	ctx.beginTrans();
        	ctx.lockScoRows(scoId);
        	// Returns the closed asset's id or null, and null skips the quota release and
        	// publishing below. An exception here is logged rather than thrown, which also leaves
        	// the id null.
        	closedAssetId = MeetingDAL.closeAssetHost(ctx, scoId, targetHostId, activeVersion);
    		ctx.commitTrans();
    		endLockTime = System.currentTimeMillis();
        	logger.info("RoomAssetManager: Asset host closed in " + (endLockTime - startLockTime) 
        		+ "ms for SCO " + scoId.getDatabaseId());
        }
    	catch(Exception ex)
    	{
    		ctx.failTrans();
			endLockTime = System.currentTimeMillis();
        	logger.warn("RoomAssetManager: Asset host could not be closed after " + (endLockTime - startLockTime)
        		+ "ms for SCO " + scoId.getDatabaseId());
            logger.error(ex.getMessage(), ex);
    	}
    	
        // Read after the close attempt; together with a null closedAssetId it decides whether the
        // folder is cleared here.
        boolean forceConnectedOnHost = RTMPHandler.isForceConnectedOnHost(instanceName);
    	
		// Delete content from the host (optional)
		if (closedAssetId == null && forceConnectedOnHost) 		  
		{
			try 
			{
				ActionRequest actionReq = new ActionRequest(new HashMap(), ctx);
		        actionReq.set(Sco.ID, scoId);
		        actionReq.set(Host.TICKET, ConfigProperty.hostTicket);
		        startLockTime = System.currentTimeMillis();
		        // Dispatched locally with this host's ticket, so the folder removed is under this
		        // host's contentPath whatever targetHostId is.
		        ctx.dispatch("meeting-folder-delete", actionReq, new ActionResponse());
		        endLockTime = System.currentTimeMillis();
	        	logger.info("RoomAssetManager: Meeting folder deleted in " + (endLockTime - startLockTime) 
	        		+ "ms for SCO " + scoId.getDatabaseId());
	        	Scheduler.updateJobProgress();
			}
    		catch(StatusException.NoData exNoData)
    		{
    			logger.warn("RoomAssetManager: No folder to delete for for SCO " + scoId.getDatabaseId());
    		}
			catch(Exception ex) 
			{
				endLockTime = System.currentTimeMillis();
	        	logger.warn("RoomAssetManager: Meeting folder cannot be deleted after " + (endLockTime - startLockTime)
	        		+ "ms for SCO " + scoId.getDatabaseId());
		        logger.error(ex.getMessage(), ex);
			}
		}

		if (closedAssetId != null) 
		{			
			// Update quotas
			try
			{			
				// Update meeting live user quota
		        logger.info("RoomAssetManager: Updating quotas for SCO " + scoId.getDatabaseId());
		        startLockTime = System.currentTimeMillis();
				ctx.beginTrans();
				// Quota changes are made under the sco lock. Unlike the asset host close, a
				// failure here is rethrown and ends endSession.
				ctx.lockScoRows(scoId);			
				updateMeetingUserQuotas(ctx, scoId);
				QuotaManager.updateMeetingSessionQuota(ctx,scoId);			
				ctx.commitTrans();
				endLockTime = System.currentTimeMillis();
				Scheduler.updateJobProgress();
		        logger.info("RoomAssetManager: Quotas updated after " + (endLockTime - startLockTime) 
		        		+ "ms for SCO " + scoId.getDatabaseId());
			}
			catch (Exception ex)
			{
				ctx.failTrans();
				endLockTime = System.currentTimeMillis();
	            logger.warn("RoomAssetManager Meeting quota cannot be releaved after " + (endLockTime - startLockTime) 
	            		+ "ms for SCO " + scoId.getDatabaseId());
	            logger.error(ex.getMessage(), ex);
	            throw ex;
			}
		}
        
		/* Fetch sessionid corresponding to seminars being ended */
		long sessionId = 0;
		// Any failure fetching or parsing the seminar session id leaves sessionId at 0, which
		// skips the server-pool update.
		try {
			Row seminar = QuotaManager.getRunningSeminarInfo(ctx, scoId);		
			String sessionid = seminar.getString("sessionid");
			try
			{
				sessionId = Long.parseLong(sessionid);
			}catch(Exception e){}
		} catch (Exception e) {}
		// Reset the room count regardless
		QuotaManager.resetRoomCount(scoId);
			
		if(sessionId > 0)
		{           
		    AWSServerPoolManager.updateServerStatusForMeetingEnded(ctx, scoId.getDatabaseId(), sessionId);
		}            


		Row sco = MeetingDAL.getMeeting(ctx, scoId);
		Scheduler.updateJobProgress();
        
		// A publish counts as successful at first only for an enabled sco. A disabled sco's folder
		// is deleted instead, and its host row ends as DELETED.
		boolean publishSuccessful = sco.isNull(Sco.DISABLED);
        // Set only after asset-deploy succeeds; it gates both the version update and the purge of
        // old assets.
        boolean purgeOldAssets = false;

			if (closedAssetId != null) 
			{
				// Close any open archive for the meeting
                boolean useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable(ctx,scoId);
                // Scrub the meeting tickets
                scrubMeetingTickets(ctx,scoId);
                closeArchive(ctx, scoId);
                //Enqueue the post populate if the seminar needs to scrubbed.
                if(useCurrent)
                {
                    // Seminars that use the current transcript table get a deferred batch job that
                    // fills the transcript tables from it; see schedulePostPopulateAction.
                    schedulePostPopulateAction(ctx,sco);
                }

			
            if (!ConfigProperty.meetingPersistance)
            {	  
            	// Without persistence nothing is kept: the folder is deleted and the sco version
            	// is set directly, outside the sco lock.
            	ShellUtil.delete(new File(ConfigProperty.contentPath, getPath(sco, true)));
                Sco newVersionSco = new Sco(scoId);
                newVersionSco.set(Sco.VERSION, activeVersion);
                ctx.update(newVersionSco);
                Scheduler.updateJobProgress();
            }
            else if (targetHostId.getDatabaseId() == ConfigProperty.hostId.getDatabaseId())
            {
                // Publishing happens only when the ended session belongs to this host, because the
                // folder is read from local disk. For another host's session neither branch runs,
                // and publishSuccessful keeps its first value.
                File meetingFolder = new File(ConfigProperty.contentPath, getPath(sco, true));
                
                if(!sco.isNull(Sco.DISABLED) && meetingFolder.exists()) {
                    ShellUtil.delete(new File(ConfigProperty.contentPath, getPath(sco, true)));
                }
                else if (meetingFolder.exists()) {
                    try {
                        // Undeploy any previously published content.
                        ActionRequest actionReq = new ActionRequest(new HashMap(), ctx);
                        actionReq.set(Asset.ID, closedAssetId);
                        
                        // Undeploy runs before the folder is moved into the asset's physical path.
                        // Deploy with force-backup follows only after the asset_host row is marked
                        // READY.
                        ctx.dispatch("asset-undeploy", actionReq, new ActionResponse());

                        Row asset = ctx.fetch(new Asset(closedAssetId));
                        // Moves the working folder into the closed asset's physical path under
                        // contentPath.
                        ShellUtil.moveFiles(new File(ConfigProperty.contentPath, getPath(sco, true)),
                                new File(ConfigProperty.contentPath, asset.getString(Asset.PHYSICAL_PATH)));
                        // We've populated asset folder at this point.
                        // Update asset_host to READY before it goes to deploy.
                        AssetHost assetHost = new AssetHost(closedAssetId);
                        assetHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                        assetHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
                        ctx.update(assetHost);
                        Scheduler.updateJobProgress();

                        // Deploy the new content
                        actionReq = new ActionRequest(new HashMap(), ctx);
                        actionReq.set(Asset.ID, closedAssetId);
                        actionReq.set("force-backup", true);
                        
                        ctx.dispatch("asset-deploy", actionReq, new ActionResponse());

                        logger.info("RoomAssetManager Increase version number and purge old versions for " + scoId.getDatabaseId());
                                                
                        purgeOldAssets = true;
                        // Check and see if we need to clear any meeting data off of a backup host
                        Row hosts = CommServerDAL.getHostIds(ctx, scoId);

                        // A recorded backup host has its copy of the folder cleared remotely; a
                        // backup host that is down is logged and skipped.
                        if (!hosts.isNull("backup-host-id")) {
                            try {
                                String backupHost = hosts.getString("backup-host-id");
                                ActionRequest folderDeleteReq = new ActionRequest(new HashMap(), ctx);
                                String backupTicket = Scheduler.getHostInfo(backupHost, Host.TICKET);
                                folderDeleteReq.set(Sco.ID, scoId);
                                folderDeleteReq.set(Host.TICKET, backupTicket);
                                ClusterHandler.callAction(ctx, Scheduler.getHostInfo(backupHost, Host.NAME),
                                        backupTicket, "meeting-folder-delete", folderDeleteReq);
								Scheduler.updateJobProgress();
                            }
                            catch (StatusException.NoAccess.NoServer e) {
                                logger.error(
                                        "RoomAssetManager Unable to clear meeting files on backup for " + scoId.getDatabaseId() + " because host " + hosts.getString("backup-host-id") + " is down.");
                            }
                        }
                    }
                	catch(Throwable t) 
                	{
                        logger.error("RoomAssetManager Error publishing layout for room " + scoId.getDatabaseId(), t);
                		// Any failure in the publish chain is logged and counted as unsuccessful,
                		// which makes the host row DELETED and skips the purge.
                		publishSuccessful = false;
                	}
                } else {
                    logger.error("RoomAssetManager " + meetingFolder.getPath() + " does not exist.");
            		publishSuccessful = false;
                	
                }
                Scheduler.updateJobProgress();
            }
			
			// Update the sco version and the active host status under the sco lock
			try {
				logger.info("RoomAssetManager Getting SCO_LOCKS on meeting end step 2 for " + scoId.getDatabaseId());
				startLockTime = System.currentTimeMillis();
		    	ctx.beginTrans();
		    	// Second locked phase: the version update and the final ScoActiveHost status are
		    	// committed in one transaction.
		    	ctx.lockScoRows(scoId);
	    		if (publishSuccessful)
	    		{
					//If publish was successful, and we want to purge old assets, then let's do it.
					if(purgeOldAssets)
					{
						// Set the sco version to the active version
						try {
				            Sco newVersionSco = new Sco(scoId);
	                        newVersionSco.set(Sco.VERSION, activeVersion);
				            // Errors here are swallowed so the host status below is still written
				            // in the same transaction.
				            ctx.update(newVersionSco);
						}catch(Throwable th) {
							logger.error("RoomAssetManager Error incrementing version for sco = " + scoId.getDatabaseId());
							logger.error(th);
						}					
					}					
					//If published successfully, but 
					//we don't want to purge old assets, then do not do anything about assets
					else
					{
						logger.info("RoomAssetManager publishSuccessful is true, but don't purge old assets for " + scoId.getDatabaseId());						
					}					
	    		}
	    		//However, if publish is not successful, 
				else
				{
					logger.error("RoomAssetManager Could not publish assets for " + scoId.getDatabaseId());				
				}
	    				
                // Sessions ended by automatic cleanup are marked as failed instead of ready.
                String hostStatus = ScoActiveHost.STATUS_READY;
                if(logger.isDebugEnabled()){
                    logger.debug((new StringBuilder()).append("endSession called from ").append(ctx.getCallerName()).toString());
                }
                // Status for a successful publish is FAILED when the context is an automatic
                // cleanup and READY otherwise; an unsuccessful publish overrides both with
                // DELETED.
                if(ctx.getIsAutoCleanup()){
                    hostStatus = ScoActiveHost.STATUS_FAILED;
                    if(logger.isDebugEnabled()){
                        logger.debug("Automatic cleanup, marking as a failed meeting session");
                    }
                }
	    		//update the active host whether publishing assets was successful or not.
                ScoActiveHost activeHost = new ScoActiveHost();
                activeHost.set(ScoActiveHost.ID, scoId);
                activeHost.set(ScoActiveHost.HOST_ID, targetHostId);
				activeHost.set(ScoActiveHost.STATUS, publishSuccessful ?
                        hostStatus : ScoActiveHost.STATUS_DELETED); 
                ctx.update(activeHost);    
    			Scheduler.updateJobProgress();
			}
		    catch (Exception e) {
				error = true;
				// The finally block rolls back and lets the exception propagate, since it does not
				// return.
				throw e;
		    }
		    finally {
				if (error) {
					ctx.failTrans();
				}
				else {
					ctx.commitTrans();
				}
		    	logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + 
		    						"ms on meeting end step 2 for " + scoId.getDatabaseId());
	    	}            

    		Scheduler.updateJobProgress();    

	    	// Only purge old assets once sco_assets and sco have the same version.
	    	if (publishSuccessful && purgeOldAssets) 
	    	{ 
		    	try {
		    		logger.info("RoomAssetManager See if sco_assets and sco has the same version for " +
		    					 scoId.getDatabaseId());				
			    	// The purge runs only when the stored max version equals activeVersion,
			    	// meaning the version update above took effect; any error is logged.
			    	if (activeVersion == MeetingDAL.getMaxVersion(ctx, scoId)) {
		                logger.info("RoomAssetManager Meeting " + scoId.getDatabaseId() + " is fine. Deleting old version assets.");
		                ScoManager.removeUnusedAssets(ctx, sco, true);			
			    	}			    			    			    		
		    	}catch(Throwable th) {
		    		logger.error("RoomAssetManager Error deleting unused assets for sco = " + scoId.getDatabaseId());
		    		logger.error(th);		    			    		
		    	}        			
	    	}
        	Scheduler.updateJobProgress();   
        }
    }


    /**
     * Closes inactive tickets and then reopened ones, using the current transcript table when the
     * room is a seminar flagged for it. It is called at session end and after a failover commits.
     */
    private static void scrubMeetingTickets (Context ctx, Id scoId) throws Exception {
        boolean useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable(ctx,scoId);
        MeetingDAL.closeInactiveTickets(ctx, scoId,useCurrent);
        MeetingDAL.closeReopenedTickets(ctx,scoId,useCurrent);
    }

    /**
     * Schedules the post-populate job in UTC, two minutes after the context time. If a time of day
     * is configured in minutes after midnight, it uses the next occurrence of that time not before
     * the two-minute mark. Example: context time 10:00 with 540 configured gives 09:00, which is
     * before 10:02, so the job runs at 09:00 the next day. Seconds and milliseconds carry over
     * from the context time.
     */
    private static void schedulePostPopulateAction(Context ctx, Row sco) throws Exception {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(ctx.getDate());

        // Enqueue it to be scheduled in a few minutes
        cal.add(Calendar.MINUTE, 2);
        Date fewMinutesFromNow = cal.getTime();

        // But if there is a scheduled time of day to run, enqueue for the next occurrence of that time
        if (ConfigProperty.postPopulateTranscriptTablesScheduledTime != null) {
            // The configured value is split into hours and minutes, so 90 becomes 01:30.
            cal.set(Calendar.HOUR_OF_DAY, ConfigProperty.postPopulateTranscriptTablesScheduledTime.intValue() / 60);
            cal.set(Calendar.MINUTE, ConfigProperty.postPopulateTranscriptTablesScheduledTime.intValue() % 60);

            if (cal.getTime().before(fewMinutesFromNow)) {
                cal.add(Calendar.DATE, 1);
            }
        }

        BatchManager.schedulePostPopulateAction(ctx, sco, cal.getTime());
    }

    /**
     * Runs one batch that fills transcript tables for the sco named by the action's ACL id. It
     * returns null when the fill reports completion. Otherwise it returns the UTC time for the
     * next batch, the context time plus the configured duration in seconds: 12:00:00 plus 30 gives
     * 12:00:30.
     */
    public static Date executePostPopulateAction(Context ctx, Action action) throws Exception {
        Id scoId = action.getId(Action.ACL_ID);
        boolean isComplete = MeetingDAL.populateTranscriptTablesFromCurrent(ctx, scoId,
                ConfigProperty.postPopulateTranscriptTableBatchSize);

        if (isComplete) {
            return null;
        } else {

            Calendar cal = GregorianCalendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTime(ctx.getDate());

            // Schedule the next batch after the configured number of seconds
            cal.add(Calendar.SECOND, ConfigProperty.postPopulateTranscriptTableBatchDuration);

            return cal.getTime();
        }

    }    

    /**
     * Releases live-user quota held by tickets the database still counts as inactive. Example: 3
     * excess tickets call incrementQuota with 1 and -3. If that raises NoQuota, updateQuota is
     * called with 1 and 0 instead.
     */
    private static void updateMeetingUserQuotas(Context ctx, Id scoId) throws Exception {
        long excessTicketCount = MeetingDAL.getInactiveTicketCount(ctx, scoId,
            ScoManager.isSeminarWithCurrentTranscriptTable(ctx,scoId));
        Id accountId = MeetingDAL.getAccount(ctx, scoId);

        // Release quotas for any lingering tickets
        if (excessTicketCount > 0) {
            logger.error("#### Database has " + excessTicketCount + " excess tickets for room " + scoId.getDatabaseId());
            try {
                QuotaManager.incrementQuota(ctx, scoId, null, 1, -1*excessTicketCount);
                logger.info("MeetingUserQuota Account " + accountId.getDatabaseId() + " adding " + (-1 * excessTicketCount) + " quota(s) for meeting " + scoId.getDatabaseId() + ".");
            } catch (StatusException.NoAccess.NoQuota e) {
                // Reset the quota for the room when it cannot be decremented.
                logger.info("####Meeting " + String.valueOf(scoId.getDatabaseId()) + " has corrupt live quotas!");
                QuotaManager.updateQuota(ctx,scoId, null, 1, 0);
            }
        }
    }

    /**
     * Returns the external name of the room's primary edge server in zoneId. If none is recorded,
     * it assigns a primary and, when one is available, a backup edge under the sco lock. An
     * existing assignment returns early, and the finally block still commits, which releases the
     * lock. If no edge is available, NoServer is thrown and the transaction rolls back.
     */
    public static String assignEdges(Context ctx, Id scoId, String zoneId) throws Exception {
        Row edges = null;
        boolean failure = false;
        Row primaryEdgeInfo = null;
        StringBuffer logBuf = new StringBuffer();
        
        long startLockTime = System.currentTimeMillis();
		
	    //As sco_locks are empty initially, we are checking whether we need to
	    //add a dummy row for this sco
		boolean scoLockReady = MeetingDAL.isScoLockReady(ctx, scoId);
		if (!scoLockReady) {
			ctx.beginTrans();
			MeetingDAL.insertScoLockRow(ctx, scoId);
			ctx.commitTrans();
		}
		
        try {
            logger.info("RoomAssetManager Getting SCO_LOCKS in assignEdge for " + scoId.getDatabaseId());

            ctx.beginTrans();
    	    ctx.lockScoRows(scoId);
                
            edges = CommServerDAL.getEdgeIds(ctx, scoId, zoneId);
                
            if (!edges.isNull("primary-edge-id")) {
                // return edge external name
                return Scheduler.getHostInfo( edges.getString("primary-edge-id"), Host.EXTERNAL_NAME );
            } else {
                try {
                    // now assign edges
                    primaryEdgeInfo = CommServerManager.assignEdge(ctx, null, zoneId);
                    if (primaryEdgeInfo == null)
                        throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);

                    ScoActiveHost primaryEdgeAsset = new ScoActiveHost(scoId);
                    primaryEdgeAsset.set(ScoActiveHost.HOST_ID, primaryEdgeInfo.getId(Host.ID));
                    primaryEdgeAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_EDGE_ACTIVE);
                    ctx.update(primaryEdgeAsset);

                    logBuf.append(primaryEdgeInfo.getString(Host.EXTERNAL_NAME));

                    // Check for a possible backup edge
                    Row backupEdgeInfo = CommServerManager.assignEdge(ctx, primaryEdgeInfo.getId(Host.ID), zoneId);

                    if (backupEdgeInfo != null) {
                        ScoActiveHost backupEdgeAsset = new ScoActiveHost(scoId);
                        backupEdgeAsset.set(ScoActiveHost.HOST_ID, backupEdgeInfo.getId(Host.ID));
                        backupEdgeAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_EDGE_BACKUP);
                        ctx.update(backupEdgeAsset);

                        logBuf.append("and ").append(backupEdgeInfo.getString(Host.EXTERNAL_NAME));
                    }
                }
                catch (Exception e) {
                    failure = true;
                    throw e;
                }   
            }
        } 

        finally {
            if (failure)
                ctx.failTrans();
            else
                ctx.commitTrans();
			logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + 
							"ms in assignEdge for " + scoId.getDatabaseId());
        }      
        logger.info("RoomAssetManager Assigned edges " + logBuf.toString() + " to room " + scoId.getDatabaseId() + " for edge zone " + zoneId + ".");
        
        // Reached only after a fresh assignment, so primaryEdgeInfo is set.
        return primaryEdgeInfo.getString( Host.EXTERNAL_NAME );
    }
    
    /**
     * Decides under the sco lock whether this host should serve the room. It returns this host's
     * active-host row flagged with isFailOver, or null. If this host is already ACTIVE the row is
     * returned as is. If no host is ACTIVE and this host is the BACKUP or the only counted host,
     * this host is promoted to ACTIVE. The two buffers are output parameters that receive the
     * backup host's name and ticket.
     */
    protected static Row failOverCheck(Context ctx, Id room, StringBuffer backupHostNameBuff,
        StringBuffer backupTicketBuff) throws Exception {
        boolean error = false;
        boolean failOver = false;
        long startLockTime = System.currentTimeMillis();
        
		boolean scoLockReady = MeetingDAL.isScoLockReady(ctx, room);
		if (!scoLockReady) {
			ctx.beginTrans();
			MeetingDAL.insertScoLockRow(ctx, room);
			ctx.commitTrans();
		}
		
        try {
		    logger.info("RoomAssetManager Getting SCO_LOCKS in failOverCheck for room " + room.getDatabaseId());

		    ctx.beginTrans();
	    	ctx.lockScoRows(room);
            Rows hosts = CommServerManager.getActiveHosts(ctx, room);

            //Check who else exists in host_table
            Row targetHost = null;
            Row readyHost =null;
            Row primary=null;
            Row backup=null;
            boolean foundActiveHost= false;            
            int hostCount = 0;
            // One pass notes whether any host is ACTIVE, the last READY or FAILED host other than
            // this one, whether any host FAILED, this host's row, and the BACKUP host's name and
            // ticket.
            for (Iterator iter = hosts.iterator(); iter.hasNext();) {
                Row host = (Row)iter.next();
                logger.info("RoomAssetManager " + room.getDatabaseId() + ": Fail over check host=" + host.getString(Host.ID) +
                        ", status=" + host.getString(ScoActiveHost.STATUS)) ;

                String status = host.getString(ScoActiveHost.STATUS);
                foundActiveHost = foundActiveHost || status.equals(ScoActiveHost.STATUS_ACTIVE);
                if (status.equals(ScoActiveHost.STATUS_SHUTDOWN)) {
                    logger.info("RoomAssetManager Host " + host.getString(Host.ID) + " is trying to shut down meeting " + room.getDatabaseId() +
                        ", which prevents this host from going active.");
                    // A host in SHUTDOWN blocks takeover; returning here still commits in the
                    // finally block.
                    return null;
                }
                
                if (status.equals(ScoActiveHost.STATUS_READY) ||
                    status.equals(ScoActiveHost.STATUS_FAILED)) {
                	// Remember a ready or failed host other than this one
					if (host.getId(Host.ID).getDatabaseId() != ConfigProperty.hostId.getDatabaseId()) {
                        readyHost = host;
                    }
                }
				else
				{
					// READY and FAILED rows are not counted, so hostCount tallies the other rows
					// that carry an external name. Example: this host as BACKUP, with a named row,
					// plus one FAILED host gives hostCount 1, so isOnlyHost is true.
					if(host.contains(Host.EXTERNAL_NAME))
						hostCount++;
				}
				
				if (status.equals(ScoActiveHost.STATUS_FAILED))
				{
					failOver = true;
				}
				
                if (host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
                    // We found this host in the list.
                    targetHost = host;
                    primary = host;                    
                }
                
                
                if (status.equals(ScoActiveHost.STATUS_BACKUP)) {
                    // Record the backup host's name and ticket
		        	backupHostNameBuff.append(host.getString(Host.NAME));
		        	backupTicketBuff.append(host.getString(Host.TICKET));
		        	backup = host;

		        }
            }

            // Did not find ourselves in the list of active hosts, so there is nothing to do.
            if (targetHost == null ) {
                return null;
            }
            // We are already active on this server.  Continue.
            boolean isActive = targetHost.getString(ScoActiveHost.STATUS).equals(ScoActiveHost.STATUS_ACTIVE);
            boolean isBackup = targetHost.getString(ScoActiveHost.STATUS).equals(ScoActiveHost.STATUS_BACKUP);
            
            // Zero also counts as the only host, for example when no counted row carries an
            // external name.
            boolean isOnlyHost = (hostCount <= 1);
            logger.info("RoomAssetManager " + room.getDatabaseId() + ": Fail over check isActive=" + isActive + ", isBackup=" + isBackup + 
                        ", isOnlyHost=" + isOnlyHost + ", isFailover=" + failOver + ", foundActiveHost=" + foundActiveHost + ", backupHostNameBuff=" + backupHostNameBuff) ;

            if (isActive) {
			    //Put the meeting in the monitor list
                populateMeetingMonitorData(ctx, room, primary, backup);


                // The failover flag is carried back on the returned row.
                targetHost.set("isFailOver",failOver);
                return targetHost;
            }
            else if (!foundActiveHost && (isBackup || isOnlyHost)) {
                // Taking over counts as a new session: the live-user quota is refreshed and the
                // session quota is raised by one, as in startSession.
                QuotaManager.updateMeetingSessionQuota(ctx, room);

                // We are declaring this a new session
                QuotaManager.incrementQuota(ctx, room, null, 0, 1);

                if (readyHost != null) {
                	try {
	                    // Make the ready host the new backup host
	                    String potentialBackup = Scheduler.getHostInfo(readyHost.getString(ScoActiveHost.HOST_ID), Host.NAME);
	                    logger.info("RoomAssetManager " + room.getDatabaseId() + ": host " +
	                            potentialBackup + " is now the backup host.");

                        ScoActiveHost newBackupAssetHost = new ScoActiveHost(room);
                        newBackupAssetHost.set(ScoActiveHost.HOST_ID, readyHost.getId(AssetHost.HOST_ID));
                        newBackupAssetHost.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_BACKUP);
                        ctx.update(newBackupAssetHost);
	
			        	// The buffers are cleared first so they hold only the promoted host, not a
			        	// BACKUP host found in the loop.
			        	backupHostNameBuff.setLength(0);
			        	backupTicketBuff.setLength(0);
			        	
			        	backupHostNameBuff.append(readyHost.getString(Host.NAME));
			        	backupTicketBuff.append(readyHost.getString(Host.TICKET));
			        	logger.info("RoomAssetManager " + room.getDatabaseId() + ": backupHostNameBuff reset to " +
			        				backupHostNameBuff);
	                    
			        	backup = readyHost;	                    
                	}
                	catch (StatusException.NoAccess.NoServer e) {
                		logger.info("RoomAssetManager " + room.getDatabaseId() + ": invalidating host " +
                			readyHost.getString(AssetHost.HOST_ID));
                		
                        ScoActiveHost prevPrimaryAssetHost = new ScoActiveHost(room);
                        prevPrimaryAssetHost.set(ScoActiveHost.HOST_ID, readyHost.getId(AssetHost.HOST_ID));
                        prevPrimaryAssetHost.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_DELETED);
                        ctx.update(prevPrimaryAssetHost);
                	}
                }                

                // Our host becomes the active_host
			    if(failOver) {
			    	Log.custError.log("MEETING", "WS_MEETING_FAILOVER", 
			    			new String[] {String.valueOf(room.getDatabaseId()), ConfigProperty.hostName});
	                logger.info("RoomAssetManager " + room.getDatabaseId() + " failed over: host " +
                        ConfigProperty.hostName + " is now the primary host.");
                } else {
	                logger.info("RoomAssetManager " + room.getDatabaseId() + ": host " +
	                        ConfigProperty.hostName + " is now the primary host.");
			    }
                ScoActiveHost primaryAssetHost = new ScoActiveHost(room);
                primaryAssetHost.set(ScoActiveHost.HOST_ID, targetHost.getId(ScoActiveHost.HOST_ID));
                primaryAssetHost.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_ACTIVE);
                ctx.update(primaryAssetHost);

				//Put the meeting in the monitor list
                populateMeetingMonitorData(ctx, room, primary, backup);


                // Reopen the active meeting asset on failover
                if (failOver) {
                    // On failover the room's active meeting asset is reopened by clearing its end
                    // date.
                    Asset asset = new Asset(MeetingDAL.getActiveMeetingAsset(ctx, room));
                    asset.setNull(Asset.DATE_END);
                    ctx.update(asset);
                }
				// Quota held by excess inactive tickets from the failed session is released before
				// the commit.
				updateMeetingUserQuotas(ctx, room);
                
                targetHost.set("isFailOver",failOver);

                return targetHost;            
            }
            logger.info("RoomAssetManager " + room.getDatabaseId() + ": no hosts eligible, returning null");
            return null;
        }
	    catch (Exception e) {
	    	error = true;
	    	throw e;
	    }
	    finally {
			if (error)
			    ctx.failTrans();
			else {
				ctx.commitTrans();
			    // Scrub the tickets if there was a failover.
			    if(failOver) {
					// Ticket scrubbing runs after the commit, outside the sco lock, and only on
					// the success path.
					scrubMeetingTickets(ctx,room);
			    }
			}
			logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + 
							"ms in failOverCheck for room " + room.getDatabaseId());
      	}
    }

    /**
     * Creates or refreshes this host's monitor entry for the room in the MEETINGS cache, creating
     * the per-host MeetingsData on first use. Primary falls back to this host's id when null, and
     * an empty backup string marks that no backup exists. Any failure, including the sco or
     * account fetch, is logged and swallowed.
     */
    private static void populateMeetingMonitorData(Context ctx, Id room, Row primary, Row backup)
    {
        //Put the meeting in the monitor list
        long roomId = -1;
        try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");
	        Row roomSco = ctx.fetch(new Sco(room));
	        String theHost = String.valueOf( ConfigProperty.hostId.getDatabaseId() );
	        String theMeeting = String.valueOf( room.getDatabaseId() );
			MeetingsData mtgs = (MeetingsData)cache.get(new MeetingsKey(theHost));

			if (mtgs == null)
			{
				mtgs = new MeetingsData();
	        	cache.put(new MeetingsKey(theHost), mtgs);
			}
			
			roomId = room.getDatabaseId();
			MeetingData md = mtgs.get(new MeetingKey(theMeeting, theHost));
			if (md == null)
			{
				md = new MeetingData(theMeeting,0);
			}
			md.setName(roomSco.getString(Sco.NAME));
			md.setAccountId(roomSco.getId(Sco.ACCOUNT_ID));
			Row acct = ctx.fetch(new Account(roomSco.getId(Sco.ACCOUNT_ID)));
			String domainName = acct.getString(Account.DOMAIN_NAME);
			// The domain and the sco URL are joined with no separator added between them.
			md.setUrl("http://"+domainName+roomSco.getString(Sco.URL));
			md.setVersion(roomSco.getString(Sco.VERSION));
			if (primary == null) {
				md.setPrimary(String.valueOf( ConfigProperty.hostId.getDatabaseId() ));
			} else {
				md.setPrimary(String.valueOf( primary.getId(Host.ID).getDatabaseId() ));
			}
			if (backup != null)
			{
				md.setBackup(String.valueOf( backup.getId(Host.ID).getDatabaseId() ));
			} else {
				//mark backup server as not provisioned
				md.setBackup("");
			}

			mtgs.put(new MeetingKey(theMeeting,theHost),md);
		} catch (Throwable cacheE)
		{
			logger.error("Couldn't get meeting data from cache for id = " + roomId + ": " + cacheE.getMessage());
		}
    }

 
            
    /**
     * Ends sessions idle longer than meetingTimeOut whose host getHostInfo cannot find (NoServer),
     * each under that session's own host id; sessions on live hosts are left alone. It then closes
     * backup assets on expired hosts. An endSession that throws propagates and stops the sweep.
     */
    public static void sweepInactiveSessions(Context ctx) throws Exception {
        Rows inactiveSessions = MeetingDAL.getInactiveSessions(ctx, ConfigProperty.meetingTimeOut);
		Scheduler.updateJobProgress();
		boolean isHostAlive = false;
        
        for (Iterator iter = inactiveSessions.iterator(); iter.hasNext();) {
            Row session = (Row)iter.next(); 
            try {
                // Only a thrown exception matters here; the returned status is discarded.
                Scheduler.getHostInfo(String.valueOf( session.getId(Host.ID).getDatabaseId() ), Host.STATUS);
                isHostAlive = true;
            }
            catch (StatusException.NoAccess.NoServer e) {
                isHostAlive = false;
            }
            if(!isHostAlive) {
                // Passing the session's host rather than this host lets one server end the
                // sessions of a dead peer.
                endSession(ctx, session.getId(Sco.ID), session.getId(Host.ID));

                String logMessage =
                        "RoomAssetManager Sweeping expired session for meeting " + session.getString(Sco.ID);

                ThreadLogger.log(Level.INFO, logger, logMessage);

                //report entry in error log
                Log.custError.log("MEETING", "ES_MEETING_FAIL_CLEANUP", 
                			new String[] {session.getString(Sco.ID)});
                Scheduler.updateJobProgress();
            }
        }
        

		// Close backup assets on expired hosts
		String logMessage =
		        "RoomAssetManager Starting SCO_LOCKS for meetings in sweepInactiveSessions";
		ThreadLogger.log(Level.INFO, logger, logMessage);
		long startLockTime = System.currentTimeMillis();

		MeetingDAL.closeBackupAssetsByExpiredHosts(ctx);
            
		logMessage = "RoomAssetManager Done with iterating over meeting SCO_LOCKS after " +
			        (System.currentTimeMillis() - startLockTime) + "ms in sweepInactiveSessions";
		ThreadLogger.log(Level.INFO, logger, logMessage);
		Scheduler.updateJobProgress();
    }

    /**
     * Builds the room's relative folder as account-id/sco-id/, with the meeting/ prefix when
     * includeTmpDir is true. For example, account 7 and sco 1234 give meeting/7/1234/.
     */
    public static String getPath(Row sco, boolean includeTmpDir) throws Exception {
        return (includeTmpDir ? MEETING_FOLDER : "") + sco.getString(Sco.ACCOUNT_ID) + "/" + sco.getString(Sco.ID) + "/";
    }

	/**
	 * Installs the assets needed for the meeting
	 * @param ctx
	 * @param roomInfo
	 * @param backupHost
	 * @param backupHostTicket
	 * @throws Exception
	 */
    protected static void installMeetingAsset(Context ctx, Row roomInfo, String backupHost, 
                                              String backupHostTicket) throws Exception {
        // Overload for a normal start, which passes false for isFailOver.
        installMeetingAsset(ctx, roomInfo, backupHost, backupHostTicket, false);
    }

	/**
	 * Installs the assets needed for the meeting. On failover the active meeting asset is installed
	 * regardless of the room version.
	 * @param ctx
	 * @param roomInfo
	 * @param backupHost
	 * @param backupHostTicket
	 * @param isFailOver
	 * @throws Exception
	 */
    protected static void installMeetingAsset(Context ctx, Row roomInfo, String backupHost,
                                              String backupHostTicket, boolean isFailOver) throws Exception {

        // Only install meeting assets for account 1 or when meetings are persisted
        if (!roomInfo.getString(Sco.ACCOUNT_ID).equals("1") && !ConfigProperty.meetingPersistance) {
            return;
        }

        // A first launch has no assets to install, unless failing over
        if (isFailOver) {
            // On failover the version-zero check is skipped, so a room on its first launch still
            // installs.
            logger.info("RoomAssetManager Room " + roomInfo.getString(Sco.ID) + " is failing over to backup, so we can use mirrored assets irrespective of version.");
        } else if (roomInfo.getLong(Sco.VERSION) == 0) {
            logger.info("RoomAssetManager Room " + roomInfo.getString(Sco.ID) + " is being launched for the first time so we don't have assets to install");
            return;
        }

        Id room = roomInfo.getId(Sco.ID);

        // Build the appropriate context and make sure we have the needed asset files all copied to local disk
        ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
        installReq.set(Sco.ID, room);

        // For account 1 the asset id is the room id and this host serves the files
        if ("1".equals(roomInfo.getString(Sco.ACCOUNT_ID))) {
            // Because the server is set to this host and the account is 1, MeetingSessionStart
            // skips asset-install and only copies or reuses files.
            installReq.set(Asset.ID, room);
            installReq.set("server", ConfigProperty.hostName);
            installReq.set("server-ticket", ConfigProperty.hostTicket);
        } else {

            // On failover pick up the active meeting asset
            if (isFailOver) {
                Id meetingAsset = MeetingDAL.getActiveMeetingAsset(ctx, room);
                installReq.set(Asset.ID, meetingAsset);
            }

            else {
                Row meetingAsset = MeetingDAL.getMeetingAsset(ctx, room);
                installReq.set(Asset.ID, meetingAsset.getId(Asset.ID));
            }
        }
        installReq.set("is-failover", isFailOver);

        // The local install runs before the backup call. The same request object is then changed
        // to set is-backup, so this order matters.
        ctx.dispatch("meeting-session-start", installReq, new ActionResponse());

        // A null or empty backup host name skips the backup install.
        if (backupHost != null && backupHost.length() > 0) {
            // Make sure the backup host gets the assets.  The request is the same, but we need to set the backup flag
            installReq.set("is-backup", true);
            ClusterHandler.callAction(ctx, backupHost, backupHostTicket, "meeting-session-start", installReq);
        }
    }

    // Called by endSession to close any open recording of the meeting.
    private static void closeArchive(Context ctx, Id scoId) throws Exception {
        // Closes the room's open recording, if any, by registering it with status D and running
        // queued actions at once. A link archive is resolved to its source sco. If the input asset
        // file is absent from contentPath or registration fails, the problem is logged and session
        // end continues.
        Row openArchivePartialInfo;
        
        if ((openArchivePartialInfo = MeetingDAL.getOpenArchive(ctx, scoId)) == null) {
            return;
        }

        Id openArchiveId = openArchivePartialInfo.getId(Sco.ID);

        // If the archive is a link, use the source ID of the actual archive.
        if (Sco.TYPE_LINK.equals(openArchivePartialInfo.getString(Sco.TYPE))) {
            openArchiveId = openArchivePartialInfo.getId(Sco.SOURCE_ID);
        }

        Row inputAsset = ScoManager.getAsset(ctx, openArchiveId, ScoAsset.TYPE_INPUT);

        // If input asset is missing, then skip archive closure
        if (new File(ConfigProperty.contentPath, inputAsset.getString(Asset.PHYSICAL_PATH)).exists()) {
            ActionRequest req = new ActionRequest(new HashMap(), ctx);
            req.set(Sco.ID, openArchiveId);
            req.set("status", "D");

            try {
                ctx.dispatch("meeting-register-recording", req, new ActionResponse());

                // Run the queued actions right away to close the archive.
                ctx.runQueuedActions();
                logger.info("RoomAssetManager Closed archive " + openArchiveId.getDatabaseId() + " for room " + scoId.getDatabaseId() + " during shutdown.");
            }
            catch (Throwable t) {
                logger.info(t);
                logger.info("RoomAssetManager Error closing archive " + openArchiveId.getDatabaseId() + " for room " + scoId.getDatabaseId());
            }
        } else {
            logger.info("RoomAssetManager Unable to closed archive " + openArchiveId.getDatabaseId() + " for room " + scoId.getDatabaseId() + " during shutdown.  Input asset " + inputAsset.getString(Asset.PHYSICAL_PATH) + " is missing, likely due to mirror failure.");
        }
    }

    /**
     * Thin delegate to the DAL; the minimum age and the batch size pass through unchanged.
     */
    public static Rows getAssetBatchToEnd(Context ctx, int assetMinDaysOld, int batchSize) throws Exception
    {
   		return MeetingDAL.getAssetBatchToEnd(ctx, assetMinDaysOld, batchSize);
    }
    
    /**
     * Sets the asset date end to the latest transcript close time plus the shutdown warning time,
     * or to one hour after the asset was created when there is none
     * @param ctx
     * @param asset
     * @throws Exception
     * @throws StatusException.NoData
     */
    public static void endAsset(Context ctx, Row asset) throws Exception, StatusException.NoData
    {
    	// Fallback end date of one hour after creation, used when no transcript or close date is
    	// found. Example: a close date of 14:00:00 with a warning time of 300 seconds gives
    	// 14:05:00 instead.
    	Date defaultAssetDateEnd = DateUtils.addHours(asset.getDate(Asset.DATE_CREATE),1);
    	Date dateClosed = defaultAssetDateEnd;
		Id assetId = asset.getId(Asset.ID);
		try {
			Row row = TranscriptDAL.getMaxDateClosedByAssetId(ctx, assetId);
			if(!row.isNull(Transcript.DATE_CLOSED)) {
				// The configured shutdown warning is added, in seconds, to the latest transcript
				// close time.
				dateClosed = DateUtils.addSeconds(row.getDate(Transcript.DATE_CLOSED),ConfigProperty.warningMeetingShutdownTime);
			}
		} catch(StatusException.NoData exNoData) {
			//Set the end date of asset to a default value of createDate+1hr
			logger.info("No transcripts found for asset " + assetId.getDatabaseId());
		}
		
		// An Asset built from the passed row, with DATE_END set, is written back.
		Asset closedAsset = new Asset(asset);
		closedAsset.set(Asset.DATE_END, dateClosed);
        ctx.update(closedAsset);
    }

}
