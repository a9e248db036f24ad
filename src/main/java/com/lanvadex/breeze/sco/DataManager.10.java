package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(DataManager.class);

    private static class GetIdentityTicket extends ActionHandler
    {
        public String getName()
        {
            return "get-identity-ticket";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 4L;
        }

        public String getModuleId()
        {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Row r = Row.emptyRow();;

            // If we are using one time tokens, then make that request of the Provide endpoint
            if (ConfigProperty.useOneTimeTokensForRTMPConnection) {

                String ticket = req.getString(Transcript.TICKET);
                Row transcript = ScoDAL.getTranscriptByTicket(ctx, ticket);
                req.set(Transcript.ID, transcript.getId(Transcript.ID));

                ctx.dispatch("provide-identity-ticket", req, resp);
                String token  = (String) resp.getResultMap().get(IdentityTicket.TOKEN);

                r.set("token", token);
            }

            // Without one time tokens an empty token is returned
            resp.add("identity-token", r);

        }
    }

    private static class ProvideIdentityTicket extends ActionHandler
    {
        public String getName()
        {
            return "provide-identity-ticket";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 5L;
        }

        public String getModuleId()
        {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id transcriptId = req.getId(Transcript.ID);
            String ticket = req.getString(Transcript.TICKET);
            Row identityTicket = null;
            Row itRow = null;
            String token = null;


            try
            {
                boolean idTokenFound = true;

                try
                {
                    itRow = ScoDAL.getIdentityTicketByTranscript(ctx, transcriptId);
                    token = itRow.getString(IdentityTicket.TOKEN);
                }
                catch (StatusException.NoData exNoData)
                {
                    // No identity ticket was found.  We need to generate one
                    token = IdentityTicket.generateToken();
                    try
                    {
                        ScoDAL.addIdentityTicket(ctx, transcriptId, token );
                    }
                    catch (StatusException.NoData exNoDataA)
                    {
                        // Adding failed; fetch the existing identity ticket below instead
                        token = null;
                        idTokenFound = false;
                    }

                }
                if (!idTokenFound) {
                    itRow = ScoDAL.getIdentityTicketByTranscript(ctx, transcriptId);
                    token = itRow.getString(IdentityTicket.TOKEN);
                }
            }
            catch (Exception ex)
            {
                DataManager.logger.warn("Multiple identity tickets returned for transcript " + transcriptId);
            }

            Row tokenRow = Row.emptyRow();
            tokenRow.set(IdentityTicket.TOKEN, token);
            resp.add("identity-ticket", tokenRow);

        }

    }

    public static String getUploadPath(String basePath, String path) throws Exception
    {
        File f = new File(path);
        path = f.getAbsolutePath();
        if (basePath != null && path.startsWith(basePath))
            return path.substring(basePath.length());
        return f.getName();
    }
    public static Map getScoAssets(Context ctx, Id sco) throws Exception
    {
        Map assetMap = new HashMap();
        Rows assets = ScoDAL.getScoAssets(ctx, sco, false);
        for (Iterator i = assets.iterator(); i.hasNext();)
        {
            Row asset = (Row) i.next();
            assetMap.put(asset.getString(ScoAsset.TYPE), asset);
        }
        return assetMap;
    }
    public static Asset getAsset(Context ctx, Id sco, String type) throws Exception
    {
        return new Asset(ScoDAL.getAsset(ctx, sco, type));
    }
    public static Asset createAsset(Context ctx, Id scoId, String type) throws Exception
    {
        return createAsset(ctx, scoId, type, 0);
    }
    public static Asset createAsset(Context ctx, Id scoId, String type, long version) throws Exception
    {
        return ScoDAL.createAsset(ctx, scoId, type, newAsset(ctx, scoId, type, version));
    }
    public static Asset newAsset(Context ctx, Id scoId, String type, long version) throws Exception
    {
        Sco sco = new Sco(ctx, ctx.fetch(new Sco(scoId)));
        Id acct = getScoAccount(ctx, sco);
        Asset asset = new Asset(ctx.getNextId());
        String path = acct.getDatabaseId() + "/" + sco.getDatabaseId();
        if (version == -1)
        {
            if (!Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)))
                path += "-V";
        }
        else
        {
            if (version == 0)
            {
                version = ScoManager.getMaxVersion(ctx, scoId) + 1;
            }
            path += "-" + version;
        }
        path += "/";
        if (version != -1)
        {
            path += type + "/";
        }
        asset.set(Asset.PHYSICAL_PATH, path)
                .set(Asset.FILE_COUNT, 0L)
                .set(Asset.BYTE_COUNT, 0L);
        return asset;
    }
    public static Id getScoAccount(Context ctx, Sco sco) throws Exception
    {
        return ScoDAL.getAccount(ctx, sco);
    }
    public static String getAssetAccount(Context ctx, Asset asset) throws Exception
    {
        return ScoDAL.getAssetAccount(ctx, asset);
    }

    private static String pathEncode(String path) throws Exception
    {
        StringBuilder sb = new StringBuilder(64);
        String[] parts = path.split("[\\/]");
        for (int i = 0; i < parts.length; i++)
        {
            sb.append(URLEncoder.encode(parts[i], "utf-8")).append('/');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static String pathEncodePublic(String path) throws Exception
    {
        StringBuilder sb = new StringBuilder(64);
        String[] parts = path.split("[\\/]");
        for (int i = 0; i < parts.length; i++)
        {
            sb.append(URLEncoder.encode(parts[i], "utf-8")).append('/');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private static String setContentParameters(String parameters, Row extra) throws Exception{
        String contentParameters = "";
        String contentParameterPairs;
        String[] parts = parameters.split("&");
        for (int i = 0; i < parts.length; ++i) {
            contentParameterPairs = "";
            String[] pairs = parts[i].split("=");
            if(pairs.length > 1 ){
                extra.set(pairs[0].toString(), pairs[1].toString());
                if(!pairs[0].toString().toLowerCase().equals("capi_player")){
                    contentParameterPairs = pairs[0].toString() + "=" +pairs[1].toString();
                }
            }
            else {
                try{
                    extra.set(pairs[0].toString(), "");
                    contentParameterPairs = pairs[0].toString() +"=";
                }
                catch(Exception ex){
                }
            }
            if(!contentParameters.equals("") && !contentParameterPairs.equals("")){
                contentParameters += "&";
            }
            contentParameters += contentParameterPairs;
        }
        return contentParameters;
    }
    public static String getFileName(Context ctx, ActionRequest req, Row sco, Row extra) throws Exception{
        String assetType = DataManager.getDefaultAssetType();
        String folder = DataManager.getDefaultFolder();
        Map assetEntryMap = ScoDAL.getAssetEntries(ctx, sco.getId(Sco.ID), assetType);
        String key = null;
        String viewer = req.contains("viewer") ? req.getString("viewer") : "internal";
        boolean liveApp = "live".equals(viewer);
        if (liveApp) {
            if (assetEntryMap.containsKey("text/xml")) {
                key = "text/xml";
            } else if (assetEntryMap.containsKey("application/x-shockwave-flash")) {
                key = "application/x-shockwave-flash";
            } else if (assetEntryMap.containsKey("image/jpeg")) {
                key = "image/jpeg";
            } else {
                key = "default.entry";
            }
        } else if (assetEntryMap.containsKey("application/pdf")) {
            key = "application/pdf";
        } else if (assetEntryMap.containsKey("application/x-shockwave-flash")) {
            key = "application/x-shockwave-flash";
        } else if (assetEntryMap.containsKey("text/html")) {
            key = "text/html";
        } else {
            key = "default.entry";
        }
        if (null == key) {
            throw new StatusException.NoData();
        } else {
            if (assetEntryMap.containsKey("video/x-flv")) {
                Row entry = (Row) assetEntryMap.get("video/x-flv");
                extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                Row sizeEntry;
                if (liveApp) {
                    sizeEntry = (Row) assetEntryMap.get("video/x-flv");
                } else {
                    sizeEntry = (Row) assetEntryMap.get(key);
                }
                extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
                extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
            } else if (assetEntryMap.containsKey("video/mp4")) {
                Row entry = (Row) assetEntryMap.get("video/mp4");
                extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                Row sizeEntry = (Row) assetEntryMap.get("video/mp4");
                if (sizeEntry.getString(AssetEntry.WIDTH) != null && sizeEntry.getString(AssetEntry.HEIGHT) != null) {
                    extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
                    extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
                } else {
                    sizeEntry = (Row) assetEntryMap.get(key);
                    extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
                    extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
                }
            } else {
                if (assetEntryMap.containsKey("text/x-flashcom-source")) {
                    Row entry = (Row) assetEntryMap.get("text/x-flashcom-source");
                    extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                } else if (assetEntryMap.containsKey("audio/mpeg")) {
                    Row entry = (Row) assetEntryMap.get("audio/mpeg");
                    extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
                }
                Row entry = (Row) assetEntryMap.get(key);
                extra.set("width", entry.getString(AssetEntry.WIDTH));
                extra.set("height", entry.getString(AssetEntry.HEIGHT));
            }
            Row entry = (Row) assetEntryMap.get(key);
            String file = null;
            if (entry.getString(AssetEntry.FILENAME_HTML5) != null && !"".equals(entry.getString(AssetEntry.FILENAME_HTML5)) && !liveApp) {
                extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE_HTML5));
                file = pathEncode(entry.getString(AssetEntry.FILENAME_HTML5));
            } else if (entry.getString(AssetEntry.FILENAME_SWF) != null && !"".equals(entry.getString(AssetEntry.FILENAME_SWF)) && liveApp) {
                extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE_SWF));
                file = pathEncode(entry.getString(AssetEntry.FILENAME_SWF));
            } else {
                extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE));
                file = pathEncode(entry.getString(AssetEntry.FILENAME));
            }
            extra.set("content-parameters", entry.getString(AssetEntry.PARAMETERS));
            if (file.startsWith("/")) {
                return file;
            }
            extra.set("base", folder);
            return folder + file;
        }
    }

    public static void checkScoReviewMode(Context ctx, Row sco) throws Exception {
        boolean isTraining = false;
        Row scoToCheck = sco;
        if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK) || sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
            // Check the source sco
            scoToCheck = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));

        }

        if (sco.isNull(Sco.MAX_RETRIES) == false) {
            if (ScoDAL.reachedMaxRetries(ctx, sco)) {
                throw new StatusException.NoAccess.NoRetry();
            }
        }

        isTraining = ScoDAL.isTraining(ctx, scoToCheck);

        if (isTraining) {
            if (Sco.TYPE_CONTENT.equals(scoToCheck.getString(Sco.TYPE))) {
                boolean isReviewMode = true;
                Row transcript = null;

                try {
                    // want to check for the latest transcript
                    transcript = ScoDAL.getTranscriptFromSession(ctx, scoToCheck.getId(Sco.ID), true, false);
                } catch (StatusException.NoData ex) {
                    isReviewMode = false;
                }

                if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK)) {
                    // check whether the link's own transcript is in review mode
                    Row linkTranscript = null;
                    try {
                        linkTranscript = ScoDAL.getTranscriptByScoAndPrincipal(ctx, sco.getId(Sco.ID), ctx.getUser(), false);
                    } catch (StatusException.NoData ex) {
                        // No link transcript; a review-mode source transcript still blocks access
                        if (isReviewMode) {
                            throw new StatusException.NoAccess.NoRetry();
                        }
                    }
                    if (linkTranscript != null) {
                        boolean isLinkInReviewMode = false;
                        if (linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)
                            || linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)
                            || linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_REVIEW))
                        {
                            isLinkInReviewMode = true;
                        }
                        else
                        {
                            isLinkInReviewMode = false;
                        }

                        if (transcript != null) {
                            // The link transcript only decides when it was created after the latest
                            // source transcript; otherwise the source transcript's review mode prevails.
                            if (linkTranscript.getDate(Transcript.DATE_CREATED).after(transcript.getDate(Transcript.DATE_CREATED))) {
                                isReviewMode = isLinkInReviewMode;
                            }
                        } else {
                            isReviewMode = isLinkInReviewMode;
                        }
                    }
                }
                if (isReviewMode) {
                    throw new StatusException.NoAccess.NoRetry();
                }
            } else if (Sco.TYPE_CURRICULUM.equals(scoToCheck.getString(Sco.TYPE))) {
                boolean isReviewMode = false;
                try {
                    Row curriculumTranscript = ScoDAL.getEvilCurriculumTranscriptFromSession(ctx, scoToCheck.getId(Sco.ID), true);
                    if (!curriculumTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_INCOMPLETE)) {
                        isReviewMode = true;
                    } else {
                        isReviewMode = false;
                    }
                } catch (StatusException.NoData ex) {
                    isReviewMode = false;
                }
                if (isReviewMode) {
                    throw new StatusException.NoAccess.NoRetry();
                }
            }
        }
    }

    /**
     *  Trims the guest name and prefixes it with ConfigProperty.meetingGuestNamePrefix
     *  and a space, unless its lower-cased form already starts with that prefix.
     */
    public static String fixGuestName (String guestName) {

        String prefix = ConfigProperty.meetingGuestNamePrefix;

        guestName = guestName.trim();

        if (guestName.toLowerCase().startsWith(prefix)) {
            return guestName;
        }

        return prefix + " " + guestName;
    }

    private static void validateEncryptedPasscode(Context ctx, ActionRequest req, String sessionId, String validPasscode, String passcodeParam) throws Exception
    {
        if (passcodeParam == null) throw new StatusException.NoAccess.NoPasscode();
        
        if (passcodeParam.startsWith("$$")) // this string will contain the passcode-session id combination
        {
            String decryptedSessionId = null;
            String decryptedPasscode = null;
            try
            {                       
                String initVector = ACLDAL.getPasscodeInitVectorValue(ctx,req.getId(Sco.ID));                
                decryptedPasscode = CryptoUtil.decryptAESStringByInitVectorOrDefault(passcodeParam.split("::")[2],initVector);                
                decryptedSessionId = CryptoUtil.decryptAESStringByInitVectorOrDefault(passcodeParam.split("::")[1],initVector);               
            }
            catch (Exception ex)
            {
                //intentional - use validation error message as if we are not able to decrypt
                throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
            }             
            if (!decryptedSessionId.equals(sessionId))
                throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
            if (!decryptedPasscode.equals(validPasscode))
                throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
        }
        else if (!passcodeParam.equals(validPasscode))
        {
            throw new StatusException.Invalid.Passcode(FieldName.AF_MEETING_PASSCODE, 0);
        }
    }
    
    public static boolean isEventUrl(String url)
    {
        if (   url.endsWith("event/event_info.html")
            || url.endsWith("event/registration.html")
            || url.endsWith("event/speaker_info.html")
            || url.endsWith("event/login.html")
            || url.endsWith("show-event-catalog")
        )
            return true;
        
        return false;
    }
    
    public static boolean isEventRegistration(String url)
    {
        return url.endsWith("event/registration.html");
    }
    
    public static boolean isEventLogin(String url)
    {
        return url.endsWith("event/login.html");
    }
    
    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp, Row sco) throws Exception
	{
		String PASSCODE = "recording-passcode";

		String recPasscode = "";
		boolean passcodeFound = false;

		// Proxy viewers skip the passcode check
	    try {	    	
	    	
	    	if (ctx.getUserType() != null && ctx.getUserType().equals(Principal.TYPE_PROXY_VIEWER))
	    	{
	    		return;
	    	}
	    	ActionRequest aReq = new ActionRequest(Row.emptyRow(), ctx);
	    	ActionResponse aResp = new ActionResponse();
	    	aReq.set("filter-field-id", FieldName.AF_MEETING_PASSCODE);
	    	aReq.set(AclField.ID, sco.getString(Sco.ID));
	    	ctx.dispatch("acl-field-info", aReq, aResp);		
	    	Map aclF = aResp.getResultMap();
	    	if (aclF.size() == 1)
	    	{
	    		if (( (Object[]) aResp.getResultMap().get("acl-fields")).length > 0)
	    		{
	    			Map m = (Map) ((Object[]) aResp.getResultMap().get("acl-fields"))[0];
	    			String pc = (String) m.get(AclField.VALUE);
	    			if (null != pc && pc.length() > 0)
	    			{
	    				passcodeFound = true;
	    				if (pc.startsWith("#V1#"))
	    				{
	    					String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
	    					recPasscode = CryptoUtil.decryptAESStringByInitVectorOrDefault(pc, initVector);	    					
	    					// store the passcode again when no init vector exists yet
	    					if(StringUtils.isBlank(initVector))
	    						ACLDAL.updateRecPasscodeAndInitVector(ctx, sco, recPasscode);								    					
	    				}
	    				else
	    				{
	    					recPasscode = pc;
	    				}
	    			}
	    		}
	    	}	    	
	    }
	    catch (Exception ex)
	    {
		logger.trace("Unable to get passcode for " + sco.getString(Sco.ID));
		if (passcodeFound && (recPasscode == null || recPasscode.length() == 0))
		{
		    throw new StatusException.Invalid.RecordingPasscode("passcode", 0);
		}
	    }
	    	    
	    if (recPasscode != null && recPasscode.length() > 0)
	    {
		String rpc = req.contains(PASSCODE) ? req.getString(PASSCODE) : null;

		if (rpc == null)
		{
		    resp.add("initialpasscode", Row.emptyRow().set("initial", "true"));
		    throw new StatusException.Invalid.RecordingPasscode("passcode", 0);
		}
		else
		{
			try {
				String[] pcs = (String[])req.getMap().get(PASSCODE);
				boolean matchedPC = false;
				String val = null;
				for (String pc : pcs) {
					if (pc.startsWith("$$")) {
						String[] parts = rpc.split("::");
						String initVector = ACLDAL.getPasscodeInitVectorValue(ctx, sco.getId(Sco.ID));
						String sessionId = String.valueOf(ctx.getSession().getDatabaseId());
						if (!CryptoUtil.decryptAESStringByInitVectorOrDefault(parts[1],initVector).equals(sessionId))
							continue;
						val = CryptoUtil.decryptAESStringByInitVectorOrDefault(parts[2],initVector);
					} else
						val = pc;
					if (recPasscode.equals(val)) {
						matchedPC = true;
						break;
					}
				}
				if (!matchedPC)
					throw new StatusException.Invalid.RecordingPasscode("passcode", 0);

			} catch (Exception ex) {
				throw new StatusException.Invalid.RecordingPasscode("passcode", 0);
			}
		}
	    }
	}

}
