package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    private static class ScoExpandedContents extends ActionHandler
    {
        public String getName () { return "sco-expanded-contents"; }
        public int getUpdate () { return 1; }
        public long getAccess () { return 1L; }
        public String getModuleId () { return "SCO"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            if(!ScoManager.isSeminar(ctx,sco)) {
            	ctx.checkPermissions(2L, sco);
            }

            // Check whether any sort parameter was requested
            boolean containSort=false;
            String[] keys=req.columns();
            for (int i=0;keys!=null & i < keys.length;i++){
                String key=keys[i].toLowerCase();
                if (key.startsWith("sort-")){
                    containSort=true;
                    break;
                }
            }


            if (!req.contains("sort-name")) req.set("sort9-name","asc");
            req.set("sort-depth","desc");
            boolean reorderList=true;
            Filter filter = new Filter (req);
            // If Filtering or any sort is requested then we would
            // not do the custom sorting server side
            if (filter.getWhereSQL().length() > 0||containSort) 
            	reorderList = false;
                        
            if(ScoManager.isSeminar(ctx, sco)){
            	
            	Map<String, Row> webinarLicenses = null;
            	if(req.contains("exclude-webinar-licenses") && req.getString("exclude-webinar-licenses").equalsIgnoreCase("true")) {
            		Rows rows = ScoDAL.getNamedWebinarLicenses(ctx,sco);
            		if(rows != null) {
            			webinarLicenses = new HashMap<String, Row>();
            			Iterator<Row> iter = rows.iterator();
                        while (iter.hasNext())
                        {
                            Row row1 = iter.next();
                            webinarLicenses.put("" + row1.getId(Sco.ID).getDatabaseId(), row1);
                        }
            		}
            	}
            	
            	Rows scos = ScoDAL.getExpandedContents(ctx,sco, filter,reorderList);
            	Iterator<Row> iter = scos.iterator();
            	List<Row> sems = new ArrayList<Row>();
            	
                while (iter.hasNext())
                {
                	try{
                	Row row = iter.next();
                	if(ScoManager.isSeminar(ctx, row.getId(Sco.ID))) {
                		if(webinarLicenses == null ||( webinarLicenses != null && webinarLicenses.get("" + row.getId(Sco.ID).getDatabaseId()) == null)) {
                			ctx.checkPermissions(4L, row.getId(Sco.ID));
                            sems.add(row);
                		}
            		}
                	}
                	catch(Throwable t) {
                		
                	}
                }
                resp.add("expanded-scos", "sco", sems);
            }
            else {
            resp.add("expanded-scos", "sco", ScoDAL.getExpandedContents(ctx, sco,filter,reorderList));
            }
        }
    }

    private static class ScoSequenceUpdate extends ActionHandler
    {
        public String getName () { return "sco-sequence-update"; }
        public int getUpdate () { return 0; }
        public long getAccess () { return 1L; }
        public String getModuleId () { return "SCO"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            int shiftDir = req.getString("shift-dir").equals("up") ? -1 : 1;
            List<Row> selectedScos = new ArrayList<Row>();
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext())
            {
                Sco sco = new Sco(ctx, i.next());
                selectedScos.add(sco);
            }
            if (shiftDir == 1) Collections.reverse(selectedScos);
            Iterator<Row> i1 = selectedScos.iterator();

            while (i1.hasNext())
            {
                Sco sco = new Sco(ctx, i1.next());
                Row scoInfo = ctx.fetch(sco);

                long swapIdx = -1L;
                long curIdx = 0L;
                req.set("sort-display-seq", "asc");
                Rows peerScos = ScoDAL.getContents(ctx, scoInfo.getId(Sco.FOLDER_ID), null, new Filter (req), false);
                List<Sco> updateList = new ArrayList<Sco>();
                Iterator<Row> iter = peerScos.iterator();
                while (iter.hasNext())
                {
                    Sco currentSco = new Sco(ctx, iter.next());
                    updateList.add(currentSco);
                    if (currentSco.getString(Sco.ID).equals(scoInfo.getString(Sco.ID))) swapIdx = curIdx;
                    curIdx += 1L;
                }

                if (swapIdx != -1L)
                {
                    try
                    {
                        Collections.swap(updateList, (int) swapIdx + shiftDir, (int) swapIdx);
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        logger.error(e.getMessage(), e);
                        throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        logger.error(e.getMessage(), e);
                        throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
                    }
                }
                Iterator<Sco> updateIter = updateList.iterator();
                curIdx = 0L;
                while (updateIter.hasNext())
                {
                    Sco currentSco = updateIter.next();
                    if (currentSco != null)
                    {
                        currentSco.set(Sco.DISPLAY_SEQ, curIdx);
                        ctx.update(currentSco);
                    }
                    curIdx += 1L;
                }
            }
        }
    }

    private static class ScoLinks extends ActionHandler
    {
        public String getName () { return "sco-links"; }
        public int getUpdate () { return 1; }
        public long getAccess () { return 5L; }
        public String getModuleId () { return "SCO"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sourceSco = new Sco(req);
            Rows scoLinks = ScoDAL.getScoLinks(ctx, sourceSco, false);

            resp.add("sco-links", "sco", scoLinks);
        }
    }

    private static class ScoAssetUpdate extends ActionHandler
    {
        public String getName () { return "sco-asset-update"; }
        public int getUpdate () { return 0; }
        public long getAccess () { return 5L; }
        public String getModuleId () { return "SCO"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ScoAsset scoAsset = new ScoAsset(req);
            if (!scoAsset.contains(ScoAsset.SCO_ID))
                throw new StatusException.Invalid.Missing(ScoAsset.SCO_ID, 4);

            if (scoAsset.contains(ScoAsset.ASSET_ID))
            {
                ctx.update(scoAsset);
            }
            else
            {
                ctx.delete(scoAsset);
            }
        }
    }

    public static long getMaxVersion (Context ctx, Id sco, String type) throws Exception
    {
        return ScoDAL.getMaxVersion(ctx, sco, type);
    }

    public static long getMaxVersion (Context ctx, Id sco) throws Exception
    {
        return ScoDAL.getMaxVersion(ctx, sco, null);
    }

    public static Row getAsset (Context ctx, Id sco, String type) throws Exception
    {
        return ScoDAL.getAsset(ctx, sco, type);
    }

    public static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
		return ScoDAL.getMeetingActiveAsset(ctx, sco);
	}
    
    public static String getAccountEncodedScoURL(String url, Id account) throws Exception {
		return "/_a" + account.getDatabaseId() + url;
    }
    
    public static Row getScoByURL (Context ctx, String url) throws Exception
    {
    	url = url + (url.endsWith("/") ? "" : "/");
    	String account = null;
    	if(url.startsWith("/_a")){
    		account = url.substring(3, url.indexOf('/', 1));
    		url = url.substring(url.indexOf('/', 1));
    	}
    	else {
    		try{
    			account = Long.toString(ctx.getAccount().getDatabaseId());    			
    		}
    		catch(Exception e){
    			account = null;
    		}
    	}
    	
    	if(ConfigProperty.secureHost.equals(ctx.getHost()) || ConfigProperty.adminHost.equals(ctx.getHost())){
    		if(account != null)	
    			return ScoDAL.getScoByAccountAndURL(ctx, account, url); 
    		return ctx.fetch(new Sco().set(Sco.URL, url));
    	}
        
    	return ScoDAL.getScoByDomainAndURL(ctx, url);
    }

    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp,Row sco) throws Exception {
    	DataManager.checkRecordingPasscode(ctx, req, resp,sco);
    }
    
    private static class ScoPrincipalCSV extends ActionHandler
    {
        public String getName() {return "sco-principal-csv";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 1L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id sco =  req.getId(Sco.ID);
            ctx.checkPermissions(8L,sco);

            resp.add("sco-principal","principal",ScoDAL.getScoPrincipalImportCSV(ctx, sco, new Filter(req)));
        }
    }
    public static Row getTreeByType(Context ctx, String type, Id account) throws Exception{
    	return ScoDAL.getTreeByType(ctx,type, account);
    }
    
    
    public static boolean isSeminarWithCurrentTranscriptTable(Context ctx, Id scoId) throws Exception {
        // Use current transcript table if:
        // 1. Current transcript table feature is enabled AND
        // 2. This is a large seminar
        return ConfigProperty.currentTranscriptTablesEnabled && isLargeSeminar(ctx, scoId);
    }
    
    /*
     * Returns if the SCO is of seminar type or not
     */
    public static boolean isSeminar(Context ctx, Id scoId) throws Exception {
    	return (ScoDAL.isSeminar(ctx, scoId));
    }
    
    /*
     * Returns if the SCO is of seminar template type or not    
     */
    public static boolean isDefaultTemplate(Context ctx, Id scoId) throws Exception {
    	return (ScoDAL.isDefaultTemplate(ctx, scoId));
    }
    
    /*
     * Returns if the SCO is a large seminar (load above the license violation threshold) or not
     */
    public static boolean isLargeSeminar(Context ctx, Id scoId) throws Exception {
        boolean res = false;
        if (isSeminar(ctx, scoId)) {
            long loadvalue=0;
            if (ConfigProperty.licenseQuotaBasedSessionType ) {
                Row quota = QuotaManager.getSeminarQuota(ctx, scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                loadvalue = quota.getLong(AclQuota.LIMIT);
            } else {
                Row session = QuotaManager.getSessionForSeminar(ctx, scoId, ctx.getDate(), false);
                
                // The current time is not within a session.
                // Check whether there is any future session within the next 12 hrs
                if (session == null) {
                    logger.info("isLargeSeminar: no session for current time " + ctx.getDate() + " found");
                    session = ScoDAL.getNextSeminarEventSession(ctx, scoId, ctx.getDate());
                }
                
                // Find the quota value for this session
                if (session != null) {
                    Date begindate = session.getDate(Sco.DATE_BEGIN);
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.HOUR, 12); // add 12 hr into now 
                    Date next12hr = now.getTime();
                    if (begindate.before(next12hr)) {
                        loadvalue = ScoDAL.getExpectedSeminarLoadForEventSession (ctx, session.getId(Sco.ID));
                        logger.info("isLargeSeminar: a session scheduled at " + session.getDate(Sco.DATE_BEGIN)  + " with load " + loadvalue + " found");
                    } else {
                        logger.info("isLargeSeminar: no schedule session after current time " + ctx.getDate() + " within 12 hrs found");
                    }
                } else {
                    logger.info("isLargeSeminar: no schedule session at/after current time " + ctx.getDate() +  " found");
                }
            }
            
            res = (loadvalue>ConfigProperty.quotaValueSemLicenseViolationThreshold);
            logger.info("isLargeSeminar: large seminar = " + res + " for load " + loadvalue);
            
        }
        return res;
    }
    
    public static long getSeminarEffectiveLoad(Context ctx, Id scoId, Id sessionId, boolean isSeminar) throws Exception {
    	long seminarload = 0;    	
    	if(isSeminar)
    	{
    		seminarload = ConfigProperty.quotaValueOutsideScheduledTime;
    		
    		if (sessionId != null)
    			seminarload = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, sessionId);
    		
    		Sco sco = new Sco(scoId);
            Row seminarSco = ctx.fetch(sco);
            
            // Get the quota licenses from the seminar's folder.
            long quota = 0;
            try{
            	Row quotarow = QuotaManager.getSeminarQuota(ctx, seminarSco.getId(Sco.FOLDER_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                quota = quotarow.getLong(AclQuota.LIMIT);                
            }
            catch(StatusException.NoData data) {
            	quota = 0;
            }
    		
    		if(seminarload>ConfigProperty.quotaValueSemLicenseViolationThreshold){
    			seminarload=(quota> ConfigProperty.maxSeminarQuotaValue)?ConfigProperty.maxSeminarQuotaValue:quota;
    		}
    		else if(seminarload>ConfigProperty.quotaValueOutsideScheduledTime){
    			seminarload=(quota<ConfigProperty.quotaValueSemLicenseViolationThreshold)?quota:ConfigProperty.quotaValueSemLicenseViolationThreshold;
    		}
    	}
    	
    	return seminarload;
    }

    private static class ScoByURL extends ActionHandler
    {
        public String getName () { return "sco-by-url"; }
        public int getUpdate () { return 1; }
        public long getAccess () { return 1L; }
        public String getModuleId () { return "SCO"; }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            String url = req.getString(Sco.URL);
            url = (url.startsWith("/") ? "" : "/" )+ url;
            url = url + (url.endsWith("/") ? "" : "/");
            Row sco = ScoDAL.getScoByAccountAndURL(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), url);
            ctx.checkPermissions(8L,sco.getId(Sco.ACCOUNT_ID));
            resp.add("sco", sco);
            try {
                resp.add("owner-principal", ScoDAL.getScoOwnerInfo(ctx, sco.getId(Sco.ID)));
            }
            catch(StatusException.NoData data){}
        }
    }
    public static boolean isTraining(Context ctx, Row sco) throws Exception {
        return ScoDAL.isTraining(ctx, sco);
    }
    public static Rows getScoLinks(Context ctx, Id sourceSco)
            throws Exception {
        return (ScoDAL.getScoLinks(ctx, sourceSco));

    }
    public static String getScoOwnerEmail(Context ctx, Id sco) throws Exception {
    	return ScoDAL.getScoOwnerEmail(ctx, sco);
    }
    public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco) throws Exception
    {
        Sco sco;
        try
        {
            sco = new Sco(ScoDAL.getConvertedSco(ctx, sourceSco, Sco.ICON_PDF2SWF));
            if (sco.getLong(Sco.VERSION) == sourceSco.getLong(Sco.VERSION))
                return sco;
            else
                sco.set(Sco.DISABLED, false);
        }
        catch(StatusException.NoData e)
        {
            ctx.checkPermissions(8L, sourceSco.getId(Sco.ID));
                
            // create acl
            Acl acl = new Acl();
            Id parentId = null;
            Acl sourceAcl = new Acl(sourceSco.getId(Sco.ID));
            Row sourceAclInfo = ctx.fetch(sourceAcl);
            Row sourceParentInfo = ScoDAL.getScoInfo(ctx, sourceAclInfo.getId(Acl.PARENT_ID));
            if(Sco.TYPE_MEETING.equals(sourceParentInfo.getString(Sco.TYPE)))
                parentId = sourceAclInfo.getId(Acl.PARENT_ID);
            else
            {
                parentId = sourceSco.getId(Sco.ID);
            }
            acl.set(Acl.PARENT_ID, parentId);
            ctx.update(acl);

            // create sco record
            sco = new Sco();
            sco.set(Sco.ID, acl.getId(Acl.ID));
            sco.set(Sco.TYPE, sourceSco.getString(Sco.TYPE));
            sco.set(Sco.FOLDER_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.ACCOUNT_ID, sourceSco.getId(Sco.ACCOUNT_ID));
            sco.setURL();
            sco.set(Sco.ICON, Sco.ICON_PDF2SWF);
            sco.set(Sco.NAME, sco.getString(Sco.URL));
            sco.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.DISPLAY_SEQ, sourceSco.getLong(Sco.DISPLAY_SEQ));
            sco.set(Sco.DESCRIPTION, sourceSco.getString(Sco.DESCRIPTION));
            sco.set(Sco.MAX_RETRIES, sourceSco.getString(Sco.MAX_RETRIES));
            sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
        }
        sco.set(Sco.VERSION, sourceSco.getLong(Sco.VERSION));
        ctx.update(sco);

        // install input asset from source sco
        Row sourceAsset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
        ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
        installReq.set("asset-id", sourceAsset.getId(Asset.ID));
        ctx.dispatch("asset-install", installReq, new ActionResponse());

        // create input asset for new sco
        Asset asset = DataManager.createAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_INPUT, sourceSco.getLong(Sco.VERSION));
        // create new asset host record
        AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
        aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
        aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
        ctx.update(aHost);

        // copy the input from source sco's output
        ShellUtil.copyFiles(new File (ConfigProperty.contentPath + sourceAsset.getString("physical-path")), 
        									new File (ConfigProperty.contentPath + asset.getString("physical-path")), null);
        // use build-input to enqueue the pdf2swf action
        Row requestRow = Row.emptyRow();
        requestRow.set("sco-id", sco.getId(Sco.ID));
        requestRow.set("pdf2swf", true);
        requestRow.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));

        ActionRequest req = new ActionRequest(requestRow, ctx);
        ctx.dispatch("build-input", req, new ActionResponse());

        try
        {
            ctx.runQueuedActions();
        }
        catch (Exception e)
        {
            // delete the converted sco
            ActionRequest deleteReq = new ActionRequest(new HashMap(), ctx);
            deleteReq.set("sco-id", sco.getId(Sco.ID));
            ctx.dispatch("sco-delete", deleteReq, new ActionResponse());
            throw (e);
        }
        return sco;
    }
        
    /**
     * Specifically for SCO of "archive" or "mp4-archive" icons,
     * this check against a list of rights i.e. 
     * {AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST}. If any
     * of the three rights are found for the hosting SCO, return true.
     * Returns false when the hosting SCO is a folder.
     * @param ctx - the action context ctx
     * @param rec - sco recording record handle
     * @return whether a permission check should be specially
     *         made or not
     */
    public static boolean hasSpecialRecordingPermission(Context ctx, Row rec) {
    	try {

    		if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) 			
        			&& !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON))) {            			
        		// Not a recording itself, so check its parent
    			rec = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
    			if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) 			
            			&& !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON)) ) {
    				return false;
    			}
    		}
    		
    		Row scoFolder = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
    		if (Sco.TYPE_FOLDER.equals(scoFolder.getString(Sco.TYPE))) {
    			return false;
    		}

    		Rows rowExists = ScoDAL.listPrincipals(ctx,
					rec.getId(Sco.FOLDER_ID),
					new String[] { AclEntry.VIEW, AclEntry.MINI_HOST,
					AclEntry.HOST }, true, ctx.getUserLogin(),
            		DBRows.ResultType.EXISTS);
    		boolean hasSpecRecPerm = rowExists.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

    		if (hasSpecRecPerm) {    			
    			logger.info(String.format("%d has passed a special recording permissions check ...", ctx.getUser().getDatabaseId()));
    		}

    		return hasSpecRecPerm;
    	}
    	catch (StatusException.NoData exNoData) {
    		return false;
    	}
    	catch (Exception e) {
    		logger.warn(e.getMessage(), e);
    		return false;
    	}
    }
}
