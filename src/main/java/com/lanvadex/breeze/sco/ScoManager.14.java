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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActivityProgress;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class ScoManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(ScoManager.class);
    
	private static void deleteSessions(Context ctx, List<Row> conflictingSessions) throws Exception
	{
		//  Delete 
		Iterator<Row> sessionIter = conflictingSessions.iterator();
		while ( sessionIter.hasNext() )
		{
			Sco sessionRow = new Sco ((Row)sessionIter.next());

			sessionRow.set(Sco.DISABLED, true);			
			ctx.update(sessionRow);

		}
	}
	
	
	
	private static void moveSeminars(Context ctx, List<Id> seminarList, Id destLicenseId, Id folderId) throws Exception
	{
		Iterator<Id> seminarIter = seminarList.iterator();
		while ( seminarIter.hasNext() )
		{
			Sco sco = new Sco ((Id)seminarIter.next());

			sco.set(Sco.FOLDER_ID, folderId);			
			ctx.update(sco);

			Acl acl = new Acl(sco.getId(Sco.ID));
			acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
			ctx.update(acl);
			
			updateExpectedSessionsLoad(ctx, seminarList, destLicenseId);
		}
	}

	private static void updateExpectedSessionsLoad(Context ctx, List<Id> scoList, Id destLicenseId) throws Exception
	{
		//  get list of expanded events
		Rows sessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList);
		
		//  set the session load based on size of seminar license quota
		Row quota = QuotaManager.getSeminarQuota(ctx, destLicenseId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		long expSeminarLoad = quota.getLong(AclQuota.LIMIT);        	
		
		//  update the seminar session expected load AclField
		Iterator<Row> iter = sessionRows.iterator();
		while ( iter.hasNext() )
		{
			Row scoRow = (Row)iter.next();

			AclField field = new AclField();
			field.set (AclField.ID, scoRow.getId(Sco.ID));
			field.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
			field.set(AclField.VALUE, expSeminarLoad);
			ctx.update(field);
			
		}
		
		
	}
	
	
	public static LinkedList<Row> checkForSessionConflicts(Context ctx, List<Id> srcScoList,  Id destLicenseId) throws Exception
	{
		//  get list of expanded source sessions to add
		Rows srcSessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, srcScoList);
		QuotaManager.getSeminarQuota(ctx, destLicenseId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		if(isLargeSeminar(ctx, destLicenseId )) {
			checkLargeSeminarScheduleBuffer(srcSessionRows);
		}

		ArrayList<Id> destScoList = new ArrayList<Id>();
		Rows dstSeminars = ScoDAL.getSeminars(ctx, destLicenseId, new Filter(new ActionRequest(new HashMap(), ctx)));
		Iterator<Row> iter = dstSeminars.iterator();
		while ( iter.hasNext ())
		{
			Row row = (Row) iter.next ();
			destScoList.add (row.getId(Sco.ID));
		}

		//  get list of existing expanded seminar sessions, in the target folder
		Rows destSessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, destScoList);


		//  check for conflicts
		LinkedList<Row> conflictingSessions = new LinkedList<Row>();

		// padding in milliseconds applied around each source session
		long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000L;
	

		Iterator<Row> srcIter = srcSessionRows.iterator();
		while ( srcIter.hasNext () )
		{
			Row srcSession = (Row)srcIter.next();

			boolean conflict = false;
			long srcBeginTime = srcSession.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
			long srcEndTime = srcSession.getDate(Sco.DATE_END).getTime() + seminarScheduleBuffer;

			Iterator<Row> destIter = destSessionRows.iterator();
			while ( destIter.hasNext () )
			{
				Row destSession = (Row)destIter.next ();

				long destBeginTime = destSession.getDate(Sco.DATE_BEGIN).getTime();
				long destEndTime = destSession.getDate(Sco.DATE_END).getTime();

				if ( srcEndTime > destBeginTime && destEndTime > srcBeginTime )		
				{			
					conflict = true;
					break;
				}
				else if ( destBeginTime > srcEndTime )
				{
					break;
				}					
			}

			if ( conflict )
			{
				conflictingSessions.add(srcSession);					
			}

		}


		return conflictingSessions;
	}

	private static void checkLargeSeminarScheduleBuffer(Rows srcSessionRows) throws Exception {
		Iterator<Row> iter = srcSessionRows.iterator();
		long largeSeminarScheduleBuffer = ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000;
		long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000L;

		while ( iter.hasNext () )
		{
			Row session = (Row)iter.next();

			long begindatems = session.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
			Date startdate =  new Date(begindatems);
			
			if ( ConfigProperty.licenseQuotaBasedSessionType)
			{
				long now = System.currentTimeMillis();
				if(startdate.getTime() < (now + largeSeminarScheduleBuffer)) {
					String bufferInMinutes = Long.toString(largeSeminarScheduleBuffer / (60 * 1000));
					throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
				}
			}
		}
	}

	private static boolean hasWebinarAccessPermission(Context ctx, Id scoId) {
		boolean ret = false;
		
		try{
			//has an aux level permission
			ctx.checkPermissions (8L, ctx.getAccount());
			ret = true;
		}catch(Exception e){
		}

		try{
			//if its not any of these then check for canUserManage
			if(!ret && ctx.isLimitedAdmin()){
				ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue (Permission.BIT_OVERRIDE_BIT), ctx.getUser());
				ret = true;
			}
		}
		catch(Exception e){
		}

		try{
			//and then for if user is host
			if(!ret){
				ret = MeetingManager.isMeetingHost(ctx, scoId, ctx.getUser());
			}
		}
		catch(Exception e){
		}

		return ret;
	}


	
	private static class PatchSco extends ActionHandler {
		public String getName() { return "sco-patch"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "SCO"; }

		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco scoId = new Sco(req.getId(Sco.ID));
			ctx.checkPermissions (8L, scoId);
			
			Row sco;
			try{
				sco = ctx.fetch(scoId);
			}catch(Exception e){
				throw e;
			}
			
			boolean isPPT = sco.getString("icon").equals(Sco.ICON_PRODUCER) || 
		                sco.getString("icon").equals(Sco.ICON_PRODUCER_HYBRID) ||
		                sco.getString("icon").equals(Sco.ICON_PRESENTATION_HYBRID);
			if (! isPPT){
				throw new StatusException.NotSupported();
			}
			SwfFileParser.SWFFileInfo swfFileInfo = null;
			swfFileInfo = MeetingShell.processSwfFile(ctx, sco);

			if(! swfFileInfo.isAs3()){
				throw new StatusException.NotSupported();
			}
			Row assetRow = ScoDAL.getAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
			boolean patched;
			try{
				patched = MeetingShell.patchContentViewer(ctx, assetRow);
			}catch(Exception e){
				throw new StatusException.InternalError(null);
			}
			if(!patched){
				Row r = Row.emptyRow();
				r.set("patched", patched);
				resp.add("patch-status", r);
			}

		}
	}
	
	static private class UpdateContentConversion extends ActionHandler {

		@Override
		public long getAccess() {
			return 5;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "update-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Id sco = req.getId(Sco.ID);			
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			boolean isRemove = false;
			if(req.contains("remove"))
				isRemove = req.getBoolean("remove");
			if(isRemove)
				ctx.delete(sap);
			else{
				Long progress = req.getLong("progress");
				sap.set(ScoActivityProgress.PROGRESS, progress.longValue());
				ctx.update(sap);
			}			
		}

	}
	static private class ReportContentConversion extends ActionHandler {

		@Override
		public long getAccess() {
			return 0;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "report-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Id sco = req.getId(Sco.ID);	
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			resp.add("content-conversion-progress", ctx.fetch(sap));
		}

	}
	
	static private class CheckSourceFile extends ActionHandler {

		@Override
		public long getAccess() {
			return 0;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "check-source-file";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Id scoID = req.getId(Sco.ID);
			Row sco = ctx.fetch(Sco.class, scoID.getDatabaseId());
			Boolean fileExist = false;
			Element csf = new Element("check-source-file");				
			// follow course scos back to the content sco they were created from
			while(sco.contains(Sco.ICON) && sco.getString(Sco.ICON).equals(Sco.ICON_COURSE) && !sco.getString(Sco.ID).equals(sco.getString(Sco.SOURCE_ID)) &&(!sco.contains(Sco.SOURCE_ID) || !sco.isNull(Sco.SOURCE_ID))){				
				Long sourceScoID = sco.getId(Sco.SOURCE_ID).getDatabaseId();
				sco = ctx.fetch(Sco.class, sourceScoID);								
			}
			scoID = sco.getId(Sco.ID);
			csf.setAttribute("content-sco-id", sco.getString(Sco.ID));
			csf.setAttribute("type", sco.getString(Sco.ICON));
			if(sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PDF2SWF))
			{
				try {
					Map assetMap = DataManager.getScoAssets(ctx,scoID);
					boolean isSourcePresent = (assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null));
					fileExist = isSourcePresent;
				} catch (Exception e) {				
				}								
			}
			else if(sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HYBRID) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HTML))
			{
				try {
					Map assetMap = DataManager.getScoAssets(ctx,scoID);
					boolean isSourcePresent = (assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null));
					fileExist = isSourcePresent;

					Row assetRow = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
					File outputDir = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH));			
					if(!outputDir.exists()){
						logger.error("check source installing outputDir=" + outputDir);
						ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
						installReq.set("asset-id", assetRow.getId(Asset.ID));
						ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
					}
					ContentPatcher cp = new ContentPatcher(outputDir);
					csf.setAttribute("isSupported", String.valueOf(cp.isSupportedVersion()));				
				} catch (Exception e) {				
				}
			}
			else if (sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HTML5) || sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HYBRID))
			{
				try {
					Map assetMap = ScoDAL.getAssetEntries(ctx,sco.getId(Sco.ID),"output");
					String key = null;
					if(assetMap.containsKey("application/x-shockwave-flash"))
					{
						key = "application/x-shockwave-flash";
					}
					else if (assetMap.containsKey("text/html"))
					{
						key = "text/html";
					}
					else
					{ 
						key = "default.entry";
					}
					Row entry = (Row)assetMap.get(key);
					if(entry.getString(AssetEntry.PARAMETERS) == null){		
						csf.setAttribute("isCaptivateSupported", "false");
					}		
					else{						
						csf.setAttribute("isCaptivateSupported", "true");
					}
				} catch (Exception e) {			
				}
			}	
			resp.add(csf.setAttribute("file-exist",fileExist.toString()));		
		}

	}
}
