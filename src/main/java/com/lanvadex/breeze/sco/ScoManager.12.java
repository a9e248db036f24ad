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
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
	
	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	// Even if we choose not to preserve recordings we dispatch a sco-delete
	private static class preserveRecordingsBeforeDeletingRooms extends ActionHandler {
		
		public String getName () {
			return "preserve-recordings-before-deleting-rooms";
		}
		
		public int getUpdate () { return 2; }

		public long getAccess () { return 1L; }
		
		public String getModuleId () {
			return "SCO";
 		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			ctx.getUser ();

			boolean preserveRecordings = (req.contains ("preserve-recordings") && req.getBoolean ("preserve-recordings"));
			
			if (!preserveRecordings) {
				logger.info ("Don't preserve recordings.");
				ctx.dispatch ("sco-delete", req, new ActionResponse());
				return;
			}
		
			try {
				Iterator <Row> roomItr = req.getRows().iterator();
				
				while (roomItr.hasNext()) {
					Sco roomSco = (new Sco(ctx, roomItr.next()));
					
					boolean hasRecording = ScoDAL.hasRoomRecordings (ctx, roomSco.getId(Sco.ID));
					if (!hasRecording) {
						continue;
					}
					
					// Identify the tree type of the room.
					String roomType = ScoDAL.getTreeTypeOfSco (ctx, roomSco.getId(Sco.ID));
	
					// Find destination information.
					String destinationTreeType = null;
					String preserveRecordingFolderName = null;
	
					if ( Tree.TYPE_MEETING.equals(roomType)
						 || Tree.TYPE_COURSE.equals(roomType)
						 || Tree.TYPE_SEMINAR.equals(roomType)) {
						destinationTreeType = Tree.TYPE_CONTENT;
						preserveRecordingFolderName = "{tree-type-preserve-recordings}";
					} else if ( Tree.TYPE_USER_MEETING.equals(roomType)
							    || Tree.TYPE_USER_COURSE.equals(roomType)) {
						destinationTreeType = Tree.TYPE_MY_CONTENT;
						preserveRecordingFolderName = "{tree-type-user-preserve-recordings}";
					} 
							
					Rows scoShortcuts = ScoDAL.getShortcuts(ctx, null);
					Row contentFolderSco = null;
					Iterator<Row> scItr = scoShortcuts.iterator();
					
					while (scItr.hasNext()) {
						Row curRow = scItr.next();
						if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
							contentFolderSco = curRow;
							break;
						}
					}
					
					// incase we could not find a user-preserve-recordings folder then just use shared-preserve-recordings
					if (contentFolderSco == null) {
						if (destinationTreeType == Tree.TYPE_MY_CONTENT) {
							destinationTreeType = Tree.TYPE_CONTENT;
							preserveRecordingFolderName = "{tree-type-preserve-recordings}";
							scItr = scoShortcuts.iterator();
							
							while (scItr.hasNext()) {
								Row curRow = scItr.next();
								if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
									contentFolderSco = curRow;
									break;
								}
							}
						}
					}
	
					Id preserveRecordingsFolderId = getOrCreateRecordingsFolderScoId (ctx, contentFolderSco.getId (Sco.ID), preserveRecordingFolderName);
					
					String recordingSubFolderType = null;
					
					if (Tree.TYPE_MEETING.equals (roomType) || Tree.TYPE_USER_MEETING.equals (roomType)) {
						recordingSubFolderType = "{tree-type-preserve-meeting-recordings}";
					}
					else if (Tree.TYPE_COURSE.equals (roomType) || Tree.TYPE_USER_COURSE.equals (roomType)) {
						recordingSubFolderType = "{tree-type-preserve-training-recordings}";
					}
					else if (Tree.TYPE_SEMINAR.equals (roomType)) {
						recordingSubFolderType = "{tree-type-preserve-seminar-recordings}";
					}
					
					Id recordingRoomTypeFolderId = getOrCreateRecordingsFolderScoId (ctx, preserveRecordingsFolderId, recordingSubFolderType);
	
					Row roomScoRow = ctx.fetch(roomSco);
					
					Id roomRecordingsFolderId = getOrCreateRecordingsFolderScoId (ctx, recordingRoomTypeFolderId, (roomScoRow.getString(Sco.NAME) + "_" + roomScoRow.getString (Sco.ID)));
					
					ArrayList<Row> recordingScos = new ArrayList<Row>();
					Rows recordings = ScoDAL.getRoomRecordings (ctx, roomSco.getId(Sco.ID));
					Iterator<Row> recording_itr = recordings.iterator();
					
					while (recording_itr.hasNext ()) {						
						Row row = recording_itr.next();
						Row newRow = Row.emptyRow ();
						newRow.set (Sco.ID, row.getId (Sco.ID));
						recordingScos.add(newRow);
					}
	
					logger.info ("preserveRecordingsBeforeDeletingRooms: Moving recordings for room:" + roomRecordingsFolderId);
					ActionRequest recordingMoveReq = new ActionRequest(Rows.getRows(recordingScos), ctx);						
					recordingMoveReq.set (Sco.FOLDER_ID, roomRecordingsFolderId);					
					ctx.dispatch("sco-move", recordingMoveReq, new ActionResponse());
				}
			}
			catch (StatusException.NoData e) {
				throw e;
			}
			
			ctx.dispatch ("sco-delete", req, new ActionResponse());
		}
		
		private Id getOrCreateRecordingsFolderScoId (Context ctx, Id parentFolderId, String name) throws Exception {
			Id myRecordingsFolderScoId = null;
			try {
				Row myRecordingsFolder = ScoDAL.getScoByNameAndFolder(ctx, name, parentFolderId);
				myRecordingsFolderScoId = myRecordingsFolder.getId (Sco.ID);			
			}
			catch (StatusException.NoData e) {
				logger.info ("getOrCreateRecordingsFolderSco: Creating folder: " + name);
				ActionRequest myRecordingFolderCreateReq = new ActionRequest (new HashMap(), ctx);
				myRecordingFolderCreateReq.set (Sco.NAME, name);
				myRecordingFolderCreateReq.set (Sco.FOLDER_ID, parentFolderId);
				myRecordingFolderCreateReq.set (Sco.TYPE, Sco.TYPE_FOLDER);
				myRecordingFolderCreateReq.set (Sco.ICON, Sco.ICON_FOLDER);
				ActionResponse myRecordingFolderCreateResp = new ActionResponse();
				
				ctx.dispatch ("sco-update", myRecordingFolderCreateReq, myRecordingFolderCreateResp);
				
				Map myRecordingScoMap = (HashMap)myRecordingFolderCreateResp.getResultMap().get ("sco");
				Sco myRecordingSco = new Sco();
				myRecordingSco.set (Sco.ID, (String)myRecordingScoMap.get ("sco-id"));
				myRecordingsFolderScoId = myRecordingSco.getId (Sco.ID);
			}
			return myRecordingsFolderScoId;
		}
	}

	public static boolean isUserVirtualClassroom (Context ctx, Id scoId, Id accountId) {
		Id principalId = ScoDAL.getMyScoOwnerPrincipalId (ctx, scoId, accountId);
	    return (principalId != null);
	}
	
	public static void addRemoveWebinarLicense (Context ctx, Id principalId, Id groupId, Id accountId, boolean add) throws Exception {
		Row entry = ScoDAL.getNamedWebinarLicenseAllocation (ctx, principalId);
		if(add) {
			Principal grp = new Principal(ctx.fetch(new Principal(groupId)));
			if(entry == null) {
				logger.debug("Generate new webinar license to user " + principalId.getDatabaseId() + " as part of webinar group id = " + groupId.getDatabaseId());

				Row seminartree = getTreeByType(ctx, Tree.TYPE_SEMINAR, accountId);
	
				Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
				Account account = new Account(accountId);
				Account accountInfo = new Account(ctx.fetch(account));
				Id licId = createWebinarLicense (ctx, accountInfo, principalId, seminartree.getId(Tree.ID), limit);
				
				//allocate license to user
				NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
				lic.set(NamedWebinarLicenseAllocation.ID, principalId);
				lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, licId);
				lic.set(NamedWebinarLicenseAllocation.DISABLED, false);
				lic.set(NamedWebinarLicenseAllocation.GROUP_ID, groupId);
				ctx.update(lic);
	
			}
			else {
				//reenable license sco
				Sco licSco = new Sco();
				licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licSco.set (Sco.DISABLED, false);
				ctx.update (licSco);
				
				logger.debug ("Undeleting old webinar license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID) + " for user " + principalId.getDatabaseId());
				//check if group id is same
				if (groupId.getDatabaseId() != entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId()) {
					//change quota
					AclQuota licQuota = new AclQuota ();
					licQuota.set (AclQuota.ID, entry.getId (NamedWebinarLicenseAllocation.LICENSE_ID));
					licQuota.set (AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
					
					Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
					licQuota.set (AclQuota.LIMIT, limit.intValue());
					licQuota.set (AclQuota.SOFT_LIMIT, limit.intValue());
	
					ctx.update (licQuota);
					logger.debug ("User added to new webinar group " + groupId.getDatabaseId() + " old group " + entry.getId (NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId());
					logger.debug ("change quota limit for webinar license " + entry.getId (NamedWebinarLicenseAllocation.LICENSE_ID) + " to " + limit);
					
					int cnt = ScoDAL.updateSeminarSessionEventLoad (ctx, entry.getId (NamedWebinarLicenseAllocation.LICENSE_ID), limit.intValue());
					logger.debug ("change seminar load for " + cnt + " seminar session and events to " + limit);
				}
					
				int cnt = ScoDAL.undeleteNamedWebinarLicenseAllocation (ctx, principalId, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), groupId);
				logger.debug ("enable " + cnt + " entry in weblinar license allocation for principal " + principalId.getDatabaseId());
			}
		}
		else {
			if(entry != null) {
				logger.debug("User " + principalId.getDatabaseId() + " removed from webinar group " + 
									entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId());
				logger.debug ("Deleting webinar license allocation, webinar license and session and events associated with license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());
				Id egroupId = entry.getId (NamedWebinarLicenseAllocation.GROUP_ID);
				//check if group id is same
				if(egroupId.getDatabaseId() == groupId.getDatabaseId()) 
				{
					NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
					lic.set(NamedWebinarLicenseAllocation.ID, principalId);
					lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, 
								entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					lic.set(NamedWebinarLicenseAllocation.DISABLED, true);
					ctx.update(lic);
		
					Sco licSco = new Sco();
					licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					licSco.set (Sco.DISABLED, true);
					ctx.update(licSco);
				}
			}
		}
	}
	
	
	private static Id createWebinarLicense(Context ctx, Account accountInfo, Id principalId, Id seminarTreeId, int grouptype) throws Exception {

		Acl licenseAcl = new Acl();
		
		licenseAcl.set(Acl.PARENT_ID, seminarTreeId);
		ctx.update(licenseAcl);

		Principal principal = new Principal (principalId);
		Row user = ctx.fetch (principal);
		Sco licsco = new Sco();
		licsco.set(Sco.ACCOUNT_ID, accountInfo);
		licsco.set(Sco.FOLDER_ID, seminarTreeId);
		licsco.set(Sco.TYPE, Sco.TYPE_FOLDER);
		licsco.set(Sco.ICON, Sco.TYPE_FOLDER);
		licsco.set(Sco.ID, licenseAcl.getId(Acl.ID));
		licsco.set(Sco.DISABLED, false);
		//generate a unique name
		long id = licsco.getId (Sco.ID).getDatabaseId();

		licsco.set(Sco.NAME, user.getString (Principal.LOGIN) + " # " + id);
		// scramble the ACL id into an eight-digit number for the URL
		id = ((58733L*id) % 9000L + 1000L)*10000L + ((58733L*(4321L + id + id/9000L)) % 9000L + 1000L);
		licsco.set (Sco.URL, ("/f" + String.valueOf (id) + "/"));
		ctx.update(licsco);

		//quota - none used yet, limit given by the group type
		AclQuota licQuota = new AclQuota ();
		licQuota.set (AclQuota.ID, licsco.getId (Sco.ID));
		licQuota.set (AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
		licQuota.set (AclQuota.USED, 0L);
		licQuota.set (AclQuota.LIMIT, grouptype);
		licQuota.set (AclQuota.SOFT_LIMIT, grouptype);
		licQuota.set (AclQuota.DATE_BEGIN, ctx.getDate());
		licQuota.set (AclQuota.DATE_END, ConfigProperty.NO_EXPIRY);
		licQuota.set (AclQuota.THRESHOLD_PCT, 100L);
		licQuota.set (AclQuota.LOGIN_NOTIF, false);
		licQuota.set (AclQuota.EMAIL_NOTIF, false);
		licQuota.set (AclQuota.MONTHLY_EMAILS, false);

		ctx.update (licQuota);
		
		return licenseAcl.getId (Acl.ID);

	}
	
	
	private static class ScoMyWebinarLicenseInfo extends ActionHandler
	{
		public String getName()
		{
			return "sco-my-webinar-license-info";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id principalId = req.contains (Principal.ID) ? req.getId (Principal.ID) : ctx.getUser();
			Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId (ctx, principalId);
			
			if (myWebinarLicenceId != null) {
				resp.add ("user-webinar-license", Row.emptyRow().set (Sco.ID, myWebinarLicenceId));
			}
		}
	}

	private static class ScoUserWebinarLicenseInfo extends ActionHandler
	{
		public String getName()
		{
			return "sco-user-webinar-license-info";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id principalId = req.getId (Principal.ID);
			Id accountId = req.getId (Account.ID);
	
			ctx.checkPermissions(8L, accountId);
			
			resp.add ("user-webinar-license", ScoDAL.getUserWebinarLicenseAllocation (ctx, accountId, principalId));
		}
	}
	
	private static LinkedList<Row> getUserWebinars(Context ctx, 
			ActionRequest req,
			Id scoId) throws Exception
	{
		req.set("sort0-is-folder", "desc");
		Rows webinarRows = 
			ScoDAL.getContents
				(ctx, 
				scoId,
				null,
				new Filter(req),
				false,
				false,
				false,
				true);
			
		Iterator<Row> iter = webinarRows.iterator();
		LinkedList<Row> webinarsList = new LinkedList<Row>();
		while(iter.hasNext())
		{
			Row webinarRow = iter.next();
			Row webinarCopy = Row.copyRow(webinarRow);
			
			webinarsList.add(webinarCopy);
		}
		return webinarsList;
	}
	
	private static class WebinarUserList extends ActionHandler
	{
		public String getName()
		{
			return "webinar-user-list";
		}
		
		public int getUpdate()
		{
			return 1;
		}
		
		public long getAccess()
		{
			return 1L;
		}
		
		public String getModuleId()
		{
			return "SCO";
		}
		
		public void execute
		( Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception
		{
			Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId (ctx, ctx.getUser());
			Sco sco = new Sco(req);
			
			if(myWebinarLicenceId != null && isScoEqualOrChild (ctx, myWebinarLicenceId, sco))
			{
				LinkedList<Row> webinarsList = getUserWebinars(ctx, req, sco);
				
				resp.add("seminar-licenses", "sco", webinarsList);
				return;
			}
			
			if(ctx.isLimitedAdmin())
			{
				ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue (Permission.BIT_OVERRIDE_BIT), ctx.getUser());
			}
			else
			{
				ctx.checkPermissions(8L, ctx.getAccount());
			}
			
			Id scoId = sco.getId(Sco.ID);
			Id sharedSeminarsId = 
				ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);

			long sharedSeminarsLong = sharedSeminarsId.getDatabaseId();
			long scoIdLong = scoId.getDatabaseId();
			
			if(sharedSeminarsLong != scoIdLong)
			{
				//not the shared seminars tree: list the webinars in this folder
				LinkedList<Row> webinarsList = getUserWebinars(ctx, req, scoId);
				
				resp.add("seminar-licenses", "sco", webinarsList);
				return;
		        }					
			
			Rows rows = ScoDAL.getNamedWebinarUsers(ctx, req);
			LinkedList<Row> dest = new LinkedList<Row>();
			Iterator<Row> iter = rows.iterator();
			
			while (iter.hasNext())
			{
				Row destRow = iter.next();
				Row user = Row.copyRow(destRow);
				
				try
				{
					Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID), AclQuota.TYPE_NAMED_WEBINAR);
					user.set("quota", quota.getLong(AclQuota.LIMIT));
					user.set("quota-id",quota.getString(AclQuota.QUOTA_ID));
				}
				catch(Exception e)
				{
					user.set("quota", "");
					user.set("quota-id", "");
				}
				
				dest.add(user);
			}
			
			resp.add("user-webinar-licenses", "sco", dest);
			resp.add("hide-tabs", Row.emptyRow ().set ("hide-level-2", true));
		}
	}
	
	private static boolean isScoEqualOrChild(Context ctx, Id parent, Id child) throws Exception
	{
		if(parent.getDatabaseId() == child.getDatabaseId())
		{
			return true;
		}
		
	    Rows rows = ScoDAL.getScoNav(ctx, child);
	    Iterator<Row> iter = rows.iterator();
	    
	    while(iter.hasNext())
	    {
	        Row row = iter.next();
	        
	        if(row.getId(Sco.ID).getDatabaseId() == parent.getDatabaseId())
	        {
	            return true;
	        }
	    }
	    
	    return false;
	}
	
	public static int disableWebinarLicenseScos (Context ctx, Id accountId) throws Exception
	{
		return ScoDAL.disableWebinarLicenseScos (ctx, accountId);
	}
    
}
